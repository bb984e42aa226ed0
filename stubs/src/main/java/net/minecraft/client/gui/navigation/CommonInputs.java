// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.navigation.CommonInputs): keys that select a widget.
package net.minecraft.client.gui.navigation;

public final class CommonInputs {
    private CommonInputs() {
    }

    /** Space, enter or the keypad's enter. */
    public static boolean selected(int key) {
        return key == 32 || key == 257 || key == 335;
    }
}
