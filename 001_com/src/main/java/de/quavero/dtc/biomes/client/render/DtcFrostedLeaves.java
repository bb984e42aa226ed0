package de.quavero.dtc.biomes.client.render;

import com.mojang.logging.LogUtils;

import de.quavero.dtc.biomes.DtcCanopySnow;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.FastColor;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

/**
 * Frosts leaf colours in cold biomes. Every leaf block's registered
 * {@link BlockColor} is wrapped so that its colour is mixed towards
 * {@link #FROST} by the cold amount sampled through {@link #COLD}.
 */
public final class DtcFrostedLeaves {
    /** Frost colour the leaves are mixed towards. */
    static final int FROST = 0xFFEEF3F5;

    /** Maximum mix towards {@link #FROST} - leaves stay green, just powdered. */
    static final float STRENGTH = 0.72f;

    /** Temperature threshold for cold biomes. */
    static final float COLD_BELOW = 0.15f;

    /** Full white in cold biomes, black elsewhere; blended over the biome blend radius. */
    static final ColorResolver COLD = (biome, x, z) ->
            cold(biome) ? 0xFFFFFF : 0;

    /**
     * Shares the cold test with DtcCanopySnow, so frosted leaves and canopy snow pick the same
     * biomes.
     */
    static boolean cold(Biome biome) {
        return DtcCanopySnow.cold(biome);
    }

    /** Per-thread nesting depth of {@link Frosted#getColor} calls. */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private DtcFrostedLeaves() {
    }

    public static void registerResolver(RegisterColorHandlersEvent.ColorResolvers event) {
        // Frosted samples COLD through getBlockTint, so the resolver has to be registered here
        // first.
        event.register(COLD);
    }

    public static void frostLeaves(RegisterColorHandlersEvent.Block event) {
        Map<Block, BlockColor> colors = registeredColors(event.getBlockColors());
        if (colors == null) {
            return;
        }
        // Only LeavesBlock instances are wrapped. Every other block keeps its colour handler.
        for (Block block : BuiltInRegistries.BLOCK) {
            if (!(block instanceof LeavesBlock)) {
                continue;
            }
            BlockColor base = colors.get(block);
            // Leaves without a colour handler stay as they are, since there is no base colour to
            // mix. Skipping handlers that are already Frosted keeps a second run from frosting
            // twice.
            if (base != null && !(base instanceof Frosted)) {
                event.register(new Frosted(base), block);
            }
        }
    }

    record Frosted(BlockColor base) implements BlockColor {
        @Override
        public int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) {
            // Without a level and position there is no biome to sample, so the base colour passes
            // through.
            if (level == null || pos == null) {
                return base.getColor(state, level, pos, tintIndex);
            }
            // Nested calls (the wrapped colour asking for tints itself) get the plain colour
            int[] depth = DtcFrostedLeaves.DEPTH.get();
            if (depth[0] > 0) {
                return base.getColor(state, level, pos, tintIndex);
            }
            depth[0]++;
            int color;
            // The finally block lowers the depth even when the base handler throws. Otherwise this
            // thread would keep returning plain colours from then on.
            try {
                color = base.getColor(state, level, pos, tintIndex);
            } finally {
                depth[0]--;
            }
            // COLD gives 0xFFFFFF or 0, so the blended blue channel is the share of cold biomes in
            // the blend area. If half the area is cold this is about 127, which gives a mix of
            // about 0.36.
            return DtcFrostedLeaves.frosted(color, level.getBlockTint(pos, DtcFrostedLeaves.COLD) & 0xFF);
        }
    }

    /**
     * Reads the private per-block colour map of {@link BlockColors} by reflection.
     */
    @SuppressWarnings("unchecked")
    private static Map<Block, BlockColor> registeredColors(BlockColors colors) {
        try {
            Field field = BlockColors.class.getDeclaredField("blockColors");
            field.setAccessible(true);
            // This is the live map, so it only holds colours registered before this handler runs.
            // That is why frostLeaves runs at LOWEST priority.
            return (Map<Block, BlockColor>) field.get(colors);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // Without the map the leaves simply stay unfrosted
            LogUtils.getLogger().warn("DTC frosted leaves: leaf colours unavailable, frost disabled", ex);
            return null;
        }
    }

    /**
     * Mix a leaf colour towards {@link #FROST} by a 0..255 cold amount, at most by
     * {@link #STRENGTH}. A cold amount of zero or less returns the colour unchanged.
     */
    static int frosted(int color, int coldAmount) {
        if (coldAmount <= 0) {
            return color;
        }
        // Amounts above 255 are clamped. For example, 255 gives the full 0.72, and 128 gives 128 /
        // 255 * 0.72 ≈ 0.36.
        float strength = Math.min(255, coldAmount) / 255f * STRENGTH;
        return FastColor.ARGB32.lerp(strength, color, FROST);
    }

    @EventBusSubscriber(modid = "b7_biomes", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBusEvents {
        private ModBusEvents() {
        }

        @SubscribeEvent
        public static void registerResolver(RegisterColorHandlersEvent.ColorResolvers event) {
            DtcFrostedLeaves.registerResolver(event);
        }

        /**
         * Runs last, so the colours registered by the other handlers are already
         * in place and can be wrapped.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void frostLeaves(RegisterColorHandlersEvent.Block event) {
            DtcFrostedLeaves.frostLeaves(event);
        }
    }
}
