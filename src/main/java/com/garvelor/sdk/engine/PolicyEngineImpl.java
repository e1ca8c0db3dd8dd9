/*
 * Evaluates a target and context map against the policies of a bundle fetched from the supplier on
 * every call, and turns one winning effect into a Decision. Each active rule whose target matches
 * and whose when-condition yields an effect becomes a carrier in a list for its effect type. A
 * policy with no such rule contributes its default instead. A fixed precedence across types, then
 * priority and key order within a type, picks the winner. Whether to trace is settled before
 * evaluation from level, force, sampling and a shared time-window budget. A trace that survives
 * evaluation is handed to TraceEmitter with the sync sink and async dispatcher.
 */
package com.garvelor.sdk.engine;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garvelor.sdk.types.ContextPolicy;
import com.garvelor.sdk.types.Decision;
import com.garvelor.sdk.types.DecisionTrace;
import com.garvelor.sdk.types.DecisionTraceCompact;
import com.garvelor.sdk.types.DecisionTraceFull;
import com.garvelor.sdk.types.DecisionWithTrace;
import com.garvelor.sdk.types.Effect;
import com.garvelor.sdk.types.PolicyDefault;
import com.garvelor.sdk.types.RuntimeBundleV1;
import com.garvelor.sdk.types.RuntimePolicy;
import com.garvelor.sdk.types.RuntimeRule;
import com.garvelor.sdk.types.Target;
import com.garvelor.sdk.types.TraceLevel;
import com.garvelor.sdk.types.TraceOptions;
import com.garvelor.sdk.types.TraceQueueDropPolicy;
import com.garvelor.sdk.types.TraceRule;
import com.garvelor.sdk.types.TraceSink;
import com.garvelor.sdk.types.TraceSinkAsync;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Default implementation of {@link PolicyEngine}.
 */
public final class PolicyEngineImpl implements PolicyEngine {

    /**
     * Queried at the start of every evaluation, so a replaced bundle takes effect on the next call
     * without rebuilding the engine.
     */
    private final Supplier<RuntimeBundleV1> bundleSupplier;
    private final boolean validateContext;
    private final ContextPolicy contextPolicy;
    private final boolean parseCustomEffect;
    private final TraceLevel defaultTraceLevel;
    /**
     * Clamped into 0.0 to 1.0 at construction and used whenever a call's options give no sampling
     * rate.
     */
    private final double defaultSampling;
    /**
     * Shared by all traced calls on this engine; only FULL and SAMPLED calls that win the sampling
     * roll draw from it.
     */
    private final TraceBudget budget;
    private final TraceSink traceSink;
    /**
     * Null when no async sink was given, in which case flushTraces has nothing to wait for.
     */
    private final TraceDispatcher dispatcher;
    private final Consumer<Throwable> onTraceSinkError;
    /**
     * Source of the sampling roll, one instance per engine shared across calls.
     */
    private final Random random = new Random();

