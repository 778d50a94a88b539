/*
 * Exercises HomePhoneLoginActivity against the web side that AppRun holds. A phone number is typed
 * and a code requested; the code the web side last issued for that number is read back and typed
 * in. Success is judged by the SplashActivityNew that follows and by the values
 * StreamSessionApi.credentials stores. Sign-up runs as fragments tagged step1 to step6 inside the
 * same activity, and the helpers wait for each step to be resumed with a view before touching it.
 * The last test covers a banned account and the dashboard logout, both of which return to sign-in.
 */
package com.belmera.cloud;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belmera.cloud.utils.StreamSessionApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubs.Phone;

/** Sign-in by phone and code, sign-up in six steps, and signing out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @After
    public void leave() {
        Phone.leave();
    }

    /**
     * Typed on step1 and expected back on step1 and step5. The video-free sign-up test uses a
     * different id and a different phone number, so the two registrations never collide.
     */
    static final String NATIONAL_ID = "0012345679";

    static HomePhoneLoginActivity signInScreen(AppRun run, String error) {
        Intent intent = new Intent(run.app, HomePhoneLoginActivity.class);
        // A non-null error is passed as the amn_login_error extra. The first test expects it to
        // appear verbatim in the status line.
        if (error != null) intent.putExtra("amn_login_error", error);
        return (HomePhoneLoginActivity) Phone.launch(intent);
    }

    /**
     * Sets the text directly on the EditText with the given id. This triggers the field's text
     * listeners, which the wallet-style enable checks rely on, but no key events.
     */
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String status(Activity screen) {
        // Reads the status line, which is used both for errors passed in by intent and for errors
        // raised by verification.
        return ((TextView) screen.findViewById(R.id.tv_login_status)).getText().toString();
    }

    /**
     * Requests a code for phone, then waits up to 10 seconds for the code field to become visible.
     * It types whatever code the web side last issued for that number and taps verify. Callers
     * decide which screen should follow.
     */
    static void enterCode(AppRun run, Activity screen, String phone) {
        type(screen, R.id.et_phone, phone);
        screen.findViewById(R.id.btn_send_code).performClick();
        Phone.runUntil(() -> screen.findViewById(R.id.code_container).getVisibility() == View.VISIBLE, 10_000);
        type(screen, R.id.et_code, run.web.lastCode(phone));
        screen.findViewById(R.id.btn_verify_code).performClick();
    }

    /**
     * Returns the view of the fragment tagged tag once it is resumed. If the 10-second wait times
     * out, findFragmentByTag may return null, and the getView call then throws and fails the test
     * at that point.
     */
    static View step(HomePhoneLoginActivity screen, String tag) {
        Phone.runUntil(() -> {
            Fragment step = screen.getSupportFragmentManager().findFragmentByTag(tag);
            return step != null && step.isResumed() && step.getView() != null;
        }, 10_000);
        return screen.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    @Test
    public void signInRefusesAWrongCodeAndStoresTheAccountForTheRightOne() throws Exception {
        AppRun run = new AppRun();
        HomePhoneLoginActivity screen = signInScreen(run, "نشست شما معتبر نیست .");
        assertEquals("نشست شما معتبر نیست .", status(screen));
        type(screen, R.id.et_phone, run.account.phone);
        screen.findViewById(R.id.btn_send_code).performClick();
        // Waits until the web side has issued a code, so the real code can be read.
        Phone.runUntil(() -> run.web.lastCode(run.account.phone) != null, 10_000);
        String code = run.web.lastCode(run.account.phone);
        // Chooses a wrong code that is sure to differ from the real one: 11111 if the issued code
        // is 00000, otherwise 00000.
        type(screen, R.id.et_code, code.equals("00000") ? "11111" : "00000");
        screen.findViewById(R.id.btn_verify_code).performClick();
        Phone.runUntil(() -> status(screen).equals("کد وارد شده اشتباه است ."), 10_000);
        // -1 is the default when no user_id is stored, so this shows that a wrong code stores
        // nothing.
        assertEquals(-1, StreamSessionApi.credentials(run.app).getInt("user_id", -1));

        // The right code must still work on the same screen after a failed attempt.
        type(screen, R.id.et_code, code);
        screen.findViewById(R.id.btn_verify_code).performClick();
        assertTrue(Phone.follow(10_000) instanceof SplashActivityNew);
        // A successful sign-in stores the account's id, its token and the logged-in flag together.
        assertEquals(run.account.id, StreamSessionApi.credentials(run.app).getInt("user_id", -1));
        assertEquals(run.account.token, StreamSessionApi.credentials(run.app).getString("auth_token", null));
        assertTrue(StreamSessionApi.credentials(run.app).getBoolean("is_logged_in", false));
    }

    @Test
    public void signUpRecordsAndUploadsTheSelfieThenRegistersWithTheCode() throws Exception {
        AppRun run = new AppRun();
        HomePhoneLoginActivity screen = signInScreen(run, null);
        enterCode(run, screen, "09350000001");
        View step1 = step(screen, "step1");
        assertEquals("09350000001", ((TextView) step1.findViewById(R.id.phone_display_text)).getText().toString());
        type(screen, R.id.first_name_input, "نگار");
        type(screen, R.id.last_name_input, "امینی");
        type(screen, R.id.national_id_input, NATIONAL_ID);
        // Tapping the birth date opens step2. Confirming there returns to step1.
        step1.findViewById(R.id.birth_date_input).performClick();
        step(screen, "step2").findViewById(R.id.confirmButton).performClick();
        // step1 is looked up again after step2 closes, since its view may be new. The birth date
        // must now be filled and the national id typed earlier must be kept.
        step1 = step(screen, "step1");
        assertFalse(((TextView) step1.findViewById(R.id.birth_date_input)).getText().toString().isEmpty());
        assertEquals(NATIONAL_ID, ((EditText) step1.findViewById(R.id.national_id_input)).getText().toString());
        step1.findViewById(R.id.next_step_button).performClick();

        // Camera permission is granted first, so tapping the video button leads straight to the
        // capture intent checked below.
        Shadows.shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA);
        step(screen, "step3").findViewById(R.id.start_video_button).performClick();
        Intent camera = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        File video = new File(run.app.getCacheDir(), "selfie.mp4");
        // Writes a small file into the cache and hands its file URI back as the capture result,
        // which stands for the recorded video.
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write("selfie video".getBytes());
        }
        Shadows.shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        step(screen, "step4").findViewById(R.id.send_video_button).performClick();

        View step5 = step(screen, "step5");
        // step5 shows the entered details back for confirmation, including the national id.
        assertTrue(((TextView) step5.findViewById(R.id.national_id_text)).getText().toString().contains(NATIONAL_ID));
        step5.findViewById(R.id.confirm_button).performClick();
        // After step5 is confirmed, the code field shows again. Registration completes only with
        // the code issued for the new number.
        Phone.runUntil(() -> screen.findViewById(R.id.code_container).isShown(), 10_000);
        type(screen, R.id.et_code, run.web.lastCode("09350000001"));
        screen.findViewById(R.id.btn_verify_code).performClick();
        step(screen, "step6").findViewById(R.id.finish_button).performClick();
        assertTrue(Phone.follow(10_000) instanceof SplashActivityNew);
        // The new user_id must be greater than run.account.id, which shows that a second account
        // was registered rather than the existing one reused.
        assertTrue(StreamSessionApi.credentials(run.app).getInt("user_id", -1) > run.account.id);
    }

    @Test
    public void signUpSkipsTheVideoWhenTheServerNeedsNone() throws Exception {
        String nationalId = "0012345687";
        AppRun run = new AppRun();
        // With videoVerification off, next on step1 must lead straight to step5, and no step3
        // fragment is ever added.
        run.web.videoVerification = false;
        HomePhoneLoginActivity screen = signInScreen(run, null);
        enterCode(run, screen, "09350000002");
        View step1 = step(screen, "step1");
        type(screen, R.id.first_name_input, "سینا");
        type(screen, R.id.last_name_input, "راد");
        type(screen, R.id.national_id_input, nationalId);
        step1.findViewById(R.id.birth_date_input).performClick();
        step(screen, "step2").findViewById(R.id.confirmButton).performClick();
        step(screen, "step1").findViewById(R.id.next_step_button).performClick();
        step(screen, "step5").findViewById(R.id.confirm_button).performClick();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("step3"));
        Phone.runUntil(() -> screen.findViewById(R.id.code_container).isShown(), 10_000);
        type(screen, R.id.et_code, run.web.lastCode("09350000002"));
        screen.findViewById(R.id.btn_verify_code).performClick();
        assertNotNull(step(screen, "step6"));
    }

    @Test
    public void bannedAccountAndLogoutReturnToSignInWithTheStoreCleared() throws Exception {
        AppRun run = new AppRun().signedIn();
        // banned is set after signedIn, so valid credentials are stored when PcView starts. The
        // ban must send the app back to sign-in, with a status containing the literal checked
        // below, and clear user_id.
        run.account.banned = true;
        Phone.launch(new Intent(run.app, PcView.class));
        Activity signIn = Phone.follow(15_000);
        assertTrue(signIn instanceof HomePhoneLoginActivity);
        assertTrue(status(signIn).contains("مسدود"));
        assertEquals(-1, StreamSessionApi.credentials(run.app).getInt("user_id", -1));

        run.account.banned = false;
        // signedIn is called again because the ban cleared the stored credentials.
        run.signedIn();
        Activity dashboard = Phone.launch(new Intent(run.app, DashboardActivity.class));
        dashboard.findViewById(R.id.btn_logout).performClick();
        // Idles the main looper so the logout dialog is shown before its button is looked up.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_logout).performClick();
        assertTrue(Phone.follow(10_000) instanceof HomePhoneLoginActivity);
        // Logout must remove the stored auth token as well as open sign-in.
        assertNull(StreamSessionApi.credentials(run.app).getString("auth_token", null));
    }
}
