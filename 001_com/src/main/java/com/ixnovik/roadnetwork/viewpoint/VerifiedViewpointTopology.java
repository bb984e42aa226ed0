/*
 * Holds a fixed set of SHA-256 roots, a selection count, a limits object and a receipt, and hashes
 * them into a single root at construction. Instances come only from issue, which demands an
 * IssueProof. That interface is sealed to ViewpointTopologyVerifier.TopologyIssueProof, so only
 * code that can obtain such a proof can create an instance. Every field is final, and the limits
 * object is exposed only through its root.
 */
package com.ixnovik.roadnetwork.viewpoint;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * Opaque record, issued only with a verifier proof, of the artifact roots, limits
 * and receipt a viewpoint topology was checked against, bound by one root hash.
 */
public final class VerifiedViewpointTopology {
    /**
     * These four are copied as-is from the artifacts object; unlike the five roots below, they are
     * not rechecked by requireRoot here.
     */
    private final String viewpointSetRootSha256;
    private final String viewpointArtifactSha256;
    private final String accessSetRootSha256;
    private final String accessArtifactSha256;
    private final String graphRootSha256;
    private final String engineeringRootSha256;
    private final String referenceSetRootSha256;
    private final String bindingSetRootSha256;
    private final String chunkSetRootSha256;
    /**
     * Zero is allowed; negative values are rejected.
     */
    private final int selectionCount;
    private final ViewpointTopologyLimits limits;
    private final ViewpointTopologyReceipt receipt;
    /**
     * Binds every other field under the domain string, so a change to any input changes this
     * value.
     */
    private final String rootSha256;

    private VerifiedViewpointTopology(ViewpointTopologyArtifactRoots artifacts, String graphRootSha256,
            String engineeringRootSha256, String referenceSetRootSha256, String bindingSetRootSha256,
            String chunkSetRootSha256, int selectionCount, ViewpointTopologyLimits limits,
            ViewpointTopologyReceipt receipt) {
        Objects.requireNonNull(artifacts, "artifacts");
        this.viewpointSetRootSha256 = artifacts.viewpointSetRootSha256();
        this.viewpointArtifactSha256 = artifacts.viewpointArtifactSha256();
        this.accessSetRootSha256 = artifacts.accessSetRootSha256();
        this.accessArtifactSha256 = artifacts.accessArtifactSha256();
        this.graphRootSha256 = requireRoot(graphRootSha256, "graphRootSha256");
        this.engineeringRootSha256 = requireRoot(engineeringRootSha256, "engineeringRootSha256");
        this.referenceSetRootSha256 = requireRoot(referenceSetRootSha256, "referenceSetRootSha256");
        this.bindingSetRootSha256 = requireRoot(bindingSetRootSha256, "bindingSetRootSha256");
        this.chunkSetRootSha256 = requireRoot(chunkSetRootSha256, "chunkSetRootSha256");
        if (selectionCount < 0) throw new IllegalArgumentException("negative selectionCount");
        this.selectionCount = selectionCount;
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // The four artifact roots enter only through artifacts.rootSha256(), and the count is
        // hashed as its decimal string. Reordering these put calls changes every root.
        rootSha256 = new CanonicalSha256("dtc-road-network:verified-viewpoint-topology:v1")
                .put(artifacts.rootSha256()).put(this.graphRootSha256).put(this.engineeringRootSha256)
                .put(this.referenceSetRootSha256).put(this.bindingSetRootSha256).put(this.chunkSetRootSha256)
                .put(selectionCount).put(limits.rootSha256()).put(receipt.rootSha256()).finish();
    }

    static VerifiedViewpointTopology issue(IssueProof proof, ViewpointTopologyArtifactRoots artifacts,
            String graphRootSha256, String engineeringRootSha256, String referenceSetRootSha256,
            String bindingSetRootSha256, String chunkSetRootSha256, int selectionCount,
            ViewpointTopologyLimits limits, ViewpointTopologyReceipt receipt) {
        // The proof is only checked for null and is not part of the root; its type alone restricts
        // who can call this method.
        Objects.requireNonNull(proof, "proof");
        return new VerifiedViewpointTopology(artifacts, graphRootSha256, engineeringRootSha256, referenceSetRootSha256,
                bindingSetRootSha256, chunkSetRootSha256, selectionCount, limits, receipt);
    }

    public String viewpointSetRootSha256() {
        return viewpointSetRootSha256;
    }

    public String viewpointArtifactSha256() {
        return viewpointArtifactSha256;
    }

    public String accessSetRootSha256() {
        return accessSetRootSha256;
    }

    public String accessArtifactSha256() {
        return accessArtifactSha256;
    }

    public String graphRootSha256() {
        return graphRootSha256;
    }

    public String engineeringRootSha256() {
        return engineeringRootSha256;
    }

    public String referenceSetRootSha256() {
        return referenceSetRootSha256;
    }

    public String bindingSetRootSha256() {
        return bindingSetRootSha256;
    }

    public String chunkSetRootSha256() {
        return chunkSetRootSha256;
    }

    public int selectionCount() {
        return selectionCount;
    }

    /**
     * Returns only the limits root, so callers can compare limits without receiving the object.
     */
    public String limitsRootSha256() {
        return limits.rootSha256();
    }

    public ViewpointTopologyReceipt receipt() {
        return receipt;
    }

    public String rootSha256() {
        return rootSha256;
    }

    private static String requireRoot(String value, String fieldName) {
        // isSha256 accepts only 64 lowercase hex characters, so uppercase or null roots fail here,
        // with the field name in the message.
        if (!CanonicalSha256.isSha256(value))
            throw new IllegalArgumentException(fieldName + " must be a lowercase SHA-256 root");
        return value;
    }

    /**
     * Sealing limits implementations to the verifier's proof type, which is what gates issue.
     */
    sealed interface IssueProof permits ViewpointTopologyVerifier.TopologyIssueProof {
    }
}
