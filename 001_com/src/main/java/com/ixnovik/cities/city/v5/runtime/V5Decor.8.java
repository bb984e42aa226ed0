package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.city.v5.V5TownPlan;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;

public final class V5Decor {
    final Map<Integer, BlockState> ground = new HashMap<>();
    final Map<Integer, List<BlockState>> columns = new HashMap<>();
    final int w;
    static final String[] FACINGS = {"north", "east", "south", "west"};

    private void huntingStand(Scene s) {
        BlockState log = mc("spruce_log", "axis", "y");
        BlockState plank = mc("spruce_planks");
        BlockState fence = mc("spruce_fence");
        for (int[] p : new int[][]{{0, 0}, {2, 0}, {0, 2}, {2, 2}}) {
            s.col(p[0], p[1], log, log, log, log, plank, fence, fence, mc("spruce_slab", "type", "bottom"));
        }
        for (int[] p : new int[][]{{1, 0}, {0, 1}, {1, 1}, {2, 1}, {1, 2}}) {
            // Only (1, 2) gets a log post under the platform. The centre (1, 1) and the ladder gap
            // (1, 2) get no fence.
            s.col(p[0], p[1], p[0] == 1 && p[1] == 2 ? log : null, p[0] == 1 && p[1] == 2 ? log : null,
                    p[0] == 1 && p[1] == 2 ? log : null, p[0] == 1 && p[1] == 2 ? log : null, plank,
                    p[0] == 1 && p[1] == 1 ? null : p[0] == 1 && p[1] == 2 ? null : fence,
                    null, mc("spruce_slab", "type", "bottom"));
        }
        // A ladder facing south hangs on the block north of it, here the log column at (1, 2),
        // which has no fence so the climb reaches the platform.
        BlockState ladder = mc("ladder", "facing", s.face("south"));
        s.col(1, 3, ladder, ladder, ladder, ladder, ladder);
        s.col(4, 4, mc("hay_block", "axis", "y"));
        s.col(-2, 3, mc("hay_block", "axis", "x"));
    }

    private void supplyDrop(Scene s) {
        s.disc(4.5, mc("coarse_dirt"), mc("dirt_path"));
        s.prop(0, 0, "woodencrate", "south");
        s.prop(1, 0, "woodencrate", "south");
        s.col(0, 1, b("acrate", "facing", s.face("east")), b("acrate", "facing", s.face("east")));
        s.prop(1, 1, "woodencrate", "north");
        for (int x = -5; x <= 5; x++) {
            for (int z = 2; z <= 5; z++) {
                // |x| + z <= 8 trims the far corners of the 11 by 4 strip. Salt 47 keeps colour
                // apart from the presence test.
                if (Math.abs(x) + z <= 8 && pick(hash(x, z, 41), 4) != 0) {
                    s.col(x, z, mc(pick(hash(x, z, 47), 3) == 0 ? "light_gray_carpet" : "white_carpet"));
                }
            }
        }
        s.prop(-2, -1, "oildrum", "east");
        s.prop(3, -2, "toolbox", "west");
    }

    private void survivorGarden(Scene s) {
        BlockState fence = mc("spruce_fence");
        for (int x = -5; x <= 5; x++) {
            s.col(x, -4, fence);
            s.col(x, 4, fence);
        }
        for (int z = -3; z <= 3; z++) {
            s.col(-5, z, fence);
            if (z != 0) s.col(5, z, fence);
        }
        // The open gate fills the gap left in the east fence at z 0.
        s.col(5, 0, mc("spruce_fence_gate", "facing", s.face("east"), "open", "true"));
        String[] crops = {"sweet_berry_bush", "bush", "pumpkin", "melon", "short_grass", "fern"};
        for (int x : new int[]{-3, 0, 3}) {
            for (int z = -2; z <= 2; z++) {
                s.ground(x, z, mc("coarse_dirt"));
                s.ground(x + 1, z, mc("coarse_dirt"));
                long h = hash(x, z, 51);
                // Crop choice uses h >>> 3, bits apart from the presence test.
                if (pick(h, 3) != 0) s.col(x, z, mc(crops[pick(h >>> 3, crops.length)], "age", "3"));
            }
        }
        s.col(-4, 3, mc("composter"));
        s.col(4, -3, mc("barrel", "facing", "up"));
        s.col(4, -2, mc("cauldron"));
        s.col(-2, 0, fence, fence, mc("carved_pumpkin", "facing", s.face("south")));
    }

