/*
 * Builds an immutable, cross-checked record of viewpoint access structure claims, organised both
 * by unit (one per viewpoint id) and by chunk slice. The private constructor sorts the supplied
 * units and chunks and indexes them. It checks that each chunk claim belongs to a known unit in
 * the same dimension, rebuilds each unit's source claims from its active claims and transition
 * proof, and requires the receipt's counts to equal what it counted. Only after every check passes
 * does it freeze the lookup maps and hash all inputs into rootSha256. Instances come only from
 * issue, which needs an IssueProof token.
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

/** Immutable descriptive viewpoint-access structure artefact. */
public final class ViewpointAccessStructurePlan {
    /**
     * Nine upstream roots; the constructor requires each to be a SHA-256 string and feeds them, in
     * declaration order, into the plan root.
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
     * Held in natural sort order, so the plan root and iteration do not depend on the order the
     * caller supplied.
     */
    private final List<ViewpointAccessStructureUnit> units;
    private final List<ViewpointAccessStructureChunk> chunks;
    /**
     * Lookup indexes built and validated in the constructor, then wrapped unmodifiable;
     * claimsByPosition holds active claims, the two source maps hold reconstructed source claims.
     */
    private final Map<String, ViewpointAccessStructureUnit> unitsById;
    private final Map<ChunkAddress, ViewpointAccessStructureChunk> chunksByAddress;
    private final Map<RoadPosition, List<ViewpointAccessStructureClaim>> claimsByPosition;
    private final Map<String, List<ViewpointAccessStructureClaim>> sourceClaimsByUnit;
    private final Map<ChunkAddress, List<ViewpointAccessStructureClaim>> sourceClaimsByChunk;
    private final ViewpointAccessStructureLimits limits;
    private final ViewpointAccessStructureReceipt receipt;
    /**
     * Computed last in the constructor, after every other field is assigned.
     */
    private final String rootSha256;

