/*
 * Keeps a cached runtime bundle fresh by polling an HTTP endpoint, and serves policy evaluations
 * from whatever bundle that cache holds. start() creates a scheduler that runs a self-rescheduling
 * poll task and an optional incident-file poller. Each poll goes through refresh(), which gives
 * concurrent callers one shared future, runs doRefresh() (HEAD, then conditional GET, then parse)
 * off-thread, and then updates failure counters, status listeners and update listeners. Failures
 * set an exponential backoff in nextRetryAtMs, which the poll loop waits out before fetching
 * again. Burst mode shortens the poll interval until burstUntil passes; refreshNow(true), an
 * environment flag or the incident file turn it on.
 */
package com.garvelor.sdk.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garvelor.sdk.engine.PolicyEngine;
import com.garvelor.sdk.engine.PolicyEngineFactory;
import com.garvelor.sdk.errors.HttpException;
import com.garvelor.sdk.http.GpHttpClient;
import com.garvelor.sdk.types.BundleMeta;
import com.garvelor.sdk.types.Decision;
import com.garvelor.sdk.types.DecisionWithTrace;
import com.garvelor.sdk.types.RefreshResult;
import com.garvelor.sdk.types.RuntimeBundleV1;
import com.garvelor.sdk.types.RuntimeCache;
import com.garvelor.sdk.types.RuntimeStatus;
import com.garvelor.sdk.types.Target;
import com.garvelor.sdk.types.TraceOptions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Runtime client with burst-aware polling, incident mode hooks,
 * single-flight refresh, and staged health monitoring.
 */
public final class RuntimeClient<TBundle> {
  /**
   * Shared by bundle and incident-file parsing; unknown JSON properties are ignored instead of
   * failing the read.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private final RuntimeClientConfig cfg;
  private final GpHttpClient http;
  private final PolicyEngine engine;

  /**
   * Meta and parsed bundle travel together as one value that is replaced whole, so a reader never
   * pairs the meta of one fetch with the bundle of another.
   */
  private final AtomicReference<RuntimeCache<TBundle>> cache = new AtomicReference<>(RuntimeCache.empty());
  private final AtomicBoolean running = new AtomicBoolean(false);
  /**
   * Only ever set to true in this class, so status leaves WarmingUp for good after the first valid
   * bundle, even if a later fetch stores an invalid one.
   */
  private final AtomicBoolean hasValidBundle = new AtomicBoolean(false);

  private final AtomicInteger consecutiveFailures = new AtomicInteger(0);
  private final AtomicReference<LastError> lastError = new AtomicReference<>();
  /**
   * Epoch millis before which no poll may fetch; 0 means no backoff is pending.
   */
  private final AtomicLong nextRetryAtMs = new AtomicLong(0);

  /**
   * Epoch millis when the burst window ends; 0 or a past time means no burst.
   */
  private final AtomicLong burstUntil = new AtomicLong(0);
  private volatile long burstPollMs;

  private final List<Consumer<RefreshResult.Changed<TBundle>>> updateListeners = new CopyOnWriteArrayList<>();
  private final List<Consumer<RuntimeStatus>> statusListeners = new CopyOnWriteArrayList<>();

  private ScheduledExecutorService scheduler;
  private ScheduledFuture<?> pollerTask;
  private ScheduledFuture<?> incidentPollerTask;

  private final AtomicBoolean refreshInFlight = new AtomicBoolean(false);
  /**
   * Future shared by all callers of the refresh now running, or null when none is running.
   */
  private final AtomicReference<CompletableFuture<RefreshResult<TBundle>>> inFlight = new AtomicReference<>();

  /**
   * Last seen modification time of the incident file; -1 means it has not been read yet.
   */
  private volatile long incidentFileMtimeMs = -1;

  private record LastError(String message, String at) {}

  public RuntimeClient(RuntimeClientConfig cfg) {
    this(cfg, new GpHttpClient(cfg.baseUrl, cfg.runtimeKey,
        Duration.ofMillis(cfg.timeoutMs), cfg.userAgent));
  }

