package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import mcjty.lostcities.worldgen.lost.BuildingInfo;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Captures the exact POI/LIGHT post-todo helpers a native part registers on
 * its BuildingInfo and runs them after the driver flush.
 *
 * <p>Every world read, write and chunk lookup performed by a helper is checked
 * against its prepared cell: POI performs one read and one write, LIGHT one
 * read, a write to air and a write back to the terminal state.</p>
 */
public final class DtcNativePostTodoScope implements AutoCloseable {
    public static final String CONTRACT = "dtc-cities:native-post-todo-scope:v1";
    /**
     * Upper bound on scopes open at once across all threads; reserve refuses the 257th.
     */
    private static final int MAX_ACTIVE_SCOPES = 256;
    /**
     * Upper bound on the sum of reservedCells over all open scopes. For example, with 3,999,990
     * cells held, a scope needing 20 cells would reach 4,000,010 and is refused.
     */
    private static final long MAX_ACTIVE_HELPER_CELLS = 4_000_000L;
    /**
     * The scope open on the current thread; it is set at the end of open and removed in close,
     * which also rules out nesting on one thread.
     */
    private static final ThreadLocal<DtcNativePostTodoScope> ACTIVE =
        new ThreadLocal<>();
    /**
     * Identity-keyed bindings let a hook called off the owning thread still find the scope, so
     * that its guard can reject the call instead of ignoring it. Each object may be bound to at
     * most one scope at a time.
     */
    private static final ConcurrentHashMap<IdentityKey, DtcNativePostTodoScope>
        BOUND_INFO = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<IdentityKey, DtcNativePostTodoScope>
        BOUND_WORLD = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<IdentityKey, DtcNativePostTodoScope>
        BOUND_CHUNK = new ConcurrentHashMap<>();
    /**
     * Counters backing the two budgets; they are changed only by reserve and release.
     */
    private static final AtomicInteger ACTIVE_SCOPES = new AtomicInteger();
    private static final AtomicLong ACTIVE_HELPER_CELLS = new AtomicLong();
    /**
     * Cells run in ascending x, then y, then z. For example, (0,5,3) runs before (0,6,0), which
     * runs before (1,0,0).
     */
    private static final Comparator<ExpectedCell> CELL_ORDER = Comparator
        .comparingInt((ExpectedCell cell) -> cell.position.getX())
        .thenComparingInt(cell -> cell.position.getY())
        .thenComparingInt(cell -> cell.position.getZ());

    /**
     * The lifecycle moves CAPTURING to EXECUTING to COMPLETE; close moves from any phase to
     * CLOSED.
     */
    private enum Phase { CAPTURING, EXECUTING, COMPLETE, CLOSED }
    /**
     * Tracks a world read or write whose before-hook has fired but whose after-hook has not, so
     * that each operation must arrive as a matched pair.
     */
    private enum PendingOperation { NONE, READ, WRITE }

    /**
     * Captured at construction, which happens inside open, so the owner is the opening thread;
     * guard and close compare against it.
     */
    private final Thread owner = Thread.currentThread();
    private final BuildingInfo info;
    private final Object world;
    private final ChunkAccess chunk;
    private final List<DtcNativePartWriteVerifier.PreparedExpectation> floors;
    private final List<ExpectedCell> cells;
    private final Map<BlockPos, ExpectedCell> cellsByPosition;
    private final Map<BlockPos, Runnable> postTodos;
    /**
     * Lambdas captured per position in capture order; these are the exact objects later removed
     * from postTodos and run.
     */
    private final Map<BlockPos, Runnable> registered = new LinkedHashMap<>();
    private final IdentityKey infoKey;
    private final IdentityKey worldKey;
    private final IdentityKey chunkKey;
    /**
     * One budget unit per expected cell; the same amount is reserved in open and released in close
     * or on a failed bind.
     */
    private final long reservedCells;
    private Phase phase = Phase.CAPTURING;
    /**
     * Per-cell execution state, reset before each helper runs: current is the cell being run, and
     * currentStep counts completed operations (0 before the read, 1 after it, and +1 per write).
     */
    private ExpectedCell current;
    private PendingOperation pending = PendingOperation.NONE;
    private int pendingRegionChunkAccesses;
    private int currentStep;
    private int successfulReads;
    private int successfulWrites;
    /**
     * Sticky: once set, every guarded call rethrows this same exception, and close rethrows it
     * after cleanup.
     */
    private IllegalStateException firstFailure;
    private boolean closed;

