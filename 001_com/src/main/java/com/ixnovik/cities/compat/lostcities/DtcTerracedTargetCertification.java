/*
 * Builds a frozen, chunk-by-chunk inventory of execution targets from one prepared terraced-city
 * native preparation. It first checks that the terrain result, compilation, native call plan and
 * execution directory point at each other, both by object identity and by matching SHA-256 roots.
 * describeTargets then matches the compiled V5 plan's building placements to the native tile
 * plan's placements and tiles, and joins each native chunk with its call chunk. The result is
 * NATIVE targets where a tile exists and SUPPLEMENTAL_ONLY targets elsewhere. The constructor
 * checks each target against the structure-checked write chunks and the prepared directory, stores
 * the targets sorted by position and hashes everything into one root. Any mismatch throws
 * IllegalArgumentException, so an instance exists only when every check passed.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5Compiler;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePayloadPlan;
import com.ixnovik.cities.city.terrace.execution.TerracedNativeTilePlan;
import com.ixnovik.cities.city.terrace.model.TerracedCatalogDemandReceipt;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.runtime.publication.DtcTerracedCityTerrainPreparation;
import com.ixnovik.cities.city.terrace.runtime.publication.TerracedWorldPinIdentity;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedStructureExclusionReceipt;
import com.ixnovik.cities.city.terrain.v2.ExactTerrainCandidateSelection;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Immutable, authority-free target inventory proving which preparation agreement each chunk follows.
 */
public final class DtcTerracedTargetCertification {
    /**
     * SCHEMA is the first string fed into the digest, so changing it changes every certification
     * root, even for identical inputs.
     */
    public static final String SCHEMA = "dtc-cities:terraced-target-certification:v3";

    /**
     * The owner this certification was captured from; requirePrepared compares callers against it
     * by reference, not by equals.
     */
    private final DtcTerracedCityNativePreparation.Prepared prepared;
    private final DtcTerracedCityTerrainPreparation.Result terrain;
    private final TerracedCityExecutionPlanV5Compiler.Compilation compilation;
    private final TerracedNativePartCallPlanV2 calls;
    private final DtcTerracedPreparedSupplementalPlan.ExecutionDirectory directory;
    private final ExactTerracedStructureExclusionReceipt structures;
    private final ExactTerrainCandidateSelection.CompleteSelected selection;
    /**
     * Keyed by ChunkPosition in TreeMap natural order, so both targets().values() and the digest
     * walk chunks in one fixed order whatever order describeTargets returned.
     */
    private final Map<TerracedCityExecutionPlanV5.ChunkPosition, Target> targets;
    /**
     * Hex SHA-256 computed once in the constructor, after targets is assigned, and never
     * recomputed.
     */
    private final String root;

