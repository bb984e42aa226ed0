/*
 * Derives the road exits of a persisted natural settlement. Each edge street that continues a
 * straight street gets a 13-block-wide strip running 18 blocks outward from the chunk edge: a
 * 9-block owned part followed by a 9-block external road terminal. derive builds candidates
 * through terminal and addStation and drops any whose strip touches a shape chunk. It then orders
 * the rest and greedily keeps those whose strips share no column. Terminal checks its own geometry
 * when built and expands into Column lists through point, which turns a station and lateral index
 * into block coordinates for each heading.
 */
package com.ixnovik.cities.city.gateway;

import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.city.model.PrimaryTraderSite;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** External projection of every persisted natural-city Road terminal. */
public final class NaturalSettlementGatewayTerminals {
    /**
     * Span and depths are block counts. The Terminal constructor rejects any terminal whose owned
     * or road rectangle differs from these exactly.
     */
    public static final int USABLE_WIDTH_BLOCKS = 13;
    public static final int TERMINAL_DEPTH_BLOCKS = 9;
    public static final int ROAD_TERMINAL_DEPTH_BLOCKS = 9;
    public static final int PHYSICAL_APPROACH_DEPTH_BLOCKS = ROAD_TERMINAL_DEPTH_BLOCKS + 7;
    /**
     * 9 owned stations plus 9 external ones, so depth 18 is the far end of the road terminal and
     * the largest depth that columns accepts.
     */
    public static final int FULL_HANDOFF_DEPTH_BLOCKS = ROAD_TERMINAL_DEPTH_BLOCKS + 9;
    private static final int CHUNK_SIZE = 16;
    /**
     * Local block 7 of a chunk's 16 is the strip's centre. With HALF_WIDTH 6, the strip covers
     * local blocks 1..13, inside the street chunk's own row or column.
     */
    private static final int ROAD_CENTER_LOCAL = CHUNK_SIZE / 2 - 1;
    /**
     * Integer division gives 6, so centre ±6 covers exactly 13 blocks.
     */
    private static final int HALF_WIDTH = USABLE_WIDTH_BLOCKS / 2;

    private NaturalSettlementGatewayTerminals() {}

    /**
     * Throws IllegalArgumentException when no candidate survives. Overflow in any coordinate
     * arithmetic surfaces as ArithmeticException from the Math exact methods.
     */
    public static List<Terminal> derive(final NaturalSettlementLayout layout) {
        final NaturalSettlementLayout checkedLayout = Objects.requireNonNull(layout, "persisted natural-city layout");
        final Set<CityChunk> shapeChunks = checkedLayout.shape().chunks();
        final List<Terminal> terminals = new ArrayList<>();
        // Sorting the streets here, and the terminals below, makes the result independent of set
        // iteration order, so the same layout yields the same list.
        for (final CityChunk street : checkedLayout.streets().stream().sorted().toList()) {
            for (final PrimaryTraderSite.Direction direction : PrimaryTraderSite.Direction.values()) {
                final CityChunk beyond = new CityChunk(
                        Math.addExact(street.x(), direction.chunkOffsetX()),
                        Math.addExact(street.z(), direction.chunkOffsetZ()));
                final CityChunk before = new CityChunk(
                        Math.subtractExact(street.x(), direction.chunkOffsetX()),
                        Math.subtractExact(street.z(), direction.chunkOffsetZ()));
                // A street qualifies only if the next chunk outward is outside the shape and the
                // chunk behind it is also a street, so the road runs straight into the edge. For
                // example, with a direction offset of (1,0), street (3,0) needs (4,0) outside the
                // shape and (2,0) among the streets.
                if (!shapeChunks.contains(beyond) && checkedLayout.streets().contains(before)) {
                    final Terminal terminal = terminal(checkedLayout, street, direction);
                    // Depths 1..16 fill the adjacent chunk, and depths 17..18 reach 2 blocks into
                    // the chunk after it. A shape chunk there also rejects the terminal, even
                    // though the adjacent chunk was free.
                    if (outsidePersistedShape(checkedLayout, shapeChunks, terminal)) {
                        terminals.add(terminal);
                    }
                }
            }
        }
        // Orders by the enum order of direction, then by the street chunk's natural order. This
        // order decides which of two overlapping terminals wins in the loop below.
        terminals.sort(Comparator.comparing(Terminal::direction).thenComparing(Terminal::localStreet));
        if (terminals.isEmpty()) {
            throw new IllegalArgumentException("Persisted natural-city street graph has no physical boundary exit");
        }
        // Holds columns claimed by already selected terminals over the full 18-block depth. A
        // later candidate sharing even one column is skipped, and the Column record's equality
        // makes the lookup work.
        final LinkedHashSet<Column> occupied = new LinkedHashSet<>();
        final List<Terminal> selected = new ArrayList<>();
        for (final Terminal terminal : terminals) {
            final List<Column> columns = terminal.columns(FULL_HANDOFF_DEPTH_BLOCKS);
            if (columns.stream().anyMatch(occupied::contains)) {
                continue;
            }
            // At most 64 non-overlapping terminals are kept.
            if (selected.size() == 64) {
                break;
            }
            selected.add(terminal);
            occupied.addAll(columns);
        }
        return List.copyOf(selected);
    }

