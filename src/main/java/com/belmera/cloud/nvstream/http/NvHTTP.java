/*
 * Talks to a host's web API. Each call builds a URL from a base (HTTP or HTTPS), a function name,
 * this client's uniqueid and an optional query. fetch reads the raw reply, and open accepts it
 * only when the root element's status_code is 200. Callers then pick values out of the returned
 * XML text with getXmlString or getAppListByReader, and each of those parses the text again from
 * the start. Every HTTPS connection goes through pin, so HTTPS needs a stored host certificate.
 * Pairing, launch and resume each spend a one-use token from an Authorization; for pairing it must
 * first be set with setAuthorization.
 */
package com.belmera.cloud.nvstream.http;

import android.util.Xml;

import com.belmera.cloud.preferences.PreferenceConfiguration;
import com.belmera.cloud.utils.StreamSessionApi;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Client of a host PC's HTTP API (server info, unpairing, pairing) and HTTPS API (app list, quitting),
 * which answer XML under a root with a status_code. Over HTTPS the client shows its own certificate and
 * trusts the host only through the certificate that pairing stored.
 */
public class NvHTTP {
    /**
     * Used for the String constructor's address and as the fallback when the host's ExternalPort
     * is missing or not a number.
     */
    public static final int DEFAULT_HTTP_PORT = 47989;
    /**
     * Used when the constructor gets httpsPort 0, and when the host's HttpsPort is missing or not
     * a number.
     */
    public static final int DEFAULT_HTTPS_PORT = 47984;
    public static final String FUNCTION_APPLIST = "applist";

    private final String baseUrlHttp;
    private final String baseUrlHttps;
    private final String uniqueId;
    private final X509Certificate serverCert;
    private final LimelightCryptoProvider cryptoProvider;
    /**
     * Not final: setAuthorization sets it after construction, and executePairingCommand reads it.
     * It is null until set.
     */
    private StreamSessionApi.Authorization authorization;

    public NvHTTP(ComputerDetails.AddressTuple address, int httpsPort, String uniqueId,
                  X509Certificate serverCert, LimelightCryptoProvider cryptoProvider) {
        // An address containing a colon is put in brackets, so the ":port" added after it is read
        // as the port and not as part of the address.
        String host = address.address.contains(":") ? "[" + address.address + "]" : address.address;
        this.baseUrlHttp = "http://" + host + ":" + address.port + "/";
        // 0 means no port is known, so the default HTTPS port is used.
        this.baseUrlHttps = "https://" + host + ":" + (httpsPort != 0 ? httpsPort : DEFAULT_HTTPS_PORT) + "/";
        this.uniqueId = uniqueId;
        this.serverCert = serverCert;
        this.cryptoProvider = cryptoProvider;
    }

    public NvHTTP(String address, int httpsPort, String uniqueId, X509Certificate serverCert,
                  LimelightCryptoProvider cryptoProvider) {
        // Delegates to the tuple form with the default HTTP port.
        this(new ComputerDetails.AddressTuple(address, DEFAULT_HTTP_PORT), httpsPort, uniqueId, serverCert, cryptoProvider);
    }

    /**
     * fastPolling shortens the timeouts in fetch to 1.5 s for connecting and 5 s for reading,
     * instead of 5 s and 15 s. With a stored host certificate the method asks over HTTPS first,
     * and any IOException there, such as a refused handshake or a non-200 status, makes it ask
     * again over HTTP. Errors on the HTTP request reach the caller.
     */
    public ComputerDetails getComputerDetails(boolean fastPolling) throws IOException, XmlPullParserException {
        String serverInfo = null;
        if (serverCert != null) {
            try {
                serverInfo = open(baseUrlHttps, "serverinfo", "", fastPolling);
            } catch (IOException e) {
                // The host no longer accepts this client's certificate; ask over HTTP.
            }
        }
        if (serverInfo == null) serverInfo = open(baseUrlHttp, "serverinfo", "", fastPolling);

        ComputerDetails details = new ComputerDetails();
        details.name = getXmlString(serverInfo, "hostname", true);
        // uuid and macAddress become null when their tags are absent; the other fields fall back
        // to "" instead.
        details.uuid = getXmlString(serverInfo, "uniqueid", false);
        details.macAddress = getXmlString(serverInfo, "mac", false);
        // A missing tag gives "", which parsePort turns into the default; for example, no
        // HttpsPort tag gives 47984.
        details.httpsPort = parsePort(getXmlString(serverInfo, "HttpsPort", true), DEFAULT_HTTPS_PORT);
        details.externalPort = parsePort(getXmlString(serverInfo, "ExternalPort", true), DEFAULT_HTTP_PORT);
        String game = getXmlString(serverInfo, "currentgame", true);
        // An empty currentgame is stored as "0", so "0" stands for no running game.
        details.runningGameId = game.isEmpty() ? "0" : game;
        // Without the host's certificate this client cannot reach it over HTTPS, so it is not usable as paired.
        details.pairState = serverCert != null && "1".equals(getXmlString(serverInfo, "PairStatus", true))
                ? PairingManager.PairState.PAIRED : PairingManager.PairState.NOT_PAIRED;
        // Reached only after a request answered with status 200.
        details.state = ComputerDetails.State.ONLINE;
        return details;
    }

