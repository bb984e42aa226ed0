/*
 * Enforces, on one thread, that a native chunk driver performs exactly a prepared sequence of
 * floor writes, an optional planned surface read/write pass and one flush of its bound chunk, and
 * yields a hashed receipt when it does. A scope opened through one of the open methods reserves
 * global budget, binds the driver, its region and its chunk in identity maps and installs itself
 * as the thread's active scope; static hook methods then route each native event to that scope.
 * Phases advance FLOORS, SURFACE, FLUSH, FLUSHING, FLUSHED and FINISHED through beginSurfacePhase,
 * beginFlush, the flush hooks and finish, and close undoes the bindings and budget. The first
 * mismatch is stored and rethrown by every later guarded call.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;

import de.calsator.world.port211.Port211;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import mcjty.lostcities.worldgen.ChunkDriver;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Single-thread owner of one native {@link ChunkDriver}'s observed event stream: ordered
 * floor writes, an exact V5 surface read/write plan and one bulk flush of the bound chunk.
 * Any deviation records the first failure and rejects every later event.
 */
public final class DtcNativeDriverObservationScope implements AutoCloseable {
  /**
   * Schema tag hashed first into an unconditional receipt root; CONDITIONAL_SCHEMA takes its place
   * for conditional plans, so the two kinds of receipt start from different hashed prefixes.
   */
  public static final String SCHEMA = "dtc-cities:native-driver-observation:v2";
  public static final String CONDITIONAL_SCHEMA = "dtc-cities:native-driver-conditional-surface-observation:v3";
  /**
   * Upper bound on prepared floors in a non-supplemental scope; at 1536 cells per floor it caps
   * floor reservation at 64 × 1536 = 98,304 units.
   */
  public static final int MAX_FLOORS_PER_CHUNK = 64;
  /**
   * Checked by ExactSurfacePlan against the sizes of the caller's read set and write map before
   * they are copied.
   */
  public static final int MAX_SURFACE_READS_PER_CHUNK = 65_536;
  public static final int MAX_SURFACE_WRITES_PER_CHUNK = 65_536;

  /**
   * Caps shared by all threads: at most 256 reserved scopes, and their reservedUnits summed may
   * not exceed four million. A maximal scope reserves 98,304 + 65,536 + 2 × 65,536 = 294,912
   * units, so at most 13 such scopes fit at once.
   */
  private static final int MAX_ACTIVE_SCOPES = 256;
  private static final long MAX_ACTIVE_OBSERVATION_UNITS = 4_000_000L;
  /**
   * Scope opened on the current thread; it forbids nesting and is the first place every hook
   * looks.
   */
  private static final ThreadLocal<DtcNativeDriverObservationScope> ACTIVE =
      new ThreadLocal<>();
  /**
   * Identity-keyed bindings from driver, region and chunk objects to their owning scope. Each
   * object can have one owner at a time, and these lookups let hooks reached on another thread
   * find the owner and fail it.
   */
  private static final ConcurrentHashMap<IdentityKey, DtcNativeDriverObservationScope> BOUND =
      new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<IdentityKey, DtcNativeDriverObservationScope>
      BOUND_REGIONS = new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<IdentityKey, DtcNativeDriverObservationScope>
      BOUND_CHUNKS = new ConcurrentHashMap<>();
  /**
   * ACTIVE_COUNT counts reserved scopes; the find methods skip map lookups entirely while it is
   * zero.
   */
  private static final AtomicInteger ACTIVE_COUNT = new AtomicInteger();
  private static final AtomicLong ACTIVE_UNITS = new AtomicLong();

  /**
   * Captured at construction, so the opening thread is the only one allowed to drive the scope.
   */
  private final Thread owner = Thread.currentThread();
  private final ChunkDriver driver;
  private final ChunkAccess chunk;
  private final LevelAccessor region;
  private final List<FloorState> floors;
  private final ExactSurfacePlan surface;
  private final DtcTerracedWorkMetrics unexpectedAccessMetrics;
  private final IdentityKey key;
  private final IdentityKey regionKey;
  private final IdentityKey chunkKey;
  private final long reservedUnits;
  /**
   * Positions seen so far for each kind of surface event; a repeat shows up as Set.add returning
   * false, and the sizes go into the receipt.
   */
  private final Set<BlockPos> surfaceReadsSeen = new HashSet<>();
  private final Set<BlockPos> surfaceWritesSeen = new HashSet<>();
  /**
   * Conditional cells whose read already returned the target state, so no write follows for them.
   */
  private final Set<BlockPos> surfaceAlreadyEqualSeen = new HashSet<>();
  /**
   * One verifier receipt per sealed floor, appended in floor order by sealActiveFloor.
   */
  private final List<DtcNativePartWriteVerifier.Receipt> floorReceipts = new ArrayList<>();

  /**
   * Supplemental scopes replace this with SURFACE in the constructor.
   */
  private Phase phase = Phase.FLOORS;
  /**
   * First recorded failure; once set, guard rethrows this exact instance.
   */
  private IllegalStateException firstFailure;
  /**
   * Index of the floor receiving events; lower floors are sealed, and floors.size() means all are
   * sealed.
   */
  private int activeFloor;
  private int nullSkipCount;
  private int flushCount;
  /**
   * 1 between a region chunk request and its return, otherwise 0; flush preparation and both flush
   * hooks require 0.
   */
  private int pendingRegionChunkAccesses;
  /**
   * Conditional-surface cell state: the read awaiting its return or write, whether its value has
   * returned, and an AIR write awaiting explicit confirmation.
   */
  private BlockPos pendingSurfaceRead;
  private boolean pendingSurfaceReadReturned;
  private BlockPos pendingSurfaceAirWrite;
  private long unexpectedChunkAccesses;
  private boolean closed;

  private DtcNativeDriverObservationScope(ChunkDriver driver, ChunkAccess chunk,
      List<DtcNativePartWriteVerifier.PreparedExpectation> floorExpectations,
      ExactSurfacePlan surface, boolean requireDirectChunk,
      DtcTerracedWorkMetrics unexpectedAccessMetrics, boolean requireConditionalSurface) {
    // The region is taken from the driver once here; guard later compares the driver's current
    // primer and region against these captured references.
    this.driver = Objects.requireNonNull(driver, "observed native driver");
    this.chunk = Objects.requireNonNull(chunk, "observed native chunk");
    this.region = Objects.requireNonNull(driver.getRegion(), "native driver region");
    this.surface = Objects.requireNonNull(surface, "exact V5 surface plan");
    this.unexpectedAccessMetrics = unexpectedAccessMetrics;
    this.key = new IdentityKey(driver);
    this.regionKey = new IdentityKey(region);
    this.chunkKey = new IdentityKey(chunk);
    // The driver's primer must be this exact chunk object, compared by reference.
    if (driver.getPrimer() != chunk) {
      throw new IllegalArgumentException("Native observer driver/chunk binding differs");
    }
    List<DtcNativePartWriteVerifier.PreparedExpectation> floors =
        List.copyOf(Objects.requireNonNull(floorExpectations, "prepared native floors"));
    // Supplemental scopes carry no floors and a nonempty conditional plan with no approach states;
    // every other scope needs between 1 and 64 floors.
    if (requireConditionalSurface) {
      if (!floors.isEmpty() || !surface.conditionalWrites() || surface.isEmpty()
          || !surface.nativeApproachInitialStates().isEmpty()) {
        throw new IllegalArgumentException("Supplemental-only observation requires "
            + "nonempty conditional targets and no native floors/approach");
      }
    } else if (floors.isEmpty() || floors.size() > MAX_FLOORS_PER_CHUNK) {
      throw new IllegalArgumentException("Native observer floor budget differs");
    }
    ArrayList<FloorState> expectedFloors = new ArrayList<>(floors.size());
    DtcNativePartWriteVerifier.PreparedExpectation previous = null;
    // Each floor is checked against its predecessor, so the list must be in ascending floor order
    // with contiguous Y ranges.
    for (DtcNativePartWriteVerifier.PreparedExpectation expectation : floors) {
      DtcNativePartWriteVerifier.PreparedExpectation current =
          Objects.requireNonNull(expectation, "prepared native floor");
      requireOrderedFloor(previous, current, chunk, requireDirectChunk);
      expectedFloors.add(new FloorState(current));
      previous = current;
    }
    this.floors = List.copyOf(expectedFloors);
    // Runs after this.floors is assigned because surface positions inside the floor Y span are
    // checked against the floor cells.
    requireSurfaceBoundToChunk();
    if (requireConditionalSurface) {
      this.phase = Phase.SURFACE;
    }
    // One unit per floor cell, per surface read and per surface write (twice when conditional).
    this.reservedUnits = Math.addExact(
        Math.multiplyExact((long) this.floors.size(), 1536),
        Math.addExact(
            surface.expectedReads().size(),
            Math.multiplyExact(surface.conditionalWrites() ? 2 : 1,
                surface.expectedWrites().size())));
  }

