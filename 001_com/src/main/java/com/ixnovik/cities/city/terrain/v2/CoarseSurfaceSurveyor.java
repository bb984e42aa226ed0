/*
 * Plans and runs a bounded survey of surface columns. A request's core bounds are grown by a halo,
 * and a grid of coarse points every 8 blocks is laid over the grown area. Refinement areas then
 * add finer points, with the total capped by the request's sample budget. survey builds the plan,
 * asks a Source for facts at each planned point in key order, checks that the source descriptor
 * did not change, and wraps the mesh in a Result. Result re-plans from the request to check the
 * plan and mesh agree, then builds a Receipt whose SHA-256 root hashes all three together.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

public final class CoarseSurfaceSurveyor {
    /**
     * Coarse points sit on multiples of 8 in both axes; refinement level n uses 8 >> n, so levels
     * 1, 2 and 3 give strides of 4, 2 and 1.
     */
    public static final int COARSE_STRIDE_BLOCKS = 8;
    public static final int MAX_REFINEMENT_LEVEL = 3;
    /**
     * Caps both the per-request sample budget and the number of distinct points a Plan may hold.
     */
    public static final int MAX_SAMPLES = 16_384;

    /** Maximum accepted region halo. */
    public static final int MAX_HALO_BLOCKS = 4_096;

    /** Maximum number of refinement requests accepted in one survey request. */
    public static final int MAX_REFINEMENT_REQUESTS = MAX_SAMPLES;

    private CoarseSurfaceSurveyor() {
    }

    /** Half-open surface request bounds in block coordinates. */
    public record Bounds(int minX, int minZ, int maxXExclusive, int maxZExclusive) {
        /**
         * Rejects empty or inverted spans and any edge beyond ±30,000,000; the exclusive maximum
         * may reach 30,000,001 so the block at 30,000,000 can be included.
         */
        public Bounds {
            if (minX < -30_000_000 || minZ < -30_000_000
                    || maxXExclusive > 30_000_001
                    || maxZExclusive > 30_000_001
                    || minX >= maxXExclusive
                    || minZ >= maxZExclusive) {
                throw new IllegalArgumentException("Invalid half-open surface survey bounds");
            }
        }

        public long widthBlocks() {
            // Widened to long before subtracting, so the difference is computed without int
            // overflow.
            return (long) maxXExclusive - minX;
        }

        public long depthBlocks() {
            return (long) maxZExclusive - minZ;
        }

        public boolean contains(Bounds other) {
            Objects.requireNonNull(other, "other");
            // Inclusive on all four edges, so equal bounds contain each other, and a refinement
            // may touch the survey edge exactly.
            return minX <= other.minX
                    && minZ <= other.minZ
                    && maxXExclusive >= other.maxXExclusive
                    && maxZExclusive >= other.maxZExclusive;
        }
    }

    /** Requested refinement of a sub-area at a finer stride; it must lie inside the planned survey. */
    public record Refinement(Bounds bounds, int level) implements Comparable<Refinement> {
        /**
         * Level 0 is kept for coarse points in a Plan, so a Refinement must ask for 1, 2 or 3.
         */
        public Refinement {
            Objects.requireNonNull(bounds, "bounds");
            if (level < 1 || level > MAX_REFINEMENT_LEVEL) {
                throw new IllegalArgumentException("Refinement level is outside 1..3");
            }
        }

        public int strideBlocks() {
            return COARSE_STRIDE_BLOCKS >> level;
        }

        @Override
        public int compareTo(Refinement other) {
            // Orders by minX, minZ, maxXExclusive, maxZExclusive, then level. It returns 0 only
            // when all five match, which is what lets the TreeSet in snapshotRefinements drop
            // exact duplicates and sort the rest deterministically.
            int result = Integer.compare(bounds.minX(), other.bounds.minX());
            if (result == 0) {
                result = Integer.compare(bounds.minZ(), other.bounds.minZ());
            }
            if (result == 0) {
                result = Integer.compare(bounds.maxXExclusive(), other.bounds.maxXExclusive());
            }
            if (result == 0) {
                result = Integer.compare(bounds.maxZExclusive(), other.bounds.maxZExclusive());
            }
            if (result == 0) {
                result = Integer.compare(level, other.level);
            }
            return result;
        }
    }

    /**
     * Total budget for coarse samples plus every actual refined sample after overlap de-duplication.
     */
    public record Request(
            Bounds coreBounds,
            int haloBlocks,
            List<Refinement> refinements,
            int sampleBudget
    ) {
        /**
         * Replaces the caller's list with a sorted, de-duplicated, unmodifiable snapshot, so two
         * requests listing the same refinements in different orders compare equal and hash to the
         * same receipt.
         */
        public Request {
            Objects.requireNonNull(coreBounds, "coreBounds");
            if (haloBlocks < 0 || haloBlocks > MAX_HALO_BLOCKS) {
                throw new IllegalArgumentException("Surface survey halo is outside bounds");
            }
            // The budget counts distinct points, coarse plus refined, so overlapping refinements
            // only spend budget on new points.
            if (sampleBudget < 1 || sampleBudget > MAX_SAMPLES) {
                throw new IllegalArgumentException("Surface survey sample budget is outside bounds");
            }
            refinements = snapshotRefinements(refinements);
        }

        /**
         * Builds a request with no refinements, leaving only the coarse grid.
         */
        public Request(Bounds coreBounds, int haloBlocks, int sampleBudget) {
            this(coreBounds, haloBlocks, List.of(), sampleBudget);
        }
    }

    /** Supplies surface facts for sampled columns. */
    public interface Source {
        /**
         * survey reads this twice, once before and once after sampling, and requires the two
         * values to be equal.
         */
        SourceDescriptor descriptor();

        /**
         * Must not return null; survey rejects null facts and validates each result against the
         * starting descriptor.
         */
        SurfaceFacts sample(int x, int z);
    }

    /** Halo-expanded, stride-aligned coverage. */
    public record Coverage(int minX, int minZ, int maxXExclusive, int maxZExclusive) {
        /**
         * Every edge must be a multiple of 8 under floorMod, so negative edges such as -8 qualify
         * while -5 does not.
         */
        public Coverage {
            if (minX >= maxXExclusive || minZ >= maxZExclusive) {
                throw new IllegalArgumentException("Invalid aligned surface coverage");
            }
            if (Math.floorMod(minX, COARSE_STRIDE_BLOCKS) != 0
                    || Math.floorMod(minZ, COARSE_STRIDE_BLOCKS) != 0
                    || Math.floorMod(maxXExclusive, COARSE_STRIDE_BLOCKS) != 0
                    || Math.floorMod(maxZExclusive, COARSE_STRIDE_BLOCKS) != 0) {
                throw new IllegalArgumentException("Surface coverage is not globally aligned");
            }
        }
    }

    /** Bounded survey sample plan. */
    public record Plan(
            Bounds surveyBounds,
            Coverage coverage,
            int coarseColumnsX,
            int coarseColumnsZ,
            int coarseSampleCount,
            NavigableMap<SurfaceMesh.Point, Integer> refinementLevelByPoint
    ) {
        /**
         * Copies the given map into a fresh TreeMap and exposes only an unmodifiable view, so
         * later changes to the caller's map cannot alter the plan.
         */
        public Plan {
            Objects.requireNonNull(surveyBounds, "surveyBounds");
            Objects.requireNonNull(coverage, "coverage");
            Objects.requireNonNull(refinementLevelByPoint, "refinementLevelByPoint");
            if (coarseColumnsX < 1 || coarseColumnsZ < 1
                    || coarseSampleCount < 1
                    || coarseSampleCount != Math.multiplyExact(coarseColumnsX, coarseColumnsZ)) {
                throw new IllegalArgumentException("Invalid coarse surface sample arithmetic");
            }
            var refinements = new TreeMap<SurfaceMesh.Point, Integer>();
            for (var entry : refinementLevelByPoint.entrySet()) {
                var point = Objects.requireNonNull(entry.getKey(), "planned point");
                Integer level = Objects.requireNonNull(entry.getValue(), "planned level");
                // Level 0 marks a coarse-only point; 1..3 is the highest refinement level that
                // touched the point.
                if (level < 0 || level > MAX_REFINEMENT_LEVEL) {
                    throw new IllegalArgumentException("Invalid planned refinement level");
                }
                if (refinements.putIfAbsent(point, level) != null) {
                    throw new IllegalArgumentException("Duplicate planned sample");
                }
            }
            // A map with fewer entries than the coarse grid, or more than MAX_SAMPLES, is
            // rejected.
            if (refinements.size() < coarseSampleCount || refinements.size() > MAX_SAMPLES) {
                throw new IllegalArgumentException("Invalid planned surface sample count");
            }
            refinementLevelByPoint = Collections.unmodifiableNavigableMap(refinements);
        }

        public int totalSampleCount() {
            return refinementLevelByPoint.size();
        }

        public int refinementOnlySampleCount() {
            // A coarse point whose level was raised by a refinement still counts as coarse here,
            // so this counts only points added off the coarse grid.
            return totalSampleCount() - coarseSampleCount;
        }
    }

    /** Canonical, derived, non-authorizing binding of a survey request, its plan and the surveyed mesh. */
    public static final class Receipt {
        /**
         * The request and plan are held as given; the mesh itself is not kept, only its two roots.
         */
        private final Request request;
        private final Plan plan;
        private final String sourceDescriptorRootSha256;
        private final String surfaceMeshRootSha256;
        private final String rootSha256;

        /**
         * Called only by Result, after validateBinding has accepted the request, plan and mesh
         * together.
         */
        private Receipt(Request request, Plan plan, SurfaceMesh mesh) {
            this.request = Objects.requireNonNull(request, "request");
            this.plan = Objects.requireNonNull(plan, "plan");
            Objects.requireNonNull(mesh, "mesh");
            this.sourceDescriptorRootSha256 = mesh.sourceDescriptor().canonicalRootSha256();
            this.surfaceMeshRootSha256 = mesh.rootSha256();
            // Computed once at construction and returned by both root accessors.
            this.rootSha256 = canonicalReceiptRoot(request, plan, mesh);
        }

        public Request request() {
            return request;
        }

        public Plan plan() {
            return plan;
        }

        public String sourceDescriptorRootSha256() {
            return sourceDescriptorRootSha256;
        }

        public String surfaceMeshRootSha256() {
            return surfaceMeshRootSha256;
        }

        /**
         * Constant, whatever the receipt binds.
         */
        public SurfaceMesh.Status status() {
            return SurfaceMesh.Status.PROVISIONAL_NON_AUTHORIZING;
        }

        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesMaterialization() {
            return false;
        }

        public String rootSha256() {
            return rootSha256;
        }

        public String canonicalRootSha256() {
            return rootSha256;
        }
    }

    /**
     * Built only by survey; the constructor rejects a mismatched request, plan and mesh before any
     * receipt exists.
     */
    public static final class Result {
        private final SurfaceMesh mesh;
        private final Plan plan;
        private final Receipt receipt;

        private Result(SurfaceMesh mesh, Plan plan, Request request) {
            this.mesh = Objects.requireNonNull(mesh, "mesh");
            this.plan = Objects.requireNonNull(plan, "plan");
            Objects.requireNonNull(request, "request");
            // Re-plans from the request and compares both the plan and the mesh's points and
            // levels before the receipt is hashed.
            validateBinding(request, plan, mesh);
            this.receipt = new Receipt(request, plan, mesh);
        }

        public SurfaceMesh mesh() {
            return mesh;
        }

        public Plan plan() {
            return plan;
        }

        public Receipt receipt() {
            return receipt;
        }

        public SurfaceMesh.Status status() {
            return SurfaceMesh.Status.PROVISIONAL_NON_AUTHORIZING;
        }

        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesMaterialization() {
            return false;
        }

        public String rootSha256() {
            return receipt.rootSha256();
        }

        public String canonicalRootSha256() {
            return receipt.canonicalRootSha256();
        }
    }

    /**
     * Worked example on one axis: core 3..20, halo 2 grows to 1..22. startX = alignDown(1) = 0,
     * and endX = alignDown(21) = 16. That gives (16 - 0) / 8 + 1 = 3 columns at x = 0, 8 and 16,
     * with coverage 0..24.
     */
    public static Plan plan(Request request) {
        Objects.requireNonNull(request, "request");
        var expanded = expand(request.coreBounds(), request.haloBlocks());
        int startX = alignDown(expanded.minX(), COARSE_STRIDE_BLOCKS);
        int startZ = alignDown(expanded.minZ(), COARSE_STRIDE_BLOCKS);
        // The exclusive maximum minus one is the last included block; aligning it down gives the
        // last grid column needed to reach it.
        int endX = alignDown(expanded.maxXExclusive() - 1, COARSE_STRIDE_BLOCKS);
        int endZ = alignDown(expanded.maxZExclusive() - 1, COARSE_STRIDE_BLOCKS);
        long columnsX = ((long) endX - startX) / COARSE_STRIDE_BLOCKS + 1L;
        long columnsZ = ((long) endZ - startZ) / COARSE_STRIDE_BLOCKS + 1L;
        long coarseSamples = Math.multiplyExact(columnsX, columnsZ);
        // Checked before any points are created, so an oversized area fails without allocating the
        // grid.
        if (coarseSamples > request.sampleBudget()) {
            throw new IllegalArgumentException("Coarse surface sample budget exceeded");
        }

        var planned = new TreeMap<SurfaceMesh.Point, Integer>();
        // Long loop counters keep x += 8 from overflowing int on the final step past endX.
        for (long x = startX; x <= endX; x += COARSE_STRIDE_BLOCKS) {
            for (long z = startZ; z <= endZ; z += COARSE_STRIDE_BLOCKS) {
                // Coarse points start at level 0; addRefinement may later raise them.
                planned.put(new SurfaceMesh.Point((int) x, (int) z), 0);
            }
        }
        for (Refinement refinement : request.refinements()) {
            // Containment is tested against the halo-expanded bounds, not the wider stride-aligned
            // coverage.
            if (!expanded.contains(refinement.bounds())) {
                throw new IllegalArgumentException("Refinement lies outside the bounded survey");
            }
            addRefinement(planned, refinement, request.sampleBudget());
        }

        // The exclusive end is one full stride past the last column, so coverage spans whole
        // 8-block cells; in the example above, 16 + 8 = 24.
        int coverageEndX = Math.addExact(endX, COARSE_STRIDE_BLOCKS);
        int coverageEndZ = Math.addExact(endZ, COARSE_STRIDE_BLOCKS);
        return new Plan(
                expanded,
                new Coverage(startX, startZ, coverageEndX, coverageEndZ),
                Math.toIntExact(columnsX),
                Math.toIntExact(columnsZ),
                Math.toIntExact(coarseSamples),
                planned
        );
    }

    /**
     * The source is null-checked before planning, and plan(request) then rejects a null request.
     */
    public static Result survey(Request request, Source source) {
        Objects.requireNonNull(source, "source");
        var plan = plan(request);
        var descriptor = Objects.requireNonNull(source.descriptor(), "surface source descriptor");
        var samples = new TreeMap<SurfaceMesh.Point, SurfaceMesh.Sample>();
        for (var entry : plan.refinementLevelByPoint().entrySet()) {
            var point = entry.getKey();
            var facts = Objects.requireNonNull(source.sample(point.x(), point.z()), "surface source facts");
            // Each sample keeps the level planned for its point, so the mesh carries the same
            // levels validateBinding later compares.
            SurfaceMesh.validateFacts(descriptor, facts);
            samples.put(point, new SurfaceMesh.Sample(entry.getValue(), facts));
        }
        var endingDescriptor = Objects.requireNonNull(
                source.descriptor(),
                "ending surface source descriptor");
        // Guards against a source whose descriptor changes while sampling; the mesh is built with
        // the descriptor read before sampling began.
        if (!descriptor.equals(endingDescriptor)) {
            throw new IllegalStateException("Surface source descriptor changed during survey");
        }
        return new Result(new SurfaceMesh(descriptor, samples), plan, request);
    }

    private static void validateBinding(Request request, Plan plan, SurfaceMesh mesh) {
        // Records compare component-wise, so this catches any difference in bounds, coverage,
        // counts or the point-to-level map.
        if (!plan(request).equals(plan)) {
            throw new IllegalArgumentException("Survey request and plan differ");
        }
        if (mesh.sampleCount() != plan.totalSampleCount()
                || !mesh.samples().keySet().equals(plan.refinementLevelByPoint().keySet())) {
            throw new IllegalArgumentException("Survey plan and surface mesh coverage differ");
        }
        for (var entry : plan.refinementLevelByPoint().entrySet()) {
            if (mesh.samples().get(entry.getKey()).refinementLevel() != entry.getValue().intValue()) {
                throw new IllegalArgumentException("Survey plan and surface mesh refinement levels differ");
            }
        }
    }

    /**
     * Writes a fixed domain label, status, source root, the request fields, the plan fields and
     * the mesh root, in that order. Each repeated group is preceded by its count. The digest is
     * returned as hex.
     */
    private static String canonicalReceiptRoot(Request request, Plan plan, SurfaceMesh mesh) {
        var digest = SourceDescriptor.sha256();
        SourceDescriptor.put(digest, "dtc-cities:coarse-surface-survey-receipt:v2");
        SourceDescriptor.put(digest, SurfaceMesh.Status.PROVISIONAL_NON_AUTHORIZING.name());
        SourceDescriptor.put(digest, mesh.sourceDescriptor().canonicalRootSha256());
        put(digest, request.coreBounds());
        SourceDescriptor.put(digest, request.haloBlocks());
        SourceDescriptor.put(digest, request.sampleBudget());
        SourceDescriptor.put(digest, request.refinements().size());
        for (Refinement refinement : request.refinements()) {
            put(digest, refinement.bounds());
            SourceDescriptor.put(digest, refinement.level());
        }
        put(digest, plan.surveyBounds());
        SourceDescriptor.put(digest, plan.coverage().minX());
        SourceDescriptor.put(digest, plan.coverage().minZ());
        SourceDescriptor.put(digest, plan.coverage().maxXExclusive());
        SourceDescriptor.put(digest, plan.coverage().maxZExclusive());
        SourceDescriptor.put(digest, plan.coarseColumnsX());
        SourceDescriptor.put(digest, plan.coarseColumnsZ());
        SourceDescriptor.put(digest, plan.coarseSampleCount());
        SourceDescriptor.put(digest, plan.refinementLevelByPoint().size());
        // Iterates in the TreeMap's point order, so the root does not depend on the order in which
        // points were inserted.
        plan.refinementLevelByPoint().forEach((point, level) -> {
            SourceDescriptor.put(digest, point.x());
            SourceDescriptor.put(digest, point.z());
            SourceDescriptor.put(digest, level.intValue());
        });
        SourceDescriptor.put(digest, mesh.rootSha256());
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Writes the four edges in the same order the Bounds record declares them.
     */
    private static void put(MessageDigest digest, Bounds bounds) {
        SourceDescriptor.put(digest, bounds.minX());
        SourceDescriptor.put(digest, bounds.minZ());
        SourceDescriptor.put(digest, bounds.maxXExclusive());
        SourceDescriptor.put(digest, bounds.maxZExclusive());
    }

    /**
     * Checks the declared size, then copies while capping the number of elements actually
     * iterated. A list whose iterator yields more items than it reported therefore cannot grow the
     * copy past the limit, and a size mismatch is rejected.
     */
    private static List<Refinement> snapshotRefinements(List<Refinement> refinements) {
        Objects.requireNonNull(refinements, "refinements");
        int declaredCount = refinements.size();
        if (declaredCount < 0 || declaredCount > MAX_REFINEMENT_REQUESTS) {
            throw new IllegalArgumentException("Surface refinement request count exceeds budget");
        }
        var copied = new ArrayList<Refinement>(declaredCount);
        Iterator<Refinement> iterator = refinements.iterator();
        while (iterator.hasNext()) {
            if (copied.size() >= MAX_REFINEMENT_REQUESTS) {
                throw new IllegalArgumentException("Actual refinement request count exceeds budget");
            }
            copied.add(Objects.requireNonNull(iterator.next(), "refinement"));
        }
        // Compared before de-duplication, since the TreeSet may shrink the count legitimately.
        if (copied.size() != declaredCount) {
            throw new IllegalArgumentException("Refinement input changed during snapshot");
        }
        // The TreeSet sorts by Refinement.compareTo and drops exact duplicates; List.copyOf makes
        // the result unmodifiable.
        return List.copyOf(new TreeSet<>(copied));
    }

    private static Bounds expand(Bounds bounds, int haloBlocks) {
        // Long arithmetic keeps the halo subtraction from wrapping; for example, minX -29,999,000
        // with halo 2,000 gives -30,001,000, which is rejected.
        long minX = (long) bounds.minX() - haloBlocks;
        long minZ = (long) bounds.minZ() - haloBlocks;
        long maxX = (long) bounds.maxXExclusive() + haloBlocks;
        long maxZ = (long) bounds.maxZExclusive() + haloBlocks;
        if (minX < -30_000_000L || minZ < -30_000_000L
                || maxX > 30_000_001L
                || maxZ > 30_000_001L) {
            throw new IllegalArgumentException("Expanded surface survey exceeds coordinate bounds");
        }
        return new Bounds(
                Math.toIntExact(minX),
                Math.toIntExact(minZ),
                Math.toIntExact(maxX),
                Math.toIntExact(maxZ)
        );
    }

    /**
     * Refined points lie on global multiples of the stride, not offsets from the refinement's own
     * minimum. For example, level 1 over x 5..14 has stride 4, giving startX = alignDown(5) = 4
     * and endX = alignDown(13) = 12, so x = 4, 8, 12. The point at 4 lies below the refinement's
     * own minX.
     */
    private static void addRefinement(
            TreeMap<SurfaceMesh.Point, Integer> planned,
            Refinement refinement,
            int sampleBudget
    ) {
        int stride = refinement.strideBlocks();
        Bounds bounds = refinement.bounds();
        int startX = alignDown(bounds.minX(), stride);
        int startZ = alignDown(bounds.minZ(), stride);
        int endX = alignDown(bounds.maxXExclusive() - 1, stride);
        int endZ = alignDown(bounds.maxZExclusive() - 1, stride);
        for (long x = startX; x <= endX; x += stride) {
            for (long z = startZ; z <= endZ; z += stride) {
                var point = new SurfaceMesh.Point((int) x, (int) z);
                Integer existing = planned.get(point);
                // Only new points spend budget, so overlapping refinements or points already on
                // the coarse grid never trip the limit.
                if (existing == null) {
                    if (planned.size() >= sampleBudget) {
                        throw new IllegalArgumentException("Refined surface sample budget exceeded");
                    }
                    planned.put(point, refinement.level());
                } else if (existing < refinement.level()) {
                    planned.put(point, refinement.level());
                }
            }
        }
    }

    private static int alignDown(int coordinate, int stride) {
        // floorDiv rounds toward negative infinity, so -5 at stride 8 gives -8, and 13 at stride 4
        // gives 12.
        return Math.toIntExact(Math.floorDiv((long) coordinate, stride) * stride);
    }
}
