// Stand-in for Minecraft 1.21.1 (net.minecraft.util.datafix.DataFixTypes): the kinds of data the fixer upgrades; the stand-in knows no older formats.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;
import net.minecraft.nbt.CompoundTag;

public enum DataFixTypes {
    STRUCTURE;

    /** The data version of Minecraft 1.21.1. */
    public static final int CURRENT_VERSION = 3955;

    /** Data of this version needs no fix; the stand-in has no rules for older data and returns it as read. */
    public CompoundTag updateToCurrentVersion(DataFixer fixer, CompoundTag tag, int version) {
        return tag;
    }
}
