/*
 * Decides, for each chunk column, whether a candidate structure start could sit in a biome where
 * one of its structures may generate, and answers true (keep) whenever it cannot tell. capture
 * runs on the server Overworld thread. It gathers evidence about the generator, the biome source
 * and the class bytes of the native classes, builds a Snapshot of each supported structure's
 * allowed biomes and the quart-Y range to sample, and stores a weakly held CaptureBinding. prepare
 * must then be called with that same snapshot to create the single owning cache.
 * retainPotentialStart samples a column once on a cold request, caches a structure bitmask, and
 * answers later requests from it until close releases ownership.
 */
package com.ixnovik.cities.compat.lostcities;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiFunction;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.structures.OceanMonumentStructure;
import net.minecraft.world.level.levelgen.structure.structures.OceanRuinStructure;
import net.minecraft.world.level.levelgen.structure.structures.ShipwreckStructure;

public final class DtcNativeSurfaceBiomeEligibility implements AutoCloseable {
	/**
	 * A structure's bit is a single bit of a long, so at most 64 structures can be told apart.
	 */
	static final int MAX_STRUCTURES = 64, MAX_BIOMES_PER_STRUCTURE = 1024;
	static final int MAX_COLUMNS = 8192, MAX_QUARTS_PER_COLUMN = 1024;
	/**
	 * For a full 1024-quart column this allows 1024 columns, fewer than MAX_COLUMNS, so the sample
	 * budget is usually the tighter limit on tall ranges.
	 */
	static final long MAX_BIOME_SAMPLES = 1_048_576L;
	/**
	 * classDigest reads one byte past this limit so that it can detect and reject a longer class
	 * file.
	 */
	private static final int MAX_CLASS_BYTES = 1_048_576;
	/**
	 * The only subclass of NoiseBasedChunkGenerator accepted besides the base class itself; it
	 * must also be final, extend the base class directly and hash to DTC_GENERATOR_SHA256.
	 */
	private static final String DTC_GENERATOR = "de.quavero.dtc.biomes.worldgen.DtcOverworldChunkGenerator";
	private static final String DTC_GENERATOR_SHA256 =
			"88b4cf9400a419ada54e970bbc8d9aa2019dc828416c740f6af415934a1ccbc8";
	/**
	 * Two digests per class; supportedNativeDigests accepts index 0 across every class or index 1
	 * across every class, so mixing indices fails.
	 */
	private static final Map<String, List<String>> NATIVE_CLASSES = Map.ofEntries(
			Map.entry("net.minecraft.world.level.levelgen.structure.structures.OceanMonumentStructure",
					List.of("c57c3130512c85ecf3b97d02092b11306bdc5054d810ac32c9ccdd7d52acc180",
							"0ccc590ce5da0c9a39a4092cbd5ab871219153396a4525338349295a690ef95a")),
			Map.entry("net.minecraft.world.level.levelgen.structure.structures.OceanRuinStructure",
					List.of("3569c604033f887d5dbfaa6bdc6f89428886e5211cb8493fa9cbc2cc7172918c",
							"3fd22714169d989da138611591148ff89447f12b29dbf58210acf7e1a6f01734")),
			Map.entry("net.minecraft.world.level.levelgen.structure.structures.ShipwreckStructure",
					List.of("7ca51f9df7b2cb78e936a7d062d8707e62851113179c6108c3bcda5a51c5415d",
							"e6d31e8ca62835a7d08413070753a9eebf151ec412d062c221aa48a2cf031218")),
			Map.entry("net.minecraft.world.level.levelgen.structure.Structure",
					List.of("3108b44455f175e314bc49870372791a4b03a97562bbcdf3a164643a71cb142e",
							"e2fcae9703da8bfa68d9733a97f7665492c704dcb5d4cef02ab7b024789035bf")),
			Map.entry("net.minecraft.world.level.chunk.ChunkGenerator",
					List.of("50931954ede82d5b08490b5e65cc6154ff9296001b6749dfa12da138e4820fd8",
							"0ec0e295a1f1fa0fc2fdca90ff3dfd8f50116a86cd86f4ea7f8b57f4500c42c4")),
			Map.entry("net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator",
					List.of("706ded980f65a5c17055c6f57fa010acb972de5f98ac7d41ffdaef3ff3458199",
							"9c72d6a5bc4bab15ece73f20c671f40bed022172c37d5a556856030834fc89dc")),
			Map.entry("net.minecraft.world.level.levelgen.NoiseSettings",
					List.of("53798493865281f73bc666ac875da4606d8672627f13521600faf60afc36babe",
							"0137931d7bbcd141925a335853bd3eca8ef689e904f23af904e4c7095e7c0909")),
			Map.entry("net.minecraft.world.level.LevelHeightAccessor",
					List.of("737539f0ee33b79c6ecb1821fef79c2082e26e2afd632f3197948115d16a6c84",
							"a70f4506bf0c71a29c250805558401cc55165105fed03ab8a76b878a333608a7")),
			Map.entry("net.minecraft.core.QuartPos",
					List.of("053d54bfd254bc748b32591caa299a5ea125039e7acfb006acb99c814319d6b3",
							"116e343b8e0463fe752c675716755d8c15dfef54bcf5dd0ac9c075d865c8ca9a")));
	/**
	 * Set by capture and cleared by prepare; a newer capture replaces it, so an older snapshot can
	 * no longer be prepared.
	 */
	private static DtcNativeSurfaceBiomeEligibility.CaptureBinding pendingCapture;

