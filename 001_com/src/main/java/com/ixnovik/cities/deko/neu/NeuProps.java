/*
 * Defines the value sets and blockstate properties shared by the Neudeko blocks. Each nested enum
 * implements StringRepresentable, and the id it returns from getSerializedName is the lowercase
 * text a block state shows for that constant. The static fields wrap these enums as Minecraft
 * properties, along with a few booleans and integer ranges. Blocks add the fields they need when
 * they build their state definition. Java initializes every field the first time the class is
 * touched, so all of them exist before any block reads one.
 */
package com.ixnovik.cities.deko.neu;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** The blockstate properties shared by the Neudeko blocks. */
public final class NeuProps {

    /**
     * Five values. A state definition holding only KIND and LOOT already has 5 × 3 = 15 states,
     * and each further property multiplies that count by its own number of values.
     */
    public enum Kind implements StringRepresentable {
        AMMO("ammo"), RATIONS("rations"), MEDICAL("medical"), GEAR("gear"), SUPPLIES("supplies");
        /**
         * This id, not the constant name, is the value name that EnumProperty records. It must
         * stay in lowercase letters, digits and underscores. Renaming it changes the text saved
         * for placed blocks and the keys that blockstate and model files match. Renaming only the
         * Java constant changes neither.
         */
        private final String id;
        Kind(String id) { this.id = id; }
        /**
         * Returns the stored id, so AMMO serializes as "ammo"; every enum below repeats this same
         * pattern.
         */
        @Override public String getSerializedName() { return id; }
    }

