/*
 * Provides static helpers for wrapped GUI text, tinted textured blits and a single deferred
 * tooltip per frame. Tooltip requests are captured as closures in one shared static slot:
 * beginFrame empties it, the first request after that wins, and renderDeferredTooltip draws and
 * empties it. Callers therefore need to call beginFrame before widgets request tooltips and
 * renderDeferredTooltip after everything else is drawn, so the tooltip lands on top. Text wrapping
 * splits by pixel width and steps down a fixed 9 pixels per line.
 */
package de.calsator.world.port211.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class GuiPort {
    /**
     * The only state shared between calls: the first tooltip requested since the slot was last
     * emptied, or null when none is pending.
     */
    private static @Nullable Consumer<GuiGraphics> deferredTooltip;

    private GuiPort() {}

    public static void textWithWordWrap(GuiGraphics graphics, Font font, FormattedText text, int x, int y, int width, int color) {
        textWithWordWrap(graphics, font, text, x, y, width, color, true);
    }

    public static void textWithWordWrap(GuiGraphics graphics, Font font, FormattedText text, int x, int y, int width, int color, boolean shadow) {
        for (FormattedCharSequence line : font.split(text, width)) {
            graphics.drawString(font, line, x, y, color, shadow);
            // Line advance is fixed at 9 pixels whatever the font, so three wrapped lines starting
            // at y=10 are drawn at 10, 19 and 28.
            y += 9;
        }
    }

    public static void beginFrame() {
        deferredTooltip = null;
    }

    private static void defer(Consumer<GuiGraphics> accessor) {
        // First request wins; later requests in the same frame are dropped until beginFrame or
        // renderDeferredTooltip empties the slot.
        if (deferredTooltip == null) {
            deferredTooltip = accessor;
        }
    }

    public static void setTooltipForNextFrame(Font font, ItemStack itemStack, int x, int y) {
        // The stack is copied so that later changes by the caller do not alter what is drawn when
        // the deferred tooltip runs.
        ItemStack copy = itemStack.copy();
        defer(graphics -> graphics.renderTooltip(font, copy, x, y));
    }

    public static void setTooltipForNextFrame(Font font, List<? extends FormattedCharSequence> tooltip, int x, int y) {
        // An empty list defers nothing and so does not take the slot, leaving it free for a later
        // non-empty request.
        if (tooltip.isEmpty()) {
            return;
        }
        // Snapshot of the lines at request time; List.copyOf throws if any element is null.
        List<? extends FormattedCharSequence> copy = List.copyOf(tooltip);
        defer(graphics -> graphics.renderTooltip(font, copy, x, y));
    }

    public static void setTooltipForNextFrame(Font font, Component tooltip, int x, int y) {
        // The component becomes a single visual-order line without wrapping, so long text stays on
        // one row.
        setTooltipForNextFrame(font, List.of(tooltip.getVisualOrderText()), x, y);
    }

    public static void setTooltipForNextFrame(Component tooltip, int x, int y) {
        setTooltipForNextFrame(Minecraft.getInstance().font, tooltip, x, y);
    }

    public static void setTooltipForNextFrame(List<FormattedCharSequence> tooltip, int x, int y) {
        setTooltipForNextFrame(Minecraft.getInstance().font, tooltip, x, y);
    }

    public static void renderDeferredTooltip(GuiGraphics graphics) {
        Consumer<GuiGraphics> tooltip = deferredTooltip;
        // The slot is emptied before the closure runs, so each tooltip is drawn once, and a
        // request made during drawing starts fresh.
        deferredTooltip = null;
        if (tooltip != null) {
            tooltip.accept(graphics);
        }
    }

    public static void blitTextured(
        GuiGraphics graphics,
        ResourceLocation texture,
        int x,
        int y,
        float u,
        float v,
        int width,
        int height,
        int uWidth,
        int vHeight,
        int textureWidth,
        int textureHeight,
        int color
    ) {
        // Opaque white skips the color state changes. Otherwise the ARGB int is split into
        // channels; for example 0x80FF0000 gives r=1, g=0, b=0 and a=128/255≈0.502, and the
        // unsigned shift keeps alpha positive.
        boolean colored = color != 0xFFFFFFFF;
        if (colored) {
            graphics.setColor(
                ((color >> 16) & 0xFF) / 255.0F,
                ((color >> 8) & 0xFF) / 255.0F,
                (color & 0xFF) / 255.0F,
                (color >>> 24) / 255.0F
            );
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The blit argument order puts the drawn width and height before u and v, unlike this
        // method's own parameter order.
        graphics.blit(texture, x, y, width, height, u, v, uWidth, vHeight, textureWidth, textureHeight);
        RenderSystem.disableBlend();
        if (colored) {
            // The color is reset to white only when it was changed, so later drawing is not
            // tinted.
            graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }
}
