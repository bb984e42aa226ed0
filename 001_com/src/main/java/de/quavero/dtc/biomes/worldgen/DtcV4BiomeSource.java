/*
 * Serves biomes by sending every noise sample to a DtcMacroBiomeSource built over the native
 * Overworld source and the five land-role biomes. Once a city terrain plan is bound,
 * surface-hydrology biomes are swapped for the land role wherever the plan excludes hydrology.
 * Calls must come in a set order: bindSeed first, which also binds the delegate, then bindCityPlan
 * with a plan carrying the same seed. mandatoryBiomeRooms works only after bindSeed, and when
 * requires_city_plan is set, noise sampling throws until a plan is bound.
 */
package de.quavero.dtc.biomes.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.dtc.biomes.DtcBiomeRegistries;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/** V4 biome source combining preserved native Overworld biomes with the five DTC land roles. */
public final class DtcV4BiomeSource extends BiomeSource {
	/**
	 * requires_city_plan falls back to false when absent, while every biome field and
	 * native_overworld must be present; decoding goes through the public constructor, so the
	 * native source also serves as the resolver.
	 */
	public static final MapCodec<DtcV4BiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
			BiomeSource.CODEC.fieldOf("native_overworld")
					.forGetter(source -> source.nativeOverworld),
			Biome.CODEC.fieldOf("pine_forest").forGetter(source -> source.pineForest),
			Biome.CODEC.fieldOf("burnt_forest").forGetter(source -> source.burntForest),
			Biome.CODEC.fieldOf("desert").forGetter(source -> source.desert),
			Biome.CODEC.fieldOf("snow").forGetter(source -> source.snow),
			Biome.CODEC.fieldOf("radioactive_wasteland")
					.forGetter(source -> source.radioactiveWasteland),
			Codec.BOOL.optionalFieldOf("requires_city_plan", false)
					.forGetter(DtcV4BiomeSource::requiresCityPlan))
			.apply(instance, DtcV4BiomeSource::new));

	private final BiomeSource nativeOverworld;
	private final Holder<Biome> pineForest;
	private final Holder<Biome> burntForest;
	private final Holder<Biome> desert;
	private final Holder<Biome> snow;
	private final Holder<Biome> radioactiveWasteland;
	private final boolean requiresCityPlan;
	private final DtcMacroBiomeSource landDelegate;
	private final List<Holder<Biome>> canonicalBiomes;
	/**
	 * Null until bindSeed runs; once set it is never replaced, and every later seed must equal it.
	 */
	private volatile SeedBinding seedBinding;
	/**
	 * Set at most once, and only after seedBinding exists, so a bound plan always carries the
	 * bound seed.
	 */
	private volatile DtcV4CityTerrainPlan cityPlan;

	public DtcV4BiomeSource(BiomeSource nativeOverworld, Holder<Biome> pineForest,
			Holder<Biome> burntForest, Holder<Biome> desert, Holder<Biome> snow,
			Holder<Biome> radioactiveWasteland, boolean requiresCityPlan) {
		// BiomeSource is itself a BiomeResolver, so the native source doubles as the delegate's
		// resolver.
		this(nativeOverworld, pineForest, burntForest, desert, snow, radioactiveWasteland,
				requiresCityPlan, nativeOverworld);
	}

	/**
	 * Package-private entry that lets a different resolver stand in for native biome lookups while
	 * the codec still records nativeOverworld.
	 */
	DtcV4BiomeSource(BiomeSource nativeOverworld, Holder<Biome> pineForest,
			Holder<Biome> burntForest, Holder<Biome> desert, Holder<Biome> snow,
			Holder<Biome> radioactiveWasteland, boolean requiresCityPlan,
			BiomeResolver nativeResolver) {
		this.nativeOverworld = Objects.requireNonNull(nativeOverworld, "native Overworld");
		this.pineForest = Objects.requireNonNull(pineForest, "pine forest");
		this.burntForest = Objects.requireNonNull(burntForest, "burnt forest");
		this.desert = Objects.requireNonNull(desert, "desert");
		this.snow = Objects.requireNonNull(snow, "snow");
		this.radioactiveWasteland = Objects.requireNonNull(radioactiveWasteland, "radioactive wasteland");
		this.requiresCityPlan = requiresCityPlan;
		this.landDelegate = new DtcMacroBiomeSource(nativeOverworld,
				pineForest, burntForest, desert, snow, radioactiveWasteland,
				Objects.requireNonNull(nativeResolver, "native resolver"));
		this.canonicalBiomes = List.of(pineForest, burntForest, desert, snow, radioactiveWasteland);
	}

	public boolean requiresCityPlan() {
		return requiresCityPlan;
	}

	/**
	 * Rebuilds the plan from the seed on each call rather than caching it.
	 */
	public DtcV4BiomeRoomPlan mandatoryBiomeRooms() {
		SeedBinding binding = seedBinding;
		if (binding == null)
			throw new IllegalStateException("V4 biome rooms are unavailable before seed binding");
		return DtcV4BiomeRoomPlan.fromSeed(binding.worldSeed());
	}

	@Override
	protected Stream<Holder<Biome>> collectPossibleBiomes() {
		// Native biomes the delegate would replace are dropped; distinct() removes any role biome
		// the native source also lists.
		return Stream.concat(nativeOverworld.possibleBiomes().stream()
				.filter(DtcMacroBiomeSource::preservesNativeBiome), canonicalBiomes.stream()).distinct();
	}

	@Override
	protected MapCodec<? extends BiomeSource> codec() {
		return DtcBiomeRegistries.MACRO_REGIONS_V4.get();
	}

	@Override
	public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
		// The volatile field is read once, so the null check and the hydrology swap below see the
		// same plan.
		DtcV4CityTerrainPlan plan = cityPlan;
		if (requiresCityPlan && plan == null)
			throw new IllegalStateException("dtc_overworld_v4 requires a Cities plan before biome generation");
		Holder<Biome> sampledBiome = landDelegate.getNoiseBiome(quartX, quartY, quartZ, Objects.requireNonNull(sampler, "climate sampler"));
		// A swap needs three things: a bound plan, a sampled biome whose key counts as surface
		// hydrology, and a plan that excludes hydrology at that sample's block corner; quart 10
		// maps to block 40.
		if (plan != null && sampledBiome.unwrapKey().map(DtcNativeDelegation::isSurfaceHydrology).orElse(false)
				&& plan.excludesHydrologyAtBiomeSample(QuartPos.toBlock(quartX), QuartPos.toBlock(quartZ)))
			return landDelegate.landBiomeAt(QuartPos.toBlock(quartX), QuartPos.toBlock(quartZ));
		return sampledBiome;
	}

	/**
	 * Surface land role at an absolute block position.
	 */
	public Holder<Biome> landBiomeAt(int blockX, int blockZ) {
		return landDelegate.landBiomeAt(blockX, blockZ);
	}

	void bindSeed(long worldSeed) {
		// Lock-free fast path for the common case where the seed is already bound.
		SeedBinding existing = seedBinding;
		if (existing != null) {
			requireSameSeed(existing.worldSeed(), worldSeed);
			return;
		}
		// The check is repeated under the lock so two racing callers cannot both bind the
		// delegate.
		synchronized (this) {
			existing = seedBinding;
			if (existing != null) {
				requireSameSeed(existing.worldSeed(), worldSeed);
				return;
			}
			// The delegate is bound before seedBinding is published, so a thread that sees the
			// binding finds the delegate already seeded.
			landDelegate.bindSeed(worldSeed);
			seedBinding = new SeedBinding(worldSeed);
		}
	}

	void bindCityPlan(DtcV4CityTerrainPlan plan) {
		Objects.requireNonNull(plan, "city terrain plan");
		synchronized (this) {
			// A second plan is rejected even when it matches the first.
			if (cityPlan != null)
				throw new IllegalStateException("V4 biome source already has a Cities plan");
			SeedBinding binding = seedBinding;
			if (binding == null)
				throw new IllegalStateException("V4 biome source seed must be bound before the Cities plan");
			requireSameSeed(binding.worldSeed(), plan.worldSeed());
			this.cityPlan = plan;
		}
	}

	private static void requireSameSeed(long existingSeed, long requestedSeed) {
		if (existingSeed != requestedSeed)
			throw new IllegalStateException("V4 worldgen is already bound to another seed");
	}

	private record SeedBinding(long worldSeed) {
	}
}
