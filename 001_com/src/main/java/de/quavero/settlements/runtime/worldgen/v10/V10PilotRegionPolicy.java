/*
 * Derives a fixed pilot region of chunks from the world seed and dimension id, and fingerprints it
 * together with the generator inputs as one SHA-256 root. A consumed issuance permit feeds issue,
 * which calls selectGeometry and then canonicalRoot and packs the results into a Ready value.
 * selectGeometry hashes the seed and dimension to place a 2x2 target square, then grows it into
 * the feature-source and effect-envelope squares and checks them against the hard caps.
 * canonicalRoot encodes constants, inputs and all three coordinate lists in a fixed binary order
 * and hashes them. Geometry then answers chunk and block membership queries against the
 * precomputed lists and sorted key arrays.
 */
package de.quavero.settlements.runtime.worldgen.v10;

import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.runtime.worldgen.v9.facts.V10PilotRegionAuthority;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import static java.lang.Math.floorMod;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Static-only holder; the private constructor blocks instances, and all results come back as
 * Geometry or Ready values.
 */
public final class V10PilotRegionPolicy {

    public static final int FORMAT_VERSION = 1;
    /**
     * Side length of the square target region, so the pilot always has 2 x 2 = 4 chunks.
     */
    public static final int PILOT_TARGET_SIDE = 2;
    public static final int FEATURES_SOURCE_RADIUS = 1;
    public static final int EFFECT_ENVELOPE_RADIUS = 2;
    /**
     * The three chunk caps are exact expected sizes and are tested with equality: 2x2 targets, 4x4
     * after dilation by 1, and 6x6 after dilation by 2.
     */
    public static final int HARD_MAX_PILOT_TARGET_CHUNKS = 4;
    public static final int HARD_MAX_FEATURE_SOURCE_CHUNKS = 16;
    public static final int HARD_MAX_EFFECT_ENVELOPE_CHUNKS = 36;
    /**
     * Upper bounds for the modelled work and retained bytes; the fixed geometry computes 140 units
     * and 704 bytes, far below both.
     */
    public static final long HARD_MAX_LOGICAL_WORK_UNITS = 1_048_576L;
    public static final long HARD_MAX_RETAINED_BYTES = 1_048_576L;

    /**
     * The anchor corner is a hashed value reduced modulo ANCHOR_SPAN and shifted by ANCHOR_OFFSET,
     * so each axis falls in -4..3.
     */
    private static final int ANCHOR_SPAN = 8;
    private static final int ANCHOR_OFFSET = 4;
    /**
     * Accepts only lowercase namespace:path ids, so ids differing only in case or extra characters
     * are rejected before hashing.
     */
    private static final Pattern RESOURCE_ID =
            Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");
    /**
     * Matches exactly 64 lowercase hex digits; uppercase digests fail the check.
     */
    private static final Pattern SHA_256 = Pattern.compile("[0-9a-f]{64}");
    private static final HexFormat HEX = HexFormat.of();
    /**
     * Leading domain strings keep the anchor hash and the policy root hash from colliding with
     * each other or with other SHA-256 uses.
     */
    private static final String ROOT_DOMAIN =
            "DTC-V10-PILOT-FEATURE-SOURCE-POLICY";
    private static final String ANCHOR_DOMAIN = "DTC-V10-PILOT-ANCHOR-V1";
    /**
     * Lines are joined with newline separators; any change to text or line order changes
     * ENGINE_CONTRACT_ROOT and so every policy root.
     */
    public static final String ENGINE_CONTRACT = String.join("\n",
            "minecraft=26.1.2",
            "neoforge=26.1.2.98",
            "chunk_pyramid_source=6809cf3858e2c97120b44bf6f4ae36d85e5365a1d99e3a328afdf161a74e2f48",
            "chunk_status_tasks_source=9b87106c331cb2b794af4a7f51cf33774a720e9cc8ee5bfe39dfb2b4c1439377",
            "chunk_generator_source=9119e9293b106d73c1b5d5adbbf43c5fd554672a2b02aeec626e1b0bdc8b52a2",
            "world_gen_region_source=f28dedf1e22f05551a443b88f0f0d5c1083195c04e1c5ee81aa352937f48bd5e",
            "chunk_access_source=77fa9d5db053316b7fb9ea1659c6953388e5b36697d6428098f18297cc60dfe3",
            "structure_start_source=fd0dbf90fcdb0accdc17cb83ca917cc14db7163aa626fabde4d00b8bfa8f74a9",
            "features_write_radius=1",
            "hook=ChunkGenerator.applyBiomeDecoration",
            "structure_filter=ChunkGenerator.createStructures.after-super-before-publish");
    /**
     * Computed once at class load and written into every canonical root.
     */
    public static final String ENGINE_CONTRACT_ROOT =
            Hashing.sha256(ENGINE_CONTRACT.getBytes(UTF_8));

