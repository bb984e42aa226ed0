/*
 * Client-side setup for the leisure content. init adds mod-bus listeners for entity and
 * block-entity renderers and for the sit key, and installs the English picture pack behind a
 * LinkageError guard. It then adds game-bus listeners so that SitKeyHandler receives key, mouse
 * and tick events. Finally it sets RiderInput.clientInput, which turns the local player's movement
 * flags and sprint key into an Input and returns null for every other entity.
 */
package com.ixnovik.cities.leisure.client;

import com.ixnovik.cities.leisure.LeisureBlockEntities;
import com.ixnovik.cities.leisure.LeisureEntities;
import com.ixnovik.cities.leisure.client.render.GrillRenderer;
import com.ixnovik.cities.leisure.client.render.RideEntityRenderer;
import com.ixnovik.cities.leisure.ride.RiderInput;
import com.mojang.blaze3d.platform.InputConstants;

import de.calsator.world.port211.Input;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;
import org.slf4j.LoggerFactory;

/**
 * Client-seitige Einstiegspunkte der Freizeit-Welt: Renderer, Tasten und die Sicht des
 * Clients auf {@link RiderInput}.
 */
public final class DtcLeisureClient {

    public static final String CATEGORY = "key.category.b7_cities.leisure";

    /** Sitztaste, standardmäßig E; wählbar wie alle Tasten. */
    public static final KeyMapping SIT_KEY = new KeyMapping("key.b7_cities.sit",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_E, CATEGORY);

    private DtcLeisureClient() {
    }

    public static void init(IEventBus bus) {
        bus.addListener(DtcLeisureClient::registerRenderers);
        bus.addListener(DtcLeisureClient::registerKeys);
        // Fehlt eine benötigte Klasse, bleibt es bei den deutschen Bildern.
        try {
            // A LinkageError while setting up the language pack is only logged, and the remaining
            // setup below still runs.
            DtcLanguageArt.init(bus);
        } catch (LinkageError e) {
            LoggerFactory.getLogger("b7_cities/language_art").warn(
                    "English pictures disabled: {}", e.toString());
        }
        // Eingaben und Takte kommen über den Spiel-Bus.
        NeoForge.EVENT_BUS.addListener(SitKeyHandler::onKey);
        NeoForge.EVENT_BUS.addListener(SitKeyHandler::onMouse);
        // The tick hook runs at highest priority on the Pre phase, so leftover clicks are
        // discarded early in the tick, before other listeners can act on them.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SitKeyHandler::onClientTick);
        // Eingaben des lokalen Spielers für gerittene Fahrgeschäfte.
        RiderInput.clientInput = entity -> {
            LocalPlayer player = Minecraft.getInstance().player;
            // Only the local player's own input is available on this client, so any other entity
            // gets null.
            if (player == null || entity != player) {
                return null;
            }
            // Movement, jump and sneak come from the player's input state, while sprint is read
            // from the sprint key binding.
            return new Input(player.input.up, player.input.down, player.input.left, player.input.right,
                    player.input.jumping, player.input.shiftKeyDown,
                    Minecraft.getInstance().options.keySprint.isDown());
        };
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Unsichtbare Hilfsentitäten.
        event.registerEntityRenderer(LeisureEntities.SEAT.get(), NoopRenderer::new);
        event.registerEntityRenderer(LeisureEntities.SLIDE_RIDE.get(), NoopRenderer::new);
        event.registerEntityRenderer(LeisureEntities.SWING.get(), RideEntityRenderer::new);
        event.registerEntityRenderer(LeisureEntities.SEESAW.get(), RideEntityRenderer::new);
        event.registerEntityRenderer(LeisureEntities.CAROUSEL.get(), RideEntityRenderer::new);
        event.registerEntityRenderer(LeisureEntities.SPRING_RIDER.get(), RideEntityRenderer::new);
        event.registerBlockEntityRenderer(LeisureBlockEntities.GRILL.get(), GrillRenderer::new);
    }

    private static void registerKeys(RegisterKeyMappingsEvent event) {
        // The mapping must be registered here before the sit handlers can match key events against
        // it.
        event.register(SIT_KEY);
    }
}