  /** Open a single-floor observation without a surface plan. */
  public static DtcNativeDriverObservationScope open(ChunkDriver driver, ChunkAccess chunk,
      DtcNativePaletteResolver.ResolvedFloor expected) {
    // Single-floor paths pass requireDirectChunk false, so the floor need not be floor zero.
    return openInternal(driver, chunk, List.of(expected), ExactSurfacePlan.none(), false);
  }

  /** Open a direct, chunk-of-floors observation.  Order and chunk identity are exact. */
  public static DtcNativeDriverObservationScope open(ChunkDriver driver, ChunkAccess chunk,
      List<DtcNativePaletteResolver.ResolvedFloor> expectedFloors) {
    return open(driver, chunk, expectedFloors, ExactSurfacePlan.none());
  }

  /** Open a direct, chunk-of-floors observation with exact V5 read/write closure. */
  public static DtcNativeDriverObservationScope open(ChunkDriver driver, ChunkAccess chunk,
      List<DtcNativePaletteResolver.ResolvedFloor> expectedFloors, ExactSurfacePlan surface) {
    // Direct-chunk path: the first floor must be floor zero.
    return openInternal(driver, chunk, expectedFloors, surface, true);
  }

  private static DtcNativeDriverObservationScope openInternal(ChunkDriver driver, ChunkAccess chunk,
      List<DtcNativePaletteResolver.ResolvedFloor> expectedFloors, ExactSurfacePlan surface,
      boolean requireDirectChunk) {
    // Each resolved floor is prepared before any binding; a null list fails here, before a scope
    // exists.
    List<DtcNativePartWriteVerifier.PreparedExpectation> prepared =
        List.copyOf(Objects.requireNonNull(expectedFloors, "resolved native floors")).stream()
            .map(DtcNativePartWriteVerifier::prepare)
            .toList();
    return openPreparedInternal(driver, chunk, prepared, surface, requireDirectChunk,
        null, false);
  }

  /** Open a prepared single floor under the same identity, ordering and phase fences. */
  public static DtcNativeDriverObservationScope openPrepared(ChunkDriver driver, ChunkAccess chunk,
      DtcNativePartWriteVerifier.PreparedExpectation prepared) {
    return openPreparedInternal(driver, chunk, List.of(prepared), ExactSurfacePlan.none(), false,
        null, false);
  }

  /** Open a prepared direct-chunk observation with its exact V5 surface closure. */
  public static DtcNativeDriverObservationScope openPrepared(ChunkDriver driver, ChunkAccess chunk,
      List<DtcNativePartWriteVerifier.PreparedExpectation> prepared, ExactSurfacePlan surface) {
    return openPreparedInternal(driver, chunk, prepared, surface, true,
        null, false);
  }

  /** Open a prepared direct-chunk observation that reports unexpected chunk accesses to metrics. */
  public static DtcNativeDriverObservationScope openPrepared(ChunkDriver driver, ChunkAccess chunk,
      List<DtcNativePartWriteVerifier.PreparedExpectation> prepared, ExactSurfacePlan surface,
      DtcTerracedWorkMetrics workMetrics) {
    return openPreparedInternal(driver, chunk, prepared, surface, true,
        Objects.requireNonNull(workMetrics, "bound work metrics"), false);
  }

  /**
   * Supplemental observation: no floors, starts directly in SURFACE with a conditional plan, and
   * reports unexpected chunk accesses to the given metrics.
   */
  public static DtcNativeDriverObservationScope openSupplemental(ChunkDriver driver,
      ChunkAccess chunk, ExactSurfacePlan surface, DtcTerracedWorkMetrics workMetrics) {
    return openPreparedInternal(driver, chunk, List.of(), surface, false,
        Objects.requireNonNull(workMetrics, "bound work metrics"), true);
  }

  private static DtcNativeDriverObservationScope openPreparedInternal(ChunkDriver driver,
      ChunkAccess chunk, List<DtcNativePartWriteVerifier.PreparedExpectation> prepared,
      ExactSurfacePlan surface, boolean requireDirectChunk,
      DtcTerracedWorkMetrics workMetrics, boolean requireConditionalSurface) {
    // One scope per thread; a second open on the same thread fails before anything is reserved.
    if (ACTIVE.get() != null) {
      throw new IllegalStateException("Nested native driver observation");
    }
    DtcNativeDriverObservationScope scope = new DtcNativeDriverObservationScope(
        driver, chunk, prepared, surface, requireDirectChunk, workMetrics, requireConditionalSurface);
    // Budget is reserved before binding, and each failed putIfAbsent removes the bindings this
    // scope already made and releases its units, so a refused open does not keep any of its
    // reservation or bindings.
    reserve(scope.reservedUnits);
    if (BOUND.putIfAbsent(scope.key, scope) != null) {
      release(scope.reservedUnits);
      throw new IllegalStateException("Native driver already has an observation owner");
    }
    if (BOUND_REGIONS.putIfAbsent(scope.regionKey, scope) != null) {
      BOUND.remove(scope.key, scope);
      release(scope.reservedUnits);
      throw new IllegalStateException("Native region already has an observation owner");
    }
    if (BOUND_CHUNKS.putIfAbsent(scope.chunkKey, scope) != null) {
      BOUND_REGIONS.remove(scope.regionKey, scope);
      BOUND.remove(scope.key, scope);
      release(scope.reservedUnits);
      throw new IllegalStateException("Native chunk already has an observation owner");
    }
    // The thread-local is set last, once every binding has succeeded.
    ACTIVE.set(scope);
    return scope;
  }

  /**
   * Routes a block write to the owning scope, if any; in the floor phase a null state stands for a
   * skipped cell.
   */
  public static void beforeSetBlock(Object driver, BlockPos pos, BlockState state) {
    DtcNativeDriverObservationScope scope = find(driver);
    if (scope != null) {
      scope.observeBlock(pos, state);
    }
  }

  /**
   * Routes a read request; reads are legal only in the surface phase.
   */
  public static void beforeRead(Object driver, BlockPos pos) {
    DtcNativeDriverObservationScope scope = find(driver);
    if (scope != null) {
      scope.observeRead(pos);
    }
  }

