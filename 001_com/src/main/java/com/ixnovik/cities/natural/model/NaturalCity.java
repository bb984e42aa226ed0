/*
 * Immutable planning record for one natural city that ties a cell to a biome role, size, radius
 * and anchor point. Construction rejects null parts, a radius below 1, and any id other than the
 * one built from the cell.
 */
package com.ixnovik.cities.natural.model;

import com.ixnovik.cities.biome.DtcBiomeRole;

import java.util.Objects;
import java.util.regex.Pattern;

/** One natural-city planning result. */
public record NaturalCity(
        String id,
        NaturalCell cell,
        DtcBiomeRole biomeRole,
        NaturalCitySize size,
        int radiusBlocks,
        NaturalPoint anchor) {
    /**
     * Accepts an optional minus sign and no leading zeros for each coordinate.
     */
    private static final Pattern ID = Pattern.compile(
            "b7_cities:natural/v1/cell_-?(0|[1-9][0-9]*)_-?(0|[1-9][0-9]*)");

    public NaturalCity {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(cell, "cell");
        Objects.requireNonNull(biomeRole, "biomeRole");
        Objects.requireNonNull(size, "size");
        Objects.requireNonNull(anchor, "anchor");
        // For example, cell (3, -12) requires exactly "b7_cities:natural/v1/cell_3_-12".
        if (!ID.matcher(id).matches() || !idFor(cell).equals(id)) {
            throw new IllegalArgumentException("Natural-city ID is not canonical: " + id);
        }
        if (radiusBlocks < 1) {
            throw new IllegalArgumentException("Natural-city radius must be positive");
        }
    }

    public static String idFor(NaturalCell cell) {
        Objects.requireNonNull(cell, "cell");
        // The integer-to-string conversion gives the canonical form the ID pattern accepts.
        return "b7_cities:natural/v1/cell_" + cell.x() + "_" + cell.z();
    }
}
