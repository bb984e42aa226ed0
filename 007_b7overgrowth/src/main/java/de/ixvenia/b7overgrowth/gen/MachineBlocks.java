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
 * Provider side of {@link Machines}: resolves a machine id to a block of the content pack and
 * translates its size into that block's own block states. Everything is looked up lazily on
 * first use and cached. Bridging by registry id and reflection keeps this jar free of the
 * pack's classes.
 */
public final class MachineBlocks {
    private MachineBlocks() {}

    private static final Logger LOG = LoggerFactory.getLogger("B7Overgrowth");

    private static final String NS = "b7_furniture";

    /** A machine block with the json footprint re-expressed in its own block states. */
    private record Entry(Block block, Property<?> facing, Property<?> part, Property<?> state, Machines.Def def) {}

    /**
     * Misses are cached as Optional.empty(), so an id without a usable block is resolved once and
     * later calls return at once. Nothing is evicted or retried.
     */
    private static final Map<String, Optional<Entry>> CACHE = new ConcurrentHashMap<>();

    /** The footprint of a machine that resolves to a usable block, null otherwise. */
    public static Machines.Def def(String id) {
        // Null covers every rejection in load: an unparsable id, an unregistered block, missing
        // properties, a size mismatch or any thrown error.
        return CACHE.computeIfAbsent(id, MachineBlocks::load).map(Entry::def).orElse(null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Optional<Entry> load(String id) {
        try {
            // tryParse yields null for characters a resource location does not allow, so such ids
            // end as a miss rather than an exception.
            ResourceLocation rl = ResourceLocation.tryParse(NS + ":" + id);
            if (rl == null) return Optional.empty();
            Optional<Block> found = BuiltInRegistries.BLOCK.getOptional(rl);
            if (found.isEmpty()) return Optional.empty();               // content pack absent
            Block block = found.get();
            Property<?> facing = block.getStateDefinition().getProperty("facing");
            Property<?> part = block.getStateDefinition().getProperty("part");
            Property<?> state = block.getStateDefinition().getProperty("state");
            // A machine needs a facing plus an integer part that selects which cube of the
            // footprint this block is. Anything without those stays out.
            if (facing == null || !(part instanceof IntegerProperty partInt)) return Optional.empty();

            // the size comes from the block's spec annotation, else from the baked json
            Machines.Def def = fromSpec(block, id);
            if (def == null) def = Machines.baked(id);
            if (def == null) return Optional.empty();
            // The block's part values must run up to exactly parts() - 1, but never below 1. A def
            // with parts() of 4 needs 0..3, while 1 or 2 both need 0..1.
            int needParts = Math.max(1, def.parts() - 1);
            int partIndexMax = Integer.MIN_VALUE;
            for (Integer v : partInt.getPossibleValues()) partIndexMax = Math.max(partIndexMax, v);
            if (partIndexMax + 0 != needParts) {
                // skipped, never "close enough": a part range that does not match is a block
                // this size would not be placed as.
                LOG.warn("B7_OVERGROWTH machine {} skipped: part range 0..{} does not match size {}",
                        id, partIndexMax, def);
                return Optional.empty();
            }

            // the number of variants is taken from the block's own state property
            int stateCount = (state instanceof IntegerProperty si) ? si.getPossibleValues().size() : 1;
            if (stateCount != def.states) {
                def = new Machines.Def(id, def.sx, def.sy, def.sz, stateCount);
            }
            return Optional.of(new Entry(block, facing, part, state, def));
        } catch (Throwable t) {
            // a machine that cannot be resolved is simply not placed
            LOG.warn("B7_OVERGROWTH machine {} not usable: {}", id, t.toString());
            return Optional.empty();
        }
    }

    /** Reads the size annotation the pack embeds (public {@code spec} field), if present. */
    private static Machines.Def fromSpec(Block block, String id) {
        try {
            // getField finds only public fields. A block without one, or a spec lacking any of the
            // four int fields, lands in the catch and falls back to the baked json.
            Object spec = block.getClass().getField("spec").get(block);
            var cls = spec.getClass();
            return new Machines.Def(id,
                cls.getField("sx").getInt(spec), cls.getField("sy").getInt(spec),
                cls.getField("sz").getInt(spec), cls.getField("states").getInt(spec));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The block state for one cube of a machine: its facing, which cube it is, and which of this
     * machine's variants it carries (clamped to the variants the block offers).
     */
    public static BlockState state(String id, int part, String facing, int variant) {
        // This is the same cache as def(), so the first call from either side does the lookup.
        Entry entry = CACHE.computeIfAbsent(id, MachineBlocks::load).orElse(null);
        if (entry == null) return null;

        BlockState state = entry.block.defaultBlockState();
        // Each setter leaves the default in place when the string is not a value the property
        // offers. An out-of-range part or an unknown facing yields the default state rather than
        // an error.
        state = with(state, entry.facing, facing);
        state = with(state, entry.part, Integer.toString(part));
        if (entry.state != null) {
            // Only the upper end is clamped. With 3 variants, variant 5 becomes "2"; a negative
            // variant is not offered and keeps the default.
            int max = entry.def.states - 1;
            state = with(state, entry.state, Integer.toString(Math.min(variant, max)));
        }
        return state;
    }

    /** Sets a property from its string form if the block offers that value, leaves it otherwise. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        // The raw generics let Entry's wildcard properties through; the parse decides whether the
        // value fits this property.
        Optional<T> parsed = property.getValue(value);
        return parsed.isPresent() ? state.setValue(property, parsed.get()) : state;
    }
}
