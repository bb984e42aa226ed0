// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.screens.Screen): a client screen (nothing drawn).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;

    protected Screen(Component title) {
        this.title = title;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    private final java.util.List<net.minecraft.client.gui.components.events.GuiEventListener> children = new java.util.ArrayList<>();

    public java.util.List<? extends net.minecraft.client.gui.components.events.GuiEventListener> children() {
        return children;
    }

    /** What the screen draws, in order (public in the stand-in, as the pack's access widening makes it). */
    public final java.util.List<net.minecraft.client.gui.components.Renderable> renderables = new java.util.ArrayList<>();

    protected <T extends net.minecraft.client.gui.components.events.GuiEventListener> T addRenderableWidget(T widget) {
        if (widget instanceof net.minecraft.client.gui.components.Renderable renderable) renderables.add(renderable);
        children.add(widget);
        return widget;
    }

    protected void removeWidget(net.minecraft.client.gui.components.events.GuiEventListener widget) {
        children.remove(widget);
    }

    protected net.minecraft.client.Minecraft minecraft;
    protected net.minecraft.client.gui.Font font;

    /** Sets the size and builds the widgets (the host calls this when the screen opens). */
    public void init(net.minecraft.client.Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        children.clear();
        init();
    }

    /** Escape closes the screen. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            onClose();
            return true;
        }
        return false;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public Component getTitle() {
        return title;
    }

    /** What a screen reader says for the screen: its title. */
    public Component getNarrationMessage() {
        return getTitle();
    }

    /** Dims the game behind the screen (nothing drawn in the stand-in). */
    public void renderTransparentBackground(GuiGraphics graphics) {
    }
}
