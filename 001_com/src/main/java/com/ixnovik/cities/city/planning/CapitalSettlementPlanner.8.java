/*
 * Builds capital-city plans: it screens building candidates for capital lots, derives an ordered
 * list of candidate shapes and a padded search rectangle around them, and assembles a city from
 * each street graph in a portfolio until one yields a certified gateway exit. Every assembly
 * checks exits through an ExitPreflight, and the rescue path wraps that preflight so each terrain
 * check draws on a shared GatewayRescueBudget. When no street graph certifies, the first
 * uncertified assembly is still returned and logged, and planning fails only when every graph
 * throws. Footpaths and amenity lots are ordered by ranks taken from the PlanningIdentity, with
 * fixed tie-breaks, so the same inputs always give the same plan.
 */
package com.ixnovik.cities.city.planning;
import com.ixnovik.cities.capital.model.CapitalAnchor;
import com.ixnovik.cities.capital.planning.CapitalTerrainSampler;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.city.model.CitySizeClass;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plans capital settlements: candidate shape portfolios, street-graph assembly
 * with gateway preflight, and the public land uses around footpaths.
 */
public final class CapitalSettlementPlanner {
    private static final Logger LOGGER = LoggerFactory.getLogger(CapitalSettlementPlanner.class);
    /**
     * Result of a planning attempt; the one-argument constructor marks the city uncertified with
     * no border width.
     */
    private record PlannedCapital(CapitalCity city, boolean gatewayCertified, OptionalInt borderMaxWidth) {
        private PlannedCapital(final CapitalCity city) {
            this(city, false, OptionalInt.empty());
        }
    }
    /**
     * Snapshot of one surveyed site: its offset, centre chunk, surface height, chosen shape,
     * structure scan and terrain and site assessments, plus outer scores and an ordinal. The long
     * array is compared by reference in the record's equals, not by content.
     */
    private record TerrainFinalist(CityChunk offset, int centerX, int centerZ, int surfaceY,
                                   CityShape shape, PotentialStructureConflictProbe.Scan scan,
                                   CapitalTerrainFit.Assessment fit,
                                   FlatCapitalSiteAssessment.Assessment site,
                                   long[] outerScore, int outerProtected, int outerOcean, int ordinal) {}
    /** Chosen road exit together with its gateway-certification diagnostics. */
    private record RoadExitSelection(CapitalCity.RoadExit exit, boolean certified, int candidateCount,
                                     int ownershipRejected, int structureRejected, int checkedCandidates,
                                     Map<GatewayTerrainFailure, Integer> terrainFailures,
                                     boolean candidateCapHit) {}
    /** Gateway preflight failure layers; NONE means the exit passed. */
    enum GatewayTerrainFailure {
        /**
         * Failures are grouped by layer (external plane, stencil, gateway body), each split into
         * biome, wet and grade causes, and the stencil and body layers also have an unwritable
         * cause.
         */
        NONE, EXTERNAL_BIOME, EXTERNAL_WET, EXTERNAL_GRADE,
        STENCIL_BIOME, STENCIL_WET, STENCIL_GRADE, STENCIL_UNWRITABLE,
        GATEWAY_BODY_BIOME, GATEWAY_BODY_WET, GATEWAY_BODY_GRADE, GATEWAY_BODY_UNWRITABLE
    }
    /**
     * Buckets catalog category strings into lot pools; a null category makes every accepts call
     * throw NullPointerException.
     */
    private enum CategoryPool {
        RESIDENTIAL {
            // Prefix match, so any category that begins with RESIDENTIAL belongs to this pool.
            @Override boolean accepts(final String category) {
                return category.startsWith("RESIDENTIAL");
            }
        },
        COMMERCIAL {
            @Override boolean accepts(final String category) {
                return category.equals("COMMERCIAL") || category.equals("MEDICAL");
            }
        },
        INDUSTRIAL {
            @Override boolean accepts(final String category) {
                return category.equals("INDUSTRIAL") || category.equals("WAREHOUSE") || category.equals("FARM");
            }
        },
        LANDMARK {
            @Override boolean accepts(final String category) {
                return category.equals("LANDMARK");
            }
        };

