/*
 * Reads the stored billing-minute checkpoint for a computer from the "BillingMinuteState"
 * preferences. In those preferences "latest:<computerId>" names a snapshot key whose three
 * colon-separated parts are the computer id, a computer UUID and a game id, and that key holds the
 * snapshot JSON. proofBody checks that the checkpoint matches this computer and game and that its
 * fields are in range. proofQuery turns the result into query parameters. Any mismatch or error
 * yields null or an empty string, so no resume is sent.
 */
package com.belmera.cloud.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.belmera.cloud.ActiveSessionManager;

import java.net.URLEncoder;

import org.json.JSONObject;

/** Builds resume parameters for a partially used prepaid billing minute. */
public abstract class AmnPrepaidMinute {
    /**
     * The result is either empty or starts with "&", ready to append to an existing query;
     * example: id "m1" with 42000 ms gives "&resume_minute_id=m1&resume_remaining_ms=42000".
     */
    public static String proofQuery(Context context, int computerId, String appId, String appName) {
        JSONObject proof = proofBody(context, computerId, appId, appName);
        if (proof == null) return "";
        try {
            return "&resume_minute_id=" + URLEncoder.encode(proof.getString("resume_minute_id"), "UTF-8")
                    + "&resume_remaining_ms=" + proof.getLong("resume_remaining_ms");
        } catch (Exception unused) {
            return "";
        }
    }

    /** Returns the resume fields only from a stored minute checkpoint that matches this PC/game session. */
    public static JSONObject proofBody(Context context, int computerId, String appId, String appName) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("BillingMinuteState", Context.MODE_PRIVATE);
            String pointerKey = "latest:" + computerId;
            String snapshotKey = prefs.getString(pointerKey, null);
            if (snapshotKey == null) return null;
            // A limit of 3 keeps any further colons inside the game-id part.
            String[] parts = snapshotKey.split(":", 3);
            if (parts.length != 3 || !String.valueOf(computerId).equals(parts[0])) return null;

            // A match needs either an explicit appId other than "0" equal to the stored game id,
            // or, by name, the stored UUID and game id equal to the active session's and the name
            // equal to the active game name ignoring case.
            boolean appMatches = (appId != null && !"0".equals(appId) && appId.equals(parts[2]))
                    || (appName != null && parts[1].equals(ActiveSessionManager.getActiveComputerUUID(context))
                    && parts[2].equals(ActiveSessionManager.getActiveGameId(context))
                    && appName.equalsIgnoreCase(ActiveSessionManager.getActiveGameName(context)));
            if (!appMatches) return null;

            JSONObject snapshot = new JSONObject(prefs.getString(snapshotKey, "{}"));
            long remaining = snapshot.optLong("remaining_ms", 0);
            String minuteId = snapshot.optString("minute_id", "");
            String billingCycleId = snapshot.optString("billing_cycle_id", "");
            // Remaining time must be 1 to 60000 ms, so 60001 is rejected. Both ids must be 1 to
            // 128 letters, digits, underscores, dots or hyphens. The isNull checks reject a JSON
            // null, whose string form would otherwise pass the pattern.
            if (remaining <= 0 || remaining > 60_000
                    || snapshot.optLong("minute_index", -1) < 0
                    || snapshot.isNull("minute_id")
                    || !minuteId.matches("[A-Za-z0-9_.-]{1,128}")
                    || snapshot.isNull("billing_cycle_id")
                    || !billingCycleId.matches("[A-Za-z0-9_.-]{1,128}")) {
                return null;
            }
            return new JSONObject()
                    .put("resume_minute_id", minuteId)
                    .put("resume_remaining_ms", remaining);
        } catch (Exception unused) {
            return null;
        }
    }
}