    private DtcTerracedTargetCertification(DtcTerracedCityNativePreparation.Prepared prepared) {
        // requireLive is called here, before any component is read, and again as the constructor's
        // last step, so every read falls between two liveness checks.
        this.prepared = Objects.requireNonNull(prepared, "genuine native preparation");
        prepared.requireLive();
        this.terrain = prepared.terrain();
        this.compilation = prepared.compilation();
        this.calls = prepared.calls();
        this.directory = prepared.directory();
        this.structures = terrain.structures();
        this.selection = terrain.selection();
        TerracedCityExecutionPlanV5 v5 = compilation.plan();
        ExactTerracedFunctionalGeometryClosure.Receipt geometry = terrain.geometry();
        TerracedCatalogDemandReceipt catalog = terrain.catalog();
        TerracedCityPlanningBasis basis = catalog.planningBasis();
        TerracedWorldPinIdentity identity = basis.worldPinIdentity();
        TerracedNativePayloadPlan payload = prepared.payload();
        // Uses reference equality on purpose: the compilation's pins, blocks and geometry and the
        // directory's plan must be the very objects held by the preparation and terrain result,
        // not equal copies.
        require(compilation.worldPinIdentity() == identity
                        && compilation.functionalBlocks() == terrain.blocks()
                        && compilation.functionalBlocks().geometry() == geometry
                        && directory.plan() == prepared.supplemental()
                        && directory.plan().compilation() == compilation,
                "Target certification changed a genuine terrain/compiler/directory reference");
        // Ties the structure receipt's recorded roots to the terrain, intent, read closure, basis
        // and world pin. Both blocked lists must be empty, so a single blocked chunk or column
        // rejects the whole certification.
        require(structures.rootSha256().equals(geometry.exactStructureExclusionReceiptRootSha256())
                        && structures.exactIntentRootSha256().equals(terrain.intent().rootSha256())
                        && structures.exactReadClosureRootSha256().equals(terrain.intent().readClosure().rootSha256())
                        && structures.planningBasisRootSha256().equals(basis.rootSha256())
                        && structures.worldPinRootSha256().equals(identity.canonicalRootSha256())
                        && structures.structurePolicyRootSha256().equals(identity.structurePolicyRootSha256())
                        && structures.blockedWriteChunks().isEmpty()
                        && structures.blockedWriteColumns().isEmpty(),
                "Target certification lacks the exact clear S8 structure receipt");
        // The selected rank is 1-based against the coarse ranking. With rank 3 of 5 candidates,
        // rankedCandidates.get(2) must be the chosen layout and attempts must hold exactly 3
        // entries, the last being the accepted one with the selection's pad and road attempts.
        require(selection == terrain.selection()
                        && selection.portfolio() == terrain.portfolio()
                        && selection.portfolio().coarseResult() == terrain.coarseLayouts()
                        && selection.candidate().layout() == terrain.layout()
                        && selection.candidate().intent() == terrain.intent()
                        && selection.pads() == terrain.pads()
                        && selection.roads() == terrain.roads()
                        && selection.selectedRank() == selection.candidate().rank()
                        && selection.selectedRank() >= 1
                        && selection.selectedRank() <= terrain.coarseLayouts().rankedCandidates().size()
                        && terrain.coarseLayouts().rankedCandidates().get(selection.selectedRank() - 1)
                        == selection.candidate().layout()
                        && selection.attempts().size() == selection.selectedRank()
                        && selection.attempts().getLast() == selection.acceptedAttempt()
                        && selection.attempts().getLast().padAttempt() == selection.padAttempt()
                        && selection.acceptedAttempt().roadAttempt() == selection.roadAttempt()
                        && selection.rootSha256().equals(selection.canonicalRootSha256()),
                "Target certification lacks the rooted exact candidate selection");
        // The V5 plan identity must agree field by field with the actual city id, world pin root,
        // geometry root, catalog pin (generation compared with revision), native assets, registry
        // root and palette root.
        var identityV5 = v5.identity();
        var binding = identity.worldCatalogPin();
        require(compilation.nativeTiles().catalogDemandRootSha256().equals(catalog.rootSha256())
                        && identityV5.cityId().equals(basis.cityId())
                        && identityV5.worldIdentityRootSha256().equals(identity.canonicalRootSha256())
                        && identityV5.engineeringRootSha256().equals(geometry.rootSha256())
                        && identityV5.catalog().catalogId().equals(binding.catalogId())
                        && identityV5.catalog().generation() == binding.revision()
                        && identityV5.catalog().rootSha256().equals(binding.rootSha256())
                        && identityV5.nativeAssets().contractId().equals(identity.nativeAssets().contractId())
                        && identityV5.nativeAssets().rootSha256().equals(identity.nativeAssets().rootSha256())
                        && identityV5.supplementalRegistryRootSha256().equals(identity.activeRegistryRootSha256())
                        && identityV5.terraceMaterialPaletteRootSha256().equals(identity.materialPaletteRootSha256()),
                "Target certification differs from the actual city/world/catalog/S8 pins");
        // Chains the roots from tile plan to payload, then from payload to both the call plan and
        // the directory, so calls and directory derive from the same payload.
        require(payload.nativeTilePlanRootSha256().equals(compilation.nativeTiles().rootSha256())
                        && payload.functionalGeometryRootSha256().equals(geometry.rootSha256())
                        && calls.sourcePayloadPlanRootSha256().equals(payload.rootSha256())
                        && directory.plan().nativePayloadPlanRootSha256().equals(payload.rootSha256()),
                "Target certification changed the actual native payload/call source");
        // nativeCalls is a long summed with Math.addExact, so an overflowing total of floor counts
        // throws ArithmeticException instead of wrapping.
        TreeMap<TerracedCityExecutionPlanV5.ChunkPosition, Target> ordered = new TreeMap<>();
        long nativeCalls = 0L;
        int nativeChunks = 0;
        for (Target target : describeTargets(compilation, calls)) {
            TerracedCityExecutionPlanV5.ChunkPosition position = target.position();
            // Every target, native or supplemental, must fall inside the structure receipt's exact
            // write chunks.
            require(structures.exactWriteChunks().contains(
                            new PotentialStructureConflictProbe.Chunk(position.x(), position.z())),
                    "Execution target is outside the exact structure-checked write domain");
            // Map.get returns null for an absent chunk; the target kind decides which of the two
            // lookups must be null and which must be present.
            DtcTerracedNativeChunkExecutor.PreparedChunk nativeDirectory =
                    directory.nativeChunks().get(position);
            DtcTerracedSupplementalChunkExecutor.PreparedChunk supplementalDirectory =
                    directory.supplementalChunks().get(position);
            // A NATIVE target must appear only in the native directory, at the same coordinates,
            // with a floor count equal to its call count and the same V5 chunk root.
            if (target.kind() == Kind.NATIVE) {
                nativeChunks++;
                // calls is never null here, because describeTargets rebuilds every native target
                // with its call chunk before returning it.
                int floors = target.nativeTarget.calls.calls().size();
                nativeCalls = Math.addExact(nativeCalls, floors);
                require(nativeDirectory != null
                                && supplementalDirectory == null
                                && nativeDirectory.chunkX() == position.x()
                                && nativeDirectory.chunkZ() == position.z()
                                && nativeDirectory.floorCount() == floors
                                && nativeDirectory.v5ChunkRootSha256().equals(target.v5.canonicalRootSha256()),
                        "Native target differs from the exact prepared execution directory");
            } else {
                // A supplemental-only target must appear only in the supplemental directory, and
                // its cell count must equal the V5 chunk's declared recipe cells.
                require(nativeDirectory == null
                                && supplementalDirectory != null
                                && supplementalDirectory.chunkX() == position.x()
                                && supplementalDirectory.chunkZ() == position.z()
                                && supplementalDirectory.v5ChunkRootSha256()
                                .equals(target.v5.canonicalRootSha256())
                                && supplementalDirectory.targetCellCount()
                                == target.v5.declaredRecipeCells(),
                        "Supplemental-only target differs from the exact prepared execution directory");
            }
            // putIfAbsent returns the earlier value, so a repeated position in the V5 chunk list
            // fails here.
            require(ordered.putIfAbsent(position, target) == null, "Duplicate certified target");
        }
        // Closes the directory in both directions. With 10 targets, of which 4 are native with 12
        // floors in total, it requires chunkCount 10, 4 native entries, 6 supplemental entries,
        // and both nativeCallCount and callCount equal to 12.
        require(directory.chunkCount() == ordered.size()
                        && directory.nativeChunks().size() == nativeChunks
                        && directory.supplementalChunks().size() == ordered.size() - nativeChunks
                        && directory.nativeCallCount() == nativeCalls
                        && nativeCalls == calls.callCount(),
                "Target certification omits or adds prepared chunks/floors");
        // The map is wrapped unmodifiable and the local reference is not kept, so the inventory
        // cannot change after construction.
        this.targets = Collections.unmodifiableMap(ordered);
        // digest reads targets, so it must run after the assignment above.
        this.root = digest();
        prepared.requireLive();
    }