        abstract boolean accepts(String category);
    }
    /**
     * Seeds and catalog and policy hashes that identify one plan; it is handed to rank so
     * orderings depend on it.
     */
    private record PlanningIdentity(long worldSeed, long layoutSeed, String catalogRootSha256,
                                    String policyRootSha256, String cityId) {}
    private record Direction(int x, int z) {}
    /**
     * A three-chunk path leading away from a street chunk in one direction, plus the chunk just
     * past its far end.
     */
    private record FootpathCandidate(CityChunk street, Direction direction, List<CityChunk> path,
                                     CityChunk outward) {}
    /**
     * Footpath cells, three parking, three plaza and three park chunks, and the outward chunk past
     * the footpath.
     */
    private record PublicLandUses(Set<CityChunk> footpaths, Set<CityChunk> parking, Set<CityChunk> plazas,
                                  Set<CityChunk> parks, CityChunk outward) {}
    private interface ExitPreflight {
        /**
         * Accepts every exit: structures always clear and terrain always reports NONE.
         */
        ExitPreflight UNRESTRICTED = new ExitPreflight() {
            @Override public boolean structureClear(final CapitalCity.RoadExit exit) { return true; }
            @Override public GatewayTerrainFailure terrainFailure(final CapitalCity.RoadExit exit) {
                return GatewayTerrainFailure.NONE;
            }
        };
        /**
         * Whether no potential structure conflicts with the exit.
         */
        boolean structureClear(CapitalCity.RoadExit exit);

        /**
         * The first failing gateway layer for the exit, or NONE when it passes.
         */
        GatewayTerrainFailure terrainFailure(CapitalCity.RoadExit exit);
    }
    /**
     * Same prefix test as the RESIDENTIAL pool.
     */
    private static boolean residential(final CityBuildingCandidate candidate) {
        return candidate.category().startsWith("RESIDENTIAL");
    }
    /**
     * Chunk area of the footprint; multiplyExact throws ArithmeticException instead of wrapping on
     * overflow.
     */
    private static int footprintChunks(final CityBuildingCandidate candidate) {
        return Math.multiplyExact(candidate.widthChunks(), candidate.depthChunks());
    }
    /**
     * Infill lots must pass the lot-pool rules and must not sit in the WILDERNESS band; a null
     * band passes the equals test.
     */
    static boolean eligibleForCapitalInfill(final CityBuildingCandidate candidate) {
        return infillLotAuthorized(candidate) && !"WILDERNESS".equals(candidate.placementBand());
    }
    /**
     * Required-pool candidates need only ordinary-capital eligibility outside the WILDERNESS band,
     * with no category or trader checks.
     */
    static boolean eligibleForRequiredPool(final CityBuildingCandidate candidate) {
        return eligibleForOrdinaryCapital(candidate) && !"WILDERNESS".equals(candidate.placementBand());
    }
    /** Large lots: at least 48 chunks, at most 8 chunks wide and 7 deep. */
    static boolean eligibleForCapitalLargeLot(final CityBuildingCandidate candidate) {
        // Example: 8 by 6 gives 48 and qualifies, 7 by 7 gives 49 and qualifies, 6 by 8 fails on
        // depth, 8 by 5 gives 40 and fails.
        final int footprint = Math.multiplyExact(candidate.widthChunks(), candidate.depthChunks());
        return candidate.allowedInCapital() && footprint >= 48 && candidate.widthChunks() <= 8
                && candidate.depthChunks() <= 7;
    }
    /** Ordinary or large-lot candidates without trader metadata whose category belongs to a lot pool. */
    static boolean infillLotAuthorized(final CityBuildingCandidate candidate) {
        // Residential is tested through the helper; the other three pools go through CategoryPool,
        // so a category outside every pool is refused even when size eligibility holds.
        return (eligibleForOrdinaryCapital(candidate) || eligibleForCapitalLargeLot(candidate))
                && candidate.traderMetadata().isEmpty()
                && (residential(candidate) || CategoryPool.COMMERCIAL.accepts(candidate.category())
                || CategoryPool.INDUSTRIAL.accepts(candidate.category())
                || CategoryPool.LANDMARK.accepts(candidate.category()));
    }

