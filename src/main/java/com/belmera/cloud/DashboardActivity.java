/*
 * Drives the signed-in user's account screen: profile, wallet balance, minutes left, an ad banner
 * and a two-column grid of shortcut tiles. initializeViewsAndData inflates the layout, wires the
 * listeners and starts the banner request; it runs from onCreate and again on each handled
 * configuration change. Each resume runs a dashboard request and then a wallet config request on a
 * shared thread pool. Their results are posted to the UI thread and dropped if a newer refresh or
 * a pause came in between, or if the stored token changed. A payment-return deep link is captured
 * by handleDeepLink and passed to AmnWalletPaymentMonitor on the next resume, and the monitor's
 * callbacks trigger refreshes and status toasts.
 */
package com.belmera.cloud;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.belmera.cloud.preferences.StreamSettings;
import com.belmera.cloud.utils.AmnWalletPaymentApi;
import com.belmera.cloud.utils.AmnWalletPaymentMonitor;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DashboardActivity extends AppCompatActivity {

    private static final String TAG = "DashboardActivity";
    /**
     * Every endpoint this activity calls is built by appending a path to this base: /ui-elements,
     * /dashboard and /wallet/config.
     */
    private static final String API_BASE_URL = "https://backend.example/api/amncloud/v1";

    private CircleImageView imgAvatar;
    private TextView tvUsername, tvPhone, tvCoinsValue, tvSubscriptionDays, tvAppVersion, tvWalletValue;
    private Button btnBuySubscription, btnLogout;
    private RecyclerView recyclerViewActions;
    private ImageButton btnSettings, btnBack;

    private ImageView adBannerDashboard;
    private TextView adBannerDashboardPlaceholder;
    private View adBannerDashboardContainer;

    private View walletContainer;
    private View loadingContainer;
    private View mainContentScrollView;

    private final List<DashboardActionItem> actionItems = new ArrayList<>();
    private DashboardActionAdapter actionAdapter;

    /**
     * Both fetchUiElements and fetchDashboardAndConfigData submit their work here, so up to four
     * requests can run at once; onDestroy shuts it down.
     */
    private final ExecutorService networkExecutor = Executors.newFixedThreadPool(4);
    private boolean advancedOptionsEnabled = false;
    /**
     * Holds the last advanced_settings_mode applied by updateUi; the settings button opens
     * StreamSettings only while this is above 0.
     */
    private int currentSettingsMode = 0;
    /**
     * Payment id read from a return deep link, with 0 meaning none. It survives recreation through
     * onSaveInstanceState and is reset to 0 once the monitor reports any status.
     */
    private long amnReturnedPaymentId;
    /**
     * Set by handleDeepLink and consumed by the next onResume, which passes it to the monitor once
     * and then clears it.
     */
    private boolean amnHasPaymentReturn;
    /**
     * Staleness counter: each dashboard request captures the value it sets, and onPause bumps it
     * too, so a reply whose captured value no longer matches is thrown away. Example: a request
     * takes 5, the user leaves so onPause makes it 6, and the late reply is ignored.
     */
    private int amnDashboardRefreshGeneration;
    private AmnWalletPaymentMonitor amnPaymentMonitor;

    /**
     * One value per grid tile; onActionItemClicked maps each value to what a tap does.
     */
    public enum ActionType {
        INCREASE_BALANCE, FAQ, SUPPORT_CHAT, LOGOUT
    }

    /**
     * Immutable description of one tile: drawable and string resource ids plus the action sent to
     * the listener on tap.
     */
    public static class DashboardActionItem {
        final int iconResId;
        final int textResId;
        final ActionType actionType;

        DashboardActionItem(int iconResId, int textResId, ActionType actionType) {
            this.iconResId = iconResId;
            this.textResId = textResId;
            this.actionType = actionType;
        }
    }

    // Adapter for the RecyclerView
    public static class DashboardActionAdapter extends RecyclerView.Adapter<DashboardActionAdapter.ViewHolder> {

        /**
         * Lets the adapter report a tapped tile's action back to the activity without holding the
         * activity itself.
         */
        public interface OnActionClickListener {
            void onActionClick(ActionType actionType);
        }

        /**
         * Held by reference, so the adapter reads the activity's actionItems list directly;
         * setupRecyclerView fills that list before creating the adapter.
         */
        private final List<DashboardActionItem> items;
        private final OnActionClickListener listener;

        public DashboardActionAdapter(List<DashboardActionItem> items, OnActionClickListener listener) {
            this.items = items;
            this.listener = listener;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
            // only so the row's XML layout params apply.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_dashboard, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final DashboardActionItem item = items.get(position);
            holder.icon.setImageResource(item.iconResId);

            // --- Conditional Text Logic ---
            if (item.actionType == ActionType.LOGOUT) {
                // The LOGOUT tile shows this fixed label instead of its string resource, and
                // onActionItemClicked sends its tap to the help page; signing out goes through
                // btnLogout.
                holder.text.setText("راهنما اپلیکیشن");
            } else {
                holder.text.setText(item.textResId);
            }
            // Set on every bind, so new and recycled tiles alike end up with 12sp text.
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // --- End Conditional Text Logic ---

            holder.itemView.setOnClickListener(v -> {
                // With a null listener the tile still shows but a tap does nothing.
                if (listener != null) {
                    listener.onActionClick(item.actionType);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView text;

            /**
             * Child views are looked up once per holder and reused on every later bind.
             */
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.item_dashboard_icon);
                text = itemView.findViewById(R.id.item_dashboard_text);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored before handleDeepLink runs, so a return link in the launching intent
            // overrides the saved id.
            amnReturnedPaymentId = savedInstanceState.getLong("amn_returned_payment_id", 0L);
        }
        initializeViewsAndData();
        amnPaymentMonitor = new AmnWalletPaymentMonitor(
                new AmnWalletPaymentMonitor.AmnListener() {
                    @Override
                    public void amnOnBalance(double balance) {
                        // A balance change reloads the whole dashboard rather than patching the
                        // balance text, so the minutes-left line is recomputed as well.
                        fetchDashboardAndConfigData();
                    }

                    @Override
                    public void amnOnStatus(String status, boolean terminal) {
                        // Any status report ends tracking of the returned payment, so the id is no
                        // longer passed on later resumes or saved on rotation.
                        amnReturnedPaymentId = 0L;
                        // Only terminal statuses produce a toast; intermediate ones pass silently.
                        if (terminal) {
                            Toast.makeText(DashboardActivity.this, AmnWalletPaymentMonitor.amnStatusMessage(status), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void amnOnError(String error) {
                        Toast.makeText(DashboardActivity.this, error, Toast.LENGTH_LONG).show();
                    }
                }
        );
        // Runs after the monitor exists; the onResume that follows onCreate hands any captured id
        // to it.
        handleDeepLink(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from WalletChargeActivity or the browser shows the
        // current balance.
        fetchDashboardAndConfigData();
        // The return flag is passed here and cleared on the next line, so a later resume with no
        // new deep link does not report the same return again.
        amnPaymentMonitor.amnRefresh(getSecurePrefs(), amnReturnedPaymentId, false, amnHasPaymentReturn);
        amnHasPaymentReturn = false;
    }

    @Override
    protected void onPause() {
        // Invalidates any dashboard reply still in flight before the monitor is paused.
        amnDashboardRefreshGeneration++;
        amnPaymentMonitor.amnPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the id is saved; amnHasPaymentReturn is not, so a recreated activity passes the
        // saved id with the flag false unless its intent still carries a return link.
        outState.putLong("amn_returned_payment_id", amnReturnedPaymentId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return this latest intent instead of the one that first
        // launched the activity.
        setIntent(intent);
        // onResume follows onNewIntent, so a payment link delivered here is reported on that
        // resume.
        handleDeepLink(intent);
    }

    private void handleDeepLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        Long paymentId = data == null ? null : AmnWalletPaymentApi.amnReadReturnPaymentId(data.toString());
        // Links without a recognisable payment id leave both payment fields as they were.
        if (paymentId == null) {
            return;
        }
        amnReturnedPaymentId = paymentId;
        amnHasPaymentReturn = true;
        // Removes the link from the intent, so reading this same intent again does not count the
        // return twice.
        intent.setData(null);
    }


    /**
     * Called from onCreate and onConfigurationChanged. Each call reinflates the whole layout,
     * reassigns every view field, reattaches every listener, rebuilds the grid and reruns the
     * banner request, so fresh views never hold stale references.
     */
    private void initializeViewsAndData() {
        setContentView(R.layout.dashboard_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        imgAvatar = findViewById(R.id.img_avatar);
        tvUsername = findViewById(R.id.tv_username);
        tvPhone = findViewById(R.id.tv_phone);
        tvCoinsValue = findViewById(R.id.tv_coins_value);
        tvWalletValue = findViewById(R.id.tv_wallet_value);
        tvSubscriptionDays = findViewById(R.id.tv_subscription_days);
        btnBuySubscription = findViewById(R.id.btn_buy_subscription);
        recyclerViewActions = findViewById(R.id.dashboard_action_recycler_view);
        tvAppVersion = findViewById(R.id.tv_app_version);
        btnLogout = findViewById(R.id.btn_logout);
        btnSettings = findViewById(R.id.btn_settings);
        btnBack = findViewById(R.id.btn_back);
        adBannerDashboard = findViewById(R.id.ad_banner_dashboard);
        adBannerDashboardPlaceholder = findViewById(R.id.ad_banner_dashboard_placeholder);
        adBannerDashboardContainer = findViewById(R.id.ad_banner_dashboard_container);
        walletContainer = findViewById(R.id.wallet_container);

        loadingContainer = findViewById(R.id.loading_container);
        mainContentScrollView = findViewById(R.id.main_content_scrollview);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        if (btnBack != null) {
            btnBack.setOnClickListener(v -> onBackPressed());
        }

        if (btnSettings != null) {
            btnSettings.setOnClickListener(v -> {
                // While the mode is 0 the button stays visible but dimmed (see updateUi) and a tap
                // does nothing.
                if (currentSettingsMode > 0) {
                    Intent intent = new Intent(DashboardActivity.this, StreamSettings.class);
                    // StreamSettings receives the mode under the same key name the server payload
                    // uses.
                    intent.putExtra("advanced_settings_mode", currentSettingsMode);
                    startActivity(intent);
                }
            });
        }

        if (btnLogout != null) {
            btnLogout.setOnClickListener(v -> showLogoutConfirmation());
        }

        // populateActionItems clears the shared list first, so calling this again does not
        // duplicate tiles.
        setupRecyclerView();
        setClickListeners();
        fetchUiElements();
        setAppVersionText();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // The platform calls this only for changes the manifest declares as handled; for other
        // changes the activity is recreated and onCreate runs instead.
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "Configuration changed, re-initializing views and data.");
        initializeViewsAndData();
        // The reinflated views start empty, so the dashboard is fetched again to fill them and the
        // monitor is refreshed with the current payment id.
        fetchDashboardAndConfigData();
        amnPaymentMonitor.amnRefresh(getSecurePrefs(), amnReturnedPaymentId, false);
    }

    /**
     * Best effort. Missing prefs or credentials make it return silently, and any network or JSON
     * error is only logged, leaving the banner views as the layout defines them.
     */
    private void fetchUiElements() {
        Log.d(TAG, "Fetching UI elements.");
        SharedPreferences prefs = getSecurePrefs();
        if (prefs == null) return;

        int userId = prefs.getInt("user_id", -1);
        String accessToken = prefs.getString("auth_token", null);

        // -1 and null are the read defaults and mean no signed-in user.
        if (userId == -1 || accessToken == null) return;

        networkExecutor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(API_BASE_URL + "/ui-elements");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + accessToken);
                // 15-second connect and read limits; a timeout throws and ends up in the catch
                // below.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                int responseCode = conn.getResponseCode();
                // The body is read before the status check, so error responses are consumed too.
                String response = readResponse(conn, responseCode);

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonResponse = new JSONObject(response);
                    // getBoolean and getJSONObject throw when a key is missing, and the catch
                    // below then logs the error and skips the banner update.
                    if (jsonResponse.getBoolean("success")) {
                        JSONObject data = jsonResponse.getJSONObject("data");
                        JSONObject adBanners = data.getJSONObject("ad_banners");
                        // profile_1 is optional; without it both values are null and the
                        // placeholder branch runs.
                        JSONObject profileAd = adBanners.optJSONObject("profile_1");

                        final String imageUrl;
                        final String link;
                        if (profileAd != null) {
                            com.belmera.cloud.games.Game.ImageUrlCollection imageUrls = new com.belmera.cloud.games.Game.ImageUrlCollection(profileAd.optJSONObject("image"));
                            // A null or empty URL from this lookup also leads to the placeholder
                            // branch below.
                            imageUrl = imageUrls.getOptimalUrl();
                            link = profileAd.optString("link");
                        } else {
                            imageUrl = null;
                            link = null;
                        }

                        runOnUiThread(() -> {
                            // Glide refuses a destroyed activity, so a banner answer that arrives
                            // after destruction is dropped.
                            if (isDestroyed()) return;
                            // Show the banner container, either with the image or with the placeholder
                            if (adBannerDashboardContainer != null) {
                                adBannerDashboardContainer.setVisibility(View.VISIBLE);
                            }
                            if (adBannerDashboard != null && imageUrl != null && !imageUrl.isEmpty()) {
                                // Enabled state
                                adBannerDashboard.setVisibility(View.VISIBLE);
                                if (adBannerDashboardPlaceholder != null) adBannerDashboardPlaceholder.setVisibility(View.GONE);
                                // RoundedCorners takes its radius in pixels, so the rounding stays
                                // 30px whatever the screen density.
                                RequestOptions requestOptions = new RequestOptions().transform(new RoundedCorners(30));
                                // With both caches disabled, each load fetches the image again, so
                                // new art served under an unchanged URL still appears.
                                Glide.with(this)
                                        .load(imageUrl)
                                        .apply(requestOptions)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .skipMemoryCache(true)
                                        .into(adBannerDashboard);
                                if (adBannerDashboardContainer != null) {
                                    adBannerDashboardContainer.setOnClickListener(v -> {
                                        // An empty or missing link makes the tap do nothing;
                                        // otherwise the link opens in any app that handles
                                        // ACTION_VIEW.
                                        if (link != null && !link.isEmpty()) {
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                                            } catch (ActivityNotFoundException e) {
                                                Toast.makeText(DashboardActivity.this, "مرورگری برای باز کردن لینک یافت نشد.", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            } else {
                                // Disabled/empty state
                                if (adBannerDashboard != null) adBannerDashboard.setVisibility(View.GONE);
                                if (adBannerDashboardPlaceholder != null) adBannerDashboardPlaceholder.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Fetch UI Elements Exception", e);
            } finally {
                // Runs on both success and failure, so the connection is released either way.
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * Runs the two requests one after the other on a single worker. A dashboard failure shows an
     * error and stops there. A config failure is only logged and leaves the cost at 0. The UI is
     * updated only when dashboard data arrived and the request is still current.
     */
    private void fetchDashboardAndConfigData() {
        Log.d(TAG, "Fetching dashboard and config data.");
        // The counter is bumped on the calling thread before any early return, so even a start
        // that fails on credentials invalidates older in-flight replies.
        int requestGeneration = ++amnDashboardRefreshGeneration;
        SharedPreferences prefs = getSecurePrefs();
        if (prefs == null) {
            showError("خطای داخلی در خواندن اطلاعات ورود");
            return;
        }
        int userId = prefs.getInt("user_id", -1);
        String accessToken = prefs.getString("auth_token", null);
        if (userId == -1 || accessToken == null) {
            showError("اطلاعات ورود نامعتبر");
            return;
        }

        networkExecutor.execute(() -> {
            JSONObject fetchedDashboardData = null;
            // Stays 0 when the config step fails; updateUi then shows zero minutes.
            int costPerMinute = 0;

            // --- 1. Fetch Dashboard Data ---
            try {
                URL dashboardUrl = new URL(API_BASE_URL + "/dashboard");
                HttpURLConnection dashboardConn = (HttpURLConnection) dashboardUrl.openConnection();
                dashboardConn.setRequestMethod("GET");
                dashboardConn.setRequestProperty("Authorization", "Bearer " + accessToken);
                dashboardConn.setConnectTimeout(15000);
                dashboardConn.setReadTimeout(15000);
                int dashboardResponseCode = dashboardConn.getResponseCode();
                String dashboardResponse = readResponse(dashboardConn, dashboardResponseCode);
                dashboardConn.disconnect();
                // A 200 response with an empty body is handled like a server error.
                if (dashboardResponseCode == HttpURLConnection.HTTP_OK && !dashboardResponse.isEmpty()) {
                    JSONObject jsonResponse = new JSONObject(dashboardResponse);
                    // When the server reports failure, its message is shown and the config request
                    // is skipped.
                    if (jsonResponse.optBoolean("success", false)) {
                        fetchedDashboardData = jsonResponse.optJSONObject("data");
                    } else {
                        String message = jsonResponse.optString("message", "خطای نامشخص از سرور");
                        runOnUiThread(() -> showError("خطا: " + message));
                        return;
                    }
                } else {
                    // A non-200 status ends the task here, and the code is appended to the
                    // message, e.g. 401.
                    runOnUiThread(() -> showError("خطای سرور در دریافت داشبورد: " + dashboardResponseCode));
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "Dashboard API Call Exception", e);
                runOnUiThread(() -> showError("خطای شبکه در دریافت اطلاعات داشبورد"));
                return;
            }

            // --- 2. Fetch Game Config/Cost Per Min ---
            try {
                URL configUrl = new URL(API_BASE_URL + "/wallet/config");
                HttpURLConnection configConn = (HttpURLConnection) configUrl.openConnection();
                configConn.setRequestMethod("GET");
                configConn.setRequestProperty("Authorization", "Bearer " + accessToken);
                configConn.setConnectTimeout(15000);
                configConn.setReadTimeout(15000);
                int configResponseCode = configConn.getResponseCode();
                String configResponse = readResponse(configConn, configResponseCode);
                configConn.disconnect();

                // Every branch in this step logs on failure and falls through to the UI step;
                // config never blocks the dashboard.
                if (configResponseCode == HttpURLConnection.HTTP_OK && !configResponse.isEmpty()) {
                    JSONObject jsonResponse = new JSONObject(configResponse);
                    if (jsonResponse.optBoolean("success", false)) {
                        JSONObject configData = jsonResponse.optJSONObject("data");
                        if (configData != null) {
                            // A missing cost_per_minute defaults to 0, which also shows as zero
                            // minutes.
                            costPerMinute = configData.optInt("cost_per_minute", 0);
                            // Update the singleton configuration
                            AppConfig.getInstance().updateFromJSON(configData);
                        }
                    } else {
                        Log.w(TAG, "Could not get game config: " + jsonResponse.optString("message"));
                    }
                } else {
                    Log.w(TAG, "Server error on getting game config: " + configResponseCode);
                }
            } catch (Exception e) {
                Log.e(TAG, "Game Config API Call Exception", e);
                // Continue even if config fails, use default cost (0)
            }

            // --- 3. Update UI ---
            final JSONObject finalDashboardData = fetchedDashboardData;
            final int finalCostPerMinute = costPerMinute;

            // Success with no data object means no UI update, so the loading view is left as it
            // is.
            if (finalDashboardData != null) {
                runOnUiThread(() -> {
                    // Drops the reply if the activity is going away, a newer refresh or a pause
                    // came after this request began, or the token stored in prefs no longer
                    // matches the one sent, as after logout clears it.
                    if (isFinishing() || isDestroyed() || requestGeneration != amnDashboardRefreshGeneration || !accessToken.equals(prefs.getString("auth_token", null))) {
                        return;
                    }
                    updateUi(finalDashboardData, finalCostPerMinute);
                });
            }
        });
    }

    /**
     * Every read uses opt* with a default, so missing keys show fallback text instead of failing.
     * Any exception shows an error, and the loading view is hidden either way.
     */
    private void updateUi(JSONObject data, int costPerMinute) {
        if (data == null) {
            showError("اطلاعاتی برای نمایش وجود ندارد");
            return;
        }
        try {
            // --- Settings Logic ---
            JSONObject advSettings = data.optJSONObject("advanced_settings");
            if (advSettings != null) {
                int currentMode = advSettings.optInt("advanced_settings_mode", 0);
                // Fallback for payloads that carry only the boolean: true maps to mode 2, false to
                // mode 1. With neither key present the mode stays 0.
                if (!advSettings.has("advanced_settings_mode") && advSettings.has("advanced_options_enabled")) {
                    boolean enabled = advSettings.optBoolean("advanced_options_enabled", false);
                    currentMode = enabled ? 2 : 1;
                }
                if (currentMode == 0) {
                    advancedOptionsEnabled = false;
                    if(btnSettings != null) {
                        btnSettings.setVisibility(View.VISIBLE);
                        btnSettings.setAlpha(0.5f);
                    }
                } else if (currentMode == 1) {
                    advancedOptionsEnabled = true;
                    if(btnSettings != null) {
                        btnSettings.setVisibility(View.VISIBLE);
                        btnSettings.setAlpha(1.0f);
                    }
                } else {
                    advancedOptionsEnabled = true;
                    if(btnSettings != null) {
                        btnSettings.setVisibility(View.VISIBLE);
                        btnSettings.setAlpha(1.0f);
                    }
                }
                // Left unchanged when the payload has no advanced_settings object, so the previous
                // mode still gates the settings button.
                currentSettingsMode = currentMode;
                Log.d(TAG, "Received advanced_settings_mode: " + currentMode);
            }

            // --- UI Element Updates ---
            if (tvUsername != null) tvUsername.setText(data.optString("username", "کاربر"));
            if (tvPhone != null) tvPhone.setText(data.optString("phone", "-"));

            if (tvCoinsValue != null) {
                int coinCount = data.optInt("coins", 0);
                // Locale.US gives ASCII digits with comma grouping: 12500 coins becomes "12,500"
                // followed by the coin label.
                tvCoinsValue.setText(String.format(Locale.US, "%,d سکه", coinCount));
            }

            // *** WALLET BALANCE DISPLAY LOGIC ***
            if (tvWalletValue != null) {
                double balance = data.optDouble("wallet_balance", 0.0);
                // Rounds to whole units with grouping, so 12500.6 becomes "12,501" plus the
                // currency word; handleIncreaseBalanceClick later parses this text back into a
                // number.
                String rawString = String.format(Locale.US, "%,.0f تومان", balance);
                SpannableStringBuilder spannable = new SpannableStringBuilder(rawString);
                // The first space splits the number from the unit, so only the number part,
                // offsets 0 to 6 in "12,500 …", is coloured.
                int separatorIndex = rawString.indexOf(' ');

                if (separatorIndex > 0) {
                    int greenColor = ContextCompat.getColor(this, R.color.wallet_green);
                    spannable.setSpan(new ForegroundColorSpan(greenColor), 0, separatorIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                tvWalletValue.setText(spannable);
            }

            // *** REMAINING TIME DISPLAY LOGIC ***
            if (tvSubscriptionDays != null) {
                double walletBalance = data.optDouble("wallet_balance", 0.0);
                String remainingMinutesStr;

                if (costPerMinute > 0 && walletBalance > 0) {
                    // Whole minutes, truncated: a balance of 12,500 at 300 per minute gives 41.67,
                    // shown as 41.
                    int remainingMinutes = (int) (walletBalance / costPerMinute);
                    remainingMinutesStr = String.format(Locale.US, "%,d", remainingMinutes);
                } else {
                    // A zero or negative balance, or a cost of 0 from failed config, shows a fixed
                    // zero digit.
                    remainingMinutesStr = "۰";
                }

                // The concatenation yields the same six-character prefix that the span offsets
                // below rely on.
                String fullText = "ماند" + "ه " + remainingMinutesStr + " دقیقه";
                SpannableStringBuilder spannable = new SpannableStringBuilder(fullText);

                // Setting the color for the number (remainingMinutesStr)
                int prefixLength = 6; // length of "مانده " including the trailing space

                // We only color the *number* part, which starts after "مانده ".
                int greenColor = ContextCompat.getColor(this, R.color.light_red);
                int start = prefixLength;
                // Example: "41" gives a span from 6 to 8, covering just the number.
                int end = start + remainingMinutesStr.length();

                // Apply color only if the string fits the structure
                if (start < end && end <= fullText.length()) {
                    spannable.setSpan(new ForegroundColorSpan(greenColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                tvSubscriptionDays.setText(spannable);
            }

            if (imgAvatar != null) {
                // The avatar URL is chosen the same way as the banner's; the placeholder and error
                // drawables cover loading and a missing or broken URL.
                com.belmera.cloud.games.Game.ImageUrlCollection avatarUrls = new com.belmera.cloud.games.Game.ImageUrlCollection(data.optJSONObject("avatar_urls"));
                Glide.with(this)
                        .load(avatarUrls.getOptimalUrl())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .placeholder(R.drawable.profile)
                        .error(R.drawable.profile)
                        .into(imgAvatar);
            }
            Log.d(TAG, "UI Updated with dashboard and config data.");
        } catch (Exception e) {
            Log.e(TAG, "Error updating UI", e);
            showError("خطا در بروزرسانی صفحه");
        }

        // Reached after success and after a caught exception, so the loading view never stays up
        // once a payload has arrived.
        if (loadingContainer != null) loadingContainer.setVisibility(View.GONE);
        if (mainContentScrollView != null) mainContentScrollView.setVisibility(View.VISIBLE);

    }

    private void setupRecyclerView() {
        if (recyclerViewActions == null) {
            Log.e(TAG, "RecyclerView not found!");
            return;
        }
        // Two columns, so the four tiles form a 2×2 grid.
        recyclerViewActions.setLayoutManager(new GridLayoutManager(this, 2));
        populateActionItems();
        actionAdapter = new DashboardActionAdapter(actionItems, this::onActionItemClicked);
        recyclerViewActions.setAdapter(actionAdapter);
    }

    private void populateActionItems() {
        // Cleared first because initializeViewsAndData, and so this method, runs again on
        // configuration change.
        actionItems.clear();
        actionItems.add(new DashboardActionItem(R.drawable.coins_icon, R.string.action_increase_balance, ActionType.INCREASE_BALANCE));
        actionItems.add(new DashboardActionItem(R.drawable.q_icon, R.string.action_faq, ActionType.FAQ));
        actionItems.add(new DashboardActionItem(R.drawable.support_icon, R.string.action_support_chat, ActionType.SUPPORT_CHAT));
        actionItems.add(new DashboardActionItem(R.drawable.help_icon, R.string.action_logout, ActionType.LOGOUT));
    }

    private void onActionItemClicked(ActionType actionType) {
        Log.d(TAG, "Action clicked: " + actionType);
        switch (actionType) {
            case INCREASE_BALANCE:
                handleIncreaseBalanceClick();
                break;
            case FAQ:
                // Each link goes through openUrlInBrowser, which shows a toast instead of crashing
                // when no app can open it.
                openUrlInBrowser("https://www.service.example/faq/");
                break;
            case SUPPORT_CHAT:
                openUrlInBrowser("https://www.service.example/contact/");
                break;
            case LOGOUT:
                openUrlInBrowser("https://www.service.example/help/");
                break;
            default:
                Toast.makeText(this, "دستور نامشخص", Toast.LENGTH_SHORT).show();
        }
    }

    private void openUrlInBrowser(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "مرورگری برای باز کردن لینک یافت نشد.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes the balance from the displayed text rather than from a stored number. All non-digits
     * are stripped, so "12,500" plus the currency word becomes 12500.0. If the text has no digits,
     * or parsing fails, 0.0 is sent.
     */
    private void handleIncreaseBalanceClick() {
        Intent intent = new Intent(this, WalletChargeActivity.class);
        double currentBalance = 0.0;
        if (tvWalletValue != null && tvWalletValue.getText() != null) {
            String balanceText = tvWalletValue.getText().toString();
            String cleanBalance = balanceText.replaceAll("[^0-9]", "");
            if (!cleanBalance.isEmpty()) {
                try {
                    currentBalance = Double.parseDouble(cleanBalance);
                } catch (Exception ignored) {}
            }
        }
        intent.putExtra("current_balance", currentBalance);
        startActivity(intent);
    }

    /**
     * The wallet card behaves like the INCREASE_BALANCE tile, and the subscription button opens
     * the premium page in a browser.
     */
    private void setClickListeners() {
        if (btnBuySubscription != null) {
            btnBuySubscription.setOnClickListener(v -> {
                openUrlInBrowser("https://www.service.example/premium-subscription/");
            });
        }
        if (walletContainer != null) {
            walletContainer.setOnClickListener(v -> {
                handleIncreaseBalanceClick();
            });
        }
    }

    /**
     * Logout happens only on the confirm button; cancel, back or a tap outside the dialog just
     * dismiss it, since it is cancelable.
     */
    private void showLogoutConfirmation() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        dialog.setContentView(R.layout.dialog_confirm_logout);        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);

        TextView title = dialog.findViewById(R.id.tv_dialog_title);
        Button logoutBtn = dialog.findViewById(R.id.btn_dialog_logout);
        Button cancelBtn = dialog.findViewById(R.id.btn_dialog_cancel);

        if(title != null) title.setText("آیا مطمئن هستید؟");
        if(logoutBtn != null) logoutBtn.setText("خروج");
        if(cancelBtn != null) cancelBtn.setText("انصراف");

        // The dialog is dismissed before logoutUser finishes the activity, so it is not left
        // attached to a closing window.
        if (logoutBtn != null) logoutBtn.setOnClickListener(v -> { dialog.dismiss(); logoutUser(); });
        if (cancelBtn != null) cancelBtn.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar's home button is handled the same as the system back action.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Status 400 and above read the error stream, since getInputStream throws for those codes. The
     * \A delimiter makes Scanner return the whole body as one token, and a missing or empty body
     * yields "".
     */
    private String readResponse(HttpURLConnection conn, int responseCode) throws IOException {
        InputStream inputStream = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream() : conn.getInputStream();
        String response = "";
        if (inputStream != null) {
            try (Scanner s = new Scanner(inputStream, "UTF-8")) {
                if (s.useDelimiter("\\A").hasNext()) {
                    response = s.next();
                }
            } finally {
                // Closing the Scanner already closes the stream; this explicit close covers the
                // stream either way.
                inputStream.close();
            }
        }
        return response;
    }

    /**
     * Builds the master key and the encrypted prefs on every call. On failure it returns null and
     * posts the toast via runOnUiThread, so worker threads can call it too; every caller must
     * handle null.
     */
    private SharedPreferences getSecurePrefs() {
        try {
            MasterKey masterKey = new MasterKey.Builder(getApplicationContext()).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            return EncryptedSharedPreferences.create(
                    getApplicationContext(),
                    "amnyar_secure_prefs",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            Log.e(TAG, "Prefs Error", e);
            runOnUiThread(() -> Toast.makeText(this, "خطای ذخیره\u200cسازی", Toast.LENGTH_LONG).show());
            return null;
        }
    }

    private void logoutUser() {
        runOnUiThread(() -> {
            SharedPreferences prefs = getSecurePrefs();
            if (prefs != null) {
                // Clears every stored value, including user_id and auth_token, so any dashboard
                // reply still in flight fails its token check.
                prefs.edit().clear().apply();
            }
            Intent intent = new Intent(DashboardActivity.this, HomePhoneLoginActivity.class);
            // The flags start the login screen in a fresh task, and finishAffinity closes this
            // task's activities, so back cannot return to the dashboard.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finishAffinity();
        });
    }

    private void showError(@NonNull String message) {
        Log.e(TAG, "Dashboard Error: " + message);
        // Touches views and shows a toast, so it must run on the UI thread; worker code reaches it
        // through runOnUiThread.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        if (loadingContainer != null) loadingContainer.setVisibility(View.GONE);
        // Reveals the content even on error, so a failed load never leaves the loading view
        // covering the screen.
        if (mainContentScrollView != null) mainContentScrollView.setVisibility(View.VISIBLE);
    }

    private void setAppVersionText() {
        if (tvAppVersion != null) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
                // getString puts versionName into the resource's format argument; if the package
                // lookup fails, the label is blanked.
                tvAppVersion.setText(String.format(getString(R.string.app_version_text, version)));
            } catch (Exception e) {
                Log.e(TAG, "Could not get package info", e);
                tvAppVersion.setText("");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The monitor is closed before the superclass teardown. shutdown lets queued requests
        // finish but accepts no new ones, and their UI callbacks check isDestroyed before touching
        // views.
        amnPaymentMonitor.amnClose();
        super.onDestroy();
        if (networkExecutor != null) networkExecutor.shutdown();
    }
}
