/*
 * Drives RuntimeClient against a local RuntimeServer that serves a bundle file each test rewrites.
 * Raw sockets and an HttpServer fake stand in for servers that hang or give chosen HTTP statuses.
 * Clients are made through client(), which records them so the AfterEach method can stop them
 * before the server. publish() rewrites the file, and the server then reports a new bundle
 * version. onUpdate and onStatus listeners feed blocking queues, and take() waits up to 10 seconds
 * on them, so asynchronous polls can be asserted in order.
 */
package com.garvelor.sdk.client;

import com.garvelor.sdk.errors.HttpException;
import com.garvelor.sdk.types.Decision;
import com.garvelor.sdk.types.RefreshResult;
import com.garvelor.sdk.types.RuntimeBundleV1;
import com.garvelor.sdk.types.RuntimeStatus;
import com.garvelor.sdk.types.Target;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import runtimeserver.RuntimeServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;

import static org.junit.jupiter.api.Assertions.*;

class RuntimeClientTest {
    static final String KEY = "test-key";
    static final Target CHECKOUT = new Target("payments", "checkout", "create");

    /**
     * JUnit gives each test a fresh temporary directory, so the bundle and incident files never
     * carry over between tests.
     */
    @TempDir Path dir;
    Path bundleFile;
    RuntimeServer server;
    /**
     * Every client made through client() lands here, so the teardown can stop its polling.
     */
    final List<RuntimeClient<RuntimeBundleV1>> clients = new ArrayList<>();

    @BeforeEach
    void startServer() throws Exception {
        bundleFile = dir.resolve("bundle.json");
        // The file is written before the server starts, so the first fetch finds an allow bundle.
        publish("allow");
        // Port 0 lets the server take any free port; tests reach it through server.baseUrl().
        server = RuntimeServer.start(0, KEY, bundleFile);
    }

    @AfterEach
    void stopAll() {
        clients.forEach(RuntimeClient::stop);
        server.stop();
    }

    /** Writes a raw bundle whose one rule gives CHECKOUT the effect type. */
    static String bundle(String effect) {
        // The bundle has one policy "p" with one active rule "r" on CHECKOUT. It is returned bare,
        // without the data wrapper.
        return """
            {"schemaVersion": 1, "policies": [{"policyKey": "p", "rules": [{"id": "r", "status": "active",
             "target": {"service": "payments", "resource": "checkout", "action": "create"},
             "effect": {"type": "%s"}}]}]}""".formatted(effect);
    }

    void publish(String effect) throws Exception {
        // publish wraps the bundle as {"data": ...}. That is one of the three body forms the
        // client accepts.
        Files.writeString(bundleFile, "{\"data\": " + bundle(effect) + "}");
    }

    RuntimeClient<RuntimeBundleV1> client(String baseUrl, UnaryOperator<RuntimeClientConfig.Builder> opts) {
        // The options are applied to a builder already holding the base URL and KEY, so each test
        // only states the settings it changes.
        var c = new RuntimeClient<RuntimeBundleV1>(opts.apply(RuntimeClientConfig.builder(baseUrl, KEY)).build());
        clients.add(c);
        return c;
    }

    RuntimeClient<RuntimeBundleV1> client(UnaryOperator<RuntimeClientConfig.Builder> opts) {
        return client(server.baseUrl(), opts);
    }

    static <T> T take(BlockingQueue<T> q) throws InterruptedException {
        // poll returns null after 10 seconds, and assertNotNull turns that into a failure instead
        // of a hung test.
        T v = q.poll(10, TimeUnit.SECONDS);
        assertNotNull(v, "nothing arrived in time");
        return v;
    }

    /** Job 2. */
    @Test
    void warmStartLoadsBundleAndMeta() throws Exception {
        var c = client(b -> b);
        // Nothing has been fetched yet, so evaluation falls back to deny.
        assertEquals("deny", c.evaluate(CHECKOUT, Map.of()).decision());
        c.warmStart();
        var cached = c.getCached();
        // The etag keeps its HTTP quotes. The first published version is 1.
        assertTrue(cached.meta().etag().startsWith("\""));
        assertEquals(1, cached.meta().bundleVersion());
        assertNotNull(Instant.parse(cached.meta().updatedAt()));
        assertEquals("p", cached.bundle().policies().get(0).policyKey());
        // Decision.Allow holds the source "rule", the policy key and the rule id.
        assertEquals(new Decision.Allow("rule", "p", "r"), c.evaluate(CHECKOUT, Map.of()));
    }