    /**
     * Convenience overload that fixes the city ground height at 71.
     */
    private static CapitalCity assembleCapitalFromStreetPortfolio(
            final List<CityBuildingCandidate> candidates, final CapitalAnchor anchor,
            final PlanningIdentity identity, final CityShape baseShape,
            final int centerX, final int centerZ, final int surfaceY, final ExitPreflight exitPreflight) {
        return nominalCityFromStreetPortfolio(candidates, anchor, identity, baseShape, centerX, centerZ, surfaceY, 71, exitPreflight);
    }

    /**
     * Overload with an explicit ground height; the rescue path passes the surface height minus one
     * here.
     */
    private static CapitalCity assembleCapitalFromStreetPortfolio(
            final List<CityBuildingCandidate> candidates, final CapitalAnchor anchor,
            final PlanningIdentity identity, final CityShape baseShape,
            final int centerX, final int centerZ, final int surfaceY,
            final int cityGroundY, final ExitPreflight exitPreflight) {
        return nominalCityFromStreetPortfolio(candidates, anchor, identity, baseShape, centerX, centerZ, surfaceY,
                cityGroundY, exitPreflight);
    }

    /**
     * Returns the gateway-preferred assembly's city whether or not its exit is certified; the only
     * difference an uncertified exit makes is the warning.
     */
    private static CapitalCity nominalCityFromStreetPortfolio(
            final List<CityBuildingCandidate> candidates, final CapitalAnchor anchor,
            final PlanningIdentity identity, final CityShape baseShape,
            final int centerX, final int centerZ, final int surfaceY,
            final int cityGroundY, final ExitPreflight exitPreflight) {
        final AssembledCapital nominal = assembleGatewayPreferredCapitalFromStreetPortfolio(
                candidates, anchor, identity, baseShape, centerX, centerZ, surfaceY, cityGroundY, exitPreflight);
        // The RoadExit is still read from an uncertified selection, so the selection always
        // carries a nominal exit.
        if (!nominal.exitSelection().certified()) {
            final CapitalCity.RoadExit exit = nominal.exitSelection().exit();
            // Without a certified gateway the city is still returned; the nominal exit is only logged.
            LOGGER.warn("UNPUBLISHABLE_FLAT_EXIT city_id={} center_chunk={},{} nominal_street={},{} direction={} reason=no_certified_gateway_in_bounded_street_portfolio city_remains_playable=true road_connected=false",
                    identity.cityId(), centerX, centerZ, exit.streetChunk().x(), exit.streetChunk().z(),
                    exit.outwardDirection());
        }
        return nominal.city();
    }

