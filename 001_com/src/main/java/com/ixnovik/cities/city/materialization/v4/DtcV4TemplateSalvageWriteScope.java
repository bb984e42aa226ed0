/*
 * Wraps a native structure-template placement in a per-thread Frame so that vending-machine writes
 * into the current chunk can be recorded for salvage. place admits the frame, nativeBody marks the
 * single template body as entered, and principalCell observes each cell write made inside that
 * body. In every path the supplied native action still runs, and any check that fails just stops
 * recording. Each frame moves through set states: pendingBody, then inBody, with inCell set around
 * each write, and finally closed. A poisoned or closed frame makes currentCall fail, so no later
 * writes from that placement are recorded.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.compat.DecorStandIns;

import java.lang.invoke.MethodHandles;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Scopes a native structure template placement so that vending machine cells written by its
 * single body record their original state for salvage. Nested or unexpected calls poison the
 * active frame and run unrecorded.
 */
public final class DtcV4TemplateSalvageWriteScope {

  /**
   * Holds at most one frame per thread, set only while place runs the native placement.
   */
  private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

  private DtcV4TemplateSalvageWriteScope() {}

  static boolean place(
      StructureTemplate template,
      ServerLevelAccessor level,
      DtcV4CatalogTemplatePlan.ChunkKey chunkKey,
      BlockPos origin,
      BlockPos pivot,
      StructurePlaceSettings settings,
      RandomSource random,
      int flags,
      BooleanSupplier nativePlacement) {
    Objects.requireNonNull(nativePlacement, "native placement");
    Frame nested = ACTIVE.get();
    // A placement started while another frame is active poisons the outer frame, so nothing more
    // is recorded for it, and the inner placement runs with no frame of its own.
    if (nested != null) {
      nested.poisoned = true;
      return nativePlacement.getAsBoolean();
    }
    Frame frame;
    // Any failure during admission means the placement runs without recording.
    try {
      frame = admit(
          template, level, chunkKey, origin, pivot, settings, random, flags);
    } catch (LinkageError | RuntimeException exception) {
      frame = null;
    }
    if (frame == null) {
      return nativePlacement.getAsBoolean();
    }
    ACTIVE.set(frame);
    try {
      return nativePlacement.getAsBoolean();
    } finally {
      // Close the frame whether the placement returns or throws.
      frame.closed = true;
      frame.pendingBody = false;
      frame.inBody = false;
      frame.inCell = false;
      ACTIVE.remove();
    }
  }

  /**
   * Must be reached with a lookup created in StructureTemplate and the exact arguments the frame
   * was admitted with, and only once while the frame is pending. Any other call poisons the frame
   * but still runs the body.
   */
  public static boolean nativeBody(
      StructureTemplate template,
      ServerLevelAccessor level,
      BlockPos origin,
      BlockPos pivot,
      StructurePlaceSettings settings,
      RandomSource random,
      int flags,
      MethodHandles.Lookup caller,
      BooleanSupplier nativeBody) {
    Objects.requireNonNull(nativeBody, "native template body");
    Frame frame = ACTIVE.get();
    if (frame == null) {
      return nativeBody.getAsBoolean();
    }
    if (!validOrigin(caller)
        || !currentCall(frame, template, level, origin, pivot, settings, random, flags)
        || !frame.pendingBody || frame.inBody || frame.inCell) {
      frame.poisoned = true;
      return nativeBody.getAsBoolean();
    }
    // pendingBody is cleared before the body runs, so a second body call on the same frame fails
    // the check above and poisons it.
    frame.pendingBody = false;
    frame.inBody = true;
    try {
      return nativeBody.getAsBoolean();
    } finally {
      frame.inBody = false;
      // The body may run only once per frame.
      frame.pendingBody = false;
    }
  }

