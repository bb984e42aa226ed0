/*
 * Shows a short HUD plate of skull icons for a tier value received from the server. handle stores
 * the tier and arrival time in volatile fields, and render, called per frame, derives the elapsed
 * time, fades the plate in over 150 ms, holds it until 3400 ms and fades it out by 4000 ms. reset
 * clears the state, and visible and jadeExtraOffset let other drawing code shift down while the
 * plate is on screen.
 */
package de.quavero.settlements.runtime.client;

import de.ixvenia.dtccore.client.ui.DtcUiPalette;
import de.quavero.settlements.runtime.network.PoiTierHudPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ClientPoiTierHudState {
    static final long FADE_IN_MILLIS = 150L;
    static final long HOLD_END_MILLIS = 3400L;
    static final long TOTAL_MILLIS = 4000L;
    static final int MAX_RED_SKULLS = 5;
    static final int RED = -2081732;
    static final int ORANGE = -29670;
    static final int SHADOW = -15596540;
    static final int PLATE = DtcUiPalette.withAlpha(-15922165, 192);
    static final int PLATE_BORDER = -9672868;
    static final int SCALE = 3;
    static final int ICON = 24;
    static final int SPACING = 6;
    static final int PLATE_PADDING = 4;
    static final int PLATE_Y = 58;
    static final int PLATE_HEIGHT = 32;

    private static volatile int tier;
    /**
     * Long.MIN_VALUE means no plate has been started; elapsedMillis then reports Long.MAX_VALUE,
     * so every check treats it as expired.
     */
    private static volatile long startedAtMillis = Long.MIN_VALUE;

    private ClientPoiTierHudState() {
    }

    public static void handle(PoiTierHudPayload payload, IPayloadContext context) {
        tier = payload.tier();
        startedAtMillis = System.currentTimeMillis();
    }

    public static void reset() {
        tier = 0;
        startedAtMillis = Long.MIN_VALUE;
    }

    public static void render(GuiGraphics graphics) {
        var player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        var elapsed = elapsedMillis();
        // Tiers outside 1..6 return here before skullCount, which would throw for them.
        if (tier < 1 || tier > 6 || elapsed < 0L || elapsed >= TOTAL_MILLIS) {
            return;
        }
        var alpha = alpha(elapsed);
        var skulls = skullCount(tier);
        var width = stripWidth(skulls);
        var left = (graphics.guiWidth() - width) / 2 - PLATE_PADDING;
        var plateWidth = width + PLATE_PADDING * 2;
        graphics.fill(left - 1, PLATE_Y - 1, left + plateWidth + 1, PLATE_Y + PLATE_HEIGHT + 1, withAlpha(PLATE_BORDER, alpha));
        // The plate's own alpha of 192 is scaled by the fade, so at full fade it stays 192 and at
        // half fade it rounds to 96.
        graphics.fill(left, PLATE_Y, left + plateWidth, PLATE_Y + PLATE_HEIGHT, withAlpha(PLATE, alpha * (PLATE >>> 24) / 255.0F));
        var x = left + PLATE_PADDING;
        var y = PLATE_Y + PLATE_PADDING;
        for (var index = 0; index < skulls; index++, x += ICON + SPACING) {
            // The shadow is drawn one pixel down and right first, so the coloured skull covers it.
            DtcPixelIcons.draw(graphics, DtcPixelIcons.Icon.SKULL, x + 1, y + 1, SCALE, withAlpha(SHADOW, alpha));
            DtcPixelIcons.draw(graphics, DtcPixelIcons.Icon.SKULL, x, y, SCALE, withAlpha(skullColor(index), alpha));

        }
    }

    static int stripWidth(int skulls) {
        // Icons plus the gaps between them: 3 skulls give 3 * 24 + 2 * 6 = 84, and the plate adds
        // 4 padding on each side.
        return skulls * ICON + (skulls - 1) * SPACING;
    }

    static boolean visible() {
        var elapsed = elapsedMillis();
        return tier >= 1 && tier <= 6 && elapsed >= 0L && elapsed < TOTAL_MILLIS;
    }

    static int jadeExtraOffset() {
        return visible() ? PLATE_HEIGHT + 8 : 0;
    }

    static float alpha(long elapsed) {
        if (elapsed <= 0L) {
            return 0.0F;
        }
        // Linear fade-in and fade-out: 75 ms gives 0.5, and 3700 ms gives (4000 - 3700) / 600 =
        // 0.5.
        if (elapsed < FADE_IN_MILLIS) {
            return elapsed / (float) FADE_IN_MILLIS;
        }
        if (elapsed <= HOLD_END_MILLIS) {
            return 1.0F;
        }
        if (elapsed >= TOTAL_MILLIS) {
            return 0.0F;
        }
        return (TOTAL_MILLIS - elapsed) / (float) (TOTAL_MILLIS - HOLD_END_MILLIS);
    }

    static int skullCount(int tierValue) {
        if (tierValue < 1 || tierValue > 6) {
            throw new IllegalArgumentException("tier");
        }
        return tierValue;
    }

    static int skullColor(int skullIndex) {
        if (skullIndex < 0 || skullIndex >= 6) {
            throw new IllegalArgumentException("skull index");
        }
        // Indices 0 to 4 are red; only the sixth skull, shown at tier 6, is orange.
        return skullIndex < MAX_RED_SKULLS ? RED : ORANGE;
    }

    private static long elapsedMillis() {
        return startedAtMillis == Long.MIN_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() - startedAtMillis;
    }

    private static int withAlpha(int rgb, float alpha) {
        // Replaces the top byte of rgb with the alpha scaled to 0..255 and clamped.
        return (Math.max(0, Math.min(255, Math.round(alpha * 255.0F))) << 24) | (rgb & 0xFFFFFF);

    }
}
