// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item.crafting.Ingredient): what a recipe slot accepts: items or item tags.
package net.minecraft.world.item.crafting;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Ingredient {
    private final Value[] values;

    private Ingredient(Value... values) {
        this.values = values;
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(new TagValue(tag));
    }

    public static Ingredient of(ItemStack... stacks) {
        Value[] values = new Value[stacks.length];
        // Empty stacks become values here; the game's of leaves empty stacks out.
        for (int i = 0; i < stacks.length; i++) values[i] = new ItemValue(stacks[i]);
        return new Ingredient(values);
    }

    public Value[] getValues() {
        return values.clone();
    }

    public interface Value {
    }

    public record TagValue(TagKey<Item> tag) implements Value {
    }

    public record ItemValue(ItemStack item) implements Value {
    }
}