  /**
   * Observe a native getBlockSafe read as an ordinary surface read; conditional surfaces
   * reject it.
   */
  public static void beforeSafeRead(Object driver, BlockPos pos) {
    // For conditional plans reject always throws, so observeRead is not reached; for unconditional
    // plans this read counts like any other planned read.
    DtcNativeDriverObservationScope scope = find(driver);
    if (scope == null) {
      return;
    }
    if (scope.surface.conditionalWrites()) {
      scope.reject("Conditional surface does not admit native getBlockSafe nested reads");
    }
    scope.observeRead(pos);
  }

  /** Bind the exact value returned by an observed surface read. */
  public static void afterRead(Object driver, BlockPos pos, BlockState value) {
    // For unconditional plans observeReadReturn ignores the returned value.
    DtcNativeDriverObservationScope scope = find(driver);
    if (scope != null) {
      scope.observeReadReturn(pos, value);
    }
  }

  /** Bind one active-scope conditional surface-AIR decision to its exact retained write. */
  public static boolean requireExplicitSurfaceAirWriteFor(Object driver, BlockPos pos,
      BlockState state) {
    // Returns false when no scope owns the driver or its plan is unconditional; otherwise it
    // returns true or throws.
    DtcNativeDriverObservationScope scope = find(driver);
    return scope != null && scope.confirmExplicitSurfaceAirWrite(pos, state);
  }

  /**
   * A range write reached while a scope owns the driver fails that scope in any phase; per-cell
   * checks never see such writes.
   */
  public static void beforeRange(Object driver) {
    DtcNativeDriverObservationScope scope = find(driver);
    if (scope != null) {
      scope.reject("Native driver range write bypasses cell observation");
    }
  }

  /**
   * Re-priming fails the scope; guard would also catch a changed primer on the next event.
   */
  public static void beforeSetPrimer(Object driver) {
    DtcNativeDriverObservationScope scope = find(driver);
    if (scope != null) {
      scope.reject("Native driver cannot be re-primed while observed");
    }
  }

  /**
   * Flush hooks pair up: beforeFlush moves FLUSH to FLUSHING and afterFlush moves FLUSHING to
   * FLUSHED, each for the exact bound chunk object.
   */
  public static void beforeFlush(Object driver, ChunkAccess chunk) {
    DtcNativeDriverObservationScope scope = find(driver);
    if (scope != null) {
      scope.startFlush(chunk);
    }
  }

  public static void afterFlush(Object driver, ChunkAccess chunk) {
    DtcNativeDriverObservationScope scope = find(driver);
    if (scope != null) {
      scope.completeFlush(chunk);
    }
  }

  /** Record a failed bulk flush as the scope's failure. */
  public static void flushFailed(Object driver, Throwable failure) {
    // The failure is recorded but not thrown here; the next guarded call rethrows it.
    DtcNativeDriverObservationScope scope = find(driver);
    if (scope != null) {
      scope.recordFlushFailure(failure);
    }
  }

  /**
   * Region hooks look up the owner by region identity, so a region request is matched without the
   * driver being passed.
   */
  public static void beforeRegionChunkAccess(Object region, int chunkX, int chunkZ) {
    DtcNativeDriverObservationScope scope = findRegion(region);
    if (scope != null) {
      scope.startRegionChunkAccess(region, chunkX, chunkZ);
    }
  }

  public static void afterRegionChunkAccess(Object region, ChunkAccess access) {
    DtcNativeDriverObservationScope scope = findRegion(region);
    if (scope != null) {
      scope.completeRegionChunkAccess(region, access);
    }
  }

  /**
   * Block-entity NBT events are matched by chunk identity and routed into the floor verifier using
   * the tag's raw coordinates.
   */
  public static void beforeChunkBlockEntityNbt(Object chunk, CompoundTag tag) {
    DtcNativeDriverObservationScope scope = findChunk(chunk);
    if (scope != null) {
      scope.observeChunkBlockEntityNbt(chunk, tag);
    }
  }

  /**
   * Helper registrations are floor events, accepted only while floors are open.
   */
  public static void beforeHelper(Object driver, BlockPos destination,
      DtcNativePaletteResolver.Helper helper) {
    DtcNativeDriverObservationScope scope = find(driver);
    if (scope != null) {
      scope.observeHelper(destination, helper);
    }
  }

  /**
   * Block-entity and helper events move the floor pointer like block writes, sealing any lower
   * floors, then hand the cell check to that floor's verifier; a verifier exception becomes the
   * scope's first failure.
   */
  public synchronized void observeBlockEntity(BlockPos destination, CompoundTag tag) {
    requireFloorPhase();
    FloorState floor = advanceToFloor(destination);
    try {
      floor.verifier.observeBlockEntity(destination, tag);
    } catch (RuntimeException failure) {
      throw fail("Native block-entity observation failed", failure);
    }
  }

  public synchronized void observeHelper(BlockPos destination,
      DtcNativePaletteResolver.Helper helper) {
    requireFloorPhase();
    FloorState floor = advanceToFloor(destination);
    try {
      floor.verifier.observeHelper(destination, helper);
    } catch (RuntimeException failure) {
      throw fail("Native helper observation failed", failure);
    }
  }

  /**
   * Seal and finish every prepared floor, then accept only the planned exact V5 surface
   * read/write events.
   */
  public synchronized void beginSurfacePhase() {
    // Seals every floor not yet sealed, so missing floor events fail here rather than at flush.
    requireFloorPhase();
    sealRemainingFloors();
    phase = Phase.SURFACE;
  }

  /**
   * Flush preparation is legal from FLOORS, which seals floors and requires an empty surface plan,
   * or from SURFACE, which requires the complete surface closure. Supplemental scopes start in
   * SURFACE, so only the surface check applies to them.
   */
  public synchronized void beginFlush() {
    guard();
    // A region chunk request that never returned blocks the flush.
    if (pendingRegionChunkAccesses != 0) {
      throw fail("Native region chunk access did not return before flush preparation");
    }
    if (phase == Phase.FLOORS) {
      sealRemainingFloors();
      if (!surface.isEmpty()) {
        throw fail("Bound V5 surface plan was not observed in its explicit phase");
      }
    } else if (phase == Phase.SURFACE) {
      requireCompleteSurface();
    } else {
      throw fail("Native flush preparation has wrong phase");
    }
    phase = Phase.FLUSH;
  }

  public synchronized Receipt finish() {
    guard();
    // Requires one completed flush and one receipt per floor; the phase then becomes FINISHED, so
    // guard refuses every later event and a second finish. For supplemental scopes floors and
    // receipts are both empty.
    if (phase != Phase.FLUSHED || flushCount != 1 || floorReceipts.size() != floors.size()) {
      throw fail("Native observation requires all floors and one completed exact-chunk flush");
    }
    phase = Phase.FINISHED;
    return new Receipt(floorReceipts, nullSkipCount, surface, surfaceReadsSeen.size(),
        surfaceWritesSeen.size(), surfaceAlreadyEqualSeen.size(), flushCount);
  }

  /**
   * In SURFACE every block write is a surface write; otherwise it must land in an open floor.
   */
  private synchronized void observeBlock(BlockPos destination, BlockState state) {
    guard();
    if (phase == Phase.SURFACE) {
      observeSurfaceWrite(destination, state);
      return;
    }
    requireFloorPhase();
    FloorState floor = advanceToFloor(destination);
    // A null state marks a skipped cell: accepted only where the prepared floor expects a null
    // skip, and only once per cell, tracked in the floor's bitset.
    int index = floor.checkedIndex(destination);
    if (state == null) {
      if (!floor.prepared.expectsNullSkip(index) || floor.nullSkipsSeen.get(index)) {
        throw fail("Unexpected or duplicate native null/VOID call at " + destination);
      }
      floor.nullSkipsSeen.set(index);
      return;
    }
    try {
      floor.verifier.observeBlock(destination, state);
    } catch (RuntimeException failure) {
      throw fail("Native initial block observation failed", failure);
    }
  }

