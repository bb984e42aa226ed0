package de.calsator.world.port211.client;

/**
 * One mouse button press at a screen position; the mouse twin of {@link KeyEvent}. The button
 * info is the GLFW button number, so an event can be rebuilt at another position with it.
 */
public record MouseButtonEvent(double x, double y, int button) {
    public int buttonInfo() {
        return button;
    }
}
