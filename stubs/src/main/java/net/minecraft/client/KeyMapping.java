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
        this.key = com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM.getOrCreate(defaultKey);
    }

    public KeyMapping(String name, com.mojang.blaze3d.platform.InputConstants.Type type, int keyCode, String category) {
        this(name, keyCode, category);
        this.key = type.getOrCreate(keyCode);
    }

    /** NeoForge's form with the context the binding is active in. */
    public KeyMapping(String name, net.neoforged.neoforge.client.settings.KeyConflictContext context,
            com.mojang.blaze3d.platform.InputConstants.Type type, int keyCode, String category) {
        this(name, type, keyCode, category);
    }

    private com.mojang.blaze3d.platform.InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public com.mojang.blaze3d.platform.InputConstants.Key getKey() {
        return key;
    }

    public boolean isDown() {
        return down;
    }

    /** Presses or releases the key; each press counts one click. */
    public void setDown(boolean value) {
        if (value && !down) {
            clickCount++;
        }
        down = value;
    }

    /** Takes one pending click, if there is one. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    /** Whether a key event (GLFW key code and scancode) is this binding's key. */
    public boolean matches(int keyCode, int scanCode) {
        return key.getType() == com.mojang.blaze3d.platform.InputConstants.Type.SCANCODE ? scanCode == key.getValue()
                : key.getType() == com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM && keyCode == key.getValue();
    }
}
