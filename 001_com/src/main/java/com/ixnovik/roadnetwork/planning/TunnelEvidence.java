/*
 * Immutable record of the safety facts gathered for one tunnel run, with a shorter constructor
 * that assumes the natural covered variant.
 */
package com.ixnovik.roadnetwork.planning;

import java.util.Objects;

/** Deterministic admissibility facts for a tunnel run. */
public record TunnelEvidence(Variant variant, boolean startPortalSafe, boolean endPortalSafe,
        int minimumCoverBlocks, boolean waterRisk, boolean lavaRisk,
        boolean shellAndInteriorDefined, boolean lightingDefined,
        boolean wholeAlignmentKnown) {
    public enum Variant { NATURAL_COVERED, BOXED_CUT_COVER }

    /**
     * Leaves out the variant and defaults it to NATURAL_COVERED.
     */
    public TunnelEvidence(boolean startPortalSafe, boolean endPortalSafe,
            int minimumCoverBlocks, boolean waterRisk, boolean lavaRisk,
            boolean shellAndInteriorDefined, boolean lightingDefined,
            boolean wholeAlignmentKnown) {
        this(Variant.NATURAL_COVERED, startPortalSafe, endPortalSafe,
                minimumCoverBlocks, waterRisk, lavaRisk,
                shellAndInteriorDefined, lightingDefined, wholeAlignmentKnown);
    }

    /**
     * A null variant or a negative cover is rejected, while zero cover is accepted.
     */
    public TunnelEvidence {
        Objects.requireNonNull(variant, "variant");
        if (minimumCoverBlocks < 0) {
            throw new IllegalArgumentException("minimumCoverBlocks cannot be negative");
        }
    }
}
