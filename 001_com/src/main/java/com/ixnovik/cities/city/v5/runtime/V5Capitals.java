/*
 * Plans the town of each mandatory capital and turns it into surface plans, catalogue plans and
 * building placements, one set per biome role present in the layout. Building profiles are adapted
 * once and reduced to shared footprints, category and cap-group lookups and mission flags. When
 * the regional data has a V6 terrain profile, each capital is planned on its own async task with
 * V6TownPlanner; otherwise build retries V5TownPlanner with a fresh seed per attempt. Every
 * successful town goes through finish, which projects its lots into catalogue slices, a chunk
 * index and a hashed identity, while a failed capital takes its V4 surface, catalogue and
 * non-trader placements and records its failure reason. B7Stadtteile is cleared at the start of
 * build and marked with fertig only after every capital has been resolved.
 */
package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.catalog.RetiredBuildings;
import com.ixnovik.cities.city.materialization.v4.DtcV4CapitalCatalogPlan;
import com.ixnovik.cities.city.materialization.v4.DtcV4CapitalCatalogPlanIndex;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.materialization.v4.DtcV4PineCatalogPlan;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.planning.PineCapitalLayoutPlannerV4;
import com.ixnovik.cities.city.planning.PineCapitalLayoutV4;
import com.ixnovik.cities.city.surface.v4.V4CapitalSurfacePlan;
import com.ixnovik.cities.city.surface.v4.V4CapitalSurfacePlanIndex;
import com.ixnovik.cities.city.terrain.v4.CapitalTerrainGeometryV6;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.cities.city.v5.V5TownPlan;
import com.ixnovik.cities.city.v5.V5TownPlanner;
import com.ixnovik.cities.city.v6.B7Stadtteile;
import com.ixnovik.cities.city.v6.V6Character;
import com.ixnovik.cities.city.v6.V6Shape;
import com.ixnovik.cities.city.v6.V6TownPlanner;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** Materializes every mandatory capital with the V5 or V6 town planner, falling back to V4
 * when no bounded attempt succeeds. */
public final class V5Capitals {
    /** Width of the outer band passed to the V5 planning frame. */
    static final int OUTER_BAND = 50;
    /**
     * Building id that footprints keeps out of the industry zone and gives weight 1; it is also
     * passed by name in each V5 request.
     */
    private static final String PLANT = "b7_cities:watertreatmentplant";
    /**
     * Building id given weight 1 by footprints and passed by name in each V5 request.
     */
    private static final String HOSPITAL = "b7_cities:abandoned_hospital_1";
    /** V5 planning attempts per capital. */
    static final int ATTEMPTS = 6;
    /** V6 planning attempts per capital. */
    static final int V6_ATTEMPTS = 10;

    /**
     * Only static members; the class is never instantiated.
     */
    private V5Capitals() {
    }

    /** The planned surfaces, catalogues and placements of all capitals. */
    public record Result(
            V4CapitalSurfacePlanIndex surfaces,
            DtcV4CapitalCatalogPlanIndex catalog,
            Map<DtcBiomeRole, V5SurfacePlan> plans,
            Map<String, List<CityBuildingPlacement>> placementsByCity,
            Map<DtcBiomeRole, String> v4Fallbacks) {
    }

    /** The V5 capital catalogue plan for one role. */
    public record V5CatalogPlan(
            DtcBiomeRole biomeRole,
            String cityId,
            int groundY,
            String bindingIdentity,
            CatalogSnapshot catalog,
            NativeAssetCatalog nativeCatalog,
            Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingsByPlacement,
            Map<DtcV4CatalogTemplatePlan.ChunkKey, List<DtcV4PineCatalogPlan.PlacementSlice>> buildingsByChunk,
            List<String> missionPlacementIds)
            implements DtcV4CapitalCatalogPlan {
    }

    /** Builds every capital without regional data, hence with the V5 planner. */
    public static Result build(
            PineCapitalLayoutV4 layout,
            CatalogSnapshot catalog,
            NativeAssetCatalog nativeCatalog,
            DtcV4CapitalCatalogPlanIndex v4Catalog,
            Supplier<V4CapitalSurfacePlanIndex> v4Surfaces) {
        // A null regional argument makes the v6 flag false, so every capital goes through the V5
        // attempt loop.
        return build(layout, catalog, nativeCatalog, v4Catalog, v4Surfaces, null);
    }

