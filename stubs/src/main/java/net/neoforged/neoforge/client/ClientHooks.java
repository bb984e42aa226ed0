// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.client.ClientHooks): the client hooks this pack calls.
package net.neoforged.neoforge.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTextTooltip;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

public final class ClientHooks {
    private ClientHooks() {}

    /** The font an item's tooltip uses; no item of the stand-in brings its own. */
    public static Font getTooltipFont(ItemStack stack, Font fallback) {
        return fallback;
    }

    /**
     * The tooltip's parts: each text line wrapped to what fits right of the mouse (or the whole
     * screen width when less than a third fits), then the image part, if any (none can be drawn here).
     */
    public static List<ClientTooltipComponent> gatherTooltipComponents(ItemStack stack, List<? extends FormattedText> textElements,
            Optional<TooltipComponent> itemComponent, int mouseX, int screenWidth, int screenHeight, Font fallbackFont) {
        Font font = getTooltipFont(stack, fallbackFont);
        int widest = 0;
        for (FormattedText text : textElements) widest = Math.max(widest, font.width(text));
        int available = widest + mouseX + 12 + 4 > screenWidth ? Math.max(1, screenWidth - 16 - mouseX) : widest;
        if (available < screenWidth / 3) available = Math.max(1, screenWidth - 16);
        List<ClientTooltipComponent> components = new ArrayList<>();
        for (FormattedText text : textElements) {
            for (FormattedCharSequence line : font.split(text, available)) components.add(new ClientTextTooltip(line));
        }
        return components;
    }
}