  private synchronized void observeRead(BlockPos destination) {
    guard();
    // Floor events never include reads; any read outside SURFACE fails.
    if (phase != Phase.SURFACE) {
      throw fail("Native driver cache/region read outside exact V5 surface phase at "
          + destination);
    }
    // Conditional cells are handled one at a time: a new read needs the previous cell closed,
    // either by an already-equal return or by its write and, for AIR, the explicit confirmation.
    if (surface.conditionalWrites()
        && (pendingSurfaceRead != null || pendingSurfaceAirWrite != null)) {
      throw fail("Conditional surface read precedes completion of the previous cell");
    }
    if (surface.conditionalWrites() && destination == null) {
      throw fail("Conditional surface read has no exact position");
    }
    BlockPos pos = immutable(destination, "V5 surface read");
    // Each read position must be planned and not yet seen.
    if (!surface.expectedReads().contains(pos) || !surfaceReadsSeen.add(pos)) {
      throw fail("Unexpected or duplicate V5 surface read at " + destination);
    }
    if (surface.conditionalWrites()) {
      pendingSurfaceRead = pos;
      pendingSurfaceReadReturned = false;
    }
  }

  private synchronized void observeReadReturn(BlockPos destination, BlockState value) {
    guard();
    // Unconditional plans ignore returned values; conditional plans use them to decide whether a
    // write must follow.
    if (!surface.conditionalWrites()) {
      return;
    }
    if (destination == null) {
      throw fail("Conditional surface read return has no exact position");
    }
    BlockPos pos = immutable(destination, "conditional surface read return");
    // The return must match the pending read's position, arrive once, and carry a non-null state.
    if (phase != Phase.SURFACE || pendingSurfaceRead == null
        || !pendingSurfaceRead.equals(pos) || pendingSurfaceReadReturned || value == null) {
      throw fail("Missing, duplicate, foreign or null conditional surface read return at "
          + destination);
    }
    // Approach cells must read back their pinned initial state, compared by reference.
    BlockState preparedApproach = surface.nativeApproachInitialStates().get(pos);
    if (preparedApproach != null && value != preparedApproach) {
      throw fail("Source-proven native approach read differs from its exact initial state at "
          + destination);
    }
    pendingSurfaceReadReturned = true;
    // If the returned state is the target itself, the cell closes without a write; otherwise the
    // read stays pending for its write. Example: target stone, read returns stone, counted as
    // already equal; read returns dirt, a stone write must follow at that position.
    if (value == surface.expectedWrites().get(pos)) {
      if (!surfaceAlreadyEqualSeen.add(pos)) {
        throw fail("Duplicate conditional already-equal surface cell at " + destination);
      }
      pendingSurfaceRead = null;
      pendingSurfaceReadReturned = false;
    }
  }

  /**
   * Reached only from the synchronized observeBlock, after its guard call.
   */
  private void observeSurfaceWrite(BlockPos destination, BlockState state) {
    if (surface.conditionalWrites() && destination == null) {
      throw fail("Conditional surface write has no exact position");
    }
    BlockPos pos = immutable(destination, "V5 surface write");
    BlockState expected = surface.expectedWrites().get(pos);
    // In conditional plans a write needs the pending read at the same position to have returned a
    // different value, and no AIR confirmation outstanding.
    if (surface.conditionalWrites() && (pendingSurfaceRead == null
        || !pendingSurfaceReadReturned || !pendingSurfaceRead.equals(pos)
        || pendingSurfaceAirWrite != null)) {
      throw fail("Conditional surface write lacks its exact unequal native read return at "
          + destination);
    }
    // The state must be the planned one by reference, and each position is written once.
    if (state == null || expected == null || expected != state || !surfaceWritesSeen.add(pos)) {
      throw fail("Unexpected, duplicate or changed V5 surface write at " + destination);
    }
    // An AIR write leaves pendingSurfaceAirWrite set, which blocks the next read and the flush
    // until requireExplicitSurfaceAirWriteFor confirms it.
    if (surface.conditionalWrites()) {
      pendingSurfaceRead = null;
      pendingSurfaceReadReturned = false;
      if (state.isAir()) {
        pendingSurfaceAirWrite = pos;
      }
    }
  }

  /**
   * Confirm that a conditional AIR surface write was just observed at this exact position
   * and that a surface state scope is active for the driver; clears the pending AIR write.
   */
  private synchronized boolean confirmExplicitSurfaceAirWrite(BlockPos decoded,
      BlockState state) {
    guard();
    // Unconditional plans never need AIR confirmation, so false is returned without checks.
    if (!surface.conditionalWrites()) {
      return false;
    }
    boolean capturedState;
    try {
      // An exception from the surface-state lookup becomes the scope's failure; a false result
      // fails the confirmation below.
      capturedState = DtcNativeSurfaceStateScope.activeFor(driver);
    } catch (RuntimeException failure) {
      throw fail("Explicit conditional surface AIR retention reached a foreign surface scope",
          failure);
    }
    // Confirmation needs the just-written AIR position, the same planned AIR state, a recorded
    // write there and an active surface-state scope; success clears the pending AIR write.
    if (phase != Phase.SURFACE || pendingSurfaceAirWrite == null || decoded == null
        || !pendingSurfaceAirWrite.equals(decoded) || state == null || !state.isAir()
        || surface.expectedWrites().get(decoded) != state
        || !surfaceWritesSeen.contains(decoded) || !capturedState) {
      throw fail("Explicit conditional surface AIR retention lacks exact observed write authority");
    }
    pendingSurfaceAirWrite = null;
    return true;
  }

  private synchronized void startRegionChunkAccess(Object target, int chunkX, int chunkZ) {
    // Chunk-access hooks check the thread before guard, so a foreign-thread access is counted as
    // unexpected.
    guardChunkAccessThread();
    guard();
    // The region may request only the bound chunk's coordinates, one request at a time.
    if (target != region || chunkX != chunk.getPos().x || chunkZ != chunk.getPos().z
        || pendingRegionChunkAccesses != 0) {
      throw unexpectedChunkAccess("Native region requested a foreign, nested or changed chunk"
          + " [requested=" + chunkX + "," + chunkZ + "; supplied=" + chunk.getPos().x + ","
          + chunk.getPos().z + "; pending=" + pendingRegionChunkAccesses + "]");
    }
    pendingRegionChunkAccesses = 1;
  }

  private synchronized void completeRegionChunkAccess(Object target, ChunkAccess access) {
    guardChunkAccessThread();
    guard();
    // The returned chunk must be the bound chunk object and match its coordinates.
    if (target != region || pendingRegionChunkAccesses != 1 || access != chunk
        || access.getPos().x != chunk.getPos().x || access.getPos().z != chunk.getPos().z) {
      throw unexpectedChunkAccess("Native region returned a foreign or unrequested chunk");
    }
    pendingRegionChunkAccesses = 0;
  }

  private synchronized void observeChunkBlockEntityNbt(Object target, CompoundTag tag) {
    guardChunkAccessThread();
    guard();
    if (target != chunk) {
      throw unexpectedChunkAccess("Native block-entity NBT reached a foreign chunk");
    }
    if (tag == null) {
      throw fail("Native block-entity NBT has no tag");
    }
    BlockPos destination;
    try {
      // Coordinates come from the tag's x, y and z ints; any absent value makes orElseThrow throw,
      // which becomes the failure.
      destination = new BlockPos(
          Port211.getInt(tag, "x").orElseThrow(),
          Port211.getInt(tag, "y").orElseThrow(),
          Port211.getInt(tag, "z").orElseThrow());
    } catch (RuntimeException failure) {
      throw fail("Native block-entity NBT has no exact raw x/y/z coordinates", failure);
    }
    // The phase is checked only after the coordinates parse, so a malformed tag fails with its own
    // message even outside the floor phase.
    requireFloorPhase();
    FloorState floor = advanceToFloor(destination);
    try {
      floor.verifier.observeBlockEntity(destination, tag);
    } catch (RuntimeException failure) {
      throw fail("Native block-entity observation failed", failure);
    }
  }