    private DtcNativePostTodoScope(
        BuildingInfo info, Object worldIdentity, ChunkAccess chunk,
        List<DtcNativePartWriteVerifier.PreparedExpectation> floors
    ) {
        this.info = Objects.requireNonNull(
            info, "Lost Cities BuildingInfo identity");
        this.world = Objects.requireNonNull(
            worldIdentity, "native helper world identity");
        this.chunk = Objects.requireNonNull(
            chunk, "native helper chunk identity");
        // The floor order is kept as given; List.copyOf also rejects null elements before the
        // per-floor check.
        List<DtcNativePartWriteVerifier.PreparedExpectation> sortedFloors =
            List.copyOf(Objects.requireNonNull(floors, "prepared native floors"));
        // Between 1 and 64 floors are accepted.
        if (sortedFloors.isEmpty() || sortedFloors.size() > 64) {
            throw new IllegalArgumentException(
                "Native post-todo floor resource bound differs");
        }
        // The BuildingInfo must describe the very chunk being written, compared by chunk
        // coordinates.
        if (info.coord == null || info.coord.chunkX() != chunk.getPos().x ||
            info.coord.chunkZ() != chunk.getPos().z) {
            throw new IllegalArgumentException(
                "Native post-todo BuildingInfo/chunk binding differs");
        }
        // Cells from all floors are merged into one set keyed by position; a position claimed
        // twice, even across floors, is rejected, because registrations and hook calls are matched
        // by position alone.
        List<ExpectedCell> unique = new ArrayList<>();
        Map<BlockPos, ExpectedCell> byPosition = new LinkedHashMap<>();
        DtcNativePartWriteVerifier.PreparedExpectation previous = null;
        for (DtcNativePartWriteVerifier.PreparedExpectation floor
            : sortedFloors) {
            Objects.requireNonNull(floor, "prepared native floor");
            requireOrderedFloor(previous, floor, chunk);
            for (DtcNativePartWriteVerifier.PreparedPostTodoCell preparedCell
                : floor.postTodoCells()) {
                ExpectedCell cell = new ExpectedCell(floor, preparedCell);
                requireSupported(cell);
                ExpectedCell existing = byPosition.putIfAbsent(
                    cell.position, cell);
                if (existing != null) {
                    throw new IllegalArgumentException(
                        "Two native helpers target the same post-todo cell");
                }
                unique.add(cell);
            }
            previous = floor;
        }
        if (unique.isEmpty()) {
            throw new IllegalArgumentException(
                "Native post-todo scope has no POI/LIGHT cells");
        }
        // Sorting happens after the duplicate check; byPosition keeps discovery order but is used
        // only for lookup.
        unique.sort(CELL_ORDER);
        this.floors = sortedFloors;
        this.cells = List.copyOf(unique);
        this.cellsByPosition = Map.copyOf(byPosition);
        this.reservedCells = cells.size();
        // The map must start empty, so every entry that appears later can be matched against the
        // expected cells and anything extra counts as foreign.
        this.postTodos = Objects.requireNonNull(
            info.getPostTodo(), "Lost Cities post-todo map");
        if (!postTodos.isEmpty()) {
            throw new IllegalStateException(
                "Native post-todo scope refuses pre-existing or foreign work");
        }
        this.infoKey = new IdentityKey(info);
        this.worldKey = new IdentityKey(worldIdentity);
        this.chunkKey = new IdentityKey(chunk);
    }

    /**
     * Package-private entry point. The caller owns the result and must close it on this thread,
     * typically with try-with-resources. Failures before binding leave no state behind.
     */
    static DtcNativePostTodoScope open(
        BuildingInfo info, Object world, ChunkAccess chunk,
        List<DtcNativePartWriteVerifier.PreparedExpectation> floors
    ) {
        if (ACTIVE.get() != null) {
            throw new IllegalStateException("Nested native post-todo scope");
        }
        // Opening requires the configured-feature write scope to be materializing natively for
        // this exact world object; requireAuthority repeats the check on every hooked call.
        if (!DtcConfiguredFeatureWriteScopeCore.nativeMaterializationActive() ||
            DtcConfiguredFeatureWriteScopeCore.activeWorld() != world) {
            throw new IllegalStateException(
                "Native post-todo scope lacks its exact configured-feature authority");
        }
        // Construction validates everything before any shared budget or binding is touched, so a
        // bad floor list throws without needing a rollback.
        DtcNativePostTodoScope scope = new DtcNativePostTodoScope(
            info, world, chunk, floors);
        reserve(scope.reservedCells);
        // Each bind failure undoes the earlier binds and the reservation in reverse order.
        // remove(key, scope) only removes entries still mapped to this scope, so another scope's
        // binding is never dropped.
        if (BOUND_INFO.putIfAbsent(scope.infoKey, scope) != null) {
            release(scope.reservedCells);
            throw new IllegalStateException(
                "BuildingInfo already owns a native post-todo scope");
        }
        if (BOUND_WORLD.putIfAbsent(scope.worldKey, scope) != null) {
            BOUND_INFO.remove(scope.infoKey, scope);
            release(scope.reservedCells);
            throw new IllegalStateException(
                "World already owns a native post-todo scope");
        }
        if (BOUND_CHUNK.putIfAbsent(scope.chunkKey, scope) != null) {
            BOUND_WORLD.remove(scope.worldKey, scope);
            BOUND_INFO.remove(scope.infoKey, scope);
            release(scope.reservedCells);
            throw new IllegalStateException(
                "Chunk already owns a native post-todo scope");
        }
        // Publishing to the thread-local comes last, so the hooks never see a half-bound scope.
        ACTIVE.set(scope);
        return scope;
    }