  /**
   * Runs one native cell write and, when it replaced another block with a vending machine inside
   * the current chunk, records the original state of that cell.
   */
  public static boolean principalCell(
      StructureTemplate template,
      ServerLevelAccessor finalLevel,
      BlockPos worldPosition,
      BlockState finalState,
      int flags,
      ServerLevelAccessor bodyLevel,
      BlockPos origin,
      BlockPos pivot,
      StructurePlaceSettings settings,
      RandomSource random,
      int placementFlags,
      MethodHandles.Lookup stateLookup,
      BooleanSupplier nativeState) {
    // Requires the frame to be inside its body and not already in a cell write. It also requires
    // the write's level and flags to equal the region and flags given to place.
    Objects.requireNonNull(nativeState, "native principal cell");
    Frame frame = ACTIVE.get();
    if (frame == null) {
      return nativeState.getAsBoolean();
    }
    if (!validOrigin(stateLookup)
        || !currentCall(
            frame, template, bodyLevel, origin, pivot, settings, random, placementFlags)
        || finalLevel != frame.region || flags != frame.flags
        || !frame.inBody || frame.pendingBody || frame.inCell) {
      frame.poisoned = true;
      return nativeState.getAsBoolean();
    }
    // A cell write reached again while one is in progress sees inCell and poisons the frame.
    frame.inCell = true;
    BlockPos observedPosition = null;
    BlockState observedOriginalState = null;
    try {
      try {
        // The original state is read before the native write, and only for a vending-machine
        // target. The target must lie inside the clip box and the chunk context, and the session
        // must permit the write.
        if (worldPosition != null && finalState != null
            && frame.clip.isInside(worldPosition)
            && frame.context.contains(worldPosition)
            && DtcV4MaterializationSessions.permitsActiveCurrentChunkWrite(
                frame.region, frame.generator, worldPosition)
            && isVendingMachine(finalState)) {
          observedPosition = worldPosition.immutable();
          observedOriginalState =
              frame.context.currentChunk().getBlockState(observedPosition);
        }
      } catch (LinkageError | RuntimeException exception) {
        frame.poisoned = true;
      }
      boolean changed = nativeState.getAsBoolean();
      // Nothing is recorded when the write reports no change, or when the old block is already the
      // same block as the written one, such as one vending machine over another.
      if (changed && observedOriginalState != null
          && !observedOriginalState.is(finalState.getBlock())) {
        try {
          // Record only while the call is still current and the cell holds exactly the written
          // state.
          if (currentCall(
              frame, template, bodyLevel, origin, pivot, settings, random, placementFlags)
              && frame.inBody && frame.inCell
              && worldPosition.equals(observedPosition)
              && frame.clip.isInside(observedPosition)
              && DtcV4MaterializationSessions.permitsActiveCurrentChunkWrite(
                  frame.region, frame.generator, observedPosition)
              && frame.context.currentChunk().getBlockState(observedPosition) == finalState) {
            // The bridge receives the chunk context, the position, the pre-write state and the
            // written state.
            DtcV4SalvageOriginBridge.record(
                frame.context, observedPosition, observedOriginalState, finalState);
          }
        } catch (LinkageError | RuntimeException exception) {
          frame.poisoned = true;
        }
      }
      return changed;
    } finally {
      frame.inCell = false;
    }
  }

  /**
   * Admits a frame only when all of the following hold. The current thread holds the template's
   * lock, the level is a WorldGenRegion with an active template context, and the chunk key matches
   * that context's chunk. The clip box must span exactly the chunk's block X and Z range, and
   * vertically from min build height to max build height minus 2. For example, heights -64 and 320
   * require clip maxY 318.
   */
  private static Frame admit(
      StructureTemplate template,
      ServerLevelAccessor level,
      DtcV4CatalogTemplatePlan.ChunkKey chunkKey,
      BlockPos origin,
      BlockPos pivot,
      StructurePlaceSettings settings,
      RandomSource random,
      int flags) {
    if (template == null || !Thread.holdsLock(template)
        || !(level instanceof WorldGenRegion region)
        || chunkKey == null || origin == null || pivot == null
        || settings == null || random == null) {
      return null;
    }
    DtcV4MaterializationSessions.CurrentChunkContext context =
        DtcV4MaterializationSessions.activeTemplateContext(region);
    if (context == null
        || chunkKey.x() != context.currentChunkPos().x
        || chunkKey.z() != context.currentChunkPos().z) {
      return null;
    }
    BoundingBox clip = settings.getBoundingBox();
    if (clip == null || clip.minX() != context.minBlockX()
        || clip.maxX() != context.maxBlockX()
        || clip.minZ() != context.minBlockZ()
        || clip.maxZ() != context.maxBlockZ()
        || clip.minY() != region.getMinBuildHeight()
        || clip.maxY() != region.getMaxBuildHeight() - 1 - 1) {
      return null;
    }
    ChunkGenerator generator = region.getLevel().getChunkSource().getGenerator();
    BlockPos clipOrigin = new BlockPos(clip.minX(), clip.minY(), clip.minZ());
    // Checking the clip's lowest corner confirms that the session allows writes to this chunk
    // before any frame exists.
    if (!DtcV4MaterializationSessions.permitsActiveCurrentChunkWrite(
        region, generator, clipOrigin)) {
      return null;
    }
    return new Frame(
        template, region, context, generator, origin, pivot, settings, clip, random, flags);
  }

