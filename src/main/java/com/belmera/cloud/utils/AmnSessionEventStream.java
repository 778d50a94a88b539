/*
 * Keeps one long-lived HTTP request for a server-sent event stream open on a background daemon
 * thread and passes selected events to a listener. start() launches the worker once. run() repeats
 * four steps (connect, validate, readEvents, then a randomized sleep) until the closed flag is
 * set, the server answers 401/403, or the thread is interrupted. close() sets that flag, cancels
 * the call in flight under connectionLock, and interrupts the worker so a pending sleep ends too.
 */
package com.belmera.cloud.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Maintains one SSE stream of session events on a daemon worker thread.
 * The connection reconnects with capped jittered back-off and ends when
 * close() is called, when the server answers 401/403, or when the worker is interrupted.
 * Its dedicated client uses a finite read idle timeout.
 */
public final class AmnSessionEventStream implements AutoCloseable {
    /**
     * Called from readEvents, which run() invokes on the worker thread rather than on the caller
     * of start().
     */
    public interface Listener { void onEvent(String event, String data); }

    /**
     * The 45-second read timeout makes a silent stream fail with an IOException, which run()
     * handles like any other drop. Because connection retry is off, reconnects happen only through
     * run's own back-off loop.
     */
    public static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .build();
    public final Request request;
    public final Listener listener;
    public final Random random = new Random();
    public final Object connectionLock = new Object();
    public Call currentCall;
    public Thread worker;
    /**
     * volatile so the worker sees a close() made on another thread between reads and loop
     * iterations.
     */
    public volatile boolean closed;

    public AmnSessionEventStream(String url, String accessToken, Listener listener) {
        request = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + accessToken)
                .header("Accept", "text/event-stream")
                .header("Cache-Control", "no-cache")
                .build();
        this.listener = listener;
    }

    public synchronized void start() {
        // A second start(), or a start() after close(), does nothing, so an instance cannot be
        // restarted.
        if (closed || worker != null) return;
        (worker = new Thread(this::run, "AmnSessionEventStream")).setDaemon(true);
        worker.start();
    }

    public final void run() {
        int attempts = 0;
        while (!closed) {
            Call call = CLIENT.newCall(request);
            // Checking closed and publishing the call under the same lock that close() takes means
            // a racing close either cancels this call or makes the loop exit before executing it.
            synchronized (connectionLock) {
                if (closed) break;
                currentCall = call;
            }
            long openedAt = 0L;
            try (Response response = call.execute()) {
                // An auth rejection ends the loop with no back-off, since the token is fixed in
                // the prebuilt request.
                if (response.code() == 401 || response.code() == 403) break;
                ResponseBody body = response.body();
                String contentType = response.header("Content-Type", "");
                // A non-2xx code, a missing body or a wrong media type becomes an IOException, so
                // it takes the same retry path as a network failure.
                if (!response.isSuccessful() || body == null
                        || !contentType.toLowerCase(Locale.ROOT).startsWith("text/event-stream")) {
                    throw new IOException("Invalid session event response");
                }
                // Set only after validation, so a failed handshake leaves it 0 and never resets
                // attempts.
                openedAt = System.nanoTime();
                try (BufferedReader reader = new BufferedReader(body.charStream())) {
                    readEvents(reader);
                }
            } catch (IOException | RuntimeException ignored) {
            } finally {
                synchronized (connectionLock) {
                    // Clears only this loop's own call, so a later close() never cancels a
                    // finished one.
                    if (currentCall == call) currentCall = null;
                }
            }
            if (closed) break;
            // A connection that stayed open long enough resets the back-off.
            if (openedAt != 0L && System.nanoTime() - openedAt
                    >= TimeUnit.SECONDS.toNanos(20L)) attempts = 0;
            // The delay doubles per attempt: attempts 0 gives 1000 ms, 3 gives 8000 ms, and 5
            // gives 32000 ms, capped to 30000 ms. attempts itself stops at 5.
            long delay = Math.min(30_000L, 1_000L << Math.min(attempts, 5));
            attempts = Math.min(attempts + 1, 5);
            try {
                // Adds up to a quarter of the delay as jitter, for example 0 to 250 ms on a 1000
                // ms delay.
                Thread.sleep(delay + random.nextInt((int) (delay / 4L) + 1));
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    public final void readEvents(BufferedReader reader) throws IOException {
        StringBuilder data = new StringBuilder();
        String event = "";
        String line;
        boolean firstLine = true;
        // closed is checked again after readLine returns, because a blocking read can finish after
        // close() and its line must not be dispatched.
        while (!closed && (line = reader.readLine()) != null && !closed) {
            if (firstLine && line.startsWith("\uFEFF")) line = line.substring(1);
            firstLine = false;
            if (line.isEmpty()) {
                // A blank line ends an event, and only "ready" or "session_ended" with non-empty
                // data reach the listener. Each data line was stored with a trailing newline,
                // which is trimmed here, so "data: a" then "data: b" yields "a\nb".
                if (data.length() > 0
                        && ("ready".equals(event) || "session_ended".equals(event))) {
                    data.setLength(data.length() - 1);
                    if (!closed) listener.onEvent(event, data.toString());
                }
                data.setLength(0);
                event = "";
                continue;
            }
            if (line.startsWith(":")) continue;
            int separator = line.indexOf(':');
            // A line with no colon is a field name with an empty value. One leading space after
            // the colon is dropped, so "event: ready" gives "ready". Fields other than event and
            // data are ignored.
            String field = separator < 0 ? line : line.substring(0, separator);
            String value = separator < 0 ? "" : line.substring(separator + 1);
            if (value.startsWith(" ")) value = value.substring(1);
            if ("event".equals(field)) event = value;
            else if ("data".equals(field)) data.append(value).append('\n');
            // The data or event name of a single event may not exceed 64 KiB; going past it
            // throws, which ends this connection and leads to a reconnect.
            if (data.length() > 64 * 1024 || event.length() > 64 * 1024) {
                throw new IOException("Session event exceeds size limit");
            }
        }
    }

    @Override
    public void close() {
        closed = true;
        synchronized (connectionLock) {
            if (currentCall != null) currentCall.cancel();
        }
        Thread current;
        synchronized (this) { current = worker; }
        // The interrupt wakes the worker from its back-off sleep, while the cancel above ends a
        // blocked read.
        if (current != null) current.interrupt();
    }
}
