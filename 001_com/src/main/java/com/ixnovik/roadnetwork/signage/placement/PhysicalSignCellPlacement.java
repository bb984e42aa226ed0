/*
 * Records one physical sign occupying one structure cell for a given purpose, and gives it a
 * digest and a total order. Placements sort by cell first, then sign id, then purpose; chunk
 * slices list and hash them in that order.
 */
package com.ixnovik.roadnetwork.signage.placement;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/** One planned physical sign in one structural cell. */
public record PhysicalSignCellPlacement(String signId,
        PhysicalSignPurpose purpose,
        SignStructureCell cell) implements Comparable<PhysicalSignCellPlacement> {
    public static final Comparator<PhysicalSignCellPlacement> CANONICAL_ORDER =
            Comparator.comparing(PhysicalSignCellPlacement::cell)
                    .thenComparing(PhysicalSignCellPlacement::signId)
                    .thenComparing(PhysicalSignCellPlacement::purpose);

    public PhysicalSignCellPlacement {
        Objects.requireNonNull(signId, "signId");
        Objects.requireNonNull(purpose, "purpose");
        Objects.requireNonNull(cell, "cell");
        // Sign ids must be non-blank, free of ISO control code points, and at most 256 in
        // length(), which counts UTF-16 chars, not code points.
        if (signId.isBlank() || signId.length() > 256
                || signId.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("invalid signId");
        }
    }

    /**
     * The digest covers the sign id, the purpose's enum name and the cell's own root, so renaming
     * a purpose constant changes every placement root.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:physical-sign-cell-placement:v1")
                .put(signId)
                .put(purpose.name())
                .put(cell.rootSha256())
                .finish();
    }

    @Override
    public int compareTo(PhysicalSignCellPlacement other) {
        return CANONICAL_ORDER.compare(this, other);
    }
}
