/*
 * Chooses one capital anchor per biome role from a deterministic grid of candidate centres, driven
 * by the seed, the role and a planning policy whose revision selects the search strategy.
 * planMeasured visits roles in order, and each anchor it accepts feeds the minimum-distance check
 * for every later role. Revisions 6, 7 and 8 or higher first run a staged shortlist: cheap hints
 * or centre samples, then a coarse risk score, then a full surface assessment, then a dense
 * witness score. When that shortlist returns nothing, they fall back to a sequential scan of the
 * same candidate list, and a role with no acceptable site aborts the run with a diagnostic
 * exception. All terrain access goes through one SamplingSession per run, which caches samples,
 * wraps sampler failures as planning exceptions and counts queries for the returned metrics.
 */
package com.ixnovik.cities.capital.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.model.CapitalAnchor;
import com.ixnovik.cities.capital.model.CapitalLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds one deterministic capital centre for each biome role. The caller supplies the placement
 * catalogue root digest.
 */
public final class CapitalPlanner {
    private static final Logger LOGGER = LoggerFactory.getLogger(CapitalPlanner.class);
    /**
     * Maximum number of terrain samples the per-run cache holds; past this the least recently used
     * entry is dropped.
     */
    private static final int SAMPLE_CACHE_CAPACITY = 65_536;
    /**
     * The salts below feed mix64 so that each role gets its own start cell, stride and grid phase;
     * changing any of them moves every planned capital for a given seed.
     */
    private static final long ROLE_SALT = -7046029254386353131L;
    private static final long PERMUTATION_SALT = 0xd1b54a32d192ed03L;
    private static final long GRID_X_PHASE_SALT = -6752110988234923001L;
    private static final long GRID_Z_PHASE_SALT = -6939452855193903323L;
    private static final long PHASE_PERMUTATION_SALT = 0xc13fa9a902a6328fL;
    /**
     * Once the legacy scan (revision 4 and up) accepts its first site, it visits at most this many
     * further candidates before stopping.
     */
    private static final int CLEARING_LOOKAHEAD_CANDIDATES = 32;
    /**
     * The revision 4 portfolio keeps up to this many accepted sites, each at least
     * ANCHOR_PORTFOLIO_MIN_SEPARATION_BLOCKS from the others, before dense scoring picks one.
     */
    private static final int MAX_ANCHOR_PORTFOLIO = 3;
    private static final int ANCHOR_PORTFOLIO_MIN_SEPARATION_BLOCKS = 512;
    /**
     * Witness count of denseAnchorScore: a 5×5 grid (25) plus 8 perimeter points; the sorted
     * percentile indices 3, 16 and 29 there assume exactly 33.
     */
    static final int ANCHOR_PORTFOLIO_WITNESSES = 33;
    /**
     * Spacing of the dense 5×5 grid, so it reaches 192 blocks each way from the centre; perimeter
     * witnesses sit 224 blocks out on both axes.
     */
    private static final int CITY_WITNESS_STEP_BLOCKS = 96;
    private static final int PERIMETER_WITNESS_RADIUS_BLOCKS = 224;
    /**
     * Target surface height; every risk and clearing score measures the absolute deviation of
     * surfaceY from this value.
     */
    private static final int PREFERRED_FIRST_FREE_Y = 72;
    /**
     * Revision 6 reads biome hints for only the first 256 candidate centres, splits them into four
     * distance bands and keeps three per band for coarse scoring.
     */
    private static final int V6_CLIMATE_CANDIDATES = 256;
    private static final int V6_RADIAL_BUCKETS = 4;
    private static final int V6_COARSE_PER_BUCKET = 3;
    private static final int V6_MAX_EXACT_SITES = 6;
    private static final int V6_MAX_DENSE_FINALISTS = 3;
    /**
     * Revision 7 surveys the first 256 centres, takes up to 16 spread evenly per band, samples
     * their centres directly and keeps three per band.
     */
    private static final int V7_CENTER_PREFIX = 256;
    private static final int V7_CENTERS_PER_BUCKET = 16;
    private static final int V7_COARSE_PER_BUCKET = 3;
    private static final int V7_MAX_EXACT_SITES = 6;
    private static final int V7_MAX_DENSE_FINALISTS = 3;
    /**
     * Revision 8 surveys candidates of the first four phases, takes up to four per phase and band,
     * grows up to four regions at least 512 blocks apart and probes a 3×3 grid of 192-block steps
     * around each.
     */
    private static final int V8_SURVEY_PHASES = 4;
    private static final int V8_CENTERS_PER_PHASE_BAND = 4;
    private static final int V8_MAX_REGION_SEEDS = 4;
    private static final int V8_MIN_REGION_SEPARATION = 512;
    private static final int V8_LOCAL_STEP = 192;
    private static final int V8_COARSE_PER_REGION = 2;
    private static final int V8_MAX_EXACT_SITES = 6;
    private static final int V8_MAX_DENSE_FINALISTS = 3;
    /**
     * Largest worst-witness deviation a revision 8 best-effort site may have when no exact
     * assessment passed.
     */
    private static final int V8_MAX_SOFT_DELTA = 64;
    /**
     * Only candidates within 16,384 blocks of the world origin are surveyed (the squared bound is
     * 268,435,456).
     */
    private static final long V8_MAX_SURVEY_RADIUS_SQUARED = 16_384L * 16_384L;

    /**
     * The policy fixes the revision and all grid and terrain limits; it is the planner's only
     * state, so one planner can serve many runs.
     */
    private final CapitalPlanningPolicy policy;

    public CapitalPlanner() {
        this(CapitalPlanningPolicy.current());
    }

    public CapitalPlanner(CapitalPlanningPolicy policy) {
        // A null policy fails at construction rather than at the first planning call.
        this.policy = Objects.requireNonNull(policy, "policy");
    }

    public CapitalPlanningPolicy policy() {
        return policy;
    }

    /**
     * Roles are assigned in {@link DtcBiomeRole#ordered()} order.
     */
    public CapitalLayout plan(long seed, String catalogRootSha256, CapitalTerrainSampler sampler) {
        // Drops the metrics from planMeasured; a role that cannot be placed still surfaces as
        // CapitalPlanningException.
        return planMeasured(seed, catalogRootSha256, sampler).layout();
    }

    /**
     * Plans the layout and returns it together with the sampling metrics gathered while planning.
     */
    public PlanningRun planMeasured(long seed, String catalogRootSha256, CapitalTerrainSampler sampler) {
        // The digest is validated before any sampling, so a bad digest fails without terrain work;
        // the validated value is what the layout stores.
        String rootSha256 = CapitalLayout.requireCatalogRootSha256(catalogRootSha256);
        // One session per run: its cache and counters are shared by every role, so samples taken
        // for an earlier role are reused for later ones and the metrics cover the whole run.
        SamplingSession session = new SamplingSession(Objects.requireNonNull(sampler, "sampler"), SAMPLE_CACHE_CAPACITY);
        // Anchors accepted so far; every later candidate must be at least minimumCapitalDistance
        // from all of them.
        List<CapitalAnchor> anchors = new ArrayList<>(DtcBiomeRole.ordered().size());
        for (DtcBiomeRole role : DtcBiomeRole.ordered()) {
            // Revision 8 and above try the footprint search and revision 7 the surface search; on
            // null both skip the revision 6 branch and fall into the legacy scan below as a
            // rescue.
            if (policy.revision() >= 8) {
                CapitalAnchor footprintAnchor = footprintSearchV8(seed, role, anchors, session);
                if (footprintAnchor != null) {
                    anchors.add(footprintAnchor);
                    continue;
                }
                LOGGER.warn("DTC V8 footprint shortlist found no exact role site for {}; using finite legacy rescue", role);
            } else if (policy.revision() == 7) {
                CapitalAnchor surfaceAnchor = surfaceAwareV7(seed, role, anchors, session);
                if (surfaceAnchor != null) {
                    anchors.add(surfaceAnchor);
                    continue;
                }
                LOGGER.warn("DTC V7 surface shortlist found no exact role site for {}; using finite legacy rescue", role);
            }
            // Only revision 6 reaches the quality search; revisions 1 to 5 go straight to the
            // legacy scan.
            if (policy.revision() == 6) {
                CapitalAnchor qualityAnchor = qualityFirstV6(seed, role, anchors, session);
                if (qualityAnchor != null) {
                    anchors.add(qualityAnchor);
                    continue;
                }
                LOGGER.warn("DTC V6 capital quality shortlist found no exact role site for {}; using finite legacy rescue", role);
            }
            // Legacy scan: walk the candidate list in order, defer hint-rejected centres to a
            // second pass and, from revision 4, collect every accepted site for the dense
            // portfolio.
            CapitalAnchor anchor = null;
            List<AnchorCandidate> anchorCandidates = new ArrayList<>();
            CandidateDiagnostics diagnostics = new CandidateDiagnostics();
            CandidateAssessment bestAssessment = null;
            // -1 means no site accepted yet; after the first acceptance it counts down from 32, so
            // 32 more candidates are visited, too-close and deferred ones included, before the
            // loop breaks at 0.
            int clearingLookahead = -1;
            // Before revision 3 there is no second pass, so nothing is ever added to this list.
            List<BlockPos> cheapRejects = policy.revision() >= 3 ? new ArrayList<>() : List.of();
            for (BlockPos origin : candidateCenters(seed, role)) {
                if (clearingLookahead == 0) {
                    break;
                }
                if (clearingLookahead > 0) {
                    clearingLookahead--;
                }
                // Distance to earlier anchors is checked before any sampling; failing candidates
                // only raise the too_close diagnostic.
                if (!isFarEnough(origin, anchors)) {
                    diagnostics.tooClose++;
                    continue;
                }
                // From revision 3 biome hints act as a cheap filter, and from revision 4 they
                // tolerate up to two extra non-target ring hints. Rejected centres are not
                // discarded but retried in the second pass if the first accepts nothing.
                if (policy.revision() >= 3 && !session.hintsPrefer(
                        role,
                        origin.getX(),
                        origin.getZ(),
                        policy.cityStencilRadius(),
                        policy.outerCoreRingRadius(),
                        policy.revision() >= 4)) {
                    cheapRejects.add(origin);
                    continue;
                }
                // Full assessment with prechecks on; a precheck or accelerated terrain rejection
                // seen here later decides whether a failing role is replayed exactly.
                CandidateAssessment assessment = assessSurface(role, origin.getX(), origin.getZ(), session, true);
                diagnostics.observe(assessment);
                if (!assessment.accepted()) {
                    continue;
                }
                if (policy.revision() < 4) {
                    // Revisions before 4 take the first accepted site.
                    anchor = new CapitalAnchor(role, new BlockPos(
                            origin.getX(), assessment.surfaceY(), origin.getZ()));
                    break;
                }
                // From revision 4 the lowest clearing score so far becomes the provisional anchor,
                // but it only marks success; bestDenseAnchor makes the final choice from
                // anchorCandidates.
                if (bestAssessment == null || assessment.clearingScore() < bestAssessment.clearingScore()) {
                    bestAssessment = assessment;
                    anchor = new CapitalAnchor(role, new BlockPos(
                            origin.getX(), assessment.surfaceY(), origin.getZ()));
                }
                anchorCandidates.add(new AnchorCandidate(origin, assessment));
                if (clearingLookahead < 0) {
                    clearingLookahead = CLEARING_LOOKAHEAD_CANDIDATES;
                }
            }
            // Second pass over hint-deferred centres in their original order, with the same
            // 32-candidate lookahead; it runs only when the first pass accepted nothing.
            if (anchor == null && policy.revision() >= 3) {
                int denseLookahead = -1;
                for (BlockPos origin : cheapRejects) {
                    if (denseLookahead == 0) {
                        break;
                    }
                    if (denseLookahead > 0) {
                        denseLookahead--;
                    }
                    CandidateAssessment assessment = assessSurface(role, origin.getX(), origin.getZ(), session, true);
                    diagnostics.observe(assessment);
                    if (!assessment.accepted()) {
                        continue;
                    }
                    if (policy.revision() < 4) {
                        anchor = new CapitalAnchor(role, new BlockPos(
                                origin.getX(), assessment.surfaceY(), origin.getZ()));
                        break;
                    }
                    if (bestAssessment == null || assessment.clearingScore() < bestAssessment.clearingScore()) {
                        bestAssessment = assessment;
                        anchor = new CapitalAnchor(role, new BlockPos(
                                origin.getX(), assessment.surfaceY(), origin.getZ()));
                    }
                    anchorCandidates.add(new AnchorCandidate(origin, assessment));
                    if (denseLookahead < 0) {
                        denseLookahead = CLEARING_LOOKAHEAD_CANDIDATES;
                    }
                }
            }
            // When prechecks or early terrain cuts hid the real reasons, the failing role is
            // replayed with full sampling so the exception reports exact rejection counts.
            if (anchor == null) {
                if (diagnostics.precheckedRejected > 0 || diagnostics.acceleratedTerrainRejected > 0) {
                    diagnostics = replayFailedRoleExactly(seed, role, anchors, session);
                }
                throw new CapitalPlanningException("No acceptable capital site for biome role "
                        + role + " within " + policy.candidateCountPerRole()
                        + " deterministic candidates; " + diagnostics.summary());
            }
            // anchorCandidates is non-empty here, because from revision 4 anchor is set only
            // alongside an addition to that list.
            if (policy.revision() >= 4) {
                anchor = bestDenseAnchor(role, anchorCandidates, session);
            }
            anchors.add(anchor);
        }
        // The layout records the revision, seed, validated digest and anchors in role order; the
        // metrics are a snapshot taken after the last role.
        return new PlanningRun(
                new CapitalLayout(policy.revision(), seed, rootSha256, anchors),
                session.metrics());
    }

