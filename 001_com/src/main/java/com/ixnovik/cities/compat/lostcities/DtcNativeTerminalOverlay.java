/*
 * Builds an immutable, hash-identified lookup over a bounded block box that maps each world
 * coordinate to the resolved native floor covering it. `bind` first collects, from the payload
 * plan, every projected part call in the chunk columns the box touches whose vertical span
 * overlaps the box. It then accepts the supplied resolved floors only if each one matches a
 * distinct expected call field by field and together they cover every expected call. The
 * constructor orders the floors by chunk X, chunk Z and start height, and hashes the schema, both
 * input roots, the box corners and each floor's key and root into `rootSha256`. `cellAt` relies on
 * that ordering to find the floor starting at or below a height, then reads the source character
 * through the inverse rotation.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.surface.AuthoredBuildingAccessValidator;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePayloadPlan;
import com.ixnovik.cities.city.terrace.execution.TerracedNativeTilePlan;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Coordinate-aware terminal native overlay over a bounded slice.
 *
 * <p>The resolved floors are the only block-state authority. Each floor is bound to its projected
 * part call, native offsets, rotation, source tiles, helpers, and expected block-entity output.</p>
 */
public final class DtcNativeTerminalOverlay {
    /**
     * The schema is the first field hashed, so changing this text changes every overlay root.
     */
    public static final String SCHEMA = "dtc-cities:native-terminal-overlay:v1";

    private final Bounds bounds;
    private final String payloadPlanRootSha256;
    private final String functionalGeometryRootSha256;
    /**
     * Ordered by `FloorKey`; `cellAt` depends on start height sorting last within a chunk column.
     */
    private final NavigableMap<FloorKey, DtcNativePaletteResolver.ResolvedFloor> floors;
    private final String rootSha256;

    private DtcNativeTerminalOverlay(Bounds bounds, String payloadPlanRootSha256,
                                     String functionalGeometryRootSha256,
                                     NavigableMap<FloorKey, DtcNativePaletteResolver.ResolvedFloor> floors) {
        this.bounds = bounds;
        this.payloadPlanRootSha256 = payloadPlanRootSha256;
        this.functionalGeometryRootSha256 = functionalGeometryRootSha256;
        // Copying into a `TreeMap` imposes `FloorKey` order whatever map the caller passed, so the
        // digest below sees floors in a fixed order.
        this.floors = Collections.unmodifiableNavigableMap(new TreeMap<>(floors));
        // Each text field is length-prefixed and each number is four fixed bytes, so adjacent
        // fields cannot run together into the same byte stream.
        Digest digest = new Digest();
        digest.text(SCHEMA);
        digest.text(payloadPlanRootSha256);
        digest.text(functionalGeometryRootSha256);
        for (BlockPos corner : List.of(bounds.minimum(), bounds.maximum())) {
            digest.number(corner.getX());
            digest.number(corner.getY());
            digest.number(corner.getZ());
        }
        digest.number(this.floors.size());
        for (Map.Entry<FloorKey, DtcNativePaletteResolver.ResolvedFloor> entry : this.floors.entrySet()) {
            digest.number(entry.getKey().chunkX());
            digest.number(entry.getKey().chunkZ());
            digest.number(entry.getKey().offsetY());
            digest.text(entry.getValue().rootSha256());
        }
        this.rootSha256 = digest.finish();
    }

