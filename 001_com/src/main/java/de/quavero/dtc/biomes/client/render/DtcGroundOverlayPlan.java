package de.quavero.dtc.biomes.client.render;

/**
 * How a top face with four corner materials is drawn: one plain sprite when all corners agree,
 * else the pair sprite of the two most common materials (pattern bits = corners of the first,
 * the lower index) plus a corner overlay for each corner holding a third or fourth material.
 */
record DtcGroundOverlayPlan(boolean plain, int plainMaterial, int pairFirst, int pairSecond, int pairPattern,
        int overlayCorners, int corners) {

    /** Corner materials in the order north-west, north-east, south-west, south-east, each in [0, size). */
    static DtcGroundOverlayPlan of(int size, int m0, int m1, int m2, int m3) {
        int[] materials = {m0, m1, m2, m3};
        int packed = 0;
        int[] count = new int[size];
        for (int corner = 0; corner < 4; corner++) {
            if (materials[corner] < 0 || materials[corner] >= size) {
                throw new IllegalArgumentException("corner material out of range: " + materials[corner]);
            }
            count[materials[corner]]++;
            packed |= materials[corner] << corner * 4;
        }
        int best = -1;
        int next = -1;
        // Most corners first; on a tie the material of the earlier corner wins.
        for (int corner = 0; corner < 4; corner++) {
            int material = materials[corner];
            if (material == best || material == next) continue;
            if (best < 0 || count[material] > count[best]) {
                next = best;
                best = material;
            } else if (next < 0 || count[material] > count[next]) {
                next = material;
            }
        }
        if (next < 0) return new DtcGroundOverlayPlan(true, best, -1, -1, 0, 0, packed);
        int first = Math.min(best, next);
        int second = Math.max(best, next);
        int pattern = 0;
        int overlays = 0;
        for (int corner = 0; corner < 4; corner++) {
            if (materials[corner] == first) pattern |= 1 << corner;
            else if (materials[corner] != second) overlays |= 1 << corner;
        }
        return new DtcGroundOverlayPlan(false, -1, first, second, pattern, overlays, packed);
    }

    int material(int corner) {
        return corners >>> corner * 4 & 15;
    }
}
