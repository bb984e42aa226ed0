/*
 * Holds a decoded physical shape plan and, while constructing it, checks everything it claims
 * against the access structure plan it was decoded from. The constructor first checks the format
 * of each root and compares the five structure and access roots with the structure. It then
 * cross-checks the two embedded receipts against their limits and the structure's counts, and
 * walks the intents in strict ascending order, counting kinds and collecting claims. Finally it
 * groups intents into per-dimension chunks, recomputes the physical plan, shape plan and sidecar
 * roots, and compares each with the supplied value, throwing IllegalArgumentException on any
 * disagreement. Afterwards the object is read-only: lookups go through unmodifiable maps, matches
 * compares it with a live plan, and fixed boolean methods report which guarantees it carries.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.shape;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.ViewpointPhysicalIntentLimits;
import com.ixnovik.roadnetwork.viewpoint.physical.ViewpointPhysicalIntentReceipt;
import com.ixnovik.roadnetwork.viewpoint.structure.DecodedViewpointAccessStructureChunk;
import com.ixnovik.roadnetwork.viewpoint.structure.DecodedViewpointAccessStructurePlan;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessStructureClaim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/** Decoded, root-verified physical shape plan; purely descriptive and authorizes nothing. */
public final class DecodedViewpointPhysicalShapePlan {
    /**
     * Key for grouping and looking up chunks. Ordering by dimension string first and chunk key
     * second gives the TreeMaps, and so the chunks list, a fixed order that the root calculations
     * depend on.
     */
    private record Address(String dimension, ChunkKey chunk) implements Comparable<Address> {
        private Address {
            // The dimension must be lowercase, at most 256 characters, and split by exactly one
            // colon into two non-empty parts, e.g. "abc:def/g"; uppercase or a missing colon is
            // rejected. This also runs for slice lookups, so a malformed dimension passed to slice
            // throws rather than returning empty.
            if (dimension == null || dimension.length() > 256
                    || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
                throw new IllegalArgumentException(
                        "INVALID_DECODED_VIEWPOINT_SHAPE_DIMENSION");
            Objects.requireNonNull(chunk, "chunk");
        }
        @Override public int compareTo(Address other) {
            int c = dimension.compareTo(other.dimension);
            return c != 0 ? c : chunk.compareTo(other.chunk);
        }
    }

    /**
     * Kept by reference; issuedFor compares it by identity, so only this very instance counts as
     * the issuing structure.
     */
    private final DecodedViewpointAccessStructurePlan sourceStructureSidecar;
    private final String physicalPlanRootSha256;
    private final ViewpointPhysicalIntentLimits physicalLimits;
    private final ViewpointPhysicalIntentReceipt physicalReceipt;
    private final String structurePlanRootSha256;
    private final String structureSidecarRootSha256;
    private final String structureArtifactSha256;
    private final String accessSetRootSha256;
    private final String accessArtifactSha256;
    private final ViewpointPhysicalShapeLimits shapeLimits;
    private final ViewpointPhysicalShapeReceipt shapeReceipt;
    private final List<DecodedViewpointPhysicalShapeIntent> intents;
    private final List<DecodedViewpointPhysicalShapeChunk> chunks;
    /**
     * Each position appears once, because the constructor rejects a second intent at the same
     * position through putIfAbsent.
     */
    private final Map<RoadPosition, DecodedViewpointPhysicalShapeIntent> intentsByPosition;
    private final Map<Address, DecodedViewpointPhysicalShapeChunk> chunksByAddress;
    /**
     * Number of distinct source claims across all intents; the constructor requires it to equal
     * the source claim union of the structure's units.
     */
    private final int sourceShapeCount;
    private final int activeReferenceCount;
    private final int transitionCount;
    private final int guardProfileCount;
    private final String planRootSha256;
    private final String sidecarRootSha256;
    private final String artifactSha256;
    /**
     * Always positive; the constructor rejects zero or negative values.
     */
    private final long codecWorkUnits;
    private final String codecLimitsRootSha256;

