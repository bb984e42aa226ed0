package de.quavero.dtc.biomes.client.render.port211;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Model materials in the newer shape: a baked material is its atlas sprite plus whether it is forced translucent. */
public final class Material {
    private Material() {
    }

    public record Baked(TextureAtlasSprite sprite, boolean forceTranslucent) {
    }
}
