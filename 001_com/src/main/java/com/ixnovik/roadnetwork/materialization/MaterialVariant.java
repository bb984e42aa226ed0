package com.ixnovik.roadnetwork.materialization;

/** Closed, order-stable forms required by distinct materialization semantics. */
public enum MaterialVariant {
  /**
   * Ordinals feed slot order and snapshot indices, so reordering changes both.
   */
  FULL_BLOCK,
  BOTTOM_SLAB,
  FACING_NORTH,
  FACING_EAST,
  FACING_SOUTH,
  FACING_WEST
}