    /**
     * Package-private, so instances come only from code in this package. Every check runs before
     * the object escapes: a failure throws IllegalArgumentException, or NullPointerException for
     * null arguments, and no partial object is returned.
     */
    DecodedViewpointPhysicalShapePlan(DecodedViewpointAccessStructurePlan structure,
            String physicalRoot, ViewpointPhysicalIntentLimits pLimits,
            ViewpointPhysicalIntentReceipt pReceipt, String structureRoot,
            String sRoot, String aRoot, String accessRoot, String accessArtifact,
            ViewpointPhysicalShapeLimits sLimits, ViewpointPhysicalShapeReceipt sReceipt,
            List<DecodedViewpointPhysicalShapeIntent> rawIntents, int chunkCount,
            int sourceCount, int activeCount, int transitionCount,
            int profileCount, String planRoot, String sidecarRoot,
            String artifactRoot, long codecUnits, String codecLimitsRoot) {
        // These assignments must come before validateEmbeddedReceipts and the root recomputations,
        // which read the fields rather than the parameters.
        sourceStructureSidecar = Objects.requireNonNull(
                structure, "sourceStructureSidecar");
        this.physicalPlanRootSha256 = requireRoot(
                physicalRoot, "physicalPlanRootSha256");
        this.physicalLimits = Objects.requireNonNull(
                pLimits, "physicalLimits");
        this.physicalReceipt = Objects.requireNonNull(
                pReceipt, "physicalReceipt");
        this.structurePlanRootSha256 = requireRoot(
                structureRoot, "structurePlanRootSha256");
        this.structureSidecarRootSha256 = requireRoot(
                sRoot, "structureSidecarRootSha256");
        this.structureArtifactSha256 = requireRoot(
                aRoot, "structureArtifactSha256");
        this.accessSetRootSha256 = requireRoot(
                accessRoot, "accessSetRootSha256");
        this.accessArtifactSha256 = requireRoot(
                accessArtifact, "accessArtifactSha256");
        this.shapeLimits = Objects.requireNonNull(sLimits, "shapeLimits");
        this.shapeReceipt = Objects.requireNonNull(sReceipt, "shapeReceipt");
        // The five supplied structure and access roots must equal what the structure plan itself
        // reports, so a plan decoded against a different structure fails here before any intent is
        // examined.
        requireEqual(structurePlanRootSha256, structure.planRootSha256(),
                "DECODED_SHAPE_STRUCTURE_PLAN_ROOT_MISMATCH");
        requireEqual(structureSidecarRootSha256, structure.sidecarRootSha256(),
                "DECODED_SHAPE_STRUCTURE_SIDECAR_ROOT_MISMATCH");
        requireEqual(structureArtifactSha256, structure.artifactSha256(),
                "DECODED_SHAPE_STRUCTURE_ARTIFACT_ROOT_MISMATCH");
        requireEqual(accessSetRootSha256, structure.accessSetRootSha256(),
                "DECODED_SHAPE_ACCESS_SET_ROOT_MISMATCH");
        requireEqual(accessArtifactSha256, structure.accessArtifactSha256(),
                "DECODED_SHAPE_ACCESS_ARTIFACT_ROOT_MISMATCH");
        // Receipt counts and limits are checked before the intent loop, so inputs over a limit are
        // rejected without iterating the intents.
        validateEmbeddedReceipts();

        // Copy of the caller's list in the order given; the loop below only verifies that order
        // and never sorts.
        ArrayList<DecodedViewpointPhysicalShapeIntent> canonical =
                new ArrayList<>(Objects.requireNonNull(rawIntents, "intents"));
        HashMap<RoadPosition, DecodedViewpointPhysicalShapeIntent> byPosition =
                new HashMap<>();
        HashSet<ViewpointAccessStructureClaim> sourceClaims = new HashSet<>();
        HashSet<ViewpointAccessStructureClaim> activeClaims = new HashSet<>();
        DecodedViewpointPhysicalShapeIntent previous = null;
        int transitions = 0;
        int profiles = 0;
        int exact = 0;
        int reservationOnly = 0;
        int ramps = 0;
        int merges = 0;
        int mixed = 0;
        for (DecodedViewpointPhysicalShapeIntent candidate : canonical) {
            DecodedViewpointPhysicalShapeIntent intent = Objects.requireNonNull(
                    candidate, "intent");
            // One condition covers four faults: an order that is not strictly ascending (an equal
            // neighbour counts as a duplicate), an intent carrying another physical plan root, one
            // carrying another structure plan root, or a second intent at a position already seen.
            // Since putIfAbsent comes last in the chain, it only records intents that passed the
            // other checks.
            if ((previous != null && previous.compareTo(intent) >= 0)
                    || !physicalPlanRootSha256.equals(intent.physicalPlanRootSha256())
                    || !structurePlanRootSha256.equals(
                            intent.structurePlanRootSha256())
                    || byPosition.putIfAbsent(intent.position(), intent) != null)
                throw new IllegalArgumentException(
                        "NON_CANONICAL_DECODED_VIEWPOINT_SHAPE_INTENTS");
            // A claim may appear in at most one intent's source claims; the set also serves as the
            // union compared later with the structure's claims.
            for (ViewpointAccessStructureClaim claim : intent.sourceClaims())
                if (!sourceClaims.add(claim))
                    throw new IllegalArgumentException(
                            "DUPLICATE_DECODED_VIEWPOINT_SOURCE_PROVENANCE");
            for (ViewpointAccessStructureClaim claim : intent.activeClaims())
                if (!activeClaims.add(claim))
                    throw new IllegalArgumentException(
                            "DUPLICATE_DECODED_VIEWPOINT_ACTIVE_PROVENANCE");
            // addExact turns any int overflow into ArithmeticException instead of wrapping; each
            // counter grows by at most one per intent.
            transitions = Math.addExact(transitions,
                    intent.transitionResolution().isPresent() ? 1 : 0);
            profiles = Math.addExact(profiles,
                    intent.guardProfile().isPresent() ? 1 : 0);
            exact = Math.addExact(exact, intent.kind().exactFormResolved() ? 1 : 0);
            reservationOnly = Math.addExact(reservationOnly,
                    intent.kind().reservationOnly() ? 1 : 0);
            ramps = Math.addExact(ramps, intent.kind()
                    == ViewpointPhysicalShapeKind.UNRESOLVED_PEDESTRIAN_RAMP ? 1 : 0);
            merges = Math.addExact(merges, intent.kind()
                    == ViewpointPhysicalShapeKind.UNRESOLVED_MERGE ? 1 : 0);
            mixed = Math.addExact(mixed, intent.semanticKind()
                    .unresolvedMixedPhysicalState() ? 1 : 0);
            previous = intent;
        }
        // List and map are fixed here, and later reads see only these unmodifiable views.
        this.intents = List.copyOf(canonical);
        this.intentsByPosition = Collections.unmodifiableMap(byPosition);
        this.sourceShapeCount = sourceClaims.size();
        this.activeReferenceCount = activeClaims.size();
        this.transitionCount = transitions;
        this.guardProfileCount = profiles;
        // Structure source claims come from its units and active claims from its chunks, so the
        // comparison below requires the intents to cover exactly the same claims, none missing and
        // none extra.
        Set<ViewpointAccessStructureClaim> structureClaims = structure.units()
                .stream().flatMap(unit -> unit.sourceClaims().stream())
                .collect(Collectors.toSet());
        Set<ViewpointAccessStructureClaim> structureActive = structure.chunks()
                .stream().flatMap(chunk -> chunk.claims().stream())
                .collect(Collectors.toSet());
        // Each count derived from the intents must agree with the constructor argument and the
        // receipts. For example, with 10 intents of which 3 carry a transition resolution,
        // transitionCount must be 3, both receipts must report 10 intents and the structure 10
        // unique cells.
        if (!sourceClaims.equals(structureClaims)
                || !activeClaims.equals(structureActive)
                || sourceShapeCount != sourceCount
                || activeReferenceCount != activeCount
                || this.transitionCount != transitionCount
                || guardProfileCount != profileCount
                || this.intents.size() != shapeReceipt.outputIntents()
                || this.intents.size() != physicalReceipt.intentsCompiled()
                || byPosition.keySet().size() != structure.uniqueCellCount()
                || exact != shapeReceipt.exactForms()
                || reservationOnly != shapeReceipt.reservationOnly()
                || ramps != shapeReceipt.unresolvedRamps()
                || merges != shapeReceipt.unresolvedMerges()
                || mixed != physicalReceipt.unresolvedMixedIntents())
            throw new IllegalArgumentException(
                    "DECODED_VIEWPOINT_SHAPE_BIJECTION_MISMATCH");

        // Keyed by Address so groups come out sorted by dimension, then chunk. Intents inside a
        // group keep their canonical order because they are appended while iterating this.intents.
        TreeMap<Address, ArrayList<DecodedViewpointPhysicalShapeIntent>> grouped =
                new TreeMap<>();
        for (DecodedViewpointPhysicalShapeIntent intent : this.intents) {
            RoadPosition position = intent.position();
            Address address = new Address(position.dimension(), ChunkKey.containing(
                    position.x(), position.z()));
            ArrayList<DecodedViewpointPhysicalShapeIntent> values =
                    grouped.computeIfAbsent(address, ignored -> new ArrayList<>());
            // Size is checked before adding, so a chunk holds at most the smaller of the two
            // per-chunk limits: with a limit of 4, the fifth intent for the same chunk finds size
            // 4 and throws.
            if (values.size() >= shapeLimits.maxIntentsPerChunk()
                    || values.size() >= physicalLimits.maxIntentsPerChunk())
                throw new IllegalArgumentException(
                        "DECODED_VIEWPOINT_SHAPE_PER_CHUNK_LIMIT");
            values.add(intent);
        }
        ArrayList<DecodedViewpointPhysicalShapeChunk> builtChunks =
                new ArrayList<>(grouped.size());
        TreeMap<Address, DecodedViewpointPhysicalShapeChunk> addressed =
                new TreeMap<>();
        // TreeMap iteration runs in key order, so builtChunks and chunksByAddress agree on order.
        grouped.forEach((address, values) -> {
            DecodedViewpointPhysicalShapeChunk chunk =
                    new DecodedViewpointPhysicalShapeChunk(
                    address.dimension(), address.chunk(), values);
            builtChunks.add(chunk);
            addressed.put(address, chunk);
        });
        this.chunks = List.copyOf(builtChunks);
        this.chunksByAddress = Collections.unmodifiableMap(addressed);
        // Chunk count must match the argument and both receipts; validateEmbeddedReceipts already
        // tied the receipts' chunk counts to the structure's chunk count.
        if (this.chunks.size() != chunkCount
                || this.chunks.size() != shapeReceipt.outputChunks()
                || this.chunks.size() != physicalReceipt.outputChunks())
            throw new IllegalArgumentException(
                    "DECODED_VIEWPOINT_SHAPE_CHUNK_MISMATCH");
        // Must run after this.chunks is set, since the recomputation walks the chunks; it requires
        // the decoded intents to reproduce the physical plan root they claim.
        requireEqual(calculatePhysicalPlanRoot(), physicalPlanRootSha256,
                "DECODED_VIEWPOINT_PHYSICAL_PLAN_ROOT_MISMATCH");
        // Plan root also depends on this.chunks and on physicalPlanRootSha256, which the previous
        // step confirmed.
        this.planRootSha256 = calculatePlanRoot();
        requireEqual(planRootSha256, requireRoot(planRoot, "shapePlanRootSha256"),
                "DECODED_VIEWPOINT_SHAPE_PLAN_ROOT_MISMATCH");
        // Sidecar root binds the new plan root with the physical plan root, the structure sidecar
        // and artifact roots, the physical limits and receipt roots, the four counts and every
        // intent and chunk root.
        this.sidecarRootSha256 = calculateSidecarRoot(planRootSha256,
                physicalPlanRootSha256, structureSidecarRootSha256,
                structureArtifactSha256, physicalLimits.rootSha256(),
                physicalReceipt.rootSha256(), this.intents, this.chunks,
                sourceShapeCount, activeReferenceCount, this.transitionCount,
                guardProfileCount);
        requireEqual(sidecarRootSha256, requireRoot(sidecarRoot, "shapeSidecarRootSha256"),
                "DECODED_VIEWPOINT_SHAPE_SIDECAR_ROOT_MISMATCH");
        // Only its SHA-256 form is checked; no digest computed here is compared with it.
        this.artifactSha256 = requireRoot(artifactRoot, "artifactSha256");
        if (codecUnits <= 0)
            throw new IllegalArgumentException(
                    "INVALID_DECODED_VIEWPOINT_CODEC_WORK");
        this.codecWorkUnits = codecUnits;
        this.codecLimitsRootSha256 = requireRoot(
                codecLimitsRoot, "codecLimitsRootSha256");
    }

