/*
 * Builds a finite terrain plan for one capital. The square raster around the center is classified
 * into core, transition and outside zones, with reservation bits for the gateways and the spawn
 * approach. Only the columns these shapes touch, plus a one-column ring around them, are then
 * sampled from a supplied natural surface. The profile chooses the zone shapes: either a seeded
 * square outline whose edges are warped by hashed noise, or a V6 geometry. Target heights pin the
 * core to the capital ground level, blend the transition and approach columns towards it, and keep
 * the ring at natural height. Lower and upper bounds are spread from the fixed columns so that
 * neighbours differ by at most one block per step, and conflicting bounds abort planning.
 */
package com.ixnovik.cities.city.terrain.v4;

import java.util.Arrays;
import java.util.Objects;

/**
 * Deterministic finite reference planner for the canonical V4 capitals.
 *
 * <p>The terrain field is a pure function of world seed, capital, role and coordinate. Zone and
 * reservation masks are derived from this analytical/rasterized field; no branch consumes a
 * random generator.</p>
 */
public final class PineCapitalPlannerV4 {
    /**
     * Cell length, in blocks, of the noise that offsets each outline edge; the offset is
     * interpolated between two hashed values per cell.
     */
    private static final int EDGE_NOISE_PERIOD_BLOCKS = 64;
    /**
     * Cell length, in blocks, of the noise that varies the transition width along the x+z
     * diagonal.
     */
    private static final int WIDTH_NOISE_PERIOD_BLOCKS = 48;
    /**
     * Each edge and each width noise XORs the world seed with its own salt, so they do not share
     * one noise sequence for the same seed.
     */
    private static final long EAST_SALT = 0x178d92a341cf2071L;
    private static final long SOUTH_SALT = 0x4ba839de71526c83L;
    private static final long WEST_SALT = 0x7231f5c018a4d96bL;
    private static final long NORTH_SALT = 0x19ce674ba0238fd5L;
    private static final long WIDTH_SALT = 0x6f42b8c1950d3ae7L;
    private static final long GATEWAY_WIDTH_SALT = 0x3d85a170c26e94fbL;
    /** Largest height span propagated with level buckets; wider spans fall back to the heap. */
    static final int MAXIMUM_LEVEL_SPAN = 65_536;

    /**
     * Source of natural ground heights. The planner calls prepare once and then groundY only for
     * constrained columns, and every returned height must lie in -64..319 or planning fails.
     */
    @FunctionalInterface
    public interface NaturalSurface {
        int groundY(int x, int z);

        default void prepare(SamplingRequest request) {
            // Optional hook: implementations may pre-load the requested columns before sampling.
        }
    }

    /** Marks the columns whose natural ground height the planner will sample. */
    @FunctionalInterface
    public interface SamplingMask {
        /**
         * Returns true for a column that is inside the bounds and in the constrained set.
         */
        boolean requiredAt(int worldX, int worldZ);
    }

    /** Bounds, count and mask of the columns the planner will sample. */
    public record SamplingRequest(CapitalTerrainPlanV4.Bounds bounds, int requiredColumnCount,
                                  SamplingMask mask) {
        /**
         * The count must be between 1 and the raster area, so a plan with no constrained columns
         * fails here with IllegalArgumentException.
         */
        public SamplingRequest {
            Objects.requireNonNull(bounds, "bounds");
            Objects.requireNonNull(mask, "mask");
            if (requiredColumnCount <= 0 || requiredColumnCount > bounds.area()) {
                throw new IllegalArgumentException("Invalid V4 terrain sampling count");
            }
        }
    }

    /** Signed distance to the candidate edge; a negative inside margin means outside. */
    public record OutlineDistance(int insideMargin, int horizontalViolation,
                                  int verticalViolation, int outsideDistance) {
        /**
         * Edge columns have a margin of zero, so they count as inside.
         */
        public boolean inside() {
            return insideMargin >= 0;
        }
    }

    /** Builds the Pine capital's plan. */
    public CapitalTerrainPlanV4 plan(MandatoryCapitalRegionsV4 regions, NaturalSurface surface) {
        // Shortcut that always plans the Pine forest role, which is the only role allowed a
        // west-side spawn.
        return plan(regions, MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST, surface);
    }

    /** Builds the reference plan for one biome role's capital. */
    public CapitalTerrainPlanV4 plan(MandatoryCapitalRegionsV4 regions,
                                     MandatoryCapitalRegionsV4.BiomeRole role,
                                     NaturalSurface surface) {
        Objects.requireNonNull(regions, "regionalPlan");
        Objects.requireNonNull(role, "biome role");
        // Looks up the capital region for the requested role; planBound takes all placement data
        // from it and from the regional plan.
        var region = regions.requireCapital(role);
        return planBound(regions.terrainProfile(), regions.canonicalRootSha256(),
                regions.dimensionId(), region.stableId(), region.biomeId(),
                regions.worldSeed(), region.centerX(), region.centerZ(), region.spawnX(),
                region.spawnZ(), region.groundY(),
                role == MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST, surface);
    }

    /** Plans a candidate capital with the classic profile and a placeholder root hash. */
    CapitalTerrainPlanV4 planCandidate(long worldSeed, String dimensionId,
                                       MandatoryCapitalRegionsV4.CapitalRegion region,
                                       NaturalSurface surface) {
        return planCandidate(CapitalTerrainProfileV4.CLASSIC_400, worldSeed, dimensionId,
                region, surface);
    }

    /** Plans a candidate capital with the given profile and a placeholder root hash. */
    CapitalTerrainPlanV4 planCandidate(CapitalTerrainProfileV4 profile, long worldSeed,
                                       String dimensionId, MandatoryCapitalRegionsV4.CapitalRegion region,
                                       NaturalSurface surface) {
        Objects.requireNonNull(region, "capital");
        // Candidate plans pass the region's own role test for the Pine flag instead of a
        // caller-chosen role.
        return planBound(Objects.requireNonNull(profile, "terrain profile"), "0".repeat(64),
                Objects.requireNonNull(dimensionId, "dimension ID"), region.stableId(),
                region.biomeId(), worldSeed, region.centerX(), region.centerZ(),
                region.spawnX(), region.spawnZ(), region.groundY(),
                region.biomeRole() == MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST, surface);
    }

