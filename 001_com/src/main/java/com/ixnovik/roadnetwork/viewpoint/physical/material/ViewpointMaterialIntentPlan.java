/*
 * Holds the material intents issued for one physical shape plan, grouped into per-chunk slices and
 * checked against that shape plan and a receipt before the plan can exist. The constructor runs
 * only through issue, which needs an IssueProof. It sorts and indexes the chunks, checks every
 * intent against the shape plan's intent at the same position, and tallies the intents by kind. It
 * then requires full coverage and a receipt that agrees, and hashes everything into rootSha256.
 * After that the plan is read-only: lookups go through the two maps, and the boolean flags give
 * fixed answers.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.material;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.ViewpointPhysicalShapeIntent;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.ViewpointPhysicalShapePlan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Issued descriptive material intents.  No block-state names, registry state,
 * NBT, templates, BlockPos targets, or world-write authority are represented.
 */
public final class ViewpointMaterialIntentPlan {

    /**
     * Sealed so that only the compiler's PlanIssueProof type can implement it; because issue and
     * the constructor reject a null proof, a plan can only be built where such a proof value can
     * be made.
     */
    sealed interface IssueProof
        permits ViewpointMaterialIntentCompiler.PlanIssueProof {
    }

    /**
     * Kept by reference because issuedFor tests identity against it, not just hash equality.
     */
    private final ViewpointPhysicalShapePlan sourceShapePlan;
    private final String shapePlanRootSha256;
    private final String physicalPlanRootSha256;
    private final String structurePlanRootSha256;
    private final String accessSetRootSha256;
    private final String accessArtifactSha256;
    private final ViewpointMaterialIntentLimits limits;
    private final ViewpointMaterialIntentReceipt receipt;
    private final List<ViewpointMaterialIntentChunk> chunks;
    private final List<ViewpointMaterialIntent> intents;
    /**
     * A TreeMap keyed by dimension and then chunk; slice reads from it.
     */
    private final Map<ChunkAddress, ViewpointMaterialIntentChunk> chunksByAddress;
    /**
     * Built from a HashMap, so it has no ordering; use the intents list for canonical order.
     */
    private final Map<RoadPosition, ViewpointMaterialIntent> intentsByPosition;
    /**
     * Computed last, after every coverage and receipt check has passed.
     */
    private final String rootSha256;

    /**
     * Lookup key for chunk slices; it orders by dimension string first, then by ChunkKey order.
     */
    private record ChunkAddress(String dimension, ChunkKey chunk)
        implements Comparable<ChunkAddress> {
        private ChunkAddress {
            // The dimension must look like namespace:path, using lowercase letters, digits,
            // underscore, dot or hyphen, with slashes also allowed in the path, and be at most 256
            // characters; "a:b/c" passes and "A:b" fails. Because slice builds this key, a bad or
            // null dimension there throws instead of returning empty.
            if (dimension == null || dimension.length() > 256
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                throw new IllegalArgumentException(
                    "INVALID_VIEWPOINT_MATERIAL_DIMENSION");
            }
            Objects.requireNonNull(chunk, "chunk");
        }

        @Override
        public int compareTo(ChunkAddress other) {
            int byDimension = dimension.compareTo(other.dimension);
            return byDimension != 0 ? byDimension : chunk.compareTo(other.chunk);
        }
    }

