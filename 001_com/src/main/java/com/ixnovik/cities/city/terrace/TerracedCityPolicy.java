/*
 * Turns a policy document given as raw bytes into an immutable record of size-class ranges,
 * terrain limits and main and secondary road limits, tagged with the SHA-256 hex digest of those
 * same bytes. decode checks the byte budget, requires each JSON object to carry exactly its
 * expected key set, and picks the v1 or v2 road key set from the schema string. The nested records
 * check their own ranges in compact constructors, and RoadLimits hands its checks to
 * CorridorLimits, so a bad value stops decoding with an exception. A v1 document yields roads with
 * fill disabled, while a v2 document must supply enabled finite fill limits.
 */
package com.ixnovik.cities.city.terrace;

import com.ixnovik.cities.city.corridor.CorridorLimits;
import com.ixnovik.cities.city.corridor.RoadFillLimits;
import com.ixnovik.cities.city.model.CitySizeClass;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

public record TerracedCityPolicy(
        String profileId,
        Map<CitySizeClass, TerracedCityPolicy.SizeRange> sizeClasses,
        TerracedCityPolicy.TerrainLimits terrain,
        TerracedCityPolicy.RoadLimits mainRoad,
        TerracedCityPolicy.RoadLimits secondaryRoad,
        String rootSha256) {
    /**
     * The two accepted schema strings: v1 road objects have no finite_fill key, and v2 road
     * objects must have one.
     */
    public static final String SCHEMA = "dtc-cities-terraced-policy-v1";
    public static final String SCHEMA_V2 = "dtc-cities-terraced-policy-v2";
    /**
     * Input size limit in bytes, checked before any parsing: 65,536 bytes is accepted and 65,537
     * is rejected.
     */
    public static final int MAX_BYTES = 65_536;

    /**
     * Exact key sets used by exact: a missing or extra key at that level fails decoding. The
     * schema key is listed here, so both versions share one root shape.
     */
    private static final Set<String> ROOT_FIELDS = Set.of("schema", "profile_id",
            "size_classes", "terrain", "main_road", "secondary_road");
    private static final Set<String> SIZE_FIELDS = Set.of("min_chunks", "max_chunks",
            "minimum_catalog_buildings", "frequency_weight");
    private static final Set<String> TERRAIN_FIELDS = Set.of("survey_halo_blocks",
            "transition_blocks", "max_cut_depth", "max_fill_depth",
            "preferred_wall_height", "max_wall_height", "terrace_setback_min",
            "terrace_setback_max", "long_wall_break_min", "long_wall_break_max");
    private static final Set<String> ROAD_FIELDS = Set.of("road_width", "sidewalk_width",
            "clearance", "foundation_depth", "bridge_deck_thickness", "max_grade_reciprocal",
            "max_grade_change", "min_curve_radius", "max_curve_change", "max_sample_gap",
            "max_open_cut_depth", "max_open_cut_length", "max_local_fill_depth",
            "min_tunnel_cover", "tunnel_side_mass", "min_tunnel_length",
            "max_tunnel_length", "max_portal_cut_depth", "max_portal_length",
            "max_unsupported_bridge_span", "min_bridge_drop", "water_freeboard");
    /**
     * The v1 road keys plus finite_fill, used only when the schema string is v2.
     */
    private static final Set<String> ROAD_FIELDS_V2 = Set.of("road_width", "sidewalk_width",
            "clearance", "foundation_depth", "bridge_deck_thickness", "max_grade_reciprocal",
            "max_grade_change", "min_curve_radius", "max_curve_change", "max_sample_gap",
            "max_open_cut_depth", "max_open_cut_length", "max_local_fill_depth",
            "min_tunnel_cover", "tunnel_side_mass", "min_tunnel_length",
            "max_tunnel_length", "max_portal_cut_depth", "max_portal_length",
            "max_unsupported_bridge_span", "min_bridge_drop", "water_freeboard",
            "finite_fill");
    private static final Set<String> FILL_FIELDS = Set.of("max_depth", "section_span_blocks",
            "max_section_area", "max_section_volume", "max_total_volume", "max_exposed_height");

    /**
     * The profile id must be b7_cities: followed by lowercase letters, digits, underscore, dot,
     * slash or hyphen. The hash must be 64 lowercase hex characters. Because the keys are enum
     * constants, requiring one entry per constant means every size class is present. Map.copyOf
     * then makes the map unmodifiable and throws on a null key or value.
     */
    public TerracedCityPolicy {
        if (profileId == null || !profileId.matches("b7_cities:[a-z0-9_./-]+")
                || sizeClasses == null
                || sizeClasses.size() != CitySizeClass.values().length
                || terrain == null || mainRoad == null || secondaryRoad == null
                || rootSha256 == null || !rootSha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Incomplete terraced-city policy");
        }
        sizeClasses = Map.copyOf(sizeClasses);
    }

    public static TerracedCityPolicy decode(byte[] bytes) {
        // An empty, null or oversized input is rejected before a string is built from it.
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_BYTES) {
            throw new IllegalArgumentException("Terraced policy byte budget exceeded");
        }
        // The bytes are read as UTF-8. A top-level value that is not a JSON object fails in
        // getAsJsonObject.
        JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8))
                .getAsJsonObject();
        // The key set is checked before schema is read, so the get below cannot return null.
        exact(root, ROOT_FIELDS, "root");
        // This flag decides both the road key set and whether finite fill is read.
        boolean v2 = switch (root.get("schema").getAsString()) {
            case SCHEMA -> false;
            case SCHEMA_V2 -> true;
            default -> throw new IllegalArgumentException("Wrong policy schema");
        };
        JsonObject sizesJson = root.getAsJsonObject("size_classes");
        // The loop below looks up each enum constant by name. A constant outside these five names
        // would find no object, and exact would reject it.
        if (sizesJson == null || !sizesJson.keySet().equals(Set.of("OUTPOST", "SETTLEMENT",
                "SMALL_TOWN", "CITY", "CAPITAL"))) {
            throw new IllegalArgumentException("Incomplete size-class policy");
        }
        Map<CitySizeClass, SizeRange> sizes = new EnumMap<>(CitySizeClass.class);
        for (CitySizeClass size : CitySizeClass.values()) {
            JsonObject value = sizesJson.getAsJsonObject(size.name());
            exact(value, SIZE_FIELDS, size.name());
            // SizeRange checks its own ranges, so a bad class stops decoding here.
            sizes.put(size, new SizeRange(integer(value, "min_chunks"),
                    integer(value, "max_chunks"), integer(value, "minimum_catalog_buildings"),
                    integer(value, "frequency_weight")));
        }
        JsonObject terrain = root.getAsJsonObject("terrain");
        exact(terrain, TERRAIN_FIELDS, "terrain");
        // Arguments must follow the order of the TerrainLimits components. Swapping two reads
        // would still compile but store values in the wrong fields.
        TerrainLimits terrainLimits = new TerrainLimits(integer(terrain, "survey_halo_blocks"),
                integer(terrain, "transition_blocks"), integer(terrain, "max_cut_depth"),
                integer(terrain, "max_fill_depth"),
                integer(terrain, "preferred_wall_height"),
                integer(terrain, "max_wall_height"),
                integer(terrain, "terrace_setback_min"),
                integer(terrain, "terrace_setback_max"),
                integer(terrain, "long_wall_break_min"),
                integer(terrain, "long_wall_break_max"));
        // The hash covers the original bytes, not the parsed tree, so a change only in whitespace
        // or key order still gives a different rootSha256.
        return new TerracedCityPolicy(root.get("profile_id").getAsString(), sizes,
                terrainLimits,
                road(root.getAsJsonObject("main_road"), v2),
                road(root.getAsJsonObject("secondary_road"), v2),
                sha256(bytes));
    }

    private static RoadLimits road(JsonObject value, boolean v2) {
        exact(value, v2 ? ROAD_FIELDS_V2 : ROAD_FIELDS, "road");
        // Fields read with integer reject fractions such as 4.5, while fields read with decimal
        // accept them. The v1 path gets disabled fill limits.
        return new RoadLimits(integer(value, "road_width"), integer(value, "sidewalk_width"),
                integer(value, "clearance"), integer(value, "foundation_depth"),
                integer(value, "bridge_deck_thickness"),
                integer(value, "max_grade_reciprocal"),
                decimal(value, "max_grade_change"),
                decimal(value, "min_curve_radius"),
                decimal(value, "max_curve_change"),
                decimal(value, "max_sample_gap"),
                integer(value, "max_open_cut_depth"),
                decimal(value, "max_open_cut_length"),
                integer(value, "max_local_fill_depth"),
                integer(value, "min_tunnel_cover"),
                integer(value, "tunnel_side_mass"),
                decimal(value, "min_tunnel_length"),
                decimal(value, "max_tunnel_length"),
                integer(value, "max_portal_cut_depth"),
                decimal(value, "max_portal_length"),
                decimal(value, "max_unsupported_bridge_span"),
                integer(value, "min_bridge_drop"),
                integer(value, "water_freeboard"),
                v2 ? fill(value.getAsJsonObject("finite_fill")) : RoadFillLimits.disabled());
    }

    private static RoadFillLimits fill(JsonObject value) {
        exact(value, FILL_FIELDS, "finite_fill");
        RoadFillLimits limits = new RoadFillLimits(
                integer(value, "max_depth"),
                integer(value, "section_span_blocks"),
                integer(value, "max_section_area"),
                integer(value, "max_section_volume"),
                integer(value, "max_total_volume"),
                integer(value, "max_exposed_height"));
        // A v2 document cannot switch fill off: fill limits that report themselves disabled are
        // rejected.
        if (!limits.enabled()) throw new IllegalArgumentException("V2 finite fill must be enabled");
        return limits;
    }

    /**
     * Accepted chunk counts run from 5 to 41 with min not above max. For example 5..41 passes,
     * while 4..10 and 10..42 fail. At least two catalog buildings and a weight of at least 1 are
     * also required.
     */
    public record SizeRange(int minChunks, int maxChunks, int minimumCatalogBuildings,
            int frequencyWeight) {
        public SizeRange {
            if (minChunks < 5 || maxChunks < minChunks || maxChunks > 41
                    || minimumCatalogBuildings < 2 || frequencyWeight < 1) {
                throw new IllegalArgumentException("Invalid size class");
            }
        }
    }

    public record TerrainLimits(int surveyHaloBlocks, int transitionBlocks, int maxCutDepth,
            int maxFillDepth, int preferredWallHeight, int maxWallHeight,
            int terraceSetbackMin, int terraceSetbackMax, int longWallBreakMin,
            int longWallBreakMax) {
        /**
         * The halo must be 16 to 128 blocks, with the transition between 8 and the halo. Wall
         * heights run from 1 up to 32, with max at least preferred. Setbacks start at 3 and break
         * lengths at 16, each with max at least min.
         */
        public TerrainLimits {
            if (surveyHaloBlocks < 16 || surveyHaloBlocks > 128
                    || transitionBlocks < 8 || transitionBlocks > surveyHaloBlocks
                    || maxCutDepth < 0 || maxFillDepth < 0
                    || preferredWallHeight < 1 || maxWallHeight < preferredWallHeight
                    || maxWallHeight > 32 || terraceSetbackMin < 3
                    || terraceSetbackMax < terraceSetbackMin || longWallBreakMin < 16
                    || longWallBreakMax < longWallBreakMin) {
                throw new IllegalArgumentException("Invalid terrain limits");
            }
        }
    }

    public record RoadLimits(int roadWidth, int sidewalkWidth, int clearance,
            int foundationDepth, int bridgeDeckThickness, int maxGradeReciprocal,
            double maxGradeChange, double minCurveRadius, double maxCurveChange,
            double maxSampleGap, int maxOpenCutDepth, double maxOpenCutLength,
            int maxLocalFillDepth, int minTunnelCover, int tunnelSideMass,
            double minTunnelLength, double maxTunnelLength, int maxPortalCutDepth,
            double maxPortalLength, double maxUnsupportedBridgeSpan, int minBridgeDrop,
            int waterFreeboard, RoadFillLimits fillLimits) {
        /**
         * The grade is passed as 1.0 / maxGradeReciprocal, so a reciprocal of 20 gives 0.05. The
         * fixed values 16, 4096, 80_000 and 1_000_000 match corridorLimits, so this check covers
         * the same limits, and only the last two values differ from a real call.
         */
        public RoadLimits {
            // Built only so that CorridorLimits validates the values.
            new CorridorLimits(roadWidth, sidewalkWidth, clearance, foundationDepth,
                    bridgeDeckThickness, 1.0 / maxGradeReciprocal, maxGradeChange,
                    minCurveRadius, maxCurveChange, maxSampleGap, maxOpenCutDepth,
                    maxOpenCutLength, maxLocalFillDepth, fillLimits,
                    minTunnelCover, tunnelSideMass, minTunnelLength, maxTunnelLength,
                    maxPortalCutDepth, maxPortalLength, maxUnsupportedBridgeSpan,
                    minBridgeDrop, waterFreeboard, 16, 4096, 80_000, 1_000_000, 0, 1);
        }

        /**
         * Builds limits with fill disabled, the same shape a v1 document produces.
         */
        public RoadLimits(int roadWidth, int sidewalkWidth, int clearance,
                int foundationDepth, int bridgeDeckThickness, int maxGradeReciprocal,
                double maxGradeChange, double minCurveRadius, double maxCurveChange,
                double maxSampleGap, int maxOpenCutDepth, double maxOpenCutLength,
                int maxLocalFillDepth, int minTunnelCover, int tunnelSideMass,
                double minTunnelLength, double maxTunnelLength, int maxPortalCutDepth,
                double maxPortalLength, double maxUnsupportedBridgeSpan,
                int minBridgeDrop, int waterFreeboard) {
            this(roadWidth, sidewalkWidth, clearance, foundationDepth,
                    bridgeDeckThickness, maxGradeReciprocal, maxGradeChange,
                    minCurveRadius, maxCurveChange, maxSampleGap, maxOpenCutDepth,
                    maxOpenCutLength, maxLocalFillDepth, minTunnelCover, tunnelSideMass,
                    minTunnelLength, maxTunnelLength, maxPortalCutDepth, maxPortalLength,
                    maxUnsupportedBridgeSpan, minBridgeDrop, waterFreeboard,
                    RoadFillLimits.disabled());
        }

        /**
         * Builds a fresh CorridorLimits on each call from the stored fields and the caller's two
         * trailing values. Bad trailing values surface here, not at decode time.
         */
        public CorridorLimits corridorLimits(int trailingContextChunks,
                int trailingRequiredStructures) {
            return new CorridorLimits(roadWidth, sidewalkWidth, clearance,
                    foundationDepth, bridgeDeckThickness, 1.0 / maxGradeReciprocal,
                    maxGradeChange, minCurveRadius, maxCurveChange, maxSampleGap,
                    maxOpenCutDepth, maxOpenCutLength, maxLocalFillDepth, fillLimits,
                    minTunnelCover, tunnelSideMass, minTunnelLength, maxTunnelLength,
                    maxPortalCutDepth, maxPortalLength, maxUnsupportedBridgeSpan,
                    minBridgeDrop, waterFreeboard, 16, 4096, 80_000, 1_000_000,
                    trailingContextChunks, trailingRequiredStructures);
        }

        /**
         * With fill enabled the result is one more than the fill depth, so maxDepth 6 gives 7.
         * addExact throws instead of wrapping past Integer.MAX_VALUE. With fill disabled it is
         * maxLocalFillDepth.
         */
        public int maximumSurfaceFillDepth() {
            return fillLimits.enabled()
                    ? Math.addExact(fillLimits.maxDepth(), 1)
                    : maxLocalFillDepth;
        }
    }

    private static void exact(JsonObject value, Set<String> fields, String level) {
        // Key comparison is by set equality, so key order does not matter. A null object, from an
        // absent key, fails the same way as a wrong key set.
        if (value == null || !value.keySet().equals(fields)) {
            throw new IllegalArgumentException("Unexpected fields at " + level);
        }
    }

    private static int integer(JsonObject value, String name) {
        var element = value.get(name);
        // Only JSON numbers pass, so a quoted "5" is rejected.
        if (element == null || !element.isJsonPrimitive()
                || !element.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Missing integer " + name);
        }
        try {
            // Reading through BigDecimal keeps values exact: 5.0 becomes 5, while 5.5 or
            // 3000000000 throws ArithmeticException, which is rethrown as
            // IllegalArgumentException.
            return element.getAsBigDecimal().intValueExact();
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("Non-integer " + name, e);
        }
    }

    private static double decimal(JsonObject value, String name) {
        var element = value.get(name);
        if (element == null || !element.isJsonPrimitive()
                || !element.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Missing decimal " + name);
        }
        // A number too large for a double, such as 1e400, becomes Infinity and is rejected on the
        // next line.
        double result = element.getAsDouble();
        if (!Double.isFinite(result)) throw new IllegalArgumentException("Nonfinite " + name);
        return result;
    }

    private static String sha256(byte[] bytes) {
        try {
            // The result is lowercase hex, 64 characters for a 32-byte digest, which is the form
            // the record constructor requires. Every Java platform must provide SHA-256, so the
            // catch only wraps the checked exception.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
