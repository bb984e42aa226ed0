/*
 * Turns the bound V4 capital regional plan, catalog pin, capital layouts, final surface plans and
 * terrain view into one road gateway contract per capital role, plus a shared world identity.
 * derive first checks that every input belongs to one binding. It then projects each role's
 * gateway axes by verifying the city surface at every slice of the clipped strip and the terrain
 * just past it. From the verified writes it computes per-city geometry, layout, road and runtime
 * digests and folds them, in role order, into the world scope. Only then does it build each
 * contract's owned volumes, chunk coverage and gateways. The digests feed one another, so geometry
 * and layout must come before road, and all three before runtime.
 */
package com.ixnovik.cities.city.gateway;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.catalog.WorldCatalogPin;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.planning.PineCapitalLayoutV4;
import com.ixnovik.cities.city.surface.v4.V4CapitalSurfacePlan;
import com.ixnovik.cities.city.surface.v4.V4CapitalSurfacePlanIndex;
import com.ixnovik.cities.city.surface.v4.V4CityRoadPalette;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.world.level.block.Blocks;

/**
 * Has no instances and keeps no state between calls; every method works only on its arguments.
 */
public final class V4CapitalRoadGatewayContractV1Deriver {

    /**
     * Namespace for every owned-volume and section id. cityPrefix appends the geometry digest, so
     * ids change whenever the verified writes change.
     */
    private static final String PREFIX = "b7_cities:road_gateway/v4/";
    /**
     * Number of layers below ground Y taken by the street support. requireRoadPlane expects stone
     * exactly this far down, and the owned box and the envelope start their Y range here.
     */
    private static final int SUPPORT_DEPTH = 1;
    /**
     * Number of air blocks required above the road surface. Boxes extend to ground Y + CLEARANCE +
     * 1 exclusive so that all of them fall inside; for example, ground 64 gives Y 63 up to 70
     * exclusive.
     */
    private static final int CLEARANCE = 5;

    private V4CapitalRoadGatewayContractV1Deriver() {
    }

    /**
     * Standard entry point. It derives all contracts and splits surface chunks that overlap
     * gateway reservation strips into reserved chunks plus per-row city volumes.
     */
    public static Projection derive(
            MandatoryCapitalRegionsV4 regionalPlan,
            WorldCatalogPin catalogPin,
            PineCapitalLayoutV4 capitalLayout,
            V4CapitalSurfacePlanIndex surfaceIndex,
            DtcV4TerrainView terrainView,
            int minimumY,
            int maximumYExclusive
    ) {
        return derive(regionalPlan, catalogPin, capitalLayout, surfaceIndex,
                terrainView, minimumY, maximumYExclusive, true);
    }

    /**
     * Same derivation without the reservation split: surface chunks stay whole, and the contracts
     * carry no reserved chunks and no reserved_partition volumes.
     */
    public static Projection deriveLegacyOwnership(
            MandatoryCapitalRegionsV4 regionalPlan,
            WorldCatalogPin catalogPin,
            PineCapitalLayoutV4 capitalLayout,
            V4CapitalSurfacePlanIndex surfaceIndex,
            DtcV4TerrainView terrainView,
            int minimumY,
            int maximumYExclusive
    ) {
        return derive(regionalPlan, catalogPin, capitalLayout, surfaceIndex,
                terrainView, minimumY, maximumYExclusive, false);
    }

    /**
     * A missing input throws NullPointerException, and any mismatch throws
     * IllegalArgumentException before any contract is built. minimumY and maximumYExclusive are
     * not checked here; they pass straight into the world identity and the full-height boxes.
     */
    private static Projection derive(
            MandatoryCapitalRegionsV4 regionalPlan,
            WorldCatalogPin catalogPin,
            PineCapitalLayoutV4 capitalLayout,
            V4CapitalSurfacePlanIndex surfaceIndex,
            DtcV4TerrainView terrainView,
            int minimumY,
            int maximumYExclusive,
            boolean reservePartitions
    ) {
        var regional = Objects.requireNonNull(regionalPlan, "bound V4 regional plan");
        var pin = Objects.requireNonNull(catalogPin, "pinned catalog");
        var layout = Objects.requireNonNull(capitalLayout, "bound V4 capital layout");
        var index = Objects.requireNonNull(surfaceIndex, "bound V4 surface index");
        var view = Objects.requireNonNull(terrainView, "final V4 terrain view");
        // The layout must cover every capital. Both the layouts and the final surface plans must
        // match the role set of ordered() exactly, with no extra roles, because the loops below
        // call requireRole for each role.
        require(layout.coverage() == PineCapitalLayoutV4.Coverage.ALL_CAPITALS,
                "V4 gateway publication requires all five capital layouts");
        require(layout.capitalLayoutsByRole().keySet().equals(Set.copyOf(DtcBiomeRole.ordered()))
                        && index.roles().equals(Set.copyOf(DtcBiomeRole.ordered())),
                "V4 gateway publication requires all five final surface plans");
        // The three roots must agree, and the terrain view must hold the very same regional plan
        // object: this is reference equality, not equals.
        require(layout.regionalPlanRootSha256().equals(regional.canonicalRootSha256())
                        && layout.catalogRootSha256().equals(pin.rootSha256())
                        && view.regionalPlan() == regional,
                "V4 gateway inputs do not share one exact regional/catalog binding");
        // Every role is projected first because the world scope below needs each city's runtime
        // and geometry digests before any contract can be built.
        var projections = new EnumMap<DtcBiomeRole, CityProjection>(DtcBiomeRole.class);
        for (var role : DtcBiomeRole.ordered()) {
            var roleLayout = layout.requireRole(role);
            var plan = index.requireRole(role);
            // The surface plan must belong to the same city, role and ground Y as its layout. A
            // plan built for another capital or another elevation fails here.
            require(plan.cityId().equals(roleLayout.city().id())
                            && plan.biomeRole() == role
                            && plan.groundY() == roleLayout.groundY(),
                    "V4 surface differs from its exact role layout: " + role);
            projections.put(role, projectCity(regional, layout, roleLayout, plan, view));
        }
        // The world scope digest covers the seed, dimension, height range and all binding roots,
        // then each role's runtime and geometry digests. A change in any one city therefore
        // changes the world identity shared by every contract.
        var worldScope = GatewayCanonicalSha256.writer(
                        "dtc-cities:v4-capital-gateway-world-scope:v1")
                .longValue("world_seed", regional.worldSeed())
                .text("dimension", regional.dimensionId())
                .integer("minimum_y", minimumY)
                .integer("maximum_y_exclusive", maximumYExclusive)
                .root("regional_root", regional.canonicalRootSha256())
                .root("macro_layout_root", regional.macroLayoutRootSha256())
                .root("catalog_root", pin.rootSha256())
                .root("city_policy_root", layout.cityPolicyRootSha256())
                .root("native_asset_root", layout.nativeAssetRootSha256());
        // Keys use the role's position in ordered(), for example role_0, runtime_0 and geometry_0
        // for the first role, so reordering the roles changes the digest.
        int projectionIndex = 0;
        for (var role : DtcBiomeRole.ordered()) {
            var projection = projections.get(role);
            worldScope.text("role_" + projectionIndex, role.name())
                    .root("runtime_" + projectionIndex, projection.runtimeRoot())
                    .root("geometry_" + projectionIndex, projection.geometryRoot());
            projectionIndex++;
        }
        var world = new CityRoadGatewayContractV1.WorldIdentity(regional.worldSeed(),
                regional.dimensionId(), minimumY, maximumYExclusive, worldScope.finish());
        // Contracts follow ordered(). runtimeRoots keeps insertion order here, but Projection
        // copies it with Map.copyOf, whose iteration order is unspecified.
        var contracts = new ArrayList<CityRoadGatewayContractV1>(projections.size());
        var runtimeRoots = new LinkedHashMap<String, String>();
        for (var role : DtcBiomeRole.ordered()) {
            var projection = projections.get(role);
            contracts.add(projection.contract(world, pin, regional, reservePartitions));
            // Entries are keyed by city id. A repeated city id overwrites an earlier entry, and
            // then Projection's size check fails.
            runtimeRoots.put(projection.roleLayout().city().id(), projection.runtimeRoot());
        }
        return new Projection(world, contracts, runtimeRoots);
    }

