/*
 * Enumerates the physical roles a write can serve: plain state and protection writes, bridge, pier
 * and tunnel parts, tunnel portal access, and construction foundation fill.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

/** Physical purposes for which evidence-backed write rules can be satisfied. */
public enum PhysicalEvidencePurpose {
    WRITE_STATE,
    WRITE_PROTECTION,
    BRIDGE_ABUTMENT_BEARING,
    BRIDGE_FLOW,
    BRIDGE_CLEARANCE,
    PIER_BEARING,
    PIER_COLUMN,
    TUNNEL_FOUNDATION,
    TUNNEL_SIDE_MASS,
    TUNNEL_COVER,
    TUNNEL_FLUID_HALO,
    TUNNEL_PORTAL_ACCESS_FOUNDATION,
    TUNNEL_PORTAL_ACCESS_SURFACE,
    TUNNEL_PORTAL_ACCESS_CLEARANCE,
    BRIDGE_UNDERDECK,
    CONSTRUCTION_FOUNDATION_FILL
}
