/*
 * Describes a trader safezone as one area box holding a gate, lamps, a generator, a bunker hatch
 * and a bunker interior, and validates all of it in the compact constructor. Both boxes must be
 * nonempty, use whole-number coordinates and span at most 128 cells per axis. Every position is
 * stored as an immutable copy and must lie fully inside the area. The gate's 24 cells are computed
 * from the master position and facing, and containsCell is public so callers can test cell
 * membership the same way.
 */
package de.quavero.settlements.runtime.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** Validated trader safezone layout; all positions are stored immutable. */
public record TraderSafezoneGeometry(
        int version, AABB area, BlockPos gateMaster, Direction gateFacing,
        List<BlockPos> lamps, BlockPos generator, BlockPos bunkerHatch,
        BlockPos bunkerHideAnchor, AABB bunkerInterior) {
    public TraderSafezoneGeometry {
        // Only version 1 is accepted; any other value throws before the remaining checks run.
        if (version != 1) {
            throw new IllegalArgumentException("unsupported trader safezone geometry");
        }
        requireBox(area, "safezone area");
        requireBox(bunkerInterior, "bunker interior");
        // Reassigning a component parameter in the compact constructor stores the normalized
        // value, and immutable() replaces a mutable BlockPos.
        gateMaster = Objects.requireNonNull(gateMaster, "gate master").immutable();
        gateFacing = Objects.requireNonNull(gateFacing, "gate facing");
        if (gateFacing.getAxis().isVertical()) {
            throw new IllegalArgumentException("gate must face horizontally");
        }
        generator = Objects.requireNonNull(generator, "generator").immutable();
        bunkerHatch = Objects.requireNonNull(bunkerHatch, "bunker hatch").immutable();
        bunkerHideAnchor = Objects.requireNonNull(bunkerHideAnchor, "bunker hide anchor").immutable();
        // toList yields an unmodifiable list; a null list or a null lamp throws
        // NullPointerException.
        lamps = Objects.requireNonNull(lamps, "lamps").stream().map(position ->
                Objects.requireNonNull(position, "lamp position").immutable()).toList();
        // Duplicates are found through the HashSet after conversion, so lamps with equal
        // coordinates count as duplicates.
        if (lamps.isEmpty() || lamps.size() > 64
                || new HashSet<>(lamps).size() != lamps.size()) {
            throw new IllegalArgumentException("safezone requires 1..64 distinct lamps");
        }
        // The hide anchor and the cell above it must both be inside the interior, which gives two
        // cells of free height.
        if (!containsBox(area, bunkerInterior)
                || !containsCell(bunkerInterior, bunkerHideAnchor)
                || !containsCell(bunkerInterior, bunkerHideAnchor.above())) {
            throw new IllegalArgumentException(
                    "bunker and trader free space must lie inside the safezone");
        }
        for (BlockPos lamp : lamps) requireCell(area, lamp);
        requireCell(area, generator);
        requireCell(area, bunkerHatch);
        // All 24 gate cells must lie inside the area, not only the master cell.
        for (BlockPos cell : gateCells(gateMaster, gateFacing)) requireCell(area, cell);
    }

    /** Three rows of eight gate cells, starting at the master and running to its right. */
    public List<BlockPos> gateCells() {
        return gateCells(gateMaster, gateFacing);
    }

    private static List<BlockPos> gateCells(BlockPos master, Direction facing) {
        // right is the facing turned clockwise as seen from above; a master at (0,64,0) facing
        // NORTH gives x from 0 to 7, y from 64 to 66, and z of 0.
        Direction right = switch (facing) {
            case NORTH -> Direction.EAST;
            case EAST -> Direction.SOUTH;
            case SOUTH -> Direction.WEST;
            case WEST -> Direction.NORTH;
            default -> throw new IllegalArgumentException("gate must face horizontally");
        };
        List<BlockPos> cells = new ArrayList<>(24);
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 8; x++) {
                cells.add(master.relative(right, x).above(y));
            }
        }
        // List.copyOf returns an unmodifiable list.
        return List.copyOf(cells);
    }

    public static boolean containsCell(AABB box, BlockPos pos) {
        // A cell fills the range x to x+1, so its far face must not pass max; a box with minX 0
        // and maxX 8 holds cells x 0 to 7, but not 8.
        return pos.getX() >= box.minX && pos.getX() + 1.0D <= box.maxX
                && pos.getY() >= box.minY && pos.getY() + 1.0D <= box.maxY
                && pos.getZ() >= box.minZ && pos.getZ() + 1.0D <= box.maxZ;
    }

    private static void requireCell(AABB box, BlockPos pos) {
        if (!containsCell(box, pos)) {
            throw new IllegalArgumentException("infrastructure outside safezone: " + pos);
        }
    }

    private static boolean containsBox(AABB outer, AABB inner) {
        return inner.minX >= outer.minX && inner.maxX <= outer.maxX
                && inner.minY >= outer.minY && inner.maxY <= outer.maxY
                && inner.minZ >= outer.minZ && inner.maxZ <= outer.maxZ;
    }

    private static void requireBox(AABB box, String label) {
        Objects.requireNonNull(box, label);
        for (double value : new double[]{
                box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ}) {
            // The rint comparison rejects fractional bounds such as 0.5; the absolute limit
            // rejects very large coordinates.
            if (!Double.isFinite(value) || value != Math.rint(value)
                    || Math.abs(value) > 30_000_001D) {
                throw new IllegalArgumentException(label + " requires bounded whole-cell coordinates");
            }
        }
        // Equal min and max make an empty axis; a span of exactly 128 passes, while 129 is
        // rejected.
        if (box.maxX <= box.minX || box.maxY <= box.minY || box.maxZ <= box.minZ
                || box.maxX - box.minX > 128.0D
                || box.maxY - box.minY > 128.0D
                || box.maxZ - box.minZ > 128.0D) {
            throw new IllegalArgumentException(label + " must be nonempty and bounded to 128 cells per axis");
        }
    }
}
