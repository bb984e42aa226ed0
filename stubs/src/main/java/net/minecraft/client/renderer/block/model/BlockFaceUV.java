// Stand-in for Minecraft 1.21.1 (net.minecraft.client.renderer.block.model.BlockFaceUV): a face's UV box in pixels (null: from the element's extent) and its turn.
package net.minecraft.client.renderer.block.model;

public class BlockFaceUV {
    public float[] uvs;
    public final int rotation;

    public BlockFaceUV(float[] uvs, int rotation) {
        this.uvs = uvs;
        this.rotation = rotation;
    }
}
