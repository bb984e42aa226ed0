// Stand-in for Minecraft 1.21.1 (net.minecraft.nbt.NumericTag): only the members this pack calls.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract long getAsLong();
    public abstract int getAsInt();
    public abstract short getAsShort();
    public abstract byte getAsByte();
    public abstract double getAsDouble();
    public abstract float getAsFloat();
    public abstract Number getAsNumber();

    @Override public String toString() { return getAsString(); }
    /**
     * Compares the boxed numbers, so a NaN tag equals a NaN tag and 0.0 differs from -0.0, unlike
     * Minecraft's tags, which compare with ==.
     */
    @Override public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && ((NumericTag) other).getAsNumber().equals(getAsNumber());
    }
    @Override public int hashCode() { return getAsNumber().hashCode(); }
}
