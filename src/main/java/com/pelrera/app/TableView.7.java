package com.pelrera.app;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draws the card table: seats, cards, chips, labels and player avatars.
 */
public final class TableView extends View {
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private JSONObject room;
    private final TableLayout.Seat[] seatLayout;
    private final CardSqueeze squeeze;
    private TableLayout layout;
    private boolean ownTurnCue;
    private long ownTurnCueStarted;
    private long roomClockOffset;
    private boolean previewOnly;
    private TablePresentation.State state;
    private TablePresentation.Plan presentation;
    private long animationStart;
    private TableLayout.Bounds[][] revealedHands;
    private float deckX,deckY;
    private boolean ownCardsHidden,reduced;
    private float unit;
    private final int[] visualSeats=new int[6];
    /** Profile photos, keyed by user id (or player id when there is none). */
    private final HashMap<String,Bitmap> seatPhotos;
    /** Keys of the cards that make up the winning hand. */
    private final HashSet<String> winningCards;
    /** Keys of own outgoing cards that stay face down while cards are being exchanged. */
    private final HashSet<String> coveredOutgoingFaces;
    /** Faces of the player's own cards, keyed by card id. */
    private final HashMap<String,JSONObject> privateFaces;
    /** Chip movement animations. */
    private final CardChipMotion chipMotion;

