package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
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
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the game-streaming host PC: its HTTP API on 127.0.0.1:47989 (server info, pairing,
 * unpairing) and its HTTPS API on 127.0.0.1:47984 (app list, app images, launching, resuming and quitting a
 * game), which presents target/stubs/host.p12 and serves only clients whose certificate was paired. Pairing,
 * launching and resuming need an unused authorization token that the web API stand-in issued. State
 * (paired clients, running game) is in memory.
 */
public final class HostStandIn {
    public static final int HTTP_PORT = 47989;
    public static final int HTTPS_PORT = 47984;

    private static HostStandIn running;

    public final String uuid = UUID.randomUUID().toString();
    public final String name = "StreamHost";
    public final String mac = "02:00:00:00:00:01";
    /** The app id of the running game, "0" when none runs. */
    public volatile String runningGame = "0";
    /** The stream settings of the last launch or resume, as "WIDTHxHEIGHTxFPS". */
    public volatile String lastStreamMode;
    final Map<String, X509Certificate> paired = new HashMap<>();
    final JSONArray apps;
    final String certificateHex;
    final HttpServer http;
    final HttpsServer https;

    /** Starts the host once per class loader; a start from a new Robolectric sandbox replaces the old one. */
    public static synchronized HostStandIn start() throws Exception {
        if (running == null) {
            Object old = System.getProperties().get("stubs.host");
            if (old instanceof AutoCloseable) ((AutoCloseable) old).close();
            running = new HostStandIn();
            HostStandIn host = running;
            System.getProperties().put("stubs.host", (AutoCloseable) () -> {
                host.http.stop(0);
                host.https.stop(0);
            });
        }
        return running;
    }

    private HostStandIn() throws Exception {
        apps = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/games.json")), StandardCharsets.UTF_8));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stubs/host.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        certificateHex = hex(WebApiStandIn.hostCertificatePem().getBytes(StandardCharsets.US_ASCII));
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        // Any client certificate is taken at the handshake; each request then checks that it was paired.
        TrustManager anyClient = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), new TrustManager[] {anyClient}, null);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 20);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 20);
        https.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                javax.net.ssl.SSLParameters parameters = tls.getDefaultSSLParameters();
                parameters.setWantClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "host-stand-in");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
    }

    public synchronized boolean isPaired(String uniqueId) {
        return paired.containsKey(uniqueId);
    }

    void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            synchronized (this) {
                reply = answer(exchange);
            }
        } catch (Exception e) {
            reply = root("500", e.toString(), "");
        }
        boolean image = reply.startsWith("appasset:");
        byte[] bytes = image ? WebApiStandIn.png(reply) : reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", image ? "image/png" : "application/xml");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    String answer(HttpExchange exchange) throws Exception {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String client = query.getOrDefault("uniqueid", "");
        String function = exchange.getRequestURI().getPath().substring(1);
        boolean secure = exchange instanceof HttpsExchange;
        if (secure) {
            X509Certificate shown;
            try {
                shown = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
            } catch (SSLPeerUnverifiedException e) {
                shown = null;
            }
            if (shown == null || !shown.equals(paired.get(client))) return root("401", "The client is not authorized", "");
        }
        switch (function) {
            case "serverinfo":
                // A real streaming host also reports its version and codec support here. This one
                // gives only the name, ids, ports, pair status and running game.
                return root("200", "OK", tag("hostname", name) + tag("uniqueid", uuid) + tag("mac", mac)
                        + tag("HttpsPort", String.valueOf(HTTPS_PORT)) + tag("ExternalPort", String.valueOf(HTTP_PORT))
                        + tag("PairStatus", paired.containsKey(client) ? "1" : "0") + tag("currentgame", runningGame)
                        + tag("state", "0".equals(runningGame) ? "SERVER_FREE" : "SERVER_BUSY"));
            case "pair":
                return pair(client, query);
            case "unpair":
                paired.remove(client);
                return root("200", "OK", "");
            default:
                break;
        }
        if (!secure) return root("404", "Use HTTPS for " + function, "");
        switch (function) {
            case "applist": {
                StringBuilder list = new StringBuilder();
                for (int i = 0; i < apps.length(); i++) {
                    JSONObject app = apps.getJSONObject(i);
                    list.append("<App>").append(tag("AppTitle", app.getString("title_en")))
                            .append(tag("ID", app.getString("app_id"))).append(tag("IsHdrSupported", "0")).append("</App>");
                }
                return root("200", "OK", list.toString());
            }
            case "appasset":
                // A real host answers with the app's box art. Here the marker is turned by handle
                // into a generated single-colour PNG whose colour follows the app id.
                return "appasset:" + query.getOrDefault("appid", "");
            case "cancel":
                runningGame = "0";
                return root("200", "OK", tag("cancel", "1"));
            case "launch":
            case "resume": {
                // Both need an unused stream authorization for the app; resume only the game that runs.
                String appId = query.getOrDefault("appid", "");
                boolean allowed = ("launch".equals(function) ? "0".equals(runningGame) || appId.equals(runningGame)
                        : appId.equals(runningGame))
                        && WebApiStandIn.start().spendAuthorization(query.getOrDefault("authorization", ""), "stream", appId);
                if (!allowed) return root("403", "The stream is not authorized", "");
                runningGame = appId;
                lastStreamMode = query.get("mode");
                return root("200", "OK", tag("launch".equals(function) ? "gamesession" : "resume", "1"));
            }
            default:
                return root("404", "Unknown function " + function, "");
        }
    }

    String pair(String client, Map<String, String> query) throws Exception {
        // A real streaming host pairs over several further challenge steps, with a PIN the user
        // enters. This one pairs in this single getservercert request once the web API's token is
        // spent, and then returns its own certificate at once.
        if (!"getservercert".equals(query.get("phrase")) || client.isEmpty()
                || !WebApiStandIn.start().spendAuthorization(query.getOrDefault("authorization", ""), "pair", null)) {
            return root("200", "OK", tag("paired", "0"));
        }
        byte[] pem = unhex(query.getOrDefault("clientcert", ""));
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem));
        paired.put(client, cert);
        return root("200", "OK", tag("paired", "1") + tag("plaincert", certificateHex));
    }

    static String root(String status, String message, String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><root status_code=\"" + status + "\" status_message=\""
                + message.replace("\"", "'").replace("<", "(") + "\">" + body + "</root>";
    }

    static String tag(String name, String value) {
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02X", b));
        return text.toString();
    }

    static byte[] unhex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
