/*
 * Turns a world blueprint into a per-column terrain target of first-air height, city blend weight,
 * water class and dry flag, packed into one long by samplePacked and read back by the static
 * decoders. samplePacked starts from the natural land and water topology. The first bridge
 * corridor that contains the column may then carve or bank a channel. After that, plots, city
 * roads, the start-forest spawn route and trader-outpost roads pull the height toward their own
 * levels, weighted by distance. The bounding-box queries cheaply answer whether a region lies near
 * that influence, and the blueprint's terrain profile number switches heights, fade widths and
 * blending throughout.
 */
package de.quavero.settlements.runtime.worldgen.v3.terrain;

import de.quavero.settlements.runtime.worldgen.terrain.CityHydrologyPlan;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Versions;
import de.quavero.settlements.runtime.worldgen.v3.land.LandWaterTopology;
import de.quavero.settlements.runtime.worldgen.v3.land.LandWaterTopology.WaterClass;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalPlaceEnvelope;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.Objects;

/** Samples packed terrain targets (first-air Y, city weight, water class, dry flag) from a V3 world blueprint. */
public final class WorldBlueprintTerrainSampler {
    /**
     * Distance in blocks over which city influence fades to zero under every terrain profile
     * except 6; it is also the base of the foreign-structure clearance.
     */
    public static final int CITY_TRANSITION_BLOCKS = 112;
    /**
     * Shorter fade distance, used only when the terrain profile is 6, as chosen in
     * cityTransitionBlocks.
     */
    public static final int COMPACT_CITY_TRANSITION_BLOCKS = 48;
    /**
     * Extra margin added on top of the fade distance in blocksForeignStructure, giving 212 blocks
     * normally and 148 under profile 6.
     */
    public static final int FOREIGN_STRUCTURE_CLEARANCE_BLOCKS = 100;

    /**
     * Mixed into the world seed so the height noise draws from its own stream; the further
     * constants XORed on top split that stream into one per octave.
     */
    private static final long HEIGHT_SALT = 0x4845494748545f56L;
    /**
     * Mixed into each bridge's channel salt so the bank wobble does not follow the channel-centre
     * meander.
     */
    private static final long BRIDGE_BANK_SALT = 0x4252494447455f42L;
    /**
     * Packed layout: bits 0-9 hold the biased target Y, bits 10-25 the Q16 weight, bits 26-28 the
     * water class ordinal and bit 29 the dry flag.
     */
    private static final int TARGET_BITS = 10;
    private static final int TARGET_MASK = (1 << TARGET_BITS) - 1;
    /**
     * Lets negative heights be stored: a target Y of -128 packs as 0 and the top of the field,
     * 1023, decodes as 895; pack clamps anything outside that range.
     */
    private static final int TARGET_BIAS = 128;
    private static final int WEIGHT_SHIFT = TARGET_BITS;
    private static final int WATER_SHIFT = 26;
    private static final int DRY_SHIFT = 29;

    private final WorldBlueprintV3 blueprint;
    private final int seaLevel;

    /**
     * Fails fast on a null blueprint; the sea level is taken as given and anchors every water
     * depth and natural height below.
     */
    public WorldBlueprintTerrainSampler(WorldBlueprintV3 blueprint, int seaLevel) {
        this.blueprint = Objects.requireNonNull(blueprint, "V3 blueprint");
        this.seaLevel = seaLevel;
    }

