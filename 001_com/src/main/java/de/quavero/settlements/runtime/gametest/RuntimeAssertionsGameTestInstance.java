/*
 * Verifies at runtime that the settlements mod's loaded data, registries and worldgen objects
 * match a fixed production contract, as one game test. The run method reads the live asset
 * snapshot and the published catalog epoch, compares their counts, and then calls the private
 * assertion helpers in a fixed order against the server's registries and the test level. The
 * helpers share no state. Each one builds its inputs from the helper's level, from singletons, or
 * from fixed seeds and constants, so results are repeatable for the same data. The first failed
 * assertion throws and skips every check after it.
 */
package de.quavero.settlements.runtime.gametest;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import de.calsator.world.port211.SrvPort;
import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.progression.BiomeProgressionCatalog;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;
import de.quavero.settlements.runtime.registry.RuntimeWorldgenRegistries;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.worldgen.StructureTemplateCache;
import de.quavero.settlements.runtime.worldgen.anchor.TraderAnchorPlanner;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContext;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcMacroBiomeSource;
import de.quavero.settlements.runtime.worldgen.compat.FoundationSupportProcessor;
import de.quavero.settlements.runtime.worldgen.landscape.PhaseThreeBiomeProfile;
import de.quavero.settlements.runtime.worldgen.placement.CityAwareRandomSpreadStructurePlacement;
import de.quavero.settlements.runtime.worldgen.placement.FoundationTerrainFilter;
import de.quavero.settlements.runtime.worldgen.terrain.DtcBiomeTags;
import de.quavero.settlements.runtime.worldgen.terrain.DtcBlockTags;
import de.quavero.settlements.runtime.worldgen.zone.MacroZoneSampler;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Game-test instance whose assertions all run from run; the constructor only forwards the
 * environment to the parent together with a built-in pass function.
 */
