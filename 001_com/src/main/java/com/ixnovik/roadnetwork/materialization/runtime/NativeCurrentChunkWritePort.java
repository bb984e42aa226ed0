/*
 * Binds a road-materialization write port to one supplied chunk and routes every read, write and
 * protection query through a ChunkView. Before each query it checks that the caller is on the
 * binding thread, that the chunk object and its reported bounds are unchanged, and that the block
 * lies inside the chunk's column and height range. Writes are refused whenever a block entity is
 * involved, with one exception: a listed footpath cell whose rooty state is swapped for smooth
 * stone. For such a cell protectedCell must run before write, because it stores the block-entity
 * snapshot that read and write later consult.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.WritePhase;

import de.calsator.world.port211.Port211;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

final class NativeCurrentChunkWritePort
        implements CurrentChunkWriteTransaction.CurrentChunkPort<BlockState> {

    /**
     * View through which all chunk access goes; the factories wrap a real ChunkAccess in
     * NativeChunk, while the package-level constructors accept any view.
     */
    private final ChunkView chunk;
    /**
     * Identity captured at construction; requireBound compares it by reference, so a view that
     * starts reporting another chunk object is rejected.
     */
    private final Object nativeIdentity;
    /**
     * Thread that built the port; every bound access must come from it, which confines the port
     * and its snapshot map to one thread.
     */
    private final Thread owner;
    private final String dimension;
    private final int chunkX;
    private final int chunkZ;
    private final int minimumY;
    private final int maximumYExclusive;
    private final java.util.function.Predicate<CurrentChunkWriteTransaction.Patch<BlockState>> protectedCells;
    /**
     * Positions eligible for the rooty-to-smooth-stone surface swap, held as an immutable copy.
     */
    private final Set<BlockPos> rootyFootpathWrites;
    /**
     * Snapshots taken by protectedCell for rooty cells it approved, keyed by position; read and
     * write use an entry to treat that cell's block entity as a managed exception.
     */
    private final Map<BlockPos, NativeRootyGravelBlockEntityLease.Snapshot>
            rootySnapshots = new HashMap<>();

    /**
     * Binds a real chunk with no footpath positions, so rooty cells there stay protected.
     */
    static NativeCurrentChunkWritePort bindSuppliedCurrentChunk(
            final ChunkAccess suppliedChunk,
            final String dimension,
            final int chunkX,
            final int chunkZ,
            final int minimumY,
            final int maximumYExclusive,
            final java.util.function.Predicate<CurrentChunkWriteTransaction.Patch<BlockState>> protectedCells) {
        return bindSuppliedCurrentChunkWithRootyFootpath(
                suppliedChunk, dimension, chunkX, chunkZ, minimumY,
                maximumYExclusive, protectedCells, Set.of());
    }

    /**
     * Wraps the chunk in NativeChunk; the constructor then checks the chunk's own position and
     * height range against the declared values.
     */
    static NativeCurrentChunkWritePort bindSuppliedCurrentChunkWithRootyFootpath(
            final ChunkAccess suppliedChunk,
            final String dimension,
            final int chunkX,
            final int chunkZ,
            final int minimumY,
            final int maximumYExclusive,
            final java.util.function.Predicate<CurrentChunkWriteTransaction.Patch<BlockState>> protectedCells,
            final Set<BlockPos> rootyFootpathWrites) {
        return new NativeCurrentChunkWritePort(
                new NativeChunk(Objects.requireNonNull(suppliedChunk, "suppliedChunk")),
                dimension,
                chunkX,
                chunkZ,
                minimumY,
                maximumYExclusive,
                protectedCells,
                rootyFootpathWrites);
    }

    NativeCurrentChunkWritePort(final ChunkView chunk,
                                final String dimension,
                                final int chunkX,
                                final int chunkZ,
                                final int minimumY,
                                final int maximumYExclusive,
                                final java.util.function.Predicate<CurrentChunkWriteTransaction.Patch<BlockState>> protectedCells) {
        this(chunk, dimension, chunkX, chunkZ, minimumY, maximumYExclusive,
                protectedCells, Set.of());
    }

    /**
     * Null checks come first so the range test below can read the chunk view.
     */
    NativeCurrentChunkWritePort(final ChunkView chunk,
                                final String dimension,
                                final int chunkX,
                                final int chunkZ,
                                final int minimumY,
                                final int maximumYExclusive,
                                final java.util.function.Predicate<CurrentChunkWriteTransaction.Patch<BlockState>> protectedCells,
                                final Set<BlockPos> rootyFootpathWrites) {
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        this.nativeIdentity = Objects.requireNonNull(chunk.identity(), "chunk.identity");
        this.owner = Thread.currentThread();
        this.dimension = Objects.requireNonNull(dimension, "declaredDimension");
        this.protectedCells = Objects.requireNonNull(protectedCells, "protectedCells");
        // Set.copyOf gives an immutable copy and rejects null elements, so later changes to the
        // caller's set have no effect.
        this.rootyFootpathWrites =
                Set.copyOf(Objects.requireNonNull(rootyFootpathWrites, "rootyFootpathWrites"));
        // Rejects a dimension that is blank, padded with whitespace or lacks a namespace colon. It
        // also rejects an empty or inverted height range, a span above 4096 blocks, and any
        // mismatch between declared and chunk-reported values. The span is computed in long: for
        // example, minimumY -2147483648 and maximumYExclusive 2147483647 give 4294967295, where
        // int arithmetic would overflow to -1 and pass.
        if (this.dimension.isBlank()
                || !this.dimension.equals(this.dimension.trim())
                || !this.dimension.contains(":")
                || minimumY >= maximumYExclusive
                || (long) maximumYExclusive - minimumY > 4096L
                || chunk.chunkX() != chunkX
                || chunk.chunkZ() != chunkZ
                || chunk.minimumY() != minimumY
                || chunk.maximumYExclusive() != maximumYExclusive) {
            throw new IllegalArgumentException("INVALID_SUPPLIED_CURRENT_CHUNK_BINDING");
        }
        // Fields are assigned only after validation, so any constructed port carries bounds that
        // matched its chunk at construction.
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.minimumY = minimumY;
        this.maximumYExclusive = maximumYExclusive;
    }

    /**
     * Each getter rechecks the binding before answering, so a stale port throws instead of
     * reporting old coordinates.
     */
    @Override
    public String dimension() {
        requireBound();
        return dimension;
    }

    @Override
    public int chunkX() {
        requireBound();
        return chunkX;
    }

    @Override
    public int chunkZ() {
        requireBound();
        return chunkZ;
    }

    @Override
    public int minimumY() {
        requireBound();
        return minimumY;
    }

    @Override
    public int maximumYExclusive() {
        requireBound();
        return maximumYExclusive;
    }

    /**
     * Returns true to protect the cell and false to allow the patch. A listed footpath cell
     * qualifies when it holds the exact rooty state and the SURFACE patch replaces it with smooth
     * stone that has no block entity, and the predicate does not veto it; that cell is allowed
     * only if the chunk can snapshot its block entity. Every other patch is protected whenever the
     * dimension differs or a block entity is expected, planned, present or implied by the current
     * state; otherwise the predicate decides.
     */
    @Override
    public boolean protectedCell(final CurrentChunkWriteTransaction.Patch<BlockState> patch) {
        Objects.requireNonNull(patch, "patch");
        // Address and binding are checked first, so an out-of-chunk patch throws rather than
        // getting a verdict.
        requireAddress(patch.x(), patch.y(), patch.z());
        final var pos = new BlockPos(patch.x(), patch.y(), patch.z());
        if (dimension.equals(patch.dimension())
                && rootyFootpathWrites.contains(pos)
                && patch.phase() == WritePhase.SURFACE
                && NativeRootyGravelFootpathWrite.exactNativeRootState(patch.expected())
                && !patch.replacement().hasBlockEntity()
                && patch.replacement().is(Blocks.SMOOTH_STONE)
                && !protectedCells.test(patch)) {
            // Side effect: the snapshot is stored so the later write can move the block entity
            // instead of rejecting it.
            final var snapshot = chunk.captureRooty(pos, patch.expected());
            // A view without rooty support, or a chunk that is not a LevelChunk, yields null, and
            // the cell stays protected.
            if (snapshot == null) {
                return true;
            }
            rootySnapshots.put(pos, snapshot);
            return false;
        }
        // The live chunk is checked as well, so a block entity present now is caught even if the
        // patch's expected state lacks one.
        if (dimension.equals(patch.dimension())
                && !patch.expected().hasBlockEntity()
                && !patch.replacement().hasBlockEntity()
                && !chunk.blockEntityAt(patch.x(), patch.y(), patch.z())
                && !chunk.read(patch.x(), patch.y(), patch.z()).hasBlockEntity()) {
            return protectedCells.test(patch);
        }
        return true;
    }

    /**
     * Plain read for most cells. For a snapshot cell it also checks that the block entity still
     * matches while the rooty state is present, and that none is left once the cell reads as
     * smooth stone.
     */
    @Override
    public BlockState read(final int x, final int y, final int z) {
        requireAddress(x, y, z);
        // A null native state fails here instead of reaching the transaction.
        final var state = Objects.requireNonNull(
                chunk.read(x, y, z), "native block state");
        final var pos = new BlockPos(x, y, z);
        final var snapshot = rootySnapshots.get(pos);
        if (snapshot != null) {
            if (state.equals(snapshot.state())) {
                if (!chunk.matchesRooty(pos, snapshot)) {
                    throw new IllegalStateException(
                            "ROOTY_BE_CHANGED_DURING_TRANSACTION");
                }
            } else if (state.is(Blocks.SMOOTH_STONE)
                    && chunk.blockEntityAt(x, y, z)) {
                throw new IllegalStateException(
                        "ROOTY_BE_RETAINED_AFTER_REPLACEMENT");
            }
        }
        return state;
    }

    /**
     * For a snapshot cell the write must be one of three moves: rooty to smooth stone through
     * replaceRooty, smooth stone back to the rooty state through restoreRooty, or a no-op when the
     * cell already holds the target in the matching block-entity condition; anything else throws.
     * Other cells are written directly only when no block entity is involved.
     */
    @Override
    public void write(final int x, final int y, final int z, final BlockState replacement) {
        requireAddress(x, y, z);
        Objects.requireNonNull(replacement, "replacement");
        final var pos = new BlockPos(x, y, z);
        final var snapshot = rootySnapshots.get(pos);
        if (snapshot != null) {
            final var current = chunk.read(x, y, z);
            // Forward swap, valid only while the cell still holds the captured rooty state.
            if (replacement.is(Blocks.SMOOTH_STONE) && current.equals(snapshot.state())) {
                chunk.replaceRooty(pos, snapshot, replacement);
                return;
            }
            // Reverse swap, putting the captured rooty state back over smooth stone.
            if (replacement.equals(snapshot.state()) && current.is(Blocks.SMOOTH_STONE)) {
                chunk.restoreRooty(pos, snapshot, current);
                return;
            }
            // Repeats a write that already took effect: a rooty target needs its block entity
            // still matching the snapshot, and a smooth-stone target needs no block entity left.
            if (replacement.equals(current) && (replacement.equals(snapshot.state())
                    ? chunk.matchesRooty(pos, snapshot)
                    : !chunk.blockEntityAt(x, y, z))) {
                return;
            }
            throw new IllegalStateException("ROOTY_BE_TRANSACTION_STATE_CHANGED");
        }
        // The same block-entity rule as protectedCell, checked again because the chunk may have
        // changed between the two calls.
        if (replacement.hasBlockEntity()
                || chunk.blockEntityAt(x, y, z)
                || chunk.read(x, y, z).hasBlockEntity()) {
            throw new IllegalStateException("NATIVE_BLOCK_ENTITY_WRITE_REJECTED");
        }
        // NativeChunk performs this write with flag value 0.
        chunk.write(x, y, z, replacement);
    }

    /**
     * Uses floorDiv so negative coordinates map to the right chunk: x = -1 gives chunk -1, where
     * plain division gives 0 and would wrongly match chunk 0.
     */
    private void requireAddress(final int x, final int y, final int z) {
        requireBound();
        if (Math.floorDiv(x, 16) != chunkX
                || Math.floorDiv(z, 16) != chunkZ
                || y < minimumY
                || y >= maximumYExclusive) {
            throw new IllegalArgumentException("WRITE_ESCAPED_SUPPLIED_CURRENT_CHUNK");
        }
    }

    /**
     * Runs at every public entry, so a port used from another thread, or whose view now reports a
     * different object, position or height range, throws.
     */
    private void requireBound() {
        if (Thread.currentThread() != owner
                || chunk.identity() != nativeIdentity
                || chunk.chunkX() != chunkX
                || chunk.chunkZ() != chunkZ
                || chunk.minimumY() != minimumY
                || chunk.maximumYExclusive() != maximumYExclusive) {
            throw new IllegalStateException("SUPPLIED_CURRENT_CHUNK_BINDING_CHANGED");
        }
    }

    /**
     * Abstraction over the chunk; the rooty defaults make a view without rooty support decline
     * captures, report no match, and throw on replace or restore.
     */
    interface ChunkView {
        Object identity();
        int chunkX();
        int chunkZ();
        int minimumY();
        int maximumYExclusive();
        boolean blockEntityAt(int x, int y, int z);
        BlockState read(int x, int y, int z);
        void write(int x, int y, int z, BlockState state);

        default NativeRootyGravelBlockEntityLease.Snapshot captureRooty(
                final BlockPos pos, final BlockState state) {
            return null;
        }

        default boolean matchesRooty(
                final BlockPos pos,
                final NativeRootyGravelBlockEntityLease.Snapshot snapshot) {
            return false;
        }

        default void replaceRooty(
                final BlockPos pos,
                final NativeRootyGravelBlockEntityLease.Snapshot snapshot,
                final BlockState replacement) {
            throw new IllegalStateException("ROOTY_BE_UNSUPPORTED_CHUNK");
        }

        default void restoreRooty(
                final BlockPos pos,
                final NativeRootyGravelBlockEntityLease.Snapshot snapshot,
                final BlockState expectedReplacement) {
            throw new IllegalStateException("ROOTY_BE_UNSUPPORTED_CHUNK");
        }
    }

    /**
     * Production view over a ChunkAccess, with the ChunkAccess itself serving as identity.
     */
    private record NativeChunk(ChunkAccess chunk) implements ChunkView {
        @Override
        public Object identity() {
            return chunk;
        }

        @Override
        public int chunkX() {
            return chunk.getPos().x;
        }

        @Override
        public int chunkZ() {
            return chunk.getPos().z;
        }

        @Override
        public int minimumY() {
            return chunk.getMinBuildHeight();
        }

        @Override
        public int maximumYExclusive() {
            return chunk.getMaxBuildHeight() - 1;
        }

        /**
         * Counts a block entity if the chunk lists its position or holds pending block-entity NBT
         * for it.
         */
        @Override
        public boolean blockEntityAt(final int x, final int y, final int z) {
            final var pos = new BlockPos(x, y, z);
            return chunk.getBlockEntitiesPos().contains(pos)
                    || chunk.getBlockEntityNbt(pos) != null;
        }

        @Override
        public BlockState read(final int x, final int y, final int z) {
            return chunk.getBlockState(new BlockPos(x, y, z));
        }

        @Override
        public void write(final int x, final int y, final int z, final BlockState replacement) {
            setNativeState(new BlockPos(x, y, z), replacement, 0);
        }

        /**
         * Every native write, including those made inside the lease helpers, goes through
         * Port211.setBlockState with the given flags.
         */
        private void setNativeState(final BlockPos pos,
                                   final BlockState replacement,
                                   final int flags) {
            Port211.setBlockState(chunk, pos, replacement, flags);
        }

        /**
         * Rooty snapshots need a LevelChunk; other chunk kinds return null, so protectedCell keeps
         * the cell protected.
         */
        @Override
        public NativeRootyGravelBlockEntityLease.Snapshot captureRooty(
                final BlockPos pos, final BlockState state) {
            return chunk instanceof LevelChunk levelChunk
                    ? NativeRootyGravelBlockEntityLease.capture(levelChunk, pos, state)
                    : null;
        }

        @Override
        public boolean matchesRooty(
                final BlockPos pos,
                final NativeRootyGravelBlockEntityLease.Snapshot snapshot) {
            return chunk instanceof LevelChunk levelChunk
                    && NativeRootyGravelBlockEntityLease.matches(
                            levelChunk, pos, snapshot);
        }

        /**
         * Passes this::setNativeState to the lease helper so the state change uses the same native
         * write path as ordinary writes.
         */
        @Override
        public void replaceRooty(
                final BlockPos pos,
                final NativeRootyGravelBlockEntityLease.Snapshot snapshot,
                final BlockState replacement) {
            if (chunk instanceof LevelChunk levelChunk) {
                NativeRootyGravelBlockEntityLease.replace(
                        levelChunk, pos, snapshot, replacement, this::setNativeState);
                return;
            }
            throw new IllegalStateException("ROOTY_BE_UNSUPPORTED_CHUNK");
        }

        @Override
        public void restoreRooty(
                final BlockPos pos,
                final NativeRootyGravelBlockEntityLease.Snapshot snapshot,
                final BlockState expectedReplacement) {
            if (chunk instanceof LevelChunk levelChunk) {
                NativeRootyGravelBlockEntityLease.restore(
                        levelChunk, pos, snapshot, expectedReplacement,
                        this::setNativeState);
                return;
            }
            throw new IllegalStateException("ROOTY_BE_UNSUPPORTED_CHUNK");
        }
    }
}
