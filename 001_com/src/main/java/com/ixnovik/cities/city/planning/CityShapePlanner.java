/*
 * Deterministically derives city sizes and chunk footprints from a world seed, a catalog root, a
 * city ID and a layout policy. Each random choice is a SHA-256 digest over these inputs plus a
 * field label such as "width", "depth" or "row:3", so every choice is independent and
 * reproducible. selectNaturalSize makes a weighted pick of a class; plan, tryPlan and the capital
 * variants pick the frame dimensions and then build the footprint in the five-argument
 * planInternal. The capital variants first replace the world seed with a hash of the seed and a
 * salt. The planner holds no state.
 */
package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.city.model.CitySizeClass;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Deterministically plans city footprints from local seed material only. Capital planning
 * derives its seed in a separate entropy domain from natural size selection.
 */
public final class CityShapePlanner {
    public static final int REVISION = 1;
    /**
     * The trailing NUL separates the domain label from the seed bytes that follow in the digest.
     */
    private static final byte[] DOMAIN = "dtc-cities:local-city-shape:v1\0".getBytes(StandardCharsets.UTF_8);
    private static final byte[] CAPITAL_ENTROPY_DOMAIN =
            "dtc-cities:capital-city-shape-entropy:v1\0".getBytes(StandardCharsets.UTF_8);

    /**
     * Maps one entropy draw onto cumulative weights in enum order. A zero-weight class such as
     * CAPITAL never wins, because adding zero cannot newly satisfy target < cumulative.
     */
    public CitySizeClass selectNaturalSize(long worldSeed, String catalogRootSha256, String cityId,
                                           CityLayoutPolicy policy) {
        var inputs = Inputs.validated(worldSeed, catalogRootSha256, cityId, policy);
        int total = policy.orderedRules().stream().mapToInt(CitySizeRule::naturalWeight).sum();
        // Example: with weights 5, 3, 2 and 0 the total is 10; a target of 6 fails at cumulative 5
        // and succeeds at 8, so the second class is chosen.
        int target = Math.floorMod(entropy(inputs, "natural-size"), total);
        int cumulative = 0;
        for (var rule : policy.orderedRules()) {
            cumulative = Math.addExact(cumulative, rule.naturalWeight());
            if (target < cumulative) {
                return rule.sizeClass();
            }
        }
        throw new IllegalStateException("Natural-city weighted selection escaped its total");
    }

    /**
     * Never rejects, so a footprint that fills the whole frame loses its far corner instead of
     * producing an empty result.
     */
    public CityShape plan(long worldSeed, String catalogRootSha256, String cityId,
                          CitySizeClass sizeClass, CityLayoutPolicy policy) {
        return planInternal(worldSeed, catalogRootSha256, cityId, sizeClass, policy, false)
                .orElseThrow(() -> new AssertionError("Retained shape planning cannot return an empty result"));
    }

    /**
     * Plans a capital using a seed derived from the world seed and a caller-supplied salt
     * in the capital entropy domain.
     */
    public CityShape planCapital(long worldSeed, long capitalSalt, String catalogRootSha256, String cityId,
                                 CityLayoutPolicy policy) {
        // The original arguments are still validated; only the seed is then swapped for the
        // capital seed, so the dimensions, silhouette and row jitter all differ from a natural
        // plan of the same city.
        var naturalInputs = Inputs.validated(worldSeed, catalogRootSha256, cityId, policy);
        var capitalInputs = new Inputs(capitalEntropySeed(worldSeed, capitalSalt),
                naturalInputs.catalogRootSha256(), naturalInputs.cityId(), naturalInputs.policy());
        return planInternal(capitalInputs, CitySizeClass.CAPITAL, false)
                .orElseThrow(() -> new AssertionError("Retained capital shape planning cannot return an empty result"));
    }

    /**
     * Plans a capital inside a fixed frame whose width and depth must lie within the
     * CAPITAL size rule. Silhouette and row noise come from the capital entropy domain.
     */
    public CityShape planCapitalInFrame(long worldSeed, long capitalSalt, String catalogRootSha256,
                                        String cityId, CityLayoutPolicy policy,
                                        int parallelogramWidth, int parallelogramDepth) {
        var naturalInputs = Inputs.validated(worldSeed, catalogRootSha256, cityId, policy);
        var rule = policy.rule(CitySizeClass.CAPITAL);
        // Both sides are checked against the same CAPITAL envelope; width 4 with depth 9 passes
        // only if 4 to 9 lie within the minimum and maximum.
        if (parallelogramWidth < rule.minimumChunks() || parallelogramWidth > rule.maximumChunks()
                || parallelogramDepth < rule.minimumChunks() || parallelogramDepth > rule.maximumChunks()) {
            throw new IllegalArgumentException("Fixed capital frame differs from the pinned CAPITAL size rule");
        }
        var capitalInputs = new Inputs(capitalEntropySeed(worldSeed, capitalSalt),
                naturalInputs.catalogRootSha256(), naturalInputs.cityId(), naturalInputs.policy());
        return planInternal(capitalInputs, CitySizeClass.CAPITAL, false,
                        parallelogramWidth, parallelogramDepth)
                .orElseThrow(() -> new AssertionError("Retained fixed-frame capital planning cannot return an empty result"));
    }

