/*
 * Rebuilds a viewpoint access structure unit from decoded values and rejects it unless every
 * stored root and cross-reference agrees with what the constructor recomputes. The constructor
 * checks the vehicle fields together, then the source claims and their per-position pairs, the
 * chunk keys and the nested DecodedViewpointAccessTransition. Last, it recomputes the unit root
 * and compares it with the persisted one. fromLive sends a live plan and unit through the same
 * checks. After construction the object is read-only: its lists and index map are immutable
 * copies, and each authorization flag returns false.
 */
package com.ixnovik.roadnetwork.viewpoint.structure;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.ViewpointTopologyReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Viewpoint access structure unit decoded from persisted data and checked against its recorded roots. */
public final class DecodedViewpointAccessStructureUnit
        implements Comparable<DecodedViewpointAccessStructureUnit> {
    private final ViewpointTopologyReference reference;
    private final String platformRootSha256;
    private final String pedestrianAccessRootSha256;
    /**
     * Present only when the reference names a vehicle access; the constructor requires it,
     * vehicleHandoff and the reference's vehicle access id to be all present or all absent.
     */
    private final Optional<String> vehicleAccessRootSha256;
    private final Optional<RoadPosition> vehicleHandoff;
    private final List<ViewpointAccessStructureClaim> sourceClaims;
    /**
     * Maps each source claim root to its index in sourceClaims; it is filled while the claims are
     * checked, and that is where duplicate roots are rejected.
     */
    private final Map<String, Integer> sourceIndexesByRoot;
    private final String sourceClaimSetRootSha256;
    /**
     * Number of source claims left after the transition clips some; it must equal the source count
     * minus the transition's clipped count, so 5 source claims with 2 clipped give 3.
     */
    private final int activeClaimCount;
    /**
     * Only its SHA-256 format is checked here; it is not recomputed from the claims.
     */
    private final String activeClaimSetRootSha256;
    private final List<ChunkKey> chunks;
    private final DecodedViewpointAccessTransition transition;
    private final String rootSha256;

    /**
     * Package-private; every argument is checked, and any failure throws IllegalArgumentException
     * or NullPointerException, so no half-checked unit is ever returned.
     */
    DecodedViewpointAccessStructureUnit(
            ViewpointTopologyReference reference, String platformRootSha256,
            String pedestrianAccessRootSha256, Optional<String> vehicleAccessRootSha256,
            Optional<RoadPosition> vehicleHandoff,
            List<ViewpointAccessStructureClaim> sourceClaims, String sourceClaimSetRootSha256,
            int activeClaimCount, String activeClaimSetRootSha256, List<ChunkKey> chunks,
            DecodedViewpointAccessTransition transition, String rootSha256) {
        this.reference = Objects.requireNonNull(reference, "reference");
        this.platformRootSha256 = requireRoot(platformRootSha256, "platformRootSha256");
        this.pedestrianAccessRootSha256 = requireRoot(
                pedestrianAccessRootSha256, "pedestrianAccessRootSha256");
        this.vehicleAccessRootSha256 = Objects.requireNonNull(
                vehicleAccessRootSha256, "vehicleAccessRootSha256");
        this.vehicleAccessRootSha256.ifPresent(root ->
                requireRoot(root, "vehicleAccessRootSha256"));
        this.vehicleHandoff = Objects.requireNonNull(vehicleHandoff, "vehicleHandoff");
        // The vehicle access id, root and handoff must be all present or all absent: a null id
        // with a root, an id with no root, or a root without a handoff (or the reverse) all fail.
        if (reference.vehicleAccessId() == null ==
                this.vehicleAccessRootSha256.isPresent()
                || this.vehicleAccessRootSha256.isPresent() !=
                        this.vehicleHandoff.isPresent()) {
            throw new IllegalArgumentException(
                    "DECODED_UNIT_VEHICLE_IDENTITY_MISMATCH");
        }
        // Only a present handoff is checked; it must lie in the reference's dimension.
        this.vehicleHandoff.ifPresent(handoff -> {
            if (!handoff.dimension().equals(reference.dimension()))
                throw new IllegalArgumentException(
                        "DECODED_UNIT_HANDOFF_DIMENSION_MISMATCH");
        });
        Objects.requireNonNull(sourceClaims, "sourceClaims");
        ArrayList<ViewpointAccessStructureClaim> strictSourceClaims =
                new ArrayList<>(sourceClaims.size());
        HashMap<String, Integer> strictIndexes = new HashMap<>();
        HashMap<RoadPosition, ArrayList<ViewpointAccessStructureClaim>> strictPositions =
                new HashMap<>();
        ViewpointAccessStructureClaim previousSource = null;
        // ownsClaim reads reference and the component root fields, which are assigned above this
        // loop; moving those assignments below it would make ownsClaim read null fields.
        for (ViewpointAccessStructureClaim sourceClaim : sourceClaims) {
            ViewpointAccessStructureClaim claim = Objects.requireNonNull(
                    sourceClaim, "sourceClaim");
            // Each claim must belong to this unit, sort strictly after the previous one in
            // CANONICAL_ORDER, and carry a root not seen before; putIfAbsent records the claim's
            // index as a side effect of the duplicate check.
            if (!ownsClaim(claim) || previousSource != null &&
                    ViewpointAccessStructureClaim.CANONICAL_ORDER
                            .compare(previousSource, claim) >= 0 ||
                    strictIndexes.putIfAbsent(claim.rootSha256(),
                            strictSourceClaims.size()) != null) {
                throw new IllegalArgumentException(
                        "INVALID_DECODED_UNIT_SOURCE_CLAIMS");
            }
            // Claims are grouped by position, and a position may hold at most two claims; a third
            // claim at the same position is rejected.
            ArrayList<ViewpointAccessStructureClaim> positionSources =
                    strictPositions.computeIfAbsent(claim.position(), position ->
                            new ArrayList<>(2));
            if (positionSources.size() >= 2) {
                throw new IllegalArgumentException(
                        "INVALID_DECODED_UNIT_SOURCE_COLLISION");
            }
            positionSources.add(claim);
            strictSourceClaims.add(claim);
            previousSource = claim;
        }
        if (strictSourceClaims.isEmpty()) {
            throw new IllegalArgumentException("EMPTY_DECODED_UNIT_SOURCE_CLAIMS");
        }
        // The copies are taken only after every claim passes, so the stored list and index map
        // match the checked input.
        this.sourceClaims = List.copyOf(strictSourceClaims);
        this.sourceIndexesByRoot = Map.copyOf(strictIndexes);
        // The claim-set root is recomputed from the checked claims and must equal the persisted
        // value.
        this.sourceClaimSetRootSha256 = ViewpointAccessStructurePlan
                .claimSetRoot(this.sourceClaims);
        if (!this.sourceClaimSetRootSha256.equals(requireRoot(
                sourceClaimSetRootSha256, "sourceClaimSetRootSha256"))) {
            throw new IllegalArgumentException(
                    "DECODED_UNIT_SOURCE_ROOT_MISMATCH");
        }
        // At least one claim must stay active, and no more than the source count.
        if (activeClaimCount < 1 || activeClaimCount > this.sourceClaims.size()) {
            throw new IllegalArgumentException(
                    "INVALID_DECODED_UNIT_ACTIVE_CLAIM_COUNT");
        }
        this.activeClaimCount = activeClaimCount;
        this.activeClaimSetRootSha256 = requireRoot(
                activeClaimSetRootSha256, "activeClaimSetRootSha256");
        Objects.requireNonNull(chunks, "chunks");
        ArrayList<ChunkKey> strictChunks = new ArrayList<>(chunks.size());
        ChunkKey previousChunk = null;
        // Chunks must be non-null and strictly increasing under ChunkKey.compareTo, which also
        // rules out duplicates; an empty list is rejected after the loop.
        for (ChunkKey chunk : chunks) {
            ChunkKey checked = Objects.requireNonNull(chunk, "chunk");
            if (previousChunk != null && previousChunk.compareTo(checked) >= 0)
                throw new IllegalArgumentException("NON_CANONICAL_DECODED_UNIT_CHUNKS");
            strictChunks.add(checked);
            previousChunk = checked;
        }
        if (strictChunks.isEmpty())
            throw new IllegalArgumentException("EMPTY_DECODED_UNIT_CHUNKS");
        this.chunks = List.copyOf(strictChunks);
        this.transition = Objects.requireNonNull(transition, "transition");
        // The transition must name the same viewpoint, reference root, components, roots, endpoint
        // and handoff as this unit. The reference's platform endpoint is rebuilt as a RoadPosition
        // in the reference's dimension before it is compared.
        if (!transition.viewpointId().equals(reference.viewpointId()) ||
                !transition.referenceRootSha256().equals(reference.rootSha256()) ||
                !transition.platformId().equals(reference.platformId()) ||
                !transition.platformRootSha256().equals(this.platformRootSha256) ||
                !transition.pedestrianAccessId().equals(reference.pedestrianAccessId()) ||
                !transition.pedestrianAccessRootSha256().equals(this.pedestrianAccessRootSha256) ||
                !transition.vehicleAccessId().equals(vehicleAccessId()) ||
                !transition.vehicleAccessRootSha256().equals(this.vehicleAccessRootSha256) ||
                !transition.platformAccessEndpoint().equals(new RoadPosition(
                        reference.dimension(), reference.platformAccessEndpoint().x(),
                        reference.platformAccessEndpoint().y(), reference.platformAccessEndpoint().z())) ||
                !transition.vehicleHandoff().equals(this.vehicleHandoff) ||
                activeClaimCount != this.sourceClaims.size() - transition.clippedClaimCount()) {
            throw new IllegalArgumentException("DECODED_UNIT_TRANSITION_MISMATCH");
        }
        // Runs after the transition is stored, because it reads this.transition.
        validateTransitionSourcePairs(strictPositions);
        // The root is recomputed last because it covers every checked field, including the
        // transition root.
        this.rootSha256 = calculateRoot();
        if (!this.rootSha256.equals(
                requireRoot(rootSha256, "persistedUnitRootSha256"))) {
            throw new IllegalArgumentException("DECODED_UNIT_ROOT_MISMATCH");
        }
    }

    /**
     * Passes a live plan's source claims and a live unit's values through the same constructor, so
     * a live unit is held to the decoded rules.
     */
    static DecodedViewpointAccessStructureUnit fromLive(
            ViewpointAccessStructurePlan plan, ViewpointAccessStructureUnit unit) {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(unit, "unit");
        return new DecodedViewpointAccessStructureUnit(
                unit.reference(), unit.platformRootSha256(),
                unit.pedestrianAccessRootSha256(), unit.vehicleAccessRootSha256(),
                unit.vehicleHandoff(),
                plan.sourceClaims(unit.viewpointId()), unit.sourceClaimSetRootSha256(),
                unit.claimCount(), unit.claimSetRootSha256(), unit.chunks(),
                DecodedViewpointAccessTransition.fromLive(unit.transitionProof()),
                unit.rootSha256());
    }

    public String viewpointId() { return reference.viewpointId(); }
    public String platformId() { return reference.platformId(); }
    public String pedestrianAccessId() { return reference.pedestrianAccessId(); }
    public Optional<String> vehicleAccessId() {
        return Optional.ofNullable(reference.vehicleAccessId());
    }
    public String dimension() { return reference.dimension(); }
    public ViewpointTopologyReference reference() { return reference; }
    public String platformRootSha256() { return platformRootSha256; }
    public String pedestrianAccessRootSha256() { return pedestrianAccessRootSha256; }
    public Optional<String> vehicleAccessRootSha256() { return vehicleAccessRootSha256; }
    public Optional<RoadPosition> vehicleHandoff() { return vehicleHandoff; }

    /** Source claims in canonical claim order. */
    public List<ViewpointAccessStructureClaim> sourceClaims() { return sourceClaims; }
    public int sourceClaimCount() { return sourceClaims.size(); }
    public String sourceClaimSetRootSha256() { return sourceClaimSetRootSha256; }
    public int activeClaimCount() { return activeClaimCount; }
    public String activeClaimSetRootSha256() { return activeClaimSetRootSha256; }
    public List<ChunkKey> chunks() { return chunks; }
    public DecodedViewpointAccessTransition transition() { return transition; }
    public String rootSha256() { return rootSha256; }

    /**
     * Returns empty for a negative or too-large index instead of throwing.
     */
    Optional<ViewpointAccessStructureClaim> sourceClaim(int sourceIndex) {
        return sourceIndex >= 0 && sourceIndex < sourceClaims.size()
                ? Optional.of(sourceClaims.get(sourceIndex)) : Optional.empty();
    }

    /**
     * Looks the claim up by its root, then also requires the stored claim to equal the argument,
     * so a different claim that shares a root is rejected.
     */
    int sourceIndex(ViewpointAccessStructureClaim claim) {
        Integer indexed = sourceIndexesByRoot.get(
                Objects.requireNonNull(claim, "claim").rootSha256());
        if (indexed == null || !sourceClaims.get(indexed).equals(claim)) {
            throw new IllegalArgumentException(
                    "CLAIM_IS_NOT_IN_DECODED_UNIT_SOURCE_SET");
        }
        return indexed;
    }

    /**
     * A claim belongs here when it names this viewpoint and dimension and its component id and
     * root match the corresponding component; a vehicle claim never belongs to a unit without
     * vehicle access.
     */
    boolean ownsClaim(ViewpointAccessStructureClaim claim) {
        if (!claim.viewpointId().equals(viewpointId()) ||
                !claim.position().dimension().equals(dimension())) {
            return false;
        }
        return switch (claim.component()) {
            case PLATFORM -> claim.componentId().equals(platformId()) &&
                    claim.componentRootSha256().equals(platformRootSha256);
            case PEDESTRIAN_ACCESS -> claim.componentId().equals(pedestrianAccessId()) &&
                    claim.componentRootSha256().equals(pedestrianAccessRootSha256);
            case VEHICLE_ACCESS -> vehicleAccessId().filter(
                    claim.componentId()::equals).isPresent() &&
                    vehicleAccessRootSha256.filter(
                            claim.componentRootSha256()::equals).isPresent();
        };
    }

    /**
     * Each of these flags is a constant false.
     */
    public boolean sourceAuthenticated() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean publicationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    /**
     * Orders by viewpoint id alone, so two units with the same viewpoint id compare as 0.
     */
    @Override public int compareTo(DecodedViewpointAccessStructureUnit other) {
        return viewpointId().compareTo(other.viewpointId());
    }

    /**
     * Checks the pairing both ways: every resolution's position must hold exactly two source
     * claims that include both its sources, and every position holding two claims must have a
     * resolution whose sources are among them.
     */
    private void validateTransitionSourcePairs(
            Map<RoadPosition, ArrayList<ViewpointAccessStructureClaim>> sourcesByPosition) {
        for (ViewpointAccessTransitionProof.Resolution resolution : transition.resolutions()) {
            // A position with no claims gets an empty list, so its size check fails.
            List<ViewpointAccessStructureClaim> sources = sourcesByPosition
                    .getOrDefault(resolution.position(), new ArrayList<>());
            if (sources.size() != 2 || !sources.contains(resolution.firstSource()) ||
                    !sources.contains(resolution.secondSource())) {
                throw new IllegalArgumentException(
                        "DECODED_TRANSITION_SOURCE_PAIR_MISMATCH");
            }
        }
        for (var sourceGroup : sourcesByPosition.entrySet()) {
            if (sourceGroup.getValue().size() != 2) continue;
            ViewpointAccessTransitionProof.Resolution resolution = transition
                    .resolutionAt(sourceGroup.getKey()).orElseThrow(() ->
                            new IllegalArgumentException(
                                    "UNRESOLVED_DECODED_SOURCE_COLLISION"));
            if (!sourceGroup.getValue().contains(resolution.firstSource()) ||
                    !sourceGroup.getValue().contains(resolution.secondSource())) {
                throw new IllegalArgumentException(
                        "DECODED_SOURCE_COLLISION_RESOLUTION_MISMATCH");
            }
        }
    }

    /**
     * Absent vehicle values hash as the token NONE; the chunk count comes before the chunk
     * coordinates, which follow in stored order.
     */
    private String calculateRoot() {
        var sha = new CanonicalSha256("dtc-road-network:viewpoint-access-structure-unit:v1")
                .put(reference.rootSha256())
                .put(platformRootSha256).put(pedestrianAccessRootSha256)
                .put(vehicleAccessRootSha256.orElse("NONE"))
                .put(vehicleHandoff.map(RoadPosition::canonicalToken).orElse("NONE"))
                .put(sourceClaims.size()).put(sourceClaimSetRootSha256)
                .put(activeClaimCount).put(activeClaimSetRootSha256)
                .put(transition.rootSha256()).put(chunks.size());
        chunks.forEach(chunk -> sha.put(chunk.x()).put(chunk.z()));
        return sha.finish();
    }

    /**
     * Returns the value so it can be checked and assigned in one expression.
     */
    private static String requireRoot(String value, String label) {
        if (!CanonicalSha256.isSha256(value))
            throw new IllegalArgumentException("invalid " + label);
        return value;
    }
}
