// Stand-in for the doomsday_decoration mod: the mod class, registering the blocks this pack names by id (a vending machine and a crate), and the trader yard's
// netting, wire mesh and office drawers (facing, waterlogged, as DtcV4TraderSafezone sets them), the kiosk counter cup b7_overgrowth's shops.json names and the desk a kiosk counter is built of,
// the kebab shop's grill (b7_stadtbild's Imbiss puts the doner spit in its place) and the bench the city surface sets (a seat of b7_cities:sittable).
package doomsdaydecoration;

import de.ixvenia.dtcfurniture.DtcFurniture;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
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

    static {
        for (String id : new String[] {"ironnetting", "wiremesh_2", "officedrawers_1", "cup", "desk", "grill", "bench"}) {
            BLOCKS.register(id, () -> new DtcFurniture.FurnitureBlock(BlockBehaviour.Properties.of().strength(3.0F)));
        }
    }

    public DoomsdayDecoration(IEventBus bus) {
        BLOCKS.register(bus);
    }
}