    private ViewpointMaterialIntentPlan(IssueProof proof,
                                        ViewpointPhysicalShapePlan sourceShapePlan,
                                        ViewpointMaterialIntentLimits limits,
                                        ViewpointMaterialIntentReceipt receipt,
                                        List<ViewpointMaterialIntentChunk> suppliedChunks) {
        Objects.requireNonNull(proof, "proof");
        this.sourceShapePlan = Objects.requireNonNull(sourceShapePlan,
            "sourceShapePlan");
        this.shapePlanRootSha256 = sourceShapePlan.rootSha256();
        this.physicalPlanRootSha256 = sourceShapePlan.physicalPlanRootSha256();
        this.structurePlanRootSha256 = sourceShapePlan.structurePlanRootSha256();
        this.accessSetRootSha256 = sourceShapePlan.accessSetRootSha256();
        this.accessArtifactSha256 = sourceShapePlan.accessArtifactSha256();
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // The supplied list is copied before sorting, so the caller's list is not reordered and
        // caller order never affects the stored order.
        ArrayList<ViewpointMaterialIntentChunk> sortedChunks =
            new ArrayList<>(Objects.requireNonNull(suppliedChunks,
                "suppliedChunks"));
        sortedChunks.sort(ViewpointMaterialIntentChunk.CANONICAL_ORDER);
        this.chunks = List.copyOf(sortedChunks);

        // orderedChunks rejects a repeated dimension/chunk pair and orderedIntents rejects a
        // repeated position, through putIfAbsent below.
        TreeMap<ChunkAddress, ViewpointMaterialIntentChunk> orderedChunks =
            new TreeMap<>();
        HashMap<RoadPosition, ViewpointMaterialIntent> orderedIntents =
            new HashMap<>();
        ArrayList<ViewpointMaterialIntent> materialIntents =
            new ArrayList<>(receipt.outputIntents());
        // Provenance claims are collected across all chunks, so a source shape claimed by two
        // intents fails even when the intents sit in different chunks.
        HashSet<Object> sources = new HashSet<>();
        HashSet<Object> active = new HashSet<>();
        // These tallies are compared with the receipt's counts after the loop.
        int transitions = 0, materialCells = 0, clearances = 0,
            fullCubes = 0, stairs = 0, guards = 0;
        for (ViewpointMaterialIntentChunk chunk : chunks) {
            // The per-chunk cap is checked before the duplicate-address check, so an oversized
            // duplicate chunk reports the limit failure.
            if (chunk.intentCount() > limits.maxIntentsPerChunk()) {
                throw new IllegalArgumentException(
                    "VIEWPOINT_MATERIAL_PER_CHUNK_LIMIT");
            }
            ChunkAddress address = new ChunkAddress(chunk.dimension(),
                chunk.chunk());
            if (orderedChunks.putIfAbsent(address, chunk) != null) {
                throw new IllegalArgumentException(
                    "DUPLICATE_VIEWPOINT_MATERIAL_CHUNK");
            }
            for (ViewpointMaterialIntent intent : chunk.intents()) {
                ViewpointPhysicalShapeIntent source = sourceShapePlan
                    .intentAt(intent.position()).orElse(null);
                // The source intent must be the very instance that the shape plan holds at this
                // position (compared with !=, not equals). The intent must also carry the same
                // shape root and occupy a position not yet seen. Any one failure rejects the whole
                // plan.
                if (source != intent.sourceIntent()
                    || !shapePlanRootSha256.equals(intent.shapePlanRootSha256())
                    || orderedIntents.putIfAbsent(intent.position(),
                    intent) != null) {
                    throw new IllegalArgumentException(
                        "INVALID_VIEWPOINT_MATERIAL_INTENT_COVERAGE");
                }
                for (ViewpointMaterialSourceIntent claim
                    : intent.sourceMaterials()) {
                    if (!sources.add(claim.sourceShape())) {
                        throw new IllegalArgumentException(
                            "DUPLICATE_VIEWPOINT_MATERIAL_SOURCE_PROVENANCE");
                    }
                }
                for (ViewpointMaterialSourceIntent claim
                    : intent.activeSourceMaterials()) {
                    if (!active.add(claim.sourceShape())) {
                        throw new IllegalArgumentException(
                            "DUPLICATE_VIEWPOINT_MATERIAL_ACTIVE_PROVENANCE");
                    }
                }
                // addExact makes a count overflow throw ArithmeticException instead of wrapping to
                // a value that might happen to match the receipt.
                transitions = Math.addExact(transitions,
                    intent.transitionResolution().isPresent() ? 1 : 0);
                materialCells = Math.addExact(materialCells,
                    intent.materialCell() ? 1 : 0);
                clearances = Math.addExact(clearances,
                    intent.clearanceReservation() ? 1 : 0);
                // Only cell dispositions add to the three shape tallies; any other disposition
                // adds nothing here, and a cell with any other shape kind is rejected.
                if (intent.disposition() instanceof ViewpointMaterialCell cell) {
                    switch (cell.shapeKind()) {
                        case FULL_CUBE -> fullCubes++;
                        case ASCENDING_STAIR -> stairs++;
                        case GUARD_BARRIER -> guards++;
                        default -> throw new IllegalArgumentException(
                            "INVALID_VIEWPOINT_MATERIAL_FINAL_FORM");
                    }
                }
                materialIntents.add(intent);
            }
        }
        // Intents end up in canonical intent order whatever their chunk order was.
        materialIntents.sort(ViewpointMaterialIntent.CANONICAL_ORDER);
        this.intents = List.copyOf(materialIntents);
        this.chunksByAddress = Collections.unmodifiableMap(orderedChunks);
        this.intentsByPosition = Collections.unmodifiableMap(orderedIntents);
        // The expected provenance is the union of all shape intents' source and active shapes.
        // Together with the no-duplicate checks above, equality means each expected shape is
        // claimed exactly once and nothing extra is claimed.
        HashSet<Object> expectedSources = new HashSet<>();
        HashSet<Object> expectedActive = new HashSet<>();
        sourceShapePlan.intents().forEach(shapeIntent -> {
            expectedSources.addAll(shapeIntent.sourceShapes());
            expectedActive.addAll(shapeIntent.activeSourceShapes());
        });
        // Every count must agree: intent and chunk totals, the exact set of positions, both
        // provenance sets, and the six tallies from the receipt. For example, a receipt stating 5
        // material cells when only 4 intents have materialCell true fails here.
        if (this.intents.size() != sourceShapePlan.intentCount()
            || !orderedIntents.keySet().equals(sourceShapePlan.intents().stream()
            .map(ViewpointPhysicalShapeIntent::position)
            .collect(Collectors.toSet()))
            || !sources.equals(expectedSources)
            || !active.equals(expectedActive)
            || this.chunks.size() != sourceShapePlan.chunkCount()
            || transitions != receipt.transitionIntents()
            || materialCells != receipt.materialCells()
            || clearances != receipt.clearanceReservations()
            || fullCubes != receipt.fullCubeCells()
            || stairs != receipt.stairCells()
            || guards != receipt.guardCells()) {
            throw new IllegalArgumentException(
                "VIEWPOINT_MATERIAL_COVERAGE_MISMATCH");
        }
        // The receipt's own internal consistency is checked only after coverage, and before
        // anything is hashed.
        validateReceiptEnvelope();
        // Hash input order is: domain tag, the five source roots, chunk count, each chunk root in
        // canonical order, limits root, merge policy root, receipt root, and two constant false
        // values. Any change to this order or content changes every plan root.
        CanonicalSha256 hash = new CanonicalSha256(
            "dtc-road-network:viewpoint-material-intent-plan:v1")
            .put(shapePlanRootSha256).put(physicalPlanRootSha256)
            .put(structurePlanRootSha256).put(accessSetRootSha256)
            .put(accessArtifactSha256).put(chunks.size());
        chunks.forEach(chunk -> hash.put(chunk.rootSha256()));
        this.rootSha256 = hash.put(limits.rootSha256())
            .put(ViewpointMaterialMergePolicy.rootSha256())
            .put(receipt.rootSha256()).put(false).put(false).finish();
    }

