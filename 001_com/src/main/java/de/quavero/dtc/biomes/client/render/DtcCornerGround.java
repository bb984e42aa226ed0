/*
 * Decides which ground palette slot each corner of a block's top face should show by sampling the
 * 3x3 block of positions around it at the same height. capture reads each cell through
 * eligibleSurface and packs the results into a Capture. The Capture holds a 36-bit neighbourhood
 * with one 4-bit slot per cell, north row first and west to east, plus an 18-bit mask marking
 * native sand or snow neighbours. cornerCode and the wholeFaceCode overloads turn such a
 * neighbourhood into one base-maxSlot integer whose four digits are the slots chosen for the
 * north-west, north-east, south-west and south-east corners. valid and uniform let callers check a
 * neighbourhood before relying on those codes.
 */
package de.quavero.dtc.biomes.client.render;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

final class DtcCornerGround {
    static final int CORNER_NORTH_WEST = 0;
    static final int CORNER_NORTH_EAST = 1;
    static final int CORNER_SOUTH_EAST = 2;
    static final int CORNER_SOUTH_WEST = 3;

    /**
     * Cell indexes follow capture's loop order, index = (zOffset + 1) * 3 + (xOffset + 1), so the
     * centre is 4 and its slot occupies bits 16 to 19.
     */
    private static final int NORTH_WEST = 0;
    private static final int NORTH = 1;
    private static final int NORTH_EAST = 2;
    private static final int WEST = 3;
    private static final int CENTER = 4;
    private static final int EAST = 5;
    private static final int SOUTH_WEST = 6;
    private static final int SOUTH = 7;
    private static final int SOUTH_EAST = 8;
    /**
     * Nine 4-bit cells give 36 bits; validNeighborhood rejects anything above them, and any
     * negative value such as UNAVAILABLE_CAPTURE's -1.
     */
    private static final long NEIGHBOURHOOD_BITS = 0xF_FFFF_FFFFL;
    private static final int NATIVE_MATERIAL_BITS = 0x3FFFF;
    /**
     * Its -1 neighbourhood fails validNeighborhood, so valid and uniform give false and cornerCode
     * and both wholeFaceCode forms give -1 for it.
     */
    private static final Capture UNAVAILABLE_CAPTURE = new Capture(-1L, 0);

    /**
     * A cell never has both a slot and a native mark, because a native record decodes to volume 0
     * in capture and so keeps slot 0.
     */
    record Capture(long neighborhood, int nativeEdges) {
    }

    private DtcCornerGround() {
    }

    static long neighborhood(
        final BlockAndTintGetter level,
        final BlockPos pos,
        final DtcVisualBiome biome,
        final int maxSlot
    ) {
        return capture(level, pos, biome, maxSlot, false).neighborhood();
    }

