package com.garvelor.sdk.types;

/**
 * Trace emission options.
 *
 * @param level    Trace level
 * @param sampling Trace sampling
 * @param force    Force trace (optional)
 * @param budget   Trace budget control (optional)
 */
public record TraceOptions(
    TraceLevel level,
    Double sampling,
    Boolean force,
    TraceBudgetConfig budget
) {
  /**
   * Trace budget configuration.
   * Controls trace emission rate limiting.
   *
   * @param maxTraces       Maximum traces to emit per window
   * @param windowMs        Window size in milliseconds
   */
  public record TraceBudgetConfig(
      int maxTraces,
      long windowMs
  ) {}

  /**
   * Create trace options with a specific level.
   */
  public static TraceOptions ofLevel(TraceLevel level) {
    // sampling, force and budget stay null to mean unset, so readers must handle null.
    return new TraceOptions(level, null, null, null);
  }

  /**
   * Create trace options with force enabled.
   */
  public static TraceOptions forced(TraceLevel level) {
    // Only force is set; sampling and budget stay null.
    return new TraceOptions(level, null, true, null);
  }
}
