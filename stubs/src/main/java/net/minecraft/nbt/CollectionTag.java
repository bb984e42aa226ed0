// Stand-in for Minecraft 1.21.1 (net.minecraft.nbt.CollectionTag): only the members this pack calls.
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
    public abstract byte getElementType();
}
