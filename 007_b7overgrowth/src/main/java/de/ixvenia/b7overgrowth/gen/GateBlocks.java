/*
 * Resolves multi-part roller grilles, garage rollers and a roller key switch from the b7_furniture
 * namespace, and builds their block states by facing and part index. Each model is loaded once per
 * size key into a shared cache, including failed loads, so a warning about a model is logged only
 * once. The has methods report whether a model is usable. The state methods return null for an
 * absent model and otherwise set facing, part and a closed open or on value where those properties
 * exist.
 */
package de.ixvenia.b7overgrowth.gen;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Block states for roller grilles, garage rollers and the roller key switch.
 * A multi-part model is only used when its part property covers the
 * declared part count.
 */
public final class GateBlocks {
    private GateBlocks() {}
    private static final Logger LOG = LoggerFactory.getLogger("B7Overgrowth");

    private static final String NS = "b7_furniture";

    /**
     * Holds the property handles found at load time, so building a state needs no further lookups
     * by name. part and open may be null.
     */
    private record Entry(Block block, Property<?> facing, Property<?> part,
                         Property<?> open, int parts) {}

    private static final Map<String, Optional<Entry>> CACHE = new ConcurrentHashMap<>();

    private static Optional<Entry> load(String id, int parts) {
        try {
            var rl = ResourceLocation.tryParse(NS + ":" + id);
            if (rl == null) return Optional.empty();
            var opt = BuiltInRegistries.BLOCK.getOptional(rl);
            if (opt.isEmpty()) return Optional.empty();
            Block b = opt.get();
            Property<?> f = b.getStateDefinition().getProperty("facing");
            Property<?> p = b.getStateDefinition().getProperty("part");
            Property<?> o = b.getStateDefinition().getProperty("open");
            // A block without a facing property is never usable.
            if (f == null) return Optional.empty();
            // Parts are indexed from 0 to parts − 1, so the part property's highest value must
            // reach parts − 1. A 3x2 grille has 3 × (2 + 1) = 9 parts and needs values up to 8.
            if (parts > 1) {
                if (!(p instanceof IntegerProperty ip))
                    return Optional.empty();
                int max = Integer.MIN_VALUE;
                for (int v : ip.getPossibleValues()) max = Math.max(max, v);
                if (max < parts - 1) {
                    LOG.warn("B7_OVERGROWTH gate {} skipped: part range 0..{} is smaller than {} parts", id, max, parts);
                    return Optional.empty();
                }
            }
            return Optional.of(new Entry(b, f, p, o, parts));
        } catch (Throwable t) {
            LOG.warn("B7_OVERGROWTH gate {} not usable: {}", id, t.toString());
            return Optional.empty();
        }
    }

    private static Optional<Entry> grille(int n, int stack) {
        // Each grille has n × (stack + 1) parts, which is the count load checks against the
        // model's part range.
        return CACHE.computeIfAbsent("g" + n + "x" + stack,
                k -> load("roller_grille_" + n + "x" + stack, n * (stack + 1)));
    }

    private static Optional<Entry> garage(String row, int n, int stack) {
        return CACHE.computeIfAbsent("r" + row + n + "x" + stack,
                k -> load("garage_roller_" + row + "_" + n + "x" + stack, n * (stack + 1)));
    }

    public static boolean hasGarage(String row, int n, int stack) {
        return garage(row, n, stack).isPresent();
    }

    public static BlockState garageState(String row, int n, int stack, int part, String facing) {
        return state(garage(row, n, stack).orElse(null), part, facing);
    }

    public static boolean has(int n, int stack) {
        return grille(n, stack).isPresent();
    }

    /** Part state for a placement member, or null when the model is absent
     *  or does not carry its declared part count. */
    public static BlockState state(int n, int stack, int part, String facing) {
        return state(grille(n, stack).orElse(null), part, facing);
    }

    private static BlockState state(Entry e, int part, String facing) {
        if (e == null) return null;
        // Facing and part are set by their string values. A value the property does not accept
        // leaves the default in place.
        BlockState s = with(with(e.block.defaultBlockState(), e.facing, facing), e.part, Integer.toString(part));
        // The part is forced closed when the block has an open property.
        if (e.open != null) s = with(s, e.open, "false");
        return s;
    }

    public static boolean hasKeySwitch() {
        // Shares the "key" cache entry with keySwitch, so the switch is loaded only once.
        return CACHE.computeIfAbsent("key", k -> load("roller_key_switch", 1)).isPresent();
    }

    public static BlockState keySwitch(String facing) {
        var entry = CACHE.computeIfAbsent("key", k -> load("roller_key_switch", 1)).orElse(null);
        if (entry == null) return null;
        BlockState s = with(entry.block.defaultBlockState(), entry.facing, facing);
        Property<?> on = entry.block.getStateDefinition().getProperty("on");
        // The switch is returned with on set to false when the block has that property.
        return on == null ? s : with(s, on, "false");
    }

    private static <T extends Comparable<T>> BlockState with(BlockState s, Property<T> p, String v) {
        // A null property, such as part on an entry loaded with one part, leaves the state
        // unchanged.
        if (p == null) return s;
        return p.getValue(v).map(t -> s.setValue(p, t)).orElse(s);
    }
}
