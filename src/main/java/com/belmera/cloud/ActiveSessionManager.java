/*
 * Persists the one current game session (its id, name, computer UUID and a resting flag) in a
 * private SharedPreferences file, and beside it a one-shot billing-resume decision bound to a
 * single user id. Session writes use apply, so they are saved in the background. The billing pair
 * uses commit inside synchronized methods, so a consume right after a set sees the value. Clearing
 * the session leaves the billing keys alone, and consuming the billing decision leaves the session
 * alone.
 */
package com.belmera.cloud;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class ActiveSessionManager {
	 private static final String PREFS_NAME = "ActiveGameSessionPrefs";
	    private static final String KEY_ACTIVE_GAME_ID = "ActiveGameId";
	    private static final String KEY_ACTIVE_GAME_NAME = "ActiveGameName";
	    private static final String KEY_ACTIVE_COMPUTER_UUID = "ActiveComputerUUID";
	    private static final String KEY_IS_RESTING = "IsResting";
	    private static final String KEY_BILLING_RESUME_ALLOWED = "BillingResumeAllowed";
	    private static final String KEY_BILLING_RESUME_USER = "BillingResumeUser";

	    public static SharedPreferences getPrefs(Context context) {
	        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    }

	    public static void saveActiveSession(Context context, String gameId, String gameName, String computerUUID) {
	        SharedPreferences.Editor editor = getPrefs(context).edit();
	        editor.putString(KEY_ACTIVE_GAME_ID, gameId);
	        editor.putString(KEY_ACTIVE_GAME_NAME, gameName);
	        editor.putString(KEY_ACTIVE_COMPUTER_UUID, computerUUID);
	        // Saving a session always resets it to not resting, even if the previous session was
	        // resting.
	        editor.putBoolean(KEY_IS_RESTING, false);
	        editor.apply();
	    }

	    public static void clearActiveSession(Context context) {
	        SharedPreferences.Editor editor = getPrefs(context).edit();
	        editor.remove(KEY_ACTIVE_GAME_ID);
	        editor.remove(KEY_ACTIVE_GAME_NAME);
	        editor.remove(KEY_ACTIVE_COMPUTER_UUID);
	        // Billing-resume keys are not removed here; only consumeBillingResumeAllowed clears
	        // them.
	        editor.remove(KEY_IS_RESTING);
	        editor.apply();
	    }
	    
	    public static void setRestingState(Context context, boolean isResting) {
	        getPrefs(context).edit().putBoolean(KEY_IS_RESTING, isResting).apply();
	    }

	    public static String getActiveGameId(Context context) {
	        // Falls back to the string "0" rather than null when no session is saved, unlike the
	        // name and UUID getters.
	        return getPrefs(context).getString(KEY_ACTIVE_GAME_ID, "0");
	    }
	    
	    public static String getActiveGameName(Context context) { 
	        return getPrefs(context).getString(KEY_ACTIVE_GAME_NAME, null);
	    }

	    public static String getActiveComputerUUID(Context context) {
	        return getPrefs(context).getString(KEY_ACTIVE_COMPUTER_UUID, null);
	    }

	    /**
	     * Stores whether resuming billing is allowed for the given user.
	     *
	     * NOTE: This uses synchronous `commit()` so the value is visible immediately.
	     */
	    public static synchronized void setBillingResumeAllowed(Context context, int userId, boolean allowed) {
	        getPrefs(context).edit()
	                .putInt(KEY_BILLING_RESUME_USER, userId)
	                .putBoolean(KEY_BILLING_RESUME_ALLOWED, allowed)
	                .commit();
	    }

	    /**
	     * Reads + clears the resume-allowed flag for a user id.
	     * Returns:
	     * - null  => no stored decision exists for this user
	     * - true  => resuming is allowed for this user
	     * - false => resuming is denied for this user
	     */
	    public static synchronized Boolean consumeBillingResumeAllowed(Context context, int userId) {
	        SharedPreferences prefs = getPrefs(context);
	        Boolean value = null;
	        if (prefs.contains(KEY_BILLING_RESUME_ALLOWED)) {
	            // A missing user key reads as -1, so it fails the match for every user id except
	            // -1.
	            int storedUserId = prefs.getInt(KEY_BILLING_RESUME_USER, -1);
	            if (storedUserId == userId) {
	                value = prefs.getBoolean(KEY_BILLING_RESUME_ALLOWED, false);
	            }
	        }
	        // Both keys are removed whether or not the user matched, so a decision stored for
	        // another user is discarded. For example, after set(7, true), consume(8) returns null,
	        // and a later consume(7) also returns null.
	        prefs.edit()
	                .remove(KEY_BILLING_RESUME_ALLOWED)
	                .remove(KEY_BILLING_RESUME_USER)
	                .commit();
	        return value;
	    }
}
