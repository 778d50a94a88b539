package com.belmera.cloud.computers;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.belmera.cloud.ActiveSessionManager;
import com.belmera.cloud.AppConfig;
import com.belmera.cloud.LimeLog;
import com.belmera.cloud.R;
import com.belmera.cloud.binding.PlatformBinding;
import com.belmera.cloud.discovery.DiscoveryService;
import com.belmera.cloud.nvstream.NvConnection;
import com.belmera.cloud.nvstream.http.ComputerDetails;
import com.belmera.cloud.nvstream.http.NvHTTP;
import com.belmera.cloud.nvstream.http.PairingManager;
import com.belmera.cloud.nvstream.mdns.MdnsComputer;
import com.belmera.cloud.nvstream.mdns.MdnsDiscoveryListener;
import com.belmera.cloud.utils.CacheHelper;
import com.belmera.cloud.utils.NetHelper;
import com.belmera.cloud.utils.PendingTransactionManager;
import com.belmera.cloud.utils.StreamSessionApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class ComputerManagerService extends Service {

    /**
     * Main-thread handler that the resting timer is posted to, so the timeout runs on the main
     * looper.
     */
    public final Handler restingTimerHandler = new Handler(Looper.getMainLooper());
    /**
     * The pending resting-timer callback, kept so cancelRestingTimer can remove it; null when no
     * timer is pending, and the callback nulls it itself when it fires.
     */
    public Runnable restingTimerRunnable = null;

    /**
     * One candidate address for a single parallelPollPc round. The poll thread writes complete and
     * returnedDetails under this object's monitor and calls notify, and parallelPollPc waits on
     * the same monitor until complete is set, so both sides must keep using this object as the
     * lock.
     */
    public static class ParallelPollTuple {
        public ComputerDetails existingDetails;
        public ComputerDetails.AddressTuple address;
        public ComputerDetails returnedDetails;
        /**
         * Set when the poll for this address has finished, or at once when the address is null or
         * a duplicate, so the waiter in parallelPollPc never blocks on an address that is not
         * polled.
         */
        public boolean complete;
        /**
         * Null when no thread was started for this address; interrupt() checks for that.
         */
        public Thread pollingThread;

        public ParallelPollTuple(ComputerDetails.AddressTuple address, ComputerDetails existingDetails) {
            this.address = address;
            this.existingDetails = existingDetails;
        }

        /**
         * Abandons this address's poll once parallelPollPc returns or its wait is interrupted; a
         * tuple that never started a thread is left alone.
         */
        public void interrupt() {
            if (pollingThread != null) {
                pollingThread.interrupt();
            }
        }
    }

    /**
     * Bills one streaming session on one host by the prepaid minute. start restores saved minute
     * state and schedules runBillingCycle once a second; each cycle charges elapsed time, and when
     * the minute runs out it confirms the session with the server, authorizes the next minute
     * index and queues that minute's deduction. All minute fields are read and written under
     * minuteLock and saved under minuteStateKey, so a later manager for the same user, host and
     * app can resume. A failed check stops the manager, and a new manager is built for each start.
     */
    public class SessionBillingManager {
        /**
         * Volatile because the retry worker and the status and authorization paths read it outside
         * minuteLock; only start sets it true and only stop sets it false.
         */
        public volatile boolean active = false;
        /**
         * Milliseconds left in the current prepaid minute, kept between 0 and 60000; 0 means the
         * minute is used up and a new one must be authorized.
         */
        public long remainingMs = 0;
        /**
         * SystemClock.elapsedRealtime() of the last time elapsed time was charged against
         * remainingMs; elapsed realtime keeps wall-clock changes from adding or removing billed
         * time.
         */
        public long lastTickElapsed = 0;
        /**
         * Server-issued id of the authorized minute, 1 to 128 letters, digits, underscores, dots
         * or hyphens; null when no minute is held in this cycle.
         */
        public String minuteId = null;
        /**
         * True after a minute is authorized, or restored with time left, until its deduction has
         * been recorded with transactionManager.
         */
        public boolean minuteNeedsSubmission = false;
        /**
         * Cycle id taken from the server's status check; while it is null nothing is saved and
         * authorizeNextMinute fails.
         */
        public String billingCycleId = null;
        /**
         * Index of the last authorized minute in the cycle, or -1 when none; a cycle reset sets it
         * to one below the server's next index.
         */
        public long minuteIndex = -1;
        /**
         * Index whose authorization is in flight, or -1. It is saved before the request so a
         * restore asks for the same index again instead of skipping one; a restore keeps it only
         * when it equals minuteIndex or minuteIndex + 1.
         */
        public long pendingMinuteIndex = -1;
        /**
         * Elapsed-realtime moment before which runBillingCycle returns at once, set when the
         * server answers minute_not_due; 0 means no wait is pending.
         */
        public long nextAuthorizationElapsed = 0;
        /**
         * A single thread, so deduction submissions run one at a time in the order queued; stop
         * shuts it down and it is never recreated.
         */
        public final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
        /**
         * Guards the minute fields and their persistence; the HTTP requests in this class are made
         * outside it.
         */
        public final Object minuteLock = new Object();
        public final Context context;
        public final SharedPreferences minutePreferences;
        /**
         * Key of this manager's saved state, "userId:hostUuid:appId" with an empty app part when
         * billingAppId is null; user 42, host abc and app 7 give "42:abc:7".
         */
        public final String minuteStateKey;
        public final ComputerDetails computer;
        public final ComputerManagerBinder managerBinder;
        public final AppConfig appConfig;
        public final PendingTransactionManager transactionManager;
        /**
         * Created by start and shut down by stop; an executor that is not shut down means the
         * manager is already running.
         */
        public ScheduledExecutorService billingExecutor;
        public ScheduledFuture<?> billingTaskFuture;
        public final boolean isSpecialUser;
        public final StreamSessionApi.Session streamSession;
        public final String userId;
        public final String authToken;
        public final String billingAppId;
        public final boolean resumeAllowed;
        /**
         * Run on the main thread when billing stops because the server could not confirm the
         * session or a minute; skipped if the stream session is no longer current.
         */
        public final Runnable onBillingUnavailable;

        public SessionBillingManager(
                Context context,
                ComputerDetails computer,
                ComputerManagerBinder managerBinder,
                boolean isSpecialUser,
                String billingAppId,
                boolean resumeAllowed,
                StreamSessionApi.Session streamSession,
                Runnable onBillingUnavailable
        ) {
            this.context = context;
            this.computer = computer;
            this.managerBinder = managerBinder;
            this.appConfig = AppConfig.getInstance();
            this.isSpecialUser = isSpecialUser;
            this.streamSession = streamSession;
            this.onBillingUnavailable = onBillingUnavailable;

            this.userId = String.valueOf(streamSession.userId);
            this.authToken = streamSession.authToken;
            this.transactionManager = new PendingTransactionManager(
                    context,
                    this.userId,
                    this.authToken
            );
            // Plain SharedPreferences file that startGameSessionBilling and stopGameSessionBilling
            // also read and edit with the same key formats.
            this.minutePreferences =
                    context.getSharedPreferences("BillingMinuteState", Context.MODE_PRIVATE);
            this.minuteStateKey = this.userId + ":" + computer.uuid + ":" +
                    (billingAppId == null ? "" : billingAppId);
            this.billingAppId = billingAppId;
            // Resume needs a non-empty app id, since saved state is keyed per app; with no app id,
            // saved leftover time is never restored.
            this.resumeAllowed = resumeAllowed
                    && billingAppId != null && !billingAppId.isEmpty();
        }

        public void start() {
            // A manager for a session that is no longer current does nothing and stays inactive.
            if (!StreamSessionApi.isCurrent(context, streamSession)) {
                return;
            }
            if (this.userId == null || this.authToken == null) {
                Log.e("SessionBillingManager", "Cannot start billing manager, user credentials not available.");
                return;
            }
            // A second start while the executor runs is ignored, so one manager never runs two
            // billing loops.
            if (this.billingExecutor != null && !this.billingExecutor.isShutdown()) {
                Log.w("SessionBillingManager", "Billing manager already started for computer: " + computer.uuid);
                return;
            }

            Log.i("SessionBillingManager", "Starting session billing for computer: " + computer.uuid);

            synchronized (minuteLock) {
                // "latest:"+userId names the one state key last started for this user; saved state
                // is restored only when that pointer still names this key, so state left by
                // another host or app for the same user is ignored.
                if (minuteStateKey.equals(minutePreferences.getString("latest:" + userId, null))) {
                    try {
                        JSONObject saved = new JSONObject(
                                minutePreferences.getString(minuteStateKey, "{}"));
                        String cycle = saved.optString("billing_cycle_id", "");
                        // Restored values are range-checked: a missing or malformed cycle id
                        // leaves every field at its initial value.
                        if (!saved.isNull("billing_cycle_id") && cycle.matches("[A-Za-z0-9_.-]{1,128}")) {
                            this.billingCycleId = cycle;
                            this.minuteIndex = Math.max(-1, saved.optLong("minute_index", -1));
                            long pending = saved.optLong("pending_minute_index", -1);
                            // A pending index survives only when it equals minuteIndex or the one
                            // after it; with minuteIndex 4, a saved pending 5 is kept while 7
                            // becomes -1.
                            this.pendingMinuteIndex = pending >= 0
                                    && (pending == this.minuteIndex
                                    || pending == this.minuteIndex + 1) ? pending : -1;
                            String id = saved.optString("minute_id", "");
                            // The minute id is restored only with a valid index, so minuteId is
                            // never set while minuteIndex is -1.
                            if (minuteIndex >= 0 && !saved.isNull("minute_id")
                                    && id.matches("[A-Za-z0-9_.-]{1,128}")) {
                                this.minuteId = id;
                                // Leftover time is restored only when resume is granted and no
                                // authorization was in flight, clamped to 0..60000: a saved 75000
                                // becomes 60000 and a negative value becomes 0, which leaves
                                // nothing to submit.
                                if (resumeAllowed && pendingMinuteIndex < 0) {
                                    this.remainingMs = Math.max(
                                            0, Math.min(60_000, saved.optLong("remaining_ms", 0)));
                                    this.minuteNeedsSubmission = remainingMs > 0;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.w("SessionBillingManager", "Unable to restore prepaid minute", e);
                    }
                }
                // commit writes synchronously and reports failure; if the pointer cannot be saved
                // the session ends before active is set, so stop has nothing to save.
                if (!minutePreferences.edit()
                        .putString("latest:" + userId, minuteStateKey).commit()) {
                    stop();
                    terminateGameSession();
                    return;
                }
                // Setting active and the tick time together under the lock means the first cycle
                // charges only time since start, not time since the state was saved.
                active = true;
                lastTickElapsed = SystemClock.elapsedRealtime();
            }

            // An initial delay of 0 runs the first cycle at once; with remainingMs still 0 that
            // cycle goes straight to the status check and authorization.
            billingExecutor = Executors.newSingleThreadScheduledExecutor();
            billingTaskFuture = billingExecutor.scheduleAtFixedRate(
                    this::runBillingCycle,
                    0,
                    1,
                    TimeUnit.SECONDS
            );
        }

        /**
         * Charges the time since the last tick before saving, so the stored leftover matches what
         * was used: 40000 ms left with 15000 ms since the tick saves 25000. Only the call that
         * finds active true saves state; later calls only repeat the shutdowns. It is called from
         * the billing thread, the network thread and from outside.
         */
        public void stop() {
            Log.i("SessionBillingManager", "Stopping session billing for computer: " + computer.uuid);
            synchronized (minuteLock) {
                if (active) {
                    long now = SystemClock.elapsedRealtime();
                    remainingMs = Math.max(0,
                            remainingMs - Math.max(0, now - lastTickElapsed));
                    active = false;
                    persistMinuteState();
                }
            }
            // cancel(false) does not interrupt a cycle already running; shutdownNow below does,
            // and it also prevents further cycles.
            if (billingTaskFuture != null) {
                billingTaskFuture.cancel(false);
                billingTaskFuture = null;
            }
            if (billingExecutor != null) {
                billingExecutor.shutdownNow();
                billingExecutor = null;
            }
            // Interrupts a retry loop sleeping between attempts, which then finds active false and
            // ends.
            networkExecutor.shutdownNow();
        }

        /**
         * Quits the game on the host without stopping billing first; when the quit is reported,
         * terminateGameSession's cleanup calls stopGameSessionBilling, which stops this manager.
         */
        public void terminateSession() {
            Log.i("SessionBillingManager", "External terminate request received for computer: " + computer.uuid);
            terminateGameSession();
        }

        /**
         * One tick: returns at once while inactive or waiting out a minute_not_due delay;
         * otherwise charges elapsed time, and when the minute is exhausted confirms the session,
         * authorizes the next minute and queues its deduction. The status check runs at most once
         * per tick, either before charging when time is already up or after charging when charging
         * used the last of it.
         */
        private void runBillingCycle() {
            boolean minuteExpired;
            synchronized (minuteLock) {
                if (!active) return;
                if (SystemClock.elapsedRealtime() < nextAuthorizationElapsed) {
                    return;
                }
                // Time has run out if what has elapsed since the last tick covers what is left:
                // 500 ms left with 1000 ms elapsed counts as expired, so the status check runs
                // before that time is charged.
                minuteExpired = remainingMs <= Math.max(0,
                        SystemClock.elapsedRealtime() - lastTickElapsed);
            }
            if (minuteExpired && !checkSessionStatusAndTerminateIfNeeded()) {
                return;
            }
            // The session status has already been checked in this cycle
            boolean statusChecked = minuteExpired;

            // Time used past the end of the minute, carried into the next minute so a late tick is
            // still billed.
            long overrunMs = 0;
            synchronized (minuteLock) {
                if (!active) return;
                long now = SystemClock.elapsedRealtime();
                // Overrun is counted only for a held minute with no retry wait pending, so time
                // spent waiting out minute_not_due is not carried over. With 2000 ms left and 3500
                // ms since the tick, overrunMs is 1500 and the next minute starts at 58500.
                if (minuteId != null && nextAuthorizationElapsed <= 0) {
                    overrunMs = Math.max(0, now - lastTickElapsed - remainingMs);
                }
                remainingMs = Math.max(0,
                        remainingMs - Math.max(0, now - lastTickElapsed));
                lastTickElapsed = now;
                // Recomputed after charging so the decision uses the clamped value.
                minuteExpired = remainingMs == 0;
            }

            // Skipped when the check already ran before charging, so one tick never calls the
            // status endpoint twice.
            if (minuteExpired && !statusChecked && !checkSessionStatusAndTerminateIfNeeded()) {
                return;
            }
            // A false result ends the tick; after minute_not_due billing stays active and a later
            // tick retries once the wait passes, while other failures have already stopped
            // billing.
            if (minuteExpired && !authorizeNextMinute(overrunMs)) {
                return;
            }
            String pendingId = null;
            synchronized (minuteLock) {
                if (!active) return;
                // State is saved on every tick, so the stored leftover is refreshed once per tick.
                boolean persisted = persistMinuteState();
                if (minuteNeedsSubmission) {
                    // A new minute's deduction is queued only after its state is saved; if either
                    // step fails, billing stops and the game is quit on the host.
                    if (!persisted) {
                        stop();
                        terminateGameSession();
                        return;
                    }
                    // Records the deduction with transactionManager before any network request;
                    // the returned id is what gets submitted and later removed on success.
                    pendingId = transactionManager.addMinuteTransaction(minuteId);
                    if (pendingId == null) {
                        stop();
                        terminateGameSession();
                        return;
                    }
                    minuteNeedsSubmission = false;
                }
            }
            // Only queues work on networkExecutor, so the lock is held just for the submit; a
            // manager stopped in the meantime submits nothing.
            synchronized (minuteLock) {
                if (pendingId != null && active) {
                    processTransactionWithRetries(PendingTransactionManager.TransactionType.DEDUCT_COST, pendingId);
                }
            }
        }

        /**
         * Asks the server for minute pendingMinuteIndex of the current cycle; with minuteIndex 4
         * and nothing pending it requests 5. Returns true only when the server grants that exact
         * index with a valid id and local state is unchanged. minute_not_due sets a retry wait and
         * returns false with billing still active; any other failure stops billing and posts
         * onBillingUnavailable.
         */
        private boolean authorizeNextMinute(long overrunMs) {
            HttpURLConnection conn = null;
            String cycleId;
            long nextMinute;
            try {
                synchronized (minuteLock) {
                    if (!active || !StreamSessionApi.isCurrent(context, streamSession)) {
                        return false;
                    }
                    // Keeps minuteIndex + 1 below from overflowing.
                    if (billingCycleId == null || minuteIndex == Long.MAX_VALUE) {
                        throw new IOException("Invalid billing cycle");
                    }
                    if (pendingMinuteIndex < 0) {
                        pendingMinuteIndex = minuteIndex + 1;
                    }
                    cycleId = billingCycleId;
                    nextMinute = pendingMinuteIndex;
                    // The reserved index is saved before the request, so if the process dies
                    // mid-request a restored manager asks for the same index.
                    if (!persistMinuteState()) {
                        throw new IOException("Unable to persist minute authorization");
                    }
                }

                URL url = new URL("https://billing.example/api/v1/wallet/minute-authorize");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + authToken);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);

                JSONObject body = new JSONObject();
                body.put("stream_session_id", streamSession.id);
                body.put("server_ip", streamSession.serverIp);
                body.put("billing_cycle_id", cycleId);
                body.put("minute_index", nextMinute);
                body.put("app_id", billingAppId);
                try (OutputStream stream = conn.getOutputStream()) {
                    stream.write(body.toString().getBytes("UTF-8"));
                }

                int code = conn.getResponseCode();
                JSONObject response = new JSONObject(readResponse(conn));
                if (code == 409 && "minute_not_due".equals(response.optString("code"))) {
                    // The server wants the authorization to be retried later
                    long retryAfterMs = response.optLong("retry_after_ms", -1);
                    // Delays outside 0..60000 ms count as failures; accepted ones wait at least
                    // one second, so 250 becomes 1000 and 5000 stays 5000.
                    if (retryAfterMs < 0 || retryAfterMs > 60_000) {
                        throw new IOException("Invalid minute retry delay");
                    }
                    synchronized (minuteLock) {
                        // The wait is applied only if this request's reservation is still the
                        // current one, so a reply arriving after a cycle reset changes nothing.
                        if (active && cycleId.equals(billingCycleId)
                                && pendingMinuteIndex == nextMinute) {
                            nextAuthorizationElapsed = SystemClock.elapsedRealtime()
                                    + Math.max(1000, retryAfterMs);
                        }
                    }
                    return false;
                }
                // The reply must echo the requested cycle and index; a grant for any other minute
                // counts as a failure.
                if (code != 200 || !response.optBoolean("success", false)
                        || !cycleId.equals(response.optString("billing_cycle_id", ""))
                        || response.optLong("minute_index", -1) != nextMinute) {
                    throw new IOException("Minute authorization failed");
                }
                String id = response.optString("minute_id", "");
                if (response.isNull("minute_id") || !id.matches("[A-Za-z0-9_.-]{1,128}")) {
                    throw new IOException("Invalid minute authorization");
                }
                synchronized (minuteLock) {
                    // Local state may have changed during the request, through stop or a status
                    // check that reset the cycle; the grant is then dropped without stopping
                    // billing.
                    if (!active || !StreamSessionApi.isCurrent(context, streamSession)
                            || !cycleId.equals(billingCycleId)
                            || pendingMinuteIndex != nextMinute) {
                        return false;
                    }
                    minuteId = id;
                    minuteIndex = nextMinute;
                    // Saved in two steps: first the new id and index with the reservation still
                    // set, then the fresh time with the reservation cleared; a restore from the
                    // first step sees pending equal to minuteIndex and restores no leftover time.
                    if (!persistMinuteState()) {
                        throw new IOException("Unable to persist authorized minute");
                    }
                    // The new minute is shortened by the overrun: 1500 ms over gives 58500, and an
                    // overrun of 60000 or more gives 0, which expires it on the next tick.
                    remainingMs = Math.max(0, 60_000 - overrunMs);
                    lastTickElapsed = SystemClock.elapsedRealtime();
                    pendingMinuteIndex = -1;
                    nextAuthorizationElapsed = 0;
                    // Marks the minute for deduction; runBillingCycle queues it after this method
                    // returns true.
                    minuteNeedsSubmission = true;
                    if (!persistMinuteState()) {
                        throw new IOException("Unable to persist minute state");
                    }
                }
                return true;
            } catch (Exception e) {
                Log.w("SessionBillingManager", "Unable to authorize billing minute", e);
                // Only a failure while still active stops billing and reports it, so a failure
                // after stop stays silent.
                if (active) {
                    stop();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (StreamSessionApi.isCurrent(context, streamSession)
                                && onBillingUnavailable != null) {
                            onBillingUnavailable.run();
                        }
                    });
                }
                return false;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /**
         * Saves the minute fields as JSON under minuteStateKey and returns whether the synchronous
         * commit succeeded; callers hold minuteLock. Before a cycle is known there is nothing to
         * save and it reports success. A null minuteId is left out of the JSON, which a restore
         * reads as no minute.
         */
        private boolean persistMinuteState() {
            if (billingCycleId == null) return true;
            try {
                JSONObject state = new JSONObject();
                state.put("minute_id", minuteId);
                state.put("remaining_ms", remainingMs);
                state.put("billing_cycle_id", billingCycleId);
                state.put("minute_index", minuteIndex);
                state.put("pending_minute_index", pendingMinuteIndex);
                return minutePreferences.edit()
                        .putString(minuteStateKey, state.toString()).commit();
            } catch (Exception e) {
                Log.e("SessionBillingManager", "Unable to persist prepaid minute", e);
                return false;
            }
        }

        /**
         * Removes only this key's state; the user's "latest:" pointer is left in place.
         */
        private void clearMinuteState() {
            minutePreferences.edit().remove(minuteStateKey).commit();
        }

        /**
         * Asks the server whether this stream session is still the user's session and returns true
         * only when it is and a valid billing cycle has been adopted. Another session id, a
         * termination request, 403, any other status, success false or an exception all return
         * false, and while active each of them stops billing; a termination request and 403 also
         * quit the game on the host.
         */
        private boolean checkSessionStatusAndTerminateIfNeeded() {
            if (userId == null || authToken == null || !active) return false;

            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://billing.example/api/v1/user/status?session_id="
                        + URLEncoder.encode(streamSession.id, "UTF-8"));
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + authToken);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    String responseBody = readResponse(conn);
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    // When the server reports a different session for the user, billing stops and
                    // the unavailable callback runs, without quitting the game.
                    if (active && jsonResponse.optBoolean("success", false)
                            && !streamSession.id.equals(jsonResponse.optString("session_id", ""))) {
                        stop();
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (StreamSessionApi.isCurrent(context, streamSession)
                                    && onBillingUnavailable != null) {
                                onBillingUnavailable.run();
                            }
                        });
                        return false;
                    }
                    // A termination request counts only when it names this session.
                    if (active && jsonResponse.optBoolean("success", false)
                            && jsonResponse.optBoolean("terminate_requested", false)
                            && streamSession.id.equals(jsonResponse.optString("terminate_session_id", ""))) {
                        Log.i("SessionBillingManager", "Termination request received from server for user: " + userId);
                        stop();
                        terminateGameSession();
                        return false;
                    }
                    if (active && jsonResponse.optBoolean("success", false)) {
                        String cycleId = jsonResponse.optString("billing_cycle_id", "");
                        long nextIndex = jsonResponse.optLong("billing_next_minute_index", -1);
                        if (jsonResponse.isNull("billing_cycle_id")
                                || !cycleId.matches("[A-Za-z0-9_.-]{1,128}")) {
                            throw new IOException("Billing cycle unavailable");
                        }
                        // The next index must lie in 0..Integer.MAX_VALUE; outside that range the
                        // check fails the same way as an unreachable server.
                        if (nextIndex < 0 || nextIndex > Integer.MAX_VALUE) {
                            throw new IOException("Billing minute index unavailable");
                        }
                        synchronized (minuteLock) {
                            if (!active || !StreamSessionApi.isCurrent(context, streamSession)) {
                                return false;
                            }
                            // The local cycle is replaced when the server reports a different
                            // cycle, or when no minute is held or reserved; minuteIndex is set one
                            // below the server's next index, so a next index of 12 makes
                            // authorizeNextMinute request 12. A held or reserved minute in the
                            // same cycle is kept.
                            if (!cycleId.equals(billingCycleId)
                                    || minuteId == null && pendingMinuteIndex < 0) {
                                billingCycleId = cycleId;
                                minuteId = null;
                                minuteIndex = nextIndex - 1;
                                pendingMinuteIndex = -1;
                                remainingMs = 0;
                                minuteNeedsSubmission = false;
                                if (!persistMinuteState()) {
                                    throw new IOException("Unable to persist billing cycle");
                                }
                            }
                        }
                        return true;
                    }
                } else if (responseCode == 403 && active) {
                    stop();
                    terminateGameSession();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (StreamSessionApi.isCurrent(context, streamSession)) {
                            clearMinuteState();
                            if (onBillingUnavailable != null) {
                                onBillingUnavailable.run();
                            }
                        }
                    });
                } else {
                    // Any status other than 200 and 403 falls through to the stop at the end of
                    // the method.
                    Log.w("SessionBillingManager", "Failed to check session status from server. Response code: " + responseCode);
                }
            } catch (Exception e) {
                Log.e("SessionBillingManager", "Exception while checking session status", e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // The session couldn't be confirmed, so billing stops
            if (active) {
                stop();
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (StreamSessionApi.isCurrent(context, streamSession)
                            && onBillingUnavailable != null) {
                        onBillingUnavailable.run();
                    }
                });
            }
            return false;
        }

        /**
         * Submits the deduction on networkExecutor with up to three attempts 15 seconds apart,
         * removing the transaction from transactionManager on the first success. The loop ends
         * early if billing stops or the worker is interrupted. If every attempt fails while
         * billing is still active, a DEDUCT_COST failure stops billing, shows a toast and quits
         * the game.
         */
        private void processTransactionWithRetries(PendingTransactionManager.TransactionType type, String transactionId) {
            networkExecutor.submit(() -> {
                for (int i = 0; i < 3; i++) {
                    if (!active || Thread.currentThread().isInterrupted()) {
                        break;
                    }

                    boolean success = sendApiRequest(type, transactionId);
                    if (success) {
                        Log.i("SessionBillingManager", "Successfully processed transaction: " + transactionId);
                        transactionManager.removeTransaction(transactionId);
                        return; // Success, exit loop
                    }

                    if (i < 2) { // Don't sleep on the last attempt
                        try {
                            Log.w("SessionBillingManager", "API call for transaction " + transactionId + " failed. Retrying...");
                            Thread.sleep(15000); // Wait 15 seconds
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                Log.e("SessionBillingManager", "Failed to process transaction " + transactionId + " of type " + type + " after all retries.");
                if (active && type == PendingTransactionManager.TransactionType.DEDUCT_COST) {
                    stop(); // Failed to deduct funds, stop billing
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Toast.makeText(context, context.getString(R.string.wallet_deduction_failed), Toast.LENGTH_LONG).show();
                    });
                    terminateGameSession(); // Terminate the game
                }
            });
        }

        /**
         * Posts the transaction id as minute_id to the deduct endpoint for DEDUCT_COST and to the
         * add-coins endpoint for any other type, returning true only for HTTP 200 with success
         * true. An insufficient_funds reply to a deduction while active stops billing and quits
         * the game here; stop interrupts the retry worker, so processTransactionWithRetries then
         * ends without reporting the failure a second time.
         */
        private boolean sendApiRequest(PendingTransactionManager.TransactionType type, String transactionId) {
            String urlString = (type == PendingTransactionManager.TransactionType.DEDUCT_COST) ? "https://billing.example/api/v1/wallet/deduct" : "https://billing.example/api/v1/wallet/add-coins";
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + this.authToken);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);

                JSONObject requestBody = new JSONObject();
                requestBody.put("minute_id", transactionId);

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(requestBody.toString().getBytes("UTF-8"));
                }

                int responseCode = conn.getResponseCode();
                String responseBody = readResponse(conn);

                if (responseCode == 200) {
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    if (jsonResponse.optBoolean("success", false)) {
                        return true; // Success!
                    } else {
                        // API call failed but returned 200 with success:false
                        String errorCode = jsonResponse.optString("code");
                        if (active && "insufficient_funds".equals(errorCode) && type == PendingTransactionManager.TransactionType.DEDUCT_COST) {
                            Log.w("SessionBillingManager", "Insufficient funds. Terminating game.");
                            stop();
                            new Handler(Looper.getMainLooper()).post(() -> {
                                Toast.makeText(context, context.getString(R.string.insufficient_funds), Toast.LENGTH_LONG).show();
                            });
                            terminateGameSession();
                            return false;
                        }
                        Log.e("SessionBillingManager", "API reported failure for " + transactionId + ": " + jsonResponse.optString("message"));
                        return false;
                    }
                } else {
                    Log.e("SessionBillingManager", "API call for " + transactionId + " failed with code: " + responseCode);
                    return false;
                }
            } catch (Exception e) {
                Log.e("SessionBillingManager", "Exception during API request for transaction " + transactionId, e);
                return false;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /**
         * Quits the game on a background thread. StreamSessionApi.validate must return normally
         * first; if it throws, nothing else is done. The app is quit on the host through NvHTTP,
         * and only a successful quit of a still-current session by a regular user deletes the
         * host's record. The finally block then ends the session with the server and, unless that
         * failed and the host did not quit either, reports quit and posts stopGameSessionBilling
         * plus session cleanup to the main thread.
         */
        private void terminateGameSession() {
            new Thread(() -> {
                Log.i("SessionBillingManager", "Executing game termination logic for computer: " + computer.name);
                boolean sessionMatchedDuringCleanup = false;
                boolean quitSucceeded = false;
                try {
                    StreamSessionApi.validate(streamSession);
                    sessionMatchedDuringCleanup = true;
                    // Returning here still runs the finally block with quitSucceeded false, so the
                    // server-side termination is still attempted.
                    if (computer.activeAddress == null) {
                        Log.e("SessionBillingManager", "Cannot terminate session: no active address for computer " + computer.name);
                        return;
                    }

                    NvHTTP httpManager = new NvHTTP(
                            computer.activeAddress,
                            computer.httpsPort,
                            managerBinder.getUniqueId(),
                            computer.serverCert,
                            PlatformBinding.getCryptoProvider(context)
                    );

                    quitSucceeded = httpManager.quitApp();

                    // Deletion needs all three conditions; a special user's host record is kept.
                    if (quitSucceeded && StreamSessionApi.isCurrent(context, streamSession) && !isSpecialUser) {
                        Log.i("SessionBillingManager", "Session terminated by server/funds. User is not special. Deleting database.");
                        deleteComputerDatabase(computer);
                    } else {
                        Log.i("SessionBillingManager", "Session terminated by server/funds. User is special. Preserving database.");
                    }
                    Log.i("SessionBillingManager", "Game quit command sent successfully via direct NvHTTP call for computer: " + computer.name);
                } catch (Exception e) {
                    Log.e("SessionBillingManager", "Failed to send quit command directly for computer: " + computer.name, e);
                } finally {
                    // Runs only once validate has passed, whatever happened during the quit
                    // attempt.
                    if (sessionMatchedDuringCleanup) {
                        // Report the quit unless the termination failed and the host didn't quit either
                        boolean reportQuit = true;
                        try {
                            StreamSessionApi.terminate(streamSession);
                        } catch (IOException ignored) {
                            // If the server termination fails, quit is reported only when the host
                            // did quit.
                            reportQuit = quitSucceeded;
                        }
                        if (reportQuit) {
                            try {
                                StreamSessionApi.status(streamSession, "quit", null, false);
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    if (StreamSessionApi.isCurrent(context, streamSession)) {
                                        // isQuitting true clears the saved minute and, for regular
                                        // users, the host record; the isCurrent check keeps this
                                        // cleanup from touching a newer session.
                                        managerBinder.stopGameSessionBilling(computer.uuid, isSpecialUser, true, streamSession);
                                        ActiveSessionManager.clearActiveSession(context);
                                        StreamSessionApi.clear(context, streamSession);
                                    }
                                });
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
            }).start();
        }

        /**
         * Reads the whole body as one token, since the \A delimiter matches only at the start of
         * input; when getInputStream throws, as HttpURLConnection does for error statuses, the
         * error stream is read instead. An empty body gives "".
         */
        private String readResponse(HttpURLConnection conn) {
            try (java.util.Scanner s = new java.util.Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return s.hasNext() ? s.next() : "";
            } catch (IOException e) {
                try (java.util.Scanner s = new java.util.Scanner(conn.getErrorStream(), "UTF-8").useDelimiter("\\A")) {
                    return s.hasNext() ? s.next() : "";
                }
            }
        }
    }

    /**
     * The client's handle on the service, returned from onBind; its methods run on the caller's
     * thread unless they start their own.
     */
    public class ComputerManagerBinder extends Binder {
        /**
         * Sets pollingActive first because polling threads exit while it is false. Each tracked
         * host is reported to the new listener at once, hosts not polled successfully in the last
         * 30 seconds are marked UNKNOWN first, and hosts without a polling thread get one.
         */
        public void startPolling(ComputerManagerListener listener) {
            pollingActive = true;

            // Set new listener
            ComputerManagerService.this.listener = listener;

            // Start discovery in the event that we
            // haven't when the service started
            if (discoveryBinder != null) {
                discoveryBinder.startDiscovery(1000);
            }

            // Notify immediately for cached elements
            synchronized (pollingTuples) {
                for (PollingTuple tuple : pollingTuples) {
                    if (SystemClock.elapsedRealtime() - tuple.lastSuccessfulPollMs > 30000) {
                        // If the host hasn't been successfully polled for a long time, its state is unknown
                        LimeLog.info("Timing out polled state for " + tuple.computer.name);
                        tuple.computer.state = ComputerDetails.State.UNKNOWN;
                    }

                    listener.notifyComputerUpdated(tuple.computer);

                    // Start a polling thread if one isn't running
                    if (tuple.thread == null) {
                        tuple.thread = createPollingThread(tuple);
                        tuple.thread.start();
                    }
                }
            }
        }

        /**
         * Blocks until the discovery binder is connected, waking every second to recheck;
         * onServiceConnected calls notifyAll on the same object. An interrupt restores the flag
         * and returns even if discovery is not ready.
         */
        public void waitForReady() {
            synchronized (discoveryServiceConnection) {
                try {
                    while (discoveryBinder == null) {
                        discoveryServiceConnection.wait(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }

        /**
         * Checks the activePolls counter every 250 ms until no runPoll is in its network phase.
         */
        public void waitForPollingStopped() {
            // Wait until all pollers are stopped
            while (activePolls.get() != 0) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }

        public boolean addComputerBlocking(ComputerDetails fakeDetails) throws InterruptedException {
            return ComputerManagerService.this.addComputerBlocking(fakeDetails);
        }

        public void removeComputer(ComputerDetails computer) {
            ComputerManagerService.this.removeComputer(computer);
        }

        public void removeAllComputers() {
            ComputerManagerService.this.removeAllComputers();
        }

        /**
         * onUnbind does not read its intent, so null is passed.
         */
        public void stopPolling() {
            ComputerManagerService.this.onUnbind(null);
        }

        /**
         * The poller is returned unstarted; the caller calls its start and stop.
         */
        public ApplistPoller createAppListPoller(ComputerDetails computer) {
            return new ApplistPoller(computer);
        }

        public String getUniqueId() {
            return idManager.getUniqueId();
        }

        /**
         * Returns the shared object held by the polling entry, which polling threads keep
         * updating, or null for an unknown UUID.
         */
        public ComputerDetails getComputer(String uuid) {
            synchronized (pollingTuples) {
                for (PollingTuple tuple : pollingTuples) {
                    if (uuid.equals(tuple.computer.uuid)) {
                        return tuple.computer;
                    }
                }
            }

            return null;
        }

        /**
         * Every entry with this UUID is reset, and the listener is not notified of the change.
         */
        public void invalidateStateForComputer(String uuid) {
            synchronized (pollingTuples) {
                for (PollingTuple tuple : pollingTuples) {
                    if (uuid.equals(tuple.computer.uuid)) {
                        // Hold the network lock so no poll runs while the state is reset
                        synchronized (tuple.networkLock) {
                            // Invalidate the computer state to reflect a network transition
                            tuple.computer.state = ComputerDetails.State.UNKNOWN;
                        }
                    }
                }
            }
        }

        /**
         * Runs one poll on a new thread with zero prior failures, so a failed poll leaves the
         * state as it was; returns at once, and only the first matching entry is polled.
         */
        public void triggerPoll(final String uuid) {
            synchronized (pollingTuples) {
                for (PollingTuple tuple : pollingTuples) {
                    if (uuid.equals(tuple.computer.uuid)) {
                        new Thread(() -> {
                            try {
                                // Use the same lock as the polling loop to serialize HTTP requests
                                synchronized (tuple.networkLock) {
                                    runPoll(tuple.computer, false, 0);
                                }
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        }).start();
                        break;
                    }
                }
            }
        }

        /**
         * Starts billing after the user config has been fetched, on that fetch's background
         * thread. Each call stores a fresh token object in billingStartRequests, and the deferred
         * work goes on only if its token is still the latest for this host and the session and
         * credentials are unchanged, so only the most recent start for a host creates a manager.
         * Without an explicit resume decision, saved leftover time is checked with the server
         * before it may be resumed.
         */
        public void startGameSessionBilling(
                String computerUuid,
                boolean isSpecialUser,
                String billingAppId,
                StreamSessionApi.Session streamSession,
                Runnable onBillingUnavailable
        ) {
            // A missing host, session or session id ends the call with no billing and no callback.
            if (computerUuid == null || streamSession == null || streamSession.id == null) return;
            ComputerDetails computer = getComputer(computerUuid);
            if (computer == null) {
                Log.e("ComputerManagerService", "Cannot start billing for unknown computer: " + computerUuid);
                return;
            }

            Log.i("SessionBillingManager", "Explicitly starting game session for computer: " + computerUuid);
            SharedPreferences securePrefs = getSecurePrefs(ComputerManagerService.this);
            // Unreadable secure prefs or a logged-out user also start nothing.
            if (securePrefs == null) return;
            final int userId = securePrefs.getInt("user_id", -1);
            final String authToken = securePrefs.getString("auth_token", null);
            if (userId == -1 || authToken == null) return;
            // Null from consumeBillingResumeAllowed means no explicit decision, which leads to the
            // server-side check below.
            final Boolean[] explicitBillingResume = {
                    ActiveSessionManager.consumeBillingResumeAllowed(ComputerManagerService.this, userId)
            };
            final Object request = new Object();
            // Recorded under the lock that the deferred part and stopGameSessionBilling also take;
            // a later start or stop for the host replaces or removes this token.
            synchronized (activeBillingManagers) {
                billingStartRequests.put(computerUuid, request);
                billingStartSessions.put(computerUuid, streamSession);
            }
            fetchAndApplyUserConfig(() -> {
                boolean resumeGrant = Boolean.TRUE.equals(explicitBillingResume[0]);
                boolean validationFailed = false;
                if (explicitBillingResume[0] == null && billingAppId != null
                        && !billingAppId.isEmpty()) {
                    SharedPreferences minutePreferences = getSharedPreferences(
                            "BillingMinuteState", Context.MODE_PRIVATE);
                    String key = userId + ":" + computerUuid + ":" + billingAppId;
                    // Uses the same key format and "latest:" pointer as SessionBillingManager, so
                    // only the state a new manager would restore is validated.
                    if (key.equals(minutePreferences.getString("latest:" + userId, null))) {
                        HttpURLConnection saved = null;
                        try {
                            JSONObject state = new JSONObject(
                                    minutePreferences.getString(key, "{}"));
                            // Mirrors the manager's restore checks; with no leftover time or an
                            // invalid minute the server is not asked and resumeGrant stays false.
                            if (state.optLong("remaining_ms", 0) > 0
                                    && !state.optString("minute_id", "").isEmpty()
                                    && state.optLong("minute_index", -1) >= 0
                                    && !state.isNull("billing_cycle_id")
                                    && state.optString("billing_cycle_id", "").matches("[A-Za-z0-9_.-]{1,128}")) {
                                if (computer.activeAddress == null) throw new IOException(
                                        "No server address for prepaid minute validation");
                                URL url = new URL(
                                        "https://billing.example/api/v1/wallet/deduct?server_ip="
                                                + URLEncoder.encode(computer.activeAddress.address, "UTF-8")
                                                + "&stream_session_id="
                                                + URLEncoder.encode(streamSession.id, "UTF-8")
                                                + "&app_id="
                                                + URLEncoder.encode(billingAppId, "UTF-8")
                                                + "&resume_minute_id="
                                                + URLEncoder.encode(state.getString("minute_id"), "UTF-8")
                                                + "&resume_remaining_ms="
                                                + state.getLong("remaining_ms"));
                                saved = (HttpURLConnection) url.openConnection();
                                saved.setRequestMethod("GET");
                                saved.setRequestProperty("Authorization", "Bearer " + authToken);
                                saved.setConnectTimeout(10000);
                                saved.setReadTimeout(10000);
                                // Any non-200 status, or a reply without success true and a
                                // billing_resume field, fails validation.
                                if (saved.getResponseCode() != 200) throw new IOException(
                                        "Prepaid minute validation unavailable");
                                JSONObject response = new JSONObject(readResponse(saved));
                                if (!response.optBoolean("success", false)
                                        || !response.has("billing_resume")) {
                                    throw new IOException("Invalid prepaid minute validation response");
                                }
                                // The server's answer alone decides whether the leftover may be
                                // used.
                                resumeGrant = response.optBoolean("billing_resume", false);
                            }
                        } catch (Exception e) {
                            Log.w("ComputerManagerService", "Unable to validate prepaid minute", e);
                            validationFailed = true;
                        } finally {
                            if (saved != null) saved.disconnect();
                        }
                    }
                }
                synchronized (activeBillingManagers) {
                    // Abandons the start if a newer start or a stop replaced this request, the
                    // session is no longer current, or the logged-in user or token changed
                    // meanwhile.
                    if (billingStartRequests.get(computerUuid) != request
                            || !StreamSessionApi.isCurrent(ComputerManagerService.this, streamSession)
                            || userId != securePrefs.getInt("user_id", -1)
                            || authToken == null
                            || !authToken.equals(securePrefs.getString("auth_token", null))
                    ) {
                        return;
                    }
                    if (validationFailed) {
                        // The prepaid minute couldn't be validated, so billing is reported as unavailable
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(() -> {
                            synchronized (activeBillingManagers) {
                                if (billingStartRequests.get(computerUuid) != request
                                        || !StreamSessionApi.isCurrent(
                                        ComputerManagerService.this, streamSession)
                                        || userId != securePrefs.getInt("user_id", -1)
                                        || !authToken.equals(securePrefs.getString("auth_token", null))) return;
                                billingStartRequests.remove(computerUuid);
                            }
                            if (onBillingUnavailable != null) onBillingUnavailable.run();
                        });
                        return;
                    }
                    // The host's old manager is removed and stopped before the new one starts, so
                    // the map holds at most one manager per host.
                    SessionBillingManager existingManager =
                            activeBillingManagers.remove(computerUuid);
                    if (existingManager != null) {
                        existingManager.stop();
                    }
                    SessionBillingManager manager = new SessionBillingManager(
                            ComputerManagerService.this,
                            computer,
                            ComputerManagerService.this.binder,
                            isSpecialUser,
                            billingAppId,
                            resumeGrant,
                            streamSession,
                            onBillingUnavailable
                    );
                    activeBillingManagers.put(computerUuid, manager);
                    // start runs while activeBillingManagers is held, so another start or stop for
                    // the host cannot act on the new manager until its first cycle is scheduled.
                    manager.start();
                }
            });
        }

        /**
         * Stops and forgets billing for a host. A call naming a session that differs from the
         * pending start or the running manager is ignored, so a late stop from an old session
         * cannot end a newer one; a null session matches anything. On a quit of the current
         * session the saved minute state and the user's "latest:" pointer are removed, and for
         * regular users the host record is deleted too.
         */
        public void stopGameSessionBilling(
                String computerUuid,
                boolean isSpecialUser,
                boolean isQuitting,
                StreamSessionApi.Session streamSession
        ) {
            if (computerUuid == null) return;
            Log.i("SessionBillingManager", "Explicitly stopping game session for computer: " + computerUuid + ", isSpecial: " + isSpecialUser + ", isQuitting: " + isQuitting);

            synchronized (activeBillingManagers) {
                StreamSessionApi.Session selected = billingStartSessions.get(computerUuid);
                if (streamSession != null && selected != null
                        && !streamSession.id.equals(selected.id)) return;
                SessionBillingManager selectedManager = activeBillingManagers.get(computerUuid);
                if (streamSession != null && selectedManager != null
                        && !streamSession.id.equals(selectedManager.streamSession.id)) return;
                // Removing the token makes an in-flight startGameSessionBilling give up at its
                // token check.
                billingStartRequests.remove(computerUuid);
                billingStartSessions.remove(computerUuid);
                SessionBillingManager manager = activeBillingManagers.remove(computerUuid);
                // A null session is treated as current.
                boolean streamCurrent = streamSession == null
                        || StreamSessionApi.isCurrent(
                        ComputerManagerService.this, streamSession);
                if (manager != null) {
                    manager.stop();
                    if (isQuitting && streamCurrent) {
                        manager.clearMinuteState();
                    }
                }
                if (isQuitting && streamCurrent) {
                    SharedPreferences prefs = getSecurePrefs(ComputerManagerService.this);
                    if (prefs != null) {
                        int quitUserId = prefs.getInt("user_id", -1);
                        SharedPreferences minutePreferences =
                                ComputerManagerService.this.getSharedPreferences(
                                        "BillingMinuteState", Context.MODE_PRIVATE);
                        String latest = minutePreferences.getString("latest:" + quitUserId, null);
                        // The pointer is removed only when it belongs to this host: user 42 and
                        // host abc give the prefix "42:abc:", which matches "42:abc:7" but not a
                        // pointer for another host.
                        if (latest != null && latest.startsWith(
                                quitUserId + ":" + computerUuid + ":")) {
                            minutePreferences.edit().remove(latest)
                                    .remove("latest:" + quitUserId).commit();
                        }
                    }
                }
            }

            // Remove the computer from the database when a regular user quits
            if (!isSpecialUser && isQuitting
                    && (streamSession == null
                    || StreamSessionApi.isCurrent(ComputerManagerService.this, streamSession))) {
                ComputerDetails computer = getComputer(computerUuid);
                if (computer != null) {
                    Log.i("ComputerManagerService", "User is not special and is quitting. Removing computer from database: " + computer.name);
                    deleteComputerDatabase(computer);
                }
            } else {
                Log.i("ComputerManagerService", "User is special or not quitting. Database will be preserved for: " + computerUuid);
            }
        }

        /**
         * Starts a one-minute countdown on the main handler, replacing any pending one, and marks
         * the resting state. When it fires, the host's manager quits the game only if it belongs
         * to the given session; otherwise the active session is cleared if this session is still
         * current.
         */
        public void startRestingTimer(String computerUuid, StreamSessionApi.Session streamSession) {
            cancelRestingTimer(); // Cancel any existing timer first
            Log.i("ComputerManagerService", "Starting 1-minute resting timer...");
            restingTimerRunnable = () -> {
                Log.i("ComputerManagerService", "Resting timer expired. Triggering game termination.");
                SessionBillingManager manager;
                synchronized (activeBillingManagers) {
                    manager = activeBillingManagers.get(computerUuid);
                    // A null session never matches a manager.
                    if (manager != null && (streamSession == null
                            || !streamSession.id.equals(manager.streamSession.id))) {
                        manager = null;
                    }
                }
                if (manager != null) {
                    manager.terminateSession();
                } else if (StreamSessionApi.isCurrent(
                        ComputerManagerService.this, streamSession)) {
                    ActiveSessionManager.clearActiveSession(ComputerManagerService.this);
                }
                restingTimerRunnable = null;
            };
            restingTimerHandler.postDelayed(restingTimerRunnable, 60 * 1000); // 1 minute
            ActiveSessionManager.setRestingState(ComputerManagerService.this, true);
        }

        /**
         * Clears the resting state even when no timer was pending.
         */
        public void cancelRestingTimer() {
            if (restingTimerRunnable != null) {
                restingTimerHandler.removeCallbacks(restingTimerRunnable);
                restingTimerRunnable = null;
                Log.d("ComputerManagerService", "Cancelled resting timer.");
            }
            ActiveSessionManager.setRestingState(ComputerManagerService.this, false);
        }
    }

    public final ComputerManagerBinder binder = new ComputerManagerBinder();

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; startPolling and
     * onUnbind skip discovery calls while it is null.
     */
    public DiscoveryService.DiscoveryBinder discoveryBinder;
    /**
     * The connection object is also the monitor that waitForReady waits on.
     */
    public final ServiceConnection discoveryServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            synchronized (discoveryServiceConnection) {
                DiscoveryService.DiscoveryBinder privateBinder =
                        (DiscoveryService.DiscoveryBinder) binder;
                // The listener is attached before the binder is published and waiters are woken.
                privateBinder.setListener(createDiscoveryListener());
                discoveryBinder = privateBinder;

                discoveryServiceConnection.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            discoveryBinder = null;
        }
    };

    public IdentityManager idManager;
    /**
     * Closed by releaseLocalDatabaseReference when dbRefCount drops to zero.
     */
    public ComputerDatabaseManager dbManager;
    /**
     * onCreate sets it to 1 as the service's own reference and onDestroy releases that one; every
     * other user adds one through getLocalDatabaseReference, which refuses once the count has
     * reached 0.
     */
    public final AtomicInteger dbRefCount = new AtomicInteger(0);

    /**
     * Tracked hosts, one entry per UUID; iterate or modify it only while synchronized on this
     * list.
     */
    public final LinkedList<PollingTuple> pollingTuples = new LinkedList<>();
    public ConnectivityManager.NetworkCallback networkCallback;

    /**
     * The single listener; startPolling replaces it and onUnbind clears it.
     */
    public ComputerManagerListener listener = null;
    /**
     * Number of runPoll calls in their network phase; waitForPollingStopped waits for it to reach
     * 0.
     */
    public final AtomicInteger activePolls = new AtomicInteger(0);

    /**
     * Polling threads exit when this is false; set by startPolling and cleared by onUnbind.
     */
    public boolean pollingActive = false;
    /**
     * Serializes populateExternalAddress calls that bind the whole process to another network.
     */
    public final Lock defaultNetworkLock = new ReentrantLock();

    /**
     * Keyed by host UUID; this map's monitor also guards the two maps below.
     */
    public final Map<String, SessionBillingManager> activeBillingManagers = new HashMap<>();
    /**
     * Token of the latest startGameSessionBilling call per host, compared by identity.
     */
    public final Map<String, Object> billingStartRequests = new HashMap<>();
    /**
     * Session of the latest start per host, used by stopGameSessionBilling to ignore stops from
     * other sessions.
     */
    public final Map<String, StreamSessionApi.Session> billingStartSessions = new HashMap<>();

    /**
     * Polls a host and decides what to record, returning true when a state was recorded and
     * reported. A failed poll marks the host OFFLINE only for a new host or after enough failures
     * in a row; otherwise it returns false so the caller retries. Every early return releases the
     * database reference taken on entry.
     */
    private boolean runPoll(ComputerDetails details,
                            boolean newPc, int pollAttempts) throws InterruptedException {
        // Poll the machine
        if (!getLocalDatabaseReference()) {
            return false;
        }

        // Check if we should consider this offline
        boolean considerOffline = false;
        if (details.state == ComputerDetails.State.UNKNOWN) {
            // Running the first time, so wait 2 failed polls before becoming offline
            final int MIGRATION_MAX_RETRIES = 2;
            // pollAttempts counts the failures before this one, so a host in UNKNOWN goes OFFLINE
            // on its third failure in a row and any other host on its eleventh; triggerPoll passes
            // 0, so its failures never mark a host offline.
            if (pollAttempts >= MIGRATION_MAX_RETRIES) {
                considerOffline = true;
            }
        } else {
            // Subsequent polls allow 10 failed poll attempts
            final int NORMAL_MAX_RETRIES = 10;
            if (pollAttempts >= NORMAL_MAX_RETRIES) {
                considerOffline = true;
            }
        }

        // Track active polls so waitForPollingStopped() can wait for them
        activePolls.incrementAndGet();
        try {
            if (!pollComputer(details)) {
                if (newPc || considerOffline) {
                    // Mark the machine as offline
                    details.state = ComputerDetails.State.OFFLINE;
                } else {
                    // Give it another chance
                    releaseLocalDatabaseReference();
                    return false;
                }
            }
        } catch (InterruptedException e) {
            // The reference is released before rethrowing, since the code after the try is
            // skipped.
            releaseLocalDatabaseReference();
            throw e;
        } finally {
            // Allow other polling requests to go through
            activePolls.decrementAndGet();
        }

        handleGameSessionChange(details);

        // Persist the new state if online
        if (details.state == ComputerDetails.State.ONLINE) {
            // Only an ONLINE result is written: a known host's record is merged, a new host is
            // stored as is, and an unknown host that is not being added is dropped.
            ComputerDetails existingDetails = dbManager.getComputerByUUID(details.uuid);

            if (newPc || existingDetails != null) {
                if (existingDetails != null) {
                    // Merge the new details into the existing record
                    String rawAppList = existingDetails.rawAppList;
                    existingDetails.update(details);

                    if (details.rawAppList == null && rawAppList != null) {
                        // The new details don't contain the app list, so preserve the cached one
                        existingDetails.rawAppList = rawAppList;
                    }

                    dbManager.updateComputer(existingDetails);
                }
                else {
                    // Use the details verbatim if they're not already present in the database
                    try {
                        // For LAN PCs without a remote address, look up the
                        // external address via STUN.
                        if (details.remoteAddress == null &&
                                InetAddress.getByName(details.activeAddress.address).isSiteLocalAddress()) {
                            // A host on a site-local address with no remote address gets one from
                            // STUN before its first save; a host name that cannot be resolved
                            // skips the lookup.
                            populateExternalAddress(details);
                        }
                    } catch (UnknownHostException ignored) {}

                    dbManager.updateComputer(details);
                }
            }
            else {
                // We don't know about this PC yet and we're not trying to add it
                releaseLocalDatabaseReference();
                // The polling thread counts this false as a failed poll.
                return false;
            }
        }

        // Don't notify for newly added PCs that didn't come online
        if (!newPc || details.state == ComputerDetails.State.ONLINE) {
            // Notify the listener
            ComputerManagerListener listener = this.listener;
            if (listener != null) {
                listener.notifyComputerUpdated(details);
            }
        }

        releaseLocalDatabaseReference();
        return true;
    }

    public final void handleGameSessionChange(ComputerDetails details) {

    }
    /**
     * Fetches the user's config on a new thread and applies it to AppConfig, then runs onComplete
     * on that same thread in every path, including no prefs, no login and request failure, so
     * onComplete never runs on the caller's thread.
     */
    private void fetchAndApplyUserConfig(Runnable onComplete) {
        new Thread(() -> {
            SharedPreferences prefs = getSecurePrefs(ComputerManagerService.this);
            if (prefs == null) {
                if (onComplete != null) onComplete.run();
                return;
            }
            int userId = prefs.getInt("user_id", -1);
            String authToken = prefs.getString("auth_token", null);

            if (userId == -1 || authToken == null) {
                Log.e("fetchAndApplyUserConfig", "Cannot fetch config, user not logged in.");
                if (onComplete != null) onComplete.run();
                return;
            }

            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://billing.example/api/v1/wallet/config");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + authToken);

                int responseCode = conn.getResponseCode();
                String responseBody = readResponse(conn);

                if (responseCode == 200) {
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    if (jsonResponse.getBoolean("success")) {
                        JSONObject data = jsonResponse.getJSONObject("data");
                        AppConfig.getInstance().updateFromJSON(data);
                    }
                }

            } catch (Exception e) {
                Log.e("fetchAndApplyUserConfig", "Exception fetching game config", e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                if (onComplete != null) onComplete.run();
            }
        }).start();
    }
    /**
     * Creates, without starting, the loop thread for one host. It polls under the host's
     * networkLock so triggerPoll and app-list requests do not overlap, counts consecutive failures
     * for runPoll's offline rule, records the last success time and sleeps five seconds between
     * polls.
     */
    private Thread createPollingThread(final PollingTuple tuple) {
        Thread t = new Thread() {
            @Override
            public void run() {
                // Keep a count of the failed requests in a row. We'll
                // wait a little longer to return an offline status to
                // tolerate traffic spikes and isolated packet loss.
                int pollFailures = 0;

                // The loop ends when interrupted, when polling is stopped, or when the entry's
                // thread field no longer names this thread because it was replaced or cleared.
                while (!isInterrupted() && pollingActive && tuple.thread == this) {
                    try {
                        synchronized (tuple.networkLock) {
                            if (!runPoll(tuple.computer, false, pollFailures)) {
                                LimeLog.warning(tuple.computer.name + " is offline (try " + pollFailures + ")");
                                pollFailures++;
                            } else {
                                // Reset failure count
                                pollFailures = 0;

                                tuple.lastSuccessfulPollMs = SystemClock.elapsedRealtime();
                            }
                        }
                        //noinspection BusyWait
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        };
        t.setName("Polling thread for " + tuple.computer.name);
        return t;
    }

    /**
     * Stops discovery and every polling thread, clearing each entry's thread so startPolling
     * creates fresh ones, and drops the listener. Returning false means onRebind is not called on
     * a later bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (discoveryBinder != null) {
            discoveryBinder.stopDiscovery();
        }

        // Stop any outstanding polling operations
        pollingActive = false;
        synchronized (pollingTuples) {
            for (PollingTuple tuple : pollingTuples) {
                if (tuple.thread != null) {
                    tuple.thread.interrupt();
                    tuple.thread = null;
                }
            }
        }

        listener = null;

        return false;
    }

    /**
     * Finds the host's public address with a STUN query on the standard port 3478 and stores it as
     * remoteAddress with a guessed external port. While a VPN is active the query must leave
     * through another network, so the process is bound, under defaultNetworkLock, to the first
     * non-cellular, non-VPN network that accepts the binding, and unbound afterwards. If no such
     * network binds, nothing is looked up.
     */
    private void populateExternalAddress(ComputerDetails details) {
        boolean onDefaultNetwork = false;
        boolean needsReResolution = NetHelper.isActiveNetworkVpn(this);
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);

        // While a VPN is active, the STUN resolution must be done on an underlying network
        // to ensure we get the correct external address.
        if (needsReResolution) {
            defaultNetworkLock.lock();

            // Bind to the first network that is neither cellular nor a VPN
            for (Network net : connMgr.getAllNetworks()) {
                NetworkCapabilities netCaps = connMgr.getNetworkCapabilities(net);
                if (netCaps != null && !netCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                    !netCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    boolean bound;

                    // Switch to this network for the address resolution
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        bound = connMgr.bindProcessToNetwork(net);
                    } else {
                        // Before API 23 the process default network is set through the static
                        // call.
                        bound = ConnectivityManager.setProcessDefaultNetwork(net);
                    }

                    if (bound) {
                        onDefaultNetwork = true;
                        break;
                    }
                }
            }
        }

        // Only resolve the external address if we managed to bind to such a network
        if (!needsReResolution || onDefaultNetwork) {
            String stunHostname = "stun.moonlight-stream.org";
            String stunResolved = NvConnection.findExternalAddressForMdns(stunHostname, 3478);
            // A failed lookup leaves remoteAddress unchanged.
            if (stunResolved != null) {
                details.remoteAddress = new ComputerDetails.AddressTuple(stunResolved, details.guessExternalPort());
            }
        }

        // Unbind from the network
        if (onDefaultNetwork) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                connMgr.bindProcessToNetwork(null);
            } else {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
        }

        // Unlocked only when it was locked above.
        if (needsReResolution) {
            defaultNetworkLock.unlock();
        }
    }

    /**
     * Turns each mDNS result into a details object with its IPv4 and IPv6 addresses, looking up a
     * public address for IPv4 hosts, and tries to add it with addComputerBlocking on the
     * callback's thread.
     */
    private MdnsDiscoveryListener createDiscoveryListener() {
        return new MdnsDiscoveryListener() {

            @Override
            public void notifyComputerAdded(MdnsComputer computer) {
                ComputerDetails details = new ComputerDetails();

                if (computer.getLocalAddress() != null) {
                    details.localAddress = new ComputerDetails.AddressTuple(computer.getLocalAddress().getHostAddress(), computer.getPort());

                    // For IPv4 LAN PCs, look up the external address via STUN.
                    if (computer.getLocalAddress() instanceof Inet4Address) {
                        populateExternalAddress(details);
                    }
                }

                if (computer.getIpv6Address() != null) {
                    details.ipv6Address = new ComputerDetails.AddressTuple(computer.getIpv6Address().getHostAddress(), computer.getPort());
                }

                try {
                    if (!addComputerBlocking(details)) {
                        LimeLog.warning("Auto-discovered PC failed to respond: " + details);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void notifyDiscoveryFailure(Exception e) {
                LimeLog.severe("mDNS discovery failed");
                e.printStackTrace();
            }
        };
    }

    /**
     * Merges a host into pollingTuples by UUID. A new host's details object becomes the entry; a
     * known host keeps its existing object, updated in place so holders of it see the change, with
     * its cached app list kept when the new details lack one. A polling thread is started only
     * while polling is active.
     */
    private void addTuple(ComputerDetails details) {
        PollingTuple existingTuple = null;
        synchronized (pollingTuples) {
            for (PollingTuple tuple : pollingTuples) {
                // Check if this is the same computer
                if (tuple.computer.uuid.equals(details.uuid)) {
                    existingTuple = tuple;
                    break;
                }
            }

            if (existingTuple == null) {
                // Create a new entry
                PollingTuple tuple = new PollingTuple(details, null);
                if (pollingActive) {
                    // The thread is created before the entry is added and started after, both
                    // under the list lock.
                    tuple.thread = createPollingThread(tuple);
                }
                pollingTuples.add(tuple);
                if (tuple.thread != null) {
                    tuple.thread.start();
                }
            }
            else {
                String rawAppList = existingTuple.computer.rawAppList;

                // Transfer state from the old object
                existingTuple.computer.update(details);

                // Transfer the app list because it is not preserved
                if (details.rawAppList == null && rawAppList != null) {
                    existingTuple.computer.rawAppList = rawAppList;
                }

                // Start a polling thread for this machine if one is not running
                if (pollingActive && existingTuple.thread == null) {
                    existingTuple.thread = createPollingThread(existingTuple);
                    existingTuple.thread.start();
                }
            }
        }
    }

    /**
     * Test network connectivity to a computer with the given details.
     */
    public boolean addComputerBlocking(ComputerDetails fakeDetails) throws InterruptedException {
        // pollComputer fills in the UUID, which is then used to copy the stored server certificate
        // and cached app list from a tracked entry. runPoll with newPc true marks a failed poll
        // OFFLINE and stores a first ONLINE result. Only an ONLINE host is tracked and reported as
        // added.
        if (pollComputer(fakeDetails)) {
            // See if we have serverinfo for this machine
            synchronized (pollingTuples) {
                for (PollingTuple tuple : pollingTuples) {
                    if (tuple.computer.uuid.equals(fakeDetails.uuid)) {
                        // Copy the server info
                        fakeDetails.serverCert = tuple.computer.serverCert;

                        if (fakeDetails.rawAppList == null) {
                            fakeDetails.rawAppList = tuple.computer.rawAppList;
                        }

                        break;
                    }
                }
            }

            // Do a proper poll to get its initial state
            runPoll(fakeDetails, true, 0);
        }

        if (fakeDetails.state == ComputerDetails.State.ONLINE) {
            // Got a successful poll
            LimeLog.info("New PC ("+fakeDetails.name+") is UUID "+fakeDetails.uuid);

            // Track the PC for polling
            addTuple(fakeDetails);
            return true;
        }
        else {
            return false;
        }
    }

    public void removeComputer(ComputerDetails computer) {
        // Does nothing once the database is closed.
        if (!getLocalDatabaseReference()) {
            return;
        }

        // Delete hosts from database
        dbManager.deleteComputer(computer);

        synchronized (pollingTuples) {
            for (PollingTuple tuple : pollingTuples) {
                // Breaking right after the removal keeps the list's iterator from being used
                // again.
                if (tuple.computer.uuid.equals(computer.uuid)) {
                    if (tuple.thread != null) {
                        tuple.thread.interrupt();
                        tuple.thread = null;
                    }

                    pollingTuples.remove(tuple);
                    break;
                }
            }
        }

        releaseLocalDatabaseReference();
    }

    public void removeAllComputers() {
        if (!getLocalDatabaseReference()) {
            return;
        }

        List<ComputerDetails> computers;

        try {
            // The list is read and the reference released before removeComputer runs, which takes
            // its own reference for each host.
            computers = dbManager.getAllComputers();
        } finally {
            // Ensure the database reference is released if the call above throws
            releaseLocalDatabaseReference();
        }

        if (computers != null) {
            // Remove each computer
            for (ComputerDetails computer : computers) {
                removeComputer(computer);
            }
        }
    }

    /**
     * Deletes the computer from the database, stops polling it and removes its cached app list.
     */
    private void deleteComputerDatabase(ComputerDetails computer) {
        // Does what removeComputer does and then removes the cached app list file; called when a
        // regular user's session ends.
        if (computer == null) return;

        Log.i("ComputerManagerService", "Deleting computer database for: " + computer.name);

        if (!getLocalDatabaseReference()) {
            Log.e("ComputerManagerService", "Failed to get DB ref for deletion");
            return;
        }

        // Delete host from database
        dbManager.deleteComputer(computer);

        // Stop polling and remove from in-memory list
        synchronized (pollingTuples) {
            for (PollingTuple tuple : pollingTuples) {
                if (tuple.computer.uuid.equals(computer.uuid)) {
                    if (tuple.thread != null) {
                        tuple.thread.interrupt();
                        tuple.thread = null;
                    }
                    pollingTuples.remove(tuple);
                    break;
                }
            }
        }

        releaseLocalDatabaseReference();

        // Also delete app list cache file
        try {
            CacheHelper.openCacheFileForOutput(getCacheDir(), "applist", computer.uuid).close();
            // A failed delete is only logged.
            if (!CacheHelper.deleteCacheFile(getCacheDir(), "applist", computer.uuid)) {
                Log.w("ComputerManagerService", "Failed to delete applist cache for " + computer.uuid);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Polls one host's app list on its own thread while the host is ONLINE and PAIRED, storing the
     * raw list in the database and notifying the listener. It retries every two seconds until a
     * list arrives, then every 30 seconds, and pollNow wakes it early.
     */
    public class ApplistPoller {
        public Thread thread;
        public final ComputerDetails computer;
        public final Object pollEvent = new Object();
        public boolean receivedAppList = false;

        public ApplistPoller(ComputerDetails computer) {
            this.computer = computer;
        }

        public void pollNow() {
            // Trigger the poll event
            synchronized (pollEvent) {
                // Wakes the thread waiting in waitPollingDelay; only the poller thread waits on
                // pollEvent, so notify reaches it.
                pollEvent.notify();
            }
        }

        /**
         * Finds the entry whose networkLock the request must share; null for a host that is not
         * tracked.
         */
        private PollingTuple getPollingTuple(ComputerDetails computer) {
            synchronized (pollingTuples) {
                for (PollingTuple tuple : pollingTuples) {
                    if (computer.uuid.equals(tuple.computer.uuid)) {
                        return tuple;
                    }
                }

                return null;
            }
        }

        /**
         * Returns false when interrupted or after stop() has cleared or interrupted the thread,
         * which ends the loop.
         */
        private boolean waitPollingDelay() {
            try {
                synchronized (pollEvent) {
                    if (receivedAppList) {
                        // If the app list has been received, we'll wait the full poll delay
                        pollEvent.wait(30000);
                    }
                    else {
                        // Otherwise, we'll retry much sooner. This will allow us to recover
                        // quickly if the poll during pairing fails due to the PC being busy.
                        pollEvent.wait(2000);
                    }
                }
            } catch (InterruptedException ignored) {
                return false;
            }

            return thread != null && !thread.isInterrupted();
        }

        public void start() {
            thread = new Thread() {
                @Override
                public void run() {
                    while (!isInterrupted()) {
                        // Only online and paired PCs can return their app list
                        if (computer.state == ComputerDetails.State.ONLINE &&
                                computer.pairState == PairingManager.PairState.PAIRED) {
                            doAppListPoll();
                        }

                        // Wait for a polling delay or an event
                        if (!waitPollingDelay()) {
                            // Break on interruption
                            break;
                        }
                    }
                }

                private void doAppListPoll() {
                    LimeLog.info("Polling app list for "+computer.name);

                    try {
                        // A host without a tracked entry is skipped, leaving appList null.
                        PollingTuple tuple = getPollingTuple(computer);
                        String appList = null;
                        if (tuple != null) {
                            synchronized (tuple.networkLock) {
                                appList = NvHTTP.getContentString(computer.activeAddress,
                                        computer.httpsPort, idManager.getUniqueId(),
                                        computer.serverCert, PlatformBinding.getCryptoProvider(ComputerManagerService.this),
                                        NvHTTP.FUNCTION_APPLIST);
                            }
                        }

                        if (appList != null && !appList.isEmpty()) {
                            LimeLog.info("Applist for " + computer.name + " is: " + appList);

                            computer.rawAppList = appList;
                            dbManager.updateComputer(computer);

                            // After the first list the wait grows from two to 30 seconds.
                            receivedAppList = true;

                            if (listener != null) {
                                listener.notifyComputerUpdated(computer);
                            }
                        } else {
                            LimeLog.warning("Null app list received from " + computer.name);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException ignored) {} // Thread termination
                }
            };
            thread.setName("App list polling thread for "+computer.name);
            thread.start();
        }

        /**
         * Clearing thread also makes waitPollingDelay return false if the thread misses the
         * interrupt.
         */
        public void stop() {
            if (thread != null) {
                thread.interrupt();
                thread = null;
            }
        }
    }

    /**
     * Adds a reference for the caller, who must release it; refuses once the count is 0, since the
     * database has been closed by then.
     */
    private boolean getLocalDatabaseReference() {
        if (dbRefCount.get() == 0) {
            return false;
        }

        dbRefCount.incrementAndGet();
        return true;
    }

    private void releaseLocalDatabaseReference() {
        // The last release closes the database.
        if (dbRefCount.decrementAndGet() == 0) {
            dbManager.close();
        }
    }

    /**
     * Updates details in place from the address that won, including activeAddress; returns false
     * and leaves details unchanged when none answered.
     */
    private boolean pollComputer(ComputerDetails details) throws InterruptedException {
        LimeLog.info("Starting parallel poll for " + details.name + " (" +
                details.localAddress + ", " +
                details.remoteAddress + ", " +
                details.manualAddress + ", " +
                details.ipv6Address + ")");

        ComputerDetails newDetails = parallelPollPc(details);
        LimeLog.info("Parallel poll for " + details.name + " returned address: " +
                (newDetails != null ? newDetails.activeAddress : "null"));
        if (newDetails != null) {
            details.update(newDetails);
            return true;
        }

        return false;
    }

    /**
     * Queries one address for the host's details. The known HTTPS port is reused only for an
     * ONLINE host whose active address has the same port, and 0 is passed otherwise; fast polling
     * is used only for the active address of an ONLINE host. Network and parse errors, or a reply
     * without a UUID, give null.
     */
    private ComputerDetails tryPollIp(ComputerDetails originalDetails, ComputerDetails.AddressTuple address) {
        try {
            NvHTTP http = new NvHTTP(address,
                    originalDetails.state == ComputerDetails.State.ONLINE &&
                            originalDetails.activeAddress != null &&
                            address.port == originalDetails.activeAddress.port ?
                            originalDetails.httpsPort : 0, idManager.getUniqueId(),
                    originalDetails.serverCert, PlatformBinding.getCryptoProvider(ComputerManagerService.this));
            boolean fastPollingSetting = originalDetails.state == ComputerDetails.State.ONLINE &&
                    address.equals(originalDetails.activeAddress);
            ComputerDetails details = http.getComputerDetails(fastPollingSetting);
            if (details.uuid != null) {
                return details;
            } else {
                LimeLog.severe("Polling returned no UUID!");
            }
        } catch (IOException | XmlPullParserException ignored) {}

        return null;
    }

    /**
     * Starts a poll thread for the address unless it is null or already taken by an earlier tuple
     * in this round; such a tuple is marked complete with no result at once. If the manual address
     * equals the local one, only the local tuple polls it.
     */
    private void startParallelPollThread(final ParallelPollTuple tuple, final HashSet<ComputerDetails.AddressTuple> uniqueAddresses) {
        if (tuple.address != null && uniqueAddresses.add(tuple.address)) {
            (tuple.pollingThread = new Thread() {
                @Override
                public void run() {
                    ComputerDetails returnedDetails = tryPollIp(tuple.existingDetails, tuple.address);
                    synchronized (tuple) {
                        tuple.complete = true;
                        tuple.returnedDetails = returnedDetails;
                        tuple.notify();
                    }
                }
            }).setName("Parallel Poll - "+tuple.address+" - "+tuple.existingDetails.name);
            tuple.pollingThread.start();
        }
        else {
            tuple.complete = true;
            tuple.returnedDetails = null;
        }
    }

    /**
     * All addresses are polled at once but results are taken in a fixed order, local, manual,
     * remote, IPv6, and the first non-null wins. A later address that answers first still waits
     * for every earlier one to fail: if remote answers quickly while local times out, remote is
     * returned only after local's timeout. The winner's activeAddress is set to the address that
     * answered.
     */
    private ComputerDetails parallelPollPc(ComputerDetails details) throws InterruptedException {
        ParallelPollTuple localTuple = new ParallelPollTuple(details.localAddress, details);
        ParallelPollTuple manualTuple = new ParallelPollTuple(details.manualAddress, details);
        ParallelPollTuple remoteTuple = new ParallelPollTuple(details.remoteAddress, details);
        ParallelPollTuple ipv6Tuple = new ParallelPollTuple(details.ipv6Address, details);
        HashSet<ComputerDetails.AddressTuple> uniqueAddresses = new HashSet<>();

        // Kick off polling of all addresses at once
        startParallelPollThread(localTuple, uniqueAddresses);
        startParallelPollThread(manualTuple, uniqueAddresses);
        startParallelPollThread(remoteTuple, uniqueAddresses);
        startParallelPollThread(ipv6Tuple, uniqueAddresses);

        try {
            // Return the first successful result
            synchronized (localTuple) {
                while (!localTuple.complete) {
                    localTuple.wait();
                }
                if (localTuple.returnedDetails != null) {
                    localTuple.returnedDetails.activeAddress = localTuple.address;
                    return localTuple.returnedDetails;
                }
            }
            synchronized (manualTuple) {
                while (!manualTuple.complete) {
                    manualTuple.wait();
                }
                if (manualTuple.returnedDetails != null) {
                    manualTuple.returnedDetails.activeAddress = manualTuple.address;
                    return manualTuple.returnedDetails;
                }
            }
            synchronized (remoteTuple) {
                while (!remoteTuple.complete) {
                    remoteTuple.wait();
                }
                if (remoteTuple.returnedDetails != null) {
                    remoteTuple.returnedDetails.activeAddress = remoteTuple.address;
                    return remoteTuple.returnedDetails;
                }
            }
            synchronized (ipv6Tuple) {
                while (!ipv6Tuple.complete) {
                    ipv6Tuple.wait();
                }
                if (ipv6Tuple.returnedDetails != null) {
                    ipv6Tuple.returnedDetails.activeAddress = ipv6Tuple.address;
                    return ipv6Tuple.returnedDetails;
                }
            }
        } finally {
            // Interrupt all polling threads immediately when we return
            localTuple.interrupt();
            manualTuple.interrupt();
            remoteTuple.interrupt();
            ipv6Tuple.interrupt();
        }

        // All methods failed
        return null;
    }

    /**
     * Binds discovery, creates the identity and database managers, sets the service's own database
     * reference, and loads every saved host as an entry without a polling thread, since
     * pollingActive is still false. On API 24 and up a default-network callback resets every host
     * to UNKNOWN when a network appears and to OFFLINE when it is lost, notifying the listener
     * each time.
     */
    @Override
    public void onCreate() {
        // Bind to the discovery service
        bindService(new Intent(this, DiscoveryService.class),
                discoveryServiceConnection, Service.BIND_AUTO_CREATE);

        // Init managers
        idManager = new IdentityManager(this);
        dbManager = new ComputerDatabaseManager(this);
        // The service's own reference, released in onDestroy; it lets the
        // getLocalDatabaseReference call below succeed.
        dbRefCount.set(1);

        // Add tuples for each saved PC, but don't start polling yet
        if (getLocalDatabaseReference()) {
            for (ComputerDetails computer : dbManager.getAllComputers()) {
                addTuple(computer);
            }
            releaseLocalDatabaseReference();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Monitor for network changes to invalidate our PC state
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        LimeLog.info("Resetting PC state for new available network");
                        synchronized (pollingTuples) {
                            for (PollingTuple tuple : pollingTuples) {
                                tuple.computer.state = ComputerDetails.State.UNKNOWN;
                                if (listener != null) {
                                    listener.notifyComputerUpdated(tuple.computer);
                                }
                            }
                        }
                    }

                    @Override
                    public void onLost(Network network) {
                        LimeLog.info("Offlining PCs due to network loss");
                        synchronized (pollingTuples) {
                            for (PollingTuple tuple : pollingTuples) {
                                tuple.computer.state = ComputerDetails.State.OFFLINE;
                                if (listener != null) {
                                    listener.notifyComputerUpdated(tuple.computer);
                                }
                            }
                        }
                    }
                };

                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);
                connMgr.registerDefaultNetworkCallback(networkCallback);
            }
        }
    }

    /**
     * Stops every billing manager and clears the start maps under their lock, then releases the
     * service's database reference, so the database closes once running polls release theirs.
     */
    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);
            connMgr.unregisterNetworkCallback(networkCallback);
        }

        if (discoveryBinder != null) {
            unbindService(discoveryServiceConnection);
        }

        synchronized (activeBillingManagers) {
            for (SessionBillingManager manager : activeBillingManagers.values()) {
                manager.stop();
            }
            activeBillingManagers.clear();
            billingStartRequests.clear();
            billingStartSessions.clear();
        }

        releaseLocalDatabaseReference();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Reads the body from the error stream for status 400 and above and from the input stream
     * otherwise; a missing stream or an empty body gives "".
     */
    public static String readResponse(HttpURLConnection conn) throws IOException {
        InputStream stream = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (stream == null) return "";
        try (java.util.Scanner s = new java.util.Scanner(stream, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /**
     * Opens the encrypted preferences holding user_id and auth_token with an AES-256-GCM master
     * key; returns null if the key or file cannot be opened, and callers treat null as having no
     * credentials.
     */
    public static SharedPreferences getSecurePrefs(Context context) {
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            return EncryptedSharedPreferences.create(
                    context,
                    "amnyar_secure_prefs",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            Log.e("ComputerManagerService", "Failed to get secure prefs", e);
            return null;
        }
    }
}
