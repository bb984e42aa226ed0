// Stand-in for the horror_element_mod mod: the mod class, registering the blocks and items this pack names by id (the targets of B7World's aliases).
package horrorelementmod;

import java.util.List;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(HorrorElementMod.MOD_ID)
public final class HorrorElementMod {
    public static final String MOD_ID = "horror_element_mod";
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);

    static {
        for (String id : List.of("entity_tower", "haunted_church", "small_labyrinth", "horror_fabric", "crucified_sect", "villager_tree")) {
            ITEMS.registerSimpleBlockItem(BLOCKS.registerSimpleBlock(id));
        }
    }

    public HorrorElementMod(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }
}
