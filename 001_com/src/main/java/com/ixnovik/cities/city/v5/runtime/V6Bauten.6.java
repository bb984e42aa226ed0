package com.ixnovik.cities.city.v5.runtime;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Sonderbauten einer Parzelle: Tankstelle, Umspannwerk, Schrebergarten,
 * Ruine, Hinterhof und Biergarten.
 */
final class V6Bauten {

    final int A;
    final int D;
    private final boolean[] used;
    private final boolean[] wild;
    private final Pal pal;
    private int[] room;

    // ---- stadteigene Bauten ----

    private void fuel() {
        // Betonhof, Zapfsäulen unter einem Dach, Shop daneben oder dahinter.
        groundBox(0, 0, A - 1, D - 1, b("gray_concrete"));
        // Roof width is capped at 22 on plots with A of 44 or more and at 14 otherwise, and never
        // exceeds A - 4. A = 48 gives 22; A = 16 gives 12.
        int canopyW = Math.min(A - 4, A >= 44 ? 22 : 14);
        int canopyX0 = 2;
        int canopyX1 = canopyX0 + canopyW - 1;
        int canopyZ0 = 2;
        // The roof reaches z = 10 at most. On shallow plots the next line still forces six rows (z
        // 2 to 7), even if that runs past D - 9.
        int canopyZ1 = Math.min(D - 9, 10);
        if (canopyZ1 - canopyZ0 < 5) canopyZ1 = canopyZ0 + 5;

        String corner = pick(new String[] {
            "red_concrete", "green_concrete", "blue_concrete",
            "yellow_concrete", "orange_concrete"}, 130);
        // Dachstützen aus Steinziegelmauer, vorn und hinten je Reihe.
        ArrayList<Integer> xs = new ArrayList<>(List.of(canopyX0 + 1));
        // Posts start at canopyX0 + 1 and end at canopyX1 - 1. Inner posts go at sx + 4, which
        // puts them in the gaps between the pump islands at canopyX0 + 3 + 6s. With canopyW = 22
        // (canopyX1 = 23), the posts stand at x = 3, 9, 15 and 22, and the islands cover x 5–7,
        // 11–13 and 17–19.
        for (int sx = canopyX0 + 3; sx + 2 <= canopyX1 - 2; sx += 6) {
            if (sx + 4 < canopyX1 - 3) xs.add(sx + 4);
        }
        xs.add(canopyX1 - 1);
        for (int x : xs) {
            for (int z : new int[] {canopyZ0 + 1, canopyZ1 - 1}) {
                for (int y = 1; y <= 4; y++) set(x, y, z, b("stone_brick_wall"));
            }
        }
        // Dach: Rand in Akzentfarbe, die Mitte weiss.
        for (int x = canopyX0; x <= canopyX1; x++) {
            for (int z = canopyZ0; z <= canopyZ1; z++) {
                boolean edge = x == canopyX0 || x == canopyX1
                    || z == canopyZ0 || z == canopyZ1;
                set(x, 5, z, edge ? b(corner) : b("white_concrete"));
            }
        }
        // Zapfsäulen auf Inseln in der Mitte unter dem Dach.
        int padZ = (canopyZ0 + canopyZ1) / 2;
        // There are three islands only when the roof is at least 20 wide. The break drops any
        // island whose right end would come within two blocks of the roof edge.
        for (int s = 0; s < (canopyW >= 20 ? 3 : 2); s++) {
            int px = canopyX0 + 3 + s * 6;
            if (px + 2 > canopyX1 - 2) break;
            for (int x = px; x <= px + 2; x++) {
                set(x, 1, padZ, x == px + 1 ? b("smooth_stone")
                    : slab("smooth_stone_slab", false));
            }
            prop(px + 1, 2, padZ, "gasstation", 0);
            if (chance(0.5, 131, s)) {
                prop(px + 1, 1, padZ + 2, pick(new String[] {
                    "discardredcar_2", "discardwhitecar_2",
                    "discardgreenjeep_2", "discardwhitestationwagon"}, 132, s), 1);
            }
        }
        // Shop-Block: auf breiter Parzelle neben dem Dach, sonst dahinter.
        int shopX0 = A >= 44 ? canopyX1 + 3 : canopyX0;
        // From A = 44 the shop sits three blocks right of the roof and spans to A - 3. Below that
        // it sits two rows behind the roof, with the roof's x range. A = 48 gives x 26 to 45.
        int shopX1 = A >= 44 ? A - 3 : canopyX1;
        int shopZ0 = A >= 44 ? canopyZ0 : canopyZ1 + 2;
        int shopZ1 = Math.min(D - 2, shopZ0 + 7);
        // A shop under 7 wide or 5 deep is skipped entirely. The sign call below repeats this test
        // to pass -1, so both must change together.
        if (shopX1 - shopX0 >= 6 && shopZ1 - shopZ0 >= 4) {
            box(shopX0, shopZ0, shopX1, shopZ1, 3,
                b("white_concrete"), slab("smooth_stone_slab", false));
            for (int x = shopX0; x <= shopX1; x++)
                set(x, 3, shopZ0, b(corner));
            int doorX = (shopX0 + shopX1) / 2;
            for (int x = shopX0 + 1; x < shopX1; x++)
                if (x != doorX) set(x, 2, shopZ0, b("glass_pane"));
            door(doorX, 1, shopZ0, "iron_door", 0, true, false);
            groundBox(shopX0, shopZ0, shopX1, shopZ1, b("smooth_stone"));
            room(shopX0 + 1, shopZ0 + 1, shopX1 - 1, shopZ1 - 1);
            prop(shopX0 + 1, 1, shopZ1 - 1, "fridge_2", 0);
            prop(shopX0 + 2, 1, shopZ1 - 1, "insulationcabinet", 0);
            prop(shopX0 + 4, 1, shopZ1 - 1, "goodsshelves_2", 0);
            prop(shopX0 + 1, 1, shopZ0 + 3, "goodsshelves_4", 1);
            prop(shopX1 - 1, 1, shopZ0 + 2, "atm", 3);
            // The counter and register are placed only if that cell is still free after the
            // earlier props.
            if (free(shopX1 - 2, 1, shopZ0 + 1)) {
                set(shopX1 - 2, 1, shopZ0 + 1, b("polished_andesite"));
                prop(shopX1 - 2, 2, shopZ0 + 1, "cashregister", 2);
            }
            // Regal in der hinteren Ecke, danach den Raum wieder freigeben.
            prop(shopX1 - 1, 1, shopZ1 - 1,
                "zcraft_decorations:chao_shi_huo_jia_1", 0);
            // room is set to the shop interior only while the shop props go in. It must be cleared
            // before the vending machine, which stands outside the front wall at shopX0 - 1.
            room(null);
            prop(Math.max(0, shopX0 - 1), 1, shopZ0, "vendingmachine", 0);
        }
        // Schild; gelingt es nicht, steht ein Pfosten an der Strassenseite.
        boolean signed = V6Schilder.fuel(this, canopyX0, canopyX1, canopyZ0,
            shopX1 - shopX0 >= 6 && shopZ1 - shopZ0 >= 4 ? shopX0 : -1,
            shopX1, shopZ0);
        // The fallback post uses the accent colour at y = 3 to match the roof rim.
        if (!signed) {
            set(A - 2, 1, 0, b("stone_brick_wall"));
            set(A - 2, 2, 0, b("stone_brick_wall"));
            set(A - 2, 3, 0, b(corner));
            set(A - 2, 4, 0, b("white_concrete"));
        }
        // Öl-Fass, Sammelbehälter, Hydrant am Rand.
        prop(0, 1, 1, "oildrum", 0);
        prop(1, 1, D - 2, "zcraft_decorations:sfz_youtong", 0);
        // Clamped so the hydrant stays inside the plot when the roof reaches the last column.
        prop(Math.min(A - 1, canopyX1 + 1), 1, canopyZ1, "fire_hydrant", 0);
    }