    /**
     * Returns empty when the planned footprint would cover every chunk of its frame.
     */
    public Optional<CityShape> tryPlan(long worldSeed, String catalogRootSha256, String cityId,
                                       CitySizeClass sizeClass, CityLayoutPolicy policy) {
        return planInternal(worldSeed, catalogRootSha256, cityId, sizeClass, policy, true);
    }

    private Optional<CityShape> planInternal(long worldSeed, String catalogRootSha256, String cityId,
                                             CitySizeClass sizeClass, CityLayoutPolicy policy,
                                             boolean allowRejection) {
        return planInternal(Inputs.validated(worldSeed, catalogRootSha256, cityId, policy), sizeClass, allowRejection);
    }

    /**
     * Width and depth are drawn separately under the labels "width" and "depth", each within the
     * rule's envelope.
     */
    private Optional<CityShape> planInternal(Inputs inputs, CitySizeClass sizeClass, boolean allowRejection) {
        var rule = inputs.policy().rule(Objects.requireNonNull(sizeClass, "city size class"));
        int width = selectDimension(inputs, rule, "width");
        int depth = selectDimension(inputs, rule, "depth");
        return planInternal(inputs, sizeClass, allowRejection, width, depth);
    }

    private Optional<CityShape> planInternal(Inputs inputs, CitySizeClass sizeClass,
                                             boolean allowRejection, int width, int depth) {
        // The frame is centred on the origin. Width 5 gives x from -2 to 2 with centre 0; width 4
        // gives -2 to 1 with centre -0.5.
        int minX = -Math.floorDiv(width, 2);
        int maxX = Math.addExact(minX, width - 1);
        int minZ = -Math.floorDiv(depth, 2);
        int maxZ = Math.addExact(minZ, depth - 1);
        double centerX = (minX + maxX) / 2.0;
        double centerZ = (minZ + maxZ) / 2.0;
        // Radii never drop below one chunk, so even the smallest frames get a usable ellipse.
        double radiusX = Math.max(1.0, (width - 1) / 2.0);
        double radiusZ = Math.max(1.0, (depth - 1) / 2.0);
        // Only capitals draw one of the five silhouettes; every other class uses the ellipse.
        Silhouette silhouette = sizeClass == CitySizeClass.CAPITAL
                ? Silhouette.values()[Math.floorMod(entropy(inputs, "silhouette"), Silhouette.values().length)]
                : Silhouette.ELLIPSE;
        // Two bits choose the direction of the cut on each axis; bit 0 controls x and bit 1
        // controls z.
        int signBits = Math.floorMod(entropy(inputs, "silhouette-cut"), 4);

        Set<CityChunk> chunks = new LinkedHashSet<>();
        for (int z = minZ; z <= maxZ; z++) {
            // normalizedZ is 0 at the centre row and 1 at distance radiusZ; the clamp stops sqrt
            // from receiving a negative value near the edges.
            double normalizedZ = Math.abs(z - centerZ) / radiusZ;
            double bound = Math.sqrt(Math.max(0.0, 1.0 - normalizedZ * normalizedZ));
            // Only the ellipse narrows rows towards the ends; the other silhouettes start each row
            // at full half-width and rely on jitter and cuts.
            int semiX = silhouette == Silhouette.ELLIPSE
                    ? (int) Math.floor(radiusX * bound)
                    : (int) Math.ceil(radiusX);
            // Each row gets its own jitter in the range -2 to 2, and the result is clamped between
            // 0 and the full half-width.
            int jitter = Math.floorMod(entropy(inputs, "row:" + z), 5) - 2;
            semiX = Math.max(0, Math.min((int) Math.ceil(radiusX), semiX + jitter));
            // The center row, and for even depths also the row just below it, always spans the full width.
            boolean alwaysWide = z == 0 || (depth % 2 == 0 && z == -1);
            if (alwaysWide) {
                semiX = (int) Math.ceil(radiusX);
            }
            // Example: width 4 gives centreX -0.5; with semiX 2 the row spans ceil(-2.5) = -2 to
            // floor(1.5) = 1, which is the full frame.
            int rowMin = Math.max(minX, (int) Math.ceil(centerX - semiX));
            int rowMax = Math.min(maxX, (int) Math.floor(centerX + semiX));
            // With semiX 0 and centreX -0.5 the bounds become 0 and -1, so the row collapses to
            // round(-0.5) = 0. No row is left empty before cuts are applied.
            if (rowMin > rowMax) {
                int single = Math.max(minX, Math.min(maxX, (int) Math.round(centerX)));
                rowMin = single;
                rowMax = single;
            }
            for (int x = rowMin; x <= rowMax; x++) {
                if (!silhouette.cuts(x, z, signBits, radiusX, radiusZ)) {
                    chunks.add(new CityChunk(x, z));
                }
            }
        }

        // Always keep the four envelope extremes on the center cross.
        chunks.add(new CityChunk(minX, 0));
        chunks.add(new CityChunk(maxX, 0));
        chunks.add(new CityChunk(0, minZ));
        chunks.add(new CityChunk(0, maxZ));
        // Every added chunk lies inside the frame, so the size can reach width * depth only when
        // the frame is full. The product is computed as a long.
        if (allowRejection && chunks.size() >= (long) width * depth) {
            return Optional.empty();
        }
        if (chunks.size() >= (long) width * depth) {
            // A shape filling the whole frame drops its far corner.
            chunks.remove(new CityChunk(maxX, maxZ));
        }
        return Optional.of(new CityShape(sizeClass, width, depth, chunks));
    }

