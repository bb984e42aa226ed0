/*
 * Enumerates the four kinds of asset the catalog distinguishes.
 */
package com.ixnovik.cities.catalog;

public enum CatalogAssetType {
    BUILDING,
    BUILDING_TEMPLATE,
    ROAD_SCENE,
    ROAD_TEMPLATE
}
