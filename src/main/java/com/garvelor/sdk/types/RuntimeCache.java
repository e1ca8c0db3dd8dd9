package com.garvelor.sdk.types;

/**
 * Cached bundle state.
 */
public record RuntimeCache<TBundle>(
  BundleMeta meta,
  TBundle bundle
) {
  /**
   * Creates an empty cache.
   */
  public static <T> RuntimeCache<T> empty() {
    // Both fields are null, so callers must treat a null bundle as not loaded.
    return new RuntimeCache<>(null, null);
  }
}
