/*
 * Records that local protection coverage was checked for one chunk's prepared work, and can be
 * constructed only with an IssueProof that only LocalProtectionCoverageVerifier.VerifiedIssue may
 * implement. The constructor captures roots from the bundle, the work package and the producer
 * inventory, and hashes them into rootSha256. matches requires the same three object instances,
 * re-reads every captured root, and ties the authorization to the bundle's preflight and the
 * work's slice. foreignAbsenceAuthenticated and worldWriteAuthorized always return false, so
 * holding this object grants neither.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public final class VerifiedLocalProtectionCoverage {
    private final VerifiedRoadPlanBundle sourceBundle;
    private final PreparedChunkWorkPackage sourceWork;
    private final AuthorizedChunkWork sourceAuthorization;
    private final String manifestRootSha256;
    private final String junctionArtifactSha256;
    private final String sliceRootSha256;
    private final String protectionMaskRootSha256;
    private final String dimension;
    private final ChunkKey chunk;
    private final String producerInventoryRootSha256;
    private final String producerSetRootSha256;
    private final String rootSha256;

    VerifiedLocalProtectionCoverage(
        VerifiedRoadPlanBundle bundle,
        PreparedChunkWorkPackage work,
        AuthorizedChunkWork authorization,
        String producerSetRootSha256,
        IssueProof proof
    ) {
        Objects.requireNonNull(proof, "proof");
        sourceBundle = Objects.requireNonNull(bundle, "bundle");
        sourceWork = Objects.requireNonNull(work, "work");
        sourceAuthorization = Objects.requireNonNull(authorization, "authorization");
        // Only the producer set root comes in as a raw string, so it is the one value validated
        // here. The other roots are read from the objects passed in.
        if (!CanonicalSha256.isSha256(producerSetRootSha256)) {
            throw new IllegalArgumentException("INVALID_PROTECTION_PRODUCER_ROOT");
        }
        manifestRootSha256 = bundle.manifest().rootSha256();
        junctionArtifactSha256 = bundle.junctionPlanSet().artifactSha256();
        sliceRootSha256 = work.slice().rootSha256();
        protectionMaskRootSha256 = work.protectionMask().rootSha256();
        dimension = work.slice().dimension();
        chunk = work.slice().chunk();
        // Captured at construction time; matches compares it with the inventory's current root, so
        // any change to the inventory afterwards makes matches fail.
        producerInventoryRootSha256 = LocalProtectionProducerInventory.rootSha256();
        this.producerSetRootSha256 = producerSetRootSha256;
        rootSha256 = new CanonicalSha256("dtc-road-network:verified-local-protection-coverage:v1")
            .put(manifestRootSha256)
            .put(junctionArtifactSha256)
            .put(sliceRootSha256)
            .put(protectionMaskRootSha256)
            .put(dimension)
            .put(chunk.x())
            .put(chunk.z())
            .put(producerInventoryRootSha256)
            .put(producerSetRootSha256)
            .finish();
    }

    public boolean matches(
        VerifiedRoadPlanBundle bundle,
        PreparedChunkWorkPackage work,
        AuthorizedChunkWork authorization
    ) {
        // The identity checks come first and short-circuit. Passing null for any argument returns
        // false before anything is dereferenced, because the stored sources are never null.
        try {
            return sourceBundle == bundle
                && sourceWork == work
                && sourceAuthorization == authorization
                && LocalProtectionProducerInventory.supports(bundle)
                && producerInventoryRootSha256.equals(LocalProtectionProducerInventory.rootSha256())
                && manifestRootSha256.equals(bundle.manifest().rootSha256())
                && junctionArtifactSha256.equals(bundle.junctionPlanSet().artifactSha256())
                && sliceRootSha256.equals(work.slice().rootSha256())
                && protectionMaskRootSha256.equals(work.protectionMask().rootSha256())
                && dimension.equals(work.slice().dimension())
                && chunk.equals(work.slice().chunk())
                && authorization.archivePreflightRootSha256().equals(bundle.archivePreflight().rootSha256())
                && authorization.sliceRootSha256().equals(sliceRootSha256)
                && authorization.dimension().equals(dimension)
                && authorization.chunk().equals(chunk);
        } catch (RuntimeException bindingRejection) {
            return false;
        }
    }

    public String dimension() { return dimension; }
    public ChunkKey chunk() { return chunk; }
    public String protectionMaskRootSha256() { return protectionMaskRootSha256; }
    public String producerInventoryRootSha256() { return producerInventoryRootSha256; }
    public String producerSetRootSha256() { return producerSetRootSha256; }
    public String rootSha256() { return rootSha256; }
    /**
     * This object never vouches for foreign absence or for writing to the world, whatever it
     * matched.
     */
    public boolean foreignAbsenceAuthenticated() { return false; }
    public boolean worldWriteAuthorized() { return false; }

    sealed interface IssueProof
        permits LocalProtectionCoverageVerifier.VerifiedIssue {
    }
}
