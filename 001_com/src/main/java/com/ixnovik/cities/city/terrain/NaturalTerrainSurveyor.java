/*
 * Reads terrain from a Source over a rectangle grown by a halo and turns it into a
 * NaturalTerrainProfile plus a per-cell feature map. capture first checks the column and cell-read
 * budgets. It then visits each column in x-then-z order, reading every y, merging equal
 * consecutive substrates into layers and tracking the surface. Any failure ends the survey with a
 * REJECTED result that carries one failure code and no terrain: a budget check, a missing value,
 * integer overflow, or an exception from the source or from profile validation. A success is
 * PROVISIONAL, holds a SHA-256 over the request and snapshot, and is never runtime eligible.
 */
package com.ixnovik.cities.city.terrain;

import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/** Captures a deterministic immutable terrain snapshot, or publishes no source facts. */
public final class NaturalTerrainSurveyor {
    /**
     * Largest halo and total cell-read count a request may ask for; MAX_COORDINATE limits every x
     * and z bound.
     */
    public static final int MAX_HALO_BLOCKS = 4_096;
    public static final long MAX_CELL_READS = 268_435_456L;
    private static final int MAX_COORDINATE = 30_000_000;

    private NaturalTerrainSurveyor() {}

    /**
     * Everything capture needs from the world, queried per column or per cell; a false hasColumn,
     * or a null feature or substrate, rejects the survey.
     */
    public interface Source {
        String sourceRootSha256();

        boolean hasColumn(int x, int z);

        boolean protectedColumn(int x, int z);

        RoadCorridorPlanner.Feature feature(int x, int z);

        NaturalTerrainProfile.Substrate substrateAt(int x, int y, int z);
    }

    /**
     * Inclusive rectangle: each edge must lie within ±30,000,000 and min must not exceed max, so a
     * single-column rectangle is allowed.
     */
    public record Bounds(int minX, int minZ, int maxX, int maxZ) {
        public Bounds {
            if (minX > maxX || minZ > maxZ
                    || !coordinate(minX) || !coordinate(maxX)
                    || !coordinate(minZ) || !coordinate(maxZ)) {
                throw new IllegalArgumentException("Invalid terrain survey bounds");
            }
        }
    }

    /**
     * The vertical span is capped at NaturalTerrainProfile.MAX_LAYERS_PER_COLUMN and maxColumns at
     * MAX_COLUMNS, the same limits the profile constructor enforces.
     */
    public record Request(
            Bounds coreBounds,
            int haloBlocks,
            int minimumY,
            int maximumY,
            int maxColumns,
            long maxCellReads) {
        public Request {
            Objects.requireNonNull(coreBounds, "core bounds");
            if (haloBlocks < 0 || haloBlocks > MAX_HALO_BLOCKS
                    || minimumY >= maximumY
                    || (long) maximumY - minimumY > NaturalTerrainProfile.MAX_LAYERS_PER_COLUMN
                    || maxColumns < 1 || maxColumns > NaturalTerrainProfile.MAX_COLUMNS
                    || maxCellReads < 1L || maxCellReads > MAX_CELL_READS) {
                throw new IllegalArgumentException("Invalid bounded terrain survey request");
            }
        }
    }

    public enum Stage {
        PROVISIONAL,
        REJECTED
    }

    /**
     * capture lists all four gates as open on every result it returns.
     */
    public enum OpenGate {
        GENERATOR_SNAPSHOT_BINDING,
        PLAN_COMPOSITION,
        PERSISTENCE,
        WORLD_ACCEPTANCE
    }

    /**
     * code must be upper-case letters, digits or underscores, and a null subject becomes "survey".
     * Ordering is by code, then subject.
     */
    public record Failure(String code, String subject) implements Comparable<Failure> {
        public Failure {
            if (code == null || !code.matches("[A-Z0-9_]+")) {
                throw new IllegalArgumentException("Invalid terrain survey failure code");
            }
            subject = subject == null ? "survey" : subject;
        }

        @Override
        public int compareTo(Failure other) {
            int byCode = code.compareTo(other.code);
            return byCode == 0 ? subject.compareTo(other.subject) : byCode;
        }
    }

    /**
     * The constructor copies features, failures and gates into immutable collections, which
     * rejects null arguments and null elements. It also turns a null root into an empty string.
     */
    public record Result(
            Stage stage,
            Optional<NaturalTerrainProfile> profile,
            Map<NaturalTerrainProfile.Cell, RoadCorridorPlanner.Feature> features,
            Bounds surveyBounds,
            long cellReads,
            List<Failure> failures,
            String rootSha256,
            Set<OpenGate> openGates) {
        public Result {
            Objects.requireNonNull(stage);
            Objects.requireNonNull(profile);
            var featureCopy = Map.copyOf(features);
            var failureCopy = List.copyOf(failures);
            var root = rootSha256 == null ? "" : rootSha256;
            var gates = Set.copyOf(openGates);
            // A REJECTED result may carry no profile, no features and only an empty root, so no
            // partial terrain leaves a failed survey.
            if (stage == Stage.REJECTED
                    && (profile.isPresent() || !featureCopy.isEmpty() || !root.isEmpty())) {
                throw new IllegalArgumentException("Rejected survey publishes partial terrain");
            }
            features = featureCopy;
            failures = failureCopy;
            rootSha256 = root;
            openGates = gates;
        }

        /** Survey results are never runtime eligible. */
        public boolean runtimeEligible() {
            return false;
        }
    }

