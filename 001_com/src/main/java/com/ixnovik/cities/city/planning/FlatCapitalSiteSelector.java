/*
 * Chooses one provisional capital site per biome role by testing a 3x3 grid of chunk centers
 * around each anchor, then looking for one candidate per role whose padded rectangles do not
 * overlap. select turns anchors into chunk-space requests, and selectRequests scores every center
 * through FlatCapitalSiteAssessment, sharing one terrain cache and one memoized protection probe
 * across all roles. The viable candidates of each role are sorted by rank and a seeded tie key,
 * and a depth-first backtracking search takes the first disjoint combination in that order. Work
 * counters are checked against fixed limits, and the result is a Selection whose status records
 * success or the reason it failed.
 */
package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.model.CapitalAnchor;
import com.ixnovik.cities.capital.model.CapitalLayout;
import com.ixnovik.cities.capital.planning.CapitalTerrainSampler;
import com.ixnovik.cities.capital.planning.CapitalTerrainSample;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.city.model.CitySizeClass;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Searches a fixed, small capital-site neighborhood and selects a disjoint set of candidates using
 * only generator-stage terrain/read-only structure predicates. Later witness validation is represented
 * explicitly and is never claimed from this stage.
 */
public final class FlatCapitalSiteSelector {
    /**
     * Equals the three offsets squared, one center per grid cell.
     */
    public static final int CENTERS_PER_ROLE = 9;
    /**
     * Five roles times nine centers; the counter is compared only after every assessment has run.
     */
    public static final int MAX_ASSESSMENTS = 45;
    public static final int MAX_TERRAIN_QUERIES = 20205;
    public static final int MAX_SHAPE_SPAN_CHUNKS = 128;
    public static final int MAX_PROTECTION_CHECKS = MAX_TERRAIN_QUERIES;
    /**
     * Worst case for the search with nine candidates in each of five levels: 9 + 81 + 729 + 6561 +
     * 59049 = 66429 candidate visits.
     */
    public static final int MAX_COMBINATION_CHECKS = 66429;

    /**
     * Offsets in chunks, so the tested centers lie 16 chunks apart on each axis around the anchor.
     */
    private static final int[] OFFSETS = {-16, 0, 16};
    /**
     * Request rejects anchors beyond this chunk distance from the origin, so adding an offset of
     * 16 stays well inside int range.
     */
    private static final int MAX_ANCHOR_CHUNK_ABS = 1874000;

    private FlatCapitalSiteSelector() {
    }

    /** Selects a provisional site set for all capital anchors. */
    public static Selection select(
            CapitalLayout layout,
            Map<DtcBiomeRole, CityShape> shapesByRole,
            long seed,
            CapitalTerrainSampler sampler,
            FlatCapitalSiteAssessment.ProtectionProbe probe
    ) {
        // The map must hold exactly one shape for every role in DtcBiomeRole.ordered(); a missing
        // or extra key throws before any terrain is sampled.
        Objects.requireNonNull(layout, "capital anchors");
        Objects.requireNonNull(shapesByRole, "capital shapes");
        if (!shapesByRole.keySet().equals(Set.copyOf(DtcBiomeRole.ordered()))) {
            throw new IllegalArgumentException("Exactly one capital shape per biome role is required");
        }
        List<Request> requests = new ArrayList<>(5);
        for (CapitalAnchor anchor : layout.anchors()) {
            // Block positions become chunk coordinates with floorDiv, so negative blocks round
            // down, for example x = -1 gives chunk -1 rather than 0.
            requests.add(new Request(
                    anchor.role(),
                    Math.floorDiv(anchor.position().getX(), 16),
                    Math.floorDiv(anchor.position().getZ(), 16),
                    Objects.requireNonNull(shapesByRole.get(anchor.role()), "capital shape")
            ));
        }
        return selectRequests(layout.worldSeed(), seed, requests, sampler, probe);
    }

