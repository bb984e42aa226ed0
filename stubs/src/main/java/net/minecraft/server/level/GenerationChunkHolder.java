// Stand-in for Minecraft 1.21.1 (net.minecraft.server.level.GenerationChunkHolder): a chunk's generation state, named only as a mixin target.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public abstract class GenerationChunkHolder {
    protected final ChunkPos pos;

    protected GenerationChunkHolder(ChunkPos pos) {
        this.pos = pos;
    }
}
