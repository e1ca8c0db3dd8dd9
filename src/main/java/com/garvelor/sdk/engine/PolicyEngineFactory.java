/*
 * Builds a PolicyEngine by collecting its settings in an EngineOpts record and passing each
 * component to the PolicyEngineImpl constructor. Callers can either fill EngineOpts directly and
 * call create, or start from EngineOpts.builder, set optional values, and call build. build itself
 * goes through create, so both paths construct the engine the same way. Nothing here calls the
 * bundle supplier; it is only passed along.
 */
package com.garvelor.sdk.engine;

import com.garvelor.sdk.types.ContextPolicy;
import com.garvelor.sdk.types.RuntimeBundleV1;
import com.garvelor.sdk.types.TraceOptions;
import com.garvelor.sdk.types.TraceQueueDropPolicy;
import com.garvelor.sdk.types.TraceSink;
import com.garvelor.sdk.types.TraceSinkAsync;

import java.util.function.Consumer;
import java.util.function.Supplier;

/** Creates policy engines from bundle suppliers. @see PolicyEngine */
public final class PolicyEngineFactory {
    private PolicyEngineFactory() {}

    public static PolicyEngine create(EngineOpts opts) {
        // The arguments are positional, so their order here must match the parameter order of
        // PolicyEngineImpl's constructor.
        return new PolicyEngineImpl(
                opts.getBundle(), opts.validateContext(), opts.contextPolicy(),
                opts.parseCustomEffect(), opts.traceDefaults(), opts.traceSink(),
                opts.traceSinkAsync(), opts.traceQueueMax(), opts.dropPolicy(), opts.onTraceSinkError());
    }

    public record EngineOpts(
            Supplier<RuntimeBundleV1> getBundle,
            boolean validateContext,
            ContextPolicy contextPolicy,
            boolean parseCustomEffect,
            TraceOptions traceDefaults,
            TraceSink traceSink,
            TraceSinkAsync traceSinkAsync,
            int traceQueueMax,
            TraceQueueDropPolicy dropPolicy,
            Consumer<Throwable> onTraceSinkError
    ) {
        /**
         * getBundle is the only required value, but nothing here checks it for null.
         */
        public static Builder builder(Supplier<RuntimeBundleV1> getBundle) {
            return new Builder(getBundle);
        }

        public static final class Builder {
            private final Supplier<RuntimeBundleV1> getBundle;
            /**
             * These defaults match RuntimeClientConfig.Builder: validation on, custom effect
             * parsing off, a queue size of 1000 and DROP_NEW. Reference fields that are never set
             * stay null.
             */
            private boolean validateContext = true;
            private ContextPolicy contextPolicy;
            private boolean parseCustomEffect = false;
            private TraceOptions traceDefaults;
            private TraceSink traceSink;
            private TraceSinkAsync traceSinkAsync;
            private int traceQueueMax = 1000;
            private TraceQueueDropPolicy dropPolicy = TraceQueueDropPolicy.DROP_NEW;
            private Consumer<Throwable> onTraceSinkError;

            private Builder(Supplier<RuntimeBundleV1> getBundle) {
                this.getBundle = getBundle;
            }

            public Builder validateContext(boolean v) { this.validateContext = v; return this; }
            public Builder contextPolicy(ContextPolicy v) { this.contextPolicy = v; return this; }
            public Builder parseCustomEffect(boolean v) { this.parseCustomEffect = v; return this; }
            public Builder traceDefaults(TraceOptions v) { this.traceDefaults = v; return this; }
            public Builder traceSink(TraceSink v) { this.traceSink = v; return this; }
            public Builder traceSinkAsync(TraceSinkAsync v) { this.traceSinkAsync = v; return this; }
            public Builder traceQueueMax(int v) { this.traceQueueMax = v; return this; }
            public Builder dropPolicy(TraceQueueDropPolicy v) { this.dropPolicy = v; return this; }
            public Builder onTraceSinkError(Consumer<Throwable> v) { this.onTraceSinkError = v; return this; }

            /**
             * Each call wraps the current values in a new EngineOpts and so creates a new engine.
             * The builder can be reused to create more engines.
             */
            public PolicyEngine build() {
                return PolicyEngineFactory.create(new EngineOpts(
                        getBundle, validateContext, contextPolicy, parseCustomEffect,
                        traceDefaults, traceSink, traceSinkAsync, traceQueueMax, dropPolicy, onTraceSinkError));
            }
        }
    }
}
