/*
 * Checks the dashboard's account figures, its action list and page links, and that a banner
 * arriving after the dashboard is gone is dropped. It also follows the top-up screen from its
 * packages through checkout to a settled payment. Page launches are read off the application's
 * queue of started activities. The payment is settled on the web side only after the top-up screen
 * has been resumed.
 */
package com.belmera.cloud;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belmera.cloud.utils.AmnWalletPaymentMonitor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.Phone;

/** The dashboard and the wallet top-up against the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    @After
    public void leave() {
        Phone.leave();
    }

    static String text(Activity screen, int id) {
        // Reads a TextView by id on the given screen and returns its current text as a String.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next started activity off the queue and returns its data URI as a string, or null
     * if nothing was started. Each call consumes one entry, so calls must follow the clicks in
     * order.
     */
    static String nextPage(AppRun run) {
        Intent page = Shadows.shadowOf(run.app).getNextStartedActivity();
        return page == null ? null : page.getDataString();
    }

    @Test
    public void dashboardShowsTheAccountAndOpensTopUpAndPages() throws Exception {
        AppRun run = new AppRun().signedIn();
        Activity dashboard = Phone.launch(new Intent(run.app, DashboardActivity.class));
        // The loading container turning GONE marks the end of the account load. The figures below
        // are only read after that.
        Phone.runUntil(() -> dashboard.findViewById(R.id.loading_container).getVisibility() == View.GONE, 10_000);
        assertEquals("مریم نوری", text(dashboard, R.id.tv_username));
        assertEquals(run.account.phone, text(dashboard, R.id.tv_phone));
        assertEquals("12 سکه", text(dashboard, R.id.tv_coins_value));
        // Amounts carry a unit, and the wallet is grouped with commas, so 100000 reads 100,000.
        assertEquals("100,000 تومان", text(dashboard, R.id.tv_wallet_value));
        Phone.runUntil(() -> dashboard.findViewById(R.id.ad_banner_dashboard_container).getVisibility() == View.VISIBLE, 10_000);

        RecyclerView actions = dashboard.findViewById(R.id.dashboard_action_recycler_view);
        // A RecyclerView creates no item views until it is measured and laid out. Without these
        // two calls, getChildAt would return null.
        actions.measure(0, 0);
        actions.layout(0, 0, 1000, 1000);
        actions.getChildAt(0).performClick();
        Intent topUp = Shadows.shadowOf(run.app).getNextStartedActivity();
        assertEquals(WalletChargeActivity.class.getName(), topUp.getComponent().getClassName());
        // The top-up screen receives the current balance, 100,000, as a double extra.
        assertEquals(100_000, topUp.getDoubleExtra("current_balance", 0), 0.001);
        actions.getChildAt(1).performClick();
        assertEquals("https://www.service.example/faq/", nextPage(run));
        actions.getChildAt(2).performClick();
        assertEquals("https://www.service.example/contact/", nextPage(run));
        actions.getChildAt(3).performClick();
        assertEquals("https://www.service.example/help/", nextPage(run));
        dashboard.findViewById(R.id.btn_buy_subscription).performClick();
        assertEquals("https://www.service.example/premium-subscription/", nextPage(run));
    }

    @Test
    public void dashboardLeftBeforeItsBannerArrivesDropsTheBanner() throws Exception {
        AppRun run = new AppRun().signedIn();
        // The banner request is held unanswered while the dashboard is destroyed, then released.
        // The banner image must stay empty, which shows that the late answer is dropped.
        run.web.unanswered = "ui-elements";
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        controller.pause().stop().destroy();
        run.web.unanswered = null;
        Phone.runUntil(() -> false, 2_000);
        assertNull(((ImageView) controller.get().findViewById(R.id.ad_banner_dashboard)).getDrawable());
    }

    @Test
    public void topUpChecksTheMinimumOpensCheckoutAndFollowsThePaymentOnReturn() throws Exception {
        AppRun run = new AppRun().signedIn();
        // Opens top-up with a balance of 100,000 and waits until the package list shows its two
        // packages.
        ActivityController<WalletChargeActivity> controller = Robolectric.buildActivity(WalletChargeActivity.class,
                new Intent(run.app, WalletChargeActivity.class).putExtra("current_balance", 100_000.0)).setup();
        WalletChargeActivity wallet = controller.get();
        Phone.runUntil(() -> ((RecyclerView) wallet.findViewById(R.id.recycler_packages)).getAdapter() != null
                && ((RecyclerView) wallet.findViewById(R.id.recycler_packages)).getAdapter().getItemCount() == 2, 10_000);
        assertEquals("50,000 تومان", text(wallet, R.id.chip_90));
        Button pay = wallet.findViewById(R.id.btn_pay);
        ((EditText) wallet.findViewById(R.id.et_amount)).setText("1000");
        assertFalse(pay.isEnabled());
        ((EditText) wallet.findViewById(R.id.et_amount)).setText("60000");
        assertTrue(pay.isEnabled());

        pay.performClick();
        String[] checkout = new String[1];
        Phone.runUntil(() -> (checkout[0] = nextPage(run)) != null, 10_000);
        assertTrue(checkout[0].startsWith("https://portal.example/payment/start?ticket="));
        // The newest payment recorded on the web side belongs to this checkout.
        long paymentId = run.web.payments().get(run.web.payments().size() - 1);

        // Simulates leaving for checkout and coming back. The payment is still unsettled, so there
        // must be no success toast and the balance must stay at 100,000.
        controller.pause().stop().restart().start().resume();
        Phone.runUntil(() -> false, 1_000);
        assertNotEquals(AmnWalletPaymentMonitor.amnStatusMessage("SUCCESS"), ShadowToast.getTextOfLatestToast());
        assertTrue(text(wallet, R.id.tv_current_balance).contains("100,000"));
        // Settling as SUCCESS must bring the success message, and the balance must rise by the
        // 60,000 paid, to 160,000.
        run.web.settlePayment(paymentId, "SUCCESS");
        Phone.runUntil(() -> AmnWalletPaymentMonitor.amnStatusMessage("SUCCESS").equals(ShadowToast.getTextOfLatestToast()), 10_000);
        assertTrue(text(wallet, R.id.tv_current_balance).contains("160,000"));
    }
}
