// Stand-in for Minecraft 1.21.1 (net.minecraft.network.chat.CommonComponents): shared button texts.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component GUI_DONE = Component.translatable("gui.done");

    /** The texts joined by line breaks. */
    public static MutableComponent joinLines(Component... lines) {
        MutableComponent joined = Component.empty();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                joined.append("\n");
            }
            joined.append(lines[i]);
        }
        return joined;
    }

    private CommonComponents() {
    }
}
