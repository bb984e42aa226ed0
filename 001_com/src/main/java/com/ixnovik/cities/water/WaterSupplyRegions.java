/*
 * Builds one water supply region per V5 city plan from its single treatment-plant lot and single
 * waterworks parcel, converting plan-local cells to world coordinates by adding the plan origin.
 * The collection entry point pairs each plan with an optional plant placement frame taken from V4
 * building slices whose key starts with the city id plus "/v5/", accepted only when that slice's
 * parts match the listed template hashes. Each region then gets a position per fault: pump-house
 * points derived from the parcel, plant interior points when a frame was accepted, and a
 * spare-barrel point.
 */
package com.ixnovik.cities.water;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Street;
import com.ixnovik.cities.city.v5.V5TownPlan;
import com.ixnovik.cities.city.v5.runtime.V5SurfacePlan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Derives water-utility supply regions from V5 city plans.
 */
public final class WaterSupplyRegions {
    /**
     * Matched both against lot building ids and against the string form of V4 slice building ids.
     */
    static final String PLANT = "b7_cities:watertreatmentplant";
    static final String WATERWORKS = "wasserwerk";
    static final String PLANT_DRIVE = "zufahrt-klaerwerk";
    /**
     * Compound side length in parcel cells; with the start offset of 2 the compound spans offsets
     * 2 through 19.
     */
    static final int COMPOUND = 18;
    /**
     * Gate offsets are added to the same start offset of 2, so the gate sits at cell offset 19
     * along u and 11 along v, inside the compound span.
     */
    static final int GATE_U = 17;
    static final int GATE_V = 9;
    /** Pump-house offset per fault, in parcel-cell-local steps. */
    static final Map<WaterFault, int[]> PUMP_HOUSE = Map.of(
            WaterFault.WATERWORKS_PUMP, new int[] {6, 5},
            WaterFault.WATERWORKS_BATTERY, new int[] {5, 3},
            WaterFault.WATERWORKS_FUSE, new int[] {3, 5},
            WaterFault.WATERWORKS_STOP, new int[] {6, 4});
    /** Spare-barrel offset, in parcel-cell-local steps. */
    static final int[] SPARE_BARREL = {3, 3};

    /**
     * Interior points of the treatment plant in its building-local frame.
     * They are transformed through the plant's placement frame to get world
     * positions.
     */
    static final Map<WaterFault, CityBuildingMetadataAdapter.LocalPosition> PLANT_SPOTS = Map.of(
            WaterFault.TREATMENT_CONTROL, new CityBuildingMetadataAdapter.LocalPosition(38, 2, 9),
            WaterFault.TREATMENT_PUMP, new CityBuildingMetadataAdapter.LocalPosition(22, 2, 16),
            WaterFault.TREATMENT_INTAKE, new CityBuildingMetadataAdapter.LocalPosition(25, 2, 19),
            WaterFault.TREATMENT_FILTER, new CityBuildingMetadataAdapter.LocalPosition(28, 9, 20));
    /**
     * Position i holds the hash that the part with index i must carry; supportedParts compares by
     * this position.
     */
    static final List<String> SUPPORTED_PLANT_PART_ORDER = List.of(
            "6a526e7ca9f10147a5de52ba65cd216f0525a1d17a5454d190fecd19ea245faa",
            "a83e516aec7e652b039b883cc632bbe6d499948dc4f98018446caffaa7fe6971",
            "8fb693322ef0d81f1ca39d62a86ab3a6deb10fdc9f269e5cbeb716343e2c0a5a",
            "0fc207ced87eb2e6a487c9bc1fd4681f1eeae467b724b409f31d8deda3958438");
    static final Set<String> SUPPORTED_PLANT_PARTS = Set.copyOf(SUPPORTED_PLANT_PART_ORDER);

    /**
     * Holds static helpers only and is never instantiated.
     */
    private WaterSupplyRegions() {}

