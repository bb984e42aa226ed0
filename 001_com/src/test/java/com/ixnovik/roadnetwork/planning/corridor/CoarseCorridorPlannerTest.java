/*
 * Runs CoarseCorridorPlanner from cell 0,0 to 4,0 on a grid five cells wide, where the cell at x 2
 * can be blocked row by row. It checks three outcomes: a primary surface route on open ground, an
 * alternative route that avoids a blocked 2,0, and a NO_SAFE_ROUTE refusal when x 2 is blocked in
 * every row.
 */
package com.ixnovik.roadnetwork.planning.corridor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.roadnetwork.model.RoadClass;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** RD7: the coarse corridor planner the legacy runtime planner calls (V4FirstConnectionPlanner) detours around protected ground and fails closed. */
class CoarseCorridorPlannerTest {
    /**
     * One argument per row z. true blocks the cell at x 2 in that row, and every other cell is
     * surface at height 64.
     */
    private static CoarseTerrainSnapshot grid(boolean... blockedAtX2) {
        List<CoarseTerrainCell> cells = new ArrayList<>();
        for (int z = 0; z < blockedAtX2.length; z++) {
            for (int x = 0; x < 5; x++) {
                CoarseCellKey key = new CoarseCellKey(x, z);
                cells.add(x == 2 && blockedAtX2[z] ? CoarseTerrainCell.blocked(key, 64, true)
                        : CoarseTerrainCell.surface(key, 64, true, 0));
            }
        }
        // The grid is exactly as tall as the number of arguments, so a route can only bend through
        // the rows given.
        return new CoarseTerrainSnapshot("minecraft:overworld", 0, 0, 16, cells);
    }

    private static CoarseCorridorResult plan(CoarseTerrainSnapshot terrain) {
        return new CoarseCorridorPlanner().plan("route-a", RoadClass.MAIN, new CoarseCellKey(0, 0),
                new CoarseCellKey(4, 0), terrain, CoarseCorridorLimits.defaults());
    }

    @Test
    void detoursAroundProtectedCellAndRefusesWhenWalledOff() {
        CoarseCorridorResult open = plan(grid(false, false));
        assertTrue(open.accepted());
        assertEquals(CoarseCorridorVariant.PRIMARY_SURFACE, open.corridor().orElseThrow().variant());

        CoarseCorridorResult detour = plan(grid(true, false));
        VerifiedCoarseCorridor corridor = detour.corridor().orElseThrow();
        assertEquals(CoarseCorridorVariant.ALTERNATIVE_SURFACE, corridor.variant());
        assertFalse(corridor.steps().stream().anyMatch(step -> step.cell().equals(new CoarseCellKey(2, 0))));
        // 96 blocks is six moves of the 16 passed to the snapshot, for example 0,0 to 1,0, up to
        // 1,1, across 2,1 and 3,1, down to 3,0 and on to 4,0.
        assertEquals(96, corridor.lengthBlocks());

        CoarseCorridorResult walled = plan(grid(true, true));
        // With x 2 blocked in both rows no path crosses, so the planner refuses rather than using
        // protected cells.
        assertFalse(walled.accepted());
        assertEquals(CoarseCorridorFailure.NO_SAFE_ROUTE, walled.failure());
    }
}
