/*
 * Builds one full-screen club tools dialog and swaps its content between administration, career,
 * hand history, members, admissions, accounting, exchange, reports and tournaments. screen()
 * rebuilds the dialog body and resets per-screen state. Reads are registered with observe(), keyed
 * by request path in liveReads, and repainted through refresh() only when the response text
 * changes. Mutations go through send(), whose success callback usually rebuilds the screen. The
 * generation counter, the current supplier and earningsScopeRevision let late callbacks tell that
 * their screen, panel or earnings scope has gone and drop their results.
 */
package com.pelrera.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongConsumer;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ClubToolsPanel {
  /**
   * Base route for every club read and mutation: load() and observeSection() append clubId and a
   * section name, and mutations append /program, /role, /chat, /member-policy or /exchange.
   */
  private static final String ROUTE = "/api/union/club-tools";
  /**
   * Per-member cap for chip moves; amount() converts it with the current display rate's money
   * version into the keypad maximum, and values above that maximum are treated as zero.
   */
  private static final long MAX_EXCHANGE_AMOUNT = 1_000_000_000L;
  /**
   * Range suffix used by the administration, career and hand history report reads so they ask for
   * the whole recorded history rather than a dated window.
   */
  private static final String ALL_HISTORY = "&from=0&to=253402300799999";
  /**
   * Role filter value meaning "every member"; matchesMember() lets every row through when the
   * filter equals it, and exchangeRole starts on the same string.
   */
  private static final String ALL_MEMBERS = "player";

  private final Activity activity;
  private final NativeApi api;
  /**
   * actor is the signed-in user id used to find the user's own rows; role drives which tabs,
   * filters and buttons appear and must be non-null because the constructor calls role.equals().
   */
  private final String actor, clubId, role;
  /**
   * manager comes from the constructor's owner flag and gates transfers, applicant decisions and
   * per-member tools; organizer is true only for the owner or admin roles and gates logo editing,
   * admissions and stake limits.
   */
  private final boolean manager, organizer;
  /**
   * Club creation time shown to owner-level users in administration(); 0, which optLong gives for
   * a missing key, hides the date line.
   */
  private long clubCreatedAt;
  /**
   * Join time shown to other roles in administration(); like clubCreatedAt it is hidden when not
   * positive.
   */
  private long memberJoinedAt;
  /**
   * Leave and close permissions with their version numbers; null means administration() offers
   * neither action.
   */
  private JSONObject lifecycle;
  /**
   * Checked before every request, paint and mutation; while it returns false the panel ignores
   * taps and drops replies.
   */
  private final BooleanSupplier current;
  /**
   * Read again at each use, so tournament buttons and sends stop working as soon as it turns
   * false, even on a screen already open.
   */
  private final BooleanSupplier tournamentsEnabled;
  private final Consumer<String> openRoom;
  private final Consumer<String> openHistory;
  /**
   * Receives the scoped report built by reportRange() when the user taps export.
   */
  private final Consumer<JSONObject> exportReport;
  /**
   * Run after leaving or dissolving the club succeeds, after the panel has been closed.
   */
  private Runnable returnToGroups;
  private final ClubLobbyTheme theme;
  /**
   * Colour ints copied once from the theme in the constructor; button(), text() and surface() use
   * them for every view the panel builds.
   */
  private final int TINT, CARD, BLUE, INK, MUTED, RED;
  /**
   * The single dialog reused by every screen; null while closed, created on the first screen()
   * call.
   */
  private Dialog dialog;
  /**
   * Holds the open dissolution confirmation so a second tap cannot stack another one.
   */
  private AlertDialog dissolutionDialog;
  /**
   * root is rebuilt by each screen() call; rows is the scrollable column inside it where most
   * screens add their content.
   */
  private LinearLayout root, rows;
  private ClubSectionSurface section;
  /**
   * Bumped by each screen(), close() and dismissal; asynchronous callbacks capture it and stop
   * when it has changed, so a slow reply never paints into a newer screen.
   */
  private int generation;
  /**
   * historyDays is 1 for today, -1 for yesterday, 7 or 30. historyKind is 0 for all, 1 for
   * received and 2 for sent.
   */
  private int historyDays = 1, historyKind;
  /**
   * False lists history newest first; filterHistory() sets it from the order spinner.
   */
  private boolean historyAscending;
  /**
   * Index into the members screen's orders array: 0 to 5 are descending and ascending pairs for
   * fee, result and hands, 6 is by name.
   */
  private int memberOrder;
  private String historyQuery = "", memberQuery = "";
  private String memberRoleFilter = ALL_MEMBERS;
  private JSONArray members = new JSONArray();
  private JSONArray exchanges = new JSONArray();
  /**
   * Exchange targets keyed by user id in tap order; it holds either only the actor or up to 20
   * other members, and exchange() clears it whenever that screen is built.
   */
  private final LinkedHashMap<String, JSONObject> selected = new LinkedHashMap<>();
  private String exchangeQuery = "";
  private String exchangeRole = "player";
  /**
   * Transfer balance from the last exchanges read; -1 means unknown and is shown as an ellipsis.
   */
  private long available = -1L;
  private boolean unlimitedTransfer;
  private boolean autoReject;
  private JSONObject supervisor;
  /**
   * Member picked from memberDetail() to start the ticket screen with; issue() uses it as the
   * initial recipient and clears it after a successful send.
   */
  private JSONObject prefillMember;
  /**
   * Chip collection needs both the advertised capability and the club access flag; screen() resets
   * both, and collectionEnabled() requires both true.
   */
  private boolean collectionCapability, collectionAccess;
  private AgentWalletPanel walletPanel;
  /**
   * Chosen variant tab in administration(); it survives screen rebuilds because the tab callback
   * stores it before calling administration() again.
   */
  private GameVariant administrationVariant = GameVariant.displayOrder()[0];
  /**
   * Live reads of the current screen keyed by full request path; screen() clears it, and refresh()
   * compares the stored entry with its own LiveRead to detect a replaced read.
   */
  private final Map<String, LiveRead> liveReads = new LinkedHashMap<>();
  /**
   * Default supplier keeps earnings hidden until a caller provides a context.
   */
  private BooleanSupplier earningsContext = () -> false;
  private BooleanSupplier principalEarningsContext = () -> false;
  /**
   * Per-screen callback that wipes earnings figures; invalidateEarningsScope() runs it, refresh()
   * runs it when a scoped read fails, and screen() resets it to null.
   */
  private Runnable clearEarningsPresentation;
  /**
   * earningsScopeRevision counts scope changes so callbacks can see they were captured under an
   * older scope. The short constructor reads the darkHome flag from the appearance preferences,
   * false when absent, and passes it to the full constructor.
   */
  private long earningsScopeRevision; private JSONObject clubIdentity; private Runnable refreshLogo; private Runnable openUnionRequests; private boolean exchangeSortByNet; private ClubLogoEditor logoEditor; ClubToolsPanel(Activity activity,NativeApi api,String actor,String clubId,String role,boolean owner,
      BooleanSupplier current,BooleanSupplier tournaments,Consumer<String> openRoom,
      Consumer<String> openHistory,Consumer<JSONObject> exportReport){this(activity,api,actor,clubId,role,owner,current,tournaments,openRoom,openHistory,exportReport,activity.getSharedPreferences("appearance",Activity.MODE_PRIVATE).getBoolean("darkHome",false));}
  ClubToolsPanel(Activity activity,NativeApi api,String actor,String clubId,String role,boolean owner,
      BooleanSupplier current,BooleanSupplier tournaments,Consumer<String> openRoom,
      Consumer<String> openHistory,Consumer<JSONObject> exportReport,boolean dark){
    this.activity=activity; this.api=api; this.actor=actor; this.clubId=clubId; this.role=role;
    // organizer is derived here from the role string, independent of the owner flag, so an owner
    // flag with a non-owner role still leaves organizer false unless the role is owner or admin.
    this.manager=owner; this.organizer=role.equals("owner")||role.equals("admin");
    this.current=current;
    this.tournamentsEnabled=tournaments; this.openRoom=openRoom; this.openHistory=openHistory;
    this.exportReport=exportReport; theme=new ClubLobbyTheme(activity,dark); TINT=theme.tint;
    CARD=theme.card; BLUE=theme.palette.blueTile; INK=theme.ink; MUTED=theme.muted;
    // RED is the one colour not taken from the theme; it is picked by the dark flag.
    RED=dark?0xFF713B47:0xFFF1D4DB;
  }

  /**
   * Stores club dates, lifecycle flags and the return callback; they take effect the next time
   * administration() builds its screen.
   */
  void clubAccess(JSONObject value,Runnable returnToGroups){
    clubCreatedAt=value.optLong("clubCreatedAt");
    memberJoinedAt=value.optLong("memberJoinedAt");this.lifecycle=value.optJSONObject("lifecycle");this.returnToGroups=returnToGroups;
  }

  void unionRequests(Runnable open) {
    // Only the owner role keeps the callback, so other roles never see the union requests button.
    if (role.equals("owner")) openUnionRequests = open;
  }

  void earningsContext(BooleanSupplier context) {
    earningsContext=context;
  }

  void principalEarningsContext(BooleanSupplier context) {
    // A null context is replaced by one that always answers false, so later calls never need a
    // null check.
    principalEarningsContext = context == null ? () -> false : context;
  }

  /**
   * Clears the dialog field before dismissing it so the dismiss listener's identity check fails
   * and the reset steps are not repeated; the generation bump and cleared liveReads make any
   * in-flight reply drop itself.
   */
  void close(){ if(dissolutionDialog!=null) dissolutionDialog.dismiss(); if(logoEditor!=null){logoEditor.close();logoEditor=null;} Dialog value=dialog; dialog=null; generation++; liveReads.clear(); clearEarningsPresentation=null; if(value!=null) value.dismiss(); }
  /**
   * Keeps the identity only for organizers and only when its id matches this club; otherwise the
   * logo button and the dissolution name stay unavailable.
   */
  void clubLogo(JSONObject value,Runnable refresh) { if (organizer && value != null && clubId.equals(value.optString("id"))) {clubIdentity=value; refreshLogo=refresh;}}
  boolean onActivityResult(int request,int result,Intent data) { return logoEditor != null && logoEditor.onActivityResult(request,result,data); }
  /**
   * The editor is created once and reused; its supplier lets it act only while this dialog is
   * showing and current stays true.
   */
  private void editLogo() { if (!organizer || clubIdentity == null || !current.getAsBoolean()) return;
    if (logoEditor == null) {logoEditor=new ClubLogoEditor(activity,api,actor,()->dialog!=null&&dialog.isShowing()&&current.getAsBoolean(),refreshLogo);}
    logoEditor.open(clubIdentity);
  }

  /**
   * owner here also covers the gestor role, so gestores get the club creation date and owner-style
   * table counting.
   */
  void administration(){boolean owner=organizer||role.equals("gestor");
    screen(owner?"Administración del club":role.equals("player")?"Detalles del miembro":role.equals("sa")?"Súper agente":"Agente Administrador",null);
    long since=owner?clubCreatedAt:memberJoinedAt;if(since>0)rows.addView(text((owner?"Fecha de creación del club":"Fecha de unión al club")+"    "+DateFormat.format("yyyy-MM-dd",since),12,MUTED));
    var variants=GameVariant.displayOrder();String[] variantLabels=new String[variants.length];
    for(int i=0;i<variants.length;i++)variantLabels[i]=variants[i].label;
    // Picking a variant tab stores the matching variant and rebuilds the whole screen, which
    // registers a fresh report read.
    tabs(variantLabels,administrationVariant.label,label->{for(GameVariant v:variants)if(v.label.equals(label))administrationVariant=v;
      administration();});
    // Card that receives the summary line; clearEarningsPresentation empties it when the earnings
    // scope changes.
    LinearLayout filters=column();filters.setBackground(surface(CARD));
    filters.setPadding(dp(13),dp(12),dp(13),dp(12));rows.addView(filters);
    addRow(rows, button("Historial de manos", CARD, this::handHistory));
    addRow(rows, button("Datos de la partida", CARD, this::reports));
  addRow(rows, button("Historial de suscripciones", CARD, this::subscriptionHistory));
    addRow(rows, button("Carrera", CARD, this::career));
    if(owner&&tournamentsEnabled.getAsBoolean())addRow(rows, button("Torneos", CARD, this::tournaments));
    // The panel closes before the union requests screen opens, so this dialog never stays behind
    // it.
    if(openUnionRequests!=null)addRow(rows, button("Solicitudes de fichas a la Unión",CARD,()->{if(!current.getAsBoolean())return;close();openUnionRequests.run();}));
    // Leaving needs canLeave, a positive membershipVersion and a non-empty membershipId; closing
    // needs canClose and a positive clubVersion; both buttons can appear together.
    if(clubIdentity!=null)addRow(rows, button("Cambiar logo",CARD,this::editLogo)); if(lifecycle!=null){if(lifecycle.optBoolean("canLeave")&&lifecycle.optLong("membershipVersion")>0&&!lifecycle.optString("membershipId","").isEmpty())lifecycleAction(false); if(lifecycle.optBoolean("canClose")&&lifecycle.optLong("clubVersion")>0)lifecycleAction(true);}
    clearEarningsPresentation=filters::removeAllViews;
    // For each table of the chosen variant, owner-level users count every table and the table's
    // hands, while others count only tables where they sat, using their own hand count.
    observeSection("report",ALL_HISTORY,data->{var report=scopedReport(data);boolean administrative=unionFinancialScope(data);long tables=0,net=0,hands=0;boolean any=false;
      for(var table:objects(report.optJSONArray("tables"))){if(GameVariant.of(table.optString("variant"))!=administrationVariant)continue;
        if(owner){tables++;hands+=table.optLong("hands");}
        // In the union financial scope the table total already covers the club result.
        if(owner&&administrative&&signedResult(table.opt("net"))){net+=table.optLong("net");any=true;continue;}
        // Without the union financial scope, even owner-level users get only their own result
        // added to net, since scopedReport() strips other players' results.
        for(var safePlayer:objects(table.optJSONArray("players")))if(actor.equals(safePlayer.optString("id"))){
          if(!owner){tables++;hands+=safePlayer.optLong("hands");}
          if(signedResult(safePlayer.opt("net"))){net+=safePlayer.optLong("net");any=true;}}}
      filters.removeAllViews();filters.addView(text(administrationVariant.label,15,theme.accent));
      // The profit line appears only when at least one signed result was added; for example,
      // tables with no net field show counts but no "Ganancias y pérdidas" line.
      filters.addView(text("Mesas   "+tables+"     ·     Manos   "+hands+(any?"\nGanancias y pérdidas   "+ChipDisplay.format(net):""),14,INK));});}

  /**
   * Back returns to administration(); the table column is also the earnings-clear target, so a
   * scope change empties it until the next reply.
   */
  private void career(){screen("Carrera",this::administration);rows.addView(text("Tus estadísticas en este club",13,MUTED));LinearLayout table=column();rows.addView(table);clearEarningsPresentation=table::removeAllViews;
  observeSection("report",ALL_HISTORY,data->{var report=scopedReport(data);table.removeAllViews();
    for(var variant:GameVariant.displayOrder()){long tables=0,hands=0,net=0;boolean any=false;boolean withCanonicalWins=true;long wins=0;
      // Sums the actor's rows per variant; withCanonicalWins stays true only when every matching
      // row has a wins field, so with no matching rows it stays true and "Manos ganadas 0" is
      // shown.
      for(var safeTable:objects(report.optJSONArray("tables")))if(GameVariant.of(safeTable.optString("variant"))==variant)for(var safePlayer:objects(safeTable.optJSONArray("players")))if(actor.equals(safePlayer.optString("id"))){tables++;hands+=safePlayer.optLong("hands");if(signedResult(safePlayer.opt("net"))){net+=safePlayer.optLong("net");any=true;}withCanonicalWins&=safePlayer.has("wins");wins+=safePlayer.optLong("wins");}
      LinearLayout row=column();row.setBackground(surface(CARD));
      row.setPadding(dp(12),dp(10),dp(12),dp(10));row.addView(text(variant.label,16,INK));row.addView(text("Mesas "+number(tables)+"   ·   Manos "+number(hands),13,MUTED));
      // Wins and results lines are added only when their data exist, so a variant row can be as
      // short as the table and hand counts.
      if(withCanonicalWins)row.addView(text("Manos ganadas "+number(wins),13,MUTED));if(any)row.addView(text("Ganancias y pérdidas "+ChipDisplay.format(net),13,INK));
      addRow(table,row);}});}

  private void subscriptionHistory() {
    screen("Historial de suscripciones", this::administration);
    TextView status = text("Consultando tus suscripciones…", 13, MUTED);
    rows.addView(status);
    LinearLayout list = column();
    rows.addView(list);
    // Reads the programs section, which carries subscriptionHistory among other fields.
    observeSection("programs", "", data -> {
      var statuses = data.optJSONArray("subscriptionHistory");
      list.removeAllViews();
      // Distinguishes a missing array, shown as not yet available, from an empty one, shown as no
      // subscriptions.
      status.setText(statuses == null ? "El historial aún no está disponible." : statuses.length() == 0 ? "Aún no tienes suscripciones en este club." : "Hasta 50 suscripciones recientes");
      for (var entry : objects(statuses)) {
        // granted means the actor issued the entry; entries where the actor is neither issuer nor
        // userId are skipped, and a JSON null name shows as a generic club member.
        boolean granted=actor.equals(entry.optString("issuerId")); if(!granted&&!actor.equals(entry.optString("userId"))) continue; String person=entry.isNull(granted?"recipientName":"issuerName")?"Miembro del club":entry.optString(granted?"recipientName":"issuerName"); String description=(granted?"Concedida a ":"Recibida de ")+person; long grantedAt=entry.optLong("grantedAt");
        LinearLayout row = column();
        row.setBackground(surface(CARD));
        row.setPadding(dp(12), dp(8), dp(12), dp(8));
        row.addView(text(description, 14, INK));
        // A missing or zero grant time drops the date prefix, leaving only the expiry.
        row.addView(text((grantedAt>0?dateTime(grantedAt)+" · ":"")+"Vencimiento "+dateTime(entry.optLong("expiresAt")), 12, MUTED));
        addRow(list, row);
      }
    });
  }
  /**
   * The version read from lifecycle now is sent as expectedVersion; leaving also needs
   * membershipId while closing sends only clubId and the version.
   */
  private void lifecycleAction(boolean close){String title=close?"Disolver club":"Salir del club"; String path=close?"/api/union/clubs/close":"/api/union/members/leave"; long expected=lifecycle.optLong(close?"clubVersion":"membershipVersion"); JSONObject body=close?json("clubId",clubId,"expectedVersion",expected):json("clubId",clubId,"membershipId",lifecycle.optString("membershipId"),"expectedVersion",expected);
    // Dissolution needs a six-digit public id; without one no button is shown. The hidden impact
    // text sits under the button and shows the server error in place.
    if(close){String publicId=clubIdentity==null?"":clubIdentity.optString("publicId"); if(!publicId.matches("[0-9]{6}")) return; TextView impact=text("",13,RED); impact.setVisibility(View.GONE); addRow(rows,button(title,RED,()->confirmDissolution(publicId,expected,body,impact))); addRow(rows,impact); return;}
    // Leaving uses a plain confirmation; on success the panel closes before returning to the
    // groups.
    addRow(rows,button(title,RED,()->NativeActionSheet.showImmersive(new AlertDialog.Builder(activity).setTitle(title).setMessage("Perderás el acceso a las herramientas de este club.").setNegativeButton("Cancelar",null).setPositiveButton("Confirmar",(d,w)->send(path,body,()->{close();returnToGroups.run();})).create())));}
  /**
   * The confirm button stays disabled until the typed id matches; the tap checks again that the
   * panel is current, clubVersion still equals the captured version, and the text matches. Errors
   * go to the inline text while it is attached, otherwise to a toast. The dismiss listener clears
   * the field only if it still points to this dialog.
   */
  private void confirmDissolution(String clubIdentityPublicId,long expected,JSONObject body,TextView impact){if(!current.getAsBoolean()||dissolutionDialog!=null)return;LinearLayout content=column();content.setPadding(dp(20),dp(8),dp(20),dp(8));content.addView(text(clubIdentity.optString("name")+" · ID "+clubIdentityPublicId,16,INK));content.addView(text("El club dejará de estar disponible para sus miembros. Escribe su ID para confirmar.",14,MUTED));EditText input=search("ID del club","");input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});content.addView(input);AlertDialog value=new AlertDialog.Builder(activity).setTitle("Disolver club").setView(content).setNegativeButton("Cancelar",null).setPositiveButton("Disolver",(d,w)->{if(!current.getAsBoolean()||lifecycle.optLong("clubVersion")!=expected||!clubIdentityPublicId.equals(input.getText().toString())) return;impact.setVisibility(View.GONE);send("/api/union/clubs/close",body,()->{close();returnToGroups.run();},error->{if(impact.isAttachedToWindow()){impact.setText(error.getMessage());impact.setVisibility(View.VISIBLE);}else message(error.getMessage());});}).create();value.setOnDismissListener(i->{if(dissolutionDialog==value)dissolutionDialog=null;});value.setOnShowListener(i->{Button positive=value.getButton(DialogInterface.BUTTON_POSITIVE);positive.setEnabled(false);changed(input,text->positive.setEnabled(clubIdentityPublicId.equals(text)));});dissolutionDialog=value;NativeActionSheet.showImmersive(value);}
  /**
   * load shows a waiting text and a retry button that refreshes every live read; it runs first and
   * again whenever a reply belongs to another club.
   */
  private void handHistory(){screen("Historial de manos",this::administration);LinearLayout content=column();rows.addView(content);Runnable load=()->{content.removeAllViews();content.addView(text("Consultando el historial…",14,MUTED));addRow(content,button("Volver a consultar",CARD,this::invalidate));};
    // Using load as the earnings-clear callback means a scope change puts back the waiting state
    // instead of leaving stale rows.
    clearEarningsPresentation=load;load.run();
    observeSection("report",ALL_HISTORY,data->{if(!clubId.equals(data.optString("clubId"))){load.run();return;}content.removeAllViews();
      // One button per table where the actor played; the inner break stops after the actor's row,
      // and a table with no id is skipped by that same break.
      for(var table:objects(scopedReport(data).optJSONArray("tables")))for(var safeRow:objects(table.optJSONArray("players")))if(actor.equals(safeRow.optString("id"))){String roomId=table.optString("id");if(roomId.isEmpty())break;addRow(content,button(
          table.optString("name",table.optString("roomName","Mesa"))+" · "+safeRow.optLong("hands")+" manos",CARD,()->{if(current.getAsBoolean()){close();openHistory.accept(roomId);}}));break;}
      if(content.getChildCount()==0)content.addView(text("Aún no tienes manos registradas en este club.",14,MUTED));});}

  /**
   * Public entry point that resets the role filter and search text before building the list.
   */
  void members(){memberRoleFilter=ALL_MEMBERS;memberQuery="";openMembers();}
  /**
   * Organizers and gestores get tabs to switch to applicants; selecting the already active tab
   * does nothing.
   */
  private void openMembers(){screen("Miembros del club",null); if(organizer||role.equals("gestor"))tabs(new String[]{"Lista de miembros","Lista de solicitantes"},"Lista de miembros",tab->{if(tab.equals("Lista de solicitantes"))memberApplicants();});showMembers();}
  private void memberApplicants(){screen("Miembros del club",null);tabs(new String[]{"Lista de miembros","Lista de solicitantes"},"Lista de solicitantes",tab->{if(tab.equals("Lista de miembros"))openMembers();});loadApplicants(this::memberApplicants);}
  /**
   * Entry points onto accounting(): managers start on exchange and others on history; the club
   * history entry is limited to organizers and gestores; reports() opens the one-day range ending
   * now.
   */
  void accounting(){accounting(manager?"Intercambio":"Historial");} void openClubHistory(){if(current.getAsBoolean()&&(organizer||role.equals("gestor")))accounting("Historial");} void requests(){accounting("Solicitud de ficha");} void reports(){report(1,0);}
  /**
   * The enabled flag is checked at open and again on every reply, so a disable while open leaves
   * the list empty.
   */
  void tournaments(){if(current.getAsBoolean()&&tournamentsEnabled.getAsBoolean()){screen("Torneos",null);observeSection("programs","",data->{rows.removeAllViews();if(tournamentsEnabled.getAsBoolean())showTournaments(data);});}}

  /**
   * Clears wallet, collection and earnings state from the previous screen, and creates the dialog
   * only once; its dismiss listener resets state only when the dismissed dialog is still the
   * current one.
   */
  private void screen(String title,Runnable back){walletPanel=null;collectionCapability=false;collectionAccess=false;clearEarningsPresentation=null;if(dialog==null){dialog=new Dialog(activity,theme.dark?android.R.style
          .Theme_Material_NoActionBar:android.R.style.Theme_Material_Light_NoActionBar);dialog.setOnDismissListener(i->{if(dialog==i){dialog=null;generation++;liveReads.clear();clearEarningsPresentation=null;}});}
    // Bumping generation and clearing liveReads makes replies for the previous screen drop; a null
    // back action makes the back button close the panel.
    generation++;liveReads.clear();root=column();root.setBackground(ClubHomeArt.backdrop(theme.dark));LinearLayout bar=new LinearLayout(activity);bar.setGravity(Gravity.CENTER_VERTICAL);Button leave=button("‹",TINT,
          back==null?this::close:back);leave.setContentDescription("Volver");leave.setTextSize(26);bar.addView(leave,new LinearLayout.LayoutParams(dp(44),dp(50)));
    // The empty view takes the same width as the back button so the heading stays centred.
    TextView heading=text(title,17,theme.accent);heading.setGravity(Gravity.CENTER);bar.addView(heading,new LinearLayout.LayoutParams(0,dp(50),1));bar.addView(new TextView(activity),new LinearLayout.LayoutParams(dp(44),dp(50)));root.addView(bar);
    rows=column();rows.setPadding(dp(9),dp(7),dp(9),dp(8));ScrollView scroll=new ScrollView(activity);scroll.setFillViewport(true);scroll.addView(rows);scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);section=new ClubSectionSurface(activity,theme);
    // The section surface holds the scroll view and gets the remaining height; tabs() later attach
    // its tab row and selected cell.
    section.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));LinearLayout.LayoutParams sectionLayout=new LinearLayout.LayoutParams(-1,0,1);sectionLayout.setMargins(dp(8),0,dp(8),dp(8));root.addView(section,sectionLayout);dialog.setContentView(root);NativeActionSheet.showFullscreen(dialog,root);}
  /**
   * One-shot read: the reply is delivered once through fetch(), with no live entry to refresh.
   */
  private void load(String section,String suffix,Consumer<JSONObject> consumer){fetch(ROUTE+"?clubId="+encode(clubId)+"&section="+section+suffix,consumer);} 
  /**
   * observe() replaces any read on the same path and starts it at once. invalidate() refreshes the
   * wallet and every live read; invalidateFinancial() only report, exchanges and counter-members
   * reads; invalidateEarningsScope() bumps the revision, runs the clear callback and nulls the
   * cached snapshot of scoped reads so their next reply repaints even when unchanged.
   */
  private void observeSection(String section,String suffix,Consumer<JSONObject> consumer){observe(ROUTE+"?clubId="+encode(clubId)+"&section="+section+suffix,consumer);} private void observe(String path,Consumer<JSONObject> consumer){LiveRead read=new LiveRead(consumer);liveReads.put(path,read);refresh(path,read);}void invalidate(){if(walletPanel!=null)walletPanel.refresh();for(var read:liveReads.entrySet())refresh(read.getKey(),read.getValue());}void invalidateFinancial(){if(walletPanel!=null)walletPanel.refresh();for(var read:liveReads.entrySet()){String key=read.getKey();if(scopedFinancialRead(key)||key.contains("&section=counter-members"))refresh(key,read.getValue());}}void invalidateEarningsScope(){earningsScopeRevision++;if(clearEarningsPresentation!=null)clearEarningsPresentation.run();for(var read:liveReads.entrySet()){if(scopedFinancialRead(read.getKey()))read.getValue().value=null;}}private static boolean scopedFinancialRead(String path){return path.contains("&section=report")||path.contains("&section=exchanges");}
  // The chip rate is part of the snapshot so amounts repaint when the display rate changes.
  private void refresh(String path,LiveRead read){if(dialog==null||!dialog.isShowing()||!current.getAsBoolean())return;if(read.busy){read.dirty=true;return;}int expected=generation;long expectedScope=earningsScopeRevision;boolean scopedRead=scopedFinancialRead(path);read.busy=true;api.request(path,null,(value,error)->{read.busy=false;if(dialog==null||!dialog.isShowing()||generation!=expected||liveReads.get(path)!=read||!current.getAsBoolean())return;boolean dirty=read.dirty;read.dirty=false;if(scopedRead&&expectedScope!=earningsScopeRevision){refresh(path,read);return;}if(error==null&&value!=null){String snapshot=value.toString();if(scopedRead||path.contains("&section=counter-members")||path.endsWith("&section=members")){ChipDisplay.Rate rate=ChipDisplay.currentRate();snapshot+="\n"+rate.code+":"+rate.numerator+":"+rate.denominator;}if(!snapshot.equals(read.value)){read.value=snapshot;read.paint.accept(value);}}else if(error!=null&&(error.status==401||error.status==403||error.status==404)&&(scopedRead||path.equals(ROUTE+"?clubId="+encode(clubId)+"&section=members")||path.equals(ROUTE+"?clubId="+encode(clubId)+"&section=counter-members"))){if(!"".equals(read.value)){read.value="";read.paint.accept(new JSONObject());message(error.getMessage());}}else if(scopedRead&&clearEarningsPresentation!=null){clearEarningsPresentation.run();read.value=null;}else if(read.value==null&&error!=null){read.value="";message(error.getMessage());}if(dirty&&liveReads.get(path)==read)refresh(path,read);});}private void fetch(String path,Consumer<JSONObject> consumer){int expected=generation;api.request(path,null,(value,error)->{if(dialog==null||!dialog.isShowing()||generation!=expected||!current.getAsBoolean())return;if(error!=null){rows.removeAllViews();rows.addView(text(error.getMessage(),13,MUTED));return;}consumer.accept(value);});}

  /**
   * Admissions are organizer only. The settings read is kept live only while capabilities
   * advertise both admission endpoints; otherwise it is dropped from liveReads and its panel
   * emptied.
   */
  void admissions(){if(!organizer)return;screen("Admisión al club",null);loadApplicants(this::invalidate);} private void loadApplicants(Runnable mutated){if(organizer){LinearLayout settings=column();rows.addView(settings);observe("/api/native/capabilities",capabilities->{var admission=capabilities.optJSONObject("clubAdmissions");var path="/api/union/membership-requests/admission?clubId="+encode(clubId);if(admission==null||!"/api/union/membership-requests/admission".equals(admission.optString("settings"))||!"/api/union/membership-requests/decision-batch".equals(admission.optString("batchDecision"))){liveReads.remove(path);settings.removeAllViews();}else if(!liveReads.containsKey(path))observe(path,data->paintAdmissions(settings,data));});}
  // The applicant list starts at offset 0 and passes the mutation callback down to each page.
  LinearLayout applicants=column();rows.addView(applicants);loadApplicantPage(applicants,0,mutated);}
  /**
   * Removes every other page read first so a single page stays live; pages hold 100 requests.
   */
  private void loadApplicantPage(LinearLayout applicants,int offset,Runnable mutated){String prefix="/api/union/membership-requests?clubId="+encode(clubId)+"&status=pending&limit=100&offset=";liveReads.keySet().removeIf(path->path.startsWith(prefix));observe(prefix+offset,page->{
    // If the page is now past the end, for example offset 100 with a total of 100 after the last
    // request there was decided, it steps back to offset 0.
    if(offset>0&&offset>=page.optInt("total")){loadApplicantPage(applicants,Math.max(0,offset-100),mutated);return;}
    LinearLayout list=column();
    // The row tag carries id and version, so a request that changed version gets a different tag;
    // decision buttons are added only for managers.
    for(var admission:objects(page.optJSONArray("requests"))){LinearLayout applicant=column();applicant.setTag("club.admissions.request."+admission.optString("id")+":"+admission.optLong("version"));list.addView(applicant);applicant.addView(
        text(admission.optString("username")+" · Solicita entrar",15,INK));if(!manager)continue;LinearLayout decisions=new LinearLayout(activity);applicant.addView(decisions);
      // Each decision sends the request's version and an empty reason, then runs the screen's
      // mutation callback.
      for(String decision:new String[]{"reject","approve"}){boolean approve="approve".equals(decision);addAction(decisions,button(approve?"Aceptar":"Rechazar",approve?BLUE:RED,
                ()->send("/api/union/membership-requests/decision",json("membershipRequestId",admission.optString("id"),"expectedVersion",
                   admission.optLong("version"),"decision",decision,"reason",""),mutated)));}}
    if(list.getChildCount()==0){TextView empty=text("No hay solicitudes pendientes.",13,MUTED);empty.setTag("club.admissions.empty");list.addView(empty);}
    // Paging buttons move by 100 in either direction; the newer page button appears only past the
    // first page.
    if(offset>0)addRow(list,button("Solicitudes anteriores",CARD,()->loadApplicantPage(applicants,offset-100,mutated)));
    if(offset+100<page.optInt("total"))addRow(list,button("Más solicitudes",CARD,()->loadApplicantPage(applicants,offset+100,mutated)));
    NativeRows.patch(applicants,list,!ValueAnimator.areAnimatorsEnabled());});}

  /**
   * Paints nothing unless autoApprove is a boolean, version and count are non-negative integers
   * and revision is 64 lowercase hex characters. The toggle sends the inverted flag with the
   * settings version; batch decisions send the pending revision and appear only when count is
   * above zero.
   */
  private void paintAdmissions(LinearLayout panel,JSONObject data){var settings=data.optJSONObject("settings");var pending=data.optJSONObject("pending");panel.removeAllViews();if(settings==null||pending==null||!(settings.opt("autoApprove") instanceof Boolean)||!TableManagementPolicy.integer(settings.opt("version"),0)||!TableManagementPolicy.integer(pending.opt("count"),0)||!pending.optString("revision").matches("[a-f0-9]{64}"))return;boolean enabled=settings.optBoolean("autoApprove");long count=pending.optLong("count");String label=count+(count==1?" solicitud pendiente":" solicitudes pendientes");TextView status=text(label,15,INK);status.setTag("club.admissions.pending");panel.addView(status);TextView automatic=text("Admisión automática: "+(enabled?"activada":"desactivada"),14,INK);automatic.setTag("club.admissions.setting");panel.addView(automatic);String toggle=enabled?"Desactivar admisión automática":"Activar admisión automática";addRow(panel,button(toggle,CARD,()->confirmAdmission(toggle,"El cambio solo se aplica a solicitudes futuras. Las pendientes y los reingresos tras una expulsión requieren revisión.","/api/union/membership-requests/admission",json("clubId",clubId,"autoApprove",!enabled,"expectedVersion",settings.optLong("version")))));if(count==0)return;LinearLayout decisions=new LinearLayout(activity);panel.addView(decisions);for(String decision:new String[]{"approve","reject"}){boolean approve="approve".equals(decision);String title=approve?"Aceptar pendientes":"Rechazar pendientes";addAction(decisions,button(title,approve?BLUE:RED,()->confirmAdmission(title,(approve?"¿Aceptar ":"¿Rechazar ")+label+"?","/api/union/membership-requests/decision-batch",json("clubId",clubId,"decision",decision,"expectedPendingRevision",pending.optString("revision")))));}}
  /**
   * The generation at creation is kept so a confirmation left open across a screen change does
   * nothing; after an error the message is shown and all reads reload.
   */
  private void confirmAdmission(String title,String message,String path,JSONObject body){int expected=generation;new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setNegativeButton("Cancelar",null).setPositiveButton("Confirmar",(d,choice)->{if(expected!=generation||dialog==null||!current.getAsBoolean())return;send(path,body,()->{if(expected==generation)invalidate();},error->{if(expected!=generation)return;message(error.getMessage());invalidate();});}).show();}

  /**
   * Non-managers are fixed to name order; managers without aggregates start no lower than index 4,
   * the hands orders.
   */
  private void showMembers(){EditText search=search("Buscar por usuario o apodo",memberQuery);search.setTag("club.members.search");rows.addView(search,new LinearLayout.LayoutParams(-1,dp(42)));LinearLayout filters=new LinearLayout(activity);addRow(rows,filters);LinearLayout orderRow=new LinearLayout(activity);orderRow.setGravity(Gravity.CENTER_VERTICAL);rows.addView(orderRow);TextView
    total=text("",13,INK);orderRow.addView(total,new LinearLayout.LayoutParams(0,dp(43),1));String[]orders={"Cargo ↓","Cargo ↑","Ganancias ↓","Ganancias ↑","Manos ↓","Manos ↑","Nombre"};boolean[]hasAggregates={false};Button sort=button(orders[manager?Math.max(4,memberOrder):6]+"  ▾",CARD,()->{});orderRow.addView(sort,new LinearLayout.LayoutParams(0,dp(37),1));LinearLayout list=column();rows.addView(list);Map<String,long[]>stats=new HashMap<>();
    // Fee and result orders are only offered while the union financial scope is active.
    Consumer<String>show=query->{memberQuery=query;int order=manager?(hasAggregates[0]?memberOrder:Math.max(4,memberOrder)):6;sort.setText(orders[order]+"  ▾");ArrayList<JSONObject>visible=objects(members);visible.removeIf(value->!matchesMember(value,query,memberRoleFilter));visible.sort((a,b)->{if(order<6){int field=order/2;long[]av=stats.get(a.optString("userId"));long[]bv=stats.get(b.optString("userId"));int compare=Long.compare(av==null?0:av[field],bv==null?0:bv[field]);if(compare!=0)return order%2==0?-compare:compare;}return a.optString("username").compareToIgnoreCase(b.optString("username"));});LinearLayout content=column();
        // Detail shows a chip amount for fee and result orders and a plain number for hand orders;
        // without aggregates the actor's own row may add their own signed gain.
        addMemberGroups(content,visible,"members",target->{long[]item=stats.get(target.optString("userId"));String detail=order<6&&item!=null?"     "+(order<4?
            ChipDisplay.format(item[order/2]):number(item[2])):"";if(!hasAggregates[0]&&item!=null&&item[3]>0&&actor.equals(target.optString("userId")))detail+=" · Ganancia propia "+ChipDisplay.format(item[1]);Button memberRow=button(TableView.avatarGlyph(target.optInt("avatar"))+"  "+rosterMemberName(target)+detail+availableMemberChips(target),CARD,()->memberDetail(target));memberRow.setTag("club.member."+target.optString("userId"));memberRow.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);memberRow.setPadding(dp(12),dp(6),dp(12),dp(6));return memberRow;});NativeRows.patch(list,content,!ValueAnimator.areAnimatorsEnabled());total.setText("Total de miembros   "+visible.size());};rosterFilters(filters,"club.members.filter.",memberRoleFilter,value->{memberRoleFilter=value;show.accept(search.getText().toString());});
        // The sort sheet offers fee and result orders only with aggregates, and a choice made
        // after a scope change is ignored. The report read builds per-user stats as fee, result,
        // hands and a signed-result flag; the clear callback zeroes fee, result and flag but keeps
        // hands.
        sort.setOnClickListener(ignored->{int first=manager?(hasAggregates[0]?0:4):6;long revision=earningsScopeRevision;NativeActionSheet.show(activity,"Ordenar miembros",Arrays.asList(orders).subList(first,orders.length),position->{if(revision!=earningsScopeRevision)return;memberOrder=first+position;show.accept(search.getText().toString());});});changed(search,show);members=new JSONArray();observeSection("members","",data->{members=data.optJSONArray("members");show.accept(search.getText().toString());});clearEarningsPresentation=()->{hasAggregates[0]=false;for(long[] value:stats.values()){value[0]=0;value[1]=0;value[3]=0;}show.accept(search.getText().toString());};if(manager)observeSection("report",ALL_HISTORY,data->{var report=scopedReport(data);hasAggregates[0]=unionFinancialScope(data);stats.clear();for(var table:objects(report.optJSONArray("tables")))for(var safeRow:objects(table.optJSONArray("players"))){long[]value=stats.computeIfAbsent(safeRow.optString("id"),id->new long[4]);value[0]+=safeRow.optLong("fee");value[1]+=safeRow.optLong("net");value[2]+=safeRow.optLong("hands");if(signedResult(safeRow.opt("net")))value[3]=1;}show.accept(search.getText().toString());});}
  /**
   * A member matches when the role filter allows it and the query appears in username plus alias
   * or in the user id.
   */
  private static boolean matchesMember(JSONObject value,String query,String roleFilter){return(ALL_MEMBERS.equals(roleFilter)||roleFilter.equals(rosterRole(value)))&&match(value.optString("username")+" "+value.optString("alias"),value.optString("userId"),query);}
  /**
   * An owner is filtered and labelled as gestor whether the owner flag comes from clubRole or
   * isOwner.
   */
  private static String rosterRole(JSONObject value){String role=value.optString("clubRole");return"owner".equals(role)||value.optBoolean("isOwner")?"gestor":role;}
  private static String rosterMemberName(JSONObject value){String role=rosterRole(value),alias=value.optString("alias");boolean owner="owner".equals(value.optString("clubRole"))||value.optBoolean("isOwner");return value.optString("username")+(owner?" ★":"")+(role.isEmpty()?"":" · "+roleName(role))+(alias.isEmpty()?"":" · "+alias);}
  private void rosterFilters(LinearLayout row,String idPrefix,String selection,Consumer<String>select){
    // Filter choices depend on the viewer's role: management sees gestor, SA, agent and all; SAs
    // see agent and all; others only all.
    String[]values=organizer||role.equals("gestor")?new String[]{"gestor","sa","agent",ALL_MEMBERS}:role.equals("sa")?new String[]{"agent",ALL_MEMBERS}:new String[]{ALL_MEMBERS};
    // Tapping the selected chip does nothing; otherwise every sibling's selection and background
    // is reset before the callback runs.
    for(String value:values){boolean selected=value.equals(selection);Button button=button(value.equals("sa")?"SA":roleName(value),selected?BLUE:CARD,()->{});button.setTag(idPrefix+value);button.setSelected(selected);button.setTextSize(12);LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(0,dp(44),1);if(row.getChildCount()>0)layout.setMarginStart(dp(6));row.addView(button,layout);button.setOnClickListener(ignored->{if(button.isSelected())return;for(int i=0;i<row.getChildCount();i++){View other=row.getChildAt(i);boolean activeChip=other==button;other.setSelected(activeChip);other.setBackground(surface(activeChip?BLUE:CARD));}select.accept(value);});}
  }
  /**
   * Groups are 0 players, 1 agents, 2 management. A clubRole of player falls through to
   * managementRole, so a player whose managementRole is sa lands in group 1, and a plain player
   * with hasAgentWallet true also lands in 1.
   */
  private static int memberGroup(JSONObject value){String role=value.optString("clubRole");if("agent".equals(role)||"sa".equals(role))return 1;if(!"player".equals(role))return 2;String management=value.optString("managementRole");return"agent".equals(management)||"sa".equals(management)?1:"owner".equals(management)||"gestor".equals(management)||"admin".equals(management)?2:Boolean.TRUE.equals(value.opt("hasAgentWallet"))?1:0;}
  /**
   * Play chips take precedence; transfer chips show only when play chips are absent or not a
   * non-negative integer.
   */
  private String availableMemberChips(JSONObject value){Object play=value.opt("availableChips");if(TableManagementPolicy.integer(play,0))return"\nFichas disponibles · "+ChipDisplay.format(((Number)play).longValue());Object transfer=value.opt("clubTransferChips");return TableManagementPolicy.integer(transfer,0)?"\nPara transferir en este club · "+ChipDisplay.format(((Number)transfer).longValue()):"";}
  /**
   * Walks the visible list once per group so members keep their sorted order inside each group;
   * empty groups get no header.
   */
  private void addMemberGroups(LinearLayout rows,ArrayList<JSONObject>visible,String section,Function<JSONObject,View>renderer){String[]names={"Jugadores","Agentes","Gestión"};for(int group=0;group<names.length;group++){int count=0;for(JSONObject value:visible)if(memberGroup(value)==group)count++;if(count==0)continue;TextView header=text(names[group]+" · "+count,14,INK);header.setTag("club."+section+".group."+group);addRow(rows,header);for(JSONObject value:visible)if(memberGroup(value)==group)addRow(rows,renderer.apply(value));}}
  private void memberDetail(JSONObject member){memberDetail(member,0,System.currentTimeMillis());}
  /**
   * Tracking another member uses a one-shot read; when the member sits at a table, the confirm
   * closes the panel and opens that room.
   */
  private void memberDetail(JSONObject member,long from,long to){screen("Detalles del miembro",this::openMembers);rows.addView(text("@"+member.optString("username"),18,INK));String alias=member.optString("alias");if(!alias.isEmpty())rows.addView(text("Apodo · "+alias,12,MUTED));if(member.has("clubRole"))rows.addView(text(roleName(member.optString("clubRole")),13,MUTED));if(manager&&!actor.equals(member.optString("userId"))){addRow(rows,button("Rastrear jugador",BLUE,()->load("member-room","&userId="+encode(member.optString("userId")),room->{JSONObject target=room.optJSONObject("room");if(target==null){message("El miembro no está sentado en una mesa de este club.");return;}
        NativeActionSheet.showImmersive(new AlertDialog.Builder(activity).setTitle(target.optString("name")).setMessage("Ver la mesa del miembro").setNegativeButton("Cancelar",null).setPositiveButton("Ver mesa",(d,w)->{close();openRoom.accept(target.optString("id"));}).create());})));
      if(tournamentsEnabled.getAsBoolean())addRow(rows,button("Enviar suscripción",0xFF24528E,()->NativeActionSheet.showImmersive(new AlertDialog.Builder(activity).setTitle("Enviar suscripción").setMessage(member.optString("username")+" tendrá 30 días de acceso a los torneos exclusivos del club.").setNegativeButton("Cancelar",null).setPositiveButton("Enviar",(d,w)->send(ROUTE+"/program",json("clubId",clubId,"action","subscribe","targetUserId",member.optString("userId")),()->memberDetail(member))).create())));
      // Each helper adds its own view now and returns a painter; the member-policy read below
      // feeds all of them from one reply.
      var saveAlias=privateMemberText(member,"alias","Alias",40);var saveNote=privateMemberText(member,"note","Nota",500);var applyGameRestriction=gameRestriction(member);
      // Stake limits exist only for organizers and gestores; the editor stays hidden until both
      // capability and policy replies qualify it.
      StakeLimitEditor stakeLimits=organizer||role.equals("gestor")?new StakeLimitEditor(member):null;
      if(stakeLimits!=null)observe("/api/native/capabilities",stakeLimits::capability);
      observeSection("member-policy","&userId="+encode(member.optString("userId")),data->{saveAlias.accept(data);saveNote.accept(data);applyGameRestriction.accept(data);if(stakeLimits!=null)stakeLimits.policy(data);});
      // The chat block appears only when the member carries a chatRestriction object; the expiry
      // line shows only while blocked with a positive time.
      var chatRestriction=member.optJSONObject("chatRestriction");if(chatRestriction!=null){
        boolean blocked=chatRestriction.optBoolean("blocked");String action=blocked?"Quitar bloqueo de chat":"Bloquear chat";addRow(rows,text("Restricciones de chat",16,INK));
        addRow(rows,button(action,blocked?BLUE:CARD,()->editChatRestriction(member,chatRestriction,action)));
        if(blocked&&chatRestriction.optLong("expiresAt")>0)addRow(rows,text("Hasta "+dateTime(chatRestriction.optLong("expiresAt")),13,MUTED));}
      // Role changes need at least one assignable role and a non-owner member; agent links are
      // offered only to players and agents.
      var assignable=member.optJSONArray("assignableRoles");if(assignable!=null&&assignable.length()>0&&!"owner".equals(member.optString("clubRole"))){addRow(rows,button("Función de miembro  ▾",CARD,()->chooseMemberRole(member,assignable)));
        if("player".equals(member.optString("clubRole"))||"agent".equals(member.optString("clubRole")))addRow(rows,button("Enlace del agente  ›",CARD,()->chooseMemberParent(member)));}
      if(tournamentsEnabled.getAsBoolean())addRow(rows,button("Conceder entrada",CARD,()->{prefillMember=member;accounting("Enviar Ticket");}));
      // Expulsion requires canRemove, a positive version and a non-owner member; it sends
      // membership id, user id and version, then reopens the members list.
      if(member.optBoolean("canRemove")&&member.optLong("version")>0&&!"owner".equals(member.optString("clubRole")))addRow(rows,button("Expulsar del club",RED,()->NativeActionSheet.showImmersive(new AlertDialog.Builder(activity).setTitle("Expulsar del club").setMessage(member.optString("username")).setNegativeButton("Cancelar",null).setPositiveButton("Expulsar",(d,w)->send(
          "/api/union/members/remove",json("clubId",clubId,"membershipId",member.optString("id"),
              "targetUserId",member.optString("userId"),
              "expectedVersion",member.optLong("version")),this::openMembers)).create())));
    }
    // Statistics below are shown only to managers or to members viewing themselves.
    if(!manager&&!actor.equals(member.optString("userId")))return;
    // The selected tab is worked out by comparing from with the seven-day start computed now; a
    // custom range asks for two past dates and rejects a start after the end.
    rows.addView(text("Estadísticas del juego",14,INK));tabs(new String[]{"Total","Últimos 7 días","Personalizado"},from==0?"Total":from==rangeStart(7,0)?"Últimos 7 días":"Personalizado",label->{if(label.equals("Total"))memberDetail(member,0,System.currentTimeMillis());else if(label.equals("Últimos 7 días"))memberDetail(member,rangeStart(7,0),System.currentTimeMillis());else pickDate(false,start->pickDate(false,end->{if(start<=end)memberDetail(member,start,end);else message("Revisa el período.");}));});
    // Adds only the target user's rows; result and fee lines appear only when a signed result or a
    // non-negative integer fee was found.
    String userId=member.optString("userId");TextView result=text("",14,INK);rows.addView(result);clearEarningsPresentation=()->result.setText("");observeSection("report","&from="+from+"&to="+to,data->{long hands=0,net=0,fee=0;boolean signed=false,charged=false;for(var table:objects(scopedReport(data).optJSONArray("tables")))for(var safeUser:objects(table.optJSONArray("players")))if(userId.equals(safeUser.optString("id"))){hands+=safeUser.optLong("hands");if(signedResult(safeUser.opt("net"))){net+=safeUser.optLong("net");signed=true;}if(TableManagementPolicy.integer(safeUser.opt("fee"),0)){fee+=safeUser.optLong("fee");charged=true;}}
      result.setText("Manos   "+hands+(signed?"\nGanancias y pérdidas   "+ChipDisplay.format(net):"")+(charged?"\nCargo   "+ChipDisplay.format(fee):""));});}
  /**
   * Roles other than organizer and gestor get a no-op painter. The section paints only for this
   * user's reply when editing is allowed and both fields are well typed; the button sends the
   * inverted game flag with the restriction version.
   */
  private Consumer<JSONObject>gameRestriction(JSONObject member){if(!organizer&&!role.equals("gestor"))return ignored->{};LinearLayout section=column();rows.addView(section);String userId=member.optString("userId");return data->{section.removeAllViews();var restrictions=data.optJSONObject("restrictions");if(!userId.equals(data.optString("userId"))||!data.optBoolean("canEditRestrictions")||restrictions==null||!(restrictions.opt("game") instanceof Boolean)||!TableManagementPolicy.integer(restrictions.opt("version"),0))return;section.addView(text("Restricciones de juego",16,INK));boolean blocked=restrictions.optBoolean("game");String title=blocked?"Restablecer acceso al juego":"Restringir acceso al juego";addRow(section,button(title,blocked?BLUE:CARD,()->NativeActionSheet.showImmersive(new AlertDialog.Builder(activity).setTitle(title).setMessage(member.optString("username")).setNegativeButton("Cancelar",null).setPositiveButton("Confirmar",(d,w)->send(
        ROUTE+"/member-policy",json("clubId",clubId,"userId",userId,"kind","restrictions","game",!blocked,"expectedVersion",restrictions.optLong("version")),()->memberDetail(member))).create())));};}
  /**
   * Any unknown value, including player and an empty string, is labelled as a player.
   */
  private static String roleName(String value){return switch(value){case"owner"->"Dueño";case"admin"->"Administrador";case"gestor"->"Gestor";case"sa"->"Súper agente";case"agent"->"Agente";default->"Jugador";};}
  /**
   * The current role is left out of the choices, and the change carries clubRoleVersion before
   * reopening the members list.
   */
  private void chooseMemberRole(JSONObject member,JSONArray roles){ArrayList<String>values=new ArrayList<>();ArrayList<String>labels=new ArrayList<>();for(int i=0;i<roles.length();i++){String value=roles.optString(i);if(value.equals(member.optString("clubRole")))continue;values.add(value);labels.add(roleName(value));}NativeActionSheet.show(activity,"Cambio de rol de miembro",labels,choice->{String value=values.get(choice);NativeActionSheet.showImmersive(new AlertDialog.Builder(activity).setTitle("Cambiar función").setMessage(member.optString("username")+" → "+roleName(value)).setNegativeButton("Cancelar",null).setPositiveButton("Cambiar",(d,w)->send(
    ROUTE+"/role",json("clubId",clubId,"targetUserId",member.optString("userId"),"role",value,
        "expectedVersion",member.optLong("clubRoleVersion")),this::openMembers)).create());});}
  /**
   * Candidate parents exclude the member; SAs are always offered, agents only when the member is a
   * player. The "Ninguno" entry maps to an empty id.
   */
  private void chooseMemberParent(JSONObject member){ArrayList<String>labels=new ArrayList<>();ArrayList<String>parentIds=new ArrayList<>();labels.add("Ninguno");parentIds.add("");for(JSONObject value:objects(members)){String role=value.optString("clubRole");if((role.equals("sa")||(role.equals("agent")&&member.optString("clubRole").equals("player")))&&!value.optString("userId").equals(member.optString("userId"))){labels.add(value.optString("username"));parentIds.add(value.optString("userId"));}}
    NativeActionSheet.show(activity,"Enlace del agente",labels,choice->NativeActionSheet.showImmersive(new AlertDialog.Builder(activity).setTitle("Confirmar enlace").setMessage(member.optString("username")+" → "+labels.get(choice)).setNegativeButton("Cancelar",null).setPositiveButton("Enlazar",(d,w)->send(
      ROUTE+"/role",json("clubId",clubId,"targetUserId",member.optString("userId"),"role",member.optString("clubRole"),"parentId",parentIds.get(choice).isEmpty()?JSONObject.NULL:parentIds.get(choice),"expectedVersion",
          member.optLong("clubRoleVersion")),this::openMembers)).create()));}
  private void editChatRestriction(JSONObject member,JSONObject state,String title){
    // The body always requests the opposite of the current blocked state with the state's version.
    JSONObject body=json("clubId",clubId,"targetUserId",member.optString("userId"),
        "expectedVersion",state.optLong("version"),"blocked",!state.optBoolean("blocked"));
    // Unblocking skips the duration choice and goes straight to confirmation.
    if(state.optBoolean("blocked")){showChatRestrictionConfirmation(member,title,body,null);return;}
    int expected=generation;
    // A 404 from the capability read counts as no capability and falls back to an untimed block;
    // other errors stop with a message.
    api.request("/api/native/capabilities",null,(capabilities,detectionError)->{if(dialog==null||!dialog.isShowing()||generation!=expected||!current.getAsBoolean())return;if(detectionError!=null&&detectionError.status!=404){message(detectionError.getMessage());return;}var policy=capabilities==null?null:capabilities.optJSONObject("clubMemberPolicy");
      if(policy==null||!policy.optBoolean("timedChat")){showChatRestrictionConfirmation(member,title,body,null);return;}
      // Durations in days line up by index with the labels; the 0 entry is the permanent choice.
      int[]days=new int[]{1,7,30,60,90,0};String[]labels=new String[]{"1 día","7 días","30 días","60 días","90 días","Permanente"};
      NativeActionSheet.showImmersive(new AlertDialog.Builder(activity).setTitle(title).setItems(labels,(dialog,index)->{
        // A permanent choice leaves durationDays out of the body; a JSON failure here is turned
        // into an unchecked exception.
        if(days[index]>0)try{body.put("durationDays",days[index]);}catch(JSONException invalidPayload){throw new
            IllegalStateException(invalidPayload);}showChatRestrictionConfirmation(member,title,body,labels[index]);
      }).setNegativeButton("Cancelar",null).create());});}
  private void showChatRestrictionConfirmation(JSONObject member,String title,JSONObject body,String duration){
    // The confirmation text adds the chosen duration when there is one.
    String message=duration==null?member.optString("username"):member.optString("username")+" · "+duration;
    NativeActionSheet.showImmersive(new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
        .setNegativeButton("Cancelar",null).setPositiveButton("Confirmar",(dialog,which)->
            send(ROUTE+"/chat",body,this::openMembers)).create());
  }
  // Version 0 means the server has no stored text yet, so a locally kept value is shown instead.
  private Consumer<JSONObject> privateMemberText(JSONObject member,String field,String label,int limit){SharedPreferences notes=activity.getSharedPreferences("club_agent_notes",Activity.MODE_PRIVATE);String userId=member.optString("userId");String localKey=actor+":"+clubId+":"+userId+":"+label;Button button=button(label,CARD,()->{});button.setEnabled(false);
    // Replies for another user, or whose text is not a string or whose version is not a
    // non-negative integer, are ignored.
    if("alias".equals(field))button.setVisibility(View.GONE);addRow(rows,button);return data->{var value=data.optJSONObject(field);if(!userId.equals(data.optString("userId"))||value==null||!(value.opt("text") instanceof String)||!TableManagementPolicy.integer(value.opt("version"),0))return;
      // Saving sends the trimmed text with the version it was read at; on success the local copy
      // is removed and the member screen rebuilt.
      long version=value.optLong("version");String existing=version==0?notes.getString(localKey,value.optString("text")):value.optString("text");button.setText(existing.isEmpty()?label:label+" · "+existing);button.setVisibility(View.VISIBLE);button.setEnabled(true);button.setOnClickListener(ignored->{EditText input=search(label,existing);if("alias".equals(field))input.setSingleLine(true);input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});NativeActionSheet.showImmersive(new AlertDialog.Builder(activity).setTitle("alias".equals(field)?"Alias privado":"Nota privada").setView(input).setNegativeButton("Cancelar",null).setPositiveButton("Guardar",(d,w)->send(
        ROUTE+"/member-policy",json("clubId",clubId,"userId",userId,"kind",field,
            "text",input.getText().toString().trim(),"expectedVersion",version),()->{notes.edit().remove(localKey).apply();memberDetail(member);})).create());});};}

  private void accounting(String type){
    // The ticket tab falls back to exchange when tournaments are off.
    if(type.equals("Enviar Ticket")&&!tournamentsEnabled.getAsBoolean()){accounting("Intercambio");return;}
    // Exchange filters and balances reset only when the dialog is not open yet; non-managers on
    // requests get a back button to their default tab.
    if(dialog==null){exchangeRole="player";exchangeQuery="";available=-1;unlimitedTransfer=false;}boolean requestsOnly=!manager&&type.equals("Solicitud de ficha");screen(requestsOnly?"Solicitud de ficha":"Contador",requestsOnly?this::accounting:null);
    if(manager)tabs(tournamentsEnabled.getAsBoolean()?new String[]{"Intercambio","Enviar Ticket","Historial","Solicitud de ficha"}:new String[]{"Intercambio","Historial","Solicitud de ficha"},type,this::accounting);
    // The ticket screen chains two one-shot reads, programs then members, before issue() paints.
    if(type.equals("Enviar Ticket"))load("programs","",programs->load("members","",data->issue(programs,data.optJSONArray("members"),false)));
    else if(type.equals("Historial"))history();else if(type.equals("Solicitud de ficha"))requestsPanel();else exchange();}

  /**
   * A reply for another club clears exchanges, supervisor and auto-reject and marks the balance
   * unknown; unlimitedTransfer is decided by PrincipalClubView alone.
   */
  private void readExchanges(JSONObject data){boolean current=clubId.equals(data.opt("clubId"));exchanges=current?data.optJSONArray("exchanges"):null;available=current&&TableManagementPolicy.integer(data.opt("available"),0)?data.optLong("available"):-1;unlimitedTransfer=PrincipalClubView.unlimitedTransfer(data,clubId);autoReject=current&&data.optBoolean("autoReject");supervisor=current?data.optJSONObject("supervisor"):null;}
  private void history(){LinearLayout controls=new LinearLayout(activity);controls.setGravity(Gravity.CENTER_VERTICAL);rows.addView(controls);EditText search=search("Buscar miembro",historyQuery);controls.addView(search,new LinearLayout.LayoutParams(0,dp(38),1));
    Button filters=button(historyFilterLabel(),CARD,this::filterHistory);LinearLayout.LayoutParams filterLayout=new LinearLayout.LayoutParams(0,dp(38),1);filterLayout.leftMargin=dp(7);controls.addView(filters,filterLayout);
    // The pending requests shortcut exists only for non-managers and becomes visible only when
    // some exchange has canDecide.
    Button requests=button("Solicitudes pendientes",CARD,this::requests);requests.setVisibility(View.GONE);if(!manager)addRow(rows,requests);
    // Earnings show when either the union financial scope or the club earnings context holds; the
    // title is hidden whenever no earnings array is painted.
    TextView earningsToday=text("",14,INK);earningsToday.setTag("club.earnings.today");earningsToday.setVisibility(View.GONE);rows.addView(earningsToday);TextView earningsTitle=text("Reparto diario de ganancias",16,INK);earningsTitle.setVisibility(View.GONE);rows.addView(earningsTitle);LinearLayout earningsRows=column();rows.addView(earningsRows);earningsRows.setTag("club.earnings.history");earningsRows.setVisibility(View.GONE);JSONArray[]allocations={null};Consumer<JSONObject>earnings=data->{boolean principal=unionFinancialScope(data);boolean clubEarnings=earningsContext.getAsBoolean()&&DailyEarningsView.clubScope(data,clubId,actor,false);boolean visible=principal||clubEarnings;var values=visible?data.optJSONArray("earnings"):null;earningsTitle.setVisibility(values==null?View.GONE:View.VISIBLE);
      // The earnings owner label is the club's name in the union scope and "Tú" otherwise.
      DailyEarningsView.paintToday(earningsToday,visible?data.optJSONObject("earningsToday"):null);DailyEarningsView.paint(earningsRows,values,principal
          ?clubIdentity==null?"Club":clubIdentity.optString("name","Club"):"Tú");};clearEarningsPresentation=()->earnings.accept(null);
    LinearLayout transactions=column();rows.addView(transactions);
    // Yesterday (-1) runs from yesterday's midnight to today's midnight; other periods start at
    // midnight days-1 days back with no upper bound. For 7, the start is six days before today at
    // 00:00.
    Consumer<String>paint=value->{historyQuery=value;LinearLayout list=column();long start=rangeStart(historyDays==-1?1:historyDays,
        historyDays==-1?1:0),end=historyDays==-1?rangeStart(1,0):Long.MAX_VALUE;
      // Merges exchanges with allocations and keeps only completed or rejected entries inside the
      // range. Received and sent filters need a completed entry with positive or negative
      // signedAmount, so rejected ones show only under all.
      ArrayList<JSONObject>visible=new ArrayList<>();ArrayList<JSONObject>history=new ArrayList<>(objects(exchanges));history.addAll(objects(allocations[0]));for(var safeExchange:history){long updated=safeExchange.optLong("updatedAt");String status=safeExchange.optString("status");boolean completed="completed".equals(status);if(!completed&&!"rejected".equals(status)||updated<start||updated>=end)continue;long amount=safeExchange.optLong("signedAmount");if((historyKind==0||completed&&(historyKind==1?amount>0:amount<0))&&(match(safeExchange.optString("senderName"),safeExchange.optString("senderId"),value)||match(safeExchange.optString("recipientName"),safeExchange.optString("recipientId"),value)))visible.add(safeExchange);}
      // Sorting by updatedAt follows historyAscending; the empty text appears when nothing passes
      // the filters.
      visible.sort((a,b)->historyAscending?Long.compare(a.optLong("updatedAt"),b.optLong("updatedAt")):Long.compare(b.optLong("updatedAt"),a.optLong("updatedAt")));for(var item:visible)list.addView(new ClubExchangeCard(activity,item),new LinearLayout.LayoutParams(-1,-2));if(visible.isEmpty())list.addView(text("No hay intercambios en este período.",13,MUTED));
      NativeRows.patch(transactions,list,!ValueAnimator.areAnimatorsEnabled());};changed(search,paint);
    // Allocations are kept only for this club's reply; every exchanges reply repaints with the
    // current search text.
    observeSection("exchanges","",data->{readExchanges(data);earnings.accept(data);allocations[0]=clubId.equals(data.opt("clubId"))?data.optJSONArray("allocations"):null;requests.setVisibility(manager||!objects(exchanges).stream().anyMatch(value->value.optBoolean("canDecide"))?View.GONE:View.VISIBLE);paint.accept(search.getText().toString());});}
  /**
   * Any period other than 1, -1 or 7 is labelled as 30 days.
   */
  private String historyFilterLabel(){String date=historyDays==1?"Hoy":historyDays==-1?"Ayer":historyDays==7?"7 días":"30 días";String kind=historyKind==1?"Recibidos":historyKind==2?"Enviados":"Todos";String order=historyAscending?"Más antiguo":"Más reciente";return date+", "+kind+", "+order+"  ▾";}
  private void filterHistory(){LinearLayout content=column();content.setPadding(dp(16),0,dp(16),dp(10));String[]periods={"Hoy","Ayer","Últimos 7 días","Últimos 30 días"};int period=historyDays==1?0:historyDays==-1?1:historyDays==7?2:3;Spinner dates=spinner(periods,period);Spinner kinds=spinner(new String[]{"Todos","Recibidos","Enviados"},historyKind);Spinner orders=spinner(new String[]{"Más reciente","Más antiguo"},historyAscending?1:0);for(Spinner item:new Spinner[]{dates,kinds,orders})content.addView(item,new LinearLayout.LayoutParams(-1,dp(45)));
    // Confirm maps spinner positions back to the period values and rebuilds the history tab.
    NativeActionSheet.showImmersive(new AlertDialog.Builder(activity).setTitle("Filtrar historial").setView(content).setNegativeButton("Cancelar",null).setPositiveButton("Confirmar",(dialog,which)->{historyDays=new int[]{1,-1,7,30}[dates.getSelectedItemPosition()];historyKind=kinds.getSelectedItemPosition();historyAscending=orders.getSelectedItemPosition()==1;accounting("Historial");}).create());}
  private Spinner spinner(String[]values,int selected){Spinner result=new Spinner(activity);ArrayAdapter<String>adapter=new ArrayAdapter<>(activity,android.R.layout.simple_spinner_item,values);adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);result.setAdapter(adapter);result.setSelection(selected);return result;}
  /**
   * Collection needs both the capability and the club access flag.
   */
  private boolean collectionEnabled(){return collectionCapability&&collectionAccess;}

  private void exchange(){LinearLayout header = new LinearLayout(activity);header.setGravity(Gravity.CENTER_VERTICAL);rows.addView(header);TextView wallet=text("Fichas disponibles para enviar",15,INK);
    wallet.setMinimumHeight(dp(38));header.addView(wallet,new LinearLayout.LayoutParams(0,-2,1));
    // The plus button requests chips from the supervisor and is shown only when an exchanges reply
    // names one.
    Button contact=button("+",CARD,()-> amount("request",supervisor));contact.setContentDescription("Solicitar fichas al dueño del club");contact.setVisibility(View.GONE);header.addView(contact,new LinearLayout.LayoutParams(dp(48),dp(48)));
    // Organizers and gestores can tap the club total to open history; the selection is emptied on
    // every build of this screen.
    LinearLayout walletSlot=column();rows.addView(walletSlot);TextView total=text("",13,MUTED);total.setTag("club.exchange.total");total.setVisibility(View.GONE);rows.addView(total);if(organizer||role.equals("gestor"))total.setOnClickListener(ignored->openClubHistory());selected.clear();List<JSONObject>reserved=new ArrayList<>();
    // The sheet works on a copy of the reserved list, so a refresh while it is open cannot shift
    // the chosen index.
    Button reservedButton=button("Retirar fichas reservadas",CARD,()->{List<JSONObject>claims=new ArrayList<>(reserved);List<String>labels=new ArrayList<>();for(JSONObject claim:claims)labels.add(claim.optString("username")+" · "+ChipDisplay.amount(claim.optLong("amount")));NativeActionSheet.show(activity,"Fichas de antiguos miembros",labels,position->amount("collect-reserved",claims.get(position)));});reservedButton.setTag("club.exchange.reserved");reservedButton.setVisibility(View.GONE);rows.addView(reservedButton);LinearLayout controlRows=new LinearLayout(activity);addRow(rows,controlRows);LinearLayout searchRow=new LinearLayout(activity);addRow(rows,searchRow);EditText search=search("Buscar miembro",exchangeQuery);search.setTag("club.exchange.search");search.setContentDescription("Buscar por usuario o apodo");searchRow.addView(search,new LinearLayout.LayoutParams(0,dp(44),1.35f));String[]sortLabels={"Nombre","Fichas netas contigo"};Button sort=button(exchangeSortByNet?"Fichas netas  ▾":"Nombre  ▾",CARD,()->{});sort.setTag("club.exchange.order");sort.setContentDescription("Orden de miembros del contador");LinearLayout.LayoutParams sortLayout=new LinearLayout.LayoutParams(0,dp(44),1);sortLayout.setMarginStart(dp(6));searchRow.addView(sort,sortLayout);
    // With the actor selected the two buttons move chips between the actor's own balances through
    // the wallet panel; otherwise they open the amount screen.
    LinearLayout list=column();rows.addView(list);LinearLayout buttonRow=new LinearLayout(activity);buttonRow.setPadding(dp(18),0,dp(18),dp(14));root.addView(buttonRow);Button[]buttons={button("Solicitar",RED,()->{if(!selected.containsKey(actor))amount(collectionEnabled()?"collect":"request");else if(walletPanel!=null)walletPanel.move("to-transfer");}),button("Enviar",BLUE,()->{if(!selected.containsKey(actor))amount("send");else if(walletPanel!=null)walletPanel.move("to-play");})};buttons[0].setTag("club.exchange.action.secondary");buttons[1].setTag("club.exchange.action.primary");for(Button button:buttons){button.setEnabled(false);button.setMinHeight(dp(48));button.setMinimumHeight(dp(48));LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(0,-2,1);layout.setMargins(dp(2),0,dp(2),0);buttonRow.addView(button,layout);}
    // Selecting yourself turns the actions into moves between your own play and transfer balances.
    Runnable updateButtons=()->{boolean own=selected.containsKey(actor);boolean collect=collectionEnabled();String first=own?"Pasar a transferencias":collect?"Retirar fichas":"Solicitar";if(!first.contentEquals(buttons[0].getText())){buttons[0].setText(first);buttons[0].setBackground(surface(own?CARD:RED));}String second=own?"Pasar a juego":"Enviar";if(!second.contentEquals(buttons[1].getText()))buttons[1].setText(second);if(own){buttons[0].setEnabled(walletPanel!=null&&walletPanel.canMove("to-transfer"));buttons[1].setEnabled(walletPanel!=null&&walletPanel.canMove("to-play"));}else{buttons[0].setEnabled(!selected.isEmpty()&&selected.values().stream().allMatch(item->item.optBoolean(collect?"canCollectChips":"canRequestChips")));buttons[1].setEnabled(!selected.isEmpty()&&(unlimitedTransfer||available>=selected.size())&&selected.values().stream().allMatch(item->item.optBoolean("canSendChips")));}};observe("/api/native/capabilities",capabilities->{var collection=capabilities.optJSONObject("agentChipCollection");collectionCapability=collection!=null&&"collect".equals(collection.optString("action"))&&"club-chip-debit".equals(collection.optString("noticeKind"));updateButtons.run();if(!AgentWalletPanel.supported(capabilities)){if(walletPanel!=null)walletSlot.removeView(walletPanel.view());walletPanel=null;wallet.setVisibility(View.VISIBLE);updateButtons.run();return;}if(walletPanel!=null)return;int expected=generation;Consumer<Boolean>publishBalance=collapsed->{wallet.setVisibility(collapsed?View.GONE:View.VISIBLE);updateButtons.run();};AgentWalletPanel[]created={null};BooleanSupplier panelCurrent=()->generation==expected&&dialog!=null&&dialog.isShowing()&&current.getAsBoolean()&&walletPanel==created[0];walletPanel=new AgentWalletPanel(activity,api,actor,clubId,panelCurrent,this::invalidate,publishBalance);created[0]=walletPanel;walletPanel.initialPrincipalDiscovery(()->{if(!panelCurrent.getAsBoolean()||!principalEarningsContext.getAsBoolean())return false;AgentWalletPanel[]principalCreated={null};BooleanSupplier principalCurrent=()->generation==expected&&dialog!=null&&dialog.isShowing()&&current.getAsBoolean()&&principalEarningsContext.getAsBoolean()&&walletPanel==principalCreated[0];principalCreated[0]=AgentWalletPanel.principal(activity,api,actor,clubId,theme.dark,principalCurrent,this::invalidate,publishBalance);walletSlot.removeView(created[0].view());walletPanel=principalCreated[0];walletSlot.addView(walletPanel.view());walletPanel.refresh();return true;});walletSlot.addView(walletPanel.view());walletPanel.refresh();});observeSection("access","",data->{collectionAccess=clubId.equals(data.optString("clubId"))&&Boolean.TRUE.equals(data.opt("chipCollection"));updateButtons.run();});
    // Net per member is summed as BigInteger so long amounts cannot overflow; only completed,
    // positive exchanges count, positive when the actor sent more. Sending 300 and receiving 100
    // gives +200.
    Consumer<String>show=value->{exchangeQuery=value;Map<String,BigInteger>net=new HashMap<>();
      for(var exchangeValue:objects(exchanges)){if(!"completed".equals(exchangeValue.optString("status")))continue;String sender=exchangeValue.optString("senderId"),recipient=exchangeValue.optString("recipientId");long amount=exchangeValue.optLong("amount");if(amount<=0)continue;if(actor.equals(sender))net.merge(recipient,BigInteger.valueOf(amount),BigInteger::add);else if(actor.equals(recipient))net.merge(sender,BigInteger.valueOf(-amount),BigInteger::add);}
      // Net order is descending, with ties and name order falling back to username ignoring case.
      ArrayList<JSONObject>visible=objects(members);visible.removeIf(member->!matchesMember(member,value,exchangeRole));visible.sort((a,b)->{if(exchangeSortByNet){int byNet=net.getOrDefault(b.optString("userId"),BigInteger.ZERO).compareTo(net.getOrDefault(a.optString("userId"),BigInteger.ZERO));if(byNet!=0)return byNet;}return a.optString("username").compareToIgnoreCase(b.optString("username"));});
      // updateTargets only updates the check marks and selection of existing buttons, so selection
      // changes do not rebuild the list.
      LinearLayout group=column();TextView groupTitle=text((ALL_MEMBERS.equals(exchangeRole)?"Jugadores":roleName(exchangeRole))+" · "+visible.size(),14,INK);groupTitle.setTag("club.exchange.group");addRow(group,groupTitle);Map<String,String>selectableTargets=new LinkedHashMap<>();Runnable updateTargets=()->selectableTargets.forEach((userId,text)->{View option=list.findViewWithTag("club.exchange.target."+userId);
        if(option instanceof Button){boolean checked=selected.containsKey(userId);option.setSelected(checked);((Button)option).setText((checked?"✓  ":"○  ")+text);}});
      // For the actor's own row, play and transfer balances replace the club chips line when both
      // are non-negative integers.
      for(JSONObject item:visible){String userId=item.optString("userId");boolean checked=selected.containsKey(userId);BigInteger memberNet=net.getOrDefault(userId,BigInteger.ZERO);String amount=ChipDisplay.amount(new BigDecimal(memberNet.abs()));String status=!net.containsKey(userId)?"Sin intercambios":memberNet.signum()>0?"Enviaste "+amount+" más de las que recibiste":memberNet.signum()<0?"Recibiste "+amount+" más de las que enviaste":"Enviado y recibido por igual";boolean self=actor.equals(userId);String chipsLabel=clubChipsLabel(item.opt("clubAvailableChips"));if(self){Object play=item.opt("ownPlayAvailable"),transfer=item.opt("ownTransferAvailable");if(TableManagementPolicy.integer(play,0)&&TableManagementPolicy.integer(transfer,0))chipsLabel="Para jugar · "+ChipDisplay.format(((Number)play).longValue())+"\nPara transferir · "+ChipDisplay.format(((Number)transfer).longValue());}
        // A row is selectable when it is the actor or allows sending, collecting or requesting.
        String baseText=TableView.avatarGlyph(item.optInt("avatar"))+"   "+rosterMemberName(item)+(self?" · Tú":"\n"+status)+(chipsLabel.isEmpty()?"":"\n"+chipsLabel);boolean selectable=self||item.optBoolean("canSendChips")||item.optBoolean("canCollectChips")||item.optBoolean("canRequestChips");if(selectable)selectableTargets.put(userId,baseText);
        // Selecting the actor clears everything else, selecting anyone else removes the actor, and
        // a 21st member is refused with a message.
        Button button=button((selectable?(checked?"✓  ":"○  "):"")+baseText,CARD,()->{});button.setTag("club.exchange.target."+userId);button.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);button.setPadding(dp(12),dp(6),dp(12),dp(6));button.setSelected(checked);button.setClickable(selectable);if(selectable)button.setOnClickListener(ignored->{if(selected.containsKey(userId))selected.remove(userId);else{if(self)selected.clear();else selected.remove(actor);if(selected.size()>=20){message("Puedes seleccionar hasta 20 miembros.");return;}selected.put(userId,item);}updateTargets.run();updateButtons.run();});addRow(group,button);}
      // The club total is shown only for this club's reply when it is a non-negative integer.
      NativeRows.patch(list,group,!ValueAnimator.areAnimatorsEnabled());};View.OnClickListener open=ignored->NativeActionSheet.show(activity,"Ordenar miembros",Arrays.asList(sortLabels),i->{exchangeSortByNet=i==1;sort.setText(exchangeSortByNet?"Fichas netas  ▾":"Nombre  ▾");show.accept(search.getText().toString());});sort.setOnClickListener(open);rosterFilters(controlRows,"club.exchange.filter.",exchangeRole,value->{exchangeRole=value;show.accept(search.getText().toString());});members=new JSONArray();changed(search,show);observeSection("counter-members","",data->{boolean current=clubId.equals(data.optString("clubId"));Object clubTotal=clubTotalValue(data);boolean visible=current&&TableManagementPolicy.integer(clubTotal,0);total.setVisibility(visible?View.VISIBLE:View.GONE);if(visible)total.setText("Fichas del club · "+ChipDisplay.format(((Number)clubTotal).longValue()));
      // Reserved entries are kept only for gestores, with a UUID user id and an amount of at least
      // 1.
      reserved.clear();if("gestor".equals(role)&&current)for(var entry:objects(data.optJSONArray("reservedMembers")))if(ClubProfilePolicy.uuid(entry.optString("userId"))&&TableManagementPolicy.integer(entry.opt("amount"),1))reserved.add(entry);reservedButton.setVisibility(reserved.isEmpty()?View.GONE:View.VISIBLE);
      // Members are keyed by user id, so a repeated id keeps its first position with the last
      // value; the selection drops members no longer returned and takes their new objects.
      Map<String,JSONObject>returnedMembers=new LinkedHashMap<>();if(current)for(var value:objects(data.optJSONArray("members")))returnedMembers.put(value.optString("userId"),value);members=new JSONArray(returnedMembers.values());selected.keySet().retainAll(returnedMembers.keySet());
      selected.replaceAll((userId,ignored)->returnedMembers.get(userId));updateButtons.run();show.accept(search.getText().toString());});
    // Each exchanges reply refreshes the balance label, supervisor button and buttons, then
    // repaints the list.
    observeSection("exchanges","",data->{readExchanges(data);wallet.setText("Fichas disponibles para enviar"+"     ◉ "+transferLabel());contact.setVisibility(supervisor==null?View.GONE:View.VISIBLE);updateButtons.run();show.accept(search.getText().toString());});}
  private String clubChipsLabel(Object value){return TableManagementPolicy.integer(value,0)?"Fichas en este club · "+ChipDisplay.format(((Number)value).longValue()):"";}
  /**
   * Unlimited wins over the number; -1 shows an ellipsis.
   */
  private String transferLabel(){return unlimitedTransfer?"Ilimitadas":available<0?"…":ChipDisplay.format(available);}
  private void amount(String action){amount(action, new ArrayList<>(selected.values()));}
  /**
   * A null member, such as a missing supervisor, does nothing.
   */
  private void amount(String action, JSONObject member){if(member!=null)amount(action, Collections.singletonList(member));}
  private void amount(String action, List<JSONObject> receivers){
    // Returns without a screen when there are no receivers, the user is not a manager, the panel
    // is not current or the actor is among them. Reserved collection needs a gestor and exactly
    // one receiver; normal collection needs collection enabled and canCollectChips true on every
    // receiver. Rates other than MN take decimal entry.
    if(receivers.isEmpty()||!manager||!current.getAsBoolean()||receivers.stream().anyMatch(item->actor.equals(item.optString("userId"))))return;boolean send=action.equals("send"),secondaryCollection=action.equals("collect-reserved"),collect=action.equals("collect")||secondaryCollection;if(secondaryCollection&&(!"gestor".equals(role)||receivers.size()!=1)||collect&&!secondaryCollection&&(!collectionEnabled()||receivers.stream().anyMatch(item->!Boolean.TRUE.equals(item.opt("canCollectChips")))))return;long reservedAmount=secondaryCollection?receivers.get(0).optLong("amount"):0;ChipDisplay.Rate rate=ChipDisplay.currentRate();boolean fixed=!"MN".equals(rate.code);long maximum=ChipDisplay.transferUnits(MAX_EXCHANGE_AMOUNT,1,rate.moneyVersion);String unit=fixed?rate.code:"fichas";String title=(send?"Enviar":secondaryCollection?"Retirar fichas reservadas":collect?
      "Retirar fichas":"Solicitar");screen(title,this::accounting);int count=receivers.size();TextView recipientTitle=text("Miembros seleccionados    "+count,13,MUTED);recipientTitle.setPadding(0,0,0,dp(4));rows.addView(recipientTitle);HorizontalScrollView scroller=new HorizontalScrollView(activity);scroller.setFillViewport(true);LinearLayout recipientRow=new LinearLayout(activity);recipientRow.setGravity(Gravity.CENTER_HORIZONTAL);scroller.addView(recipientRow);rows.addView(scroller);Map<String,TextView>balances=new LinkedHashMap<>();for(JSONObject receiver:receivers){String userId=receiver.optString("userId");LinearLayout card=column();card.setGravity(Gravity.CENTER);
      // One card per receiver, showing the reserved amount for reserved collection and the club
      // chip balance otherwise.
      card.setPadding(dp(6),dp(6),dp(6),dp(6));card.setBackground(surface(CARD));TextView selectedView=text(TableView.avatarGlyph(receiver.optInt("avatar"))+"\n"+receiver.optString("username"),
          15,INK);selectedView.setGravity(Gravity.CENTER);selectedView.setPadding(0,0,0,dp(3));card.addView(selectedView);TextView selectedBalance=text(secondaryCollection?"Fichas reservadas · "+ChipDisplay.amount(rate,reservedAmount):clubChipsLabel(receiver.opt("clubAvailableChips")),12,0xFFA9E4C5);selectedBalance.setGravity(Gravity.CENTER);selectedBalance.setPadding(0,0,0,0);selectedBalance.setTag("club.exchange.recipient."+userId+
          ".balance");card.addView(selectedBalance,new LinearLayout.LayoutParams(-1,-2));balances.put(userId,selectedBalance);
    LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(dp(156),-2);layout.setMargins(dp(3),dp(4),dp(3),dp(4));recipientRow.addView(card,layout);}
    // Outside reserved collection, balances follow the counter-members read and only changed
    // labels are rewritten.
    if(!secondaryCollection)observeSection("counter-members","",data->{Map<String,Object>latest=new HashMap<>();if(clubId.equals(data.optString("clubId")))for(var value:objects(data.optJSONArray("members")))latest.put(value.optString("userId"),value.opt("clubAvailableChips"));balances.forEach((userId,view)->{String label=clubChipsLabel(latest.get(userId));if(!label.contentEquals(view.getText()))view.setText(label);});});
    // In portrait the amount entry and keypad sit in root below the scrolling section; in
    // landscape they go inside rows.
    boolean portrait=activity.getResources().getConfiguration().orientation!=android.content.res.Configuration.ORIENTATION_LANDSCAPE;LinearLayout target=portrait?column():rows;
    if(portrait){target.setPadding(dp(18),0,dp(18),0);root.addView(target);}TextView entryTitle=text((count==1?"Cantidad":"Cantidad por miembro")+" · "+unit,14,MUTED);entryTitle.setGravity(Gravity.CENTER);entryTitle.setPadding(0,0,0,
        0);target.addView(entryTitle,new LinearLayout.LayoutParams(-1,dp(26)));TextView amountView=text("◉ 0",29,INK);amountView.setGravity(Gravity.CENTER);amountView.setPadding(0,0,0,0);amountView.setSingleLine();amountView.setEllipsize(TextUtils.TruncateAt.START);amountView.setAutoSizeTextTypeUniformWithConfiguration(12,29,1,TypedValue.COMPLEX_UNIT_SP);target.addView(amountView,new LinearLayout.LayoutParams(-1,dp(38)));TextView limitView=text("",13,MUTED);limitView.setGravity(Gravity.CENTER);limitView.setPadding(0,0,0,dp(4));target.addView(limitView);StringBuilder builder=new StringBuilder();long[]parsedAmount={0};Switch allSwitch=new Switch(activity);allSwitch.setText(collect?"Retirar todas las fichas disponibles":"Solicitar todas las fichas disponibles");allSwitch.setTextColor(INK);
    // An amount above the maximum becomes 0, which keeps confirm disabled; total is the per-member
    // amount times the count, so 50 for 3 members totals 150.
    if(!send&&!secondaryCollection)target.addView(allSwitch,new LinearLayout.LayoutParams(-1,dp(36)));Button confirm=button(title,send?BLUE:RED,()->{});confirm.setEnabled(false);Runnable[]update=new Runnable[1];update[0]=()->{boolean all=!send&&allSwitch.isChecked();String raw=builder.toString();long value=ChipInput.read(rate,raw,0);parsedAmount[0]=value>maximum?0:value;long total=parsedAmount[0]*count;String display=fixed?ChipInput.padText(rate,raw):number(Long.parseLong(ChipDisplay.input(rate,parsedAmount[0])));
      String guidance=all?"":value>maximum?"Máximo por miembro · "+ChipDisplay.amount(rate,maximum):ChipInput.adjustment(rate,raw);
      SpannableString text=new SpannableString(all?"◉ Todo":"◉ "+display);text.setSpan(new ForegroundColorSpan(0xFFE34657),0,1,SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);amountView.setText(text);String hint=send?unlimitedTransfer?"Fichas para transferir · Ilimitadas":"Saldo disponible en este club · "+(available<0?"…":ChipDisplay.amount(rate,available)):secondaryCollection?"Saldo reservado en este club · "+ChipDisplay.amount(rate,reservedAmount):collect?"Se retiran las fichas disponibles de este club y se avisa al jugador.":"Cada miembro debe aceptar su solicitud.";
      // With the take-all switch on, confirm is enabled unless an operation is pending; otherwise
      // a zero amount, a send over the balance, a reserved total over the reserve, or a pending
      // operation disables it.
      limitView.setText(hint+(all?"\nSe usará el saldo disponible al enviar.":count>1?"\nTotal · "+ChipDisplay.amount(rate,total):"")+(guidance.isEmpty()?"":"\n"+guidance));confirm.setEnabled(!all&&(parsedAmount[0]<=0||(send&&!unlimitedTransfer&&total>available)||(secondaryCollection&&total>reservedAmount))||api.hasPending(actor)?false:true);};update[0].run();LinearLayout keyboard=column();allSwitch.setOnCheckedChangeListener((button,value)->{keyboard.setVisibility(value?View.INVISIBLE:View.VISIBLE);update[0].run();});(portrait?root:rows).addView(keyboard);String[][]keys={{"1","2","3"},{"4","5","6"},{"7","8","9"},{fixed?",":"","0","⌫"}};
    // A comma is accepted once, gets a leading zero when typed first, and allows two decimals; the
    // integer part stops at the coded length. Non-decimal rates stop a digit that would pass the
    // maximum, and a lone leading zero is replaced.
    for(String[]line:keys){LinearLayout row=new LinearLayout(activity);keyboard.addView(row);for(String key:line){Button button=button(key,CARD,()->{if(key.isEmpty())return;if(key.equals("⌫")){if(builder.length()>0)builder.setLength(builder.length()-1);}else if(key.equals(",")){if(builder.indexOf(",")>=0)return;if(builder.length()==0)builder.append('0');builder.append(',');}else{int comma=builder.indexOf(",");if(fixed&&(comma<0?builder.length()>=86:builder.length()-comma-1>=2)||!fixed&&ChipDisplay.exceedsMaximum(rate,builder.toString()+key,maximum))return;if(builder.length()==1&&builder.charAt(0)=='0')builder.setLength(0);builder.append(key);}update[0].run();});if(key.isEmpty())button.setVisibility(View.INVISIBLE);button.setTextSize(21);row.addView(button,new LinearLayout.LayoutParams(0,dp(44),1));}}
    // The body uses targetUserId for one receiver and targetUserIds otherwise, and allAvailable
    // instead of amount when the switch is on. Sends and requests go straight out; collections add
    // clubOnly, except reserved ones, and need confirmation. Dismissing the confirmation reruns
    // update.
    confirm.setMinHeight(dp(48));confirm.setMinimumHeight(dp(48));LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(-1,-2);layout.setMargins(dp(18),0,dp(18),dp(14));root.addView(confirm,layout);confirm.setOnClickListener(ignored->{confirm.setEnabled(false);JSONArray recipients=new JSONArray();for(JSONObject receiver:receivers)recipients.put(receiver.optString("userId"));boolean allAmount=!send&&allSwitch.isChecked();JSONObject body=json("clubId",clubId,"action",action,count==1?"targetUserId":"targetUserIds",count==1?recipients.optString(0):recipients,allAmount?"allAvailable":"amount",allAmount?Boolean.TRUE:Long.valueOf(parsedAmount[0]));if(!collect){mutate(body,"Intercambio");return;}if(!secondaryCollection)try{body.put("clubOnly",true);}catch(
    JSONException error){throw new IllegalArgumentException(error);}int expected=generation;String description=allAmount?"Todas las fichas disponibles de cada jugador.":ChipDisplay.amount(rate,parsedAmount[0])+(secondaryCollection?" del saldo reservado de "+receivers.get(0).optString("username")+".":" por jugador.");AlertDialog confirmation=new AlertDialog.Builder(activity).setTitle("Confirmar retiro").setMessage(description+" Se avisará a "+count+(count==1?" jugador.":" jugadores.")).setNegativeButton("Cancelar",null).setPositiveButton("Retirar",(dialog,choice)->{if(expected==generation&&current.getAsBoolean())mutate(body,"Intercambio");}).create();confirmation.setOnDismissListener(dialog->{if(expected==generation)update[0].run();});NativeActionSheet.showImmersive(confirmation);});if(send)observeSection("exchanges","",
    data->{readExchanges(data);update[0].run();});}
  /**
   * ignoreSwitch keeps programmatic setChecked calls from sending; on failure the switch is put
   * back to the stored autoReject value without a send.
   */
  private void requestsPanel(){LinearLayout header=new LinearLayout(activity);header.setGravity(Gravity.CENTER_VERTICAL);rows.addView(header);TextView wallet=text("",13,INK);header.addView(wallet,new LinearLayout.LayoutParams(0,dp(43),1));Switch autoRejectSwitch=new Switch(activity);autoRejectSwitch.setText("Rechazo automático");autoRejectSwitch.setTextSize(11);autoRejectSwitch.setTextColor(MUTED);autoRejectSwitch.setEnabled(false);header.addView(autoRejectSwitch);LinearLayout listContainer=column();rows.addView(listContainer);boolean[]ignoreSwitch={false};autoRejectSwitch.setOnCheckedChangeListener((button,value)->{if(ignoreSwitch[0])return;autoRejectSwitch.setEnabled(false);send(ROUTE+"/exchange",json("clubId",clubId,"action","auto-reject","enabled",value),()->accounting("Solicitud de ficha"),error->{message(error.getMessage());ignoreSwitch[0]=true;autoRejectSwitch.setChecked(autoReject);ignoreSwitch[0]=false;autoRejectSwitch.setEnabled(!api.hasPending(actor));});});
    // The switch is enabled only once the balance is known and no operation is pending.
    observeSection("exchanges","",data->{readExchanges(data);wallet.setText("Fichas disponibles · "+transferLabel());ignoreSwitch[0]=true;autoRejectSwitch.setChecked(autoReject);ignoreSwitch[0]=false;autoRejectSwitch.setEnabled(available>=0&&!api.hasPending(actor));paintRequests(listContainer);});}
  /**
   * Only pending exchanges are listed; canDecide adds approve and reject, otherwise a note says
   * whether a decision is no longer possible or the member has not answered.
   */
  private void paintRequests(LinearLayout container){LinearLayout list=column();for(JSONObject item:objects(exchanges)){if(!"pending".equals(item.optString("status")))continue;LinearLayout entry=column();entry.setTag("club.chip.request."+item.optString("id"));entry.addView(new ClubExchangeCard(activity,item),new LinearLayout.LayoutParams(-1,-2));if(item.optBoolean("canDecide")){LinearLayout decisions=new LinearLayout(activity);entry.addView(decisions);for(String decision:new String[]{"reject","approve"}){boolean approve=decision.equals("approve");addAction(decisions,button(approve?"Aprobar":"Rechazar",approve?BLUE:RED,
                ()->NativeActionSheet.showImmersive(new AlertDialog.Builder(activity).setTitle(approve?"Aprobar solicitud":"Rechazar solicitud").setMessage(
                  ChipDisplay.amount(item.optLong("amount"))+" · "+item.optString("recipientName")).setNegativeButton("Cancelar",null).
                  setPositiveButton("Confirmar",(d,w)->mutate(json("clubId",clubId,"action",decision,"exchangeId",
                      item.optString("id")),"Solicitud de ficha")).create())));}}else entry.addView(text(
              item.optBoolean("decisionUnavailable")?"Esta solicitud ya no se puede aprobar.":"Esperando respuesta del miembro",13,MUTED));list.addView(entry,new LinearLayout.LayoutParams(-1,-2));}
    if(list.getChildCount()==0)list.addView(text(autoReject?"Actualmente rechazando todas las solicitudes de fichas.":"No hay solicitudes pendientes.",13,MUTED));NativeRows.patch(container,list,!ValueAnimator.areAnimatorsEnabled());}
  /**
   * Uses the total with transfers and falls back to the attributed total when that key is missing.
   */
  static Object clubTotalValue(JSONObject data){Object value=data.opt("clubTotalWithTransfer");return value==null? data.opt("clubAttributedTotal"):value;}
  /**
   * After an exchange mutation the accounting screen is rebuilt on the given tab.
   */
  private void mutate(JSONObject body,String type){send(ROUTE+"/exchange",body,()->accounting(type));}
  private void send(String path,JSONObject body,Runnable ready){send(path,body,ready,error->message(error.getMessage()));}
  // Leaving or closing the club completes even after the panel is gone, since it must return to the groups.
  private void send(String path,JSONObject body,Runnable ready,Consumer<NativeApi.ApiError>failed){
    // Program mutations are refused while tournaments are off. Leave and close run their success
    // callback even if the panel closed meanwhile; other replies need an open dialog and a current
    // panel.
    if(!current.getAsBoolean()||(ROUTE+"/program").equals(path)&&!tournamentsEnabled.getAsBoolean())return;boolean clubCommand="/api/union/members/leave".equals(path)||"/api/union/clubs/close".equals(path);api.mutate(actor,path,body,(value,error)->{if(error==null&&clubCommand){ready.run();return;}if(dialog==null||!current.getAsBoolean())return;
      // On error the failure callback runs and, if the operation is still pending, a button
      // re-checks it; a request that comes back rejected tells the user it was rejected
      // automatically.
      if(error!=null){failed.accept(error);if(api.hasPending(actor))addRow(rows,button("Comprobar la operación",CARD,()->api.retryPending(actor,(retry,retryError)->{if(retryError==null&&(clubCommand||dialog!=null&&current.getAsBoolean()))ready.run();else if(retryError!=null&&dialog!=null&&current.getAsBoolean())failed.accept(retryError);})));}else{var exchange=value.optJSONObject("exchange");if("request".equals(body.optString("action"))&&exchange!=null&&"rejected".equals(exchange.optString("status")))message("El miembro rechazó automáticamente la solicitud.");ready.run();}});}
  /**
   * Switching between ticket and voucher rebuilds the form with the same panel data; the recipient
   * list excludes the actor and starts on prefillMember.
   */
  private void issue(JSONObject panel,JSONArray membersValue,boolean voucher){if(!tournamentsEnabled.getAsBoolean())return;rows.removeAllViews();rows.addView(text("Saldo del agente    ◉ "+ChipDisplay.format(panel.optLong("available")),15,INK));LinearLayout modes=new LinearLayout(activity);
        // Tickets need a tournament that has not started; every send needs a future expiry and a
        // cost within the panel's available balance, with vouchers also needing a cost above zero.
        rows.addView(modes);modes.addView(button("Billete",voucher?CARD:BLUE,()->issue(panel,membersValue,false)),new LinearLayout.LayoutParams(0,
            dp(41),1));modes.addView(button("Voucher",voucher?BLUE:CARD,()->issue(panel,membersValue,true)),
        new LinearLayout.LayoutParams(0,dp(41),1));JSONObject[]recipient={prefillMember};JSONObject[]tournament={null};Button recipientButton=button(recipient[0]==null?"Elige miembro  ▾":recipient[0].optString("username"),CARD,()->{});recipientButton.setOnClickListener(ignored->choose("Elige miembro",membersValue,"username",value->!actor.equals(value.optString("userId")),value->{recipient[0]=value;recipientButton.setText(value.optString("username"));}));addRow(rows,recipientButton);EditText value=search("","");value.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);ChipInput.bind(value);value.setHint("Valor del voucher · "+ChipInput.unit(value));if(voucher)rows.addView(value,new LinearLayout.LayoutParams(-1,dp(40)));else{Button chooseTournament=button("Elige torneo  ▾",CARD,()->{});chooseTournament.setOnClickListener(ignored->choose("Elige torneo",panel.optJSONArray("tournaments"),"name",entry->entry.optLong("startsAt")>System.currentTimeMillis(),item->{tournament[0]=item;chooseTournament.setText(item.optString("name"));}));addRow(rows,chooseTournament);}long[]expires={0};Button chooseDate=button("Selecciona fecha y hora de caducidad  ▾",CARD,()->{});chooseDate.setOnClickListener(ignored->pickDate(timestamp->{expires[0]=timestamp;chooseDate.setText(dateTime(timestamp));}));addRow(rows,chooseDate);addRow(rows,button("Continuar",BLUE,()->{if(!tournamentsEnabled.getAsBoolean())return;if(recipient[0]==null||expires[0]<=System.currentTimeMillis()||!voucher&&tournament[0]==null){message("Elige miembro, entrada y caducidad.");return;}long cost=voucher?ChipInput.read(value,-1):tournament[0].optLong("buyIn");if(cost<0||voucher&&cost==0||cost>panel.optLong("available")){message("Revisa el valor y tu saldo.");return;}JSONObject body=voucher?json("clubId",clubId,"action","voucher","targetUserId",recipient[0].optString("userId"),"amount",cost,"expiresAt",expires[0]):json("clubId",clubId,"action","ticket","targetUserId",recipient[0].optString("userId"),"tournamentId",tournament[0].optString("id"),"expiresAt",expires[0]);NativeActionSheet.showImmersive(new AlertDialog.Builder(activity).setTitle(voucher?"Enviar voucher":"Enviar boleto").setMessage(recipient[0].optString("username")+" · "+(voucher?ChipInput.amount(value,cost):ChipDisplay.amount(cost))+" · "+dateTime(expires[0])).setNegativeButton("Cancelar",null).setPositiveButton("Enviar",(d,choice)->{if(tournamentsEnabled.getAsBoolean())send(ROUTE+"/program",body,()->{prefillMember=null;accounting("Enviar Ticket");});}).create());}));}

  /**
   * Creating and cancelling tournaments are organizer only.
   */
  private void showTournaments(JSONObject panel){if(organizer)addRow(rows,button("Crear torneo",BLUE,this::createTournament));
    var subscription=panel.optJSONObject("subscription");if(subscription!=null)rows.addView(text("Suscripción vigente hasta "+dateTime(subscription.optLong("expiresAt")),13,0xFF4BD98E));
    for(JSONObject entry:objects(panel.optJSONArray("tournaments"))){String name=entry.optString("name");String date=dateTime(entry.optLong("startsAt")),buyIn=ChipDisplay.amount(entry.optLong("buyIn"));boolean exclusive=entry.optBoolean("exclusive");String badge=exclusive?" · Exclusivo":"";
      // Registration is offered only for tournaments not yet started and not already joined.
      Button button=button(name+"\n"+date+" · "+buyIn+badge+(entry.optBoolean("registered")?" · Inscrito":""),CARD,()->enroll(entry,panel));button.setEnabled(!entry.optBoolean("registered")&&entry.optLong("startsAt")>System.currentTimeMillis());addRow(rows,button);
      // Cancelling sends the tournament id and reopens the list.
      if(organizer)addRow(rows,button("Cancelar torneo",RED,()->NativeActionSheet.showImmersive(new AlertDialog.Builder(activity).setTitle("Cancelar "+entry.optString("name")).setMessage("Las fichas de las inscripciones y los boletos reservados regresarán a quienes las aportaron.").setNegativeButton("Volver",null).setPositiveButton("Cancelar torneo",(d,w)->send(
        ROUTE+"/program",json("clubId",clubId,"action","cancel","tournamentId",entry.optString("id")),this::tournaments)).create())));
    }if(objects(panel.optJSONArray("tournaments")).isEmpty())rows.addView(text("No hay torneos abiertos.",13,MUTED));}
  /**
   * Buy-in is read through ChipInput with -1 when unreadable; capacity comes from parse(), which
   * gives -1 for non-numeric text.
   */
  private void createTournament(){if(!tournamentsEnabled.getAsBoolean())return;screen("Crear torneo",this::tournaments);EditText[]fields={search("Nombre",""),search("","")};EditText buyIn=fields[1],cap=search("Cupo","");for(EditText value:new EditText[]{fields[0],buyIn,cap})rows.addView(value,new LinearLayout.LayoutParams(-1,dp(44)));buyIn.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);cap.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);ChipInput.bind(buyIn);buyIn.setHint("Entrada · "+ChipInput.unit(buyIn));CheckBox exclusive=new CheckBox(activity);exclusive.setText("Exclusivo para suscriptores");exclusive.setTextColor(INK);rows.addView(exclusive);long[]starts={0};Button start=button("Selecciona fecha y hora  ▾",CARD,()->{});start.setOnClickListener(ignored->pickDate(timestamp->{starts[0]=timestamp;start.setText(dateTime(timestamp));}));addRow(rows,start);
    addRow(rows,button("Crear",BLUE,()->send(ROUTE+"/program",json("clubId",clubId,"action","create","name",fields[0].getText().toString(),"startsAt",starts[0],"buyIn",ChipInput.read(buyIn,-1),"capacity",parse(cap),"exclusive",exclusive.isChecked()),this::tournaments)));}
  /**
   * The first choice pays from the personal balance, sent as a null passId.
   */
  private void enroll(JSONObject tournament,JSONObject panel){if(!tournamentsEnabled.getAsBoolean())return;ArrayList<String>labels=new ArrayList<>();ArrayList<Object>passes=new ArrayList<>();labels.add("Pagar con saldo personal");passes.add(JSONObject.NULL);
    // Only the actor's issued, unexpired passes are offered; vouchers fit any tournament, reserved
    // tickets only the tournament they name.
    for(JSONObject pass:objects(panel.optJSONArray("passes"))){if(actor.equals(pass.optString("userId"))&&"issued".equals(pass.optString("status"))&&pass.optLong("expiresAt")>System.currentTimeMillis()){boolean voucher=
        "voucher".equals(pass.optString("kind"));if(voucher||tournament.optString("id").equals(pass.optString("tournamentId"))){labels.add(voucher?
            "Voucher · "+ChipDisplay.amount(pass.optLong("amount")):"Boleto reservado");passes.add(pass.optString("id"));}}}
    NativeActionSheet.showImmersive(new AlertDialog.Builder(activity).setTitle("Inscripción · "+tournament.optString("name")).setItems(labels.toArray(new String[0]),(d,choice)->send(
  ROUTE+"/program",json("clubId",clubId,"action","enroll","tournamentId",tournament.optString("id"),"passId",passes.get(choice)),this::tournaments)).setNegativeButton("Cancelar",null).create());}

  /**
   * Filters the source with the predicate and shows a message instead of an empty sheet.
   */
  private void choose(String title,JSONArray source,String labelField,Predicate<JSONObject>allowed,Consumer<JSONObject>selected){ArrayList<JSONObject>items=objects(source);items.removeIf(value->!allowed.test(value));if(items.isEmpty()){message("No hay opciones disponibles.");return;}String[]labels=new String[items.size()];for(int i=0;i<labels.length;i++)labels[i]=items.get(i).optString(labelField);NativeActionSheet.showImmersive(new AlertDialog.Builder(activity).setTitle(title).setItems(labels,(dialog,choice)->selected.accept(items.get(choice))).setNegativeButton("Cancelar",null).create());}
  private void pickDate(LongConsumer consumer){pickDate(true,consumer);}
  /**
   * The date picker leads into a 24-hour time picker; seconds and milliseconds are zeroed so the
   * timestamp falls on the chosen minute.
   */
  private void pickDate(boolean future,LongConsumer consumer){Calendar calendar=Calendar.getInstance();DatePickerDialog date=new DatePickerDialog(activity,(view,year,month,day)->{calendar.set(year,month,day);NativeActionSheet.showImmersive(new TimePickerDialog(activity,(timeView,hour,minute)->{calendar.set(Calendar.HOUR_OF_DAY,hour);calendar.set(Calendar.MINUTE,minute);calendar.
      set(Calendar.SECOND,0);calendar.set(Calendar.MILLISECOND,0);consumer.accept(calendar.getTimeInMillis());},calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),true));},calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
    // future allows only dates from now on; otherwise only dates up to now.
    if(future)date.getDatePicker().setMinDate(System.currentTimeMillis());else date.getDatePicker().setMaxDate(System.currentTimeMillis());NativeActionSheet.showImmersive(date);}
  /**
   * Any text that is not a long, including an empty field, gives -1.
   */
  private static long parse(EditText value){try{return Long.parseLong(value.getText().toString());}catch(NumberFormatException ignored){return -1;}}
  private static String dateTime(long value){return DateFormat.format("yyyy-MM-dd HH:mm",value).toString();}
  private void message(String value){Toast.makeText(activity,value,Toast.LENGTH_LONG).show();}

  /**
   * report(1,0) covers today's midnight to now; each step of offset moves the window back by whole
   * days.
   */
  private void report(int days,int offset){long from=rangeStart(days,offset),to=rangeEnd(offset);reportRange(from,to,days,offset);}

  /**
   * The union financial scope needs the earnings context, the admin role and a club scope match
   * from DailyEarningsView.
   */
  private boolean unionFinancialScope(JSONObject data){return earningsContext.getAsBoolean()&&"admin".equals(role)&&DailyEarningsView.clubScope(data,clubId,actor,true);}

  /**
   * A value counts as a signed result when it is an integer no lower than the bound passed here.
   */
  private static boolean signedResult(Object value){return TableManagementPolicy.integer(value,-9_007_199_254_740_991L);}

  // Outside the union financial scope only hands, wins and the actor's own result are kept.
  private JSONObject scopedReport(JSONObject data){
    // A reply for another club gives an empty report, and the union scope gets the reply
    // unchanged. The actor's own result survives only when the earnings context holds and
    // personalResultsScope names this club and user.
    if(data==null||!clubId.equals(data.optString("clubId")))return new JSONObject();if(unionFinancialScope(data))return data;JSONObject authorized=data.optJSONObject("personalResultsScope");boolean ownNet=earningsContext.getAsBoolean()&&authorized!=null&&clubId.equals(authorized.optString("clubId"))&&actor.equals(authorized.optString("userId"));
    JSONArray tables=new JSONArray();
    // Players keep id, name, hands and wins; fee is dropped, and net is put only for the actor's
    // own authorized signed result, otherwise a null value leaves the key out.
    for(JSONObject table:objects(data.optJSONArray("tables"))){JSONArray players=new JSONArray();for(JSONObject player:objects(table.optJSONArray("players"))){String playerId=player.optString("id");players.put(json(
          "id",playerId,"name",player.optString("name"),"hands",player.optLong("hands"),"wins",player.opt("wins"),"net",ownNet&&actor.equals(playerId)&&signedResult(player.opt("net"))?player.opt("net"):null));}
      // Tables lose their own net and fee, so financialLine() shows nothing for them in this
      // scope.
      tables.put(json("id",table.optString("id"),"name",table.opt("name"),"roomName",table.opt("roomName"),"variant",table.optString("variant"),
          "hands",table.optLong("hands"),"firstAt",table.optLong("firstAt"),"lastAt",table.optLong("lastAt"),"players",players));}
    // Coverage and totals are copied through so the export keeps the range and hand count.
    return json("clubId",clubId,"from",data.optLong("from"),"to",data.optLong("to"),
        "hands",data.optLong("hands"),"coverage",data.optJSONObject("coverage"),"tables",tables);
  }

  /**
   * Each part appears only when its value passes the check, so a source with neither gives an
   * empty string.
   */
  private static String financialLine(JSONObject source){return(signedResult(source.opt("net"))?" · Ganancias y pérdidas "+ChipDisplay.format(source.optLong("net")):"")+(TableManagementPolicy.integer(source.opt("fee"),0)?" · Cargo "+ChipDisplay.format(source.optLong("fee")):"");}

  private void reportRange(long from,long to,int days,int offset){
    screen("Datos del club",null);LinearLayout nav=new LinearLayout(activity);rows.addView(nav);
    // The older arrow shifts the window back by the current length; with days 7 and offset 7 the
    // range runs from 13 days ago at midnight to the last millisecond before six days ago.
    nav.addView(button("‹",CARD,()->report(days,offset+days)),new LinearLayout.LayoutParams(dp(38),dp(37)));
    TextView range=text(DateFormat.format("yyyy-MM-dd",from)+" ~ "+DateFormat.format("yyyy-MM-dd",to),13,INK);
    range.setGravity(Gravity.CENTER);nav.addView(range,new LinearLayout.LayoutParams(0,dp(37),1));range.setContentDescription("Seleccionar intervalo de fechas");
    // Tapping the range picks two past dates for a custom range; the arrows keep the previous days
    // and offset.
    range.setOnClickListener(ignored->pickDate(false,start->pickDate(false,end->{if(start<=end)reportRange(start,end,days,offset);else message("Revisa el intervalo de fechas.");})));
    // The newer arrow never goes below offset 0 and is disabled there.
    Button newer=button("›",CARD,()->report(days,Math.max(0,offset-days)));newer.setEnabled(offset>0);nav.addView(newer,new LinearLayout.LayoutParams(dp(38),dp(37)));
    TextView zone=text("Zona horaria   "+DateFormat.format("zzzz",to),11,MUTED);zone.setGravity(Gravity.CENTER);rows.addView(zone);
    // A tab label is turned back into days by its leading number.
    tabs(new String[]{"1 día","7 días","14 días"},days==1?"1 día":days+" días",label->report(Integer.parseInt(label.split(" ")[0]),0));
    // The revision at paint time is kept so an export tapped after a scope change does nothing.
    LinearLayout results=column();rows.addView(results);clearEarningsPresentation=results::removeAllViews;observeSection("report","&from="+from+"&to="+to,data->{var report=scopedReport(data);long revision=earningsScopeRevision;results.removeAllViews();
      results.addView(text("Juegos     "+report.optLong("hands")+financialLine(report),13,INK));
      for(JSONObject table:objects(report.optJSONArray("tables"))){String roomId=table.optString("id");addRow(results,button(
          table.optString("name")+"  ·  "+table.optLong("hands")+" manos"+financialLine(table),CARD,()->tableData(roomId,from,to,()->reportRange(from,to,days,offset),0)));}
      if(objects(report.optJSONArray("tables")).isEmpty())results.addView(text("No hay datos de juego en este período.",13,MUTED));
      else addRow(results,button("Exportar datos",CARD,()->{if(revision==earningsScopeRevision&&current.getAsBoolean())exportReport.accept(report);}));});}

  private void tableData(String roomId,long from,long to,Runnable back,int sortIndex){
    // The room id narrows the read, and the reply is still searched for the table with that id.
    screen("Datos de la partida",back);clearEarningsPresentation=rows::removeAllViews;observeSection("report","&from="+from+"&to="+to+"&roomId="+encode(roomId),data->{
      rows.removeAllViews();JSONObject table=objects(scopedReport(data).optJSONArray("tables")).stream().filter(value->roomId.equals(value.optString("id"))).findFirst().orElse(null);
      if(table==null){rows.addView(text("No hay datos de esta partida.",13,MUTED));return;}
      rows.addView(text(table.optString("name")+"\n"+table.optLong("hands")+" manos"+financialLine(table),16,INK));
      // Fee and result sorts exist only in the union scope; a saved index is clamped, so index 3
      // falls back to 1 outside it.
      String[]sorts=unionFinancialScope(data)?new String[]{"Jugador","Manos","Ganancias y pérdidas","Cargo"}:new String[]{"Jugador","Manos"};int sort=Math.min(sortIndex,sorts.length-1);long revision=earningsScopeRevision;
      addRow(rows,button(sorts[sort]+"  ▾",CARD,()->NativeActionSheet.show(activity,"Ordenar datos de la partida",Arrays.asList(sorts),choice->{
        if(revision==earningsScopeRevision)tableData(roomId,from,to,back,choice);})));
      // Name sort ignores case; the numeric sorts go highest first.
      ArrayList<JSONObject>players=objects(table.optJSONArray("players"));if(sort==0)players.sort((a,b)->a.optString("name").compareToIgnoreCase(b.optString("name")));
      else{String field=sort==1?"hands":sort==2?"net":"fee";players.sort((a,b)->Long.compare(b.optLong(field),a.optLong(field)));}
      for(JSONObject player:players)rows.addView(text(player.optString("name")+" · "+player.optLong("hands")+" manos"+financialLine(player),14,INK));});}

  /**
   * Each tab rebuilds through its callback; the selected one gets the accent colour and an
   * indicator and is passed to the section, others get a minimum height instead.
   */
  private void tabs(String[] labels,String selectedLabel,Consumer<String>select){LinearLayout tabRow=new LinearLayout(activity);
    for(String label:labels){LinearLayout cell=column();Button tab=button(label,TINT,()->select.accept(label));tab.setTextSize(11);boolean checked=label.equals(selectedLabel);
      tab.setSelected(checked);tab.setTextColor(checked?theme.accent:INK);tab.setBackground(null);tab.setMinHeight(dp(44));
      cell.addView(tab,new LinearLayout.LayoutParams(-1,-2));tabRow.addView(cell,new LinearLayout.LayoutParams(0,-2,1));
      if(checked){View indicator=new View(activity);GradientDrawable drawable=new GradientDrawable();drawable.setColor(theme.accent);drawable.setCornerRadius(dp(1));indicator.setBackground(drawable);LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(dp(13),dp(2));layout.gravity=Gravity.CENTER_HORIZONTAL;layout.bottomMargin=dp(3);cell.addView(indicator,layout);section.select(cell);}
      else cell.setMinimumHeight(dp(49));}section.tabs(tabRow);}

  private void addAction(LinearLayout container,Button button){button.setMinHeight(dp(48));LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(0,-2,1);
    layout.setMargins(dp(2),0,dp(2),0);container.addView(button,layout);}

  private void addRow(LinearLayout container,View row){LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(-1,-2);
    layout.topMargin=dp(8);container.addView(row,layout);}
  private LinearLayout column(){LinearLayout value=new LinearLayout(activity);
        value.setOrientation(LinearLayout.VERTICAL);return value;}

  private TextView text(String value,int size,int color){TextView text=new TextView(activity);text.setText(value);text.setTextSize(size);text.setTextColor(color);
        text.setPadding(dp(4),dp(8),dp(4),dp(8));return text;}

  private Button button(String label,int background,Runnable action){Button button=new RaisedButton(activity);
        button.setText(label);button.setTextColor(INK);button.setAllCaps(false);button.setTextSize(13);button.setMinWidth(0);
        button.setMinimumWidth(0);button.setMinHeight(0);button.setMinimumHeight(0);button.setPadding(dp(3),dp(4),dp(3),dp(4));
        button.setBackground(surface(background));
        button.setOnClickListener(view->action.run());return button;}

  private EditText search(String hint,String value){EditText field=new EditText(activity);field.setSingleLine(true);
        field.setTextSize(13);field.setTextColor(INK);field.setHintTextColor(MUTED);field.setHint(hint);field.setText(value);
        field.setPadding(dp(10),0,dp(8),0);field.setBackground(surface(CARD));return field;}

  private GradientDrawable surface(int color){return theme.surface(color,9);}

