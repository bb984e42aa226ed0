package de.quavero.dtc.biomes.client.render;

/**
 * How a 32x32 ground overlay tile is split between its four corners: corner 0 north-west,
 * 1 north-east, 2 south-west, 3 south-east (x grows east, y grows south), each owning its
 * quadrant. Sides are 0 north, 1 east, 2 south, 3 west.
 */
final class DtcGroundPartition {
    private static final int HALF = DtcGroundOverlaySource.SIZE / 2;

    private DtcGroundPartition() {
    }

    static int owner(int x, int y) {
        return (y >= HALF ? 2 : 0) | (x >= HALF ? 1 : 0);
    }

    /** Whether the pixel belongs to a corner whose bit is set in the 4-bit pattern. */
    static boolean covers(int pattern, int x, int y) {
        return (pattern >>> owner(x, y) & 1) != 0;
    }

    /** The corner at the start of a side (west end of north and south, north end of east and west). */
    static int firstCorner(int side) {
        return switch (side) {
            case 0, 3 -> 0;
            case 1 -> 1;
            case 2 -> 2;
            default -> throw new IllegalArgumentException("side " + side);
        };
    }

    /** The corner owning the edge pixel at the given position along the side (x on north/south, y on east/west). */
    static int edgeOwner(int side, int along) {
        return switch (side) {
            case 0 -> owner(along, 0);
            case 1 -> owner(DtcGroundOverlaySource.SIZE - 1, along);
            case 2 -> owner(along, DtcGroundOverlaySource.SIZE - 1);
            case 3 -> owner(0, along);
            default -> throw new IllegalArgumentException("side " + side);
        };
    }
}
