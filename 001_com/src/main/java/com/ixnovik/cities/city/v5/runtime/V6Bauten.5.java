package com.ixnovik.cities.city.v5.runtime;
import com.ixnovik.cities.city.v5.V5TownPlan;
import net.minecraft.world.level.block.state.BlockState;

final class V6Bauten {
    private final V5TownPlan.Filler filler;
    final int A;
    final int D;
    private final boolean[] used;
    private final byte[] tag;
    private final Pal pal;
    private int salt;
    private int[] room;

    private boolean layTimed() {
        switch (filler.kind()) {
            case "altbau" -> new V6Haus(this, V6Haus.Style.ALTBAU).build();
            case "stadthaus" -> new V6Haus(this, V6Haus.Style.STADT).build();
            case "wohnhaus" -> new V6Haus(this, V6Haus.Style.WOHN).build();
            case "siedlungshaus" -> new V6Haus(this, V6Haus.Style.SIEDLUNG).build();
            case "kiosk" -> kiosk(false);
            case "imbiss" -> kiosk(true);
            case "garagen" -> garages();
            case "werkstatt" -> workshop();
            case "tankstelle" -> fuel();
            case "trafo" -> transformer();
            case "laube" -> allotment();
            case "ruine" -> ruin();
            case "bauluecke" -> new V6Baustelle(this, false).build();
            case "baustelle" -> new V6Baustelle(this, true).build();
            case "hinterhof" -> backyard();
            case "biergarten" -> beerGarden();
            case "notlager" -> new V6Hoefe(this).camp();
            case "checkpoint" -> checkpoint();
            case "autowracks" -> wrecks();
            case "grillplatz" -> grillPlace();
            case "garagenhof" -> garageCourt();
            case "spielplatz" -> {
                // A playground needs a swing seat; without one the plot is rejected before
                // anything is built.
                if (leisure("swing_seat", "facing", "north") == null) return false;
                playground();
            }
            case "gewaechshaus" -> greenhouses();
            case "huehnerhof" -> new V6Hoefe(this).henYard();
            case "bolzplatz" -> kickPitch();
            case "schuttplatz" -> rubbleYard();
            case "containerlager" -> containers();
            case "holzlager" -> timberYard();
            case "wasserstelle" -> waterPoint();
            case "wagenburg" -> new V6Hoefe(this).wagonFort();
            case "gedenkstaette" -> memorial();
            case "bauernhof" -> new V6Hoefe(this).farmyard();
            case "zeltplatz" -> new V6Hoefe(this).tentPlace();
            // An unknown kind returns false without running decay or commit.
            default -> { return false; }
        }
        decay();
        sofaShapes();
        // The result of commit is the result of the whole lay.
        return commit();
    }

    /**
     * Only the low 32 bits of the seed become the salt.
     */
    void shed(int x, int z, int w, int d, long seed) {
        salt = (int) seed;
        shed(x, z, w, d);
    }

    private void shed(int x, int z, int w, int d) {
        int x2 = x + w - 1;
        int z2 = z + d - 1;
        // The shed goes all-or-nothing: if any footprint cell at y=1 is taken, it returns before
        // placing a block.
        for (int ix = x; ix <= x2; ix++)
            for (int iz = z; iz <= z2; iz++)
                if (!free(ix, 1, iz)) return;
        BlockState state = b(pal.floorBlock());
        for (int y = 1; y <= 3; y++)
            for (int ix = x; ix <= x2; ix++)
                for (int iz = z; iz <= z2; iz++)
                    if (ix == x || ix == x2 || iz == z || iz == z2) set(ix, y, iz, state);
        for (int ix = x; ix <= x2; ix++)
            for (int iz = z; iz <= z2; iz++)
                set(ix, 4, iz, slab(pal.floorSlab(), false));
        door(x + 1, 1, z, pal.door(), 0, chance(0.4, 95), false);
        groundBox(x, z, x2, z2, b("coarse_dirt"));
    }

