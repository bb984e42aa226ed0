// Stand-in for Sodium 0.6 (net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSection): a copy of one chunk section made for meshing.
package net.caffeinemc.mods.sodium.client.world.cloned;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class ClonedChunkSection {
    private final SectionPos position;

    public ClonedChunkSection(Level level, LevelChunk chunk, LevelChunkSection section, SectionPos position) {
        this.position = position;
    }

    public SectionPos getPosition() {
        return position;
    }
}
