/*
 * Lists eight structure roles, from capital down to pedestrian site.
 */
package com.ixnovik.roadnetwork.profile;

public enum StructureRole {
    CAPITAL,
    CITY,
    SETTLEMENT,
    TRADER_HUB,
    LARGE_COMPLEX,
    MEDIUM_POI,
    SMALL_POI,
    PEDESTRIAN_SITE
}