    /** Builds every capital, using V6 when the regional terrain profile is V6. */
    public static Result build(
            PineCapitalLayoutV4 layout,
            CatalogSnapshot catalog,
            NativeAssetCatalog nativeCatalog,
            DtcV4CapitalCatalogPlanIndex v4Catalog,
            Supplier<V4CapitalSurfacePlanIndex> v4Surfaces,
            MandatoryCapitalRegionsV4 regional) {
        // Must run before any V6 task is started, and it pairs with the fertig call after all
        // results are collected.
        B7Stadtteile.clear();
        // V6 is chosen for the whole build, not per role: either every capital uses V6 tasks or
        // every capital uses V5 attempts.
        boolean v6 = regional != null && regional.terrainProfile().isV6();
        Map<ResourceLocation, CityBuildingMetadataAdapter.Profile> profiles =
                CityBuildingMetadataAdapter.adapt(catalog, nativeCatalog);
        // Computed once and handed to every V5 request and V6 task; the list is sorted by id, so
        // its order does not depend on the profile map.
        List<V5TownPlan.Footprint> shared = footprints(profiles);
        // Category and cap-group lookups by building id, shared by all V6 planning tasks.
        Map<String, String> categoryByBuilding = new TreeMap<>();
        // Keys are the string form of each building id, which matches the string ids carried by
        // lots and footprints.
        profiles.forEach((id, profile) -> categoryByBuilding.put(id.toString(), profile.category().value()));
        Map<String, String> capGroupByBuilding = new TreeMap<>();
        profiles.forEach((id, profile) -> capGroupByBuilding.put(id.toString(), profile.capGroup().value()));
        // Passed unchanged to every V6 request.
        Set<String> hospitalIds = V6TownPlanner.hospitalFamily(capGroupByBuilding);
        // A building counts as a mission building only when its source JSON has a non-empty
        // mission_capabilities array, as checked by hasMission.
        Map<ResourceLocation, Boolean> mission = new TreeMap<>();
        catalog.buildings().forEach(building -> mission.put(building.id(), hasMission(building.sourceJson())));
        Map<DtcBiomeRole, V4CapitalSurfacePlan> surfaces = new EnumMap<>(DtcBiomeRole.class);
        Map<DtcBiomeRole, V5SurfacePlan> plans = new EnumMap<>(DtcBiomeRole.class);
        // Holds the V5CatalogPlan made by finish for a successful role, or the role's V4 plan when
        // it falls back.
        Map<DtcBiomeRole, DtcV4CapitalCatalogPlan> plants = new EnumMap<>(DtcBiomeRole.class);
        // Insertion order follows DtcBiomeRole.ordered(), so the result lists cities in role
        // order.
        Map<String, List<CityBuildingPlacement>> placements = new LinkedHashMap<>();
        Map<DtcBiomeRole, String> fallbacks = new EnumMap<>(DtcBiomeRole.class);
        // Stays null until the first role falls back, so the V4 surface supplier is only invoked
        // when it is needed.
        V4CapitalSurfacePlanIndex lazyFallback = null;
        // Each future yields either a V6Town or a String failure reason, since planV6Town catches
        // runtime failures itself and returns their text.
        Map<DtcBiomeRole, CompletableFuture<Object>> v6Plans = new EnumMap<>(DtcBiomeRole.class);
        if (v6) {
            for (DtcBiomeRole role : DtcBiomeRole.ordered()) {
                // Roles without a capital layout get no task; the second loop skips the same
                // roles, so every future started here is joined below.
                if (!layout.capitalLayoutsByRole().containsKey(role)) {
                    continue;
                }
                // Resolved on this thread and captured by the task, so the task reads only values
                // and maps that are fully built before it starts and are not changed afterwards.
                var capital = layout.requireRole(role);
                var planV4 = v4Catalog.requireRole(role);
                // V6 capitals are planned concurrently and joined below.
                v6Plans.put(role, CompletableFuture.supplyAsync(() -> planV6Town(
                        regional, layout, capital, planV4, profiles, shared, categoryByBuilding, hospitalIds)));
            }
        }
        // Results are gathered in role order regardless of which V6 task finishes first.
        for (DtcBiomeRole role : DtcBiomeRole.ordered()) {
            if (!layout.capitalLayoutsByRole().containsKey(role)) {
                continue;
            }
            var capital = layout.requireRole(role);
            var plan = v4Catalog.requireRole(role);
            Built built = null;
            String reason = null;
            if (v6) {
                // Blocks until this role's V6 task completes; tasks for later roles keep running
                // meanwhile.
                Object town = v6Plans.get(role).join();
                if (town instanceof V6Town value) {
                    // The V6 seed and plan origin come from the town itself, and keep holds the
                    // trader slices taken over from V4.
                    built = finish(capital, catalog, nativeCatalog, profiles, mission, value.seed(),
                            value.surface().originX(), value.surface().originZ(), value.surface().plan(),
                            value.surface(), value.keep());
                } else {
                    // A failed V6 town is not retried with V5; its reason goes straight to the V4
                    // fallback below.
                    reason = String.valueOf(town);
                }
            }
            // Runs only without V6 and stops at the first attempt that returns a plan, giving at
            // most ATTEMPTS tries with seeds differing by attempt number.
            for (int attempt = 0; !v6 && attempt < ATTEMPTS && built == null; attempt++) {
                try {
                    built = buildRole(layout, capital, plan, catalog, nativeCatalog, profiles, shared, mission, attempt);
                } catch (IllegalStateException | IllegalArgumentException failure) {
                    // Only planner rejections are caught; other exceptions propagate.
                    reason = failure.getMessage();
                }
            }
            // The same V5SurfacePlan serves as both the surface and the plan entry for this role.
            if (built != null) {
                surfaces.put(role, built.surface());
                plans.put(role, built.surface());
                plants.put(role, built.catalog());
                placements.put(capital.city().id(), built.placements());
            } else {
                // The supplier is called once and its index is reused for every later fallback
                // role; a null index fails with the message given.
                if (lazyFallback == null) {
                    lazyFallback = Objects.requireNonNull(v4Surfaces.get(), "V4 surface plans");
                }
                surfaces.put(role, lazyFallback.requireRole(role));
                plants.put(role, plan);
                // V4 fallback keeps the V4 placements except the traders.
                placements.put(capital.city().id(), capital.city().buildings().stream()
                        .filter(placement -> !"TRADER".equals(placement.category())).toList());
                // String.valueOf turns a missing reason into the text null, so every fallback role
                // still gets an entry.
                fallbacks.put(role, String.valueOf(reason));
            }
        }
        // The three maps are wrapped as unmodifiable views of the local maps, which are not kept
        // or changed after this point.
        Result result = new Result(V4CapitalSurfacePlanIndex.of(surfaces),
                DtcV4CapitalCatalogPlanIndex.of(plants), Collections.unmodifiableMap(plans),
                Collections.unmodifiableMap(placements), Collections.unmodifiableMap(fallbacks));
        // Marks the districts collected during this build as finished.
        B7Stadtteile.fertig();
        return result;
    }

