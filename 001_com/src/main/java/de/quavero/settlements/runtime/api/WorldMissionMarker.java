/*
 * A typed mission marker in the world with free-form string settings.
 */
package de.quavero.settlements.runtime.api;

import java.util.Map;

public record WorldMissionMarker(String markerId, String markerType, WorldPoint position, String facing,
                                 Map<String, String> settings) {
    public WorldMissionMarker {
        // Null settings become an empty, unmodifiable map.
        settings = settings == null ? Map.of() : Map.copyOf(settings);
    }
}
