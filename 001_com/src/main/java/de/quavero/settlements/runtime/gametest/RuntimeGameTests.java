/*
 * Builds the mod's game test list when the generator is called. One environment is registered
 * under the runtime id, and one TestData built from it is shared by every test. Each test instance
 * is registered under its own id, and the registrar then returns the functions it gathered. The
 * fixed tests come first, followed by one test for each quarter rotation, each macro biome source
 * scenario and each road network scenario, so adding an enum constant adds a test.
 */
package de.quavero.settlements.runtime.gametest;

import de.calsator.world.port211.gametest.GameTestRegistrar;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.loot.LootNodeInteractionMutationGameTestInstance;
import de.quavero.settlements.runtime.loot.LootNodeSessionGameTestInstance;
import de.quavero.settlements.runtime.loot.PhaseFiveFieldLootGameTestInstance;
import de.quavero.settlements.runtime.vending.VendingMenuE2eGameTestInstance;
import de.quavero.settlements.runtime.vending.VendingTransactionGameTestInstance;
import java.util.Collection;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.TestFunction;
import net.neoforged.neoforge.gametest.GameTestHolder;

/**
 * The mod's game tests: every runtime test instance, on the empty structure, in one shared
 * environment batch. DtcSettlements registers this holder through RegisterGameTestsEvent.
 */
@GameTestHolder("b7_settlements")
public final class RuntimeGameTests {
    /**
     * Tick limit handed to the shared TestData; at the usual 20 ticks per second, 1200 ticks are
     * one minute.
     */
    private static final int MAX_TICKS = 1200;

    private RuntimeGameTests() {
    }

    @GameTestGenerator
    public static Collection<TestFunction> tests() {
        // One registrar collects the environment and every test, and functions() at the end
        // returns what it gathered, so every registration must happen before that call.
        GameTestRegistrar registrar = new GameTestRegistrar();
        // The anonymous definition overrides nothing, so the environment adds no setup of its own;
        // the returned holder is what the shared TestData refers to.
        Holder<TestEnvironmentDefinition<?>> environment = registrar.registerEnvironment(
                DtcSettlements.id("runtime"), new TestEnvironmentDefinition<Object>() {
                });
        // Every test below receives this same instance, so the empty template, the tick limit and
        // the two trailing arguments apply to all of them alike.
        TestData<Holder<TestEnvironmentDefinition<?>>> data =
                new TestData<>(environment, GameTestRegistrar.EMPTY_TEMPLATE, MAX_TICKS, 0, true);
        registrar.registerTest(DtcSettlements.id("runtime_assertions"), new RuntimeAssertionsGameTestInstance(data));
        registrar.registerTest(DtcSettlements.id("special_doors"), new SpecialDoorGameTestInstance(data));
        registrar.registerTest(DtcSettlements.id("shop_door"), new ShopDoorGameTestInstance(data));
        registrar.registerTest(DtcSettlements.id("boarded_door"), new BoardedDoorGameTestInstance(data));
        registrar.registerTest(DtcSettlements.id("mission_sleepers"), new MissionSleeperGameTestInstance(data));
        registrar.registerTest(DtcSettlements.id("mission_property_reset"), new MissionPropertyResetGameTestInstance(data));
        registrar.registerTest(DtcSettlements.id("loot_node_scale"), new LootNodeScaleGameTestInstance(data));
        registrar.registerTest(DtcSettlements.id("loot_node_session"), new LootNodeSessionGameTestInstance(data));
        registrar.registerTest(DtcSettlements.id("loot_node_interaction_mutation"),
                new LootNodeInteractionMutationGameTestInstance(data));
        registrar.registerTest(DtcSettlements.id("phase_five_field_loot"), new PhaseFiveFieldLootGameTestInstance(data));
        registrar.registerTest(DtcSettlements.id("vending_transaction"), new VendingTransactionGameTestInstance(data));
        registrar.registerTest(DtcSettlements.id("vending_menu_e2e"), new VendingMenuE2eGameTestInstance(data));
        // One test for each QuarterRotation constant; the id suffix is the lowercased constant
        // name, using the ROOT locale so the id does not depend on the system locale.
        for (Geometry.QuarterRotation rotation : Geometry.QuarterRotation.values()) {
            registrar.registerTest(DtcSettlements.id("legacy_trader_enclosure/" + rotation.name().toLowerCase(java.util.Locale.ROOT)),
                    new LegacyTraderEnclosureMigrationGameTestInstance(data, rotation));
        }
        // Each Scenario constant yields one test, and its suffix comes from scenario.id() rather
        // than from the constant name.
        for (MacroBiomeSourceBootstrapGameTestInstance.Scenario scenario : MacroBiomeSourceBootstrapGameTestInstance.Scenario.values()) {
            registrar.registerTest(DtcSettlements.id("macro_biome_source/" + scenario.id()),
                    new MacroBiomeSourceBootstrapGameTestInstance(data, scenario));
        }
        // Same pattern for road network scenarios, under the road_network/ prefix.
        for (RoadNetworkScenarioGameTestInstance.Scenario scenario : RoadNetworkScenarioGameTestInstance.Scenario.values()) {
            registrar.registerTest(DtcSettlements.id("road_network/" + scenario.id()),
                    new RoadNetworkScenarioGameTestInstance(data, scenario));
        }
        // Returns the test functions built from all of the registrations above.
        return registrar.functions();
    }
}
