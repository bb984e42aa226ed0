package com.ixnovik.roadnetwork.materialization.vehicle;

/** Physical-protection hazard kinds that exclude roadside decorations from a site. */
public enum RoadsideDecorationExclusionReason {
    /**
     * Declaration order fixes each constant's ordinal, which enum comparisons follow.
     */
    CITY_GATEWAY,
    POI_CONNECTOR,
    JUNCTION,
    CROSSING,
    ACCESS,
    STAIR,
    VIEWPOINT,
    SIGN,
    PROTECTED_STRUCTURE
}
