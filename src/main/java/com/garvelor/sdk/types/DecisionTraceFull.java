package com.garvelor.sdk.types;

import java.util.List;

/**
 * Full trace.
 *
 * <p>Contains trace metadata and per-rule evaluation details.
 */
public record DecisionTraceFull(
    String traceId,
    String sampled,
    String evaluatedAt,
    Target target,
    DecisionTraceCompact.TraceSummary summary,
    DecisionTraceCompact.TraceWinner winner,
    List<TraceRule> rules
) implements DecisionTrace {}
