/*
 * Holds one capital's terrain plan as a validated, immutable square raster centred on a pinned
 * point, with four parallel per-column arrays: natural ground height, target ground height, zone
 * code and reservation bitmask. The constructor copies the arrays, then validate() recomputes
 * every column's zone and mask through PineCapitalPlannerV4 and rejects any mismatch, out-of-range
 * or non-canonical heights, a wrong reserved box, or steps higher than one block between
 * neighbours. Only after validation succeeds are the column counts and the protection footprint
 * derived, and requireBoundTo later compares that footprint and the identity fields against a
 * regional plan. Queries map world x,z to a row-major index into the arrays.
 */
package com.ixnovik.cities.city.terrain.v4;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

public final class CapitalTerrainPlanV4 {
    public enum Zone {
        CORE(0),
        TRANSITION(1),
        OUTSIDE(2);

        private final int code;

        Zone(int code) {
            this.code = code;
        }

        int code() {
            return this.code;
        }

        /**
         * Converts a stored zone byte back to a Zone; any code outside 0..2 raises
         * CapitalTerrainPlanFormatException, so a corrupt zone byte fails instead of being
         * misread.
         */
        static Zone fromCode(int code) {
            return switch (code) {
                case 0 -> CORE;
                case 1 -> TRANSITION;
                case 2 -> OUTSIDE;
                default -> throw new CapitalTerrainPlanFormatException("Unknown V4 terrain-zone code: " + code);
            };
        }
    }

    /**
     * Each reservation owns one distinct bit, so several combine into one mask; the highest is 1
     * << 5 = 32, so every valid mask fits in the byte raster and reads back unchanged through &
     * 0xFF.
     */
    public enum Reservation {
        CITY_SURFACE(1 << 0),
        SPAWN(1 << 1),
        EAST_GATEWAY(1 << 2),
        SOUTH_GATEWAY(1 << 3),
        WEST_GATEWAY(1 << 4),
        NORTH_GATEWAY(1 << 5);

        private final int bit;

        Reservation(int bit) {
            this.bit = bit;
        }

        int bit() {
            return this.bit;
        }
    }

    /**
     * Inclusive rectangle on both axes; the derived sizes use exact arithmetic, so an extreme span
     * throws ArithmeticException instead of wrapping.
     */
    public record Bounds(int minX, int minZ, int maxX, int maxZ) {
        public Bounds {
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("V4 terrain bounds are inverted");
            }
        }

        /**
         * Inclusive count, for example minX 10 and maxX 12 give 3.
         */
        public int width() {
            return Math.addExact(Math.subtractExact(this.maxX, this.minX), 1);
        }

        public int height() {
            return Math.addExact(Math.subtractExact(this.maxZ, this.minZ), 1);
        }

        public int area() {
            return Math.multiplyExact(this.width(), this.height());
        }

        public boolean contains(int x, int z) {
            return x >= this.minX && x <= this.maxX && z >= this.minZ && z <= this.maxZ;
        }