    /**
     * Package-private entry point; it only forwards to the constructor, which does all the
     * checking.
     */
    static ViewpointMaterialIntentPlan issue(IssueProof proof,
                                             ViewpointPhysicalShapePlan sourceShapePlan,
                                             ViewpointMaterialIntentLimits limits,
                                             ViewpointMaterialIntentReceipt receipt,
                                             List<ViewpointMaterialIntentChunk> chunks) {
        return new ViewpointMaterialIntentPlan(proof, sourceShapePlan, limits,
            receipt, chunks);
    }

    public String shapePlanRootSha256() { return shapePlanRootSha256; }
    public String physicalPlanRootSha256() { return physicalPlanRootSha256; }
    public String structurePlanRootSha256() { return structurePlanRootSha256; }
    public String accessSetRootSha256() { return accessSetRootSha256; }
    public String accessArtifactSha256() { return accessArtifactSha256; }
    /**
     * Read live from the policy rather than stored, although the value hashed into rootSha256 was
     * read at construction.
     */
    public String materialMergePolicyRootSha256() {
        return ViewpointMaterialMergePolicy.rootSha256();
    }
    public ViewpointMaterialIntentLimits limits() { return limits; }
    public ViewpointMaterialIntentReceipt receipt() { return receipt; }
    public List<ViewpointMaterialIntentChunk> chunks() { return chunks; }
    public List<ViewpointMaterialIntent> intents() { return intents; }
    public int chunkCount() { return chunks.size(); }
    public int intentCount() { return intents.size(); }
    public String rootSha256() { return rootSha256; }
    /**
     * Returns empty for an unknown address, but an invalid or null dimension, or a null chunk,
     * throws from the ChunkAddress check.
     */
    public Optional<ViewpointMaterialIntentChunk> slice(String dimension,
                                                        ChunkKey chunk) {
        return Optional.ofNullable(chunksByAddress
            .get(new ChunkAddress(dimension, chunk)));
    }

