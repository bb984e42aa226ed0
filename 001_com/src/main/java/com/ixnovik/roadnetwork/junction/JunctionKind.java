/*
 * Lists five junction types and flags overpass and underpass as grade-separated.
 */
package com.ixnovik.roadnetwork.junction;

/** Physical junction archetypes. */
public enum JunctionKind {
    T_JUNCTION, CROSSING, MERGE, OVERPASS, UNDERPASS;

    public boolean isGradeSeparated() { return this == OVERPASS || this == UNDERPASS; }
}
