package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the service's web API (backend, crm, billing, wallet-api, portal and service .example): one
 * HTTPS server on 127.0.0.1:443 that answers every name the app calls, keeping accounts, tokens, wallets,
 * sessions, billed minutes and payments in memory and computing each answer from the request. Tests and the
 * start set it up through its own methods (accounts, app version, maintenance, dedicated hosts, payments).
 * Its TLS key is target/stubs/web.p12, made by stubs/keys.sh, which is also the tests' trust store.
 */
public final class WebApiStandIn {
    /** The streaming host every session and dedicated account is handed. */
    public static final String HOST_IP = "127.0.0.1";

    public static final class Account {
        public final int id;
        public final String phone;
        public final String token;
        public String firstName = "";
        public String lastName = "";
        public String nationalId = "";
        public String verifiedAgeRating = "+18";
        public String ageVerificationStatus = "approved";
        public int advancedSettingsMode;
        public boolean showSpecialGames;
        public boolean banned;
        public double balance;
        public int coins;
        public String dedicatedIp;

        Account(int id, String phone, String token) {
            this.id = id;
            this.phone = phone;
            this.token = token;
        }
    }

    public static final class Session {
        public final String id;
        public final int userId;
        public final String serverIp;
        public String status = "idle";
        public String gameTitle;
        public String appId;
        public String billingCycleId;
        public long nextMinuteIndex;
        public boolean terminateRequested;
        /** Set when the server ends the session; its event stream then sends session_ended. */
        public boolean ended;

        Session(String id, int userId, String serverIp) {
            this.id = id;
            this.userId = userId;
            this.serverIp = serverIp;
            this.billingCycleId = "cycle-" + id;
        }
    }

    static final class Minute {
        final String id;
        final Session session;
        final long index;
        boolean deducted;
        boolean coined;

        Minute(String id, Session session, long index) {
            this.id = id;
            this.session = session;
            this.index = index;
        }
    }

    static final class Payment {
        final long id;
        final Account account;
        final long amount;
        String status = "PENDING";

        Payment(long id, Account account, long amount) {
            this.id = id;
            this.account = account;
            this.amount = amount;
        }
    }

    static final class Grant {
        final String token;
        final Account account;
        final String serverIp;
        final String operation;
        final String appId;
        final long expiresAt;
        boolean used;

        Grant(String token, Account account, String serverIp, String operation, String appId, long expiresAt) {
            this.token = token;
            this.account = account;
            this.serverIp = serverIp;
            this.operation = operation;
            this.appId = appId;
            this.expiresAt = expiresAt;
        }
    }

    private static WebApiStandIn running;

    public String appVersion = "1.0.0";
    public String downloadLink = "https://site.example/download/belmera-cloud.apk";
    public boolean maintenance;
    /** Requests to this endpoint (e.g. "dashboard") get no answer until it is cleared; fresh() clears it. */
    public volatile String unanswered;
    public String maintenanceMessage = "سیستم در حال به روزرسانی است . لطفا بعدا تلاش کنید .";
    public boolean videoVerification = true;
    public boolean uidVerification;
    public int costPerMinute = 5000;
    public int coinsPerMinute = 20;
    public int minimumBalanceToStart = 10000;
    public int minRechargeAmount = 30000;

    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Account> tokens = new HashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, Minute> minutes = new HashMap<>();
    final Map<Long, Payment> payments = new HashMap<>();
    final Map<String, Grant> grants = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();
    final Map<String, JSONObject> registrations = new HashMap<>();
    public final JSONArray games;
    final SecureRandom random = new SecureRandom();
    final HttpsServer server;
    int nextId = 1;

    /** Starts the stand-in once per class loader; a start from a new Robolectric sandbox replaces the old one. */
    public static synchronized WebApiStandIn start() throws Exception {
        if (running == null) {
            Object old = System.getProperties().get("stubs.web");
            if (old instanceof AutoCloseable) ((AutoCloseable) old).close();
            running = new WebApiStandIn();
            HttpsServer server = running.server;
            System.getProperties().put("stubs.web", (AutoCloseable) () -> server.stop(0));
        }
        return running;
    }

