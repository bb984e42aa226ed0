/*
 * Pairs a prepared block write with the resolved material for it.
 */
package com.ixnovik.roadnetwork.materialization;

import java.util.Objects;

public record ResolvedBlockWrite(PreparedBlockWrite write, ResolvedMaterial material) {
    public ResolvedBlockWrite {
        Objects.requireNonNull(write, "write");
        Objects.requireNonNull(material, "material");
        // Write and material must name the same slot, else construction fails.
        if (!write.materialSlot().equals(material.materialSlot())) {
            throw new IllegalArgumentException("WRITE_MATERIAL_SLOT_MISMATCH");
        }
    }
}
