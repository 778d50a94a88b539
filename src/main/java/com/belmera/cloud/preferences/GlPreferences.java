/*
 * Keeps a GL renderer string and a fingerprint in private shared preferences. readPreferences
 * loads both into public fields, with "" when unset; callers change the fields, and
 * writePreferences stores them again.
 */
package com.belmera.cloud.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/** The GL renderer the device reported, and the system build it was read on. */
public class GlPreferences {
    private static final String PREF_NAME = "GlPreferences";
    private static final String FINGERPRINT_PREF_STRING = "Fingerprint";
    private static final String GL_RENDERER_PREF_STRING = "Renderer";

    private final SharedPreferences prefs;
    public String glRenderer;
    public String savedFingerprint;

    /**
     * Private, so instances come only from readPreferences and their fields are always loaded
     * first.
     */
    private GlPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static GlPreferences readPreferences(Context context) {
        GlPreferences glPrefs = new GlPreferences(context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE));
        glPrefs.glRenderer = glPrefs.prefs.getString(GL_RENDERER_PREF_STRING, "");
        glPrefs.savedFingerprint = glPrefs.prefs.getString(FINGERPRINT_PREF_STRING, "");
        return glPrefs;
    }

    public boolean writePreferences() {
        // commit blocks until the write finishes and returns whether it succeeded; that value is
        // this method's result.
        return prefs.edit().putString(GL_RENDERER_PREF_STRING, glRenderer)
                .putString(FINGERPRINT_PREF_STRING, savedFingerprint).commit();
    }
}
