/*
 * Works out where a capital settlement sits relative to an anchor chunk, and how a road leaves it.
 * Center offsets up to 16 chunks from the anchor are ordered by Manhattan distance and by rank for
 * the planning identity; a few are then moved to the front by sampled terrain scores. Terrain
 * samples are stored per chunk in a map the caller supplies, so the coarse survey, the refined
 * survey and overlapping candidates share samples. A structure-conflict scan decides which chunks
 * are blocked: carving keeps the unblocked chunks reachable from the center, and exit selection
 * tries boundary streets in rank order against a capped gateway terrain test.
 */
package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.model.CapitalAnchor;
import com.ixnovik.cities.capital.planning.CapitalHydrology;
import com.ixnovik.cities.capital.planning.CapitalTerrainSample;
import com.ixnovik.cities.capital.planning.CapitalTerrainSampler;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.city.model.CitySizeClass;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class CapitalSettlementPlanner {
    /**
     * Center offsets span -16..16 on each axis, which gives 33 × 33 = 1089 offsets. Only the nine
     * offsets whose coordinates are each 0 or ±16 are ever scored by terrain.
     */
    private static final int CENTER_RADIUS_CHUNKS = 16;
    /**
     * Caps how many non-center candidates get the costlier refined survey; the physical center is
     * scored on top of these when it qualifies.
     */
    private static final int PREFERRED_TERRAIN_CANDIDATE_LIMIT = 3;

    /**
     * Rejects a null scan, and a scan whose requested rectangle or structure policy root differs
     * from the request and the probe. Its blocks() answers can then be read as covering exactly
     * the asked-for rectangle under the probe's current policy.
     */
    private static PotentialStructureConflictProbe.Scan requireExactScan(
        PotentialStructureConflictProbe structureProbe,
        PotentialStructureConflictProbe.Rectangle requested
    ) {
        final var scan = Objects.requireNonNull(
            structureProbe.scan(requested),
            "Potential structure conflict probe returned null"
        );
        if (!requested.equals(scan.requestedChunks())
            || !structureProbe.structurePolicyRootSha256().equals(scan.structurePolicyRootSha256())) {
            throw new IllegalArgumentException(
                "Potential structure conflict scan differs from its exact request or policy root"
            );
        }
        return scan;
    }

    /**
     * Sorts by Manhattan distance, then by rank under the "physical-center" label, then by
     * CityChunk natural order, so the order is total and repeatable. For example, (0,0) is always
     * first at distance 0, and the four distance-1 offsets follow in rank order. With a radius of
     * 16, addExact cannot overflow here.
     */
    private static List<CityChunk> orderedCenterOffsets(PlanningIdentity identity) {
        final List<CityChunk> offsets = new ArrayList<>();
        for (int dz = -CENTER_RADIUS_CHUNKS; dz <= CENTER_RADIUS_CHUNKS; dz++) {
            for (int dx = -CENTER_RADIUS_CHUNKS; dx <= CENTER_RADIUS_CHUNKS; dx++) {
                offsets.add(new CityChunk(dx, dz));
            }
        }
        offsets.sort(Comparator
            .comparingInt(
                (CityChunk offset) -> Math.addExact(Math.abs(offset.x()), Math.abs(offset.z()))
            )
            .thenComparingInt(offset -> rank(
                identity,
                "physical-center",
                offset.x(),
                offset.z()
            ))
            .thenComparing(CityChunk::compareTo));
        return List.copyOf(offsets);
    }

    /**
     * The coarse pass scores each qualifying candidate with five samples: the candidate itself
     * plus the shape's extreme x and z offsets along each axis. The best three non-center
     * candidates, and the center if it qualified, are then rescored with the refined survey and
     * moved to the front. When no non-center candidate survives, the plain distance/rank order
     * comes back unchanged.
     */
    private static List<CityChunk> terrainPreferredCenterOffsets(
        PlanningIdentity identity,
        CityShape shape,
        CapitalAnchor anchor,
        int anchorChunkX,
        int anchorChunkZ,
        PotentialStructureConflictProbe.Scan structureScan,
        CapitalTerrainSampler terrainSampler,
        Map<CityChunk, CapitalTerrainSample> terrainCache
    ) {
        final List<CityChunk> originalOffsets = orderedCenterOffsets(identity);
        // These bounds come from the shape's own offsets, so an empty shape throws
        // NoSuchElementException from orElseThrow.
        final int minOffsetX = shape.chunks().stream().mapToInt(CityChunk::x).min().orElseThrow();
        final int maxOffsetX = shape.chunks().stream().mapToInt(CityChunk::x).max().orElseThrow();
        final int minOffsetZ = shape.chunks().stream().mapToInt(CityChunk::z).min().orElseThrow();
        final int maxOffsetZ = shape.chunks().stream().mapToInt(CityChunk::z).max().orElseThrow();
        // Fast pass: lightweight 5-sample axis survey for initial ranking
        final List<CityChunk> survey = List.of(
            new CityChunk(0, 0),
            new CityChunk(minOffsetX, 0),
            new CityChunk(maxOffsetX, 0),
            new CityChunk(0, minOffsetZ),
            new CityChunk(0, maxOffsetZ)
        );
        final Map<CityChunk, long[]> scores = new HashMap<>();
        final List<CityChunk> candidates = new ArrayList<>();
        for (CityChunk offset : originalOffsets) {
            // Only offsets whose coordinates are each zero or at the full radius are ranked by terrain.
            if ((offset.x() != 0 && Math.abs(offset.x()) != CENTER_RADIUS_CHUNKS)
                || (offset.z() != 0 && Math.abs(offset.z()) != CENTER_RADIUS_CHUNKS)) {
                continue;
            }
            final int candidateX = Math.addExact(anchorChunkX, offset.x());
            final int candidateZ = Math.addExact(anchorChunkZ, offset.z());
            // A blocked candidate is dropped before any terrain sample is taken for it.
            if (structureScan.blocks(candidateX, candidateZ)) {
                continue;
            }
            final var sample = sampleTerrain(
                terrainSampler,
                terrainCache,
                new CityChunk(candidateX, candidateZ)
            );
            // The candidate's own chunk must match the anchor's biome role; only then are survey
            // samples spent on it.
            if (!sample.matches(anchor.role())) {
                continue;
            }
            final long[] terrainScore = terrainScore(
                candidateX,
                candidateZ,
                survey,
                terrainSampler,
                terrainCache
            );
            scores.put(offset, terrainScore);
            candidates.add(offset);
        }
        // Every offset in candidates has a score entry, so the comparator never sees a null array.
        candidates.sort((first, second) -> compareTerrainScores(
            scores.get(first),
            scores.get(second)
        ));
        // Refined pass: shape-aware survey for the top 3 candidates
        final CityChunk physicalCenter = new CityChunk(0, 0);
        // The center is left out here so that three alternatives are chosen; the center competes
        // separately below, and only if it passed the block and role checks.
        final List<CityChunk> topCandidates = candidates.stream()
            .filter(offset -> !offset.equals(physicalCenter))
            .limit(PREFERRED_TERRAIN_CANDIDATE_LIMIT)
            .toList();
        if (!topCandidates.isEmpty()) {
            final List<CityChunk> refinedSurvey = refinedTerrainSurvey(shape);
            final Map<CityChunk, long[]> refinedScores = new HashMap<>();
            // A center that was blocked or failed the role check gets no refined score. It then
            // falls behind every promoted offset in the result.
            if (scores.containsKey(physicalCenter)) {
                refinedScores.put(physicalCenter, terrainScore(
                    anchorChunkX,
                    anchorChunkZ,
                    refinedSurvey,
                    terrainSampler,
                    terrainCache
                ));
            }
            for (CityChunk offset : topCandidates) {
                refinedScores.put(offset, terrainScore(
                    Math.addExact(anchorChunkX, offset.x()),
                    Math.addExact(anchorChunkZ, offset.z()),
                    refinedSurvey,
                    terrainSampler,
                    terrainCache
                ));
            }
            return promoteRefinedTerrainSites(originalOffsets, refinedScores);
        }
        return originalOffsets;
    }


    /**
     * Puts the keys of refinedScores first, ordered by compareTerrainScores with ties broken by
     * their index in offsets, and then appends every other offset in its original order. Example:
     * with offsets [A,B,C,D] and refined scores where C beats A, the result is [C,A,B,D].
     */
    static List<CityChunk> promoteRefinedTerrainSites(
        List<CityChunk> offsets,
        Map<CityChunk, long[]> refinedScores
    ) {
        final var promotedRanks = new ArrayList<>(refinedScores.keySet());
        promotedRanks.sort((first, second) -> {
            final int scoreOrder = compareTerrainScores(
                refinedScores.get(first),
                refinedScores.get(second)
            );
            return scoreOrder != 0 ? scoreOrder : Integer.compare(
                offsets.indexOf(first),
                offsets.indexOf(second)
            );
        });
        final var reordered = new ArrayList<CityChunk>(offsets.size());
        reordered.addAll(promotedRanks);
        for (CityChunk offset : offsets) {
            if (!refinedScores.containsKey(offset)) {
                reordered.add(offset);
            }
        }
        return List.copyOf(reordered);
    }


    /**
     * Builds a 5 × 5 grid of target points from fivePointAxis on each axis and snaps each point to
     * the nearest shape chunk by squared distance, with ties going to natural order. The
     * LinkedHashSet drops repeats and keeps first-seen order (z outer, x inner), so the result has
     * at most 25 chunks, all inside the shape.
     */
    static List<CityChunk> shapeAwareTerrainSurvey(CityShape shape) {
        final List<CityChunk> shapeChunks = shape.chunks().stream().sorted().toList();
        final int minX = shapeChunks.stream().mapToInt(CityChunk::x).min().orElseThrow();
        final int maxX = shapeChunks.stream().mapToInt(CityChunk::x).max().orElseThrow();
        final int minZ = shapeChunks.stream().mapToInt(CityChunk::z).min().orElseThrow();
        final int maxZ = shapeChunks.stream().mapToInt(CityChunk::z).max().orElseThrow();
        final List<Integer> xSamples = fivePointAxis(minX, maxX);
        final List<Integer> zSamples = fivePointAxis(minZ, maxZ);
        final Set<CityChunk> sampleChunks = new LinkedHashSet<>();
        for (int sampleZ : zSamples) {
            for (int sampleX : xSamples) {
                sampleChunks.add(shapeChunks.stream()
                    .min(Comparator
                        .comparingLong((CityChunk chunk) -> squaredDistance(chunk, sampleX, sampleZ))
                        .thenComparing(CityChunk::compareTo))
                    .orElseThrow());
            }
        }
        return List.copyOf(sampleChunks);
    }

    /**
     * Interior samples come first, followed by FlatCapitalSiteAssessment's coarse exterior
     * witnesses; any witness already present is dropped by the set.
     */
    static List<CityChunk> refinedTerrainSurvey(CityShape shape) {
        final var survey = new LinkedHashSet<>(shapeAwareTerrainSurvey(shape));
        survey.addAll(FlatCapitalSiteAssessment.coarseExteriorWitnesses(shape));
        return List.copyOf(survey);
    }

    /**
     * Example: min -6 and max 9 give [-6, -3, 0, 4, 9]. floorDiv rounds toward negative infinity,
     * so min -7 gives -4 as its midpoint.
     */
    private static List<Integer> fivePointAxis(int min, int max) {
        return List.of(min, Math.floorDiv(min, 2), 0, Math.floorDiv(max, 2), max);
    }

    private static long squaredDistance(CityChunk chunk, int x, int z) {
        // Both coordinates are widened to long before subtracting, so the difference and its
        // square cannot overflow int.
        final long dx = chunk.x() - (long) x;
        final long dz = chunk.z() - (long) z;
        return dx * dx + dz * dz;
    }

    /** Lower score is better. The first entry counts river or ocean samples. */
    private static long[] terrainScore(
        int chunkX,
        int chunkZ,
        List<CityChunk> surveyOffsets,
        CapitalTerrainSampler terrainSampler,
        Map<CityChunk, CapitalTerrainSample> terrainCache
    ) {
        // The reference height is the candidate's own surfaceY minus 1. Each survey sample is
        // compared using its oceanFloorY minus 1; for example, surfaceY 70 with a sample
        // oceanFloorY of 64 gives a delta of |63 − 69| = 6. Survey offsets are relative to the
        // candidate, and the candidate's own chunk counts only if the survey contains (0,0).
        final long targetY = Math.subtractExact(
            sampleTerrain(terrainSampler, terrainCache, new CityChunk(chunkX, chunkZ)).surfaceY(),
            1
        );
        long waterOrFloodChunks = 0;
        long nonLandChunks = 0;
        long maxElevationDelta = 0;
        long sumAbsoluteDelta = 0;
        long minLocalHeight = Long.MAX_VALUE;
        long maxLocalHeight = Long.MIN_VALUE;
        for (CityChunk offset : surveyOffsets) {
            final CapitalTerrainSample sample = sampleTerrain(
                terrainSampler,
                terrainCache,
                new CityChunk(
                    Math.addExact(chunkX, offset.x()),
                    Math.addExact(chunkZ, offset.z())
                )
            );
            final long localWalkY = sample.oceanFloorY() - 1L;
            final long elevationDelta = Math.abs(localWalkY - targetY);
            maxElevationDelta = Math.max(maxElevationDelta, elevationDelta);
            sumAbsoluteDelta += elevationDelta;
            minLocalHeight = Math.min(minLocalHeight, localWalkY);
            maxLocalHeight = Math.max(maxLocalHeight, localWalkY);
            if (!sample.isDryLand()) {
                nonLandChunks++;
            }
            if (sample.hydrology() == CapitalHydrology.OCEAN
                || sample.hydrology() == CapitalHydrology.RIVER) {
                waterOrFloodChunks++;
            }
        }
        // Layout: [river/ocean count, largest delta, non-dry-land count, height range, sum of
        // deltas]. compareTerrainScores and terrainRisk index into this order.
        return new long[]{
            waterOrFloodChunks,
            maxElevationDelta,
            nonLandChunks,
            maxLocalHeight - minLocalHeight,
            sumAbsoluteDelta
        };
    }

    /**
     * Orders first by the combined risk of the first three entries, and only on equal risk by
     * comparing all five entries in turn. Both arrays are assumed to have the same length.
     */
    private static int compareTerrainScores(long[] first, long[] second) {
        final int riskOrder = Long.compare(
            terrainRisk(first[0], first[1], first[2]),
            terrainRisk(second[0], second[1], second[2])
        );
        if (riskOrder != 0) {
            return riskOrder;
        }
        for (int index = 0; index < first.length; index++) {
            final int order = Long.compare(first[index], second[index]);
            if (order != 0) {
                return order;
            }
        }
        return 0;
    }

    /**
     * Example: 1 river sample, a delta of 15 and 2 non-land samples give 25 + 15 + 6 + 4 = 50. No
     * water with a delta of 20 gives 20 + 16 = 36, so the dry but steeper site ranks ahead.
     */
    static long terrainRisk(
        long waterOrFloodChunks,
        long maxElevationDelta,
        long nonLandChunks
    ) {
        // One river or ocean sample outweighs twelve blocks of local relief; relief beyond
        // twelve blocks counts triple.
        return 25L * waterOrFloodChunks
            + maxElevationDelta
            + 2L * Math.max(0, maxElevationDelta - 12)
            + 2L * nonLandChunks;
    }

    /**
     * Each chunk is sampled at its center block the first time it is seen, and the stored sample
     * is reused after that. A null sample throws out of computeIfAbsent, so nothing is stored for
     * that chunk.
     */
    private static CapitalTerrainSample sampleTerrain(
        CapitalTerrainSampler terrainSampler,
        Map<CityChunk, CapitalTerrainSample> cache,
        CityChunk chunk
    ) {
        return cache.computeIfAbsent(chunk, key -> Objects.requireNonNull(
            terrainSampler.sample(centerBlock(key.x()), centerBlock(key.z())),
            "Capital terrain sampler returned null"
        ));
    }

    /**
     * Returns empty when the anchor chunk itself is blocked, when (0,0) is not among the open
     * offsets, when the bounding box width or depth falls outside the capital size rule, or when
     * CityShape rejects the result. Width and depth are bounding-box spans, so a ring of chunks
     * from x -3 to 4 has width 8 even if its middle is blocked.
     */
    private static Optional<CityShape> carveShape(
        CityShape oversizedCapital,
        int anchorChunkX,
        int anchorChunkZ,
        PotentialStructureConflictProbe.Scan structureScan,
        CityLayoutPolicy layoutPolicy
    ) {
        final CityChunk physicalCenter = new CityChunk(0, 0);
        if (structureScan.blocks(anchorChunkX, anchorChunkZ)) {
            return Optional.empty();
        }
        final Set<CityChunk> open = new HashSet<>();
        for (CityChunk offset : oversizedCapital.chunks()) {
            final int worldChunkX = Math.addExact(anchorChunkX, offset.x());
            final int worldChunkZ = Math.addExact(anchorChunkZ, offset.z());
            if (!structureScan.blocks(worldChunkX, worldChunkZ)) {
                open.add(offset);
            }
        }
        // Blocked chunks split the shape, and only the part reachable from the physical center is
        // kept; open chunks cut off from it are discarded.
        final Set<CityChunk> connected = connectedComponent(physicalCenter, open);
        if (connected.isEmpty()) {
            return Optional.empty();
        }
        final int minX = connected.stream().mapToInt(CityChunk::x).min().orElseThrow();
        final int maxX = connected.stream().mapToInt(CityChunk::x).max().orElseThrow();
        final int minZ = connected.stream().mapToInt(CityChunk::z).min().orElseThrow();
        final int maxZ = connected.stream().mapToInt(CityChunk::z).max().orElseThrow();
        final int width = Math.addExact(Math.subtractExact(maxX, minX), 1);
        final int depth = Math.addExact(Math.subtractExact(maxZ, minZ), 1);
        final CitySizeRule capitalRule = layoutPolicy.rule(CitySizeClass.CAPITAL);
        if (!capitalRule.contains(width) || !capitalRule.contains(depth)) {
            return Optional.empty();
        }
        try {
            return Optional.of(new CityShape(
                CitySizeClass.CAPITAL,
                width,
                depth,
                connected
            ));
        } catch (IllegalArgumentException malformedSettlement) {
            return Optional.empty();
        }
    }

    /**
     * Breadth-first search from start over allowed chunks, using orderedNeighbors for adjacency. A
     * chunk can be queued twice before it is visited, so the seen.add check skips the repeat. The
     * returned set is immutable, and its iteration order is not the visit order.
     */
    private static Set<CityChunk> connectedComponent(CityChunk start, Set<CityChunk> allowed) {
        if (!allowed.contains(start)) {
            return Set.of();
        }
        final Set<CityChunk> seen = new LinkedHashSet<>();
        final ArrayDeque<CityChunk> pending = new ArrayDeque<>();
        pending.add(start);
        while (!pending.isEmpty()) {
            final CityChunk current = pending.removeFirst();
            if (!seen.add(current)) {
                continue;
            }
            for (CityChunk neighbor : orderedNeighbors(current)) {
                if (allowed.contains(neighbor) && !seen.contains(neighbor)) {
                    pending.addLast(neighbor);
                }
            }
        }
        return Set.copyOf(seen);
    }

    /**
     * Lists every (street chunk, direction) pair whose outward chunk and the chunk beyond it both
     * lie outside the shape. These are sorted by rank under a per-direction label, then by street
     * chunk, then by direction ordinal, and up to maxChecks structure-clear candidates are
     * terrain-tested in that order. If none passes, the first structure-clear candidate is
     * returned uncertified, or the first candidate at all when none is structure-clear.
     */
    private static RoadExitSelection selectRoadExit(
        PlanningIdentity identity,
        CityShape shape,
        Set<CityChunk> connectedShape,
        ExitPreflight exitPreflight,
        int maxChecks
    ) {
        final List<CapitalCity.RoadExit> candidates = new ArrayList<>();
        int ownershipRejectedCandidates = 0;
        for (CityChunk street : connectedShape.stream().sorted().toList()) {
            for (PrimaryTraderSite.Direction direction : PrimaryTraderSite.Direction.values()) {
                final var candidate = new CapitalCity.RoadExit(street, direction);
                if (hasRoadOwnedTakeoverPlane(shape, candidate)) {
                    candidates.add(candidate);
                } else if (!shape.chunks().contains(candidate.outwardChunk())) {
                    ownershipRejectedCandidates++;
                }
            }
        }
        candidates.sort(Comparator
            .comparingInt((CapitalCity.RoadExit candidate) -> rank(
                identity,
                "vehicle-exit:" + candidate.outwardDirection().name(),
                candidate.streetChunk().x(),
                candidate.streetChunk().z()
            ))
            .thenComparing(CapitalCity.RoadExit::streetChunk)
            .thenComparingInt(candidate -> candidate.outwardDirection().ordinal()));
        if (candidates.isEmpty()) {
            throw new IllegalArgumentException(
                "Connected capital street graph has no shape-boundary vehicle exit"
            );
        }
        final List<CapitalCity.RoadExit> structureClear = candidates.stream()
            .filter(exitPreflight::structureClear)
            .toList();
        int checked = 0;
        final EnumMap<GatewayTerrainFailure, Integer> terrainFailures =
            new EnumMap<>(GatewayTerrainFailure.class);
        for (CapitalCity.RoadExit candidate : structureClear) {
            // Structure-clear candidates past the cap are never terrain-tested. With maxChecks 0
            // the loop stops at once and the fallback is returned.
            if (checked >= maxChecks) {
                break;
            }
            checked++;
            final GatewayTerrainFailure failure = exitPreflight.terrainFailure(candidate);
            if (failure == GatewayTerrainFailure.NONE) {
                return new RoadExitSelection(
                    candidate,
                    true,
                    candidates.size(),
                    ownershipRejectedCandidates,
                    candidates.size() - structureClear.size(),
                    checked,
                    Map.copyOf(terrainFailures),
                    false
                );
            }
            // Counts each failure kind among the tested candidates; the tally is copied into the
            // selection, whether it certifies an exit or not.
            terrainFailures.merge(failure, 1, Integer::sum);
        }
        return new RoadExitSelection(
            structureClear.isEmpty() ? candidates.getFirst() : structureClear.getFirst(),
            false,
            candidates.size(),
            ownershipRejectedCandidates,
            candidates.size() - structureClear.size(),
            checked,
            Map.copyOf(terrainFailures),
            structureClear.size() > maxChecks
        );
    }

    private interface ExitPreflight {
        /**
         * Passes every candidate, so with maxChecks of at least 1, selectRoadExit certifies the
         * first ranked candidate.
         */
        ExitPreflight UNRESTRICTED = new ExitPreflight() {
            @Override
            public boolean structureClear(CapitalCity.RoadExit candidate) {
                return true;
            }

            @Override
            public GatewayTerrainFailure terrainFailure(CapitalCity.RoadExit candidate) {
                return GatewayTerrainFailure.NONE;
            }
        };

        boolean structureClear(CapitalCity.RoadExit candidate);

        GatewayTerrainFailure terrainFailure(CapitalCity.RoadExit candidate);
    }

    /**
     * structureRejected is candidateCount minus the structure-clear count; certified is true only
     * when a terrain check returned NONE.
     */
    private record RoadExitSelection(
        CapitalCity.RoadExit exit,
        boolean certified,
        int candidateCount,
        int ownershipRejected,
        int structureRejected,
        int checkedCandidates,
        Map<GatewayTerrainFailure, Integer> terrainFailures,
        boolean candidateCapHit
    ) {

    }

    /**
     * Let O be the exit's outward chunk and B be O plus the direction's chunk offset. The exit
     * qualifies only when neither O nor B is in the shape, so a strip two chunks deep outside the
     * boundary is free for the road.
     */
    static boolean hasRoadOwnedTakeoverPlane(CityShape shape, CapitalCity.RoadExit exit) {
        Objects.requireNonNull(shape, "capital shape");
        Objects.requireNonNull(exit, "capital road exit");
        final CityChunk outward = exit.outwardChunk();
        final var beyond = new CityChunk(
            Math.addExact(outward.x(), exit.outwardDirection().chunkOffsetX()),
            Math.addExact(outward.z(), exit.outwardDirection().chunkOffsetZ())
        );
        return !shape.chunks().contains(outward) && !shape.chunks().contains(beyond);
    }

    /**
     * Boolean form of the five-argument failure check: true exactly when it reports NONE.
     */
    static boolean gatewayTerrainSuitable(
        CapitalTerrainSampler sampler,
        DtcBiomeRole role,
        int streetChunkX,
        int streetChunkZ,
        PrimaryTraderSite.Direction gateDirection
    ) {
        return gatewayTerrainFailure(
            sampler,
            role,
            streetChunkX,
            streetChunkZ,
            gateDirection
        ) == GatewayTerrainFailure.NONE;
    }

    /**
     * Boolean form with an explicit delta limit, passed straight to the failure check.
     */
    static boolean gatewayTerrainSuitable(
        CapitalTerrainSampler sampler,
        DtcBiomeRole role,
        int streetChunkX,
        int streetChunkZ,
        PrimaryTraderSite.Direction gateDirection,
        int maxDeltaBlocks
    ) {
        return gatewayTerrainFailure(
            sampler,
            role,
            streetChunkX,
            streetChunkZ,
            gateDirection,
            maxDeltaBlocks
        ) == GatewayTerrainFailure.NONE;
    }

    /**
     * Uses 71 as maxDeltaBlocks when the caller gives no limit.
     */
    static GatewayTerrainFailure gatewayTerrainFailure(
        CapitalTerrainSampler sampler,
        DtcBiomeRole role,
        int streetChunkX,
        int streetChunkZ,
        PrimaryTraderSite.Direction gateDirection
    ) {
        return gatewayTerrainFailure(
            sampler,
            role,
            streetChunkX,
            streetChunkZ,
            gateDirection,
            71
        );
    }

    /**
     * Runs three phases and returns the first failure found: 13 columns just past the outward
     * edge, six fixed stencil columns, then all 256 columns of the street chunk. The stencil
     * columns are also inside the body, so a failing key column is reported under a STENCIL value
     * before the full scan starts.
     */
    static GatewayTerrainFailure gatewayTerrainFailure(
        CapitalTerrainSampler sampler,
        DtcBiomeRole role,
        int streetChunkX,
        int streetChunkZ,
        PrimaryTraderSite.Direction gateDirection,
        int maxDeltaBlocks
    ) {
        // multiplyExact throws ArithmeticException instead of wrapping for chunk coordinates far
        // enough out to overflow a block coordinate.
        final int streetOriginX = Math.multiplyExact(streetChunkX, 16);
        final int streetOriginZ = Math.multiplyExact(streetChunkZ, 16);
        // Walk the 13 columns just outside the gateway chunk's outward edge.
        for (int step = 0; step < 13; step++) {
            // Each direction covers local offsets 1 to 13 along its edge. For example, NORTH runs
            // x from origin+1 to origin+13 at z = origin−1, while SOUTH runs x from origin+13 down
            // to origin+1 at z = origin+16. EAST and WEST do the same along z at x = origin+16 and
            // origin−1.
            final int outsideX = switch (gateDirection) {
                case NORTH -> streetOriginX + 1 + step;
                case SOUTH -> streetOriginX + 13 - step;
                case EAST -> streetOriginX + 16;
                case WEST -> streetOriginX - 1;
            };
            final int outsideZ = switch (gateDirection) {
                case NORTH -> streetOriginZ - 1;
                case SOUTH -> streetOriginZ + 16;
                case EAST -> streetOriginZ + 1 + step;
                case WEST -> streetOriginZ + 13 - step;
            };
            final var outsideSample = Objects.requireNonNull(
                sampler.sample(outsideX, outsideZ),
                "Capital external gateway terrain sampler returned null"
            );
            final var outsideFailure = classifyGatewayColumn(
                outsideSample,
                role,
                GatewayTerrainPhase.EXTERNAL,
                maxDeltaBlocks
            );
            if (outsideFailure != GatewayTerrainFailure.NONE) {
                return outsideFailure;
            }
        }
        // Local columns within the street chunk: the center (8,8), four points inset two or three
        // blocks from the corners, and the far corner (15,15).
        for (int[] column : new int[][]{{8, 8}, {2, 2}, {13, 2}, {2, 13}, {13, 13}, {15, 15}}) {
            final var failure = gatewayColumnFailure(
                sampler,
                role,
                streetChunkX,
                streetChunkZ,
                column[0],
                column[1],
                GatewayTerrainPhase.STENCIL,
                maxDeltaBlocks
            );
            if (failure != GatewayTerrainFailure.NONE) {
                return failure;
            }
        }
        // Scans x outer and z inner over the whole chunk, stopping at the first failing column.
        for (int localX = 0; localX < 16; localX++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                final var gatewayFailure = classifyGatewayColumn(
                    Objects.requireNonNull(sampler.sample(
                        Math.addExact(Math.multiplyExact(streetChunkX, 16), localX),
                        Math.addExact(Math.multiplyExact(streetChunkZ, 16), localZ)
                    ), "Capital gateway terrain sampler returned null"),
                    role,
                    GatewayTerrainPhase.GATEWAY_BODY,
                    maxDeltaBlocks
                );
                if (gatewayFailure != GatewayTerrainFailure.NONE) {
                    return gatewayFailure;
                }
            }
        }
        return GatewayTerrainFailure.NONE;
    }

    /**
     * Turns a local column into world block coordinates as chunk × 16 + local, and classifies that
     * column's sample under the given phase.
     */
    private static GatewayTerrainFailure gatewayColumnFailure(
        CapitalTerrainSampler sampler,
        DtcBiomeRole role,
        int streetChunkX,
        int streetChunkZ,
        int localX,
        int localZ,
        GatewayTerrainPhase phase,
        int maxDeltaBlocks
    ) {
        return classifyGatewayColumn(
            Objects.requireNonNull(sampler.sample(
                Math.addExact(Math.multiplyExact(streetChunkX, 16), localX),
                Math.addExact(Math.multiplyExact(streetChunkZ, 16), localZ)
            ), "Capital gateway terrain sampler returned null"),
            role,
            phase,
            maxDeltaBlocks
        );
    }

    /**
     * NONE means the column passed. Every other value is named for the phase that failed
     * (EXTERNAL, STENCIL or GATEWAY_BODY) and for the kind of failure; the EXTERNAL phase has no
     * UNWRITABLE value.
     */
    enum GatewayTerrainFailure {
        NONE,
        EXTERNAL_BIOME,
        EXTERNAL_WET,
        EXTERNAL_GRADE,
        STENCIL_BIOME,
        STENCIL_WET,
        STENCIL_GRADE,
        STENCIL_UNWRITABLE,
        GATEWAY_BODY_BIOME,
        GATEWAY_BODY_WET,
        GATEWAY_BODY_GRADE,
        GATEWAY_BODY_UNWRITABLE
    }

    /**
     * Given to classifyGatewayColumn with each sample, matching the prefixes of the
     * GatewayTerrainFailure values.
     */
    private enum GatewayTerrainPhase { EXTERNAL, STENCIL, GATEWAY_BODY }

    /**
     * Passed with a label and coordinates to rank for the center-offset and vehicle-exit
     * orderings. As a record it compares by value across all five fields.
     */
    private record PlanningIdentity(
        long worldSeed,
        long layoutSeed,
        String catalogRootSha256,
        String policyRootSha256,
        String cityId
    ) {

    }

}
