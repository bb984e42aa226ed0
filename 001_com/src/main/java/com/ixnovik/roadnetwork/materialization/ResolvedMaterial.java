/*
 * Pairs a material slot with a checked block id, canonicalized properties and three proof flags,
 * and from these builds a state string, a hash root and an ordering. The canonical constructor
 * does all validation, and both five-argument constructors only derive the shape flag before
 * delegating to it, so every instance passes the same checks.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Map;
import java.util.Objects;

public record ResolvedMaterial(
        MaterialSlot materialSlot,
        String blockId,
        Map<String, String> properties,
        boolean registryVerified,
        boolean propertiesVerified,
        boolean shapeVerified
) implements Comparable<ResolvedMaterial> {
    public static final int MAX_PROPERTIES = 32;
    public static final int MAX_PROPERTY_KEY_LENGTH = 64;
    public static final int MAX_PROPERTY_VALUE_LENGTH = 128;

    /**
     * The checked id and canonicalized map replace the raw arguments before assignment. A shape
     * proof without both registry and property proofs is rejected here.
     */
    public ResolvedMaterial {
        Objects.requireNonNull(materialSlot, "materialSlot");
        String resolvedBlockId = requireResourceId(blockId);
        Map<String, String> canonicalProperties = ExactMaterialProperties.canonicalize(properties);
        if (shapeVerified && (!registryVerified || !propertiesVerified)) {
            throw new IllegalArgumentException("SHAPE_PROOF_WITHOUT_EXACT_STATE_PROOF");
        }
        blockId = resolvedBlockId;
        properties = canonicalProperties;
    }

    public ResolvedMaterial(
            MaterialSlot materialSlot,
            String blockId,
            Map<String, String> properties,
            boolean registryVerified,
            boolean propertiesVerified
    ) {
        // The null test stops this expression from throwing before delegation; a null slot yields
        // false, and the canonical constructor then rejects it by name. Shape counts as verified
        // only for a FULL_BLOCK slot with both other proofs.
        this(materialSlot, blockId, properties, registryVerified, propertiesVerified,
                materialSlot != null
                        && materialSlot.variant() == MaterialVariant.FULL_BLOCK
                        && registryVerified
                        && propertiesVerified);
    }

    public ResolvedMaterial(
            MaterialRole role,
            String blockId,
            Map<String, String> properties,
            boolean registryVerified,
            boolean propertiesVerified
    ) {
        // The variant of the built slot is not inspected here: shape is verified exactly when both
        // other proofs are.
        this(MaterialSlot.fullBlock(role), blockId, properties, registryVerified,
                propertiesVerified, registryVerified && propertiesVerified);
    }

    public MaterialRole role() { return materialSlot.role(); }
    public MaterialVariant variant() { return materialSlot.variant(); }

    /**
     * Pairs follow the map's iteration order, each ending in a comma, and the last comma becomes
     * the closing bracket: "ns:log" with axis=y and lit=true gives "ns:log[axis=y,lit=true]". The
     * empty case returns early, because otherwise the id's last character would be overwritten.
     */
    public String canonicalState() {
        if (properties.isEmpty()) return blockId;
        StringBuilder out = new StringBuilder(blockId).append('[');
        properties.forEach((key, value) -> out.append(key).append('=').append(value).append(','));
        out.setCharAt(out.length() - 1, ']');
        return out.toString();
    }

    public String rootSha256() {
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:resolved-material:v3")
                .put(materialSlot.role().name())
                .put(materialSlot.variant().name())
                .put(blockId)
                .put(properties.size());
        // The count is hashed before the pairs, and the three flags after them, so a change to any
        // proof flag changes the root.
        properties.forEach((key, value) -> sha.put(key).put(value));
        return sha.put(registryVerified).put(propertiesVerified).put(shapeVerified).finish();
    }

    /**
     * Ordering depends on the slot alone; block id, properties and flags play no part.
     */
    @Override public int compareTo(ResolvedMaterial other) {
        return materialSlot.compareTo(other.materialSlot);
    }

    private static String requireResourceId(String value) {
        Objects.requireNonNull(value, "blockId");
        // The id must be lowercase "namespace:path" of at most 256 characters. "road:gravel"
        // passes; "Road:Gravel" and "gravel" fail.
        if (value.length() > 256 || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_MATERIAL_BLOCK_ID");
        }
        return value;
    }
}
