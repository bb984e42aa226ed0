/*
 * Each town character carries a probability table for 0 to 5 tiles and an ordered list of district
 * roles. ofRole maps a role string to a constant and falls back to PINE for unknown values, while
 * tileCount draws a tile count from the table by cumulative sampling.
 */
package com.ixnovik.cities.city.v6;

import java.util.List;
import java.util.Random;

/** Ortscharakter: Verteilung der Kachelzahl und Reihenfolge der Viertelrollen. */
public enum V6Character {

    /**
     * Zero weights at indices 0 and 1 mean tileCount never returns 0 or 1.
     */
    PINE(new double[]{0, 0, 0.25, 0.45, 0.25, 0.05}, List.of("wohnen", "industrie", "land", "villen")),
    BURNT(new double[]{0, 0, 0.3, 0.45, 0.25, 0.0}, List.of("industrie", "wohnen", "land", "wohnen")),
    DESERT(new double[]{0, 0, 0.3, 0.5, 0.2, 0.0}, List.of("land", "wohnen", "industrie", "land")),
    SNOW(new double[]{0, 0, 0.35, 0.45, 0.2, 0.0}, List.of("villen", "wohnen", "industrie", "land")),
    WASTE(new double[]{0, 0, 0.2, 0.4, 0.3, 0.1}, List.of("industrie", "wohnen", "wohnen", "land"));

    /** Wahrscheinlichkeiten für 0 bis 5 Kacheln. */
    private final double[] tiles;
    /** Reihenfolge der Viertelrollen. */
    public final List<String> roles;

    V6Character(double[] tiles, List<String> roles) {
        this.tiles = tiles;
        this.roles = roles;
    }

    /**
     * E.g. for PINE with r = 0.6, the sums 0, 0, 0.25, 0.70 give 3; if r is not below the final
     * sum, e.g. through rounding, the result is also 3.
     */
    int tileCount(Random rng) {
        double r = rng.nextDouble();
        double sum = 0;
        for (int i = 0; i < tiles.length; i++) {
            sum += tiles[i];
            if (r < sum) return i;
        }
        return 3;
    }

    public static V6Character ofRole(String role) {
        return switch (role) {
            case "PINE_FOREST" -> PINE;
            case "BURNT_FOREST" -> BURNT;
            case "DESERT" -> DESERT;
            case "SNOW" -> SNOW;
            case "RADIOACTIVE_WASTELAND" -> WASTE;
            default -> PINE;
        };
    }
}