    /**
     * Walks the street-graph portfolio in order and returns the first assembly whose exit is
     * certified, else the first uncertified one; it throws only when every graph throws
     * IllegalArgumentException.
     */
    private static AssembledCapital assembleGatewayPreferredCapitalFromStreetPortfolio(
            final List<CityBuildingCandidate> candidates, final CapitalAnchor anchor,
            final PlanningIdentity identity, final CityShape baseShape,
            final int centerX, final int centerZ, final int surfaceY,
            final int cityGroundY, final ExitPreflight exitPreflight) {
        // Kept so the final exception can carry the last rejection as its cause.
        IllegalArgumentException lastFailure = null;
        AssembledCapital firstUncertified = null;
        int topologiesAssembled = 0;
        int totalCheckedCandidates = 0;
        // Portfolio order decides which graph wins, so the first certified graph in the list
        // always beats later ones.
        for (final Set<CityChunk> streetChunks : streetGraphPortfolio(baseShape, identity)) {
            try {
                // Each assembly may check at most 32 gateway candidates.
                final AssembledCapital planned = assembleCapital(candidates, anchor, identity, baseShape,
                        streetChunks, centerX, centerZ, surfaceY, cityGroundY, exitPreflight, 32);
                topologiesAssembled++;
                totalCheckedCandidates += planned.exitSelection().checkedCandidates();
                if (!planned.exitSelection().certified()) {
                    // Keep the first uncertified assembly as the fallback result.
                    firstUncertified = firstUncertified == null ? planned : firstUncertified;
                    continue;
                }
                // Logged only when an earlier graph was uncertified, so the message marks a
                // certification found on a later graph.
                if (firstUncertified != null) {
                    LOGGER.info("DTC flat capital {} found a certified gateway in the existing street fallback checked_gateway_candidates={} assembled_topologies={}",
                            identity.cityId(), totalCheckedCandidates, topologiesAssembled);
                }
                return planned;
            } catch (final IllegalArgumentException exception) {
                lastFailure = exception;
                LOGGER.info("DTC capital {} assembly rejected streets={} reason={}",
                        identity.cityId(), streetChunks.size(), exception.getMessage());
            }
        }
        // Reached when no graph certified; falls back to the first uncertified assembly and logs
        // its diagnostics.
        if (firstUncertified != null) {
            final RoadExitSelection selected = firstUncertified.exitSelection();
            LOGGER.debug("UNCERTIFIED_FLAT_EXIT_CANDIDATE city_id={} nominal_street={},{} direction={} reason=no_certified_3_7_3_y71_external_plane candidate_count={} ownership_rejected={} structure_rejected={} checked_candidates={} preflight_failures={} candidate_cap_hit={} assembled_topologies={} total_checked_candidates={} site_candidate_playable=true gateway_certified=false",
                    identity.cityId(), selected.exit().streetChunk().x(), selected.exit().streetChunk().z(),
                    selected.exit().outwardDirection(),
                    selected.candidateCount(), selected.ownershipRejected(), selected.structureRejected(),
                    selected.checkedCandidates(), selected.terrainFailures(), selected.candidateCapHit(),
                    topologiesAssembled, totalCheckedCandidates);
            return firstUncertified;
        }
        // Every graph threw, so there is no city to return.
        throw new IllegalArgumentException("Capital cannot be assembled with its bounded street-topology portfolio",
                lastFailure);
    }

    /**
     * A city together with the exit selection made while building it.
     */
    private record AssembledCapital(CapitalCity city, RoadExitSelection exitSelection) {}

    /** Caps gateway rescue preflight checks: 64 in total, at most 32 per assembly. */
    static final class GatewayRescueBudget {
        /**
         * Total preflight checks still allowed across all rescue assemblies.
         */
        private int remaining = 64;
        private int checked;

        /**
         * Example: at 64 remaining this gives 32; after 40 are consumed it gives 24; at 0 it stops
         * the rescue loop.
         */
        int allowance() { return Math.min(32, remaining); }

        /**
         * Refuses negative counts and any count above what remains, throwing
         * IllegalStateException, which the rescue loop does not catch.
         */
        void consume(final int count) {
            if (count < 0 || count > remaining) {
                throw new IllegalStateException("Gateway rescue exceeded its preflight budget");
            }
            remaining -= count;
            checked += count;
        }
    }

    /** Limits gateway rescue to 6 site surveys and 3 admissible sites. */
    static final class GatewayRescueSiteBudget {
        /**
         * Counters only grow; nothing resets them.
         */
        private int surveys;
        private int admissible;

        /**
         * Example: after 6 surveys, or once 3 sites are admissible, no further survey is allowed.
         */
        boolean maySurvey() { return surveys < 6 && admissible < 3; }

        int recordSurvey() {
            if (!maySurvey()) throw new IllegalStateException("Gateway site budget exhausted");
            return ++surveys;
        }

