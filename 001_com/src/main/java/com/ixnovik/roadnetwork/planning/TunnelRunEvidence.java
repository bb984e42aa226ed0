/*
 * Pairs an inclusive range of segment ordinals with its tunnel evidence and exposes it as an
 * EngineeringCrossingRun of kind TUNNEL with a canonical hash token.
 */
package com.ixnovik.roadnetwork.planning;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Evidence for a contiguous tunnel run between two segment ordinals. */
public record TunnelRunEvidence(int firstSegmentOrdinal, int lastSegmentOrdinal,
        TunnelEvidence evidence) implements EngineeringCrossingRun {
    /**
     * Ordinals must be non-negative and ordered, and equal ordinals describe a run of one segment.
     */
    public TunnelRunEvidence {
        if (firstSegmentOrdinal < 0 || lastSegmentOrdinal < firstSegmentOrdinal) {
            throw new IllegalArgumentException("INVALID_TUNNEL_RUN_ORDINALS");
        }
        Objects.requireNonNull(evidence, "evidence");
    }

    @Override public String kindToken() { return "TUNNEL"; }

    /**
     * NATURAL_COVERED evidence hashes under the untyped tag without the variant name. Any other
     * variant uses the typed tag and inserts the variant name after the ordinals. The order of the
     * fields is fixed, so moving any put changes every token.
     */
    @Override public String canonicalToken() {
        boolean typed = evidence.variant() != TunnelEvidence.Variant.NATURAL_COVERED;
        CanonicalSha256 value = new CanonicalSha256(typed
                ? "dtc-road-network:tunnel-run-evidence:v2-typed"
                : "dtc-road-network:tunnel-run-evidence:v1")
                .put(firstSegmentOrdinal).put(lastSegmentOrdinal);
        if (typed) {
            value.put(evidence.variant().name());
        }
        return value
                .put(evidence.startPortalSafe()).put(evidence.endPortalSafe())
                .put(evidence.minimumCoverBlocks()).put(evidence.waterRisk())
                .put(evidence.lavaRisk()).put(evidence.shellAndInteriorDefined())
                .put(evidence.lightingDefined()).put(evidence.wholeAlignmentKnown())
                .finish();
    }
}