    public DecodedViewpointAccessStructurePlan sourceStructureSidecar() {
        return sourceStructureSidecar; }
    public String physicalPlanRootSha256() { return physicalPlanRootSha256; }
    public ViewpointPhysicalIntentLimits physicalLimits() { return physicalLimits; }
    public ViewpointPhysicalIntentReceipt physicalReceipt() { return physicalReceipt; }
    public String structurePlanRootSha256() { return structurePlanRootSha256; }
    public String structureSidecarRootSha256() { return structureSidecarRootSha256; }
    public String structureArtifactSha256() { return structureArtifactSha256; }
    public String accessSetRootSha256() { return accessSetRootSha256; }
    public String accessArtifactSha256() { return accessArtifactSha256; }
    public ViewpointPhysicalShapeLimits shapeLimits() { return shapeLimits; }
    public ViewpointPhysicalShapeReceipt shapeReceipt() { return shapeReceipt; }
    public List<DecodedViewpointPhysicalShapeIntent> intents() { return intents; }
    public List<DecodedViewpointPhysicalShapeChunk> chunks() { return chunks; }
    public int intentCount() { return intents.size(); }
    public int chunkCount() { return chunks.size(); }
    public int sourceShapeCount() { return sourceShapeCount; }
    public int activeReferenceCount() { return activeReferenceCount; }
    public int transitionCount() { return transitionCount; }
    public int guardProfileCount() { return guardProfileCount; }
    public String planRootSha256() { return planRootSha256; }
    public String sidecarRootSha256() { return sidecarRootSha256; }
    /**
     * Returns the sidecar root, not planRootSha256.
     */
    public String rootSha256() { return sidecarRootSha256; }
    public String artifactSha256() { return artifactSha256; }
    public long codecWorkUnits() { return codecWorkUnits; }
    public String codecLimitsRootSha256() { return codecLimitsRootSha256; }