    private V10PilotRegionPolicy() {
    }

    /**
     * Consumes the permit's values, derives the geometry and the root from them, and returns both
     * with the same inputs in a Ready. A null permit fails with a NullPointerException before
     * anything is consumed.
     */
    public static Ready issue(
            V10PilotRegionAuthority.Issuance issuance) {
        var permit = Objects.requireNonNull(
                issuance, "V10 pilot issuance permit");
        // All later steps read from this single consumed snapshot, so the geometry, root and Ready
        // fields agree with one another.
        var values = permit.consumeForPolicy();
        // The geometry depends only on seed and dimension, so reloads with other generations keep
        // the same chunks while the root changes.
        var geometry = selectGeometry(values.worldSeed(), values.dimensionId());
        var root = canonicalRoot(values.worldSeed(), values.dimensionId(),
                values.generatorDescriptorRoot(), values.loadGeneration(),
                values.reloadAttemptOrdinal(), values.generationRoot(),
                values.packLockRoot(), geometry);
        return new Ready(values.worldSeed(), values.dimensionId(),
                values.generatorDescriptorRoot(), values.loadGeneration(),
                values.reloadAttemptOrdinal(), values.generationRoot(),
                values.packLockRoot(), root, geometry,
                values.activeGeneration());
    }

    /**
     * Package-level passthrough that runs the same geometry selection without needing an issuance
     * permit.
     */
    static Geometry selectGeometryForContract(
            long worldSeed, String dimensionId) {
        return selectGeometry(worldSeed, dimensionId);
    }

    /**
     * Package-level passthrough to the same root computation, taking plain values instead of a
     * consumed permit.
     */
    static String canonicalRootForContract(
            long worldSeed, String dimensionId,
            String generatorDescriptorRoot, long loadGeneration,
            long reloadAttemptOrdinal, String generationRoot,
            String packLockRoot, Geometry geometry) {
        return canonicalRoot(worldSeed, dimensionId, generatorDescriptorRoot,
                loadGeneration, reloadAttemptOrdinal, generationRoot,
                packLockRoot, geometry);
    }

