// Stand-in for Minecraft 1.21.1 (net.minecraft.network.chat.Component): chat text; translatable text shows its key and arguments.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    String getString();

    /** The translation key and arguments, or the literal text. */
    ComponentContents getContents();

    default net.minecraft.util.FormattedCharSequence getVisualOrderText() {
        return net.minecraft.locale.Language.getInstance().getVisualOrder(this);
    }

    default MutableComponent copy() {
        return literal(getString());
    }

    default Style getStyle() {
        return Style.EMPTY;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent translatable(String key, Object... args) {
        StringBuilder text = new StringBuilder(key);
        for (Object arg : args) {
            text.append(' ').append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        }
        return new MutableComponent(text.toString(), new net.minecraft.network.chat.contents.TranslatableContents(key, args));
    }

    /** Translatable text; where no translation is loaded, the fallback is shown. */
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        MutableComponent component = translatable(key, args);
        return net.minecraft.locale.Language.getInstance().has(key) ? component
                : new MutableComponent(fallback, new net.minecraft.network.chat.contents.TranslatableContents(key, args));
    }

    /** The key bound to an action; without a client the action's name is shown. */
    static MutableComponent keybind(String name) {
        return new MutableComponent(name);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }
}
