/*
 * The accepted result of generation-bound coarse engineering: a corridor generation binding, four
 * configuration roots, one accepted EngineeringDecision per edge id, and an accepted receipt. The
 * private constructor copies the decisions into a sorted map and cross-checks the receipt against
 * the binding and roots. It then derives a root hash from all of these, so equal contents give
 * equal roots whatever the caller's map order. matches tests whether the payload fits a requested
 * binding and road graph. The authorization flags all return false.
 */
package com.ixnovik.roadnetwork.planning.corridor;

import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.planning.EngineeringDecision;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** Verified generation-bound corridor-and-engineering payload that grants no external authority. */
public final class VerifiedGenerationBoundCoarseEngineering {
    /**
     * Both the private constructor and package-private issue require a non-null instance of this
     * package-private interface.
     */
    interface IssueProof {}

    private final CorridorGenerationBinding binding;
    private final String inputSetRootSha256;
    private final String corridorLimitsRootSha256;
    private final String engineeringPolicyRootSha256;
    private final String adapterLimitsRootSha256;
    private final Map<String, EngineeringDecision> decisions;
    private final GenerationBoundCoarseEngineeringReceipt receipt;
    private final String rootSha256;

    private VerifiedGenerationBoundCoarseEngineering(
            IssueProof proof,
            CorridorGenerationBinding binding,
            String inputSetRootSha256,
            String corridorLimitsRootSha256,
            String engineeringPolicyRootSha256,
            String adapterLimitsRootSha256,
            Map<String, EngineeringDecision> decisions,
            GenerationBoundCoarseEngineeringReceipt receipt) {
        Objects.requireNonNull(proof, "proof");
        this.binding = Objects.requireNonNull(binding, "binding");
        this.inputSetRootSha256 = requireRoot(inputSetRootSha256, "input set root");
        this.corridorLimitsRootSha256 =
                requireRoot(corridorLimitsRootSha256, "corridor limits root");
        this.engineeringPolicyRootSha256 =
                requireRoot(engineeringPolicyRootSha256, "engineering policy root");
        this.adapterLimitsRootSha256 =
                requireRoot(adapterLimitsRootSha256, "adapter limits root");
        Objects.requireNonNull(decisions, "suppliedDecisions");
        // Sorted copy; null, unaccepted or duplicate entries are rejected.
        TreeMap<String, EngineeringDecision> sorted = new TreeMap<>();
        // Copying into a TreeMap fixes iteration to natural id order, so the hash below does not
        // depend on the supplied map's order. A single unaccepted decision rejects the whole set.
        decisions.forEach((id, decision) -> {
            if (id == null || decision == null || !decision.accepted()
                    || sorted.putIfAbsent(id, decision) != null) {
                throw new IllegalArgumentException("INVALID_BOUND_ENGINEERING_DECISION_SET");
            }
        });
        this.decisions = Collections.unmodifiableMap(sorted);
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // The receipt must be an accepted one whose decision count equals the map size and whose
        // roots equal the binding's scope and topology roots and the four supplied roots. Together
        // with the receipt's own completeness rule, this makes the decision count equal to
        // topologyEdgesSubmitted.
        if (receipt.outcome() != GenerationBoundCoarseEngineeringFailure.NONE
                || receipt.decisionsAccepted() != this.decisions.size()
                || !receipt.scopeRootSha256().equals(binding.rootSha256())
                || !receipt.topologyRootSha256().equals(binding.topologyRootSha256())
                || !receipt.inputSetRootSha256().equals(inputSetRootSha256)
                || !receipt.corridorLimitsRootSha256().equals(corridorLimitsRootSha256)
                || !receipt.engineeringPolicyRootSha256().equals(engineeringPolicyRootSha256)
                || !receipt.adapterLimitsRootSha256().equals(adapterLimitsRootSha256)) {
            throw new IllegalArgumentException("BOUND_ENGINEERING_RECEIPT_MISMATCH");
        }
        // The hash covers the binding root, the four roots, the receipt root and the decision
        // count, followed by the id and digest pairs.
        CanonicalSha256 hash = new CanonicalSha256(
                        "dtc-road-network:verified-generation-bound-coarse-engineering:v1")
                .put(binding.rootSha256())
                .put(inputSetRootSha256)
                .put(corridorLimitsRootSha256)
                .put(engineeringPolicyRootSha256)
                .put(adapterLimitsRootSha256)
                .put(receipt.rootSha256())
                .put(this.decisions.size());
        // Ids are visited in ascending order because the map wraps the sorted copy.
        this.decisions.forEach((id, decision) ->
                hash.put(id).put(decision.deterministicDigest()));
        this.rootSha256 = hash.finish();
    }

    /**
     * Forwards unchanged to the private constructor, which does all validation.
     */
    static VerifiedGenerationBoundCoarseEngineering issue(
            IssueProof proof,
            CorridorGenerationBinding binding,
            String inputSetRootSha256,
            String corridorLimitsRootSha256,
            String engineeringPolicyRootSha256,
            String adapterLimitsRootSha256,
            Map<String, EngineeringDecision> decisions,
            GenerationBoundCoarseEngineeringReceipt receipt) {
        return new VerifiedGenerationBoundCoarseEngineering(
                proof,
                binding,
                inputSetRootSha256,
                corridorLimitsRootSha256,
                engineeringPolicyRootSha256,
                adapterLimitsRootSha256,
                decisions,
                receipt);
    }

    public CorridorGenerationBinding binding() { return binding; }
    public String inputSetRootSha256() { return inputSetRootSha256; }
    public String corridorLimitsRootSha256() { return corridorLimitsRootSha256; }
    public String engineeringPolicyRootSha256() { return engineeringPolicyRootSha256; }
    public String adapterLimitsRootSha256() { return adapterLimitsRootSha256; }
    public Map<String, EngineeringDecision> decisions() { return decisions; }
    public GenerationBoundCoarseEngineeringReceipt receipt() { return receipt; }
    public String rootSha256() { return rootSha256; }

    /**
     * True only when the binding is equal, the graph is non-null, the graph digest equals the
     * bound topology root, and the graph's edge count equals the decision count with every edge id
     * having a decision. A graph with edges a, b and d against decisions for a, b and c returns
     * false at edge d.
     */
    public boolean matches(CorridorGenerationBinding requested, SparseRoadGraph graph) {
        return binding.equals(requested)
                && graph != null
                && graph.deterministicDigest().equals(binding.topologyRootSha256())
                && graph.edges().size() == decisions.size()
                && graph.edges().stream().allMatch(edge -> decisions.containsKey(edge.id()));
    }

    /** Shape validity is not source authentication. */
    public boolean sourceAuthenticated() { return false; }
    /**
     * Like sourceAuthenticated, this and the three flags below are constant false whatever the
     * payload holds.
     */
    public boolean persistenceAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    /**
     * Unlike the receipt's error codes, the message here is a lowercase phrase naming the root.
     */
    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return value;
    }
}
