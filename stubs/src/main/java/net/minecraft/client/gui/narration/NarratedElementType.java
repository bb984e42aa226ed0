// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.narration.NarratedElementType): the parts of a screen-reader narration.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE, POSITION, HINT, USAGE
}
