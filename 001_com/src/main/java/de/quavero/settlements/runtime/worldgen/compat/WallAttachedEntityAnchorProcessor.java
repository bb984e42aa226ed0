/*
 * Anchors wall-hung entities to the wall they were placed on, after the template transform has
 * run. For a matching entity id, it copies the placed entity NBT and writes the transformed block
 * position into it. Any other entity is returned as given.
 */
package de.quavero.settlements.runtime.worldgen.compat;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;
import de.quavero.settlements.runtime.registry.RuntimeWorldgenRegistries;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Copies the already transformed block position of paintings and item frames
 * into their entity data ("block_pos" and TileX/TileY/TileZ) so they attach to
 * the placed wall.
 */
public final class WallAttachedEntityAnchorProcessor extends StructureProcessor {
    /**
     * Holds no configuration, so one shared instance serves every use, and MapCodec.unit decodes
     * any entry to it.
     */
    public static final WallAttachedEntityAnchorProcessor INSTANCE =
            new WallAttachedEntityAnchorProcessor();
    public static final MapCodec<WallAttachedEntityAnchorProcessor> MAP_CODEC =
            MapCodec.unit(INSTANCE);

    /**
     * Matched against the NBT "id" string exactly; a missing id becomes "" and matches none of
     * these.
     */
    private static final Set<String> WALL_ENTITY_IDS = Set.of(
            "minecraft:painting",
            "minecraft:item_frame",
            "minecraft:glow_item_frame"
    );

    private WallAttachedEntityAnchorProcessor() {
    }

    @Override
    public StructureTemplate.StructureEntityInfo processEntity(
            LevelReader level,
            BlockPos rawPivot,
            StructureTemplate.StructureEntityInfo rawInfo,
            StructureTemplate.StructureEntityInfo placedInfo,
            StructurePlaceSettings settings,
            StructureTemplate template
    ) {
        if (!WALL_ENTITY_IDS.contains(Port211.getString(placedInfo.nbt, "id").orElse(""))) {
            return placedInfo;
        }

        BlockPos attachedPosition = placedInfo.blockPos;
        // The patch is made on a copy, so the NBT of placedInfo itself is not changed.
        CompoundTag patched = placedInfo.nbt.copy();
        // If encoding fails, "block_pos" is left out, but the TileX/TileY/TileZ ints are still
        // written.
        BlockPos.CODEC.encodeStart(NbtOps.INSTANCE, attachedPosition)
                .ifSuccess(tag -> patched.put("block_pos", tag));
        patched.putInt("TileX", attachedPosition.getX());
        patched.putInt("TileY", attachedPosition.getY());
        patched.putInt("TileZ", attachedPosition.getZ());
        // Keeps the entity's exact position and reuses the transformed block position as the
        // info's block position.
        return new StructureTemplate.StructureEntityInfo(
                placedInfo.pos,
                attachedPosition,
                patched
        );
    }

    @Override
    protected StructureProcessorType<?> getType() {
        return RuntimeWorldgenRegistries.WALL_ATTACHED_ENTITY_ANCHOR.get();
    }
}
