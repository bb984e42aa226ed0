// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item.CrossbowItem): the crossbow's charge rules.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.ChargedProjectiles;

public class CrossbowItem extends Item {
    /** Ticks a crossbow takes to charge (the stand-in has no enchantments that shorten it). */
    private static final int DEFAULT_CHARGE_DURATION = 25;

    public CrossbowItem(Properties properties) {
        super(properties);
    }

    public static boolean isCharged(ItemStack stack) {
        ChargedProjectiles projectiles = stack.get(DataComponents.CHARGED_PROJECTILES);
        return projectiles != null && !projectiles.isEmpty();
    }

    public static int getChargeDuration(ItemStack stack, LivingEntity shooter) {
        return DEFAULT_CHARGE_DURATION;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return getChargeDuration(stack, entity) + 3;
    }
}
