/*
 * Draws a locked-hatch reply as a bubble in GUI space above the hatch block. captureLevelMatrices
 * stores the projection-times-model-view matrix after each level pass and sets captured. render
 * reads the current reply from ClientTraderHatchReplyState and projects a point just above the
 * hatch with that stored matrix. It then draws the trader name and the wrapped message in a
 * bordered box with a downward arrow. The shared matrix and clip vector are reused on every frame,
 * and render draws nothing until the first capture.
 */
package de.quavero.settlements.runtime.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Locked-hatch reply drawn as a screen-space bubble above the hatch. */
@EventBusSubscriber(modid = "b7_settlements", value = Dist.CLIENT)
public final class TraderHatchReplyRenderer {
    public static final String MESSAGE_KEY = "message.b7_settlements.safezone.hatch_locked";
    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    private static final Vector4f CLIP = new Vector4f();
    private static boolean captured;

    private TraderHatchReplyRenderer() {
    }

    @SubscribeEvent
    public static void captureLevelMatrices(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        // Projection is multiplied last, so a single transform takes a point from view space
        // straight to clip space.
        VIEW_PROJECTION.set(event.getProjectionMatrix()).mul(event.getModelViewMatrix());
        captured = true;
    }

    public static void render(GuiGraphics graphics) {
        var reply = ClientTraderHatchReplyState.current();
        if (reply == null) {
            return;
        }
        var minecraft = Minecraft.getInstance();
        // The bubble is hidden while any screen is open or the GUI is hidden.
        if (minecraft.screen != null || minecraft.options.hideGui) {
            return;
        }
        var camera = minecraft.gameRenderer.getMainCamera();
        if (!camera.isInitialized()) {
            return;
        }
        var hatch = reply.payload.hatchPos();
        if (!captured) return;
        var position = camera.getPosition();
        // The target is the horizontal centre of the block, 1.15 blocks above its lower corner,
        // given relative to the camera position before the stored matrix is applied.
        CLIP.set((float) (hatch.getX() + 0.5 - position.x),
                (float) (hatch.getY() + 1.15 - position.y),
                (float) (hatch.getZ() + 0.5 - position.z), 1.0F);
        VIEW_PROJECTION.transform(CLIP);
        if (!onScreen(CLIP.x, CLIP.y, CLIP.w)) {
            return;
        }
        // Clip coordinates are divided by w and mapped to GUI pixels, with y flipped. For example,
        // x/w = 0.5 on a 400-wide GUI gives 1.5 × 400 / 2 = 300.
        int centerX = Math.round((CLIP.x / CLIP.w + 1.0F) * graphics.guiWidth() / 2.0F);
        int anchorY = Math.round((1.0F - CLIP.y / CLIP.w) * graphics.guiHeight() / 2.0F);
        var font = minecraft.font;
        // Text wraps at 218 pixels or the GUI width minus 24; a GUI narrower than 64 pixels skips
        // the bubble.
        int maxWidth = Math.min(218, graphics.guiWidth() - 24);
        if (maxWidth < 40) {
            return;
        }
        var lines = font.split(Component.translatable(MESSAGE_KEY), maxWidth);
        var name = Language.getInstance()
                .getVisualOrder(font.substrByWidth(reply.payload.traderName(), maxWidth));
        int width = font.width(name);
        for (var line : lines) {
            width = Math.max(width, font.width(line));
        }
        int boxWidth = width + 16;
        // There is one row for the name plus one per message line, each lineHeight + 2, plus 12
        // pixels of padding. Two lines with lineHeight 9 give 3 × 11 + 12 = 45.
        int boxHeight = (lines.size() + 1) * (font.lineHeight + 2) + 12;
        // The box is kept 4 pixels inside both sides and placed 9 pixels above the anchor, leaving
        // room for the arrow. If clamping to the top pushes the box and its 7-pixel arrow
        // allowance past the bottom, nothing is drawn.
        int boxX = Math.max(4, Math.min(graphics.guiWidth() - boxWidth - 4, centerX - boxWidth / 2));
        int boxY = Math.max(4, anchorY - boxHeight - 9);
        if (boxY + boxHeight + 7 > graphics.guiHeight()) {
            return;
        }
        graphics.fill(boxX - 1, boxY - 1, boxX + boxWidth + 1, boxY + boxHeight + 1, 0xFF968E7E);
        graphics.fill(boxX, boxY, boxX + boxWidth, boxY + boxHeight, 0xEB161513);
        // The arrow tip follows the projected centre but stays inside the box; its six rows narrow
        // from 11 pixels to 1.
        int arrow = Math.max(boxX + 6, Math.min(boxX + boxWidth - 7, centerX));
        for (int row = 0; row < 6; row++) {
            graphics.fill(arrow - 5 + row, boxY + boxHeight + row, arrow + 6 - row,
                    boxY + boxHeight + row + 1, 0xFF968E7E);
        }

        int textX = boxX + 8;
        int textY = boxY + 6;
        graphics.drawString(font, name, textX, textY, 0xFFD4CAB6, false);
        textY += font.lineHeight + 2;
        for (var line : lines) {
            graphics.drawString(font, line, textX, textY, 0xFFE8E2D6, false);
            textY += font.lineHeight + 2;
        }
    }

    /**
     * Accepts only finite clip values with w above 0.05, which rejects points behind or very close
     * to the camera, and with x and y inside ±w. Depth is not checked.
     */
    static boolean onScreen(float clipX, float clipY, float clipW) {
        return Float.isFinite(clipX) && Float.isFinite(clipY) && Float.isFinite(clipW)
                && clipW > 0.05F && clipX >= -clipW && clipX <= clipW
                && clipY >= -clipW && clipY <= clipW;
    }
}