    public PairingManager.PairState getPairState() throws IOException, XmlPullParserException {
        // Each call costs a full serverinfo request with the normal timeouts.
        return getComputerDetails(false).pairState;
    }

    public PairingManager getPairingManager() {
        // Each call returns a new PairingManager bound to this client and the same crypto
        // provider.
        return new PairingManager(this, cryptoProvider);
    }

    public void setAuthorization(StreamSessionApi.Authorization authorization) {
        this.authorization = authorization;
    }

    /** Sends a pairing phrase with the backend's authorization token, which can be spent only once. */
    public String executePairingCommand(String query) throws IOException, XmlPullParserException {
        if (authorization == null) throw new IOException("No pairing authorization");
        // The token is obtained before the request is made, with null where launch and resume pass
        // the app id.
        String token = authorization.consume("pair", null);
        // Only the token is URL-encoded; query is appended exactly as given. Pairing goes over
        // plain HTTP, so it needs no stored host certificate.
        return open(baseUrlHttp, "pair", query + "&authorization=" + URLEncoder.encode(token, "UTF-8"), false);
    }

    public void unpair() throws IOException {
        // The reply body is ignored; only open's status check decides success.
        open(baseUrlHttp, "unpair", "", false);
    }

    public boolean quitApp() throws IOException, XmlPullParserException {
        // Returns true only when the reply's cancel element reads 1. A non-200 status throws
        // instead of returning false.
        return "1".equals(getXmlString(open(baseUrlHttps, "cancel", "", false), "cancel", true));
    }

    /** Starts the app with the stream settings; the stream authorization is spent on it, once. */
    public boolean launchApp(StreamSessionApi.Authorization authorization, String appId, PreferenceConfiguration config,
                             boolean hdr) throws IOException, XmlPullParserException {
        String token = authorization.consume("launch", appId);
        // Example: appId 5, 1920x1080 at 60 fps, 20000 kbps, format "auto", host audio off and HDR
        // on give
        // appid=5&mode=1920x1080x60&bitrate=20000&videoFormat=auto&localAudioPlayMode=0&hdrMode=1&authorization=…
        // ; appId itself is not encoded.
        String xml = open(baseUrlHttps, "launch", "appid=" + appId + "&" + streamQuery(config)
                + "&hdrMode=" + (hdr ? 1 : 0) + "&authorization=" + URLEncoder.encode(token, "UTF-8"), false);
        // Succeeds only when gamesession reads 1. A missing element yields "" and so false.
        return "1".equals(getXmlString(xml, "gamesession", true));
    }

    /** Resumes the running app with the stream settings; the stream authorization is spent on it, once. */
    public boolean resumeApp(StreamSessionApi.Authorization authorization, String appId, PreferenceConfiguration config)
            throws IOException, XmlPullParserException {
        String token = authorization.consume("resume", appId);
        String xml = open(baseUrlHttps, "resume", "appid=" + appId + "&" + streamQuery(config)
                + "&authorization=" + URLEncoder.encode(token, "UTF-8"), false);
        // Sends the same settings as launch without hdrMode. Success is a resume element reading
        // 1.
        return "1".equals(getXmlString(xml, "resume", true));
    }

    private static String streamQuery(PreferenceConfiguration config) {
        // Values are inserted without encoding; videoFormat is the stored preference string as it
        // stands.
        return "mode=" + config.width + "x" + config.height + "x" + config.fps + "&bitrate=" + config.bitrate
                + "&videoFormat=" + config.videoFormat + "&localAudioPlayMode=" + (config.playHostAudio ? 1 : 0);
    }

    public String getAppListRaw() throws IOException {
        // Returns the XML only after open's status check; getAppListByReader turns it into NvApp
        // objects.
        return open(baseUrlHttps, FUNCTION_APPLIST, "", false);
    }

    public static String getContentString(ComputerDetails.AddressTuple address, int httpsPort, String uniqueId,
                                          X509Certificate serverCert, LimelightCryptoProvider cryptoProvider,
                                          String function) throws IOException, InterruptedException {
        // Thread.interrupted also clears the flag, so a cancelled worker stops here before any
        // connection is opened. The request always goes over HTTPS, so serverCert must be non-null
        // or pin throws.
        if (Thread.interrupted()) throw new InterruptedException();
        NvHTTP http = new NvHTTP(address, httpsPort, uniqueId, serverCert, cryptoProvider);
        return http.open(http.baseUrlHttps, function, "", false);
    }

