/*
 * Starts and stops game streams on hosts, and checks network reachability for the user. Every
 * start ends in doStart on the UI thread, which builds the Game intent from the host and app.
 * startOnClaimedServer first claims a server from StreamSessionApi, then adds and pairs it through
 * the ComputerManagerBinder. startOnComputer uses a host that is already known. Both then go
 * through startMatchingApp to find the wanted app in the host's list. doQuit asks the host to
 * quit, then ends the service session and clears local session state. Network work always runs on
 * a new thread, and results come back through runOnUiThread, onError or a dialog.
 */
package com.belmera.cloud.utils;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.belmera.cloud.ActiveSessionManager;
import com.belmera.cloud.Game;
import com.belmera.cloud.binding.PlatformBinding;
import com.belmera.cloud.computers.ComputerManagerService;
import com.belmera.cloud.nvstream.http.ComputerDetails;
import com.belmera.cloud.nvstream.http.NvApp;
import com.belmera.cloud.nvstream.http.NvHTTP;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.cert.CertificateEncodingException;

public abstract class ServerHelper {
    /**
     * Worker-thread callers rely on this throwing instead of returning null, so a host with no
     * active address ends in their failure path with this message.
     */
    public static String getCurrentAddressFromComputer(ComputerDetails computer) throws IOException {
        if (computer.activeAddress == null) throw new IOException("No known address for " + computer.name);
        return computer.activeAddress.address;
    }

