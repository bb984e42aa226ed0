/*
 * Binds the Pine capital's world center and construction plane to one persisted settlement layout,
 * and converts coordinates from the retained layout into world coordinates. The compact
 * constructor checks everything together and throws IllegalArgumentException on the first
 * mismatch. It checks that the four SHA-256 roots match the layout, that Pine's center chunk and
 * ground and surface heights match the given center, and that every role-indexed view is backed by
 * the layout's capital for that role. It also checks that exactly one gateway axis exists per
 * direction. RoleLayout repeats the center and axis checks for each role, and GatewayAxis enforces
 * the 13-block inner edge.
 */
package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.terrain.v4.CapitalTerrainProfileV4;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Exact Pine placement derived from the immutable V4 aggregate.
 */
public record PineCapitalLayoutV4(
        String regionalPlanRootSha256,
        String catalogRootSha256,
        String nativeAssetRootSha256,
        String cityPolicyRootSha256,
        int centerX,
        int centerZ,
        int groundY,
        CapitalSettlementLayout fullLayout,
        CapitalCity city,
        List<GatewayAxis> gatewayAxes,
        Coverage coverage,
        Map<DtcBiomeRole, RoleLayout> capitalLayoutsByRole
) {
    /**
     * Block offset of the road center inside the center chunk. The offset methods treat chunk * 16
     * + 7 as the retained layout's center.
     */
    public static final int RETAINED_LAYOUT_ROAD_CENTER = 7;
    public static final int NOMINAL_FRAME_CHUNKS = 25;

    public PineCapitalLayoutV4 {
        // Each root must be exactly 64 lowercase hex characters, so uppercase digests are
        // rejected.
        String regionalPlanRoot = requireSha256(regionalPlanRootSha256, "regional-plan root");
        String catalogRoot = requireSha256(catalogRootSha256, "catalog root");
        String nativeAssetRoot = requireSha256(nativeAssetRootSha256, "native-asset root");
        String cityPolicyRoot = requireSha256(cityPolicyRootSha256, "city-policy root");
        CapitalSettlementLayout layout = Objects.requireNonNull(fullLayout,
                "full capital settlement layout");
        CapitalCity pineCity = Objects.requireNonNull(city, "Pine capital city");
        // List.copyOf detaches the stored axes from the caller's list and rejects null elements.
        List<GatewayAxis> axes = List.copyOf(Objects.requireNonNull(gatewayAxes, "gateway axes"));
        Coverage coverageValue = Objects.requireNonNull(coverage,
                "V4 capital-layout coverage");
        Map<DtcBiomeRole, RoleLayout> roles = immutableRoleMap(capitalLayoutsByRole);
        // Takes the first Pine capital; a second capital with the same role is rejected further
        // down when capitals are indexed by role.
        CapitalCity pineFromLayout = layout.capitals().stream()
                .filter(capital -> capital.biomeRole() == DtcBiomeRole.PINE_FOREST)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Full V4 settlement layout omits the Pine capital"));
        // The structure-policy root is checked against the regional-plan root. floorDiv keeps
        // negative centers in the right chunk: centerX = -1 gives chunk -1, not 0. The surface
        // must sit exactly one block above groundY, and addExact throws ArithmeticException if
        // groundY is Integer.MAX_VALUE.
        if (!layout.catalogRootSha256().equals(catalogRoot)
                || !layout.nativeAssetRootSha256().equals(nativeAssetRoot)
                || !layout.cityPolicyRootSha256().equals(cityPolicyRoot)
                || !layout.structurePolicyRootSha256().equals(regionalPlanRoot)
                || !pineFromLayout.equals(pineCity)
                || pineCity.biomeRole() != DtcBiomeRole.PINE_FOREST
                || pineCity.centerChunkX() != Math.floorDiv(centerX, 16)
                || pineCity.centerChunkZ() != Math.floorDiv(centerZ, 16)
                || pineCity.cityGroundY() != groundY
                || pineCity.surfaceY() != Math.addExact(groundY, 1)) {
            throw new IllegalArgumentException(
                    "Pine city is not bound to its exact V4 center and construction plane");
        }
        // ALL_CAPITALS demands a view for every DtcBiomeRole constant; LEGACY_PINE_ONLY demands
        // Pine and nothing else. An extra or missing role fails the key-set comparison.
        EnumSet<DtcBiomeRole> expectedRoles = coverageValue
                == Coverage.ALL_CAPITALS
                ? EnumSet.allOf(DtcBiomeRole.class)
                : EnumSet.of(DtcBiomeRole.PINE_FOREST);
        if (!roles.keySet().equals(expectedRoles)) {
            throw new IllegalArgumentException(
                    "V4 capital role coverage differs from " + coverageValue);
        }
        // The top-level Pine fields must repeat the Pine role view exactly. The axis lists are
        // compared with List.equals, so order matters as well as content.
        RoleLayout pineRoleLayout = roles.get(DtcBiomeRole.PINE_FOREST);
        if (pineRoleLayout == null
                || pineRoleLayout.centerX() != centerX
                || pineRoleLayout.centerZ() != centerZ
                || pineRoleLayout.groundY() != groundY
                || !pineRoleLayout.city().equals(pineCity)
                || !pineRoleLayout.gatewayAxes().equals(axes)) {
            throw new IllegalArgumentException(
                    "Pine compatibility view differs from the role-indexed V4 layout");
        }
        // Indexes every persisted capital, including roles outside the coverage, so a duplicate
        // role is rejected under either coverage.
        Map<DtcBiomeRole, CapitalCity> capitalsByRole = new EnumMap<>(DtcBiomeRole.class);
        for (CapitalCity capital : layout.capitals()) {
            if (capitalsByRole.put(capital.biomeRole(), capital) != null) {
                throw new IllegalArgumentException(
                        "Persisted layout has a duplicate capital role");
            }
        }
        // A view whose role has no persisted capital compares its city against null and fails, as
        // does a view filed under a key other than its own role.
        for (Map.Entry<DtcBiomeRole, RoleLayout> entry : roles.entrySet()) {
            if (entry.getValue().role() != entry.getKey()
                    || !entry.getValue().city().equals(
                            capitalsByRole.get(entry.getKey()))) {
                throw new IllegalArgumentException(
                        "Role-indexed V4 view is not backed by the one persisted layout");
            }
        }
        // The required count is the number of Direction constants, not a literal 4.
        if (axes.size() != MandatoryCapitalRegionsV4.Direction.values().length) {
            throw new IllegalArgumentException(
                    "Pine V4 layout must expose four gateway axes");
        }
        EnumSet<MandatoryCapitalRegionsV4.Direction> seenDirections =
                EnumSet.noneOf(MandatoryCapitalRegionsV4.Direction.class);
        // Rejecting repeats while the size equals the number of directions means each direction
        // appears exactly once. Each axis must also share the city's groundY and keep the 13-block
        // width.
        for (GatewayAxis axis : axes) {
            Objects.requireNonNull(axis, "gateway axis");
            if (!seenDirections.add(axis.direction())
                    || axis.groundY() != groundY
                    || axis.usableWidthBlocks() != 13) {
                throw new IllegalArgumentException(
                        "Pine V4 gateway axes differ from the exact four-way 3-7-3 contract");
            }
        }
        // Only validated copies and normalized values are stored; the numeric center and groundY
        // stay as passed.
        regionalPlanRootSha256 = regionalPlanRoot;
        catalogRootSha256 = catalogRoot;
        nativeAssetRootSha256 = nativeAssetRoot;
        cityPolicyRootSha256 = cityPolicyRoot;
        gatewayAxes = axes;
        fullLayout = layout;
        city = pineCity;
        coverage = coverageValue;
        capitalLayoutsByRole = roles;
    }

    /**
     * Pine-only layout with {@link Coverage#LEGACY_PINE_ONLY} coverage.
     */
    public PineCapitalLayoutV4(
            String regionalPlanRootSha256, String catalogRootSha256,
            String nativeAssetRootSha256, String cityPolicyRootSha256,
            int centerX, int centerZ, int groundY,
            CapitalSettlementLayout fullLayout, CapitalCity city,
            List<GatewayAxis> gatewayAxes) {
        // Builds the single Pine view from the same arguments, so the Pine cross-checks in the
        // canonical constructor pass whenever the arguments are consistent with the layout.
        this(regionalPlanRootSha256, catalogRootSha256, nativeAssetRootSha256,
                cityPolicyRootSha256, centerX, centerZ, groundY, fullLayout,
                city, gatewayAxes, Coverage.LEGACY_PINE_ONLY,
                Map.of(DtcBiomeRole.PINE_FOREST, new RoleLayout(
                        DtcBiomeRole.PINE_FOREST, centerX, centerZ, groundY,
                        city, gatewayAxes)));
    }

    /**
     * Reads the frame size from the terrain profile instead of NOMINAL_FRAME_CHUNKS.
     */
    public static int nominalFrameChunks(CapitalTerrainProfileV4 terrainProfile) {
        return Objects.requireNonNull(terrainProfile, "terrain profile")
                .nominalLayoutFrameChunks();
    }

    /**
     * Under LEGACY_PINE_ONLY, any non-Pine role throws IllegalStateException instead of returning
     * null.
     */
    public RoleLayout requireRole(DtcBiomeRole role) {
        RoleLayout layout = capitalLayoutsByRole.get(
                Objects.requireNonNull(role, "capital role"));
        if (layout == null) {
            throw new IllegalStateException(
                    "V4 layout detail is unavailable for " + role + " under "
                            + coverage);
        }
        return layout;
    }

    /** Offset from the retained layout's road center (7,7) to V4 world coordinates. */
    public int layoutOffsetX() {
        // Because centerX mod 16 lies in 0..15, the offset ranges from -7 to 8. For example,
        // centerX = 100 gives chunk 6, and 6 * 16 + 7 = 103, so the offset is -3.
        return Math.subtractExact(centerX, Math.addExact(
                Math.multiplyExact(city.centerChunkX(), 16),
                RETAINED_LAYOUT_ROAD_CENTER));
    }

    /**
     * Same computation on Z, using centerZ and the center chunk's Z.
     */
    public int layoutOffsetZ() {
        return Math.subtractExact(centerZ, Math.addExact(
                Math.multiplyExact(city.centerChunkZ(), 16),
                RETAINED_LAYOUT_ROAD_CENTER));
    }

    /**
     * With the offset of -3 above, the retained road center 103 maps to world X 100, the exact V4
     * center.
     */
    public int worldXForRetainedLayout(int layoutX) {
        return Math.addExact(layoutX, layoutOffsetX());
    }

    /**
     * Adds the Z offset; addExact throws rather than wrapping near the int limits.
     */
    public int worldZForRetainedLayout(int layoutZ) {
        return Math.addExact(layoutZ, layoutOffsetZ());
    }

    private static String requireSha256(String value, String label) {
        Objects.requireNonNull(value, label);
        // String.matches must cover the whole value, so a longer string containing 64 hex digits
        // is rejected.
        if (!value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(label + " is not SHA-256");
        }
        return value;
    }

    private static Map<DtcBiomeRole, RoleLayout> immutableRoleMap(
            Map<DtcBiomeRole, RoleLayout> roleLayouts) {
        // Null keys or values throw NullPointerException, and a role repeated during the copy
        // throws IllegalArgumentException.
        Objects.requireNonNull(roleLayouts, "capital layouts by role");
        EnumMap<DtcBiomeRole, RoleLayout> copy =
                new EnumMap<>(DtcBiomeRole.class);
        roleLayouts.forEach((role, layout) -> {
            Objects.requireNonNull(role, "capital role");
            Objects.requireNonNull(layout, "capital role layout");
            if (copy.put(role, layout) != null) {
                throw new IllegalArgumentException(
                        "Duplicate V4 capital role " + role);
            }
        });
        // Returns a read-only view of a private EnumMap, so later changes to the argument cannot
        // reach the record. Iteration follows enum declaration order.
        return Collections.unmodifiableMap(copy);
    }

    /** One persisted aggregate contributes exactly this role-indexed coverage. */
    public enum Coverage {
        /**
         * Key set is exactly {PINE_FOREST}.
         */
        LEGACY_PINE_ONLY,
        /**
         * Key set is every DtcBiomeRole constant.
         */
        ALL_CAPITALS
    }

    /** Immutable role-specific view only; the single persisted aggregate remains canonical. */
    public record RoleLayout(DtcBiomeRole role, int centerX, int centerZ,
                             int groundY, CapitalCity city,
                             List<GatewayAxis> gatewayAxes) {
        /**
         * Checks the center chunk, the ground and surface heights, and one axis per direction, as
         * the outer record does for Pine. Only the outer constructor confirms that the city
         * matches the persisted layout.
         */
        public RoleLayout {
            Objects.requireNonNull(role, "capital role");
            CapitalCity roleCity = Objects.requireNonNull(city, "capital city");
            List<GatewayAxis> axes = List.copyOf(Objects
                    .requireNonNull(gatewayAxes, "gateway axes"));
            // Same floorDiv and surface-height rules as the outer record, applied to this role's
            // city; the axis count must equal the number of directions.
            if (roleCity.biomeRole() != role
                    || roleCity.centerChunkX()
                    != Math.floorDiv(centerX, 16)
                    || roleCity.centerChunkZ()
                    != Math.floorDiv(centerZ, 16)
                    || roleCity.cityGroundY() != groundY
                    || roleCity.surfaceY()
                    != Math.addExact(groundY, 1)
                    || axes.size()
                    != MandatoryCapitalRegionsV4.Direction.values().length) {
                throw new IllegalArgumentException(
                        "Role layout differs from its exact center or construction plane");
            }
            EnumSet<MandatoryCapitalRegionsV4.Direction> seen =
                    EnumSet.noneOf(MandatoryCapitalRegionsV4.Direction.class);
            for (GatewayAxis axis : axes) {
                // A repeated direction or an axis on another groundY is rejected; width is left to
                // GatewayAxis's own constructor.
                if (!seen.add(axis.direction())
                        || axis.groundY() != groundY) {
                    throw new IllegalArgumentException(
                            "Role layout does not contain four exact gateway axes");
                }
            }
            city = roleCity;
            gatewayAxes = axes;
        }

        /**
         * Same offset formula as the outer record, but using this role's center and city.
         */
        public int layoutOffsetX() {
            return Math.subtractExact(centerX, Math.addExact(
                    Math.multiplyExact(city.centerChunkX(), 16),
                    RETAINED_LAYOUT_ROAD_CENTER));
        }

        public int layoutOffsetZ() {
            return Math.subtractExact(centerZ, Math.addExact(
                    Math.multiplyExact(city.centerChunkZ(), 16),
                    RETAINED_LAYOUT_ROAD_CENTER));
        }

        public int worldXForRetainedLayout(int layoutX) {
            return Math.addExact(layoutX, layoutOffsetX());
        }

        public int worldZForRetainedLayout(int layoutZ) {
            return Math.addExact(layoutZ, layoutOffsetZ());
        }
    }

    /** The one broad reservation for one gateway and an immutable local street segment. */
    public record GatewayAxis(
            MandatoryCapitalRegionsV4.Direction direction,
            MandatoryCapitalRegionsV4.Bounds axisBounds,
            MandatoryCapitalRegionsV4.Bounds innerEdge,
            MandatoryCapitalRegionsV4.Bounds gatewayReservation,
            int groundY,
            int usableWidthBlocks,
            List<CityChunk> localStreetChunks) {

        /**
         * Fails fast on null parts before any bounds comparison.
         */
        public GatewayAxis {
            Objects.requireNonNull(direction, "gateway direction");
            Objects.requireNonNull(axisBounds, "gateway axis bounds");
            Objects.requireNonNull(innerEdge, "gateway inner edge");
            Objects.requireNonNull(gatewayReservation, "gateway reservation");
            List<CityChunk> chunks = List.copyOf(Objects
                    .requireNonNull(localStreetChunks, "gateway street chunks"));
            // At least one street chunk is required, and the inner edge must lie within the
            // gateway reservation according to Bounds.contains.
            if (usableWidthBlocks != 13 || chunks.isEmpty()
                    || !gatewayReservation.contains(innerEdge)) {
                throw new IllegalArgumentException("Gateway axis is incomplete");
            }
            boolean contractPreserved = false;
            // North and south edges must be one block high and 13 wide, while east and west edges
            // are the transpose. Any other shape breaks the 3-7-3 cross-section.
            switch (direction) {
                case NORTH, SOUTH ->
                        contractPreserved = innerEdge.height() == 1
                        && innerEdge.width() == usableWidthBlocks;
                case EAST, WEST ->
                        contractPreserved = innerEdge.width() == 1
                        && innerEdge.height() == usableWidthBlocks;
            }
            if (!contractPreserved) {
                throw new IllegalArgumentException(
                        "Gateway inner edge is not the exact 13-block cross-section");
            }
            // Stores the copied list, so the caller cannot alter the street segment afterwards.
            localStreetChunks = chunks;
        }

        /**
         * Each call builds a new unordered set; repeated chunks in the list collapse to one entry.
         */
        public Set<CityChunk> localStreetChunkSet() {
            return Set.copyOf(localStreetChunks);
        }
    }
}
