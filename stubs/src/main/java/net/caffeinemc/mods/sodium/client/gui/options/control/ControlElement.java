// Stand-in for Sodium 0.6 (net.caffeinemc.mods.sodium.client.gui.options.control.ControlElement): the widget of one option row (nothing drawn).
package net.caffeinemc.mods.sodium.client.gui.options.control;

import net.caffeinemc.mods.sodium.client.gui.options.Option;
import net.caffeinemc.mods.sodium.client.util.Dim2i;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public class ControlElement<T> {
    protected final Option<T> option;
    protected final Dim2i dim;
    protected final Font font = Minecraft.getInstance().font;
    protected boolean hovered;
    private boolean focused;

    public ControlElement(Option<T> option, Dim2i dim) {
        this.option = option;
        this.dim = dim;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        hovered = dim.containsCursor(mouseX, mouseY);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    protected void drawString(GuiGraphics graphics, String text, int x, int y, int color) {
        graphics.drawString(font, text, x, y, color, true);
    }

    /**
     * Plays nothing in this stub, unlike Sodium, whose widgets play the UI button click sound
     * here.
     */
    protected void playClickSound() {
    }
}
