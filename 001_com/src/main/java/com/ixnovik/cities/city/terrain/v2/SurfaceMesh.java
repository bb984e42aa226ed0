/*
 * Stores an immutable, validated pyramid of surface samples, keyed by block coordinate and taken
 * from a noise-estimate source. The constructor first copies the input into a sorted map and
 * checks alignment and duplicates in snapshot, then checks the facts and the complete coarse
 * lattice in validateAndMeasure, then hashes descriptor and samples in x-then-z order into a
 * SHA-256 root. Lookups return only samples stored at an exact coordinate. The mesh always reports
 * itself as provisional, not runtime eligible and not authorizing materialization.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.TreeMap;

/** Value-only representation of an aligned pyramid of surface samples. */
public final class SurfaceMesh {
    /**
     * Coarse samples sit every 8 blocks; levels 1 to 3 halve the spacing to 4, 2 and 1.
     */
    public static final int COARSE_STRIDE_BLOCKS = 8;
    public static final int MAX_REFINEMENT_LEVEL = 3;
    public static final int MAX_SAMPLES = 16384;
    /**
     * Bounds both coordinates of every Point, inclusive at each end.
     */
    public static final int MAX_BLOCK_COORDINATE = 30000000;

    public enum Status { PROVISIONAL_NON_AUTHORIZING }

    /**
     * Orders by x, then z; this fixes the iteration order of the sample map and so the byte order
     * of the digest.
     */
    public record Point(int x, int z) implements Comparable<Point> {
        public Point {
            if (!validCoordinate(x) || !validCoordinate(z)) {
                throw new IllegalArgumentException("Surface sample coordinate is outside bounds");
            }
        }

        @Override
        public int compareTo(Point other) {
            int compareX = Integer.compare(this.x, other.x);
            return compareX != 0 ? compareX : Integer.compare(this.z, other.z);
        }
    }

    /** Level zero is the coarse grid; each higher level halves the stride. */
    public record Sample(int refinementLevel, SurfaceFacts facts) {
        public Sample {
            if (refinementLevel < 0 || refinementLevel > MAX_REFINEMENT_LEVEL) {
                throw new IllegalArgumentException("Surface refinement level is outside 0..3");
            }
            Objects.requireNonNull(facts, "facts");
        }

        /**
         * Shifting gives 8 for level 0, 4 for level 1, 2 for level 2 and 1 for level 3.
         */
        public int strideBlocks() {
            return COARSE_STRIDE_BLOCKS >> this.refinementLevel;
        }
    }

    public record Dimensions(
            int minimumCoarseX,
            int minimumCoarseZ,
            int maximumCoarseX,
            int maximumCoarseZ,
            int coarseColumnsX,
            int coarseColumnsZ,
            int coarseSampleCount,
            int totalSampleCount) {
        public Dimensions {
            if (minimumCoarseX > maximumCoarseX
                    || minimumCoarseZ > maximumCoarseZ
                    || coarseColumnsX < 1
                    || coarseColumnsZ < 1
                    || coarseSampleCount < 1
                    || totalSampleCount < coarseSampleCount
                    || totalSampleCount > MAX_SAMPLES) {
                throw new IllegalArgumentException("Invalid surface mesh dimensions");
            }
        }

        public int refinementOnlySampleCount() {
            return this.totalSampleCount - this.coarseSampleCount;
        }
    }

    public record QueryResult(
            boolean sampled,
            OptionalInt refinementLevel,
            SurfaceFacts facts) {
        /**
         * An unsampled result must carry no level and exactly the fully unknown facts, so an
         * absent query never publishes data.
         */
        public QueryResult {
            Objects.requireNonNull(refinementLevel, "refinementLevel");
            Objects.requireNonNull(facts, "facts");
            if (sampled != refinementLevel.isPresent()) {
                throw new IllegalArgumentException("Query sample/level state differs");
            }
            if (!sampled && !facts.equals(SurfaceFacts.unknown())) {
                throw new IllegalArgumentException("Unsampled query must not publish facts");
            }
        }

        private static QueryResult absent() {
            return new QueryResult(false, OptionalInt.empty(), SurfaceFacts.unknown());
        }
    }

    private final SourceDescriptor sourceDescriptor;
    private final NavigableMap<Point, Sample> samples;
    private final Dimensions dimensions;
    private final String rootSha256;

    /**
     * The order matters: measuring and hashing both work on the sorted, checked snapshot, not on
     * the caller's map.
     */
    public SurfaceMesh(
            SourceDescriptor sourceDescriptor,
            Map<Point, Sample> samples) {
        this.sourceDescriptor = Objects.requireNonNull(sourceDescriptor, "sourceDescriptor");
        if (sourceDescriptor.stage() != SourceDescriptor.Stage.NOISE_ESTIMATE) {
            throw new IllegalArgumentException("Surface mesh requires a noise estimate source");
        }
        this.samples = snapshot(samples);
        this.dimensions = validateAndMeasure(this.samples, sourceDescriptor);
        this.rootSha256 = canonicalRoot(sourceDescriptor, this.samples);
    }