        /**
         * Squared distance from a point to the nearest point of the rectangle, zero inside it,
         * computed in long to avoid int overflow; for bounds 0..10 on both axes and the point (13,
         * -4), dx is 3 and dz is 4, giving 25.
         */
        long squaredDistanceTo(int x, int z) {
            long dx = x < this.minX
                    ? Math.subtractExact((long) this.minX, (long) x)
                    : x > this.maxX
                    ? Math.subtractExact((long) x, (long) this.maxX)
                    : 0L;
            long dz = z < this.minZ
                    ? Math.subtractExact((long) this.minZ, (long) z)
                    : z > this.maxZ
                    ? Math.subtractExact((long) z, (long) this.maxZ)
                    : 0L;
            return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
        }
    }

    /**
     * Read-only snapshot of one raster cell built by column(); terrainSampled tells whether the
     * two height fields carry real samples or only the unsampled placeholder.
     */
    public record Column(
            int x,
            int z,
            int naturalGroundY,
            int targetGroundY,
            Zone zone,
            int reservationMask,
            boolean terrainSampled
    ) {
        public Column {
            Objects.requireNonNull(zone, "zone");
        }

        public boolean isReserved(Reservation reservation) {
            return (this.reservationMask & reservation.bit()) != 0;
        }

        /**
         * Same answer as requiresCapitalBiome.
         */
        public boolean requiresPineBiome() {
            return this.requiresCapitalBiome();
        }

        /**
         * True for any set reservation bit, including a column reserved only as CITY_SURFACE.
         */
        public boolean requiresCapitalBiome() {
            return this.reservationMask != 0;
        }

        /** Whether this column lies in the core or transition or on an approach reservation. */
        public boolean terrainInfluenced() {
            // CITY_SURFACE is not part of APPROACH_RESERVATION_BITS, so an OUTSIDE column reserved
            // only for the city surface counts as not influenced.
            return this.zone != Zone.OUTSIDE || (this.reservationMask & APPROACH_RESERVATION_BITS) != 0;
        }
    }

    /** Receives influenced columns together with their target ground height. */
    @FunctionalInterface
    public interface PlannedColumnConsumer {
        void accept(int x, int z, int targetGroundY);
    }

    /**
     * OR of every reservation bit, 1|2|4|8|16|32 = 63; validate rejects any stored mask with a bit
     * outside this set.
     */
    private static final int ALL_RESERVATION_BITS = Arrays.stream(Reservation.values())
            .mapToInt(Reservation::bit)
            .reduce(0, (left, right) -> left | right);
    /**
     * Every reservation bit except CITY_SURFACE, which is 62.
     */
    private static final int APPROACH_RESERVATION_BITS =
            Reservation.SPAWN.bit()
                    | Reservation.EAST_GATEWAY.bit()
                    | Reservation.SOUTH_GATEWAY.bit()
                    | Reservation.WEST_GATEWAY.bit()
                    | Reservation.NORTH_GATEWAY.bit();

    /**
     * Value both height arrays must hold for columns outside the sampled border; validate rejects
     * any other value there.
     */
    static final int UNSAMPLED_HEIGHT = 0;
    /**
     * Lowercase 64-character hex digest; the identifier pattern needs a namespace, a colon and a
     * path, and stable IDs are lowercase words joined by single hyphens.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    private static final Pattern IDENTIFIER =
            Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    private static final Pattern STABLE_ID =
            Pattern.compile("[a-z0-9_]+(?:-[a-z0-9_]+)*");

    private final CapitalTerrainProfileV4 terrainProfile;
    private final String regionalPlanRootSha256;
    private final String dimensionId;
    private final String capitalId;
    private final String biomeId;
    private final long worldSeed;
    private final int centerX;
    private final int centerZ;
    private final int spawnX;
    private final int spawnZ;
    private final int citySurfaceY;
    private final Bounds bounds;
    private final Bounds reservedBounds;
    /**
     * These four arrays are parallel row-major rasters of length bounds.area(), where index = (z -
     * minZ) * width + (x - minX).
     */
    private final int[] naturalGroundY;
    private final int[] targetGroundY;
    /**
     * Byte rasters are always read with & 0xFF so codes and masks come back non-negative.
     */
    private final byte[] zoneCodes;
    private final byte[] reservationMasks;
    /**
     * Counts are filled from validate() and never recomputed.
     */
    private final int coreColumnCount;
    private final int transitionColumnCount;
    private final int sampledColumnCount;
    /**
     * Row spans of every reserved column, built from reservationMasks after validation.
     */
    private final MandatoryCapitalRegionsV4.RasterFootprint protectionFootprint;

    /**
     * Convenience form that fixes the profile to CLASSIC_400.
     */
    CapitalTerrainPlanV4(
            String regionalPlanRootSha256,
            String dimensionId,
            String capitalId,
            String biomeId,
            long worldSeed,
            int centerX,
            int centerZ,
            int spawnX,
            int spawnZ,
            int citySurfaceY,
            Bounds bounds,
            Bounds reservedBounds,
            int[] naturalGroundY,
            int[] targetGroundY,
            byte[] zoneCodes,
            byte[] reservationMasks
    ) {
        this(CapitalTerrainProfileV4.CLASSIC_400, regionalPlanRootSha256, dimensionId,
                capitalId, biomeId, worldSeed, centerX, centerZ, spawnX, spawnZ,
                citySurfaceY, bounds, reservedBounds, naturalGroundY, targetGroundY,
                zoneCodes, reservationMasks);
    }

    CapitalTerrainPlanV4(
            CapitalTerrainProfileV4 terrainProfile,
            String regionalPlanRootSha256,
            String dimensionId,
            String capitalId,
            String biomeId,
            long worldSeed,
            int centerX,
            int centerZ,
            int spawnX,
            int spawnZ,
            int citySurfaceY,
            Bounds bounds,
            Bounds reservedBounds,
            int[] naturalGroundY,
            int[] targetGroundY,
            byte[] zoneCodes,
            byte[] reservationMasks
    ) {
        // Each ID is checked against its pattern before anything else; a null fails with
        // NullPointerException and a mismatch with CapitalTerrainPlanFormatException.
        this.terrainProfile = Objects.requireNonNull(terrainProfile, "terrain profile");
        this.regionalPlanRootSha256 = requirePattern(regionalPlanRootSha256, SHA256, "regional-plan root");
        this.dimensionId = requirePattern(dimensionId, IDENTIFIER, "dimension ID");
        this.capitalId = requirePattern(capitalId, STABLE_ID, "capital ID");
        this.biomeId = requirePattern(biomeId, IDENTIFIER, "biome ID");
        this.worldSeed = worldSeed;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.spawnX = spawnX;
        this.spawnZ = spawnZ;
        this.citySurfaceY = citySurfaceY;
        this.bounds = Objects.requireNonNull(bounds, "bounds");
        this.reservedBounds = Objects.requireNonNull(reservedBounds, "reservedBounds");
        // The arrays are cloned so later changes to the caller's arrays cannot bypass validation.
        this.naturalGroundY = Objects.requireNonNull(naturalGroundY, "naturalGroundY").clone();
        this.targetGroundY = Objects.requireNonNull(targetGroundY, "targetGroundY").clone();
        this.zoneCodes = Objects.requireNonNull(zoneCodes, "zoneCodes").clone();
        this.reservationMasks = Objects.requireNonNull(reservationMasks, "reservationMasks").clone();
        // Validation must run after every field is set because it reads the profile, the identity
        // fields and all four cloned arrays; the footprint is built only once the masks have
        // passed.
        ValidationCounts counts = this.validate();
        this.coreColumnCount = counts.coreColumns();
        this.transitionColumnCount = counts.transitionColumns();
        this.sampledColumnCount = counts.sampledColumns();
        this.protectionFootprint = this.createProtectionFootprint();
    }

    /**
     * Schema and revision are fixed constants and do not change with the profile.
     */
    public String schema() {
        return "dtc-cities-pine-capital-terrain-plan-v5";
    }

    public int revision() {
        return 5;
    }

    public CapitalTerrainProfileV4 terrainProfile() {
        return this.terrainProfile;
    }

    public long worldSeed() {
        return this.worldSeed;
    }

    public String regionalPlanRootSha256() {
        return this.regionalPlanRootSha256;
    }

    public String dimensionId() {
        return this.dimensionId;
    }

    public String capitalId() {
        return this.capitalId;
    }

    public String biomeId() {
        return this.biomeId;
    }

    /**
     * Finds the first regional anchor whose stable ID equals this capital's ID, fails when there
     * is none, and then checks against that anchor's biome role.
     */
    public void requireBoundTo(MandatoryCapitalRegionsV4 regionalPlan) {
        Objects.requireNonNull(regionalPlan, "regionalPlan");
        MandatoryCapitalRegionsV4.CapitalRegion anchor = regionalPlan.anchors().stream()
                .filter(candidate -> candidate.stableId().equals(this.capitalId))
                .findFirst()
                .orElseThrow(() -> new CapitalTerrainPlanFormatException(
                        "Capital detail plan has no matching mandatory regional anchor: " + this.capitalId));
        requireBoundTo(regionalPlan, anchor.biomeRole());
    }

    /** Verifies that this plan matches the regional anchor selected for the given biome role. */
    public void requireBoundTo(MandatoryCapitalRegionsV4 regionalPlan, MandatoryCapitalRegionsV4.BiomeRole role) {
        Objects.requireNonNull(regionalPlan, "regionalPlan");
        Objects.requireNonNull(role, "biome role");
        MandatoryCapitalRegionsV4.CapitalRegion anchor = regionalPlan.requireCapital(role);
        if (this.terrainProfile != regionalPlan.terrainProfile()
                || this.worldSeed != regionalPlan.worldSeed()
                || !this.dimensionId.equals(regionalPlan.dimensionId())
                || !this.regionalPlanRootSha256.equals(regionalPlan.canonicalRootSha256())
                || !this.capitalId.equals(anchor.stableId())
                || !this.biomeId.equals(anchor.biomeId())
                || this.centerX != anchor.centerX()
                || this.centerZ != anchor.centerZ()
                || this.spawnX != anchor.spawnX()
                || this.spawnZ != anchor.spawnZ()
                || this.citySurfaceY != anchor.groundY()
                || !this.protectionFootprint.equals(regionalPlan.requireProtectionZone(this.capitalId).footprint())) {
            throw new CapitalTerrainPlanFormatException(
                    "Capital detail plan is not bound to the exact " + role.serializedName() + " regional anchor");
        }
    }

    public int centerX() {
        return this.centerX;
    }

    public int centerZ() {
        return this.centerZ;
    }

    public int spawnX() {
        return this.spawnX;
    }

    public int spawnZ() {
        return this.spawnZ;
    }

    public int citySurfaceY() {
        return this.citySurfaceY;
    }

    public Bounds bounds() {
        return this.bounds;
    }

    public Bounds reservedBounds() {
        return this.reservedBounds;
    }

    /**
     * Equals every array length, because validate enforces that.
     */
    public int columnCount() {
        return this.bounds.area();
    }

    public int coreColumnCount() {
        return this.coreColumnCount;
    }

    public int transitionColumnCount() {
        return this.transitionColumnCount;
    }

    public int sampledColumnCount() {
        return this.sampledColumnCount;
    }

    /**
     * Returns empty outside the bounds, where zoneAt and the height queries throw
     * IllegalArgumentException instead.
     */
    public Optional<Column> columnAt(int x, int z) {
        if (!this.bounds.contains(x, z)) {
            return Optional.empty();
        }
        return Optional.of(this.column(this.index(x, z), x, z));
    }

    public Zone zoneAt(int x, int z) {
        int index = this.requiredIndex(x, z);
        return Zone.fromCode(this.zoneCodes[index] & 0xFF);
    }

    /**
     * Throws IllegalStateException for an in-bounds column without a sample instead of returning
     * the placeholder height.
     */
    public int naturalGroundYAt(int x, int z) {
        int index = this.requiredIndex(x, z);
        this.requireTerrainSample(index, x, z);
        return this.naturalGroundY[index];
    }

    public int targetGroundYAt(int x, int z) {
        int index = this.requiredIndex(x, z);
        this.requireTerrainSample(index, x, z);
        return this.targetGroundY[index];
    }

    /** Samples are retained for every influenced column and its direct neighbours. */
    public boolean hasTerrainSampleAt(int x, int z) {
        // Columns outside the raster report no sample instead of throwing.
        if (!this.bounds.contains(x, z)) {
            return false;
        }
        return isTerrainConstraintIndex(this.index(x, z), this.bounds.width(), this.bounds.height());
    }

    /** Exact column classification, independent of the broader sample border. */
    public boolean isTerrainInfluencedAt(int x, int z) {
        return this.bounds.contains(x, z) && this.isTerrainInfluencedIndex(this.index(x, z));
    }

    /** Returns a bitset of {@link Reservation} values. */
    public int reservationMaskAt(int x, int z) {
        // Throws IllegalArgumentException outside the bounds.
        return this.reservationMasks[this.requiredIndex(x, z)] & 0xFF;
    }

    public boolean isReservedAt(int x, int z) {
        // Checks the bounds first, so a point outside the raster returns false rather than
        // throwing.
        return this.bounds.contains(x, z) && this.reservationMaskAt(x, z) != 0;
    }

    public boolean requiresPineBiomeAt(int x, int z) {
        return this.requiresCapitalBiomeAt(x, z);
    }

    public boolean requiresCapitalBiomeAt(int x, int z) {
        return this.isReservedAt(x, z);
    }

    /** Prevents natural water features inside the reserved capital footprint. */
    public boolean excludesVanillaHydrologyAt(int x, int z) {
        // Passes a distance of 0 to the footprint test; the hydrology, relief and open-terrain
        // exclusions all use this same check.
        return this.protectionFootprint.withinEuclideanDistance(x, z, 0);
    }

    /** Prevents mountain reliefs inside the reserved capital footprint. */
    public boolean excludesMountainReliefAt(int x, int z) {
        return this.protectionFootprint.withinEuclideanDistance(x, z, 0);
    }

    /** Terrain-breaking open-terrain features must avoid the reserved capital footprint. */
    public boolean excludesOpenTerrainBreaksAt(int x, int z) {
        return this.protectionFootprint.withinEuclideanDistance(x, z, 0);
    }

    /** Footprint of all reserved columns, used by the vanilla-content exclusions. */
    public MandatoryCapitalRegionsV4.RasterFootprint protectionFootprint() {
        return this.protectionFootprint;
    }

    /** Passes every terrain-influenced column of the plan to the consumer in row order. */
    public void forEachInfluencedColumn(PlannedColumnConsumer consumer) {
        // Walks the flat arrays and rebuilds coordinates from the index; with width 801, index 802
        // gives z = minZ + 1 and x = minX + 1.
        Objects.requireNonNull(consumer, "consumer");
        int width = this.bounds.width();
        for (int index = 0; index < this.zoneCodes.length; index++) {
            if (this.isTerrainInfluencedIndex(index)) {
                int z = this.bounds.minZ() + index / width;
                consumer.accept(this.bounds.minX() + index % width, z, this.targetGroundY[index]);
            }
        }
    }

    /**
     * These package-private accessors read raw indexes with no bounds or sample checks, so callers
     * must pass 0 <= index < columnCount().
     */
    int naturalGroundYByIndex(int index) {
        return this.naturalGroundY[index];
    }

    int targetGroundYByIndex(int index) {
        return this.targetGroundY[index];
    }

    int zoneCodeByIndex(int index) {
        return this.zoneCodes[index] & 0xFF;
    }

    int reservationMaskByIndex(int index) {
        return this.reservationMasks[index] & 0xFF;
    }

    /**
     * Scans each row from left to right, opening a span at the first reserved column and closing
     * it at x - 1 when an unreserved one follows; a span still open at the row's end closes at
     * maxX. For masks 0,1,1,0,1 starting at minX 100 this gives spans 101..102 and 104..104, and
     * Integer.MAX_VALUE marks no open span.
     */
    private MandatoryCapitalRegionsV4.RasterFootprint createProtectionFootprint() {
        List<MandatoryCapitalRegionsV4.RowSpan> rows = new ArrayList<>();
        int width = this.bounds.width();
        for (int localZ = 0; localZ < this.bounds.height(); localZ++) {
            int start = Integer.MAX_VALUE;
            int z = this.bounds.minZ() + localZ;
            for (int localX = 0; localX < width; localX++) {
                boolean reserved = (this.reservationMasks[localZ * width + localX] & 0xFF) != 0;
                int x = this.bounds.minX() + localX;
                if (reserved && start == Integer.MAX_VALUE) {
                    start = x;
                }
                if (!reserved && start != Integer.MAX_VALUE) {
                    rows.add(new MandatoryCapitalRegionsV4.RowSpan(z, start, x - 1));
                    start = Integer.MAX_VALUE;
                }
            }
            if (start != Integer.MAX_VALUE) {
                rows.add(new MandatoryCapitalRegionsV4.RowSpan(z, start, this.bounds.maxX()));
            }
        }
        return new MandatoryCapitalRegionsV4.RasterFootprint(rows);
    }

    private ValidationCounts validate() {
        // The bounds must be exactly center plus or minus the profile radius; a radius of 400
        // around center 0 gives -400..400, which is 801 columns per side.
        int radius = this.terrainProfile.planRadiusBlocks();
        Bounds expected = new Bounds(
                Math.subtractExact(this.centerX, radius),
                Math.subtractExact(this.centerZ, radius),
                Math.addExact(this.centerX, radius),
                Math.addExact(this.centerZ, radius));
        if (!this.bounds.equals(expected)) {
            throw new CapitalTerrainPlanFormatException("V4 plan bounds do not match the pinned center and radius");
        }
        if (!this.bounds.contains(this.spawnX, this.spawnZ)) {
            throw new CapitalTerrainPlanFormatException("V4 spawn lies outside the finite reservation raster");
        }
        // Also caps the area at the profile's maximum and requires all four arrays to match it.
        int count = this.bounds.area();
        if (count > this.terrainProfile.maximumPlanColumns()
                || this.naturalGroundY.length != count
                || this.targetGroundY.length != count
                || this.zoneCodes.length != count
                || this.reservationMasks.length != count) {
            throw new CapitalTerrainPlanFormatException("V4 plan raster arrays do not exactly match its bounded area");
        }
        // The city surface must lie in -64..319, the same height range later enforced on sampled
        // columns.
        if (this.citySurfaceY < -64 || this.citySurfaceY > 319) {
            throw new CapitalTerrainPlanFormatException("V4 city surface lies outside the supported dimension height");
        }

        int expectedReservedMinX = Integer.MAX_VALUE;
        int expectedReservedMinZ = Integer.MAX_VALUE;
        int expectedReservedMaxX = Integer.MIN_VALUE;
        int expectedReservedMaxZ = Integer.MIN_VALUE;
        int core = 0;
        int transition = 0;
        int sampled = 0;
        int width = this.bounds.width();
        // Profiles that report isV6 use the role-aware planner overloads, with the role taken from
        // the capital ID; the other profiles pass no role.
        MandatoryCapitalRegionsV4.BiomeRole v6Role = this.terrainProfile.isV6()
                ? CapitalTerrainGeometryV6.roleOf(this.capitalId)
                : null;
        for (int offset = 0; offset < count; offset++) {
            int x = this.bounds.minX() + offset % width;
            int z = this.bounds.minZ() + offset / width;
            Zone actualZone = Zone.fromCode(this.zoneCodes[offset] & 0xFF);
            Zone expectedZone = v6Role != null
                    ? PineCapitalPlannerV4.zoneAt(this.terrainProfile, this.worldSeed, v6Role,
                    this.centerX, this.centerZ, x, z)
                    : PineCapitalPlannerV4.zoneAt(this.terrainProfile, this.worldSeed,
                    this.centerX, this.centerZ, x, z);
            if (actualZone != expectedZone) {
                throw new CapitalTerrainPlanFormatException(
                        "V4 plan zone differs from canonical geometry at " + x + "," + z);
            }

            int actualMask = this.reservationMasks[offset] & 0xFF;
            // Unknown bits are rejected before the comparison with the planner's mask.
            if ((actualMask & ~ALL_RESERVATION_BITS) != 0) {
                throw new CapitalTerrainPlanFormatException("V4 reservation differs from canonical geometry at " + x + "," + z);
            }
            int expectedMask = v6Role != null
                    ? PineCapitalPlannerV4.reservationMaskAt(this.terrainProfile, this.worldSeed,
                    v6Role, this.centerX, this.centerZ, this.spawnX, this.spawnZ, x, z,
                    expectedZone)
                    : PineCapitalPlannerV4.reservationMaskAt(this.terrainProfile, this.worldSeed,
                    this.centerX, this.centerZ, this.spawnX, this.spawnZ, x, z,
                    expectedZone);
            if (actualMask != expectedMask) {
                throw new CapitalTerrainPlanFormatException("V4 reservation differs from canonical geometry at " + x + "," + z);
            }

            int natural = this.naturalGroundY[offset];
            int target = this.targetGroundY[offset];
            // Sampled columns, which are influenced or have an influenced four-way neighbour, must
            // hold in-range heights; every other column must be OUTSIDE with both heights equal to
            // UNSAMPLED_HEIGHT.
            boolean sampledColumn = isTerrainConstraintIndex(offset, width, this.bounds.height());
            if (sampledColumn) {
                sampled++;
                if (natural < -64 || natural > 319 || target < -64 || target > 319) {
                    throw new CapitalTerrainPlanFormatException(
                            "V4 plan/witness height is outside the supported dimension at " + x + "," + z);
                }
            } else if (actualZone != Zone.OUTSIDE || natural != UNSAMPLED_HEIGHT || target != UNSAMPLED_HEIGHT) {
                throw new CapitalTerrainPlanFormatException(
                        "V4 unsampled outside column is not canonical at " + x + "," + z);
            }

            // Core columns must target exactly citySurfaceY, and transition heights are limited
            // here only by the later step check. A sampled border column that is not itself
            // influenced must keep its natural height, while an OUTSIDE column on an approach
            // reservation may differ.
            if (actualZone == Zone.CORE) {
                core++;
                if (target != this.citySurfaceY) {
                    throw new CapitalTerrainPlanFormatException(
                            "V4 core is not at its single construction height at " + x + "," + z);
                }
            } else if (actualZone == Zone.TRANSITION) {
                transition++;
            } else if (sampledColumn && !this.isTerrainInfluencedIndex(offset) && target != natural) {
                throw new CapitalTerrainPlanFormatException("V4 outside witness was modified at " + x + "," + z);
            }
            // The box covers every reserved column, CITY_SURFACE included, and is then compared
            // with the stored reservedBounds.
            if (actualMask != 0) {
                expectedReservedMinX = Math.min(expectedReservedMinX, x);
                expectedReservedMinZ = Math.min(expectedReservedMinZ, z);
                expectedReservedMaxX = Math.max(expectedReservedMaxX, x);
                expectedReservedMaxZ = Math.max(expectedReservedMaxZ, z);
            }
        }

        // A plan needs at least one core, one transition and one reserved column.
        if (core == 0 || transition == 0 || expectedReservedMinX == Integer.MAX_VALUE) {
            throw new CapitalTerrainPlanFormatException("V4 plan omitted its core, transition or reservations");
        }
        Bounds recomputedReservedBounds = new Bounds(
                expectedReservedMinX, expectedReservedMinZ, expectedReservedMaxX, expectedReservedMaxZ);
        if (!recomputedReservedBounds.equals(this.reservedBounds)) {
            throw new CapitalTerrainPlanFormatException(
                    "V4 stored reservation bounds differ from the complete reservation raster");
        }
        // Runs last, after every sampled height has passed its range check.
        this.validateNeighborSteps(width);
        return new ValidationCounts(core, transition, sampled);
    }

    /**
     * Each sampled column is compared only with its right and lower neighbours, so every adjacent
     * pair is checked once.
     */
    private void validateNeighborSteps(int width) {
        int height = this.bounds.height();
        for (int z = 0; z < height; z++) {
            for (int x = 0; x < width; x++) {
                int index = z * width + x;
                if (!isTerrainConstraintIndex(index, width, height)) {
                    continue;
                }
                if (x + 1 < width) {
                    this.validateNeighbor(index, index + 1, width, height);
                }
                if (z + 1 < height) {
                    this.validateNeighbor(index, index + width, width, height);
                }
            }
        }
    }

    private void validateNeighbor(int left, int right, int width, int height) {
        // Pairs in which the neighbour has no sample are skipped, so placeholder heights never
        // trip the check.
        if (!isTerrainConstraintIndex(right, width, height)) {
            return;
        }
        // Target heights 64 and 65 pass, while 64 and 66 fail.
        if (Math.abs(this.targetGroundY[left] - this.targetGroundY[right]) > 1) {
            int x = this.bounds.minX() + left % width;
            int z = this.bounds.minZ() + left / width;
            throw new CapitalTerrainPlanFormatException(
                    "V4 final terrain has a multi-block neighbor step near " + x + "," + z);
        }
    }

    /**
     * A column is sampled when it is influenced or any four-way neighbour is; the x and z guards
     * keep index - 1 from wrapping to the end of the previous row.
     */
    private boolean isTerrainConstraintIndex(int index, int width, int height) {
        if (this.isTerrainInfluencedIndex(index)) {
            return true;
        }
        int x = index % width;
        int z = index / width;
        return (x > 0 && this.isTerrainInfluencedIndex(index - 1))
                || (x + 1 < width && this.isTerrainInfluencedIndex(index + 1))
                || (z > 0 && this.isTerrainInfluencedIndex(index - width))
                || (z + 1 < height && this.isTerrainInfluencedIndex(index + width));
    }

    private boolean isTerrainInfluencedIndex(int index) {
        // Same rule as Column.terrainInfluenced, evaluated on the raw bytes.
        return (this.zoneCodes[index] & 0xFF) != Zone.OUTSIDE.code()
                || (this.reservationMasks[index] & 0xFF & APPROACH_RESERVATION_BITS) != 0;
    }

    /**
     * The heights are copied even for unsampled columns, where they hold UNSAMPLED_HEIGHT, so
     * callers should check terrainSampled first.
     */
    private Column column(int index, int x, int z) {
        return new Column(
                x,
                z,
                this.naturalGroundY[index],
                this.targetGroundY[index],
                Zone.fromCode(this.zoneCodes[index] & 0xFF),
                this.reservationMasks[index] & 0xFF,
                this.isTerrainConstraintIndex(index, this.bounds.width(), this.bounds.height()));
    }

    private void requireTerrainSample(int index, int x, int z) {
        if (!this.isTerrainConstraintIndex(index, this.bounds.width(), this.bounds.height())) {
            throw new IllegalStateException(
                    "Column is classification-only and intentionally has no terrain sample: " + x + "," + z);
        }
    }

    private int requiredIndex(int x, int z) {
        if (!this.bounds.contains(x, z)) {
            throw new IllegalArgumentException(
                    "Column lies outside the finite V4 plan: " + x + "," + z);
        }
        return this.index(x, z);
    }

    /**
     * Row-major offset with exact arithmetic; the callers shown all check the bounds first.
     */
    private int index(int x, int z) {
        int dx = Math.subtractExact(x, this.bounds.minX());
        int dz = Math.subtractExact(z, this.bounds.minZ());
        return Math.addExact(Math.multiplyExact(dz, this.bounds.width()), dx);
    }

    private record ValidationCounts(
            int coreColumns,
            int transitionColumns,
            int sampledColumns
    ) {
    }

    /**
     * A null value throws NullPointerException carrying the name, and a pattern mismatch throws
     * the format exception.
     */
    private static String requirePattern(String value, Pattern pattern, String name) {
        Objects.requireNonNull(value, name);
        if (!pattern.matcher(value).matches()) {
            throw new CapitalTerrainPlanFormatException("Invalid V4 " + name);
        }
        return value;
    }

    @Override
    public boolean equals(Object object) {
        // The profile is compared by identity and the rasters by content.
        if (!(object instanceof CapitalTerrainPlanV4 other)) {
            return false;
        }
        return this.terrainProfile == other.terrainProfile
                && this.regionalPlanRootSha256.equals(other.regionalPlanRootSha256)
                && this.dimensionId.equals(other.dimensionId)
                && this.capitalId.equals(other.capitalId)
                && this.biomeId.equals(other.biomeId)
                && this.worldSeed == other.worldSeed
                && this.centerX == other.centerX
                && this.centerZ == other.centerZ
                && this.spawnX == other.spawnX
                && this.spawnZ == other.spawnZ
                && this.citySurfaceY == other.citySurfaceY
                && this.bounds.equals(other.bounds)
                && this.reservedBounds.equals(other.reservedBounds)
                && Arrays.equals(this.naturalGroundY, other.naturalGroundY)
                && Arrays.equals(this.targetGroundY, other.targetGroundY)
                && Arrays.equals(this.zoneCodes, other.zoneCodes)
                && Arrays.equals(this.reservationMasks, other.reservationMasks);
    }

    @Override
    public int hashCode() {
        // The profile is left out of the hash, which stays consistent with equals because equal
        // plans match on every hashed field.
        int result = Objects.hash(
                this.regionalPlanRootSha256,
                this.dimensionId,
                this.capitalId,
                this.biomeId,
                this.worldSeed,
                this.centerX,
                this.centerZ,
                this.spawnX,
                this.spawnZ,
                this.citySurfaceY,
                this.bounds,
                this.reservedBounds);
        result = 31 * result + Arrays.hashCode(this.naturalGroundY);
        result = 31 * result + Arrays.hashCode(this.targetGroundY);
        result = 31 * result + Arrays.hashCode(this.zoneCodes);
        result = 31 * result + Arrays.hashCode(this.reservationMasks);
        return result;
    }
}