    /**
     * Runs the whole pipeline: validate placement, classify the raster, sample the constrained
     * columns, derive target heights, spread bounds, clamp and smooth. The arrays are row-major
     * with index = row * width + column.
     */
    private CapitalTerrainPlanV4 planBound(CapitalTerrainProfileV4 profile,
                                           String canonicalRootSha256, String dimensionId,
                                           String stableId, String biomeId, long worldSeed,
                                           int centerX, int centerZ, int spawnX, int spawnZ,
                                           int groundY, boolean pineForest, NaturalSurface surface) {
        Objects.requireNonNull(surface, "naturalSurface");
        // The capital's own ground must lie in the same -64..319 range that every sampled and
        // bounded height is held to.
        if (groundY < -64 || groundY > 319) {
            throw new CapitalTerrainPlanningException("V4 capital ground exceeds the actual supported dimension height");
        }
        int planRadiusBlocks = profile.planRadiusBlocks();
        CapitalTerrainPlanV4.Bounds bounds;
        // Exact arithmetic turns an overflowing center ± radius into a planning exception instead
        // of a wrapped raster. With radius 200 and center x 100, the x range is -100..300.
        try {
            bounds = new CapitalTerrainPlanV4.Bounds(
                    Math.subtractExact(centerX, planRadiusBlocks),
                    Math.subtractExact(centerZ, planRadiusBlocks),
                    Math.addExact(centerX, planRadiusBlocks),
                    Math.addExact(centerZ, planRadiusBlocks));
        } catch (ArithmeticException e) {
            throw new CapitalTerrainPlanningException("V4 capital center is too close to a coordinate limit");
        }
        if (!bounds.contains(spawnX, spawnZ)) {
            throw new CapitalTerrainPlanningException("V4 spawn must lie inside the finite reference-plan raster");
        }
        // A Pine spawn must lie at or west of the core's west edge and within the core's z span.
        // With center 0 and half extent 100, spawnX ≤ -100 and |spawnZ| ≤ 100 pass.
        if (pineForest && (spawnX > centerX - profile.coreHalfExtentBlocks()
                || Math.abs((long) spawnZ - centerZ) > profile.coreHalfExtentBlocks())) {
            throw new CapitalTerrainPlanningException("V4 reference spawn must approach the capital from its west side");
        }
        // Other roles must spawn exactly at the center, so spawnMask reserves nothing for them.
        if (!pineForest && (spawnX != centerX || spawnZ != centerZ)) {
            throw new CapitalTerrainPlanningException("Only the Pine capital may reserve the V4 west-spawn approach");
        }
        int area = bounds.area();
        // The budget is checked before the per-column arrays are allocated.
        if (area > profile.maximumPlanColumns()) {
            throw new CapitalTerrainPlanningException("V4 plan exceeds its finite column budget");
        }

        int[] baseHeights = new int[area];
        int[] targetHeights = new int[area];
        int[] finalHeights = new int[area];
        byte[] zoneCodes = new byte[area];
        byte[] reservationMasks = new byte[area];
        boolean[] constrained = new boolean[area];
        // Bounding box of every column with any reservation bit, grown while classifying. It later
        // becomes the plan's reserved bounds.
        int minReservedX = Integer.MAX_VALUE;
        int minReservedZ = Integer.MAX_VALUE;
        int maxReservedX = Integer.MIN_VALUE;
        int maxReservedZ = Integer.MIN_VALUE;

        // Classify the whole finite raster first; only the columns influenced by this shape are
        // sampled afterwards.
        int width = bounds.width();
        int height = bounds.height();
        // A null geometry selects the square-outline helpers in every later branch, and a non-null
        // one routes zone, weight and gateway queries through V6 with coordinates relative to the
        // center.
        CapitalTerrainGeometryV6 v6 = profile.isV6()
                ? CapitalTerrainGeometryV6.ofCapitalId(worldSeed, stableId) : null;
        for (int row = 0; row < height; row++) {
            int z = bounds.minZ() + row;
            for (int column = 0; column < width; column++) {
                int x = bounds.minX() + column;
                int index = row * width + column;
                var zone = v6 != null ? v6.zoneAt(x - centerX, z - centerZ)
                        : zoneAt(profile, worldSeed, centerX, centerZ, x, z);
                // Zone codes and masks are stored as bytes; later reads mask them with 0xff to
                // undo sign extension.
                zoneCodes[index] = (byte) zone.code();
                int mask = v6 != null
                        ? v6ReservationMaskAt(v6, profile, centerX, centerZ, spawnX, spawnZ,
                        x, z, zone)
                        : reservationMaskAt(profile, worldSeed, centerX, centerZ, spawnX, spawnZ, x, z, zone);
                reservationMasks[index] = (byte) mask;
                // Any bit, including CITY_SURFACE on core and transition columns, extends the
                // reserved box.
                if (mask != 0) {
                    minReservedX = Math.min(minReservedX, x);
                    minReservedZ = Math.min(minReservedZ, z);
                    maxReservedX = Math.max(maxReservedX, x);
                    maxReservedZ = Math.max(maxReservedZ, z);
                }
            }
        }

        // Constrained columns are the terrain-influenced ones plus the outside columns directly
        // beside them. Only these are sampled, bounded and given heights.
        markConstrainedTerrain(zoneCodes, reservationMasks, constrained, width, height);
        int requiredColumns = 0;
        for (boolean value : constrained) {
            if (value) {
                requiredColumns++;
            }
        }
        // The request reads a snapshot of the constrained lane.
        boolean[] required = constrained.clone();
        // prepare is called once, before the first groundY call. The mask first rejects columns
        // outside the bounds, so the index it computes always lands in the raster. It reads a copy
        // of the constrained flags rather than the array the planner keeps using.
        surface.prepare(new SamplingRequest(bounds, requiredColumns,
                (x, z) -> bounds.contains(x, z)
                        && required[(z - bounds.minZ()) * width + x - bounds.minX()]));

        // Columns are sampled in row-major order, and unconstrained columns keep a base height of
        // 0 without any surface call.
        for (int index = 0; index < area; index++) {
            if (!constrained[index]) {
                baseHeights[index] = 0;
                continue;
            }
            int x = bounds.minX() + index % width;
            int z = bounds.minZ() + index / width;
            int sampled = surface.groundY(x, z);
            // An out-of-range sample aborts the whole plan and names the offending column and
            // value.
            if (sampled < -64 || sampled > 319) {
                throw new CapitalTerrainPlanningException(
                        "V4 base surface exceeds the supported dimension at " + x + "," + z
                                + ": " + sampled);
            }
            baseHeights[index] = sampled;
        }

        int[] lowerBounds = new int[area];
        int[] upperBounds = new int[area];
        for (int index = 0; index < area; index++) {
            if (!constrained[index]) {
                targetHeights[index] = 0;
                finalHeights[index] = 0;
                // Unconstrained columns get the widest bounds, but the propagation never reads
                // them because it only visits constrained indices.
                lowerBounds[index] = Integer.MIN_VALUE;
                upperBounds[index] = Integer.MAX_VALUE;
                continue;
            }
            var zone = CapitalTerrainPlanV4.Zone.fromCode(zoneCodes[index] & 0xff);
            // The core sits at the capital's ground height; the transition blends from natural
            // ground towards it with the quintic core weight.
            if (zone == CapitalTerrainPlanV4.Zone.CORE) {
                // Core columns ignore their sampled height and sit exactly at the capital ground.
                targetHeights[index] = groundY;
            } else if (zone == CapitalTerrainPlanV4.Zone.TRANSITION) {
                int x = bounds.minX() + index % width;
                int z = bounds.minZ() + index / width;
                // The weight is 1 at the core edge and 0 at the outer edge of the band. With base
                // 80, ground 64 and weight 0.5, the target is round(80 - 16 * 0.5) = 72.
                double u = v6 != null ? v6.quinticCoreWeightAt(x - centerX, z - centerZ)
                        : quinticCoreWeightAt(profile, worldSeed, centerX, centerZ, x, z);
                targetHeights[index] = (int) Math.round(
                        baseHeights[index] + (groundY - baseHeights[index]) * u);
            } else if (isApproachReservation(reservationMasks[index] & 0xff)) {
                // This branch is reached only by outside columns with a spawn or gateway bit,
                // because the core and transition branches come first.
                int x = bounds.minX() + index % width;
                int z = bounds.minZ() + index / width;
                // Only V6 geometry yields gateways. Without one, and for spawn-only columns in V6,
                // the axis-distance ramp of approachTargetY is used instead.
                var gate = v6 == null ? null : v6.gatewayAt(x - centerX, z - centerZ);
                targetHeights[index] = gate != null
                        ? CapitalTerrainGeometryV6.gatewayTargetY(gate, x - centerX,
                        z - centerZ, baseHeights[index], groundY)
                        : approachTargetY(profile, centerX, centerZ, x, z,
                        baseHeights[index], groundY);
            } else {
                // Neighbouring outside columns keep their natural grade.
                targetHeights[index] = baseHeights[index];
            }
            // Transition and approach columns may take any supported height within the
            // propagated bounds; the core and the untouched outside ring are fixed.
            if (zone != CapitalTerrainPlanV4.Zone.CORE
                    && (zone != CapitalTerrainPlanV4.Zone.OUTSIDE
                    || isApproachReservation(reservationMasks[index] & 0xff))) {
                // Free columns are limited only by the dimension height until propagation tightens
                // them. Fixed columns have lower = upper = target, and these anchor the
                // propagation.
                lowerBounds[index] = -64;
                upperBounds[index] = 319;
            } else {
                lowerBounds[index] = targetHeights[index];
                upperBounds[index] = targetHeights[index];
            }
        }
        // After both passes, a column's lower bound is the largest (fixed height - path steps)
        // over the fixed columns, and its upper bound is the smallest (fixed height + path steps).
        // Paths run only through constrained columns.
        propagateMaximumLowerBounds(lowerBounds, constrained, width, height);
        propagateMinimumUpperBounds(upperBounds, constrained, width, height);

        for (int index = 0; index < area; index++) {
            if (constrained[index]) {
                // Crossing bounds mean that two fixed columns are too close for their height
                // difference to fit one block per step. For example, a core column at 64 and a
                // ring column at 70 only three steps apart: the column beside the core gets upper
                // 65 but lower 68.
                if (lowerBounds[index] > upperBounds[index]) {
                    int column = index % width;
                    int row = index / width;
                    throw new CapitalTerrainPlanningException(
                            "Coordinated DTC base cannot bridge its committed capital H within the persisted finite influence near "
                            + (bounds.minX() + column) + "," + (bounds.minZ() + row));
                }
                // The target is kept where the one-block-per-step slope allows; otherwise it is
                // pulled to the nearest bound.
                finalHeights[index] = clamp(targetHeights[index], lowerBounds[index], upperBounds[index]);
            }
        }
        // Running the min-plus pass on the final heights only lowers columns. Afterwards every
        // pair of adjacent constrained columns differs by at most one block.
        propagateMinimumUpperBounds(finalHeights, constrained, width, height);

        // If no column had a reservation bit, these are still the untouched extreme initial
        // values.
        CapitalTerrainPlanV4.Bounds reservedBounds = new CapitalTerrainPlanV4.Bounds(
                minReservedX, minReservedZ, maxReservedX, maxReservedZ);
        return new CapitalTerrainPlanV4(profile,
                canonicalRootSha256, dimensionId, stableId, biomeId, worldSeed, centerX, centerZ,
                spawnX, spawnZ, groundY, bounds, reservedBounds, baseHeights, finalHeights,
                zoneCodes, reservationMasks);
    }

