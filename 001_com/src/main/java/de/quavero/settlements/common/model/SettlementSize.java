/*
 * Settlement size classes; road definitions bound their allowed range with a minimum and maximum
 * of these.
 */
package de.quavero.settlements.common.model;

public enum SettlementSize {
    OUTPOST, TOWN, CITY
}
