// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.BlockGetter): read access to blocks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    default int getLightEmission(BlockPos pos) {
        // Always 0 here; the game's method gives the light emitted by the block state at the
        // position.
        return 0;
    }

    /** Visits the cells the segment crosses, in order (grid walk); the first non-null result of hitter ends the walk. */
    static <T, C> T traverseBlocks(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, C context,
            java.util.function.BiFunction<C, BlockPos, T> hitter, java.util.function.Function<C, T> onMiss) {
        if (from.equals(to)) return onMiss.apply(context);
        double[] start = {from.x, from.y, from.z};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        int[] cell = {(int) Math.floor(start[0]), (int) Math.floor(start[1]), (int) Math.floor(start[2])};
        int[] step = new int[3];
        double[] next = new double[3];
        double[] inc = new double[3];
        for (int a = 0; a < 3; a++) {
            step[a] = delta[a] > 0 ? 1 : delta[a] < 0 ? -1 : 0;
            inc[a] = step[a] == 0 ? Double.MAX_VALUE : Math.abs(1.0D / delta[a]);
            next[a] = step[a] == 0 ? Double.MAX_VALUE
                    : ((step[a] > 0 ? cell[a] + 1 - start[a] : start[a] - cell[a]) * inc[a]);
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(cell[0], cell[1], cell[2]);
        T result = hitter.apply(context, cursor);
        while (result == null) {
            int a = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            if (next[a] > 1.0D) return onMiss.apply(context);
            cell[a] += step[a];
            next[a] += inc[a];
            cursor.set(cell[0], cell[1], cell[2]);
            result = hitter.apply(context, cursor);
        }
        return result;
    }
}