    /**
     * Classic-profile wrapper with square outline geometry.
     */
    static CapitalTerrainPlanV4.Zone zoneAt(long worldSeed, int centerX, int centerZ, int x, int z) {
        return zoneAt(CapitalTerrainProfileV4.CLASSIC_400, worldSeed, centerX, centerZ, x, z);
    }

    /**
     * Role-aware variant. V6 geometry is built here from seed and role, whereas planBound builds
     * it from the capital's stable ID.
     */
    static CapitalTerrainPlanV4.Zone zoneAt(CapitalTerrainProfileV4 profile, long worldSeed,
                                            MandatoryCapitalRegionsV4.BiomeRole role,
                                            int centerX, int centerZ, int x, int z) {
        if (profile.isV6()) {
            return CapitalTerrainGeometryV6.of(worldSeed, role).zoneAt(x - centerX, z - centerZ);
        }
        return zoneAt(profile, worldSeed, centerX, centerZ, x, z);
    }

    /**
     * Role-aware reservation lookup that routes V6 profiles through their gateway geometry and
     * square profiles through the axis corridors.
     */
    static int reservationMaskAt(CapitalTerrainProfileV4 profile, long worldSeed,
                                 MandatoryCapitalRegionsV4.BiomeRole role, int centerX, int centerZ,
                                 int spawnX, int spawnZ, int x, int z,
                                 CapitalTerrainPlanV4.Zone zone) {
        if (profile.isV6()) {
            return v6ReservationMaskAt(
                    CapitalTerrainGeometryV6.of(worldSeed, role), profile,
                    centerX, centerZ, spawnX, spawnZ, x, z, zone);
        }
        return reservationMaskAt(profile, worldSeed, centerX, centerZ, spawnX, spawnZ, x, z, zone);
    }

