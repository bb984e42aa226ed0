/*
 * Collects every reason why the loaded assets cannot yet be materialized. evaluate builds the
 * first set of reasons from the dependency, palette and block-entity maps, using the supplied
 * lookups. withBlockingReasons and requiringDatasets each return a new instance, with further
 * reasons added after the existing ones. ready is true only when no reason remains. Reasons are
 * deduplicated by their text and keep the order in which they were first found, so chaining these
 * calls never repeats a message.
 */
package de.quavero.settlements.runtime.asset;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Whether the loaded assets may be materialized. Every reason that stands in the way is kept, in
 * the order found; definitions stay usable for analysis either way.
 */
public record RuntimeAssetReadiness(List<String> blockingReasons) {
    public RuntimeAssetReadiness {
        // Repeats are dropped and each reason keeps its first position, so [a, b, a] becomes [a,
        // b]. The stored list is immutable, which is why later steps copy it into a new set
        // instead of changing it.
        blockingReasons = List.copyOf(new LinkedHashSet<>(blockingReasons));
    }

    /**
     * Checks each asset's dependency mods, and each structure's palette blocks and block-entity
     * types against what is installed and registered.
     */
    public static RuntimeAssetReadiness evaluate(Map<String, List<String>> dependencies,
                                                 Map<String, Set<String>> palettes,
                                                 Map<String, Set<String>> blockEntityTypes,
                                                 Predicate<String> loadedMod,
                                                 Predicate<String> registeredBlock,
                                                 Predicate<String> registeredBlockEntity) {
        Set<String> reasons = new LinkedHashSet<>();
        // Missing mods are reported in list order, and all missing-mod reasons come before any
        // block reason.
        dependencies.forEach((asset, mods) -> mods.stream().filter(mod -> !loadedMod.test(mod)).forEach(mod ->
                reasons.add("asset " + asset + " requires missing mod " + mod)));
        // Blocks and block-entity types are sorted, so each structure's reasons come out in
        // alphabetical order whatever the set's own iteration order is.
        palettes.forEach((structure, blocks) -> blocks.stream().sorted().filter(block -> !registeredBlock.test(block))
                .forEach(block -> reasons.add("structure " + structure + " uses unregistered block " + block)));
        blockEntityTypes.forEach((structure, types) -> types.stream().sorted()
                .filter(type -> !registeredBlockEntity.test(type))
                .forEach(type -> reasons.add("structure " + structure + " uses unregistered block entity " + type)));
        return new RuntimeAssetReadiness(List.copyOf(reasons));
    }

    public RuntimeAssetReadiness withBlockingReasons(Set<String> additional) {
        Set<String> reasons = new LinkedHashSet<>(blockingReasons);
        reasons.addAll(additional);
        return new RuntimeAssetReadiness(List.copyOf(reasons));
    }

    /** Materialization needs buildings, roads, road profiles and the configured profile among them. */
    public RuntimeAssetReadiness requiringDatasets(Set<String> buildingIds, Set<String> roadIds,
                                                   Set<String> roadProfileIds, String configuredRoadProfile) {
        Set<String> reasons = new LinkedHashSet<>(blockingReasons);
        if (buildingIds.isEmpty()) reasons.add("no building assets are loaded");
        if (roadIds.isEmpty()) reasons.add("no road assets are loaded");
        if (roadProfileIds.isEmpty()) reasons.add("no road profiles are loaded");
        // This check is separate from the empty check above, so with no profiles loaded both
        // reasons are added.
        if (!roadProfileIds.contains(configuredRoadProfile)) {
            reasons.add("configured road profile " + configuredRoadProfile + " is not loaded");
        }
        return new RuntimeAssetReadiness(List.copyOf(reasons));
    }

    public boolean ready() {
        return blockingReasons.isEmpty();
    }
}