    /**
     * Returns false for valid JSON that is not an object, for a missing or non-array field, for an
     * empty array, and for text the parser rejects.
     */
    static boolean hasMission(String json) {
        try {
            var element = JsonParser.parseString(json);
            if (!element.isJsonObject()) {
                return false;
            }
            var object = element.getAsJsonObject();
            return object.has("mission_capabilities")
                    && object.get("mission_capabilities").isJsonArray()
                    && object.getAsJsonArray("mission_capabilities").size() > 0;
        } catch (RuntimeException malformed) {
            return false;
        }
    }

    /**
     * Plans one capital with the V5 planner for one attempt number, inside the rectangle bounded
     * by the inner edges of its four gateway axes.
     */
    private static Built buildRole(
            PineCapitalLayoutV4 pine,
            PineCapitalLayoutV4.RoleLayout capital,
            DtcV4CapitalCatalogPlan v4Plan,
            CatalogSnapshot catalog,
            NativeAssetCatalog nativeCatalog,
            Map<ResourceLocation, CityBuildingMetadataAdapter.Profile> profiles,
            List<V5TownPlan.Footprint> shared,
            Map<ResourceLocation, Boolean> mission,
            int attempt) {
        // The plan area spans the inner edges of the four gateway axes.
        Map<MandatoryCapitalRegionsV4.Direction, PineCapitalLayoutV4.GatewayAxis> byDirection =
                new EnumMap<>(MandatoryCapitalRegionsV4.Direction.class);
        // A later axis for the same direction replaces an earlier one; all four directions must be
        // present or the lookups below fail.
        for (var axis : capital.gatewayAxes()) {
            byDirection.put(axis.direction(), axis);
        }
        int originX = byDirection.get(MandatoryCapitalRegionsV4.Direction.WEST).innerEdge().minX();
        int eastX = byDirection.get(MandatoryCapitalRegionsV4.Direction.EAST).innerEdge().maxX();
        int originZ = byDirection.get(MandatoryCapitalRegionsV4.Direction.NORTH).innerEdge().minZ();
        int outerZ = byDirection.get(MandatoryCapitalRegionsV4.Direction.SOUTH).innerEdge().maxZ();
        // Edges are inclusive, hence the +1: with a west minX of 100 and an east maxX of 199,
        // fullWidth is 100.
        int fullWidth = eastX - originX + 1;
        int fullDepth = outerZ - originZ + 1;
        // Gateway centres per side, relative to the plan origin.
        Map<V5TownPlan.Side, Integer> anchors = new EnumMap<>(V5TownPlan.Side.class);
        MandatoryCapitalRegionsV4.Bounds belt = byDirection.get(MandatoryCapitalRegionsV4.Direction.NORTH).innerEdge();
        MandatoryCapitalRegionsV4.Bounds bottom = byDirection.get(MandatoryCapitalRegionsV4.Direction.SOUTH).innerEdge();
        MandatoryCapitalRegionsV4.Bounds right = byDirection.get(MandatoryCapitalRegionsV4.Direction.EAST).innerEdge();
        MandatoryCapitalRegionsV4.Bounds left = byDirection.get(MandatoryCapitalRegionsV4.Direction.WEST).innerEdge();
        // Integer midpoint minus origin: a north edge from x 140 to 159 with originX 100 gives
        // (140 + 159) / 2 - 100 = 49.
        anchors.put(V5TownPlan.Side.N, (belt.minX() + belt.maxX()) / 2 - originX);
        anchors.put(V5TownPlan.Side.S, (bottom.minX() + bottom.maxX()) / 2 - originX);
        anchors.put(V5TownPlan.Side.E, (right.minZ() + right.maxZ()) / 2 - originZ);
        anchors.put(V5TownPlan.Side.W, (left.minZ() + left.maxZ()) / 2 - originZ);
        // Trader placements are kept as their V4 slices and handed to the planner as fixed lots;
        // other V4 buildings are not carried over.
        Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> fixed = new LinkedHashMap<>();
        List<V5TownPlanner.FixedLot> lots = new ArrayList<>();
        for (CityBuildingPlacement placement : capital.city().buildings()) {
            if (!"TRADER".equals(placement.category())) {
                continue;
            }
            // Every trader must already have a V4 slice; a missing one fails with the message
            // given.
            var slice = Objects.requireNonNull(
                    v4Plan.buildingsByPlacement().get(placement.placementId()), "V4 trader slice");
            fixed.put(placement.placementId(), slice);
            int[] box = worldBox(slice);
            var profile = profiles.get(slice.buildingId());
            // Road side in world orientation, via the slice frame.
            var side = side(slice.frame().transformDirection(profile.roadFrontage().side()));
            // The lot stores the placement id, not the building id, which is how finish recognises
            // and skips these fixed lots.
            lots.add(new V5TownPlanner.FixedLot(placement.placementId(), box[0] - originX,
                    box[1] - originZ, box[2] - box[0] + 1, box[3] - box[1] + 1, side));
        }
        // Attempt 0 uses the unsuffixed seed; retries append the attempt number.
        long seed = seed(pine.fullLayout().worldSeed(), capital.city().id() + (attempt == 0 ? "" : "#" + attempt));
        // The frame gets the full plan size, the outer band width, the gateway anchors and the
        // fixed trader lots, and all four sides are passed as open.
        V5TownPlan townPlan = V5TownPlanner.plan(new V5TownPlanner.Request(seed, V5TownPlan.Form.QUADRAT,
                fullWidth, fullDepth, EnumSet.allOf(V5TownPlan.Side.class), shared,
                null, HOSPITAL, PLANT, new V5TownPlanner.Frame(fullWidth, fullDepth, OUTER_BAND, anchors, lots)));
        // The surface plan is anchored at the same world origin the lots were made relative to, so
        // lot coordinates plus origin give world positions.
        return finish(capital, catalog, nativeCatalog, profiles, mission, seed, originX, originZ, townPlan,
                new V5SurfacePlan(capital.role(), capital.city().id(), capital.groundY(), originX, originZ, townPlan),
                fixed);
    }

