/*
 * Defines the block state properties and value enums that the construction blocks add to their
 * state definitions, plus one helper that turns an axis-based state. Most properties reuse vanilla
 * ones or wrap the enums below. Each enum's getSerializedName value is what appears in saved
 * states and block-state files. rotateAxis is meant for blocks whose state includes AXIS.
 */
package com.ixnovik.cities.leisure.construction;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Block state properties shared by the construction blocks. */
public final class ConstructionProperties {

    /**
     * Private so the class, which only holds constants and a static helper, cannot be
     * instantiated.
     */
    private ConstructionProperties() {}

    /** Lower/upper half of a two-block-tall block. */
    public static final EnumProperty<DoubleBlockHalf> PART = EnumProperty.create("part", DoubleBlockHalf.class);

    /** Horizontal axis (X or Z). */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    public static final IntegerProperty LAYERS = BlockStateProperties.LAYERS;

    /** Safety fence: what is stretched between the posts. */
    public static final EnumProperty<FenceCover> COVER = EnumProperty.create("cover", FenceCover.class);

    /**
     * Nine values, 0 through 8. Its serialized name "part" is the same one used by PART and
     * EXCAVATOR_PART.
     */
    public static final IntegerProperty SIGN_PART = IntegerProperty.create("part", 0, 8);

    public static final EnumProperty<BarrowFill> FILL = EnumProperty.create("fill", BarrowFill.class);

    public static final EnumProperty<PalletLoad> LOAD = EnumProperty.create("load", PalletLoad.class);

    /**
     * Four values, 0 through 3.
     */
    public static final IntegerProperty QUARTER = IntegerProperty.create("quarter", 0, 3);

    public static final EnumProperty<PileMaterial> MATERIAL = EnumProperty.create("material", PileMaterial.class);

    public static final EnumProperty<ExcavatorPart> EXCAVATOR_PART =
            EnumProperty.create("part", ExcavatorPart.class);

    /** Excavator parts with their forward and vertical offsets. */
    public enum ExcavatorPart implements StringRepresentable {
        /**
         * Each constant carries its offset from the body cell: forward counts cells along the
         * facing and up counts cells upward. So FRONT sits one cell ahead of BODY, and BOOM sits
         * one cell ahead and one cell up.
         */
        FRONT("front", 1, 0), BODY("body", 0, 0), REAR("rear", -1, 0),
        // upper layer
        BOOM("boom", 1, 1), CANOPY("canopy", 0, 1);
        private final String name;
        public final int forward;
        public final int up;
        ExcavatorPart(String name, int forward, int up) { this.name = name; this.forward = forward; this.up = up; }
        /**
         * The returned string is the value stored for this constant in block states, so renaming
         * it changes how saved states are read back.
         */
        @Override public String getSerializedName() { return name; }
    }

    public enum FenceCover implements StringRepresentable {
        NONE("none"), GREEN("green"), BANNER("banner");
        private final String name;
        FenceCover(String name) { this.name = name; }
        @Override public String getSerializedName() { return name; }
    }

    public enum BarrowFill implements StringRepresentable {
        EMPTY("empty"), SAND("sand"), BRICKS("bricks"), RUBBLE("rubble");
        private final String name;
        BarrowFill(String name) { this.name = name; }
        @Override public String getSerializedName() { return name; }
    }

    public enum PalletLoad implements StringRepresentable {
        BRICKS("bricks"), CEMENT("cement"), BLOCKS("blocks"), PIPES("pipes"), WRAPPED("wrapped");
        private final String name;
        PalletLoad(String name) { this.name = name; }
        @Override public String getSerializedName() { return name; }
    }

    public enum PileMaterial implements StringRepresentable {
        SAND("sand"), GRAVEL("gravel"), RUBBLE("rubble");
        private final String name;
        PileMaterial(String name) { this.name = name; }
        @Override public String getSerializedName() { return name; }
    }

    /** Swaps a state's {@link #AXIS} between X and Z on quarter turns. */
    public static BlockState rotateAxis(BlockState state, Rotation rotation) {
        // Only quarter turns change the axis: X becomes Z and Z becomes X, so an X-axis state
        // under CLOCKWISE_90 comes back as Z. The state must contain AXIS, since getValue throws
        // for a property the state lacks.
        switch (rotation) {
            case CLOCKWISE_90, COUNTERCLOCKWISE_90 -> {
                Direction.Axis axis = state.getValue(AXIS);
                return state.setValue(AXIS, axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
            }
            // NONE and CLOCKWISE_180 return the state unchanged, because a half turn leaves a
            // horizontal axis on the same line.
            default -> {
                return state;
            }
        }
    }
}
