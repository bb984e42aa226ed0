package de.quavero.settlements.runtime.worldgen.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Plans the support fill under a placed piece: which columns stand on the template's local ground
 * layer, and how deep the gap under each of them is before it meets physical support.
 */
public final class FoundationSupportPlanner {
    private FoundationSupportPlanner() {
    }

    /** What a cell below a foundation holds. */
    public enum CellKind {
        GAP,
        SUPPORT_DIRT,
        SUPPORT_BASE_STONE,
        SUPPORT_OTHER,
        BLOCKED
    }

    /** One template block: its template-local Y and its placed world position. */
    public record FoundationBlock(int rawY, int x, int y, int z, boolean blocksMotion, boolean fluidFree) {
    }

    /** A column whose lowest solid ground-layer block stands at foundationY. */
    public record Column(int x, int z, int foundationY) {
    }

    /** The gap below the foundation and the Y of the support that ends it. */
    public record ColumnPlan(int supportY, int gapBlocks) {
    }

    @FunctionalInterface
    public interface ColumnSampler {
        CellKind sample(int x, int y, int z);
    }

    /**
     * The columns of the solid, fluid-free blocks on the template's local ground layer, one per x/z
     * at its lowest placed Y, ordered by x then z.
     */
    public static List<Column> foundationColumns(List<FoundationBlock> blocks, int localGroundY) {
        TreeMap<Long, Column> columns = new TreeMap<>();
        for (FoundationBlock block : blocks) {
            if (block.rawY() != localGroundY || !block.blocksMotion() || !block.fluidFree()) {
                continue;
            }
            long key = ((long) block.x() << 32) ^ ((block.z() ^ Integer.MIN_VALUE) & 0xFFFFFFFFL);
            Column known = columns.get(key);
            if (known == null || block.y() < known.foundationY()) {
                columns.put(key, new Column(block.x(), block.z(), block.y()));
            }
        }
        return new ArrayList<>(columns.values());
    }

    /**
     * Walks down from just below the foundation: GAP cells are counted until a support ends the
     * gap. A BLOCKED cell, or more than maximumGapBlocks gap cells, leaves the column unplanned.
     */
    public static Optional<ColumnPlan> planColumn(Column column, int maximumGapBlocks, ColumnSampler sampler) {
        for (int gap = 0; gap <= maximumGapBlocks; gap++) {
            int y = column.foundationY() - 1 - gap;
            CellKind kind = sampler.sample(column.x(), y, column.z());
            if (kind == CellKind.BLOCKED) {
                return Optional.empty();
            }
            if (kind != CellKind.GAP) {
                return Optional.of(new ColumnPlan(y, gap));
            }
        }
        return Optional.empty();
    }
}
