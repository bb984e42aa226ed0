/*
 * Declares five constants for the roadside setting a decoration belongs to.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

public enum RoadsideDecorationContext {
    GENERAL_ROADSIDE,
    CITY_APPROACH,
    INDUSTRIAL,
    SERVICE_AREA,
    VIEWPOINT
}
