/*
 * Runs every wallet read on one worker thread. amnRefresh reads the token and user id from the
 * sign-in store, picks the payment id and queues amnFollow, which calls AmnWalletPaymentApi and
 * posts each result to the main looper. Before it runs, each post is checked again against the
 * generation, the closed flag and the current token and user id, so answers from an older request
 * or account are dropped. After amnClose the executor is shut down, and later refreshes return at
 * once.
 */
package com.belmera.cloud.utils;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Follows a wallet top-up payment: reads its status (and the balance) off the main thread and reports
 * them on it. A pending payment's id is remembered in the sign-in store until the payment is finished.
 * Answers are dropped once the signed-in account changed, or after amnPause/amnClose.
 */
public final class AmnWalletPaymentMonitor {
    public interface AmnListener {
        void amnOnBalance(double balance);

        /** finished is false for PENDING and true for SUCCESS, FAILED and CANCELED. */
        void amnOnStatus(String status, boolean finished);

        void amnOnError(String message);
    }

    private static final String AMN_PENDING_PAYMENT_KEY = "amn_pending_payment_id";
    private static final long AMN_FOLLOW_INTERVAL_MS = 3000L;

    public final AmnListener amnListener;
    /**
     * The instance that makes every balance and status call for this monitor.
     */
    public final AmnWalletPaymentApi amnApi = new AmnWalletPaymentApi();
    public final ExecutorService amnExecutor = Executors.newSingleThreadExecutor();
    public final Handler amnMainHandler = new Handler(Looper.getMainLooper());
    /** Raised by every refresh, pause and close; a worker whose generation is old reports nothing. */
    public volatile int amnGeneration;
    /**
     * Once set by amnClose it is never cleared, so a closed monitor stays closed.
     */
    public volatile boolean amnClosed;

    public AmnWalletPaymentMonitor(AmnListener amnListener) {
        this.amnListener = amnListener;
    }

    public static String amnStatusMessage(String status) {
        // null is treated as "", so it and any unknown status get the default message.
        switch (status == null ? "" : status) {
            case "SUCCESS": return "پرداخت با موفقیت انجام شد و کیف پول شما شارژ شد .";
            case "FAILED": return "پرداخت ناموفق بود . در صورت کسر مبلغ ، تا ۷۲ ساعت به حساب شما باز می گردد .";
            case "CANCELED": return "پرداخت لغو شد .";
            case "PENDING": return "پرداخت در حال بررسی است . لطفا کمی صبر کنید .";
            default: return "وضعیت پرداخت نامشخص است .";
        }
    }

    /** Keeps the id of a payment about to open in the browser. Called on a worker thread. */
    public static void amnRemember(SharedPreferences prefs, long paymentId) {
        // The id is stored as text, and commit writes it synchronously before returning.
        prefs.edit().putString(AMN_PENDING_PAYMENT_KEY, String.valueOf(paymentId)).commit();
    }

    public void amnRefresh(SharedPreferences prefs, long paymentId, boolean reportBalance) {
        // Never follows: only one status read is made.
        amnRefresh(prefs, paymentId, reportBalance, false);
    }

    /**
     * Reads the balance (with reportBalance) and the status of paymentId, or of the remembered payment when it
     * is 0. With followUntilFinished the payment was just paid in the browser: the server is asked to check
     * it again, and its status is read until it is finished.
     */
    public void amnRefresh(SharedPreferences prefs, long paymentId, boolean reportBalance, boolean followUntilFinished) {
        // Raised before the early returns, so even a refresh that ends up doing nothing stops
        // earlier workers from reporting.
        int generation = ++amnGeneration;
        if (amnClosed || prefs == null) return;
        String token = prefs.getString("auth_token", null);
        int userId = prefs.getInt("user_id", -1);
        // Signed out, meaning no token or a negative user id: nothing is read.
        if (token == null || userId < 0) return;
        // A paymentId of 0 or less falls back to the remembered one. The status loop in amnFollow
        // runs only if the id it ends up with is above 0; otherwise only the balance can be
        // reported.
        long id = paymentId > 0L ? paymentId
                : AmnWalletPaymentApi.amnReadPaymentId(prefs.getString(AMN_PENDING_PAYMENT_KEY, null));
        amnExecutor.execute(() -> amnFollow(prefs, token, userId, id, reportBalance, followUntilFinished, generation));
    }

    public void amnPause() {
        // Drops pending reports, and a follow loop ends at its next check, but a request already
        // in progress is not interrupted.
        amnGeneration++;
    }

    public void amnClose() {
        amnClosed = true;
        amnGeneration++;
        // shutdownNow interrupts a follow loop while it sleeps; the loop then restores the
        // interrupt flag and ends.
        amnExecutor.shutdownNow();
    }

    private boolean amnCurrent(SharedPreferences prefs, String token, int userId, int generation) {
        // Also false once the user has signed out, or another account has signed in, since the
        // worker started.
        return !amnClosed && generation == amnGeneration && token.equals(prefs.getString("auth_token", null))
                && userId == prefs.getInt("user_id", -1);
    }

    private void amnPost(SharedPreferences prefs, String token, int userId, int generation, Runnable report) {
        amnMainHandler.post(() -> {
            // The check runs on the main thread when the report runs, not when it is posted.
            if (amnCurrent(prefs, token, userId, generation)) report.run();
        });
    }

    private void amnFollow(SharedPreferences prefs, String token, int userId, long paymentId,
                           boolean reportBalance, boolean follow, int generation) {
        try {
            if (reportBalance) {
                double balance = amnApi.amnGetBalance(token);
                amnPost(prefs, token, userId, generation, () -> amnListener.amnOnBalance(balance));
            }
            // Only the first read after returning from the browser asks the server to recheck;
            // later rounds use plain status reads.
            boolean recheck = follow;
            while (paymentId > 0L && amnCurrent(prefs, token, userId, generation)) {
                AmnWalletPaymentApi.AmnStatus status = recheck
                        ? amnApi.amnRecheckStatus(token, paymentId) : amnApi.amnGetStatus(token, paymentId);
                recheck = false;
                boolean finished = !"PENDING".equals(status.amnStatus);
                // Checked again after the network call, which may have taken long.
                if (!amnCurrent(prefs, token, userId, generation)) return;
                // Cleared only when the remembered id is this payment, so a newer remembered
                // payment is kept.
                if (finished && String.valueOf(paymentId).equals(prefs.getString(AMN_PENDING_PAYMENT_KEY, null))) {
                    prefs.edit().remove(AMN_PENDING_PAYMENT_KEY).commit();
                }
                amnPost(prefs, token, userId, generation, () -> {
                    amnListener.amnOnStatus(status.amnStatus, finished);
                    // After a success the balance comes from the status reply, with no separate
                    // balance call.
                    if ("SUCCESS".equals(status.amnStatus)) amnListener.amnOnBalance(status.amnWalletBalance);
                });
                // Without follow, one read ends the loop. With follow, a PENDING status is read
                // again every 3000 ms until it changes.
                if (finished || !follow) return;
                Thread.sleep(AMN_FOLLOW_INTERVAL_MS);
            }
        } catch (IOException e) {
            // A failed balance read also skips the status read, because both are in one try block.
            amnPost(prefs, token, userId, generation, () -> amnListener.amnOnError(e.getMessage()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