	/**
	 * Held weakly, so an owner that is dropped without close stops blocking capture and prepare
	 * once it is collected.
	 */
	private static WeakReference<DtcNativeSurfaceBiomeEligibility> currentOwner =
			new WeakReference<>(null);
	private final DtcNativeSurfaceBiomeEligibility.Snapshot snapshot;
	/**
	 * Chunk position (ChunkPos.toLong) mapped to the OR of the structure bits whose biomes
	 * appeared anywhere in that sampled column.
	 */
	private final Map<Long, Long> columns = new HashMap<>();
	private final Map<String, Long> memberBits;
	private final Map<String, Long> biomeMatches;
	private final int columnLimit;
	private final long sampleLimit;
	/**
	 * Set to null by close along with checkColdIdentity.
	 */
	private DtcNativeSurfaceBiomeEligibility.ColumnSampler sampler;
	private Runnable checkColdIdentity;
	private boolean closed;
	private long requests, cacheHits, cacheMisses, preparedColumns, biomeSamples, ordinaryMissRetains;
	private long budgetRetains, unsupportedRetains;

	private DtcNativeSurfaceBiomeEligibility(DtcNativeSurfaceBiomeEligibility.Snapshot snapshot,
			DtcNativeSurfaceBiomeEligibility.ColumnSampler sampler, Runnable coldIdentity,
			int columnLimit, long sampleLimit) {
		this.snapshot = Objects.requireNonNull(snapshot);
		Map<String, Long> structures = new HashMap<>();
		Map<String, Long> biomes = new HashMap<>();
		// Each supported structure gets one bit; each biome maps to the bits of the structures allowed in it.
		int bit = 0;
		for (String id : new TreeSet<>(snapshot.supportedStructureIds())) {
			// For example, sorted ids "a:x" and "b:y" get bits 1 and 2, and a biome allowed for
			// both maps to 3.
			long value = 1L << bit++;
			structures.put(id, value);
			for (String biome : snapshot.effectiveBiomeIds.get(id))
				biomes.merge(biome, value, (BiFunction<Long, Long, Long>)(a, b) -> a | b);
		}
		this.memberBits = Map.copyOf(structures);
		this.biomeMatches = Map.copyOf(biomes);
		this.sampler = Objects.requireNonNull(sampler);
		this.checkColdIdentity = Objects.requireNonNull(coldIdentity);
		// A zero or negative budget throws here.
		require(columnLimit > 0 && columnLimit <= MAX_COLUMNS && sampleLimit > 0L
				&& sampleLimit <= MAX_BIOME_SAMPLES, "Invalid biome cache budget");
		this.columnLimit = columnLimit;
		this.sampleLimit = sampleLimit;
	}

