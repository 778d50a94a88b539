/*
 * Closes the signed-in user's game session as reported by the server's user status. After every
 * network step it re-checks through the caller's Actions that the account, and where relevant the
 * session, are unchanged. A failed, malformed or incomplete status, or any mismatch, throws
 * IOException with a fixed message. The returned session is non-null only when terminate and quit
 * both ran.
 */
package com.belmera.cloud.utils;

import java.io.IOException;

import org.json.JSONObject;

/** Closes only the signed-in user's active game session before maintenance exit. */
public abstract class AmnMaintenanceSessionCloser {
    /**
     * Hooks supplied by the caller: identity and ownership checks plus the three server calls, so
     * the close order can be kept without knowing how each step is sent.
     */
    public interface Actions {
        boolean sameAccount();
        boolean ownsSession(StreamSessionApi.Session session);
        JSONObject readStatus() throws IOException;
        void releaseIdle(StreamSessionApi.Session session) throws IOException;
        void terminate(StreamSessionApi.Session session) throws IOException;
        void quit(StreamSessionApi.Session session) throws IOException;
    }

    /**
     * Example: "idle" with no id or IP returns null; "idle" with both releases the session and
     * returns null; "playing" or "resting" with both terminates, re-checks, quits and returns the
     * session; a missing IP throws.
     */
    public static StreamSessionApi.Session amnClose(int userId, String authToken, Actions actions) throws IOException {
        amnRequireAccount(actions);
        JSONObject status = actions.readStatus();
        amnRequireAccount(actions);
        if (status == null || !Boolean.TRUE.equals(status.opt("success"))) {
            throw new IOException("وضعیت بازی دریافت نشد .");
        }

        String value = status.optString("status", "");
        if (!"idle".equals(value) && !"playing".equals(value) && !"resting".equals(value)) {
            throw new IOException("وضعیت بازی معتبر نیست .");
        }

        String sessionId = amnText(status.opt("session_id"));
        String serverIp = amnText(status.opt("server_ip"));
        if (sessionId.isEmpty() && serverIp.isEmpty() && "idle".equals(value)) return null;
        if (sessionId.isEmpty() || serverIp.isEmpty()) {
            throw new IOException("اطلاعات جلسه بازی کامل نیست .");
        }

        StreamSessionApi.Session session = new StreamSessionApi.Session(userId, authToken, serverIp, sessionId);
        // Ownership is confirmed before any server action, so a session belonging to another login
        // is never terminated.
        amnRequireSession(actions, session);
        if ("idle".equals(value)) {
            actions.releaseIdle(session);
            amnRequireAccount(actions);
            return null;
        }

        actions.terminate(session);
        amnRequireAccount(actions);
        amnRequireSession(actions, session);
        actions.quit(session);
        amnRequireAccount(actions);
        return session;
    }

    /**
     * Non-string values, blanks and the literal text "null" all become empty, so a JSON null or a
     * number counts as missing.
     */
    public static String amnText(Object value) {
        if (!(value instanceof String)) return "";
        String text = ((String) value).trim();
        return "null".equalsIgnoreCase(text) ? "" : text;
    }

    public static void amnRequireAccount(Actions actions) throws IOException {
        if (!actions.sameAccount()) throw new IOException("حساب کاربر تغییر کرده است .");
    }

    public static void amnRequireSession(Actions actions, StreamSessionApi.Session session) throws IOException {
        if (!actions.ownsSession(session)) throw new IOException("جلسه بازی تغییر کرده است .");
    }
}
