package com.garvelor.sdk.types;

import java.util.Collections;
import java.util.List;

/**
 * Runtime bundle (schemaVersion=1).
 *
 * <p>Minimal shape needed for local decisions.
 *
 * @param schemaVersion Schema version (should be 1)
 * @param orgId         Organization identifier
 * @param projectId     Project identifier
 * @param env           Environment name
 * @param generatedAt   When the bundle was generated
 * @param policies      List of runtime policies
 */
public record RuntimeBundleV1(
    int schemaVersion,
    String orgId,
    String projectId,
    String env,
    String generatedAt,
    List<RuntimePolicy> policies
) {
    /** Expected schema version. */
    public static final int EXPECTED_SCHEMA_VERSION = 1;

    public RuntimeBundleV1 {
        // A null list becomes empty. List.copyOf throws on null elements and returns an
        // unmodifiable list, so later changes to the caller's list do not show here.
        policies = policies != null ? List.copyOf(policies) : Collections.emptyList();
    }

    /** Checks if this bundle is valid. */
    public boolean isValid() {
        // Only the schema version is checked; ids and policies may still be empty or null.
        return schemaVersion == EXPECTED_SCHEMA_VERSION;
    }
}