    /**
     * Each trace option falls back on its own when absent: level OFF, sampling 0.01, a budget of
     * 60 traces per 60,000 ms window, and for the async queue a size of 1000 (also used for a zero
     * or negative size) with DROP_NEW.
     */
    PolicyEngineImpl(
        Supplier<RuntimeBundleV1> bundleSupplier,
        boolean validateContext,
        ContextPolicy contextPolicy,
        boolean parseCustomEffect,
        TraceOptions traceDefaults,
        TraceSink traceSink,
        TraceSinkAsync traceSinkAsync,
        int traceQueueMax,
        TraceQueueDropPolicy dropPolicy,
        Consumer<Throwable> onTraceSinkError
    ) {
        this.bundleSupplier = bundleSupplier;
        this.validateContext = validateContext;
        this.contextPolicy = contextPolicy != null ? contextPolicy : ContextPolicy.DEFAULT;
        this.parseCustomEffect = parseCustomEffect;
        this.traceSink = traceSink;
        this.onTraceSinkError = onTraceSinkError;

        this.defaultTraceLevel = traceDefaults != null && traceDefaults.level() != null ? traceDefaults.level() : TraceLevel.OFF;
        double sampling = traceDefaults != null && traceDefaults.sampling() != null ? traceDefaults.sampling() : 0.01;
        // Out-of-range rates are pinned to the nearest bound, e.g. 1.5 becomes 1.0 and -0.2
        // becomes 0.0, so the comparison with nextDouble stays meaningful.
        this.defaultSampling = Math.max(0.0, Math.min(1.0, sampling));
        // Limit and window come from the same budget object, so supplying a budget replaces both
        // defaults together.
        int maxTraces = traceDefaults != null && traceDefaults.budget() != null ? traceDefaults.budget().maxTraces() : 60;
        long windowMs = traceDefaults != null && traceDefaults.budget() != null ? traceDefaults.budget().windowMs() : 60_000L;
        this.budget = new TraceBudget(maxTraces, windowMs);

        this.dispatcher = traceSinkAsync != null
            ? new TraceDispatcher(traceSinkAsync, traceQueueMax > 0 ? traceQueueMax : 1000,
                dropPolicy != null ? dropPolicy : TraceQueueDropPolicy.DROP_NEW, onTraceSinkError)
            : null;
    }

    /**
     * Untraced path: a null context becomes an empty map, validation (when enabled) runs before
     * the bundle is read, and coreEvaluate runs with tracing off, so no builder is made and no
     * budget slot is used.
     */
    @Override
    public Decision evaluate(Target target, Map<String, Object> context) {
        Map<String, Object> ctx = context != null ? context : Collections.emptyMap();
        if (validateContext) ContextValidator.validate(ctx, contextPolicy);
        return coreEvaluate(target, ctx, false, TraceLevel.OFF, false).decision();
    }

    /**
     * Each option field overrides the engine default on its own, so passing only force keeps the
     * default level and sampling. Force counts only when it is exactly Boolean.TRUE, and a given
     * rate is clamped like the default.
     */
    @Override
    public DecisionWithTrace evaluateWithTrace(Target target, Map<String, Object> context, TraceOptions options) {
        Map<String, Object> ctx = context != null ? context : Collections.emptyMap();
        if (validateContext) ContextValidator.validate(ctx, contextPolicy);

        TraceLevel level = options != null && options.level() != null ? options.level() : defaultTraceLevel;
        boolean force = options != null && Boolean.TRUE.equals(options.force());
        double sampling = options != null && options.sampling() != null
            ? Math.max(0.0, Math.min(1.0, options.sampling()))
            : defaultSampling;

        // Tracing is decided before evaluation so coreEvaluate can skip building a trace that is
        // not wanted.
        boolean wantTrace = shouldTrace(level, force, sampling);
        EvalResult result = coreEvaluate(target, ctx, wantTrace, level, force);

        // Emit trace if sampled
        if (wantTrace && result.trace() != null) {
            // The trace can be null even when wanted: at ERRORS level coreEvaluate drops it unless
            // the outcome was a deny, a kill switch or no winner, and then nothing is emitted.
            TraceEmitter.emit(level, result.decision(), result.trace(), traceSink, dispatcher, onTraceSinkError);
        }

        // The trace here is null whenever none was wanted or it was dropped, so callers must
        // handle a null trace even after asking for one.
        return new DecisionWithTrace(result.decision(), result.trace());
    }

    /**
     * Only the async dispatcher queues work; without it nothing is pending and an already
     * completed future is returned.
     */
    @Override
    public CompletableFuture<Void> flushTraces() {
        if (dispatcher == null) {
            return CompletableFuture.completedFuture(null);
        }
        return dispatcher.flush();
    }

    // ── Internal types ────────────────────────────────────────────────────────

    private record EvalResult(Decision decision, DecisionTrace trace) {}

