/*
 * Decorates and reorders a generated building grid in two stages. In the first stage, if any block
 * at local height 2 has a registry path containing "gasstation", shop and forecourt props are
 * placed. In the second stage, unless system properties disable it, non-air blocks are copied into
 * a world-position map, furniture-like blocks are marked, and everything is passed through
 * B7MoebelOrdnung.ordnen. The returned states are written back into the grid. Each stage swallows
 * any Throwable, so a failure can leave the grid partly changed.
 */
package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.city.materialization.v4.B7MoebelOrdnung;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public final class B7V6Ordnung {

    /**
     * Read once at class load. It is false only if either property equals exactly "false", so
     * later property changes have no effect.
     */
    static final boolean AN = !"false".equals(System.getProperty("b7.moebelordnung.v6"))
            && !"false".equals(System.getProperty("b7.moebelordnung"));

    /**
     * Matched with find() on the path after the namespace colon, so any substring counts; for
     * example, "oak_drawer_large" matches through "drawer".
     */
    static final Pattern BEHALTEN = Pattern.compile("(chest|barrel|cabinet|drawer|wardrobe|" +
            "fridge|freezer|locker|safe|crate|box|stocked|counter|" +
            "desk|dresser|bookcase|stove|oven|shelf|rack|bin|" +
            "trash|garbage|sink|bed|door)");

    private B7V6Ordnung() {}

    public static void ordne(V6Bauten B) {
        try {
            // The decoration stage runs before the AN check, so only its own property turns it
            // off.
            if (!"false".equals(System.getProperty("b7.tankstelle.deko"))) {
                tankstelle(B);
            }
        } catch (Throwable ignored) {
        }
        if (!AN) return;
        try {
            int A = B.A, D = B.D;

            Map<Long, BlockState> geschossweise = new HashMap<>();
            // packed world x/z -> packed local grid coordinates
            Map<Long, Long> schachtweise = new HashMap<>();
            Set<Long> schuetzbar = new HashSet<>();
            for (int xl = 0; xl < D; xl++) {
                for (int yl = 0; yl < A; yl++) {
                    int wx = B.worldX(yl, xl), wz = B.worldZ(yl, xl);
                    // The shifted x has zero low bits and z is masked to 32 bits, so the XOR acts
                    // as an OR and gives a distinct key for every x/z pair.
                    schachtweise.put(((long) wx << 32) ^ (wz & 0xFFFFFFFFL),
                            ((long) yl << 32) ^ (xl & 0xFFFFFFFFL));
                    // Scans local heights -6 through 29.
                    for (int hl = -6; hl < 30; hl++) {
                        BlockState bs = B.get(yl, hl, xl);
                        if (bs == null || bs.isAir()) continue;
                        long bp = BlockPos.asLong(wx, hl, wz);
                        geschossweise.put(bp, bs);
                        String rid = BuiltInRegistries.BLOCK.getKey(bs.getBlock()).toString();
                        // Positions whose path matches BEHALTEN are collected separately and
                        // passed to ordnen together with the full block map.
                        if (BEHALTEN.matcher(rid.substring(rid.indexOf(':') + 1)).find()) schuetzbar.add(bp);
                    }
                }
            }
            // An all-air grid gives ordnen nothing to work on, so the call is skipped.
            if (geschossweise.isEmpty()) return;
            Map<Long, BlockState> geordnet = B7MoebelOrdnung.ordnen(geschossweise, schuetzbar,
                    bp -> {
                        BlockPos q = BlockPos.of(bp);
                        return q.getY() > 0 && q.getY() < 30
                                && schachtweise.containsKey(((long) q.getX() << 32) ^ (q.getZ() & 0xFFFFFFFFL));
                    },
                    new HashMap<>());

            for (Map.Entry<Long, BlockState> e : geordnet.entrySet()) {
                BlockPos q = BlockPos.of(e.getKey());
                // Results at y 0 and in columns outside the grid are dropped; the rest are written
                // at the unpacked yl/xl.
                if (q.getY() == 0) continue;
                Long gitter = schachtweise.get(((long) q.getX() << 32) ^ (q.getZ() & 0xFFFFFFFFL));
                if (gitter == null) continue;
                B.set((int) (gitter >> 32), q.getY(), (int) gitter.longValue(), e.getValue());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Example with A=50, D=20: len=22, x0=2, x1=23, z1=10, zm=6. Because A>=44, the shop spans
     * sx0=26 to sx1=47 and sz0=2 to sz1=9 beside the strip; narrower grids place it behind it.
     */
    static void tankstelle(V6Bauten B) {
        int A = B.A, D = B.D;
        boolean hat = false;
        for (int i = 0; i < D && !hat; i++) for (int z = 0; z < A && !hat; z++) {
            BlockState s = B.get(z, 2, i);
            if (s != null && BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath().contains("gasstation")) hat = true;
        }
        if (!hat) return;
        int len = Math.min(A - 4, A >= 44 ? 22 : 14), x0 = 2, x1 = x0 + len - 1;
        int z0 = 2, z1 = Math.min(D - 9, 10);
        // Ensures the strip spans at least six rows even when D is small.
        if (z1 - z0 < 5) z1 = z0 + 5;
        int zm = (z0 + z1) / 2;
        int sx0 = A >= 44 ? x1 + 3 : x0;
        int sx1 = A >= 44 ? A - 3 : x1;
        int sz0 = A >= 44 ? z0 : z1 + 2;
        int sz1 = Math.min(D - 2, sz0 + 7);
        // Seeded only from the dimensions, so the same footprint always gets the same layout.
        Random r = new Random((long) A * 31 + D * 17L + len * 7L);
        if (sx1 - sx0 >= 6 && sz1 - sz0 >= 4) {
            int xm = (sx0 + sx1) / 2;
            B.room(sx0 + 1, sz0 + 1, sx1 - 1, sz1 - 1);
            // With the <=0 bound this holds only at x==xm, the column kept clear for the aisle.
            IntPredicate mittelgang = x -> Math.abs(x - xm) <= 0;
            String[] gondel = {"b7_ruins:drinks_cooler", "b7_ruins:store_shelf",
                    "b7_ruins:drinks_cooler", "b7_ruins:vending_machine_snacks", "b7_ruins:store_shelf"};
            int gi = 0;
            for (int x = sx0 + 1; x <= sx1 - 1; x++) {
                // gi advances only when prop succeeds, so refused spots do not skip an item in the
                // cycle.
                if (B.free(x, 1, sz1 - 1) && B.prop(x, 1, sz1 - 1, gondel[gi % gondel.length], 0)) gi++;
            }
            for (int z = sz0 + 2; z <= sz1 - 2; z++) {
                if (B.free(sx0 + 1, 1, z))
                    B.prop(sx0 + 1, 1, z, r.nextInt(3) == 0 ? "b7_ruins:shop_display" : "b7_ruins:store_shelf", 1);
            }
            int zr = (sz0 + sz1) / 2;
            if (sz1 - sz0 >= 5) for (int x = sx0 + 3; x <= sx1 - 4; x++) {
                if (!mittelgang.test(x) && B.free(x, 1, zr))
                    B.prop(x, 1, zr, "b7_ruins:store_shelf", x % 2 == 0 ? 0 : 2);
            }
            if (B.free(sx1 - 3, 1, sz0 + 1) && !mittelgang.test(sx1 - 3))
                B.prop(sx1 - 3, 1, sz0 + 1, "b7_ruins:checkout_counter", 2);
            for (int n = 0; n < 3; n++) {
                // Math.max(1, ...) keeps the nextInt bound positive for narrow shops.
                int x = sx0 + 1 + r.nextInt(Math.max(1, sx1 - sx0 - 1));
                if (B.free(x, 2, sz1 - 1) && B.free(x, 3, sz1 - 1))
                    B.prop(x, 2, sz1 - 1, r.nextBoolean() ? "b7_ruins:poster_soda" : "b7_ruins:poster_notice", 0);
            }
            String[] muell = {"b7_ruins:newspapers_scattered", "b7_ruins:cans_scattered", "b7_ruins:broken_glass",
                    "b7_ruins:papers_scattered", "b7_ruins:litter", "b7_ruins:cardboard_box_open"};
            for (int n = 0; n < 6; n++) {
                int x = sx0 + 1 + r.nextInt(Math.max(1, sx1 - sx0 - 1)), z = sz0 + 1 + r.nextInt(Math.max(1, sz1 - sz0 - 1));
                if ((!mittelgang.test(x) || z > sz0 + 2) && B.free(x, 1, z))
                    B.prop(x, 1, z, muell[r.nextInt(muell.length)], r.nextInt(4));
            }
            // Resets the room set above before yard props are placed outside the shop bounds.
            B.room(null);
            String[] hof = {"b7_ruins:tire_stack", "b7_ruins:oil_drum", "b7_ruins:gas_can",
                    "b7_ruins:tire_stack", "b7_ruins:car_battery", "b7_ruins:oil_drum"};
            int hi = 0;
            for (int z = sz0 + 1; z <= sz1 - 1; z++) {
                if (sx0 - 1 >= 0 && B.free(sx0 - 1, 1, z) && r.nextInt(3) > 0
                        && B.prop(sx0 - 1, 1, z, hof[hi % hof.length], 3)) hi++;
                // The offset of 3 makes the right column start at a different item than the left
                // one.
                if (sx1 + 1 < A && B.free(sx1 + 1, 1, z) && r.nextInt(3) > 0
                        && B.prop(sx1 + 1, 1, z, hof[(hi + 3) % hof.length], 1)) hi++;
            }
            if (B.free(sx1 + 1, 1, sz0 - 1)) B.prop(sx1 + 1, 1, sz0 - 1, "b7_ruins:billboard_soda", 0);
        }
        // For len=22, positions px are 5, 11 and 17; the loop stops once px+2 would pass x1-2.
        int saeulen = len >= 20 ? 3 : 2;
        for (int i = 0; i < saeulen; i++) {
            int px = x0 + 3 + i * 6;
            if (px + 2 > x1 - 2) break;
            if (B.free(px - 1, 1, zm)) B.prop(px - 1, 1, zm, "b7_ruins:trash_can", 0);
            if (B.free(px + 3, 1, zm) && r.nextBoolean())
                B.prop(px + 3, 1, zm, "b7_ruins:gas_can", 0);
        }
    }
}