    static int v6ReservationMaskAt(CapitalTerrainGeometryV6 geometry,
                                   CapitalTerrainProfileV4 profile, int centerX, int centerZ,
                                   int spawnX, int spawnZ, int x, int z,
                                   CapitalTerrainPlanV4.Zone zone) {
        // Core and transition columns always carry CITY_SURFACE. Gateway bits come from the V6
        // gateway under the column, and spawn bits are added on top.
        int mask = zone == CapitalTerrainPlanV4.Zone.OUTSIDE
                ? 0 : CapitalTerrainPlanV4.Reservation.CITY_SURFACE.bit();
        var gate = geometry.gatewayAt(x - centerX, z - centerZ);
        if (gate != null) {
            mask |= CapitalTerrainGeometryV6.gatewayBit(gate.direction());
        }
        return mask | spawnMask(profile, centerX, centerZ, spawnX, spawnZ, x, z);
    }

    /**
     * Zones are decided by the warped outline and the local transition width. A column is CORE
     * when inside, TRANSITION within the width outside, and OUTSIDE beyond it.
     */
    static CapitalTerrainPlanV4.Zone zoneAt(CapitalTerrainProfileV4 profile, long worldSeed,
                                            int centerX, int centerZ, int x, int z) {
        requireSquareProfile(profile);
        OutlineDistance distance = outlineDistanceAt(profile, worldSeed, centerX, centerZ, x, z);
        if (distance.inside()) {
            return CapitalTerrainPlanV4.Zone.CORE;
        }
        return distance.outsideDistance() <= transitionWidthAt(profile, worldSeed, centerX, centerZ, x, z)
                ? CapitalTerrainPlanV4.Zone.TRANSITION : CapitalTerrainPlanV4.Zone.OUTSIDE;
    }

    /** Fixed-seed transition width for the classic profile; wider near the gateway mouths. */
    public static int transitionWidthAt(long worldSeed, int centerX, int centerZ, int x, int z) {
        return transitionWidthAt(CapitalTerrainProfileV4.CLASSIC_400, worldSeed, centerX, centerZ, x, z);
    }

    /** Fixed-seed, profile-scaled transition width. */
    public static int transitionWidthAt(CapitalTerrainProfileV4 profile, long worldSeed,
                                        int centerX, int centerZ, int x, int z) {
        int dx = x - centerX;
        int dz = z - centerZ;
        long absDx = Math.abs((long) dx);
        long absDz = Math.abs((long) dz);
        // Gateway treatment needs a Chebyshev distance from the center of at least the inner
        // gateway start. alongWall is the offset from the nearer axis.
        boolean gateway = Math.max(absDx, absDz) >= profile.gatewayInnerStartBlocks();
        long alongWall = Math.min(absDx, absDz);
        // The noise coordinate is x+z computed in long so extreme coordinates cannot overflow. The
        // width is therefore constant along each anti-diagonal.
        long diagonal = (long) x + z;
        // The base width lies in 15..32, and the gateway width below lies in 48..64.
        int baseWidth = 15 + smoothRange(worldSeed ^ WIDTH_SALT, diagonal, WIDTH_NOISE_PERIOD_BLOCKS, 17);
        if (!gateway || alongWall > 38) {
            return baseWidth;
        }
        int gatewayWidth = 48 + smoothRange(worldSeed ^ GATEWAY_WIDTH_SALT, diagonal, WIDTH_NOISE_PERIOD_BLOCKS, 16);
        if (alongWall <= 6) {
            return gatewayWidth;
        }
        // Between offsets 6 and 38 the width blends linearly from the gateway value to the base
        // value. At offset 22 the blend is 0.5, so base 20 and gateway 56 give 38.
        double blend = (38.0 - alongWall) / 32.0;
        return (int) Math.round(baseWidth + (gatewayWidth - baseWidth) * blend);
    }