    private void drawSeat(Canvas canvas,JSONObject p,int i,TablePresentation.Frame frame,boolean result,int variant){
        final int sa=visualSeats[i];final TableLayout.Seat s=seatLayout[i];final float avatarRadius=s.avatar.width()/2f;float py=s.avatar.centerY();
        // matches() tests the whole phase string, so only exactly "betting" or "draw" count as
        // active.
        final boolean mine=p.optString("id").equals(room.optString("meId")),active=room.optString("phase").matches("betting|draw");
        final boolean turn=active&&p.optString("id").equals(room.optString("turnPlayerId")),win=frame.winner&&state.winners[i];
        final RectF lab=rect(layout.playerLabel(sa));
        final boolean dealt=TablePreviewProjection.hasHand(room);final JSONArray cards=array(p,"cards");
        // Once the hand is dealt the avatar rises along with the first card.
        if(dealt&&cards.length()>0){final float firstCard=!reduced&&presentation.deal?Math.max(0,frame.cardProgress[i][0]):1;py+=(layout.raisedAvatar(sa,revealedHands[i]).centerY()-py)*smoothSqueeze(firstCard);}
        final RectF avatar=new RectF(s.avatar.left,py-avatarRadius,s.avatar.right,py+avatarRadius);
        // In portrait the plate is drawn under the cards; in landscape it is drawn after them, on
        // top.
        if(layout.portraitTable)drawSeatPlate(canvas,lab,mine,turn,win);
        drawProfileAvatar(canvas,i,avatar,mine,win,seatPhotos.get(p.optString("userId",p.optString("id"))),variant);
        // Own cards are hidden when ownCardsHidden is set or a result is shown. A revealed hand is
        // drawn elsewhere unless cards are being exchanged. The count never exceeds the seat's
        // slots.
        final boolean relaying=presentation.changingCards(i,SystemClock.uptimeMillis()-animationStart);final int visible=dealt&&(revealedHands[i]==null||relaying)&&(!mine||(!ownCardsHidden&&!result))?Math.min(s.cards.length,cards.length()):0;
        // While the player squeezes their own cards, covered cards already in hand are lifted out of the row and the
        // remaining cards close up.
        final boolean squeezing=mine&&isSqueezingCards();
        // moved is a bitmask over card slots, so it only works for seats with fewer than 32 card
        // slots. held counts the uncovered cards that stay in the row. A covered card is lifted
        // only if it is new this frame and its id still matches the frame's card id.
        int moved=0,held=0;float heldProgress=0;
        if(squeezing)for(int j=0;j<visible;j++){if(!squeeze.covers(j))held++;
            else if(!frame.previousCard[i][j]&&key(cards.optJSONObject(j)).equals(frame.cardIds[i][j])){moved|=1<<j;heldProgress=Math.max(heldProgress,frame.cardProgress[i][j]);}}
        final float squeezeT=smoothSqueeze(heldProgress);
        int freeSeen=0,heldSeen=0;
        // Lifted cards are drawn first, the rest of the row on top of them.
        for(int pass=0;pass<=1;pass++)for(int j=0;j<visible;j++){
            final boolean cardMoved=(moved&1<<j)!=0;if(cardMoved!=(pass==0))continue;
            final boolean faded=cardMoved||(squeezing&&!relaying&&squeeze.covers(j));
            final TableLayout.Bounds b=s.cards[j];
            float width=b.width(),height=b.height(),cardLeft=b.left;
            float cardTop=b.top;
            if(cardMoved){
                heldSeen++;
                // All lifted cards share the left edge of the last closed-up slot. The max() calls
                // keep index 0 and count 1 when every visible card is covered.
                cardLeft=squeezeHeldLeft(s.cards,Math.max(0,held-1),Math.max(1,held));
                // Each lifted card is offset 1.2 units further than the one before, e.g. the third
                // sits 3.6 units from its slot.
                if(held>0)cardTop-=squeeze.verticalDirection()*heldSeen*1.2f*unit;
            }else if(squeezing&&!faded&&held>0){
                cardLeft+=(squeezeHeldLeft(s.cards,freeSeen,held)-cardLeft)*squeezeT;
                freeSeen++;
            }
            // Negative progress means the card has not left the deck yet. The slot counters above
            // have already advanced, so the cards after it keep their places.
            final float t=frame.cardProgress[i][j];if(t<0)continue;
            // Cards fly in from the deck; exchanged cards also hop and tilt on the way.
            final float eased=relaying?smoothSqueeze(t):1-(float)Math.pow(1-t,3);
            // The hop peaks at t=0.5, at 9 units up and 10 degrees of tilt, and returns to 0 on
            // arrival.
            final float rise=relaying?(float)Math.sin(t*Math.PI):0;
            // At eased=0 the card is centred on the deck point; at 1 it sits at its target slot.
            float x2=deckX-width*.5f+(cardLeft-deckX+width*.5f)*eased;
            float y2=deckY-height*.5f+(cardTop-deckY+height*.5f)*eased-unit*9*rise;
            final JSONObject c=mine?privateFaces.get(frame.cardIds[i][j]):cards.optJSONObject(j);
            // Own cards start from their discard slot when one is set.
            final RectF origenDescarte=mine&&!cardMoved?discardOrigin(i,j):null;
            // A card already in hand last frame stays at its discard slot (factor 0). Other cards
            // move from the slot and scale up to the target size as the strip transfer advances.
            if(origenDescarte!=null){float factor=smoothSqueeze(presentation.stripTransferProgress(i,SystemClock.uptimeMillis()-animationStart));if(frame.previousCard[i][j])factor=0;x2=origenDescarte.left+(x2-origenDescarte.left)*factor;y2=(y2-origenDescarte.top)*factor+origenDescarte.top;width=origenDescarte.width()+(width-origenDescarte.width())*factor;height=origenDescarte.height()+(height-origenDescarte.height())*factor;}
            final float face=frame.faceProgress[i][j],replacementFlip=frame.replacementFlip[i][j];
            // Face down while lifted, in preview, still flying in, or in the first half of a replacement flip.
            final boolean back=faded||previewOnly||c==null||face<=0||t<1||(replacementFlip>=0&&replacementFlip<0.5f)||(relaying&&mine&&coveredOutgoingFaces.contains(key(c)));
            final int sn=canvas.save();
            // Lifted cards are never fanned, and closing-up cards lose their fan as squeezeT goes
            // to 1.
            final float fan=cardMoved?0:(squeezing&&!faded?1-squeezeT:1);
            // Fan rotation is 6 degrees per slot from the row's middle, e.g. three slots give −6,
            // 0 and 6.
            canvas.rotate((j-(s.cards.length-1)/2f)*6f*eased*fan+rise*10f,x2+width*.5f,y2+height*.5f);
            final boolean imminent=mine&&ownTurnCue&&!back&&!frame.folded[i];
            if (imminent) {
                float pulse = TableCuePolicy.pulse(ownTurnCueStarted, SystemClock.uptimeMillis(), reduced || !ValueAnimator.areAnimatorsEnabled());
                // The card grows upward from its bottom edge and by half the extra width on each
                // side, matching the bottom-centre pivot of the scale below.
                final float grow = pulse - 1f, bottom = y2 + height;
                final RectF bounds = new RectF(x2 - width * grow * .5f, y2 - height * grow,
                        x2 + width + width * grow * .5f, bottom);
                // The enlarged card must stay on screen and clear of the board and the other seats' names.
                if (bounds.left < 0 || bounds.top < 0 || bounds.right > getWidth() || bounds.bottom > getHeight())
                    pulse = 1f;
                for (final TableLayout.Bounds other : layout.board)
                    if (RectF.intersects(bounds, rect(other))) pulse = 1f;
                // Only occupied seats' names count as obstacles.
                for (int pp = 0; pp < seatLayout.length; pp++)
                    if (player(pp) != null && RectF.intersects(bounds, rect(seatLayout[pp].name))) pulse = 1f;
                canvas.scale(pulse, pulse, x2 + width * .5f, bottom);
                // Keep redrawing for 560 ms after the cue starts so the pulse animates.
                if (ownTurnCueStarted > 0 && SystemClock.uptimeMillis() - ownTurnCueStarted < 560 && !reduced)
                    postInvalidateOnAnimation();
            }
                // During a replacement flip this runs 1 → 0 → 1, e.g. 0.25 gives 0.5 and 0.5 gives
                // 0. That matches the face-down test for the first half above.
                final float flipBack = replacementFlip >= 0 && !faded && !previewOnly && c != null
                    ? Math.abs(1 - replacementFlip * 2) : (back ? 1 : face);
            // Restoring the saved count undoes both the rotation and the pulse scale before the
            // next card.
            card(canvas,c,x2,y2,width,height,back,frame.folded[i],flipBack,win&&winningCards.contains(key(c)),frame.winner);if(imminent)turnBorder(canvas,new RectF(x2,y2,width+x2,y2+height));canvas.restoreToCount(sn);}
        if(!layout.portraitTable)drawSeatPlate(canvas,lab,mine,turn,win);
        final TableLayout.Bounds currency=layout.playerCurrency(sa);
        // Deadlines are compared on the room's clock. A missing regular deadline falls back to the
        // turn deadline.
        final long now=System.currentTimeMillis()+roomClockOffset,deadline=room.optLong("turnDeadlineAt"),regular=room.optLong("regularTurnDeadlineAt",deadline);
        final boolean reserveActive=turn&&TurnReserve.active(room,now,"regularTurnDeadlineAt","turnDeadlineAt");
        drawProfileName(canvas,lab,p.optString("name"),mine,currency,playerLocation(p.optString("userId",p.optString("id"))));
        final long[] clocks=active&&dealt?playerClockValues(regular,deadline,now,TurnReserve.amount(p),turn,reserveActive):null;
        if(clocks!=null)drawPlayerClocks(canvas,lab,layout.playerReserve(sa,new TableLayout.Bounds(avatar.left,avatar.top,avatar.right,avatar.bottom)),cards.length()>0,turn,reserveActive,clocks);
        final String balance=ChipDisplay.format(frame.chips[i]);final boolean award=win&&!showingResult()&&!chipMotion.awardInFlight(i,p,SystemClock.uptimeMillis());drawProfileBalance(canvas,lab,balance,turn&&clocks!=null,award);
        String badgeCurrency=p.optString("displayCurrency","");if(mine&&badgeCurrency.isEmpty())badgeCurrency=ChipDisplay.code();drawCurrencyBadge(canvas,badgeCurrency,currency);
        // The award text is only ever shrunk to fit the bet box, never enlarged. The max(1, …)
        // avoids dividing by zero for an empty measurement.
        if(award){final String text="+"+ChipDisplay.format(state.awards[i]);final RectF bet=rect(s.bet);fill(canvas,bet,5*unit,-451139299);paint.setTextSize(10*unit);text(canvas,text,bet.centerX(),bet.bottom-4*unit,10*unit*Math.min(1,(bet.width()-4*unit)/Math.max(1,paint.measureText(text))),-1654421,true);}
        // Dealer mark at the avatar's top-left corner.
        if(dealt&&p.optString("id").equals(room.optString("dealerId"))){final float dx=avatar.left+3*unit,dy=avatar.top+3*unit;chip(canvas,dx,dy,5*unit,-1654421);text(canvas,"D",dx,2.5f*unit+dy,7*unit,-13097721,true);}
        // Current stake, shrunk to fit the bet box.
        if(frame.bets[i]>0&&!award){final RectF bet=rect(s.bet);fill(canvas,bet,6*unit,-351852527);float scale=9.5f*unit;paint.setTextSize(scale);final String text=ChipDisplay.format(frame.bets[i]);while(scale>7*unit&&paint.measureText(text)>bet.width()-5*unit){scale-=0.5f*unit;paint.setTextSize(scale);}text(canvas,text,bet.centerX(),bet.bottom-4*unit,scale,-990023,true);}
        String b=frame.actions[i];if(b.isEmpty()&&frame.folded[i])b="No va";
        if(b.isEmpty()&&(p.optBoolean("paused")||p.optBoolean("sittingOut")))b="En espera";
        // The action label is shown only when no stake is drawn. It shrinks by 0.5 units until it
        // fits or reaches 6.5 units.
        if(!b.isEmpty()&&!win&&frame.bets[i]==0){final RectF actionBounds=rect(s.bet);float actionSize=8.5f*unit;while(true){paint.setTextSize(actionSize);if(actionSize<=6.5f*unit||paint.measureText(b)<=actionBounds.width()-3*unit)break;actionSize-=0.5f*unit;}fill(canvas,actionBounds,5*unit,-451139299);text(canvas,b,actionBounds.centerX(),actionBounds.bottom-4*unit,actionSize,-2767996,false);}drawBubble(canvas,p.optString("userId",p.optString("id")),s);}

