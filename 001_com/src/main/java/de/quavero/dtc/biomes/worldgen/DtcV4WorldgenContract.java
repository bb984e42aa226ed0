/*
 * Fixed identifiers, heights and tuning numbers for the V4 Overworld profile, plus one range check
 * for planned ground heights. The two registry keys join the path constants with the b7_biomes
 * namespace, so changing a path constant changes which registry entry gets looked up.
 */
package de.quavero.dtc.biomes.worldgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

/**
 * Identity and fixed parameters of the V4 Overworld worldgen profile.
 */
public final class DtcV4WorldgenContract {
    public static final int VERSION = 4;
    public static final String BIOME_SOURCE_PATH = "macro_regions_v4";
    public static final String CHUNK_GENERATOR_PATH = "overworld_noise_v4";
    public static final String NOISE_SETTINGS_PATH = "dtc_overworld_v4";
    public static final String WORLD_PRESET_PATH = "dtc_overworld_v4";

    public static final int SEA_LEVEL = 63;
    /**
     * Ground level used for dry protected areas: one block above sea level.
     */
    public static final int DRY_PROTECTION_GROUND_Y = SEA_LEVEL + 1;
    public static final int ENVIRONMENT_CONTRACT_REVISION = 2;
    public static final String ENVIRONMENT_PROFILE = "natural_seam_v2";
    public static final int ENVIRONMENT_BLEND_BLOCKS = 64;
    public static final int ENVIRONMENT_CLEARANCE_BLOCKS = 0;
    /**
     * With sea level at 63, this band lies 6 to 24 blocks above it.
     */
    public static final int GENTLE_TERRAIN_MIN_GROUND_Y = 69;
    public static final int GENTLE_TERRAIN_MAX_GROUND_Y = 87;
    public static final int PINE_CAPITAL_ANCHOR_OFFSET_X = 280;

    /** Inclusive range accepted for planned ground Y values. */
    public static final int MIN_PLANNED_GROUND_Y = -63;
    public static final int MAX_PLANNED_GROUND_Y = 318;
    public static final int BIOME_ZOOM_SAFETY_BLOCKS = 16;

    public static final ResourceKey<NoiseGeneratorSettings> NOISE_SETTINGS = ResourceKey.create(
            Registries.NOISE_SETTINGS,
            ResourceLocation.fromNamespaceAndPath("b7_biomes", NOISE_SETTINGS_PATH));
    public static final ResourceKey<WorldPreset> WORLD_PRESET = ResourceKey.create(
            Registries.WORLD_PRESET,
            ResourceLocation.fromNamespaceAndPath("b7_biomes", WORLD_PRESET_PATH));

    /**
     * Holds only constants and a static check, so it is never instantiated.
     */
    private DtcV4WorldgenContract() {
    }

    public static int requireDimensionGroundY(int groundY) {
        // Both bounds are inclusive: -63 and 318 pass, while -64 or 319 throw. A valid value comes
        // back unchanged, so callers can check and assign in one expression.
        if (groundY < MIN_PLANNED_GROUND_Y || groundY > MAX_PLANNED_GROUND_Y) {
            throw new IllegalArgumentException(
                    "target ground is outside the V4 Overworld build-safe range: " + groundY);
        }
        return groundY;
    }
}
