// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.screens.Screen): a client screen (nothing drawn).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class Screen implements net.minecraft.client.gui.components.events.ContainerEventHandler {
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
        renderables.remove(widget);
        children.remove(widget);
    }

    protected net.minecraft.client.Minecraft minecraft;
    protected net.minecraft.client.gui.Font font;

    /** Sets the size and builds the widgets (the host calls this when the screen opens); listeners may then add their own. */
    public void init(net.minecraft.client.Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        // Each call here clears and rebuilds the widgets, whereas the game's screen runs init only
        // on the first call and repositionElements on later ones, and NeoForge also posts
        // ScreenEvent.Init.Pre before building.
        rebuildWidgets();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ScreenEvent.Init.Post(this, children, this::addRenderableWidget));
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    /** Escape closes the screen. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only Escape is handled here; the game's screen also passes keys to the focused child,
        // moves focus on Tab and the arrows, and closes on Escape only when shouldCloseOnEsc
        // allows it.
        if (keyCode == 256) {
            onClose();
            return true;
        }
        return false;
    }

    /** The first child that takes the click gets focus. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (net.minecraft.client.gui.components.events.GuiEventListener child : children()) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                setFocused(child);
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // These three drop the event here, whereas the game's screen passes releases, drags and
        // scrolls on to its children.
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

    private net.minecraft.client.gui.components.events.GuiEventListener focused;

    @Override
    public net.minecraft.client.gui.components.events.GuiEventListener getFocused() {
        return focused;
    }

    @Override
    public void setFocused(net.minecraft.client.gui.components.events.GuiEventListener listener) {
        if (focused == listener) {
            return;
        }
        if (focused != null) {
            focused.setFocused(false);
        }
        if (listener != null) {
            listener.setFocused(true);
        }
        focused = listener;
    }

    @Override
    public void setFocused(boolean focused) {
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    public void clearFocus() {
        setFocused((net.minecraft.client.gui.components.events.GuiEventListener) null);
    }

    protected void setInitialFocus(net.minecraft.client.gui.components.events.GuiEventListener listener) {
        setFocused(listener);
    }

    protected void changeFocus(net.minecraft.client.gui.ComponentPath path) {
        clearFocus();
        path.applyFocus(true);
    }

    /**
     * The next child that takes focus: Tab walks the children in order (backwards with Shift),
     * an arrow picks the nearest widget whose centre lies that way, the initial focus is the first.
     */
    @Override
    public net.minecraft.client.gui.ComponentPath nextFocusPath(net.minecraft.client.gui.navigation.FocusNavigationEvent event) {
        java.util.List<? extends net.minecraft.client.gui.components.events.GuiEventListener> all = children();
        int current = focused == null ? -1 : all.indexOf(focused);
        if (event instanceof net.minecraft.client.gui.navigation.FocusNavigationEvent.ArrowNavigation arrow) {
            if (!(focused instanceof net.minecraft.client.gui.components.AbstractWidget from)) {
                return firstFocusPath(all, 0, 1, event);
            }
            net.minecraft.client.gui.ComponentPath best = null;
            double bestDistance = Double.MAX_VALUE;
            for (net.minecraft.client.gui.components.events.GuiEventListener child : all) {
                if (child == focused || !(child instanceof net.minecraft.client.gui.components.AbstractWidget to)) continue;
                double dx = (to.getX() + to.getWidth() / 2.0) - (from.getX() + from.getWidth() / 2.0);
                double dy = (to.getY() + to.getHeight() / 2.0) - (from.getY() + from.getHeight() / 2.0);
                boolean ahead = switch (arrow.direction()) {
                    case UP -> dy < 0;
                    case DOWN -> dy > 0;
                    case LEFT -> dx < 0;
                    case RIGHT -> dx > 0;
                };
                net.minecraft.client.gui.ComponentPath path = ahead ? child.nextFocusPath(event) : null;
                if (path != null && dx * dx + dy * dy < bestDistance) {
                    bestDistance = dx * dx + dy * dy;
                    best = path;
                }
            }
            return best == null ? null : net.minecraft.client.gui.ComponentPath.path(this, best);
        }
        boolean backward = event instanceof net.minecraft.client.gui.navigation.FocusNavigationEvent.TabNavigation tab && !tab.forward();
        int step = backward ? -1 : 1;
        int start = current < 0 ? (backward ? all.size() - 1 : 0) : current + step;
        return firstFocusPath(all, start, step, event);
    }

    private net.minecraft.client.gui.ComponentPath firstFocusPath(java.util.List<? extends net.minecraft.client.gui.components.events.GuiEventListener> all,
            int start, int step, net.minecraft.client.gui.navigation.FocusNavigationEvent event) {
        for (int index = start; index >= 0 && index < all.size(); index += step) {
            net.minecraft.client.gui.ComponentPath path = all.get(index).nextFocusPath(event);
            if (path != null) return net.minecraft.client.gui.ComponentPath.path(this, path);
        }
        return null;
    }

    protected <T extends net.minecraft.client.gui.components.events.GuiEventListener> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
        focused = null;
    }

    /** The window was resized: the widgets are built again. */
    protected void repositionElements() {
        rebuildWidgets();
    }

    protected void updateNarrationState(net.minecraft.client.gui.narration.NarrationElementOutput output) {
        output.add(net.minecraft.client.gui.narration.NarratedElementType.TITLE, getNarrationMessage());
    }

    public void tick() {
    }
}
