/*
 * Declares the server-side natural-city settings as a NeoForge config spec and turns their current
 * values into a NaturalCityPolicy. The static initializer builds SPEC once, nesting biome-role
 * switches and size settings inside a natural_cities section, and keeps one handle per value.
 * policy() reads every handle at call time and raises the capital spacing through capitalSpacing
 * when the fresh-world terrain profile is V6. It then hands the numbers to validatedPolicy, which
 * packs the biome flags into an EnumSet and the per-size weights and radii into maps.
 */
package com.ixnovik.cities.natural.config;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.terrain.v4.CapitalTerrainProfileV4;
import com.ixnovik.cities.natural.model.NaturalCitySize;
import com.ixnovik.cities.natural.planning.NaturalCityPolicy;

import java.util.EnumSet;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class NaturalCityServerConfig {
    /**
     * Built once in the static initializer; policy() reads through the handles below, so this spec
     * must be registered and loaded before it is called.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Handles into SPEC, each assigned once in the static block and read fresh by policy(), so a
     * policy reflects whatever values are loaded at that moment.
     */
    private static final ModConfigSpec.IntValue CELL_SIZE_BLOCKS;
    private static final ModConfigSpec.IntValue MINIMUM_CITY_SPACING_BLOCKS;
    private static final ModConfigSpec.IntValue MINIMUM_CAPITAL_SPACING_BLOCKS;
    private static final ModConfigSpec.IntValue MAXIMUM_CANDIDATE_CELLS_PER_QUERY;
    private static final ModConfigSpec.IntValue MAXIMUM_RESULTS_PER_QUERY;
    private static final ModConfigSpec.BooleanValue ALLOW_PINE_FOREST;
    private static final ModConfigSpec.BooleanValue ALLOW_BURNT_FOREST;
    private static final ModConfigSpec.BooleanValue ALLOW_DESERT;
    private static final ModConfigSpec.BooleanValue ALLOW_SNOW;
    private static final ModConfigSpec.BooleanValue ALLOW_RADIOACTIVE_WASTELAND;
    private static final ModConfigSpec.IntValue SMALL_WEIGHT;
    private static final ModConfigSpec.IntValue MEDIUM_WEIGHT;
    private static final ModConfigSpec.IntValue LARGE_WEIGHT;
    private static final ModConfigSpec.IntValue SMALL_RADIUS_BLOCKS;
    private static final ModConfigSpec.IntValue MEDIUM_RADIUS_BLOCKS;
    private static final ModConfigSpec.IntValue LARGE_RADIUS_BLOCKS;

    static final int DEFAULT_CELL_SIZE_BLOCKS = 1_280;
    static final int DEFAULT_MINIMUM_CITY_SPACING_BLOCKS = 960;
    static final int DEFAULT_MINIMUM_CAPITAL_SPACING_BLOCKS = 1_024;
    /**
     * Floor that capitalSpacing uses in place of the configured capital spacing when the
     * fresh-world profile is V6 and the configured value is lower.
     */
    static final int V6_MINIMUM_CAPITAL_SPACING_BLOCKS = 1_200;

    static {
        final ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.comment(
                "Natural-city values are read once for a new world and pinned in that world's data.",
                "Changing this file never silently replans an existing world.");
        // Opens the natural_cities section; both inner sections are pushed and popped inside it,
        // so the nesting is balanced again by the time build runs.
        builder.push("natural_cities");
        CELL_SIZE_BLOCKS = builder.comment(
                        "Width of one deterministic density cell in blocks.")
                .defineInRange("cell_size_blocks", DEFAULT_CELL_SIZE_BLOCKS, 1, 1_048_576);
        MINIMUM_CITY_SPACING_BLOCKS = builder.comment(
                        "Minimum center-to-center distance between accepted natural cities.")
                .defineInRange(
                        "minimum_city_spacing_blocks",
                        DEFAULT_MINIMUM_CITY_SPACING_BLOCKS,
                        1,
                        1_048_576);
        MINIMUM_CAPITAL_SPACING_BLOCKS = builder.comment(
                        "Minimum center-to-center distance from each persisted capital anchor.")
                .defineInRange(
                        "minimum_capital_spacing_blocks",
                        DEFAULT_MINIMUM_CAPITAL_SPACING_BLOCKS,
                        1,
                        1_048_576);
        // Both query caps use literal defaults rather than named constants; candidate cells accept
        // 1 to 1,048,576 and results 1 to 65,536, bounds inclusive.
        MAXIMUM_CANDIDATE_CELLS_PER_QUERY = builder.comment(
                        "Hard fail-closed work cap for one natural-city query.")
                .defineInRange(
                        "maximum_candidate_cells_per_query",
                        65_536,
                        1,
                        1_048_576);
        MAXIMUM_RESULTS_PER_QUERY = builder.comment(
                        "Hard fail-closed result cap for one natural-city query.")
                .defineInRange(
                        "maximum_results_per_query",
                        4_096,
                        1,
                        65_536);
        // Every role flag defaults to true, so all five biome roles are allowed until a server
        // turns one off; validatedPolicy maps each flag to its DtcBiomeRole.
        builder.push("allowed_biome_roles");
        ALLOW_PINE_FOREST = builder.define("pine_forest", true);
        ALLOW_BURNT_FOREST = builder.define("burnt_forest", true);
        ALLOW_DESERT = builder.define("desert", true);
        ALLOW_SNOW = builder.define("snow", true);
        ALLOW_RADIOACTIVE_WASTELAND = builder.define("radioactive_wasteland", true);
        builder.pop();
        builder.push("size_distribution");
        // Weights accept 0, so a size can carry no weight at all; the defaults 60, 30 and 10 sum
        // to 100.
        SMALL_WEIGHT = builder.defineInRange(
                "small_weight",
                60,
                0,
                10_000);
        MEDIUM_WEIGHT = builder.defineInRange(
                "medium_weight",
                30,
                0,
                10_000);
        LARGE_WEIGHT = builder.defineInRange(
                "large_weight",
                10,
                0,
                10_000);
        // Radii must be at least one block; the defaults grow from 192 for small to 256 and then
        // 384 blocks.
        SMALL_RADIUS_BLOCKS = builder.defineInRange(
                "small_radius_blocks",
                192,
                1,
                1_048_576);
        MEDIUM_RADIUS_BLOCKS = builder.defineInRange(
                "medium_radius_blocks",
                256,
                1,
                1_048_576);
        LARGE_RADIUS_BLOCKS = builder.defineInRange(
                "large_radius_blocks",
                384,
                1,
                1_048_576);
        // The first pop closes size_distribution and the second closes natural_cities, returning
        // the builder to its root.
        builder.pop();
        builder.pop();
        SPEC = builder.build();
    }

    private NaturalCityServerConfig() {
    }

    /**
     * Every setting is read on each call; only the capital spacing is changed on the way, through
     * capitalSpacing.
     */
    public static NaturalCityPolicy policy() {
        return validatedPolicy(
                CELL_SIZE_BLOCKS.getAsInt(),
                MINIMUM_CITY_SPACING_BLOCKS.getAsInt(),
                capitalSpacing(MINIMUM_CAPITAL_SPACING_BLOCKS.getAsInt()),
                MAXIMUM_CANDIDATE_CELLS_PER_QUERY.getAsInt(),
                MAXIMUM_RESULTS_PER_QUERY.getAsInt(),
                ALLOW_PINE_FOREST.getAsBoolean(),
                ALLOW_BURNT_FOREST.getAsBoolean(),
                ALLOW_DESERT.getAsBoolean(),
                ALLOW_SNOW.getAsBoolean(),
                ALLOW_RADIOACTIVE_WASTELAND.getAsBoolean(),
                SMALL_WEIGHT.getAsInt(),
                MEDIUM_WEIGHT.getAsInt(),
                LARGE_WEIGHT.getAsInt(),
                SMALL_RADIUS_BLOCKS.getAsInt(),
                MEDIUM_RADIUS_BLOCKS.getAsInt(),
                LARGE_RADIUS_BLOCKS.getAsInt());
    }

    // V6 fresh worlds enforce a larger floor on capital spacing.
    static int capitalSpacing(final int configuredSpacingBlocks) {
        // With V6 active, a configured 1,024 becomes max(1,024, 1,200) = 1,200, while 1,500 stays
        // 1,500; without V6 the configured value passes through unchanged.
        return CapitalTerrainProfileV4.FRESH_WORLD.isV6()
                ? Math.max(configuredSpacingBlocks, V6_MINIMUM_CAPITAL_SPACING_BLOCKS)
                : configuredSpacingBlocks;
    }

    /**
     * Takes raw values and reads no config, so callers in this package can build a policy from any
     * numbers; values arriving from policy() are already held to the spec's ranges.
     */
    static NaturalCityPolicy validatedPolicy(
            final int cellSizeBlocks,
            final int minimumCitySpacingBlocks,
            final int minimumCapitalSpacingBlocks,
            final int maximumCandidateCellsPerQuery,
            final int maximumResultsPerQuery,
            final boolean allowPineForest,
            final boolean allowBurntForest,
            final boolean allowDesert,
            final boolean allowSnow,
            final boolean allowRadioactiveWasteland,
            final int smallWeight,
            final int mediumWeight,
            final int largeWeight,
            final int smallRadiusBlocks,
            final int mediumRadiusBlocks,
            final int largeRadiusBlocks) {
        // Starts empty and gains only the enabled roles, so turning all five flags off yields an
        // empty set.
        final EnumSet<DtcBiomeRole> allowedRoles = EnumSet.noneOf(DtcBiomeRole.class);
        addIf(allowedRoles, DtcBiomeRole.PINE_FOREST, allowPineForest);
        addIf(allowedRoles, DtcBiomeRole.BURNT_FOREST, allowBurntForest);
        addIf(allowedRoles, DtcBiomeRole.DESERT, allowDesert);
        addIf(allowedRoles, DtcBiomeRole.SNOW, allowSnow);
        addIf(allowedRoles, DtcBiomeRole.RADIOACTIVE_WASTELAND, allowRadioactiveWasteland);
        return new NaturalCityPolicy(
                cellSizeBlocks,
                minimumCitySpacingBlocks,
                minimumCapitalSpacingBlocks,
                maximumCandidateCellsPerQuery,
                maximumResultsPerQuery,
                allowedRoles,
                Map.of(
                        NaturalCitySize.SMALL,
                        smallWeight,
                        NaturalCitySize.MEDIUM,
                        mediumWeight,
                        NaturalCitySize.LARGE,
                        largeWeight),
                Map.of(
                        NaturalCitySize.SMALL,
                        smallRadiusBlocks,
                        NaturalCitySize.MEDIUM,
                        mediumRadiusBlocks,
                        NaturalCitySize.LARGE,
                        largeRadiusBlocks));
    }

    /**
     * Adds the role only when allowed is true; a false flag leaves the set unchanged.
     */
    private static void addIf(
            final EnumSet<DtcBiomeRole> roles,
            final DtcBiomeRole role,
            final boolean allowed) {
        if (allowed) {
            roles.add(role);
        }
    }
}
