/*
 * Checks that the writes made while placing one six-layer floor part inside one chunk match what
 * was predicted for every cell, and then issues a hashed receipt. A PreparedExpectation is built
 * once, either from a resolved floor or from an arena lease. It expands the 96 source rows through
 * the part's rotation into per-cell arrays and bit sets of expected block states, block-entity NBT
 * and deferred helpers. A verifier opened on that expectation records each observed block, NBT and
 * helper write in its own bit sets. finish() succeeds only when each set equals the expected one.
 * The expectation can also check a flushed chunk, either directly or through a
 * PreparedFlushExpectation that overlays surface states.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.surface.AuthoredBuildingAccessValidator;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2.PartCallDescriptor;
import com.ixnovik.cities.city.terrace.execution.TerracedNativeTilePlan;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import mcjty.lostcities.worldgen.LostCityTerrainFeature;
import mcjty.lostcities.worldgen.lost.BuildingInfo;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.StructureVoidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Checks the observed native writes of one floor part against a prepared per-cell expectation. */
public final class DtcNativePartWriteVerifier {
    /**
     * Domain prefix hashed first into every receipt root, so a receipt digest cannot collide with
     * a prepared-expectation or descriptor digest built from the same values.
     */
    public static final String SCHEMA = "dtc-cities:verified-native-part-writes:v1";
    public static final String PREPARED_SCHEMA = "dtc-cities:prepared-native-part-expectation:v1";
    /**
     * One floor part spans 6 layers of 16 by 16 columns, which is 1536 cells; every array and bit
     * set below is indexed 0 to 1535 by index().
     */
    public static final int MAX_CELLS = 6 * 16 * 16;
    /**
     * Budget of 4 MiB (4194304 bytes) on the summed UTF-8 length of the string form of every
     * retained block-entity tag in one prepared expectation.
     */
    public static final long MAX_PREPARED_NBT_UTF8_BYTES = 4L * 1024L * 1024L;
    /**
     * Thread that called open(); guard() rejects observations from any other thread.
     */
    private final Thread owner;
    private final PreparedExpectation prepared;
    /**
     * Cells already reported by observers; a bit is set only after the matching expected bit was
     * checked, so each seen set stays a subset of its expected set.
     */
    private final BitSet blocksSeen = new BitSet(MAX_CELLS);
    private final BitSet blockEntitiesSeen = new BitSet(MAX_CELLS);
    private final BitSet helpersSeen = new BitSet(MAX_CELLS);
    /**
     * The first failure is kept and rethrown by every later call, so one bad observation poisons
     * the verifier for good.
     */
    private IllegalStateException firstFailure;
    /**
     * Set only after a successful finish(); any later observation or a second finish() then fails.
     */
    private boolean finished;

    /**
     * The owner thread is captured here, so the verifier must be opened on the thread that will
     * report the writes.
     */
    private DtcNativePartWriteVerifier(PreparedExpectation expectation) {
        this.owner = Thread.currentThread();
        this.prepared = Objects.requireNonNull(expectation, "prepared native floor expectation");
    }

    /**
     * Convenience path that prepares a fresh expectation with no prepared environment and opens a
     * verifier on it in one step.
     */
    public static DtcNativePartWriteVerifier open(DtcNativePaletteResolver.ResolvedFloor floor) {
        return open(prepare(floor));
    }

    /**
     * Expectations built here carry a null environment, so ownsFeatureInfoWorldOrChunk() is false
     * and requireLiveEnvironment() does nothing for them.
     */
    public static PreparedExpectation prepare(DtcNativePaletteResolver.ResolvedFloor floor) {
        return new PreparedExpectation(floor);
    }

    /**
     * Builds an expectation from an arena lease and its payload, using the environment's palette
     * entries and floor root for that lease, so the resulting expectation owns that environment.
     */
    static PreparedExpectation prepareFromArena(
            DtcNativePreparedFloorArena.NativeFloorLease lease,
            AuthoredBuildingAccessValidator.NativeFloorPayload payload,
            int chunkX,
            int chunkZ,
            DtcPreparedNativeEnvironment environment
    ) {
        Objects.requireNonNull(lease, "source-bound native floor lease");
        Objects.requireNonNull(payload, "exact source floor");
        Objects.requireNonNull(environment, "prepared native environment");
        TerracedNativePartCallPlanV2.PartCallDescriptor descriptor = lease.descriptor();
        // The lease, its descriptor and the payload must all agree on the source floor root, the
        // floor number, the part id and the palette id; otherwise the rows and palette could come
        // from different floors.
        if (!descriptor.sourceFloorRootSha256().equals(payload.canonicalSourceRootSha256())
                || !lease.sourceFloorRootSha256().equals(descriptor.sourceFloorRootSha256())
                || descriptor.floor() != payload.floor()
                || !descriptor.partId().equals(payload.partId().toString())
                || !descriptor.paletteId().equals(payload.paletteId().toString())) {
            throw new IllegalArgumentException("Arena expectation source differs from its exact lease");
        }
        // Constructed only to validate the chunk coordinates.
        new TerracedNativePartCallPlanV2.ChunkPosition(chunkX, chunkZ);
        // The payload rows are expanded with the environment's entries for this lease; any
        // mismatch in row count or width is rejected by the constructor.
        return new PreparedExpectation(descriptor, payload.rows(), chunkX, chunkZ,
                environment.entries(lease), environment.floorRootSha256(lease), environment);
    }