    /**
     * Hook called when a helper is registered on a BuildingInfo. With no active or bound scope for
     * that info it does nothing; on the owning thread a different info throws.
     */
    public static void captureRegisteredPostTodo(
        BuildingInfo info, BlockPos position,
        DtcNativePaletteResolver.Helper helper, Runnable runnable
    ) {
        DtcNativePostTodoScope scope = findInfo(info);
        if (scope != null) {
            scope.captureRegistration(position, helper, runnable);
        }
    }

    /**
     * The world hooks route through findWorld. A before-hook and its after-hook must bracket one
     * operation on the current cell; an exception from either marks the scope failed.
     */
    public static void beforeWorldRead(Object world, BlockPos position) {
        DtcNativePostTodoScope scope = findWorld(world);
        if (scope != null) {
            scope.beginRead(position);
        }
    }

    public static void afterWorldRead(
        Object world, BlockPos position, BlockState actual
    ) {
        DtcNativePostTodoScope scope = findWorld(world);
        if (scope != null) {
            scope.completeRead(position, actual);
        }
    }

    public static void beforeWorldWrite(
        Object world, BlockPos position, BlockState requested, int flags
    ) {
        DtcNativePostTodoScope scope = findWorld(world);
        if (scope != null) {
            scope.beginWrite(position, requested, flags);
        }
    }

    public static void afterWorldWrite(
        Object world, BlockPos position, BlockState requested, int flags,
        boolean actual
    ) {
        DtcNativePostTodoScope scope = findWorld(world);
        if (scope != null) {
            scope.completeWrite(position, requested, flags, actual);
        }
    }

    /**
     * Chunk lookups are ignored while capturing.  During execution a single,
     * non-nested lookup of this exact world and chunk is admitted for each
     * pending read or write.
     */
    public static void beforeRegionChunkAccess(
        Object world, int chunkX, int chunkZ
    ) {
        DtcNativePostTodoScope scope = findWorld(world);
        if (scope != null) {
            scope.beginRegionChunkAccess(world, chunkX, chunkZ);
        }
    }

    public static void afterRegionChunkAccess(
        Object world, ChunkAccess returned
    ) {
        DtcNativePostTodoScope scope = findWorld(world);
        if (scope != null) {
            scope.completeRegionChunkAccess(world, returned);
        }
    }

