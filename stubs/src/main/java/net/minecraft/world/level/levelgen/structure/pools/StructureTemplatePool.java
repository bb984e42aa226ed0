// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool): weighted pool elements with a fallback pool.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.util.RandomSource;

/**
 * Expands each weighted element into that many copies, so a weight-3 element fills three slots of
 * size(); getShuffledTemplates returns a Fisher-Yates shuffled copy of that list and leaves the
 * list unchanged.
 */
public class StructureTemplatePool {
    /** A pool by its id in the template_pool registry, or inline. */
    public static final Codec<Holder<StructureTemplatePool>> CODEC =
            Codec.lazyInitialized(() -> RegistryFileCodec.create(Registries.TEMPLATE_POOL, StructureTemplatePool.DIRECT_CODEC));
    private static final Codec<Pair<StructurePoolElement, Integer>> WEIGHTED = RecordCodecBuilder.create(instance -> instance.group(
            StructurePoolElement.CODEC.fieldOf("element").forGetter(Pair<StructurePoolElement, Integer>::getFirst),
            Codec.intRange(1, 150).fieldOf("weight").forGetter(Pair<StructurePoolElement, Integer>::getSecond)
    ).apply(instance, Pair::of));
    /** {"fallback": pool, "elements": [{"element": ..., "weight": 1..150}]}. */
    public static final Codec<StructureTemplatePool> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            CODEC.fieldOf("fallback").forGetter(StructureTemplatePool::getFallback),
            WEIGHTED.listOf().fieldOf("elements").forGetter(pool -> pool.rawTemplates)
    ).apply(instance, StructureTemplatePool::new));

    private final Holder<StructureTemplatePool> fallback;
    private final List<Pair<StructurePoolElement, Integer>> rawTemplates;
    /** Each element repeated by its weight. */
    private final List<StructurePoolElement> templates = new ArrayList<>();

    public StructureTemplatePool(Holder<StructureTemplatePool> fallback, List<Pair<StructurePoolElement, Integer>> rawTemplates) {
        this.fallback = fallback;
        this.rawTemplates = List.copyOf(rawTemplates);
        for (Pair<StructurePoolElement, Integer> entry : rawTemplates) {
            for (int i = 0; i < entry.getSecond(); i++) {
                templates.add(entry.getFirst());
            }
        }
    }

    public Holder<StructureTemplatePool> getFallback() {
        return fallback;
    }

    public int size() {
        return templates.size();
    }

    public List<StructurePoolElement> getShuffledTemplates(RandomSource random) {
        List<StructurePoolElement> shuffled = new ArrayList<>(templates);
        for (int i = shuffled.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            StructurePoolElement swap = shuffled.get(i);
            shuffled.set(i, shuffled.get(j));
            shuffled.set(j, swap);
        }
        return shuffled;
    }

    public enum Projection {
        TERRAIN_MATCHING("terrain_matching"),
        RIGID("rigid");

        public static final Codec<Projection> CODEC = Codec.STRING.comapFlatMap(name -> {
            for (Projection projection : values()) {
                if (projection.name.equals(name)) {
                    return DataResult.success(projection);
                }
            }
            return DataResult.error(() -> "Unknown projection " + name);
        }, projection -> projection.name);

        private final String name;

        Projection(String name) {
            this.name = name;
        }
    }
}
