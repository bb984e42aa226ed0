/*
 * Stores a structure entrance as an offset from the minimum corner of the structure's box, so an
 * entrance taken from one placed box can be checked against a footprint and moved onto another box
 * of the same size. fromExact and translateTo work in opposite directions: one subtracts the box
 * minimum and the other adds it, and both require the entry to sit on an outward face. The
 * three-argument translateTo hands the mapping to a StructurePlacementTransform.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.profile.BlockBox;
import com.ixnovik.roadnetwork.profile.EntryOrientation;
import com.ixnovik.roadnetwork.profile.EntryPoint;
import com.ixnovik.roadnetwork.profile.Footprint;

import java.util.Objects;

/// Footprint-relative exact entry used to bind canonical structures to a world instance.
public record RelativeStructureEntry(
        int x,
        int y,
        int z,
        EntryOrientation orientation,
        int width) {
    /**
     * Offsets must lie in [0, 4096) on every axis and width in [1, 32]; any violation throws
     * INVALID_RELATIVE_STRUCTURE_ENTRY.
     */
    public RelativeStructureEntry {
        Objects.requireNonNull(orientation, "orientation");
        if (x < 0 || y < 0 || z < 0 || x >= 4096 || y >= 4096 || z >= 4096
                || width < 1 || width > 32) {
            throw new IllegalArgumentException("INVALID_RELATIVE_STRUCTURE_ENTRY");
        }
    }
    /**
     * Accepts only entries that EntryPoint reports as an exact outward face of the box;
     * subtractExact throws on overflow instead of wrapping.
     */
    public static RelativeStructureEntry fromExact(EntryPoint entry, BlockBox box) {
        Objects.requireNonNull(entry, "entry");
        Objects.requireNonNull(box, "box");
        if (!entry.isExactOutwardFaceOf(box)) {
            throw new IllegalArgumentException("ENTRY_IS_NOT_EXACT_OUTWARD_FACE");
        }
        return new RelativeStructureEntry(
                Math.subtractExact(entry.x(), box.minX()),
                Math.subtractExact(entry.y(), box.minY()),
                Math.subtractExact(entry.z(), box.minZ()),
                entry.orientation(),
                entry.width());
    }

    public boolean isExactOutwardFaceOf(Footprint footprint) {
        Objects.requireNonNull(footprint, "footprint");
        if (x >= footprint.width() || y >= footprint.height() || z >= footprint.depth()) {
            return false;
        }
        // The opening spans width cells around the entry coordinate along the face, with the extra
        // cell placed before it for even widths: width 3 covers offsets -1..1 and width 4 covers
        // -2..1. Each face check requires that span to stay inside the footprint, while y only has
        // to be below the height.
        final int before = -(width / 2);
        final int minimum = before;
        final int maximum = minimum + width - 1;
        return switch (orientation) {
            case NORTH -> z == 0 && x + minimum >= 0 && x + maximum < footprint.width();
            case SOUTH -> z == footprint.depth() - 1
                    && x + minimum >= 0
                    && x + maximum < footprint.width();
            case WEST -> x == 0 && z + minimum >= 0 && z + maximum < footprint.depth();
            case EAST -> x == footprint.width() - 1
                    && z + minimum >= 0
                    && z + maximum < footprint.depth();
        };
    }

    /**
     * Inverse of fromExact; it succeeds only when the entry fits the target box's own width,
     * height and depth.
     */
    public EntryPoint translateTo(BlockBox box) {
        Objects.requireNonNull(box, "box");
        if (!isExactOutwardFaceOf(new Footprint(box.width(), box.height(), box.depth()))) {
            throw new IllegalArgumentException("RELATIVE_ENTRY_DOES_NOT_FIT_INSTANCE");
        }
        return new EntryPoint(
                Math.addExact(box.minX(), x),
                Math.addExact(box.minY(), y),
                Math.addExact(box.minZ(), z),
                orientation,
                width);
    }
    /// Maps this canonical footprint-relative entry into the world box through the placement transform.
    public EntryPoint translateTo(
            BlockBox worldBox,
            Footprint canonicalFootprint,
            StructurePlacementTransform transform) {
        return Objects.requireNonNull(transform, "transform").transformEntry(
                this,
                Objects.requireNonNull(canonicalFootprint, "canonicalFootprint"),
                Objects.requireNonNull(worldBox, "observedWorldBox"));
    }
}
