// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.ComponentPath): the chain of listeners from a screen down to the one that gets focus.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;

public interface ComponentPath {
    GuiEventListener component();

    /** Sets or clears focus along the path. */
    void applyFocus(boolean focused);

    static ComponentPath leaf(GuiEventListener component) {
        return new ComponentPath() {
            public GuiEventListener component() {
                return component;
            }

            public void applyFocus(boolean focused) {
                component.setFocused(focused);
            }
        };
    }

    static ComponentPath path(ContainerEventHandler container, ComponentPath child) {
        return new ComponentPath() {
            public GuiEventListener component() {
                return container;
            }

            public void applyFocus(boolean focused) {
                container.setFocused(focused ? child.component() : null);
                child.applyFocus(focused);
            }
        };
    }
}
