package com.garvelor.sdk.types;

/** Per-rule evaluation details. */
public record TraceRule(
    String policyKey,
    String ruleId,
    int priority,
    String effectType,
    boolean matched,
    String discardedReason
) {}
