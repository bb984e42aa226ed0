// Stand-in for Minecraft 1.21.1 (net.minecraft.client.KeyMapping): a named key binding and the key it is bound to.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private final int defaultKey;
    private final String category;

    public KeyMapping(String name, int defaultKey, String category) {
        this.name = name;
        this.defaultKey = defaultKey;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    /** Whether a key event (GLFW key code and scancode) is this binding's key. */
    public boolean matches(int keyCode, int scanCode) {
        return keyCode == defaultKey;
    }
}
