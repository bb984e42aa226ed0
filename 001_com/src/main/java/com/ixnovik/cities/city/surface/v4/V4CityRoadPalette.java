/*
 * Defines a 13-block transverse road profile and maps each position in it to a surface role and a
 * block state. roleAtLateral classifies a signed offset from the road centre. state and
 * centerMarkingState pick block states, merge settles overlapping roles, and clearanceTopY gives
 * the height to keep clear above the road. Block states come from a nested holder that looks up
 * b7_roads blocks in the registry and falls back to vanilla blocks.
 */
package com.ixnovik.cities.city.surface.v4;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Transverse road-palette closure over the core road material facts. */
public final class V4CityRoadPalette {
    public static final int SIDEWALK_WIDTH = 3;
    public static final int ASPHALT_WIDTH_PER_SIDE = 3;
    /**
     * This is 3 * 2 + 1 = 7: three asphalt blocks on each side plus the centre line.
     */
    public static final int CARRIAGEWAY_WIDTH = ASPHALT_WIDTH_PER_SIDE * 2 + 1;
    /**
     * This is 3 + 7 + 3 = 13, the width roleAtLateral's error message refers to.
     */
    public static final int USABLE_WIDTH =
            SIDEWALK_WIDTH + CARRIAGEWAY_WIDTH + SIDEWALK_WIDTH;
    /**
     * Integer division gives 13 / 2 = 6, so valid laterals run from -6 to 6.
     */
    public static final int HALF_WIDTH = USABLE_WIDTH / 2;
    public static final int REQUIRED_CLEARANCE_BLOCKS = 5;
    public static final int CENTER_MARKING_LENGTH = 3;
    public static final int CENTER_MARKING_GAP = 3;

    private V4CityRoadPalette() {}

    public enum SurfaceRole {SIDEWALK, ASPHALT, CENTER_MARKING}

    /** Exact road-centre-relative transverse role; positive and negative are mirrored. */
    public static SurfaceRole roleAtLateral(final int lateral) {
        if (lateral < -HALF_WIDTH || lateral > HALF_WIDTH) {
            throw new IllegalArgumentException("Road lateral lies outside the 13-block profile");
        }
        // Laterals 4 to 6 on each side are sidewalk (three blocks), 1 to 3 are asphalt and 0 is
        // the centre marking. For example, -5 is sidewalk and -2 is asphalt.
        if (Math.abs(lateral) >= ASPHALT_WIDTH_PER_SIDE + 1) return SurfaceRole.SIDEWALK;
        return lateral == 0 ? SurfaceRole.CENTER_MARKING : SurfaceRole.ASPHALT;
    }

    public static BlockState state(final SurfaceRole role, final int x, final int z) {
        return switch (Objects.requireNonNull(role, "surface role")) {
            // The cracked test runs first and wins when both match. For example, x=7, z=0 gives
            // cracked. x=0, z=2 gives (0 + 4) mod 31 = 4, so broken. Any other column is plain
            // sidewalk.
            case SIDEWALK -> Math.floorMod(x, 23) == 7 && Math.floorMod(z, 5) == 0
                    ? RoadSurface.SIDEWALK_CRACKED
                    : Math.floorMod(Math.addExact(x, Math.multiplyExact(2, z)), 31) == 4
                    ? RoadSurface.SIDEWALK_BROKEN
                    : RoadSurface.SIDEWALK;
            case ASPHALT -> RoadSurface.ASPHALT;
            // This always returns the marking state for any x and z; the dashed pattern comes only
            // from centerMarkingState.
            case CENTER_MARKING -> RoadSurface.MARKING;
        };
    }

    /**
     * The JVM initialises this holder on first use, so the registry lookups run only when a road
     * state is first requested.
     */
    private static final class RoadSurface {
        static final BlockState ASPHALT = resolve("b7_roads:asphalt", Blocks.GRAY_CONCRETE);
        static final BlockState MARKING = resolve("b7_roads:asphalt_marking", Blocks.WHITE_CONCRETE);
        static final BlockState SIDEWALK = resolve("b7_roads:sidewalk", Blocks.SMOOTH_STONE);
        static final BlockState SIDEWALK_CRACKED = resolve(
                "b7_roads:sidewalk_cracked", Blocks.CRACKED_STONE_BRICKS);
        static final BlockState SIDEWALK_BROKEN = resolve("b7_roads:sidewalk_broken", Blocks.ANDESITE);

        private static BlockState resolve(final String id, final Block fallback) {
            try {
                final ResourceLocation location = ResourceLocation.tryParse(id);
                // A null location means tryParse could not parse the id. containsKey is checked
                // before get, so a missing id falls through to the fallback.
                final Block resolved = location != null && BuiltInRegistries.BLOCK.containsKey(location)
                        ? BuiltInRegistries.BLOCK.get(location)
                        : null;
                // A block that resolves to air is treated as unresolved.
                if (resolved != null && !resolved.defaultBlockState().isAir()) {
                    return resolved.defaultBlockState();
                }
            } catch (final RuntimeException ignored) {
                // Fall back to the vanilla block below.
            }
            return fallback.defaultBlockState();
        }
    }

    public static BlockState centerMarkingState(final int longitudinal) {
        // The period is 3 + 3 = 6: offsets 0 to 2 are marking and 3 to 5 are asphalt. For example,
        // 7 maps to 1 and gives marking, while -1 maps to 5 by floorMod and gives asphalt.
        return Math.floorMod(longitudinal, CENTER_MARKING_LENGTH + CENTER_MARKING_GAP)
                < CENTER_MARKING_LENGTH
                ? RoadSurface.MARKING
                : RoadSurface.ASPHALT;
    }

    public static BlockState parkingMarkingState() { return RoadSurface.MARKING; }

    public static BlockState parkingAsphaltState() { return RoadSurface.ASPHALT; }

    /** Overlap owner: asphalt wins, then centre marking, then sidewalk. */
    public static SurfaceRole merge(final SurfaceRole first, final SurfaceRole second) {
        final SurfaceRole firstRole = Objects.requireNonNull(first, "first surface role");
        final SurfaceRole secondRole = Objects.requireNonNull(second, "second surface role");
        // The result does not depend on argument order. For example, SIDEWALK with CENTER_MARKING
        // gives CENTER_MARKING, and ASPHALT with anything gives ASPHALT.
        if (firstRole == SurfaceRole.ASPHALT || secondRole == SurfaceRole.ASPHALT) {
            return SurfaceRole.ASPHALT;
        }
        if (firstRole == SurfaceRole.CENTER_MARKING || secondRole == SurfaceRole.CENTER_MARKING) {
            return SurfaceRole.CENTER_MARKING;
        }
        return SurfaceRole.SIDEWALK;
    }

    /**
     * Returns whichever is higher, the current top or five blocks above ground. For example,
     * groundY 64 with current 66 gives 69, and with current 72 gives 72. addExact throws instead
     * of wrapping on overflow.
     */
    public static int clearanceTopY(final int groundY, final int currentHighestY) {
        return Math.max(
                currentHighestY,
                Math.addExact(groundY, REQUIRED_CLEARANCE_BLOCKS));
    }
}