    /**
     * Computes the packed target for one column in stages, each overwriting or blending the one
     * before. The natural water class sets a base height, and a bridge corridor may replace it.
     * The strongest city or outpost influence then blends with it or replaces it, and finally a
     * bridge channel restores water. Nothing is cached, so isDryCity and waterDepthBlocks each run
     * this whole computation again.
     */
    public long samplePacked(int x, int z) {
        // Every profile other than 3 widens road radii by the sidewalk blocks and, further down,
        // snaps straight to the city height instead of blending.
        boolean compactEdges = blueprint.versions().terrainProfileVersion() != 3;
        boolean usesC3Contracts = CityWorldV3Versions.usesC3GenerationContracts(blueprint.versions().generatorVersion());
        boolean delegatesNativeNature = blueprint.landWaterTopology().delegatesNativeNature();
        int transitionBlocks = cityTransitionBlocks();
        // When nature is delegated, the topology is not sampled and the natural land height is
        // fixed at sea level.
        long natural = delegatesNativeNature ? 0L : blueprint.landWaterTopology().samplePacked(x, z);
        WaterClass waterClass = LandWaterTopology.packedWaterClass(natural);
        int waterDepth = LandWaterTopology.packedDepthBlocks(natural);
        int topologyScoreQ12 = LandWaterTopology.packedScoreQ12(natural);
        MacroZone naturalTerrainZone = blueprint.zoneTopology().sample(x, z);
        int naturalLandY = delegatesNativeNature
                ? seaLevel
                : naturalLandFirstAirY(x, z, naturalTerrainZone);

        // Water columns sit below sea level by their topology depth with a floor: an ocean cell
        // reporting depth 3 still targets seaLevel - 5, and a river or scenic cell reporting 0
        // targets seaLevel - 2. Coast blends from a shelf toward land, and land keeps the noise
        // height.
        int targetY = switch (waterClass) {
            case OCEAN -> seaLevel - Math.max(5, waterDepth);
            case RIVER -> seaLevel - Math.max(2, waterDepth);
            case SCENIC_WATER -> seaLevel - Math.max(2, waterDepth);
            case COAST -> coastTarget(naturalLandY, topologyScoreQ12);
            case LAND -> naturalLandY;
        };

        boolean inBridgeWater = false;
        boolean insideBridgeChannel = false;
        // Only the first corridor that either carves or banks the column takes effect, because
        // both outcomes break the loop. A corridor that contains the column but lies beyond the
        // 6-block shoulder leaves the target alone, and the loop goes on to the next bridge.
        for (WorldBlueprintV3.BridgeSpec bridge : blueprint.bridges()) {
            if (!bridge.waterCorridorBounds().contains(x, z)) {
                continue;
            }
            CityHydrologyPlan.Bridge geometry = bridge.geometry();
            boolean alongX = geometry.runsAlongX();
            // Distance to the channel centre is measured on the axis the deck runs along, so the
            // water is a band crossing the deck's path; the meander and depth vary with the other
            // coordinate.
            double along = alongX ? x : z;
            int across = alongX ? z : x;
            double center = alongX
                    ? (geometry.channelBounds().minX() + geometry.channelBounds().maxX()) * 0.5
                    : (geometry.channelBounds().minZ() + geometry.channelBounds().maxZ()) * 0.5;
            // Both noises are sampled only at the across coordinate, so the channel centre and
            // bank wobble shift as one follows the water but stay constant across its width; the
            // centre is scaled by 1.75 blocks and the half-width by 1.25.
            double meander = CityWorldV3Math.valueNoise2d(
                    bridge.channelSalt(),
                    alongX ? 0 : across,
                    alongX ? across : 0,
                    96) * 1.75;
            double bankMeander = CityWorldV3Math.valueNoise2d(
                    bridge.channelSalt() ^ BRIDGE_BANK_SALT,
                    alongX ? 0 : across,
                    alongX ? across : 0,
                    48) * 1.25;
            double halfWater = geometry.waterSpanBlocks() * 0.5 + bankMeander;
            double distance = Math.abs(along - (center + meander));
            boolean insideChannel = geometry.channelBounds().contains(x, z);
            // A deck column outside the channel bounds is kept out of the distance test, so it
            // never becomes river. With a negative shoulder it falls into the bank branch at d =
            // 0, taking the channel-bottom height but classed as coast.
            boolean overDeckOnly = geometry.deckBounds().contains(x, z) && !insideChannel;
            // Depth is 4, 5 or 6 blocks, chosen by hashing the salt with the across coordinate, so
            // it steps along the water but is uniform across the channel.
            int bridgeWaterDepth = 4 + Math.floorMod((int) CityWorldV3Math.mix64(bridge.channelSalt() ^ across * 0x9e3779b97f4a7c15L), 3);

            // Java binds && before ||, so this reads: inside the channel bounds, or not deck-only
            // and within the wobbled half-width.
            if (insideChannel || !overDeckOnly && distance <= halfWater) {
                targetY = seaLevel - bridgeWaterDepth;
                waterClass = WaterClass.RIVER;
                waterDepth = bridgeWaterDepth;
                inBridgeWater = true;
                // Only a column inside the channel bounds sets this flag, which later overrides
                // dryness and city blending so the channel stays water.
                insideBridgeChannel = insideChannel;
                break;
            }
            double shoulder = distance - halfWater;
            // Within 6 blocks of the water edge the bank ramps by smoothstep from channel bottom
            // to natural land. For example, a shoulder of 3 gives d = 0.5; with seaLevel 63, depth
            // 5 and land 80 the height is round(58*0.5 + 80*0.5) = 69.
            if (shoulder <= 6.0) {
                double d = smooth(clamp(shoulder / 6.0, 0.0, 1.0));
                targetY = (int) Math.round(
                        (seaLevel - bridgeWaterDepth) * (1.0 - d) + naturalLandY * d);
                waterClass = WaterClass.COAST;
                waterDepth = 0;
                break;
            }
        }

        // The city weight is Q16, where 65535 means full influence. Only the strongest influence
        // across cities and outposts sets cityTargetY, while targetY keeps the natural-plus-bridge
        // height for the final blend.
        int cityWeightQ16 = 0;
        int cityTargetY = targetY;
        boolean dry = false;
        // Only cities whose protected bounds contain the column contribute. Within one city, the
        // nearest feature, whether plot, road or spawn route, supplies both the distance and its
        // height.
        for (WorldBlueprintV3.CitySpec city : blueprint.cities()) {
            if (!city.protectedBounds().contains(x, z)) {
                continue;
            }
            // With no plots, roads or spawn route, nearest stays infinite and the city fails the
            // fade check below, adding nothing.
            double nearest = Double.POSITIVE_INFINITY;
            int nearestY = city.baseY();
            for (WorldBlueprintV3.DistrictSpec district : city.districts()) {
                for (WorldBlueprintV3.PlotSpec plot : district.plots()) {
                    double distance = distanceToRect(x, z, plot.bounds());
                    if (distance < nearest) {
                        nearest = distance;
                        nearestY = district.baseY();
                    }
                    // Standing on a plot demands dry ground unless the column is already bridge
                    // water; the road and spawn-route hits below have no such exception.
                    if (distance == 0.0 && !inBridgeWater) {
                        dry = true;
                    }
                }
            }
            for (WorldBlueprintV3.RoadPath path : city.roadGraph().paths()) {
                // Half the road width rounded up (width 5 gives 3), plus sidewalks on profiles
                // other than 3. Distances are then measured from that edge and floored at 0.
                int widthRadius = (path.widthBlocks() + 1) / 2
                        + (compactEdges ? path.roadClass().citySidewalkBlocksPerSide() : 0);
                // Under C3 contracts only the segment with the nearest centre line is examined,
                // and its height comes from the half-Y surface profile. The path must then have at
                // least two centre-line points, since indices 0 and 1 are read unconditionally.
                if (usesC3Contracts) {
                    int nearestSegment = nearestRoadSegment(path, x, z);
                    WorldBlueprintV3.Point from = path.centerLine().get(nearestSegment - 1);
                    WorldBlueprintV3.Point to = path.centerLine().get(nearestSegment);
                    double roadDistance = Math.max(0.0, distanceToSegment(
                            x,
                            z,
                            from.x(),
                            from.z(),
                            to.x(),
                            to.z()) - widthRadius);
                    if (roadDistance < nearest) {
                        nearest = roadDistance;
                        nearestY = roadFirstAirY(path, nearestSegment, x, z, city.baseY(), true);
                    }
                    if (roadDistance == 0.0) {
                        dry = true;
                    }
                    continue;
                }
                // Without C3 contracts every segment is tested, and any one touching the column
                // makes it dry. usesC3Contracts is false here, so roadFirstAirY interpolates the
                // per-point first-air profile.
                for (int index = 1; index < path.centerLine().size(); index++) {
                    WorldBlueprintV3.Point previous = path.centerLine().get(index - 1);
                    WorldBlueprintV3.Point current = path.centerLine().get(index);
                    double roadDistance = Math.max(0.0, distanceToSegment(
                            x,
                            z,
                            previous.x(),
                            previous.z(),
                            current.x(),
                            current.z()) - widthRadius);
                    if (roadDistance < nearest) {
                        nearest = roadDistance;
                        nearestY = roadFirstAirY(path, index, x, z, city.baseY(), usesC3Contracts);
                    }
                    if (roadDistance == 0.0) {
                        dry = true;
                    }
                }
            }
            // In the start-forest city, the 3x3 square around the spawn and a 1.5-block-radius
            // route to the official entrance count as features. The <= lets them win ties with
            // plots or roads and take the entrance height.
            if (city.zone() == MacroZone.START_FOREST) {
                WorldBlueprintV3.Point spawn = blueprint.startSpawn().point();
                double beacon = distanceToRect(x, z,
                        spawn.x() - 1, spawn.z() - 1, spawn.x() + 1, spawn.z() + 1);
                WorldBlueprintV3.Point exit = city.officialEntrance().point();
                double route = Math.max(0.0, distanceToSegment(
                        x, z, spawn.x(), spawn.z(), exit.x(), exit.z()) - 1.5);
                double distance = Math.min(beacon, route);
                if (distance <= nearest) {
                    nearest = distance;
                    nearestY = officialEntranceFirstAirY(city, usesC3Contracts);
                }
                if (distance == 0.0) {
                    dry = true;
                }
            }
            // Weight is the smoothstep of the remaining fraction. With a 112-block fade, a feature
            // 56 blocks away gives smooth(0.5) = 0.5 and round(32767.5) = 32768; a feature the
            // column is inside or touching gives the full 65535.
            if (nearest <= transitionBlocks) {
                int weightQ16 = nearest <= 0.0
                        ? 65535
                        : (int) Math.round(smooth(1.0 - nearest / transitionBlocks)
                        * 65535.0);
                // Strictly greater, so between cities of equal weight the first in blueprint order
                // keeps its height.
                if (weightQ16 > cityWeightQ16) {
                    cityWeightQ16 = weightQ16;
                    cityTargetY = nearestY;
                }
            }
        }

        // Outposts are checked for every column, not only inside city bounds. Their envelope is
        // stored relative to the anchor, hence the local coordinates, which throw
        // ArithmeticException on int overflow.
        for (WorldBlueprintV3.PrimaryTraderOutpostSpec outpost : blueprint.primaryTraderOutposts()) {
            WorldBlueprintV3.PrimaryTraderRoadEdgeSpec road = outpost.roadEdge();
            WorldBlueprintV3.Point anchor = outpost.anchor().point();
            int localX = Math.subtractExact(x, anchor.x());
            int localZ = Math.subtractExact(z, anchor.z());
            LocalPlaceEnvelope.Bounds roadBounds = road.gatewayRoadEnvelope().bounds();
            // Quick reject against the envelope's bounding box grown by the fade distance; the
            // long casts keep the grown bounds from overflowing int.
            if (localX < (long) roadBounds.minX() - transitionBlocks
                    || localX > (long) roadBounds.maxX() + transitionBlocks
                    || localZ < (long) roadBounds.minZ() - transitionBlocks
                    || localZ > (long) roadBounds.maxZ() + transitionBlocks) {
                continue;
            }
            double distance = road.gatewayRoadEnvelope().distanceTo(localX, localZ);
            if (distance > transitionBlocks) {
                continue;
            }
            int roadY = primaryTraderRoadFirstAirY(road, x, z);
            int weightQ16 = distance <= 0.0
                    ? 65535
                    : (int) Math.round(smooth(1.0 - distance / transitionBlocks)
                    * 65535.0);
            // Unlike the city loop this uses >=, so an outpost equal in weight to the current
            // best, including two full-weight overlaps, replaces the city height with the road
            // height.
            if (weightQ16 >= cityWeightQ16) {
                cityWeightQ16 = weightQ16;
                cityTargetY = roadY;
            }
            if (distance == 0.0 && !inBridgeWater) {
                dry = true;
            }
        }

        // Nothing changes unless some feature lies within the fade distance. The ±30 clamp keeps a
        // city height from pulling the terrain more than 30 blocks from the natural target, and it
        // is skipped when nature is delegated.
        if (cityWeightQ16 > 0) {
            if (!delegatesNativeNature) {
                cityTargetY = clamp(cityTargetY, targetY - 30, targetY + 30);
            }
            // Profile 3 blends linearly by weight: natural 70, city 80 and weight 32768 give
            // round(70 + 10*0.50001) = 75. Other profiles take the city height outright for any
            // positive weight.
            targetY = blueprint.versions().terrainProfileVersion() == 3
                    ? (int) Math.round(targetY
                    + (cityTargetY - targetY) * (cityWeightQ16 / 65535.0))
                    : cityTargetY;
        }

        // A column inside the bridge channel bounds is forced back to channel water even if a road
        // or outpost raised or dried it; waterDepth still holds the bridge depth set in the loop.
        if (insideBridgeChannel) {
            dry = false;
            targetY = seaLevel - waterDepth;
        } else if (dry) {
            waterClass = WaterClass.LAND;
        }
        // Profile 3 always packs full weight because the blend is already in targetY; other
        // profiles pack the city weight alongside the snapped height.
        return pack(targetY, blueprint.versions().terrainProfileVersion() == 3
                ? 65535
                : cityWeightQ16, waterClass, dry);
    }

