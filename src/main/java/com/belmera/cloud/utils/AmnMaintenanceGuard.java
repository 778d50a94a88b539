/*
 * Watches activity lifecycle callbacks and, while an eligible activity is started, polls the
 * "app-info" endpoint for a maintenance flag. Requests run on the single worker thread and their
 * results are posted back to the main handler. Lifecycle callbacks and those posts read and write
 * all shared fields. When maintenance is enabled for the identity that is still signed in, the
 * guard stores the status, marks the app blocked, starts AmnMaintenanceActivity in a cleared task
 * and finishes every tracked activity. A later amnFinishExit call binds ComputerManagerService,
 * waits for those activities to be destroyed, then closes the user's game session through
 * AmnMaintenanceSessionCloser before closing the app.
 */
package com.belmera.cloud.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.belmera.cloud.ActiveSessionManager;
import com.belmera.cloud.AmnMaintenanceActivity;
import com.belmera.cloud.HomePhoneLoginActivity;
import com.belmera.cloud.SplashActivityNew;
import com.belmera.cloud.computers.ComputerManagerService;
import com.belmera.cloud.utils.AmnMaintenanceAccess.Identity;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/** Polls the server maintenance flag while an eligible activity is visible and closes the app when it is enabled. */
public final class AmnMaintenanceGuard implements Application.ActivityLifecycleCallbacks {
    /**
     * Minimum gap between two requests for the same identity; amnNextCheck is set to the current
     * time plus this value when each request starts.
     */
    private static final long AMN_REFRESH_MS = 15000L;
    /**
     * Longest wait for the service connection; after it, amnBindingTimeout marks binding ready
     * with no binder, so the close goes ahead without stopping billing.
     */
    private static final long AMN_BINDING_WAIT_MS = 3000L;
    /**
     * Redirects and automatic retries are off, so a 3xx reply or a dropped connection becomes an
     * IOException in amnRead instead of being followed or silently repeated; callTimeout caps each
     * whole call at 20 seconds.
     */
    public static final OkHttpClient AMN_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(10L, TimeUnit.SECONDS)
            .callTimeout(20L, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .build();
    /**
     * Process-wide instance set by amnInstall; amnFinishExit closes the app directly when it is
     * still null.
     */
    public static AmnMaintenanceGuard amnInstance;

    public final Application amnApplication;
    public final Handler amnMain = new Handler(Looper.getMainLooper());
    public final ExecutorService amnWorker = Executors.newSingleThreadExecutor();
    /**
     * Activities between onActivityStarted and onActivityStopped, kept in start order so
     * amnVisibleActivity can fall back to the earliest eligible one.
     */
    public final Set<Activity> amnStarted = new LinkedHashSet<>();
    /**
     * Every activity created and not yet destroyed; it is copied into amnClosingActivities when
     * maintenance triggers.
     */
    public final Set<Activity> amnActivities = new LinkedHashSet<>();
    /**
     * Activities that must be destroyed before the session close may start; amnTryCloseSession
     * waits until this set is empty.
     */
    public final Set<Activity> amnClosingActivities = new LinkedHashSet<>();
    public final Runnable amnPoll = this::amnCheck;
    /**
     * Runs only if the service has not connected in time; it marks binding ready while amnBinder
     * is still null so the exit is not blocked.
     */
    public final Runnable amnBindingTimeout = () -> {
        amnBindingReady = true;
        amnTryCloseSession();
    };
    public final ServiceConnection amnServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on ComputerManagerService returning its ComputerManagerBinder from
            // onBind.
            amnBinder = (ComputerManagerService.ComputerManagerBinder) service;
            amnBindingReady = true;
            // Cancels the pending timeout so it cannot fire a second close attempt after the real
            // connection.
            amnMain.removeCallbacks(amnBindingTimeout);
            amnTryCloseSession();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Without a binder, a later close skips cancelling the resting timer and stopping
            // billing.
            amnBinder = null;
        }
    };

    public Activity amnResumed;
    public Activity amnExitActivity;
    public Identity amnLastIdentity;
    public Identity amnClosingIdentity;
    /**
     * Identity whose session close finished while no live exit activity existed; the next
     * amnPrepareCloseSession uses it and finishes immediately instead of closing again.
     */
    public Identity amnFinishedIdentity;
    /**
     * elapsedRealtime deadline before which no new request is sent; 0 forces the next check to go
     * out at once.
     */
    public long amnNextCheck;
    /**
     * Set when a check is dispatched and cleared when its result is posted back, so at most one
     * app-info request is outstanding.
     */
    public boolean amnRequestInFlight;
    public boolean amnExitInFlight;
    public boolean amnServiceBound;
    public boolean amnBindingReady;
    public String amnClosingComputerUuid;
    public ComputerManagerService.ComputerManagerBinder amnBinder;

    public AmnMaintenanceGuard(Application application) {
        amnApplication = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Repeated calls are ignored, so the lifecycle callbacks are registered only once per process.
     */
    public static void amnInstall(Application application) {
        if (amnInstance == null) amnInstance = new AmnMaintenanceGuard(application);
    }

    public static void amnFinishExit(Activity activity) {
        AmnMaintenanceGuard guard = amnInstance;
        if (guard == null) AmnMaintenanceAccess.amnCloseApp(activity);
        else guard.amnPrepareCloseSession(activity);
    }

    /**
     * Prefers the resumed activity when it is still started and eligible, otherwise the first
     * eligible started one; null means polling should stop.
     */
    public final Activity amnVisibleActivity() {
        if (amnResumed != null && amnStarted.contains(amnResumed) && amnEligible(amnResumed)) return amnResumed;
        for (Activity activity : amnStarted) if (amnEligible(activity)) return activity;
        return null;
    }

    /**
     * Finishing or destroyed activities and the splash, phone-login and maintenance screens never
     * drive a check.
     */
    public final boolean amnEligible(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed()
                && !(activity instanceof SplashActivityNew)
                && !(activity instanceof HomePhoneLoginActivity)
                && !(activity instanceof AmnMaintenanceActivity);
    }

    /**
     * Removing the pending poll first keeps at most one queued; nothing is posted while a
     * maintenance close is in progress or no eligible activity is visible.
     */
    public final void amnSchedule(long delay) {
        amnMain.removeCallbacks(amnPoll);
        if (amnClosingIdentity == null && amnVisibleActivity() != null) amnMain.postDelayed(amnPoll, delay);
    }

    public final void amnCheck() {
        if (amnVisibleActivity() == null || amnClosingIdentity != null || amnRequestInFlight) return;
        Identity identity = AmnMaintenanceAccess.amnReadIdentity(amnApplication);
        if (identity == null) return;
        // A changed user id or token resets the throttle, so a fresh login is checked immediately
        // even if the old identity was checked moments ago.
        if (!amnEqual(identity, amnLastIdentity)) amnNextCheck = 0L;
        // Example: a request started at 100000 sets the deadline to 115000; a resume at 106000
        // gives waitMs 9000, so the poll is rescheduled 9 seconds later and no request is sent.
        long waitMs = amnNextCheck - SystemClock.elapsedRealtime();
        if (waitMs > 0L) {
            amnSchedule(waitMs);
            return;
        }
        amnLastIdentity = identity;
        // The deadline is set before the request, so failed checks also wait the full 15 seconds
        // before retrying.
        amnNextCheck = SystemClock.elapsedRealtime() + AMN_REFRESH_MS;
        amnRequestInFlight = true;
        amnWorker.execute(() -> {
            JSONObject body = null;
            try {
                body = amnRead("app-info", identity);
            } catch (IOException exception) {
                Log.w("AmnMaintenance", "Maintenance check unavailable", exception);
            }
            JSONObject response = body;
            amnMain.post(() -> {
                amnRequestInFlight = false;
                // The result is dropped if the signed-in identity changed during the request or
                // success is not literally true; polling then resumes at the remaining time until
                // the deadline.
                if (!AmnMaintenanceAccess.amnSameIdentity(amnApplication, identity)
                        || response == null
                        || !Boolean.TRUE.equals(response.opt("success"))) {
                    amnSchedule(Math.max(0L, amnNextCheck - SystemClock.elapsedRealtime()));
                    return;
                }

                JSONObject data = response.optJSONObject("data");
                JSONObject panel = data == null ? null : data.optJSONObject("maintenance_mode");
                // Only a real JSON boolean counts; a string such as "true" or a missing panel is
                // treated as no answer.
                if (panel == null || !(panel.opt("enabled") instanceof Boolean)) {
                    amnSchedule(Math.max(0L, amnNextCheck - SystemClock.elapsedRealtime()));
                    return;
                }

                boolean enabled = panel.optBoolean("enabled");
                String message = panel.optString("message", "سیستم در حال تعمیر است .");
                // The status is stored for both enabled and disabled results, tied to this
                // identity.
                AmnMaintenanceAccess.amnRememberStatus(amnApplication, identity, enabled, message);
                Activity activity = amnVisibleActivity();
                if (!enabled || activity == null) {
                    amnSchedule(Math.max(0L, amnNextCheck - SystemClock.elapsedRealtime()));
                    return;
                }

                // The closing identity is set before the maintenance screen starts, so amnSchedule
                // stops polling and onActivityStarted finishes any other activity that starts
                // meanwhile.
                amnFinishedIdentity = null;
                amnClosingIdentity = identity;
                // The active computer id is captured now because the close later needs it for
                // billing, after active-session state may have changed.
                amnClosingComputerUuid = ActiveSessionManager.getActiveComputerUUID(amnApplication);
                // Snapshots every live activity; the session close waits until each one has been
                // destroyed.
                amnClosingActivities.addAll(amnActivities);
                AmnMaintenanceAccess.amnMarkBlocked(amnApplication);
                amnMain.removeCallbacks(amnPoll);
                activity.startActivity(new Intent(activity, AmnMaintenanceActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                // Iterates a copy so that onActivityDestroyed removing entries from the set cannot
                // break the loop.
                for (Activity stale : new LinkedHashSet<>(amnClosingActivities)) {
                    if (!stale.isDestroyed()) stale.finish();
                }
            });
        });
    }

    /**
     * Blocking GET with the user's bearer token, run only on amnWorker; a non-2xx status, missing
     * body or non-JSON body all become IOException, so callers handle a single failure type.
     */
    public final JSONObject amnRead(String action, Identity identity) throws IOException {
        Request request = new Request.Builder()
                .url("https://portal.example/api/amncloud/v1/" + action)
                .header("Authorization", "Bearer " + identity.authToken)
                .header("Cache-Control", "no-cache")
                .build();
        try (Response response = AMN_CLIENT.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) throw new IOException("HTTP " + response.code());
            try {
                return new JSONObject(body.string());
            } catch (JSONException exception) {
                throw new IOException("Invalid maintenance response", exception);
            }
        }
    }

    /**
     * If an earlier close already completed, that identity is used and no second close runs;
     * otherwise the exit activity is recorded and the service is bound once.
     */
    public final void amnPrepareCloseSession(Activity activity) {
        if (amnFinishedIdentity != null) {
            Identity identity = amnFinishedIdentity;
            amnFinishedIdentity = null;
            amnFinishActivity(activity, identity);
            return;
        }
        amnExitActivity = activity;
        if (!amnServiceBound) {
            amnServiceBound = amnApplication.bindService(new Intent(amnApplication, ComputerManagerService.class),
                    amnServiceConnection, Context.BIND_AUTO_CREATE);
            // Example: bindService returns false, so binding counts as ready at once and the close
            // runs without a binder; returning true waits for onServiceConnected or the 3-second
            // timeout.
            amnBindingReady = !amnServiceBound;
            if (amnServiceBound) amnMain.postDelayed(amnBindingTimeout, AMN_BINDING_WAIT_MS);
        }
        amnTryCloseSession();
    }

    public final void amnTryCloseSession() {
        // Called from prepare, service connection, timeout and every activity destruction, so
        // whichever of the three conditions is met last starts the close.
        if (amnExitActivity != null && amnBindingReady && amnClosingActivities.isEmpty()) {
            amnCloseSession(amnExitActivity);
        }
    }

    /**
     * Resets all binding state and the exit activity, so the next amnPrepareCloseSession binds
     * again from scratch.
     */
    public final void amnUnbind() {
        amnMain.removeCallbacks(amnBindingTimeout);
        if (amnServiceBound) amnApplication.unbindService(amnServiceConnection);
        amnServiceBound = false;
        amnBindingReady = false;
        amnBinder = null;
        amnExitActivity = null;
    }

    public final void amnCloseSession(Activity activity) {
        // Blocks duplicate closes when several triggers arrive while one is already running.
        if (amnExitInFlight) return;
        Identity identity = amnClosingIdentity;
        // With no closing identity, or after the user has changed, no session is touched and the
        // app simply returns to the splash screen.
        if (identity == null || !AmnMaintenanceAccess.amnSameIdentity(amnApplication, identity)) {
            amnClosingIdentity = null;
            amnUnbind();
            activity.startActivity(new Intent(activity, SplashActivityNew.class));
            activity.finish();
            return;
        }
        amnExitInFlight = true;
        amnWorker.execute(() -> {
            StreamSessionApi.Session closed = null;
            try {
                closed = AmnMaintenanceSessionCloser.amnClose(identity.userId, identity.authToken,
                        new AmnMaintenanceSessionCloser.Actions() {
                            // These callbacks let the closer abort between steps if the account
                            // signs out or the stored session changes.
                            @Override public boolean sameAccount() {
                                return AmnMaintenanceAccess.amnSameIdentity(amnApplication, identity);
                            }
                            @Override public boolean ownsSession(StreamSessionApi.Session session) {
                                return StreamSessionApi.isCurrent(amnApplication, session);
                            }
                            @Override public JSONObject readStatus() throws IOException {
                                return amnRead("user/status", identity);
                            }
                            @Override public void releaseIdle(StreamSessionApi.Session session) throws IOException {
                                StreamSessionApi.releaseIfIdle(session);
                            }
                            @Override public void terminate(StreamSessionApi.Session session) throws IOException {
                                StreamSessionApi.terminate(session);
                            }
                            @Override public void quit(StreamSessionApi.Session session) throws IOException {
                                StreamSessionApi.status(session, "quit", null, false);
                            }
                        });
            } catch (IOException exception) {
                // A failure leaves closed null, so the local billing stop and session clearing
                // below are skipped.
                Log.e("AmnMaintenance", "Maintenance session close was not confirmed", exception);
            }

            StreamSessionApi.Session confirmed = closed;
            amnMain.post(() -> {
                // Local state is cleared only when the closer returned a terminated session that
                // is still current for the same identity.
                if (AmnMaintenanceAccess.amnSameIdentity(amnApplication, identity)
                        && confirmed != null
                        && StreamSessionApi.isCurrent(amnApplication, confirmed)) {
                    if (amnBinder != null) {
                        amnBinder.cancelRestingTimer();
                        if (amnClosingComputerUuid != null) {
                            amnBinder.stopGameSessionBilling(amnClosingComputerUuid, true, true, confirmed);
                        }
                    }
                    ActiveSessionManager.clearActiveSession(amnApplication);
                    StreamSessionApi.clear(amnApplication, confirmed);
                }
                amnExitInFlight = false;
                amnClosingIdentity = null;
                // Captured before amnUnbind, which sets amnExitActivity to null.
                Activity current = amnExitActivity;
                amnUnbind();
                // If the exit activity is already gone, the identity is kept so the next
                // amnFinishExit call can finish straight away.
                if (current == null || current.isFinishing() || current.isDestroyed()) {
                    amnFinishedIdentity = identity;
                } else {
                    amnFinishActivity(current, identity);
                }
            });
        });
    }

    /**
     * The app is closed only for the identity that was closed; if another user is now signed in,
     * that user goes back to the splash screen.
     */
    public final void amnFinishActivity(Activity activity, Identity identity) {
        if (AmnMaintenanceAccess.amnSameIdentity(amnApplication, identity)) {
            AmnMaintenanceAccess.amnCloseApp(activity);
        } else {
            activity.startActivity(new Intent(activity, SplashActivityNew.class));
            activity.finish();
        }
    }

    /**
     * Two nulls count as equal; otherwise both the user id and the token must match, which assumes
     * authToken is non-null.
     */
    public static boolean amnEqual(Identity first, Identity second) {
        return first == second || first != null && second != null
                && first.userId == second.userId && first.authToken.equals(second.authToken);
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { amnActivities.add(activity); }

    @Override public void onActivityStarted(Activity activity) {
        // Starting any screen other than the maintenance screen discards a remembered finished
        // close.
        if (!(activity instanceof AmnMaintenanceActivity)) amnFinishedIdentity = null;
        // During a close for the still-signed-in identity, any other activity that starts is
        // finished and added to the wait set instead of being tracked for polling.
        if (amnClosingIdentity != null && !(activity instanceof AmnMaintenanceActivity)
                && AmnMaintenanceAccess.amnSameIdentity(amnApplication, amnClosingIdentity)) {
            amnClosingActivities.add(activity);
            activity.finish();
            return;
        }
        // The first start after every activity had stopped clears the throttle, so returning to
        // the foreground checks immediately.
        if (amnStarted.isEmpty()) amnNextCheck = 0L;
        amnStarted.add(activity);
        amnSchedule(0L);
    }

    /**
     * Each resume asks for an immediate poll; amnCheck still applies the deadline throttle.
     */
    @Override public void onActivityResumed(Activity activity) { amnResumed = activity; amnSchedule(0L); }
    @Override public void onActivityPaused(Activity activity) { if (amnResumed == activity) amnResumed = null; }

    @Override public void onActivityStopped(Activity activity) {
        amnStarted.remove(activity);
        if (amnResumed == activity) amnResumed = null;
        // Polling stops once no activity is started.
        if (amnStarted.isEmpty()) amnMain.removeCallbacks(amnPoll);
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    /**
     * Destruction also performs the stop cleanup; removing the activity from the closing set may
     * satisfy the last condition for the session close.
     */
    @Override public void onActivityDestroyed(Activity activity) {
        onActivityStopped(activity);
        amnActivities.remove(activity);
        amnClosingActivities.remove(activity);
        amnTryCloseSession();
    }
}