	public static synchronized DtcNativeSurfaceBiomeEligibility.Snapshot capture(
			ServerLevel level, Map<String, Structure> structures) {
		Objects.requireNonNull(level, "level");
		// Throws unless called on the server thread with the server's Overworld level.
		require(level.getServer().isSameThread() && level.getServer().overworld() == level,
				"Native biome capture requires exact server Overworld thread");
		require(currentOwner.get() == null, "An owned native biome cache must close before recapture");
		require(structures != null && structures.size() <= MAX_STRUCTURES, "Too many native biome structures");
		ServerChunkCache chunkCache = level.getChunkSource();
		ChunkGenerator generator = chunkCache.getGenerator();
		BiomeSource source = generator.getBiomeSource();
		TreeMap<String, String> evidence = new TreeMap<>();
		evidence.put("contract", "DTC-NATIVE-SURFACE-BIOME-ELIGIBILITY-V1");
		evidence.put("seed", Long.toString(level.getSeed()));
		evidence.put("dimension", level.dimension().location().toString());
		evidence.put("generator-class", generator.getClass().getName());
		evidence.put("source-class", source.getClass().getName());
		evidence.put("source-class-digest", classDigest(source.getClass()));
		// If a native class is missing or its digests match neither known set, the generator
		// counts as unsupported: effective stays empty and range stays 0:0, so every later request
		// keeps its start as unsupported.
		boolean bound = bindNativeCode(evidence);
		Map<String, Set<String>> effective = new TreeMap<>();
		QuartRange range = new QuartRange(0, 0);
		boolean supportedGenerator = bound && supportedGeneratorClass(generator.getClass(), evidence);
		if (supportedGenerator) {
			NoiseBasedChunkGenerator noise = (NoiseBasedChunkGenerator)generator;
			NoiseSettings settings = noise.generatorSettings().value().noiseSettings();
			// The range covers the union of the generator's span starting at getMinY and the
			// level's build span, extended downward by the settings' cell height, in quarts; null
			// means an unusable layout.
			range = safeQuartRange(noise.getMinY(), noise.getGenDepth(), level.getMinBuildHeight(),
					level.getHeight(), settings.getCellHeight());
			supportedGenerator = range != null;
			if (!supportedGenerator) range = new QuartRange(0, 0);
			// The generator's codec output is canonicalized into the evidence, so the evidence
			// root follows the generator's settings; getOrThrow throws if encoding fails.
			RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE,
					level.registryAccess());
			evidence.put("generator-config", DtcSinglePieceReservationGeometry.canonicalJson(
					ChunkGenerator.CODEC.encodeStart(ops, generator).getOrThrow()));
		}
		evidence.put("range", range.min() + ":" + range.max());
		evidence.put("supported", Boolean.toString(supportedGenerator));
		Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
		// Sorted copy keeps evidence order deterministic; each value must be the exact instance
		// registered under its id.
		for (var entry : new TreeMap<>(structures).entrySet()) {
			String id = canonicalId(entry.getKey());
			Structure structure = Objects.requireNonNull(entry.getValue(), "structure");
			require(registry.get(ResourceLocation.parse(id)) == structure,
					"Foreign structure registry value");
			evidence.put(id + "/class", structure.getClass().getName());
			// The class is recorded even for skipped structures, so they still affect the evidence
			// root but get no biome set.
			if (!supportedGenerator || !supportedStructureClass(structure.getClass())) continue;
			Set<String> biomes = new TreeSet<>();
			for (Holder<Biome> holder : structure.biomes()) {
				// An unkeyed biome holder, or more than MAX_BIOMES_PER_STRUCTURE biomes, drops the
				// structure, so requests that name it are later kept as unsupported.
				if (holder.unwrapKey().isEmpty()) { biomes = null; break; }
				biomes.add(canonicalId(holder.unwrapKey().orElseThrow().location().toString()));
				if (biomes.size() > MAX_BIOMES_PER_STRUCTURE) { biomes = null; break; }
			}
			if (biomes == null) continue;
			effective.put(id, Set.copyOf(biomes));
			evidence.put(id + "/effective-biomes", String.join(",", biomes));
		}
		String root = DtcSinglePieceReservationGeometry.evidenceRoot(evidence);
		DtcNativeSurfaceBiomeEligibility.Snapshot snapshot =
				new DtcNativeSurfaceBiomeEligibility.Snapshot(root, effective, range);
		// Only weak references are held, so the snapshot and world objects can still be collected;
		// if the snapshot is collected, prepare fails with "Foreign or expired".
		DtcNativeSurfaceBiomeEligibility.CaptureBinding capture =
				new DtcNativeSurfaceBiomeEligibility.CaptureBinding(new WeakReference<>(snapshot),
				new WeakReference<>(level), new WeakReference<>(chunkCache.getGeneratorState()),
				new WeakReference<>(generator), new WeakReference<>(source),
				new WeakReference<>(chunkCache.randomState()),
				new WeakReference<>(chunkCache.randomState().sampler()),
				new WeakReference<>(level.getServer().getResourceManager()),
				new WeakReference<>(level.registryAccess()));
		// Checked before storing, so a binding that fails at once is never left pending.
		capture.validate(level);
		pendingCapture = capture;
		return snapshot;
	}

	public static synchronized DtcNativeSurfaceBiomeEligibility prepare(ServerLevel level,
			DtcNativeSurfaceBiomeEligibility.Snapshot snapshot) {
		Objects.requireNonNull(level, "level");
		require(currentOwner.get() == null, "Another native biome cache is still owned");
		DtcNativeSurfaceBiomeEligibility.CaptureBinding capture = pendingCapture;
		// Matched by reference: only the snapshot from the latest capture is accepted.
		require(capture != null && capture.snapshot().get() == snapshot,
				"Foreign or expired biome snapshot");
		capture.validate(level);
		BiomeSource source = level.getChunkSource().getGenerator().getBiomeSource();
		Climate.Sampler climate = level.getChunkSource().randomState().sampler();
		// The sampler reads the noise biome at quart coordinates with the level's climate sampler
		// and yields null for an unkeyed holder; each cold request re-runs the binding check.
		DtcNativeSurfaceBiomeEligibility owner = new DtcNativeSurfaceBiomeEligibility(
				snapshot, (x, y, z) -> source.getNoiseBiome(x, y, z, climate).unwrapKey()
				.map(key -> key.location().toString()).orElse(null), () -> capture.validate(level),
				MAX_COLUMNS, MAX_BIOME_SAMPLES);
		currentOwner = new WeakReference<>(owner);
		// Cleared, so the same snapshot cannot be prepared twice.
		pendingCapture = null;
		return owner;
	}

	/**
	 * Returns true when the start must be kept and false only when a sampled column holds no biome
	 * allowed for any requested structure.
	 */
	public synchronized boolean retainPotentialStart(List<String> members, ChunkPos pos,
			boolean cold) {
		require(!closed, "Native biome cache is closed");
		Objects.requireNonNull(pos, "candidate");
		Objects.requireNonNull(members, "structure members");
		requests++;
		// The identity check runs before any other work on cold requests, so a changed world
		// throws instead of answering.
		if (cold) checkColdIdentity.run();
		if (members.isEmpty() || members.size() > MAX_STRUCTURES) {
			unsupportedRetains++;
			return true;
		}
		long requested = 0L;
		// One unknown member makes the whole request unsupported, even if the other members are
		// known.
		for (String member : members) {
			Long bit = memberBits.get(member);
			if (bit == null) {
				unsupportedRetains++;
				return true;
			}
			requested |= bit;
		}
		Long key = pos.toLong(), mask = columns.get(key);
		if (mask == null) {
			cacheMisses++;
			// Columns are only sampled on cold requests; otherwise the start is kept conservatively.
			if (!cold) {
				ordinaryMissRetains++;
				return true;
			}
			// The full column cost is checked before sampling, so a budget never stops a column
			// halfway. With sampleLimit 100 and a 40-quart range, the third column needs
			// 80+40=120, which is over 100, so it is kept.
			if (columns.size() >= columnLimit
					|| biomeSamples + snapshot.range.size() > sampleLimit) {
				budgetRetains++;
				return true;
			}
			long computed = 0L;
			// Only the chunk's middle block column is sampled, at every quart Y from min to max
			// inclusive.
			int quartX = QuartPos.fromBlock(pos.getMiddleBlockX());
			int quartZ = QuartPos.fromBlock(pos.getMiddleBlockZ());
			for (int quartY = snapshot.range.min(); quartY <= snapshot.range.max(); quartY++) {
				biomeSamples++;
				String biome = sampler.sample(quartX, quartY, quartZ);
				// Samples already taken stay counted, but nothing is cached, so a later cold
				// request samples the column again.
				if (biome == null) {
					unsupportedRetains++;
					return true;
				}
				// canonicalId throws on a noncanonical sampled id; biomes that no structure allows
				// add no bits.
				computed |= biomeMatches.getOrDefault(canonicalId(biome), 0L);
			}
			// Checked again after sampling, so a mask computed while the world state changed
			// throws before it is cached.
			checkColdIdentity.run();
			mask = computed;
			columns.put(key, mask);
			preparedColumns++;
		} else cacheHits++;
		// For example, requested 0b10 and column mask 0b01 gives false, so the start can be
		// dropped.
		return (mask & requested) != 0L;
	}

	public synchronized DtcNativeSurfaceBiomeEligibility.Counters counters() {
		return new DtcNativeSurfaceBiomeEligibility.Counters(requests, cacheHits, cacheMisses,
				preparedColumns, biomeSamples, ordinaryMissRetains, budgetRetains, unsupportedRetains);
	}

	@Override
	public void close() {
		// The class lock is taken first, in the same order as capture and prepare, so ownership is
		// released atomically with closing; a second close does nothing.
		synchronized (DtcNativeSurfaceBiomeEligibility.class) {
			synchronized (this) {
				if (closed) return;
				closed = true;
				columns.clear();
				sampler = null;
				checkColdIdentity = null;
				// Only the current owner clears ownership, so closing an instance from testing
				// leaves a real owner in place.
				if (currentOwner.get() == this) currentOwner = new WeakReference<>(null);
			}
		}
	}

	/**
	 * Returns an inclusive quart range or null. For example, (-64, 384, -64, 384, 8) gives
	 * minBlock -72 and maxBlock 319, so quarts -18..79, which is 98 samples.
	 */
	static DtcNativeSurfaceBiomeEligibility.QuartRange safeQuartRange(int minBuildHeight,
			int height, int cellMinY, int cellHeight, int quartsPerCell) {
		if (height <= 0 || cellHeight <= 0 || !Set.of(4, 8, 12, 16).contains(quartsPerCell))
			return null;
		long minBlock = Math.min((long)minBuildHeight, cellMinY) - quartsPerCell;
		long maxBlock = Math.max((long)minBuildHeight + height, (long)cellMinY + cellHeight) - 1L;
		if (minBlock < Integer.MIN_VALUE || maxBlock > Integer.MAX_VALUE || minBlock > maxBlock)
			return null;
		long min = Math.floorDiv(minBlock, 4L), max = Math.floorDiv(maxBlock, 4L);
		if (max - min + 1L > MAX_QUARTS_PER_COLUMN) return null;
		return new DtcNativeSurfaceBiomeEligibility.QuartRange((int)min, (int)max);
	}

	/**
	 * Matched by exact class, so subclasses of these structures are not supported.
	 */
	static boolean supportedStructureClass(Class<?> type) {
		return type == OceanRuinStructure.class || type == ShipwreckStructure.class
				|| type == OceanMonumentStructure.class;
	}

	/**
	 * The base class is accepted without hashing; for the named subclass, the digest is written to
	 * evidence before it is compared.
	 */
	private static boolean supportedGeneratorClass(Class<?> type, Map<String, String> evidence) {
		if (type == NoiseBasedChunkGenerator.class) return true;
		if (!type.getName().equals(DTC_GENERATOR) || type.getSuperclass() != NoiseBasedChunkGenerator.class
				|| !Modifier.isFinal(type.getModifiers())) return false;
		String digest = classDigest(type);
		evidence.put("generator-subclass-digest", digest);
		return supportedDtcGeneratorDescriptor(type.getName(), type.getSuperclass().getName(),
				Modifier.isFinal(type.getModifiers()), digest);
	}

	/**
	 * Same check with the evidence thrown away.
	 */
	static boolean supportedGeneratorClass(Class<?> type) {
		return supportedGeneratorClass(Objects.requireNonNull(type, "generator type"),
				new TreeMap<>());
	}

	static boolean supportedDtcGeneratorDescriptor(String name, String superName,
			boolean finalClass, String digest) {
		return DTC_GENERATOR.equals(name) && NoiseBasedChunkGenerator.class.getName().equals(superName)
				&& finalClass && DTC_GENERATOR_SHA256.equals(digest);
	}

	/**
	 * Builds an instance with no capture, binding or ownership, using the given biome map and
	 * budgets directly.
	 */
	static DtcNativeSurfaceBiomeEligibility testing(Map<String, Set<String>> structures,
			DtcNativeSurfaceBiomeEligibility.QuartRange range,
			DtcNativeSurfaceBiomeEligibility.ColumnSampler sampler, Runnable coldIdentity,
			int columnLimit, long sampleLimit) {
		require(structures.size() <= MAX_STRUCTURES, "Too many test structures");
		var snapshot = new DtcNativeSurfaceBiomeEligibility.Snapshot("0".repeat(64), structures, range);
		return new DtcNativeSurfaceBiomeEligibility(snapshot, sampler, coldIdentity, columnLimit, sampleLimit);
	}

	/**
	 * Classes are loaded without being initialized, through Structure's class loader; a missing
	 * class returns false, while missing class bytes throw from classDigest.
	 */
	private static boolean bindNativeCode(Map<String, String> evidence) {
		Map<String, String> actual = new TreeMap<>();
		for (String name : NATIVE_CLASSES.keySet()) {
			try {
				String digest = classDigest(Class.forName(name, false, Structure.class.getClassLoader()));
				evidence.put("native/" + name, digest);
				actual.put(name, digest);
			} catch (ClassNotFoundException exception) {
				return false;
			}
		}
		return supportedNativeDigests(actual);
	}

	// Accepts only when every class matches the digest of the same known version.
	static boolean supportedNativeDigests(Map<String, String> actual) {
		// The key sets must be identical, so an extra or missing class is rejected.
		if (!actual.keySet().equals(NATIVE_CLASSES.keySet())) return false;
		for (int version = 0; version < 2; version++) {
			boolean accepted = true;
			for (var entry : NATIVE_CLASSES.entrySet())
				accepted &= entry.getValue().get(version).equals(actual.get(entry.getKey()));
			if (accepted) return true;
		}
		return false;
	}

	private static String classDigest(Class<?> type) {
		// The class file is read as a resource through the class itself, so the digest covers the
		// bytes as packaged rather than any loaded form.
		try (var stream = type.getResourceAsStream("/" + type.getName().replace('.', '/') + ".class")) {
			require(stream != null, "Missing native biome source class bytes");
			byte[] bytes = stream.readNBytes(MAX_CLASS_BYTES + 1);
			// Empty class files are rejected as well as oversized ones.
			require(bytes.length > 0 && bytes.length <= MAX_CLASS_BYTES,
					"Unbounded native biome class bytes");
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (IOException exception) {
			throw new IllegalStateException("Cannot bind native biome code", exception);
		} catch (NoSuchAlgorithmException exception) {
			// SHA-256 is required on every Java platform, so this is treated as impossible.
			throw new AssertionError(exception);
		}
	}

	private static String canonicalId(String id) {
		// The id must survive ResourceLocation.parse unchanged: "minecraft:ocean" passes, while
		// "ocean" parses to "minecraft:ocean" and is rejected.
		require(id != null && id.length() <= 256
				&& ResourceLocation.parse(id).toString().equals(id),
				"Noncanonical native biome identifier");
		return id;
	}

	private static void require(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }

	record QuartRange(int min, int max) {
		/**
		 * Bounds are inclusive, so size() counts both ends, for example -18..79 is 98.
		 */
		QuartRange { require(max >= min && (long)max - min + 1L <= MAX_QUARTS_PER_COLUMN,
				"Unbounded native biome column"); }
		int size() { return max - min + 1; }
	}

	/**
	 * Returns the biome id at quart coordinates, or null when the biome has no key.
	 */
	@FunctionalInterface interface ColumnSampler { String sample(int x, int y, int z); }
	public record Counters(long requests, long cacheHits, long cacheMisses, long preparedColumns,
			long biomeSamples, long ordinaryMissRetains, long budgetRetains, long unsupportedRetains) {}

	private record CaptureBinding(WeakReference<DtcNativeSurfaceBiomeEligibility.Snapshot> snapshot,
			WeakReference<ServerLevel> level, WeakReference<Object> state,
			WeakReference<Object> generator, WeakReference<Object> source,
			WeakReference<Object> randomState, WeakReference<Object> climateSampler,
			WeakReference<Object> resources, WeakReference<Object> registries) {
		/**
		 * Every comparison is by identity, and a collected reference reads as null, so it fails.
		 */
		void validate(ServerLevel candidate) {
			require(candidate == level.get() && candidate.getServer().isSameThread()
					&& candidate.getServer().overworld() == candidate,
					"Foreign or off-thread biome owner");
			ServerChunkCache cache = candidate.getChunkSource();
			require(cache.getGeneratorState() == state.get() && cache.getGenerator() == generator.get()
					&& cache.getGenerator().getBiomeSource() == source.get()
					&& cache.randomState() == randomState.get()
					&& cache.randomState().sampler() == climateSampler.get()
					&& candidate.getServer().getResourceManager() == resources.get()
					&& candidate.registryAccess() == registries.get(),
					"Native biome source identity changed");
		}
	}

	/**
	 * The biome sets are copied when the Snapshot is built, so later changes to the caller's map
	 * do not reach it.
	 */
	public static final class Snapshot {
		private final String rootSha256;
		private final Map<String, Set<String>> effectiveBiomeIds;
		private final QuartRange range;

		private Snapshot(String rootSha256, Map<String, Set<String>> effectiveBiomeIds,
				QuartRange range) {
			this.rootSha256 = rootSha256;
			TreeMap<String, Set<String>> copy = new TreeMap<>();
			effectiveBiomeIds.forEach((id, biomes) -> copy.put(id, Set.copyOf(biomes)));
			this.effectiveBiomeIds = Map.copyOf(copy);
			this.range = Objects.requireNonNull(range);
		}

		public String rootSha256() { return rootSha256; }
		public Set<String> supportedStructureIds() { return effectiveBiomeIds.keySet(); }
		public Map<String, Set<String>> effectiveBiomeIds() { return effectiveBiomeIds; }
		public int minimumQuartY() { return range.min(); }
		public int maximumQuartY() { return range.max(); }
	}
}