    /**
     * Walls are a hollow ring h high; the roof at h+1 covers the whole footprint.
     */
    private void box(int x, int z, int x2, int z2, int h, BlockState wall, BlockState roof) {
        for (int y = 1; y <= h; y++)
            for (int ix = x; ix <= x2; ix++)
                for (int iz = z; iz <= z2; iz++)
                    if (ix == x || ix == x2 || iz == z || iz == z2) set(ix, y, iz, wall);
        for (int ix = x; ix <= x2; ix++)
            for (int iz = z; iz <= z2; iz++)
                set(ix, h + 1, iz, roof);
    }

    private void kiosk(boolean imbiss) {
        // With A=16 a snack stand is 10 wide at x=2, and a kiosk is 7 wide and centred at
        // x=(16-7)/2=4.
        int w = imbiss ? Math.min(A - 6, 11) : Math.min(A - 6, 7);
        int d = Math.min(D - 7, imbiss ? 6 : 5);
        int x = imbiss ? 2 : (A - w) / 2;
        int z = 4;
        int x2 = x + w - 1, z2 = z + d - 1;
        var wallBlock = b(pick(new String[]{"white_concrete", "light_gray_concrete",
                "yellow_terracotta", "spruce_planks", "red_terracotta", "cyan_terracotta",
                "white_terracotta"}, 100));
        groundBox(0, 0, A - 1, D - 1, b(pick(
                new String[]{"stone_bricks", "polished_andesite", "smooth_stone", "bricks"}, 101)));
        groundBox(x, z, x2, z2, b("smooth_stone"));
        // Three-high walls put the roof at y=4, the layer the awning also uses.
        box(x, z, x2, z2, 3, wallBlock, slab("smooth_stone_slab", false));
        // serving counter band along the front wall with the cash register on top
        String tone = pick(new String[]{"white", "light_gray", "oak", "spruce"}, 106);
        for (int ix = x + 1; ix < x2; ix++) {
            clear(ix, 2, z); // serving window in the front wall
            var drawer = V6Moebel.rf() ? b("refurbished_furniture:" + tone + "_kitchen_drawer",
                    "facing", dir(0), "open", "false") : null;
            set(ix, 1, z + 1, drawer != null ? drawer : slab("smooth_stone_slab", true));
        }
        door(x2, 1, z + 2, "spruce_door", 1, false, false);
        // awning
        String awning = pick(new String[]{"red_concrete", "blue_concrete", "green_concrete",
                "orange_concrete", "yellow_concrete"}, 103);
        // The awning runs one block past each side wall, covers the two rows in front, and
        // replaces the roof row over the front wall with the awning colour.
        for (int ix = x - 1; ix <= x2 + 1; ix++) {
            for (int iz = z - 2; iz < z; iz++)
                set(ix, 4, iz, b(iz == z - 2 ? awning : "white_wool"));
            set(ix, 4, z, b(awning));
        }
        // interior stock
        room(x + 1, z + 1, x2 - 1, z2 - 1);
        prop(x + 1, 1, z2 - 1, "fridge_2", 0);
        prop(x + 2, 1, z2 - 1, "goodsshelves_2", 0);
        prop(x2 - 1, 1, z2 - 1, "goodsshelves_3", 0);
        if (imbiss) {
            prop(x + 3, 1, z2 - 1, "zcraft_decorations:kao_xiang", 0);
            prop(x + 4, 1, z2 - 1, "zcraft_decorations:chu_gui_3", 0);
            prop(x + 5, 1, z2 - 1, "grill", 0);
            prop(x2 - 2, 1, z2 - 1, "fridge", 0);
        }
        // Only the stock between room(...) and room(null) is placed with the room set; the
        // register and the outdoor props come after.
        room(null);
        // cash register on the counter
        prop(x + 2, 2, z + 1, "cashregister", 2);
        // terrace: tables and plastic chairs facing out
        for (int n = 0; n < (imbiss ? 3 : 2); n++) {
            int tx = (imbiss ? x : 1) + 1 + n * 3;
            // Stops before the chair at tx+1 would leave the plot.
            if (tx + 1 >= A) break;
            prop(tx, 1, 1, "table", 0);
            prop(tx + 1, 1, 1, "plasticchair", 3);
            if (chance(0.6, 104, n)) prop(tx, 1, 2, "plasticchair", 0);
        }
        if (imbiss) {
            // picnic benches and a bin beside the stand
            int px = x2 + 4;
            if (px + 2 < A) prop(px, 1, 4, "picnic_bench", 0);
            // The second bench at z=9 needs at least 13 rows of depth.
            if (px + 2 < A && D >= 13) prop(px, 1, 9, "picnic_bench", 0);
            if (x2 + 2 < A) prop(x2 + 2, 1, 2, "zcraft_decorations:sfz_lajitong", 0);
        }
        // props
        prop(Math.max(0, x - 2), 1, z + 1, "trashcan", 0);
        // Clamped so the props stay inside the plot when the stand nearly fills it.
        prop(Math.min(A - 1, x2 + 2), 1, z, "vendingmachine", 0);
        prop(Math.max(0, x - 1), 1, z - 1, "zcraft_decorations:newspaper_3", 0);
        // menu board by the window
        int fx = Math.max(0, x - 3);
        if (free(fx, 1, z + 3)) {
            set(fx, 1, z + 3, b("dark_oak_fence"));
            set(fx, 2, z + 3, b("black_concrete"));
        }
        // hedge along the back edge
        for (int ix = 0; ix < A; ix++)
            if (free(ix, 1, D - 1)) set(ix, 1, D - 1, b("oak_leaves", "persistent", "true"));
        decal(x, 2, z - 1, 0, "poster", 105);
        V6Schilder.kiosk(this, imbiss, x, x2, z, z2);
    }

