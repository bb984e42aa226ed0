/*
 * Builds an immutable capture of one observed foreign structure start, paired with the start chunk
 * the caller expected and with an optional world scope, enumeration ID, placement transform and
 * normalized geometry root. A capture can only be created through issue, which needs an
 * IssueProof, so only holders of the adapter's proof type can make one. The constructor checks its
 * inputs and then derives two digests: an instance identity that names the structure across
 * captures, and a root that covers every stored field. Every authorization getter reports false.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Optional;

/**
 * Unforgeable runtime capture of a foreign structure start with its expected start chunk.
 * It is not a global world census, nor authority to access the world, load chunks,
 * persist data, or materialize geometry.
 */
public final class CapturedForeignStructureStart {

    /**
     * Sealed gate for issuing captures: only the adapter's proof type may implement it. The
     * constructor demands a non-null instance but does not store it.
     */
    sealed interface IssueProof
            permits MinecraftStructureStartAdapter.AdapterIssueProof {
    }

    private final ForeignStructureStartObservation observation;
    private final ChunkKey expectedStartChunk;
    private final Optional<ForeignStructureWorldScope> worldScope;
    private final Optional<String> enumerationStructureId;
    private final Optional<StructurePlacementTransform> placementTransform;
    /**
     * May be present only together with a placement transform that supports reusable templates;
     * the constructor rejects any other pairing.
     */
    private final Optional<String> canonicalNormalizedPieceGeometryRootSha256;
    private final String captureLimitsRootSha256;
    /**
     * Digest over the structure's identifying facts only. For a complete observation it leaves out
     * the expected chunk, piece counts, geometry roots and capture limits, so two captures that
     * differ only in those share it.
     */
    private final String instanceIdentityRootSha256;
    /**
     * Digest over every stored field, so a difference in any field between two captures changes
     * it.
     */
    private final String rootSha256;

    private CapturedForeignStructureStart(
            IssueProof proof,
            ForeignStructureStartObservation observation,
            ChunkKey expectedStartChunk,
            Optional<ForeignStructureWorldScope> worldScope,
            Optional<String> enumerationStructureId,
            Optional<StructurePlacementTransform> placementTransform,
            Optional<String> canonicalNormalizedPieceGeometryRootSha256,
            String captureLimitsRootSha256) {
        // The proof is checked and then dropped; its only role is to limit who can reach this
        // constructor.
        java.util.Objects.requireNonNull(proof, "proof");
        this.observation = java.util.Objects.requireNonNull(
                observation, "observation");
        this.expectedStartChunk = java.util.Objects.requireNonNull(
                expectedStartChunk, "expectedStartChunk");
        this.worldScope = java.util.Objects.requireNonNull(
                worldScope, "worldScope");
        this.enumerationStructureId = java.util.Objects.requireNonNull(
                enumerationStructureId, "enumerationStructureId");
        this.placementTransform = java.util.Objects.requireNonNull(
                placementTransform, "placementTransform");
        this.canonicalNormalizedPieceGeometryRootSha256 =
                java.util.Objects.requireNonNull(
                        canonicalNormalizedPieceGeometryRootSha256,
                        "canonicalNormalizedPieceGeometryRootSha256");
        canonicalNormalizedPieceGeometryRootSha256.ifPresent(root -> {
            if (!CanonicalSha256.isSha256(root)) {
                throw new IllegalArgumentException(
                        "INVALID_CANONICAL_NORMALIZED_PIECE_GEOMETRY_ROOT");
            }
        });
        // An absent transform, or one whose reusableTemplateSupported is false, leaves the
        // filtered Optional empty, and with a geometry root present that combination is rejected.
        if (this.canonicalNormalizedPieceGeometryRootSha256.isPresent()
                && placementTransform
                        .filter(StructurePlacementTransform
                                ::reusableTemplateSupported)
                        .isEmpty()) {
            throw new IllegalArgumentException(
                    "CANONICAL_GEOMETRY_WITHOUT_SUPPORTED_TRANSFORM");
        }
        // The parsed ResourceId is discarded; the call is made only for the checks that
        // ResourceId.of performs on the ID text.
        enumerationStructureId.ifPresent(ResourceId::of);
        if (!CanonicalSha256.isSha256(captureLimitsRootSha256)) {
            throw new IllegalArgumentException(
                    "INVALID_CAPTURE_LIMITS_ROOT");
        }
        this.captureLimitsRootSha256 = captureLimitsRootSha256;
        ForeignStructureStartObservation value = this.observation;
        // The structure name comes from the enumeration ID, then from the observation's registered
        // ID, and is the fixed text "<unregistered>" if neither is present. The chunk written here
        // is the observed start chunk, not the expected one.
        CanonicalSha256 instance =
                new CanonicalSha256(
                        "dtc-road-network:foreign-structure-instance:v1")
                        .put(enumerationStructureId.or(
                                        value::registeredStructureId)
                                .orElse("<unregistered>"))
                        .put(value.dimension())
                        .put(worldScope.map(
                                        ForeignStructureWorldScope
                                                ::rootSha256)
                                .orElse("<unscoped>"))
                        .put(value.startChunk().x())
                        .put(value.startChunk().z())
                        .put(value.boundingBox().isPresent());
        // The presence flag written just before this tells whether six coordinates follow, which
        // keeps an absent box apart from a present one in the stream.
        value.boundingBox().ifPresent(bounds -> instance
                .put(bounds.minX()).put(bounds.minY()).put(bounds.minZ())
                .put(bounds.maxX()).put(bounds.maxY()).put(bounds.maxZ()));
        instance.put(placementTransform.map(
                        StructurePlacementTransform::rootSha256)
                        .orElse("<unstable-transform>"));
        // When the structure ID or the box is missing, the name and coordinates do not single out
        // one structure, so the state and the whole observation root are added. Two incomplete
        // observations then share an identity only if their observation roots match.
        if (value.registeredStructureId().isEmpty()
                || value.boundingBox().isEmpty()) {
            instance.put(value.state().name())
                    .put(value.observationRootSha256());
        }
        this.instanceIdentityRootSha256 = instance.finish();
        // A sentinel text stands in for each absent optional, so every field writes a value in a
        // fixed order. The world-scope presence flag is written before its root or sentinel.
        this.rootSha256 = new CanonicalSha256(
                "dtc-road-network:captured-foreign-structure-start:v3")
                .put(observation.observationRootSha256())
                .put(expectedStartChunk.x())
                .put(expectedStartChunk.z())
                .put(worldScope.isPresent())
                .put(worldScope.map(ForeignStructureWorldScope::rootSha256)
                        .orElse("<unscoped>"))
                .put(enumerationStructureId.orElse("<not-enumerated>"))
                .put(placementTransform
                        .map(StructurePlacementTransform::rootSha256)
                        .orElse("<unstable-transform>"))
                .put(canonicalNormalizedPieceGeometryRootSha256
                        .orElse("<no-canonical-geometry>"))
                .put(this.captureLimitsRootSha256)
                .finish();
    }