    /**
     * Requires the one-flush driver receipt and a complete registration set, then removes every
     * owned lambda from the BuildingInfo map before running any of them. remove(key, value) fails
     * if the entry was replaced, which is reported as a change before consumption.
     */
    synchronized Receipt executeAfterFlush(
        DtcNativeDriverObservationScope.Receipt observation
    ) {
        guard(Phase.CAPTURING);
        requireObservation(Objects.requireNonNull(
            observation, "native driver observation receipt"));
        requireCompleteRegistrationSet();
        phase = Phase.EXECUTING;
        for (ExpectedCell cell : cells) {
            Runnable registered = this.registered.get(cell.position);
            if (registered == null || !postTodos.remove(cell.position,
                registered)) {
                throw fail("Owned native post-todo changed before consumption");
            }
        }
        // After the owned entries are removed the map must be empty; a leftover entry was
        // registered by someone else.
        if (!postTodos.isEmpty()) {
            throw fail(
                "Foreign native post-todo appeared before helper execution");
        }
        // The helpers run in CELL_ORDER, and the hooks they trigger advance currentStep for the
        // current cell.
        for (ExpectedCell cell : cells) {
            current = cell;
            currentStep = 0;
            pending = PendingOperation.NONE;
            pendingRegionChunkAccesses = 0;
            Runnable helper = Objects.requireNonNull(
                this.registered.get(cell.position));
            try {
                helper.run();
            } catch (RuntimeException | Error throwable) {
                throw fail("Authentic native post-todo failed", throwable);
            }
            // A POI helper must do one read and one write (steps end at 2). A LIGHT helper must do
            // one read, a write to air and a write of the terminal state (steps end at 3). No
            // operation may be left half-open.
            int expectedSteps = cell.helper == DtcNativePaletteResolver.Helper
                .POI_RESTORE ? 2 : 3;
            if (pending != PendingOperation.NONE ||
                pendingRegionChunkAccesses != 0 || currentStep != expectedSteps) {
                throw fail(
                    "Authentic native post-todo did not perform its exact state closure");
            }
            if (!postTodos.isEmpty()) {
                throw fail(
                    "Native post-todo execution introduced foreign queued work");
            }
        }
        current = null;
        phase = Phase.COMPLETE;
        // Read and write totals equal the sum over cells. For example, two POI cells and one LIGHT
        // cell give 3 reads and 2 + 2 = 4 writes.
        return new Receipt(
            chunk.getPos().x, chunk.getPos().z, floors.size(), cells.size(),
            successfulReads, successfulWrites, observation.rootSha256());
    }

    /**
     * Runs after the native code has put its lambda into the map, so the entry at position must
     * already exist. A POI registration must also supply the lambda, which must be the same object
     * as the map entry. For other helpers, runnable may be null, and the map's entry is taken as
     * the owned lambda.
     */
    private synchronized void captureRegistration(
        BlockPos rawPosition, DtcNativePaletteResolver.Helper helper,
        Runnable runnable
    ) {
        guard(Phase.CAPTURING);
        requireAuthority();
        // Positions are made immutable before lookup so that a mutable position changed later
        // cannot alter the map key or the comparison.
        BlockPos position = immutable(
            rawPosition, "native post-todo registration");
        requireSameChunk(position);
        ExpectedCell cell = cellsByPosition.get(position);
        if (cell == null || cell.helper != helper) {
            throw fail(
                "Unexpected native post-todo registration at " + position);
        }
        if (registered.containsKey(position)) {
            throw fail("Duplicate native post-todo registration at " + position);
        }
        if (helper == DtcNativePaletteResolver.Helper.POI_RESTORE &&
            runnable == null) {
            throw fail(
                "Direct native POI registration omitted its lambda identity");
        }
        if (helper != DtcNativePaletteResolver.Helper.POI_RESTORE &&
            helper != DtcNativePaletteResolver.Helper.LIGHT_UPDATE) {
            throw fail("Unsupported native post-todo helper registration");
        }
        if (info.getPostTodo() != postTodos || !postTodos.containsKey(position)) {
            throw fail(
                "Genuine BuildingInfo post-todo map or registration identity changed");
        }
        Runnable actual = postTodos.get(position);
        if (actual == null || (runnable != null && actual != runnable)) {
            throw fail("Registered native post-todo lambda identity differs");
        }
        // The map may have grown by exactly this one entry since the last capture. For example,
        // with 2 lambdas already captured it must now hold 3.
        if (postTodos.size() != registered.size() + 1) {
            throw fail(
                "Foreign native post-todo was registered in the exact transaction");
        }
        registered.put(position, actual);
    }

    /**
     * A read is allowed only as the first operation of a cell (step 0), and only when no other
     * operation is open.
     */
    private synchronized void beginRead(BlockPos rawPosition) {
        guard(Phase.EXECUTING);
        requireAuthority();
        requireCurrent(rawPosition, "read");
        if (pending != PendingOperation.NONE || currentStep != 0) {
            throw fail("Native post-todo performed an unexpected or duplicate read");
        }
        pending = PendingOperation.READ;
    }

    private synchronized void completeRead(
        BlockPos rawPosition, BlockState actual
    ) {
        guard(Phase.EXECUTING);
        requireAuthority();
        requireCurrent(rawPosition, "read result");
        // Any chunk lookup made during the read must already be paired. The state read must be the
        // prepared initial state object itself, compared by reference.
        if (pending != PendingOperation.READ || currentStep != 0 ||
            pendingRegionChunkAccesses != 0 || actual != current.initialState) {
            throw fail(
                "Native post-todo read result differs from prepared initial state");
        }
        pending = PendingOperation.NONE;
        currentStep = 1;
        // addExact makes the counters throw rather than wrap.
        successfulReads = Math.addExact(successfulReads, 1);
    }