    /**
     * Runs on a worker thread and never throws a runtime exception: it returns a V6Town on the
     * first accepted attempt, otherwise the last failure as class name and message.
     */
    private static Object planV6Town(
            MandatoryCapitalRegionsV4 regional, PineCapitalLayoutV4 pine,
            PineCapitalLayoutV4.RoleLayout capital, DtcV4CapitalCatalogPlan v4Plan,
            Map<ResourceLocation, CityBuildingMetadataAdapter.Profile> profiles,
            List<V5TownPlan.Footprint> shared, Map<String, String> categoryByBuilding,
            Set<String> hospitalIds) {
        String last = null;
        try {
            // The capital role is matched to the regional role by enum name; a name with no match
            // throws IllegalArgumentException, which the outer catch turns into the returned
            // reason.
            var role = MandatoryCapitalRegionsV4.BiomeRole.valueOf(capital.role().name());
            var region = regional.anchors().stream().filter(value -> value.biomeRole() == role)
                    .findFirst().orElseThrow(() -> new IllegalArgumentException(
                            "V6 capital has no regional anchor: " + role));
            // The capital layout must sit on its regional anchor; the plan origin comes from the V6 geometry.
            if (region.centerX() != capital.centerX() || region.centerZ() != capital.centerZ()) {
                throw new IllegalArgumentException("V6 capital layout differs from its regional anchor: " + role);
            }
            // Shape and plan origin depend only on the regional world seed and the role, so they
            // stay the same across attempts while the town seed changes.
            CapitalTerrainGeometryV6 geometry = CapitalTerrainGeometryV6.of(regional.worldSeed(), role);
            V6Shape.Shape shape = geometry.shape();
            int originX = geometry.planOriginX(region.centerX());
            int originZ = geometry.planOriginZ(region.centerZ());
            Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> fixed = new LinkedHashMap<>();
            List<V5TownPlan.Lot> lots = new ArrayList<>();
            for (CityBuildingPlacement placement : capital.city().buildings()) {
                if (!"TRADER".equals(placement.category())) {
                    continue;
                }
                var slice = Objects.requireNonNull(
                        v4Plan.buildingsByPlacement().get(placement.placementId()), "V4 trader slice");
                fixed.put(placement.placementId(), slice);
                int[] box = worldBox(slice);
                var profile = profiles.get(slice.buildingId());
                var side = side(slice.frame().transformDirection(profile.roadFrontage().side()));
                // V6 fixed lots carry zero turns and the tag fixed, with extents computed
                // inclusively as in the V5 path.
                lots.add(new V5TownPlan.Lot(placement.placementId(), box[0] - originX, box[1] - originZ,
                        box[2] - box[0] + 1, box[3] - box[1] + 1, 0, side, "fixed"));
            }
            // Gateway axes are derived from the regional anchor and attached to the successful
            // surface plan.
            var gateways = PineCapitalLayoutPlannerV4.townGatewayAxes(region);
            for (int attempt = 0; attempt < V5Capitals.V6_ATTEMPTS; attempt++) {
                // V6 seeds carry a "/v6" suffix; retries append the attempt number.
                long seed = seed(pine.fullLayout().worldSeed(), capital.city().id()
                        + "/v6" + (attempt == 0 ? "" : "#" + attempt));
                try {
                    V5TownPlan townPlan = V6TownPlanner.plan(new V6TownPlanner.Request(
                            seed, V6Character.ofRole(capital.role().name()), shape.tiles().size(),
                            shared, categoryByBuilding, Map.of(), shape, lots, hospitalIds));
                    // A plan that this check rejects is treated like a planner failure and
                    // triggers the next attempt.
                    V6TownPlanner.requireCapital(townPlan, shape, lots);
                    return new V6Town(new V5SurfacePlan(capital.role(), capital.city().id(),
                            capital.groundY(), originX, originZ, townPlan, gateways), seed, fixed);
                } catch (RuntimeException attemptFailure) {
                    // Only the most recent failure is kept; earlier reasons are overwritten.
                    last = attemptFailure.getClass().getSimpleName() + ": " + attemptFailure.getMessage();
                }
            }
            return last;
        } catch (RuntimeException failure) {
            return failure.getClass().getSimpleName() + ": " + failure.getMessage();
        }
    }