    /**
     * Packs the 3x3 surrounding into 4 bits per cell (slot) and, for native
     * sand or snow neighbours, 2 bits per cell into the native edge mask.
     */
    static Capture capture(
        final BlockAndTintGetter level,
        final BlockPos pos,
        final DtcVisualBiome biome,
        final int maxSlot,
        final boolean allowNativeEdges
    ) {
        // Cells can only be classified through the render view's biome data, and only for a biome
        // with custom textures.
        if (!(level instanceof DtcRenderBiomeView view) || !biome.hasCustomTextures()) {
            return UNAVAILABLE_CAPTURE;
        }
        // Slot 0 means an empty or rejected cell, so the palette needs 2 to 16 entries to give
        // slots 1 to 15 that fit in 4 bits; maxSlot must lie in that range.
        final int finalSlot = DtcGroundPalette.slots(biome).size() - 1;
        if (finalSlot <= 0 || finalSlot > 15 || maxSlot <= 0 || maxSlot > finalSlot) {
            return UNAVAILABLE_CAPTURE;
        }
        try {
            // scratch goes to every eligibleSurface call and on to DtcConnectedGround.exposed, so
            // the probed cell is held in a different object, mutable.
            final BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
            final int centerRecord = eligibleSurface(
                level,
                view,
                pos,
                biome,
                finalSlot,
                scratch,
                false,
                0
            );
            // The centre is read without native edges and must yield exactly maxSlot; any other
            // slot, including 0 for an unmatched block, makes the capture unavailable.
            final int centerSlot = centerRecord & 0xF;
            if (centerSlot != maxSlot) {
                return UNAVAILABLE_CAPTURE;
            }
            // The centre's height (its snow layers, or 8 for a full block) is the volume every
            // neighbour must match.
            final int centerVolume = centerRecord >>> 4;
            long neighborhood = (long) centerSlot << (CENTER * 4);
            int nativeEdges = 0;
            final BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
            int index = 0;
            for (int zOffset = -1; zOffset <= 1; zOffset++) {
                for (int xOffset = -1; xOffset <= 1; xOffset++) {
                    if (index == CENTER) {
                        index++;
                        continue;
                    }
                    mutable.setWithOffset(
                        pos,
                        xOffset,
                        0,
                        zOffset
                    );
                    final int record = eligibleSurface(
                        level,
                        view,
                        mutable,
                        biome,
                        finalSlot,
                        scratch,
                        allowNativeEdges,
                        centerVolume
                    );
                    // A native record (256 or 512) decodes to volume 0 here, which never equals
                    // the centre's volume of at least 1, so it keeps slot 0; ground at another
                    // height, such as 3 snow layers beside an 8-high centre, also gives 0.
                    final int volume = (record >>> 4) & 0xF;
                    final int neighborSlot = volume == centerVolume
                        ? record & 0xF
                        : 0;
                    neighborhood |= (long) neighborSlot << (index * 4);
                    // Ground records stay below 256 (at most 8 << 4 | 15 = 143), so only native
                    // records add a 1 or 2 to the cell's 2-bit field.
                    nativeEdges |= (record >>> 8) << (index * 2);
                    index++;
                }
            }
            return new Capture(neighborhood, nativeEdges);
        } catch (final RuntimeException exception) {
            return UNAVAILABLE_CAPTURE;
        }
    }

    /**
     * Encodes the four cells around one corner as a base-maxSlot number after empty cells are
     * filled. With maxSlot 3 and slots 3, 3, 1, 2 (NW, NE, SW, SE) the code is ((2*3 + 2)*3 + 0)*3
     * + 1 = 73. Results run from 0 to maxSlot^4 - 1, and -1 means bad input or a slot above
     * maxSlot.
     */
    static int cornerCode(
        final long neighborhood,
        final int corner,
        final int maxSlot
    ) {
        if (!validNeighborhood(neighborhood)
            || corner < CORNER_NORTH_WEST
            || corner > CORNER_SOUTH_WEST
            || maxSlot <= 0
            || maxSlot > 15
            || neighborhoodSlot(neighborhood, CENTER) == 0) {
            return -1;
        }
        final int tuple = cornerTuple(neighborhood, corner);
        for (int quadrant = 0; quadrant < 4; quadrant++) {
            if (tupleSlot(tuple, quadrant) > maxSlot) {
                return -1;
            }
        }
        // The centre is part of every corner tuple and was checked to be non-zero, so every empty
        // quadrant finds a filled one to copy.
        final int complete = fillUnknownQuadrants(tuple);
        final int northWest = tupleSlot(complete, 0);
        final int northEast = tupleSlot(complete, 1);
        final int southWest = tupleSlot(complete, 2);
        final int southEast = tupleSlot(complete, 3);
        if ((northWest | northEast | southWest | southEast) == 0) {
            return -1;
        }
        return (((northWest - 1) * maxSlot + northEast - 1) * maxSlot
            + southWest - 1) * maxSlot + southEast - 1;
    }

