/*
 * Rebuilds and checks the read model for one decoded viewpoint access sidecar, then serves lookups
 * from it. The constructor checks every supplied root's format and bounds the sizes by the
 * structure limits. It then walks the units in canonical order, indexing their source claims by
 * cell and chunk, and walks the chunks, indexing their active claims by unit and cell. Next it
 * cross-checks each unit's active coverage, its transition resolutions, every two-claim cell and
 * the receipt counters. Last it recomputes the plan and sidecar roots and rejects them if they
 * differ from the supplied ones. All lookup maps are built once, and the flag methods return fixed
 * constants.
 */
package com.ixnovik.roadnetwork.viewpoint.structure;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Read model reconstructed from one canonical sidecar.
 *
 * <p>This model is the decoded counterpart of {@link ViewpointAccessStructurePlan}: it carries
 * only canonical sidecar units, source claims, active claims, transition proofs, counters and
 * roots, with every collection copied and validated into canonical order.</p>
 *
 * <p>It remains descriptive and keeps ownership, runtime world, publication, materialization
 * and authorization gates closed.</p>
 */
public final class DecodedViewpointAccessStructurePlan {

    /**
     * The nine upstream roots are checked only for SHA-256 form, then hashed in this declared
     * order by calculatePlanRoot.
     */
    private final String viewpointSetRootSha256;
    private final String viewpointArtifactSha256;
    private final String accessSetRootSha256;
    private final String accessArtifactSha256;
    private final String accessTopologyRootSha256;
    private final String viewpointTopologyRootSha256;
    private final String referenceSetRootSha256;
    private final String graphRootSha256;
    private final String engineeringRootSha256;
    /**
     * Limits and receipt must agree on the limits root, and each receipt counter is later
     * recomputed from the decoded units and chunks.
     */
    private final ViewpointAccessStructureLimits structureLimits;
    private final ViewpointAccessStructureReceipt structureReceipt;
    /**
     * Both lists are List.copyOf snapshots in the strictly ascending order the constructor
     * enforces.
     */
    private final List<DecodedViewpointAccessStructureUnit> units;
    private final List<DecodedViewpointAccessStructureChunk> chunks;
    private final Map<String, DecodedViewpointAccessStructureUnit> unitsById;
    private final Map<Address, DecodedViewpointAccessStructureChunk> chunksByAddress;
    /**
     * Active claims per cell, holding one or two claims from a single viewpoint in chunk-walk
     * order; these lists are not sorted.
     */
    private final Map<RoadPosition, List<ViewpointAccessStructureClaim>> claimsByPosition;
    /**
     * Source claims keyed by dimension and chunk, sorted per key, built from the units rather than
     * from the chunks.
     */
    private final Map<Address, List<ViewpointAccessStructureClaim>> sourceClaimsByChunk;
    /**
     * The plan root recomputed from this object's own fields, which has been checked equal to the
     * supplied value.
     */
    private final String planRootSha256;
    private final String sidecarRootSha256;
    private final String artifactSha256;
    /**
     * Always positive, because the constructor rejects zero or negative values.
     */
    private final long codecWorkUnits;
    private final String codecLimitsRootSha256;

    /**
     * Map key for a chunk slot; the compact constructor validates it, so a lookup with a bad
     * dimension or a null chunk throws instead of returning empty.
     */
    private record Address(String dimension, ChunkKey chunk) {
        private Address {
            ViewpointAccessStructureClaim.requireResourceId(dimension, "dimension");
            Objects.requireNonNull(chunk, "chunk");
        }
    }

