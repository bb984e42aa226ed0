// Stand-in for Minecraft 1.21.1 (net.minecraft.client.renderer.texture.atlas.SpriteSource): an atlas source that adds sprites to an atlas as it is stitched.
package net.minecraft.client.renderer.texture.atlas;

import java.util.function.Function;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public interface SpriteSource {
    FileToIdConverter TEXTURE_ID_CONVERTER = new FileToIdConverter("textures", ".png");

    void run(ResourceManager resourceManager, Output output);

    SpriteSourceType type();

    /** Where a source puts its sprites. */
    interface Output {
        void add(ResourceLocation id, SpriteSupplier sprite);
    }

    /** Makes one sprite's contents when the atlas loads; discard frees what it holds when it is not used. */
    interface SpriteSupplier extends Function<SpriteResourceLoader, SpriteContents> {
        default void discard() {
        }
    }
}
