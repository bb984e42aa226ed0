package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.compat.DecorStandIns;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Reports replaced salvage stand-ins to the optional Immersive Loot recorder, which is
 * looked up reflectively so there is no compile-time dependency on it.
 */
final class DtcV4SalvageOriginBridge {
  private static final String TARGET = "doomsday_decoration:vendingmachine";

  private static volatile boolean resolved;
  private static Method recorder;

  private DtcV4SalvageOriginBridge() {
  }

  static void record(
      DtcV4MaterializationSessions.CurrentChunkContext stage,
      BlockPos position,
      BlockState before,
      BlockState after
  ) {
    // Only vending machines and shopping carts that replaced a different block in this chunk are reported.
    if (!TARGET.equals(DecorStandIns.tableId(after))
        && !"doomsday_decoration:vendingmachine_2".equals(DecorStandIns.tableId(after))
        && !"doomsday_decoration:vendingmachine_3".equals(DecorStandIns.tableId(after))
        && !"doomsday_decoration:shopping_cart".equals(DecorStandIns.tableId(after))) {
      return;
    }
    // The same block type with different properties is not treated as a replacement.
    if (before.is(after.getBlock())) {
      return;
    }
    // Only positions inside this chunk whose current state is the very state just written
    // (compared by identity) are reported.
    if (!stage.contains(position)
        || stage.currentChunk().getBlockState(position) != after) {
      return;
    }
    final var method = resolve();
    if (method == null) {
      return;
    }
    try {
      // A null receiver is passed because the method is static. The position is made immutable
      // because callers reuse a mutable one.
      method.invoke(null, stage.writeLevel(), stage.currentChunk(), position.immutable(), before, after);
    } catch (RuntimeException | LinkageError | ReflectiveOperationException ignored) {
      // Recording is best effort; failures are ignored.
    }
  }

  /**
   * The lookup runs once. A failed lookup is cached as null, so later calls skip recording without
   * retrying.
   */
  private static synchronized Method resolve() {
    if (resolved) {
      return recorder;
    }
    resolved = true;
    try {
      recorder = Class.forName(
              "com.ixnovik.immersiveloot.SalvageOrigins", false,
              DtcV4SalvageOriginBridge.class.getClassLoader())
          .getMethod(
              "recordSurfaceWrite",
              WorldGenRegion.class,
              ChunkAccess.class,
              BlockPos.class,
              BlockState.class,
              BlockState.class);
    } catch (RuntimeException | LinkageError | ReflectiveOperationException ignored) {
      recorder = null;
    }
    return recorder;
  }
}
