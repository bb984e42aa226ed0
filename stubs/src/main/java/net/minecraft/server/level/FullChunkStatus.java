// Stand-in for Minecraft 1.21.1 (net.minecraft.server.level.FullChunkStatus): how far a loaded chunk is promoted.
package net.minecraft.server.level;

public enum FullChunkStatus {
    INACCESSIBLE,
    FULL,
    BLOCK_TICKING,
    ENTITY_TICKING;

    public boolean isOrAfter(FullChunkStatus other) {
        return ordinal() >= other.ordinal();
    }
}
