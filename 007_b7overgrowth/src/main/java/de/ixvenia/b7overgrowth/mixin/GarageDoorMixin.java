/*
 * Injected into V6Bauten, it turns each garage door call into a column of garage door blocks where
 * possible and records every call in two parallel lists. When one of three entry points returns,
 * the recorded doors are sorted and cut into runs of adjacent columns that share row, facing,
 * colour, height and ramp. Each run is then tried as a multi-block garage sheet. The lists are
 * instance state shared by the per-door hook and the end hook, so a door joins a roll only if an
 * entry point later returns on the same object, and they are cleared after every roll attempt.
 */
package de.ixvenia.b7overgrowth.mixin;

import com.ixnovik.cities.city.v5.runtime.V6Bauten;

import de.ixvenia.b7overgrowth.gen.GarageDoors;
import de.ixvenia.b7overgrowth.gen.GateBlocks;
import de.ixvenia.b7overgrowth.gen.ShopKinds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces V6 garage doors with garage door blocks and, at the end of each garage
 * placement entry point, rolls contiguous runs of recorded doors into garage sheets.
 */
@Pseudo
@Mixin(targets = "com.ixnovik.cities.city.v5.runtime.V6Bauten", remap = false)
abstract class GarageDoorMixin {
    /** Garage door calls recorded until the entry point returns: {x, z, height, facing, ramp}. */
    @Unique private final List<int[]> b7$cols = new ArrayList<>();
    /** Colour of {@link #b7$cols}[i]. */
    @Unique private final List<String> b7$colours = new ArrayList<>();

