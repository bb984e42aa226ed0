package com.ixnovik.roadnetwork.signage.function;

/** Variant of a directional sign. */
public enum DirectionalSignVariant { STANDARD, BRIDGE_APPROACH, DESTINATION_BIOME }