    static Selection selectRequests(
            long worldSeed,
            long seed,
            List<Request> requests,
            CapitalTerrainSampler sampler,
            FlatCapitalSiteAssessment.ProtectionProbe probe
    ) {
        Objects.requireNonNull(requests, "capital requests");
        Objects.requireNonNull(sampler, "generator-only terrain sampler");
        Objects.requireNonNull(probe, "read-only structure probe");
        // Requests must match the ordered role list one to one, because candidateLists and
        // roleReports are built by request index and the search fills roles in that order.
        if (requests.size() != DtcBiomeRole.ordered().size()) {
            throw new IllegalArgumentException("Exactly five capital requests are required");
        }
        for (int i = 0; i < requests.size(); i++) {
            if (Objects.requireNonNull(requests.get(i), "capital request").role() != DtcBiomeRole.ordered().get(i)) {
                throw new IllegalArgumentException("Capital requests must follow biome-role order");
            }
        }

        // Both caches are keyed by chunk and shared by all 45 assessments, so overlapping shapes
        // around nearby centers reuse samples, and the map sizes later serve as the query counts.
        Map<CityChunk, CapitalTerrainSample> terrainCache = new HashMap<>();
        Map<CityChunk, Boolean> protectionCache = new HashMap<>();
        // Wraps the caller's probe so that each chunk is probed at most once during this call.
        FlatCapitalSiteAssessment.ProtectionProbe cachedProbe = (x, z) ->
                protectionCache.computeIfAbsent(new CityChunk(x, z), chunk -> probe.protectedAt(chunk.x(), chunk.z()));

        List<List<Candidate>> candidateLists = new ArrayList<>(5);
        List<RoleReport> roleReports = new ArrayList<>(5);
        int assessedCenters = 0;
        for (Request request : requests) {
            List<Candidate> candidates = new ArrayList<>(CENTERS_PER_ROLE);
            int protectedCandidates = 0;
            int oceanCandidates = 0;
            for (int dz : OFFSETS) {
                for (int dx : OFFSETS) {
                    int cx = Math.addExact(request.anchorChunkX(), dx);
                    int cz = Math.addExact(request.anchorChunkZ(), dz);
                    FlatCapitalSiteAssessment.Assessment assessment = FlatCapitalSiteAssessment.assess(
                            request.shape(), cx, cz, request.role(), sampler, cachedProbe, terrainCache);
                    assessedCenters++;
                    // Ocean is counted for every center with any ocean chunk, viable or not, while
                    // protection is counted only for centers that were rejected.
                    if (assessment.oceanCount() > 0) oceanCandidates++;
                    if (!assessment.provisionallyViable()) {
                        if (assessment.protectedCount() > 0) protectedCandidates++;
                        continue;
                    }
                    // A viable assessment is expected to carry a radius; orElseThrow turns a
                    // missing one into an exception instead of a site with no halo.
                    int radius = assessment.recommendedRadiusBlocks().orElseThrow();
                    Site site = new Site(request.role(), cx, cz, request.shape(), radius, assessment);
                    candidates.add(new Candidate(site, bounds(site), tieKey(worldSeed, seed, request.role(), dx, dz)));
                }
            }
            // Lower rank comes first; equal ranks fall back to the unsigned seeded tie key, then
            // to z and x so the order is total and repeatable.
            candidates.sort(Comparator
                    .comparing((Candidate candidate) -> candidate.site().assessment().rank())
                    .thenComparing((left, right) -> Long.compareUnsigned(left.tie(), right.tie()))
                    .thenComparingInt(candidate -> candidate.site().centerChunkZ())
                    .thenComparingInt(candidate -> candidate.site().centerChunkX()));
            candidateLists.add(List.copyOf(candidates));
            roleReports.add(new RoleReport(request.role(), CENTERS_PER_ROLE, candidates.size(), protectedCandidates, oceanCandidates));
        }

        // The limits are checked after the work is done, so an overrun reports an error but does
        // not cut the search short.
        if (assessedCenters > MAX_ASSESSMENTS
                || terrainCache.size() > MAX_TERRAIN_QUERIES
                || protectionCache.size() > MAX_PROTECTION_CHECKS) {
            throw new IllegalStateException("Flat capital search work bound exceeded");
        }
        // Roles are checked in request order, so firstRoleWithoutSite names the earliest role with
        // no candidates, and no combination search is attempted.
        for (RoleReport report : roleReports) {
            if (report.provisionallyViableCandidates() == 0) {
                return new Selection(
                        Status.NO_VIABLE_SITE,
                        List.of(),
                        roleReports,
                        Optional.of(report.role()),
                        assessedCenters,
                        terrainCache.size(),
                        protectionCache.size(),
                        0
                );
            }
        }

        Counter combinations = new Counter();
        List<Site> selected = new ArrayList<>(5);
        // selected is filled in place by search and holds one site per role, in role order, only
        // when found is true.
        boolean found = search(candidateLists, 0, new ArrayList<>(), selected, combinations);
        if (combinations.value > MAX_COMBINATION_CHECKS) {
            throw new IllegalStateException("Flat capital combination work bound exceeded");
        }
        return new Selection(
                found ? Status.PROVISIONAL_SELECTION : Status.NO_DISJOINT_COMBINATION,
                found ? selected : List.of(),
                roleReports,
                Optional.empty(),
                assessedCenters,
                terrainCache.size(),
                protectionCache.size(),
                combinations.value
        );
    }