        /**
         * Each admissible site must match an earlier survey, so admissible never exceeds surveys
         * and never passes 3.
         */
        void recordAdmissible() {
            if (admissible >= surveys || admissible == 3) {
                throw new IllegalStateException("Gateway admissible site budget exceeded");
            }
            admissible++;
        }

        int surveys() { return surveys; }

        int admissible() { return admissible; }
    }

    /** Retries the street graphs of the gateway rescue portfolio under a shared preflight budget. */
    private static PlannedCapital assembleGatewayRescue(
            final List<CityBuildingCandidate> candidates, final CapitalAnchor anchor,
            final PlanningIdentity identity, final TerrainFinalist finalist,
            final CapitalTerrainSampler sampler, final GatewayRescueBudget budget,
            final boolean skipPrimaryGraph) {
        // Built only so its size tells how many leading rescue-portfolio graphs to skip.
        final List<Set<CityChunk>> primary = streetGraphPortfolio(finalist.shape(), identity);
        // The preflight works one block below the surface, the same height later passed as city
        // ground.
        final ExitPreflight base = exitPreflight(finalist.scan(), sampler, finalist.centerX(), finalist.centerZ(),
                anchor.role(), Math.subtractExact(finalist.surfaceY(), 1));
        final List<Set<CityChunk>> portfolio = gatewayRescueStreetGraphPortfolio(finalist.shape(), identity,
                primary, base, sampler, anchor.role(), finalist.centerX(), finalist.centerZ(),
                Math.subtractExact(finalist.surfaceY(), 1));
        // Delegates to the base preflight but charges one budget unit per terrain check, so every
        // terrain test counts against the shared limit while structure checks stay free.
        final ExitPreflight preflight = new ExitPreflight() {
            @Override public boolean structureClear(final CapitalCity.RoadExit exit) {
                return base.structureClear(exit);
            }

            // Consume runs before the check, so a check that would go over budget throws before
            // any terrain is read.
            @Override public GatewayTerrainFailure terrainFailure(final CapitalCity.RoadExit exit) {
                budget.consume(1);
                return base.terrainFailure(exit);
            }
        };
        // With skipPrimaryGraph the loop starts after the first primary.size() entries; it also
        // stops as soon as the budget allowance reaches zero.
        for (int graph = skipPrimaryGraph ? primary.size() : 0;
             graph < portfolio.size() && budget.allowance() > 0; graph++) {
            try {
                // The per-assembly candidate cap is the current allowance, at most 32 and never
                // more than what remains.
                final AssembledCapital planned = assembleCapital(candidates, anchor, identity,
                        finalist.shape(), portfolio.get(graph), finalist.centerX(), finalist.centerZ(),
                        finalist.surfaceY(), Math.subtractExact(finalist.surfaceY(), 1), preflight,
                        budget.allowance());
                if (planned.exitSelection().certified()) {
                    LOGGER.info("DTC flat capital {} certified by bounded gateway rescue center_chunk={},{} graph_index={} checked_extra={}",
                            anchor.id(), finalist.centerX(), finalist.centerZ(), graph, budget.checked);
                    // Only a certified assembly ends the rescue; uncertified ones are dropped and
                    // the next graph is tried.
                    return planned(planned);
                }
            } catch (final IllegalArgumentException ignored) {
                // Try the next street graph.
            }
        }
        // Null signals that no graph in the rescue portfolio certified within the budget.
        return null;
    }

