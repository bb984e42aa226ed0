// Stand-in for Minecraft 1.21.1 (net.minecraft.server.packs.resources.ResourceMetadata): the sections of a resource's .mcmeta file.
package net.minecraft.server.packs.resources;

import com.google.gson.JsonObject;
import java.util.Optional;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

public interface ResourceMetadata {
    ResourceMetadata EMPTY = new ResourceMetadata() {
        @Override
        public <T> Optional<T> getSection(MetadataSectionSerializer<T> serializer) {
            return Optional.empty();
        }
    };

    <T> Optional<T> getSection(MetadataSectionSerializer<T> serializer);

    /** The sections of a parsed .mcmeta object. */
    static ResourceMetadata of(JsonObject json) {
        return new ResourceMetadata() {
            @Override
            public <T> Optional<T> getSection(MetadataSectionSerializer<T> serializer) {
                String name = serializer.getMetadataSectionName();
                // A present section that isn't a JSON object gives empty here; Minecraft's
                // metadata parsing throws instead.
                return json.has(name) && json.get(name).isJsonObject()
                        ? Optional.of(serializer.fromJson(json.getAsJsonObject(name))) : Optional.empty();
            }
        };
    }
}