    /**
     * Backtracking depth-first search: at each level it tries that role's candidates in sorted
     * order, skips any whose bounds meet an already chosen rectangle, and returns at the first
     * full set, so the outcome is the first disjoint combination in lexicographic candidate order.
     * Every candidate examined, including rejected ones, increments the shared counter.
     */
    private static boolean search(List<List<Candidate>> candidateLists, int index, List<Bounds> usedBounds, List<Site> selected, Counter combinations) {
        if (index == candidateLists.size()) return true;
        for (Candidate candidate : candidateLists.get(index)) {
            combinations.value++;
            if (usedBounds.stream().anyMatch(candidate.bounds()::intersects)) continue;
            usedBounds.add(candidate.bounds());
            selected.add(candidate.site());
            if (search(candidateLists, index + 1, usedBounds, selected, combinations)) return true;
            // Undoes this level's choice before trying the next candidate, keeping usedBounds and
            // selected equal in length to the search depth.
            usedBounds.removeLast();
            selected.removeLast();
        }
        return false;
    }

    /**
     * Builds an inclusive chunk rectangle: the shape's chunk extents taken relative to the center,
     * widened on every side by the halo radius in whole chunks.
     */
    private static Bounds bounds(Site site) {
        int minimumX = site.shape().chunks().stream().mapToInt(CityChunk::x).min().orElseThrow();
        int maximumX = site.shape().chunks().stream().mapToInt(CityChunk::x).max().orElseThrow();
        int minimumZ = site.shape().chunks().stream().mapToInt(CityChunk::z).min().orElseThrow();
        int maximumZ = site.shape().chunks().stream().mapToInt(CityChunk::z).max().orElseThrow();
        // Integer division drops partial chunks; for center x 100, shape x from -2 to 3 and a 40
        // block halo, radiusChunks is 2 and the span is 96 to 105.
        int radiusChunks = site.haloRadiusBlocks() / 16;
        return new Bounds(
                Math.subtractExact(Math.addExact(site.centerChunkX(), minimumX), radiusChunks),
                Math.addExact(Math.addExact(site.centerChunkX(), maximumX), radiusChunks),
                Math.subtractExact(Math.addExact(site.centerChunkZ(), minimumZ), radiusChunks),
                Math.addExact(Math.addExact(site.centerChunkZ(), maximumZ), radiusChunks)
        );
    }

    /**
     * Produces a deterministic per-seed ordering among equally ranked centers: the seeds, the role
     * ordinal and both offsets are combined by xor and multiplication, then three
     * shift-xor-multiply steps spread every input bit across the whole key.
     */
    private static long tieKey(long worldSeed, long seed, DtcBiomeRole role, int dx, int dz) {
        long key = worldSeed ^ Long.rotateLeft(seed, 23) ^ (long) role.ordinal() * 0x9E3779B97F4A7C15L
                ^ (long) dx * 0xBF58476D1CE4E5B9L ^ (long) dz * 0x94D049BB133111EBL;
        key = (key ^ (key >>> 30)) * 0xBF58476D1CE4E5B9L;
        key = (key ^ (key >>> 27)) * 0x94D049BB133111EBL;
        return key ^ (key >>> 31);
    }