    /**
     * Picks the first footpath, in ranked order, that has at least nine accessible amenity lots,
     * and splits the first nine into parking, plazas and parks.
     */
    private static PublicLandUses publicLandUses(
            final PlanningIdentity identity, final CityShape shape,
            final Set<CityChunk> streetChunks, final Set<CityChunk> lotChunks) {
        final List<FootpathCandidate> footpaths = new ArrayList<>();
        // The four axis directions; every street chunk is tried in each of them.
        final List<Direction> directions = List.of(
                new Direction(1, 0), new Direction(0, 1), new Direction(-1, 0), new Direction(0, -1));
        // Example: street (0,0) going (1,0) gives path (1,0), (2,0), (3,0), far end (3,0) and
        // outward chunk (4,0).
        for (final CityChunk street : streetChunks) {
            for (final Direction direction : directions) {
                final List<CityChunk> path = new ArrayList<>(3);
                for (int i = 1; i <= 3; i++) {
                    path.add(new CityChunk(street.x() + direction.x() * i,
                            street.z() + direction.z() * i));
                }
                final CityChunk far = path.getLast();
                final CityChunk outward = new CityChunk(far.x() + direction.x(),
                        far.z() + direction.z());
                // The whole path must be lot chunks, the far end must touch no other street or
                // path cell, and the outward chunk must either leave the shape or be a lot.
                if (lotChunks.containsAll(path)
                        && isSoleFootpathNeighbor(far, path, streetChunks)
                        && (!shape.chunks().contains(outward) || lotChunks.contains(outward))) {
                    footpaths.add(new FootpathCandidate(street, direction, List.copyOf(path), outward));
                }
            }
        }
        // Primary key is the identity-seeded rank for the direction and street; ties fall back to
        // street order and then the direction components, so the order is fixed.
        footpaths.sort(Comparator.comparingInt((final FootpathCandidate path) -> rank(identity,
                        "footpath:" + path.direction().x() + ":" + path.direction().z(),
                        path.street().x(), path.street().z()))
                .thenComparing(FootpathCandidate::street)
                .thenComparingInt(path -> path.direction().x())
                .thenComparingInt(path -> path.direction().z()));

        // Footpaths are tried in rank order; the first with enough amenities is used even if a
        // later one has more.
        for (final FootpathCandidate footpath : footpaths) {
            final Set<CityChunk> footpathSet = Set.copyOf(footpath.path());
            // Lots next to a street or to this footpath count as accessible.
            final Set<CityChunk> approachable = new HashSet<>(streetChunks);
            approachable.addAll(footpathSet);
            // Candidates exclude the footpath cells and the outward chunk, and are ordered by an
            // identity-seeded rank with chunk order as the tie-break.
            final List<CityChunk> amenities = lotChunks.stream()
                    .filter(chunk -> !footpathSet.contains(chunk))
                    .filter(chunk -> !chunk.equals(footpath.outward()))
                    .filter(chunk -> adjacentTo(approachable, chunk))
                    .sorted(Comparator.comparingInt((CityChunk chunk) -> rank(identity,
                                    "amenity", chunk.x(), chunk.z()))
                            .thenComparing(CityChunk::compareTo))
                    .toList();
            // Example: with 12 accessible lots, positions 0 to 2 become parking, 3 to 5 plazas, 6
            // to 8 parks, and the rest stay as lots.
            if (amenities.size() >= 9) {
                return new PublicLandUses(footpathSet,
                        Set.copyOf(amenities.subList(0, 3)),
                        Set.copyOf(amenities.subList(3, 6)),
                        Set.copyOf(amenities.subList(6, 9)),
                        footpath.outward());
            }
        }
        // Reached when no candidate footpath exists or none has nine accessible lots; callers
        // catch IllegalArgumentException to move to another street graph.
        throw new IllegalArgumentException("Capital has no connected three-cell footpath with nine accessible amenities");
    }

    /** True when the far end touches exactly one street or path cell and that cell lies on the path. */
    private static boolean isSoleFootpathNeighbor(
            final CityChunk far, final List<CityChunk> path, final Set<CityChunk> streetChunks) {
        // Counts neighbours that are street or path cells and remembers the last one found.
        int neighbors = 0;
        CityChunk perpendicular = null;
        for (final CityChunk neighbor : orderedNeighbors(far)) {
            if (streetChunks.contains(neighbor) || path.contains(neighbor)) {
                neighbors++;
                perpendicular = neighbor;
            }
        }
        // With exactly one such neighbour, it must be a path cell, which rules out a far end
        // sitting against a street.
        return neighbors == 1 && path.contains(perpendicular);
    }