    private ViewpointAccessStructurePlan(IssueProof proof,
                                 String viewpointSetRootSha256,
                                 String viewpointArtifactSha256,
                                 String accessSetRootSha256,
                                 String accessArtifactSha256,
                                 String accessTopologyRootSha256,
                                 String viewpointTopologyRootSha256,
                                 String referenceSetRootSha256,
                                 String graphRootSha256,
                                 String engineeringRootSha256,
                                 List<ViewpointAccessStructureUnit> units,
                                 List<ViewpointAccessStructureChunk> chunks,
                                 ViewpointAccessStructureLimits limits,
                                 ViewpointAccessStructureReceipt receipt) {
        // The proof is only checked for presence; because IssueProof is sealed, only the
        // compiler's proof type can reach here.
        Objects.requireNonNull(proof, "proof");
        this.viewpointSetRootSha256 = root(viewpointSetRootSha256);
        this.viewpointArtifactSha256 = root(viewpointArtifactSha256);
        this.accessSetRootSha256 = root(accessSetRootSha256);
        this.accessArtifactSha256 = root(accessArtifactSha256);
        this.accessTopologyRootSha256 = root(accessTopologyRootSha256);
        this.viewpointTopologyRootSha256 = root(viewpointTopologyRootSha256);
        this.referenceSetRootSha256 = root(referenceSetRootSha256);
        this.graphRootSha256 = root(graphRootSha256);
        this.engineeringRootSha256 = root(engineeringRootSha256);
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // Limits and receipt must describe the same budget: the receipt carries the root of the
        // limits it was produced under.
        if (!receipt.limitsRootSha256().equals(limits.rootSha256())) {
            throw new IllegalArgumentException("viewpoint structure limit root mismatch");
        }
        // Stream.sorted needs the elements to be Comparable, and toList returns an unmodifiable
        // list.
        this.units = Objects.requireNonNull(units, "suppliedUnits").stream().sorted().toList();
        this.chunks = Objects.requireNonNull(chunks, "suppliedChunks").stream().sorted().toList();
        if (this.units.size() != units.size() || this.chunks.size() != chunks.size()) {
            throw new IllegalArgumentException("unstable viewpoint structure collections");
        }

        // Viewpoint ids must be unique across units; the map also serves as the owner lookup for
        // chunk claims below.
        HashMap<String, ViewpointAccessStructureUnit> knownUnits = new HashMap<>();
        for (ViewpointAccessStructureUnit unit : this.units) {
            if (knownUnits.putIfAbsent(unit.viewpointId(), unit) != null) {
                throw new IllegalArgumentException("duplicate viewpoint structure unit");
            }
        }
        // Scratch accumulators for the first pass over chunks; the int counters are totals later
        // compared against the receipt.
        HashMap<ChunkAddress, ViewpointAccessStructureChunk> sliceMap = new HashMap<>();
        HashMap<String, ArrayList<ViewpointAccessStructureClaim>> activeByUnit = new HashMap<>();
        HashMap<String, Set<ChunkKey>> activeChunksByUnit = new HashMap<>();
        HashMap<RoadPosition, ArrayList<ViewpointAccessStructureClaim>> byPosition = new HashMap<>();
        int activeClaims = 0;
        int platform = 0;
        int pedestrian = 0;
        int vehicle = 0;
        int resolutions = 0;
        int clipped = 0;
        for (ViewpointAccessStructureChunk slice : this.chunks) {
            // A chunk is identified by dimension plus chunk key, so the same chunk key may appear
            // once per dimension.
            if (sliceMap.putIfAbsent(new ChunkAddress(slice.dimension(), slice.chunk()), slice) != null) {
                throw new IllegalArgumentException("duplicate viewpoint structure chunk");
            }
            for (ViewpointAccessStructureClaim claim : slice.claims()) {
                ViewpointAccessStructureUnit owner = knownUnits.get(claim.viewpointId());
                // A claim is rejected if no unit has its viewpoint id, if that unit lives in
                // another dimension, or if the unit's ownsClaim rejects it.
                if (owner == null || !owner.dimension().equals(slice.dimension()) || !owner.ownsClaim(claim)) {
                    throw new IllegalArgumentException("orphan viewpoint claim");
                }
                ArrayList<ViewpointAccessStructureClaim> positionClaims =
                        byPosition.computeIfAbsent(claim.position(), ignored -> new ArrayList<>());
                // At most two active claims may share a position, and both must come from the same
                // viewpoint. For example, claims A, A at one position pass; a third A fails
                // because the size is already 2, and a B after an A fails on the viewpoint check.
                if ((!positionClaims.isEmpty() && !positionClaims.getFirst().viewpointId().equals(claim.viewpointId()))
                        || positionClaims.size() >= 2) {
                    throw new IllegalArgumentException("invalid compound claim occurrence");
                }
                positionClaims.add(claim);
                // Active claims and the distinct chunks they occupy are gathered per viewpoint id
                // for the unit coverage check below.
                activeByUnit.computeIfAbsent(claim.viewpointId(), ignored -> new ArrayList<>()).add(claim);
                activeChunksByUnit.computeIfAbsent(claim.viewpointId(), ignored -> new HashSet<>()).add(slice.chunk());
                activeClaims++;
            }
        }

        HashMap<RoadPosition, String> sourcePositionUnits = new HashMap<>();
        HashMap<String, List<ViewpointAccessStructureClaim>> sourceByUnit = new HashMap<>();
        HashMap<ChunkAddress, ArrayList<ViewpointAccessStructureClaim>> sourceByAddress = new HashMap<>();
        // Second pass, in sorted unit order: each unit's declared counts and roots are checked
        // against what the chunks actually contained.
        for (ViewpointAccessStructureUnit unit : this.units) {
            // A unit with no claims in any chunk gets empty defaults, so it passes only if it
            // declares zero claims, no chunks and the roots of empty claim sets.
            List<ViewpointAccessStructureClaim> active = activeByUnit.getOrDefault(unit.viewpointId(), new ArrayList<>());
            Set<ChunkKey> activeChunks = activeChunksByUnit.getOrDefault(unit.viewpointId(), Set.of());
            List<ViewpointAccessStructureClaim> source =
                    ViewpointAccessStructurePlan.reconstructSourceClaims(unit, active);
            // unit.chunks() must equal the sorted distinct chunk keys its active claims were found
            // in, and both claim-set roots are recomputed through claimSetRoot, so order of
            // discovery does not matter.
            if (unit.claimCount() != active.size() || unit.sourceClaimCount() != source.size()
                    || !unit.chunks().equals(activeChunks.stream().sorted().toList())
                    || !unit.claimSetRootSha256().equals(claimSetRoot(active))
                    || !unit.sourceClaimSetRootSha256().equals(claimSetRoot(source))
                    || !unit.validHandoffOccurrences(active)) {
                throw new IllegalArgumentException("viewpoint structure unit coverage mismatch");
            }
            sourceByUnit.put(unit.viewpointId(), source);
            // addExact throws ArithmeticException if the int total overflows instead of wrapping.
            resolutions = Math.addExact(resolutions, unit.transitionProof().resolutionCount());
            clipped = Math.addExact(clipped, unit.transitionProof().clippedClaimCount());
            for (ViewpointAccessStructureClaim claim : source) {
                if (!unit.ownsClaim(claim)) {
                    throw new IllegalArgumentException("foreign source claim in viewpoint unit");
                }
                // Different units may not put source claims at the same position; repeats within
                // one unit are allowed here.
                String previous = sourcePositionUnits.putIfAbsent(claim.position(), unit.viewpointId());
                if (previous != null && !previous.equals(unit.viewpointId())) {
                    throw new IllegalArgumentException("cross-unit source claim collision");
                }
                // The chunk index key uses the claim's own position dimension and chunk, not the
                // slice it came from, because clipped source claims appear in no slice.
                ChunkAddress address = new ChunkAddress(claim.position().dimension(), claim.chunk());
                sourceByAddress.computeIfAbsent(address, ignored -> new ArrayList<>()).add(claim);
                // Only these three components are counted; a source claim of any other component
                // is indexed but adds to no counter, so it is not part of the sourceClaims total
                // checked below.
                switch (claim.component()) {
                    case PLATFORM -> platform++;
                    case PEDESTRIAN_ACCESS -> pedestrian++;
                    case VEHICLE_ACCESS -> vehicle++;
                    default -> { }
                }
            }
        }
        // Every receipt count must equal a value recomputed here. Selections, references and
        // compiled units all equal the unit count, uniqueCells is the number of distinct active
        // positions, and the recorded work must equal the work reserved.
        if (receipt.submittedSelections() != this.units.size()
                || receipt.submittedReferences() != this.units.size()
                || receipt.unitsCompiled() != this.units.size()
                || receipt.uniqueCells() != byPosition.size()
                || receipt.activeClaims() != activeClaims
                || receipt.sourceClaims() != Math.addExact(platform, Math.addExact(pedestrian, vehicle))
                || receipt.platformClaims() != platform
                || receipt.pedestrianClaims() != pedestrian
                || receipt.vehicleClaims() != vehicle
                || receipt.transitionResolutions() != resolutions
                || receipt.clippedClaims() != clipped
                || receipt.chunksCompiled() != this.chunks.size()
                || receipt.workUnits() != receipt.reservedWorkUnits()) {
            throw new IllegalArgumentException("viewpoint structure receipt mismatch");
        }
        sourceClaimsByUnit = Collections.unmodifiableMap(sourceByUnit);
        Map<ChunkAddress, List<ViewpointAccessStructureClaim>> immutableSourceByAddress = new HashMap<>();
        // Each chunk's source claims are stored sorted, since they were gathered in unit order.
        sourceByAddress.forEach((address, claims) -> immutableSourceByAddress.put(address, claims.stream().sorted().toList()));
        sourceClaimsByChunk = Collections.unmodifiableMap(immutableSourceByAddress);
        this.unitsById = Collections.unmodifiableMap(knownUnits);
        this.chunksByAddress = Collections.unmodifiableMap(sliceMap);
        HashMap<RoadPosition, List<ViewpointAccessStructureClaim>> immutableByPosition = new HashMap<>();
        // Active claims per position keep their discovery order: sorted chunk order, then each
        // slice's claim order.
        byPosition.forEach((position, claims) -> immutableByPosition.put(position, List.copyOf(claims)));
        this.claimsByPosition = Collections.unmodifiableMap(immutableByPosition);
        // Must run last: calculateRoot reads units, chunks, limits and receipt, all assigned
        // above.
        this.rootSha256 = calculateRoot();
    }