    /**
     * Rejects a bad dimension id first, then derives the anchor, builds and checks the three
     * squares, and computes the cost model.
     */
    private static Geometry selectGeometry(long worldSeed, String dimensionId) {
        requireResourceId(dimensionId, "dimension");
        // NUL separators keep the seed and dimension text from merging, so distinct pairs cannot
        // produce the same hashed input.
        var material = (ANCHOR_DOMAIN + "\0" + worldSeed + "\0"
                + dimensionId).getBytes(UTF_8);
        // The 32-byte digest is read as big-endian ints; the first four bytes give x and the next
        // four give z.
        var stream = ByteBuffer.wrap(digest(material));
        // floorMod keeps the remainder non-negative even for negative ints, e.g. -3 mod 8 = 5, so
        // x = 5 - 4 = 1.
        int x = floorMod(stream.getInt(), ANCHOR_SPAN) - ANCHOR_OFFSET;
        int z = floorMod(stream.getInt(), ANCHOR_SPAN) - ANCHOR_OFFSET;
        // Example: an anchor of (-4, 2) yields targets (-4,2),(-4,3),(-3,2),(-3,3); dilation by 1
        // spans x -5..-2 and z 1..4, and dilation by 2 spans x -6..-1 and z 0..5.
        var pilot = rectangle(x, z, PILOT_TARGET_SIDE, PILOT_TARGET_SIDE);
        var sources = dilate(pilot, FEATURES_SOURCE_RADIUS);
        var envelope = dilate(pilot, EFFECT_ENVELOPE_RADIUS);
        // Guards the fixed cardinalities, so changing a radius or side without updating the caps
        // fails here instead of silently encoding a different region.
        if (pilot.size() != HARD_MAX_PILOT_TARGET_CHUNKS
                || sources.size() != HARD_MAX_FEATURE_SOURCE_CHUNKS
                || envelope.size() != HARD_MAX_EFFECT_ENVELOPE_CHUNKS) {
            throw new IllegalStateException("V10 fixed pilot geometry cardinality drift");
        }
        // Work model: targets plus each target times its two neighbourhood areas, 4 + 4*9 + 4*25 =
        // 140; exact arithmetic throws on overflow instead of wrapping.
        long workUnits = Math.addExact(pilot.size(),
                Math.addExact(Math.multiplyExact(pilot.size(),
                        squareDiameter(FEATURES_SOURCE_RADIUS)),
                        Math.multiplyExact(pilot.size(),
                                squareDiameter(EFFECT_ENVELOPE_RADIUS))));
        // Retained model: 256 bytes plus 8 per listed coordinate, 256 + 8 * (4 + 16 + 36) = 704.
        long retained = Math.addExact(256L,
                Math.multiplyExact(8L, (long) pilot.size() + sources.size() + envelope.size()));
        if (workUnits > HARD_MAX_LOGICAL_WORK_UNITS
                || retained > HARD_MAX_RETAINED_BYTES) {
            throw new IllegalStateException("V10 fixed pilot geometry exceeds hard caps");
        }
        return new Geometry(pilot, sources, envelope, workUnits, retained);
    }

    /**
     * Area of a square of the given radius: radius 1 gives 3*3 = 9, radius 2 gives 5*5 = 25.
     */
    private static int squareDiameter(int radius) {
        int diameter = Math.addExact(Math.multiplyExact(radius, 2), 1);
        return Math.multiplyExact(diameter, diameter);
    }

    /**
     * Builds every coordinate in the half-open box from origin to origin plus size, as an
     * unmodifiable list sorted by x then z.
     */
    private static List<ChunkCoordinate> rectangle(
            int originX, int originZ, int sizeX, int sizeZ) {
        var values = new ArrayList<ChunkCoordinate>(
                Math.multiplyExact(sizeX, sizeZ));
        for (int x = originX; x < Math.addExact(originX, sizeX); x++) {
            for (int z = originZ;
                    z < Math.addExact(originZ, sizeZ); z++) {
                values.add(new ChunkCoordinate(x, z));
            }
        }
        // Loop order already yields x-then-z order; sorting keeps the result sorted no matter how
        // the loops change.
        values.sort(Comparator.naturalOrder());
        return List.copyOf(values);
    }

