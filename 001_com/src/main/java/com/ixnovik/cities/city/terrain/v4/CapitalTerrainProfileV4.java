/*
 * Defines three fixed capital terrain profiles, each holding a string id, a nominal core diameter,
 * a pine spawn offset and a layout frame size in chunks. Every other size is computed on demand
 * from the core diameter through a chain: half extent, core reach, gateway reach, plan radius,
 * diameter and column count. V6_TOWN breaks this chain with a fixed radius and wider sample
 * spacing. The static lookups map a stored id or stored dimensions back to a constant, and throw
 * CapitalTerrainPlanFormatException when nothing matches.
 */
package com.ixnovik.cities.city.terrain.v4;

import java.util.Objects;

public enum CapitalTerrainProfileV4 {
    CLASSIC_400("classic_400", 400, 280, 25),
    WIDE_480("wide_480", 480, 320, 29),
    /**
     * Same constructor values as WIDE_480; it differs only through the identity checks in isV6 and
     * planRadiusBlocks.
     */
    V6_TOWN("v6_town", 480, 320, 29);

    public static final int GATEWAY_INNER_SETBACK_BLOCKS = 16;
    public static final CapitalTerrainProfileV4 PERSISTED_DEFAULT = CLASSIC_400;
    public static final CapitalTerrainProfileV4 FRESH_WORLD = V6_TOWN;

    private final String id;
    private final int nominalCoreDiameterBlocks;
    private final int pineSpawnOffsetBlocks;
    private final int nominalLayoutFrameChunks;

    CapitalTerrainProfileV4(String id, int nominalCoreDiameterBlocks, int pineSpawnOffsetBlocks, int nominalLayoutFrameChunks) {
        this.id = id;
        this.nominalCoreDiameterBlocks = nominalCoreDiameterBlocks;
        this.pineSpawnOffsetBlocks = pineSpawnOffsetBlocks;
        this.nominalLayoutFrameChunks = nominalLayoutFrameChunks;
    }

    public String id() { return id; }
    public int nominalCoreDiameterBlocks() { return nominalCoreDiameterBlocks; }
    public int coreHalfExtentBlocks() { return nominalCoreDiameterBlocks / 2; }
    public int maximumCoreReachBlocks() { return coreHalfExtentBlocks() + 12; }
    public int gatewayInnerStartBlocks() { return coreHalfExtentBlocks() - GATEWAY_INNER_SETBACK_BLOCKS; }
    /**
     * Adds 96 to the core reach; for CLASSIC_400 that is 212 + 96 = 308, which gives a plan radius
     * of 310.
     */
    public int gatewayOuterReachBlocks() { return maximumCoreReachBlocks() + 64 + 32; }
    // V6 town plans use a fixed radius instead of one derived from the core size.
    public int planRadiusBlocks() { return this == V6_TOWN ? 730 : gatewayOuterReachBlocks() + 2; }
    public boolean isV6() { return this == V6_TOWN; }
    /**
     * Floors the value at 500,000; V6_TOWN's 2,134,521 columns (1461 squared) exceed it.
     */
    public int maximumPlanColumns() { return Math.max(500_000, planColumns()); }
    public int coarseSampleSpacingBlocks() { return isV6() ? 96 : 64; }
    public int planWitnessSpacingBlocks() { return isV6() ? 24 : 16; }
    public int planDiameterBlocks() { return 2 * planRadiusBlocks() + 1; }
    /**
     * Throws ArithmeticException on int overflow instead of wrapping; CLASSIC_400 gives 621 × 621
     * = 385,641.
     */
    public int planColumns() { return Math.multiplyExact(planDiameterBlocks(), planDiameterBlocks()); }
    /**
     * For CLASSIC_400 this is 2 × 184 + 1 = 369.
     */
    public int townFrameBlocks() { return 2 * gatewayInnerStartBlocks() + 1; }
    public int pineSpawnOffsetBlocks() { return pineSpawnOffsetBlocks; }
    public int nominalLayoutFrameChunks() { return nominalLayoutFrameChunks; }
    public boolean isClassic() { return this == CLASSIC_400; }

    public static CapitalTerrainProfileV4 fromId(String id) {
        Objects.requireNonNull(id, "terrain profile id");
        // A null id fails before the scan; matching is exact and case-sensitive.
        for (CapitalTerrainProfileV4 profile : values()) if (profile.id.equals(id)) return profile;
        throw new CapitalTerrainPlanFormatException("Unknown V4 capital terrain profile: " + id);
    }

    public static CapitalTerrainProfileV4 fromCoreAndRadius(int nominalCoreDiameterBlocks, int planRadiusBlocks) {
        for (CapitalTerrainProfileV4 profile : values()) {
            // Checking the radius as well tells the two 480 profiles apart: 350 means WIDE_480 and
            // 730 means V6_TOWN.
            if (profile.nominalCoreDiameterBlocks == nominalCoreDiameterBlocks && profile.planRadiusBlocks() == planRadiusBlocks) return profile;
        }
        throw new CapitalTerrainPlanFormatException("Unknown V4 capital terrain profile for nominal core diameter " + nominalCoreDiameterBlocks + " and plan radius " + planRadiusBlocks);
    }

    public static CapitalTerrainProfileV4 fromNominalCoreDiameter(int nominalCoreDiameterBlocks) {
        // Declaration order wins, so 480 always returns WIDE_480 and never V6_TOWN.
        for (CapitalTerrainProfileV4 profile : values()) if (profile.nominalCoreDiameterBlocks == nominalCoreDiameterBlocks) return profile;
        throw new CapitalTerrainPlanFormatException("Unknown V4 capital terrain profile for nominal core diameter " + nominalCoreDiameterBlocks);
    }
}
