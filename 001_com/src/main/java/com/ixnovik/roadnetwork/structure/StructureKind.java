/*
 * Sorts structures into five kinds and decides which part roles each kind accepts.
 */
package com.ixnovik.roadnetwork.structure;

public enum StructureKind {

  WATER_BRIDGE,
  RAVINE_BRIDGE,
  TUNNEL,
  BRIDGE_RUIN_END,
  CONSTRUCTION_SECTION_END;

  public boolean isBridge() {
    return this == WATER_BRIDGE || this == RAVINE_BRIDGE;
  }

  /**
   * Checks in order: construction ends take construction roles, ruin ends take ruin roles, either
   * bridge takes bridge roles, and TUNNEL falls through to tunnel roles; a null role throws
   * NullPointerException.
   */
  public boolean permits(StructurePartRole role) {
    return this == CONSTRUCTION_SECTION_END ? role.isConstructionRole()
        : this == BRIDGE_RUIN_END ? role.isRuinRole()
            : isBridge() ? role.isBridgeRole() : role.isTunnelRole();
  }
}
