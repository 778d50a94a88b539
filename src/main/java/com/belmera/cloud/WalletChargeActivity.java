/*
 * Runs the wallet top-up screen. A single background thread loads the package list, the quick
 * amounts and the minimum charge from the server, then posts the results to the main thread, which
 * fills three quick-amount chips, the hint texts and a RecyclerView of packages. The amount comes
 * from typed text, a chip or a package, and validatePaymentButton keeps the pay button in step
 * with it. initiatePayment requests a charge off the main thread, stores the payment id through
 * AmnWalletPaymentMonitor and opens the checkout URL in a browser. On each resume the monitor is
 * refreshed, and it is forced to track that payment only while the same user is still logged in;
 * it is paused in onPause and closed in onDestroy.
 */
package com.belmera.cloud;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.belmera.cloud.utils.AmnWalletPaymentApi;
import com.belmera.cloud.utils.AmnWalletPaymentMonitor;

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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The amount state lives in three fields: selectedAmount, amnSelectedPackageId and
 * minRechargeAmount. The TextWatcher, the chips and the package list all write them, and they must
 * call validatePaymentButton afterwards so the button reflects the current state.
 */
public class WalletChargeActivity extends AppCompatActivity {

    private TextView tvCurrentBalance, tvMinRechargeHint, tvInfoCost;
    private EditText etAmount;
    private Button btnPay;
    private ImageButton btnBack;
    private RecyclerView recyclerPackages;

    private View chip90, chip200, chip500;
    private PackageAdapter packageAdapter;

