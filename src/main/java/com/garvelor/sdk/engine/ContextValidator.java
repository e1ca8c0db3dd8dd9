/*
 * Checks an evaluation context map against a ContextPolicy and throws GarvelorException at the
 * first entry that breaks a rule, in the map's iteration order. The allowed keys are gathered
 * first. Each entry's key is then checked against them, then against the likely-PII patterns if
 * the policy enables them, and finally the value's type and size are checked. An empty map always
 * passes.
 */
package com.garvelor.sdk.engine;

import com.garvelor.sdk.errors.GarvelorException;
import com.garvelor.sdk.types.ContextPolicy;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Validates evaluation context against {@link ContextPolicy}. @see PolicyEngine */
public final class ContextValidator {

    /**
     * Every pattern is applied with find, so a match anywhere in the key counts; for example,
     * "username" is caught by "name". The ip pattern needs word boundaries on both sides, so "ip"
     * and "client.ip" match, but "client_ip" and "zip" do not.
     */
    private static final List<Pattern> PII_PATTERNS = List.of(
            Pattern.compile("email", Pattern.CASE_INSENSITIVE),
            Pattern.compile("phone", Pattern.CASE_INSENSITIVE),
            Pattern.compile("mobile", Pattern.CASE_INSENSITIVE),
            Pattern.compile("name", Pattern.CASE_INSENSITIVE),
            Pattern.compile("firstname", Pattern.CASE_INSENSITIVE),
            Pattern.compile("lastname", Pattern.CASE_INSENSITIVE),
            Pattern.compile("address", Pattern.CASE_INSENSITIVE),
            Pattern.compile("street", Pattern.CASE_INSENSITIVE),
            Pattern.compile("postcode|postal", Pattern.CASE_INSENSITIVE),
            Pattern.compile("city", Pattern.CASE_INSENSITIVE),
            Pattern.compile("\\bip\\b", Pattern.CASE_INSENSITIVE),
            Pattern.compile("ssn", Pattern.CASE_INSENSITIVE),
            Pattern.compile("dni|nie", Pattern.CASE_INSENSITIVE),
            Pattern.compile("passport", Pattern.CASE_INSENSITIVE)
    );

    private ContextValidator() {}

    /**
     * Throws GarvelorException at the first offending entry. ctx and policy must be non-null.
     * Permitted values are null, Boolean, Number, String, or a List of Strings.
     */
    public static void validate(Map<String, Object> ctx, ContextPolicy policy) {
        // A leading "ctx." is stripped from each allowed key, so a policy that lists "ctx.plan"
        // allows the context key "plan". Keys in the context itself are compared exactly as they
        // are.
        Set<String> allowed = policy.allowedKeys().stream()
                .map(k -> k.startsWith("ctx.") ? k.substring(4) : k)
                .collect(Collectors.toSet());

        for (var entry : ctx.entrySet()) {
            String k = entry.getKey();
            Object v = entry.getValue();

            // The allowlist check runs first, so a key that passes it can still be rejected by the
            // PII check below.
            if (!allowed.contains(k)) throw new GarvelorException("Context key not allowed: " + k);

            if (policy.blockLikelyPiiKeys()) {
                for (Pattern p : PII_PATTERNS) {
                    if (p.matcher(k).find())
                        throw new GarvelorException("Context key looks like PII and is blocked: " + k);
                }
            }

            // Number covers every numeric wrapper type, and numbers and booleans get no range or
            // size check.
            if (v == null || v instanceof Boolean || v instanceof Number) continue;
            if (v instanceof String s) {
                if (s.length() > policy.maxStringLen())
                    throw new GarvelorException("Context value too long: " + k);
                continue;
            }
            if (v instanceof List<?> list) {
                if (list.size() > policy.maxArrayLen())
                    throw new GarvelorException("Context array too long: " + k);
                for (Object item : list) {
                    // A null item fails the instanceof test and is reported as a type error. An
                    // empty list passes.
                    if (!(item instanceof String s) || s.length() > policy.maxStringLen())
                        throw new GarvelorException("Invalid array value " + (item instanceof String ? "length" : "type") + ": " + k);
                }
                continue;
            }
            throw new GarvelorException("Invalid context type for " + k);
        }
    }
}
