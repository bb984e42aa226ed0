/*
 * Builds a fresh DtcMacroBiomeSource over the vanilla multi-noise Overworld source and checks one
 * of four contracts chosen by the scenario: seed and layout binding, trader clearances with zone
 * variants, codec roundtrip state, and passthrough of native water biomes. The run method builds
 * the fixture, then hands it to the matching assertion method. The fixture's ten DTC land biomes
 * are stored in pairs, so a zone's two variants sit at list index progressionIndex * 2 and the
 * next index. The zone-variant, trader and codec checks depend on that pairing. Native hydrology
 * means the vanilla possible biomes that pass DtcMacroBiomeSource.preservesNativeHydrology.
 */
package de.quavero.settlements.runtime.gametest;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.progression.BiomeProgressionCatalog;
import de.quavero.settlements.runtime.worldgen.anchor.TraderAnchorPlanner;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcMacroBiomeSource;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import de.quavero.settlements.runtime.worldgen.zone.MacroZoneSampler;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;

/**
 * Game-test instance whose outcome is decided by the overridden run method, using the scenario
 * fixed at construction.
 */
final class MacroBiomeSourceBootstrapGameTestInstance extends FunctionGameTestInstance {
    /**
     * Each contract this test can check, each carrying a string id that id() returns.
     */
    enum Scenario {
        SEED_BINDING("seed_binding_contract"),
        ZONE_VARIANTS("zone_variants_contract"),
        CODEC_STATE("codec_state_contract"),
        NATIVE_HYDROLOGY("native_hydrology_contract");

        private final String id;

        Scenario(String id) {
            this.id = id;
        }

        String id() {
            return id;
        }
    }

    private final Scenario scenario;

    MacroBiomeSourceBootstrapGameTestInstance(
            TestData<Holder<TestEnvironmentDefinition<?>>> data,
            Scenario scenario) {
        // The builtin always-pass function goes to the superclass; the scenario logic lives in run
        // below.
        super(BuiltinTestFunctions.ALWAYS_PASS, data);
        this.scenario = scenario;
    }

    @Override
    public void run(GameTestHelper helper) {
        helper.succeedIf(() -> {
            // The fixture is built inside the criterion, so every evaluation starts from a new,
            // unbound source and never sees a seed or layout bound by an earlier one.
            Fixture fixture = fixture(helper);
            switch (scenario) {
                case SEED_BINDING -> assertSeedBindingAndImmutability(helper, fixture);
                case ZONE_VARIANTS -> assertClearancesAndZoneVariants(helper, fixture);
                case CODEC_STATE -> assertCodecState(helper, fixture);
                case NATIVE_HYDROLOGY -> assertNativeHydrology(helper, fixture);
            }
        });
    }

    /**
     * Walks one source through its binding lifecycle in order: unbound, seed bound, provisional
     * layout replaced once by a finalized layout, then sealed.
     */
    private static void assertSeedBindingAndImmutability(GameTestHelper helper, Fixture fixture) {
        DtcMacroBiomeSource source = fixture.source();
        Climate.Sampler sampler = helper.getLevel().getChunkSource().randomState().sampler();
        helper.assertTrue(source.boundSeed().isEmpty() && source.boundSnapshot().isEmpty(),
                "fresh bootstrap BiomeSource must start unbound");
        boolean failedBeforeBinding = false;
        try {
            // Sampling must throw IllegalStateException while no seed is bound; a normal return or
            // any other exception type leaves the flag false or fails the test.
            source.getNoiseBiome(0, 0, 0, sampler);
        } catch (IllegalStateException expected) {
            failedBeforeBinding = true;
        }
        helper.assertTrue(failedBeforeBinding, "sampling before the first seed binding must fail closed");

        long seed = 4848499216668111937L;
        source.bindSeed(seed);
        // Binding the same seed a second time must be accepted without error.
        source.bindSeed(seed);
        helper.assertValueEqual(source.boundSeed().orElseThrow(), seed,
                "same-seed binding must be idempotent");
        boolean rebindRejected = false;
        try {
            source.bindSeed(seed + 1L);
        } catch (IllegalStateException expected) {
            rebindRejected = true;
        }
        helper.assertTrue(rebindRejected, "rebinding one BiomeSource to a different seed must fail closed");

        // Layout that bindSeed derived from the seed; it is the provisional one that the next
        // steps replace.
        ZoneLayoutSnapshot snapshot = source.boundSnapshot().orElseThrow();
        // Sampling must now succeed; an exception here fails the test before any snapshot is
        // rebound.
        source.getNoiseBiome(0, 0, 0, sampler);
        // Recentres the layout 16 blocks east and 16 blocks north of the provisional origin (+16
        // on x, -16 on z).
        ZoneLayoutSnapshot recentered = TraderAnchorPlanner.recenter(
                seed, snapshot, snapshot.origin().x() + 16, snapshot.origin().z() - 16);
        source.bindInitializationSnapshot(seed, recentered);
        // Rebinding the identical finalized layout is expected to be a no-op.
        source.bindInitializationSnapshot(seed, recentered);
        helper.assertValueEqual(source.boundSnapshot().orElseThrow(), recentered,
                "first finalized macro layout must replace and seal the provisional layout");
        // Differs from the bound layout only in x (+32 instead of +16), so it is a distinct layout
        // that must be refused once one is sealed.
        ZoneLayoutSnapshot shifted = TraderAnchorPlanner.recenter(
                seed, snapshot, snapshot.origin().x() + 32, snapshot.origin().z() - 16);
        boolean immutableRejected = false;
        try {
            source.bindInitializationSnapshot(seed, shifted);
        } catch (IllegalStateException expected) {
            immutableRejected = true;
        }
        helper.assertTrue(immutableRejected, "bound initialization layout must remain immutable");
    }