    /**
     * Builds one city's projection by verifying each gateway axis, then computing the four digests
     * in dependency order. roadRoot takes layoutRoot, and runtimeRoot takes all three other
     * digests.
     */
    private static CityProjection projectCity(
            MandatoryCapitalRegionsV4 regional,
            PineCapitalLayoutV4 layout,
            PineCapitalLayoutV4.RoleLayout roleLayout,
            V4CapitalSurfacePlan plan,
            DtcV4TerrainView view) {
        // Axes declared by the surface plan take precedence over the layout's own axes. Sorting by
        // direction fixes the axis order used in every digest and in the axis_N keys.
        var axes = plan.townGatewayAxes().orElse(roleLayout.gatewayAxes())
                .stream()
                .sorted(Comparator.comparing(PineCapitalLayoutV4.GatewayAxis::direction))
                .map(axis -> projectAxis(roleLayout, plan, view, axis))
                .toList();
        var geometryRoot = geometryRoot(regional, roleLayout, axes);
        var layoutRoot = layoutRoot(regional, layout, roleLayout, plan);
        var roadRoot = roadRoot(roleLayout, axes, layoutRoot);
        var runtimeRoot = runtimeRoot(plan, geometryRoot, layoutRoot, roadRoot);
        return new CityProjection(roleLayout, plan, axes, geometryRoot, layoutRoot,
                roadRoot, runtimeRoot);
    }

    /**
     * Checks one gateway axis against the final surface and terrain and returns its strip
     * geometry. Any missing or mismatched block throws IllegalArgumentException.
     */
    private static AxisProjection projectAxis(
            PineCapitalLayoutV4.RoleLayout roleLayout,
            V4CapitalSurfacePlan plan,
            DtcV4TerrainView view,
            PineCapitalLayoutV4.GatewayAxis axis) {
        // Maps by constant name, so a direction with no same-named contract constant makes valueOf
        // throw.
        var direction = CityRoadGatewayContractV1.Direction.valueOf(axis.direction().name());
        // Takes the inner edge's minimum X for EAST/WEST or minimum Z for SOUTH/NORTH. The strip
        // walks toward this slice, and it becomes the contract's city end section.
        var exact = longitudinal(axis.innerEdge(), direction);
        // The city-owned strip starts at the chunk boundary behind the inner edge.
        int firstWork = switch (direction) {
            // Examples: exact 37 gives 32 for EAST/SOUTH and 47 for WEST/NORTH. Exact -5 gives -16
            // and -1, because floorDiv rounds toward negative infinity.
            case EAST, SOUTH -> Math.multiplyExact(Math.floorDiv(exact, 16), 16);
            case WEST, NORTH -> Math.addExact(Math.multiplyExact(
                    Math.floorDiv(exact, 16), 16), 15);
        };
        boolean positive = direction == CityRoadGatewayContractV1.Direction.EAST
                || direction == CityRoadGatewayContractV1.Direction.SOUTH;
        // The slice just before the strip on the city side: 31 when an EAST strip starts at 32, or
        // 48 when a WEST strip starts at 47.
        int lastCity = Math.subtractExact(firstWork, positive ? 1 : -1);
        // The first slice past the inner end, where the road module takes over. Exact 37 gives 38
        // going east and 36 going west.
        int firstExternal = Math.addExact(exact, positive ? 1 : -1);
        // Counts the slices from firstWork to exact inclusive; EAST with exact 37 gives |37 - 32|
        // + 1 = 6. Both values lie in one chunk, so the result stays within 1..16, which the check
        // below restates.
        int depth = Math.addExact(Math.abs(Math.subtractExact(exact, firstWork)), 1);
        require(depth >= 1 && depth <= 16,
                "V4 clipped gateway strip exceeds one destination chunk");
        var bounds = axis.innerEdge();
        // The owned box spans the strip along the axis and the inner edge across it. In Y it runs
        // from the support layer to just above the clearance, for example 63 to 70 exclusive at
        // ground 64.
        var ownedBounds = horizontalBox(bounds, direction, firstWork, exact,
                roleLayout.groundY() - SUPPORT_DEPTH, roleLayout.groundY() + CLEARANCE + 1);
        // Gathered once so that each slice check is a map lookup. A position written twice inside
        // the box throws.
        var writes = writesIn(plan, ownedBounds);
        // Walks from firstWork toward exact by step(direction), including both ends. The break
        // test sits after the check, so the exact slice is verified too.
        for (int work = firstWork; ; work += step(direction)) {
            requireRoadPlane(plan, writes, bounds, direction, work, roleLayout.groundY());
            if (work == exact) {
                break;
            }
        }
        // Checks the 13 lane columns of the first external slice against the final terrain
        // profile, so the road module meets the gateway at the same ground Y.
        for (int lane = 0; lane < 13; lane++) {
            var point = point(bounds, direction, firstExternal, roleLayout.groundY(), lane);
            require(view.plannedGroundY(point.x(), point.z()) == roleLayout.groundY(),
                    "V4 external gateway plane is not on the final terrain profile at "
                            + point.x() + "," + point.z());
        }
        return new AxisProjection(axis, direction, firstWork, exact, lastCity,
                firstExternal, depth, ownedBounds, List.copyOf(writes.values()));
    }

