/*
 * Defines the frozen result of coarse layout selection for a terraced city and the internal
 * records that the placement search works with. A Result takes the planning basis, catalog demand
 * receipt, coarse survey, ranked candidates, work counters and rejection tallies. It checks that
 * ranks run 1, 2, 3 with no gaps and that all in-city primary-trader candidates come before the
 * external ones. It also checks that each of these two domains stays within the pinned beam width
 * and that every candidate binds the same core read footprint. Only then does it fold everything
 * into one SHA-256 root through a family of hash overloads. Each overload writes labelled fields
 * in a fixed order, so the same inputs always give the same root.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.materialization.TerracedFootprintReadEnvelope;
import com.ixnovik.cities.city.terrace.model.TerracedCatalogDemandReceipt;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import com.ixnovik.cities.city.terrain.TerrainOptimizationPolicy;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Deterministic coarse placement for the terraced city.
 *
 * <p>Results of this stage are provisional and non-authorizing.</p>
 */
public final class TerracedCoarseLayoutSolver {

    /**
     * Fixed labels: every Result reports COARSE_LAYOUT_SELECTION and PROVISIONAL_NON_AUTHORIZING,
     * with no other values defined.
     */
    public enum Stage { COARSE_LAYOUT_SELECTION }
    public enum Status { PROVISIONAL_NON_AUTHORIZING }

    /** Public space portion of a finished coarse layout. */
    public record PublicSpacePad(
            String id,
            String minimumId,
            TerracedCityRequirementSet.PublicSpaceKind kind,
            BlockRect bounds,
            int surfaceY,
            int accessX,
            int accessZ
    ) {
        /**
         * Kind and bounds are null-checked first because the access check reads bounds. The access
         * point must fall inside the half-open rectangle: with minX 0 and maxXExclusive 8, accessX
         * 0 through 7 passes and 8 is rejected.
         */
        public PublicSpacePad {
            Objects.requireNonNull(kind, "public-space kind");
            Objects.requireNonNull(bounds, "public-space bounds");
            require(accessX >= bounds.minX() && accessX < bounds.maxXExclusive()
                    && accessZ >= bounds.minZ() && accessZ < bounds.maxZExclusive(),
                    "Public-space access escapes its pad");
        }
    }

    /** Work counters retained with the final result. */
    public record WorkCounters(
            long originsEnumerated,
            long terrainEvaluations,
            long terrainCellVisits,
            long publicCityExitRefinementProbes,
            long overlapChecks,
            long beamStatesGenerated,
            long beamStatesPruned,
            long preliminaryNetworkBuilds,
            long preliminaryNetworkCacheHits
    ) {
        /**
         * A single negative counter rejects the whole record, so every count that reaches the
         * digest is zero or more.
         */
        public WorkCounters {
            require(originsEnumerated >= 0L && terrainEvaluations >= 0L && terrainCellVisits >= 0L
                            && publicCityExitRefinementProbes >= 0L && overlapChecks >= 0L
                            && beamStatesGenerated >= 0L && beamStatesPruned >= 0L
                            && preliminaryNetworkBuilds >= 0L && preliminaryNetworkCacheHits >= 0L,
                    "Coarse work counters cannot be negative");
        }
    }

    /**
     * Carries a lot's access point and facing, plus an optional primary road frontage that takes
     * precedence when present.
     */
    private record PadAccess(int x, int z, CityBuildingMetadataAdapter.Direction facing, PrimaryRoadFrontage primaryRoadFrontage) {
        /**
         * With a null frontage the pad's own x, z and facing feed lotRoadAccessAnchor. Otherwise
         * the frontage's x, z and side replace all three, while bounds, surface height and
         * clearance stay the same in both paths.
         */
        private RoadAccessAnchor roadAccessAnchor(BlockRect bounds, int surfaceY, int horizontalClearance) {
            return primaryRoadFrontage == null
                    ? lotRoadAccessAnchor(bounds, surfaceY, x, z, facing, horizontalClearance)
                    : lotRoadAccessAnchor(bounds, surfaceY, primaryRoadFrontage.x(), primaryRoadFrontage.z(),
                    primaryRoadFrontage.side(), horizontalClearance);
        }
    }