    private synchronized void beginWrite(
        BlockPos rawPosition, BlockState requested, int flags
    ) {
        guard(Phase.EXECUTING);
        requireAuthority();
        requireCurrent(rawPosition, "write");
        // Writes must use the cell's prepared flags, and the requested state must match the step.
        // For LIGHT, step 1 must request air and step 2 the terminal state. For POI, step 1 must
        // request the terminal state.
        if (pending != PendingOperation.NONE || flags != current.flags) {
            throw fail("Native post-todo write flags or operation order differs");
        }
        if (requested != expectedWriteState(current, currentStep)) {
            throw fail(
                "Native post-todo write state differs from prepared closure");
        }
        pending = PendingOperation.WRITE;
    }

    private synchronized void completeWrite(
        BlockPos rawPosition, BlockState requested, int flags, boolean actual
    ) {
        guard(Phase.EXECUTING);
        requireAuthority();
        requireCurrent(rawPosition, "write result");
        // The after-hook re-checks flags and state against the same step, and requires that the
        // write reported success; a false result is treated as a failed closure.
        if (pending != PendingOperation.WRITE || flags != current.flags ||
            pendingRegionChunkAccesses != 0 ||
            requested != expectedWriteState(current, currentStep) || !actual) {
            throw fail("Native post-todo write did not complete exactly");
        }
        pending = PendingOperation.NONE;
        currentStep = Math.addExact(currentStep, 1);
        successfulWrites = Math.addExact(successfulWrites, 1);
    }

    /**
     * During execution, a lookup is admitted only while a read or write is pending on the scope's
     * world, only for the scope's own chunk, and only one at a time until
     * completeRegionChunkAccess pairs it.
     */
    private synchronized void beginRegionChunkAccess(
        Object access, int chunkX, int chunkZ
    ) {
        if (phase == Phase.CAPTURING) {
            // Lookups before execution are not tracked by this scope.
            return;
        }
        guard(Phase.EXECUTING);
        requireAuthority();
        if (access != world || current == null ||
            pending == PendingOperation.NONE) {
            throw fail(
                "Native post-todo chunk lookup has no exact read/write owner");
        }
        if (pendingRegionChunkAccesses != 0) {
            throw fail("Native post-todo attempted a nested chunk lookup");
        }
        if (chunkX != chunk.getPos().x || chunkZ != chunk.getPos().z) {
            throw fail(
                "Native post-todo attempted a neighboring chunk lookup");
        }
        pendingRegionChunkAccesses = 1;
    }

    private synchronized void completeRegionChunkAccess(
        Object access, ChunkAccess returned
    ) {
        if (phase == Phase.CAPTURING) {
            return;
        }
        guard(Phase.EXECUTING);
        requireAuthority();
        // The returned chunk must be the scope's own chunk object, with matching coordinates, and
        // must pair an open lookup.
        if (access != world || current == null ||
            pending == PendingOperation.NONE || pendingRegionChunkAccesses != 1 ||
            returned != chunk || returned.getPos().x != chunk.getPos().x ||
            returned.getPos().z != chunk.getPos().z) {
            throw fail(
                "Native post-todo chunk lookup returned a foreign or unpaired chunk");
        }
        pendingRegionChunkAccesses = 0;
    }

    /**
     * Maps a helper and the count of completed operations to the only state that the next write
     * may request. Step 0 is never valid for a write, because the read must come first.
     */
    private static BlockState expectedWriteState(
        ExpectedCell cell, int step
    ) {
        if (cell.helper == DtcNativePaletteResolver.Helper.POI_RESTORE &&
            step == 1) {
            return cell.terminalState;
        }
        if (cell.helper == DtcNativePaletteResolver.Helper.LIGHT_UPDATE &&
            step == 1) {
            return Blocks.AIR.defaultBlockState();
        }
        if (cell.helper == DtcNativePaletteResolver.Helper.LIGHT_UPDATE &&
            step == 2) {
            return cell.terminalState;
        }
        throw new IllegalStateException(
            "Native post-todo attempted an unprepared write step");
    }

