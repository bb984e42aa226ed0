// Stand-in for Minecraft 1.21.1 (net.minecraft.client.resources.metadata.animation.AnimationMetadataSection): the "animation" section of a texture's .mcmeta.
package net.minecraft.client.resources.metadata.animation;

import com.google.gson.JsonObject;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

public record AnimationMetadataSection(int defaultFrameTime) {
    public static final MetadataSectionSerializer<AnimationMetadataSection> SERIALIZER = new MetadataSectionSerializer<>() {
        @Override
        public String getMetadataSectionName() {
            return "animation";
        }

        @Override
        public AnimationMetadataSection fromJson(JsonObject json) {
            // Reads frametime alone, unchecked, whereas Minecraft also reads frames, size and
            // interpolate.
            return new AnimationMetadataSection(json.has("frametime") ? json.get("frametime").getAsInt() : 1);
        }
    };
}
