/*
 * Checks decision tracing on a bundle whose three rules give one match and two discards with
 * different reasons. Sync sinks get each event during evaluation. Async sinks return futures, and
 * flushTraces waits for them. The tests cover trace levels, sampling, forcing, the sampling
 * budget, queue drop policies, sink errors and TraceFormatter output, reusing PolicyEngineTest's
 * helpers through a static import.
 */
package com.garvelor.sdk.engine;

import com.garvelor.sdk.types.DecisionTraceFull;
import com.garvelor.sdk.types.RuntimeBundleV1;
import com.garvelor.sdk.types.StructuredTraceEvent;
import com.garvelor.sdk.types.Target;
import com.garvelor.sdk.types.TraceLevel;
import com.garvelor.sdk.types.TraceOptions;
import com.garvelor.sdk.types.TraceQueueDropPolicy;
import com.garvelor.sdk.types.TraceRule;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.garvelor.sdk.engine.PolicyEngineTest.*;
import static org.junit.jupiter.api.Assertions.*;

class TracingTest {
    static final Target ALLOWED = new Target("svc", "res", "allowed");

    /** T is denied by rule "d"; ALLOWED is allowed by rule "a"; rule "off" is disabled. */
    static RuntimeBundleV1 traced() throws Exception {
        // Rule "a" is moved to the action "allowed" and "off" is disabled, so on T only "d"
        // matches.
        return bundle(policy("p", null, rule("d", 1, DENY), rule("a", 0, ALLOW).replace("'act'", "'allowed'"),
            rule("off", 0, KILL).replace("'active'", "'disabled'")));
    }

    static TraceOptions opts(TraceLevel level, double sampling) {
        // The last two arguments stay null. Other tests pass true as the third to trace at
        // sampling 0, and a TraceBudgetConfig as the fourth.
        return new TraceOptions(level, sampling, null, null);
    }

    /** Job 9. */
    @Test
    void tracedEvaluationReachesSyncAndAsyncSinks() throws Exception {
        RuntimeBundleV1 b = traced();
        List<StructuredTraceEvent> sync = new CopyOnWriteArrayList<>(), async = new CopyOnWriteArrayList<>();
        PolicyEngine engine = PolicyEngineFactory.EngineOpts.builder(() -> b)
            .traceSink(sync::add)
            .traceSinkAsync(e -> CompletableFuture.runAsync(() -> async.add(e)))
            .build();
        var result = engine.evaluateWithTrace(T, Map.of(), TraceOptions.forced(TraceLevel.FULL));
        assertEquals("deny", result.decision().decision());
        var trace = assertInstanceOf(DecisionTraceFull.class, result.trace());
        assertEquals("forced", trace.sampled());
        // rulesSeen counts all three rules, including the disabled and the mismatched ones, while
        // matched counts only "d".
        assertEquals(3, trace.summary().rulesSeen());
        assertEquals(1, trace.summary().matched());
        assertEquals(1, trace.summary().considered().deny());
        assertEquals("d", trace.winner().ruleId());
        // Each TraceRule holds the policy, rule id, priority, effect, whether it matched, and the
        // discard reason, in bundle order.
        assertEquals(List.of(new TraceRule("p", "d", 1, "deny", true, null),
            new TraceRule("p", "a", 0, "allow", false, "target_mismatch"),
            new TraceRule("p", "off", 0, "kill_switch", false, "disabled")), trace.rules());

        // The sync sink has already run when evaluateWithTrace returns. The async sink is only
        // known to have run after flushTraces completes.
        assertEquals(1, sync.size());
        assertEquals(trace.rules(), sync.get(0).rules());
        assertEquals("deny", sync.get(0).decision());
        engine.flushTraces().get(10, TimeUnit.SECONDS);
        assertEquals(sync, async);
    }

    @Test
    void levelsForceAndSamplingDecideWhatIsTraced() throws Exception {
        RuntimeBundleV1 b = traced();
        List<StructuredTraceEvent> events = new CopyOnWriteArrayList<>();
        PolicyEngine engine = PolicyEngineFactory.EngineOpts.builder(() -> b).traceSink(events::add).build();
        // No trace defaults are set on this engine, so null options give no trace.
        assertNull(engine.evaluateWithTrace(T, Map.of(), null).trace(), "tracing is off by default");
        assertNull(engine.evaluateWithTrace(T, Map.of(), TraceOptions.forced(TraceLevel.OFF)).trace());
        assertNull(engine.evaluateWithTrace(T, Map.of(), opts(TraceLevel.SAMPLED, 0)).trace());
        assertNotNull(engine.evaluateWithTrace(T, Map.of(), new TraceOptions(TraceLevel.SAMPLED, 0.0, true, null)).trace());
        // Sampling 1 always traces and marks the trace "random".
        assertEquals("random", engine.evaluateWithTrace(T, Map.of(), opts(TraceLevel.SAMPLED, 1)).trace().sampled());
        // ERRORS traces denials and misses, not allows.
        assertNotNull(engine.evaluateWithTrace(T, Map.of(), opts(TraceLevel.ERRORS, 0)).trace());
        // An unknown target ends in the default deny, which ERRORS traces. The allow below is
        // skipped even at sampling 1.
        assertNotNull(engine.evaluateWithTrace(new Target("x", "y", "z"), Map.of(), opts(TraceLevel.ERRORS, 0)).trace());
        assertNull(engine.evaluateWithTrace(ALLOWED, Map.of(), opts(TraceLevel.ERRORS, 1)).trace());
        // Four traces were made: the forced sample, the random sample and the two ERRORS traces.
        // None used FULL, so none carries rules.
        assertEquals(4, events.size());
        assertTrue(events.stream().allMatch(e -> e.rules() == null), "rules are sent at FULL only");
    }

