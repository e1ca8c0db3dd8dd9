/*
 * Represents the outcome of policy evaluation as a sealed set of five records, each reporting a
 * fixed lowercase tag through decision() alongside reason, policyKey and ruleId. The kill switch
 * and throttle variants carry the payload records defined in Effect, and the custom variant
 * carries both the raw value string and a separately supplied parsed Object. The static factories
 * build each variant directly. denyDefault produces a deny with no policy or rule behind it.
 */
package com.garvelor.sdk.types;

/**
 * Decision result from policy evaluation.
 */
public sealed interface Decision permits
    Decision.Allow,
    Decision.Deny,
    Decision.KillSwitch,
    Decision.Throttle,
    Decision.Custom {

    /**
     * The decision type as a string.
     */
    String decision();

    /**
     * Why this decision was chosen (human-friendly).
     */
    String reason();

    /**
     * The policy that made the decision (if any).
     */
    String policyKey();

    /**
     * The rule id that made the decision (if any).
     */
    String ruleId();

    /**
     * Allow decision.
     */
    record Allow(
        String reason,
        String policyKey,
        String ruleId
    ) implements Decision {
        /**
         * The tag is a constant per record and uses the same spelling as the JSON subtype names in
         * Effect and PolicyDefault, such as "allow" and "kill_switch".
         */
        @Override
        public String decision() {
            return "allow";
        }
    }

    /**
     * Deny decision.
     */
    record Deny(
        String reason,
        String policyKey,
        String ruleId
    ) implements Decision {
        @Override
        public String decision() {
            return "deny";
        }
    }

    /**
     * Kill switch decision.
     */
    record KillSwitch(
        String reason,
        String policyKey,
        String ruleId,
        Effect.KillSwitchDetails killSwitch
    ) implements Decision {
        /**
         * killSwitch holds the same service and reason payload type that an Effect.KillSwitch
         * carries, so rule details can pass through unchanged.
         */
        @Override
        public String decision() {
            return "kill_switch";
        }
    }

    /**
     * Throttle decision.
     */
    record Throttle(
        String reason,
        String policyKey,
        String ruleId,
        Effect.ThrottleDetails throttle
    ) implements Decision {
        /**
         * throttle reuses Effect.ThrottleDetails, keeping limit, windowSeconds and key in one
         * shared shape.
         */
        @Override
        public String decision() {
            return "throttle";
        }
    }

    /**
     * Custom decision.
     */
    record Custom(
        String reason,
        String policyKey,
        String ruleId,
        String value,
        Object parsedValue
    ) implements Decision {
        /**
         * value keeps the raw string, while parsedValue is an untyped Object whose form is decided
         * by the caller.
         */
        @Override
        public String decision() {
            return "custom";
        }
    }

    // --- Factory Methods ---

    static Allow allow(String reason, String policyKey, String ruleId) {
        return new Allow(reason, policyKey, ruleId);
    }

    static Deny deny(String reason, String policyKey, String ruleId) {
        return new Deny(reason, policyKey, ruleId);
    }

    /**
     * The reason is the literal "default" and both policyKey and ruleId are null, so any code
     * reading them from a Decision must handle null.
     */
    static Deny denyDefault() {
        return new Deny("default", null, null);
    }

    static KillSwitch killSwitch(String reason, String policyKey, String ruleId, Effect.KillSwitchDetails ks) {
        return new KillSwitch(reason, policyKey, ruleId, ks);
    }

    static Throttle throttle(String reason, String policyKey, String ruleId, Effect.ThrottleDetails th) {
        return new Throttle(reason, policyKey, ruleId, th);
    }

    /**
     * Arguments are passed through positionally with no checks, so null or mismatched value and
     * parsedValue are stored as given.
     */
    static Custom custom(String reason, String policyKey, String ruleId, String value, Object parsedValue) {
        return new Custom(reason, policyKey, ruleId, value, parsedValue);
    }
}