    /** Smooth 1→0 core weight across the classic profile's transition band. */
    public static double quinticCoreWeightAt(long worldSeed, int centerX, int centerZ, int x, int z) {
        return quinticCoreWeightAt(CapitalTerrainProfileV4.CLASSIC_400, worldSeed, centerX, centerZ, x, z);
    }

    /** Smooth 1→0 core weight across a profile's transition band. */
    public static double quinticCoreWeightAt(CapitalTerrainProfileV4 profile, long worldSeed,
                                             int centerX, int centerZ, int x, int z) {
        // Both this and zoneAt recompute the outline and width, so their inside and band tests
        // agree column by column.
        OutlineDistance distance = outlineDistanceAt(profile, worldSeed, centerX, centerZ, x, z);
        if (distance.inside()) {
            return 1.0;
        }
        int width = transitionWidthAt(profile, worldSeed, centerX, centerZ, x, z);
        int outside = distance.outsideDistance();
        if (outside > width) {
            return 0.0;
        }
        // The weight is 1 minus the quintic smoothstep of the fraction across the band. At outside
        // 10 and width 20, u = 0.5, the smoothstep is 0.5 and the weight is 0.5.
        double u = (double) outside / width;
        return 1.0 - (u * u * u * (u * (u * 6.0 - 15.0) + 10.0));
    }

    static int reservationMaskAt(long worldSeed, int centerX, int centerZ, int spawnX, int spawnZ,
                                 int x, int z, CapitalTerrainPlanV4.Zone zone) {
        return reservationMaskAt(CapitalTerrainProfileV4.CLASSIC_400, worldSeed, centerX, centerZ,
                spawnX, spawnZ, x, z, zone);
    }

    static int reservationMaskAt(CapitalTerrainProfileV4 profile, long worldSeed, int centerX, int centerZ,
                                 int spawnX, int spawnZ, int x, int z, CapitalTerrainPlanV4.Zone zone) {
        // Square profiles reserve four axis-aligned gateway strips, each 13 blocks wide (|offset|
        // ≤ 6), running from the inner start to the outer reach in Chebyshev terms.
        requireSquareProfile(profile);
        int mask = zone == CapitalTerrainPlanV4.Zone.OUTSIDE
                ? 0 : CapitalTerrainPlanV4.Reservation.CITY_SURFACE.bit();
        int dx = x - centerX;
        int dz = z - centerZ;
        int start = profile.gatewayInnerStartBlocks();
        int end = profile.gatewayOuterReachBlocks();
        int halfWidth = 6;
        if (dx >= start && dx <= end && Math.abs((long) dz) <= halfWidth) {
            mask |= CapitalTerrainPlanV4.Reservation.EAST_GATEWAY.bit();
        }
        if (dx <= -start && dx >= -end && Math.abs((long) dz) <= halfWidth) {
            mask |= CapitalTerrainPlanV4.Reservation.WEST_GATEWAY.bit();
        }
        if (dz >= start && dz <= end && Math.abs((long) dx) <= halfWidth) {
            mask |= CapitalTerrainPlanV4.Reservation.SOUTH_GATEWAY.bit();
        }
        if (dz <= -start && dz >= -end && Math.abs((long) dx) <= halfWidth) {
            mask |= CapitalTerrainPlanV4.Reservation.NORTH_GATEWAY.bit();
        }
        return mask | spawnMask(profile, centerX, centerZ, spawnX, spawnZ, x, z);
    }

    /**
     * The spawn bit is set only when the spawn is off center, which planBound allows for Pine
     * alone.
     */
    private static int spawnMask(CapitalTerrainProfileV4 profile, int centerX, int centerZ,
                                 int spawnX, int spawnZ, int x, int z) {
        int mask = 0;
        if (spawnX != centerX || spawnZ != centerZ) {
            // The spawn bit forms a 49×49 square around the spawn, an east-running strip 9 blocks
            // wide along the center row up to the west core edge, and a strip 9 blocks wide from
            // the spawn's row to the center row. With center 0, half 100 and spawn (-150, 30),
            // these form an L-shaped corridor from the spawn to the core.
            boolean nearSpawn = Math.max(Math.abs((long) x - spawnX), Math.abs((long) z - spawnZ)) <= 24;
            boolean eastApproach = betweenInclusive(x, spawnX,
                    centerX - profile.coreHalfExtentBlocks()) && Math.abs((long) z - centerZ) <= 4L;
            boolean northOrSouthToCenter = betweenInclusive(z, spawnZ, centerZ)
                    && Math.abs((long) x - spawnX) <= 4L;
            if (nearSpawn || eastApproach || northOrSouthToCenter) {
                mask |= CapitalTerrainPlanV4.Reservation.SPAWN.bit();
            }
        }
        return mask;
    }

    /** Signed distance to the warped edge for the classic profile. */
    public static OutlineDistance outlineDistanceAt(long worldSeed, int centerX, int centerZ, int x, int z) {
        return outlineDistanceAt(CapitalTerrainProfileV4.CLASSIC_400, worldSeed, centerX, centerZ, x, z);
    }

    /** Signed distance to the warped edge for a square (non-V6) profile. */
    public static OutlineDistance outlineDistanceAt(CapitalTerrainProfileV4 profile, long worldSeed,
                                                    int centerX, int centerZ, int x, int z) {
        requireSquareProfile(profile);
        int half = profile.coreHalfExtentBlocks();
        // The east and west edges wobble with z and the north and south edges with x, each by up
        // to ±12 blocks from the nominal half extent.
        int east = centerX + half + edgeWarp(worldSeed ^ EAST_SALT, z);
        int west = centerX - half + edgeWarp(worldSeed ^ WEST_SALT, z);
        int south = centerZ + half + edgeWarp(worldSeed ^ SOUTH_SALT, x);
        int north = centerZ - half + edgeWarp(worldSeed ^ NORTH_SALT, x);
        // The margin is the distance to the nearest edge and is negative once any edge is crossed.
        int insideMargin = Math.min(Math.min(east - x, x - west), Math.min(south - z, z - north));
        if (insideMargin >= 0) {
            return new OutlineDistance(insideMargin, 0, 0, 0);
        }
        // The per-axis overshoot is clamped at zero. Subtraction in long keeps it exact for
        // extreme coordinates.
        long horizontal = Math.max(Math.max(Math.subtractExact((long) west, (long) x),
                Math.subtractExact((long) x, (long) east)), 0L);
        long vertical = Math.max(Math.max(Math.subtractExact((long) north, (long) z),
                Math.subtractExact((long) z, (long) south)), 0L);
        // The outside distance is the Euclidean distance to the outline's box, rounded up. With
        // edges at ±100 and point (103, 104), the overshoots are 3 and 4 and the distance is 5.
        int outsideDistance = (int) Math.ceil(Math.hypot(horizontal, vertical));
        return new OutlineDistance(insideMargin, Math.toIntExact(horizontal),
                Math.toIntExact(vertical), outsideDistance);
    }