    /**
     * Each corner digit is the most common slot of its 2x2 tuple rather than the tuple itself, so
     * each corner gets a single texture choice. Every tuple contains the non-zero centre, so
     * majoritySlot always has a slot to pick.
     */
    static int wholeFaceCode(
        final long neighborhood,
        final int maxSlot
    ) {
        if (!validNeighborhood(neighborhood)
            || maxSlot <= 0
            || maxSlot > 15
            || neighborhoodSlot(neighborhood, CENTER) == 0) {
            return -1;
        }
        for (int index = NORTH_WEST; index <= SOUTH_EAST; index++) {
            if (neighborhoodSlot(neighborhood, index) > maxSlot) {
                return -1;
            }
        }
        final int northWest = majoritySlot(cornerTuple(neighborhood, CORNER_NORTH_WEST));
        final int northEast = majoritySlot(cornerTuple(neighborhood, CORNER_NORTH_EAST));
        final int southWest = majoritySlot(cornerTuple(neighborhood, CORNER_SOUTH_WEST));
        final int southEast = majoritySlot(cornerTuple(neighborhood, CORNER_SOUTH_EAST));
        return (((northWest - 1) * maxSlot + northEast - 1) * maxSlot
            + southWest - 1) * maxSlot + southEast - 1;
    }

    /**
     * A corner touching a native snow cell takes the palette's snow slot, and one touching native
     * sand but no snow takes the sand slot. Without native marks the plain majority code is used.
     */
    static int wholeFaceCode(
        final long neighborhood,
        final int nativeEdges,
        final DtcVisualBiome biome
    ) {
        // The centre's own field (bits 8 and 9) must be clear, matching capture, which never marks
        // the centre.
        if (biome == null
            || !biome.hasCustomTextures()
            || (nativeEdges & ~NATIVE_MATERIAL_BITS) != 0
            || ((nativeEdges >>> 8) & 3) != 0) {
            return -1;
        }
        final List<String> slots = DtcGroundPalette.slots(biome);
        final int maxSlot = slots.size() - 1;
        if (nativeEdges == 0) {
            return wholeFaceCode(neighborhood, maxSlot);
        }
        if (!valid(neighborhood, maxSlot, neighborhoodSlot(neighborhood, CENTER))) {
            return -1;
        }
        long materials = 0L;
        // Each 2-bit mark is widened to a 4-bit field so cornerTuple can read the marks too; a
        // mark of 3, or a mark on a cell that also has a slot, rejects the input.
        for (int index = NORTH_WEST; index <= SOUTH_EAST; index++) {
            final int material = (nativeEdges >>> (index * 2)) & 3;
            if (material == 3 || material != 0 && neighborhoodSlot(neighborhood, index) != 0) {
                return -1;
            }
            materials |= (long) material << (index * 4);
        }
        // Both names must sit above index 0, since slot 0 means no ground; indexOf gives -1 for a
        // missing name.
        final int sand = slots.indexOf("sand");
        final int snow = slots.indexOf("snow");
        if (sand <= 0 || snow <= 0) {
            return -1;
        }
        return (((anchoredSlot(
            cornerTuple(neighborhood, CORNER_NORTH_WEST),
            cornerTuple(materials, CORNER_NORTH_WEST),
            sand,
            snow
        ) - 1) * maxSlot + anchoredSlot(
            cornerTuple(neighborhood, CORNER_NORTH_EAST),
            cornerTuple(materials, CORNER_NORTH_EAST),
            sand,
            snow
        ) - 1) * maxSlot + anchoredSlot(
            cornerTuple(neighborhood, CORNER_SOUTH_WEST),
            cornerTuple(materials, CORNER_SOUTH_WEST),
            sand,
            snow
        ) - 1) * maxSlot + anchoredSlot(
            cornerTuple(neighborhood, CORNER_SOUTH_EAST),
            cornerTuple(materials, CORNER_SOUTH_EAST),
            sand,
            snow
        ) - 1;
    }

    /**
     * Snow outranks sand: materials 1, 2, 0, 0 give snow. Only when neither appears does the
     * majority of ground slots decide.
     */
    private static int anchoredSlot(
        final int slots,
        final int materials,
        final int sand,
        final int snow
    ) {
        boolean hasSand = false;
        for (int quadrant = 0; quadrant < 4; quadrant++) {
            final int material = tupleSlot(materials, quadrant);
            if (material == 2) {
                return snow;
            }
            hasSand |= material == 1;
        }
        return hasSand ? sand : majoritySlot(slots);
    }