    /**
     * Every rejection is an IllegalArgumentException whose message is a fixed code. The later
     * steps read maps filled by earlier loops, so the stages must keep this order.
     */
    DecodedViewpointAccessStructurePlan(
            String viewpointSetRootSha256,
            String viewpointArtifactSha256,
            String accessSetRootSha256,
            String accessArtifactSha256,
            String accessTopologyRootSha256,
            String viewpointTopologyRootSha256,
            String referenceSetRootSha256,
            String graphRootSha256,
            String engineeringRootSha256,
            ViewpointAccessStructureLimits structureLimits,
            ViewpointAccessStructureReceipt structureReceipt,
            List<DecodedViewpointAccessStructureUnit> units,
            List<DecodedViewpointAccessStructureChunk> chunks,
            String planRootSha256,
            String sidecarRootSha256,
            String artifactSha256,
            long codecWorkUnits,
            String codecLimitsRootSha256) {
        this.viewpointSetRootSha256 = root(viewpointSetRootSha256);
        this.viewpointArtifactSha256 = root(viewpointArtifactSha256);
        this.accessSetRootSha256 = root(accessSetRootSha256);
        this.accessArtifactSha256 = root(accessArtifactSha256);
        this.accessTopologyRootSha256 = root(accessTopologyRootSha256);
        this.viewpointTopologyRootSha256 = root(viewpointTopologyRootSha256);
        this.referenceSetRootSha256 = root(referenceSetRootSha256);
        this.graphRootSha256 = root(graphRootSha256);
        this.engineeringRootSha256 = root(engineeringRootSha256);
        this.structureLimits = Objects.requireNonNull(structureLimits, "structureLimits");
        this.structureReceipt = Objects.requireNonNull(structureReceipt, "structureReceipt");
        // The receipt must have been produced under exactly these limits; otherwise its counters
        // could not be compared with them.
        if (!structureReceipt.limitsRootSha256().equals(this.structureLimits.rootSha256())) {
            throw new IllegalArgumentException("DECODED_STRUCTURE_LIMIT_ROOT_MISMATCH");
        }
        Objects.requireNonNull(units, "units");
        Objects.requireNonNull(chunks, "chunks");
        // These cheap bounds run before any loop. Units are bounded by both maxSelections and
        // maxReferences because the receipt later has to report both equal to units.size().
        if (units.size() > structureLimits.maxSelections()
                || units.size() > structureLimits.maxReferences()
                || chunks.size() > structureLimits.maxChunks()
                || structureReceipt.decodedAccessPlans() > structureLimits.maxDecodedAccessPlans()
                || structureReceipt.sourceClaims() > structureLimits.maxSourceCells()
                || structureReceipt.sourceClaims() > structureLimits.maxClaims()
                || structureReceipt.activeClaims() > structureLimits.maxClaims()
                || structureReceipt.reservedWorkUnits() > structureLimits.maxWorkUnits()
                || structureReceipt.workUnits() > structureLimits.maxWorkUnits()) {
            throw new IllegalArgumentException("DECODED_STRUCTURE_LIMIT_EXCEEDED");
        }
        ArrayList<DecodedViewpointAccessStructureUnit> validatedUnits = new ArrayList<>(units.size());
        HashMap<String, DecodedViewpointAccessStructureUnit> validatedUnitsById = new HashMap<>();
        HashMap<RoadPosition, String> claimOwners = new HashMap<>();
        HashMap<Address, ArrayList<ViewpointAccessStructureClaim>> sourceClaimsByAddress =
                new HashMap<>();
        DecodedViewpointAccessStructureUnit previousUnit = null;
        // Per-component tallies use Math.addExact so an overflow throws rather than wrapping into
        // a count that might match the receipt.
        int platformClaims = 0;
        int pedestrianClaims = 0;
        int vehicleClaims = 0;
        int transitionResolutions = 0;
        int clippedClaims = 0;
        for (DecodedViewpointAccessStructureUnit candidate : units) {
            DecodedViewpointAccessStructureUnit unit = Objects.requireNonNull(candidate, "unit");
            // Because && binds tighter than ||, the order test applies only after the first unit.
            // A compareTo result of 0 or more rejects equal and descending units, and putIfAbsent
            // also rejects a repeated viewpoint id.
            if (previousUnit != null && previousUnit.compareTo(unit) >= 0
                    || validatedUnitsById.putIfAbsent(unit.viewpointId(), unit) != null) {
                throw new IllegalArgumentException("NON_CANONICAL_DECODED_STRUCTURE_UNITS");
            }
            for (ViewpointAccessStructureClaim claim : unit.sourceClaims()) {
                // The first unit to claim a cell becomes its owner. The same unit may list a cell
                // again, but a different unit at that cell throws; for example, unit b claiming a
                // cell already taken by unit a fails here.
                String owner = claimOwners.putIfAbsent(claim.position(), unit.viewpointId());
                if (owner != null && !owner.equals(unit.viewpointId())) {
                    throw new IllegalArgumentException("DECODED_CROSS_UNIT_SOURCE_COLLISION");
                }
                ArrayList<ViewpointAccessStructureClaim> chunkClaims =
                        sourceClaimsByAddress.computeIfAbsent(
                                new Address(claim.position().dimension(), claim.chunk()),
                                ignored -> new ArrayList<>());
                // The count is taken before the add, so with maxClaimsPerChunk 4 the fifth source
                // claim in one chunk throws.
                if (chunkClaims.size() >= structureLimits.maxClaimsPerChunk()) {
                    throw new IllegalArgumentException(
                            "DECODED_SOURCE_CHUNK_CLAIM_LIMIT_EXCEEDED");
                }
                chunkClaims.add(claim);
                // The map grows during computeIfAbsent, so with maxChunks 3 the claim that opens a
                // fourth distinct address throws.
                if (sourceClaimsByAddress.size() > structureLimits.maxChunks()) {
                    throw new IllegalArgumentException("DECODED_SOURCE_CHUNK_LIMIT_EXCEEDED");
                }
                // Components other than these three add to no tally. The receipt check later
                // requires sourceClaims to equal the sum of the three tallies.
                switch (claim.component()) {
                    case PLATFORM -> platformClaims = Math.addExact(platformClaims, 1);
                    case PEDESTRIAN_ACCESS -> pedestrianClaims =
                            Math.addExact(pedestrianClaims, 1);
                    case VEHICLE_ACCESS -> vehicleClaims = Math.addExact(vehicleClaims, 1);
                    default -> { }
                }
            }
            // Transition totals are summed across units so they can be compared with the receipt's
            // transitionResolutions and clippedClaims.
            transitionResolutions = Math.addExact(
                    transitionResolutions,
                    unit.transition().resolutionCount());
            clippedClaims = Math.addExact(
                    clippedClaims,
                    unit.transition().clippedClaimCount());
            validatedUnits.add(unit);
            previousUnit = unit;
        }
        this.units = List.copyOf(validatedUnits);
        this.unitsById = Collections.unmodifiableMap(validatedUnitsById);

        ArrayList<DecodedViewpointAccessStructureChunk> validatedChunks =
                new ArrayList<>(chunks.size());
        HashMap<Address, DecodedViewpointAccessStructureChunk> validatedChunksByAddress =
                new HashMap<>();
        // Active claims are regrouped by owning unit and by cell; these groupings drive the
        // coverage checks after the chunk loop.
        HashMap<String, ArrayList<ViewpointAccessStructureClaim>> activeClaimsByUnit =
                new HashMap<>();
        HashMap<String, Set<ChunkKey>> activeChunksByUnit = new HashMap<>();
        HashMap<RoadPosition, ArrayList<ViewpointAccessStructureClaim>> activeClaimsByPosition =
                new HashMap<>();
        DecodedViewpointAccessStructureChunk previousChunk = null;
        int activeClaimCount = 0;
        for (DecodedViewpointAccessStructureChunk candidate : chunks) {
            DecodedViewpointAccessStructureChunk chunk =
                    Objects.requireNonNull(candidate, "chunk");
            // The chunk's own claim count is bounded before its claims are walked.
            if (chunk.claimCount() > structureLimits.maxClaimsPerChunk()) {
                throw new IllegalArgumentException(
                        "DECODED_ACTIVE_CHUNK_CLAIM_LIMIT_EXCEEDED");
            }
            Address address = new Address(chunk.dimension(), chunk.chunk());
            // Chunks follow the same strict ascending rule as units, keyed by dimension and chunk,
            // so two chunks in one slot are rejected.
            if (previousChunk != null && previousChunk.compareTo(chunk) >= 0
                    || validatedChunksByAddress.putIfAbsent(address, chunk) != null) {
                throw new IllegalArgumentException("NON_CANONICAL_DECODED_STRUCTURE_CHUNKS");
            }
            for (ViewpointAccessStructureClaim claim : chunk.claims()) {
                // Each active claim must name a unit decoded above, and that unit's ownsClaim must
                // accept it; anything else counts as an orphan.
                DecodedViewpointAccessStructureUnit owner = validatedUnitsById.get(claim.viewpointId());
                if (owner == null || !owner.ownsClaim(claim)) {
                    throw new IllegalArgumentException("ORPHAN_DECODED_ACTIVE_CLAIM");
                }
                // A cell holds at most two active claims, both from the same unit.
                ArrayList<ViewpointAccessStructureClaim> positionClaims =
                        activeClaimsByPosition.computeIfAbsent(
                                claim.position(), ignored -> new ArrayList<>(2));
                // A third claim at a cell throws, and so does a second claim from a different
                // viewpoint than the first.
                if (positionClaims.size() >= 2 || !positionClaims.isEmpty()
                        && !positionClaims.getFirst().viewpointId().equals(claim.viewpointId())) {
                    throw new IllegalArgumentException("INVALID_DECODED_ACTIVE_OCCURRENCES");
                }
                positionClaims.add(claim);
                activeClaimsByUnit.computeIfAbsent(
                        claim.viewpointId(), ignored -> new ArrayList<>()).add(claim);
                // Only the chunk key is recorded, without its dimension, because the set is
                // compared with unit.chunks().
                activeChunksByUnit.computeIfAbsent(
                        claim.viewpointId(), ignored -> new HashSet<>()).add(chunk.chunk());
                activeClaimCount = Math.addExact(activeClaimCount, 1);
            }
            validatedChunks.add(chunk);
            previousChunk = chunk;
        }
        this.chunks = List.copyOf(validatedChunks);
        this.chunksByAddress = Collections.unmodifiableMap(validatedChunksByAddress);

        // The active claims and chunks found in the slices must match exactly what each unit
        // declares: count, claim set root and chunk list.
        for (DecodedViewpointAccessStructureUnit unit : this.units) {
            List<ViewpointAccessStructureClaim> activeClaims =
                    activeClaimsByUnit.getOrDefault(unit.viewpointId(), new ArrayList<>())
                            .stream().sorted().toList();
            // The chunk keys are sorted before the comparison, so unit.chunks() must itself be in
            // ascending order to pass.
            List<ChunkKey> activeChunks =
                    activeChunksByUnit.getOrDefault(unit.viewpointId(), Set.of())
                            .stream().sorted().toList();
            if (activeClaims.size() != unit.activeClaimCount()
                    || !ViewpointAccessStructurePlan.claimSetRoot(activeClaims)
                            .equals(unit.activeClaimSetRootSha256())
                    || !activeChunks.equals(unit.chunks())) {
                throw new IllegalArgumentException("DECODED_UNIT_ACTIVE_COVERAGE_MISMATCH");
            }
            // Source claims are the active claims plus every claim clipped by a transition.
            ArrayList<ViewpointAccessStructureClaim> sourceClaims =
                    new ArrayList<>(activeClaims);
            // For each resolution, the active claims at its cell must equal its declared effective
            // claims; both sides are sorted, so declaration order does not matter.
            for (ViewpointAccessTransitionProof.Resolution resolution
                    : unit.transition().resolutions()) {
                List<ViewpointAccessStructureClaim> activeAtCell =
                        activeClaimsByPosition.getOrDefault(
                                        resolution.position(), new ArrayList<>())
                                .stream().sorted().toList();
                List<ViewpointAccessStructureClaim> declaredEffective =
                        resolution.effectiveClaims().stream().sorted().toList();
                if (!activeAtCell.equals(declaredEffective)) {
                    throw new IllegalArgumentException(
                            "DECODED_TRANSITION_ACTIVE_COVERAGE_MISMATCH");
                }
                // A clipped claim is not active anywhere, so it is recovered only from the
                // resolution.
                resolution.clippedClaim().ifPresent(sourceClaims::add);
            }
            // unit.sourceClaims() must already be sorted, because it is compared with a sorted
            // list rather than as a set.
            if (!sourceClaims.stream().sorted().toList().equals(unit.sourceClaims())) {
                throw new IllegalArgumentException("DECODED_SOURCE_RECONSTRUCTION_MISMATCH");
            }
        }

        // Any cell holding two active claims must be covered by a resolution in its owner's
        // transition that clips nothing and lists exactly those two claims. Single-claim cells are
        // skipped.
        for (var entry : activeClaimsByPosition.entrySet()) {
            if (entry.getValue().size() <= 1) {
                continue;
            }
            // The lookup cannot miss here, because every active claim was matched to a decoded
            // unit and both claims at a cell share one viewpoint.
            DecodedViewpointAccessStructureUnit owner = validatedUnitsById.get(
                    entry.getValue().getFirst().viewpointId());
            ViewpointAccessTransitionProof.Resolution resolution = owner.transition()
                    .resolutionAt(entry.getKey()).orElseThrow(() ->
                            new IllegalArgumentException("UNRESOLVED_DECODED_ACTIVE_COLLISION"));
            if (resolution.clippedClaim().isPresent()
                    || !resolution.effectiveClaims().stream().sorted().toList()
                            .equals(entry.getValue().stream().sorted().toList())) {
                throw new IllegalArgumentException(
                        "INVALID_DECODED_ACTIVE_COLLISION_RESOLUTION");
            }
        }

        // With the structure proven, each receipt counter must equal its recomputed value.
        // Reserved and spent work units must also be equal.
        if (structureReceipt.submittedSelections() != this.units.size()
                || structureReceipt.submittedReferences() != this.units.size()
                || structureReceipt.unitsCompiled() != this.units.size()
                || structureReceipt.platformClaims() != platformClaims
                || structureReceipt.pedestrianClaims() != pedestrianClaims
                || structureReceipt.vehicleClaims() != vehicleClaims
                || structureReceipt.sourceClaims() != Math.addExact(platformClaims,
                        Math.addExact(pedestrianClaims, vehicleClaims))
                || structureReceipt.activeClaims() != activeClaimCount
                || structureReceipt.transitionResolutions() != transitionResolutions
                || structureReceipt.clippedClaims() != clippedClaims
                || structureReceipt.uniqueCells() != activeClaimsByPosition.size()
                || structureReceipt.chunksCompiled() != this.chunks.size()
                || structureReceipt.workUnits()
                        != structureReceipt.reservedWorkUnits()) {
            throw new IllegalArgumentException("DECODED_STRUCTURE_RECEIPT_MISMATCH");
        }

        // Frozen copies are made so that the getters never expose the working lists.
        HashMap<RoadPosition, List<ViewpointAccessStructureClaim>> immutableClaims =
                new HashMap<>();
        activeClaimsByPosition.forEach(
                (position, claims) -> immutableClaims.put(position, List.copyOf(claims)));
        this.claimsByPosition = Collections.unmodifiableMap(immutableClaims);
        HashMap<Address, List<ViewpointAccessStructureClaim>> immutableSources =
                new HashMap<>();
        sourceClaimsByAddress.forEach(
                (address, claims) -> immutableSources.put(
                        address, claims.stream().sorted().toList()));
        this.sourceClaimsByChunk = Collections.unmodifiableMap(immutableSources);

        // calculatePlanRoot reads instance fields, so this call must stay after units, chunks,
        // limits and receipt are assigned.
        this.planRootSha256 = calculatePlanRoot();
        // Inside the constructor the bare name is the parameter, so this compares the recomputed
        // root with the supplied one.
        if (!this.planRootSha256.equals(root(planRootSha256))) {
            throw new IllegalArgumentException("DECODED_STRUCTURE_PLAN_ROOT_MISMATCH");
        }
        // The sidecar root hashes the checked plan root together with unit roots, chunk roots and
        // the reconciled counters.
        this.sidecarRootSha256 = calculateSidecarRoot(
                this.planRootSha256, this.units, this.chunks, structureReceipt.sourceClaims(),
                activeClaimCount, transitionResolutions);
        if (!this.sidecarRootSha256.equals(root(sidecarRootSha256))) {
            throw new IllegalArgumentException("DECODED_STRUCTURE_SIDECAR_ROOT_MISMATCH");
        }
        // The artifact hash is only format-checked; it is not recomputed from any content here.
        this.artifactSha256 = root(artifactSha256);
        if (codecWorkUnits <= 0L) {
            throw new IllegalArgumentException("INVALID_DECODED_STRUCTURE_CODEC_WORK");
        }
        this.codecWorkUnits = codecWorkUnits;
        this.codecLimitsRootSha256 = root(codecLimitsRootSha256);
    }