    /** One roll-up garage door segment: top block plus, when closed, the blocks below it; an iron trapdoor if the door block is missing. */
    void garageDoor(int x, int z, int y, int side, boolean open, String colour, int trapSide) {
        String doorName = "mcwdoors:garage_" + colour + "_door";
        String facing = dir(side + 1);
        var top = b(doorName, "facing", facing, "part", "top", "open",
                open ? "true" : "false", "powered", "false");
        // The trapdoor stands in for a missing door block; no lower parts follow it.
        if (top == null) {
            set(x, y, z, b("iron_trapdoor", "facing", dir(trapSide), "half", "top", "open", "false"));
            return;
        }
        set(x, y, z, top);
        if (!open) {
            var lower = b(doorName, "facing", facing, "part", "middle", "open", "false",
                    "powered", "false");
            // The lower parts fill every block from y=1 up to just below the top, so a top at y=3
            // closes y=1 and y=2.
            for (int yy = 1; yy < y; yy++) set(x, yy, z, lower);
        }
    }

    private String garageColour(long... seeds) {
        return pick(new String[]{"white", "gray", "silver", "gray", "black", "white"}, seeds);
    }

    private void garages() {
        // At least one bay, even when the plot is narrower than a bay.
        int count = Math.max(1, (A - 2) / 5);
        int depth = Math.min(D - 4, 7);
        // Neighbouring bays share a wall column (x1 of one is x0 of the next), so the row spans
        // count*5+1 blocks and is centred. With A=16: count=2, span 11, firstX=2.
        int firstX = (A - count * 5 - 1) / 2;
        int z0 = 3;
        var wall = b(pick(new String[]{"light_gray_concrete", "bricks", "stone_bricks",
                "gray_concrete", "white_terracotta"}, 110));
        groundBox(0, 0, A - 1, z0 - 1, b("gray_concrete")); // shared apron
        for (int n = 0; n < count; n++) {
            int x0 = firstX + n * 5, x1 = x0 + 5;
            // side and back walls
            for (int y = 1; y <= 3; y++)
                for (int iz = z0; iz < z0 + depth; iz++)
                    for (int ix = x0; ix <= x1; ix++)
                        if (ix == x0 || ix == x1 || iz == z0 + depth - 1) set(ix, y, iz, wall);
            groundBox(x0 + 1, z0, x1 - 1, z0 + depth - 2, b("gray_concrete"));
            boolean open = chance(0.45, 111, n);
            String colour = garageColour(113, n);
            // roll-up door across the front, each bay its own colour
            for (int ix = x0 + 1; ix < x1; ix++)
                garageDoor(ix, z0, 3, 2, open, colour, 2);
            // parked car in open bays and in some closed ones
            if (open || chance(0.6, 114, n)) {
                // The tyre goes one block in front of the car spot, and only when the car could
                // not be placed; the fuel can below is placed either way.
                if (!prop(x0 + 2, 1, z0 + 3, pick(new String[]{
                        "discardbluecar_1", "discardredcar_1", "discardgreencar_1",
                        "discardwhitecar_1", "discardgreycar_1"}, 112, n), 0))
                    prop(x0 + 2, 1, z0 + 2, "zcraft_decorations:luntai_1", 0); // wheels stand in for the hulk
                prop(x0 + 4, 1, z0 + depth - 2, "zcraft_decorations:sfz_youtong", 0);
            }
            // flat roof
            for (int ix = x0; ix <= x1; ix++)
                for (int iz = z0; iz < z0 + depth; iz++)
                    set(ix, 4, iz, slab("smooth_stone_slab", false));
        }
    }

