/*
 * Models the effect a rule applies as a sealed set of records that Jackson builds by reading a
 * "type" property and choosing the subtype named in @JsonSubTypes. Only kill switch, throttle and
 * custom carry data. Their payload records are shared with PolicyDefault and Decision.
 */
package com.garvelor.sdk.types;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Union type for runtime policy effects.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    property = "type"
)
@JsonSubTypes({
    // These names must stay identical to the strings each record's type() returns, since one
    // governs reading JSON and the other is reported at runtime.
    @JsonSubTypes.Type(value = Effect.Allow.class, name = "allow"),
    @JsonSubTypes.Type(value = Effect.Deny.class, name = "deny"),
    @JsonSubTypes.Type(value = Effect.KillSwitch.class, name = "kill_switch"),
    @JsonSubTypes.Type(value = Effect.Throttle.class, name = "throttle"),
    @JsonSubTypes.Type(value = Effect.Custom.class, name = "custom")
})
public sealed interface Effect permits
    Effect.Allow,
    Effect.Deny,
    Effect.KillSwitch,
    Effect.Throttle,
    Effect.Custom {

    // Always returns a fixed string for each record, independent of any field values.
    String type();

    record Allow() implements Effect {
        @Override
        public String type() {
            return "allow";
        }
    }

    record Deny() implements Effect {
        @Override
        public String type() {
            return "deny";
        }
    }

    /** Kill switch effect payload. */
    record KillSwitchDetails(String service, String reason) {}

    record KillSwitch(KillSwitchDetails killSwitch) implements Effect {
        @Override
        public String type() {
            return "kill_switch";
        }
    }

    /** Throttle effect payload. */
    record ThrottleDetails(int limit, int windowSeconds, String key) {}

    record Throttle(ThrottleDetails throttle) implements Effect {
        @Override
        public String type() {
            return "throttle";
        }
    }

    // Only value is stored; no parsing happens here.
    record Custom(String value) implements Effect {
        @Override
        public String type() {
            return "custom";
        }
    }
}
