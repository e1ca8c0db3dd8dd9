package com.garvelor.sdk.types;

import java.util.concurrent.CompletableFuture;

/**
 * Asynchronous trace sink callback type.
 * Called for each emitted trace event.
 */
@FunctionalInterface
public interface TraceSinkAsync {
  /**
   * Accept a trace event (asynchronous).
   * The returned future completes when the event has been processed.
   */
  CompletableFuture<Void> accept(StructuredTraceEvent event);
}
