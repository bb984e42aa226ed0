// Stand-in for Minecraft 1.21.1 (net.minecraft.util.SimpleBitStorage): fixed-width unsigned values packed into longs, none spanning two longs.
package net.minecraft.util;

public class SimpleBitStorage {
    private final long[] data;
    private final int bits;
    private final long mask;
    private final int size;
    private final int valuesPerLong;

    public SimpleBitStorage(int bits, int size) {
        this(bits, size, new long[(size + 64 / bits - 1) / (64 / bits)]);
    }

    public SimpleBitStorage(int bits, int size, long[] data) {
        if (bits < 1 || bits > 32) throw new IllegalArgumentException("Bits per value out of range: " + bits);
        this.bits = bits;
        this.size = size;
        this.mask = (1L << bits) - 1L;
        this.valuesPerLong = 64 / bits;
        if (data.length != (size + valuesPerLong - 1) / valuesPerLong) {
            throw new IllegalArgumentException("Invalid length given for storage, got: " + data.length + " but expected: "
                    + (size + valuesPerLong - 1) / valuesPerLong);
        }
        this.data = data;
    }

    public int get(int index) {
        int cell = index / valuesPerLong;
        int shift = (index - cell * valuesPerLong) * bits;
        return (int) (data[cell] >> shift & mask);
    }

    /**
     * Neither the index nor the value is checked here, unlike Minecraft, which throws for an index
     * outside [0, size) or a value above the mask; this stub masks the value instead, so 5 at 2
     * bits is stored as 1.
     */
    public void set(int index, int value) {
        int cell = index / valuesPerLong;
        int shift = (index - cell * valuesPerLong) * bits;
        data[cell] = data[cell] & ~(mask << shift) | ((long) value & mask) << shift;
    }

    public long[] getRaw() {
        return data;
    }

    public int getSize() {
        return size;
    }

    public int getBits() {
        return bits;
    }
}
