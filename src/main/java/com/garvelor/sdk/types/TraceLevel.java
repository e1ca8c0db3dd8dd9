package com.garvelor.sdk.types;

/**
 * Trace level for decision tracing.
 */
public enum TraceLevel {
  /** No tracing. */
  OFF("off"),
  /** Trace errors only. */
  ERRORS("errors"),
  /** Trace sampled decisions. */
  SAMPLED("sampled"),
  /** Full tracing (all decisions). */
  FULL("full");

  private final String value;

  TraceLevel(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    // This prints the lowercase value, not the enum name, so FULL appears as "full" in strings.
    return value;
  }

  /**
   * Parse a trace level from a string; unknown or null values map to OFF.
   */
  public static TraceLevel fromString(String s) {
    if (s == null) return OFF;
    // Matching ignores case, so "FULL" gives FULL. "off", typos and other text fall to OFF with no
    // error.
    return switch (s.toLowerCase()) {
      case "errors" -> ERRORS;
      case "sampled" -> SAMPLED;
      case "full" -> FULL;
      default -> OFF;
    };
  }
}