    /**
     * Sums five value-noise octaves, each with its own salted seed, with scale arguments from 2048
     * down to 72 and amplitudes from 24 down to 4. These sit on top of seaLevel + 18 and a
     * per-zone offset, and the result is clamped to seaLevel + 2 .. seaLevel + 88, so natural land
     * always stays above sea level. Profile 3 uses the flatter three-octave formula instead.
     */
    public int naturalLandFirstAirY(int x, int z, MacroZone zone) {
        if (blueprint.versions().terrainProfileVersion() == 3) {
            return legacyNaturalLandFirstAirY(x, z, zone);
        }
        double broad = CityWorldV3Math.valueNoise2d(
                blueprint.worldSeed() ^ HEIGHT_SALT, x, z, 2048) * 24.0;
        double medium = CityWorldV3Math.valueNoise2d(
                blueprint.worldSeed() ^ HEIGHT_SALT ^ 0x9e3779b97f4a7c15L,
                x,
                z,
                896) * 16.0;
        double ridge = CityWorldV3Math.valueNoise2d(
                blueprint.worldSeed() ^ HEIGHT_SALT ^ 0x94d049bb133111ebL,
                x,
                z,
                448);
        // Squaring while keeping the sign sharpens the ridge octave: a noise value of 0.5
        // contributes 4.5 blocks, while 1.0 contributes 18.
        ridge = Math.copySign(ridge * ridge * 18.0, ridge);
        double roughness = CityWorldV3Math.valueNoise2d(
                blueprint.worldSeed() ^ HEIGHT_SALT ^ 0xd1b54a32d192ed03L,
                x,
                z,
                192) * 8.0;
        double detail = CityWorldV3Math.valueNoise2d(
                blueprint.worldSeed() ^ HEIGHT_SALT ^ 0x632be59bd9b4e019L,
                x,
                z,
                72) * 4.0;
        // Per-zone height offset in blocks. The switch expression must cover every MacroZone, so a
        // new zone will not compile until it gets a case here and in the legacy formula.
        int zoneFactor = switch (zone) {
            case START_FOREST -> 1;
            case BURNT_FOREST -> 0;
            case DESERT -> 2;
            case SNOW -> 5;
            case RADIOACTIVE -> -1;
        };
        return clamp((int) Math.round(seaLevel + 18 + zoneFactor + broad + medium
                        + ridge + roughness + detail),
                seaLevel + 2,
                seaLevel + 88);
    }

