// Stand-in for Minecraft 1.21.1 (net.minecraft.network.chat.contents.PlainTextContents): literal chat text.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public interface PlainTextContents extends ComponentContents {
    String text();

    /**
     * Empty text also gets new contents here; Minecraft returns a shared EMPTY.
     */
    static PlainTextContents create(String text) {
        return new LiteralContents(text);
    }

    record LiteralContents(String text) implements PlainTextContents {
    }
}
