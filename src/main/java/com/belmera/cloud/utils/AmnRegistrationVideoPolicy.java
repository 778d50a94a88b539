/*
 * Reads the video-verification flag and the upload-disabled reply from registration JSON, counting
 * only real booleans.
 */
package com.belmera.cloud.utils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/** Reads the video-verification policy from registration responses. */
public abstract class AmnRegistrationVideoPolicy {
    /**
     * Only a real JSON boolean is used; a string, null or missing key gives the fallback.
     */
    public static boolean amnIsVideoRequired(JSONObject data, boolean fallback) {
        Object value = data == null ? null : data.opt("video_verification_required");
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    /**
     * True only for a 403 with code VIDEO_VERIFICATION_DISABLED whose nested data explicitly sets
     * video verification to false; a missing nested flag defaults to required and gives false.
     */
    public static boolean amnIsUploadDisabled(int statusCode, JSONObject data) {
        return statusCode == HttpURLConnection.HTTP_FORBIDDEN
                && data != null
                && "VIDEO_VERIFICATION_DISABLED".equals(data.optString("code"))
                && !amnIsVideoRequired(data.optJSONObject("data"), true);
    }
}
