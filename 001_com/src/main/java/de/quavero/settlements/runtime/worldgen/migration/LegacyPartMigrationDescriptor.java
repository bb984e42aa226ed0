/*
 * Validates and normalises the fixed placement of a legacy part; the stored state compares whole
 * descriptors, so normalising here keeps equal placements equal.
 */
package de.quavero.settlements.runtime.worldgen.migration;

import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.WorldPoint;

import java.util.List;
import java.util.Objects;

/** The pinned placement of one legacy part: template, origin, rotation, seed and the chunk slices it covers. */
public record LegacyPartMigrationDescriptor(
        LegacyPartMigrationKey key,
        String templateId,
        String templateSha256,
        WorldPoint origin,
        Geometry.QuarterRotation rotation,
        long placementSeed,
        BlockBox worldBounds,
        List<Long> expectedChunkSlices) {
    public LegacyPartMigrationDescriptor {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(templateId, "template id");
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(rotation, "rotation");
        Objects.requireNonNull(worldBounds, "world bounds");
        // Duplicates and order are dropped, so [5, 3, 5] and [3, 5] give equal descriptors; a null
        // list throws.
        expectedChunkSlices = expectedChunkSlices.stream().distinct().sorted().toList();
        // Checked after removing duplicates, so a part must cover at least one slice.
        if (expectedChunkSlices.isEmpty()) throw new IllegalArgumentException("legacy part covers no chunk slice");
    }
}