    private void transformer() {
        // Umspannwerk: Häuschen in der Mitte, Gitterzaun rundum.
        int midX = A / 2, midZ = D / 2;
        // The 4 x 4 hut spans midX - 2 to midX + 1. With A = 16 that is x 6 to 9, with the door at
        // x = 7.
        int hutX = midX - 2, hutZ = midZ - 2;
        groundBox(0, 0, A - 1, D - 1, b("gravel"));
        BlockState wall = b(pick(new String[] {
            "bricks", "stone_bricks", "light_gray_concrete"}, 140));
        for (int y = 1; y <= 5; y++)
            for (int x = hutX; x <= hutX + 3; x++)
                for (int z = hutZ; z <= hutZ + 3; z++)
                    if (x == hutX || x == hutX + 3 || z == hutZ || z == hutZ + 3)
                        set(x, y, z, wall);
        // Roof slabs overhang the walls by one on every side, directly above the five wall layers.
        for (int x = hutX - 1; x <= hutX + 4; x++)
            for (int z = hutZ - 1; z <= hutZ + 4; z++)
                set(x, 6, z, slab("stone_brick_slab", true));
        door(hutX + 1, 1, hutZ, "iron_door", 0, false, false);
        // Blitzableiter, Lüftungsgitter und Schalthebel.
        set(hutX + 1, 7, hutZ + 1, b("lightning_rod"));
        set(hutX + 2, 7, hutZ + 2, b("lightning_rod"));
        set(hutX + 2, 3, hutZ, b("iron_bars"));
        set(hutX + 2, 2, hutZ - 1,
            b("lever", "face", "wall", "facing", dir(0), "powered", "false"));
        // Aggregat im Häuschen, Warnpfahl vor der Tür.
        prop(hutX + 1, 1, hutZ + 2, "generator", 0);
        prop(hutX + 3, 1, hutZ - 1, "warningpost", 0);
        // Stahlgitterzaun, vorn vor der Tür offen.
        BlockState grid = b("iron_bars");
        for (int x = 1; x < A - 1; x++)
            for (int y = 1; y <= 2; y++) {
                // The only opening in the front fence lines up with the door column hutX + 1. The
                // fence runs from 1 to A - 2, leaving an outer ring of gravel outside it.
                if (x != hutX + 1) set(x, y, 1, grid);
                set(x, y, D - 2, grid);
            }
        for (int z = 1; z < D - 1; z++)
            for (int y = 1; y <= 2; y++) {
                set(1, y, z, grid);
                set(A - 2, y, z, grid);
            }
    }