    /**
     * Each call makes a new verifier with empty seen sets, while the expectation itself is only
     * read, so one expectation can back many verifiers.
     */
    public static DtcNativePartWriteVerifier open(PreparedExpectation expectation) {
        return new DtcNativePartWriteVerifier(expectation);
    }

    /**
     * Holding the monitor serializes calls, and guard() additionally pins them to the owner
     * thread.
     */
    public synchronized void observeBlock(BlockPos pos, BlockState state) {
        guard();
        int index = checkedIndex(pos);
        // States are compared by identity with the prepared initial state, so an equal but
        // distinct instance, a null state or a write to a cell expecting no block all fail.
        if (state == null || !prepared.blocksExpected.get(index)
                || prepared.initialStates[index] != state) {
            throw fail("Unexpected native block state or write to a skipped cell at " + pos);
        }
        // The same cell may be written only once; a second write fails even when it carries the
        // same state.
        if (blocksSeen.get(index)) throw fail("Duplicate native block write at " + pos);
        blocksSeen.set(index);
    }

    /**
     * A block-entity observation is checked against the tag copy prepared for the same cell index.
     */
    public synchronized void observeBlockEntity(BlockPos pos, CompoundTag tag) {
        guard();
        int index = checkedIndex(pos);
        // NBT is compared with equals() against the prepared copy, so the observed tag must match
        // it exactly, including any position keys it carries.
        if (tag == null || !prepared.blockEntitiesExpected.get(index)
                || !prepared.blockEntityTags[index].equals(tag)) {
            throw fail("Unexpected native block-entity NBT at " + pos);
        }
        if (blockEntitiesSeen.get(index)) {
            throw fail("Duplicate native block-entity write at " + pos);
        }
        blockEntitiesSeen.set(index);
    }

    /**
     * Only the three deferred helper kinds may be reported; NONE and BLOCK_ENTITY_NBT
     * registrations fail even at a cell that expects them.
     */
    public synchronized void observeHelper(BlockPos pos, DtcNativePaletteResolver.Helper helper) {
        guard();
        int index = checkedIndex(pos);
        // The helper must be one of the registered kinds, expected at this cell and the same enum
        // constant that was prepared there.
        if (helper == null || !registeredHelper(helper)
                || !prepared.helpersExpected.get(index) || prepared.helpers[index] != helper) {
            throw fail("Unexpected native helper registration at " + pos);
        }
        if (helpersSeen.get(index)) throw fail("Duplicate native helper registration at " + pos);
        helpersSeen.set(index);
    }

    /**
     * Succeeds only when every expected block, NBT and helper write was seen exactly once; on
     * failure the message reports seen and expected counts, for example blocks 40/42.
     */
    public synchronized Receipt finish() {
        guard();
        // Seen bits are only ever set where expected bits are set, so equality of the bit sets
        // means no expected write is missing.
        if (!blocksSeen.equals(prepared.blocksExpected)
                || !blockEntitiesSeen.equals(prepared.blockEntitiesExpected)
                || !helpersSeen.equals(prepared.helpersExpected)) {
            throw fail("Incomplete native part observations: blocks "
                    + blocksSeen.cardinality() + "/" + prepared.blockWriteCount
                    + ", NBT " + blockEntitiesSeen.cardinality() + "/"
                    + prepared.blockEntityWriteCount + ", helpers "
                    + helpersSeen.cardinality() + "/"
                    + prepared.helperRegistrationCount);
        }
        // The receipt is built before finished is set; if hashing throws, the verifier is left
        // unfinished.
        Receipt receipt = new Receipt(prepared, blocksSeen.cardinality(),
                blockEntitiesSeen.cardinality(), helpersSeen.cardinality());
        // From here on guard() rejects every call, including a second finish().
        finished = true;
        return receipt;
    }