    public SourceDescriptor sourceDescriptor() { return this.sourceDescriptor; }
    public Map<Point, Sample> samples() { return this.samples; }
    public Dimensions dimensions() { return this.dimensions; }
    public int sampleCount() { return this.samples.size(); }

    public Optional<Sample> exactSample(int x, int z) {
        // Out-of-range coordinates return empty here instead of letting the Point constructor
        // throw.
        if (!validCoordinate(x) || !validCoordinate(z)) return Optional.empty();
        return Optional.ofNullable(this.samples.get(new Point(x, z)));
    }

    /** Returns only exact samples, with no extrapolation, neighbor fallback, or fabricated facts. */
    public QueryResult query(int x, int z) {
        return exactSample(x, z)
                .map(sample -> new QueryResult(
                        true,
                        OptionalInt.of(sample.refinementLevel()),
                        sample.facts()))
                .orElseGet(QueryResult::absent);
    }

    public Status status() { return Status.PROVISIONAL_NON_AUTHORIZING; }
    public boolean runtimeEligible() { return false; }
    public boolean authorizesMaterialization() { return false; }
    public String rootSha256() { return this.rootSha256; }
    public String canonicalRootSha256() { return this.rootSha256; }

    /**
     * Checks each known height against the descriptor's vertical range and, when both are known,
     * that the ocean floor is not above the first free cell; equal heights pass.
     */
    static void validateFacts(SourceDescriptor descriptor, SurfaceFacts facts) {
        Objects.requireNonNull(descriptor, "descriptor");
        Objects.requireNonNull(facts, "facts");
        Optional<Integer> free = facts.firstFreeY().optional();
        Optional<Integer> ocean = facts.oceanFloorY().optional();
        free.ifPresent(y -> validateY(descriptor, y, "firstFreeY"));
        ocean.ifPresent(y -> validateY(descriptor, y, "oceanFloorY"));
        if (free.isPresent()
                && ocean.isPresent()
                && ocean.orElseThrow() > free.orElseThrow()) {
            throw new IllegalArgumentException("Ocean floor is above the first free cell");
        }
    }

    private static NavigableMap<Point, Sample> snapshot(Map<Point, Sample> samples) {
        Objects.requireNonNull(samples, "samples");
        int expected = samples.size();
        // An empty map is rejected as well as one over the budget.
        if (expected < 1 || expected > MAX_SAMPLES) {
            throw new IllegalArgumentException("Surface sample count exceeds mesh budget");
        }
        NavigableMap<Point, Sample> retained = new TreeMap<>();
        for (var entry : samples.entrySet()) {
            // Stops at the budget even if the map yields more entries than its size reported.
            if (retained.size() >= MAX_SAMPLES) {
                throw new IllegalArgumentException("Actual surface sample count exceeds mesh budget");
            }
            var item = Objects.requireNonNull(entry, "surface sample entry");
            Point point = Objects.requireNonNull(item.getKey(), "surface sample point");
            Sample sample = Objects.requireNonNull(item.getValue(), "surface sample");
            int stride = sample.strideBlocks();
            // Alignment uses floorMod so negative coordinates work: at level 2 (stride 2), -4
            // passes but 3 fails.
            if (Math.floorMod(point.x(), stride) != 0
                    || Math.floorMod(point.z(), stride) != 0) {
                throw new IllegalArgumentException("Surface sample is not globally stride-aligned");
            }
            if (retained.putIfAbsent(point, sample) != null) {
                throw new IllegalArgumentException("Duplicate surface sample coordinate");
            }
        }
        // A count that differs from the earlier size means the input changed during the copy.
        if (retained.size() != expected) {
            throw new IllegalArgumentException("Surface sample input changed during snapshot");
        }
        return Collections.unmodifiableNavigableMap(retained);
    }