    /**
     * Package-private entry point that forwards every argument unchanged, so all validation lives
     * in the constructor.
     */
    static CapturedForeignStructureStart issue(
            IssueProof proof,
            ForeignStructureStartObservation observation,
            ChunkKey expectedStartChunk,
            Optional<ForeignStructureWorldScope> worldScope,
            Optional<String> enumerationStructureId,
            Optional<StructurePlacementTransform> placementTransform,
            Optional<String> canonicalNormalizedPieceGeometryRootSha256,
            String captureLimitsRootSha256) {
        return new CapturedForeignStructureStart(
                proof, observation, expectedStartChunk, worldScope,
                enumerationStructureId, placementTransform,
                canonicalNormalizedPieceGeometryRootSha256,
                captureLimitsRootSha256);
    }

    public ForeignStructureStartObservation observation() {
        return observation;
    }

    public ChunkKey expectedStartChunk() {
        return expectedStartChunk;
    }

    public Optional<ForeignStructureWorldScope> worldScope() {
        return worldScope;
    }

    public Optional<String> enumerationStructureId() {
        return enumerationStructureId;
    }

    public Optional<StructurePlacementTransform> placementTransform() {
        return placementTransform;
    }

    public Optional<String> canonicalNormalizedPieceGeometryRootSha256() {
        return canonicalNormalizedPieceGeometryRootSha256;
    }

    public String captureLimitsRootSha256() {
        return captureLimitsRootSha256;
    }

    public String instanceIdentityRootSha256() {
        return instanceIdentityRootSha256;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * This getter and the four after it return a constant false: a capture records what was seen
     * and grants no world access, chunk loading, persistence or materialization.
     */
    public boolean globalWorldCensusVerified() {
        return false;
    }

    public boolean worldAccessAuthorized() {
        return false;
    }

    public boolean chunkLoadingAuthorized() {
        return false;
    }

    public boolean persistenceAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }
}
