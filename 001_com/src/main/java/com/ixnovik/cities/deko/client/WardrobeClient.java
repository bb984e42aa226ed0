/*
 * Connects the wardrobe to the client. init adds two mod-bus listeners. One binds
 * OldWardrobeRenderer to the wardrobe block entity type. The other asks for every part model named
 * in WardrobeMotion.MODELS to be loaded as a standalone model. The renderer then fetches those
 * baked models by name through model.
 */
package com.ixnovik.cities.deko.client;

import com.ixnovik.cities.deko.DekoWardrobe;
import com.ixnovik.cities.deko.block.WardrobeMotion;

import de.calsator.world.port211.client.StandaloneModels;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;

import org.jspecify.annotations.Nullable;

/** The wardrobe's client wiring: the block-entity renderer and the standalone
 * part models. */
public final class WardrobeClient {
    /**
     * Maps each part model name to its model location. The map is filled once, in the static block
     * below, and is shared by registration and lookup.
     */
    private static final Map<String, ModelResourceLocation> KEYS = new HashMap<>();

    static {
        for (String model : WardrobeMotion.MODELS) KEYS.put(model, StandaloneModels.key(model));
    }

    private WardrobeClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener(WardrobeClient::renderers);
        modBus.addListener(WardrobeClient::models);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The raw cast lets the wardrobe's block entity type be paired with a renderer typed on
        // OldWardrobeBlockEntity.
        event.registerBlockEntityRenderer((BlockEntityType) DekoWardrobe.BLOCK_ENTITY.get(), OldWardrobeRenderer::new);
    }

    private static void models(ModelEvent.RegisterAdditional event) {
        StandaloneModels.register(event, KEYS.values());
    }

    static @Nullable BakedModel model(String name) {
        // May return null. The renderer skips any part whose model comes back null.
        return StandaloneModels.get(KEYS.get(name));
    }
}
