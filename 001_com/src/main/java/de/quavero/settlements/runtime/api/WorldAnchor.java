/*
 * A named anchor with a world position and a facing string.
 */
package de.quavero.settlements.runtime.api;

public record WorldAnchor(String anchorId, WorldPoint position, String facing) {
}
