// Stand-in for Minecraft 1.21.1 (net.minecraft.client.MouseHandler): the pointer position in window pixels.
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    /** Moves the pointer (the stand-in has no window that would report it). */
    public void setPosition(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }

    private boolean mouseGrabbed;

    /** Whether the pointer is captured for looking around (no screen open in a world). */
    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public void grabMouse() {
        mouseGrabbed = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }
}
