// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.entity.SignText): one face of a sign: four lines, ink colour, glow.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Arrays;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public final class SignText {
    /** The lines are kept as their plain text. */
    public static final Codec<SignText> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.listOf().fieldOf("messages").forGetter(t -> Arrays.stream(t.messages).map(Component::getString).toList()),
            Codec.STRING.fieldOf("color").forGetter(t -> t.color.getSerializedName()),
            Codec.BOOL.fieldOf("has_glowing_text").forGetter(t -> t.hasGlowingText)
    ).apply(i, (List<String> lines, String color, Boolean glow) -> new SignText(
            lines.stream().limit(4).map(Component::literal).toArray(Component[]::new), DyeColor.byName(color, DyeColor.BLACK), glow)));

    private final Component[] messages;
    private final DyeColor color;
    private final boolean hasGlowingText;

    public SignText() {
        this(new Component[] {Component.empty(), Component.empty(), Component.empty(), Component.empty()}, DyeColor.BLACK, false);
    }

    private SignText(Component[] lines, DyeColor color, boolean hasGlowingText) {
        this.messages = Arrays.copyOf(lines, 4);
        for (int i = 0; i < 4; i++) if (messages[i] == null) messages[i] = Component.empty();
        this.color = color;
        this.hasGlowingText = hasGlowingText;
    }

    /**
     * The filtered flag is ignored here; Minecraft returns the line's filtered copy when it is
     * set.
     */
    public Component getMessage(int line, boolean filtered) {
        return messages[line];
    }

    public SignText setMessage(int line, Component message) {
        Component[] lines = messages.clone();
        lines[line] = message;
        return new SignText(lines, color, hasGlowingText);
    }

    public DyeColor getColor() {
        return color;
    }

    public SignText setColor(DyeColor color) {
        // Always builds a new object; Minecraft returns this one when the colour is unchanged.
        return new SignText(messages, color, hasGlowingText);
    }
}
