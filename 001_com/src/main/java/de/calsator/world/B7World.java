package de.calsator.world;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers block and item aliases from the {@code horror_element_mod} namespace to the
 * stand-in entries listed in {@link HorrorStandIns#MAP}.
 */
@Mod(B7World.OWNER)
public final class B7World {

    public static final String OWNER = "b7_cities";
    private static final String HORROR = "horror_element_mod";

    public B7World(IEventBus bus) {
        /* Each row pairs an alias path in the horror namespace with the id it resolves to. */
        DeferredRegister<Block> blockAliases = DeferredRegister.create(Registries.BLOCK, HORROR);
        DeferredRegister<Item>  itemAliases  = DeferredRegister.create(Registries.ITEM,  HORROR);
        // Each row needs at least two entries: row[0] is a path inside the horror namespace and
        // row[1] a full id. A malformed row[1] makes parse throw, which fails mod construction.
        for (String[] row : HorrorStandIns.MAP) {
            ResourceLocation alias = ResourceLocation.fromNamespaceAndPath(HORROR, row[0]);
            ResourceLocation vanilla = ResourceLocation.parse(row[1]);
            // The same alias goes into both the block and the item registry under one id.
            blockAliases.addAlias(alias, vanilla);
            itemAliases.addAlias(alias, vanilla);
        }
        // The aliases take effect only once both registers are attached to the mod bus.
        blockAliases.register(bus);
        itemAliases.register(bus);
    }
}
