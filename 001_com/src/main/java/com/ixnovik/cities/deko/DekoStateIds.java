/*
 * Builds blockstate id strings for the deko blocks. Each builder joins its properties in a fixed
 * order and hands the result to id for the namespaced wrapper. Invalid input throws
 * IllegalArgumentException before any string is built.
 */
package com.ixnovik.cities.deko;

import java.util.Locale;

import net.minecraft.core.Direction;

/**
 * Blockstate id strings for the deko family, in the form
 * {@code b7_cities:wall_decal[facing=north,variant=4]}.
 *
 * <p>Each accessor validates its input: a facing must be horizontal, and a
 * variant index is range-checked.
 *
 * @see DekoProps
 */
public final class DekoStateIds {

    private DekoStateIds() {
    }

    /**
     * For example, id("wall_decal", "facing=north,variant=4") returns
     * "b7_cities:wall_decal[facing=north,variant=4]".
     */
    private static String id(String block, String state) {
        return DtcDeko.MOD_ID + ":" + block + "[" + state + "]";
    }

    /**
     * UP and DOWN are rejected. A horizontal facing yields, for example, "facing=east".
     */
    private static String facing(Direction facing) {
        if (!facing.getAxis().isHorizontal())
            throw new IllegalArgumentException("facing must be horizontal: " + facing);
        return "facing=" + facing.getName();
    }

    /**
     * Locale.ROOT keeps the lowercasing independent of the default locale. A constant named
     * FOO_BAR becomes "foo_bar".
     */
    private static String low(Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Both bounds are inclusive. The value is returned so the call can sit inside a concatenation.
     * For example, check(16, 0, 15, "variant") throws "variant out of range 0..15: 16".
     */
    private static int check(int value, int min, int max, String what) {
        if (value < min || value > max)
            throw new IllegalArgumentException(what + " out of range " + min + ".." + max + ": " + value);
        return value;
    }

    public static String wallDecal(Direction facing, int variant) {
        return id("wall_decal", facing(facing) + ",variant=" + check(variant, 0, 15, "variant"));
    }

    public static String ceilingDecal(Direction facing, int variant) {
        return id("ceiling_decal", facing(facing) + ",variant=" + check(variant, 0, 5, "variant"));
    }

    public static String floorDecal(Direction facing, int variant) {
        return id("floor_decal", facing(facing) + ",variant=" + check(variant, 0, 11, "variant"));
    }

    /**
     * The property order is facing, attach, variant, and the variant is checked against 0..63.
     */
    public static String note(Direction facing, DekoProps.Attach attach, int variant) {
        return id("note", facing(facing) + ",attach=" + low(attach) + ",variant="
                + check(variant, 0, 63, "variant"));
    }

    public static String photoFrame(Direction facing, int variant, DekoProps.Tilt tilt) {
        return id("photo_frame", facing(facing) + ",variant=" + check(variant, 0, 11, "variant")
                + ",tilt=" + low(tilt));
    }

    public static String wallCalendar(Direction facing, int variant) {
        return id("wall_calendar", facing(facing) + ",variant=" + check(variant, 0, 3, "variant"));
    }

    public static String childDrawing(Direction facing, int variant) {
        return id("child_drawing", facing(facing) + ",variant=" + check(variant, 0, 7, "variant"));
    }

    public static String barrierTape(Direction facing, DekoProps.TapeKind kind, DekoProps.TapeShape shape) {
        return id("barrier_tape", facing(facing) + ",kind=" + low(kind) + ",shape=" + low(shape));
    }

    /**
     * A boolean is concatenated as "true" or "false", so no check is needed here.
     */
    public static String plasticSheeting(Direction facing, boolean torn) {
        return id("plastic_sheeting", facing(facing) + ",torn=" + torn);
    }

    public static String gutter(Direction facing, DekoProps.GutterShape shape, DekoProps.PipeMaterial material) {
        return id("gutter", facing(facing) + ",shape=" + low(shape) + ",material=" + low(material));
    }

    public static String downpipe(Direction facing, DekoProps.PipePart part, DekoProps.PipeMaterial material) {
        return id("downpipe", facing(facing) + ",part=" + low(part) + ",material=" + low(material));
    }

    public static String doorbellPlate(Direction facing, int variant) {
        return id("doorbell_plate", facing(facing) + ",variant=" + check(variant, 0, 7, "variant"));
    }

    /**
     * Numbers start at 1, unlike the variant indexes, so 0 is rejected and 32 is the highest
     * allowed.
     */
    public static String houseNumber(Direction facing, int number) {
        return id("house_number", facing(facing) + ",number=" + check(number, 1, 32, "number"));
    }

    public static String wallLamp(Direction facing, boolean lit, boolean broken) {
        return id("wall_lamp", facing(facing) + ",lit=" + lit + ",broken=" + broken);
    }

    /**
     * The boolean chooses between half=upper and half=lower.
     */
    public static String barricadeSofa(Direction facing, boolean upper, DekoProps.SofaColor color) {
        return id("barricade_sofa", facing(facing) + ",half=" + (upper ? "upper" : "lower")
                + ",color=" + low(color));
    }

    /**
     * The laundry constant is written under the property name "variant", not "laundry".
     */
    public static String clothesline(Direction facing, DekoProps.Laundry laundry) {
        return id("clothesline", facing(facing) + ",variant=" + low(laundry));
    }
}
