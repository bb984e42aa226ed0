/*
 * Declares the client config spec with two boolean settings and reads them back. A JVM system
 * property, when set, takes precedence over the file value. Before the spec is loaded, the getters
 * answer true.
 */
package de.quavero.dtc.biomes.client;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Client settings for the visual features. The JVM properties override the
 * file value.
 */
public final class DtcBiomesClientConfig {
    /**
     * Until this spec is loaded, reading either value throws IllegalStateException; both getters
     * below catch it and fall back to true.
     */
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.BooleanValue WANG_WALLS;
    private static final ModConfigSpec.BooleanValue CLASSIC_GROUND_TILES;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        builder.push("verfall");
        WANG_WALLS = builder
                .comment(
                        "Corner-Wang wall tiles from the 'Verfallene Welt' resource pack: connected, non-repeating",
                        "damage across block borders. Chosen once while a chunk section is built, no per-frame work.",
                        "Takes effect after a resource reload (F3+T). JVM switch -Ddtc.biomes.wang=false overrides.")
                .define("wangWalls", true);
        builder.pop();

        builder.push("boden");
        CLASSIC_GROUND_TILES = builder
                .comment(
                        "Ground transitions: false = new overlay method (about 2,800 instead of 40,000 generated",
                        "atlas images, faster texture loading, much smaller block atlas). true = the previous pre-baked",
                        "four-corner tiles, for comparison. Takes effect after a resource reload (F3+T).",
                        "JVM switch -Ddtc.biomes.classicGround=true overrides.")
                .define("klassischeBodenuebergaenge", false);
        builder.pop();

        SPEC = builder.build();
    }

    private DtcBiomesClientConfig() {
    }

    /**
     * Whether a ground stitch family should be registered: true when the
     * family's kind matches the classic-ground setting. Before the
     * configuration is loaded, every family is registered.
     */
    public static boolean stitchGroundFamily(boolean classicFamily) {
        String legacy = System.getProperty("dtc.biomes.classicGround");
        if (legacy != null) {
            // Any value other than true (case ignored) counts as false. Example: with
            // -Ddtc.biomes.classicGround=TRUE, classic families return true and overlay families
            // return false.
            return classicFamily == "true".equalsIgnoreCase(legacy);
        }
        try {
            return classicFamily == CLASSIC_GROUND_TILES.get();
        } catch (IllegalStateException e) {
            // The config is not loaded yet, so families of both kinds pass.
            return true;
        }
    }

    public static boolean wangWalls() {
        // Only the value false (case ignored) overrides. An unset property, true or any other text
        // falls through to the config file.
        if ("false".equalsIgnoreCase(System.getProperty("dtc.biomes.wang"))) {
            return false;
        }
        try {
            return WANG_WALLS.get();
        } catch (IllegalStateException e) {
            return true;
        }
    }
}