    /**
     * The recorded failure is checked first, so a poisoned verifier rethrows the same exception
     * even on a foreign thread or after finishing.
     */
    private void guard() {
        // Rethrowing keeps one exception instance for the verifier's whole life.
        if (firstFailure != null) throw firstFailure;
        // A call from a foreign thread records a failure, so later calls from the owner also throw
        // it.
        if (Thread.currentThread() != owner) {
            throw fail("Native part observer used from a foreign thread");
        }
        if (finished) throw fail("Native part observer is already finished");
    }

    /**
     * Maps a world position to a cell index and fails if it lies outside this chunk or outside the
     * six layers starting at worldOffsetY.
     */
    private int checkedIndex(BlockPos pos) {
        if (pos == null) throw fail("Native observation has no position");
        // The subtraction is done in long, so extreme Y values cannot wrap around into the 0 to 5
        // range.
        long localY = (long) pos.getY() - prepared.worldOffsetY;
        // floorDiv keeps negative coordinates in the right chunk: x = -5 gives chunk -1 and,
        // through floorMod, local x 11.
        if (Math.floorDiv(pos.getX(), 16) != prepared.chunkX
                || Math.floorDiv(pos.getZ(), 16) != prepared.chunkZ
                || localY < 0L || localY >= 6L) {
            throw fail("Native observation escaped its exact chunk/floor at " + pos);
        }
        // For example, world x 35 in chunk 2, local y 2 and local z 5 give index 2*256 + 5*16 + 3
        // = 595.
        return index(Math.floorMod(pos.getX(), 16), (int) localY, Math.floorMod(pos.getZ(), 16));
    }

    /**
     * Only the first message is kept, tagged with pad and part; later messages are dropped and the
     * stored exception is returned for the caller to throw.
     */
    private IllegalStateException fail(String message) {
        if (firstFailure == null) {
            firstFailure = new IllegalStateException(
                    message + " [pad=" + prepared.padId
                            + ", part=" + prepared.partId + "]");
        }
        return firstFailure;
    }

    /**
     * The layout is y-major, then z, then x, so the low 8 bits (index & 0xFF) give the column and
     * index >> 8 gives the layer.
     */
    private static int index(int x, int y, int z) {
        return y * 256 + z * 16 + x;
    }

    private static boolean registeredHelper(DtcNativePaletteResolver.Helper helper) {
        return helper == DtcNativePaletteResolver.Helper.POI_RESTORE
                || helper == DtcNativePaletteResolver.Helper.LIGHT_UPDATE
                || helper == DtcNativePaletteResolver.Helper.SAPLING_STAGE;
    }

    /** Prepared per-cell expectation of a native floor part; it never authorizes writes. */
    public static final class PreparedExpectation {
        /**
         * Indexed by rotated world-local cell; a null entry means no block write is expected
         * there.
         */
        private final BlockState[] initialStates = new BlockState[MAX_CELLS];
        private final CompoundTag[] blockEntityTags = new CompoundTag[MAX_CELLS];
        private final DtcNativePaletteResolver.Helper[] helpers =
                new DtcNativePaletteResolver.Helper[MAX_CELLS];
        private final BitSet blocksExpected = new BitSet(MAX_CELLS);
        private final BitSet blockEntitiesExpected = new BitSet(MAX_CELLS);
        private final BitSet helpersExpected = new BitSet(MAX_CELLS);
        /**
         * Skipped cells whose transformed source state is a structure void block, kept apart from
         * ordinary skips.
         */
        private final BitSet nullSkipsExpected = new BitSet(MAX_CELLS);
        /**
         * Deferred helper cells in source iteration order, with world positions and initial and
         * terminal states; the list is immutable once built.
         */
        private final List<PreparedPostTodoCell> postTodoCells;
        private final PartCallDescriptor descriptor;
        private final String padId;
        private final String partId;
        private final String nativeBuildingId;
        private final String multibuildingId;
        private final String rotation;
        private final String hardAirMode;
        private final String payloadPlanRoot;
        private final String resolvedFloorRoot;
        private final String descriptorRoot;
        private final String root;
        private final int chunkX;
        private final int chunkZ;
        private final int worldOffsetY;
        private final int blockWriteCount;
        private final int blockEntityWriteCount;
        private final int helperRegistrationCount;
        /**
         * Summed UTF-8 length of the retained tags' string forms; it is also hashed into the
         * prepared root.
         */
        private final long retainedNbtUtf8Bytes;
        /**
         * Null when prepared directly from a resolved floor, and set when prepared from an arena.
         */
        private final DtcPreparedNativeEnvironment environment;

        /**
         * Unpacks the resolved floor's call: its descriptor, source rows, chunk coordinates,
         * palette entries and root, with no environment.
         */
        private PreparedExpectation(DtcNativePaletteResolver.ResolvedFloor floor) {
            this(PartCallDescriptor.capture(Objects.requireNonNull(floor, "resolved native floor").call()),
                    floor.call().sourceFloor().rows(), floor.call().chunk().x(),
                    floor.call().chunk().z(), floor.entries(), floor.rootSha256(), null);
        }

