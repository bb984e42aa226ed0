/*
 * Turns a biome room plan into capital room reservations, each holding a role, the room's key
 * string, its anchor, the ground Y at the anchor and a square of bounds around the anchor. The
 * constructor binds the plan to one seed and one dimension, and every query must repeat both
 * values. V6 terrain profiles size the square from the inscribed-square half-side of the
 * guaranteed radius. Other profiles use half the guaranteed radius, with a floor of 310. A static
 * bound on anchor separation is also derived from every profile's plan radius.
 */
package com.ixnovik.cities.city.terrain.v4;

import de.quavero.dtc.biomes.worldgen.DtcLandBiome;
import de.quavero.dtc.biomes.worldgen.DtcV4BiomeRoomPlan;
import de.quavero.dtc.biomes.worldgen.DtcV4NaturalTerrain;

import java.util.List;
import java.util.Objects;

/**
 * Adapts the biome provider's five mandatory rooms into square capital reservations centred on each room's
 * capital anchor, rejecting rooms that cannot contain the required footprint.
 */
public final class DtcV4MandatoryCapitalRoomSource implements MandatoryCapitalRoomSourceV4 {
    /**
     * Computed once, when the class is initialised.
     */
    public static final int CONTRACT_MINIMUM_ANCHOR_SEPARATION_BLOCKS = contractMinimumAnchorSeparationBlocks();

    private final long worldSeed;
    private final String dimensionId;
    private final DtcV4BiomeRoomPlan roomPlan;
    private final PineCapitalPlannerV4.NaturalSurface constructiveSurface;

    public DtcV4MandatoryCapitalRoomSource(long worldSeed, String dimensionId, DtcV4BiomeRoomPlan roomPlan,
                                           DtcV4NaturalTerrain terrain) {
        // The requireNonNull gives a null terrain a named failure before the method reference is
        // bound.
        this(
                worldSeed,
                dimensionId,
                roomPlan,
                Objects.requireNonNull(terrain, "V4 natural terrain")::constructiveEnvironmentGroundY
        );
    }

    public DtcV4MandatoryCapitalRoomSource(long worldSeed, String dimensionId, DtcV4BiomeRoomPlan roomPlan,
                                           PineCapitalPlannerV4.NaturalSurface constructiveSurface) {
        this.worldSeed = worldSeed;
        this.dimensionId = Objects.requireNonNull(dimensionId, "dimension ID");
        this.roomPlan = Objects.requireNonNull(roomPlan, "V4 biome room plan");
        this.constructiveSurface = Objects.requireNonNull(constructiveSurface, "constructive planning surface");
        // A plan bound to another seed, or with a room count other than five, fails at
        // construction and never yields reservations.
        if (roomPlan.worldSeed() != worldSeed) {
            throw new IllegalArgumentException("V4 biome room plan is bound to a different world seed");
        }
        if (roomPlan.rooms().size() != 5) {
            throw new IllegalArgumentException("V4 biome provider did not expose exactly five mandatory rooms");
        }
    }

    static int contractMinimumAnchorSeparationBlocks() {
        int result = Integer.MAX_VALUE;
        // Taking the minimum makes the result hold for every profile; with no profiles it would
        // stay Integer.MAX_VALUE.
        for (CapitalTerrainProfileV4 profile : CapitalTerrainProfileV4.values()) {
            result = Math.min(result, contractMinimumAnchorSeparationBlocks(profile.planRadiusBlocks()));
        }
        return result;
    }

    static int contractMinimumAnchorSeparationBlocks(int planRadiusBlocks) {
        int roomDiameter = 1315;
        int ringThickness = 280;
        // Clamped at 0, so a plan radius larger than the half extent never gives a negative term.
        int halfWidthBound = Math.max(0, (roomDiameter - ringThickness) / 2 - planRadiusBlocks);
        int halfHeightBound = Math.max(0, roomDiameter / 2 - planRadiusBlocks);
        double neighbouringDistanceBound = ringThickness
                + Math.hypot(halfWidthBound, halfWidthBound);
        double orientationDistanceBound = Math.hypot(halfHeightBound, halfHeightBound);
        // Worked through for plan radius 300. halfWidthBound is 517 - 300 = 217 and
        // halfHeightBound is 657 - 300 = 357. The neighbouring bound is 280 + 306.88 = 586.88 and
        // the orientation bound is 504.87. The two candidates are 2630 - 586.88 - 504.87 = 1538.24
        // and 2630 - 1009.75 = 1620.25, so the result is 1538.
        return (int) Math.floor(Math.min(
                2.0D * roomDiameter - neighbouringDistanceBound - orientationDistanceBound,
                2.0D * roomDiameter - 2.0D * orientationDistanceBound
        ));
    }

