/*
 * Exercises small decision rules: age ratings, login errors, the cached maintenance flag, closing
 * a session for maintenance, resuming a prepaid minute, and filtering server-sent events. Each
 * test that reads credentials first writes them through StreamSessionApi.credentials. Where a rule
 * stores state, the test reads the SharedPreferences back directly.
 */
package com.belmera.cloud.utils;

import static org.junit.Assert.*;

import android.content.Context;

import com.belmera.cloud.ActiveSessionManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import stubs.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class AmnRulesTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void installKeyStore() {
        AndroidKeyStoreStandIn.install();
    }

    @Test
    public void ageRatingPrefersEffectiveThenVerifiedWhenApproved() throws Exception {
        // An effective rating that cannot be parsed still decides the result, which is 12 rather
        // than the approved verified 18+.
        assertEquals(12, AmnGameAgePolicy.amnResolveAllowedRating(new JSONObject()
                .put("effective_age_rating", "bogus").put("age_verification_status", "approved")
                .put("verified_age_rating", "18+"), "pending", ""));
        // With status Verified the verified rating counts, and the spaces around 18+ are ignored,
        // giving 18.
        assertEquals(18, AmnGameAgePolicy.amnResolveAllowedRating(new JSONObject()
                .put("age_verification_status", "Verified").put("verified_age_rating", " 18+ "), "pending", ""));
        assertEquals(12, AmnGameAgePolicy.amnResolveAllowedRating(new JSONObject()
                .put("age_verification_status", "pending").put("verified_age_rating", "18"), "pending", ""));
        // 17 is not taken as its own rating and comes back as 12.
        assertEquals(12, AmnGameAgePolicy.amnParseRating("17"));
    }

    @Test
    public void loginErrorsSendBackToSignInWithTheServerTextOrAFixedOne() {
        assertTrue(AmnLoginAccess.amnRequiresLogin(401));
        assertTrue(AmnLoginAccess.amnRequiresLogin(403));
        assertFalse(AmnLoginAccess.amnRequiresLogin(500));
        // For a 403 with code ACCOUNT_BANNED the message is a fixed text, not the server's "x"; a
        // plain 401 message comes back trimmed.
        String banned = AmnLoginAccess.amnLoginErrorMessage(403, "{\"code\":\"ACCOUNT_BANNED\",\"message\":\"x\"}");
        assertTrue(banned.contains("مسدود"));
        assertEquals("بیا", AmnLoginAccess.amnLoginErrorMessage(401, "{\"message\":\" بیا \"}"));
        // A body that is not JSON and a message of the literal word null both give the same
        // fallback text.
        assertEquals(AmnLoginAccess.amnLoginErrorMessage(401, "not json"),
                AmnLoginAccess.amnLoginErrorMessage(401, "{\"message\":\"null\"}"));
    }

    @Test
    public void maintenanceFlagIsCachedOnlyForTheIdentityThatFetchedIt() throws Exception {
        StreamSessionApi.credentials(context).edit().putInt("user_id", 3).putString("auth_token", "t3").commit();
        AmnMaintenanceAccess.Identity me = AmnMaintenanceAccess.amnReadIdentity(context);
        // The scope is the user id, a colon and 64 lowercase hex characters; a null identity has
        // the scope anonymous.
        assertTrue(AmnMaintenanceAccess.amnScope(me).matches("3:[0-9a-f]{64}"));
        assertEquals("anonymous", AmnMaintenanceAccess.amnScope(null));

        AmnMaintenanceAccess.amnRememberStatus(context, new AmnMaintenanceAccess.Identity(4, "t4"), true, "x");
        // Status remembered for user 4 is not seen by user 3.
        assertFalse(AmnMaintenanceAccess.amnReadCachedStatus(context, me).enabled);
        AmnMaintenanceAccess.amnRememberStatus(context, me, true, " null ");
        AmnMaintenanceAccess.Status cached = AmnMaintenanceAccess.amnReadCachedStatus(context, me);
        assertTrue(cached.enabled);
        // A message of " null " is kept as no message, so it reads back as the text
        // amnMessage(null) gives.
        assertEquals(AmnMaintenanceAccess.amnMessage(null), cached.message);
        assertFalse(AmnMaintenanceAccess.amnReadCachedStatus(context, null).enabled);

        assertFalse(AmnMaintenanceAccess.amnShouldCloseOnNotice(context, null));
        // The cached enabled flag alone gives false; amnShouldCloseOnNotice turns true only after
        // amnMarkBlocked.
        assertFalse(AmnMaintenanceAccess.amnShouldCloseOnNotice(context, me));
        AmnMaintenanceAccess.amnMarkBlocked(context);
        assertTrue(AmnMaintenanceAccess.amnShouldCloseOnNotice(context, me));
        StreamSessionApi.credentials(context).edit().clear().commit();
        // With the credentials cleared, the mark is recorded for the signed-out case, and a null
        // identity then gets true.
        AmnMaintenanceAccess.amnMarkBlocked(context);
        assertTrue(AmnMaintenanceAccess.amnShouldCloseOnNotice(context, null));

        assertTrue(AmnMaintenanceAccess.amnIsMaintenanceResponse(503, "{\"code\":\"MAINTENANCE_MODE\"}"));
        // A 503 alone is not enough; the body must carry the MAINTENANCE_MODE code.
        assertFalse(AmnMaintenanceAccess.amnIsMaintenanceResponse(503, "{}"));
    }

    /**
     * Records each Actions call in order, so the test can assert the exact sequence amnClose runs.
     * readStatus always returns the fixed status, and ownsSession always answers yes.
     */
    static class Recorder implements AmnMaintenanceSessionCloser.Actions {
        final List<String> steps = new ArrayList<>();
        final JSONObject status;
        int accountChecksLeft = Integer.MAX_VALUE;
        Recorder(JSONObject status) { this.status = status; }
        /**
         * Each call uses up one check: set to 2, the first two calls return true and the third
         * returns false; MAX_VALUE keeps it true.
         */
        public boolean sameAccount() { return accountChecksLeft-- > 0; }
        public boolean ownsSession(StreamSessionApi.Session s) { return true; }
        public JSONObject readStatus() { steps.add("read"); return status; }
        public void releaseIdle(StreamSessionApi.Session s) { steps.add("release " + s.id); }
        public void terminate(StreamSessionApi.Session s) { steps.add("terminate " + s.id); }
        public void quit(StreamSessionApi.Session s) { steps.add("quit " + s.serverIp); }
    }

    @Test
    public void maintenanceCloserTerminatesThenQuitsAndStopsWhenTheAccountChanges() throws Exception {
        JSONObject playing = new JSONObject().put("success", true).put("status", "playing")
                .put("session_id", "s9").put("server_ip", "10.1.1.1");
        Recorder recorder = new Recorder(playing);
        assertEquals("s9", AmnMaintenanceSessionCloser.amnClose(1, "t", recorder).id);
        // A playing session is terminated before its host is quit, and amnClose returns that
        // session.
        assertEquals(List.of("read", "terminate s9", "quit 10.1.1.1"), recorder.steps);

        Recorder idle = new Recorder(new JSONObject(playing.toString()).put("status", "idle"));
        assertNull(AmnMaintenanceSessionCloser.amnClose(1, "t", idle));
        // An idle session is only released, not terminated or quit, and amnClose returns null.
        assertEquals(List.of("read", "release s9"), idle.steps);

        assertNull(AmnMaintenanceSessionCloser.amnClose(1, "t", new Recorder(new JSONObject()
                .put("success", true).put("status", "idle").put("session_id", "NULL"))));

        Recorder changed = new Recorder(playing);
        changed.accountChecksLeft = 2;
        // The third account check fails after terminate, so an IOException stops amnClose before
        // quit runs; the status busy also throws.
        assertThrows(IOException.class, () -> AmnMaintenanceSessionCloser.amnClose(1, "t", changed));
        assertEquals(List.of("read", "terminate s9"), changed.steps);
        assertThrows(IOException.class, () -> AmnMaintenanceSessionCloser.amnClose(1, "t",
                new Recorder(new JSONObject(playing.toString()).put("status", "busy"))));
    }

    @Test
    public void prepaidMinuteProofNeedsAMatchingCompleteCheckpoint() throws Exception {
        JSONObject snapshot = new JSONObject().put("minute_id", "m_1").put("remaining_ms", 42000)
                .put("billing_cycle_id", "c.1").put("minute_index", 3);
        // latest:5 points at the key 5:uuid-1:77, and the snapshot is stored under that key.
        context.getSharedPreferences("BillingMinuteState", 0).edit()
                .putString("latest:5", "5:uuid-1:77").putString("5:uuid-1:77", snapshot.toString()).commit();
        // A matching user and app give the minute id and remaining time as query parameters; app
        // 78 or user 6 gives no proof.
        assertEquals("&resume_minute_id=m_1&resume_remaining_ms=42000", AmnPrepaidMinute.proofQuery(context, 5, "77", null));
        assertNull(AmnPrepaidMinute.proofBody(context, 5, "78", null));
        assertNull(AmnPrepaidMinute.proofBody(context, 6, "77", null));

        ActiveSessionManager.saveActiveSession(context, "77", "Game", "uuid-1");
        // With app id 0, the active session saved for Game with uuid-1 lets the checkpoint be
        // found from the name game.
        assertNotNull(AmnPrepaidMinute.proofBody(context, 5, "0", "game"));

        context.getSharedPreferences("BillingMinuteState", 0).edit()
                .putString("5:uuid-1:77", snapshot.put("remaining_ms", 60001).toString()).commit();
        // 60001 ms is more than a minute's 60000, so the snapshot is refused and the query is
        // empty.
        assertEquals("", AmnPrepaidMinute.proofQuery(context, 5, "77", null));
    }

    @Test
    public void billingResumeDecisionIsReadOnceAndOnlyByItsUser() {
        ActiveSessionManager.setBillingResumeAllowed(context, 9, true);
        assertEquals(Boolean.TRUE, ActiveSessionManager.consumeBillingResumeAllowed(context, 9));
        assertNull(ActiveSessionManager.consumeBillingResumeAllowed(context, 9));
        ActiveSessionManager.setBillingResumeAllowed(context, 9, false);
        // After a false decision, neither user 8 nor a later read by user 9 gets a value.
        assertNull(ActiveSessionManager.consumeBillingResumeAllowed(context, 8));
        assertNull(ActiveSessionManager.consumeBillingResumeAllowed(context, 9));
    }

    @Test
    public void sessionEventsDeliverOnlyReadyAndEndedWithJoinedData() throws Exception {
        List<String> events = new ArrayList<>();
        AmnSessionEventStream stream = new AmnSessionEventStream("https://crm.example/e", "t",
                (event, data) -> events.add(event + "=" + data));
        // The byte order mark is skipped, and data lines with and without a space after the colon
        // are joined by a newline. The comment line and the event other are dropped, and the last
        // ready has no data, so it is not delivered.
        stream.readEvents(new BufferedReader(new StringReader(
                "\uFEFFevent: ready\ndata: a\ndata:b\n\n: comment\nevent: other\ndata: x\n\nevent: session_ended\ndata: {}\n\nevent: ready\n\n")));
        assertEquals(List.of("ready=a\nb", "session_ended={}"), events);
        StringBuilder big = new StringBuilder("data: ");
        for (int i = 0; i < 70_000; i++) big.append('x');
        // One 70,000-character data line makes readEvents throw instead of buffering it.
        assertThrows(IOException.class, () -> stream.readEvents(new BufferedReader(new StringReader(big + "\n"))));
    }
}
