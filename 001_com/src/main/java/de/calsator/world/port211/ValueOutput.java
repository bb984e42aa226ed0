package de.calsator.world.port211;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/**
 * Writes values into one saved-data compound; the writing twin of {@link ValueInput}.
 */
public final class ValueOutput
{
    /**
     * The live compound is written in place, and tag() returns this same instance.
     */
    private final CompoundTag tag;
    private final HolderLookup.Provider lookup;

    private ValueOutput(CompoundTag tag, HolderLookup.Provider lookup)
    {
        this.tag = tag;
        this.lookup = lookup;
    }

    /**
     * Creates one writing view over a compound tag.
     *
     * @param tag the saved-data compound
     * @param lookup the registry lookup provider
     * @return the value-output view
     */
    public static ValueOutput of(CompoundTag tag, HolderLookup.Provider lookup)
    {
        return new ValueOutput(tag, lookup);
    }

    public CompoundTag tag()
    {
        return tag;
    }

    public HolderLookup.Provider lookup()
    {
        return lookup;
    }

    public void putBoolean(String key, boolean value)
    {
        tag.putBoolean(key, value);
    }

    public void putString(String key, String value)
    {
        tag.putString(key, value);
    }

    public void putFloat(String key, float value)
    {
        tag.putFloat(key, value);
    }

    public void putLong(String key, long value)
    {
        tag.putLong(key, value);
    }

    public void putDouble(String key, double value)
    {
        tag.putDouble(key, value);
    }

    public void putIntArray(String key, int[] value)
    {
        tag.putIntArray(key, value);
    }
}
