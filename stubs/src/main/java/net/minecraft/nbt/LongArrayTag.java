// Stand-in for Minecraft 1.21.1 (net.minecraft.nbt.LongArrayTag): only the members this pack calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public final class LongArrayTag extends CollectionTag<LongTag> {
    private long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    public LongArrayTag(List<Long> data) {
        this.data = new long[data.size()];
        for (int i = 0; i < this.data.length; i++) this.data[i] = data.get(i);
    }

    public long[] getAsLongArray() { return data; }

    @Override public byte getId() { return TAG_LONG_ARRAY; }
    @Override public byte getElementType() { return TAG_LONG; }
    @Override public LongArrayTag copy() { return new LongArrayTag(data.clone()); }
    @Override public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (long value : data) output.writeLong(value);
    }
    @Override public int size() { return data.length; }
    @Override public LongTag get(int index) { return LongTag.valueOf(data[index]); }
    @Override public LongTag set(int index, LongTag tag) { LongTag old = get(index); data[index] = tag.getAsLong(); return old; }
    @Override public void add(int index, LongTag tag) {
        long[] next = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(data, index, next, index + 1, data.length - index);
        next[index] = tag.getAsLong();
        data = next;
    }
    @Override public LongTag remove(int index) {
        LongTag old = get(index);
        long[] next = new long[data.length - 1];
        System.arraycopy(data, 0, next, 0, index);
        System.arraycopy(data, index + 1, next, index, data.length - index - 1);
        data = next;
        return old;
    }
    @Override public boolean equals(Object other) { return other instanceof LongArrayTag tag && Arrays.equals(tag.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    /**
     * Prints the plain Arrays.toString form, such as [1, 2], where Minecraft's toString gives SNBT
     * such as [L;1L,2L].
     */
    @Override public String toString() { return Arrays.toString(data); }
}