    /**
     * Turns a town plan into catalogue slices, placements and mission ids, then indexes the slices
     * by chunk and hashes them into an identity; fixed slices are copied in first so they are
     * indexed and hashed along with the new ones.
     */
    private static Built finish(PineCapitalLayoutV4.RoleLayout capital, CatalogSnapshot catalog,
            NativeAssetCatalog nativeCatalog, Map<ResourceLocation, CityBuildingMetadataAdapter.Profile> profiles,
            Map<ResourceLocation, Boolean> mission, long seed, int originX, int originZ, V5TownPlan townPlan,
            V5SurfacePlan surface, Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> fixed) {
        Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices = new LinkedHashMap<>(fixed);
        List<String> missionIds = new ArrayList<>();
        List<CityBuildingPlacement> result = new ArrayList<>();
        int index = 0;
        for (V5TownPlan.Lot lot : townPlan.lots()) {
            // Fixed lots carry a placement id in their building-id slot, so a match with a fixed
            // key marks a trader lot that already has its slice.
            if (fixed.containsKey(lot.buildingId())) {
                continue;
            }
            var profile = profiles.get(ResourceLocation.parse(lot.buildingId()));
            // Lots whose id has no adapted profile are skipped without taking an index number.
            if (profile == null) {
                continue;
            }
            // The lot's turn count indexes the QuarterTurn constants directly and must be within
            // their range.
            var turn = DtcV4CatalogTemplatePlan.QuarterTurn.values()[lot.turns()];
            // The index counts kept lots only: for city pine, the first kept lot of a building
            // with path house_a becomes pine/v5/0/house_a.
            String placementId = capital.city().id() + "/v5/" + index++ + "/"
                    + profile.id().getPath().replace(':', '_');
            // Multiplication binds before XOR, so the placement id hash is widened to long,
            // multiplied, and then mixed into the town seed.
            long placementSeed = seed ^ placementId.hashCode() * -7046029254386353131L;
            // The lot minimum is shifted into world space before the origin is solved for the
            // chosen turn.
            int[] origin = origin(profile, turn, originX + lot.x0(), originZ + lot.z0());
            slices.put(placementId, DtcV4CatalogTemplatePlan.project(
                    catalog, profile, origin[0], origin[1], turn, capital.groundY(), placementSeed));
            if (mission.getOrDefault(profile.id(), false)) {
                missionIds.add(placementId);
            }
            var native0 = profile.nativeFootprint();
            // The city chunk is a placeholder (0, 0); the slice frame holds the position.
            result.add(new CityBuildingPlacement(placementId, profile.id().toString(),
                    native0.multibuildingId().toString(), profile.category().value(), new CityChunk(0, 0),
                    native0.dimX(), native0.dimZ(), native0.tileBuildings()));
        }
        // A slice covering several chunks is listed under each of them, and keys stay in ChunkKey
        // order.
        TreeMap<DtcV4CatalogTemplatePlan.ChunkKey, List<DtcV4PineCatalogPlan.PlacementSlice>> byChunk = new TreeMap<>();
        slices.forEach((placementId, slice) -> {
            for (DtcV4CatalogTemplatePlan.ChunkKey key : slice.affectedChunks()) {
                byChunk.computeIfAbsent(key, ignored -> new ArrayList<>())
                        .add(new DtcV4PineCatalogPlan.PlacementSlice(placementId, slice));
            }
        });
        // Sorting by placement id keeps each chunk's list independent of insertion order.
        byChunk.replaceAll((key, sourceSlices) -> sourceSlices.stream()
                .sorted((left, right) -> left.placementId().compareTo(right.placementId())).toList());
        String identity = identity(capital.city().id(), seed, slices);
        return new Built(surface, new V5CatalogPlan(capital.role(), capital.city().id(), capital.groundY(),
                identity, catalog, nativeCatalog, Collections.unmodifiableMap(slices),
                Collections.unmodifiableMap(byChunk), List.copyOf(missionIds)), List.copyOf(result));
    }

