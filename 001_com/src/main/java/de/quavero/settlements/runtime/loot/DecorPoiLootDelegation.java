/*
 * Decides whether a single-block wooden-crate free-loot POI node at a given position may be
 * deferred to the b7_decor furniture block there. It returns true only when every check in a fixed
 * sequence passes, and false at the first mismatch or on any runtime or linkage failure. The
 * checks run from cheapest to most invasive: node shape and catalog state, then block id and
 * loot-object profile, then the block entity, then its serialized tags, and last the persisted
 * loot-node state.
 */
package de.quavero.settlements.runtime.loot;

import b7port.b7_world.B7Alt;

import de.calsator.world.port211.Port211;
import de.quavero.settlements.common.model.LootClass;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.reload.DtcRuntimeCatalogBundle;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;

/** b7_decor loot delegation gate. No b7_loot code is called or referenced. */
final class DecorPoiLootDelegation {
    /**
     * Only these block paths under the b7_decor namespace are considered; any other decor block
     * returns false.
     */
    private static final Set<String> AUDITED = Set.of(
            "acrate_2", "carton", "carton_3", "plasticbox_4");
    private static final ResourceLocation FURNITURE_TYPE = ResourceLocation.fromNamespaceAndPath(
            "b7_decor", "furniture");
    /**
     * The block entity is matched by its class name as a string, so no type from that mod has to
     * be linked for this class to load.
     */
    private static final String FURNITURE_CLASS = "de.ixvenia.dtcdecor.furniture.FurnitureBlockEntity";

    private DecorPoiLootDelegation() {
    }

    static boolean defers(ServerPlayer player, BlockPos pos, LootNodeAccess access,
            DtcRuntimeCatalogBundle bundle) {
        WorldLootNode node = access.node();
        ServerLevel level = player.serverLevel();
        LootObjectProfileCatalog.Snapshot snapshot = bundle.lootObjectProfiles();
        // Before the world is read further, all of these must hold: a POI node with exactly one
        // component that is its own anchor, at pos and in this level's dimension, a positive
        // catalog generation whose loot generation version equals the node's, a loaded chunk, and
        // the b7_loot mod present.
        if (access.source() != LootNodeAccess.Source.POI
                || node.groupingRule() != LootGroupingRule.SINGLE_BLOCK
                || node.mode() != LootNodeMode.FREE_LOOT
                || node.lootClass() != LootClass.WOODEN_CRATE
                || node.componentPositions().size() != 1
                || !node.componentPositions().getFirst().equals(node.anchor())
                || !node.anchor().blockPos().equals(pos)
                || !node.anchor().dimension().equals(level.dimension().location().toString())
                || snapshot.generation() <= 0L
                || snapshot.lootGenerationVersion() != node.generationVersion()
                || !level.hasChunkAt(pos)
                || !ModList.get().isLoaded("b7_loot")) {
            return false;
        }
        // No item, BlockEntity saveData, inventory, block state, or metadata escapes this boundary.
        BlockState blockState = level.getBlockState(pos);
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(blockState.getBlock());
        if (!blockId.getNamespace().equals("b7_decor") || !AUDITED.contains(blockId.getPath())) {
            return false;
        }
        // The same path is looked up under the doomsday_decoration namespace, e.g. b7_decor:carton
        // gives doomsday_decoration:carton, which is the key into the profile snapshot.
        ResourceLocation recordId = ResourceLocation.fromNamespaceAndPath(
                "doomsday_decoration", blockId.getPath());
        LootObjectProfileCatalog.ObjectProfile profile = snapshot.objects().get(recordId.toString());
        // The profile must match the node's class and mode and require an absent block entity. The
        // node id must start with e.g. "loot/doomsday_decoration_carton/", and the block
        // registered under the record id must be the very Block instance at pos.
        if (profile == null
                || !profile.registryId().equals(recordId.toString())
                || profile.lootClass() != node.lootClass()
                || profile.mode() != node.mode()
                || profile.blockEntityRule()
                != LootObjectProfileCatalog.BlockEntityRule.REQUIRE_ABSENT
                || !node.localNodeId().startsWith("loot/doomsday_decoration_"
                + blockId.getPath() + "/")
                || BuiltInRegistries.BLOCK.getOptional(recordId).orElse(null)
                != blockState.getBlock()) {
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // The block entity must be live, belong to this level and this exact state instance, and
        // have both the furniture class and the furniture registry type.
        if (blockEntity == null
                || blockEntity.isRemoved()
                || blockEntity.getLevel() != level
                || blockEntity.getBlockState() != blockState
                || !blockEntity.getClass().getName().equals(FURNITURE_CLASS)
                || !FURNITURE_TYPE.equals(BuiltInRegistries.BLOCK_ENTITY_TYPE
                .getKey(blockEntity.getType()))) {
            return false;
        }
        try {
            // Existing public serializer only; privileged data is discarded immediately.
            CompoundTag data = blockEntity.saveWithoutMetadata(level.registryAccess());
            // "Placed" must exist. "Looted" must be exactly 0, and a missing tag reads as -1 and
            // fails. "Items" must be present and empty.
            var placed = B7Alt.getBoolean(data, "Placed");
            if (placed.isEmpty()
                    || B7Alt.getIntOr(data, "Looted", -1) != 0
                    || !Port211.getList(data, "Items")
                    .filter(ListTag::isEmpty)
                    .isPresent()) {
                return false;
            }
            LootNodeSavedData savedData = LootNodeSavedData.get(level.getServer());
            if (savedData.requiresRecovery()) {
                return false;
            }
            // Both the base-context state and the node's own state are checked. An absent state
            // counts as deferrable, while a present one passes only through canDefer.
            return savedData.state(node.stableKey(), LootNodeSavedData.BASE_CONTEXT_UUID)
                    .map(base -> canDefer(base, placed.get())).orElse(true)
                    && savedData.state(node).map(state -> canDefer(state, placed.get())).orElse(true);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Because && binds before ||, this is true for null, or for a tombstoned state when the block
     * entity's Placed flag is true; a non-tombstoned state always gives false.
     */
    private static boolean canDefer(LootNodeSavedData.LootNodeState state, boolean placed) {
        return state == null || placed && state.tombstone();
    }
}
