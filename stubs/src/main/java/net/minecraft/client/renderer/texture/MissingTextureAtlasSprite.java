// Stand-in for Minecraft 1.21.1 (net.minecraft.client.renderer.texture.MissingTextureAtlasSprite): the id of the sprite drawn for missing textures.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public final class MissingTextureAtlasSprite {
    private static final ResourceLocation MISSING = ResourceLocation.withDefaultNamespace("missingno");

    private MissingTextureAtlasSprite() {
    }

    public static ResourceLocation getLocation() {
        return MISSING;
    }
}
