/*
 * Builds a block-state slice over the native overlay's bounds. It reads every natural state in the
 * box, marks the cells that must stay natural, puts the block plan's supplemental writes on top,
 * then puts resolved native overlay states on top of those, and fingerprints the result. compose
 * is the only way to get an instance. It rejects inputs whose geometry or registry roots disagree,
 * any write into a protected cell, duplicate writes, and native/supplemental overlaps. The
 * protected cells and their recorded states are kept so that verifyRetainedState can later compare
 * any slice with the same bounds against them. Both resolveFunctionalCore overloads run that check
 * on the core's final slice before returning it.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.materialization.SupplementalBlockStateContract;
import com.ixnovik.cities.city.materialization.TerracedBridgeSupport;
import com.ixnovik.cities.city.materialization.TerracedFunctionalBlockPlan;
import com.ixnovik.cities.city.materialization.TerracedFunctionalCore;
import com.ixnovik.cities.city.materialization.TerracedNaturalBlockStates;
import com.ixnovik.cities.city.surface.AuthoredBuildingAccessValidator;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Exact supplemental writes composed onto one complete bound natural-state slice. */
public final class DtcTerracedStateSlice {

    /**
     * Schema tag hashed first into the root digest, so roots built under a different schema string
     * differ.
     */
    public static final String SCHEMA = "dtc-cities:terraced-state-slice:v1";
    /**
     * Shared budget of 2 << 20 = 2,097,152 steps across retained volumes, retained cells and
     * verify cells in compose; going past it fails composition instead of continuing.
     */
    private static final long MAX_RETENTION_WORK = 2L << 20;

    /**
     * Complete composed slice (natural, then supplemental, then native final states); retention
     * checks and core resolution both start from it.
     */
    private final SupplementalBlockStateContract.BoundedNoLoadSlice provisional;
    private final Map<BlockPos, TerracedFunctionalBlockPlan.BlockAction> functionalWrites;
    /**
     * Protected positions mapped to the state recorded for them during compose; this is the
     * reference map for verifyRetainedState.
     */
    private final Map<BlockPos, BlockState> retainedNatural;
    private final TerracedFunctionalBlockPlan boundBlockPlan;
    /**
     * Only the natural root is kept; the span-bearing overload of resolveFunctionalCore compares
     * it with the expected bearing.
     */
    private final String naturalRoot;
    private final DtcNativeTerminalOverlay nativeOverlay;
    /**
     * Digest of the schema and the natural, block-plan and native-overlay roots.
     */
    private final String root;

    private DtcTerracedStateSlice(
            SupplementalBlockStateContract.BoundedNoLoadSlice provisional,
            Map<BlockPos, TerracedFunctionalBlockPlan.BlockAction> writes,
            Map<BlockPos, BlockState> retained,
            TerracedFunctionalBlockPlan blockPlan,
            TerracedNaturalBlockStates naturalStates,
            DtcNativeTerminalOverlay nativeOverlay,
            String root) {
        this.provisional = provisional;
        // Map.copyOf gives unmodifiable copies, so later changes to the caller's working maps
        // cannot reach this instance; it also rejects null keys or values.
        functionalWrites = Map.copyOf(writes);
        retainedNatural = Map.copyOf(retained);
        boundBlockPlan = blockPlan;
        naturalRoot = naturalStates.rootSha256();
        this.nativeOverlay = nativeOverlay;
        this.root = root;
    }

