/*
 * Records a placement request that the planner has admitted, together with the panel, line and
 * text code-point counts measured for it, and a digest over the request root and those counts.
 * Creating one requires an IssueProof, and the sealed interface permits only the planner's proof
 * type. Sign, purpose, anchor and geometry are read through from the source request rather than
 * stored here.
 */
package com.ixnovik.roadnetwork.signage.placement;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.signage.PlannedSign;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/**
 * A sign admitted to physical placement, with its panel, line and text counts.
 */
public final class PhysicalSignPlacementAuthorization
        implements Comparable<PhysicalSignPlacementAuthorization> {
    /**
     * Orders by the planned sign's dimension, then site id, then sign id. Plans sort their
     * authorizations by this order before hashing them, so it feeds every plan root.
     */
    static final Comparator<PhysicalSignPlacementAuthorization> CANONICAL_ORDER =
            Comparator.comparing((PhysicalSignPlacementAuthorization value) ->
                            value.sign().dimension())
                    .thenComparing(value -> value.sign().siteId())
                    .thenComparing(value -> value.sign().id());

    private final PhysicalSignPlacementRequest sourceRequest;
    private final int panelCount;
    private final int lineCount;
    private final int textCodePoints;
    private final String rootSha256;

    private PhysicalSignPlacementAuthorization(PhysicalSignPlacementRequest sourceRequest,
            int panelCount,
            int lineCount,
            int textCodePoints) {
        this.sourceRequest = Objects.requireNonNull(sourceRequest, "sourceRequest");
        this.panelCount = panelCount;
        this.lineCount = lineCount;
        this.textCodePoints = textCodePoints;
        // Computed once from the request root and the three counts; changing any of them gives a
        // different authorization root.
        this.rootSha256 = new CanonicalSha256(
                        "dtc-road-network:physical-sign-placement-authorization:v1")
                .put(sourceRequest.rootSha256())
                .put(panelCount).put(lineCount).put(textCodePoints)
                .finish();
    }

    static PhysicalSignPlacementAuthorization issue(IssueProof proof,
            PhysicalSignPlacementRequest request,
            int panelCount,
            int lineCount,
            int textCodePoints) {
        // The proof value is only null-checked; the sealed proof type is what limits who can call
        // this.
        Objects.requireNonNull(proof, "proof");
        return new PhysicalSignPlacementAuthorization(
                request, panelCount, lineCount, textCodePoints);
    }

    public PlannedSign sign() {
        return sourceRequest.sign();
    }

    public PhysicalSignPurpose purpose() {
        return sourceRequest.purpose();
    }

    public RoadPosition anchor() {
        return sourceRequest.anchor();
    }

    public PhysicalSignGeometry geometry() {
        return sourceRequest.geometry();
    }

    public int panelCount() {
        return panelCount;
    }

    public int lineCount() {
        return lineCount;
    }

    public int textCodePoints() {
        return textCodePoints;
    }

    public String sourceRequestRootSha256() {
        return sourceRequest.rootSha256();
    }

    public String rootSha256() {
        return rootSha256;
    }

    /** Topology reference root of the source request that must be cross-bound externally. */
    public String requiredTopologyCrossBindingRootSha256() {
        return sourceRequest.topologyReferenceRootSha256();
    }

    public boolean requiresExternalTopologyCrossBinding() {
        return true;
    }

    /**
     * Package-private, so code in this package can reach the full request while public callers see
     * only its parts.
     */
    PhysicalSignPlacementRequest sourceRequest() {
        return sourceRequest;
    }

    @Override
    public int compareTo(PhysicalSignPlacementAuthorization other) {
        return CANONICAL_ORDER.compare(this, other);
    }

    /**
     * Because this interface is sealed to the planner's AuthorizationIssueProof, code outside that
     * permitted type cannot produce a proof to pass to issue.
     */
    sealed interface IssueProof permits PhysicalSignPlacementPlanner.AuthorizationIssueProof {}
}
