/*
 * Fingerprints the carver inputs that overworld terrain generation reads from a running server.
 * These inputs are each configured carver's serialized config, each carver's replaceable block
 * set, and which carvers each possible biome selects. capture checks that the server, snapshot and
 * coarse context agree, then runs captureInputs twice and compares the two digests. It then
 * rechecks that the world, reload managers and registry objects are unchanged before folding the
 * result and the coarse roots into one SHA-256 root. captureInputs builds sorted maps through
 * carverPayload and replaceableMembers and hands them to canonicalInputs, which re-validates and
 * hashes them in a fixed order; any broken rule throws IllegalArgumentException through require.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.JsonOps;

import de.calsator.world.port211.SrvPort;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.valueproviders.ClampedNormalFloat;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraft.util.valueproviders.TrapezoidFloat;
import net.minecraft.util.valueproviders.UniformFloat;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.carver.CanyonCarverConfiguration;
import net.minecraft.world.level.levelgen.carver.CarverDebugSettings;
import net.minecraft.world.level.levelgen.carver.CaveCarverConfiguration;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.carver.WorldCarver;
import net.minecraft.world.level.levelgen.heightproviders.BiasedToBottomHeight;
import net.minecraft.world.level.levelgen.heightproviders.ConstantHeight;
import net.minecraft.world.level.levelgen.heightproviders.TrapezoidHeight;
import net.minecraft.world.level.levelgen.heightproviders.UniformHeight;
import net.minecraft.world.level.levelgen.heightproviders.VeryBiasedToBottomHeight;

public final class NativeMinecraftExactTerrainSourceRoot {
	/**
	 * Hashed first into the root digest, and with a suffix into the inputs digest, so changing it
	 * changes every root.
	 */
	public static final String SCHEMA =
			"dtc-cities:native-minecraft-carvers-source-root:v1";
	public static final int MAX_REGISTRY_ENTRIES = 4_096;
	public static final int MAX_TAG_MEMBERS = 4_096;
	/**
	 * 16 * 1024 * 1024 = 16,777,216 characters, summed over ids, JSON and member ids across one
	 * whole capture.
	 */
	public static final int MAX_TOTAL_CHARACTERS = 16 * 1_024 * 1_024;
	/**
	 * Caps one carver's raw payload string and the canonical JSON builder as it grows.
	 */
	private static final int MAX_MEMBER_CHARACTERS = 1_048_576;
	private static final int MAX_JSON_NODES = 1_000_000;
	/**
	 * Root JSON element is depth 0, so nesting deeper than 128 levels fails.
	 */
	private static final int MAX_JSON_DEPTH = 128;
	/**
	 * Compared by exact class, so a subclass of any of these height providers is rejected.
	 */
	private static final Set<Class<?>> HEIGHT_TYPES = Set.of(
			ConstantHeight.class, UniformHeight.class,
			BiasedToBottomHeight.class, VeryBiasedToBottomHeight.class,
			TrapezoidHeight.class);
	/**
	 * Type names requireFloat accepts; requireNativeFloatCodecs checks that they still resolve to
	 * the vanilla codecs.
	 */
	private static final Set<String> FLOAT_TYPES = Set.of(
			"minecraft:constant", "minecraft:uniform",
			"minecraft:clamped_normal", "minecraft:trapezoid");
	private NativeMinecraftExactTerrainSourceRoot() {}

	public static Receipt capture(MinecraftServer server,
			NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot snapshot,
			NativeMinecraftCoarseSurfaceSource.Context coarse) {
		var minecraft = Objects.requireNonNull(server,
				"actual exact-source server");
		var source = Objects.requireNonNull(snapshot, "actual exact-source classifier");
		var context = Objects.requireNonNull(coarse, "actual coarse world context");
		// Ties the coarse context to this server and snapshot before any registry is read.
		context.requireSource(minecraft, source);
		var world = minecraft.overworld();
		var reload = minecraft.getServerResources().managers();
		source.requireSource(minecraft, reload);
		var surfaceRoot = context.descriptor();
		// The coarse context must come from complete worldgen, which it shows by having equal
		// generator and settings roots.
		require(surfaceRoot.generatorRootSha256().equals(
						surfaceRoot.settingsRootSha256()),
				"Exact source requires the actual complete-worldgen coarse context");
		var generator = world.getChunkSource().getGenerator();
		MinecraftTerrainCaptureCapability.requireGenerator(generator);
		MinecraftTerrainCaptureCapability.requireStructureManager(
				world.structureManager());
		Registry<ConfiguredWorldCarver<?>> carvers = world.registryAccess()
				.registryOrThrow(Registries.CONFIGURED_CARVER);
		Registry<Block> blocks = world.registryAccess()
				.registryOrThrow(Registries.BLOCK);
		Registry<Biome> biomes = world.registryAccess()
				.registryOrThrow(Registries.BIOME);
		// Identity check: the world's block registry must be the static built-in one, not a copy.
		require(blocks == BuiltInRegistries.BLOCK,
				"Exact source has a foreign static block registry");
		RegistryOps<JsonElement> serialization = world.registryAccess()
				.createSerializationContext(JsonOps.INSTANCE);
		// Capture twice and require identical results to detect concurrent changes.
		var before = captureInputs(carvers, blocks, biomes, generator.getBiomeSource(),
				serialization);
		// Read between the two captures and compared again below, so a carver registered in
		// between fails the capture.
		int carverCount = carvers.size();
		requireUnchanged(before, captureInputs(carvers, blocks, biomes,
				generator.getBiomeSource(), serialization));
		// Repeat the owner checks after capturing; a replaced world, reload manager, descriptor or
		// registry object means the values could come from a mixed state.
		context.requireSource(minecraft, source);
		source.requireSource(minecraft, minecraft.getServerResources().managers());
		require(minecraft.overworld() == world
						&& minecraft.getServerResources().managers() == reload
						&& context.descriptor() == surfaceRoot
						&& world.registryAccess().registryOrThrow(Registries.CONFIGURED_CARVER)
						== carvers
						&& world.registryAccess().registryOrThrow(Registries.BIOME)
						== biomes
						&& world.registryAccess().registryOrThrow(Registries.BLOCK) == blocks
						&& carvers.size() == carverCount,
				"Exact source registry or reload owners changed during capture");
		// The root covers the schema, three coarse roots and the carver inputs digest, in that
		// order; the settings root is not hashed on its own because it equals the generator root
		// here.
		var digest = ExactTerrainSourceDescriptor.sha256();
		for (String value : List.of(
				SCHEMA, surfaceRoot.canonicalRootSha256(),
				surfaceRoot.generatorRootSha256(), surfaceRoot.classifierRootSha256(),
				before)) {
			ExactTerrainSourceDescriptor.put(digest, value);
		}
		var root = HexFormat.of().formatHex(digest.digest());
		return new Receipt(new ExactTerrainSourceDescriptor(surfaceRoot.worldSeed(),
				surfaceRoot.dimensionId(), surfaceRoot.minimumY(),
				surfaceRoot.maximumYExclusive(), root,
				surfaceRoot.classifierRootSha256(),
				NaturalStage.FRESH_STRUCTURE_FREE_CARVERS_NO_BLEND), carverCount);
	}

	/**
	 * Returns the hex digest of all carver inputs; registry keys are walked sorted and stored in
	 * TreeMaps, so registry iteration order does not change the result.
	 */
	private static String captureInputs(Registry<ConfiguredWorldCarver<?>> carvers,
			Registry<Block> blocks, Registry<Biome> biomes, BiomeSource source,
			RegistryOps<JsonElement> serialization) {
		// An empty carver registry fails, as does one above 4,096 entries.
		require(carvers.size() > 0 && carvers.size() <= MAX_REGISTRY_ENTRIES,
				"Configured-carver registry is empty or exceeds its budget");
		var payload = new TreeMap<String, String>();
		var members = new TreeMap<String, List<String>>();
		var selections = new TreeMap<String, List<String>>();
		long characters = 0L;
		for (var key : new TreeSet<>(carvers.keySet())) {
			var id = canonicalId(key.toString());
			var carver = Objects.requireNonNull(carvers.get(key),
					"registered configured carver");
			var tag = replaceableMembers(carver, blocks);
			var json = carverPayload(carver, serialization);
			// One running total covers carvers and, later, biome selections; it is checked after
			// each carver so an oversized registry stops early.
			characters += id.length() + json.length();
			for (String member : tag) characters += member.length();
			require(characters <= MAX_TOTAL_CHARACTERS,
					"Exact carver input character budget exceeded");
			payload.put(id, json);
			members.put(id, tag);
		}
		require(source.possibleBiomes().size() <= MAX_REGISTRY_ENTRIES,
				"Possible-biome budget exceeded");
		for (var registryLocation : source.possibleBiomes()) {
			var biomeId = registryLocation.unwrapKey()
					.orElseThrow(() -> new IllegalArgumentException(
							"Unregistered possible biome"))
					.location();
			var biome = registryLocation.value();
			// The biome must be the very instance registered under its key and exactly of class
			// Biome, not a subclass.
			require(biomes.get(biomeId) == biome
							&& ((Object) biome).getClass() == Biome.class,
					"Foreign or unsupported possible biome implementation");
			var selected = new ArrayList<String>();
			// Selection order is kept as returned and canonicalInputs hashes it in that order, so
			// reordering a biome's carvers changes the root.
			for (var registryCarver : SrvPort.allCarvers(biome.getGenerationSettings())) {
				require(selected.size() < MAX_REGISTRY_ENTRIES,
						"Biome carver selection budget exceeded");
				var carverId = registryCarver.unwrapKey()
						.orElseThrow(() -> new IllegalArgumentException(
								"Unregistered biome carver selection"))
						.location();
				require(carvers.get(carverId) == registryCarver.value(),
						"Biome carver refers to a foreign registry value");
				var encodedCarver = canonicalId(carverId.toString());
				// payload already holds every carver key, so this only fails if a selected id is
				// missing from the registry snapshot.
				require(payload.containsKey(encodedCarver),
						"Biome carver is absent from the captured registry");
				selected.add(encodedCarver);
				characters += encodedCarver.length();
				require(characters <= MAX_TOTAL_CHARACTERS,
						"Exact carver input character budget exceeded");
			}
			// put returns the earlier value, so a second biome with the same id fails.
			require(selections.put(canonicalId(biomeId.toString()),
					List.copyOf(selected)) == null,
					"Duplicate possible biome identity");
		}
		return canonicalInputs(payload, members, selections);
	}

	/**
	 * Serializes one configured carver to canonical JSON, after checking that its carver type and
	 * nested config objects are exact vanilla classes so the JSON fully describes it.
	 */
	static String carverPayload(ConfiguredWorldCarver<?> carver,
			RegistryOps<JsonElement> serialization) {
		var runtime = Objects.requireNonNull(carver, "configured carver");
		Objects.requireNonNull(serialization, "actual registry serialization context");
		var type = runtime.worldCarver();
		var configuration = runtime.config();
		// CAVE and NETHER_CAVE need exactly CaveCarverConfiguration; any other carver type must be
		// CANYON with exactly CanyonCarverConfiguration, so a custom carver type fails here.
		require((type == WorldCarver.CAVE || type == WorldCarver.NETHER_CAVE)
				? ((Object) configuration).getClass() == CaveCarverConfiguration.class
				: type == WorldCarver.CANYON
						&& ((Object) configuration).getClass()
								== CanyonCarverConfiguration.class,
				"Unsupported carver object or configuration subclass");
		require(HEIGHT_TYPES.contains(((Object) configuration.y).getClass())
						&& ((Object) configuration.debugSettings).getClass()
						== CarverDebugSettings.class,
				"Unsupported carver height provider or debug configuration");
		if ((Object) configuration instanceof CanyonCarverConfiguration canyon) {
			require(((Object) canyon.shape).getClass()
							== CanyonCarverConfiguration.CanyonShapeConfiguration.class,
					"Unsupported canyon shape subclass");
		}
		// Checked before encoding so the float type names written into the JSON still map to the
		// vanilla codecs.
		requireNativeFloatCodecs();
		var json = ConfiguredWorldCarver.DIRECT_CODEC.encodeStart(serialization, runtime)
				.getOrThrow().getAsJsonObject();
		var serializedConfig = json.getAsJsonObject("config");
		// yScale is shared; caves add radius multipliers and floor level, canyons add vertical
		// rotation and three shape factors.
		requireFloat(serializedConfig.get("yScale"));
		if ((Object) configuration instanceof CaveCarverConfiguration) {
			for (String key : List.of("horizontal_radius_multiplier",
					"vertical_radius_multiplier", "floor_level")) {
				requireFloat(serializedConfig.get(key));
			}
		} else {
			requireFloat(serializedConfig.get("vertical_rotation"));
			var shape = serializedConfig.getAsJsonObject("shape");
			for (String key : List.of("distance_factor", "thickness",
					"horizontal_radius_factor")) {
				requireFloat(shape.get(key));
			}
		}
		return canonicalJson(json);
	}

	/**
	 * Compares the codec looked up for each of the four accepted float type names with the vanilla
	 * CODEC constant, by identity.
	 */
	private static void requireNativeFloatCodecs() {
		require(SrvPort.floatProviderCodec(ResourceLocation.parse("minecraft:constant"))
						== ConstantFloat.CODEC
						&& SrvPort.floatProviderCodec(
						ResourceLocation.parse("minecraft:uniform")) == UniformFloat.CODEC
						&& SrvPort.floatProviderCodec(
						ResourceLocation.parse("minecraft:clamped_normal"))
						== ClampedNormalFloat.CODEC
						&& SrvPort.floatProviderCodec(
						ResourceLocation.parse("minecraft:trapezoid")) == TrapezoidFloat.CODEC,
				"Native float-provider codec identity changed");
	}

	// Accepts a plain number or an object typed as one of the vanilla float providers.
	private static void requireFloat(JsonElement value) {
		// A missing key gives null and fails, and a numeric string such as "0.5" fails because it
		// is not a JSON number.
		var type = value == null || !value.isJsonObject() ? null
				: value.getAsJsonObject().get("type");
		require(value != null && (value.isJsonPrimitive()
						&& value.getAsJsonPrimitive().isNumber()
						|| type != null && type.isJsonPrimitive()
						&& type.getAsJsonPrimitive().isString()
						&& FLOAT_TYPES.contains(type.getAsString())),
				"Unsupported custom carver float provider");
	}

	/**
	 * Returns the sorted, duplicate-free ids of the blocks a carver may replace, after checking
	 * that the holder set and each holder come from the given block registry.
	 */
	static List<String> replaceableMembers(ConfiguredWorldCarver<?> carver,
			Registry<Block> blocks) {
		var configuration = Objects.requireNonNull(carver).config();
		var replaceable = Objects.requireNonNull(blocks);
		var members = configuration.replaceable;
		// Only the two concrete holder set classes, compared exactly, and the set must be bound
		// and serializable against the registry's owner.
		require((members.getClass() == HolderSet.Direct.class
						|| members.getClass() == HolderSet.Named.class)
						&& SrvPort.isBound(members)
						&& members.canSerializeIn(replaceable.holderOwner()),
				"Unsupported, unbound or foreign carver replaceable holder set");
		if (members instanceof HolderSet.Named<Block> named) {
			// A named tag must be the same instance the registry holds under that key, so a
			// detached set with the same name fails.
			require(replaceable.getTag(named.key()).orElseThrow(
					() -> new IllegalArgumentException("Unregistered replaceable block tag"))
							== named,
					"Replaceable tag is not the active registry holder set");
		}
		var ids = new TreeSet<String>();
		int count = 0;
		for (Holder<Block> holder : members) {
			// Counted before the holder is read, so the 4,097th member fails.
			require(++count <= MAX_TAG_MEMBERS,
					"Carver replaceable membership exceeds its budget");
			var key = holder.unwrapKey()
					.orElseThrow(() -> new IllegalArgumentException(
							"Unregistered replaceable block holder")).location();
			require(replaceable.getHolder(key).orElseThrow(
					() -> new IllegalArgumentException("Unregistered replaceable block"))
							== holder
							&& replaceable.get(key) == holder.value(),
					"Replaceable block belongs to another registry");
			// The TreeSet keeps ids sorted, and add returns false on a repeat.
			require(ids.add(canonicalId(key.toString())),
					"Duplicate replaceable block holder");
		}
		return List.copyOf(ids);
	}

	/**
	 * Hashes the three inventories into the hex digest that capture compares and folds into its
	 * root; it accepts any maps, so it copies them into TreeMaps and rechecks ids, sizes and
	 * duplicates itself.
	 */
	static String canonicalInputs(Map<String, String> payload,
			Map<String, List<String>> replaceabilityIds,
			Map<String, List<String>> selectedCarversByBiome) {
		Objects.requireNonNull(payload);
		Objects.requireNonNull(replaceabilityIds);
		Objects.requireNonNull(selectedCarversByBiome);
		// Every carver needs a member list and every member list a carver; an empty payload fails.
		require(!payload.isEmpty() && payload.size() <= MAX_REGISTRY_ENTRIES
						&& payload.keySet().equals(replaceabilityIds.keySet())
						&& selectedCarversByBiome.size() <= MAX_REGISTRY_ENTRIES,
				"Exact carver inventories are incomplete or exceed their budget");
		var digest = ExactTerrainSourceDescriptor.sha256();
		ExactTerrainSourceDescriptor.put(digest,
				SCHEMA + ":effective-inputs");
		// Counts are written before each group so the digest records where each list ends.
		ExactTerrainSourceDescriptor.put(digest, payload.size());
		long characters = 0L;
		for (var entry : new TreeMap<>(payload).entrySet()) {
			var id = canonicalId(entry.getKey());
			var raw = Objects.requireNonNull(entry.getValue());
			require(raw.length() <= MAX_MEMBER_CHARACTERS,
					"Configured-carver payload exceeds its budget");
			// Parsing and rewriting makes the hash independent of key order or spacing in the raw
			// string.
			var json = canonicalJson(JsonParser.parseString(raw));
			var rawMembers = Objects.requireNonNull(replaceabilityIds.get(id));
			require(rawMembers.size() <= MAX_TAG_MEMBERS,
					"Replaceable membership exceeds its budget");
			var members = new TreeSet<String>();
			for (String member : rawMembers) {
				require(members.add(canonicalId(member)),
						"Duplicate replaceable block identity");
			}
			ExactTerrainSourceDescriptor.put(digest, id);
			ExactTerrainSourceDescriptor.put(digest, json);
			ExactTerrainSourceDescriptor.put(digest, members.size());
			characters += id.length() + json.length();
			for (String member : members) {
				ExactTerrainSourceDescriptor.put(digest, member);
				characters += member.length();
			}
			require(characters <= MAX_TOTAL_CHARACTERS,
					"Exact carver input character budget exceeded");
		}
		// The character total carries over from the carver loop into the biome loop.
		ExactTerrainSourceDescriptor.put(digest, selectedCarversByBiome.size());
		for (var entry : new TreeMap<>(selectedCarversByBiome).entrySet()) {
			var biome = canonicalId(entry.getKey());
			var selected = Objects.requireNonNull(entry.getValue());
			require(selected.size() <= MAX_REGISTRY_ENTRIES,
					"Biome carver selection exceeds its budget");
			ExactTerrainSourceDescriptor.put(digest, biome);
			ExactTerrainSourceDescriptor.put(digest, selected.size());
			characters += biome.length();
			// Selections keep their given order, and each must name a carver present in payload.
			for (String carver : selected) {
				require(payload.containsKey(canonicalId(carver)),
						"Biome selection has an uncaptured carver");
				ExactTerrainSourceDescriptor.put(digest, carver);
				characters += carver.length();
			}
			require(characters <= MAX_TOTAL_CHARACTERS,
					"Exact carver input character budget exceeded");
		}
		return HexFormat.of().formatHex(digest.digest());
	}

	/**
	 * A null expected throws NullPointerException; any difference throws IllegalArgumentException.
	 */
	static void requireUnchanged(String expected, String actual) {
		require(Objects.requireNonNull(expected).equals(actual),
				"Configured-carver values or effective memberships changed during capture");
	}

	private static String canonicalJson(JsonElement element) {
		var builder = new StringBuilder();
		// The one-element array lets every recursive call share a single node counter.
		appendJson(element, builder, 0, new int[1]);
		return builder.toString();
	}

	// Writes JSON with object keys sorted so equal values always hash the same.
	private static void appendJson(JsonElement element, StringBuilder builder,
			int depth, int[] nodes) {
		require(depth <= MAX_JSON_DEPTH && ++nodes[0] <= MAX_JSON_NODES,
				"Carver JSON depth/node budget exceeded");
		if (element.isJsonObject()) {
			builder.append('{');
			boolean first = true;
			// Object keys are sorted by String order; array items keep their order because
			// position matters.
			for (var field : new TreeSet<>(element.getAsJsonObject().keySet())) {
				if (!first) builder.append(',');
				first = false;
				// Wrapping the key in a JsonPrimitive writes it quoted and escaped.
				builder.append(new JsonPrimitive(field)).append(':');
				appendJson(element.getAsJsonObject().get(field), builder, depth + 1, nodes);
			}
			builder.append('}');
		} else if (element.isJsonArray()) {
			builder.append('[');
			boolean first = true;
			for (var item : element.getAsJsonArray()) {
				if (!first) builder.append(',');
				first = false;
				appendJson(item, builder, depth + 1, nodes);
			}
			builder.append(']');
		} else {
			// Numbers, strings, booleans and JSON null use Gson's own JSON text.
			builder.append(element);
		}
		// Checked after every node, so an oversized document fails partway through.
		require(builder.length() <= MAX_MEMBER_CHARACTERS,
				"Carver JSON character budget exceeded");
	}

	/**
	 * Validates and returns the id unchanged: at most 256 characters, lowercase namespace, colon,
	 * then a lowercase path that may hold slashes; minecraft:cave passes, Minecraft:Cave fails.
	 */
	private static String canonicalId(String value) {
		require(value != null && value.length() <= 256
						&& value.matches("[a-z0-9_.-]+:[a-z0-9/._-]+"),
				"Invalid exact carver input registry identifier");
		return value;
	}

	private static void require(boolean condition, String message) {
		if (!condition) {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * Result of capture: the descriptor plus the carver count read during capture; runtimeEligible
	 * and authorizesMaterialization always return false.
	 */
	public static final class Receipt {
		private final ExactTerrainSourceDescriptor descriptor;
		private final int configuredCarverCount;

		private Receipt(ExactTerrainSourceDescriptor descriptor,
				int configuredCarverCount) {
			this.descriptor = descriptor;
			this.configuredCarverCount = configuredCarverCount;
		}

		public ExactTerrainSourceDescriptor descriptor() {
			return descriptor;
		}

		public String rootSha256() {
			return descriptor.sourceRootSha256();
		}

		public int configuredCarverCount() {
			return configuredCarverCount;
		}

		public boolean runtimeEligible() {
			return false;
		}

		public boolean authorizesMaterialization() {
			return false;
		}
	}
}
