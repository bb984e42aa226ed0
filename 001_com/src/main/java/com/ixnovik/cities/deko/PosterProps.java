package com.ixnovik.cities.deko;

import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Block state properties and variant counts shared by the poster families: sheet, tear-off,
 * wide and tall.
 */
public final class PosterProps {
    private PosterProps() {}

    /**
     * These refer to the counts declared below. That works because those are constant variables,
     * inlined at compile time, so they are never read as 0 here.
     */
    public static final IntegerProperty SHEET_VARIANT  = IntegerProperty.create("variant", 0, PosterProps.SHEET_COUNT - 1);
    public static final IntegerProperty TEAROFF_VARIANT = IntegerProperty.create("variant", 0, PosterProps.TEAROFF_COUNT - 1);
    public static final IntegerProperty WIDE_VARIANT   = IntegerProperty.create("variant", 0, PosterProps.WIDE_COUNT - 1);
    public static final IntegerProperty TALL_VARIANT   = IntegerProperty.create("variant", 0, PosterProps.TALL_COUNT - 1);

    public enum Mount implements DekoProps.Named { WALL, FENCE, BOARD }

    /** All mounts, including the board. */
    public static final EnumProperty<Mount> MOUNT = EnumProperty.create("mount", Mount.class);
    /** Wall and fence only, for posters that cannot go on a board. */
    public static final EnumProperty<Mount> MOUNT_FLAT =
            EnumProperty.create("mount", Mount.class, Mount.WALL, Mount.FENCE);

    public enum Side implements DekoProps.Named { LEFT, RIGHT }
    /** Which half of a wide poster a block is. */
    public static final EnumProperty<Side> SIDE = EnumProperty.create("part", Side.class);

    public enum Half implements DekoProps.Named { LOWER, UPPER }
    /** Which half of a tall poster a block is. */
    public static final EnumProperty<Half> HALF = EnumProperty.create("part", Half.class);

    // Number of variants per poster family.
    public static final int SHEET_COUNT = 56;
    /**
     * Each count is exclusive: valid variants run from 0 to count-1, as enforced by the VARIANT
     * properties and PosterStateIds.check.
     */
    public static final int TEAROFF_COUNT = 52;
    public static final int WIDE_COUNT = 50;
    public static final int TALL_COUNT = 50;

    public static final int SHEET_EGGS = 50;
    public static final int TEAROFF_EGGS = 50;
}
