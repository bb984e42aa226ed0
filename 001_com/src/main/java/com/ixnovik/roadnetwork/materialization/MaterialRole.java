/*
 * Names material roles by purpose, covering excavation, road layers, bridges, tunnels, stairs,
 * platforms, signs, markings, footpaths and construction items.
 */
package com.ixnovik.roadnetwork.materialization;

/** Material roles; raw block/state identifiers are intentionally absent. */
public enum MaterialRole {
  /**
   * Declaration order fixes each constant's ordinal, so reordering changes ordinal-based results.
   */
  EXCAVATED_AIR,
  ROAD_SUBGRADE,
  ROAD_SURFACE,
  TRAIL_SURFACE,
  BRIDGE_DECK,
  BRIDGE_RAIL,
  BRIDGE_ABUTMENT,
  BRIDGE_PIER,
  TUNNEL_FLOOR,
  TUNNEL_LINING,
  TUNNEL_LIGHT,
  TUNNEL_PORTAL,
  STAIR,
  LANDING,
  PLATFORM,
  PLATFORM_GUARD,
  SIGN_SUPPORT,
  SIGN_FACE,
  ROAD_MARKING,
  GATEWAY_PAVING,
  ROAD_FOOTPATH,
  ROAD_FOOTPATH_CRACKED,
  ROAD_FOOTPATH_PATCHED,
  CONSTRUCTION_BARRIER,
  CONSTRUCTION_SIGN,
  CONSTRUCTION_LIGHT,
  CONSTRUCTION_PYLON,
  CONSTRUCTION_CEMENT_BAGS
}
