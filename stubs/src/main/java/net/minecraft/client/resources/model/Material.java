// Stand-in for Minecraft 1.21.1 (net.minecraft.client.resources.model.Material): a texture in a given atlas.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public record Material(ResourceLocation atlasLocation, ResourceLocation texture) {
}