    /**
     * The receipt must show exactly one flush, no write authority and no world evidence, with
     * floor and helper counts equal to this scope's counts. Each floor receipt is then matched by
     * index against the prepared floor in the same order.
     */
    private void requireObservation(
        DtcNativeDriverObservationScope.Receipt observation
    ) {
        if (observation.flushCount() != 1 || observation.authorizesWrites() ||
            observation.worldEvidence() || observation.floorCount() != floors.size() ||
            observation.helperRegistrations() != cells.size()) {
            throw fail(
                "Native post-todo receipt differs from the exact flushed transaction");
        }
        List<DtcNativePartWriteVerifier.Receipt> observed =
            observation.floorObservations();
        for (int index = 0; index < floors.size(); index++) {
            DtcNativePartWriteVerifier.PreparedExpectation expected =
                floors.get(index);
            DtcNativePartWriteVerifier.Receipt actual = observed.get(index);
            if (!expected.rootSha256().equals(
                actual.preparedExpectationRootSha256()) ||
                expected.blockWriteCount() != actual.blockWrites() ||
                expected.blockEntityWriteCount() != actual.blockEntityWrites() ||
                expected.helperRegistrationCount() !=
                    actual.helperRegistrations()) {
                throw fail(
                    "Native post-todo floor receipt differs at index " + index);
            }
        }
    }

    /**
     * Before execution, the map must still be the BuildingInfo's own map, and it must hold exactly
     * the captured lambdas, each still at its position.
     */
    private void requireCompleteRegistrationSet() {
        if (info.getPostTodo() != postTodos || registered.size() != cells.size() ||
            postTodos.size() != cells.size()) {
            throw fail("Native post-todo registration set is incomplete or foreign");
        }
        for (ExpectedCell cell : cells) {
            Runnable owned = registered.get(cell.position);
            if (owned == null || postTodos.get(cell.position) != owned) {
                throw fail("Native post-todo registration identity changed at "
                    + cell.position);
            }
        }
    }

    /**
     * Every hooked read or write must target the single cell now running; a position in the same
     * chunk but another cell is rejected.
     */
    private void requireCurrent(BlockPos rawPosition, String operation) {
        if (current == null) {
            throw fail("Native post-todo has no current " + operation + " owner");
        }
        BlockPos position = immutable(rawPosition, "native post-todo " + operation);
        requireSameChunk(position);
        if (!current.position.equals(position)) {
            throw fail("Native post-todo " + operation
                + " escaped its exact prepared cell");
        }
    }

    /**
     * floorDiv gives the correct chunk for negative coordinates. For example, x = -1 gives chunk
     * -1, while integer division would give 0.
     */
    private void requireSameChunk(BlockPos position) {
        if (Math.floorDiv(position.getX(), 16) != chunk.getPos().x ||
            Math.floorDiv(position.getZ(), 16) != chunk.getPos().z) {
            throw fail("Native post-todo attempted a neighboring chunk access");
        }
    }

    private void requireAuthority() {
        if (!DtcConfiguredFeatureWriteScopeCore.nativeMaterializationActive() ||
            DtcConfiguredFeatureWriteScopeCore.activeWorld() != world) {
            throw fail("Native post-todo lost configured-feature authority");
        }
    }

    /**
     * The check order matters: a recorded failure is rethrown first, then the thread is checked,
     * then the phase. After any failure, every guarded call throws that same exception.
     */
    private void guard(Phase expectedPhase) {
        if (firstFailure != null) {
            throw firstFailure;
        }
        Thread caller = Thread.currentThread();
        if (caller != owner) {
            throw fail("Native post-todo scope used from a foreign thread");
        }
        if (closed || phase != expectedPhase) {
            throw fail("Native post-todo scope has wrong lifecycle phase");
        }
    }

    private synchronized IllegalStateException fail(String message) {
        return fail(message, null);
    }

    /**
     * Only the first message is kept and it is tagged with the chunk coordinates; later calls
     * return that first exception, so callers can write throw fail(...) without hiding the
     * original cause.
     */
    private synchronized IllegalStateException fail(
        String message, Throwable cause
    ) {
        if (firstFailure == null) {
            firstFailure = new IllegalStateException(
                message + " [chunk=" + chunk.getPos().x + ","
                    + chunk.getPos().z + "]", cause);
        }
        return firstFailure;
    }

