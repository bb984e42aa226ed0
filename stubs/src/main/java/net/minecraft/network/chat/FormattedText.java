// Stand-in for Minecraft 1.21.1 (net.minecraft.network.chat.FormattedText): text that can be measured and drawn.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }

    static FormattedText composite(FormattedText... parts) {
        StringBuilder text = new StringBuilder();
        for (FormattedText part : parts) {
            text.append(part.getString());
        }
        return of(text.toString());
    }
}
