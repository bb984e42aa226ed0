package com.ixnovik.cities.city.terrain.v2;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

/**
 * Builds SHA-256 binding roots from canonical, order-fixed field sequences; any change to a schema
 * string, field name or field order changes every root it feeds.
 */
public final class ExactTerracedFunctionalGeometryClosure {

    public record CellColumn(int x, int z) implements Comparable<CellColumn> {
        public CellColumn {
            // The long cast keeps Math.abs(Integer.MIN_VALUE) from staying negative and slipping
            // past the bound.
            require(Math.abs((long) x) <= 30000000L
                    && Math.abs((long) z) <= 30000000L,
                    "Functional column lies outside world bounds");
        }

        @Override
        public int compareTo(CellColumn other) {
            int result = Integer.compare(x, other.x);
            return result == 0 ? Integer.compare(z, other.z) : result;
        }
    }

    /**
     * The order of every field below is part of the root; reordering, renaming or adding a field
     * changes the hash even when the data is unchanged.
     */
    private static String receiptRoot(Receipt r) {
        MessageDigest d = ExactTerrainSourceDescriptor.sha256();
        field(d, "schema", "dtc-cities:exact-terraced-functional-geometry-closure:v58-public-city-exit-geometry");
        field(d, "revision", 58);
        for (String root : List.of(
                r.exactTerrainDerivationIntentRootSha256,
                r.exactTerraceSnapshotDerivationRootSha256,
                r.terraceTerrainSnapshotRootSha256,
                r.exactPadResolutionReceiptRootSha256,
                r.exactRoadNetworkReceiptRootSha256,
                r.exactStructureExclusionReceiptRootSha256,
                r.surfaceWaterCapClassificationRootSha256,
                r.planningBasisRootSha256,
                r.worldPinIdentityRootSha256,
                r.authorizedWriteColumnRootSha256)) field(d, "bound_root_sha256", root);
        field(d, "material_footprint_envelope_root_sha256",
                r.materialFootprintEnvelopeRootSha256.orElse(""));
        field(d, "prepared_materials_root_sha256", r.preparedMaterialsRootSha256.orElse(""));
        r.catalogPlacementTransformRootsByPadId.forEach((padId, rootSha256) -> {
            field(d, "transform_pad_id", padId);
            field(d, "transform_root_sha256", rootSha256);
        });
        r.authoredPublicAccessClosureRootsByPadId.forEach((padId, rootSha256) -> {
            field(d, "access_pad_id", padId);
            field(d, "access_root_sha256", rootSha256);
        });
        r.sidewalkPortRootsByPadId.forEach((padId, rootSha256) -> {
            field(d, "sidewalk_port_pad_id", padId);
            field(d, "sidewalk_port_root_sha256", rootSha256);
        });
        r.nativePaddingRootsByPadId.forEach((padId, rootSha256) -> {
            field(d, "native_padding_pad_id", padId);
            field(d, "native_padding_root_sha256", rootSha256);
        });
        // The seam count goes in before the seams, so the end of this list is fixed before the
        // evidence lists that follow.
        field(d, "retaining_access_seam_count", r.retainingAccessSeamRootsByEdge.size());
        r.retainingAccessSeamRootsByEdge.forEach((edge, root) -> {
            field(d, "retaining_access_edge", edge);
            field(d, "retaining_access_seam_root_sha256", root);
        });
        // Each evidence list is sorted, deduplicated and checked as a 64-digit lowercase hex root
        // before hashing, so input order does not affect the result.
        appendEvidenceRoots(d, "pad", r.padGeometries.stream().map(PadGeometry::rootSha256).toList());
        appendEvidenceRoots(d, "corridor", r.corridorGeometries.stream()
                .map(CorridorGeometry::rootSha256).toList());
        field(d, "public_city_exit_geometry_root_sha256", r.publicCityExitGeometry.rootSha256());
        appendEvidenceRoots(d, "junction", r.junctionGeometries.stream()
                .map(JunctionGeometry::rootSha256).toList());
        appendEvidenceRoots(d, "throat", r.throatGeometries.stream()
                .map(ThroatGeometry::rootSha256).toList());
        appendEvidenceRoots(d, "access", r.accessGeometries.stream()
                .map(AccessGeometry::rootSha256).toList());
        appendEvidenceRoots(d, "retaining", r.retainingWallGeometries.stream()
                .map(RetainingWallGeometry::rootSha256).toList());
        appendEvidenceRoots(d, "public_space", r.publicSpaceGeometries.stream()
                .map(PublicSpaceGeometry::rootSha256).toList());
        appendEvidenceRoots(d, "protected", r.protectedVolumes.stream()
                .map(ProtectedVolume::rootSha256).toList());
        appendEvidenceRoots(d, "natural_retaining_span",
                r.naturalRetainingSpans.stream()
                        .map(ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan
                                ::rootSha256)
                        .toList());
        appendEvidenceRoots(d, "functional", r.functionalCells.stream()
                .map(FunctionalCell::rootSha256).toList());
        appendEvidenceRoots(d, "decoration", r.decorationSlots.stream()
                .map(DecorationSlot::rootSha256).toList());
        appendEvidenceRoots(d, "slice", r.chunkSlices.stream()
                .map(ChunkSlice::rootSha256).toList());
        WorkCounters c = r.workCounters;
        for (long value : List.of(
                c.authorizedColumns(), c.visitedColumns(),
                c.functionalCellsBeforeDeduplication(), c.functionalCellsAfterDeduplication(),
                c.padCells(), c.corridorCells(), c.accessCells(),
                c.accessSurfaceIndexVisits(), c.retainingWallCells(),
                c.publicSpaceCells(), c.protectedCells(), c.decorationSlots(),
                c.chunkSlices(), c.corridorEdgeQueries())) field(d, "work", value);
        // Gates are sorted by name so the root does not depend on the collection's iteration
        // order.
        r.openGates.stream().sorted(Comparator.comparing(Enum::name))
                .forEach(gate -> field(d, "open_gate", gate.name()));
        // These constant flags are hashed so a receipt whose root matches always declares no
        // runtime eligibility, no materialization and no world or chunk access.
        field(d, "runtime_eligible", false);
        field(d, "authorizes_materialization", false);
        field(d, "uses_world_reads", false);
        field(d, "uses_chunk_loads", false);
        field(d, "uses_forced_loads", false);
        return finish(d);
    }