    /**
     * Checks that each trader anchor's clearance stays in its zone and keeps water or the trader
     * biome, then rasters the whole map to prove every zone shows both of its variants.
     */
    private static void assertClearancesAndZoneVariants(GameTestHelper helper, Fixture fixture) {
        DtcMacroBiomeSource source = fixture.source();
        Climate.Sampler sampler = helper.getLevel().getChunkSource().randomState().sampler();
        long seed = 6507506046431605825L;
        source.bindSeed(seed);
        ZoneLayoutSnapshot snapshot = source.boundSnapshot().orElseThrow();
        // Five probe points per anchor: the anchor itself plus one 512 blocks away along each
        // axis.
        int clearance = 512;
        int[][] offsets = new int[][]{
                {0, 0}, {clearance, 0}, {-clearance, 0}, {0, clearance}, {0, -clearance}
        };
        for (ZoneLayoutSnapshot.TraderAnchor anchor : snapshot.traderAnchors()) {
            // The trader biome is the first biome of the zone's pair, e.g. progressionIndex 2
            // gives list index 4, desert/pale_sand_lowland.
            Holder<Biome> trader = fixture.holders().get(anchor.zone().progressionIndex() * 2);
            for (int[] offset : offsets) {
                int x = anchor.x() + offset[0];
                int z = anchor.z() + offset[1];
                helper.assertValueEqual(MacroZoneSampler.sample(snapshot, seed, x, z), anchor.zone(),
                        "trader clearance sample must remain in its macro zone");
                // QuartPos.fromBlock shifts right by two, so block x = -5 becomes quart -2 (floor
                // division by 4).
                int quartX = QuartPos.fromBlock(x);
                int quartZ = QuartPos.fromBlock(z);
                // Quart y 16 is block height 64.
                Holder<Biome> nativeBiome = source.nativeBiomeAt(quartX, 16, quartZ, sampler);
                // Where the native biome counts as hydrology it must pass through unchanged;
                // otherwise the clearance must use the zone's trader biome.
                Holder<Biome> expected = DtcMacroBiomeSource.preservesNativeHydrology(nativeBiome)
                        ? nativeBiome : trader;
                helper.assertValueEqual(source.getNoiseBiome(quartX, 16, quartZ, sampler), expected,
                        "trader clearance must preserve native hydrology or use open-lowland");
            }
        }

        EnumMap<MacroZone, Set<Holder<Biome>>> observed = new EnumMap<>(MacroZone.class);
        for (MacroZone zone : MacroZone.values()) {
            observed.put(zone, new HashSet<>());
        }
        // Scans a square that reaches 4000 blocks past the outermost ring, in 192-block steps on
        // both axes, so the coarse grid still covers every zone.
        int reach = snapshot.ringBoundaries().getLast().outerRadiusBlocks() + 4000;
        for (int x = snapshot.origin().x() - reach; x <= snapshot.origin().x() + reach; x += 192) {
            for (int z = snapshot.origin().z() - reach; z <= snapshot.origin().z() + reach; z += 192) {
                MacroZone zone = MacroZoneSampler.sample(snapshot, seed, x, z);
                Holder<Biome> biome = source.getNoiseBiome(
                        QuartPos.fromBlock(x), 16, QuartPos.fromBlock(z), sampler);
                // Results outside the ten DTC biomes, such as preserved native water, are not
                // recorded.
                if (fixture.holders().contains(biome)) {
                    observed.get(zone).add(biome);
                }
            }
        }
        for (MacroZone zone : MacroZone.values()) {
            int index = zone.progressionIndex() * 2;
            // Set equality means a zone must show exactly its own two variants; a missing variant
            // or one from another zone's pair both fail.
            helper.assertValueEqual(observed.get(zone), Set.of(
                    fixture.holders().get(index),
                    fixture.holders().get(index + 1)),
                    "flächiges Bootstrap-Sampling muss beide Unterbiomvarianten beobachten: "
                            + zone.serializedName());
        }
    }

