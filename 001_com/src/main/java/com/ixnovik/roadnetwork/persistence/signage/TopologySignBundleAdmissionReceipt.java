/*
 * Records the counts, work totals, outcome and four SHA-256 roots of one sign-bundle admission
 * attempt, and rejects any inconsistent combination when it is built. It also folds every field
 * into one domain-separated digest. The compact constructor checks the numeric ranges first, then
 * the outcome and the format of each root, and last the stricter rules that hold only for an
 * admitted outcome.
 */
package com.ixnovik.roadnetwork.persistence.signage;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public record TopologySignBundleAdmissionReceipt(
        int budgetVersion,
        int submittedGatewayPublications,
        int examinedGatewayPublications,
        int submittedGatewayIdentities,
        int examinedGatewayEndpoints,
        int matchedGatewayIdentities,
        long fixedBindingWork,
        long workUnits,
        TopologySignBundleAdmissionFailure outcome,
        String baseManifestRootSha256,
        String signBundleManifestRootSha256,
        String signBundleManifestArtifactSha256,
        String limitsRootSha256) {

    public TopologySignBundleAdmissionReceipt {
        // Only budget version 1 is accepted. Counts must be non-negative, examined publications
        // may not exceed submitted ones, and matches may not exceed examined endpoints. Total work
        // units must include the fixed binding work, so fixedBindingWork 48 with workUnits 40 is
        // rejected.
        if (budgetVersion != 1 || submittedGatewayPublications < 0 || examinedGatewayPublications < 0
                || examinedGatewayPublications > submittedGatewayPublications || submittedGatewayIdentities < 0
                || examinedGatewayEndpoints < 0 || matchedGatewayIdentities < 0
                || matchedGatewayIdentities > examinedGatewayEndpoints || fixedBindingWork < 0
                || workUnits < fixedBindingWork) {
            throw new IllegalArgumentException("INVALID_TOPOLOGY_SIGN_BUNDLE_ADMISSION_RECEIPT");
        }
        // A null outcome is rejected here so that rootSha256 can safely call outcome.name().
        outcome = Objects.requireNonNull(outcome, "outcome");
        requireRoot(baseManifestRootSha256, "base manifest");
        requireRoot(signBundleManifestRootSha256, "sign-bundle manifest");
        requireRoot(signBundleManifestArtifactSha256, "sign-bundle manifest artifact");
        requireRoot(limitsRootSha256, "limits");
        // An admitted bundle must have done the full fixed binding work and examined everything submitted.
        if (outcome == TopologySignBundleAdmissionFailure.NONE
                && (fixedBindingWork != 48L
                || examinedGatewayPublications != submittedGatewayPublications
                || examinedGatewayEndpoints != submittedGatewayIdentities
                || matchedGatewayIdentities != submittedGatewayIdentities)) {
            throw new IllegalArgumentException("INCOMPLETE_TOPOLOGY_SIGN_BUNDLE_ADMISSION_RECEIPT");
        }
    }

    /**
     * Hashes every component in declaration order, with the outcome hashed by its enum name.
     * Reordering the puts or renaming a constant therefore changes the digest.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:topology-sign-bundle-admission-receipt:v1")
                .put(budgetVersion)
                .put(submittedGatewayPublications)
                .put(examinedGatewayPublications)
                .put(submittedGatewayIdentities)
                .put(examinedGatewayEndpoints)
                .put(matchedGatewayIdentities)
                .put(fixedBindingWork)
                .put(workUnits)
                .put(outcome.name())
                .put(baseManifestRootSha256)
                .put(signBundleManifestRootSha256)
                .put(signBundleManifestArtifactSha256)
                .put(limitsRootSha256)
                .finish();
    }

    /**
     * Format checking is left to CanonicalSha256.isSha256; the label only shapes the error
     * message.
     */
    private static void requireRoot(String root, String label) {
        if (!CanonicalSha256.isSha256(root)) throw new IllegalArgumentException("invalid " + label + " root");
    }
}
