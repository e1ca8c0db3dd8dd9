/*
 * Declares three operations: evaluating a Target against a context map, evaluating while also
 * returning a trace under given options, and flushing traces asynchronously.
 */
package com.garvelor.sdk.engine;

import com.garvelor.sdk.types.Decision;
import com.garvelor.sdk.types.DecisionWithTrace;
import com.garvelor.sdk.types.Target;
import com.garvelor.sdk.types.TraceOptions;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Policy evaluation engine interface. @see PolicyEngineFactory */
public interface PolicyEngine {
    Decision evaluate(Target target, Map<String, Object> ctx);
    DecisionWithTrace evaluateWithTrace(Target target, Map<String, Object> ctx, TraceOptions opts);
    CompletableFuture<Void> flushTraces();
}