    /** Ranked coarse candidates together with the inputs they were derived from. */
    public static final class Result {
        private final TerracedCityPlanningBasis planningBasis;
        private final TerracedCatalogDemandReceipt catalogDemandReceipt;
        private final CoarseSurfaceSurveyor.Result coarseSurvey;
        /**
         * Unmodifiable and ordered by rank; index 0 is the selected candidate.
         */
        private final List<Receipt> rankedCandidates;
        private final WorkCounters workCounters;
        /**
         * Key-ordered rejection tallies, iterated in that order when hashing.
         */
        private final NavigableMap<RejectionReason, Long> rejectionCounts;
        /**
         * Computed once, at the end of construction, after every invariant holds.
         */
        private final String rootSha256;

        private Result(
                TerracedCityPlanningBasis planningBasis,
                TerracedCatalogDemandReceipt catalogDemandReceipt,
                CoarseSurfaceSurveyor.Result coarseSurvey,
                List<Receipt> candidates,
                WorkCounters workCounters,
                NavigableMap<RejectionReason, Long> rejections
        ) {
            this.planningBasis = planningBasis;
            this.catalogDemandReceipt = catalogDemandReceipt;
            this.coarseSurvey = coarseSurvey;
            // List.copyOf makes an unmodifiable snapshot, so later changes to the caller's list
            // cannot reorder candidates after the ranks and root are checked. It also throws on
            // null elements.
            this.rankedCandidates = List.copyOf(candidates);
            this.workCounters = workCounters;
            // Copying into a new TreeMap fixes the iteration order by key whatever map the caller
            // passed in. This keeps the rejection part of the digest deterministic.
            this.rejectionCounts = Collections.unmodifiableNavigableMap(new TreeMap<>(rejections));
            // At least one candidate is required because selected(), coreReadFootprint() and the
            // footprint check below all read the first element.
            require(!rankedCandidates.isEmpty(), "Coarse result has no ranked candidate");
            TerrainOptimizationPolicy.Limits limits = planningBasis.terrainOptimizationPolicy().limits();
            // This is the overall cap from the policy limits; the per-domain caps are checked
            // after the loop has counted each domain.
            require(rankedCandidates.size() <= maximumCompleteCandidates(limits),
                    "Coarse result exceeds the two placement-domain beams");
            int internalCount = 0;
            int externalCount = 0;
            for (int index = 0; index < rankedCandidates.size(); index++) {
                Receipt receipt = rankedCandidates.get(index);
                // Rank must equal the list position plus one: the third element must carry rank 3,
                // so gaps, duplicates and a zero rank all fail.
                require(receipt.rank() == index + 1, "Coarse candidate ranks are not consecutive");
                // Candidates with an in-city primary trader must all rank ahead of the external ones.
                if (receipt.primaryTrader().insideCity()) {
                    // Once any external candidate has been seen, a later internal one fails. For
                    // example, internal, external, internal is rejected at index 2.
                    require(externalCount == 0, "Internal coarse candidate follows the external domain");
                    internalCount++;
                } else {
                    externalCount++;
                }
            }
            // Each domain is capped on its own. With beamWidth 4 the list may hold up to 4
            // internal plus 4 external candidates, but 5 internal fails even when no external
            // candidate is present.
            require(internalCount <= limits.beamWidth() && externalCount <= limits.beamWidth(),
                    "Coarse placement domain exceeds its pinned beam width");
            // Taken from the first candidate and possibly empty. Optional.equals makes two empties
            // match, so either all candidates lack a footprint or all share the same footprint
            // root.
            Optional<String> footprintRoot = rankedCandidates.getFirst().coreReadFootprint()
                    .map(TerracedFootprintReadEnvelope::rootSha256);
            require(rankedCandidates.stream()
                            .allMatch(candidate -> candidate.coreReadFootprint()
                                    .map(TerracedFootprintReadEnvelope::rootSha256).equals(footprintRoot)),
                    "Ranked coarse candidates have different core read footprint bindings");
            // Must stay last: root() reads every field set above and should only hash a result
            // that passed all checks.
            this.rootSha256 = root();
        }

