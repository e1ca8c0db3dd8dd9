package com.garvelor.sdk.types;

/**
 * Compact trace.
 *
 * <p>Contains trace metadata and the winning rule, but no per-rule details.
 */
public record DecisionTraceCompact(
    String traceId,
    String sampled,
    String evaluatedAt,
    Target target,
    TraceSummary summary,
    TraceWinner winner
) implements DecisionTrace {
  /** Summary of the trace evaluation. */
  public record TraceSummary(
      int policiesSeen,
      int rulesSeen,
      int matched,
      TraceConsidered considered
  ) {}

  /** Count of rules considered by effect type. */
  public record TraceConsidered(
      int kill_switch,
      int deny,
      int throttle,
      int allow,
      int custom
  ) {}

  /** Winner information in the trace. */
  public record TraceWinner(
      String policyKey,
      String ruleId,
      String effectType,
      int priority
  ) {}
}
