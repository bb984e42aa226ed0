/*
 * Defines the value types for one coarse terrace layout candidate and the Receipt that binds a
 * ranked candidate to its planning basis, catalog demand and coarse survey. Each record
 * constructor checks its own invariants through require, so a malformed pad, cluster, exit hint,
 * trader site, score or counter set is rejected when it is built. A Receipt is made from an
 * UnrankedReceipt plus a rank. It copies the candidate's lists, then feeds every field in a fixed,
 * labelled order into a SHA-256 root. Its stage, status and authorization flags are constants, so
 * a receipt is always provisional and never authorizes materialization or runtime use.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.materialization.TerracedFootprintReadEnvelope;
import com.ixnovik.cities.city.terrace.model.TerracedCatalogDemandReceipt;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;

import java.security.MessageDigest;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;

public final class TerracedCoarseLayoutSolver {

    /**
     * The constant names are hashed into the receipt root through stage().name(), so renaming a
     * constant changes every root.
     */
    public enum Stage {
        COARSE_LAYOUT_SELECTION
    }

    /**
     * Like Stage, the constant's name is hashed into the root, and it is the only status a Receipt
     * reports.
     */
    public enum Status {
        PROVISIONAL_NON_AUTHORIZING
    }

    /**
     * The pad's access point must lie inside the half-open bounds, where the max edges are
     * exclusive.
     */
    public record PublicSpacePad(String id, String minimumId, TerracedCityRequirementSet.PublicSpaceKind kind,
            BlockRect bounds, int surfaceY, int accessX, int accessZ) {
        public PublicSpacePad {
            Objects.requireNonNull(kind, "public-space kind");
            Objects.requireNonNull(bounds, "public-space bounds");
            // With minX 10 and maxXExclusive 14, accessX 10 through 13 is accepted and 14 is
            // rejected, and the same holds on Z.
            require(accessX >= bounds.minX() && accessX < bounds.maxXExclusive()
                            && accessZ >= bounds.minZ() && accessZ < bounds.maxZExclusive(),
                    "Public-space access escapes its pad");
        }
    }

    /**
     * Chunks are held sorted and free of duplicates, so two clusters built from the same cells in
     * different orders are equal and hash the same.
     */
    public record ZoneCluster(String zonePoolId, List<TerracedCityRequirementSet.ChunkCell> chunks) {
        public ZoneCluster(String zonePoolId, List<TerracedCityRequirementSet.ChunkCell> chunks) {
            require(zonePoolId != null && zonePoolId.startsWith("b7_cities:"),
                    "Zone cluster has an invalid ID");
            // The TreeSet sorts the cells and drops repeats, so ChunkCell must be comparable; a
            // list of three cells with one repeat keeps two. A null list throws before any copy is
            // made.
            List<TerracedCityRequirementSet.ChunkCell> cells = List.copyOf(new TreeSet<>(Objects.requireNonNull(
                    chunks, "zone chunks")));
            // The emptiness check runs after deduplication, but only an empty input list can fail
            // it.
            require(!cells.isEmpty(), "Zone cluster has no building chunks");
            this.zonePoolId = zonePoolId; this.chunks = cells;
        }
    }

    public record PublicCityExitHint(String id, TerracedCityRequirementSet.ChunkCell lastCityStreetChunk,
            TerracedCityRequirementSet.ChunkCell firstOutsideCityChunk,
            CityBuildingMetadataAdapter.Direction outwardDirection,
            int lastCityCoarseSurfaceY, int firstOutsideCoarseSurfaceY,
            int vehicleWidthBlocks, int leftFootpathWidthBlocks, int rightFootpathWidthBlocks) {
        public PublicCityExitHint {
            // The ID must be the fixed prefix followed by exactly 64 lowercase hex characters, the
            // length of a SHA-256 hex digest.
            require(id != null && id.matches("b7_cities:public_city_exit_hint/[0-9a-f]{64}"),
                    "Public city-exit hint ID is malformed");
            Objects.requireNonNull(lastCityStreetChunk, "last city street chunk");
            Objects.requireNonNull(firstOutsideCityChunk, "first outside-city chunk");
            Objects.requireNonNull(outwardDirection, "public city-exit outward direction");
            // The outside chunk must be exactly the neighbour that outwardNeighbor gives for the
            // last street chunk and the direction, so the coarse path always crosses one cardinal
            // chunk edge.
            require(firstOutsideCityChunk.equals(outwardNeighbor(lastCityStreetChunk, outwardDirection)),
                    "Public city-exit direction differs from its cardinal chunk edge");
            // addExact throws ArithmeticException on int overflow, so a huge width cannot wrap
            // around to a small total and pass the range check below.
            int totalTravelSurface = Math.addExact(vehicleWidthBlocks,
                    Math.addExact(leftFootpathWidthBlocks, rightFootpathWidthBlocks));
            // Each lane must be at least one block, and together they must fit 16 blocks: vehicle
            // 6 with footpaths 2 and 2 gives 10 and passes, while 12, 3 and 2 give 17 and fail.
            require(vehicleWidthBlocks >= 1
                            && leftFootpathWidthBlocks >= 1 && rightFootpathWidthBlocks >= 1
                            && totalTravelSurface <= 16,
                    "Public city-exit travel widths do not fit one cardinal chunk edge");
        }

        /**
         * Recomputes the same sum the constructor checked, so for any built hint it lies between 3
         * and 16.
         */
        public int travelSurfaceWidthBlocks() {
            return Math.addExact(vehicleWidthBlocks,
                    Math.addExact(leftFootpathWidthBlocks, rightFootpathWidthBlocks));
        }

        /**
         * The coarse path is always these two chunks in order: the last chunk inside the city,
         * then the first chunk outside it.
         */
        public List<TerracedCityRequirementSet.ChunkCell> coarsePath() {
            return List.of(lastCityStreetChunk, firstOutsideCityChunk);
        }

        /**
         * This flag and the three below always return false, so a hint is never evidence of
         * approval, publication or runtime eligibility.
         */
        public boolean exactConstructionApproved() { return false; }

        public boolean gatewayV1Published() { return false; }

        public boolean runtimeEligible() { return false; }

        public boolean authorizesMaterialization() { return false; }
    }

    /**
     * Rejects a null hint, projects its runway through ExactTerrainDerivationIntent, and returns
     * only the runway's travel bounds.
     */
    static CoarseSurfaceSurveyor.Bounds publicCityExitTravelBounds(
            PublicCityExitHint hint) {
        return ExactTerrainDerivationIntent.projectPublicCityExitRunway(
                Objects.requireNonNull(hint, "public city-exit hint")).travelBounds();
    }

    public record TraderSite(String siteId, String buildingPadId, boolean insideCity,
            int distanceFromCityBorderBlocks, int accessX, int accessZ) {
        /**
         * Distance and classification must agree: inside the city the distance is exactly 0,
         * outside it is at least 1, so an outside site at distance 0 is rejected.
         */
        public TraderSite {
            require(insideCity
                    ? distanceFromCityBorderBlocks == 0
                    : distanceFromCityBorderBlocks >= 1, "Trader distance and city classification differ");
        }
    }

    public record Score(long cutVolume, long fillVolume, long earthwork, long cutFillImbalance,
            long grossForm, long retainingWallArea, long retainingWallLength, long terrainImpactArea,
            long unusableRemainderArea, long corridorLengthBlocks, long corridorGradeRisk,
            long corridorReviewRisk, int switchbackHints, int tunnelReviewHints,
            int bridgeReviewHints, int traderDistancePenalty, long total) {
        /**
         * Earthwork and imbalance are checked as derived values. With cut 120 and fill 80,
         * earthwork must be 200 and imbalance 40. The other components and total are checked only
         * for sign.
         */
        public Score {
            require(cutVolume >= 0L && fillVolume >= 0L && earthwork == Math.addExact(cutVolume, fillVolume)
                            && cutFillImbalance == Math.abs(cutVolume - fillVolume)
                            && grossForm >= 0L && retainingWallArea >= 0L && retainingWallLength >= 0L
                            && terrainImpactArea >= 0L && unusableRemainderArea >= 0L
                            && corridorLengthBlocks >= 0L && corridorGradeRisk >= 0L
                            && corridorReviewRisk >= 0L && switchbackHints >= 0
                            && tunnelReviewHints >= 0 && bridgeReviewHints >= 0
                            && traderDistancePenalty >= 0 && total >= 0L,
                    "Coarse score components are inconsistent");
        }
    }

    public record WorkCounters(long originsEnumerated, long terrainEvaluations, long terrainCellVisits,
            long publicCityExitRefinementProbes, long overlapChecks, long beamStatesGenerated,
            long beamStatesPruned, long preliminaryNetworkBuilds, long preliminaryNetworkCacheHits) {
        /**
         * Counters only record how much work the search did. Each must be zero or more, and no
         * relation between them is checked.
         */
        public WorkCounters {
            require(originsEnumerated >= 0L && terrainEvaluations >= 0L
                            && terrainCellVisits >= 0L && publicCityExitRefinementProbes >= 0L
                            && overlapChecks >= 0L
                            && beamStatesGenerated >= 0L && beamStatesPruned >= 0L
                            && preliminaryNetworkBuilds >= 0L && preliminaryNetworkCacheHits >= 0L,
                    "Coarse work counters cannot be negative");
        }
    }

    /**
     * A candidate before it has a rank. The Receipt constructor copies its fields but takes work
     * counters from its own parameter instead of from this record.
     */
    private record UnrankedReceipt(String candidateId, long tieBreaker,
            List<BuildingPad> buildingPads, List<PublicSpacePad> publicSpaces,
            List<ZoneCluster> zoneClusters, List<TerracedCityRequirementSet.ChunkCell> cityMask,
            List<TerracedCityRequirementSet.ChunkCell> workMask, List<CorridorHint> corridorHints,
            Optional<PublicCityExitHint> publicCityExitHint, TraderSite primaryTrader,
            List<ExactTerrainDerivationIntent.CandidateZone> exactCandidateZones, Score score,
            WorkCounters workCounters) { }

    public static final class Receipt {
        /**
         * The three input objects are kept along with their roots, which are read once in the
         * constructor so the hashed values cannot drift from the stored ones.
         */
        private final TerracedCityPlanningBasis planningBasis;
        private final TerracedCatalogDemandReceipt catalogDemandReceipt;
        private final CoarseSurfaceSurveyor.Result coarseSurvey;
        private final String planningBasisRootSha256;
        private final String catalogDemandReceiptRootSha256;
        private final String coarseSurveyReceiptRootSha256;
        private final int rank;
        private final String candidateId;
        private final long tieBreaker;
        private final List<BuildingPad> buildingPads;
        private final List<PublicSpacePad> publicSpaces;
        private final List<ZoneCluster> zoneClusters;
        private final List<TerracedCityRequirementSet.ChunkCell> cityMask;
        private final List<TerracedCityRequirementSet.ChunkCell> workMask;
        private final List<CorridorHint> corridorHints;
        private final Optional<PublicCityExitHint> publicCityExitHint;
        private final TraderSite primaryTrader;
        private final List<ExactTerrainDerivationIntent.CandidateZone> exactCandidateZones;
        private final Score score;
        private final WorkCounters workCounters;
        /**
         * Empty means no core read footprint is bound, and the root records that case with a
         * presence flag of 0.
         */
        private final Optional<TerracedFootprintReadEnvelope> coreReadFootprint;
        private final String rootSha256;

        private Receipt(int rank, UnrankedReceipt unranked, WorkCounters workCounters,
                TerracedCityPlanningBasis planningBasis, TerracedCatalogDemandReceipt catalogDemandReceipt,
                CoarseSurfaceSurveyor.Result coarseSurvey,
                Optional<TerracedFootprintReadEnvelope> coreReadFootprint) {
            // Ranks start at 1.
            require(rank >= 1, "Coarse candidate rank must be positive");
            this.planningBasis = Objects.requireNonNull(planningBasis, "planning basis");
            this.catalogDemandReceipt = Objects.requireNonNull(catalogDemandReceipt, "catalog demand receipt");
            this.coarseSurvey = Objects.requireNonNull(coarseSurvey, "coarse survey");
            this.planningBasisRootSha256 = planningBasis.rootSha256();
            this.catalogDemandReceiptRootSha256 = catalogDemandReceipt.rootSha256();
            this.coarseSurveyReceiptRootSha256 = coarseSurvey.receipt().rootSha256();
            this.rank = rank; candidateId = unranked.candidateId();
            tieBreaker = unranked.tieBreaker();
            // List.copyOf gives unmodifiable copies and throws on null elements, so later changes
            // to the unranked lists cannot alter a receipt or its root.
            buildingPads = List.copyOf(unranked.buildingPads());
            publicSpaces = List.copyOf(unranked.publicSpaces());
            zoneClusters = List.copyOf(unranked.zoneClusters());
            cityMask = List.copyOf(unranked.cityMask()); workMask = List.copyOf(unranked.workMask());
            corridorHints = List.copyOf(unranked.corridorHints());
            this.publicCityExitHint = Objects.requireNonNull(
                    unranked.publicCityExitHint(), "public city-exit hint");
            // The field's type is Optional, but a receipt is only built when an exit hint is
            // present, and an empty one is rejected here.
            require(this.publicCityExitHint.isPresent(),
                    "A current S2-v14 receipt requires public city-exit evidence");
            primaryTrader = unranked.primaryTrader();
            exactCandidateZones = List.copyOf(unranked.exactCandidateZones());
            // The workCounters parameter, not unranked.workCounters(), is stored and hashed.
            score = unranked.score(); this.workCounters = workCounters;
            this.coreReadFootprint = Objects.requireNonNull(coreReadFootprint, "core read footprint binding");
            // The root is computed last because root() reads every field above; moved earlier, it
            // would read unset fields.
            this.rootSha256 = root();
        }

        public TerracedCityPlanningBasis planningBasis() { return planningBasis; }

        public TerracedCatalogDemandReceipt catalogDemandReceipt() { return catalogDemandReceipt; }

        public CoarseSurfaceSurveyor.Result coarseSurvey() { return coarseSurvey; }

        public String planningBasisRootSha256() { return planningBasisRootSha256; }

        public String catalogDemandReceiptRootSha256() { return catalogDemandReceiptRootSha256; }

        public String coarseSurveyReceiptRootSha256() { return coarseSurveyReceiptRootSha256; }

        public int rank() { return rank; }
        public String candidateId() { return candidateId; }
        public long tieBreaker() { return tieBreaker; }
        public List<BuildingPad> buildingPads() { return buildingPads; }
        public List<PublicSpacePad> publicSpaces() { return publicSpaces; }
        public List<ZoneCluster> zoneClusters() { return zoneClusters; }
        public List<TerracedCityRequirementSet.ChunkCell> cityMask() { return cityMask; }
        public List<TerracedCityRequirementSet.ChunkCell> workMask() { return workMask; }
        public List<CorridorHint> corridorHints() { return corridorHints; }
        public Optional<PublicCityExitHint> publicCityExitHint() { return publicCityExitHint; }
        public TraderSite primaryTrader() { return primaryTrader; }
        public List<ExactTerrainDerivationIntent.CandidateZone> exactCandidateZones() { return exactCandidateZones; }
        public Score score() { return score; }
        public WorkCounters workCounters() { return workCounters; }
        public Optional<TerracedFootprintReadEnvelope> coreReadFootprint() { return coreReadFootprint; }

        public String rootSha256() { return rootSha256; }

        /**
         * Runs the digest again over the current fields instead of returning the value cached at
         * construction, so callers can compare the two.
         */
        public String canonicalRootSha256() { return root(); }

        public Stage stage() { return Stage.COARSE_LAYOUT_SELECTION; }

        public Status status() { return Status.PROVISIONAL_NON_AUTHORIZING; }

        /**
         * Like the hint's flags, this and authorizesMaterialization are constant false for every
         * receipt.
         */
        public boolean runtimeEligible() { return false; }

        public boolean authorizesMaterialization() { return false; }

        private String root() {
            MessageDigest digest = SourceDescriptor.sha256();
            // The schema label and revision come first, so receipts with another schema or
            // revision cannot share a root with this one.
            put(digest, "schema", "dtc-cities:terraced-coarse-layout-receipt:v14");
            put(digest, "revision", 14);
            put(digest, "stage", stage().name());
            put(digest, "status", status().name());
            put(digest, "basis_root_sha256", planningBasisRootSha256);
            put(digest, "catalog_demand_root_sha256", catalogDemandReceiptRootSha256);
            put(digest, "coarse_survey_root_sha256", coarseSurveyReceiptRootSha256);
            // Each optional value is preceded by a 0 or 1 presence flag, so a missing value cannot
            // be confused with the fields that follow it.
            put(digest, "core_read_footprint_present", coreReadFootprint.isPresent() ? 1 : 0);
            coreReadFootprint.ifPresent(envelope -> put(digest,
                    "core_read_footprint_root_sha256", envelope.rootSha256()));
            put(digest, "rank", rank); put(digest, "candidate_id", candidateId);
            put(digest, "tie_breaker", tieBreaker);
            // Each list's count is hashed before its elements, which fixes where one list ends and
            // the next begins in the stream. Reordering any put changes every root.
            put(digest, "building_pad_count", buildingPads.size());
            for (BuildingPad pad : buildingPads) {
                hash(digest, pad);
            }
            put(digest, "public_space_count", publicSpaces.size());
            for (PublicSpacePad pad : publicSpaces) {
                hash(digest, pad);
            }
            put(digest, "zone_cluster_count", zoneClusters.size());
            for (ZoneCluster cluster : zoneClusters) {
                put(digest, "zone_cluster_id", cluster.zonePoolId());
                hashChunks(digest, "zone_cluster_chunk", cluster.chunks());
            }
            // The masks are hashed in their stored order with no separate count put here, so
            // reordering a mask changes the root.
            hashChunks(digest, "city_mask_chunk", cityMask);
            hashChunks(digest, "work_mask_chunk", workMask);
            put(digest, "corridor_hint_count", corridorHints.size());
            for (CorridorHint hint : corridorHints) {
                hash(digest, hint);
            }
            put(digest, "public_city_exit_hint_present", publicCityExitHint.isPresent() ? 1 : 0);
            publicCityExitHint.ifPresent(hint -> hash(digest, hint));
            // The trader site is hashed field by field, with insideCity written as 1 or 0.
            put(digest, "trader_site_id", primaryTrader.siteId());
            put(digest, "trader_building_pad_id", primaryTrader.buildingPadId());
            put(digest, "trader_inside_city", primaryTrader.insideCity() ? 1 : 0);
            put(digest, "trader_distance_from_city_border", primaryTrader.distanceFromCityBorderBlocks());
            put(digest, "trader_access_x", primaryTrader.accessX());
            put(digest, "trader_access_z", primaryTrader.accessZ());
            put(digest, "exact_candidate_zone_count", exactCandidateZones.size());
            for (ExactTerrainDerivationIntent.CandidateZone zone : exactCandidateZones) {
                hash(digest, zone);
            }
            // The score and work counters are hashed last, so two candidates with the same layout
            // but different search effort get different roots.
            hash(digest, score);
            hash(digest, workCounters);
            return finish(digest);
        }
    }
}
