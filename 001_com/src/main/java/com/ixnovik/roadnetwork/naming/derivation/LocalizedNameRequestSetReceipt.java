/*
 * Records the accounting of one request-set compilation: counts submitted and examined, requests
 * prepared, work spent, and the digests of every input and output. The constructor enforces
 * ordering invariants for every outcome, and requires zero world, chunk, registry and store
 * activity. It also requires full, self-consistent accounting when the outcome is NONE.
 * receiptRootSha256() hashes every field in declaration order, followed by the eight fixed
 * capability flags, so the digest commits to both the numbers and the receipt's declared limits of
 * authority.
 */
package com.ixnovik.roadnetwork.naming.derivation;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public record LocalizedNameRequestSetReceipt(
    int budgetVersion,
    LocalizedNameRequestSetFailure outcome,
    long worldSeed,
    long routeRevision,
    int assignmentsSubmitted,
    int assignmentsExamined,
    int cityBoundAssignmentsExamined,
    int gatewayIdentitiesSubmitted,
    int distinctCitiesSubmitted,
    int distinctCitiesExamined,
    int distinctDesignations,
    int evidenceEntriesSubmitted,
    int evidenceEntriesExamined,
    int requestsPrepared,
    int cityRequestsPrepared,
    int roadRequestsPrepared,
    long cityContextLookups,
    long workUnits,
    long requiredWorkUnits,
    int worldReads,
    int chunkLoads,
    int registryLookups,
    int storeWrites,
    int worldWrites,
    String graphRootSha256,
    String roadFunctionPlanRootSha256,
    String roadFunctionLimitsRootSha256,
    String gatewayCityIdentityIndexRootSha256,
    String gatewayCityIdentityLimitsRootSha256,
    String biomeEvidenceIndexRootSha256,
    String biomeEvidenceSourceRootSha256,
    String limitsRootSha256,
    String requestSetRootSha256,
    String localizedNamePlanRootSha256) {

  public LocalizedNameRequestSetReceipt {
    Objects.requireNonNull(outcome, "outcome");
    // Invariants checked for any outcome: each examined count is at most its submitted count, each
    // count is at most its hard cap, and routeRevision is at least 1. Gateway identities may reach
    // 4 × 65,536 = 262,144. City plus road requests are summed in long, so two large ints cannot
    // wrap around to equal requestsPrepared. worldSeed is not constrained.
    if (budgetVersion != LocalizedNameRequestSetLimits.BUDGET_VERSION
        || routeRevision < 1
        || assignmentsSubmitted < 0
        || assignmentsSubmitted > LocalizedNameRequestSetLimits.HARD_MAX_ASSIGNMENTS
        || assignmentsExamined < 0
        || assignmentsExamined > assignmentsSubmitted
        || cityBoundAssignmentsExamined < 0
        || cityBoundAssignmentsExamined > assignmentsExamined
        || gatewayIdentitiesSubmitted < 0
        || gatewayIdentitiesSubmitted
            > LocalizedNameRequestSetLimits.HARD_MAX_ASSIGNMENTS * 4
        || distinctCitiesSubmitted < 0
        || distinctCitiesSubmitted > LocalizedNameRequestSetLimits.HARD_MAX_DISTINCT_CITIES
        || distinctCitiesSubmitted > gatewayIdentitiesSubmitted
        || distinctCitiesExamined < 0
        || distinctCitiesExamined > distinctCitiesSubmitted
        || distinctDesignations < 0
        || distinctDesignations > LocalizedNameRequestSetLimits.HARD_MAX_DISTINCT_DESIGNATIONS
        || evidenceEntriesSubmitted < 0
        || evidenceEntriesSubmitted > LocalizedNameRequestSetLimits.HARD_MAX_EVIDENCE_ENTRIES
        || evidenceEntriesExamined < 0
        || evidenceEntriesExamined > evidenceEntriesSubmitted
        || requestsPrepared < 0
        || requestsPrepared > LocalizedNameRequestSetLimits.HARD_MAX_REQUESTS
        || cityRequestsPrepared < 0
        || roadRequestsPrepared < 0
        || (long) cityRequestsPrepared + roadRequestsPrepared != requestsPrepared
        || cityContextLookups < 0
        || cityContextLookups > LocalizedNameRequestSetLimits.HARD_MAX_CITY_CONTEXT_LOOKUPS
        || workUnits < 0
        || workUnits > LocalizedNameRequestSetLimits.HARD_MAX_WORK_UNITS
        || requiredWorkUnits < 0
        || requiredWorkUnits > LocalizedNameRequestSetLimits.HARD_MAX_WORK_UNITS
        || worldReads != 0
        || chunkLoads != 0
        || registryLookups != 0
        || storeWrites != 0
        || worldWrites != 0) {
      throw new IllegalArgumentException("INVALID_LOCALIZED_NAME_REQUEST_SET_RECEIPT_ACCOUNTING");
    }
    // All eight input and limits digests must be valid SHA-256 strings, whatever the outcome.
    requireRoot(graphRootSha256, "graphRootSha256");
    requireRoot(roadFunctionPlanRootSha256, "roadFunctionPlanRootSha256");
    requireRoot(roadFunctionLimitsRootSha256, "roadFunctionLimitsRootSha256");
    requireRoot(gatewayCityIdentityIndexRootSha256, "gatewayCityIdentityIndexRootSha256");
    requireRoot(gatewayCityIdentityLimitsRootSha256, "gatewayCityIdentityLimitsRootSha256");
    requireRoot(biomeEvidenceIndexRootSha256, "biomeEvidenceIndexRootSha256");
    requireRoot(biomeEvidenceSourceRootSha256, "biomeEvidenceSourceRootSha256");
    requireRoot(limitsRootSha256, "limitsRootSha256");
    // The two output digests may be empty, which lets a rejected receipt carry no request set or
    // plan.
    requireOptionalRoot(requestSetRootSha256, "requestSetRootSha256");
    requireOptionalRoot(localizedNamePlanRootSha256, "localizedNamePlanRootSha256");
    // An accepted receipt must show that everything was examined. It must also show one request
    // per evidence entry, with entries equal to distinct cities plus distinct designations. For
    // example, 3 cities and 5 designations require 8 entries and 8 requests: 3 city requests and 5
    // road requests. Work spent must equal the compiler formula recomputed from these counts, and
    // both output digests must be present.
    if (outcome == LocalizedNameRequestSetFailure.NONE
        && (assignmentsExamined != assignmentsSubmitted
            || distinctCitiesExamined != distinctCitiesSubmitted
            || evidenceEntriesExamined != evidenceEntriesSubmitted
            || requestsPrepared != evidenceEntriesSubmitted
            || cityRequestsPrepared != distinctCitiesSubmitted
            || roadRequestsPrepared != distinctDesignations
            || evidenceEntriesSubmitted != (long) distinctCitiesSubmitted + distinctDesignations
            || workUnits != requiredWorkUnits
            || requiredWorkUnits
                != LocalizedNameRequestSetCompiler.requiredWorkUnits(
                    assignmentsSubmitted,
                    cityBoundAssignmentsExamined,
                    cityContextLookups,
                    distinctCitiesSubmitted,
                    evidenceEntriesSubmitted)
            || requestSetRootSha256.isEmpty()
            || localizedNamePlanRootSha256.isEmpty())) {
      throw new IllegalArgumentException(
          "INCOMPLETE_ACCEPTED_LOCALIZED_NAME_REQUEST_SET_RECEIPT");
    }
  }

  /**
   * The eight trailing literals mirror the flag methods below, in order: true, false, true, then
   * five false. They are constants, so edit a flag method and its literal together, or the digest
   * will stop matching what the receipt claims.
   */
  public String receiptRootSha256() {
    return new CanonicalSha256("dtc-road-network:localized-name-request-set-receipt:v1")
        .put(budgetVersion)
        .put(outcome.name())
        .put(worldSeed)
        .put(routeRevision)
        .put(assignmentsSubmitted)
        .put(assignmentsExamined)
        .put(cityBoundAssignmentsExamined)
        .put(gatewayIdentitiesSubmitted)
        .put(distinctCitiesSubmitted)
        .put(distinctCitiesExamined)
        .put(distinctDesignations)
        .put(evidenceEntriesSubmitted)
        .put(evidenceEntriesExamined)
        .put(requestsPrepared)
        .put(cityRequestsPrepared)
        .put(roadRequestsPrepared)
        .put(cityContextLookups)
        .put(workUnits)
        .put(requiredWorkUnits)
        .put(worldReads)
        .put(chunkLoads)
        .put(registryLookups)
        .put(storeWrites)
        .put(worldWrites)
        .put(graphRootSha256)
        .put(roadFunctionPlanRootSha256)
        .put(roadFunctionLimitsRootSha256)
        .put(gatewayCityIdentityIndexRootSha256)
        .put(gatewayCityIdentityLimitsRootSha256)
        .put(biomeEvidenceIndexRootSha256)
        .put(biomeEvidenceSourceRootSha256)
        .put(limitsRootSha256)
        .put(requestSetRootSha256)
        .put(localizedNamePlanRootSha256)
        .put(true)
        .put(false)
        .put(true)
        .put(false)
        .put(false)
        .put(false)
        .put(false)
        .put(false)
        .finish();
  }

  /**
   * These eight answers are the same for every receipt, accepted or rejected.
   */
  public boolean descriptiveOnly() {
    return true;
  }

  public boolean sourceAuthenticated() {
    return false;
  }

  public boolean citiesAuthenticationRequired() {
    return true;
  }

  public boolean persistenceAuthorized() {
    return false;
  }

  public boolean publicationAuthorized() {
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

  private static void requireRoot(String value, String name) {
    if (!CanonicalSha256.isSha256(value)) {
      throw new IllegalArgumentException("invalid " + name);
    }
  }

  /**
   * Null is always rejected, while an empty string passes. Any other value must be a valid SHA-256
   * string.
   */
  private static void requireOptionalRoot(String value, String name) {
    if (value == null || (!value.isEmpty() && !CanonicalSha256.isSha256(value))) {
      throw new IllegalArgumentException("invalid " + name);
    }
  }
}