    private void pyre(Scene s) {
        s.disc(4.0, mc("black_concrete_powder"), mc("coarse_dirt"), mc("gray_concrete_powder"));
        BlockState x = mc("dark_oak_log", "axis", "x"), z = mc("dark_oak_log", "axis", "z");
        for (int i = -1; i <= 1; i++) {
            for (int k = -1; k <= 1; k++) {
                s.col(i, k, x, z, Math.abs(i) + Math.abs(k) <= 1 ? mc("coal_block") : null);
            }
        }
        s.col(2, 2, mc("bone_block", "axis", "y"));
        // pick(s.h, 16) keeps the skull rotation within 0..15.
        s.col(-2, 3, mc("skeleton_skull", "rotation", String.valueOf(pick(s.h, 16))));
        s.col(3, -2, mc("campfire", "lit", "false"));
        s.prop(-3, -2, "oildrum", "east");
    }

    private void camper(Scene s) {
        // When B7Wracks.camper returns true, nothing below is placed.
        if (B7Wracks.camper(this, s.cx, s.cz, s.turns, s.h)) return;
        s.disc(5.0, mc("gravel"), mc("coarse_dirt"));
        BlockState white = mc("white_concrete"), glass = mc("glass_pane"), blue = mc("light_blue_concrete"),
                black = mc("black_concrete");
        for (int x = -3; x <= 3; x++) {
            for (int z = -1; z <= 1; z++) {
                boolean wall = Math.abs(z) == 1;
                boolean corner = wall && (x == -2 || x == 2);
                // Java's % keeps the sign, but only the test against 0 matters: -2 % 2 is 0, so
                // negative even x still gets glass.
                s.col(x, z, corner ? black : white, wall ? (x % 2 == 0 ? glass : blue) : blue, white);
            }
        }
        BlockState fence = mc("oak_fence"), canvas = mc("white_wool");
        for (int x = -2; x <= 1; x++) {
            boolean supported = x == -2 || x == 1;
            s.col(x, 2, supported ? fence : null, supported ? fence : null, canvas);
        }
        s.prop(-1, 3, "foldingchair", "north");
        s.prop(0, 4, "plasticchair", "north");
        s.col(3, 5, mc("campfire", "lit", "false"));
        s.prop(5, 0, "trashbag_2", "west");
    }

    private void radioPost(Scene s) {
        s.disc(4.5, mc("gravel"), mc("coarse_dirt"));
        BlockState bars = mc("iron_bars");
        s.col(0, 0, bars, bars, bars, bars, bars, bars, bars, bars, mc("lightning_rod"));
        s.col(1, 0, bars, bars, bars);
        s.col(-1, 0, bars, bars, bars);
        BlockState wall = mc("gray_concrete"), cap = mc("smooth_stone_slab", "type", "bottom");
        for (int x = 2; x <= 4; x++) {
            for (int z = 1; z <= 3; z++) {
                // The centre (3, 2) is not an edge, so it only gets the cap.
                boolean edge = x == 2 || x == 4 || z == 1 || z == 3;
                boolean pane = x == 3 && z == 1;
                boolean doorway = x == 3 && z == 3;
                s.col(x, z, edge && !doorway ? wall : null, edge && !doorway ? (pane ? mc("glass_pane") : wall) : null,
                        cap);
            }
        }
        s.prop(-3, 2, "oiltank", "east");
        s.prop(-2, -2, "toolbox", "south");
        s.prop(1, -3, "woodencrate", "north");
    }

    static String lower(V5TownPlan.Side side) {
        // Locale.ROOT keeps the lowercasing the same under every default locale.
        return side.name().toLowerCase(java.util.Locale.ROOT);
    }

    /** The origin and rotation of one scene. */
    private final class Scene {
        final int cx, cz, turns;
        final long h;

        Scene(V5TownPlan.Scene s, int seed) {
            // floor, not a cast alone, so negative coordinates land in the cell that holds them:
            // -0.5 gives -1.
            cx = (int) Math.floor(s.x());
            cz = (int) Math.floor(s.z());
            h = hash(cx, cz, 100 + seed);
            turns = pick(h, 4);
        }

