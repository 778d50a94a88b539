package com.belmera.cloud.utils;

import org.json.JSONObject;

/** Resolves a Persian name from a profile field, falling back when it is missing or invalid. */
public abstract class AmnRegistrationIdentity {
    /**
     * Returns the trimmed value if it contains only Persian letters and whitespace; otherwise the fallback.
     */
    public static String amnResolveName(JSONObject profile, String key, String fallback) {
        Object value = profile == null ? null : profile.opt(key);
        if (value instanceof String) {
            String name = ((String) value).trim();
            // Both patterns must match. The range allows only the Arabic-script block, and \p{L}
            // then rejects non-letters in that block, such as its digits.
            if (!name.isEmpty()
                    && name.matches("[\\u0600-\\u06FF\\s]+")
                    && name.matches("[\\p{L}\\s]+")) {
                return name;
            }
        }
        return fallback;
    }
}
