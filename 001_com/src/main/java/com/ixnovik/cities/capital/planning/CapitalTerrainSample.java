/*
 * One terrain reading at a coordinate, consisting of an optional biome role, surface and
 * ocean-floor heights, a fluid flag and hydrology. An empty role marks a sample outside the
 * contract, built by outsideContract, while the convenience constructor requires a role.
 */
package com.ixnovik.cities.capital.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;

import java.util.Objects;
import java.util.Optional;

/**
 * One terrain observation used by the capital planner.
 */
public record CapitalTerrainSample(
        Optional<DtcBiomeRole> biomeRole,
        int surfaceY,
        int oceanFloorY,
        boolean fluidPresent,
        CapitalHydrology hydrology) {
    public CapitalTerrainSample {
        Objects.requireNonNull(biomeRole, "biomeRole");
        Objects.requireNonNull(hydrology, "hydrology");
    }

    public CapitalTerrainSample(
            final DtcBiomeRole biomeRole,
            final int surfaceY,
            final int oceanFloorY,
            final boolean fluidPresent,
            final CapitalHydrology hydrology) {
        this(Optional.of(Objects.requireNonNull(biomeRole, "biomeRole")),
                surfaceY, oceanFloorY, fluidPresent, hydrology);
    }

    public static CapitalTerrainSample outsideContract(
            final int surfaceY,
            final int oceanFloorY,
            final boolean fluidPresent,
            final CapitalHydrology hydrology) {
        return new CapitalTerrainSample(Optional.empty(), surfaceY, oceanFloorY, fluidPresent, hydrology);
    }

    /**
     * Dry only when surface and ocean floor coincide, no fluid is present and hydrology is not
     * forbidden; for example, surface 70 over floor 62 fails.
     */
    public boolean isDryLand() {
        return surfaceY == oceanFloorY && !fluidPresent && !hydrology.isForbidden();
    }

    /**
     * An empty role never matches.
     */
    public boolean matches(final DtcBiomeRole expectedRole) {
        return biomeRole.filter(actual -> actual == expectedRole).isPresent();
    }
}
