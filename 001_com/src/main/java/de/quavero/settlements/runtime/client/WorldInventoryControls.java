/*
 * Gives the player a rebindable key, TAB by default, that opens and closes the survival inventory,
 * but only while the mod "b7_survival" is not loaded. A key press made with no screen open is
 * recorded in shared static fields by the input handler and acted on at the start of the next
 * client tick. The tick handler then opens the inventory either through the server or as a local
 * InventoryScreen. While an inventory or creative inventory screen is showing, the same key closes
 * it, and the held flag ignores further presses until a matching release arrives. Logging out
 * clears all three fields.
 */
package de.quavero.settlements.runtime.client;

import com.mojang.blaze3d.platform.InputConstants;

import de.calsator.world.port211.client.KeyEvent;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "b7_settlements", value = Dist.CLIENT)
public final class WorldInventoryControls {
    private static final KeyMapping OPEN_INVENTORY = new KeyMapping(
            "key.b7_settlements.open_inventory", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_TAB, "key.category.b7_settlements.controls");
    /**
     * Set by queueInventory and cleared by openInventory; true means a press is waiting for the
     * next client tick.
     */
    private static boolean queued;
    /**
     * Key, scan code and modifiers of the waiting press, checked again against the mapping at tick
     * time because the binding could change in between.
     */
    private static KeyEvent queuedInput;
    /**
     * Becomes true on an accepted press or a close and stays true until a matching release, so one
     * physical press is acted on once.
     */
    private static boolean held;

    private WorldInventoryControls() {
    }

    /**
     * Every handler except reset checks this first, so the feature stands aside entirely when that
     * mod is present.
     */
    private static boolean enabled() {
        return !ModList.get().isLoaded("b7_survival");
    }

    /**
     * Reached only through ModBusEvents; when disabled the mapping is never registered, so it does
     * not appear in the controls list.
     */
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        if (enabled()) event.register(OPEN_INVENTORY);
    }

    /** Queues a fresh press of the inventory key while no screen is open. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void queueInventory(InputEvent.Key event) {
        if (!enabled()) return;
        if (event.getAction() == GLFW.GLFW_RELEASE
                && OPEN_INVENTORY.matches(event.getKey(), event.getScanCode())) {
            held = false;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Only GLFW_PRESS counts, not repeats; the screen is not opened here but on the next tick.
        if (event.getAction() == GLFW.GLFW_PRESS && !held
                && OPEN_INVENTORY.matches(event.getKey(), event.getScanCode())
                && ready(minecraft) && minecraft.screen == null) {
            queued = true;
            queuedInput = new KeyEvent(event.getKey(), event.getScanCode(), event.getModifiers());
            held = true;
        }
    }

    /**
     * openInventory dereferences gameMode and player after this check, so all of them must be
     * present, with a focused window and no loading overlay.
     */
    private static boolean ready(Minecraft minecraft) {
        return minecraft.isWindowActive()
                && minecraft.getOverlay() == null
                && minecraft.player != null
                && minecraft.level != null
                && minecraft.gameMode != null
                && minecraft.getConnection() != null;
    }

    /**
     * Opens the inventory on the client tick after a queued key press,
     * dropping the queue when disabled or when the window is not active.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void openInventory(ClientTickEvent.Pre event) {
        if (!enabled()) {
            queued = false;
            queuedInput = null;
            held = false;
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // A release may never reach us while the window is unfocused, so held is cleared here too;
        // otherwise the key could stay blocked after refocusing.
        if (!minecraft.isWindowActive()) {
            queued = false;
            queuedInput = null;
            held = false;
            return;
        }

        if (!queued) return;

        queued = false;
        KeyEvent queuedEvent = queuedInput;
        queuedInput = null;
        // Draining pending clicks keeps this press from being counted again later through
        // consumeClick.
        while (OPEN_INVENTORY.consumeClick()) {}
        // State may change between the input event and the tick, for example a screen opening, so
        // every condition is checked again.
        if (queuedEvent == null || !queuedEvent.matches(OPEN_INVENTORY)
                || !ready(minecraft) || minecraft.screen != null) {
            return;
        }

        consumeConflictingKeys(minecraft, queuedEvent);
        // When the server controls the inventory the client asks it to open one; otherwise it
        // tells the tutorial and shows a local InventoryScreen.
        if (minecraft.gameMode.isServerControlledInventory()) {
            minecraft.player.sendOpenInventory();
        } else {
            minecraft.getTutorial().onOpenInventory();
            minecraft.setScreen(new InventoryScreen(minecraft.player));
        }
    }

    private static void consumeConflictingKeys(Minecraft minecraft, KeyEvent queuedEvent) {
        // Drain and release the vanilla player list and inventory bindings
        // when they share the key, so they do not also react to this press.
        if (queuedEvent.matches(minecraft.options.keyPlayerList)) {
            while (minecraft.options.keyPlayerList.consumeClick()) {}
            minecraft.options.keyPlayerList.setDown(false);
        }
        if (queuedEvent.matches(minecraft.options.keyInventory)) {
            while (minecraft.options.keyInventory.consumeClick()) {}
            minecraft.options.keyInventory.setDown(false);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void closeInventory(ScreenEvent.KeyPressed.Pre event) {
        if (!enabled() || !OPEN_INVENTORY.matches(event.getKeyCode(), event.getScanCode())) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        Screen screen = event.getScreen();
        // Acts only on the screen currently shown, and only if it is the survival or creative
        // inventory.
        if (minecraft.screen != screen || minecraft.player == null
                || !(screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen)) {
            return;
        }

        // Unless the key is TAB, a focused text field keeps it for typing.
        if (event.getKeyCode() != GLFW.GLFW_KEY_TAB && editingText(screen)) return;
        consumeConflictingKeys(minecraft, new KeyEvent(
                event.getKeyCode(), event.getScanCode(), event.getModifiers()));
        // The event is cancelled even while held, so repeats of the opening press never reach the
        // screen.
        event.setCanceled(true);
        // If held is still true from the press that opened this screen, nothing closes; only a
        // fresh press after a release closes it.
        if (held) return;
        held = true;
        queued = false;
        queuedInput = null;
        while (OPEN_INVENTORY.consumeClick()) {}
        screen.onClose();
    }

    private static boolean editingText(Screen screen) {
        GuiEventListener focused = screen.getFocused();
        // Follows the chain of focused children, stopping at a self-focused container or after 32
        // steps.
        for (int depth = 0; focused != null && depth < 32; depth += 1) {
            if (focused instanceof EditBox || focused instanceof MultiLineEditBox) return true;
            if (!(focused instanceof ContainerEventHandler container)) return false;
            GuiEventListener next = container.getFocused();
            if (next == focused) return false;
            focused = next;
        }
        return false;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void releaseInventory(ScreenEvent.KeyReleased.Pre event) {
        // Releases that happen while a screen is open also clear held, so the next press can close
        // the screen.
        if (enabled() && OPEN_INVENTORY.matches(event.getKeyCode(), event.getScanCode())) {
            held = false;
        }
    }

    @SubscribeEvent
    public static void reset(ClientPlayerNetworkEvent.LoggingOut event) {
        queued = false;
        queuedInput = null;
        held = false;
    }

    @EventBusSubscriber(modid = "b7_settlements", value = Dist.CLIENT,
            bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBusEvents {
        private ModBusEvents() {
        }

        @SubscribeEvent
        public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
            WorldInventoryControls.registerKeyMappings(event);
        }
    }
}