    private static Dimensions validateAndMeasure(
            NavigableMap<Point, Sample> samples,
            SourceDescriptor descriptor) {
        int coarseMinX = Integer.MAX_VALUE;
        int coarseMinZ = Integer.MAX_VALUE;
        int coarseMaxX = Integer.MIN_VALUE;
        int coarseMaxZ = Integer.MIN_VALUE;
        for (var entry : samples.entrySet()) {
            validateFacts(descriptor, entry.getValue().facts());
            Point point = entry.getKey();
            // Any point on the 8-block grid counts as coarse, whatever refinement level its sample
            // declares.
            if (Math.floorMod(point.x(), COARSE_STRIDE_BLOCKS) == 0
                    && Math.floorMod(point.z(), COARSE_STRIDE_BLOCKS) == 0) {
                coarseMinX = Math.min(coarseMinX, point.x());
                coarseMinZ = Math.min(coarseMinZ, point.z());
                coarseMaxX = Math.max(coarseMaxX, point.x());
                coarseMaxZ = Math.max(coarseMaxZ, point.z());
            }
        }
        // The minimum keeps its sentinel only when no point lies on the coarse grid.
        if (coarseMinX == Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Surface mesh has no coarse lattice sample");
        }
        // Long arithmetic avoids overflow; for example, coarse x from -8 to 16 gives 24 / 8 + 1 =
        // 4 columns.
        long columnsX = ((long) coarseMaxX - coarseMinX) / COARSE_STRIDE_BLOCKS + 1L;
        long columnsZ = ((long) coarseMaxZ - coarseMinZ) / COARSE_STRIDE_BLOCKS + 1L;
        long coarseCount = Math.multiplyExact(columnsX, columnsZ);
        // A lattice needing more points than the map holds cannot be complete, so this rejects
        // before the hole scan.
        if (coarseCount > samples.size()) {
            throw new IllegalArgumentException("Surface mesh omits coarse lattice samples");
        }
        // Walks every lattice point between the extremes; with the counts above, 4 by 3 columns
        // means 12 lookups.
        for (long x = coarseMinX; x <= coarseMaxX; x += COARSE_STRIDE_BLOCKS) {
            for (long z = coarseMinZ; z <= coarseMaxZ; z += COARSE_STRIDE_BLOCKS) {
                if (!samples.containsKey(new Point((int) x, (int) z))) {
                    throw new IllegalArgumentException("Surface mesh has a coarse lattice hole");
                }
            }
        }
        // Refinements may extend up to, but not including, one coarse stride past the last coarse
        // row and column: with coarse x 0..16, x may reach 23.
        long maximumX = coarseMaxX + (long) COARSE_STRIDE_BLOCKS;
        long maximumZ = coarseMaxZ + (long) COARSE_STRIDE_BLOCKS;
        for (Point point : samples.keySet()) {
            if (point.x() < coarseMinX
                    || point.z() < coarseMinZ
                    || point.x() >= maximumX
                    || point.z() >= maximumZ) {
                throw new IllegalArgumentException("Refinement lies outside the coarse mesh");
            }
        }
        return new Dimensions(
                coarseMinX,
                coarseMinZ,
                coarseMaxX,
                coarseMaxZ,
                Math.toIntExact(columnsX),
                Math.toIntExact(columnsZ),
                Math.toIntExact(coarseCount),
                samples.size());
    }

    /**
     * Hashes a fixed domain tag, the descriptor, the status, the sample count, and then each
     * sample's coordinates, level and five facts in map order, so equal content yields the same
     * hex string.
     */
    private static String canonicalRoot(
            SourceDescriptor descriptor,
            NavigableMap<Point, Sample> samples) {
        MessageDigest digest = SourceDescriptor.sha256();
        SourceDescriptor.put(digest, "dtc-cities:surface-mesh:v2");
        descriptor.writeCanonical(digest);
        SourceDescriptor.put(digest, Status.PROVISIONAL_NON_AUTHORIZING.name());
        SourceDescriptor.put(digest, samples.size());
        samples.forEach((point, sample) -> {
            SourceDescriptor.put(digest, point.x());
            SourceDescriptor.put(digest, point.z());
            SourceDescriptor.put(digest, sample.refinementLevel());
            put(digest, sample.facts().firstFreeY());
            put(digest, sample.facts().oceanFloorY());
            put(digest, sample.facts().biomeId());
            put(digest, sample.facts().hydrology());
            put(digest, sample.facts().protection());
        });
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Writes the knowledge name always and the value only when known; enums go in by name, other
     * values by toString.
     */
    private static void put(MessageDigest digest, SurfaceFacts.Fact<?> fact) {
        SourceDescriptor.put(digest, fact.knowledge().name());
        if (fact.isKnown()) {
            Object value = fact.rawValue();
            SourceDescriptor.put(
                    digest,
                    value instanceof Enum<?> enumValue
                            ? enumValue.name()
                            : value.toString());
        }
    }

    private static void validateY(
            SourceDescriptor descriptor,
            int y,
            String label) {
        // Rejects y below the descriptor's minimumY or greater than its maximumYExclusive.
        if (y < descriptor.minimumY() || y > descriptor.maximumYExclusive()) {
            throw new IllegalArgumentException(label + " lies outside source vertical domain");
        }
    }

    private static boolean validCoordinate(int coordinate) {
        return coordinate >= -MAX_BLOCK_COORDINATE
                && coordinate <= MAX_BLOCK_COORDINATE;
    }
}
