package com.ixnovik.roadnetwork;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

/**
 * Road generation mode from {@code config/b7_roads.properties}, fixed until restart:
 * <pre>
 * generation=OFF         # ON runs the legacy runtime planner and chunk writes
 * corridor_network=ON    # ON plans the corridor network (needs b7_cities); excludes the planner
 * </pre>
 * A missing file or key takes the default shown. Values are ON or OFF (true/false also accepted,
 * any case); anything else is an IllegalArgumentException.
 */
public final class RoadGenerationMode {
    static final String GENERATION_KEY = "generation";
    static final String CORRIDOR_NETWORK_KEY = "corridor_network";

    private RoadGenerationMode() {
    }

    /** Whether the legacy runtime planner is enabled; default OFF. */
    public static boolean load(Path file) throws IOException {
        return flag(read(file), GENERATION_KEY, false);
    }

    /** Whether corridor network mode is requested; default ON. */
    public static boolean corridorNetwork(Path file) throws IOException {
        return flag(read(file), CORRIDOR_NETWORK_KEY, true);
    }

    /**
     * With generation on, binds the production assembler and subscribes the chunk-load and the two
     * server-tick listeners; with generation off nothing is bound or subscribed.
     */
    public static void register(boolean enabled, Runnable bindAssembler, Runnable subscribeChunkLoad,
            Runnable subscribeCoordinatorTick, Runnable subscribeQueueTick) {
        if (!enabled) {
            return;
        }
        bindAssembler.run();
        subscribeChunkLoad.run();
        subscribeCoordinatorTick.run();
        subscribeQueueTick.run();
    }

    private static Properties read(Path file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (NoSuchFileException absent) {
            // No file: every key keeps its default.
        }
        return properties;
    }

    private static boolean flag(Properties properties, String key, boolean fallback) {
        String value = properties.getProperty(key);
        if (value == null) {
            return fallback;
        }
        return switch (value.trim().toUpperCase(Locale.ROOT)) {
            case "ON", "TRUE" -> true;
            case "OFF", "FALSE" -> false;
            default -> throw new IllegalArgumentException("b7_roads.properties: " + key + "=" + value
                    + " (expected ON or OFF)");
        };
    }
}
