// Stand-in for Minecraft 1.21.1 (net.minecraft.network.chat.Component): chat text; translatable text shows its key and arguments.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    String getString();

    default net.minecraft.util.FormattedCharSequence getVisualOrderText() {
        return net.minecraft.locale.Language.getInstance().getVisualOrder(this);
    }

    default MutableComponent copy() {
        return literal(getString());
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent translatable(String key, Object... args) {
        StringBuilder text = new StringBuilder(key);
        for (Object arg : args) {
            text.append(' ').append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        }
        return new MutableComponent(text.toString());
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }
}