    /**
     * A null position throws NullPointerException; a position without an intent yields an empty
     * Optional.
     */
    public Optional<DecodedViewpointPhysicalShapeIntent> intentAt(
            RoadPosition position) {
        return Optional.ofNullable(intentsByPosition.get(Objects.requireNonNull(
                position, "position")));
    }
    /**
     * Building the Address validates the arguments, so an invalid dimension throws
     * IllegalArgumentException and a null chunk throws NullPointerException instead of yielding
     * empty.
     */
    public Optional<DecodedViewpointPhysicalShapeChunk> slice(
            String dimension, ChunkKey chunk) {
        return Optional.ofNullable(chunksByAddress.get(
                new Address(dimension, chunk)));
    }

    /**
     * Requires the very same structure instance and rechecks its plan, sidecar and artifact roots;
     * an equal but separately decoded structure returns false.
     */
    public boolean issuedFor(DecodedViewpointAccessStructurePlan structure) {
        return sourceStructureSidecar == Objects.requireNonNull(
                structure, "structureSidecar")
                && structurePlanRootSha256.equals(structure.planRootSha256())
                && structureSidecarRootSha256.equals(
                        structure.sidecarRootSha256())
                && structureArtifactSha256.equals(structure.artifactSha256());
    }

    /**
     * Header fields are compared first so most mismatches return early; the live plan's rootSha256
     * is compared with this planRootSha256.
     */
    public boolean matches(ViewpointPhysicalShapePlan live) {
        Objects.requireNonNull(live, "live");
        if (!physicalPlanRootSha256.equals(live.physicalPlanRootSha256())
                || !structurePlanRootSha256.equals(live.structurePlanRootSha256())
                || !accessSetRootSha256.equals(live.accessSetRootSha256())
                || !accessArtifactSha256.equals(live.accessArtifactSha256())
                || !shapeLimits.equals(live.limits())
                || !shapeReceipt.equals(live.receipt())
                || !planRootSha256.equals(live.rootSha256())
                || intents.size() != live.intentCount()
                || chunks.size() != live.chunkCount()) return false;
        // Each intent is looked up in the live plan by its position and each chunk by its
        // dimension and chunk key, and the result is passed to that element's matches, as null
        // when the live plan has no entry there.
        for (DecodedViewpointPhysicalShapeIntent intent : intents)
            if (!intent.matches(live.intentAt(intent.position()).orElse(null)))
                return false;
        for (DecodedViewpointPhysicalShapeChunk chunk : chunks)
            if (!chunk.matches(live.slice(chunk.dimension(), chunk.chunk())
                    .orElse(null))) return false;
        return true;
    }

