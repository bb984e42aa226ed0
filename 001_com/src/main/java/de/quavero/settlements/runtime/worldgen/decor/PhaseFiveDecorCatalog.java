package de.quavero.settlements.runtime.worldgen.decor;

import java.util.Objects;

/** The loaded Phase-5 ground decor palette, published as an analysis snapshot with a generation count. */
public final class PhaseFiveDecorCatalog {
    private static final PhaseFiveDecorCatalog INSTANCE = new PhaseFiveDecorCatalog();

    private volatile Snapshot analysis = new Snapshot(null, 0L);

    private PhaseFiveDecorCatalog() {}

    public static PhaseFiveDecorCatalog get() {
        return INSTANCE;
    }

    public Snapshot analysisSnapshot() {
        return analysis;
    }

    public synchronized Snapshot replace(DecorPalette palette) {
        analysis = new Snapshot(Objects.requireNonNull(palette, "Phase-5 decor palette"), analysis.generation() + 1L);
        return analysis;
    }

    /** The palette is null before the first load. */
    public record Snapshot(DecorPalette palette, long generation) {}
}
