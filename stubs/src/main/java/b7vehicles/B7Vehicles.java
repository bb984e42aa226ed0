// Stand-in for the b7_vehicles mod: the mod class, registering the item this pack names by id (the route bicycle rostesel).
package b7vehicles;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(B7Vehicles.MOD_ID)
public final class B7Vehicles {
    public static final String MOD_ID = "b7_vehicles";
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);

    static {
        ITEMS.registerSimpleItem("rostesel");
    }

    public B7Vehicles(IEventBus bus) {
        ITEMS.register(bus);
    }
}
