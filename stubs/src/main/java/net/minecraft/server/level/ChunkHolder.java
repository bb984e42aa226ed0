// Stand-in for Minecraft 1.21.1 (net.minecraft.server.level.ChunkHolder): a loaded chunk's holder, named only by the chunk map's mixin.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public class ChunkHolder extends GenerationChunkHolder {
    public ChunkHolder(ChunkPos pos) {
        super(pos);
    }
}
