package com.ixnovik.roadnetwork.materialization;

import java.util.Map;

/**
 * Exact-state membership plus a conservative shape gate.
 */
@FunctionalInterface
public interface ExactBlockStateProbe {
  /**
   * True when both the namespaced block ID and the complete property map name one registered block
   * state.
   */
  boolean isRegisteredState(String blockId, Map<String, String> properties);

  /**
   * Verify that this exact material slot is a full-occupancy block.
   *
   * <p>The default permits only full-block slots whose role is neither road marking nor gateway
   * paving and comes before construction barriers in role order; the block ID and properties are
   * not consulted.</p>
   */
  default boolean hasExactShape(
      MaterialSlot slot, String blockId, Map<String, String> properties) {
    // A null slot fails. The last test depends on MaterialRole declaration order, so reordering
    // that enum changes which roles pass.
    return slot != null
        && slot.variant() == MaterialVariant.FULL_BLOCK
        && slot.role() != MaterialRole.ROAD_MARKING
        && slot.role() != MaterialRole.GATEWAY_PAVING
        && slot.role().ordinal() < MaterialRole.CONSTRUCTION_BARRIER.ordinal();
  }
}
