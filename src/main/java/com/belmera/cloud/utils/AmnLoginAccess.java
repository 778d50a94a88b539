/*
 * Classifies 401 and 403 responses as needing sign-in and builds the message shown for them. A 403
 * body with code ACCOUNT_BANNED always gets the fixed 403 text, even if it carries a message;
 * otherwise a non-blank string message other than "null" is shown, and bodies that fail to parse
 * fall back to a fixed text chosen by status.
 */
package com.belmera.cloud.utils;

import org.json.JSONObject;

public abstract class AmnLoginAccess {
    public static boolean amnRequiresLogin(int httpStatus) {
        return httpStatus == 401 || httpStatus == 403;
    }

    public static String amnLoginErrorMessage(int httpStatus, String body) {
        String fallback = httpStatus == 403
                ? "حساب کاربری شما مسدود شده است . برای اطلاعات بیشتر با پشتیبانی تماس بگیرید ."
                : "نشست شما معتبر نیست . لطفا دوباره وارد شوید .";
        try {
            JSONObject payload = new JSONObject(body);
            if (httpStatus == 403 && "ACCOUNT_BANNED".equals(payload.optString("code"))) {
                return "حساب کاربری شما مسدود شده است . برای اطلاعات بیشتر با پشتیبانی تماس بگیرید .";
            }
            Object message = payload.opt("message");
            if (message instanceof String) {
                String value = ((String) message).trim();
                if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) {
                    return value;
                }
            }
        } catch (Exception ignored) {
        }

        return fallback;
    }
}
