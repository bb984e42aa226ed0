// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent): mod-bus event registering atlas source types by id.
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;
import java.util.Map;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterSpriteSourceTypesEvent extends Event implements IModBusEvent {
    private final Map<ResourceLocation, SpriteSourceType> types;

    public RegisterSpriteSourceTypesEvent(Map<ResourceLocation, SpriteSourceType> types) {
        this.types = types;
    }

    /** Registers the codec under the id; an id can be registered once. */
    public SpriteSourceType register(ResourceLocation id, MapCodec<? extends SpriteSource> codec) {
        if (types.containsKey(id)) throw new IllegalStateException("Duplicate sprite source type " + id);
        SpriteSourceType type = new SpriteSourceType(codec);
        types.put(id, type);
        return type;
    }
}
