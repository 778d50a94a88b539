/*
 * Reads the stream settings from the store that StreamSettings writes into plain public fields.
 * The keys and defaults are package-visible, so both classes use the same names. Resolution and
 * frame rate are stored as strings and parsed here, while the bitrate is stored as an int.
 */
package com.belmera.cloud.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/** The stream settings StreamSettings edits, which the stream screen sends to the host. */
public class PreferenceConfiguration {
    static final String PREFS_NAME = "StreamSettings";
    static final String RESOLUTION_PREF_STRING = "list_resolution";
    static final String FPS_PREF_STRING = "list_fps";
    static final String BITRATE_PREF_STRING = "seekbar_bitrate_kbps";
    static final String VIDEO_FORMAT_PREF_STRING = "video_format";
    static final String HOST_AUDIO_PREF_STRING = "checkbox_host_audio";

    static final String DEFAULT_RESOLUTION = "1280x720";
    static final String DEFAULT_FPS = "60";
    static final int DEFAULT_BITRATE = 10000;
    static final String DEFAULT_VIDEO_FORMAT = "auto";

    public int width, height, fps;
    public int bitrate;
    public String videoFormat;
    public boolean playHostAudio;

    /**
     * Shared by readPreferences and StreamSettings.save, so both use one store.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static PreferenceConfiguration readPreferences(Context context) {
        SharedPreferences prefs = prefs(context);
        PreferenceConfiguration config = new PreferenceConfiguration();
        // Example: "1920x1080" splits into width 1920 and height 1080; the default gives 1280 by
        // 720.
        String[] resolution = prefs.getString(RESOLUTION_PREF_STRING, DEFAULT_RESOLUTION).split("x");
        config.width = Integer.parseInt(resolution[0]);
        config.height = Integer.parseInt(resolution[1]);
        config.fps = Integer.parseInt(prefs.getString(FPS_PREF_STRING, DEFAULT_FPS));
        config.bitrate = prefs.getInt(BITRATE_PREF_STRING, DEFAULT_BITRATE);
        config.videoFormat = prefs.getString(VIDEO_FORMAT_PREF_STRING, DEFAULT_VIDEO_FORMAT);
        // Host audio stays off unless it was saved as on.
        config.playHostAudio = prefs.getBoolean(HOST_AUDIO_PREF_STRING, false);
        return config;
    }
}
