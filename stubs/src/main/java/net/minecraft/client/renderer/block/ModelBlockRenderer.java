// Stand-in for Minecraft 1.21.1 (net.minecraft.client.renderer.block.ModelBlockRenderer): puts a model's quads into a buffer (nothing is drawn).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class ModelBlockRenderer {
    /**
     * Empty in this stub; the game writes the model's quads into the consumer.
     */
    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model, float red, float green,
            float blue, int packedLight, int packedOverlay, ModelData modelData, RenderType renderType) {
    }
}
