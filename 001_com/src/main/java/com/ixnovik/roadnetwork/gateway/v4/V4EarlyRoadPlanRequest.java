/*
 * Builds and validates an immutable request for five capitals and a set of raster protection
 * zones, and fingerprints it with a SHA-256 root. Each capital has a room, two reservations inside
 * it and four 3-7-3 gateways. The package-private constructor checks the identifiers, hashes and
 * pinned values, then sorts capitals by role and zones by city ID. It requires exactly one CAPITAL
 * zone per capital, lying inside that capital's room, and hashes the sorted lists last. The nested
 * records validate themselves on construction, and RasterFootprint normalises row spans into
 * sorted, merged runs that it searches by binary lookup.
 */
package com.ixnovik.roadnetwork.gateway.v4;

import com.ixnovik.roadnetwork.gateway.GatewayDirection;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Five-capital early road plan request with its protection zones. */
public final class V4EarlyRoadPlanRequest {
    /**
     * This is the first value fed into the root hash, so changing it, or REVISION, changes the
     * root of every request.
     */
    public static final String SCHEMA =
            "dtc-road-v4-early-capital-requirements-v1";
    public static final int REVISION = 1;
    public static final int REQUIRED_CAPITAL_COUNT = 5;
    public static final int REQUIRED_GATEWAYS_PER_CAPITAL = 4;

    public enum CapitalRole {
        PINE_FOREST, BURNT_FOREST, DESERT, SNOW,
        RADIOACTIVE_WASTELAND
    }

    public enum ProtectionZoneKind { CAPITAL, ADDITIONAL }

    /**
     * Inclusive block rectangle on the X/Z plane; the compact constructor rejects inverted
     * corners, so every instance has min ≤ max on both axes.
     */
    public record Bounds(int minX, int minZ, int maxX, int maxZ) {
        public Bounds {
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException(
                        "V4 bounds are inverted");
            }
        }

        /**
         * Counts blocks inclusively, so minX -2 and maxX 2 give 5; the exact arithmetic throws
         * ArithmeticException instead of wrapping when the span covers nearly the whole int range.
         */
        public int width() { return Math.addExact(
                Math.subtractExact(maxX, minX), 1); }

        public int height() { return Math.addExact(
                Math.subtractExact(maxZ, minZ), 1); }

        /**
         * Inclusive containment: equal bounds contain each other, and a rectangle sharing an edge
         * with this one still counts as inside.
         */
        public boolean contains(Bounds other) {
            Objects.requireNonNull(other, "other");
            return minX <= other.minX && minZ <= other.minZ
                    && maxX >= other.maxX && maxZ >= other.maxZ;
        }