    public String viewpointSetRootSha256() { return viewpointSetRootSha256; }
    public String viewpointArtifactSha256() { return viewpointArtifactSha256; }
    public String accessSetRootSha256() { return accessSetRootSha256; }
    public String accessArtifactSha256() { return accessArtifactSha256; }
    public String accessTopologyRootSha256() { return accessTopologyRootSha256; }
    public String viewpointTopologyRootSha256() { return viewpointTopologyRootSha256; }
    public String referenceSetRootSha256() { return referenceSetRootSha256; }
    public String graphRootSha256() { return graphRootSha256; }
    public String engineeringRootSha256() { return engineeringRootSha256; }
    public ViewpointAccessStructureLimits structureLimits() { return structureLimits; }
    public ViewpointAccessStructureReceipt structureReceipt() { return structureReceipt; }

    public List<DecodedViewpointAccessStructureUnit> units() { return units; }
    public List<DecodedViewpointAccessStructureChunk> chunks() { return chunks; }

    /**
     * A null id throws, and an unknown id yields an empty Optional.
     */
    public Optional<DecodedViewpointAccessStructureUnit> unit(String viewpointId) {
        return Optional.ofNullable(unitsById.get(
                Objects.requireNonNull(viewpointId, "viewpointId")));
    }

    /**
     * The Address constructor validates the dimension and the chunk before the map lookup.
     */
    public Optional<DecodedViewpointAccessStructureChunk> slice(
            String dimension, ChunkKey chunk) {
        return Optional.ofNullable(chunksByAddress.get(new Address(dimension, chunk)));
    }

