package com.garvelor.sdk.types;

/**
 * Result of a bundle refresh operation.
 *
 * @param <TBundle> The bundle type
 */
public sealed interface RefreshResult<TBundle> permits
    RefreshResult.Changed,
    RefreshResult.Unchanged {

    /**
     * Bundle was updated.
     *
     * @param <TBundle> The bundle type
     */
    record Changed<TBundle>(BundleMeta meta, TBundle bundle) implements RefreshResult<TBundle> {}

    /**
     * Bundle was not modified.
     *
     * @param <TBundle> The bundle type
     */
    record Unchanged<TBundle>(BundleMeta meta) implements RefreshResult<TBundle> {}
}
