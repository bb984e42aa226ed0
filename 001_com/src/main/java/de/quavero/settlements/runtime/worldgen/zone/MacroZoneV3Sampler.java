/*
 * Assigns a MacroZone to each block column from a ZoneTopologyV3 and a seed. Positions are taken
 * relative to the topology origin. The origin itself is the start forest. Nearby points fall into
 * concentric radial bands: their outer edges wobble with direction, and their angular arcs are
 * twisted by radius-dependent warp. Everything beyond the bands belongs to a jittered-grid Voronoi
 * field whose cells hash to zones. All noise comes from MacroZoneSampler.mix64, so results depend
 * only on topology, seed and coordinates. The containment test reuses the same band and arc
 * geometry with worst-case noise margins.
 */
package de.quavero.settlements.runtime.worldgen.zone;

import java.util.List;
import java.util.Objects;

public final class MacroZoneV3Sampler {
    /**
     * Number of value-noise cells around one full turn for the boundary wobble; it must stay a
     * power of two because the mask below wraps indices with it.
     */
    private static final int RADIAL_NOISE_CELLS = 32;
    private static final int RADIAL_NOISE_MASK = RADIAL_NOISE_CELLS - 1;
    /**
     * Scales a 53-bit value, the width of a double mantissa, into [0, 1).
     */
    private static final double HASH_TO_UNIT = 1.0D / (1L << 53);
    private static final long X_GAMMA = -7046029254386353131L;
    private static final long Z_GAMMA = -3335678366873096957L;
    private static final long CELL_GAMMA = -7723592293110705685L;
    private static final long ZONE_GAMMA = -6752110988234923001L;
    private static final int ANGULAR_WARP_CELL_BLOCKS = 768;
    /**
     * Outer regions pick a zone by index into declaration order, so reordering or adding MacroZone
     * constants changes which zone each region gets.
     */
    private static final MacroZone[] ZONES = MacroZone.values();

    private MacroZoneV3Sampler() {
    }

    public static MacroZone sample(
        ZoneTopologyV3 topology,
        long seed,
        int x,
        int z
    ) {
        Objects.requireNonNull(topology, "v3 zone topology");
        // Subtraction in long keeps coordinates near the int limits from overflowing when the
        // origin is far away.
        long relativeX = (long) x - topology.origin().x();
        long relativeZ = (long) z - topology.origin().z();
        // Both coordinates are zero only at the origin itself, where the diamond angle is
        // undefined.
        if ((relativeX | relativeZ) == 0L) {
            return MacroZone.START_FOREST;
        }
        List<ZoneTopologyV3.RadialBand> coreBands = topology.coreBands();
        double outerStart = (double) topology.outerField().startRadiusBlocks()
            + topology.boundaryNoiseAmplitudeBlocks();
        // Cheap square test: a point beyond the outer field start plus the largest possible noise
        // on either axis goes straight to the outer field without computing radius or noise.
        if (relativeX > outerStart
            || relativeX < -outerStart
            || relativeZ > outerStart
            || relativeZ < -outerStart) {
            return outerZone(topology, seed, relativeX, relativeZ);
        }
        // Radii are compared squared so the square root is only taken when a band needs an angle.
        double radiusSquared = (double) relativeX * relativeX
            + (double) relativeZ * relativeZ;
        double boundaryOffset = radialBoundaryOffset(
            topology,
            seed,
            relativeX,
            relativeZ
        );
        double radius = -1.0D;
        for (int bandIndex = 0; bandIndex < coreBands.size(); bandIndex++) {
            ZoneTopologyV3.RadialBand band = coreBands.get(bandIndex);
            // The same direction-dependent offset shifts every band edge along this ray; the scan
            // returns the first band, in list order, whose shifted edge encloses the point.
            double bandOuter = band.outerRadiusBlocks() + boundaryOffset;
            if (radiusSquared < bandOuter * bandOuter) {
                // A single-arc band fills the whole turn, so no angle or warp is needed.
                if (band.arcs().size() == 1) {
                    return band.arcs().getFirst().zone();
                }
                if (radius < 0.0D) {
                    radius = Math.sqrt(radiusSquared);
                }
                return bandZone(
                    topology,
                    seed,
                    band,
                    relativeX,
                    relativeZ,
                    radius
                );
            }
        }
        // Points inside the square but outside every shifted band also fall to the outer field.
        return outerZone(topology, seed, relativeX, relativeZ);
    }

    /**
     * Returns the packed outer cell id for any position, including ones that sample would place in
     * a core band.
     */
    public static long outerRegionId(
        ZoneTopologyV3 topology,
        long seed,
        int x,
        int z
    ) {
        Objects.requireNonNull(topology, "v3 zone topology");
        return nearestOuterCell(
            topology,
            seed,
            (long) x - topology.origin().x(),
            (long) z - topology.origin().z()
        );
    }

