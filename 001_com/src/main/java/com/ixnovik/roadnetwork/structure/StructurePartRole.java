package com.ixnovik.roadnetwork.structure;

/**
 * Role of one planned structure part. Declaration order fixes the ordinal that the codecs
 * persist, so a new role goes at the end.
 */
public enum StructurePartRole {
  BRIDGE_DECK,
  BRIDGE_ABUTMENT,
  BRIDGE_PIER_FOUNDATION,
  BRIDGE_PIER_SHAFT,
  BRIDGE_PIER_CAP,
  TUNNEL_BORE,
  TUNNEL_FLOOR,
  TUNNEL_LINING,
  TUNNEL_LIGHT,
  TUNNEL_PORTAL,
  CONSTRUCTION_FOUNDATION,
  CONSTRUCTION_BARRIER,
  CONSTRUCTION_SIGN,
  CONSTRUCTION_LIGHT,
  CONSTRUCTION_PYLON,
  CONSTRUCTION_CEMENT_BAGS,
  BRIDGE_RUIN_FOUNDATION,
  BRIDGE_RUIN_FRAGMENT,
  BRIDGE_RUIN_BARRIER;

  /** Intact bridge parts only; ruin parts belong to BRIDGE_RUIN_END structures. */
  public boolean isBridgeRole() {
    return name().startsWith("BRIDGE_") && !isRuinRole();
  }

  public boolean isTunnelRole() {
    return name().startsWith("TUNNEL_");
  }

  public boolean isConstructionRole() {
    return name().startsWith("CONSTRUCTION_");
  }

  public boolean isRuinRole() {
    return name().startsWith("BRIDGE_RUIN_");
  }
}
