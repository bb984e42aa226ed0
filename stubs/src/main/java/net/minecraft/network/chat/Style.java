// Stand-in for Minecraft 1.21.1 (net.minecraft.network.chat.Style): colour and click/hover events of a text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color, ChatFormatting format, ClickEvent clickEvent, HoverEvent hoverEvent, Boolean bold, Boolean italic,
        Boolean underlined, net.minecraft.resources.ResourceLocation font) {
    public static final net.minecraft.resources.ResourceLocation DEFAULT_FONT = net.minecraft.resources.ResourceLocation.withDefaultNamespace("default");
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null);

    public net.minecraft.resources.ResourceLocation getFont() {
        return font == null ? DEFAULT_FONT : font;
    }

    public Style withFont(net.minecraft.resources.ResourceLocation value) {
        return new Style(color, format, clickEvent, hoverEvent, bold, italic, underlined, value);
    }

    public Style withColor(int rgb) {
        return new Style(rgb, format, clickEvent, hoverEvent, bold, italic, underlined, font);
    }

    /**
     * Stores the formatting as given, even bold or italic codes, whereas Minecraft turns it into a
     * colour, or no colour for codes that are not colours.
     */
    public Style withColor(ChatFormatting formatting) {
        return new Style(color, formatting, clickEvent, hoverEvent, bold, italic, underlined, font);
    }

    public Style withClickEvent(ClickEvent event) {
        return new Style(color, format, event, hoverEvent, bold, italic, underlined, font);
    }

    public Style withHoverEvent(HoverEvent event) {
        return new Style(color, format, clickEvent, event, bold, italic, underlined, font);
    }

    public Style withBold(Boolean value) {
        return new Style(color, format, clickEvent, hoverEvent, value, italic, underlined, font);
    }

    public Style withItalic(Boolean value) {
        return new Style(color, format, clickEvent, hoverEvent, bold, value, underlined, font);
    }

    public Style withUnderlined(Boolean value) {
        return new Style(color, format, clickEvent, hoverEvent, bold, italic, value, font);
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }
}
