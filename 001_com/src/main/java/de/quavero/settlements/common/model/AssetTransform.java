package de.quavero.settlements.common.model;

/** Placement transform of an asset: mirror across X first, then clockwise quarter turns. */
public record AssetTransform(Geometry.QuarterRotation rotation, boolean mirror) {
    public static final AssetTransform IDENTITY = new AssetTransform(Geometry.QuarterRotation.NORTH, false);

    public AssetTransform {
        if (rotation == null) throw new IllegalArgumentException("rotation is required");
    }
}
