/*
 * Records what happened to one resource during a compile: its id, size and content hash, plus
 * either the accepted profile or the skip reason, sealed by a root hashed over those fields. from
 * derives the root from a resource and its parse result, then calls the canonical constructor.
 * That constructor repeats the hash and rejects any mismatch, so a disposition whose fields
 * disagree with its root cannot be built. Ordering compares resource ids alone.
 */
package com.ixnovik.roadnetwork.profile;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

public record StructureProfileResourceDisposition(
    ResourceId resourceId,
    int byteLength,
    String contentSha256,
    Optional<StructureConnectionProfile> profile,
    ProfileSkipReason reason,
    String rootSha256
) implements Comparable<StructureProfileResourceDisposition> {
    public StructureProfileResourceDisposition {
        Objects.requireNonNull(resourceId, "resourceId");
        // byteLength has the same 32769 ceiling as the receipt's largestResourceBytes.
        if (byteLength < 0
            || byteLength > 32769
            || !CanonicalSha256.isSha256(contentSha256)) {
            throw new IllegalArgumentException("INVALID_STRUCTURE_PROFILE_RESOURCE_DISPOSITION");
        }
        Optional<StructureConnectionProfile> safeProfile =
            Objects.requireNonNull(profile, "profile");
        Objects.requireNonNull(reason, "reason");
        // A profile must be present exactly when the reason is NONE, so accepted() and a NONE
        // reason always agree.
        if (safeProfile.isPresent() != (reason == ProfileSkipReason.NONE)) {
            throw new IllegalArgumentException(
                "STRUCTURE_PROFILE_RESOURCE_DISPOSITION_DISAGREES");
        }
        if (!calculateRoot(resourceId, byteLength, contentSha256, safeProfile, reason).equals(rootSha256)) {
            throw new IllegalArgumentException("STRUCTURE_PROFILE_RESOURCE_DISPOSITION_ROOT_MISMATCH");
        }
    }

    static StructureProfileResourceDisposition from(
            StructureProfileResource source,
            ProfileParseResult parsed) {
        Optional<StructureConnectionProfile> profile = parsed.profile();
        String root = calculateRoot(
            source.resourceId(),
            source.byteLength(),
            source.contentSha256(),
            profile,
            parsed.reason());
        return new StructureProfileResourceDisposition(
            source.resourceId(),
            source.byteLength(),
            source.contentSha256(),
            profile,
            parsed.reason(),
            root);
    }

    public boolean accepted() {
        return profile.isPresent();
    }

    public String status() {
        return accepted() ? "ACCEPTED" : "SKIPPED";
    }

    @Override
    public int compareTo(StructureProfileResourceDisposition other) {
        return resourceId.compareTo(other.resourceId);
    }

    /**
     * The presence flag comes before the profile digest, which is appended only when a profile
     * exists, so accepted and skipped dispositions hash different field sequences.
     */
    private static String calculateRoot(
            ResourceId resourceId,
            int byteLength,
            String contentSha256,
            Optional<StructureConnectionProfile> profile,
            ProfileSkipReason reason) {
        CanonicalSha256 digest = new CanonicalSha256(
                "dtc-road-network:structure-profile-resource-disposition:v1")
            .put(resourceId.toString())
            .put(byteLength)
            .put(contentSha256)
            .put(reason.name())
            .put(profile.isPresent());
        profile.ifPresent(value -> digest.put(value.digest()));
        return digest.finish();
    }
}
