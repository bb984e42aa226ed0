package de.calsator.world.port211;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Optional typed access to list elements and compound values.
 */

public final class WgNbt
{
	/**
	 * Static helpers only.
	 */
	private WgNbt()
	{
	}

	private static Tag at(ListTag list, int index)
	{
		// An out-of-range index gives null, so every getter below returns empty instead of
		// throwing.
		return index < 0 || index >= list.size() ? null : list.get(index);
	}

	/**
	 * Returns one compound element only when it exists and has the exact source type.
	 *
	 * @param list the saved list
	 * @param index the element index
	 * @return the compound element
	 */
	public static Optional<CompoundTag> getCompound(ListTag list, int index)
	{
		return at(list, index) instanceof CompoundTag tag ? Optional.of(tag) : Optional.empty();
	}

	/**
	 * Returns one child list only when it exists and has the exact source type.
	 *
	 * @param list the saved list
	 * @param index the element index
	 * @return the child list
	 */
	public static Optional<ListTag> getList(ListTag list, int index)
	{
		return at(list, index) instanceof ListTag tag ? Optional.of(tag) : Optional.empty();
	}

	/**
	 * Returns one integer only when the element already has a numeric type.
	 *
	 * @param list the saved list
	 * @param index the element index
	 * @return the numeric element
	 */
	public static Optional<Integer> getInt(ListTag list, int index)
	{
		// Any numeric tag type is accepted and converted with getAsInt.
		return at(list, index) instanceof NumericTag tag ? Optional.of(tag.getAsInt()) : Optional.empty();
	}

	/**
	 * Returns one double only when the element already has a numeric type.
	 *
	 * @param list the saved list
	 * @param index the element index
	 * @return the numeric element
	 */
	public static Optional<Double> getDouble(ListTag list, int index)
	{
		// Any numeric tag type is accepted and converted with getAsDouble.
		return at(list, index) instanceof NumericTag tag ? Optional.of(tag.getAsDouble()) : Optional.empty();
	}

	/**
	 * Returns one string only when the element already stores text.
	 *
	 * @param list the saved list
	 * @param index the element index
	 * @return the textual element
	 */
	public static Optional<String> getString(ListTag list, int index)
	{
		return at(list, index) instanceof StringTag tag ? Optional.of(tag.getAsString()) : Optional.empty();
	}

	/**
	 * Returns one double only when the key already has a numeric type.
	 *
	 * @param tag the saved compound
	 * @param key the saved key
	 * @return the numeric value
	 */
	public static Optional<Double> getDouble(CompoundTag tag, String key)
	{
		// A missing key or a non-numeric value gives an empty result.
		return tag.get(key) instanceof NumericTag numeric ? Optional.of(numeric.getAsDouble()) : Optional.empty();
	}

	/**
	 * Snapshots every key-value pair of one saved compound.
	 *
	 * @param tag the saved compound
	 * @return the immutable key-value entries
	 */
	public static List<Map.Entry<String, Tag>> entrySet(CompoundTag tag)
	{
		var result = new ArrayList<Map.Entry<String, Tag>>(tag.size());
		// The entries are fixed, but each value is the same tag object held by the compound; entry
		// order follows getAllKeys.
		for (var key : tag.getAllKeys()) result.add(new AbstractMap.SimpleImmutableEntry<>(key, tag.get(key)));
		return result;
	}
}
