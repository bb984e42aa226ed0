// Stand-in for Minecraft 1.21.1 (net.minecraft.network.chat.Style): colour and click/hover events of a text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color, ChatFormatting format, ClickEvent clickEvent, HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, null, null, null);

    public Style withColor(int rgb) {
        return new Style(rgb, format, clickEvent, hoverEvent);
    }

    public Style withColor(ChatFormatting formatting) {
        return new Style(color, formatting, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent event) {
        return new Style(color, format, event, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent event) {
        return new Style(color, format, clickEvent, event);
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }
}