    /**
     * Order matters: OFF wins over force, and force skips both the sampling roll and the budget.
     * Any level other than OFF, FULL and SAMPLED traces every call, which lets ERRORS see every
     * outcome and filter later in coreEvaluate.
     */
    private boolean shouldTrace(TraceLevel level, boolean force, double sampling) {
        if (level == TraceLevel.OFF) return false;
        if (force) return true;
        if (level == TraceLevel.FULL || level == TraceLevel.SAMPLED) {
            // The sampling roll comes first, so only a call that won it uses a budget slot.
            return random.nextDouble() < sampling && budget.allow();
        }
        return true; // non-sampled levels — always
    }

    /**
     * Applies three gates to each rule in turn (active, target match, when-condition) and records
     * each discard with its reason in the trace. Surviving rules become carriers in one of five
     * lists keyed by effect type. The winner is then chosen across lists by fixed precedence, and
     * a null winner yields the default deny.
     */
    private EvalResult coreEvaluate(
        Target target,
        Map<String, Object> ctx,
        boolean wantTrace,
        TraceLevel level,
        boolean forced
    ) {
        // Read once per call, so both walks and the decision use the same bundle even if the
        // supplier changes meanwhile.
        RuntimeBundleV1 bundle = bundleSupplier.get();
        // forced is kept so the trace can report whether it was forced or sampled.
        TraceBuilder tb = wantTrace ? new TraceBuilder(target, forced) : null;

        // A missing or invalid bundle fails closed: the default deny, plus, if wanted, a trace
        // with zero counts and no winner.
        if (bundle == null || !bundle.isValid()) {
            Decision d = Decision.denyDefault();
            DecisionTrace trace = tb != null ? tb.build(null) : null;
            return new EvalResult(d, trace);
        }

        // Collect effects across all policies and rules
        List<RuntimeRule> killSwitchRules = new ArrayList<>();
        List<RuntimeRule> denyRules = new ArrayList<>();
        List<RuntimeRule> throttleRules = new ArrayList<>();
        List<RuntimeRule> allowRules = new ArrayList<>();
        List<RuntimeRule> customRules = new ArrayList<>();

        // Track policy key for each rule
        Map<RuntimeRule, String> rulePolicyKey = new IdentityHashMap<>();

        List<RuntimePolicy> policies = bundle.policies();
        // policiesSeen is set once here and never reset, so it stays the bundle's policy count
        // across both walks.
        if (tb != null) tb.setPoliciesSeen(policies.size());
        for (RuntimePolicy policy : policies) {
            String policyKey = policy.policyKey() != null ? policy.policyKey() : "";
            boolean policyHadMatch = false;

            for (RuntimeRule rule : policy.rules()) {
                if (tb != null) tb.incrementRulesSeen();
                String ruleId = rule.id() != null ? rule.id() : "";
                int priority = rule.priority();

                // Status gate
                if (!rule.isActive()) {
                    if (tb != null) tb.addRule(policyKey, ruleId, priority, effectType(rule.effect()), false, "disabled");
                    continue;
                }
                // Target gate
                if (rule.target() == null || !rule.target().matches(target)) {
                    if (tb != null) tb.addRule(policyKey, ruleId, priority, effectType(rule.effect()), false, "target_mismatch");
                    continue;
                }
                // When gate
                Effect resolvedEffect;
                if (rule.when() != null) {
                    boolean whenResult = WhenEvaluator.eval(rule.when(), ctx);
                    if (whenResult) {
                        resolvedEffect = rule.thenEffect() != null ? rule.thenEffect() : rule.effect();
                    } else {
                        if (rule.elseEffect() == null) {
                            if (tb != null) tb.addRule(policyKey, ruleId, priority, effectType(rule.effect()), false, "when_false");
                            continue;
                        }
                        resolvedEffect = rule.elseEffect();
                    }
                } else {
                    resolvedEffect = rule.effect();
                }

                String effectTypeName = effectType(resolvedEffect);
                if (effectTypeName == null) {
                    if (tb != null) tb.addRule(policyKey, ruleId, priority, null, false, "invalid_effect");
                    continue;
                }

                policyHadMatch = true;
                if (tb != null) {
                    tb.incrementMatched();
                    tb.addRule(policyKey, ruleId, priority, effectTypeName, true, null);
                    tb.incrementConsidered(effectTypeName);
                }

                // Bucket by effect type
                rulePolicyKey.put(rule, policyKey);
                switch (effectTypeName) {
                    case "kill_switch" -> killSwitchRules.add(rule);
                    case "deny" -> denyRules.add(rule);
                    case "throttle" -> throttleRules.add(rule);
                    case "allow" -> allowRules.add(rule);
                    case "custom" -> customRules.add(rule);
                }
            }

            // Policy-default fallback: if no rule matched in this policy
            if (!policyHadMatch && policy.defaults() != null) {
                PolicyDefault def = policy.defaults();
                Effect syntheticEffect = policyDefaultToEffect(def);
                String effectTypeName = effectType(syntheticEffect);
                if (effectTypeName != null) {
                    EffectCarrier carrier = new EffectCarrier(policyKey, "__default__", -1, syntheticEffect);
                    switch (effectTypeName) {
                        case "kill_switch" -> killSwitchRules.add(syntheticFromCarrier(carrier, target));
                        case "deny" -> denyRules.add(syntheticFromCarrier(carrier, target));
                        case "throttle" -> throttleRules.add(syntheticFromCarrier(carrier, target));
                        case "allow" -> allowRules.add(syntheticFromCarrier(carrier, target));
                        case "custom" -> customRules.add(syntheticFromCarrier(carrier, target));
                    }
                    rulePolicyKey.put(syntheticFromCarrier(carrier, target), policyKey);
                }
            }
        }

        // Second pass: reset the trace and collect the resolved effects as carriers
        List<EffectCarrier> killCarriers = new ArrayList<>();
        List<EffectCarrier> denyCarriers = new ArrayList<>();
        List<EffectCarrier> throttleCarriers = new ArrayList<>();
        List<EffectCarrier> allowCarriers = new ArrayList<>();
        List<EffectCarrier> customCarriers = new ArrayList<>();

        // The walk above already counted rules, matches and per-type totals into the builder.
        // Clearing them here keeps this walk's counts from landing on top, so each rule appears
        // once in the trace.
        if (tb != null) {
            tb.resetMatched();
            tb.resetRules();
            tb.resetConsidered();
            tb.resetRulesSeen();
        }

        // This walk decides the outcome. Policies go in bundle order, and matches are tracked per
        // policy so a default applies only where nothing in that policy matched.
        for (RuntimePolicy policy : policies) {
            String policyKey = policy.policyKey() != null ? policy.policyKey() : "";
            boolean policyHadMatch = false;

            for (RuntimeRule rule : policy.rules()) {
                if (tb != null) tb.incrementRulesSeen();
                // A missing id becomes an empty string, which still counts as a rule later, since
                // only a null rule id marks a policy default.
                String ruleId = rule.id() != null ? rule.id() : "";
                int priority = rule.priority();

                // Discard entries record the rule's base effect type, because no then or else
                // branch has been resolved yet.
                if (!rule.isActive()) {
                    if (tb != null) tb.addRule(policyKey, ruleId, priority, effectType(rule.effect()), false, "disabled");
                    continue;
                }
                // A rule with no target never matches.
                if (rule.target() == null || !rule.target().matches(target)) {
                    if (tb != null) tb.addRule(policyKey, ruleId, priority, effectType(rule.effect()), false, "target_mismatch");
                    continue;
                }

                Effect resolvedEffect;
                // With a when-condition, true picks thenEffect or else the base effect, and false
                // picks elseEffect. A false condition with no elseEffect discards the rule as
                // when_false. Without a condition the base effect is used directly.
                if (rule.when() != null) {
                    boolean whenResult = WhenEvaluator.eval(rule.when(), ctx);
                    if (whenResult) {
                        resolvedEffect = rule.thenEffect() != null ? rule.thenEffect() : rule.effect();
                    } else {
                        if (rule.elseEffect() == null) {
                            if (tb != null) tb.addRule(policyKey, ruleId, priority, effectType(rule.effect()), false, "when_false");
                            continue;
                        }
                        resolvedEffect = rule.elseEffect();
                    }
                } else {
                    resolvedEffect = rule.effect();
                }

                String effectTypeName = effectType(resolvedEffect);
                // A null effect, or one reporting no type, is discarded as invalid_effect and is
                // not a policy match, so the policy default can still apply.
                if (effectTypeName == null) {
                    if (tb != null) tb.addRule(policyKey, ruleId, priority, null, false, "invalid_effect");
                    continue;
                }

                // Only rules reaching this point block the policy default; discarded rules do not.
                policyHadMatch = true;
                if (tb != null) {
                    tb.incrementMatched();
                    tb.addRule(policyKey, ruleId, priority, effectTypeName, true, null);
                    tb.incrementConsidered(effectTypeName);
                }

                // Priority and rule id travel with the effect so the tie-breaks in best and
                // strictestThrottle can use them.
                EffectCarrier c = new EffectCarrier(policyKey, ruleId, priority, resolvedEffect);
                // A type name outside these five is still counted as matched above but joins no
                // list, so it can never win.
                switch (effectTypeName) {
                    case "kill_switch" -> killCarriers.add(c);
                    case "deny" -> denyCarriers.add(c);
                    case "throttle" -> throttleCarriers.add(c);
                    case "allow" -> allowCarriers.add(c);
                    case "custom" -> customCarriers.add(c);
                }
            }

            // Policy defaults get no rule entry and are left out of the trace's matched and
            // considered totals, yet they can still win.
            if (!policyHadMatch && policy.defaults() != null) {
                Effect syntheticEffect = policyDefaultToEffect(policy.defaults());
                String et = effectType(syntheticEffect);
                if (et != null) {
                    // The null rule id makes buildDecision report reason default. Priority -1
                    // ranks the default below any rule of priority 0 or more with the same effect
                    // type.
                    EffectCarrier c = new EffectCarrier(policyKey, null, -1, syntheticEffect);
                    switch (et) {
                        case "kill_switch" -> killCarriers.add(c);
                        case "deny" -> denyCarriers.add(c);
                        case "throttle" -> throttleCarriers.add(c);
                        case "allow" -> allowCarriers.add(c);
                        case "custom" -> customCarriers.add(c);
                    }
                }
            }
        }

        // Resolve precedence
        EffectCarrier winner = null;
        if (!killCarriers.isEmpty()) winner = best(killCarriers);
        else if (!denyCarriers.isEmpty()) winner = best(denyCarriers);
        else if (!throttleCarriers.isEmpty()) winner = strictestThrottle(throttleCarriers);
        else if (!allowCarriers.isEmpty()) winner = best(allowCarriers);
        else if (!customCarriers.isEmpty()) winner = best(customCarriers);

        // ERRORS level: only emit if denial or fallback
        if (wantTrace && level == TraceLevel.ERRORS) {
            boolean isError = (winner == null)
                || winner.effect() instanceof Effect.Deny
                || winner.effect() instanceof Effect.KillSwitch;
            if (!isError) {
                // Don't emit trace — return no-trace result
                return new EvalResult(buildDecision(winner), null);
            }
        }

        Decision decision = buildDecision(winner);
        // The builder gets the same carrier that produced the decision, so the trace names the
        // same winner.
        DecisionTrace trace = tb != null ? tb.build(winner) : null;
        return new EvalResult(decision, trace);
    }

