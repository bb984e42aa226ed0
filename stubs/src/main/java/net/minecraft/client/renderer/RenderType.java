// Stand-in for Minecraft 1.21.1 (net.minecraft.client.renderer.RenderType): a named way of drawing, here only its name and texture.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public record RenderType(String name, ResourceLocation texture) {
    private static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    private static final RenderType SOLID = new RenderType("solid", BLOCK_ATLAS);
    private static final RenderType CUTOUT_MIPPED = new RenderType("cutout_mipped", BLOCK_ATLAS);
    private static final RenderType CUTOUT = new RenderType("cutout", BLOCK_ATLAS);
    private static final RenderType TRANSLUCENT = new RenderType("translucent", BLOCK_ATLAS);

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutoutMipped() {
        return CUTOUT_MIPPED;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    /**
     * Builds a new record on each call: equal for one texture, but not the same object as the
     * game's cached one.
     */
    public static RenderType entityCutout(ResourceLocation texture) {
        return new RenderType("entity_cutout", texture);
    }
}
