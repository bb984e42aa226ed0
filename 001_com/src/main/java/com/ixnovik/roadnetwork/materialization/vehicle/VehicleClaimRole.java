package com.ixnovik.roadnetwork.materialization.vehicle;

/** Corridor role of one retained collision claim. */
public enum VehicleClaimRole { FLOOR, SUPPORT, CLEARANCE, UNKNOWN }
