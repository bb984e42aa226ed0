// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item.component.ChargedProjectiles): the projectiles loaded into a crossbow.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike the game's class, this stub does not override equals or hashCode, so two charge lists
 * holding matching stacks are equal only when they are the same object.
 */
public final class ChargedProjectiles {
    public static final ChargedProjectiles EMPTY = new ChargedProjectiles(List.of());

    private final List<ItemStack> items;

    private ChargedProjectiles(List<ItemStack> items) {
        this.items = items;
    }

    public static ChargedProjectiles of(ItemStack stack) {
        return new ChargedProjectiles(List.of(stack.copy()));
    }

    public boolean contains(Item item) {
        return items.stream().anyMatch(stack -> stack.is(item));
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
