package de.quavero.dtc.biomes.client.render;

import com.mojang.logging.LogUtils;

import de.quavero.dtc.biomes.client.DtcBiomesClientConfig;
import de.quavero.dtc.biomes.client.render.port211.BlockStateModelPart;
import de.quavero.dtc.biomes.client.render.port211.MutableQuad;
import de.quavero.dtc.biomes.client.render.port211.UVPair;
import de.quavero.dtc.biomes.client.render.port211.VanillaParts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Deterministic Wang-tile variation for block models.
 *
 * <p>At model-bake time every face whose sprite has complete 16-tile sets is pre-baked once per tile sprite, and
 * the block states that can emit such faces are wrapped in a {@link DtcWangBlockStateModel}, which picks the
 * variant from the block position. Disabled by the client config or -Ddtc.biomes.wang=false.
 */
public final class DtcWangWalls {
	private static final Logger LOGGER = LogUtils.getLogger();

	/** Resource directory scanned for Wang tile PNGs. */
	static final String TILE_RESOURCE_DIRECTORY = "textures/block/wang";

	private DtcWangWalls() {
	}

	/**
	 * Replaces entries of the given registry in place. It does nothing when the config is off or
	 * no complete tile set exists.
	 */
	static void install(Map<BlockState, BakedModel> modelRegistry, Function<ResourceLocation, TextureAtlasSprite> spriteGetter) {
		if (!DtcBiomesClientConfig.wangWalls()) {
			LOGGER.info("DTC Wang walls: disabled by client config or -Ddtc.biomes.wang=false");
			return;
		}
		try {
			// Only sprites backed by a tile PNG in this reload's resources may be resolved.
			final Set<ResourceLocation> atlasSprites = presentTileSprites(Minecraft.getInstance().getResourceManager());
			if (!hasCompleteTileSet(atlasSprites)) {
				LOGGER.info("DTC Wang walls: no complete Wang tile set in the blocks atlas, nothing wrapped ({} tile PNG(s))",
					atlasSprites.size());
				return;
			}
			// Ids without a tile PNG in this reload resolve to null, which tiles() treats as a
			// missing tile.
			installUnchecked(modelRegistry, guarded(spriteGetter, atlasSprites::contains));
		} catch (RuntimeException | LinkageError e) {
			// A failure here only disables Wang walls for this reload.
			LOGGER.warn("DTC Wang walls: disabled for this reload after an unexpected model", e);
		}
	}

	/**
	 * Sprite ids of every b7_biomes PNG under the Wang tile directory.
	 */
	static Set<ResourceLocation> presentTileSprites(ResourceManager resourceManager) {
		final Set<ResourceLocation> sprites = new HashSet<>();
		// Only PNGs in the b7_biomes namespace are considered.
		final Map<ResourceLocation, ?> pngs = resourceManager.listResources(TILE_RESOURCE_DIRECTORY,
			id -> "b7_biomes".equals(id.getNamespace()) && id.getPath().endsWith(".png"));
		for (ResourceLocation id : pngs.keySet()) {
			final ResourceLocation sprite = spriteIdOf(id);
			if (sprite != null) {
				sprites.add(sprite);
			}
		}
		return sprites;
	}

	@Nullable
	static ResourceLocation spriteIdOf(ResourceLocation pngId) {
		final String path = pngId.getPath();
		if (!path.startsWith("textures/") || !path.endsWith(".png")) {
			return null;
		}
		// For example, b7_biomes:textures/block/wang/stone/00.png becomes
		// b7_biomes:block/wang/stone/00.
		return ResourceLocation.fromNamespaceAndPath(pngId.getNamespace(), path.substring("textures/".length(), path.length() - ".png".length()));
	}

	/**
	 * True when at least one sprite id ends in /00 and every id of its 16-set (/00../15) is present.
	 */
	static boolean hasCompleteTileSet(Set<ResourceLocation> atlasSprites) {
		for (ResourceLocation id : atlasSprites) {
			final String path = id.getPath();
			if (!path.endsWith("/00")) {
				continue;
			}
			// The base keeps its trailing slash, so "wang/stone/00" gives "wang/stone/". Tiles
			// below 10 are zero-padded, so 5 becomes "05".
			final String base = path.substring(0, path.length() - 2);
			boolean complete = true;
			for (int i = 1; i < 16 && complete; i++) {
				complete = atlasSprites.contains(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), base + (i < 10 ? "0" : "") + i));
			}
			if (complete) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolves only the ids accepted by the predicate; every other id yields null.
	 */
	static Function<ResourceLocation, TextureAtlasSprite> guarded(Function<ResourceLocation, TextureAtlasSprite> spriteGetter,
			Predicate<ResourceLocation> spriteExists) {
		return id -> spriteExists.test(id) ? spriteGetter.apply(id) : null;
	}