        public TerracedCityPlanningBasis planningBasis() { return planningBasis; }
        public TerracedCatalogDemandReceipt catalogDemandReceipt() { return catalogDemandReceipt; }
        public CoarseSurfaceSurveyor.Result coarseSurvey() { return coarseSurvey; }
        public List<Receipt> rankedCandidates() { return rankedCandidates; }
        /**
         * Rank 1, which is the first internal candidate whenever any exist, because of the
         * ordering rule in the constructor.
         */
        public Receipt selected() { return rankedCandidates.getFirst(); }

        public Optional<TerracedFootprintReadEnvelope> coreReadFootprint() {
            return selected().coreReadFootprint();
        }

        public WorkCounters workCounters() { return workCounters; }
        public NavigableMap<RejectionReason, Long> rejectionCounts() { return rejectionCounts; }
        public String rootSha256() { return rootSha256; }
        /**
         * Returns the same value as rootSha256(); there is no separate canonical computation.
         */
        public String canonicalRootSha256() { return rootSha256; }
        public Stage stage() { return Stage.COARSE_LAYOUT_SELECTION; }
        public Status status() { return Status.PROVISIONAL_NON_AUTHORIZING; }
        /**
         * Both flags are hard-coded false, matching the provisional status.
         */
        public boolean runtimeEligible() { return false; }
        public boolean authorizesMaterialization() { return false; }

        /**
         * The digest starts with the schema label and revision, then the roots of the three inputs
         * and the candidate count, then each candidate root in rank order. Counters come next,
         * then the rejection count followed by each reason/count pair. Writing each count before
         * its list keeps list boundaries unambiguous, so different splits of the same values hash
         * differently. Changing any label, value or order changes the root.
         */
        private String root() {
            var digest = SourceDescriptor.sha256();
            put(digest, "schema", "dtc-cities:terraced-coarse-layout-result:v14");
            put(digest, "revision", 14);
            put(digest, "basis_root_sha256", planningBasis.rootSha256());
            put(digest, "catalog_demand_root_sha256", catalogDemandReceipt.rootSha256());
            put(digest, "coarse_survey_root_sha256", coarseSurvey.rootSha256());
            put(digest, "ranked_candidate_count", rankedCandidates.size());
            for (var receipt : rankedCandidates) put(digest, "ranked_candidate_root_sha256", receipt.rootSha256());
            hash(digest, workCounters);
            put(digest, "rejection_reason_count", rejectionCounts.size());
            rejectionCounts.forEach((reason, count) -> {
                put(digest, "rejection_reason", reason.name());
                put(digest, "rejection_count", count.longValue());
            });
            return finish(digest);
        }
    }

    /**
     * Writes every building pad field under its own label in a fixed order. The two booleans
     * become 1 or 0, and the rotation, facing and frontage side are written by enum name.
     * Reordering or renaming any put changes every pad-bearing root.
     */
    private static void hash(MessageDigest digest, BuildingPad pad) {
        put(digest, "building_pad_id", pad.id());
        put(digest, "building_demand_id", pad.demandId());
        put(digest, "building_zone_pool_id", pad.zonePoolId());
        put(digest, "building_id", pad.buildingId());
        put(digest, "multibuilding_id", pad.multibuildingId());
        put(digest, "catalog_building_evidence_root_sha256", pad.catalogBuildingEvidenceRootSha256());
        put(digest, "building_rotation", pad.rotation().name());
        put(digest, "building_width_tiles", pad.widthTiles());
        put(digest, "building_depth_tiles", pad.depthTiles());
        hash(digest, "building_bounds", pad.bounds());
        put(digest, "building_surface_y", pad.surfaceY());
        put(digest, "building_access_x", pad.accessX());
        put(digest, "building_access_z", pad.accessZ());
        put(digest, "building_access_facing", pad.accessFacing().name());
        put(digest, "building_primary_road_frontage_id", pad.primaryRoadFrontageId());
        put(digest, "building_primary_road_frontage_x", pad.primaryRoadFrontageX());
        put(digest, "building_primary_road_frontage_z", pad.primaryRoadFrontageZ());
        put(digest, "building_primary_road_frontage_side", pad.primaryRoadFrontageSide().name());
        put(digest, "building_primary_trader", pad.primaryTrader() ? 1 : 0);
        put(digest, "building_inside_city", pad.insideCity() ? 1 : 0);
        put(digest, "building_distance_from_city_border", pad.distanceFromCityBorderBlocks());
    }