    /**
     * A cell with no active claims yields an empty list, not null.
     */
    public List<ViewpointAccessStructureClaim> claimsAt(RoadPosition position) {
        return claimsByPosition.getOrDefault(
                Objects.requireNonNull(position, "position"), List.of());
    }

    /**
     * An unknown viewpoint yields an empty list; a known one yields the unit's own list.
     */
    public List<ViewpointAccessStructureClaim> sourceClaims(String viewpointId) {
        DecodedViewpointAccessStructureUnit unit =
                unitsById.get(Objects.requireNonNull(viewpointId, "viewpointId"));
        return unit == null ? List.of() : unit.sourceClaims();
    }

    public List<ViewpointAccessStructureClaim> sourceClaimsInChunk(
            String dimension, ChunkKey chunk) {
        return sourceClaimsByChunk.getOrDefault(new Address(dimension, chunk), List.of());
    }

    public int unitCount() { return units.size(); }
    public int chunkCount() { return chunks.size(); }
    /**
     * These counts come from the receipt, which the constructor has proven equal to the recomputed
     * tallies.
     */
    public int sourceClaimCount() { return structureReceipt.sourceClaims(); }
    public int activeClaimCount() { return structureReceipt.activeClaims(); }
    public int transitionResolutionCount() { return structureReceipt.transitionResolutions(); }
    public int uniqueCellCount() { return structureReceipt.uniqueCells(); }
    public String planRootSha256() { return planRootSha256; }
    public String sidecarRootSha256() { return sidecarRootSha256; }
    /**
     * This is an alias for the sidecar root, not the plan root; matches compares planRootSha256
     * with plan.rootSha256().
     */
    public String rootSha256() { return sidecarRootSha256; }
    public String artifactSha256() { return artifactSha256; }
    public long codecWorkUnits() { return codecWorkUnits; }
    public String codecLimitsRootSha256() { return codecLimitsRootSha256; }