    /**
     * Maps the winner to a Decision of the matching kind, and no winner to the default deny. The
     * reason is rule for carriers from rules, including those with an empty id, and default for
     * policy defaults, whose rule id is null.
     */
    private Decision buildDecision(EffectCarrier winner) {
        if (winner == null) return Decision.denyDefault();
        String policyKey = winner.policyKey();
        String ruleId = winner.ruleId();
        String reason = ruleId != null ? "rule" : "default";

        return switch (winner.effect()) {
            case Effect.Allow a -> Decision.allow(reason, policyKey, ruleId);
            case Effect.Deny d -> Decision.deny(reason, policyKey, ruleId);
            case Effect.KillSwitch(var ks) -> Decision.killSwitch(reason, policyKey, ruleId, ks);
            case Effect.Throttle(var th) -> Decision.throttle(reason, policyKey, ruleId, th);
            case Effect.Custom(var v) -> {
                Object parsed = null;
                // With parsing on, the custom value is read as JSON into plain Java maps, lists,
                // strings, numbers or booleans. Text that fails to parse leaves parsed null, and
                // the raw value is still returned.
                if (parseCustomEffect) {
                    try {
                        parsed = new ObjectMapper().readValue(v, Object.class);
                    } catch (Exception ignored) {
                        // fall back: value stays raw; parsed stays null
                    }
                }
                yield Decision.custom(reason, policyKey, ruleId, v, parsed);
            }
        };
    }