  /**
   * Uses identity, not equality, for the template, region, positions, random and settings, so an
   * equal but distinct BlockPos fails. An exception while checking poisons the frame.
   */
  private static boolean currentCall(
      Frame frame,
      StructureTemplate template,
      ServerLevelAccessor level,
      BlockPos origin,
      BlockPos pivot,
      StructurePlaceSettings settings,
      RandomSource random,
      int flags) {
    try {
      return ACTIVE.get() == frame
          && !frame.closed
          && !frame.poisoned
          && frame.thread == Thread.currentThread()
          && frame.template == template
          && Thread.holdsLock(template)
          && frame.region == level
          && frame.position == origin
          && frame.referencePosition == pivot
          && frame.random == random
          && frame.settings == settings
          && frame.flags == flags
          && DtcV4MaterializationSessions.activeTemplateContext(frame.region) == frame.context
          && frame.context.currentChunkPos().equals(frame.region.getCenter())
          && frame.context.currentChunk().getPos()
          .equals(frame.context.currentChunkPos())
          && frame.generator == frame.region.getLevel().getChunkSource().getGenerator()
          && frame.sameSettings();
    } catch (LinkageError | RuntimeException exception) {
      frame.poisoned = true;
      return false;
    }
  }

  /**
   * Accepts only a full-privilege lookup with ORIGINAL mode whose lookup class is
   * StructureTemplate and which has no previous lookup class.
   */
  private static boolean validOrigin(MethodHandles.Lookup caller) {
    try {
      return caller != null
          && caller.lookupClass() == StructureTemplate.class
          && (caller.lookupModes() & MethodHandles.Lookup.ORIGINAL) != 0
          && caller.hasFullPrivilegeAccess()
          && caller.previousLookupClass() == null;
    } catch (LinkageError | RuntimeException exception) {
      return false;
    }
  }

  /**
   * Matches by the id that DecorStandIns.tableId reports, and only these three ids count.
   */
  private static boolean isVendingMachine(BlockState state) {
    String id = DecorStandIns.tableId(state);
    return "doomsday_decoration:vendingmachine".equals(id)
        || "doomsday_decoration:vendingmachine_2".equals(id)
        || "doomsday_decoration:vendingmachine_3".equals(id);
  }

  /**
   * Captures the placement's identities plus a snapshot of the settings and clip values, so later
   * calls can detect a changed argument or changed setting.
   */
  private static final class Frame {

    /**
     * Captured at construction, so the frame matches only the thread that ran place.
     */
    private final Thread thread = Thread.currentThread();
    private final StructureTemplate template;
    private final WorldGenRegion region;
    private final DtcV4MaterializationSessions.CurrentChunkContext context;
    private final ChunkGenerator generator;
    private final BlockPos position;
    private final BlockPos referencePosition;
    private final StructurePlaceSettings settings;
    private final BoundingBox clip;
    private final RandomSource random;
    private final int flags;
    /**
     * Clip bounds are copied at admission, so sameSettings notices if the box's bounds differ
     * later.
     */
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int maxX;
    private final int maxY;
    private final int maxZ;
    private final Mirror mirror;
    private final Rotation rotation;
    private final BlockPos pivot;
    private final boolean knownShape;
    private final boolean ignoreEntities;
    private final boolean applyWaterlogging;
    /**
     * pendingBody starts true and is cleared when the body is entered. inBody and inCell guard
     * against re-entry. poisoned and closed permanently stop recording.
     */
    private boolean pendingBody = true;
    private boolean inBody;
    private boolean inCell;
    private boolean poisoned;
    private boolean closed;

    private Frame(
        StructureTemplate template, WorldGenRegion region,
        DtcV4MaterializationSessions.CurrentChunkContext context,
        ChunkGenerator generator, BlockPos position, BlockPos referencePosition,
        StructurePlaceSettings settings, BoundingBox clip, RandomSource random, int flags) {
      this.template = template;
      this.region = region;
      this.context = context;
      this.generator = generator;
      this.position = position;
      this.referencePosition = referencePosition;
      this.settings = settings;
      this.clip = clip;
      this.random = random;
      this.flags = flags;
      this.minX = clip.minX();
      this.minY = clip.minY();
      this.minZ = clip.minZ();
      this.maxX = clip.maxX();
      this.maxY = clip.maxY();
      this.maxZ = clip.maxZ();
      this.mirror = settings.getMirror();
      this.rotation = settings.getRotation();
      this.pivot = settings.getRotationPivot();
      this.knownShape = settings.getKnownShape();
      this.ignoreEntities = settings.isIgnoreEntities();
      this.applyWaterlogging = settings.shouldApplyWaterlogging();
    }

    /**
     * Compares the live settings against the snapshot, using identity for the clip box and pivot.
     * Any difference makes currentCall fail.
     */
    private boolean sameSettings() {
      return settings.getBoundingBox() == clip
          && clip.minX() == minX && clip.minY() == minY && clip.minZ() == minZ
          && clip.maxX() == maxX && clip.maxY() == maxY && clip.maxZ() == maxZ
          && settings.getMirror() == mirror
          && settings.getRotation() == rotation
          && settings.getRotationPivot() == pivot
          && settings.getKnownShape() == knownShape
          && settings.isIgnoreEntities() == ignoreEntities
          && settings.shouldApplyWaterlogging() == applyWaterlogging;
    }
  }
}