    /**
     * Three octaves at scales 2048, 768 and 256, with amplitudes 11, 5 and 2.5, sit around
     * seaLevel + 11 and are clamped to seaLevel + 3 .. seaLevel + 34, giving lower, gentler hills
     * than the general formula.
     */
    private int legacyNaturalLandFirstAirY(int x, int z, MacroZone zone) {
        double broad = CityWorldV3Math.valueNoise2d(
                blueprint.worldSeed() ^ HEIGHT_SALT, x, z, 2048) * 11.0;
        double medium = CityWorldV3Math.valueNoise2d(
                blueprint.worldSeed() ^ HEIGHT_SALT ^ 0x9e3779b97f4a7c15L,
                x,
                z,
                768) * 5.0;
        double detail = CityWorldV3Math.valueNoise2d(
                blueprint.worldSeed() ^ HEIGHT_SALT ^ 0xd1b54a32d192ed03L,
                x,
                z,
                256) * 2.5;
        int zoneFactor = switch (zone) {
            case START_FOREST -> 1;
            case BURNT_FOREST -> 0;
            case DESERT -> 2;
            case SNOW -> 5;
            case RADIOACTIVE -> -1;
        };
        return clamp((int) Math.round(seaLevel + 11 + zoneFactor + broad + medium + detail),
                seaLevel + 3,
                seaLevel + 34);
    }

