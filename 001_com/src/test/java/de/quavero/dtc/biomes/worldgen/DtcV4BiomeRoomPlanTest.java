/*
 * Checks, for one seed, that the room plan covers every land role, that the sampler returns each
 * room's role within its guaranteed radius, and that the plan's root hash is reproducible.
 */
package de.quavero.dtc.biomes.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EnumSet;
import org.junit.jupiter.api.Test;

/** BI2/BI3: every land role gets a room, and the whole guaranteed radius samples that role. */
class DtcV4BiomeRoomPlanTest {
    @Test
    void roomsCoverEveryRoleAndHoldItOverTheGuaranteedRadius() {
        long seed = 42L;
        DtcV4BiomeRoomPlan plan = DtcV4BiomeRoomPlan.fromSeed(seed);
        DtcMacroLayout layout = DtcMacroLayout.fromSeed(seed);
        EnumSet<DtcLandBiome> roles = EnumSet.noneOf(DtcLandBiome.class);
        for (DtcV4BiomeRoomPlan.Room room : plan.rooms()) {
            roles.add(room.role());
            int r = room.guaranteedRoleRadiusBlocks();
            // Thirty-two rays around each centre; along each, d steps in quarters of the radius,
            // e.g. r=100 gives d=0, 25, 50, 75, 100.
            for (double angle = 0; angle < 2 * Math.PI; angle += Math.PI / 16) {
                for (int d = 0; d <= r; d += r / 4) {
                    int x = room.centerBlockX() + (int) (Math.cos(angle) * d);
                    int z = room.centerBlockZ() + (int) (Math.sin(angle) * d);
                    assertEquals(room.role(), DtcIrregularBiomeSampler.sample(layout, x, z));
                }
            }
        }
        // Every enum constant must appear as some room's role.
        assertEquals(EnumSet.allOf(DtcLandBiome.class), roles);
        // A second plan built from the same seed must hash identically.
        assertEquals(plan.canonicalRootSha256(), DtcV4BiomeRoomPlan.fromSeed(seed).canonicalRootSha256());
    }
}