    private static PotentialStructureConflictProbe.Rectangle searchRectangle(
            final int centerX, final int centerZ, final List<CityShape> shapes) {
        // Null throws NullPointerException with the given message; the copy is then checked for
        // emptiness.
        final List<CityShape> portfolio = List.copyOf(Objects.requireNonNull(shapes, "capital shape portfolio"));
        if (portfolio.isEmpty()) {
            throw new IllegalArgumentException("Capital shape portfolio is empty");
        }
        // Bounds of all portfolio shapes, padded by 17 chunks on every side.
        final int minX = portfolio.stream().flatMap(shape -> shape.chunks().stream())
                .mapToInt(CityChunk::x).min().orElseThrow();
        final int maxX = portfolio.stream().flatMap(shape -> shape.chunks().stream())
                .mapToInt(CityChunk::x).max().orElseThrow();
        final int minZ = portfolio.stream().flatMap(shape -> shape.chunks().stream())
                .mapToInt(CityChunk::z).min().orElseThrow();
        final int maxZ = portfolio.stream().flatMap(shape -> shape.chunks().stream())
                .mapToInt(CityChunk::z).max().orElseThrow();
        // Example: shapes spanning x -5 to 5 and z -4 to 6 around centre (100, 200) give a
        // rectangle from (78, 179) to (122, 223).
        return new PotentialStructureConflictProbe.Rectangle(
                Math.addExact(centerX, Math.subtractExact(minX, 17)),
                Math.addExact(centerZ, Math.subtractExact(minZ, 17)),
                Math.addExact(centerX, Math.addExact(maxX, 17)),
                Math.addExact(centerZ, Math.addExact(maxZ, 17)));
    }

    /**
     * Candidate capital shapes: the minimum and 33-chunk compact trims, the base shape, then the
     * base shape grown one neighbour layer at a time inside the centered maximum square.
     */
    private static List<CityShape> capitalShapePortfolio(final CityShape baseShape,
                                                         final CityLayoutPolicy layoutPolicy) {
        final CityShape base = Objects.requireNonNull(baseShape, "capital base shape");
        final CitySizeRule rule = Objects.requireNonNull(layoutPolicy, "city layout policy")
                .rule(CitySizeClass.CAPITAL);
        // Centres the maximum square on zero; for a maximum of 9 it runs from -4 to 4, and for 10
        // from -5 to 4.
        final int origin = -Math.floorDiv(rule.maximumChunks(), 2);
        final int maximum = Math.addExact(origin, rule.maximumChunks() - 1);
        final int end = maximum;
        final List<CityShape> shapes = new ArrayList<>();
        // Trim to the rule's minimum edge; a trim that breaks the rule comes back as the base
        // shape itself.
        final CityShape minimumShape = compactCapitalShape(
                base, rule, rule.minimumChunks());
        final CityShape compactShape = compactCapitalShape(base, rule, 33);
        shapes.add(minimumShape);
        // Duplicates are skipped so the compact trim and the base shape appear only when they
        // differ from the shape before them.
        if (!compactShape.equals(minimumShape)) shapes.add(compactShape);
        if (!compactShape.equals(base)) shapes.add(base);
        // Insertion order is kept so each grown layer, and the shape built from it, comes out the
        // same on every run.
        Set<CityChunk> grown = new LinkedHashSet<>(base.chunks());
        // Bounded by the maximum edge so growth cannot run without end, even if the shape never
        // reaches the full square.
        for (int side = 0; side < rule.maximumChunks(); side++) {
            final Set<CityChunk> next = new LinkedHashSet<>(grown);
            for (final CityChunk chunk : grown) {
                for (final CityChunk neighbour : orderedNeighbors(chunk)) {
                    if (neighbour.x() >= origin && neighbour.x() <= end
                            && neighbour.z() >= origin && neighbour.z() <= end) {
                        next.add(neighbour);
                    }
                }
            }
            // No neighbour inside the square was added, so further layers would repeat this one.
            if (next.equals(grown)) break;
            grown = next;
            // Bounding-box extents of the grown layer give the width and depth passed to
            // CityShape.
            final int minX = grown.stream().mapToInt(CityChunk::x).min().orElseThrow();
            final int maxX = grown.stream().mapToInt(CityChunk::x).max().orElseThrow();
            final int minZ = grown.stream().mapToInt(CityChunk::z).min().orElseThrow();
            final int maxZ = grown.stream().mapToInt(CityChunk::z).max().orElseThrow();
            final int width = Math.addExact(Math.subtractExact(maxX, minX), 1);
            final int depth = Math.addExact(Math.subtractExact(maxZ, minZ), 1);
            try {
                // Each accepted layer is one larger candidate shape in the portfolio.
                shapes.add(new CityShape(CitySizeClass.CAPITAL, width, depth, grown));
            } catch (final IllegalArgumentException ignored) {
                // Layers that CityShape rejects are skipped.
            }
            // Stops once the layer spans the whole maximum square in both directions.
            if (width == rule.maximumChunks() && depth == rule.maximumChunks()) break;
        }
        // The returned list cannot be modified.
        return List.copyOf(shapes);
    }

