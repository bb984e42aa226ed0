package de.calsator.leistung;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Blockeinheiten nur aus fertig geladenen Chunks: die Abfrage lädt und erzeugt nie einen Chunk.
 */
public final class Fertig {
    private Fertig() {
    }

    /** Die Blockeinheit an {@code pos}, wenn ihr Chunk geladen ist, sonst {@code null}. */
    public static BlockEntity blockEntity(Object wo, BlockPos pos) {
        if (wo instanceof ServerLevel level) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            return chunk == null ? null : chunk.getBlockEntity(pos);
        }
        return wo instanceof BlockGetter getter ? getter.getBlockEntity(pos) : null;
    }
}