    @Test
    void parsesEachBodyFormAndRefusesOtherBodies() throws Exception {
        var c = client(b -> b);
        // The three bodies are: a bare bundle, a bundle under data.body, and a bundle under data.
        // Each carries a different effect, so matching the rule's effect type to the decision
        // proves that form was parsed and applied.
        for (String body : List.of(bundle("deny"), "{\"data\": {\"body\": " + bundle("kill_switch") + "}}",
                "{\"data\": " + bundle("custom") + "}")) {
            Files.writeString(bundleFile, body);
            // Every write changes the file, so each refresh reports Changed.
            var changed = assertInstanceOf(RefreshResult.Changed.class, c.refreshNow().get());
            assertInstanceOf(RuntimeBundleV1.class, changed.bundle());
            assertEquals(((RuntimeBundleV1) changed.bundle()).policies().get(0).rules().get(0).effect().type(),
                c.evaluate(CHECKOUT, Map.of()).decision());
        }
        // schemaVersion must be the number 1: otherwise the raw tree is cached and evaluation denies.
        Files.writeString(bundleFile, bundle("allow").replace("\"schemaVersion\": 1", "\"schemaVersion\": \"1\""));
        // The refresh does not fail on the string version; get() would throw if it had.
        c.refreshNow().get();
        assertFalse(c.getCached().bundle() instanceof RuntimeBundleV1);
        assertEquals(Decision.Deny.class, c.evaluate(CHECKOUT, Map.of()).getClass());
    }

    @Test
    void warmStartTimesOutWithinItsTimeout() throws Exception {
        // A server that accepts connections and never answers keeps the first refresh hanging.
        try (ServerSocket silent = new ServerSocket(0)) {
            // The HTTP timeout of 5000 ms is longer than warmStart's 1000 ms. Only warmStart's own
            // timeout can therefore end the wait, and the 1800 ms bound leaves 800 ms of slack.
            var c = client("http://127.0.0.1:" + silent.getLocalPort(), b -> b.timeoutMs(5000));
            long t0 = System.currentTimeMillis();
            var e = assertThrows(RuntimeException.class, () -> c.warmStart(1000, false));
            assertTrue(e.getMessage().startsWith("warmStart timeout"));
            assertTrue(System.currentTimeMillis() - t0 < 1800, "warmStart waited past its timeout");
        }
    }

    /** Job 3. */
    @Test
    void pollingFetchesChangesUntilStopped() throws Exception {
        var c = client(b -> b.pollMs(50));
        BlockingQueue<RefreshResult.Changed<RuntimeBundleV1>> updates = new LinkedBlockingQueue<>();
        AtomicInteger unsubscribed = new AtomicInteger();
        c.onUpdate(updates::add);
        // onUpdate returns a Runnable that removes that listener.
        Runnable off = c.onUpdate(u -> unsubscribed.incrementAndGet());
        // A listener that throws must not stop the polling.
        c.onUpdate(u -> { throw new IllegalStateException("listener failed"); });
        c.start();
        assertEquals(1, take(updates).meta().bundleVersion());
        // This listener is removed after the first update, so its counter stays at 1 through the
        // version 2 update.
        off.run();
        publish("deny");
        var u = take(updates);
        assertEquals(2, u.meta().bundleVersion());
        assertEquals("deny", c.evaluate(CHECKOUT, Map.of()).decision());
        assertEquals(1, unsubscribed.get());

        // After stop(), publishing version 3 brings no update within 500 ms. The cached version 2
        // bundle keeps deciding deny.
        c.stop();
        publish("throttle");
        assertNull(updates.poll(500, TimeUnit.MILLISECONDS), "polled after stop()");
        assertEquals("deny", c.evaluate(CHECKOUT, Map.of()).decision());
    }

    /** Job 4. */
    @Test
    void refreshNowReportsChangedThenUnchangedAndBurstPolls() throws Exception {
        // pollMs of 60 s would not deliver an update within take's 10 seconds. The update at the
        // end of this test can only come from polling at burstPollMs.
        var c = client(b -> b.pollMs(60_000).burstPollMs(50));
        assertInstanceOf(RefreshResult.Changed.class, c.refreshNow(true).get());
        // The file is unchanged, so the second refresh reports Unchanged.
        assertInstanceOf(RefreshResult.Unchanged.class, c.refreshNow().get());

        // Within the burst window the client polls at burstPollMs, not pollMs.
        BlockingQueue<Object> updates = new LinkedBlockingQueue<>();
        c.onUpdate(updates::add);
        c.start();
        publish("deny");
        take(updates);
    }