    /**
     * Trims the base shape to a centered square whose edge is clamped to the size rule. A trim
     * that fills its bounding box loses its four corners; a trim outside the rule yields the base shape.
     */
    private static CityShape compactCapitalShape(final CityShape baseShape, final CitySizeRule rule, final int edge) {
        // Example: with a rule of 5 to 41, an edge of 33 stays 33 and the square runs from -16 to
        // 16; an edge of 50 would clamp to 41.
        final int clamped = Math.max(rule.minimumChunks(), Math.min(edge, rule.maximumChunks()));
        final int minimum = -Math.floorDiv(clamped, 2);
        final int maximum = Math.addExact(minimum, clamped - 1);
        // Keeps base-shape chunks inside the square in their original order; if none fall inside,
        // the width calculation below throws NoSuchElementException.
        final Set<CityChunk> chunks = baseShape.chunks().stream()
                .filter(chunk -> chunk.x() >= minimum && chunk.x() <= maximum
                        && chunk.z() >= minimum && chunk.z() <= maximum)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // Width and depth come from the trimmed chunks, not from the square, so a base shape
        // narrower than the square keeps its own extent.
        final int width = Math.addExact(chunks.stream().mapToInt(CityChunk::x).max().orElseThrow()
                - chunks.stream().mapToInt(CityChunk::x).min().orElseThrow(), 1);
        final int depth = Math.addExact(chunks.stream().mapToInt(CityChunk::z).max().orElseThrow()
                - chunks.stream().mapToInt(CityChunk::z).min().orElseThrow(), 1);
        // Any extent outside the size rule falls back to the untrimmed base shape.
        if (!rule.contains(width) || !rule.contains(depth)) {
            return baseShape;
        }
        // Example: a full 33 by 33 trim holds 1089 chunks and loses its four corners, leaving
        // 1085; a trim already missing cells keeps its corners.
        if (chunks.size() == (long) width * depth) {
            final int minimumX = chunks.stream().mapToInt(CityChunk::x).min().orElseThrow();
            final int maximumX = chunks.stream().mapToInt(CityChunk::x).max().orElseThrow();
            final int minimumZ = chunks.stream().mapToInt(CityChunk::z).min().orElseThrow();
            final int maximumZ = chunks.stream().mapToInt(CityChunk::z).max().orElseThrow();
            chunks.remove(new CityChunk(minimumX, minimumZ));
            chunks.remove(new CityChunk(minimumX, maximumZ));
            chunks.remove(new CityChunk(maximumX, minimumZ));
            chunks.remove(new CityChunk(maximumX, maximumZ));
        }
        // Width and depth are still those of the bounding box, since removing only the corners
        // leaves every row and column in use.
        return new CityShape(CitySizeClass.CAPITAL, width, depth, chunks);
    }

}
