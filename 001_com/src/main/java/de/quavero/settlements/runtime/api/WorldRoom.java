/*
 * A room's bounds, placement flags and sleeper group ids.
 */
package de.quavero.settlements.runtime.api;

import java.util.List;

public record WorldRoom(String roomId, BlockBox bounds, boolean interior, boolean exterior, boolean roof,
                        List<String> sleeperGroups) {
}
