/*
 * Pairs an optional verified reachability with its failure code, a short detail text and the
 * search receipt. It rejects any combination that contradicts itself and digests the whole result.
 */
package com.ixnovik.roadnetwork.connectivity;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

/** A reachability verification result, including the receipt of a failed search. */
public record NetworkReachabilityVerificationResult(
        Optional<VerifiedNetworkReachability> reachability,
        NetworkReachabilityFailure failure,
        String detail,
        NetworkReachabilityReceipt receipt) {

    /**
     * The reachability is present exactly when failure is NONE, the receipt outcome must equal
     * failure, and a present reachability must hold a receipt with the same root. Detail is at
     * most 512 UTF-16 chars, has no control characters and is empty on success.
     */
    public NetworkReachabilityVerificationResult {
        final var checkedReachability = Objects.requireNonNull(reachability, "reachability");
        Objects.requireNonNull(failure, "failure");
        final var checkedDetail = Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        final boolean receiptMatches = checkedReachability
                .map(value -> value.receipt().rootSha256().equals(receipt.rootSha256()))
                .orElse(true);
        if (checkedReachability.isPresent() != (failure == NetworkReachabilityFailure.NONE)
                || receipt.outcome() != failure
                || !receiptMatches
                || checkedDetail.length() > 512
                || checkedDetail.codePoints().anyMatch(Character::isISOControl)
                || (failure == NetworkReachabilityFailure.NONE && !checkedDetail.isEmpty())) {
            throw new IllegalArgumentException("contradictory reachability result");
        }
    }

    public boolean verified() { return reachability.isPresent(); }

    /**
     * An absent reachability is hashed as a fixed placeholder, so a failed result still gets a
     * root covering its failure, detail and receipt.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:network-reachability-result:v1")
                .put(failure.name()).put(detail).put(receipt.rootSha256())
                .put(reachability.map(VerifiedNetworkReachability::rootSha256).orElse("<no-reachability>"))
                .finish();
    }

    public String provenanceRootSha256() { return rootSha256(); }
}
