package com.ixnovik.cities.city.v5.block;

import com.ixnovik.cities.city.v5.runtime.V5Machines;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Footprint checks shared by the sewer machine pieces and the proxy cells of their
 * multi-cell forms.
 */
public final class DtcSewerMachineFootprint {
    private DtcSewerMachineFootprint() {}

    /** A piece's part name: the block path minus the "sewer_" prefix. */
    static String part(Block block) {
        var path = BuiltInRegistries.BLOCK.getKey(block).getPath();
        // For example, "sewer_pipe" becomes "pipe", and a path without the prefix is returned
        // unchanged.
        return path.startsWith("sewer_") ? path.substring("sewer_".length()) : path;
    }

    /** Whether the part spans more than one level or more than one cell. */
    static boolean multiCell(String part) {
        // Only the north layout is counted here.
        return V5Machines.levels(part) > 1 || V5Machines.cells(part, "north").size() > 1;
    }

    /** What the loaded chunk holds at {@code pos}, without loading anything;
     *  {@code null} if the chunk is not loaded or the reader is not a level. */
    static BlockState peek(LevelReader level, BlockPos pos) {
        // Any reader that is not a Level gives null, which callers treat like an unloaded cell.
        if (!(level instanceof Level world)) {
            return null;
        }
        // getChunkNow returns null instead of loading, so a neighbour update near a chunk edge
        // never forces a chunk load.
        var chunk = world.getChunkSource().getChunkNow(
                SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getZ()));
        return chunk == null ? null : chunk.getBlockState(pos);
    }

    /** Whether every other cell of this piece's form is either a proxy or not loaded. */
    static boolean complete(LevelReader level, BlockPos pos, BlockState self) {
        var part = part(self.getBlock());
        var facing = self.getValue(HorizontalDirectionalBlock.FACING).getSerializedName();
        var levels = V5Machines.levels(part);
        var cell = new BlockPos.MutableBlockPos();
        // Each ring is an {dx, dz} offset from the anchor for this facing, repeated for dy
        // 0..levels-1 upward.
        for (var ring : V5Machines.cells(part, facing)) {
            for (var dy = 0; dy < levels; dy++) {
                // The anchor cell holds the piece itself, not a proxy.
                if (ring[0] == 0 && ring[1] == 0 && dy == 0) {
                    continue;
                }
                cell.set(pos.getX() + ring[0], pos.getY() + dy, pos.getZ() + ring[1]);
                var state = peek(level, cell);
                // Any loaded block that is not a proxy, air included, breaks the form.
                if (state != null && !(state.getBlock() instanceof DtcSewerProxyBlock)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The parts whose proxy cells carry the given {@code INSET} value. */
    static List<String> partsWithInset(int inset) {
        // Inset 0 and any other value fall to the default list; this mapping has to match the
        // INSET value each part's proxies carry.
        return switch (inset) {
            case 1 -> List.of("control_cabinet");
            case 2 -> List.of("fuse_box");
            default -> List.of("pump_unit", "gate_valve", "bar_screen", "ruined_forge", "ruined_chemistry_bench");
        };
    }

    /** Whether a proxy at {@code pos} belongs to a complete piece of matching part and
     *  facing. Without such a piece found, the proxy is kept only if some candidate
     *  anchor cell is not loaded. */
    static boolean claimed(LevelReader level, BlockPos pos, BlockState self) {
        var facing = self.getValue(DtcSewerProxyBlock.FACING).getSerializedName();
        var cell = new BlockPos.MutableBlockPos();
        var undecided = false;
        for (var part : partsWithInset(self.getValue(DtcSewerProxyBlock.INSET))) {
            var levels = V5Machines.levels(part);
            for (var ring : V5Machines.cells(part, facing)) {
                for (var dy = 0; dy < levels; dy++) {
                    if (ring[0] == 0 && ring[1] == 0 && dy == 0) {
                        continue;
                    }
                    // A proxy at anchor + (dx, dy, dz) has its anchor at pos - (dx, dy, dz), so
                    // the offsets are subtracted.
                    cell.set(pos.getX() - ring[0], pos.getY() - dy, pos.getZ() - ring[1]);
                    var state = peek(level, cell);
                    if (state == null) {
                        // Not loaded: cannot be decided from here.
                        undecided = true;
                        continue;
                    }
                    // The first matching anchor decides, and later candidates are not checked.
                    if (state.getBlock() instanceof DtcSewerMachineBlock
                            && part(state.getBlock()).equals(part)
                            && state.getValue(HorizontalDirectionalBlock.FACING)
                                    .getSerializedName().equals(facing)) {
                        // The copy keeps the position fixed, since cell is reused by the loop.
                        return complete(level, cell.immutable(), state);
                    }
                }
            }
        }
        // This is true only if some candidate anchor was unloaded, so a fully loaded area with no
        // match gives false and the proxy becomes air.
        return undecided;
    }
}