    /**
     * Builds one city's contract: owned volumes, the chunk ownership snapshot, the plan binding
     * and one gateway per axis. volumes receives exactly one transition volume per axis, in axis
     * order, and the gateway loop relies on this when it reads volumes.get(i).
     */
    private static CityRoadGatewayContractV1 contract(
            CityProjection projection,
            CityRoadGatewayContractV1.WorldIdentity world,
            WorldCatalogPin pin,
            MandatoryCapitalRegionsV4 regional,
            boolean reservePartitions
    ) {
        var volumes = new ArrayList<CityRoadGatewayContractV1.OwnedVolume>();
        var transitionChunks = new HashSet<CityRoadGatewayContractV1.ChunkPosition>();
        for (var axis : projection.axes()) {
            var prefix = prefix(projection.geometryRoot(), axis.direction());
            volumes.add(new CityRoadGatewayContractV1.OwnedVolume(
                    prefix + "owned_transition",
                    CityRoadGatewayContractV1.OwnedPurpose.GATEWAY_TRANSITION,
                    axis.ownedBounds()));
            // Transition chunks cover the owned strip plus the envelope of the first external
            // cross-section. Chunks touched by the hand-off plane therefore also count as
            // transition chunks.
            chunks(axis.ownedBounds()).forEach(transitionChunks::add);
            chunks(envelope(citySection(
                    prefix + "first_external_ownership_partition",
                    axis, axis.firstExternal(), projection.geometryRoot())))
                    .forEach(transitionChunks::add);
        }
        // Surface chunks are the plan's indexed chunks that are not transition chunks and carry at
        // least one write. Collecting into a new HashSet gives a mutable set that the reservation
        // step can remove from.
        var surfaceChunks = List.copyOf(projection.surface().indexedChunks())
                .parallelStream()
                .map(chunk -> new CityRoadGatewayContractV1.ChunkPosition(chunk.x(), chunk.z()))
                .filter(chunk -> !transitionChunks.contains(chunk)
                        && !projection.surface().writesForChunk(chunk.x(), chunk.z()).isEmpty())
                .collect(Collectors.toCollection(HashSet::new));
        var allVolumes = new ArrayList<CityRoadGatewayContractV1.OwnedVolume>(volumes);
        // City writes in shared transition chunks outside the gateway volumes are owned column by column.
        for (var chunk : transitionChunks.stream().sorted().toList()) {
            // Holds the Y range of the leftover writes in each column of this chunk; for example,
            // writes at Y 63, 64 and 70 in one column merge to 63..70.
            var byColumn = new HashMap<Column, BoundsY>();
            for (var write : projection.surface().writesForChunk(chunk.x(), chunk.z())) {
                // Writes already inside a gateway transition volume are skipped, so those blocks
                // stay owned only by the transition volume.
                if (volumes.stream().anyMatch(volume -> volume.bounds().contains(block(write.position())))) {
                    continue;
                }
                byColumn.merge(
                        new Column(write.position().x(), write.position().z()),
                        new BoundsY(write.position().y(), write.position().y()),
                        BoundsY::union);
            }
            // Entries are sorted by x, then z, through Column.compareTo, so the order and ids of
            // the volumes are deterministic.
            for (var entry : byColumn.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey()).toList()) {
                var column = entry.getKey();
                var range = entry.getValue();
                // Each volume spans the column's lowest to highest write, with the maximum
                // exclusive. For example, column (-3, 20) gets an id ending in
                // owned_column/n3/p20.
                allVolumes.add(new CityRoadGatewayContractV1.OwnedVolume(
                        cityPrefix(projection.geometryRoot()) + "owned_column/"
                                + coordinate(column.x()) + "/" + coordinate(column.z()),
                        CityRoadGatewayContractV1.OwnedPurpose.CITY_GEOMETRY,
                        new CityRoadGatewayContractV1.BlockBox(
                                column.x(), range.minimum(), column.z(),
                                column.x() + 1, range.maximum() + 1, column.z() + 1)));
            }
        }
        // Runs before coverage is built because it removes chunks from surfaceChunks and appends
        // volumes to allVolumes.
        var reserved = reservePartitions
                ? partitionExternalReservations(projection, world, surfaceChunks, allVolumes)
                : Set.<CityRoadGatewayContractV1.ChunkPosition>of();
        // Coverage is the union of the remaining surface chunks, the transition chunks, the
        // reserved chunks and the chunks holding each first external section.
        var coverage = new HashSet<CityRoadGatewayContractV1.ChunkPosition>(surfaceChunks);
        coverage.addAll(transitionChunks);
        coverage.addAll(reserved);
        // Only the chunk positions of this section's cells are used; the section id does not reach
        // the contract.
        for (var axis : projection.axes()) {
            sectionChunks(citySection("b7_cities:v4_tmp/" + "0".repeat(64), axis,
                    axis.firstExternal(), projection.geometryRoot()))
                    .forEach(coverage::add);
        }
        // The first list holds the surface chunks after any reservation removal; the second holds
        // every covered chunk.
        var snapshot = new CityRoadGatewayContractV1.OwnershipSnapshot(
                new ArrayList<>(surfaceChunks), new ArrayList<>(coverage), allVolumes);
        // Binds the contract to the regional plan label and revision number, the catalog pin, and
        // this city's runtime, layout, road and geometry digests.
        var binding = new CityRoadGatewayContractV1.CityPlanBinding(
                projection.roleLayout().city().id(),
                "dtc-cities-mandatory-capital-regions-v5",
                5,
                regional.canonicalRootSha256(),
                projection.runtimeRoot(),
                pin.catalogId(),
                pin.revision(),
                pin.rootSha256(),
                projection.layoutRoot(),
                projection.roadRoot(),
                projection.geometryRoot());
        // Each gateway chains four cross-sections along its axis, at lastCity, firstWork, inner
        // and firstExternal.
        var gateways = new ArrayList<CityRoadGatewayContractV1.RoadGateway>();
        for (int i = 0; i < projection.axes().size(); i++) {
            var axis = projection.axes().get(i);
            var prefix = prefix(projection.geometryRoot(), axis.direction());
            var dependencyBefore = citySection(prefix + "last_city_mask", axis,
                    axis.lastCity(), projection.geometryRoot());
            var cityStart = citySection(prefix + "first_cities_work", axis,
                    axis.firstWork(), projection.geometryRoot());
            var cityEnd = citySection(prefix + "last_cities_owned", axis,
                    axis.inner(), projection.geometryRoot());
            var external = citySection(prefix + "first_external", axis,
                    axis.firstExternal(), projection.geometryRoot());
            // The crossing pairs the slice just before the strip with the strip's first slice.
            var crossing = new CityRoadGatewayContractV1.BoundaryCrossing(
                    dependencyBefore, cityStart);
            // Index i matches because the first loop added exactly one transition volume per axis,
            // in the same order.
            var transitionOwner = volumes.get(i);
            var transition = new CityRoadGatewayContractV1.TransitionCorridor(
                    prefix + "transition",
                    "b7_cities",
                    cityStart,
                    cityEnd,
                    axis.depth(),
                    List.of(transitionOwner.volumeId()),
                    projection.geometryRoot());
            // Roads take over between the city's last owned slice and the first external slice,
            // within the external section's envelope.
            var takeover = new CityRoadGatewayContractV1.TakeoverPlane(
                    "b7_roads",
                    cityEnd,
                    external,
                    envelope(external));
            // The gateway id depends on the world identity, so it changes with any city's digests,
            // not only this city's.
            var gatewayId = CityRoadGatewayContractV1.deriveGatewayId(
                    world, projection.roleLayout().city().id(), crossing, takeover);
            // Declares a flat main road (slope 0 over 1) with five blocks of clearance. It
            // references the city's street graph through the road digest.
            gateways.add(new CityRoadGatewayContractV1.RoadGateway(
                    gatewayId,
                    projection.roleLayout().city().id(),
                    crossing,
                    axis.direction(),
                    CityRoadGatewayContractV1.RoadClass.MAIN,
                    true,
                    true,
                    new CityRoadGatewayContractV1.ExactSlope(0, 1),
                    new CityRoadGatewayContractV1.ClearanceProfile(CLEARANCE, 1, 1),
                    transition,
                    takeover,
                    List.of("b7_cities:v4_street_graph/" + projection.roadRoot()),
                    projection.roadRoot()));
        }
        return CityRoadGatewayContractV1.create(world, binding, snapshot, gateways);
    }

    /**
     * Splits the surface chunks that overlap a gateway reservation strip. It mutates its
     * arguments: each split chunk is removed from surfaceChunks, and its city-owned runs are
     * appended to ownedVolumes. The split chunks are returned.
     */
    private static Set<CityRoadGatewayContractV1.ChunkPosition> partitionExternalReservations(
            CityProjection projection,
            CityRoadGatewayContractV1.WorldIdentity world,
            Set<CityRoadGatewayContractV1.ChunkPosition> surfaceChunks,
            List<CityRoadGatewayContractV1.OwnedVolume> ownedVolumes
    ) {
        var strips = new ArrayList<CityRoadGatewayContractV1.BlockBox>();
        for (var axis : projection.axes()) {
            var bounds = axis.axis().gatewayReservation();
            // Finds the far end of the reservation along the outward direction.
            int end = switch (axis.direction()) {
                case EAST -> bounds.maxX();
                case SOUTH -> bounds.maxZ();
                case WEST -> bounds.minX();
                case NORTH -> bounds.minZ();
            };
            // Skips axes whose reservation ends short of the first external slice; EAST with
            // firstExternal 38 and end 36 gives 1 * (36 - 38) < 0. The long cast keeps the
            // subtraction from overflowing.
            if (step(axis.direction()) * ((long) end - axis.firstExternal()) < 0L) {
                continue;
            }
            // The strip runs from the first external slice to the reservation end, across the
            // inner edge's width and through the full world height.
            strips.add(horizontalBox(axis.axis().innerEdge(), axis.direction(),
                    axis.firstExternal(), end, world.minimumY(), world.maximumYExclusive()));
        }
        // Turns each building footprint into a full-height box. Its chunk offset from the city
        // center is scaled to blocks and passed through the role layout's world X and Z mapping.
        var cityCells = new ArrayList<CityRoadGatewayContractV1.BlockBox>();
        for (var building : projection.roleLayout().city().buildings()) {
            // For example, center chunk 10 with top-left offset -2 gives block 128 before mapping,
            // and a 3-chunk wide building spans 48 blocks.
            int minX = projection.roleLayout().worldXForRetainedLayout(Math.multiplyExact(Math.addExact(
                    projection.roleLayout().city().centerChunkX(), building.topLeft().x()), 16));
            int minZ = projection.roleLayout().worldZForRetainedLayout(Math.multiplyExact(Math.addExact(
                    projection.roleLayout().city().centerChunkZ(), building.topLeft().z()), 16));
            cityCells.add(new CityRoadGatewayContractV1.BlockBox(minX, world.minimumY(), minZ,
                    Math.addExact(minX, Math.multiplyExact(building.widthChunks(), 16)),
                    world.maximumYExclusive(),
                    Math.addExact(minZ, Math.multiplyExact(building.depthChunks(), 16))));
        }
        var reserved = new HashSet<CityRoadGatewayContractV1.ChunkPosition>();
        // Iterates a sorted copy, so removing chunks from surfaceChunks inside the loop is allowed
        // and the appended volumes come out in a fixed order.
        for (var chunk : surfaceChunks.stream().sorted().toList()) {
            int chunkMinX = Math.multiplyExact(chunk.x(), 16);
            int chunkMinZ = Math.multiplyExact(chunk.z(), 16);
            var box = new CityRoadGatewayContractV1.BlockBox(chunkMinX, world.minimumY(), chunkMinZ,
                    chunkMinX + 16, world.maximumYExclusive(), chunkMinZ + 16);
            var applicable = strips.stream().filter(strip -> strip.intersects(box)).toList();
            if (applicable.isEmpty()) {
                continue;
            }
            // Only the buildings and writes that touch this chunk matter for its 256 columns.
            var cities = cityCells.stream().filter(city -> city.intersects(box)).toList();
            var cityColumns = new HashSet<Column>();
            projection.surface().writesForChunk(chunk.x(), chunk.z()).forEach(write ->
                    cityColumns.add(new Column(write.position().x(), write.position().z())));
            // A column is reservable when it lies in a gateway reservation strip and no city geometry touches it.
            var reservable = new boolean[16][16];
            // Set when at least one column is reservable. A chunk with none stays a whole surface
            // chunk.
            boolean changed = false;
            for (int localZ = 0; localZ < 16; localZ++) {
                for (int localX = 0; localX < 16; localX++) {
                    int x = chunkMinX + localX;
                    int z = chunkMinZ + localZ;
                    boolean value = applicable.stream().anyMatch(strip -> containsColumn(strip, x, z))
                            && !cityColumns.contains(new Column(x, z))
                            && cities.stream().noneMatch(city -> containsColumn(city, x, z));
                    reservable[localZ][localX] = value;
                    changed |= value;
                }
            }
            if (!changed) {
                continue;
            }
            // Moves the chunk from surface to reserved. From here on the city owns only the
            // non-reservable runs below, not the whole chunk.
            surfaceChunks.remove(chunk);
            reserved.add(chunk);
            // The remaining non-reservable columns stay city-owned, one volume per contiguous run in each row.
            for (int localZ = 0; localZ < 16; localZ++) {
                // For example, a row whose reservable columns are at local X 4..9 yields volumes
                // over local X 0..4 and 10..16, both exclusive at the top.
                int localX = 0;
                while (localX < 16) {
                    if (reservable[localZ][localX]) {
                        localX++;
                        continue;
                    }
                    int start = localX;
                    while (localX < 16 && !reservable[localZ][localX]) {
                        localX++;
                    }
                    int x = chunkMinX + start;
                    int z = chunkMinZ + localZ;
                    // Each volume is one block deep in Z and full height, and its id is keyed by
                    // the run's first column.
                    ownedVolumes.add(new CityRoadGatewayContractV1.OwnedVolume(
                            cityPrefix(projection.geometryRoot()) + "reserved_partition/"
                                    + coordinate(x) + "/" + coordinate(z),
                            CityRoadGatewayContractV1.OwnedPurpose.CITY_GEOMETRY,
                            new CityRoadGatewayContractV1.BlockBox(
                                    x, world.minimumY(), z, chunkMinX + localX,
                                    world.maximumYExclusive(), z + 1)));
                }
            }
        }
        return Set.copyOf(reserved);
    }

    /**
     * Half-open test in X and Z that ignores Y, used because strips and building boxes span the
     * whole height.
     */
    private static boolean containsColumn(
            CityRoadGatewayContractV1.BlockBox bounds,
            int x,
            int z
    ) {
        return x >= bounds.minimumX()
                && x < bounds.maximumXExclusive()
                && z >= bounds.minimumZ()
                && z < bounds.maximumZExclusive();
    }

    /**
     * Builds the 13-cell cross-section at one slice along the axis. Cells follow the same lane
     * order as point() and the same 3-7-3 split that requireRoadPlane enforces.
     */
    private static CityRoadGatewayContractV1.RoadCrossSection citySection(
            String sectionId,
            AxisProjection axis,
            int workCoordinate,
            String geometryRoot
    ) {
        var cells = new ArrayList<CityRoadGatewayContractV1.CrossSectionCell>(13);
        for (int ordinal = 0; ordinal < 13; ordinal++) {
            var point = point(axis.axis().innerEdge(), axis.direction(), workCoordinate,
                    axis.axis().groundY(), ordinal);
            // Ordinals 0-2 and 10-12 are footpaths and 3-9 are vehicle lanes, matching the counts
            // of 7, 3 and 3 passed below.
            var use = ordinal < 3
                    ? CityRoadGatewayContractV1.SurfaceUse.LEFT_FOOTPATH
                    : ordinal < 10
                    ? CityRoadGatewayContractV1.SurfaceUse.VEHICLE
                    : CityRoadGatewayContractV1.SurfaceUse.RIGHT_FOOTPATH;
            // The surface point stores the block together with 2 * y + 2, for example 130 at
            // ground Y 64.
            cells.add(new CityRoadGatewayContractV1.CrossSectionCell(
                    ordinal,
                    use,
                    new CityRoadGatewayContractV1.SurfacePoint(
                            block(point), 2 * point.y() + 2)));
        }
        return new CityRoadGatewayContractV1.RoadCrossSection(
                sectionId,
                axis.direction(),
                CityRoadGatewayContractV1.RoadClass.MAIN,
                7,
                3,
                3,
                cells,
                geometryRoot);
    }

    /**
     * Enforces, for each of the 13 lanes at one slice, a street surface with the 3-7-3 roles,
     * stone support one block below, and STREET air on all five clearance blocks above. Every one
     * of these positions must already be in writes, so the box given to writesIn must span support
     * through clearance.
     */
    private static void requireRoadPlane(
            V4CapitalSurfacePlan plan,
            Map<CityBlockPoint, V4PineCitySurfacePlan.SurfaceWrite> writes,
            MandatoryCapitalRegionsV4.Bounds bounds,
            CityRoadGatewayContractV1.Direction direction,
            int workCoordinate,
            int groundY) {
        for (int ordinal = 0; ordinal < 13; ordinal++) {
            var point = point(bounds, direction, workCoordinate, groundY, ordinal);
            var write = writes.get(point);
            // Null marks a vehicle lane, where either asphalt or the center marking is accepted.
            // Footpath lanes must be exactly sidewalk.
            var expectedRole = ordinal < 3 || ordinal >= 10
                    ? V4CityRoadPalette.SurfaceRole.SIDEWALK
                    : null;
            require(write != null
                            && write.layer() == V4PineCitySurfacePlan.Layer.SURFACE
                            && write.kind() == V4PineCitySurfacePlan.V4SurfaceKind.STREET
                            && (expectedRole == null
                            ? write.roadRole() == V4CityRoadPalette.SurfaceRole.ASPHALT
                            || write.roadRole() == V4CityRoadPalette.SurfaceRole.CENTER_MARKING
                            : write.roadRole() == expectedRole),
                    "V4 gateway surface lacks its exact 3-7-3 role at " + point);
            var support = new CityBlockPoint(point.x(), groundY - SUPPORT_DEPTH, point.z());
            var supportWrite = writes.get(support);
            require(supportWrite != null
                            && supportWrite.layer() == V4PineCitySurfacePlan.Layer.SUPPORT
                            && supportWrite.kind() == V4PineCitySurfacePlan.V4SurfaceKind.STREET
                            && supportWrite.state().equals(Blocks.STONE.defaultBlockState()),
                    "V4 gateway surface lacks its exact support at " + support);
            for (int offset = 1; offset <= CLEARANCE; offset++) {
                var clearance = new CityBlockPoint(point.x(), groundY + offset, point.z());
                var clearanceWrite = writes.get(clearance);
                require(clearanceWrite != null
                                && clearanceWrite.layer() == V4PineCitySurfacePlan.Layer.CLEARANCE
                                && clearanceWrite.kind() == V4PineCitySurfacePlan.V4SurfaceKind.STREET
                                && clearanceWrite.state().isAir(),
                        "V4 gateway surface lacks five-block clearance at " + clearance);
            }
        }
    }

    /**
     * Collects the plan's writes inside a box by scanning every chunk the box touches. Chunks
     * alone select too much, so each write is rechecked against the box.
     */
    private static Map<CityBlockPoint, V4PineCitySurfacePlan.SurfaceWrite> writesIn(
            V4CapitalSurfacePlan plan,
            CityRoadGatewayContractV1.BlockBox bounds) {
        var result = new HashMap<CityBlockPoint, V4PineCitySurfacePlan.SurfaceWrite>();
        for (var chunk : chunks(bounds)) {
            for (var write : plan.writesForChunk(chunk.x(), chunk.z())) {
                // put runs only for writes inside the box. A non-null previous value means the
                // plan writes the same position twice, which throws.
                if (bounds.contains(block(write.position()))
                        && result.put(write.position(), write) != null) {
                    throw new IllegalArgumentException(
                            "V4 surface repeats a gateway write at " + write.position());
                }
            }
        }
        // Map.copyOf returns an unmodifiable map with unspecified iteration order, which is why
        // geometryRoot sorts the writes.
        return Map.copyOf(result);
    }

    /**
     * Digest of the exact verified gateway writes: first the header values, then for each axis its
     * strip numbers and every write in a fixed order.
     */
    private static String geometryRoot(
            MandatoryCapitalRegionsV4 regional,
            PineCapitalLayoutV4.RoleLayout roleLayout,
            List<AxisProjection> axes
    ) {
        var writer = GatewayCanonicalSha256.writer(
                        "dtc-cities:v4-capital-gateway-exact-writes:v1")
                .root("regional_root", regional.canonicalRootSha256())
                .text("city_id", roleLayout.city().id())
                .text("biome_role", roleLayout.role().name())
                .integer("ground_y", roleLayout.groundY())
                .integer("axis_count", axes.size());
        for (int index = 0; index < axes.size(); index++) {
            var axis = axes.get(index);
            var prefix = "axis_" + index + "_";
            writer.text(prefix + "direction", axis.direction().name())
                    .integer(prefix + "first_work", axis.firstWork())
                    .integer(prefix + "inner", axis.inner())
                    .integer(prefix + "first_external", axis.firstExternal())
                    .integer(prefix + "depth", axis.depth());
            // Positions are unique within an axis because they were map keys, so sorting by x, z
            // and y already fixes the order, independent of map iteration.
            var writes = axis.writes().stream().sorted(Comparator.comparingInt(
                    (V4PineCitySurfacePlan.SurfaceWrite write) -> write.position().x())
                    .thenComparingInt(write -> write.position().z())
                    .thenComparingInt(write -> write.position().y())
                    .thenComparing(write -> write.layer().ordinal())
                    .thenComparing(V4PineCitySurfacePlan.SurfaceWrite::ownerId)).toList();
            writer.integer(prefix + "write_count", writes.size());
            for (int writeIndex = 0; writeIndex < writes.size(); writeIndex++) {
                var write = writes.get(writeIndex);
                var writePrefix = prefix + "write_" + writeIndex + "_";
                writer.integer(writePrefix + "x", write.position().x())
                        .integer(writePrefix + "y", write.position().y())
                        .integer(writePrefix + "z", write.position().z())
                        .text(writePrefix + "state", write.state().toString())
                        .text(writePrefix + "owner", write.ownerId())
                        .text(writePrefix + "kind", write.kind().name())
                        .text(writePrefix + "layer", write.layer().name())
                        .text(writePrefix + "ground_role", write.groundRole().name())
                        .text(writePrefix + "road_role", write.roadRole() == null
                                ? "NONE" : write.roadRole().name());
            }
        }
        return writer.finish();
    }

    /**
     * Digest of the city's layout context: binding roots, planner revision, city identity, center,
     * ground Y, and the indexed surface chunks in sorted order.
     */
    private static String layoutRoot(
            MandatoryCapitalRegionsV4 regional,
            PineCapitalLayoutV4 layout,
            PineCapitalLayoutV4.RoleLayout roleLayout,
            V4CapitalSurfacePlan plan
    ) {
        var writer = GatewayCanonicalSha256.writer("dtc-cities:v4-capital-gateway-layout:v1")
                .root("regional_root", regional.canonicalRootSha256())
                .root("catalog_root", layout.catalogRootSha256())
                .root("city_policy_root", layout.cityPolicyRootSha256())
                .root("native_asset_root", layout.nativeAssetRootSha256())
                .integer("planner_revision", layout.fullLayout().plannerRevision())
                .text("city_id", roleLayout.city().id())
                .text("role", roleLayout.role().name())
                .integer("center_x", roleLayout.centerX())
                .integer("center_z", roleLayout.centerZ())
                .integer("ground_y", roleLayout.groundY());
        // Sorting the chunks keeps the digest independent of the plan's set iteration order.
        var chunks = plan.indexedChunks().stream().sorted().toList();
        writer.integer("surface_chunk_count", chunks.size());
        for (int i = 0; i < chunks.size(); i++) {
            writer.integer("surface_chunk_" + i + "_x", chunks.get(i).x())
                    .integer("surface_chunk_" + i + "_z", chunks.get(i).z());
        }
        return writer.finish();
    }

    /**
     * Digest tying the street set, and each axis's strip start and inner end, to the layout
     * digest. It changes whenever layoutRoot does.
     */
    private static String roadRoot(
            PineCapitalLayoutV4.RoleLayout roleLayout,
            List<AxisProjection> axes,
            String layoutRoot
    ) {
        var writer = GatewayCanonicalSha256.writer(
                        "dtc-cities:v4-capital-street-reachability:v1")
                .root("layout_root", layoutRoot)
                .text("city_id", roleLayout.city().id())
                .integer("street_count", roleLayout.city().streets().size());
        int streetIndex = 0;
        // Streets are sorted before they are written, so the digest does not depend on list order.
        for (var street : roleLayout.city().streets().stream().sorted().toList()) {
            writer.integer("street_" + streetIndex + "_x", street.x())
                    .integer("street_" + streetIndex + "_z", street.z());
            streetIndex++;
        }
        writer.integer("axis_count", axes.size());
        for (int i = 0; i < axes.size(); i++) {
            writer.text("axis_" + i + "_direction", axes.get(i).direction().name())
                    .integer("axis_" + i + "_first_work", axes.get(i).firstWork())
                    .integer("axis_" + i + "_inner", axes.get(i).inner());
        }
        return writer.finish();
    }

    /**
     * Final per-city digest combining the plan identity with the three other digests. The world
     * scope and the plan binding both record it.
     */
    private static String runtimeRoot(
            V4CapitalSurfacePlan plan,
            String geometryRoot,
            String layoutRoot,
            String roadRoot
    ) {
        return GatewayCanonicalSha256.writer("dtc-cities:v4-capital-gateway-runtime-binding:v1")
                .text("city_id", plan.cityId())
                .text("biome_role", plan.biomeRole().name())
                .integer("ground_y", plan.groundY())
                .root("geometry_root", geometryRoot)
                .root("layout_root", layoutRoot)
                .root("road_root", roadRoot)
                .finish();
    }

    /**
     * Maps a slice along the axis and a lane ordinal across it to a block. Lane 0 sits at minZ for
     * EAST, maxZ for WEST, maxX for SOUTH and minX for NORTH: the left-hand side when facing
     * outward, with +X east and +Z south. For example, EAST with minZ 100 puts lane 12 at z 112.
     */
    private static CityBlockPoint point(
            MandatoryCapitalRegionsV4.Bounds bounds,
            CityRoadGatewayContractV1.Direction direction,
            int workCoordinate,
            int y,
            int laneCoordinate) {
        return new CityBlockPoint(switch (direction) {
            case EAST, WEST -> workCoordinate;
            case SOUTH -> Math.subtractExact(bounds.maxX(), laneCoordinate);
            case NORTH -> Math.addExact(bounds.minX(), laneCoordinate);
        }, y, switch (direction) {
            case EAST -> Math.addExact(bounds.minZ(), laneCoordinate);
            case SOUTH, NORTH -> workCoordinate;
            case WEST -> Math.subtractExact(bounds.maxZ(), laneCoordinate);
        });
    }

    /**
     * Returns the along-axis coordinate of the inner edge. It is the minimum for every direction,
     * whatever the sign of the step.
     */
    private static int longitudinal(
            MandatoryCapitalRegionsV4.Bounds bounds,
            CityRoadGatewayContractV1.Direction direction
    ) {
        return switch (direction) {
            case EAST, WEST -> bounds.minX();
            case SOUTH, NORTH -> bounds.minZ();
        };
    }

    /**
     * Returns +1 for EAST and SOUTH and -1 for WEST and NORTH, the outward step along X or Z.
     */
    private static int step(CityRoadGatewayContractV1.Direction direction) {
        return direction == CityRoadGatewayContractV1.Direction.EAST
                || direction == CityRoadGatewayContractV1.Direction.SOUTH ? 1 : -1;
    }

    /**
     * Box between two slices given in either order, including both, spanning the inner edge's full
     * width. maximumY is used as the exclusive top. For example, EAST from 32 to 37 gives X 32 to
     * 38 exclusive.
     */
    private static CityRoadGatewayContractV1.BlockBox horizontalBox(
            MandatoryCapitalRegionsV4.Bounds bounds,
            CityRoadGatewayContractV1.Direction direction,
            int first,
            int last,
            int minimumY,
            int maximumY) {
        int start = Math.min(first, last);
        int end = Math.max(first, last);
        return switch (direction) {
            case EAST, WEST -> new CityRoadGatewayContractV1.BlockBox(
                    start, minimumY, bounds.minZ(), end + 1, maximumY, bounds.maxZ() + 1);
            case SOUTH, NORTH -> new CityRoadGatewayContractV1.BlockBox(
                    bounds.minX(), minimumY, start, bounds.maxX() + 1, maximumY, end + 1);
        };
    }

    /**
     * Smallest box holding every cell's block, with the same support-to-clearance height as the
     * owned strip, measured from the reference surface's Y. An empty section throws
     * NoSuchElementException.
     */
    private static CityRoadGatewayContractV1.BlockBox envelope(
            CityRoadGatewayContractV1.RoadCrossSection section
    ) {
        int minX = section.cells().stream()
                .mapToInt(cell -> cell.surface().body().x()).min().orElseThrow();
        int maxX = section.cells().stream()
                .mapToInt(cell -> cell.surface().body().x()).max().orElseThrow();
        int minZ = section.cells().stream()
                .mapToInt(cell -> cell.surface().body().z()).min().orElseThrow();
        int maxZ = section.cells().stream()
                .mapToInt(cell -> cell.surface().body().z()).max().orElseThrow();
        int y = section.referenceSurface().body().y();
        return new CityRoadGatewayContractV1.BlockBox(
                minX, y - SUPPORT_DEPTH, minZ, maxX + 1, y + CLEARANCE + 1, maxZ + 1);
    }

    /**
     * Returns every chunk a box overlaps in X and Z. For example, X from -1 to 32 exclusive gives
     * chunks -1 through 1, because floorDiv rounds down.
     */
    private static Set<CityRoadGatewayContractV1.ChunkPosition> chunks(
            CityRoadGatewayContractV1.BlockBox bounds
    ) {
        var result = new HashSet<CityRoadGatewayContractV1.ChunkPosition>();
        for (int chunkX = Math.floorDiv(bounds.minimumX(), 16);
             chunkX <= Math.floorDiv(bounds.maximumXExclusive() - 1, 16);
             chunkX++) {
            for (int chunkZ = Math.floorDiv(bounds.minimumZ(), 16);
                 chunkZ <= Math.floorDiv(bounds.maximumZExclusive() - 1, 16);
                 chunkZ++) {
                result.add(new CityRoadGatewayContractV1.ChunkPosition(chunkX, chunkZ));
            }
        }
        return Set.copyOf(result);
    }

    /**
     * Returns only the chunks that hold the section's cells, which may be fewer than the chunks of
     * its envelope.
     */
    private static Set<CityRoadGatewayContractV1.ChunkPosition> sectionChunks(
            CityRoadGatewayContractV1.RoadCrossSection section
    ) {
        var result = new HashSet<CityRoadGatewayContractV1.ChunkPosition>();
        section.cells().forEach(cell -> result.add(
                CityRoadGatewayContractV1.ChunkPosition.containing(cell.surface().body())));
        return Set.copyOf(result);
    }

    private static CityRoadGatewayContractV1.BlockPosition block(CityBlockPoint point) {
        return new CityRoadGatewayContractV1.BlockPosition(point.x(), point.y(), point.z());
    }

    /**
     * Id prefix for one city and axis, for example ending in /north/ for a NORTH axis.
     */
    private static String prefix(
            String geometryRoot,
            CityRoadGatewayContractV1.Direction direction
    ) {
        return cityPrefix(geometryRoot) + direction.name().toLowerCase(Locale.ROOT) + "/";
    }

    private static String cityPrefix(String geometryRoot) {
        return PREFIX + geometryRoot + "/";
    }

    /**
     * Sign-tagged coordinate for ids: -3 gives n3 and 0 gives p0. The long cast lets
     * Integer.MIN_VALUE become n2147483648 without overflowing.
     */
    private static String coordinate(int value) {
        return value < 0 ? "n" + Math.abs((long) value) : "p" + value;
    }

    /**
     * Every validation failure surfaces as IllegalArgumentException carrying the given message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * One city's verified axes and digests. contract() can only run once the world identity
     * exists, and that identity needs every city's projection first.
     */
    private record CityProjection(
            PineCapitalLayoutV4.RoleLayout roleLayout,
            V4CapitalSurfacePlan surface,
            List<AxisProjection> axes,
            String geometryRoot,
            String layoutRoot,
            String roadRoot,
            String runtimeRoot) {

        /**
         * List.copyOf gives an unmodifiable list and throws on a null element.
         */
        private CityProjection {
            axes = List.copyOf(axes);
        }

        private CityRoadGatewayContractV1 contract(
                CityRoadGatewayContractV1.WorldIdentity world,
                WorldCatalogPin pin,
                MandatoryCapitalRegionsV4 regional,
                boolean reservePartitions
        ) {
            return V4CapitalRoadGatewayContractV1Deriver.contract(
                    this, world, pin, regional, reservePartitions);
        }
    }

    /**
     * inner holds the exact inner-edge coordinate, and writes holds the verified writes inside
     * ownedBounds.
     */
    private record AxisProjection(
            PineCapitalLayoutV4.GatewayAxis axis,
            CityRoadGatewayContractV1.Direction direction,
            int firstWork,
            int inner,
            int lastCity,
            int firstExternal,
            int depth,
            CityRoadGatewayContractV1.BlockBox ownedBounds,
            List<V4PineCitySurfacePlan.SurfaceWrite> writes) {

        private AxisProjection {
            writes = List.copyOf(writes);
        }
    }

    /**
     * Inclusive Y range of one column's writes; union widens it to cover both ranges.
     */
    private record BoundsY(int minimum, int maximum) {

        private BoundsY union(BoundsY other) {
            return new BoundsY(Math.min(minimum, other.minimum), Math.max(maximum, other.maximum));
        }
    }

    /**
     * Natural order by x, then z, used to emit column volumes in a fixed order.
     */
    private record Column(int x, int z) implements Comparable<Column> {

        @Override
        public int compareTo(Column other) {
            int byX = Integer.compare(x, other.x);
            return byX != 0 ? byX : Integer.compare(z, other.z);
        }
    }

    /**
     * Published result: the world identity, one contract per role in ordered() order, and each
     * city's runtime digest keyed by city id.
     */
    public record Projection(
            CityRoadGatewayContractV1.WorldIdentity world,
            List<CityRoadGatewayContractV1> contracts,
            Map<String, String> runtimeRootsByCity) {

        public Projection {
            world = Objects.requireNonNull(world, "world identity");
            contracts = List.copyOf(Objects.requireNonNull(contracts, "contracts"));
            runtimeRootsByCity = Map.copyOf(Objects.requireNonNull(
                    runtimeRootsByCity, "runtime roots by city"));
            // Requires exactly five contracts and one runtime digest per contract. Duplicate city
            // ids collapse in the map, so they fail here.
            require(contracts.size() == 5 && runtimeRootsByCity.size() == contracts.size(),
                    "V4 gateway projection is incomplete");
        }
    }
}
