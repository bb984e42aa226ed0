/*
 * Builds the text form of a poster block state, "namespace:block[property=value,...]", for five
 * poster blocks in the b7_cities namespace. Every public builder sends its inputs through the same
 * private helpers: facingName rejects vertical directions, check rejects variants outside a
 * per-block count, and low turns an enum constant into a lower-case property value. The class
 * holds no state.
 */
package com.ixnovik.cities.deko;

import java.util.Locale;

import net.minecraft.core.Direction;

/**
 * Builds block state id strings for the b7_cities poster blocks.
 */
public final class PosterStateIds {

    /**
     * Private so this holder of static builders cannot be instantiated.
     */
    private PosterStateIds() {
    }

    private static String facingName(Direction facing) {
        // UP and DOWN have a vertical axis and throw, so only the four compass directions reach
        // the string, e.g. Direction.EAST gives "facing=east".
        if (!facing.getAxis().isHorizontal()) {
            throw new IllegalArgumentException("facing must be horizontal: " + facing);
        }
        return "facing=" + facing.getName();
    }

    private static int check(int variant, int count) {
        // Valid variants run from 0 to count - 1; with count 56, variant 56 throws with the
        // message "variant out of range 0..55: 56".
        if (variant < 0 || variant >= count) {
            throw new IllegalArgumentException("variant out of range 0.." + (count - 1) + ": " + variant);
        }
        return variant;
    }

    private static String low(Enum<?> value) {
        // Locale.ROOT keeps the lower-casing the same under every default locale, so BOARD always
        // becomes "board".
        return value.name().toLowerCase(Locale.ROOT);
    }

    public static String sheet(Direction facing, PosterProps.Mount mount, int variant) {
        // BOARD is rejected before facing and variant are checked, so a BOARD call throws even
        // with valid other arguments.
        if (mount == PosterProps.Mount.BOARD) {
            throw new IllegalArgumentException("a sheet has no board mount");
        }
        // Properties appear in the order they are appended, e.g. sheet(Direction.NORTH, mount, 3)
        // yields "b7_cities:poster_sheet[facing=north,mount=...,variant=3]".
        return "b7_cities:poster_sheet[" + facingName(facing) + ",mount=" + low(mount)
                + ",variant=" + check(variant, 56) + "]";
    }

    /**
     * Unlike sheet and wide, a tear-off accepts every mount, BOARD included; variants run 0 to 51.
     */
    public static String tearoff(Direction facing, PosterProps.Mount mount, int variant) {
        return "b7_cities:poster_tearoff[" + facingName(facing) + ",mount=" + low(mount)
                + ",variant=" + check(variant, 52) + "]";
    }

    public static String wide(Direction facing, PosterProps.Mount mount,
            PosterProps.Side part, int variant) {
        if (mount == PosterProps.Mount.BOARD) {
            throw new IllegalArgumentException("a wide poster has no board mount");
        }
        return "b7_cities:poster_wide[" + facingName(facing) + ",mount=" + low(mount)
                + ",part=" + low(part) + ",variant=" + check(variant, 50) + "]";
    }

    /**
     * A tall poster takes a half in place of a mount; variants run 0 to 49.
     */
    public static String tall(Direction facing, PosterProps.Half part, int variant) {
        return "b7_cities:poster_tall[" + facingName(facing) + ",part=" + low(part)
                + ",variant=" + check(variant, 50) + "]";
    }

    /**
     * A pole poster carries only facing and variant, with variants 0 to 51.
     */
    public static String pole(Direction facing, int variant) {
        return "b7_cities:poster_pole[" + facingName(facing) + ",variant="
                + check(variant, 52) + "]";
    }
}
