/*
 * Decides whether a structure start was newly placed during generation and whether any of its
 * piece boxes overlaps city-reserved area in a terrain plan; only the X and Z extents of each box
 * are passed on, so height never matters.
 */
package de.quavero.dtc.biomes.worldgen;

import java.util.Collection;
import java.util.Objects;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Shared checks for V4 structure exclusion against city-reserved terrain.
 */
final class DtcV4StructureExclusion {
    private DtcV4StructureExclusion() {
    }

    static boolean wasInstalledDuringGeneration(StructureStart before, StructureStart after) {
        // Compares by reference: a non-null after that is a different object from before counts,
        // including when before is null.
        return after != null && before != after;
    }

    static boolean intersectsReservedArea(
        DtcV4CityTerrainPlan plan,
        Collection<BoundingBox> pieceBoxes
    ) {
        Objects.requireNonNull(plan, "city terrain plan");
        Objects.requireNonNull(pieceBoxes, "piece boxes");
        for (final BoundingBox box : pieceBoxes) {
            final BoundingBox nonNullBox = Objects.requireNonNull(box, "piece bounding box");
            if (plan.intersectsReservedArea(
                    nonNullBox.minX(), nonNullBox.minZ(),
                    nonNullBox.maxX(), nonNullBox.maxZ())) {
                return true;
            }
        }
        return false;
    }
}
