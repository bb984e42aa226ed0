/*
 * Sums overgrowth counts from all chunks into one shared atomic array and logs the running totals
 * each time the chunk count reaches a multiple of 256.
 */
package de.ixvenia.b7overgrowth.gen;

import de.ixvenia.b7overgrowth.B7Overgrowth;

import java.util.concurrent.atomic.AtomicLongArray;

/** Overgrowth totals over all chunks, logged every 256 chunks under b7.overgrowth.debug. */
public final class Stats {
    private Stats() {}

    public static final boolean ENABLED = ShopKinds.DEBUG;

    /** chunks, changes, weeds, mosses, cracks, bushes, trees, vines, roofs */
    private static final AtomicLongArray SUM = new AtomicLongArray(9);

    public static void add(int changes, int weeds, int mosses, int cracks, int bushes, int trees, int vines, int roofs) {
        int[] v = {changes, weeds, mosses, cracks, bushes, trees, vines, roofs};
        // Slot i+1 takes argument i because slot 0 counts chunks, so the argument order must match
        // the log line's order.
        for (int i = 0; i < v.length; i++) SUM.addAndGet(i + 1, v[i]);
        // The chunk is counted after its numbers are added, and its low eight bits are zero at
        // chunks 256, 512 and so on.
        if ((SUM.incrementAndGet(0) & 255) == 0)
            B7Overgrowth.LOG.info("B7_OVERGROWTH chunks={} changes={} weeds={} mosses={} cracks={} bushes={} trees={} vines={} roofs={}",
                    SUM.get(0), SUM.get(1), SUM.get(2), SUM.get(3), SUM.get(4), SUM.get(5), SUM.get(6), SUM.get(7), SUM.get(8));
    }
}
