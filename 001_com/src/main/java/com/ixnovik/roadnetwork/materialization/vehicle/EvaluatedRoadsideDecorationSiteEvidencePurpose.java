/*
 * Records one evaluated purpose at a site: a requirement root, the purpose, the observation,
 * exact-state and facts roots it was judged against, and a root derived from all five. The short
 * constructor computes that root. The canonical constructor recomputes it and rejects any record
 * whose stored root disagrees, so a record cannot carry a root inconsistent with its fields.
 * Ordering by requirement root, purpose name and observation root gives the cell type its sort and
 * duplicate check.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

public record EvaluatedRoadsideDecorationSiteEvidencePurpose(
        String requirementRootSha256,
        RoadsideDecorationSitePurpose purpose,
        String observationRootSha256,
        String exactStateRootSha256,
        String factsRootSha256,
        String rootSha256
) implements Comparable<EvaluatedRoadsideDecorationSiteEvidencePurpose> {
    /**
     * Compares the purpose by enum name, not ordinal, so the order follows the constant names as
     * strings. Exact-state and facts roots take no part in the comparison.
     */
    private static final Comparator<EvaluatedRoadsideDecorationSiteEvidencePurpose> ORDER =
            Comparator.comparing(EvaluatedRoadsideDecorationSiteEvidencePurpose::requirementRootSha256)
                    .thenComparing(value -> value.purpose().name())
                    .thenComparing(EvaluatedRoadsideDecorationSiteEvidencePurpose::observationRootSha256);

    /**
     * Package-private convenience constructor. The root it computes is checked again by the
     * canonical constructor, so calculateRoot runs twice.
     */
    EvaluatedRoadsideDecorationSiteEvidencePurpose(String requirementRootSha256,
                                                   RoadsideDecorationSitePurpose purpose,
                                                   String observationRootSha256,
                                                   String exactStateRootSha256,
                                                   String factsRootSha256) {
        this(requirementRootSha256, purpose, observationRootSha256, exactStateRootSha256,
                factsRootSha256, calculateRoot(requirementRootSha256, purpose,
                        observationRootSha256, exactStateRootSha256, factsRootSha256));
    }

    public EvaluatedRoadsideDecorationSiteEvidencePurpose {
        // Checked before calculateRoot, which calls purpose.name(), so a direct call to the
        // canonical constructor with a null purpose fails with a named NullPointerException.
        Objects.requireNonNull(purpose, "purpose");
        for (String root : new String[]{requirementRootSha256, observationRootSha256,
                exactStateRootSha256, factsRootSha256, rootSha256}) {
            if (!CanonicalSha256.isSha256(root)) {
                throw new IllegalArgumentException("invalid evaluated decoration-site purpose root");
            }
        }
        if (!calculateRoot(requirementRootSha256, purpose, observationRootSha256,
                exactStateRootSha256, factsRootSha256).equals(rootSha256)) {
            throw new IllegalArgumentException("evaluated decoration-site purpose root mismatch");
        }
    }

    @Override
    public int compareTo(EvaluatedRoadsideDecorationSiteEvidencePurpose other) {
        return ORDER.compare(this, other);
    }

    private static String calculateRoot(String requirementRootSha256,
                                        RoadsideDecorationSitePurpose purpose,
                                        String observationRootSha256,
                                        String exactStateRootSha256,
                                        String factsRootSha256) {
        // The purpose is hashed by name, so renaming an enum constant changes every root computed
        // for it.
        return new CanonicalSha256("dtc-road-network:evaluated-roadside-decoration-site-evidence-purpose:v1")
                .put(requirementRootSha256)
                .put(purpose.name())
                .put(observationRootSha256)
                .put(exactStateRootSha256)
                .put(factsRootSha256)
                .finish();
    }
}