    /**
     * Package-private entry point; any failed check propagates to the caller as an exception.
     */
    static DtcTerracedTargetCertification capture(DtcTerracedCityNativePreparation.Prepared prepared) {
        return new DtcTerracedTargetCertification(prepared);
    }

    /**
     * Project the exact compiled city into transformed chunk targets and their native call chunks.
     */
    static List<Target> describeTargets(
            TerracedCityExecutionPlanV5Compiler.Compilation compilation,
            TerracedNativePartCallPlanV2 calls) {
        // Static and independent of any instance, so the same projection can run on a compilation
        // and call plan without a prepared owner.
        Objects.requireNonNull(compilation, "exact compilation");
        Objects.requireNonNull(calls, "exact native calls");
        TerracedCityExecutionPlanV5 v5 = compilation.plan();
        TerracedNativeTilePlan plan = compilation.nativeTiles();
        // Accepts between 1 and 8192 chunks; an empty plan is rejected as well as an oversized
        // one.
        require(!v5.chunks().isEmpty() && v5.chunks().size() <= 8192,
                "Target inventory exceeds the fixed V5 chunk bounds");
        require(plan.worldPinRootSha256().equals(v5.identity().worldIdentityRootSha256())
                        && plan.functionalGeometryRootSha256().equals(v5.identity().engineeringRootSha256())
                        && plan.cityId().equals(v5.identity().cityId()),
                "Target projection changed the native world/city/geometry source");
        // Placements are indexed by pad id so that each V5 building can claim its placement by
        // removal; whatever remains afterwards was never claimed.
        TreeMap<String, TerracedNativeTilePlan.Placement> remainingPlacements = new TreeMap<>();
        for (TerracedNativeTilePlan.Placement placement : plan.placements()) {
            require(remainingPlacements.putIfAbsent(placement.padId(), placement) == null,
                    "Duplicate native pad");
        }
        TreeMap<TerracedCityExecutionPlanV5.ChunkPosition, NativeTarget> nativeTargets = new TreeMap<>();
        // remove returns null for an unknown pad or one already claimed, so each native placement
        // backs exactly one V5 building.
        for (TerracedCityExecutionPlan.BuildingPlacementElevation elevation : v5.buildingPlacements()) {
            TerracedNativeTilePlan.Placement placement = remainingPlacements.remove(elevation.padId());
            // Frame values are tile counts scaled by 16. A source width of 3 tiles must match an
            // envelope width of 48, and origin chunk 5 must match padOrigin x 80; multiplyExact
            // throws on overflow.
            require(placement != null
                            && placement.buildingId().equals(elevation.buildingId())
                            && placement.verticalPlacement().equals(elevation.verticalPlacement())
                            && placement.frame().sourceEnvelopeWidth() == Math.multiplyExact(elevation.sourceWidthTiles(), 16)
                            && placement.frame().sourceEnvelopeDepth() == Math.multiplyExact(elevation.sourceDepthTiles(), 16)
                            && placement.frame().padOrigin().x() == Math.multiplyExact(elevation.originChunkX(), 16)
                            && placement.frame().padOrigin().z() == Math.multiplyExact(elevation.originChunkZ(), 16)
                            && placement.tiles().size() == elevation.tiles().size(),
                    "Target placement differs from its original catalog coordinate frame");
            // The frame's rotation is converted with Rotation.from, and its name must match the
            // elevation's transform name.
            TerracedNativeTilePlan.Rotation rotation =
                    TerracedNativeTilePlan.Rotation.from(placement.frame().rotation());
            require(rotation.name().equals(elevation.transform().name()), "Target placement rotation differs");
            // Quarter turns swap the axes. A source 3 tiles wide and 2 deep rotated 90 gives a
            // footprint 2 chunks wide and 3 deep, anchored at the origin chunk.
            boolean swap = rotation == TerracedNativeTilePlan.Rotation.ROTATE_90
                    || rotation == TerracedNativeTilePlan.Rotation.ROTATE_270;
            WorldFootprint footprint = new WorldFootprint(elevation.originChunkX(), elevation.originChunkZ(),
                    swap ? elevation.sourceDepthTiles() : elevation.sourceWidthTiles(),
                    swap ? elevation.sourceWidthTiles() : elevation.sourceDepthTiles());
            for (TerracedCityExecutionPlan.TileBinding binding : elevation.tiles()) {
                TerracedCityExecutionPlanV5.ChunkPosition position =
                        new TerracedCityExecutionPlanV5.ChunkPosition(binding.worldChunkX(), binding.worldChunkZ());
                // orElseThrow raises NoSuchElementException, not IllegalArgumentException, when
                // the plan has no tile at a bound world chunk.
                TerracedNativeTilePlan.Tile tile = plan.tileAt(position.x(), position.z()).orElseThrow();
                TerracedCityExecutionPlan.NativeTileAction action =
                        TerracedCityExecutionPlan.NativeTileAction.from(elevation, binding);
                // Transformed coordinates must equal offsets from the footprint minimum. A binding
                // at world chunk (7,4) with origin (5,3) must carry transformed (2,1).
                require(tile.padId().equals(placement.padId())
                                && tile.buildingId().equals(placement.buildingId())
                                && tile.nativeBuildingId().equals(binding.nativeBuildingId())
                                && tile.multibuildingId().equals(binding.multibuildingId())
                                && tile.sourceTileX() == binding.sourceTileX()
                                && tile.sourceTileZ() == binding.sourceTileZ()
                                && tile.rotation().name().equals(binding.transform().name())
                                && tile.verticalPlacement().equals(elevation.verticalPlacement())
                                && binding.transformedTileX() == position.x() - footprint.minimumChunkX()
                                && binding.transformedTileZ() == position.z() - footprint.minimumChunkZ(),
                        "Target source tile differs from the rotated world tile");
                // Each world chunk may hold only one native tile across all placements; calls
                // stays null until the call chunk is attached below.
                require(nativeTargets.putIfAbsent(position, new NativeTarget(
                                placement, tile, action, footprint,
                                elevation.sourceWidthTiles(), elevation.sourceDepthTiles(), null)) == null,
                        "Duplicate native target chunk");
            }
        }
        // Every placement must have been claimed, and the number of distinct target chunks must
        // equal the plan's tile count.
        require(remainingPlacements.isEmpty() && nativeTargets.size() == plan.tileCount(),
                "Native placement/tile closure differs");

        // Call chunks are re-keyed as V5 ChunkPosition so they can be matched against the tile
        // closure; a repeated position is rejected.
        TreeMap<TerracedCityExecutionPlanV5.ChunkPosition, TerracedNativePartCallPlanV2.ChunkCalls> chunkCalls = new TreeMap<>();
        for (TerracedNativePartCallPlanV2.ChunkCalls chunk : calls.chunks()) {
            require(chunkCalls.putIfAbsent(new TerracedCityExecutionPlanV5.ChunkPosition(
                            chunk.position().x(), chunk.position().z()), chunk) == null,
                    "Duplicate native call chunk");
        }
        // Calls must exist for exactly the native tile chunks: none missing and none for
        // supplemental chunks.
        require(chunkCalls.keySet().equals(nativeTargets.keySet()),
                "Native call chunks differ from exact tile closure");
        // The output follows v5.chunks() order; the constructor re-sorts it by position.
        List<Target> ordered = new ArrayList<>(v5.chunks().size());
        for (TerracedCityExecutionPlanV5.ChunkExecution chunk : v5.chunks()) {
            // Removal lets the final check detect native tiles whose chunk never appears in
            // v5.chunks().
            NativeTarget nativeTarget = nativeTargets.remove(chunk.position());
            if (nativeTarget == null) {
                // A chunk without a native tile needs no native action and at least one recipe.
                require(chunk.nativeTileActions().isEmpty() && !chunk.recipes().isEmpty(),
                        "Supplemental-only target has native actions or no recipes");
            } else {
                // A native chunk must carry exactly one action, equal to the one derived from its
                // binding.
                require(chunk.nativeTileActions().equals(List.of(nativeTarget.action)),
                        "Native target action differs from exact transformed tile");
                TerracedNativePartCallPlanV2.ChunkCalls exactCalls = chunkCalls.get(chunk.position());
                for (TerracedNativePartCallPlanV2.PartCallDescriptor descriptor : exactCalls.calls()) {
                    TerracedNativeTilePlan.Tile tile = nativeTarget.tile;
                    // Each floor's heights are derived from the tile. With nativeBaseY 64, floor 2
                    // and delta -1, the unaligned offset is 64 + 2*6 = 76 and the world offset is
                    // 75. Both the world offset and worldMaximumY must pass the identity's
                    // containsY check.
                    require(descriptor.padId().equals(tile.padId())
                                    && descriptor.buildingId().equals(tile.buildingId())
                                    && descriptor.nativeBuildingId().equals(tile.nativeBuildingId())
                                    && descriptor.multibuildingId().equals(tile.multibuildingId())
                                    && descriptor.sourceTileX() == tile.sourceTileX()
                                    && descriptor.sourceTileZ() == tile.sourceTileZ()
                                    && descriptor.rotation() == tile.rotation()
                                    && descriptor.nativeUnalignedOffsetY() == Math.addExact(
                                    tile.verticalPlacement().nativeBaseY(),
                                    Math.multiplyExact(descriptor.floor(), 6))
                                    && descriptor.worldOffsetY() == Math.addExact(
                                    descriptor.nativeUnalignedOffsetY(),
                                    tile.verticalPlacement().nativePartOffsetDeltaY())
                                    && v5.identity().containsY(descriptor.worldOffsetY())
                                    && v5.identity().containsY(descriptor.worldMaximumY()),
                            "Native call differs from target source tile/rotation/elevation");
                }
                // NativeTarget fields are final, so the target is rebuilt to attach the verified
                // call chunk.
                nativeTarget = new NativeTarget(nativeTarget.placement, nativeTarget.tile, nativeTarget.action,
                        nativeTarget.worldFootprint, nativeTarget.sourceWidthTiles,
                        nativeTarget.sourceDepthTiles, exactCalls);
            }
            ordered.add(new Target(chunk, nativeTarget));
        }
        // Any leftover native target had a tile whose chunk is missing from the V5 chunk list.
        require(nativeTargets.isEmpty(), "V5 target inventory omitted native tiles");
        // List.copyOf returns an unmodifiable list and rejects null elements; none occur here.
        return List.copyOf(ordered);
    }