        /**
         * Expands the source rows through the rotation into the per-cell arrays, checks the helper
         * rules, and only at the end computes counts and the root hash.
         */
        private PreparedExpectation(PartCallDescriptor descriptor, List<String> sourceRows,
                                    int chunkX, int chunkZ,
                                    java.util.Map<Character, DtcNativePaletteResolver.ResolvedEntry> palette,
                                    String resolvedFloorRootSha256,
                                    DtcPreparedNativeEnvironment environment) {
            this.environment = environment;
            // The rows must number 6 times 16, one row per layer and z; row y * 16 + z holds 16
            // palette characters indexed by x.
            if (sourceRows.size() != 6 * 16) {
                throw new IllegalArgumentException("Native floor exceeds six-block bounds");
            }
            padId = descriptor.padId();
            partId = descriptor.partId();
            nativeBuildingId = descriptor.nativeBuildingId();
            multibuildingId = descriptor.multibuildingId();
            rotation = descriptor.rotation().name();
            hardAirMode = descriptor.hardAirMode().name();
            payloadPlanRoot = descriptor.payloadPlanRootSha256();
            resolvedFloorRoot = Objects.requireNonNull(resolvedFloorRootSha256);
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            worldOffsetY = descriptor.worldOffsetY();
            this.descriptor = descriptor;
            descriptorRoot = DtcNativePartWriteVerifier.descriptorRoot(
                    descriptor, chunkX, chunkZ, resolvedFloorRootSha256);
            // The NBT byte total is kept in a long and summed with addExact, so it cannot overflow
            // silently before the budget check.
            long nbtBytes = 0L;
            List<PreparedPostTodoCell> cells = new ArrayList<>();
            for (int y = 0; y < 6; y++) {
                for (int z = 0; z < 16; z++) {
                    // Rows are read in source order; the rotation below decides which world-local
                    // cell each character lands in.
                    String sourceRow = sourceRows.get(y * 16 + z);
                    if (sourceRow.length() != 16) {
                        throw new IllegalArgumentException("Native source row width differs");
                    }
                    for (int x = 0; x < 16; x++) {
                        // The rotation maps the source (x, z) to a world-local point within 16 by
                        // 16, so arrays are filled in world layout while the rows stay in source
                        // layout.
                        TerracedNativeTilePlan.GridPoint point =
                                descriptor.rotation().project(x, z, 16, 16);
                        int index = index(point.x(), y, point.z());
                        // Every character used in a row must have a resolved palette entry; a
                        // missing one fails with a NullPointerException.
                        DtcNativePaletteResolver.ResolvedEntry entry = Objects.requireNonNull(
                                palette.get(sourceRow.charAt(x)),
                                "Resolved floor is missing a used palette character");
                        // An empty initial state marks a skipped cell, which no observer may
                        // write.
                        BlockState state = entry.initialState().orElse(null);
                        initialStates[index] = state;
                        helpers[index] = entry.helper();
                        if (state != null) blocksExpected.set(index);
                        // A skip counts as a null skip only when the transformed state's block is
                        // a structure void.
                        if (state == null
                                && entry.transformedState().getBlock() instanceof StructureVoidBlock) {
                            nullSkipsExpected.set(index);
                        }
                        // A world position is built only for cells that need one, namely NBT and
                        // deferred helper cells; for example chunkX 2 and point x 7 give world x
                        // 39.
                        BlockPos position = null;
                        if (entry.helper() == DtcNativePaletteResolver.Helper.BLOCK_ENTITY_NBT
                                || registeredHelper(entry.helper())) {
                            position = new BlockPos(
                                    Math.addExact(Math.multiplyExact(chunkX, 16), point.x()),
                                    Math.addExact(worldOffsetY, y),
                                    Math.addExact(Math.multiplyExact(chunkZ, 16), point.z()));
                        }
                        if (entry.helper() == DtcNativePaletteResolver.Helper.BLOCK_ENTITY_NBT) {
                            // The expected tag depends on the position; a copy is retained, so
                            // later changes to the entry's tag do not alter the expectation.
                            CompoundTag tag = entry.expectedBlockEntityTag(position).orElseThrow(() ->
                                    new IllegalArgumentException("Native block-entity helper has no exact NBT"));
                            blockEntityTags[index] = tag.copy();
                            blockEntitiesExpected.set(index);
                            // Each tag adds the UTF-8 length of its string form; construction
                            // fails once the running total passes the 4 MiB budget.
                            nbtBytes = Math.addExact(nbtBytes,
                                    tag.toString().getBytes(StandardCharsets.UTF_8).length);
                            if (nbtBytes > MAX_PREPARED_NBT_UTF8_BYTES) {
                                throw new IllegalArgumentException("Prepared native floor NBT byte budget exceeded");
                            }
                        }
                        // A skipped cell may carry no helper of any kind. This runs after the NBT
                        // step, but the exception aborts the whole construction either way.
                        if (state == null && entry.helper() != DtcNativePaletteResolver.Helper.NONE) {
                            throw new IllegalArgumentException("A skipped source cell cannot own native side effects");
                        }
                        if (registeredHelper(entry.helper())) {
                            helpersExpected.set(index);
                            BlockState terminalState = entry.finalState().orElseThrow(() ->
                                    new IllegalArgumentException("Native deferred helper has no terminal state"));
                            cells.add(new PreparedPostTodoCell(
                                    position, entry.helper(), state, terminalState));
                        }
                    }
                }
            }
            // The list copy is immutable, so postTodoCells() can hand out the same list without
            // copying it again.
            postTodoCells = List.copyOf(cells);
            blockWriteCount = blocksExpected.cardinality();
            blockEntityWriteCount = blockEntitiesExpected.cardinality();
            helperRegistrationCount = helpersExpected.cardinality();
            retainedNbtUtf8Bytes = nbtBytes;
            // Must run last, because preparedRoot reads the descriptor root, the counts and the
            // NBT byte total set above.
            root = preparedRoot(this);
        }