    /**
     * The cheap root and count comparisons run first, then each unit and chunk is compared against
     * the plan. Any mismatch returns false; only a null plan throws.
     */
    public boolean matches(ViewpointAccessStructurePlan plan) {
        Objects.requireNonNull(plan, "plan");
        if (!planRootSha256.equals(plan.rootSha256())
                || sourceClaimCount() != plan.sourceClaimCount()
                || activeClaimCount() != plan.claimCount()
                || unitCount() != plan.unitCount() || chunkCount() != plan.chunkCount()) {
            return false;
        }
        for (DecodedViewpointAccessStructureUnit unit : units) {
            // Each decoded unit must exist in the plan with an equal root and equal source claims,
            // in the same order.
            ViewpointAccessStructureUnit expected = plan.unit(unit.viewpointId()).orElse(null);
            if (expected == null || !unit.rootSha256().equals(expected.rootSha256())
                    || !unit.sourceClaims().equals(plan.sourceClaims(unit.viewpointId()))) {
                return false;
            }
        }
        for (DecodedViewpointAccessStructureChunk chunk : chunks) {
            ViewpointAccessStructureChunk expected = plan.slice(
                    chunk.dimension(), chunk.chunk()).orElse(null);
            // Chunk claims are compared as ordered lists, so the same claims in a different order
            // count as a mismatch.
            if (expected == null || !chunk.rootSha256().equals(expected.rootSha256())
                    || !chunk.claims().equals(expected.claims())) {
                return false;
            }
        }
        return true;
    }

