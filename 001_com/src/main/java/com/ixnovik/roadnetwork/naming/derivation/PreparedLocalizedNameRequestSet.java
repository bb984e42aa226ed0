/*
 * Bundles the final prepared localized name requests with the plan built from them and a receipt,
 * and proves at construction that every piece agrees. Construction only runs through issue, which
 * needs an IssueProof, and the sealed interface admits only the compiler's RequestSetIssueProof.
 * The constructor reads the input roots itself from the graph, road function plan, gateway index
 * and biome evidence index. It then checks request order, counts city requests and hashes the
 * request list, and compares every receipt field and the plan entries against those derived values
 * before computing rootSha256. request does a binary search over the sorted list.
 */
package com.ixnovik.roadnetwork.naming.derivation;

import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.naming.LocalizedNamePlanner;
import com.ixnovik.roadnetwork.naming.gateway.GatewayCityIdentityIndex;
import com.ixnovik.roadnetwork.routing.RoadFunctionPlan;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Complete, immutable, process-local result of preparing localized road/city name requests,
 * bound to the graph, road function plan, gateway city identities and biome evidence it was built from.
 */
public final class PreparedLocalizedNameRequestSet {
    public static final int FORMAT_VERSION = 1;

    /**
     * Root fields are read off the input objects in the constructor, never taken from the receipt;
     * the receipt is instead checked against them.
     */
    private final long worldSeed; private final String graphRootSha256; private final String roadFunctionPlanRootSha256;
    private final String gatewayCityIdentityIndexRootSha256;
    private final String biomeEvidenceIndexRootSha256; private final String biomeEvidenceSourceRootSha256;
    private final LocalizedNameRequestSetLimits limits; private final LocalizedNameRequestSetReceipt receipt;
    /**
     * Requests are sorted by stableId with no repeats, and request relies on that order.
     */
    private final List<LocalizedNamePlanner.Request> requests; private final LocalizedNamePlanner.Plan localizedNamePlan;
    /**
     * requestSetRootSha256 covers only the seed and the requests, while rootSha256 also covers the
     * roots, limits, receipt, plan and flags.
     */
    private final String requestSetRootSha256; private final String rootSha256;

    /**
     * Sealed with a single permitted type, so only
     * LocalizedNameRequestSetCompiler.RequestSetIssueProof can satisfy the proof argument of issue
     * and the constructor.
     */
    sealed interface IssueProof permits LocalizedNameRequestSetCompiler.RequestSetIssueProof {}

