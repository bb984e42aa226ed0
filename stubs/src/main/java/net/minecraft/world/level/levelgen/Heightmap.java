// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.Heightmap): per column the first free Y above the top block of a kind.
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    /** Per column (x + z * 16) the first free Y less the chunk's minimum Y, so 0 is an empty column. */
    private final net.minecraft.util.SimpleBitStorage data;

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        this.data = new net.minecraft.util.SimpleBitStorage(net.minecraft.util.Mth.ceillog2(chunk.getHeight() + 1), 256);
    }

    public int getFirstAvailable(int x, int z) {
        return data.get((x & 15) + (z & 15) * 16) + chunk.getMinBuildHeight();
    }

    public void setHeight(int x, int z, int height) {
        data.set((x & 15) + (z & 15) * 16, height - chunk.getMinBuildHeight());
    }

    public long[] getRawData() {
        return data.getRaw();
    }

    /** Takes the packed columns as they are; a wrong length rebuilds this kind from the chunk's blocks instead. */
    public void setRawData(ChunkAccess chunk, Types type, long[] raw) {
        long[] own = data.getRaw();
        if (own.length == raw.length) {
            System.arraycopy(raw, 0, own, 0, raw.length);
        } else {
            primeHeightmaps(chunk, java.util.EnumSet.of(type));
        }
    }

    /** Follows a block change at local x/z: raises on a counted block above, rescans down when the top one goes. */
    public boolean update(int x, int y, int z, BlockState state) {
        int first = getFirstAvailable(x, z);
        if (y <= first - 2) return false;
        if (type.isOpaque().test(state)) {
            if (y >= first) {
                setHeight(x, z, y + 1);
                return true;
            }
        } else if (first - 1 == y) {
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            int minX = chunk.getPos().getMinBlockX(), minZ = chunk.getPos().getMinBlockZ();
            for (int yy = y - 1; yy >= chunk.getMinBuildHeight(); yy--) {
                if (type.isOpaque().test(chunk.getBlockState(p.set(minX + (x & 15), yy, minZ + (z & 15))))) {
                    setHeight(x, z, yy + 1);
                    return true;
                }
            }
            setHeight(x, z, chunk.getMinBuildHeight());
            return true;
        }
        return false;
    }

    /** Fills the chunk's heightmaps of these kinds from its blocks, scanning each column down from its top. */
    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int minX = chunk.getPos().getMinBlockX(), minZ = chunk.getPos().getMinBlockZ();
        for (Types type : types) {
            Heightmap map = chunk.getOrCreateHeightmapUnprimed(type);
            for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                int h = chunk.getMinBuildHeight();
                for (int y = chunk.getMaxBuildHeight() - 1; y >= chunk.getMinBuildHeight(); y--) {
                    if (type.isOpaque().test(chunk.getBlockState(p.set(minX + x, y, minZ + z)))) {
                        h = y + 1;
                        break;
                    }
                }
                map.setHeight(x, z, h);
            }
            chunk.markHeightmapPrimed(type);
        }
    }

    public enum Types {
        WORLD_SURFACE_WG(s -> !s.isAir()),
        WORLD_SURFACE(s -> !s.isAir()),
        OCEAN_FLOOR_WG(BlockState::blocksMotion),
        OCEAN_FLOOR(BlockState::blocksMotion),
        MOTION_BLOCKING(s -> s.blocksMotion() || !s.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(s -> (s.blocksMotion() || !s.getFluidState().isEmpty()) && !(s.getBlock() instanceof LeavesBlock));

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
