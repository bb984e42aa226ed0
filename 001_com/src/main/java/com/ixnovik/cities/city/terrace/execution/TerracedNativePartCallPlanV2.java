/*
 * Freezes a floor-payload plan into per-chunk lists of native part calls and derives a hash root
 * that binds those lists to the payload plan's own root. capture reads each tile chunk of a
 * TerracedNativePayloadPlan, turns its part calls into PartCallDescriptor records, and passes them
 * to the constructor. The constructor sorts chunks by position, rejects duplicate positions and
 * calls bound to another root, and enforces the chunk and call budgets. Each ChunkCalls hashes its
 * calls into a chunk root, and the plan root hashes the schema, the source root and the ordered
 * directory of chunk digests. Hashing uses length-prefixed UTF-8 text, big-endian integers and raw
 * 32-byte digests, so equal content gives equal roots.
 */
package com.ixnovik.cities.city.terrace.execution;

import com.ixnovik.cities.city.surface.AuthoredBuildingAccessValidator;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Addressable per-floor native part calls, grouped by chunk and bound to their source floor
 * payload.  The plan itself never authorizes materialization.
 */
public final class TerracedNativePartCallPlanV2 {
    /**
     * Domain string hashed first into the plan root, which keeps plan roots apart from chunk
     * roots, since those start with their own chunk schema string.
     */
    public static final String SCHEMA = "dtc-cities:terraced-native-part-call-plan:v2";
    public static final int MAX_CHUNKS = 16384;
    public static final int MAX_CALLS_PER_CHUNK = 768;
    /**
     * Checked as a running sum while chunks are added, both in the constructor and in the
     * directory hash.
     */
    public static final long MAX_TOTAL_CALLS = 262144L;
    /**
     * Applies to identifiers and resource IDs, checked before pattern matching.
     */
    public static final int MAX_TEXT_UTF8_BYTES = 256;
    private static final int MAX_SOURCE_TILE_COORDINATE = 4095;
    private static final int MAX_WORLD_COORDINATE = 30000000;
    /**
     * Lowercase only, so an uppercase hex digest is rejected and each digest has exactly one
     * accepted spelling.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    /**
     * Namespaced form such as "ns:path/to/x"; the path part may contain slashes, the namespace may
     * not.
     */
    private static final Pattern RESOURCE_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    /**
     * Slash-separated segments with no colon; each segment must be non-empty, so "a//b" or a
     * trailing slash fails.
     */
    private static final Pattern LOCAL_ID = Pattern.compile("[a-z0-9_.-]+(?:/[a-z0-9_.-]+)*");

    private final String sourcePayloadPlanRootSha256;
    /**
     * Held in ascending position order, unmodifiable, with no two chunks at the same position.
     */
    private final List<ChunkCalls> chunks;
    /**
     * Sum of calls over all chunks, at most MAX_TOTAL_CALLS.
     */
    private final long callCount;
    /**
     * Computed once at construction from the chunk digests; later reads return the stored string.
     */
    private final String canonicalRootSha256;