    /**
     * These flags are fixed constants. The two true ones reflect the constructor's checks, and no
     * gate here ever reports true.
     */
    public boolean canonicalArtifactVerified() { return true; }
    public boolean expectedRootsMatched() { return true; }
    public boolean sourceAuthenticated() { return false; }
    public boolean transitionSafetyAuthenticated() { return false; }
    public boolean descriptive() { return true; }
    public boolean vanillaStructureRegistered() { return false; }
    public boolean citiesOwnershipAuthenticated() { return false; }
    public boolean runtimeWorldIdentityVerified() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean publicationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    /**
     * The hash covers the domain string, a leading 1L, the plan root and three counters, then the
     * unit count and unit roots, then the chunk count and chunk roots. The count prefixes keep the
     * unit and chunk runs apart.
     */
    static String calculateSidecarRoot(
            String planRootSha256,
            List<DecodedViewpointAccessStructureUnit> units,
            List<DecodedViewpointAccessStructureChunk> chunks,
            int sourceClaims,
            int activeClaims,
            int transitionResolutions) {
        CanonicalSha256 writer = new CanonicalSha256(
                "dtc-road-network:viewpoint-access-structure-sidecar-index:v1")
                .put(1L).put(planRootSha256).put(sourceClaims).put(activeClaims)
                .put(transitionResolutions).put(units.size());
        units.forEach(unit -> writer.put(unit.rootSha256()));
        writer.put(chunks.size());
        chunks.forEach(chunk -> writer.put(chunk.rootSha256()));
        return writer.finish();
    }

