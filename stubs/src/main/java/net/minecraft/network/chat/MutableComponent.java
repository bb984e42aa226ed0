// Stand-in for Minecraft 1.21.1 (net.minecraft.network.chat.MutableComponent): text that more text can be appended to.
package net.minecraft.network.chat;

import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final StringBuilder text;

    MutableComponent(String text) {
        this.text = new StringBuilder(text);
    }

    private ComponentContents contents;

    MutableComponent(String text, ComponentContents contents) {
        this(text);
        this.contents = contents;
    }

    @Override
    public ComponentContents getContents() {
        return contents != null ? contents : net.minecraft.network.chat.contents.PlainTextContents.create(getString());
    }

    public MutableComponent append(String more) {
        text.append(more);
        return this;
    }

    /**
     * Only the appended text is kept and its style and contents are dropped, whereas Minecraft
     * adds the component as a sibling that keeps both.
     */
    public MutableComponent append(Component more) {
        return append(more.getString());
    }

    private Style style = Style.EMPTY;

    public MutableComponent withStyle(ChatFormatting formatting) {
        style = style.withColor(formatting);
        return this;
    }

    public MutableComponent withStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public Style getStyle() {
        return style;
    }

    @Override
    public MutableComponent copy() {
        return new MutableComponent(getString(), contents).withStyle(s -> style);
    }

    @Override
    public String getString() {
        return text.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
