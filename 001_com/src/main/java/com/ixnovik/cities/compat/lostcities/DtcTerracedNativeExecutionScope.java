/*
 * Keeps one prepared native floor execution per thread within an exact contract: the building part
 * runs once, the palette is answered once from the lease, and every transform query goes to the
 * lease's prepared rotation. enter checks the lease, the descriptor and the Lost Cities
 * identities, then installs a thread-local Frame. The static hooks compare each call against that
 * frame and count it. If any hook fails, the frame is poisoned and its error is rethrown.
 * Scope.close removes the frame and requires the counts to match exactly. With no active frame,
 * the hooks return false or hand the call to the analytical transform scope.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Objects;

import mcjty.lostcities.worldgen.LostCityTerrainFeature;
import mcjty.lostcities.worldgen.lost.Transform;
import mcjty.lostcities.worldgen.lost.cityassets.CompiledPalette;
import mcjty.lostcities.worldgen.lost.cityassets.IBuildingPart;

import net.minecraft.world.level.block.state.BlockState;

public final class DtcTerracedNativeExecutionScope {
    public static final String CONTRACT =
            "dtc-cities:prepared-native-floor-execution-scope:v1";
    /**
     * Caps transform queries per scope; close also requires the final count to equal the lease's
     * expected count, so this is only the outer bound.
     */
    public static final int MAX_TRANSFORM_QUERIES = 1536;
    /**
     * Used both as a running limit in palette() and as the exact count close demands, so a scope
     * that never queries the palette fails at close.
     */
    public static final int MAX_PALETTE_QUERIES = 1;
    public static final int MAX_PART_INVOCATIONS = 1;
    /**
     * At most one frame per thread; enter rejects nesting instead of stacking frames.
     */
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

    private DtcTerracedNativeExecutionScope() {
    }

    /**
     * Order matters: every check runs before ACTIVE is set, so any failure here leaves the thread
     * with no frame and nothing to close. The caller must close the returned Scope on the same
     * thread, normally with try-with-resources.
     */
    static Scope enter(
            DtcNativePreparedFloorArena.NativeFloorLease lease,
            TerracedNativePartCallPlanV2.PartCallDescriptor descriptor,
            Object feature,
            Object info,
            Object driver) {
        Objects.requireNonNull(lease, "prepared native floor lease");
        Objects.requireNonNull(descriptor, "exact native part-call descriptor");
        Objects.requireNonNull(feature, "Lost Cities feature identity");
        Objects.requireNonNull(info, "Lost Cities BuildingInfo identity");
        Objects.requireNonNull(driver, "Lost Cities ChunkDriver identity");
        // Throws if an analytical transform resolution is open on this thread; the two scopes must
        // never overlap.
        DtcTerracedNativeTransformScope.requireNoAnalyticalResolutionDuringPartGeneration();
        if (ACTIVE.get() != null) {
            throw new IllegalStateException("Nested prepared native floor execution scope");
        }
        if (!DtcNativePartStateScope.activeFor(driver)) {
            throw new IllegalStateException(
                    "Prepared native execution requires its exact part-state scope");
        }
        // Reference comparison, so a descriptor that is equal but a distinct object is still
        // rejected.
        if (lease.descriptor() != descriptor) {
            throw new IllegalStateException(
                    "Prepared native execution descriptor identity differs");
        }

        IBuildingPart part = lease.part();
        CompiledPalette palette = lease.compiledPalette();
        Transform transform = lease.transform();
        // Captured at entry so that close compares the final query count against this value.
        int expectedTransformQueryCount = lease.expectedTransformQueryCount();
        if (!descriptor.partId().equals(part.getName())) {
            throw new IllegalStateException("Prepared native execution part ID differs");
        }
        // The switch has no default, so it must cover every descriptor mode; the result is later
        // compared by identity with the setting passed to the part invocation.
        LostCityTerrainFeature.HardAirSetting hardAir =
                switch (descriptor.hardAirMode()) {
                    case AIR -> LostCityTerrainFeature.HardAirSetting.AIR;
                    case VOID -> LostCityTerrainFeature.HardAirSetting.VOID;
                };
        // Binding checked once before the frame exists, and again at each part or palette call and
        // at close.
        lease.requirePreparedExecutionBinding(
                descriptor, part, palette, transform);

        Frame frame = new Frame(
                Thread.currentThread(),
                lease,
                descriptor,
                feature,
                info,
                part,
                driver,
                transform,
                hardAir,
                palette,
                expectedTransformQueryCount);
        ACTIVE.set(frame);
        return new Scope(frame);
    }

    /**
     * Returns false when no frame is active. Otherwise returns true once, for the single call
     * whose feature, info, part, driver, transform and hard-air setting are the exact frame
     * objects. For example, with descriptor worldOffsetY 12, offsets (0, 12, 0) pass and (1, 12,
     * 0) throw.
     */
    public static boolean requireExactPartInvocation(
            Object feature,
            Object info,
            IBuildingPart part,
            Object driver,
            Transform transform,
            int offsetX,
            int offsetY,
            int offsetZ,
            LostCityTerrainFeature.HardAirSetting setting) {
        // Runs even with no frame, so part generation inside an analytical resolution always
        // fails.
        DtcTerracedNativeTransformScope.requireNoAnalyticalResolutionDuringPartGeneration();
        Frame frame = ACTIVE.get();
        if (frame == null) {
            return false;
        }
        try {
            frame.requireLivePartState();
            check(frame.feature == feature
                            && frame.info == info
                            && frame.part == part
                            && frame.driver == driver
                            && frame.transform == transform
                            && frame.hardAir == setting,
                    "Prepared native part invocation identity differs");
            check(offsetX == 0 && offsetZ == 0
                            && offsetY == frame.descriptor.worldOffsetY(),
                    "Prepared native part invocation offsets differ");
            // A second invocation fails here and poisons the frame, so every later hook and close
            // also throw.
            check(frame.partInvocations == 0,
                    "Prepared native part invocation budget exceeded");
            frame.lease.requirePreparedExecutionBinding(
                    frame.descriptor, frame.part, frame.palette, frame.transform);
            // Set only after the binding re-check passes, so a failed binding never counts as an
            // invocation.
            frame.partInvocations = 1;
            return true;
        } catch (RuntimeException | Error e) {
            frame.poisoned = true;
            throw e;
        }
    }

    /**
     * With a frame, the original operation is never called: the source state is rotated by the
     * lease, and only after the part invocation has been accepted. With no frame, the call goes to
     * the analytical scope, which calls the operation itself when it too is idle.
     */
    public static BlockState transform(
            Object feature,
            Transform transform,
            BlockState state,
            Operation<BlockState> operation) {
        Objects.requireNonNull(operation, "native transform operation");
        Frame frame = ACTIVE.get();
        if (frame == null) {
            return DtcTerracedNativeTransformScope.transform(
                    feature, transform, state, operation);
        }
        try {
            frame.requireLivePartState();
            check(frame.partInvocations == 1
                            && frame.feature == feature
                            && frame.transform == transform,
                    "Prepared native transform invocation identity differs");
            check(state != null,
                    "Prepared native transform received a null source state");
            // Pre-increment, so query 1537 is the first to fail; the counter has already advanced
            // when the frame is poisoned.
            check(++frame.transformQueries <= MAX_TRANSFORM_QUERIES,
                    "Prepared native transform query budget exceeded");
            return frame.lease.rotatePreparedState(frame.descriptor, state);
        } catch (RuntimeException | Error e) {
            frame.poisoned = true;
            throw e;
        }
    }

    /**
     * With a frame, allows exactly one palette query after the part invocation, and answers it
     * from the lease instead of the original query.
     */
    public static CompiledPalette palette(
            Object feature,
            Object info,
            Object part,
            Operation<CompiledPalette> operation) {
        Objects.requireNonNull(operation, "native palette operation");
        Frame frame = ACTIVE.get();
        if (frame == null) {
            return DtcTerracedNativeTransformScope.palette(
                    feature, info, part, operation);
        }
        try {
            frame.requireLivePartState();
            check(frame.partInvocations == 1
                            && frame.feature == feature
                            && frame.info == info
                            && frame.part == part,
                    "Prepared native palette invocation identity differs");
            // A second palette query throws and poisons the frame.
            check(++frame.paletteQueries <= MAX_PALETTE_QUERIES,
                    "Prepared native palette query budget exceeded");
            frame.lease.requirePreparedExecutionBinding(
                    frame.descriptor, frame.part, frame.palette, frame.transform);
            // Returns the lease's compiled palette without calling the
            // original query.
            return frame.palette;
        } catch (RuntimeException | Error e) {
            frame.poisoned = true;
            throw e;
        }
    }

    public static boolean active() {
        return ACTIVE.get() != null;
    }

    /**
     * Returns false with no frame, true only for the frame's driver once the part has been
     * invoked; any mismatch poisons the frame and throws.
     */
    public static boolean requireExplicitAirWriteFor(Object driver) {
        Frame frame = ACTIVE.get();
        if (frame == null) {
            return false;
        }
        try {
            frame.requireLivePartState();
            check(frame.driver == driver && frame.partInvocations == 1,
                    "Prepared native explicit-AIR driver invocation differs");
            return true;
        } catch (RuntimeException | Error e) {
            frame.poisoned = true;
            throw e;
        }
    }

    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Per-scope state: the identity fields are fixed at entry, and the counters and poison flag
     * change only through the hooks on the owner thread.
     */
    private static final class Frame {
        private final Thread owner;
        private final DtcNativePreparedFloorArena.NativeFloorLease lease;
        private final TerracedNativePartCallPlanV2.PartCallDescriptor descriptor;
        private final Object feature;
        private final Object info;
        private final IBuildingPart part;
        private final Object driver;
        private final Transform transform;
        private final LostCityTerrainFeature.HardAirSetting hardAir;
        private final CompiledPalette palette;
        /**
         * Copied from the lease at entry; close requires transformQueries to equal this value.
         */
        private final int expectedTransformQueries;
        private int transformQueries;
        private int paletteQueries;
        /**
         * Only ever 0 or 1; the transform, palette and explicit-AIR hooks all require 1.
         */
        private int partInvocations;
        private boolean poisoned;

        private Frame(
                Thread owner,
                DtcNativePreparedFloorArena.NativeFloorLease lease,
                TerracedNativePartCallPlanV2.PartCallDescriptor descriptor,
                Object feature,
                Object info,
                IBuildingPart part,
                Object driver,
                Transform transform,
                LostCityTerrainFeature.HardAirSetting hardAir,
                CompiledPalette palette,
                int expectedTransformQueries) {
            this.owner = owner;
            this.lease = lease;
            this.descriptor = descriptor;
            this.feature = feature;
            this.info = info;
            this.part = part;
            this.driver = driver;
            this.transform = transform;
            this.hardAir = hardAir;
            this.palette = palette;
            this.expectedTransformQueries = expectedTransformQueries;
        }

        /**
         * Fails if the caller is not the owner thread, if this frame is no longer the thread's
         * active one, if the frame is poisoned, or if the part-state scope is no longer active for
         * the driver.
         */
        private void requireLivePartState() {
            check(owner == Thread.currentThread() && ACTIVE.get() == this,
                    "Prepared native execution scope is foreign-thread or replaced");
            check(!poisoned,
                    "Prepared native execution scope was poisoned");
            check(DtcNativePartStateScope.activeFor(driver),
                    "Prepared native execution lost its exact part-state scope");
        }
    }

    /**
     * Handle returned by enter; it must be closed exactly once, on the owner thread, while its
     * frame is still active.
     */
    static final class Scope implements AutoCloseable {
        private final Frame frame;
        private boolean closed;

        private Scope(Frame frame) {
            this.frame = frame;
        }

        @Override
        public void close() {
            // A double close, a foreign-thread close or a close after the frame was replaced
            // throws without touching ACTIVE.
            if (closed
                    || frame.owner != Thread.currentThread()
                    || ACTIVE.get() != frame) {
                throw new IllegalStateException(
                        "Closed, foreign-thread or replaced prepared native execution scope");
            }
            // If the liveness check fails, the frame is still removed before rethrowing, so the
            // thread is not left holding a stale frame.
            try {
                frame.requireLivePartState();
            } catch (RuntimeException | Error e) {
                closed = true;
                ACTIVE.remove();
                throw e;
            }
            // The frame is removed before the count checks, so a failing check still clears the
            // thread state.
            closed = true;
            ACTIVE.remove();
            check(!frame.poisoned,
                    "Prepared native execution scope was poisoned");
            // For example, a part that was never invoked leaves partInvocations at 0 and fails
            // here.
            check(frame.partInvocations == MAX_PART_INVOCATIONS,
                    "Prepared native execution did not invoke its exact part once");
            check(frame.paletteQueries == MAX_PALETTE_QUERIES,
                    "Prepared native execution did not consume its exact palette once");
            // For example, a lease expecting 40 queries that saw 39 throws here, even though 39 is
            // under the cap.
            check(frame.transformQueries == frame.expectedTransformQueries,
                    "Prepared native execution transform count differs from its exact part");
            frame.lease.requirePreparedExecutionBinding(
                    frame.descriptor, frame.part, frame.palette, frame.transform);
        }
    }
}
