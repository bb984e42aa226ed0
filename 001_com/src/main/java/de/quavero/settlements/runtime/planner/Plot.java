package de.quavero.settlements.runtime.planner;

import java.util.Objects;

/** A building lot on the planning grid; {@code frontage} is the side that faces its road cell. */
public record Plot(String id, GridPos cell, CardinalDirection frontage, int widthBlocks, int depthBlocks) {
    public Plot {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("plot id is required");
        }
        Objects.requireNonNull(cell, "cell");
        Objects.requireNonNull(frontage, "frontage");
        if (widthBlocks <= 0 || depthBlocks <= 0) {
            throw new IllegalArgumentException("plot dimensions must be positive");
        }
    }
}
