/*
 * Picks and builds a flat capital site near an anchor by ranking nearby center offsets, ranking
 * the terrain finalists built on them, and turning one finalist into a CapitalCity. The offset
 * search builds a fixed grid of offsets, then reorders it by height and water seen in the
 * direction of greatest local contrast and by terrain scores. The two finalist comparators order
 * candidates by protected overlap, edge tier and terrain risk. assembleTerrainFinalist builds the
 * city from the street portfolio with an exit preflight and, when the sampler supports border
 * contracts, also requires a border width and an admissible exterior border. Every terrain lookup
 * goes through sampleTerrain with one shared evaluatedChunks map, whose size is logged as the
 * sample count.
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
import com.ixnovik.cities.city.model.FlatCapitalBorderContract;
import com.ixnovik.cities.city.surface.FlatCapitalProceduralHalo;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless holder of static planning steps; the only static field is the logger.
 */
public final class CapitalSettlementPlanner {
    private static final Logger LOGGER = LoggerFactory.getLogger(CapitalSettlementPlanner.class);

    /** Planned capital with its gateway certification and, for bordered plans, the maximum border width. */
    private record PlannedCapital(CapitalCity city, boolean gatewayCertified, OptionalInt borderMaxWidth) {
        /**
         * Shortcut for a plan that is not gateway certified and has no border width.
         */
        private PlannedCapital(final CapitalCity city) {
            this(city, false, OptionalInt.empty());
        }
    }

    /**
     * Pairs the assembled city with its road exit selection, whose certified() flag is logged as
     * gateway_certified.
     */
    private record AssembledCapital(CapitalCity city, RoadExitSelection exitSelection) {
    }

    /**
     * Identity values passed along to capital assembly; only worldSeed is read in the code here,
     * where it seeds the procedural border halo.
     */
    private record PlanningIdentity(
            long worldSeed,
            long layoutSeed,
            String catalogRootSha256,
            String policyRootSha256,
            String cityId) {
    }

    /** Orders finalists by protected overlap, edge tier and terrain risk, then by the remaining tie-breakers. */
    private static int compareTerrainFinalists(final TerrainFinalist first, final TerrainFinalist second) {
        final FlatCapitalSiteAssessment.Assessment firstSite = first.site();
        final FlatCapitalSiteAssessment.Assessment secondSite = second.site();
        // The first key is total protected overlap, counting the site and the outer ring together;
        // any protected chunk outweighs every terrain difference.
        int comparison = Integer.compare(
                firstSite.protectedCount() + first.outerProtected(),
                secondSite.protectedCount() + second.outerProtected());
        if (comparison == 0) {
            comparison = Integer.compare(
                    edgePreferenceTier(first),
                    edgePreferenceTier(second));
        }
        // Relief is the worst of three witnesses, namely outer relief (outerScore[1]), site max
        // relief and fit worst delta. For example 5, 9 and 4 give 9.
        final long firstRelief = Math.max(
                first.outerScore()[1],
                Math.max(firstSite.maxRelief(), first.fit().worstDelta()));
        final long secondRelief = Math.max(
                second.outerScore()[1],
                Math.max(secondSite.maxRelief(), second.fit().worstDelta()));
        // Hazards add site ocean, site river and outer hazards (outerScore[0]); wetness adds site,
        // fit and outer wet counts (outerScore[2]).
        final long firstHazards = firstSite.oceanCount()
                + firstSite.riverCount()
                + first.outerScore()[0];
        final long secondHazards = secondSite.oceanCount()
                + secondSite.riverCount()
                + second.outerScore()[0];
        final long firstWetness = firstSite.wetCount()
                + first.fit().wetCount()
                + first.outerScore()[2];
        final long secondWetness = secondSite.wetCount()
                + second.fit().wetCount()
                + second.outerScore()[2];
        // The combined risk is compared first, then each of its parts on its own, so two finalists
        // tie only when all of them match.
        if (comparison == 0) {
            comparison = Long.compare(
                    terrainRisk(firstHazards, firstRelief, firstWetness),
                    terrainRisk(secondHazards, secondRelief, secondWetness));
        }
        if (comparison == 0) {
            comparison = Long.compare(firstHazards, secondHazards);
        }
        if (comparison == 0) {
            comparison = Long.compare(firstRelief, secondRelief);
        }
        if (comparison == 0) {
            comparison = Long.compare(firstWetness, secondWetness);
        }
        if (comparison == 0) {
            comparison = Long.compare(
                    firstSite.totalCityRelief() + firstSite.totalRelief(),
                    secondSite.totalCityRelief() + secondSite.totalRelief());
        }
        if (comparison == 0) {
            // A smaller Manhattan drift from the default center wins. For example offset (8,-16)
            // scores 24 and offset (0,16) scores 16.
            comparison = Integer.compare(Math.abs(first.offset().x()) + Math.abs(first.offset().z()),
                    Math.abs(second.offset().x()) + Math.abs(second.offset().z()));
        }
        if (comparison == 0) {
            // The arguments are swapped on purpose, so a shape with more chunks sorts first.
            comparison = Integer.compare(second.shape().chunks().size(), first.shape().chunks().size());
        }
        // The ordinal is the last tie-breaker, so finalists with distinct ordinals always get a
        // strict, repeatable order.
        return comparison != 0 ? comparison : Integer.compare(first.ordinal(), second.ordinal());
    }

