/*
 * Turns a functional geometry receipt into per-chunk lists of block writes and cells to verify,
 * picking each block state from prepared materials. prepare or prepareSelection resolves the four
 * functional variants from the palette, checking fallbacks, provider artifact pins and registry
 * epoch, and precomputes stair states for each direction. compile checks that the receipt,
 * materials and optional marking mask share roots, then indexes corridor profiles, stair
 * directions, public-space kinds and marking cells by cell position. Each chunk slice consumes its
 * cells' metadata through compileCell, and leftover metadata is an error. The constructor indexes
 * chunks, retained protected volumes and natural retaining spans, then hashes everything into one
 * SHA-256 root.
 */
package com.ixnovik.cities.city.materialization;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.engineering.LocalRoadEngineeringGeometry;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan;
import com.ixnovik.cities.city.terrace.material.TerraceMaterialPalette;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure.CellRole;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedLocalRoadNetworkSolver;
import com.ixnovik.cities.compat.DecorStandIns;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.SupportType;

/** Compiles exact S8 functional geometry into per-chunk block actions using materials resolved from the frozen v3 palette. */
public final class TerracedFunctionalBlockPlan {
    /**
     * First text fed to both the plan digest and the PreparedMaterials digest, so changing this
     * string changes every plan root and every prepared-materials root.
     */
    public static final String SCHEMA =
            "dtc-cities:terraced-functional-block-plan:v10-natural-retaining-underlay";
    /** Maximum protected volumes visited while indexing retention. */
    public static final int MAX_RETENTION_VOLUME_VISITS = 8_000_000;
    /** Total chunk references retained across all volumes. */
    public static final long MAX_RETENTION_CHUNK_REFERENCES = 4_000_000L;
    /** Maximum chunks spanned by one volume and distinct chunks indexed. */
    public static final int MAX_RETENTION_CHUNKS = 512;
    /**
     * A CLEAR cell may carry only these roles, and compileCell rejects a PLACE cell that carries
     * any of them.
     */
    private static final Set<CellRole> CLEAR = EnumSet.of(CellRole.PAD_CUT_AIR,
            CellRole.CLEARANCE_AIR, CellRole.TUNNEL_CLEARANCE_AIR);
    /**
     * Roles that turn a cell into a full sidewalk block when it has no corridor profile, stair or
     * guard; BlockAction also accepts them beside SURFACE_WATER_CAP.
     */
    private static final Set<CellRole> WALK = EnumSet.of(CellRole.SIDEWALK_SURFACE,
            CellRole.ENTRANCE_THROAT_SURFACE, CellRole.CONNECTOR_SURFACE, CellRole.LANDING_SURFACE);
    /**
     * When a PAD_SUPPORT_ROOF cell also carries one of these, BlockAction expects a road-surface
     * or walk-surface state instead of foundation material.
     */
    private static final Set<CellRole> PAD_SUPPORT_ROOF_SURFACES = EnumSet.of(
            CellRole.PUBLIC_SPACE_BASE, CellRole.SIDEWALK_SURFACE,
            CellRole.ENTRANCE_THROAT_SURFACE, CellRole.CONNECTOR_SURFACE,
            CellRole.LANDING_SURFACE);
    /**
     * Last branch of compileCell: a PLACE cell that reached no earlier branch must have all its
     * roles in this set and gets foundation material. PAD_SUPPORT_ROOF and SURFACE_WATER_CAP are
     * members, so their cells can land here.
     */
    private static final Set<CellRole> FOUNDATION = EnumSet.of(CellRole.PAD_FILL,
            CellRole.FOUNDATION, CellRole.RETAINING_WALL, CellRole.ROAD_SUPPORT,
            CellRole.CONNECTOR_SUPPORT, CellRole.TUNNEL_LINING, CellRole.BRIDGE_SUPPORT,
            CellRole.BRIDGE_DECK, CellRole.FINITE_ROAD_LAYER_BASE,
            CellRole.FINITE_ACCESS_LAYER_BASE, CellRole.FINITE_PAD_LAYER_BASE,
            CellRole.SURFACE_WATER_CAP, CellRole.PAD_SUPPORT_ROOF,
            CellRole.FOOTPRINT_WATER_ROOF_BASE,
            CellRole.FINITE_RETAINING_CROSS_BASE);

    /**
     * Receipt the plan was compiled from; its root is the second text in the plan digest.
     */
    private final ExactTerracedFunctionalGeometryClosure.Receipt geometry;
    private final PreparedMaterials materials;
    /**
     * Compiled chunks in the receipt's chunk-slice order; chunksByPosition holds the same objects
     * keyed by chunkKey.
     */
    private final List<CompiledChunk> chunks;
    private final Map<Long, CompiledChunk> chunksByPosition;
    /**
     * Built by indexRetainedVolumes; holds only the volume kinds it retains, each list in input
     * order.
     */
    private final Map<Long, List<ExactTerracedFunctionalGeometryClosure.ProtectedVolume>>
            retainedVolumesByChunk;
    /** Natural retaining spans keyed by their base cell position. */
    private final Map<
            ExactTerracedFunctionalGeometryClosure.CellPosition,
            ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan>
            naturalRetainingSpans;
    /**
     * Present only when compiled with a marking mask; its presence closes the ROAD_MARKING_LAYOUT
     * gate in openGates.
     */
    private final Optional<TerracedRoadMarkings> markings;
    /**
     * Lowercase hex SHA-256 built once in the constructor from the schema, inputs, every chunk's
     * actions and cells, and the open gates.
     */
    private final String root;

    /**
     * Order matters here: naturalRetainingSpans must be filled before the chunk loop, because that
     * loop looks up each retaining cross base through naturalRetainingSpanFor.
     */
    private TerracedFunctionalBlockPlan(
            ExactTerracedFunctionalGeometryClosure.Receipt geometry, PreparedMaterials materials,
            List<CompiledChunk> chunkList, Optional<TerracedRoadMarkings> markings) {
        this.geometry = geometry;
        this.materials = materials;
        this.chunks = List.copyOf(chunkList);
        HashMap<Long, CompiledChunk> chunkMap = new HashMap<>();
        // putIfAbsent returns the earlier chunk when two compiled chunks share coordinates, so a
        // second chunk at the same chunkX/chunkZ fails instead of silently replacing the first.
        for (CompiledChunk chunk : this.chunks) require(
                chunkMap.putIfAbsent(
                        chunkKey(chunk.chunkX(), chunk.chunkZ()), chunk) == null,
                "Duplicate compiled chunk");
        this.chunksByPosition = Map.copyOf(chunkMap);
        // Can throw when the protected volumes exceed the retention budgets, so construction fails
        // before any hashing.
        this.retainedVolumesByChunk = indexRetainedVolumes(geometry.protectedVolumes());
        HashMap<
                ExactTerracedFunctionalGeometryClosure.CellPosition,
                ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan>
                spanMap = new HashMap<>();
        // Each span is keyed by its base converted to a CellPosition, the same type as an action's
        // source position, so the lookup in naturalRetainingSpanFor is a direct map hit; two spans
        // with one base are rejected.
        for (var span : geometry.naturalRetainingSpans()) {
            var base = span.base();
            require(
                    spanMap.putIfAbsent(
                                    new ExactTerracedFunctionalGeometryClosure.CellPosition(
                                            base.x(), base.y(), base.z()),
                                    span)
                            == null,
                    "Duplicate natural retaining span base");
        }
        this.naturalRetainingSpans = Map.copyOf(spanMap);
        // Counts compiled cross-base actions. At the end it must equal the number of spans, so a
        // span whose base never received a write fails construction.
        int naturalBases = 0;
        this.markings = markings;
        // The digest starts with the schema, the geometry root, the materials root and the marking
        // root, or an empty text when there are no markings. Every text is length-prefixed, so
        // adjacent fields cannot run together.
        Digest digest = new Digest().text(SCHEMA)
                .text(geometry.rootSha256()).text(materials.rootSha256())
                .text(markings.map(TerracedRoadMarkings::rootSha256).orElse(""));
        // Per chunk the digest takes its coordinates and write count, then each write's source
        // root, serialized state, variant id (empty text when none) and rotation name, then the
        // verify-cell count and each verify cell's root.
        for (CompiledChunk chunk : chunkList) {
            digest.integer(chunk.chunkX()).integer(chunk.chunkZ())
                    .integer(chunk.writes().size());
            for (BlockAction action : chunk.writes()) {
                // A cross-base action must find the span at its position, and its source cell must
                // list that span's owner link id and root among its owners and evidence roots.
                if (action.naturalRetainingCrossBase()) {
                    var span = naturalRetainingSpanFor(action).orElseThrow(() ->
                            new IllegalArgumentException(
                                    "Retaining cross base lacks its positive S8 span"));
                    require(action.source().ownerIds().contains(span.ownerLinkId())
                                    && action.source().sourceEvidenceRootsSha256()
                                            .contains(span.rootSha256()),
                            "Retaining cross base differs from its bound span owner/root");
                    naturalBases++;
                }
                digest.text(action.source().rootSha256())
                        .text(action.state().serializedState())
                        .text(action.variant().map(TerraceMaterialPalette.Variant::id)
                                .orElse(""))
                        .text(action.rotation().name());
            }
            digest.integer(chunk.verifyCells().size());
            for (ExactTerracedFunctionalGeometryClosure.FunctionalCell cell :
                    chunk.verifyCells()) {
                digest.text(cell.rootSha256());
            }
        }
        // With one span per base and each cross base needing a span, equal counts mean every span
        // base got a compiled cross-base write.
        require(naturalBases == this.naturalRetainingSpans.size(),
                "Natural retaining span has no exact compiled base");
        // Gates are walked in enum declaration order because openGates returns an unordered Set;
        // hashing in set order could make the root depend on iteration order.
        for (OpenGate gate : OpenGate.values()) if (openGates().contains(gate)) {
            digest.text(gate.name());
        }
        this.root = digest.finish();
    }

