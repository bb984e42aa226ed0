/*
 * Lists the failure kinds a structure resource snapshot pair can report, plus NONE.
 */
package com.ixnovik.roadnetwork.profile.runtime;

public enum StructureResourceSnapshotPairFailure {
    NONE,
    EXACT_SNAPSHOT_NOT_READY,
    REUSABLE_SNAPSHOT_NOT_READY,
    NON_POSITIVE_RELOAD_REVISION,
    RELOAD_REVISION_MISMATCH
}