    public static Intent createStartIntent(Activity parent, NvApp app, ComputerDetails computer,
                                           ComputerManagerService.ComputerManagerBinder managerBinder) {
        // Reads computer.activeAddress without a null check; doStart calls this only after
        // confirming the address is set.
        Intent intent = new Intent(parent, Game.class);
        intent.putExtra(Game.EXTRA_HOST, computer.activeAddress.address);
        intent.putExtra(Game.EXTRA_HTTPS_PORT, computer.httpsPort);
        intent.putExtra(Game.EXTRA_APP_NAME, app.getAppName());
        intent.putExtra(Game.EXTRA_APP_ID, app.getAppId());
        intent.putExtra(Game.EXTRA_APP_HDR, app.isHdrSupported());
        intent.putExtra(Game.EXTRA_UNIQUEID, managerBinder.getUniqueId());
        intent.putExtra(Game.EXTRA_PC_UUID, computer.uuid);
        intent.putExtra(Game.EXTRA_IS_SPECIAL_USER, parent.getIntent().getBooleanExtra("IS_SPECIAL_USER", false));
        try {
            // The certificate is optional: with no cert, or on an encoding failure, the intent is
            // still returned, just without EXTRA_SERVER_CERT.
            if (computer.serverCert != null) intent.putExtra(Game.EXTRA_SERVER_CERT, computer.serverCert.getEncoded());
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return intent;
    }

    /** Opens the stream screen for that app on that host. */
    public static void doStart(Activity parent, NvApp app, ComputerDetails computer,
                               ComputerManagerService.ComputerManagerBinder managerBinder) {
        // An offline host, or one with no active address, never reaches createStartIntent, which
        // would otherwise dereference the missing address.
        if (computer.state == ComputerDetails.State.OFFLINE || computer.activeAddress == null) {
            Toast.makeText(parent, "سیستم آفلاین است .", Toast.LENGTH_SHORT).show();
            return;
        }
        parent.startActivity(createStartIntent(parent, app, computer, managerBinder));
    }

    /**
     * Quits the game on the host, ends the session at the server, stops its billing and clears the local
     * session, then reports the result; onQuit, if given, runs on the UI thread after a quit.
     */
    public static void doQuit(final Activity parent, final ComputerDetails computer, final NvApp app,
                              final ComputerManagerService.ComputerManagerBinder managerBinder,
                              final StreamSessionApi.Session session, final Runnable onQuit) {
        Toast.makeText(parent, "در حال پایان بازی . . .", Toast.LENGTH_SHORT).show();
        // The host request and the session calls block, so they run on a new thread, and every UI
        // change goes back through runOnUiThread.
        new Thread(() -> {
            String message;
            boolean quit = false;
            try {
                NvHTTP http = new NvHTTP(getCurrentAddressFromComputer(computer), computer.httpsPort,
                        managerBinder.getUniqueId(), computer.serverCert, PlatformBinding.getCryptoProvider(parent));
                quit = http.quitApp();
                // The service session is terminated and marked quit only when the host confirmed
                // the quit and a session with an id exists. If terminate or status throws after
                // the host quit, quit stays true, so the cleanup below still runs while the
                // failure message is shown.
                if (quit && session != null && session.id != null) {
                    StreamSessionApi.terminate(session);
                    StreamSessionApi.status(session, "quit", null, false);
                }
                message = quit ? "بازی با موفقیت بسته شد ." : "بستن بازی انجام نشد .";
            } catch (Exception e) {
                message = "بستن بازی انجام نشد : " + e.getMessage();
            }
            final boolean done = quit;
            final String result = message;
            parent.runOnUiThread(() -> {
                // Local state is cleared only after a confirmed quit; a failed quit leaves
                // billing, session and host state as they were and only shows the message.
                if (done) {
                    // A public server (a regular user's) is forgotten with its game; a dedicated host stays.
                    managerBinder.stopGameSessionBilling(computer.uuid,
                            parent.getIntent().getBooleanExtra("IS_SPECIAL_USER", true), true, session);
                    // Billing, the active session and the StreamSessionApi record are all cleared
                    // before onQuit runs, so onQuit sees no active session.
                    ActiveSessionManager.clearActiveSession(parent);
                    if (session != null) StreamSessionApi.clear(parent, session);
                    managerBinder.invalidateStateForComputer(computer.uuid);
                    if (onQuit != null) onQuit.run();
                }
                Toast.makeText(parent, result, Toast.LENGTH_LONG).show();
            });
        }).start();
    }

    /**
     * Claims a server for the wanted game at the service, adds it through the host service, pairs with it
     * when needed, finds the game's app on it and starts it. Runs the network part on a worker; failures are
     * reported with onError on the UI thread.
     */
    public static void startOnClaimedServer(final Activity parent, final ComputerManagerService.ComputerManagerBinder managerBinder,
                                            final NvApp wanted, final java.util.function.Consumer<String> onError) {
        new Thread(() -> {
            try {
                android.content.SharedPreferences prefs = StreamSessionApi.credentials(parent);
                // The claim uses a session with the stored user id and token but no server id yet;
                // missing credentials fall back to -1 and null.
                StreamSessionApi.Session anonymous = new StreamSessionApi.Session(prefs.getInt("user_id", -1),
                        prefs.getString("auth_token", null), "", null);
                // The response must carry a server object and a session_id. A missing key throws
                // JSONException, which reaches onError like any other failure.
                JSONObject claim = StreamSessionApi.claim(anonymous, wanted.getAppId(), wanted.getAppName());
                JSONObject server = claim.getJSONObject("server");
                StreamSessionApi.Session session = new StreamSessionApi.Session(anonymous.userId, anonymous.authToken,
                        server.getString("ip"), claim.getString("session_id"));
                // When remember returns false, the start is aborted before any host is added.
                if (!StreamSessionApi.remember(parent, session)) throw new IOException("حساب کاربر تغییر کرده است .");
                ComputerDetails details = new ComputerDetails();
                // The port falls back to NvHTTP.DEFAULT_HTTP_PORT when the server object has none.
                details.manualAddress = new ComputerDetails.AddressTuple(session.serverIp, server.optInt("port", NvHTTP.DEFAULT_HTTP_PORT));
                if (!managerBinder.addComputerBlocking(details)) throw new IOException("سرور بازی در دسترس نیست .");
                // The lookup uses details.uuid as it stands after the blocking add.
                ComputerDetails computer = managerBinder.getComputer(details.uuid);
                if (computer.pairState != com.belmera.cloud.nvstream.http.PairingManager.PairState.PAIRED) {
                    // No certificate is passed because none is held before pairing; pair receives
                    // the claimed session.
                    com.belmera.cloud.nvstream.http.PairingManager pairing = new NvHTTP(session.serverIp, computer.httpsPort,
                            managerBinder.getUniqueId(), null, PlatformBinding.getCryptoProvider(parent)).getPairingManager();
                    if (pairing.pair(session) != com.belmera.cloud.nvstream.http.PairingManager.PairState.PAIRED) {
                        throw new IOException("اتصال به سرور بازی انجام نشد .");
                    }
                    // The paired certificate is set on the host record, its state is invalidated,
                    // and the record is added again with the new certificate.
                    computer.serverCert = pairing.getPairedCert();
                    managerBinder.invalidateStateForComputer(computer.uuid);
                    managerBinder.addComputerBlocking(computer);
                }
                // Passing false always fetches a fresh list from the host rather than any cached
                // one, since the record was just added.
                startMatchingApp(parent, managerBinder, computer, wanted, false);
            } catch (Exception e) {
                // Every failure, including the IOException texts above, reaches the caller only as
                // its message, on the UI thread.
                parent.runOnUiThread(() -> onError.accept(e.getMessage()));
            }
        }).start();
    }

    /** Starts the wanted game's app on a known host, found in its app list. */
    public static void startOnComputer(final Activity parent, final ComputerManagerService.ComputerManagerBinder managerBinder,
                                       final ComputerDetails computer, final NvApp wanted,
                                       final java.util.function.Consumer<String> onError) {
        new Thread(() -> {
            try {
                startMatchingApp(parent, managerBinder, computer, wanted, true);
            } catch (Exception e) {
                parent.runOnUiThread(() -> onError.accept(e.getMessage()));
            }
        }).start();
    }

    /** Blocking: finds the wanted game in the host's app list (the cached one if allowed) and starts it. */
    private static void startMatchingApp(Activity parent, ComputerManagerService.ComputerManagerBinder managerBinder,
                                         ComputerDetails computer, NvApp wanted, boolean cachedList) throws Exception {
        // Example: with cachedList true and rawAppList set, that string is parsed. With cachedList
        // false, or no stored list, a fresh raw list is fetched, which throws IOException if the
        // host has no active address.
        String appList = cachedList && computer.rawAppList != null ? computer.rawAppList
                : new NvHTTP(getCurrentAddressFromComputer(computer), computer.httpsPort, managerBinder.getUniqueId(),
                computer.serverCert, PlatformBinding.getCryptoProvider(parent)).getAppListRaw();
        // Matching is left to AmnGameMatcher.amnFindMatch over the parsed list; null means no app
        // matched.
        NvApp app = AmnGameMatcher.amnFindMatch(NvHTTP.getAppListByReader(new java.io.StringReader(appList)), wanted);
        if (app == null) throw new IOException("این بازی روی سرور پیدا نشد .");
        // doStart shows toasts and starts an activity, so it is posted to the UI thread, and its
        // offline check still applies here.
        parent.runOnUiThread(() -> doStart(parent, app, computer, managerBinder));
    }

    /** Checks that the service and the user's host answer, and says so in a dialog. */
    public static void doNetworkTest(final Activity parent) {
        Toast.makeText(parent, "در حال بررسی اتصال شبکه . . .", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            StringBuilder report = new StringBuilder();
            String hostIp = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(
                        "https://backend.example/api/amncloud/v1/get-server-info?action=dedicated-access").openConnection();
                android.content.SharedPreferences prefs = StreamSessionApi.credentials(parent);
                connection.setRequestProperty("Authorization", "Bearer " + prefs.getString("auth_token", ""));
                // Connect and read may each take up to five seconds, so the service step can wait
                // roughly ten seconds.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                int code = connection.getResponseCode();
                // A non-200 code is reported with its number, and the body is not read.
                report.append(code == 200 ? "اتصال به سرویس : برقرار است ." : "اتصال به سرویس : خطا (" + code + ")");
                if (code == 200) {
                    // The \\A delimiter makes next() return the whole body as one token.
                    String body = new java.util.Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                    // The host address sits at dedicated_access.server.ip; a missing level
                    // anywhere leaves hostIp null, and the host check is skipped.
                    JSONObject server = new JSONObject(body).optJSONObject("dedicated_access");
                    server = server == null ? null : server.optJSONObject("server");
                    if (server != null) hostIp = server.optString("ip", null);
                }
                connection.disconnect();
            } catch (Exception e) {
                // Any failure in the service step adds the unreachable line; the host probe then
                // runs only if an ip had already been read.
                report.append("اتصال به سرویس : برقرار نیست .");
            }
            if (hostIp != null) {
                // A plain TCP connect to NvHTTP.DEFAULT_HTTP_PORT with a five-second timeout;
                // try-with-resources closes the socket either way.
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(hostIp, NvHTTP.DEFAULT_HTTP_PORT), 5000);
                    report.append("\nاتصال به سیستم میزبان : برقرار است .");
                } catch (IOException e) {
                    report.append("\nاتصال به سیستم میزبان : برقرار نیست .");
                }
            }
            // The report has one line for the service and, when a host address was found, a second
            // line for the host.
            Dialog.displayDialog(parent, "بررسی اتصال شبکه", report.toString(), false);
        }).start();
    }
}