    /**
     * Replaces each root by its full square neighbourhood and merges overlaps; four 2x2 roots at
     * radius 1 give 36 raw entries that collapse to 16.
     */
    private static List<ChunkCoordinate> dilate(
            List<ChunkCoordinate> roots, int radius) {
        var values = new ArrayList<ChunkCoordinate>(
                Math.multiplyExact(roots.size(), squareDiameter(radius)));
        for (var coordinate : roots) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    values.add(new ChunkCoordinate(
                            Math.addExact(coordinate.x(), dx),
                            Math.addExact(coordinate.z(), dz)));
                }
            }
        }
        // Sorting places equal coordinates next to each other, which the single-pass duplicate
        // removal below relies on.
        values.sort(Comparator.naturalOrder());
        var unique = new ArrayList<ChunkCoordinate>(values.size());
        // Starts as null so the first coordinate is always kept, since equals against null is
        // false.
        ChunkCoordinate previous = null;
        for (var current : values) {
            if (!current.equals(previous)) {
                unique.add(current);
            }
            previous = current;
        }
        return List.copyOf(unique);
    }

    /**
     * Validates every input, writes a fixed-order big-endian encoding, and returns the SHA-256 of
     * it as 64 lowercase hex characters.
     */
    private static String canonicalRoot(
            long worldSeed, String dimensionId, String descriptorRoot,
            long loadGeneration, long reloadAttemptOrdinal,
            String generationRoot,
            String packLockRoot, Geometry geometry) {
        // Checks run before encoding, so a bad input never yields a root; generations and ordinals
        // must be at least 1.
        requireResourceId(dimensionId, "dimension");
        requireSha256(descriptorRoot, "generator descriptor root");
        requirePositive(loadGeneration, "load generation");
        requirePositive(reloadAttemptOrdinal, "reload attempt ordinal");
        requireSha256(generationRoot, "generation root");
        requireSha256(packLockRoot, "pack-lock root");
        Objects.requireNonNull(geometry, "pilot geometry");
        // Text fields carry an int byte-length prefix, so adjacent strings cannot shift into one
        // another.
        try {
            var bytes = new ByteArrayOutputStream(2048);
            try (var output = new DataOutputStream(bytes)) {
                writeText(output, ROOT_DOMAIN);
                output.writeInt(FORMAT_VERSION);
                // The literal strings and ints below are fixed parts of the encoding; changing any
                // of them or their order changes every root.
                writeText(output, "b7_settlements:city_world_v10_noise_v1");
                output.writeInt(10);
                writeText(output, "dtc:dtc_city_normal");
                writeText(output, CityWorldV10Versions.SEMANTIC_ROOT);
                writeText(output, descriptorRoot);
                output.writeInt(1);
                writeText(output, ENGINE_CONTRACT_ROOT);
                output.writeInt(FEATURES_SOURCE_RADIUS);
                output.writeInt(PILOT_TARGET_SIDE);
                output.writeInt(HARD_MAX_PILOT_TARGET_CHUNKS);
                output.writeInt(HARD_MAX_FEATURE_SOURCE_CHUNKS);
                output.writeInt(HARD_MAX_EFFECT_ENVELOPE_CHUNKS);
                output.writeLong(HARD_MAX_LOGICAL_WORK_UNITS);
                output.writeLong(HARD_MAX_RETAINED_BYTES);
                // Per-load inputs follow the constants, then the three coordinate lists, each
                // already sorted so the encoding does not depend on build order.
                output.writeLong(worldSeed);
                writeText(output, dimensionId);
                output.writeLong(loadGeneration);
                output.writeLong(reloadAttemptOrdinal);
                writeText(output, generationRoot);
                writeText(output, packLockRoot);
                writeCoordinates(output, geometry.pilotTargets());
                writeCoordinates(output, geometry.featureSources());
                writeCoordinates(output, geometry.effectEnvelope());
            }
            // The stream is closed by the try-with-resources before toByteArray, so all buffered
            // output is included.
            return HEX.formatHex(digest(bytes.toByteArray()));
        } catch (IOException error) {
            throw new IllegalStateException("in-memory V10 policy encoding failed",
                    error);
        }
    }

    /**
     * Writes a count followed by x,z int pairs, so lists of different lengths encode differently.
     */
    private static void writeCoordinates(
            DataOutputStream output, List<ChunkCoordinate> values)
            throws IOException {
        output.writeInt(values.size());
        for (var value : values) {
            output.writeInt(value.x());
            output.writeInt(value.z());
        }
    }

    /**
     * UTF-8 byte length is written instead of char count, so non-ASCII text has a well-defined
     * prefix.
     */
    private static void writeText(DataOutputStream output, String value)
            throws IOException {
        byte[] bytes = value.getBytes(UTF_8);
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    /**
     * A fresh MessageDigest per call, since instances hold state; a missing SHA-256 provider
     * becomes an IllegalStateException.
     */
    private static byte[] digest(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 unavailable", error);
        }
    }

    /**
     * Null and non-matching values both fail with the role named in the message; the value is
     * returned unchanged on success.
     */
    private static String requireResourceId(String value, String role) {
        if (value == null || !RESOURCE_ID.matcher(value).matches()) {
            throw new IllegalArgumentException(role
                    + " must be a canonical resource id");
        }
        return value;
    }

    private static String requireSha256(String value, String role) {
        if (value == null || !SHA_256.matcher(value).matches()) {
            throw new IllegalArgumentException(role
                    + " must be lowercase SHA-256");
        }
        return value;
    }

    /**
     * Zero and negative values fail; 1 is the smallest accepted value.
     */
    private static long requirePositive(long value, String role) {
        if (value < 1L) {
            throw new IllegalArgumentException(role + " must be positive");
        }
        return value;
    }

    /**
     * Orders by x, then by z; rectangle, dilate, Geometry's minimumX and maximumX, and the root
     * encoding all rely on this order.
     */
    public record ChunkCoordinate(int x, int z)
            implements Comparable<ChunkCoordinate> {
        @Override
        public int compareTo(ChunkCoordinate other) {
            int byX = Integer.compare(x, other.x);
            return byX != 0 ? byX : Integer.compare(z, other.z);
        }
    }

    /**
     * Immutable region view; the lists keep sorted order for iteration and encoding, and the
     * packed key arrays give binary-search membership.
     */
    public static final class Geometry {
        private final List<ChunkCoordinate> pilotTargets;
        private final List<ChunkCoordinate> featureSources;
        private final List<ChunkCoordinate> effectEnvelope;
        private final long[] featureSourceKeys;
        private final long[] effectEnvelopeKeys;
        private final long logicalWorkUnits;
        private final long modeledRetainedBytes;

        private Geometry(List<ChunkCoordinate> pilotTargets,
                List<ChunkCoordinate> featureSources,
                List<ChunkCoordinate> effectEnvelope,
                long logicalWorkUnits, long modeledRetainedBytes) {
            this.pilotTargets = List.copyOf(pilotTargets);
            this.featureSources = List.copyOf(featureSources);
            this.effectEnvelope = List.copyOf(effectEnvelope);
            // Keys are built from the same lists so list contents and key lookups always agree.
            this.featureSourceKeys = sortedKeys(featureSources);
            this.effectEnvelopeKeys = sortedKeys(effectEnvelope);
            this.logicalWorkUnits = logicalWorkUnits;
            this.modeledRetainedBytes = modeledRetainedBytes;
        }

        public List<ChunkCoordinate> pilotTargets() {
            return pilotTargets;
        }

        public List<ChunkCoordinate> featureSources() {
            return featureSources;
        }

        public List<ChunkCoordinate> effectEnvelope() {
            return effectEnvelope;
        }

        public long logicalWorkUnits() {
            return logicalWorkUnits;
        }

        public long modeledRetainedBytes() {
            return modeledRetainedBytes;
        }

        /**
         * The envelope is sorted by x first, so its first and last entries hold the smallest and
         * largest x; an empty list would throw.
         */
        public int minimumX() {
            return effectEnvelope.getFirst().x();
        }

        public int maximumX() {
            return effectEnvelope.getLast().x();
        }

        /**
         * z is only the secondary sort key, so the extremes need a full scan; an empty envelope
         * throws NoSuchElementException.
         */
        public int minimumZ() {
            return effectEnvelope.stream()
                    .mapToInt(ChunkCoordinate::z)
                    .min()
                    .orElseThrow();
        }

        public int maximumZ() {
            return effectEnvelope.stream()
                    .mapToInt(ChunkCoordinate::z)
                    .max()
                    .orElseThrow();
        }

        /**
         * True for any chunk in the 16-chunk feature-source square, not only the four targets.
         */
        public boolean suppressesFeaturesAt(int x, int z) {
            return Arrays.binarySearch(featureSourceKeys, pack(x, z)) >= 0;
        }

        public boolean effectEnvelopeContains(int x, int z) {
            return Arrays.binarySearch(
                    effectEnvelopeKeys, pack(x, z)) >= 0;
        }

        /**
         * Converts the block box to the chunk range it covers and reports whether any envelope
         * chunk lies inside it; Y bounds are only checked for order.
         */
        public boolean intersectsEffectEnvelopeBlocks(
                int minX, int minY, int minZ,
                int maxX, int maxY, int maxZ) {
            if (minX > maxX || minY > maxY || minZ > maxZ) {
                throw new IllegalArgumentException("inverted structure bounding box");
            }
            // floorDiv rounds toward negative infinity, so block -1 maps to chunk -1 and block 16
            // to chunk 1, matching 16-block chunks.
            int minChunkX = Math.floorDiv(minX, 16);
            int maxChunkX = Math.floorDiv(maxX, 16);
            int minChunkZ = Math.floorDiv(minZ, 16);
            int maxChunkZ = Math.floorDiv(maxZ, 16);
            for (var coordinate : effectEnvelope) {
                if (coordinate.x() >= minChunkX && coordinate.x() <= maxChunkX
                        && coordinate.z() >= minChunkZ
                        && coordinate.z() <= maxChunkZ) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Packs each coordinate to a long and sorts, as Arrays.binarySearch requires sorted input.
         */
        private static long[] sortedKeys(List<ChunkCoordinate> values) {
            long[] keys = new long[values.size()];
            for (int i = 0; i < values.size(); i++) {
                var value = values.get(i);
                keys[i] = pack(value.x(), value.z());
            }
            Arrays.sort(keys);
            return keys;
        }

        /**
         * x fills the high 32 bits and z is masked to the low 32, so its sign bits cannot touch x;
         * pack(-1, 2) is 0xFFFFFFFF00000002.
         */
        private static long pack(int x, int z) {
            return ((long) x << 32) ^ ((long) z & 0xffff_ffffL);
        }
    }

    /**
     * Result of issue: the consumed inputs, their policy root and geometry, and the active
     * generation passed through from the permit.
     */
    public static final class Ready {
        private final long worldSeed;
        private final String dimensionId;
        private final String generatorDescriptorRoot;
        private final long loadGeneration;
        private final long reloadAttemptOrdinal;
        private final String generationRoot;
        private final String packLockRoot;
        private final String policyRoot;
        private final Geometry geometry;
        private final V10PilotRegionAuthority.ActiveGeneration activeGeneration;

        private Ready(long worldSeed, String dimensionId,
                String generatorDescriptorRoot, long loadGeneration,
                long reloadAttemptOrdinal, String generationRoot,
                String packLockRoot, String policyRoot, Geometry geometry,
                V10PilotRegionAuthority.ActiveGeneration activeGeneration) {
            this.worldSeed = worldSeed;
            this.dimensionId = dimensionId;
            this.generatorDescriptorRoot = generatorDescriptorRoot;
            this.loadGeneration = loadGeneration;
            this.reloadAttemptOrdinal = reloadAttemptOrdinal;
            this.generationRoot = generationRoot;
            this.packLockRoot = packLockRoot;
            this.policyRoot = policyRoot;
            this.geometry = geometry;
            // The active generation is the only field null-checked here; the other values were
            // validated earlier in canonicalRoot.
            this.activeGeneration = Objects.requireNonNull(
                    activeGeneration, "active V10 generation");
        }

        public long worldSeed() {
            return worldSeed;
        }

        public String dimensionId() {
            return dimensionId;
        }

        public String generatorDescriptorRoot() {
            return generatorDescriptorRoot;
        }

        public long loadGeneration() {
            return loadGeneration;
        }

        public long reloadAttemptOrdinal() {
            return reloadAttemptOrdinal;
        }

        public String generationRoot() {
            return generationRoot;
        }

        public String packLockRoot() {
            return packLockRoot;
        }

        public String policyRoot() {
            return policyRoot;
        }

        public Geometry geometry() {
            return geometry;
        }

        public List<ChunkCoordinate> pilotTargets() {
            return geometry.pilotTargets();
        }

        public List<ChunkCoordinate> featureSources() {
            return geometry.featureSources();
        }

        public List<ChunkCoordinate> effectEnvelope() {
            return geometry.effectEnvelope();
        }

        public V10PilotRegionAuthority.ActiveGeneration activeGeneration() {
            return activeGeneration;
        }
    }
}