private void changed(EditText field,Consumer<String>listener){field.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){listener.accept(s.toString());}public void afterTextChanged(Editable s){}});}
  /**
   * An empty or blank query is contained in every string, so it matches all rows; comparison uses
   * lowercase in the root locale.
   */
  private static boolean match(String name,String id,String query){String normalized=query.trim().toLowerCase(Locale.ROOT);return name.toLowerCase(Locale.ROOT).contains(normalized)||id.toLowerCase(Locale.ROOT).contains(normalized);}
  /**
   * Null arrays give an empty list, and entries that are not objects are skipped.
   */
  private static ArrayList<JSONObject>objects(JSONArray source){ArrayList<JSONObject>items=new ArrayList<>();for(
      int index=0;source!=null&&index<source.length();index++){JSONObject item=source.optJSONObject(index);if(item!=null)items.add(item);}return items;}
  /**
   * UTF-8 is always supported, so the checked exception is turned into an error.
   */
  private static String number(long value){return NumberFormat.getIntegerInstance().format(value);}  private static String encode(String value){try{return URLEncoder.encode(value,"UTF-8");}catch(UnsupportedEncodingException error){throw new AssertionError(error);}}
  /**
   * Takes alternating keys and values; with org.json, a null value leaves the key out.
   */
  private static JSONObject json(Object... pairs){JSONObject value=new JSONObject();try{for(int index=0;index<pairs.length;index+=2)value.put((String)pairs[index],pairs[index+1]);}catch(JSONException error){throw new IllegalArgumentException(error);}return value;}
  /**
   * Moves back days-1+offset days and sets midnight: days 1 offset 0 is today at 00:00, days 7 is
   * six days back.
   */
  private static long rangeStart(int days,int offset){Calendar calendar=Calendar.getInstance();
    calendar.add(Calendar.DAY_OF_MONTH,1-days-offset);calendar.set(Calendar.HOUR_OF_DAY,0);calendar.set(
        Calendar.MINUTE,0);calendar.set(Calendar.SECOND,0);calendar.set(Calendar.MILLISECOND,0);
    return calendar.getTimeInMillis();}

  /**
   * Offset 0 ends now; otherwise the end is one millisecond before the day after the offset
   * window.
   */
  private static long rangeEnd(int offset){return offset==0?System.currentTimeMillis():rangeStart(1,offset-1)-1;}
  /**
   * LiveRead holds the paint callback, the last snapshot text, with null forcing a repaint and an
   * empty string marking a failure already shown, and the busy and dirty flags used by refresh().
   */
  private int dp(int value){return Math.round(value*activity.getResources().getDisplayMetrics().density);}  private static final class LiveRead{final Consumer<JSONObject>paint;String value;boolean busy,dirty;LiveRead(Consumer<JSONObject>paint){this.paint=paint;}}
  /**
   * Edits per-variant minimum and maximum stakes for one member; it shows only when both the
   * capability and policy replies allow it, and saves through send() with the loaded version.
   */
  private final class StakeLimitEditor {
    private final JSONObject member;
    private final LinearLayout form = ClubToolsPanel.this.column();
    private final GameVariant[] variants = GameVariant.displayOrder();
    /**
     * One minimum and one maximum field per variant, in display order.
     */
    private final EditText[][] amounts = new EditText[variants.length][2];
    /**
     * Field text as last loaded, used to detect unsaved edits.
     */
    private final String[][] saved = new String[amounts.length][2];
    private final View[] variantRows = new View[amounts.length];
    private final Button save;
    private JSONObject policy;
    /**
     * -1 until the first policy version is applied; saving is blocked until then.
     */
    private long version = -1;
    private boolean supported,tresTresSupported;
    private boolean saving;

    StakeLimitEditor(JSONObject member) {
      // The form starts hidden and is added to rows when created.
      this.member=member;form.setVisibility(View.GONE);rows.addView(form);
      for(int index=0;index<variants.length;index++){GameVariant variant=variants[index];
        LinearLayout section=column();
        variantRows[index]=section;form.addView(section);
        section.addView(text(variant.label,14,INK));
        for(int side=0;side<2;side++){String suffix=side==0?"min":"max";String label=side==0?"Entrada mínima":"Entrada máxima";
          LinearLayout row=new LinearLayout(activity);row.setGravity(Gravity.CENTER_VERTICAL);EditText input=search("","");input.setId(View.
              generateViewId());input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
          // The tag pairs the variant id with min or max, and the caption is linked to its input
          // for accessibility.
          input.setTag("club.stake."+variant.id+"."+suffix);ChipInput.bind(input);TextView caption=text(label+" · "+ChipInput.
              unit(input),13,MUTED);caption.setLabelFor(input.getId());row.addView(caption,new LinearLayout.LayoutParams(0,-2,1));
          row.addView(input,new LinearLayout.LayoutParams(0,dp(42),1));section.addView(row,new LinearLayout.LayoutParams(-1,dp(46)));
          amounts[index][side]=input;}}
      save=button("Guardar límites",BLUE,this::submit);addRow(form,save);
      // Every edit rechecks whether the save button may be enabled.
      for(EditText[]variant:amounts)for(EditText input:variant)changed(input,ignored->updateSave());
    }

    void capability(JSONObject capabilities){
      JSONObject controls=capabilities.optJSONObject("clubMemberPolicy");
      // Three-three support is read separately and hides that variant's row when missing.
      supported=controls!=null&&Boolean.TRUE.equals(controls.opt("variantStakeLimits"));tresTresSupported=SnapshotRules.supportsTresTres(capabilities);
      render();
    }

    void policy(JSONObject payload) {
      // The policy is kept only for this member and when editing is allowed; otherwise it becomes
      // null and the form hides.
      policy=member.optString("userId").equals(payload.optString("userId"))&&Boolean.TRUE.equals(payload.opt("canEditRestrictions"))?
          payload.optJSONObject("stakeLimits"):null;
      render();
    }

    // A newer policy version only replaces the fields while they hold no unsaved edits.
    private void render(){
      // The form needs support, a limits object and a non-negative integer version.
      JSONObject limits=policy==null?null:policy.optJSONObject("limits");
      boolean visible=supported&&limits!=null&&TableManagementPolicy.
          integer(policy.opt("version"),0);form.setVisibility(visible?View.VISIBLE:View.GONE);
      if(!visible)return;
      for(int index=0;index<variants.length;index++)variantRows[index].setVisibility(activeVariant(index)?View.VISIBLE:View.GONE);
      long remote=policy.optLong("version");
      // A newer version replaces the fields only while they still match the last loaded text;
      // variants with no stored limits are cleared and rebound to the current rate.
      if(remote!=version&&!draftChanged()){version=remote;
        for(int index=0;index<variants.length;index++){JSONObject stored=limits.optJSONObject(variants[index].id);
          for(int side=0;side<2;side++){EditText input=amounts[index][side];
            if(stored==null){ChipInput.bind(input,ChipInput.rate(input));input.setText("");}
            else ChipInput.set(input,stored.optLong(side==0?"min":"max"));
            saved[index][side]=input.getText().toString();}}
      }
      updateSave();
    }

    /**
     * Before the first load there is nothing to compare, so it reports no change; hidden variants
     * are not compared.
     */
    private boolean draftChanged() {if(version<0)return false;
        for(int variant=0;variant<amounts.length;variant++){
            if(!activeVariant(variant))continue;for(int side=0;side<2;side++)if(!amounts[variant][side].getText().
                toString().equals(saved[variant][side]))return true;}
        return false;}

    private JSONObject values() {
      // A variant with both fields empty is skipped; one filled field reads the other as -1 and
      // the whole result becomes null.
      JSONObject result=new JSONObject();for(int index=0;index<variants.length;index++){if(!activeVariant(index))continue;String minimumText=amounts[index][0].getText().toString();String maximumText=amounts[index][1].getText().toString();if(minimumText.isEmpty()&&maximumText.isEmpty())continue;
        // Minimum must be at least 0, maximum no lower than minimum and within the coded bound;
        // any violation returns null, which disables save.
        try{long minimum=ChipInput.read(amounts[index][0],-1);long maximum=ChipInput.read(amounts[index][1],-1);if(minimum<0||maximum<minimum||maximum>9_007_199_254_740_991L)return null;result.put(variants[index].id,json("min",minimum,"max",maximum));}catch(JSONException error){return null;}}
        return result;
    }

    /**
     * Every variant is active except three-three, which also needs capability support.
     */
    private boolean activeVariant(int index){return variants[index]!=GameVariant.TRES_TRES||tresTresSupported;}

    private void updateSave() {
      // Enabled only after the first load, with support, a policy, no save running and valid
      // values.
      save.setEnabled(version >= 0 && supported && policy != null && !saving&&values()!=null);
    }

    private void submit() {
      JSONObject limits = values();
      // saving blocks a second submit until this one ends.
      if (version < 0 || !supported || policy == null || limits == null || saving || !current.getAsBoolean()) return;
      // Disables the button before the request so the state is visible at once.
      saving = true;
      updateSave();
      // The success path reloads the member screen only if no other screen replaced it; a failure
      // clears the saving flag and shows the message.
      int expected = generation;
      send(
          ROUTE + "/member-policy",
              json(
                  "clubId", clubId,
                  "userId", member.optString("userId"),
                  "kind", "stake-limits",
                  "expectedVersion", version,
                  "limits", limits),
          () -> {
            if (generation == expected) memberDetail(member);
          },
          error -> {
            saving = false;
            updateSave();
            message(error.getMessage());
          });
    }
  }

}
