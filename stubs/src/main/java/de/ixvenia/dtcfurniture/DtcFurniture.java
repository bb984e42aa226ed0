// Stand-in for b7_furniture (de.ixvenia.dtcfurniture.DtcFurniture): the mod class, registering the one block this pack names by id, the classic bunker hatch (a trapdoor).
package de.ixvenia.dtcfurniture;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(DtcFurniture.MOD_ID)
public final class DtcFurniture {
    public static final String MOD_ID = "b7_furniture";
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);
    public static final DeferredBlock<Block> BUNKER_HATCH = BLOCKS.register("bunker_hatch_classic",
            () -> new TrapDoorBlock(BlockSetType.IRON, BlockBehaviour.Properties.of()));

    public DtcFurniture(IEventBus bus) {
        BLOCKS.register(bus);
    }
}
