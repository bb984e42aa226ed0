/*
 * Immutable choice of assets for one city column: a style, a building, a street part and,
 * optionally, a multibuilding with this tile's coordinates and footprint. The compact constructor
 * enforces a single revision, canonical namespaced IDs and a footprint rule. A single building
 * carries the fixed -1, -1, 1, 1 placeholder, while a multibuilding tile must lie inside its width
 * and depth. Static factories cover each supported case: the owned test selection, a catalog
 * multibuilding tile, a persisted tile, owned parking or plaza as a 1x1 multibuilding, and an
 * owned footpath part. Every factory uses the owned city style; all except footpath use the owned
 * street part.
 */
package com.ixnovik.cities.natural.runtime;

import java.util.Objects;
import java.util.Optional;

/** The exact native assets chosen for one materialised city column. */
public record NativeAssetSelection(
        int revision,
        String cityStyleId,
        String buildingId,
        String streetPartId,
        Optional<String> multiBuildingId,
        int multiX,
        int multiZ,
        int multiWidth,
        int multiDepth
) {
    /**
     * Any other revision is rejected by the constructor, including when persisted data is rebuilt
     * through persistedMulti.
     */
    public static final int REVISION = 2;
    public static final String OWNED_CITY_STYLE = "b7_cities:owned_test_citystyle";
    public static final String OWNED_BUILDING = "b7_cities:owned_test_building";
    public static final String OWNED_STREET_PART = "b7_cities:owned_test_street_part";
    public static final String OWNED_PARKING_BUILDING = "b7_cities:owned_parking_building";
    public static final String OWNED_PLAZA_BUILDING = "b7_cities:owned_plaza_building";
    public static final String OWNED_PARKING_MULTIBUILDING = "b7_cities:owned_parking_multibuilding";
    public static final String OWNED_PLAZA_MULTIBUILDING = "b7_cities:owned_plaza_multibuilding";
    /** One owned footpath part per structural shape. */
    public static final String OWNED_FOOTPATH_NONE = "b7_cities:owned_footpath_none";
    public static final String OWNED_FOOTPATH_END = "b7_cities:owned_footpath_end";
    public static final String OWNED_FOOTPATH_STRAIGHT = "b7_cities:owned_footpath_straight";
    public static final String OWNED_FOOTPATH_BEND = "b7_cities:owned_footpath_bend";
    public static final String OWNED_FOOTPATH_T = "b7_cities:owned_footpath_t";
    public static final String OWNED_FOOTPATH_ALL = "b7_cities:owned_footpath_all";
    /**
     * One shared instance; ownedTest returns it each time, which works because the record and its
     * empty Optional cannot change.
     */
    private static final NativeAssetSelection OWNED_TEST = new NativeAssetSelection(
            REVISION,
            OWNED_CITY_STYLE,
            OWNED_BUILDING,
            OWNED_STREET_PART,
            Optional.empty(),
            -1,
            -1,
            1,
            1
    );

    public NativeAssetSelection {
        if (revision != REVISION) {
            throw new IllegalArgumentException("Unsupported native asset-selection revision: " + revision);
        }
        cityStyleId = requireId(cityStyleId, "citystyle");
        buildingId = requireId(buildingId, "building");
        streetPartId = requireId(streetPartId, "street part");
        // The Optional itself must be non-null; any contained ID is validated and the checked
        // value is put back.
        multiBuildingId = Objects.requireNonNull(multiBuildingId, "multibuilding ID")
                .map(id -> requireId(id, "multibuilding"));
        // For a multibuilding with width 3 and depth 2, valid tiles are x 0 to 2 and z 0 to 1, so
        // tile (3, 0) throws; a single building must use exactly -1, -1, 1, 1.
        if (multiBuildingId.isEmpty()) {
            if (multiX != -1 || multiZ != -1 || multiWidth != 1 || multiDepth != 1) {
                throw new IllegalArgumentException("Single-building selection must use the canonical single footprint");
            }
        } else if (multiX < 0 || multiZ < 0 || multiWidth < 1 || multiDepth < 1
                || multiX >= multiWidth || multiZ >= multiDepth) {
            throw new IllegalArgumentException("Multibuilding selection tile is outside its positive footprint");
        }
    }

    public static NativeAssetSelection ownedTest() {
        return OWNED_TEST;
    }

    /** Selects one tile of a licensed native multibuilding. */
    public static NativeAssetSelection licensedMulti(NativeAssetCatalog.Entry entry, int tileX, int tileZ) {
        // tileX and tileZ reach entry.tileBuilding before the constructor checks them against
        // entry.dimX() and entry.dimZ().
        Objects.requireNonNull(entry, "native building");
        return new NativeAssetSelection(
                REVISION,
                OWNED_CITY_STYLE,
                entry.tileBuilding(tileX, tileZ),
                OWNED_STREET_PART,
                Optional.of(entry.multibuildingId()),
                tileX,
                tileZ,
                entry.dimX(),
                entry.dimZ()
        );
    }

    /** Reconstructs a persisted multibuilding tile. */
    public static NativeAssetSelection persistedMulti(
            String multibuildingId,
            String tileBuildingId,
            int multiX,
            int multiZ,
            int multiWidth,
            int multiDepth
    ) {
        // No catalog is consulted; the stored IDs and footprint are revalidated only by the
        // constructor's rules.
        return new NativeAssetSelection(
                REVISION,
                OWNED_CITY_STYLE,
                Objects.requireNonNull(tileBuildingId, "persisted native tile"),
                OWNED_STREET_PART,
                Optional.of(Objects.requireNonNull(multibuildingId, "persisted multibuilding")),
                multiX,
                multiZ,
                multiWidth,
                multiDepth
        );
    }

    /** Selects a DTC-owned public-space building as a one-tile multibuilding. */
    public static NativeAssetSelection publicSpaceBuilding(String building) {
        String checkedBuilding = Objects.requireNonNull(building, "public-space building");
        // Only the owned parking and plaza buildings have a multibuilding counterpart; any other
        // building throws.
        String multiBuildingId = switch (checkedBuilding) {
            case OWNED_PARKING_BUILDING -> OWNED_PARKING_MULTIBUILDING;
            case OWNED_PLAZA_BUILDING -> OWNED_PLAZA_MULTIBUILDING;
            default -> throw new IllegalArgumentException(
                    "Unsupported DTC public-space building: " + checkedBuilding);
        };
        // Tile (0, 0) of a 1x1 footprint is the only tile that satisfies the multibuilding branch
        // of the constructor.
        return new NativeAssetSelection(
                REVISION,
                OWNED_CITY_STYLE,
                checkedBuilding,
                OWNED_STREET_PART,
                Optional.of(multiBuildingId),
                0,
                0,
                1,
                1
        );
    }

    /** Selects one DTC-owned footpath part with the owned single building. */
    public static NativeAssetSelection footpath(String footpathPart) {
        String checkedPart = Objects.requireNonNull(footpathPart, "footpath part");
        if (!isOwnedFootpathPart(checkedPart)) {
            throw new IllegalArgumentException("Unsupported DTC footpath part: " + checkedPart);
        }
        // Footpaths keep the single-building placeholder footprint and replace only the street
        // part.
        return new NativeAssetSelection(
                REVISION,
                OWNED_CITY_STYLE,
                OWNED_BUILDING,
                checkedPart,
                Optional.empty(),
                -1,
                -1,
                1,
                1
        );
    }

    /**
     * Calls equals on the constants, so a null part returns false instead of throwing.
     */
    public static boolean isOwnedFootpathPart(String part) {
        return OWNED_FOOTPATH_NONE.equals(part)
                || OWNED_FOOTPATH_END.equals(part)
                || OWNED_FOOTPATH_STRAIGHT.equals(part)
                || OWNED_FOOTPATH_BEND.equals(part)
                || OWNED_FOOTPATH_T.equals(part)
                || OWNED_FOOTPATH_ALL.equals(part);
    }

    public boolean isMultiBuilding() {
        return multiBuildingId.isPresent();
    }

    private static String requireId(String id, String kind) {
        Objects.requireNonNull(id, kind + " ID");
        if (!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Invalid native " + kind + " ID: " + id);
        }
        return id;
    }
}
