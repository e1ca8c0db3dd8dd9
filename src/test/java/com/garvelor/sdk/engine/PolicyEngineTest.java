/*
 * Checks the policy engine built by PolicyEngineFactory.EngineOpts on bundles written as
 * single-quoted JSON. rule, policy and bundle nest those strings, and bundle swaps the quotes and
 * reads the result with Jackson. eval builds an engine over one bundle and evaluates target T with
 * an empty context. The tests cover the sample bundle, effect tiers and tie breaks, status and
 * target matching, when-conditions with policy defaults, custom value parsing, WhenEvaluator
 * operators, and context validation.
 */
package com.garvelor.sdk.engine;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garvelor.sdk.errors.GarvelorException;
import com.garvelor.sdk.types.ContextPolicy;
import com.garvelor.sdk.types.Decision;
import com.garvelor.sdk.types.RuntimeBundleV1;
import com.garvelor.sdk.types.Target;
import com.garvelor.sdk.types.WhenAstNode;
import com.garvelor.sdk.types.WhenAstNode.*;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class PolicyEngineTest {
    static final ObjectMapper MAPPER = new ObjectMapper();
    static final Target T = new Target("svc", "res", "act");
    /**
     * Effects use single quotes, which bundle() turns into double quotes. No value can therefore
     * contain an apostrophe.
     */
    static final String ALLOW = "{'type': 'allow'}", DENY = "{'type': 'deny'}", CUSTOM = "{'type': 'custom', 'value': 'v'}";
    static final String KILL = "{'type': 'kill_switch', 'killSwitch': {'service': 'svc', 'reason': 'down'}}";

    static String throttle(int limit, int windowSeconds) {
        return "{'type': 'throttle', 'throttle': {'limit': " + limit + ", 'windowSeconds': " + windowSeconds + ", 'key': 'k'}}";
    }

    /** A rule on T; extra adds fields such as a when-condition. */
    static String rule(String id, int priority, String effect, String extra) {
        // Every rule is active and targets T. extra is appended after the effect, so it must begin
        // with a comma.
        return "{'id': '" + id + "', 'status': 'active', 'priority': " + priority
            + ", 'target': {'service': 'svc', 'resource': 'res', 'action': 'act'}, 'effect': " + effect + extra + "}";
    }

    static String rule(String id, int priority, String effect) {
        return rule(id, priority, effect, "");
    }

    static String policy(String key, String defaults, String... rules) {
        // A null defaults argument leaves the defaults field out.
        return "{'policyKey': '" + key + "'" + (defaults == null ? "" : ", 'defaults': " + defaults)
            + ", 'rules': [" + String.join(", ", rules) + "]}";
    }

    /** Reads a bundle with Jackson, from JSON written with single quotes. */
    static RuntimeBundleV1 bundle(String... policies) throws Exception {
        String json = "{'schemaVersion': 1, 'policies': [" + String.join(", ", policies) + "]}";
        // Every single quote is replaced, making the JSON valid before Jackson reads it.
        return MAPPER.readValue(json.replace('\'', '"'), RuntimeBundleV1.class);
    }

    static Decision eval(String... policies) throws Exception {
        RuntimeBundleV1 b = bundle(policies);
        return PolicyEngineFactory.EngineOpts.builder(() -> b).build().evaluate(T, Map.of());
    }

    /** Jobs 7 and 11. */
    @Test
    void standaloneEngineEvaluatesTheSampleBundle() throws Exception {
        // The sample file holds the bundle under "data", so that subtree is converted. The path is
        // relative to the working directory.
        RuntimeBundleV1 b = MAPPER.treeToValue(MAPPER.readTree(new File("stubs/bundle.json")).get("data"), RuntimeBundleV1.class);
        PolicyEngine engine = PolicyEngineFactory.EngineOpts.builder(() -> b).parseCustomEffect(true).build();
        Target checkout = new Target("payments", "checkout", "create");
        assertEquals(new Decision.Allow("rule", "checkout", "pro-small-orders"),
            engine.evaluate(checkout, Map.of("plan", "pro", "amount", 250)));
        assertEquals("throttle", engine.evaluate(checkout, Map.of("plan", "pro", "amount", 5000)).decision());
        assertEquals("blocked-countries", engine.evaluate(checkout, Map.of("plan", "pro", "country", "KP")).ruleId());
        assertEquals("kill_switch", engine.evaluate(new Target("reports", "export", "run"), Map.of()).decision());
        var beta = (Decision.Custom) engine.evaluate(new Target("web", "dashboard", "view"), Map.of("role", "beta"));
        // parseCustomEffect(true) turns the custom value's JSON into a Map.
        assertEquals(Map.of("variant", "beta"), beta.parsedValue());
        var other = (Decision.Custom) engine.evaluate(new Target("web", "dashboard", "view"), Map.of("role", "admin"));
        // With no matching rule, the "features" policy default applies. The decision has source
        // "default", no rule id, and both the raw and the parsed value.
        assertEquals(new Decision.Custom("default", "features", null, "{\"variant\":\"control\"}", Map.of("variant", "control")), other);
    }

    @Test
    void tiersRunKillSwitchDenyThrottleAllowCustom() throws Exception {
        List<String> tiers = List.of(KILL, DENY, throttle(1, 1), ALLOW, CUSTOM);
        List<String> names = List.of("kill_switch", "deny", "throttle", "allow", "custom");
        // Each round drops the strongest remaining tier. For example, top 2 leaves throttle, allow
        // and custom with priorities 20, 30 and 40, and throttle still wins with the lowest
        // priority.
        for (int top = 0; top < tiers.size(); top++) {
            String[] rules = new String[tiers.size() - top];
            // Lower tiers get higher priorities: the tier still wins.
            for (int i = top; i < tiers.size(); i++) rules[i - top] = rule("r" + i, i * 10, tiers.get(i));
            assertEquals(names.get(top), eval(policy("p", null, rules)).decision());
        }
    }

    @Test
    void tiesBreakOnPriorityThenPolicyKeyThenRuleIdAndThrottlesOnRate() throws Exception {
        assertEquals("high", eval(policy("a", null, rule("low", 1, ALLOW), rule("high", 5, ALLOW))).ruleId());
        // At equal priority, policy "a" wins though it is listed second. With the same policy and
        // priority, rule "x" beats "y".
        assertEquals("a", eval(policy("b", null, rule("r", 1, ALLOW)), policy("a", null, rule("z", 1, ALLOW))).policyKey());
        assertEquals("x", eval(policy("a", null, rule("y", 1, DENY), rule("x", 1, DENY))).ruleId());
        // 60 per 60 s is stricter than 10 per second, whatever the priority; a zero window is loosest.
        assertEquals("slow", eval(policy("a", null, rule("fast", 9, throttle(10, 1)), rule("slow", 0, throttle(60, 60)),
            rule("zero", 9, throttle(0, 0)))).ruleId());
    }

    @Test
    void onlyActiveRulesOnTheExactTargetMatch() throws Exception {
        // One rule is disabled, and another differs from T only by the case of its service, so
        // neither matches.
        String disabled = rule("off", 9, KILL).replace("'active'", "'disabled'");
        String otherTarget = rule("other", 9, DENY).replace("'svc'", "'Svc'");
        assertEquals("on", eval(policy("p", null, disabled, otherTarget, rule("on", 0, ALLOW))).ruleId());
        // With no matching rule, a default deny is returned with no policy key or rule id. A
        // supplier that gives a null bundle yields the same.
        assertEquals(new Decision.Deny("default", null, null), eval(policy("p", null, disabled, otherTarget)));
        assertEquals(new Decision.Deny("default", null, null),
            PolicyEngineFactory.EngineOpts.builder(() -> null).build().evaluate(T, Map.of()));
    }

    @Test
    void whenPicksThenOrElseAndPolicyDefaultsFillIn() throws Exception {
        String when = ", 'when': {'op': 'eq', 'path': 'ctx.plan', 'value': 'pro'}";
        // Policy "a" defaults to deny, and its rule has a then and an else effect. Policy "b"
        // defaults to custom "c", and its rule allows only when the plan is pro, with no then or
        // else.
        RuntimeBundleV1 b = bundle(
            policy("a", "{'effect': 'deny'}", rule("r", 0, ALLOW, when + ", 'thenEffect': " + CUSTOM + ", 'elseEffect': " + throttle(5, 1))),
            policy("b", "{'effect': 'custom', 'customEffect': 'c'}", rule("only-pro", 0, ALLOW, when)));
        PolicyEngine engine = PolicyEngineFactory.EngineOpts.builder(() -> b).build();
        // pro: a's rule gives its thenEffect (custom), b's rule its base effect (allow), so no default applies.
        assertEquals(new Decision.Allow("rule", "b", "only-pro"), engine.evaluate(T, Map.of("plan", "pro")));
        // free: a gives elseEffect (throttle); b's rule is discarded, so b's default (custom) applies.
        assertEquals("throttle", engine.evaluate(T, Map.of("plan", "free")).decision());
        RuntimeBundleV1 onlyB = bundle(policy("b", "{'effect': 'custom', 'customEffect': 'c'}", rule("only-pro", 0, ALLOW, when)));
        // The free plan discards b's only rule, so b's default gives Custom with raw value "c" and
        // no parsed value.
        assertEquals(new Decision.Custom("default", "b", null, "c", null),
            PolicyEngineFactory.EngineOpts.builder(() -> onlyB).build().evaluate(T, Map.of("plan", "free")));
    }

    @Test
    void customValueIsParsedOnlyWhenEnabledAndValid() throws Exception {
        RuntimeBundleV1 json = bundle(policy("p", null, rule("r", 0, "{'type': 'custom', 'value': '[1, 2]'}")));
        RuntimeBundleV1 text = bundle(policy("p", null, rule("r", 0, "{'type': 'custom', 'value': 'plain'}")));
        // "[1, 2]" parses to a list when parsing is enabled and stays unparsed when disabled.
        // "plain" is not JSON, so it yields null even when enabled.
        assertEquals(List.of(1, 2), parsed(json, true));
        assertNull(parsed(json, false));
        assertNull(parsed(text, true));
    }

    static Object parsed(RuntimeBundleV1 b, boolean parse) {
        var d = (Decision.Custom) PolicyEngineFactory.EngineOpts.builder(() -> b).parseCustomEffect(parse).build().evaluate(T, Map.of());
        return d.parsedValue();
    }

    @Test
    void whenOperatorsFollowPathsAndCompareNumbersAlike() {
        // amount is a long 100. The cases compare it with an int, a double and numeric strings,
        // all taken as numbers.
        Map<String, Object> ctx = Map.of("plan", "pro", "amount", 100L, "user", Map.of("age", 30), "flag", false);
        WhenAstNode yes = new Eq("plan", "pro"), no = new Eq("plan", "free");
        // Map.ofEntries throws on duplicate keys, so every node added here must differ from all
        // others in type or fields.
        Map<WhenAstNode, Boolean> cases = Map.ofEntries(
            Map.entry(new Eq("ctx.plan", "pro"), true), Map.entry(no, false),
            Map.entry(new Eq("amount", 100), true), Map.entry(new Eq("amount", "100.0"), true),
            Map.entry(new Eq("ctx.user.age", 30), true), Map.entry(new Eq("user.age.x", 30), false),
            Map.entry(new Neq("plan", "free"), true), Map.entry(new Ne("plan", "pro"), false),
            Map.entry(new Gt("amount", 99), true), Map.entry(new Gt("amount", 100), false),
            Map.entry(new Gte("amount", 100.0), true), Map.entry(new Lt("amount", "101"), true),
            Map.entry(new Lte("amount", 99), false), Map.entry(new Gt("plan", 1), false),
            Map.entry(new In("amount", List.of(5, 100)), true), Map.entry(new In("amount", List.of(100.5)), false),
            Map.entry(new In("plan", List.of("team", "pro")), true), Map.entry(new In("missing", List.of("pro")), false),
            Map.entry(new Exists("flag"), true), Map.entry(new Exists("ctx.user.name"), false),
            Map.entry(new And(List.of(yes, no)), false), Map.entry(new And(List.of()), true),
            Map.entry(new Or(List.of(no, yes)), true), Map.entry(new Or(List.of()), false),
            Map.entry(new Not(no), true));
        // node.toString() names the failing case in the assertion message.
        cases.forEach((node, expected) -> assertEquals(expected, WhenEvaluator.eval(node, ctx), node.toString()));
        // An int 100 in the list matches a double 100.0 in the context.
        assertTrue(WhenEvaluator.eval(new In("amount", List.of(100)), Map.of("amount", 100.0)));
    }

    /** Job 8. */
    @Test
    void defaultContextPolicyRefusesWhatItDoesNotAllow() throws Exception {
        PolicyEngine engine = PolicyEngineFactory.EngineOpts.builder(() -> null).build();
        // This context passes the default policy: plan, amount, isAuthenticated and a two-string
        // role list.
        engine.evaluate(T, Map.of("plan", "pro", "amount", 5, "isAuthenticated", true, "role", List.of("a", "b")));
        // Each context breaks one default rule: an unknown key, a 65-character value, an
        // 11-element array, mixed array types, a 65-character element, or a nested map. The
        // messages are compared exactly.
        Map<Map<String, Object>, String> refused = Map.of(
            Map.of("user", "x"), "Context key not allowed: user",
            Map.of("plan", "x".repeat(65)), "Context value too long: plan",
            Map.of("role", Collections.nCopies(11, "a")), "Context array too long: role",
            Map.of("role", List.of("a", 1)), "Invalid array value type: role",
            Map.of("role", List.of("x".repeat(65))), "Invalid array value length: role",
            Map.of("feature", Map.of("a", "b")), "Invalid context type for feature");
        refused.forEach((ctx, message) ->
            assertEquals(message, assertThrows(GarvelorException.class, () -> engine.evaluate(T, ctx)).getMessage()));
    }

    @Test
    void customContextPolicyReplacesTheDefaultAndValidationCanBeOff() throws Exception {
        // This policy replaces the default key list. "plan" is refused because it is not listed,
        // and a nine-character "tier" value is refused. "email" is refused as PII even though it
        // is listed as "ctx.email".
        var pii = PolicyEngineFactory.EngineOpts.builder(() -> null)
            .contextPolicy(new ContextPolicy(List.of("ctx.email", "tier"), 8, 2, true)).build();
        assertEquals("Context key looks like PII and is blocked: email",
            assertThrows(GarvelorException.class, () -> pii.evaluate(T, Map.of("email", "a@b"))).getMessage());
        assertThrows(GarvelorException.class, () -> pii.evaluate(T, Map.of("plan", "pro")));
        assertThrows(GarvelorException.class, () -> pii.evaluate(T, Map.of("tier", "123456789")));
        var open = PolicyEngineFactory.EngineOpts.builder(() -> null)
            .contextPolicy(new ContextPolicy(List.of("email"), 8, 2, false)).build();
        // With the last argument false, the same email key passes.
        open.evaluate(T, Map.of("email", "a@b"));
        // validateContext(false) skips every check, so even a map holding an arbitrary object is
        // accepted.
        PolicyEngineFactory.EngineOpts.builder(() -> null).validateContext(false).build()
            .evaluate(T, Map.of("email", Map.of("any", new Object())));
    }
}
