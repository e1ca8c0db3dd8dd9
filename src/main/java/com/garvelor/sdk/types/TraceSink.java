package com.garvelor.sdk.types;

/**
 * Synchronous trace sink callback type.
 * Called for each emitted trace event.
 */
@FunctionalInterface
public interface TraceSink {
  /**
   * Accept a trace event (synchronous).
   */
  void accept(StructuredTraceEvent event);
}
