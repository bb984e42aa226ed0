/*
 * Records the outcome of one publication attempt and refuses, at construction, any combination of
 * fields that contradicts itself. A present basis defines acceptance. The constructor ties the
 * failure code, bundle, detail text, receipt outcome and store result to that one fact. A separate
 * rule for each failure category says whether a store result may or must appear.
 */
package com.ixnovik.roadnetwork.publication;

import com.ixnovik.roadnetwork.persistence.RoadPlanCommitAddress;
import com.ixnovik.roadnetwork.persistence.RoadPlanCommitResult;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanCommitCertificate;

import java.util.Objects;
import java.util.Optional;

/** Outcome of a road plan publication; a rejection carries exactly one reason and is distinct from acceptance. */
public record RoadPlanPublicationResult(Optional<PublishedRoadPlanBasis> basis,
                                        Optional<VerifiedRoadPlanBundle> bundle,
                                        Optional<RoadPlanCommitResult> storeResult,
                                        RoadPlanPublicationFailure failure,
                                        String detail,
                                        RoadPlanPublicationReceipt receipt) {
    public RoadPlanPublicationResult {
        basis = Objects.requireNonNull(basis, "basis");
        bundle = Objects.requireNonNull(bundle, "bundle");
        storeResult = Objects.requireNonNull(storeResult, "storeResult");
        failure = Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNull(detail, "detail");
        receipt = Objects.requireNonNull(receipt, "receipt");
        // An accepted result needs failure NONE, a present bundle and an empty detail. A rejection
        // needs a failure other than NONE, no basis, no bundle and a non-empty detail. In both
        // cases the receipt's outcome must equal the failure.
        boolean accepted = basis.isPresent();
        if (accepted != (failure == RoadPlanPublicationFailure.NONE)
                || accepted != bundle.isPresent()
                || receipt.outcome() != failure
                || accepted && !detail.isEmpty()
                || !accepted && detail.isEmpty()) {
            throw new IllegalArgumentException("CONTRADICTORY_ROAD_PLAN_PUBLICATION_RESULT");
        }
        // The address comparison ties the certificate to both the basis and the bundle manifest,
        // and the preflight root ties it to the bundle's archive preflight.
        if (accepted) {
            // A success must match the accepted store certificate, the basis and the bundle exactly.
            if (storeResult.isEmpty() || !storeResult.orElseThrow().accepted()
                    || storeResult.orElseThrow().certificate().isEmpty()
                    || !storeResult.orElseThrow().certificate().orElseThrow().address()
                    .equals(basis.orElseThrow().address())
                    || !storeResult.orElseThrow().certificate().orElseThrow().address()
                    .equals(RoadPlanCommitAddress.from(bundle.orElseThrow().manifest()))
                    || !storeResult.orElseThrow().certificate().orElseThrow().preflightRootSha256()
                    .equals(bundle.orElseThrow().archivePreflight().rootSha256())) {
                throw new IllegalArgumentException("ACCEPTED_PUBLICATION_STORE_MISMATCH");
            }
        } else if (failure == RoadPlanPublicationFailure.COMMIT_STORE_REJECTED) {
            if (storeResult.isEmpty() || storeResult.orElseThrow().accepted()) {
                throw new IllegalArgumentException("INVALID_PUBLICATION_STORE_REJECTION");
            }
        } else if (failure == RoadPlanPublicationFailure.ACTIVATION_BASIS_MISMATCH
                || failure == RoadPlanPublicationFailure.CURRENT_CITIES_GENERATION_CHANGED_AFTER_COMMIT) {
            // Post-commit rejections still carry the accepted store result and its certificate.
            if (storeResult.isEmpty() || !storeResult.orElseThrow().accepted()
                    || storeResult.orElseThrow().certificate().isEmpty()) {
                throw new IllegalArgumentException("INVALID_POSTCOMMIT_ACTIVATION_BASIS_REJECTION");
            }
        } else if (storeResult.isPresent()) {
            throw new IllegalArgumentException("PRESTORE_REJECTION_EXPOSED_STORE_RESULT");
        }
    }

    public boolean accepted() {
        return basis.isPresent();
    }

    /**
     * Empty when there is no store result or it holds no certificate. The constructor requires a
     * certificate for accepted results and for the two post-commit rejections.
     */
    public Optional<VerifiedRoadPlanCommitCertificate> certificate() {
        return storeResult.flatMap(RoadPlanCommitResult::certificate);
    }
}