    public static DtcTerracedStateSlice compose(
            TerracedNaturalBlockStates naturalStates,
            TerracedFunctionalBlockPlan blockPlan,
            DtcNativeTerminalOverlay nativeOverlay) {
        Objects.requireNonNull(naturalStates);
        Objects.requireNonNull(blockPlan);
        Objects.requireNonNull(nativeOverlay);
        // All three inputs must share one functional geometry root, and the natural and material
        // sides must share one active registry root; otherwise positions and states could not be
        // combined.
        require(naturalStates.functionalGeometryRootSha256()
                .equals(blockPlan.geometry().rootSha256())
                && nativeOverlay.functionalGeometryRootSha256().equals(
                        blockPlan.geometry().rootSha256())
                && naturalStates.activeRegistryRootSha256().equals(
                        blockPlan.materials().activeRegistryRootSha256()),
                "Natural, supplemental and native slice belong to different city geometry");
        DtcNativeTerminalOverlay.Bounds bounds = nativeOverlay.bounds();
        BlockPos minimum = bounds.minimum();
        BlockPos maximum = bounds.maximum();
        Map<BlockPos, BlockState> slice = new HashMap<>();
        // Counters are long so that a maximum of Integer.MAX_VALUE cannot wrap the increment and
        // loop forever; every cell of the inclusive box needs a natural state or composition
        // fails.
        for (long x = minimum.getX(); x <= maximum.getX(); x++) {
            for (long y = minimum.getY(); y <= maximum.getY(); y++) {
                for (long z = minimum.getZ(); z <= maximum.getZ(); z++) {
                    BlockPos position = new BlockPos((int) x, (int) y, (int) z);
                    slice.put(position, naturalStates.stateAt(
                            position.getX(), position.getY(), position.getZ())
                            .orElseThrow(() -> new IllegalArgumentException(
                                    "Missing exact natural state in required slice at "
                                            + position)));
                }
            }
        }
        // writes collects accepted supplemental actions, protectedCells collects cells that must
        // keep their recorded state, and work counts steps against MAX_RETENTION_WORK.
        Map<BlockPos, TerracedFunctionalBlockPlan.BlockAction> writes = new HashMap<>();
        Map<BlockPos, BlockState> protectedCells = new HashMap<>();
        long work = 0;
        // Visits every 16-wide chunk column the bounds touch; floorDiv handles negative
        // coordinates, so x from -5 to 20 gives columns -1, 0 and 1.
        for (int cx = Math.floorDiv(minimum.getX(), 16);
             cx <= Math.floorDiv(maximum.getX(), 16); cx++) {
            for (int cz = Math.floorDiv(minimum.getZ(), 16);
                 cz <= Math.floorDiv(maximum.getZ(), 16); cz++) {
                java.util.Optional<TerracedFunctionalBlockPlan.CompiledChunk> chunk =
                        blockPlan.chunkAt(cx, cz);
                // Each retained volume costs one step even when it misses the bounds entirely.
                for (ExactTerracedFunctionalGeometryClosure.ProtectedVolume volume
                        : blockPlan.retainedVolumesAt(cx, cz)) {
                    require(++work <= MAX_RETENTION_WORK,
                            "Natural retention traversal budget exceeded");
                    // Clips the volume to the bounds and to this chunk column: with bounds x
                    // -5..20 and a volume x -10..3, column -1 gets -5..-1 and column 0 gets 0..3.
                    int startX = Math.max(Math.max(minimum.getX(),
                            volume.minimum().x()), cx * 16);
                    int endX = Math.min(Math.min(maximum.getX(),
                            volume.maximum().x()), cx * 16 + 15);
                    int startZ = Math.max(Math.max(minimum.getZ(),
                            volume.minimum().z()), cz * 16);
                    int endZ = Math.min(Math.min(maximum.getZ(),
                            volume.maximum().z()), cz * 16 + 15);
                    int startY = Math.max(minimum.getY(), volume.minimum().y());
                    int endY = Math.min(maximum.getY(), volume.maximum().y());
                    // No overlap on any one axis means the volume adds no cells here.
                    if (startX > endX || startY > endY || startZ > endZ) {
                        continue;
                    }
                    for (long x = startX; x <= endX; x++) {
                        for (long y = startY; y <= endY; y++) {
                            for (long z = startZ; z <= endZ; z++) {
                                require(++work <= MAX_RETENTION_WORK,
                                        "Natural retention cell budget exceeded");
                                BlockPos position = new BlockPos((int) x, (int) y, (int) z);
                                // The clipped cell lies inside the bounds, so the slice always has
                                // a state to record for it.
                                protectedCells.put(position, slice.get(position));
                            }
                        }
                    }
                }
                // Columns without a compiled chunk contribute only their retained volumes.
                if (chunk.isEmpty()) {
                    continue;
                }
                // Verify cells of the chunk are protected as well, but only the ones inside the
                // bounds.
                for (ExactTerracedFunctionalGeometryClosure.FunctionalCell cell
                        : chunk.get().verifyCells()) {
                    require(++work <= MAX_RETENTION_WORK,
                            "Natural verification traversal budget exceeded");
                    ExactTerracedFunctionalGeometryClosure.CellPosition position =
                            cell.position();
                    if (bounds.contains(position.x(), position.y(), position.z())) {
                        BlockPos blockPosition = new BlockPos(
                                position.x(), position.y(), position.z());
                        protectedCells.put(blockPosition, slice.get(blockPosition));
                    }
                }
                // Writes outside the bounds are skipped; inside, a write may not land on a cell
                // protected so far, and each position may be written only once.
                for (TerracedFunctionalBlockPlan.BlockAction action : chunk.get().writes()) {
                    ExactTerracedFunctionalGeometryClosure.CellPosition position =
                            action.source().position();
                    if (position.x() < minimum.getX() || position.x() > maximum.getX()
                            || position.y() < minimum.getY()
                            || position.y() > maximum.getY()
                            || position.z() < minimum.getZ()
                            || position.z() > maximum.getZ()) {
                        continue;
                    }
                    BlockPos writePosition = new BlockPos(
                            position.x(), position.y(), position.z());
                    require(!protectedCells.containsKey(writePosition),
                            "Supplemental write enters retained natural terrain at "
                                    + writePosition);
                    require(writes.putIfAbsent(writePosition, action) == null,
                            "Duplicate supplemental slice write");
                    // The supplemental state replaces the natural state held in the slice.
                    slice.put(writePosition, action.state().state());
                }
            }
        }
        // Native pass over every slice cell that has a native cell. Protected cells may not
        // receive a native final state. Supplemental writes may not share a cell with a STATE or
        // HARD_AIR operation. A native final state may not land on a supplemental write. Surviving
        // final states overwrite the slice value; setValue is not a structural change, so editing
        // during iteration is allowed.
        for (Map.Entry<BlockPos, BlockState> entry : slice.entrySet()) {
            Optional<DtcNativeTerminalOverlay.NativeCell> native_ =
                    nativeOverlay.cellAt(entry.getKey());
            if (native_.isEmpty()) {
                continue;
            }
            DtcNativeTerminalOverlay.NativeCell cell = native_.get();
            if (protectedCells.containsKey(entry.getKey())) {
                require(cell.finalState().isEmpty(),
                        "Native write enters retained natural terrain at "
                                + entry.getKey());
            }
            if (writes.containsKey(entry.getKey())) {
                require(cell.operation()
                                != AuthoredBuildingAccessValidator.NativeCellOperation.STATE
                                && cell.operation()
                                != AuthoredBuildingAccessValidator.NativeCellOperation.HARD_AIR,
                        "Supplemental slice write overlaps an authored native part at "
                                + entry.getKey());
            }
            if (cell.finalState().isPresent()) {
                require(!writes.containsKey(entry.getKey()),
                        "Resolved native write conflicts with supplemental slice");
                entry.setValue(cell.finalState().orElseThrow());
            }
        }
        // Uses the native overlay's bounds, so any later candidate must have these exact bounds to
        // pass verifyRetainedState.
        SupplementalBlockStateContract.BoundedNoLoadSlice provisional =
                new SupplementalBlockStateContract.BoundedNoLoadSlice(
                        minimum, maximum, slice);
        DtcTerracedStateSlice result = new DtcTerracedStateSlice(
                provisional, writes, protectedCells, blockPlan, naturalStates,
                nativeOverlay, digest(SCHEMA, naturalStates.rootSha256(),
                blockPlan.rootSha256(), nativeOverlay.rootSha256()));
        // Self-check: the composed slice must still hold each protected cell's recorded state
        // before the instance is returned.
        result.verifyRetainedState(provisional);
        return result;
    }