    /**
     * Package-private factory; callers outside the package cannot create a plan, and inside it
     * they still need an IssueProof instance.
     */
    static ViewpointAccessStructurePlan issue(IssueProof proof,
                                              String viewpointSetRootSha256,
                                              String viewpointArtifactSha256,
                                              String accessSetRootSha256,
                                              String accessArtifactSha256,
                                              String accessTopologyRootSha256,
                                              String viewpointTopologyRootSha256,
                                              String referenceSetRootSha256,
                                              String graphRootSha256,
                                              String engineeringRootSha256,
                                              List<ViewpointAccessStructureUnit> units,
                                              List<ViewpointAccessStructureChunk> chunks,
                                              ViewpointAccessStructureLimits limits,
                                              ViewpointAccessStructureReceipt receipt) {
        return new ViewpointAccessStructurePlan(proof, viewpointSetRootSha256, viewpointArtifactSha256,
                accessSetRootSha256, accessArtifactSha256, accessTopologyRootSha256, viewpointTopologyRootSha256,
                referenceSetRootSha256, graphRootSha256, engineeringRootSha256, units, chunks, limits, receipt);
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
    public List<ViewpointAccessStructureUnit> units() { return units; }
    public List<ViewpointAccessStructureChunk> chunks() { return chunks; }
    /**
     * A null id throws NullPointerException; an unknown id gives an empty Optional.
     */
    public Optional<ViewpointAccessStructureUnit> unit(String viewpointId) {
        return Optional.ofNullable(unitsById.get(Objects.requireNonNull(viewpointId, "viewpointId")));
    }
    /**
     * Building the ChunkAddress validates the dimension as a resource id and rejects a null chunk,
     * so bad arguments throw rather than return empty.
     */
    public Optional<ViewpointAccessStructureChunk> slice(String dimension, ChunkKey chunk) {
        return Optional.ofNullable(chunksByAddress.get(new ChunkAddress(dimension, chunk)));
    }
    /**
     * Returns the one or two active claims at the position, or an empty list when none.
     */
    public List<ViewpointAccessStructureClaim> claimsAt(RoadPosition position) {
        return claimsByPosition.getOrDefault(Objects.requireNonNull(position, "position"), List.of());
    }
    public List<ViewpointAccessStructureClaim> sourceClaims(String viewpointId) {
        return sourceClaimsByUnit.getOrDefault(Objects.requireNonNull(viewpointId, "viewpointId"), List.of());
    }
    /**
     * Source claims include clipped ones, so this can list claims that are absent from the slice's
     * own claims.
     */
    public List<ViewpointAccessStructureClaim> sourceClaimsInChunk(String dimension, ChunkKey chunk) {
        return sourceClaimsByChunk.getOrDefault(new ChunkAddress(dimension, chunk), List.of());
    }
    public int unitCount() { return units.size(); }
    public int chunkCount() { return chunks.size(); }
    /**
     * Receipt-backed counts; the constructor has already proven they equal the counted values.
     */
    public int claimCount() { return receipt.activeClaims(); }
    public int sourceClaimCount() { return receipt.sourceClaims(); }
    public int uniqueCellCount() { return receipt.uniqueCells(); }
    public ViewpointAccessStructureLimits limits() { return limits; }
    public ViewpointAccessStructureReceipt receipt() { return receipt; }
    public String rootSha256() { return rootSha256; }
    /**
     * Fixed constants, not derived from the plan's contents: the plan is descriptive and grants
     * none of these permissions.
     */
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
     * Hashes a claim set independently of input order: claims are sorted, then the domain tag, the
     * count and each claim's root are hashed in sequence. Putting the count first means an empty
     * set still gives a distinct, well-defined root.
     */
    static String claimSetRoot(List<ViewpointAccessStructureClaim> claims) {
        List<ViewpointAccessStructureClaim> sorted = claims.stream().sorted().toList();
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:viewpoint-access-structure-unit-claims:v1")
                .put(sorted.size());
        sorted.forEach(claim -> sha.put(claim.rootSha256()));
        return sha.finish();
    }

    /**
     * Rebuilds a unit's source claims as its active claims plus every claim the transition proof
     * says was clipped away. Each resolution must list exactly the active claims at its position,
     * compared as sorted lists. For example, active Q = [b] with a resolution at Q whose effective
     * claims are [b] and whose clipped claim is c yields source [b, c] after sorting.
     */
    private static List<ViewpointAccessStructureClaim> reconstructSourceClaims(
            ViewpointAccessStructureUnit unit, List<ViewpointAccessStructureClaim> activeClaims) {
        HashMap<RoadPosition, ArrayList<ViewpointAccessStructureClaim>> active = new HashMap<>();
        for (ViewpointAccessStructureClaim claim : activeClaims) {
            active.computeIfAbsent(claim.position(), ignored -> new ArrayList<>()).add(claim);
        }
        ArrayList<ViewpointAccessStructureClaim> source = new ArrayList<>(activeClaims);
        for (ViewpointAccessTransitionProof.Resolution resolution : unit.transitionProof().resolutions()) {
            // A resolution at a position with no active claims compares against an empty list, so
            // it passes only if its effective claims are also empty.
            if (!active.getOrDefault(resolution.position(), new ArrayList<>()).stream().sorted().toList()
                    .equals(resolution.effectiveClaims().stream().sorted().toList())) {
                throw new IllegalArgumentException("transition resolution coverage mismatch");
            }
            resolution.clippedClaim().ifPresent(claim -> {
                // A clipped claim must not still be active at its position, otherwise it would be
                // counted twice in the source set.
                if (active.getOrDefault(claim.position(), new ArrayList<>()).contains(claim)) {
                    throw new IllegalArgumentException("clipped transition claim is active");
                }
                source.add(claim);
            });
        }
        // Any position holding two active claims must have a resolution, and that resolution must
        // not record a clipped claim, since a clip would have left one.
        for (Map.Entry<RoadPosition, ArrayList<ViewpointAccessStructureClaim>> entry : active.entrySet()) {
            if (entry.getValue().size() > 1 && unit.transitionProof()
                    .resolutionAt(entry.getKey()).orElseThrow(
                            () -> new IllegalArgumentException("unproved compound claim occurrence"))
                    .clippedClaim().isPresent()) {
                throw new IllegalArgumentException("clipping retained duplicate claims");
            }
        }
        return source.stream().sorted().toList();
    }

    private String calculateRoot() {
        // Field order is fixed; list sizes are hashed before their elements so that moving an
        // element between the unit and chunk lists changes the root.
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:viewpoint-access-structure-plan:v1")
                .put(viewpointSetRootSha256).put(viewpointArtifactSha256)
                .put(accessSetRootSha256).put(accessArtifactSha256)
                .put(accessTopologyRootSha256).put(viewpointTopologyRootSha256)
                .put(referenceSetRootSha256).put(graphRootSha256).put(engineeringRootSha256)
                .put(units.size());
        units.forEach(unit -> sha.put(unit.rootSha256()));
        sha.put(chunks.size());
        chunks.forEach(chunk -> sha.put(chunk.rootSha256()));
        return sha.put(limits.rootSha256()).put(receipt.rootSha256()).finish();
    }

    private static String root(String value) {
        // Rejects any string that CanonicalSha256 does not accept as a SHA-256 value, so a plan
        // cannot hold a malformed upstream root.
        if (!CanonicalSha256.isSha256(value)) throw new IllegalArgumentException("invalid viewpoint structure input root");
        return value;
    }

    /**
     * Composite map key; record equality makes two addresses equal when dimension and chunk key
     * are equal, and construction validates both parts.
     */
    private record ChunkAddress(String dimension, ChunkKey chunk) {
        private ChunkAddress {
            ViewpointAccessStructureClaim.requireResourceId(dimension, "dimension");
            Objects.requireNonNull(chunk, "chunk");
        }
    }

    /** Package capability required to issue a plan. */
    sealed interface IssueProof permits ViewpointAccessStructureCompiler.PlanIssueProof {}
}
