/*
 * Holds the arguments of one MainActivity.loadDirectoryPage call, so the call can run later
 * wherever a Runnable is accepted.
 */
package com.pelrera.app;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Runnable that forwards nine values fixed at construction to
 * loadDirectoryPage.
 */
public final class DirectoryPageLoad
 implements Runnable {
    public final MainActivity activity;
    /**
     * The array is held by reference, so writes into it after construction are visible when run()
     * executes.
     */
    public final long[] generation;
    public final AlertDialog dialog;
    public final long at;
    public final String query;
    public final TextView list;
    /**
     * Also an array held by reference, so run() sees its contents at that time and not a copy made
     * at construction.
     */
    public final JSONObject[] page;
    public final String after;
    public final TextView count;
    public final Button more;

    public DirectoryPageLoad(
      MainActivity activity, long[] generation, AlertDialog dialog,
      long at, String query, TextView list, JSONObject[] page,
      String after, TextView count, Button more) {
        this.activity = activity;
        this.generation = generation;
        this.dialog = dialog;
        this.at = at;
        this.query = query;
        this.list = list;
        this.page = page;
        this.after = after;
        this.count = count;
        this.more = more;
    }

    @Override
    public final void run() {
        // The activity is the receiver and not an argument; the other nine fields pass through in
        // constructor order.
        this.activity.loadDirectoryPage(
          this.generation, this.dialog, this.at, this.query, this.list, this.page,
          this.after, this.count, this.more);
    }
}