  /**
   * Counts unexpected accesses recorded before the first failure; it does not call guard, so it
   * can be read after the scope fails.
   */
  public synchronized long unexpectedChunkAccessCount() {
    return unexpectedChunkAccesses;
  }

  private void guardChunkAccessThread() {
    if (Thread.currentThread() != owner) {
      throw unexpectedChunkAccess("Native chunk access observed from a foreign thread");
    }
  }

  /**
   * Counts and reports only while no failure is stored, and fail then stores one, so the count
   * stays at most one per scope.
   */
  private synchronized IllegalStateException unexpectedChunkAccess(String message) {
    if (firstFailure == null) {
      unexpectedChunkAccesses = Math.addExact(unexpectedChunkAccesses, 1L);
      if (unexpectedAccessMetrics != null) {
        unexpectedAccessMetrics.recordUnexpectedChunkAccesses(1L);
      }
    }
    return fail(message);
  }

  /**
   * Events may skip ahead, sealing every floor in between, but never return to a sealed floor.
   * Example: with activeFloor 0, an event for floor 2 seals floors 0 and 1 first.
   */
  private FloorState advanceToFloor(BlockPos destination) {
    int index = floorIndex(destination);
    if (index < activeFloor) {
      throw fail("Native floor event arrived after that floor was sealed at " + destination);
    }
    while (activeFloor < index) {
      sealActiveFloor();
    }
    return floors.get(activeFloor);
  }

  /**
   * Maps a world position to a floor index in steps of six from the first floor's base Y. Example:
   * base Y 64 and three floors cover Y 64 to 81; Y 77 gives (77 − 64) / 6 = 2, and Y 82 is
   * rejected.
   */
  private int floorIndex(BlockPos destination) {
    if (destination == null) {
      throw fail("Native cache call has no position");
    }
    // floorDiv keeps negative coordinates in the right chunk: X −1 maps to chunk −1, not 0.
    int chunkX = Math.floorDiv(destination.getX(), 16);
    int chunkZ = Math.floorDiv(destination.getZ(), 16);
    if (chunkX != chunk.getPos().x || chunkZ != chunk.getPos().z) {
      throw fail("Native original coordinate escaped its chunk before cache masking: " + destination);
    }
    long baseY = floors.getFirst().prepared.worldOffsetY();
    long relativeY = destination.getY() - baseY;
    long floorHeight = Math.multiplyExact(floors.size(), 6L);
    if (relativeY < 0L || relativeY >= floorHeight) {
      throw fail("Native original coordinate escaped its ordered floors before cache masking: "
          + destination);
    }
    return (int) (relativeY / 6L);
  }

  private void sealRemainingFloors() {
    while (activeFloor < floors.size()) {
      sealActiveFloor();
    }
  }

  /**
   * A floor seals only if every expected null skip was seen and its verifier finishes; its skip
   * count then joins the scope total.
   */
  private void sealActiveFloor() {
    FloorState floor = floors.get(activeFloor);
    if (floor.nullSkipsSeen.cardinality() != floor.prepared.nullSkipCount()) {
      throw fail("Incomplete native VOID skip observations for floor "
          + floor.prepared.descriptor().floor() + ": " + floor.nullSkipsSeen.cardinality()
          + "/" + floor.prepared.nullSkipCount());
    }
    try {
      floorReceipts.add(floor.verifier.finish());
    } catch (RuntimeException failure) {
      throw fail("Incomplete native floor observations", failure);
    }
    nullSkipCount = Math.addExact(nullSkipCount, floor.nullSkipsSeen.cardinality());
    activeFloor++;
  }

  /**
   * Conditional closure: every planned read seen, no cell pending, and each target either written
   * or already equal. Unconditional closure: the seen read and write position sets equal the plan
   * exactly.
   */
  private void requireCompleteSurface() {
    if (surface.conditionalWrites()) {
      if (pendingSurfaceRead != null || pendingSurfaceAirWrite != null
          || !surfaceReadsSeen.equals(surface.expectedReads())
          || surfaceWritesSeen.size() + surfaceAlreadyEqualSeen.size()
              != surface.expectedWrites().size()) {
        throw fail("Incomplete conditional surface read/return/write-or-equal closure");
      }
    } else if (!surfaceReadsSeen.equals(surface.expectedReads())
        || !surfaceWritesSeen.equals(surface.expectedWrites().keySet())) {
      throw fail("Incomplete V5 surface observations: reads " + surfaceReadsSeen.size()
          + "/" + surface.expectedReads().size() + ", writes " + surfaceWritesSeen.size()
          + "/" + surface.expectedWrites().size());
    }
  }

  /**
   * One flush per scope: flushCount must be 0 to start and 1 to complete, with no region request
   * open.
   */
  private synchronized void startFlush(ChunkAccess access) {
    guard();
    if (phase != Phase.FLUSH || access != chunk || flushCount != 0
        || pendingRegionChunkAccesses != 0) {
      throw fail("Native bulk flush has wrong phase, chunk identity or repetition");
    }
    phase = Phase.FLUSHING;
    flushCount++;
  }

  private synchronized void completeFlush(ChunkAccess access) {
    guard();
    if (phase != Phase.FLUSHING || access != chunk || flushCount != 1
        || pendingRegionChunkAccesses != 0) {
      throw fail("Native bulk flush completion has wrong phase or chunk identity");
    }
    phase = Phase.FLUSHED;
  }

  /**
   * Checks the thread without guard, so the failure can be recorded in any phase; if a failure is
   * already stored, that one is kept.
   */
  private synchronized void recordFlushFailure(Throwable failure) {
    if (Thread.currentThread() != owner) {
      throw fail("Native observer used from a foreign thread");
    }
    fail("Native bulk flush failed", failure);
  }

  /**
   * Always throws: guard throws first if the scope already failed or is misused, otherwise a new
   * failure is recorded.
   */
  private synchronized void reject(String message) {
    guard();
    throw fail(message);
  }

  /**
   * Also fails once every floor is sealed, so floor events after beginSurfacePhase or the last
   * seal are refused.
   */
  private void requireFloorPhase() {
    guard();
    if (phase != Phase.FLOORS || activeFloor >= floors.size()) {
      throw fail("Native floor event arrived outside the ordered floor phase");
    }
  }

  /**
   * Checked in this order on every guarded call: stored failure, owning thread, open and active on
   * this thread, unchanged driver primer and region, not finished.
   */
  private void guard() {
    if (firstFailure != null) {
      throw firstFailure;
    }
    if (Thread.currentThread() != owner) {
      throw fail("Native observer used from a foreign thread");
    }
    if (closed || ACTIVE.get() != this) {
      throw fail("Native driver observation is closed or no longer owns its binding");
    }
    if (driver.getPrimer() != chunk || driver.getRegion() != region) {
      throw fail("Native driver primer/region binding changed");
    }
    if (phase == Phase.FINISHED) {
      throw fail("Native observation is already finished");
    }
  }

