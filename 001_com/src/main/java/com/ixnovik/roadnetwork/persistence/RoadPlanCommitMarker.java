/*
 * Holds a committed road plan's address, six root hashes, chunk count and one hash-and-length
 * binding per artifact kind, and checks all of them when it is built. The constructor copies the
 * artifact map into an EnumMap so that it can require exactly one binding for every kind, each
 * within that kind's byte cap, and a CHUNK_ARCHIVE binding whose hash equals chunkArchiveSha256.
 * It then keeps an unmodifiable copy. certificateRootSha256 folds every field into a domain-tagged
 * CanonicalSha256, followed by the artifacts in enum declaration order. totalArtifactBytes sums
 * the artifact lengths.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/// Rooted, canonical address and artifact inventory for a committed road plan.
///
/// A marker may contain only external references. Large plan, chunk, and diagnostic bytes stay in separate artifacts.
record RoadPlanCommitMarker(RoadPlanCommitAddress address,
                            String preflightRootSha256,
                            String preflightLimitsRootSha256,
                            String preflightSliceSetRootSha256,
                            String materialPaletteRootSha256,
                            String chunkPlanRootSha256,
                            String chunkArchiveSha256,
                            int chunkCount,
                            Map<RoadPlanCommitArtifact, ArtifactBinding> artifacts) {
    /**
     * Pairs an artifact's hash with its byte length; a length of zero or less is rejected, so an
     * empty artifact can never be bound.
     */
    record ArtifactBinding(String sha256, long length) {

        ArtifactBinding {
            if (!CanonicalSha256.isSha256(sha256) || length < 1L) {
                throw new IllegalArgumentException("INVALID_COMMIT_ARTIFACT_BINDING");
            }
        }
    }

    RoadPlanCommitMarker {
        Objects.requireNonNull(address, "address");
        requireRoot(preflightRootSha256);
        requireRoot(preflightLimitsRootSha256);
        requireRoot(preflightSliceSetRootSha256);
        requireRoot(materialPaletteRootSha256);
        requireRoot(chunkPlanRootSha256);
        requireRoot(chunkArchiveSha256);

        // The accepted range is 1 to 262,144 inclusive, so a plan with no chunks cannot be
        // committed.
        if (chunkCount < 1 || chunkCount > 262_144) {
            throw new IllegalArgumentException("INVALID_COMMIT_CHUNK_COUNT");
        }

        Objects.requireNonNull(artifacts, "artifacts");

        EnumMap<RoadPlanCommitArtifact, ArtifactBinding> normalized
                = new EnumMap<>(RoadPlanCommitArtifact.class);
        // EnumMap keys are unique per kind, but values may be null; a null binding survives this
        // copy and is caught by the loop below.
        normalized.putAll(artifacts);

        // With unique keys, a size equal to the number of kinds means every kind is present; a
        // smaller size means at least one kind is missing.
        if (normalized.size() != RoadPlanCommitArtifact.values().length) {
            throw new IllegalArgumentException("INCOMPLETE_COMMIT_ARTIFACT_SET");
        }

        for (RoadPlanCommitArtifact kind : RoadPlanCommitArtifact.values()) {
            ArtifactBinding binding = normalized.get(kind);
            if (binding == null || binding.length() > kind.hardMaximumBytes()) {
                throw new IllegalArgumentException("INVALID_COMMIT_ARTIFACT_SET");
            }
        }

        // Ties the archive root to the archive artifact's own binding, so the two cannot disagree.
        if (!normalized.get(RoadPlanCommitArtifact.CHUNK_ARCHIVE).sha256()
                .equals(chunkArchiveSha256)) {
            throw new IllegalArgumentException("COMMIT_ARCHIVE_BINDING_MISMATCH");
        }

        // Map.copyOf gives no enum iteration order, which is why certificateRootSha256 and the
        // codec walk RoadPlanCommitArtifact.values() rather than this map.
        artifacts = Map.copyOf(normalized);
    }

    String certificateRootSha256() {
        CanonicalSha256 identity = new CanonicalSha256(
                "dtc-road-network:commit-certificate:v1")
                .put(1L)
                .put(address.worldSeed())
                .put(address.worldIdentityRootSha256())
                .put(address.dimension())
                .put(address.configurationRootSha256())
                .put(address.manifestRootSha256())
                .put(preflightRootSha256)
                .put(preflightLimitsRootSha256)
                .put(preflightSliceSetRootSha256)
                .put(materialPaletteRootSha256)
                .put(chunkPlanRootSha256)
                .put(chunkArchiveSha256)
                .put(chunkCount)
                .put(artifacts.size());

        // Walking the enum instead of the map fixes the hash input order, so equal markers always
        // produce the same certificate.
        for (RoadPlanCommitArtifact kind : RoadPlanCommitArtifact.values()) {
            ArtifactBinding binding = artifacts.get(kind);
            identity.put(kind.ordinal())
                    .put(kind.persistentName())
                    .put(binding.sha256())
                    .put(binding.length());
        }
        return identity.finish();
    }

    long totalArtifactBytes() {
        long total = 0L;
        for (ArtifactBinding binding : artifacts.values()) {
            // Math.addExact throws ArithmeticException on long overflow instead of wrapping to a
            // negative total.
            total = Math.addExact(total, binding.length());
        }
        return total;
    }

    private static void requireRoot(String sha256) {
        if (!CanonicalSha256.isSha256(sha256)) {
            throw new IllegalArgumentException("INVALID_COMMIT_MARKER_ROOT");
        }
    }
}