    /**
     * Resolves functional materials, then captures the active block registry now and requires its
     * root to equal the one the road materials were resolved against. Road materials resolved
     * under an earlier registry state are rejected here.
     */
    public static PreparedMaterials prepare(TerraceMaterialPalette palette,
            TerracedRoadMaterials.Resolved resolved) {
        PreparedMaterials materials = resolveFunctional(palette, resolved);
        require(ActiveBlockRegistrySnapshot.capture().rootSha256().equals(
                resolved.activeRegistryRootSha256()),
                "Functional and road materials belong to different active registry epochs");
        return materials;
    }

    /** Resolves the road definition and the functional materials into one selection. */
    public static PreparedSelection prepareSelection(TerraceMaterialPalette palette,
            TerracedRoadMaterials materials) {
        // Unlike prepare, this does not capture a fresh registry; the PreparedSelection
        // constructor instead checks that the registry, road materials and functional materials
        // came from one resolve call.
        Objects.requireNonNull(palette, "frozen v3 palette");
        TerracedRoadMaterials.Resolved resolved = Objects.requireNonNull(
                materials, "source-bound road definition").resolve();
        return new PreparedSelection(
                resolved.registrySnapshot(), resolved, resolveFunctional(palette, resolved));
    }

    /**
     * For each Functional value this picks a variant (or its declared fallback), checks role and
     * rotation policy, resolves its block state, and records provider artifact digests. It then
     * builds the stair states for the four directions and the air state used for clearing. Any
     * failed check throws, so no partial PreparedMaterials is returned.
     */
    private static PreparedMaterials resolveFunctional(
            TerraceMaterialPalette palette, TerracedRoadMaterials.Resolved resolved) {
        Objects.requireNonNull(palette, "frozen v3 palette");
        Objects.requireNonNull(resolved, "resolved source-bound road materials");
        EnumMap<TerracedRoadMaterials.Functional, TerraceMaterialPalette.Variant> variants =
                new EnumMap<>(TerracedRoadMaterials.Functional.class);
        EnumMap<TerracedRoadMaterials.Functional, SupplementalBlockStateContract.ResolvedState>
                states = new EnumMap<>(TerracedRoadMaterials.Functional.class);
        // One artifact digest per provider mod id, sorted by mod id; it is the input for the live
        // provider snapshot after the loop.
        TreeMap<String, String> providerDigests = new TreeMap<>();
        for (TerracedRoadMaterials.Functional functional :
                TerracedRoadMaterials.Functional.values()) {
            TerraceMaterialPalette.Variant variant = palette.variant(
                            resolved.functionalVariantId(functional))
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Unknown configured functional variant: " + functional));
            // Checked before the presence test, so a misconfigured variant fails even when its
            // block exists.
            requireVariantRole(variant, functional);
            TerraceMaterialPalette.Variant selected = variant;
            // A variant whose block is not known to DecorStandIns must declare a VARIANT-mode
            // fallback; any other fallback mode fails here.
            if (!present(variant)) {
                require(variant.fallbackFor().mode()
                                == TerraceMaterialPalette.FallbackMode.VARIANT,
                        "Missing functional block has no explicit fallback");
                // An absent fallback id or an id the palette does not know throws
                // NoSuchElementException from orElseThrow, not the IllegalArgumentException that
                // require raises.
                selected = palette.variant(variant.fallbackFor().variantId().orElseThrow())
                        .orElseThrow();
                requireVariantRole(selected, functional);
                // The fallback must pass the same role check, come from the "minecraft" mod, be
                // present itself and share the missing variant's material key.
                require(selected.provider().modId().equals("minecraft")
                                && present(selected) && selected.materialKey().equals(variant.materialKey()),
                        "Functional fallback must be the declared available Vanilla family");
            }
            SupplementalBlockStateContract.ResolvedState state =
                    SupplementalBlockStateContract.resolve(selected.baseBlockState(), role(functional));
            // Foundation states are used unrotated everywhere in this class, so a state that needs
            // a bound transform is rejected.
            if (functional == TerracedRoadMaterials.Functional.FOUNDATION) {
                require(!state.requiresBoundTransform(),
                        "Foundation state needs an unbound transform");
            }
            // The guard state must derive its shape from neighbours; a guard whose state does not
            // is rejected here rather than at placement.
            if (functional == TerracedRoadMaterials.Functional.GUARD)
                require(state.neighbourShapeDerived(),
                        "Guard has no supported real neighbor-derived shape");
            variants.put(functional, selected);
            states.put(functional, state);
            // Only artifact-bound providers take part in pinning. Two functional variants from one
            // mod must name the same artifact digest, and any road provider receipt for that mod
            // must match it as well.
            if (selected.provider().isArtifactBound()) {
                String artifact = selected.provider().artifactSha256().orElseThrow();
                String previous = providerDigests.putIfAbsent(
                        selected.provider().modId(), artifact);
                require(previous == null || previous.equals(artifact),
                        "Conflicting functional provider digests");
                // selectedProvider reads the variant put into the map just above, so it returns
                // the mod id of the selected variant, not the configured one.
                resolved.providerArtifacts().receipts().stream()
                        .filter(receipt -> receipt.modId().equals(
                                selectedProvider(variants, functional)))
                        .forEach(receipt -> require(receipt.artifactSha256().equals(artifact),
                                "Road/functional provider pins differ"));
            }
        }
        // Captured after the loop, so the snapshot covers every artifact-bound functional provider
        // that was pinned.
        LiveSupplementalProviderArtifactSnapshot artifacts =
                LiveSupplementalProviderArtifactSnapshot.captureRequiredProviders(providerDigests);
        EnumMap<CityBuildingMetadataAdapter.Direction,
                SupplementalBlockStateContract.ResolvedState> stairs =
                new EnumMap<>(CityBuildingMetadataAdapter.Direction.class);
        // Every direction gets the STAIR state rotated by rotation(direction) with no mirror. For
        // example EAST is turned CLOCKWISE_90, so compileCell can fetch an oriented stair by
        // direction without transforming anything at compile time.
        for (CityBuildingMetadataAdapter.Direction direction :
                CityBuildingMetadataAdapter.Direction.values()) {
            stairs.put(direction, SupplementalBlockStateContract.applyStructureTransform(
                    states.get(TerracedRoadMaterials.Functional.STAIR),
                    TerracedCityExecutionPlan.MinecraftMirror.NONE, rotation(direction)));
        }
        // The air state is resolved with the AIR_CLEARANCE role and shared by every CLEAR action.
        return new PreparedMaterials(palette.rootSha256(), resolved, variants, states,
                stairs, artifacts, SupplementalBlockStateContract.resolve("minecraft:air",
                        SupplementalBlockStateContract.Role.AIR_CLEARANCE));
    }