    /**
     * Builds the planner's footprint list from profiles allowed in capitals, leaving out three
     * fixed ids and retired buildings.
     */
    static List<V5TownPlan.Footprint> footprints(Map<ResourceLocation, CityBuildingMetadataAdapter.Profile> profiles) {
        List<V5TownPlan.Footprint> result = new ArrayList<>();
        for (CityBuildingMetadataAdapter.Profile profile : profiles.values()) {
            if (!profile.allows(CityBuildingMetadataAdapter.LocationRole.CAPITAL)) {
                continue;
            }
            String id = profile.id().toString();
            if (id.equals("b7_cities:owned_test_building") || id.equals("b7_cities:garage")
                    || id.equals("b7_cities:wilderness_filler_16") || RetiredBuildings.retired(id)) {
                continue;
            }
            var minimum = profile.nativeFootprint().sourceMinimum();
            var maximum = profile.nativeFootprint().sourceMaximum();
            // Source bounds are inclusive: a minimum x of 0 and maximum x of 31 give width 32.
            int width = maximum.x() - minimum.x() + 1;
            int depth = maximum.z() - minimum.z() + 1;
            String category = profile.category().value();
            Set<String> zones = new LinkedHashSet<>();
            // Default weight 4 applies to commercial, small residential and large residential
            // buildings unless a rule below lowers it.
            int scarcity = 4;
            switch (category) {
                case "COMMERCIAL" -> {
                    zones.add("core");
                    // Commercial ids containing gas also join the industry zone and drop to weight
                    // 1.
                    if (id.contains("gas")) {
                        zones.add("industry");
                        scarcity = 1;
                    }
                }
                case "RESIDENTIAL_SMALL" -> {
                    zones.add("inner");
                    zones.add("outer");
                }
                case "RESIDENTIAL_LARGE" -> {
                    // Thresholds use the larger side: 50 by 40 gives inner and outer but not core,
                    // while 45 by 30 gives all three.
                    if (Math.max(width, depth) <= 60) {
                        zones.add("inner");
                    }
                    zones.add("outer");
                    if (Math.max(width, depth) <= 47) {
                        zones.add("core");
                    }
                }
                case "INDUSTRIAL", "WAREHOUSE", "FARM" -> {
                    if (!id.equals(PLANT)) {
                        zones.add("industry");
                    }
                    scarcity = 2;
                }
                default -> {
                    // Other categories get no zone and weight 1.
                    scarcity = 1;
                }
            }
            // Applied after the switch, so these ids end with weight 1 whatever their category
            // set.
            if (id.equals(PLANT) || id.equals(HOSPITAL) || category.equals("TRADER")) {
                scarcity = 1;
            }
            int walls = 0;
            for (var direction : profile.roadFrontage().allowedRotations()) {
                // Each allowed direction sets the bit of its side's ordinal; directions mapping to
                // ordinals 0 and 2 give 1 | 4 = 5.
                walls |= 1 << side(direction).ordinal();
            }
            var side = profile.roadFrontage().position();
            // The road position is stored relative to the source minimum, and an empty walls mask
            // becomes 15, setting the lowest four bits.
            result.add(new V5TownPlan.Footprint(id, width, depth, side(profile.roadFrontage().side()),
                    side.x() - minimum.x(), side.z() - minimum.z(), zones, scarcity,
                    walls == 0 ? 15 : walls));
        }
        // Profiles arrive in map order; sorting by id fixes the list order the planners see.
        result.sort(Comparator.comparing(V5TownPlan.Footprint::id));
        return result;
    }

