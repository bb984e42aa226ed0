/*
 * Pairs a material role with a variant, ordered by role and then variant by enum ordinal.
 * MAX_SLOTS counts every combination, and multiplyExact throws if the product overflows int.
 */
package com.ixnovik.roadnetwork.materialization;

import java.util.Objects;

public record MaterialSlot(MaterialRole role, MaterialVariant variant)
    implements Comparable<MaterialSlot> {
    public static final int MAX_SLOTS = Math.multiplyExact(
        MaterialRole.values().length,
        MaterialVariant.values().length);

    public MaterialSlot {
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(variant, "variant");
    }

    /**
     * Full-block is the variant used wherever a bare role stands in for a slot.
     */
    public static MaterialSlot fullBlock(MaterialRole role) {
        return new MaterialSlot(role, MaterialVariant.FULL_BLOCK);
    }

    @Override
    public int compareTo(MaterialSlot other) {
        Objects.requireNonNull(other, "other");
        int byRole = role.compareTo(other.role);
        return byRole != 0 ? byRole : variant.compareTo(other.variant);
    }
}
