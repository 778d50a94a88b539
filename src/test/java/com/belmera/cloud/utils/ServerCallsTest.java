/*
 * Runs StreamSessionApi, PendingTransactionManager and AmnWalletPaymentApi against WebApiStandIn.
 * Each test checks both the return values and the accounts, sessions and payments that web holds.
 * Before each test, a fresh web gets one account with a balance of 20000, and its id and token are
 * stored as the signed-in credentials.
 */
package com.belmera.cloud.utils;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import stubs.AndroidKeyStoreStandIn;
import stubs.WebApiStandIn;

/** The first commit's callers of the web API, against its stand-in at the app's own URLs. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
    final Context context = RuntimeEnvironment.getApplication();
    WebApiStandIn web;
    WebApiStandIn.Account account;

    @Before
    public void signIn() throws Exception {
        AndroidKeyStoreStandIn.install();
        web = WebApiStandIn.fresh();
        account = web.createAccount("09120000001", "علی", "رضایی");
        account.balance = 20_000;
        StreamSessionApi.credentials(context).edit().putInt("user_id", account.id)
                .putString("auth_token", account.token).commit();
    }

    /**
     * Claims the host for app 101 with a session that has no id; withId gives a copy carrying the
     * id the server assigned.
     */
    StreamSessionApi.Session claimed() throws IOException {
        StreamSessionApi.Session anonymous = new StreamSessionApi.Session(account.id, account.token, WebApiStandIn.HOST_IP, null);
        String id = StreamSessionApi.claim(anonymous, "101", "Road of Fire").optString("session_id");
        return anonymous.withId(id);
    }

    @Test
    public void sessionIsClaimedReplacedAuthorizedTerminatedAndReleased() throws Exception {
        StreamSessionApi.Session claimed = claimed();
        // A lookup with the id cleared finds the claimed session.
        assertEquals(claimed.id, StreamSessionApi.lookup(claimed.withId(null)).id);

        StreamSessionApi.Session playing = StreamSessionApi.status(claimed, "playing", "Road of Fire", true);
        // Reporting playing swaps the session for one with a new id, and the old id then fails
        // validate.
        assertNotEquals(claimed.id, playing.id);
        assertEquals("playing", web.sessionOf(account).status);
        StreamSessionApi.validate(playing);
        assertThrows(IOException.class, () -> StreamSessionApi.validate(claimed));

        StreamSessionApi.Authorization stream = StreamSessionApi.authorize(playing, "stream", StreamSessionApiTest.PEM, "101");
        // The stream authorization is spent for the launch of app 101, and the server accepts its
        // token only once.
        String token = stream.consume("launch", "101");
        assertTrue(web.spendAuthorization(token, "stream", "101"));
        assertFalse(web.spendAuthorization(token, "stream", "101"));
        StreamSessionApi.Authorization pair = StreamSessionApi.authorize(playing, "pair", StreamSessionApiTest.PEM, null);
        assertEquals(pair.serverCertificate.getSubjectX500Principal().getName(), "CN=StreamHost");

        StreamSessionApi.terminate(playing);
        // Terminating and then releasing removes the session on the server, so lookup finds
        // nothing and a status update for it throws.
        StreamSessionApi.releaseIfIdle(playing);
        assertNull(web.sessionOf(account));
        assertNull(StreamSessionApi.lookup(playing.withId(null)));
        assertThrows(IOException.class, () -> StreamSessionApi.status(playing, "playing", null, false));
    }

    @Test
    public void pendingDeductionIsRetriedUntilTheServerTakesIt() throws Exception {
        StreamSessionApi.Session session = claimed();
        String minute = web.minute(web.sessionOf(account), 0);
        PendingTransactionManager manager = new PendingTransactionManager(context, String.valueOf(account.id), account.token);
        manager.addMinuteTransaction("m_unknown");
        manager.addMinuteTransaction(minute);
        manager.retryPendingTransactions();
        // Waiting on an empty task lets the retries queued on networkExecutor finish first.
        manager.networkExecutor.submit(() -> { }).get();

        JSONArray left = manager.getStoredTransactions();
        assertEquals(1, left.length());
        assertEquals("m_unknown", left.getJSONObject(0).getString("id"));
        assertEquals(1, left.getJSONObject(0).getInt("retry_count"));
        // The real minute was charged, taking 20000 down to 15000, and was removed; the unknown id
        // stays queued with one failed retry.
        assertEquals(15_000, account.balance, 0.001);

        manager.addMinuteTransaction(minute);
        manager.retryPendingTransactions();
        manager.networkExecutor.submit(() -> { }).get();
        // Queuing the same minute again does not charge it a second time.
        assertEquals(15_000, account.balance, 0.001);
        assertNotNull(session.id);
    }

    @Test
    public void walletChargeStaysPendingUntilTheTestSettlesIt() throws Exception {
        AmnWalletPaymentApi api = new AmnWalletPaymentApi();
        AmnWalletPaymentApi.AmnCharge charge = api.amnRequestCharge(account.token, 0, 50_000);
        // The charge returns a payment id and a checkout URL that amnIsCheckoutUrl accepts, and it
        // stays PENDING at the old balance until settlePayment.
        assertTrue(AmnWalletPaymentApi.amnIsCheckoutUrl(charge.amnCheckoutUrl));
        AmnWalletPaymentApi.AmnStatus pending = api.amnGetStatus(account.token, charge.amnPaymentId);
        assertEquals("PENDING", pending.amnStatus);
        assertEquals(20_000, pending.amnWalletBalance, 0.001);

        web.settlePayment(charge.amnPaymentId, "SUCCESS");
        AmnWalletPaymentApi.AmnStatus paid = api.amnRecheckStatus(account.token, charge.amnPaymentId);
        assertEquals("SUCCESS", paid.amnStatus);
        assertEquals(70_000, paid.amnWalletBalance, 0.001);
        assertEquals(70_000, api.amnGetBalance(account.token), 0.001);

        // The next charge gets a larger payment id. An amount of 1000 is refused with a fixed
        // message, and an unknown token is refused as well.
        assertTrue(api.amnRequestCharge(account.token, 2, 0).amnPaymentId > charge.amnPaymentId);
        IOException low = assertThrows(IOException.class, () -> api.amnRequestCharge(account.token, 0, 1_000));
        assertEquals("مبلغ کمتر از حداقل شارژ است .", low.getMessage());
        assertThrows(IOException.class, () -> api.amnGetStatus("unknown-token", charge.amnPaymentId));
    }
}
