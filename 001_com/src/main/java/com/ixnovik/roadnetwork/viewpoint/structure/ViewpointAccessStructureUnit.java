/*
 * Holds one viewpoint's compiled access structure: its topology reference, the root hashes of its
 * platform, pedestrian access and optional vehicle access, claim counts before and after clipping,
 * a sorted chunk set and a transition proof. The constructor checks these against the reference
 * and the proof, then computes rootSha256 once from the stored fields. ownsClaim and
 * validHandoffOccurrences let code in this package test whether claims belong to the unit and
 * whether positions shared by claims form valid handoff pairs. Units sort by viewpoint id.
 */
package com.ixnovik.roadnetwork.viewpoint.structure;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.ViewpointTopologyReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class ViewpointAccessStructureUnit implements Comparable<ViewpointAccessStructureUnit> {
    private final ViewpointTopologyReference reference;
    private final String platformRootSha256;
    private final String pedestrianAccessRootSha256;
    /**
     * Present exactly when the reference has a vehicle access id, and always together with
     * vehicleHandoff.
     */
    private final Optional<String> vehicleAccessRootSha256;
    private final Optional<RoadPosition> vehicleHandoff;
    /**
     * sourceClaimCount counts claims before clipping and claimCount counts them after; the
     * constructor requires claimCount to equal sourceClaimCount minus the proof's clipped count.
     */
    private final int sourceClaimCount;
    private final String sourceClaimSetRootSha256;
    private final int claimCount;
    /**
     * Kept sorted, distinct and non-empty.
     */
    private final List<ChunkKey> chunks;
    private final String claimSetRootSha256;
    private final ViewpointAccessTransitionProof transitionProof;
    private final String rootSha256;

    ViewpointAccessStructureUnit(
            ViewpointTopologyReference reference,
            String platformRootSha256,
            String pedestrianAccessRootSha256,
            Optional<String> vehicleAccessRootSha256,
            Optional<RoadPosition> vehicleHandoff,
            int sourceClaimCount,
            String sourceClaimSetRootSha256,
            int claimCount,
            List<ChunkKey> chunks,
            String claimSetRootSha256,
            ViewpointAccessTransitionProof transitionProof) {
        this.reference = Objects.requireNonNull(reference, "reference");
        this.platformRootSha256 = requireRoot(platformRootSha256, "platformRootSha256");
        this.pedestrianAccessRootSha256 = requireRoot(
                pedestrianAccessRootSha256,
                "pedestrianAccessRootSha256");
        this.vehicleAccessRootSha256 = Objects.requireNonNull(
                vehicleAccessRootSha256,
                "vehicleAccessRootSha256");
        this.vehicleAccessRootSha256.ifPresent(root -> requireRoot(
                root,
                "vehicleAccessRootSha256"));
        this.vehicleHandoff = Objects.requireNonNull(vehicleHandoff, "vehicleHandoff");
        // The reference's vehicle id, the vehicle root and the handoff must all be present or all
        // be absent; for example, a vehicle id with an empty root throws.
        if ((reference.vehicleAccessId() == null) != this.vehicleAccessRootSha256.isEmpty()
                || this.vehicleAccessRootSha256.isPresent() != this.vehicleHandoff.isPresent()) {
            throw new IllegalArgumentException("vehicle access identity mismatch");
        }
        this.vehicleHandoff.ifPresent(position -> {
            if (!position.dimension().equals(reference.dimension())) {
                throw new IllegalArgumentException("vehicle handoff dimension mismatch");
            }
        });
        // At least one claim must remain after clipping, and clipping can only remove claims.
        if (sourceClaimCount < 1
                || claimCount < 1
                || claimCount > sourceClaimCount) {
            throw new IllegalArgumentException("empty or inconsistent viewpoint structure unit");
        }
        this.sourceClaimCount = sourceClaimCount;
        this.sourceClaimSetRootSha256 = requireRoot(
                sourceClaimSetRootSha256,
                "sourceClaimSetRootSha256");
        this.claimCount = claimCount;
        // The input is sorted and then deduplicated, and the result's size is compared with the
        // input's, so duplicates are rejected rather than silently dropped: [a, b, a] becomes 2
        // keys against 3 and throws.
        this.chunks = Objects.requireNonNull(chunks, "chunks").stream()
                .sorted().distinct().toList();
        if (this.chunks.isEmpty() || this.chunks.size() != chunks.size()) {
            throw new IllegalArgumentException("invalid viewpoint structure chunks");
        }
        this.claimSetRootSha256 = requireRoot(claimSetRootSha256, "claimSetRootSha256");
        this.transitionProof = Objects.requireNonNull(transitionProof, "transitionProof");
        // The proof must restate every identity and root of this unit. The platform endpoint is
        // compared only after being rebuilt as a RoadPosition in the reference's dimension. The
        // claim arithmetic must also agree: 10 source claims with 3 clipped require claimCount 7.
        if (!transitionProof.viewpointId().equals(reference.viewpointId())
                || !transitionProof.referenceRootSha256().equals(reference.rootSha256())
                || !transitionProof.platformId().equals(reference.platformId())
                || !transitionProof.platformRootSha256().equals(this.platformRootSha256)
                || !transitionProof.pedestrianAccessId().equals(reference.pedestrianAccessId())
                || !transitionProof.pedestrianAccessRootSha256().equals(this.pedestrianAccessRootSha256)
                || !transitionProof.vehicleAccessId().equals(vehicleAccessId())
                || !transitionProof.vehicleAccessRootSha256().equals(this.vehicleAccessRootSha256)
                || !transitionProof.platformAccessEndpoint().equals(new RoadPosition(
                        reference.dimension(),
                        reference.platformAccessEndpoint().x(),
                        reference.platformAccessEndpoint().y(),
                        reference.platformAccessEndpoint().z()))
                || !transitionProof.vehicleHandoff().equals(this.vehicleHandoff)
                || claimCount != sourceClaimCount - transitionProof.clippedClaimCount()) {
            throw new IllegalArgumentException("viewpoint transition proof mismatch");
        }
        // This must stay last, because calculateRoot reads every field assigned above.
        this.rootSha256 = calculateRoot();
    }

    public String viewpointId() {
        return reference.viewpointId();
    }

    public String platformId() {
        return reference.platformId();
    }

    public String pedestrianAccessId() {
        return reference.pedestrianAccessId();
    }

    /**
     * The reference holds null for an absent vehicle access, and it is wrapped here.
     */
    public Optional<String> vehicleAccessId() {
        return Optional.ofNullable(reference.vehicleAccessId());
    }

    public String dimension() {
        return reference.dimension();
    }

    public ViewpointTopologyReference reference() {
        return reference;
    }

    public String platformRootSha256() {
        return platformRootSha256;
    }

    public String pedestrianAccessRootSha256() {
        return pedestrianAccessRootSha256;
    }

    public Optional<String> vehicleAccessRootSha256() {
        return vehicleAccessRootSha256;
    }

    public Optional<RoadPosition> vehicleHandoff() {
        return vehicleHandoff;
    }

    public int sourceClaimCount() {
        return sourceClaimCount;
    }

    public String sourceClaimSetRootSha256() {
        return sourceClaimSetRootSha256;
    }

    public int claimCount() {
        return claimCount;
    }

    public List<ChunkKey> chunks() {
        return chunks;
    }

    public String claimSetRootSha256() {
        return claimSetRootSha256;
    }

    public ViewpointAccessTransitionProof transitionProof() {
        return transitionProof;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Each of these five queries returns the constant false whatever the unit holds.
     */
    public boolean persistenceAuthorized() {
        return false;
    }

    public boolean publicationAuthorized() {
        return false;
    }

    public boolean worldAccessAuthorized() {
        return false;
    }

    public boolean chunkLoadingAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }

    /**
     * A claim must match the viewpoint and dimension, then the id and root of its component. A
     * vehicle claim needs both optionals present and equal, so a unit without vehicle access owns
     * no vehicle claims.
     */
    boolean ownsClaim(ViewpointAccessStructureClaim claim) {
        if (!claim.viewpointId().equals(viewpointId())
                || !claim.position().dimension().equals(dimension())) {
            return false;
        }
        return switch (claim.component()) {
            case PLATFORM -> claim.componentId().equals(platformId())
                    && claim.componentRootSha256().equals(platformRootSha256);
            case PEDESTRIAN_ACCESS -> claim.componentId().equals(pedestrianAccessId())
                    && claim.componentRootSha256().equals(pedestrianAccessRootSha256);
            case VEHICLE_ACCESS -> vehicleAccessId()
                    .filter(claim.componentId()::equals).isPresent()
                    && vehicleAccessRootSha256
                    .filter(claim.componentRootSha256()::equals).isPresent();
        };
    }

    // Shared positions must be pedestrian/vehicle pairs near the vehicle handoff on its level.
    boolean validHandoffOccurrences(List<ViewpointAccessStructureClaim> positionClaims) {
        // Claims are grouped by exact position, keeping input order within each group because
        // first and last are compared below. A claim from another viewpoint fails at once.
        HashMap<RoadPosition, ArrayList<ViewpointAccessStructureClaim>> byPosition =
                new HashMap<>();
        for (ViewpointAccessStructureClaim claim : positionClaims) {
            if (!claim.viewpointId().equals(viewpointId())) {
                return false;
            }
            byPosition.computeIfAbsent(claim.position(), ignored -> new ArrayList<>()).add(claim);
        }
        ArrayList<RoadPosition> traversableHandoffs = new ArrayList<>();
        for (var entry : byPosition.entrySet()) {
            // Three or more claims on one position always fail.
            if (entry.getValue().size() > 2) {
                return false;
            }
            // A position is a traversable handoff only when exactly two claims share it and both
            // are TRAVERSABLE; the component pairing of such a position is checked in the later
            // loop.
            if (entry.getValue().size() == 2
                    && entry.getValue().getFirst().handoffUse()
                    == ViewpointAccessStructureClaim.HandoffUse.TRAVERSABLE
                    && entry.getValue().getLast().handoffUse()
                    == ViewpointAccessStructureClaim.HandoffUse.TRAVERSABLE) {
                traversableHandoffs.add(entry.getKey());
            }
        }
        // Without a vehicle handoff, no position may be shared at all.
        if (vehicleHandoff.isEmpty()) {
            return traversableHandoffs.isEmpty() && byPosition.values().stream()
                    .allMatch(occurrences -> occurrences.size() == 1);
        }
        RoadPosition handoff = vehicleHandoff.orElseThrow();
        // With a handoff, there must be one to three traversable positions, and the handoff itself
        // must be one of them.
        if (traversableHandoffs.isEmpty()
                || traversableHandoffs.size() > 3
                || !traversableHandoffs.contains(handoff)) {
            return false;
        }
        Set<String> allowedColumns = new HashSet<>();
        for (RoadPosition position : traversableHandoffs) {
            // The x/z Manhattan distance is computed in long so subtraction cannot overflow. For a
            // handoff at (5,64,5), the position (6,64,6) gives 2 and passes, while (7,64,6) gives
            // 3 and fails; any change in y fails.
            long horizontal = Math.abs((long) position.x() - handoff.x())
                    + Math.abs((long) position.z() - handoff.z());
            if (position.y() != handoff.y() || horizontal > 2L) {
                return false;
            }
            // Only the x/z column is recorded, so later shared pairs are matched regardless of
            // height.
            allowedColumns.add(column(position));
        }
        // Every shared position, traversable or not, must pair pedestrian with vehicle in either
        // order, with the same use that is not INCOMPATIBLE, in a column of a traversable handoff.
        // A non-traversable pair may therefore sit at another y above or below such a column.
        for (var entry : byPosition.entrySet()) {
            List<ViewpointAccessStructureClaim> occurrences = entry.getValue();
            if (occurrences.size() == 1) {
                continue;
            }
            ViewpointAccessStructureClaim first = occurrences.getFirst();
            ViewpointAccessStructureClaim second = occurrences.getLast();
            boolean requiredPair =
                    (first.component() == ViewpointAccessStructureComponent.PEDESTRIAN_ACCESS
                            && second.component() == ViewpointAccessStructureComponent.VEHICLE_ACCESS)
                    || (first.component() == ViewpointAccessStructureComponent.VEHICLE_ACCESS
                            && second.component() == ViewpointAccessStructureComponent.PEDESTRIAN_ACCESS);
            var use = first.handoffUse();
            if (!requiredPair
                    || use == ViewpointAccessStructureClaim.HandoffUse.INCOMPATIBLE
                    || use != second.handoffUse()
                    || !allowedColumns.contains(column(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int compareTo(ViewpointAccessStructureUnit other) {
        // Only the viewpoint id is compared, so sorting and sorted collections treat units with
        // equal ids as the same.
        return viewpointId().compareTo(other.viewpointId());
    }

    /**
     * An absent vehicle root or handoff is hashed as the literal token NONE. The chunk count is
     * hashed before the coordinates, so lists of different length cannot produce the same input.
     */
    private String calculateRoot() {
        CanonicalSha256 sha = new CanonicalSha256(
                        "dtc-road-network:viewpoint-access-structure-unit:v1")
                .put(reference.rootSha256())
                .put(platformRootSha256)
                .put(pedestrianAccessRootSha256)
                .put(vehicleAccessRootSha256.orElse("NONE"))
                .put(vehicleHandoff.map(RoadPosition::canonicalToken).orElse("NONE"))
                .put(sourceClaimCount)
                .put(sourceClaimSetRootSha256)
                .put(claimCount)
                .put(claimSetRootSha256)
                .put(transitionProof.rootSha256())
                .put(chunks.size());
        chunks.forEach(key -> sha.put(key.x()).put(key.z()));
        return sha.finish();
    }

    /**
     * The NUL separator keeps columns distinct: x=1,z=23 gives "1\023" while x=12,z=3 gives
     * "12\03".
     */
    private static String column(RoadPosition position) {
        return position.x() + "\0" + position.z();
    }

    /**
     * Returns its argument so it can be used inline in field assignments, and names the field in
     * the exception message.
     */
    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return value;
    }
}
