/*
 * Bundles a buffer source and a font so that callers can submit custom geometry and text against
 * them. Geometry callbacks receive the current pose together with the vertex buffer for the
 * requested render type, and write their vertices themselves. Text goes to the font's batched draw
 * using the same buffers.
 */
package de.calsator.world.port211.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.FormattedCharSequence;

public final class Submit {
    private final MultiBufferSource buffers;
    private final Font font;

    public Submit(MultiBufferSource buffers, Font font) {
        this.buffers = buffers;
        this.font = font;
    }

    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, Geometry geometry) {
        // The buffer is looked up for each call, so different render types can be mixed on one
        // Submit.
        geometry.render(poseStack.last(), buffers.getBuffer(renderType));
    }

    public void submitText(
        PoseStack poseStack,
        float x,
        float y,
        FormattedCharSequence text,
        boolean dropShadow,
        Font.DisplayMode displayMode,
        int lightCoords,
        int textColor,
        int backgroundColor,
        int outlineColor
    ) {
        font.drawInBatch(
            text,
            x,
            y,
            textColor,
            dropShadow,
            poseStack.last().pose(),
            buffers,
            displayMode,
            backgroundColor,
            lightCoords
        );
    }

    /**
     * The callback that writes vertices, transforming them with the given pose.
     */
    @FunctionalInterface
    public interface Geometry {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
