/*
 * Replaces a club's logo with a picked image. open stores the club and starts the system chooser
 * under REQUEST, and onActivityResult takes only that request while a club is waiting. It decodes
 * the picked image, scales it to a square of 60 dp in pixels, encodes it as Base64 PNG and posts
 * it with the club id through api.mutate; on success refresh runs. The current supplier is checked
 * before opening, on the result and again in the reply, so nothing shows once the screen is no
 * longer current.
 */
package com.pelrera.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.function.BooleanSupplier;

/**
 * Changes a club's logo: picks an image with the system picker, scales it to a 60 dp square PNG
 * and sends it for the club, then asks the home to show the new logo.
 */
final class ClubLogoEditor {
  static final int REQUEST = 6060;
  private final Activity activity;
  private final NativeApi api;
  private final String actor;
  private final BooleanSupplier current;
  private final Runnable refresh;
  /** The club whose logo the open picker is for; null when no pick is awaited. */
  private JSONObject club;

  ClubLogoEditor(Activity activity, NativeApi api, String actor, BooleanSupplier current, Runnable refresh) {
    this.activity = activity;
    this.api = api;
    this.actor = actor;
    this.current = current;
    this.refresh = refresh;
  }

  /** Opens the picker for the club {id, publicId, name}. */
  void open(JSONObject clubIdentity) {
    if (!current.getAsBoolean()) return;
    club = clubIdentity;
    Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
    activity.startActivityForResult(Intent.createChooser(pick, "Logo de " + club.optString("name")), REQUEST);
  }

  void close() {
    club = null;
  }

  /** True when the result was this editor's pick. */
  boolean onActivityResult(int request, int result, Intent data) {
    if (request != REQUEST || club == null) return false;
    // The club is cleared before any other check, so a result is handled once and a cancel still
    // ends the wait.
    JSONObject target = club;
    club = null;
    // Returns true even on cancel or empty data, since the request was this editor's.
    if (result != Activity.RESULT_OK || data == null || data.getData() == null || !current.getAsBoolean()) return true;
    Bitmap image;
    try (InputStream in = activity.getContentResolver().openInputStream(data.getData())) {
      image = BitmapFactory.decodeStream(in);
    } catch (Exception unreadable) {
      image = null;
    }
    if (image == null) {
      Toast.makeText(activity, "No se pudo leer la imagen.", Toast.LENGTH_LONG).show();
      return true;
    }
    int side = Math.round(60 * activity.getResources().getDisplayMetrics().density);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // Scaled to side by side pixels whatever the image's proportions; PNG is lossless, so the
    // quality argument has no effect.
    Bitmap.createScaledBitmap(image, side, side, true).compress(Bitmap.CompressFormat.PNG, 100, png);
    try {
      JSONObject body = new JSONObject().put("clubId", target.optString("id"))
          .put("image", Base64.getEncoder().encodeToString(png.toByteArray()));
      api.mutate(actor, "/api/union/clubs/logo", body, (value, error) -> {
        if (!current.getAsBoolean()) return;
        if (error != null) Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
        else refresh.run();
      });
    } catch (JSONException invalid) {
      // put fails only on a null key or a non-finite number, neither of which occurs here, so a
      // failure is raised as an unexpected state.
      throw new IllegalStateException(invalid);
    }
    return true;
  }
}
