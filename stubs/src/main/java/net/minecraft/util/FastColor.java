// Stand-in for Minecraft 1.21.1 (net.minecraft.util.FastColor): packed ARGB colours.
package net.minecraft.util;

public final class FastColor {
    private FastColor() {
    }

    /** Colours with red in the low byte (the native image order). */
    public static final class ABGR32 {
        private ABGR32() {
        }

        /** Swaps red and blue: ARGB to ABGR (and back, the swap being its own inverse). */
        public static int fromArgb32(int argb) {
            return argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF;
        }
    }

    public static final class ARGB32 {
        private ARGB32() {
        }

        /** Each channel moved from a to b by delta (0..1). */
        public static int lerp(float delta, int a, int b) {
            int alpha = net.minecraft.util.Mth.lerpInt(delta, a >>> 24, b >>> 24);
            int red = net.minecraft.util.Mth.lerpInt(delta, a >> 16 & 0xFF, b >> 16 & 0xFF);
            int green = net.minecraft.util.Mth.lerpInt(delta, a >> 8 & 0xFF, b >> 8 & 0xFF);
            int blue = net.minecraft.util.Mth.lerpInt(delta, a & 0xFF, b & 0xFF);
            return alpha << 24 | red << 16 | green << 8 | blue;
        }

        public static int alpha(int argb) {
            return argb >>> 24;
        }

        /** An RGB colour with the given alpha (0-255) in the top byte. */
        public static int color(int alpha, int rgb) {
            return alpha << 24 | rgb & 0xFFFFFF;
        }
    }
}