    /**
     * Floors must form one contiguous stack of the same tile. The first floor is 0, and each next
     * floor is one higher with identical descriptor identity, rotation and air mode. Its offset
     * must sit just above the previous floor's top, so a previous maximum Y of 69 requires an
     * offset of 70.
     */
    private static void requireOrderedFloor(
        DtcNativePartWriteVerifier.PreparedExpectation previous,
        DtcNativePartWriteVerifier.PreparedExpectation floor,
        ChunkAccess chunk
    ) {
        if (floor.chunkX() != chunk.getPos().x ||
            floor.chunkZ() != chunk.getPos().z) {
            throw new IllegalArgumentException(
                "Native post-todo floor escaped its exact chunk");
        }
        TerracedNativePartCallPlanV2.PartCallDescriptor descriptor =
            floor.descriptor();
        if (previous == null) {
            if (descriptor.floor() != 0) {
                throw new IllegalArgumentException(
                    "Native post-todo floor sequence must start at zero");
            }
            return;
        }
        TerracedNativePartCallPlanV2.PartCallDescriptor old =
            previous.descriptor();
        if (!old.payloadPlanRootSha256()
            .equals(descriptor.payloadPlanRootSha256()) ||
            !old.padId().equals(descriptor.padId()) ||
            !old.buildingId().equals(descriptor.buildingId()) ||
            !old.nativeBuildingId().equals(descriptor.nativeBuildingId()) ||
            !old.multibuildingId().equals(descriptor.multibuildingId()) ||
            old.sourceTileX() != descriptor.sourceTileX() ||
            old.sourceTileZ() != descriptor.sourceTileZ() ||
            old.rotation() != descriptor.rotation() ||
            old.hardAirMode() != descriptor.hardAirMode() ||
            descriptor.floor() != old.floor() + 1 ||
            floor.worldOffsetY() != previous.worldMaximumY() + 1) {
            throw new IllegalArgumentException(
                "Native post-todo floors are not one ordered exact tile");
        }
    }

    /**
     * Each prepared cell must fit the fixed contract that the step checks depend on. A POI cell
     * needs flags 260 and an initial state of default dirt. A LIGHT cell needs flags 2 and a
     * non-air state that is the same before and after.
     */
    private static void requireSupported(ExpectedCell cell) {
        if (cell.helper == DtcNativePaletteResolver.Helper.POI_RESTORE) {
            if (cell.flags != 260 ||
                cell.initialState != Blocks.DIRT.defaultBlockState()) {
                throw new IllegalArgumentException(
                    "Native POI helper contract differs");
            }
            return;
        }
        if (cell.helper == DtcNativePaletteResolver.Helper.LIGHT_UPDATE) {
            if (cell.flags != 2 || cell.initialState != cell.terminalState ||
                cell.initialState.isAir()) {
                throw new IllegalArgumentException(
                    "Native LIGHT helper contract differs");
            }
            return;
        }
        throw new IllegalArgumentException(
            "Only exact native POI/LIGHT post-todos are admitted");
    }

    /**
     * On the owning thread the active scope is used directly, and a mismatched info fails that
     * scope. Elsewhere, a zero scope count skips the map lookup, and a null info finds nothing.
     */
    private static DtcNativePostTodoScope findInfo(Object info) {
        DtcNativePostTodoScope active = ACTIVE.get();
        if (active != null) {
            if (active.info != info) {
                throw active.fail(
                    "Native post-todo registration reached a different BuildingInfo");
            }
            return active;
        }
        return info == null || ACTIVE_SCOPES.get() == 0 ? null :
            BOUND_INFO.get(new IdentityKey(info));
    }

    private static DtcNativePostTodoScope findWorld(Object world) {
        DtcNativePostTodoScope active = ACTIVE.get();
        if (active != null) {
            if (active.world != world) {
                throw active.fail("Native post-todo reached a different world identity");
            }
            return active;
        }
        return world == null || ACTIVE_SCOPES.get() == 0 ? null :
            BOUND_WORLD.get(new IdentityKey(world));
    }

    /**
     * Two compare-and-set loops claim a scope slot and then the cells. If the cell claim overflows
     * or exceeds its bound, the scope slot is returned before throwing, so a refused reservation
     * leaves both counters unchanged.
     */
    private static void reserve(long reservedCells) {
        while (true) {
            int scopes = ACTIVE_SCOPES.get();
            if (scopes >= MAX_ACTIVE_SCOPES) {
                throw new IllegalStateException(
                    "Native post-todo scope budget exhausted");
            }
            if (ACTIVE_SCOPES.compareAndSet(scopes, scopes + 1)) {
                break;
            }
        }
        while (true) {
            long active = ACTIVE_HELPER_CELLS.get();
            long next;
            try {
                next = Math.addExact(active, reservedCells);
            } catch (ArithmeticException exception) {
                ACTIVE_SCOPES.decrementAndGet();
                throw new IllegalStateException(
                    "Native post-todo cell budget overflow", exception);
            }
            if (next > MAX_ACTIVE_HELPER_CELLS) {
                ACTIVE_SCOPES.decrementAndGet();
                throw new IllegalStateException(
                    "Native post-todo cell budget exhausted");
            }
            if (ACTIVE_HELPER_CELLS.compareAndSet(active, next)) {
                return;
            }
        }
    }

