/*
 * Describes a policy's fallback effect with the same five variants as Effect, but Jackson
 * discriminates them by an "effect" property instead of "type". The kill switch and throttle
 * variants reuse Effect's payload records. The custom variant names its string customEffect.
 */
package com.garvelor.sdk.types;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Union type for policy default effects.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    property = "effect"
)
@JsonSubTypes({
    // Each name maps a JSON "effect" value to its record and must match that record's effect()
    // return value.
    @JsonSubTypes.Type(value = PolicyDefault.Allow.class, name = "allow"),
    @JsonSubTypes.Type(value = PolicyDefault.Deny.class, name = "deny"),
    @JsonSubTypes.Type(value = PolicyDefault.KillSwitch.class, name = "kill_switch"),
    @JsonSubTypes.Type(value = PolicyDefault.Throttle.class, name = "throttle"),
    @JsonSubTypes.Type(value = PolicyDefault.Custom.class, name = "custom")
})
public sealed interface PolicyDefault permits
    PolicyDefault.Allow,
    PolicyDefault.Deny,
    PolicyDefault.KillSwitch,
    PolicyDefault.Throttle,
    PolicyDefault.Custom {

    // Returns the same constant tag that selected the subtype during deserialization.
    String effect();

    record Allow() implements PolicyDefault {
        @Override
        public String effect() {
            return "allow";
        }
    }

    record Deny() implements PolicyDefault {
        @Override
        public String effect() {
            return "deny";
        }
    }

    record KillSwitch(Effect.KillSwitchDetails killSwitch) implements PolicyDefault {
        @Override
        public String effect() {
            return "kill_switch";
        }
    }

    record Throttle(Effect.ThrottleDetails throttle) implements PolicyDefault {
        @Override
        public String effect() {
            return "throttle";
        }
    }

    // The field is customEffect, not value as in Effect.Custom, so JSON for a custom default needs
    // that key.
    record Custom(String customEffect) implements PolicyDefault {
        @Override
        public String effect() {
            return "custom";
        }
    }
}