        public int cellCount() { return MAX_CELLS; }
        public int blockWriteCount() { return blockWriteCount; }
        public int blockEntityWriteCount() { return blockEntityWriteCount; }
        public int helperRegistrationCount() { return helperRegistrationCount; }
        public int nullSkipCount() { return nullSkipsExpected.cardinality(); }
        /**
         * Indices outside 0 to 1535 throw instead of reading past the cell range.
         */
        public boolean expectsNullSkip(int index) {
            if (index < 0 || index >= MAX_CELLS) {
                throw new IllegalArgumentException("Prepared native cell index is outside bounds");
            }
            return nullSkipsExpected.get(index);
        }
        /**
         * An ordinary skip has no block, is not a structure-void skip and has neither helper nor
         * tag.
         */
        public boolean isOrdinarySkip(int index) {
            if (index < 0 || index >= MAX_CELLS) {
                throw new IllegalArgumentException("Prepared native cell index is outside bounds");
            }
            return initialStates[index] == null && !nullSkipsExpected.get(index)
                    && helpers[index] == DtcNativePaletteResolver.Helper.NONE
                    && blockEntityTags[index] == null;
        }
        /**
         * True only when a plain state is the identical instance prepared for a cell that has no
         * helper, tag or null skip; a null state or a null prepared cell gives false.
         */
        public boolean matchesPlainInitialState(int index, BlockState state) {
            if (index < 0 || index >= MAX_CELLS) {
                throw new IllegalArgumentException("Prepared native cell index is outside bounds");
            }
            return plainState(state) && initialStates[index] == state
                    && !nullSkipsExpected.get(index)
                    && helpers[index] == DtcNativePaletteResolver.Helper.NONE
                    && blockEntityTags[index] == null;
        }
        /**
         * Returns a flush expectation in which chosen plain cells end in other plain states; both
         * maps must cover the same positions, and each initial state must match the prepared cell.
         */
        public PreparedFlushExpectation withTerminalSurfaceOverlay(
                Map<BlockPos, BlockState> initialSurfaceStates,
                Map<BlockPos, BlockState> finalSurfaceStates
        ) {
            Objects.requireNonNull(initialSurfaceStates, "source-proven native approach initial states");
            Objects.requireNonNull(finalSurfaceStates, "source-bound terminal surface states");
            // The key sets must match exactly, and at most 1536 positions are allowed, one per
            // cell.
            if (!initialSurfaceStates.keySet().equals(finalSurfaceStates.keySet())
                    || finalSurfaceStates.size() > MAX_CELLS) {
                throw new IllegalArgumentException("Native terminal overlay keys differ or exceed the floor");
            }
            // The prepared array is cloned before it is overwritten; with no overlay the shared
            // array is used as is, since nothing is written into it.
            BlockState[] terminal = finalSurfaceStates.isEmpty() ? initialStates : initialStates.clone();
            BitSet overlay = new BitSet(MAX_CELLS);
            for (Map.Entry<BlockPos, BlockState> terminalEntry : finalSurfaceStates.entrySet()) {
                BlockPos pos = Objects.requireNonNull(terminalEntry.getKey(),
                        "native terminal overlay position");
                long localY = (long) pos.getY() - worldOffsetY;
                if (Math.floorDiv(pos.getX(), 16) != chunkX
                        || Math.floorDiv(pos.getZ(), 16) != chunkZ
                        || localY < 0L || localY >= 6L) {
                    throw new IllegalArgumentException("Native terminal overlay escaped its exact chunk/floor");
                }
                int index = index(Math.floorMod(pos.getX(), 16), (int) localY, Math.floorMod(pos.getZ(), 16));
                // A cell is rejected if it was already overlaid, if its claimed initial state is
                // not the plain prepared state, or if its terminal state is not plain.
                if (overlay.get(index)
                        || !matchesPlainInitialState(index, initialSurfaceStates.get(pos))
                        || !plainState(terminalEntry.getValue())) {
                    throw new IllegalArgumentException(
                            "Native terminal overlay differs from a plain exact initial cell");
                }
                overlay.set(index);
                terminal[index] = terminalEntry.getValue();
            }
            // The overlay count is the number of distinct cells replaced; the result still
            // authorizes no writes.
            return new PreparedFlushExpectation(this, terminal, overlay.cardinality());
        }
        /**
         * Plain means present, not a structure void, with no block entity and an empty fluid
         * state.
         */
        private static boolean plainState(BlockState state) {
            return state != null && !(state.getBlock() instanceof StructureVoidBlock)
                    && !state.hasBlockEntity() && state.getFluidState().isEmpty();
        }
        public long retainedNbtUtf8Bytes() { return retainedNbtUtf8Bytes; }
        public PartCallDescriptor descriptor() { return descriptor; }
        public int chunkX() { return chunkX; }
        public int chunkZ() { return chunkZ; }
        public int worldOffsetY() { return worldOffsetY; }
        /**
         * The six layers are inclusive, so an offset of 64 gives a maximum Y of 69; addExact
         * throws rather than wrapping near the integer limit.
         */
        public int worldMaximumY() { return Math.addExact(worldOffsetY, 5); }
        public String padId() { return padId; }
        public String partId() { return partId; }
        public String payloadPlanRootSha256() { return payloadPlanRoot; }
        public String resolvedFloorRootSha256() { return resolvedFloorRoot; }
        public String descriptorRootSha256() { return descriptorRoot; }
        public String rootSha256() { return root; }
        /**
         * Constant true: nothing in the expectation changes after construction, so many verifiers
         * and flush checks can share it.
         */
        public boolean reusable() { return true; }
        /**
         * True only for arena-prepared expectations, which carry a prepared environment.
         */
        public boolean ownsFeatureInfoWorldOrChunk() { return environment != null; }
        public boolean authorizesWrites() { return false; }
        List<PreparedPostTodoCell> postTodoCells() { return postTodoCells; }
        /**
         * ORs into the caller's 256-entry column mask and never clears entries, so masks from
         * several parts can be combined.
         */
        void includeWrittenColumns(boolean[] columns) {
            if (columns == null || columns.length != 16 * 16) {
                throw new IllegalArgumentException("Native touched-column mask differs");
            }
            for (int index = 0; index < initialStates.length; index++) {
                if (initialStates[index] != null) {
                    // index & 0xFF drops the layer bits, leaving z * 16 + x as the column index.
                    columns[index & 0xFF] = true;
                }
            }
        }
        DtcPreparedNativeEnvironment environment() { return environment; }
        /**
         * Reads back every cell that expects a block and requires the chunk to hold the identical
         * state; returns how many cells were checked, which equals blockWriteCount on success.
         */
        int verifyFlushedInitialStates(ChunkAccess chunk) {
            Objects.requireNonNull(chunk, "exact flushed native chunk");
            ChunkPos chunkPos = chunk.getPos();
            if (chunkPos.x != chunkX || chunkPos.z != chunkZ) {
                throw new IllegalStateException(
                        "Native initial flush check received a foreign chunk " + chunkPos
                                + " [expected=" + chunkX + "," + chunkZ
                                + ", pad=" + padId + ", part=" + partId + "]");
            }
            int baseX = Math.multiplyExact(chunkX, 16);
            int baseZ = Math.multiplyExact(chunkZ, 16);
            BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
            int verified = 0;
            // Skipped cells are not read, so whatever the chunk holds there is accepted.
            for (int index = 0; index < MAX_CELLS; index++) {
                BlockState expected = initialStates[index];
                if (expected == null) continue;
                // Decodes the index back to world coordinates; index 595 gives local x 3, layer 2
                // and z 5.
                position.set(
                        Math.addExact(baseX, index & 15),
                        Math.addExact(worldOffsetY, index >> 8),
                        Math.addExact(baseZ, (index >> 4) & 15));
                BlockState actual = chunk.getBlockState(position);
                // Comparison is by identity, the same rule observeBlock uses.
                if (actual != expected) {
                    throw new IllegalStateException(
                            "Native initial flush state mismatch at " + position
                                    + " [pad=" + padId + ", part=" + partId
                                    + ", expected=" + expected + ", actual=" + actual + "]");
                }
                verified++;
            }
            // Only reached when all checked cells matched.
            return verified;
        }
        /**
         * Only arena-prepared expectations check their environment against the given feature and
         * building; for the others this is a no-op.
         */
        void requireLiveEnvironment(LostCityTerrainFeature feature, BuildingInfo ownerInfo) {
            if (environment != null) {
                environment.requireLive(feature, ownerInfo);
            }
        }
    }