    /**
     * Public-space pads have no rotation or frontage, so only identity, kind, bounds, surface
     * height and access point go into the digest.
     */
    private static void hash(MessageDigest digest, PublicSpacePad pad) {
        put(digest, "public_space_id", pad.id());
        put(digest, "public_space_minimum_id", pad.minimumId());
        put(digest, "public_space_kind", pad.kind().name());
        hash(digest, "public_space_bounds", pad.bounds());
        put(digest, "public_space_surface_y", pad.surfaceY());
        put(digest, "public_space_access_x", pad.accessX());
        put(digest, "public_space_access_z", pad.accessZ());
    }

    /**
     * The road access anchor is expanded field by field, with its lot bounds prefixed through the
     * rectangle helper. The path is written as a count followed by coordinates. The
     * construction-approval flag is always written as 0.
     */
    private static void hash(MessageDigest digest, CorridorHint hint) {
        put(digest, "corridor_hint_id", hint.id());
        put(digest, "corridor_hint_owner_id", hint.ownerId());
        put(digest, "corridor_road_access_x", hint.roadAccessAnchor().blockX());
        put(digest, "corridor_road_access_surface_y", hint.roadAccessAnchor().roadSurfaceY());
        put(digest, "corridor_road_access_z", hint.roadAccessAnchor().blockZ());
        put(digest, "corridor_road_access_facing", hint.roadAccessAnchor().facing().name());
        hash(digest, "corridor_road_access_lot_bounds", hint.roadAccessAnchor().lotBounds());
        put(digest, "corridor_hint_kind", hint.kind().name());
        put(digest, "corridor_hint_minimum_y", hint.minimumSurfaceY());
        put(digest, "corridor_hint_maximum_y", hint.maximumSurfaceY());
        put(digest, "corridor_hint_maximum_step_blocks", hint.maximumStepBlocks());
        put(digest, "corridor_hint_water_cells", hint.waterCells());
        put(digest, "corridor_hint_risk_score", hint.riskScore());
        put(digest, "corridor_travel_surface_width_blocks", hint.travelSurfaceWidthBlocks());
        put(digest, "corridor_engineering_read_width_blocks", hint.engineeringReadWidthBlocks());
        hashChunks(digest, "corridor_hint_path", hint.path());
        put(digest, "corridor_exact_construction_approved", 0);
    }

    /**
     * Chunk coordinates and surface heights on both sides of the city border are written, along
     * with the three widths. The four approval and publication flags are always written as 0.
     */
    private static void hash(MessageDigest digest, PublicCityExitHint hint) {
        put(digest, "public_city_exit_hint_id", hint.id());
        put(digest, "public_city_exit_last_street_chunk_x", hint.lastCityStreetChunk().x());
        put(digest, "public_city_exit_last_street_chunk_z", hint.lastCityStreetChunk().z());
        put(digest, "public_city_exit_first_outside_chunk_x", hint.firstOutsideCityChunk().x());
        put(digest, "public_city_exit_first_outside_chunk_z", hint.firstOutsideCityChunk().z());
        put(digest, "public_city_exit_outward_direction", hint.outwardDirection().name());
        put(digest, "public_city_exit_last_coarse_surface_y", hint.lastCityCoarseSurfaceY());
        put(digest, "public_city_exit_first_outside_coarse_surface_y", hint.firstOutsideCoarseSurfaceY());
        put(digest, "public_city_exit_vehicle_width_blocks", hint.vehicleWidthBlocks());
        put(digest, "public_city_exit_left_footpath_width_blocks", hint.leftFootpathWidthBlocks());
        put(digest, "public_city_exit_right_footpath_width_blocks", hint.rightFootpathWidthBlocks());
        put(digest, "public_city_exit_exact_construction_approved", 0);
        put(digest, "public_city_exit_gateway_v1_published", 0);
        put(digest, "public_city_exit_runtime_eligible", 0);
        put(digest, "public_city_exit_authorizes_materialization", 0);
    }

