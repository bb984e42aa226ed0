/*
 * Reads NBT values leniently: each helper checks the tag's actual type, and for lists also the
 * index bounds, and returns an empty list or an empty Optional instead of throwing when a key or
 * index is absent or holds another kind of tag.
 */
package de.calsator.leistung.port211;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;

/**
 * Die Methoden lesen lax: ein fehlender oder anders gearteter Eintrag führt
 * nicht zum Absturz, sondern zu einem leeren Wert.
 */
public final class Port211 {
    private Port211() {
    }

    /**
     * The fresh ListTag is not put into the compound, so adding to it leaves the compound
     * unchanged.
     */
    public static ListTag getListOrEmpty(CompoundTag compound, String key) {
        return compound.get(key) instanceof ListTag list ? list : new ListTag();
    }

    public static Optional<Integer> getInt(CompoundTag compound, String key) {
        return compound.get(key) instanceof NumericTag number
                ? Optional.of(number.getAsInt())
                : Optional.empty();
    }

    public static Optional<Integer> getInt(ListTag list, int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof NumericTag number
                ? Optional.of(number.getAsInt())
                : Optional.empty();
    }

    public static Optional<CompoundTag> getCompound(ListTag list, int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag compound
                ? Optional.of(compound)
                : Optional.empty();
    }
}
