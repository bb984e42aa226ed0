package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.engineering.LocalRoadEngineeringGeometry;
import com.ixnovik.cities.city.materialization.TerracedFootprintReadEnvelope;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * S8A canonical geometry closure for the terraced route envelope.
 * <p>
 * Every geometry product closes over a SHA-256 root; coordinates are put in
 * canonical order before each root closes. Decoration exclusion masks bind the
 * current pad, road, structure and snapshot roots plus a slot-specific
 * replaceable-clearance root when present. Public city-exit geometry roots
 * always record {@code runtime_eligible} as false.
 */
public final class ExactTerracedFunctionalGeometryClosure {

    /**
     * Disposition names are hashed into functional-cell roots, so renaming a constant changes
     * those roots.
     */
    public enum CellDisposition { VERIFY, CLEAR, PLACE }

    /**
     * A world column identified only by x and z. Its natural order fixes the canonical order of
     * footprints.
     */
    public record CellColumn(int x, int z) implements Comparable<CellColumn> {
        public CellColumn {
            // The long cast matters because Math.abs(Integer.MIN_VALUE) stays negative as an int
            // and would pass the bound. Each axis must lie within ±30,000,000 inclusive, so
            // 30_000_000 is accepted and 30_000_001 is rejected.
            require(Math.abs((long) x) <= 30_000_000L && Math.abs((long) z) <= 30_000_000L,
                    "Functional column lies outside world bounds");
        }

        /**
         * Orders by x, then by z.
         */
        @Override public int compareTo(CellColumn other) {
            int byX = Integer.compare(x, other.x);
            return byX == 0 ? Integer.compare(z, other.z) : byX;
        }
    }

    /** A stair cell with its ascent direction and its own root. */
    public record OrientedStair(CellPosition position,
            CityBuildingMetadataAdapter.Direction ascendingFacing,
            String rootSha256) implements Comparable<OrientedStair> {

        /**
         * Position and ascent direction are mandatory, and the root is validated on construction.
         */
        public OrientedStair {
            Objects.requireNonNull(position, "oriented stair position");
            Objects.requireNonNull(ascendingFacing, "oriented stair ascent direction");
            rootSha256 = requireRoot(rootSha256, "oriented stair");
        }

        /**
         * Orders by cell position, then by ascent direction. Two stairs at one cell with different
         * facings stay distinct, while the root plays no part in ordering.
         */
        @Override public int compareTo(OrientedStair other) {
            int byPosition = position.compareTo(other.position);
            return byPosition == 0 ? ascendingFacing.compareTo(other.ascendingFacing) : byPosition;
        }
    }

