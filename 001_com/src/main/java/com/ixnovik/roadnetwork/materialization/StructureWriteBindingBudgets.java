/*
 * Holds fixed version-1 limits for manifests per chunk, parts per manifest slice and total bound
 * writes; it cannot be instantiated.
 */
package com.ixnovik.roadnetwork.materialization;

public final class StructureWriteBindingBudgets {
    public static final int BUDGET_VERSION = 1;
    public static final int MAX_MANIFESTS_PER_CHUNK = 1024;
    public static final int MAX_PARTS_PER_MANIFEST_SLICE = 16_384;
    public static final int MAX_BOUND_WRITES = 262_144;

    private StructureWriteBindingBudgets() {
    }
}
