// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.components.events.ContainerEventHandler): a listener holding child listeners, one of them focused.
package net.minecraft.client.gui.components.events;

import java.util.List;

public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();

    GuiEventListener getFocused();

    void setFocused(GuiEventListener focused);
}