        /**
         * Gap per axis is zero when the coordinate lies within the range, otherwise the distance
         * to the nearer edge, so any point inside gives 0; for bounds 0..3 and point (5, -1), dx
         * is 2, dz is 1 and the result is 5. Longs keep the squares from overflowing.
         */
        long squaredDistanceTo(int x, int z) {
            final long dx = x < minX
                    ? Math.subtractExact((long) minX, x)
                    : x > maxX
                    ? Math.subtractExact((long) x, maxX)
                    : 0L;
            final long dz = z < minZ
                    ? Math.subtractExact((long) minZ, z)
                    : z > maxZ
                    ? Math.subtractExact((long) z, maxZ)
                    : 0L;
            return Math.addExact(Math.multiplyExact(dx, dx),
                    Math.multiplyExact(dz, dz));
        }
    }

    /**
     * One gateway of a capital; the widths are pinned at 3, 7 and 3, so totalWidthBlocks is always
     * 13 for a constructed instance.
     */
    public record GatewayRequirement(
            GatewayDirection direction,
            Bounds bounds,
            int groundY,
            int leftFootpathWidthBlocks,
            int carriagewayWidthBlocks,
            int rightFootpathWidthBlocks
    ) {
        public GatewayRequirement {
            Objects.requireNonNull(direction, "direction");
            Objects.requireNonNull(bounds, "bounds");
            if (leftFootpathWidthBlocks != 3
                    || carriagewayWidthBlocks != 7
                    || rightFootpathWidthBlocks != 3) {
                throw new IllegalArgumentException(
                        "V4 gateway requirement is not exact 3-7-3");
            }
        }

        public int totalWidthBlocks() {
            return Math.addExact(leftFootpathWidthBlocks,
                    Math.addExact(carriagewayWidthBlocks,
                            rightFootpathWidthBlocks));
        }
    }

    /**
     * Capital room; the compact constructor copies the gateway list, which rejects a null list or
     * null elements, and then checks that both reservations sit inside the room and every gateway
     * sits inside the terrain reservation at the capital's ground level.
     */
    public record CapitalRoomRequirement(
            String stableId,
            CapitalRole role,
            String biomeId,
            int centerX,
            int centerZ,
            int groundY,
            Bounds availableRoom,
            Bounds terrainReservation,
            Bounds structureExclusion,
            List<GatewayRequirement> gateways
    ) {
        public CapitalRoomRequirement {
            stableId = requireStableId(stableId);
            Objects.requireNonNull(role, "role");
            biomeId = requireIdentifier(biomeId, "biomeId");
            Objects.requireNonNull(availableRoom,
                    "availableRoom");
            Objects.requireNonNull(terrainReservation,
                    "terrainReservation");
            Objects.requireNonNull(structureExclusion,
                    "structureExclusion");
            gateways = List.copyOf(gateways);
            if (!availableRoom.contains(terrainReservation)
                    || !availableRoom.contains(structureExclusion)) {
                throw new IllegalArgumentException(
                        "capital reservations escape their room");
            }
            // Together with the duplicate check below, four distinct directions must also equal
            // the number of GatewayDirection constants, so both conditions pass only when each
            // direction appears exactly once.
            if (gateways.size() != REQUIRED_GATEWAYS_PER_CAPITAL) {
                throw new IllegalArgumentException(
                        "capital does not have four gateways");
            }
            final EnumSet<GatewayDirection> directions =
                    EnumSet.noneOf(GatewayDirection.class);
            for (GatewayRequirement gateway : gateways) {
                if (!directions.add(gateway.direction())) {
                    throw new IllegalArgumentException(
                            "duplicate gateway direction");
                }
                if (!terrainReservation.contains(gateway.bounds())) {
                    throw new IllegalArgumentException(
                            "gateway escapes terrain reservation");
                }
                if (gateway.groundY() != groundY) {
                    throw new IllegalArgumentException(
                            "gateway ground differs from capital");
                }
            }
            if (directions.size() != GatewayDirection.values().length) {
                throw new IllegalArgumentException(
                        "capital is missing a gateway direction");
            }
        }
    }

    /**
     * One inclusive run of X columns on a single Z row.
     */
    public record RowSpan(int z, int minX, int maxX) {
        public RowSpan {
            if (minX > maxX) {
                throw new IllegalArgumentException(
                        "V4 protection row span is inverted");
            }
        }

        boolean contains(int x, int rowZ) {
            return z == rowZ && x >= minX && x <= maxX;
        }
    }

    /** Canonical horizontal raster of sorted, merged row spans. */
    public static final class RasterFootprint {
        private final List<RowSpan> rowSpans;
        private final Bounds bounds;

        /**
         * Sorts spans by z, then minX, then maxX, so overlapping or touching spans on a row become
         * neighbours and one pass can merge them, whatever order the caller supplied.
         */
        public RasterFootprint(List<RowSpan> rowSpans) {
            Objects.requireNonNull(rowSpans, "rowSpans");
            final ArrayList<RowSpan> sorted = new ArrayList<>(rowSpans);
            sorted.forEach(row -> Objects.requireNonNull(row, "rowSpan"));
            sorted.sort(Comparator.comparingInt(RowSpan::z)
                    .thenComparingInt(RowSpan::minX)
                    .thenComparingInt(RowSpan::maxX));
            final ArrayList<RowSpan> merged = new ArrayList<>();
            for (RowSpan row : sorted) {
                if (!merged.isEmpty()) {
                    final RowSpan previous = merged.get(merged.size() - 1);
                    // Spans merge when the next one starts no later than one past the previous
                    // end; on row 0, runs 0..3 and 4..6 become 0..6, while 8..9 stays separate.
                    // The long sum keeps a previous maxX of Integer.MAX_VALUE from overflowing.
                    if (previous.z() == row.z()
                            && row.minX() <= Math.addExact(
                            (long) previous.maxX(), 1L)) {
                        merged.set(merged.size() - 1,
                                new RowSpan(previous.z(), previous.minX(),
                                        Math.max(previous.maxX(),
                                                row.maxX())));
                        continue;
                    }
                }
                merged.add(row);
            }
            // An empty input, or one made only of empty lists, fails here; the streams below
            // therefore always find a value, and bounds is the tightest rectangle around all runs.
            if (merged.isEmpty()) {
                throw new IllegalArgumentException(
                        "V4 protection footprint is empty");
            }
            this.rowSpans = List.copyOf(merged);
            this.bounds = new Bounds(
                    merged.stream().mapToInt(RowSpan::minX).min()
                            .orElseThrow(),
                    merged.stream().mapToInt(RowSpan::z).min()
                            .orElseThrow(),
                    merged.stream().mapToInt(RowSpan::maxX).max()
                            .orElseThrow(),
                    merged.stream().mapToInt(RowSpan::z).max()
                            .orElseThrow());
        }

        public List<RowSpan> rowSpans() { return rowSpans; }
        public Bounds bounds() { return bounds; }

        /**
         * The bounds test rejects most far points cheaply; otherwise a binary search finds the
         * first run on row z and the scan stops at the first run of another row, since runs are
         * sorted by z.
         */
        public boolean contains(int x, int z) {
            if (x < bounds.minX() || x > bounds.maxX()
                    || z < bounds.minZ() || z > bounds.maxZ()) {
                return false;
            }
            for (int i = firstRowAtOrAfter(z); i < rowSpans.size(); i++) {
                final RowSpan row = rowSpans.get(i);
                if (row.z() != z) {
                    return false;
                }
                if (row.contains(x, z)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * True when some column of the footprint lies within the given straight-line radius of (x,
         * z), edges included.
         */
        public boolean withinEuclideanDistance(int x, int z,
                int distanceBlocks) {
            if (distanceBlocks < 0) {
                throw new IllegalArgumentException(
                        "distanceBlocks must not be negative");
            }
            // Quick rejection against the bounds expanded by the distance.
            if (x < (long) bounds.minX() - distanceBlocks
                    || x > (long) bounds.maxX() + distanceBlocks
                    || z < (long) bounds.minZ() - distanceBlocks
                    || z > (long) bounds.maxZ() + distanceBlocks) {
                return false;
            }
            final long r2 =
                    Math.multiplyExact((long) distanceBlocks, distanceBlocks);
            // Only rows within distanceBlocks of z can qualify, so the scan starts at the first
            // row at or after z - distance and breaks once rows pass z + distance.
            final long minDz = (long) z - distanceBlocks;
            final long maxDz = (long) z + distanceBlocks;
            for (int i = firstRowAtOrAfter(minDz); i < rowSpans.size(); i++) {
                final RowSpan row = rowSpans.get(i);
                if (row.z() > maxDz) {
                    break;
                }
                final long dz = Math.abs(
                        Math.subtractExact((long) z, row.z()));
                // Horizontal gap to the nearest column of the run, zero when x lies inside it.
                // With distance 2 and point (5, 0), a run 0..3 on row 1 gives dx 2 and dz 1, so 4
                // + 1 = 5 exceeds r2 = 4 and that row does not match.
                final long dx = x < row.minX()
                        ? Math.subtractExact((long) row.minX(), x)
                        : x > row.maxX()
                        ? Math.subtractExact((long) x, row.maxX())
                        : 0L;
                // The dx bound discards runs that are too far sideways before any squares are
                // computed.
                if (dx <= distanceBlocks && Math.addExact(
                        Math.multiplyExact(dx, dx),
                        Math.multiplyExact(dz, dz)) <= r2) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Lower-bound binary search: returns the index of the first run whose z is at least the
         * given z, or the list size when none is. The unsigned shift halves the sum without
         * overflowing it.
         */
        private int firstRowAtOrAfter(long z) {
            int low = 0;
            int high = rowSpans.size();
            while (low < high) {
                final int mid = (low + high) >>> 1;
                if (rowSpans.get(mid).z() < z) {
                    low = mid + 1;
                } else {
                    high = mid;
                }
            }
            return low;
        }
    }

    /**
     * Zone with a kind and a footprint; stableCityId follows the capital ID format, and the
     * request matches CAPITAL zones to capitals by this ID.
     */
    public record ProtectionZoneRequirement(
            String stableCityId,
            ProtectionZoneKind kind,
            RasterFootprint footprint
    ) {
        public ProtectionZoneRequirement {
            stableCityId = requireStableId(stableCityId);
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(footprint, "footprint");
        }
    }

    /**
     * All fields are final and set only in the constructor, so the root computed last stays
     * consistent with them.
     */
    private final long worldSeed;
    private final String dimensionId;
    private final String providerRootSha256;
    private final int providerPlanVersion;
    private final String sourcePlanRootSha256;
    private final int environmentClearanceBlocks;
    private final List<CapitalRoomRequirement> capitalRooms;
    private final List<ProtectionZoneRequirement> protectionZones;
    /**
     * Root digest over every field, computed once after the lists are sorted and frozen.
     */
    private final String canonicalRootSha256;

    V4EarlyRoadPlanRequest(long worldSeed, String dimensionId,
            String providerRootSha256, int providerPlanVersion,
            String sourcePlanRootSha256, int environmentClearanceBlocks,
            List<CapitalRoomRequirement> capitalRooms,
            List<ProtectionZoneRequirement> protectionZones) {
        this.worldSeed = worldSeed;
        // Scalar inputs are validated before the lists, so a bad ID or hash fails without sorting
        // anything.
        this.dimensionId = requireIdentifier(dimensionId, "dimensionId");
        if (!CanonicalSha256.isSha256(providerRootSha256)
                || !CanonicalSha256.isSha256(sourcePlanRootSha256)) {
            throw new IllegalArgumentException(
                    "V4 request root is not canonical SHA-256");
        }
        if (providerPlanVersion <= 0) {
            throw new IllegalArgumentException(
                    "provider plan version must be positive");
        }
        // The clearance must be 0, so the environment-exclusion queries below test distance 0,
        // which matches only columns inside a footprint.
        if (environmentClearanceBlocks != 0) {
            throw new IllegalArgumentException(
                    "environment clearance is not exactly pinned");
        }
        this.providerRootSha256 = providerRootSha256;
        this.providerPlanVersion = providerPlanVersion;
        this.sourcePlanRootSha256 = sourcePlanRootSha256;
        this.environmentClearanceBlocks = environmentClearanceBlocks;

        final ArrayList<CapitalRoomRequirement> sortedCapitals =
                new ArrayList<>(capitalRooms);
        // Sorting by role fixes the capital order, so callers can pass capitals in any order and
        // still get the same list and the same root.
        sortedCapitals.sort(Comparator.comparing(CapitalRoomRequirement::role));
        if (sortedCapitals.size() != REQUIRED_CAPITAL_COUNT) {
            throw new IllegalArgumentException(
                    "V4 request does not contain five capitals");
        }
        final EnumSet<CapitalRole> roles = EnumSet.noneOf(CapitalRole.class);
        final Set<String> ids = new HashSet<>();
        final Set<String> centers = new HashSet<>();
        for (CapitalRoomRequirement capital : sortedCapitals) {
            Objects.requireNonNull(capital, "capital");
            // Each capital must have its own role, stable ID and centre; centres are compared
            // through an "x:z" string key, so (1, 2) and (1, 2) collide while (12, 3) and (1, 23)
            // do not.
            if (!roles.add(capital.role())
                    || !ids.add(capital.stableId())
                    || !centers.add(
                    capital.centerX() + ":" + capital.centerZ())) {
                throw new IllegalArgumentException(
                        "duplicate V4 capital identity");
            }
        }
        // Five distinct roles out of a five-constant enum means every role is present once.
        if (!roles.equals(EnumSet.allOf(CapitalRole.class))) {
            throw new IllegalArgumentException(
                    "V4 request is missing a capital role");
        }
        this.capitalRooms = List.copyOf(sortedCapitals);

        final ArrayList<ProtectionZoneRequirement> sortedZones =
                new ArrayList<>(Objects.requireNonNull(
                        protectionZones, "protectionZones"));
        sortedZones.sort(Comparator.comparing(
                ProtectionZoneRequirement::stableCityId));
        // Zone IDs are unique across both kinds, so an ADDITIONAL zone cannot reuse a capital's
        // ID, because the capital's own CAPITAL zone must already hold it.
        if (sortedZones.isEmpty()) {
            throw new IllegalArgumentException(
                    "V4 request has no protection zones");
        }
        final Set<String> zoneIds = new HashSet<>();
        final Set<String> capitalZoneIds = new HashSet<>();
        for (ProtectionZoneRequirement zone : sortedZones) {
            Objects.requireNonNull(zone, "protectionZone");
            if (!zoneIds.add(zone.stableCityId())) {
                throw new IllegalArgumentException(
                        "duplicate V4 protection-zone ID");
            }
            if (zone.kind() == ProtectionZoneKind.CAPITAL) {
                capitalZoneIds.add(zone.stableCityId());
            }
        }
        // Set equality requires every capital ID to have a CAPITAL zone and every CAPITAL zone to
        // name a real capital.
        if (!capitalZoneIds.equals(ids)) {
            throw new IllegalArgumentException(
                    "V4 request needs exactly one protection zone per mandatory capital");
        }
        for (ProtectionZoneRequirement zone : sortedZones) {
            if (zone.kind() == ProtectionZoneKind.CAPITAL) {
                // The set equality above guarantees a capital with this ID exists, so this lookup
                // finds one.
                final CapitalRoomRequirement capital = sortedCapitals.stream()
                        .filter(it -> it.stableId()
                                .equals(zone.stableCityId()))
                        .findFirst().orElseThrow();
                if (!capital.availableRoom()
                        .contains(zone.footprint().bounds())) {
                    throw new IllegalArgumentException(
                            "mandatory-capital footprint leaves its macro room");
                }
            }
        }
        this.protectionZones = List.copyOf(sortedZones);
        // Must stay last: calculateRoot reads the fields and lists assigned above.
        this.canonicalRootSha256 = calculateRoot();
    }

    public String schema() { return SCHEMA; }
    public int revision() { return REVISION; }
    public long worldSeed() { return worldSeed; }
    public String dimensionId() { return dimensionId; }
    public String providerRootSha256() { return providerRootSha256; }
    public int providerPlanVersion() { return providerPlanVersion; }
    public String sourcePlanRootSha256() { return sourcePlanRootSha256; }
    public int environmentClearanceBlocks() {
        return environmentClearanceBlocks;
    }
    public List<CapitalRoomRequirement> capitalRooms() { return capitalRooms; }
    public List<ProtectionZoneRequirement> protectionZones() {
        return protectionZones;
    }
    public String canonicalRootSha256() { return canonicalRootSha256; }

    /** Every protected zone excludes environment features within the
     * environment clearance of its footprint. */
    public boolean excludesHydrologyAt(int x, int z) {
        // Hydrology, mountain relief and open breaks share one rule, so these three methods always
        // agree for any column.
        return excludesEnvironmentAt(x, z);
    }

    public boolean excludesMountainReliefAt(int x, int z) {
        return excludesEnvironmentAt(x, z);
    }

    public boolean excludesOpenBreakAt(int x, int z) {
        return excludesEnvironmentAt(x, z);
    }

    /**
     * True when the column lies inside any zone's footprint, of either kind; the clearance is not
     * applied here.
     */
    public boolean isReservedColumn(int x, int z) {
        return protectionZones.stream().anyMatch(
                zone -> zone.footprint().contains(x, z));
    }

    /**
     * Checks zones in ID order and stops at the first one within the clearance; with no match the
     * loop visits every zone.
     */
    private boolean excludesEnvironmentAt(int x, int z) {
        return protectionZones.stream().anyMatch(zone ->
                zone.footprint().withinEuclideanDistance(x, z,
                        environmentClearanceBlocks));
    }

    private String calculateRoot() {
        // Feeds fields in a fixed order, with each list preceded by its size, so elements cannot
        // shift from one list into the next and still produce the same input.
        final CanonicalSha256 sha =
                new CanonicalSha256(SCHEMA).put((long) REVISION).put(worldSeed)
                        .put(dimensionId).put(providerRootSha256)
                        .put(providerPlanVersion).put(sourcePlanRootSha256)
                        .put(environmentClearanceBlocks)
                        .put(capitalRooms.size());
        for (CapitalRoomRequirement capital : capitalRooms) {
            sha.put(capital.stableId()).put(capital.role().name())
                    .put(capital.biomeId()).put(capital.centerX())
                    .put(capital.centerZ()).put(capital.groundY());
            putBounds(sha, capital.availableRoom());
            putBounds(sha, capital.terrainReservation());
            putBounds(sha, capital.structureExclusion());
            sha.put(capital.gateways().size());
            // Gateways are hashed in direction order rather than the order they were stored in, so
            // two capitals that differ only in gateway order hash alike.
            capital.gateways().stream()
                    .sorted(Comparator.comparing(
                            GatewayRequirement::direction))
                    .forEach(gateway -> {
                        sha.put(gateway.direction().name());
                        putBounds(sha, gateway.bounds());
                        sha.put(gateway.groundY())
                                .put(gateway.leftFootpathWidthBlocks())
                                .put(gateway.carriagewayWidthBlocks())
                                .put(gateway.rightFootpathWidthBlocks());
                    });
        }
        sha.put(protectionZones.size());
        // Zones are already sorted by ID, and row spans are in canonical merged order, so equal
        // footprints always feed identical values.
        for (ProtectionZoneRequirement zone : protectionZones) {
            sha.put(zone.stableCityId()).put(zone.kind().name())
                    .put(zone.footprint().rowSpans().size());
            for (RowSpan row : zone.footprint().rowSpans()) {
                sha.put(row.z()).put(row.minX()).put(row.maxX());
            }
        }
        return sha.finish();
    }

    private static void putBounds(CanonicalSha256 sha, Bounds bounds) {
        sha.put(bounds.minX()).put(bounds.minZ())
                .put(bounds.maxX()).put(bounds.maxZ());
    }

    /**
     * Accepts lowercase letters, digits and underscores in groups joined by single hyphens, so
     * "north_gate-2" passes while "-a", "a-" and "a--b" fail.
     */
    private static String requireStableId(String value) {
        Objects.requireNonNull(value, "stableId");
        if (!value.matches("[a-z0-9_]+(?:-[a-z0-9_]+)*")) {
            throw new IllegalArgumentException("invalid stable capital ID");
        }
        return value;
    }

    /**
     * Requires a namespace:path form of at most 256 characters, with lowercase namespace
     * characters and a path that may also contain slashes.
     */
    private static String requireIdentifier(String value, String name) {
        Objects.requireNonNull(value, name);
        if (value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(
                    name + " is not a canonical resource ID");
        }
        return value;
    }
}