    /**
     * Runs the full sample, including every bridge, city and outpost loop, just to read bit 29.
     */
    public boolean isDryCity(int x, int z) {
        return dryRequired(samplePacked(x, z));
    }

    /**
     * Land and coast report 0, and any water class reports at least 1 block. The depth is measured
     * from the packed target, which city blending may already have pulled and packing may have
     * clamped.
     */
    public int waterDepthBlocks(int x, int z) {
        long packed = samplePacked(x, z);
        WaterClass waterClass = waterClass(packed);
        return waterClass == WaterClass.LAND || waterClass == WaterClass.COAST
                ? 0
                : Math.max(1, seaLevel - targetFirstAirY(packed));
    }

    /**
     * Conservative test that the inclusive box could receive city influence. Each plot is grown by
     * the fade distance, and each road segment's bounding box by the fade plus the half-width, so
     * this may answer true where samplePacked gives weight 0. It ignores the protected bounds that
     * samplePacked also requires.
     */
    public boolean intersectsCityInfluence(int minX, int minZ, int maxX, int maxZ) {
        boolean compactEdges = blueprint.versions().terrainProfileVersion() != 3;
        int transitionBlocks = cityTransitionBlocks();
        for (WorldBlueprintV3.CitySpec city : blueprint.cities()) {
            for (WorldBlueprintV3.DistrictSpec district : city.districts()) {
                for (WorldBlueprintV3.PlotSpec plot : district.plots()) {
                    WorldBlueprintV3.Bounds plotBounds = plot.bounds();
                    if (rectanglesIntersect(
                            minX,
                            minZ,
                            maxX,
                            maxZ,
                            plotBounds.minX() - transitionBlocks,
                            plotBounds.minZ() - transitionBlocks,
                            plotBounds.maxX() + transitionBlocks,
                            plotBounds.maxZ() + transitionBlocks)) {
                        return true;
                    }
                }
            }
            for (WorldBlueprintV3.RoadPath path : city.roadGraph().paths()) {
                int radius = transitionBlocks
                        + (path.widthBlocks() + 1) / 2
                        + (compactEdges ? path.roadClass().citySidewalkBlocksPerSide() : 0);
                for (int index = 1; index < path.centerLine().size(); index++) {
                    WorldBlueprintV3.Point a = path.centerLine().get(index - 1);
                    WorldBlueprintV3.Point b = path.centerLine().get(index);
                    if (rectanglesIntersect(
                            minX,
                            minZ,
                            maxX,
                            maxZ,
                            Math.min(a.x(), b.x()) - radius,
                            Math.min(a.z(), b.z()) - radius,
                            Math.max(a.x(), b.x()) + radius,
                            Math.max(a.z(), b.z()) + radius)) {
                        return true;
                    }
                }
            }
            if (city.zone() == MacroZone.START_FOREST) {
                WorldBlueprintV3.Point spawn = blueprint.startSpawn().point();
                WorldBlueprintV3.Point exit = city.officialEntrance().point();
                if (rectanglesIntersect(
                        minX,
                        minZ,
                        maxX,
                        maxZ,
                        Math.min(spawn.x(), exit.x()) - transitionBlocks - 1,
                        Math.min(spawn.z(), exit.z()) - transitionBlocks - 1,
                        Math.max(spawn.x(), exit.x()) + transitionBlocks + 1,
                        Math.max(spawn.z(), exit.z()) + transitionBlocks + 1)) {
                    return true;
                }
            }
        }
        // Each outpost's road rows are grown by the fade distance and tested against the query
        // box.
        for (WorldBlueprintV3.PrimaryTraderOutpostSpec outpost : blueprint.primaryTraderOutposts()) {
            if (primaryTraderRoadIntersects(
                    outpost.roadEdge(),
                    outpost.anchor().point(),
                    minX,
                    minZ,
                    maxX,
                    maxZ,
                    transitionBlocks)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same bounding-box test as intersectsCityInfluence but with the larger clearance. A structure
     * 150 blocks from a plot along one axis is blocked under the 112-block fade (clearance 212)
     * but allowed under profile 6 (clearance 148).
     */
    public boolean blocksForeignStructure(WorldBlueprintV3.Bounds bounds) {
        int foreignStructureClearanceBlocks = cityTransitionBlocks() + FOREIGN_STRUCTURE_CLEARANCE_BLOCKS;
        boolean compactEdges = blueprint.versions().terrainProfileVersion() != 3;
        for (WorldBlueprintV3.CitySpec city : blueprint.cities()) {
            for (WorldBlueprintV3.DistrictSpec district : city.districts()) {
                for (WorldBlueprintV3.PlotSpec plot : district.plots()) {
                    if (intersectsExpanded(bounds, plot.bounds(), foreignStructureClearanceBlocks)) {
                        return true;
                    }
                }
            }
            for (WorldBlueprintV3.RoadPath path : city.roadGraph().paths()) {
                int radius = foreignStructureClearanceBlocks
                        + (path.widthBlocks() + 1) / 2
                        + (compactEdges ? path.roadClass().citySidewalkBlocksPerSide() : 0);
                for (int index = 1; index < path.centerLine().size(); index++) {
                    WorldBlueprintV3.Point a = path.centerLine().get(index - 1);
                    WorldBlueprintV3.Point b = path.centerLine().get(index);
                    WorldBlueprintV3.Bounds road = new WorldBlueprintV3.Bounds(
                            Math.min(a.x(), b.x()),
                            Math.min(a.z(), b.z()),
                            Math.max(a.x(), b.x()),
                            Math.max(a.z(), b.z()));
                    if (intersectsExpanded(bounds, road, radius)) {
                        return true;
                    }
                }
            }
            if (city.zone() == MacroZone.START_FOREST) {
                WorldBlueprintV3.Point spawn = blueprint.startSpawn().point();
                WorldBlueprintV3.Point exit = city.officialEntrance().point();
                // The beacon box spans spawn and entrance together plus one block, matching the
                // route box used in intersectsCityInfluence.
                WorldBlueprintV3.Bounds beacon = new WorldBlueprintV3.Bounds(
                        Math.min(spawn.x(), exit.x()) - 1,
                        Math.min(spawn.z(), exit.z()) - 1,
                        Math.max(spawn.x(), exit.x()) + 1,
                        Math.max(spawn.z(), exit.z()) + 1);
                if (intersectsExpanded(bounds, beacon, foreignStructureClearanceBlocks)) {
                    return true;
                }
            }
        }
        for (WorldBlueprintV3.PrimaryTraderOutpostSpec outpost : blueprint.primaryTraderOutposts()) {
            if (primaryTraderRoadIntersects(
                    outpost.roadEdge(),
                    outpost.anchor().point(),
                    bounds.minX(),
                    bounds.minZ(),
                    bounds.maxX(),
                    bounds.maxZ(),
                    foreignStructureClearanceBlocks)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deterministic per-column keep decision: the seed and both coordinates are hashed into one
     * key, and the tree stays when unit(key) is below 0.10 under profile 6 or below 0.30
     * otherwise.
     */
    public boolean retainUrbanTree(int x, int z) {
        long key = blueprint.worldSeed()
                ^ x * 0x9e3779b97f4a7c15L
                ^ z * -3335678366873096957L;
        return CityWorldV3Math.unit(key)
                < (blueprint.versions().terrainProfileVersion() == 6 ? 0.10 : 0.30);
    }

    /**
     * Fade distance for all city and outpost influence: 48 blocks under profile 6, and 112 for
     * every other profile, including 3.
     */
    public int cityTransitionBlocks() {
        return blueprint.versions().terrainProfileVersion() == 6
                ? COMPACT_CITY_TRANSITION_BLOCKS
                : CITY_TRANSITION_BLOCKS;
    }

    /**
     * Reverses pack's bias, so a stored 191 decodes to 63.
     */
    public static int targetFirstAirY(long packed) {
        return (int) (packed & TARGET_MASK) - TARGET_BIAS;
    }

    /**
     * Unsigned 16-bit weight taken from bits 10-25.
     */
    public static int weightQ16(long packed) {
        return (int) ((packed >>> WEIGHT_SHIFT) & 0xffffL);
    }

    /**
     * Reads the 3-bit ordinal back through values(), so the WaterClass order must not change and
     * the enum may hold at most eight constants.
     */
    public static WaterClass waterClass(long packed) {
        return WaterClass.values()[(int) ((packed >>> WATER_SHIFT) & 0b111L)];
    }

    public static boolean dryRequired(long packed) {
        return (packed & (1L << DRY_SHIFT)) != 0L;
    }

    /**
     * Divides the Q12 signed field by the coast width and then smoothsteps from a shelf 10 blocks
     * below sea level up to land height. A field of 0 gives d = 0.5, halfway; minus one coast
     * width or less gives the shelf, and plus one or more gives full land height.
     */
    private int coastTarget(int landY, int topologyScoreQ12) {
        double signedField = topologyScoreQ12 / 4096.0;
        double shoreline = signedField / blueprint.landWaterTopology().oceanField().coastWidthBlocks();
        double d = smooth(clamp((shoreline + 1.0) * 0.5, 0.0, 1.0));
        int shelf = seaLevel - 10;
        return (int) Math.round(shelf + (landY - shelf) * d);
    }

    /**
     * Out-of-range inputs are clamped rather than rejected, so heights below -128 or above 895
     * flatten to those limits and weights to 0..65535.
     */
    private static long pack(int targetY, int weightQ16, WaterClass waterClass, boolean dryRequired) {
        long packed = clamp(targetY + TARGET_BIAS, 0, TARGET_MASK)
                | ((long) clamp(weightQ16, 0, 0xffff) << WEIGHT_SHIFT)
                | ((long) waterClass.ordinal() << WATER_SHIFT);
        return dryRequired ? packed | (1L << DRY_SHIFT) : packed;
    }

    private static double distanceToRect(int x, int z, WorldBlueprintV3.Bounds bounds) {
        return distanceToRect(x, z, bounds.minX(), bounds.minZ(), bounds.maxX(), bounds.maxZ());
    }

    /**
     * Euclidean distance from the column to the inclusive rectangle, 0 anywhere inside or on its
     * edge; a point 3 blocks right of and 4 above a corner is 5 away.
     */
    private static double distanceToRect(int x, int z, int minX, int minZ, int maxX, int maxZ) {
        int dx = Math.max(0, Math.max(minX - x, x - maxX));
        int dz = Math.max(0, Math.max(minZ - z, z - maxZ));
        return Math.hypot(dx, dz);
    }

    /**
     * Projects the point onto the segment, clamps the parameter to the ends and returns the
     * distance to that closest point; a zero-length segment falls back to the distance to its
     * single point.
     */
    private static double distanceToSegment(double x,
                                            double z,
                                            double ax,
                                            double az,
                                            double bx,
                                            double bz) {
        double segmentX = bx - ax;
        double segmentZ = bz - az;
        double lengthSquared = segmentX * segmentX + segmentZ * segmentZ;
        if (lengthSquared == 0.0) {
            return Math.hypot(x - ax, z - az);
        }
        double t = clamp(((x - ax) * segmentX + (z - az) * segmentZ) / lengthSquared, 0.0, 1.0);
        return Math.hypot(x - (ax + t * segmentX), z - (az + t * segmentZ));
    }

    /**
     * Height of the road where the column projects onto the segment from point segmentIndex-1 to
     * point segmentIndex. The C3 branch indexes the half-Y surface profile by control-point
     * offsets; the other branch interpolates the first-air heights of the two endpoints. A profile
     * of the wrong length returns urbanFallbackY.
     */
    static int roadFirstAirY(WorldBlueprintV3.RoadPath path,
                             int segmentIndex,
                             int x,
                             int z,
                             int urbanFallbackY,
                             boolean v3Profile) {
        WorldBlueprintV3.Point a = path.centerLine().get(segmentIndex - 1);
        WorldBlueprintV3.Point b = path.centerLine().get(segmentIndex);
        double segmentX = (double) b.x() - a.x();
        double segmentZ = (double) b.z() - a.z();
        double lengthSquared = segmentX * segmentX + segmentZ * segmentZ;
        double t = lengthSquared == 0.0
                ? 0.0
                : clamp(((x - a.x()) * segmentX + (z - a.z()) * segmentZ)
                / lengthSquared, 0.0, 1.0);
        if (v3Profile) {
            if (path.surfaceHalfYProfile().size() != path.horizontalBlocks() + 1) {
                return urbanFallbackY;
            }
            int start = path.controlPointOffset(segmentIndex - 1);
            int end = path.controlPointOffset(segmentIndex);
            int span = end - start;
            // t picks a sample between the segment's start and end offsets; offsets 10 and 20 at t
            // = 0.34 read profile entry 13.
            int surfaceIndex = Math.max(0, Math.min(span, (int) Math.round(t * span)));
            return firstAirYFromSurfaceHalfY(path.surfaceHalfYProfile().get(start + surfaceIndex));
        }
        if (path.firstAirYProfile().size() != path.centerLine().size()) {
            return urbanFallbackY;
        }
        int startY = path.firstAirYProfile().get(segmentIndex - 1);
        int endY = path.firstAirYProfile().get(segmentIndex);
        return (int) Math.round(startY + (endY - startY) * t);
    }

    /**
     * Works like the C3 branch of roadFirstAirY but finds the nearest segment itself and derives
     * control-point offsets from Manhattan lengths; it has no fallback height for a mismatched
     * profile.
     */
    static int primaryTraderRoadFirstAirY(WorldBlueprintV3.PrimaryTraderRoadEdgeSpec road,
                                          int x,
                                          int z) {
        Objects.requireNonNull(road, "primary trader road");
        int segmentIndex = nearestPrimaryTraderRoadSegment(road, x, z);
        WorldBlueprintV3.Point a = road.centerLine().get(segmentIndex - 1);
        WorldBlueprintV3.Point b = road.centerLine().get(segmentIndex);
        double segmentX = (double) b.x() - a.x();
        double segmentZ = (double) b.z() - a.z();
        double lengthSquared = segmentX * segmentX + segmentZ * segmentZ;
        double t = lengthSquared == 0.0
                ? 0.0
                : clamp(((x - a.x()) * segmentX + (z - a.z()) * segmentZ)
                / lengthSquared, 0.0, 1.0);
        int start = primaryTraderRoadControlPointOffset(road, segmentIndex - 1);
        int end = primaryTraderRoadControlPointOffset(road, segmentIndex);
        int span = end - start;
        int surfaceIndex = Math.max(0, Math.min(span, (int) Math.round(t * span)));
        return firstAirYFromSurfaceHalfY(
                road.surfaceHalfYProfile().get(start + surfaceIndex));
    }

    /**
     * Tests each envelope row, a one-block-deep strip at anchor-relative z from minX to maxX,
     * grown by expansion on all sides, against the inclusive query box. It throws
     * IllegalArgumentException on an inverted box or negative expansion, and ArithmeticException
     * on coordinate overflow.
     */
    static boolean primaryTraderRoadIntersects(WorldBlueprintV3.PrimaryTraderRoadEdgeSpec road,
                                               WorldBlueprintV3.Point anchor,
                                               int minX,
                                               int minZ,
                                               int maxX,
                                               int maxZ,
                                               int expansion) {
        Objects.requireNonNull(road, "primary trader road");
        Objects.requireNonNull(anchor, "primary trader road anchor");
        if (minX > maxX || minZ > maxZ || expansion < 0) {
            throw new IllegalArgumentException("invalid primary trader road query");
        }
        for (LocalPlaceEnvelope.RowSpan row : road.gatewayRoadEnvelope().rowSpans()) {
            int absoluteZ = Math.addExact(anchor.z(), row.z());
            int absoluteMinX = Math.addExact(anchor.x(), row.minX());
            int absoluteMaxX = Math.addExact(anchor.x(), row.maxX());
            if (rectanglesIntersect(
                    minX,
                    minZ,
                    maxX,
                    maxZ,
                    Math.subtractExact(absoluteMinX, expansion),
                    Math.subtractExact(absoluteZ, expansion),
                    Math.addExact(absoluteMaxX, expansion),
                    Math.addExact(absoluteZ, expansion))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the first path ending at official_entrance whose profile has the length the chosen
     * contract expects, reading its last entry as the entrance height. Paths with a wrong-length
     * profile are skipped, and if none qualifies the city base Y is used.
     */
    private static int officialEntranceFirstAirY(WorldBlueprintV3.CitySpec city, boolean v3Profile) {
        for (WorldBlueprintV3.RoadPath path : city.roadGraph().paths()) {
            if (!path.toNodeId().equals("official_entrance")) {
                continue;
            }
            if (v3Profile && path.surfaceHalfYProfile().size() == path.horizontalBlocks() + 1) {
                return firstAirYFromSurfaceHalfY(path.surfaceHalfYProfile().getLast());
            }
            if (!v3Profile && path.firstAirYProfile().size() == path.centerLine().size()) {
                return path.firstAirYProfile().getLast();
            }
        }
        return city.baseY();
    }

    /**
     * Returns the later point index of the closest segment; on equal distances the earliest wins,
     * and a path with fewer than two points yields 1.
     */
    private static int nearestRoadSegment(WorldBlueprintV3.RoadPath path, int x, int z) {
        double nearest = Double.POSITIVE_INFINITY;
        int segmentIndex = 1;
        for (int index = 1; index < path.centerLine().size(); index++) {
            WorldBlueprintV3.Point a = path.centerLine().get(index - 1);
            WorldBlueprintV3.Point b = path.centerLine().get(index);
            double distance = distanceToSegment(x, z, a.x(), a.z(), b.x(), b.z());
            if (distance < nearest) {
                nearest = distance;
                segmentIndex = index;
            }
        }
        return segmentIndex;
    }

    private static int nearestPrimaryTraderRoadSegment(
            WorldBlueprintV3.PrimaryTraderRoadEdgeSpec road,
            int x,
            int z) {
        double nearest = Double.POSITIVE_INFINITY;
        int segmentIndex = 1;
        for (int index = 1; index < road.centerLine().size(); index++) {
            WorldBlueprintV3.Point a = road.centerLine().get(index - 1);
            WorldBlueprintV3.Point b = road.centerLine().get(index);
            double distance = distanceToSegment(x, z, a.x(), a.z(), b.x(), b.z());
            if (distance < nearest) {
                nearest = distance;
                segmentIndex = index;
            }
        }
        return segmentIndex;
    }

    /**
     * Sums the Manhattan lengths of the segments before the control point, so (0,0),(3,4),(3,10)
     * give offsets 0, 7 and 13; throws ArithmeticException if the sum overflows.
     */
    private static int primaryTraderRoadControlPointOffset(
            WorldBlueprintV3.PrimaryTraderRoadEdgeSpec road,
            int controlPointIndex) {
        int offset = 0;
        for (int index = 1; index <= controlPointIndex; index++) {
            WorldBlueprintV3.Point a = road.centerLine().get(index - 1);
            WorldBlueprintV3.Point b = road.centerLine().get(index);
            offset = Math.addExact(offset,
                    Math.abs(b.x() - a.x()) + Math.abs(b.z() - a.z()));
        }
        return offset;
    }

    /**
     * Rounds a half-block surface height up to whole blocks: 128 gives 64, 129 gives 65 and -3
     * gives -1, because floorDiv and floorMod stay consistent for negatives.
     */
    static int firstAirYFromSurfaceHalfY(int surfaceHalfY) {
        return Math.floorDiv(surfaceHalfY, 2)
                + (Math.floorMod(surfaceHalfY, 2) == 0 ? 0 : 1);
    }

    private static boolean intersectsExpanded(WorldBlueprintV3.Bounds bounds,
                                              WorldBlueprintV3.Bounds expanded,
                                              int radius) {
        return rectanglesIntersect(
                bounds.minX(),
                bounds.minZ(),
                bounds.maxX(),
                bounds.maxZ(),
                expanded.minX() - radius,
                expanded.minZ() - radius,
                expanded.maxX() + radius,
                expanded.maxZ() + radius);
    }

    /**
     * Both boxes use inclusive bounds, so rectangles that share only an edge or corner count as
     * intersecting.
     */
    private static boolean rectanglesIntersect(int aMinX,
                                               int aMinZ,
                                               int aMaxX,
                                               int aMaxZ,
                                               int bMinX,
                                               int bMinZ,
                                               int bMaxX,
                                               int bMaxZ) {
        return aMinX <= bMaxX && aMaxX >= bMinX && aMinZ <= bMaxZ && aMaxZ >= bMinZ;
    }

    /**
     * Smoothstep 3v^2 - 2v^3 maps 0, 0.5 and 1 to themselves with flat ends; every input in this
     * class already lies in 0..1.
     */
    private static double smooth(double value) {
        return value * value * (3.0 - 2.0 * value);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
