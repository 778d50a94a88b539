/*
 * Collects a registrant's first name, last name, national ID and birth date, checks them locally,
 * then asks the server to verify the national ID before the registration moves on. Text typed so
 * far is kept in the temp fields and in the host activity's registrationData, and onCreateView
 * refills the inputs from both. When registrationData holds a non-empty value, it wins. The birth
 * date arrives from the date-picker screen through the "datePickerResult" fragment result.
 * Verification runs on a background thread, and every view change it causes is posted back through
 * runOnUiThread.
 */
package com.belmera.cloud;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;

import com.belmera.cloud.utils.AmnRegistrationIdentity;
import com.belmera.cloud.utils.AmnRegistrationVideoPolicy;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

public class RegisterStep1Fragment extends Fragment {
    public HomePhoneLoginActivity hostActivity;
    public Button nextStepButton;
    public Button backToLoginButton;
    public TextView phoneDisplayText;
    public TextView birthDateInput;
    public EditText firstNameInput;
    public EditText lastNameInput;
    public EditText nationalIdInput;
    public TextView statusText;

    /**
     * The temp fields hold text typed before leaving for the date picker, so onCreateView can
     * restore it when the view is built again. They start empty, so the isEmpty check below never
     * sees null.
     */
    public String tempFirstName = "";
    public String tempLastName = "";
    public String tempNationalId = "";
    public String tempBirthDate = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_step1, container, false);

        hostActivity = (HomePhoneLoginActivity) getActivity();
        // Without a host activity the view is returned with no inputs bound and no listeners set.
        if (hostActivity == null) return view;

        phoneDisplayText = view.findViewById(R.id.phone_display_text);
        firstNameInput = view.findViewById(R.id.first_name_input);
        lastNameInput = view.findViewById(R.id.last_name_input);
        nationalIdInput = view.findViewById(R.id.national_id_input);
        birthDateInput = view.findViewById(R.id.birth_date_input);
        statusText = view.findViewById(R.id.fragment_status_text);
        nextStepButton = view.findViewById(R.id.next_step_button);
        backToLoginButton = view.findViewById(R.id.back_to_login_button);

        phoneDisplayText.setText(hostActivity.registrationData.getString("phone", ""));
        statusText.setText("نام کاربری یافت نشد ! ثبت نام کنید");

        firstNameInput.setText(tempFirstName);
        lastNameInput.setText(tempLastName);
        nationalIdInput.setText(tempNationalId);
        if (!tempBirthDate.isEmpty()) birthDateInput.setText(tempBirthDate);

        String name = hostActivity.registrationData.getString("name", "");
        String family = hostActivity.registrationData.getString("family", "");
        String nationalId = hostActivity.registrationData.getString("national_id", "");
        String birthDate = hostActivity.registrationData.getString("birth_date", "");

        // This runs after the temp values are applied, so a non-empty saved value overrides typed
        // text: temp "x" and saved name "y" shows "y".
        if (!name.isEmpty()) firstNameInput.setText(name);
        if (!family.isEmpty()) lastNameInput.setText(family);
        if (!nationalId.isEmpty()) nationalIdInput.setText(nationalId);
        if (!birthDate.isEmpty()) {
            birthDateInput.setText(birthDate);
            // Keeps tempBirthDate in step with the input, so a later rebuild shows the same date.
            tempBirthDate = birthDate;
        }

        // The listener is registered with this fragment as lifecycle owner, so a result is
        // delivered only while the fragment is at least started. An empty fullDate leaves the
        // shown date and the stored parts untouched.
        getParentFragmentManager().setFragmentResultListener("datePickerResult", this,
                new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(String requestKey, Bundle result) {
                        String fullDate = result.getString("fullDate", "");
                        String year = result.getString("year", "");
                        String month = result.getString("month", "");
                        String day = result.getString("day", "");
                        if (!fullDate.isEmpty()) {
                            tempBirthDate = fullDate;
                            birthDateInput.setText(tempBirthDate);
                            // Stores the full date plus its three parts. Year, month and day are
                            // stored as received, even when they are empty.
                            hostActivity.registrationData.putString("birth_date", fullDate);
                            hostActivity.registrationData.putString("birth_year", year);
                            hostActivity.registrationData.putString("birth_month", month);
                            hostActivity.registrationData.putString("birth_day", day);
                        }
                    }
                });

        // Captures the current typing before navigating away, because the inputs are rebuilt from
        // the temp fields when this view is recreated.
        birthDateInput.setOnClickListener(v -> {
            tempFirstName = firstNameInput.getText().toString();
            tempLastName = lastNameInput.getText().toString();
            tempNationalId = nationalIdInput.getText().toString();
            RegisterStep2Fragment datePickerFragment = new RegisterStep2Fragment();
            hostActivity.navigateTo(datePickerFragment, "step2");
        });

        backToLoginButton.setOnClickListener(v -> hostActivity.showLoginMode());

        // The checks run in order and stop at the first failure, each writing its own status
        // message. The network call is made only when all of them pass.
        nextStepButton.setOnClickListener(v -> {
            String firstName = firstNameInput.getText().toString().trim();
            String lastName = lastNameInput.getText().toString().trim();
            String enteredNationalId = nationalIdInput.getText().toString().trim();
            String enteredBirthDate = birthDateInput.getText().toString().trim();

            if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
                statusText.setText("لطفا نام و نام خانوادگی خود را وارد کنید");
                return;
            }
            // Both names may contain only characters in the U+0600–U+06FF block or whitespace, so
            // "علی" passes and "Ali" fails. Because of the trim above, leading or trailing spaces
            // alone do not matter.
            if (!firstName.matches("[\\u0600-\\u06FF\\s]+") ||
                    !lastName.matches("[\\u0600-\\u06FF\\s]+")) {
                statusText.setText("لطفاً نام و نام خانوادگی را فقط با حروف فارسی وارد کنید");
                return;
            }
            // Requires exactly ten ASCII digits, since \d here matches only 0-9: "0012345678"
            // passes, while "001234567" (nine digits) fails.
            if (!enteredNationalId.matches("^\\d{10}$")) {
                statusText.setText("کد ملی باید ۱۰ رقمی باشد");
                return;
            }
            // This checks the text shown in the date input, not tempBirthDate.
            if (enteredBirthDate.isEmpty()) {
                statusText.setText("تاریخ تولد را انتخاب کنید");
                return;
            }

            // The button stays disabled until the outcome below (success, server refusal or
            // exception) turns it back on, so repeated taps cannot start parallel requests.
            nextStepButton.setEnabled(false);
            statusText.setText("در حال بررسی کد ملی . . .");

            // Network work cannot run on the main thread, so the request runs on a new thread. The
            // values it sends were read from the views beforehand.
            new Thread(() -> {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(hostActivity.getApiBaseUrl() + "/auth/verify-national-id");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    // Allows 15000 ms, i.e. 15 seconds, for connecting and again for reading.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);

                    JSONObject json = new JSONObject();
                    json.put("national_id", enteredNationalId);
                    json.put("birth_date", enteredBirthDate);

                    OutputStream os = connection.getOutputStream();
                    os.write(json.toString().getBytes("UTF-8"));
                    os.flush();
                    os.close();

                    int responseCode = connection.getResponseCode();
                    // Codes 200–399 read the normal body and all others read the error stream. The
                    // error stream can be null, which leaves the body empty.
                    InputStream is = (responseCode >= 200 && responseCode < 400)
                            ? connection.getInputStream()
                            : connection.getErrorStream();

                    String responseBody = "";
                    if (is != null) {
                        try (Scanner scanner = new Scanner(is, "UTF-8")) {
                            // The \A delimiter makes the whole stream one token, so next() returns
                            // the full body. An empty stream keeps responseBody as "".
                            if (scanner.useDelimiter("\\A").hasNext()) {
                                responseBody = scanner.next();
                            }
                        }
                    }

                    // An empty or non-JSON body throws here and lands in the catch block, so the
                    // user sees the connection-error message rather than a server message.
                    JSONObject response = new JSONObject(responseBody);
                    boolean success = response.optBoolean("success", false);
                    // The message is shown only on failure. When the key is missing, a default
                    // text is used.
                    String message = response.optString("message", "خطای ناشناخته");

                    if (success) {
                        JSONObject responseData = response.optJSONObject("data");
                        // The typed name is passed as the third argument, and whatever comes back
                        // is what gets stored and shown.
                        String verifiedFirstName = AmnRegistrationIdentity.amnResolveName(responseData, "first_name", firstName);
                        String verifiedLastName = AmnRegistrationIdentity.amnResolveName(responseData, "last_name", lastName);

                        hostActivity.registrationData.putString("name", verifiedFirstName);
                        hostActivity.registrationData.putString("family", verifiedLastName);
                        hostActivity.registrationData.putString("full_name", verifiedFirstName + " " + verifiedLastName);
                        hostActivity.registrationData.putString("national_id", enteredNationalId);

                        // Combines the response data with the host's current flag. The result is
                        // stored on the host before the next screen is chosen.
                        final boolean videoRequired = AmnRegistrationVideoPolicy.amnIsVideoRequired(
                                responseData,
                                hostActivity.amnIsRegistrationVideoRequired());

                        // All view changes go through runOnUiThread because views may only be
                        // touched on the main thread.
                        hostActivity.runOnUiThread(() -> {
                            hostActivity.amnSetRegistrationVideoRequired(videoRequired);
                            nextStepButton.setEnabled(true);
                            statusText.setText("");
                            firstNameInput.setText(verifiedFirstName);
                            lastNameInput.setText(verifiedLastName);
                            // Step 3 = video — only include it when explicitly required.
                            if (videoRequired) {
                                hostActivity.navigateTo(new RegisterStep3Fragment(), "step3");
                            } else {
                                hostActivity.amnContinueWithoutRegistrationVideo();
                            }
                        });
                    } else {
                        hostActivity.runOnUiThread(() -> {
                            nextStepButton.setEnabled(true);
                            statusText.setText(message);
                        });
                    }

                } catch (Exception e) {
                    // Any failure ends here, including I/O errors and JSON errors, and the button
                    // is re-enabled with a connection-error message.
                    Log.e("RegisterStep1Fragment", "verify-national-id error", e);
                    hostActivity.runOnUiThread(() -> {
                        nextStepButton.setEnabled(true);
                        statusText.setText("خطا در اتصال به سرور . اینترنت را بررسی کنید .");
                    });
                } finally {
                    // The connection is null only if opening it failed, in which case there is
                    // nothing to disconnect.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }).start();
        });

        return view;
    }

}