    /**
     * One deferred helper cell, holding its world position, both states and the update flags used
     * to apply it later.
     */
    static final class PreparedPostTodoCell {
        private final BlockPos position;
        private final DtcNativePaletteResolver.Helper helper;
        private final BlockState initialState;
        private final BlockState terminalState;
        private final int flags;

        private PreparedPostTodoCell(
                BlockPos position,
                DtcNativePaletteResolver.Helper helper,
                BlockState initialState,
                BlockState terminalState
        ) {
            // The position is stored as an immutable copy, so a mutable position passed in cannot
            // move this cell afterwards.
            this.position = Objects.requireNonNull(position, "native helper position").immutable();
            this.helper = Objects.requireNonNull(helper, "native helper kind");
            this.initialState = Objects.requireNonNull(initialState, "native helper initial state");
            this.terminalState = Objects.requireNonNull(terminalState,
                    "native helper terminal state");
            // Block update flags used when the deferred helper cell is applied.
            this.flags = switch (helper) {
                case POI_RESTORE -> 260;
                case LIGHT_UPDATE -> 2;
                case SAPLING_STAGE -> 11;
                default -> throw new IllegalArgumentException(
                        "Non-deferred native helper cannot own a post-todo cell");
            };
        }

        BlockPos position() { return position; }
        DtcNativePaletteResolver.Helper helper() { return helper; }
        BlockState initialState() { return initialState; }
        BlockState terminalState() { return terminalState; }
        int flags() { return flags; }
    }

