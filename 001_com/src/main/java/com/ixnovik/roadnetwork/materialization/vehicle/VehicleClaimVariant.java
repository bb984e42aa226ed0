package com.ixnovik.roadnetwork.materialization.vehicle;

/** Surface variant carried by a floor claim. */
public enum VehicleClaimVariant { FULL_BLOCK, BOTTOM_SLAB, SOLID_FULL_BLOCK, AIR, UNKNOWN }