    /**
     * Shape families for capitals. Each silhouette except ELLIPSE starts rows at full width and
     * then removes chunks through cuts.
     */
    enum Silhouette {
        ELLIPSE,
        BLOCK,
        L_SHAPE,
        T_SHAPE,
        CROSS;

        /**
         * Reports whether a chunk is removed. ELLIPSE and BLOCK never remove a chunk. L_SHAPE
         * removes one quadrant beyond 2 chunks on both axes. T_SHAPE removes the outer columns on
         * one z side. CROSS removes the four corners.
         */
        boolean cuts(int x, int z, int signBits, double radiusX, double radiusZ) {
            int xSign = (signBits & 1) == 0 ? -1 : 1;
            int zSign = (signBits & 2) == 0 ? -1 : 1;
            // Example: radiusX 10 gives cutX 4, so T_SHAPE and CROSS keep columns -4 to 4 in the
            // regions they cut.
            int cutX = (int) Math.round(radiusX * 0.40);
            int cutZ = (int) Math.round(radiusZ * 0.40);
            return switch (this) {
                case ELLIPSE, BLOCK -> false;
                // With signBits 3, both signs are +1, so chunks with x >= 2 and z >= 2 are
                // removed.
                case L_SHAPE -> x * xSign >= 2 && z * zSign >= 2;
                case T_SHAPE -> z * zSign >= 2 && Math.abs(x) > cutX;
                case CROSS -> Math.abs(x) > cutX && Math.abs(z) > cutZ;
            };
        }
    }

    /**
     * Example: an envelope of 3 to 6 gives span 4, floorMod yields 0 to 3, and the result is 3 to
     * 6 inclusive.
     */
    private static int selectDimension(Inputs inputs, CitySizeRule rule, String axis) {
        int span = Math.addExact(Math.subtractExact(rule.maximumChunks(), rule.minimumChunks()), 1);
        return Math.addExact(rule.minimumChunks(), Math.floorMod(entropy(inputs, axis), span));
    }

    /**
     * Uses a domain different from DOMAIN and takes the first 8 digest bytes, so a capital seed
     * cannot coincide by construction with a natural entropy draw. Different salts give unrelated
     * seeds.
     */
    private static long capitalEntropySeed(long worldSeed, long capitalSalt) {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            digest.update(CAPITAL_ENTROPY_DOMAIN);
            digest.update(ByteBuffer.allocate(Long.BYTES).putLong(worldSeed).array());
            digest.update(ByteBuffer.allocate(Long.BYTES).putLong(capitalSalt).array());
            return ByteBuffer.wrap(digest.digest()).getLong();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", impossible);
        }
    }

    /**
     * Hashes the domain, the big-endian seed, the catalog root, the city ID, the policy root and
     * the field label, then reads the first 4 digest bytes as a signed int. Callers reduce it with
     * floorMod.
     */
    private static int entropy(Inputs inputs, String field) {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            digest.update(DOMAIN);
            digest.update(ByteBuffer.allocate(Long.BYTES).putLong(inputs.worldSeed()).array());
            update(digest, inputs.catalogRootSha256());
            update(digest, inputs.cityId());
            update(digest, inputs.policy().rootSha256());
            update(digest, field);
            return ByteBuffer.wrap(digest.digest()).getInt();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", impossible);
        }
    }

    /**
     * The zero byte ends each string, so adjacent fields cannot shift into one another: ("ab",
     * "c") and ("a", "bc") hash differently.
     */
    private static void update(MessageDigest digest, String value) {
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }

    private record Inputs(long worldSeed, String catalogRootSha256, String cityId, CityLayoutPolicy policy) {
        private static Inputs validated(long worldSeed, String catalogRootSha256, String cityId,
                                        CityLayoutPolicy policy) {
            Objects.requireNonNull(catalogRootSha256, "catalog root");
            Objects.requireNonNull(cityId, "city ID");
            Objects.requireNonNull(policy, "city layout policy");
            // Only 64 lowercase hex characters are accepted, the same form CityLayoutPolicy
            // produces for its own root.
            if (!catalogRootSha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Catalog root is not a lowercase SHA-256 digest");
            }
            // City IDs must have the form namespace:path, lowercase, with "/" allowed only in the
            // path.
            if (!cityId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                throw new IllegalArgumentException("City ID is not canonical: " + cityId);
            }
            return new Inputs(worldSeed, catalogRootSha256, cityId, policy);
        }
    }
}
