/*
 * Declares the block-state properties for the construction kit, each backed by an enum whose
 * serialized names become the values stored in block states. EnumProperty.create takes its allowed
 * values from the enum class, so adding a constant adds a new state value. CabinPart also has two
 * predicates that split its four cells into front or rear halves and lower or upper halves.
 */
package com.ixnovik.cities.leisure.construction;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** Properties for the construction kit. */
public final class KranProperties {

    /**
     * Private constructor, so the class is only a holder of static properties and is never
     * instantiated.
     */
    private KranProperties() {
    }

    /** Which cell of the two-by-two crane cabin this block is. */
    public static final EnumProperty<CabinPart> CABIN_PART = EnumProperty.create("part", CabinPart.class);

    /** Site tool variants. */
    public static final EnumProperty<ToolKind> TOOL = EnumProperty.create("kind", ToolKind.class);

    /** fence_notice - sign variants of the fence notice. */
    public static final EnumProperty<NoticeKind> NOTICE = EnumProperty.create("variant", NoticeKind.class);

    /**
     * front() and lower() together pick out exactly one cell; for example REAR_UPPER gives false
     * for both.
     */
    public enum CabinPart implements StringRepresentable {
        FRONT_LOWER("front_lower"), FRONT_UPPER("front_upper"),
        REAR_LOWER("rear_lower"), REAR_UPPER("rear_upper");

        /**
         * This string is what getSerializedName returns and what saved states store, so renaming
         * it changes how existing blocks read back.
         */
        private final String name;

        CabinPart(String name) {
            this.name = name;
        }

        public boolean front() {
            return this == FRONT_LOWER || this == FRONT_UPPER;
        }

        public boolean lower() {
            return this == FRONT_LOWER || this == REAR_LOWER;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /**
     * Each constant becomes a value of the "kind" property through TOOL.
     */
    public enum ToolKind implements StringRepresentable {
        DRILL("drill"), HAMMER("hammer"), SAW("saw"), LEVEL("level"),
        TROWEL("trowel"), SHOVEL("shovel"), PICKAXE("pickaxe");

        private final String name;

        ToolKind(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /** The sign shown on a fence notice. */
    public enum NoticeKind implements StringRepresentable {
        KEEP_OUT("keep_out"), PPE("ppe"), EXIT("exit"),
        SPEED("speed"), OFFICE("office"), FIRST_AID("first_aid");

        private final String name;

        NoticeKind(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
