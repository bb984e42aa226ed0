/*
 * Round-trips a CorridorNetwork through CorridorPlanStore in a temporary data directory. load is
 * empty before any save, and after save the seed, dimension, corridor ids, samples, scanned cells
 * and settlement come back.
 */
package com.ixnovik.roadnetwork.corridor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RD4: the corridor network file written at server start reads back as the same network. */
class CorridorPlanStoreTest {
    @Test
    void savedNetworkLoadsBackWithSeedCorridorsCellsAndSettlements(@TempDir Path dataDir) throws Exception {
        CorridorPlanStore store = new CorridorPlanStore(dataDir);
        // A fresh directory holds no network file, so load gives an empty Optional rather than an
        // error.
        assertTrue(store.load().isEmpty());
        // Half-width 3.5 and blend 6 are written too, but only the ids are checked below.
        CorridorNetwork.Corridor corridor = new CorridorNetwork.Corridor("c1", "capital_a", "capital_b", 3.5, 6,
                List.of(new CorridorNetwork.Sample(12.3456, -4.0, 70, CorridorNetwork.Kind.EARTHWORK),
                        new CorridorNetwork.Sample(20.0, -4.0, 72, CorridorNetwork.Kind.BRIDGE)));
        CorridorNetwork.SettlementEntry town = new CorridorNetwork.SettlementEntry("town_1", "Altdorf", "PINE", 100, 200,
                true, 80, 180, 120, 220);
        store.save(new CorridorNetwork(42L, "minecraft:overworld", List.of(corridor), List.of(new long[] {3, -1}), List.of(town)));

        CorridorNetwork loaded = store.load().orElseThrow();
        assertEquals(42L, loaded.worldSeed());
        assertEquals("minecraft:overworld", loaded.dimensionId());
        CorridorNetwork.Corridor back = loaded.corridors().getFirst();
        assertEquals(List.of("c1", "capital_a", "capital_b"), List.of(back.id(), back.fromCityId(), back.toCityId()));
        // 12.3456 reads back as 12.35, so sample coordinates are kept to two decimals. The whole
        // sample is compared, so z, y and kind must survive as well.
        assertEquals(new CorridorNetwork.Sample(12.35, -4.0, 70, CorridorNetwork.Kind.EARTHWORK), back.samples().getFirst());
        assertEquals(CorridorNetwork.Kind.BRIDGE, back.samples().get(1).kind());
        // Cells are long arrays, so their contents are compared, not their identity. The negative
        // -1 must keep its sign.
        assertArrayEquals(new long[] {3, -1}, loaded.scannedCells().getFirst());
        // The settlement, with both corners of its bounds, must equal the saved one field for
        // field.
        assertEquals(town, loaded.settlements().getFirst());
    }
}
