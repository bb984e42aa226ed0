/*
 * Client-side wiring for the settlements runtime: the nested ModBusEvents forwards registration
 * events for the key binding, menu screens, payload handlers and HUD layers to the outer static
 * methods, while the annotated methods handle game-bus events. A loot-search key press is recorded
 * by queueLootSearch and sent as a single request on the next ClientTickEvent.Pre by
 * dispatchLootSearch; inside a server container screen the same key closes the screen instead.
 * Static flags carry this state between the handlers and are cleared on logout. The class also
 * shifts DayClock and Jade HUD layers with paired push/pop calls, draws new-world generation
 * progress, and, when a system property is set, stops the client once the boot menu has stayed up.
 */
package de.quavero.settlements.runtime.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import de.calsator.world.port211.Port211;
import de.ixvenia.dtccore.client.GroundPackageControls;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.network.LootSearchRequestPayload;
import de.quavero.settlements.runtime.network.PoiTierHudPayload;
import de.quavero.settlements.runtime.network.RadarSnapshotPayload;
import de.quavero.settlements.runtime.network.TraderHatchReplyPayload;
import de.quavero.settlements.runtime.registry.RuntimeMenus;
import de.quavero.settlements.runtime.worldgen.terrain.NewWorldLoadingStatus;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "b7_settlements", value = Dist.CLIENT)
public final class RuntimeClientRegistration {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read with Boolean.getBoolean, so only the value "true" turns on the boot-menu exit.
     */
    private static final String BOOT_SMOKE_EXIT_PROPERTY = "dtc.bootSmoke.exitAfterMenu";
    /**
     * Counted consecutively: an overlay or a different screen resets the count.
     */
    private static final int BOOT_SMOKE_STABLE_MENU_FRAMES = 120;
    private static final String DAY_CLOCK_NAMESPACE = "b7_zombies";
    private static final String DAY_CLOCK_PATH = "day_clock";
    /**
     * GUI x where the DayClock layer's center ends up after dayClockTranslation.
     */
    private static final int DAY_CLOCK_LEFT_CENTER = 48;
    private static final String CONTROL_CATEGORY = "key.category.b7_settlements.controls";
    /**
     * Defaults to E, which is also the vanilla inventory key, so the handlers below drain
     * inventory clicks that come from the same press.
     */
    private static final KeyMapping SEARCH_LOOT = new KeyMapping(
            "key.b7_settlements.search_loot",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_E,
            CONTROL_CATEGORY
    );

    /**
     * Counts pushPose calls made in the Pre handler that still wait for their popPose in the Post
     * handler.
     */
    private static int translatedDayClockLayers;
    private static int translatedJadeLayers;
    /**
     * Makes the "rendered" log line appear only once while the property is on.
     */
    private static boolean bootMenuRendered;
    private static int bootMenuStableFrames;
    /**
     * Set on a key press and consumed on the next tick Pre, together with queuedSearchInput.
     */
    private static boolean lootSearchQueued;
    private static InputEvent.Key queuedSearchInput;
    /**
     * True when the inventory binding matches the queued key, so dispatch also drains inventory
     * clicks.
     */
    private static boolean suppressConflictingInventoryClick;
    /**
     * Held-key guard: set after a search or screen close and cleared on a release or when a tick
     * sees the key up, so holding the key never triggers a second action.
     */
    private static boolean lootCloseHeld;

    private RuntimeClientRegistration() {
    }

