package com.ixnovik.cities.deko;

import java.util.Locale;

/**
 * Canonical block state id strings for the trap blocks, in the same form as
 * {@link PosterStateIds}.
 */
public final class TrapStateIds {
    private TrapStateIds() {}

    private static String id(String block, String state) {
        return "b7_cities:" + block + "[" + state + "]";
    }

    public static String brittleFloor(String material) {
        // Only the material here is lower-cased. Every other argument in this class is written as
        // given, so callers must pass lower-case values.
        return id("brittle_floor", "material=" + material.toLowerCase(Locale.ROOT));
    }

    /** {@code waterlogged} is always spelled false. */
    public static String brittleStairs(String facing, String half, String shape, String material) {
        return id("brittle_stairs", "facing=" + facing + ",half=" + half + ",shape=" + shape
            + ",waterlogged=false,material=" + material);
    }

    /** {@code start}/{@code end} come from the position in a run of {@code count} blocks; {@code cans}
     *  is set on short runs, inner blocks and odd positions; rattling=false and swing=0 are fixed. */
    public static String canAlarm(String axis, int index, int count) {
        // index is not checked against count; a run of 1 is both start and end.
        boolean start = index == 0;
        boolean end = index == count - 1;
        // For count 5: index 0 has no cans, 1–3 have cans, and 4 (end, even) has none. Runs of 1
        // or 2 always get cans.
        boolean cans = count <= 2 || (!start && !end) || index % 2 == 1;
        return id("can_alarm", "axis=" + axis + ",start=" + start + ",end=" + end
            + ",cans=" + cans + ",rattling=false,swing=0");
    }

    public static String spentShells(String facing, int variant) {
        // This uses the same 0..2 range as the spent shell stacks in DekoTraps.creativeTab.
        if (variant < 0 || variant > 2) throw new IllegalArgumentException(
            "variant out of range 0..2: " + variant);
        return id("spent_shells", "facing=" + facing + ",variant=" + variant);
    }
}