    /**
     * Chunks may arrive in any order; they are re-sorted by position before hashing, so the root
     * depends only on their content.
     */
    public TerracedNativePartCallPlanV2(
        String sourcePayloadPlanRootSha256,
        List<ChunkCalls> chunks
    ) {
        this.sourcePayloadPlanRootSha256 =
            requireSha256(sourcePayloadPlanRootSha256, "source payload plan");
        Objects.requireNonNull(chunks, "native part-call chunks");
        require(chunks.size() <= MAX_CHUNKS, "Native part-call chunk budget exceeded");
        // Sorting by ChunkPosition.compareTo here is what lets the directory hash below demand
        // strictly ascending positions.
        var ordered = new TreeMap<ChunkPosition, ChunkCalls>();
        long total = 0;
        for (ChunkCalls chunk : chunks) {
            Objects.requireNonNull(chunk, "native part-call chunk");
            require(
                ordered.putIfAbsent(chunk.position(), chunk) == null,
                "Duplicate native part-call chunk"
            );
            // Every call in every chunk must carry the plan's payload root, so a chunk captured
            // from a different payload plan is refused.
            for (PartCallDescriptor call : chunk.calls()) {
                require(
                    call.payloadPlanRootSha256().equals(sourcePayloadPlanRootSha256),
                    "Native part call differs from the source payload plan"
                );
            }
            total = addExact(total, chunk.calls().size(), "Native part-call total overflow");
            // Checked inside the loop, so an oversized input fails at the first chunk that crosses
            // the limit.
            require(total <= MAX_TOTAL_CALLS, "Native part-call total budget exceeded");
        }
        this.chunks = List.copyOf(ordered.values());
        callCount = total;
        // Uses the public static hash on this plan's own digests, so anyone holding only the
        // directory can recompute the same root.
        canonicalRootSha256 = canonicalRootSha256(
            sourcePayloadPlanRootSha256,
            this.chunks.stream().map(ChunkCalls::digest).toList()
        );
    }

    /**
     * Refuses a payload plan whose stored root differs from a fresh recomputation, before any part
     * call is read.
     */
    public static TerracedNativePartCallPlanV2 capture(TerracedNativePayloadPlan payloadPlan) {
        Objects.requireNonNull(payloadPlan, "native payload plan");
        require(
            payloadPlan.rootSha256().equals(payloadPlan.canonicalRootSha256()),
            "Native payload plan root is noncanonical"
        );
        var chunks = new ArrayList<ChunkCalls>();
        // Each tile's calls become one ChunkCalls, whose checks reject a tile with no calls, more
        // than 768 calls, or calls not ordered by floor.
        payloadPlan.tileChunks().stream().sorted().forEach(position -> {
            var calls = payloadPlan.partCallsAt(position.x(), position.z()).stream()
                .map(PartCallDescriptor::capture)
                .toList();
            chunks.add(new ChunkCalls(
                new ChunkPosition(position.x(), position.z()),
                calls
            ));
        });
        var plan = new TerracedNativePartCallPlanV2(payloadPlan.rootSha256(), chunks);
        // Fails when the number of captured chunks differs from the payload plan's tileCount;
        // duplicate tile positions already fail in the constructor.
        require(
            plan.chunks().size() == payloadPlan.tileCount(),
            "Native part-call capture omitted a payload tile"
        );
        return plan;
    }

    public String sourcePayloadPlanRootSha256() {
        return sourcePayloadPlanRootSha256;
    }

    public List<ChunkCalls> chunks() {
        return chunks;
    }

    public int chunkCount() {
        return chunks.size();
    }

    public long callCount() {
        return callCount;
    }

    public String canonicalRootSha256() {
        return canonicalRootSha256;
    }

    /**
     * Returns false for every plan; no field or argument changes the answer.
     */
    public boolean runtimeEligible() {
        return false;
    }

    public boolean authorizesMaterialization() {
        return false;
    }