    // ---- Schrebergarten: Hecke oder Zaun, Gatter zum Weg ----

    private void allotment() {
        // Leaves are set persistent so the hedge does not decay without nearby logs.
        BlockState hedge = chance(0.35, 140)
            ? b(pick(new String[] {
                "oak_leaves", "spruce_leaves", "azalea_leaves"}, 141),
                "persistent", "true")
            : b(pal.fence());
        // Math.max(1, ...) keeps the bound positive on plots narrower than 5.
        int gateX = 2 + rnd(Math.max(1, A - 4), 142);
        // The gate name comes from replacing "_fence" in the palette fence, so oak_fence becomes
        // oak_fence_gate. The palette fence name must therefore contain "_fence".
        for (int x = 0; x < A; x++) {
            set(x, 1, 0, x == gateX
                ? b(pal.fence().replace("_fence", "_fence_gate"),
                    "facing", dir(0), "open", chance(0.4, 143) ? "true" : "false")
                : hedge);
            set(x, 1, D - 1, hedge);
        }
        for (int z = 1; z < D - 1; z++) {
            set(0, 1, z, hedge);
            set(A - 1, 1, z, hedge);
        }
        // Gartenhäuschen an der rückwärtigen Hecke, an der einen oder der
        // anderen Seite.
        int shedW = 4 + rnd(3, 144), shedD = 3 + rnd(2, 145);
        boolean shedLeft = chance(0.5, 146);
        // When shedLeft is true, the shed sits at the high-x end, two blocks in from the hedge.
        // Compost and cauldron then go to the opposite end.
        int shedX = shedLeft ? A - shedW - 2 : 2;
        int shedZ = D - shedD - 2;
        shedHut(shedX, shedZ, shedW, shedD);
        // Weg vom Gatter bis zum Häuschen, Beete links und rechts.
        int pathX = gateX;
        for (int z = 1; z < shedZ; z++) {
            ground(pathX, z, b(chance(0.5, z, 147) ? "dirt_path" : "gravel"));
            keep(pathX, z);
        }
        // Beetreihen alle drei Felder, je zwei tief.
        boolean rooted = chance(0.3, 148);
        String[] staples = {"carrots", "potatoes", "wheat", "beetroots"};
        // Bed rows start at z = 2, 5, 8, ... and are two deep, leaving every third row as a
        // walkway. They stop before shedZ - 1.
        for (int row = 2; row < shedZ - 1; row += 3) {
            for (int x = 2; x < A - 2; x++) {
                // Only the path column itself is skipped; beds run right up to it on both sides.
                if (Math.abs(x - pathX) <= 0) continue;
                if (used(x, row)) continue;
                // Dividing x by 4 makes each crop run in four-column stretches within a row.
                String crop = staples[rnd(staples.length, x / 4, row, 149)];
                // Beetroots mature at age 3, the other crops at 7. The unripe stage is half of
                // that, 1 or 3.
                int ripe = crop.equals("beetroots") ? 3 : 7;
                for (int z = row; z <= row + 1 && z < shedZ - 1; z++) {
                    if (used(x, z)) continue;
                    ground(x, z, rooted ? b("rooted_dirt")
                        : b("farmland", "moisture", "7"));
                    // Wurzelerde trägt Wildwuchs, Ackerboden Feldfrüchte in
                    // zwei Reifestufen.
                    if (rooted) {
                        if (chance(0.6, x, z, 150))
                            plant(x, z, b(pick(new String[] {
                                "fern", "short_grass", "poppy", "dandelion",
                                "sweet_berry_bush", "dead_bush", "oxeye_daisy"},
                                x, z, 151)));
                    } else if (chance(0.85, x, z, 152)) {
                        set(x, 1, z, b(crop, "age", String.valueOf(
                            chance(0.75, x, z, 153) ? ripe : ripe / 2)));
                    }
                }
            }
        }
        // Kompost + Regentonne hinten, auf der Seite ohne Häuschen.
        int servX = shedLeft ? 1 : A - 2;
        // Compost and cauldron are placed only where the back cells are still free.
        if (free(servX, 1, D - 2))
            set(servX, 1, D - 2, b("composter", "level",
                String.valueOf(3 + rnd(5, 154))));
        // 1 + rnd(3, ...) stays within the cauldron's levels 1 to 3 as long as rnd stays below its
        // bound.
        if (free(servX, 1, D - 3))
            set(servX, 1, D - 3, b("water_cauldron", "level",
                String.valueOf(1 + rnd(3, 155))));
        // Einige Details: Teich, Bienenstock, Beeren, Sitzplatz,
        // Vogelscheuche, Rankgitter, Holzstapel.
        String[] feats = {"pond", "bees", "berries", "table",
            "scarecrow", "frame", "wood"};
        // The same feature may be drawn more than once; each draw gets its own position.
        int featCount = 2 + rnd(2, 156);
        for (int f = 0; f < featCount; f++) {
            String feat = feats[rnd(feats.length, 157, f)];
            int fx = 3 + rnd(Math.max(1, A - 7), 158, f);
            int fz = 2 + rnd(Math.max(1, shedZ - 5), 159, f);
            switch (feat) {
                case "pond" -> {
                    boolean dry = true;
                    // The pond is all or nothing: any claimed cell in its 3 x 2 area cancels it.
                    // "&& dry" only ends the outer loop early.
                    for (int x = fx; x < fx + 3 && dry; x++)
                        for (int z = fz; z < fz + 2; z++)
                            if (used(x, z)) { dry = false; }
                    if (dry) {
                        for (int x = fx; x < fx + 3; x++)
                            for (int z = fz; z < fz + 2; z++) {
                                ground(x, z, b("water"));
                                keep(x, z);
                            }
                        if (free(fx + 1, 1, fz))
                            set(fx + 1, 1, fz, b("lily_pad"));
                    }
                }
                case "bees" -> {
                    if (free(fx, 1, fz) && !used(fx, fz))
                        set(fx, 1, fz, b("beehive", "facing", dir(0),
                            "honey_level", "5"));
                }
                case "berries" -> {
                    for (int a = fx; a < fx + 3; a++)
                        if (free(a, 1, fz) && !used(a, fz))
                            plant(a, fz, b("sweet_berry_bush", "age", "3"));
                }
                case "table" -> {
                    prop(fx, 1, fz, "table", 0);
                    prop(fx + 1, 1, fz, "zcraft_decorations:folding_chair_1", 3);
                    prop(fx - 1, 1, fz, "plasticchair", 1);
                }
                // Vogelscheuche: Pfosten, Heuballen, Kürbiskopf.
                case "scarecrow" -> {
                    if (free(fx, 1, fz) && free(fx, 2, fz) && free(fx, 3, fz)
                        && !used(fx, fz)) {
                        set(fx, 1, fz, fenceOf());
                        set(fx, 2, fz, b("hay_block"));
                        set(fx, 3, fz, b("carved_pumpkin", "facing", dir(0)));
                    }
                }
                // Rankgitter aus Zaunpfosten.
                case "frame" -> {
                    for (int x = fx; x < fx + 4; x++)
                        for (int y = 1; y <= 2; y++)
                            if (free(x, y, fz) && !used(x, fz))
                                set(x, y, fz, fenceOf());
                }
                default -> {
                    for (int a = fx; a < fx + 3; a++)
                        if (free(a, 1, fz) && !used(a, fz))
                            set(a, 1, fz, log("oak_log", 'a'));
                }
            }
        }
        // Gartenbank neben dem Häuschen.
        prop(shedLeft ? shedX - 2 : shedX + shedW + 1, 1, shedZ + 1, "bench",
            shedLeft ? 1 : 3);
        decal(shedX + 1, 2, shedZ - 1, 0, "poster", 160);
    }