    /**
     * Ranks accepted sites by clearing score (a stable sort, so ties keep scan order), greedily
     * keeps up to three that are pairwise at least 512 blocks apart, then returns the one with the
     * lowest DenseScore. On a full DenseScore tie the earlier shortlist entry wins, and the
     * anchor's Y comes from that site's exact assessment.
     */
    private CapitalAnchor bestDenseAnchor(DtcBiomeRole role, List<AnchorCandidate> accepted, SamplingSession session) {
        List<AnchorCandidate> ordered = new ArrayList<>(accepted);
        ordered.sort(Comparator.comparingLong(candidate -> candidate.assessment().clearingScore()));
        List<AnchorCandidate> shortlist = new ArrayList<>(MAX_ANCHOR_PORTFOLIO);
        // Compared in squared form to avoid a square root; 512² = 262,144.
        long minimumSeparationSquared = (long) ANCHOR_PORTFOLIO_MIN_SEPARATION_BLOCKS
                * ANCHOR_PORTFOLIO_MIN_SEPARATION_BLOCKS;
        for (AnchorCandidate candidate : ordered) {
            boolean farEnough = shortlist.stream().allMatch(existing -> {
                long dx = (long) candidate.position().getX() - existing.position().getX();
                long dz = (long) candidate.position().getZ() - existing.position().getZ();
                return dx * dx + dz * dz >= minimumSeparationSquared;
            });
            if (farEnough) {
                shortlist.add(candidate);
                if (shortlist.size() == MAX_ANCHOR_PORTFOLIO) {
                    break;
                }
            }
        }
        AnchorCandidate winner = null;
        DenseScore winnerScore = null;
        for (AnchorCandidate candidate : shortlist) {
            DenseScore score = denseAnchorScore(role, candidate.position(), session);
            if (winnerScore == null || score.compareTo(winnerScore) < 0) {
                winner = candidate;
                winnerScore = score;
            }
        }
        // The caller passes at least one accepted site, and the first sorted site always joins the
        // empty shortlist, so winner is set.
        AnchorCandidate selected = Objects.requireNonNull(winner, "V4 accepted anchor portfolio");
        return new CapitalAnchor(role, new BlockPos(
                selected.position().getX(),
                selected.assessment().surfaceY(),
                selected.position().getZ()));
    }

    /**
     * Revision 6 search: classify the first 256 candidate centres by hint and distance band,
     * coarse-score up to twelve, fully assess them in risk order until three pass or six were
     * tried, then return the accepted one with the best DenseScore, or null so the caller runs the
     * legacy scan.
     */
    private CapitalAnchor qualityFirstV6(
            long seed,
            DtcBiomeRole role,
            List<CapitalAnchor> accepted,
            SamplingSession session) {
        // Counter baselines, so the log line reports only the samples and hints spent on this
        // role.
        long samplesBefore = session.metrics().terrainSamples();
        long hintsBefore = session.metrics().biomeHintQueries();
        List<List<BlockPos>> targetBuckets = new ArrayList<>(V6_RADIAL_BUCKETS);
        List<List<BlockPos>> fallbackBuckets = new ArrayList<>(V6_RADIAL_BUCKETS);
        for (int index = 0; index < V6_RADIAL_BUCKETS; index++) {
            targetBuckets.add(new ArrayList<>(V6_COARSE_PER_BUCKET));
            fallbackBuckets.add(new ArrayList<>(V6_COARSE_PER_BUCKET));
        }
        int examined = 0;
        for (BlockPos origin : candidateCenters(seed, role)) {
            // The counter advances before the distance check, so too-close centres still use up
            // the 256-centre budget.
            if (examined++ == V6_CLIMATE_CANDIDATES) {
                break;
            }
            if (!isFarEnough(origin, accepted)) {
                continue;
            }
            CapitalTerrainSampler.BiomeHint hint = session.observeBiomeHint(
                    role,
                    origin.getX(),
                    origin.getZ(),
                    CapitalTerrainSampler.SampleDomain.CITY_STENCIL);
            // A known non-target hint drops the centre; otherwise the centre is kept, going to the
            // target list only when the hint names the role and to the fallback list in the same
            // band otherwise.
            if (hint.known() && !hint.targetRole()) {
                continue;
            }
            int bucket = v6DistanceBucket(origin);
            List<BlockPos> selected = hint.targetRole()
                    ? targetBuckets.get(bucket)
                    : fallbackBuckets.get(bucket);
            // Each list keeps the first three centres in candidate order; later ones are ignored
            // even if they lie closer to the origin.
            if (selected.size() < V6_COARSE_PER_BUCKET) {
                selected.add(origin);
            }
        }
        List<V6CoarseCandidate> coarse = new ArrayList<>(V6_RADIAL_BUCKETS * V6_COARSE_PER_BUCKET);
        for (int bucket = 0; bucket < V6_RADIAL_BUCKETS; bucket++) {
            // Each band is filled to three, target-hint centres first and fallback ones after,
            // giving at most twelve coarse candidates.
            List<BlockPos> combined = new ArrayList<>(targetBuckets.get(bucket));
            for (BlockPos fallback : fallbackBuckets.get(bucket)) {
                if (combined.size() == V6_COARSE_PER_BUCKET) {
                    break;
                }
                combined.add(fallback);
            }
            for (BlockPos origin : combined) {
                coarse.add(new V6CoarseCandidate(origin, v6CoarseRisk(role, origin, session)));
            }
        }
        // Lowest coarse risk first; ties go to the site nearer the world origin, then lower X,
        // then lower Z, so the order is total and repeatable.
        coarse.sort(Comparator.comparingLong(V6CoarseCandidate::risk)
                        .thenComparingLong(candidate -> horizontalDistanceSquared(candidate.position()))
                        .thenComparingInt(candidate -> candidate.position().getX())
                        .thenComparingInt(candidate -> candidate.position().getZ()));

        List<AnchorCandidate> exact = new ArrayList<>(V6_MAX_EXACT_SITES);
        int exactChecked = 0;
        for (V6CoarseCandidate coarseCandidate : coarse) {
            // Stop at six full assessments or three accepted sites, whichever comes first, since
            // full assessments are the costly step.
            if (exactChecked == V6_MAX_EXACT_SITES || exact.size() == V6_MAX_DENSE_FINALISTS) {
                break;
            }
            exactChecked++;
            BlockPos origin = coarseCandidate.position();
            CandidateAssessment assessment = assessSurface(role, origin.getX(), origin.getZ(), session, true);
            if (assessment.accepted()) {
                exact.add(new AnchorCandidate(origin, assessment));
            }
        }

        AnchorCandidate winner = null;
        DenseScore winnerScore = null;
        for (AnchorCandidate candidate : exact) {
            DenseScore score = denseAnchorScore(role, candidate.position(), session);
            // Equal DenseScores are broken by distance to the world origin; winner is always set
            // together with winnerScore, so the tie branch never reads a null winner.
            if (winnerScore == null || score.compareTo(winnerScore) < 0
                    || (score.compareTo(winnerScore) == 0
                            && horizontalDistanceSquared(candidate.position())
                                    < horizontalDistanceSquared(winner.position()))) {
                winner = candidate;
                winnerScore = score;
            }
        }
        // Null tells planMeasured to log a warning and run the legacy scan.
        if (winner == null) {
            return null;
        }
        BlockPos origin = winner.position();
        // origin_distance is the rounded Euclidean distance from the world origin; the sample and
        // hint counts are deltas since this role began.
        LOGGER.info("DTC V6 quality capital {} anchor={},{} origin_distance={} median_first_free_y={} p10={} p90={} "
                        + "worst_delta={} wet={} ocean={} perimeter_wet={} perimeter_ocean={} climate_hints={} "
                        + "terrain_samples={} coarse_sites={} exact_sites={} dense_finalists={}",
                role,
                origin.getX(),
                origin.getZ(),
                Math.round(Math.sqrt(horizontalDistanceSquared(origin))),
                winnerScore.medianY(),
                winnerScore.p10Y(),
                winnerScore.p90Y(),
                winnerScore.maximumDelta(),
                winnerScore.wet(),
                winnerScore.majorWater(),
                winnerScore.perimeterWet(),
                winnerScore.perimeterOcean(),
                session.metrics().biomeHintQueries() - hintsBefore,
                session.metrics().terrainSamples() - samplesBefore,
                coarse.size(),
                exactChecked,
                exact.size());
        // Y is the stencil-centre surface height from the exact assessment, not a value taken from
        // the dense witnesses.
        return new CapitalAnchor(role, new BlockPos(
                origin.getX(), winner.assessment().surfaceY(), origin.getZ()));
    }