    /**
     * Hashes a directory of chunk digests, so a root can be checked without the calls themselves.
     * Entries must be strictly ascending by position, x first and then z, which also rules out
     * duplicates: (0,5) then (1,-3) passes, while (1,-3) then (0,5) throws. The running call total
     * is re-checked against both budgets.
     */
    public static String canonicalRootSha256(
        String sourcePayloadPlanRootSha256,
        List<ChunkDigest> chunks
    ) {
        String source = requireSha256(sourcePayloadPlanRootSha256, "source payload plan");
        Objects.requireNonNull(chunks, "native part-call directory");
        require(chunks.size() <= MAX_CHUNKS, "Native part-call directory budget exceeded");
        var digest = sha256Digest();
        putText(digest, SCHEMA);
        putText(digest, source);
        putInt(digest, chunks.size());
        long total = 0;
        ChunkPosition previous = null;
        for (ChunkDigest chunk : chunks) {
            Objects.requireNonNull(chunk, "native part-call directory entry");
            require(
                previous == null || previous.compareTo(chunk.position()) < 0,
                "Native part-call directory is duplicate or unsorted"
            );
            previous = chunk.position();
            total = addExact(total, chunk.callCount(), "Native part-call directory total overflow");
            require(total <= MAX_TOTAL_CALLS, "Native part-call directory total budget exceeded");
            putInt(digest, chunk.position().x());
            putInt(digest, chunk.position().z());
            putInt(digest, chunk.callCount());
            putDigest(digest, chunk.chunkRootSha256());
        }
        // The final total is hashed as 8 bytes, while each per-chunk count above takes 4 bytes.
        putLong(digest, total);
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Each coordinate is checked so that all 16 blocks of the chunk lie within plus or minus
     * MAX_WORLD_COORDINATE.
     */
    public record ChunkPosition(int x, int z) implements Comparable<ChunkPosition> {
        public ChunkPosition {
            requireChunkCoordinate(x, "native part-call chunk X");
            requireChunkCoordinate(z, "native part-call chunk Z");
        }

        @Override
        public int compareTo(ChunkPosition other) {
            // Orders by x first, then z; for example (0,9) sorts before (1,-9).
            var result = Integer.compare(x, other.x);
            return result != 0 ? result : Integer.compare(z, other.z);
        }
    }

    /**
     * One tile's floors within a chunk: floor numbers run 0, 1, 2 and so on with no gap, every
     * call shares the first call's tile identity, and each floor sits 6 blocks above the one
     * before in both native and world Y.
     */
    public record ChunkCalls(ChunkPosition position, List<PartCallDescriptor> calls) {
        public ChunkCalls {
            position = Objects.requireNonNull(position, "native part-call position");
            // The list is copied, so later changes to the caller's list reach neither the record
            // nor its hash.
            calls = List.copyOf(Objects.requireNonNull(calls, "native part calls"));
            require(!calls.isEmpty(), "Empty native part-call chunk is not in the closure");
            require(
                calls.size() <= MAX_CALLS_PER_CHUNK,
                "Native part-call per-chunk budget exceeded"
            );
            // Each call is compared with the first rather than with its neighbour; sameTileAs
            // ignores floor, part, palette and source floor root, which may differ from floor to
            // floor.
            PartCallDescriptor first = calls.getFirst();
            int expectedFloor = 0;
            for (PartCallDescriptor call : calls) {
                Objects.requireNonNull(call, "native part call");
                require(call.floor() == expectedFloor, "Native part calls are not contiguous and floor ordered");
                require(call.sameTileAs(first), "A native part-call chunk contains more than one tile identity");
                if (expectedFloor > 0) {
                    // Consecutive floors sit six blocks apart
                    PartCallDescriptor previous = calls.get(expectedFloor - 1);
                    // Because floors run contiguously from 0, index expectedFloor - 1 holds the
                    // previous floor. Example: world Y 64, 70, 76 with native Y 0, 6, 12 passes,
                    // while world Y 64 then 71 fails.
                    require(
                        call.nativeUnalignedOffsetY() ==
                            Math.addExact(previous.nativeUnalignedOffsetY(), 6) &&
                            call.worldOffsetY() ==
                                Math.addExact(previous.worldOffsetY(), 6),
                        "Native part-call floor offsets are not contiguous"
                    );
                }
                expectedFloor++;
            }
        }

        /**
         * Recomputed on each call. Hashes a domain string, the position, the call count, then
         * every call in list order, so reordering floors or changing any field gives a different
         * root.
         */
        public String canonicalRootSha256() {
            var digest = sha256Digest();
            putText(digest, "dtc-cities:terraced-native-part-call-chunk:v2");
            putInt(digest, position.x());
            putInt(digest, position.z());
            putInt(digest, calls.size());
            for (PartCallDescriptor call : calls) {
                call.appendTo(digest);
            }
            return HexFormat.of().formatHex(digest.digest());
        }

        /**
         * Builds this chunk's directory entry for the plan root: position, call count and the
         * chunk root.
         */
        public ChunkDigest digest() {
            return new ChunkDigest(position, calls.size(), canonicalRootSha256());
        }

        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesMaterialization() {
            return false;
        }
    }

    /**
     * A call count of 0 is refused, matching ChunkCalls, which never holds an empty list.
     */
    public record ChunkDigest(ChunkPosition position, int callCount, String chunkRootSha256) {
        public ChunkDigest {
            position = Objects.requireNonNull(position, "native part-call digest position");
            require(
                callCount >= 1 && callCount <= MAX_CALLS_PER_CHUNK,
                "Native part-call digest count is outside bounds"
            );
            chunkRootSha256 =
                requireSha256(chunkRootSha256, "native part-call chunk");
        }
    }

    /**
     * One immutable native floor call, bound to the root of its source floor payload.
     */
    public record PartCallDescriptor(
        String payloadPlanRootSha256,
        String padId,
        String buildingId,
        String nativeBuildingId,
        String multibuildingId,
        String partId,
        String paletteId,
        int floor,
        int sourceTileX,
        int sourceTileZ,
        TerracedNativeTilePlan.Rotation rotation,
        AuthoredBuildingAccessValidator.NativeHardAirMode hardAirMode,
        int nativeUnalignedOffsetY,
        int worldOffsetY,
        int worldMaximumY,
        String sourceFloorRootSha256
    ) {
        /**
         * The maximum Y must be exactly worldOffsetY + 5; for example, an offset of 64 gives 69,
         * the top block of a floor covering 64 through 69.
         */
        public PartCallDescriptor {
            payloadPlanRootSha256 =
                requireSha256(payloadPlanRootSha256, "payload plan");
            padId = requireIdentifier(padId, "part-call pad");
            buildingId = requireIdentifier(buildingId, "part-call building");
            nativeBuildingId = requireIdentifier(
                nativeBuildingId,
                "part-call native building"
            );
            multibuildingId = requireIdentifier(multibuildingId, "part-call multibuilding");
            partId = requireResourceId(partId, "part-call part");
            paletteId = requireResourceId(paletteId, "part-call palette");
            require(
                floor >= 0 && floor < MAX_CALLS_PER_CHUNK,
                "Part-call floor is outside bounds"
            );
            require(
                sourceTileX >= 0 && sourceTileX <= MAX_SOURCE_TILE_COORDINATE &&
                    sourceTileZ >= 0 &&
                    sourceTileZ <= MAX_SOURCE_TILE_COORDINATE,
                "Part-call source tile is outside bounds"
            );
            rotation = Objects.requireNonNull(rotation, "part-call rotation");
            hardAirMode = Objects.requireNonNull(hardAirMode, "part-call hard-air mode");
            requireWorldCoordinate(nativeUnalignedOffsetY, "part-call native Y");
            requireWorldCoordinate(worldOffsetY, "part-call world Y");
            // worldOffsetY has already been bounded by the world-border check, so this addition
            // cannot overflow.
            require(
                worldMaximumY == Math.addExact(worldOffsetY, 5),
                "Part-call maximum Y differs from its six-block floor"
            );
            requireWorldCoordinate(worldMaximumY, "part-call maximum Y");
            sourceFloorRootSha256 =
                requireSha256(sourceFloorRootSha256, "part-call source floor");
        }

        /**
         * Copies every field except the source floor, which is reduced to its canonical source
         * root; the record constructor then validates every value.
         */
        public static PartCallDescriptor capture(TerracedNativePayloadPlan.PartCall call) {
            Objects.requireNonNull(call, "native part call");
            return new PartCallDescriptor(
                call.payloadPlanRootSha256(),
                call.padId(),
                call.buildingId(),
                call.nativeBuildingId(),
                call.multibuildingId(),
                call.partId(),
                call.paletteId(),
                call.floor(),
                call.sourceTileX(),
                call.sourceTileZ(),
                call.rotation(),
                call.hardAirMode(),
                call.nativeUnalignedOffsetY(),
                call.worldOffsetY(),
                call.worldMaximumY(),
                canonicalSourceFloorRootSha256(call.sourceFloor())
            );
        }

        /**
         * Tiles match when their IDs, source tile, rotation and hard-air mode are equal and
         * worldOffsetY minus nativeUnalignedOffsetY agrees. That difference uses long arithmetic
         * so it cannot overflow: native 0 with world 64, and native 6 with world 70, both give 64.
         */
        private boolean sameTileAs(PartCallDescriptor other) {
            return payloadPlanRootSha256.equals(other.payloadPlanRootSha256) &&
                padId.equals(other.padId) &&
                buildingId.equals(other.buildingId) &&
                nativeBuildingId.equals(other.nativeBuildingId) &&
                multibuildingId.equals(other.multibuildingId) &&
                sourceTileX == other.sourceTileX &&
                sourceTileZ == other.sourceTileZ &&
                rotation == other.rotation &&
                hardAirMode == other.hardAirMode &&
                (long) worldOffsetY - nativeUnalignedOffsetY ==
                    (long) other.worldOffsetY - other.nativeUnalignedOffsetY;
        }

        /**
         * The field order here is part of the chunk root, so reordering or inserting a field
         * changes every chunk root. Text is length-prefixed, both enums are hashed as their wire
         * codes, and both digests go in as raw bytes.
         */
        private void appendTo(MessageDigest digest) {
            putDigest(digest, payloadPlanRootSha256);
            putText(digest, padId);
            putText(digest, buildingId);
            putText(digest, nativeBuildingId);
            putText(digest, multibuildingId);
            putText(digest, partId);
            putText(digest, paletteId);
            putInt(digest, floor);
            putInt(digest, sourceTileX);
            putInt(digest, sourceTileZ);
            putInt(digest, rotationWireCode(rotation));
            putInt(digest, hardAirWireCode(hardAirMode));
            putInt(digest, nativeUnalignedOffsetY);
            putInt(digest, worldOffsetY);
            putInt(digest, worldMaximumY);
            putDigest(digest, sourceFloorRootSha256);
        }
    }

    /**
     * Delegates to the floor payload's own canonical root, so a descriptor holds a digest rather
     * than the floor itself.
     */
    public static String canonicalSourceFloorRootSha256(
        AuthoredBuildingAccessValidator.NativeFloorPayload sourceFloor
    ) {
        return Objects.requireNonNull(sourceFloor, "native source floor").canonicalSourceRootSha256();
    }

    /**
     * Each wire code equals the number in its constant's name; rotationFromWireCode is the inverse
     * and rejects any other value.
     */
    public static int rotationWireCode(TerracedNativeTilePlan.Rotation rotation) {
        return switch (Objects.requireNonNull(rotation, "native part-call rotation")) {
            case ROTATE_NONE -> 0;
            case ROTATE_90 -> 90;
            case ROTATE_180 -> 180;
            case ROTATE_270 -> 270;
        };
    }

    /**
     * Any code other than the four listed throws IllegalArgumentException.
     */
    public static TerracedNativeTilePlan.Rotation rotationFromWireCode(int code) {
        return switch (code) {
            case 0 -> TerracedNativeTilePlan.Rotation.ROTATE_NONE;
            case 90 -> TerracedNativeTilePlan.Rotation.ROTATE_90;
            case 180 -> TerracedNativeTilePlan.Rotation.ROTATE_180;
            case 270 -> TerracedNativeTilePlan.Rotation.ROTATE_270;
            default -> throw new IllegalArgumentException(
                "Unknown native part-call rotation wire code: " + code
            );
        };
    }

    /**
     * Explicit integer codes are hashed instead of enum ordinals, so reordering the enum constants
     * leaves every root unchanged.
     */
    public static int hardAirWireCode(AuthoredBuildingAccessValidator.NativeHardAirMode mode) {
        return switch (Objects.requireNonNull(mode, "native part-call hard-air mode")) {
            case AIR -> 0x41495200;
            case VOID -> 0x564F4944;
        };
    }

    /**
     * Inverse of hardAirWireCode; any other code throws.
     */
    public static AuthoredBuildingAccessValidator.NativeHardAirMode
        hardAirFromWireCode(int code) {
        return switch (code) {
            case 0x41495200 -> AuthoredBuildingAccessValidator.NativeHardAirMode.AIR;
            case 0x564F4944 -> AuthoredBuildingAccessValidator.NativeHardAirMode.VOID;
            default -> throw new IllegalArgumentException(
                "Unknown native part-call hard-air wire code: " + code
            );
        };
    }

    /**
     * Accepts a namespaced resource ID or a local slash path of at most 256 UTF-8 bytes; for
     * example "pad/north_1" and "ns:pad" pass, while "Pad" and "a//b" fail.
     */
    private static String requireIdentifier(String value, String label) {
        require(
            value != null &&
                utf8Length(value) <= MAX_TEXT_UTF8_BYTES &&
                (RESOURCE_ID.matcher(value).matches() || LOCAL_ID.matcher(value).matches()),
            label + " is not a canonical identifier"
        );
        return value;
    }

    /**
     * Stricter than requireIdentifier because a namespace and colon are required, so "pad/north"
     * fails here.
     */
    private static String requireResourceId(String value, String label) {
        require(
            value != null &&
                utf8Length(value) <= MAX_TEXT_UTF8_BYTES &&
                RESOURCE_ID.matcher(value).matches(),
            label + " is not a canonical resource ID"
        );
        return value;
    }

    private static String requireSha256(String value, String label) {
        require(
            value != null && SHA256.matcher(value).matches(),
            label + " root is not a canonical SHA-256 digest"
        );
        return value;
    }

    /**
     * The chunk's first block is value × 16 and its last is that plus 15. For example, 1874999
     * covers 29999984 to 29999999 and passes, 1875000 reaches 30000015 and fails, and -1875000
     * starts at -30000000 and passes.
     */
    private static void requireChunkCoordinate(int value, String label) {
        // Long arithmetic, so value × 16 cannot wrap for any int input.
        long block = Math.multiplyExact((long) value, 16L);
        long last = block + 15L;
        require(
            block >= -MAX_WORLD_COORDINATE && last <= MAX_WORLD_COORDINATE,
            label + " is outside the supported world border"
        );
    }

    private static void requireWorldCoordinate(int value, String label) {
        require(
            value >= -MAX_WORLD_COORDINATE && value <= MAX_WORLD_COORDINATE,
            label + " is outside the supported world border"
        );
    }

    /**
     * Counts encoded bytes rather than chars.
     */
    private static int utf8Length(String value) {
        return value.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Every Java platform must provide SHA-256; the checked exception is rethrown unchecked so
     * callers need no throws clause.
     */
    private static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("JVM has no SHA-256", exception);
        }
    }

    /**
     * The 4-byte length prefix keeps adjacent fields apart: ("ab","c") and ("a","bc") hash
     * differently.
     */
    private static void putText(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        putInt(digest, bytes.length);
        digest.update(bytes);
    }

    /**
     * Re-validates the hex first, then hashes the 32 decoded bytes rather than the 64 characters.
     */
    private static void putDigest(MessageDigest digest, String hex) {
        digest.update(HexFormat.of().parseHex(requireSha256(hex, "digest value")));
    }

    /**
     * ByteBuffer writes big-endian by default, so the hashed bytes do not depend on the platform.
     */
    private static void putInt(MessageDigest digest, int value) {
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
    }

    private static void putLong(MessageDigest digest, long value) {
        digest.update(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
    }

    /**
     * Rethrows overflow as IllegalArgumentException, the same type the budget checks throw.
     */
    private static long addExact(long total, long addend, String error) {
        try {
            return Math.addExact(total, addend);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException(error, exception);
        }
    }

    /**
     * Each check routed through here fails with IllegalArgumentException carrying the given
     * message.
     */
    private static void require(boolean condition, String error) {
        if (!condition) {
            throw new IllegalArgumentException(error);
        }
    }
}
