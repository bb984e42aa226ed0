// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator): adds blocks around a grown tree.
package net.minecraft.world.level.levelgen.feature.treedecorators;

import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public abstract class TreeDecorator {
    protected abstract TreeDecoratorType<?> type();

    public abstract void place(Context context);

    /** The tree just placed: its level, log and leaf positions, and where decorations are written. */
    public static final class Context {
        private final LevelAccessor level;
        private final BiConsumer<BlockPos, BlockState> decorationSetter;
        private final RandomSource random;
        private final List<BlockPos> logs;
        private final List<BlockPos> leaves;

        /**
         * The lists are kept as passed, whereas Minecraft's Context copies position sets into
         * lists sorted by Y and also keeps the root positions.
         */
        public Context(LevelAccessor level, BiConsumer<BlockPos, BlockState> decorationSetter, RandomSource random,
                List<BlockPos> logs, List<BlockPos> leaves) {
            this.level = level;
            this.decorationSetter = decorationSetter;
            this.random = random;
            this.logs = logs;
            this.leaves = leaves;
        }

        public void setBlock(BlockPos pos, BlockState state) {
            decorationSetter.accept(pos, state);
        }

        public boolean isAir(BlockPos pos) {
            return level.getBlockState(pos).isAir();
        }

        public LevelAccessor level() {
            return level;
        }

        public RandomSource random() {
            return random;
        }

        public List<BlockPos> logs() {
            return logs;
        }

        public List<BlockPos> leaves() {
            return leaves;
        }
    }
}