    private BlockState fenceOf() { return b(pal.fence()); }

    /** Hütte mit Flachdach, Tür, Fenster, Laterne und Regalen. */
    private void shedHut(int x0, int z0, int w, int d) {
        // x1 and z1 are inclusive, so w and d include the walls. With w = 4 the interior is two
        // blocks wide.
        int x1 = x0 + w - 1, z1 = z0 + d - 1;
        BlockState wall = b(pal.floorBlock());
        groundBox(x0, z0, x1, z1, b(pal.floorBlock()));
        for (int y = 1; y <= 3; y++)
            for (int x = x0; x <= x1; x++)
                for (int z = z0; z <= z1; z++) {
                    boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
                    if (!edge) continue;
                    // Corner posts use the palette's second wall material only when it is a log;
                    // otherwise they use stripped spruce, upright along y.
                    boolean corner = (x == x0 || x == x1) && (z == z0 || z == z1);
                    set(x, y, z, corner
                        ? log(pal.wall2().contains("log") ? pal.wall2()
                            : "stripped_spruce_log", 'y') : wall);
                }
        door(x0 + 1, 1, z0, pal.door(), 0, chance(0.3, 160), false);
        // The window sits mid-front but at least two in from x0, clear of the door at x0 + 1. It
        // is placed only if it lands before the side wall.
        int windowX = Math.max(x0 + 2, x0 + w / 2);
        if (windowX < x1) set(windowX, 2, z0, b("glass_pane"));
        // Flaches Slab-Dach mit Überstand, vorn weiter vorgezogen.
        for (int x = x0 - 1; x <= x1 + 1; x++)
            for (int z = z0 - 2; z <= z1; z++)
                set(x, 4, z, slab(pal.roofSlab(), false));
        // Laterne vor der Tür, Regale an der Rückwand.
        set(x0 + 3, 3, z0 - 1, b("lantern", "hanging", "true"));
        prop(x0 + 1, 1, z1 - 1, "zcraft_decorations:sfz_huowujia", 0);
        prop(x0 + 3, 1, z1 - 1, "woodencabinet", 0);
    }

