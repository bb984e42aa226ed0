/*
 * Validates and binds the identities of one corridor's source plan, alignment, height profile,
 * evidence and policy, and hashes them into one domain-separated root. bind copies these values
 * from a prepared corridor and a geometry policy. The compact constructor rejects an unsupported
 * schema, a malformed corridor id, or any root that CanonicalSha256.isSha256 refuses, so every
 * instance has passed these checks before rootSha256 hashes its fields.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/**
 * Reconstructable identities of the exact plan, evidence, and limits bound into one
 * vehicle-driveability proof.
 */
public record VehicleDriveabilityReference(
        int schemaVersion,
        String corridorId,
        String sourcePlanRootSha256,
        String alignmentRootSha256,
        String heightProfileRootSha256,
        String evidenceRootSha256,
        String policyRootSha256) {

    /** First defined reference schema. */
    public static final int CURRENT_SCHEMA_VERSION = 1;

    /** Validates reference identities. */
    public VehicleDriveabilityReference {
        // Any schema other than CURRENT_SCHEMA_VERSION throws, including 0, before any other field
        // is looked at.
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported driveability reference version");
        }
        // The null check comes first so a null id throws IllegalArgumentException, not
        // NullPointerException. matches needs the whole string to fit, so the id must be 1 to 160
        // characters from lowercase letters, digits and ". _ : / -". For example "north/lane-2"
        // passes, while "North" or "a b" fails.
        if (corridorId == null || corridorId.isEmpty() || corridorId.length() > 160
                || !corridorId.matches("[a-z0-9._:/-]+")) {
            throw new IllegalArgumentException("invalid corridor id");
        }
        // Roots are checked in field order, and the message is only the field name, so the first
        // malformed root is the one reported.
        requireRoot(sourcePlanRootSha256, "sourcePlanRootSha256");
        requireRoot(alignmentRootSha256, "alignmentRootSha256");
        requireRoot(heightProfileRootSha256, "heightProfileRootSha256");
        requireRoot(evidenceRootSha256, "evidenceRootSha256");
        requireRoot(policyRootSha256, "policyRootSha256");
    }

    /** Builds a reference from a prepared corridor and one codec policy. */
    public static VehicleDriveabilityReference bind(
            PreparedVehicleCorridor corridor,
            VehicleGeometryPolicy policy) {
        // bind does no checks of its own. Validation runs in the canonical constructor, so bad
        // corridor or policy values throw IllegalArgumentException here.
        return new VehicleDriveabilityReference(
                CURRENT_SCHEMA_VERSION,
                corridor.corridorId(),
                corridor.sourcePlanRootSha256(),
                corridor.alignmentRootSha256(),
                corridor.heightProfileRootSha256(),
                corridor.evidenceRootSha256(),
                policy.rootSha256());
    }

    /** Returns a domain-separated root over every reference field. */
    public String rootSha256() {
        // The domain tag and the field order fix the root. Reordering the puts or changing the tag
        // changes every reference root.
        return new CanonicalSha256(
                "dtc-road-network:vehicle-driveability-reference:v1")
                .put(schemaVersion)
                .put(corridorId)
                .put(sourcePlanRootSha256)
                .put(alignmentRootSha256)
                .put(heightProfileRootSha256)
                .put(evidenceRootSha256)
                .put(policyRootSha256)
                .finish();
    }

    /**
     * The exception carries only the field name so the failing root can be identified without
     * echoing its value.
     */
    private static void requireRoot(String root, String fieldName) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException(fieldName);
        }
    }
}