    /**
     * Rejects any owner other than the captured one, then rechecks that the captured owner is
     * still live.
     */
    void requirePrepared(DtcTerracedCityNativePreparation.Prepared p) {
        require(p == prepared, "Target certification belongs to another prepared owner");
        prepared.requireLive();
    }

    /**
     * Unmodifiable, sorted by chunk position.
     */
    public Map<TerracedCityExecutionPlanV5.ChunkPosition, Target> targets() {
        return targets;
    }

    /**
     * Returns an empty Optional for chunks outside the certified inventory.
     */
    public Optional<Target> targetAt(int chunkX, int chunkZ) {
        return Optional.ofNullable(targets.get(new TerracedCityExecutionPlanV5.ChunkPosition(chunkX, chunkZ)));
    }

    public String rootSha256() {
        return root;
    }

    public String worldPinRootSha256() {
        // Read through the compilation on each call; construction already checked that it equals
        // the world pin's canonical root.
        return compilation.plan().identity().worldIdentityRootSha256();
    }

    public String v5PlanRootSha256() {
        return compilation.plan().canonicalRootSha256();
    }

    public String nativeCallPlanRootSha256() {
        return calls.canonicalRootSha256();
    }

    public String structureReceiptRootSha256() {
        return structures.rootSha256();
    }

