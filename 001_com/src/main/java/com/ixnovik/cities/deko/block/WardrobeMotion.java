package com.ixnovik.cities.deko.block;

import java.util.List;

/**
 * The animated parts of the wardrobe: which doors and flaps move at what
 * angle, and how far along they are. Pure functions, no Minecraft types, so
 * the geometry and the easing can be checked without loading the game.
 */
public final class WardrobeMotion {
    /**
     * Every Part model starts with this prefix; MODELS must list each one.
     */
    static final String MODEL_PREFIX = "b7_cities:block/deko/old_wardrobe_";
    /** Slower opening, snappier closing. */
    static final int DOOR_OPEN_TICKS = 10;
    /**
     * Ticks for a full sweep; openness() divides the frame delta by these.
     */
    static final int DOOR_CLOSE_TICKS = 9;
    static final int LID_OPEN_TICKS = 8;
    static final int LID_CLOSE_TICKS = 7;

    /** One rotating part: a model, an axis, a target angle, a pivot, and
     *  whether it is a lid rather than a door. */
    public record Part(String model, char axis, float angle, float px, float py, float pz, boolean lid) {
    }

    /**
     * Pivots at 1.5 and 14.5 sit at the two outer edges, and the opposite angles swing the doors
     * apart.
     */
    private static final List<Part> LOWER_DOORS = List.of(
            new Part(MODEL_PREFIX + "door_lower_a", 'y', 90, 1.5F, 0, 1.5F, false),
            new Part(MODEL_PREFIX + "door_lower_b", 'y', -90, 14.5F, 0, 1.5F, false));
    private static final List<Part> UPPER_DOORS = List.of(
            new Part(MODEL_PREFIX + "door_upper_a", 'y', 90, 1.5F, 0, 1.5F, false),
            new Part(MODEL_PREFIX + "door_upper_b", 'y', -90, 14.5F, 0, 1.5F, false));
    private static final Part SUITCASE_LID = new Part(MODEL_PREFIX + "suitcase_lid", 'x', -90, 0, 1, 11, true);
    private static final Part FLAP_FRONT = new Part(MODEL_PREFIX + "box_flap_front", 'x', -120, 0, 10, 6, true);
    private static final Part FLAP_BACK = new Part(MODEL_PREFIX + "box_flap_back", 'x', 90, 0, 10, 15, true);

    /** Every model the renderer must keep resident. */
    public static final List<String> MODELS = List.of(
            MODEL_PREFIX + "door_lower_a", MODEL_PREFIX + "door_lower_b",
            MODEL_PREFIX + "door_upper_a", MODEL_PREFIX + "door_upper_b",
            MODEL_PREFIX + "suitcase_lid", MODEL_PREFIX + "box_flap_front", MODEL_PREFIX + "box_flap_back");

    private WardrobeMotion() {
    }

    /**
     * The parts that move: the cell's two doors, plus on the lower cell the
     * suitcase lid or the box flaps of its content.
     */
    public static List<Part> parts(boolean lower, WardrobeContent content) {
        if (!lower) {
            return UPPER_DOORS;
        }
        return switch (content) {
            // Doors come first, then the lid or flaps.
            case SUITCASE -> List.of(LOWER_DOORS.get(0), LOWER_DOORS.get(1), SUITCASE_LID);
            case BOX -> List.of(LOWER_DOORS.get(0), LOWER_DOORS.get(1), FLAP_FRONT, FLAP_BACK);
            // The switch is exhaustive, so a new content mode fails to compile until it is handled
            // here.
            case EMPTY, LURKER -> LOWER_DOORS;
        };
    }

    /**
     * One step of the openness, driven by a frame delta in ticks. Opening and
     * closing travel at different speeds.
     */
    public static float openness(boolean open, float current, float frameDelta, int openTicks, int closeTicks) {
        if (open) {
            // A negative delta counts as 0, and ticks below 1 count as 1. With delta 1 and 10 open
            // ticks, each tick adds 0.1, so a full open takes 10 ticks; closing over 9 ticks
            // removes about 0.111 per tick.
            return Math.min(1, current + Math.max(0, frameDelta) / Math.max(1, openTicks));
        }
        return Math.max(0, current - Math.max(0, frameDelta) / Math.max(1, closeTicks));
    }

    /** Ease-out cubic: strong first bite, settles at the end. */
    public static float ease(float t) {
        float clamped = Math.max(0, Math.min(1, t));
        // Input is clamped to 0..1 first; t = 0.5 gives 1 - 0.125 = 0.875.
        return 1 - (1 - clamped) * (1 - clamped) * (1 - clamped);
    }

    /** The progress a lid shows: never ahead of the opening progress. */
    public static float lidShown(float openProgress, float angleProgress) {
        // The lid is capped by the opening progress, so it never shows more open than the doors.
        return Math.min(openProgress, angleProgress);
    }
}