	private static void installUnchecked(Map<BlockState, BakedModel> modelRegistry,
			Function<ResourceLocation, TextureAtlasSprite> spriteGetter) {
		// These caches are shared across all block states. tileCache also stores empty arrays for
		// sprites without tiles.
		final Map<ResourceLocation, TextureAtlasSprite[]> tileCache = new HashMap<>();
		final IdentityHashMap<BlockStateModelPart, WangPart> partCache = new IdentityHashMap<>();
		final Map<BlockState, Boolean> affected = new IdentityHashMap<>();
		int wangQuads = 0;
		// Pre-filter: only block states that can draw a sprite with a complete tile set.
		final List<Map.Entry<BlockState, BakedModel>> candidates = new ArrayList<>();
		for (Map.Entry<BlockState, BakedModel> entry : modelRegistry.entrySet()) {
			if (mayUseWangSprite(entry.getKey(), entry.getValue(), spriteGetter, tileCache)) {
				candidates.add(entry);
			}
		}
		LOGGER.info("DTC Wang walls: {} of {} block state(s) can draw a Wang source sprite",
			candidates.size(), modelRegistry.size());
		// Enumerate the parts of every candidate in parallel, then build each distinct part's Wang table once.
		final VanillaParts.Interner interner = new VanillaParts.Interner();
		// toList keeps the candidate order, so enumerated.get(i) belongs to candidates.get(i).
		final List<List<BlockStateModelPart>> enumerated = candidates.parallelStream()
			.map(entry -> sampleParts((seeds, batch) -> collectStaticParts(interner, entry.getKey(), entry.getValue(), seeds, batch)))
			.toList();
		for (int i = 0; i < candidates.size(); i++) {
			final BlockState state = candidates.get(i).getKey();
			boolean wraps = false;
			for (BlockStateModelPart part : enumerated.get(i)) {
				WangPart wangPart = partCache.get(part);
				// A cached null means "no Wang quads". containsKey tells it apart from a part not
				// built yet, so each distinct part is built exactly once.
				if (wangPart == null && !partCache.containsKey(part)) {
					wangPart = WangPart.build(part, spriteGetter, tileCache);
					partCache.put(part, wangPart);
					if (wangPart != null) {
						wangQuads += wangPart.wangQuadCount;
					}
				}
				// A state is wrapped if any of its parts has at least one Wang quad.
				wraps |= wangPart != null;
			}
			if (wraps) {
				affected.put(state, Boolean.TRUE);
			}
		}
		if (affected.isEmpty()) {
			LOGGER.info("DTC Wang walls: no complete Wang tile set in the blocks atlas, nothing wrapped");
			return;
		}
		// Key the table by the vanilla quads the wrapped models emit.
		final IdentityHashMap<BakedQuad, DtcWangWalls.WangQuad> table = new IdentityHashMap<>();
		partCache.forEach((part, wangPart) -> {
			if (wangPart != null) {
				wangPart.register(table);
			}
		});
		// One read-only table is shared by every wrapper created below.
		final Map<BakedQuad, DtcWangWalls.WangQuad> frozen = Collections.unmodifiableMap(table);
		modelRegistry.replaceAll((state, model) -> affected.containsKey(state) ? new DtcWangBlockStateModel(model, frozen) : model);
		// Counts only sprites with at least one complete set. Cached empty arrays for misses are
		// excluded.
		final long sets = tileCache.values().stream().filter(tiles -> tiles.length >= 16).count();
		LOGGER.info("DTC Wang walls: {} texture set(s), {} block state(s) wrapped, {} face(s) pre-baked x16",
			sets, affected.size(), wangQuads);
	}

	/** Collects the parts a model emits for the random sources handed out by the supplier. */
	@FunctionalInterface
	interface PartSampler {
		void collect(Supplier<RandomSource> seeds, List<BlockStateModelPart> batch);
	}

	/** Collects the model's parts across its render types for one random source. */
	private static void collectStaticParts(VanillaParts.Interner interner, BlockState state, BakedModel model,
			Supplier<RandomSource> seeds, List<BlockStateModelPart> batch) {
		// Every seeds.get() rewinds the source, so the render-type query and each quad query see
		// the same random sequence.
		final ChunkRenderTypeSet layers = model.getRenderTypes(state, seeds.get(), ModelData.EMPTY);
		batch.add(interner.collect(model, state, seeds, ModelData.EMPTY, layers));
	}

