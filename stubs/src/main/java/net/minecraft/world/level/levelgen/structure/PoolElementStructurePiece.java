// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece): a jigsaw piece.
package net.minecraft.world.level.levelgen.structure;

public class PoolElementStructurePiece extends StructurePiece {
    public PoolElementStructurePiece(BoundingBox boundingBox) {
        super(boundingBox);
    }
}
