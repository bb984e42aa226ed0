package com.ixnovik.cities.city.v5.runtime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class V5SewerWriter {

    private final int groundY;

    final int w;

    final int h;

    public record Room(boolean lower, String kind, int x0, int z0, int w, int d) {}

    public final class Level {
        final Map<Integer, BlockState[]> props = new HashMap<>();
        final byte[] kind, style, height;
        final boolean[] channel;
        final int floorY;
        final Set<Integer> hiddenDoors = new HashSet<>(), keep = new HashSet<>(), reserved = new HashSet<>();
        final Map<Integer, int[]> soft = new HashMap<>();
        final Set<Integer> softFull = new HashSet<>(), flat = new HashSet<>();
        final Set<Integer> overlay = new HashSet<>();
        final Set<Integer> owned = new HashSet<>();
        final Set<Long> thin = new HashSet<>();
        final Set<Long> exitLights = new HashSet<>();
        final Map<Long, long[]> machines = new HashMap<>();

        Level(int fy) {
            floorY = fy;
            int n = w * h;
            kind = new byte[n];
            channel = new boolean[n];
            height = new byte[n];
            style = new byte[n];
        }

        /**
         * Cell c must not lie on the outer row or column, since its four neighbours are read
         * without bounds checks.
         */
        boolean byWall(int c) {
            return kind[c - 1] == 2 || kind[c + 1] == 2 || kind[c - w] == 2 || kind[c + w] == 2;
        }

        public int floorY() { return floorY; }

        public byte cellKind(int x, int z) {
            // Cell index is x + z * w, so with w = 16 cell (3, 2) is 35. Out-of-grid coordinates
            // read as kind 0, and every accessor below relies on that.
            return (x < 0 || z < 0 || x >= w || z >= h) ? 0 : kind[x + z * w];
        }

        /**
         * Returns true when no machines exist. Slot numbers must stay below 16 for the packing to
         * decode, e.g. cell 35 slot 3 packs to 563.
         */
        public boolean machinesWhole() {
            // each packed entry is cell * 16 + prop slot
            for (long[] cells : machines.values()) for (long packed : cells) {
                int c = (int) (packed / 16), off = (int) (packed % 16);
                BlockState[] coats = props.get(c);
                if (coats == null || off >= coats.length || coats[off] == null
                        || coats[off].isAir()) return false;
            }
            return true;
        }

        public int machineCells() { return machines.size(); }

        public boolean isChannel(int x, int z) {
            return cellKind(x, z) == 1 && channel[x + z * w];
        }

        public int cellHeight(int x, int z) {
            return cellKind(x, z) == 0 ? 0 : height[x + z * w];
        }

        public byte cellStyle(int x, int z) {
            return cellKind(x, z) == 0 ? -1 : style[x + z * w];
        }

        public boolean isHiddenDoor(int x, int z) {
            return cellKind(x, z) != 0 && hiddenDoors.contains(x + z * w);
        }

        public BlockState[] propsAt(int x, int z) {
            return cellKind(x, z) == 0 ? null : props.get(x + z * w);
        }
        public boolean walkable(int x, int z) {
            return cellKind(x, z) == 1 && !blocked(this, x + z * w, false);
        }

        /**
         * The first wall found wins, checked west, east, then north. With only a southern wall or
         * no wall at all, the result is "north".
         */
        String awayFromWall(int c) {
            if (kind[c - 1] == 2) return "east";
            if (kind[c + 1] == 2) return "west";
            return kind[c - w] == 2 ? "south" : "north";
        }
    }

    record Chamber(String kind, int x0, int z0, int w, int d) {}

    private int stairTop(int[] sp, int t, int b) {
        boolean atodd = (sp[6] == 1);
        // Each step t sits one block below the previous, e.g. sp[5] = 40 and t = 3 gives par 38.
        int par = sp[5] - (t - 1);
        boolean landing = Math.abs(b) == 2;
        boolean breach = atodd && par + 3 >= groundY;
        boolean rails = atodd && (landing ? t <= 5 : t == 5);
        // Railed cells stop at groundY + 1. A breach reaches at least groundY + 2. All other cells
        // end at par + 4.
        return rails ? groundY + 1 : breach ? Math.max(groundY + 2, par + 3) : par + 4;
    }

    public BlockState stairBlock(int[] sp, int t, int b, int y) {
        int ddx = sp[2], ddz = sp[3], dw = sp[4], dep = sp[5];
        boolean rand = (sp[6] == 1);
        int par = dep - (t - 1);
        boolean breach = rand && par + 3 >= groundY;
        boolean landing = Math.abs(b) == 2;
        String face = ddx > 0 ? "west" : (ddx < 0) ? "east" : (ddz > 0) ? "north" : "south";
        int top = stairTop(sp, t, b);
        if (y < par - 1 || y > top) return null;
        // Railings are tested before the landing branch, so they override landing columns.
        if (y == groundY + 1 && rand && (landing ? t <= 5 : t == 5)) return railing(sp, t, b);
        if (landing) {
            if (breach && y > groundY) return null;
            return (y == par + 2 && (t == 1 || t == dw))
                ? V5Decor.mc("verdant_froglight", "axis", "y")
                : V5Decor.mc("stone_bricks");
        }
        if (y == par - 1) return V5Decor.mc("stone_bricks");
        if (y == par) return V5Decor.mc("stone_brick_stairs",
            "facing", face, "half", "bottom", "shape", "straight");
        // par + 1 to par + 3 stays open as headroom. Above a breach everything is open.
        if (y <= par + 3 || breach) return Blocks.AIR.defaultBlockState();
        // A lamp goes only on the centre column at t = 2, 6, 10 and so on.
        if (b != 0 || y != par + 4 || t % 4 != 2)
            return V5Decor.mc("stone_bricks");
        return V5Decor.mc("ochre_froglight", "axis", "y");
    }

    private static BlockState railing(int[] sp, int t, int b) {
        int ddx = sp[2], ddz = sp[3], px = Math.abs(ddz), pz = Math.abs(ddx);
        boolean n = false, s = false, e = false, wst = false;
        // A bar side connects toward each neighbour that is itself a railed step.
        for (int[] q : new int[][]{ {t + 1, b, ddx, ddz}, {t - 1, b, -ddx, -ddz},
                {t, b + 1, px, pz}, {t, b - 1, -px, -pz} }) {
            boolean step = q[0] >= 1 && q[0] <= 5
                && (Math.abs(q[1]) == 2 || (q[0] == 5 && Math.abs(q[1]) <= 2));
            if (!step) continue;
            if (q[3] < 0) n = true;
            if (q[3] > 0) s = true;
            if (q[2] > 0) e = true;
            if (q[2] < 0) wst = true;
        }
        return V5Decor.mc("iron_bars", "north", Boolean.toString(n),
            "south", Boolean.toString(s), "east", Boolean.toString(e), "west", Boolean.toString(wst));
    }

    private static boolean stairPart(BlockState b) {
        return b.is(Blocks.STONE_BRICK_STAIRS) || b.is(Blocks.IRON_BARS)
            || b.is(Blocks.LANTERN)
            || b.is(Blocks.VERDANT_FROGLIGHT) || b.is(Blocks.OCHRE_FROGLIGHT);
    }
}
