/*
 * Immutable record of one authored loot node: its class, mode and grouping, the anchor and
 * component blocks, interaction box, and the rotation and mirror flag for placement.
 */
package de.quavero.settlements.common.model;

import java.util.List;

public record LootNodeDefinition(String localNodeId, LootClass lootClass, LootNodeMode mode,
                                 LootGroupingRule groupingRule, Geometry.BlockPosition anchor,
                                 List<Geometry.BlockPosition> componentPositions,
                                 LootInteractionBox interactionBox, Geometry.QuarterRotation rotation,
                                 boolean mirrored, int generationVersion) {
}
