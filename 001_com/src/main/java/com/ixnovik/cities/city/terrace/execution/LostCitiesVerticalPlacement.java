/*
 * Works out where a terrace pad's road surface sits in world Y. It splits that height into a whole
 * Lost Cities floor above ground level, at 6 blocks per floor, plus a remainder, and finds the
 * offset that moves a source asset's authored road surface there. The compact constructor checks
 * the raw bounds first and then the derived values. Each accessor recomputes every derived value
 * from the stored components through one shared helper, so nothing is cached. All arithmetic uses
 * exact operations, so overflow throws ArithmeticException instead of wrapping.
 */
package com.ixnovik.cities.city.terrace.execution;

/** Maps a terrace pad's road surface onto the Lost Cities floor-based vertical layout. */
public record LostCitiesVerticalPlacement(
        int groundLevel,
        int padFirstFreeY,
        int authoredRoadSurfaceY,
        int sourceMinimumY,
        int sourceMaximumY,
        int dimensionMinimumY,
        int dimensionMaximumYExclusive
) {
    /**
     * Divisor for the floor index and the exclusive upper bound of the residual.
     */
    public static final int LOST_CITIES_FLOOR_HEIGHT = 6;

    /**
     * The order matters here: the raw bound checks run before derivation. An overflow during
     * derivation surfaces as ArithmeticException, not IllegalArgumentException. For example,
     * ground 64 and padFirstFreeY 70 give road 69, level 0, base 64 and residual 5.
     */
    public LostCitiesVerticalPlacement {
        require(dimensionMinimumY < dimensionMaximumYExclusive,
                "Dimension vertical bounds are inverted or empty");
        require(sourceMinimumY <= sourceMaximumY, "Source asset vertical bounds are inverted");
        require(authoredRoadSurfaceY >= sourceMinimumY && authoredRoadSurfaceY <= sourceMaximumY,
                "Authored road surface lies outside the source asset");
        Derived d = deriveValues(groundLevel, padFirstFreeY, authoredRoadSurfaceY,
                sourceMinimumY, sourceMaximumY);
        require(d.residualY() >= 0 && d.residualY() < LOST_CITIES_FLOOR_HEIGHT,
                "Native residual lies outside one Lost Cities floor");
        // Example: authored road 3, source 0..10 and road 69 give offset 66, so Y 66..76 must lie
        // inside [dimensionMinimumY, dimensionMaximumYExclusive).
        require(d.translatedSourceMinimumY() >= dimensionMinimumY
                        && d.translatedSourceMaximumY() < dimensionMaximumYExclusive,
                "Translated source asset lies outside the dimension");
    }

    /**
     * Same checks as the constructor, so a bad input throws IllegalArgumentException or
     * ArithmeticException.
     */
    public static LostCitiesVerticalPlacement derive(
            int groundLevel, int padFirstFreeY, int authoredRoadSurfaceY,
            int sourceMinimumY, int sourceMaximumY,
            int dimensionMinimumY, int dimensionMaximumYExclusive) {
        return new LostCitiesVerticalPlacement(groundLevel, padFirstFreeY, authoredRoadSurfaceY,
                sourceMinimumY, sourceMaximumY, dimensionMinimumY, dimensionMaximumYExclusive);
    }

    /** World Y of the road surface: one block below the pad's first free Y. */
    public int roadSurfaceWorldY() { return values().roadSurfaceWorldY(); }

    /** Integer city level selected by {@link #nativeBaseY()}. */
    public int nativeCityLevel() { return values().nativeCityLevel(); }

    /** The absolute base Y of the selected level: ground + 6 * level. */
    public int nativeBaseY() { return values().nativeBaseY(); }

    /** Road-surface height above {@link #nativeBaseY()}, always in [0,6). */
    public int residualY() { return values().residualY(); }

    /** Offset that moves the authored road surface onto {@link #roadSurfaceWorldY()}. */
    public int absoluteSourceOffsetY() { return values().absoluteSourceOffsetY(); }

    /** The residual minus the authored road surface Y. */
    public int nativePartOffsetDeltaY() { return values().nativePartOffsetDeltaY(); }

    /**
     * The source bounds shifted by absoluteSourceOffsetY, already checked against the dimension at
     * construction.
     */
    public int translatedSourceMinimumY() { return values().translatedSourceMinimumY(); }
    public int translatedSourceMaximumY() { return values().translatedSourceMaximumY(); }

    /**
     * Recomputes on every call, so each accessor costs one full derivation.
     */
    private Derived values() {
        return deriveValues(groundLevel, padFirstFreeY, authoredRoadSurfaceY,
                sourceMinimumY, sourceMaximumY);
    }

    private static Derived deriveValues(
            int groundLevel, int padFirstFreeY, int authoredRoadSurfaceY,
            int sourceMinimumY, int sourceMaximumY) {
        // subtractExact makes padFirstFreeY equal to Integer.MIN_VALUE throw instead of wrapping.
        int roadSurfaceWorldY = Math.subtractExact(padFirstFreeY, 1);
        // floorDiv rounds toward negative infinity, so roads below ground get a negative level.
        // Road 61 with ground 64 gives floorDiv(-3, 6) = -1, base 58 and residual 3.
        int nativeCityLevel = Math.toIntExact(Math.floorDiv(
                Math.subtractExact((long) roadSurfaceWorldY, (long) groundLevel),
                (long) LOST_CITIES_FLOOR_HEIGHT));
        int nativeBaseY = Math.toIntExact(Math.addExact(groundLevel,
                Math.multiplyExact((long) LOST_CITIES_FLOOR_HEIGHT, (long) nativeCityLevel)));
        int residualY = Math.toIntExact(Math.subtractExact((long) roadSurfaceWorldY, (long) nativeBaseY));
        int absoluteSourceOffsetY = Math.toIntExact(Math.subtractExact(
                (long) roadSurfaceWorldY, (long) authoredRoadSurfaceY));
        // Example: residual 5 with authored road 3 gives 2.
        int nativePartDy = Math.subtractExact(residualY, authoredRoadSurfaceY);
        int translatedMinY = Math.addExact(sourceMinimumY, absoluteSourceOffsetY);
        int translatedMaxY = Math.addExact(sourceMaximumY, absoluteSourceOffsetY);
        return new Derived(roadSurfaceWorldY, nativeCityLevel, nativeBaseY, residualY,
                absoluteSourceOffsetY, nativePartDy, translatedMinY, translatedMaxY);
    }

    /**
     * Bundles the intermediate results so that the constructor and the accessors share one
     * computation.
     */
    private record Derived(
            int roadSurfaceWorldY, int nativeCityLevel, int nativeBaseY,
            int residualY, int absoluteSourceOffsetY, int nativePartOffsetDeltaY,
            int translatedSourceMinimumY, int translatedSourceMaximumY) {}

    /**
     * Every validation failure becomes an IllegalArgumentException carrying the given message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }
}
