package com.ixnovik.cities.city.v5.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sub-block bounds of structure-module prop kinds, used to work out how many block cells and levels a
 * prop occupies.
 */
public final class V5Machines {
    private V5Machines() {}

    /** id → {minX,minZ,maxX,maxZ,levels} in prop-centred sub-block units (16u = 1 block). */
    static final Map<String, double[]> BOUNDS = Map.ofEntries(
        Map.entry("pipe", new double[]{4, 0, 12, 16, 1}), Map.entry("pipe_riser", new double[]{4, 4, 12, 16, 1}),
        Map.entry("pipe_hung", new double[]{4, 0, 12, 16, 1}), Map.entry("pipe_elbow", new double[]{4, 0, 12, 12, 1}),
        Map.entry("pipe_tee", new double[]{4, 0, 12, 16, 1}), Map.entry("wall_pipe", new double[]{0, 10, 16, 16, 1}),
        Map.entry("cables", new double[]{0, 10, 16, 16, 1}), Map.entry("junction_box", new double[]{0, 11, 16, 16, 1}),
        Map.entry("switch", new double[]{4, 11, 12, 16, 1}), Map.entry("bulkhead_lamp", new double[]{4, 12, 12, 16, 1}),
        Map.entry("handwheel", new double[]{2, 11, 14, 16, 1}), Map.entry("gate_valve", new double[]{1, 0, 15, 16, 2}),
        Map.entry("pump_unit", new double[]{0, -16, 16, 32, 2}), Map.entry("bar_screen", new double[]{-16, 0, 32, 16, 3}),
        Map.entry("control_cabinet", new double[]{0, 5, 32, 16, 2}), Map.entry("fuse_box", new double[]{1, 10, 15, 16, 2}),
        Map.entry("ruined_forge", new double[]{0, 0, 32, 16, 2}), Map.entry("ruined_chemistry_bench", new double[]{0, 1, 32, 16, 2}));

    /** Number of block levels for {@code id}, or 1 if unknown. */
    public static int levels(String id) { double[] b = BOUNDS.get(id); return b == null ? 1 : (int) b[4]; }

    /**
     * All block cells of {@code id}'s footprint in a given facing, relative to the prop cell (0,0): the prop cell first,
     * then every neighbour its sub-block bounds cover, rotated to the facing.
     */
    public static java.util.List<int[]> cells(String id, String facing) {
        // An unknown id counts as one full block: bounds 0..16 yield only the prop cell.
        double[] b = BOUNDS.getOrDefault(id, new double[]{0, 0, 16, 16, 1});
        // The one-unit inset stops a bound lying on a block edge from claiming the neighbour. For
        // example, pump_unit z -16..32 gives j -1..1, and pipe x 4..12 gives i 0..0.
        int i0 = (int) Math.floor((b[0] + 1) / 16.0), j0 = (int) Math.floor((b[1] + 1) / 16.0);
        int i1 = (int) Math.floor((b[2] - 1) / 16.0), j1 = (int) Math.floor((b[3] - 1) / 16.0);
        java.util.List<int[]> out = new java.util.ArrayList<>();
        // The prop cell is always listed first; the skip below keeps it from appearing twice.
        out.add(new int[]{0, 0});
        for (int i = i0; i <= i1; i++) for (int j = j0; j <= j1; j++) {
            if (i == 0 && j == 0) continue;
            // Quarter-turn rotations; "north" and any unknown facing stay unrotated. Example: cell
            // (0,1) becomes (-1,0) for east, (0,-1) for south and (1,0) for west.
            int[] cell = switch (facing) {
                case "east" -> new int[]{-j, i};    //   (i,j) → (-j,i)
                case "south" -> new int[]{-i, -j};  //   (i,j) → (-i,-j)
                case "west" -> new int[]{j, -i};    //   (i,j) → (j,-i)
                default -> new int[]{i, j};         //   (i,j) → (i,j)
            };
            out.add(cell);
        }
        return out;
    }
}
