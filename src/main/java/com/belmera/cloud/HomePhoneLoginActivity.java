/*
 * Signs a user in with a phone number and a one-time code, and hosts the sign-up fragments on the
 * same screen. Three containers are swapped by visibility: the phone form, the code form and the
 * fragment container. sendCode, requestRegistrationCode and verifyCode post JSON on one network
 * thread and apply each reply on the UI thread. A verified code stores the user id and token, then
 * either restarts at the splash screen or, after a successful registration, opens Step 6; a reply
 * saying the number has no account starts Step 1. registrationData carries the phone and the
 * collected fields between steps.
 */
package com.belmera.cloud;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belmera.cloud.utils.StreamSessionApi;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sign-in by phone number and a one-time code, and the host of the six sign-up steps. A number with no
 * account opens Step 1; the data Step 5 hands over is registered, its code checked, and Step 6 shown.
 */
public class HomePhoneLoginActivity extends AppCompatActivity {
    /** What the sign-up steps collect and hand on to each other; written from worker threads too. */
    public final Bundle registrationData = new Bundle();
    /**
     * A single thread, so requests go out and are answered in the order they were made.
     */
    public final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();

    /**
     * volatile because it is read and written from more than one thread; it stays true until the
     * stored preference says otherwise.
     */
    private volatile boolean registrationVideoRequired = true;
    /**
     * While true, onBackPressed ignores the back key entirely; the sign-up steps set it.
     */
    private boolean backNavigationLocked;
    /**
     * Marks that the next verified code finishes a sign-up rather than a plain sign-in; only a
     * successful register reply sets it, and showLoginMode clears it.
     */
    private boolean registering;
    private View loginContainer, codeContainer, registerContainer;
    private EditText phoneInput, codeInput;
    private Button sendCodeButton, verifyCodeButton;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_phone_login);
        loginContainer = findViewById(R.id.login_container);
        codeContainer = findViewById(R.id.code_container);
        registerContainer = findViewById(R.id.register_container);
        phoneInput = findViewById(R.id.et_phone);
        codeInput = findViewById(R.id.et_code);
        sendCodeButton = findViewById(R.id.btn_send_code);
        verifyCodeButton = findViewById(R.id.btn_verify_code);
        statusText = findViewById(R.id.tv_login_status);

        String error = getIntent().getStringExtra("amn_login_error");
        if (error != null) statusText.setText(error);
        SharedPreferences prefs = securePrefs();
        // If the stored preferences cannot be opened, a video stays required.
        if (prefs != null) registrationVideoRequired = prefs.getBoolean("video_verification_enabled", true);

        sendCodeButton.setOnClickListener(v -> sendCode());
        verifyCodeButton.setOnClickListener(v -> verifyCode());
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            // Backing out of Step 1 returns to the sign-in form.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0 && registerContainer.getVisibility() == View.VISIBLE) {
                showLoginMode();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a request in progress and drops any queued ones.
        networkExecutor.shutdownNow();
        super.onDestroy();
    }

    public String getApiBaseUrl() {
        return "https://backend.example/api/amncloud/v1";
    }

    public boolean amnIsRegistrationVideoRequired() {
        return registrationVideoRequired;
    }

    public void amnSetRegistrationVideoRequired(boolean required) {
        registrationVideoRequired = required;
    }

    /** The sign-up goes on without a selfie video: straight to the review in Step 5. */
    public void amnContinueWithoutRegistrationVideo() {
        // Cleared before Step 5 is shown, so requestRegistrationCode then sends an empty video
        // url.
        registrationVideoRequired = false;
        navigateTo(new RegisterStep5Fragment(), "step5");
    }

    public void setBackNavigationLocked(boolean locked) {
        backNavigationLocked = locked;
    }

    @Override
    public void onBackPressed() {
        if (backNavigationLocked) return;
        super.onBackPressed();
    }

    public void navigateTo(Fragment fragment, String tag) {
        // No fragment transaction is started once the activity is finishing or destroyed.
        if (isFinishing() || isDestroyed()) return;
        // Each step is added to the back stack under its tag, so back returns to the previous step
        // and Step 5 can be found by its tag.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.register_container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    public void showLoginMode() {
        registering = false;
        // popBackStack is asynchronous; the container is hidden below before the pop completes, so
        // the back-stack listener finds it gone and does nothing.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        registerContainer.setVisibility(View.GONE);
        loginContainer.setVisibility(View.VISIBLE);
        codeContainer.setVisibility(View.GONE);
        codeInput.setText("");
        sendCodeButton.setEnabled(true);
    }

    private void showRegisterMode(String phone) {
        // Cleared so fields from an earlier attempt do not carry over; only the phone is put back.
        registrationData.clear();
        registrationData.putString("phone", phone);
        loginContainer.setVisibility(View.GONE);
        registerContainer.setVisibility(View.VISIBLE);
        navigateTo(new RegisterStep1Fragment(), "step1");
    }

    private SharedPreferences securePrefs() {
        try {
            // credentials can throw; callers treat null as no usable storage.
            return StreamSessionApi.credentials(this);
        } catch (Exception e) {
            return null;
        }
    }

    private void sendCode() {
        String phone = phoneInput.getText().toString().trim();
        // Accepts only 09 followed by nine digits, eleven in all; the input is trimmed at its ends
        // and nothing more.
        if (!phone.matches("09[0-9]{9}")) {
            statusText.setText("شماره موبایل را به شکل ۰۹xxxxxxxxx وارد کنید .");
            return;
        }
        sendCodeButton.setEnabled(false);
        statusText.setText("در حال ارسال کد . . .");
        networkExecutor.execute(() -> {
            // JSONObject.quote escapes the phone into a JSON string; post never throws and always
            // returns an object.
            JSONObject reply = post("/auth/send-code", "{\"phone\":" + JSONObject.quote(phone) + "}");
            runOnUiThread(() -> {
                sendCodeButton.setEnabled(true);
                // The server's message is shown whatever the outcome; a missing message shows as
                // an empty string.
                statusText.setText(reply.optString("message"));
                if (reply.optBoolean("success")) {
                    codeContainer.setVisibility(View.VISIBLE);
                    // Stored so verifyCode uses this number even if the input is edited
                    // afterwards.
                    registrationData.putString("phone", phone);
                }
            });
        });
    }

    /** Called by Step 5: registers the collected data (and the uploaded video's url) and asks for its code. */
    public void requestRegistrationCode(String phone, String name, String family, String nationalId, String birthDate) {
        // Read on the calling thread before the network thread starts; the url is sent only when a
        // video is required, otherwise an empty string.
        String videoUrl = registrationVideoRequired ? registrationData.getString("verification_video_url", "") : "";
        networkExecutor.execute(() -> {
            JSONObject body = new JSONObject();
            try {
                body.put("phone", phone).put("first_name", name).put("last_name", family)
                        .put("national_id", nationalId).put("birth_date", birthDate)
                        .put("verification_video_url", videoUrl);
            } catch (Exception ignored) {
            }
            JSONObject reply = post("/auth/register", body.toString());
            runOnUiThread(() -> {
                statusText.setText(reply.optString("message"));
                if (reply.optBoolean("success")) {
                    // The next verified code now leads to Step 6 instead of the splash screen.
                    registering = true;
                    registerContainer.setVisibility(View.GONE);
                    loginContainer.setVisibility(View.VISIBLE);
                    phoneInput.setText(phone);
                    codeContainer.setVisibility(View.VISIBLE);
                } else {
                    // On failure, the message is also written into Step 5's own status text, if
                    // that fragment and its view still exist.
                    Fragment step5 = getSupportFragmentManager().findFragmentByTag("step5");
                    TextView stepStatus = step5 != null && step5.getView() != null
                            ? step5.getView().findViewById(R.id.fragment_status_text) : null;
                    if (stepStatus != null) stepStatus.setText(reply.optString("message"));
                }
            });
        });
    }

    private void verifyCode() {
        // A phone stored in registrationData wins over the text field; the field is used only when
        // none is stored.
        String phone = registrationData.getString("phone", phoneInput.getText().toString().trim());
        String code = codeInput.getText().toString().trim();
        if (code.isEmpty()) {
            statusText.setText("کد ارسال شده را وارد کنید .");
            return;
        }
        verifyCodeButton.setEnabled(false);
        statusText.setText("در حال بررسی کد . . .");
        networkExecutor.execute(() -> {
            JSONObject reply = post("/auth/verify-code",
                    "{\"phone\":" + JSONObject.quote(phone) + ",\"code\":" + JSONObject.quote(code) + "}");
            JSONObject data = reply.optJSONObject("data");
            // Counts as signed in only with success, a positive user_id and a stored, non-empty
            // token; storeSignIn runs on the network thread.
            boolean signedIn = reply.optBoolean("success") && data != null && data.optInt("user_id", -1) > 0
                    && storeSignIn(data.optInt("user_id"), data.optString("token"));
            runOnUiThread(() -> {
                verifyCodeButton.setEnabled(true);
                statusText.setText(reply.optString("message"));
                if (signedIn && registering) {
                    loginContainer.setVisibility(View.GONE);
                    registerContainer.setVisibility(View.VISIBLE);
                    navigateTo(new RegisterStep6Fragment(), "step6");
                } else if (signedIn) {
                    Intent intent = new Intent(this, SplashActivityNew.class);
                    // A new splash screen is started with CLEAR_TOP, and this screen finishes.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else if (reply.optBoolean("success") && data != null && !data.optBoolean("registered", true)) {
                    codeContainer.setVisibility(View.GONE);
                    showRegisterMode(phone);
                }
            });
        });
    }

    private boolean storeSignIn(int userId, String token) {
        SharedPreferences prefs = securePrefs();
        // An empty token is refused; commit returns whether the values were written.
        return prefs != null && !token.isEmpty() && prefs.edit().putInt("user_id", userId)
                .putString("auth_token", token).putBoolean("is_logged_in", true).commit();
    }

    /** Posts JSON to the sign-in API; any failure comes back as {success:false, message}. */
    private JSONObject post(String path, String json) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getApiBaseUrl() + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // 15 seconds each for connecting and for reading, so a stalled server ends as the
            // connection-error reply.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Status 400 or above reads the error stream, so the server's own error message still
            // reaches the user.
            InputStream is = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            try (Scanner scanner = new Scanner(is, "UTF-8")) {
                // The \A delimiter reads the whole body as one token; an empty body becomes {},
                // and optBoolean("success") then gives false.
                return new JSONObject(scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "{}");
            }
        } catch (Exception e) {
            JSONObject failure = new JSONObject();
            try {
                failure.put("success", false).put("message", "خطا در اتصال به سرور . اینترنت را بررسی کنید .");
            } catch (Exception ignored) {
            }
            return failure;
        } finally {
            // Runs on every path, including early returns and failures.
            if (connection != null) connection.disconnect();
        }
    }
}