    // Effect carrier used internally during collection

    /** Wraps a collected effect with its provenance. */
    private record EffectCarrier(String policyKey, String ruleId, int priority, Effect effect) {}

    /** Returns the carrier with the highest priority, ties broken by policyKey then ruleId ascending. */
    private static EffectCarrier best(List<EffectCarrier> carriers) {
        // min with a descending-priority comparator returns the highest priority. Example: for
        // priorities 5 and 10 the comparator puts 10 first, so min returns the 10-priority
        // carrier. An empty list would give null.
        return carriers.stream()
            .min(PolicyEngineImpl::compareCarriers)
            .orElse(null);
    }

    /**
     * Null keys and ids count as empty strings, which sort before any non-empty string. So on a
     * full tie of priority and policy key, a policy default (null rule id) comes before a rule.
     * String order is by UTF-16 code unit, so upper case sorts before lower case.
     */
    private static int compareCarriers(EffectCarrier a, EffectCarrier b) {
        // Higher priority first (descending)
        int pr = Integer.compare(b.priority(), a.priority());
        if (pr != 0) return pr;
        // Lower policyKey ascending
        String pk1 = a.policyKey() != null ? a.policyKey() : "";
        String pk2 = b.policyKey() != null ? b.policyKey() : "";
        int pk = pk1.compareTo(pk2);
        if (pk != 0) return pk;
        // Lower ruleId ascending
        String r1 = a.ruleId() != null ? a.ruleId() : "";
        String r2 = b.ruleId() != null ? b.ruleId() : "";
        return r1.compareTo(r2);
    }