	private static final Direction[] DIRECTIONS = Direction.values();

	/**
	 * Number of enumerated probes; grows up to {@link #MAX_ENUMERATED_PROBES} when a model asks for a larger bound.
	 */
	static final int ENUMERATED_PROBES = 128;
	/** Upper limit of the enumerated probe range. */
	static final int MAX_ENUMERATED_PROBES = 4096;
	/** Number of seeded random sources tried after the enumerated probes. */
	static final int MIXED_SEEDS = 32;

	/**
	 * Whether any quad the model may emit for this state uses a sprite with at least one complete tile set,
	 * probed with the same random sources as {@link #sampleParts}. A model that throws counts as not using one.
	 */
	private static boolean mayUseWangSprite(BlockState state, BakedModel model,
			Function<ResourceLocation, TextureAtlasSprite> spriteGetter, Map<ResourceLocation, TextureAtlasSprite[]> tileCache) {
		int maxBound = 0;
		int probes = ENUMERATED_PROBES;
		// The probe count grows to the widest bound seen, capped at 4096, and never drops below
		// 128. For example, a model asking nextInt(300) is probed 300 times, once for each choice.
		for (int i = 0; i < probes; i++, probes = Math.max(probes, Math.min(MAX_ENUMERATED_PROBES, maxBound))) {
			final EnumeratingRandom input = new EnumeratingRandom(i);
			try {
				if (fetchHasWangSprite(state, model, input::rewind, spriteGetter, tileCache)) {
					return true;
				}
			} catch (RuntimeException ignored) {
				// A model that throws is treated as drawing no Wang sprite.
				return false;
			}
			maxBound = Math.max(maxBound, input.maxBound);
			// If probe 0 draws nothing from the random source, every later probe would give the
			// same result.
			if (i == 0 && !input.used) {
				return false; // the model never consulted the random
			}
		}
		for (int i = 0; i < MIXED_SEEDS; i++) {
			// Seeded sources cover choices that come from unbounded draws such as nextFloat, which
			// the enumeration does not steer.
			final long seed = DtcWangMath.mix(0x5DEECE66DL + i);
			final RandomSource recording = RandomSource.create(seed);
			try {
				if (fetchHasWangSprite(state, model, () -> {
					// Reseeding on every get() makes each call within one fetch start from the
					// same state.
					recording.setSeed(seed);
					return recording;
				}, spriteGetter, tileCache)) {
					return true;
				}
			} catch (RuntimeException ignored) {
				return false;
			}
		}
		return false;
	}

