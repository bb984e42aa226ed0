// Stand-in for the doomsday_decoration mod: the mod class, registering the blocks this pack names by id (a vending machine and a crate).
package doomsdaydecoration;

import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(DoomsdayDecoration.MOD_ID)
public final class DoomsdayDecoration {
    public static final String MOD_ID = "doomsday_decoration";
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);
    public static final DeferredBlock<Block> VENDING_MACHINE = BLOCKS.registerSimpleBlock("vendingmachine_2");
    public static final DeferredBlock<Block> CRATE = BLOCKS.registerSimpleBlock("acrate_2");

    public DoomsdayDecoration(IEventBus bus) {
        BLOCKS.register(bus);
    }
}
