/*
 * Enumerates block roles for bridges, tunnels and construction sites, with no fields or methods
 * beyond the constants.
 */
package com.ixnovik.roadnetwork.structure.physical;

/** Machine-owned block roles. */
public enum PhysicalStructureRole {
    BRIDGE_DECK,
    BRIDGE_WALKWAY,
    BRIDGE_RAIL_BASE,
    BRIDGE_RAIL,
    BRIDGE_ABUTMENT,
    BRIDGE_PIER_FOUNDATION,
    BRIDGE_PIER_SHAFT,
    BRIDGE_PIER_CAP,
    TUNNEL_FLOOR,
    TUNNEL_INTERIOR,
    TUNNEL_SIDE_LINING,
    TUNNEL_ROOF_LINING,
    TUNNEL_PORTAL_RING,
    TUNNEL_LIGHT,
    /**
     * Constants are not ordered by structure kind, because bridge and tunnel roles resume here
     * after the first tunnel group. As a result, ordinal() does not put each kind in one
     * contiguous range.
     */
    BRIDGE_SLAB_SUPPORT,
    BRIDGE_BANK_FOUNDATION,
    BRIDGE_BANK_CUT,
    TUNNEL_BOX_FOUNDATION,
    TUNNEL_BOX_PORTAL_RING,
    TUNNEL_FORE_FIELD_FOUNDATION,
    TUNNEL_FORE_FIELD_SHELL,
    CONSTRUCTION_FOUNDATION,
    CONSTRUCTION_BARRIER,
    CONSTRUCTION_SIGN,
    CONSTRUCTION_LIGHT,
    CONSTRUCTION_PYLON,
    CONSTRUCTION_CEMENT_BAGS
}