    /**
     * Alternate ordering that folds the offset drift into the risk value itself. It also counts
     * site ocean twice, once in hazards and once in the ocean sum, and it has no total-relief or
     * shape-size tie-breakers.
     */
    private static int compareV5TerrainFinalists(final TerrainFinalist first, final TerrainFinalist second) {
        int comparison = Integer.compare(
                first.site().protectedCount() + first.outerProtected(),
                second.site().protectedCount() + second.outerProtected());
        if (comparison == 0) {
            comparison = Integer.compare(
                    edgePreferenceTier(first),
                    edgePreferenceTier(second));
        }
        final int firstOcean = first.site().oceanCount() + first.outerOcean();
        final int secondOcean = second.site().oceanCount() + second.outerOcean();
        final long firstRelief = Math.max(first.outerScore()[1],
                Math.max(first.site().maxRelief(), first.fit().worstDelta()));
        final long secondRelief = Math.max(second.outerScore()[1],
                Math.max(second.site().maxRelief(), second.fit().worstDelta()));
        final long firstWetness = first.site().wetCount() + first.fit().wetCount() + first.outerScore()[2];
        final long secondWetness = second.site().wetCount() + second.fit().wetCount() + second.outerScore()[2];
        final long firstHazards = first.site().oceanCount() + first.site().riverCount()
                + first.outerScore()[0];
        final long secondHazards = second.site().oceanCount() + second.site().riverCount()
                + second.outerScore()[0];
        // Risk adds the Manhattan drift. For example, a risk of 40 at offset (8,8) becomes 56, so
        // a slightly riskier site closer to the center can win.
        final long firstRisk = terrainRisk(firstHazards + firstOcean, firstRelief, firstWetness)
                + Math.abs(first.offset().x()) + Math.abs(first.offset().z());
        final long secondRisk = terrainRisk(secondHazards + secondOcean, secondRelief, secondWetness)
                + Math.abs(second.offset().x()) + Math.abs(second.offset().z());
        if (comparison == 0) {
            comparison = Long.compare(firstRisk, secondRisk);
        }
        if (comparison == 0) {
            comparison = Long.compare(firstRelief, secondRelief);
        }
        if (comparison == 0) {
            comparison = Long.compare(firstWetness, secondWetness);
        }
        return comparison != 0 ? comparison : Integer.compare(first.ordinal(), second.ordinal());
    }