    /**
     * Returns the provider mod id of the variant already stored for this functional; it must run
     * after the variant is put into the map.
     */
    private static String selectedProvider(
            Map<TerracedRoadMaterials.Functional, TerraceMaterialPalette.Variant> variants,
            TerracedRoadMaterials.Functional functional) {
        return variants.get(functional).provider().modId();
    }

    /**
     * Presence means DecorStandIns recognises the variant's block id after parsing it as a
     * ResourceLocation.
     */
    private static boolean present(TerraceMaterialPalette.Variant variant) {
        return DecorStandIns.known(ResourceLocation.parse(variant.blockId()));
    }

    /**
     * Fixed table of placement role and rotation policy for each functional. For example, STAIR
     * must be a BOTTOM_STAIR variant with HORIZONTAL rotation, and GUARD a GUARD variant with
     * NEIGHBOR_CONNECTED rotation.
     */
    private static void requireVariantRole(TerraceMaterialPalette.Variant variant,
            TerracedRoadMaterials.Functional functional) {
        var expectedRole = switch (functional) {
            case FOUNDATION -> TerracedCityExecutionPlan.PlacementRole.FOUNDATION;
            case STAIR -> TerracedCityExecutionPlan.PlacementRole.BOTTOM_STAIR;
            case GUARD -> TerracedCityExecutionPlan.PlacementRole.GUARD;
            case PARK_SURFACE -> TerracedCityExecutionPlan.PlacementRole.WALK_SURFACE;
        };
        var expectedPolicy = switch (functional) {
            case FOUNDATION -> TerraceMaterialPalette.RotationPolicy.NONE;
            case STAIR -> TerraceMaterialPalette.RotationPolicy.HORIZONTAL;
            case GUARD -> TerraceMaterialPalette.RotationPolicy.NEIGHBOR_CONNECTED;
            case PARK_SURFACE -> TerraceMaterialPalette.RotationPolicy.NONE;
        };
        require(variant.placementRole() == expectedRole
                        && variant.rotationPolicy() == expectedPolicy,
                "Configured functional role/rotation mismatch: " + functional);
    }

    /**
     * Role used to resolve the variant's base block state; it follows the same functional order as
     * requireVariantRole.
     */
    private static SupplementalBlockStateContract.Role role(
            TerracedRoadMaterials.Functional functional) {
        return switch (functional) {
            case FOUNDATION -> SupplementalBlockStateContract.Role.FOUNDATION;
            case STAIR -> SupplementalBlockStateContract.Role.BOTTOM_STAIR;
            case GUARD -> SupplementalBlockStateContract.Role.GUARD;
            case PARK_SURFACE -> SupplementalBlockStateContract.Role.WALK_SURFACE;
        };
    }

    /**
     * Without a mask no cell is repainted, and openGates keeps ROAD_MARKING_LAYOUT open.
     */
    public static TerracedFunctionalBlockPlan compile(
            ExactTerracedFunctionalGeometryClosure.Receipt receipt, PreparedMaterials materials) {
        return compileInternal(receipt, materials, Optional.empty());
    }

    /**
     * Compiles the geometry with a road-marking mask. Only exact vehicle-only
     * PLACE cells are repainted.
     */
    public static TerracedFunctionalBlockPlan compile(
            ExactTerracedFunctionalGeometryClosure.Receipt receipt,
            PreparedMaterials materials, TerracedRoadMarkings markings) {
        return compileInternal(receipt, materials, Optional.of(Objects.requireNonNull(markings)));
    }

    /**
     * Validates root bindings, then builds four position-keyed maps of metadata (profiles, stairs,
     * public kinds, markings). Each functional cell removes its entries from these maps, so
     * anything left over at the end belongs to no cell and fails compilation.
     */
    private static TerracedFunctionalBlockPlan compileInternal(
            ExactTerracedFunctionalGeometryClosure.Receipt receipt,
            PreparedMaterials materials, Optional<TerracedRoadMarkings> markings) {
        Objects.requireNonNull(receipt, "S8 geometry");
        Objects.requireNonNull(materials, "prepared epoch materials");
        // The receipt's stated root must equal its recomputed canonical root before anything is
        // trusted from it.
        require(receipt.rootSha256().equals(receipt.canonicalRootSha256()),
                "S8 geometry root differs");
        // Checked only when the receipt is bound to a prepared-materials root; an unbound receipt
        // compiles with any materials.
        receipt.preparedMaterialsRootSha256().ifPresent(root -> require(
                root.equals(materials.rootSha256()),
                        "S8 material clearance belongs to another prepared material selection"));
        // A mask must be built for exactly this geometry root and these road materials.
        markings.ifPresent(value -> require(value.functionalGeometryRootSha256()
                        .equals(receipt.rootSha256())
                        && value.materialsRootSha256().equals(materials.roads.rootSha256()),
                "Marking mask belongs to different geometry/materials"));
        // Copied into a mutable map because entries are removed as cells consume them.
        HashMap<ExactTerracedFunctionalGeometryClosure.CellPosition,
                ExactTerracedFunctionalGeometryClosure.CorridorSurfaceProfile>
                markingCells = new HashMap<>(
                        markings.map(TerracedRoadMarkings::cells).orElse(Map.of()));
        HashMap<ExactTerracedFunctionalGeometryClosure.CellPosition,
                ExactTerracedFunctionalGeometryClosure.CorridorSurfaceProfile> profiles =
                new HashMap<>();
        // One body cell may appear in several corridors only if every occurrence has the same
        // topHalfY and the same lane family. The check reads as previous == null || (same height
        // && same family), since && binds tighter.
        receipt.corridorGeometries().forEach(geometry -> geometry.surfaceProfiles()
                .forEach(profile -> {
                    ExactTerracedFunctionalGeometryClosure.CorridorSurfaceProfile previous =
                            profiles.putIfAbsent(profile.position(), profile);
                    require(previous == null || previous.topHalfY() == profile.topHalfY()
                                    && family(previous) == family(profile),
                            "Conflicting corridor surfaces at one body cell");
                }));
        HashMap<ExactTerracedFunctionalGeometryClosure.CellPosition,
                CityBuildingMetadataAdapter.Direction> stairDirections = new HashMap<>();
        // Access and throat stairs share one map; a position listed twice must ascend the same
        // way.
        receipt.accessGeometries().forEach(access -> access.orientedStairs().forEach(stair ->
                putStair(stairDirections, stair.position(), stair.ascendingFacing())));
        receipt.throatGeometries().forEach(throat -> throat.orientedStairs().forEach(stair ->
                putStair(stairDirections, stair.position(), stair.ascendingFacing())));
        HashMap<ExactTerracedFunctionalGeometryClosure.CellPosition, String> publicFinishes =
                new HashMap<>();
        // Each public-space base cell gets one kind; overlapping spaces must agree on it.
        receipt.publicSpaceGeometries().forEach(space -> space.baseCells().forEach(position -> {
            String previous = publicFinishes.putIfAbsent(position, space.kind());
            require(previous == null || previous.equals(space.kind()),
                    "Conflicting public-space finishes");
        }));
        ArrayList<CompiledChunk> compiledChunks = new ArrayList<>(receipt.chunkSlices().size());
        for (ExactTerracedFunctionalGeometryClosure.ChunkSlice slice : receipt.chunkSlices()) {
            ArrayList<BlockAction> writes = new ArrayList<>();
            ArrayList<ExactTerracedFunctionalGeometryClosure.FunctionalCell> verifyCells =
                    new ArrayList<>();
            for (ExactTerracedFunctionalGeometryClosure.FunctionalCell cell :
                    slice.functionalCells()) {
                // Metadata is removed even for VERIFY cells, so cells left unchanged do not show
                // up as leftovers. A second functional cell at the same position finds nothing and
                // compiles as if it had no metadata.
                ExactTerracedFunctionalGeometryClosure.CorridorSurfaceProfile profile =
                        profiles.remove(cell.position());
                CityBuildingMetadataAdapter.Direction direction =
                        stairDirections.remove(cell.position());
                String publicKind = publicFinishes.remove(cell.position());
                ExactTerracedFunctionalGeometryClosure.CorridorSurfaceProfile marking =
                        markingCells.remove(cell.position());
                // VERIFY cells produce no write and are kept only for verification; a marking on
                // such a cell is rejected because it would repaint geometry that is meant to stay
                // as it is.
                if (cell.disposition() == ExactTerracedFunctionalGeometryClosure.CellDisposition.VERIFY) {
                    require(marking == null, "Marking would repaint unchanged natural geometry");
                    verifyCells.add(cell);
                    continue;
                }
                BlockAction action = compileCell(cell, profile, direction, publicKind, materials);
                // A marking replaces the compiled road state only if it equals the cell's own
                // profile, that profile is vehicle-only and the cell is PLACE. The half or full
                // marking state is chosen from the parity of topHalfY, as for road tops.
                if (marking != null) {
                    require(profile != null && marking.equals(profile)
                                    && TerracedRoadMarkings.vehicleOnly(profile.engineeringRoles())
                                    && cell.disposition()
                                            == ExactTerracedFunctionalGeometryClosure.CellDisposition.PLACE,
                            "Marking does not match its exact vehicle profile");
                    action = new BlockAction(cell,
                            materials.roads.pair(TerracedRoadMaterials.Family.MARKING)
                                    .forHalfHeight((profile.topHalfY() & 1) != 0),
                            java.util.Optional.empty(),
                            TerracedCityExecutionPlan.MinecraftRotation.NONE);
                }
                writes.add(action);
            }
            compiledChunks.add(new CompiledChunk(
                    slice.chunkX(), slice.chunkZ(), writes, verifyCells));
        }
        // Any remaining profile, stair, public kind or marking names a position that no functional
        // cell in any slice consumed.
        require(profiles.isEmpty() && stairDirections.isEmpty()
                        && publicFinishes.isEmpty() && markingCells.isEmpty(),
                "Geometry metadata has no corresponding functional cell");
        return new TerracedFunctionalBlockPlan(receipt, materials, compiledChunks, markings);
    }

