// Stand-in for Minecraft 1.21.1 (net.minecraft.client.renderer.texture.SpriteContents): a sprite's name and pixel size.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class SpriteContents {
    private final ResourceLocation name;
    private final int width;
    private final int height;

    public SpriteContents(ResourceLocation name, net.minecraft.client.resources.metadata.animation.FrameSize size,
            com.mojang.blaze3d.platform.NativeImage image, net.minecraft.server.packs.resources.ResourceMetadata metadata) {
        this(name, size.width(), size.height());
    }

    public SpriteContents(ResourceLocation name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    /** The frame indices the sprite shows (a single frame: the stand-in keeps no animations). */
    public java.util.stream.IntStream getUniqueFrames() {
        return java.util.stream.IntStream.of(0);
    }

    public ResourceLocation name() {
        return name;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }
}
