/*
 * Holds six budgets, each checked against a fixed ceiling when the record is constructed; defaults
 * uses every ceiling exactly, and rootSha256 fingerprints the chosen values.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate.registry;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Upper bounds on forms, group attempts, probes, registry lookups, property checks, and work units. */
public record ViewpointNativeRegistryCapabilityLimits(
    int maxForms,
    int maxGroupAttempts,
    long maxExpandedProbes,
    int maxNativeLookups,
    long maxPropertyChecks,
    long maxWorkUnits) {
    /**
     * The constructor rejects any limit above its matching constant, so raising one of these
     * widens what callers may request.
     */
    public static final int HARD_MAX_FORMS = 4_105;
    public static final int HARD_MAX_GROUP_ATTEMPTS = 112;
    public static final long HARD_MAX_EXPANDED_PROBES = 65_680L;
    public static final int HARD_MAX_NATIVE_LOOKUPS = 112;
    public static final long HARD_MAX_PROPERTY_CHECKS = 2_500_000L;
    public static final long HARD_MAX_WORK_UNITS = 6_000_000L;

    public ViewpointNativeRegistryCapabilityLimits {
        // Every bound may be zero except maxWorkUnits, which must be at least 32; for example,
        // maxWorkUnits 31 or maxForms 4106 throws.
        if (maxForms < 0 || maxForms > HARD_MAX_FORMS
            || maxGroupAttempts < 0 || maxGroupAttempts > HARD_MAX_GROUP_ATTEMPTS
            || maxExpandedProbes < 0L || maxExpandedProbes > HARD_MAX_EXPANDED_PROBES
            || maxNativeLookups < 0 || maxNativeLookups > HARD_MAX_NATIVE_LOOKUPS
            || maxPropertyChecks < 0L || maxPropertyChecks > HARD_MAX_PROPERTY_CHECKS
            || maxWorkUnits < 32L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            // One message covers all six fields, so it does not say which bound failed.
            throw new IllegalArgumentException("INVALID_VIEWPOINT_NATIVE_REGISTRY_CAPABILITY_LIMITS");
        }
    }

    public static ViewpointNativeRegistryCapabilityLimits defaults() {
        return new ViewpointNativeRegistryCapabilityLimits(
            HARD_MAX_FORMS,
            HARD_MAX_GROUP_ATTEMPTS,
            HARD_MAX_EXPANDED_PROBES,
            HARD_MAX_NATIVE_LOOKUPS,
            HARD_MAX_PROPERTY_CHECKS,
            HARD_MAX_WORK_UNITS);
    }

    /**
     * Each put hashes one field in declaration order after the versioned tag, so reordering the
     * calls changes the digest for equal limits.
     */
    public String rootSha256() {
        return new CanonicalSha256(
            "dtc-road-network:viewpoint-native-registry-capability-limits:v1")
            .put(this.maxForms)
            .put(this.maxGroupAttempts)
            .put(this.maxExpandedProbes)
            .put(this.maxNativeLookups)
            .put(this.maxPropertyChecks)
            .put(this.maxWorkUnits)
            .finish();
    }
}
