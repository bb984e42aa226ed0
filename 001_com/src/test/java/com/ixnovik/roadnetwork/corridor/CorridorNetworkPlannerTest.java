/*
 * Two checks on corridor and sign planning. The first plans a corridor between two capitals 1000
 * blocks apart on the x axis, over terrain whose band x 400 to 439 sits one block below sea level,
 * and checks that the corridor runs from exit to exit and that river samples are bridges. The
 * second builds a network by hand, renames one settlement, and checks that planning signs again
 * shows the new name.
 */
package com.ixnovik.roadnetwork.corridor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.roads.RoadCorridorContracts;
import com.ixnovik.cities.roads.RoadCorridorContracts.Bounds;
import com.ixnovik.cities.roads.RoadCorridorContracts.Capital;
import com.ixnovik.cities.roads.RoadCorridorContracts.Exit;
import com.ixnovik.cities.roads.RoadCorridorContracts.Heading;
import com.ixnovik.cities.roads.RoadCorridorContracts.Surface;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** RD4: the planner run at server start links two capitals' exits and bridges the river between them. */
class CorridorNetworkPlannerTest {
    /**
     * Half-open band, so x 400 through 439 is river: 40 columns. The terrain and the assertions
     * below both read it, so they always agree on where the river is.
     */
    private static boolean river(int x) {
        return x >= 400 && x < 440;
    }

    /**
     * The capital's bounds are a 200-block square centred on centerX at z 0. Its one exit lies 100
     * blocks out along stepX. For a at 0 heading EAST and b at 1000 heading WEST, these are the x
     * 100 and x 900 that the endpoints are checked against.
     */
    private static Capital capital(String id, int centerX, Heading exit) {
        return new Capital(id, "PINE_FOREST", "b7_biomes:pine_forest", centerX, 0, 70,
                new Bounds(centerX - 100, -100, centerX + 100, 100), List.of(new Exit(id, exit, centerX + exit.stepX() * 100, 70, 0)));
    }

    @Test
    void linksCapitalExitsAndBridgesTheRiver() {
        RoadCorridorContracts.Terrain terrain = new RoadCorridorContracts.Terrain() {
            public int seaLevel() { return 63; }
            // Land is at 70 and the river bed at 62, one below the sea level of 63.
            public int estimatedGroundY(int x, int z) { return river(x) ? 62 : 70; }
            public Surface exactSurface(int x, int z) { return river(x) ? new Surface(62, true, 63) : new Surface(70, false, 70); }
            // Only the two capital squares, within 100 of x 0 or x 1000 and of z 0, are
            // city-owned, so everything between x 100 and 900 is open ground.
            public boolean cityOwned(int x, int z) { return Math.abs(z) <= 100 && (Math.abs(x) <= 100 || Math.abs(x - 1000) <= 100); }
            public boolean supportsConcurrentQueries() { return true; }
        };
        CorridorNetwork network = new CorridorNetworkPlanner(new RoadCorridorContracts.PlanningContext(42L, "minecraft:overworld",
                List.of(capital("a", 0, Heading.EAST), capital("b", 1000, Heading.WEST)), terrain)).plan();

        CorridorNetwork.Corridor corridor = network.corridors().getFirst();
        assertEquals(List.of("a", "b"), List.of(corridor.fromCityId(), corridor.toCityId()));
        CorridorNetwork.Sample first = corridor.samples().getFirst(), last = corridor.samples().getLast();
        // The last x is rounded with rint before it is compared with 900. The first sample must
        // sit exactly on a's exit. Both ends stay at z 0, where the exits are.
        assertEquals(List.of(100.0, 0.0, 900.0, 0.0), List.of(first.x(), first.z(), Math.rint(last.x()), last.z()));
        for (CorridorNetwork.Sample sample : corridor.samples()) {
            // Samples in the river must be bridges. Samples between x 390 and 450 outside the
            // river are not checked, so any kind passes there. Every other sample must be
            // earthwork.
            if (river((int) Math.floor(sample.x()))) assertEquals(CorridorNetwork.Kind.BRIDGE, sample.kind(), sample.toString());
            else if (sample.x() < 390 || sample.x() > 450) assertEquals(CorridorNetwork.Kind.EARTHWORK, sample.kind(), sample.toString());
        }
    }

    private static CorridorNetwork.SettlementEntry entry(String id, String name) {
        // Only the id and the name vary. Every other field is zero or true, so the sign plans
        // differ only by name.
        return new CorridorNetwork.SettlementEntry(id, name, "PINE_FOREST", 0, 0, true, 0, 0, 0, 0);
    }

    @Test
    void signReplanAfterRenamedSettlementShowsTheNewName() {
        List<CorridorNetwork.Sample> samples = new ArrayList<>();
        // A straight corridor with a sample every 4 blocks from x 0 to 1000, which is 251 samples,
        // all earthwork at height 140.
        for (int x = 0; x <= 1000; x += 4) samples.add(new CorridorNetwork.Sample(x, 0, 140, CorridorNetwork.Kind.EARTHWORK));
        CorridorNetwork before = new CorridorNetwork(42L, "minecraft:overworld",
                List.of(new CorridorNetwork.Corridor("a-b", "a", "b", CorridorNetwork.MAIN_HALF_WIDTH, CorridorNetwork.MAIN_BLEND_BLOCKS, samples)),
                List.of(), List.of(entry("a", "Altdorf"), entry("b", "Bergheim")));
        // after comes from before through with, passing empty lists and a settlement list that
        // holds only b, now named Neuheim.
        CorridorNetwork after = before.with(List.of(), List.of(), List.of(entry("b", "Neuheim")));
        B7Schild.vergessen();
        // before is planned through B7Schild first, so the call on after is a replan that follows
        // the rename.
        B7Schild.plan(before, RoadSignPlanner.names(before::settlement));
        RoadSignPlanner.Plan plan = B7Schild.plan(after, RoadSignPlanner.names(after::settlement));

        assertTrue(plan.signs().toString().contains("Neuheim"), plan.signs().toString());
        // The replan must equal a direct RoadSignPlanner.plan over after, using the names
        // B7Schild.namen gives.
        assertEquals(RoadSignPlanner.plan(after, B7Schild.namen(after, RoadSignPlanner.names(after::settlement))), plan);
    }
}