    // ---- Ruine ----

    private void ruin() { V6Zerfall.ruin(this); }

    // ---- Hinterhof: Pflaster oder Schotter, Müllplatz, Requisiten ----

    private void backyard() {
        // Gepflasterter Hof mit Mauer oder offener Hof mit Zaun und
        // Schotterflecken.
        boolean walled = chance(0.6, 199);
        for (int x = 0; x < A; x++)
            for (int z = 0; z < D; z++) {
                if (walled)
                    ground(x, z, b(chance(0.2, x, z, 200) ? "gravel"
                        : (chance(0.15, x, z, 198) ? "mossy_cobblestone" : "cobblestone")));
                else if (chance(0.35, x, z, 200))
                    ground(x, z, b("gravel"));
            }
        // Umrandung, Tor zur Gasse.
        BlockState rim = b(walled ? "cobblestone_wall" : pal.fence());
        for (int x = 0; x < A; x++) {
            // The front row leaves a three-block gate gap at A/2 - 1 to A/2 + 1. Bins and graffiti
            // sit just beside it.
            if (Math.abs(x - A / 2) > 1) set(x, 1, 0, rim);
        }
        for (int z = 1; z < D; z++) {
            set(0, 1, z, rim);
            set(A - 1, 1, z, rim);
        }
        // The back row is set last across the full width, covering both rear corners.
        for (int x = 0; x < A; x++) set(x, 1, D - 1, rim);
        // Schuppen an der hinteren Wand.
        for (int sx = 2; sx + 4 < A - 2 && D >= 9; sx += 6)
            if (chance(0.6, sx, 201)) shed(sx, D - 5, 4, 3);
        // Verwildert ein paar Ecken.
        int patches = Math.max(1, (A * D) / 160);
        // There is one patch per 160 cells, at least one; a 16 x 20 yard gets two.
        for (int p = 0; p < patches; p++) {
            int x = 3 + rnd(Math.max(1, A - 6), p, 202);
            int z = 3 + rnd(Math.max(1, D - 8), p, 203);
            for (int wx = x - 1; wx <= x + 1; wx++)
                for (int wz = z - 1; wz <= z + 1; wz++)
                    if (!used(wx, wz) && free(wx, 1, wz)) wild(wx, wz);
            // A 5 x 5 square around each patch is kept, so the props below avoid its surroundings.
            for (int wx = x - 2; wx <= x + 2; wx++)
                for (int wz = z - 2; wz <= z + 2; wz++) keep(wx, wz);
        }
        // Mülltonnen am Tor.
        prop(A / 2 - 3, 1, 1, "trashcan", 0);
        prop(A / 2 - 4, 1, 1, "zcraft_decorations:sfz_lajitong", 0);
        prop(A / 2 + 3, 1, 1, "trashcan_4", 0);
        // Zufallsrequisiten: Waschleine, Autowrack, Motorrad, Sitzecke,
        // Regentonne, Holz, Kisten, Grill.
        String[] gear = {"washing", "car", "bikes", "bench",
            "barrel", "wood", "crates", "grill"};
        // At least three props, or one per 70 cells; 16 x 20 gives four. Draws that land on
        // occupied cells are skipped, not retried.
        int gearCount = Math.max(3, (A * D) / 70);
        for (int g = 0; g < gearCount; g++) {
            int x = 2 + rnd(Math.max(1, A - 5), g, 204);
            int z = 3 + rnd(Math.max(1, D - 9), g, 205);
            if (!free(x, 1, z) || used(x, z)) continue;
            String item = gear[rnd(gear.length, g, 206)];
            switch (item) {
                case "washing" -> {
                    // The far post must stay inside the rim at A - 1 and land on a free cell.
                    if (x + 4 < A - 1 && free(x + 4, 1, z))
                        washingLine(x, x + 4, z, fenceOf(), 207);
                }
                case "car" -> prop(x, 1, z, pick(new String[] {
                    "discardwhitecar_2", "discardredcar_2",
                    "discardgreycar_2", "discardwhitestationwagon"}, g, 208), rnd(4, g, 209));
                case "bikes" -> prop(x, 1, z, "motorcycle", rnd(4, g, 210));
                case "bench" -> {
                    prop(x, 1, z, "table", 0);
                    prop(x + 1, 1, z, "plasticchair", 3);
                    if (chance(0.5, g, 211))
                        prop(x - 1, 1, z, "zcraft_decorations:broken_chair_1", 1);
                }
                case "barrel" -> set(x, 1, z, b("water_cauldron", "level",
                    String.valueOf(1 + rnd(3, g, 212))));
                case "wood" -> {
                    for (int a = x; a < x + 3; a++)
                        if (free(a, 1, z) && !used(a, z))
                            set(a, 1, z, log("oak_log", 'a'));
                }
                case "crates" -> {
                    prop(x, 1, z, "woodencrate", 0);
                    prop(x + 1, 1, z, "plasticbox_2", 0);
                }
                default -> prop(x, 1, z, "grill", rnd(4, g, 213));
            }
        }
        // Graffiti nahe dem Tor.
        decal(A / 2 + 2, 2, 1, 2, "graffiti", 214);
    }

