// Stand-in for Minecraft 1.21.1 (net.minecraft.client.renderer.block.BlockRenderDispatcher): the client's block renderers.
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }
}
