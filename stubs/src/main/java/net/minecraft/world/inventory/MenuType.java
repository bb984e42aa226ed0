// Stand-in for Minecraft 1.21.1 (net.minecraft.world.inventory.MenuType): a registered kind of container menu and its factory.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x1 = new MenuType<>((id, inv) -> ChestMenu.rows(MenuType.GENERIC_9x1, id, inv, 1), net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS);
    public static final MenuType<ChestMenu> GENERIC_9x2 = new MenuType<>((id, inv) -> ChestMenu.rows(MenuType.GENERIC_9x2, id, inv, 2), net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS);
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>((id, inv) -> ChestMenu.rows(MenuType.GENERIC_9x3, id, inv, 3), net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS);
    public static final MenuType<ChestMenu> GENERIC_9x4 = new MenuType<>((id, inv) -> ChestMenu.rows(MenuType.GENERIC_9x4, id, inv, 4), net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS);
    public static final MenuType<ChestMenu> GENERIC_9x5 = new MenuType<>((id, inv) -> ChestMenu.rows(MenuType.GENERIC_9x5, id, inv, 5), net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS);
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>((id, inv) -> ChestMenu.rows(MenuType.GENERIC_9x6, id, inv, 6), net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS);
    private final MenuSupplier<T> constructor;

    /**
     * The feature flags are ignored here; Minecraft keeps them as the type's required features.
     */
    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) {
        this.constructor = constructor;
    }

    public T create(int containerId, Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
