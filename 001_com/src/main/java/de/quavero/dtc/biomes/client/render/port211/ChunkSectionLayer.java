package de.quavero.dtc.biomes.client.render.port211;

import net.minecraft.client.renderer.RenderType;

/**
 * Chunk section layer names mapped onto the matching render types.
 */
public final class ChunkSectionLayer {
    public static final RenderType SOLID = RenderType.solid();
    /**
     * CUTOUT maps to the mipped cutout type.
     */
    public static final RenderType CUTOUT = RenderType.cutoutMipped();
    public static final RenderType TRANSLUCENT = RenderType.translucent();

    /**
     * Holds constants only and is never instantiated.
     */
    private ChunkSectionLayer() {
    }
}