    public String exactSelectionRootSha256() {
        return selection.rootSha256();
    }

    public int selectedCoarseRank() {
        // 1-based position in the coarse ranking, checked at construction to lie within the ranked
        // candidates.
        return selection.selectedRank();
    }

    public int exactAttemptCount() {
        // Equals selectedCoarseRank, as construction requires.
        return selection.attempts().size();
    }

    public String selectedAttemptRootSha256() {
        // The last attempt, which construction requires to be the selection's accepted attempt.
        return selection.attempts().getLast().rootSha256();
    }

    public boolean runtimeEligible() {
        // Returns false for every instance, whatever the checks found.
        return false;
    }

    public boolean authorizesMaterialization() {
        // Also constant false; the Target and NativeTarget variants behave the same way.
        return false;
    }

    public enum Kind { NATIVE, SUPPLEMENTAL_ONLY }

    /**
     * Pairs one V5 chunk execution with optional native data; the private constructor means only
     * describeTargets creates targets.
     */
    public static final class Target {
        private final TerracedCityExecutionPlanV5.ChunkExecution v5;
        private final NativeTarget nativeTarget;

        private Target(TerracedCityExecutionPlanV5.ChunkExecution v5, NativeTarget nativeTarget) {
            this.v5 = v5;
            this.nativeTarget = nativeTarget;
        }

