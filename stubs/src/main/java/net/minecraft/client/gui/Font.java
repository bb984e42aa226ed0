// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.Font): text metrics of a fixed-width font, 6 pixels a character (nothing drawn).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int ADVANCE = 6;
    public final int lineHeight = 9;

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    /** Nothing is drawn; returns the x after the text. */
    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, org.joml.Matrix4f pose,
            net.minecraft.client.renderer.MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + width(text);
    }

    public int width(String text) {
        return text.length() * ADVANCE;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    /** The longest start of the text that fits the width. */
    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        String plain = text.getString();
        return FormattedText.of(plain.substring(0, Math.min(plain.length(), Math.max(0, maxWidth / ADVANCE))));
    }

    /** The text broken into lines of at most the width, at spaces where it can. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / ADVANCE);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > perLine) {
                int cut = rest.lastIndexOf(' ', perLine);
                cut = cut <= 0 ? perLine : cut;
                lines.add(Language.getInstance().getVisualOrder(FormattedText.of(rest.substring(0, cut))));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(Language.getInstance().getVisualOrder(FormattedText.of(rest)));
        }
        return lines;
    }
}
