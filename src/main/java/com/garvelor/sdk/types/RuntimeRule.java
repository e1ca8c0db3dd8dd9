package com.garvelor.sdk.types;

/**
 * Runtime rule.
 *
 * @param id          Rule identifier
 * @param status      Rule status
 * @param priority    Rule priority
 * @param target      Target specification
 * @param when        Condition AST
 * @param thenEffect  Effect when the condition holds
 * @param elseEffect  Effect when the condition does not hold
 * @param effect      Rule effect
 * @param description Rule description
 */
public record RuntimeRule(
    String id,
    String status,
    int priority,
    Target target,
    WhenAstNode when,
    Effect thenEffect,
    Effect elseEffect,
    Effect effect,
    String description
) {
    /** Whether this rule is active. */
    public boolean isActive() {
        // This is an exact, case-sensitive match. The constant comes first, so a null status gives
        // false instead of throwing.
        return "active".equals(status);
    }
}