    /**
     * Zone bounds are written as four puts under candidate_zone_ labels, not through the prefixed
     * rectangle helper, so the labels follow a different pattern from other bounds.
     */
    private static void hash(MessageDigest digest, ExactTerrainDerivationIntent.CandidateZone zone) {
        put(digest, "candidate_zone_id", zone.id());
        put(digest, "candidate_zone_owner_kind", zone.ownerKind().name());
        put(digest, "candidate_zone_owner_id", zone.ownerId());
        put(digest, "candidate_zone_semantic", zone.semantic().name());
        put(digest, "candidate_zone_min_x", zone.bounds().minX());
        put(digest, "candidate_zone_min_z", zone.bounds().minZ());
        put(digest, "candidate_zone_max_x_exclusive", zone.bounds().maxXExclusive());
        put(digest, "candidate_zone_max_z_exclusive", zone.bounds().maxZExclusive());
    }

    /**
     * Every score term is written before the total, so two scores with equal totals but different
     * terms still hash differently.
     */
    private static void hash(MessageDigest digest, Score score) {
        put(digest, "score_cut_volume", score.cutVolume());
        put(digest, "score_fill_volume", score.fillVolume());
        put(digest, "score_earthwork", score.earthwork());
        put(digest, "score_cut_fill_imbalance", score.cutFillImbalance());
        put(digest, "score_gross_form", score.grossForm());
        put(digest, "score_retaining_wall_area", score.retainingWallArea());
        put(digest, "score_retaining_wall_length", score.retainingWallLength());
        put(digest, "score_terrain_impact_area", score.terrainImpactArea());
        put(digest, "score_unusable_remainder_area", score.unusableRemainderArea());
        put(digest, "score_corridor_length_blocks", score.corridorLengthBlocks());
        put(digest, "score_corridor_grade_risk", score.corridorGradeRisk());
        put(digest, "score_corridor_review_risk", score.corridorReviewRisk());
        put(digest, "score_switchback_hints", score.switchbackHints());
        put(digest, "score_tunnel_review_hints", score.tunnelReviewHints());
        put(digest, "score_bridge_review_hints", score.bridgeReviewHints());
        put(digest, "score_trader_distance_penalty", score.traderDistancePenalty());
        put(digest, "score_total", score.total());
    }

    /**
     * Counters are written in the order the record declares them, each under a work_ label.
     */
    private static void hash(MessageDigest digest, WorkCounters counters) {
        put(digest, "work_origins_enumerated", counters.originsEnumerated());
        put(digest, "work_terrain_evaluations", counters.terrainEvaluations());
        put(digest, "work_terrain_cell_visits", counters.terrainCellVisits());
        put(digest, "work_public_city_exit_refinement_probes", counters.publicCityExitRefinementProbes());
        put(digest, "work_overlap_checks", counters.overlapChecks());
        put(digest, "work_beam_states_generated", counters.beamStatesGenerated());
        put(digest, "work_beam_states_pruned", counters.beamStatesPruned());
        put(digest, "work_preliminary_network_builds", counters.preliminaryNetworkBuilds());
        put(digest, "work_preliminary_network_cache_hits", counters.preliminaryNetworkCacheHits());
    }

    /**
     * The prefix is used as a label stem: "building_bounds" yields building_bounds_min_x and so
     * on, with the max edges exclusive.
     */
    private static void hash(MessageDigest digest, String prefix, BlockRect rect) {
        put(digest, prefix + "_min_x", rect.minX());
        put(digest, prefix + "_min_z", rect.minZ());
        put(digest, prefix + "_max_x_exclusive", rect.maxXExclusive());
        put(digest, prefix + "_max_z_exclusive", rect.maxZExclusive());
    }