    /** Among throttle carriers, the strictest limit/window rate wins. */
    private static EffectCarrier strictestThrottle(List<EffectCarrier> throttles) {
        // The lowest limit per second wins, and equal rates fall back to compareCarriers. Example:
        // 10 per 60 s (about 0.17/s) beats 100 per 60 s (about 1.67/s) whatever their priorities.
        return throttles.stream()
            .min((a, b) -> {
                double rateA = throttleRate(a);
                double rateB = throttleRate(b);
                int cmp = Double.compare(rateA, rateB);
                if (cmp != 0) return cmp;
                return compareCarriers(a, b);
            })
            .orElse(null);
    }

    private static double throttleRate(EffectCarrier c) {
        if (c.effect() instanceof Effect.Throttle(var th)) {
            // The cast keeps the division fractional: 1 per 3 s is 0.333, not 0. A window of zero
            // or less gives the largest rate, so that throttle wins only if no other throttle has
            // a positive window.
            return th.windowSeconds() > 0 ? (double) th.limit() / th.windowSeconds() : Double.MAX_VALUE;
        }
        return Double.MAX_VALUE;
    }

    /**
     * Returns null for a null effect; callers treat a null result as an invalid effect.
     */
    private static String effectType(Effect effect) {
        if (effect == null) return null;
        return effect.type();
    }