    private static String authorizedColumnRoot(
            Collection<ExactTerrainPatch.ColumnPosition> columns) {
        MessageDigest d = ExactTerrainSourceDescriptor.sha256();
        field(d, "schema", "dtc-cities:s8a-authorized-write-columns:v1");
        // Sorted so caller order does not matter; duplicates are not removed and each copy is
        // hashed.
        columns.stream().sorted().forEach(column -> {
            field(d, "x", column.x());
            field(d, "z", column.z());
        });
        return finish(d);
    }

    private static String padRoot(ExactTerracePadResolver.ResolvedPad pad) {
        MessageDigest d = ExactTerrainSourceDescriptor.sha256();
        field(d, "schema", "dtc-cities:s5-resolved-pad-binding:v1");
        field(d, "id", pad.id());
        field(d, "owner_id", pad.ownerId());
        field(d, "kind", pad.kind().name());
        field(d, "origin_x", pad.origin().x());
        field(d, "origin_z", pad.origin().z());
        field(d, "width", pad.width());
        field(d, "depth", pad.depth());
        field(d, "surface_y", pad.surfaceY());
        // Building pads bind their full catalog placement; any other subtype throws rather than
        // hashing only the shared fields.
        if (pad instanceof ExactTerracePadResolver.ResolvedBuildingPad building) {
            field(d, "zone_pool_id", building.zonePoolId());
            field(d, "building_id", building.buildingId());
            field(d, "multibuilding_id", building.multibuildingId());
            field(d, "catalog_building_evidence_root_sha256",
                    building.catalogBuildingEvidenceRootSha256());
            field(d, "rotation", building.rotation().name());
            field(d, "width_tiles", building.widthTiles());
            field(d, "depth_tiles", building.depthTiles());
            field(d, "access_x", building.accessX());
            field(d, "access_z", building.accessZ());
            field(d, "access_facing", building.accessFacing().name());
            field(d, "primary_road_frontage_id", building.primaryRoadFrontageId());
            field(d, "primary_road_frontage_x", building.primaryRoadFrontageX());
            field(d, "primary_road_frontage_z", building.primaryRoadFrontageZ());
            field(d, "primary_road_frontage_side", building.primaryRoadFrontageSide().name());
            field(d, "primary_trader", building.primaryTrader());
            field(d, "inside_city", building.insideCity());
            field(d, "distance_from_city_border_blocks",
                    building.distanceFromCityBorderBlocks());
        } else if (pad instanceof ExactTerracePadResolver.ResolvedPublicSpacePad publicSpace) {
            field(d, "public_space_kind", publicSpace.publicSpaceKind().name());
            field(d, "access_x", publicSpace.accessX());
            field(d, "access_z", publicSpace.accessZ());
        } else {
            throw new IllegalArgumentException("Unknown exact resolved-pad implementation");
        }
        return finish(d);
    }

