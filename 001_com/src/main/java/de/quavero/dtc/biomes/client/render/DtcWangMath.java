package de.quavero.dtc.biomes.client.render;

/**
 * Wang tiling of wall faces. Each 16-tile set holds every combination of four binary edge
 * colours (tile = north | east &lt;&lt; 1 | south &lt;&lt; 2 | west &lt;&lt; 3, in texture space); the
 * colour of each shared edge comes from a hash of its position, so neighbouring blocks match.
 */
final class DtcWangMath {
    private static final float EPSILON = 1.0E-3F;

    private DtcWangMath() {
    }

    /** A 64-bit finalizer: spreads every input bit over the result. */
    static long mix(long value) {
        long z = value + 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /**
     * The world axes of the sprite's u and v on a quad that maps the whole sprite:
     * {uAxis, uSign, vAxis, vSign} with axes 0 x, 1 y, 2 z; null when u or v does not run 0..1
     * along one axis.
     */
    static int[] frame(float[] vx, float[] vy, float[] vz, float[] tu, float[] tv) {
        float[][] positions = {vx, vy, vz};
        int[] u = axis(positions, tu, -1);
        if (u == null) return null;
        int[] v = axis(positions, tv, u[0]);
        if (v == null) return null;
        return new int[] {u[0], u[1], v[0], v[1]};
    }

    private static int[] axis(float[][] positions, float[] texture, int excluded) {
        for (int axis = 0; axis < 3; axis++) {
            if (axis == excluded) continue;
            float low = Float.NaN;
            float high = Float.NaN;
            boolean consistent = true;
            for (int i = 0; i < 4 && consistent; i++) {
                float p = positions[axis][i];
                if (Math.abs(texture[i]) < EPSILON) {
                    consistent = Float.isNaN(low) || Math.abs(low - p) < EPSILON;
                    low = p;
                } else if (Math.abs(texture[i] - 1.0F) < EPSILON) {
                    consistent = Float.isNaN(high) || Math.abs(high - p) < EPSILON;
                    high = p;
                } else {
                    consistent = false;
                }
            }
            if (consistent && !Float.isNaN(low) && !Float.isNaN(high) && Math.abs(high - low) >= EPSILON) {
                return new int[] {axis, high > low ? 1 : -1};
            }
        }
        return null;
    }

    /** The variant index (set * 16 + tile) of the face at block offset ox/oy/oz. */
    static int tileFor(int[] frame, int face, int ox, int oy, int oz, int sets) {
        int[] offset = {ox, oy, oz};
        int a = offset[frame[0]] * frame[1];
        int b = offset[frame[2]] * frame[3];
        int plane = offset[3 - frame[0] - frame[2]];
        int north = edge(face, plane, 0, a, b);
        int south = edge(face, plane, 0, a, b + 1);
        int west = edge(face, plane, 1, a, b);
        int east = edge(face, plane, 1, a + 1, b);
        int tile = north | east << 1 | south << 2 | west << 3;
        int set = sets <= 1 ? 0 : (int) Math.floorMod(mix(mix(((long) face << 48) ^ ((long) plane << 32) ^ ((long) a << 16) ^ b) + 1L), (long) sets);
        return set * 16 + tile;
    }

    private static int edge(int face, int plane, int kind, int a, int b) {
        long key = (long) face * 0x632BE59BD9B4E019L ^ (long) plane * 0x85157AF5L ^ (long) kind << 62
                ^ (long) a * 0x9E3779B97F4A7C15L ^ b;
        return (int) (mix(key) & 1L);
    }

    /** The tile sprite path: block/wang/&lt;name&gt;[/&lt;set&gt;]/&lt;00..15&gt;, the name carrying the namespace unless it is minecraft. */
    static String tilePath(String namespace, String path, int index) {
        String name = path.startsWith("block/") ? path.substring("block/".length()) : path;
        if (!"minecraft".equals(namespace)) name = namespace + "/" + name;
        int set = index / 16;
        int tile = index % 16;
        return "block/wang/" + name + (set == 0 ? "" : "/" + set) + "/" + (tile < 10 ? "0" : "") + tile;
    }
}
