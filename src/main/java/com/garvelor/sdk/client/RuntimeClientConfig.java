/*
 * Holds the runtime client's settings as public final fields that are filled once from a Builder.
 * Callers get a Builder from builder(baseUrl, runtimeKey), which rejects a null or blank URL or
 * key at once. Every other setting starts at a default and can be overridden with chained setters
 * before build() copies them all into a new config. The optional settings get no range, null or
 * consistency checks, so a negative interval or a null policy reaches the config unchanged.
 */
package com.garvelor.sdk.client;

import com.garvelor.sdk.types.ContextPolicy;
import com.garvelor.sdk.types.TraceOptions;
import com.garvelor.sdk.types.TraceQueueDropPolicy;
import com.garvelor.sdk.types.TraceSink;
import com.garvelor.sdk.types.TraceSinkAsync;

import java.util.function.Consumer;

/** Configuration for the runtime client. */
public final class RuntimeClientConfig {
    /**
     * baseUrl and runtimeKey are never null or blank, because the Builder constructor rejects such
     * values before any config can exist.
     */
    public final String baseUrl;
    public final String runtimeKey;
    public final long pollMs;
    public final long burstPollMs;
    public final long burstDurationMs;
    public final long timeoutMs;
    public final String userAgent;
    public final long backoffBaseMs;
    public final long backoffMaxMs;
    public final double backoffJitter;
    public final int degradeAfterFailures;
    public final boolean validateContext;
    /**
     * Several Builder fields have no initializer: contextPolicy, traceDefaults, both trace sinks,
     * onTraceError and incidentFilePath. Each stays null unless its setter is called, so code
     * reading this config must handle null for all of them.
     */
    public final ContextPolicy contextPolicy;
    public final boolean parseCustomEffect;
    public final TraceOptions traceDefaults;
    public final TraceSink onDecisionTrace;
    public final TraceSinkAsync onDecisionTraceAsync;
    public final int traceQueueMax;
    public final TraceQueueDropPolicy traceDropPolicy;
    public final Consumer<Throwable> onTraceError;
    public final String incidentEnvFlag;
    public final String incidentFilePath;
    public final long incidentFilePollMs;

    /**
     * Each builder field is read exactly once, here. Setter calls made later on the same builder
     * do not change a config that was already built.
     */
    private RuntimeClientConfig(Builder b) {
        this.baseUrl = b.baseUrl;
        this.runtimeKey = b.runtimeKey;
        this.pollMs = b.pollMs;
        this.burstPollMs = b.burstPollMs;
        this.burstDurationMs = b.burstDurationMs;
        this.timeoutMs = b.timeoutMs;
        this.userAgent = b.userAgent;
        this.backoffBaseMs = b.backoffBaseMs;
        this.backoffMaxMs = b.backoffMaxMs;
        this.backoffJitter = b.backoffJitter;
        this.degradeAfterFailures = b.degradeAfterFailures;
        this.validateContext = b.validateContext;
        this.contextPolicy = b.contextPolicy;
        this.parseCustomEffect = b.parseCustomEffect;
        this.traceDefaults = b.traceDefaults;
        this.onDecisionTrace = b.onDecisionTrace;
        this.onDecisionTraceAsync = b.onDecisionTraceAsync;
        this.traceQueueMax = b.traceQueueMax;
        this.traceDropPolicy = b.traceDropPolicy;
        this.onTraceError = b.onTraceError;
        this.incidentEnvFlag = b.incidentEnvFlag;
        this.incidentFilePath = b.incidentFilePath;
        this.incidentFilePollMs = b.incidentFilePollMs;
    }

    /**
     * This is the only way to get a Builder, because its constructor is private. The two required
     * values are checked immediately, so a bad URL or key fails here rather than at build().
     */
    public static Builder builder(String baseUrl, String runtimeKey) {
        return new Builder(baseUrl, runtimeKey);
    }