    /**
     * Bands by distance from the world origin: under 4,096, under 8,192, under 12,288, and beyond.
     * For (5000, 3000) the squared distance 34,000,000 lies between 4,096² = 16,777,216 and 8,192²
     * = 67,108,864, so the band is 1.
     */
    private static int v6DistanceBucket(BlockPos origin) {
        long distanceSquared = horizontalDistanceSquared(origin);
        if (distanceSquared < 4_096L * 4_096L) {
            return 0;
        }
        if (distanceSquared < 8_192L * 8_192L) {
            return 1;
        }
        if (distanceSquared < 12_288L * 12_288L) {
            return 2;
        }
        return 3;
    }

    /**
     * Squared distance from the world origin, computed in long so large block coordinates do not
     * overflow int; used for distance bands and tie-breaks.
     */
    private static long horizontalDistanceSquared(BlockPos origin) {
        long dx = origin.getX();
        long dz = origin.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Nine-point coarse risk: the centre, four diagonal points 192 blocks out and four axis points
     * 224 out, where indices 5 to 8 count as perimeter. Revision 8 and up weight mismatch, ocean
     * and wetness more heavily. Example at revision 8: one role mismatch, one wet non-ocean
     * perimeter point and every surface at Y 75 give 2,000 + 1,000 + 400 + 27×3 + 3 = 3,484; the
     * same inputs below revision 8 give 1,000 + 300 + 120 + 81 + 3 = 1,504.
     */
    private long v6CoarseRisk(DtcBiomeRole role, BlockPos origin, SamplingSession session) {
        int[][] offsets = {
                {0, 0},
                {-192, -192}, {192, -192}, {-192, 192}, {192, 192},
                {-224, 0}, {224, 0}, {0, -224}, {0, 224},
        };
        long matchingRole = 0;
        long ocean = 0;
        long perimeterWet = 0;
        long wet = 0;
        long totalFirstFreeDeviation = 0;
        long maximumFirstFreeDeviation = 0;
        for (int index = 0; index < offsets.length; index++) {
            CapitalTerrainSample sample = sample(
                    session,
                    origin.getX() + offsets[index][0],
                    origin.getZ() + offsets[index][1]);
            // Counted into matchingRole: samples that do not match the role, unless they are
            // lakes.
            if (!sample.matches(role) && sample.hydrology() != CapitalHydrology.LAKE) {
                matchingRole++;
            }
            // A wet sample counts once in wet and, at the axis points, again in perimeterWet, so
            // perimeter water pays both weights.
            if (!sample.isDryLand()) {
                wet++;
                if (index >= 5) {
                    perimeterWet++;
                }
            }
            if (sample.hydrology() == CapitalHydrology.OCEAN) {
                ocean++;
            }
            // Surface height is widened to long before subtracting, so extreme heights cannot
            // overflow.
            long deviation = Math.abs(sample.surfaceY() - (long) PREFERRED_FIRST_FREE_Y);
            totalFirstFreeDeviation += deviation;
            maximumFirstFreeDeviation = Math.max(maximumFirstFreeDeviation, deviation);
        }
        long oceanWeight = policy.revision() >= 8 ? 5_000L : 500L;
        long outerWetWeight = policy.revision() >= 8 ? 1_000L : 300L;
        long wetWeight = policy.revision() >= 8 ? 400L : 120L;
        return matchingRole * (policy.revision() >= 8 ? 2_000L : 1_000L)
                + ocean * oceanWeight
                + perimeterWet * outerWetWeight
                + wet * wetWeight
                + totalFirstFreeDeviation * 3L
                + maximumFirstFreeDeviation;
    }

    /**
     * Position with a coarse risk where lower is better; revisions 7 and 8 reuse it for their
     * coarse and five-point scores.
     */
    private record V6CoarseCandidate(BlockPos position, long risk) {}

    /**
     * Revision 8 search: survey spread-out centres, keep those whose centre sample matches the
     * role and is neither ocean nor river, seed up to four well-separated regions, probe a 3×3
     * footprint around each, and fully assess the best and second-best local site per region. With
     * no accepted site it ranks coarse sites on dense terrain alone, and it returns null when
     * nothing qualifies or the best worst-witness deviation exceeds 64.
     */
    private CapitalAnchor footprintSearchV8(
            long seed,
            DtcBiomeRole role,
            List<CapitalAnchor> accepted,
            SamplingSession session) {
        long samplesBefore = session.metrics().terrainSamples();
        List<BlockPos> phaseZeroSurvey = v8RegionSurveyCandidates(seed, role, accepted);
        List<List<V7CenterCandidate>> radialBuckets = new ArrayList<>(V6_RADIAL_BUCKETS);
        for (int index = 0; index < V6_RADIAL_BUCKETS; index++) {
            radialBuckets.add(new ArrayList<>());
        }
        for (BlockPos origin : phaseZeroSurvey) {
            if (!isFarEnough(origin, accepted)) {
                continue;
            }
            // Only the centre is sampled here; its risk is its height deviation plus 200 when it
            // is wet but not ocean or river.
            CapitalTerrainSample center = sample(session, origin.getX(), origin.getZ());
            if (!center.matches(role)
                    || center.hydrology() == CapitalHydrology.OCEAN
                    || center.hydrology() == CapitalHydrology.RIVER) {
                continue;
            }
            long risk = Math.abs(center.surfaceY() - (long) PREFERRED_FIRST_FREE_Y)
                    + (center.isDryLand() ? 0L : 200L);
            radialBuckets.get(v6DistanceBucket(origin)).add(new V7CenterCandidate(origin, risk));
        }
        List<V7CenterCandidate> seeds = new ArrayList<>(V8_MAX_REGION_SEEDS);
        List<V7CenterCandidate> withheld = new ArrayList<>();
        int matchingSurveyCenters = 0;
        // Each distance band contributes its lowest-risk centre that lies 512 blocks from earlier
        // seeds; bands are visited nearest first, so nearer bands seed first.
        for (List<V7CenterCandidate> bucket : radialBuckets) {
            matchingSurveyCenters += bucket.size();
            bucket.sort(Comparator.comparingLong(V7CenterCandidate::risk)
                    .thenComparingLong(candidate -> horizontalDistanceSquared(candidate.position())));
            // Every matching centre, seeds included, is pooled for the second selection; a seed
            // already taken fails the separation test against itself and is not added twice.
            withheld.addAll(bucket);
            for (V7CenterCandidate candidate : bucket) {
                if (v8SeparateRegion(candidate.position(), seeds)) {
                    seeds.add(candidate);
                    break;
                }
            }
        }
        // Remaining seed slots go to the lowest-risk pooled centres across all bands, still 512
        // blocks apart.
        withheld.sort(Comparator.comparingLong(V7CenterCandidate::risk)
                .thenComparingLong(candidate -> horizontalDistanceSquared(candidate.position())));
        for (V7CenterCandidate candidate : withheld) {
            if (seeds.size() == V8_MAX_REGION_SEEDS) {
                break;
            }
            if (v8SeparateRegion(candidate.position(), seeds)) {
                seeds.add(candidate);
            }
        }

        List<V6CoarseCandidate> firstCoarse = new ArrayList<>();
        List<V6CoarseCandidate> secondCoarse = new ArrayList<>();
        int localFootprintSites = 0;
        for (V7CenterCandidate regionSeed : seeds) {
            List<V6CoarseCandidate> localSites = new ArrayList<>(9);
            // Probe a 3×3 grid with 192-block steps around the seed; addExact turns coordinate
            // overflow into an exception instead of wrapping.
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    BlockPos origin = new BlockPos(
                            Math.addExact(regionSeed.position().getX(), dx * V8_LOCAL_STEP),
                            0,
                            Math.addExact(regionSeed.position().getZ(), dz * V8_LOCAL_STEP));
                    if (!isFarEnough(origin, accepted)) {
                        continue;
                    }
                    CapitalTerrainSample center = sample(session, origin.getX(), origin.getZ());
                    if (!center.matches(role)
                            || center.hydrology() == CapitalHydrology.OCEAN
                            || center.hydrology() == CapitalHydrology.RIVER) {
                        continue;
                    }
                    // Each probe passing the centre check gets the cheaper five-point risk; only
                    // the two best per region pay for the nine-point coarse risk.
                    localFootprintSites++;
                    localSites.add(new V6CoarseCandidate(origin, v8FivePointRisk(role, origin, session)));
                }
            }
            localSites.sort(Comparator.comparingLong(V6CoarseCandidate::risk)
                    .thenComparingLong(candidate -> horizontalDistanceSquared(candidate.position())));
            if (!localSites.isEmpty()) {
                BlockPos first = localSites.getFirst().position();
                firstCoarse.add(new V6CoarseCandidate(first, v6CoarseRisk(role, first, session)));
            }
            if (localSites.size() >= 2) {
                BlockPos second = localSites.get(1).position();
                secondCoarse.add(new V6CoarseCandidate(second, v6CoarseRisk(role, second, session)));
            }
        }

        // Every first-choice site precedes every second-choice site, so each region gets an exact
        // check before any region gets a second one.
        Comparator<V6CoarseCandidate> coarseOrder = Comparator
                .comparingLong(V6CoarseCandidate::risk)
                .thenComparingLong(candidate -> horizontalDistanceSquared(candidate.position()))
                .thenComparingInt(candidate -> candidate.position().getX())
                .thenComparingInt(candidate -> candidate.position().getZ());
        firstCoarse.sort(coarseOrder);
        secondCoarse.sort(coarseOrder);
        List<V6CoarseCandidate> coarse = new ArrayList<>(firstCoarse.size() + secondCoarse.size());
        coarse.addAll(firstCoarse);
        coarse.addAll(secondCoarse);
        List<AnchorCandidate> exact = new ArrayList<>(V8_MAX_EXACT_SITES);
        int exactChecked = 0;
        for (V6CoarseCandidate candidate : coarse) {
            // At most six full assessments, with no early stop on three accepted sites; only the
            // first three accepted sites are then dense-scored.
            if (exactChecked == V8_MAX_EXACT_SITES) {
                break;
            }
            exactChecked++;
            BlockPos origin = candidate.position();
            CandidateAssessment assessment = assessSurface(role, origin.getX(), origin.getZ(), session, true);
            if (assessment.accepted()) {
                exact.add(new AnchorCandidate(origin, assessment));
            }
        }
        CapitalAnchor anchor = null;
        DenseScore winnerScore = null;
        int denseChecked = 0;
        for (AnchorCandidate candidate : exact) {
            if (denseChecked == V8_MAX_DENSE_FINALISTS) {
                break;
            }
            denseChecked++;
            DenseScore score = denseAnchorScore(role, candidate.position(), session);
            // Ties on DenseScore prefer the site nearer the world origin; anchor is set whenever
            // winnerScore is, so it is non-null in the tie branch.
            if (winnerScore == null
                    || score.compareTo(winnerScore) < 0
                    || (score.compareTo(winnerScore) == 0
                            && horizontalDistanceSquared(candidate.position())
                                    < horizontalDistanceSquared(anchor.position()))) {
                BlockPos origin = candidate.position();
                anchor = new CapitalAnchor(role, new BlockPos(
                        origin.getX(), candidate.assessment().surfaceY(), origin.getZ()));
                winnerScore = score;
            }
        }

