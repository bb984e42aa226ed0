/*
 * Scans a V6Bauten structure for door blocks and looks at the two cells beside each door, across
 * its facing. A bars-type block (IronBarsBlock) there is replaced by a copy of a nearby full solid
 * block, turning it into a solid post. apply() ignores any other argument type. Any throwable is
 * counted in B7Verbindungen.ERRORS, and each post placed is counted in POSTS.
 */
package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.b7.verbindungen.B7Verbindungen;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class B7VerbTueren {
    private B7VerbTueren() {}

    public static void apply(Object bauten) {
        if (!(bauten instanceof V6Bauten b)) return;
        // A failure stops the scan where it happened, so changes made up to that point remain.
        try { run(b); } catch (Throwable e) { B7Verbindungen.ERRORS.incrementAndGet(); }
    }

    private static boolean pane(BlockState st) {
        Block bl = st == null ? null : st.getBlock();
        return bl instanceof IronBarsBlock;
    }

    private static void run(V6Bauten b) {
        // Layers -6..29 are scanned, and layer 0 is skipped.
        for (int y = -6; y < 30; y++) {
            if (y == 0) continue;
            for (int z = 0; z < b.D; z++) {
                for (int x = 0; x < b.A; x++) {
                    BlockState st = b.get(x, y, z);
                    Block blk = st == null ? null : st.getBlock();
                    if (!(blk instanceof DoorBlock)
                            || !st.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                            || !st.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) continue;
                    Direction facing = st.getValue(BlockStateProperties.HORIZONTAL_FACING);
                    int fi = -1; String fn = facing.getSerializedName();
                    // fi becomes the index whose b.dir name matches the door's facing. A door
                    // whose facing has no match is skipped.
                    for (int dd = 0; dd < 4; dd++) if (fn.equals(b.dir(dd))) { fi = dd; break; }
                    if (fi < 0) continue;
                    // ay is the y of the door's upper half. Both halves are visited, so each half
                    // tries its own posts at its own y.
                    int ay = (st.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER)
                            ? y + 1 : y;
                    // The indices one step either way around the ring of four from fi give the
                    // door's two sides.
                    for (int o : new int[]{ (fi + 1) % 4, (fi + 3) % 4 })
                        post(b, x, y, z, fi, o, ay);
                }
            }
        }
    }

    private static void post(V6Bauten b, int x, int y, int z, int fi, int o, int ay) {
        // r is the step sideways from the door, and s is the step along the door's facing.
        int rdx = V6Bauten.DA[o], rdz = V6Bauten.DD[o], sdx = V6Bauten.DA[fi], sdz = V6Bauten.DD[fi];
        int px = x + rdx, pz = z + rdz;
        if (!pane(b.get(px, y, pz))) return;
        BlockState outer = b.get(px + rdx, y, pz + rdz);
        boolean mauer = pane(outer) || V6Bauten.solidFull(outer);
        boolean palisade = pane(b.get(px + sdx, y, pz + sdz)) || pane(b.get(px - sdx, y, pz - sdz));
        // A pane that continues along the facing axis, with no pane or solid block farther out, is
        // left alone.
        if (!mauer && palisade) return;
        // Querung bis zum ersten ganzen Block
        BlockState anker = null; int cx = px, cz = pz, gaps = 0;
        // The walk goes outward past at most 12 panes and stops at the first other block. Only a
        // full solid block there becomes the anchor.
        while (gaps < 12) {
            cx += rdx; cz += rdz;
            BlockState cur = b.get(cx, y, cz);
            if (pane(cur)) { gaps++; continue; }
            if (V6Bauten.solidFull(cur)) anker = cur;
            break;
        }
        // Fallbacks in order: the block above the door's top half, then up to three blocks above
        // the pane, then the block under the pane.
        if (anker == null) {
            BlockState dach = b.get(x, ay + 1, z);
            if (V6Bauten.solidFull(dach)) anker = dach;
        }
        for (int h = y + 1; anker == null && h <= y + 3; h++) {
            BlockState cur = b.get(px, h, pz);
            if (pane(cur)) continue;
            if (V6Bauten.solidFull(cur)) anker = cur;
            break;
        }
        if (anker == null) { BlockState gr = b.get(px, y - 1, pz); if (V6Bauten.solidFull(gr)) anker = gr; }
        if (anker == null) return;
        // The pane takes the anchor's exact block state, so the post matches the surrounding
        // material.
        b.set(px, y, pz, anker);
        B7Verbindungen.POSTS.incrementAndGet();
    }
}
