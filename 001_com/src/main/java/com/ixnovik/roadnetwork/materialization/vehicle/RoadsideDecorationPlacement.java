/*
 * Holds one validated roadside decoration placement: a candidate, a travel direction, an optional
 * asset facing, an anchor position and the envelope cells it occupies. The private constructor
 * checks the cells against the candidate's decoration and asset, their count, their distinct
 * positions and their single anchor cell, and then hashes all of these into a SHA-256 root.
 * Instances are created only through issue, which needs an IssueProof, and the sealed interface
 * permits only the planner's proof type. Placements sort by their candidate.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class RoadsideDecorationPlacement implements Comparable<RoadsideDecorationPlacement> {
    private final RoadsideDecorationCandidate candidate;
    private final VehicleTravelDirection travelDirection;
    private final VehicleTravelDirection assetFacing;
    private final RoadPosition anchor;
    private final List<RoadsideDecorationEnvelopeCell> cells;
    private final String rootSha256;

    private RoadsideDecorationPlacement(
            RoadsideDecorationCandidate candidate,
            VehicleTravelDirection travelDirection,
            VehicleTravelDirection assetFacing,
            RoadPosition anchor,
            Collection<RoadsideDecorationEnvelopeCell> cells) {
        this.candidate = Objects.requireNonNull(candidate, "candidate");
        this.travelDirection = Objects.requireNonNull(travelDirection, "travelDirection");
        this.assetFacing = assetFacing;
        // Facing must be present exactly when the asset supports cardinal facing, so a
        // facing-capable asset without a facing and a non-facing asset with a facing both throw.
        if (candidate.asset().cardinalFacing() != (assetFacing != null)) {
            throw new IllegalArgumentException("roadside placement facing capability mismatch");
        }
        this.anchor = Objects.requireNonNull(anchor, "anchor");

        Objects.requireNonNull(cells, "cells");
        // The cells are sorted so that the list order, and with it the hash input at the end of
        // the constructor, does not depend on the order of the caller's collection.
        this.cells = cells.stream()
                .map(cell -> Objects.requireNonNull(cell, "cell"))
                .sorted()
                .toList();
        if (this.cells.size() != candidate.asset().envelopeCellCount()) {
            throw new IllegalArgumentException("roadside placement envelope count mismatch");
        }
        // HashSet.add returns false for a position it has already seen, so two cells at the same
        // position fail the check below.
        HashSet<RoadPosition> positions = new HashSet<>();
        int anchorCells = 0;
        for (RoadsideDecorationEnvelopeCell cell : this.cells) {
            if (!cell.decorationId().equals(candidate.decorationId())
                    || !cell.assetId().equals(candidate.asset().assetId())
                    || cell.kind() != candidate.asset().kind()
                    || !positions.add(cell.position())) {
                throw new IllegalArgumentException("invalid roadside placement envelope");
            }
            if (cell.anchor()) {
                anchorCells++;
                if (!cell.position().equals(anchor)) {
                    throw new IllegalArgumentException("roadside placement anchor mismatch");
                }
            }
        }
        // Zero anchor cells and two or more anchor cells both throw. Together with the position
        // check above, this means the single anchor cell lies exactly on the anchor.
        if (anchorCells != 1) {
            throw new IllegalArgumentException("roadside placement requires one anchor");
        }
        // A null facing is hashed as the fixed token NO_FACING. The cell count is hashed before
        // the sorted cell roots so that the length of the sequence is bound into the root.
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:roadside-decoration-placement:v1")
                .put(candidate.rootSha256())
                .put(travelDirection.name())
                .put(assetFacing == null ? "NO_FACING" : assetFacing.name())
                .put(anchor.canonicalToken())
                .put(this.cells.size());
        this.cells.forEach(cell -> sha.put(cell.rootSha256()));
        rootSha256 = sha.finish();
    }

    sealed interface IssueProof
            permits RoadsideDecorationPlanner.PlacementIssueProof {
    }

    /**
     * A non-null proof is required. Because IssueProof is sealed to the planner's proof type, only
     * code that holds such a proof can create placements.
     */
    static RoadsideDecorationPlacement issue(
            IssueProof proof,
            RoadsideDecorationCandidate candidate,
            VehicleTravelDirection travelDirection,
            VehicleTravelDirection assetFacing,
            RoadPosition anchor,
            Collection<RoadsideDecorationEnvelopeCell> cells) {
        Objects.requireNonNull(proof, "proof");
        return new RoadsideDecorationPlacement(
                candidate, travelDirection, assetFacing, anchor, cells);
    }

    public String decorationId() {
        return candidate.decorationId();
    }

    public String routeId() {
        return candidate.routeId();
    }

    public RoadsideDecorationCandidate candidate() {
        return candidate;
    }

    public VehicleTravelDirection travelDirection() {
        return travelDirection;
    }

    public Optional<VehicleTravelDirection> assetFacing() {
        return Optional.ofNullable(assetFacing);
    }

    public RoadPosition anchor() {
        return anchor;
    }

    public List<RoadsideDecorationEnvelopeCell> cells() {
        return cells;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * A wreck pair is derived, on each call, only for STATIC_BLOCK_PAIR assets. Every other asset
     * form returns empty.
     */
    public Optional<RoadsideWreckPair> wreckPair() {
        return candidate.asset().form() == RoadsideDecorationAssetForm.STATIC_BLOCK_PAIR
                ? Optional.of(RoadsideWreckPair.from(this))
                : Optional.empty();
    }

    /**
     * Ordering delegates entirely to the candidate. The plan sorts placements with this ordering
     * before indexing and hashing them.
     */
    @Override
    public int compareTo(RoadsideDecorationPlacement other) {
        return candidate.compareTo(other.candidate);
    }
}