    static V5TownPlan.Side side(CityBuildingMetadataAdapter.Direction direction) {
        // Maps by ordinal, so both enums must declare their directions in the same order.
        return V5TownPlan.Side.values()[direction.ordinal()];
    }

    /**
     * Returns min x, min z, max x, max z over all parts' world bounds, all inclusive.
     */
    static int[] worldBox(DtcV4CatalogTemplatePlan.BuildingSlice slice) {
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (var part : slice.parts()) {
            minX = Math.min(minX, part.worldBounds().minX());
            minZ = Math.min(minZ, part.worldBounds().minZ());
            maxX = Math.max(maxX, part.worldBounds().maxX());
            maxZ = Math.max(maxZ, part.worldBounds().maxZ());
        }
        return new int[]{minX, minZ, maxX, maxZ};
    }

    /** An envelope origin whose transformed native minimum lands on the plan minimum. */
    static int[] origin(CityBuildingMetadataAdapter.Profile profile, DtcV4CatalogTemplatePlan.QuarterTurn turn,
            int targetMinimumX, int targetMinimumZ) {
        // The source minimum and maximum are transformed with a frame at 0, 0 and the native size
        // in blocks (chunks times 16), and the smallest transformed x and z become the offset to
        // remove.
        var native0 = profile.nativeFootprint();
        var model = new DtcV4CatalogTemplatePlan.PlacementFrame(0, 0, 0,
                native0.dimX() * 16, native0.dimZ() * 16, turn);
        int relativeX = Integer.MAX_VALUE;
        int relativeZ = Integer.MAX_VALUE;
        for (int x : new int[]{native0.sourceMinimum().x(), native0.sourceMaximum().x()}) {
            for (int z : new int[]{native0.sourceMinimum().z(), native0.sourceMaximum().z()}) {
                var point = model.transformWorldPoint(new CityBuildingMetadataAdapter.LocalPosition(x, 0, z));
                relativeX = Math.min(relativeX, point.x());
                relativeZ = Math.min(relativeZ, point.z());
            }
        }
        // A smallest transformed corner at -31, 2 with target 500, 300 gives origin 531, 298.
        return new int[]{targetMinimumX - relativeX, targetMinimumZ - relativeZ};
    }