    private PreparedLocalizedNameRequestSet(IssueProof proof, long worldSeed, SparseRoadGraph graph,
                                            RoadFunctionPlan roadFunctionPlan,
                                            GatewayCityIdentityIndex gatewayCityIdentityIndex,
                                            NamedTargetBiomeEvidenceIndex biomeEvidenceIndex,
                                            LocalizedNameRequestSetLimits limits,
                                            LocalizedNameRequestSetReceipt receipt,
                                            List<LocalizedNamePlanner.Request> suppliedRequests,
                                            LocalizedNamePlanner.Plan localizedNamePlan) {
        Objects.requireNonNull(proof, "issueProof");
        Objects.requireNonNull(graph, "graph"); Objects.requireNonNull(roadFunctionPlan, "roadFunctionPlan");
        Objects.requireNonNull(gatewayCityIdentityIndex, "cityIdentities"); Objects.requireNonNull(biomeEvidenceIndex, "biomeEvidence");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        this.worldSeed = worldSeed;
        // The graph root comes from deterministicDigest; every other object's graph root and the
        // receipt's must equal it.
        this.graphRootSha256 = graph.deterministicDigest();
        this.roadFunctionPlanRootSha256 = roadFunctionPlan.rootSha256();
        this.gatewayCityIdentityIndexRootSha256 = gatewayCityIdentityIndex.rootSha256();
        this.biomeEvidenceIndexRootSha256 = biomeEvidenceIndex.rootSha256();
        this.biomeEvidenceSourceRootSha256 = biomeEvidenceIndex.descriptiveSourceRootSha256();
        this.requests = List.copyOf(Objects.requireNonNull(suppliedRequests, "suppliedRequests"));
        this.localizedNamePlan = Objects.requireNonNull(localizedNamePlan, "localizedNamePlan");

        // Strictly ascending stableId order also rules out duplicates; cities counts requests
        // whose kind isCity, and the rest are counted as road requests in the receipt check.
        int cities = 0; LocalizedNamePlanner.Request previous = null;
        for (LocalizedNamePlanner.Request request : requests) {
            Objects.requireNonNull(request, "request");
            if (previous != null && previous.stableId().compareTo(request.stableId()) >= 0) {
                throw new IllegalArgumentException("NON_CANONICAL_LOCALIZED_NAME_REQUEST_SET");
            }
            if (request.kind().isCity()) { cities++; }
            previous = request;
        }
        // Computed before the binding check because the receipt's requestSetRootSha256 is compared
        // against it.
        this.requestSetRootSha256 = requestSetRoot(worldSeed, requests);
        // One failed comparison rejects the whole set. The checks cover a shared graph root across
        // the plan, gateway index and evidence index; an evidence index bound to the same plan and
        // gateway roots; the plan's seed and entry count; a successful receipt whose roots, limits
        // and counts all match; examined counts within limits; and an evidence index still marked
        // descriptive and unauthenticated. For example, 5 requests of which 2 are cities need a
        // receipt of 5 prepared, 2 city and 3 road.
        if (!roadFunctionPlan.graphRootSha256().equals(graphRootSha256)
                || !gatewayCityIdentityIndex.graphRootSha256().equals(graphRootSha256)
                || !biomeEvidenceIndex.graphRootSha256().equals(graphRootSha256)
                || !biomeEvidenceIndex.roadFunctionPlanRootSha256().equals(roadFunctionPlanRootSha256)
                || !biomeEvidenceIndex.gatewayCityIdentityIndexRootSha256().equals(gatewayCityIdentityIndexRootSha256)
                || localizedNamePlan.worldSeed() != worldSeed
                || localizedNamePlan.entries().size() != requests.size()
                || receipt.outcome() != LocalizedNameRequestSetFailure.NONE
                || receipt.worldSeed() != worldSeed
                || receipt.routeRevision() != roadFunctionPlan.routeRevision()
                || !receipt.graphRootSha256().equals(graphRootSha256)
                || !receipt.roadFunctionPlanRootSha256().equals(roadFunctionPlanRootSha256)
                || !receipt.roadFunctionLimitsRootSha256().equals(roadFunctionPlan.limitsRootSha256())
                || !receipt.gatewayCityIdentityIndexRootSha256().equals(gatewayCityIdentityIndexRootSha256)
                || !receipt.gatewayCityIdentityLimitsRootSha256().equals(gatewayCityIdentityIndex.limitsRootSha256())
                || !receipt.biomeEvidenceIndexRootSha256().equals(biomeEvidenceIndexRootSha256)
                || !receipt.biomeEvidenceSourceRootSha256().equals(biomeEvidenceSourceRootSha256)
                || !receipt.limitsRootSha256().equals(limits.rootSha256())
                || !receipt.requestSetRootSha256().equals(requestSetRootSha256)
                || !receipt.localizedNamePlanRootSha256().equals(localizedNamePlan.rootSha256())
                || receipt.requestsPrepared() != requests.size()
                || receipt.cityRequestsPrepared() != cities
                || receipt.roadRequestsPrepared() != requests.size() - cities
                || receipt.assignmentsSubmitted() != roadFunctionPlan.assignments().size()
                || receipt.gatewayIdentitiesSubmitted() != gatewayCityIdentityIndex.identities().size()
                || receipt.distinctCitiesSubmitted() != gatewayCityIdentityIndex.cityIds().size()
                || receipt.evidenceEntriesSubmitted() != biomeEvidenceIndex.size()
                || receipt.assignmentsExamined() > limits.maxAssignmentsExamined()
                || receipt.distinctCitiesExamined() > limits.maxDistinctCities()
                || receipt.distinctDesignations() > limits.maxDistinctDesignations()
                || receipt.evidenceEntriesExamined() > limits.maxEvidenceEntriesExamined()
                || receipt.requestsPrepared() > limits.maxRequestsPrepared()
                || receipt.cityContextLookups() > limits.maxCityContextLookups()
                || receipt.workUnits() > limits.maxWorkUnits()
                || !biomeEvidenceIndex.descriptiveOnly() || biomeEvidenceIndex.sourceAuthenticated()
                || !biomeEvidenceIndex.citiesAuthenticationRequired()) {
            throw new IllegalArgumentException("INVALID_PREPARED_LOCALIZED_NAME_REQUEST_SET_BINDING");
        }
        // The plan's entry count already equals the request count, and here each request must find
        // its own entry with matching kind, biomeId and cityReference, so a plan built for a
        // different request list is rejected even when the counts agree.
        for (LocalizedNamePlanner.Request request : requests) {
            LocalizedNamePlanner.Entry entry = localizedNamePlan.entry(request.stableId())
                    .orElseThrow(() -> new IllegalArgumentException("LOCALIZED_NAME_PLAN_REQUEST_MISSING"));
            if (entry.kind() != request.kind() || !entry.biomeId().equals(request.biomeId())
                    || !entry.cityReference().equals(request.cityReference())) {
                throw new IllegalArgumentException("LOCALIZED_NAME_PLAN_REQUEST_MISMATCH");
            }
        }
        // The final digest folds in the receipt's own receiptRootSha256 and the plan root
        // alongside the input roots, so a change to any bound object changes this root.
        this.rootSha256 = new CanonicalSha256("dtc-road-network:prepared-localized-name-request-set:v1")
                .put((long) FORMAT_VERSION).put(worldSeed).put(graphRootSha256).put(roadFunctionPlanRootSha256)
                .put(gatewayCityIdentityIndexRootSha256).put(biomeEvidenceIndexRootSha256).put(biomeEvidenceSourceRootSha256)
                .put(limits.rootSha256()).put(receipt.receiptRootSha256()).put(requestSetRootSha256)
                .put(localizedNamePlan.rootSha256()).put(descriptiveOnly()).put(sourceAuthenticated())
                .put(citiesAuthenticationRequired()).put(persistenceAuthorized()).put(publicationAuthorized())
                .put(materializationAuthorized()).put(worldAccessAuthorized()).put(chunkLoadingAuthorized())
                .finish();
    }

