package com.garvelor.sdk.types;

/**
 * ---------------------------------------------------------------------
 * TARGET
 * ---------------------------------------------------------------------
 *
 * @param service Service name
 * @param resource Resource name
 * @param action Action name
 */
public record Target(
    String service,
    String resource,
    String action
) {
    /**
     * All three parts are required at construction, which lets matches() call equals without null
     * checks. Empty strings are still accepted.
     */
    public Target {
        if (service == null) {
            throw new IllegalArgumentException("Target.service must not be null");
        }
        if (resource == null) {
            throw new IllegalArgumentException("Target.resource must not be null");
        }
        if (action == null) {
            throw new IllegalArgumentException("Target.action must not be null");
        }
    }

    /**
     * Checks if this target matches another target (case-sensitive exact match).
     */
    public boolean matches(Target other) {
        // other must not be null. Matching is exact per field, so "Api" does not match "api".
        return service.equals(other.service)
            && resource.equals(other.resource)
            && action.equals(other.action);
    }
}