    /** Started, with no sessions, billed minutes, payments, grants or codes left from earlier runs. */
    public static synchronized WebApiStandIn fresh() throws Exception {
        WebApiStandIn web = start();
        synchronized (web) {
            web.sessions.clear();
            web.minutes.clear();
            web.payments.clear();
            web.grants.clear();
            web.codes.clear();
            web.registrations.clear();
            web.unanswered = null;
        }
        return web;
    }

    private WebApiStandIn() throws Exception {
        games = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/games.json")), StandardCharsets.UTF_8));
        for (int i = 0; i < games.length(); i++) {
            JSONObject game = games.getJSONObject(i);
            game.put("poster_image_urls", images("poster-" + game.getInt("id")));
            game.put("gallery_image_urls", new JSONArray().put(images("shot-" + game.getInt("id"))));
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stubs/web.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "web-api-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    // ---- set-up and checks that tests and the start call directly ----

    public synchronized Account createAccount(String phone, String firstName, String lastName) {
        Account account = new Account(nextId++, phone, token());
        account.firstName = firstName;
        account.lastName = lastName;
        accounts.put(account.id, account);
        tokens.put(account.token, account);
        return account;
    }

    public synchronized void assignDedicatedServer(Account account, String ip) {
        account.dedicatedIp = ip;
    }

    /** A test's own call: settles a wallet payment as SUCCESS (the balance grows), FAILED or CANCELED. */
    public synchronized void settlePayment(long paymentId, String status) {
        Payment payment = payments.get(paymentId);
        if (payment == null || !"PENDING".equals(payment.status)) throw new IllegalStateException("no pending payment " + paymentId);
        payment.status = status;
        if ("SUCCESS".equals(status)) payment.account.balance += payment.amount;
    }

    /** The ids of the payments asked for, oldest first. */
    public synchronized java.util.List<Long> payments() {
        java.util.List<Long> ids = new java.util.ArrayList<>(payments.keySet());
        java.util.Collections.sort(ids);
        return ids;
    }

    /** Ends a session at the server (a test's own call, or a quit, release or replacement). */
    public synchronized void end(Session session) {
        sessions.remove(session.id);
        session.ended = true;
        notifyAll();
    }

    public synchronized Session sessionOf(Account account) {
        for (Session session : sessions.values()) if (session.userId == account.id) return session;
        return null;
    }

    /** The host stand-in's check: true once for an unused, unexpired token issued for that operation (and app). */
    public synchronized boolean spendAuthorization(String token, String operation, String appId) {
        Grant grant = grants.get(token);
        if (grant == null || grant.used || grant.expiresAt <= System.currentTimeMillis() / 1000
                || !(grant.operation.equals(operation) || "pair".equals(operation) && "stream".equals(grant.operation))
                || appId != null && !appId.equals(grant.appId)) {
            return false;
        }
        grant.used = true;
        return true;
    }

    /** The certificate the stream host presents, which pairing must match. */
    public static String hostCertificatePem() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stubs/host.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        X509Certificate certificate = (X509Certificate) keys.getCertificate("host");
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----";
    }

    // ---- HTTP ----

    static final class Reply extends Exception {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    static Reply fail(int status, String code, String message) {
        try {
            JSONObject body = new JSONObject().put("success", false).put("message", message);
            if (code != null) body.put("code", code);
            return new Reply(status, body);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] requestBody = readAll(exchange.getRequestBody());
        byte[] answer;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            while (unanswered != null && path.endsWith("/" + unanswered)) Thread.sleep(50);
            if (path.endsWith("/stream/events")) {
                events(exchange);
                return;
            }
            if (path.startsWith("/images/")) {
                answer = png(path);
                type = "image/png";
            } else {
                JSONObject body;
                try {
                    synchronized (this) {
                        body = route(exchange, path, requestBody);
                    }
                } catch (Reply reply) {
                    status = reply.status;
                    body = reply.body;
                }
                answer = body.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            answer = ("{\"success\":false,\"message\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    JSONObject route(HttpExchange exchange, String path, byte[] raw) throws Exception {
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        JSONObject body = raw.length > 0 && contentType != null && contentType.startsWith("application/json")
                ? new JSONObject(new String(raw, StandardCharsets.UTF_8)) : new JSONObject();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        String name = path.replaceFirst("^/api/(amncloud/v1|v1|service/v1)/", "");
        switch (method + " " + name) {
            case "GET app-info": return ok().put("data", appInfo());
            case "POST auth/verify-national-id": return verifyNationalId(body);
            case "POST auth/upload-temp-video": return upload(contentType, raw);
            case "POST auth/send-code": return sendCode(body.optString("phone"));
            case "POST auth/verify-code": return verifyCode(body.optString("phone"), body.optString("code"));
            case "POST auth/register": return register(body);
            default: break;
        }
        Account account = signedIn(token);
        switch (method + " " + name) {
            case "GET dashboard": return ok().put("data", dashboard(account));
            case "GET games": return ok().put("data", catalogue(account));
            case "GET ui-elements": return ok().put("data", uiElements(account));
            case "GET get-server-info": return serverInfo(account, query);
            case "POST get-player-on-server": return playerOnServer(body);
            case "GET user/status": return status(account, query.get("session_id"));
            case "POST user/status": return recordStatus(account, body);
            case "POST user/terminate": return terminate(account, body);
            case "POST stream/authorize": return authorize(account, body);
            case "GET wallet/config": return ok().put("data", prices());
            case "GET wallet/packages": return packages();
            case "POST wallet/charge/request": return chargeRequest(account, body);
            case "GET wallet/charge/status":
            case "POST wallet/charge/status": return chargeStatus(account, query.get("paymentId"));
            case "GET wallet/balance": return ok().put("balance", account.balance);
            case "POST wallet/minute-authorize": return authorizeMinute(account, body);
            case "GET wallet/deduct": return resumeCheck(account, query);
            case "POST wallet/deduct": return deduct(account, body);
            case "POST wallet/add-coins": return addCoins(account, body);
            default: throw fail(404, "not_found", "مسیر یافت نشد .");
        }
    }

    Account signedIn(String token) throws Reply {
        Account account = token == null ? null : tokens.get(token);
        if (account == null) throw fail(401, "UNAUTHORIZED", "نشست شما معتبر نیست . لطفا دوباره وارد شوید .");
        if (account.banned) throw fail(403, "ACCOUNT_BANNED", "حساب کاربری شما مسدود شده است .");
        return account;
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    JSONObject prices() throws JSONException {
        return new JSONObject().put("cost_per_minute", costPerMinute).put("coins_per_minute", coinsPerMinute)
                .put("minimum_balance_to_start", minimumBalanceToStart).put("min_recharge_amount", minRechargeAmount);
    }

    JSONObject appInfo() throws JSONException {
        return prices()
                .put("maintenance_mode", new JSONObject().put("enabled", maintenance).put("message", maintenanceMessage))
                .put("app_version", appVersion)
                .put("app_download_link", downloadLink)
                .put("identity_verification", new JSONObject().put("video_enabled", videoVerification)
                        .put("uid_enabled", uidVerification));
    }

    JSONObject dashboard(Account account) throws JSONException {
        return new JSONObject()
                .put("username", (account.firstName + " " + account.lastName).trim())
                .put("phone", account.phone)
                .put("coins", account.coins)
                .put("wallet_balance", account.balance)
                .put("avatar_urls", images("avatar-" + account.id))
                .put("age_verification_status", account.ageVerificationStatus)
                .put("verified_age_rating", account.verifiedAgeRating)
                .put("advanced_settings", new JSONObject()
                        .put("advanced_settings_mode", account.advancedSettingsMode)
                        .put("show_special_games", account.showSpecialGames));
    }

    JSONArray catalogue(Account account) throws JSONException {
        return new JSONArray(games.toString());
    }

    JSONObject uiElements(Account account) throws JSONException {
        JSONObject featured = games.getJSONObject(0);
        return new JSONObject()
                .put("games", catalogue(account))
                .put("age_verification_status", account.ageVerificationStatus)
                .put("verified_age_rating", account.verifiedAgeRating)
                .put("main_slider", new JSONArray()
                        .put(new JSONObject().put("image", images("slide-1")).put("link", "https://site.example/news/1"))
                        .put(new JSONObject().put("image", images("slide-2")).put("link", "https://site.example/news/2")))
                .put("ad_banners", new JSONObject()
                        .put("home_1", new JSONObject().put("image", images("banner-home-1")).put("link", "https://site.example/offers/1"))
                        .put("home_2", new JSONObject().put("image", images("banner-home-2")).put("link", "https://site.example/offers/2"))
                        .put("profile_1", new JSONObject().put("image", images("banner-profile")).put("link", "https://site.example/offers/3")))
                .put("featured_game", new JSONObject().put("id", featured.getInt("id"))
                        .put("title", featured.getString("title"))
                        .put("categories_formatted", featured.getJSONArray("categories").join(" ، ").replace("\"", ""))
                        .put("icon", images("poster-" + featured.getInt("id"))));
    }

    static JSONObject images(String name) throws JSONException {
        String base = "https://site.example/images/" + name;
        return new JSONObject().put("full", base + "-full.png").put("large", base + "-large.png")
                .put("medium", base + "-medium.png").put("thumbnail", base + "-thumbnail.png");
    }

    JSONObject hostJson(String ip) throws JSONException {
        return new JSONObject().put("ip", ip).put("name", "StreamHost").put("port", 47989)
                .put("http_port", 47989).put("https_port", 47984);
    }

    JSONObject serverInfo(Account account, Map<String, String> query) throws Exception {
        String action = query.getOrDefault("action", "");
        Session current = sessionOf(account);
        switch (action) {
            case "dedicated-access": {
                boolean assigned = account.dedicatedIp != null;
                JSONObject access = new JSONObject().put("assigned", assigned).put("available", assigned);
                if (assigned) access.put("server", hostJson(account.dedicatedIp));
                return ok().put("dedicated_access", access).put("advanced_settings_mode", account.advancedSettingsMode)
                        .put("source", assigned ? "user_meta_dedicated" : "check_only");
            }
            case "claim": {
                String appId = query.get("app_id");
                if (appId == null || appId.isEmpty()) throw fail(400, "invalid_app", "شناسه بازی نامعتبر است .");
                String ip = account.dedicatedIp != null ? account.dedicatedIp : HOST_IP;
                // The user's own running game is handed back, so it can be resumed.
                if (current != null && appId.equals(current.appId) && current.serverIp.equals(ip)) {
                    return ok().put("session_id", current.id).put("server", hostJson(ip));
                }
                if (current != null) end(current);
                for (Session other : sessions.values()) {
                    if (other.serverIp.equals(ip)) throw fail(409, "all_servers_busy", "ظرفیت سرورها تکمیل است .");
                }
                Session session = new Session(token().substring(0, 16), account.id, ip);
                session.appId = appId;
                session.gameTitle = query.get("app_name");
                sessions.put(session.id, session);
                return ok().put("session_id", session.id).put("server", hostJson(ip));
            }
            case "release": {
                Session session = sessions.get(query.get("session_id"));
                if (session == null || session.userId != account.id) throw fail(404, "no_session", "جلسه یافت نشد .");
                end(session);
                return ok();
            }
            default:
                return ok().put("advanced_settings_mode", account.advancedSettingsMode)
                        .put("source", current != null && !"idle".equals(current.status) ? "user_session"
                                : account.dedicatedIp != null ? "user_meta_dedicated" : "user_meta");
        }
    }

    JSONObject playerOnServer(JSONObject body) throws JSONException {
        String ip = body.optString("server_ip");
        for (Session session : sessions.values()) {
            if (session.serverIp.equals(ip)) return ok().put("user_id", session.userId).put("session_id", session.id);
        }
        return ok().put("user_id", 0);
    }

    Session ownSession(Account account, String id) throws Reply {
        Session session = id == null ? null : sessions.get(id);
        if (session == null || session.userId != account.id) throw fail(404, "no_session", "جلسه یافت نشد .");
        return session;
    }

    JSONObject status(Account account, String sessionId) throws Exception {
        Session session = sessionId != null ? ownSession(account, sessionId) : sessionOf(account);
        if (session == null) return ok().put("status", "idle");
        JSONObject reply = ok().put("status", session.status).put("session_id", session.id)
                .put("server_ip", session.serverIp).put("billing_cycle_id", session.billingCycleId)
                .put("billing_next_minute_index", session.nextMinuteIndex)
                .put("terminate_requested", session.terminateRequested);
        if (session.gameTitle != null) reply.put("playing_game", session.gameTitle);
        if (session.terminateRequested) reply.put("terminate_session_id", session.id);
        return reply;
    }

    JSONObject recordStatus(Account account, JSONObject body) throws Exception {
        Session session = ownSession(account, body.optString("session_id", null));
        String status = body.optString("status");
        if (!status.matches("idle|playing|resting|quit")) throw fail(400, "invalid_status", "وضعیت نامعتبر است .");
        if (body.has("resume_minute_id")) {
            Minute minute = minutes.get(body.getString("resume_minute_id"));
            long remaining = body.optLong("resume_remaining_ms", 0);
            if (minute == null || !minute.deducted || minute.session.userId != account.id
                    || !String.valueOf(minute.session.appId).equals(body.optString("app_id", session.appId))
                    || remaining <= 0 || remaining > 60_000) {
                throw fail(409, "resume_rejected", "دقیقه پیش پرداخت قابل ادامه نیست .");
            }
        }
        if (body.optBoolean("new_connection")) {
            sessions.remove(session.id);
            session.ended = true;
            notifyAll();
            Session renewed = new Session(token().substring(0, 16), account.id, session.serverIp);
            renewed.appId = session.appId;
            renewed.gameTitle = session.gameTitle;
            renewed.nextMinuteIndex = session.nextMinuteIndex;
            renewed.billingCycleId = session.billingCycleId;
            sessions.put(renewed.id, renewed);
            session = renewed;
        }
        if ("quit".equals(status)) {
            end(session);
            return ok().put("session_id", session.id);
        }
        session.status = status;
        if (body.has("game_title")) session.gameTitle = body.getString("game_title");
        if (body.has("app_id")) session.appId = body.getString("app_id");
        return ok().put("session_id", session.id);
    }

    JSONObject terminate(Account account, JSONObject body) throws Exception {
        Session session = ownSession(account, body.optString("session_id", null));
        session.status = "idle";
        session.terminateRequested = true;
        session.ended = true;
        notifyAll();
        return ok();
    }

    JSONObject authorize(Account account, JSONObject body) throws Exception {
        String operation = body.optString("operation");
        String ip = body.optString("server_ip");
        String appId = null;
        if ("stream".equals(operation)) {
            Session session = ownSession(account, body.optString("session_id", null));
            appId = body.optString("app_id");
            if (!session.serverIp.equals(ip) || !appId.matches("[1-9][0-9]*")) {
                throw fail(403, "not_allowed", "اجازه اجرای این بازی روی این سرور را ندارید .");
            }
        } else if (!"pair".equals(operation)) {
            throw fail(400, "invalid_operation", "عملیات نامعتبر است .");
        }
        if (!body.optString("client_cert").startsWith("-----BEGIN CERTIFICATE-----")) {
            throw fail(400, "invalid_certificate", "گواهی دستگاه نامعتبر است .");
        }
        if (!ip.equals(HOST_IP) && !ip.equals(account.dedicatedIp)) {
            throw fail(403, "not_allowed", "اجازه اتصال به این سرور را ندارید .");
        }
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        long expiresAt = System.currentTimeMillis() / 1000 + 300;
        String token = url.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + url.encodeToString(new JSONObject().put("user", account.id).put("op", operation).put("app", appId)
                        .put("exp", expiresAt).toString().getBytes(StandardCharsets.UTF_8)) + "." + token();
        grants.put(token, new Grant(token, account, ip, operation, appId, expiresAt));
        return ok().put("authorization", token).put("server_id", "host-" + ip).put("expires_at", expiresAt)
                .put("server_cert", hostCertificatePem());
    }

    /**
     * GET stream/events?session_id=: the session's events as text/event-stream. It sends "ready", comments
     * while the session lasts, and "session_ended" once the server ends it.
     */
    void events(HttpExchange exchange) throws Exception {
        Session session;
        String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
        synchronized (this) {
            try {
                session = ownSession(signedIn(token), query(exchange.getRequestURI().getRawQuery()).get("session_id"));
            } catch (Reply reply) {
                byte[] body = reply.body.toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(reply.status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
                return;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            String data = new JSONObject().put("session_id", session.id).toString();
            out.write(("event: ready\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            synchronized (this) {
                while (!session.ended) {
                    wait(15_000);
                    if (!session.ended) {
                        out.write(":\n".getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                }
            }
            out.write(("event: session_ended\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException closedByClient) {
            // The app closed its stream.
        }
    }

    JSONObject packages() throws JSONException {
        JSONArray list = new JSONArray();
        long[][] rows = {{1, 100_000, 10_000, 20}, {2, 250_000, 50_000, 60}};
        for (long[] row : rows) {
            list.put(new JSONObject().put("id", row[0]).put("title", "بسته " + row[3] + " دقیقه ای")
                    .put("amount", row[1]).put("bonus_amount", row[2]).put("total_amount", row[1] + row[2])
                    .put("minutes_granted", row[3]));
        }
        return ok().put("data", new JSONObject().put("min_recharge_amount", minRechargeAmount)
                .put("quick_charge_amounts", new JSONArray().put(50_000).put(100_000).put(200_000))
                .put("packages", list));
    }

    JSONObject chargeRequest(Account account, JSONObject body) throws Exception {
        long amount;
        if (body.has("packageId")) {
            long id = body.getLong("packageId");
            if (id == 1) amount = 110_000;
            else if (id == 2) amount = 300_000;
            else throw fail(400, "invalid_package", "بسته انتخاب شده معتبر نیست .");
        } else {
            amount = body.optLong("amount", 0);
            if (amount < minRechargeAmount) throw fail(400, "invalid_amount", "مبلغ کمتر از حداقل شارژ است .");
        }
        Payment payment = new Payment(payments.size() + 1000, account, amount);
        payments.put(payment.id, payment);
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        String ticket = url.encodeToString(String.valueOf(payment.id).getBytes(StandardCharsets.UTF_8)) + "." + token();
        return ok().put("data", new JSONObject().put("paymentId", payment.id)
                .put("checkoutUrl", "https://portal.example/payment/start?ticket=" + ticket));
    }

    JSONObject chargeStatus(Account account, String id) throws Exception {
        Payment payment = id == null || !id.matches("[0-9]{1,9}") ? null : payments.get(Long.parseLong(id));
        if (payment == null || payment.account != account) throw fail(404, "not_found", "پرداخت یافت نشد .");
        return ok().put("data", new JSONObject().put("status", payment.status).put("paymentId", payment.id)
                .put("walletBalance", account.balance));
    }

    JSONObject authorizeMinute(Account account, JSONObject body) throws Exception {
        Session session = ownSession(account, body.optString("stream_session_id", null));
        String cycle = body.optString("billing_cycle_id");
        long index = body.optLong("minute_index", -1);
        if (!session.billingCycleId.equals(cycle) || index < 0) throw fail(409, "invalid_minute", "دقیقه نامعتبر است .");
        if (index > session.nextMinuteIndex) {
            throw new Reply(409, new JSONObject().put("success", false).put("code", "minute_not_due").put("retry_after_ms", 1000));
        }
        return ok().put("billing_cycle_id", cycle).put("minute_index", index).put("minute_id", minute(session, index));
    }

    /** The billed minute at that index of the session, made when first asked for. */
    public synchronized String minute(Session session, long index) {
        for (Minute known : minutes.values()) {
            if (known.session == session && known.index == index) return known.id;
        }
        Minute minute = new Minute("m_" + session.id + "_" + index, session, index);
        minutes.put(minute.id, minute);
        session.nextMinuteIndex = index + 1;
        return minute.id;
    }

    JSONObject resumeCheck(Account account, Map<String, String> query) throws Exception {
        Session session = ownSession(account, query.get("stream_session_id"));
        Minute minute = minutes.get(query.get("resume_minute_id"));
        long remaining = Long.parseLong(query.getOrDefault("resume_remaining_ms", "0"));
        boolean resume = minute != null && minute.deducted && minute.session.userId == account.id
                && minute.session.appId != null && minute.session.appId.equals(query.get("app_id"))
                && session.serverIp.equals(query.get("server_ip")) && remaining > 0 && remaining <= 60_000;
        return ok().put("billing_resume", resume);
    }

    Minute ownMinute(Account account, JSONObject body) throws Reply {
        Minute minute = minutes.get(body.optString("minute_id", body.optString("session_id")));
        if (minute == null || minute.session.userId != account.id) throw fail(404, "not_found", "دقیقه یافت نشد .");
        return minute;
    }

    JSONObject deduct(Account account, JSONObject body) throws Exception {
        Minute minute = ownMinute(account, body);
        if (!minute.deducted) {
            if (account.balance < costPerMinute) {
                return new JSONObject().put("success", false).put("code", "insufficient_funds")
                        .put("message", "موجودی کیف پول کافی نیست .");
            }
            account.balance -= costPerMinute;
            minute.deducted = true;
        }
        return ok().put("balance", account.balance);
    }

    JSONObject addCoins(Account account, JSONObject body) throws Exception {
        Minute minute = ownMinute(account, body);
        if (!minute.coined) {
            account.coins += coinsPerMinute;
            minute.coined = true;
        }
        return ok().put("coins", account.coins);
    }

    JSONObject verifyNationalId(JSONObject body) throws Exception {
        String id = body.optString("national_id");
        if (!validNationalId(id)) throw fail(400, "invalid_national_id", "کد ملی وارد شده معتبر نیست .");
        if (body.optString("birth_date").trim().isEmpty()) throw fail(400, "invalid_birth_date", "تاریخ تولد وارد نشده است .");
        for (Account account : accounts.values()) {
            if (id.equals(account.nationalId)) throw fail(409, "national_id_taken", "این کد ملی قبلا ثبت شده است .");
        }
        return ok().put("message", "کد ملی تایید شد .")
                .put("data", new JSONObject().put("video_verification_required", videoVerification));
    }

    /** The check digit of a 10-digit national id. */
    static boolean validNationalId(String id) {
        if (id == null || !id.matches("[0-9]{10}") || id.matches("(.)\\1{9}")) return false;
        int sum = 0;
        for (int i = 0; i < 9; i++) sum += (id.charAt(i) - '0') * (10 - i);
        int rest = sum % 11;
        int check = id.charAt(9) - '0';
        return rest < 2 ? check == rest : check == 11 - rest;
    }

    JSONObject upload(String contentType, byte[] raw) throws Exception {
        if (!videoVerification) {
            throw new Reply(403, new JSONObject().put("success", false).put("code", "VIDEO_VERIFICATION_DISABLED")
                    .put("message", "ارسال ویدیو لازم نیست .")
                    .put("data", new JSONObject().put("video_verification_required", false)));
        }
        String boundary = contentType == null ? "" : contentType.replaceFirst(".*boundary=", "");
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        String nationalId = null;
        byte[] video = null;
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            if (head.contains("name=\"national_id\"")) nationalId = value.trim();
            if (head.contains("name=\"selfie\"")) video = value.getBytes(StandardCharsets.ISO_8859_1);
        }
        if (!validNationalId(nationalId) || video == null || video.length == 0) {
            throw fail(400, "invalid_upload", "ویدیو یا کد ملی ارسال نشد .");
        }
        String name = token().substring(0, 12) + ".mp4";
        uploads.put(name, video);
        return ok().put("message", "ویدیو دریافت شد .")
                .put("data", new JSONObject().put("url", "https://service.example/uploads/" + name));
    }

    /** The stand-in's text message: the code it sent to that phone, which tests read here. */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    Account accountByPhone(String phone) {
        for (Account account : accounts.values()) if (account.phone.equals(phone)) return account;
        return null;
    }

    JSONObject sendCode(String phone) throws Exception {
        if (!phone.matches("09[0-9]{9}")) throw fail(400, "invalid_phone", "شماره موبایل معتبر نیست .");
        String code = String.format(java.util.Locale.US, "%05d", random.nextInt(100_000));
        codes.put(phone, code);
        System.out.println("[web-api-stand-in] SMS to " + phone + ": " + code);
        return ok().put("message", "کد تایید به شماره " + phone + " ارسال شد .");
    }

    JSONObject verifyCode(String phone, String code) throws Exception {
        if (code.isEmpty() || !code.equals(codes.get(phone))) throw fail(400, "invalid_code", "کد وارد شده اشتباه است .");
        codes.remove(phone);
        JSONObject pending = registrations.remove(phone);
        Account account = accountByPhone(phone);
        if (account == null && pending != null) {
            account = createAccount(phone, pending.getString("first_name"), pending.getString("last_name"));
            account.nationalId = pending.getString("national_id");
            account.ageVerificationStatus = "pending";
        }
        if (account == null) {
            return ok().put("message", "برای این شماره حسابی وجود ندارد . لطفا ثبت نام کنید .")
                    .put("data", new JSONObject().put("registered", false));
        }
        return ok().put("message", "خوش آمدید .")
                .put("data", new JSONObject().put("registered", true).put("user_id", account.id).put("token", account.token));
    }

    JSONObject register(JSONObject body) throws Exception {
        String phone = body.optString("phone");
        if (accountByPhone(phone) != null) throw fail(409, "phone_taken", "این شماره قبلا ثبت نام شده است .");
        verifyNationalId(body);
        if (body.optString("first_name").trim().isEmpty() || body.optString("last_name").trim().isEmpty()) {
            throw fail(400, "invalid_name", "نام و نام خانوادگی را وارد کنید .");
        }
        String video = body.optString("verification_video_url").replace("https://service.example/uploads/", "");
        if (videoVerification && !uploads.containsKey(video)) {
            throw fail(400, "video_required", "ویدیو احراز هویت ارسال نشده است .");
        }
        registrations.put(phone, body);
        sendCode(phone);
        return ok().put("message", "اطلاعات ثبت شد . کد تایید را وارد کنید .");
    }

    // ---- helpers ----

    String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** A small solid-colour PNG placeholder for an image the catalogue names; the colour follows the name. */
    static byte[] png(String name) throws IOException {
        int width = 64, height = 48, rgb = name.hashCode() & 0x7f7f7f | 0x303030;
        byte[] pixels = new byte[height * (1 + width * 3)];
        for (int y = 0, i = 0; y < height; y++) {
            pixels[i++] = 0;
            for (int x = 0; x < width; x++) {
                pixels[i++] = (byte) (rgb >> 16);
                pixels[i++] = (byte) (rgb >> 8);
                pixels[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(pixels);
        deflater.finish();
        byte[] packed = new byte[pixels.length + 64];
        int size = deflater.deflate(packed);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) width, 0, 0, 0, (byte) height, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", java.util.Arrays.copyOf(packed, size));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] head = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(head);
        crc.update(data);
        int length = data.length;
        out.write(length >>> 24); out.write(length >>> 16); out.write(length >>> 8); out.write(length);
        out.write(head, 0, 4);
        out.write(data, 0, data.length);
        long c = crc.getValue();
        out.write((int) (c >>> 24)); out.write((int) (c >>> 16)); out.write((int) (c >>> 8)); out.write((int) c);
    }
}