    /**
     * Fixed answers that ignore state: canonicalArtifactVerified, expectedRootsMatched and
     * descriptive return true, and every other method in this group returns false.
     */
    public boolean canonicalArtifactVerified() { return true; }
    public boolean expectedRootsMatched() { return true; }
    public boolean sourceAuthenticated() { return false; }
    public boolean transitionSafetyAuthenticated() { return false; }
    public boolean descriptive() { return true; }
    public boolean exactBlockStatesResolved() { return false; }
    public boolean exactWritesResolved() { return false; }
    public boolean vehicleDriveabilityVerified() { return false; }
    public boolean runtimeVehicleCapabilityVerified() { return false; }
    public boolean coreIntegrated() { return false; }
    public boolean vanillaStructureRegistered() { return false; }
    public boolean citiesOwnershipAuthenticated() { return false; }
    public boolean runtimeWorldIdentityVerified() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean publicationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    /**
     * Static and package-private, so code in this package can compute the same digest without an
     * instance. The order of puts is part of the digest: a version number, six roots, four counts,
     * then the intent count and each intent root, then the chunk count and each chunk root.
     * Reordering any of them changes the result.
     */
    static String calculateSidecarRoot(String planRoot,
            String physicalPlanRoot, String structureSidecarRoot,
            String structureArtifactRoot, String physicalLimitsRoot,
            String physicalReceiptRoot,
            List<DecodedViewpointPhysicalShapeIntent> intents,
            List<DecodedViewpointPhysicalShapeChunk> chunks,
            int sourceCount, int activeCount, int transitionCount,
            int profileCount) {
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:viewpoint-physical-shape-sidecar-index:v1")
                .put(1L).put(planRoot).put(physicalPlanRoot)
                .put(structureSidecarRoot).put(structureArtifactRoot)
                .put(physicalLimitsRoot).put(physicalReceiptRoot)
                .put(sourceCount).put(activeCount).put(transitionCount)
                .put(profileCount).put(intents.size());
        intents.forEach(value -> sha.put(value.rootSha256()));
        sha.put(chunks.size());
        chunks.forEach(value -> sha.put(value.rootSha256()));
        return sha.finish();
    }