    /** Workshop with vehicle bays, oil drums and a tool wall. */
    private void workshop() {
        // The 11 and 9 minimums win over A-4 and D-6 on small plots, so the hall can then be wider
        // than those limits.
        int w = Math.max(11, Math.min(A - 4, (int) (A * 0.6)));
        int d = Math.max(9, Math.min(D - 6, (int) (D * 0.6)));
        // The hall is right-aligned: x1 = A-2 and x0 = A-w-1 give exactly w columns and leave the
        // edge column x = A-1 for the fence. With A=30 and D=20: w=18, x0=11, x1=28; d=12, z1=18,
        // z0=7.
        int x0 = A - w - 1, x1 = A - 2, z1 = D - 2, z0 = z1 - d + 1;
        var wall = b(pick(new String[]{"bricks", "light_gray_concrete", "stone_bricks",
                "cyan_terracotta", "gray_concrete"}, 120));
        var inner = b(pick(new String[]{"light_gray_concrete", "white_concrete", "iron_block"}, 121));
        groundBox(0, 0, A - 1, D - 1, b("gray_concrete"));
        for (int y = 1; y <= 5; y++)
            for (int ix = x0; ix <= x1; ix++)
                for (int iz = z0; iz <= z1; iz++)
                    if (ix == x0 || ix == x1 || iz == z0 || iz == z1)
                        set(ix, y, iz, y <= 2 ? wall : inner);
        for (int ix = x0; ix <= x1; ix++)
            for (int iz = z0; iz <= z1; iz++)
                set(ix, 6, iz, slab("smooth_stone_slab", false));
        // ceiling beams
        var deepslate = b("polished_deepslate");
        int pitStart = x0 + 5;
        // Beams run every five blocks from x0+5 and stop before x1-1.
        for (int ix = pitStart; ix < x1 - 1; ix += 5)
            for (int iz = z0 + 1; iz < z1; iz++)
                set(ix, 5, iz, deepslate);
        // support pillars in deep halls
        if (d > 14) {
            int zMid = (z0 + z1) / 2;
            for (int ix : new int[]{x0 + w / 3, x0 + 2 * w / 3})
                for (int y = 1; y <= 5; y++)
                    set(ix, y, zMid, b("polished_deepslate_wall"));
        }
        // open vehicle gate, four blocks wide
        int doorX = x0 + 2;
        String colour = garageColour(123);
        for (int ix = doorX; ix < doorX + 4; ix++) {
            for (int y = 1; y <= 3; y++) clear(ix, y, z0);
            // Tagging the cleared gate cells with 1 marks the opening.
            tag(ix, 1, z0, (byte) 1);
            // The door top sits at y=4 above the cleared three-high opening; because it is open,
            // no lower parts are filled in.
            garageDoor(ix, z0, 4, 2, true, colour, 2);
        }
        door(x1 - 2, 1, z0, "spruce_door", 0, false, true); // office door
        // windows in the side walls
        for (int iz = z0 + 2; iz < z1 - 1; iz += 2) {
            set(x0, 4, iz, b("glass_pane"));
            set(x1, 4, iz, b("glass_pane"));
        }
        room(x0 + 1, z0 + 1, x1 - 1, z1 - 1);
        // The vehicle is placed while the room is set, so it sits just inside the gate.
        prop(doorX + 1, 1, z0 + 3, pick(new String[]{"discardgreypickuptruck",
                "discardwhitecar_2", "discardbluecar_2"}, 122), 0);
        prop(x1 - 2, 1, z1 - 1, "zcraft_decorations:gong_zuo_tai_8", 0); // workbench
        prop(x1 - 1, 1, z0 + 2, "zcraft_decorations:sfz_huojia", 3);
        prop(x1 - 1, 1, z0 + 4, "toolbox", 3);
        prop(x1 - 1, 1, z0 + 5, "zcraft_decorations:sfz_daxinggongjuxiang", 3);
        // locker area and a bench
        prop(x0 + 1, 1, z1 - 1, "lockers", 0);
        prop(x0 + 2, 1, z1 - 1, "lockers_2", 0);
        if (free(x0 + 3, 1, z1 - 1)) set(x0 + 3, 1, z1 - 1, b("crafting_table"));
        if (free(x0 + 4, 1, z1 - 1)) set(x0 + 4, 1, z1 - 1, b("chipped_anvil", "facing", dir(1)));
        // oil store
        prop(x0 + 1, 1, z0 + 1, "oildrum", 1);
        prop(x0 + 1, 1, z0 + 2, "zcraft_decorations:sfz_youtong", 1);
        // office corner: desk + chair against the back wall
        if (prop(x1 - 4, 1, z1 - 1, "desk_2", 0))
            prop(x1 - 4, 1, z1 - 2, "office_chair", 2);
        room(null);
        // ceiling work light
        int cx = (x0 + x1) / 2, cz = (z0 + z1) / 2;
        set(cx, get(cx, 5, cz) == null ? 5 : 4, cz, b("lantern", "hanging", "true"));
        // perimeter fence + gate towards the road
        var bars = b("iron_bars");
        for (int ix = 0; ix < A; ix++)
            if (ix < 2 || ix > 6) for (int y = 1; y <= 2; y++) if (free(ix, y, 0)) set(ix, y, 0, bars);
        for (int iz = 1; iz < D; iz++)
            for (int y = 1; y <= 2; y++) {
                if (free(0, y, iz)) set(0, y, iz, bars);
                if (free(A - 1, y, iz)) set(A - 1, y, iz, bars);
            }
        for (int ix = 0; ix < A; ix++)
            for (int y = 1; y <= 2; y++) if (free(ix, y, D - 1)) set(ix, y, D - 1, bars);
        // vehicles and clutter in the yard
        String[] ss = {"discardgreypickuptruck", "discardredpickuptruck", "discardbluepickuptruck",
                "discardwhitecar_2", "discardgreencar_2", "discardwhitevan_2", "discardgreenjeep_2"};
        int placed = 0;
        // Grid vehicles stay left of the hall (bx+2 < x0-1), at most four. The front strip then
        // adds up to six in total, and only when there is room before the hall (z0 >= 5).
        for (int bx = 3; bx + 2 < x0 - 1 && placed < 4; bx += 4)
            for (int bz = 4; bz + 2 < D - 1 && placed < 4; bz += 5)
                if (prop(bx, 1, bz, ss[rnd(ss.length, bx, bz, 123)], rnd(4, bx, bz, 124))) placed++;
        for (int ix = x0; ix <= x1 && placed < 6; ix += 4)
            if (z0 >= 5 && prop(ix + 1, 1, 2, ss[rnd(ss.length, ix, 125)], 1)) placed++;
        for (int n = 0; n < 8; n++) {
            // Math.max keeps the rnd bound at one or more on very narrow plots; positions fall in
            // 1..A-2 and 1..D-2.
            int px = 1 + rnd(Math.max(1, A - 2), 126, n), pz = 1 + rnd(Math.max(1, D - 2), 127, n);
            if (free(px, 1, pz) && !used(px, pz))
                prop(px, 1, pz, pick(new String[]{"zcraft_decorations:luntai_1", "oildrum",
                        "zcraft_decorations:sfz_youtong", "woodenpallets", "zcraft_decorations:sfz_zawudui",
                        "gastank"}, 128, n), rnd(4, 129, n));
        }
        // The tyre stack needs both blocks free, so it never ends up half-built.
        if (free(1, 1, 1) && free(1, 2, 1)) { prop(1, 1, 1, "zcraft_decorations:luntai_1", 0); prop(1, 2, 1, "zcraft_decorations:luntai_1", 1); }
        decal(x0 - 1, 2, z0 + 2, 3, "graffiti", 130);
        V6Schilder.workshop(this, x0, x1, z0, z1, doorX);
    }

}
