/*
 * Holds the enums and blockstate properties the leisure blocks share, so every block using a
 * property refers to the same instance. Each enum returns a lowercase name from getSerializedName,
 * which is what appears as the value in blockstate files and commands. Several properties reuse
 * the keys part and variant, so those keys mean different things depending on the block.
 */
package com.ixnovik.cities.leisure.block;

import net.minecraft.util.StringRepresentable;

/**
 * The shared blockstate properties of the leisure blocks.
 */
public final class LeisureProperties {
    /**
     * Four colors, used as the values of COLOR under the key color.
     */
    public enum PlayColor implements StringRepresentable {
        RED("red"),
        YELLOW("yellow"),
        BLUE("blue"),
        GREEN("green");

        /**
         * The lowercase spelling returned as the state value; it matches the constant's name.
         */
        private final String name;

        PlayColor(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /**
     * Four segment positions of a slide, stored under the key part by SLIDE_PART.
     */
    public enum SlidePart implements StringRepresentable {
        TOP("top"),
        MIDDLE("middle"),
        BOTTOM("bottom"),
        END("end");

        private final String name;

        SlidePart(String name) {
            this.name = name;
        }

        /** Every part but the end is sloped. */
        public boolean sloped() {
            return this != END;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /**
     * Three figures, stored under the key variant by FIGURE.
     */
    public enum RiderFigure implements StringRepresentable {
        HORSE("horse"),
        DUCK("duck"),
        MOTORBIKE("motorbike");

        private final String name;

        RiderFigure(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /**
     * Three stacked positions, bottom to top, stored under the key part by COLUMN_PART.
     */
    public enum ColumnPart implements StringRepresentable {
        BOTTOM("bottom"),
        MIDDLE("middle"),
        TOP("top");

        private final String name;

        ColumnPart(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /**
     * Two halves, LEFT and RIGHT, stored under the key part by BOARD_PART.
     */
    public enum BoardPart implements StringRepresentable {
        LEFT("left"),
        RIGHT("right");

        private final String name;

        BoardPart(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<PlayColor> COLOR =
        net.minecraft.world.level.block.state.properties.EnumProperty.create("color", PlayColor.class);

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<SlidePart> SLIDE_PART =
        net.minecraft.world.level.block.state.properties.EnumProperty.create("part", SlidePart.class);

    /**
     * Stored under variant, the same key as the integer variant properties, but its values are the
     * names horse, duck and motorbike.
     */
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<RiderFigure> FIGURE =
        net.minecraft.world.level.block.state.properties.EnumProperty.create("variant", RiderFigure.class);

    /**
     * Shares the key part with SLIDE_PART, BOARD_PART and TILE; they differ in allowed values, so
     * a block's state files must use the values of the property that block registers.
     */
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<ColumnPart> COLUMN_PART =
        net.minecraft.world.level.block.state.properties.EnumProperty.create("part", ColumnPart.class);

    /** Eight decorative column variants. */
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty COLUMN_VARIANT =
        net.minecraft.world.level.block.state.properties.IntegerProperty.create("variant", 0, 7);

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<BoardPart> BOARD_PART =
        net.minecraft.world.level.block.state.properties.EnumProperty.create("part", BoardPart.class);

    /** Index of a tile within a multi-block graffiti, row by row. */
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty TILE =
        net.minecraft.world.level.block.state.properties.IntegerProperty.create("part", 0, 7);

    /** Sixteen poster variants. */
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty POSTER =
        net.minecraft.world.level.block.state.properties.IntegerProperty.create("variant", 0, 15);

    /**
     * Eight values, 0 through 7; setting anything outside that range on a state throws.
     */
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty POLE_POSTER =
        net.minecraft.world.level.block.state.properties.IntegerProperty.create("variant", 0, 7);

    /**
     * Three values, 0 through 2.
     */
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty ARROW =
        net.minecraft.world.level.block.state.properties.IntegerProperty.create("variant", 0, 2);

    /** True while someone is on it. */
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty IN_USE =
        net.minecraft.world.level.block.state.properties.BooleanProperty.create("in_use");

    /**
     * Three values, 2 through 4, so 0 and 1 are rejected by setValue.
     */
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty PIVOT =
        net.minecraft.world.level.block.state.properties.IntegerProperty.create("pivot", 2, 4);

    /**
     * A two-valued flag under the key tipped.
     */
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty TIPPED =
        net.minecraft.world.level.block.state.properties.BooleanProperty.create("tipped");

    /** Twelve 30-degree steps of the carousel's resting angle. */
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty TURN =
        net.minecraft.world.level.block.state.properties.IntegerProperty.create("turn", 0, 11);

    /**
     * No instances; only the static members are used.
     */
    private LeisureProperties() {
    }
}