    /**
     * Depends only on seed, outer salt and id, so every position in one Voronoi region gets the
     * same zone.
     */
    public static MacroZone outerRegionZone(
        ZoneTopologyV3 topology,
        long seed,
        long regionId
    ) {
        Objects.requireNonNull(topology, "v3 zone topology");
        // The id is split back into its two signed cell coordinates; for example id
        // 0xFFFFFFFF00000002 gives cell x -1 and cell z 2. The extra constant makes this input
        // differ from the one nearestOuterCell hashes to place the same cell's site.
        long hash = MacroZoneSampler.mix64(
            seed
                ^ topology.outerField().salt()
                ^ 0xa24baed4963ee407L
                ^ (long) (int) (regionId >> 32) * X_GAMMA
                ^ (long) (int) regionId * Z_GAMMA
        );
        // floorMod keeps the index non-negative when the low 32 hash bits are negative.
        return ZONES[Math.floorMod((int) hash, ZONES.length)];
    }

    /**
     * Returns true only when the inclusive rectangle lies in one core band even at maximum
     * boundary noise and inside the given zone's arc even at maximum angular warp. A false result
     * does not mean the zone is absent from the rectangle. Rectangles reaching past the last band
     * always return false.
     */
    public static boolean conservativelyContains(
        ZoneTopologyV3 topology,
        MacroZone zone,
        int minX,
        int minZ,
        int maxX,
        int maxZ
    ) {
        Objects.requireNonNull(topology, "v3 zone topology");
        Objects.requireNonNull(zone, "macro zone");
        if (minX > maxX || minZ > maxZ) {
            throw new IllegalArgumentException(
                "rectangle minimum exceeds maximum"
            );
        }
        long originX = topology.origin().x();
        long originZ = topology.origin().z();
        // Distance along each axis from the origin to the closest point of the rectangle, zero
        // when the origin lies within that axis range.
        long nearestX = originX < minX
            ? minX - originX
            : originX > maxX ? originX - maxX : 0L;
        long nearestZ = originZ < minZ
            ? minZ - originZ
            : originZ > maxZ ? originZ - maxZ : 0L;
        long farthestX = Math.max(
            Math.abs(minX - originX),
            Math.abs(maxX - originX)
        );
        long farthestZ = Math.max(
            Math.abs(minZ - originZ),
            Math.abs(maxZ - originZ)
        );
        double nearestSquared =
            (double) nearestX * nearestX + (double) nearestZ * nearestZ;
        double farthestSquared =
            (double) farthestX * farthestX + (double) farthestZ * farthestZ;
        int noiseMax = topology.boundaryNoiseAmplitudeBlocks();
        ZoneTopologyV3.RadialBand selected = null;
        int inner = 0;
        // The rectangle must sit inside one band even at maximum boundary noise.
        for (ZoneTopologyV3.RadialBand band : topology.coreBands()) {
            // Example with noise 16 and bands ending at 100 and 300: a rectangle with nearest
            // distance 130 and farthest 250 fails the first band, because 250 is not below 84. It
            // fits the second, since 130 exceeds 116 and 250 is below 284.
            double innerExclusive = (double) inner + noiseMax;
            double outerExclusive = (double) band.outerRadiusBlocks() - noiseMax;
            // The innermost band has no inner edge to clear; the positive check stops a noise
            // larger than the band radius from passing once squared.
            if ((inner == 0 || nearestSquared > innerExclusive * innerExclusive)
                && outerExclusive > 0.0D
                && farthestSquared < outerExclusive * outerExclusive) {
                selected = band;
                break;
            }
            inner = band.outerRadiusBlocks();
        }
        if (selected == null) {
            return false;
        }
        List<ZoneTopologyV3.ZoneArc> arcs = selected.arcs();
        if (arcs.size() == 1) {
            return arcs.getFirst().zone() == zone;
        }
        // A rectangle holding the origin spans every direction, so it reaches every arc.
        if (nearestX == 0L && nearestZ == 0L) {
            return false;
        }
        // The long sum avoids int overflow; the center direction is the reference that corner
        // angles are measured against.
        long centerX = ((long) minX + maxX) / 2;
        long centerZ = ((long) minZ + maxZ) / 2;
        int centerTurn = turnUnits(centerX - originX, centerZ - originZ);
        int centerDelta = signedTurnDelta(
            turnUnits(minX - originX, minZ - originZ),
            centerTurn
        );
        // Because the rectangle excludes the origin, its angular extent is bounded by its four
        // corners; these lines track the smallest and largest signed corner offsets from the
        // center direction, starting at zero.
        int deltaMin = Math.min(0, centerDelta);
        int deltaMax = Math.max(0, centerDelta);
        centerDelta = signedTurnDelta(
            turnUnits(minX - originX, maxZ - originZ),
            centerTurn
        );
        deltaMin = Math.min(deltaMin, centerDelta);
        deltaMax = Math.max(deltaMax, centerDelta);
        centerDelta = signedTurnDelta(
            turnUnits(maxX - originX, minZ - originZ),
            centerTurn
        );
        deltaMin = Math.min(deltaMin, centerDelta);
        deltaMax = Math.max(deltaMax, centerDelta);
        centerDelta = signedTurnDelta(
            turnUnits(maxX - originX, maxZ - originZ),
            centerTurn
        );
        deltaMin = Math.min(deltaMin, centerDelta);
        deltaMax = Math.max(deltaMax, centerDelta);
        // Same rotation as bandZone but without warp; the guard below covers the warp instead.
        int local = Math.floorMod(
            centerTurn - selected.rotationUnits(),
            65536
        );
        int cursor = 0;
        for (ZoneTopologyV3.ZoneArc arc : arcs) {
            int end = cursor + arc.spanUnits();
            if (local >= cursor && local < end) {
                // After rounding, the warp never exceeds its amplitude, and two extra units add
                // slack. The rectangle's whole angular range, widened by this guard, must stay
                // inside the arc holding its center.
                int guard = topology.angularWarpUnits() + 2;
                return arc.zone() == zone
                    && local + deltaMin - guard >= cursor
                    && local + deltaMax + guard < end;
            }
            cursor = end;
        }
        return false;
    }