    /**
     * Derives all V5 supply regions from the supplied plans, sorted by
     * region id.
     */
    public static List<WaterSupplyRegion> of(Collection<V5SurfacePlan> plans) {
        // With an empty slice map no plant frame can be found, so regions get pump-house and
        // spare-barrel points but no treatment interior points.
        return of(plans, Map.of());
    }

    /**
     * Derives supply regions with their fault components. Treatment-plant
     * interior points are only added when exactly one supported plant
     * placement frame is found for the plan's city.
     *
     * @throws IllegalStateException if two plans yield the same region id
     */
    public static List<WaterSupplyRegion> of(
            Collection<V5SurfacePlan> plans,
            Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> v4SlicesByKey) {
        List<WaterSupplyRegion> byCity = new ArrayList<>();
        Set<String> cityIds = new HashSet<>();
        for (V5SurfacePlan plan : plans) {
            // The frame is looked up even for plans that later yield no region; it is simply
            // unused then.
            var frame = plantFrame(plan.cityId(), v4SlicesByKey);
            of(plan).map(region -> withComponents(region, plan, frame))
                    .ifPresent(region -> {
                        // Region ids come from the city id, so a second plan for the same city
                        // throws here and no list is returned.
                        if (!cityIds.add(region.regionId())) {
                            throw new IllegalStateException(
                                    "two V5 plans for supply region " + region.regionId());
                        }
                        byCity.add(region);
                    });
        }
        byCity.sort(Comparator.comparing(WaterSupplyRegion::regionId));
        // Sorted by region id and returned as an unmodifiable list, independent of the input
        // order.
        return List.copyOf(byCity);
    }

    static Optional<DtcV4CatalogTemplatePlan.PlacementFrame> plantFrame(
            String v5CityId,
            Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> v4SlicesByKey) {
        Map<String, PlantPlacement> candidates = new HashMap<>();
        v4SlicesByKey.forEach((key, slice) -> {
            // Only slices whose building id renders exactly as the plant id become candidates;
            // their map key is kept for the city prefix test.
            if (PLANT.equals(slice.buildingId().toString())) {
                List<PlantPart> parts = new ArrayList<>();
                slice.parts().forEach(part -> parts.add(
                        new PlantPart(part.index(), part.template().sha256())));
                candidates.put(key, new PlantPlacement(slice.frame(), parts));
            }
        });
        return onlyPlantOf(v5CityId, candidates);
    }

    /**
     * Zero matching keys, two or more matching keys, or one match with unsupported parts all give
     * empty, so a city with an ambiguous or unexpected plant gets no interior points.
     */
    static Optional<DtcV4CatalogTemplatePlan.PlacementFrame> onlyPlantOf(
            String v5CityId, Map<String, PlantPlacement> candidates) {
        String prefix = v5CityId + "/v5/";
        List<PlantPlacement> matches = candidates.entrySet().stream()
                .filter(entry -> entry.getKey().startsWith(prefix))
                .map(Map.Entry::getValue)
                .toList();
        return matches.size() == 1 && supportedParts(matches.getFirst().parts())
                ? Optional.of(matches.getFirst().frame()) : Optional.empty();
    }

    /** Accepts exactly the catalogued plant parts, by index and hash. */
    static boolean supportedParts(List<PlantPart> parts) {
        // A wrong part count fails before sorting. Sorting by index then requires indices exactly
        // 0 to 3, so a duplicated or skipped index fails at the first mismatch.
        if (parts.size() != SUPPORTED_PLANT_PART_ORDER.size()) return false;
        List<PlantPart> ordered = parts.stream().sorted(Comparator.comparingInt(PlantPart::index)).toList();
        for (int i = 0; i < ordered.size(); i++) {
            PlantPart part = ordered.get(i);
            if (part.index() != i || !SUPPORTED_PLANT_PART_ORDER.get(i).equals(part.sha256())) return false;
        }
        return true;
    }

    record PlantPart(int index, String sha256) {
        /**
         * A null hash throws NullPointerException at construction, which aborts the whole
         * plantFrame scan rather than rejecting only that slice.
         */
        PlantPart {
            Objects.requireNonNull(sha256, "part sha256");
        }
    }

