// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.components.MultiLineEditBox): a multi-line text field (nothing drawn).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class MultiLineEditBox extends AbstractWidget {
    private String value = "";

    /**
     * The placeholder is dropped here; the game's box shows it while empty.
     */
    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
