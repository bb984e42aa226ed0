// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item.DyeColor): the sixteen dye colours.
package net.minecraft.world.item;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum DyeColor implements StringRepresentable {
    /**
     * Names only in this stub: no ids, text, map or firework colours as Minecraft's colours carry.
     */
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static DyeColor byName(String name, DyeColor fallback) {
        for (DyeColor color : values()) if (color.getSerializedName().equals(name)) return color;
        return fallback;
    }
}