    private static void requireSquareProfile(CapitalTerrainProfileV4 profile) {
        if (profile.isV6()) {
            // V6 geometry depends on the capital's role and cannot be derived from the profile alone.
            throw new IllegalStateException("V6 capital terrain geometry needs its capital role");
        }
    }

    /** Smooth per-edge offset interpolated over 64-block cells. */
    private static int edgeWarp(long seed, int coordinate) {
        return smoothSignedRange(seed, coordinate, EDGE_NOISE_PERIOD_BLOCKS, 12);
    }

    /**
     * Values are hashed at integer cells and eased between them with the quintic smoothstep.
     * Because the smoothstep is 0 at a cell start, the value at each boundary equals that cell's
     * hashed value, so the noise has no jumps. floorDiv and floorMod keep negative coordinates in
     * the correct cell: -1 with period 64 is cell -1, fraction 63/64.
     */
    private static int smoothSignedRange(long seed, long coordinate, int period, int maximumAmplitude) {
        long cell = Math.floorDiv(coordinate, period);
        double u = (double) Math.floorMod(coordinate, period) / period;
        u = u * u * u * (u * (u * 6.0 - 15.0) + 10.0);
        int a = signedHashRange(seed, cell, maximumAmplitude);
        int b = signedHashRange(seed, cell + 1, maximumAmplitude);
        return (int) Math.round(a + (b - a) * u);
    }

    /** Smooth non-negative value noise in {@code [0, maximum]}. */
    static int smoothRange(long seed, long coordinate, int period, int maximum) {
        // Maps the signed range [-m, m] onto [0, m] by shifting and halving. With m = 17, -17
        // gives 0, 0 gives 8 and 17 gives 17.
        return clamp((smoothSignedRange(seed, coordinate, period, maximum) + maximum) / 2, 0, maximum);
    }

    private static int signedHashRange(long seed, long cell, int amplitude) {
        // Each cell is spread along the sequence by a 64-bit odd multiplier before mixing. Only
        // the low 32 bits then pick a value in [-amplitude, amplitude].
        long x = seed + cell * 0x9e3779b97f4a7c15L;
        x = mix64(x);
        return Math.floorMod((int) x, amplitude * 2 + 1) - amplitude;
    }

    /**
     * A three-step shift-xor-multiply mix that spreads every input bit across the output.
     */
    private static long mix64(long x) {
        x = (x ^ (x >>> 30)) * 0xbf58476d1ce4e5b9L;
        x = (x ^ (x >>> 27)) * 0x94d049bb133111ebL;
        return x ^ (x >>> 31);
    }

    private static void markConstrainedTerrain(byte[] zoneCodes, byte[] reservationMasks,
                                               boolean[] constrained, int width, int height) {
        // The first pass flags directly influenced columns so that the second pass can skip them
        // and only mark their plain outside neighbours.
        for (int index = 0; index < zoneCodes.length; index++) {
            if (isTerrainInfluenced(zoneCodes[index], reservationMasks[index])) {
                constrained[index] = true;
            }
        }
        for (int z = 0; z < height; z++) {
            for (int x = 0; x < width; x++) {
                int index = z * width + x;
                if (isTerrainInfluenced(zoneCodes[index], reservationMasks[index])) {
                    continue;
                }
                // A plain outside column becomes constrained when any of its four edge neighbours
                // is influenced. This ring later anchors the slope to natural ground.
                constrained[index] = (x > 0 && isTerrainInfluenced(zoneCodes[index - 1], reservationMasks[index - 1]))
                        || (x + 1 < width && isTerrainInfluenced(zoneCodes[index + 1], reservationMasks[index + 1]))
                        || (z > 0 && isTerrainInfluenced(zoneCodes[index - width], reservationMasks[index - width]))
                        || (z + 1 < height && isTerrainInfluenced(zoneCodes[index + width], reservationMasks[index + width]));
            }
        }
    }

    private static boolean isTerrainInfluenced(byte zoneCode, byte reservationMask) {
        // A column influences terrain when it is in the core or the transition, or when it carries
        // a spawn or gateway bit. CITY_SURFACE alone never appears on an outside column.
        return (zoneCode & 0xff) != CapitalTerrainPlanV4.Zone.OUTSIDE.code()
                || isApproachReservation(reservationMask & 0xff);
    }

    private static boolean isApproachReservation(int reservationMask) {
        return (reservationMask & (CapitalTerrainPlanV4.Reservation.SPAWN.bit()
                | CapitalTerrainPlanV4.Reservation.EAST_GATEWAY.bit()
                | CapitalTerrainPlanV4.Reservation.SOUTH_GATEWAY.bit()
                | CapitalTerrainPlanV4.Reservation.WEST_GATEWAY.bit()
                | CapitalTerrainPlanV4.Reservation.NORTH_GATEWAY.bit())) != 0;
    }