    /** Natural retaining span whose base lies at the action's cell position. */
    Optional<ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan>
            naturalRetainingSpanFor(BlockAction action) {
        // Looks up by position alone; checks on the roles and owner of the span are left to the
        // caller.
        return Optional.ofNullable(naturalRetainingSpans.get(action.source().position()));
    }

    private static void putStair(
            Map<ExactTerracedFunctionalGeometryClosure.CellPosition,
                    CityBuildingMetadataAdapter.Direction> stairs,
            ExactTerracedFunctionalGeometryClosure.CellPosition position,
            CityBuildingMetadataAdapter.Direction direction) {
        // Re-adding the same direction at a position is allowed; a different direction fails.
        var previous = stairs.putIfAbsent(position, direction);
        require(previous == null || previous == direction,
                "Conflicting world-oriented stairs");
    }

    /**
     * Branch order decides the material: CLEAR first, then the layer-base pairing checks, then a
     * corridor profile (road pair), stair, guard, walk surface, public space, and finally
     * foundation. A SIDEWALK_SURFACE cell with a profile therefore gets the profile's road family,
     * and without one gets the full sidewalk block.
     */
    private static BlockAction compileCell(
            ExactTerracedFunctionalGeometryClosure.FunctionalCell cell,
            ExactTerracedFunctionalGeometryClosure.CorridorSurfaceProfile profile,
            CityBuildingMetadataAdapter.Direction direction, String publicKind,
            PreparedMaterials materials) {
        List<CellRole> roles = cell.roles();
        // A CLEAR cell may carry only CLEAR roles and no profile or stair direction; it always
        // gets the shared air state with no variant.
        if (cell.disposition() == ExactTerracedFunctionalGeometryClosure.CellDisposition.CLEAR) {
            require(CLEAR.containsAll(roles) && profile == null && direction == null,
                    "CLEAR conflicts with solid functional geometry");
            return new BlockAction(cell, materials.air, Optional.empty(),
                    TerracedCityExecutionPlan.MinecraftRotation.NONE);
        }
        // VERIFY cells were filtered out by the caller, so anything other than CLEAR must be PLACE
        // and carry no clearance role.
        require(cell.disposition() == ExactTerracedFunctionalGeometryClosure.CellDisposition.PLACE
                        && roles.stream().noneMatch(CLEAR::contains),
                "A block action must be an unambiguous PLACE or CLEAR");
        // A road-layer base carries exactly one other role: road support, road surface or sidewalk
        // surface. BlockAction later tells support from surface.
        if (roles.contains(CellRole.FINITE_ROAD_LAYER_BASE)) {
            require(roles.size() == 2
                            && (roles.contains(CellRole.ROAD_SUPPORT)
                            || roles.contains(CellRole.ROAD_SURFACE)
                            || roles.contains(CellRole.SIDEWALK_SURFACE)),
                    "Finite road-layer base is not paired with one exact road/support role");
        }
        if (roles.contains(CellRole.FINITE_ACCESS_LAYER_BASE)) {
            require(roles.size() == 2 && roles.contains(CellRole.CONNECTOR_SUPPORT),
                    "Finite access-layer base is not paired with exact connector support");
        }
        // Compared as sets, so the roles must be exactly ROAD_SUPPORT and
        // FINITE_RETAINING_CROSS_BASE; with no profile it falls through to foundation material.
        if (roles.contains(CellRole.FINITE_RETAINING_CROSS_BASE)) {
            require(Set.copyOf(roles).equals(EnumSet.of(CellRole.ROAD_SUPPORT,
                                    CellRole.FINITE_RETAINING_CROSS_BASE))
                            && profile == null && direction == null && publicKind == null,
                    "Natural retaining cross base is not an exact non-travel road support");
        }
        // Allowed forms: two roles, or three when the third is FOOTPRINT_WATER_ROOF_BASE;
        // FOUNDATION must be one of them, and the cell must carry no travel metadata.
        if (roles.contains(CellRole.FINITE_PAD_LAYER_BASE)) {
            require((roles.size() == 2 || roles.size() == 3
                            && roles.contains(CellRole.FOOTPRINT_WATER_ROOF_BASE))
                            && roles.contains(CellRole.FOUNDATION)
                            && profile == null && direction == null && publicKind == null,
                    "Finite pad-layer base is not paired with exact building foundation");
        }
        // The roof base is either the three-role foundation form or a retaining wall edge beside
        // it; both reach the foundation branch.
        if (roles.contains(CellRole.FOOTPRINT_WATER_ROOF_BASE)) {
            require((Set.copyOf(roles).equals(EnumSet.of(CellRole.FOUNDATION,
                            CellRole.FINITE_PAD_LAYER_BASE,
                            CellRole.FOOTPRINT_WATER_ROOF_BASE))
                            || Set.copyOf(roles).equals(EnumSet.of(CellRole.RETAINING_WALL,
                            CellRole.FOOTPRINT_WATER_ROOF_BASE)))
                            && profile == null && direction == null && publicKind == null,
                    "Footprint WATER roof base is not exact foundation or its adjoining edge wall");
        }
        // Cells with a corridor profile never become stairs or guards, and must carry one of the
        // four road-top roles.
        if (profile != null) {
            require(!roles.contains(CellRole.STAIR_SURFACE)
                            && !roles.contains(CellRole.GUARD),
                    "Corridor top conflicts with stairs/guard");
            require(roles.stream().anyMatch(role -> role == CellRole.ROAD_SURFACE
                            || role == CellRole.SIDEWALK_SURFACE
                            || role == CellRole.BRIDGE_DECK
                            || role == CellRole.TUNNEL_ROAD_SURFACE),
                    "Physical road profile is not a functional road top");
            // An odd topHalfY asks for the half-height state of the family, an even one for the
            // full state.
            var state = materials.roads.pair(family(profile))
                    .forHalfHeight((profile.topHalfY() & 1) != 0);
            // Worked case: a cell at y=64 with topHalfY=129 takes the half-height state, and the
            // check passes only if its collision height is 0.5, since 2 × (64 + 0.5) = 129. With
            // topHalfY=130 the full state must have height 1.0. Both values are exact in double
            // arithmetic.
            require(2.0 * (cell.position().y() + state.collisionHeight())
                            == profile.topHalfY(),
                    "Resolved road collision top differs from S8 physical top");
            return new BlockAction(cell, state, Optional.empty(),
                    TerracedCityExecutionPlan.MinecraftRotation.NONE);
        }
        // Road tops need a profile to pick their height and family; SIDEWALK_SURFACE without a
        // profile is allowed and falls through to the walk branch.
        require(!roles.contains(CellRole.ROAD_SURFACE)
                        && !roles.contains(CellRole.TUNNEL_ROAD_SURFACE),
                "Road top lacks its exact physical profile");
        // Stairs use the precomputed state for their ascent direction, together with that
        // direction's rotation, so footprint derivation sees the same rotation.
        if (roles.contains(CellRole.STAIR_SURFACE)) {
            require(direction != null, "Stair has no exact world ascent direction");
            return new BlockAction(cell, materials.stairs.get(direction), Optional.of(
                    materials.variants.get(TerracedRoadMaterials.Functional.STAIR)),
                    rotation(direction));
        }
        // A stair direction on a cell without STAIR_SURFACE means the metadata and roles disagree.
        require(direction == null, "Oriented stair is not a stair cell");
        // Guard is checked before walk roles, so a guard cell that also carries a walk role
        // becomes a guard.
        if (roles.contains(CellRole.GUARD))
            return materials.functional(cell, TerracedRoadMaterials.Functional.GUARD);
        if (roles.stream().anyMatch(WALK::contains))
            return new BlockAction(cell,
                    materials.roads.pair(TerracedRoadMaterials.Family.SIDEWALK).full(),
                    Optional.empty(),
                    TerracedCityExecutionPlan.MinecraftRotation.NONE);
        // PARK takes the park functional material; PARKING takes the full vehicle road block;
        // PLAZA and PUBLIC_TERRACE take the full sidewalk block. A missing kind throws
        // NullPointerException and an unlisted kind throws IllegalArgumentException.
        if (roles.contains(CellRole.PUBLIC_SPACE_BASE)) {
            String kind = Objects.requireNonNull(publicKind, "public-space kind");
            if (kind.equals("PARK"))
                return materials.functional(cell, TerracedRoadMaterials.Functional.PARK_SURFACE);
            TerracedRoadMaterials.Family family = switch (kind) {
                case "PARKING" -> TerracedRoadMaterials.Family.VEHICLE;
                case "PLAZA", "PUBLIC_TERRACE" -> TerracedRoadMaterials.Family.SIDEWALK;
                default -> throw new IllegalArgumentException("Unknown public-space finish: " + kind);
            };
            return new BlockAction(cell,
                    materials.roads.pair(family).full(), Optional.empty(),
                    TerracedCityExecutionPlan.MinecraftRotation.NONE);
        }
        // Everything left must be pure foundation-family roles, so an unexpected role combination
        // fails with its role list instead of silently becoming foundation.
        require(FOUNDATION.containsAll(roles),
                "Unmapped functional material roles: " + roles);
        return materials.functional(cell, TerracedRoadMaterials.Functional.FOUNDATION);
    }

