/*
 * Records the physical shape chosen for one structure claim, carrying a stair direction only for
 * ascending stairs, plus a content hash over these values. Instances come only from issue, which
 * needs an IssueProof. The sealed proof interface permits only the compiler's
 * SourceShapeIssueProof type. Ordering depends on the source claim alone.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.shape;

import com.ixnovik.roadnetwork.access.StairPlanner;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessStructureClaim;

import java.util.Objects;
import java.util.Optional;

public final class ViewpointPhysicalSourceShape
        implements Comparable<ViewpointPhysicalSourceShape> {
    private final ViewpointAccessStructureClaim sourceClaim;
    private final ViewpointPhysicalShapeKind kind;
    private final Optional<StairPlanner.Direction> ascendingDirection;
    private final String rootSha256;

    private ViewpointPhysicalSourceShape(
            IssueProof proof,
            ViewpointAccessStructureClaim sourceClaim,
            ViewpointPhysicalShapeKind kind,
            Optional<StairPlanner.Direction> ascendingDirection
    ) {
        // The proof is only null-checked and is not stored; requiring it limits which code can
        // construct shapes.
        Objects.requireNonNull(proof, "proof");
        this.sourceClaim = Objects.requireNonNull(sourceClaim, "sourceClaim");
        this.kind = Objects.requireNonNull(kind, "kind");
        this.ascendingDirection = Objects.requireNonNull(
                ascendingDirection,
                "ascendingDirection"
        );
        // The == and != operators run left to right before ||, so a direction must be present
        // exactly for ASCENDING_STAIR, and UNRESOLVED_MERGE is refused outright. For example,
        // ASCENDING_STAIR with an empty direction throws, and so does any other kind given a
        // direction.
        if (kind == ViewpointPhysicalShapeKind.ASCENDING_STAIR
                != ascendingDirection.isPresent()
                || kind == ViewpointPhysicalShapeKind.UNRESOLVED_MERGE) {
            throw new IllegalArgumentException(
                    "INVALID_VIEWPOINT_SOURCE_SHAPE"
            );
        }
        // Hashes the claim root, the kind name, the direction name or the literal NONE, and the
        // block-state flag, so changing any of these changes the root.
        this.rootSha256 = new CanonicalSha256(
                "dtc-road-network:viewpoint-physical-source-shape:v1"
        )
                .put(sourceClaim.rootSha256())
                .put(kind.name())
                .put(ascendingDirection.map(Enum::name).orElse("NONE"))
                .put(exactBlockStateResolved())
                .finish();
    }

    static ViewpointPhysicalSourceShape issue(
            IssueProof proof,
            ViewpointAccessStructureClaim sourceClaim,
            ViewpointPhysicalShapeKind kind,
            Optional<StairPlanner.Direction> ascendingDirection
    ) {
        return new ViewpointPhysicalSourceShape(
                proof,
                sourceClaim,
                kind,
                ascendingDirection
        );
    }

    public ViewpointAccessStructureClaim sourceClaim() {
        return sourceClaim;
    }

    public ViewpointPhysicalShapeKind kind() {
        return kind;
    }

    public Optional<StairPlanner.Direction> ascendingDirection() {
        return ascendingDirection;
    }

    /**
     * Delegates to the kind, separately from exactBlockStateResolved, which reports false for
     * every instance.
     */
    public boolean exactFormResolved() {
        return kind.exactFormResolved();
    }

    public boolean exactBlockStateResolved() {
        return false;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Compares only source claims, so two shapes for the same claim with different kinds or
     * directions compare as 0.
     */
    @Override
    public int compareTo(ViewpointPhysicalSourceShape other) {
        Objects.requireNonNull(other, "other");
        return sourceClaim.compareTo(other.sourceClaim);
    }

    sealed interface IssueProof permits ViewpointPhysicalShapeCompiler.SourceShapeIssueProof {
    }
}
