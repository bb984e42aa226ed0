/*
 * Asset kinds; DtcJson picks the definition class from this name.
 */
package de.quavero.settlements.common.model;

public enum AssetType {
    BUILDING, ROAD
}
