// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.state.properties.BedPart).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

/**
 * toString() here falls back to the constant's own name (HEAD), unlike Minecraft's BedPart, which
 * returns the serialized name (head).
 */
public enum BedPart implements StringRepresentable {
    HEAD("head"),
    FOOT("foot");

    private final String name;

    BedPart(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
