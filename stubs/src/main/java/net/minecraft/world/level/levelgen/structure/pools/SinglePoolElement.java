// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement): a pool element placing one structure template, named or direct.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Places one structure template, looked up by name through the template manager or held directly;
 * unlike Minecraft's class, it neither reads nor keeps an override_liquid_settings field.
 */
public class SinglePoolElement extends StructurePoolElement {
    /** "location" (a named template only), "processors" and "projection". */
    public static final MapCodec<SinglePoolElement> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            ResourceLocation.CODEC.<Either<ResourceLocation, StructureTemplate>>flatXmap(
                    location -> DataResult.success(Either.left(location)),
                    template -> template.left().map(DataResult::success)
                            .orElseGet(() -> DataResult.error(() -> "Can not serialize a runtime pool element")))
                    .fieldOf("location").forGetter(element -> element.template),
            StructureProcessorType.LIST_CODEC.fieldOf("processors").forGetter(element -> element.processors),
            StructureTemplatePool.Projection.CODEC.fieldOf("projection").forGetter(StructurePoolElement::getProjection)
    ).apply(instance, SinglePoolElement::new));

    protected final Either<ResourceLocation, StructureTemplate> template;
    protected final Holder<StructureProcessorList> processors;

    public SinglePoolElement(Either<ResourceLocation, StructureTemplate> template) {
        this(template, Holder.direct(new StructureProcessorList(List.of())), StructureTemplatePool.Projection.RIGID);
    }

    protected SinglePoolElement(Either<ResourceLocation, StructureTemplate> template, Holder<StructureProcessorList> processors,
            StructureTemplatePool.Projection projection) {
        super(projection);
        this.template = template;
        this.processors = processors;
    }

    private StructureTemplate getTemplate(net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager templates) {
        return template.map(templates::getOrCreate, direct -> direct);
    }

    /** The box the template fills when placed at pos with the rotation. */
    public net.minecraft.world.level.levelgen.structure.BoundingBox getBoundingBox(
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager templates,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Rotation rotation) {
        return getTemplate(templates).getBoundingBox(
                new net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings().setRotation(rotation), pos);
    }

    @Override
    String elementType() {
        return SINGLE;
    }
}
