package com.garvelor.sdk.types;

/**
 * Bundle metadata returned from bundle refresh.
 *
 * @param etag          ETag from the response
 * @param bundleVersion Bundle version number
 * @param updatedAt     When the bundle was last updated
 */
public record BundleMeta(
    String etag,
    Integer bundleVersion,
    String updatedAt
) {}