    public enum Status { PROVISIONAL_SELECTION, NO_VIABLE_SITE, NO_DISJOINT_COMBINATION }
    public enum StructureCoverage { WITNESSES_ONLY_UNVERIFIED }

    /**
     * The constructor only accepts a viable assessment whose recommended radius matches
     * haloRadiusBlocks, so no site can carry a halo the assessment did not give.
     */
    public record Site(DtcBiomeRole role, int centerChunkX, int centerChunkZ, CityShape shape, int haloRadiusBlocks, FlatCapitalSiteAssessment.Assessment assessment) {
        public Site {
            Objects.requireNonNull(role, "capital role");
            Objects.requireNonNull(shape, "capital shape");
            Objects.requireNonNull(assessment, "site assessment");
            if (!assessment.provisionallyViable() || assessment.recommendedRadiusBlocks().orElse(-1) != haloRadiusBlocks) {
                throw new IllegalArgumentException("Selected site needs its provisional assessed radius");
            }
        }
    }

    /**
     * assessedCenters is always filled with CENTERS_PER_ROLE; protected rejections count only
     * non-viable centers with protected chunks.
     */
    public record RoleReport(DtcBiomeRole role, int assessedCenters, int provisionallyViableCandidates, int protectedWitnessRejections, int oceanWitnessCandidates) {}
    public record Selection(
            Status status, List<Site> sites, List<RoleReport> roleReports, Optional<DtcBiomeRole> firstRoleWithoutSite,
            int assessedCenters, int terrainQueries, int protectionChecks, int combinationChecks
    ) {
        public Selection {
            Objects.requireNonNull(status, "selection status");
            sites = List.copyOf(sites);
            roleReports = List.copyOf(roleReports);
            Objects.requireNonNull(firstRoleWithoutSite, "missing role");
            // A provisional selection must hold exactly five sites, and either failure status must
            // hold none.
            if ((status == Status.PROVISIONAL_SELECTION) != (sites.size() == 5)) {
                throw new IllegalArgumentException("Only a complete five-site set can be selected");
            }
        }
        public boolean provisionallySelected() { return status == Status.PROVISIONAL_SELECTION; }
        /**
         * Every selection reports unverified witness coverage, whatever its status.
         */
        public StructureCoverage structureCoverage() { return StructureCoverage.WITNESSES_ONLY_UNVERIFIED; }
    }

    record Request(DtcBiomeRole role, int anchorChunkX, int anchorChunkZ, CityShape shape) {
        Request {
            Objects.requireNonNull(role, "capital role");
            Objects.requireNonNull(shape, "capital shape");
            // Limits the shape span, chunk count and area so that bounds and the assessments stay
            // within a bounded amount of work; the absolute values are taken as long, so even
            // Integer.MIN_VALUE is rejected.
            if (shape.sizeClass() != CitySizeClass.CAPITAL
                    || shape.widthChunks() > MAX_SHAPE_SPAN_CHUNKS
                    || shape.depthChunks() > MAX_SHAPE_SPAN_CHUNKS
                    || shape.chunks().size() > 4096
                    || (long) shape.widthChunks() * shape.depthChunks() > 16384L
                    || Math.abs((long) anchorChunkX) > MAX_ANCHOR_CHUNK_ABS
                    || Math.abs((long) anchorChunkZ) > MAX_ANCHOR_CHUNK_ABS) {
                throw new IllegalArgumentException("Capital request exceeds bounded site search");
            }
        }
    }
    private record Candidate(Site site, Bounds bounds, long tie) {}
    record Bounds(int minimumX, int maximumX, int minimumZ, int maximumZ) {
        /**
         * Inclusive on both ends, so rectangles that only share an edge row or column count as
         * intersecting; x up to 105 and x from 106 do not.
         */
        boolean intersects(Bounds other) { return minimumX <= other.maximumX && other.minimumX <= maximumX && minimumZ <= other.maximumZ && other.minimumZ <= maximumZ; }
    }
    /**
     * Mutable box shared by every level of the recursion, so all levels add to one total.
     */
    private static final class Counter { int value; }
}
