/*
 * Immutable world plan plus the nested value types it is built from: geometry primitives, city,
 * district, plot and road specs with serialization codecs, and primary trader outpost drafts and
 * specs. A blueprint only moves forward: the shorter constructor makes a value with no regional
 * plans or outposts, refinePlanningFleet returns further PLANNING copies, and finalizeFleet
 * returns a FINAL copy, both throwing unless the receiver is PLANNING. canRefinePlanningTo and
 * canFinalizeTo check a proposed successor against the same identity fields. SHA-256 hex digests
 * of text forms supply the fleet capacity authority, road edge hashes and terrain hashes.
 */
package de.quavero.settlements.runtime.worldgen.v3.plan;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.worldgen.terrain.CityHydrologyPlan;
import de.quavero.settlements.runtime.worldgen.v3.land.LandWaterTopology;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalPlaceEnvelope;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan;
import de.quavero.settlements.runtime.worldgen.v3.poi.ExternalPoiConnectionPlan;
import de.quavero.settlements.runtime.worldgen.v3.zone.ZoneTopologyV4;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

/**
 * The CITY-WORLD-V3 world plan: zones, land and water, the city fleet with its districts and road
 * graphs, the regional plans and the spawn. A blueprint is planned in stage PLANNING, refined
 * (routing) in the same stage and sealed once as FINAL, which adds the materializations.
 */
