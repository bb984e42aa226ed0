/*
 * Pairs an optional verified bundle with its failure code, detail text and admission receipt, and
 * refuses contradictory pairings when it is built. rootSha256 chains in the receipt's own digest
 * and, when a bundle is present, the bundle's digest. Every authorization query returns false
 * whatever the state.
 */
package com.ixnovik.roadnetwork.persistence.signage;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

public record TopologySignBundleAdmissionResult(
        Optional<VerifiedTopologySignBundle> bundle,
        TopologySignBundleAdmissionFailure failure,
        String detail,
        TopologySignBundleAdmissionReceipt receipt) {

    public TopologySignBundleAdmissionResult {
        bundle = Objects.requireNonNull(bundle, "bundle");
        failure = Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNull(detail, "detail");
        receipt = Objects.requireNonNull(receipt, "receipt");
        // A bundle is present exactly when failure is NONE, and the receipt's outcome must equal
        // the failure. A present bundle must also carry this same receipt, so bundle and result
        // cannot disagree.
        if (bundle.isPresent() != (failure == TopologySignBundleAdmissionFailure.NONE)
                || receipt.outcome() != failure
                || bundle.isPresent() && !bundle.orElseThrow().receipt().equals(receipt)) {
            throw new IllegalArgumentException("CONTRADICTORY_TOPOLOGY_SIGN_BUNDLE_ADMISSION_RESULT");
        }
    }

    public boolean admitted() {
        return bundle.isPresent();
    }

    public String rootSha256() {
        // The presence flag is hashed before the bundle digest, so an absent bundle and a present
        // one are encoded differently.
        return new CanonicalSha256("dtc-road-network:topology-sign-bundle-admission-result:v1")
                .put(bundle.isPresent())
                .put(bundle.map(VerifiedTopologySignBundle::rootSha256).orElse(""))
                .put(failure.name())
                .put(detail)
                .put(receipt.rootSha256())
                .finish();
    }

    public boolean persistenceAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }

    public boolean worldAccessAuthorized() {
        return false;
    }

    public boolean chunkLoadingAuthorized() {
        return false;
    }
}
