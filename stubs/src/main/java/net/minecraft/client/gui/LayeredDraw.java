// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.LayeredDraw): the HUD as layers drawn in order.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker deltaTracker);
    }
}
