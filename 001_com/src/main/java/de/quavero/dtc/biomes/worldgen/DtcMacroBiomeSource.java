/*
 * Picks the Overworld biome for each quart position by first asking the native multi-noise source,
 * then deciding whether to keep that answer or replace it with one of five canonical land biomes.
 * getNoiseBiome samples the climate point and checks it against the shared exact-tie resolver; on
 * a protected tie it returns the native holder for the expected key. Otherwise it keeps any
 * preserved native biome (water, shore or the two cave biomes) and maps every other column through
 * the seed-bound land layout. The layout and the protected holders live in one SeedBinding that
 * bindSeed publishes once, so bindSeed must run before any sample that reaches those branches.
 */
package de.quavero.dtc.biomes.worldgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.dtc.biomes.DtcBiomeRegistries;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;

/** Overworld macro biome source: canonical land, exact native water, protected native tie-contours. */
public final class DtcMacroBiomeSource extends BiomeSource
{
    /**
     * Static and shared by every instance; getNoiseBiome treats a negative index from
     * protectedTieIndex as "no protected tie here".
     */
    private static final DtcExactTieResolver EXACT_TIE_RESOLVER = DtcExactTieResolver.overworld();

    /**
     * Decoding goes through the public constructor, so a decoded source always uses the native
     * source as its own resolver and therefore takes the direct sampling path.
     */
    public static final MapCodec<DtcMacroBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        BiomeSource.CODEC.fieldOf("native_overworld").forGetter(source -> source.nativeOverworld),
        Biome.CODEC.fieldOf("pine_forest").forGetter(source -> source.pineForest),
        Biome.CODEC.fieldOf("burnt_forest").forGetter(source -> source.burntForest),
        Biome.CODEC.fieldOf("desert").forGetter(source -> source.desert),
        Biome.CODEC.fieldOf("snow").forGetter(source -> source.snow),
        Biome.CODEC.fieldOf("radioactive_wasteland").forGetter(source -> source.radioactiveWasteland)
    ).apply(
        instance,
        DtcMacroBiomeSource::new
    ));

    private final BiomeSource nativeOverworld;
    /**
     * Supplies the base biome; the package-private constructor lets it differ from
     * nativeOverworld, which otherwise serves both roles.
     */
    private final BiomeResolver nativeBiomeResolver;
    /**
     * Non-null only when the resolver is the native source itself (identity check in the
     * constructor), letting getNoiseBiome sample the climate once and reuse that point.
     */
    private final MultiNoiseBiomeSource directNative;
    private final Holder<Biome> pineForest;
    private final Holder<Biome> burntForest;
    private final Holder<Biome> desert;
    private final Holder<Biome> snow;
    private final Holder<Biome> radioactiveWasteland;
    /**
     * Only read by collectPossibleBiomes, so the five replacements are always advertised even if
     * no column ever selects them.
     */
    private final List<Holder<Biome>> canonicalBiomes;
    /**
     * Written once inside the lock in bindSeed and read without locking elsewhere; volatile makes
     * the published record visible to sampling threads.
     */
    private volatile SeedBinding binding;

    public DtcMacroBiomeSource(
        final BiomeSource nativeOverworld,
        final Holder<Biome> pineForest,
        final Holder<Biome> burntForest,
        final Holder<Biome> desert,
        final Holder<Biome> snow,
        final Holder<Biome> radioactiveWasteland
    )
    {
        this(nativeOverworld, pineForest, burntForest, desert, snow, radioactiveWasteland, nativeOverworld);
    }

    /** Package-private constructor that takes a separate resolver for native biomes. */
    DtcMacroBiomeSource(
        final BiomeSource nativeOverworld,
        final Holder<Biome> pineForest,
        final Holder<Biome> burntForest,
        final Holder<Biome> desert,
        final Holder<Biome> snow,
        final Holder<Biome> radioactiveWasteland,
        final BiomeResolver nativeBiomeResolver
    )
    {
        this.nativeOverworld = Objects.requireNonNull(nativeOverworld, "native Overworld biome source");
        // Anything other than the stable Overworld multi-noise preset is rejected before any field
        // is set.
        if (!(nativeOverworld instanceof MultiNoiseBiomeSource native_)
            || !native_.stable(MultiNoiseBiomeSourceParameterLists.OVERWORLD))
        {
            throw new IllegalArgumentException("native biome source must be the stable minecraft:overworld preset");
        }
        this.nativeBiomeResolver = Objects.requireNonNull(nativeBiomeResolver, "native biome resolver");
        this.directNative = nativeBiomeResolver == nativeOverworld ? (MultiNoiseBiomeSource)nativeOverworld : null;
        this.pineForest = requireHolder(pineForest, "pine forest biome");
        this.burntForest = requireHolder(burntForest, "burnt forest biome");
        this.desert = requireHolder(desert, "desert biome");
        this.snow = requireHolder(snow, "snow biome");
        this.radioactiveWasteland = requireHolder(radioactiveWasteland, "radioactive wasteland biome");
        this.canonicalBiomes = List.of(
            this.pineForest,
            this.burntForest,
            this.desert,
            this.snow,
            this.radioactiveWasteland
        );
    }

    /** Binds this source to the world seed passed to {@code createState}; a different seed later fails. */
    public void bindSeed(final long seed)
    {
        // Fast path: an existing binding only has to match the seed, so repeated calls with the
        // same seed do nothing.
        SeedBinding binding = this.binding;
        if (binding != null) {
            requireSameSeed(binding, seed);
            return;
        }
        // Double-checked locking: the binding is read again under the lock so that two threads
        // racing on the first call build exactly one SeedBinding.
        synchronized (this) {
            SeedBinding bound = this.binding;
            if (bound != null) {
                requireSameSeed(bound, seed);
                return;
            }
            this.binding = createBinding(seed);
        }
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes()
    {
        // Native biomes that would be replaced are filtered out; distinct drops a canonical holder
        // that also appears among the kept native biomes.
        return Stream.concat(this.nativeOverworld.possibleBiomes().stream()
                .filter(DtcMacroBiomeSource::preservesNativeBiome), this.canonicalBiomes.stream())
            .distinct();
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec()
    {
        return DtcBiomeRegistries.MACRO_REGIONS.get();
    }

    @Override
    public Holder<Biome> getNoiseBiome(final int quartX, final int quartY, final int quartZ, final Climate.Sampler sampler)
    {
        Objects.requireNonNull(sampler, "climate sampler");
        final Climate.TargetPoint target;
        final Holder<Biome> base;
        // Direct path: the sampled target feeds both the native lookup and the tie check below.
        if (this.directNative != null) {
            target = sampler.sample(quartX, quartY, quartZ);
            base = this.directNative.getNoiseBiome(target);
        } else {
            // Resolver path: the resolver does its own sampling, so the target is sampled
            // separately because the tie check still needs it.
            base = this.nativeBiomeResolver.getNoiseBiome(quartX, quartY, quartZ, sampler);
            target = sampler.sample(quartX, quartY, quartZ);
        }
        // The tie check runs before the preservation check, so a protected tie yields a protected
        // native biome even when the base biome would be replaced by land.
        final int tieIndex = EXACT_TIE_RESOLVER.protectedTieIndex(target);
        if (tieIndex >= 0) {
            final ResourceKey<Biome> expected = EXACT_TIE_RESOLVER.biomeAt(tieIndex);
            // On a protected tie the native biome is kept if it already matches;
            // otherwise the protected native holder for that key is returned.
            if (base.unwrapKey().filter(expected::equals).isPresent()) {
                return base;
            }
            // The binding is only needed when the base biome does not already carry the expected
            // key.
            final SeedBinding currentBinding = this.binding;
            if (currentBinding == null) {
                throw new IllegalStateException("DTC macro biome source was sampled before seed binding");
            }
            // Lookup in the map built by createBinding, keyed by the protected native biome keys.
            final Holder<Biome> protectedBiome = currentBinding.protectedBiomes().get(expected);
            if (protectedBiome == null) {
                throw new IllegalStateException(
                    "protected exact-tie biome is absent from native Overworld source: " + expected.location()
                );
            }
            return protectedBiome;
        }
        // Preserved native biomes pass through unchanged; only the remaining land columns reach
        // the layout.
        if (preservesNativeBiome(base)) {
            return base;
        }
        final SeedBinding seedBinding = this.binding;
        if (seedBinding == null) {
            throw new IllegalStateException("DTC macro biome source was sampled before seed binding");
        }
        // The land layout is sampled in block coordinates.
        return biomeFor(DtcIrregularBiomeSampler.sample(seedBinding.layout(), QuartPos.toBlock(quartX), QuartPos.toBlock(quartZ)));
    }

    /**
     * Whether a native biome is kept: one of the protected keys, or tagged ocean, deep ocean,
     * river or beach. While tags are not yet bound, the tag check yields {@code false}.
     */
    public static boolean preservesNativeBiome(final Holder<Biome> biome)
    {
        Objects.requireNonNull(biome, "native biome");
        // A holder with no key maps to false here and falls through to the tag checks.
        if (biome.unwrapKey()
            .map(DtcNativeDelegation::preserves)
            .orElse(false)) {
            return true;
        }
        try {
            return biome.is(BiomeTags.IS_OCEAN)
                || biome.is(BiomeTags.IS_DEEP_OCEAN)
                || biome.is(BiomeTags.IS_RIVER)
                || biome.is(BiomeTags.IS_BEACH);
        } catch (final IllegalStateException exception) {
            // Only the unbound-tags state is swallowed; any other IllegalStateException is
            // rethrown unchanged.
            if ("Tags not bound".equals(exception.getMessage())) {
                return false;
            }
            throw exception;
        }
    }

    private Holder<Biome> biomeFor(final DtcLandBiome biome)
    {
        // The switch expression has no default, so adding a DtcLandBiome constant requires a new
        // case here.
        return switch (biome) {
            case PINE_FOREST -> this.pineForest;
            case BURNT_FOREST -> this.burntForest;
            case DESERT -> this.desert;
            case SNOW -> this.snow;
            case RADIOACTIVE_WASTELAND -> this.radioactiveWasteland;
        };
    }

    /** DTC land biome of a block column, without checking preserved native biomes. */
    public Holder<Biome> landBiomeAt(final int blockX, final int blockZ)
    {
        // Unlike getNoiseBiome, no tie or preservation check is made, so a column under an ocean
        // still reports its land role.
        final SeedBinding currentBinding = this.binding;
        if (currentBinding == null) {
            throw new IllegalStateException("DTC macro biome source was sampled before seed binding");
        }
        return this.biomeFor(DtcIrregularBiomeSampler.sample(currentBinding.layout(), blockX, blockZ));
    }

    private static Holder<Biome> requireHolder(final Holder<Biome> biome, final String name)
    {
        return Objects.requireNonNull(biome, name);
    }

    private SeedBinding createBinding(final long seed)
    {
        // Collects the native holders whose keys are protected; toUnmodifiableMap throws
        // IllegalStateException if two holders share a key.
        final Map<ResourceKey<Biome>, Holder<Biome>> protectedBiomes = this.nativeOverworld.possibleBiomes()
            .stream()
            .filter(biome -> biome.unwrapKey().map(DtcNativeDelegation::preserves).orElse(false))
            .collect(Collectors.toUnmodifiableMap(biome -> biome.unwrapKey().orElseThrow(), Function.identity()));
        // The keys must equal the full protected set: a missing protected biome fails here at
        // binding time rather than later while sampling.
        if (!protectedBiomes.keySet().equals(DtcNativeDelegation.biomes())) {
            throw new IllegalStateException("native Overworld source does not expose the exact 16 protected biomes");
        }
        // The layout keeps its world seed, which requireSameSeed compares against on later
        // bindSeed calls.
        return new SeedBinding(DtcMacroLayout.fromSeed(seed), protectedBiomes);
    }

    private static void requireSameSeed(final SeedBinding binding, final long seed)
    {
        if (binding.layout().worldSeed() != seed) {
            throw new IllegalStateException("DTC macro biome source is already bound to another seed");
        }
    }

    /** Seed-bound land layout plus the native holders of the protected biomes. */
    private record SeedBinding(
        DtcMacroLayout layout,
        Map<ResourceKey<Biome>, Holder<Biome>> protectedBiomes
    )
    {
    }
}
