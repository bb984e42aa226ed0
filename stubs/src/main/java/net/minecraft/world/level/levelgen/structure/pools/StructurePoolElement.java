// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement): one weighted entry of a template pool.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public abstract class StructurePoolElement {
    static final String SINGLE = "minecraft:single_pool_element";
    /** {"element_type": type, ...its fields}; the stand-in knows the single-template element only. */
    public static final Codec<StructurePoolElement> CODEC = Codec.lazyInitialized(() -> Codec.STRING
            .validate(type -> SINGLE.equals(type) ? DataResult.success(type) : DataResult.error(() -> "Unknown pool element type " + type))
            .dispatch("element_type", StructurePoolElement::elementType, type -> SinglePoolElement.CODEC));

    private final StructureTemplatePool.Projection projection;

    protected StructurePoolElement(StructureTemplatePool.Projection projection) {
        this.projection = projection;
    }

    public StructureTemplatePool.Projection getProjection() {
        return projection;
    }

    abstract String elementType();
}