    /**
     * Records every garage door call and cancels the original placement when a garage
     * door block could be placed instead.
     */
    @Inject(method = "garageDoor(IIIIZLjava/lang/String;I)V", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void b7$garage(final int x, final int z, final int h, final int facing, final boolean ramp, final String c,
                           final int seg, final CallbackInfo ci) {
        try {
            // Recording comes before placement is tried, so doors whose original placement runs
            // are still rolled later.
            b7$cols.add(new int[]{x, z, h, facing, ramp ? 1 : 0});
            b7$colours.add(c);

            // The original method is skipped only when b7$place returns true; otherwise it runs as
            // usual.
            if (b7$place((V6Bauten) (Object) this, x, z, h, facing, ramp, c)) ci.cancel();
        } catch (final Throwable t) {
            // Cancelling is the last step, so an error here leaves the original placement to run.
            ShopKinds.log("B7_GARAGE error " + t);
        }
    }

    /** Roll the recorded garages at the end of every garage placement entry point. */
    @Inject(method = {"garages()V", "garageCourt()V", "workshop()V"}, at = @At("RETURN"), require = 0, remap = false)
    private void b7$rollers(final CallbackInfo ci) {
        try {
            b7$roll((V6Bauten) (Object) this);
        } catch (final Throwable t) {
            ShopKinds.log("B7_GARAGE_ROLL error " + t);
        } finally {
            // Clearing in finally keeps records from one entry point out of the next roll, even
            // when rolling throws.
            b7$cols.clear();
            b7$colours.clear();
        }
    }

    /**
     * Sorts the recorded doors and groups them into runs of adjacent columns sharing row,
     * facing, colour, height and ramp; each run is rolled as one garage.
     */
    @SuppressWarnings("java:S3776")
    @Unique
    private void b7$roll(final V6Bauten bauten) {
        if (!GarageDoors.ROLL || b7$cols.isEmpty()) return;

        final int n = b7$cols.size();
        // Boxed indices let Arrays.sort take a comparator while both lists stay in call order,
        // keeping each index paired with its colour.
        final Integer[] ord = new Integer[n];

        for (int i = 0; i < n; i++) ord[i] = i;

        Arrays.sort(ord, (p, q) -> {
            final int[] u = b7$cols.get(p);
            final int[] v = b7$cols.get(q);
            // Sort keys are row z, facing, colour, height, ramp, then x, so every candidate run is
            // consecutive in ord with x rising; doors at x 5, 3, 4 with equal keys sort to 3, 4,
            // 5.
            int r = Integer.compare(u[1], v[1]);

            if (r == 0) r = Integer.compare(u[3], v[3]);
            if (r == 0) r = b7$colours.get(p).compareTo(b7$colours.get(q));
            if (r == 0) r = Integer.compare(u[2], v[2]);
            if (r == 0) r = Integer.compare(u[4], v[4]);
            if (r == 0) r = Integer.compare(u[0], v[0]);

            return r;
        });

        int i = 0;

        while (i < n) {
            final int[] s = b7$cols.get(ord[i]);
            final String col = b7$colours.get(ord[i]);
            int j = i + 1;

            while (j < n) {
                final int[] t = b7$cols.get(ord[j]);
                final int[] u = b7$cols.get(ord[j - 1]);
                // The run grows while the entry matches the run start and sits exactly one column
                // right of the previous entry; a duplicate x breaks it, so x 3, 4, 4, 5 gives runs
                // 3–4 and 4–5.
                if (t[1] != s[1] || t[3] != s[3] || t[2] != s[2] || t[4] != s[4] || t[0] != u[0] + 1 || !b7$colours.get(ord[j]).equals(col)) break;
                j++;
            }

            // The run width is j - i, starting at the lowest x.
            final boolean applied = b7$rollRun(bauten, s[0], j - i, s[1], s[2], s[3], s[4] == 1, col);

            // Counts runs that stayed as separate doors.
            if (!applied) ShopKinds.GARAGE_KEPT.incrementAndGet();
            i = j;
        }
    }

    /** Places one run as a garage sheet; returns false when the old door is kept. */
    @Unique
    @SuppressWarnings("java:S3776")
    private static boolean b7$rollRun(
        final V6Bauten bauten, final int x0, final int w, final int z, final int h, final int facing, final boolean ramp, final String col
    ) {
        // A ramp door of height 4 or more loses one row: h 5 with ramp gives 4 rows, while h 3
        // with ramp keeps 3.
        final int rows = ramp && h >= 4 ? h - 1 : h;

        if (rows < 2 || !GateBlocks.hasGarage(col, w, rows)) {
            ShopKinds.log("B7_GARAGE_ROLL kept old door: " + col + ' ' + w + 'x' + rows + " not available");
            return false;
        }

        // outz is the local cell in front of the door: z - 1 when facing is 2, otherwise z + 1.
        final int outz = facing == 2 ? z - 1 : z + 1;

        if (bauten.in(x0, z) && bauten.in(x0, outz) && bauten.in(x0 + w - 1, z)) {
            // The outward world direction comes from mapping the local step to outz through
            // worldX/worldZ and taking its larger axis; a world step of (0, -1) gives NORTH.
            final int obx = bauten.worldX(x0, outz) - bauten.worldX(x0, z);
            final int obz = bauten.worldZ(x0, outz) - bauten.worldZ(x0, z);
            final Direction shellF = Math.abs(obx) >= Math.abs(obz) ? obx > 0 ? Direction.EAST : Direction.WEST : obz > 0 ? Direction.SOUTH : Direction.NORTH;
            // plus is the world direction of rising local x. It must be perpendicular to outward,
            // or no sheet can be laid.
            final int ebx = bauten.worldX(x0 + 1, z) - bauten.worldX(x0, z);
            final int ebz = bauten.worldZ(x0 + 1, z) - bauten.worldZ(x0, z);
            final Direction plus = Math.abs(ebx) >= Math.abs(ebz) ? ebx > 0 ? Direction.EAST : Direction.WEST : ebz > 0 ? Direction.SOUTH : Direction.NORTH;

            if (plus.getAxis() == shellF.getAxis()) return false;

            // sx is 1 when plus is clockwise of the outward facing. Columns are then written from
            // x0 upward; otherwise they are written from the far end, so sheet column 0 always
            // sits on the same side relative to facing.
            final int sx = shellF.getClockWise() == plus ? 1 : 0;

            for (int i = 0; i < w; i++) {
                // Also rejects any sheet whose top layer, 1 + rows, would be above 28.
                if (!bauten.in(x0 + i, z) || 1 + rows > 28) return false;
            }

            final String shellName = shellF.getSerializedName();

            // Every state is checked before any is set, so a missing state leaves the area
            // untouched instead of half-built. There are rows + 1 layers, indexed c + w * r.
            for (int r = 0; r <= rows; r++) {
                for (int c = 0; c < w; c++) {
                    if (GateBlocks.garageState(col, w, rows, c + w * r, shellName) == null) return false;
                }
            }

            for (int r = 0; r <= rows; r++) {
                // Layer r goes to y = 1 + r, so the sheet spans y 1 to 1 + rows.
                for (int c = 0; c < w; c++) bauten.set(sx != 0 ? x0 + c : x0 + w - 1 - c, 1 + r, z, GateBlocks.garageState(col, w, rows, c + w * r, shellName));
            }

            // b is the local column that received sheet column 0; it is reported in world
            // coordinates.
            final int b = sx != 0 ? x0 : x0 + w - 1;
            ShopKinds.garageRoll(col, shellName, bauten.worldX(b, z), bauten.worldZ(b, z), w, rows);

            return true;
        } else {
            return false;
        }
    }

    /** Whether the position holds a garage door block of the given block with the given facing. */
    @Unique
    private static boolean b7$same(
        final V6Bauten bauten, final Block garage, final Direction facing, final int x, final int y, final int z
    ) {
        // Positions outside the grid never match.
        if (!bauten.in(x, z)) return false;

        final BlockState state = bauten.get(x, y, z);

        return state != null && state.getBlock() == garage && GarageDoors.get(state, "facing").equals(facing.getSerializedName());
    }

    /** Places a garage door column and updates the column roles of it and its left neighbour. */
    @Unique
    @SuppressWarnings("java:S3776")
    private static boolean b7$place(
        final V6Bauten bauten, final int x, final int z, final int h, final int facing, final boolean ramp, final String colour
    ) {
        // A disabled feature or a height below 1 falls back to the original door.
        if (!GarageDoors.ON || h < 1) return false;

        final Block garage = GarageDoors.block(colour);

        if (garage == null) return false;

        // The outward facing comes from bauten.dir(facing + 1) looked up in GarageDoors.LEGACY;
        // with no entry, the original door is kept.
        final String legacy = GarageDoors.LEGACY.get(bauten.dir(facing + 1));

        if (legacy == null) return false;

        final Direction outward = Direction.valueOf(legacy.toUpperCase(Locale.ROOT));
        // Unlike in b7$rollRun, shellF here is the world direction of rising local x, that is,
        // along the wall.
        final int obx = bauten.worldX(x + 1, z) - bauten.worldX(x, z);
        final int obz = bauten.worldZ(x + 1, z) - bauten.worldZ(x, z);
        final Direction shellF = Math.abs(obx) >= Math.abs(obz) ? obx > 0 ? Direction.EAST : Direction.WEST : obz > 0 ? Direction.SOUTH : Direction.NORTH;

        if (shellF.getAxis() == outward.getAxis()) return false;

        final GarageDoors.Decision decision;

        // A matching door on the left continues that door's open state, lift and damage.
        if (b7$same(bauten, garage, outward, x - 1, h, z)) {
            final BlockState existing = bauten.get(x - 1, h, z);
            // chain counts matching blocks downward from y = h in the left column. If that column
            // matches at y 5, 4 and 3 of h 5, chain is 3 and the lift is 2, so the new door also
            // starts at y 3.
            int chain = 0;

            while (chain < h && b7$same(bauten, garage, outward, x - 1, h - chain, z)) chain++;

            final boolean open = "true".equals(GarageDoors.get(existing, "open"));
            final String damage = GarageDoors.get(existing, "damage");
            // Unknown damage values count as 0, the same as intact.
            final int dent = switch (damage) {
                case "heavy" -> 3;
                case "medium" -> 2;
                case "light" -> 1;
                default -> 0;
            };
            decision = new GarageDoors.Decision(open, open ? 0 : h - chain, dent);
        } else {
            final int cx = bauten.worldX(x, z);
            final int cz = bauten.worldZ(x, z);
            final double t = bauten.rnd(30, new long[]{900}) / 29.0;
            decision = GarageDoors.decide(
                h, ramp, GarageDoors.unit(bauten.h(new long[]{cx, cz, 7701L})),
                GarageDoors.unit(bauten.h(new long[]{cx, cz, 7702L})),
                GarageDoors.unit(bauten.h(new long[]{cx, cz, 7703L})), t
            );
            // Only fresh decisions are logged; continued doors copy their neighbour's state.
            ShopKinds.garage(colour, decision.name(), outward.getSerializedName(), cx, cz, h);
        }

        // Maps the dent level back to a damage value; any value outside 1 to 3 becomes intact.
        final String damage = switch (decision.dent()) {
            case 3 -> "heavy";
            case 2 -> "medium";
            case 1 -> "light";
            default -> "intact";
        };
        BlockState template = garage.defaultBlockState();
        template = GarageDoors.with(template, "facing", outward.getSerializedName());
        template = GarageDoors.with(template, "powered", "false");
        // An open door keeps only its top block at y = h. A closed one fills from 1 + lifted to h,
        // so h 4 with lifted 1 gives y 2 to 4.
        final int bottom = decision.open() ? h : 1 + decision.lifted();

        for (int y = bottom; y <= h; y++) {
            BlockState state = template;
            state = GarageDoors.with(state, "open", decision.open() ? "true" : "false");
            state = GarageDoors.with(state, "part", y == h ? "top" : "middle");
            state = GarageDoors.with(state, "bottom", y == bottom ? "true" : "false");
            // Open doors are always written intact, whatever the decision's dent.
            state = GarageDoors.with(state, "damage", decision.open() ? "intact" : damage);
            // Every block starts as single; the role pass below corrects it from its neighbours.
            state = GarageDoors.with(state, "column", "single");
            bauten.set(x, y, z, state);
        }

        // sx decides whether the local x + 1 neighbour counts as left or right of the door.
        final int sx = outward.getClockWise() == shellF ? 1 : 0;

        // Only the new column and its left neighbour are re-roled, since placing this column
        // changes only their neighbours.
        for (final int cx : new int[]{x - 1, x}) {
            if (!bauten.in(cx, z)) continue;

            for (int y = 1; y <= h; y++) {
                final BlockState existing = bauten.get(cx, y, z);

                if (existing == null || existing.getBlock() != garage || !GarageDoors.get(existing, "facing").equals(outward.getSerializedName())) continue;

                final boolean previous = b7$same(bauten, garage, outward, cx - 1, y, z);
                final boolean next = b7$same(bauten, garage, outward, cx + 1, y, z);
                final boolean left = sx != 0 ? next : previous;
                final boolean right = sx != 0 ? previous : next;
                // Neighbours on both sides give middle, only a left one gives right, only a right
                // one gives left, and none gives single.
                final String role = left && right ? "middle" : left ? "right" : right ? "left" : "single";
                bauten.set(cx, y, z, GarageDoors.with(existing, "column", role));
            }
        }

        return true;
    }
}
