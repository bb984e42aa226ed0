/*
 * Holds the values that identify one reusable structure template: structure id, dimension,
 * footprint, piece count and a normalized piece geometry hash. The compact constructor rejects
 * nulls, out-of-range piece counts and malformed hashes. The two `from` factories build an
 * identity from a VALID observation or from a capture. The capture path differs in that it maps
 * the footprint through the capture's placement transform. `rootSha256` hashes the fields in a
 * fixed order. `CANONICAL_ORDER` and `compareTo` give a single deterministic sort order.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.profile.BlockBox;
import com.ixnovik.roadnetwork.profile.Footprint;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/**
 * Reusable structure template identity. The root covers the structure id, dimension, footprint,
 * piece count and normalized piece geometry root only.
 */
public record ReusableStructureTemplateIdentity(
    ResourceId structureId,
    ResourceId dimension,
    Footprint footprint,
    int pieceCount,
    String normalizedPieceGeometryRootSha256
) implements Comparable<ReusableStructureTemplateIdentity> {
    /**
     * The sort keys run in this order: dimension, structure id, footprint width, height and depth,
     * piece count, then the geometry hash compared as a string. For example, two identities with
     * the same dimension and structure id but widths 5 and 7 put the width-5 one first, whatever
     * their later fields hold.
     */
    public static final Comparator<ReusableStructureTemplateIdentity> CANONICAL_ORDER =
        Comparator.comparing(ReusableStructureTemplateIdentity::dimension)
            .thenComparing(ReusableStructureTemplateIdentity::structureId)
            .thenComparingInt(identity -> identity.footprint().width())
            .thenComparingInt(identity -> identity.footprint().height())
            .thenComparingInt(identity -> identity.footprint().depth())
            .thenComparingInt(ReusableStructureTemplateIdentity::pieceCount)
            .thenComparing(ReusableStructureTemplateIdentity::normalizedPieceGeometryRootSha256);

    public ReusableStructureTemplateIdentity {
        Objects.requireNonNull(structureId, "structureId");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(footprint, "footprint");
        // The piece count must be between 1 and 4096 inclusive, so 0 and 4097 both throw. The JSON
        // parser checks the same range.
        if (pieceCount < 1 || pieceCount > 4096) {
            throw new IllegalArgumentException("INVALID_TEMPLATE_PIECE_COUNT");
        }
        // The hash text is accepted only if `CanonicalSha256.isSha256` accepts it. A null hash is
        // passed straight to that check.
        if (!CanonicalSha256.isSha256(normalizedPieceGeometryRootSha256)) {
            throw new IllegalArgumentException("INVALID_NORMALIZED_PIECE_GEOMETRY_ROOT");
        }
    }

    /**
     * The footprint is taken from the observation's raw bounding-box sizes with no transform
     * applied. The bounding box and registered structure id are read with `orElseThrow`, so an
     * empty one throws `NoSuchElementException` rather than `IllegalArgumentException`.
     */
    public static ReusableStructureTemplateIdentity from(ForeignStructureStartObservation observation) {
        Objects.requireNonNull(observation, "observation");
        if (observation.state() != ForeignStructureStartObservation.State.VALID) {
            throw new IllegalArgumentException("NON_VALID_TEMPLATE_OBSERVATION");
        }
        BlockBox box = observation.boundingBox().orElseThrow();
        return new ReusableStructureTemplateIdentity(
            ResourceId.of(observation.registeredStructureId().orElseThrow()),
            ResourceId.of(observation.dimension()),
            new Footprint(box.width(), box.height(), box.depth()),
            observation.pieceCount(),
            observation.normalizedPieceGeometryRootSha256()
        );
    }

    /**
     * Creates the canonical identity from captured evidence. The footprint is the bounding box
     * footprint mapped through the placement transform's canonical footprint, and the geometry root
     * is the capture's canonical normalized piece geometry root.
     */
    public static ReusableStructureTemplateIdentity from(CapturedForeignStructureStart capture) {
        Objects.requireNonNull(capture, "capture");
        ForeignStructureStartObservation observation = capture.observation();
        if (observation.state() != ForeignStructureStartObservation.State.VALID) {
            throw new IllegalArgumentException("NON_VALID_TEMPLATE_OBSERVATION");
        }
        // An absent transform and one whose `reusableTemplateSupported` is false are both rejected
        // with the same message.
        StructurePlacementTransform transform = capture.placementTransform()
            .filter(StructurePlacementTransform::reusableTemplateSupported)
            .orElseThrow(() -> new IllegalArgumentException("UNSUPPORTED_OR_UNSTABLE_TEMPLATE_TRANSFORM"));
        BlockBox box = observation.boundingBox().orElseThrow();
        // The stored footprint is the transform's canonical footprint, not the raw box sizes. So
        // this factory can record a different footprint than the observation-based one does for
        // the same box.
        Footprint footprint = transform.canonicalFootprint(new Footprint(box.width(), box.height(), box.depth()));
        return new ReusableStructureTemplateIdentity(
            ResourceId.of(observation.registeredStructureId().orElseThrow()),
            ResourceId.of(observation.dimension()),
            footprint,
            observation.pieceCount(),
            capture.canonicalNormalizedPieceGeometryRootSha256()
                .orElseThrow(() -> new IllegalArgumentException("CANONICAL_TEMPLATE_GEOMETRY_MISSING"))
        );
    }

    /**
     * The hash starts from a fixed label, then adds the structure id and dimension as text, the
     * three footprint sizes, the piece count and the geometry root. Identities with equal fields
     * give equal roots. Changing the label, or the order of the `put` calls, changes every root.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:reusable-structure-template-identity:v1")
            .put(structureId.toString())
            .put(dimension.toString())
            .put(footprint.width())
            .put(footprint.height())
            .put(footprint.depth())
            .put(pieceCount)
            .put(normalizedPieceGeometryRootSha256)
            .finish();
    }

    /**
     * Natural ordering delegates to `CANONICAL_ORDER`, so sorted collections and explicit
     * comparator sorts agree.
     */
    @Override
    public int compareTo(ReusableStructureTemplateIdentity other) {
        return CANONICAL_ORDER.compare(this, other);
    }
}
