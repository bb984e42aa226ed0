// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.state.properties.StairsShape).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

/**
 * toString() here gives the constant name (INNER_LEFT), unlike Minecraft's StairsShape, which
 * returns the serialized name (inner_left).
 */
public enum StairsShape implements StringRepresentable {
    STRAIGHT("straight"),
    INNER_LEFT("inner_left"),
    INNER_RIGHT("inner_right"),
    OUTER_LEFT("outer_left"),
    OUTER_RIGHT("outer_right");

    private final String name;

    StairsShape(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