    /**
     * Called only through ModBusEvents.
     */
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(SEARCH_LOOT);
    }

    /**
     * Queues a loot search for the next client tick when the search key is pressed
     * in-world with no screen open. Releasing the key clears the held guard.
     */
    @SubscribeEvent
    public static void queueLootSearch(InputEvent.Key event) {
        Minecraft minecraft = Minecraft.getInstance();
        // The release is checked before the press conditions, so the guard clears even when a
        // screen is open.
        if (event.getAction() == InputConstants.RELEASE
                && SEARCH_LOOT.matches(event.getKey(), event.getScanCode())) {
            lootCloseHeld = false;
        }
        if (event.getAction() == InputConstants.PRESS
                && minecraft.screen == null
                && minecraft.isWindowActive()
                && !lootCloseHeld
                && minecraft.player != null
                && minecraft.getConnection() != null
                && SEARCH_LOOT.matches(event.getKey(), event.getScanCode())) {
            GroundPackageControls.KeyInput input = new GroundPackageControls.KeyInput(
                    event.getKey(), event.getScanCode(), event.getModifiers());
            // When ground-package controls claim the key, nothing is queued, but the guard is
            // still set so this held press cannot queue a search later.
            if (GroundPackageControls.blocksKeyboardDispatch(input)) {
                lootSearchQueued = false;
                queuedSearchInput = null;
                lootCloseHeld = true;
                suppressConflictingInventoryClick = false;
                return;
            }
            lootSearchQueued = true;
            // The event is kept so dispatch can check its key again against the binding at tick
            // time.
            queuedSearchInput = event;
            lootCloseHeld = true;
            // If the inventory key shares this binding, its click for this press is drained on dispatch.
            suppressConflictingInventoryClick =
                    minecraft.options.keyInventory.matches(event.getKey(), event.getScanCode());
        }
    }

    /**
     * Highest priority lets this handler drain the clicks before other tick listeners can read
     * them.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void dispatchLootSearch(ClientTickEvent.Pre event) {
        // Clears the guard whenever the key is physically up, even if no release event reached the
        // key handlers.
        if (!SEARCH_LOOT.isDown()) {
            lootCloseHeld = false;
        }
        if (!lootSearchQueued) {
            return;
        }
        // The queue is cleared before the checks, so a rejected request is dropped rather than
        // retried on a later tick.
        lootSearchQueued = false;
        InputEvent.Key queued = queuedSearchInput;
        queuedSearchInput = null;
        Minecraft minecraft = Minecraft.getInstance();
        while (SEARCH_LOOT.consumeClick()) {
            // Drain pending clicks so one press sends one request.
        }
        if (suppressConflictingInventoryClick) {
            while (minecraft.options.keyInventory.consumeClick()) {
                // Keep the shared press from also opening the inventory.
            }
        }
        suppressConflictingInventoryClick = false;
        GroundPackageControls.KeyInput queuedInput = queued == null ? null : new GroundPackageControls.KeyInput(
                queued.getKey(), queued.getScanCode(), queued.getModifiers());
        // Rechecked because things may change between the press and the tick: the binding may be
        // remapped, ground controls may claim the key, a screen may open, or the world or
        // connection may be gone.
        if (queued == null || !SEARCH_LOOT.matches(queued.getKey(), queued.getScanCode())
                || GroundPackageControls.blocksKeyboardDispatch(queuedInput)
                || !minecraft.isWindowActive() || minecraft.screen != null
                || minecraft.player == null || minecraft.level == null
                || minecraft.getConnection() == null) {
            return;
        }
        ImmersiveLootClientBridge.anticipateCurrentTarget();
        PacketDistributor.sendToServer(LootSearchRequestPayload.INSTANCE);
    }

    /**
     * Called only through ModBusEvents; maps each runtime menu type to its screen constructor.
     */
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(
                RuntimeMenus.WITHDRAWAL_LOOT.get(),
                WithdrawalLootScreen::new
        );
        event.register(
                RuntimeMenus.TRADER.get(),
                TraderScreen::new
        );
        event.register(
                RuntimeMenus.VENDING.get(),
                VendingScreen::new
        );
    }

    /**
     * Handles keys inside open screens. Tab is consumed by the loot, trader and vending
     * screens (trader and vending still receive it). The search key closes the current
     * server container screen unless it is the player inventory, a character screen, or
     * a text field has focus.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void closeLootScreen(ScreenEvent.KeyPressed.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        Screen screen = event.getScreen();
        LocalPlayer player = minecraft.player;
        // Events for a screen that is not the current one, or with no player, pass through
        // untouched.
        if (minecraft.screen != screen || player == null) {
            return;
        }
        if (event.getKeyCode() == InputConstants.KEY_TAB
                && (screen instanceof WithdrawalLootScreen
                || screen instanceof TraderScreen
                || screen instanceof VendingScreen)) {
            // Canceling the Pre event stops the screen's own key handling, so the trader and
            // vending screens get keyPressed called directly; the loot screen simply never sees
            // Tab.
            if (screen instanceof TraderScreen || screen instanceof VendingScreen) {
                screen.keyPressed(event.getKeyCode(), event.getScanCode(), event.getModifiers());
            }
            event.setCanceled(true);
            return;
        }
        if (!SEARCH_LOOT.matches(event.getKeyCode(), event.getScanCode())) {
            return;
        }
        // The DTC character screen handles the key itself; only drain a shared inventory click.
        if (screen.getClass().getName().equals("com.ixnovik.survival.client.DtcCharacterScreen")) {
            if (minecraft.options.keyInventory.matches(event.getKeyCode(), event.getScanCode())) {
                while (minecraft.options.keyInventory.consumeClick()) {
                }
            }
            event.setCanceled(true);
            return;
        }
        // Only a container screen showing the player's open server menu is closed; the player's
        // own survival or creative inventory and the character menu, matched by class name, are
        // left alone.
        if (!(screen instanceof AbstractContainerScreen<?> container)
                || container.getMenu() != player.containerMenu
                || player.containerMenu == player.inventoryMenu
                || screen instanceof InventoryScreen
                || screen instanceof CreativeModeInventoryScreen
                || player.containerMenu.getClass().getName().equals("com.ixnovik.survival.menu.DTCCharacterMenu")) {
            return;
        }
        // Let a focused text field receive the key instead of closing the screen.
        GuiEventListener focusedControl = screen.getFocused();
        // Follows nested focus up to 32 levels, stopping at null, at a non-container, or at a
        // container that reports itself as focused; the cap ends longer focus cycles.
        for (int depth = 0; focusedControl != null && depth < 32; depth++) {
            if (focusedControl instanceof EditBox || focusedControl instanceof MultiLineEditBox) {
                return;
            }
            if (!(focusedControl instanceof ContainerEventHandler composite)) {
                break;
            }
            GuiEventListener next = composite.getFocused();
            if (next == focusedControl) {
                break;
            }
            focusedControl = next;
        }
        if (lootCloseHeld) {
            // Swallow repeats until the key is released.
            event.setCanceled(true);
            return;
        }
        // The guard is set before closing, so when the screen is gone queueLootSearch refuses the
        // still-held key and the close is not followed by a search.
        lootCloseHeld = true;
        lootSearchQueued = false;
        queuedSearchInput = null;
        suppressConflictingInventoryClick = false;
        while (SEARCH_LOOT.consumeClick()) {
            // Drop pending search clicks.
        }
        while (minecraft.options.keyInventory.consumeClick()) {
            // Drop pending inventory clicks so the closed screen doesn't reopen.
        }
        screen.onClose();
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void releaseLootInteraction(ScreenEvent.KeyReleased.Pre event) {
        // Clears the guard on release inside a screen, so the next press can close or search
        // again.
        if (SEARCH_LOOT.matches(event.getKeyCode(), event.getScanCode())) {
            lootCloseHeld = false;
        }
    }

    /**
     * Called only through ModBusEvents at client setup: the mission bridge is registered first,
     * then each payload TYPE is routed to the static handler of its client state class.
     */
    public static void registerPayloadHandlers(FMLClientSetupEvent event) {
        ClientRadarState.registerMissionBridge();
        Port211.registerClient(
                RadarSnapshotPayload.TYPE,
                ClientRadarState::handle
        );
        Port211.registerClient(
                PoiTierHudPayload.TYPE,
                ClientPoiTierHudState::handle
        );
        Port211.registerClient(
                TraderHatchReplyPayload.TYPE,
                ClientTraderHatchReplyState::handle
        );
    }

    /**
     * Each registerAboveAll call places its layer above those registered before it, so the hatch
     * reply draws over the POI skulls, which draw over the radar; deltaTracker is unused.
     */
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(
                DtcSettlements.id("trader_radar"),
                (graphics, deltaTracker) -> ClientRadarState.render(graphics)
        );
        event.registerAboveAll(
                DtcSettlements.id("poi_tier_skulls"),
                (graphics, deltaTracker) -> ClientPoiTierHudState.render(graphics)
        );
        event.registerAboveAll(
                DtcSettlements.id("trader_hatch_reply"),
                (graphics, deltaTracker) -> TraderHatchReplyRenderer.render(graphics)
        );
    }

    /**
     * Moves the DayClock layer to a fixed left position and shifts and scales Jade's
     * layers down and to the right, clear of the radar HUD.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void offsetCompatibleHudBefore(RenderGuiLayerEvent.Pre event) {
        // Running at LOWEST means no later listener can cancel the layer after the push; since the
        // matching pop is in the Post handler, a push for a layer whose Post never fired would
        // stay on the pose stack.
        if (isDayClock(event)) {
            event.getGuiGraphics().pose().pushPose();
            // Example: guiWidth 320 gives 48 - 160 = -112, moving a layer centered at x 160 to x
            // 48.
            event.getGuiGraphics().pose().translate(dayClockTranslation(event.getGuiGraphics().guiWidth()), 0.0F, 0.0F);
            translatedDayClockLayers++;
            return;
        }
        // Jade layers are shifted only while a player exists; otherwise nothing is pushed and the
        // counter is unchanged.
        if (Minecraft.getInstance().player == null
                || !event.getName().getNamespace().equals("jade")) {
            return;
        }
        event.getGuiGraphics().pose().pushPose();
        // Example: guiWidth 320 shifts right by 48 and down by 30 plus the POI HUD's extra offset;
        // the 0.7 scale then shrinks the layer's own coordinates from that shifted origin.
        event.getGuiGraphics().pose().translate(
                jadeHorizontalTranslation(event.getGuiGraphics().guiWidth()),
                30 + ClientPoiTierHudState.jadeExtraOffset(),
                0.0F
        );
        event.getGuiGraphics().pose().scale(0.7F, 0.7F, 1.0F);
        translatedJadeLayers++;
    }

    /** Pop only the layers that were actually shifted. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void restoreCompatibleHudAfter(RenderGuiLayerEvent.Post event) {
        // The counters make each pop match an earlier push, and DayClock is checked first in the
        // same order as Pre.
        if (translatedDayClockLayers > 0 && isDayClock(event)) {
            event.getGuiGraphics().pose().popPose();
            translatedDayClockLayers--;
            return;
        }
        if (translatedJadeLayers <= 0 || !event.getName().getNamespace().equals("jade")) {
            return;
        }
        event.getGuiGraphics().pose().popPose();
        translatedJadeLayers--;
    }

    /** Moves the DayClock's screen-centered layer so its center sits at a fixed x. */
    static int dayClockTranslation(int guiWidth) {
        // Assumes the layer is centered on the screen; the result is negative whenever guiWidth /
        // 2 is more than 48.
        return DAY_CLOCK_LEFT_CENTER - guiWidth / 2;
    }

    /** Shifts Jade to the right by 15% of the GUI width. */
    static float jadeHorizontalTranslation(int guiWidth) {
        // Example: guiWidth 320 gives 320 * 0.3 / 2 = 48.
        return guiWidth * 0.3F / 2.0F;
    }

    private static boolean isDayClock(RenderGuiLayerEvent event) {
        return event.getName().getNamespace().equals(DAY_CLOCK_NAMESPACE)
                && event.getName().getPath().equals(DAY_CLOCK_PATH);
    }

    @SubscribeEvent
    public static void clearRadarOnLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears HUD state and every input flag so nothing carries over into the next connection.
        ClientRadarState.reset();
        ClientPoiTierHudState.reset();
        ClientTraderHatchReplyState.reset();
        lootSearchQueued = false;
        queuedSearchInput = null;
        suppressConflictingInventoryClick = false;
        lootCloseHeld = false;
    }

    /** Starts the new-world trace when the create button of the world creation screen is clicked. */
    @SubscribeEvent
    public static void beginNewWorldTimeline(ScreenEvent.MouseButtonPressed.Pre event) {
        // Only the left mouse button (0) counts.
        if (event.getButton() != 0) {
            return;
        }
        if (!(event.getScreen() instanceof CreateWorldScreen)) {
            return;
        }
        // The create button is found by comparing widget labels to the same translation key, so
        // the match holds in any language; the button must also be active, visible and under the
        // cursor.
        String createLabel = Component.translatable("selectWorld.create").getString();
        boolean creationAccepted = event.getScreen().children().stream()
                .filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast)
                .anyMatch(widget -> widget.active
                        && widget.visible
                        && widget.isMouseOver(event.getMouseX(), event.getMouseY())
                        && widget.getMessage().getString().equals(createLabel));
        if (creationAccepted) {
            NewWorldCreationClientTrace.begin();
        }
    }

    /** Draws the world-generation progress line with a spinner, progress bar and elapsed time. */
    @SubscribeEvent
    public static void renderNewWorldProgress(ScreenEvent.Render.Post event) {
        if (!NewWorldCreationClientTrace.active()) {
            return;
        }
        NewWorldLoadingStatus.Snapshot status = NewWorldLoadingStatus.snapshot();
        if (!status.active() || status.phase() == NewWorldLoadingStatus.Phase.IDLE) {
            return;
        }
        // A start time of 0 means no start was recorded and gives 0 ms; Math.max keeps the result
        // from going negative.
        long elapsedMillis = status.sessionStartedNanos() == 0L
                ? 0L
                : Math.max(0L, (System.nanoTime() - status.sessionStartedNanos()) / 1_000_000L);
        // The spinner frame changes every 160 ms and repeats every four frames; e.g. 500 ms gives
        // 500 / 160 = 3, the "\\" frame.
        String spinner = new String[]{"|", "/", "-", "\\"}[(int) ((elapsedMillis / 160L) % 4L)];
        Component text = Component.literal(spinner + "  " + status.detail()
                + "  " + status.percent() + "%  " + elapsedMillis / 1_000L + "s");
        int x = (event.getGuiGraphics().guiWidth() - Minecraft.getInstance().font.width(text)) / 2;
        // Sits 28 units above the bottom, but never above y 8.
        int y = Math.max(8, event.getGuiGraphics().guiHeight() - 28);
        event.getGuiGraphics().fill(x - 8, y - 5, x + Minecraft.getInstance().font.width(text) + 8, y + 14, 0xB010151B);
        // progressWidth equals the background width (text width plus 8 on each side); e.g. a
        // 184-wide text gives 200, and 45% fills a 90-wide top bar, never less than 1.
        int progressWidth = Minecraft.getInstance().font.width(text) + 16;
        event.getGuiGraphics().fill(x - 8, y - 5, x - 8 + Math.max(1, progressWidth * status.percent() / 100), y - 3, 0xFFF07824);
        // The bottom sweep bounces back and forth: with progressWidth 200, sweepWidth is min(28,
        // 40) = 28 and travel is 172; one step is 12 ms, and a raw value of 200 folds back to 344
        // - 200 = 144.
        int sweepWidth = Math.max(8, Math.min(28, progressWidth / 5));
        int travel = Math.max(1, progressWidth - sweepWidth);
        int sweep = (int) ((elapsedMillis / 12L) % (travel * 2L));
        if (sweep > travel) {
            sweep = travel * 2 - sweep;
        }
        event.getGuiGraphics().fill(x - 8 + sweep, y + 12, x - 8 + sweep + sweepWidth, y + 14, 0xFFF6A24E);
        event.getGuiGraphics().drawString(Minecraft.getInstance().font, text, x, y, 0xFFF4F1EA, true);
    }

    @SubscribeEvent
    public static void reportRenderedBootMenu(RenderFrameEvent.Post event) {
        // With the property off the state resets and nothing else happens.
        if (!Boolean.getBoolean(BOOT_SMOKE_EXIT_PROPERTY)) {
            bootMenuRendered = false;
            bootMenuStableFrames = 0;
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // While an overlay is shown the count restarts, so only consecutive menu frames count.
        if (minecraft.getOverlay() != null) {
            bootMenuStableFrames = 0;
            return;
        }
        String bootMenu = minecraft.screen instanceof TitleScreen ? "title"
                : minecraft.screen instanceof AccessibilityOnboardingScreen ? "accessibility_onboarding"
                : null;
        if (bootMenu == null) {
            bootMenuStableFrames = 0;
            return;
        }
        if (!bootMenuRendered) {
            bootMenuRendered = true;
            LOGGER.info("DTC client boot menu rendered: screen={}", bootMenu);
        }
        // Stop the client once the boot menu has stayed up for a fixed number of frames.
        bootMenuStableFrames++;
        // The == test makes stop run once, even if frames keep arriving afterwards.
        if (bootMenuStableFrames == BOOT_SMOKE_STABLE_MENU_FRAMES) {
            LOGGER.info("DTC client boot menu stable: frames={}", bootMenuStableFrames);
            minecraft.stop();
        }
    }

    /** Completes the new-world trace when possible and ticks the trader hatch reply state. */
    @SubscribeEvent
    public static void completeNewWorldTimeline(ClientTickEvent.Post event) {
        // Runs at the end of every client tick, whether or not a trace is active.
        NewWorldCreationClientTrace.completeIfControllable();
        ClientTraderHatchReplyState.tick();
    }

    /** Any return to a world-selection flow ends the current creation attempt. */
    @SubscribeEvent
    public static void cancelFailedNewWorldTimeline(ScreenEvent.Opening event) {
        if (!NewWorldCreationClientTrace.active()) {
            return;
        }
        // CreateWorldScreen is included, so reopening it during an active trace also cancels the
        // trace.
        if (event.getNewScreen() instanceof TitleScreen
                || event.getNewScreen() instanceof SelectWorldScreen
                || event.getNewScreen() instanceof CreateWorldScreen) {
            NewWorldCreationClientTrace.cancel();
        }
    }

    @EventBusSubscriber(modid = "b7_settlements", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBusEvents {
        private ModBusEvents() {
        }

        @SubscribeEvent
        public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
            RuntimeClientRegistration.registerKeyMappings(event);
        }

        @SubscribeEvent
        public static void registerScreens(RegisterMenuScreensEvent event) {
            RuntimeClientRegistration.registerScreens(event);
        }

        @SubscribeEvent
        public static void registerPayloadHandlers(FMLClientSetupEvent event) {
            RuntimeClientRegistration.registerPayloadHandlers(event);
        }

        @SubscribeEvent
        public static void registerGuiLayers(RegisterGuiLayersEvent event) {
            RuntimeClientRegistration.registerGuiLayers(event);
        }
    }
}
