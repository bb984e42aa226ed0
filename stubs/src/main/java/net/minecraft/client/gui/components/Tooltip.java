// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.components.Tooltip): a widget's hover text.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    /**
     * Unlike Minecraft's Tooltip, this stores no narration text for the message.
     */
    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    public Component getMessage() {
        return message;
    }
}