	private static boolean fetchHasWangSprite(BlockState state, BakedModel model, Supplier<RandomSource> seeds,
			Function<ResourceLocation, TextureAtlasSprite> spriteGetter, Map<ResourceLocation, TextureAtlasSprite[]> tileCache) {
		for (RenderType type : model.getRenderTypes(state, seeds.get(), ModelData.EMPTY)) {
			// Lists 0..5 are the cull faces, 6 the unculled quads.
			for (int list = 0; list < 7; list++) {
				for (BakedQuad quad : model.getQuads(state, list == 6 ? null : DIRECTIONS[list], seeds.get(), ModelData.EMPTY, type)) {
					final TextureAtlasSprite sprite = quad.getSprite();
					// tiles() caches its result, including misses, so each sprite is resolved only
					// once.
					if (sprite != null && tiles(sprite.contents().name(), spriteGetter, tileCache).length >= 16) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * The distinct parts a model may emit, first over enumerated probes, then over seeded random sources. Stops at
	 * the first exception, keeping what was collected so far.
	 */
	static List<BlockStateModelPart> sampleParts(PartSampler sampler) {
		// Parts are de-duplicated by identity, keeping the order in which they were first seen.
		final IdentityHashMap<BlockStateModelPart, Boolean> seen = new IdentityHashMap<>();
		final List<BlockStateModelPart> sample = new ArrayList<>(4);
		final List<BlockStateModelPart> batch = new ArrayList<>(4);
		// The widest bound requested so far extends the probe range, up to MAX_ENUMERATED_PROBES.
		int maxBound = 0;
		int probes = ENUMERATED_PROBES;
		for (int i = 0; i < probes; i++, probes = Math.max(probes, Math.min(MAX_ENUMERATED_PROBES, maxBound))) {
			batch.clear();
			final EnumeratingRandom input = new EnumeratingRandom(i);
			try {
				sampler.collect(input::rewind, batch);
			} catch (RuntimeException ignored) {
				// An exception during enumeration ends sampling at once. One during the seeded
				// phase only stops that phase. In both cases the parts found so far are kept.
				return sample;
			}
			maxBound = Math.max(maxBound, input.maxBound);
			for (BlockStateModelPart part : batch) {
				if (seen.put(part, Boolean.TRUE) == null) {
					sample.add(part);
				}
			}
			if (i == 0 && !input.used) {
				return sample; // the model never consulted the random
			}
		}
		for (int i = 0; i < MIXED_SEEDS; i++) {
			batch.clear();
			final long seed = DtcWangMath.mix(0x5DEECE66DL + i);
			final RandomSource recording = RandomSource.create(seed);
			try {
				sampler.collect(() -> {
					recording.setSeed(seed);
					return recording;
				}, batch);
			} catch (RuntimeException ignored) {
				// Stops the seeded phase after an exception; parts collected so far stay in the
				// sample.
				break; // keep whatever was collected so far
			}
			for (BlockStateModelPart part : batch) {
				if (seen.put(part, Boolean.TRUE) == null) {
					sample.add(part);
				}
			}
		}
		return sample;
	}

	/**
	 * Random source whose bounded draws return the probe index modulo the bound, so successive probes enumerate
	 * the choices of a model; every other draw comes from a fallback seeded from the probe.
	 */
	static final class EnumeratingRandom implements RandomSource {
		/**
		 * Bounded draws depend only on the probe, and rewind() resets the fallback, so repeated
		 * queries within one probe replay the same draws.
		 */
		private final int probe;
		private final RandomSource fallback;
		/** Set when the model consumed any randomness. */
		boolean used;
		/** Largest bound requested by a bounded draw. */
		int maxBound;

		EnumeratingRandom(int probe) {
			this.probe = probe;
			this.fallback = RandomSource.create(DtcWangMath.mix(probe + 1L));
		}

		EnumeratingRandom rewind() {
			fallback.setSeed(DtcWangMath.mix(probe + 1L));
			return this;
		}

		/** The probe index modulo the bound. */
		private int bounded(int bound) {
			used = true;
			if (bound > maxBound) {
				maxBound = bound;
			}
			// floorMod never returns a negative value. For example, probe 5 with bound 3 gives 2.
			return Math.floorMod(probe, bound);
		}

		@Override
		public int nextInt(int bound) {
			// A non-positive bound goes to the fallback and does not raise maxBound.
			if (bound <= 0) {
				used = true;
				return fallback.nextInt(bound);
			}
			return bounded(bound);
		}

		@Override
		public int nextInt(int origin, int bound) {
			if (bound <= origin) {
				used = true;
				return fallback.nextInt(origin, bound);
			}
			return origin + bounded(bound - origin);
		}

		@Override
		public int nextIntBetweenInclusive(int origin, int bound) {
			if (bound < origin) {
				used = true;
				return fallback.nextIntBetweenInclusive(origin, bound);
			}
			// The inclusive range is widened by one. For example, origin 2 and bound 4 give a
			// bound of 3, so the results are 2 to 4.
			return origin + bounded(bound - origin + 1);
		}

		@Override
		public boolean nextBoolean() {
			// Alternates with the probe's parity: even probes give false, odd probes give true.
			return bounded(2) == 1;
		}

		@Override
		public RandomSource fork() {
			used = true;
			return fallback.fork();
		}

		@Override
		public PositionalRandomFactory forkPositional() {
			used = true;
			return fallback.forkPositional();
		}

		@Override
		public void setSeed(long seed) {
			used = true;
			fallback.setSeed(seed);
		}

		@Override
		public int nextInt() {
			used = true;
			return fallback.nextInt();
		}

		@Override
		public long nextLong() {
			used = true;
			// Returns the probe itself rather than a fallback draw, so each probe yields a
			// different long without raising maxBound.
			return probe;
		}

		@Override
		public float nextFloat() {
			used = true;
			return fallback.nextFloat();
		}

		@Override
		public double nextDouble() {
			used = true;
			return fallback.nextDouble();
		}

		@Override
		public double nextGaussian() {
			used = true;
			return fallback.nextGaussian();
		}

		@Override
		public void consumeCount(int count) {
			used = true;
			fallback.consumeCount(count);
		}
	}

	/** Per-part face table: per cull-face list (ordinal 0..5, plus 6 = uncullable), each quad slot either a
	 *  qualifying {@link WangQuad} or {@code null} (passes through). */
	static final class WangPart {
		private static final int UNCULLED = 6;
		final BlockStateModelPart source;
		final DtcWangWalls.@Nullable WangQuad[][] byList;
		final int wangQuadCount;

		private WangPart(BlockStateModelPart source, DtcWangWalls.@Nullable WangQuad[][] byList, int wangQuadCount) {
			this.source = source;
			this.byList = byList;
			this.wangQuadCount = wangQuadCount;
		}

		static DtcWangWalls.@Nullable WangPart build(BlockStateModelPart part, Function<ResourceLocation, TextureAtlasSprite> spriteGetter,
				Map<ResourceLocation, TextureAtlasSprite[]> tileCache) {
			// A list's array is allocated only at its first Wang quad and sized to the whole list,
			// so slot i matches quad i. A null list means none of its quads qualify.
			final DtcWangWalls.@Nullable WangQuad[][] byList = new DtcWangWalls.WangQuad[UNCULLED + 1][];
			int count = 0;
			for (int list = 0; list <= UNCULLED; list++) {
				final List<de.quavero.dtc.biomes.client.render.port211.BakedQuad> quads = part.getQuads(list == UNCULLED ? null : DIRECTIONS[list]);
				DtcWangWalls.WangQuad[] entries = null;
				for (int i = 0; i < quads.size(); i++) {
					final DtcWangWalls.WangQuad entry = wangQuad(quads.get(i), spriteGetter, tileCache);
					if (entry != null) {
						if (entries == null) {
							entries = new DtcWangWalls.WangQuad[quads.size()];
						}
						entries[i] = entry;
						count++;
					}
				}
				byList[list] = entries;
			}
			// Null when no quad qualifies. Callers cache that null to skip the part from then on.
			return count == 0 ? null : new DtcWangWalls.WangPart(part, byList, count);
		}

		/**
		 * The Wang entry for one quad: its sprite must have a complete tile set and its geometry and UVs must yield
		 * a frame in {@link DtcWangMath#frame}; otherwise null.
		 */
		private static DtcWangWalls.@Nullable WangQuad wangQuad(de.quavero.dtc.biomes.client.render.port211.BakedQuad quad,
				Function<ResourceLocation, TextureAtlasSprite> spriteGetter,
				Map<ResourceLocation, TextureAtlasSprite[]> tileCache) {
			final var info = quad.materialInfo();
			final TextureAtlasSprite base = info.sprite();
			// Layer and item render type are needed to re-bake the quad with each tile sprite.
			if (base == null || info.layer() == null || info.itemRenderType() == null) {
				return null;
			}
			final TextureAtlasSprite[] tiles = DtcWangWalls.tiles(base.contents().name(), spriteGetter, tileCache);
			if (tiles.length < 16) {
				return null;
			}
			// UVs relative to the base sprite
			final float u0 = base.getU(0f);
			final float uSpan = base.getU(1f) - u0;
			final float v0 = base.getV(0f);
			final float vSpan = base.getV(1f) - v0;
			// A zero span would divide by zero below.
			if (uSpan == 0f || vSpan == 0f) {
				return null;
			}
			final float[] vx = new float[4];
			final float[] vy = new float[4];
			final float[] vz = new float[4];
			final float[] tu = new float[4];
			final float[] tv = new float[4];
			for (int i = 0; i < 4; i++) {
				final Vector3fc pos = quad.position(i);
				vx[i] = pos.x();
				vy[i] = pos.y();
				vz[i] = pos.z();
				final long uv = quad.packedUV(i);
				tu[i] = (UVPair.unpackU(uv) - u0) / uSpan;
				tv[i] = (UVPair.unpackV(uv) - v0) / vSpan;
			}
			final int[] frame = DtcWangMath.frame(vx, vy, vz, tu, tv);
			// Geometry for which DtcWangMath.frame gives no frame gets no variants.
			if (frame == null) {
				return null;
			}
			// One pre-baked copy of the quad per tile sprite.
			final de.quavero.dtc.biomes.client.render.port211.BakedQuad[] variants = new de.quavero.dtc.biomes.client.render.port211.BakedQuad[tiles.length];
			for (int t = 0; t < tiles.length; t++) {
				variants[t] = new MutableQuad()
					.setFrom(quad)
					.setSpriteAndMoveUv(tiles[t], info.layer(), info.itemRenderType())
					.toBakedQuad();
			}
			return new DtcWangWalls.WangQuad(frame, quad.direction().ordinal(), variants);
		}

		/** Adds this part's Wang quads to the table, keyed by their vanilla form. */
		void register(Map<BakedQuad, DtcWangWalls.WangQuad> table) {
			for (int list = 0; list <= UNCULLED; list++) {
				final DtcWangWalls.WangQuad[] entries = byList[list];
				if (entries == null) {
					continue;
				}
				final List<de.quavero.dtc.biomes.client.render.port211.BakedQuad> quads = source.getQuads(list == UNCULLED ? null : DIRECTIONS[list]);
				for (int i = 0; i < entries.length; i++) {
					if (entries[i] != null) {
						// Slot i is looked up by index, so source.getQuads must return the list in
						// the same order as it did in build.
						table.put(quads.get(i).toVanilla(), entries[i]);
					}
				}
			}
		}
	}

	/**
	 * The pre-baked tile variants of one face; the variant is chosen from the block position by
	 * {@link DtcWangMath#tileFor}.
	 */
	static final class WangQuad {
		final int[] frame;
		final int face;
		final BakedQuad[] variants;
		/** Prebuilt single-element list of each variant. */
		final List<BakedQuad>[] singletons;
		/** Number of complete 16-tile sets. */
		final int sets;

		private WangQuad(int[] frame, int face, de.quavero.dtc.biomes.client.render.port211.BakedQuad[] variants) {
			this.frame = frame;
			this.face = face;
			// The variants are converted to vanilla quads once, here, instead of on every render.
			this.variants = new BakedQuad[variants.length];
			for (int i = 0; i < variants.length; i++) {
				this.variants[i] = variants[i].toVanilla();
			}
			// tiles() returns only whole sets of 16, so 16 to 64 variants give 1 to 4 sets.
			this.sets = variants.length / 16;
			this.singletons = new List[variants.length];
			for (int i = 0; i < variants.length; i++) {
				// The lists are immutable, so getQuads can hand the same instance to every caller.
				this.singletons[i] = List.of(this.variants[i]);
			}
		}

		BakedQuad select(int ox, int oy, int oz) {
			return variants[index(ox, oy, oz)];
		}

		int index(int ox, int oy, int oz) {
			return DtcWangMath.tileFor(frame, face, ox, oy, oz, sets);
		}
	}

	/**
	 * The tile sprites behind one source sprite: up to four complete sets of 16, in order, cached per sprite.
	 * Empty when not even the first set is complete.
	 */
	private static TextureAtlasSprite[] tiles(ResourceLocation base,
			Function<ResourceLocation, TextureAtlasSprite> spriteGetter, Map<ResourceLocation, TextureAtlasSprite[]> cache) {
		// Cached empty arrays for sprites without tiles also return here, so spriteGetter is asked
		// only once per sprite.
		final TextureAtlasSprite[] cached = cache.get(base);
		if (cached != null) {
			return cached;
		}
		// Sets stop at the first one with a missing tile.
		final List<TextureAtlasSprite> packed = new ArrayList<>(16);
		// At most four sets are read. Tile i of set s has index s * 16 + i, so set 2, tile 3 is
		// index 35.
		for (int s = 0; s < 4; s++) {
			final TextureAtlasSprite[] set = new TextureAtlasSprite[16];
			boolean present = true;
			for (int i = 0; i < 16 && present; i++) {
				final ResourceLocation tilePath = ResourceLocation.fromNamespaceAndPath("b7_biomes",
					DtcWangMath.tilePath(base.getNamespace(), base.getPath(), s * 16 + i));
				final TextureAtlasSprite tile = spriteGetter.apply(tilePath);
				// The missing-texture sprite counts as an absent tile.
				present = tile != null && !tile.contents().name().equals(MissingTextureAtlasSprite.getLocation());
				if (present) {
					set[i] = tile;
				}
			}
			// A partial set is dropped, and so are all sets after it.
			if (!present) {
				break;
			}
			packed.addAll(List.of(set));
		}
		final TextureAtlasSprite[] tiles = packed.isEmpty() ? NO_TILES : packed.toArray(new TextureAtlasSprite[0]);
		cache.put(base, tiles);
		return tiles;
	}

	/**
	 * Shared empty array that marks a sprite with no complete set.
	 */
	private static final TextureAtlasSprite[] NO_TILES = new TextureAtlasSprite[0];
}
