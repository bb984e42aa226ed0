// Stand-in for Minecraft 1.21.1 (com.mojang.blaze3d.pipeline.RenderTarget): a frame buffer of a size (nothing drawn).
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