    record PlantPlacement(
            DtcV4CatalogTemplatePlan.PlacementFrame frame,
            List<PlantPart> parts) {
        PlantPlacement {
            // Stored as an unmodifiable list so later changes to the caller's list cannot alter
            // the candidate.
            parts = List.copyOf(parts);
        }
    }

    static WaterSupplyRegion withComponents(
            WaterSupplyRegion region,
            V5SurfacePlan surface,
            Optional<DtcV4CatalogTemplatePlan.PlacementFrame> plantFrame) {
        // Throws if the plan has no waterworks parcel; callers reach this only after of(plan) has
        // already required exactly one.
        V5TownPlan.Parcel parcel = surface.plan().parcels().stream()
                .filter(candidate -> WATERWORKS.equals(candidate.use()))
                .findFirst().orElseThrow();
        return withComponents(region, surface.originX(), surface.originZ(),
                surface.groundY(), parcel, plantFrame);
    }

    static WaterSupplyRegion withComponents(
            WaterSupplyRegion region, int originX, int originZ, int groundY,
            V5TownPlan.Parcel parcel,
            Optional<DtcV4CatalogTemplatePlan.PlacementFrame> plantFrame) {
        EnumMap<WaterFault, WaterSupplyRegion.Pos> byFault = new EnumMap<>(WaterFault.class);
        // Pump-house points are filled first; EnumMap keeps faults in enum order whatever order
        // Map.of iterates in.
        PUMP_HOUSE.forEach((fault, house) ->
                byFault.put(fault, pumpHouse(originX, originZ, groundY, parcel, house)));
        plantFrame.ifPresent(frame -> PLANT_SPOTS.forEach((fault, local) -> {
            // Plant points come from the frame's transform of the building-local positions, not
            // from the parcel, so they are only as accurate as the accepted frame.
            var interior = frame.transformWorldPoint(local);
            byFault.put(fault, new WaterSupplyRegion.Pos(
                    interior.x(), interior.y(), interior.z()));
        }));
        // Region id, bounds and both facilities are passed through unchanged; only the fault map
        // and the spare-barrel position are added.
        return new WaterSupplyRegion(
                region.regionId(), region.biomeRole(), region.minX(),
                region.minZ(), region.maxX(), region.maxZ(),
                region.waterworks(), region.treatmentPlant(),
                byFault, Optional.of(pumpHouse(
                originX, originZ, groundY, parcel, SPARE_BARREL)));
    }

    /** Parcel centres are floored so negative coordinates stay in their own cell. */
    static WaterSupplyRegion.Pos pumpHouse(
            int originX, int originZ, int groundY,
            V5TownPlan.Parcel parcel, int[] offset) {
        // A zero cell step is treated as 1 so offsets never collapse onto the centre; negative
        // steps mirror the offset.
        int sx = parcel.sx() == 0 ? 1 : parcel.sx();
        int sz = parcel.sz() == 0 ? 1 : parcel.sz();
        int cx = (int) Math.floor(parcel.cx());
        int cz = (int) Math.floor(parcel.cz());
        // Example: origin (100, 200), ground 64, cx -2.5, cz 4.0, sx 1, sz -1, offset {6, 5}: cx
        // floors to -3, so x = 100 - 3 + 8 = 105, y = 65, z = 200 + 4 - 7 = 197.
        return new WaterSupplyRegion.Pos(
                originX + cx + sx * (2 + offset[0]),
                groundY + 1,
                originZ + cz + sz * (2 + offset[1]));
    }

    /**
     * Derives the supply region for one V5 plan. A plan without exactly one
     * treatment-plant lot and one waterworks parcel yields no region.
     */
    public static Optional<WaterSupplyRegion> of(V5SurfacePlan surface) {
        V5TownPlan plan = surface.plan();
        return of(surface.cityId(), surface.biomeRole().name(),
                surface.originX(), surface.originZ(), surface.groundY(),
                plan.width(), plan.height(), plan.lots(), plan.parcels(),
                plan.streets());
    }