    /**
     * Value noise along the radius, one cell per 768 blocks and eased by smoothstep, gives a turn
     * offset in [-amplitude, amplitude] that makes arcs curve as they go outward.
     */
    static int angularWarpAtRadius(
        ZoneTopologyV3 topology,
        long seed,
        double radius
    ) {
        int amplitude = topology.angularWarpUnits();
        if (amplitude == 0) {
            return 0;
        }
        double progress = radius / ANGULAR_WARP_CELL_BLOCKS;
        int start = (int) Math.floor(progress);
        double local = progress - start;
        long noiseSeed = seed ^ topology.boundarySalt();
        double startNoise = unitNoise(noiseSeed, start);
        double endNoise = unitNoise(noiseSeed, start + 1);
        // Smoothstep 3t² - 2t³. For example, radius 1152 gives progress 1.5, cell 1 and local 0.5,
        // which eases to 0.5, halfway between the noise of cells 1 and 2.
        local *= local * (3.0D - 2.0D * local);
        return (int) Math.round(
            (startNoise + (endNoise - startNoise) * local) * amplitude
        );
    }

    // Diamond angle: maps the direction to [0, 65536) units per full turn.
    static int turnUnits(long relativeX, long relativeZ) {
        // Examples: (1, 0) gives 0, (0, 1) gives 16384, (-1, 0) gives 32768 and (0, -1) gives
        // 49152; the value rises with the true angle but not linearly between axes.
        if ((relativeX | relativeZ) == 0L) {
            return 0;
        }
        double absolute = (double) Math.abs(relativeX) + Math.abs(relativeZ);
        double quadrantTurn;
        if (relativeX >= 0L) {
            quadrantTurn = relativeZ / absolute;
            if (quadrantTurn < 0.0D) {
                quadrantTurn += 4.0D;
            }
        } else {
            quadrantTurn = 2.0D - relativeZ / absolute;
        }
        int units = (int) (quadrantTurn * 16384.0D);
        return units & 0xffff;
    }

    /**
     * Shortest signed difference from center to turn, in [-32768, 32767]; for example turn 100
     * against center 65500 gives 136.
     */
    private static int signedTurnDelta(int turn, int center) {
        int half = 32768;
        return Math.floorMod(turn - center + half, 65536)
            - half;
    }

    private static MacroZone bandZone(
        ZoneTopologyV3 topology,
        long seed,
        ZoneTopologyV3.RadialBand band,
        long relativeX,
        long relativeZ,
        double radius
    ) {
        // Warp can push turn outside [0, 65536); floorMod after subtracting the band rotation
        // wraps it back.
        int turn = turnUnits(relativeX, relativeZ)
            + angularWarpAtRadius(topology, seed, radius);
        int local = Math.floorMod(
            turn - band.rotationUnits(),
            65536
        );
        int cursor = 0;
        List<ZoneTopologyV3.ZoneArc> arcs = band.arcs();
        for (int arcIndex = 0; arcIndex < arcs.size(); arcIndex++) {
            ZoneTopologyV3.ZoneArc arc = arcs.get(arcIndex);
            // cursor holds the cumulative end of each arc, so the first arc ending past local owns
            // the point.
            cursor += arc.spanUnits();
            if (local < cursor) {
                return arc.zone();
            }
        }
        // Reached only when the arc spans sum to no more than local.
        throw new IllegalStateException(
            "validated v3 arcs did not cover one turn"
        );
    }