        if (anchor == null) {
            // No exact site passed: rank the leading coarse sites on dense terrain alone.
            List<V6CoarseCandidate> available = coarse.stream()
                    .limit(V8_MAX_EXACT_SITES)
                    .filter(candidate -> {
                        // Among the first six coarse sites, re-reads each centre through the
                        // session and keeps only role-matching, non-ocean, non-river ones, then
                        // re-sorts them by coarse risk alone, so a second-choice site can now rank
                        // above a first-choice one.
                        BlockPos origin = candidate.position();
                        CapitalTerrainSample sample = sample(session, origin.getX(), origin.getZ());
                        return sample.matches(role)
                                && sample.hydrology() != CapitalHydrology.OCEAN
                                && sample.hydrology() != CapitalHydrology.RIVER;
                    })
                    .sorted(coarseOrder)
                    .limit(V8_MAX_DENSE_FINALISTS)
                    .toList();
            // Up to three of them are scored on dense terrain only; the anchor's Y is the centre
            // sample's surface height, since no exact assessment exists.
            for (V6CoarseCandidate candidate : available) {
                BlockPos origin = candidate.position();
                DenseScore score = denseAnchorScore(role, origin, session);
                if (winnerScore == null
                        || score.compareTo(winnerScore) < 0
                        || (score.compareTo(winnerScore) == 0
                                && horizontalDistanceSquared(origin)
                                        < horizontalDistanceSquared(anchor.position()))) {
                    CapitalTerrainSample sample = sample(session, origin.getX(), origin.getZ());
                    anchor = new CapitalAnchor(role, new BlockPos(origin.getX(), sample.surfaceY(), origin.getZ()));
                    winnerScore = score;
                }
            }
            if (anchor == null) {
                return null;
            }
            // A best-effort site whose worst witness deviates more than 64 blocks from Y 72 is
            // refused, sending the role to the legacy scan.
            if (winnerScore.maximumDelta() > V8_MAX_SOFT_DELTA) {
                LOGGER.warn("DTC V8 best-effort footprint for {} exceeds max grade delta {} > {}; using finite legacy rescue",
                        role,
                        winnerScore.maximumDelta(),
                        V8_MAX_SOFT_DELTA);
                return null;
            }
            BlockPos origin = anchor.position();
            // Logged as a warning because the site did not pass the exact assessment;
            // surveyed_sites reports the exact checks made.
            LOGGER.warn("DTC V8 best-effort footprint capital {} anchor={},{} surveyed_sites={} ranked_sites={} "
                            + "wet={} ocean={} worst_delta={} terrain_samples={}; exact dry-role site unavailable",
                    role,
                    origin.getX(),
                    origin.getZ(),
                    exactChecked,
                    available.size(),
                    winnerScore.wet(),
                    winnerScore.majorWater(),
                    winnerScore.maximumDelta(),
                    session.metrics().terrainSamples() - samplesBefore);
            return anchor;
        }