        /**
         * Rotates a scene-local offset by the scene's quarter turns around (cx, cz). With turns 1,
         * local (2, 0) lands on (cx, cz + 2). The default branch covers turns 0.
         */
        int[] at(int x, int z) {
            return switch (turns) {
                case 1 -> new int[]{cx - z, cz + x};
                case 2 -> new int[]{cx - x, cz - z};
                case 3 -> new int[]{cx + z, cz - x};
                default -> new int[]{cx + x, cz + z};
            };
        }

        String face(String f) {
            int i = java.util.Arrays.asList(FACINGS).indexOf(f);
            // The rotation relies on FACINGS being clockwise. Each turn moves a facing one step,
            // the same way at() turns local +x towards world +z. With turns 3, "north" becomes
            // "west". Strings not in FACINGS, such as "up", come back unchanged.
            return i < 0 ? f : FACINGS[(i + turns) % 4];
        }

        void col(int x, int z, BlockState... states) {
            int[] p = at(x, z);
            V5Decor.this.column(p[0], p[1], states);
        }

        void prop(int x, int z, String name, String facing) {
            col(x, z, V5Decor.prop(name, face(facing)));
        }

        /** Places a zcraft decoration at a scene-local spot; false means its footprint did not fit. */
        boolean zc(int x, int z, String name, String facing) {
            String turned = turn(face(facing), facingTurn("zcraft_decorations:" + name));
            BlockState base = V5Zcraft.state(name, turned);
            if (base == null) {
                return false;
            }
            int[] root = at(x, z);
            List<int[]> foot = V5Zcraft.footprint(name, turned);
            // Every footprint cell and the root are checked before anything is written, so a
            // rejected decoration leaves no partial entries.
            for (int[] cell : foot) {
                int fx = root[0] + cell[0], fz = root[1] + cell[1];
                if (!V5Decor.this.open(fx, fz) || V5Decor.this.nearEdge(fx, fz)) {
                    return false;
                }
            }
            if (!V5Decor.this.open(root[0], root[1]) || V5Decor.this.nearEdge(root[0], root[1])) {
                return false;
            }
            for (int[] cell : foot) {
                // Footprint cells are stored as empty lists, keyed x + z * w. The root is written
                // afterwards, so it wins if the footprint also lists (0, 0).
                V5Decor.this.columns.put((root[0] + cell[0]) + (root[1] + cell[1]) * w, List.of());
            }
            V5Decor.this.columns.put(root[0] + root[1] * w, lift(List.of(base)));
            return true;
        }

        /** Places a single-cell zcraft decoration on top of the given base block. */
        boolean zcOn(int x, int z, String name, String facing, BlockState base) {
            String turned = turn(face(facing), facingTurn("zcraft_decorations:" + name));
            BlockState mob = V5Zcraft.state(name, turned);
            if (mob == null || base == null) {
                return false;
            }
            int[] root = at(x, z);
            // Multi-cell decorations are refused here, since only the root column gets base and
            // decoration.
            if (V5Zcraft.footprint(name, turned).size() > 1 || !V5Decor.this.open(root[0], root[1])
                    || V5Decor.this.nearEdge(root[0], root[1])) {
                return false;
            }
            V5Decor.this.columns.put(root[0] + root[1] * w, List.of(base, mob));
            return true;
        }

        void ground(int x, int z, BlockState state) {
            int[] p = at(x, z);
            V5Decor.this.groundAt(p[0], p[1], state, (byte) 13);
        }

        void disc(double radius, BlockState... states) {
            int r = (int) Math.ceil(radius);
            for (int z = -r; z <= r; z++) {
                for (int x = -r; x <= r; x++) {
                    // The disc is symmetric under quarter turns, so rotating through ground()
                    // never changes which cells it covers. Cells where pick(h, 5) is 0 stay bare.
                    // The block choice uses h >>> 4 so it does not repeat that test.
                    if (Math.hypot(x, z) > radius) {
                        continue;
                    }
                    long h = V5Decor.this.hash(cx + x, cz + z, 21);
                    if (V5Decor.this.pick(h, 5) != 0) {
                        ground(x, z, states[V5Decor.this.pick(h >>> 4, states.length)]);
                    }
                }
            }
        }
    }
}
