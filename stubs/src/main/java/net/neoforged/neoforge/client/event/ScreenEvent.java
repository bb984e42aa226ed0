// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.client.event.ScreenEvent): events of a client screen.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /** A screen is about to open (the current one is getScreen); listeners may swap the new one. */
    public static class Opening extends ScreenEvent implements net.neoforged.bus.api.ICancellableEvent {
        private Screen newScreen;

        /**
         * Here getScreen gives the screen that is open now, because the current screen goes to
         * super; in NeoForge, getScreen gives the screen about to open, and the open one comes
         * from getCurrentScreen.
         */
        public Opening(Screen currentScreen, Screen newScreen) {
            super(currentScreen);
            this.newScreen = newScreen;
        }

        public Screen getNewScreen() {
            return newScreen;
        }

        public void setNewScreen(Screen newScreen) {
            this.newScreen = newScreen;
        }
    }

    /** The screen built its widgets; listeners may add or remove some. */
    public abstract static class Init extends ScreenEvent {
        private final java.util.List<net.minecraft.client.gui.components.events.GuiEventListener> listeners;
        private final java.util.function.Consumer<net.minecraft.client.gui.components.events.GuiEventListener> add;

        protected Init(Screen screen, java.util.List<net.minecraft.client.gui.components.events.GuiEventListener> listeners,
                java.util.function.Consumer<net.minecraft.client.gui.components.events.GuiEventListener> add) {
            super(screen);
            this.listeners = listeners;
            this.add = add;
        }

        public java.util.List<net.minecraft.client.gui.components.events.GuiEventListener> getListenersList() {
            return java.util.Collections.unmodifiableList(listeners);
        }

        public void addListener(net.minecraft.client.gui.components.events.GuiEventListener listener) {
            add.accept(listener);
        }

        public static class Post extends Init {
            public Post(Screen screen, java.util.List<net.minecraft.client.gui.components.events.GuiEventListener> listeners,
                    java.util.function.Consumer<net.minecraft.client.gui.components.events.GuiEventListener> add) {
                super(screen, listeners, add);
            }
        }
    }

    public abstract static class Render extends ScreenEvent {
        private final GuiGraphics guiGraphics;
        private final int mouseX;
        private final int mouseY;

        protected Render(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY) {
            super(screen);
            this.guiGraphics = guiGraphics;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        public GuiGraphics getGuiGraphics() {
            return guiGraphics;
        }

        public int getMouseX() {
            return mouseX;
        }

        public int getMouseY() {
            return mouseY;
        }

        public static class Post extends Render {
            public Post(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY) {
                super(screen, guiGraphics, mouseX, mouseY);
            }
        }
    }

    public abstract static class MouseButtonPressed extends ScreenEvent {
        private final double mouseX;
        private final double mouseY;
        private final int button;

        protected MouseButtonPressed(Screen screen, double mouseX, double mouseY, int button) {
            super(screen);
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.button = button;
        }

        public double getMouseX() {
            return mouseX;
        }

        public double getMouseY() {
            return mouseY;
        }

        public int getButton() {
            return button;
        }

        public static class Pre extends MouseButtonPressed implements ICancellableEvent {
            public Pre(Screen screen, double mouseX, double mouseY, int button) {
                super(screen, mouseX, mouseY, button);
            }
        }
    }

    /** A key went down or up while the screen was open. */
    public abstract static class KeyInput extends ScreenEvent {
        private final int keyCode;
        private final int scanCode;
        private final int modifiers;

        protected KeyInput(Screen screen, int keyCode, int scanCode, int modifiers) {
            super(screen);
            this.keyCode = keyCode;
            this.scanCode = scanCode;
            this.modifiers = modifiers;
        }

        public int getKeyCode() {
            return keyCode;
        }

        public int getScanCode() {
            return scanCode;
        }

        public int getModifiers() {
            return modifiers;
        }
    }

    public abstract static class KeyPressed extends KeyInput {
        protected KeyPressed(Screen screen, int keyCode, int scanCode, int modifiers) {
            super(screen, keyCode, scanCode, modifiers);
        }

        public static class Pre extends KeyPressed implements ICancellableEvent {
            /**
             * This two-argument constructor exists only in this stub and fixes the scan code and
             * the modifiers at 0; NeoForge's Pre constructor takes all four values.
             */
            public Pre(Screen screen, int keyCode) {
                this(screen, keyCode, 0, 0);
            }

            public Pre(Screen screen, int keyCode, int scanCode, int modifiers) {
                super(screen, keyCode, scanCode, modifiers);
            }
        }
    }

    public abstract static class KeyReleased extends KeyInput {
        protected KeyReleased(Screen screen, int keyCode, int scanCode, int modifiers) {
            super(screen, keyCode, scanCode, modifiers);
        }

        public static class Pre extends KeyReleased implements ICancellableEvent {
            public Pre(Screen screen, int keyCode, int scanCode, int modifiers) {
                super(screen, keyCode, scanCode, modifiers);
            }
        }
    }
}
