package com.ixnovik.cities.natural.runtime;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.CubicSpline;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class NaturalBiomeWorldgenRoot {
    public static final String SCHEMA = "dtc-cities-natural-biome-worldgen-root-v3";
    public static final int REVISION = 3;
    public static final int PROVIDER_WORLDGEN_REVISION = 1;
    public static final String MINECRAFT_CONTRACT_VERSION = "26.1.2";
    public static final String NEOFORGE_CONTRACT_VERSION = "26.1.2.98";

    private static final byte[] DOMAIN = "dtc-cities:natural-biome-worldgen-root:v3\u0000".getBytes(StandardCharsets.UTF_8);
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    private static final String EXPECTED_GENERATOR_TYPE = "b7_biomes:overworld_noise";
    private static final String EXPECTED_V4_GENERATOR_TYPE = "b7_biomes:overworld_noise_v4";
    private static final String EXPECTED_BIOME_SOURCE_TYPE = "b7_biomes:macro_regions";
    private static final String EXPECTED_V4_BIOME_SOURCE_TYPE = "b7_biomes:macro_regions_v4";
    private static final String EXPECTED_NATIVE_SOURCE_TYPE = "minecraft:multi_noise";
    private static final String EXPECTED_OVERWORLD = "minecraft:overworld";
    private static final String EXPECTED_V4_SETTINGS = "b7_biomes:dtc_overworld_v4";
    static final int MAX_REGISTRY_ENTRIES = 4096, MAX_TAG_MEMBERS = 4096;
    static final int MAX_DENSITY_GRAPH_NODES = 1_000_000;
    static final int MAX_JSON_NODES = 4_000_000, MAX_JSON_DEPTH = 4096;
    static final int MAX_CANONICAL_CHARACTERS = 64 * 1024 * 1024;
    static final int MAX_CANONICAL_UTF8_BYTES = 96 * 1024 * 1024;
    private static final Set<String> GENERATOR_FIELDS = Set.of("type", "biome_source", "settings");
    private static final Set<String> V4_GENERATOR_FIELDS = Set.of(
        "type", "biome_source", "settings", "requires_city_plan");
    private static final Set<String> BIOME_SOURCE_FIELDS = Set.of(
        "type", "native_overworld", "pine_forest", "burnt_forest", "desert", "snow",
        "radioactive_wasteland");
    private static final Set<String> V4_BIOME_SOURCE_FIELDS = Set.of(
        "type", "native_overworld", "pine_forest", "burnt_forest", "desert", "snow",
        "radioactive_wasteland", "requires_city_plan");
    private static final Set<String> NATIVE_SOURCE_FIELDS = Set.of("type", "preset");
    private static final Map<String, String> EXPECTED_BIOME_HOLDERS = Map.of(
        "pine_forest", "b7_biomes:pine_forest",
        "burnt_forest", "b7_biomes:burnt_forest",
        "desert", "b7_biomes:desert",
        "snow", "b7_biomes:snow",
        "radioactive_wasteland", "b7_biomes:radioactive_wasteland");
    private static final List<TagKey<Biome>> NATIVE_TAGS = List.of(
        BiomeTags.IS_OCEAN, BiomeTags.IS_DEEP_OCEAN, BiomeTags.IS_RIVER, BiomeTags.IS_BEACH);
    private static final List<TagKey<Biome>> DTC_TAGS = DtcBiomeRole.ordered().stream().map(DtcBiomeRole::tagKey).toList();
    private static final Set<String> EXPECTED_TAG_IDS = expectedTagIds();
    private static final Set<String> EXPECTED_WORLDGEN_REGISTRY_IDS = Set.of(
        Registries.DENSITY_FUNCTION.location().toString(),
        Registries.NOISE.location().toString(),
        Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST.location().toString());

    private NaturalBiomeWorldgenRoot() {}

    public static String sha256(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        return sha256(server, server.registryAccess(), server.getResourceManager());
    }

    public static Capture capture(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        return capture(server, server.registryAccess(), server.getResourceManager(), null);
    }

    public static final class Capture {
        private final String rootSha256;
        private final String materializationRootSha256;

        private Capture(String rootSha256, String materializationRootSha256) {
            this.rootSha256 = rootSha256;
            this.materializationRootSha256 = materializationRootSha256;
        }

        public String rootSha256() {
            return rootSha256;
        }

        public String materializationRootSha256() {
            return materializationRootSha256;
        }
    }

    static String sha256(MinecraftServer server, HolderLookup.Provider provider) {
        return sha256(server, provider, server.getResourceManager());
    }

    static String sha256(MinecraftServer server, HolderLookup.Provider provider, ResourceManager resources) {
        return sha256(server, provider, resources, null);
    }

    static String sha256(MinecraftServer server, HolderLookup.Provider provider,
        ResourceManager resources, SurfaceGenerationCompatibility.ClassProjection surfaceProjection) {
        return capture(server, provider, resources, surfaceProjection).rootSha256();
    }

    private static Capture capture(MinecraftServer server, HolderLookup.Provider provider,
        ResourceManager resources, SurfaceGenerationCompatibility.ClassProjection surfaceProjection) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(provider, "registry lookup");
        Objects.requireNonNull(resources, "resource manager");
        ServerLevel overworld = Objects.requireNonNull(server.overworld(), "server overworld");
        ChunkGenerator generator = Objects.requireNonNull(overworld.getChunkSource().getGenerator(), "Overworld chunk generator");
        if (!(generator instanceof NoiseBasedChunkGenerator noiseGenerator)) {
            throw new IllegalArgumentException("DTC natural cities require a noise-based Overworld generator");
        }
        HolderLookup.Provider serverProvider = server.registryAccess();
        RegistryOps<JsonElement> ops = serverProvider.createSerializationContext(JsonOps.INSTANCE);
        JsonElement generatorJson;
        JsonElement settingsJson;
        try {
            generatorJson = ChunkGenerator.CODEC.encodeStart(ops, generator).getOrThrow();
            NoiseGeneratorSettings settings = Objects.requireNonNull(noiseGenerator.generatorSettings().value(), "Overworld noise generator settings");
            settingsJson = NoiseGeneratorSettings.DIRECT_CODEC.encodeStart(ops, settings).getOrThrow();
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("Could not encode the complete active Overworld generator contract", exception);
        }
        Map<String, JsonElement> registries = Map.of(
            Registries.DENSITY_FUNCTION.location().toString(),
            captureDensityFunctionRegistry(serverProvider, ops),
            Registries.NOISE.location().toString(),
            captureRegistry(serverProvider, ops, Registries.NOISE, NormalNoise.NoiseParameters.DIRECT_CODEC, "noise-parameter"),
            Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST.location().toString(),
            captureRegistry(serverProvider, ops, Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST, MultiNoiseBiomeSourceParameterList.DIRECT_CODEC, "multi-noise biome-source parameter"));
        HolderLookup.RegistryLookup<Biome> lookup = provider.lookupOrThrow(Registries.BIOME);
        String materializerRootSha256 = generator instanceof DtcV4ChunkGenerator v4Generator
            && v4Generator.requiresCityPlan()
            ? v4MaterializationRootSha256()
            : NaturalCityMaterializationContract.verifyAndRoot(
                resources, provider, generator, null, surfaceProjection);
        String rootSha256 = sha256Encoded(PROVIDER_WORLDGEN_REVISION,
            1, MINECRAFT_CONTRACT_VERSION,
            NEOFORGE_CONTRACT_VERSION, generatorJson, settingsJson, registries,
            captureTagMembers(lookup), materializerRootSha256);
        return new Capture(rootSha256, materializerRootSha256);
    }

    static String sha256Encoded(int providerWorldgenRevision, int plannerRevision, String minecraftContractVersion,
        String neoForgeContractVersion, JsonElement encodedGenerator, JsonElement encodedSettings,
        Map<String, JsonElement> encodedReferencedWorldgenRegistries,
        Map<String, ? extends Collection<String>> biomeTagMembers, String materializerRootSha256) {
        int providerRevision = requirePositiveRevision(providerWorldgenRevision, "provider worldgen");
        int requiredPlannerRevision = requirePositiveRevision(plannerRevision, "DTC natural-city planner");
        String minecraft = requireText(minecraftContractVersion, "Minecraft contract version");
        String neoForge = requireText(neoForgeContractVersion, "NeoForge contract version");
        String materializerRoot = requireSha256(materializerRootSha256, "natural-city materializer root");
        JsonElement generator = Objects.requireNonNull(encodedGenerator, "encoded Overworld generator");
        JsonElement settings = Objects.requireNonNull(encodedSettings, "encoded Overworld noise settings");
        validateGeneratorContract(generator);
        if (!settings.isJsonObject()) {
            throw new IllegalArgumentException("Directly encoded Overworld noise settings must be a JSON object");
        }
        Map<String, JsonElement> registries = normalizeWorldgenRegistries(encodedReferencedWorldgenRegistries);
        Map<String, List<String>> tags = normalizeTagMembers(biomeTagMembers);
        JsonObject root = new JsonObject();
        root.addProperty("schema", SCHEMA);
        root.addProperty("revision", REVISION);
        root.addProperty("provider_contract_schema", "dtc-cities-dtc-biomes-contract-v1");
        root.addProperty("provider_contract_version", "0.1.0-split");
        root.addProperty("provider_worldgen_revision", providerRevision);
        root.addProperty("dtc_natural_city_planner_revision", requiredPlannerRevision);
        root.addProperty("minecraft_contract_version", minecraft);
        root.addProperty("neoforge_contract_version", neoForge);
        root.addProperty("materializer_root_sha256", materializerRoot);
        root.add("overworld_chunk_generator", generator);
        root.add("overworld_noise_settings", settings);
        JsonObject registryObject = new JsonObject();
        registries.forEach(registryObject::add);
        root.add("referenced_worldgen_registries", registryObject);
        JsonObject tagObject = new JsonObject();
        tags.forEach((id, members) -> {
            JsonArray array = new JsonArray();
            members.forEach(array::add);
            tagObject.add(id, array);
        });
        root.add("biome_tags", tagObject);
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(DOMAIN);
            appendCanonical(new CanonicalSink(null, sha,
                MAX_CANONICAL_CHARACTERS, MAX_CANONICAL_UTF8_BYTES), root, MAX_JSON_NODES);
            return HexFormat.of().formatHex(sha.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", exception);
        }
    }

    static String canonicalJson(JsonElement element) {
        StringBuilder builder = new StringBuilder(4096);
        appendCanonical(new CanonicalSink(builder, null,
            MAX_CANONICAL_CHARACTERS, MAX_CANONICAL_UTF8_BYTES),
            Objects.requireNonNull(element, "JSON value"), MAX_JSON_NODES);
        return builder.toString();
    }

    static String sha256Canonical(JsonElement element, int maxNodes, int maxCharacters, int maxUtf8Bytes) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(DOMAIN);
            appendCanonical(new CanonicalSink(null, sha, maxCharacters, maxUtf8Bytes),
                Objects.requireNonNull(element, "JSON value"), maxNodes);
            return HexFormat.of().formatHex(sha.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", exception);
        }
    }

    private static void validateGeneratorContract(JsonElement generatorElement) {
        if (!generatorElement.isJsonObject())
            throw new IllegalArgumentException("Overworld generator must be a JSON object");
        boolean materializedV4 = generatorElement.getAsJsonObject().has("type")
            && EXPECTED_V4_GENERATOR_TYPE.equals(generatorElement.getAsJsonObject().get("type").getAsString());
        JsonObject generator = requireExactObject(generatorElement,
            materializedV4 ? V4_GENERATOR_FIELDS : GENERATOR_FIELDS, "Overworld generator");
        requireString(generator, "type", materializedV4 ? EXPECTED_V4_GENERATOR_TYPE : EXPECTED_GENERATOR_TYPE);
        requireString(generator, "settings", materializedV4 ? EXPECTED_V4_SETTINGS : EXPECTED_OVERWORLD);
        if (materializedV4
            && (!generator.get("requires_city_plan").isJsonPrimitive()
                || !generator.get("requires_city_plan").getAsBoolean())) {
            throw new IllegalArgumentException("V4 Overworld generator must require the early Cities plan");
        }
        JsonObject source = requireExactObject(generator.get("biome_source"),
            materializedV4 ? V4_BIOME_SOURCE_FIELDS : BIOME_SOURCE_FIELDS, "Overworld biome source");
        requireString(source, "type", materializedV4 ? EXPECTED_V4_BIOME_SOURCE_TYPE : EXPECTED_BIOME_SOURCE_TYPE);
        if (materializedV4
            && (!source.get("requires_city_plan").isJsonPrimitive()
                || !source.get("requires_city_plan").getAsBoolean())) {
            throw new IllegalArgumentException("V4 Overworld biome source must require the early Cities plan");
        }
        for (Map.Entry<String, String> field : EXPECTED_BIOME_HOLDERS.entrySet())
            requireString(source, field.getKey(), field.getValue());
        JsonObject native_ = requireExactObject(source.get("native_overworld"), NATIVE_SOURCE_FIELDS, "native Overworld biome source");
        requireString(native_, "type", EXPECTED_NATIVE_SOURCE_TYPE);
        requireString(native_, "preset", EXPECTED_OVERWORLD);
    }

    static String v4MaterializationRootSha256() {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update("dtc-cities:v4-additional-city-materialization:v1".getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(sha.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", exception);
        }
    }

    private static <T> JsonObject captureRegistry(HolderLookup.Provider provider, RegistryOps<JsonElement> ops,
        ResourceKey<? extends Registry<T>> key, Codec<T> codec, String label) {
        List<Holder.Reference<T>> references = provider.lookupOrThrow(key).listElements()
            .sorted(Comparator.comparing(reference -> reference.key().location().toString())).toList();
        if (references.isEmpty() || references.size() > MAX_REGISTRY_ENTRIES)
            throw new IllegalArgumentException("Bound " + label + " registry entry count is outside the bounded contract: " + references.size());
        JsonObject registry = new JsonObject();
        try {
            for (Holder.Reference<T> reference : references)
                registry.add(requireIdentifier(reference.key().location().toString(), label + " registry key"),
                    codec.encodeStart(ops, reference.value()).getOrThrow());
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("Could not encode the complete bound " + label + " registry", exception);
        }
        return registry;
    }

    static JsonObject captureDensityFunctionRegistry(HolderLookup.Provider provider, RegistryOps<JsonElement> ops) {
        List<Holder.Reference<DensityFunction>> references = provider
            .lookupOrThrow(Registries.DENSITY_FUNCTION).listElements()
            .sorted(Comparator.comparing(reference -> reference.key().location().toString())).toList();
        if (references.isEmpty() || references.size() > MAX_REGISTRY_ENTRIES)
            throw new IllegalArgumentException("Bound density-function registry entry count is outside the bounded contract: " + references.size());
        Map<String, Holder.Reference<DensityFunction>> references_ = new TreeMap<>();
        for (Holder.Reference<DensityFunction> reference : references) {
            String id = requireIdentifier(reference.key().location().toString(), "density-function registry key");
            if (references_.putIfAbsent(id, reference) != null)
                throw new IllegalArgumentException("Duplicate density-function registry key: " + id);
        }
        Map<String, String> aliases = new TreeMap<>();
        JsonObject registry = new JsonObject();
        try {
            for (Map.Entry<String, Holder.Reference<DensityFunction>> entry : references_.entrySet()) {
                DensityFunction value = entry.getValue().value();
                Set<DensityFunction> aliasIdentity = Collections.newSetFromMap(new IdentityHashMap<>());
                int aliasDepth = 0;
                while (value instanceof DensityFunctions.HolderHolder alias) {
                    if (!aliasIdentity.add(value) || ++aliasDepth > MAX_REGISTRY_ENTRIES)
                        throw new IllegalArgumentException("Cyclic or excessive direct density-function alias: " + entry.getKey());
                    Holder<DensityFunction> target = alias.function();
                    if (!target.isBound())
                        throw new IllegalArgumentException("Unbound density-function alias: " + entry.getKey());
                    if (target instanceof Holder.Reference<DensityFunction> reference) {
                        String targetId = requireIdentifier(
                            reference.key().location().toString(), "density-function alias target");
                        if (!reference.key().registry().equals(Registries.DENSITY_FUNCTION.location())
                            || references_.get(targetId) != reference)
                            throw new IllegalArgumentException("Foreign or stale density-function alias: " + entry.getKey());
                        aliases.put(entry.getKey(), targetId);
                        break;
                    }
                    if (target instanceof Holder.Direct<DensityFunction>) {
                        value = target.value();
                        continue;
                    }
                    throw new IllegalArgumentException("Unsupported density-function alias holder: " + entry.getKey());
                }
                JsonElement encoded;
                try {
                    String aliasTarget = aliases.get(entry.getKey());
                    encoded = aliasTarget != null
                        ? new JsonPrimitive(aliasTarget)
                        : DensityFunction.HOLDER_HELPER_CODEC.encodeStart(ops, value).getOrThrow();
                } catch (RuntimeException exception) {
                    if (!isHolderHolderCodecFailure(exception)) {
                        throw new IllegalArgumentException("Could not encode density-function registry entry "
                            + entry.getKey() + " (" + value.getClass().getName() + ")", exception);
                    }
                    try {
                        validateNestedDensityHolders(value, references_);
                        DensityFunction inlined = inlineDensityHolders(value);
                        encoded = DensityFunction.HOLDER_HELPER_CODEC.encodeStart(ops, inlined).getOrThrow();
                    } catch (RuntimeException | StackOverflowError nested) {
                        throw new IllegalArgumentException("Could not encode density-function registry entry "
                            + entry.getKey() + " (" + value.getClass().getName() + ")", nested);
                    }
                }
                String aliasTarget = aliases.get(entry.getKey());
                if (aliasTarget != null && (!encoded.isJsonPrimitive()
                    || !encoded.getAsJsonPrimitive().isString()
                    || !aliasTarget.equals(encoded.getAsString()))) {
                    throw new IllegalArgumentException("Density-function alias codec mismatch: " + entry.getKey());
                }
                registry.add(entry.getKey(), encoded);
            }
            Set<String> verifiedAliases = new TreeSet<>();
            for (String alias : aliases.keySet()) {
                if (verifiedAliases.contains(alias)) continue;
                Set<String> chain = new TreeSet<>();
                String current = alias;
                while (current != null && !verifiedAliases.contains(current)) {
                    if (!chain.add(current))
                        throw new IllegalArgumentException("Cyclic density-function alias: " + alias);
                    current = aliases.get(current);
                }
                verifiedAliases.addAll(chain);
            }
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("Could not encode the complete bound density-function registry", exception);
        }
        return registry;
    }

    private static boolean isHolderHolderCodecFailure(RuntimeException exception) {
        for (Throwable current = exception; current != null; current = current.getCause()) {
            if (current instanceof UnsupportedOperationException
                && "Calling .codec() on HolderHolder".equals(current.getMessage())) {
                return true;
            }
        }
        return false;
    }

    private static DensityFunction inlineDensityHolders(DensityFunction value) {
        AtomicInteger nodes = new AtomicInteger();
        try {
            return value.mapAll(function -> {
                if (nodes.incrementAndGet() > MAX_DENSITY_GRAPH_NODES) {
                    throw new IllegalArgumentException(
                        "Density-function graph exceeds bounded capture budget");
                }
                if (function instanceof DensityFunctions.HolderHolder holder) {
                    if (!holder.function().isBound()) {
                        throw new IllegalArgumentException("Unbound nested density-function holder");
                    }
                    return holder.function().value();
                }
                return function;
            });
        } catch (StackOverflowError exception) {
            throw new IllegalArgumentException(
                "Cyclic or excessive nested density-function holder graph", exception);
        }
    }

    private static void validateNestedDensityHolders(
        DensityFunction value,
        Map<String, Holder.Reference<DensityFunction>> references
    ) {
        validateNestedDensityNode(
            value,
            references,
            Collections.newSetFromMap(new IdentityHashMap<>()),
            Collections.newSetFromMap(new IdentityHashMap<>()),
            new int[1]
        );
    }

    private static void validateNestedDensityNode(
        Object node,
        Map<String, Holder.Reference<DensityFunction>> references,
        Set<Object> validated,
        Set<Object> active,
        int[] visited
    ) {
        if (node == null || validated.contains(node)) return;
        if (node instanceof Enum<?>) return;
        if (++visited[0] > MAX_DENSITY_GRAPH_NODES) {
            throw new IllegalArgumentException("Density-function holder graph exceeds capture budget");
        }
        if (!active.add(node)) throw new IllegalArgumentException("Cyclic density-function holder graph");
        try {
            if (node instanceof Holder<?> holder) {
                if (!holder.isBound()) throw new IllegalArgumentException("Unbound nested density-function holder");
                if (holder.value() instanceof DensityFunction value) {
                    if (holder instanceof Holder.Reference<?> reference) {
                        String id = requireIdentifier(
                            reference.key().location().toString(), "nested density-function holder key");
                        if (!reference.key().registry().equals(Registries.DENSITY_FUNCTION.location())
                            || references.get(id) != reference) {
                            throw new IllegalArgumentException(
                                "Foreign or stale nested density-function holder: " + id);
                        }
                    }
                    validateNestedDensityNode(value, references, validated, active, visited);
                }
            } else if (node instanceof Iterable<?> iterable) {
                for (Object child : iterable) {
                    validateNestedDensityNode(child, references, validated, active, visited);
                }
            } else if (node instanceof Object[] array) {
                for (Object child : array) {
                    validateNestedDensityNode(child, references, validated, active, visited);
                }
            } else if (node instanceof DensityFunction
                || node instanceof CubicSpline
                || node.getClass().getName().startsWith(
                    "net.minecraft.world.level.levelgen.DensityFunctions$Spline$")) {
                // Reflectively walk instance fields so holders nested inside records and splines are reached.
                for (Class<?> type = node.getClass(); type != null && type != Object.class;
                     type = type.getSuperclass()) {
                    for (Field field : type.getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
                        if (!field.trySetAccessible()) {
                            throw new IllegalArgumentException(
                                "Cannot inspect nested density-function field " + field);
                        }
                        Object child;
                        try {
                            child = field.get(node);
                        } catch (IllegalAccessException exception) {
                            throw new IllegalArgumentException(
                                "Cannot read nested density-function field " + field, exception);
                        }
                        validateNestedDensityNode(child, references, validated, active, visited);
                    }
                }
            }
        } finally {
            active.remove(node);
        }
        validated.add(node);
    }

    private static Map<String, List<String>> captureTagMembers(HolderLookup.RegistryLookup<Biome> lookup) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        List<TagKey<Biome>> tags = new ArrayList<>(NATIVE_TAGS.size() + DTC_TAGS.size());
        tags.addAll(NATIVE_TAGS);
        tags.addAll(DTC_TAGS);
        for (TagKey<Biome> tag : tags) {
            HolderSet.Named<Biome> holders = lookup.get(tag)
                .orElseThrow(() -> new IllegalArgumentException("Missing required biome tag #" + tag.location()));
            result.put(tag.location().toString(), holders.stream()
                .map(NaturalBiomeWorldgenRoot::registeredBiomeId).sorted().toList());
        }
        return Map.copyOf(result);
    }

    private static String registeredBiomeId(Holder<Biome> holder) {
        ResourceKey<Biome> key = holder.unwrapKey()
            .orElseThrow(() -> new IllegalArgumentException(
                "Biome identity tag contains an unregistered direct holder"));
        return key.location().toString();
    }

    private static Map<String, List<String>> normalizeTagMembers(
        Map<String, ? extends Collection<String>> tagMembers
    ) {
        Objects.requireNonNull(tagMembers, "biome tag members");
        if (!tagMembers.keySet().equals(EXPECTED_TAG_IDS)) {
            throw new IllegalArgumentException(
                "Biome identity tag set differs; expected=" + EXPECTED_TAG_IDS
                    + ", actual=" + tagMembers.keySet());
        }
        Map<String, List<String>> normalized = new TreeMap<>();
        for (String tagId : EXPECTED_TAG_IDS) {
            Collection<String> members = Objects.requireNonNull(
                tagMembers.get(tagId), "members of biome tag #" + tagId);
            if (members.size() > MAX_TAG_MEMBERS) {
                throw new IllegalArgumentException(
                    "Biome identity tag #" + tagId + " exceeds the bounded member contract");
            }
            TreeSet<String> sorted = new TreeSet<>();
            for (String memberId : members) {
                String id = requireIdentifier(memberId, "biome tag member");
                if (!sorted.add(id)) {
                    throw new IllegalArgumentException("Biome identity tag #"
                        + tagId + " contains duplicate " + id);
                }
            }
            normalized.put(tagId, List.copyOf(sorted));
        }
        for (DtcBiomeRole role : DtcBiomeRole.ordered()) {
            String roleId = role.identifier().toString();
            List<String> members = normalized.get(roleId);
            if (!List.of(roleId).equals(members)) {
                throw new IllegalArgumentException(
                    "DTC biome tag #" + roleId + " must contain exactly " + roleId);
            }
        }
        return Map.copyOf(normalized);
    }

    private static Map<String, JsonElement> normalizeWorldgenRegistries(
        Map<String, JsonElement> registries
    ) {
        Objects.requireNonNull(registries, "worldgen registries");
        if (!registries.keySet().equals(EXPECTED_WORLDGEN_REGISTRY_IDS)) {
            throw new IllegalArgumentException("Worldgen registry set differs; expected="
                + EXPECTED_WORLDGEN_REGISTRY_IDS + ", actual=" + registries.keySet());
        }
        Map<String, JsonElement> result = new TreeMap<>();
        for (String registryId : EXPECTED_WORLDGEN_REGISTRY_IDS) {
            String id = requireIdentifier(registryId, "worldgen registry identifier");
            JsonElement encoded = Objects.requireNonNull(
                registries.get(id), "worldgen registry #" + id);
            if (!encoded.isJsonObject()) {
                throw new IllegalArgumentException("Worldgen registry #" + id + " must be a JSON object");
            }
            JsonObject object = encoded.getAsJsonObject();
            if (object.isEmpty() || object.size() > MAX_REGISTRY_ENTRIES) {
                throw new IllegalArgumentException(
                    "Worldgen registry #" + id + " entry count is outside the bounded contract");
            }
            JsonObject normalized = new JsonObject();
            object.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry ->
                normalized.add(
                    requireIdentifier(entry.getKey(), "worldgen registry entry"),
                    Objects.requireNonNull(entry.getValue(), "worldgen registry entry value")));
            result.put(id, normalized);
        }
        return Map.copyOf(result);
    }

    private static JsonObject requireExactObject(JsonElement element, Set<String> fields, String label) {
        if (element == null || !element.isJsonObject())
            throw new IllegalArgumentException(label + " is not a JSON object");
        JsonObject object = element.getAsJsonObject();
        if (!object.keySet().equals(fields))
            throw new IllegalArgumentException(label + " fields differ; expected=" + fields
                + ", actual=" + object.keySet());
        return object;
    }

    private static void requireString(JsonObject object, String field, String expected) {
        JsonElement value = object.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()
            || !expected.equals(value.getAsString()))
            throw new IllegalArgumentException("Generator contract field " + field
                + " must be exactly " + expected);
    }

    private static Set<String> expectedTagIds() {
        TreeSet<String> result = new TreeSet<>();
        NATIVE_TAGS.stream().map(tag -> tag.location().toString()).forEach(result::add);
        DTC_TAGS.stream().map(tag -> tag.location().toString()).forEach(result::add);
        if (result.size() != NATIVE_TAGS.size() + DTC_TAGS.size()) {
            throw new ExceptionInInitializerError("Biome identity tags are not unique");
        }
        return Set.copyOf(result);
    }

    private static void appendCanonical(CanonicalSink sink, JsonElement root, int maxNodes) {
        ArrayDeque<CanonicalFrame> stack = new ArrayDeque<>();
        stack.push(new CanonicalFrame(root));
        int nodes = 0;
        while (!stack.isEmpty()) {
            CanonicalFrame current = stack.peek();
            JsonElement value = current.value;
            if (!current.opened) {
                if (++nodes > maxNodes) {
                    throw new IllegalArgumentException(
                        "Biome/worldgen identity JSON exceeds the bounded node contract: "
                            + nodes + " > " + maxNodes);
                }
                current.opened = true;
                if (value == null || value instanceof JsonNull
                    || value.isJsonNull()) {
                    sink.append("null");
                    stack.pop();
                } else if (value.isJsonObject()) {
                    sink.append("{");
                    current.objectEntries = value.getAsJsonObject().entrySet().stream()
                        .sorted(Comparator.comparing(Map.Entry::getKey)).iterator();
                } else if (value.isJsonArray()) {
                    sink.append("[");
                    current.arrayElements = value.getAsJsonArray().iterator();
                } else if (value.isJsonPrimitive()) {
                    sink.append(value.getAsJsonPrimitive().toString());
                    stack.pop();
                } else {
                    throw new IllegalArgumentException(
                        "Unsupported JSON value in biome/worldgen identity: " + value.getClass());
                }
                continue;
            }
            if (current.objectEntries != null) {
                if (!current.objectEntries.hasNext()) {
                    sink.append("}");
                    stack.pop();
                    continue;
                }
                Map.Entry<String, JsonElement> entry = current.objectEntries.next();
                if (!current.first) sink.append(",");
                current.first = false;
                sink.append(new JsonPrimitive(entry.getKey()).toString());
                sink.append(":");
                pushCanonicalFrame(stack, entry.getValue());
            } else if (current.arrayElements != null) {
                if (!current.arrayElements.hasNext()) {
                    sink.append("]");
                    stack.pop();
                    continue;
                }
                if (!current.first) sink.append(",");
                current.first = false;
                pushCanonicalFrame(stack, current.arrayElements.next());
            }
        }
    }

    private static void pushCanonicalFrame(ArrayDeque<CanonicalFrame> stack, JsonElement value) {
        if (stack.size() >= MAX_JSON_DEPTH) {
            throw new IllegalArgumentException(
                "Biome/worldgen identity JSON exceeds the bounded depth contract");
        }
        stack.push(new CanonicalFrame(value));
    }

    private static final class CanonicalFrame {
        private final JsonElement value;
        private boolean opened;
        private boolean first = true;
        private Iterator<Map.Entry<String, JsonElement>> objectEntries;
        private Iterator<JsonElement> arrayElements;

        private CanonicalFrame(JsonElement value) {
            this.value = value;
        }
    }

    private static final class CanonicalSink {
        private static final int UTF8_CHUNK_CHARACTERS = 8192;
        private static final byte[] NULL = "null".getBytes(StandardCharsets.UTF_8);
        private static final byte[] OPEN_OBJECT = "{".getBytes(StandardCharsets.UTF_8);
        private static final byte[] CLOSE_OBJECT = "}".getBytes(StandardCharsets.UTF_8);
        private static final byte[] OPEN_ARRAY = "[".getBytes(StandardCharsets.UTF_8);
        private static final byte[] CLOSE_ARRAY = "]".getBytes(StandardCharsets.UTF_8);
        private static final byte[] COMMA = ",".getBytes(StandardCharsets.UTF_8);
        private static final byte[] COLON = ":".getBytes(StandardCharsets.UTF_8);
        private final StringBuilder text;
        private final MessageDigest digest;
        private final int maxCharacters;
        private final int maxUtf8Bytes;
        private long characters;
        private long utf8Bytes;

        private CanonicalSink(
            StringBuilder text,
            MessageDigest digest,
            int maxCharacters,
            int maxUtf8Bytes
        ) {
            this.text = text;
            this.digest = digest;
            this.maxCharacters = maxCharacters;
            this.maxUtf8Bytes = maxUtf8Bytes;
        }

        private void append(String value) {
            long nextCharacters = characters + (long) value.length();
            if (nextCharacters > maxCharacters) {
                throw sizeFailure(nextCharacters, utf8Bytes);
            }
            characters = nextCharacters;
            byte[] cached = switch (value) {
                case "null" -> NULL;
                case "{" -> OPEN_OBJECT;
                case "}" -> CLOSE_OBJECT;
                case "[" -> OPEN_ARRAY;
                case "]" -> CLOSE_ARRAY;
                case "," -> COMMA;
                case ":" -> COLON;
                default -> null;
            };
            if (cached != null) {
                appendBytes(cached);
            } else {
                for (int offset = 0; offset < value.length(); ) {
                    int end = Math.min(value.length(), offset + UTF8_CHUNK_CHARACTERS);
                    if (end < value.length()
                        && Character.isHighSurrogate(value.charAt(end - 1))
                        && Character.isLowSurrogate(value.charAt(end))) {
                        end--;
                    }
                    appendBytes(value.substring(offset, end).getBytes(StandardCharsets.UTF_8));
                    offset = end;
                }
            }
            if (text != null) {
                text.append(value);
            }
        }

        private void appendBytes(byte[] bytes) {
            long nextBytes = utf8Bytes + (long) bytes.length;
            if (nextBytes > maxUtf8Bytes) {
                throw sizeFailure(characters, nextBytes);
            }
            utf8Bytes = nextBytes;
            if (digest != null) {
                digest.update(bytes);
            }
        }

        private IllegalArgumentException sizeFailure(
            long nextCharacters,
            long nextUtf8Bytes
        ) {
            return new IllegalArgumentException("Biome/worldgen identity exceeds the bounded "
                + "canonical-size contract: " + nextCharacters + "/" + maxCharacters
                + " chars, " + nextUtf8Bytes + "/" + maxUtf8Bytes + " UTF-8 bytes");
        }
    }

    private static String requireIdentifier(String value, String label) {
        String canonical = requireText(value, label);
        ResourceLocation parsed;
        try {
            parsed = ResourceLocation.parse(canonical);
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException(label + " is not a resource identifier: " + canonical, exception);
        }
        if (!parsed.toString().equals(canonical))
            throw new IllegalArgumentException(label + " is not canonical: " + canonical);
        return canonical;
    }

    private static String requireSha256(String value, String label) {
        String canonical = requireText(value, label);
        if (!SHA256.matcher(canonical).matches())
            throw new IllegalArgumentException(label + " is not a lowercase SHA-256 digest");
        return canonical;
    }

    private static int requirePositiveRevision(int value, String label) {
        if (value <= 0) throw new IllegalArgumentException(label + " revision must be positive");
        return value;
    }

    private static String requireText(String value, String label) {
        Objects.requireNonNull(value, label);
        if (value.isBlank() || !value.equals(value.strip()))
            throw new IllegalArgumentException(label + " must be non-blank canonical text");
        return value;
    }
}