    /**
     * Maps each block column back to its chunk with floorDiv, so negative coordinates round
     * downward (x = -1 lies in chunk -1). It then subtracts the layout centre to match the local
     * CityChunk keys used by the shape.
     */
    private static boolean outsidePersistedShape(
            final NaturalSettlementLayout layout, final Set<CityChunk> shapeChunks, final Terminal terminal) {
        for (final Column column : terminal.columns(FULL_HANDOFF_DEPTH_BLOCKS)) {
            final int localChunkX = Math.subtractExact(Math.floorDiv(column.x(), CHUNK_SIZE), layout.centerChunkX());
            final int localChunkZ = Math.subtractExact(Math.floorDiv(column.z(), CHUNK_SIZE), layout.centerChunkZ());
            if (shapeChunks.contains(new CityChunk(localChunkX, localChunkZ))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Example for EAST from absolute chunk x 2: minX 32, maxX 47, lastCityStation 47, owned
     * stations 48..56, external stations 57..65. ownedBounds spans x 48..56 and z
     * centreZ-6..centreZ+6.
     */
    private static Terminal terminal(
            final NaturalSettlementLayout layout, final CityChunk street, final PrimaryTraderSite.Direction direction) {
        final int absoluteChunkX = layout.absoluteChunkX(street);
        final int absoluteChunkZ = layout.absoluteChunkZ(street);
        final int minX = Math.multiplyExact(absoluteChunkX, CHUNK_SIZE);
        final int minZ = Math.multiplyExact(absoluteChunkZ, CHUNK_SIZE);
        final int maxX = Math.addExact(minX, CHUNK_SIZE - 1);
        final int maxZ = Math.addExact(minZ, CHUNK_SIZE - 1);
        final int centerX = Math.addExact(minX, ROAD_CENTER_LOCAL);
        final int centerZ = Math.addExact(minZ, ROAD_CENTER_LOCAL);
        // The last station inside the city is the street chunk's boundary block on the exit side.
        final int lastCityStation = switch (direction) {
            case NORTH -> minZ;
            case EAST -> maxX;
            case SOUTH -> maxZ;
            case WEST -> minX;
        };
        final int firstOwnedStation = addStation(lastCityStation, direction, 1);
        final int lastOwnedStation = addStation(lastCityStation, direction, ROAD_TERMINAL_DEPTH_BLOCKS);
        final int firstExternalStation = addStation(lastCityStation, direction, ROAD_TERMINAL_DEPTH_BLOCKS + 1);
        final int lastExternalTerminalStation = addStation(lastCityStation, direction, FULL_HANDOFF_DEPTH_BLOCKS);
        // For NORTH and WEST the stations decrease outward, so min and max put the corners in
        // order. For example, NORTH from minZ 32 gives owned stations 31 down to 23 and bounds z
        // 23..31.
        final HorizontalBounds ownedBounds = switch (direction) {
            case NORTH, SOUTH -> new HorizontalBounds(
                    Math.subtractExact(centerX, HALF_WIDTH),
                    Math.min(firstOwnedStation, lastOwnedStation),
                    Math.addExact(centerX, HALF_WIDTH),
                    Math.max(firstOwnedStation, lastOwnedStation));
            case EAST, WEST -> new HorizontalBounds(
                    Math.min(firstOwnedStation, lastOwnedStation),
                    Math.subtractExact(centerZ, HALF_WIDTH),
                    Math.max(firstOwnedStation, lastOwnedStation),
                    Math.addExact(centerZ, HALF_WIDTH));
        };
        final HorizontalBounds roadTerminalBounds = switch (direction) {
            case NORTH, SOUTH -> new HorizontalBounds(
                    Math.subtractExact(centerX, HALF_WIDTH),
                    Math.min(firstExternalStation, lastExternalTerminalStation),
                    Math.addExact(centerX, HALF_WIDTH),
                    Math.max(firstExternalStation, lastExternalTerminalStation));
            case EAST, WEST -> new HorizontalBounds(
                    Math.min(firstExternalStation, lastExternalTerminalStation),
                    Math.subtractExact(centerZ, HALF_WIDTH),
                    Math.max(firstExternalStation, lastExternalTerminalStation),
                    Math.addExact(centerZ, HALF_WIDTH));
        };
        return new Terminal(layout.cityId(), street, direction, layout.cityGroundY(), centerX, centerZ,
                lastCityStation, firstOwnedStation, lastOwnedStation, firstExternalStation,
                lastExternalTerminalStation, ownedBounds, roadTerminalBounds);
    }

    /**
     * EAST and SOUTH step toward larger x or z, NORTH and WEST toward smaller. The distance counts
     * blocks from base, so distance 1 is the first block past it.
     */
    private static int addStation(
            final int base, final PrimaryTraderSite.Direction direction, final int distance) {
        final boolean positive = direction == PrimaryTraderSite.Direction.EAST
                || direction == PrimaryTraderSite.Direction.SOUTH;
        return Math.addExact(base, Math.multiplyExact(positive ? 1 : -1, distance));
    }

    public record Terminal(
            String cityId,
            CityChunk localStreet,
            PrimaryTraderSite.Direction direction,
            int groundY,
            int centerX,
            int centerZ,
            int lastCityStation,
            int firstOwnedStation,
            int lastOwnedStation,
            int firstExternalStation,
            int lastExternalTerminalStation,
            HorizontalBounds ownedBounds,
            HorizontalBounds roadTerminalBounds) {
        /**
         * Ground Y must lie in -63..318, and both rectangles must be exactly 9 deep along the
         * heading and 13 wide across it. The external stations must start one step past
         * lastOwnedStation and end 8 steps further, at lastExternalTerminalStation.
         */
        public Terminal {
            cityId = Objects.requireNonNull(cityId, "natural-city ID");
            Objects.requireNonNull(localStreet, "natural-city terminal street");
            Objects.requireNonNull(direction, "natural-city terminal direction");
            Objects.requireNonNull(ownedBounds, "natural-city terminal bounds");
            Objects.requireNonNull(roadTerminalBounds, "natural-city Road terminal bounds");
            if (groundY < -63 || groundY > 318) {
                throw new IllegalArgumentException("Natural-city terminal Y is out of bounds");
            }
            // Depth is the extent along the heading, z for NORTH and SOUTH and x for EAST and
            // WEST. Span is the extent on the other axis.
            final int ownedDepth = direction == PrimaryTraderSite.Direction.NORTH
                    || direction == PrimaryTraderSite.Direction.SOUTH
                    ? ownedBounds.height() : ownedBounds.width();
            final int ownedSpan = direction == PrimaryTraderSite.Direction.NORTH
                    || direction == PrimaryTraderSite.Direction.SOUTH
                    ? ownedBounds.width() : ownedBounds.height();
            if (ownedDepth != TERMINAL_DEPTH_BLOCKS || ownedSpan != USABLE_WIDTH_BLOCKS) {
                throw new IllegalArgumentException("Natural-city terminal is not exact 9 by 13");
            }
            final int roadDepth = direction == PrimaryTraderSite.Direction.NORTH
                    || direction == PrimaryTraderSite.Direction.SOUTH
                    ? roadTerminalBounds.height() : roadTerminalBounds.width();
            final int roadSpan = direction == PrimaryTraderSite.Direction.NORTH
                    || direction == PrimaryTraderSite.Direction.SOUTH
                    ? roadTerminalBounds.width() : roadTerminalBounds.height();
            if (roadDepth != ROAD_TERMINAL_DEPTH_BLOCKS || roadSpan != USABLE_WIDTH_BLOCKS
                    || addStation(lastOwnedStation, direction, 1) != firstExternalStation
                    || addStation(firstExternalStation, direction, ROAD_TERMINAL_DEPTH_BLOCKS - 1)
                    != lastExternalTerminalStation) {
                throw new IllegalArgumentException("Natural-city Road terminal is not the exact external 9 by 13");
            }
        }

        /** Column at the given station along the terminal axis and lateral index across it. */
        public Column point(final int station, final int lateral) {
            // Only lateral is range-checked; station is placed as given. The lateral axis is the
            // outward heading turned by the same quarter turn for every direction. Index 0
            // therefore lies at minX for NORTH, minZ for EAST, maxX for SOUTH and maxZ for WEST.
            if (lateral < 0 || lateral >= USABLE_WIDTH_BLOCKS) {
                throw new IllegalArgumentException("Terminal lateral index is outside 0..12");
            }
            final int minX = Math.subtractExact(centerX, HALF_WIDTH);
            final int maxX = Math.addExact(centerX, HALF_WIDTH);
            final int minZ = Math.subtractExact(centerZ, HALF_WIDTH);
            final int maxZ = Math.addExact(centerZ, HALF_WIDTH);
            return switch (direction) {
                case NORTH -> new Column(Math.addExact(minX, lateral), station);
                case EAST -> new Column(station, Math.addExact(minZ, lateral));
                case SOUTH -> new Column(Math.subtractExact(maxX, lateral), station);
                case WEST -> new Column(station, Math.subtractExact(maxZ, lateral));
            };
        }

        public List<Column> columns(final int selectedDepth) {
            // Rows run outward from the city edge, 13 columns per row in lateral order. Depth 18
            // yields 234 columns covering the owned and external parts, and depth 9 yields the
            // owned part only.
            if (selectedDepth < 1 || selectedDepth > FULL_HANDOFF_DEPTH_BLOCKS) {
                throw new IllegalArgumentException("Natural-city approach depth is outside 1..18");
            }
            final List<Column> columns = new ArrayList<>(Math.multiplyExact(selectedDepth, USABLE_WIDTH_BLOCKS));
            for (int depth = 1; depth <= selectedDepth; depth++) {
                final int station = addStation(lastCityStation, direction, depth);
                for (int lateral = 0; lateral < USABLE_WIDTH_BLOCKS; lateral++) {
                    columns.add(point(station, lateral));
                }
            }
            return List.copyOf(columns);
        }

        /** External terminal columns only. */
        public List<Column> roadTerminalColumns() {
            // Builds 117 columns, stepping outward from firstExternalStation. For terminals built
            // by derive, these equal rows 10..18 of columns(18). The local sign variable shadows
            // the direction field.
            final List<Column> columns = new ArrayList<>(
                    Math.multiplyExact(ROAD_TERMINAL_DEPTH_BLOCKS, USABLE_WIDTH_BLOCKS));
            final int direction = this.direction == PrimaryTraderSite.Direction.EAST
                    || this.direction == PrimaryTraderSite.Direction.SOUTH ? 1 : -1;
            for (int offset = 0; offset < ROAD_TERMINAL_DEPTH_BLOCKS; offset++) {
                final int station = Math.addExact(firstExternalStation, Math.multiplyExact(direction, offset));
                for (int lateral = 0; lateral < USABLE_WIDTH_BLOCKS; lateral++) {
                    columns.add(point(station, lateral));
                }
            }
            return List.copyOf(columns);
        }
    }

    public record Column(int x, int z) implements Comparable<Column> {
        @Override
        public int compareTo(final Column other) {
            // Orders by z first, then x. Equality and hashing come from the two record components.
            final int byZ = Integer.compare(z, other.z);
            return byZ != 0 ? byZ : Integer.compare(x, other.x);
        }
    }

    public record HorizontalBounds(int minX, int minZ, int maxX, int maxZ) {
        public HorizontalBounds {
            // Both corners are inclusive, so width and height add 1. A 9 by 13 area has a max
            // minus min of 8 on one axis and 12 on the other.
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("Natural-city terminal bounds are inverted");
            }
        }

        public int width() {
            return Math.addExact(Math.subtractExact(maxX, minX), 1);
        }

        public int height() {
            return Math.addExact(Math.subtractExact(maxZ, minZ), 1);
        }

        public boolean contains(final int x, final int z) {
            // Inclusive on all four edges, matching width and height.
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }
    }
}
