// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.SurfaceRules): rules that pick the surface blocks of a column from its depth, water, biome, slope and noise.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public class SurfaceRules {
    /**
     * Stone-depth checks here have no cave-surface side: unlike Minecraft's floor or ceiling
     * choice, depth is always counted from above.
     */
    public static final ConditionSource ON_FLOOR = new StoneDepthCheck(0, false, 0);
    public static final ConditionSource UNDER_FLOOR = new StoneDepthCheck(0, true, 0);
    public static final ConditionSource DEEP_UNDER_FLOOR = new StoneDepthCheck(0, true, 6);

    public static RuleSource state(BlockState state) {
        return new BlockRuleSource(state);
    }

    public static RuleSource sequence(RuleSource... rules) {
        return new SequenceRuleSource(List.of(rules));
    }

    public static RuleSource ifTrue(ConditionSource condition, RuleSource rule) {
        return new TestRuleSource(condition, rule);
    }

    @SafeVarargs
    public static ConditionSource isBiome(ResourceKey<Biome>... biomes) {
        return new BiomeConditionSource(List.of(biomes));
    }

    public static ConditionSource abovePreliminarySurface() {
        return AbovePreliminarySurface.INSTANCE;
    }

    public static ConditionSource waterBlockCheck(int offset, int surfaceDepthMultiplier) {
        return new WaterConditionSource(offset, surfaceDepthMultiplier);
    }

    public static ConditionSource steep() {
        return Steep.INSTANCE;
    }

    public static ConditionSource noiseCondition(ResourceKey<NormalNoise.NoiseParameters> noise, double minimum, double maximum) {
        return new NoiseThresholdConditionSource(noise, minimum, maximum);
    }

    /** The data types of rules and conditions by name (namespace minecraft), as the host registers them. */
    private static final class Types {
        /**
         * Only these three rule types decode; Minecraft also registers bandlands, so data using it
         * fails with the unknown-type error.
         */
        static final Map<String, KeyDispatchDataCodec<? extends RuleSource>> RULES = Map.of(
                "block", BlockRuleSource.CODEC, "sequence", SequenceRuleSource.CODEC, "condition", TestRuleSource.CODEC);
        /**
         * Minecraft also has vertical_gradient, y_above, hole, temperature and not; this stub
         * rejects those ids.
         */
        static final Map<String, KeyDispatchDataCodec<? extends ConditionSource>> CONDITIONS = Map.of(
                "stone_depth", StoneDepthCheck.CODEC, "water", WaterConditionSource.CODEC, "biome", BiomeConditionSource.CODEC,
                "noise_threshold", NoiseThresholdConditionSource.CODEC, "steep", Steep.CODEC,
                "above_preliminary_surface", AbovePreliminarySurface.CODEC);
    }

    /** A type written as its id; read lazily, as the types' codecs refer back to the rule and condition codecs. */
    private static <E> Codec<KeyDispatchDataCodec<? extends E>> typeCodec(Supplier<Map<String, KeyDispatchDataCodec<? extends E>>> types) {
        return ResourceLocation.CODEC.flatXmap(id -> {
            KeyDispatchDataCodec<? extends E> codec = id.getNamespace().equals("minecraft") ? types.get().get(id.getPath()) : null;
            return codec != null ? DataResult.success(codec) : DataResult.error(() -> "Unknown surface rule type: " + id);
        }, codec -> types.get().entrySet().stream().filter(e -> e.getValue() == codec).findFirst()
                .map(e -> DataResult.success(ResourceLocation.withDefaultNamespace(e.getKey())))
                .orElseGet(() -> DataResult.error(() -> "Surface rule type has no id: " + codec)));
    }

    /** The current position of the surface pass; rules read it each time they are tried. */
    public static final class Context {
        final ChunkAccess chunk;
        final RandomState randomState;
        private final Function<BlockPos, Holder<Biome>> biomeGetter;
        int blockX;
        int blockY;
        int blockZ;
        int stoneDepthAbove;
        int waterHeight = Integer.MIN_VALUE;
        int surfaceDepth;
        int minSurfaceLevel;
        boolean steep;

        /**
         * Unlike Minecraft, which takes surface depth, secondary noise and preliminary surface
         * from the system and noise chunk, this ignores the system, noise chunk, biome registry
         * and generation context.
         */
        Context(SurfaceSystem system, RandomState randomState, ChunkAccess chunk, NoiseChunk noiseChunk,
                Function<BlockPos, Holder<Biome>> biomeGetter, net.minecraft.core.Registry<Biome> biomes, WorldGenerationContext context) {
            this.chunk = chunk;
            this.randomState = randomState;
            this.biomeGetter = biomeGetter;
        }

        /** Moves to a new column: depth of the surface band (3..6), preliminary surface and slope. */
        void updateXZ(int x, int z, int minSurfaceLevel) {
            blockX = x;
            blockZ = z;
            surfaceDepth = 3 + (int) Math.round((randomState.noise(11, x / 16.0D, z / 16.0D) + 1.0D) * 1.5D);
            this.minSurfaceLevel = minSurfaceLevel;
            int lx = x & 15, lz = z & 15;
            int north = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, lx, Math.max(lz - 1, 0));
            int south = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, lx, Math.min(lz + 1, 15));
            int west = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, Math.max(lx - 1, 0), lz);
            int east = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, Math.min(lx + 1, 15), lz);
            steep = south >= north + 4 || west >= east + 4;
        }

        /**
         * This returns just what updateXZ stored, whereas Minecraft computes it from the noise
         * chunk's preliminary surface levels.
         */
        int getMinSurfaceLevel() {
            return minSurfaceLevel;
        }

        void updateY(int stoneDepthAbove, int waterHeight, int y) {
            this.stoneDepthAbove = stoneDepthAbove;
            this.waterHeight = waterHeight;
            this.blockY = y;
        }

        double secondary() {
            return randomState.noise(Noises.SURFACE_SECONDARY.location().hashCode(), blockX / 8.0D, blockZ / 8.0D);
        }

        Holder<Biome> biome() {
            return biomeGetter.apply(new BlockPos(blockX, blockY, blockZ));
        }
    }

    public interface Condition {
        boolean test();
    }

    public interface ConditionSource extends Function<Context, Condition> {
        /** Data form: {"type": "minecraft:stone_depth" (or water, biome, noise_threshold, steep, above_preliminary_surface), fields of that type}. */
        Codec<ConditionSource> CODEC = SurfaceRules.<ConditionSource>typeCodec(() -> Types.CONDITIONS).dispatch(ConditionSource::codec, type -> type.codec());

        default KeyDispatchDataCodec<? extends ConditionSource> codec() {
            throw new UnsupportedOperationException("this condition has no data form");
        }
    }

    public interface SurfaceRule {
        BlockState tryApply(int x, int y, int z);
    }

    public interface RuleSource extends Function<Context, SurfaceRule> {
        /** Data form: {"type": "minecraft:block" (or sequence, condition), fields of that type}. */
        Codec<RuleSource> CODEC = SurfaceRules.<RuleSource>typeCodec(() -> Types.RULES).dispatch(RuleSource::codec, type -> type.codec());

        default KeyDispatchDataCodec<? extends RuleSource> codec() {
            throw new UnsupportedOperationException("this rule has no data form");
        }
    }

    record BlockRuleSource(BlockState resultState) implements RuleSource {
        static final KeyDispatchDataCodec<BlockRuleSource> CODEC = KeyDispatchDataCodec.of(
                BuiltInRegistries.BLOCK.byNameCodec().fieldOf("Name").codec().fieldOf("result_state")
                        .xmap(block -> new BlockRuleSource(block.defaultBlockState()), rule -> rule.resultState().getBlock()));

        @Override
        public SurfaceRule apply(Context context) {
            return (x, y, z) -> resultState;
        }

        @Override
        public KeyDispatchDataCodec<BlockRuleSource> codec() {
            return CODEC;
        }
    }

    record SequenceRuleSource(List<RuleSource> sequence) implements RuleSource {
        static final KeyDispatchDataCodec<SequenceRuleSource> CODEC = KeyDispatchDataCodec.of(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.<RuleSource>lazyInitialized(() -> RuleSource.CODEC).listOf().fieldOf("sequence").forGetter(SequenceRuleSource::sequence))
                .apply(i, SequenceRuleSource::new)));

        @Override
        public SurfaceRule apply(Context context) {
            List<SurfaceRule> rules = sequence.stream().map(rule -> rule.apply(context)).toList();
            return (x, y, z) -> {
                for (SurfaceRule rule : rules) {
                    BlockState state = rule.tryApply(x, y, z);
                    if (state != null) return state;
                }
                return null;
            };
        }

        @Override
        public KeyDispatchDataCodec<SequenceRuleSource> codec() {
            return CODEC;
        }
    }

    record TestRuleSource(ConditionSource ifTrue, RuleSource thenRun) implements RuleSource {
        static final KeyDispatchDataCodec<TestRuleSource> CODEC = KeyDispatchDataCodec.of(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.<ConditionSource>lazyInitialized(() -> ConditionSource.CODEC).fieldOf("if_true").forGetter(TestRuleSource::ifTrue),
                Codec.<RuleSource>lazyInitialized(() -> RuleSource.CODEC).fieldOf("then_run").forGetter(TestRuleSource::thenRun))
                .apply(i, TestRuleSource::new)));

        @Override
        public SurfaceRule apply(Context context) {
            Condition test = ifTrue.apply(context);
            SurfaceRule then = thenRun.apply(context);
            return (x, y, z) -> test.test() ? then.tryApply(x, y, z) : null;
        }

        @Override
        public KeyDispatchDataCodec<TestRuleSource> codec() {
            return CODEC;
        }
    }

    /** Top solid block counts depth 1; surfaceDepth widens the band, secondaryDepthRange adds 0..range by the secondary noise. */
    record StoneDepthCheck(int offset, boolean addSurfaceDepth, int secondaryDepthRange) implements ConditionSource {
        static final KeyDispatchDataCodec<StoneDepthCheck> CODEC = KeyDispatchDataCodec.of(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("offset").forGetter(StoneDepthCheck::offset),
                Codec.BOOL.fieldOf("add_surface_depth").forGetter(StoneDepthCheck::addSurfaceDepth),
                Codec.INT.fieldOf("secondary_depth_range").forGetter(StoneDepthCheck::secondaryDepthRange))
                .apply(i, StoneDepthCheck::new)));

        @Override
        public Condition apply(Context c) {
            // This rounds the secondary share, where Minecraft truncates it: range 6 with
            // secondary 0.9 gives 5.7, so 6 here and 5 there.
            return () -> c.stoneDepthAbove <= 1 + offset + (addSurfaceDepth ? c.surfaceDepth : 0)
                    + (int) Math.round((c.secondary() + 1.0D) * 0.5D * secondaryDepthRange);
        }

        @Override
        public KeyDispatchDataCodec<StoneDepthCheck> codec() {
            return CODEC;
        }
    }

    record WaterConditionSource(int offset, int surfaceDepthMultiplier) implements ConditionSource {
        static final KeyDispatchDataCodec<WaterConditionSource> CODEC = KeyDispatchDataCodec.of(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("offset").forGetter(WaterConditionSource::offset),
                Codec.INT.fieldOf("surface_depth_multiplier").forGetter(WaterConditionSource::surfaceDepthMultiplier))
                .apply(i, WaterConditionSource::new)));

        @Override
        public Condition apply(Context c) {
            // Minecraft's water condition also has add_stone_depth, which adds the stone depth
            // above to blockY; this stub has no such field and never adds it.
            return () -> c.waterHeight == Integer.MIN_VALUE || c.blockY >= c.waterHeight + offset + c.surfaceDepth * surfaceDepthMultiplier;
        }

        @Override
        public KeyDispatchDataCodec<WaterConditionSource> codec() {
            return CODEC;
        }
    }

    record BiomeConditionSource(List<ResourceKey<Biome>> biomes) implements ConditionSource {
        static final KeyDispatchDataCodec<BiomeConditionSource> CODEC = KeyDispatchDataCodec.of(ResourceLocation.CODEC
                .xmap(id -> ResourceKey.create(Registries.BIOME, id), ResourceKey::location).listOf().fieldOf("biome_is")
                .xmap(BiomeConditionSource::new, BiomeConditionSource::biomes));

        @Override
        public Condition apply(Context c) {
            Set<ResourceKey<Biome>> keys = Set.copyOf(biomes);
            return () -> c.biome().unwrapKey().map(keys::contains).orElse(false);
        }

        @Override
        public KeyDispatchDataCodec<BiomeConditionSource> codec() {
            return CODEC;
        }
    }

    record NoiseThresholdConditionSource(ResourceKey<NormalNoise.NoiseParameters> noise, double minThreshold, double maxThreshold)
            implements ConditionSource {
        static final KeyDispatchDataCodec<NoiseThresholdConditionSource> CODEC = KeyDispatchDataCodec.of(RecordCodecBuilder.mapCodec(i -> i.group(
                ResourceLocation.CODEC.xmap(id -> ResourceKey.create(Registries.NOISE, id), ResourceKey::location).fieldOf("noise")
                        .forGetter(NoiseThresholdConditionSource::noise),
                Codec.DOUBLE.fieldOf("min_threshold").forGetter(NoiseThresholdConditionSource::minThreshold),
                Codec.DOUBLE.fieldOf("max_threshold").forGetter(NoiseThresholdConditionSource::maxThreshold))
                .apply(i, NoiseThresholdConditionSource::new)));

        @Override
        public Condition apply(Context c) {
            long salt = noise.location().hashCode();
            return () -> {
                double value = c.randomState.noise(salt, c.blockX / 8.0D, c.blockZ / 8.0D);
                return value >= minThreshold && value <= maxThreshold;
            };
        }

        @Override
        public KeyDispatchDataCodec<NoiseThresholdConditionSource> codec() {
            return CODEC;
        }
    }

    enum Steep implements ConditionSource {
        INSTANCE;

        static final KeyDispatchDataCodec<Steep> CODEC = KeyDispatchDataCodec.of(MapCodec.unit(INSTANCE));

        @Override
        public Condition apply(Context c) {
            return () -> c.steep;
        }

        @Override
        public KeyDispatchDataCodec<Steep> codec() {
            return CODEC;
        }
    }

    enum AbovePreliminarySurface implements ConditionSource {
        INSTANCE;

        static final KeyDispatchDataCodec<AbovePreliminarySurface> CODEC = KeyDispatchDataCodec.of(MapCodec.unit(INSTANCE));

        @Override
        public Condition apply(Context c) {
            return () -> c.blockY >= c.getMinSurfaceLevel();
        }

        @Override
        public KeyDispatchDataCodec<AbovePreliminarySurface> codec() {
            return CODEC;
        }
    }
}
