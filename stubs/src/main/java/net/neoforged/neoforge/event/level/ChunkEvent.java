// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.event.level.ChunkEvent): chunk load and unload, posted by the host.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkEvent<T extends ChunkAccess> extends LevelEvent {
    private final T chunk;

    public ChunkEvent(T chunk) {
        super(chunk instanceof net.minecraft.world.level.chunk.LevelChunk levelChunk ? levelChunk.getLevel() : null);
        this.chunk = chunk;
    }

    public T getChunk() {
        return chunk;
    }

    /** A chunk entering the level; newChunk is true when it was just generated rather than read from disk. */
    public static class Load extends ChunkEvent<ChunkAccess> {
        private final boolean newChunk;

        public Load(ChunkAccess chunk, boolean newChunk) {
            super(chunk);
            this.newChunk = newChunk;
        }

        public boolean isNewChunk() {
            return newChunk;
        }
    }

    public static class Unload extends ChunkEvent<ChunkAccess> {
        public Unload(ChunkAccess chunk) {
            super(chunk);
        }
    }
}
