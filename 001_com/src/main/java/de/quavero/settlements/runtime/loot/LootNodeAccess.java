/*
 * Describes one loot node, reached either through a settlement POI lookup or through a field-loot
 * marker, with the scope UUID, tier limit, depletion policy and honey chance that apply to it. The
 * two factories fill these values from their source. stillIndexed checks that the node is still
 * registered where it was found. The depletion methods act only on field nodes, removing their
 * marker and, under REMOVE_WHEN_EMPTY, their blocks.
 */
package de.quavero.settlements.runtime.loot;

import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.LootNodeLookup;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.reload.DtcRuntimeCatalogBundle;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Normalised POI/field loot node access. */
public record LootNodeAccess(UUID seedScopeUuid, WorldLootNode node, Source source,
        int maximumTier, PhaseFiveLootChunkData.DepletionPolicy depletionPolicy,
        int honeyChancePercent) {
    public enum Source { POI, FIELD }

    /**
     * Every reference must be non-null. maximumTier must lie in 1..6 and honeyChancePercent in
     * 0..100, so e.g. tier 7 or chance 101 throws.
     */
    public LootNodeAccess {
        Objects.requireNonNull(seedScopeUuid, "loot seed scope");
        Objects.requireNonNull(node, "loot node");
        Objects.requireNonNull(source, "loot source");
        Objects.requireNonNull(depletionPolicy, "depletion policy");
        if (maximumTier < 1 || maximumTier > 6
                || honeyChancePercent < 0 || honeyChancePercent > 100) {
            throw new IllegalArgumentException("invalid loot access limits");
        }
    }

    /**
     * POI nodes get fixed limits: the settlement UUID as scope, the top tier 6, PERSIST_EMPTY, and
     * a honey chance of 0.
     */
    public static LootNodeAccess poi(LootNodeLookup lookup) {
        return new LootNodeAccess(
                lookup.settlementUuid(), lookup.node(), Source.POI, 6,
                PhaseFiveLootChunkData.DepletionPolicy.PERSIST_EMPTY, 0);
    }

    /**
     * Field nodes take owner, tier, policy and honey chance from their marker, so a marker with
     * values outside the constructor's ranges makes this throw.
     */
    public static LootNodeAccess field(PhaseFiveFieldLoot.FieldLookup lookup) {
        PhaseFiveLootChunkData.Marker marker = lookup.marker();
        return new LootNodeAccess(
                marker.ownerUuid(), lookup.node(), Source.FIELD,
                marker.maximumTier(), marker.depletionPolicy(), marker.honeyChancePercent());
    }

    /**
     * For POIs, the settlement index must still hold a FREE_LOOT node with the same stable key at
     * that position. For field nodes, a field lookup there must return the same stable key.
     */
    public boolean stillIndexed(ServerLevel level, WorldPoint anchor) {
        BlockPos position = anchor.blockPos();
        if (source == Source.POI) {
            return SettlementIndexSavedData.get(level.getServer())
                    .lootNodeAt(anchor.dimension(), position)
                    .filter(value -> value.node().stableKey().equals(node.stableKey()))
                    .filter(value -> value.node().mode() == LootNodeMode.FREE_LOOT)
                    .isPresent();
        }
        return PhaseFiveFieldLoot.find(level, position)
                .filter(value -> value.node().stableKey().equals(node.stableKey()))
                .isPresent();
    }

    /** Depletes using the level's current loot-object profiles. */
    public void deplete(ServerLevel level) {
        DtcRuntimeCatalogBundle bundle = RuntimeCatalogContexts.get().require(level);
        deplete(level, bundle.lootObjectProfiles());
    }

    /** Removes a validated field node's marker and blocks when its policy removes empty nodes. */
    public void deplete(ServerLevel level, LootObjectProfileCatalog.Snapshot profiles) {
        // Only field nodes with REMOVE_WHEN_EMPTY whose node still passes profile validation are
        // depleted; POI nodes are never touched.
        if (source != Source.FIELD
                || depletionPolicy != PhaseFiveLootChunkData.DepletionPolicy.REMOVE_WHEN_EMPTY
                || !profiles.validates(level, node)) {
            return;
        }
        // Blocks are cleared only if the marker was actually removed.
        if (!PhaseFiveFieldLoot.remove(level, node)) return;
        for (WorldPoint component : node.componentPositions()) {
            BlockPos position = component.blockPos();
            // Components in unloaded chunks are skipped, so they keep their blocks even though the
            // marker is already gone.
            if (level.hasChunkAt(position)) {
                level.setBlock(position, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Unlike deplete, this drops a field marker regardless of policy or profile validation and
     * leaves the blocks alone; POI accesses are ignored.
     */
    public void discardFieldMarker(ServerLevel level) {
        if (source == Source.FIELD) PhaseFiveFieldLoot.remove(level, node);
    }
}
