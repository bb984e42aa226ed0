/*
 * Converts block heights to doubled-unit tops and interpolates a top height along a route. Exact
 * arithmetic turns any overflow into an ArithmeticException instead of a wrapped value.
 */
package com.ixnovik.roadnetwork.materialization;

public final class RouteSurfaceHeightInterpolation {
    private RouteSurfaceHeightInterpolation() {
    }

    /**
     * Equals 2 × (height + 1), the block's top face in doubled units. Height 10 gives 22.
     */
    public static long fullBlockTop(int height) {
        return Math.addExact(Math.multiplyExact((long) height, 2L), 2L);
    }

    /**
     * Position 3 with length 5 and spacing 4 gives (15 + 2) floorDiv 4 = 4. A delta of 2 then adds
     * 8 to endpointTop.
     */
    public static int centeredTop(
            long endpointTop,
            long routePosition,
            int elevationDelta,
            int routeLength,
            int digitalElevationModelSpacing
    ) {
        // Rounded division: adds half the divisor before flooring
        long scaledCenter = Math.addExact(
                Math.multiplyExact(routePosition, routeLength),
                (long) digitalElevationModelSpacing / 2L);
        long rise = Math.floorDiv(
                scaledCenter,
                (long) digitalElevationModelSpacing);
        long absoluteRise = Math.multiplyExact((long) elevationDelta, rise);
        // toIntExact throws if the sum does not fit in an int.
        return Math.toIntExact(Math.addExact(endpointTop, absoluteRise));
    }
}
