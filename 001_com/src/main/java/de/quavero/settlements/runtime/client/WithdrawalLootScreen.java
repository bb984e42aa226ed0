/*
 * Client screen for a WithdrawalChestMenu, painted with flat colour fills instead of a texture.
 * The constructor fixes a 176-by-132 panel and moves the player-inventory caption up to y=38.
 * keyPressed consumes Tab and the inventory key, so neither reaches the default handling; Escape
 * and every other key are passed to the superclass. The background method draws the panel border
 * and fill and a framed dark well under every menu slot, then renderLabels draws the title and
 * caption without shadow.
 */
package de.quavero.settlements.runtime.client;

import de.calsator.world.port211.client.KeyEvent;
import de.quavero.settlements.runtime.loot.WithdrawalChestMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import org.lwjgl.glfw.GLFW;

/** Loot screen for a withdrawal chest; Tab and the inventory key do not close it. */
public final class WithdrawalLootScreen extends AbstractContainerScreen<WithdrawalChestMenu> {
    public WithdrawalLootScreen(
            WithdrawalChestMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 132;
        this.inventoryLabelY = 38;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        KeyEvent event = new KeyEvent(keyCode, scanCode, modifiers);
        // Returning true marks the key as handled, so the superclass never acts on it.
        if (event.key() == GLFW.GLFW_KEY_TAB) {
            return true;
        }
        // The isEscape test comes first, so Escape still reaches the superclass even if it matches
        // the inventory binding.
        if (!event.isEscape() && this.minecraft.options.keyInventory
                .matches(event.key(), event.scancode())) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // The tooltip is drawn after everything else so it appears above the slots.
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Drawn in renderBackground instead.
    }

    @Override
    public void renderBackground(
            GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // A two-pixel frame around the panel, drawn first so the panel fill covers its middle.
        graphics.fill(
                leftPos - 2,
                topPos - 2,
                leftPos + imageWidth + 2,
                topPos + imageHeight + 2,
                0xff423f3a);
        graphics.fill(
                leftPos,
                topPos,
                leftPos + imageWidth,
                topPos + imageHeight,
                0xff161513);
        // Slot coordinates are relative to the panel, so each one is shifted by leftPos and
        // topPos. Each slot gets an 18-by-18 frame with a 16-by-16 dark well inside it.
        for (Slot slot : menu.slots) {
            int x = leftPos + slot.x;
            int y = topPos + slot.y;
            graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xff34322e);
            graphics.fill(x, y, x + 16, y + 16, 0xff0d0c0b);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // The title uses the light text shade and the inventory caption a muted shade, both
        // without a drop shadow.
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0xffe8e2d6, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY,
                0xffa49e93, false);
    }
}