    /**
     * Binds one matching resolved floor to every native projection touching the bounded slice.
     * Partial or foreign coverage is rejected.
     */
    public static DtcNativeTerminalOverlay bind(TerracedNativePayloadPlan payloadPlan,
                                                ExactTerracedFunctionalGeometryClosure.Receipt functionalGeometry,
                                                Bounds bounds,
                                                List<DtcNativePaletteResolver.ResolvedFloor> resolvedFloors) {
        Objects.requireNonNull(payloadPlan, "native payload plan");
        Objects.requireNonNull(functionalGeometry, "functional geometry");
        Objects.requireNonNull(bounds, "slice bounds");
        Objects.requireNonNull(resolvedFloors, "resolved native floors");
        require(payloadPlan.functionalGeometryRootSha256().equals(functionalGeometry.rootSha256()),
                "Native payload and functional geometry differ");
        // Cheap early limit: there can never be more legitimate floors than cells in the box.
        require(resolvedFloors.size() <= bounds.cellCount(), "Native floor input budget exceeded");

        NavigableMap<FloorKey, TerracedNativePayloadPlan.PartCall> expected = new TreeMap<>();
        // `floorDiv` rounds negatives down, so x = -1 maps to chunk -1, x = 15 to chunk 0 and x =
        // 16 to chunk 1.
        int minimumChunkX = Math.floorDiv(bounds.minimum().getX(), 16);
        int maximumChunkX = Math.floorDiv(bounds.maximum().getX(), 16);
        int minimumChunkZ = Math.floorDiv(bounds.minimum().getZ(), 16);
        int maximumChunkZ = Math.floorDiv(bounds.maximum().getZ(), 16);
        for (int chunkX = minimumChunkX; chunkX <= maximumChunkX; chunkX++) {
            for (int chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; chunkZ++) {
                for (TerracedNativePayloadPlan.PartCall call : payloadPlan.partCallsAt(chunkX, chunkZ)) {
                    // Skips calls whose span from `worldOffsetY` to `worldMaximumY` misses the box
                    // heights; with box y 60..70, a call spanning 71..80 is skipped while one
                    // spanning 50..60 is kept.
                    if (call.worldMaximumY() < bounds.minimum().getY()
                            || call.worldOffsetY() > bounds.maximum().getY()) {
                        continue;
                    }
                    // Checked before insertion, so `expected` never grows past the box's cell
                    // count.
                    require(expected.size() < bounds.cellCount(), "Native floor coverage budget exceeded");
                    // Keys are chunk plus start height, so two calls in one chunk starting at the
                    // same world height are rejected here.
                    require(expected.putIfAbsent(key(call), call) == null,
                            "Native payload contains duplicate projected floors");
                }
            }
        }

        // Second pass: every supplied floor must land on a distinct expected key and carry an
        // identical call.
        NavigableMap<FloorKey, DtcNativePaletteResolver.ResolvedFloor> selected = new TreeMap<>();
        int observed = 0;
        for (DtcNativePaletteResolver.ResolvedFloor floor : resolvedFloors) {
            observed++;
            // Counting independently of `size()` bounds the loop even if the list yields more
            // items than it reports; the count is compared with `size()` afterwards.
            require(observed <= bounds.cellCount(), "Native floor traversal budget exceeded");
            Objects.requireNonNull(floor, "resolved native floor");
            TerracedNativePayloadPlan.PartCall call = floor.call();
            FloorKey key = key(call);
            TerracedNativePayloadPlan.PartCall planned = expected.get(key);
            require(planned != null, "Foreign or out-of-slice native floor");
            // A key match alone is not enough; every field of the supplied call must equal the
            // planned one.
            requireSameCall(planned, call);
            require(selected.putIfAbsent(key, floor) == null, "Duplicate resolved native floor");
        }
        require(observed == resolvedFloors.size(), "Resolved floor collection changed");
        // Every selected key came from `expected`, so equal key sets mean each expected call has
        // exactly one floor.
        require(selected.keySet().equals(expected.keySet()), "Incomplete native floor coverage");
        return new DtcNativeTerminalOverlay(bounds, payloadPlan.rootSha256(),
                functionalGeometry.rootSha256(), selected);
    }

    /**
     * Throws `IllegalArgumentException` outside the bounds; returns empty when no floor of the
     * coordinate's chunk column covers its height.
     */
    public Optional<NativeCell> cellAt(int x, int y, int z) {
        require(bounds.contains(x, y, z), "Native terminal lookup escaped its bounded slice");
        int chunkX = Math.floorDiv(x, 16);
        int chunkZ = Math.floorDiv(z, 16);
        Map.Entry<FloorKey, DtcNativePaletteResolver.ResolvedFloor> entry
                = floors.floorEntry(new FloorKey(chunkX, chunkZ, y));
        if (entry == null || entry.getKey().chunkX() != chunkX || entry.getKey().chunkZ() != chunkZ) {
            return Optional.empty(); // No floor of this chunk starts at or below this height.
        }
        DtcNativePaletteResolver.ResolvedFloor floor = entry.getValue();
        TerracedNativePayloadPlan.PartCall call = floor.call();
        // Floors are keyed only by their start, so a height in a gap between floors lands here.
        // Example: floors spanning 64..69 and starting at 72, y = 70 picks the first floor and is
        // above its maximum.
        if (y > call.worldMaximumY()) {
            return Optional.empty(); // Above the selected floor's native volume.
        }
        // Zero at the floor's start height; `subtractExact` throws on int overflow.
        int localY = Math.subtractExact(y, call.worldOffsetY());
        // `floorMod` stays within 0..15 for negatives too: x = -1 gives 15.
        int localClusterX = Math.floorMod(x, 16);
        int localClusterZ = Math.floorMod(z, 16);
        // Maps the placed position inside the 16×16 column back to coordinates in the unrotated
        // source tile.
        TerracedNativeTilePlan.GridPoint source = call.rotation().inverse().project(localClusterX, localClusterZ,
                16, 16);
        // Rows hold 16 strings per layer, one per source Z, so layer `localY`, row `source.z()`
        // sits at index localY * 16 + source.z(), and the column is the character at `source.x()`.
        char character = call.sourceFloor().rows().get(localY * 16 + source.z())
                .charAt(source.x());
        // Every character read from the source must have a resolved palette entry; otherwise the
        // lookup throws.
        DtcNativePaletteResolver.ResolvedEntry resolvedEntry = floor.entries().get(character);
        require(resolvedEntry != null, "Resolved native floor lacks its source character");
        // The operation is taken at source (not world) coordinates, using the call's hard-air
        // mode.
        return Optional.of(new NativeCell(new BlockPos(x, y, z), call, character,
                call.sourceFloor().operationAt(source.x(), localY, source.z(), call.hardAirMode()), resolvedEntry));
    }

