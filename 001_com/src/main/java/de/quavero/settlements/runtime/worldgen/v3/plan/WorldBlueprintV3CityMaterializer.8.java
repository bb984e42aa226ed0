package de.quavero.settlements.runtime.worldgen.v3.plan;
import de.quavero.settlements.runtime.planner.CityDistrictLayout;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.road.profile.HalfBlockRoadProfilePlanner;
import de.quavero.settlements.runtime.worldgen.road.profile.PrimaryTraderRoadProfilePlanner;
import de.quavero.settlements.runtime.worldgen.terrain.CityFootprint;
import de.quavero.settlements.runtime.worldgen.terrain.CitySurfaceHeightNormalizer;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainOracle;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class WorldBlueprintV3CityMaterializer {
    /** Supplies the natural first-air Y of a column. */
    @FunctionalInterface
    private interface NaturalHeightView {
        int firstAirY(int x, int z, MacroZone zone);
    }

    /**
     * Because this extends IllegalStateException, any catch of IllegalStateException in this class
     * also catches it. The bridge deck loop, for example, treats it as one more rejected
     * candidate.
     */
    private static final class C3SiteMaterializationFailure extends IllegalStateException {
        private final C3FleetMaterializationRejection.Reason reason;

        private C3SiteMaterializationFailure(C3FleetMaterializationRejection.Reason reason, String message) {
            this(reason, message, null);
        }

        private C3SiteMaterializationFailure(
                C3FleetMaterializationRejection.Reason reason,
                String message,
                Throwable cause
        ) {
            super(message, cause);
            // A null reason is rejected at construction, so reason() never returns null.
            this.reason = Objects.requireNonNull(reason, "C3 site rejection reason");
        }

        private C3FleetMaterializationRejection.Reason reason() {
            return reason;
        }
    }

    private static WorldBlueprintV3.EarthworkSpec measureEarthwork(
            MacroZone zone,
            WorldBlueprintV3.Bounds core,
            List<WorldBlueprintV3.DistrictSpec> districts,
            WorldBlueprintV3.RoadGraphSpec roads,
            NaturalHeightView naturalHeightView,
            int minimumShoulderMargin,
            boolean reportC3Failure) {
        long measuredColumns = 0L;
        long weightedAbsoluteEdit = 0L;
        int sampleCount = 0;
        int maximumAbsoluteEdit = 0;
        for (WorldBlueprintV3.DistrictSpec district : districts) {
            for (WorldBlueprintV3.PlotSpec plot : district.plots()) {
                WorldBlueprintV3.Bounds footprint = plot.bounds();
                // Samples the centre and the four footprint corners. The corner variable names do
                // not follow compass directions.
                int centreX = footprint.minX() + ((footprint.maxX() - footprint.minX()) / 2);
                int centreZ = footprint.minZ() + ((footprint.maxZ() - footprint.minZ()) / 2);
                int centre = earthworkDelta(naturalHeightView, zone, district.baseY(), centreX, centreZ, reportC3Failure);
                int north = earthworkDelta(
                        naturalHeightView,
                        zone,
                        district.baseY(),
                        footprint.minX(),
                        footprint.minZ(),
                        reportC3Failure
                );
                int west = earthworkDelta(
                        naturalHeightView,
                        zone,
                        district.baseY(),
                        footprint.minX(),
                        footprint.maxZ(),
                        reportC3Failure
                );
                int east = earthworkDelta(
                        naturalHeightView,
                        zone,
                        district.baseY(),
                        footprint.maxX(),
                        footprint.minZ(),
                        reportC3Failure
                );
                int south = earthworkDelta(
                        naturalHeightView,
                        zone,
                        district.baseY(),
                        footprint.maxX(),
                        footprint.maxZ(),
                        reportC3Failure
                );
                maximumAbsoluteEdit = Math.max(
                        maximumAbsoluteEdit,
                        Math.max(centre, Math.max(Math.max(north, west), Math.max(east, south)))
                );
                sampleCount += 5;
                long area = rectangleColumns(footprint);
                measuredColumns += area;
                // (sum + 2) / 5 rounds the five-sample mean to the nearest block. Deltas 3,4,4,5,6
                // give 24 / 5 = 4, which is then weighted by the plot's column count.
                weightedAbsoluteEdit += area
                        * ((centre + north + west + east + south + 2L) / 5L);
            }
        }
        for (WorldBlueprintV3.RoadPath path : roads.paths()) {
            List<WorldBlueprintV3.Point> points = path.centerLine();
            boolean halfY = !path.surfaceHalfYProfile().isEmpty();
            // A half-Y profile needs one entry per block boundary (horizontalBlocks + 1). A
            // full-block profile needs one entry per centre-line point.
            if (halfY
                    ? path.surfaceHalfYProfile().size() != path.horizontalBlocks() + 1
                    : path.firstAirYProfile().size() != points.size()) {
                throw new IllegalStateException("V3 earthwork measurement requires road heights");
            }
            int previous = halfY
                    ? earthworkDeltaHalfY(naturalHeightView, zone, path.controlPointSurfaceHalfY(0),
                            points.getFirst().x(), points.getFirst().z(), reportC3Failure)
                    : earthworkDelta(
                            naturalHeightView,
                            zone,
                            path.firstAirYProfile().getFirst(),
                            points.getFirst().x(),
                            points.getFirst().z(),
                            reportC3Failure
                    );
            maximumAbsoluteEdit = Math.max(maximumAbsoluteEdit, previous);
            sampleCount++;
            for (int index = 1; index < points.size(); index++) {
                WorldBlueprintV3.Point start = points.get(index - 1);
                WorldBlueprintV3.Point end = points.get(index);
                int current = halfY
                        ? earthworkDeltaHalfY(naturalHeightView, zone, path.controlPointSurfaceHalfY(index),
                                end.x(), end.z(), reportC3Failure)
                        : earthworkDelta(
                        naturalHeightView,
                        zone,
                        path.firstAirYProfile().get(index),
                        end.x(),
                        end.z(),
                        reportC3Failure
                );
                maximumAbsoluteEdit = Math.max(maximumAbsoluteEdit, current);
                sampleCount++;
                long length = Math.max(
                        1L,
                        (long) Math.ceil(Math.hypot(
                                (double) end.x() - start.x(),
                                (double) end.z() - start.z()
                        ))
                ) * path.widthBlocks();
                measuredColumns += length;
                // Each segment is weighted by its endpoint mean rounded half up, so deltas 3 and 4
                // give 4. Its column count is the segment length rounded up, at least 1, times the
                // road width.
                weightedAbsoluteEdit += length * ((previous + current + 1L) / 2L);
                previous = current;
            }
        }
        // When there are no plots and no roads, the divisor of 1 keeps the average at 0 instead of
        // dividing by zero.
        long columnDivisor = Math.max(1L, measuredColumns);
        long expandedArea = rectangleColumns(core.expand(minimumShoulderMargin));
        long shoulderArea = Math.max(0L, expandedArea - rectangleColumns(core));
        long averageEdit = weightedAbsoluteEdit / columnDivisor;
        long sampledColumns = measuredColumns + shoulderArea;
        // The shoulder ring around the core is not sampled; it is charged a third of the measured
        // average. For example, a 10x10 core with margin 2 gives 196 - 100 = 96 columns, and at an
        // average of 6 that is 96 * 6 / 3 = 192 blocks.
        long totalAbsoluteBlocks = weightedAbsoluteEdit + shoulderArea * averageEdit / 3L;
        return new WorldBlueprintV3.EarthworkSpec(
                1,
                30,
                maximumAbsoluteEdit,
                sampledColumns,
                totalAbsoluteBlocks,
                sampleCount,
                true
        );
    }

    private static int earthworkDelta(
            NaturalHeightView naturalHeightView,
            MacroZone zone,
            int plannedFirstAirY,
            int x,
            int z,
            boolean reportC3Failure) {
        int delta = Math.abs(plannedFirstAirY - naturalHeightView.firstAirY(x, z, zone));
        if (delta > 30) {
            if (reportC3Failure) {
                throw new C3SiteMaterializationFailure(
                        C3FleetMaterializationRejection.Reason.EARTHWORK_LIMIT_EXCEEDED,
                        "C3_EARTHWORK_LIMIT_EXCEEDED:point=" + x + "," + z
                                + ";planned_first_air_y=" + plannedFirstAirY + ";delta=" + delta
                );
            }
            throw new IllegalStateException("V3 city exceeds 30-block earthwork limit");
        }
        return delta;
    }

    private static int earthworkDeltaHalfY(
            NaturalHeightView naturalHeightView,
            MacroZone zone,
            int plannedSurfaceHalfY,
            int x,
            int z,
            boolean reportC3Failure) {
        // The half-Y difference is rounded up to whole blocks. For example, planned 131 against a
        // natural first-air Y of 64 (half-Y 128) is 3 half-blocks, which becomes 2 blocks.
        // toIntExact throws rather than wrapping.
        int delta = Math.toIntExact(
                (Math.abs(plannedSurfaceHalfY - naturalHeightView.firstAirY(x, z, zone) * 2L) + 1L) / 2L);
        if (delta > 30) {
            if (reportC3Failure) {
                throw new C3SiteMaterializationFailure(
                        C3FleetMaterializationRejection.Reason.EARTHWORK_LIMIT_EXCEEDED,
                        "C3_EARTHWORK_LIMIT_EXCEEDED:point=" + x + "," + z
                                + ";planned_surface_half_y=" + plannedSurfaceHalfY + ";delta=" + delta
                );
            }
            throw new IllegalStateException("C3 city exceeds 30-block earthwork limit");
        }
        return delta;
    }

    private static long rectangleColumns(WorldBlueprintV3.Bounds bounds) {
        // Bounds are inclusive, so 0..9 is 10 columns. The long arithmetic keeps wide bounds from
        // overflowing int.
        return ((long) bounds.maxX() - bounds.minX() + 1L)
                * ((long) bounds.maxZ() - bounds.minZ() + 1L);
    }

    private static NaturalHeightView nativeHeightView(TerrainOracle terrainOracle) {
        Map<Long, Integer> cache = new HashMap<>();
        // The key packs x into the high 32 bits and z into the low 32; masking z stops a negative
        // z from sign-extending over x. Zone is not part of the key, so each column is sampled
        // once per view whatever zone is asked. A rejected column throws inside computeIfAbsent,
        // so nothing is cached and a later lookup samples again.
        return (x, z, zone) -> cache.computeIfAbsent(((long) x << 32) ^ (z & 0xffffffffL), ignored -> {
            TerrainOracle.ColumnSample sample = terrainOracle.interiorSample(x, z);
            // A column is rejected when it is water, lava or ocean biome, lacks stable ground
            // within five blocks, or lacks two clear blocks.
            if (sample.water()
                    || sample.lava()
                    || sample.oceanBiome()
                    || !sample.stableGroundWithinFive()
                    || !sample.twoBlocksClear()) {
                throw new C3SiteMaterializationFailure(
                        C3FleetMaterializationRejection.Reason.NATIVE_TERRAIN_COLUMN_REJECTED,
                        "C3_NATIVE_TERRAIN_COLUMN_REJECTED:point=" + x + "," + z
                                + ";zone=" + zone.serializedName()
                );
            }
            return sample.surfaceY();
        });
    }

    static int requireC3NativeFirstAirY(TerrainOracle terrainOracle, int x, int z, MacroZone zone) {
        Objects.requireNonNull(terrainOracle, "C3 native terrain oracle");
        Objects.requireNonNull(zone, "C3 native terrain macro zone");
        // Each call builds a fresh view, so no cached samples survive between calls.
        return nativeHeightView(terrainOracle).firstAirY(x, z, zone);
    }

    private static NaturalHeightView persistedC3HeightOnlyView() {
        // Every lookup throws, so a replay built on this view fails on any point that was not
        // already backed by persisted heights.
        return (x, z, zone) -> {
            throw new IllegalStateException(
                    "final C3 replay attempted to resample a natural terrain height at "
                            + x + "," + z + " in " + zone.serializedName()
            );
        };
    }

    private static Map<GridPos, Integer> cellHeights(
            SettlementPlan plan,
            Map<String, Integer> districtHeights,
            CityFootprint footprint,
            boolean normalizeSurface) {
        LinkedHashMap<GridPos, Integer> result = new LinkedHashMap<>();
        List<CityDistrictLayout.District> districts = plan.cityLayout().districts();
        for (CityDistrictLayout.District district : districts) {
            int height = Objects.requireNonNull(districtHeights.get(district.id()));
            // Cells are inserted in sorted order through putIfAbsent, so a cell shared by
            // districts keeps the height of the first district in layout order. Road and plot
            // cells of districts win over the nearest-district fallback below.
            district.roadCells().stream().sorted().forEach(cell -> result.putIfAbsent(cell, height));
            district.plotCells().stream().sorted().forEach(cell -> result.putIfAbsent(cell, height));
        }
        plan.roadGraph().cells().stream()
                .sorted()
                .forEach(cell -> result.putIfAbsent(cell, nearestDistrictHeight(cell, districts, districtHeights)));
        plan.buildings().stream()
                .map(building -> building.plot().cell())
                .sorted()
                .forEach(cell -> result.putIfAbsent(
                        cell,
                        nearestDistrictHeight(cell, districts, districtHeights)
                ));
        if (normalizeSurface) {
            // The normalizer receives the mutable map before it is copied. Map.copyOf returns an
            // unmodifiable map whose iteration order is not the insertion order.
            CitySurfaceHeightNormalizer.normalize(footprint, result);
        }
        return Map.copyOf(result);
    }

    private static int nearestDistrictHeight(
            GridPos cell,
            List<CityDistrictLayout.District> districts,
            Map<String, Integer> districtHeights
    ) {
        CityDistrictLayout.District nearest = null;
        long bestDistance = Long.MAX_VALUE;
        for (CityDistrictLayout.District district : districts) {
            for (GridPos roadCell : district.roadCells()) {
                long dx = (long) cell.x() - roadCell.x();
                long dz = (long) cell.z() - roadCell.z();
                long distance = dx * dx + dz * dz;
                // Distance is squared Euclidean to any district road cell. On equal distance the
                // lexically smaller district id wins, so the result does not depend on list order.
                // Districts without road cells are never chosen.
                boolean betterTieBreak = distance == bestDistance
                        && (nearest == null || district.id().compareTo(nearest.id()) < 0);
                if (distance < bestDistance || betterTieBreak) {
                    nearest = district;
                    bestDistance = distance;
                }
            }
        }
        // Reached only when no district has any road cell.
        if (nearest == null) throw new IllegalStateException("V3 road cell has no district");
        return Objects.requireNonNull(districtHeights.get(nearest.id()));
    }

    /** Builds the primary trader road edge spec from its draft, planning its half-block surface profile. */
    static WorldBlueprintV3.PrimaryTraderRoadEdgeSpec materializePrimaryTraderRoadEdge(
            WorldBlueprintV3.PrimaryTraderRoadEdgeDraft draft
    ) {
        Objects.requireNonNull(draft, "primary outpost road draft");
        List<Integer> runLengths = new ArrayList<>(draft.controlPoints().size() - 1);
        for (int index = 1; index < draft.controlPoints().size(); index++) {
            WorldBlueprintV3.Point first = draft.controlPoints().get(index - 1);
            WorldBlueprintV3.Point second = draft.controlPoints().get(index);
            // Each run is the Manhattan distance between consecutive control points, with exact
            // arithmetic that throws ArithmeticException on overflow.
            runLengths.add(Math.addExact(
                    Math.abs(Math.subtractExact(second.x(), first.x())),
                    Math.abs(Math.subtractExact(second.z(), first.z()))
            ));
        }
        PrimaryTraderRoadProfilePlanner.Profile profile = PrimaryTraderRoadProfilePlanner.plan(
                runLengths,
                draft.naturalFirstAirY()
        );
        return WorldBlueprintV3.PrimaryTraderRoadEdgeSpec.create(
                draft.edgeId(),
                draft.owningCityId(),
                draft.outpostCityId(),
                draft.cityTraderGateway(),
                draft.outpostGateway(),
                draft.controlPoints(),
                profile.surfaceHalfYProfile(),
                draft.gatewayRoadEnvelope(),
                draft.widthBlocks(),
                draft.materialProfile(),
                draft.vehicleEligible(),
                draft.shortestBoundsGapBlocks()
        );
    }

    private static WorldBlueprintV3.RoadPath withTerrainBoundRoadHeights(
            String cityId,
            boolean preserveC3Failure,
            WorldBlueprintV3.RoadPath path,
            int firstAirY,
            int lastAirY,
            boolean halfBlockProfile
    ) {
        try {
            return withRoadHeights(path, firstAirY, lastAirY, halfBlockProfile);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            if (preserveC3Failure) {
                throw new C3SiteMaterializationFailure(
                        C3FleetMaterializationRejection.Reason.LOCAL_ROAD_PROFILE_UNSOLVABLE,
                        "C3_LOCAL_ROAD_PROFILE_UNSOLVABLE: city=" + cityId
                                + "; path=" + path.id() + "; first_air_y=" + firstAirY
                                + "; last_air_y=" + lastAirY + "; horizontal_blocks="
                                + path.horizontalBlocks(),
                        exception
                );
            }
            throw exception;
        }
    }

    private static WorldBlueprintV3.RoadPath withRoadHeights(
            WorldBlueprintV3.RoadPath path,
            int firstAirY,
            int lastAirY,
            boolean halfBlockProfile
    ) {
        if (halfBlockProfile) {
            // Full-block endpoints become half-Y by doubling, so 64 becomes 128. Landing plateaus
            // at both ends are capped at the path length, and curve ranges are kept flat and
            // recorded along with the landings.
            int firstSurfaceHalfY = Math.multiplyExact(firstAirY, 2);
            int lastSurfaceHalfY = Math.multiplyExact(lastAirY, 2);
            int horizontalBlocks = path.horizontalBlocks();
            int firstPlateauStart = Math.min(
                    landingBlocks(path.roadClass()),
                    horizontalBlocks
            );
            int lastPlateauEnd = Math.min(
                    landingBlocks(path.roadClass()),
                    horizontalBlocks
            );
            List<WorldBlueprintV3.RoadFlatRange> curveRanges = curveFlatRanges(path);
            HalfBlockRoadProfilePlanner.Profile profile = planHalfBlockSpan(
                    firstSurfaceHalfY,
                    lastSurfaceHalfY,
                    horizontalBlocks,
                    path.roadClass(),
                    firstPlateauStart,
                    lastPlateauEnd,
                    curveRanges
            );
            List<WorldBlueprintV3.RoadFlatRange> flats = new ArrayList<>(curveRanges);
            addLandingRanges(flats, horizontalBlocks, firstPlateauStart, lastPlateauEnd);
            return path.withSurfaceHalfYProfile(boxed(profile.copyHalfYByBlock()), flats);
        }
        int count = path.centerLine().size();
        List<Integer> profile = new ArrayList<>(count);
        double[] cumulative = new double[count];
        for (int index = 1; index < count; index++) {
            WorldBlueprintV3.Point previous = path.centerLine().get(index - 1);
            WorldBlueprintV3.Point current = path.centerLine().get(index);
            cumulative[index] = cumulative[index - 1]
                    + Math.hypot((double) current.x() - previous.x(), (double) current.z() - previous.z());
        }
        // With a single point or a zero-length line, total is 1, so every entry equals firstAirY.
        // For example, cumulative 0,10,20 from 64 to 68 gives 64,66,68.
        double total = Math.max(1.0D, cumulative[count - 1]);
        for (int index = 0; index < count; index++) {
            int y = (int) Math.round(firstAirY + (lastAirY - firstAirY) * (cumulative[index] / total));
            profile.add(y);
        }
        for (int index = 1; index < count; index++) {
            WorldBlueprintV3.Point previous = path.centerLine().get(index - 1);
            WorldBlueprintV3.Point current = path.centerLine().get(index);
            int horizontalDistance = Math.max(1, (int) Math.floor(Math.hypot(
                    (double) current.x() - previous.x(),
                    (double) current.z() - previous.z()
            )));
            // The rise between neighbouring points may be at most a quarter of their floored
            // distance, but never less than 1. A 10-block segment allows 2, so a step of 3 throws.
            int maximumSlope = Math.max(1, horizontalDistance / 4);
            if (Math.abs(profile.get(index) - profile.get(index - 1)) > maximumSlope) {
                throw new IllegalStateException("V3 road grade exceeds one block per four blocks");
            }
        }
        return path.withFirstAirYProfile(profile);
    }

    /** Plans the half-block height profile of a city's official_access gateway road. */
    static WorldBlueprintV3.RoadPath withC3GatewayRoadHeights(
            String cityId,
            WorldBlueprintV3.RoadPath path,
            int innerFirstAirY,
            int outerFirstAirY
    ) {
        // Only official_access is accepted, and it is always planned as a half-block profile. Any
        // planning failure is reported as GATEWAY_PROFILE_UNSOLVABLE with the original as cause.
        if (cityId == null || cityId.isBlank() || path == null || !path.id().equals("official_access")) {
            throw new IllegalArgumentException("invalid C3 gateway road-height request");
        }
        try {
            return withRoadHeights(path, innerFirstAirY, outerFirstAirY, true);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            throw new C3SiteMaterializationFailure(
                    C3FleetMaterializationRejection.Reason.GATEWAY_PROFILE_UNSOLVABLE,
                    "C3_GATEWAY_PROFILE_UNSOLVABLE: city=" + cityId
                            + "; inner_half_y=" + Math.multiplyExact(innerFirstAirY, 2)
                            + "; gateway_half_y=" + Math.multiplyExact(outerFirstAirY, 2)
                            + "; horizontal_blocks=" + path.horizontalBlocks(),
                    exception
            );
        }
    }

    /** Checks that the persisted official_access endpoints match the reconstructed ones. */
    static void requirePersistedC3GatewayRoadHeights(
            String cityId,
            WorldBlueprintV3.RoadGraphSpec regenerated,
            WorldBlueprintV3.RoadGraphSpec persisted,
            int gatewayFirstAirY
    ) {
        WorldBlueprintV3.RoadPath expected = uniqueOfficialAccess(regenerated, "reconstructed");
        WorldBlueprintV3.RoadPath actual = uniqueOfficialAccess(persisted, "persisted");
        if (expected.surfaceHalfYProfile().isEmpty() || actual.surfaceHalfYProfile().isEmpty()) {
            throw new IllegalStateException(
                    "persisted C3 official_access lacks its halfY profile: city=" + cityId
            );
        }
        int reconstructedInnerHalfY = Integer.valueOf(expected.surfaceHalfYProfile().getFirst());
        int reconstructedGatewayHalfY = Math.multiplyExact(gatewayFirstAirY, 2);
        int persistedInnerHalfY = Integer.valueOf(actual.surfaceHalfYProfile().getFirst());
        int persistedGatewayHalfY = Integer.valueOf(actual.surfaceHalfYProfile().getLast());
        // Integer on the left is unboxed against the int, so this is a numeric comparison. The
        // reconstructed anchor is checked first so that a mismatch is blamed on reconstruction
        // rather than on persistence.
        if (Integer.valueOf(expected.surfaceHalfYProfile().getLast())
                != reconstructedGatewayHalfY) {
            throw new IllegalStateException(
                    "reconstructed C3 official_access missed its route anchor: city=" + cityId
            );
        }
        // Only the two endpoints are compared; interior half-Y values are not checked here.
        if (persistedInnerHalfY != reconstructedInnerHalfY
                || persistedGatewayHalfY != reconstructedGatewayHalfY) {
            throw new IllegalStateException(
                    "persisted C3 official_access endpoint drifted: city=" + cityId
                            + "; expected_inner_half_y=" + reconstructedInnerHalfY
                            + "; actual_inner_half_y=" + persistedInnerHalfY
                            + "; expected_gateway_half_y=" + reconstructedGatewayHalfY
                            + "; actual_gateway_half_y=" + persistedGatewayHalfY
            );
        }
    }

    private static WorldBlueprintV3.RoadPath uniqueOfficialAccess(
            WorldBlueprintV3.RoadGraphSpec graph,
            String source
    ) {
        List<WorldBlueprintV3.RoadPath> paths = graph.paths().stream()
                .filter(path -> path.id().equals("official_access"))
                .toList();
        // Both a missing path and a duplicate official_access fail.
        if (paths.size() != 1) {
            throw new IllegalStateException(
                    source + " C3 road graph requires exactly one official_access"
            );
        }
        return paths.getFirst();
    }

    /** Tries flat full-block deck heights between the banks until both approach spans can be planned. */
    private static WorldBlueprintV3.RoadPath withC3BridgeRoadHeights(
            WorldBlueprintV3.RoadPath path,
            int startSurfaceHalfY,
            int endSurfaceHalfY,
            WorldBlueprintV3.Point startBank,
            WorldBlueprintV3.Point endBank
    ) {
        int startIndex = path.centerLine().indexOf(startBank);
        int endIndex = path.centerLine().indexOf(endBank);
        // indexOf finds the first occurrence. The banks must be consecutive control points in
        // start-to-end order.
        if (startIndex < 0 || endIndex != startIndex + 1) {
            throw new IllegalArgumentException("C3 bridge banks are not adjacent control points");
        }
        int startOffset = path.controlPointOffset(startIndex);
        int endOffset = path.controlPointOffset(endIndex);
        int length = path.horizontalBlocks();
        int mainLength = startOffset;
        int approachLength = length - endOffset;
        List<WorldBlueprintV3.RoadFlatRange> curveRanges = curveFlatRanges(path);

        // Candidate decks are the even (full-block) half-Y values between both banks.
        ArrayList<Integer> deckCandidates = new ArrayList<>();
        int lower = Math.min(startSurfaceHalfY, endSurfaceHalfY);
        int upper = Math.max(startSurfaceHalfY, endSurfaceHalfY);
        // Only even half-Y values are full-block decks.
        int firstEven = Math.floorMod(lower, 2) == 0 ? lower : lower + 1;
        int lastEven = Math.floorMod(upper, 2) == 0 ? upper : upper - 1;
        for (int deckHalfY = firstEven; deckHalfY <= lastEven; deckHalfY += 2) {
            deckCandidates.add(deckHalfY);
        }
        // The list is empty only when both banks share the same odd half-Y. For example, 129 and
        // 129 give floorDiv(260, 4) * 2 = 130, the next full block up.
        if (deckCandidates.isEmpty()) {
            deckCandidates.add(Math.floorDiv(
                    startSurfaceHalfY + endSurfaceHalfY + 2,
                    4
            ) * 2);
        }
        // Prefer the deck closest to the linearly interpolated height at the span's midpoint.
        int continuousDeckAtDeparture = (int) Math.round(
                startSurfaceHalfY + (((double) endSurfaceHalfY - startSurfaceHalfY)
                        * ((startOffset + endOffset) * 0.5D)) / Math.max(1, length)
        );
        deckCandidates.sort(Comparator
                .comparingInt((Integer candidate) ->
                        Math.abs(candidate - continuousDeckAtDeparture))
                .thenComparingInt(Integer::intValue));
        RuntimeException lastRejection = null;
        // Each candidate is tried in order and the first one whose two approach spans both plan is
        // returned. ArithmeticException is not caught, so an overflow ends the search at once.
        for (int deckHalfY : deckCandidates) {
            try {
                int approachFlat = landingBlocks(path.roadClass());
                int minimumApproachBlocks = 4;
                // The outbound span runs from the path start to the first bank. It keeps the full
                // landing at its start and at least four flat blocks before the deck. The returned
                // span mirrors this at the far end.
                HalfBlockRoadProfilePlanner.Profile outbound = planHalfBlockSpan(
                        startSurfaceHalfY,
                        deckHalfY,
                        mainLength,
                        path.roadClass(),
                        Math.min(approachFlat, mainLength),
                        Math.min(minimumApproachBlocks, mainLength),
                        clippedRanges(curveRanges, 0, startOffset)
                );
                HalfBlockRoadProfilePlanner.Profile returned = planHalfBlockSpan(
                        deckHalfY,
                        endSurfaceHalfY,
                        approachLength,
                        path.roadClass(),
                        Math.min(minimumApproachBlocks, approachLength),
                        Math.min(approachFlat, approachLength),
                        clippedRanges(curveRanges, endOffset, length)
                );
                int[] halfYByBlock = new int[length + 1];
                int[] out = outbound.copyHalfYByBlock();
                System.arraycopy(out, 0, halfYByBlock, 0, out.length);
                // Outbound is copied first and then overwritten from startOffset through endOffset
                // inclusive, so the bank joint holds the deck value. Returned is copied last and
                // starts at endOffset, so it owns the far joint.
                Arrays.fill(halfYByBlock, startOffset, endOffset + 1, deckHalfY);
                int[] back = returned.copyHalfYByBlock();
                System.arraycopy(back, 0, halfYByBlock, endOffset, back.length);
                List<WorldBlueprintV3.RoadFlatRange> flats = new ArrayList<>(curveRanges);
                flats.add(new WorldBlueprintV3.RoadFlatRange(startOffset, endOffset));
                addLandingRanges(flats, length, Math.min(approachFlat, length),
                        Math.min(approachFlat, length));
                return path.withSurfaceHalfYProfile(boxed(halfYByBlock), flats);
            } catch (IllegalArgumentException | IllegalStateException exception) {
                lastRejection = exception;
            }
        }
        throw new IllegalStateException(
                "C3 bridge has no legal flat full-block deck profile",
                lastRejection
        );
    }

}
