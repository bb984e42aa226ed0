// Stand-in for Minecraft 1.21.1 (net.minecraft.util.FastColor): packed ARGB colours.
package net.minecraft.util;

public final class FastColor {
    private FastColor() {
    }

    public static final class ARGB32 {
        private ARGB32() {
        }

        /** An RGB colour with the given alpha (0-255) in the top byte. */
        public static int color(int alpha, int rgb) {
            return alpha << 24 | rgb & 0xFFFFFF;
        }
    }
}