    /**
     * Turns each default kind into the effect of the same kind, passing its payload across
     * unchanged.
     */
    private static Effect policyDefaultToEffect(PolicyDefault def) {
        return switch (def) {
            case PolicyDefault.Allow a -> new Effect.Allow();
            case PolicyDefault.Deny d -> new Effect.Deny();
            case PolicyDefault.KillSwitch(var ks) -> new Effect.KillSwitch(ks);
            case PolicyDefault.Throttle(var th) -> new Effect.Throttle(th);
            case PolicyDefault.Custom(var v) -> new Effect.Custom(v);
        };
    }

    /** Creates a minimal synthetic RuntimeRule carrying the effect (used only for collection lists). */
    private static RuntimeRule syntheticFromCarrier(EffectCarrier c, Target target) {
        // The built rule is marked active, uses the evaluated target and carries only the effect;
        // a null carrier rule id becomes __synthetic__.
        return new RuntimeRule(
            c.ruleId() != null ? c.ruleId() : "__synthetic__",
            "active",
            c.priority(),
            target,
            null,
            null,
            null,
            c.effect(),
            null
        );
    }

    // ── TraceBuilder ──────────────────────────────────────────────────────────

    private static final class TraceBuilder {
        private final Target target;
        private final boolean forced;
        /**
         * Set once per evaluation, while the counters below are cleared between the two walks so
         * they reflect only the second.
         */
        private int policiesSeen;
        private int rulesSeen;
        private int matched;
        /**
         * Per-effect-type counts of matched rules; policy defaults are not included.
         */
        private int killSwitchCount, denyCount, throttleCount, allowCount, customCount;
        /**
         * One entry per rule seen, in walk order, whether matched or discarded.
         */
        private final List<TraceRule> rules = new ArrayList<>();

        TraceBuilder(Target target, boolean forced) {
            this.target = target;
            this.forced = forced;
        }

        void setPoliciesSeen(int n) { this.policiesSeen = n; }
        void incrementRulesSeen() { rulesSeen++; }
        void incrementMatched() { matched++; }
        void resetMatched() { matched = 0; }
        void resetRules() { rules.clear(); }
        void resetConsidered() { killSwitchCount = denyCount = throttleCount = allowCount = customCount = 0; }
        void resetRulesSeen() { rulesSeen = 0; }

        /**
         * Names outside the five known types change no counter.
         */
        void incrementConsidered(String effectType) {
            switch (effectType) {
                case "kill_switch" -> killSwitchCount++;
                case "deny" -> denyCount++;
                case "throttle" -> throttleCount++;
                case "allow" -> allowCount++;
                case "custom" -> customCount++;
            }
        }

        void addRule(String pk, String ruleId, int priority, String effectType, boolean matched, String discardedReason) {
            rules.add(new TraceRule(pk, ruleId, priority, effectType, matched, discardedReason));
        }

        /**
         * Snapshots the counters into a summary and describes the winner by policy key, rule id,
         * effect type and priority. The winner is null when nothing won.
         */
        DecisionTrace build(EffectCarrier winner) {
            var summary = new DecisionTraceCompact.TraceSummary(
                policiesSeen, rulesSeen, matched,
                new DecisionTraceCompact.TraceConsidered(killSwitchCount, denyCount, throttleCount, allowCount, customCount)
            );
            DecisionTraceCompact.TraceWinner tw = winner != null
                ? new DecisionTraceCompact.TraceWinner(winner.policyKey(), winner.ruleId(), PolicyEngineImpl.effectType(winner.effect()), winner.priority())
                : null;
            // Each trace gets a fresh random UUID and the current time as an ISO-8601 instant
            // string. The sampled field is forced or random. List.copyOf gives the trace its own
            // unmodifiable list, so later builder changes cannot alter it.
            return new DecisionTraceFull(
                UUID.randomUUID().toString(),
                forced ? "forced" : "random",
                Instant.now().toString(),
                target,
                summary,
                tw,
                List.copyOf(rules)
            );
        }
    }
}
