// Stand-in for Minecraft 1.21.1 (net.minecraft.locale.Language): the current language; text keeps its order (left to right).
package net.minecraft.locale;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Language {
    private static final Language INSTANCE = new Language();

    public static Language getInstance() {
        return INSTANCE;
    }

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        String plain = text.getString();
        return () -> plain;
    }
}
