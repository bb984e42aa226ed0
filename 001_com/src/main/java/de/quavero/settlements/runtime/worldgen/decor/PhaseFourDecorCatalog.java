/*
 * Holds one process-wide Phase-4 decor snapshot. Readers take the current snapshot through a
 * volatile read, while replace is synchronized so each published snapshot gets the next generation
 * number. Both maps are keyed by the parsed biome id of each palette.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** The loaded Phase-4 decor palettes by biome, published as an analysis snapshot with a generation count. */
public final class PhaseFourDecorCatalog {
    private static final PhaseFourDecorCatalog INSTANCE = new PhaseFourDecorCatalog();

    /**
     * Before the first replace both maps are empty and the generation is 0.
     */
    private volatile Snapshot analysis = new Snapshot(Map.of(), Map.of(), 0L);

    private PhaseFourDecorCatalog() {}

    public static PhaseFourDecorCatalog get() {
        return INSTANCE;
    }

    public Snapshot analysisSnapshot() {
        return analysis;
    }

    /** Validates the document again and publishes it; a rejected document leaves the previous snapshot. */
    public synchronized Snapshot replace(PhaseFourDecorDocument document) {
        Objects.requireNonNull(document, "Phase-4 decor document").validated();
        // Both maps are built before the single assignment, so readers never see plain and
        // roadside palettes from different documents; a biome id that fails to parse throws here
        // and leaves the old snapshot.
        analysis = new Snapshot(byBiome(document.palettes()), byBiome(document.roadsidePalettes()),
                analysis.generation() + 1L);
        return analysis;
    }

    private static Map<ResourceLocation, PhaseFourDecorDocument.Palette> byBiome(List<PhaseFourDecorDocument.Palette> palettes) {
        Map<ResourceLocation, PhaseFourDecorDocument.Palette> result = new LinkedHashMap<>();
        // A biome listed twice keeps its later palette; Map.copyOf does not keep the insertion
        // order.
        palettes.forEach(palette -> result.put(ResourceLocation.parse(palette.biomeId()), palette));
        return Map.copyOf(result);
    }

    public record Snapshot(Map<ResourceLocation, PhaseFourDecorDocument.Palette> palettesByBiome,
                           Map<ResourceLocation, PhaseFourDecorDocument.Palette> roadsidePalettesByBiome,
                           long generation) {}
}