  /**
   * Construction-time check that every planned read and write lies in the bound chunk and, inside
   * the floors, only on cells a conditional plan may touch.
   */
  private void requireSurfaceBoundToChunk() {
    for (BlockPos pos : surface.expectedReads()) {
      requireSurfacePosition(pos);
    }
    for (BlockPos pos : surface.expectedWrites().keySet()) {
      requireSurfacePosition(pos);
    }
  }

  private void requireSurfacePosition(BlockPos pos) {
    if (Math.floorDiv(pos.getX(), 16) != chunk.getPos().x
        || Math.floorDiv(pos.getZ(), 16) != chunk.getPos().z) {
      throw new IllegalArgumentException("V5 surface operation escaped its exact chunk");
    }
    // Conditional plans also keep positions inside the chunk's build height, from the minimum up
    // to minimum plus height, exclusive.
    if (surface.conditionalWrites()) {
      int minimum = chunk.getMinBuildHeight();
      int maximum = Math.addExact(minimum, chunk.getHeight());
      if (maximum <= minimum || chunk.getMaxBuildHeight() - 1 != maximum - 1) {
        throw new IllegalArgumentException("Conditional surface chunk height bounds differ");
      }
      if (pos.getY() < minimum || pos.getY() >= maximum) {
        throw new IllegalArgumentException("Conditional surface operation escaped its chunk height");
      }
    }
    if (floors.isEmpty()) {
      return;
    }
    // Positions inside the floors' Y span must fall on an open cell; approach states outside that
    // span are refused.
    int worldMinimum = floors.getFirst().prepared.worldOffsetY();
    int worldMaximum = floors.getLast().prepared.worldMaximumY();
    BlockState approach = surface.nativeApproachInitialStates().get(pos);
    if (pos.getY() >= worldMinimum && pos.getY() <= worldMaximum) {
      // Divides by six as floorIndex does; checkedIndex then rejects a position outside the chosen
      // floor's six levels.
      FloorState floor = floors.get((pos.getY() - worldMinimum) / 6);
      int index = floor.checkedIndex(pos);
      // Only conditional surfaces may touch floor cells, and only plain skipped or approach cells.
      boolean ordinarySkip = surface.conditionalWrites() && (approach == null
          ? floor.prepared.isOrdinarySkip(index)
          : floor.prepared.matchesPlainInitialState(index, approach));
      if (!ordinarySkip) {
        throw new IllegalArgumentException(
            "V5 surface operation overlaps an authored native/VOID/helper cell");
      }
    } else if (approach != null) {
      throw new IllegalArgumentException("Native approach overlay lies outside its exact native floors");
    }
  }

  /**
   * Records only the first failure; later calls return that same instance, so callers keep
   * throwing the original.
   */
  private IllegalStateException fail(String message) {
    return fail(message, null);
  }

  private IllegalStateException fail(String message, Throwable cause) {
    if (firstFailure == null) {
      // Message suffix: chunk coordinates for supplemental scopes, otherwise pad and part of the
      // active floor, clamped to the last floor once all are sealed.
      if (floors.isEmpty()) {
        firstFailure = new IllegalStateException(message + " [supplemental chunk="
            + chunk.getPos().x + "," + chunk.getPos().z + "]", cause);
        return firstFailure;
      }
      DtcNativePartWriteVerifier.PreparedExpectation preparedFloor =
          floors.get(Math.min(activeFloor, floors.size() - 1)).prepared;
      firstFailure = new IllegalStateException(message
          + " [pad=" + preparedFloor.padId() + ", part=" + preparedFloor.partId() + "]", cause);
    }
    return firstFailure;
  }

  /**
   * Every floor must belong to the bound chunk; consecutive floors must share each identity field,
   * step the floor number by one, and start one block above the previous floor's maximum Y.
   */
  private static void requireOrderedFloor(DtcNativePartWriteVerifier.PreparedExpectation previous,
      DtcNativePartWriteVerifier.PreparedExpectation current, ChunkAccess chunk,
      boolean requireDirectChunk) {
    TerracedNativePartCallPlanV2.PartCallDescriptor descriptor = current.descriptor();
    if (chunk.getPos().x != current.chunkX() || chunk.getPos().z != current.chunkZ()) {
      throw new IllegalArgumentException("Native observer chunk/floor binding differs");
    }
    // Only direct-chunk scopes require the first floor to be floor zero.
    if (previous == null) {
      if (requireDirectChunk && descriptor.floor() != 0) {
        throw new IllegalArgumentException("Native observed floor sequence must start at zero");
      }
      return;
    }
    TerracedNativePartCallPlanV2.PartCallDescriptor prior = previous.descriptor();
    boolean sameIdentity = prior.payloadPlanRootSha256().equals(descriptor.payloadPlanRootSha256())
        && prior.padId().equals(descriptor.padId())
        && prior.buildingId().equals(descriptor.buildingId())
        && prior.nativeBuildingId().equals(descriptor.nativeBuildingId())
        && prior.multibuildingId().equals(descriptor.multibuildingId())
        && prior.sourceTileX() == descriptor.sourceTileX()
        && prior.sourceTileZ() == descriptor.sourceTileZ()
        && prior.rotation() == descriptor.rotation()
        && prior.hardAirMode() == descriptor.hardAirMode();
    if (!sameIdentity || descriptor.floor() != prior.floor() + 1
        || current.worldOffsetY() != previous.worldMaximumY() + 1) {
      throw new IllegalArgumentException("Native observed floors are not one ordered exact tile");
    }
  }

  /**
   * On the owning thread the active scope is returned, failing it if another driver is reported.
   * On other threads a bound owner is found by identity, and the routed call's guard then throws.
   */
  private static DtcNativeDriverObservationScope find(Object driver) {
    DtcNativeDriverObservationScope active = ACTIVE.get();
    if (active != null) {
      if (active.driver != driver) {
        active.reject("Native observation reached a different driver");
      }
      return active;
    }
    return ACTIVE_COUNT.get() == 0 || driver == null
        ? null : BOUND.get(new IdentityKey(driver));
  }

  private static DtcNativeDriverObservationScope findRegion(Object region) {
    DtcNativeDriverObservationScope active = ACTIVE.get();
    if (active != null) {
      if (active.region != region) {
        throw active.unexpectedChunkAccess("Native observation reached a different region");
      }
      return active;
    }
    return ACTIVE_COUNT.get() == 0 || region == null
        ? null : BOUND_REGIONS.get(new IdentityKey(region));
  }

  private static DtcNativeDriverObservationScope findChunk(Object chunk) {
    DtcNativeDriverObservationScope active = ACTIVE.get();
    if (active != null) {
      if (active.chunk != chunk) {
        throw active.unexpectedChunkAccess("Native observation reached a different chunk");
      }
      return active;
    }
    return ACTIVE_COUNT.get() == 0 || chunk == null
        ? null : BOUND_CHUNKS.get(new IdentityKey(chunk));
  }

  /**
   * Two CAS loops: first claim a scope slot, then add units; if adding units overflows or passes
   * the cap, the claimed slot is given back before throwing.
   */
  private static void reserve(long units) {
    for (;;) {
      int activeScopes = ACTIVE_COUNT.get();
      if (activeScopes >= MAX_ACTIVE_SCOPES) {
        throw new IllegalStateException("Native observer scope budget exhausted");
      }
      if (ACTIVE_COUNT.compareAndSet(activeScopes, activeScopes + 1)) {
        break;
      }
    }
    for (;;) {
      long active = ACTIVE_UNITS.get();
      long next;
      try {
        next = Math.addExact(active, units);
      } catch (ArithmeticException failure) {
        ACTIVE_COUNT.decrementAndGet();
        throw new IllegalStateException("Native observer unit budget overflow", failure);
      }
      if (next > MAX_ACTIVE_OBSERVATION_UNITS) {
        ACTIVE_COUNT.decrementAndGet();
        throw new IllegalStateException("Native observer unit budget exhausted");
      }
      if (ACTIVE_UNITS.compareAndSet(active, next)) {
        return;
      }
    }
  }

