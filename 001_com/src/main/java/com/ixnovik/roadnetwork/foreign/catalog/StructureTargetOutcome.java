/*
 * Declares an enum with exactly two outcome values, TARGETED and SKIPPED.
 */
package com.ixnovik.roadnetwork.foreign.catalog;

public enum StructureTargetOutcome {
    TARGETED,
    SKIPPED
}