  /**
   * Takes an injected HTTP client; the public constructor builds one from the config's base URL,
   * key, timeout and user agent.
   */
  RuntimeClient(RuntimeClientConfig cfg, GpHttpClient http) {
    this.cfg = cfg;
    this.http = http;
    this.burstPollMs = cfg.burstPollMs;

    // The engine reads the bundle from the cache on each call, so evaluations pick up a new bundle
    // as soon as it is stored. A cached body that is not a RuntimeBundleV1 reads as no bundle.
    this.engine = PolicyEngineFactory.EngineOpts.builder(
            () -> this.cache.get().bundle() instanceof RuntimeBundleV1 b ? b : null)
        .validateContext(cfg.validateContext)
        .contextPolicy(cfg.contextPolicy)
        .parseCustomEffect(cfg.parseCustomEffect)
        .traceDefaults(cfg.traceDefaults)
        .traceSink(cfg.onDecisionTrace)
        .traceSinkAsync(cfg.onDecisionTraceAsync)
        .traceQueueMax(cfg.traceQueueMax)
        .dropPolicy(cfg.traceDropPolicy)
        .onTraceSinkError(cfg.onTraceError)
        .build();
  }

  // ─── Public API ────────────────────────────────────────

  public Decision evaluate(Target target, Map<String, Object> context) {
    return engine.evaluate(target, context);
  }

  public DecisionWithTrace evaluateWithTrace(Target target, Map<String, Object> context, TraceOptions options) {
    return engine.evaluateWithTrace(target, context, options);
  }

  public CompletableFuture<Void> flushTraces() {
    return engine.flushTraces();
  }

  /**
   * Before the first successful fetch this is RuntimeCache.empty().
   */
  public RuntimeCache<TBundle> getCached() {
    return cache.get();
  }

  public RuntimeStatus getStatus() {
    int failures = consecutiveFailures.get();
    // Degraded wins over the other states: with degradeAfterFailures = 3, a third failure in a row
    // reports Degraded even while a valid bundle is cached. A success resets the count to 0.
    if (failures >= cfg.degradeAfterFailures) {
      LastError le = lastError.get();
      String errMsg = le != null ? le.message() : "unknown";
      String errAt = le != null ? le.at() : Instant.now().toString();
      long retryAt = nextRetryAtMs.get();
      String nextRetry = retryAt > 0 ? Instant.ofEpochMilli(retryAt).toString() : null;
      return new RuntimeStatus.Degraded(failures,
          new RuntimeStatus.Degraded.LastError(errMsg, errAt), nextRetry);
    }
    if (!hasValidBundle.get()) {
      return new RuntimeStatus.WarmingUp();
    }
    return new RuntimeStatus.Ok();
  }

  /**
   * Update listeners see only Changed results, on the thread that completes the refresh; the
   * returned Runnable unsubscribes.
   */
  public Runnable onUpdate(Consumer<RefreshResult.Changed<TBundle>> listener) {
    updateListeners.add(listener);
    return () -> updateListeners.remove(listener);
  }

  public Runnable onStatus(Consumer<RuntimeStatus> listener) {
    statusListeners.add(listener);
    // A new listener gets the current status at once, before any change happens.
    listener.accept(getStatus());
    return () -> statusListeners.remove(listener);
  }

  // ─── Lifecycle ─────────────────────────────────────────

  public void start() {
    if (!running.compareAndSet(false, true)) return;

    // Two threads let the incident-file poller keep running while a poll task blocks in
    // refresh().get().
    scheduler = Executors.newScheduledThreadPool(2, r -> {
      Thread t = new Thread(r, "gp-runtime-client");
      t.setDaemon(true);
      return t;
    });

    // The environment flag is read before the first poll, so a set flag makes that first poll
    // start a burst window; scheduleNext(0) then polls at once.
    applyIncidentFromEnv();
    startIncidentFilePoller();
    scheduleNext(0);
  }