public record WorldBlueprintV3(
        int schemaVersion,
        String blueprintId,
        VersionSpec versions,
        long worldSeed,
        String progressionHash,
        String settingsHash,
        BlueprintStage stage,
        ZoneTopologyV4 zoneTopology,
        LandWaterTopology landWaterTopology,
        List<CitySpec> cities,
        List<PrimaryTraderOutpostDraft> primaryTraderOutpostDrafts,
        List<PrimaryTraderOutpostSpec> primaryTraderOutposts,
        SettlementFleet settlementFleet,
        List<RegionalSettlementPlan> regionalPlans,
        List<CityMaterializationSpec> cityMaterializations,
        SpawnSpec startSpawn,
        HydrologySpec hydrology,
        List<RoadPath> externalRoads,
        List<BridgeSpec> bridges,
        ExternalPoiConnectionPlan externalPoiConnections,
        Diagnostics diagnostics) {

    public WorldBlueprintV3 {
        // Only id, versions and stage are required; topologies, hashes, spawn, hydrology and
        // diagnostics may be null, which is why sameIdentity compares the nullable ones with
        // Objects.equals.
        Objects.requireNonNull(blueprintId, "V3 blueprint id");
        Objects.requireNonNull(versions, "V3 versions");
        Objects.requireNonNull(stage, "V3 stage");
        // Every list is replaced by an unmodifiable copy, so a blueprint holds no list its caller
        // can still change, and a null list or element throws NullPointerException.
        cities = List.copyOf(cities);
        primaryTraderOutpostDrafts = List.copyOf(primaryTraderOutpostDrafts);
        primaryTraderOutposts = List.copyOf(primaryTraderOutposts);
        regionalPlans = List.copyOf(regionalPlans);
        cityMaterializations = List.copyOf(cityMaterializations);
        externalRoads = List.copyOf(externalRoads);
        bridges = List.copyOf(bridges);
        // A null fleet is derived here, after the copies, from the city count and regional plans;
        // both copy methods pass the existing fleet on, so a refined or sealed blueprint keeps the
        // fleet of the blueprint it came from even when its city list is replaced.
        if (settlementFleet == null) {
            settlementFleet = SettlementFleet.of(cities, regionalPlans);
        }
        // Only FINAL values are size-checked; a PLANNING value may hold any number of
        // materializations. Example: a FINAL value with three cities and two materializations
        // throws IllegalArgumentException.
        if (stage == BlueprintStage.FINAL && cityMaterializations.size() != cities.size()) {
            throw new IllegalArgumentException("FINAL V3 blueprint needs one materialization per city");
        }
    }

    /** The planning blueprint the factory makes: no regional plans, drafts, outposts or bridges yet. */
    public WorldBlueprintV3(int schemaVersion, String blueprintId, VersionSpec versions, long worldSeed,
                            String progressionHash, String settingsHash, BlueprintStage stage,
                            ZoneTopologyV4 zoneTopology, LandWaterTopology landWaterTopology, List<CitySpec> cities,
                            List<CityMaterializationSpec> cityMaterializations, SpawnSpec startSpawn,
                            HydrologySpec hydrology, List<RoadPath> externalRoads,
                            ExternalPoiConnectionPlan externalPoiConnections, Diagnostics diagnostics) {
        // Passes null as the fleet so the canonical constructor derives it; with the empty plan
        // list the authority text is just "macro".
        this(schemaVersion, blueprintId, versions, worldSeed, progressionHash, settingsHash, stage, zoneTopology,
                landWaterTopology, cities, List.of(), List.of(), null, List.of(), cityMaterializations, startSpawn,
                hydrology, externalRoads, List.of(), externalPoiConnections, diagnostics);
    }

    /** Only a FINAL blueprint is written to disk. */
    public boolean persistable() {
        // Depends on stage alone; the canonical constructor already guarantees that a FINAL value
        // has one materialization per city.
        return stage == BlueprintStage.FINAL;
    }

    /** The routing copy of a planning blueprint: same stage, cities and bridges refined, no materializations. */
    public WorldBlueprintV3 refinePlanningFleet(List<CitySpec> refinedCities, SpawnSpec spawn, List<BridgeSpec> refinedBridges) {
        // A FINAL receiver throws IllegalStateException, so a sealed blueprint is never reopened;
        // the copy keeps identity, drafts, outposts, fleet and regional plans, clears
        // materializations and takes cities, spawn and bridges from the arguments.
        requireStage(BlueprintStage.PLANNING);
        return new WorldBlueprintV3(schemaVersion, blueprintId, versions, worldSeed, progressionHash, settingsHash,
                BlueprintStage.PLANNING, zoneTopology, landWaterTopology, refinedCities, primaryTraderOutpostDrafts,
                primaryTraderOutposts, settlementFleet, regionalPlans, List.of(), spawn, hydrology, externalRoads,
                refinedBridges, externalPoiConnections, diagnostics);
    }

    /** The one sealed FINAL blueprint of this planning blueprint. */
    public WorldBlueprintV3 finalizeFleet(List<CitySpec> finalCities, List<CityMaterializationSpec> replay, SpawnSpec spawn,
                                          List<BridgeSpec> finalBridges, ExternalPoiConnectionPlan plan,
                                          Diagnostics finalDiagnostics, List<PrimaryTraderOutpostSpec> outposts) {
        // Same PLANNING-only guard; drafts, fleet and regional plans carry over, while cities,
        // outposts, replays, spawn, bridges, connection plan and diagnostics come from the
        // arguments. The canonical constructor then throws IllegalArgumentException unless replay
        // holds one entry per final city.
        requireStage(BlueprintStage.PLANNING);
        return new WorldBlueprintV3(schemaVersion, blueprintId, versions, worldSeed, progressionHash, settingsHash,
                BlueprintStage.FINAL, zoneTopology, landWaterTopology, finalCities, primaryTraderOutpostDrafts,
                outposts, settlementFleet, regionalPlans, replay, spawn, hydrology, externalRoads, finalBridges,
                plan, finalDiagnostics);
    }

    /** A planning blueprint may be refined to a planning blueprint of the same world, identity and fleet size. */
    public boolean canRefinePlanningTo(WorldBlueprintV3 refined) {
        // Both sides must be PLANNING with the same identity; city and regional-plan counts must
        // match though their contents may differ, and the successor must hold no materializations,
        // which every refinePlanningFleet result satisfies. A null argument gives false instead of
        // throwing.
        return refined != null
                && stage == BlueprintStage.PLANNING
                && refined.stage == BlueprintStage.PLANNING
                && sameIdentity(refined)
                && refined.cities.size() == cities.size()
                && refined.regionalPlans.size() == regionalPlans.size()
                && refined.cityMaterializations.isEmpty();
    }

    /** A planning blueprint seals only to a FINAL blueprint of the same identity with one replay per city. */
    public boolean canFinalizeTo(WorldBlueprintV3 sealed) {
        // Stricter than canRefinePlanningTo on regional plans, which must be equal element by
        // element rather than only in count; the last clause holds for any FINAL value, since the
        // canonical constructor enforces it.
        return sealed != null
                && stage == BlueprintStage.PLANNING
                && sealed.stage == BlueprintStage.FINAL
                && sameIdentity(sealed)
                && sealed.cities.size() == cities.size()
                && sealed.regionalPlans.equals(regionalPlans)
                && sealed.cityMaterializations.size() == sealed.cities.size();
    }

    private boolean sameIdentity(WorldBlueprintV3 other) {
        // Compares the eight identity fields; id and versions are non-null by construction, so
        // plain equals is enough for them, while hashes and topologies may be null. Cities, plans,
        // spawn and diagnostics are not part of identity.
        return schemaVersion == other.schemaVersion
                && blueprintId.equals(other.blueprintId)
                && versions.equals(other.versions)
                && worldSeed == other.worldSeed
                && Objects.equals(progressionHash, other.progressionHash)
                && Objects.equals(settingsHash, other.settingsHash)
                && Objects.equals(zoneTopology, other.zoneTopology)
                && Objects.equals(landWaterTopology, other.landWaterTopology);
    }

    private void requireStage(BlueprintStage required) {
        // The message names both stages, for example "V3 blueprint is FINAL, not PLANNING".
        if (stage != required) {
            throw new IllegalStateException("V3 blueprint is " + stage + ", not " + required);
        }
    }

    /** Every outpost names two cities of the fleet, in one zone, and none of them is the spawn city's outpost. */
    public static void requirePrimaryTraderOutpostFleet(List<CitySpec> cities, List<PrimaryTraderOutpostSpec> outposts,
                                                        SpawnSpec spawn) {
        // Indexes cities by id; if two cities share an id the later one wins, because HashMap.put
        // overwrites.
        java.util.Map<String, CitySpec> byId = new java.util.HashMap<>();
        for (CitySpec city : cities) {
            byId.put(city.id(), city);
        }
        // Outpost city ids seen so far, so that no city serves as the outpost of two entries.
        java.util.Set<String> outpostIds = new java.util.HashSet<>();
        for (PrimaryTraderOutpostSpec outpost : outposts) {
            CitySpec owner = byId.get(outpost.identity().owningCityId());
            CitySpec city = byId.get(outpost.identity().outpostCityId());
            // Throws for an unknown owner or outpost id, for an outpost owned by itself (both ids
            // resolve to the same map entry, so the reference check matches), and for a second
            // outpost on the same city; owners may repeat. Example: A->B then C->B fails on the
            // second entry, while A->B and A->C pass.
            if (owner == null || city == null || owner == city || !outpostIds.add(city.id())) {
                throw new IllegalStateException("primary-outpost fleet names unknown or repeated cities");
            }
            // Geometry is checked as each outpost is reached, so the first failing entry hides any
            // later ones; an empty outpost list passes without touching spawn.
            requirePrimaryTraderOutpostGeometry(owner, city, spawn, outpost);
        }
    }

    /** The outpost lies outside its owner's built bounds, in the owner's zone, away from the spawn point. */
    public static void requirePrimaryTraderOutpostGeometry(CitySpec owner, CitySpec outpost, SpawnSpec spawn,
                                                           PrimaryTraderOutpostSpec primary) {
        // Throws if the two cities' zones differ by !=, if the spec's built bounds overlap the
        // owner's (shared edge blocks count, as bounds are inclusive), or if the spec's bounds
        // contain the spawn point. The bounds tested are the spec's, not the outpost city's.
        // Example: owner (0,0,10,10) and spec (10,5,20,15) intersect at x = 10 and throw.
        if (owner.zone() != outpost.zone()
                || owner.builtBounds().intersects(primary.builtBounds())
                || primary.builtBounds().contains(spawn.point())) {
            throw new IllegalStateException("primary outpost geometry breaks its owner, zone or spawn");
        }
    }

    static String sha256(String text) {
        try {
            // Gives 64 lowercase hex characters from the UTF-8 bytes; every Java platform must
            // provide SHA-256, and the checked exception is rethrown as IllegalStateException
            // instead of being declared.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * The transition methods go PLANNING to PLANNING or PLANNING to FINAL, never back.
     */
    public enum BlueprintStage { PLANNING, FINAL }

    public enum Axis { X, Z }

    static <E extends Enum<E>> Codec<E> enumCodec(Class<E> type) {
        // Encodes a constant by its exact name(); decoding an unknown or differently cased name
        // makes Enum.valueOf throw IllegalArgumentException.
        return Codec.STRING.xmap(name -> Enum.valueOf(type, name), Enum::name);
    }

    public enum Direction {
        /**
         * Unit steps, with north as negative z; the declaration order runs clockwise, which
         * opposite() relies on.
         */
        NORTH(0, -1), EAST(1, 0), SOUTH(0, 1), WEST(-1, 0);

        private final int stepX;
        private final int stepZ;

        Direction(int stepX, int stepZ) {
            this.stepX = stepX;
            this.stepZ = stepZ;
        }

        public int stepX() { return stepX; }

        public int stepZ() { return stepZ; }

        /**
         * North and south move only in z, so they report Z; east and west report X.
         */
        public Axis axis() { return stepX != 0 ? Axis.X : Axis.Z; }

        /**
         * Moves two places round the clockwise order: NORTH (0) gives SOUTH (2), and WEST (3)
         * gives (3 + 2) % 4 = 1, EAST.
         */
        public Direction opposite() { return values()[(ordinal() + 2) % 4]; }
    }

    public enum RoadClass {
        /**
         * The argument is sidewalk width per side: a PRIMARY or SECONDARY city road gets 2 + 2 = 4
         * sidewalk blocks across, LOCAL 2 and FOOTPATH none.
         */
        PRIMARY(2), SECONDARY(2), LOCAL(1), FOOTPATH(0);

        /**
         * Name-based codec, so renaming a constant changes its encoded text and previously encoded
         * names no longer decode.
         */
        public static final Codec<RoadClass> CODEC = enumCodec(RoadClass.class);
        private final int citySidewalkBlocksPerSide;

        RoadClass(int citySidewalkBlocksPerSide) {
            this.citySidewalkBlocksPerSide = citySidewalkBlocksPerSide;
        }

        /** Sidewalk blocks a city road of this class carries on each side of its carriageway. */
        public int citySidewalkBlocksPerSide() { return citySidewalkBlocksPerSide; }
    }

    public enum PrimaryTraderGatewaySelectionTier { CITY_EDGE, ROAD_SIDE }

    public enum PrimaryTraderOutpostExactReceiptStatus { UNKNOWN, EXACT }

    public record Point(int x, int z) {
        public static final Codec<Point> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("x").forGetter(Point::x),
                Codec.INT.fieldOf("z").forGetter(Point::z)).apply(instance, Point::new));

        public int manhattan(Point other) {
            // Exact arithmetic makes an out-of-range distance throw ArithmeticException instead of
            // wrapping; (1, 2) to (4, -2) is 3 + 4 = 7.
            return Math.addExact(Math.abs(Math.subtractExact(other.x, x)), Math.abs(Math.subtractExact(other.z, z)));
        }
    }

    /** An inclusive block rectangle. */
    public record Bounds(int minX, int minZ, int maxX, int maxZ) {
        public static final Codec<Bounds> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("min_x").forGetter(Bounds::minX),
                Codec.INT.fieldOf("min_z").forGetter(Bounds::minZ),
                Codec.INT.fieldOf("max_x").forGetter(Bounds::maxX),
                Codec.INT.fieldOf("max_z").forGetter(Bounds::maxZ)).apply(instance, Bounds::new));

        public Bounds {
            // Equal min and max is allowed and gives a one-block side; decoded bounds pass through
            // this check too, because the codec builds them with Bounds::new.
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("V3 bounds are inverted");
            }
        }

        /**
         * Grows every side by blocks: (0,0,4,4) expanded by 2 is (-2,-2,6,6). A negative count
         * shrinks it and throws IllegalArgumentException once the rectangle would invert, and
         * leaving int range throws ArithmeticException.
         */
        public Bounds expand(int blocks) {
            return new Bounds(Math.subtractExact(minX, blocks), Math.subtractExact(minZ, blocks),
                    Math.addExact(maxX, blocks), Math.addExact(maxZ, blocks));
        }

        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        public boolean contains(Point point) {
            return contains(point.x(), point.z());
        }

        public boolean contains(Bounds other) {
            // True when other lies wholly inside, edges included, so a rectangle contains itself.
            return other.minX >= minX && other.maxX <= maxX && other.minZ >= minZ && other.maxZ <= maxZ;
        }

        public boolean intersects(Bounds other) {
            // Inclusive overlap test: rectangles sharing only one edge or corner block intersect,
            // for example (0,0,5,5) and (5,5,9,9).
            return other.minX <= maxX && other.maxX >= minX && other.minZ <= maxZ && other.maxZ >= minZ;
        }

        public boolean onEdge(Point point) {
            // The point must be inside and on at least one border line; corners count.
            return contains(point) && (point.x() == minX || point.x() == maxX || point.z() == minZ || point.z() == maxZ);
        }

        /** The Chebyshev gap in blocks between two rectangles; 0 when they touch or overlap. */
        public int gap(Bounds other) {
            // The difference of facing edges minus one counts the empty columns between them: maxX
            // 5 and other.minX 9 leave 9 - 5 - 1 = 3; adjacent ranges give 0 and overlapping ones
            // a negative value, clamped to 0.
            int dx = Math.max(0, Math.max(other.minX - maxX, minX - other.maxX) - 1);
            int dz = Math.max(0, Math.max(other.minZ - maxZ, minZ - other.maxZ) - 1);
            // The larger axis gap is taken, not the sum, so rectangles 3 apart in x and 4 apart in
            // z have gap 4.
            return Math.max(dx, dz);
        }

        /**
         * Inclusive counts: minX and maxX both 0 give width 1.
         */
        public int width() { return maxX - minX + 1; }

        public int depth() { return maxZ - minZ + 1; }
    }

    public record VersionSpec(int generatorVersion, int cityLayoutVersion, int terrainProfileVersion, int roadProfileVersion) {
        /**
         * Each call returns a new but equal value, so versions are compared with equals, as
         * sameIdentity does.
         */
        public static VersionSpec legacyC0Vector() { return new VersionSpec(3, 3, 3, 1); }

        public static VersionSpec legacyC1Vector() { return new VersionSpec(4, 4, 3, 1); }

        public static VersionSpec legacyC2Vector() { return new VersionSpec(5, 5, 3, 1); }

        public static VersionSpec current() { return new VersionSpec(8, 5, 4, 2); }
    }

    /** The fleet's size and the capacity it was planned against (five cities without regional plans). */
    public record SettlementFleet(int cityCount, String capacityAuthority) {
        /**
         * The authority text starts with "macro" when there are no plans and "regional" otherwise,
         * then appends ":zone=capacity" per plan in list order; only its SHA-256 is kept, so
         * reordering the plans changes the stored hash.
         */
        static SettlementFleet of(List<CitySpec> cities, List<RegionalSettlementPlan> plans) {
            StringBuilder authority = new StringBuilder(plans.isEmpty() ? "macro" : "regional");
            for (RegionalSettlementPlan plan : plans) {
                authority.append(':').append(plan.zone()).append('=').append(plan.zonalCapacity());
            }
            return new SettlementFleet(cities.size(), sha256(authority.toString()));
        }
    }

    public record EntranceSpec(Point point, Direction outward, Axis axis) {
        public static final Codec<EntranceSpec> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Point.CODEC.fieldOf("point").forGetter(EntranceSpec::point),
                enumCodec(Direction.class).fieldOf("outward").forGetter(EntranceSpec::outward),
                enumCodec(Axis.class).fieldOf("axis").forGetter(EntranceSpec::axis)).apply(instance, EntranceSpec::new));

        public EntranceSpec {
            // Only point and outward are required; axis is stored as given and is not compared
            // with outward.axis().
            Objects.requireNonNull(point, "V3 entrance point");
            Objects.requireNonNull(outward, "V3 entrance direction");
        }
    }

    public record PlotSpec(String id, Bounds bounds, Point entrance) {
        public static final Codec<PlotSpec> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(PlotSpec::id),
                Bounds.CODEC.fieldOf("bounds").forGetter(PlotSpec::bounds),
                Point.CODEC.fieldOf("entrance").forGetter(PlotSpec::entrance)).apply(instance, PlotSpec::new));
    }

    public record DistrictSpec(String id, int baseY, Bounds bounds, List<PlotSpec> plots) {
        public static final Codec<DistrictSpec> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(DistrictSpec::id),
                Codec.INT.fieldOf("base_y").forGetter(DistrictSpec::baseY),
                Bounds.CODEC.fieldOf("bounds").forGetter(DistrictSpec::bounds),
                PlotSpec.CODEC.listOf().fieldOf("plots").forGetter(DistrictSpec::plots)).apply(instance, DistrictSpec::new));

        public DistrictSpec {
            // Plots keep their given order in an unmodifiable copy.
            plots = List.copyOf(plots);
        }
    }

    public record RoadFlatRange(int fromBlockInclusive, int toBlockInclusive) {
        public static final Codec<RoadFlatRange> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("from").forGetter(RoadFlatRange::fromBlockInclusive),
                Codec.INT.fieldOf("to").forGetter(RoadFlatRange::toBlockInclusive)).apply(instance, RoadFlatRange::new));

        public RoadFlatRange {
            // Both ends are inclusive and non-negative, so (3, 3) names a single block and (5, 4)
            // throws IllegalArgumentException.
            if (fromBlockInclusive < 0 || toBlockInclusive < fromBlockInclusive) {
                throw new IllegalArgumentException("V3 road flat range is inverted");
            }
        }
    }

    /**
     * The two Y profiles are indexed by block offset along the centre line, not by control-point
     * index, as controlPointSurfaceHalfY shows; the shorter constructors leave the missing lists
     * empty.
     */
    public record RoadPath(String id, String fromNodeId, String toNodeId, RoadClass roadClass, int widthBlocks,
                           String materialProfile, List<Point> centerLine, boolean technicalStraight,
                           boolean plannedStraight, List<Integer> firstAirYProfile, List<Integer> surfaceHalfYProfile,
                           List<RoadFlatRange> flatRanges) {
        public static final Codec<RoadPath> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(RoadPath::id),
                Codec.STRING.fieldOf("from_node_id").forGetter(RoadPath::fromNodeId),
                Codec.STRING.fieldOf("to_node_id").forGetter(RoadPath::toNodeId),
                RoadClass.CODEC.fieldOf("road_class").forGetter(RoadPath::roadClass),
                Codec.INT.fieldOf("width_blocks").forGetter(RoadPath::widthBlocks),
                Codec.STRING.fieldOf("material_profile").forGetter(RoadPath::materialProfile),
                Point.CODEC.listOf().fieldOf("center_line").forGetter(RoadPath::centerLine),
                Codec.BOOL.fieldOf("technical_straight").forGetter(RoadPath::technicalStraight),
                Codec.BOOL.fieldOf("planned_straight").forGetter(RoadPath::plannedStraight),
                Codec.INT.listOf().fieldOf("first_air_y_profile").forGetter(RoadPath::firstAirYProfile),
                Codec.INT.listOf().fieldOf("surface_half_y_profile").forGetter(RoadPath::surfaceHalfYProfile),
                RoadFlatRange.CODEC.listOf().fieldOf("flat_ranges").forGetter(RoadPath::flatRanges))
                .apply(instance, RoadPath::new));

        public RoadPath {
            // All four lists become unmodifiable copies, so the with-methods can hand them
            // unchanged to the new path.
            centerLine = List.copyOf(centerLine);
            firstAirYProfile = List.copyOf(firstAirYProfile);
            surfaceHalfYProfile = List.copyOf(surfaceHalfYProfile);
            flatRanges = List.copyOf(flatRanges);
        }

        public RoadPath(String id, String fromNodeId, String toNodeId, RoadClass roadClass, int widthBlocks,
                        String materialProfile, List<Point> centerLine) {
            // Minimal path: both straight flags false and every profile and range list empty.
            this(id, fromNodeId, toNodeId, roadClass, widthBlocks, materialProfile, centerLine, false, false,
                    List.of(), List.of(), List.of());
        }

        public RoadPath(String id, String fromNodeId, String toNodeId, RoadClass roadClass, int widthBlocks,
                        String materialProfile, List<Point> centerLine, boolean technicalStraight,
                        boolean plannedStraight, List<Integer> firstAirYProfile) {
            // Adds the straight flags and a first-air profile; the half-Y profile and flat ranges
            // stay empty.
            this(id, fromNodeId, toNodeId, roadClass, widthBlocks, materialProfile, centerLine, technicalStraight,
                    plannedStraight, firstAirYProfile, List.of(), List.of());
        }

        /** Blocks along the centre line, counted as the Manhattan length of its runs. */
        public int horizontalBlocks() {
            // Sums exact Manhattan steps between consecutive points, so overflow throws; zero or
            // one point gives 0, and (0,0) -> (0,5) -> (3,5) gives 5 + 3 = 8.
            int blocks = 0;
            for (int index = 1; index < centerLine.size(); index++) {
                blocks = Math.addExact(blocks, centerLine.get(index - 1).manhattan(centerLine.get(index)));
            }
            return blocks;
        }

        /** Blocks along the centre line from its start to control point index. */
        public int controlPointOffset(int index) {
            // The same sum stopped at the given point: on the line above, index 0 gives 0 and
            // index 1 gives 5, and an index past the last point throws IndexOutOfBoundsException.
            int blocks = 0;
            for (int point = 1; point <= index; point++) {
                blocks = Math.addExact(blocks, centerLine.get(point - 1).manhattan(centerLine.get(point)));
            }
            return blocks;
        }

        /** The planned surface, in half blocks, at a control point. */
        public int controlPointSurfaceHalfY(int index) {
            // Reads the profile at a block offset, so the profile must reach at least that offset;
            // for index 2 on the line above it reads entry 8, and a shorter profile throws.
            return surfaceHalfYProfile.get(controlPointOffset(index));
        }

        /**
         * Returns a new path where only the first-air profile differs; the receiver is left
         * unchanged.
         */
        public RoadPath withFirstAirYProfile(List<Integer> profile) {
            return new RoadPath(id, fromNodeId, toNodeId, roadClass, widthBlocks, materialProfile, centerLine,
                    technicalStraight, plannedStraight, profile, surfaceHalfYProfile, flatRanges);
        }

        /**
         * Replaces the half-Y profile and flat ranges together and keeps everything else.
         */
        public RoadPath withSurfaceHalfYProfile(List<Integer> profile, List<RoadFlatRange> flats) {
            return new RoadPath(id, fromNodeId, toNodeId, roadClass, widthBlocks, materialProfile, centerLine,
                    technicalStraight, plannedStraight, firstAirYProfile, profile, flats);
        }
    }

    public record RoadGraphSpec(int planVersion, List<String> districtNodeIds, List<String> plotNodeIds, List<RoadPath> paths) {
        public static final Codec<RoadGraphSpec> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("plan_version").forGetter(RoadGraphSpec::planVersion),
                Codec.STRING.listOf().fieldOf("district_node_ids").forGetter(RoadGraphSpec::districtNodeIds),
                Codec.STRING.listOf().fieldOf("plot_node_ids").forGetter(RoadGraphSpec::plotNodeIds),
                RoadPath.CODEC.listOf().fieldOf("paths").forGetter(RoadGraphSpec::paths)).apply(instance, RoadGraphSpec::new));

        public RoadGraphSpec {
            // Freezes both id lists and the paths in their given order; path node ids are not
            // matched against the listed ids here.
            districtNodeIds = List.copyOf(districtNodeIds);
            plotNodeIds = List.copyOf(plotNodeIds);
            paths = List.copyOf(paths);
        }
    }

    /** Earthwork limits and what the terrain pass measured; planning() is the bound before any sampling. */
    public record EarthworkSpec(int version, int maximumEditBlocks, int maximumAbsoluteEdit, long sampledColumns,
                                long totalAbsoluteBlocks, int sampleCount, boolean withinLimits) {
        public static final Codec<EarthworkSpec> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("version").forGetter(EarthworkSpec::version),
                Codec.INT.fieldOf("maximum_edit_blocks").forGetter(EarthworkSpec::maximumEditBlocks),
                Codec.INT.fieldOf("maximum_absolute_edit").forGetter(EarthworkSpec::maximumAbsoluteEdit),
                Codec.LONG.fieldOf("sampled_columns").forGetter(EarthworkSpec::sampledColumns),
                Codec.LONG.fieldOf("total_absolute_blocks").forGetter(EarthworkSpec::totalAbsoluteBlocks),
                Codec.INT.fieldOf("sample_count").forGetter(EarthworkSpec::sampleCount),
                Codec.BOOL.fieldOf("within_limits").forGetter(EarthworkSpec::withinLimits)).apply(instance, EarthworkSpec::new));

        public static EarthworkSpec planning() {
            // Version 1 with a 30-block edit limit, zero absolute edit and no columns or samples
            // yet, already marked within limits.
            return new EarthworkSpec(1, 30, 0, 0L, 0L, 0, true);
        }
    }

    public record CitySpec(String id, MacroZone zone, Point center, int baseY, List<DistrictSpec> districts,
                           RoadGraphSpec roadGraph, EntranceSpec officialEntrance, Bounds builtBounds,
                           Bounds protectedBounds, EarthworkSpec earthwork, int traderCount,
                           boolean hasFutureLargePoiSocket) {
        public static final Codec<CitySpec> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(CitySpec::id),
                MacroZone.CODEC.fieldOf("zone").forGetter(CitySpec::zone),
                Point.CODEC.fieldOf("center").forGetter(CitySpec::center),
                Codec.INT.fieldOf("base_y").forGetter(CitySpec::baseY),
                DistrictSpec.CODEC.listOf().fieldOf("districts").forGetter(CitySpec::districts),
                RoadGraphSpec.CODEC.fieldOf("road_graph").forGetter(CitySpec::roadGraph),
                EntranceSpec.CODEC.fieldOf("official_entrance").forGetter(CitySpec::officialEntrance),
                Bounds.CODEC.fieldOf("built_bounds").forGetter(CitySpec::builtBounds),
                Bounds.CODEC.fieldOf("protected_bounds").forGetter(CitySpec::protectedBounds),
                EarthworkSpec.CODEC.fieldOf("earthwork").forGetter(CitySpec::earthwork),
                Codec.INT.fieldOf("trader_count").forGetter(CitySpec::traderCount),
                Codec.BOOL.fieldOf("has_future_large_poi_socket").forGetter(CitySpec::hasFutureLargePoiSocket))
                .apply(instance, CitySpec::new));

        public CitySpec {
            // Only districts are copied; road graph, bounds, entrance and earthwork are stored as
            // given.
            districts = List.copyOf(districts);
        }

        /**
         * Returns a copy that differs only in earthwork; the receiver is left unchanged.
         */
        public CitySpec withEarthwork(EarthworkSpec replacement) {
            return new CitySpec(id, zone, center, baseY, districts, roadGraph, officialEntrance, builtBounds,
                    protectedBounds, replacement, traderCount, hasFutureLargePoiSocket);
        }
    }

    /** A placed building; occupiedCells is empty for the frozen legacy layouts, which kept one cell per plot. */
    public record BuildingSpec(String buildingAssetId, String plotId, int cellX, int cellZ, int quarterTurns,
                               boolean mirror, long placementSeed, List<Point> occupiedCells) {
        public static final Codec<BuildingSpec> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("building_asset_id").forGetter(BuildingSpec::buildingAssetId),
                Codec.STRING.fieldOf("plot_id").forGetter(BuildingSpec::plotId),
                Codec.INT.fieldOf("cell_x").forGetter(BuildingSpec::cellX),
                Codec.INT.fieldOf("cell_z").forGetter(BuildingSpec::cellZ),
                Codec.INT.fieldOf("quarter_turns").forGetter(BuildingSpec::quarterTurns),
                Codec.BOOL.fieldOf("mirror").forGetter(BuildingSpec::mirror),
                Codec.LONG.fieldOf("placement_seed").forGetter(BuildingSpec::placementSeed),
                Point.CODEC.listOf().optionalFieldOf("occupied_cells", List.of()).forGetter(BuildingSpec::occupiedCells))
                .apply(instance, BuildingSpec::new));

        public BuildingSpec {
            occupiedCells = List.copyOf(occupiedCells);
        }

        public BuildingSpec(String buildingAssetId, String plotId, int cellX, int cellZ, int quarterTurns,
                            boolean mirror, long placementSeed) {
            this(buildingAssetId, plotId, cellX, cellZ, quarterTurns, mirror, placementSeed, List.of());
        }
    }

    public record TraderSpec(String traderUuid, String buildingAssetId, String plotId, Point point, int y) {
        public static final Codec<TraderSpec> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("trader_uuid").forGetter(TraderSpec::traderUuid),
                Codec.STRING.fieldOf("building_asset_id").forGetter(TraderSpec::buildingAssetId),
                Codec.STRING.fieldOf("plot_id").forGetter(TraderSpec::plotId),
                Point.CODEC.fieldOf("point").forGetter(TraderSpec::point),
                Codec.INT.fieldOf("y").forGetter(TraderSpec::y)).apply(instance, TraderSpec::new));
    }

    public record CityMaterializationSpec(String cityId, String cityUuid, String settlementUuid, long settlementSeed,
                                          int layoutVariant, int layoutVersion, String assetCatalogHash,
                                          String settlementPlanHash, Point worldOrigin, List<BuildingSpec> buildings,
                                          TraderSpec trader, WorldBlueprintV3CityReplayPayload replayPayload) {
        public CityMaterializationSpec {
            // Only buildings is copied; trader and replay payload are stored as given, and the
            // shorter constructor leaves the payload null.
            buildings = List.copyOf(buildings);
        }

        public CityMaterializationSpec(String cityId, String cityUuid, String settlementUuid, long settlementSeed,
                                       int layoutVariant, int layoutVersion, String assetCatalogHash,
                                       String settlementPlanHash, Point worldOrigin, List<BuildingSpec> buildings,
                                       TraderSpec trader) {
            this(cityId, cityUuid, settlementUuid, settlementSeed, layoutVariant, layoutVersion, assetCatalogHash,
                    settlementPlanHash, worldOrigin, buildings, trader, null);
        }
    }

    public record BridgeSpec(String id, String cityId, String curveId, Bounds waterCorridorBounds, long channelSalt,
                             CityHydrologyPlan.Bridge geometry) {
    }

    public record SpawnSpec(String cityId, Point point, Axis facingAxis, int distanceBlocks, int clearRadius,
                            int clearHeight, int floorThickness, boolean dryLand, boolean outsideCity,
                            boolean roadVisible) {
    }

    public record HydrologySpec(int version, int riverCount, int lakeCount, boolean seaLevelWater,
                                boolean bridgesAllowed, boolean citiesDry) {
    }

    public record Diagnostics(int topologyAttempts, int evaluatedLayoutVariants, int rejectedCities,
                              int rejectedRoads, int rejectedBridges, int rejectedSpawns, int waterCrossings,
                              int earthworkColumns, int terrainSamples, int repairs) {
    }

    public record PrimaryTraderOutpostIdentity(MacroZone zone, String owningCityId, String outpostCityId,
                                               String traderUuid, int totalPlaceOrdinal) {
    }

    /** The outpost's local origin: its envelopes and road envelope are stored relative to this point. */
    public record PrimaryTraderOutpostAnchor(Point point, int naturalFirstAirY) {
    }

    public record PrimaryTraderOutpostTemplateBinding(String assetCatalogHash, String templateHash) {
    }

    public record PrimaryTraderRoadEdgeDraft(String edgeId, String owningCityId, String outpostCityId,
                                             EntranceSpec cityTraderGateway, EntranceSpec outpostGateway,
                                             List<Point> controlPoints, List<Integer> naturalFirstAirY,
                                             LocalPlaceEnvelope gatewayRoadEnvelope, int widthBlocks, String materialProfile,
                                             boolean vehicleEligible, int shortestBoundsGapBlocks) {
    }

    public record PrimaryTraderRoadEdgeSpec(String edgeId, String owningCityId, String outpostCityId,
                                            EntranceSpec cityTraderGateway, EntranceSpec outpostGateway,
                                            List<Point> centerLine, List<Integer> surfaceHalfYProfile,
                                            LocalPlaceEnvelope gatewayRoadEnvelope, int widthBlocks, String materialProfile,
                                            boolean vehicleEligible, int shortestBoundsGapBlocks, String edgeHash) {
        public static PrimaryTraderRoadEdgeSpec create(String edgeId, String owningCityId, String outpostCityId,
                                                       EntranceSpec cityTraderGateway, EntranceSpec outpostGateway,
                                                       List<Point> controlPoints, List<Integer> surfaceHalfYProfile,
                                                       LocalPlaceEnvelope gatewayRoadEnvelope, int widthBlocks,
                                                       String materialProfile, boolean vehicleEligible,
                                                       int shortestBoundsGapBlocks) {
            // Joins the twelve inputs with "|" in fixed order, with gateways, lists and envelope
            // rendered through String.valueOf, so any change in their text forms changes the hash;
            // String.join writes a null id or profile as "null".
            String hash = sha256(String.join("|", edgeId, owningCityId, outpostCityId,
                    String.valueOf(cityTraderGateway), String.valueOf(outpostGateway), String.valueOf(controlPoints),
                    String.valueOf(surfaceHalfYProfile), String.valueOf(gatewayRoadEnvelope),
                    String.valueOf(widthBlocks), materialProfile, String.valueOf(vehicleEligible),
                    String.valueOf(shortestBoundsGapBlocks)));
            // The control points become the centre line, and both lists are copied here because
            // this record has no compact constructor that would copy them.
            return new PrimaryTraderRoadEdgeSpec(edgeId, owningCityId, outpostCityId, cityTraderGateway,
                    outpostGateway, List.copyOf(controlPoints), List.copyOf(surfaceHalfYProfile), gatewayRoadEnvelope,
                    widthBlocks, materialProfile, vehicleEligible, shortestBoundsGapBlocks, hash);
        }
    }

    public record PrimaryTraderOutpostExactReceipts(PrimaryTraderOutpostExactReceiptStatus status, String hydrologyHash,
                                                    String terrainHash, String buildMetadataHash, String roadEdgeHash) {
        /** The SHA-256 of the terrain regions in their listed order. */
        public static String terrainHash(List<?> terrainRegions) {
            // String.valueOf renders the list through each region's toString, so the hash follows
            // that text and the list order; a null list hashes the text "null".
            return sha256(String.valueOf(terrainRegions));
        }
    }

    public record PrimaryTraderOutpostSpec(PrimaryTraderOutpostIdentity identity,
                                           PrimaryTraderGatewaySelectionTier gatewaySelectionTier,
                                           EntranceSpec cityTraderGateway, PrimaryTraderOutpostAnchor anchor, Bounds builtBounds,
                                           EntranceSpec entrance,
                                           PrimaryTraderRoadEdgeSpec roadEdge, LocalPlaceEnvelope reservedOutpostEnvelope,
                                           Object gateway, PrimaryTraderOutpostTemplateBinding templateBinding,
                                           PrimaryTraderOutpostExactReceipts exactReceipts) {
    }

    /** An outpost planned before materialization; captureFinal binds it to the built city and its receipts. */
    public record PrimaryTraderOutpostDraft(PrimaryTraderOutpostIdentity identity,
                                            PrimaryTraderGatewaySelectionTier gatewaySelectionTier,
                                            EntranceSpec cityTraderGateway, PrimaryTraderOutpostAnchor anchor,
                                            LocalPlaceEnvelope reservedOutpostEnvelope, Object gateway, PrimaryTraderOutpostTemplateBinding templateBinding,
                                            String hydrologyHash, PrimaryTraderRoadEdgeDraft roadEdgeDraft) {
        public String outpostCityId() {
            return identity.outpostCityId();
        }

        public PrimaryTraderOutpostSpec captureFinal(CitySpec outpostCity, String traderUuid,
                                                     PrimaryTraderRoadEdgeSpec roadEdge, String terrainHash,
                                                     String buildMetadataHash) {
            // Both ids must equal the draft's identity; a null city or trader uuid throws
            // NullPointerException before the comparison can fail.
            if (!outpostCity.id().equals(identity.outpostCityId()) || !traderUuid.equals(identity.traderUuid())) {
                throw new IllegalStateException("primary-outpost draft captured another city or trader");
            }
            // Bounds and entrance come from the materialized city, not the draft; the receipts are
            // EXACT and carry the draft's hydrology hash and the edge's own hash, so roadEdge must
            // not be null.
            return new PrimaryTraderOutpostSpec(identity, gatewaySelectionTier, cityTraderGateway, anchor,
                    outpostCity.builtBounds(), outpostCity.officialEntrance(), roadEdge, reservedOutpostEnvelope,
                    gateway, templateBinding, new PrimaryTraderOutpostExactReceipts(
                    PrimaryTraderOutpostExactReceiptStatus.EXACT, hydrologyHash, terrainHash, buildMetadataHash,
                    roadEdge.edgeHash()));
        }
    }
}
