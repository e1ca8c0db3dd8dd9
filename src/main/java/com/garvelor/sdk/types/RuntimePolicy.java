package com.garvelor.sdk.types;

import java.util.Collections;
import java.util.List;

/**
 * Runtime policy with active rules.
 *
 * @param policyKey     Policy identifier
 * @param activeVersion Active version number
 * @param defaults      Policy defaults
 * @param rules         List of runtime rules
 */
public record RuntimePolicy(
    String policyKey,
    int activeVersion,
    PolicyDefault defaults,
    List<RuntimeRule> rules
) {
    public RuntimePolicy {
        // A null rules list becomes empty. The copy is unmodifiable and rejects null elements.
        rules = rules != null ? List.copyOf(rules) : Collections.emptyList();
    }
}
