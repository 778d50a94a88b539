/*
 * Keeps a persistent queue of wallet operations (cost deductions and coin additions) as a JSON
 * array under one SharedPreferences key and replays them to an HTTP API until the server confirms
 * each one. addTransaction and removeTransaction edit the stored array under a shared lock.
 * retryPendingTransactions snapshots the array, sends each due entry through sendHttpRequest on a
 * background thread with backoff, then merges the outcome into whatever is stored by then. Every
 * entry carries a user_id, and an instance only acts on entries of its own user, so several users
 * can share the store.
 */
package com.belmera.cloud.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingTransactionManager {

    private static final String TAG = "PendingTransaction";
    private static final String PREFS_NAME = "pending_transactions_prefs";
    private static final String PENDING_TX_KEY = "pending_transactions";
    /**
     * Base delay in milliseconds for the first retry, doubled per recorded failure until
     * MAX_RETRY_DELAY_MS caps it.
     */
    private static final long RETRY_DELAY_MS = 1000;
    private static final long MAX_RETRY_DELAY_MS = 60000;

    public final SharedPreferences sharedPreferences;
    /**
     * A single thread, so retry passes queued on one instance run one after another and never
     * overlap each other.
     */
    public final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    public final Context appContext;
    /**
     * Static, so every instance in the process serializes reads and writes of the one shared
     * preferences key, including instances for different users.
     */
    public static final Object lock = new Object();

    public final String userId;
    public final String authToken;

    public enum TransactionType {
        DEDUCT_COST, ADD_COIN
    }

    public PendingTransactionManager(@NonNull Context context, @NonNull String userId, @NonNull String authToken) {
        this.sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.userId = userId;
        this.authToken = authToken;
        this.appContext = context.getApplicationContext();
    }

    @Nullable
    public String addMinuteTransaction(@NonNull String minuteId) {
        return addTransaction(TransactionType.DEDUCT_COST, minuteId);
    }

    @Nullable
    public final String addTransaction(@NonNull TransactionType type, @Nullable String minuteId) {
        // The minute id doubles as the transaction id, which makes repeat calls for the same
        // minute idempotent; without one, a random UUID gives each call a fresh entry.
        final String idToUse = (minuteId != null) ? minuteId : UUID.randomUUID().toString();

        try {
            synchronized (lock) {
                JSONArray transactions = getStoredTransactions();

                for (int i = 0; i < transactions.length(); i++) {
                    JSONObject existingTx = transactions.getJSONObject(i);
                    if (idToUse.equals(existingTx.optString("id")) && userId.equals(existingTx.optString("user_id"))) {
                        // An entry with this id for this user already exists, so no second one is
                        // added; the id is returned only if re-saving the unchanged array
                        // succeeds, otherwise null.
                        return saveTransactions(transactions) ? idToUse : null;
                    }
                }

                JSONObject newTransaction = new JSONObject();
                newTransaction.put("id", idToUse);
                newTransaction.put("type", type.name());
                newTransaction.put("user_id", userId);
                if (minuteId != null) {
                    newTransaction.put("minute_id", minuteId);
                }
                newTransaction.put("timestamp", System.currentTimeMillis());
                newTransaction.put("retry_count", 0);
                // A last_attempt of 0 means never tried, which lets the next retry pass send this
                // entry at once without waiting on backoff.
                newTransaction.put("last_attempt", 0);

                transactions.put(newTransaction);
                // commit() has to succeed before the id is returned, so callers never receive an
                // id for an entry that was not persisted.
                if (!saveTransactions(transactions)) {
                    Log.e(TAG, "Unable to persist pending transaction: " + idToUse);
                    return null;
                }
            }
            Log.i(TAG, "Added pending transaction: " + idToUse + " of type: " + type);
            return idToUse;
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create and store a new pending transaction", e);
            return null;
        }
    }

    /**
     * Rebuilds the array without the entries whose id and user_id both match; entries of other
     * users with the same id stay. The save result is not checked, and the log line is written
     * even when nothing matched.
     */
    public void removeTransaction(@NonNull String transactionId) {
        try {
            synchronized (lock) {
                JSONArray transactions = getStoredTransactions();
                JSONArray updatedTransactions = new JSONArray();

                for (int i = 0; i < transactions.length(); i++) {
                    JSONObject tx = transactions.getJSONObject(i);
                    if (!(tx.optString("id").equals(transactionId) && userId.equals(tx.optString("user_id", "")))) {
                        updatedTransactions.put(tx);
                    }
                }

                saveTransactions(updatedTransactions);
            }
            Log.i(TAG, "Removed pending transaction: " + transactionId);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to remove pending transaction", e);
        }
    }

    /**
     * Returns immediately; the work runs later on networkExecutor, and any exception inside it
     * ends that pass after logging.
     */
    public void retryPendingTransactions() {
        if (userId == null || authToken == null) {
            Log.w(TAG, "Cannot retry transactions without user credentials.");
            return;
        }

        if (!isNetworkAvailable()) {
            Log.d(TAG, "Network unavailable. Skip retry.");
            return;
        }

        networkExecutor.submit(() -> {
            try {
                JSONArray transactions;
                synchronized (lock) {
                    transactions = getStoredTransactions();
                    // The snapshot is written back before any request is made; if that write fails
                    // the whole pass is dropped and nothing is sent.
                    if (transactions.length() > 0 && !saveTransactions(transactions)) {
                        Log.e(TAG, "Unable to persist pending transactions before retry");
                        return;
                    }
                }

                if (transactions.length() == 0) {
                    Log.d(TAG, "No pending transactions to retry.");
                    return;
                }

                Log.i(TAG, "Retrying " + transactions.length() + " pending transactions...");
                boolean modified = false;
                Set<String> completedTransactionIds = new HashSet<>();
                long now = System.currentTimeMillis();

                for (int i = 0; i < transactions.length(); i++) {
                    JSONObject tx = transactions.getJSONObject(i);
                    String id = tx.optString("id", "");
                    // Entries of other users and entries whose type no longer parses are skipped,
                    // and they stay stored unchanged.
                    if (!userId.equals(tx.optString("user_id", ""))) {
                        continue;
                    }
                    TransactionType type;
                    try {
                        type = TransactionType.valueOf(tx.optString("type", ""));
                    } catch (Exception ignored) {
                        continue;
                    }
                    int retryCount = tx.optInt("retry_count", 0);
                    long last = tx.optLong("last_attempt", 0L);
                    // Exponential backoff with random jitter, capped at MAX_RETRY_DELAY_MS. The product
                    // is taken in double, whose cast to long stops at Long.MAX_VALUE instead of overflowing.
                    long delay = Math.min(MAX_RETRY_DELAY_MS, (long) (Math.pow(2, Math.max(0, retryCount)) * RETRY_DELAY_MS));
                    delay += (long) (Math.random() * 250);

                    // Skips an entry still inside its backoff window. Example: retry_count 2 gives
                    // 4000 ms plus up to 249 ms of jitter, so an entry last tried 3000 ms ago
                    // waits. Entries never tried (last of 0) and entries whose last_attempt lies
                    // in the future, as after a clock change, are sent now.
                    if (last > 0 && now >= last && (now - last) < delay) {
                        continue;
                    }
                    // Stamped before the request, so a slow or failing call still counts as an
                    // attempt for the next backoff check.
                    tx.put("last_attempt", System.currentTimeMillis());

                    // Entries created without a minute id yield null here, which makes
                    // sendHttpRequest send the transaction id as session_id.
                    String refId = tx.optString("minute_id", null);
                    boolean success = sendHttpRequest(type, id, refId);

                    if (success) {
                        completedTransactionIds.add(id);
                        modified = true;
                    } else {
                        // Each failure raises retry_count by one, doubling the next wait until the
                        // cap is reached.
                        tx.put("retry_count", ++retryCount);
                        modified = true;
                    }
                }

                // The network calls ran outside the lock, so the stored array is read again here
                // to keep entries added or removed meanwhile. Confirmed entries of this user are
                // dropped; for entries evaluated in this pass the larger retry_count and
                // last_attempt of the stored and evaluated copies is kept. Entries added during
                // the pass are kept as stored.
                if (modified || !completedTransactionIds.isEmpty()) {
                    synchronized (lock) {
                        JSONArray currentTransactions = getStoredTransactions();
                        JSONArray remainingTransactions = new JSONArray();

                        for (int i = 0; i < currentTransactions.length(); i++) {
                            JSONObject tx = currentTransactions.getJSONObject(i);
                            String currentId = tx.optString("id", "");
                            if (completedTransactionIds.contains(currentId) && userId.equals(tx.optString("user_id", ""))) {
                                continue;
                            }
                            for (int j = 0; j < transactions.length(); j++) {
                                JSONObject evaluated = transactions.getJSONObject(j);
                                if (userId.equals(tx.optString("user_id", "")) && currentId.equals(evaluated.optString("id", "")) && userId.equals(evaluated.optString("user_id", ""))) {
                                    int maxRetry = Math.max(tx.optInt("retry_count", 0), evaluated.optInt("retry_count", 0));
                                    long maxLastAttempt = Math.max(tx.optLong("last_attempt", 0L), evaluated.optLong("last_attempt", 0L));
                                    tx.put("retry_count", maxRetry);
                                    tx.put("last_attempt", maxLastAttempt);
                                    break;
                                }
                            }
                            remainingTransactions.put(tx);
                        }
                        saveTransactions(remainingTransactions);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while retrying pending transactions", e);
            }
        });
    }

    public final boolean sendHttpRequest(TransactionType type, String transactionId, String minuteId) {
        HttpURLConnection conn = null;
        JSONObject requestBody = new JSONObject();
        try {
            // The body carries one key only: minute_id when a reference is present, otherwise the
            // transaction id as session_id.
            if (minuteId != null) {
                requestBody.put("minute_id", minuteId);
            } else {
                requestBody.put("session_id", transactionId);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to build payload for transaction: " + transactionId, e);
            return false;
        }

        // DEDUCT_COST goes to the deduct endpoint; every other type, which is ADD_COIN, goes to
        // the add-coins endpoint.
        String endpoint = (type == TransactionType.DEDUCT_COST)
                ? "https://wallet-api.example/api/service/v1/wallet/deduct"
                : "https://wallet-api.example/api/service/v1/wallet/add-coins";

        try {
            URL url = new URL(endpoint);
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Authorization", "Bearer " + authToken);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // A chunk length of 0 selects the default chunk size, so the body is streamed without
            // a Content-Length header.
            conn.setChunkedStreamingMode(0);

            try (OutputStream os = conn.getOutputStream();
                 OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
                writer.write(requestBody.toString());
                writer.flush();
            }

            // Success needs both status 200 and a JSON body with success set to true; any other
            // status, a body reporting failure, unparsable JSON or an exception all return false,
            // which the caller counts as a failed attempt.
            int responseCode = conn.getResponseCode();
            String responseBody = readResponse(conn);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject json = new JSONObject(responseBody);
                    boolean pendingSuccess = json.optBoolean("success", false);
                    if (pendingSuccess) {
                        Log.i(TAG, "HTTP request successful for transaction: " + transactionId);
                        return true;
                    }
                    Log.e(TAG, "API reported failure for transaction " + transactionId + ": " + json.optString("message"));
                } catch (JSONException jsonError) {
                    Log.e(TAG, "Invalid JSON response for transaction " + transactionId + ": " + responseBody);
                }
            } else {
                Log.e(TAG, "HTTP request failed for transaction " + transactionId + " with code: " + responseCode);
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception during HTTP request for transaction: " + transactionId, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return false;
    }

    public final JSONArray getStoredTransactions() {
        // A missing key reads as an empty array; unparsable stored text also yields an empty
        // array, which the next save overwrites.
        String json = sharedPreferences.getString(PENDING_TX_KEY, "[]");
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            Log.e(TAG, "Could not parse stored transactions, returning empty array.", e);
            return new JSONArray();
        }
    }

    public final boolean saveTransactions(JSONArray transactions) {
        // commit() writes synchronously and returns false when the write fails, which lets callers
        // react to persistence errors.
        return sharedPreferences.edit().putString(PENDING_TX_KEY, transactions.toString()).commit();
    }

    public final String readResponse(HttpURLConnection conn) throws IOException {
        InputStream is;
        // getInputStream throws for error status codes, so the error stream is read instead; that
        // stream can be null, giving an empty string, which later fails JSON parsing.
        try { is = conn.getInputStream(); } catch (IOException e) { is = conn.getErrorStream(); }
        if (is == null) return "";
        String encoding = conn.getContentEncoding();
        // The body is decompressed here only when the server reports gzip encoding, matching the
        // Accept-Encoding header the request sets.
        if (encoding != null && "gzip".equalsIgnoreCase(encoding)) is = new GZIPInputStream(is);
        InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = reader.read(buf)) != -1) sb.append(buf, 0, n);
        reader.close();
        return sb.toString();
    }

    public final boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as connected, so the retry goes ahead and any
        // network failure surfaces in the HTTP attempt instead.
        if (cm == null) return true;
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }
}
