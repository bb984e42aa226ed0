/*
 * Keeps one shared catalog whose current snapshot readers take without locking through a volatile
 * field, while replace is synchronized so that concurrent replacements each raise the generation
 * by exactly one.
 */
package de.quavero.settlements.runtime.worldgen.vehicle;

import java.util.List;
import java.util.Objects;

/** The adapted Phase-4 vehicle templates, published as an analysis snapshot with a generation count. */
public final class PhaseFourVehicleCatalog {
    private static final PhaseFourVehicleCatalog INSTANCE = new PhaseFourVehicleCatalog();

    private volatile Snapshot analysis = new Snapshot(List.of(), 0L);

    private PhaseFourVehicleCatalog() {}

    public static PhaseFourVehicleCatalog get() {
        return INSTANCE;
    }

    public Snapshot analysisSnapshot() {
        return analysis;
    }

    public synchronized Snapshot replace(List<VehicleTemplate> templates) {
        // Copies the templates into an unmodifiable list and counts up from the previous snapshot:
        // the empty start is generation 0, and the first replace gives 1.
        analysis = new Snapshot(List.copyOf(Objects.requireNonNull(templates, "vehicle templates")),
                analysis.generation() + 1L);
        return analysis;
    }

    public record Snapshot(List<VehicleTemplate> allTemplates, long generation) {}
}