    public enum Loot implements StringRepresentable {
        /**
         * HIGH_SECURITY keeps its underscore when serialized, as "high_security".
         */
        NORMAL("normal"), MILITARY("military"), HIGH_SECURITY("high_security");
        private final String id;
        Loot(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    /**
     * The COLOR field built from this enum is one of several properties named "color". Block
     * states key their values by name alone, so two of them in one block could not be told apart.
     */
    public enum Color implements StringRepresentable {
        OLIVE("olive"), SAND("sand");
        private final String id;
        Color(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    public enum Style implements StringRepresentable {
        STEEL("steel"), MESH("mesh");
        private final String id;
        Style(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    /**
     * The values are olive, grey and medical. The property built from this enum is also named
     * "style", the same as STYLE, STYLE_DIAL_KEYPAD and STYLE_BUNKER_RADAR.
     */
    public enum StyleOliveGrey implements StringRepresentable {
        OLIVE("olive"), GREY("grey"), MEDICAL("medical");
        private final String id;
        StyleOliveGrey(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    /**
     * Four values, olive, grey, rust and wood. It shares the "olive" id with Color,
     * ColorBlueOlive, ColorJuteOlive and ColorOliveRed, yet each is its own type, so their values
     * cannot be swapped for one another.
     */
    public enum ColorOliveGrey implements StringRepresentable {
        OLIVE("olive"), GREY("grey"), RUST("rust"), WOOD("wood");
        private final String id;
        ColorOliveGrey(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    /**
     * MountFloorWall holds the same two ids in the opposite declaration order. They remain
     * distinct types with distinct properties, all keyed "mount" like MountWallCeiling and
     * MountWallPost.
     */
    public enum Mount implements StringRepresentable {
        WALL("wall"), FLOOR("floor");
        private final String id;
        Mount(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    public enum StyleDialKeypad implements StringRepresentable {
        DIAL("dial"), KEYPAD("keypad");
        private final String id;
        StyleDialKeypad(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    public enum ColorBlueOlive implements StringRepresentable {
        BLUE("blue"), OLIVE("olive");
        private final String id;
        ColorBlueOlive(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    /**
     * Both this enum and HeightFullLow serialize a "full" value; their second values differ,
     * "half" here and "low" there.
     */
    public enum Height implements StringRepresentable {
        FULL("full"), HALF("half");
        private final String id;
        Height(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    /**
     * Four values. ShapeFlatSlope shares the property name "shape" but none of these ids.
     */
    public enum Shape implements StringRepresentable {
        SINGLE("single"), STRAIGHT("straight"), CORNER("corner"), LOOSE("loose");
        private final String id;
        Shape(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    public enum HeightFullLow implements StringRepresentable {
        FULL("full"), LOW("low");
        private final String id;
        HeightFullLow(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    public enum ColorJuteOlive implements StringRepresentable {
        JUTE("jute"), OLIVE("olive");
        private final String id;
        ColorJuteOlive(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    /**
     * Three of the five ids begin with "coil"; each keeps its underscore in the serialized form.
     */
    public enum Type implements StringRepresentable {
        COIL("coil"), COIL_POST("coil_post"), COIL_CUT("coil_cut"),
        FENCE("fence"), WALL_TOP("wall_top");
        private final String id;
        Type(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    /**
     * Eleven values: two single forms followed by nine two- or one-letter cell ids. The PART
     * property therefore has eleven states, against five each for PART_SINGLE_TOP_LEFT and
     * PART_SINGLE_NW.
     */
    public enum Part implements StringRepresentable {
        SINGLE("single"), SINGLE_2("single_2"),
        NW("nw"), N("n"), NE("ne"), W("w"), C("c"), E("e"), SW("sw"), S("s"), SE("se");
        private final String id;
        Part(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    public enum MountWallCeiling implements StringRepresentable {
        WALL("wall"), CEILING("ceiling");
        private final String id;
        MountWallCeiling(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    public enum ShapeFlatSlope implements StringRepresentable {
        FLAT("flat"), SLOPE("slope"), WALL("wall");
        private final String id;
        ShapeFlatSlope(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    public enum ColorWoodlandDesert implements StringRepresentable {
        WOODLAND("woodland"), DESERT("desert");
        private final String id;
        ColorWoodlandDesert(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    public enum StyleBunkerRadar implements StringRepresentable {
        BUNKER("bunker"), RADAR("radar"), POWER("power");
        private final String id;
        StyleBunkerRadar(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    /**
     * Three values, serialized under the key "status".
     */
    public enum Status implements StringRepresentable {
        LOCKED("locked"), OPEN("open"), BROKEN("broken");
        private final String id;
        Status(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    public enum MountWallPost implements StringRepresentable {
        WALL("wall"), POST("post");
        private final String id;
        MountWallPost(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    public enum PartSingleTopLeft implements StringRepresentable {
        SINGLE("single"), TOP_LEFT("top_left"), TOP_RIGHT("top_right"),
        BOTTOM_LEFT("bottom_left"), BOTTOM_RIGHT("bottom_right");
        private final String id;
        PartSingleTopLeft(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    public enum PartSingleNw implements StringRepresentable {
        SINGLE("single"), NW("nw"), NE("ne"), SW("sw"), SE("se");
        private final String id;
        PartSingleNw(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    /**
     * Adds "red" to olive and sand, and "sand" is also a value of Color.
     */
    public enum ColorOliveRed implements StringRepresentable {
        OLIVE("olive"), RED("red"), SAND("sand");
        private final String id;
        ColorOliveRed(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    /**
     * Both Bag and Load serialize an "empty" value, but under different keys, "bag" and "load".
     */
    public enum Bag implements StringRepresentable {
        SALINE("saline"), BLOOD("blood"), EMPTY("empty");
        private final String id;
        Bag(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    public enum MountFloorWall implements StringRepresentable {
        FLOOR("floor"), WALL("wall");
        private final String id;
        MountFloorWall(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    public enum Load implements StringRepresentable {
        CLOTHES("clothes"), EMPTY("empty");
        private final String id;
        Load(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    public enum Pose implements StringRepresentable {
        LYING("lying"), SITTING("sitting");
        private final String id;
        Pose(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    /**
     * Woodland and desert also appear in ColorWoodlandDesert, which is keyed "color" rather than
     * "uniform".
     */
    public enum Uniform implements StringRepresentable {
        WOODLAND("woodland"), DESERT("desert"), DARK("dark");
        private final String id;
        Uniform(String id) { this.id = id; }
        @Override public String getSerializedName() { return id; }
    }

    // --- families -------------------------------------------------------

    public static final EnumProperty<Kind> KIND = EnumProperty.create("kind", Kind.class);
    /**
     * Three values; combined with KIND it gives the 15-state product noted above.
     */
    public static final EnumProperty<Loot> LOOT = EnumProperty.create("loot", Loot.class);
    /**
     * Boolean properties serialize as "true" or "false" under their own name, so this one doubles
     * the state count of any block that adds it.
     */
    public static final BooleanProperty STACKED = BooleanProperty.create("stacked");
    public static final EnumProperty<Color> COLOR = EnumProperty.create("color", Color.class);
    public static final EnumProperty<Style> STYLE = EnumProperty.create("style", Style.class);
    /**
     * Keyed "style", the same as STYLE, so a block needing both value sets could not hold both
     * under one name.
     */
    public static final EnumProperty<StyleOliveGrey> STYLE_OLIVE_GREY = EnumProperty.create("style", StyleOliveGrey.class);
    public static final EnumProperty<ColorOliveGrey> COLOR_OLIVE_GREY = EnumProperty.create("color", ColorOliveGrey.class);
    public static final EnumProperty<Mount> MOUNT = EnumProperty.create("mount", Mount.class);
    public static final EnumProperty<StyleDialKeypad> STYLE_DIAL_KEYPAD = EnumProperty.create("style", StyleDialKeypad.class);
    public static final EnumProperty<ColorBlueOlive> COLOR_BLUE_OLIVE = EnumProperty.create("color", ColorBlueOlive.class);
    public static final EnumProperty<Height> HEIGHT = EnumProperty.create("height", Height.class);
    public static final BooleanProperty TORN = BooleanProperty.create("torn");
    public static final EnumProperty<Shape> SHAPE = EnumProperty.create("shape", Shape.class);
    public static final EnumProperty<HeightFullLow> HEIGHT_FULL_LOW = EnumProperty.create("height", HeightFullLow.class);
    public static final EnumProperty<ColorJuteOlive> COLOR_JUTE_OLIVE = EnumProperty.create("color", ColorJuteOlive.class);
    public static final EnumProperty<Type> TYPE = EnumProperty.create("type", Type.class);
    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);
    public static final BooleanProperty RUSTY = BooleanProperty.create("rusty");
    public static final BooleanProperty DAMAGED = BooleanProperty.create("damaged");
    public static final EnumProperty<MountWallCeiling> MOUNT_WALL_CEILING = EnumProperty.create("mount", MountWallCeiling.class);
    public static final EnumProperty<ShapeFlatSlope> SHAPE_FLAT_SLOPE = EnumProperty.create("shape", ShapeFlatSlope.class);
    public static final EnumProperty<ColorWoodlandDesert> COLOR_WOODLAND_DESERT = EnumProperty.create("color", ColorWoodlandDesert.class);
    public static final EnumProperty<StyleBunkerRadar> STYLE_BUNKER_RADAR = EnumProperty.create("style", StyleBunkerRadar.class);
    public static final EnumProperty<Status> STATUS = EnumProperty.create("status", Status.class);
    /**
     * Bounds are inclusive, so 0 to 15 gives 16 values, the widest range here. VARIANT_0_1,
     * VARIANT_0_3 and VARIANT_0_2 reuse the key "variant" with 2, 4 and 3 values.
     */
    public static final IntegerProperty VARIANT = IntegerProperty.create("variant", 0, 15);
    public static final EnumProperty<MountWallPost> MOUNT_WALL_POST = EnumProperty.create("mount", MountWallPost.class);
    public static final EnumProperty<PartSingleTopLeft> PART_SINGLE_TOP_LEFT = EnumProperty.create("part", PartSingleTopLeft.class);
    /**
     * Only two values, 0 and 1, so it adds the same factor of two as a boolean while serializing
     * as a number.
     */
    public static final IntegerProperty VARIANT_0_1 = IntegerProperty.create("variant", 0, 1);
    public static final EnumProperty<PartSingleNw> PART_SINGLE_NW = EnumProperty.create("part", PartSingleNw.class);
    /**
     * Starts at 1, not 0, so a state carrying it always records at least one; the four values are
     * 1, 2, 3 and 4.
     */
    public static final IntegerProperty COUNT = IntegerProperty.create("count", 1, 4);
    public static final EnumProperty<ColorOliveRed> COLOR_OLIVE_RED = EnumProperty.create("color", ColorOliveRed.class);
    /**
     * Shares the key "count" with COUNT but stops at 3, giving three states instead of four.
     */
    public static final IntegerProperty COUNT_1_3 = IntegerProperty.create("count", 1, 3);
    public static final IntegerProperty VARIANT_0_3 = IntegerProperty.create("variant", 0, 3);
    public static final EnumProperty<Bag> BAG = EnumProperty.create("bag", Bag.class);
    public static final EnumProperty<MountFloorWall> MOUNT_FLOOR_WALL = EnumProperty.create("mount", MountFloorWall.class);
    public static final EnumProperty<Load> LOAD = EnumProperty.create("load", Load.class);
    public static final EnumProperty<Pose> POSE = EnumProperty.create("pose", Pose.class);
    public static final EnumProperty<Uniform> UNIFORM = EnumProperty.create("uniform", Uniform.class);
    /**
     * Three values, 0 to 2, under the same "variant" key as the other variant ranges.
     */
    public static final IntegerProperty VARIANT_0_2 = IntegerProperty.create("variant", 0, 2);

    /**
     * The constructor is private and the class is final, so it is never instantiated; all members
     * are static.
     */
    private NeuProps() {
    }
}