    /**
     * Each engineering role must belong to the profile's segment: road roles for SURFACE and
     * OPEN_CUT, tunnel roles for TUNNEL and PORTAL, deck roles for BRIDGE, and none for DEEP_CUT,
     * so any role on a DEEP_CUT profile fails. An empty role list fails as having no lane
     * semantics.
     */
    private static TerracedRoadMaterials.Family family(
            ExactTerracedFunctionalGeometryClosure.CorridorSurfaceProfile profile) {
        boolean vehicle = false;
        boolean sidewalk = false;
        for (LocalRoadEngineeringGeometry.Role role : profile.engineeringRoles()) {
            boolean allowed = switch (profile.segment()) {
                case SURFACE, OPEN_CUT -> role ==
                        LocalRoadEngineeringGeometry.Role.ROAD_VEHICLE_SURFACE
                        || role == LocalRoadEngineeringGeometry.Role.ROAD_SIDEWALK_SURFACE;
                case TUNNEL, PORTAL -> role ==
                        LocalRoadEngineeringGeometry.Role.TUNNEL_VEHICLE_SURFACE
                        || role == LocalRoadEngineeringGeometry.Role.TUNNEL_SIDEWALK_SURFACE;
                case BRIDGE -> role ==
                        LocalRoadEngineeringGeometry.Role.BRIDGE_VEHICLE_DECK
                        || role == LocalRoadEngineeringGeometry.Role.BRIDGE_SIDEWALK_DECK;
                case DEEP_CUT -> false;
            };
            require(allowed, "Engineering lane role differs from its exact corridor segment");
            switch (role) {
                case ROAD_VEHICLE_SURFACE, TUNNEL_VEHICLE_SURFACE, BRIDGE_VEHICLE_DECK ->
                        vehicle = true;
                case ROAD_SIDEWALK_SURFACE, TUNNEL_SIDEWALK_SURFACE, BRIDGE_SIDEWALK_DECK ->
                        sidewalk = true;
                default -> throw new IllegalArgumentException(
                        "Non-surface engineering role in physical profile: " + role);
            }
        }
        require(vehicle || sidewalk, "Profile has no lane semantics");
        // Mixed vehicle and sidewalk roles are accepted only on SURFACE or OPEN_CUT, and then
        // sidewalk wins. For example, a SURFACE profile with both lane roles yields SIDEWALK,
        // while a BRIDGE profile with both fails.
        require(!vehicle || !sidewalk
                        || profile.segment() == RoadCorridorPlanner.Segment.SURFACE
                        || profile.segment() == RoadCorridorPlanner.Segment.OPEN_CUT,
                "Bridge/tunnel lane finish has no unambiguous S8 binding");
        return sidewalk
                ? TerracedRoadMaterials.Family.SIDEWALK
                : TerracedRoadMaterials.Family.VEHICLE;
    }

    /**
     * NORTH is the unrotated facing, and each step clockwise adds a quarter turn, with WEST as
     * COUNTERCLOCKWISE_90.
     */
    private static TerracedCityExecutionPlan.MinecraftRotation rotation(
            CityBuildingMetadataAdapter.Direction direction) {
        return switch (direction) {
            case NORTH -> TerracedCityExecutionPlan.MinecraftRotation.NONE;
            case EAST -> TerracedCityExecutionPlan.MinecraftRotation.CLOCKWISE_90;
            case SOUTH -> TerracedCityExecutionPlan.MinecraftRotation.CLOCKWISE_180;
            case WEST -> TerracedCityExecutionPlan.MinecraftRotation.COUNTERCLOCKWISE_90;
        };
    }

    public ExactTerracedFunctionalGeometryClosure.Receipt geometry() { return geometry; }
    public PreparedMaterials materials() { return materials; }
    public List<CompiledChunk> chunks() { return chunks; }
    /**
     * Empty when the receipt had no slice for that chunk.
     */
    public Optional<CompiledChunk> chunkAt(int chunkX, int chunkZ) {
        return Optional.ofNullable(chunksByPosition.get(chunkKey(chunkX, chunkZ)));
    }

    /** Retained protected volumes whose chunk bounds cover the given chunk. */
    public List<ExactTerracedFunctionalGeometryClosure.ProtectedVolume> retainedVolumesAt(
            int chunkX, int chunkZ) {
        // Returns an empty list for chunks that no retained volume covers; the stored lists are
        // immutable.
        return retainedVolumesByChunk.getOrDefault(chunkKey(chunkX, chunkZ), List.of());
    }