    /**
     * Reads fields assigned earlier in the constructor. It ties the physical receipt to its limits
     * root and the structure's counts, and the shape receipt to its limits root, the physical
     * receipt and the structure. Each receipt's work units must equal its reserved work units, and
     * every counted quantity must stay within its limit.
     */
    private void validateEmbeddedReceipts() {
        if (!physicalReceipt.limitsRootSha256().equals(physicalLimits.rootSha256())
                || physicalReceipt.inputUnits()
                        != sourceStructureSidecar.unitCount()
                || physicalReceipt.inputSourceClaims()
                        != sourceStructureSidecar.sourceClaimCount()
                || physicalReceipt.inputActiveClaims()
                        != sourceStructureSidecar.activeClaimCount()
                || physicalReceipt.inputUniqueCells()
                        != sourceStructureSidecar.uniqueCellCount()
                || physicalReceipt.inputTransitions()
                        != sourceStructureSidecar.transitionResolutionCount()
                || physicalReceipt.inputChunks()
                        != sourceStructureSidecar.chunkCount()
                || physicalReceipt.sourceClaimsAttested()
                        != sourceStructureSidecar.sourceClaimCount()
                || physicalReceipt.intentsCompiled()
                        != sourceStructureSidecar.uniqueCellCount()
                || physicalReceipt.transitionIntents()
                        != sourceStructureSidecar.transitionResolutionCount()
                || physicalReceipt.outputChunks()
                        != sourceStructureSidecar.chunkCount()
                || physicalReceipt.workUnits()
                        != physicalReceipt.reservedWorkUnits()
                || physicalReceipt.inputUnits() > physicalLimits.maxUnits()
                || physicalReceipt.inputSourceClaims()
                        > physicalLimits.maxSourceClaims()
                || physicalReceipt.inputActiveClaims()
                        > physicalLimits.maxActiveClaims()
                || physicalReceipt.inputUniqueCells()
                        > physicalLimits.maxUniqueCells()
                || physicalReceipt.inputTransitions()
                        > physicalLimits.maxTransitions()
                || physicalReceipt.inputChunks()
                        > physicalLimits.maxChunks()
                || physicalReceipt.outputChunks()
                        > physicalLimits.maxChunks()
                || physicalReceipt.reservedWorkUnits()
                        > physicalLimits.maxWorkUnits()
                || physicalReceipt.workUnits()
                        > physicalLimits.maxWorkUnits()
                || !shapeReceipt.limitsRootSha256().equals(shapeLimits.rootSha256())
                || shapeReceipt.inputIntents()
                        != physicalReceipt.intentsCompiled()
                || shapeReceipt.inputSourceClaims()
                        != sourceStructureSidecar.sourceClaimCount()
                || shapeReceipt.inputActiveClaims()
                        != sourceStructureSidecar.activeClaimCount()
                || shapeReceipt.inputTransitions()
                        != sourceStructureSidecar.transitionResolutionCount()
                || shapeReceipt.inputChunks()
                        != physicalReceipt.outputChunks()
                || shapeReceipt.accessPlans()
                        != sourceStructureSidecar.structureReceipt()
                        .decodedAccessPlans()
                || shapeReceipt.sourceClaimsAttested()
                        != sourceStructureSidecar.sourceClaimCount()
                || shapeReceipt.activeClaimsAttested()
                        != sourceStructureSidecar.activeClaimCount()
                || shapeReceipt.transitionIntents()
                        != sourceStructureSidecar.transitionResolutionCount()
                || shapeReceipt.outputIntents()
                        != sourceStructureSidecar.uniqueCellCount()
                || shapeReceipt.outputChunks()
                        != sourceStructureSidecar.chunkCount()
                || shapeReceipt.workUnits()
                        != shapeReceipt.reservedWorkUnits()
                || shapeReceipt.inputIntents()
                        > shapeLimits.maxInputIntents()
                || shapeReceipt.inputSourceClaims()
                        > shapeLimits.maxSourceClaims()
                || shapeReceipt.inputActiveClaims()
                        > shapeLimits.maxActiveClaims()
                || shapeReceipt.inputTransitions()
                        > shapeLimits.maxTransitions()
                || shapeReceipt.accessPlans()
                        > shapeLimits.maxAccessPlans()
                || shapeReceipt.accessCells()
                        > shapeLimits.maxAccessCells()
                || shapeReceipt.inputChunks()
                        > shapeLimits.maxChunks()
                || shapeReceipt.outputChunks()
                        > shapeLimits.maxChunks()
                || shapeReceipt.reservedWorkUnits()
                        > shapeLimits.maxWorkUnits()
                || shapeReceipt.workUnits()
                        > shapeLimits.maxWorkUnits())
            throw new IllegalArgumentException(
                    "DECODED_VIEWPOINT_EMBEDDED_RECEIPT_MISMATCH");
        // This per-chunk limit applies to the structure's chunks, before any shape chunk exists;
        // one chunk with more active claims than allowed rejects the whole plan.
        for (DecodedViewpointAccessStructureChunk chunk
                : sourceStructureSidecar.chunks())
            if (chunk.claimCount() > physicalLimits.maxActiveClaimsPerChunk())
                throw new IllegalArgumentException(
                        "DECODED_VIEWPOINT_PHYSICAL_ACTIVE_CHUNK_LIMIT");
    }