    private static MacroZone outerZone(
        ZoneTopologyV3 topology,
        long seed,
        long relativeX,
        long relativeZ
    ) {
        long regionId = nearestOuterCell(topology, seed, relativeX, relativeZ);
        return outerRegionZone(topology, seed, regionId);
    }

    /**
     * Jittered-grid Voronoi: each grid cell owns one site, and the nearest site among the 3x3
     * cells around the point wins. Returns the owner cell packed as x in the high 32 bits and z in
     * the low 32 bits.
     */
    private static long nearestOuterCell(
        ZoneTopologyV3 topology,
        long seed,
        long relativeX,
        long relativeZ
    ) {
        int cell = topology.outerField().cellSizeBlocks();
        int cellX = (int) Math.floorDiv(relativeX, cell);
        int cellZ = (int) Math.floorDiv(relativeZ, cell);
        long bestDistance = Long.MAX_VALUE;
        int bestCellX = 0;
        int bestCellZ = 0;
        for (int offsetX = -1; offsetX <= 1; offsetX++) {
            int ownerX = cellX + offsetX;
            for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
                int ownerZ = cellZ + offsetZ;
                long hash = MacroZoneSampler.mix64(
                    seed
                        ^ topology.outerField().salt()
                        ^ (long) ownerX * X_GAMMA
                        ^ (long) ownerZ * Z_GAMMA
                );
                // Sites stay in the middle half of their cell, in [cell/4, cell/4 + cell/2); with
                // 256-block cells that is 64 to 191. Cell sizes below 2 make jitter zero, and
                // floorMod throws ArithmeticException.
                int margin = cell / 4;
                int jitter = cell / 2;
                long siteX = (long) ownerX * cell + margin
                    + Math.floorMod((int) hash, jitter);
                long siteZ = (long) ownerZ * cell + margin
                    + Math.floorMod((int) (hash >>> 32), jitter);
                long deltaX = relativeX - siteX;
                long deltaZ = relativeZ - siteZ;
                long distance = deltaX * deltaX + deltaZ * deltaZ;
                // On equal distances, the strict comparison keeps the first cell in scan order:
                // lowest x offset, then lowest z offset.
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestCellX = ownerX;
                    bestCellZ = ownerZ;
                }
            }
        }
        // Masking z stops a negative z from sign-extending over the x half.
        return ((long) bestCellX << 32) ^ ((long) bestCellZ & 0xffffffffL);
    }

    /**
     * Direction-dependent shift of band edges: 32 noise cells around the turn, eased by
     * smootherstep and scaled into [-amplitude, amplitude).
     */
    private static double radialBoundaryOffset(
        ZoneTopologyV3 topology,
        long seed,
        long relativeX,
        long relativeZ
    ) {
        int amplitude = topology.boundaryNoiseAmplitudeBlocks();
        if (amplitude == 0) {
            return 0.0D;
        }
        int turn = turnUnits(relativeX, relativeZ);
        double noisePosition = turn * (double) RADIAL_NOISE_CELLS
            / 65536;
        int start = (int) noisePosition;
        double local = noisePosition - start;
        // Masking wraps cell 31's neighbour to cell 0, so the offset is continuous across the zero
        // angle.
        start &= RADIAL_NOISE_MASK;
        int end = (start + 1) & RADIAL_NOISE_MASK;
        // Mixing in the topology version gives this noise a seed different from the angular warp,
        // which uses only the seed and boundary salt.
        long noiseSeed = seed ^ topology.boundarySalt()
            ^ topology.topologyVersion() * CELL_GAMMA;
        double startNoise = unitNoise(noiseSeed, start);
        double endNoise = unitNoise(noiseSeed, end);
        // Smootherstep 6t^5 - 15t^4 + 10t^3. For example, turn 16384 gives position 8.0 and local
        // 0, so the offset is exactly cell 8's noise times the amplitude.
        double eased = local * local * local * (local * (local * 6.0D - 15.0D) + 10.0D);
        return (startNoise + (endNoise - startNoise) * eased) * amplitude;
    }

    /**
     * Hashes one noise cell to a value in [-1, 1) from the top 53 bits of the mix.
     */
    private static double unitNoise(long seed, int cell) {
        long hash = MacroZoneSampler.mix64(seed + cell * CELL_GAMMA);
        return (hash >>> 11) * HASH_TO_UNIT * 2.0D - 1.0D;
    }
}
