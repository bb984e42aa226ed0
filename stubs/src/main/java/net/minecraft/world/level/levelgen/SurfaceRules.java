// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.SurfaceRules): rules that pick the surface blocks of a column from its depth, water, biome, slope and noise.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public class SurfaceRules {
    public static final ConditionSource ON_FLOOR = stoneDepthCheck(0, false, 0);
    public static final ConditionSource UNDER_FLOOR = stoneDepthCheck(0, true, 0);
    public static final ConditionSource DEEP_UNDER_FLOOR = stoneDepthCheck(0, true, 6);

    /** Top solid block counts depth 1; surfaceDepth widens the band, secondaryRange adds 0..range by the secondary noise. */
    private static ConditionSource stoneDepthCheck(int offset, boolean addSurfaceDepth, int secondaryRange) {
        return c -> () -> c.stoneDepthAbove <= 1 + offset + (addSurfaceDepth ? c.surfaceDepth : 0)
                + (int) Math.round((c.secondary() + 1.0D) * 0.5D * secondaryRange);
    }

    public static RuleSource state(BlockState state) {
        return new BlockRuleSource(state);
    }

    public static RuleSource sequence(RuleSource... rules) {
        return new SequenceRuleSource(List.of(rules));
    }

    public static RuleSource ifTrue(ConditionSource condition, RuleSource rule) {
        return c -> {
            Condition test = condition.apply(c);
            SurfaceRule then = rule.apply(c);
            return (x, y, z) -> test.test() ? then.tryApply(x, y, z) : null;
        };
    }

    @SafeVarargs
    public static ConditionSource isBiome(ResourceKey<Biome>... biomes) {
        Set<ResourceKey<Biome>> keys = Set.copyOf(Arrays.asList(biomes));
        return c -> () -> c.biome().unwrapKey().map(keys::contains).orElse(false);
    }

    public static ConditionSource abovePreliminarySurface() {
        return c -> () -> c.blockY >= c.getMinSurfaceLevel();
    }

    public static ConditionSource waterBlockCheck(int offset, int surfaceDepthMultiplier) {
        return c -> () -> c.waterHeight == Integer.MIN_VALUE || c.blockY >= c.waterHeight + offset + c.surfaceDepth * surfaceDepthMultiplier;
    }

    public static ConditionSource steep() {
        return c -> () -> c.steep;
    }

    public static ConditionSource noiseCondition(ResourceKey<NormalNoise.NoiseParameters> noise, double minimum, double maximum) {
        long salt = noise.location().hashCode();
        return c -> () -> {
            double value = c.randomState.noise(salt, c.blockX / 8.0D, c.blockZ / 8.0D);
            return value >= minimum && value <= maximum;
        };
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
    }

    public interface SurfaceRule {
        BlockState tryApply(int x, int y, int z);
    }

    public interface RuleSource extends Function<Context, SurfaceRule> {
        /** Data form: {"type": "minecraft:block", "result_state": {...}} or {"type": "minecraft:sequence", "sequence": [...]}. */
        Codec<RuleSource> CODEC = Codec.STRING.dispatch(rule -> rule instanceof SequenceRuleSource ? "minecraft:sequence" : "minecraft:block",
                type -> type.equals("minecraft:sequence") ? SequenceRuleSource.CODEC.codec() : BlockRuleSource.CODEC.codec());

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
}
