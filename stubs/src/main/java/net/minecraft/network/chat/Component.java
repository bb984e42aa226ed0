// Stand-in for Minecraft 1.21.1 (net.minecraft.network.chat.Component): chat text; translatable text is resolved in the current
// language when it is made (the key and arguments where no translation is loaded).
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

    /** Text in the current language with its arguments filled in (%s, %1$s, %%); where no translation is loaded, the key and arguments. */
    static MutableComponent translatable(String key, Object... args) {
        String translation = net.minecraft.locale.Language.getInstance().translations.get(key);
        StringBuilder text = new StringBuilder(translation == null ? key : "");
        if (translation == null) {
            for (Object arg : args) {
                text.append(' ').append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
            }
        } else {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])").matcher(translation);
            int next = 0;
            while (m.find()) {
                Object arg = null;
                if (!m.group(2).equals("%")) {
                    int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                    arg = index >= 0 && index < args.length ? args[index] : "";
                }
                m.appendReplacement(text, java.util.regex.Matcher.quoteReplacement(
                        arg == null ? "%" : arg instanceof Component c ? c.getString() : String.valueOf(arg)));
            }
            m.appendTail(text);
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
