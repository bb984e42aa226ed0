// Stand-in for b7_core (de.ixvenia.dtccore.DtcCore): the mod class, registering the one item this pack takes from it, the b7_core:dollars currency.
package de.ixvenia.dtccore;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(DtcCore.MOD_ID)
public final class DtcCore {
    public static final String MOD_ID = "b7_core";
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    public static final DeferredItem<Item> DOLLARS = ITEMS.registerSimpleItem("dollars");

    public DtcCore(IEventBus bus) {
        ITEMS.register(bus);
    }
}
