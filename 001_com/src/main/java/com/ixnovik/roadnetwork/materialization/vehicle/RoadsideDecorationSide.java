package com.ixnovik.roadnetwork.materialization.vehicle;

/** Side of a roadway relative to travel direction. */
public enum RoadsideDecorationSide {
    /**
     * The sign multiplies lateral offsets: LEFT moves toward negative offsets and RIGHT toward
     * positive ones.
     */
    LEFT(-1), RIGHT(1);

    private final int lateralSign;

    RoadsideDecorationSide(int lateralSign) {
        this.lateralSign = lateralSign;
    }

    int lateralSign() {
        return lateralSign;
    }
}
