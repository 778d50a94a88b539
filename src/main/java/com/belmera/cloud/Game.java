/*
 * Runs the streaming screen for one app on one host. onCreate reads the host, port, app,
 * certificate and user extras and binds ComputerManagerService. Once the service connects,
 * startStream runs on the single worker thread: it marks the server-side session as playing, gets
 * a stream authorization, and launches or resumes the app on the host. It then passes control to
 * onStreamStarted on the UI thread, which sets up the renderers, starts billing through the binder
 * and subscribes to session events. Each way out goes through endStream, onBackPressed or quit,
 * and the ended flag lets only the first of them act.
 */
package com.belmera.cloud;

import android.app.PictureInPictureParams;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belmera.cloud.binding.PlatformBinding;
import com.belmera.cloud.binding.audio.StandInAudioRenderer;
import com.belmera.cloud.binding.video.StandInVideoRenderer;
import com.belmera.cloud.computers.ComputerManagerService;
import com.belmera.cloud.nvstream.av.audio.AudioRenderer;
import com.belmera.cloud.nvstream.av.video.VideoDecoderRenderer;
import com.belmera.cloud.nvstream.http.ComputerDetails;
import com.belmera.cloud.nvstream.http.LimelightCryptoProvider;
import com.belmera.cloud.nvstream.http.NvApp;
import com.belmera.cloud.nvstream.http.NvHTTP;
import com.belmera.cloud.nvstream.jni.MoonBridge;
import com.belmera.cloud.preferences.PreferenceConfiguration;
import com.belmera.cloud.ui.GameGestures;
import com.belmera.cloud.utils.AmnPrepaidMinute;
import com.belmera.cloud.utils.AmnSessionEventStream;
import com.belmera.cloud.utils.ServerHelper;
import com.belmera.cloud.utils.StreamSessionApi;
import com.belmera.cloud.utils.UiHelper;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stream screen. It records the session at the server as playing, authorizes the stream, has the host
 * start or resume the app, bills it by the minute through the host service and follows the session's
 * events. Back leaves the game resting on the host; quitting ends it.
 */
public class Game extends AppCompatActivity implements GameGestures {
    /**
     * Intent extra keys the caller fills in; an absent HttpsPort reads as 0, and absent HDR or
     * IS_SPECIAL_USER read as false.
     */
    public static final String EXTRA_HOST = "Host";
    public static final String EXTRA_HTTPS_PORT = "HttpsPort";
    public static final String EXTRA_APP_NAME = "AppName";
    public static final String EXTRA_APP_ID = "AppId";
    public static final String EXTRA_APP_HDR = "HDR";
    public static final String EXTRA_UNIQUEID = "UniqueId";
    public static final String EXTRA_PC_UUID = "UUID";
    public static final String EXTRA_SERVER_CERT = "ServerCert";
    public static final String EXTRA_IS_SPECIAL_USER = "IS_SPECIAL_USER";