final class RuntimeAssertionsGameTestInstance
        extends FunctionGameTestInstance {
    /**
     * Exact number of building definitions the live snapshot must contain; a change to the
     * production building set must update this constant too.
     */
    static final int EXPECTED_BUILDING_JSON_COUNT = 41;
    /**
     * Used twice in assertCatalog, once for the total count of building template parts and once
     * for the distinct count, so equal values there also prove that no part ID repeats.
     */
    static final int EXPECTED_DISTINCT_BUILDING_NBT_PART_COUNT = 111;

    RuntimeAssertionsGameTestInstance(
            TestData<Holder<TestEnvironmentDefinition<?>>> env) {
        // run below overrides the parent and never calls super.run, so the result comes only from
        // the assertions in this class.
        super(BuiltinTestFunctions.ALWAYS_PASS, env);
    }

    @Override
    public void run(GameTestHelper helper) {
        // succeedIf runs the lambda and marks the test passed only when it returns normally; any
        // assertion or other exception inside it fails the test.
        helper.succeedIf(() -> {
            RuntimeAssetCatalog.Snapshot snapshot =
                    RuntimeAssetCatalog.get().snapshot();
            // Checked first because every later count reads from this same snapshot object.
            helper.assertTrue(snapshot.materializationReady(),
                    "runtime asset snapshot must be materialization-ready");
            helper.assertValueEqual(
                    snapshot.buildingDefinitions().size(),
                    EXPECTED_BUILDING_JSON_COUNT,
                    "production building JSON count must remain hash-bound");
            // Equal sizes of the two collections stand in for a one-to-one projection; the
            // collections are not matched element by element.
            helper.assertValueEqual(
                    snapshot.plannerBuildings().size(),
                    snapshot.buildingDefinitions().size(),
                    "every building needs exactly one planner projection");
            // Takes the candidate epoch from the store; an empty Optional throws
            // IllegalStateException here and fails the test before any catalog comparison.
            DtcAnalysisEpoch catalogEpoch =
                    DtcAnalysisEpochStore.get().state()
                            .candidate()
                            .orElseThrow(() -> new IllegalStateException(
                                    "no atomic runtime catalog epoch was published"));
            helper.assertTrue(catalogEpoch.catalog().worldgenReady(),
                    "compiled worldgen catalog must be payload-complete");
            // Runs between the epoch checks and the count comparison; it needs the server to have
            // a dimension other than the overworld loaded.
            assertPinnedCatalogAcrossDimensions(helper);
            // Ties the compiled catalog to the live snapshot, which was itself already tied to
            // EXPECTED_BUILDING_JSON_COUNT, so all three values must agree.
            helper.assertValueEqual(
                    catalogEpoch.catalog().buildingCount(),
                    snapshot.buildingDefinitions().size(),
                    "compiled and live building counts must match");
            helper.assertValueEqual(
                    snapshot.roadDefinitions().size(), 5,
                    "production road definition count");
            helper.assertValueEqual(
                    snapshot.roadProfiles().size(), 1,
                    "production road profile count");
            // All six registered entries must be non-null; the short-circuit stops at the first
            // missing one, and the message does not say which one it was.
            helper.assertTrue(
                    RuntimeWorldgenRegistries.CITY_WORLD_V10_CHUNK_GENERATOR.get() != null
                            && RuntimeWorldgenRegistries.MACRO_ZONE_BIOME_SOURCE.get() != null
                            && RuntimeWorldgenRegistries.CITY_AWARE_RANDOM_SPREAD.get() != null
                            && RuntimeWorldgenRegistries.FOUNDATION_SUPPORT.get() != null
                            && RuntimeWorldgenRegistries.WALL_ATTACHED_ENTITY_ANCHOR.get() != null
                            && RuntimeWorldgenRegistries.ADD_DTC_BIOMES.get() != null,
                    "current V10 and bounded outside-POI codecs must be registered");
            // Each helper below checks one subsystem on its own, and the order only decides which
            // failure is reported first.
            assertStaticBlocks(helper);
            assertPlacementCodec(helper);
            assertFoundationProcessor(helper);
            assertCompatibilityPools(helper);
            assertProductionPreset(helper);
            assertCanonicalBiomes(helper);
            assertOldFeatureWritersAbsent(helper);
            assertV10BiomeContract(helper);
            // The catalog check runs last and receives the snapshot read at the top, so it sees
            // the same data as the count checks.
            assertCatalog(helper, snapshot);
        });
    }

    private static void assertPinnedCatalogAcrossDimensions(
            GameTestHelper helper) {
        // The helper's level may itself be the overworld, so the second dimension is looked up
        // separately.
        ServerLevel first = helper.getLevel();
        ServerLevel overworld = first.getServer().overworld();
        ServerLevel second = null;
        // Picks the first level in server iteration order that is not the overworld; with only the
        // overworld loaded, second stays null and the next assertion fails before any lookup uses
        // it.
        for (ServerLevel candidate : first.getServer().getAllLevels()) {
            if (candidate != overworld) {
                second = candidate;
                break;
            }
        }
        helper.assertTrue(second != null,
                "runtime pin test requires a loaded second dimension");
        PinnedWorldgenContexts contexts = PinnedWorldgenContexts.get();
        PinnedWorldgenContext pinned =
                contexts.require(overworld);
        // Uses reference equality, so both dimensions must get back the same context instance; an
        // equal copy would fail.
        helper.assertTrue(
                pinned == contexts.require(second),
                "all dimensions of one server must resolve the same pinned "
                        + "worldgen context");
        // The Optional lookup must return the pinned instance as well; orElseThrow turns an empty
        // result into an exception rather than a false assertion.
        helper.assertTrue(
                contexts.context(second).orElseThrow() == pinned,
                "optional context lookup must use the server-level fallback");
        // The gameplay facade's bundle for the non-overworld level must be the identical object
        // held by the pinned context.
        helper.assertTrue(
                RuntimeCatalogContexts.get().require(second)
                        == pinned.bundle(),
                "runtime gameplay facade must expose the same pinned bundle "
                        + "in every dimension");
    }

    /**
     * Only the default block state of each block is checked; other states of the same block are
     * not examined.
     */
    private static void assertStaticBlocks(GameTestHelper helper) {
        helper.assertTrue(
                !RuntimeBlocks.RUBBLE.get().defaultBlockState()
                        .hasBlockEntity()
                        && !RuntimeBlocks.FOREST_PINE_LOG.get()
                        .defaultBlockState().hasBlockEntity()
                        && !RuntimeBlocks.FOREST_PINE_NEEDLES.get()
                        .defaultBlockState().hasBlockEntity()
                        && !RuntimeBlocks.CHARRED_LOG.get()
                        .defaultBlockState().hasBlockEntity()
                        && !RuntimeBlocks.FROST_PINE_LOG.get()
                        .defaultBlockState().hasBlockEntity()
                        && !RuntimeBlocks.FROST_PINE_NEEDLES.get()
                        .defaultBlockState().hasBlockEntity()
                        && !RuntimeBlocks.MUTATED_LOG.get()
                        .defaultBlockState().hasBlockEntity()
                        && !RuntimeBlocks.MUTATED_FOLIAGE.get()
                        .defaultBlockState().hasBlockEntity()
                        && !RuntimeBlocks.DRY_SHRUB.get()
                        .defaultBlockState().hasBlockEntity(),
                "landscape blocks must remain static and tick-free");
    }

    /**
     * Builds a standalone macro biome source from the ten DTC biomes and checks that its final
     * layout can be assigned only once.
     */
    private static void assertCanonicalBiomes(GameTestHelper helper) {
        Registry<Biome> biomes =
                helper.getLevel().registryAccess().registryOrThrow(Registries.BIOME);
        // The tag lookup throws if the tag is absent; a tag that exists with a different size
        // fails the value comparison.
        helper.assertValueEqual(
                biomes.getTag(TagKey.create(Registries.BIOME,
                                DtcSettlements.id("phase_three_surface")))
                        .orElseThrow().size(),
                10, "canonical DTC biome count");
        // The order of this list is significant, because the entries are passed to the
        // DtcMacroBiomeSource constructor by position as references.get(0) through get(9).
        List<Holder.Reference<Biome>> references =
                List.of(ref(biomes, "start_forest/open_lowland"),
                        ref(biomes, "start_forest/pine_meadow"),
                        ref(biomes, "burnt_forest/ash_lowland"),
                        ref(biomes, "burnt_forest/charred_woodland"),
                        ref(biomes, "desert/pale_sand_lowland"),
                        ref(biomes, "desert/sandstone_flats"),
                        ref(biomes, "snow/frozen_lowland"),
                        ref(biomes, "snow/pine_woodland"),
                        ref(biomes, "radioactive/rubble_lowland"),
                        ref(biomes, "radioactive/dead_woodland"));
        // The vanilla overworld multi-noise parameter list becomes the delegate source handed to
        // the macro source as its first argument.
        Holder<MultiNoiseBiomeSourceParameterList> parameters =
                helper.getLevel().registryAccess()
                        .lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST)
                        .get(MultiNoiseBiomeSourceParameterLists.OVERWORLD)
                        .orElseThrow();
        DtcMacroBiomeSource zoneSource = new DtcMacroBiomeSource(
                MultiNoiseBiomeSource.createFromPreset(parameters),
                references.get(0), references.get(1), references.get(2),
                references.get(3), references.get(4), references.get(5),
                references.get(6), references.get(7), references.get(8),
                references.get(9),
                BiomeProgressionCatalog.get().snapshot().definitionHash(), 2,
                1024);
        // A fixed seed makes the zone layout, and therefore the recentered layouts below,
        // repeatable from run to run.
        long seed = 4923634287415742293L;
        zoneSource.bindSeed(seed);
        // bindSeed must come first; without it boundSnapshot has no layout and orElseThrow fails.
        ZoneLayoutSnapshot initial =
                zoneSource.boundSnapshot().orElseThrow();
        // Recenters around a point offset from the initial origin by plus 16 in x and minus 16 in
        // z; the rejected call below uses plus 32 in x, so the two layouts differ only in that x
        // offset.
        ZoneLayoutSnapshot finalLayout =
                TraderAnchorPlanner.recenter(seed, initial,
                        initial.origin().x() + 16, initial.origin().z() - 16);
        // Rebinding the identical layout is accepted; a different one must be rejected.
        zoneSource.bindInitializationSnapshot(seed, finalLayout);
        zoneSource.bindInitializationSnapshot(seed, finalLayout);
        // Only IllegalStateException counts as rejection; any other exception type escapes the try
        // and fails the test through succeedIf.
        boolean rejected = false;
        try {
            zoneSource.bindInitializationSnapshot(seed,
                    TraderAnchorPlanner.recenter(seed, initial,
                            initial.origin().x() + 32,
                            initial.origin().z() - 16));
        } catch (IllegalStateException expected) {
            rejected = true;
        }
        // If the third bind returns normally, rejected stays false and this assertion fails.
        helper.assertTrue(rejected,
                "final macro layout must be single-assignment immutable");
    }

    /**
     * Resolves a mod-namespaced biome path to its registry reference and throws if that biome is
     * not registered.
     */
    private static Holder.Reference<Biome> ref(Registry<Biome> biomes,
            String path) {
        return biomes.getHolder(DtcSettlements.id(path)).orElseThrow();
    }

    /**
     * For each listed ID, checks both the configured-feature and the placed-feature registry, so a
     * leftover entry in either one fails.
     */
    private static void assertOldFeatureWritersAbsent(GameTestHelper helper) {
        for (String id : List.of("city_content", "city_terrain",
                "city_vegetation_baseline", "phase_three_surface",
                "phase_three_vegetation", "phase_four_static_decor",
                "phase_five_loot_decor")) {
            helper.assertTrue(
                    helper.getLevel().registryAccess()
                            .registryOrThrow(Registries.CONFIGURED_FEATURE)
                            .getHolder(DtcSettlements.id(id)).isEmpty(),
                    "obsolete configured feature must be absent: " + id);
            helper.assertTrue(
                    helper.getLevel().registryAccess()
                            .registryOrThrow(Registries.PLACED_FEATURE)
                            .getHolder(DtcSettlements.id(id)).isEmpty(),
                    "obsolete placed feature must be absent: " + id);
        }
    }

    /**
     * Cross-checks the biome profile enum against the biome registry, the city lowland tag,
     * vanilla biomes and a block tag.
     */
    private static void assertV10BiomeContract(GameTestHelper helper) {
        Registry<Biome> biomes =
                helper.getLevel().registryAccess().registryOrThrow(Registries.BIOME);
        // Set.copyOf removes duplicates, so the size check of ten below also proves that no two
        // profile values share a biome ID.
        Set<ResourceLocation> ids =
                Set.copyOf(Stream.of(PhaseThreeBiomeProfile.values())
                        .map(PhaseThreeBiomeProfile::biomeId).toList());
        helper.assertValueEqual(ids.size(), 10,
                "V10 must define exactly ten PhaseThreeBiomeProfile IDs");
        for (ResourceLocation id : ids) {
            helper.assertTrue(biomes.getHolder(id).isPresent(),
                    "V10 PhaseThreeBiomeProfile must be registered: " + id);
            // Checks the reverse mapping as well: each registered ID must lead back to a profile
            // and not to null.
            helper.assertTrue(
                    PhaseThreeBiomeProfile.forBiome(id) != null,
                    "registered V10 biome must resolve to its profile: " + id);
        }
        Set<ResourceLocation> lowlands =
                Set.of(DtcSettlements.id("start_forest/open_lowland"),
                        DtcSettlements.id("burnt_forest/ash_lowland"),
                        DtcSettlements.id("desert/pale_sand_lowland"),
                        DtcSettlements.id("snow/frozen_lowland"),
                        DtcSettlements.id("radioactive/rubble_lowland"));
        // Directly held biomes without a key drop out through unwrapKey, and only the
        // b7_settlements namespace is kept, so entries from other namespaces in the tag are
        // ignored; set equality then demands exactly these five, with none missing and none extra.
        helper.assertValueEqual(
                Set.copyOf(
                        biomes.getTag(DtcBiomeTags.CITY_OPEN_LOWLAND).orElseThrow().stream()
                                .flatMap(holder -> holder.unwrapKey().stream())
                                .map(ResourceKey::location)
                                .filter(id -> "b7_settlements".equals(id.getNamespace()))
                                .toList()),
                lowlands,
                "CITY_OPEN_LOWLAND must contain exactly the five commissioned DTC lowlands");
        // Confirms that the mod's biomes are added next to vanilla ones and do not replace these
        // five vanilla entries.
        for (String path : List.of("plains", "forest", "desert",
                "snowy_plains", "ocean")) {
            helper.assertTrue(
                    biomes.getHolder(ResourceLocation.fromNamespaceAndPath(
                            ResourceLocation.DEFAULT_NAMESPACE, path)).isPresent(),
                    "vanilla biome must remain registered: minecraft:" + path);
        }
        // Tag membership on vanilla blocks only holds once the data-driven block tag has loaded on
        // the server, which is what this checks.
        helper.assertTrue(Blocks.OAK_LOG.defaultBlockState()
                        .is(DtcBlockTags.NATURAL_VEGETATION_CLEARABLE)
                        && Blocks.OAK_LEAVES.defaultBlockState()
                        .is(DtcBlockTags.NATURAL_VEGETATION_CLEARABLE)
                        && Blocks.VINE.defaultBlockState()
                        .is(DtcBlockTags.NATURAL_VEGETATION_CLEARABLE),
                "natural vegetation clearance tag must be server-loaded");
    }

    /**
     * Checks road edge compatibility, building road frontage, and that every building and road
     * template part resolves to a loadable structure.
     */
    private static void assertCatalog(GameTestHelper helper,
            RuntimeAssetCatalog.Snapshot snapshot) {
        // The active profile is looked up by the ID named in the worldgen configuration; if no
        // such profile exists, orElseThrow fails the test.
        RoadModels.RoadProfile profile = snapshot.roadProfile(
                snapshot.worldgenConfiguration().roadProfile()).orElseThrow();
        // Collects the edge signatures of every connector on all four sides of every road
        // definition; connectors without a signature are dropped and not counted as mismatches.
        List<RoadModels.RoadEdgeSignature>
                signatures = snapshot.roadDefinitions().values().stream()
                .flatMap(definition -> Stream.of(
                        definition.connectorsNorth(),
                        definition.connectorsEast(),
                        definition.connectorsSouth(),
                        definition.connectorsWest()).flatMap(List::stream))
                .map(connector -> connector.edgeSignature())
                .filter(Objects::nonNull).toList();
        // Must come before the allMatch check, because getFirst on an empty list would throw
        // instead of reporting this message.
        helper.assertTrue(!signatures.isEmpty(),
                "road connectors need edge signatures");
        // Every signature is compared with the first one collected, so a single odd connector
        // anywhere fails the whole check.
        helper.assertTrue(
                signatures.stream().allMatch(signatures.getFirst()::equals),
                "all road edges must share one compatible signature");
        // Checked per building, so the message names the first building with no frontage or with a
        // different required profile.
        for (BuildingDefinition definition : snapshot.buildingDefinitions().values()) {
            helper.assertTrue(definition.roadFrontage() != null,
                    "building needs a road connector: "
                            + definition.buildingId());
            helper.assertValueEqual(
                    definition.roadFrontage().requiredRoadProfile(),
                    profile.profileId(), "building road profile");
        }
        List<String> buildingParts = snapshot.plannerBuildings().stream()
                .flatMap(asset -> asset.structureParts().stream())
                .map(part -> part.templateId()).toList();
        // This counts all parts, duplicates included; the distinct check that follows uses the
        // same constant, so together they prove that every ID is unique.
        helper.assertValueEqual(buildingParts.size(),
                EXPECTED_DISTINCT_BUILDING_NBT_PART_COUNT,
                "production building NBT part count must remain hash-bound");
        // count() returns a long, so the expected value is cast to long; a boxed Integer compared
        // with a boxed Long would never be equal.
        helper.assertValueEqual(buildingParts.stream().distinct().count(),
                (long) EXPECTED_DISTINCT_BUILDING_NBT_PART_COUNT,
                "every production building NBT part ID must be distinct");
        StructureTemplateManager structures = helper.getLevel().getStructureManager();
        // ResourceLocation.parse throws on a malformed ID, so a badly formed template ID fails the
        // test just as a missing template does.
        snapshot.plannerBuildings().stream()
                .flatMap(asset -> asset.structureParts().stream())
                .forEach(part -> helper.assertTrue(
                        StructureTemplateCache.get()
                                .find(structures, ResourceLocation.parse(
                                        part.templateId())).isPresent(),
                        "missing building template " + part.templateId()));
        // Runs the same lookup for road template parts; the message prefix tells the two kinds
        // apart.
        snapshot.plannerRoads().stream()
                .flatMap(asset -> asset.structureParts().stream())
                .forEach(part -> helper.assertTrue(
                        StructureTemplateCache.get()
                                .find(structures, ResourceLocation.parse(
                                        part.templateId())).isPresent(),
                        "missing road template " + part.templateId()));
    }

    /**
     * Decodes the production world preset and checks its overworld generator, biome set and trader
     * anchors.
     */
    private static void assertProductionPreset(GameTestHelper helper) {
        var holder = helper.getLevel().registryAccess().registryOrThrow(Registries.WORLD_PRESET)
                .getHolder(ResourceLocation.parse("dtc:dtc_city_normal"))
                .orElseThrow();
        LevelStem stem = holder.value().overworld().orElseThrow();
        // The cast a few lines below depends on this check; if it fails, the assertion throws
        // first, so the cast never meets another generator type.
        helper.assertTrue(stem.generator()
                        instanceof DtcCityWorldV10ChunkGenerator,
                "DTC-Postapokalypse must decode the sole V10 generator");
        DtcCityWorldV10ChunkGenerator generator =
                (DtcCityWorldV10ChunkGenerator) stem.generator();
        long seed = 1_592_600_066L;
        // The seed must be bound before boundZoneLayoutSnapshot, or that Optional is empty and
        // orElseThrow fails.
        generator.macroBiomeSource().bindSeed(seed);
        ZoneLayoutSnapshot layout =
                generator.boundZoneLayoutSnapshot().orElseThrow();
        // The number of native biome IDs comes from the source's own descriptor, so the expected
        // totals follow whatever the delegate provides.
        int nativeCount = generator.macroBiomeSource()
                .semanticDescriptor().orderedNativeBiomeIds().size();
        // For example, with three native biomes the source must offer 13 biomes in total: the ten
        // DTC ones plus those three.
        helper.assertValueEqual(
                generator.macroBiomeSource().possibleBiomes().size(),
                10 + nativeCount,
                "production preset must expose ten DTC land biomes plus "
                        + "native hydrology");
        // Exactly nativeCount of the possible biomes may pass the hydrology predicate, so the ten
        // DTC biomes must all fail it.
        helper.assertValueEqual(
                generator.macroBiomeSource().possibleBiomes().stream()
                        .filter(DtcMacroBiomeSource::preservesNativeHydrology)
                        .count(),
                (long) nativeCount,
                "production preset must expose only delegated native hydrology extras");
        helper.assertValueEqual(layout.traderAnchors().size(), 5,
                "production preset trader anchor count");
        // Each anchor's recorded zone must equal what the sampler gives at the anchor's own x and
        // z for the same layout and seed.
        layout.traderAnchors().forEach(anchor -> helper.assertValueEqual(
                MacroZoneSampler.sample(layout, seed, anchor.x(), anchor.z()),
                anchor.zone(), "trader anchor macro zone"));
    }

    /**
     * Encodes the city-aware placement with and without a foundation filter and checks both the
     * JSON shape and the decoded filter.
     */
    private static void assertPlacementCodec(GameTestHelper helper) {
        CityAwareRandomSpreadStructurePlacement plain =
                placement(Optional.empty());
        // CODEC is a map codec, and codec() wraps it into a full Codec so it can encode a
        // standalone JSON object.
        JsonElement plainJson =
                CityAwareRandomSpreadStructurePlacement.CODEC.codec()
                        .encodeStart(JsonOps.INSTANCE, plain).getOrThrow();
        // An empty Optional must leave the field out entirely, not write it as null or as an empty
        // value.
        helper.assertTrue(!plainJson.getAsJsonObject()
                .has("foundation_terrain_filter"),
                "unfiltered placement must omit foundation filter");
        FoundationTerrainFilter filter =
                new FoundationTerrainFilter(20, 26, 1, 1, 2);
        JsonElement json =
                CityAwareRandomSpreadStructurePlacement.CODEC.codec()
                        .encodeStart(JsonOps.INSTANCE,
                                placement(Optional.of(filter)))
                        .getOrThrow();
        // Parses the filtered JSON back and compares the Optional filter with the original by
        // value.
        helper.assertValueEqual(
                CityAwareRandomSpreadStructurePlacement.CODEC.codec()
                        .parse(JsonOps.INSTANCE, json).getOrThrow()
                        .foundationTerrainFilter(),
                Optional.of(filter), "placement codec roundtrip");
    }

    /**
     * Checks that the foundation processor serializes under its registry ID, decodes back equal,
     * and accepts only solid support blocks.
     */
    private static void assertFoundationProcessor(GameTestHelper helper) {
        FoundationSupportProcessor processor =
                new FoundationSupportProcessor(
                        ResourceLocation.parse(
                                "survival_instinct:suburban_house"),
                        0, 6, Blocks.STONE.defaultBlockState());
        // The processor type's single codec writes the type under processor_type, so that string
        // shows which ID the processor is registered under.
        JsonElement json = StructureProcessorType.SINGLE_CODEC
                .encodeStart(JsonOps.INSTANCE, processor).getOrThrow();
        helper.assertValueEqual(
                json.getAsJsonObject().get("processor_type").getAsString(),
                "b7_settlements:foundation_support",
                "foundation processor registry id");
        // The roundtrip compares by equals, so the decoded processor must carry the same pool ID,
        // both integers and the block state.
        helper.assertValueEqual(
                StructureProcessorType.SINGLE_CODEC
                        .parse(JsonOps.INSTANCE, json)
                        .getOrThrow(),
                processor, "foundation processor codec roundtrip");
        // Covers one case for each rule: a chest as a block-entity block, water as a fluid, and
        // stone as an accepted support.
        helper.assertTrue(
                !FoundationSupportProcessor.isPhysicalSupport(
                        Blocks.CHEST.defaultBlockState())
                        && !FoundationSupportProcessor.isPhysicalSupport(
                        Blocks.WATER.defaultBlockState())
                        && FoundationSupportProcessor.isPhysicalSupport(
                        Blocks.STONE.defaultBlockState()),
                "foundation support must reject block entities and fluids");
    }

    /**
     * Loads each copied template pool JSON from the classpath, decodes it with registry-aware ops,
     * and checks its single element.
     */
    private static void assertCompatibilityPools(GameTestHelper helper) {
        List<PoolExpectation> expectations = List.of(
                new PoolExpectation("survival_instinct", "facility",
                        "facility"),
                new PoolExpectation("survival_instinct", "suburban_house",
                        "suburban_house"),
                new PoolExpectation("survival_instinct", "survivor_house",
                        "survivor_house"),
                new PoolExpectation("horror_element_mod", "entitytower",
                        "entity_tower"),
                new PoolExpectation("horror_element_mod",
                        "fortified_church", "haunted_church"),
                new PoolExpectation("horror_element_mod", "labyrinth",
                        "small_labyrinth"),
                new PoolExpectation("horror_element_mod", "psycho_house",
                        "horror_fabric"),
                new PoolExpectation("horror_element_mod", "graveyard",
                        "graveyard"),
                new PoolExpectation("horror_element_mod",
                        "crucifiedsect", "crucified_sect"),
                new PoolExpectation("horror_element_mod", "villagertree",
                        "villager_tree"));
        // Registry-aware ops are needed because the pool's fallback and processor lists refer to
        // registry entries by ID.
        RegistryOps<JsonElement> ops =
                helper.getLevel().registryAccess()
                        .createSerializationContext(JsonOps.INSTANCE);
        for (PoolExpectation expected : expectations) {
            // For example, the first expectation gives
            // /data/survival_instinct/worldgen/template_pool/facility.json; the leading slash
            // makes the classpath lookup absolute.
            String resource = "/data/" + expected.modId()
                    + "/worldgen/template_pool/" + expected.poolName()
                    + ".json";
            // The try-with-resources closes the stream, and the catch below rethrows any exception
            // in the body, a failed assertion included, as an AssertionError naming the resource
            // with the original as its cause.
            try (InputStream stream =
                         RuntimeAssertionsGameTestInstance.class
                                 .getResourceAsStream(resource)) {
                helper.assertTrue(stream != null,
                        "missing copied pool " + resource);
                JsonElement decoded = JsonParser.parseReader(
                        new InputStreamReader(stream, StandardCharsets.UTF_8));
                StructureTemplatePool pool =
                        StructureTemplatePool.DIRECT_CODEC
                                .parse(ops, decoded).getOrThrow();
                // size counts the pool's weighted entry list, so one means a single element
                // carrying weight one.
                helper.assertValueEqual(pool.size(), 1,
                        resource + " weighted template count");
                helper.assertValueEqual(
                        pool.getFallback().unwrapKey().orElseThrow()
                                .location(),
                        ResourceLocation.parse("minecraft:empty"),
                        resource + " fallback");
                // With only one element, the fixed random seed has no effect; the shuffle always
                // yields that element first.
                StructurePoolElement element = pool
                        .getShuffledTemplates(RandomSource.create(0L))
                        .getFirst();
                // The cast on the next line depends on this check having passed.
                helper.assertTrue(element instanceof SinglePoolElement,
                        resource + " must remain a single pool element");
                SinglePoolElement single = (SinglePoolElement) element;
                // The expected location uses templatePath, not poolName; for example,
                // horror_element_mod with pool entitytower must point to
                // horror_element_mod:entity_tower.
                helper.assertValueEqual(
                        SrvPort.templateLocation(single),
                        expected.locationId(),
                        resource + " template location");
                helper.assertValueEqual(single.getProjection(),
                        StructureTemplatePool.Projection.RIGID,
                        resource + " projection");
                // Re-encodes the decoded pool so that the processors are checked in the form the
                // codec actually writes.
                JsonElement roundTrip =
                        StructureTemplatePool.DIRECT_CODEC
                                .encodeStart(ops, pool).getOrThrow();
                // The JSON navigation expects processors written inline as an object holding a
                // processors array; any other shape throws and is reported through the catch.
                for (var processorEntry :
                        roundTrip.getAsJsonObject()
                                .getAsJsonArray("elements").get(0)
                                .getAsJsonObject()
                                .getAsJsonObject("element")
                                .getAsJsonObject("processors")
                                .getAsJsonArray("processors")) {
                    // result().isPresent() makes a decode error show up as a false assertion for
                    // that resource instead of an exception.
                    helper.assertTrue(StructureProcessorType.SINGLE_CODEC
                                    .parse(ops, processorEntry)
                                    .result().isPresent(),
                            resource + " processor must decode");
                }
            } catch (Exception exception) {
                throw new AssertionError(
                        "cannot decode copied pool " + resource, exception);
            }
        }
    }

    /**
     * Builds a placement with fixed values where only the foundation filter varies, so the two
     * encodings in assertPlacementCodec differ in that field alone.
     */
    private static CityAwareRandomSpreadStructurePlacement placement(
            Optional<FoundationTerrainFilter> filter) {
        return new CityAwareRandomSpreadStructurePlacement(Vec3i.ZERO,
                StructurePlacement.FrequencyReductionMethod.DEFAULT, 1.0F,
                974_272_307, Optional.empty(), 24, 16, RandomSpreadType.LINEAR,
                ResourceLocation.parse("survival_instinct:suburban_house"),
                64, 16, filter);
    }

    /**
     * Names a copied pool by mod ID and pool file name, together with the template path its single
     * element must point to.
     */
    private record PoolExpectation(String modId, String poolName,
            String templatePath) {
        /**
         * Joins the mod ID with templatePath, never with poolName, which may differ from it.
         */
        private ResourceLocation locationId() {
            return ResourceLocation.fromNamespaceAndPath(modId,
                    templatePath);
        }
    }
}
