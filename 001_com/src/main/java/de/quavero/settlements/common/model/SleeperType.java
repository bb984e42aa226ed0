/*
 * The one sleeper kind defined here, the outdoor sleeper.
 */
package de.quavero.settlements.common.model;

public enum SleeperType {
    OUTDOOR_SLEEPER
}
