/*
 * Defines six required native evidence artifacts, each with a lowercase hyphenated persistent name
 * and a fixed byte ceiling read through two accessors.
 */
package com.ixnovik.roadnetwork.persistence;

/** Required native evidence artifacts and their finite decoder-independent ceilings. */
public enum NativeEvidenceBundleArtifact {
    /**
     * The ceilings use long arithmetic, so 64L * 1024L * 1024L gives 67,108,864 bytes, and the 32
     * variants give 33,554,432.
     */
    ROUTE_SURFACE_BUNDLE("route-surface-bundle", 64L * 1024L * 1024L),
    PHYSICAL_STRUCTURE_PLAN_INDEX(
            "physical-structure-plan-index", 32L * 1024L * 1024L),
    VEHICLE_CORRIDOR_SET_INDEX(
            "vehicle-corridor-set-index", 32L * 1024L * 1024L),
    VEHICLE_TURN_PROFILE_SET(
            "vehicle-turn-profile-set", 32L * 1024L * 1024L),
    VEHICLE_DRIVEABILITY_SET(
            "vehicle-driveability-set", 64L * 1024L * 1024L),
    COMPLETE_NATIVE_EVIDENCE_DEMAND(
            "complete-native-evidence-demand", 64L * 1024L * 1024L);

    /**
     * The stored form is separate from name(), which would return the constant's uppercase
     * spelling.
     */
    private final String persistentName;
    private final long hardMaximumBytes;

    NativeEvidenceBundleArtifact(
            String persistentName, long hardMaximumBytes) {
        this.persistentName = persistentName;
        this.hardMaximumBytes = hardMaximumBytes;
    }

    public String persistentName() { return persistentName; }
    public long hardMaximumBytes() { return hardMaximumBytes; }
}
