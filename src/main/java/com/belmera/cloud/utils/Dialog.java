/*
 * Shows alert dialogs on the activity's UI thread and records each shown one in a shared static
 * list, so closeDialogs can dismiss all of them. The list is guarded by its own lock because
 * displayDialog and closeDialogs may be called from any thread.
 */
package com.belmera.cloud.utils;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Message dialogs the screens open, all of which closeDialogs closes. */
public abstract class Dialog {
    private static final List<AlertDialog> rundownDialogs = new ArrayList<>();

    public static void closeDialogs() {
        synchronized (rundownDialogs) {
            for (AlertDialog dialog : rundownDialogs) {
                if (dialog.isShowing()) dialog.dismiss();
            }
            rundownDialogs.clear();
        }
    }

    /** Shows a message with an OK button; with endAfterDismiss the activity finishes when it closes. */
    public static void displayDialog(final Activity activity, String title, String message, final boolean endAfterDismiss) {
        activity.runOnUiThread(() -> {
            // A finishing activity gets no dialog, so nothing is added to the list for it.
            if (activity.isFinishing()) return;
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(!endAfterDismiss)
                    .setPositiveButton("باشه", (d, which) -> d.dismiss())
                    .create();
            dialog.setOnDismissListener(d -> {
                synchronized (rundownDialogs) {
                    rundownDialogs.remove(dialog);
                }
                // Runs however the dialog closed, including through closeDialogs, so that also
                // finishes the activity.
                if (endAfterDismiss) activity.finish();
            });
            synchronized (rundownDialogs) {
                rundownDialogs.add(dialog);
            }
            dialog.show();
        });
    }
}
