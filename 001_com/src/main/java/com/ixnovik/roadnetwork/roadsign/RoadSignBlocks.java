/*
 * Declares road-sign content under the "b7_roads" namespace: three metal blocks with the same
 * strength, sound, no occlusion and push reaction, plus one block entity type bound to the main
 * sign block. Entries sit in deferred registers and only resolve after register(bus) attaches both
 * registers to the event bus.
 */
package com.ixnovik.roadnetwork.roadsign;

import de.calsator.world.port211.SrvPort;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the road-sign blocks and their block entity type. */
public final class RoadSignBlocks {
    /**
     * Both registers share one namespace, so the block and the block entity type can each use the
     * path "road_sign" without clashing, since they live in different registries.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("b7_roads");
    private static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "b7_roads");

    public static final DeferredBlock<RoadSignBlock> ROAD_SIGN = SrvPort.registerBlock(BLOCKS,
            "road_sign",
            RoadSignBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_YELLOW)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK));

    public static final DeferredBlock<RoadSignPanelBlock> ROAD_SIGN_PANEL = SrvPort.registerBlock(BLOCKS,
            "road_sign_panel",
            RoadSignPanelBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_YELLOW)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK));

    /**
     * Differs from the sign and panel only in map color, METAL instead of COLOR_YELLOW.
     */
    public static final DeferredBlock<RoadSignPostBlock> ROAD_SIGN_POST = SrvPort.registerBlock(BLOCKS,
            "road_sign_post",
            RoadSignPostBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK));

    /**
     * ROAD_SIGN.get() sits inside the supplier so the block is looked up only when this entry is
     * built, not at class load. The entity attaches to the sign block alone, not to the panel or
     * post.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RoadSignBlockEntity>> ROAD_SIGN_TYPE =
            TYPES.register("road_sign", () -> new BlockEntityType<>(
                    RoadSignBlockEntity::new,
                    Set.of(ROAD_SIGN.get()), null));

    private RoadSignBlocks() {
    }

    /**
     * Must be called once with the mod event bus; until then no entry here is registered and any
     * get() on these holders fails.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        TYPES.register(bus);
    }
}
