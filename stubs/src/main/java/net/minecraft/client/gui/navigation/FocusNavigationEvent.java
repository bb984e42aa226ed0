// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.navigation.FocusNavigationEvent): how keyboard focus is asked to move.
package net.minecraft.client.gui.navigation;

public interface FocusNavigationEvent {
    record TabNavigation(boolean forward) implements FocusNavigationEvent {
    }

    record ArrowNavigation(ScreenDirection direction) implements FocusNavigationEvent {
    }

    class InitialFocus implements FocusNavigationEvent {
    }
}
