/*
 * Holds the deferred register for the leisure block entity types: one type shared by every
 * sleeping bag block, and one for the grill. The supplier lambdas read LeisureBlocks holders only
 * when the registry fires, after blocks are registered.
 */
package com.ixnovik.cities.leisure;

import com.ixnovik.cities.leisure.blockentity.GrillBlockEntity;
import com.ixnovik.cities.leisure.blockentity.SleepingBagBlockEntity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Block-entity types of the leisure furniture. */
public final class LeisureBlockEntities {

    private static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, DtcLeisure.MOD_ID);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SleepingBagBlockEntity>>
            SLEEPING_BAG = TYPES.register("sleeping_bag", () -> {
                Set<Block> blocks = new HashSet<>();
                LeisureBlocks.SLEEPING_BAGS.values().forEach(block -> blocks.add((Block) block.get()));
                return new BlockEntityType<>(SleepingBagBlockEntity::new, blocks, null);
            });

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GrillBlockEntity>>
            GRILL = TYPES.register("bbq_grill", () -> new BlockEntityType<>(
                    GrillBlockEntity::new, Set.of((Block) LeisureBlocks.BBQ_GRILL.get()), null));

    private LeisureBlockEntities() {}

    /**
     * Package-private. It is reached through DtcLeisure.register, which passes the mod bus.
     */
    static void register(IEventBus bus) {
        TYPES.register(bus);
    }
}
