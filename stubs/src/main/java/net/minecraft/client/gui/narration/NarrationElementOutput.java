// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.narration.NarrationElementOutput): where widgets put what the screen reader says.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);

    default void add(NarratedElementType type, String contents) {
        add(type, Component.literal(contents));
    }
}