    /**
     * One thread runs both the package load and the charge request, so the two never run at the
     * same time; onDestroy stops it with shutdownNow.
     */
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    /**
     * Every UI update from background work goes through this handler. onDestroy removes its
     * pending messages, and each posted block also returns early once the activity is finishing or
     * destroyed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AmnWalletPaymentMonitor amnPaymentMonitor;

    /**
     * Zero means no amount or unparsable input. Both checks also reject values above
     * Integer.MAX_VALUE.
     */
    private long selectedAmount = 0L;
    /**
     * Zero means no package is chosen. A positive id lets the amount skip the minimum check,
     * because package prices are accepted as they are.
     */
    private long amnSelectedPackageId = 0L;
    /**
     * Replaced by the server's min_recharge_amount once the package load succeeds.
     */
    private long minRechargeAmount = 30000L; // Default fallback
    /**
     * True while a charge request is in flight. It disables the button and makes initiatePayment
     * return at once.
     */
    private boolean amnRequestingPayment = false;
    /**
     * Set only around the programmatic setText in setAmount, so the TextWatcher can tell code
     * edits from user typing.
     */
    private boolean settingAmountFromPackage = false;
    private static final String AMN_BROWSER_PAYMENT_ID_KEY = "amn_browser_payment_id";
    private static final String AMN_BROWSER_PAYMENT_USER_KEY = "amn_browser_payment_user";
    /**
     * The payment handed to the browser and the user who started it. They survive recreation
     * through the saved state and are used once in onResume, then reset.
     */
    private long amnBrowserPaymentId = 0L;
    private int amnBrowserPaymentUser;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored before onResume runs, so a screen recreated while the browser was open
            // still forces tracking of that payment. A missing user key restores to -1, which no
            // stored user_id of -1 or above will match unless one is stored as -1.
            amnBrowserPaymentId = savedInstanceState.getLong(AMN_BROWSER_PAYMENT_ID_KEY, 0L);
            amnBrowserPaymentUser = savedInstanceState.getInt(AMN_BROWSER_PAYMENT_USER_KEY, -1);
        }
        setContentView(R.layout.activity_wallet_charge);

        initViews();
        setupListeners();

        // ۱. درخواست دریافت لیست بسته‌ها و حداقل شارژ از سرور
        loadPackagesFromApi();

        // Balance updates replace the balance label. Status toasts appear only for finished
        // payments. Errors always show as a long toast.
        amnPaymentMonitor = new AmnWalletPaymentMonitor(new AmnWalletPaymentMonitor.AmnListener() {
            @Override public void amnOnBalance(double rials) {
                updateBalanceDisplay(rials);
            }

            @Override public void amnOnStatus(String status, boolean finished) {
                // Status messages are shown only once the payment has finished.
                if (finished) {
                    Toast.makeText(WalletChargeActivity.this, AmnWalletPaymentMonitor.amnStatusMessage(status), Toast.LENGTH_LONG).show();
                }
            }

            @Override public void amnOnError(String message) {
                Toast.makeText(WalletChargeActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });

        // ۲. دریافت موجودی فعلی از اکتیویتی قبلی
        if (getIntent().hasExtra("current_balance")) {
            double balance = getIntent().getDoubleExtra("current_balance", 0);
            updateBalanceDisplay(balance);
        } else {
            tvCurrentBalance.setText("در حال دریافت . . .");
        }

        // At this point selectedAmount is still 0, so this call leaves the button disabled.
        validatePaymentButton();
    }

    @Override protected void onResume() {
        super.onResume();
        SharedPreferences prefs = getSecurePrefs();
        // Tracking is forced only if a browser payment was started and the logged-in user_id still
        // equals the one saved with it. Example: payment 42 started by user 7. If prefs still hold
        // user 7, the refresh gets 42 and true; if the login changed to user 9, or prefs are null,
        // it gets 0 and false.
        boolean forceUntilPrepaid = amnBrowserPaymentId > 0L && prefs != null
                && amnBrowserPaymentUser == prefs.getInt("user_id", -1);
        amnPaymentMonitor.amnRefresh(prefs, forceUntilPrepaid ? amnBrowserPaymentId : 0L, true, forceUntilPrepaid);
        // Cleared after one use, so later resumes without a new payment do not force tracking
        // again.
        amnBrowserPaymentId = 0L;
        amnBrowserPaymentUser = -1;
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putLong(AMN_BROWSER_PAYMENT_ID_KEY, amnBrowserPaymentId);
        outState.putInt(AMN_BROWSER_PAYMENT_USER_KEY, amnBrowserPaymentUser);
        super.onSaveInstanceState(outState);
    }

    @Override protected void onPause() {
        amnPaymentMonitor.amnPause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        amnPaymentMonitor.amnClose();
        // Pending posts are dropped first, so no queued UI update runs on a destroyed screen.
        // shutdownNow then interrupts any running network task.
        mainHandler.removeCallbacksAndMessages(null);
        networkExecutor.shutdownNow();
        super.onDestroy();
    }

    private void initViews() {
        tvCurrentBalance = findViewById(R.id.tv_current_balance);
        tvMinRechargeHint = findViewById(R.id.tv_min_recharge_hint);
        tvInfoCost = findViewById(R.id.tv_info_cost);
        etAmount = findViewById(R.id.et_amount);
        btnPay = findViewById(R.id.btn_pay);
        btnBack = findViewById(R.id.btn_back);
        recyclerPackages = findViewById(R.id.recycler_packages);

        chip90 = findViewById(R.id.chip_90);
        chip200 = findViewById(R.id.chip_200);
        chip500 = findViewById(R.id.chip_500);
    }

    private void setupListeners() {
        btnBack.setOnClickListener(v -> finish());

        etAmount.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Any user edit cancels a chosen package, because a package id is valid only while
                // the field holds that package's price.
                if (!settingAmountFromPackage) {
                    amnSelectedPackageId = 0L;
                    if (packageAdapter != null) packageAdapter.clearSelection();
                }
                if (s.toString().isEmpty()) {
                    selectedAmount = 0;
                } else {
                    try {
                        // Grouping commas are stripped, so "50,000" becomes 50000. Other
                        // non-digits, or a number too big for a long, throw and reset the amount
                        // to 0.
                        String clean = s.toString().replace(",", "");
                        selectedAmount = Long.parseLong(clean);
                    } catch (NumberFormatException e) {
                        selectedAmount = 0;
                    }
                }
                validatePaymentButton();
            }
        });

        View.OnClickListener chipClickListener = v -> {
            // The tag holds the amount string set by updateQuickChips. A chip with no tag does
            // nothing.
            Object tagObj = v.getTag();
            if (tagObj == null) return;
            long val = Long.parseLong(tagObj.toString());
            if (val > 0) {
                // The package id is cleared before the amount is set, so chip amounts are held to
                // the minimum like typed ones.
                amnSelectedPackageId = 0L;
                setAmount(val);
                if (packageAdapter != null) packageAdapter.clearSelection();
                validatePaymentButton();
            }
        };

        chip90.setOnClickListener(chipClickListener);
        chip200.setOnClickListener(chipClickListener);
        chip500.setOnClickListener(chipClickListener);

        btnPay.setOnClickListener(v -> initiatePayment());
    }

    private void loadPackagesFromApi() {
        SharedPreferences prefs = getSecurePrefs();
        // Without stored prefs or a token nothing is fetched. The chips keep their layout state
        // and the minimum stays at its default.
        if (prefs == null) return;
        String token = prefs.getString("auth_token", null);
        if (token == null) return;

        networkExecutor.execute(() -> {
            try {
                URL url = new URL("https://wallet-api.example/api/amncloud/v1/wallet/packages");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int responseCode = conn.getResponseCode();
                // readResponse reads the error stream for codes of 400 and above, so the
                // connection can be closed right after.
                String responseString = readResponse(conn, responseCode);
                conn.disconnect();

                // Only HTTP 200 with success true and a data object changes anything. Every other
                // outcome, including parse errors, is only logged.
                if (responseCode == 200) {
                    JSONObject json = new JSONObject(responseString);
                    if (json.optBoolean("success", false)) {
                        JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            // This write happens on the worker thread; the posted block below
                            // reads it when it builds the hint.
                            minRechargeAmount = data.optLong("min_recharge_amount", 30000L);
                            JSONArray qArray = data.optJSONArray("quick_charge_amounts");
                            
                            final List<Long> quickAmounts = new ArrayList<>();
                            if (qArray != null) {
                                for (int i = 0; i < qArray.length(); i++) {
                                    quickAmounts.add(qArray.getLong(i));
                                }
                            }

                            JSONArray pArray = data.optJSONArray("packages");
                            final List<WalletPackage> pkgList = new ArrayList<>();
                            if (pArray != null) {
                                for (int i = 0; i < pArray.length(); i++) {
                                    JSONObject pObj = pArray.getJSONObject(i);
                                    long id = pObj.optLong("id", 0L);
                                    String title = pObj.optString("title", "");
                                    long amount = pObj.optLong("amount", 0L);
                                    long bonus = pObj.optLong("bonus_amount", 0L);
                                    // If total_amount is missing it is derived, e.g. amount 100000
                                    // plus bonus_amount 20000 gives 120000.
                                    long total = pObj.optLong("total_amount", amount + bonus);
                                    int minutes = pObj.optInt("minutes_granted", 0);

                                    // Entries without a positive id and a positive amount are
                                    // dropped, so any package that is sent carries a real id.
                                    if (id > 0 && amount > 0) {
                                        pkgList.add(new WalletPackage(id, title, amount, bonus, total, minutes));
                                    }
                                }
                            }

                            // All view work is posted to the main thread and skipped if the
                            // activity is already closing.
                            mainHandler.post(() -> {
                                if (isFinishing() || isDestroyed()) return;

                                // ۱. زدن قیود و عناوین روی چیپ‌ها
                                updateQuickChips(quickAmounts);

                                // ۲. زدن متن حداقل شارژ و هزینه
                                updateHints();

                                // ۳. زدن کارت‌های بسته‌ها
                                packageAdapter = new PackageAdapter(pkgList, pkg -> amnSelectPackage(pkg));
                                recyclerPackages.setLayoutManager(new LinearLayoutManager(this));
                                recyclerPackages.setAdapter(packageAdapter);

                                validatePaymentButton();
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void updateQuickChips(List<Long> amounts) {
        // Chips are filled in server order, and amounts past the third are ignored. Example:
        // [50000, 100000] tags and shows the first two chips and hides the third; an empty list
        // hides all three. The label is set only when the chip is a Button.
        View[] chips = {chip90, chip200, chip500};
        for (int i = 0; i < 3; i++) {
            if (i < amounts.size()) {
                long val = amounts.get(i);
                chips[i].setTag(String.valueOf(val));
                if (chips[i] instanceof Button) {
                    ((Button) chips[i]).setText(String.format(Locale.US, "%,d تومان", val));
                }
                chips[i].setVisibility(View.VISIBLE);
            } else {
                chips[i].setVisibility(View.GONE);
            }
        }
    }

    private void updateHints() {
        if (tvMinRechargeHint != null) {
            tvMinRechargeHint.setText("حداقل مبلغ شارژ : " + String.format(Locale.US, "%,d", minRechargeAmount) + " تومان");
        }

        if (tvInfoCost != null) {
            AppConfig config = AppConfig.getInstance();
            int costPerMin = config.getCostPerMinute();
            if (costPerMin > 0) {
                // Multiplying by 60L widens to long before the product is taken, e.g. 500 per
                // minute gives 30000 per hour. If the cost is 0 or less, the text already in the
                // layout stays.
                long costPerHour = costPerMin * 60L;
                tvInfoCost.setText("هزینه استفاده در حال حاضر هر دقیقه "
                        + String.format(Locale.US, "%,d", costPerMin)
                        + " تومان است ( ساعتی "
                        + String.format(Locale.US, "%,d", costPerHour)
                        + " تومان )");
            }
        }
    }

    private void validatePaymentButton() {
        // The button is disabled while a request is busy, for amounts of 0 or less or above int
        // range, and for non-package amounts below the minimum. Example with a minimum of 30000:
        // typing 20000 disables it, but a package priced 20000 enables it.
        if (amnRequestingPayment || selectedAmount <= 0 || selectedAmount > Integer.MAX_VALUE
                || (amnSelectedPackageId <= 0 && selectedAmount < minRechargeAmount)) {
            btnPay.setEnabled(false);
            btnPay.setTextColor(Color.parseColor("#88FFFFFF"));
        } else {
            btnPay.setEnabled(true);
            btnPay.setTextColor(Color.WHITE);
        }
    }

    private void amnSelectPackage(WalletPackage pkg) {
        // The id is set before setAmount; the guarded TextWatcher then leaves it in place.
        amnSelectedPackageId = pkg.amnId;
        setAmount(pkg.amount);
        validatePaymentButton();
    }

    private void setAmount(long amount) {
        selectedAmount = amount;
        // setText fires the TextWatcher synchronously, so the flag must be set before the call and
        // cleared after it. The cursor is then moved to the end of the new text.
        settingAmountFromPackage = true;
        etAmount.setText(String.valueOf(amount));
        etAmount.setSelection(etAmount.getText().length());
        settingAmountFromPackage = false;
    }

    private void updateBalanceDisplay(double rial) {
        // Rounded to whole units with grouping, e.g. 1234567.6 shows as 1,234,568.
        String text = String.format(Locale.US, "%,.0f تومان", rial);
        tvCurrentBalance.setText(text);
    }

    private void initiatePayment() {
        // Repeats the button rule, because a click can arrive before the button is refreshed.
        if (amnRequestingPayment) return;
        
        if (selectedAmount <= 0 || selectedAmount > Integer.MAX_VALUE
                || (amnSelectedPackageId <= 0 && selectedAmount < minRechargeAmount)) {
            Toast.makeText(this, "حداقل مبلغ شارژ " + String.format(Locale.US, "%,d", minRechargeAmount) + " تومان می باشد .", Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(this, "در حال اتصال به درگاه پرداخت . . .", Toast.LENGTH_SHORT).show();
        // The busy flag is set on the main thread before the task is queued, so a second tap
        // cannot start another request.
        amnRequestingPayment = true;
        validatePaymentButton();

        // ارسال هر دو مقدار پکیج و مبلغ به تابع اصلی:
        final long finalPackageId = amnSelectedPackageId;
        // Copies are taken so edits made during the request do not change what is sent.
        final long finalAmount = selectedAmount;

        networkExecutor.execute(() -> {
            try {
                SharedPreferences prefs = getSecurePrefs();
                // Messages of IOExceptions are shown to the user as they are; any other failure
                // shows a generic retry message.
                if (prefs == null) throw new IOException("اطلاعات ورود یافت نشد . لطفا دوباره وارد شوید .");
                String token = prefs.getString("auth_token", null);
                int userId = prefs.getInt("user_id", -1);
                if (userId <= 0) throw new IOException("اطلاعات ورود یافت نشد . لطفا دوباره وارد شوید .");
                // Blocks this worker thread until the server answers or the call throws.
                AmnWalletPaymentApi.AmnCharge charge = new AmnWalletPaymentApi().amnRequestCharge(token, finalPackageId, finalAmount);
                // If the login changed during the request, the result belongs to another session
                // and is not stored; the post below clears the busy flag and drops it unopened.
                // The payment id is stored before the browser opens, so the monitor can find it
                // even if this screen is gone on return.
                if (token.equals(prefs.getString("auth_token", null))
                        && userId == prefs.getInt("user_id", -1)) {
                    AmnWalletPaymentMonitor.amnRemember(prefs, charge.amnPaymentId);
                }
                mainHandler.post(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // The busy flag is cleared on every result that reaches a live screen, even
                    // when a login change drops the result.
                    amnRequestingPayment = false;
                    validatePaymentButton();
                    if (!token.equals(prefs.getString("auth_token", null))
                            || userId != prefs.getInt("user_id", -1)) return;
                    try {
                        // The id and user are saved before the browser opens, so the next
                        // onResume, or a recreated screen through the saved state, can force
                        // tracking of this payment.
                        amnBrowserPaymentId = charge.amnPaymentId;
                        amnBrowserPaymentUser = userId;
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(charge.amnCheckoutUrl)));
                    } catch (ActivityNotFoundException e) {
                        // If no app can open the URL, the saved payment is reset, so the next
                        // resume does not force tracking of a checkout that never opened.
                        amnBrowserPaymentId = 0L;
                        amnBrowserPaymentUser = -1;
                        Toast.makeText(WalletChargeActivity.this, "مرورگر یافت نشد !", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    amnRequestingPayment = false;
                    validatePaymentButton();
                    Toast.makeText(WalletChargeActivity.this,
                            e instanceof IOException && e.getMessage() != null ? e.getMessage() : "خطا در ارتباط با سرور . لطفا دوباره تلاش کنید .",
                            Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * A master key and the encrypted prefs are built on each call. Any failure returns null, and
     * callers treat null as having no login.
     */
    private SharedPreferences getSecurePrefs() {
        try {
            MasterKey masterKey = new MasterKey.Builder(getApplicationContext())
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            return EncryptedSharedPreferences.create(
                    getApplicationContext(), "amnyar_secure_prefs", masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e) {
            return null;
        }
    }

    private String readResponse(HttpURLConnection conn, int responseCode) throws IOException {
        InputStream in = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) return "";
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole stream one token, so the full body comes back as a
            // single string, and an empty body gives "".
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    // --- کلاس مدل و ادپتر بسته‌ها ---
    public static class WalletPackage {
        /**
         * Holds one server package. amnId is sent with the charge, amount is the price charged,
         * and totalAmount is shown as the final charge when a bonus exists.
         */
        public long amnId;
        public String title;
        public long amount = 0L;
        public long bonusAmount = 0L;
        public long totalAmount = 0L;
        public int minutesGranted = 0;

        public WalletPackage(long amnId, String title, long amount, long bonus, long total, int minutes) {
            this.amnId = amnId;
            this.title = title;
            this.amount = amount;
            this.bonusAmount = bonus;
            this.totalAmount = total;
            this.minutesGranted = minutes;
        }
    }

    /**
     * Keeps at most one selected row in selectedPos, where -1 means none, and recolors rows by
     * rebinding them through notifyItemChanged.
     */
    public static class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.VH> {
        private List<WalletPackage> list;
        private OnPackageSelect listener;
        private int selectedPos = -1;

        public interface OnPackageSelect {
            void onSelect(WalletPackage pkg);
        }

        public PackageAdapter(List<WalletPackage> list, OnPackageSelect listener) {
            this.list = list;
            this.listener = listener;
        }

        /**
         * The activity calls this when a typed or chip amount replaces a package. Only the
         * previously selected row is rebound.
         */
        public void clearSelection() {
            int oldPos = selectedPos;
            selectedPos = -1;
            if (oldPos >= 0) {
                notifyItemChanged(oldPos);
            }
        }

        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wallet_package, parent, false);
            return new VH(view);
        }

        @Override public void onBindViewHolder(@NonNull VH h, int pos) {
            WalletPackage p = list.get(pos);
            h.tvTitle.setText(p.title);
            // The description is chosen in order: with a bonus it shows totalAmount, else the
            // granted minutes, else nothing. Example: bonus 20000 and total 120000 shows the
            // 120,000 total even when minutes are also set.
            if (p.bonusAmount > 0) {
                h.tvDesc.setText(String.format(Locale.US, "شارژ نهایی : %,d تومان", p.totalAmount));
            } else if (p.minutesGranted > 0) {
                h.tvDesc.setText(p.minutesGranted + " دقیقه بازی");
            } else {
                h.tvDesc.setText("");
            }
            h.tvPrice.setText(String.format(Locale.US, "%,d تومان", p.amount));

            // The selected row uses the highlight color on both the card and its inner layout;
            // every other row uses the default color.
            if (pos == selectedPos) {
                h.cardRoot.setCardBackgroundColor(Color.parseColor("#2B8AF2"));
                h.bgLayout.setBackgroundColor(Color.parseColor("#2B8AF2"));
            } else {
                h.cardRoot.setCardBackgroundColor(Color.parseColor("#2A344E"));
                h.bgLayout.setBackgroundColor(Color.parseColor("#2A344E"));
            }

            h.itemView.setOnClickListener(v -> {
                // The holder's current position is read on click, not the bound pos, so the row is
                // right after the list changes. A row being removed returns NO_POSITION and is
                // ignored.
                int clickedPos = h.getAdapterPosition();
                if (clickedPos == RecyclerView.NO_POSITION) return;
                int prevSelect = selectedPos;
                selectedPos = clickedPos;
                // Both the old and the new row are rebound, so the colors swap before the activity
                // is told which package was chosen.
                if (prevSelect >= 0) notifyItemChanged(prevSelect);
                notifyItemChanged(selectedPos);
                listener.onSelect(p);
            });
        }

        @Override public int getItemCount() { return list.size(); }

        public static class VH extends RecyclerView.ViewHolder {
            TextView tvTitle, tvDesc, tvPrice;
            LinearLayout bgLayout;
            CardView cardRoot;
            public VH(@NonNull View v) {
                super(v);
                tvTitle = v.findViewById(R.id.tv_title);
                tvDesc = v.findViewById(R.id.tv_description);
                tvPrice = v.findViewById(R.id.tv_price);
                bgLayout = v.findViewById(R.id.ll_package_bg);
                // The item layout's root must be a CardView, or this cast fails when the holder is
                // created.
                cardRoot = (CardView) v;
            }
        }
    }
}