    /** Picks a clothing variant from the profile key, skipping the variants whose bits are set in {@code otherVariant}. */
    static int portraitVariant(String profileKey,int otherVariant){
        // floorMod keeps the start index in range for negative hash codes.
        final int n=PERSON_CLOTHES.length,base=Math.floorMod(profileKey.hashCode(),n);
        // If every variant bit is already taken, the unskipped base is returned.
        for(int step=0;step<n;step++){final int candidate=(base+step)%n;if((1<<candidate&otherVariant)==0)return candidate;}
        return base;
    }

    private static final int[] PERSON_CLOTHES={
        -12421244,-7646906,-10192552,-9674618,-6588098,-11767184,-8559264,-11902586
    };
    private static final int[] PERSON_SKIN={-1589096,-3370387,-5409448,-8170947};
    private static final int[] PERSON_HAIR={-13621214,-11190222,-6526655,-5068128};

    /** Draws a fallback portrait from simple shapes; the variation picks clothes, skin, hair and accessories. */
    private void drawPersonAvatar(Canvas canvas,float cx,float cy,float radius,int variation){
        // variation must be 0–7: it indexes the eight clothes directly, the four hair colours by
        // half and the four skins by remainder.
        final int skin=PERSON_SKIN[variation%PERSON_SKIN.length],hair=PERSON_HAIR[variation/2];
        paint.setColor(PERSON_CLOTHES[variation]);final RectF torso=new RectF(cx-radius*.52f,cy+radius*.29f,cx+radius*.52f,cy+radius*.80f);canvas.drawRoundRect(torso,radius*.24f,radius*.24f,paint);
        paint.setColor(skin);final RectF neck=new RectF(cx-radius*.13f,cy+radius*.19f,cx+radius*.13f,cy+radius*.43f);canvas.drawRoundRect(neck,radius*.055f,radius*.055f,paint);
        canvas.drawCircle(cx-radius*.32f,cy+radius*.03f,radius*.083f,paint);canvas.drawCircle(cx+radius*.32f,cy+radius*.03f,radius*.083f,paint);
        final RectF faceRect=new RectF(cx-radius*.32f,cy-radius*.48f,cx+radius*.32f,cy+radius*.32f);canvas.drawRoundRect(faceRect,radius*.23f,radius*.23f,paint);
        paint.setColor(hair);
        // Variation 2 has curly hair, 5 wears a hat instead of hair, and 3 has no top hair.
        if(variation==2){for(int bump=-2;bump<=2;bump++)canvas.drawCircle(cx+bump*radius*.13f,cy-(.48f-Math.abs(bump)*.03f)*radius,radius*.12f,paint);}
        else if(variation==5){
            paint.setColor(-13349532);final RectF porkpieCrown=new RectF(cx-radius*.36f,cy-radius*.52f,cx+radius*.31f,cy-radius*.24f);canvas.drawRoundRect(porkpieCrown,radius*.1f,radius*.1f,paint);
            final RectF brim=new RectF(cx-radius*.42f,cy-radius*.29f,cx+radius*.4f,cy-radius*.19f);canvas.drawRoundRect(brim,radius*.04f,radius*.04f,paint);
        } else if(variation!=3){
            final RectF hairFront=new RectF(cx-radius*.33f,cy-radius*.55f,cx+radius*.33f,cy-radius*.05f);canvas.drawArc(hairFront,180,180,true,paint);
            if(variation==0||variation==6)canvas.drawOval(new RectF(cx-radius*.29f,cy-radius*.44f,cx+radius*.17f,cy-radius*.21f),paint);
            if(variation==7)canvas.drawRect(cx-radius*.27f,cy-radius*.39f,cx+radius*.27f,cy-radius*.23f,paint);
        }
        // Lower-face hair for variations 1, 3 and 6.
        if(variation==1||variation==3||variation==6){paint.setColor(hair);canvas.drawArc(new RectF(cx-radius*.28f,cy-radius*.06f,cx+radius*.28f,cy+radius*.33f),0,180,true,paint);}
        paint.setColor(-13818591);final float eyeY=cy-radius*.055f;
        for(int side=-1;side<=1;side+=2){final float ex=cx+side*radius*.13f;canvas.drawCircle(ex,eyeY,radius*.032f,paint);paint.setStrokeWidth(radius*.041f);canvas.drawLine(ex-radius*.06f,eyeY-radius*.09f,ex+radius*.06f,eyeY-radius*.10f,paint);}
        if(variation==4||variation==7){paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(radius*.033f);final RectF lensA=new RectF(cx-radius*.25f,eyeY-radius*.07f,cx-radius*.025f,eyeY+radius*.075f);final RectF lensB=new RectF(cx+radius*.025f,eyeY-radius*.07f,cx+radius*.25f,eyeY+radius*.075f);canvas.drawRoundRect(lensA,radius*.03f,radius*.03f,paint);canvas.drawRoundRect(lensB,radius*.03f,radius*.03f,paint);canvas.drawLine(cx-radius*.026f,eyeY,cx+radius*.026f,eyeY,paint);}
        // Mouth.
        paint.setColor(variation==1||variation==3||variation==6?skin:-10667216);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(Math.max(unit*.5f,radius*.025f));
        canvas.drawArc(new RectF(cx-radius*.08f,cy+radius*.07f,cx+radius*.08f,cy+radius*.18f),10,160,false,paint);paint.setStyle(Paint.Style.FILL);
    }

    /** Draws the player's clocks, taking the regular turn length from the room's {@code turnSeconds}. */
    private void drawPlayerClocks(Canvas canvas,RectF labelBounds,TableLayout.Bounds reserveBounds,boolean withCards,boolean turn,
            boolean reserveActive,long[] values){
        // turnSeconds defaults to 30 and is at least 1, e.g. 0 becomes 1000 ms and 45 becomes
        // 45000 ms.
        drawPlayerClocks(canvas,labelBounds,reserveBounds,withCards,turn,reserveActive,values,Math.max(1,room.optDouble("turnSeconds",30))*1000D);
    }
}