    /**
     * Returns empty when no intent covers the position; a null position throws
     * NullPointerException.
     */
    public Optional<ViewpointMaterialIntent> intentAt(RoadPosition position) {
        return Optional.ofNullable(intentsByPosition.get(
            Objects.requireNonNull(position, "position")));
    }

    /**
     * Needs the same instance and an equal root, so a different shape plan object with the same
     * root returns false.
     */
    public boolean issuedFor(ViewpointPhysicalShapePlan expectedShapePlan) {
        return sourceShapePlan == Objects.requireNonNull(expectedShapePlan,
            "shapePlan") && shapePlanRootSha256.equals(
            expectedShapePlan.rootSha256());
    }

    /**
     * Constant answers that do not depend on the plan's contents: only descriptive and
     * materialRolesResolved report true.
     */
    public boolean descriptive() { return true; }
    public boolean materialRolesResolved() { return true; }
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
     * Checks that the receipt's input counts match the source plan and its receipt. Pass-through
     * counts must equal their inputs, and outputs must split exactly: material cells plus
     * clearances equal output intents, and full cubes plus stairs plus guards equal material
     * cells. Those sums are done in long so int overflow cannot fake a match. For example, 7 cells
     * split as 4 cubes, 2 stairs and 0 guards fails. Output counts must also stay within the
     * limits, and work units must equal both the reserved units and the compiler's required units
     * for the source plan.
     */
    private void validateReceiptEnvelope() {
        if (!receipt.limitsRootSha256().equals(limits.rootSha256())
            || receipt.inputIntents() != sourceShapePlan.intentCount()
            || receipt.inputSourceMaterials()
            != sourceShapePlan.receipt().sourceClaimsAttested()
            || receipt.inputActiveSourceMaterials()
            != sourceShapePlan.receipt().activeClaimsAttested()
            || receipt.inputTransitions()
            != sourceShapePlan.receipt().transitionIntents()
            || receipt.inputChunks() != sourceShapePlan.chunkCount()
            || receipt.sourceMaterialsDerived()
            != receipt.inputSourceMaterials()
            || receipt.activeSourceMaterialsAttested()
            != receipt.inputActiveSourceMaterials()
            || receipt.transitionIntents() != receipt.inputTransitions()
            || receipt.outputIntents() != sourceShapePlan.intentCount()
            || receipt.outputChunks() != chunks.size()
            || (long) receipt.materialCells()
            + receipt.clearanceReservations() != receipt.outputIntents()
            || (long) receipt.fullCubeCells() + receipt.stairCells()
            + receipt.guardCells() != receipt.materialCells()
            || receipt.outputIntents() > limits.maxInputIntents()
            || receipt.sourceMaterialsDerived()
            > limits.maxSourceMaterials()
            || receipt.activeSourceMaterialsAttested()
            > limits.maxActiveSourceMaterials()
            || receipt.transitionIntents() > limits.maxTransitions()
            || receipt.outputChunks() > limits.maxChunks()
            || receipt.workUnits() > limits.maxWorkUnits()
            || receipt.reservedWorkUnits()
            != ViewpointMaterialIntentCompiler.requiredWorkUnits(
            sourceShapePlan)
            || receipt.workUnits() != receipt.reservedWorkUnits()) {
            throw new IllegalArgumentException(
                "VIEWPOINT_MATERIAL_RECEIPT_MISMATCH");
        }
    }
}
