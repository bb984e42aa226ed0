package de.quavero.dtc.biomes.worldgen;

import java.util.Arrays;

/**
 * Seed-bound land layout: the world seed, a topology key derived from it, and the order in which
 * the five land roles are dealt to the role classes of the site lattice.
 */
public record DtcMacroLayout(long worldSeed, long topologyKey, DtcLandBiome[] roleOrder) {

    public DtcMacroLayout {
        if (roleOrder.length != DtcLandBiome.values().length
                || Arrays.stream(roleOrder).distinct().count() != roleOrder.length)
            throw new IllegalArgumentException("role order must hold each land role once");
        roleOrder = roleOrder.clone();
    }

    public static DtcMacroLayout fromSeed(final long worldSeed) {
        final long topologyKey = DtcIrregularBiomeSampler.mix(worldSeed ^ 0x6A09E667F3BCC909L);
        // Seeded Fisher-Yates shuffle of the five roles.
        final DtcLandBiome[] order = DtcLandBiome.values();
        long state = topologyKey;
        for (int i = order.length - 1; i > 0; i--) {
            state = DtcIrregularBiomeSampler.mix(state + 0x9E3779B97F4A7C15L);
            final int j = (int) Long.remainderUnsigned(state, i + 1);
            final DtcLandBiome swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        return new DtcMacroLayout(worldSeed, topologyKey, order);
    }

    /** Land role of the lattice cell; (cx + 2cz) mod 5 gives every five-cell cross all five roles. */
    DtcLandBiome roleOf(final long cellX, final long cellZ) {
        return roleOrder[(int) Math.floorMod(cellX + 2 * cellZ, (long) roleOrder.length)];
    }

    @Override
    public DtcLandBiome[] roleOrder() {
        return roleOrder.clone();
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof DtcMacroLayout layout && layout.worldSeed == worldSeed
                && layout.topologyKey == topologyKey && Arrays.equals(layout.roleOrder, roleOrder);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(worldSeed) * 31 + Long.hashCode(topologyKey);
    }
}
