/*
 * Describes what happened to one submitted structure start and hashes all of it into a root. A
 * start is either TARGETED with a matching road node, or has some other outcome with an uppercase
 * reason code and no node, and the constructor enforces that split. The natural order sorts by
 * source id alone, and the catalog uses it for its stored order and hashing.
 */
package com.ixnovik.roadnetwork.foreign.catalog;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

/** Exhaustive disposition for one submitted structure start. */
public record StructureTargetDisposition(
        String sourceId,
        Optional<ResourceId> structureId,
        ResourceId dimension,
        ChunkKey startChunk,
        String captureRootSha256,
        Optional<String> profileSha256,
        String evidenceRootSha256,
        StructureTargetOutcome outcome,
        RoadClass roadClass,
        Optional<RoadNode> targetNode,
        Optional<String> reasonCode) implements Comparable<StructureTargetDisposition> {
    /**
     * Only sourceId is compared, so two dispositions for the same source compare equal even if
     * their other fields differ. Keeping sourceId unique is left to the caller.
     */
    public static final Comparator<StructureTargetDisposition> CANONICAL_ORDER =
            Comparator.comparing(StructureTargetDisposition::sourceId);

    public StructureTargetDisposition {
        // Parsed only for the check it performs on the source id; the result is discarded.
        ResourceId.of(sourceId);
        Objects.requireNonNull(structureId, "structureId");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(startChunk, "startChunk");
        Objects.requireNonNull(profileSha256, "profileSha256");
        Objects.requireNonNull(outcome, "outcome");
        Objects.requireNonNull(roadClass, "roadClass");
        Objects.requireNonNull(targetNode, "targetNode");
        Objects.requireNonNull(reasonCode, "reasonCode");
        requireRoot(captureRootSha256, "captureRootSha256");
        requireRoot(evidenceRootSha256, "evidenceRootSha256");
        profileSha256.ifPresent(value -> requireRoot(value, "profileSha256"));
        reasonCode.ifPresent(value -> {
            // A reason code starts with an uppercase letter and continues with up to 127 uppercase
            // letters, digits or underscores, so it is at most 128 characters long. A lowercase or
            // empty code is rejected.
            if (!value.matches("[A-Z][A-Z0-9_]{0,127}")) {
                throw new IllegalArgumentException("INVALID_STRUCTURE_TARGET_REASON");
            }
        });
        // A targeted start must name a structure and a profile, carry a road class other than NONE
        // and no reason code. Its node must echo this disposition's road class, dimension, source
        // id and evidence root.
        if (outcome == StructureTargetOutcome.TARGETED) {
            final RoadNode node = targetNode.orElseThrow(() ->
                    new IllegalArgumentException("TARGETED_STRUCTURE_REQUIRES_NODE"));
            if (structureId.isEmpty()
                    || profileSha256.isEmpty()
                    || roadClass == RoadClass.NONE
                    || reasonCode.isPresent()
                    || node.roadClass() != roadClass
                    || !node.dimension().equals(dimension.toString())
                    || !node.sourceReference().equals(sourceId)
                    || !node.sourceSnapshot().equals(evidenceRootSha256)) {
                throw new IllegalArgumentException("INVALID_TARGETED_STRUCTURE_DISPOSITION");
            }
        } else if (roadClass != RoadClass.NONE || targetNode.isPresent() || reasonCode.isEmpty()) {
            throw new IllegalArgumentException("INVALID_SKIPPED_STRUCTURE_DISPOSITION");
        }
    }

    @Override
    public int compareTo(StructureTargetDisposition other) {
        return CANONICAL_ORDER.compare(this, other);
    }

    public String rootSha256() {
        // Absent optionals are hashed as fixed angle-bracket placeholders. A valid reason code
        // cannot begin with '<', so an absent reason never hashes the same as a present one.
        return new CanonicalSha256("dtc-road-network:structure-target-disposition:v1")
                .put(sourceId)
                .put(structureId.map(ResourceId::toString).orElse("<unregistered>"))
                .put(dimension.toString())
                .put(startChunk.x()).put(startChunk.z())
                .put(captureRootSha256)
                .put(profileSha256.orElse("<no-profile>"))
                .put(evidenceRootSha256)
                .put(outcome.name())
                .put(roadClass.name())
                .put(targetNode.map(RoadNode::canonicalToken).orElse("<no-node>"))
                .put(reasonCode.orElse("<no-reason>"))
                .finish();
    }

    private static void requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("INVALID_" + name.toUpperCase());
        }
    }
}