    /**
     * Only CORRIDOR_SUPPORT, BRIDGE_FLOW and TUNNEL_MASS volumes are indexed; each is added to
     * every chunk in its inclusive chunk rectangle. Worked case: a volume from chunk (2,-1) to
     * (4,0) spans 3 × 2 = 6 chunks, adds 6 references to the running total and up to 6 new keys.
     * Limits: at most 512 chunks per volume, 4,000,000 references in total, and 512 distinct chunk
     * keys.
     */
    private static Map<Long, List<ExactTerracedFunctionalGeometryClosure.ProtectedVolume>>
            indexRetainedVolumes(
                    List<ExactTerracedFunctionalGeometryClosure.ProtectedVolume> volumes) {
        Objects.requireNonNull(volumes, "S8 protected volumes");
        // Rejects an oversized list before iterating; the counter below repeats the limit during
        // the walk.
        require(volumes.size() <= MAX_RETENTION_VOLUME_VISITS,
                "Retention volume traversal budget");
        HashMap<Long, List<ExactTerracedFunctionalGeometryClosure.ProtectedVolume>>
                result = new HashMap<>();
        int visits = 0;
        long chunkReferences = 0L;
        for (ExactTerracedFunctionalGeometryClosure.ProtectedVolume volume : volumes) {
            require(++visits <= MAX_RETENTION_VOLUME_VISITS,
                    "Retention volume traversal budget");
            Objects.requireNonNull(volume, "S8 protected volume");
            // The switch lists every kind explicitly, so all kinds not marked true here are left
            // out of the index.
            boolean retain = switch (volume.kind()) {
                case CORRIDOR_SUPPORT, BRIDGE_FLOW, TUNNEL_MASS -> true;
                case AUTHORED_SOURCE_BOUNDS, NATIVE_PADDING_WRITE,
                        NATIVE_PAYLOAD, FOREIGN_STRUCTURE, BASEMENT -> false;
            };
            if (!retain) continue;
            int minChunkX = volume.minimum().chunkX();
            int maxChunkX = volume.maximum().chunkX();
            int minChunkZ = volume.minimum().chunkZ();
            int maxChunkZ = volume.maximum().chunkZ();
            long x = (long) maxChunkX - minChunkX + 1L;
            long z = (long) maxChunkZ - minChunkZ + 1L;
            // x > 0 and z > 0 reject inverted bounds; comparing x with the budget divided by z
            // checks the product before multiplying, so it cannot overflow.
            require(x > 0L && z > 0L && x <= MAX_RETENTION_CHUNK_REFERENCES / z,
                    "Retention chunk-reference budget");
            long referencesForVolume = x * z;
            require(referencesForVolume <= MAX_RETENTION_CHUNKS,
                    "Retention distinct-chunk budget");
            // Written as a subtraction from the remaining budget so the running total is checked
            // without overflowing.
            require(referencesForVolume <=
                            MAX_RETENTION_CHUNK_REFERENCES - chunkReferences,
                    "Retention chunk-reference budget");
            chunkReferences += referencesForVolume;
            // Loop counters are long so a rectangle ending at Integer.MAX_VALUE terminates instead
            // of wrapping around.
            for (long cx = minChunkX; cx <= maxChunkX; cx++) {
                for (long cz = minChunkZ; cz <= maxChunkZ; cz++) {
                    long key = chunkKey((int) cx, (int) cz);
                    List<ExactTerracedFunctionalGeometryClosure.ProtectedVolume> chunkVolumes =
                            result.get(key);
                    if (chunkVolumes == null) {
                        // A new chunk key is allowed only while fewer than 512 distinct chunks are
                        // indexed, across all volumes together.
                        require(result.size() < MAX_RETENTION_CHUNKS,
                                "Retention distinct-chunk budget");
                        chunkVolumes = new ArrayList<>();
                        result.put(key, chunkVolumes);
                    }
                    chunkVolumes.add(volume);
                }
            }
        }
        // The number of iterated volumes must equal the size read after the loop.
        require(visits == volumes.size(), "S8 protected-volume collection changed");
        // Lists and map are made immutable before they are stored in the plan.
        result.replaceAll((chunk, chunkVolumes) -> List.copyOf(chunkVolumes));
        return Map.copyOf(result);
    }