    /**
     * Rebuilds the physical intent plan root from the shape chunks. Chunk order comes from the
     * Address-sorted list, while intents in each chunk are re-sorted by canonical position, then
     * semantic kind, then semantic root, so their list order does not change the result.
     */
    private String calculatePhysicalPlanRoot() {
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:viewpoint-physical-intent-plan:v1")
                .put(structurePlanRootSha256).put(false).put(false)
                .put(chunks.size());
        for (DecodedViewpointPhysicalShapeChunk chunk : chunks) {
            CanonicalSha256 chunkSha = new CanonicalSha256(
                    "dtc-road-network:viewpoint-physical-intent-chunk:v1")
                    .put(chunk.dimension()).put(chunk.chunk().x())
                    .put(chunk.chunk().z()).put(chunk.intents().size());
            chunk.intents().stream().sorted(Comparator.comparing(
                    DecodedViewpointPhysicalShapeIntent::position,
                    RoadPosition.CANONICAL_ORDER).thenComparing(
                            DecodedViewpointPhysicalShapeIntent::semanticKind)
                    .thenComparing(DecodedViewpointPhysicalShapeIntent
                            ::semanticIntentRootSha256)).forEach(intent ->
                    chunkSha.put(intent.semanticIntentRootSha256()));
            sha.put(chunkSha.finish());
        }
        // Limits and receipt roots go in after all chunks, so the same digest covers them.
        return sha.put(physicalLimits.rootSha256())
                .put(physicalReceipt.rootSha256()).finish();
    }

    /**
     * Covers the physical, structure and access roots, each shape chunk root in list order, and
     * the shape limits and receipt roots.
     */
    private String calculatePlanRoot() {
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:viewpoint-physical-shape-plan:v1")
                .put(physicalPlanRootSha256).put(structurePlanRootSha256)
                .put(accessSetRootSha256).put(accessArtifactSha256)
                .put(false).put(false).put(chunks.size());
        chunks.forEach(chunk -> sha.put(chunk.rootSha256()));
        return sha.put(shapeLimits.rootSha256())
                .put(shapeReceipt.rootSha256()).finish();
    }

    /**
     * Returns the value so callers can validate and assign in one expression.
     */
    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value))
            throw new IllegalArgumentException("invalid " + name);
        return value;
    }
    /**
     * A null actual fails equals and throws the given code like any other mismatch.
     */
    private static void requireEqual(String expected, String actual,
            String code) {
        if (!expected.equals(actual))
            throw new IllegalArgumentException(code);
    }
}
