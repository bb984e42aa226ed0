/*
 * Wraps a GLFW key press as a record, with helpers that test the key code and the modifier
 * bitmask.
 */
package de.calsator.world.port211.client;

import net.minecraft.client.KeyMapping;

import org.lwjgl.glfw.GLFW;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean isEscape() {
        return key == GLFW.GLFW_KEY_ESCAPE;
    }

    public boolean hasShiftDown() {
        return (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
    }

    public boolean hasControlDown() {
        return (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
    }

    public boolean hasAltDown() {
        return (modifiers & GLFW.GLFW_MOD_ALT) != 0;
    }

    public boolean isSelection() {
        // Space, Enter and keypad Enter all count as a selection press.
        return key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER;
    }

    public boolean matches(KeyMapping keyMapping) {
        return keyMapping.matches(key, scancode);
    }
}
