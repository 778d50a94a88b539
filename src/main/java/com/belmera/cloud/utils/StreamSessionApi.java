/*
 * Keeps a signed-in account's streaming session on the device and talks to the remote stream API
 * about it. Credentials come from encrypted preferences. Session ownership ids are stored
 * separately, keyed by "userId:serverIp", and each change to that store first re-reads the
 * credentials, so a stale Session cannot overwrite another account's record. The blocking calls
 * build JSON bodies with payload, send them through request with the bearer token, and turn any
 * non-200 or unsuccessful reply into an IOException. Authorization wraps one server-issued,
 * time-limited token together with the host certificate, and it can be spent once.
 */
package com.belmera.cloud.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Objects;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/** Account/session operations against the stream web API. */
public abstract class StreamSessionApi {

    /**
     * An immutable snapshot of user, bearer token, server address and optional ownership id,
     * passed to every local and remote operation here.
     */
    public static final class Session {
        public final int userId;
        public final String authToken;
        public final String serverIp;
        public final String id;

        public Session(int userId, String authToken, String serverIp, String id) {
            this.userId = userId;
            this.authToken = authToken;
            this.serverIp = serverIp;
            // An empty id is stored as null, so every later check only needs to test for null.
            this.id = (id == null || id.isEmpty()) ? null : id;
        }

        /**
         * Returns a copy, so a Session that a caller already holds never sees its id change.
         */
        public Session withId(String id) { return new Session(userId, authToken, serverIp, id); }
    }

