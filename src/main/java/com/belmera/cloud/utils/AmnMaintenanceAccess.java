/*
 * Tracks server maintenance mode per signed-in identity. The identity comes from encrypted
 * preferences and is turned into a scope string, which keys an ordinary private preferences file
 * holding the last maintenance status and a blocked scope. Writes are dropped when the signed-in
 * identity changed since the request's identity was captured. Helpers also detect maintenance
 * responses by status 503 with code MAINTENANCE_MODE, normalize messages, and show a
 * non-cancelable dialog whose button closes the app.
 */
package com.belmera.cloud.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.belmera.cloud.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public abstract class AmnMaintenanceAccess {
    private static final String amnMaintenanceMessage =
            "سیستم در حالت تعمیر است . لطفا بعدا تلاش کنید .";
    private static final String amnStore = "amn_maintenance_access";
    private static final String amnSecurePreferences = "amnyar_secure_prefs";

    public static final class Status {
        public final boolean enabled;
        public final String message;

        public Status(boolean enabled, String message) {
            this.enabled = enabled;
            this.message = amnMessage(message);
        }
    }

    public static final class Identity {
        public final int userId;
        public final String authToken;

        public Identity(int userId, String authToken) {
            this.userId = userId;
            this.authToken = authToken;
        }
    }

    public static Identity amnReadIdentity(Context context) {
        try {
            Context application = context.getApplicationContext();
            // Any exception while opening or reading the encrypted store is treated as signed out
            // by returning null.
            SharedPreferences preferences = EncryptedSharedPreferences.create(
                    application, amnSecurePreferences,
                    new MasterKey.Builder(application)
                            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            int userId = preferences.getInt("user_id", -1);
            String authToken = preferences.getString("auth_token", null);
            // A missing user id reads as -1 and is rejected, as is a token that is blank or the
            // literal text "null".
            if (userId < 0 || authToken == null || authToken.trim().isEmpty()
                    || "null".equalsIgnoreCase(authToken.trim())) {
                return null;
            }
            return new Identity(userId, authToken);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static boolean amnSameIdentity(Context context, Identity requestIdentity) {
        return amnEqualIdentity(requestIdentity, amnReadIdentity(context));
    }

    /**
     * Two absent identities count as equal, so an anonymous request still matches when nobody has
     * signed in since.
     */
    public static boolean amnEqualIdentity(Identity expected, Identity current) {
        if (expected == null) {
            return current == null;
        }
        return current != null && expected.userId == current.userId
                && expected.authToken.equals(current.authToken);
    }

    /**
     * Null gives "anonymous"; otherwise user 42 yields "42:" followed by 64 lowercase hex digits
     * of the token's SHA-256 digest, so the token itself is not stored.
     */
    public static String amnScope(Identity identity) {
        if (identity == null) {
            return "anonymous";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(identity.authToken.getBytes(StandardCharsets.UTF_8));
            StringBuilder scope = new StringBuilder()
                    .append(identity.userId).append(':');
            for (byte value : digest) {
                scope
                        .append(Character.forDigit((value >>> 4) & 0xF, 16))
                        .append(Character.forDigit(value & 0xF, 16));
            }
            return scope.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void amnRememberStatus(
            Context context, Identity requestIdentity,
            boolean enabled, String message) {
        // Skipping the write when identities differ keeps a late response from overwriting the
        // state of whoever is signed in now.
        if (!amnSameIdentity(context, requestIdentity)) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(
                amnStore, Context.MODE_PRIVATE).edit()
                .putString("scope", amnScope(requestIdentity))
                .putBoolean("enabled", enabled)
                .putString("message", amnMessage(message));
        // Leaving maintenance clears the blocked marker, so amnShouldCloseOnNotice returns false
        // until amnMarkBlocked runs again.
        if (!enabled) {
            editor.remove("blocked_scope");
        }
        editor.apply();
    }

    public static Status amnReadCachedStatus(
            Context context, Identity identity) {
        SharedPreferences preferences = context.getSharedPreferences(
                amnStore, Context.MODE_PRIVATE);
        // Enabled holds only when the stored scope equals this identity's, so a status cached for
        // another account reads as disabled; the message is read regardless of scope and defaults
        // to the fixed maintenance text.
        boolean enabled = amnScope(identity).equals(
                preferences.getString("scope", ""))
                && preferences.getBoolean("enabled", false);
        return new Status(enabled, preferences.getString(
                "message", amnMaintenanceMessage));
    }

    public static void amnMarkBlocked(Context context) {
        // Marks whoever is signed in now, or "anonymous" when no identity can be read.
        context.getSharedPreferences(amnStore, Context.MODE_PRIVATE).edit()
                .putString("blocked_scope", amnScope(amnReadIdentity(context)))
                .apply();
    }

    /**
     * True when the request's scope, a signed-in one or "anonymous", is the one stored as blocked.
     */
    public static boolean amnShouldCloseOnNotice(
            Context context, Identity requestIdentity) {
        // The empty default never matches, since every scope is "anonymous" or contains a colon.
        return amnScope(requestIdentity)
                .equals(context.getSharedPreferences(
                        amnStore, Context.MODE_PRIVATE)
                        .getString("blocked_scope", ""));
    }

    public static boolean amnIsMaintenanceResponse(int status, String body) {
        if (status != 503) {
            return false;
        }
        try {
            return "MAINTENANCE_MODE".equals(new JSONObject(body).optString("code"));
        } catch (Exception e) {
            return false;
        }
    }

    public static String amnResponseMessage(String body) {
        try {
            Object message = new JSONObject(body).opt("message");
            // A missing or non-string message, or a body that fails to parse, gives the fixed
            // maintenance text.
            return amnMessage(message instanceof String
                    ? (String) message : null);
        } catch (Exception e) {
            return amnMaintenanceMessage;
        }
    }

    public static String amnMessage(String value) {
        // Blank text and the literal "null", ignoring case, become the fixed maintenance text;
        // other values are trimmed.
        if (value == null || value.trim().isEmpty()
                || "null".equalsIgnoreCase(value.trim())) {
            return amnMaintenanceMessage;
        }
        return value.trim();
    }

    public static android.app.Dialog amnShowDialog(
            Activity activity, String message, Runnable closeApp) {
        // A dialog cannot be shown on a finishing or destroyed activity, so null is returned and
        // callers must handle it.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }

        android.app.Dialog dialog = new android.app.Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_no_internet);
        // Back press and outside taps cannot dismiss it, and the retry button is hidden, leaving
        // the exit button.
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
        }

        TextView title = dialog.findViewById(R.id.tv_dialog_title);
        TextView body = dialog.findViewById(R.id.tv_dialog_message);
        View retry = dialog.findViewById(R.id.btn_dialog_retry);
        TextView exit = dialog.findViewById(R.id.btn_dialog_exit);
        if (title != null) {
            title.setText("تعمیرات سیستم");
        }
        if (body != null) {
            body.setText(amnMessage(message));
        }
        if (retry != null) {
            retry.setVisibility(View.GONE);
        }
        if (exit != null) {
            exit.setText("متوجه شدم");
            exit.setOnClickListener(ignored -> {
                exit.setEnabled(false);
                dialog.dismiss();
                closeApp.run();
            });
        }
        dialog.show();
        if (dialog.getWindow() != null) {
            // Full screen width with height fitting content, applied after show once the window
            // exists.
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    public static void amnCloseApp(Activity activity) {
        // finishAffinity finishes this task's activities, then finishAndRemoveTask also removes
        // the task from recents.
        activity.finishAffinity();
        activity.finishAndRemoveTask();
    }
}