  /**
   * Inverse of reserve; runs once per successful reservation, from close or from a refused bind.
   */
  private static void release(long units) {
    ACTIVE_COUNT.decrementAndGet();
    if (ACTIVE_UNITS.addAndGet(-units) < 0) {
      throw new IllegalStateException("Native observer unit budget underflow");
    }
  }

  /**
   * Idempotent on the owning thread: the first call clears the thread-local if it still points
   * here, removes only bindings that map to this scope, and releases units only if this scope
   * still held its driver binding.
   */
  @Override
  public synchronized void close() {
    if (Thread.currentThread() != owner) {
      throw fail("Native observer closed by a foreign thread");
    }
    if (closed) {
      return;
    }
    closed = true;
    if (ACTIVE.get() == this) {
      ACTIVE.remove();
    }
    BOUND_CHUNKS.remove(chunkKey, this);
    BOUND_REGIONS.remove(regionKey, this);
    if (BOUND.remove(key, this)) {
      release(reservedUnits);
    }
  }

  /**
   * Phases only move forward; FLUSHING and FLUSHED are set by the flush hooks and FINISHED by
   * finish.
   */
  private enum Phase {
    FLOORS,
    SURFACE,
    FLUSH,
    FLUSHING,
    FLUSHED,
    FINISHED
  }

  /**
   * Per-floor tracking: the prepared expectation, a verifier opened for it, and which null-skip
   * cells were seen.
   */
  private static final class FloorState {
    private final DtcNativePartWriteVerifier.PreparedExpectation prepared;
    private final DtcNativePartWriteVerifier verifier;
    /**
     * 1536 bits, one per cell of a 16 × 6 × 16 floor.
     */
    private final BitSet nullSkipsSeen = new BitSet(1536);

    private FloorState(DtcNativePartWriteVerifier.PreparedExpectation prepared) {
      this.prepared = Objects.requireNonNull(prepared, "prepared native floor expectation");
      this.verifier = DtcNativePartWriteVerifier.open(prepared);
    }

    /**
     * Converts a position to the floor's local cell index; x and z use floorMod, so world X −1
     * becomes local 15. Example: local x 3, y 2, z 5 gives (2 × 16 + 5) × 16 + 3 = 595.
     */
    private int checkedIndex(BlockPos destination) {
      long localY = (long) destination.getY() - prepared.worldOffsetY();
      if (localY < 0L || localY >= 6L) {
        throw new IllegalArgumentException("Native position differs from active floor");
      }
      return index(Math.floorMod(destination.getX(), 16), (int) localY,
          Math.floorMod(destination.getZ(), 16));
    }
  }

  /**
   * Wraps an object so maps compare by reference and identityHashCode rather than the object's own
   * equals and hashCode.
   */
  private static final class IdentityKey {
    private final Object value;
    private final int hash;

