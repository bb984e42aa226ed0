// Stand-in for Minecraft 1.21.1 (net.minecraft.client.renderer.texture.atlas.sources.DirectoryLister): the atlas source "directory": every texture under textures/<source>/, each a sprite named <prefix><path below the folder>.
package net.minecraft.client.renderer.texture.atlas.sources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.server.packs.resources.ResourceManager;

public record DirectoryLister(String sourcePath, String idPrefix) implements SpriteSource {
    public static final MapCodec<DirectoryLister> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("source").forGetter(DirectoryLister::sourcePath),
            Codec.STRING.fieldOf("prefix").forGetter(DirectoryLister::idPrefix)).apply(i, DirectoryLister::new));
    public static final SpriteSourceType TYPE = new SpriteSourceType(CODEC);

    @Override
    public void run(ResourceManager resourceManager, Output output) {
        FileToIdConverter lister = new FileToIdConverter("textures/" + sourcePath, ".png");
        lister.listMatchingResources(resourceManager).forEach((file, resource) -> {
            var id = lister.fileToId(file).withPrefix(idPrefix);
            output.add(id, loader -> loader.loadSprite(id, resource));
        });
    }

    @Override
    public SpriteSourceType type() {
        return TYPE;
    }
}