    /**
     * Chunk X fills the high 32 bits and chunk Z the low 32 bits. Z is masked so a negative value
     * does not sign-extend into X: (1, -1) gives 0x00000001_FFFFFFFF.
     */
    private static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xffffffffL);
    }
    public String rootSha256() { return root; }
    public Optional<TerracedRoadMarkings> markings() { return markings; }

    /**
     * Every gate starts open; only ROAD_MARKING_LAYOUT closes, and only when the plan was compiled
     * with markings. The returned set is unordered.
     */
    public Set<OpenGate> openGates() {
        EnumSet<OpenGate> gates = EnumSet.allOf(OpenGate.class);
        if (markings.isPresent()) gates.remove(OpenGate.ROAD_MARKING_LAYOUT);
        return Set.copyOf(gates);
    }

    /**
     * Both flags are constant false regardless of what was compiled.
     */
    public boolean runtimeEligible() { return false; }
    public boolean authorizesMaterialization() { return false; }

    /**
     * Every validation failure in this class goes through here as an IllegalArgumentException
     * carrying the given message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    /**
     * Open gate names are hashed into the plan root, so renaming or reordering constants changes
     * the roots of existing plans.
     */
    public enum OpenGate {
        FINAL_NEIGHBOR_SHAPES,
        GUARD_EDGE_SAFETY,
        EXACT_FOOTPRINT_AND_SUPPORT_HALO,
        NATIVE_PAYLOAD_OVERLAP,
        ROAD_MARKING_LAYOUT,
        DECORATION,
        ENGINEERING_SPAN_SUPPORT,
        RUNTIME_MATERIALIZATION,
        WORLD_REOPEN
    }

    /**
     * Holds the selected variant and resolved state for each functional, the four oriented stair
     * states, the air state and the live provider artifact snapshot, all bound by one root.
     */
    public static final class PreparedMaterials {
        private final TerracedRoadMaterials.Resolved roads;
        private final Map<TerracedRoadMaterials.Functional, TerraceMaterialPalette.Variant>
                variants;
        private final Map<TerracedRoadMaterials.Functional,
                SupplementalBlockStateContract.ResolvedState> states;
        private final Map<CityBuildingMetadataAdapter.Direction,
                SupplementalBlockStateContract.ResolvedState> stairs;
        private final LiveSupplementalProviderArtifactSnapshot artifacts;
        private final SupplementalBlockStateContract.ResolvedState air;
        private final String paletteRoot;
        private final String root;

        /**
         * Maps are copied immutable, and the root hashes the schema, the palette, road and
         * artifact roots, then each functional and each direction in enum order. resolveFunctional
         * fills every functional and every direction, so none of the map lookups here comes back
         * empty.
         */
        private PreparedMaterials(String paletteRoot, TerracedRoadMaterials.Resolved roads,
                Map<TerracedRoadMaterials.Functional, TerraceMaterialPalette.Variant> variants,
                Map<TerracedRoadMaterials.Functional, SupplementalBlockStateContract.ResolvedState>
                        states,
                Map<CityBuildingMetadataAdapter.Direction,
                        SupplementalBlockStateContract.ResolvedState> stairs,
                LiveSupplementalProviderArtifactSnapshot artifacts,
                SupplementalBlockStateContract.ResolvedState air) {
            this.paletteRoot = paletteRoot; this.roads = roads;
            this.variants = Map.copyOf(variants); this.states = Map.copyOf(states);
            this.stairs = Map.copyOf(stairs); this.artifacts = artifacts; this.air = air;
            Digest digest = new Digest().text(SCHEMA).text("prepared")
                    .text(paletteRoot).text(roads.rootSha256())
                    .text(artifacts.canonicalRootSha256());
            for (TerracedRoadMaterials.Functional functional :
                    TerracedRoadMaterials.Functional.values()) {
                digest.text(functional.name()).text(variants.get(functional).id())
                        .text(states.get(functional).serializedState());
            }
            for (CityBuildingMetadataAdapter.Direction direction :
                    CityBuildingMetadataAdapter.Direction.values()) {
                digest.text(direction.name()).text(stairs.get(direction).serializedState());
            }
            this.root = digest.finish();
        }

        /**
         * Functional actions always carry their selected variant and no rotation; only stair
         * actions are rotated.
         */
        private BlockAction functional(
                ExactTerracedFunctionalGeometryClosure.FunctionalCell cell,
                TerracedRoadMaterials.Functional functional) {
            return new BlockAction(cell, states.get(functional),
                    Optional.of(variants.get(functional)),
                    TerracedCityExecutionPlan.MinecraftRotation.NONE);
        }

        /**
         * Returns the variant after any fallback, not the configured one.
         */
        public TerraceMaterialPalette.Variant selectedVariant(
                TerracedRoadMaterials.Functional functional) {
            return variants.get(Objects.requireNonNull(functional));
        }

        public SupplementalBlockStateContract.ResolvedState state(
                TerracedRoadMaterials.Functional functional) {
            return states.get(Objects.requireNonNull(functional));
        }

        public String rootSha256() { return root; }
        public String paletteRootSha256() { return paletteRoot; }
        public String activeRegistryRootSha256() { return roads.activeRegistryRootSha256(); }
        public LiveSupplementalProviderArtifactSnapshot functionalProviderArtifacts() {
            return artifacts;
        }
        public TerracedRoadMaterials.Resolved roads() { return roads; }
        public boolean runtimeEligible() { return false; }
    }

    /**
     * Binds one registry snapshot, the road materials resolved from it, and the functional
     * materials built from those road materials.
     */
    public static final class PreparedSelection {
        private final ActiveBlockRegistrySnapshot registry;
        private final TerracedRoadMaterials.Resolved roads;
        private final PreparedMaterials materials;

        private PreparedSelection(ActiveBlockRegistrySnapshot registry,
                TerracedRoadMaterials.Resolved roads, PreparedMaterials materials) {
            // Registry and road materials are compared by identity, not by equal roots, so parts
            // taken from separate resolve calls are rejected even when their roots agree.
            require(registry == roads.registrySnapshot()
                            && materials.roads() == roads
                            && registry.rootSha256().equals(materials.activeRegistryRootSha256()),
                    "Fresh material selection sources differ");
            this.registry = registry; this.roads = roads; this.materials = materials;
        }

        public ActiveBlockRegistrySnapshot registry() { return registry; }
        public TerracedRoadMaterials.Resolved roads() { return roads; }
        public PreparedMaterials materials() { return materials; }
        public boolean runtimeEligible() { return false; }
        public boolean authorizesMaterialization() { return false; }
    }

    /**
     * One block write or clear for a functional cell. The compact constructor rechecks the
     * invariants of each special role, so an action built outside compileCell, such as a marking
     * replacement, must also satisfy them. Checks against EmptyBlockGetter at the origin test the
     * state on its own, independent of real neighbours.
     */
    public record BlockAction(ExactTerracedFunctionalGeometryClosure.FunctionalCell source,
            SupplementalBlockStateContract.ResolvedState state,
            Optional<TerraceMaterialPalette.Variant> variant,
            TerracedCityExecutionPlan.MinecraftRotation rotation) {
        public BlockAction {
            Objects.requireNonNull(source); Objects.requireNonNull(state);
            Objects.requireNonNull(variant); Objects.requireNonNull(rotation);
            // Retaining cross bases must be exactly road support plus cross base, use a foundation
            // variant, and be one full, dry, non-falling, non-block-entity block with a sturdy
            // full top face and no rotation.
            if (source.roles().contains(CellRole.FINITE_RETAINING_CROSS_BASE)) {
                require(source.disposition()
                                == ExactTerracedFunctionalGeometryClosure.CellDisposition.PLACE
                                && Set.copyOf(source.roles()).equals(EnumSet.of(
                                        CellRole.ROAD_SUPPORT,
                                        CellRole.FINITE_RETAINING_CROSS_BASE))
                                && state.role() == SupplementalBlockStateContract.Role.FOUNDATION
                                && state.collisionHeight() == 1.0d
                                && variant.isPresent()
                                && variant.orElseThrow().placementRole()
                                        == TerracedCityExecutionPlan.PlacementRole.FOUNDATION
                                && !state.state().isAir()
                                && state.state().getFluidState().isEmpty()
                                && !state.state().hasBlockEntity()
                                && !(state.state().getBlock() instanceof FallingBlock)
                                && state.state().isCollisionShapeFullBlock(
                                        EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
                                && state.state().isFaceSturdy(EmptyBlockGetter.INSTANCE,
                                        BlockPos.ZERO, Direction.UP, SupportType.FULL)
                                && rotation == TerracedCityExecutionPlan.MinecraftRotation.NONE,
                        "Natural retaining cross base is not one full dry non-falling foundation block");
            }
            // Support and surface are mutually exclusive: a support base takes foundation material
            // with a variant, while a surface base takes a road-surface state with no variant.
            // Either way the block must be full height.
            if (source.roles().contains(CellRole.FINITE_ROAD_LAYER_BASE)) {
                boolean support = source.roles().contains(CellRole.ROAD_SUPPORT);
                boolean surface = source.roles().contains(CellRole.ROAD_SURFACE)
                        || source.roles().contains(CellRole.SIDEWALK_SURFACE);
                require(source.disposition()
                                == ExactTerracedFunctionalGeometryClosure.CellDisposition.PLACE
                                && source.roles().size() == 2
                                && support != surface
                                && state.collisionHeight() == 1.0d
                                && (support ? state.role()
                                        == SupplementalBlockStateContract.Role.FOUNDATION
                                        && variant.isPresent()
                                        : state.role()
                                        == SupplementalBlockStateContract.Role.ROAD_SURFACE
                                        && variant.isEmpty()),
                        "Finite road-layer base is not one exact full road/support block");
            }
            // Access-layer bases are always full foundation blocks with a variant, paired with
            // connector support.
            if (source.roles().contains(CellRole.FINITE_ACCESS_LAYER_BASE)) {
                require(source.disposition()
                                == ExactTerracedFunctionalGeometryClosure.CellDisposition.PLACE
                                && source.roles().size() == 2
                                && source.roles().contains(CellRole.CONNECTOR_SUPPORT)
                                && state.collisionHeight() == 1.0d
                                && state.role()
                                        == SupplementalBlockStateContract.Role.FOUNDATION
                                && variant.isPresent(),
                        "Finite access-layer base is not one exact full connector-support block");
            }
            // The role-count rule matches compileCell's, and the block rule is the same as for
            // cross bases.
            if (source.roles().contains(CellRole.FINITE_PAD_LAYER_BASE)) {
                require(source.disposition()
                                == ExactTerracedFunctionalGeometryClosure.CellDisposition.PLACE
                                && (source.roles().size() == 2 || source.roles().size() == 3
                                && source.roles().contains(CellRole.FOOTPRINT_WATER_ROOF_BASE))
                                && source.roles().contains(CellRole.FOUNDATION)
                                && state.role()
                                        == SupplementalBlockStateContract.Role.FOUNDATION
                                && state.collisionHeight() == 1.0d
                                && variant.isPresent()
                                && variant.orElseThrow().placementRole()
                                        == TerracedCityExecutionPlan.PlacementRole.FOUNDATION
                                && !state.state().isAir()
                                && state.state().getFluidState().isEmpty()
                                && !state.state().hasBlockEntity()
                                && !(state.state().getBlock() instanceof FallingBlock)
                                && state.state().isCollisionShapeFullBlock(
                                        EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
                                && state.state().isFaceSturdy(EmptyBlockGetter.INSTANCE,
                                        BlockPos.ZERO, Direction.UP, SupportType.FULL)
                                && rotation == TerracedCityExecutionPlan.MinecraftRotation.NONE,
                        "Finite pad-layer base is not one full dry non-falling foundation block");
            }
            // Both allowed role sets are compared as sets, and each must be one full
            // foundation-variant block with no rotation.
            if (source.roles().contains(CellRole.FOOTPRINT_WATER_ROOF_BASE)) {
                Set<CellRole> roles = Set.copyOf(source.roles());
                require((roles.equals(EnumSet.of(CellRole.FOUNDATION,
                                        CellRole.FINITE_PAD_LAYER_BASE,
                                        CellRole.FOOTPRINT_WATER_ROOF_BASE))
                                || roles.equals(EnumSet.of(CellRole.RETAINING_WALL,
                                        CellRole.FOOTPRINT_WATER_ROOF_BASE)))
                                && source.disposition()
                                        == ExactTerracedFunctionalGeometryClosure.CellDisposition.PLACE
                                && state.role()
                                        == SupplementalBlockStateContract.Role.FOUNDATION
                                && state.collisionHeight() == 1.0d
                                && variant.isPresent()
                                && variant.orElseThrow().placementRole()
                                        == TerracedCityExecutionPlan.PlacementRole.FOUNDATION
                                && !state.state().isAir()
                                && state.state().getFluidState().isEmpty()
                                && !state.state().hasBlockEntity()
                                && !(state.state().getBlock() instanceof FallingBlock)
                                && state.state().isCollisionShapeFullBlock(
                                        EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
                                && state.state().isFaceSturdy(EmptyBlockGetter.INSTANCE,
                                        BlockPos.ZERO, Direction.UP, SupportType.FULL)
                                && rotation == TerracedCityExecutionPlan.MinecraftRotation.NONE,
                        "Footprint WATER roof base is not one full dry non-falling foundation or wall block");
            }
            // Each role must be a public-space base, a FOUNDATION-set role other than
            // PAD_SUPPORT_ROOF, or a walk role; the condition groups as a || (b && c) || d. The
            // state may be foundation, road surface or walk surface, but must be a full, dry,
            // non-falling block.
            if (source.roles().contains(CellRole.SURFACE_WATER_CAP)) {
                require(source.disposition()
                                == ExactTerracedFunctionalGeometryClosure.CellDisposition.PLACE
                                && source.roles().stream().allMatch(role ->
                                        role == CellRole.PUBLIC_SPACE_BASE
                                        || role != CellRole.PAD_SUPPORT_ROOF
                                        && FOUNDATION.contains(role)
                                        || WALK.contains(role))
                                && state.collisionHeight() == 1.0d
                                && (state.role() == SupplementalBlockStateContract.Role.FOUNDATION
                                || state.role() == SupplementalBlockStateContract.Role.ROAD_SURFACE
                                || state.role() == SupplementalBlockStateContract.Role.WALK_SURFACE)
                                && !state.state().isAir()
                                && state.state().getFluidState().isEmpty()
                                && !state.state().hasBlockEntity()
                                && !(state.state().getBlock() instanceof FallingBlock)
                                && state.state().isCollisionShapeFullBlock(
                                        EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
                                && state.state().isFaceSturdy(EmptyBlockGetter.INSTANCE,
                                        BlockPos.ZERO, Direction.UP, SupportType.FULL)
                                && rotation == TerracedCityExecutionPlan.MinecraftRotation.NONE,
                        "Surface-water cap is not one exact full dry non-falling block");
            }
            // A pad-support roof needs PAD_FILL. With a surface role it must be a road-surface
            // state with no variant, or a walk-surface state with a walk variant; otherwise it
            // must be foundation with a foundation variant.
            if (source.roles().contains(CellRole.PAD_SUPPORT_ROOF)) {
                boolean roadSurface = source.roles().stream()
                        .anyMatch(PAD_SUPPORT_ROOF_SURFACES::contains);
                boolean stateRoleMatches = !roadSurface ? state.role()
                                == SupplementalBlockStateContract.Role.FOUNDATION
                                && variant.isPresent() && variant.orElseThrow().placementRole()
                                == TerracedCityExecutionPlan.PlacementRole.FOUNDATION
                        : state.role()
                                == SupplementalBlockStateContract.Role.ROAD_SURFACE
                                && variant.isEmpty()
                        || state.role() == SupplementalBlockStateContract.Role.WALK_SURFACE
                                && variant.isPresent() && variant.orElseThrow().placementRole()
                                == TerracedCityExecutionPlan.PlacementRole.WALK_SURFACE;
                require(source.disposition()
                                == ExactTerracedFunctionalGeometryClosure.CellDisposition.PLACE
                                && source.roles().contains(CellRole.PAD_FILL)
                                && source.roles().stream().allMatch(role -> role == CellRole.PAD_FILL
                                || role == CellRole.PAD_SUPPORT_ROOF
                                || PAD_SUPPORT_ROOF_SURFACES.contains(role))
                                && state.collisionHeight() == 1.0d
                                && stateRoleMatches
                                && !state.state().isAir()
                                && state.state().getFluidState().isEmpty()
                                && !state.state().hasBlockEntity()
                                && !(state.state().getBlock() instanceof FallingBlock)
                                && state.state().isCollisionShapeFullBlock(
                                        EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
                                && state.state().isFaceSturdy(EmptyBlockGetter.INSTANCE,
                                        BlockPos.ZERO, Direction.UP, SupportType.FULL)
                                && rotation == TerracedCityExecutionPlan.MinecraftRotation.NONE,
                        "Pad-support roof is not one exact full dry non-falling block");
            }
        }

        boolean finiteRoadLayerBase() {
            return source.roles().contains(CellRole.FINITE_ROAD_LAYER_BASE);
        }

        boolean finiteAccessLayerBase() {
            return source.roles().contains(CellRole.FINITE_ACCESS_LAYER_BASE);
        }

        boolean finitePadLayerBase() {
            return source.roles().contains(CellRole.FINITE_PAD_LAYER_BASE);
        }

        /**
         * True when the source cell carries any of the three finite layer-base roles.
         */
        boolean finiteLayerBase() {
            return finiteRoadLayerBase() || finiteAccessLayerBase() || finitePadLayerBase();
        }

        boolean naturalRetainingCrossBase() {
            return source.roles().contains(CellRole.FINITE_RETAINING_CROSS_BASE);
        }

        boolean surfaceWaterCap() { return source.roles().contains(CellRole.SURFACE_WATER_CAP); }
        boolean padSupportRoof() { return source.roles().contains(CellRole.PAD_SUPPORT_ROOF); }
        boolean footprintWaterRoofBase() {
            return source.roles().contains(CellRole.FOOTPRINT_WATER_ROOF_BASE);
        }

        /**
         * Clears have no footprint. Actions with a variant derive theirs from that variant, using
         * the action's rotation and no mirror. Others get a one-cell footprint at the position,
         * with one full-support requirement on the block below.
         */
        public Optional<SupplementalBlockStateContract.PlacementFootprint> footprint() {
            if (source.disposition() == ExactTerracedFunctionalGeometryClosure.CellDisposition.CLEAR)
                return Optional.empty();
            var position = source.position();
            BlockPos pos = new BlockPos(position.x(), position.y(), position.z());
            return variant.isPresent()
                    ? Optional.of(RegistryResolvedSupplementalClosure.deriveFootprint(pos,
                            variant.get(),
                            TerracedCityExecutionPlan.MinecraftMirror.NONE,
                            rotation))
                    : Optional.of(new SupplementalBlockStateContract.PlacementFootprint(pos,
                            Set.of(pos), Set.of(pos), Set.of(), Set.of(
                                    new SupplementalBlockStateContract.SupportRequirement(
                                            pos.below(), SupportType.FULL))));
        }
    }

    /**
     * Both lists are copied immutable on construction; writes keep slice order, which is the order
     * they are hashed.
     */
    public record CompiledChunk(int chunkX, int chunkZ, List<BlockAction> writes,
            List<ExactTerracedFunctionalGeometryClosure.FunctionalCell> verifyCells) {
        public CompiledChunk {
            writes = List.copyOf(writes); verifyCells = List.copyOf(verifyCells);
        }
    }

    /**
     * SHA-256 builder: integers are fed as 4 big-endian bytes, so integer(258) adds 00 00 01 02,
     * and texts are UTF-8 bytes preceded by their length, so text("ab") adds 00 00 00 02 then the
     * two bytes.
     */
    private static final class Digest {
        private final MessageDigest digest;
        private Digest() {
            // Every Java platform must provide SHA-256, so a missing algorithm is treated as
            // impossible.
            try { this.digest = MessageDigest.getInstance("SHA-256"); }
            catch (NoSuchAlgorithmException exception) { throw new AssertionError(exception); }
        }
        private Digest integer(int value) {
            digest.update((byte) (value >>> 24)); digest.update((byte) (value >>> 16));
            digest.update((byte) (value >>> 8)); digest.update((byte) value);
            return this;
        }
        private Digest text(String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            integer(bytes.length); digest.update(bytes); return this;
        }
        /**
         * Completes the hash and returns 64 lowercase hex characters; each Digest is finished once
         * here.
         */
        private String finish() { return HexFormat.of().formatHex(digest.digest()); }
    }
}