    /**
     * The count comes first, then x and z for each cell in list order. Two paths with the same
     * cells in a different order hash differently.
     */
    private static void hashChunks(MessageDigest digest, String prefix, List<TerracedCityRequirementSet.ChunkCell> chunks) {
        put(digest, prefix + "_count", chunks.size());
        for (var cell : chunks) {
            put(digest, prefix + "_x", cell.x());
            put(digest, prefix + "_z", cell.z());
        }
    }

    /**
     * Selects which of Task's building and publicSpace fields is populated.
     */
    private enum TaskKind { BUILDING, PUBLIC_SPACE }

    /**
     * A unit of placement work. The factories set exactly one of building or publicSpace, chosen
     * by kind, and occurrence separates repeated copies of the same demand.
     */
    private record Task(
            String id,
            TaskKind kind,
            TerracedCatalogDemandReceipt.DemandBinding building,
            TerracedCityPlanningBasis.PublicSpaceMinimum publicSpace,
            int occurrence,
            boolean primaryTrader,
            int originLane,
            int originLaneCount
    ) {
        private Task {
            // The lane must lie in [0, laneCount): a count of 3 allows lanes 0, 1 and 2, and a
            // count of 0 is always rejected.
            require(originLaneCount >= 1 && originLane >= 0 && originLane < originLaneCount,
                    "Coarse task origin lane is invalid");
        }

        /**
         * The id is the demand id, a slash and the occurrence, so occurrence 2 ends in "/2". Tasks
         * start in lane 0 of 1 until withOriginLane reassigns them.
         */
        private static Task building(TerracedCatalogDemandReceipt.DemandBinding binding, int occurrence,
                boolean primaryTrader) {
            return new Task(binding.demandId() + "/" + occurrence, TaskKind.BUILDING, binding, null, occurrence,
                    primaryTrader, 0, 1);
        }

        /**
         * Public-space tasks are never primary traders and use the same id scheme as buildings.
         */
        private static Task publicSpace(TerracedCityPlanningBasis.PublicSpaceMinimum minimum, int occurrence) {
            return new Task(minimum.id() + "/" + occurrence, TaskKind.PUBLIC_SPACE, null, minimum, occurrence,
                    false, 0, 1);
        }

        /**
         * Returns a copy that differs only in lane and lane count; the constructor check runs
         * again on the new values.
         */
        private Task withOriginLane(int lane, int laneCount) {
            return new Task(id, kind, building, publicSpace, occurrence, primaryTrader, lane, laneCount);
        }

        private long maximumArea() {
            if (kind == TaskKind.BUILDING) {
                // Footprints are measured in tiles of 16 blocks per side. A 2 by 3 tile building
                // gives 32 by 48 = 1536 blocks. The long operand keeps the product in long
                // arithmetic, and multiplyExact throws rather than wrapping.
                return Math.multiplyExact(building.catalogBuilding().widthTiles() * 16L,
                        building.catalogBuilding().depthTiles() * 16);
            }
            // For public spaces this is the largest allowed rectangle, maximum width times maximum
            // depth, computed in long.
            return Math.multiplyExact((long) publicSpace.maximumWidthBlocks(), publicSpace.maximumDepthBlocks());
        }

        /** True only for a fixed 29x29 public terrace. */
        private boolean productionSpawnTerrace() {
            // Kind and all four bounds must match. A terrace allowed to range from 29 to 31 wide
            // returns false even though 29 by 29 is one of its shapes.
            return kind == TaskKind.PUBLIC_SPACE
                    && publicSpace.kind() == TerracedCityRequirementSet.PublicSpaceKind.PUBLIC_TERRACE
                    && publicSpace.minimumWidthBlocks() == 29 && publicSpace.maximumWidthBlocks() == 29
                    && publicSpace.minimumDepthBlocks() == 29 && publicSpace.maximumDepthBlocks() == 29;
        }

        private List<Shape> shapes() {
            if (kind == TaskKind.BUILDING) {
                // Allowed rotations are sorted by enum name so the shape order, and so the search
                // order, does not depend on the set's iteration order.
                return building.catalogBuilding().profile().roadFrontage().allowedRotations().stream()
                        .sorted(Comparator.comparing(Enum::name)).map(direction -> {
                            // East/west rotations swap the footprint's width and depth.
                            boolean quarterTurn = direction == CityBuildingMetadataAdapter.Direction.EAST
                                    || direction == CityBuildingMetadataAdapter.Direction.WEST;
                            // For example, a 2 by 3 tile building rotated EAST becomes 3 by 2
                            // tiles, which is 48 by 32 blocks.
                            int widthTiles = quarterTurn
                                    ? building.catalogBuilding().depthTiles()
                                    : building.catalogBuilding().widthTiles();
                            int depthTiles = quarterTurn
                                    ? building.catalogBuilding().widthTiles()
                                    : building.catalogBuilding().depthTiles();
                            // Blocks are tiles times 16, checked for int overflow. The rotation
                            // name doubles as the variant key.
                            return new Shape(Math.multiplyExact(widthTiles, 16), Math.multiplyExact(depthTiles, 16),
                                    widthTiles, depthTiles, direction, direction.name());
                        }).toList();
            }
            // The four min/max corner combinations are tried. The TreeSet removes duplicates and
            // sorts them by area. For example, min 10x10 and max 12x10 give just 10x10 and 12x10,
            // while a fixed 29x29 range gives a single shape.
            var pairs = new TreeSet<DimensionPair>();
            pairs.add(new DimensionPair(publicSpace.minimumWidthBlocks(), publicSpace.minimumDepthBlocks()));
            pairs.add(new DimensionPair(publicSpace.maximumWidthBlocks(), publicSpace.maximumDepthBlocks()));
            pairs.add(new DimensionPair(publicSpace.minimumWidthBlocks(), publicSpace.maximumDepthBlocks()));
            pairs.add(new DimensionPair(publicSpace.maximumWidthBlocks(), publicSpace.minimumDepthBlocks()));
            // There are never more than four pairs, so the limit drops nothing. Public-space
            // shapes carry zero tiles, a null rotation and a "WxD" variant key.
            return pairs.stream().limit(4L)
                    .map(pair -> new Shape(pair.width(), pair.depth(), 0, 0, null, pair.width() + "x" + pair.depth()))
                    .toList();
        }
    }

