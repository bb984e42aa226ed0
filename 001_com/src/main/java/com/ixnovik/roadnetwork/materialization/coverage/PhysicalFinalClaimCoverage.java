/*
 * Checks that a collection of final physical-claim evidence covers a collection of expected
 * physical structure claims exactly once each, matching them by claim root hash. Expected claims
 * are indexed first. Final evidence is indexed next, and each item must name an expected root. The
 * expected roots are then walked in sorted key order, and each one needs evidence whose provenance
 * fields agree. The first problem found ends the check with a failure result that carries a
 * reason, the offending root and the counters so far.
 */
package com.ixnovik.roadnetwork.materialization.coverage;

import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class PhysicalFinalClaimCoverage {
    private PhysicalFinalClaimCoverage() {
    }

    static Check verify(Collection<PhysicalStructureClaim> expectedClaims,
                        Collection<FinalPhysicalClaimEvidence> finalClaims) {
        Objects.requireNonNull(expectedClaims, "expectedClaims");
        Objects.requireNonNull(finalClaims, "finalClaims");
        TreeMap<String, PhysicalStructureClaim> expected = new TreeMap<>();
        for (PhysicalStructureClaim claim : expectedClaims) {
            PhysicalStructureClaim value = Objects.requireNonNull(claim, "expectedClaim");
            // Duplicate roots fail at once with both counters zero; putIfAbsent keeps the first
            // claim seen, and the later one is reported.
            if (expected.putIfAbsent(value.rootSha256(), value) != null) {
                return Check.failure(
                        PhysicalStructureWriteCoverageFailure.DUPLICATE_PHYSICAL_CLAIM,
                        value.rootSha256(), 0, 0);
            }
        }
        TreeMap<String, FinalPhysicalClaimEvidence> finals = new TreeMap<>();
        for (FinalPhysicalClaimEvidence finalClaim : finalClaims) {
            FinalPhysicalClaimEvidence value = Objects.requireNonNull(finalClaim, "finalClaim");
            if (finals.putIfAbsent(value.physicalClaimRootSha256(), value) != null) {
                return Check.failure(
                        PhysicalStructureWriteCoverageFailure.DUPLICATE_CORE_PHYSICAL_CLAIM,
                        value.physicalClaimRootSha256(), 0, 0);
            }
            // Each item is checked as it is inserted, so a repeated root is reported as a
            // duplicate before it could be reported as extra.
            if (!expected.containsKey(value.physicalClaimRootSha256())) {
                return Check.failure(
                        PhysicalStructureWriteCoverageFailure.EXTRA_FINAL_PHYSICAL_WRITE,
                        value.physicalClaimRootSha256(), 0, 0);
            }
        }
        // The examined count includes the entry that fails, while matched counts only entries that
        // passed; a failure at the third sorted root gives examined 3 and matched 2.
        int examined = 0;
        int matched = 0;
        for (Map.Entry<String, PhysicalStructureClaim> entry : expected.entrySet()) {
            examined++;
            PhysicalStructureClaim source = entry.getValue();
            FinalPhysicalClaimEvidence actual = finals.get(entry.getKey());
            if (actual == null) {
                return Check.failure(
                        PhysicalStructureWriteCoverageFailure.MISSING_FINAL_PHYSICAL_WRITE,
                        entry.getKey(), examined, matched);
            }
            // The route list must be exactly a one-element list holding the claim's route id, so
            // an empty list or the same id listed twice both fail.
            if (!actual.write().equals(source.write()) ||
                    actual.vehicleCapable() != source.vehicleCapable() ||
                    !actual.routeIds().equals(List.of(source.routeId())) ||
                    !actual.physicalClaimRootSha256().equals(source.rootSha256()) ||
                    !actual.manifestRootSha256().equals(source.manifestRootSha256())) {
                return Check.failure(
                        PhysicalStructureWriteCoverageFailure.FINAL_PHYSICAL_PROVENANCE_MISMATCH,
                        entry.getKey(), examined, matched);
            }
            matched++;
        }
        if (finals.size() != expected.size()) {
            return Check.failure(
                    PhysicalStructureWriteCoverageFailure.EXTRA_FINAL_PHYSICAL_WRITE,
                    "physical claim count", examined, matched);
        }
        return Check.success(finals, examined, matched);
    }

    /**
     * A result whose failure is NONE and whose detail is empty means success; only a success
     * result carries a non-empty map.
     */
    record Check(PhysicalStructureWriteCoverageFailure failure, String detail,
                 Map<String, FinalPhysicalClaimEvidence> matchedByPhysicalRoot,
                 int expectedClaimsExamined, int finalClaimsMatched) {
        Check {
            Objects.requireNonNull(failure, "failure");
            Objects.requireNonNull(detail, "detail");
            // Map.copyOf gives an unmodifiable copy and rejects null keys or values; the sorted
            // order of the TreeMap passed in is not kept.
            matchedByPhysicalRoot = Map.copyOf(Objects.requireNonNull(
                    matchedByPhysicalRoot, "matchedByPhysicalRoot"));
        }

        private static Check success(Map<String, FinalPhysicalClaimEvidence> matchedByRoot,
                                     int examined, int matched) {
            return new Check(PhysicalStructureWriteCoverageFailure.NONE, "", matchedByRoot,
                    examined, matched);
        }

        private static Check failure(PhysicalStructureWriteCoverageFailure failure,
                                     String detail, int examined, int matched) {
            // Failure results always carry an empty map, so callers must read the failure code
            // before using the map.
            return new Check(failure, detail, Map.of(), examined, matched);
        }
    }
}
