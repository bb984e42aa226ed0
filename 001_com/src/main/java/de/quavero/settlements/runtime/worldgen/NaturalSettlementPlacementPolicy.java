package de.quavero.settlements.runtime.worldgen;

import java.util.Objects;

/**
 * Random-spread placement of natural settlements: each region of spacing by spacing chunks gets
 * one start at an offset below {@code spacing - separation}, so starts in neighbouring regions
 * are always more than {@code separation} chunks apart on each axis.
 */
public final class NaturalSettlementPlacementPolicy {
    public Geometry geometry(RuntimeWorldgenConfiguration.FrequencyRule rule) {
        Objects.requireNonNull(rule, "frequency rule");
        // Spacing must exceed separation, or no offset would remain.
        int spacing = Math.max(rule.spacingChunks(), rule.separationChunks() + 1);
        int offsetRange = spacing - rule.separationChunks();
        return new Geometry(spacing, offsetRange, spacing - (offsetRange - 1));
    }

    public record Geometry(int effectiveSpacingChunks, int offsetRangeChunks, int guaranteedAxisSeparationChunks) {
    }
}
