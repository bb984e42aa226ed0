// Stand-in for Minecraft 1.21.1 (net.minecraft.network.chat.Style): colour and click/hover events of a text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color, ChatFormatting format, ClickEvent clickEvent, HoverEvent hoverEvent, Boolean bold, Boolean italic,
        Boolean underlined) {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null);

    public Style withColor(int rgb) {
        return new Style(rgb, format, clickEvent, hoverEvent, bold, italic, underlined);
    }

    public Style withColor(ChatFormatting formatting) {
        return new Style(color, formatting, clickEvent, hoverEvent, bold, italic, underlined);
    }

    public Style withClickEvent(ClickEvent event) {
        return new Style(color, format, event, hoverEvent, bold, italic, underlined);
    }

    public Style withHoverEvent(HoverEvent event) {
        return new Style(color, format, clickEvent, event, bold, italic, underlined);
    }

    public Style withBold(Boolean value) {
        return new Style(color, format, clickEvent, hoverEvent, value, italic, underlined);
    }

    public Style withItalic(Boolean value) {
        return new Style(color, format, clickEvent, hoverEvent, bold, value, underlined);
    }

    public Style withUnderlined(Boolean value) {
        return new Style(color, format, clickEvent, hoverEvent, bold, italic, value);
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }
}