    /**
     * Builds an AES256-GCM master key and opens encrypted preferences with deterministic key
     * encryption and GCM value encryption. It uses the application context so no Activity is held,
     * and key or storage failures reach the caller as checked exceptions.
     */
    public static SharedPreferences credentials(Context context) throws IOException, GeneralSecurityException {
        MasterKey key = new MasterKey.Builder(context.getApplicationContext())
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        return EncryptedSharedPreferences.create(
                context.getApplicationContext(), "amnyar_secure_prefs", key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    /**
     * Returns null instead of throwing when storage fails, when credentials are absent, or when no
     * server is given, so callers only branch on null.
     */
    public static Session capture(Context context, String serverIp) {
        try {
            SharedPreferences prefs = credentials(context);
            // The default of -1 marks "not signed in"; a real stored id of 0 or more passes the
            // check below.
            int userId = prefs.getInt("user_id", -1);
            String authToken = prefs.getString("auth_token", null);
            if (userId < 0 || authToken == null || serverIp == null || serverIp.isEmpty()) return null;
            String sessionId = context.getSharedPreferences("StreamSessionOwnership", Context.MODE_PRIVATE)
                    .getString(userId + ":" + serverIp, null);
            return new Session(userId, authToken, serverIp, sessionId);
        } catch (Exception e) { return null; }
    }

    /**
     * Compares only the user id and token with what is stored now, ignoring the session id, so a
     * sign-out or account switch since capture makes it false.
     */
    public static boolean sameAccount(Context context, Session expected) {
        Session current = expected == null ? null : capture(context, expected.serverIp);
        return current != null && current.userId == expected.userId
                && current.authToken.equals(expected.authToken);
    }

    /**
     * The write uses commit rather than apply, so the returned boolean reflects the disk write.
     * The method is synchronized with replace and clear so a read-check-write sequence cannot
     * interleave with them.
     */
    public static synchronized boolean remember(Context context, Session retained) {
        if (retained == null || retained.id == null || !sameAccount(context, retained)) return false;
        return context.getSharedPreferences("StreamSessionOwnership", Context.MODE_PRIVATE)
                .edit().putString(retained.userId + ":" + retained.serverIp, retained.id).commit();
    }

    /**
     * Swaps the ownership identifier only when expectedCurrent is still the
     * identifier stored for the signed-in account and server.
     */
    public static synchronized boolean replace(
            Context context, Session expectedCurrent, Session retained) {
        // Works as a compare-and-swap on the stored id. Objects.equals lets a null expected id
        // match an empty slot, so the first id can be installed this way. The retained session
        // must share user, server and token with the expected one, and remember re-checks the
        // account before writing, which is safe here because the same lock is reentrant.
        Session current = expectedCurrent == null
                ? null : capture(context, expectedCurrent.serverIp);
        return current != null && sameAccount(context, expectedCurrent)
                && Objects.equals(current.id, expectedCurrent.id)
                && retained != null && expectedCurrent.userId == retained.userId
                && expectedCurrent.serverIp.equals(retained.serverIp)
                && expectedCurrent.authToken.equals(retained.authToken)
                && remember(context, retained);
    }

    /** Checks locally that a previously captured session id is still stored for
     * the signed-in user and server.
     */
    public static boolean isCurrent(Context context, Session expected) {
        Session current = expected == null ? null : capture(context, expected.serverIp);
        // A null expected id never counts as current, even when nothing is stored.
        return current != null && sameAccount(context, expected)
                && expected.id != null && expected.id.equals(current.id);
    }

    /**
     * Clears an ownership identifier only if it, the user, and server all match.
     */
    public static synchronized void clear(Context context, Session expected) {
        // Goes through isCurrent so that a session already replaced by a newer id, or owned by
        // another account, leaves the stored entry untouched.
        if (!isCurrent(context, expected)) return;
        context.getSharedPreferences("StreamSessionOwnership", Context.MODE_PRIVATE)
                .edit().remove(expected.userId + ":" + expected.serverIp).commit();
    }

    /** Blocking: perform on a background thread. */
    public static Session lookup(Session anonymous) throws IOException {
        // The body carries only server_ip and, if present, session_id; the user is identified by
        // the bearer token that request adds.
        JSONObject data = request(anonymous, "get-player-on-server", "POST", payload(anonymous));
        // The reply must name the same user, otherwise null is returned. A missing user_id reads
        // as 0.
        if (data.optInt("user_id", 0) != anonymous.userId) return null;
        String id = data.optString("session_id", "");
        return id.isEmpty() ? null : anonymous.withId(id);
    }

    /** Blocking: throws unless the server still reports this session id for the user. */
    public static void validate(Session expected) throws IOException {
        // Fails before any network call when no id is known, since the server could not be asked
        // about it.
        if (expected == null || expected.id == null) {
            throw new IOException("شناسه جلسه در دسترس نیست .");
        }
        // Compares the local id with the one the server reports now; a different or missing id
        // means the session was taken over.
        Session current = lookup(expected);
        if (current == null || !expected.id.equals(current.id)) {
            throw new IOException("این جلسه دیگر متعلق به شما نیست .");
        }
    }

    /** Blocking: returns the identifier recorded by the user/status call. */
    public static Session status(Session session, String status, String gameTitle, boolean replace) throws IOException {
        // Sends no app id and no resume data.
        return status(session, status, gameTitle, replace, null, null);
    }

    /**
     * Binds a one-use token to the server, operation, app and expiry it was issued for, plus the
     * host identity that a later connection can be checked against.
     */
    public static final class Authorization {
        public final String serverIp;
        public final String operation;
        public final String appId;
        public final String token;
        public final long expiresAt;
        public final String serverId;
        public final X509Certificate serverCertificate;
        /**
         * Set only inside the synchronized consume, which makes the token single-use even across
         * threads.
         */
        public boolean used;

        /**
         * Only the server address is taken from the session; the user, token and session id are
         * not kept.
         */
        public Authorization(Session invalidated, String operation, String appId, String token,
                long expiresAt, String serverId, X509Certificate serverCertificate) {
            this.serverIp = invalidated.serverIp;
            this.operation = operation;
            this.appId = appId;
            this.token = token;
            this.expiresAt = expiresAt;
            this.serverId = serverId;
            this.serverCertificate = serverCertificate;
        }

        /**
         * Returns the token at most once, and only for a request its operation covers.
         */
        public synchronized String consume(String requested, String requestedApp)
                throws IOException {
            boolean pairRequest = "pair".equals(requested);
            boolean appRequest = "launch".equals(requested) || "resume".equals(requested);
            // expiresAt is in Unix seconds, so the clock is divided to seconds; a token expiring
            // this very second is already refused.
            if (used || expiresAt <= System.currentTimeMillis() / 1000) {
                throw new IOException("مجوز اتصال منقضی شده یا قبلا استفاده شده است .");
            }
            // Two cases are allowed: a "pair" request under a "pair" or "stream" grant, or a
            // "launch"/"resume" request under a "stream" grant for the same app. For example,
            // grant "stream" with app "7" accepts launch for "7" but rejects resume for "8". For a
            // "pair" grant the appId comparison is never reached.
            if ((!pairRequest || (!"pair".equals(operation) && !"stream".equals(operation)))
                    && (!appRequest || !"stream".equals(operation) || !appId.equals(requestedApp))) {
                throw new IOException("مجوز برای این عملیات صادر نشده است .");
            }
            // Marked spent before the token is returned, so a second call throws even when the
            // first caller discards the result.
            used = true;
            return token;
        }
    }

    /**
     * Validation, the network call and parsing are kept separate so the payload and parsing steps
     * can be run on their own. The time is captured after the reply arrives.
     */
    public static Authorization authorize(Session session, String operation, byte[] clientPem, String appId)
            throws IOException {
        JSONObject data = request(session, "stream/authorize", "POST",
                authorizationPayload(session, operation, clientPem, appId));
        return parseAuthorization(session, operation, appId, data, System.currentTimeMillis() / 1000);
    }

    /**
     * The PEM bytes are decoded as US-ASCII text for the client_cert field. Any bad input fails
     * with an IOException before anything is sent.
     */
    public static JSONObject authorizationPayload(Session session, String operation, byte[] clientPem,
            String appId) throws IOException {
        if (session == null || session.userId < 0 || session.authToken == null
                || session.authToken.isEmpty() || session.serverIp == null || session.serverIp.isEmpty()
                || !("pair".equals(operation) || "stream".equals(operation))
                || clientPem == null || clientPem.length == 0) {
            throw new IOException("اطلاعات مجوز اتصال کامل نیست .");
        }
        try {
            JSONObject data = payload(session)
                    .put("operation", operation)
                    .put("client_cert", new String(clientPem, StandardCharsets.US_ASCII));
            if ("stream".equals(operation)) {
                // Only a "stream" grant needs an existing session and an app id written as a
                // positive decimal without a leading zero, so "42" passes and "042" or "0" do not.
                if (session.id == null || appId == null || !appId.matches("[1-9][0-9]*")) {
                    throw new IOException("اطلاعات مجوز اتصال کامل نیست .");
                }
                data.put("app_id", appId);
            }
            return data;
        } catch (JSONException e) { throw new IOException("اطلاعات مجوز اتصال نامعتبر است ."); }
    }

    public static Authorization parseAuthorization(Session session, String expectedOperation,
            String expectedAppId, JSONObject data, long nowSeconds) throws IOException {
        Object rawToken = data.opt("authorization");
        Object rawServerId = data.opt("server_id");
        Object rawPem = data.opt("server_cert");
        // A missing expires_at reads as 0, which always fails the expiry test below.
        long expiresAt = data.optLong("expires_at", 0);
        // The instanceof checks reject nulls and non-string JSON values, for example a numeric
        // authorization.
        if (!data.optBoolean("success", false) || !(rawToken instanceof String)
                || !(rawServerId instanceof String) || ((String) rawServerId).isEmpty()
                || !(rawPem instanceof String) || expiresAt <= nowSeconds) {
            throw new IOException("پاسخ مجوز اتصال نامعتبر یا منقضی است .");
        }
        String token = (String) rawToken;
        // The token is capped at 16384 characters and must have three dot-separated segments of
        // URL-safe base64 characters, so whitespace and padding are rejected.
        if (token.length() > 16_384
                || !token.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")) {
            throw new IOException("پاسخ مجوز اتصال نامعتبر یا منقضی است .");
        }
        // Trimming first lets surrounding whitespace pass. The pattern then accepts a single
        // certificate block holding only base64 characters and line breaks.
        String pem = ((String) rawPem).trim();
        if (!pem.matches("-----BEGIN CERTIFICATE-----[A-Za-z0-9+/=\\r\\n]+-----END CERTIFICATE-----")) {
            throw new IOException("گواهی معتبر میزبان در سایت ثبت نشده است .");
        }
        try {
            // Parsing errors are turned into the same IOException as a malformed PEM, so callers
            // see one failure type for a bad host certificate.
            X509Certificate certificate = (X509Certificate) CertificateFactory
                    .getInstance("X.509").generateCertificate(
                            new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
            return new Authorization(session, expectedOperation, expectedAppId, token,
                    expiresAt, (String) rawServerId, certificate);
        } catch (CertificateException e) {
            throw new IOException("گواهی معتبر میزبان در سایت ثبت نشده است .");
        }
    }

    /**
     * Reports a status for the current session, optionally asking to start a new connection, and
     * returns the session carrying whatever id the server recorded.
     */
    public static Session status(Session session, String status, String gameTitle, boolean replace,
            String appId, JSONObject resume) throws IOException {
        try {
            if (session == null || session.id == null) throw new IOException("شناسه جلسه در دسترس نیست .");
            JSONObject body = payload(session).put("status", status);
            if (gameTitle != null) body.put("game_title", gameTitle);
            if (appId != null) body.put("app_id", appId);
            if (resume != null) {
                // getString and getLong throw when a resume field is missing; the JSONException
                // becomes an IOException below.
                body.put("resume_minute_id", resume.getString("resume_minute_id"));
                body.put("resume_remaining_ms", resume.getLong("resume_remaining_ms"));
            }
            if (replace) body.put("new_connection", true);
            JSONObject data = request(session, "user/status", "POST", body);
            // Without a session_id in the reply the current id is kept; an empty string becomes
            // null through the Session constructor.
            String recorded = data.optString("session_id", session.id);
            // A new connection must be confirmed by a non-empty id in the reply, otherwise the
            // start counts as failed.
            if (replace && (!data.has("session_id") || recorded.isEmpty())) {
                throw new IOException("شروع جلسه تایید نشد .");
            }
            return session.withId(recorded);
        } catch (JSONException e) { throw new IOException(e); }
    }

    /**
     * Validating first means terminate is sent only while the server still ties this id to the
     * user.
     */
    public static void terminate(Session session) throws IOException {
        validate(session);
        request(session, "user/terminate", "POST", payload(session));
    }

    /**
     * The app id and name travel as URL-encoded query parameters on a GET, and the whole reply is
     * returned unchanged.
     */
    public static JSONObject claim(Session session, String app, String game) throws IOException {
        return request(session, "get-server-info?action=claim&app_id=" + encode(app)
                + "&app_name=" + encode(game), "GET", null);
    }

    /**
     * Does nothing without an id, because the release query is keyed by session id.
     */
    public static void release(Session session) throws IOException {
        if (session != null && session.id != null) {
            request(session, "get-server-info?action=release&session_id=" + encode(session.id),
                    "GET", null);
        }
    }

    /**
     * Blocking: reread the server state and release only when it reports this
     * exact session as idle on the same host.
     */
    public static void releaseIfIdle(Session session) throws IOException {
        // Returns quietly when there is no id or host to match against.
        if (session == null || session.id == null
                || session.serverIp == null || session.serverIp.isEmpty()) return;
        // The GET reply is checked before releasing, so a session that was resumed or moved
        // meanwhile is not released.
        if (amnCanReleaseIdleSession(session,
                request(session, "user/status?session_id=" + encode(session.id),
                        "GET", null))) {
            release(session);
        }
    }

    /**
     * Boolean.TRUE.equals needs a real JSON boolean, so a string "true" fails. Each field is
     * compared with equals against raw opt values, which also handles missing keys.
     */
    public static boolean amnCanReleaseIdleSession(Session expected, JSONObject status) {
        return expected != null && expected.id != null
                && expected.serverIp != null && !expected.serverIp.isEmpty()
                && status != null
                && Boolean.TRUE.equals(status.opt("success"))
                && "idle".equals(status.opt("status"))
                && expected.id.equals(status.opt("session_id"))
                && expected.serverIp.equals(status.opt("server_ip"));
    }

    /**
     * The token is never placed in the body; only server_ip and, when known, session_id are
     * included.
     */
    public static JSONObject payload(Session session) throws IOException {
        if (session == null) throw new IOException("اطلاعات کاربر در دسترس نیست .");
        try {
            JSONObject body = new JSONObject().put("server_ip", session.serverIp);
            if (session.id != null) body.put("session_id", session.id);
            return body;
        } catch (JSONException e) { throw new IOException(e); }
    }

    /**
     * Null becomes an empty parameter rather than the text "null".
     */
    public static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    /**
     * Sends one JSON request and returns the parsed reply. It throws an IOException for transport
     * errors, non-200 codes, unparsable bodies or replies without success true.
     */
    public static JSONObject request(Session session, String path, String method, JSONObject body)
            throws IOException {
        if (session == null) throw new IOException("اطلاعات کاربر در دسترس نیست .");
        HttpURLConnection connection = (HttpURLConnection)
                new URL("https://crm.example/api/amncloud/v1/" + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", "Bearer " + session.authToken);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setUseCaches(false);
            if ("stream/authorize".equals(path)) {
                // Authorization requests never follow redirects.
                connection.setInstanceFollowRedirects(false);
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Reading the code sends the request; from 400 up the error stream is read so the
            // server's message can be shown.
            int status = connection.getResponseCode();
            InputStream stream = status >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) throw new IOException("پاسخ سرور در دسترس نیست .");
            JSONObject data;
            // The "\A" delimiter makes the whole body one token. An empty body becomes "{}", which
            // then fails the success check and uses the default message.
            try (Scanner scanner = new Scanner(stream, "UTF-8")) {
                data = new JSONObject(scanner.useDelimiter("\\A").hasNext()
                        ? scanner.next() : "{}");
            }
            // A non-200 code such as 201 counts as a failure even when the body reports success.
            if (status != 200 || !data.optBoolean("success", false)) {
                throw new IOException(data.optString("message", "اجازه این عملیات تایید نشد ."));
            }
            return data;
        } catch (JSONException e) {
            throw new IOException("پاسخ نامعتبر سرور .", e);
        } finally {
            // Runs on every path, including thrown errors, so the connection is always released.
            connection.disconnect();
        }
    }
}
