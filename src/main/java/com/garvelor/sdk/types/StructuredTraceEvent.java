package com.garvelor.sdk.types;

import java.util.List;

/**
 * Structured trace event for the TraceSink callback.
 */
public record StructuredTraceEvent(
    /** Schema version. */
    int v,
    /** Timestamp of the trace event. */
    String ts,
    /** Unique trace identifier. */
    String traceId,
    /** Sampling information of the trace. */
    String sampled,
    /** Trace level that produced this event. */
    TraceLevel level,
    /** The target that was evaluated. */
    Target target,
    /** The decision that was made. */
    String decision,
    /** Reason for the decision. */
    String reason,
    /** Winner information (policy and rule). */
    DecisionTraceCompact.TraceWinner winner,
    /** Summary of the evaluation. */
    DecisionTraceCompact.TraceSummary summary,
    /** Per-rule evaluation details. */
    List<TraceRule> rules
) {}