    /**
     * Checks that a new source and one decoded from its encoding both start unbound and keep the
     * same progression hash, biome set and native-source identity.
     */
    private static void assertCodecState(GameTestHelper helper, Fixture fixture) {
        DtcMacroBiomeSource source = fixture.source();
        helper.assertTrue(source.boundSeed().isEmpty() && source.boundSnapshot().isEmpty(),
                "new bootstrap source must be unbound");
        helper.assertValueEqual(source.progressionHash(), fixture.progressionHash(),
                "new source must preserve the production progression hash");
        // Ten DTC land biomes plus each native hydrology holder, e.g. 10 + 8 = 18 when eight
        // vanilla biomes pass the gate.
        int expectedCount = 10 + fixture.nativeHydrology().size();
        helper.assertValueEqual(source.possibleBiomes().size(), expectedCount,
                "new source must expose ten DTC land biomes plus native hydrology");

        // Registry-aware ops let holders and registry-backed values be written as registry
        // references in the JSON.
        RegistryOps<JsonElement> ops = helper.getLevel().registryAccess().createSerializationContext(JsonOps.INSTANCE);
        JsonElement encoded = DtcMacroBiomeSource.CODEC.codec()
                .encodeStart(ops, source)
                .getOrThrow();
        DtcMacroBiomeSource decoded = DtcMacroBiomeSource.CODEC.codec()
                .parse(ops, encoded)
                .getOrThrow();
        // Binding state is not expected to survive encoding; a decoded source must bind its seed
        // again.
        helper.assertTrue(decoded.boundSeed().isEmpty() && decoded.boundSnapshot().isEmpty(),
                "decoded bootstrap source must start unbound");
        helper.assertValueEqual(decoded.progressionHash(), fixture.progressionHash(),
                "codec roundtrip must preserve the production progression hash");
        helper.assertValueEqual(decoded.possibleBiomes().size(), expectedCount,
                "decoded source must expose ten DTC land biomes plus native hydrology");
        // Compared as sets, so list order and duplicates in possibleBiomes do not matter here.
        Set<Holder<Biome>> expectedHolders = new HashSet<>(fixture.holders());
        expectedHolders.addAll(fixture.nativeHydrology());
        helper.assertValueEqual(new HashSet<>(decoded.possibleBiomes()), expectedHolders,
                "codec roundtrip must preserve native and DTC biome holders");
        // The decoded source must report the class name of the vanilla multi-noise source it
        // wraps.
        helper.assertValueEqual(decoded.semanticDescriptor().nativeBiomeSourceClass(),
                fixture.nativeOverworld().getClass().getName(),
                "codec roundtrip must bind the native biome-source identity");
    }

