package de.quavero.settlements.common.model;

/** One structure NBT file of an asset; bounds are optional and local to the asset. */
public record StructurePart(int index, String bundlePath, String sha256, Geometry.Bounds bounds) {
}
