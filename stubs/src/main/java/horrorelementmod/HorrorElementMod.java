// Stand-in for the horror_element_mod mod: the mod class, registering the blocks and items this pack names by id (the targets of B7World's aliases),
// and the barricades, bodies, blood and props the city decor places with a facing (b7_furniture's facing block).
package horrorelementmod;

import de.ixvenia.dtcfurniture.DtcFurniture;
import java.util.List;
import net.minecraft.world.level.block.state.BlockBehaviour;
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
        for (String id : List.of("barricadeoak", "barricadespruce", "barricade_birch", "barricade_darkoak", "barricade_oak_bloody",
                "barricade_spruce_bloody", "broken_tv", "human_remains", "scarecrow_farmer", "hazzmat_body", "scientist_body",
                "colonial_marine_body", "marine_body", "rotten_body", "self_terminated_body")) {
            BLOCKS.register(id, () -> new DtcFurniture.FurnitureBlock(BlockBehaviour.Properties.of()));
        }
        // The blood splatters blood_1 .. blood_10.
        for (int n = 1; n <= 10; n++) {
            BLOCKS.register("blood_" + n, () -> new DtcFurniture.FurnitureBlock(BlockBehaviour.Properties.of()));
        }
    }

    public HorrorElementMod(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }
}