    private static int approachTargetY(CapitalTerrainProfileV4 profile, int centerX, int centerZ,
                                       int x, int z, int baseY, int targetY) {
        // Progress is measured by Chebyshev distance from the center. Columns before the inner
        // start clamp to the capital height, and those beyond the outer reach keep their natural
        // height. With start 100, reach 140 and distance 120, u = 0.5, so ground 64 and base 80
        // give 72.
        long axisDistance = Math.max(Math.abs((long) x - centerX),
                Math.abs((long) z - centerZ));
        int start = profile.gatewayInnerStartBlocks();
        double u = (double) (axisDistance - start)
                / (profile.gatewayOuterReachBlocks() - start);
        u = Math.max(0.0, Math.min(1.0, u));
        double smoothed = u * u * u * (u * (u * 6.0 - 15.0) + 10.0);
        // Starts at the capital height at the inner gateway end and returns to natural ground outwards.
        return (int) Math.round(targetY + smoothed * (baseY - targetY));
    }

    /**
     * The bucket sweep is tried first, and the heap handles spans wider than MAXIMUM_LEVEL_SPAN.
     */
    private static void propagateMaximumLowerBounds(int[] bounds, boolean[] constrained, int width, int height) {
        if (!propagateByLevels(bounds, constrained, width, height, true)) {
            propagateMaximumLowerBoundsWithHeap(bounds, constrained, width, height);
        }
    }

    private static void propagateMinimumUpperBounds(int[] bounds, boolean[] constrained, int width, int height) {
        if (!propagateByLevels(bounds, constrained, width, height, false)) {
            propagateMinimumUpperBoundsWithHeap(bounds, constrained, width, height);
        }
    }

    /**
     * Spreads bounds through constrained 4-neighbours so that each column ends at least (raise) or
     * at most (lower) a neighbour's value ∓1. It returns false without changing anything when the
     * level span is too wide, and returns true at once when nothing is constrained.
     */
    static boolean propagateByLevels(int[] bounds, boolean[] constrained, int width, int height,
                                     boolean raiseLowerBounds) {
        int minimum = Integer.MAX_VALUE;
        int maximum = Integer.MIN_VALUE;
        int constrainedCount = 0;
        for (int index = 0; index < bounds.length; index++) {
            if (constrained[index]) {
                minimum = Math.min(minimum, bounds[index]);
                maximum = Math.max(maximum, bounds[index]);
                constrainedCount++;
            }
        }
        if (constrainedCount == 0) {
            return true;
        }

        // The span is computed in long so that an extreme minimum and maximum cannot overflow.
        long levelSpan = (long) maximum - minimum + 1L;
        if (levelSpan > MAXIMUM_LEVEL_SPAN) {
            return false;
        }
        int levelCount = (int) levelSpan;
        // A counting sort sizes one slot per level plus one; counts are stored one slot up so that
        // the prefix sum yields start offsets. For values {5, 5, 7}, the counts [0,2,0,1] become
        // [0,2,2,3], giving level 5 at [0,2), level 6 empty and level 7 at [2,3).
        int[] bucketStart = new int[levelCount + 1];
        for (int index = 0; index < bounds.length; index++) {
            if (constrained[index]) {
                bucketStart[bounds[index] - minimum + 1]++;
            }
        }
        for (int level = 0; level < levelCount; level++) {
            bucketStart[level + 1] += bucketStart[level];
        }
        int[] ordered = new int[constrainedCount];
        // Write cursors start at each level's offset and advance as indices are placed. The final
        // ordered array lists constrained indices by level, then by index.
        int[] cursor = Arrays.copyOf(bucketStart, levelCount);
        for (int index = 0; index < bounds.length; index++) {
            if (constrained[index]) {
                ordered[cursor[bounds[index] - minimum]++] = index;
            }
        }

        // Bucketed equivalent of a monotone priority queue: levels are visited in order (highest
        // first when raising lower bounds, lowest first otherwise), and each level's bucket and the
        // previous level's frontier relax their four neighbours by one block.
        int[] frontier = new int[64];
        int frontierSize = 0;
        int[] nextFrontier = new int[64];
        int step = raiseLowerBounds ? -1 : 1;
        for (int offset = 0; offset < levelCount; offset++) {
            // Every relaxation sets a neighbour to exactly the next level visited. This makes a
            // single ordered sweep enough, as in a unit-weight shortest-path search.
            int level = raiseLowerBounds ? maximum - offset : minimum + offset;
            int neighbourLimit = level + step;
            int bucketIndex = level - minimum;
            int nextSize = 0;
            // Pass 0 visits the cells that started at this level. Pass 1 visits the cells the
            // previous level moved to this level.
            for (int pass = 0; pass < 2; pass++) {
                int start = pass == 0 ? bucketStart[bucketIndex] : 0;
                int end = pass == 0 ? bucketStart[bucketIndex + 1] : frontierSize;
                for (int i = start; i < end; i++) {
                    int index = pass == 0 ? ordered[i] : frontier[i];
                    // A cell whose value moved after bucketing is handled at its new level through
                    // the frontier.
                    if (bounds[index] != level) {
                        continue; // Stale entries can safely be ignored.
                    }
                    int x = index % width;
                    int z = index / width;
                    for (int direction = 0; direction < 4; direction++) {
                        int neighbour;
                        if (direction == 0) {
                            if (x == 0) continue;
                            neighbour = index - 1;
                        } else if (direction == 1) {
                            if (x + 1 >= width) continue;
                            neighbour = index + 1;
                        } else if (direction == 2) {
                            if (z == 0) continue;
                            neighbour = index - width;
                        } else {
                            if (z + 1 >= height) continue;
                            neighbour = index + width;
                        }
                        // Only strict improvements are recorded, so a cell already at the limit is
                        // not queued twice from this level.
                        if (constrained[neighbour] && (raiseLowerBounds
                                ? neighbourLimit > bounds[neighbour] : neighbourLimit < bounds[neighbour])) {
                            bounds[neighbour] = neighbourLimit;
                            if (nextSize == nextFrontier.length) {
                                nextFrontier = Arrays.copyOf(nextFrontier, nextSize * 2);
                            }
                            nextFrontier[nextSize++] = neighbour;
                        }
                    }
                }
            }
            // The buffers are swapped: the cells moved to the next level become its frontier, and
            // the old array is reused for collection.
            int[] previous = frontier;
            frontier = nextFrontier;
            nextFrontier = previous;
            frontierSize = nextSize;
        }
        return true;
    }

