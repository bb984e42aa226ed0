/*
 * Chooses the ground block state for each world column of a V4 capital, in one of two modes. The
 * pine compatibility mode computes a fixed podzol and coarse-dirt pattern. The regional mode, for
 * any other biome role, resolves block states once at construction for the materials
 * CitySurfaceGeometry lists for that role. groundAt either evaluates the pine pattern or asks
 * CitySurfaceGeometry for the column's material and returns its prepared state.
 */
package com.ixnovik.cities.city.surface.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.materialization.SupplementalBlockStateContract;
import com.ixnovik.cities.city.surface.CitySurfaceGeometry;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Role-bound ground materiality for V4 capitals. */
public final class V4CapitalGroundPalette {
    private final DtcBiomeRole role;
    /**
     * When true, groundAt uses only the pine pattern, and regionalStates is empty.
     */
    private final boolean pineCompatibility;
    /**
     * Holds entries only for the materials regionalGroundMaterials(role) returned at construction.
     */
    private final Map<CitySurfaceGeometry.Material, BlockState> regionalStates;

    private V4CapitalGroundPalette(
            final DtcBiomeRole role,
            final boolean pineCompatibility,
            final Map<CitySurfaceGeometry.Material, BlockState> regionalStates
    ) {
        this.role = Objects.requireNonNull(role, "capital biome role");
        this.pineCompatibility = pineCompatibility;
        this.regionalStates = Map.copyOf(Objects.requireNonNull(
                regionalStates, "prepared regional ground states"));
    }

    /**
     * This is the only way to get a PINE_FOREST palette, because fromCitySurfaceGeometry rejects
     * that role.
     */
    static V4CapitalGroundPalette pineCompatibility() {
        return new V4CapitalGroundPalette(DtcBiomeRole.PINE_FOREST, true, Map.of());
    }

    public static V4CapitalGroundPalette fromCitySurfaceGeometry(final DtcBiomeRole role) {
        final DtcBiomeRole checkedRole = Objects.requireNonNull(role, "capital biome role");
        if (checkedRole == DtcBiomeRole.PINE_FOREST) {
            throw new IllegalArgumentException("Pine V4 must retain its established compatibility palette");
        }
        final Map<CitySurfaceGeometry.Material, BlockState> prepared =
                new EnumMap<>(CitySurfaceGeometry.Material.class);
        for (final CitySurfaceGeometry.Material material :
                CitySurfaceGeometry.regionalGroundMaterials(checkedRole)) {
            // Each material is resolved through the ROAD_SURFACE contract here, once per material
            // rather than once per column. A material with a null serialized state fails at
            // construction.
            prepared.put(material, SupplementalBlockStateContract.resolve(
                    Objects.requireNonNull(material.serializedState(), "regional ground serialized state"),
                    SupplementalBlockStateContract.Role.ROAD_SURFACE).state());
        }
        return new V4CapitalGroundPalette(checkedRole, false, prepared);
    }

    public DtcBiomeRole biomeRole() { return role; }

    public BlockState groundAt(final int x, final int z) {
        if (pineCompatibility) {
            // Coarse dirt is placed where (x + 3z) mod 19 is 4, and podzol everywhere else. For
            // example, x=1, z=1 gives 4 and so coarse dirt, while x=0, z=0 gives 0 and so podzol.
            // floorMod keeps negative coordinates in 0..18, and the exact arithmetic throws on int
            // overflow instead of wrapping.
            return Math.floorMod(Math.addExact(x, Math.multiplyExact(3, z)), 19) == 4
                    ? Blocks.COARSE_DIRT.defaultBlockState()
                    : Blocks.PODZOL.defaultBlockState();
        }
        final CitySurfaceGeometry.Material material = CitySurfaceGeometry.regionalGroundAt(x, z, role);
        // If regionalGroundAt returns a material outside the set prepared for this role, the
        // lookup yields null and this throws NullPointerException.
        return Objects.requireNonNull(regionalStates.get(material),
                "regional material escaped its prepared role closure");
    }
}
