/*
 * Builds a StructuredTraceEvent from a decision and its trace, taking ids, time, target, winner
 * and summary from the trace and the outcome and reason from the decision.
 */
package com.garvelor.sdk.engine;

import com.garvelor.sdk.types.Decision;
import com.garvelor.sdk.types.DecisionTrace;
import com.garvelor.sdk.types.DecisionTraceFull;
import com.garvelor.sdk.types.StructuredTraceEvent;
import com.garvelor.sdk.types.TraceLevel;
import com.garvelor.sdk.types.TraceRule;

import java.util.List;

/** Converts evaluate-time data into a {@link StructuredTraceEvent}. */
public final class StructuredTraceConverter {
    private StructuredTraceConverter() {}

    public static StructuredTraceEvent convert(
        TraceLevel level,
        Decision decision,
        DecisionTrace trace
    ) {
        List<TraceRule> rules = null;
        // Per-rule entries are included only at FULL level and only from a full trace; otherwise
        // rules stays null. Each entry is rebuilt field by field into a new list.
        if (level == TraceLevel.FULL && trace instanceof DecisionTraceFull full) {
            rules = full.rules().stream()
                .map(r -> new TraceRule(r.policyKey(), r.ruleId(), r.priority(), r.effectType(), r.matched(), r.discardedReason()))
                .toList();
        }
        // Both trace and decision are dereferenced without checks, so a null for either ends in a
        // NullPointerException.
        return new StructuredTraceEvent(
            1,
            trace.evaluatedAt(),
            trace.traceId(),
            trace.sampled(),
            level,
            trace.target(),
            decision.decision(),
            decision.reason(),
            trace.winner(),
            trace.summary(),
            rules
        );
    }
}