        /**
         * Kind is derived from whether native data is present, not stored separately.
         */
        public Kind kind() { return nativeTarget == null ? Kind.SUPPLEMENTAL_ONLY : Kind.NATIVE; }
        public TerracedCityExecutionPlanV5.ChunkPosition position() { return v5.position(); }
        public TerracedCityExecutionPlanV5.ChunkExecution v5Chunk() { return v5; }
        public Optional<NativeTarget> nativeTarget() { return Optional.ofNullable(nativeTarget); }
        public boolean authorizesMaterialization() { return false; }
    }

    /**
     * Holds the native placement and source tile behind one chunk, its transformed action, the
     * rotated footprint, the unrotated source size and the verified call chunk.
     */
    public static final class NativeTarget {
        private final TerracedNativeTilePlan.Placement placement;
        private final TerracedNativeTilePlan.Tile tile;
        private final TerracedCityExecutionPlan.NativeTileAction action;
        private final WorldFootprint worldFootprint;
        private final int sourceWidthTiles;
        private final int sourceDepthTiles;
        private final TerracedNativePartCallPlanV2.ChunkCalls calls;

        private NativeTarget(TerracedNativeTilePlan.Placement placement, TerracedNativeTilePlan.Tile tile,
                             TerracedCityExecutionPlan.NativeTileAction action,
                             WorldFootprint worldFootprint, int sourceWidthTiles, int sourceDepthTiles,
                             TerracedNativePartCallPlanV2.ChunkCalls calls) {
            this.placement = placement;
            this.tile = tile;
            this.action = action;
            this.worldFootprint = worldFootprint;
            this.sourceWidthTiles = sourceWidthTiles;
            this.sourceDepthTiles = sourceDepthTiles;
            this.calls = calls;
        }