    /** Verifies that a later candidate/live slice leaves natural retained cells untouched. */
    public void verifyRetainedState(
            SupplementalBlockStateContract.BoundedNoLoadSlice candidate) {
        // The candidate must cover exactly the same box, halo included, so that every retained
        // cell is compared.
        Objects.requireNonNull(candidate, "candidate natural retention state");
        require(candidate.minimum().equals(provisional.minimum())
                        && candidate.maximum().equals(provisional.maximum()),
                "Retention check requires the complete bound slice including its halo");
        for (Map.Entry<BlockPos, BlockState> entry : retainedNatural.entrySet()) {
            // Compares with equals; the first mismatch throws IllegalStateException, not the
            // IllegalArgumentException that compose uses.
            if (!entry.getValue().equals(candidate.getBlockState(entry.getKey()))) {
                throw new IllegalStateException(
                        "Protected natural block/fluid changed at " + entry.getKey());
            }
        }
    }

    /** Resolves the functional core within the given bounds and re-checks retained cells. */
    public TerracedFunctionalCore.Result resolveFunctionalCore(
            DtcNativeTerminalOverlay.Bounds compilationBounds) {
        Objects.requireNonNull(compilationBounds, "functional core bounds");
        // Resolution always starts from the provisional slice and the bound block plan; only the
        // compilation bounds vary between calls.
        TerracedFunctionalCore.Result result = TerracedFunctionalCore.resolve(
                boundBlockPlan, provisional, compilationBounds.minimum(),
                compilationBounds.maximum());
        verifyRetainedState(result.finalSlice());
        return result;
    }

