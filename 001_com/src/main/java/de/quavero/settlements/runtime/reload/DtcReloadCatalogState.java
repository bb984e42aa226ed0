package de.quavero.settlements.runtime.reload;

import de.quavero.settlements.runtime.asset.CompiledWorldgenCatalog;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * What the epoch store holds: the live epoch, or none before the first promotion. The static
 * checks make sure a reload refreshed every family before its candidate is staged.
 */
public record DtcReloadCatalogState(DtcAnalysisEpoch liveCandidate) {
    static final DtcReloadCatalogState EMPTY = new DtcReloadCatalogState(null);

    public Optional<DtcAnalysisEpoch> candidate() {
        return Optional.ofNullable(liveCandidate);
    }

    /** The analysis generation of every family right now. */
    static Generations generations() {
        DtcRuntimeCatalogBundle current = DtcRuntimeCatalogBundle.captureCurrent();
        EnumMap<DtcCatalogFamily, Long> values = new EnumMap<>(DtcCatalogFamily.class);
        for (DtcCatalogFamily family : DtcCatalogFamily.values()) {
            values.put(family, current.generation(family));
        }
        return new Generations(values);
    }

    /** Every family must have been republished by this reload, so its generation moved on. */
    static void validateAnalysis(Generations beforeReload, DtcRuntimeCatalogBundle runtime) {
        Objects.requireNonNull(beforeReload, "pre-reload generations");
        Objects.requireNonNull(runtime, "runtime catalog bundle");
        for (DtcCatalogFamily family : DtcCatalogFamily.values()) {
            long before = beforeReload.values().get(family);
            if (runtime.generation(family) <= before) {
                throw new IllegalStateException("DTC reload did not republish catalog family " + family.stableId()
                        + " (generation " + runtime.generation(family) + " after " + before + ")");
            }
        }
    }

    /** The compiled catalog must have been compiled from exactly the bundle's runtime assets. */
    static void validateCompiledWorldgen(CompiledWorldgenCatalog catalog, DtcRuntimeCatalogBundle runtime) {
        Objects.requireNonNull(catalog, "compiled worldgen catalog");
        if (catalog.runtimeAssetGeneration() != runtime.runtimeAssets().generation()
                || catalog.buildingCount() != runtime.runtimeAssets().buildingDefinitions().size()) {
            throw new IllegalStateException("compiled worldgen catalog does not match the runtime asset analysis");
        }
    }

    record Generations(Map<DtcCatalogFamily, Long> values) {
        Generations {
            values = Map.copyOf(values);
        }
    }
}