        /** Exact native placement from which this target was rotated and anchored. */
        public TerracedNativeTilePlan.Placement sourcePlacement() { return placement; }
        /** Exact native source tile before city-local building rotation and anchoring. */
        public TerracedNativeTilePlan.Tile sourceTile() { return tile; }
        /**
         * Source dimensions before rotation; the footprint's width and depth are swapped for 90
         * and 270 degree turns.
         */
        public int sourceWidthTiles() { return sourceWidthTiles; }
        public int sourceDepthTiles() { return sourceDepthTiles; }
        public int worldTileX() { return action.transformedTileX(); }
        public int worldTileZ() { return action.transformedTileZ(); }
        public WorldFootprint worldFootprint() { return worldFootprint; }
        public TerracedNativePartCallPlanV2.ChunkCalls calls() { return calls; }
        public boolean authorizesMaterialization() { return false; }
    }

    /**
     * The rotated chunk rectangle of a whole building, starting at its origin chunk; every tile of
     * that building shares the same footprint.
     */
    public static final class WorldFootprint {
        private final int minimumChunkX;
        private final int minimumChunkZ;
        private final int widthChunks;
        private final int depthChunks;
        private WorldFootprint(int minimumChunkX, int minimumChunkZ, int widthChunks, int depthChunks) {
            this.minimumChunkX = minimumChunkX;
            this.minimumChunkZ = minimumChunkZ;
            this.widthChunks = widthChunks;
            this.depthChunks = depthChunks;
        }
        public int minimumChunkX() { return minimumChunkX; }
        public int minimumChunkZ() { return minimumChunkZ; }
        public int widthChunks() { return widthChunks; }
        public int depthChunks() { return depthChunks; }
    }