    /**
     * Lot, parcel and street coordinates are plan-local; every facility corner and entrance adds
     * the origin once.
     */
    static Optional<WaterSupplyRegion> of(
            String cityId, String biomeRole, int originX, int originZ,
            int groundY, int width, int height, List<V5TownPlan.Lot> lots,
            List<V5TownPlan.Parcel> parcels, List<V5Street> streets) {
        // A plan with a non-positive width or height yields no region, before lots or parcels are
        // examined.
        if (width <= 0 || height <= 0) return Optional.empty();
        List<V5TownPlan.Lot> plantLots = lots.stream()
                .filter(lot -> PLANT.equals(lot.buildingId())).toList();
        List<V5TownPlan.Parcel> byteWerken = parcels.stream()
                .filter(parcel -> WATERWORKS.equals(parcel.use())).toList();
        // More than one plant lot or waterworks parcel is treated like none, so ambiguous plans
        // yield no region.
        if (plantLots.size() != 1 || byteWerken.size() != 1) return Optional.empty();
        V5TownPlan.Lot plant = plantLots.getFirst();
        // Entrance at the first point of the plant drive street (floored),
        // else one step beyond the lot centre on its facing side.
        V5Geometry.P drive = streets.stream()
                .filter(s -> PLANT_DRIVE.equals(s.id()) && s.size() > 0)
                .map(s -> s.point(0)).findFirst().orElse(null);
        // Fallback example: x0 4, w 10, facing dx 1 gives 4 + 5 + 1 * 6 = 15; a facing dx of 0
        // leaves the lot centre at 9.
        int entranceX = drive != null
                ? (int) Math.floor(drive.x())
                : plant.x0() + plant.w() / 2 + plant.facing().dx * (plant.w() / 2 + 1);
        int entranceZ = drive != null
                ? (int) Math.floor(drive.z())
                : plant.z0() + plant.h() / 2 + plant.facing().dz * (plant.h() / 2 + 1);
        // Lot bounds are inclusive, so a lot of width w covers x0 through x0 + w - 1.
        WaterSupplyRegion.Facility treatmentPlant = new WaterSupplyRegion.Facility(
                WaterSupplyRegion.FacilityKind.TREATMENT_PLANT,
                originX + plant.x0(), originZ + plant.z0(),
                originX + plant.x0() + plant.w() - 1,
                originZ + plant.z0() + plant.h() - 1,
                originX + entranceX, originZ + entranceZ, groundY);
        // Waterworks compound: COMPOUND cells starting at parcel offset 2,
        // with its gate at (GATE_U, GATE_V).
        var parcel = byteWerken.getFirst();
        int cellX = parcel.sx() == 0 ? 1 : parcel.sx();
        int cellZ = parcel.sz() == 0 ? 1 : parcel.sz();
        // Floored so negative centres round down
        int nus = (int) Math.floor(parcel.cx());
        int nvs = (int) Math.floor(parcel.cz());
        int bminU = nus + cellX * 2;
        // Example: nus 10, cellX 1 gives bminU 12 and bmaxU 29. With cellX -1 they become 8 and
        // -9, which is why the facility takes min and max below.
        int bmaxU = nus + cellX * (2 + COMPOUND - 1);
        int bminV = nvs + cellZ * 2;
        int bmaxV = nvs + cellZ * (2 + COMPOUND - 1);
        WaterSupplyRegion.Facility waterworks = new WaterSupplyRegion.Facility(
                WaterSupplyRegion.FacilityKind.WATERWORKS,
                originX + Math.min(bminU, bmaxU),
                originZ + Math.min(bminV, bmaxV),
                originX + Math.max(bminU, bmaxU),
                originZ + Math.max(bminV, bmaxV),
                originX + nus + cellX * (2 + GATE_U),
                originZ + nvs + cellZ * (2 + GATE_V), groundY);
        return Optional.of(new WaterSupplyRegion(
                cityId, biomeRole, originX, originZ,
                originX + width - 1, originZ + height - 1,
                waterworks, treatmentPlant));
    }
}