    /**
     * Confirms ocean counts as hydrology, then finds one hydrology sample in a bounded raster and
     * requires the DTC mapping to return it unchanged.
     */
    private static void assertNativeHydrology(GameTestHelper helper, Fixture fixture) {
        Climate.Sampler sampler = helper.getLevel().getChunkSource().randomState().sampler();
        helper.assertTrue(DtcMacroBiomeSource.preservesNativeHydrology(helper.getLevel().registryAccess()
                        .lookupOrThrow(Registries.BIOME)
                        .get(Biomes.OCEAN)
                        .orElseThrow()),
                "minecraft:ocean must be in the native hydrology gate");
        boolean found = false;
        // Coordinates go in as quart positions without conversion, so -2048..2048 covers about
        // -8192..8192 blocks in 128-block steps. The outer condition and the inner break stop at
        // the first hit.
        for (int x = -2048; x <= 2048 && !found; x += 32) {
            for (int z = -2048; z <= 2048; z += 32) {
                Holder<Biome> holder = fixture.source().nativeBiomeAt(x, 16, z, sampler);
                if (DtcMacroBiomeSource.preservesNativeHydrology(holder)) {
                    helper.assertValueEqual(
                            fixture.source().getNoiseBiome(x, 16, z, sampler),
                            holder,
                            "native hydrology must survive DTC macro mapping unchanged");
                    found = true;
                    break;
                }
            }
        }
        // Fails if no sample in the raster was hydrology, so the passthrough check above cannot
        // pass vacuously.
        helper.assertTrue(found, "bounded native Overworld raster must expose hydrology evidence");
    }

    /**
     * Builds the shared inputs: the ten DTC land holders in pair order, the production progression
     * hash, the vanilla Overworld source, the wrapped DTC source and the native hydrology list.
     */
    private static Fixture fixture(GameTestHelper helper) {
        Registry<Biome> registry = helper.getLevel().registryAccess().registryOrThrow(Registries.BIOME);
        // Order matters: each zone's lowland variant comes first, then its second variant. Both
        // the index arithmetic in the tests and the positional constructor arguments rely on it.
        List<Holder<Biome>> holders = List.of(
                registry.getHolder(DtcSettlements.id("start_forest/open_lowland")).orElseThrow(),
                registry.getHolder(DtcSettlements.id("start_forest/pine_meadow")).orElseThrow(),
                registry.getHolder(DtcSettlements.id("burnt_forest/ash_lowland")).orElseThrow(),
                registry.getHolder(DtcSettlements.id("burnt_forest/charred_woodland")).orElseThrow(),
                registry.getHolder(DtcSettlements.id("desert/pale_sand_lowland")).orElseThrow(),
                registry.getHolder(DtcSettlements.id("desert/sandstone_flats")).orElseThrow(),
                registry.getHolder(DtcSettlements.id("snow/frozen_lowland")).orElseThrow(),
                registry.getHolder(DtcSettlements.id("snow/pine_woodland")).orElseThrow(),
                registry.getHolder(DtcSettlements.id("radioactive/rubble_lowland")).orElseThrow(),
                registry.getHolder(DtcSettlements.id("radioactive/dead_woodland")).orElseThrow());
        // Hash of the loaded production progression definitions, which both codec checks compare
        // against.
        String progressionHash = BiomeProgressionCatalog.get().snapshot().definitionHash();
        // Native source built from the vanilla Overworld multi-noise parameter preset in the
        // level's registries.
        BiomeSource nativeOverworld = MultiNoiseBiomeSource.createFromPreset(helper.getLevel().registryAccess()
                .lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST)
                .get(MultiNoiseBiomeSourceParameterLists.OVERWORLD)
                .orElseThrow());
        DtcMacroBiomeSource dtcSource = source(nativeOverworld, holders, progressionHash);
        // Keeps only the vanilla possible biomes that pass the hydrology gate; the codec check
        // expects these next to the DTC biomes.
        List<Holder<Biome>> hydrology = nativeOverworld.possibleBiomes().stream()
                .filter(DtcMacroBiomeSource::preservesNativeHydrology)
                .toList();
        return new Fixture(dtcSource, holders, nativeOverworld, hydrology, progressionHash);
    }

    /**
     * Passes the ten holders positionally in list order, followed by the progression hash and the
     * two numeric settings.
     */
    private static DtcMacroBiomeSource source(
            BiomeSource source,
            List<Holder<Biome>> holders,
            String progressionHash) {
        return new DtcMacroBiomeSource(
                source,
                holders.get(0),
                holders.get(1),
                holders.get(2),
                holders.get(3),
                holders.get(4),
                holders.get(5),
                holders.get(6),
                holders.get(7),
                holders.get(8),
                holders.get(9),
                progressionHash,
                2,
                1024);
    }

    /**
     * Per-run inputs shared by the assertion methods; holders keeps the pair order set in
     * fixture().
     */
    private record Fixture(
            DtcMacroBiomeSource source,
            List<Holder<Biome>> holders,
            BiomeSource nativeOverworld,
            List<Holder<Biome>> nativeHydrology,
            String progressionHash) {
    }
}