    /**
     * Resolves the same functional core, additionally checking the expected span bearing
     * against this slice's natural and block-plan roots.
     */
    public TerracedFunctionalCore.Result resolveFunctionalCore(
            DtcNativeTerminalOverlay.Bounds compilationBounds,
            TerracedBridgeSupport.ExpectedBearing expectedBearing) {
        Objects.requireNonNull(compilationBounds, "functional core bounds");
        Objects.requireNonNull(expectedBearing, "expected span bearing");
        // Rejects a bearing computed over another natural or block-plan basis before any
        // resolution work is done.
        require(naturalRoot.equals(expectedBearing.naturalRootSha256())
                        && boundBlockPlan.rootSha256().equals(
                                expectedBearing.blockPlanRootSha256()),
                "Span bearing differs from the composed natural/material basis");
        TerracedFunctionalCore.Result result = TerracedFunctionalCore.resolve(
                boundBlockPlan, provisional, compilationBounds.minimum(),
                compilationBounds.maximum(), expectedBearing);
        verifyRetainedState(result.finalSlice());
        return result;
    }

    public SupplementalBlockStateContract.BoundedNoLoadSlice provisionalSlice() {
        return provisional;
    }

    public Map<BlockPos, TerracedFunctionalBlockPlan.BlockAction> functionalWrites() {
        return functionalWrites;
    }

    public int retainedCellCount() {
        return retainedNatural.size();
    }

    public DtcNativeTerminalOverlay nativeOverlay() {
        return nativeOverlay;
    }

    public String rootSha256() {
        return root;
    }

    /**
     * Fixed at false here and in authorizesMaterialization; nothing in this class changes either
     * flag.
     */
    public boolean runtimeEligible() {
        return false;
    }

    public boolean authorizesMaterialization() {
        return false;
    }

    /**
     * Each value is prefixed by its UTF-8 byte length as four big-endian bytes, so ("ab","c") and
     * ("a","bc") hash differently; the output is 64 lowercase hex characters.
     */
    private static String digest(String... values) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String value : values) {
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                digest.update((byte) (bytes.length >>> 24));
                digest.update((byte) (bytes.length >>> 16));
                digest.update((byte) (bytes.length >>> 8));
                digest.update((byte) bytes.length);
                digest.update(bytes);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            // SHA-256 is an algorithm every Java platform must provide, so reaching this branch
            // means the runtime itself is broken.
            throw new AssertionError(exception);
        }
    }

    /**
     * Precondition failures in this class are reported as IllegalArgumentException.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