    /**
     * Uses its own schema and field order, so its root never equals padRoot for the same pad.
     */
    private static String catalogPlacementPadRoot(ExactTerracePadResolver.ResolvedBuildingPad pad) {
        MessageDigest d = ExactTerrainSourceDescriptor.sha256();
        field(d, "schema", "dtc-cities:catalog-placement-resolved-pad-projection:v3");
        field(d, "revision", 3);
        field(d, "pad_id", pad.id());
        field(d, "owner_id", pad.ownerId());
        field(d, "zone_pool_id", pad.zonePoolId());
        field(d, "building_id", pad.buildingId());
        field(d, "multibuilding_id", pad.multibuildingId());
        field(d, "catalog_building_evidence_root_sha256",
                pad.catalogBuildingEvidenceRootSha256());
        field(d, "rotation", pad.rotation().name());
        field(d, "width_tiles", pad.widthTiles());
        field(d, "depth_tiles", pad.depthTiles());
        field(d, "origin_x", pad.origin().x());
        field(d, "origin_z", pad.origin().z());
        field(d, "width", pad.width());
        field(d, "depth", pad.depth());
        field(d, "surface_y", pad.surfaceY());
        field(d, "access_x", pad.accessX());
        field(d, "access_z", pad.accessZ());
        field(d, "access_facing", pad.accessFacing().name());
        field(d, "primary_road_frontage_id", pad.primaryRoadFrontageId());
        field(d, "primary_road_frontage_x", pad.primaryRoadFrontageX());
        field(d, "primary_road_frontage_z", pad.primaryRoadFrontageZ());
        field(d, "primary_road_frontage_side", pad.primaryRoadFrontageSide().name());
        field(d, "primary_trader", pad.primaryTrader());
        field(d, "inside_city", pad.insideCity());
        field(d, "distance_from_city_border_blocks", pad.distanceFromCityBorderBlocks());
        return finish(d);
    }

    private static void appendPositions(MessageDigest d, String label, List<CellPosition> cells) {
        canonicalComparable(cells, label + " positions", true)
                .forEach(cell -> position(d, label, cell));
    }

    private static void appendEvidenceRoots(
            MessageDigest d, String label, List<String> roots) {
        // Validation runs after deduplication, so each distinct root is checked once.
        canonicalRoots(roots, label + " evidence", true)
                .forEach(root -> field(d, label + "_root_sha256", root));
    }

    private static String digestValues(String schema, String... values) {
        MessageDigest d = ExactTerrainSourceDescriptor.sha256();
        field(d, "schema", schema);
        for (String value : values) field(d, "value", value);
        return finish(d);
    }

    private static void position(MessageDigest d, String prefix, CellPosition p) {
        field(d, prefix + "_x", p.x());
        field(d, prefix + "_y", p.y());
        field(d, prefix + "_z", p.z());
    }

    private static void bounds(
            MessageDigest d, String prefix, CoarseSurfaceSurveyor.Bounds bounds) {
        Objects.requireNonNull(bounds, prefix + " bounds");
        field(d, prefix + "_min_x", bounds.minX());
        field(d, prefix + "_min_z", bounds.minZ());
        // Max bounds are exclusive: minX 0 with maxXExclusive 16 covers 16 columns.
        field(d, prefix + "_max_x_exclusive", bounds.maxXExclusive());
        field(d, prefix + "_max_z_exclusive", bounds.maxZExclusive());
    }

    private static void column(MessageDigest d, String prefix, CellColumn c) {
        field(d, prefix + "_x", c.x());
        field(d, prefix + "_z", c.z());
    }

    /**
     * For example (1, -2, 3) becomes "1,-2,3".
     */
    private static String positionText(CellPosition p) {
        return p.x() + "," + p.y() + "," + p.z();
    }

    private static CellPosition cell(CatalogPlacementTransform.WorldPosition position) {
        Objects.requireNonNull(position, "world position");
        return new CellPosition(position.x(), position.y(), position.z());
    }

    /**
     * HexFormat.of() yields lowercase, so the 64-character output matches requireRoot.
     */
    private static String finish(MessageDigest d) {
        return HexFormat.of().formatHex(d.digest());
    }

    private static void field(MessageDigest d, String name, String value) {
        ExactTerrainSourceDescriptor.put(d, name);
        ExactTerrainSourceDescriptor.put(d, value);
    }

    private static void field(MessageDigest d, String name, int value) {
        ExactTerrainSourceDescriptor.put(d, name);
        ExactTerrainSourceDescriptor.put(d, value);
    }

