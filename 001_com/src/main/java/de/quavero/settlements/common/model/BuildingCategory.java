/*
 * Building kinds; legacyProjection maps each to one placement band.
 */
package de.quavero.settlements.common.model;

public enum BuildingCategory {
    TRADER, RESIDENTIAL_SMALL, RESIDENTIAL_LARGE, COMMERCIAL, LANDMARK, MEDICAL, WAREHOUSE, MILITARY, FARM,
    INDUSTRIAL
}