    @Override
    public String macroLayoutRootSha256() {
        return roomPlan.canonicalRootSha256();
    }

    @Override
    public List<MandatoryCapitalRoomSourceV4.Room> mandatoryRooms(long requestedWorldSeed, String requestedDimensionId) {
        // A null requested dimension also fails here, because equals on the stored ID returns
        // false.
        if (requestedWorldSeed != worldSeed || !dimensionId.equals(requestedDimensionId)) {
            throw new IllegalArgumentException("V4 room adapter was queried for a different world or dimension");
        }
        // Rooms keep the plan's order, and Stream.toList returns an unmodifiable list. A single
        // room that fails in adapt aborts the whole call.
        return roomPlan.rooms().stream().map(this::adapt).toList();
    }

    public PineCapitalPlannerV4.NaturalSurface constructivePlanningSurface() {
        return constructiveSurface;
    }

    @Override
    public List<MandatoryCapitalRoomSourceV4.Room> mandatoryRooms(long requestedWorldSeed,
                                                                  String requestedDimensionId,
                                                                  CapitalTerrainProfileV4 terrainProfile) {
        // Non-V6 profiles use the sizing in adapt, and that path does its own world and dimension
        // check.
        if (!terrainProfile.isV6()) {
            return mandatoryRooms(requestedWorldSeed, requestedDimensionId);
        }
        if (requestedWorldSeed != worldSeed || !dimensionId.equals(requestedDimensionId)) {
            throw new IllegalArgumentException("V4 room adapter was queried for a different world or dimension");
        }
        return roomPlan.rooms().stream().map(room -> {
            int anchorX = room.capitalAnchorBlockX();
            int anchorZ = room.capitalAnchorBlockZ();
            // Half-side of the square inscribed in the guaranteed radius, less one block.
            int radius = (int) Math.floor(room.guaranteedCapitalRadiusBlocks() / Math.sqrt(2.0D)) - 1;
            // For a guaranteed radius of 600: 600 / 1.41421 = 424.26, floored to 424, and less one
            // gives 423. That value must reach the profile's plan radius and also fit inside the
            // room.
            if (radius < terrainProfile.planRadiusBlocks()
                    || !room.containsAxisAlignedFootprint(radius, radius, 0)) {
                throw new IllegalArgumentException("V4 biome room cannot contain the V6 capital reservation for "
                        + room.role());
            }
            return new MandatoryCapitalRoomSourceV4.Room(role(room.role()), room.role().key().location().toString(),
                    anchorX, anchorZ, constructiveSurface.groundY(anchorX, anchorZ),
                    new MandatoryCapitalRegionsV4.Bounds(
                            Math.subtractExact(anchorX, radius), Math.subtractExact(anchorZ, radius),
                            Math.addExact(anchorX, radius), Math.addExact(anchorZ, radius)));
        }).toList();
    }

    private MandatoryCapitalRoomSourceV4.Room adapt(DtcV4BiomeRoomPlan.Room room) {
        int anchorX = room.capitalAnchorBlockX();
        int anchorZ = room.capitalAnchorBlockZ();
        // Integer division: a guaranteed radius of 625 gives 312, which passes the 310 minimum,
        // while 619 gives 309 and is rejected.
        int square = room.guaranteedCapitalRadiusBlocks() / 2;
        if (square < 310
                || !room.containsAxisAlignedFootprint(square, square, 0)) {
            throw new IllegalArgumentException("V4 biome room cannot contain the mandatory capital reservation for "
                    + room.role());
        }
        // Ground Y is sampled only at the anchor, not across the square.
        return new MandatoryCapitalRoomSourceV4.Room(role(room.role()), room.role().key().location().toString(),
                anchorX, anchorZ, constructiveSurface.groundY(anchorX, anchorZ),
                new MandatoryCapitalRegionsV4.Bounds(
                        Math.subtractExact(anchorX, square), Math.subtractExact(anchorZ, square),
                        Math.addExact(anchorX, square), Math.addExact(anchorZ, square)));
    }

    private static MandatoryCapitalRegionsV4.BiomeRole role(DtcLandBiome landBiome) {
        // The switch expression has no default, so it compiles only while it covers every
        // DtcLandBiome constant.
        return switch (landBiome) {
            case PINE_FOREST -> MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST;
            case BURNT_FOREST -> MandatoryCapitalRegionsV4.BiomeRole.BURNT_FOREST;
            case DESERT -> MandatoryCapitalRegionsV4.BiomeRole.DESERT;
            case SNOW -> MandatoryCapitalRegionsV4.BiomeRole.SNOW;
            case RADIOACTIVE_WASTELAND -> MandatoryCapitalRegionsV4.BiomeRole.RADIOACTIVE_WASTELAND;
        };
    }
}