    private static void field(MessageDigest d, String name, long value) {
        ExactTerrainSourceDescriptor.put(d, name);
        ExactTerrainSourceDescriptor.put(d, value);
    }

    /**
     * Hashed as int 1 or 0, so a boolean and the int 1 or 0 under the same name give the same
     * bytes.
     */
    private static void field(MessageDigest d, String name, boolean value) {
        field(d, name, value ? 1 : 0);
    }

    private static String requireRoot(String root, String label) {
        require(root != null && root.matches("[0-9a-f]{64}"),
                label + " is not a canonical SHA-256 binding root");
        return root;
    }

    private static String requireId(String id, String label) {
        // Needs the b7_cities: prefix, only lowercase letters, digits and _ . / : -, and at most
        // 512 characters.
        require(id != null && id.matches("b7_cities:[a-z0-9_./:-]+")
                        && id.length() <= 512,
                label + " is not a canonical DTC identifier");
        return id;
    }

    /**
     * For example "b7_cities:a:b" becomes "b7_cities/a/b".
     */
    private static String pathToken(String id) {
        return id.replace(':', '/');
    }

    private static String coordinateToken(int coordinate) {
        // The long cast keeps Integer.MIN_VALUE positive after abs. For example -5 gives "n5", 7
        // gives "p7" and 0 gives "p0".
        return coordinate < 0 ? "n" + Math.abs((long) coordinate) : "p" + coordinate;
    }

    private static int exactInteger(double value, String label) {
        // Rejects NaN, infinities, fractions and out-of-range values before the cast, so 64.0
        // gives 64 and 64.5 throws.
        require(Double.isFinite(value) && value == Math.rint(value)
                        && value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE,
                label + " is not an exact integer block height");
        return (int) value;
    }

    private static long multiplyExact(long a, long b, long c) {
        // Every dimension must be at least 1; Math.multiplyExact throws ArithmeticException on
        // long overflow instead of wrapping.
        require(a >= 1L && b >= 1L && c >= 1L,
                "Volume dimensions must be positive");
        return Math.multiplyExact(Math.multiplyExact(a, b), c);
    }

    private static <T> List<T> boundedCopy(List<T> source, int limit, String label) {
        Objects.requireNonNull(source, label);
        // Checks the reported size first, then counts during iteration, in case the list yields
        // more elements than size() reported.
        require(source.size() <= limit, label + " declared size exceeds budget");
        List<T> result = new ArrayList<>(Math.min(source.size(), limit));
        for (T item : source) {
            require(result.size() < limit, label + " actual size exceeds budget");
            result.add(Objects.requireNonNull(item, label));
        }
        // Catches a list that yields fewer elements than it reported.
        require(result.size() == source.size(), label + " changed during bounded copy");
        // Returns an unmodifiable copy with no nulls.
        return List.copyOf(result);
    }

    private static List<String> canonicalStrings(
            Collection<String> source, String label, boolean allowEmpty) {
        Objects.requireNonNull(source, label);
        // A TreeSet sorts the values and drops duplicates, so ["b","a","a"] becomes ["a","b"].
        TreeSet<String> result = new TreeSet<>();
        for (String value : source) {
            // Null or whitespace-only entries throw; an empty collection is an error only when
            // allowEmpty is false.
            require(value != null && !value.isBlank(), label + " is empty");
            result.add(value);
        }
        require(allowEmpty || !result.isEmpty(), label + " closure is empty");
        return List.copyOf(result);
    }

    private static List<String> canonicalRoots(
            Collection<String> source, String label, boolean allowEmpty) {
        List<String> result = canonicalStrings(source, label, allowEmpty);
        result.forEach(root -> requireRoot(root, label));
        return result;
    }

    private static <E extends Enum<E>> List<E> canonicalEnums(
            Collection<E> source, Class<E> type, String label) {
        Objects.requireNonNull(source, label);
        // Enums sort by declaration order, not by name as the gates in receiptRoot do.
        TreeSet<E> result = new TreeSet<>();
        source.forEach(value -> result.add(Objects.requireNonNull(value, label)));
        return List.copyOf(result);
    }

    private static <T extends Comparable<? super T>> List<T> canonicalComparable(
            Collection<T> source, String label, boolean allowEmpty) {
        Objects.requireNonNull(source, label);
        // Elements that compareTo ranks as equal collapse into one entry.
        TreeSet<T> result = new TreeSet<>();
        source.forEach(value -> result.add(Objects.requireNonNull(value, label)));
        require(allowEmpty || !result.isEmpty(), label + " closure is empty");
        return List.copyOf(result);
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }
}