    /**
     * A single thread, so the startup sequence and a later resting-status update run one after the
     * other, never at the same time.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public ComputerManagerService.ComputerManagerBinder managerBinder;
    public StreamSessionApi.Session streamSession;
    public AmnSessionEventStream sessionEvents;
    public VideoDecoderRenderer videoRenderer;
    public AudioRenderer audioRenderer;
    /**
     * streaming is true only from a successful renderer setup until stopStream; ended is set once
     * and blocks every later ending path.
     */
    public boolean streaming, ended, bound;
    private String host, appName, appId, pcUuid, uniqueId;
    private int httpsPort;
    private boolean hdr, isSpecialUser;
    private byte[] serverCert;
    private TextView statusText;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            managerBinder = (ComputerManagerService.ComputerManagerBinder) service;
            // Coming back to a resting game keeps it.
            managerBinder.cancelRestingTimer();
            // The network-bound startup leaves the UI thread here, after the binder is stored,
            // because onStreamStarted later uses it for billing.
            worker.execute(Game.this::startStream);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            managerBinder = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        Intent intent = getIntent();
        host = intent.getStringExtra(EXTRA_HOST);
        httpsPort = intent.getIntExtra(EXTRA_HTTPS_PORT, 0);
        appName = intent.getStringExtra(EXTRA_APP_NAME);
        appId = intent.getStringExtra(EXTRA_APP_ID);
        hdr = intent.getBooleanExtra(EXTRA_APP_HDR, false);
        uniqueId = intent.getStringExtra(EXTRA_UNIQUEID);
        pcUuid = intent.getStringExtra(EXTRA_PC_UUID);
        serverCert = intent.getByteArrayExtra(EXTRA_SERVER_CERT);
        isSpecialUser = intent.getBooleanExtra(EXTRA_IS_SPECIAL_USER, false);
        statusText = findViewById(R.id.tv_stream_status);
        statusText.setText("در حال آماده سازی " + appName + " . . .");
        findViewById(R.id.btn_quit).setOnClickListener(v -> quit());
        bound = bindService(new Intent(this, ComputerManagerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /** On the worker: session, authorization and the app on the host, then the stream on the UI thread. */
    private void startStream() {
        try {
            SharedPreferences prefs = StreamSessionApi.credentials(this);
            // -1 when no user is stored; this value goes as it is to proofBody and
            // setBillingResumeAllowed.
            int userId = prefs.getInt("user_id", -1);
            StreamSessionApi.Session current = StreamSessionApi.capture(this, host);
            // A null capture means there is no stored sign-in for this host, so the start fails
            // with a message.
            if (current == null) throw new IOException("اطلاعات ورود یافت نشد . لطفا دوباره وارد شوید .");
            // Only a session without an id is looked up or claimed; a claim reply without
            // session_id makes getString throw, and the start fails.
            if (current.id == null) {
                // The host's session at the server, or a new one for this game.
                StreamSessionApi.Session found = StreamSessionApi.lookup(current);
                current = found != null ? found
                        : current.withId(StreamSessionApi.claim(current, appId, appName).getString("session_id"));
            }
            // proof can be null, in which case a rejected status call below is rethrown as it is.
            JSONObject proof = AmnPrepaidMinute.proofBody(this, userId, appId, appName);
            StreamSessionApi.Session playing;
            try {
                playing = StreamSessionApi.status(current, "playing", appName, true, appId, proof);
            } catch (IOException rejected) {
                // A partly used minute the server no longer accepts is not resumed.
                if (proof == null) throw rejected;
                // With a proof, a rejected playing status is retried once without one; if the
                // retry also fails, the outer catch handles it.
                proof = null;
                playing = StreamSessionApi.status(current, "playing", appName, true, appId, null);
            }
            // Resuming billing is allowed only when the server accepted the proof; after the
            // fallback, proof is null and this writes false.
            ActiveSessionManager.setBillingResumeAllowed(this, userId, proof != null);
            // If the session cannot be stored for the current account, the start stops before any
            // authorization is requested.
            if (!StreamSessionApi.remember(this, playing)) throw new IOException("حساب کاربر تغییر کرده است .");
            streamSession = playing;

            LimelightCryptoProvider crypto = PlatformBinding.getCryptoProvider(this);
            StreamSessionApi.Authorization authorization = StreamSessionApi.authorize(playing, "stream",
                    crypto.getPemEncodedClientCertificate(), appId);
            // Without certificate bytes NvHTTP gets a null certificate; bytes that do not parse as
            // X.509 end the start in the outer catch.
            X509Certificate cert = serverCert == null ? null : (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(serverCert));
            NvHTTP http = new NvHTTP(host, httpsPort, uniqueId, cert, crypto);
            PreferenceConfiguration config = PreferenceConfiguration.readPreferences(this);
            // If the host reports this app as its running game, the app is resumed; any other
            // value, including none, leads to a launch with the HDR flag.
            boolean started = appId.equals(http.getComputerDetails(false).runningGameId)
                    ? http.resumeApp(authorization, appId, config) : http.launchApp(authorization, appId, config, hdr);
            if (!started) throw new IOException("اجرای بازی روی سرور انجام نشد .");
            // Saved only after the host has confirmed the start.
            ActiveSessionManager.saveActiveSession(this, appId, appName, pcUuid);
            // The token is read on the worker thread and is an empty string when none is stored.
            runOnUiThread(() -> onStreamStarted(config, prefs.getString("auth_token", "")));
        } catch (Exception e) {
            // Any failure in the chain ends the screen, with the exception message added to the
            // toast.
            runOnUiThread(() -> endStream("شروع بازی انجام نشد : " + e.getMessage()));
        }
    }

    private void onStreamStarted(PreferenceConfiguration config, String token) {
        // The user may have left while the worker ran; starting renderers then would outlive the
        // screen.
        if (ended || isFinishing()) return;
        videoRenderer = new StandInVideoRenderer(findViewById(R.id.stream_surface), appName);
        // Any nonzero setup result counts as failure; the size and frame rate come from the stream
        // preferences.
        if (videoRenderer.setup(0, config.width, config.height, config.fps) != 0) {
            // Where UiHelper's decoder notice reads it.
            SharedPreferences crashes = getSharedPreferences(UiHelper.DECODER_CRASH_PREFS, MODE_PRIVATE);
            // commit rather than apply writes the count to disk before finish runs.
            crashes.edit().putInt(UiHelper.CRASH_COUNT, crashes.getInt(UiHelper.CRASH_COUNT, 0) + 1).commit();
            endStream("پخش تصویر این بازی روی این دستگاه ممکن نیست .");
            return;
        }
        audioRenderer = new StandInAudioRenderer();
        // Two channels at 48000 Hz with 240 samples per frame, so each frame holds 240 / 48000 = 5
        // ms of audio.
        audioRenderer.setup(new MoonBridge.AudioConfiguration(2), 48000, 240);
        videoRenderer.start();
        audioRenderer.start();
        // Set before billing starts, so an endStream from the billing failure callback sees
        // streaming and stops billing.
        streaming = true;
        statusText.setText("");
        managerBinder.startGameSessionBilling(pcUuid, isSpecialUser, appId, streamSession,
                () -> endStream("پرداخت هزینه بازی ممکن نیست . بازی متوقف شد ."));
        try {
            sessionEvents = new AmnSessionEventStream("https://crm.example/api/amncloud/v1/stream/events?session_id="
                    + StreamSessionApi.encode(streamSession.id), token, (event, data) -> {
                if ("session_ended".equals(event)) runOnUiThread(() -> endStream("جلسه بازی پایان یافت ."));
            });
            sessionEvents.start();
        } catch (IOException e) {
            // If the event stream cannot be opened, the game ends after billing has started, and
            // endStream stops that billing because streaming is true.
            endStream(e.getMessage());
        }
    }

    private void stopStream() {
        // Cleared first, so endStream and onBackPressed treat the stream as no longer running.
        streaming = false;
        // Each part is null-checked because stopStream also runs from onDestroy, where startup may
        // never have reached the renderers.
        if (sessionEvents != null) sessionEvents.close();
        if (videoRenderer != null) videoRenderer.stop();
        if (audioRenderer != null) audioRenderer.stop();
    }

    /** Ends the stream screen with a message; the game's billing stops with it. */
    public void endStream(String message) {
        // Makes endStream act once, although startup errors, billing failure, session_ended and
        // quit can all call it.
        if (ended) return;
        ended = true;
        // Read before stopStream clears it, so billing is stopped only if it was started.
        boolean wasStreaming = streaming;
        stopStream();
        if (wasStreaming && managerBinder != null) {
            managerBinder.stopGameSessionBilling(pcUuid, isSpecialUser, false, streamSession);
        }
        if (message != null) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }

    /** Back leaves the game running on the host: the session rests, and ends after its minute unless resumed. */
    @Override
    public void onBackPressed() {
        // Before streaming or after the screen has ended, back works normally and leaves nothing
        // resting.
        if (!streaming || ended) {
            super.onBackPressed();
            return;
        }
        // Set so that an endStream arriving afterwards, such as from a session event, returns at
        // once without a toast or a billing stop.
        ended = true;
        StreamSessionApi.Session resting = streamSession;
        stopStream();
        // Unlike endStream, billing is not stopped here; the session goes to the binder's resting
        // timer, which onServiceConnected cancels when the screen opens again.
        managerBinder.startRestingTimer(pcUuid, resting);
        // The status update is queued on the worker; onDestroy's shutdown still lets an already
        // queued task run.
        worker.execute(() -> {
            try {
                StreamSessionApi.status(resting, "resting", appName, false);
            } catch (IOException e) {
                // A failed resting update is only logged; the screen closes either way.
                LimeLog.warning("Resting status not recorded: " + e.getMessage());
            }
        });
        finish();
    }

    private void quit() {
        ComputerDetails computer = managerBinder == null ? null : managerBinder.getComputer(pcUuid);
        // Without a binder or a known host, the screen closes without asking the user or telling
        // the host.
        if (computer == null) {
            endStream(null);
            return;
        }
        // After confirmation, ServerHelper.doQuit gets the app and the current session, and
        // endStream(null) then closes without a toast.
        UiHelper.displayQuitConfirmationDialog(this, () -> ServerHelper.doQuit(this, computer,
                new NvApp(appName, appId, hdr), managerBinder, streamSession, () -> endStream(null)), null);
    }

    @Override
    protected void onDestroy() {
        // Renderers and events are stopped even when the activity goes away without passing
        // through endStream.
        stopStream();
        // shutdown accepts no new tasks but does not interrupt a running or queued one.
        worker.shutdown();
        if (bound) unbindService(serviceConnection);
        super.onDestroy();
    }

    /**
     * Only writes the field; the caller must still apply the params to a window.
     */
    public static void setLayoutInDisplayCutoutMode(
            WindowManager.LayoutParams params, int layoutInDisplayCutoutMode) {
        // The value is one of the LayoutParams LAYOUT_IN_DISPLAY_CUTOUT_MODE_ constants; the field
        // exists from API 28.
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }

    /**
     * Returns a fresh builder on every call.
     */
    public static PictureInPictureParams.Builder createBuilder() {
        // PictureInPictureParams.Builder exists from API 26.
        return new PictureInPictureParams.Builder();
    }

    /**
     * Only writes the field; the caller must still apply the params to a window.
     */
    public static void setPreferredDisplayModeId(
            WindowManager.LayoutParams params, int preferredDisplayModeId) {
        // The value is a Display.Mode id; 0 means no preferred mode.
        params.preferredDisplayModeId = preferredDisplayModeId;
    }
}
