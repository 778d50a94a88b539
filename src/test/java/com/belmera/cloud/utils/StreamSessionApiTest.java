/*
 * Checks StreamSessionApi's local rules without a server: which authorization requests it builds,
 * how an answer becomes a one-use Authorization, how ownership is stored per account and host, and
 * when an idle session may be released. Before each test, user 7 with token tok is written as the
 * signed-in account. This matches the sessions the tests build, so ownership checks see the same
 * account.
 */
package com.belmera.cloud.utils;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import stubs.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class StreamSessionApiTest {
    /**
     * PEM-framed bytes passed as the certificate argument of authorization requests;
     * ServerCallsTest uses it too.
     */
    static final byte[] PEM = "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----".getBytes(StandardCharsets.US_ASCII);
    /**
     * A full PEM certificate placed in server_cert; parseAuthorization must turn it into
     * serverCertificate.
     */
    static final String CERT = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBNzCB3qADAgECAgkAlc5ckM/s6dswCgYIKoZIzj0EAwIwDzENMAsGA1UEAxME\n"
            + "dGVzdDAgFw0yNjEyMTYwMDUzMDBaGA8yMTI2MTEyMjAwNTMwMFowDzENMAsGA1UE\n"
            + "AxMEdGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABHpclU+SD06aQUvCNimz\n"
            + "VX5MfIKoFPG+vTNXxFBQwI5HzkU23yPOtxv2wV64eh9dseU4XyYUfo4I4h9i37Vm\n"
            + "I0OjITAfMB0GA1UdDgQWBBSKNWCh5NKvxG1qEcds5jmMMwLVRjAKBggqhkjOPQQD\n"
            + "AgNIADBFAiAiTV5EYlUUDrk/fsAvU3zZltkNBCE5AaA9PUjp2+zS2gIhAO6PCiMU\n"
            + "L3gz0FDL79e7jiyywCnAxg758WbfmVOU8bNi\n"
            + "-----END CERTIFICATE-----";
    final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        AndroidKeyStoreStandIn.install();
        StreamSessionApi.credentials(context).edit().putInt("user_id", 7).putString("auth_token", "tok").commit();
    }

    @Test
    public void authorizationPayloadCarriesOperationAndRefusesIncompleteRequests() throws Exception {
        StreamSessionApi.Session session = new StreamSessionApi.Session(7, "tok", "10.0.0.1", "s1");
        JSONObject pair = StreamSessionApi.authorizationPayload(session, "pair", PEM, null);
        assertEquals("pair", pair.getString("operation"));
        assertEquals("10.0.0.1", pair.getString("server_ip"));
        assertEquals("s1", pair.getString("session_id"));
        assertFalse(pair.has("app_id"));
        // The payload carries the operation, host and session, but not the auth token text.
        assertFalse(pair.toString().contains("tok"));
        assertEquals("42", StreamSessionApi.authorizationPayload(session, "stream", PEM, "42").getString("app_id"));
        // A stream request needs a valid app id: 0, a leading zero and null are all refused.
        for (String badApp : new String[] {"0", "042", null}) {
            assertThrows(IOException.class, () -> StreamSessionApi.authorizationPayload(session, "stream", PEM, badApp));
        }
        // A session without an id, the operation launch and empty certificate bytes are refused as
        // well.
        assertThrows(IOException.class, () -> StreamSessionApi.authorizationPayload(session.withId(null), "stream", PEM, "42"));
        assertThrows(IOException.class, () -> StreamSessionApi.authorizationPayload(session, "launch", PEM, null));
        assertThrows(IOException.class, () -> StreamSessionApi.authorizationPayload(session, "pair", new byte[0], null));
    }

    @Test
    public void parsedAuthorizationIsSpentOnceAndOnlyForItsOperation() throws Exception {
        StreamSessionApi.Session session = new StreamSessionApi.Session(7, "tok", "10.0.0.1", "s1");
        // Time in seconds since the epoch, the unit in which expires_at and the last argument of
        // parseAuthorization are compared.
        long now = System.currentTimeMillis() / 1000;
        JSONObject answer = new JSONObject().put("success", true).put("authorization", "a.b.c")
                .put("server_id", "srv").put("server_cert", CERT).put("expires_at", now + 60);
        StreamSessionApi.Authorization stream = StreamSessionApi.parseAuthorization(session, "stream", "42", answer, now);
        assertEquals("srv", stream.serverId);
        assertNotNull(stream.serverCertificate);
        // A consume for the wrong app throws without spending the token, so the right app still
        // gets it, but only once.
        assertThrows(IOException.class, () -> stream.consume("launch", "43"));
        assertEquals("a.b.c", stream.consume("launch", "42"));
        assertThrows(IOException.class, () -> stream.consume("launch", "42"));

        StreamSessionApi.Authorization pair = StreamSessionApi.parseAuthorization(session, "pair", null,
                new JSONObject(answer.toString()).put("expires_at", now + 60), now);
        // A pair authorization is refused for resume and accepted for pair with no app id.
        assertThrows(IOException.class, () -> pair.consume("resume", "42"));
        assertEquals("a.b.c", pair.consume("pair", null));

        // An answer that expires exactly now is refused, so expires_at must be later than now.
        assertThrows(IOException.class, () -> StreamSessionApi.parseAuthorization(session, "pair", null,
                new JSONObject(answer.toString()).put("expires_at", now), now));
        // Two dot-separated parts are refused where three were accepted, and text that is not a
        // certificate is refused too.
        assertThrows(IOException.class, () -> StreamSessionApi.parseAuthorization(session, "pair", null,
                new JSONObject(answer.toString()).put("authorization", "a.b"), now));
        assertThrows(IOException.class, () -> StreamSessionApi.parseAuthorization(session, "pair", null,
                new JSONObject(answer.toString()).put("server_cert", "not a certificate"), now));
    }

    @Test
    public void ownershipIsStoredPerSignedInAccountAndSwappedOnlyFromTheExpectedId() throws Exception {
        StreamSessionApi.Session first = new StreamSessionApi.Session(7, "tok", "10.0.0.1", "s1");
        assertTrue(StreamSessionApi.remember(context, first));
        assertTrue(StreamSessionApi.isCurrent(context, first));
        // capture finds the stored session by its host address.
        assertEquals("s1", StreamSessionApi.capture(context, "10.0.0.1").id);

        StreamSessionApi.Session second = first.withId("s2");
        // replace takes the expected stored session first: expecting s2 while s1 is stored fails,
        // while expecting s1 swaps in s2.
        assertFalse(StreamSessionApi.replace(context, second, first));
        assertTrue(StreamSessionApi.replace(context, first, second));
        assertFalse(StreamSessionApi.isCurrent(context, first));
        // Clearing with the stale s1 leaves s2 in place.
        StreamSessionApi.clear(context, first);
        assertTrue(StreamSessionApi.isCurrent(context, second));

        StreamSessionApi.credentials(context).edit().putString("auth_token", "other").commit();
        // Once the stored token differs, the session is not current, remember refuses it, and
        // clear leaves the entry (kept under user id and host) untouched.
        assertFalse(StreamSessionApi.isCurrent(context, second));
        assertFalse(StreamSessionApi.remember(context, second));
        StreamSessionApi.clear(context, second);
        assertEquals("s2", context.getSharedPreferences("StreamSessionOwnership", 0).getString("7:10.0.0.1", null));
    }

    @Test
    public void idleReleaseNeedsTheSameSessionIdleOnTheSameHost() throws Exception {
        StreamSessionApi.Session session = new StreamSessionApi.Session(7, "tok", "10.0.0.1", "s1");
        JSONObject idle = new JSONObject().put("success", true).put("status", "idle")
                .put("session_id", "s1").put("server_ip", "10.0.0.1");
        // Release needs success as a JSON boolean true, the status idle, and a matching session id
        // and host; a string "true" or another host is refused.
        assertTrue(StreamSessionApi.amnCanReleaseIdleSession(session, idle));
        assertFalse(StreamSessionApi.amnCanReleaseIdleSession(session, new JSONObject(idle.toString()).put("status", "playing")));
        assertFalse(StreamSessionApi.amnCanReleaseIdleSession(session, new JSONObject(idle.toString()).put("success", "true")));
        assertFalse(StreamSessionApi.amnCanReleaseIdleSession(session, new JSONObject(idle.toString()).put("server_ip", "10.0.0.2")));
    }
}
