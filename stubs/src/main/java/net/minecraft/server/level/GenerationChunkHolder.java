// Stand-in for Minecraft 1.21.1 (net.minecraft.server.level.GenerationChunkHolder): a chunk's generation state, named only as a mixin target.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public abstract class GenerationChunkHolder {
    protected final ChunkPos pos;

    /** The chunk once generated (the stand-in generates a chunk whole). */
    protected volatile net.minecraft.world.level.chunk.ChunkAccess chunk;

    protected GenerationChunkHolder(ChunkPos pos) {
        this.pos = pos;
    }

    public net.minecraft.world.level.chunk.ChunkAccess getChunkIfPresent(net.minecraft.world.level.chunk.status.ChunkStatus status) {
        net.minecraft.world.level.chunk.ChunkAccess held = chunk;
        return held != null && held.getPersistedStatus().isOrAfter(status) ? held : null;
    }
}
