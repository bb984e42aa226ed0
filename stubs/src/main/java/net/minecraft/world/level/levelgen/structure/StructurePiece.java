// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.StructurePiece): one box of a placed structure.
package net.minecraft.world.level.levelgen.structure;

public abstract class StructurePiece {
    protected BoundingBox boundingBox;
    /**
     * Fixed at NONE here with no setter, while in the game a piece's orientation sets its rotation
     * and mirror.
     */
    private net.minecraft.world.level.block.Rotation rotation = net.minecraft.world.level.block.Rotation.NONE;
    private net.minecraft.world.level.block.Mirror mirror = net.minecraft.world.level.block.Mirror.NONE;

    public net.minecraft.world.level.block.Rotation getRotation() {
        return rotation;
    }

    public net.minecraft.world.level.block.Mirror getMirror() {
        return mirror;
    }

    protected StructurePiece(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
