/*
 * Shared screen helpers: locale and layout direction, status bar padding, a once-per-failure
 * decoder crash notice, and confirmation dialogs built on one private confirm builder. The crash
 * notice shares the DecoderTombstone preferences with the stream screen, which writes CRASH_COUNT
 * there.
 */
package com.belmera.cloud.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;

import com.belmera.cloud.nvstream.http.ComputerDetails;

import java.util.Locale;

public abstract class UiHelper {
    /** Where the stream screen records its video decoder failures, and this notice what it has shown. */
    public static final String DECODER_CRASH_PREFS = "DecoderTombstone";
    /**
     * Total decoder failures recorded by the stream screen; only read here.
     */
    public static final String CRASH_COUNT = "CrashCount";
    /**
     * The CRASH_COUNT value at the time of the last notice, so each new failure is announced once.
     */
    private static final String NOTIFIED_CRASH_COUNT = "NotifiedCrashCount";

    /** The app's texts are Persian, so every screen takes the Persian locale and its right-to-left layout. */
    public static void setLocale(Activity activity) {
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.setLocale(new Locale("fa"));
        // This changes the resources in place, so it must run before the activity inflates its
        // views for them to pick up the Persian strings and direction.
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }

    public static void notifyNewRootView(Activity activity) {
        // Makes the window's root follow the locale's direction, so it becomes right-to-left under
        // the Persian locale set above.
        activity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
    }

    /** Keeps the view's content below the status bar, which the app's theme draws over. */
    public static void applyStatusBarPadding(View view) {
        int id = view.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // If the system has no status_bar_height dimension, nothing is added.
        int height = id > 0 ? view.getResources().getDimensionPixelSize(id) : 0;
        // The height is added to the existing top padding, so calling this twice on one view pads
        // it twice.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + height, view.getPaddingRight(), view.getPaddingBottom());
    }

    /** Tells the user once about each video decoder failure the stream screen recorded. */
    public static void showDecoderCrashDialog(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(DECODER_CRASH_PREFS, Context.MODE_PRIVATE);
        int crashes = prefs.getInt(CRASH_COUNT, 0);
        // Example: CrashCount 3 with NotifiedCrashCount 2 shows the notice and stores 3; the next
        // call sees 3 <= 3 and returns.
        if (crashes <= prefs.getInt(NOTIFIED_CRASH_COUNT, 0)) return;
        // The count is stored before the dialog is shown, so the same failures are not announced
        // again even if the dialog is dismissed.
        prefs.edit().putInt(NOTIFIED_CRASH_COUNT, crashes).apply();
        Dialog.displayDialog(activity, "خطای پخش تصویر",
                "پخش تصویر بازی در جلسه قبل با خطا متوقف شد . اگر این مشکل تکرار شد ، کیفیت پخش را در تنظیمات کم کنید .", false);
    }

    /**
     * Either callback may be null; the negative button is always the cancel label.
     */
    private static void confirm(Activity activity, String title, String message, String yes, Runnable onYes, Runnable onNo) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yes, (dialog, which) -> {
                    if (onYes != null) onYes.run();
                })
                .setNegativeButton("انصراف", (dialog, which) -> {
                    if (onNo != null) onNo.run();
                })
                .show();
    }

    public static void displayQuitConfirmationDialog(Activity parent, Runnable onYes, Runnable onNo) {
        confirm(parent, "پایان بازی", "آیا می خواهید بازی در حال اجرا را ببندید ؟ پیشرفت ذخیره نشده از بین می رود .",
                "پایان بازی", onYes, onNo);
    }

    public static void displayDeletePcConfirmationDialog(Activity parent, ComputerDetails computer, Runnable onYes, Runnable onNo) {
        confirm(parent, "حذف سیستم", "آیا می خواهید سیستم " + computer.name + " را حذف کنید ؟", "حذف", onYes, onNo);
    }

    public static void displayPromptDialog(Activity parent, String title, String message, String positiveButton, Runnable onPositive) {
        // No onNo is given, so cancelling a prompt does nothing.
        confirm(parent, title, message, positiveButton, onPositive, null);
    }
}
