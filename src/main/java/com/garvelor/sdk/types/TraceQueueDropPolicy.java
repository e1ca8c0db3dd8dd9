package com.garvelor.sdk.types;

/**
 * Trace queue drop policy for async sinks.
 */
public enum TraceQueueDropPolicy {
  /**
   * Drop new traces when queue is full.
   */
  DROP_NEW("drop_new"),

  /**
   * Drop oldest traces when queue is full.
   */
  DROP_OLD("drop_old");

  private final String value;

  TraceQueueDropPolicy(String value) {
    this.value = value;
  }

  /**
   * This is the lowercase wire form. toString still returns the enum name, unlike TraceLevel.
   */
  public String getValue() {
    return value;
  }
}