    /**
     * The counts are decremented first, and a negative result is then reported; the counters are
     * not restored.
     */
    private static void release(long reservedCells) {
        int scopes = ACTIVE_SCOPES.decrementAndGet();
        long cells = ACTIVE_HELPER_CELLS.addAndGet(-reservedCells);
        if (scopes < 0 || cells < 0L) {
            throw new IllegalStateException(
                "Native post-todo resource budget underflow");
        }
    }

    /**
     * Idempotent once closed. Closing from another thread, or while a different scope is active on
     * this thread, throws without cleaning up. Closing before COMPLETE records a failure, but
     * cleanup still runs.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        Thread caller = Thread.currentThread();
        if (caller != owner || ACTIVE.get() != this) {
            throw fail("Native post-todo scope closed by a foreign owner");
        }
        if (phase != Phase.COMPLETE && firstFailure == null) {
            fail("Native post-todo scope closed before exact completion");
        }
        IllegalStateException failure = firstFailure;
        try {
            // Only entries still mapped to the captured lambdas are removed, so after a normal run
            // this removes nothing, and after an early close it withdraws the captured work.
            for (Map.Entry<BlockPos, Runnable> entry : registered.entrySet()) {
                postTodos.remove(entry.getKey(), entry.getValue());
            }
            if (!postTodos.isEmpty() && failure == null) {
                failure = fail(
                    "Native post-todo scope retained foreign queued work");
            }
        } finally {
            registered.clear();
            current = null;
            pending = PendingOperation.NONE;
            pendingRegionChunkAccesses = 0;
            closed = true;
            phase = Phase.CLOSED;
            ACTIVE.remove();
            BOUND_CHUNK.remove(chunkKey, this);
            BOUND_WORLD.remove(worldKey, this);
            BOUND_INFO.remove(infoKey, this);
            release(reservedCells);
        }
        // The failure thrown is the first one recorded, which may come from an earlier phase
        // rather than from close itself.
        if (failure != null) {
            throw failure;
        }
    }

    private static BlockPos immutable(BlockPos position, String label) {
        if (position == null) {
            throw new IllegalArgumentException(label + " has no position");
        }
        return position.immutable();
    }

    private static final class ExpectedCell {
        private final BlockPos position;
        private final DtcNativePaletteResolver.Helper helper;
        private final BlockState initialState;
        private final BlockState terminalState;
        private final int flags;

        private ExpectedCell(
            DtcNativePartWriteVerifier.PreparedExpectation floor,
            DtcNativePartWriteVerifier.PreparedPostTodoCell cell
        ) {
            Objects.requireNonNull(floor, "prepared native helper floor");
            this.position = cell.position();
            this.helper = cell.helper();
            this.initialState = cell.initialState();
            this.terminalState = cell.terminalState();
            this.flags = cell.flags();
        }
    }

    /**
     * A map key that compares the wrapped object by reference and hashes by identity, so two
     * distinct but equal objects bind separately.
     */
    private static final class IdentityKey {
        private final Object value;
        private final int hash;

        private IdentityKey(Object value) {
            this.value = Objects.requireNonNull(value);
            this.hash = System.identityHashCode(value);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof IdentityKey key && value == key.value;
        }
    }

    /**
     * The outcome of a completed execution: chunk coordinates, floor and helper counts, totals of
     * verified reads and writes, and the driver receipt's root hash. Both flag accessors are
     * constant false.
     */
    public static final class Receipt {
        private final int chunkX;
        private final int chunkZ;
        private final int floorCount;
        private final int helperCount;
        private final int readCount;
        private final int writeCount;
        private final String driverObservationRoot;

        private Receipt(
            int chunkX, int chunkZ, int floorCount, int helperCount,
            int readCount, int writeCount, String driverObservationRoot
        ) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.floorCount = floorCount;
            this.helperCount = helperCount;
            this.readCount = readCount;
            this.writeCount = writeCount;
            this.driverObservationRoot = Objects.requireNonNull(
                driverObservationRoot);
        }

        public int chunkX() { return chunkX; }
        public int chunkZ() { return chunkZ; }
        public int floorCount() { return floorCount; }
        public int helperCount() { return helperCount; }
        public int readCount() { return readCount; }
        public int writeCount() { return writeCount; }
        public String driverObservationRootSha256() {
            return driverObservationRoot;
        }
        public boolean worldEvidence() { return false; }
        public boolean authorizesWrites() { return false; }
    }
}