    /**
     * Edge relief is the largest of the boundary cut, site max relief and outer relief. Fit worst
     * delta is left out.
     */
    private static long witnessedEdgeRelief(final TerrainFinalist finalist) {
        return Math.max(
                finalist.site().maxBoundaryCut(),
                Math.max(finalist.site().maxRelief(), finalist.outerScore()[1]));
    }

    private static int edgePreferenceTier(final TerrainFinalist finalist) {
        // Two or more ocean witnesses put a finalist in the worst tier, whatever its relief; a
        // single ocean witness is tolerated.
        if (finalist.site().oceanCount() + finalist.outerOcean() > 1) {
            return 3;
        }
        // Lower relief gives a better tier: at most 12 gives 0, 13 to 24 gives 1, above 24 gives
        // 2. For example, relief 20 with one ocean witness gives tier 1.
        final long witnessedRelief = witnessedEdgeRelief(finalist);
        if (witnessedRelief <= 12L) {
            return 0;
        }
        if (witnessedRelief <= 24L) {
            return 1;
        }
        return 2;
    }

    /**
     * True only for a full-size shape with no protected overlap at all and the best edge tier.
     */
    private static boolean preferredEdgeFinalist(final TerrainFinalist finalist, final CityShape requestedShape) {
        return finalist.shape().chunks().size() == requestedShape.chunks().size()
                && finalist.site().protectedCount() == 0
                && finalist.outerProtected() == 0
                && edgePreferenceTier(finalist) == 0;
    }

    /**
     * Stricter than the edge preference: the shape must be full size, have no water, wet,
     * protected or hazard witnesses anywhere, and every relief witness must be at most 3.
     */
    private static boolean excellentTerrainFinalist(
            final TerrainFinalist finalist,
            final CityShape shape) {
        final FlatCapitalSiteAssessment.Assessment site = finalist.site();
        return finalist.shape().chunks().size() == shape.chunks().size()
                && site.oceanCount() == 0
                && site.riverCount() == 0
                && site.wetCount() == 0
                && finalist.fit().wetCount() == 0
                && site.protectedCount() == 0
                && finalist.outerProtected() == 0
                && finalist.outerScore()[0] == 0L
                && finalist.outerScore()[2] == 0L
                && site.maxRelief() <= 3
                && finalist.fit().worstDelta() <= 3
                && finalist.outerScore()[1] <= 3L;
    }