    @Test
    void concurrentRefreshesShareOneFetch() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            var c = client("http://127.0.0.1:" + silent.getLocalPort(), b -> b.timeoutMs(500));
            // The silent socket keeps the fetch in flight, and a second call during it returns the
            // same future. Once the 500 ms timeout fails that future, the next call starts a new
            // fetch.
            CompletableFuture<?> first = c.refreshNow();
            assertSame(first, c.refreshNow());
            assertThrows(ExecutionException.class, first::get);
            assertNotSame(first, c.refreshNow());
        }
    }

    /** Job 5. */
    @Test
    void statusDegradesAfterFailuresAndRecovers() throws Exception {
        // With degradeAfterFailures(2), the status turns Degraded at the second consecutive
        // failure. A backoff base of 20 ms keeps the retries quick.
        var c = client(b -> b.pollMs(50).backoffBaseMs(20).degradeAfterFailures(2));
        BlockingQueue<RuntimeStatus> statuses = new LinkedBlockingQueue<>();
        c.onStatus(statuses::add);
        // A status listener's first status here is WarmingUp, even before start().
        assertInstanceOf(RuntimeStatus.WarmingUp.class, take(statuses));
        c.start();
        assertInstanceOf(RuntimeStatus.Ok.class, take(statuses));

        // Every fetch from here on fails to parse, which counts as a failure.
        Files.writeString(bundleFile, "not json");
        var degraded = assertInstanceOf(RuntimeStatus.Degraded.class, take(statuses));
        assertEquals(2, degraded.consecutiveFailures());
        assertNotNull(degraded.lastError().message());
        assertNotNull(degraded.nextRetryAt());
        assertEquals("allow", c.evaluate(CHECKOUT, Map.of()).decision(), "last good bundle stays");

        publish("deny");
        RuntimeStatus s;
        // Degraded statuses keep arriving as retries fail, so they are skipped until the first
        // non-Degraded status after the fix.
        do s = take(statuses); while (s instanceof RuntimeStatus.Degraded);
        assertInstanceOf(RuntimeStatus.Ok.class, s);
        assertInstanceOf(RuntimeStatus.Ok.class, c.getStatus());
    }

    @Test
    void retriesBackOffExponentiallyUpToTheCap() throws Exception {
        // With the server down, every fetch fails from the first poll.
        server.stop();
        // Zero jitter makes each delay exact. degradeAfterFailures(1) emits a Degraded status for
        // every failure. The delay doubles from 100 to 200 to 400, then stays at the 400 cap
        // instead of reaching 800.
        var c = client(b -> b.pollMs(10).backoffBaseMs(100).backoffMaxMs(400).backoffJitter(0).degradeAfterFailures(1));
        BlockingQueue<RuntimeStatus> statuses = new LinkedBlockingQueue<>();
        c.onStatus(statuses::add);
        // This drops the initial WarmingUp status.
        take(statuses);
        c.start();
        for (long expected : new long[] {100, 200, 400, 400}) {
            var d = assertInstanceOf(RuntimeStatus.Degraded.class, take(statuses));
            // The retry delay is measured from the failure's time to the announced next retry,
            // with 20 ms of tolerance.
            long delay = Instant.parse(d.nextRetryAt()).toEpochMilli() - Instant.parse(d.lastError().at()).toEpochMilli();
            assertTrue(Math.abs(delay - expected) <= 20, "delay " + delay + ", expected " + expected);
        }
        // A new server is started so the AfterEach teardown has a running one to stop.
        server = RuntimeServer.start(0, KEY, bundleFile);
    }

    @Test
    void wrongKeyFailsWith401() throws Exception {
        var c = new RuntimeClient<RuntimeBundleV1>(RuntimeClientConfig.builder(server.baseUrl(), "wrong").build());
        var e = assertThrows(ExecutionException.class, () -> c.refreshNow().get());
        // The failed future's cause is an HttpException that carries the HTTP status.
        assertEquals(401, assertInstanceOf(HttpException.class, e.getCause()).getStatus());
    }

    @Test
    void notModifiedKeepsBundleAndErrorStatusThrows() throws Exception {
        // HEAD always reports a new etag; GET answers with the status the test sets.
        AtomicInteger getStatus = new AtomicInteger(200);
        // Every request increments the counter, so each response carries a new etag. The GET
        // status alone decides whether the client sees a change.
        AtomicInteger etag = new AtomicInteger();
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", ex -> {
            ex.getResponseHeaders().set("ETag", "\"" + etag.incrementAndGet() + "\"");
            // Only a GET with a status other than 304 gets a body. HEAD and 304 responses stay
            // empty.
            byte[] body = ex.getRequestMethod().equals("GET") && getStatus.get() != 304 ? bundle("allow").getBytes() : new byte[0];
            // A length of -1 tells HttpServer that no body follows. HEAD always answers 200.
            ex.sendResponseHeaders(ex.getRequestMethod().equals("HEAD") ? 200 : getStatus.get(), body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        fake.start();
        try {
            var c = client("http://127.0.0.1:" + fake.getAddress().getPort(), b -> b);
            assertInstanceOf(RefreshResult.Changed.class, c.refreshNow().get());
            RuntimeBundleV1 loaded = c.getCached().bundle();
            getStatus.set(304);
            assertInstanceOf(RefreshResult.Unchanged.class, c.refreshNow().get());
            // A 304 keeps the very same bundle object in the cache.
            assertSame(loaded, c.getCached().bundle());
            getStatus.set(503);
            var e = assertThrows(ExecutionException.class, () -> c.refreshNow().get());
            assertEquals(503, assertInstanceOf(HttpException.class, e.getCause()).getStatus());
        } finally {
            fake.stop(0);
        }
    }

    /** Job 6: the incident file. */
    @Test
    void incidentFileRefreshesAndBurstsAtItsOwnRate() throws Exception {
        Path incident = dir.resolve("incident.json");
        // Both poll rates are 60 s, so every update in this test must come from the incident file,
        // which is read every 20 ms.
        var c = client(b -> b.pollMs(60_000).burstPollMs(60_000).incidentFilePath(incident.toString()).incidentFilePollMs(20));
        BlockingQueue<RefreshResult.Changed<RuntimeBundleV1>> updates = new LinkedBlockingQueue<>();
        c.onUpdate(updates::add);
        c.start();
        take(updates);

        publish("deny");
        // refreshNow in the file makes the client fetch at once and get version 2.
        Files.writeString(incident, "{\"refreshNow\": true}");
        assertEquals(2, take(updates).meta().bundleVersion());

        // The file turns on a burst at 50 ms for 60 s. This overrides the client's own burstPollMs
        // of 60 s, so versions 3 and 4 arrive by polling alone.
        Files.writeString(incident, "{\"burst\": true, \"burstDurationMs\": 60000, \"burstPollMs\": 50}");
        publish("throttle");
        take(updates);
        publish("custom");
        assertEquals(4, take(updates).meta().bundleVersion());

        publish("kill_switch");
        // burst false together with refreshNow fetches version 5 and ends the burst.
        Files.writeString(incident, "{\"burst\": false, \"refreshNow\": true}");
        assertEquals(5, take(updates).meta().bundleVersion());
        // The pause lets any poll already scheduled at the burst rate pass. A new version must
        // then not arrive within a second, since polling is back at 60 s.
        Thread.sleep(500);
        publish("allow");
        assertNull(updates.poll(1, TimeUnit.SECONDS), "still polling at the burst rate");
    }

    @Test
    void warmStartAloneWatchesTheIncidentFile() throws Exception {
        Path incident = dir.resolve("incident.json");
        var c = client(b -> b.incidentFilePath(incident.toString()).incidentFilePollMs(20));
        BlockingQueue<RefreshResult.Changed<RuntimeBundleV1>> updates = new LinkedBlockingQueue<>();
        c.onUpdate(updates::add);
        // No start() is called. After warmStart the incident file is still read, and its
        // refreshNow fetches version 2.
        c.warmStart();
        take(updates);
        publish("deny");
        Files.writeString(incident, "{\"refreshNow\": true}");
        assertEquals(2, take(updates).meta().bundleVersion());
    }

    /** Job 6: the environment flag (set for the tests by the build). */
    @Test
    void incidentEnvFlagTurnsOnBurst() throws Exception {
        // The build must set this variable to "on"; otherwise the test fails here instead of
        // timing out later.
        assertEquals("on", System.getenv("GP_TEST_INCIDENT"));
        // With the flag on, the client polls at the 50 ms burst rate. The 60 s pollMs alone would
        // miss the 10 second wait.
        var c = client(b -> b.pollMs(60_000).burstPollMs(50).incidentEnvFlag("GP_TEST_INCIDENT"));
        BlockingQueue<Object> updates = new LinkedBlockingQueue<>();
        c.onUpdate(updates::add);
        c.start();
        take(updates);
        publish("deny");
        take(updates);
    }
}
