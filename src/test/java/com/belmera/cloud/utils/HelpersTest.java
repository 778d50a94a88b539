/*
 * Drives Android-facing helpers under Robolectric: the StreamSettings screen and what it saves,
 * AmnWalletPaymentMonitor against WebApiStandIn, Glide through the app's GlideRequests, and the
 * quit confirmation and Dialog helpers. Background work is awaited first. The main looper is then
 * idled, so callbacks posted to it run before the asserts.
 */
package com.belmera.cloud.utils;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.belmera.cloud.GlideRequests;
import com.belmera.cloud.R;
import com.belmera.cloud.preferences.PreferenceConfiguration;
import com.belmera.cloud.preferences.StreamSettings;
import com.bumptech.glide.Glide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.AndroidKeyStoreStandIn;
import stubs.WebApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void installKeyStore() {
        AndroidKeyStoreStandIn.install();
    }

    /**
     * Keeps idling the main looper while the worker is alive. The worker's request may wait on
     * tasks posted to the main thread, which Robolectric runs only when the looper is idled. The
     * sleep keeps the loop from spinning.
     */
    static void idleWhile(Thread worker) throws InterruptedException {
        while (worker.isAlive()) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    StreamSettings settings(int mode) {
        Intent intent = new Intent(context, StreamSettings.class).putExtra("advanced_settings_mode", mode);
        // setup() carries the activity through create, start and resume, so its views are inflated
        // and can be clicked.
        return Robolectric.buildActivity(StreamSettings.class, intent).setup().get();
    }

    @Test
    public void streamSettingsSaveWhatTheirModeShowsForPreferenceConfiguration() {
        StreamSettings basic = settings(1);
        assertEquals(View.GONE, basic.findViewById(R.id.advanced_settings).getVisibility());
        ((Spinner) basic.findViewById(R.id.spinner_resolution)).setSelection(1);
        ((EditText) basic.findViewById(R.id.et_bitrate)).setText("30000");
        basic.findViewById(R.id.btn_save).performClick();
        assertTrue(basic.isFinishing());
        PreferenceConfiguration saved = PreferenceConfiguration.readPreferences(context);
        assertEquals(1920, saved.width);
        assertEquals(1080, saved.height);
        // Basic mode hides the advanced section and saves the chosen resolution, 1920 by 1080 at
        // position 1, but not the typed 30000: the bitrate stays 10000.
        assertEquals(10000, saved.bitrate);

        StreamSettings advanced = settings(2);
        // A new screen reads back the saved resolution at position 1.
        assertEquals(1, ((Spinner) advanced.findViewById(R.id.spinner_resolution)).getSelectedItemPosition());
        ((EditText) advanced.findViewById(R.id.et_bitrate)).setText("100");
        advanced.findViewById(R.id.btn_save).performClick();
        // A bitrate of 100 is refused, so the screen does not finish.
        assertFalse(advanced.isFinishing());
        ((EditText) advanced.findViewById(R.id.et_bitrate)).setText("30000");
        ((Spinner) advanced.findViewById(R.id.spinner_fps)).setSelection(3);
        ((Spinner) advanced.findViewById(R.id.spinner_video_format)).setSelection(2);
        ((CheckBox) advanced.findViewById(R.id.cb_host_audio)).setChecked(true);
        advanced.findViewById(R.id.btn_save).performClick();
        saved = PreferenceConfiguration.readPreferences(context);
        assertEquals(30000, saved.bitrate);
        // Position 3 of the fps spinner maps to 120, and position 2 of the format spinner maps to
        // hevc.
        assertEquals(120, saved.fps);
        assertEquals("hevc", saved.videoFormat);
        assertTrue(saved.playHostAudio);
    }

    @Test
    public void paymentMonitorReportsPendingThenSuccessAndDropsAnswersForAnotherAccount() throws Exception {
        WebApiStandIn web = WebApiStandIn.fresh();
        WebApiStandIn.Account account = web.createAccount("09120000003", "رضا", "کریمی");
        account.balance = 20_000;
        SharedPreferences prefs = StreamSessionApi.credentials(context);
        prefs.edit().putInt("user_id", account.id).putString("auth_token", account.token).commit();
        long paymentId = new AmnWalletPaymentApi().amnRequestCharge(account.token, 0, 50_000).amnPaymentId;
        // The payment id is remembered in the same preferences that hold the credentials, and it
        // is removed once the payment succeeds.
        AmnWalletPaymentMonitor.amnRemember(prefs, paymentId);

        List<String> events = new ArrayList<>();
        AmnWalletPaymentMonitor monitor = new AmnWalletPaymentMonitor(new AmnWalletPaymentMonitor.AmnListener() {
            @Override public void amnOnBalance(double balance) { events.add("balance " + (long) balance); }
            @Override public void amnOnStatus(String status, boolean finished) { events.add(status + " " + finished); }
            @Override public void amnOnError(String message) { events.add("error " + message); }
        });
        monitor.amnRefresh(prefs, 0L, true);
        // Waiting on an empty task lets the refresh queued before it on amnExecutor finish; idling
        // the main looper then delivers the listener calls.
        monitor.amnExecutor.submit(() -> { }).get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("balance 20000", "PENDING false"), events);

        web.settlePayment(paymentId, "SUCCESS");
        events.clear();
        monitor.amnRefresh(prefs, paymentId, false, true);
        monitor.amnExecutor.submit(() -> { }).get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // After settlement the monitor reports SUCCESS as finished, then the balance of 20000 plus
        // the 50000 charge.
        assertEquals(List.of("SUCCESS true", "balance 70000"), events);
        assertNull(prefs.getString("amn_pending_payment_id", null));

        events.clear();
        monitor.amnRefresh(prefs, paymentId, true);
        monitor.amnExecutor.submit(() -> { }).get();
        // The token changes after the network work is done but before the main looper runs the
        // callbacks, so the answer for the old account is dropped and no event arrives.
        prefs.edit().putString("auth_token", "another").commit();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), events);
        monitor.amnClose();
    }

    @Test
    public void glideRunsThroughTheAppModuleAndItsCacheFolder() throws Exception {
        // tearDown drops any Glide instance left by earlier tests, so the next with() builds Glide
        // again through the app module.
        Glide.tearDown();
        assertTrue(Glide.with(context) instanceof GlideRequests);
        WebApiStandIn.start();
        // Glide's blocking get() must not run on the main thread, so the download runs on its own
        // thread while idleWhile drives the main looper.
        Thread download = new Thread(() -> {
            try {
                Glide.with(context).downloadOnly().load("https://site.example/images/poster-1-large.png")
                        .submit().get(20, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        download.start();
        idleWhile(download);
        // The download must leave files in glide_cache under the app's cache directory.
        String[] cached = new File(context.getCacheDir(), "glide_cache").list();
        assertNotNull(cached);
        assertTrue(cached.length > 0);
    }

    @Test
    public void confirmationRunsOnlyTheTappedButtonsAction() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        List<String> ran = new ArrayList<>();
        UiHelper.displayQuitConfirmationDialog(controller.get(), () -> ran.add("quit"), () -> ran.add("stay"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The negative button runs only the stay action.
        assertEquals(List.of("stay"), ran);
        UiHelper.displayQuitConfirmationDialog(controller.get(), () -> ran.add("quit"), null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With a null stay action, the negative button runs nothing and does not throw.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        UiHelper.displayQuitConfirmationDialog(controller.get(), () -> ran.add("quit"), null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("stay", "quit"), ran);

        Dialog.displayDialog(controller.get(), "t", "m", false);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // closeDialogs dismisses the dialog that displayDialog showed.
        Dialog.closeDialogs();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
