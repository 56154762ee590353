/*
 * Measures foreground time for a page identified by a server token and reports it in whole seconds
 * through a sender. Elapsed time is the stored total plus the time since started while in the
 * foreground, capped at 24 hours. A main-looper handler flushes every 10 seconds while in the
 * foreground, and flush skips a token/second pair it has already sent. snapshot and restore carry
 * the token and elapsed time across activity recreation.
 */
package ru.prinelin.mobile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;

import org.json.JSONObject;

final class NativeVisits implements AutoCloseable {
  private final LongSupplier clock;
  private final BiConsumer<String, Integer> sender;
  /**
   * An empty token means nothing is tracked, so flush and schedule do nothing.
   */
  private String token = "";
  private String sentToken = "";
  private int sentSeconds = -1;
  private long total, started;
  private boolean foreground, closed;
  private Handler handler;
  private ExecutorService executor;
  /**
   * Flushes and then re-posts itself, which gives the 10-second heartbeat.
   */
  private final Runnable tick = () -> { flush(); schedule(); };

  /**
   * Without a handler, schedule does nothing, so time is reported only through explicit calls.
   */
  NativeVisits(LongSupplier clock, BiConsumer<String, Integer> sender) {
    this.clock = clock; this.sender = sender;
  }

  NativeVisits(NativeTransport transport) {
    this.clock = SystemClock::elapsedRealtime;
    this.handler = new Handler(Looper.getMainLooper());
    // Single worker; when the queue is full the oldest pending pulse is dropped.
    this.executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
        new ArrayBlockingQueue<>(2),
        new ThreadPoolExecutor.DiscardOldestPolicy());
    // A failed pulse is ignored, and the next flush sends the newer total.
    this.sender = (current, seconds) -> executor.execute(() -> {
      try { transport.pulse(current, seconds); } catch (Exception ignored) { }
    });
  }

  void open(JSONObject response) {
    // A null response or a missing token gives ""; a token longer than 1500 characters is also
    // treated as empty.
    String next = response == null ? "" : response.optString("token");
    if (next.length() > 1500) next = "";
    if (closed || next.equals(token)) return;
    // The first flush reports the final seconds for the old token. Then the count resets, and the
    // second flush sends 0 for the new token.
    flush(); token = next; total = 0; started = clock.getAsLong();
    flush(); schedule();
  }
  void resume() { if (closed || foreground) return; foreground = true; started = clock.getAsLong(); flush(); schedule(); }
  /**
   * The total is frozen before foreground is cleared; otherwise elapsed would drop the current
   * run.
   */
  void pause() { if (closed || !foreground) return; total = elapsed(); foreground = false; flush(); if (handler != null) handler.removeCallbacks(tick); }
  /**
   * Example: total 5000, foreground, started 1000 and clock 4500 give 8500 ms, which is reported
   * as 8 seconds.
   */
  private long elapsed() { return Math.min(86_400_000L, total + (foreground ? Math.max(0, clock.getAsLong() - started) : 0)); }
  void flush() {
    if (closed || token.isEmpty()) return;
    int seconds = (int) (elapsed() / 1000);
    if (token.equals(sentToken) && seconds == sentSeconds) return;
    sentToken = token; sentSeconds = seconds; sender.accept(sentToken, seconds);
  }
  private void schedule() { if (handler == null) return; handler.removeCallbacks(tick); if (!closed && foreground && !token.isEmpty()) handler.postDelayed(tick, 10_000); }
  Bundle snapshot() { Bundle out = new Bundle(); out.putString("token", token); out.putLong("elapsed", elapsed()); return out; }
  /**
   * foreground is left unchanged, and the restored time is clamped to 0 through 24 hours.
   */
  void restore(Bundle in) { if (in == null) return; String saved = in.getString("token", ""); if (saved.length() > 1500) return; token = saved; total = Math.max(0, Math.min(86_400_000L, in.getLong("elapsed"))); started = clock.getAsLong(); }
  /**
   * pause runs first so the final seconds go out before closed blocks flush. shutdown still lets
   * queued pulses run.
   */
  @Override public void close() { if (!closed) { pause(); closed = true; if (handler != null) handler.removeCallbacks(tick); if (executor != null) executor.shutdown(); } }
}