    /**
     * Ties go to the lower slot, so 2, 0, 3, 2 and 3, 2, 0, 0 both give 2; if all four are 0 the
     * start value 16, outside the 4-bit range, comes back.
     */
    private static int majoritySlot(final int tuple) {
        int result = 16;
        int maximum = 0;
        for (int candidate = 0; candidate < 4; candidate++) {
            final int slot = tupleSlot(tuple, candidate);
            if (slot == 0) {
                continue;
            }
            int count = 0;
            for (int quadrant = 0; quadrant < 4; quadrant++) {
                count += tupleSlot(tuple, quadrant) == slot ? 1 : 0;
            }
            if (count > maximum || count == maximum && slot < result) {
                maximum = count;
                result = slot;
            }
        }
        return result;
    }

    static boolean valid(
        final long neighborhood,
        final int maxSlot,
        final int centerSlot
    ) {
        if (!validNeighborhood(neighborhood)
            || maxSlot <= 0
            || maxSlot > 15
            || centerSlot <= 0
            || centerSlot > maxSlot
            || neighborhoodSlot(neighborhood, CENTER) != centerSlot) {
            return false;
        }
        for (int index = NORTH_WEST; index <= SOUTH_EAST; index++) {
            if (neighborhoodSlot(neighborhood, index) > maxSlot) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empty cells are ignored, so a centre surrounded only by its own slot or by 0 counts as
     * uniform; an empty centre gives false.
     */
    static boolean uniform(final long neighborhood) {
        if (!validNeighborhood(neighborhood)) {
            return false;
        }
        final int centerSlot = neighborhoodSlot(neighborhood, CENTER);
        if (centerSlot == 0) {
            return false;
        }
        for (int index = NORTH_WEST; index <= SOUTH_EAST; index++) {
            final int current = neighborhoodSlot(neighborhood, index);
            if (current != 0 && current != centerSlot) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns {@code volume << 4 | slot} for a matching ground surface,
     * {@code (1 for sand, 2 for snow) << 8} for an accepted native edge, or 0.
     */
    private static int eligibleSurface(
        final BlockAndTintGetter level,
        final DtcRenderBiomeView view,
        final BlockPos pos,
        final DtcVisualBiome biome,
        final int maxSlot,
        final BlockPos.MutableBlockPos mutable,
        final boolean allowNativeEdges,
        final int centerVolume
    ) {
        // A base-biome cell with ground data is re-evaluated from its block state, which can turn
        // it into the target biome.
        DtcVisualBiome visualBiome = view.dtc$getVisualBiome(pos);
        BlockState cachedState = null;
        final boolean ground = visualBiome == DtcVisualBiome.BASE
            && view.dtc$hasGroundData(pos);
        if (ground) {
            cachedState = level.getBlockState(pos);
            visualBiome = view.dtc$getGroundVisualBiome(pos, cachedState);
        }
        if (visualBiome != biome) {
            // Native edges apply only to base-biome cells whose biome is KNOWN_NATIVE; sand, snow
            // layers and snow blocks qualify, and a snow block is marked as snow.
            if (allowNativeEdges
                && visualBiome == DtcVisualBiome.BASE
                && view.dtc$getBiomeAvailability(pos) == DtcRenderBiomeView.Availability.KNOWN_NATIVE) {
                final BlockState state = cachedState == null ? level.getBlockState(pos) : cachedState;
                final boolean sand = state.is(Blocks.SAND);
                final boolean snow = state.is(Blocks.SNOW);
                if (!sand && !snow && !state.is(Blocks.SNOW_BLOCK)) {
                    return 0;
                }
                // A full block counts as MAX_HEIGHT layers (8), so sand only matches a full-height
                // centre and a snow layer only matches a centre with its layer count.
                final int volume = snow
                    ? state.getValue(BlockStateProperties.LAYERS)
                    : SnowLayerBlock.MAX_HEIGHT;
                if (volume != centerVolume
                    || !DtcConnectedGround.exposed(level, pos, state, mutable)) {
                    return 0;
                }
                return (sand ? 1 : 2) << 8;
            }
            return 0;
        }

        final BlockState state = cachedState == null ? level.getBlockState(pos) : cachedState;
        // A snow layer in the target biome must have KNOWN_DTC availability, judged from the
        // ground state for ground-data cells and from the biome otherwise.
        if (state.is(Blocks.SNOW)) {
            final DtcRenderBiomeView.Availability availability = ground
                ? view.dtc$getGroundAvailability(pos, state)
                : view.dtc$getBiomeAvailability(pos);
            if (availability != DtcRenderBiomeView.Availability.KNOWN_DTC) {
                return 0;
            }
        }
        final ResourceLocation materialId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (!DtcConnectedGround.isGroundId(materialId)) {
            return 0;
        }
        if (!DtcConnectedGround.exposed(level, pos, state, mutable)) {
            return 0;
        }
        // Basalt and deepslate count only with a vertical axis.
        if ((state.is(Blocks.BASALT) || state.is(Blocks.DEEPSLATE))
            && state.getValue(BlockStateProperties.AXIS) != Direction.Axis.Y) {
            return 0;
        }
        // The slot is chosen from the ground state for this material, and is reported only if it
        // lies in 1 to maxSlot.
        final BlockState groundState = DtcConnectedGround.groundState(materialId, state);
        final int slot = DtcBiomeAwareBlockStateModel.surfaceSelectionOnVerifiedExposedState(pos, groundState, biome);
        final int volume = state.is(Blocks.SNOW)
            ? state.getValue(BlockStateProperties.LAYERS)
            : SnowLayerBlock.MAX_HEIGHT;
        return slot > 0 && slot <= maxSlot ? (volume << 4) | slot : 0;
    }

    private static boolean validNeighborhood(final long neighborhood) {
        return neighborhood >= 0L && (neighborhood & ~NEIGHBOURHOOD_BITS) == 0L;
    }

    /**
     * Quadrant 0 is NW, 1 NE, 2 SW and 3 SE, so bit 0 of a quadrant is the east step and bit 1 the
     * south step. The centre is the quadrant opposite the named corner, and an unknown corner
     * gives 0.
     */
    private static int cornerTuple(
        final long neighborhood,
        final int corner
    ) {
        return switch (corner) {
            case CORNER_NORTH_WEST -> tuple(neighborhood, NORTH_WEST, NORTH, WEST, CENTER);
            case CORNER_NORTH_EAST -> tuple(neighborhood, NORTH, NORTH_EAST, CENTER, EAST);
            case CORNER_SOUTH_EAST -> tuple(neighborhood, CENTER, EAST, SOUTH, SOUTH_EAST);
            case CORNER_SOUTH_WEST -> tuple(neighborhood, WEST, CENTER, SOUTH_WEST, SOUTH);
            default -> 0;
        };
    }

    private static int tuple(
        final long neighborhood,
        final int first,
        final int second,
        final int third,
        final int fourth
    ) {
        return neighborhoodSlot(neighborhood, first)
            | neighborhoodSlot(neighborhood, second) << 4
            | neighborhoodSlot(neighborhood, third) << 8
            | neighborhoodSlot(neighborhood, fourth) << 12;
    }

    /**
     * An empty quadrant copies the nearest filled one by Manhattan distance, taking the earlier
     * quadrant on a tie, and reads only the input so fills never spread. NW 0, NE 2, SW 0, SE 3
     * becomes NW 2 and SW 3, each at distance 1.
     */
    private static int fillUnknownQuadrants(final int tuple) {
        int result = tuple;
        for (int quadrant = 0; quadrant < 4; quadrant++) {
            if (tupleSlot(tuple, quadrant) != 0) {
                continue;
            }
            int bestDistance = Integer.MAX_VALUE;
            int bestSlot = 0;
            for (int candidate = 0; candidate < 4; candidate++) {
                final int slot = tupleSlot(tuple, candidate);
                if (slot == 0) {
                    continue;
                }
                final int distance =
                    Math.abs((quadrant & 1) - (candidate & 1))
                        + Math.abs((quadrant >>> 1) - (candidate >>> 1));
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestSlot = slot;
                }
            }
            result |= bestSlot << (quadrant * 4);
        }
        return result;
    }

    private static int neighborhoodSlot(
        final long neighborhood,
        final int index
    ) {
        return (int) (neighborhood >>> (index * 4)) & 0xF;
    }

    private static int tupleSlot(
        final int tuple,
        final int quadrant
    ) {
        return (tuple >>> (quadrant * 4)) & 0xF;
    }
}