    /**
     * Hashes a fixed prefix, the world seed and the city id with SHA-256 and reads the first eight
     * digest bytes big-endian as a long.
     */
    static long seed(long worldSeed, String cityId) {
        byte[] digest = sha256(("dtc-cities:v5-town:v1\0" + worldSeed + "\0" + cityId)
                .getBytes(StandardCharsets.UTF_8));
        long result = 0L;
        for (int index = 0; index < 8; index++) {
            // Masking with 0xFF stops sign extension; bytes 01 02 03 04 05 06 07 08 give
            // 0x0102030405060708.
            result = (result << 8) | (digest[index] & 0xFF);
        }
        return result;
    }

    /**
     * Builds a text of city id, seed and each slice's building id, origin and rotation, then
     * returns its SHA-256 as lowercase hex.
     */
    static String identity(String cityId, long seed, Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices) {
        StringBuilder text = new StringBuilder("dtc-cities:v5-capital-catalog:v1\0")
                .append(cityId).append('\0').append(seed);
        // The TreeMap copy orders entries by placement id, so the identity does not depend on the
        // order slices were added.
        new TreeMap<>(slices).forEach((placementId, slice) -> text.append('\0').append(placementId)
                .append('=').append(slice.buildingId()).append('@').append(slice.frame().originX())
                .append(',').append(slice.frame().originZ()).append(',').append(slice.frame().rotation()));
        return HexFormat.of().formatHex(sha256(text.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Checked NoSuchAlgorithmException is rethrown as IllegalStateException, so callers need no
     * checked handling.
     */
    static byte[] sha256(byte[] buffer) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(buffer);
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * One successful capital: its surface plan, catalogue plan and placement list.
     */
    private record Built(V5SurfacePlan surface, DtcV4CapitalCatalogPlan catalog, List<CityBuildingPlacement> placements) {
    }

    /**
     * A successful V6 town with the seed that produced it and the trader slices kept from V4.
     */
    private record V6Town(
            V5SurfacePlan surface, long seed, Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> keep) {
    }
}
