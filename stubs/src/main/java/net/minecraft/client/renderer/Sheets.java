// Stand-in for Minecraft 1.21.1 (net.minecraft.client.renderer.Sheets): the render types items of the block atlas are drawn with.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public final class Sheets {
    private static final RenderType CUTOUT_BLOCK_SHEET = new RenderType("entity_cutout", ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png"));
    private static final RenderType TRANSLUCENT_ITEM_SHEET = new RenderType("item_entity_translucent_cull", ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png"));

    private Sheets() {
    }

    public static RenderType cutoutBlockSheet() {
        return CUTOUT_BLOCK_SHEET;
    }

    public static RenderType translucentItemSheet() {
        return TRANSLUCENT_ITEM_SHEET;
    }
}
