/*
 * Runs the startup gate for the app. It binds a computer-manager service and clears its computers,
 * fades in the logo, and asks the server for app info. From that answer it either shows a
 * maintenance notice, shows a forced-update dialog that downloads an APK through DownloadManager
 * and installs it, or goes on to the login check. For a stored user, a single network thread
 * fetches dashboard settings, session state and the game list in order, and then the UI thread
 * navigates once at least four seconds have passed. Download state is shared by the receiver, the
 * progress poller and the dialog through the app_update_prefs keys and downloadLock.
 */
package com.belmera.cloud;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.FileProvider;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.belmera.cloud.computers.ComputerManagerService;
import com.belmera.cloud.games.Game;
import com.belmera.cloud.games.GameDetailsActivity;
import com.belmera.cloud.utils.AmnGameAgePolicy;
import com.belmera.cloud.utils.AmnLoginAccess;
import com.belmera.cloud.utils.AmnMaintenanceAccess;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivityNew extends AppCompatActivity {
    /**
     * A single thread, so the app-info request and the initial-data request run one at a time, in
     * the order they were submitted, off the UI thread.
     */
    public final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    /**
     * A separate single thread for removing computers and starting image preloads, so that work
     * never waits behind the network requests.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set in onCreate. navigateToNextScreen subtracts the elapsed time from 4000 ms so the splash
     * stays on screen for at least four seconds in total.
     */
    public long startTime;
    /**
     * The force-update dialog. handleInstallPermissionResult and showDownloadErrorUI switch its
     * progress and button containers, and installApk dismisses it.
     */
    public Dialog updateDialog;
    public Dialog amnMaintenanceDialog;
    /**
     * These three are defaults used until the dashboard replies. userAllowedAgeRating becomes the
     * upper bound in the game filter: with 12, a "+12" game is kept and a "+16" game is dropped.
     */
    public String userAgeVerificationStatus = "pending";
    public String userVerifiedAgeRating = "+12";
    public int userAllowedAgeRating = 12;
    /**
     * navigateToNextScreen routes to game details only when this is non-null and PcView.gameList
     * is not empty.
     */
    public String pendingActiveGameTitle = null; // Active game title from API, used after initial fetch

    /**
     * Created in a field initializer while the activity is being constructed on the main thread,
     * so its runnables run on the main looper. The poller stops by clearing all of its callbacks
     * with a null token.
     */
    public final Handler progressHandler = new Handler();
    /**
     * Set when the user taps update without install permission. handleInstallPermissionResult
     * starts the download with it and then clears it. While it is set, onResume skips
     * checkPendingInstall.
     */
    public String pendingDownloadUrl = null;
    /**
     * Zero means nothing has been enqueued or resumed in this instance, and the progress poller
     * stops on zero.
     */
    public long downloadID;
    public DownloadManager downloadManager;
    public ProgressBar downloadProgressBar;
    public TextView downloadProgressText;
    /**
     * Guards downloadProcessed. The receiver, the poller and startAppDownload can each call
     * processDownloadResult for the same id, and the flag makes sure a finished download is
     * handled only once.
     */
    public final Object downloadLock = new Object();
    public boolean downloadProcessed = false;
    /**
     * Prevents registering the receiver twice and prevents unregistering a receiver that was never
     * registered.
     */
    public boolean isDownloadReceiverRegistered = false;
    public ComputerManagerService.ComputerManagerBinder managerBinder;
    public boolean isServiceBound = false;

    /**
     * onServiceConnected runs on the main thread. The removal is handed to backgroundExecutor so
     * the binder call cannot block it. Failures there are only logged.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            managerBinder = (ComputerManagerService.ComputerManagerBinder) service;
            isServiceBound = true;
            if (managerBinder != null) {
                backgroundExecutor.execute(() -> {
                    try {
                        managerBinder.removeAllComputers();
                        Log.i("SplashActivity", "All computers successfully removed via Service.");
                    } catch (Exception e) {
                        Log.e("SplashActivity", "Error removing computers via Service", e);
                    }
                });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // onDestroy calls unbindService only while isServiceBound is true, so after a
            // disconnect it skips the unbind.
            managerBinder = null;
            isServiceBound = false;
        }
    };

    /**
     * Registered in a field initializer so registration happens before the activity reaches
     * STARTED, as the Activity Result API requires. The result code is ignored, and
     * handleInstallPermissionResult asks the package manager for the permission state itself.
     */
    public final ActivityResultLauncher<Intent> requestInstallPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> handleInstallPermissionResult()
    );

    /**
     * Receives completion broadcasts for every download on the device. processDownloadResult
     * ignores any id that differs from the stored download_id, and it also ignores the -1 default
     * used when the extra is missing.
     */
    public final BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Log.i("SplashActivity", "Broadcast received for download ID: " + id);
            processDownloadResult(id);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_new);

        Intent serviceIntent = new Intent(this, ComputerManagerService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running. onDestroy releases
        // the binding.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        startTime = System.currentTimeMillis();

        ImageView logo = findViewById(R.id.splash_logo);
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(1000);
        logo.startAnimation(fadeIn);

        // Fetched before checkAppVersion because showUpdateDialog may query an earlier download
        // through it.
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        // Starts the whole chain. Every later screen, dialog or request follows from the outcome
        // of this call.
        checkAppVersion();
    }

    /**
     * Reads the cached maintenance status for the current identity without any network call, so it
     * works offline and on any thread. It returns true when maintenance is on, which tells the
     * caller to stop its flow. The dialog is shown only if the identity is still the same when the
     * UI-thread task runs.
     */
    public final boolean checkMaintenanceMode() {
        AmnMaintenanceAccess.Identity identity = AmnMaintenanceAccess.amnReadIdentity(this);
        AmnMaintenanceAccess.Status status = AmnMaintenanceAccess.amnReadCachedStatus(this, identity);
        if (!status.enabled) return false;
        runOnUiThread(() -> {
            if (AmnMaintenanceAccess.amnSameIdentity(this, identity)) showMaintenanceDialog(status.message);
        });
        return true;
    }

    public final void showMaintenanceDialog(String message) {
        // Does nothing on a dying activity and never stacks a second notice over one already
        // showing.
        if (isFinishing() || isDestroyed()) return;
        if (amnMaintenanceDialog != null && amnMaintenanceDialog.isShowing()) return;
        AmnMaintenanceAccess.Identity identity = AmnMaintenanceAccess.amnReadIdentity(this);
        // Decided before the dialog opens. When confirming will close the app, the block is
        // recorded straight away rather than on confirm.
        boolean closeOnConfirm = AmnMaintenanceAccess.amnShouldCloseOnNotice(this, identity);
        if (closeOnConfirm) {
            AmnMaintenanceAccess.amnMarkBlocked(this);
        }
        // Confirming has three outcomes. If the identity changed while the notice was open, the
        // version check restarts. Otherwise the app either closes or goes to the login screen.
        amnMaintenanceDialog = AmnMaintenanceAccess.amnShowDialog(this, message, () -> {
            if (!AmnMaintenanceAccess.amnSameIdentity(this, identity)) {
                // Identity changed while the notice was open; check again.
                checkAppVersion();
            } else if (closeOnConfirm) {
                AmnMaintenanceAccess.amnCloseApp(this);
            } else {
                startActivity(new Intent(this, HomePhoneLoginActivity.class));
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        // Returning from the install-permission settings lands here, so a saved install is
        // retried. While a download URL is waiting for permission, that case belongs to
        // handleInstallPermissionResult instead.
        super.onResume();
        if (pendingDownloadUrl == null) {
            checkPendingInstall();
        }
    }

    /**
     * Per-app install permission exists only from API 26, and the launcher is launched only there,
     * so older versions do nothing. On grant it resumes the deferred download, switching the
     * dialog to its progress view, or retries a saved install. On denial it drops the deferred URL
     * and restores the buttons so the user can tap update again.
     */
    public final void handleInstallPermissionResult() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (getPackageManager().canRequestPackageInstalls()) {
                Log.i("SplashActivity", "Install permission granted by user.");
                if (pendingDownloadUrl != null) {
                    Log.i("SplashActivity", "Resuming download process after permission grant.");
                    if (updateDialog != null && updateDialog.isShowing()) {
                        updateDialog.findViewById(R.id.ll_progress_container).setVisibility(View.VISIBLE);
                        updateDialog.findViewById(R.id.ll_button_container).setVisibility(View.GONE);
                    }
                    startAppDownload(pendingDownloadUrl);
                    // Cleared after the download is started so that later onResume calls go back
                    // to checking for pending installs.
                    pendingDownloadUrl = null;
                } else {
                    Log.i("SplashActivity", "Checking for pending installation after permission grant.");
                    checkPendingInstall();
                }
            } else {
                Log.w("SplashActivity", "Install permission denied by user.");
                Toast.makeText(this, "\u0628\u0631\u0627\u06cc \u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0646\u06cc\u0627\u0632 \u0628\u0647 \u0627\u062c\u0627\u0632\u0647 \u0646\u0635\u0628 \u0627\u0633\u062a .", Toast.LENGTH_SHORT).show();
                pendingDownloadUrl = null;
                if (updateDialog != null && updateDialog.isShowing()) {
                    updateDialog.findViewById(R.id.ll_progress_container).setVisibility(View.GONE);
                    updateDialog.findViewById(R.id.ll_button_container).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * pending_install_uri is written by installApk when permission was missing. The key is removed
     * before installing, so each saved URI is tried once. If permission is still missing on API
     * 26+, the key stays for a later onResume, and navigateToNextScreen refuses to leave while it
     * exists.
     */
    public final void checkPendingInstall() {
        SharedPreferences prefs = getSharedPreferences("app_update_prefs", Context.MODE_PRIVATE);
        String pendingUriString = prefs.getString("pending_install_uri", null);
        if (pendingUriString != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (getPackageManager().canRequestPackageInstalls()) {
                    Log.i("SplashActivity", "Found pending install URI and permission is granted. Installing . . .");
                    prefs.edit().remove("pending_install_uri").apply();
                    installApk(Uri.parse(pendingUriString));
                } else {
                    Log.w("SplashActivity", "Found pending install URI but permission is still not granted.");
                }
            } else {
                // Below API 26 there is no runtime install permission, so the saved URI installs
                // directly.
                prefs.edit().remove("pending_install_uri").apply();
                installApk(Uri.parse(pendingUriString));
            }
        }
    }

    /**
     * If package lookup fails, the fallback "1.0.0" is what isUpdateRequired compares against the
     * server version.
     */
    public final String getLocalVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e("SplashActivity", "Error getting local app version", e);
            return "1.0.0";
        }
    }

    /**
     * Also used as the restart point whenever an identity change is detected. Offline, a cached
     * maintenance notice takes priority over the no-internet dialog, whose retry calls this method
     * again. Online, the identity is captured on the calling thread so the background task can
     * discard results once it changes.
     */
    public final void checkAppVersion() {
        if (isFinishing() || isDestroyed()) return;
        if (!isNetworkAvailable()) {
            if (checkMaintenanceMode()) return;
            Log.w("SplashActivity", "No internet connection, showing dialog for version check.");
            showNoInternetDialog(this::checkAppVersion);
        } else {
            AmnMaintenanceAccess.Identity identity = AmnMaintenanceAccess.amnReadIdentity(this);
            networkExecutor.execute(() -> checkAppVersionInBackground(identity));
        }
    }

    /**
     * Order matters here. The response is read fully, then the identity is compared, and only then
     * acted on. A success leads to the maintenance notice, the update dialog, or caching config
     * and moving on to the login check. Every failure path checks cached maintenance and then
     * continues, so a broken app-info endpoint does not block startup unless the device is
     * offline.
     */
    private void checkAppVersionInBackground(AmnMaintenanceAccess.Identity checkedIdentity) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://backend.example/api/amncloud/v1/app-info");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // The bearer token is sent only when an identity snapshot exists.
            if (checkedIdentity != null) connection.setRequestProperty("Authorization", "Bearer " + checkedIdentity.authToken);
            // Caches are disabled so the maintenance and version data reflect the server at this
            // moment.
            connection.setUseCaches(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int responseCode = connection.getResponseCode();
            // readResponse reads the error stream for 4xx and 5xx responses, so the result is
            // never null, though it may be empty.
            String response = readResponse(connection);
            // The identity changed during the request, so this result is thrown away and the whole
            // check restarts on the UI thread.
            if (!AmnMaintenanceAccess.amnSameIdentity(this, checkedIdentity)) {
                runOnUiThread(this::checkAppVersion);
                return;
            }
            if (responseCode == HttpURLConnection.HTTP_OK && !response.isEmpty()) {
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.getBoolean("success")) {
                    JSONObject data = jsonResponse.getJSONObject("data");
                    JSONObject maintenance = data.optJSONObject("maintenance_mode");
                    // Only a real JSON boolean counts. A missing field or a string value falls
                    // through to the cached status. A fresh server value is remembered per
                    // identity so offline starts can use it later.
                    if (maintenance != null && maintenance.opt("enabled") instanceof Boolean) {
                        boolean enabled = maintenance.getBoolean("enabled");
                        String message = maintenance.optString("message", "");
                        AmnMaintenanceAccess.amnRememberStatus(this, checkedIdentity, enabled, message);
                        if (enabled) {
                            runOnUiThread(() -> {
                                if (AmnMaintenanceAccess.amnSameIdentity(this, checkedIdentity))
                                    showMaintenanceDialog(message);
                                else checkAppVersion();
                            });
                            return;
                        }
                    } else if (checkMaintenanceMode()) {
                        return;
                    }
                    // optString returns "" for missing fields, and isUpdateRequired returns false
                    // for an empty version, so a missing app_version never forces an update.
                    String currentVersion = data.optString("app_version");
                    String downloadLink = data.optString("app_download_link");
                    String localVersion = getLocalVersionName();
                    if (isUpdateRequired(localVersion, currentVersion)) {
                        Log.i("SplashActivity", "Update required. Local: " + localVersion + ", API: " + currentVersion);
                        runOnUiThread(() -> {
                            if (AmnMaintenanceAccess.amnSameIdentity(this, checkedIdentity))
                                showUpdateDialog(downloadLink);
                            else checkAppVersion();
                        });
                    } else {
                        // Cache identity verification settings from app-info
                        JSONObject idObj = data.optJSONObject("identity_verification");
                        if (idObj != null) {
                            // Defaults are video on and UID off when a field is absent. These
                            // flags are written only when the app is up to date.
                            boolean videoEnabled = idObj.optBoolean("video_enabled", true);
                            boolean uidEnabled = idObj.optBoolean("uid_enabled", false);
                            SharedPreferences prefs = getSecurePrefs();
                            if (prefs != null) {
                                prefs.edit()
                                    .putBoolean("video_verification_enabled", videoEnabled)
                                    .putBoolean("uid_verification_enabled", uidEnabled)
                                    .apply();
                            }
                        }
                        // --- Store all API config fields for global access ---
                        AppConfig.getInstance().updateFromJSON(data);
                        Log.i("SplashActivity", "App is up to date. Local: " + localVersion + ", API: " + currentVersion);
                        // Still on the network thread here. checkLoginAndFetchData hops to the UI
                        // thread itself wherever it navigates.
                        checkLoginAndFetchData();
                    }
                } else {
                    Log.e("SplashActivity", "API call successful but success=false");
                    // success=false is treated like a failed request: cached maintenance,
                    // otherwise carry on.
                    if (checkMaintenanceMode()) return;
                    checkLoginAndFetchData();
                }
            } else {
                Log.e("SplashActivity", "Failed to fetch app info. Response code: " + responseCode);
                if (checkMaintenanceMode()) return;
                checkLoginAndFetchData();
            }
        } catch (Exception e) {
            Log.e("SplashActivity", "Check App Version Exception", e);
            // Exception path, in this order: identity change restarts the check, cached
            // maintenance stops it, offline shows the retry dialog, and otherwise the flow
            // continues as if app info were absent.
            if (!AmnMaintenanceAccess.amnSameIdentity(this, checkedIdentity)) { runOnUiThread(this::checkAppVersion); return; }
            if (checkMaintenanceMode()) return;
            if (!isNetworkAvailable()) {
                runOnUiThread(() -> showNoInternetDialog(this::checkAppVersion));
            } else {
                checkLoginAndFetchData();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Compares dot-separated numeric segments from the left, counting missing segments as 0. For
     * "1.2" against "1.2.1", segments 1 and 2 match, then 0 < 1, so the result is true. For "1.10"
     * against "1.9", 10 > 9 locally, so it is false. "1.0" against "1.0.0" is equal, so false. Any
     * non-numeric segment such as "2-beta" throws and yields false, so an unparsable name never
     * forces an update.
     */
    public final boolean isUpdateRequired(String localVersion, String serverVersion) {
        if (localVersion == null || serverVersion == null || localVersion.isEmpty() || serverVersion.isEmpty()) {
            return false;
        }
        if (localVersion.equals(serverVersion)) {
            return false;
        }
        try {
            String[] local = localVersion.split("\\.");
            String[] server = serverVersion.split("\\.");
            int length = Math.max(local.length, server.length);
            for (int i = 0; i < length; i++) {
                // trim lets a segment with surrounding spaces such as " 3" parse.
                int localSegment = i < local.length ? Integer.parseInt(local[i].trim()) : 0;
                int serverSegment = i < server.length ? Integer.parseInt(server[i].trim()) : 0;
                if (serverSegment > localSegment) {
                    return true;
                }
                if (serverSegment < localSegment) {
                    return false;
                }
            }
            return false;
        } catch (Exception e) {
            Log.e("SplashActivity", "Error comparing versions", e);
            return false;
        }
    }

    /**
     * A user_id of -1 covers both a missing key and unreadable secure prefs, and in either case
     * the login screen follows. It may be called from the network thread, so navigation is posted
     * to the UI thread.
     */
    public final void checkLoginAndFetchData() {
        SharedPreferences securePrefs = getSecurePrefs();
        int userId = (securePrefs != null) ? securePrefs.getInt("user_id", -1) : -1;
        if (userId != -1) {
            fetchInitialData();
        } else {
            runOnUiThread(() -> navigateToNextScreen(false));
        }
    }

    /**
     * Offline shows a dialog whose retry calls this method again. Online queues the work behind
     * any task already on networkExecutor.
     */
    public final void fetchInitialData() {
        if (!isNetworkAvailable()) {
            Log.w("SplashActivity", "No internet connection, showing dialog.");
            runOnUiThread(() -> showNoInternetDialog(this::fetchInitialData));
        } else {
            networkExecutor.execute(this::fetchInitialDataInBackground);
        }
    }

    /**
     * Makes three requests in order: dashboard, server info, then games. Each has its own
     * connection and try block, so a failure in one still lets the next run with whatever state
     * exists. The only early exits are a login-required dashboard response and an offline
     * dashboard failure. Navigation as a logged-in user happens at the end.
     */
    private void fetchInitialDataInBackground() {
        boolean hasDedicatedServer = false;

        SharedPreferences securePrefs = getSecurePrefs();
        if (securePrefs == null) {
            Log.e("SplashActivity", "Secure prefs are null. Cannot fetch data.");
            // Unreadable secure prefs skip every request but still navigate as logged in.
            runOnUiThread(() -> navigateToNextScreen(true));
            return;
        }

        int userId = securePrefs.getInt("user_id", -1);

        String authToken = securePrefs.getString("auth_token", null);
        // Both values are needed for the bearer header. Without them the else branch at the end
        // navigates without fetching.
        if (userId != -1 && authToken != null) {
            HttpURLConnection connection = null;
            try {
                URL dashboardUrl = new URL("https://backend.example/api/amncloud/v1/dashboard");
                connection = (HttpURLConnection) dashboardUrl.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Bearer " + authToken);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);

                int responseCode = connection.getResponseCode();
                String response = readResponse(connection);

                // The server demands a new login. The token and user id are dropped and the user
                // is marked logged out. The login screen opens with the error text and a cleared
                // task, so Back cannot return here, and returning skips the session and games
                // requests.
                if (AmnLoginAccess.amnRequiresLogin(responseCode)) {
                    connection.disconnect();
                    String amnLoginError = AmnLoginAccess.amnLoginErrorMessage(responseCode, response);
                    securePrefs.edit().remove("auth_token").remove("user_id").putBoolean("is_logged_in", false).apply();
                    runOnUiThread(() -> {
                        Intent loginIntent = new Intent(SplashActivityNew.this, HomePhoneLoginActivity.class);
                        loginIntent.putExtra("amn_login_error", amnLoginError);
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(loginIntent);
                        finish();
                    });
                    return;
                }

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    JSONObject dataResponse = new JSONObject(response);
                    if (dataResponse.getBoolean("success")) {
                        JSONObject dataObject = dataResponse.getJSONObject("data");

                        userAgeVerificationStatus = dataObject.optString("age_verification_status", "pending");
                        String verifiedRating = dataObject.optString("verified_age_rating", "");
                        // An empty or missing verified rating falls back to "+12", matching the
                        // field default.
                        if (verifiedRating.isEmpty()) {
                            verifiedRating = "+12";
                        }
                        userVerifiedAgeRating = verifiedRating;
                        // The allowed rating comes from AmnGameAgePolicy using the dashboard data,
                        // status and rating, and it bounds the game filter further down.
                        userAllowedAgeRating = AmnGameAgePolicy.amnResolveAllowedRating(dataObject, userAgeVerificationStatus, userVerifiedAgeRating);
                        Log.d("SplashActivity", "Fetched user age rating: " + userVerifiedAgeRating + " | status: " + userAgeVerificationStatus);
                        // Save the age rating state to the game filter preferences
                        SharedPreferences filterPrefs = getSharedPreferences("amn_game_filter_prefs", MODE_PRIVATE);
                        // Kept in the plain filter prefs. The effective rating is stored with a
                        // plus prefix: an allowed rating of 16 is saved as "+16".
                        filterPrefs.edit()
                                .putString("user_verified_age_rating", userVerifiedAgeRating)
                                .putString("user_age_verification_status", userAgeVerificationStatus)
                                .putString("user_effective_age_rating", "+" + userAllowedAgeRating)
                                .apply();

                        // Parse and save advanced_settings_mode and special games permission
                        boolean advOptionsEnabled = false;
                        int advancedSettingsMode = 0;
                        boolean showSpecialGames = false;
                        JSONObject advancedSettings = dataObject.optJSONObject("advanced_settings");
                        if (advancedSettings != null) {
                            advancedSettingsMode = advancedSettings.optInt("advanced_settings_mode", 0);
                            // Any mode of 1 or higher enables advanced options. For example, mode
                            // 2 gives true and mode 0 gives false.
                            advOptionsEnabled = advancedSettingsMode >= 1;
                            showSpecialGames = advancedSettings.optBoolean("show_special_games", false);
                        }
                        // show_special_games is written here before the games step reads it back
                        // from the same prefs, so the filter sees this dashboard's value.
                        securePrefs.edit()
                                .putBoolean("adv_options_enabled", advOptionsEnabled)
                                .putInt("advanced_settings_mode", advancedSettingsMode)
                                .putBoolean("show_special_games", showSpecialGames)
                                .apply();
                        Log.d("SplashActivity", "Fetched and saved advanced_settings_mode: " + advancedSettingsMode + ", show_special_games: " + showSpecialGames);
                        // Also persist show_special_games in amn_game_filter_prefs
                        getSharedPreferences("amn_game_filter_prefs", MODE_PRIVATE)
                                .edit()
                                .putBoolean("show_special_games", showSpecialGames)
                                .apply();
                    }
                }
            } catch (Exception e) {
                Log.e("SplashActivity", "Fetch Dashboard Data Exception", e);
                // Offline, the retry dialog restarts the whole fetch and this run stops. Online,
                // the error is only logged and the later requests run with the default ratings.
                if (!isNetworkAvailable()) {
                    runOnUiThread(() -> showNoInternetDialog(this::fetchInitialData));
                    return;
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Syncs the local active-session record with the server. When source is user_session,
            // a second request fetches the game name. Any other successful source clears the local
            // session, and so do a non-success body, a non-200 code or an exception.
            HttpURLConnection sessionConn = null;
            try {
                URL sessionUrl = new URL("https://backend.example/api/amncloud/v1/get-server-info");
                sessionConn = (HttpURLConnection) sessionUrl.openConnection();
                sessionConn.setRequestMethod("GET");
                sessionConn.setRequestProperty("Authorization", "Bearer " + authToken);
                sessionConn.setConnectTimeout(10000);
                sessionConn.setReadTimeout(10000);
                int sessionResponseCode = sessionConn.getResponseCode();
                String sessionResponse = readResponse(sessionConn);

                if (sessionResponseCode == HttpURLConnection.HTTP_OK) {
                    JSONObject sessionJson = new JSONObject(sessionResponse);
                    if (sessionJson.optBoolean("success")) {
                        String source = sessionJson.optString("source");
                        int serverAdvMode = sessionJson.optInt("advanced_settings_mode", 0);

                        // optString returns "" for a missing source, so this equals check cannot
                        // throw.
                        if (source.equals("user_session")) {
                            Log.i("SplashActivity", "Server reports active game session. Fetching playing game name...");
                            // source==user_session only signals that a game is active; the user
                            // status endpoint provides its name.
                            HttpURLConnection statusConn = null;
                            try {
                                URL statusUrl = new URL("https://backend.example/api/amncloud/v1/user/status");
                                statusConn = (HttpURLConnection) statusUrl.openConnection();
                                statusConn.setRequestMethod("GET");
                                statusConn.setRequestProperty("Authorization", "Bearer " + authToken);
                                statusConn.setConnectTimeout(8000);
                                statusConn.setReadTimeout(8000);
                                int statusCode = statusConn.getResponseCode();
                                if (statusCode == HttpURLConnection.HTTP_OK) {
                                    String statusBody = readResponse(statusConn);
                                    JSONObject statusJson = new JSONObject(statusBody);
                                    if (statusJson.optBoolean("success")) {
                                        String status = statusJson.optString("status", "idle");
                                        String playingGame = statusJson.optString("playing_game", null);
                                        String serverIp = statusJson.optString("server_ip", null);
                                        // Only the playing and resting states with a non-empty
                                        // game name count as an active session.
                                        if (("playing".equals(status) || "resting".equals(status)) && playingGame != null && !playingGame.isEmpty()) {
                                            pendingActiveGameTitle = playingGame;
                                            Log.i("SplashActivity", "Active session detected. Game: " + pendingActiveGameTitle);
                                            
                                            // Repopulate ActiveSessionManager if the local session is incomplete
                                            boolean hasLocalSession = !ActiveSessionManager.getActiveGameId(SplashActivityNew.this).equals("0") 
                                                                      && ActiveSessionManager.getActiveComputerUUID(SplashActivityNew.this) != null;
                                            if (!hasLocalSession) {
                                                String rebuiltUUID = null;
                                                if (serverIp != null && !serverIp.isEmpty()) {
                                                    // Derive a stable UUID from the server IP address
                                                    rebuiltUUID = UUID.nameUUIDFromBytes(serverIp.getBytes()).toString();
                                                }
                                                // The status response gives only a name, so the game
                                                // id is saved as "0". That means the next start also
                                                // treats the local session as incomplete and
                                                // rebuilds it.
                                                ActiveSessionManager.saveActiveSession(SplashActivityNew.this, "0", playingGame, rebuiltUUID);
                                                Log.i("SplashActivity", "ActiveSessionManager repopulated from API. UUID: " + rebuiltUUID);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // A failure of this request leaves the existing local session
                                // untouched, unlike failures of the server-info request, which
                                // clear it.
                                Log.w("SplashActivity", "Could not fetch user status for active game: " + e.getMessage());
                            } finally {
                                if (statusConn != null) statusConn.disconnect();
                            }
                        } else {
                            if ("user_meta".equals(source) || "user_meta_dedicated".equals(source) || serverAdvMode > 0) {
                                hasDedicatedServer = true;
                            }
                            Log.i("SplashActivity", "Server reports NO active game session (source: " + source + "). Clearing stale local state.");
                            ActiveSessionManager.clearActiveSession(SplashActivityNew.this);
                        }
                    } else {
                        Log.w("SplashActivity", "Server API returned error. Clearing stale local state.");
                        ActiveSessionManager.clearActiveSession(SplashActivityNew.this);
                    }
                } else {
                    Log.w("SplashActivity", "Server API network error. Clearing stale local state.");
                    ActiveSessionManager.clearActiveSession(SplashActivityNew.this);
                }
            } catch (Exception e) {
                Log.e("SplashActivity", "Session Sync Exception", e);
                ActiveSessionManager.clearActiveSession(SplashActivityNew.this);
            } finally {
                if (sessionConn != null) {
                    sessionConn.disconnect();
                }
            }

            // Loads the game catalogue, preloads its posters, filters it by age and special flag,
            // and replaces the shared list shown by PcView.
            HttpURLConnection gamesConnection = null;
            try {
                URL gamesUrl = new URL("https://backend.example/api/amncloud/v1/games");
                gamesConnection = (HttpURLConnection) gamesUrl.openConnection();
                gamesConnection.setRequestMethod("GET");
                gamesConnection.setRequestProperty("Authorization", "Bearer " + authToken);
                gamesConnection.setConnectTimeout(15000);
                gamesConnection.setReadTimeout(15000);

                int gamesResponseCode = gamesConnection.getResponseCode();
                String gamesResponse = readResponse(gamesConnection);

                if (gamesResponseCode == HttpURLConnection.HTTP_OK && !gamesResponse.isEmpty()) {
                    JSONArray gamesArray;
                    JSONObject gamesObject = new JSONObject(gamesResponse);
                    // Accepts two shapes: a wrapper with success and a data array, or a bare
                    // array. A wrapper without success is parsed as an array, which throws and
                    // lands in the catch.
                    if (gamesObject.optBoolean("success", false) && gamesObject.has("data")) {
                        gamesArray = gamesObject.getJSONArray("data");
                    } else {
                        gamesArray = new JSONArray(gamesResponse);
                    }

                    ArrayList<Game> fetchedGames = new ArrayList<>();
                    List<String> imageUrls = new ArrayList<>();
                    for (int i = 0; i < gamesArray.length(); i++) {
                        // Each element must be a JSON object. One bad element throws and abandons
                        // the whole list, leaving the previous PcView.gameList in place.
                        Game game = new Game(gamesArray.getJSONObject(i));
                        fetchedGames.add(game);
                        if (game.getPosterImageUrl() != null && !game.getPosterImageUrl().isEmpty()) {
                            imageUrls.add(game.getPosterImageUrl());
                        }
                    }

                    // Runs before filtering, so posters are requested for every fetched game,
                    // including games the filter removes.
                    preloadImages(imageUrls);

                    ArrayList<Game> filteredGames;
                    // Streams need API 24. Below that no age or special-game filtering happens and
                    // every fetched game is kept.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        final int finalUserAllowedAge = userAllowedAgeRating;
                        final boolean showSpecialGames = securePrefs.getBoolean("show_special_games", false);
                        filteredGames = fetchedGames.stream().filter(game -> {
                            // Special games depend only on the special flag and ignore age. For
                            // other games: allowed 12 with a "+16" game gives 16 > 12, so it is
                            // dropped. A missing rating counts as 18.
                            if (game.isVip()) {
                                return showSpecialGames;
                            }
                            return getRatingValue(game.getAgeRating()) <= finalUserAllowedAge;
                        }).collect(Collectors.toCollection(ArrayList::new));
                    } else {
                        filteredGames = new ArrayList<>(fetchedGames);
                    }
                    
                    // The shared static list is replaced in place and only after a successful
                    // parse. On any failure it keeps its earlier contents.
                    PcView.gameList.clear();
                    PcView.gameList.addAll(filteredGames);
                    Log.i("SplashActivity", "Successfully fetched and cached " + filteredGames.size() + " games.");

                } else {
                    Log.e("SplashActivity", "Failed to fetch games. Response code: " + gamesResponseCode);
                }
            } catch (Exception e) {
                Log.e("SplashActivity", "Fetch Games Exception", e);
                // There is no return here, but the offline check below also fails, so navigation
                // is skipped and the retry dialog drives the next attempt.
                if (!isNetworkAvailable()) {
                    runOnUiThread(() -> showNoInternetDialog(this::fetchInitialData));
                }
            } finally {
                if (gamesConnection != null) {
                    gamesConnection.disconnect();
                }
            }


            // Navigates only when online. Offline failures rely on the retry dialog calling
            // fetchInitialData again.
            if (isNetworkAvailable()) {
                runOnUiThread(() -> navigateToNextScreen(true));
            }

        } else {
            Log.e("SplashActivity", "User credentials not found. Cannot fetch data.");
            runOnUiThread(() -> navigateToNextScreen(true));
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick a button. Retry dismisses the dialog
     * and runs the callback on the UI thread, and Exit closes every activity in the task. Missing
     * buttons are tolerated, and show() is guarded in case the window is already gone.
     */
    public final void showNoInternetDialog(final Runnable onRetry) {
        if (isFinishing() || isDestroyed()) return;
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_no_internet);
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        AppCompatButton retryButton = dialog.findViewById(R.id.btn_dialog_retry);
        AppCompatButton exitButton = dialog.findViewById(R.id.btn_dialog_exit);
        if (retryButton != null) {
            retryButton.setOnClickListener(v -> {
                dialog.dismiss();
                if (onRetry != null) onRetry.run();
            });
        }
        if (exitButton != null) {
            exitButton.setOnClickListener(v -> {
                dialog.dismiss();
                finishAffinity();
            });
        }
        try {
            dialog.show();
        } catch (Exception e) {
            Log.e("SplashActivity", "Error showing No Internet Dialog", e);
        }
    }

    /**
     * Builds the non-cancellable force-update dialog. Before wiring the buttons, it checks for a
     * download_id left by an earlier run. A running, paused or pending download resumes the
     * progress UI and polling. A successful one installs straight away and returns without showing
     * the dialog. A failed or unknown one is forgotten.
     */
    public final void showUpdateDialog(String downloadLink) {
        if (isFinishing() || isDestroyed()) return;
        updateDialog = new Dialog(this);
        updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        updateDialog.setContentView(R.layout.dialog_force_update);
        updateDialog.setCancelable(false);
        updateDialog.setCanceledOnTouchOutside(false);
        if (updateDialog.getWindow() != null) {
            updateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            updateDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        AppCompatButton updateButton = updateDialog.findViewById(R.id.btn_dialog_update);
        AppCompatButton exitButton = updateDialog.findViewById(R.id.btn_dialog_exit_update);
        LinearLayout progressContainer = updateDialog.findViewById(R.id.ll_progress_container);
        LinearLayout buttonContainer = updateDialog.findViewById(R.id.ll_button_container);
        // Kept in fields so the poller can update them after this method returns.
        downloadProgressBar = updateDialog.findViewById(R.id.pb_download);
        downloadProgressText = updateDialog.findViewById(R.id.tv_progress_percent);

        SharedPreferences prefs = getSharedPreferences("app_update_prefs", Context.MODE_PRIVATE);
        final long existingId = prefs.getLong("download_id", -1);

        if (existingId != -1 && downloadManager != null) {
            synchronized (downloadLock) {
                // Reset so the resumed download's completion can still be processed.
                downloadProcessed = false;
            }
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(existingId);
            Cursor c = null;
            try {
                c = downloadManager.query(query);
                if (c != null && c.moveToFirst()) {
                    int statusColumn = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    // A missing status column is treated as a failure, which sends the id down the
                    // cleanup branch.
                    int status = (statusColumn != -1) ? c.getInt(statusColumn) : DownloadManager.STATUS_FAILED;
                    if (status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING) {
                        Log.i("SplashActivity", "Download already in progress . Resuming UI . . .");
                        this.downloadID = existingId;
                        progressContainer.setVisibility(View.VISIBLE);
                        buttonContainer.setVisibility(View.GONE);
                        updateButton.setText("\u062f\u0631 \u062d\u0627\u0644 \u062f\u0627\u0646\u0644\u0648\u062f . . .");
                        registerDownloadReceiver();
                        updateDownloadProgress();
                    } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        Log.i("SplashActivity", "Found completed download . Triggering install . . .");
                        String filename = prefs.getString("downloading_filename", null);
                        if (filename != null) {
                            installDownloadedFile(filename);
                            return;
                        } else {
                            Log.e("SplashActivity", "Download complete but filename not found in prefs.");
                            prefs.edit().remove("download_id").apply();
                        }
                    } else {
                        Log.w("SplashActivity", "Found failed download ID. Removing it.");
                        prefs.edit().remove("download_id").apply();
                        prefs.edit().remove("downloading_filename").apply();
                        // The failed entry is also removed from DownloadManager, so it will not be
                        // queried again.
                        downloadManager.remove(existingId);
                    }
                } else {
                    Log.w("SplashActivity", "Found stale download ID. Removing it.");
                    prefs.edit().remove("download_id").apply();
                    prefs.edit().remove("downloading_filename").apply();
                }
            } catch (Exception e) {
                Log.e("SplashActivity", "Error querying DownloadManager", e);
            } finally {
                if (c != null) c.close();
            }
        }
        
        // On API 26+ without install permission, the URL is saved and the per-app unknown-sources
        // settings page opens. The result comes back through handleInstallPermissionResult.
        // Otherwise the progress view is shown and the download starts immediately.
        updateButton.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                Log.w("SplashActivity", "Permission not granted . Requesting using ActivityResultLauncher . . .");
                Toast.makeText(this, "\u0644\u0637\u0641\u0627 \u0627\u062c\u0627\u0632\u0647 \u0646\u0635\u0628 \u0628\u0631\u0646\u0627\u0645\u0647 \u200c\u0647\u0627\u06cc \u0646\u0627\u0634\u0646\u0627\u0633 \u0631\u0627 \u0641\u0639\u0627\u0644 \u06a9\u0646\u06cc\u062f", Toast.LENGTH_LONG).show();
                SplashActivityNew.this.pendingDownloadUrl = downloadLink;
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
                requestInstallPermissionLauncher.launch(intent);
            } else {
                Log.i("SplashActivity", "Starting app download.");
                progressContainer.setVisibility(View.VISIBLE);
                buttonContainer.setVisibility(View.GONE);
                startAppDownload(downloadLink);
            }
        });

        exitButton.setOnClickListener(v -> {
            // Exit dismisses the dialog and closes the whole task, because the update is
            // mandatory.
            updateDialog.dismiss();
            finishAffinity();
        });

        try {
            updateDialog.show();
        } catch (Exception e) {
            Log.e("SplashActivity", "Error showing Update Dialog", e);
        }
    }

    /**
     * The file name is the URL's last path segment when it ends in .apk, otherwise a fixed
     * fallback. A link ending in "app-2.3.apk" gives "app-2.3.apk". A link ending in
     * "download?id=5" has the last segment "download", so the fallback is used. Resetting
     * downloadProcessed lets this new download be handled once.
     */
    public final void startAppDownload(String downloadUrl) {
        if (downloadManager == null) {
            Log.e("SplashActivity", "DownloadManager is null");
            return;
        }

        synchronized (downloadLock) {
            downloadProcessed = false;
        }

        Uri uri = Uri.parse(downloadUrl);
        // Get the actual file name from the URL
        String fileName = uri.getLastPathSegment();
        if (fileName == null || !fileName.endsWith(".apk")) {
            fileName = "App_Update.apk"; // Fallback name
        }

        File existingFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
        // Removing a leftover with the same name means the file later installed by name is the
        // newly downloaded one.
        if (existingFile.exists()) {
            Log.i("SplashActivity", "Deleting existing update file.");   
            // Delete old file
            existingFile.delete();
        }

        // Set the request
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle("\u062f\u0631 \u062d\u0627\u0644 \u062f\u0627\u0646\u0644\u0648\u062f \u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0628\u0631\u0646\u0627\u0645\u0647");
        request.setDescription(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The app-specific external downloads directory, the same place installDownloadedFile
        // looks the file up by name.
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setMimeType("application/vnd.android.package-archive");

        // Start the download and save the ID
        downloadID = downloadManager.enqueue(request);
        // The id and file name are persisted so a later showUpdateDialog, the receiver or
        // processDownloadResult can find them, even in a new activity instance.
        getSharedPreferences("app_update_prefs", Context.MODE_PRIVATE)
                .edit()
                .putLong("download_id", downloadID)
                .putString("downloading_filename", fileName)
                .apply();

        Log.i("SplashActivity", "Enqueued new download with ID: " + downloadID + " and filename: " + fileName);
        // The receiver is registered before the first status check. The immediate
        // processDownloadResult catches a download that has already finished, and the poller
        // drives the progress bar.
        registerDownloadReceiver();
        processDownloadResult(downloadID);
        updateDownloadProgress();
    }

    public final void registerDownloadReceiver() {
        if (isDownloadReceiverRegistered) return;
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a context-registered receiver must declare its export flag. The
            // completion broadcast comes from the system download service, which runs outside this
            // app.
            registerReceiver(onDownloadComplete, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(onDownloadComplete, filter);
        }
        isDownloadReceiverRegistered = true;
        Log.d("SplashActivity", "Registered onDownloadComplete receiver.");
    }

    public final void unregisterDownloadReceiver() {
        if (isDownloadReceiverRegistered) {
            try {
                unregisterReceiver(onDownloadComplete);
                // The flag is reset only after a successful unregister.
                isDownloadReceiverRegistered = false;
                Log.d("SplashActivity", "Unregistered onDownloadComplete receiver.");
            } catch (Exception e) {
                Log.e("SplashActivity", "Error unregistering receiver", e);
            }
        }
    }

    /**
     * Only acts on the stored id. Under the lock, a terminal status marks the download processed,
     * stops the receiver and poller, forgets the id, and then installs or reports an error. A
     * non-terminal status changes nothing. A missing row or an exception is treated as a failure
     * and clears all download state, so each download ends in exactly one outcome.
     */
    public final void processDownloadResult(long id) {
        SharedPreferences prefs = getSharedPreferences("app_update_prefs", Context.MODE_PRIVATE);
        long storedId = prefs.getLong("download_id", -1);

        // For example, a broadcast for some other download with id 77 while 42 is stored returns
        // here with no effect.
        if (storedId != id || id == -1) {
            return;
        }

        synchronized (downloadLock) {
            if (downloadProcessed) {
                Log.d("SplashActivity", "Download " + id + " already processed.");
                return;
            }

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);
            Cursor c = null;
            try {
                if (downloadManager == null) {
                    // Fetched again if the field is unset, so this can run before or without
                    // onCreate's lookup.
                    downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                }

                c = downloadManager.query(query);
                if (c != null && c.moveToFirst()) {
                    int colStatus = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = (colStatus != -1) ? c.getInt(colStatus) : DownloadManager.STATUS_FAILED;

                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        Log.i("SplashActivity", "Processing download " + id + " result (Status: " + status + ").");
                        downloadProcessed = true;
                        unregisterDownloadReceiver();
                        progressHandler.removeCallbacksAndMessages(null);

                        // Remove the download id before starting any UI work
                        prefs.edit().remove("download_id").apply();

                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            Log.i("SplashActivity", "Download successful.");
                            // The file name is read before its key is removed.
                            String filename = prefs.getString("downloading_filename", null);
                            prefs.edit().remove("downloading_filename").apply();

                            if (filename != null) {
                                installDownloadedFile(filename);
                            } else {
                                Log.e("SplashActivity", "Download complete but filename not found in prefs.");
                                showDownloadErrorUI("\u062f\u0627\u0646\u0644\u0648\u062f \u0628\u0627 \u062e\u0637\u0627 \u0645\u0648\u0627\u062c\u0647 \u0634\u062f (\u0641\u0627\u06cc\u0644 \u06cc\u0627\u0641\u062a \u0646\u0634\u062f) .");
                            }
                        } else { // STATUS_FAILED
                            int colReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
                            // The reason is only logged; 0 stands in for a missing column.
                            int reason = (colReason != -1) ? c.getInt(colReason) : 0;
                            Log.e("SplashActivity", "Download failed with status: " + status + ", Reason: " + reason);
                            showDownloadErrorUI("\u062f\u0627\u0646\u0644\u0648\u062f \u0628\u0627 \u062e\u0637\u0627 \u0645\u0648\u0627\u062c\u0647 \u0634\u062f . \u0644\u0637\u0641\u0627 \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f .");
                            prefs.edit().remove("downloading_filename").apply();
                        }
                    } else {
                        Log.i("SplashActivity", "Download " + id + " is still in progress (Status: " + status + ").");
                    }
                } else {
                    Log.e("SplashActivity", "DownloadManager query returned no results for ID: " + id);

                    // Mark as processed and clean up state, even if the cursor is null
                    downloadProcessed = true;
                    unregisterDownloadReceiver();
                    progressHandler.removeCallbacksAndMessages(null);
                    prefs.edit().remove("download_id").apply();
                    prefs.edit().remove("downloading_filename").apply();

                    showDownloadErrorUI("\u062e\u0637\u0627 \u062f\u0631 \u06cc\u0627\u0641\u062a\u0646 \u0641\u0627\u06cc\u0644 \u062f\u0627\u0646\u0644\u0648\u062f \u0634\u062f\u0647.");
                }
            } catch (Exception e) {
                Log.e("SplashActivity", "Error in processDownloadResult", e);

                // Clean up state on exception too
                downloadProcessed = true;
                unregisterDownloadReceiver();
                progressHandler.removeCallbacksAndMessages(null);
                prefs.edit().remove("download_id").apply();
                prefs.edit().remove("downloading_filename").apply();

                showDownloadErrorUI("\u062e\u0637\u0627 \u062f\u0631 \u067e\u0631\u062f\u0627\u0632\u0634 \u0641\u0627\u06cc\u0644 \u062f\u0627\u0646\u0644\u0648\u062f \u0634\u062f\u0647 .");
            } finally {
                if (c != null) c.close();
            }
        }
    }

    public final void installDownloadedFile(String filename) {
        // Looks in the same external downloads directory used by startAppDownload, and the file is
        // shared through a FileProvider content URI under the app's provider authority.
        File apkFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);

        if (!apkFile.exists()) {
            Log.e("SplashActivity", "APK file not found at path: " + apkFile.getAbsolutePath());
            showDownloadErrorUI("\u062e\u0637\u0627 : \u0641\u0627\u06cc\u0644 \u062f\u0627\u0646\u0644\u0648\u062f \u0634\u062f\u0647 \u06cc\u0627\u0641\u062a \u0646\u0634\u062f .");
            return;
        }

        Uri apkUri = FileProvider.getUriForFile(this,
                "com.belmera.cloud.provider",
                apkFile);

        Log.i("SplashActivity", "APK file URI created: " + apkUri.toString());
        installApk(apkUri);
    }

    /**
     * Posts to the UI thread, so the network thread, the receiver and the poller can all call it.
     * The buttons come back so the user can retry the download.
     */
    public final void showDownloadErrorUI(String message) {
        runOnUiThread(() -> {
            Toast.makeText(SplashActivityNew.this, message, Toast.LENGTH_LONG).show();
            if (updateDialog != null && updateDialog.isShowing()) {
                updateDialog.findViewById(R.id.ll_progress_container).setVisibility(View.GONE);
                updateDialog.findViewById(R.id.ll_button_container).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * A null URI only reports an error. On API 26+ without permission, the URI is saved, a toast
     * asks for permission and the settings page opens; handleInstallPermissionResult or onResume
     * then calls checkPendingInstall. With permission, the saved URI is cleared, the dialog is
     * dismissed and the system installer opens.
     */
    public final void installApk(Uri apkUri) {
        try {
            if (apkUri == null) {
                Log.e("SplashActivity", "apkUri is null, cannot install.");
                showDownloadErrorUI("\u062e\u0637\u0627 \u062f\u0631 \u06cc\u0627\u0641\u062a\u0646 \u0641\u0627\u06cc\u0644 \u062f\u0627\u0646\u0644\u0648\u062f \u0634\u062f\u0647 .");
                return;
            }

            SharedPreferences prefs = getSharedPreferences("app_update_prefs", Context.MODE_PRIVATE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                Log.w("SplashActivity", "Permission not granted. Saving pending install and launching ActivityResultLauncher.");
                prefs.edit().putString("pending_install_uri", apkUri.toString()).apply();

                Toast.makeText(SplashActivityNew.this, "\u0644\u0637\u0641\u0627 \u0627\u062c\u0627\u0632\u0647 \u0646\u0635\u0628 \u0631\u0627 \u0641\u0639\u0627\u0644 \u06a9\u0646\u06cc\u062f .", Toast.LENGTH_LONG).show();

                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
                requestInstallPermissionLauncher.launch(permissionIntent);
                return;
            }

            Log.i("SplashActivity", "Install permission granted. Proceeding with installation.");

            prefs.edit().remove("pending_install_uri").apply();

            if (updateDialog != null && updateDialog.isShowing()) {
                updateDialog.dismiss();
            }

            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // Lets the installer read the content URI that FileProvider produced.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(installIntent);

        } catch (Exception e) {
            Log.e("SplashActivity", "Error starting install intent", e);
            // If the installer cannot start, the toast is the only feedback, and the saved URI has
            // already been cleared.
            Toast.makeText(SplashActivityNew.this, "\u062e\u0637\u0627 \u062f\u0631 \u0627\u062c\u0631\u0627\u06cc \u0646\u0635\u0628 . \u0644\u0637\u0641\u0627 \u0641\u0627\u06cc\u0644 \u0631\u0627 \u062f\u0633\u062a\u06cc \u0627\u0632 \u067e\u0648\u0634\u0647 Downloads \u0646\u0635\u0628 \u06a9\u0646\u06cc\u062f .", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Polls DownloadManager every 250 ms on the main handler. It stops when there is no manager or
     * no id, when the download is already processed, when the query fails or when no row comes
     * back. A terminal status hands off to processDownloadResult, after setting 100% on success.
     * Any other status value, such as -1 for a missing column, ends polling without rescheduling.
     */
    public final void updateDownloadProgress() {
        progressHandler.post(new Runnable() {
            @Override
            public void run() {
                if (downloadManager == null || downloadID == 0) {
                    // A null token removes every pending callback on this handler, including any
                    // other queued copy of this runnable.
                    progressHandler.removeCallbacksAndMessages(null);
                    return;
                }

                synchronized (downloadLock) {
                    if (downloadProcessed) {
                        progressHandler.removeCallbacksAndMessages(null);
                        return;
                    }
                }

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadID);
                Cursor c;
                try {
                    c = downloadManager.query(query);
                } catch (Exception e) {
                    Log.e("SplashActivity", "DownloadManager query failed", e);
                    progressHandler.removeCallbacksAndMessages(null);
                    return;
                }

                if (c != null && c.moveToFirst()) {
                    int colBytesSoFar = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    int colTotalSize = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    int colStatus = c.getColumnIndex(DownloadManager.COLUMN_STATUS);

                    long bytesSoFar = (colBytesSoFar != -1) ? c.getLong(colBytesSoFar) : -1;
                    long totalSize = (colTotalSize != -1) ? c.getLong(colTotalSize) : -1;
                    int status = (colStatus != -1) ? c.getInt(colStatus) : -1;

                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {

                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            if (downloadProgressBar != null) downloadProgressBar.setProgress(100);
                            if (downloadProgressText != null) downloadProgressText.setText("100%");
                        }

                        processDownloadResult(downloadID);

                    } else if (status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_RUNNING) {
                        if (totalSize > 0) {
                            // Multiplying before dividing keeps the precision, and long arithmetic
                            // avoids overflow on large files. For example, 3,500,000 of 10,000,000
                            // bytes gives 35. An unknown total of -1 skips the update but keeps
                            // polling.
                            int progress = (int) (bytesSoFar * 100 / totalSize);
                            if (downloadProgressBar != null) downloadProgressBar.setProgress(progress);
                            if (downloadProgressText != null) downloadProgressText.setText(progress + "%");
                        }
                        progressHandler.postDelayed(this, 250);

                    } else if (status == DownloadManager.STATUS_PENDING) {
                        progressHandler.postDelayed(this, 250);
                    }

                } else {
                    Log.w("SplashActivity", "updateDownloadProgress: Cursor was empty for ID " + downloadID);
                    progressHandler.removeCallbacksAndMessages(null);
                }

                // Closed after all reads. processDownloadResult opens and closes its own cursor.
                if (c != null) c.close();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Only the receiver and the poller stop. The download keeps running in DownloadManager,
        // and a later showUpdateDialog resumes it through the saved id.
        unregisterDownloadReceiver();
        progressHandler.removeCallbacksAndMessages(null);

        if (isServiceBound) {
            unbindService(serviceConnection);
            isServiceBound = false;
        }
    }

    public final void navigateToNextScreen(boolean isLoggedIn) {
        // Example: the splash started at T and this runs at T+2500, so it waits 1500 ms. At T+5000
        // the value is -1000, which max clamps to 0.
        long remainingTime = (4000) - (System.currentTimeMillis() - startTime);
        new Handler().postDelayed(() -> {
            SharedPreferences prefs = getSharedPreferences("app_update_prefs", Context.MODE_PRIVATE);
            String pendingUriString = prefs.getString("pending_install_uri", null);
            // A saved install is still waiting for permission, so the splash stays put instead of
            // navigating.
            if (pendingUriString != null) {
                Log.i("SplashActivity", "Navigation cancelled, pending install detected.");
                return;
            }

            // If logged in and there's an active game, navigate directly to game details
            if (isLoggedIn && pendingActiveGameTitle != null && !PcView.gameList.isEmpty()) {
                navigateToActiveGame();
                return;
            }

            Intent intent;
            if (isLoggedIn) {
                intent = new Intent(SplashActivityNew.this, PcView.class);
            } else {
                intent = new Intent(SplashActivityNew.this, HomePhoneLoginActivity.class);
            }

            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }, Math.max(0, remainingTime));
    }

    /**
     * Finds the active game in the freshly-fetched game list and opens GameDetailsActivity
     * directly.
     */
    public final void navigateToActiveGame() {
        // Without a title or a loaded list, this falls back to the main screen.
        if (pendingActiveGameTitle == null || PcView.gameList.isEmpty()) {
            // Fallback to the main screen
            Intent fallback = new Intent(SplashActivityNew.this, PcView.class);
            startActivity(fallback);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
            return;
        }

        // Try to find the game by title match (title or titleEn)
        String targetTitle = pendingActiveGameTitle.toLowerCase().trim();
        Game matchedGame = null;

        // Pass 1: Exact match on the localized title
        for (Game g : PcView.gameList) {
            if (g.getTitle() != null && g.getTitle().toLowerCase().trim().equals(targetTitle)) {
                matchedGame = g;
                break;
            }
        }
        // Pass 2: Exact match on English title
        if (matchedGame == null) {
            for (Game g : PcView.gameList) {
                if (g.getTitleEn() != null && g.getTitleEn().toLowerCase().trim().equals(targetTitle)) {
                    matchedGame = g;
                    break;
                }
            }
        }
        // Pass 3: Fuzzy match on either title. Every text contains the empty string, so an empty
        // title matches nothing here.
        if (matchedGame == null) {
            for (Game g : PcView.gameList) {
                String gTitleEn = g.getTitleEn() != null ? g.getTitleEn().toLowerCase().trim() : "";
                String gTitleLocal = g.getTitle() != null ? g.getTitle().toLowerCase().trim() : "";
                // Either string may contain the other. The first game in list order wins, so an
                // earlier, shorter title can take the match.
                if (!targetTitle.isEmpty() && (gTitleEn.contains(targetTitle) || (!gTitleEn.isEmpty() && targetTitle.contains(gTitleEn)) ||
                                               gTitleLocal.contains(targetTitle) || (!gTitleLocal.isEmpty() && targetTitle.contains(gTitleLocal)))) {
                    matchedGame = g;
                    break;
                }
            }
        }

        // No title matched in any pass, so the main screen opens instead.
        if (matchedGame == null) {
            Log.w("SplashActivity", "Active game '" + pendingActiveGameTitle + "' not found in game list. Going to main screen.");
            Intent fallback = new Intent(SplashActivityNew.this, PcView.class);
            startActivity(fallback);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
            return;
        }

        Log.i("SplashActivity", "Navigating directly to active game: " + matchedGame.getTitle());

        SharedPreferences securePrefs = getSecurePrefs();
        // The special-games permission is read fresh from secure prefs and travels with the
        // intent. If the prefs are unreadable, it is false.
        boolean isSpecialUser = (securePrefs != null) && securePrefs.getBoolean("show_special_games", false);

        Intent intent = new Intent(SplashActivityNew.this, GameDetailsActivity.class);
        intent.putExtra("extra_game", matchedGame);
        intent.putExtra("IS_SPECIAL_USER", isSpecialUser);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Runs on backgroundExecutor and uses the application context, so the loads are not tied to
     * this activity's lifecycle. preload() only starts the loads; it does not wait for them to
     * finish.
     */
    private void preloadImages(final List<String> imageUrls) {
        if (imageUrls == null || imageUrls.isEmpty()) {
            return;
        }

        backgroundExecutor.execute(() -> {
            for (String url : imageUrls) {
                if (url != null && !url.isEmpty()) {
                    Glide.with(getApplicationContext())
                            .load(url)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .preload();
                }
            }
            Log.d("SplashActivity", "Preloading " + imageUrls.size() + " images initiated.");
        });
    }

    /**
     * Turns a rating into a number. "+16" gives 16 and " 7 " gives 7. "16+" also gives 16, because
     * every plus sign is removed. Null, blank or non-numeric text such as "PG" gives 18, so
     * unknown ratings are filtered as adult.
     */
    private int getRatingValue(String ratingString) {
        if (ratingString == null || ratingString.trim().isEmpty()) {
            return 18;
        }
        try {
            String cleanRating = ratingString.trim().replace("+", "");
            return Integer.parseInt(cleanRating);
        } catch (NumberFormatException e) {
            return 18;
        }
    }

    /**
     * Reports only whether the active network is connected. It says nothing about whether the
     * server is reachable, which is why the network catch blocks still run after it returns true.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
        return false;
    }

    /**
     * Builds the master key and the encrypted prefs again on every call. On failure it returns
     * null, and each caller checks for null and treats it as a logged-out user or skips the write.
     */
    private SharedPreferences getSecurePrefs() {
        try {
            MasterKey masterKey = new MasterKey.Builder(getApplicationContext())
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            return EncryptedSharedPreferences.create(
                    getApplicationContext(),
                    "amnyar_secure_prefs",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            Log.e("SplashActivity", "Failed to create secure shared preferences", e);
            return null;
        }
    }

    /**
     * Reads the whole body as one string: the input stream for 2xx and 3xx codes, the error stream
     * otherwise. A null stream or an empty body gives "". The "\A" delimiter makes the Scanner
     * return the entire stream as a single token.
     */
    private String readResponse(HttpURLConnection connection) throws IOException {
        StringBuilder response = new StringBuilder();
        InputStream in = null;
        try {
            // Calling getResponseCode again returns the code already received; it does not send a
            // second request.
            int responseCode = connection.getResponseCode();
            in = (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_BAD_REQUEST)
                    ? connection.getInputStream() : connection.getErrorStream();

            if (in != null) {
                try (Scanner scanner = new Scanner(in, "UTF-8")) {
                    if (scanner.useDelimiter("\\A").hasNext()) {
                        response.append(scanner.next());
                    }
                }
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {}
            }
        }
        return response.toString();
    }
}