        // Success log; the counts cover the survey through to the dense finalists, plus terrain
        // samples spent since this role began.
        BlockPos origin = anchor.position();
        LOGGER.info("DTC V8 footprint capital {} anchor={},{} origin_distance={} median_first_free_y={} p10={} p90={} "
                        + "worst_delta={} wet={} ocean={} perimeter_wet={} perimeter_ocean={} terrain_samples={} "
                        + "survey_sites={} matching_centers={} regions={} local_sites={} coarse_sites={} exact_sites={} dense_finalists={}",
                role,
                origin.getX(),
                origin.getZ(),
                Math.round(Math.sqrt(horizontalDistanceSquared(origin))),
                winnerScore.medianY(),
                winnerScore.p10Y(),
                winnerScore.p90Y(),
                winnerScore.maximumDelta(),
                winnerScore.wet(),
                winnerScore.majorWater(),
                winnerScore.perimeterWet(),
                winnerScore.perimeterOcean(),
                session.metrics().terrainSamples() - samplesBefore,
                phaseZeroSurvey.size(),
                matchingSurveyCenters,
                seeds.size(),
                localFootprintSites,
                coarse.size(),
                exactChecked,
                denseChecked);
        return anchor;
    }

    /**
     * Groups candidate centres by phase (0 to 3) and distance band, ignoring centres beyond 16,384
     * blocks, and picks up to four evenly spaced centres from each of the sixteen groups, so at
     * most 64. accepted is only null-checked here; the caller filters by distance afterwards.
     */
    List<BlockPos> v8RegionSurveyCandidates(long seed, DtcBiomeRole role, List<CapitalAnchor> accepted) {
        Objects.requireNonNull(accepted, "alreadyAccepted");
        int sideCount = 2 * policy.candidateGridRadius() + 1;
        int totalCells = Math.multiplyExact(sideCount, sideCount);
        List<List<BlockPos>> radialBuckets = new ArrayList<>(V8_SURVEY_PHASES * V6_RADIAL_BUCKETS);
        for (int index = 0; index < V8_SURVEY_PHASES * V6_RADIAL_BUCKETS; index++) {
            radialBuckets.add(new ArrayList<>());
        }
        List<BlockPos> candidates = candidateCenters(seed, role);
        for (int index = 0; index < candidates.size(); index++) {
            // candidateCenters lists phase 0 for every cell first, then phases 1 onward cell by
            // cell, so after totalCells the phase cycles 1, 2, and so on up to count−1. The modulo
            // is reached only when the list is longer than totalCells, which needs at least two
            // phases.
            int phase = index < totalCells
                    ? 0
                    : 1 + ((index - totalCells) % (policy.candidatePhaseCount() - 1));
            if (phase >= V8_SURVEY_PHASES) {
                continue;
            }
            BlockPos origin = candidates.get(index);
            if (horizontalDistanceSquared(origin) <= V8_MAX_SURVEY_RADIUS_SQUARED) {
                radialBuckets.get(phase * V6_RADIAL_BUCKETS + v6DistanceBucket(origin)).add(origin);
            }
        }

        List<BlockPos> survey = new ArrayList<>(
                V8_SURVEY_PHASES * V6_RADIAL_BUCKETS * V8_CENTERS_PER_PHASE_BAND);
        for (List<BlockPos> bucket : radialBuckets) {
            // Even spacing: a group of 10 with a target of 4 picks indices 0, 3, 6 and 9
            // (index·9/3), so with two or more picks the first and last entries are always
            // included.
            int target = Math.min(V8_CENTERS_PER_PHASE_BAND, bucket.size());
            for (int index = 0; index < target; index++) {
                int selected = target == 1
                        ? 0
                        : (int) ((long) index * (bucket.size() - 1L) / (long) (target - 1));
                survey.add(bucket.get(selected));
            }
        }
        // Immutable copy in phase-major order, then by distance band.
        return List.copyOf(survey);
    }

    /**
     * True when origin is at least 512 blocks from every seed; an empty seed list always passes.
     */
    private static boolean v8SeparateRegion(BlockPos origin, List<V7CenterCandidate> seeds) {
        long separation = (long) V8_MIN_REGION_SEPARATION * V8_MIN_REGION_SEPARATION;
        for (V7CenterCandidate seed : seeds) {
            long dx = (long) origin.getX() - seed.position().getX();
            long dz = (long) origin.getZ() - seed.position().getZ();
            if (dx * dx + dz * dz < separation) {
                return false;
            }
        }
        return true;
    }

    /**
     * Five-point risk with fixed heavy weights: the centre plus four axis points 192 blocks out,
     * where ocean counts both oceans and rivers. Example: one wet river sample at Y 62 that still
     * matches the role, others dry at Y 72, gives 5,000 + 400 + 10×3 + 10 = 5,440.
     */
    private long v8FivePointRisk(DtcBiomeRole role, BlockPos origin, SamplingSession session) {
        long wrongRole = 0;
        long ocean = 0;
        long wet = 0;
        long totalDeviation = 0;
        long maximumDeviation = 0;
        for (int[] offset : new int[][] {{0, 0}, {-192, 0}, {192, 0}, {0, -192}, {0, 192}}) {
            CapitalTerrainSample sample = sample(
                    session,
                    Math.addExact(origin.getX(), offset[0]),
                    Math.addExact(origin.getZ(), offset[1]));
            if (!sample.matches(role) && sample.hydrology() != CapitalHydrology.LAKE) {
                wrongRole++;
            }
            if (!sample.isDryLand()) {
                wet++;
            }
            if (sample.hydrology() == CapitalHydrology.OCEAN
                    || sample.hydrology() == CapitalHydrology.RIVER) {
                ocean++;
            }
            long deviation = Math.abs(sample.surfaceY() - (long) PREFERRED_FIRST_FREE_Y);
            totalDeviation += deviation;
            maximumDeviation = Math.max(maximumDeviation, deviation);
        }
        return wrongRole * 2_000L
                + ocean * 5_000L
                + wet * 400L
                + totalDeviation * 3L
                + maximumDeviation;
    }

    /**
     * Revision 7 search: sample the centres of up to 64 surveyed candidates, keep the three
     * lowest-risk role-matching, non-ocean, non-river centres per distance band, coarse-score
     * them, assess in risk order until three pass or six were tried, and return the best
     * DenseScore or null.
     */
    private CapitalAnchor surfaceAwareV7(
            long seed,
            DtcBiomeRole role,
            List<CapitalAnchor> accepted,
            SamplingSession session) {
        long samplesBefore = session.metrics().terrainSamples();
        List<BlockPos> survey = v7CenterSurveyCandidates(seed, role, accepted);
        List<List<V7CenterCandidate>> centersByBucket = new ArrayList<>(V6_RADIAL_BUCKETS);
        for (int index = 0; index < V6_RADIAL_BUCKETS; index++) {
            centersByBucket.add(new ArrayList<>());
        }
        for (BlockPos origin : survey) {
            CapitalTerrainSample center = sample(session, origin.getX(), origin.getZ());
            if (!center.matches(role)
                    || center.hydrology() == CapitalHydrology.OCEAN
                    || center.hydrology() == CapitalHydrology.RIVER) {
                continue;
            }
            // Wet centres that passed the filter pay 200 on top of their height deviation, ranking
            // them behind dry centres within 200 blocks of the target height.
            long risk = Math.abs(center.surfaceY() - (long) PREFERRED_FIRST_FREE_Y)
                    + (center.isDryLand() ? 0L : 200L);
            centersByBucket.get(v6DistanceBucket(origin)).add(new V7CenterCandidate(origin, risk));
        }

        List<V6CoarseCandidate> coarse = new ArrayList<>(V6_RADIAL_BUCKETS * V6_COARSE_PER_BUCKET);
        int matchingCenters = 0;
        for (List<V7CenterCandidate> bucket : centersByBucket) {
            matchingCenters += bucket.size();
            bucket.sort(Comparator.comparingLong(V7CenterCandidate::risk)
                    .thenComparingLong(candidate -> horizontalDistanceSquared(candidate.position())));
            // Centre-risk ties go to the centre nearer the world origin.
            for (int index = 0; index < Math.min(V7_COARSE_PER_BUCKET, bucket.size()); index++) {
                BlockPos origin = bucket.get(index).position();
                coarse.add(new V6CoarseCandidate(
                        origin,
                        v6CoarseRisk(role, origin, session)));
            }
        }
        coarse.sort(Comparator.comparingLong(V6CoarseCandidate::risk)
                .thenComparingLong(candidate -> horizontalDistanceSquared(candidate.position()))
                .thenComparingInt(candidate -> candidate.position().getX())
                .thenComparingInt(candidate -> candidate.position().getZ()));

        List<AnchorCandidate> exact = new ArrayList<>(V7_MAX_DENSE_FINALISTS);
        int exactChecked = 0;
        for (V6CoarseCandidate coarseCandidate : coarse) {
            // Stop at six full assessments or three accepted sites, whichever comes first.
            if (exactChecked == V7_MAX_EXACT_SITES || exact.size() == V7_MAX_DENSE_FINALISTS) {
                break;
            }
            exactChecked++;
            BlockPos origin = coarseCandidate.position();
            CandidateAssessment assessment = assessSurface(role, origin.getX(), origin.getZ(), session, true);
            if (assessment.accepted()) {
                exact.add(new AnchorCandidate(origin, assessment));
            }
        }

        AnchorCandidate winner = null;
        DenseScore winnerScore = null;
        for (AnchorCandidate candidate : exact) {
            DenseScore score = denseAnchorScore(role, candidate.position(), session);
            if (winnerScore == null
                    || score.compareTo(winnerScore) < 0
                    || (score.compareTo(winnerScore) == 0
                            && horizontalDistanceSquared(candidate.position())
                                    < horizontalDistanceSquared(winner.position()))) {
                winner = candidate;
                winnerScore = score;
            }
        }
        if (winner == null) {
            return null;
        }
        BlockPos origin = winner.position();
        LOGGER.info("DTC V7 surface capital {} anchor={},{} origin_distance={} median_first_free_y={} p10={} p90={} "
                        + "worst_delta={} wet={} ocean={} perimeter_wet={} perimeter_ocean={} terrain_samples={} "
                        + "center_sites={} matching_centers={} coarse_sites={} exact_sites={} dense_finalists={}",
                role,
                origin.getX(),
                origin.getZ(),
                Math.round(Math.sqrt(horizontalDistanceSquared(origin))),
                winnerScore.medianY(),
                winnerScore.p10Y(),
                winnerScore.p90Y(),
                winnerScore.maximumDelta(),
                winnerScore.wet(),
                winnerScore.majorWater(),
                winnerScore.perimeterWet(),
                winnerScore.perimeterOcean(),
                session.metrics().terrainSamples() - samplesBefore,
                survey.size(),
                matchingCenters,
                coarse.size(),
                exactChecked,
                exact.size());
        return new CapitalAnchor(role, new BlockPos(
                origin.getX(), winner.assessment().surfaceY(), origin.getZ()));
    }

    /**
     * Takes the first 256 candidate centres, drops those too close to accepted anchors (they still
     * use up the budget), bands the rest by distance and keeps up to 16 evenly spaced ones per
     * band, so at most 64.
     */
    List<BlockPos> v7CenterSurveyCandidates(long seed, DtcBiomeRole role, List<CapitalAnchor> accepted) {
        List<List<BlockPos>> centersByBucket = new ArrayList<>(V6_RADIAL_BUCKETS);
        for (int index = 0; index < V6_RADIAL_BUCKETS; index++) {
            centersByBucket.add(new ArrayList<>());
        }
        int examined = 0;
        for (BlockPos origin : candidateCenters(seed, role)) {
            if (examined++ == V7_CENTER_PREFIX) {
                break;
            }
            if (isFarEnough(origin, accepted)) {
                centersByBucket.get(v6DistanceBucket(origin)).add(origin);
            }
        }
        List<BlockPos> survey = new ArrayList<>(V6_RADIAL_BUCKETS * V7_CENTERS_PER_BUCKET);
        for (List<BlockPos> bucket : centersByBucket) {
            int bucketSize = Math.min(V7_CENTERS_PER_BUCKET, bucket.size());
            for (int rank = 0; rank < bucketSize; rank++) {
                // Picks spread over the whole band: with 40 centres and 16 picks, rank 5 maps to
                // 5·39/15 = 13.
                int sourceIndex = bucketSize == 1
                        ? 0
                        : (int) ((long) rank * (bucket.size() - 1L)
                                / (long) (bucketSize - 1));
                survey.add(bucket.get(sourceIndex));
            }
        }
        return List.copyOf(survey);
    }

    /**
     * Centre position with a cheap risk from one centre sample, used by revisions 7 and 8 to rank
     * surveyed centres.
     */
    private record V7CenterCandidate(BlockPos position, long risk) {}

    /**
     * Scores a site from 33 witnesses: a 5×5 grid at 96-block steps and eight perimeter points 224
     * blocks out. The part of the largest deviation above 12 is charged three times, water and
     * wetness cost far more from revision 6, and four or more wet perimeter points add 1,000.
     * Example: all witnesses dry, matching and at Y 80 give 8 + 0 + 264/8 = 41; raising one to Y
     * 92 gives 20 + 16 + 276/8 = 70 in integer division.
     */
    private DenseScore denseAnchorScore(DtcBiomeRole role, BlockPos origin, SamplingSession session) {
        long wrongRoleSites = 0;
        long majorWaterSites = 0;
        long wetSites = 0;
        long maximumDelta = 0;
        long sumDeltas = 0;
        long perimeterWet = 0;
        long perimeterOcean = 0;
        int[] witnessValues = new int[ANCHOR_PORTFOLIO_WITNESSES];
        int witnessCount = 0;
        for (int dz = -2; dz <= 2; dz++) {
            for (int dx = -2; dx <= 2; dx++) {
                CapitalTerrainSample sample = sample(
                        session,
                        Math.addExact(origin.getX(), dx * CITY_WITNESS_STEP_BLOCKS),
                        Math.addExact(origin.getZ(), dz * CITY_WITNESS_STEP_BLOCKS));
                witnessValues[witnessCount++] = sample.surfaceY();
                // Lakes never count as a role mismatch, the same rule the coarse scores use.
                if (!sample.matches(role) && sample.hydrology() != CapitalHydrology.LAKE) {
                    wrongRoleSites++;
                }
                if (!sample.isDryLand()) {
                    wetSites++;
                }
                if (sample.hydrology() == CapitalHydrology.OCEAN
                        || sample.hydrology() == CapitalHydrology.RIVER) {
                    majorWaterSites++;
                }
                long delta = Math.abs(sample.surfaceY() - (long) PREFERRED_FIRST_FREE_Y);
                maximumDelta = Math.max(maximumDelta, delta);
                sumDeltas += delta;
            }
        }
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                CapitalTerrainSample sample = sample(
                        session,
                        Math.addExact(origin.getX(), dx * PERIMETER_WITNESS_RADIUS_BLOCKS),
                        Math.addExact(origin.getZ(), dz * PERIMETER_WITNESS_RADIUS_BLOCKS));
                witnessValues[witnessCount++] = sample.surfaceY();
                if (!sample.matches(role) && sample.hydrology() != CapitalHydrology.LAKE) {
                    wrongRoleSites++;
                }
                if (!sample.isDryLand()) {
                    wetSites++;
                    perimeterWet++;
                }
                // Only perimeter witnesses feed perimeterOcean; grid witnesses count ocean and
                // river together in majorWater alone.
                if (sample.hydrology() == CapitalHydrology.OCEAN) {
                    perimeterOcean++;
                }
                if (sample.hydrology() == CapitalHydrology.OCEAN
                        || sample.hydrology() == CapitalHydrology.RIVER) {
                    majorWaterSites++;
                }
                long delta = Math.abs(sample.surfaceY() - (long) PREFERRED_FIRST_FREE_Y);
                maximumDelta = Math.max(maximumDelta, delta);
                sumDeltas += delta;
            }
        }
        long risk = wrongRoleSites * 1_000L
                + majorWaterSites * (policy.revision() >= 6 ? 1_000L : 25L)
                + maximumDelta
                + Math.max(0L, maximumDelta - 12L) * 2L
                + wetSites * (policy.revision() >= 6 ? 200L : 2L)
                + sumDeltas / 8L
                // Wet and ocean perimeter witnesses weigh heavily so drier surroundings win.
                + perimeterWet * (policy.revision() >= 6 ? 400L : 100L)
                + perimeterOcean * (policy.revision() >= 6 ? 3_000L : 1_000L)
                + (perimeterWet >= 4 ? 1_000L : 0L);
        // Sorting the 33 heights puts the 10th, 50th and 90th percentiles at indices 3, 16 and 29;
        // they are only reported and take no part in comparison.
        Arrays.sort(witnessValues);
        int tenthPercentile = witnessValues[3];
        int median = witnessValues[16];
        int ninetiethPercentile = witnessValues[29];
        return new DenseScore(risk, wrongRoleSites, majorWaterSites, maximumDelta,
                wetSites, sumDeltas, perimeterWet, perimeterOcean,
                tenthPercentile, median, ninetiethPercentile);
    }

    /**
     * Accepted candidate's grid position (Y 0) together with the exact assessment that supplies
     * its surface Y.
     */
    private record AnchorCandidate(BlockPos position, CandidateAssessment assessment) {}

    /**
     * Orders by risk, then role mismatches, major water, maximum delta, wet count and delta sum;
     * perimeter counts and percentiles are not compared, so two scores can compare equal while
     * differing in them.
     */
    private record DenseScore(long risk, long wrongRole, long majorWater, long maximumDelta, long wet, long sumDeltas,
            long perimeterWet, long perimeterOcean, int p10Y, int medianY, int p90Y)
            implements Comparable<DenseScore> {
        @Override
        public int compareTo(DenseScore other) {
            int result = Long.compare(risk, other.risk);
            if (result == 0) {
                result = Long.compare(wrongRole, other.wrongRole);
            }
            if (result == 0) {
                result = Long.compare(majorWater, other.majorWater);
            }
            if (result == 0) {
                result = Long.compare(maximumDelta, other.maximumDelta);
            }
            if (result == 0) {
                result = Long.compare(wet, other.wet);
            }
            return result == 0 ? Long.compare(sumDeltas, other.sumDeltas) : result;
        }
    }

    /**
     * Re-runs every candidate of the role with prechecks and early terrain cuts off, to replace
     * diagnostics those shortcuts left incomplete. The first pass assessed every candidate without
     * accepting any, so an exact acceptance here means a shortcut rejected a site the full check
     * accepts, and it is raised as a planning exception.
     */
    private CandidateDiagnostics replayFailedRoleExactly(
            long seed, DtcBiomeRole role, List<CapitalAnchor> accepted, SamplingSession session) {
        CandidateDiagnostics exactDiagnostics = new CandidateDiagnostics();
        for (BlockPos origin : candidateCenters(seed, role)) {
            if (!isFarEnough(origin, accepted)) {
                exactDiagnostics.tooClose++;
                continue;
            }
            CandidateAssessment assessment = assessSurface(role, origin.getX(), origin.getZ(), session, false);
            if (assessment.accepted()) {
                throw new CapitalPlanningException("Terrain precheck contradicted exact sampling for "
                        + "biome role " + role + " at " + origin.getX() + "," + origin.getZ());
            }
            exactDiagnostics.observe(assessment);
        }
        return exactDiagnostics;
    }

    /**
     * Builds the role's ordered candidate list: a permutation of the (2r+1)² grid cells, reordered
     * by distance from the world origin from revision 5, emitted once for phase 0 and then, cell
     * by cell, for each further phase. The result holds cells × phase count positions, all at Y 0.
     */
    List<BlockPos> candidateCenters(long seed, DtcBiomeRole role) {
        Objects.requireNonNull(role, "role");
        int radius = policy.candidateGridRadius();
        int side = Math.addExact(Math.multiplyExact(2, radius), 1);
        int total = Math.multiplyExact(side, side);
        int geometryRevision = candidateGeometryRevision();
        // Seed, role ordinal and geometry revision together pick the permutation, so roles differ
        // for one seed and revision 1 differs from later revisions.
        long roleMix = mix64(seed ^ ((role.ordinal() + 1L) * ROLE_SALT) ^ geometryRevision);
        int start = Math.floorMod(roleMix, total);
        // A stride coprime with the cell count visits every cell once: with 25 cells, start 7 and
        // stride 3 the order begins 7, 10, 13, 16, 19, 22, 0, 3. A non-coprime stride is bumped
        // upward, wrapping to 1 at the cell count, until it is coprime.
        int step = 1 + Math.floorMod(mix64(roleMix ^ PERMUTATION_SALT), total - 1);
        while (greatestCommonDivisor(step, total) != 1) {
            step++;
            if (step == total) {
                step = 1;
            }
        }
        List<BlockPos> candidates = new ArrayList<>(policy.candidateCountPerRole());
        int[] cells = new int[total];
        for (int index = 0; index < total; index++) {
            // The long product keeps start + index·step from overflowing before the modulo.
            cells[index] = Math.floorMod(start + (long) index * step, total);
        }
        if (policy.revision() >= 5) {
            GridPhase basePhase = gridPhase(seed, role, 0);
            List<Integer> radialOrder = new ArrayList<>(total);
            for (int cell : cells) {
                radialOrder.add(cell);
            }
            // Cells are sorted by squared distance of their phase-0 position from the origin;
            // List.sort is stable, so equally distant cells keep their permuted order.
            radialOrder.sort(Comparator.comparingLong(index -> {
                long ox = (long) ((index % side) - radius) * policy.candidateSpacing() + basePhase.x();
                long oz = (long) ((index / side) - radius) * policy.candidateSpacing() + basePhase.z();
                return ox * ox + oz * oz;
            }));
            for (int index = 0; index < total; index++) {
                cells[index] = radialOrder.get(index);
            }
        }
        // Phase 0 for all cells comes first, so the first (2r+1)² entries cover the grid once;
        // v8RegionSurveyCandidates relies on this layout.
        appendPhaseCandidates(candidates, cells, side, radius, seed, role, 0);
        for (int index = 0; index < total; index++) {
            for (int phase = 1; phase < policy.candidatePhaseCount(); phase++) {
                appendCandidate(candidates, cells[index], side, radius, seed, role, phase);
            }
        }
        return List.copyOf(candidates);
    }

    private void appendPhaseCandidates(List<BlockPos> candidates, int[] cells, int side, int radius,
                                       long seed, DtcBiomeRole role, int phase) {
        for (int cell : cells) {
            appendCandidate(candidates, cell, side, radius, seed, role, phase);
        }
    }

    private void appendCandidate(List<BlockPos> candidates, int cell, int side, int radius,
                                 long seed, DtcBiomeRole role, int phase) {
        // Column is cell mod side and row is cell div side, each shifted by −radius so the grid
        // centres on the origin; with radius 2 and side 5, cell 7 becomes grid (0, −1). The phase
        // offset is then added in blocks, with overflow raising an exception.
        int gridX = (cell % side) - radius;
        int gridZ = (cell / side) - radius;
        GridPhase gridPhase = gridPhase(seed, role, phase);
        candidates.add(new BlockPos(
                Math.addExact(Math.multiplyExact(gridX, policy.candidateSpacing()), gridPhase.x()),
                0,
                Math.addExact(Math.multiplyExact(gridZ, policy.candidateSpacing()), gridPhase.z())));
    }

    private CandidateAssessment assessSurface(DtcBiomeRole role, int x, int z,
                                              SamplingSession session, boolean usePrecheck) {
        // Revision 1 uses the square grid check; every later revision uses the stencil-and-ring
        // check, where usePrecheck also turns on the early terrain cut.
        return policy.revision() == 1
                ? assessV1Surface(role, x, z, session)
                : assessV2Surface(role, x, z, session, usePrecheck);
    }

    /**
     * Samples a square grid of half-width outerCoreRingRadius at terrainSampleStep, rejecting at
     * the first sample that is wet or of another role, and records relief and the largest step
     * between neighbours. With radius 192 and step 32 the grid is 13×13 and the anchor height
     * comes from cell (6, 6).
     */
    private CandidateAssessment assessV1Surface(DtcBiomeRole role, int x, int z, SamplingSession session) {
        int radius = policy.outerCoreRingRadius();
        int step = policy.terrainSampleStep();
        int side = Math.addExact(Math.multiplyExact(2, radius / step), 1);
        int[][] heights = new int[side][side];
        int minimum = Integer.MAX_VALUE;
        int maximum = Integer.MIN_VALUE;
        long largestStep = 0;
        for (int row = 0; row < side; row++) {
            int dz = -radius + row * step;
            for (int column = 0; column < side; column++) {
                int dx = -radius + column * step;
                CapitalTerrainSample sample = sample(session, x + dx, z + dz);
                CandidateAssessment sampleRejection = rejectSample(sample.isDryLand(), sample.matches(role));
                if (sampleRejection != null) {
                    return sampleRejection;
                }
                int y = sample.surfaceY();
                heights[row][column] = y;
                minimum = Math.min(minimum, y);
                maximum = Math.max(maximum, y);
                // Differences are taken against the left and upper cells only, which covers every
                // adjacent pair exactly once.
                if (column > 0) {
                    largestStep = Math.max(largestStep, absoluteDifference(y, heights[row][column - 1]));
                }
                if (row > 0) {
                    largestStep = Math.max(largestStep, absoluteDifference(y, heights[row - 1][column]));
                }
            }
        }
        return terrainAssessment(heights[radius / step][radius / step], minimum, maximum, largestStep);
    }

    /**
     * Checks a 3×3 stencil at cityStencilRadius whose points must be dry (or, from revision 5, a
     * matching lake) and of the role, then an eight-point ring at outerCoreRingRadius needing at
     * least four dry matching points, and finally the terrain limits. From revision 4 it also
     * computes a clearing score in which the worst deviation dominates.
     */
    private CandidateAssessment assessV2Surface(DtcBiomeRole role, int x, int z,
                                                SamplingSession session, boolean useAcceleratedTerrainReject) {
        int stencilRadius = policy.cityStencilRadius();
        int[][] heights = new int[3][3];
        int minimum = Integer.MAX_VALUE;
        int maximum = Integer.MIN_VALUE;
        long largestStep = 0;
        long coreDeviationSum = 0;
        long outerDeviationSum = 0;
        long coreDeviationMaximum = 0;
        long outerDeviationMaximum = 0;
        long clearingScore = 0;
        for (int row = 0; row < 3; row++) {
            int dz = (row - 1) * stencilRadius;
            for (int column = 0; column < 3; column++) {
                int dx = (column - 1) * stencilRadius;
                // A definite precheck rejection skips the real sample and is marked as prechecked,
                // which can later trigger the exact replay.
                if (useAcceleratedTerrainReject && session.definitelyRejects(
                        role, x + dx, z + dz, CapitalTerrainSampler.SampleDomain.CITY_STENCIL)) {
                    return CandidateAssessment.prechecked();
                }
                CapitalTerrainSample sample = sample(session, x + dx, z + dz);
                // From revision 5 a lake surface of the requested role counts as acceptable core
                // ground.
                boolean lakeSurface = policy.revision() >= 5 && sample.matches(role)
                        && sample.hydrology() == CapitalHydrology.LAKE;
                CandidateAssessment sampleRejection = rejectSample(sample.isDryLand() || lakeSurface, sample.matches(role));
                if (sampleRejection != null) {
                    return sampleRejection;
                }
                int y = sample.surfaceY();
                long coreDeviation = absoluteDifference(y, PREFERRED_FIRST_FREE_Y);
                coreDeviationSum += coreDeviation;
                coreDeviationMaximum = Math.max(coreDeviationMaximum, coreDeviation);
                heights[row][column] = y;
                minimum = Math.min(minimum, y);
                maximum = Math.max(maximum, y);
                if (column > 0) {
                    largestStep = Math.max(largestStep, absoluteDifference(y, heights[row][column - 1]));
                }
                if (row > 0) {
                    largestStep = Math.max(largestStep, absoluteDifference(y, heights[row - 1][column]));
                }
                // Revisions 3 and 4 stop as soon as running relief or slope already exceeds a
                // limit, since further samples can only raise them; from revision 5 the limits no
                // longer reject, so the cut is off.
                if (useAcceleratedTerrainReject && policy.revision() >= 3
                        && policy.revision() < 5 && terrainLimitsExceeded(minimum, maximum, largestStep)) {
                    return acceleratedTerrainRejection(minimum, maximum, largestStep);
                }
            }
        }

        int ringRadius = policy.outerCoreRingRadius();
        int matchingRingSites = 0;
        int allowedRiverRingSites = 0;
        int hydrologyExceptionSites = 0;
        for (int row = 0; row < 3; row++) {
            int dz = (row - 1) * ringRadius;
            for (int column = 0; column < 3; column++) {
                if (column == 1 && row == 1) {
                    continue;
                }
                int dx = (column - 1) * ringRadius;
                if (useAcceleratedTerrainReject && session.definitelyRejects(
                        role, x + dx, z + dz, CapitalTerrainSampler.SampleDomain.OUTER_RING)) {
                    return CandidateAssessment.prechecked();
                }
                CapitalTerrainSample sample = sample(session, x + dx, z + dz);
                long outerDeviation = absoluteDifference(sample.surfaceY(), PREFERRED_FIRST_FREE_Y);
                outerDeviationSum += outerDeviation;
                outerDeviationMaximum = Math.max(outerDeviationMaximum, outerDeviation);
                // Ring outcomes: a dry matching point counts; a river with no biome role is
                // tolerated; from revision 4 up to two further non-ocean wet points are tolerated,
                // and the pre-increment makes the third fail; anything else rejects the site with
                // its biome or hydrology reason.
                if (sample.matches(role) && sample.isDryLand()) {
                    matchingRingSites++;
                } else if (sample.biomeRole().isEmpty()
                        && sample.hydrology() == CapitalHydrology.RIVER) {
                    allowedRiverRingSites++;
                } else if (policy.revision() >= 4
                        && sample.hydrology() != CapitalHydrology.OCEAN
                        && !sample.isDryLand()
                        && ++hydrologyExceptionSites <= 2) {
                    // From revision 4 up to two non-ocean wet ring samples are tolerated.
                    allowedRiverRingSites++;
                } else {
                    CandidateAssessment sampleRejection = rejectSample(sample.isDryLand(), sample.matches(role));
                    return sampleRejection != null
                            ? sampleRejection
                            : CandidateAssessment.rejected(Rejection.HYDROLOGY);
                }
            }
        }
        // At least four of the eight ring points must be dry ground of the role.
        if (matchingRingSites < 4) {
            return CandidateAssessment.rejected(Rejection.BIOME);
        }
        if (policy.revision() >= 4) {
            // The 1,000,000 multiplier makes the worst deviations decide first. Example: core
            // maximum 5, outer maximum 10, core sum 20, outer sum 40 and one tolerated ring point
            // give 30,000,000 + 80 + 40 + 64 = 30,000,184.
            clearingScore = 1_000_000L * (coreDeviationMaximum * 4L + outerDeviationMaximum)
                    + coreDeviationSum * 4L
                    + outerDeviationSum
                    + allowedRiverRingSites * 64L;
        }
        // The terrain result is rebuilt to carry the clearing score, which terrainAssessment
        // leaves at zero.
        CandidateAssessment terrainResult = terrainAssessment(heights[1][1], minimum, maximum, largestStep);
        return new CandidateAssessment(terrainResult.accepted(), terrainResult.surfaceY(),
                terrainResult.totalRelief(), terrainResult.maximumLocalSlope(),
                terrainResult.reliefRejected(), terrainResult.slopeRejected(),
                terrainResult.immediateRejection(), terrainResult.precheckedRejected(),
                terrainResult.acceleratedTerrainRejection(), clearingScore);
    }

    /**
     * Relief is max minus min in long to avoid int overflow; below revision 5 relief over
     * maxTotalRelief or a neighbour step over maxLocalSlope rejects the site.
     */
    private CandidateAssessment terrainAssessment(int surfaceY, int minimum, int maximum, long largestStep) {
        long relief = (long) maximum - minimum;
        // From revision 5 relief and slope are recorded but no longer reject a site.
        boolean reliefRejected = policy.revision() < 5 && relief > policy.maxTotalRelief();
        boolean slopeRejected = policy.revision() < 5 && largestStep > policy.maxLocalSlope();
        boolean accepted = !reliefRejected && !slopeRejected;
        return new CandidateAssessment(accepted, surfaceY, relief, largestStep, reliefRejected, slopeRejected,
                null, false, false, 0L);
    }

    /**
     * Same limits as terrainAssessment, applied early to running values for revisions 3 and 4.
     */
    private boolean terrainLimitsExceeded(int minimum, int maximum, long largestStep) {
        return (long) maximum - minimum > policy.maxTotalRelief()
                || largestStep > policy.maxLocalSlope();
    }

    /**
     * Marks the result as an accelerated rejection with surface Y 0, so diagnostics count it apart
     * from complete cores.
     */
    private CandidateAssessment acceleratedTerrainRejection(int minimum, int maximum, long largestStep) {
        long relief = (long) maximum - minimum;
        return new CandidateAssessment(false, 0, relief, largestStep,
                relief > policy.maxTotalRelief(), largestStep > policy.maxLocalSlope(), null, false, true, 0L);
    }

    /**
     * Null means the sample is dry and of the role; otherwise the reason names what failed, with
     * both failures reported as BIOME_AND_HYDROLOGY.
     */
    private static CandidateAssessment rejectSample(boolean dryLand, boolean requestedRole) {
        if (dryLand && requestedRole) {
            return null;
        }
        Rejection rejection = !dryLand && !requestedRole ? Rejection.BIOME_AND_HYDROLOGY
                : (!dryLand ? Rejection.HYDROLOGY : Rejection.BIOME);
        return CandidateAssessment.rejected(rejection);
    }

    /**
     * Every terrain read in the planner comes through here with the session; sampler exceptions
     * and null results become CapitalPlanningException with the coordinates, while planning
     * exceptions pass through unwrapped.
     */
    private CapitalTerrainSample sample(CapitalTerrainSampler sampler, int x, int z) {
        try {
            CapitalTerrainSample sample = sampler.sample(x, z);
            return Objects.requireNonNull(sample, "Terrain sampler returned null at " + x + "," + z);
        } catch (CapitalPlanningException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new CapitalPlanningException("Terrain sampling failed at " + x + "," + z, exception);
        }
    }

    /**
     * Squared distance against every accepted anchor with exact arithmetic, so overflow raises
     * ArithmeticException instead of letting a distant point pass; an empty list accepts every
     * origin.
     */
    private boolean isFarEnough(BlockPos origin, List<CapitalAnchor> accepted) {
        long minimum = policy.minimumCapitalDistance();
        long minimumSquared = Math.multiplyExact(minimum, minimum);
        for (CapitalAnchor anchor : accepted) {
            long dx = (long) origin.getX() - anchor.position().getX();
            long dz = (long) origin.getZ() - anchor.position().getZ();
            long distanceSquared = Math.addExact(
                    Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
            if (distanceSquared < minimumSquared) {
                return false;
            }
        }
        return true;
    }

    /**
     * Difference computed in long so that extreme int heights cannot overflow.
     */
    private static long absoluteDifference(int first, int second) {
        return Math.abs((long) first - second);
    }

    /**
     * Result of one surface check. Rejected and prechecked results use −1 for relief and slope and
     * 0 for surface Y; clearingScore is computed only by complete stencil checks from revision 4
     * and is 0 otherwise.
     */
    private record CandidateAssessment(boolean accepted, int surfaceY, long totalRelief, long maximumLocalSlope,
                                       boolean reliefRejected, boolean slopeRejected,
                                       Rejection immediateRejection,
                                       boolean precheckedRejected, boolean acceleratedTerrainRejection,
                                       long clearingScore) {
        private static CandidateAssessment rejected(Rejection rejection) {
            return new CandidateAssessment(false, 0, -1L, -1L, false, false,
                    rejection, false, false, 0L);
        }

        private static CandidateAssessment prechecked() {
            return new CandidateAssessment(false, 0, -1L, -1L, false, false,
                    null, true, false, 0L);
        }
    }

    private enum Rejection { BIOME, HYDROLOGY, BIOME_AND_HYDROLOGY }

    /**
     * Failure tallies for one role, turned into the exception message when no site is found.
     */
    private static final class CandidateDiagnostics {
        private final EnumMap<Rejection, Integer> immediate = new EnumMap<>(Rejection.class);
        private int tooClose;
        private int completeDryRoleCores;
        private int reliefRejected;
        private int slopeRejected;
        private long bestTotalRelief = Long.MAX_VALUE;
        private long bestMaximumLocalSlope = Long.MAX_VALUE;
        private int precheckedRejected;
        private int acceleratedTerrainRejected;

        /**
         * Each assessment lands in exactly one bucket, tested in this order: prechecked,
         * accelerated terrain cut, immediate biome or hydrology reason, or a complete dry role
         * core whose relief and slope feed the best-seen minima.
         */
        private void observe(CandidateAssessment assessment) {
            if (assessment.precheckedRejected()) {
                precheckedRejected++;
                return;
            }
            if (assessment.acceleratedTerrainRejection()) {
                acceleratedTerrainRejected++;
                return;
            }
            if (assessment.immediateRejection() != null) {
                immediate.merge(assessment.immediateRejection(), 1, Integer::sum);
                return;
            }
            completeDryRoleCores++;
            bestTotalRelief = Math.min(bestTotalRelief, assessment.totalRelief());
            bestMaximumLocalSlope = Math.min(bestMaximumLocalSlope, assessment.maximumLocalSlope());
            if (assessment.reliefRejected()) {
                reliefRejected++;
            }
            if (assessment.slopeRejected()) {
                slopeRejected++;
            }
        }

        private String summary() {
            return "too_close=" + tooClose
                    + ", wrong_biome=" + immediate.getOrDefault(Rejection.BIOME, 0)
                    + ", forbidden_hydrology=" + immediate.getOrDefault(Rejection.HYDROLOGY, 0)
                    + ", wrong_biome_and_hydrology="
                    + immediate.getOrDefault(Rejection.BIOME_AND_HYDROLOGY, 0)
                    + ", complete_dry_role_cores=" + completeDryRoleCores
                    + ", relief_rejected=" + reliefRejected
                    + ", slope_rejected=" + slopeRejected
                    + ", best_total_relief=" + printable(bestTotalRelief)
                    + ", best_maximum_local_slope=" + printable(bestMaximumLocalSlope);
        }

        /**
         * Long.MAX_VALUE means no complete core was seen, printed as none.
         */
        private static String printable(long value) {
            return value == Long.MAX_VALUE ? "none" : Long.toString(value);
        }
    }

    /** Planned layout together with the sampling metrics gathered while planning it. */
    public record PlanningRun(CapitalLayout layout, SamplingMetrics sampling) {
        /**
         * Both parts are required; a null fails at construction.
         */
        public PlanningRun {
            Objects.requireNonNull(layout, "capital layout");
            Objects.requireNonNull(sampling, "sampling metrics");
        }
    }

    /** Counters of the terrain samples, prechecks and biome hints a planning run requested. */
    public record SamplingMetrics(
            long sampleRequests,
            long terrainSamples,
            long sampleCacheHits,
            long precheckRequests,
            long precheckRejections,
            long precheckBiomeQueries,
            long biomeHintQueries,
            long hintMatches,
            long hintDeferred) {}

    /**
     * Block offset added to every cell position of one phase.
     */
    private record GridPhase(int x, int z) {}

    /** Bounded least-recently-used sample cache with query counters over a terrain sampler. */
    static final class SamplingSession implements CapitalTerrainSampler {
        /**
         * Underlying sampler; samples, prechecks and biome hints are all forwarded to it.
         */
        private final CapitalTerrainSampler delegate;
        private final int capacity;
        /**
         * Access-ordered map: get moves an entry to the end, so the first entry is always the
         * least recently used.
         */
        private final LinkedHashMap<Long, CapitalTerrainSample> samples = new LinkedHashMap<>(256, 0.75F, true);
        private long sampleRequests;
        private long terrainSamples;
        private long sampleCacheHits;
        private long precheckRequests;
        private long precheckRejections;
        private long precheckBiomeQueries;
        private long biomeHintQueries;
        private long hintMatches;
        private long hintDeferred;

        SamplingSession(CapitalTerrainSampler delegate, int capacity) {
            this.delegate = Objects.requireNonNull(delegate, "terrain sampler");
            if (capacity <= 0) {
                throw new IllegalArgumentException("sample cache capacity must be positive");
            }
            this.capacity = capacity;
        }

        @Override
        public CapitalTerrainSample sample(int x, int z) {
            // Every call counts as a request; only cache misses count as terrain samples.
            sampleRequests++;
            long key = coordinateKey(x, z);
            CapitalTerrainSample sample = samples.get(key);
            if (sample != null) {
                sampleCacheHits++;
                return sample;
            }
            // Null results are returned but not cached, so the same point is asked again next time
            // and the planner's sample wrapper raises the error.
            sample = delegate.sample(x, z);
            terrainSamples++;
            if (sample != null) {
                samples.put(key, sample);
                // Once an insert pushes the size over capacity, the single oldest entry is
                // removed, keeping the size at capacity.
                if (samples.size() > capacity) {
                    Iterator<Map.Entry<Long, CapitalTerrainSample>> iterator = samples.entrySet().iterator();
                    iterator.next();
                    iterator.remove();
                }
            }
            return sample;
        }

        private boolean definitelyRejects(
                DtcBiomeRole role, int x, int z, CapitalTerrainSampler.SampleDomain domain) {
            precheckRequests++;
            CapitalTerrainSampler.PrecheckResult result;
            try {
                // Sampler failures, including a null result, surface as planning exceptions.
                result = Objects.requireNonNull(
                        delegate.precheck(role, x, z, domain),
                        "Terrain sampler returned a null precheck result at " + x + "," + z);
            } catch (CapitalPlanningException exception) {
                throw exception;
            } catch (RuntimeException exception) {
                throw new CapitalPlanningException("Terrain precheck failed at " + x + "," + z, exception);
            }
            // Biome query counts reported by the precheck accumulate with overflow checking.
            precheckBiomeQueries = Math.addExact(precheckBiomeQueries, result.biomeQueries());
            if (result.definitelyRejected()) {
                precheckRejections++;
                return true;
            }
            return false;
        }

        /** Checks biome hints on the 3×3 city stencil and the surrounding outer ring. */
        private boolean hintsPrefer(DtcBiomeRole role, int centerX, int centerZ, int stencilRadius,
                                    int ringRadius, boolean allowRiverException) {
            // All nine stencil hints must name the target role, and the first miss defers the
            // centre. In the ring each non-target hint is allowed when it is a native river or,
            // with allowRiverException, for up to two others, and at least four ring hints must be
            // target. Each early exit counts one deferral and success counts one match.
            CapitalTerrainSampler.BiomeHint stencilCenter = observeBiomeHint(
                    role, centerX, centerZ, CapitalTerrainSampler.SampleDomain.CITY_STENCIL);
            if (!stencilCenter.targetRole()) {
                hintDeferred++;
                return false;
            }
            for (int row = 0; row < 3; row++) {
                int dz = (row - 1) * stencilRadius;
                for (int column = 0; column < 3; column++) {
                    if (column == 1 && row == 1) {
                        continue;
                    }
                    CapitalTerrainSampler.BiomeHint hint = observeBiomeHint(
                            role, centerX + (column - 1) * stencilRadius, centerZ + dz,
                            CapitalTerrainSampler.SampleDomain.CITY_STENCIL);
                    if (!hint.targetRole()) {
                        hintDeferred++;
                        return false;
                    }
                }
            }
            int roleRingHints = 0;
            int exceptionRingHints = 0;
            for (int row = 0; row < 3; row++) {
                int dz = (row - 1) * ringRadius;
                for (int column = 0; column < 3; column++) {
                    if (column == 1 && row == 1) {
                        continue;
                    }
                    CapitalTerrainSampler.BiomeHint hint = observeBiomeHint(
                            role, centerX + (column - 1) * ringRadius, centerZ + dz,
                            CapitalTerrainSampler.SampleDomain.OUTER_RING);
                    if (hint.targetRole()) {
                        roleRingHints++;
                    } else if (!hint.nativeRiver() && (!allowRiverException || ++exceptionRingHints > 2)) {
                        hintDeferred++;
                        return false;
                    }
                }
            }
            if (roleRingHints < 4) {
                hintDeferred++;
                return false;
            }
            hintMatches++;
            return true;
        }

        /**
         * Hints are advisory: a RuntimeException or LinkageError from the sampler, or a null hint,
         * becomes BiomeHint.unavailable() instead of failing the run, unlike samples and
         * prechecks.
         */
        private CapitalTerrainSampler.BiomeHint observeBiomeHint(
                DtcBiomeRole role, int x, int z, CapitalTerrainSampler.SampleDomain domain) {
            CapitalTerrainSampler.BiomeHint hint;
            try {
                hint = delegate.biomeHint(role, x, z, domain);
            } catch (RuntimeException | LinkageError unavailable) {
                hint = CapitalTerrainSampler.BiomeHint.unavailable();
            }
            if (hint == null) {
                hint = CapitalTerrainSampler.BiomeHint.unavailable();
            }
            biomeHintQueries = Math.addExact(biomeHintQueries, hint.biomeQueries());
            return hint;
        }

        /**
         * Snapshot of the counters at call time; later queries do not change a record already
         * returned.
         */
        SamplingMetrics metrics() {
            return new SamplingMetrics(sampleRequests, terrainSamples, sampleCacheHits,
                    precheckRequests, precheckRejections, precheckBiomeQueries,
                    biomeHintQueries, hintMatches, hintDeferred);
        }

        /**
         * Packs x into the high 32 bits and z's unsigned bits into the low 32, so each (x, z) pair
         * gets its own key; (1, −1) becomes 0x00000001FFFFFFFF.
         */
        private static long coordinateKey(int x, int z) {
            return ((long) x << 32) ^ (z & 0xffff_ffffL);
        }
    }

    /**
     * Euclid's algorithm, used to make the candidate stride coprime with the cell count.
     */
    private static int greatestCommonDivisor(int first, int second) {
        int a = first;
        int b = second;
        while (b != 0) {
            int next = a % b;
            a = b;
            b = next;
        }
        return a;
    }

    /**
     * Offset shared by every cell in one phase; revision 1 has none. Otherwise the spacing is
     * split into spacing/step slots per axis, and a role-seeded start slot plus a coprime stride
     * give phase p the slot start + p·stride, so phases below the slot count get distinct offsets.
     * Example: spacing 256 and step 32 give 8 slots per axis, 64 in all, and x slot 5 maps to (5 −
     * 4)·32 = 32 blocks.
     */
    private GridPhase gridPhase(long seed, DtcBiomeRole role, int phase) {
        if (policy.revision() == 1) {
            return new GridPhase(0, 0);
        }
        if (phase < 0 || phase >= policy.candidatePhaseCount()) {
            throw new IllegalArgumentException("Candidate phase is outside the policy bound: " + phase);
        }
        int slotsPerAxis = policy.candidateSpacing() / policy.terrainSampleStep();
        int slotX = phaseSlot(seed, role, GRID_X_PHASE_SALT, slotsPerAxis);
        int slotZ = phaseSlot(seed, role, GRID_Z_PHASE_SALT, slotsPerAxis);
        long slotCount = Math.multiplyExact((long) slotsPerAxis, slotsPerAxis);
        long start = Math.addExact(Math.multiplyExact((long) slotZ, slotsPerAxis), slotX);
        long roleBytes = seed ^ ((role.ordinal() + 1L) * ROLE_SALT)
                ^ candidateGeometryRevision();
        long phaseMix = mix64(roleBytes ^ PHASE_PERMUTATION_SALT);
        // Stride lies in 1 to slotCount − 1 and is bumped until coprime with slotCount, wrapping
        // back to 1.
        long stride = 1L + Math.floorMod(phaseMix, slotCount - 1L);
        while (greatestCommonDivisor(stride, slotCount) != 1L) {
            stride++;
            if (stride == slotCount) {
                stride = 1L;
            }
        }
        long cell = Math.floorMod(Math.addExact(start, Math.multiplyExact(phase, stride)), slotCount);
        int xSlot = (int) (cell % slotsPerAxis);
        int zSlot = (int) (cell / slotsPerAxis);
        return new GridPhase(
                Math.multiplyExact(xSlot - slotsPerAxis / 2, policy.terrainSampleStep()),
                Math.multiplyExact(zSlot - slotsPerAxis / 2, policy.terrainSampleStep()));
    }

    /**
     * Role-and-seed hash reduced to a slot on one axis; the axis salt keeps the x and z choices
     * independent.
     */
    private int phaseSlot(long seed, DtcBiomeRole role, long axisSalt, int slotCount) {
        long roleBytes = seed ^ ((role.ordinal() + 1L) * ROLE_SALT)
                ^ candidateGeometryRevision();
        return Math.floorMod(mix64(roleBytes ^ axisSalt), slotCount);
    }

    /**
     * Only revision 1 mixes a different geometry value into the candidate hashes; all later
     * revisions share the same one.
     */
    private int candidateGeometryRevision() {
        return policy.revision() == 1 ? 1 : 2;
    }

    private static long greatestCommonDivisor(long first, long second) {
        long a = first;
        long b = second;
        while (b != 0) {
            long next = a % b;
            a = b;
            b = next;
        }
        return a;
    }

    /**
     * Scrambles all 64 bits through two xor-shift and odd-multiplier rounds; each step is
     * invertible, so distinct inputs give distinct outputs.
     */
    private static long mix64(long value) {
        long mixed = value;
        mixed = (mixed ^ (mixed >>> 30)) * 0xbf58476d1ce4e5b9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94d049bb133111ebL;
        return mixed ^ (mixed >>> 31);
    }
}