    public Optional<NativeCell> cellAt(BlockPos position) {
        Objects.requireNonNull(position, "native lookup position");
        return cellAt(position.getX(), position.getY(), position.getZ());
    }

    public Bounds bounds() { return bounds; }

    public String payloadPlanRootSha256() { return payloadPlanRootSha256; }

    public String functionalGeometryRootSha256() { return functionalGeometryRootSha256; }

    public int resolvedFloorCount() { return floors.size(); }

    public String rootSha256() { return rootSha256; }

    /**
     * Constant false regardless of the overlay's contents.
     */
    public boolean runtimeEligible() { return false; }

    public boolean authorizesMaterialization() { return false; }

    /**
     * Inclusive box; the compact constructor stores immutable corners and caps each axis and the
     * total volume at 262144 cells.
     */
    public record Bounds(BlockPos minimum, BlockPos maximum) {
        public Bounds {
            BlockPos low = Objects.requireNonNull(minimum, "minimum").immutable();
            BlockPos high = Objects.requireNonNull(maximum, "maximum").immutable();
            // Extents are computed in `long` so far-apart int coordinates cannot overflow; an
            // extent of zero or less means the maximum lies below the minimum on that axis.
            long cells = 1L;
            long[] axes = {
                    (long) high.getX() - low.getX() + 1L,
                    (long) high.getY() - low.getY() + 1L,
                    (long) high.getZ() - low.getZ() + 1L,
            };
            for (long axis : axes) {
                require(axis > 0L && axis <= 262144L,
                        "Invalid or oversized native slice axis");
                // The product is checked after each multiply, so every factor and partial product
                // stays at most 262144 and the next product fits in a long. Example: 64×64×64 =
                // 262144 passes, 64×64×65 fails.
                cells *= axis;
                require(cells <= 262144L,
                        "Native slice cell budget exceeded");
            }
            minimum = low;
            maximum = high;
        }

        /**
         * `toIntExact` cannot throw here because construction already capped the volume at 262144.
         */
        public int cellCount() {
            return Math.toIntExact(((long) maximum.getX() - minimum.getX() + 1L)
                    * ((long) maximum.getY() - minimum.getY() + 1L)
                    * ((long) maximum.getZ() - minimum.getZ() + 1L));
        }

        /**
         * All six faces are inclusive.
         */
        public boolean contains(int x, int y, int z) {
            return x >= minimum.getX() && x <= maximum.getX()
                    && y >= minimum.getY() && y <= maximum.getY()
                    && z >= minimum.getZ() && z <= maximum.getZ();
        }
    }

    /**
     * One resolved cell: its world position, owning call, source character, source operation and
     * resolved palette entry; the state, helper and tag accessors delegate to that entry.
     */
    public static final class NativeCell {
        private final BlockPos position;
        private final TerracedNativePayloadPlan.PartCall call;
        private final char sourceCharacter;
        private final AuthoredBuildingAccessValidator.NativeCellOperation sourceOperation;
        private final DtcNativePaletteResolver.ResolvedEntry resolvedEntry;

