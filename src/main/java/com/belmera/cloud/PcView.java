/*
 * Home screen that reads the stored login from encrypted preferences, asks the backend whether the
 * user has a dedicated streaming host, registers that host with the bound computer-manager
 * service, pairs with it when needed and opens its game list. It also fetches the home content
 * (game rows filtered by age rating, slider, two ad banners, featured game). The flags
 * isSpecialUser, dedicatedAvailable, dedicatedServerIp, apiServerUuid and isSetupInProgress are
 * shared by the background executors and the UI thread. Startup runs onCreate, then
 * completeOnCreate, then initializeViews, then bindService. onServiceConnected then starts the
 * setup, and successful setup starts polling, whose updates reach the grid through updateComputer.
 */
package com.belmera.cloud;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;
import androidx.viewpager2.widget.ViewPager2;

import com.belmera.cloud.binding.PlatformBinding;
import com.belmera.cloud.binding.crypto.AndroidCryptoProvider;
import com.belmera.cloud.computers.ComputerManagerService;
import com.belmera.cloud.games.AllGamesActivity;
import com.belmera.cloud.games.Game;
import com.belmera.cloud.games.GameDetailsActivity;
import com.belmera.cloud.games.GamesSliderAdapter;
import com.belmera.cloud.games.MainSliderAdapter;
import com.belmera.cloud.grid.PcGridAdapter;
import com.belmera.cloud.grid.assets.DiskAssetLoader;
import com.belmera.cloud.nvstream.http.ComputerDetails;
import com.belmera.cloud.nvstream.http.NvApp;
import com.belmera.cloud.nvstream.http.NvHTTP;
import com.belmera.cloud.nvstream.http.PairingManager;
import com.belmera.cloud.nvstream.wol.WakeOnLanSender;
import com.belmera.cloud.preferences.GlPreferences;
import com.belmera.cloud.preferences.PreferenceConfiguration;
import com.belmera.cloud.preferences.StreamSettings;
import com.belmera.cloud.ui.AdapterFragment;
import com.belmera.cloud.ui.AdapterFragmentCallbacks;
import com.belmera.cloud.utils.AmnGameAgePolicy;
import com.belmera.cloud.utils.AmnLoginAccess;
import com.belmera.cloud.utils.Dialog;
import com.belmera.cloud.utils.PendingTransactionManager;
import com.belmera.cloud.utils.ServerHelper;
import com.belmera.cloud.utils.ShortcutHelper;
import com.belmera.cloud.utils.StreamSessionApi;
import com.belmera.cloud.utils.UiHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The activity hosts the grid fragment through AdapterFragmentCallbacks and receives slider clicks
 * through MainSliderAdapter's listener. The grid only ever holds the single dedicated host that
 * setup registered.
 */
public class PcView extends FragmentActivity implements AdapterFragmentCallbacks, MainSliderAdapter.OnSliderItemClickListener {
    /**
     * Shared Glide options for the banners, the featured icon and preloadImages. RGB_565 stores
     * two bytes per pixel instead of four. Because the preloads use the same options and signature
     * as the on-screen loads, their cache entries can be reused when the views bind.
     */
    public static final RequestOptions GLIDE_COMMON_OPTS = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .dontAnimate()
            .format(DecodeFormat.PREFER_RGB_565)
            .disallowHardwareConfig();


    /**
     * Carries only sliderRunnable, so removing the slider callbacks never touches the other posted
     * work.
     */
    public final Handler sliderHandler = new Handler(Looper.getMainLooper());
    /**
     * Carries dedicatedAccessPoll, adapterUpdateRunnable and flushUpdatesRunnable. All three
     * therefore run on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Static, so both lists outlive the activity instance and configuration changes. The game
     * adapters and the all-games intents read them. Only the UI-thread block in fetchUiElements
     * replaces their contents.
     */
    public static ArrayList<Game> gameList = new ArrayList<>();
    public static ArrayList<Game> vipGameList = new ArrayList<>();
    public View vipGamesSection;
    public RecyclerView vipGamesRecyclerView;
    public GamesSliderAdapter vipGamesAdapter;
    public View initial_loading_container;
    public TextView initial_status_text;
    public View banner_error_container;
    public View main_content_scrollview;

    public RecyclerView gamesRecyclerView;

