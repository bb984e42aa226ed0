/*
 * Registers three menu types under b7_settlements through one deferred register, which register
 * attaches to the mod bus. The trader and vending menus use IMenuTypeExtension.create, whose
 * factory also receives the buffer sent when the menu opens. The withdrawal loot menu is a plain
 * MenuType with the default feature flags, and its factory gets no extra data.
 */
package de.quavero.settlements.runtime.registry;

import de.quavero.settlements.runtime.economy.TraderMenu;
import de.quavero.settlements.runtime.loot.WithdrawalChestMenu;
import de.quavero.settlements.runtime.vending.VendingMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class RuntimeMenus {
    public static final DeferredRegister<MenuType<?>> MENUS =
        DeferredRegister.create(Registries.MENU, "b7_settlements");

    public static final DeferredHolder<MenuType<?>, MenuType<TraderMenu>> TRADER =
        MENUS.register("trader", () -> IMenuTypeExtension.create(TraderMenu::new));
    /**
     * The registry id is drink_vending_machine, not vending. Anything that looks this menu up by
     * id must use that name.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<VendingMenu>> VENDING =
        MENUS.register("drink_vending_machine", () -> IMenuTypeExtension.create(VendingMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<WithdrawalChestMenu>> WITHDRAWAL_LOOT =
        MENUS.register("withdrawal_loot", () -> new MenuType<>(WithdrawalChestMenu::new, FeatureFlags.DEFAULT_FLAGS));

    private RuntimeMenus() {
    }

    public static void register(IEventBus bus) {
        MENUS.register(bus);
    }
}
