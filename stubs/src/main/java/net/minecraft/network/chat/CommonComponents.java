// Stand-in for Minecraft 1.21.1 (net.minecraft.network.chat.CommonComponents): shared button texts.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component GUI_DONE = Component.translatable("gui.done");

    private CommonComponents() {
    }
}