    /**
     * Returns null to reject the finalist. That happens when border planning is on but no border
     * width is allowed, when the assembled border area fails, or when assembly throws
     * IllegalArgumentException. Otherwise it returns the planned capital, with the border width
     * when border planning is on.
     */
    private static PlannedCapital assembleTerrainFinalist(
            final List<CityBuildingCandidate> candidates,
            final CapitalAnchor anchor,
            final PlanningIdentity identity,
            final TerrainFinalist finalist,
            final CapitalTerrainSampler terrainSampler,
            final Map<CityChunk, CapitalTerrainSample> evaluatedChunks,
            final long startedNanos,
            final int finalists) {
        // Border-contract planning is switched on by the sampler's capability, not by a parameter.
        // The width check runs before assembly, so costly assembly is skipped for sites that
        // cannot get a border.
        final boolean revision16 = terrainSampler.supportsFlatCapitalBorderContractPlanning();
        final OptionalInt revision16BorderWidth = revision16
                ? revision16BorderWidth(finalist)
                : OptionalInt.empty();
        if (revision16 && revision16BorderWidth.isEmpty()) {
            return null;
        }
        try {
            final AssembledCapital assembled = assembleGatewayPreferredCapitalFromStreetPortfolio(
                    candidates,
                    anchor,
                    identity,
                    finalist.shape(),
                    finalist.centerX(),
                    finalist.centerZ(),
                    finalist.surfaceY(),
                    Math.subtractExact(finalist.surfaceY(), 1),
                    exitPreflight(
                            finalist.scan(),
                            terrainSampler,
                            finalist.centerX(),
                            finalist.centerZ(),
                            anchor.role(),
                            Math.subtractExact(finalist.surfaceY(), 1)));
            final CapitalCity capital = assembled.city();
            // The border is checked against the assembled city, because the halo is built from its
            // final shape, center and ground level.
            if (revision16
                    && !revision16BorderAreaIsAdmissible(
                            capital,
                            revision16BorderWidth.orElseThrow(),
                            identity.worldSeed(),
                            finalist.scan(),
                            terrainSampler,
                            evaluatedChunks)) {
                return null;
            }
            LOGGER.info(
                    "DTC best-of flat capital {} envelope={}x{} lots={} terrain_sites={} exact_finalists={} "
                            + "samples={} site_ms={} center_chunk={},{} anchor_chunk={},{} drift_blocks={} "
                            + "wet_witnesses={} ocean_witnesses={} worst_delta={} boundary_relief={} "
                            + "exterior_relief={} edge_preference_tier={} gateway_certified={}",
                    anchor.id(),
                    finalist.shape().widthChunks(),
                    finalist.shape().depthChunks(),
                    capital.buildings().size(),
                    29,
                    finalists,
                    evaluatedChunks.size(),
                    (System.nanoTime() - startedNanos) / 1_000_000L,
                    finalist.centerX(),
                    finalist.centerZ(),
                    Math.floorDiv(anchor.position().getX(), 16),
                    Math.floorDiv(anchor.position().getZ(), 16),
                    Math.round(16.0D * Math.hypot(finalist.offset().x(), finalist.offset().z())),
                    finalist.site().wetCount() + finalist.outerScore()[2],
                    finalist.site().oceanCount() + finalist.outerOcean(),
                    Math.max(finalist.outerScore()[1],
                            Math.max(finalist.site().maxRelief(), finalist.fit().worstDelta())),
                    finalist.site().maxBoundaryCut(),
                    Math.max(finalist.site().maxRelief(), finalist.outerScore()[1]),
                    edgePreferenceTier(finalist),
                    assembled.exitSelection().certified());
            return revision16
                    ? planned(assembled, revision16BorderWidth.orElseThrow())
                    : planned(assembled);
        } catch (final IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Gives a border width only for a site that passed assessment with no wet, ocean or river
     * witness inside or outside, no outer protected chunk and a recommended radius. Site-level
     * protected count is not checked here.
     */
    private static OptionalInt revision16BorderWidth(final TerrainFinalist finalist) {
        final FlatCapitalSiteAssessment.Assessment site = finalist.site();
        if (site.failure() != FlatCapitalSiteAssessment.Failure.NONE
                || site.wetCount() > 0
                || site.oceanCount() > 0
                || site.riverCount() > 0
                || finalist.fit().wetCount() > 0
                || finalist.outerProtected() > 0
                || finalist.outerOcean() > 0
                || finalist.outerScore()[0] > 0L
                || finalist.outerScore()[2] > 0L
                || site.recommendedRadiusBlocks().isEmpty()) {
            return OptionalInt.empty();
        }
        // The width is at least 32 and at most 64. For example, radius 20 gives 32, radius 48
        // gives 48, and radius 70 gives empty, which rejects the site.
        final int width = Math.max(32, site.recommendedRadiusBlocks().orElseThrow());
        return width <= 64 ? OptionalInt.of(width) : OptionalInt.empty();
    }

    /** Every exterior border chunk must have been scanned, be free of blocking structures and be dry land. */
    private static boolean revision16BorderAreaIsAdmissible(
            final CapitalCity capital,
            final int maximumWidthBlocks,
            final long worldSeed,
            final PotentialStructureConflictProbe.Scan structureScan,
            final CapitalTerrainSampler terrainSampler,
            final Map<CityChunk, CapitalTerrainSample> evaluatedChunks) {
        // The halo is built one block above city ground, with the border width and the world seed,
        // so it is the same for the same city and seed.
        final FlatCapitalProceduralHalo halo = new FlatCapitalProceduralHalo(
                capital.shape(),
                capital.centerChunkX(),
                capital.centerChunkZ(),
                maximumWidthBlocks,
                Math.addExact(capital.cityGroundY(), 1),
                worldSeed,
                capital.id());
        // The contract is captured from the halo's row masks and blend widths, then checked again
        // against the same functions before any exterior chunk is inspected.
        final FlatCapitalBorderContract border = FlatCapitalBorderContract.captureProcedural(
                capital,
                maximumWidthBlocks,
                halo::haloRowMasks,
                halo::localBlendWidthAt);
        border.requireExactProceduralField(halo::haloRowMasks, halo::localBlendWidthAt);
        for (final FlatCapitalBorderContract.ChunkRows exteriorChunk : border.exteriorChunks()) {
            final PotentialStructureConflictProbe.Chunk chunk =
                    new PotentialStructureConflictProbe.Chunk(exteriorChunk.chunkX(), exteriorChunk.chunkZ());
            // A chunk the structure scan never asked about counts as a failure, like one that is
            // blocked, so the scan must already cover the whole border.
            if (!structureScan.requestedChunks().contains(chunk)
                    || structureScan.blocks(exteriorChunk.chunkX(), exteriorChunk.chunkZ())) {
                return false;
            }
            // Terrain goes through the shared map, so chunks already sampled during the offset
            // search are read from there.
            final CapitalTerrainSample terrain = sampleTerrain(
                    terrainSampler,
                    evaluatedChunks,
                    new CityChunk(exteriorChunk.chunkX(), exteriorChunk.chunkZ()));
            // The first chunk that is not dry land rejects the whole border; there is no partial
            // acceptance.
            if (!terrain.isDryLand()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pairs a center offset with a score array and its position in the order it was generated.
     */
    private record TerrainCandidate(CityChunk offset, long[] score, int ordinal) {
    }

    /**
     * One fully evaluated site. outerScore holds the outer-ring hazards at [0], relief at [1] and
     * wetness at [2], as the comparators read them. The ordinal is the final tie-breaker.
     */
    private record TerrainFinalist(
            CityChunk offset,
            int centerX,
            int centerZ,
            int surfaceY,
            CityShape shape,
            PotentialStructureConflictProbe.Scan scan,
            CapitalTerrainFit.Assessment fit,
            FlatCapitalSiteAssessment.Assessment site,
            long[] outerScore,
            int outerProtected,
            int outerOcean,
            int ordinal) {
    }

    /**
     * Builds up to 25 offsets in survey order. First come those whose axes are each 0 or ±16, then
     * any other offset on an 8-chunk grid. If the survey holds every offset from -16 to 16, the
     * result is the full 5x5 grid with those 9 coarse points first.
     */
    private static List<CityChunk> terrainFitCenterOffsets(final List<CityChunk> survey) {
        final List<CityChunk> ordered = new ArrayList<>(25);
        for (final CityChunk offset : survey) {
            if ((offset.x() == 0 || Math.abs(offset.x()) == 16)
                    && (offset.z() == 0 || Math.abs(offset.z()) == 16)) {
                ordered.add(offset);
            }
        }
        final int spacing = 8;
        for (final CityChunk offset : survey) {
            // floorMod keeps negative offsets on the grid: -8 mod 8 is 0, where the % operator
            // would also give 0 but -3 would give -3 instead of 5.
            if (Math.floorMod(offset.x(), spacing) == 0
                    && Math.floorMod(offset.z(), spacing) == 0
                    && !ordered.contains(offset)) {
                ordered.add(offset);
            }
        }
        // The cap applies after both passes, so the first-pass points are never dropped in favour
        // of grid points.
        return List.copyOf(ordered.subList(0, Math.min(25, ordered.size())));
    }

    /**
     * Reorders the grid offsets for a requested shape: offsets with usable centers come first,
     * ranked by water and height, then the best of them are ranked again by full terrain score. If
     * nothing gives enough contrast, the grid order is kept.
     */
    private static List<CityChunk> terrainFitCenterOffsets(
            final List<CityChunk> survey,
            final CityShape requestedShape,
            final int defaultX,
            final int defaultZ,
            final DtcBiomeRole role,
            final PotentialStructureConflictProbe.Scan structureScan,
            final CapitalTerrainSampler terrainSampler,
            final Map<CityChunk, CapitalTerrainSample> evaluatedChunks) {
        final List<CityChunk> fallback = new ArrayList<>(terrainFitCenterOffsets(survey));
        CityChunk contrastDirection = null;
        long contrastRelief = -1L;
        // Only the first offset whose center is unblocked and matches the biome role is used to
        // find the contrast direction; the break below stops after that center.
        for (final CityChunk fallbackOffset : fallback) {
            final int centerX = Math.addExact(defaultX, fallbackOffset.x());
            final int centerZ = Math.addExact(defaultZ, fallbackOffset.z());
            if (structureScan.blocks(centerX, centerZ)) {
                continue;
            }
            final CapitalTerrainSample center = sampleTerrain(
                    terrainSampler,
                    evaluatedChunks,
                    new CityChunk(centerX, centerZ));
            if (!center.matches(role)) {
                continue;
            }
            for (final CityChunk offset : shapeAwareTerrainSurvey(requestedShape)) {
                final CapitalTerrainSample sampled = sampleTerrain(
                        terrainSampler,
                        evaluatedChunks,
                        new CityChunk(
                                Math.addExact(centerX, offset.x()),
                                Math.addExact(centerZ, offset.z())));
                // Contrast is the height difference plus 256 for ground that is not dry land, so
                // any wet neighbour outranks height alone. For example, a 10-block drop onto water
                // scores 266.
                final long relief = Math.abs((long) sampled.surfaceY() - (long) center.surfaceY())
                        + (sampled.isDryLand() ? 0L : 256L);
                if (relief > contrastRelief) {
                    contrastRelief = relief;
                    contrastDirection = offset;
                }
            }
            break;
        }
        // With no usable center, or at most 3 blocks of contrast, the grid order is returned as
        // is.
        if (contrastDirection == null || contrastRelief <= 3L) {
            return List.copyOf(fallback);
        }
        // fallbackOrder keeps the original grid positions, and the sort below falls back on them
        // for ties.
        final Map<CityChunk, Integer> fallbackOrder = new HashMap<>();
        final Map<CityChunk, long[]> legitimacySignals = new HashMap<>();
        for (int index = 0; index < fallback.size(); index++) {
            final CityChunk candidate = fallback.get(index);
            fallbackOrder.put(candidate, index);
            final int centerX = Math.addExact(defaultX, candidate.x());
            final int centerZ = Math.addExact(defaultZ, candidate.z());
            if (structureScan.blocks(centerX, centerZ)) {
                continue;
            }
            final CapitalTerrainSample center = sampleTerrain(
                    terrainSampler,
                    evaluatedChunks,
                    new CityChunk(centerX, centerZ));
            if (!center.matches(role)) {
                continue;
            }
            final CapitalTerrainSample opposite = sampleTerrain(
                    terrainSampler,
                    evaluatedChunks,
                    new CityChunk(
                            Math.addExact(centerX, contrastDirection.x()),
                            Math.addExact(centerZ, contrastDirection.z())));
            // Height signal is the larger distance from 72 of the center and the point in the
            // contrast direction.
            final long absoluteLand = Math.max(
                    Math.abs((long) center.surfaceY() - 72L),
                    Math.abs((long) opposite.surfaceY() - 72L));
            final int waterKind = waterRank(center, opposite);
            // Land tolerance is 0 for at most 3, 1 for at most 20, and 2 otherwise. For example,
            // heights 75 and 90 give absoluteLand 18 and tolerance 1.
            final int landTolerance = absoluteLand <= 3L ? 0 : absoluteLand <= 20L ? 1 : 2;
            legitimacySignals.put(candidate, new long[] {waterKind, landTolerance, absoluteLand});
        }
        // Offsets with signals sort before those without. Among them the order is water rank, then
        // tolerance, and raw height only when tolerance is not 0, so near-level sites keep grid
        // order.
        fallback.sort((Comparator<CityChunk>) (first, second) -> {
            final long[] firstSignal = legitimacySignals.get(first);
            final long[] secondSignal = legitimacySignals.get(second);
            if (firstSignal != null && secondSignal != null) {
                int comparison = Long.compare(firstSignal[0], secondSignal[0]);
                if (comparison != 0) {
                    return comparison;
                }
                comparison = Long.compare(firstSignal[1], secondSignal[1]);
                if (comparison != 0) {
                    return comparison;
                }
                if (firstSignal[1] != 0L) {
                    comparison = Long.compare(firstSignal[2], secondSignal[2]);
                    if (comparison != 0) {
                        return comparison;
                    }
                }
            } else if (firstSignal != null) {
                return -1;
            } else if (secondSignal != null) {
                return 1;
            }
            return Integer.compare(fallbackOrder.get(first), fallbackOrder.get(second));
        });
        // Only the top 8 offsets with signals get a full terrain score, which bounds the sampling
        // work.
        final List<CityChunk> candidates = fallback.stream()
                .filter(legitimacySignals::containsKey)
                .limit(8L)
                .collect(Collectors.toCollection(ArrayList::new));
        final CityChunk defaultOffset = new CityChunk(0, 0);
        // The default offset (0,0) is always scored when it has a signal, so at most 9 offsets are
        // scored.
        if (legitimacySignals.containsKey(defaultOffset) && !candidates.contains(defaultOffset)) {
            candidates.add(defaultOffset);
        }
        final List<CityChunk> shapeAwareSurvey = shapeAwareTerrainSurvey(requestedShape);
        final Map<CityChunk, long[]> finalistScores = new HashMap<>();
        for (final CityChunk candidate : candidates) {
            finalistScores.put(candidate, terrainScore(
                    Math.addExact(defaultX, candidate.x()),
                    Math.addExact(defaultZ, candidate.z()),
                    shapeAwareSurvey,
                    terrainSampler,
                    evaluatedChunks));
        }
        // Rebuilt from the fallback list after its sort, so ties in terrain score keep the signal
        // order rather than the raw grid order.
        final Map<CityChunk, Integer> finalistOrder = new HashMap<>();
        for (int index = 0; index < fallback.size(); index++) {
            finalistOrder.put(fallback.get(index), index);
        }
        candidates.sort((Comparator<CityChunk>) (first, second) -> {
            final int comparison = compareTerrainScores(
                    finalistScores.get(first),
                    finalistScores.get(second));
            return comparison != 0
                    ? comparison
                    : Integer.compare(
                            finalistOrder.get(first),
                            finalistOrder.get(second));
        });
        // The result holds the scored offsets in score order, then every other offset in signal
        // order; no offset is dropped.
        final List<CityChunk> ordered = new ArrayList<>(fallback.size());
        ordered.addAll(candidates);
        for (final CityChunk fallbackOffset : fallback) {
            if (!candidates.contains(fallbackOffset)) {
                ordered.add(fallbackOffset);
            }
        }
        return List.copyOf(ordered);
    }

    /**
     * Rank 2 if either sample is ocean or river, 0 if both are dry land, and 1 otherwise, such as
     * wet ground that is neither.
     */
    private static int waterRank(
            final CapitalTerrainSample first,
            final CapitalTerrainSample second) {
        if (first.hydrology() == CapitalHydrology.OCEAN
                || first.hydrology() == CapitalHydrology.RIVER
                || second.hydrology() == CapitalHydrology.OCEAN
                || second.hydrology() == CapitalHydrology.RIVER) {
            return 2;
        }
        return first.isDryLand() && second.isDryLand() ? 0 : 1;
    }

}