    /**
     * Once request and source are non-null, every RuntimeException inside the try becomes a
     * REJECTED result instead of propagating.
     */
    public static Result capture(Request request, Source source) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(source, "source");
        // Starts as the core bounds, so a rejection raised before expansion succeeds still reports
        // them.
        Bounds inflatedBounds = request.coreBounds();
        try {
            inflatedBounds = expanded(request.coreBounds(), request.haloBlocks());
            // Bounds are inclusive, hence the +1. Example: core 0..9 on both axes with halo 2
            // gives -2..11, so 14 × 14 = 196 columns; with y 0..64 that is 196 × 64 = 12,544
            // expected reads.
            long columnCount = Math.multiplyExact(
                    Math.addExact(Math.subtractExact((long) inflatedBounds.maxX(), (long) inflatedBounds.minX()), 1L),
                    Math.addExact(Math.subtractExact((long) inflatedBounds.maxZ(), (long) inflatedBounds.minZ()), 1L));
            check(columnCount <= request.maxColumns(), "COLUMN_BUDGET", "survey");
            long expectedReads = Math.multiplyExact(columnCount, (long) request.maximumY() - request.minimumY());
            check(expectedReads <= request.maxCellReads(), "CELL_READ_BUDGET", "survey");
            // The source root is read only after both budgets pass, and it must be 64 lowercase
            // hex characters.
            var root = source.sourceRootSha256();
            check(root != null && root.matches("[0-9a-f]{64}"), "INVALID_SOURCE_ROOT", "survey");
            TreeMap<NaturalTerrainProfile.Cell, NaturalTerrainProfile.Column> columns =
                    new TreeMap<>();
            TreeMap<NaturalTerrainProfile.Cell, RoadCorridorPlanner.Feature> features =
                    new TreeMap<>();
            long reads = 0;
            // Visits x outer and z inner, matching Cell's ordering. The int casts fit because the
            // bounds stay within ±30,000,000.
            for (long longX = inflatedBounds.minX(); longX <= inflatedBounds.maxX(); longX++) {
                for (long longZ = inflatedBounds.minZ(); longZ <= inflatedBounds.maxZ(); longZ++) {
                    int x = (int) longX;
                    int z = (int) longZ;
                    var coordinate = x + "," + z;
                    check(source.hasColumn(x, z), "MISSING_NATURAL_COLUMN", coordinate);
                    var feature = source.feature(x, z);
                    check(feature != null, "MISSING_TERRAIN_CLASSIFICATION", coordinate);
                    boolean protectedColumn = source.protectedColumn(x, z);
                    List<NaturalTerrainProfile.Layer> layers = new ArrayList<>();
                    // activeKind is the substrate of the run being built and is null before the
                    // first read; runStart is where that run began.
                    NaturalTerrainProfile.Substrate activeKind = null;
                    int runStart = request.minimumY();
                    int surfaceY = request.minimumY();
                    for (int y = request.minimumY(); y < request.maximumY(); y++) {
                        var kind = source.substrateAt(x, y, z);
                        // addExact guards the running count, which is compared with expectedReads
                        // after the loop.
                        reads = Math.addExact(reads, 1L);
                        check(kind != null, "MISSING_NATURAL_CELL", coordinate + ":" + y);
                        if (activeKind == null) {
                            activeKind = kind;
                            runStart = y;
                        } else if (kind != activeKind) {
                            layers.add(new NaturalTerrainProfile.Layer(
                                    runStart,
                                    y,
                                    activeKind));
                            activeKind = kind;
                            runStart = y;
                        }
                        // surfaceY ends one above the highest non-air cell, or at minimumY for an
                        // all-air column, which matches what the profile constructor checks; in
                        // the example above it is 2.
                        if (kind != NaturalTerrainProfile.Substrate.AIR) {
                            surfaceY = y + 1;
                        }
                    }
                    // The last run is still open at loop exit and ends at maximumY. activeKind is
                    // non-null because the span holds at least one y.
                    layers.add(new NaturalTerrainProfile.Layer(
                            runStart,
                            request.maximumY(),
                            Objects.requireNonNull(activeKind)));
                    check(layers.size() <= NaturalTerrainProfile.MAX_LAYERS_PER_COLUMN,
                            "LAYER_BUDGET", coordinate);
                    var key = new NaturalTerrainProfile.Cell(x, z);
                    columns.put(key, new NaturalTerrainProfile.Column(
                            surfaceY,
                            layers,
                            protectedColumn));
                    features.put(key, feature);
                }
            }
            // Each column reads exactly maximumY - minimumY cells, so this cross-checks the loop
            // against the precomputed budget.
            check(reads == expectedReads, "CELL_READ_COUNT", "survey");
            // The profile constructor validates again; an IllegalArgumentException here is caught
            // below as SOURCE_FAILURE.
            var profile = new NaturalTerrainProfile(
                    root,
                    request.minimumY(),
                    request.maximumY(),
                    columns);
            // The result's rootSha256 field carries this survey digest, not the source root, which
            // stays inside the profile.
            String digest = digest(request, inflatedBounds, profile, features, reads);
            return new Result(Stage.PROVISIONAL, Optional.of(profile), features,
                    inflatedBounds, reads, List.of(), digest,
                    Set.of(OpenGate.values()));
        } catch (Rejected rejected) {
            // Reports the code and subject of the failed check, with the expanded bounds if
            // expansion had already succeeded.
            return new Result(Stage.REJECTED, Optional.empty(), Map.of(), inflatedBounds, 0,
                    List.of(new Failure(rejected.code, rejected.subject)), "",
                    Set.of(OpenGate.values()));
        } catch (ArithmeticException failure) {
            // Overflow in bounds or count arithmetic is reported as SURVEY_BOUNDS against the core
            // bounds.
            return new Result(Stage.REJECTED, Optional.empty(), Map.of(), request.coreBounds(), 0,
                    List.of(new Failure("SURVEY_BOUNDS", "survey")), "", Set.of(OpenGate.values()));
        } catch (RuntimeException failure) {
            // Any other exception, including ones thrown by the source, is reported by its class
            // name.
            return new Result(Stage.REJECTED, Optional.empty(), Map.of(), request.coreBounds(), 0,
                    List.of(new Failure("SOURCE_FAILURE", failure.getClass().getName())), "",
                    Set.of(OpenGate.values()));
        }
    }

    /**
     * Grows each edge by halo in long arithmetic and rejects the survey if any edge leaves the
     * coordinate range. Example: core minX -29,999,999 with halo 4 gives -30,000,003, which fails.
     */
    private static Bounds expanded(Bounds core, int halo) {
        long minX = (long) core.minX() - halo;
        long minZ = (long) core.minZ() - halo;
        long maxX = (long) core.maxX() + halo;
        long maxZ = (long) core.maxZ() + halo;
        check(coordinate(minX) && coordinate(minZ) && coordinate(maxX) && coordinate(maxZ),
                "SURVEY_BOUNDS", "survey");
        return new Bounds((int) minX, (int) minZ, (int) maxX, (int) maxZ);
    }

    /**
     * Hashes the request, the expanded bounds, the read count, the profile's canonical digest and
     * every feature into a lowercase hex SHA-256.
     */
    private static String digest(
            Request request,
            Bounds inflatedBounds,
            NaturalTerrainProfile profile,
            Map<NaturalTerrainProfile.Cell, RoadCorridorPlanner.Feature> features,
            long reads) {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            put(digest, "dtc-cities:natural-terrain-survey:v1");
            put(digest, request.coreBounds().minX() + "," + request.coreBounds().minZ() + ","
                    + request.coreBounds().maxX() + "," + request.coreBounds().maxZ());
            put(digest, Integer.toString(request.haloBlocks()));
            put(digest, inflatedBounds.minX() + "," + inflatedBounds.minZ() + ","
                    + inflatedBounds.maxX() + "," + inflatedBounds.maxZ());
            put(digest, request.minimumY() + "," + request.maximumY());
            put(digest, request.maxColumns() + "," + request.maxCellReads());
            put(digest, Long.toString(reads));
            put(digest, profile.canonicalDigest());
            // Features are sorted by Cell, so the hash does not depend on the map's iteration
            // order.
            features.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
                put(digest, entry.getKey().x() + "," + entry.getKey().z());
                put(digest, entry.getValue().name());
            });
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * A zero byte follows each value to separate adjacent strings in the hash input.
     */
    private static void put(MessageDigest digest, String value) {
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }

    private static boolean coordinate(long value) {
        return Math.abs(value) <= MAX_COORDINATE;
    }

    private static void check(boolean condition, String code, String subject) {
        if (!condition) {
            throw new Rejected(code, subject);
        }
    }

    /**
     * Carries a failure code and subject from check back to capture, which always catches it.
     * Suppression and stack-trace capture are turned off, which makes throwing it cheap.
     */
    private static final class Rejected extends RuntimeException {
        private final String code;
        private final String subject;

        private Rejected(String code, String subject) {
            super(code, null, false, false);
            this.code = code;
            this.subject = subject;
        }
    }
}
