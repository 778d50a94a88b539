/*
 * Turns a JSON account object into an allowed age rating of 3, 7, 12, 15, 16 or 18, with 12
 * whenever nothing valid is found. An effective_age_rating key wins outright; otherwise the
 * verified rating counts only when the verification status is approved or verified, ignoring case.
 */
package com.belmera.cloud.utils;

import org.json.JSONObject;

public abstract class AmnGameAgePolicy {
    public static int amnResolveAllowedRating(
            JSONObject object,
            String missingStatus,
            String missingRating) {
        // The key's presence decides, so a non-string or invalid effective value still yields 12
        // and the verified fields are not consulted.
        if (object != null && object.has("effective_age_rating")) {
            return amnParseRating(amnReadString(object, "effective_age_rating", ""));
        }
        String status = amnReadString(object, "age_verification_status", missingStatus);
        String rating = amnReadString(object, "verified_age_rating", missingRating);
        if ("approved".equalsIgnoreCase(status) || "verified".equalsIgnoreCase(status)) {
            return amnParseRating(rating);
        }
        return 12;
    }

    public static String amnReadString(
            JSONObject object,
            String name,
            String missingValue) {
        Object value = object == null ? null : object.opt(name);
        if (value instanceof String) {
            return ((String) value).trim();
        }
        return missingValue;
    }

    public static int amnParseRating(String rating) {
        if (rating != null) {
            String normalized = rating.trim().replace("+", "");
            if (normalized.matches("3|7|12|15|16|18")) {
                return Integer.parseInt(normalized);
            }
        }
        return 12;
    }
}