  public void stop() {
    running.set(false);
    if (scheduler != null) {
      // Interrupts a running poll and drops both scheduled tasks; scheduleNext later sees running
      // false and stops rescheduling.
      scheduler.shutdownNow();
      scheduler = null;
    }
  }

  public void warmStart(long timeoutMs, boolean burst) throws Exception {
    // The deadline covers the whole call, the refresh wait included.
    long deadline = System.currentTimeMillis() + timeoutMs;
    applyIncidentFromEnv();

    // Without start(), a one-thread scheduler serves only the incident-file poller. scheduleNext
    // returns early while running is false, so no periodic polling happens.
    if (!running.get()) {
      scheduler = Executors.newScheduledThreadPool(1, r -> {
        Thread t = new Thread(r, "gp-runtime-client");
        t.setDaemon(true);
        return t;
      });
    }
    startIncidentFilePoller();

    Throwable refreshError = null;
    try {
      // A refresh that outlasts timeoutMs ends in a TimeoutException, which is kept as
      // refreshError.
      refreshNow(burst).get(timeoutMs, TimeUnit.MILLISECONDS);
    } catch (ExecutionException e) {
      refreshError = e.getCause();
    } catch (Exception e) {
      refreshError = e;
    }

    // After a failed refresh only a running poller can still fetch a bundle, so without one the
    // wait ends at once.
    while (System.currentTimeMillis() < deadline && (refreshError == null || running.get())) {
      // Checked every 100 ms until the deadline.
      if (bundleIsValid(cache.get().bundle())) {
        hasValidBundle.set(true);
        return;
      }
      try { Thread.sleep(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
    }

    // An interrupt or an expired deadline lands here; the refresh error, if any, becomes the
    // cause.
    if (!bundleIsValid(cache.get().bundle())) {
      throw new RuntimeException("warmStart timeout: no valid runtime bundle received", refreshError);
    }
  }

  public void warmStart() throws Exception {
    warmStart(10000, false);
  }

  // ─── Refresh ───────────────────────────────────────────

  public CompletableFuture<RefreshResult<TBundle>> refreshNow(boolean burst) {
    // Unlike enableBurst, this sets the window outright: with burstDurationMs = 60000 it ends 60 s
    // from now, even if a longer window was active.
    if (burst) {
      burstPollMs = cfg.burstPollMs;
      burstUntil.set(System.currentTimeMillis() + cfg.burstDurationMs);
    }
    return refresh();
  }

  public CompletableFuture<RefreshResult<TBundle>> refreshNow() {
    return refreshNow(false);
  }

  private CompletableFuture<RefreshResult<TBundle>> refresh() {
    // Single-flight: reuse in-progress refresh
    CompletableFuture<RefreshResult<TBundle>> existing = inFlight.get();
    if (existing != null) return existing;

    CompletableFuture<RefreshResult<TBundle>> cf = new CompletableFuture<>();
    // Closes the race in which two callers both saw null: the loser returns the winner's future.
    if (!inFlight.compareAndSet(null, cf)) {
      return inFlight.get();
    }

    // Captured before the fetch so that emitStatusIfNeeded can compare it with the status
    // afterwards.
    RuntimeStatus prevStatus = getStatus();

    // With no executor given, doRefresh runs on the common ForkJoinPool.
    CompletableFuture.supplyAsync(() -> {
      try {
        return doRefresh();
      } catch (Exception ex) {
        throw new CompletionException(ex);
      }
    }).whenComplete((result, err) -> {
      // Cleared before listeners run and before cf completes, so a listener or waiter that calls
      // refresh starts a new fetch instead of receiving this finished future.
      inFlight.set(null);
      if (err != null) {
        Throwable cause = err instanceof CompletionException ? err.getCause() : err;
        markFailure(cause);
        // The future completes even when a listener throws, so a poll waiting on it goes on.
        try {
          emitStatusIfNeeded(prevStatus);
        } finally {
          cf.completeExceptionally(cause);
        }
        return;
      }
      // Resets the failure count and the backoff before the status is compared, so recovering from
      // Degraded emits a new status.
      markSuccess();
      try {
        emitStatusIfNeeded(prevStatus);
        if (result instanceof RefreshResult.Changed<TBundle> changed) {
          for (var l : updateListeners) l.accept(changed);
        }
      } finally {
        cf.complete(result);
      }
    });

    return cf;
  }

  private RefreshResult<TBundle> doRefresh() throws Exception {
    // A null HEAD result counts as unchanged and keeps the cached meta.
    BundleMeta head = http.head();
    if (head == null) {
      return new RefreshResult.Unchanged<>(cache.get().meta());
    }

    BundleMeta currentMeta = cache.get().meta();
    // A matching etag skips the GET and only refreshes the stored meta.
    if (currentMeta != null && head.etag().equals(currentMeta.etag())) {
      cache.updateAndGet(c -> new RuntimeCache<>(head, c.bundle()));
      return new RefreshResult.Unchanged<>(head);
    }

    // Sends the cached etag, if any, so the server can answer 304 and the cached bundle is kept.
    GpHttpClient.GetResult got = http.get(currentMeta != null ? currentMeta.etag() : null);
    if (got.statusCode() == 304) {
      cache.updateAndGet(c -> new RuntimeCache<>(got.meta(), c.bundle()));
      return new RefreshResult.Unchanged<>(got.meta());
    }

    // At most 200 characters of the body go into the exception message.
    if (got.statusCode() >= 400) {
      throw new HttpException("Runtime HTTP error (" + got.statusCode() + "): " +
          got.body().substring(0, Math.min(200, got.body().length())),
          got.statusCode());
    }

    // Parse the response body
    TBundle bundle = null;
    try {
      bundle = (TBundle) parseBundle(got.body());
    } catch (ClassCastException e) {
      // Bundle may not match expected type
      bundle = null;
    }
    // Replaced even when the body did not parse to a bundle; the engine then reads no bundle,
    // while hasValidBundle keeps its earlier value.
    cache.set(new RuntimeCache<>(got.meta(), bundle));

    if (bundleIsValid(bundle)) {
      hasValidBundle.set(true);
    }

    // Every successful non-304 GET yields Changed, valid bundle or not.
    return new RefreshResult.Changed<>(got.meta(), bundle);
  }

  @SuppressWarnings("unchecked")
  private Object parseBundle(String body) throws Exception {
    // Try to parse as an envelope or a raw RuntimeBundleV1
    Object parsed = MAPPER.readValue(body, Object.class);
    if (parsed instanceof Map<?, ?> m) {
      // Envelope: { data: { ... } }
      Object data = m.get("data");
      if (data instanceof Map<?, ?> dm) {
        if (Integer.valueOf(RuntimeBundleV1.EXPECTED_SCHEMA_VERSION).equals(dm.get("schemaVersion"))) {
          return MAPPER.convertValue(dm, RuntimeBundleV1.class);
        }
        // Bundle nested under data.body
        Object nestedBody = dm.get("body");
        if (nestedBody instanceof Map<?, ?> bm
            && Integer.valueOf(RuntimeBundleV1.EXPECTED_SCHEMA_VERSION).equals(bm.get("schemaVersion"))) {
          return MAPPER.convertValue(bm, RuntimeBundleV1.class);
        }
      }
      // Raw RuntimeBundleV1
      if (Integer.valueOf(RuntimeBundleV1.EXPECTED_SCHEMA_VERSION).equals(m.get("schemaVersion"))) {
        return MAPPER.convertValue(m, RuntimeBundleV1.class);
      }
    }
    return parsed;
  }

  // ─── Bundle validation ─────────────────────────────────

  private static boolean isBundleValid(RuntimeBundleV1 b) {
    // Needs all three: non-null, isValid(), and a non-null policies list.
    return b != null && b.isValid() && b.policies() != null;
  }

  private boolean bundleIsValid(Object b) {
    if (b instanceof RuntimeBundleV1 v) return isBundleValid(v);
    return false;
  }

  // ─── Scheduling ────────────────────────────────────────

  // Synchronized: the incident file poller and a finishing poll call this from the two scheduler
  // threads, and each must cancel the task the other scheduled.
  private synchronized void scheduleNext(long delayMs) {
    if (!running.get() || scheduler == null) return;

    // cancel(false) leaves a running poll alone; that poll reschedules itself when it ends, which
    // replaces whatever task is pending.
    if (pollerTask != null) pollerTask.cancel(false);
    pollerTask = scheduler.schedule(() -> {
      // Rechecked on every poll, so a flag set while running keeps extending the burst window.
      applyIncidentFromEnv();

      long retryAt = nextRetryAtMs.get();
      // Still backing off: wait out the rest of the delay without fetching.
      if (retryAt > 0 && System.currentTimeMillis() < retryAt) {
        scheduleNext(Math.max(0, retryAt - System.currentTimeMillis()));
        return;
      }

      try {
        // Blocks this scheduler thread until the fetch ends. Failures are already recorded by
        // markFailure, so they are dropped here.
        refresh().get();
      } catch (Exception ignored) {
      }

      // Read again, so a failure of this fetch sets the backoff for the next poll.
      retryAt = nextRetryAtMs.get();
      long next;
      if (retryAt > 0 && System.currentTimeMillis() < retryAt) {
        next = Math.max(0, retryAt - System.currentTimeMillis());
      } else {
        next = effectivePollMs();
      }
      scheduleNext(next);
    }, delayMs, TimeUnit.MILLISECONDS);
  }

  private long effectivePollMs() {
    // Example: pollMs = 30000 and burstPollMs = 2000 give 2 s polls inside the window and 30 s
    // polls after it.
    return System.currentTimeMillis() < burstUntil.get() ? burstPollMs : cfg.pollMs;
  }

  // ─── Failure / Success ─────────────────────────────────

  private void markSuccess() {
    consecutiveFailures.set(0);
    lastError.set(null);
    nextRetryAtMs.set(0);
  }

  private void markFailure(Throwable err) {
    int failures = consecutiveFailures.incrementAndGet();
    lastError.set(new LastError(
        err.getMessage() != null ? err.getMessage() : "unknown",
        Instant.now().toString()));
    long delay = computeBackoffDelayMs(failures);
    nextRetryAtMs.set(System.currentTimeMillis() + delay);
  }

  /**
   * Example: base 1000, failures 3 gives 1000·2² = 4000, under a max of 30000. Jitter 0.2 gives a
   * delta of 800, so the delay falls uniformly in [3200, 4800). Jitter is clamped to [0, 1]; at 1
   * the delay spans 0 to twice the capped value.
   */
  private long computeBackoffDelayMs(int failures) {
    double exp = cfg.backoffBaseMs * Math.pow(2, Math.max(0, failures - 1));
    double capped = Math.min(cfg.backoffMaxMs, exp);
    double jitter = Math.max(0, Math.min(1, cfg.backoffJitter));
    double delta = capped * jitter;
    double min = Math.max(0, capped - delta);
    double max = capped + delta;
    return (long) (min + Math.random() * (max - min));
  }

  // ─── Status ────────────────────────────────────────────

  private void emitStatusIfNeeded(RuntimeStatus prev) {
    RuntimeStatus next = getStatus();
    // The Degraded key includes the failure count and the message, so each further failure while
    // degraded notifies the listeners again.
    if (!statusKey(prev).equals(statusKey(next))) {
      for (var l : statusListeners) l.accept(next);
    }
  }

  // Key used to detect status changes
  private static String statusKey(RuntimeStatus s) {
    return switch (s) {
      case RuntimeStatus.WarmingUp ignored -> "warming_up";
      case RuntimeStatus.Ok ignored -> "ok";
      case RuntimeStatus.Degraded d -> "degraded:" + d.consecutiveFailures() + ":" +
          (d.lastError() != null ? d.lastError().message() : "");
    };
  }

  // ─── Incident / Burst ──────────────────────────────────

  private void applyIncidentFromEnv() {
    String flag = cfg.incidentEnvFlag;
    if (flag == null || flag.isBlank()) return;
    // Trimmed and compared case-insensitively against 1, true, yes and on; an unset variable reads
    // as empty, which is off.
    String v = System.getenv().getOrDefault(flag, "").trim().toLowerCase();
    boolean on = v.equals("1") || v.equals("true") || v.equals("yes") || v.equals("on");
    if (on) {
      enableBurst(cfg.burstDurationMs, cfg.burstPollMs);
    }
  }

  private void enableBurst(long durationMs, long pollMs) {
    // Extend burst window if already active
    long until = System.currentTimeMillis() + Math.max(0, durationMs);
    // Only ever lengthens the window, while the poll interval is always replaced.
    burstUntil.updateAndGet(cur -> Math.max(cur, until));
    burstPollMs = pollMs;
  }

  private void startIncidentFilePoller() {
    String filePath = cfg.incidentFilePath;
    if (filePath == null || filePath.isBlank()) return;
    if (scheduler == null) return;
    // Cancels an earlier poller, so repeated start or warmStart calls on the same scheduler don't
    // stack pollers.
    if (incidentPollerTask != null) incidentPollerTask.cancel(false);

    // Runs at once, then with a fixed delay. Exceptions are swallowed because an uncaught one
    // would cancel all later runs of a scheduleWithFixedDelay task.
    incidentPollerTask = scheduler.scheduleWithFixedDelay(() -> {
      try {
        checkIncidentFile(filePath);
      } catch (Exception ignored) {
      }
    }, 0, cfg.incidentFilePollMs, TimeUnit.MILLISECONDS);
  }

  private void checkIncidentFile(String filePath) {
    Path p = Path.of(filePath);
    if (!Files.exists(p)) return;

    long mtime;
    try {
      mtime = Files.getLastModifiedTime(p).toMillis();
    } catch (IOException e) {
      return;
    }

    // The content is reread only when the mtime changes. The mtime is recorded before the read, so
    // a failed read or bad JSON is not retried until the file is modified again.
    if (mtime == incidentFileMtimeMs) return;
    incidentFileMtimeMs = mtime;

    String txt;
    try {
      txt = Files.readString(p);
    } catch (IOException e) {
      return;
    }

    Map<?, ?> payload;
    try {
      payload = MAPPER.readValue(txt, Map.class);
    } catch (Exception e) {
      return; // Bad JSON, ignore
    }

    if (payload == null) return;

    Object burst = payload.get("burst");
    // Only a JSON boolean counts; a string "true" is ignored. Duration and interval come from the
    // payload when they are numbers.
    if (Boolean.TRUE.equals(burst)) {
      long dur = toLong(payload.get("burstDurationMs"), cfg.burstDurationMs);
      long poll = toLong(payload.get("burstPollMs"), cfg.burstPollMs);
      enableBurst(dur, poll);
      // Replaces the pending poll with an immediate one; when the client is not running this does
      // nothing.
      scheduleNext(0); // Schedule immediate refresh
    } else if (Boolean.FALSE.equals(burst)) {
      // Disable burst (leave poll loops to naturally use normal pollMs)
      burstUntil.set(0);
    }

    Object refreshNow = payload.get("refreshNow");
    if (Boolean.TRUE.equals(refreshNow)) {
      // Not awaited; a failure is still recorded by refresh's completion handler.
      refresh();
    }
  }

  private static long toLong(Object v, long fallback) {
    // Fractional numbers are truncated; strings, null and absent keys take the fallback.
    if (v instanceof Number n) return n.longValue();
    return fallback;
  }

}
