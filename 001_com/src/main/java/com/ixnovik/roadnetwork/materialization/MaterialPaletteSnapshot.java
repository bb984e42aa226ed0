/*
 * Holds an immutable palette of fully verified materials, one per slot. The constructor rejects an
 * empty or oversized collection, duplicate or null entries and any unverified material. It stores
 * the materials both as a slot-ordered read-only map and as a flat array for direct lookup. It
 * also derives a root hash from the material count, each material's root hash in slot order and
 * fixed flags.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

public final class MaterialPaletteSnapshot {
    public static final int MAX_MATERIALS = MaterialSlot.MAX_SLOTS;
    private static final int VARIANT_COUNT = MaterialVariant.values().length;
    private final Map<MaterialSlot, ResolvedMaterial> materials;
    /**
     * Sized to every possible slot, so absent slots hold null.
     */
    private final ResolvedMaterial[] directMaterials;
    private final boolean runtimeRegistryBound;
    private final boolean fullyVerified;
    private final String rootSha256;

    MaterialPaletteSnapshot(Collection<ResolvedMaterial> resolvedMaterials) {
        Objects.requireNonNull(resolvedMaterials, "materials");
        if (resolvedMaterials.isEmpty() || resolvedMaterials.size() > MAX_MATERIALS) {
            throw new IllegalArgumentException("MATERIAL_COUNT_LIMIT");
        }
        TreeMap<MaterialSlot, ResolvedMaterial> ordered = new TreeMap<>();
        for (ResolvedMaterial material : resolvedMaterials) {
            // A null entry is reported under the same code as a duplicate; put returns the earlier
            // material for a repeated slot.
            if (material == null || ordered.put(material.materialSlot(), material) != null) {
                throw new IllegalArgumentException("DUPLICATE_MATERIAL_SLOT");
            }
            if (!material.registryVerified() || !material.propertiesVerified() || !material.shapeVerified()) {
                throw new IllegalArgumentException("UNVERIFIED_EXACT_MATERIAL_STATE");
            }
        }
        this.materials = Collections.unmodifiableMap(ordered);
        this.directMaterials = new ResolvedMaterial[MAX_MATERIALS];
        ordered.forEach((slot, material) -> directMaterials[index(slot)] = material);
        runtimeRegistryBound = true;
        fullyVerified = true;
        // The TreeMap iteration order makes the hash independent of the input collection's order.
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:material-palette:v4")
            .put(ordered.size());
        ordered.values().forEach(material -> sha.put(material.rootSha256()));
        rootSha256 = sha.put(runtimeRegistryBound).put(false).finish();
    }

    public Optional<ResolvedMaterial> material(MaterialSlot slot) {
        return Optional.ofNullable(materialOrNull(slot));
    }

    /**
     * Returns null for a slot with no material rather than throwing.
     */
    ResolvedMaterial materialOrNull(MaterialSlot slot) {
        return directMaterials[index(Objects.requireNonNull(slot, "materialSlot"))];
    }

    /**
     * A role looks up only its full-block variant.
     */
    public Optional<ResolvedMaterial> material(MaterialRole role) {
        return material(MaterialSlot.fullBlock(role));
    }

    public Map<MaterialSlot, ResolvedMaterial> materials() {
        return materials;
    }

    public boolean runtimeRegistryBound() {
        return runtimeRegistryBound;
    }

    public boolean completeVehicleEnvelopeVerified() {
        return false;
    }

    public String rootSha256() {
        return rootSha256;
    }

    public boolean isFullyVerified() {
        return fullyVerified;
    }

    /**
     * Row-major index: role ordinal 2, variant ordinal 1 and 3 variants give 7; the result always
     * lies in 0 to MAX_SLOTS minus 1.
     */
    private static int index(MaterialSlot slot) {
        return slot.role().ordinal() * VARIANT_COUNT + slot.variant().ordinal();
    }
}