    @Test
    void budgetCapsSampledTracesAndOnlyWonRollsUseIt() throws Exception {
        RuntimeBundleV1 b = traced();
        PolicyEngine engine = PolicyEngineFactory.EngineOpts.builder(() -> b)
            .traceDefaults(new TraceOptions(TraceLevel.FULL, 1.0, null, new TraceOptions.TraceBudgetConfig(2, 60_000)))
            .build();
        // Explicit options with sampling 0 trace nothing and leave the budget untouched. The two
        // default calls then spend it, and the forced call still gets a trace.
        for (int i = 0; i < 5; i++) assertNull(engine.evaluateWithTrace(T, Map.of(), opts(TraceLevel.FULL, 0)).trace());
        assertNotNull(engine.evaluateWithTrace(T, Map.of(), null).trace());
        assertNotNull(engine.evaluateWithTrace(T, Map.of(), null).trace());
        assertNull(engine.evaluateWithTrace(T, Map.of(), null).trace(), "budget spent");
        assertNotNull(engine.evaluateWithTrace(T, Map.of(), TraceOptions.forced(TraceLevel.FULL)).trace());
    }

    @Test
    void fullQueueDropsTheNewOrTheOldestEvents() throws Exception {
        RuntimeBundleV1 b = traced();
        for (TraceQueueDropPolicy policy : TraceQueueDropPolicy.values()) {
            List<String> got = new CopyOnWriteArrayList<>();
            CountDownLatch busy = new CountDownLatch(1), release = new CountDownLatch(1);
            // The queue holds 2 events. The async sink blocks on release, so the first event stays
            // in flight while later ones queue.
            PolicyEngine engine = PolicyEngineFactory.EngineOpts.builder(() -> b).traceQueueMax(2).dropPolicy(policy)
                .traceSinkAsync(e -> {
                    got.add(e.target().action());
                    busy.countDown();
                    return CompletableFuture.runAsync(() -> {
                        try { release.await(); } catch (InterruptedException ex) { throw new RuntimeException(ex); }
                    });
                }).build();
            for (String action : List.of("1", "2", "3", "4")) {
                engine.evaluateWithTrace(new Target("svc", "res", action), Map.of(), TraceOptions.forced(TraceLevel.FULL));
                // busy opens once the sink has taken event "1", so "2" to "4" are sent while it is
                // still busy.
                assertTrue(busy.await(10, TimeUnit.SECONDS));
            }
            release.countDown();
            engine.flushTraces().get(10, TimeUnit.SECONDS);
            // "2" and "3" fill the queue, and "4" overflows it. DROP_NEW drops "4", giving 1, 2,
            // 3. The other policy evicts the oldest, "2", giving 1, 3, 4.
            assertEquals(policy == TraceQueueDropPolicy.DROP_NEW ? List.of("1", "2", "3") : List.of("1", "3", "4"), got);
        }
    }

    @Test
    void sinkFailuresReachTheErrorHandler() throws Exception {
        RuntimeBundleV1 b = traced();
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        PolicyEngine engine = PolicyEngineFactory.EngineOpts.builder(() -> b)
            .traceSink(e -> { throw new IllegalStateException("sync sink down"); })
            .traceSinkAsync(e -> CompletableFuture.failedFuture(new IllegalStateException("async sink down")))
            .onTraceSinkError(errors::add)
            .build();
        // Both sinks fail, yet evaluation still returns its decision.
        assertEquals("deny", engine.evaluateWithTrace(T, Map.of(), TraceOptions.forced(TraceLevel.FULL)).decision().decision());
        engine.flushTraces().get(10, TimeUnit.SECONDS);
        // The sync error is reported first, during evaluation. The async one follows and is
        // matched with contains, because its message may be wrapped.
        assertEquals(2, errors.size());
        assertEquals("sync sink down", errors.get(0).getMessage());
        assertTrue(errors.get(1).getMessage().contains("async sink down"));
    }

    /** Job 10. */
    @Test
    void formatterWritesOneLineOrManyWithDiscardedRules() throws Exception {
        RuntimeBundleV1 b = traced();
        var trace = PolicyEngineFactory.EngineOpts.builder(() -> b).build()
            .evaluateWithTrace(T, Map.of(), TraceOptions.forced(TraceLevel.FULL)).trace();
        // The header counts one policy, three rules and one match.
        String head = "[garvelor] traceId=" + trace.traceId() + " sampled=forced policies=1 rules=3 matched=1";
        String winner = "winner \u2192 policy=p rule=d effect=deny priority=1";
        // The default format joins the header and winner with " | ". FormatOpts(true, true) puts
        // them on separate lines and adds each discarded rule with its reason.
        assertEquals(head + " | " + winner, TraceFormatter.format(trace));
        assertEquals(String.join("\n", head, winner, "discarded rules:",
                "- policy=p rule=a effect=allow reason=target_mismatch",
                "- policy=p rule=off effect=kill_switch reason=disabled"),
            TraceFormatter.format(trace, new TraceFormatter.FormatOpts(true, true)));
    }
}
