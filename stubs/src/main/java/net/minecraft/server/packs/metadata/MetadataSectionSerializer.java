// Stand-in for Minecraft 1.21.1 (net.minecraft.server.packs.metadata.MetadataSectionSerializer): reads one named section of a .mcmeta file.
package net.minecraft.server.packs.metadata;

import com.google.gson.JsonObject;

public interface MetadataSectionSerializer<T> {
    String getMetadataSectionName();

    T fromJson(JsonObject json);
}