    /**
     * Hashes the certification's inputs in a fixed order, so any change to a root, to the order,
     * or to the target set gives a different result.
     */
    private String digest() {
        MessageDigest sha;
        try {
            // Every Java platform must provide SHA-256, so the catch branch is treated as
            // impossible and rethrown as an AssertionError.
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
        // Order matters: the schema first, then the pin, terrain, selection, structure, compiler,
        // call and directory roots.
        for (String text : List.of(SCHEMA, worldPinRootSha256(), terrain.catalog().rootSha256(),
                terrain.coarseLayouts().rootSha256(), terrain.portfolio().rootSha256(),
                terrain.intent().rootSha256(), exactSelectionRootSha256(),
                selectedAttemptRootSha256(), terrain.geometry().rootSha256(), structures.rootSha256(),
                structures.structurePolicyRootSha256(),
                compilation.nativeTiles().rootSha256(), v5PlanRootSha256(),
                calls.sourcePayloadPlanRootSha256(), nativeCallPlanRootSha256(),
                directory.plan().rootSha256(), directory.plan().agreementRootSha256())) {
            text(sha, text);
        }
        // The rank and attempt count come first, then each attempt root in attempt order.
        number(sha, selectedCoarseRank());
        number(sha, exactAttemptCount());
        for (ExactTerrainCandidateSelection.CompleteAttempt attempt : selection.attempts()) {
            text(sha, attempt.rootSha256());
        }
        // The target count prefixes the per-target fields (kind name, x, z, V5 chunk root), and
        // only native targets add their call root.
        number(sha, targets.size());
        for (Target target : targets.values()) {
            text(sha, target.kind().name());
            number(sha, target.position().x());
            number(sha, target.position().z());
            text(sha, target.v5.canonicalRootSha256());
            if (target.nativeTarget != null) {
                text(sha, target.nativeTarget.calls.canonicalRootSha256());
            }
        }
        return HexFormat.of().formatHex(sha.digest());
    }

    private static void text(MessageDigest digest, String value) {
        // The byte length is hashed before the bytes, so the pair "a","bc" hashes differently from
        // "ab","c". For example, "ab" contributes 00 00 00 02 followed by its two bytes.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        number(digest, bytes.length);
        digest.update(bytes);
    }

    /**
     * Writes the value as four big-endian bytes: 300 gives 00 00 01 2C, and negative chunk
     * coordinates such as -1 give FF FF FF FF.
     */
    private static void number(MessageDigest digest, int value) {
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
    }

    /**
     * Every failed check in this class surfaces as IllegalArgumentException carrying the given
     * message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