    /**
     * Walks the parser's events and remembers the latest start-tag name. Text events fill name, id
     * or hdr according to that name, an App start tag resets all three, and an App end tag adds
     * one NvApp. An app lacking a field gets "" for it, and HDR is true only for the exact text 1.
     */
    public static List<NvApp> getAppListByReader(Reader reader) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(reader);
        List<NvApp> apps = new ArrayList<>();
        String tag = "", name = "", id = "", hdr = "";
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
                // Resets the fields, so values from the previous App never carry into the next
                // one.
                if ("App".equals(tag)) name = id = hdr = "";
            } else if (event == XmlPullParser.TEXT) {
                if ("AppTitle".equals(tag)) name = parser.getText().trim();
                else if ("ID".equals(tag)) id = parser.getText().trim();
                else if ("IsHdrSupported".equals(tag)) hdr = parser.getText().trim();
            } else if (event == XmlPullParser.END_TAG) {
                if ("App".equals(parser.getName())) apps.add(new NvApp(name, id, "1".equals(hdr)));
                // Cleared on every end tag, so whitespace text between elements is not credited to
                // a tag that has already closed.
                tag = "";
            }
        }
        return apps;
    }

    /** The text of the first such tag; "" (or null, when emptyIfMissing is false) when there is none. */
    public static String getXmlString(String xml, String tagName, boolean emptyIfMissing)
            throws IOException, XmlPullParserException {
        // Parses the whole string again on each call and returns the first matching element in
        // document order, at any depth.
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && tagName.equals(parser.getName())) {
                // nextText needs an element that holds only text; a child element inside it makes
                // it throw XmlPullParserException.
                return parser.nextText().trim();
            }
        }
        return emptyIfMissing ? "" : null;
    }

    /**
     * Any text that is not an int, including "" and null, returns fallback.
     */
    private static int parsePort(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private byte[] fetch(String base, String function, String query, boolean fast) throws IOException {
        // uniqueid is always the first parameter; a non-empty query follows after "&".
        URL url = new URL(base + function + "?uniqueid=" + uniqueId + (query.isEmpty() ? "" : "&" + query));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (connection instanceof HttpsURLConnection) pin((HttpsURLConnection) connection);
            connection.setConnectTimeout(fast ? 1500 : 5000);
            connection.setReadTimeout(fast ? 5000 : 15000);
            connection.setUseCaches(false);
            // Replies with status 400 or above are read from the error stream, so their XML body
            // still reaches open. A null stream means there was no body at all.
            try (InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (in == null) throw new IOException("No reply from host");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, and the loop ends on any result that is not
                // positive.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                return out.toByteArray();
            }
        } finally {
            // Runs in finally, so the connection is released even when setup or reading throws.
            connection.disconnect();
        }
    }

    /**
     * Only the root element is checked: nextTag skips the prolog and whitespace to the first start
     * tag and reads its attributes there. For example, a root with status_code 401 makes applist
     * throw an IOException naming 401 and the status_message. Parser errors are rethrown as
     * IOException, so callers handle a single failure type.
     */
    private String open(String base, String function, String query, boolean fast) throws IOException {
        String xml = new String(fetch(base, function, query, fast), StandardCharsets.UTF_8);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            parser.nextTag();
            String status = parser.getAttributeValue(null, "status_code");
            if (!"200".equals(status)) {
                throw new IOException(function + " failed: " + status + " " + parser.getAttributeValue(null, "status_message"));
            }
            return xml;
        } catch (XmlPullParserException e) {
            throw new IOException("Invalid reply from host", e);
        }
    }

    /** The app's cover image (PNG) from the host. */
    public byte[] getBoxArt(String appId) throws IOException {
        // Uses fetch and not open, because the body is image bytes and not XML; no status check is
        // made.
        return fetch(baseUrlHttps, "appasset", "appid=" + appId + "&AssetType=2&AssetIdx=0", false);
    }

    /** Presents the client certificate and accepts only the paired host certificate. */
    private void pin(HttpsURLConnection connection) throws IOException {
        // Without a stored host certificate no HTTPS request is attempted.
        if (serverCert == null) throw new IOException("Host is not paired");
        try {
            // An in-memory PKCS12 store holds the client key and certificate under an empty
            // password, so the key manager can present them in the handshake.
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(null, null);
            keys.setKeyEntry("client", cryptoProvider.getClientPrivateKey(), new char[0],
                    new X509Certificate[] {cryptoProvider.getClientCertificate()});
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, new char[0]);
            TrustManager pinned = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    throw new CertificateException("Client certificates are not accepted here");
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // Trust depends only on the leaf certificate being equal to the stored one;
                    // the rest of the chain is not looked at.
                    if (chain == null || chain.length == 0 || !chain[0].equals(serverCert)) {
                        throw new CertificateException("Host certificate does not match the paired one");
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // Empty, so no issuer is advertised; only the exact stored certificate passes.
                    return new X509Certificate[0];
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            // A null random source makes SSLContext use its default one.
            context.init(keyManagers.getKeyManagers(), new TrustManager[] {pinned}, null);
            connection.setSSLSocketFactory(context.getSocketFactory());
            // The host is trusted by its pinned certificate, which names no address.
            connection.setHostnameVerifier((hostname, session) -> true);
        } catch (GeneralSecurityException e) {
            // Key store and TLS setup errors are wrapped, so callers catch IOException only.
            throw new IOException(e);
        }
    }
}
