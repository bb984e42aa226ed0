// Stand-in for Minecraft 1.21.1 (net.minecraft.locale.Language): the current language; text keeps its order (left to right).
package net.minecraft.locale;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Language {
    private static final Language INSTANCE = new Language();

    public static Language getInstance() {
        return INSTANCE;
    }

    /** The translations of the selected language; the client fills them from the lang files. */
    public final java.util.Map<String, String> translations = new java.util.concurrent.ConcurrentHashMap<>();

    public boolean has(String key) {
        return translations.containsKey(key);
    }

    public String getOrDefault(String key, String fallback) {
        return translations.getOrDefault(key, fallback);
    }

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        String plain = text.getString();
        return () -> plain;
    }
}
