// Stand-in for Minecraft 1.21.1 (net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader): reads a sprite from a texture resource.
package net.minecraft.client.renderer.texture.atlas;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

public interface SpriteResourceLoader {
    SpriteContents loadSprite(ResourceLocation id, Resource resource);
}
