package com.garvelor.sdk.types;

/**
 * Trace payload attached to a decision.
 */
public sealed interface DecisionTrace permits DecisionTraceCompact, DecisionTraceFull {
  /** Unique trace identifier. */
  String traceId();

  /** Sampling information of the trace. */
  String sampled();

  /** When the evaluation occurred. */
  String evaluatedAt();

  /** The target being evaluated. */
  Target target();

  /** Summary of the evaluation. */
  DecisionTraceCompact.TraceSummary summary();

  /** The winning rule information. */
  DecisionTraceCompact.TraceWinner winner();
}
