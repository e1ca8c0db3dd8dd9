package com.garvelor.sdk.types;

/**
 * ---------------------------------------------------------------------
 * RUNTIME STATUS
 * ---------------------------------------------------------------------
 */
public sealed interface RuntimeStatus permits
    RuntimeStatus.WarmingUp,
    RuntimeStatus.Ok,
    RuntimeStatus.Degraded {

    /**
     * No successful refresh yet.
     */
    record WarmingUp() implements RuntimeStatus {}

    /**
     * Successful refresh; no recent failures.
     */
    record Ok() implements RuntimeStatus {}

    /**
     * Refresh attempts are failing.
     */
    record Degraded(
        int consecutiveFailures,
        LastError lastError,
        String nextRetryAt
    ) implements RuntimeStatus {
        /**
         * Error details from the last failed refresh.
         */
        public record LastError(
            String message,
            String at
        ) {}
    }
}
