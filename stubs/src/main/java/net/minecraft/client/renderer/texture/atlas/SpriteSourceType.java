// Stand-in for Minecraft 1.21.1 (net.minecraft.client.renderer.texture.atlas.SpriteSourceType): a registered kind of atlas source and its codec.
package net.minecraft.client.renderer.texture.atlas;

import com.mojang.serialization.MapCodec;

public record SpriteSourceType(MapCodec<? extends SpriteSource> codec) {
}