    /**
     * Distinct flush-child expectation. It can represent a complete native
     * terminal state after a surface has replaced a plain floor cell, but it
     * still carries no write authority.
     */
    public static final class PreparedFlushExpectation {
        /**
         * The source expectation, used for its chunk, layer offset and identifiers when checking a
         * flushed chunk.
         */
        private final PreparedExpectation initial;
        private final BlockState[] terminalStates;
        private final int overlayCellCount;

        private PreparedFlushExpectation(
                PreparedExpectation initial,
                BlockState[] terminalStates,
                int overlayCellCount
        ) {
            this.initial = initial;
            this.terminalStates = terminalStates;
            this.overlayCellCount = overlayCellCount;
        }

        public PreparedExpectation initialExpectation() { return initial; }
        public int overlayCellCount() { return overlayCellCount; }
        public boolean authorizesWrites() { return false; }

        /**
         * Like verifyFlushedInitialStates, but checks terminal states. An overlay only swaps a
         * plain non-null cell for another plain state, so the checked cells and the returned count
         * match the initial check.
         */
        int verifyFlushedStates(ChunkAccess chunk) {
            Objects.requireNonNull(chunk, "exact flushed native chunk");
            ChunkPos chunkPos = chunk.getPos();
            if (chunkPos.x != initial.chunkX || chunkPos.z != initial.chunkZ) {
                throw new IllegalStateException(
                        "Native terminal flush check received a foreign chunk " + chunkPos);
            }
            int baseX = Math.multiplyExact(initial.chunkX, 16);
            int baseZ = Math.multiplyExact(initial.chunkZ, 16);
            BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
            int verified = 0;
            for (int index = 0; index < MAX_CELLS; index++) {
                BlockState expected = terminalStates[index];
                if (expected == null) continue;
                // Same index decoding as the initial check: x from the low 4 bits, z from bits 4
                // to 7 and the layer from bits 8 and above.
                position.set(
                        Math.addExact(baseX, index & 15),
                        Math.addExact(initial.worldOffsetY, index >> 8),
                        Math.addExact(baseZ, (index >> 4) & 15));
                BlockState actual = chunk.getBlockState(position);
                if (actual != expected) {
                    throw new IllegalStateException(
                            "Native terminal flush state mismatch at " + position
                                    + " [pad=" + initial.padId + ", part=" + initial.partId
                                    + ", expected=" + expected + ", actual=" + actual + "]");
                }
                verified++;
            }
            return verified;
        }
    }

