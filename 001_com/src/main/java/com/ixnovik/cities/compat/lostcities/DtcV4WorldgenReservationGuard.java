package com.ixnovik.cities.compat.lostcities;

import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.dtc.biomes.worldgen.DtcV4CityTerrainPlan;

import java.util.Objects;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Applies V4 city reservations at Minecraft's mutating generation steps.
 * Structure starts that are invalid or do not overlap a reservation are returned unchanged.
 */
public final class DtcV4WorldgenReservationGuard {
    private DtcV4WorldgenReservationGuard() {
    }

    /**
     * Returns null only for non-V4 generators; a V4 generator without a bound plan throws instead.
     */
    public static DtcV4CityTerrainPlan boundPlanOrNull(ChunkGenerator generator) {
        Objects.requireNonNull(generator, "chunk generator");
        if (!(generator instanceof DtcV4ChunkGenerator v4)) {
            return null;
        }
        return v4.boundCityPlan()
                .orElseThrow(() -> new IllegalStateException(
                        "V4 worldgen reached a mutating generation phase before its Cities plan was bound"));
    }

    public static StructureStart filterStructureStart(
            ChunkGenerator generator,
            StructureStart start) {
        Objects.requireNonNull(start, "structure start");
        DtcV4CityTerrainPlan plan = boundPlanOrNull(generator);
        // Invalid starts are returned unchanged, so the plan is never consulted for them.
        if (plan == null || !start.isValid()) {
            return start;
        }
        var bounds = start.getBoundingBox();
        // Any overlap between the start's inclusive bounding box and a reserved area drops the
        // whole start, not just the overlapping pieces.
        return plan.intersectsReservedArea(
                bounds.minX(), bounds.minZ(), bounds.maxX(), bounds.maxZ())
                ? StructureStart.INVALID_START
                : start;
    }

    public static boolean suppressesCarvers(ChunkGenerator generator, ChunkAccess chunk) {
        Objects.requireNonNull(chunk, "carver target chunk");
        DtcV4CityTerrainPlan plan = boundPlanOrNull(generator);
        if (plan == null) {
            return false;
        }
        if (usesExactProviderCarverMask(plan)) {
            // The exact provider carver mask applies; no full-chunk veto is needed.
            return false;
        }
        var pos = chunk.getPos();
        // The whole chunk's block range is tested. For example, chunk (2, -1) spans x 32..47 and z
        // -16..-1.
        return plan.intersectsOpenBreakProtection(
                pos.getMinBlockX(), pos.getMinBlockZ(),
                pos.getMaxBlockX(), pos.getMaxBlockZ());
    }

    /**
     * Only contract revision 2 with the natural_seam_v2 profile uses the exact provider
     * carver mask; every other profile keeps the full-chunk carver veto.
     */
    static boolean usesExactProviderCarverMask(DtcV4CityTerrainPlan plan) {
        Objects.requireNonNull(plan, "V4 provider plan");
        // Both conditions are required; revision 2 with any other profile still uses the
        // full-chunk veto.
        return plan.environmentContractRevision() == 2
                && plan.environmentProfile().equals("natural_seam_v2");
    }
}