        private NativeCell(BlockPos position, TerracedNativePayloadPlan.PartCall call,
                           char sourceCharacter,
                           AuthoredBuildingAccessValidator.NativeCellOperation sourceOperation,
                           DtcNativePaletteResolver.ResolvedEntry resolvedEntry) {
            this.position = position;
            this.call = call;
            this.sourceCharacter = sourceCharacter;
            this.sourceOperation = sourceOperation;
            this.resolvedEntry = resolvedEntry;
        }

        public BlockPos position() { return position; }

        public TerracedNativePayloadPlan.PartCall call() { return call; }

        public char sourceCharacter() { return sourceCharacter; }

        public AuthoredBuildingAccessValidator.NativeCellOperation operation() {
            return sourceOperation;
        }

        public DtcNativePaletteResolver.ResolvedEntry resolvedEntry() { return resolvedEntry; }

        public Optional<BlockState> finalState() { return resolvedEntry.finalState(); }

        public DtcNativePaletteResolver.Helper helper() { return resolvedEntry.helper(); }

        /**
         * Passes this cell's world position to the resolved entry.
         */
        public Optional<CompoundTag> expectedBlockEntityTag() {
            return resolvedEntry.expectedBlockEntityTag(position);
        }
    }

    /**
     * Keys by start height, the same form `cellAt` builds for its lookups.
     */
    private static FloorKey key(TerracedNativePayloadPlan.PartCall call) {
        return new FloorKey(call.chunk().x(), call.chunk().z(), call.worldOffsetY());
    }

    /**
     * `sourceFloor` is compared by reference, so a resolved floor must carry the very source floor
     * object from the plan; an equal separate copy fails.
     */
    private static void requireSameCall(TerracedNativePayloadPlan.PartCall expected,
                                        TerracedNativePayloadPlan.PartCall observed) {
        require(expected.payloadPlanRootSha256().equals(observed.payloadPlanRootSha256())
                        && expected.chunk().equals(observed.chunk()) && expected.padId().equals(observed.padId())
                        && expected.buildingId().equals(observed.buildingId())
                        && expected.nativeBuildingId().equals(observed.nativeBuildingId())
                        && expected.multibuildingId().equals(observed.multibuildingId())
                        && expected.partId().equals(observed.partId())
                        && expected.paletteId().equals(observed.paletteId())
                        && expected.floor() == observed.floor()
                        && expected.sourceTileX() == observed.sourceTileX()
                        && expected.sourceTileZ() == observed.sourceTileZ()
                        && expected.rotation() == observed.rotation()
                        && expected.hardAirMode() == observed.hardAirMode()
                        && expected.nativeUnalignedOffsetY() == observed.nativeUnalignedOffsetY()
                        && expected.worldOffsetY() == observed.worldOffsetY()
                        && expected.worldMaximumY() == observed.worldMaximumY()
                        && expected.sourceFloor() == observed.sourceFloor(),
                "Resolved native floor differs from its complete projected PartCall");
    }

    /**
     * Every validation failure in this class surfaces as `IllegalArgumentException` with the given
     * message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Orders by chunk X, then chunk Z, then start height, so all floors of one chunk column are
     * adjacent and ascend by start height.
     */
    private record FloorKey(int chunkX, int chunkZ, int offsetY)
            implements Comparable<FloorKey> {
        @Override
        public int compareTo(FloorKey other) {
            int byX = Integer.compare(chunkX, other.chunkX);
            if (byX != 0) {
                return byX;
            }
            int byZ = Integer.compare(chunkZ, other.chunkZ);
            return byZ != 0 ? byZ : Integer.compare(offsetY, other.offsetY);
        }
    }

    private static final class Digest {
        private final MessageDigest digest;

        private Digest() {
            try {
                this.digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException error) {
                // SHA-256 is a required algorithm on every Java platform, so reaching this would
                // be a platform failure.
                throw new AssertionError(error);
            }
        }

        /**
         * Four big-endian bytes: 258 is written as 00 00 01 02.
         */
        private void number(int value) {
            digest.update((byte) (value >>> 24));
            digest.update((byte) (value >>> 16));
            digest.update((byte) (value >>> 8));
            digest.update((byte) value);
        }

        /**
         * The length prefix makes "ab" followed by "c" hash differently from "a" followed by "bc".
         */
        private void text(String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            number(bytes.length);
            digest.update(bytes);
        }

        /**
         * Lower-case hex of the 32-byte digest, 64 characters long.
         */
        private String finish() {
            return HexFormat.of().formatHex(digest.digest());
        }
    }
}
