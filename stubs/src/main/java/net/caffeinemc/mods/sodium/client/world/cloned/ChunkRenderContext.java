// Stand-in for Sodium 0.6 (net.caffeinemc.mods.sodium.client.world.cloned.ChunkRenderContext): the section copies one render region is meshed from.
package net.caffeinemc.mods.sodium.client.world.cloned;

import net.minecraft.core.SectionPos;

public class ChunkRenderContext {
    private final SectionPos origin;
    private final ClonedChunkSection[] sections;

    public ChunkRenderContext(SectionPos origin, ClonedChunkSection[] sections) {
        this.origin = origin;
        this.sections = sections;
    }

    public SectionPos getOrigin() {
        return origin;
    }

    public ClonedChunkSection[] getSections() {
        return sections;
    }
}