    /**
     * Roles, owners and sources are hashed in the order the caller supplies, without sorting here.
     * The same cell given with reordered lists yields a different root, so callers must pass them
     * in a stable order.
     */
    private static String functionalCellRoot(CellPosition position, CellDisposition disposition,
            List<CellRole> roles, List<String> ownerIds, List<String> sources) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-functional-cell:v1");
        position(digest, "position", position); field(digest, "disposition", disposition.name());
        roles.forEach(role -> field(digest, "role", role.name()));
        ownerIds.forEach(owner -> field(digest, "owner", owner));
        sources.forEach(root -> field(digest, "source_root_sha256", root));
        return finish(digest);
    }

    /**
     * Each list is put in canonical order before hashing, so caller order does not affect the
     * root. Protected volumes contribute only their roots.
     */
    private static String padGeometryRoot(String id, String resolvedRoot,
            List<CellColumn> footprint, List<CellPosition> cuts, List<CellPosition> fills,
            List<CellPosition> surfaceWaterCaps,
            List<CellPosition> foundations, List<ProtectedVolume> protectedVolumes) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-pad-geometry:v2-water-caps");
        field(digest, "pad_id", id); field(digest, "resolved_pad_root_sha256", resolvedRoot);
        canonicalComparable(footprint, "pad-root footprint", false).forEach(column -> column(digest, "footprint", column));
        canonicalComparable(cuts, "pad-root cut", true).forEach(position -> position(digest, "cut", position));
        canonicalComparable(fills, "pad-root fill", true).forEach(position -> position(digest, "fill", position));
        canonicalComparable(surfaceWaterCaps, "pad-root surface-water cap", true).forEach(position -> position(digest, "surface_water_cap", position));
        canonicalComparable(foundations, "pad-root foundation", true).forEach(position -> position(digest, "foundation", position));
        canonicalComparable(protectedVolumes, "pad-root protection", true).forEach(volume -> field(digest, "protected_root_sha256", volume.rootSha256()));
        return finish(digest);
    }

    /**
     * Source link ids are hashed in the given order. The part labels and their sequence are part
     * of the root, so reordering the append calls changes it.
     */
    private static String corridorGeometryRoot(String corridorRoot, CorridorParts parts, List<String> spanIds) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-corridor-geometry:v1");
        field(digest, "corridor_root_sha256", corridorRoot); parts.sourceLinkIds.forEach(id -> field(digest, "source_link_id", id));
        appendPositions(digest, "surface", parts.surface);
        canonicalComparable(parts.profiles, "corridor profiles", true).forEach(profile -> field(digest, "surface_profile_root_sha256", profile.rootSha256()));
        appendPositions(digest, "support", parts.support); appendPositions(digest, "clearance", parts.clearance);
        appendPositions(digest, "guard", parts.guard); appendPositions(digest, "bridge", parts.bridge);
        appendPositions(digest, "tunnel", parts.tunnel); canonicalStrings(spanIds, "corridor span", true).forEach(spanId -> field(digest, "protected_span_id", spanId));
        return finish(digest);
    }

    /**
     * Field labels and their sequence are fixed by the schema string. Profiles, boundary cells and
     * contributing roots are hashed in the order the geometry supplies them.
     */
    private static String publicCityExitGeometryRoot(PublicCityExitGeometry geometry) {
        Objects.requireNonNull(geometry, "public city-exit geometry");
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-public-city-exit-geometry:v1");
        field(digest, "id", geometry.id());
        field(digest, "city_id", geometry.cityId());
        field(digest, "public_city_exit_intent_root_sha256", geometry.publicCityExitIntentRootSha256());
        field(digest, "public_city_exit_node_root_sha256", geometry.publicCityExitNodeRootSha256());
        field(digest, "routed_link_id", geometry.routedLinkId());
        field(digest, "routed_link_root_sha256", geometry.routedLinkRootSha256());
        field(digest, "finite_retaining_closure_root_sha256", geometry.finiteRetainingClosureRootSha256());
        field(digest, "outward_direction", geometry.outwardDirection().name());
        field(digest, "left_footpath_width_blocks", geometry.leftFootpathWidthBlocks());
        field(digest, "vehicle_width_blocks", geometry.vehicleWidthBlocks());
        field(digest, "right_footpath_width_blocks", geometry.rightFootpathWidthBlocks());
        field(digest, "transition_blocks", geometry.transitionBlocks());
        field(digest, "clearance_blocks", geometry.clearanceBlocks());
        field(digest, "foundation_depth_blocks", geometry.foundationDepthBlocks());
        field(digest, "bridge_deck_thickness_blocks", geometry.bridgeDeckThicknessBlocks());
        bounds(digest, "travel", geometry.travelBounds());
        bounds(digest, "construction", geometry.constructionBounds());
        bounds(digest, "last_city_mask_plane", geometry.lastCityMaskPlaneBounds());
        bounds(digest, "first_cities_work_plane", geometry.firstCitiesWorkPlaneBounds());
        bounds(digest, "ownership", geometry.ownershipBounds());
        bounds(digest, "last_cities_owned_plane", geometry.lastCitiesOwnedPlaneBounds());
        bounds(digest, "first_external_takeover_plane", geometry.firstExternalTakeoverPlaneBounds());
        bounds(digest, "left_retaining_support", geometry.leftRetainingSupportBounds());
        bounds(digest, "right_retaining_support", geometry.rightRetainingSupportBounds());
        bounds(digest, "left_footpath", geometry.leftFootpathBounds());
        bounds(digest, "vehicle", geometry.vehicleBounds());
        bounds(digest, "right_footpath", geometry.rightFootpathBounds());
        geometry.lastCityMaskSurfaceProfiles().forEach(profile -> field(digest, "last_city_mask_surface_profile_root_sha256", profile.rootSha256()));
        geometry.transitionSurfaceProfiles().forEach(profile -> field(digest, "transition_surface_profile_root_sha256", profile.rootSha256()));
        // Boundary cells are hashed as three separate coordinate fields per cell, in the order
        // given.
        geometry.externalTakeoverBoundaryCells().forEach(cell -> {
            field(digest, "external_takeover_x", cell.x());
            field(digest, "external_takeover_y", cell.y());
            field(digest, "external_takeover_z", cell.z());
        });
        appendPositions(digest, "foundation_envelope", geometry.foundationEnvelopeCells());
        appendPositions(digest, "clearance_envelope", geometry.clearanceEnvelopeCells());
        appendPositions(digest, "cities_ownership", geometry.citiesOwnershipCells());
        geometry.contributingCorridorGeometryRootsSha256().forEach(root ->
                field(digest, "contributing_corridor_geometry_root_sha256", root));
        // These two flags are hashed as constant false, so every public city-exit root commits to
        // being neither runtime-eligible nor a materialization authorization. Flipping either
        // would change every such root.
        field(digest, "runtime_eligible", false);
        field(digest, "authorizes_materialization", false);
        return finish(digest);
    }

    /**
     * Engineering roles are reduced to a canonical enum order, so their input order does not
     * affect the root.
     */
    private static String surfaceProfileRoot(CellPosition body, int top, RoadCorridorPlanner.Segment role,
            List<LocalRoadEngineeringGeometry.Role> engineeringRoles) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-corridor-physical-surface:v1");
        position(digest, "body", body);
        field(digest, "top_half_y", top);
        field(digest, "segment", role.name());
        canonicalEnums(engineeringRoles, LocalRoadEngineeringGeometry.Role.class, "surface roles")
                .forEach(engineeringRole -> field(digest, "engineering_role", engineeringRole.name()));
        return finish(digest);
    }

    private static String junctionGeometryRoot(String junctionId, String ownerLinkId, Collection<CellPosition> positions,
            String sourceRoot) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-junction-geometry:v1");
        field(digest, "junction_node_id", junctionId); field(digest, "owning_link_id", ownerLinkId);
        // The collection is copied into a list for appendPositions.
        appendPositions(digest, "cell", new ArrayList<>(positions)); field(digest, "source_patch_root_sha256", sourceRoot);
        return finish(digest);
    }

    /**
     * The width is hashed as the constant 3, so every access root commits to a three-block width.
     */
    private static String accessGeometryRoot(String id, String padId, String accessRoot, String portRoot,
            List<CellPosition> surface, List<CellPosition> support, List<CellPosition> clearance, List<CellPosition> stairs,
            List<OrientedStair> orientedStairs, List<CellPosition> landing, List<CellPosition> guard) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-access-geometry:v2-upper-stair-cell");
        field(digest, "id", id); field(digest, "pad_id", padId); field(digest, "authored_access_root_sha256", accessRoot);
        field(digest, "sidewalk_port_root_sha256", portRoot); field(digest, "width_blocks", 3);
        appendPositions(digest, "surface", surface); appendPositions(digest, "support", support);
        appendPositions(digest, "clearance", clearance); appendPositions(digest, "stairs", stairs);
        // Only the stair roots are hashed here; position and facing enter through each stair's own
        // root.
        canonicalComparable(orientedStairs, "oriented stair roots", true).forEach(stair -> field(digest, "oriented_stair_root_sha256", stair.rootSha256()));
        appendPositions(digest, "landing", landing); appendPositions(digest, "guard", guard);
        return finish(digest);
    }

    /**
     * The stair positions use the label "stair", unlike "stairs" in access roots. Changing either
     * label changes the respective roots.
     */
    private static String throatGeometryRoot(ExactAuthoredPublicAccessClosure.EntranceThroat throat,
            String accessRoot, List<CellPosition> surface, List<CellPosition> support, List<CellPosition> clearance,
            List<CellPosition> stairs, List<OrientedStair> orientedStairs) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-entrance-throat-geometry:v2-upper-stair-cell");
        field(digest, "id", throat.id()); field(digest, "pad_id", throat.padId()); field(digest, "authored_access_root_sha256", accessRoot);
        field(digest, "entrance_throat_root_sha256", throat.rootSha256());
        field(digest, "projected_native_padding_root_sha256", throat.projectedNativePaddingRootSha256());
        appendPositions(digest, "surface", surface); appendPositions(digest, "support", support);
        appendPositions(digest, "clearance", clearance); appendPositions(digest, "stair", stairs);
        canonicalComparable(orientedStairs, "oriented throat stair roots", true).forEach(stair -> field(digest, "oriented_stair_root_sha256", stair.rootSha256()));
        return finish(digest);
    }

    /**
     * Including the connector root gives the same cell and facing a different root under each
     * connector.
     */
    private static String orientedStairRoot(String connectorRoot, CellPosition position,
            CityBuildingMetadataAdapter.Direction ascendingFacing) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-oriented-stair:v1");
        field(digest, "connector_root_sha256", connectorRoot); position(digest, "position", position);
        field(digest, "ascending_facing", ascendingFacing.name());
        return finish(digest);
    }

    private static String retainingTierRoot(int index, int height, int setback, List<CellPosition> wall,
            List<CellPosition> guard, List<CellPosition> transition) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-retaining-tier:v1"); field(digest, "index", index);
        field(digest, "height", height); field(digest, "setback", setback);
        appendPositions(digest, "wall", wall); appendPositions(digest, "guard", guard); appendPositions(digest, "transition", transition);
        return finish(digest);
    }

    /**
     * Owners and tiers are put in canonical order before hashing. Wall, guard and transition cells
     * follow in that fixed sequence.
     */
    private static String retainingGeometryRoot(String edgeId, List<String> owners, List<RetainingWallTier> tiers,
            List<CellPosition> wall, List<CellPosition> guard, List<CellPosition> transition) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-retaining-geometry:v1"); field(digest, "edge_id", edgeId);
        canonicalStrings(owners, "wall-root owner", false).forEach(owner -> field(digest, "owner", owner));
        canonicalComparable(tiers, "wall-root tiers", false).forEach(tier -> field(digest, "tier_root_sha256", tier.rootSha256()));
        appendPositions(digest, "wall", wall); appendPositions(digest, "guard", guard); appendPositions(digest, "transition", transition);
        return finish(digest);
    }

    private static String publicSpaceGeometryRoot(String padId, String kind, List<CellPosition> base,
            List<CellPosition> clearance, String accessGeometryId) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-public-space-geometry:v1"); field(digest, "pad_id", padId);
        field(digest, "kind", kind); appendPositions(digest, "base", base); appendPositions(digest, "clearance", clearance);
        field(digest, "access_geometry_id", accessGeometryId);
        return finish(digest);
    }

    private static String decorationExclusionMaskRoot(BoundEvidence evidence, ExactTerracePadResolver.ResolvedPad pad,
            CellPosition slotPosition, FunctionalCell replaceableClearanceCell) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-decoration-exclusion-mask:v2");
        field(digest, "authorized_write_column_root_sha256", evidence.authorizedColumnsRoot());
        field(digest, "snapshot_root_sha256", evidence.snapshotRoot());
        field(digest, "structure_exclusion_root_sha256", evidence.structureRoot());
        field(digest, "pad_root_sha256", padRoot(pad));
        field(digest, "road_root_sha256", evidence.roadRoot());
        position(digest, "slot", slotPosition);
        // The presence flag is hashed before the optional root. A mask with no replaceable
        // clearance therefore cannot share a field sequence with one that has it.
        field(digest, "replaceable_clearance_present", replaceableClearanceCell != null);
        if (replaceableClearanceCell != null) {
            field(digest, "replaceable_clearance_root_sha256", replaceableClearanceCell.rootSha256());
        }
        // The four evidence maps are hashed in their own iteration order. The mask root is
        // reproducible only if that order is stable for equal contents.
        evidence.transformRoots().forEach((padId, root) -> { field(digest, "transform_pad_id", padId); field(digest, "transform_root_sha256", root); });
        evidence.accessRoots().forEach((padId, root) -> { field(digest, "access_pad_id", padId); field(digest, "access_root_sha256", root); });
        evidence.sidewalkPortRoots().forEach((padId, root) -> { field(digest, "sidewalk_port_pad_id", padId); field(digest, "sidewalk_port_root_sha256", root); });
        evidence.nativePaddingRoots().forEach((padId, root) -> { field(digest, "native_padding_pad_id", padId); field(digest, "native_padding_root_sha256", root); });
        return finish(digest);
    }

    private static String aggregateGeometryRoot(BoundEvidence evidence, List<PadGeometry> pads,
            List<CorridorGeometry> corridors, PublicCityExitGeometry publicCityExitGeometry, List<JunctionGeometry> junctions, List<ThroatGeometry> throats,
            List<AccessGeometry> accesses, List<RetainingWallGeometry> walls, List<PublicSpaceGeometry> spaces,
            List<ProtectedVolume> volumes, List<FunctionalCell> cells, List<DecorationSlot> slots) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-aggregate-geometry:v4-public-city-exit");
        // The ten bound evidence roots are hashed in this fixed order under one shared label.
        // Reordering the list changes the aggregate root even when every value is the same.
        for (String root : List.of(evidence.intentRoot(), evidence.snapshotReceiptRoot(), evidence.snapshotRoot(),
                evidence.padRoot(), evidence.roadRoot(), evidence.structureRoot(),
                evidence.surfaceWaterCapClassificationRoot(), evidence.planningRoot(),
                evidence.worldPinRoot(), evidence.authorizedColumnsRoot())) {
            field(digest, "bound_root_sha256", root);
        }
        // An absent material envelope contributes empty values for both envelope fields rather
        // than omitting them. The field count stays the same whether or not the envelope is
        // present.
        field(digest, "material_footprint_envelope_root_sha256", evidence.materialEnvelope()
                .map(TerracedFootprintReadEnvelope::rootSha256).orElse(""));
        field(digest, "prepared_materials_root_sha256", evidence.materialEnvelope()
                .map(TerracedFootprintReadEnvelope::materialsRootSha256).orElse(""));
        evidence.nativePaddingRoots().forEach((padId, root) -> { field(digest, "native_padding_pad_id", padId); field(digest, "native_padding_root_sha256", root); });
        appendEvidenceRoots(digest, "pad", pads.stream().map(PadGeometry::rootSha256).toList());
        appendEvidenceRoots(digest, "corridor", corridors.stream().map(CorridorGeometry::rootSha256).toList());
        // A missing public city-exit geometry fails here with a NullPointerException rather than
        // hashing a placeholder.
        field(digest, "public_city_exit_geometry_root_sha256",
                Objects.requireNonNull(publicCityExitGeometry, "public city-exit geometry").rootSha256());
        appendEvidenceRoots(digest, "junction", junctions.stream().map(JunctionGeometry::rootSha256).toList());
        appendEvidenceRoots(digest, "throat", throats.stream().map(ThroatGeometry::rootSha256).toList());
        appendEvidenceRoots(digest, "access", accesses.stream().map(AccessGeometry::rootSha256).toList());
        appendEvidenceRoots(digest, "wall", walls.stream().map(RetainingWallGeometry::rootSha256).toList());
        appendEvidenceRoots(digest, "public_space", spaces.stream().map(PublicSpaceGeometry::rootSha256).toList());
        appendEvidenceRoots(digest, "protected", volumes.stream().map(ProtectedVolume::rootSha256).toList());
        appendEvidenceRoots(digest, "cell", cells.stream().map(FunctionalCell::rootSha256).toList());
        appendEvidenceRoots(digest, "decoration_slot", slots.stream().map(DecorationSlot::rootSha256).toList());
        return finish(digest);
    }

    /**
     * Groups cells and slots by chunk, then emits one slice per chunk in ascending x, then z
     * order, each with its own root. The returned list is unmodifiable.
     */
    private static List<ChunkSlice> chunkSlices(String aggregateGeometryRoot,
            List<FunctionalCell> cells, List<DecorationSlot> slots) {
        TreeMap<ChunkKey, List<FunctionalCell>> byCell = new TreeMap<>();
        TreeMap<ChunkKey, List<DecorationSlot>> bySlot = new TreeMap<>();
        cells.forEach(cell -> byCell.computeIfAbsent(new ChunkKey(cell.position().chunkX(), cell.position().chunkZ()),
                ignored -> new ArrayList<>()).add(cell));
        slots.forEach(slot -> bySlot.computeIfAbsent(new ChunkKey(slot.position().chunkX(), slot.position().chunkZ()),
                ignored -> new ArrayList<>()).add(slot));
        // The key set is the union of cell and slot chunks in ChunkKey order. A chunk holding only
        // slots still gets a slice, with an empty cell list.
        TreeSet<ChunkKey> order = new TreeSet<>(); order.addAll(byCell.keySet()); order.addAll(bySlot.keySet());
        // At least one chunk and at most 512 distinct chunks must be touched by cells or slots.
        // Empty input fails here as well as oversized input.
        require(!order.isEmpty() && order.size() <= 512, "Canonical chunk-slice budget exceeded");
        List<ChunkSlice> result = new ArrayList<>();
        for (ChunkKey chunk : order) {
            List<FunctionalCell> chunkCells = canonicalComparable(byCell.getOrDefault(chunk, List.of()), "slice cells", true);
            List<DecorationSlot> chunkSlots = canonicalComparable(bySlot.getOrDefault(chunk, List.of()), "slice slots", true);
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            field(digest, "schema", "dtc-cities:s8a-chunk-slice:v1");
            // Each slice binds the aggregate root, so a slice cannot be reused under a different
            // aggregate, even when it has the same cells.
            field(digest, "aggregate_geometry_root_sha256", aggregateGeometryRoot);
            field(digest, "chunk_x", chunk.x()); field(digest, "chunk_z", chunk.z());
            chunkCells.forEach(cell -> {
                // Every cell must land at local 0..15 on both axes within its own chunk. This
                // holds only if chunkX/localX split coordinates with floor semantics, for example
                // x = -1 giving chunk -1 and local 15.
                require(cell.position().localX() >= 0 && cell.position().localX() < 16 && cell.position().localZ() >= 0 && cell.position().localZ() < 16,
                        "Canonical floorDiv/floorMod chunk slicing failed");
                field(digest, "functional_cell_root_sha256", cell.rootSha256());
            });
            chunkSlots.forEach(slot -> field(digest, "decoration_slot_root_sha256", slot.rootSha256()));
            result.add(new ChunkSlice(chunk.x(), chunk.z(), chunkCells, chunkSlots, finish(digest)));
        }
        return List.copyOf(result);
    }


    /**
     * Chunk coordinates ordered by x, then z. This ordering drives both the TreeMaps and the slice
     * sequence.
     */
    private record ChunkKey(int x, int z) implements Comparable<ChunkKey> {
        @Override public int compareTo(ChunkKey other) {
            int byX = Integer.compare(x, other.x); return byX == 0 ? Integer.compare(z, other.z) : byX;
        }
    }
}