    /**
     * This uses the same length-prefixed layout over the nine upstream roots and the unit and
     * chunk roots, closed by the limits and receipt roots.
     */
    private String calculatePlanRoot() {
        CanonicalSha256 writer = new CanonicalSha256(
                "dtc-road-network:viewpoint-access-structure-plan:v1")
                .put(viewpointSetRootSha256)
                .put(viewpointArtifactSha256)
                .put(accessSetRootSha256)
                .put(accessArtifactSha256)
                .put(accessTopologyRootSha256)
                .put(viewpointTopologyRootSha256)
                .put(referenceSetRootSha256)
                .put(graphRootSha256)
                .put(engineeringRootSha256)
                .put(units.size());
        units.forEach(unit -> writer.put(unit.rootSha256()));
        writer.put(chunks.size());
        chunks.forEach(chunk -> writer.put(chunk.rootSha256()));
        return writer.put(structureLimits.rootSha256())
                .put(structureReceipt.rootSha256()).finish();
    }

    /**
     * Validates the form only and returns the same string; it is used for every root parameter.
     */
    private static String root(String sha256) {
        if (!CanonicalSha256.isSha256(sha256)) {
            throw new IllegalArgumentException("INVALID_DECODED_STRUCTURE_ROOT");
        }
        return sha256;
    }
}