    static void propagateMaximumLowerBoundsWithHeap(int[] bounds, boolean[] constrained,
                                                    int width, int height) {
        // Each constrained column is queued at its value, and the highest is popped first. Entries
        // left stale by later raises are skipped when popped.
        HeightQueue queue = new HeightQueue(true);
        for (int index = 0; index < bounds.length; index++) {
            if (constrained[index]) {
                queue.add(index, bounds[index]);
            }
        }
        while (!queue.isEmpty()) {
            long entry = queue.remove();
            int index = queue.index(entry);
            int level = HeightQueue.height(entry);
            if (level != bounds[index]) {
                continue;
            }
            visitNeighbors(index, width, height, neighbour -> {
                if (!constrained[neighbour]) {
                    return;
                }
                // A neighbour's lower bound rises to one below the popped level, so heights may
                // fall at most one block per step from any fixed column.
                int transferred = level - 1;
                if (transferred > bounds[neighbour]) {
                    bounds[neighbour] = transferred;
                    queue.add(neighbour, transferred);
                }
            });
        }
    }

    static void propagateMinimumUpperBoundsWithHeap(int[] bounds, boolean[] constrained,
                                                    int width, int height) {
        // Mirror of the lower-bound heap pass: the lowest level is popped first, and neighbours
        // are capped at one above it.
        HeightQueue queue = new HeightQueue(false);
        for (int index = 0; index < bounds.length; index++) {
            if (constrained[index]) {
                queue.add(index, bounds[index]);
            }
        }
        while (!queue.isEmpty()) {
            long entry = queue.remove();
            int index = queue.index(entry);
            int level = HeightQueue.height(entry);
            if (level != bounds[index]) {
                continue;
            }
            visitNeighbors(index, width, height, neighbour -> {
                if (!constrained[neighbour]) {
                    return;
                }
                int transferred = level + 1;
                if (transferred < bounds[neighbour]) {
                    bounds[neighbour] = transferred;
                    queue.add(neighbour, transferred);
                }
            });
        }
    }

    /** Packed binary heap: the height in the high bits orders entries, the index breaks ties. */
    private static final class HeightQueue {
        /**
         * Binary heap stored in an array that starts at 1024 slots and doubles when full.
         * multiplyExact throws if the doubled length overflows.
         */
        private long[] entries = new long[1024];
        private int size;
        /**
         * When true the heap pops the greatest height, and when false the least.
         */
        private final boolean maximum;

        private HeightQueue(boolean maximum) {
            this.maximum = maximum;
        }

        private boolean isEmpty() {
            return size == 0;
        }

        private void add(int index, int height) {
            if (size == entries.length) {
                long[] expanded = new long[Math.multiplyExact(entries.length, 2)];
                System.arraycopy(entries, 0, expanded, 0, size);
                entries = expanded;
            }
            long encoded;
            if (maximum) {
                // The complemented index makes lower indices larger in max mode. Index 3 packs to
                // 4294967292 and index 5 to 4294967290, so index 3 pops first among equal heights,
                // just as in min mode.
                encoded = ((long) height << 32) | (4_294_967_295L - index);
            } else {
                encoded = ((long) height << 32) | (index & 0xffff_ffffL);
            }
            // Sift-up: larger or smaller parents are shifted down until the new entry's slot is
            // found.
            int child = size++;
            while (child > 0) {
                int parent = (child - 1) >>> 1;
                long parentValue = entries[parent];
                if (!before(encoded, parentValue)) {
                    break;
                }
                entries[child] = parentValue;
                child = parent;
            }
            entries[child] = encoded;
        }

        private long remove() {
            long root = entries[0];
            // The caller must check isEmpty first. The last entry is sifted down from the root
            // unless it was the only one.
            long last = entries[--size];
            if (size == 0) {
                return root;
            }
            int parent = 0;
            // Only slots below size/2 have children, which bounds the sift-down loop.
            int half = size >>> 1;
            while (parent < half) {
                int child = (parent << 1) + 1;
                if (child + 1 < size && before(entries[child + 1], entries[child])) {
                    child++;
                }
                if (!before(entries[child], last)) {
                    break;
                }
                entries[parent] = entries[child];
                parent = child;
            }
            entries[parent] = last;
            return root;
        }

        private boolean before(long candidate, long current) {
            return maximum ? candidate > current : candidate < current;
        }

        private int index(long encoded) {
            int lowBits = (int) encoded;
            // The low 32 bits of 4294967295 - index equal the bitwise complement of the index, so
            // ~ restores it.
            return maximum ? ~lowBits : lowBits;
        }

        private static int height(long encoded) {
            // The arithmetic shift restores negative heights, for example -64, from the
            // sign-extended high half.
            return (int) (encoded >> 32);
        }
    }

    @FunctionalInterface
    private interface IndexConsumer {
        void accept(int index);
    }

    /**
     * Calls the consumer for each of the up to four edge neighbours that exist in the row-major
     * raster, in the order west, east, north, south.
     */
    private static void visitNeighbors(int index, int width, int height, IndexConsumer consumer) {
        int x = index % width;
        int z = index / width;
        if (x > 0) consumer.accept(index - 1);
        if (x + 1 < width) consumer.accept(index + 1);
        if (z > 0) consumer.accept(index - width);
        if (z + 1 < height) consumer.accept(index + width);
    }

    private static boolean betweenInclusive(int value, int a, int b) {
        // The two ends may come in either order, so a spawn east or west and north or south of the
        // center both work.
        return value >= Math.min(a, b) && value <= Math.max(a, b);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
