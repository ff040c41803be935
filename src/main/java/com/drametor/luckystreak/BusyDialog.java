/*
 * Shows at most one spinner dialog at a time over the given context, which is cast to an Activity
 * and so must be one. show builds the dialog on that activity's UI thread, pads the spinner by the
 * four margins and places the window by gravity. It returns early while a dialog is still showing.
 * hide dismisses the dialog and clears the shared static, so the next show builds a fresh one.
 */
package com.drametor.luckystreak;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

// a busy spinner over the page, placed by gravity and margins
public class BusyDialog {

    /**
     * The single dialog shared by show and hide; null before the first show and after each hide.
     */
    private static Dialog _dialog = null;

    public static void show(final Context context, final int leftMargin, final int topMargin,
                            final int rightMargin, final int bottomMargin, final int gravity) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_dialog != null && _dialog.isShowing()) {
                    return;
                }
                ProgressBar spinner = new ProgressBar(context);
                spinner.setPadding(leftMargin, topMargin, rightMargin, bottomMargin);
                _dialog = new Dialog(context);
                _dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                _dialog.setContentView(spinner);
                _dialog.getWindow().setGravity(gravity);
                _dialog.show();
            }
        });
    }

    public static void hide() {
        if (_dialog != null) {
            _dialog.dismiss();
            _dialog = null;
        }
    }
}
