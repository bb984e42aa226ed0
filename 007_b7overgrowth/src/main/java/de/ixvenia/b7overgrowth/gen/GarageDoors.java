/*
 * Utilities used when placing garage doors: a cached lookup of door blocks by state suffix, a
 * mapping from a long key to a unit double, and a pure function that turns a part count and random
 * rolls into a door Decision. Decision.name() turns that outcome into a short state name. Two
 * switches are read once from system properties at class load. The generic with and get helpers
 * read and write block state properties by name, leaving the state unchanged when the property or
 * value does not exist.
 */
package de.ixvenia.b7overgrowth.gen;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Garage door helpers: block lookup by variant, the open/jammed/dent
 * decision for a door, and string-based block state access.
 */
public final class GarageDoors {
    private GarageDoors() {}
    private static final Logger LOG = LoggerFactory.getLogger("B7Overgrowth");

    /**
     * True unless the system property is set to "false" in any letter case. It is read once, when
     * the class loads.
     */
    public static final boolean ON = !"false".equalsIgnoreCase(
            System.getProperty("b7.overgrowth.garage", "true"));

    public static final boolean ROLL =
            !"false".equalsIgnoreCase(System.getProperty("b7.overgrowth.garageRoller", "true"));

    /** Facing rotated by 90° clockwise. */
    public static final Map<String, String> LEGACY =
            Map.of("north", "east", "east", "south", "south", "west", "west", "north");

    /**
     * Stores Optional results, so ids that are unknown or fail to parse are also cached and never
     * looked up again.
     */
    private static final Map<String, Optional<Block>> CACHE = new ConcurrentHashMap<>();

    public static Block block(String state) {
        // Any failure during lookup is treated as an absent block. The caller receives null in
        // that case.
        return CACHE.computeIfAbsent(state, s -> {
            try {
                var id = ResourceLocation.tryParse("b7_furniture:garage_door_" + s);
                return id != null ? BuiltInRegistries.BLOCK.getOptional(id) : Optional.empty();
            } catch (Throwable t) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    /** Maps the top 53 bits of a key to [0,1). */
    public static double unit(long key) {
        // Shifting right by 11 keeps 53 bits, and multiplying by 2^-53 maps them to [0,1). A key
        // of -1 gives (2^53 − 1)/2^53, just under 1.
        return (key >>> 11) * (1.0 / (1L << 53));
    }

    /** Decides a door's state from its part count and random rolls: fully
     *  open, jammed at a lifted height, and/or dented with a level 1..3. */
    public static Decision decide(int parts, boolean open, double r1,
                                  double r2, double depth, double r5) {
        // A door with one part or fewer is always open.
        if (parts <= 1) return new Decision(true, 0, 0);
        // The lift ranges from 1 to parts − 2 for three or more parts. For parts = 5 and r2 = 0.9,
        // floor(2.7) = 2 and min(2, 2) = 2, so lift = 3.
        int lift = parts == 2 ? 1 : 1 + (int) Math.min(parts - 3, Math.floor(r2 * (parts - 2)));
        // The r5 roll shifts depth by up to ±0.15 before it is bucketed into dent levels. For
        // example, depth 0.7 with r5 = 1 gives 0.85, which is dent 3.
        double severity = depth + 0.30 * (r5 - 0.5);
        int dent = severity < 0.40 ? 1 : severity < 0.75 ? 2 : 3;
        if (open) {
            // An open door stays open 78% of the time. Otherwise it jams, and it keeps its dent
            // only when depth is at least 0.70.
            if (r1 < 0.78) return new Decision(true, 0, 0);
            return new Decision(false, lift, depth < 0.70 ? 0 : dent);
        }
        // For r5 in [0,1), the jam chance is 0.12 to 0.24 and the extra dent chance is 0.20 to
        // 0.40. With r5 = 0.5 and r1 = 0.3, the door is past jam (0.18) but below 0.48, so it
        // comes out closed with a dent.
        double pJam = 0.12 + 0.12 * r5, pDent = 0.20 + 0.20 * r5;
        if (r1 < pJam) return new Decision(false, lift, depth >= 0.70 ? dent : 0);
        if (r1 < pJam + pDent) return new Decision(false, 0, dent);
        return new Decision(false, 0, 0);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Comparable<T>> BlockState with(BlockState s, String p, String v) {
        // An unknown property name, or a value string the property cannot parse, returns the state
        // unchanged.
        Property<T> prop = (Property<T>) s.getBlock().getStateDefinition().getProperty(p);
        if (prop == null) return s;
        T value = prop.getValue(v).orElse(null);
        return value != null ? s.setValue(prop, value) : s;
    }

    public static String get(BlockState s, String p) {
        Property<?> prop = s.getBlock().getStateDefinition().getProperty(p);
        // Returns an empty string when the block has no property of that name.
        return prop != null ? nameOf(s, prop) : "";
    }

    private static <T extends Comparable<T>> String nameOf(BlockState s, Property<?> prop) {
        @SuppressWarnings("unchecked") Property<T> p = (Property<T>) prop;
        return p.getName(s.getValue(p));
    }

    public record Decision(boolean open, int lifted, int dent) {
        /**
         * Examples: lifted 2 and dent 3 gives "jammed2d3", lifted 0 and dent 2 gives "dent2", and
         * all zero gives "closed".
         */
        public String name() {
            if (open) return "open";
            int level = dent > 0 ? dent : 0;
            return lifted > 0
                    ? "jammed" + lifted + (level > 0 ? "d" + level : "")
                    : level > 0 ? "dent" + level : "closed";
        }
    }
}
