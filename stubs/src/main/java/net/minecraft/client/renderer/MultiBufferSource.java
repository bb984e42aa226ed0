// Stand-in for Minecraft 1.21.1 (net.minecraft.client.renderer.MultiBufferSource): the vertex consumer for each render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

@FunctionalInterface
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** The buffers of one frame; the stand-in draws nothing, so ending a batch does nothing. */
    class BufferSource implements MultiBufferSource {
        private final MultiBufferSource buffers;

        public BufferSource(MultiBufferSource buffers) {
            this.buffers = buffers;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return buffers.getBuffer(type);
        }

        public void endBatch() {
        }
    }
}
