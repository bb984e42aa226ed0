// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.GuiGraphics): the 2D drawing surface of a screen (nothing drawn).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    /** Nothing is drawn. */
    public void renderTooltip(Font font, net.minecraft.world.item.ItemStack stack, int x, int y) {
    }

    /** Nothing is drawn. */
    public void renderTooltip(Font font, java.util.List<? extends net.minecraft.util.FormattedCharSequence> lines, int x, int y) {
    }

    /** Nothing is drawn; the shader colour is not kept. */
    public void setColor(float red, float green, float blue, float alpha) {
    }

    private final net.minecraft.client.renderer.MultiBufferSource.BufferSource bufferSource =
            new net.minecraft.client.renderer.MultiBufferSource.BufferSource(type -> null);

    public net.minecraft.client.renderer.MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public PoseStack pose() {
        return pose;
    }

    /** The GUI's width and height: the window's, as screens are sized (the stand-in uses GUI scale 1). */
    public int guiWidth() {
        return net.minecraft.client.Minecraft.getInstance().getMainRenderTarget().width;
    }

    public int guiHeight() {
        return net.minecraft.client.Minecraft.getInstance().getMainRenderTarget().height;
    }

    /** Nothing is drawn. */
    public void renderFakeItem(net.minecraft.world.item.ItemStack stack, int x, int y) {
    }

    /** Nothing is drawn (count and durability bar). */
    public void renderItemDecorations(Font font, net.minecraft.world.item.ItemStack stack, int x, int y) {
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    /** Draws a sprite of the GUI atlas (nothing is drawn). */
    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    /** Returns the x just after the text. */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return x + font.width(text);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return x + font.width(text);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return x + font.width(text);
    }
}
