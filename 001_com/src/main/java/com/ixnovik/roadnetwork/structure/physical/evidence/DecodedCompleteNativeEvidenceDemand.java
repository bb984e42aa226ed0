/*
 * Wraps a decoded demand together with the SHA-256 of the artifact it was read from, and exposes
 * the demand's properties through delegating getters. The constructor and demand() are
 * package-private, so only code in this package can create the view or reach the wrapped demand.
 * matches() compares the view with an independently built demand by four roots. The capability
 * flags at the end are constants and report false whatever the demand holds.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.NativeCurrentChunkEvidenceLimits;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Codec-bound view; it exposes no independent mutation or loading authority. */
public final class DecodedCompleteNativeEvidenceDemand {

    private final CompleteNativeEvidenceDemand demand;
    private final String artifactSha256;

    /**
     * Rejects a malformed artifact hash with IllegalArgumentException; the demand itself is only
     * null-checked and taken as given.
     */
    DecodedCompleteNativeEvidenceDemand(CompleteNativeEvidenceDemand demand, String artifactSha256) {
        this.demand = Objects.requireNonNull(demand, "demand");
        if (!CanonicalSha256.isSha256(artifactSha256)) {
            throw new IllegalArgumentException("INVALID_COMPLETE_NATIVE_ARTIFACT_ROOT");
        }
        this.artifactSha256 = artifactSha256;
    }

    /**
     * Package-private, so code outside this package reaches the demand's data only through the
     * public delegates below.
     */
    CompleteNativeEvidenceDemand demand() {
        return demand;
    }

    public int formatVersion() { return demand.formatVersion(); }
    public long routeRevision() { return demand.routeRevision(); }
    public String planManifestRootSha256() { return demand.planManifestRootSha256(); }
    public String chunkArchiveRootSha256() { return demand.chunkArchiveRootSha256(); }
    public String physicalPlanRootSha256() { return demand.physicalPlanRootSha256(); }
    public String preparedPhysicalDemandRootSha256() {
        return demand.preparedPhysicalDemandRootSha256();
    }
    public String archivedWriteDemandSetRootSha256() {
        return demand.archivedWriteDemandSetRootSha256();
    }
    public PhysicalEvidencePolicy evidencePolicy() { return demand.evidencePolicy(); }
    public NativeCurrentChunkEvidenceLimits nativeCaptureLimits() {
        return demand.nativeCaptureLimits();
    }
    public PhysicalEvidenceLimits evidenceLimits() { return demand.evidenceLimits(); }
    public CompleteNativeEvidenceDemandLimits completeLimits() { return demand.completeLimits(); }
    public String evidencePolicyRootSha256() { return demand.evidencePolicyRootSha256(); }
    public String evidenceLimitsRootSha256() { return demand.evidenceLimitsRootSha256(); }
    public String nativeCaptureLimitsRootSha256() {
        return demand.nativeCaptureLimitsRootSha256();
    }
    public String completeLimitsRootSha256() { return demand.completeLimitsRootSha256(); }
    public int dimensionCount() { return demand.dimensionCount(); }
    public int chunkCount() { return demand.chunkCount(); }
    public int cellCount() { return demand.cellCount(); }
    public int columnCount() { return demand.columnCount(); }
    public int intervalCount() { return demand.intervalCount(); }
    public long purposeAssignmentCount() { return demand.purposeAssignmentCount(); }

    /**
     * Delegates directly and adds no copy of its own.
     */
    public List<CompleteNativeEvidenceDemand.Chunk> chunks() {
        return demand.chunks();
    }

    public Optional<CompleteNativeEvidenceDemand.Chunk> slice(String dimension, ChunkKey chunk) {
        return demand.slice(dimension, chunk);
    }

    public String chunkIndexRootSha256() { return demand.chunkIndexRootSha256(); }
    public String rootSha256() { return demand.rootSha256(); }
    public String artifactSha256() { return artifactSha256; }

    /**
     * Equality of the four roots is the whole test, and artifactSha256 plays no part in it. A null
     * expected throws NullPointerException before any comparison.
     */
    public boolean matches(CompleteNativeEvidenceDemand expected) {
        Objects.requireNonNull(expected, "expected");
        return rootSha256().equals(expected.rootSha256())
                && chunkIndexRootSha256().equals(expected.chunkIndexRootSha256())
                && preparedPhysicalDemandRootSha256()
                .equals(expected.preparedPhysicalDemandRootSha256())
                && archivedWriteDemandSetRootSha256()
                .equals(expected.archivedWriteDemandSetRootSha256());
    }

    /**
     * Each of these eight flags returns a constant false. No state of the wrapped demand can make
     * this view report authentication, captured evidence, known protection or occupancy, or
     * permission to load, persist, write or materialise.
     */
    public boolean sourceAuthenticated() { return false; }
    public boolean nativeEvidenceCaptured() { return false; }
    public boolean protectionKnown() { return false; }
    public boolean foreignStructureOccupancyKnown() { return false; }
    public boolean mayLoadChunks() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean worldWriteAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }
}
