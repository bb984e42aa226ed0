/*
 * Builds the planning-stage city-world blueprint for a world seed and id. Zone and land topologies
 * come from their factories, and one city is laid out per macro zone in progression order around
 * that zone's land planning anchor. A spawn point is then derived from the first city's entrance.
 * Each city is a set of square districts with eight plots each, joined by seeded curved roads.
 * When the anchor-centred cities break the spacing rules, a grid search plus a backtracking chain
 * search moves them. Layout values are drawn from mix64 hashes of the world seed, not from a
 * random generator.
 */
package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.land.LandWaterTopology;
import de.quavero.settlements.runtime.worldgen.v3.land.LandWaterTopologyFactory;
import de.quavero.settlements.runtime.worldgen.v3.poi.ExternalPoiConnectionPlan;
import de.quavero.settlements.runtime.worldgen.v3.zone.ZoneTopologyV4;
import de.quavero.settlements.runtime.worldgen.v3.zone.ZoneTopologyV4Factory;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class WorldBlueprintV3Factory {
    /**
     * CITY_SALT is XORed into city-layout hashes and ROAD_SALT into road-curve hashes, so the two
     * never reuse the same mix of one world seed.
     */
    private static final long CITY_SALT = 0x434954595f56335fL;
    private static final long ROAD_SALT = 0x524f41445f56335fL;
    /**
     * Each district square reaches this far from its centre on both axes, whatever extent value is
     * stored on the district. The plot grid at ±42 with ±10 plots ends at 52, so it stays inside.
     */
    private static final int DISTRICT_HALF_EXTENT = 56;
    /**
     * Margin added on every side of a city's protected bounds to form its influence bounds.
     */
    private static final int CITY_TRANSITION_AND_PROTECTION = 208;
    /**
     * Search grid for moved cities: offsets from -192 to 192 in steps of 32 give 13 values per
     * axis, so 169 offsets per zone. At most 48 of the fitting ones are kept.
     */
    private static final int C1_CITY_CENTER_SEARCH_RADIUS = 192;
    private static final int C1_CITY_CENTER_SEARCH_STEP = 32;
    private static final int C1_MAX_CITY_CANDIDATES_PER_ZONE = 48;

    private WorldBlueprintV3Factory() {
    }

    /**
     * Current generator, protocol 8; the legacy entry points below pin protocols 3, 4 and 5.
     */
    public static WorldBlueprintV3 create(long worldSeed, String worldId) {
        return create(worldSeed, worldId, 8);
    }

    public static WorldBlueprintV3 createLegacyC0(long worldSeed, String worldId) {
        return create(worldSeed, worldId, 3);
    }

    public static WorldBlueprintV3 createLegacyC1(long worldSeed, String worldId) {
        return create(worldSeed, worldId, 4);
    }

    public static WorldBlueprintV3 createLegacyC2(long worldSeed, String worldId) {
        return create(worldSeed, worldId, 5);
    }

    /**
     * Any protocol other than 3, 4, 5 or 8 is rejected before any topology is built. Version 8
     * falls through every version branch below to the current choices.
     */
    private static WorldBlueprintV3 create(
            long worldSeed,
            String worldId,
            int protocolVersion
    ) {
        boolean c0 = protocolVersion == 3;
        boolean c1 = protocolVersion == 4;
        boolean c2 = protocolVersion == 5;
        if (!c0 && !c1 && !c2 && protocolVersion != 8) {
            throw new IllegalArgumentException("unsupported CITY-WORLD-V3 generator version");
        }
        ZoneTopologyV4 zones = ZoneTopologyV4Factory.create(worldSeed, worldId);
        // All three legacy versions share the legacy land topology; only version 8 uses the
        // current one.
        LandWaterTopology land = c0 || c1 || c2
                ? LandWaterTopologyFactory.createLegacy(worldSeed, zones)
                : LandWaterTopologyFactory.create(worldSeed, zones);
        // Cities are added in progressionOrder, so list position follows that order.
        // selectC1CityCenters reads the list back by progressionIndex. orElseThrow aborts creation
        // if a zone has no planning anchor.
        List<WorldBlueprintV3.CitySpec> cities = new ArrayList<>(MacroZone.values().length);
        for (MacroZone zone : MacroZone.progressionOrder()) {
            LandWaterTopology.LandComponentCertificate certificate = land.planningAnchor(zone).orElseThrow();
            cities.add(city(worldSeed, zone, certificate.centerX(), certificate.centerZ(), c0));
        }
        // C0 keeps the anchor-centred cities unconditionally. Every other version replaces them
        // only when they fail fleetGeometryValid, so a valid anchor layout is kept unchanged.
        if (!c0 && !fleetGeometryValid(zones, cities)) {
            cities = selectC1CityCenters(worldSeed, zones, land, cities);
        }

        // The first city in progression order is the start city. The player spawns 50 steps beyond
        // its official entrance along the entrance's outward direction, and the 50 given to
        // SpawnSpec matches that offset.
        WorldBlueprintV3.CitySpec start = cities.getFirst();
        WorldBlueprintV3.Direction spawnDirection = start.officialEntrance().outward();
        WorldBlueprintV3.Point officialEntrance = start.officialEntrance().point();
        WorldBlueprintV3.Point playerSpawn = new WorldBlueprintV3.Point(
                officialEntrance.x() + spawnDirection.stepX() * 50,
                officialEntrance.z() + spawnDirection.stepZ() * 50
        );
        WorldBlueprintV3.SpawnSpec spawn = new WorldBlueprintV3.SpawnSpec(
                start.id(),
                playerSpawn,
                spawnDirection.axis(),
                50,
                3,
                3,
                2,
                true,
                true,
                true
        );
        // External roads start empty, and the hydrology values below are the same for every seed
        // and version.
        List<WorldBlueprintV3.RoadPath> externalRoads = List.of();
        WorldBlueprintV3.HydrologySpec hydrology = new WorldBlueprintV3.HydrologySpec(
                2,
                0,
                0,
                true,
                true,
                true
        );
        // Only the first two counters carry data: topologyAttempt() plus one, and the city count.
        // The rest stay zero at planning stage.
        WorldBlueprintV3.Diagnostics diagnostics = new WorldBlueprintV3.Diagnostics(
                land.topologyAttempt() + 1,
                cities.size(),
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0
        );
        // The planner hash is picked per version and also handed to the empty external POI plan,
        // so both carry the same value.
        String plannerHash = c0
                ? "db7bd212cea303c303d9779ca8e540a2cc9baf59a0a13e630a0cedc77056c7fe"
                : c1
                ? "f16f1e46917ec03baa7d6f6b7690560db8f05ff9142b8809c4a3ea12c3c3d806"
                : c2
                ? "5e1e1b029c9b668296cd3746b728b185b44023190b406d43d86b4f6bea629744"
                : "8c7d6432e631859846f494c4504baa21b5f347bff0972c8200d4809c5cc1868f";
        ExternalPoiConnectionPlan externalPoiConnections = ExternalPoiConnectionPlan.empty(plannerHash);
        // Generator id and version vector are picked per version in the same order as the planner
        // hash, and the blueprint is emitted at PLANNING stage.
        return new WorldBlueprintV3(
                1,
                c0
                        ? "b7_settlements:city_world_v3_c0"
                        : c1
                        ? "b7_settlements:city_world_v3_c1"
                        : c2
                        ? "b7_settlements:city_world_v3_c2"
                        : "b7_settlements:city_world_v3_c3_lazy_v2",
                c0
                        ? WorldBlueprintV3.VersionSpec.legacyC0Vector()
                        : c1
                        ? WorldBlueprintV3.VersionSpec.legacyC1Vector()
                        : c2
                        ? WorldBlueprintV3.VersionSpec.legacyC2Vector()
                        : WorldBlueprintV3.VersionSpec.current(),
                worldSeed,
                worldId,
                plannerHash,
                WorldBlueprintV3.BlueprintStage.PLANNING,
                zones,
                land,
                cities,
                List.of(),
                spawn,
                hydrology,
                externalRoads,
                externalPoiConnections,
                diagnostics
        );
    }

    /**
     * Replaces the anchor-centred cities with a valid chain. It first collects up to 48 fitting
     * candidates per zone, nearest to the anchor first. It then asks selectCityChain for one
     * candidate per zone in progression order. The result holds one city per zone, or the method
     * throws.
     */
    private static ArrayList<WorldBlueprintV3.CitySpec> selectC1CityCenters(
            long worldSeed,
            ZoneTopologyV4 zones,
            LandWaterTopology land,
            List<WorldBlueprintV3.CitySpec> macroCenters
    ) {
        List<List<WorldBlueprintV3.CitySpec>> candidates = new ArrayList<>(MacroZone.values().length);
        for (MacroZone zone : MacroZone.progressionOrder()) {
            LandWaterTopology.LandComponentCertificate certificate = land.planningAnchor(zone).orElseThrow();
            // This lookup relies on progressionIndex matching each zone's position in
            // progressionOrder, the order in which create filled the list.
            WorldBlueprintV3.CitySpec macro = macroCenters.get(zone.progressionIndex());
            // The start zone is never moved; its anchor city is its only candidate, and a misfit
            // fails the whole creation.
            if (zone == MacroZone.START_FOREST) {
                if (!cityFitsCertificateAndZone(macro, certificate, zones)) {
                    throw new IllegalStateException("C1 start city no longer fits its guaranteed land certificate");
                }
                candidates.add(List.of(macro));
                continue;
            }
            List<Offset> offsets = new ArrayList<>();
            // Offsets cover a square grid; the disc shape comes only from the distance sort below.
            for (int dx = -C1_CITY_CENTER_SEARCH_RADIUS; dx <= C1_CITY_CENTER_SEARCH_RADIUS; dx += C1_CITY_CENTER_SEARCH_STEP) {
                for (int dz = -C1_CITY_CENTER_SEARCH_RADIUS; dz <= C1_CITY_CENTER_SEARCH_RADIUS; dz += C1_CITY_CENTER_SEARCH_STEP) {
                    // The tie key hashes seed, zone and offset. Offsets at equal distance, such as
                    // (32,0), (0,32), (-32,0) and (0,-32) all at 1024, are then ordered by a
                    // seeded key instead of grid order.
                    long tie = CityWorldV3Math.mix64(worldSeed
                            ^ zone.progressionIndex() * 0x9e3779b97f4a7c15L
                            ^ dx * -3335678366873096957L
                            ^ dz * -7723592293110705685L);
                    offsets.add(new Offset(dx, dz, dx * dx + dz * dz, tie));
                }
            }
            // Sorting by squared distance first means (0,0) is tried before any other offset, and
            // the candidate list stays ordered from the anchor outward.
            offsets.sort(Comparator.comparingInt(Offset::distanceSquared).thenComparingLong(Offset::tie));
            List<WorldBlueprintV3.CitySpec> centers = new ArrayList<>();
            for (Offset offset : offsets) {
                // Offset (0,0) reuses the anchor city. city() hashes only seed and zone, so every
                // candidate of a zone has the same districts, entrance side and id, only shifted
                // by the offset.
                WorldBlueprintV3.CitySpec candidate = offset.x() == 0 && offset.z() == 0
                        ? macro
                        : city(worldSeed, zone, certificate.centerX() + offset.x(), certificate.centerZ() + offset.z(), false);
                if (!cityFitsCertificateAndZone(candidate, certificate, zones)) {
                    continue;
                }
                centers.add(candidate);
                // Stopping at 48 bounds the branching factor of the backtracking search below.
                if (centers.size() == C1_MAX_CITY_CANDIDATES_PER_ZONE) {
                    break;
                }
            }
            // A zone whose whole grid misses its certificate square or zone fails here, naming the
            // zone, before any chain search.
            if (centers.isEmpty()) {
                throw new IllegalStateException("C1 found no city center inside guaranteed land for "
                        + zone.serializedName());
            }
            candidates.add(List.copyOf(centers));
        }
        ArrayList<WorldBlueprintV3.CitySpec> selected = new ArrayList<>(MacroZone.values().length);
        // A chain fails only after every combination allowed by the pruning rules has been tried;
        // the message lists how many candidates each zone had.
        if (!selectCityChain(0, candidates, selected)) {
            throw new IllegalStateException(
                    "C1 could not resolve a valid five-city chain inside guaranteed land; candidate_counts="
                            + candidates.stream()
                                    .map(List::size)
                                    .toList()
            );
        }
        return selected;
    }

    /**
     * Depth-first backtracking: it picks candidates for zoneIndex in list order, so
     * closer-to-anchor choices win. It then recurses to the next zone and returns true once every
     * zone has one. selected is shared: each choice is appended before recursing and removed after
     * a failed branch, so a false result leaves it as it was on entry.
     */
    private static boolean selectCityChain(
            int zoneIndex,
            List<List<WorldBlueprintV3.CitySpec>> candidates,
            ArrayList<WorldBlueprintV3.CitySpec> selected
    ) {
        if (zoneIndex == candidates.size()) {
            return true;
        }
        for (WorldBlueprintV3.CitySpec candidate : candidates.get(zoneIndex)) {
            // Consecutive cities must have centres 1000 to 5000 apart, both ends inclusive. For
            // example, (0,0) to (3000,4000) is exactly 5000 and passes, while 999 fails.
            if (!selected.isEmpty()) {
                WorldBlueprintV3.Point previous = selected.getLast().center();
                double distance = Math.hypot(
                        (double) candidate.center().x() - previous.x(),
                        (double) candidate.center().z() - previous.z()
                );
                if (distance < 1_000.0D || distance > 5_000.0D) {
                    continue;
                }
            }
            // The candidate's protected bounds must keep a gap of at least 128 from every city
            // already chosen, not only from the previous one.
            boolean separated = true;
            for (WorldBlueprintV3.CitySpec existing : selected) {
                if (candidate.protectedBounds().gap(existing.protectedBounds()) < 128.0D) {
                    separated = false;
                    break;
                }
            }
            if (!separated) {
                continue;
            }
            selected.add(candidate);
            if (selectCityChain(zoneIndex + 1, candidates, selected)) {
                return true;
            }
            selected.removeLast();
        }
        return false;
    }

    /**
     * A city fits when its protected bounds lie inside the certificate's square, centre ±
     * halfExtentBlocks with inclusive edges, and the zone topology conservatively contains those
     * bounds for the city's own zone.
     */
    private static boolean cityFitsCertificateAndZone(
            WorldBlueprintV3.CitySpec city,
            LandWaterTopology.LandComponentCertificate certificate,
            ZoneTopologyV4 zones
    ) {
        WorldBlueprintV3.Bounds bounds = city.protectedBounds();
        int half = certificate.halfExtentBlocks();
        return bounds.minX() >= certificate.centerX() - half
                && bounds.minZ() >= certificate.centerZ() - half
                && bounds.maxX() <= certificate.centerX() + half
                && bounds.maxZ() <= certificate.centerZ() + half
                && zones.conservativelyContains(
                        city.zone(),
                        bounds.minX(),
                        bounds.minZ(),
                        bounds.maxX(),
                        bounds.maxZ()
                );
    }

    /**
     * Checks the anchor layout with the same three rules as the chain search: zone containment, a
     * pairwise protected-bounds gap of at least 128, and consecutive centre distance of 1000 to
     * 5000. Unlike cityFitsCertificateAndZone, it does not test the land-certificate square.
     */
    private static boolean fleetGeometryValid(
            ZoneTopologyV4 zones,
            List<WorldBlueprintV3.CitySpec> cities
    ) {
        for (WorldBlueprintV3.CitySpec city : cities) {
            WorldBlueprintV3.Bounds bounds = city.protectedBounds();
            if (!zones.conservativelyContains(
                    city.zone(),
                    bounds.minX(),
                    bounds.minZ(),
                    bounds.maxX(),
                    bounds.maxZ()
            )) {
                return false;
            }
        }
        for (int first = 0; first < cities.size(); first++) {
            for (int second = first + 1; second < cities.size(); second++) {
                if (cities.get(first).protectedBounds().gap(cities.get(second).protectedBounds()) < 128.0D) {
                    return false;
                }
            }
        }
        for (int index = 1; index < cities.size(); index++) {
            WorldBlueprintV3.Point previous = cities.get(index - 1).center();
            WorldBlueprintV3.Point current = cities.get(index).center();
            double distance = Math.hypot((double) current.x() - previous.x(), (double) current.z() - previous.z());
            if (distance < 1_000.0D || distance > 5_000.0D) {
                return false;
            }
        }
        return true;
    }

    /**
     * Grid offset with its squared length (the primary sort key) and a seeded tie key (the
     * secondary one).
     */
    private record Offset(int x, int z, int distanceSquared, long tie) {
    }

    /**
     * Lays out one city around the given centre. Every random choice comes from a seed built only
     * from worldSeed and zone, so the centre merely translates the layout. C0 gets two districts;
     * other versions get four to six. Protected bounds are the union of the district squares, and
     * the entrance sits on that union's edge.
     */
    private static WorldBlueprintV3.CitySpec city(
            long worldSeed,
            MacroZone zone,
            int centerX,
            int centerZ,
            boolean c0
    ) {
        long seed = CityWorldV3Math.mix64(worldSeed ^ CITY_SALT ^ zone.progressionIndex() * 0x9e3779b97f4a7c15L);
        // floorMod 11 gives 0..10, so baseHalf is 68..78. The second hash gives a roughSpan of
        // 136..160.
        int baseHalf = 68 + Math.floorMod((int) (seed >>> 16), 11);
        boolean roughHorizontal = (seed & 1L) != 0;
        int roughSpan = 136 + Math.floorMod((int) (seed >>> 8), 25);
        // When roughHorizontal is set, the first two districts sit at ±roughSpan/2 on Z; otherwise
        // on X. For example, span 140 with the flag set and centre (0,0) gives districts at
        // (0,-70) and (0,70).
        int first0 = centerX + (roughHorizontal ? 0 : -roughSpan / 2);
        int first1 = centerZ + (roughHorizontal ? -roughSpan / 2 : 0);
        int second0 = centerX + (roughHorizontal ? 0 : roughSpan / 2);
        int second1 = centerZ + (roughHorizontal ? roughSpan / 2 : 0);
        List<WorldBlueprintV3.DistrictSpec> districts = new ArrayList<>();
        districts.add(district(worldSeed, zone, 0, first0, first1, baseHalf));
        // The second district's extent is baseHalf shifted by -2..+2.
        districts.add(district(worldSeed, zone, 1, second0, second1, baseHalf + Math.floorMod((int) (seed >>> 32), 5) - 2));
        if (!c0) {
            // extraCount is 4..6, and districts 2 up to extraCount-1 are added, so 2 to 4 extra
            // districts. Index 5 at most uses offsets[3], the last entry.
            int extraCount = 4 + Math.floorMod((int) (seed >>> 40), 3);
            int[][] offsets = roughHorizontal
                    ? new int[][]{{-roughSpan, 0}, {roughSpan, 0}, {roughSpan, roughSpan}, {-roughSpan, -roughSpan}}
                    : new int[][]{{0, -roughSpan}, {0, roughSpan}, {roughSpan, roughSpan}, {-roughSpan, -roughSpan}};
            for (int districtIndex = 2; districtIndex < extraCount; districtIndex++) {
                int[] offset = offsets[districtIndex - 2];
                // Each extra district's extent is baseHalf shifted by -4..+4, hashed per index.
                int half = baseHalf + Math.floorMod((int) CityWorldV3Math.mix64(seed ^ districtIndex * 0x9e3779b97f4a7c15L), 9) - 4;
                districts.add(district(worldSeed, zone, districtIndex, centerX + offset[0], centerZ + offset[1], half));
            }
        }
        // Protected bounds are the smallest box holding every district square. For example,
        // districts at (0,-70) and (0,70) give x -56..56 and z -126..126.
        int minX = districts.stream().mapToInt(value -> value.bounds().minX()).min().orElseThrow();
        int minZ = districts.stream().mapToInt(value -> value.bounds().minZ()).min().orElseThrow();
        int maxX = districts.stream().mapToInt(value -> value.bounds().maxX()).max().orElseThrow();
        int maxZ = districts.stream().mapToInt(value -> value.bounds().maxZ()).max().orElseThrow();
        WorldBlueprintV3.Bounds protectedBounds = new WorldBlueprintV3.Bounds(minX, minZ, maxX, maxZ);
        WorldBlueprintV3.Bounds influence = protectedBounds.expand(CITY_TRANSITION_AND_PROTECTION);
        // The switch below covers NORTH, EAST, SOUTH and WEST without a default, so Direction has
        // exactly these four constants, and floorMod 4 picks one of them.
        WorldBlueprintV3.Direction entranceDirection = WorldBlueprintV3.Direction.values()[
                Math.floorMod((int) (seed >>> 48), 4)
        ];
        // The entrance sits on the protected-bounds edge facing its direction, in line with the
        // city centre; NORTH with the bounds above gives (0,-126).
        WorldBlueprintV3.Point entrancePoint = switch (entranceDirection) {
            case NORTH -> new WorldBlueprintV3.Point(centerX, protectedBounds.minZ());
            case EAST -> new WorldBlueprintV3.Point(protectedBounds.maxX(), centerZ);
            case SOUTH -> new WorldBlueprintV3.Point(centerX, protectedBounds.maxZ());
            case WEST -> new WorldBlueprintV3.Point(protectedBounds.minX(), centerZ);
        };
        WorldBlueprintV3.EntranceSpec entrance = new WorldBlueprintV3.EntranceSpec(
                entrancePoint,
                entranceDirection,
                entranceDirection.axis()
        );
        WorldBlueprintV3.RoadGraphSpec internalRoads = roadGraph(worldSeed, zone, districts, entrance);
        // The id combines progression index and the base-36 form of the unsigned city seed, so it
        // does not depend on the centre.
        return new WorldBlueprintV3.CitySpec(
                "city_" + zone.progressionIndex() + "_" + Long.toUnsignedString(seed, 36),
                zone,
                new WorldBlueprintV3.Point(centerX, centerZ),
                baseHalf,
                districts,
                internalRoads,
                entrance,
                protectedBounds,
                influence,
                WorldBlueprintV3.EarthworkSpec.planning(),
                1,
                true
        );
    }

    /**
     * Builds a district square of fixed half size DISTRICT_HALF_EXTENT around the centre, holding
     * eight 20-block plots on a 3×3 grid with the middle cell left empty. extent is only stored on
     * the spec.
     */
    private static WorldBlueprintV3.DistrictSpec district(
            long worldSeed,
            MacroZone zone,
            int index,
            int centerX,
            int centerZ,
            int extent
    ) {
        String districtId = "district_" + index;
        WorldBlueprintV3.Bounds bounds = new WorldBlueprintV3.Bounds(
                centerX - DISTRICT_HALF_EXTENT,
                centerZ - DISTRICT_HALF_EXTENT,
                centerX + DISTRICT_HALF_EXTENT,
                centerZ + DISTRICT_HALF_EXTENT
        );
        int[][] offsets = {
                {-42, -42}, {0, -42}, {42, -42},
                {-42, 0}, {42, 0},
                {-42, 42}, {0, 42}, {42, 42}
        };
        List<WorldBlueprintV3.PlotSpec> plots = new ArrayList<>(offsets.length);
        for (int plotIndex = 0; plotIndex < offsets.length; plotIndex++) {
            int plotCenterX = centerX + offsets[plotIndex][0];
            int plotCenterZ = centerZ + offsets[plotIndex][1];
            WorldBlueprintV3.Bounds plotBounds = new WorldBlueprintV3.Bounds(
                    plotCenterX - 10,
                    plotCenterZ - 10,
                    plotCenterX + 10,
                    plotCenterZ + 10
            );
            int districtDx = plotCenterX - centerX;
            int districtDz = plotCenterZ - centerZ;
            WorldBlueprintV3.Point plotEntrance;
            // The plot entrance is the plot edge facing the district centre. When |dx| ≥ |dz|,
            // corners included, the X edge is used. Offset (42,-42) gives (cx+32, cz-42), while
            // (0,-42) gives (cx, cz-32).
            if (Math.abs(districtDx) >= Math.abs(districtDz)) {
                plotEntrance = new WorldBlueprintV3.Point(plotCenterX - Integer.signum(districtDx) * 10, plotCenterZ);
            } else {
                plotEntrance = new WorldBlueprintV3.Point(plotCenterX, plotCenterZ - Integer.signum(districtDz) * 10);
            }
            plots.add(new WorldBlueprintV3.PlotSpec(districtId + "_plot_" + plotIndex, plotBounds, plotEntrance));
        }
        return new WorldBlueprintV3.DistrictSpec(districtId, extent, bounds, plots);
    }

    /**
     * Builds a city's internal road graph. The trunk roads link districts, one local road runs
     * from each district centre to each plot entrance, and one secondary road joins the nearest
     * district to the official entrance. Node ids are the district ids, then the plot ids, then
     * "official_entrance".
     */
    private static WorldBlueprintV3.RoadGraphSpec roadGraph(
            long worldSeed,
            MacroZone zone,
            List<WorldBlueprintV3.DistrictSpec> districts,
            WorldBlueprintV3.EntranceSpec entrance
    ) {
        List<String> districtIds = new ArrayList<>();
        List<String> plotIds = new ArrayList<>();
        List<WorldBlueprintV3.RoadPath> paths = new ArrayList<>();
        for (WorldBlueprintV3.DistrictSpec district : districts) {
            districtIds.add(district.id());
        }
        WorldBlueprintV3.Point firstCenter = center(districts.getFirst().bounds());
        // Two districts get a single trunk. Larger cities get a star of trunks from district 0 to
        // each other district, each with its own seed.
        if (districts.size() == 2) {
            WorldBlueprintV3.Point second = center(districts.get(1).bounds());
            paths.add(curvedPath(
                    "district_trunk",
                    districts.getFirst().id(),
                    districts.get(1).id(),
                    WorldBlueprintV3.RoadClass.PRIMARY,
                    9,
                    "b7_settlements:road/asphalt_damaged",
                    firstCenter,
                    second,
                    worldSeed ^ ROAD_SALT ^ zone.progressionIndex()
            ));
        } else {
            for (int districtIndex = 1; districtIndex < districts.size(); districtIndex++) {
                WorldBlueprintV3.Point next = center(districts.get(districtIndex).bounds());
                paths.add(curvedPath(
                        "district_trunk_0_" + districtIndex,
                        districts.getFirst().id(),
                        districts.get(districtIndex).id(),
                        WorldBlueprintV3.RoadClass.PRIMARY,
                        9,
                        "b7_settlements:road/asphalt_damaged",
                        firstCenter,
                        next,
                        worldSeed ^ ROAD_SALT ^ zone.progressionIndex() ^ districtIndex * 0x9e3779b97f4a7c15L
                ));
            }
        }
        // The access-road seed has no zone term; it varies only with the district and plot
        // indexes.
        for (int districtIndex = 0; districtIndex < districts.size(); districtIndex++) {
            WorldBlueprintV3.DistrictSpec district = districts.get(districtIndex);
            WorldBlueprintV3.Point districtCenter = center(district.bounds());
            for (int plotIndex = 0; plotIndex < district.plots().size(); plotIndex++) {
                WorldBlueprintV3.PlotSpec plot = district.plots().get(plotIndex);
                plotIds.add(plot.id());
                paths.add(curvedPath(
                        district.id() + "_access_" + plotIndex,
                        district.id(),
                        plot.id(),
                        WorldBlueprintV3.RoadClass.LOCAL,
                        5,
                        "b7_settlements:road/local_damaged",
                        districtCenter,
                        plot.entrance(),
                        worldSeed ^ ROAD_SALT ^ ((long) districtIndex << 32) ^ plotIndex
                ));
            }
        }
        // The strict < keeps the lowest index on equal distances. For districts at (0,-70) and
        // (0,70) with the entrance at (0,-126), the scores are 3136 and 38416, so district_0 wins.
        int nearestDistrict = 0;
        int nearestScore = Integer.MAX_VALUE;
        for (int index = 0; index < districts.size(); index++) {
            int score = squaredDistance(center(districts.get(index).bounds()), entrance.point());
            if (score < nearestScore) {
                nearestScore = score;
                nearestDistrict = index;
            }
        }
        WorldBlueprintV3.Point nearest = center(districts.get(nearestDistrict).bounds());
        paths.add(curvedPath(
                "official_access",
                districts.get(nearestDistrict).id(),
                "official_entrance",
                WorldBlueprintV3.RoadClass.SECONDARY,
                7,
                "b7_settlements:road/asphalt_damaged",
                nearest,
                entrance.point(),
                worldSeed ^ ROAD_SALT ^ 0x4f4646494349414cL
        ));
        // The official entrance is added as a node after all plot ids, so the official_access path
        // has a known node at both ends.
        plotIds.add("official_entrance");
        return new WorldBlueprintV3.RoadGraphSpec(2, districtIds, plotIds, paths);
    }

    /**
     * Builds a seeded S-shaped road as a cubic Bézier. The first control point is pushed to one
     * side of the chord and the second, smaller, to the other side. The curve is then sampled into
     * integer points. If the sample lacks a real bend or two direction changes, fallbackCurve
     * replaces it. If turns are still missing, it throws.
     */
    static WorldBlueprintV3.RoadPath curvedPath(
            String id,
            String fromNode,
            String toNode,
            WorldBlueprintV3.RoadClass roadClass,
            int width,
            String surfaceId,
            WorldBlueprintV3.Point start,
            WorldBlueprintV3.Point end,
            long seed
    ) {
        double deltaX = (double) end.x() - start.x();
        double deltaZ = (double) end.z() - start.z();
        // The max(1, ...) avoids dividing by zero. Coinciding endpoints give a single point, which
        // is sent to fallbackCurve, and that throws.
        double length = Math.max(1.0D, Math.hypot(deltaX, deltaZ));
        double normalX = -deltaZ / length;
        double normalZ = deltaX / length;
        // amplitude falls in 4..maxAmplitude, where maxAmplitude is length/5 clamped to 5..18. A
        // 32-block access road gets 6, so 4..6, while a 140-block trunk gets 18.
        int maxAmplitude = Math.max(5, Math.min(18, (int) Math.round(length / 5.0D)));
        int amplitude = 4 + Math.floorMod((int) CityWorldV3Math.mix64(seed), maxAmplitude - 3);
        if ((CityWorldV3Math.mix64(seed ^ ROAD_SALT) & 1L) == 0L) {
            amplitude = -amplitude;
        }
        // The second control point is offset the opposite way, by 0.48 × asymmetry of the
        // amplitude, so the two bulges differ in size.
        double asymmetry = 0.72D + (0.42D * CityWorldV3Math.unit(seed ^ 0x43555256455f5041L));
        double firstX = start.x() + deltaX * 0.28D + normalX * amplitude;
        double firstZ = start.z() + deltaZ * 0.28D + normalZ * amplitude;
        double secondX = start.x() + deltaX * 0.72D - normalX * amplitude * 0.48D * asymmetry;
        double secondZ = start.z() + deltaZ * 0.72D - normalZ * amplitude * 0.48D * asymmetry;
        // A 32-block road gets ceil(2.67), raised to 4 subdivisions (5 samples); a 140-block trunk
        // gets 12.
        int subdivisions = Math.max(4, Math.min(14, (int) Math.ceil(length / 12.0D)));
        List<WorldBlueprintV3.Point> points = new ArrayList<>(subdivisions + 1);
        for (int index = 0; index <= subdivisions; index++) {
            double progress = index / (double) subdivisions;
            double inverse = 1.0D - progress;
            double x = inverse * inverse * inverse * start.x()
                    + 3.0D * inverse * inverse * progress * firstX
                    + 3.0D * inverse * progress * progress * secondX
                    + progress * progress * progress * end.x();
            double z = inverse * inverse * inverse * start.z()
                    + 3.0D * inverse * inverse * progress * firstZ
                    + 3.0D * inverse * progress * progress * secondZ
                    + progress * progress * progress * end.z();
            WorldBlueprintV3.Point point = new WorldBlueprintV3.Point((int) Math.round(x), (int) Math.round(z));
            // Rounding can map nearby samples to one point. Consecutive duplicates would form
            // zero-length segments, whose zero cross product would hide real turns.
            if (points.isEmpty() || !points.getLast().equals(point)) {
                points.add(point);
            }
        }
        // These keep the path anchored at its exact endpoints whatever the rounding did.
        if (!points.getFirst().equals(start)) {
            points.addFirst(start);
        }
        if (!points.getLast().equals(end)) {
            points.add(end);
        }
        // Short roads often round to too few points or to a near-straight line; the fallback then
        // uses a fixed five-point zigzag instead.
        if (points.size() < 5
                || !hasContractBend(points)
                || localDirectionChanges(points) < 2) {
            points = fallbackCurve(start, end, seed);
        }
        // The fallback result is checked again, so a road without two real turns ends in an
        // exception, never in a silent straight path.
        if (localDirectionChanges(points) < 2) {
            throw new IllegalStateException(
                    "V3 road curve rasterized without two real turns: "
                            + id
                            + " start=" + start
                            + " end=" + end
                            + " points=" + points
            );
        }
        return new WorldBlueprintV3.RoadPath(id, fromNode, toNode, roadClass, width, surfaceId, List.copyOf(points));
    }

    /**
     * Shortcut that fixes the road class to LOCAL.
     */
    static WorldBlueprintV3.RoadPath technicalBuildingAccessPath(
            String id,
            String fromNode,
            String toNode,
            int width,
            String surfaceId,
            WorldBlueprintV3.Point start,
            WorldBlueprintV3.Point end
    ) {
        return technicalBuildingAccessPath(
                id,
                fromNode,
                toNode,
                WorldBlueprintV3.RoadClass.LOCAL,
                width,
                surfaceId,
                start,
                end
        );
    }

    /**
     * Two-point path from start to end. It accepts only LOCAL or FOOTPATH and carries the opposite
     * pair of boolean flags to straightRoadPath.
     */
    static WorldBlueprintV3.RoadPath technicalBuildingAccessPath(
            String id,
            String fromNode,
            String toNode,
            WorldBlueprintV3.RoadClass roadClass,
            int width,
            String surfaceId,
            WorldBlueprintV3.Point start,
            WorldBlueprintV3.Point end
    ) {
        if (roadClass != WorldBlueprintV3.RoadClass.LOCAL && roadClass != WorldBlueprintV3.RoadClass.FOOTPATH) {
            throw new IllegalArgumentException("technical building access must be local or footpath");
        }
        return new WorldBlueprintV3.RoadPath(
                id,
                fromNode,
                toNode,
                roadClass,
                width,
                surfaceId,
                List.of(start, end),
                true,
                false,
                List.of()
        );
    }

    /**
     * The displacement must be non-zero and along one axis. Up to 8 blocks it becomes a technical
     * access path; beyond that, a straight road. For example, (0,0)→(0,8) is technical,
     * (0,0)→(0,9) is straight, and (0,0)→(3,4) throws. Short paths also throw for any class other
     * than LOCAL or FOOTPATH.
     */
    static WorldBlueprintV3.RoadPath buildingAccessPath(
            String id,
            String fromNode,
            String toNode,
            WorldBlueprintV3.RoadClass roadClass,
            int width,
            String surfaceId,
            WorldBlueprintV3.Point start,
            WorldBlueprintV3.Point end
    ) {
        int deltaX = Math.abs(end.x() - start.x());
        int deltaZ = Math.abs(end.z() - start.z());
        if (deltaX + deltaZ == 0 || (deltaX != 0 && deltaZ != 0)) {
            throw new IllegalArgumentException("building access must follow its cardinal AccessGeometry");
        }
        // addExact throws ArithmeticException instead of wrapping if the summed distance overflows
        // int.
        return Math.addExact(deltaX, deltaZ) <= 8
                ? technicalBuildingAccessPath(id, fromNode, toNode, roadClass, width, surfaceId, start, end)
                : straightRoadPath(id, fromNode, toNode, roadClass, width, surfaceId, start, end);
    }

    static WorldBlueprintV3.RoadPath straightRoadPath(
            String id,
            String fromNode,
            String toNode,
            WorldBlueprintV3.RoadClass roadClass,
            int width,
            String surfaceId,
            WorldBlueprintV3.Point start,
            WorldBlueprintV3.Point end
    ) {
        return new WorldBlueprintV3.RoadPath(
                id,
                fromNode,
                toNode,
                roadClass,
                width,
                surfaceId,
                List.of(start, end),
                false,
                true,
                List.of()
        );
    }

    /**
     * Five-point zigzag used when the Bézier sample is too flat. Points sit at 1/4, 1/2 and 3/4 of
     * the chord, pushed +a, +(a+2) and -a along an axis-aligned normal, with the side picked by
     * the seed.
     */
    private static ArrayList<WorldBlueprintV3.Point> fallbackCurve(
            WorldBlueprintV3.Point start,
            WorldBlueprintV3.Point end,
            long seed
    ) {
        int deltaX = end.x() - start.x();
        int deltaZ = end.z() - start.z();
        if ((deltaX | deltaZ) == 0) {
            throw new IllegalArgumentException("V3 curve endpoints must not coincide");
        }
        int normalX;
        int normalZ;
        // The normal is perpendicular to the dominant axis: (0, sign dx) when |dx| ≥ |dz|,
        // otherwise (-sign dz, 0).
        if (Math.abs(deltaX) >= Math.abs(deltaZ)) {
            normalX = 0;
            normalZ = Integer.signum(deltaX);
        } else {
            normalX = -Integer.signum(deltaZ);
            normalZ = 0;
        }
        int side = (CityWorldV3Math.mix64(seed) & 1L) == 0L ? 1 : -1;
        normalX *= side;
        normalZ *= side;
        // maxAmplitude is a quarter of the longer delta clamped to 2..5, and amplitude falls in
        // 2..maxAmplitude. For example, (0,0)→(32,0) with side +1 and amplitude 3 gives
        // (0,0),(8,3),(16,5),(24,-3),(32,0), which has three direction changes.
        int maxAmplitude = Math.max(2, Math.min(5, Math.max(Math.abs(deltaX), Math.abs(deltaZ)) / 4));
        int amplitude = 2 + Math.floorMod((int) CityWorldV3Math.mix64(seed ^ ROAD_SALT), maxAmplitude - 1);
        ArrayList<WorldBlueprintV3.Point> points = new ArrayList<>(5);
        points.add(start);
        // floorDiv rounds toward negative infinity, so negative deltas stay on the correct side:
        // floorDiv(-7,4) is -2.
        points.add(new WorldBlueprintV3.Point(
                start.x() + Math.floorDiv(deltaX, 4) + normalX * amplitude,
                start.z() + Math.floorDiv(deltaZ, 4) + normalZ * amplitude
        ));
        points.add(new WorldBlueprintV3.Point(
                start.x() + Math.floorDiv(deltaX, 2) + normalX * (amplitude + 2),
                start.z() + Math.floorDiv(deltaZ, 2) + normalZ * (amplitude + 2)
        ));
        points.add(new WorldBlueprintV3.Point(
                start.x() + Math.floorDiv(deltaX * 3, 4) - normalX * amplitude,
                start.z() + Math.floorDiv(deltaZ * 3, 4) - normalZ * amplitude
        ));
        points.add(end);
        return points;
    }

    /**
     * The cross product of the chord with start→point equals chord length times the point's
     * perpendicular offset. A threshold of 4 for chord (32,0) means an offset of 0.125; point
     * (8,3) gives 96 and counts as a bend.
     */
    private static boolean hasContractBend(List<WorldBlueprintV3.Point> points) {
        WorldBlueprintV3.Point start = points.getFirst();
        WorldBlueprintV3.Point end = points.getLast();
        long deltaX = (long) end.x() - start.x();
        long deltaZ = (long) end.z() - start.z();
        for (int index = 1; index < points.size() - 1; index++) {
            WorldBlueprintV3.Point point = points.get(index);
            long cross = deltaX * ((long) point.z() - start.z()) - deltaZ * ((long) point.x() - start.x());
            if (Math.abs(cross) >= 4L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts interior points where the incoming and outgoing segments are not parallel. A reversal
     * along the same line has a zero cross product and is not counted. For example, segments (8,3)
     * then (8,2) give -8, which counts as one change.
     */
    private static int localDirectionChanges(List<WorldBlueprintV3.Point> points) {
        int changes = 0;
        for (int index = 1; index < points.size() - 1; index++) {
            WorldBlueprintV3.Point previous = points.get(index - 1);
            WorldBlueprintV3.Point current = points.get(index);
            WorldBlueprintV3.Point next = points.get(index + 1);
            // Differences are taken in long, so the products below cannot overflow for int
            // coordinates.
            long firstX = (long) current.x() - previous.x();
            long firstZ = (long) current.z() - previous.z();
            long secondX = (long) next.x() - current.x();
            long secondZ = (long) next.z() - current.z();
            if (firstX * secondZ - firstZ * secondX != 0L) {
                changes++;
            }
        }
        return changes;
    }

    /**
     * Integer midpoint written as min plus half the span; bounds -56..56 give 0, and 0..5 gives 2.
     */
    private static WorldBlueprintV3.Point center(WorldBlueprintV3.Bounds bounds) {
        return new WorldBlueprintV3.Point(
                bounds.minX() + (bounds.maxX() - bounds.minX()) / 2,
                bounds.minZ() + (bounds.maxZ() - bounds.minZ()) / 2
        );
    }

    /**
     * Compared only against other squared distances, so no square root is needed to pick the
     * nearest district.
     */
    private static int squaredDistance(
            WorldBlueprintV3.Point first,
            WorldBlueprintV3.Point second
    ) {
        int deltaX = first.x() - second.x();
        int deltaZ = first.z() - second.z();
        return deltaX * deltaX + deltaZ * deltaZ;
    }
}
