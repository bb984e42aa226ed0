package com.ixnovik.cities.leisure.seat;

import java.util.List;

/**
 * Where the rider sits on a block: a seat height and seat points, in pixels from
 * the block's minimum corner.
 */
public record SeatSpec(double heightPx, List<Point> points) {

    /** One seat position and its facing offset in clockwise quarter turns. */
    public record Point(double xPx, double zPx, int faceRot) {
    }

    /**
     * 8, 8 px is the block centre, so this seat does not move under rotation.
     */
    public static SeatSpec single(double heightPx, int faceRot) {
        return new SeatSpec(heightPx, List.of(new Point(8.0D, 8.0D, faceRot)));
    }

    public static SeatSpec single(double heightPx, double xPx, double zPx, int faceRot) {
        return new SeatSpec(heightPx, List.of(new Point(xPx, zPx, faceRot)));
    }

    /** A row of identical seats along the block, for benches. */
    public static SeatSpec row(double heightPx, double zPx, int faceRot, double... xPositions) {
        // Positions may lie outside 0..16 to span neighbour blocks: -8, 8, 24 are the centres of
        // three blocks side by side. No positions gives a layout with no seats.
        Point[] points = new Point[xPositions.length];
        for (int i = 0; i < xPositions.length; i++) {
            points[i] = new Point(xPositions[i], zPx, faceRot);
        }
        return new SeatSpec(heightPx, List.of(points));
    }
}