    /**
     * Package-private factory; the constructor checks that the proof is non-null and performs all
     * validation.
     */
    static PreparedLocalizedNameRequestSet issue(IssueProof proof, long worldSeed, SparseRoadGraph graph,
                                                 RoadFunctionPlan roadFunctionPlan,
                                                 GatewayCityIdentityIndex gatewayCityIdentityIndex,
                                                 NamedTargetBiomeEvidenceIndex biomeEvidenceIndex,
                                                 LocalizedNameRequestSetLimits limits,
                                                 LocalizedNameRequestSetReceipt receipt,
                                                 List<LocalizedNamePlanner.Request> suppliedRequests,
                                                 LocalizedNamePlanner.Plan localizedNamePlan) {
        return new PreparedLocalizedNameRequestSet(proof, worldSeed, graph, roadFunctionPlan,
                gatewayCityIdentityIndex, biomeEvidenceIndex, limits, receipt, suppliedRequests, localizedNamePlan);
    }

    /**
     * Hashes the version, seed and count, then each request's own root in list order; the
     * constructor requires the receipt's requestSetRootSha256 to equal this value.
     */
    static String requestSetRoot(long worldSeed, List<LocalizedNamePlanner.Request> requests) {
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:localized-name-request-set:v1")
                .put((long) FORMAT_VERSION).put(worldSeed).put(requests.size());
        for (LocalizedNamePlanner.Request request : requests) sha.put(requestRoot(request));
        return sha.finish();
    }

    /**
     * The presence flag goes in before the reference value, so an absent cityReference and a
     * present one do not share a hash just because the substituted value matches. Kind is hashed
     * by its name() text, so changing that text changes every request root.
     */
    private static String requestRoot(LocalizedNamePlanner.Request request) {
        return new CanonicalSha256("dtc-road-network:localized-name-request:v1")
                .put(request.stableId()).put(request.kind().name()).put(request.biomeId())
                .put(request.cityReference().isPresent()).put(request.cityReference().orElse("")).finish();
    }

    public int formatVersion() { return FORMAT_VERSION; }
    public long worldSeed() { return worldSeed; }
    public String graphRootSha256() { return graphRootSha256; }
    public String roadFunctionPlanRootSha256() { return roadFunctionPlanRootSha256; }
    public String gatewayCityIdentityIndexRootSha256() { return gatewayCityIdentityIndexRootSha256; }
    public String biomeEvidenceIndexRootSha256() { return biomeEvidenceIndexRootSha256; }
    public String biomeEvidenceSourceRootSha256() { return biomeEvidenceSourceRootSha256; }
    public LocalizedNameRequestSetLimits limits() { return limits; }
    public LocalizedNameRequestSetReceipt receipt() { return receipt; }
    public List<LocalizedNamePlanner.Request> requests() { return requests; }
    /**
     * Binary search works only because the constructor enforces ascending stableId order, and (low
     * + high) >>> 1 keeps the midpoint correct even if the sum overflows int. With ids a, c, e,
     * looking up d goes to middle 1 (c < d, so low becomes 2), then middle 2 (e > d, so high
     * becomes 1), then stops and returns empty. An empty list starts with high at -1 and returns
     * empty at once.
     */
    public Optional<LocalizedNamePlanner.Request> request(String stableId) {
        Objects.requireNonNull(stableId, "stableId");
        int low = 0; int high = requests.size() - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1; LocalizedNamePlanner.Request candidate = requests.get(middle);
            int comparison = candidate.stableId().compareTo(stableId);
            if (comparison < 0) low = middle + 1; else if (comparison > 0) high = middle - 1;
            else return Optional.of(candidate);
        }
        return Optional.empty();
    }
    public LocalizedNamePlanner.Plan localizedNamePlan() { return localizedNamePlan; }
    public String requestSetRootSha256() { return requestSetRootSha256; }
    public String rootSha256() { return rootSha256; }
    /**
     * Constant flags, hashed into rootSha256 in this order; changing any return value changes
     * every root.
     */
    public boolean descriptiveOnly() { return true; }
    public boolean sourceAuthenticated() { return false; }
    public boolean citiesAuthenticationRequired() { return true; }
    public boolean persistenceAuthorized() { return false; }
    public boolean publicationAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
}