    // ---- Biergarten ----

    private void beerGarden() {
        // Schotterfläche.
        groundBox(0, 0, A - 1, D - 1, b("gravel"));
        // Zaun vorn mit Tor in der Mitte, Laternen auf jedem vierten Pfosten.
        BlockState rail = b(pal.fence());
        for (int x = 0; x < A; x++) {
            if (Math.abs(x - A / 2) > 1) {
                set(x, 1, 0, rail);
                // Every fourth column outside the gate gap gets a two-high post with a lantern on
                // top.
                if (x % 4 == 0) { set(x, 2, 0, rail);
                    set(x, 3, 0, b("lantern")); }
            }
        }
        // Picknickbänke in Reihen.
        for (int x = 3; x + 2 < A; x += 5) {
            // Bench rows end while z + 2 < D - 4, keeping them clear of the bar roof over rows D -
            // 4 to D - 1.
            for (int z = 3; z + 2 < D - 4; z += 5)
                prop(x, 1, z, "picnic_bench", 0);
        }
        // Theke an der Rückseite, Fässer dahinter.
        for (int x = 2; x < Math.min(A - 2, 9); x++) {
            set(x, 1, D - 3, b(pal.floorBlock()));
            if (chance(0.6, x, 210)) set(x, 1, D - 2, b("barrel", "facing", "up"));
        }
        // Schankdach über der Theke auf Zaunpfosten.
        for (int x = 1; x < Math.min(A - 1, 10); x++)
            for (int z = D - 4; z < D; z++)
                set(x, 4, z, slab(pal.floorSlab(), false));
        // Roof posts stand at both ends and the middle, for example x = 1, 5 and 9 for A = 20.
        // They sit on the front and back roof rows, three high under the slabs at y = 4.
        int rx0 = Math.min(A - 2, 9), rz0 = D - 4, rz1 = D - 1;
        for (int x : new int[] {1, (1 + rx0) / 2, rx0})
            for (int z : new int[] {rz0, rz1})
                for (int y = 1; y <= 3; y++) set(x, y, z, rail);
        // Grasfleck vorn an der Seite.
        for (int x = A - 4; x < A - 1; x++)
            for (int z = 2; z < 5 && z < D; z++)
                ground(x, z, b("grass_block"));
        V6Schilder.beerGarden(this);
    }
}