    public GamesSliderAdapter gamesAdapter;
    public TextView tvShowAllGames;
    public TextView tvShowAllNewGames;
    public ImageView adBannerHome1;
    public ImageView adBannerHome2;
    public View adBannerHome1Container;
    public View adBannerHome2Container;
    /**
     * Coalescing flag for scheduleAdapterUpdate. While it is true, further updates add no new
     * post, so many updates in one loop pass cause one notifyDataSetChanged.
     */
    public boolean adapterUpdateScheduled = false;
    public final Runnable adapterUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared before notifying, so an update that arrives during or after this run
            // schedules a fresh post instead of being lost.
            adapterUpdateScheduled = false;
            if(pcGridAdapter!=null){
                pcGridAdapter.notifyDataSetChanged();
            }
            showMainContent();
        }
    };
    /**
     * Holds the latest polled details for each uuid. A newer update for the same uuid overwrites
     * an older one that has not been flushed yet. It is concurrent because the polling listener
     * writes it and the main thread drains it.
     */
    public final ConcurrentHashMap<String, ComputerDetails> pendingUpdateMap = new ConcurrentHashMap<>();
    /**
     * Each new polled update cancels the pending flush and reposts it. The flush therefore runs 32
     * ms after the last update of a burst, not once per update.
     */
    private static final long UPDATE_BATCH_DELAY_MS = 32;
    public final Runnable flushUpdatesRunnable = new Runnable() {
        @Override
        public void run() {
            if(!pendingUpdateMap.isEmpty()){
                // ConcurrentHashMap key-set iteration is weakly consistent, so removing entries
                // while iterating does not throw. remove returns the value atomically, and the
                // null check skips a key that is already gone.
                for(String u:pendingUpdateMap.keySet()){
                    ComputerDetails d = pendingUpdateMap.remove(u);
                    if(d!=null)updateComputer(d);
                }
            }
        }
    };
    private static final String TAG = "PcView";

    /**
     * Keys into the encrypted preferences. A user id of -1 or a null token counts as logged out
     * everywhere in this class.
     */
    private static final String PREF_USER_ID = "user_id";
    private static final String PREF_AUTH_TOKEN = "auth_token";

    public ComputerManagerService.ComputerManagerBinder managerBinder;
    /**
     * freezeUpdates makes the polling listener drop updates once stop is requested. runningPolling
     * keeps startPolling from being called twice. inForeground is set in onCreate and onResume and
     * cleared in onPause.
     */
    public boolean freezeUpdates, runningPolling, inForeground;
    public PcGridAdapter pcGridAdapter;
    public ShortcutHelper shortcutHelper;
    public ContextMenu dedicatedContextMenu;
    /**
     * Set once by completeOnCreate. Configuration changes and onDestroy use it to know that views
     * exist and that the service was bound.
     */
    public boolean completeOnCreateCalled;
    public CircleImageView profileButton;
    public ViewPager2 mainSlider;
    /** The page callback setupMainSlider registered last, unregistered before it registers another. */
    private ViewPager2.OnPageChangeCallback sliderPageCallback;
    public ProgressBar loadingIndicator;
    public TextView statusTextView;
    public Button retryButton;

    /**
     * Volatile because both the background executor and the UI thread read and write it.
     * attemptInitialSetup refuses to start while it is true, and refreshUiState and the access
     * poll stay idle meanwhile.
     */
    public volatile boolean isSetupInProgress = false;
    /**
     * The uuid under which the manager service stores the dedicated host. Null means no host is
     * registered. Polling updates, grid clicks and updateDedicatedAccessUi are all filtered by it.
     */
    public String apiServerUuid = null;
    public ImageButton settingsButton;
    /**
     * Set when the backend reports the account as assigned to a dedicated host. Written by the
     * setup thread and by refreshDedicatedAccess, so it is volatile.
     */
    public volatile boolean isSpecialUser = false;
    /**
     * True only when the host is assigned, reported available and has a server object.
     * updateComputer and the context menu show nothing while it is false.
     */
    public volatile boolean dedicatedAvailable = false;
    public volatile String dedicatedServerIp = null;
    public interface DedicatedAccessCallback {
        void onAvailable(JSONObject server);
    }
    public interface PlayerCheckCallback {
        void onResult(int webUserId, int streamingUserId);
    }
    /**
     * Number of refreshDedicatedAccess requests still in flight. It is incremented by the caller
     * and decremented in the UI-thread result handler. Every shown caller runs on the main thread,
     * so a plain int suffices.
     */
    public int dedicatedAccessPendingRequests = 0;
    /**
     * Bumped in onPause and onDestroy. Any access response that captured an older value is
     * discarded when it arrives.
     */
    public int dedicatedAccessGeneration = 0;
    /**
     * Each dedicated-access request, from setup or from refresh, takes the next id. Only the
     * response carrying the current id is applied, so a newer request from either path makes older
     * answers stale.
     */
    public final java.util.concurrent.atomic.AtomicInteger dedicatedAccessRequest = new java.util.concurrent.atomic.AtomicInteger();
    /**
     * Rechecks dedicated access every 10 s while in the foreground. It skips the check during
     * setup but still reposts. After a pause it returns without reposting, and onPause also
     * removes it.
     */
    public final Runnable dedicatedAccessPoll = new Runnable() {
        @Override
        public void run() {
            if (!inForeground) return;
            if (!isSetupInProgress) refreshDedicatedAccess(null);
            mainHandler.postDelayed(this, 10000L);
        }
    };
    public RelativeLayout featuredGameCard;
    public ImageView featuredIcon;
    public TextView featuredTitle;
    public TextView featuredCategories;
    private static final String PREFS_GAME_FILTER = "amn_game_filter_prefs";
    private static final String PREF_VERIFIED_AGE_RATING = "user_verified_age_rating";
    private static final String PREF_AGE_VERIFICATION_STATUS = "user_age_verification_status";
    private static final String PREF_EFFECTIVE_AGE_RATING = "user_effective_age_rating";
    private static final String PREF_SHOW_SPECIAL_GAMES = "show_special_games";

    /**
     * One main-slider entry. An empty link makes onSliderItemClick try the dedicated host instead
     * of opening a browser.
     */
    public static class SliderItem {
        public com.belmera.cloud.games.Game.ImageUrlCollection image;
        public String link;
    }

    /**
     * Single-thread executor with an unbounded queue, so setup, pairing, unpairing, wake-on-LAN,
     * preloads and UI refreshes run one at a time in submission order. A slow setup request delays
     * a later pair. DiscardPolicy drops tasks submitted after shutdown instead of throwing.
     */
    public final ExecutorService backgroundExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), r -> {
        Thread t = new Thread(r, "PcView-Background");
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    }, new ThreadPoolExecutor.DiscardPolicy());

    /**
     * Second single-thread executor, for the UI-elements fetch, dedicated-access checks, the
     * player check and the app-list lookup. It lets these requests proceed while the background
     * executor is blocked in setup or pairing.
     */
    public final ExecutorService networkExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), r -> {
        Thread t = new Thread(r, "PcView-Network");
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    }, new ThreadPoolExecutor.DiscardPolicy());
    /**
     * Process-wide encrypted preferences, created lazily by getSecurePrefs. It is volatile because
     * the double-checked locking there needs it.
     */
    public static volatile SharedPreferences securePrefsInstance = null;
    /**
     * The advanced settings mode from the backend. A value above 0 makes the settings button fully
     * opaque and clickable. It is persisted under the same key so initializeViews can restore it
     * before the next response.
     */
    public int currentSettingsMode = 0;
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The wait and the crypto setup go to the background executor because waitForReady
            // blocks. Getting the client certificate here means a crypto failure shows up before
            // any pairing is attempted.
            Log.d(TAG, "Service Connected");
            final ComputerManagerService.ComputerManagerBinder localBinder = (ComputerManagerService.ComputerManagerBinder) binder;
            managerBinder = localBinder;
            backgroundExecutor.execute(() -> {
                localBinder.waitForReady();
                try {
                    AndroidCryptoProvider crypto = (AndroidCryptoProvider) PlatformBinding.getCryptoProvider(PcView.this);
                    if (crypto == null) throw new IOException("Crypto Provider null!");
                    crypto.getClientCertificate();
                } catch (Exception crypE) {
                    Log.e(TAG, "Crypto init error", crypE);
                    runOnUiThread(() -> handleSetupError("خطای داخلی"));
                    return;
                }

                // A first connection with no registered host runs the full setup. Otherwise, as on
                // a reconnection or while setup is already running, it only refreshes the home
                // content, reapplies the known uuid and restarts polling.
                if (apiServerUuid == null && !isSetupInProgress) {
                    Log.d(TAG, "No known server, attempting initial setup.");
                    attemptInitialSetup();
                } else {
                    Log.d(TAG, "Skipping initial setup on service connect. UUID: "+apiServerUuid+", InProgress: "+isSetupInProgress);
                    fetchUiElements();
                    if(apiServerUuid != null && gamesAdapter != null) runOnUiThread(()->gamesAdapter.setServerUuid(apiServerUuid));
                    if(apiServerUuid != null && inForeground) startComputerUpdates();
                    runOnUiThread(PcView.this::showMainContent);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, "Service disconnected");
            // Polling is stopped before the binder reference is dropped, because
            // stopComputerUpdates needs the binder. Resetting the uuid and the flag makes the next
            // connection run setup again.
            stopComputerUpdates(false);
            managerBinder = null;
            isSetupInProgress = false;
            apiServerUuid = null;
            runOnUiThread(PcView.this::showMainContent);
        }
    };
    public final Runnable sliderRunnable = new Runnable() {
        @Override
        public void run() {
            // Advances one page and wraps after the last one. For example, with four items and
            // page 3 current, next is 4, which is at least 4, so it becomes 0. It does not repost
            // itself: the page-change callback from setupMainSlider restarts the 5 s timer.
            if (mainSlider != null && mainSlider.getAdapter() != null) {
                int currentItem = mainSlider.getCurrentItem();
                int nextItem = currentItem + 1;
                if (nextItem >= mainSlider.getAdapter().getItemCount()) {
                    nextItem = 0;
                }
                mainSlider.setCurrentItem(nextItem, true);
            }
        }
    };

    /**
     * Full setup: check the preconditions, then, on the background thread, check the network, read
     * the credentials, ask the backend for dedicated access, register the host with the service,
     * and either open its game list or pair. Every exit path clears isSetupInProgress, directly or
     * through handleSetupError or the logout.
     */
    public final void attemptInitialSetup() {
        if (isSetupInProgress) {
            Log.d(TAG, "Setup already in progress, skipping attempt.");
            return;
        }
        if (managerBinder == null) {
            Log.e(TAG, "Attempting setup but managerBinder is null!");
            handleSetupError("سرویس هنوز آماده نیست");
            return;
        }
        isSetupInProgress = true;
        // Captures the pause generation and takes a request id, so the response can be checked for
        // staleness before it changes any shared flag.
        final int dedicatedAccessSnapshot = dedicatedAccessGeneration;
        final int dedicatedAccessCallId = dedicatedAccessRequest.incrementAndGet();
        runOnUiThread(() -> showLoadingUI("در حال اتصال به سرویس ابری . . ."));
        backgroundExecutor.execute(() -> {
            // Without a network it shows an error and clears the flag, and sends no request.
            if (!isNetworkAvailable()) {
                Log.w(TAG, "Network unavailable during setup attempt.");
                runOnUiThread(() -> {
                    try {
                        handleSetupError(getString(R.string.error_no_internet));
                    } catch (Resources.NotFoundException e) {
                        handleSetupError("لطفا اتصال اینترنت خود را بررسی کنید !");
                    }
                });
                isSetupInProgress = false;
                return;
            }
            SharedPreferences prefs = getSecurePrefs();
            // getSecurePrefs has already shown a toast on failure, so this path only releases the
            // setup flag.
            if (prefs == null) {
                isSetupInProgress = false;
                return;
            }

            int userId = prefs.getInt(PREF_USER_ID, -1);
            String token = prefs.getString(PREF_AUTH_TOKEN, null);
            // Missing credentials send the user back to the login screen. logoutUser clears the
            // setup flag on the UI thread.
            if (userId == -1 || token == null) {
                Log.e(TAG, "Credentials not found.");
                runOnUiThread(() -> handleSetupError("اطلاعات ورود نامعتبر"));
                logoutUser();
                return;
            }

            final String GET_SERVER_URL = "https://crm.example/api/amncloud/v1/get-server-info";
            HttpURLConnection urlConnection = null;
            // Defaults apply when the server object lacks fields. apiPort becomes the connection
            // address port, and httpPort is stored as externalPort.
            String serverIp = null, serverName = "StreamHost", source = "";
            boolean useApiServer = false;
            int apiPort = NvHTTP.DEFAULT_HTTP_PORT, httpPort = NvHTTP.DEFAULT_HTTP_PORT, httpsPort = NvHTTP.DEFAULT_HTTPS_PORT;
            String statusMsg = null;
            try {
                URL url = new URL(GET_SERVER_URL+"?action=dedicated-access");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Authorization", "Bearer " + token);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);
                // The status code is read first. readResponse then picks the normal or the error
                // stream based on it, so error bodies can be parsed below.
                int code = urlConnection.getResponseCode();
                String resp = readResponse(urlConnection);
                // A 200 with success false ends this block without enabling useApiServer. The busy
                // and no-server codes only set a toast message, while any other code is reported
                // as an error.
                if (code == 200 && !resp.isEmpty()) {
                    JSONObject json = new JSONObject(resp);
                    if (!json.optBoolean("success", false)) {
                        String code_status = json.optString("code");
                        if ("all_servers_busy".equals(code_status) || "no_active_servers".equals(code_status)) {
                            Log.w(TAG, "All servers are busy or no servers active. Loading UI without a server.");
                            statusMsg = json.optString("message", "سرورها در دسترس نیستند");
                        } else {
                            handleApiErrorResponse(json);
                        }
                    } else {
                        // A newer request, a pause or an account change makes this response stale
                        if (!inForeground || dedicatedAccessSnapshot != dedicatedAccessGeneration || dedicatedAccessCallId != dedicatedAccessRequest.get() || prefs.getInt(PREF_USER_ID,-1)!=userId || !token.equals(prefs.getString(PREF_AUTH_TOKEN,null))) {
                            isSetupInProgress = false;
                            fetchUiElements();
                            return;
                        }
                        // For example, assigned true and available false give isSpecialUser true
                        // and dedicatedAvailable false. The server is then replaced by NULL and
                        // the source by check_only, so the generic parsing below sees no server
                        // and the setup ends at the main-UI-only branch.
                        JSONObject dedicatedAccess = json.optJSONObject("dedicated_access");
                        JSONObject server = dedicatedAccess != null ? dedicatedAccess.optJSONObject("server") : null;
                        isSpecialUser = dedicatedAccess != null && dedicatedAccess.optBoolean("assigned", false);
                        dedicatedAvailable = isSpecialUser && dedicatedAccess != null && dedicatedAccess.optBoolean("available", false) && server != null;
                        dedicatedServerIp = server != null ? server.optString("ip", null) : null;
                        // JSONObject.NULL is not a JSONObject, so optJSONObject("server") below
                        // returns null for it.
                        json.put("server", dedicatedAvailable ? server : JSONObject.NULL);
                        json.put("source", dedicatedAvailable ? "dedicated" : "check_only");
                        runOnUiThread(this::updateDedicatedAccessUi);
                        currentSettingsMode = json.optInt("advanced_settings_mode", 0);
                        Log.d(TAG, "API Success. Settings Mode: " + currentSettingsMode);
                        // Persisted so initializeViews can restore the button state on the next
                        // launch or recreation before this request answers.
                        prefs.edit().putInt("advanced_settings_mode", currentSettingsMode).apply();
                        runOnUiThread(() -> {
                            if (settingsButton != null) {
                                settingsButton.setVisibility(View.VISIBLE);
                                settingsButton.setAlpha(currentSettingsMode > 0 ? 1.0f : 0.5f);
                            }
                        });
                        // After the rewrite above, a server object is present only when dedicated
                        // access is available, and the source is then dedicated. That keeps
                        // isSpecialUser true in the recomputation below.
                        JSONObject sInfo = json.optJSONObject("server");
                        if (sInfo != null) {
                            serverIp = sInfo.optString("ip", null);
                            serverName = sInfo.optString("name", "StreamHost");
                            apiPort = sInfo.optInt("port", NvHTTP.DEFAULT_HTTP_PORT);
                            httpPort = sInfo.optInt("http_port", NvHTTP.DEFAULT_HTTP_PORT);
                            httpsPort = sInfo.optInt("https_port", NvHTTP.DEFAULT_HTTPS_PORT);
                            final String meta = "user_meta", metaDedicated = "user_meta_dedicated", userDedicated = "user_dedicated", ded = "dedicated", checkOnly = "check_only";
                            source = json.optString("source");
                            isSpecialUser = meta.equals(source) || metaDedicated.equals(source) || userDedicated.equals(source) || ded.equals(source);
                            Log.d(TAG, "Server Info: IP=" + serverIp + ", Source=" + source + ", Special=" + isSpecialUser);
                            // A blank IP is accepted only with source check_only. Any other source
                            // shows an error and leaves useApiServer false.
                            if (serverIp == null || serverIp.trim().isEmpty()) {
                                if (!checkOnly.equals(source)) {
                                    runOnUiThread(() -> handleSetupError("IP نامعتبر"));
                                    useApiServer = false;
                                } else {
                                    useApiServer = true;
                                    Log.i(TAG, "Check only mode: No active server, but API is success.");
                                }
                            } else {
                                useApiServer = true;
                            }

                        } else {
                            // With no server object and source check_only, useApiServer becomes
                            // true. The guard after the request still stops there, because
                            // dedicatedAvailable is false.
                            if (!"check_only".equals(json.optString("source"))) {
                                runOnUiThread(() -> handleSetupError("پاسخ نامعتبر (s)"));
                                useApiServer = false;
                            } else {
                                useApiServer = true;
                                Log.i(TAG, "Check only mode: No server assigned yet.");
                            }
                        }
                    }
                } else if (code == 401 || code == 403) {
                    amnLogoutUser(AmnLoginAccess.amnLoginErrorMessage(code, resp));
                    return;
                } else {
                    String errMsg = "خطای ارتباط (" + code + ")";
                    if (resp == null || resp.isEmpty()) {
                        runOnUiThread(() -> handleSetupError(errMsg));
                    } else {
                        try {
                            JSONObject json = new JSONObject(resp);
                            String code_status = json.optString("code");
                            if ("all_servers_busy".equals(code_status) || "no_active_servers".equals(code_status)) {
                                statusMsg = json.optString("message", "ظرفیت سرورها تکمیل است");
                            }
                            else{
                                String errorMessage = json.optString("message", errMsg);

                                runOnUiThread(() -> handleSetupError(errorMessage));
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to parse error response", e);
                            runOnUiThread(() -> handleSetupError(errMsg));
                        }
                    }

                }
            } catch (Exception e) {
                Log.e(TAG, "API Ex", e);
                runOnUiThread(() -> handleSetupError("خطای شبکه"));
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // Runs after every response that reaches this point. It only queues work on
            // networkExecutor, so it does not delay the registration below.
            fetchUiElements();
            // The host is registered only when the response was usable, the account is special and
            // the dedicated host is available. In every other case the home screen shows without a
            // grid entry.
            if (!useApiServer || !isSpecialUser || !dedicatedAvailable) {
                Log.d(TAG, "Normal user or no server available. Loading main UI only.");
                apiServerUuid = null;
                isSetupInProgress = false;
                if (!isFinishing()) {
                    if (statusMsg != null) {
                        String finalStatusMsg = statusMsg;
                        runOnUiThread(() -> Toast.makeText(PcView.this, finalStatusMsg, Toast.LENGTH_LONG).show());
                    }
                    runOnUiThread(this::showMainContent);
                }
                return;
            }
            try {
                // The grid is emptied first, so only the host registered below is shown.
                runOnUiThread(() -> {
                    if (pcGridAdapter != null) {
                        pcGridAdapter.clear();
                        pcGridAdapter.notifyDataSetChanged();
                    }
                    showMainContent();
                });
                // The one address from the backend serves as both the manual and the local address
                // of the new entry.
                ComputerDetails.AddressTuple addr = new ComputerDetails.AddressTuple(serverIp, apiPort);
                ComputerDetails initDet = new ComputerDetails();
                initDet.manualAddress = addr;
                initDet.localAddress = addr;
                initDet.name = serverName;
                initDet.externalPort = httpPort;
                initDet.httpsPort = httpsPort;

                Log.d(TAG, "Adding: " + serverName);
                // addComputerBlocking holds this background thread until the service answers. The
                // stored entry is then looked up by the uuid on initDet, and that uuid becomes
                // apiServerUuid, the key for polling and clicks.
                if (managerBinder.addComputerBlocking(initDet)) {
                    ComputerDetails apiCompDetails = managerBinder.getComputer(initDet.uuid);
                    if (apiCompDetails != null) {
                        apiServerUuid = apiCompDetails.uuid;
                        if (gamesAdapter != null) runOnUiThread(() -> gamesAdapter.setServerUuid(apiServerUuid));
                        Log.i(TAG, "Added/Found: " + apiCompDetails.name + ", Pair: " + apiCompDetails.pairState);
                        runOnUiThread(this::showMainContent);

                        if ("user_meta".equals(source) || "user_meta_dedicated".equals(source) || "user_dedicated".equals(source) || "dedicated".equals(source)) {
                            // A paired host goes straight to the game list, and the setup flag is
                            // cleared here. For an unpaired host, doPair clears the flag when
                            // pairing ends, through its success block or handleSetupError.
                            if (apiCompDetails.pairState == PairingManager.PairState.PAIRED) {
                                Log.i(TAG, "Paired. Navigating for special user...");
                                runOnUiThread(() -> {
                                    if(statusTextView!=null) statusTextView.setText("در حال ورود . . .");
                                    doAppList(apiCompDetails, false, false);
                                });
                                isSetupInProgress = false;
                                startComputerUpdates();
                            } else {
                                Log.i(TAG, "Pairing needed for special user...");
                                runOnUiThread(() -> {
                                    if(statusTextView!=null) statusTextView.setText("در حال آماده\u200cسازی . . .");
                                });
                                doPair(apiCompDetails);
                            }
                        } else {
                            isSetupInProgress = false;
                            startComputerUpdates();
                        }

                    } else {
                        runOnUiThread(() -> handleSetupError("خطا : جزئیات سرور"));
                        isSetupInProgress = false;
                    }
                } else {
                    runOnUiThread(() -> handleSetupError("افزودن ناموفق"));
                    isSetupInProgress = false;
                }

            } catch (Exception e) {
                runOnUiThread(() -> handleSetupError("خطا پردازش"));
                Log.e(TAG, "Add/Pair Err", e);
                isSetupInProgress = false;
            }
        });
    }
    /**
     * Fetches the home content with the stored token, builds the filtered game lists and the
     * slider and banner data on the network thread, and applies everything in one UI-thread block.
     * Without credentials it returns before any request.
     */
    public final void fetchUiElements() {
        Log.d(TAG, "Fetching UI elements.");
        SharedPreferences prefs = getSecurePrefs();
        if (prefs == null) return;

        final int userId = prefs.getInt(PREF_USER_ID, -1);
        final String token = prefs.getString(PREF_AUTH_TOKEN, null);
        if (userId == -1 || token == null) return;

        networkExecutor.execute(() -> {
            final String UI_ELEMENTS_URL = "https://crm.example/api/amncloud/v1/ui-elements";
            HttpURLConnection conn = null;

            try {
                URL url = new URL(UI_ELEMENTS_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);

                int responseCode = conn.getResponseCode();
                String responseBody = readResponse(conn);

                if (responseCode == 200) {
                    JSONObject json = new JSONObject(responseBody);
                    if (json.getBoolean("success")) {
                        JSONObject data = json.getJSONObject("data");
                        JSONArray newGamesArray = data.optJSONArray("games");
                        // The game adapters read the static lists on the UI thread, so the new
                        // lists are built here and swapped in by the UI update below.
                        final ArrayList<Game> newGames = new ArrayList<>();
                        final ArrayList<Game> newVipGames = new ArrayList<>();
                        if (newGamesArray != null) {
                            // The verified rating and status come from the response, with the last
                            // stored values (default +12 and pending) as fallbacks. They are
                            // written back so the next run has fallbacks. The allowed rating is
                            // stored with a plus sign, for example 12 as +12.
                            SharedPreferences filterPrefs = getSharedPreferences(PREFS_GAME_FILTER, MODE_PRIVATE);
                            String verifiedAgeRating = AmnGameAgePolicy.amnReadString(
                                    data,
                                    "verified_age_rating",
                                    filterPrefs.getString(PREF_VERIFIED_AGE_RATING, "+12")
                            );
                            String verificationStatus = AmnGameAgePolicy.amnReadString(
                                    data,
                                    "age_verification_status",
                                    filterPrefs.getString(PREF_AGE_VERIFICATION_STATUS, "pending")
                            );
                            boolean showSpecial = filterPrefs.getBoolean(PREF_SHOW_SPECIAL_GAMES, false);
                            int maxAllowedRating = AmnGameAgePolicy.amnResolveAllowedRating(data, verificationStatus, verifiedAgeRating);

                            filterPrefs.edit()
                                    .putString(PREF_VERIFIED_AGE_RATING, verifiedAgeRating)
                                    .putString(PREF_AGE_VERIFICATION_STATUS, verificationStatus)
                                    .putString(PREF_EFFECTIVE_AGE_RATING, "+" + maxAllowedRating)
                                    .apply();

                            Log.i(TAG, "Game filter: status=" + verificationStatus
                                    + " rating=" + verifiedAgeRating
                                    + " allowed=" + maxAllowedRating
                                    + " vip=" + showSpecial);

                            // VIP games are kept only when the show-special preference is on.
                            // Other games are kept when their numeric rating does not exceed the
                            // allowed one. For example, allowed 12 drops a +15 game, and a game
                            // without a rating counts as 18. A malformed entry is logged and
                            // skipped without ending the loop.
                            for (int i = 0; i < newGamesArray.length(); i++) {
                                try {
                                    Game game = new Game(newGamesArray.getJSONObject(i));
                                    if (game.isVip()) {
                                        if (showSpecial) {
                                            newVipGames.add(game);
                                        }
                                    } else if (getRatingValue(game.getAgeRating()) <= maxAllowedRating) {
                                        newGames.add(game);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "Error parsing game at index " + i, e);
                                }
                            }
                            Log.i(TAG, "fetchUiElements: loaded " + newGames.size() + " games, " + newVipGames.size() + " vip");
                        }
                        final ArrayList<SliderItem> sliderData = new ArrayList<>();
                        final ArrayList<String> imageUrlsToPreload = new ArrayList<>();
                        // main_slider and ad_banners are required. getJSONArray and getJSONObject
                        // throw when they are missing, which ends this run in the catch below with
                        // no UI update, and the game lists stay as they were.
                        JSONArray sliderArray = data.getJSONArray("main_slider");
                        for (int i = 0; i < sliderArray.length(); i++) {
                            JSONObject sliderObj = sliderArray.getJSONObject(i);
                            SliderItem item = new SliderItem();
                            // The image collection is built even when the entry has no image
                            // object. Its optimal URL is queued for preloading.
                            item.image = new com.belmera.cloud.games.Game.ImageUrlCollection(sliderObj.optJSONObject("image"));
                            item.link = sliderObj.optString("link");
                            sliderData.add(item);
                            if (item.image != null) {
                                imageUrlsToPreload.add(item.image.getOptimalUrl());
                            }
                        }
                        // Preloading starts before the UI update is posted, so the slider may find
                        // the images in Glide's cache when it binds.
                        preloadImages(imageUrlsToPreload);
                        JSONObject adBanners = data.getJSONObject("ad_banners");
                        // Each banner is optional. A missing banner leaves its URL and link null,
                        // and the UI block then leaves that banner untouched.
                        JSONObject homeAd1 = adBanners.optJSONObject("home_1");
                        JSONObject homeAd2 = adBanners.optJSONObject("home_2");

                        final com.belmera.cloud.games.Game.ImageUrlCollection imgCol1 = (homeAd1 != null) ? new com.belmera.cloud.games.Game.ImageUrlCollection(homeAd1.optJSONObject("image")) : null;
                        final String adImageUrl1 = (imgCol1 != null) ? imgCol1.getOptimalUrl() : null;
                        final String adLink1 = (homeAd1 != null) ? homeAd1.optString("link") : null;

                        final com.belmera.cloud.games.Game.ImageUrlCollection imgCol2 = (homeAd2 != null) ? new com.belmera.cloud.games.Game.ImageUrlCollection(homeAd2.optJSONObject("image")) : null;
                        final String adImageUrl2 = (imgCol2 != null) ? imgCol2.getOptimalUrl() : null;
                        final String adLink2 = (homeAd2 != null) ? homeAd2.optString("link") : null;
                        JSONObject featuredData = data.optJSONObject("featured_game");
                        final int fGameId;
                        final String fGameTitle;
                        final String fGameIconUrl;
                        final String fGameCategories;

                        // An id of 0, including a featured object without an id, hides the
                        // featured card in the UI block.
                        if (featuredData != null) {
                            fGameId = featuredData.optInt("id", 0);
                            fGameTitle = featuredData.optString("title");
                            fGameCategories = featuredData.optString("categories_formatted");

                            JSONObject iconJson = featuredData.optJSONObject("icon");
                            if (iconJson != null) {
                                com.belmera.cloud.games.Game.ImageUrlCollection iconCol = new com.belmera.cloud.games.Game.ImageUrlCollection(iconJson);
                                fGameIconUrl = iconCol.getOptimalUrl();
                            } else {
                                fGameIconUrl = null;
                            }
                        } else {
                            fGameId = 0;
                            fGameTitle = null;
                            fGameIconUrl = null;
                            fGameCategories = null; // مقدار پیش‌فرض
                        }

                        runOnUiThread(() -> {
                            // These static lists are the ones the game adapters and the all-games
                            // intents hold. They are replaced here, before the adapters are notified.
                            if (newGamesArray != null) {
                                gameList.clear();
                                gameList.addAll(newGames);
                                vipGameList.clear();
                                vipGameList.addAll(newVipGames);
                            }
                            // Glide refuses a destroyed activity, so the images of an answer that
                            // arrives after destruction are dropped.
                            if (isDestroyed()) return;
                            // setupMainSlider returns without change for an empty slider list, so
                            // the previous slider stays.
                            setupMainSlider(sliderData);

                            if (gamesAdapter != null) gamesAdapter.notifyDataSetChanged();

                            if (vipGamesAdapter != null) vipGamesAdapter.notifyDataSetChanged();

                            if (vipGamesSection != null) {
                                // The VIP row is hidden whenever its list is empty, including when
                                // the show-special preference filtered out every VIP game.
                                vipGamesSection.setVisibility(vipGameList.isEmpty() ? View.GONE : View.VISIBLE);
                            }

                            // نمایش بنر ۱ - استفاده از Glide برای بارگذاری عکس
                            if (adBannerHome1 != null && adImageUrl1 != null && !adImageUrl1.isEmpty()) {
                                Glide.with(PcView.this)
                                        .load(adImageUrl1)
                                        .apply(GLIDE_COMMON_OPTS)
                                        .signature(new MoonlightGlideModule.WeeklyCacheSignature())
                                        .into(adBannerHome1);
                                // The container's click listener is set only together with a
                                // non-empty image URL. Otherwise the container's listener is left
                                // as it was.
                                adBannerHome1Container.setOnClickListener(v -> openExternalLink(adLink1));
                            }
                            // نمایش بنر ۲ - استفاده از Glide برای بارگذاری عکس
                            if (adBannerHome2 != null && adImageUrl2 != null && !adImageUrl2.isEmpty()) {
                                Glide.with(PcView.this)
                                        .load(adImageUrl2)
                                        .apply(GLIDE_COMMON_OPTS)
                                        .signature(new MoonlightGlideModule.WeeklyCacheSignature())
                                        .into(adBannerHome2);
                                adBannerHome2Container.setOnClickListener(v -> openExternalLink(adLink2));
                            }
                            if (fGameId != 0 && featuredGameCard != null) {
                                featuredGameCard.setVisibility(View.VISIBLE);

                                if (fGameTitle != null) {
                                    featuredTitle.setText(fGameTitle);
                                }

                                if (fGameCategories != null && !fGameCategories.isEmpty()) {
                                    featuredCategories.setText(fGameCategories);
                                } else {
                                    featuredCategories.setText("");
                                }

                                if (fGameIconUrl != null) {
                                    Glide.with(PcView.this)
                                            .load(fGameIconUrl)
                                            .apply(GLIDE_COMMON_OPTS)
                                            .signature(new MoonlightGlideModule.WeeklyCacheSignature())
                                            .into(featuredIcon);
                                }

                                // The listener captures the id, and the game is looked up in
                                // gameList at click time.
                                featuredGameCard.setOnClickListener(v -> openFeaturedGame(fGameId));
                            } else if (featuredGameCard != null) {
                                featuredGameCard.setVisibility(View.GONE);
                            }
                        });

                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Fetch UI Elements Exception", e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * یک متد کمکی برای باز کردن لینک‌های خارجی
     */
    private void openExternalLink(String url) {
        // A null or empty URL does nothing. When no app can handle the view intent, a toast is
        // shown instead.
        if (url != null && !url.isEmpty()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(PcView.this, "مرورگری برای باز کردن لینک یافت نشد .", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * متد باز کردن صفحه بازی ویژه
     */
    private void openFeaturedGame(int gameId) {
        // Searches only gameList, which holds the age-filtered non-VIP games. A featured game that
        // was filtered out, or that is VIP, therefore produces the not-found toast.
        Game foundGame = null;
        for (Game game : gameList) {
            if (game.getId() == gameId) {
                foundGame = game;
                break;
            }
        }

        if (foundGame != null) {
            Intent intent = new Intent(PcView.this, GameDetailsActivity.class);
            intent.putExtra("extra_game", foundGame);
            intent.putExtra("IS_SPECIAL_USER", isSpecialUser);
            startActivity(intent);
        } else {
            Log.w(TAG, "Featured game clicked but not found in gameList (ID: " + gameId + ")");
            Toast.makeText(PcView.this, "اطلاعات بازی یافت نشد .", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Hands the stored user id, as a string, and the token to PendingTransactionManager, and runs
     * it on the calling thread. completeOnCreate calls it on the UI thread.
     */
    public final void retryPendingTransactions() {
        Log.d(TAG, "Checking for pending transactions to retry.");
        SharedPreferences prefs = getSecurePrefs();
        if (prefs == null) return;
        int userId = prefs.getInt(PREF_USER_ID, -1);
        String token = prefs.getString(PREF_AUTH_TOKEN, null);
        if (userId == -1 || token == null) {
            Log.w(TAG, "Cannot retry pending transactions, user not logged in.");
            return;
        }
        PendingTransactionManager transactionManager = new PendingTransactionManager(this, String.valueOf(userId), token);
        transactionManager.retryPendingTransactions();
    }
    /**
     * Reads the whole body as one string: the \A delimiter makes the first token span the entire
     * stream. 2xx and 3xx codes use the input stream and others the error stream. A missing or
     * empty stream yields an empty string, never null.
     */
    private String readResponse(HttpURLConnection conn) throws IOException {
        StringBuilder sb = new StringBuilder();
        InputStream inputStream = null;
        try {
            int resCode = conn.getResponseCode();
            if (resCode >= 200 && resCode < 400) {
                inputStream = conn.getInputStream();
            } else {
                inputStream = conn.getErrorStream();
            }
            if (inputStream != null) {
                try (java.util.Scanner s = new java.util.Scanner(inputStream, "UTF-8")) {
                    if (s.useDelimiter("\\A").hasNext()) sb.append(s.next());
                }
            }
        } finally {
            // The Scanner has already closed the stream. A failure on this second close is
            // ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return sb.toString();
    }

    /**
     * Busy and no-server codes show the backend message as is. Every other code prefixes it with
     * an error label. The fallback message is used when the body has none.
     */
    public final void handleApiErrorResponse(JSONObject errorJson) {
        String message = errorJson.optString("message", "خطای سرور");
        String code = errorJson.optString("code");
        Log.w(TAG, "API Error: Code=" + code + ", Msg=" + message);
        String displayMessage = "no_active_servers".equals(code) || "all_servers_busy".equals(code) ? message : "خطا: " + message;
        runOnUiThread(() -> handleSetupError(displayMessage));
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. It hides the main content while
     * the loading view is shown.
     */
    public final void showLoadingUI(String message) {
        runOnUiThread(() -> {
            if (initial_loading_container != null) initial_loading_container.setVisibility(View.VISIBLE);
            if (initial_status_text != null) initial_status_text.setText(message);
            if (main_content_scrollview != null) main_content_scrollview.setVisibility(View.GONE);
        });
    }
    /**
     * The flag is cleared on the calling thread before the toast is posted, so a retry can start
     * at once. The views end in the same state as showMainContent leaves them, without its
     * pcGridAdapter check.
     */
    public final void handleSetupError(String error) {
        this.isSetupInProgress = false;
        runOnUiThread(() -> {
            Toast.makeText(PcView.this, error, Toast.LENGTH_LONG).show();
            if(initial_loading_container!=null)initial_loading_container.setVisibility(View.GONE);
            if(main_content_scrollview!=null)main_content_scrollview.setVisibility(View.VISIBLE);
            if(mainSlider!=null)mainSlider.setVisibility(View.VISIBLE);
            if(banner_error_container!=null)banner_error_container.setVisibility(View.GONE);
        });
    }
    /**
     * Double-checked locking on the class object, with the volatile field, creates the encrypted
     * preferences once per process using an AES-256-GCM master key. A failure returns null and
     * shows a toast. The field stays null, so the next call tries again.
     */
    private SharedPreferences getSecurePrefs() {
        if (securePrefsInstance == null) {
            synchronized (PcView.class) {
                if (securePrefsInstance == null) {
                    try {
                        MasterKey masterKey = new MasterKey.Builder(getApplicationContext()).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
                        securePrefsInstance = EncryptedSharedPreferences.create(getApplicationContext(), "amnyar_secure_prefs", masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
                    } catch (Exception e) {
                        Log.e(TAG, "Prefs Error", e);
                        runOnUiThread(() -> Toast.makeText(PcView.this, "خطای ذخیره \u200cسازی", Toast.LENGTH_LONG).show());
                        return null;
                    }
                }
            }
        }
        return securePrefsInstance;
    }

    /**
     * Logout without a message for the login screen.
     */
    public final void logoutUser() {
        amnLogoutUser(null);
    }

    /**
     * Runs on the UI thread. It clears every encrypted preference, including the credentials and
     * the settings mode, then opens the login screen with flags that clear the task, and finishes
     * this activity.
     */
    public final void amnLogoutUser(String message) {
        runOnUiThread(() -> {
            isSetupInProgress = false;
            SharedPreferences prefs = getSecurePrefs();
            if (prefs != null) {
                prefs.edit().clear().apply();
            }
            Intent intent = new Intent(PcView.this, HomePhoneLoginActivity.class);
            if (message != null) {
                intent.putExtra("amn_login_error", message);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });
    }
    /**
     * Maps a label such as +12 to a number. Null or blank counts as 18, the strictest value. Other
     * labels are parsed after removing the plus sign, so 16 or +16 gives 16. An unparsable label
     * gives 18.
     */
    public final int getRatingValue(String ageRating) {
        if (ageRating == null || ageRating.trim().isEmpty()) {
            return 18;
        }

        switch (ageRating.trim()) {
            case "+3":
                return 3;
            case "+7":
                return 7;
            case "+12":
                return 12;
            case "+15":
                return 15;
            case "+18":
                return 18;
        }

        try {
            return Integer.parseInt(ageRating.trim().replace("+", ""));
        } catch (NumberFormatException ignored) {
            return 18;
        }
    }
    /**
     * A network that is still connecting counts as available. Without a ConnectivityManager the
     * result is false.
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnectedOrConnecting();
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Before completeOnCreate the content is still the GL probe surface, so views are
        // re-inflated only afterwards. pcGridAdapter survives re-inflation, while the game
        // adapters are recreated over the same static lists. The new slider, ad banners and
        // featured card are filled by fetching the UI elements again.
        if (completeOnCreateCalled) {
            Log.d(TAG, "Re-initializing views after configuration change");
            initializeViews();
            showMainContent();
            fetchUiElements();
        }
    }

    /**
     * باز کردن صفحه لیست بازی‌ها در یک حالت فیلتر شده
     * @param category نام دسته‌بندی که باید فیلتر شود
     */
    public final void showGamesByCategory(String category) {
        // The whole filtered gameList is sent together with the category name, as parcelable
        // extras.
        Intent intent = new Intent(PcView.this, AllGamesActivity.class);
        intent.putParcelableArrayListExtra("extra_games_list", gameList);
        intent.putExtra("extra_category", category); // ارسال دسته‌بندی
        startActivity(intent);
    }

    /**
     * Inflates the home layout and wires every view. It runs from completeOnCreate and again after
     * each configuration change. setContentView replaces the whole view tree, so each view field
     * is looked up again.
     */
    public final void initializeViews() {
        setContentView(R.layout.activity_pc_view);
        // commitNow runs the fragment transaction immediately. Allowing state loss avoids the
        // exception commitNow throws once the activity state has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.pc_grid_container, new AdapterFragment()).commitNowAllowingStateLoss();
        UiHelper.notifyNewRootView(this);

        initial_loading_container = findViewById(R.id.initial_loading_container);
        initial_status_text = findViewById(R.id.initial_status_text);
        main_content_scrollview = findViewById(R.id.main_content_scrollview);
        banner_error_container = findViewById(R.id.banner_error_container);
        View manuallyAddPc = findViewById(R.id.manuallyAddPc);
        profileButton = findViewById(R.id.profileButton);
        mainSlider = findViewById(R.id.main_slider);
        loadingIndicator = findViewById(R.id.loadingIndicator);
        statusTextView = findViewById(R.id.statusTextView);
        retryButton = findViewById(R.id.retry_button);

        gamesRecyclerView = findViewById(R.id.recycler_view_games);
        tvShowAllGames = findViewById(R.id.tv_show_all_games);
        tvShowAllNewGames = findViewById(R.id.tv_show_all_new_games);

        adBannerHome1 = findViewById(R.id.ad_banner_home_1);
        adBannerHome2 = findViewById(R.id.ad_banner_home_2);
        adBannerHome1Container = findViewById(R.id.ad_banner_home_1_container);
        adBannerHome2Container = findViewById(R.id.ad_banner_home_2_container);
        featuredGameCard = findViewById(R.id.featured_game_card);
        featuredIcon = findViewById(R.id.featured_icon);
        featuredTitle = findViewById(R.id.featured_title);
        featuredCategories = findViewById(R.id.featured_categories);


        findViewById(R.id.category_action).setOnClickListener(v -> showGamesByCategory("اکشن"));
        findViewById(R.id.category_adventure).setOnClickListener(v -> showGamesByCategory("ماجراجویی"));
        findViewById(R.id.category_horror).setOnClickListener(v -> showGamesByCategory("ترسناک"));
        findViewById(R.id.category_open_world).setOnClickListener(v -> showGamesByCategory("جهان باز"));
        findViewById(R.id.category_simulation).setOnClickListener(v -> showGamesByCategory("شبیه \u200cسازی"));
        findViewById(R.id.category_racing).setOnClickListener(v -> showGamesByCategory("مسابقه \u200cای"));
        findViewById(R.id.category_rpg).setOnClickListener(v -> showGamesByCategory("نقش\u200c آفرینی"));
        findViewById(R.id.category_sports).setOnClickListener(v -> showGamesByCategory("ورزشی"));

        // تنظیم کلیک ها
        if (retryButton != null) {
            // Shows the loading view and restarts setup. attemptInitialSetup returns at once while
            // another setup is running.
            retryButton.setOnClickListener(v -> {
                Log.d(TAG, "Retry button clicked");
                showLoadingUI("در حال اتصال مجدد . . .");
                attemptInitialSetup();
            });
        }

        // The button's alpha comes from the persisted mode: 0.5 when the mode is 0 or less, 1.0
        // otherwise. A click opens the stream settings only for a positive mode and passes the
        // mode as an extra.
        settingsButton = findViewById(R.id.settingsButton);
        ImageButton helpButton = findViewById(R.id.helpButton);
        if (settingsButton != null) {
            settingsButton.setVisibility(View.VISIBLE); // همیشه نمایش داده می‌شود
            SharedPreferences prefs = getSecurePrefs();
            if (prefs != null) {
                currentSettingsMode = prefs.getInt("advanced_settings_mode", 0);
            }
            settingsButton.setAlpha(currentSettingsMode > 0 ? 1.0f : 0.5f);

            settingsButton.setOnClickListener(v -> {
                if (currentSettingsMode <= 0) return;
                Intent intent = new Intent(this, StreamSettings.class);
                intent.putExtra("advanced_settings_mode", currentSettingsMode);
                startActivity(intent);
            });
        }
        if (helpButton != null) {
            helpButton.setOnClickListener(v -> {
                // ساخت یک Intent جدید برای باز کردن یک URL
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/help/"));
                try {
                    // باز کردن مرورگر
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // در صورتی که مرورگری نصب نباشد
                    Toast.makeText(PcView.this, "خطا: مرورگری یافت نشد.", Toast.LENGTH_SHORT).show();
                }
            });
        }
        if (manuallyAddPc != null) manuallyAddPc.setOnClickListener(v -> startActivity(new Intent(PcView.this, DashboardActivity.class)));
        if (profileButton != null) profileButton.setOnClickListener(v -> startActivity(new Intent(PcView.this, DashboardActivity.class)));

        // راه‌اندازی Adapterها
        gamesRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        gamesAdapter = new GamesSliderAdapter(this, gameList);
        gamesRecyclerView.setAdapter(gamesAdapter);
        gamesRecyclerView.setHasFixedSize(true);
        gamesRecyclerView.setNestedScrollingEnabled(false);
        gamesRecyclerView.setItemAnimator(null);
        // Low-RAM devices keep 6 off-screen item views instead of 12, and below 1 slider page
        // instead of 3.
        int cacheSize = (getSystemService(ACTIVITY_SERVICE) != null && ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).isLowRamDevice()) ? 6 : 12;
        gamesRecyclerView.setItemViewCacheSize(cacheSize);
        if (mainSlider != null) {
            int offscreenLimit = (getSystemService(ACTIVITY_SERVICE) != null && ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).isLowRamDevice()) ? 1 : 3;
            mainSlider.setOffscreenPageLimit(offscreenLimit);
            // ViewPager2's first child is its internal RecyclerView. Item animations and the
            // overscroll effect are turned off there.
            View recyclerInSlider = mainSlider.getChildAt(0);
            if (recyclerInSlider instanceof RecyclerView) {
                ((RecyclerView) recyclerInSlider).setItemAnimator(null);
                ((RecyclerView) recyclerInSlider).setOverScrollMode(View.OVER_SCROLL_NEVER);
            }
        }
        // The listener reads gameList when clicked, so it sends the list as it is at that moment.
        View.OnClickListener showAllListener = v -> {
            Intent intent = new Intent(PcView.this, AllGamesActivity.class);
            intent.putParcelableArrayListExtra("extra_games_list", gameList);
            startActivity(intent);
        };
        tvShowAllGames.setOnClickListener(showAllListener);
        if (tvShowAllNewGames != null) {
            tvShowAllNewGames.setVisibility(View.GONE);
        }

        // The grid adapter is created only once, so a re-inflation keeps the grid contents while
        // the game adapters are rebuilt.
        if (pcGridAdapter == null) {
            pcGridAdapter = new PcGridAdapter(this, PreferenceConfiguration.readPreferences(this));
        }
        vipGamesSection = findViewById(R.id.section_vip_games);
        vipGamesRecyclerView = findViewById(R.id.recycler_view_vip_games);
        TextView tvShowAllVip = findViewById(R.id.tv_show_all_vip_games);

        if (vipGamesRecyclerView != null) {
            vipGamesRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            // Unlike the games row, the VIP row keeps nested scrolling enabled.
            vipGamesAdapter = new GamesSliderAdapter(this, vipGameList);
            vipGamesRecyclerView.setAdapter(vipGamesAdapter);
            vipGamesRecyclerView.setHasFixedSize(true);
            vipGamesRecyclerView.setNestedScrollingEnabled(true);
            vipGamesRecyclerView.setItemAnimator(null);
        }

        if (tvShowAllVip != null) {
            tvShowAllVip.setOnClickListener(v -> {
                Intent intent = new Intent(PcView.this, AllGamesActivity.class);
                intent.putParcelableArrayListExtra("extra_games_list", vipGameList);
                startActivity(intent);
            });
        }
    }

    /**
     * Every call installs a new adapter, using the current special flag, and restarts the 5 s
     * auto-advance.
     */
    public final void setupMainSlider(ArrayList<SliderItem> sliderData) {
        if (mainSlider == null || sliderData == null || sliderData.isEmpty()) {
            return;
        }

        mainSlider.setAdapter(new MainSliderAdapter(this, sliderData, this, isSpecialUser && dedicatedAvailable));

        sliderHandler.removeCallbacks(sliderRunnable);
        sliderHandler.postDelayed(sliderRunnable, 5000);

        // The previous callback is removed first, so repeated calls leave a single callback. Each
        // page change, by swipe or by sliderRunnable, restarts the 5 s countdown.
        if (sliderPageCallback != null) mainSlider.unregisterOnPageChangeCallback(sliderPageCallback);
        mainSlider.registerOnPageChangeCallback(sliderPageCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                sliderHandler.removeCallbacks(sliderRunnable);
                sliderHandler.postDelayed(sliderRunnable, 5000);
            }
        });
    }

    /**
     * When the saved build fingerprint differs from the device's or no renderer name is stored, a
     * GL surface is shown to read the renderer name, and setup continues after the surface is
     * created. Otherwise the cached name is used and setup continues at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.setLocale(this);
        inForeground = true;
        GlPreferences glPrefs = GlPreferences.readPreferences(this);
        if (!glPrefs.savedFingerprint.equals(Build.FINGERPRINT) || glPrefs.glRenderer.isEmpty()) {
            GLSurfaceView surfaceView = new GLSurfaceView(this);
            surfaceView.setRenderer(new GLSurfaceView.Renderer() {
                @Override
                public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
                    // Runs on the GL thread. The renderer name and fingerprint are saved there,
                    // and completeOnCreate is posted to the UI thread.
                    glPrefs.glRenderer = gl10.glGetString(GL10.GL_RENDERER);
                    glPrefs.savedFingerprint = Build.FINGERPRINT;
                    glPrefs.writePreferences();
                    LimeLog.info("Fetched GL Renderer: " + glPrefs.glRenderer);
                    runOnUiThread(PcView.this::completeOnCreate);
                }

                @Override
                public void onSurfaceChanged(GL10 gl10, int i, int i1) {
                }

                @Override
                public void onDrawFrame(GL10 gl10) {
                }
            });
            setContentView(surfaceView);
            // The content view's tag is set to false while the probe surface is showing.
            if (findViewById(android.R.id.content) != null) findViewById(android.R.id.content).setTag(false);
        } else {
            LimeLog.info("Cached GL Renderer: " + glPrefs.glRenderer);
            completeOnCreate();
        }
    }

    /**
     * Runs at most once. The grid adapter and the views come before bindService, because
     * onServiceConnected posts work that uses them.
     */
    public final void completeOnCreate() {
        if (completeOnCreateCalled) return;
        completeOnCreateCalled = true;
        shortcutHelper = new ShortcutHelper(this);
        if (pcGridAdapter == null) pcGridAdapter = new PcGridAdapter(this, PreferenceConfiguration.readPreferences(this));
        initializeViews();
        retryPendingTransactions();
        bindService(new Intent(this, ComputerManagerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Starts polling only with a binder, while not already polling and while in the foreground.
     * Updates for any host other than apiServerUuid are ignored. The listener only queues into the
     * concurrent map and posts a flush to mainHandler, so updateComputer runs on the main thread.
     */
    private void startComputerUpdates() {
        Log.d(TAG, "startComputerUpdates called. API Server UUID: "+apiServerUuid);
        if (managerBinder != null && !runningPolling && inForeground) {
            freezeUpdates = false;
            managerBinder.startPolling(details -> {
                if (!freezeUpdates && details != null) {
                    if(this.apiServerUuid != null && this.apiServerUuid.equals(details.uuid)){
                        pendingUpdateMap.put(details.uuid, details);mainHandler.removeCallbacks(flushUpdatesRunnable);mainHandler.postDelayed(flushUpdatesRunnable, UPDATE_BATCH_DELAY_MS);
                    }
                }
            });
            runningPolling = true;
            Log.i(TAG, "Polling started.");
        } else {
            Log.w(TAG, "Polling not started.");
        }
    }

    /**
     * freezeUpdates is set before stopPolling, so listener calls that arrive during the stop are
     * dropped. With wait true the caller blocks until the service reports polling stopped. The
     * calls shown all pass false.
     */
    public final void stopComputerUpdates(boolean wait) {
        Log.d(TAG, "stopComputerUpdates called (wait=" + wait + ")");
        if (managerBinder != null && runningPolling) {
            freezeUpdates = true;
            managerBinder.stopPolling();
            if (wait) {
                Log.d(TAG, "Waiting for polling to stop . . .");
                managerBinder.waitForPollingStopped();
                Log.d(TAG, "Polling stopped.");
            }
            runningPolling = false;
        }
    }

    @Override
    public void onDestroy() {
        // Executors are shut down: tasks already queued still run, and new submissions, such as the
        // follow-on work those tasks hand on, are dropped instead of throwing in their threads.
        super.onDestroy();
        // Removing the poll and bumping the generation makes any dedicated-access response still
        // in flight be discarded when it arrives.
        mainHandler.removeCallbacks(dedicatedAccessPoll);
        dedicatedAccessGeneration++;
        backgroundExecutor.shutdown();
        networkExecutor.shutdown();
        sliderHandler.removeCallbacks(sliderRunnable);
        mainHandler.removeCallbacks(adapterUpdateRunnable);
        mainHandler.removeCallbacks(flushUpdatesRunnable);
        pendingUpdateMap.clear();
        // The service is bound in completeOnCreate, whether or not it has connected since.
        if (completeOnCreateCalled) {
            try {
                stopComputerUpdates(false);
                // unbindService throws when the connection is not bound. That exception is ignored
                // along with any from stopping the updates.
                unbindService(serviceConnection);
            } catch (Exception ignored) {
            }
            managerBinder = null;
        }
        isSetupInProgress = false;
        apiServerUuid = null;
    }

    /**
     * dedicatedAvailable is reset to false and the grid is updated before the first poll answers,
     * so the dedicated host shows only once access is confirmed again. The poll is removed before
     * posting, so a single chain runs.
     */
    @Override
    public void onResume() {
        super.onResume();
        inForeground = true;
        dedicatedAvailable = false;
        updateDedicatedAccessUi();
        mainHandler.removeCallbacks(dedicatedAccessPoll);
        mainHandler.post(dedicatedAccessPoll);
        UiHelper.showDecoderCrashDialog(this);
        Log.d(TAG, "onResume: Checking state.");
        // The row is refreshed after a layout pass, because the static game list may have changed
        // while another screen was open.
        if (gamesAdapter != null && gamesRecyclerView != null && gamesRecyclerView.isAttachedToWindow()) {
            gamesRecyclerView.post(() -> gamesAdapter.notifyDataSetChanged());
        }
        refreshUiState();
        if (managerBinder != null && apiServerUuid != null && !runningPolling) {
            startComputerUpdates();
        }
        sliderHandler.postDelayed(sliderRunnable, 5000);
    }

    /**
     * Brings the grid in line with the service. It does nothing during setup. Without a binder it
     * only shows the content. With a known host it reads the entry on the background thread and
     * applies it on the UI thread. Without a host it empties the grid.
     */
    public final void refreshUiState() {
        if (isSetupInProgress) {
            Log.d(TAG, "Setup is in progress, refreshUiState doing nothing now.");
            return;
        }
        if (managerBinder == null) {
            Log.w(TAG, "refreshUiState called but binder is null.");
            showMainContent();
            return;
        }
        if (apiServerUuid != null) {
            Log.d(TAG, "Refreshing UI state for " + apiServerUuid);
            backgroundExecutor.execute(() -> {
                ComputerDetails details = managerBinder.getComputer(apiServerUuid);
                runOnUiThread(() -> {
                    if (details != null) {
                        Log.d(TAG, "Current state is " + details.state + ", PairState: " + details.pairState);
                        updateComputer(details);
                    } else {
                        Log.w(TAG, "Could not get computer details for " + apiServerUuid + " on refresh.");
                        if (pcGridAdapter != null) {
                            pcGridAdapter.clear();
                            pcGridAdapter.notifyDataSetChanged();
                        }
                    }
                    showMainContent();
                });

            });
        } else {
            Log.d(TAG, "No API server UUID known, ensuring empty/error state.");
            if (pcGridAdapter != null) {
                pcGridAdapter.clear();
                pcGridAdapter.notifyDataSetChanged();
            }
            showMainContent();
        }
    }

    /**
     * The generation is bumped before the poll is removed, so responses already in flight are
     * dropped. Polling and the slider timer stop until onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        inForeground = false;
        dedicatedAccessGeneration++;
        mainHandler.removeCallbacks(dedicatedAccessPoll);
        Log.d(TAG, "onPause: Stopping updates.");
        stopComputerUpdates(false);
        sliderHandler.removeCallbacks(sliderRunnable);
        mainHandler.removeCallbacks(adapterUpdateRunnable);
        mainHandler.removeCallbacks(flushUpdatesRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the dialogs opened through the project's Dialog helper.
        Dialog.closeDialogs();
    }

    /**
     * Passes the memory-trim level to Glide. Any exception from Glide is ignored.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        try {
            Glide.get(this).trimMemory(level);
        } catch (Exception ignored) {
        }
    }

    /**
     * Empties Glide's memory cache. Any exception is ignored.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            Glide.get(this).clearMemory();
        } catch (Exception ignored) {
        }
    }

    /**
     * Polling stops while the menu is open, and onContextMenuClosed restarts it. No menu is built
     * unless dedicated access is available. Item ids: 2 pair, 3 unpair, 4 wake-on-LAN, 5 delete, 6
     * resume, 7 quit, 8 details, 9 app list, 10 network test.
     */
    @Override
    public void onCreateContextMenu(ContextMenu m, View v, ContextMenu.ContextMenuInfo menuInfo) {
        stopComputerUpdates(false);
        super.onCreateContextMenu(m, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (info == null || pcGridAdapter == null || info.position >= pcGridAdapter.getCount()) return;

        ComputerObject computer = (ComputerObject) pcGridAdapter.getItem(info.position);

        if (computer == null || computer.details == null || !dedicatedAvailable) return;

        dedicatedContextMenu = m;
        m.clearHeader();
        String menuTitle = "لیست بازی ها";
        try { menuTitle = getString(R.string.activity_title_game_list); } catch (Resources.NotFoundException ignored) {}
        menuTitle += " - ";
        // The header title joins the game-list title with a state label. Only the offline state
        // also sets an icon.
        switch (computer.details.state) {
            case ONLINE:
                menuTitle += getString(R.string.pcview_menu_header_online);
                break;
            case OFFLINE:
                m.setHeaderIcon(R.drawable.ic_pc_offline);
                menuTitle += getString(R.string.pcview_menu_header_offline);
                break;
            case UNKNOWN:
            default:
                menuTitle += getString(R.string.pcview_menu_header_unknown);
                break;
        }
        m.setHeaderTitle(menuTitle);
        // An offline or unknown host offers wake-on-LAN only when a MAC address is known. An
        // online unpaired host offers pairing. A paired host offers resume and quit when a game is
        // running, then the app list and unpairing.
        if (computer.details.state == ComputerDetails.State.OFFLINE ||
                computer.details.state == ComputerDetails.State.UNKNOWN) {
            if (computer.details.macAddress != null && !computer.details.macAddress.isEmpty()) {
                m.add(0, 4, 1, R.string.pcview_menu_send_wol);
            }
        } else if (computer.details.pairState != PairingManager.PairState.PAIRED) {
            m.add(0, 2, 1, R.string.pcview_menu_pair_pc);
        } else {
            if (!computer.details.runningGameId.equals("0") && !computer.details.runningGameId.isEmpty()) {
                m.add(0, 6, 1, R.string.applist_menu_resume);
                m.add(0, 7, 2, R.string.applist_menu_quit);
            }
            m.add(0, 9, 4, R.string.pcview_menu_app_list);
            try {
                m.add(0, 3, 5, R.string.pcview_menu_unpair);
            } catch (Resources.NotFoundException e) {
                Log.w(TAG, "pcview_menu_unpair missing");
            }

        }
        // These three entries are added in every state.
        m.add(0, 10, 6, R.string.pcview_menu_test_network);
        m.add(0, 5, 7, R.string.pcview_menu_delete_pc);
        m.add(0, 8, 8, R.string.pcview_menu_details);
    }

    @Override
    public void onContextMenuClosed(Menu m) {
        dedicatedContextMenu = null;
        Log.d(TAG, "onContextMenuClosed: Starting updates.");
        startComputerUpdates();
    }

    /**
     * Pairs with the host. It refuses when the host has no active address, is offline or no binder
     * exists, and then shows a toast and a setup error, which also clears the setup flag. The
     * pairing itself runs on the background thread, and its result returns to the UI thread.
     */
    public final void doPair(final ComputerDetails computer) {
        if (computer == null || computer.activeAddress == null || computer.state == ComputerDetails.State.OFFLINE || managerBinder == null) {
            runOnUiThread(() -> Toast.makeText(this, "شرایط همگام سازی نامناسب", Toast.LENGTH_SHORT).show());
            handleSetupError("شرایط لازم برای همگام سازی مهیا نیست");
            return;
        }
        backgroundExecutor.execute(() -> {
            String msg = null;
            boolean success = false;
            try {
                String ip;
                AndroidCryptoProvider crypto = (AndroidCryptoProvider) PlatformBinding.getCryptoProvider(PcView.this);
                if (crypto == null || crypto.getClientCertificate() == null)
                    throw new IOException("Crypto N/A");
                NvHTTP httpConn;
                PairingManager pM;
                PairingManager.PairState state;
                ip = ServerHelper.getCurrentAddressFromComputer(computer);
                httpConn = new NvHTTP(ip, computer.httpsPort, managerBinder.getUniqueId(), computer.serverCert, crypto);
                pM = httpConn.getPairingManager();
                // Captures the stream session for the active address and passes a copy without an
                // id, or null when none is captured, to the pairing call.
                StreamSessionApi.Session activeSession = StreamSessionApi.capture(PcView.this, computer.activeAddress.address);
                StreamSessionApi.Session streamSession = activeSession != null ? activeSession.withId(null) : null;
                state = pM.pair(streamSession);
                switch (state) {
                    // The paired certificate is stored on the service's own entry, and the state
                    // is invalidated, so the next poll reads the host with the new pairing.
                    case PAIRED:
                        success = true;
                        ComputerDetails det = managerBinder.getComputer(computer.uuid);
                        if (det != null) det.serverCert = pM.getPairedCert();
                        managerBinder.invalidateStateForComputer(computer.uuid);
                        Log.i(TAG, "Pair OK");
                        break;
                    case PIN_WRONG:
                        msg = getString(R.string.pair_incorrect_pin);
                        break;
                    case FAILED:
                        // A failure while a game is running on the host gets the in-game message
                        // instead of the generic one.
                        msg = (computer.runningGameId != null && !computer.runningGameId.equals("0")) ? getString(R.string.pair_pc_ingame) : getString(R.string.pair_fail);
                        break;
                    case ALREADY_IN_PROGRESS:
                        msg = getString(R.string.pair_already_in_progress);
                        break;
                    default:
                        msg = "State: " + state;
                        break;
                }


            } catch (Exception e) {
                Log.e(TAG, "doPair Err", e);
                msg = "خطا: " + e.getMessage();
            } finally {
                // Dialogs are closed on the UI thread whatever the outcome, even after an
                // exception.
                runOnUiThread(() -> Dialog.closeDialogs());
            }
            final boolean pairingSuccess = success;
            final String errorMessage = msg;
            runOnUiThread(() -> {
                if (pairingSuccess) {
                    Log.i(TAG, "Pairing successful, navigating . . .");
                    if(statusTextView!=null)statusTextView.setText("همگام سازی موفق");
                    // The game list is opened with the newly-paired flag set. The setup flag is
                    // cleared only after that, and then polling restarts.
                    doAppList(computer, true, false);
                    isSetupInProgress = false;
                    startComputerUpdates();
                } else {
                    if (errorMessage != null)
                        handleSetupError("همگام سازی ناموفق : " + errorMessage);
                    else
                        handleSetupError("همگام سازی ناموفق");
                }
            });
        });
    }

    /**
     * Wake-on-LAN is sent only to a host that is not online and has a MAC address. The packet goes
     * out on the background thread, and the result is shown as a toast.
     */
    public final void doWakeOnLan(final ComputerDetails computer) {
        if (computer == null || computer.state == ComputerDetails.State.ONLINE || computer.macAddress == null || computer.macAddress.isEmpty()) {
            Toast.makeText(this, "Cannot send WOL", Toast.LENGTH_SHORT).show();
            return;
        }
        backgroundExecutor.execute(() -> {
            String msg;
            try {
                WakeOnLanSender.sendWolPacket(computer);
                msg = getString(R.string.wol_waking_msg);
            } catch (Exception e) {
                msg = getString(R.string.wol_fail);
                Log.e(TAG, "WOL Err", e);
            }
            final String fMsg = msg;
            runOnUiThread(() -> Toast.makeText(PcView.this, fMsg, Toast.LENGTH_LONG).show());
        });
    }

    /**
     * Unpairs only a host that reports itself paired. The state is read again after the unpair,
     * and success is reported only when it is then not paired. Only then is the service state
     * invalidated.
     */
    public final void doUnpair(final ComputerDetails computer) {
        if (computer == null || computer.activeAddress == null || computer.state == ComputerDetails.State.OFFLINE || managerBinder == null) {
            Toast.makeText(this, "Cannot unpair", Toast.LENGTH_SHORT).show();
            return;
        }
        String unpairMsg = "Unpairing . . .";
        try {
            unpairMsg = getString(R.string.unpairing);
        } catch (Resources.NotFoundException ignored) {
        }
        Toast.makeText(this, unpairMsg, Toast.LENGTH_SHORT).show();
        backgroundExecutor.execute(() -> {
            String html;
            try {
                String ip;
                AndroidCryptoProvider crypto = (AndroidCryptoProvider) PlatformBinding.getCryptoProvider(this);
                if (crypto == null) throw new IOException("No Crypto");
                ip = ServerHelper.getCurrentAddressFromComputer(computer);
                NvHTTP httpConn = new NvHTTP(ip, computer.httpsPort, managerBinder.getUniqueId(), computer.serverCert, crypto);
                if (httpConn.getPairState() == PairingManager.PairState.PAIRED) {
                    httpConn.unpair();
                    if (httpConn.getPairState() == PairingManager.PairState.NOT_PAIRED) {
                        html = getString(R.string.unpair_success);
                        managerBinder.invalidateStateForComputer(computer.uuid);
                    } else html = getString(R.string.unpair_fail);
                } else html = getString(R.string.unpair_error);
            } catch (Exception e) {
                Log.e(TAG, "Unpair Err", e);
                html = "Error: " + e.getMessage();
            }
            final String finalHtml = html;
            runOnUiThread(() -> Toast.makeText(PcView.this, finalHtml, Toast.LENGTH_LONG).show());
        });
    }

    /**
     * Does nothing for users without a dedicated assignment. Otherwise it rechecks access, and the
     * callback runs only if access is available. A host whose active address matches the returned
     * IP (ignoring case) opens the game list. A different IP reruns setup so the new server gets
     * registered.
     */
    public final void doAppList(final ComputerDetails computer, final boolean newlyPaired, final boolean showHiddenGames) {
        if (computer == null || computer.state == ComputerDetails.State.OFFLINE || managerBinder == null) {
            Toast.makeText(this, "Cannot open app list", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isSpecialUser) {
            return;
        }

        refreshDedicatedAccess(server -> {
            if (computer.activeAddress != null
                    && computer.activeAddress.address.equalsIgnoreCase(server.optString("ip"))) {
                proceedToAppView(computer, newlyPaired, showHiddenGames);
            } else {
                attemptInitialSetup();
            }
        });
    }

    /**
     * A poll (null callback) is skipped while any request is pending, but a caller with a callback
     * always sends one. The result is applied on the UI thread only if the foreground, generation,
     * request id, user id and token are all unchanged.
     */
    public final void refreshDedicatedAccess(final DedicatedAccessCallback callback) {
        if (!inForeground || (callback == null && dedicatedAccessPendingRequests > 0)) return;
        SharedPreferences prefs = getSecurePrefs();
        if (prefs == null) return;
        final String token = prefs.getString(PREF_AUTH_TOKEN, null);
        final int userId = prefs.getInt(PREF_USER_ID, -1);
        if (token == null || userId == -1) return;
        final int generation = dedicatedAccessGeneration;
        final int requestId = dedicatedAccessRequest.incrementAndGet();
        dedicatedAccessPendingRequests++;

        networkExecutor.execute(() -> {
            JSONObject dedicatedAccess = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL("https://crm.example/api/amncloud/v1/get-server-info?action=dedicated-access");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                int statusCode = connection.getResponseCode();
                // A status other than 200, success false, or an exception leaves the result null.
                // The handler below then keeps isSpecialUser and the IP and sets
                // dedicatedAvailable to false.
                if (statusCode == 200) {
                    JSONObject json = new JSONObject(readResponse(connection));
                    if (json.optBoolean("success", false)) dedicatedAccess = json.optJSONObject("dedicated_access");
                }
            } catch (Exception e) {
                Log.w(TAG, "Dedicated access check failed", e);
            } finally {
                if (connection != null) connection.disconnect();
            }
            final JSONObject finalDedicatedAccess = dedicatedAccess;
            runOnUiThread(() -> {
                dedicatedAccessPendingRequests--;
                if (!inForeground || isFinishing() || generation != dedicatedAccessGeneration || requestId != dedicatedAccessRequest.get() || prefs.getInt(PREF_USER_ID, -1) != userId) return;
                if (!token.equals(prefs.getString(PREF_AUTH_TOKEN, null))) return;
                JSONObject server = finalDedicatedAccess != null ? finalDedicatedAccess.optJSONObject("server") : null;
                if (finalDedicatedAccess != null) {
                    isSpecialUser = finalDedicatedAccess.optBoolean("assigned", false);
                    dedicatedServerIp = server != null ? server.optString("ip", null) : null;
                }
                // Availability also needs a non-empty IP. For example, available true with an
                // empty ip still leaves the grid empty and the callback uncalled.
                dedicatedAvailable = finalDedicatedAccess != null && isSpecialUser && finalDedicatedAccess.optBoolean("available", false) && server != null && !server.optString("ip").isEmpty();
                updateDedicatedAccessUi();
                if (dedicatedAvailable && callback != null) callback.onAvailable(server);
            });
        });
    }

    /**
     * Passes the combined flag to the slider adapter. Unless dedicated access is available and the
     * registered host's active address equals the dedicated IP (ignoring case), it empties the
     * grid and closes an open context menu. Otherwise it updates the grid entry.
     */
    public final void updateDedicatedAccessUi() {
        if (mainSlider != null && mainSlider.getAdapter() instanceof MainSliderAdapter) {
            ((MainSliderAdapter) mainSlider.getAdapter()).setSpecialUser(isSpecialUser && dedicatedAvailable);
        }
        ComputerDetails computer = managerBinder != null && apiServerUuid != null ? managerBinder.getComputer(apiServerUuid) : null;
        if (!dedicatedAvailable || computer == null || computer.activeAddress == null || !computer.activeAddress.address.equalsIgnoreCase(dedicatedServerIp)) {
            if (pcGridAdapter != null && pcGridAdapter.getCount() > 0) {
                pcGridAdapter.clear();
                pcGridAdapter.notifyDataSetChanged();
            }
            if (dedicatedContextMenu != null) closeContextMenu();
            return;
        }
        updateComputer(computer);
    }

    /**
     * Opens the game list for the host, passing its uuid, the pairing and hidden-games flags and
     * the special-user flag.
     */
    public final void proceedToAppView(ComputerDetails computer, boolean newlyPaired, boolean showHiddenGames) {
        Intent i = new Intent(this, AppView.class);
        String title = "لیست بازی ها";
        try {
            title = getString(R.string.activity_title_game_list);
        } catch (Resources.NotFoundException ignored) {
        }
        i.putExtra("Name", title);
        i.putExtra("UUID", computer.uuid);
        i.putExtra("NewPair", newlyPaired);
        i.putExtra("ShowHiddenApps", showHiddenGames);
        i.putExtra("IS_SPECIAL_USER", isSpecialUser);
        startActivity(i);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menus without adapter info go to the superclass. Grid menus resolve the clicked host and
        // dispatch on the item id.
        if (item.getMenuInfo() == null) return super.onContextItemSelected(item);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info == null || pcGridAdapter == null || info.position >= pcGridAdapter.getCount())
            return false;

        ComputerObject computerObj = (ComputerObject) pcGridAdapter.getItem(info.position);
        if (computerObj == null || computerObj.details == null) return false;

        switch (item.getItemId()) {
            case 2:
                doPair(computerObj.details);
                return true;
            case 3:
                doUnpair(computerObj.details);
                return true;
            case 4:
                doWakeOnLan(computerObj.details);
                return true;
            case 5:
                // While the monkey test tool is running, deletion is skipped but the selection
                // still counts as handled.
                if (ActivityManager.isUserAMonkey()) return true;
                UiHelper.displayDeletePcConfirmationDialog(this, computerObj.details, () -> removeComputer(computerObj.details), null);
                return true;
            case 6: {
                if (managerBinder == null) return true;

                Runnable doStartAction = () -> {
                    NvApp app = new NvApp("app", computerObj.details.runningGameId, false);
                    ServerHelper.doStart(PcView.this, app, computerObj.details, managerBinder);
                };

                if (computerObj.details.activeAddress != null) {
                    // Resumes only when no other user is streaming. For example, with web user 42:
                    // a streaming id of 0 or 42 resumes, while -1 (check failed) or 57 counts as
                    // busy. A special user is then offered a move to a public server, and anyone
                    // else gets a toast.
                    checkWhoIsPlaying(computerObj.details.activeAddress.address, (webUserId, streamingUserId) -> {
                        if (streamingUserId != 0 && streamingUserId != webUserId) {
                            if (isSpecialUser) {
                                UiHelper.displayPromptDialog(this,
                                        "سرور اختصاصی مشغول است",
                                        "این سرور توسط کاربر دیگری در حال استفاده است . آیا می\u200cخواهید به یک سرور عمومی منتقل شوید ؟",
                                        "بله ، انتقال به سرور عمومی",
                                        () -> {
                                            initiatePublicGameLaunch(computerObj.details);
                                        }
                                );
                            } else {
                                Toast.makeText(PcView.this, "سیستم مشغول است و شما اجازه قطع دسترسی را ندارید .", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            doStartAction.run();
                        }
                    });
                } else {
                    doStartAction.run();
                }
                return true;
            }
            case 7: {
                if (managerBinder == null) return true;
                // The session is captured before the ownership check. Quitting is offered only
                // when the streaming user equals the web user and that id is non-negative, so two
                // -1 values are refused. With no active address, confirmation is asked directly.
                StreamSessionApi.Session activeSession = StreamSessionApi.capture(PcView.this, computerObj.details.activeAddress == null ? null : computerObj.details.activeAddress.address);

                Runnable doQuitAction = () -> {
                    UiHelper.displayQuitConfirmationDialog(PcView.this, () -> ServerHelper.doQuit(PcView.this, computerObj.details, new NvApp("app", "0", false), managerBinder, activeSession, null), null);
                };

                if (computerObj.details.activeAddress != null) {
                    checkWhoIsPlaying(computerObj.details.activeAddress.address, (webUserId, streamingUserId) -> {
                        if (streamingUserId == webUserId && webUserId >= 0) {
                            doQuitAction.run();
                        } else {
                            Toast.makeText(PcView.this, "شما اجازه بستن بازی کاربر دیگر را ندارید .", Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    doQuitAction.run();
                }
                return true;
            }
            case 8:
                Dialog.displayDialog(PcView.this, getString(R.string.title_details), computerObj.details.toString(), false);
                return true;
            case 9:
                doAppList(computerObj.details, false, true);
                return true;
            case 10:
                ServerHelper.doNetworkTest(PcView.this);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Forgets the registered uuid when that host is removed. It then removes the host from the
     * service, its cached assets and its hidden-apps entry. On the UI thread the first matching
     * grid entry is removed and its shortcut disabled, where a failure there is ignored.
     */
    public final void removeComputer(ComputerDetails details) {
        if(details == null || details.uuid == null || managerBinder == null) return;
        if(details.uuid.equals(apiServerUuid))apiServerUuid = null;
        managerBinder.removeComputer(details);
        new DiskAssetLoader(this).deleteAssetsForComputer(details.uuid);
        SharedPreferences p = getSharedPreferences("HiddenApps", MODE_PRIVATE);
        p.edit().remove(details.uuid).apply();
        runOnUiThread(() -> {
            if (pcGridAdapter != null) {
                // Synchronized on the adapter object while the loop scans it and removes the
                // match.
                synchronized (pcGridAdapter) {
                    for (int i = 0; i < pcGridAdapter.getCount(); i++) {
                        Object o = pcGridAdapter.getItem(i);
                        if (o instanceof ComputerObject) {
                            ComputerObject co = (ComputerObject) o;
                            if (co.details != null && details.uuid.equals(co.details.uuid)) {
                                try {
                                    String msg = getString(R.string.scut_deleted_pc);
                                    shortcutHelper.disableComputerShortcut(details, msg);
                                } catch (Exception ignored) {
                                }
                                pcGridAdapter.removeComputer(co);
                                pcGridAdapter.notifyDataSetChanged();
                                showMainContent();
                                return;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Applies a polled entry to the grid. It is ignored unless dedicated access is available, its
     * active address matches the dedicated IP and its uuid matches apiServerUuid when that is set.
     * A host not yet in the grid is added.
     */
    public final void updateComputer(ComputerDetails updatedDetails) {
        if (updatedDetails == null || updatedDetails.uuid == null || pcGridAdapter == null) return;
        if(!dedicatedAvailable || updatedDetails.activeAddress == null || !updatedDetails.activeAddress.address.equalsIgnoreCase(dedicatedServerIp))return;
        if(apiServerUuid != null && !apiServerUuid.equals(updatedDetails.uuid))return;
        ComputerObject existingObject = null;
        for (int i = 0; i < pcGridAdapter.getCount(); i++) {
            ComputerObject co = (ComputerObject) pcGridAdapter.getItem(i);
            if (co != null && co.details != null && updatedDetails.uuid.equals(co.details.uuid)) {
                existingObject = co;
                break;
            }
        }
        if (existingObject != null) {
            // Details are replaced only when state, pair state, running game id or name changed.
            // Any other difference returns early without a redraw. The service updates the shared
            // details object in place, so the same object always redraws. The stored entry's
            // runningGameId is dereferenced here, so it is expected to be non-null.
            if (existingObject.details == null || existingObject.details == updatedDetails || existingObject.details.state != updatedDetails.state || existingObject.details.pairState != updatedDetails.pairState || !existingObject.details.runningGameId.equals(updatedDetails.runningGameId) || !(existingObject.details.name == null ? updatedDetails.name == null : existingObject.details.name.equals(updatedDetails.name)))
                existingObject.details = updatedDetails;
            else
                return;
        } else {
            pcGridAdapter.addComputer(new ComputerObject(updatedDetails));
        }
        // The grid redraw is coalesced into one post per main-loop pass.
        scheduleAdapterUpdate();
    }

    /**
     * Hides the loading view and shows the main content. It does nothing until pcGridAdapter
     * exists.
     */
    public final void showMainContent() {
        runOnUiThread(() -> {

            if (pcGridAdapter == null) return;
            if (initial_loading_container != null) initial_loading_container.setVisibility(View.GONE);
            if (main_content_scrollview != null) main_content_scrollview.setVisibility(View.VISIBLE);
            if (mainSlider != null) mainSlider.setVisibility(View.VISIBLE);
            if (banner_error_container != null) banner_error_container.setVisibility(View.GONE);

        });
    }

    /**
     * Only main-thread callers reach this method, so the plain boolean flag is enough.
     */
    public final void scheduleAdapterUpdate() {
        if (adapterUpdateScheduled) return;
        adapterUpdateScheduled = true;
        mainHandler.post(adapterUpdateRunnable);
    }

    @Override
    public int getAdapterFragmentLayoutId() {
        return R.layout.pc_grid_view;
    }

    @Override
    public void receiveAbsListView(AbsListView listView) {
        if (pcGridAdapter == null) return;
        listView.setAdapter(pcGridAdapter);
        listView.setOnItemClickListener((parent, v, pos, id) -> {
            if (pcGridAdapter == null || pos >= pcGridAdapter.getCount()) return;
            Object o = pcGridAdapter.getItem(pos);
            if (!(o instanceof ComputerObject)) return;
            ComputerObject co = (ComputerObject) o;
            if (co.details == null) return;
            if (apiServerUuid != null && apiServerUuid.equals(co.details.uuid)) {
                if (co.details.state == ComputerDetails.State.UNKNOWN || co.details.state == ComputerDetails.State.OFFLINE) {
                    openContextMenu(v);
                } else if (co.details.pairState != PairingManager.PairState.PAIRED) {
                    doPair(co.details);
                } else {
                    doAppList(co.details, false, false);
                }
            } else {
                Log.w(TAG, "Click ignored for non-API item.");
            }
        });
        UiHelper.applyStatusBarPadding(listView);
        registerForContextMenu(listView);
    }

    @Override
    public void onSliderItemClick(String link) {
        if (link != null && !link.isEmpty()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(PcView.this, "مرورگری برای باز کردن لینک یافت نشد.", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // اگر کاربر اختصاصی روی اسلایدر ویژه کلیک کرد
        if (isSpecialUser && dedicatedAvailable) {
            // <<< بررسی وضعیت فعلی سرور >>>
            ComputerDetails details = (managerBinder != null && apiServerUuid != null) ? managerBinder.getComputer(apiServerUuid) : null;

            // <<< اگر سرور در حال حاضر آنلاین و جفت شده و لیست برنامه‌ها در دسترس است -> برو به لیست >>>
            if (details != null && details.state == ComputerDetails.State.ONLINE && details.pairState == PairingManager.PairState.PAIRED) {
                doAppList(details, false, false); // فقط لیست را باز کن
            } else { // <<< در غیر این صورت (آفلاین، خطا، جفت نشده) -> تلاش مجدد برای اتصال >>>
                Log.d(TAG, "Special user clicked slider button in error/offline state. Retrying setup.");
                Toast.makeText(this, "در حال تلاش مجدد برای اتصال . . .", Toast.LENGTH_SHORT).show();
                attemptInitialSetup(); // شروع فرآیند کامل تنظیمات
            }
        }
    }
    /**
     * Skipped without a network. The application context ties the preloads to the application
     * rather than this activity, and the same options and signature as the on-screen loads are
     * used.
     */
    public final void preloadImages(final List<String> urls) {
        if (urls == null || urls.isEmpty() || !isNetworkAvailable()) {
            return;
        }

        backgroundExecutor.execute(() -> {
            Context context = getApplicationContext();
            if (context == null) return;

            for (String url : urls) {
                if (url != null && !url.isEmpty()) {
                    Glide.with(context)
                            .load(url)
                            .apply(GLIDE_COMMON_OPTS)
                            .signature(new MoonlightGlideModule.WeeklyCacheSignature())
                            .preload();
                }
            }
            Log.d(TAG, "Preloading " + urls.size() + " images initiated.");
        });
    }

    /**
     * Grid item that wraps one host's details. The constructor rejects null, and toString falls
     * back to a fixed label when the name is missing.
     */
    public static class ComputerObject {
        public ComputerDetails details;

        public ComputerObject(ComputerDetails d) {
            if (d == null) throw new IllegalArgumentException();
            details = d;
        }

        @Override
        @NonNull
        public String toString() {
            return (details != null && details.name != null) ? details.name : "Unknown Computer";
        }
    }
    /**
     * Reports the web user id and the streaming user id. The streaming id is -1 on any failure and
     * 0 when the backend reports no success or gives no user_id. A missing address calls back at
     * once on the caller's thread. Every other result is posted to the UI thread.
     */
    public final void checkWhoIsPlaying(final String serverAddress, final PlayerCheckCallback callback) {
        if (serverAddress == null || serverAddress.isEmpty()) {
            callback.onResult(-1, -1);
            return;
        }
        networkExecutor.execute(() -> {
            SharedPreferences prefs = getSecurePrefs();
            if (prefs == null) {
                runOnUiThread(() -> callback.onResult(-1, -1));
                return;
            }
            final int webUserId = prefs.getInt(PREF_USER_ID, -1);
            String token = prefs.getString(PREF_AUTH_TOKEN, null);

            if (webUserId == -1 || token == null) {
                runOnUiThread(() -> callback.onResult(webUserId, -1));
                return;
            }

            HttpURLConnection conn = null;
            try {
                // Ask the backend which user is currently streaming on this server
                URL url = new URL("https://crm.example/api/amncloud/v1/get-player-on-server");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setDoOutput(true);

                JSONObject requestBody = new JSONObject();
                requestBody.put("server_ip", serverAddress);
                // The body is a JSON object with the server address, sent as UTF-8.
                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = requestBody.toString().getBytes("utf-8");
                    os.write(input, 0, input.length);
                }

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonResponse = new JSONObject(readResponse(conn));
                    if (jsonResponse.getBoolean("success")) {
                        final int streamingUserId = jsonResponse.optInt("user_id", 0);
                        runOnUiThread(() -> callback.onResult(webUserId, streamingUserId));
                    } else {
                        runOnUiThread(() -> callback.onResult(webUserId, 0));
                    }
                } else {
                    runOnUiThread(() -> callback.onResult(webUserId, -1));
                }

            } catch (Exception e) {
                Log.e(TAG, "Error checking player", e);
                runOnUiThread(() -> callback.onResult(webUserId, -1));
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }
    /**
     * Returns null for an empty list, no id, or id 0. Otherwise it returns the one entry with that
     * id and a non-blank name. For example, two entries both with id 5 give null, and so does a
     * first match with a blank name.
     */
    public final NvApp amnFindRunningApp(String rawAppList, String runningGameId) throws IOException, XmlPullParserException {
        if (rawAppList == null || rawAppList.trim().isEmpty() || runningGameId == null || runningGameId.isEmpty() || "0".equals(runningGameId)) {
            return null;
        }
        NvApp found = null;
        for (NvApp app : NvHTTP.getAppListByReader(new StringReader(rawAppList))) {
            if (runningGameId.equals(app.getAppId())) {
                // Only a single, named match identifies the running game
                if (found == null && app.getAppName() != null && !app.getAppName().trim().isEmpty()) {
                    found = app;
                    continue;
                }
                return null;
            }
        }
        return found;
    }
    /**
     * Captures the stream session for the active address, and stops when there is none or no
     * binder exists. A non-cancelable loading dialog then blocks input until the lookup ends. The
     * game is searched in the cached app list first, and the list is fetched from the host only
     * when that search fails.
     */
    public final void initiatePublicGameLaunch(final ComputerDetails computerDetails) {
        final String runningGameId = computerDetails.runningGameId;
        final String rawAppList = computerDetails.rawAppList;
        final StreamSessionApi.Session activeSession = StreamSessionApi.capture(this,
                computerDetails.activeAddress != null ? computerDetails.activeAddress.address : null);
        if (activeSession == null || managerBinder == null) {
            return;
        }
        final android.app.Dialog loadingDialog = new android.app.Dialog(this);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(R.layout.dialog_loading_animation);
        if (loadingDialog.getWindow() != null) {
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        networkExecutor.execute(() -> {
            try {
                NvApp runningApp;
                try {
                    runningApp = amnFindRunningApp(rawAppList, runningGameId);
                } catch (IOException | XmlPullParserException e) {
                    Log.e(TAG, "Failed to read cached source game identity", e);
                    runningApp = null;
                }
                if (runningApp == null) {
                    AndroidCryptoProvider crypto = (AndroidCryptoProvider) PlatformBinding.getCryptoProvider(PcView.this);
                    String appListRaw = new NvHTTP(ServerHelper.getCurrentAddressFromComputer(computerDetails), computerDetails.httpsPort,
                            managerBinder.getUniqueId(), computerDetails.serverCert, crypto).getAppListRaw();
                    // An empty list from the host throws, so the catch below closes the dialog and
                    // shows the list error.
                    if (appListRaw == null || appListRaw.isEmpty()) {
                        throw new IOException("لیست بازی های سرور دریافت نشد .");
                    }
                    runningApp = amnFindRunningApp(appListRaw, runningGameId);
                }
                final NvApp finalApp = runningApp;
                runOnUiThread(() -> {
                    loadingDialog.dismiss();
                    // The result is dropped if the activity is finishing or destroyed, or if the
                    // account no longer matches the captured session. Otherwise the game list
                    // opens with the handoff flags and the found app's id, name and HDR support.
                    if (isFinishing() || isDestroyed() || !StreamSessionApi.sameAccount(PcView.this, activeSession)) return;
                    if (finalApp != null && finalApp.getAppName() != null && !finalApp.getAppName().trim().isEmpty()) {
                        Intent intent = new Intent(PcView.this, AppView.class);
                        intent.putExtra("UUID", computerDetails.uuid);
                        intent.putExtra("Name", computerDetails.name);
                        intent.putExtra("IS_SPECIAL_USER", isSpecialUser);
                        intent.putExtra("OWNED_GAME_HANDOFF", true);
                        intent.putExtra("AMN_PUBLIC_HANDOFF", true);
                        intent.putExtra("AppId", finalApp.getAppId());
                        intent.putExtra("AppName", finalApp.getAppName());
                        intent.putExtra("HDR", finalApp.isHdrSupported());
                        startActivity(intent);
                    } else {
                        Toast.makeText(PcView.this, "اطلاعات بازی مشخص نیست . بازی را دوباره از فهرست انتخاب کنید .", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Failed to identify the game before server transfer", e);
                runOnUiThread(() -> {
                    loadingDialog.dismiss();
                    if (!isFinishing() && !isDestroyed() && StreamSessionApi.sameAccount(PcView.this, activeSession)) {
                        Toast.makeText(PcView.this, "خطا در دریافت لیست بازی های سرور .", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