    /**
     * Summary of a verifier that finished cleanly, with its counts and a hash over them and the
     * prepared identifiers.
     */
    public static final class Receipt {
        private final String padId;
        private final String partId;
        private final String payloadPlanRoot;
        private final String resolvedFloorRoot;
        private final int blockWrites;
        private final int blockEntityWrites;
        private final int helperRegistrations;
        private final String preparedExpectationRoot;
        private final String root;

        private Receipt(PreparedExpectation prepared, int blockWrites,
                        int blockEntityWrites, int helperRegistrations) {
            padId = prepared.padId;
            partId = prepared.partId;
            payloadPlanRoot = prepared.payloadPlanRoot;
            resolvedFloorRoot = prepared.resolvedFloorRoot;
            this.blockWrites = blockWrites;
            this.blockEntityWrites = blockEntityWrites;
            this.helperRegistrations = helperRegistrations;
            preparedExpectationRoot = prepared.root;
            root = receiptRoot(prepared, blockWrites, blockEntityWrites, helperRegistrations);
        }
        public String padId() { return padId; }
        public String partId() { return partId; }
        public String payloadPlanRootSha256() { return payloadPlanRoot; }
        public String resolvedFloorRootSha256() { return resolvedFloorRoot; }
        public int blockWrites() { return blockWrites; }
        public int blockEntityWrites() { return blockEntityWrites; }
        public int helperRegistrations() { return helperRegistrations; }
        public String preparedExpectationRootSha256() { return preparedExpectationRoot; }
        /**
         * Cells without an expected block write; for example 1536 minus 1200 block writes gives
         * 336.
         */
        public int skippedCells() { return MAX_CELLS - blockWrites; }
        public String rootSha256() { return root; }
        /**
         * Constant false: the receipt records a verification only and grants neither runtime
         * eligibility nor write authority.
         */
        public boolean runtimeEligible() { return false; }
        public boolean authorizesWrites() { return false; }
    }

    /**
     * The hash covers the schema, the prepared identifiers, the chunk, the offset, the cell count
     * and the observed counts, which finish() has already shown equal the prepared counts.
     */
    private static String receiptRoot(PreparedExpectation prepared, int blockWrites,
                                      int blockEntityWrites, int helperRegistrations) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String part : List.of(SCHEMA, prepared.resolvedFloorRoot,
                    prepared.payloadPlanRoot, prepared.padId, prepared.partId,
                    prepared.nativeBuildingId, prepared.multibuildingId,
                    prepared.rotation, prepared.hardAirMode,
                    Integer.toString(prepared.chunkX), Integer.toString(prepared.chunkZ),
                    Integer.toString(prepared.worldOffsetY), Integer.toString(MAX_CELLS),
                    Integer.toString(blockWrites), Integer.toString(blockEntityWrites),
                    Integer.toString(helperRegistrations))) {
                byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
                // Each value is preceded by its 4-byte big-endian length, so values "ab" then "c"
                // hash differently from "a" then "bc".
                digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
                digest.update(bytes);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this exception is not expected and is
            // turned into an error.
            throw new AssertionError(exception);
        }
    }

    /**
     * Hashes the floor root, the descriptor root and the expectation's counts and NBT size under
     * PREPARED_SCHEMA; the result is lowercase hex.
     */
    private static String preparedRoot(PreparedExpectation expectation) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String part : List.of(PREPARED_SCHEMA, expectation.resolvedFloorRoot,
                    expectation.descriptorRoot, Integer.toString(MAX_CELLS),
                    Integer.toString(expectation.blockWriteCount),
                    Integer.toString(expectation.blockEntityWriteCount),
                    Integer.toString(expectation.helperRegistrationCount),
                    Integer.toString(expectation.nullSkipsExpected.cardinality()),
                    Long.toString(expectation.retainedNbtUtf8Bytes))) {
                byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
                digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
                digest.update(bytes);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * The chunk coordinates come in as arguments rather than from the descriptor, so the same
     * descriptor placed in two chunks yields two different roots.
     */
    private static String descriptorRoot(PartCallDescriptor part, int chunkX, int chunkZ,
                                         String resolvedFloorRoot) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String value : List.of(
                    "dtc-cities:prepared-native-part-descriptor:v1",
                    resolvedFloorRoot, part.payloadPlanRootSha256(),
                    part.padId(), part.buildingId(), part.nativeBuildingId(),
                    part.multibuildingId(), part.partId(), part.paletteId(),
                    part.rotation().name(), part.hardAirMode().name(),
                    Integer.toString(part.floor()), Integer.toString(part.sourceTileX()),
                    Integer.toString(part.sourceTileZ()), Integer.toString(chunkX),
                    Integer.toString(chunkZ), Integer.toString(part.nativeUnalignedOffsetY()),
                    Integer.toString(part.worldOffsetY()), Integer.toString(part.worldMaximumY()))) {
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
                digest.update(bytes);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }
}
