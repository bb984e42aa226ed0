/*
 * One entry on a planned sign: a named destination with its distance, turn arrow, first edge and
 * route digest. The constructor validates every field, and canonicalToken gives a single string
 * form of all of them.
 */
package com.ixnovik.roadnetwork.signage;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

/** A destination exposed by exactly one first edge toward one named node. */
public record SignTarget(String destinationNodeId,
                                 String destinationDisplayName,
                                 Optional<String> biomeDisplayName,
                                 long distanceBlocks,
                                 TurnArrow arrow,
                                 String nextEdgeId,
                                 String pathDigest) {
    /**
     * Sorts nearest first, then by display name, node id, arrow name and next edge.
     */
    public static final Comparator<SignTarget> CANONICAL_ORDER =
            Comparator.comparingLong(SignTarget::distanceBlocks)
                    .thenComparing(SignTarget::destinationDisplayName)
                    .thenComparing(SignTarget::destinationNodeId)
                    .thenComparing(target -> target.arrow().name())
                    .thenComparing(SignTarget::nextEdgeId);

    public SignTarget {
        destinationNodeId = SignText.requireIdentifier(destinationNodeId, "destinationNodeId");
        destinationDisplayName = SignText.requireDisplayText(destinationDisplayName,
                "destinationDisplayName");
        Objects.requireNonNull(biomeDisplayName, "biomeDisplayName");
        biomeDisplayName = biomeDisplayName
                .map(name -> SignText.requireDisplayText(name, "biomeDisplayName"));
        // Zero is rejected, so a destination at the junction itself cannot become a target.
        if (distanceBlocks <= 0) {
            throw new IllegalArgumentException("distanceBlocks must be positive");
        }
        Objects.requireNonNull(arrow, "arrow");
        nextEdgeId = SignText.requireIdentifier(nextEdgeId, "nextEdgeId");
        pathDigest = requireDigest(pathDigest, "pathDigest");
    }

    public String canonicalToken() {
        // Fields are joined with NUL separators. A missing biome contributes an empty field, so
        // the token always has seven fields.
        return destinationNodeId + '\0' + destinationDisplayName + '\0'
                + biomeDisplayName.orElse("") + '\0' + distanceBlocks
                + '\0' + arrow.name() + '\0' + nextEdgeId + '\0' + pathDigest;
    }

    static String requireDigest(String value, String name) {
        // Accepts only exactly 64 lowercase hexadecimal characters; uppercase or shorter values
        // throw.
        Objects.requireNonNull(value, name);
        if (!value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(name + " must be a lowercase SHA-256 digest");
        }
        return value;
    }
}
