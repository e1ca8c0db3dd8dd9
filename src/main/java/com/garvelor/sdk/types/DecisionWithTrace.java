package com.garvelor.sdk.types;

/**
 * A decision result with optional trace.
 */
public record DecisionWithTrace(
    Decision decision,
    DecisionTrace trace
) {
  /**
   * Check if a trace is present.
   */
  public boolean hasTrace() {
    // Only the trace is checked; decision may still be null.
    return trace != null;
  }
}
