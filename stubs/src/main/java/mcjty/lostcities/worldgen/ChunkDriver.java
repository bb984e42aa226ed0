// Stand-in for Lost Cities (mcjty.lostcities.worldgen.ChunkDriver): only the members this pack calls.
package mcjty.lostcities.worldgen;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** A cursor over one chunk: blocks are staged at the cursor and written to the chunk by actuallyGenerate. */
public class ChunkDriver {
    private LevelAccessor region;
    private ChunkAccess primer;
    private int x;
    private int y;
    private int z;
    private final Map<BlockPos, BlockState> staged = new HashMap<>();

    public void setPrimer(LevelAccessor region, ChunkAccess primer) {
        this.region = region;
        this.primer = primer;
        staged.clear();
    }

    public LevelAccessor getRegion() {
        return region;
    }

    public ChunkAccess getPrimer() {
        return primer;
    }

    /** Moves the cursor to chunk-local (x, z) at height y. */
    public ChunkDriver current(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public ChunkDriver currentAbsolute(BlockPos pos) {
        return current(pos.getX() & 15, pos.getY(), pos.getZ() & 15);
    }

    public BlockPos getCurrent() {
        return new BlockPos(primer.getPos().getMinBlockX() + x, y, primer.getPos().getMinBlockZ() + z);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public ChunkDriver block(BlockState state) {
        staged.put(getCurrent(), state);
        return this;
    }

    public BlockState getBlock() {
        return getBlock(x, y, z);
    }

    public BlockState getBlock(int x, int y, int z) {
        BlockPos pos = new BlockPos(primer.getPos().getMinBlockX() + x, y, primer.getPos().getMinBlockZ() + z);
        BlockState state = staged.get(pos);
        return state != null ? state : primer.getBlockState(pos);
    }

    /** Writes the staged blocks into the chunk. */
    public void actuallyGenerate(ChunkAccess chunk) {
        staged.forEach((pos, state) -> chunk.setBlockState(pos, state, false));
        staged.clear();
    }
}
