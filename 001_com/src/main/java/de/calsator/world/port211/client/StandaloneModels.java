/*
 * Registers, looks up and draws standalone baked models. Locations built with key are registered
 * during ModelEvent.RegisterAdditional. They are fetched with get once models are loaded and then
 * passed to renderPart. A null at any step leads to nothing being drawn rather than an error.
 */
package de.calsator.world.port211.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jspecify.annotations.Nullable;

public final class StandaloneModels {
    private StandaloneModels() {}

    public static ModelResourceLocation key(String location) {
        // ResourceLocation.parse throws on text that is not a valid location, so a bad key fails
        // when it is built.
        return ModelResourceLocation.standalone(ResourceLocation.parse(location));
    }

    public static void register(ModelEvent.RegisterAdditional event, Collection<ModelResourceLocation> locations) {
        for (ModelResourceLocation location : locations) {
            event.register(location);
        }
    }

    public static @Nullable BakedModel get(@Nullable ModelResourceLocation location) {
        if (location == null) {
            return null;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // With no model manager yet, the result is null, which renderPart then ignores.
        return minecraft.getModelManager() == null ? null : minecraft.getModelManager().getModel(location);
    }

    public static void renderPart(PoseStack poseStack, MultiBufferSource buffers, RenderType renderType, @Nullable BakedModel model, int packedLight, int packedOverlay) {
        // A missing model is silently skipped, so the result of get can be passed in directly.
        if (model == null) {
            return;
        }

        VertexConsumer buffer = buffers.getBuffer(renderType);
        // The color multipliers of 1.0 leave the model's own colors untinted, and it is drawn with
        // the pose on top of the stack.
        Minecraft.getInstance().getBlockRenderer().getModelRenderer().renderModel(
            poseStack.last(),
            buffer,
            null,
            model,
            1.0F,
            1.0F,
            1.0F,
            packedLight,
            packedOverlay,
            ModelData.EMPTY,
            null
        );
    }
}
