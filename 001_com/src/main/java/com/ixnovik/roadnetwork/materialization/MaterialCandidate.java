/*
 * Validates and orders one candidate block state for a material slot. The compact constructor
 * checks the priority range, the namespaced block id and the provenance text, and replaces
 * properties with the canonical form from ExactMaterialProperties. The role-based constructor
 * wraps the role in a full-block slot. compareTo orders candidates by slot, then priority, block
 * id, properties and provenance.
 */
package com.ixnovik.roadnetwork.materialization;

import java.util.Map;
import java.util.Objects;

/**
 * Exact Minecraft block-state candidate for a material slot. Properties
 * are a canonical bounded snapshot. Provenance is opaque metadata.
 */
public record MaterialCandidate(MaterialSlot materialSlot, int priority, String blockId,
                                Map<String, String> properties, String provenance)
        implements Comparable<MaterialCandidate> {

    public static final int MAX_PROPERTIES = 32;
    public static final int MAX_PROPERTY_KEY_LENGTH = 64;
    public static final int MAX_PROPERTY_VALUE_LENGTH = 128;

    public MaterialCandidate {
        Objects.requireNonNull(materialSlot, "materialSlot");
        // Priority must lie in 0..1,000,000 inclusive; lower values sort first within a slot.
        if (priority < 0 || priority > 1_000_000) {
            throw new IllegalArgumentException("INVALID_MATERIAL_PRIORITY");
        }
        // The block id uses the same namespaced pattern as protection mask dimensions, for example
        // minecraft:stone_bricks.
        if (blockId == null || blockId.length() > 256 || !blockId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_CANDIDATE_BLOCK_ID");
        }
        properties = ExactMaterialProperties.canonicalize(properties);
        // Provenance must be non-blank, at most 256 characters and free of control code points
        // such as newlines or tabs.
        if (provenance == null || provenance.isBlank() || provenance.length() > 256
                || provenance.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("INVALID_MATERIAL_PROVENANCE");
        }
    }

    public MaterialCandidate(MaterialRole role, int priority, String blockId,
                             Map<String, String> properties, String provenance) {
        this(MaterialSlot.fullBlock(role), priority, blockId, properties, provenance);
    }

    public MaterialRole role() { return materialSlot.role(); }

    public MaterialVariant variant() { return materialSlot.variant(); }

    @Override
    public int compareTo(MaterialCandidate other) {
        int cmp = materialSlot.compareTo(other.materialSlot);
        if (cmp == 0) cmp = Integer.compare(priority, other.priority);
        if (cmp == 0) cmp = blockId.compareTo(other.blockId);
        // Properties compare by their toString text, which follows the canonical map that
        // ExactMaterialProperties returns.
        if (cmp == 0) cmp = properties.toString().compareTo(other.properties.toString());
        if (cmp == 0) cmp = provenance.compareTo(other.provenance);
        return cmp;
    }
}
