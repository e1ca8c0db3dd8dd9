package com.garvelor.sdk.types;

import java.util.List;

/**
 * ---------------------------------------------------------------------
 * LOCAL CONTEXT POLICY
 *
 * Allow-listed context keys and size limits for context values.
 * ---------------------------------------------------------------------
 */
public record ContextPolicy(
    List<String> allowedKeys,    // default: ["plan", "country", "requestTier", "feature", "amount", "isAuthenticated", "role"]
    int maxStringLen,           // default: 64
    int maxArrayLen,            // default: 10
    boolean blockLikelyPiiKeys   // default: true
) {
    /**
     * Default context policy.
     */
    public static final ContextPolicy DEFAULT = new ContextPolicy(
        List.of("plan", "country", "requestTier", "feature", "amount", "isAuthenticated", "role"),
        64,
        10,
        true
    );
}
