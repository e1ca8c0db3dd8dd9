package com.garvelor.sdk.engine;

import com.garvelor.sdk.types.Decision;
import com.garvelor.sdk.types.DecisionTrace;
import com.garvelor.sdk.types.StructuredTraceEvent;
import com.garvelor.sdk.types.TraceLevel;
import com.garvelor.sdk.types.TraceSink;

import java.util.function.Consumer;

/**
 * Single chokepoint that converts a DecisionTrace into a StructuredTraceEvent
 * and dispatches it to the synchronous sink (if configured) and to the
 * traceDispatcher (if one is wired).
 */
public final class TraceEmitter {

    private TraceEmitter() {}

    /**
     * Emit a structured trace event. No-ops if trace is null.
     *
     * @param level      the trace level
     * @param decision   the original Decision returned
     * @param trace      the DecisionTrace (may be null)
     * @param sink       optional synchronous sink
     * @param dispatcher optional async dispatcher
     * @param onError    optional error callback for conversion and sink exceptions
     */
    public static void emit(
        TraceLevel level,
        Decision decision,
        DecisionTrace trace,
        TraceSink sink,
        TraceDispatcher dispatcher,
        Consumer<Throwable> onError
    ) {
        // A null trace emits nothing and does not call onError.
        if (trace == null) {
            return;
        }

        StructuredTraceEvent evt;
        try {
            // If conversion fails, neither sink nor dispatcher receives anything.
            evt = StructuredTraceConverter.convert(level, decision, trace);
        } catch (Exception ex) {
            if (onError != null) onError.accept(ex);
            return;
        }

        if (sink != null) {
            // Runs on the caller's thread. A sink failure is reported but still lets the event
            // reach the dispatcher.
            try {
                sink.accept(evt);
            } catch (Exception ex) {
                if (onError != null) onError.accept(ex);
            }
        }

        if (dispatcher != null) {
            // May be dropped under the dispatcher's queue policy without notice.
            dispatcher.enqueue(evt);
        }
    }
}
