package com.ixnovik.cities.city.surface.v4;

import com.ixnovik.cities.city.model.PrimaryTraderSite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Precomputes per-anchor rendering stamps: the anchor's grounds and props with the anchor's
 * orientation applied, published as {@link BlockState}s. A stamp covers one {@code 16 x 16} tile;
 * cells with no ground hold {@code null}.
 */
public final class V4PublicSpaceStamps {
    public static final int LAMP_MAST_BLOCKS = 4;

    private V4PublicSpaceStamps() {}

    /** One anchor's stamped cells: {@code 256} ground states (or {@code null}) and prop-state lists. */
    public record Stamp(BlockState[] ground, List<List<BlockState>> columns) {
        public Stamp(final BlockState[] ground, final List<List<BlockState>> columns) {
            Objects.requireNonNull(ground, "stamp ground");
            // Columns are copied into an unmodifiable list. The ground array is held as passed,
            // not copied.
            final List<List<BlockState>> stampedColumns =
                    Collections.unmodifiableList(new ArrayList<>(columns));
            // Both ground and columns must have exactly 256 entries, one per tile cell.
            if (ground.length != 16 * 16 || stampedColumns.size() != 16 * 16) {
                throw new IllegalArgumentException("A stamp is one 16 x 16 tile");
            }
            this.ground = ground;
            this.columns = stampedColumns;
        }

        /** The stamped ground cell at tile cell {@code (cellX, cellZ)}; {@code null} where bare. */
        public BlockState groundAt(final int cellX, final int cellZ) {
            // Cells are stored x-major: index = cellX * 16 + cellZ, so (2, 5) is index 37. Callers
            // pass cells in 0..15.
            return ground[cellX * 16 + cellZ];
        }

        /** The stamped props at tile cell {@code (cellX, cellZ)}. */
        public List<BlockState> columnAt(final int cellX, final int cellZ) {
            return columns.get(cellX * 16 + cellZ);
        }
    }

    /**
     * The stamp of a named design, or {@code null} for an id without a design. {@code facing}
     * governs a directional anchor; otherwise {@code variant} selects the orientation. Ground
     * states are keyed by {@code originX}/{@code originZ} plus the cell offset.
     */
    public static Stamp design(final boolean surrounds, final String designId,
                               final PrimaryTraderSite.Direction facing, final boolean mirror,
                               final int variant, final int originX, final int originZ) {
        final V4PublicSpaceProps.Design design = V4PublicSpaceProps.namedDesign(surrounds, designId);
        // An unknown design yields null, not an empty stamp, so callers must check for it.
        if (design == null) return null;
        // Directional anchors keep their facing; neutral anchors fall back to their variant.
        final V4PublicSpaceProps.Orientation orientation = facing == null
                ? V4PublicSpaceProps.Orientation.ofVariant(variant)
                : V4PublicSpaceProps.Orientation.facing(facing, mirror);
        final BlockState[] ground = new BlockState[16 * 16];
        final List<List<BlockState>> columns = new ArrayList<>(16 * 16);
        for (int cellX = 0; cellX < 16; ++cellX) {
            for (int cellZ = 0; cellZ < 16; ++cellZ) {
                // The mapping runs from each output cell back to its design cell, so every output
                // cell gets exactly one source whatever the orientation.
                final int[] source = orientation.toDesign(cellX, cellZ);
                final int cell = source[0] * 16 + source[1];
                // Promote design ground to absolute ground states at the receiving world position.
                final V4PublicSpaceProps.Ground bare = design.ground().get(cell);
                ground[cellX * 16 + cellZ] = bare == null
                        ? null
                        : V4PineCitySurfacePlan.groundState(bare, originX + cellX, originZ + cellZ);
                final List<V4PublicSpaceProps.Prop> props =
                        design.columns().getOrDefault(cell, List.of());
                final List<V4PublicSpaceProps.Prop> stamped = new ArrayList<>(props.size());
                for (final V4PublicSpaceProps.Prop prop : props) {
                    // Null props stay null in their slot, so stacking order is preserved.
                    stamped.add(prop == null ? null : orientation.apply(prop));
                }
                // Columns are appended in the same x-major order as the ground indices, so
                // columnAt and groundAt address the same cell.
                columns.add(V4PublicSpaceProps.statesOf(stamped));
            }
        }
        return new Stamp(ground, columns);
    }

    /** The stamp of a surface car park: stall markings on asphalt plus access-oriented parking props. */
    public static Stamp parking(final PrimaryTraderSite.Direction access,
                                final int variant) {
        // Parking takes exactly one access direction. A null access fails here with a named
        // message.
        final Set<PrimaryTraderSite.Direction> accesses =
                Set.of(Objects.requireNonNull(access, "parking access"));
        final BlockState[] ground = new BlockState[16 * 16];
        final List<List<BlockState>> columns = new ArrayList<>(16 * 16);
        for (int cellX = 0; cellX < 16; ++cellX) {
            for (int cellZ = 0; cellZ < 16; ++cellZ) {
                // Every parking cell gets a ground state, either a marking or asphalt, so parking
                // stamps never have bare cells.
                ground[cellX * 16 + cellZ] = V4PineCitySurfacePlan.isParkingMarking(
                        cellX, cellZ, accesses)
                        ? V4CityRoadPalette.parkingMarkingState()
                        : V4CityRoadPalette.parkingAsphaltState();
                columns.add(V4PublicSpaceProps.statesOf(
                        V4PublicSpaceProps.parkingProp(cellX, cellZ, accesses, variant)));
            }
        }
        return new Stamp(ground, columns);
    }
}