    private IdentityKey(Object value) {
      this.value = value;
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

  /** Exact V5 surface closure admitted by one native observer. */
  public static final class ExactSurfacePlan {
    /**
     * NONE has no reads or writes and is unconditional, so beginFlush from FLOORS accepts it.
     */
    private static final ExactSurfacePlan NONE = new ExactSurfacePlan(
        "0".repeat(64), Set.of(), Map.of());

    private final String v5ChunkRoot;
    private final Set<BlockPos> expectedReads;
    private final Map<BlockPos, BlockState> expectedWrites;
    private final Map<BlockPos, BlockState> nativeApproachInitialStates;
    private final boolean conditionalWrites;

    private ExactSurfacePlan(String v5ChunkRoot, Set<BlockPos> expectedReads,
        Map<BlockPos, BlockState> expectedWrites) {
      this(v5ChunkRoot, expectedReads, expectedWrites, false);
    }

    private ExactSurfacePlan(String v5ChunkRoot, Set<BlockPos> expectedReads,
        Map<BlockPos, BlockState> expectedWrites, boolean conditionalWrites) {
      this(v5ChunkRoot, expectedReads, expectedWrites, conditionalWrites, Map.of());
    }

    private ExactSurfacePlan(String v5ChunkRoot, Set<BlockPos> expectedReads,
        Map<BlockPos, BlockState> expectedWrites, boolean conditionalWrites,
        Map<BlockPos, BlockState> nativeApproachInitialStates) {
      // Validation order: digest format, null and budget checks, then copies in which repeated
      // positions are refused.
      this.v5ChunkRoot = requireDigest(v5ChunkRoot, "V5 chunk");
      Objects.requireNonNull(expectedReads, "expected V5 surface reads");
      Objects.requireNonNull(expectedWrites, "expected V5 surface writes");
      if (expectedReads.size() > MAX_SURFACE_READS_PER_CHUNK
          || expectedWrites.size() > MAX_SURFACE_WRITES_PER_CHUNK) {
        throw new IllegalArgumentException("V5 surface event budget exceeded");
      }
      HashSet<BlockPos> reads = new HashSet<>();
      for (BlockPos read : expectedReads) {
        // Positions are stored as immutable copies, so later changes to mutable positions in the
        // caller's collections do not reach the plan.
        if (!reads.add(immutable(read, "V5 surface read"))) {
          throw new IllegalArgumentException("Duplicate V5 surface read");
        }
      }
      LinkedHashMap<BlockPos, BlockState> writes = new LinkedHashMap<>();
      for (Map.Entry<BlockPos, BlockState> write : expectedWrites.entrySet()) {
        BlockPos pos = immutable(write.getKey(), "V5 surface write");
        BlockState state = Objects.requireNonNull(write.getValue(), "V5 surface state");
        if (writes.put(pos, state) != null) {
          throw new IllegalArgumentException("Duplicate V5 surface write");
        }
      }
      this.expectedReads = Set.copyOf(reads);
      this.expectedWrites = Map.copyOf(writes);
      this.conditionalWrites = conditionalWrites;
      // Conditional plans read every target cell and only target cells, so reads and write keys
      // must be the same set.
      if (conditionalWrites && !this.expectedReads.equals(this.expectedWrites.keySet())) {
        throw new IllegalArgumentException("Conditional surface reads must equal exact target-write keys");
      }
      Objects.requireNonNull(nativeApproachInitialStates, "source-proven native approach states");
      // Approach states need a conditional plan and must be a subset of the write targets; the
      // size check uses the caller's map sizes before copying.
      if (nativeApproachInitialStates.size() > expectedWrites.size()
          || (!conditionalWrites && !nativeApproachInitialStates.isEmpty())) {
        throw new IllegalArgumentException(
            "Native approach overlay requires a bounded conditional surface");
      }
      LinkedHashMap<BlockPos, BlockState> approach = new LinkedHashMap<>();
      for (Map.Entry<BlockPos, BlockState> state : nativeApproachInitialStates.entrySet()) {
        BlockPos pos = immutable(state.getKey(), "native approach initial position");
        BlockState runtime = Objects.requireNonNull(state.getValue(),
            "native approach initial state");
        if (!this.expectedWrites.containsKey(pos) || approach.put(pos, runtime) != null) {
          throw new IllegalArgumentException(
              "Native approach overlay is not an exact subset of surface targets");
        }
      }
      this.nativeApproachInitialStates = Map.copyOf(approach);
    }

    public static ExactSurfacePlan none() {
      return NONE;
    }

    public static ExactSurfacePlan of(String v5ChunkRootSha256, Set<BlockPos> expectedReads,
        Map<BlockPos, BlockState> expectedWrites) {
      return new ExactSurfacePlan(v5ChunkRootSha256, expectedReads, expectedWrites);
    }

    /** Plan whose writes happen only where the read value differs from the target state. */
    public static ExactSurfacePlan conditional(String v5ChunkRootSha256,
        Set<BlockPos> expectedReads, Map<BlockPos, BlockState> expectedWrites) {
      return new ExactSurfacePlan(
          v5ChunkRootSha256, expectedReads, expectedWrites, true);
    }

    /** Conditional plan that also pins the exact initial states read at some target cells. */
    public static ExactSurfacePlan conditionalWithNativeApproachOverlay(
        String v5ChunkRootSha256, Set<BlockPos> expectedReads,
        Map<BlockPos, BlockState> expectedWrites,
        Map<BlockPos, BlockState> nativeApproachInitialStates) {
      return new ExactSurfacePlan(v5ChunkRootSha256, expectedReads,
          expectedWrites, true, nativeApproachInitialStates);
    }
    public String v5ChunkRootSha256() { return v5ChunkRoot; }
    public Set<BlockPos> expectedReads() { return expectedReads; }
    public Map<BlockPos, BlockState> expectedWrites() { return expectedWrites; }
    public Map<BlockPos, BlockState> nativeApproachInitialStates() {
      return nativeApproachInitialStates;
    }
    public boolean isEmpty() { return expectedReads.isEmpty() && expectedWrites.isEmpty(); }
    public boolean conditionalWrites() { return conditionalWrites; }
    /**
     * Both flags are constant false for every plan.
     */
    public boolean runtimeEligible() { return false; }
    public boolean authorizesWrites() { return false; }
  }

  /**
   * Immutable summary of a finished scope with a SHA-256 root over its fields.
   */
  public static final class Receipt {
    private final List<DtcNativePartWriteVerifier.Receipt> floors;
    private final int nullSkips;
    private final String surfaceRoot;
    private final int surfaceReads;
    private final int surfaceWrites;
    private final int surfaceAlreadyEqual;
    private final boolean conditionalSurfaceWrites;
    private final int flushes;
    private final String root;

    private Receipt(List<DtcNativePartWriteVerifier.Receipt> floors, int nullSkips,
        ExactSurfacePlan surface, int surfaceReads, int surfaceWrites,
        int surfaceAlreadyEqual, int flushes) {
      this.floors = List.copyOf(floors);
      this.nullSkips = nullSkips;
      this.surfaceRoot = surface.v5ChunkRootSha256();
      this.surfaceReads = surfaceReads;
      this.surfaceWrites = surfaceWrites;
      this.surfaceAlreadyEqual = surfaceAlreadyEqual;
      this.conditionalSurfaceWrites = surface.conditionalWrites();
      this.flushes = flushes;
      // The root is computed once here from the copied floor list and never recomputed.
      this.root = receiptRoot(this.floors, nullSkips, surfaceRoot, surfaceReads,
          surfaceWrites, surfaceAlreadyEqual, conditionalSurfaceWrites, flushes);
    }

    /** Available only for single-floor receipts. */
    public DtcNativePartWriteVerifier.Receipt initialObservations() {
      // Multi-floor receipts and supplemental zero-floor receipts throw.
      if (floors.size() != 1) {
        throw new IllegalStateException("Multi-floor receipt has no singular initial observation");
      }
      return floors.getFirst();
    }
    public List<DtcNativePartWriteVerifier.Receipt> floorObservations() { return floors; }
    public int floorCount() { return floors.size(); }
    /**
     * Totals are summed over the floor receipts on each call.
     */
    public int blockWrites() {
      return floors.stream().mapToInt(DtcNativePartWriteVerifier.Receipt::blockWrites).sum();
    }
    public int blockEntityWrites() {
      return floors.stream().mapToInt(DtcNativePartWriteVerifier.Receipt::blockEntityWrites).sum();
    }
    public int helperRegistrations() {
      return floors.stream()
          .mapToInt(DtcNativePartWriteVerifier.Receipt::helperRegistrations).sum();
    }
    public int skippedCells() {
      return floors.stream().mapToInt(DtcNativePartWriteVerifier.Receipt::skippedCells).sum();
    }
    public int nullSkipCalls() { return nullSkips; }
    public String surfacePlanRootSha256() { return surfaceRoot; }
    public int surfaceReadCount() { return surfaceReads; }
    public int surfaceWriteCount() { return surfaceWrites; }
    public int surfaceAlreadyEqualCount() { return surfaceAlreadyEqual; }
    public boolean conditionalSurfaceWrites() { return conditionalSurfaceWrites; }
    public int flushCount() { return flushes; }
    public String rootSha256() { return root; }

    /**
     * Constant false flags.
     */
    public boolean nativeGeneratePartInvoked() { return false; }
    public boolean authorizesWrites() { return false; }
    public boolean worldEvidence() { return false; }
  }

  /**
   * Hash input order: schema, floor count, each floor root, null-skip total, surface root, read
   * count, write count, already-equal count only for conditional plans, then flush count; the
   * result is lowercase hex.
   */
  private static String receiptRoot(List<DtcNativePartWriteVerifier.Receipt> floors,
      int nullSkips, String surfaceRoot, int surfaceReads, int surfaceWrites,
      int surfaceAlreadyEqual, boolean conditionalSurfaceWrites, int flushes) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      put(digest, conditionalSurfaceWrites ? CONDITIONAL_SCHEMA : SCHEMA);
      put(digest, floors.size());
      for (DtcNativePartWriteVerifier.Receipt floor : floors) {
        put(digest, floor.rootSha256());
      }
      put(digest, nullSkips);
      put(digest, surfaceRoot);
      put(digest, surfaceReads);
      put(digest, surfaceWrites);
      if (conditionalSurfaceWrites) {
        put(digest, surfaceAlreadyEqual);
      }
      put(digest, flushes);
      return HexFormat.of().formatHex(digest.digest());
    } catch (NoSuchAlgorithmException failure) {
      // SHA-256 is required on every Java platform, so this branch is treated as impossible.
      throw new AssertionError(failure);
    }
  }

  /**
   * Strings are prefixed with a four-byte big-endian length, so adjacent fields cannot run
   * together: "ab","c" and "a","bc" hash differently.
   */
  private static void put(MessageDigest digest, String value) {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
    digest.update(bytes);
  }

  /**
   * Ints go in as four big-endian bytes, ByteBuffer's default order.
   */
  private static void put(MessageDigest digest, int value) {
    digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
  }

  /**
   * Null positions are refused with the label; others are converted with immutable().
   */
  private static BlockPos immutable(BlockPos position, String label) {
    if (position == null) {
      throw new IllegalArgumentException(label + " has no position");
    }
    return position.immutable();
  }

  /**
   * Accepts exactly 64 characters drawn from 0 to 9 and a to f; uppercase hex is refused.
   */
  private static String requireDigest(String digest, String label) {
    Objects.requireNonNull(digest, label + " root");
    if (digest.length() != 64) {
      throw new IllegalArgumentException(label + " root is not SHA-256");
    }
    for (int index = 0; index < digest.length(); index++) {
      char character = digest.charAt(index);
      if ((character < '0' || character > '9') && (character < 'a' || character > 'f')) {
        throw new IllegalArgumentException(label + " root is not lowercase SHA-256");
      }
    }
    return digest;
  }

  /**
   * Cell layout is x fastest, then z, then y: for x and z in 0 to 15 and y in 0 to 5 the result
   * spans 0 to 1535.
   */
  private static int index(int x, int y, int z) {
    return (y * 16 + z) * 16 + x;
  }
}
