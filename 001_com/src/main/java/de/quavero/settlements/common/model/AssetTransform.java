package de.quavero.settlements.common.model;

/** Placement transform of an asset: mirror across X first, then clockwise quarter turns. */
public record AssetTransform(Geometry.QuarterRotation rotation, boolean mirror) {
    public AssetTransform {
        if (rotation == null) throw new IllegalArgumentException("rotation is required");
    }
}