    public static final class Builder {
        private final String baseUrl;
        private final String runtimeKey;
        private long pollMs = 5000;
        private long burstPollMs = 500;
        private long burstDurationMs = 30000;
        private long timeoutMs = 5000;
        private String userAgent = "garvelor-runtime-sdk-java/0.1.0";
        private long backoffBaseMs = 500;
        private long backoffMaxMs = 30000;
        /**
         * Stored as a double with a default of 0.2. No bound is applied here, so values outside 0
         * to 1 pass through unchanged.
         */
        private double backoffJitter = 0.2;
        private int degradeAfterFailures = 3;
        private boolean validateContext = true;
        private ContextPolicy contextPolicy;
        private boolean parseCustomEffect = false;
        private TraceOptions traceDefaults;
        private TraceSink onDecisionTrace;
        private TraceSinkAsync onDecisionTraceAsync;
        private int traceQueueMax = 1000;
        /**
         * These defaults of 1000 and DROP_NEW match PolicyEngineFactory.EngineOpts.Builder, as do
         * validateContext true and parseCustomEffect false.
         */
        private TraceQueueDropPolicy traceDropPolicy = TraceQueueDropPolicy.DROP_NEW;
        private Consumer<Throwable> onTraceError;
        private String incidentEnvFlag = "GP_RUNTIME_INCIDENT";
        private String incidentFilePath;
        private long incidentFilePollMs = 1000;

        private Builder(String baseUrl, String runtimeKey) {
            // isBlank treats whitespace-only input, such as three spaces, as missing, so it fails
            // the same way as null or an empty string. Apart from that, the URL is stored as
            // given, with no format check.
            if (baseUrl == null || baseUrl.isBlank()) throw new IllegalArgumentException("baseUrl required");
            if (runtimeKey == null || runtimeKey.isBlank()) throw new IllegalArgumentException("runtimeKey required");
            this.baseUrl = baseUrl;
            this.runtimeKey = runtimeKey;
        }

        /**
         * Each setter overwrites the current value and returns this builder, so calls chain and
         * the last call for a setting wins. None of the setters checks its argument.
         */
        public Builder pollMs(long v) { this.pollMs = v; return this; }
        public Builder burstPollMs(long v) { this.burstPollMs = v; return this; }
        public Builder burstDurationMs(long v) { this.burstDurationMs = v; return this; }
        public Builder timeoutMs(long v) { this.timeoutMs = v; return this; }
        public Builder userAgent(String v) { this.userAgent = v; return this; }
        public Builder backoffBaseMs(long v) { this.backoffBaseMs = v; return this; }
        public Builder backoffMaxMs(long v) { this.backoffMaxMs = v; return this; }
        public Builder backoffJitter(double v) { this.backoffJitter = v; return this; }
        public Builder degradeAfterFailures(int v) { this.degradeAfterFailures = v; return this; }
        public Builder validateContext(boolean v) { this.validateContext = v; return this; }
        public Builder contextPolicy(ContextPolicy v) { this.contextPolicy = v; return this; }
        public Builder parseCustomEffect(boolean v) { this.parseCustomEffect = v; return this; }
        public Builder traceDefaults(TraceOptions v) { this.traceDefaults = v; return this; }
        public Builder onDecisionTrace(TraceSink v) { this.onDecisionTrace = v; return this; }
        public Builder onDecisionTraceAsync(TraceSinkAsync v) { this.onDecisionTraceAsync = v; return this; }
        public Builder traceQueueMax(int v) { this.traceQueueMax = v; return this; }
        public Builder traceDropPolicy(TraceQueueDropPolicy v) { this.traceDropPolicy = v; return this; }
        public Builder onTraceError(Consumer<Throwable> v) { this.onTraceError = v; return this; }
        public Builder incidentEnvFlag(String v) { this.incidentEnvFlag = v; return this; }
        public Builder incidentFilePath(String v) { this.incidentFilePath = v; return this; }
        public Builder incidentFilePollMs(long v) { this.incidentFilePollMs = v; return this; }

        /**
         * build() can be called more than once. Each call produces a separate config holding the
         * builder's values at that moment.
         */
        public RuntimeClientConfig build() { return new RuntimeClientConfig(this); }
    }
}
