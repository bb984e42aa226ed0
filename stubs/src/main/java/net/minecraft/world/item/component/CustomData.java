// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item.component.CustomData): free NBT data on an item stack, kept as a copy.
package net.minecraft.world.item.component;

import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    /** Edits a copy of the stack's data and stores it back; empty data removes the component. */
    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> updater) {
        CustomData old = stack.get(type);
        CompoundTag copy = old == null ? new CompoundTag() : old.copyTag();
        updater.accept(copy);
        stack.set(type, copy.isEmpty() ? null : new CustomData(copy));
    }

    public boolean contains(String key) {
        return tag.contains(key);
    }

    /** The data itself, not a copy: callers must not change it. */
    public CompoundTag getUnsafe() {
        return tag;
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }
}