    /** Ordered by area, then width, then depth. */
    private record DimensionPair(int width, int depth) implements Comparable<DimensionPair> {
        @Override
        public int compareTo(DimensionPair other) {
            // The area is compared in long so large sides cannot overflow. Ties break on width and
            // then depth: 10x12 and 12x10 both cover 120, and 10x12 sorts first.
            int compare = Long.compare((long) width * depth, (long) other.width * other.depth);
            if (compare == 0) {
                compare = Integer.compare(width, other.width);
            }
            return compare == 0 ? Integer.compare(depth, other.depth) : compare;
        }
    }

    /**
     * Block and tile sizes of one footprint variant. Only building shapes have non-zero tiles and
     * a rotation.
     */
    private record Shape(
            int widthBlocks,
            int depthBlocks,
            int widthTiles,
            int depthTiles,
            CityBuildingMetadataAdapter.Direction rotation,
            String variantKey
    ) {}

    private record OriginShape(BlockRect bounds, Shape shape, long tieBreaker) {}

    private record TerrainAssessment(
            int surfaceY,
            long cutVolume,
            long fillVolume,
            long grossForm,
            long wallArea,
            long wallLength,
            long changedArea,
            long weightedScore
    ) {}

    private record HeightCell(int height, int width, int depth) {
        /**
         * Each side must be between 1 and 8, so one cell covers at most 64 units of area.
         */
        private HeightCell {
            require(width >= 1 && width <= 8 && depth >= 1 && depth <= 8,
                    "Coarse height-cell dimensions are invalid");
        }

        private long area() {
            // Computed in long; an 8 by 3 cell gives 24.
            return Math.multiplyExact((long) width, depth);
        }
    }

    private record UnboundTraderCandidate(
            Task task,
            OriginShape origin,
            TerrainAssessment terrain,
            PadAccess access,
            BlockRect accessBox
    ) {}
}
