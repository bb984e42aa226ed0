/*
 * Holds and validates a world's plan of five mandatory capital regions, one per biome role,
 * together with the protection-zone footprints around them, and answers per-block questions about
 * reserved terrain and environment blending. The main constructor checks every pinned environment
 * setting, the one-capital-per-role rule, that capital zones match capitals by stable ID and stay
 * inside their macro rooms, and, for non-classic terrain profiles, that reservations, spawns and
 * gateways match the profile's geometry. Capitals and zones are sorted into a fixed order before
 * they are stored, and the canonical SHA-256 is computed last from the encoded instance. Fields
 * are final and lists are copied, so adding zones goes through withAdditionalProtectionZones,
 * which rebuilds the plan and reruns every check. Block queries scan all zones' RasterFootprints,
 * each of which keeps merged row spans sorted by row.
 */
package com.ixnovik.cities.city.terrain.v4;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class MandatoryCapitalRegionsV4 {
    public static final String SCHEMA = "dtc-cities-mandatory-capital-regions-v5";
    public static final int REVISION = 5;
    public static final int REQUIRED_CAPITAL_COUNT = 5;

    /**
     * Namespaced identifier: a lowercase namespace, a colon, then a path that may also contain
     * slashes. Used for the dimension and biome IDs.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    /**
     * Lowercase segments joined by single hyphens, so a leading, trailing or doubled hyphen fails
     * to match.
     */
    private static final Pattern STABLE_ID = Pattern.compile("[a-z0-9_]+(?:-[a-z0-9_]+)*");
    /**
     * Exactly 64 lowercase hex digits, the form HexFormat.of() produces for a SHA-256 digest.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    private final CapitalTerrainProfileV4 terrainProfile;
    private final long worldSeed;
    private final String dimensionId;
    private final String macroLayoutRootSha256;
    /**
     * The environment fields below are each pinned to one accepted value by the main constructor,
     * which rejects anything else.
     */
    private final int environmentContractRevision;
    private final String environmentProfile;
    private final int environmentSeamBlendBlocks;
    private final int hydrologyClearanceBlocks;
    private final int reliefClearanceBlocks;
    private final int openBreakClearanceBlocks;
    private final List<CapitalRegion> capitals;
    private final List<ProtectionZone> protectionZones;
    /**
     * Lowercase hex SHA-256 of this plan's encoding, computed once as the last step of
     * construction.
     */
    private final String canonicalRootSha256;

    public enum BiomeRole {
        PINE_FOREST("pine_forest"),
        BURNT_FOREST("burnt_forest"),
        DESERT("desert"),
        SNOW("snow"),
        RADIOACTIVE_WASTELAND("radioactive_wasteland");

        private final String serializedName;

        BiomeRole(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }

        /**
         * Linear lookup over the declared roles. An unknown name, or null (equals(null) is false),
         * falls through to the format exception rather than returning null.
         */
        static BiomeRole fromSerializedName(String serialized) {
            for (BiomeRole role : values()) {
                if (role.serializedName.equals(serialized)) return role;
            }
            throw new CapitalTerrainPlanFormatException("Unknown mandatory-capital biome role: " + serialized);
        }
    }

    /**
     * The constructor of CapitalRegion uses the number of constants here (four) as the required
     * gateway count.
     */
    public enum Direction {
        NORTH,
        EAST,
        SOUTH,
        WEST
    }

    public enum ProtectionZoneKind {
        CAPITAL,
        ADDITIONAL
    }

    /**
     * Axis-aligned rectangle in block X/Z with inclusive corners. A single block has equal min and
     * max, so construction only rejects a min above its max.
     */
    public record Bounds(int minX, int minZ, int maxX, int maxZ) {
        public Bounds {
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("Mandatory-capital bounds are inverted");
            }
        }

        /**
         * Inclusive count, so minX 0 and maxX 9 give 10. The exact arithmetic throws
         * ArithmeticException instead of wrapping when the span exceeds the int range.
         */
        public int width() {
            return Math.addExact(Math.subtractExact(maxX, minX), 1);
        }

        public int height() {
            return Math.addExact(Math.subtractExact(maxZ, minZ), 1);
        }

        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        /**
         * Because both are axis-aligned rectangles, holding the other's two opposite corners is
         * enough to hold all of it.
         */
        public boolean contains(Bounds bounds) {
            return contains(bounds.minX, bounds.minZ) && contains(bounds.maxX, bounds.maxZ);
        }

        /**
         * Edges are inclusive, so rectangles that share only a border row or column count as
         * intersecting.
         */
        public boolean intersects(Bounds bounds) {
            return minX <= bounds.maxX && maxX >= bounds.minX
                    && minZ <= bounds.maxZ && maxZ >= bounds.minZ;
        }

        /**
         * Squared distance from the point to the nearest block of the rectangle, 0 when the point
         * is inside. For bounds (0,0)-(9,9) and point (12,-4): dx 3, dz 4, result 25. Longs keep
         * the squares of distances beyond the int range from overflowing.
         */
        public long squaredDistanceTo(int x, int z) {
            long dx = x < minX ? Math.subtractExact((long) minX, (long) x)
                    : x > maxX ? Math.subtractExact((long) x, (long) maxX) : 0L;
            long dz = z < minZ ? Math.subtractExact((long) minZ, (long) z)
                    : z > maxZ ? Math.subtractExact((long) z, (long) maxZ) : 0L;
            return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
        }
    }

    /**
     * One row of a footprint: the blocks at row z from minX to maxX inclusive.
     */
    public record RowSpan(int z, int minX, int maxX) {
        public RowSpan {
            if (minX > maxX) {
                throw new IllegalArgumentException("Protection-zone row span is inverted");
            }
        }

        public boolean contains(int x, int z) {
            return this.z == z && x >= minX && x <= maxX;
        }
    }

    /**
     * A set of blocks stored as row spans that are sorted by z, then minX, and merged where they
     * overlap or touch. Because of this normal form, two footprints covering the same blocks
     * compare equal even if they were built from different span lists.
     */
    public static final class RasterFootprint {
        private final List<RowSpan> rowSpans;
        private final Bounds bounds;

        public RasterFootprint(List<RowSpan> spans) {
            Objects.requireNonNull(spans, "rowSpans");
            var sorted = new ArrayList<>(spans);
            sorted.forEach(span -> Objects.requireNonNull(span, "row span"));
            // Sorting puts the spans of each row next to each other in ascending minX order, which
            // the single-pass merge below depends on.
            sorted.sort(Comparator.comparingInt(RowSpan::z)
                    .thenComparingInt(RowSpan::minX)
                    .thenComparingInt(RowSpan::maxX));
            // Merge overlapping or adjacent spans on the same row
            var merged = new ArrayList<RowSpan>();
            for (var span : sorted) {
                if (!merged.isEmpty()) {
                    var last = merged.getLast();
                    // The +1L widens to long so a span ending at Integer.MAX_VALUE cannot
                    // overflow. Example: (z 0, x 0..3) followed by (z 0, x 4..6) merges into (z 0,
                    // x 0..6), while (z 0, x 5..6) would stay separate.
                    if (last.z() == span.z() && span.minX() <= last.maxX() + 1L) {
                        // Math.max keeps the wider end when a later span lies entirely inside the
                        // previous one, e.g. 0..9 then 2..4 stays 0..9.
                        merged.set(merged.size() - 1, new RowSpan(
                                last.z(), last.minX(), Math.max(last.maxX(), span.maxX())
                        ));
                        continue;
                    }
                }
                merged.add(span);
            }
            // An empty or null-free but zero-length input is rejected here, which is why every
            // footprint has bounds and the min/max lookups below cannot fail.
            if (merged.isEmpty()) throw new IllegalArgumentException("Protection-zone footprint is empty");
            this.rowSpans = List.copyOf(merged);
            int minX = merged.stream().mapToInt(RowSpan::minX).min().orElseThrow();
            int minZ = merged.stream().mapToInt(RowSpan::z).min().orElseThrow();
            int maxX = merged.stream().mapToInt(RowSpan::maxX).max().orElseThrow();
            int maxZ = merged.stream().mapToInt(RowSpan::z).max().orElseThrow();
            this.bounds = new Bounds(minX, minZ, maxX, maxZ);
        }

        public List<RowSpan> rowSpans() {
            return rowSpans;
        }

        public Bounds bounds() {
            return bounds;
        }

        /**
         * The bounds test rejects most far points cheaply. Since spans are sorted by z, the scan
         * stops at the first span on a later row.
         */
        public boolean contains(int x, int z) {
            if (!bounds.contains(x, z)) return false;
            for (var span : rowSpans) {
                if (span.z() > z) return false;
                if (span.contains(x, z)) return true;
            }
            return false;
        }

        /**
         * True when some block of the footprint lies within the given Euclidean distance, edge
         * inclusive. Spans whose row or column gap alone exceeds the distance are skipped before
         * squaring. Example: distance 5 and nearest block 3 away in x and 4 in z gives 25 <= 25,
         * so true. Distance 0 is true only on the footprint itself.
         */
        public boolean withinEuclideanDistance(int x, int z, int distance) {
            if (distance < 0) {
                throw new IllegalArgumentException("Distance must not be negative");
            }
            long maxSquared = Math.multiplyExact((long) distance, distance);
            for (var span : rowSpans) {
                long dz = Math.abs(Math.subtractExact((long) z, span.z()));
                if (dz > distance) continue;
                long dx = x < span.minX()
                        ? Math.subtractExact((long) span.minX(), x)
                        : x > span.maxX() ? Math.subtractExact((long) x, span.maxX()) : 0L;
                if (dx > distance) continue;
                long squared = Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
                if (squared <= maxSquared) return true;
            }
            return false;
        }

        /**
         * Distance to the nearest block, taking each span's closest column on its row, and 0.0 for
         * a point on the footprint. Footprints are never empty, so the result is always finite.
         */
        public double minimumEuclideanDistance(int x, int z) {
            double minimum = Double.POSITIVE_INFINITY;
            for (var span : rowSpans) {
                long dz = Math.abs(Math.subtractExact((long) z, span.z()));
                long dx = x < span.minX()
                        ? Math.subtractExact((long) span.minX(), x)
                        : x > span.maxX() ? Math.subtractExact((long) x, span.maxX()) : 0L;
                minimum = Math.min(minimum, Math.hypot(dx, dz));
            }
            return minimum;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof RasterFootprint footprint && rowSpans.equals(footprint.rowSpans);
        }

        @Override
        public int hashCode() {
            return rowSpans.hashCode();
        }

        @Override
        public String toString() {
            return "RasterFootprint" + rowSpans;
        }
    }

    /**
     * The constructor validates the stable ID and rejects a null kind or footprint.
     */
    public record ProtectionZone(
            String stableCityId,
            ProtectionZoneKind kind,
            RasterFootprint footprint
    ) {
        public ProtectionZone {
            stableCityId = requireStableId(stableCityId);
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(footprint, "footprint");
        }
    }

    public record GatewayRequirement(
            Direction direction,
            Bounds bounds,
            int groundY,
            int usableWidthBlocks
    ) {
        /**
         * The width is required to be exactly 13, matching the six-block half width on each side
         * of the centre line that requireProfileGeometry expects.
         */
        public GatewayRequirement {
            Objects.requireNonNull(direction, "direction");
            Objects.requireNonNull(bounds, "bounds");
            if (usableWidthBlocks != 13) {
                throw new IllegalArgumentException("V4 gateway is not the exact 3-7-3 width");
            }
        }
    }

    /**
     * One capital: its role and biome, anchor and spawn points, shared ground height, three nested
     * rectangles and one gateway per direction.
     */
    public record CapitalRegion(
            String stableId,
            BiomeRole biomeRole,
            String biomeId,
            int centerX,
            int centerZ,
            int spawnX,
            int spawnZ,
            int groundY,
            Bounds availableRoom,
            Bounds terrainReservation,
            Bounds structureExclusion,
            List<GatewayRequirement> gateways
    ) {
        public CapitalRegion {
            stableId = requireStableId(stableId);
            Objects.requireNonNull(biomeRole, "biomeRole");
            biomeId = requireIdentifier(biomeId, "biome ID");
            Objects.requireNonNull(availableRoom, "availableRoom");
            Objects.requireNonNull(terrainReservation, "terrainReservation");
            Objects.requireNonNull(structureExclusion, "structureExclusion");
            // List.copyOf throws on a null list or a null element, and it freezes the list so the
            // checks below stay true.
            gateways = List.copyOf(gateways);
            // Nesting rule: both reservations sit inside the macro room, and the anchor, spawn and
            // every gateway sit inside the terrain reservation.
            if (!availableRoom.contains(terrainReservation) || !availableRoom.contains(structureExclusion)) {
                throw new IllegalArgumentException("Mandatory macro room does not contain its capital reservations");
            }
            if (!terrainReservation.contains(centerX, centerZ)
                    || !terrainReservation.contains(spawnX, spawnZ)) {
                throw new IllegalArgumentException("Capital anchor or spawn lies outside its terrain reservation");
            }
            // Ground height must lie in the inclusive range -64 to 319.
            if (groundY < -64 || groundY > 319) {
                throw new IllegalArgumentException("Capital ground lies outside the supported dimension height");
            }
            // Exactly four gateways with no direction repeated means each of the four directions
            // appears once.
            if (gateways.size() != Direction.values().length) {
                throw new IllegalArgumentException("Capital must reserve four gateway requirements");
            }
            var directions = EnumSet.noneOf(Direction.class);
            for (var gateway : gateways) {
                if (!directions.add(gateway.direction())) {
                    throw new IllegalArgumentException("Duplicate capital gateway direction");
                }
                if (!terrainReservation.contains(gateway.bounds())) {
                    throw new IllegalArgumentException("Gateway requirement escapes the terrain reservation");
                }
                if (gateway.groundY() != groundY) {
                    throw new IllegalArgumentException("Gateway ground differs from its capital ground");
                }
            }
        }
    }

    @FunctionalInterface
    public interface CapitalConsumer {
        void accept(CapitalRegion region);
    }

    /**
     * Uses the classic profile, for which requireProfileGeometry is skipped.
     */
    MandatoryCapitalRegionsV4(
            long worldSeed,
            String dimensionId,
            String macroLayoutRootSha256,
            int environmentContractRevision,
            String environmentProfile,
            int environmentSeamBlendBlocks,
            int hydrologyClearanceBlocks,
            int reliefClearanceBlocks,
            int openBreakClearanceBlocks,
            List<CapitalRegion> capitals,
            List<ProtectionZone> protectionZones
    ) {
        this(CapitalTerrainProfileV4.CLASSIC_400, worldSeed, dimensionId,
                macroLayoutRootSha256, environmentContractRevision, environmentProfile,
                environmentSeamBlendBlocks, hydrologyClearanceBlocks, reliefClearanceBlocks,
                openBreakClearanceBlocks, capitals, protectionZones);
    }

    MandatoryCapitalRegionsV4(
            CapitalTerrainProfileV4 terrainProfile,
            long worldSeed,
            String dimensionId,
            String macroLayoutRootSha256,
            int environmentContractRevision,
            String environmentProfile,
            int environmentSeamBlendBlocks,
            int hydrologyClearanceBlocks,
            int reliefClearanceBlocks,
            int openBreakClearanceBlocks,
            List<CapitalRegion> capitals,
            List<ProtectionZone> protectionZones
    ) {
        this.terrainProfile = Objects.requireNonNull(terrainProfile, "terrain profile");
        this.worldSeed = worldSeed;
        this.dimensionId = requireIdentifier(dimensionId, "dimension ID");
        this.macroLayoutRootSha256 = requireSha256(macroLayoutRootSha256, "macro-layout root");
        // Each environment setting below has exactly one accepted value. Any other value fails
        // construction, so every instance carries these same settings.
        if (environmentContractRevision != 2) {
            throw new IllegalArgumentException(
                    "Mandatory plan has an unsupported environment-contract revision");
        }
        this.environmentContractRevision = environmentContractRevision;
        if (!"natural_seam_v2".equals(environmentProfile)) {
            throw new IllegalArgumentException("Mandatory plan has an unsupported environment profile");
        }
        this.environmentProfile = environmentProfile;
        if (environmentSeamBlendBlocks != 64) {
            throw new IllegalArgumentException(
                    "Mandatory plan must retain the short native-terrain seam blend");
        }
        this.environmentSeamBlendBlocks = environmentSeamBlendBlocks;
        // With all three clearances pinned to 0, the hydrology, relief and open-break queries
        // match only blocks inside a footprint.
        if (hydrologyClearanceBlocks != 0) {
            throw new IllegalArgumentException(
                    "Mandatory plan must retain the user-pinned hydrology clearance");
        }
        this.hydrologyClearanceBlocks = hydrologyClearanceBlocks;
        if (reliefClearanceBlocks != 0) {
            throw new IllegalArgumentException(
                    "Mandatory plan must retain the user-pinned relief clearance");
        }
        this.reliefClearanceBlocks = reliefClearanceBlocks;
        if (openBreakClearanceBlocks != 0) {
            throw new IllegalArgumentException(
                    "Mandatory plan must retain the user-pinned open-break clearance");
        }
        this.openBreakClearanceBlocks = openBreakClearanceBlocks;

        // Sorting by biome role orders capitals by the enum's declared order, so anchors() and
        // forEachCapital list PINE_FOREST first no matter how the caller ordered them.
        var sortedCapitals = new ArrayList<>(capitals);
        sortedCapitals.sort(Comparator.comparing(CapitalRegion::biomeRole));
        // Five capitals whose role set has five members covering every declared role means each
        // role appears exactly once.
        if (sortedCapitals.size() != REQUIRED_CAPITAL_COUNT
                || sortedCapitals.stream().map(CapitalRegion::biomeRole).collect(Collectors.toSet()).size()
                        != REQUIRED_CAPITAL_COUNT
                || !sortedCapitals.stream().map(CapitalRegion::biomeRole).collect(Collectors.toSet())
                        .equals(Set.copyOf(List.of(BiomeRole.values())))) {
            throw new IllegalArgumentException(
                    "Mandatory regional plan must contain exactly one capital per biome role"
            );
        }
        // The stored list is frozen before the profile check, and that check only reads the
        // capitals.
        this.capitals = List.copyOf(sortedCapitals);
        if (!terrainProfile.isClassic()) {
            sortedCapitals.forEach(capital -> requireProfileGeometry(terrainProfile, worldSeed, capital));
        }

        var sortedZones = new ArrayList<>(protectionZones);
        // Sorting zones by stable ID fixes the stored order independently of input order. This
        // matters for equals and for the encoding that is hashed at the end.
        sortedZones.sort(Comparator.comparing(ProtectionZone::stableCityId));
        if (sortedZones.isEmpty()) {
            throw new IllegalArgumentException("Mandatory plan has no protection zones");
        }
        // A non-empty, duplicate-free ID set makes requireProtectionZone's first match the only
        // match. It also rejects an ADDITIONAL zone that reuses a capital's ID.
        if (sortedZones.stream().map(ProtectionZone::stableCityId).collect(Collectors.toSet()).size()
                != sortedZones.size()) {
            throw new IllegalArgumentException("Mandatory plan has duplicate protection-zone IDs");
        }
        // Collectors.toMap throws IllegalStateException if two capitals share a stable ID.
        var regionsById = sortedCapitals.stream().collect(Collectors.toMap(
                CapitalRegion::stableId,
                region -> region
        ));
        var capitalZoneIds = sortedZones.stream()
                .filter(zone -> zone.kind() == ProtectionZoneKind.CAPITAL)
                .map(ProtectionZone::stableCityId)
                .collect(Collectors.toSet());
        // Every capital needs a CAPITAL zone with its own stable ID, and no CAPITAL zone may name
        // anything else. ADDITIONAL zones take no part in this match.
        if (!capitalZoneIds.equals(regionsById.keySet())) {
            throw new IllegalArgumentException(
                    "Protection zones must contain exactly one zone for each mandatory capital"
            );
        }
        // The set check above guarantees a region exists for each CAPITAL zone, so get() cannot
        // return null here.
        for (var zone : sortedZones) {
            if (zone.kind() == ProtectionZoneKind.CAPITAL
                    && !regionsById.get(zone.stableCityId()).availableRoom().contains(zone.footprint().bounds())) {
                throw new IllegalArgumentException(
                        "Mandatory-capital footprint leaves its real macro room"
                );
            }
        }
        this.protectionZones = List.copyOf(sortedZones);
        // Runs last because it hands this to the encoder, and by then every field is assigned.
        this.canonicalRootSha256 = computeCanonicalRootSha256();
    }

    public String schema() {
        return SCHEMA;
    }

    public CapitalTerrainProfileV4 terrainProfile() {
        return terrainProfile;
    }

    public int revision() {
        return REVISION;
    }

    public long worldSeed() {
        return worldSeed;
    }

    public String dimensionId() {
        return dimensionId;
    }

    public String macroLayoutRootSha256() {
        return macroLayoutRootSha256;
    }

    public int environmentContractRevision() {
        return environmentContractRevision;
    }

    public String environmentProfile() {
        return environmentProfile;
    }

    public int environmentSeamBlendBlocks() {
        return environmentSeamBlendBlocks;
    }

    public int hydrologyClearanceBlocks() {
        return hydrologyClearanceBlocks;
    }

    public int reliefClearanceBlocks() {
        return reliefClearanceBlocks;
    }

    public int openBreakClearanceBlocks() {
        return openBreakClearanceBlocks;
    }

    /**
     * Returns the common clearance shared by hydrology, relief and open breaks;
     * fails if the three clearances differ.
     */
    public int terrainEnvironmentClearanceBlocks() {
        // The constructor admits only zero for each clearance, so the three agree and the result
        // is 0.
        if (hydrologyClearanceBlocks != reliefClearanceBlocks
                || reliefClearanceBlocks != openBreakClearanceBlocks) {
            throw new IllegalStateException("Terrain-environment clearances diverged");
        }
        return hydrologyClearanceBlocks;
    }

    /**
     * Construction guarantees a PINE_FOREST capital, so requireCapital always finds one here.
     */
    public int worldSpawnX() {
        return requireCapital(BiomeRole.PINE_FOREST).spawnX();
    }

    public int worldSpawnZ() {
        return requireCapital(BiomeRole.PINE_FOREST).spawnZ();
    }

    /**
     * Immutable and ordered by biome role.
     */
    public List<CapitalRegion> anchors() {
        return capitals;
    }

    public List<ProtectionZone> protectionZones() {
        return protectionZones;
    }

    /**
     * Linear scan over the zones, which are sorted by ID. A null or unknown ID matches nothing and
     * ends in IllegalArgumentException.
     */
    public ProtectionZone requireProtectionZone(String stableCityId) {
        return protectionZones.stream()
                .filter(zone -> zone.stableCityId().equals(stableCityId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Mandatory regional plan has no protection zone for " + stableCityId
                ));
    }

    /**
     * Only ADDITIONAL zones are accepted, and null entries fail immediately. The existing zones
     * plus the additions pass through the full constructor, so duplicate IDs are rejected, zones
     * are resorted and the canonical hash is recomputed. This instance is unchanged.
     */
    public MandatoryCapitalRegionsV4 withAdditionalProtectionZones(
            List<ProtectionZone> additions
    ) {
        Objects.requireNonNull(additions, "additions");
        if (additions.stream().anyMatch(zone ->
                Objects.requireNonNull(zone, "additional protection zone").kind()
                        != ProtectionZoneKind.ADDITIONAL)) {
            throw new IllegalArgumentException("Only ADDITIONAL zones may be appended");
        }
        var combinedZones = new ArrayList<>(protectionZones);
        combinedZones.addAll(additions);
        return new MandatoryCapitalRegionsV4(
                terrainProfile,
                worldSeed,
                dimensionId,
                macroLayoutRootSha256,
                environmentContractRevision,
                environmentProfile,
                environmentSeamBlendBlocks,
                hydrologyClearanceBlocks,
                reliefClearanceBlocks,
                openBreakClearanceBlocks,
                capitals,
                combinedZones
        );
    }

    public CapitalRegion requireCapital(BiomeRole role) {
        return capital(role).orElseThrow(() ->
                new IllegalArgumentException("Mandatory regional plan has no capital for " + role));
    }

    /**
     * At most one capital per role exists, so the first match is the only match.
     */
    public Optional<CapitalRegion> capital(BiomeRole role) {
        Objects.requireNonNull(role, "role");
        return capitals.stream().filter(region -> region.biomeRole() == role).findFirst();
    }

    /**
     * True when any zone's footprint, capital or additional, holds the block.
     */
    public boolean reservesTerrainAt(int x, int z) {
        return protectionZones.stream().anyMatch(zone -> zone.footprint().contains(x, z));
    }

    public boolean excludesForeignStructuresAt(int x, int z) {
        return protectionZones.stream().anyMatch(zone -> zone.footprint().contains(x, z));
    }

    /**
     * With the clearance pinned to 0, this is true only on a footprint block.
     */
    public boolean excludesVanillaHydrologyAt(int x, int z) {
        return withinEnvironmentDistance(x, z, hydrologyClearanceBlocks);
    }

    public boolean excludesMountainReliefAt(int x, int z) {
        return withinEnvironmentDistance(x, z, reliefClearanceBlocks);
    }

    public boolean excludesOpenTerrainBreaksAt(int x, int z) {
        return withinEnvironmentDistance(x, z, openBreakClearanceBlocks);
    }

    /**
     * 1.0 within the clearance of any protection zone, 0.0 beyond the clearance
     * plus the seam blend, and a quintic smoothstep falloff in between.
     */
    public double terrainEnvironmentBlendWeightAt(int x, int z) {
        // Nearest distance over all zones' footprints. Zones are never empty, so the infinite
        // fallback does not reach the tests below.
        double distance = protectionZones.stream()
                .map(ProtectionZone::footprint)
                .mapToDouble(footprint -> footprint.minimumEuclideanDistance(x, z))
                .min()
                .orElse(Double.POSITIVE_INFINITY);
        // Throws IllegalStateException if the three clearances ever disagree.
        int terrainEnvironmentClearanceBlocks = terrainEnvironmentClearanceBlocks();
        if (distance <= terrainEnvironmentClearanceBlocks) return 1.0;
        if (distance >= terrainEnvironmentClearanceBlocks + (double) environmentSeamBlendBlocks) {
            return 0.0;
        }
        // With clearance 0 and a 64-block blend: distance 0 gives 1.0, distance 64 gives 0.0, and
        // distance 32 gives t 0.5, a smoothstep of 0.5, and a weight of 0.5. The quintic has zero
        // slope at both ends, so the weight meets 1.0 and 0.0 without a kink.
        double t = (distance - terrainEnvironmentClearanceBlocks) / environmentSeamBlendBlocks;
        return 1.0 - (t * t * t * (t * (t * 6.0 - 15.0) + 10.0));
    }

    private boolean withinEnvironmentDistance(int x, int z, int clearanceBlocks) {
        return protectionZones.stream()
                .anyMatch(zone -> zone.footprint().withinEuclideanDistance(x, z, clearanceBlocks));
    }

    /**
     * Visits capitals in biome-role order. A null consumer throws before any capital is visited.
     */
    public void forEachCapital(CapitalConsumer consumer) {
        capitals.forEach(Objects.requireNonNull(consumer, "consumer")::accept);
    }

    public String canonicalRootSha256() {
        return canonicalRootSha256;
    }

    private String computeCanonicalRootSha256() {
        byte[] encoded = MandatoryCapitalRegionsCodecV4.encode(this);
        try {
            // MessageDigest instances are not shared, so each call gets its own. Any conforming
            // JVM supplies SHA-256, and a missing one becomes an IllegalStateException.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(encoded));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", e);
        }
    }

    /**
     * Checks one capital against a non-classic profile: both reservations must be the square
     * centred on the anchor, the spawn must follow the profile's rule, and each gateway must match
     * the profile.
     */
    private static void requireProfileGeometry(
            CapitalTerrainProfileV4 profile,
            long worldSeed,
            CapitalRegion capital
    ) {
        // The square spans 2 × radius + 1 blocks a side. For example, radius 200 at centre (1000,
        // -500) gives bounds (800, -700) to (1200, -300).
        int radius = profile.planRadiusBlocks();
        var expectedBounds = new Bounds(
                Math.subtractExact(capital.centerX(), radius),
                Math.subtractExact(capital.centerZ(), radius),
                Math.addExact(capital.centerX(), radius),
                Math.addExact(capital.centerZ(), radius)
        );
        if (!capital.terrainReservation().equals(expectedBounds)
                || !capital.structureExclusion().equals(expectedBounds)) {
            throw new IllegalArgumentException(
                    "Capital reservation differs from its " + profile.id() + " terrain profile"
            );
        }
        // Only the pine-forest capital offsets its spawn, westward along X by the profile's
        // offset. Every other capital spawns at its anchor, and all spawn at the anchor's Z.
        int spawnX = capital.biomeRole() == BiomeRole.PINE_FOREST
                ? Math.subtractExact(capital.centerX(), profile.pineSpawnOffsetBlocks())
                : capital.centerX();
        if (capital.spawnX() != spawnX || capital.spawnZ() != capital.centerZ()) {
            throw new IllegalArgumentException(
                    "Capital spawn differs from its " + profile.id() + " terrain profile"
            );
        }
        // V6 profiles take gateways from a per-seed, per-role geometry, and each supplied gateway
        // must equal one in that list, including direction, bounds, ground height and width.
        if (profile.isV6()) {
            List<GatewayRequirement> expectedGateways =
                    CapitalTerrainGeometryV6.of(worldSeed, capital.biomeRole())
                            .gatewayRequirements(capital.centerX(), capital.centerZ(), capital.groundY());
            for (GatewayRequirement gateway : capital.gateways()) {
                if (!expectedGateways.contains(gateway)) {
                    throw new IllegalArgumentException(
                            "Capital " + gateway.direction() + " gateway differs from its "
                                    + profile.id() + " town outline"
                    );
                }
            }
            return;
        }
        int innerStartBlocks = profile.gatewayInnerStartBlocks();
        int outerReachBlocks = profile.gatewayOuterReachBlocks();
        // Six blocks either side of the centre line plus the centre itself give the 13-block width
        // that GatewayRequirement requires.
        int gatewayHalfWidthBlocks = 6;
        for (GatewayRequirement gateway : capital.gateways()) {
            // Each gateway is a 13-wide strip running outward from innerStart to outerReach blocks
            // from the anchor. For example, NORTH with inner start 10 and outer reach 40 at centre
            // (0, 0) gives bounds (-6, -40) to (6, -10).
            var expectedGatewayBounds = switch (gateway.direction()) {
                case NORTH -> new Bounds(
                        capital.centerX() - gatewayHalfWidthBlocks,
                        capital.centerZ() - outerReachBlocks,
                        capital.centerX() + gatewayHalfWidthBlocks,
                        capital.centerZ() - innerStartBlocks
                );
                case EAST -> new Bounds(
                        capital.centerX() + innerStartBlocks,
                        capital.centerZ() - gatewayHalfWidthBlocks,
                        capital.centerX() + outerReachBlocks,
                        capital.centerZ() + gatewayHalfWidthBlocks
                );
                case SOUTH -> new Bounds(
                        capital.centerX() - gatewayHalfWidthBlocks,
                        capital.centerZ() + innerStartBlocks,
                        capital.centerX() + gatewayHalfWidthBlocks,
                        capital.centerZ() + outerReachBlocks
                );
                case WEST -> new Bounds(
                        capital.centerX() - outerReachBlocks,
                        capital.centerZ() - gatewayHalfWidthBlocks,
                        capital.centerX() - innerStartBlocks,
                        capital.centerZ() + gatewayHalfWidthBlocks
                );
            };
            if (!gateway.bounds().equals(expectedGatewayBounds)) {
                throw new IllegalArgumentException(
                        "Capital " + gateway.direction()
                                + " gateway differs from its " + profile.id() + " terrain profile"
                );
            }
        }
    }

    /**
     * Returns the value unchanged after it passes; a null value throws NullPointerException with
     * the label as its message.
     */
    private static String requireIdentifier(String value, String label) {
        Objects.requireNonNull(value, label);
        if (!IDENTIFIER.matcher(value).matches()) {
            throw new IllegalArgumentException("Invalid " + label + ": " + value);
        }
        return value;
    }

    /**
     * The message names a capital, but zone IDs go through the same check.
     */
    private static String requireStableId(String stableId) {
        Objects.requireNonNull(stableId, "stableId");
        if (!STABLE_ID.matcher(stableId).matches()) {
            throw new IllegalArgumentException("Invalid capital stable ID: " + stableId);
        }
        return stableId;
    }

    /**
     * Requires lowercase hex only, so an uppercase digest is rejected rather than normalised.
     */
    private static String requireSha256(String value, String label) {
        Objects.requireNonNull(value, label);
        if (!SHA256.matcher(value).matches()) {
            throw new IllegalArgumentException("Invalid " + label + " SHA-256");
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // canonicalRootSha256 is left out because it is computed from the fields that are
        // compared. Lists compare in their stored order, which the constructor fixes by sorting.
        return o instanceof MandatoryCapitalRegionsV4 other
                && terrainProfile == other.terrainProfile
                && worldSeed == other.worldSeed
                && environmentContractRevision == other.environmentContractRevision
                && environmentSeamBlendBlocks == other.environmentSeamBlendBlocks
                && hydrologyClearanceBlocks == other.hydrologyClearanceBlocks
                && reliefClearanceBlocks == other.reliefClearanceBlocks
                && openBreakClearanceBlocks == other.openBreakClearanceBlocks
                && dimensionId.equals(other.dimensionId)
                && macroLayoutRootSha256.equals(other.macroLayoutRootSha256)
                && environmentProfile.equals(other.environmentProfile)
                && capitals.equals(other.capitals)
                && protectionZones.equals(other.protectionZones);
    }

    @Override
    public int hashCode() {
        // Hashes the same values that equals compares, except the terrain profile, so equal plans
        // still produce equal hashes.
        return Objects.hash(
                worldSeed, dimensionId, macroLayoutRootSha256,
                environmentContractRevision, environmentProfile,
                environmentSeamBlendBlocks, hydrologyClearanceBlocks,
                reliefClearanceBlocks, openBreakClearanceBlocks,
                capitals, protectionZones
        );
    }
}
