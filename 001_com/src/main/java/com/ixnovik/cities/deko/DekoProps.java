/*
 * Declares the shared blockstate properties of the deco blocks as static constants, built from
 * integer ranges, enums and booleans. Each enum implements Named, whose default method turns the
 * enum constant name into the lowercase value string that EnumProperty stores in blockstates.
 */
package com.ixnovik.cities.deko;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Blockstate properties of the deco blocks, used by the blocks and by the item
 * generator.
 */
public final class DekoProps {
    /**
     * The class only holds constants, so the private constructor blocks instances.
     */
    private DekoProps() {}

    // --- Variant selectors. ---
    public static final IntegerProperty WALL_DECAL_VARIANT = IntegerProperty.create("variant", 0, 15);
    /**
     * Several properties share the name "variant" but are separate objects with different ranges,
     * so a block should register only one of them.
     */
    public static final IntegerProperty CEILING_DECAL_VARIANT = IntegerProperty.create("variant", 0, 5);
    public static final IntegerProperty FLOOR_DECAL_VARIANT = IntegerProperty.create("variant", 0, 11);
    public static final IntegerProperty NOTE_VARIANT = IntegerProperty.create("variant", 0, 63);
    public static final IntegerProperty PHOTO_VARIANT = IntegerProperty.create("variant", 0, 11);
    public static final IntegerProperty CALENDAR_VARIANT = IntegerProperty.create("variant", 0, 3);
    public static final IntegerProperty DRAWING_VARIANT = IntegerProperty.create("variant", 0, 7);
    public static final IntegerProperty DOORBELL_VARIANT = IntegerProperty.create("variant", 0, 7);

    /** Shown number on a house-number plate (1..32). */
    public static final IntegerProperty HOUSE_NUMBER = IntegerProperty.create("number", 1, 32);

    /**
     * Enum constants serve directly as property values; their declared order is the order
     * EnumProperty lists them in.
     */
    public enum Attach implements Named { WALL, FLOOR, TABLE }
    public enum Tilt implements Named { STRAIGHT, CROOKED, BROKEN }
    public enum TapeKind implements Named { POLICE, QUARANTINE, CONSTRUCTION }
    public enum TapeShape implements Named { HORIZONTAL, CROSS }
    public enum GutterShape implements Named { STRAIGHT, END_LEFT, END_RIGHT, OUTLET, OUTLET_LEFT, OUTLET_RIGHT }
    /** Downpipe parts, one per block. */
    public enum PipePart implements Named { TOP, MIDDLE, BOTTOM, SHOE }
    public enum PipeMaterial implements Named { ZINC, COPPER, RUSTY }
    public enum SofaColor implements Named { BROWN, GREEN, RED, GREY }
    public enum Laundry implements Named { ROPE, SHIRT, TROUSERS, TOWEL, SHEET, SOCKS }

    public static final EnumProperty<Attach> ATTACH = EnumProperty.create("attach", Attach.class);
    public static final EnumProperty<Tilt> TILT = EnumProperty.create("tilt", Tilt.class);
    public static final EnumProperty<TapeKind> TAPE_KIND = EnumProperty.create("kind", TapeKind.class);
    public static final EnumProperty<TapeShape> TAPE_SHAPE = EnumProperty.create("shape", TapeShape.class);
    /**
     * GUTTER_SHAPE and TAPE_SHAPE both use the name "shape" with different value sets, so one
     * block cannot hold both.
     */
    public static final EnumProperty<GutterShape> GUTTER_SHAPE = EnumProperty.create("shape", GutterShape.class);
    public static final EnumProperty<PipePart> PIPE_PART = EnumProperty.create("part", PipePart.class);
    public static final EnumProperty<PipeMaterial> MATERIAL = EnumProperty.create("material", PipeMaterial.class);
    public static final BooleanProperty TORN = BooleanProperty.create("torn");
    public static final BooleanProperty LIT = BooleanProperty.create("lit");
    public static final BooleanProperty BROKEN = BooleanProperty.create("broken");
    public static final EnumProperty<SofaColor> SOFA_COLOR = EnumProperty.create("color", SofaColor.class);
    /**
     * LAUNDRY reuses the name "variant" but takes enum values such as "towel" instead of numbers.
     */
    public static final EnumProperty<Laundry> LAUNDRY = EnumProperty.create("variant", Laundry.class);

    /** Common interface: blockstate property enums double as serialized names. */
    public interface Named extends StringRepresentable {
        /**
         * Every enum already has name(), so implementing enums need no extra code.
         */
        String name();

        @Override
        default String getSerializedName() {
            // Locale.ROOT keeps the lowercasing locale-independent, so GutterShape.END_LEFT always
            // becomes "end_left".
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
