// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.biome.BiomeGenerationSettings): a biome's carvers per carving step and placed features per decoration step.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class BiomeGenerationSettings {
    /** The placed features per decoration step; carvers are not read by the stand-in. */
    public static final com.mojang.serialization.MapCodec<BiomeGenerationSettings> CODEC = PlacedFeature.LIST_OF_LISTS_CODEC
            .optionalFieldOf("features", List.of())
            .xmap(features -> new BiomeGenerationSettings(Map.of(), features),
                    settings -> settings.features.stream().map(List::copyOf).toList());
    private final Map<GenerationStep.Carving, List<Holder<ConfiguredWorldCarver<?>>>> carvers;
    /** One list per decoration step, in step order. */
    private final List<List<Holder<PlacedFeature>>> features = new ArrayList<>();

    public BiomeGenerationSettings(Map<GenerationStep.Carving, List<Holder<ConfiguredWorldCarver<?>>>> carvers) {
        this(carvers, List.of());
    }

    public BiomeGenerationSettings(Map<GenerationStep.Carving, List<Holder<ConfiguredWorldCarver<?>>>> carvers,
            List<? extends List<Holder<PlacedFeature>>> features) {
        this.carvers = new EnumMap<>(GenerationStep.Carving.class);
        this.carvers.putAll(carvers);
        features.forEach(step -> this.features.add(new ArrayList<>(step)));
    }

    public Iterable<Holder<ConfiguredWorldCarver<?>>> getCarvers(GenerationStep.Carving step) {
        return carvers.getOrDefault(step, List.of());
    }

    public List<HolderSet<PlacedFeature>> features() {
        return features.stream().<HolderSet<PlacedFeature>>map(HolderSet::direct).toList();
    }

    /** Appends a feature to a decoration step (NeoForge's biome modifiers add features this way). */
    public void addFeature(GenerationStep.Decoration step, Holder<PlacedFeature> feature) {
        while (features.size() <= step.ordinal()) {
            features.add(new ArrayList<>());
        }
        if (!features.get(step.ordinal()).contains(feature)) {
            features.get(step.ordinal()).add(feature);
        }
    }

    /** Whether any decoration step lists this placed feature (the biome filter asks). */
    public boolean hasFeature(PlacedFeature feature) {
        return features.stream().anyMatch(step -> step.stream().anyMatch(holder -> holder.value() == feature));
    }
}
