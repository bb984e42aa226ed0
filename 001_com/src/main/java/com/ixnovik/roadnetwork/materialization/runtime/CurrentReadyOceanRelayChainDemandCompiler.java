/*
 * Turns the live Ready gateway publication set of a server level into a prepared relay-chain
 * demand, without any graph math. compileCurrent resolves the set and checks it is current, then
 * capture copies it into an immutable Snapshot of strings, ids and positions. compileSnapshot
 * validates that Snapshot against limits and census rules and builds a sorted city and gateway
 * roster, with one attachment obligation and one span-probe demand per gateway plus a single
 * whole-chain obligation. After compiling and again after issuing, compileCurrent confirms by
 * identity that the ready capability and index have not changed. Rejections return an empty demand
 * with a receipt holding only the counts observed so far.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.GatewayPublicationRuntimeReady;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.cities.city.gateway.GatewayPublicationIndexV1;
import com.ixnovik.roadnetwork.gateway.CityGatewayEndpoint;
import com.ixnovik.roadnetwork.gateway.GatewayDirection;
import com.ixnovik.roadnetwork.gateway.VerifiedFlatGatewayProfile;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;

/**
 * Records and validates the current Ready publication roster without graph math.
 */
public final class CurrentReadyOceanRelayChainDemandCompiler {

    /**
     * Its private constructor means only this compiler creates instances. The shared ISSUE
     * instance is passed to PreparedCurrentReadyOceanRelayChainDemand.issue as the IssueProof
     * argument.
     */
    static final class CompilerIssue
            implements PreparedCurrentReadyOceanRelayChainDemand.IssueProof {
        private CompilerIssue() {
        }
    }

    /**
     * One token is reused for every issued demand; it carries no state.
     */
    private static final CompilerIssue ISSUE = new CompilerIssue();

    /**
     * A null limits throws NullPointerException, while a null level is reported as
     * INVALID_CURRENT_GATEWAY_SET. The level is queried for currency three times: before capture,
     * after compiling, and after issuing the demand. A Math.addExact overflow in capture or
     * compileSnapshot throws ArithmeticException instead of returning a rejection.
     */
    public CurrentReadyOceanRelayChainDemandResult compileCurrent(
            ServerLevel level,
            CurrentReadyOceanRelayChainDemandLimits limits) {
        Objects.requireNonNull(limits, "limits");
        if (level == null) {
            return rejected(CurrentReadyOceanRelayChainDemandFailure.INVALID_CURRENT_GATEWAY_SET, emptyReceipt());
        }
        // An empty resolve result gets the same failure as a null level, with an all-zero receipt.
        CurrentCityGatewaySet set = CurrentCityGatewaySet.resolve(level).orElse(null);
        if (set == null) {
            return rejected(CurrentReadyOceanRelayChainDemandFailure.INVALID_CURRENT_GATEWAY_SET, emptyReceipt());
        }
        // The ready capability, index and index root are held here so sameCurrent can later detect
        // a swap or mutation that happens while compiling.
        GatewayPublicationRuntimeReady.Capability ready = set.ready();
        GatewayPublicationIndexV1 index = set.index();
        String indexRoot = index.canonicalRootSha256();
        // A stale generation is rejected before any capture work, so its receipt stays all zero.
        if (!set.requireCurrent(level)) {
            return rejected(CurrentReadyOceanRelayChainDemandFailure.STALE_READY_GENERATION, emptyReceipt());
        }
        Capture captured = capture(set, limits);
        if (captured.failure() != CurrentReadyOceanRelayChainDemandFailure.NONE) {
            return rejected(captured.failure(), captured.receipt());
        }
        // The Capture invariant ties failure NONE to a present snapshot, so orElseThrow cannot
        // fail here.
        DraftResult compiled = compileSnapshot(captured.snapshot().orElseThrow(), limits);
        if (!compiled.prepared()) {
            return rejected(compiled.failure(), compiled.receipt());
        }
        // rejectedReceipt keeps the observed counts and work but zeroes the roster and obligation
        // counts, so a change detected here still reports no compiled output.
        if (!sameCurrent(level, set, ready, index, indexRoot)) {
            return rejected(CurrentReadyOceanRelayChainDemandFailure.READY_CHANGED_DURING_COMPILATION,
                    rejectedReceipt(compiled.receipt()));
        }
        Draft draft = compiled.draft().orElseThrow();
        // The same captured snapshot and compiled receipt are handed over, so the issued demand
        // describes exactly what was validated.
        PreparedCurrentReadyOceanRelayChainDemand demand = PreparedCurrentReadyOceanRelayChainDemand.issue(
                ISSUE,
                level,
                set,
                ready,
                index,
                captured.snapshot().orElseThrow(),
                draft,
                limits,
                compiled.receipt());
        // Checking again after issue, including the demand's own requireCurrent, ensures a demand
        // is returned only if the Ready state was still current once it existed.
        if (!sameCurrent(level, set, ready, index, indexRoot) || !demand.requireCurrent(level)) {
            return rejected(CurrentReadyOceanRelayChainDemandFailure.READY_CHANGED_DURING_COMPILATION,
                    rejectedReceipt(compiled.receipt()));
        }
        return new CurrentReadyOceanRelayChainDemandResult(
                Optional.of(demand),
                CurrentReadyOceanRelayChainDemandFailure.NONE,
                compiled.receipt());
    }

    /**
     * Reference comparison (==) means a replaced capability or index counts as a change even when
     * it is equal in value. The root string comparison catches a change in the index's canonical
     * root.
     */
    private static boolean sameCurrent(
            ServerLevel level,
            CurrentCityGatewaySet set,
            GatewayPublicationRuntimeReady.Capability ready,
            GatewayPublicationIndexV1 index,
            String indexRoot) {
        return set.requireCurrent(level)
                && set.ready() == ready
                && set.index() == index
                && indexRoot.equals(index.canonicalRootSha256());
    }

    /**
     * Checks run in a fixed order: null publications, then city, gateway, obligation and work
     * limits, then publication identity, profile bindings and the endpoint-to-profile pairing. The
     * first failing check decides the failure reported.
     */
    private static Capture capture(
            CurrentCityGatewaySet set,
            CurrentReadyOceanRelayChainDemandLimits limits) {
        GatewayPublicationIndexV1 index = set.index();
        CityRoadGatewayContractV1.WorldIdentity world = index.generation().world();
        List<String> planned = List.copyOf(index.generation().plannedCityIds());
        List<IndexedCityInput> indexed = index.cities().stream()
                .map(city -> new IndexedCityInput(
                        city.cityId(), city.contractRootSha256()))
                .toList();
        List<VerifiedGatewayPublication> published = set.publications();
        List<VerifiedFlatGatewayProfile> profiles = set.profiles();
        List<Integer> endpointCounts = new ArrayList<>(published.size());
        long rawGateways = 0L;
        for (VerifiedGatewayPublication publication : published) {
            // A null publication is rejected before any endpoint is counted, so the receipt
            // reports profiles.size() as gateways and zero work.
            if (publication == null) {
                return Capture.rejected(CurrentReadyOceanRelayChainDemandFailure.INVALID_PUBLICATION_BINDING,
                        observedReceipt(planned.size(), indexed.size(), published.size(), profiles.size(), 0L));
            }
            int count = publication.endpoints().size();
            endpointCounts.add(count);
            // Math.addExact throws ArithmeticException rather than wrapping if the endpoint total
            // overflows a long.
            rawGateways = Math.addExact(rawGateways, count);
        }
        // The larger of the endpoint total and the profile count is used, so surplus profiles
        // still count toward the limits. Example: 3 publications with 2 endpoints each give 6, and
        // 7 profiles give 7, which the count check further down rejects.
        long retainedProfileGateways = Math.max(rawGateways, profiles.size());
        // The receipt stores an int, so a long total above Integer.MAX_VALUE is clamped rather
        // than truncated.
        int gatewaysObserved = retainedProfileGateways > Integer.MAX_VALUE
                ? Integer.MAX_VALUE : (int) retainedProfileGateways;
        CurrentReadyOceanRelayChainDemandReceipt partial = observedReceipt(
                planned.size(), indexed.size(), published.size(), gatewaysObserved, 0L);
        // Each of the three city lists is checked against maxCities on its own, not their union.
        if (planned.size() > limits.maxCities() || indexed.size() > limits.maxCities()
                || published.size() > limits.maxCities()) {
            return Capture.rejected(CurrentReadyOceanRelayChainDemandFailure.CITY_LIMIT_EXCEEDED, partial);
        }
        if (retainedProfileGateways > limits.maxGateways()) {
            return Capture.rejected(CurrentReadyOceanRelayChainDemandFailure.GATEWAY_LIMIT_EXCEEDED, partial);
        }
        // The extra 1 is the single whole-chain obligation added to one attachment obligation per
        // gateway.
        if (retainedProfileGateways + 1L > limits.maxObligations()) {
            return Capture.rejected(CurrentReadyOceanRelayChainDemandFailure.OBLIGATION_LIMIT_EXCEEDED, partial);
        }
        long work = projectedWork(planned.size(), indexed.size(), published.size(),
                retainedProfileGateways, endpointCounts);
        CurrentReadyOceanRelayChainDemandReceipt estimated = observedReceipt(
                planned.size(), indexed.size(), published.size(), gatewaysObserved, work);
        if (work > limits.maxWorkUnits()) {
            return Capture.rejected(CurrentReadyOceanRelayChainDemandFailure.WORK_LIMIT_EXCEEDED, estimated);
        }
        // This set compares by reference, so the same publication object listed twice is reported
        // as a duplicate city. Equal but distinct objects are not caught here; compileSnapshot
        // later detects them by city id.
        Set<VerifiedGatewayPublication> identityPublications = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        for (VerifiedGatewayPublication publication : published) {
            if (publication == null || !identityPublications.add(publication)) {
                return Capture.rejected(CurrentReadyOceanRelayChainDemandFailure.DUPLICATE_PUBLISHED_CITY, estimated);
            }
        }
        // The map is also keyed by reference, so two profiles for one endpoint object collide.
        // Each profile must belong to a listed publication, match it, point at one of its endpoint
        // objects, and have an exact contract whose root equals both the publication's and the
        // endpoint's contract root.
        Map<CityGatewayEndpoint, VerifiedFlatGatewayProfile> profileIndex = new IdentityHashMap<>();
        for (VerifiedFlatGatewayProfile profile : profiles) {
            if (profile == null || !identityPublications.contains(profile.publication())
                    || !profile.matchesPublication(profile.publication())
                    || profile.publication().endpoints().stream()
                    .noneMatch(endpoint -> endpoint == profile.endpoint())
                    || set.exactContract(profile).filter(contract -> contract.canonicalRootSha256()
                    .equals(profile.publication().contractRootSha256())
                    && contract.canonicalRootSha256().equals(
                    profile.endpoint().contractRootSha256())).isEmpty()
                    || profileIndex.put(profile.endpoint(), profile) != null) {
                return Capture.rejected(CurrentReadyOceanRelayChainDemandFailure.INVALID_GATEWAY_BINDING, estimated);
            }
        }
        // Each endpoint must find a profile whose publication and endpoint are exactly this
        // publication and endpoint object, otherwise the binding is rejected.
        List<PublicationInput> pubs = new ArrayList<>();
        int capturedEndpointCount = 0;
        for (VerifiedGatewayPublication publication : published) {
            List<GatewayInput> gateways = new ArrayList<>();
            for (CityGatewayEndpoint endpoint : publication.endpoints()) {
                capturedEndpointCount++;
                VerifiedFlatGatewayProfile profile = profileIndex.get(endpoint);
                if (profile == null
                        || profile.publication() != publication
                        || profile.endpoint() != endpoint) {
                    return Capture.rejected(CurrentReadyOceanRelayChainDemandFailure.INVALID_GATEWAY_BINDING,
                            estimated);
                }
                // Only the plain values are copied into GatewayInput, so compileSnapshot never
                // touches the live publication or profile objects.
                gateways.add(new GatewayInput(publication.cityId(), publication.contractRootSha256(),
                        endpoint.gatewayId(), endpoint.gatewayRootSha256(),
                        profile.rootSha256(), endpoint.node().id(), endpoint.node().position(),
                        endpoint.outwardDirection()));
            }
            pubs.add(new PublicationInput(publication.worldSeed(), publication.worldIdentityRootSha256(),
                    publication.dimension(), publication.cityId(), publication.contractRootSha256(), gateways));
        }
        // Every profile must be used by exactly one endpoint. With 6 endpoints and 7 profiles,
        // capturedEndpointCount 6 differs from 7 and the capture is rejected.
        if (capturedEndpointCount != profiles.size()
                || profileIndex.size() != profiles.size()) {
            return Capture.rejected(CurrentReadyOceanRelayChainDemandFailure.INVALID_GATEWAY_BINDING, estimated);
        }
        // World seed, dimension, height range and identity root come from the index generation.
        // compileSnapshot then requires every publication to agree with them.
        return new Capture(Optional.of(new Snapshot(world.worldSeed(), world.dimensionId(),
                world.minimumY(), world.maximumYExclusive(), world.worldIdentityRootSha256(),
                index.canonicalRootSha256(), planned, indexed, pubs)),
                CurrentReadyOceanRelayChainDemandFailure.NONE, estimated);
    }

    /**
     * Works only on Snapshot values, so it can run without a live level. It repeats the capture
     * limit checks because it may be called directly on a snapshot. Its gateway count here is the
     * endpoint total alone, not the larger of endpoints and profiles.
     */
    static DraftResult compileSnapshot(
            Snapshot snapshot,
            CurrentReadyOceanRelayChainDemandLimits limits) {
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(limits, "limits");
        int planned = snapshot.plannedCityIds().size();
        int indexed = snapshot.indexedCities().size();
        int published = snapshot.publications().size();
        long rawGateways = snapshot.publications().stream()
                .mapToLong(publication -> publication.gateways().size()).sum();
        // As in capture, the receipt gateway count is clamped to Integer.MAX_VALUE.
        int observedGateways = rawGateways > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) rawGateways;
        CurrentReadyOceanRelayChainDemandReceipt base = observedReceipt(planned, indexed, published,
                observedGateways, 0L);
        // World validity is checked first, so a bad world is reported even when the census is also
        // empty.
        if (!validWorld(snapshot)) {
            return DraftResult.rejected(CurrentReadyOceanRelayChainDemandFailure.INVALID_READY_WORLD_BINDING, base);
        }
        // Any empty list among planned, indexed or published stops compilation as an insufficient
        // census.
        if (planned == 0 || indexed == 0 || published == 0) {
            return DraftResult.rejected(CurrentReadyOceanRelayChainDemandFailure.INSUFFICIENT_CITY_CENSUS, base);
        }
        if (planned > limits.maxCities() || indexed > limits.maxCities() || published > limits.maxCities()) {
            return DraftResult.rejected(CurrentReadyOceanRelayChainDemandFailure.CITY_LIMIT_EXCEEDED, base);
        }
        if (rawGateways > limits.maxGateways()) {
            return DraftResult.rejected(CurrentReadyOceanRelayChainDemandFailure.GATEWAY_LIMIT_EXCEEDED, base);
        }
        // addExact guards the +1 for the whole-chain obligation against overflow.
        if (Math.addExact(rawGateways, 1L) > limits.maxObligations()) {
            return DraftResult.rejected(CurrentReadyOceanRelayChainDemandFailure.OBLIGATION_LIMIT_EXCEEDED, base);
        }
        // Per-publication gateway counts feed the sort estimates, in publication order.
        long work = projectedWork(planned, indexed, published, rawGateways,
                snapshot.publications().stream().map(publication -> publication.gateways().size()).toList());
        CurrentReadyOceanRelayChainDemandReceipt estimated = observedReceipt(planned, indexed,
                published, observedGateways, work);
        if (work > limits.maxWorkUnits()) {
            return DraftResult.rejected(CurrentReadyOceanRelayChainDemandFailure.WORK_LIMIT_EXCEEDED, estimated);
        }
        Set<String> plannedIds = new HashSet<>();
        for (String cityId : snapshot.plannedCityIds()) {
            // A malformed planned id is reported as a planned-published mismatch, not as a
            // separate format error.
            if (!validResourceId(cityId)) {
                return DraftResult.rejected(CurrentReadyOceanRelayChainDemandFailure.PLANNED_PUBLISHED_CITY_MISMATCH, estimated);
            }
            if (!plannedIds.add(cityId)) {
                return DraftResult.rejected(CurrentReadyOceanRelayChainDemandFailure.DUPLICATE_PLANNED_CITY, estimated);
            }
        }
        Map<String, String> indexedRoots = new HashMap<>();
        for (IndexedCityInput city : snapshot.indexedCities()) {
            if (!validResourceId(city.cityId()) || !validRoot(city.contractRootSha256())) {
                return DraftResult.rejected(CurrentReadyOceanRelayChainDemandFailure.PUBLICATION_CENSUS_MISMATCH, estimated);
            }
            // putIfAbsent returns the earlier root when a city id repeats, which flags a duplicate
            // even if both roots are equal.
            if (indexedRoots.putIfAbsent(city.cityId(), city.contractRootSha256()) != null) {
                return DraftResult.rejected(CurrentReadyOceanRelayChainDemandFailure.DUPLICATE_INDEXED_CITY, estimated);
            }
        }
        // Planned and indexed cities must be the same set. Example: planned {a:x, a:y} against
        // indexed {a:x} is rejected here.
        if (!plannedIds.equals(indexedRoots.keySet())) {
            return DraftResult.rejected(CurrentReadyOceanRelayChainDemandFailure.PLANNED_PUBLISHED_CITY_MISMATCH, estimated);
        }
        // The uniqueness sets span all publications, so the same gateway id, node or column in two
        // different cities is still a duplicate.
        Map<String, PublicationInput> publicationsByCity = new HashMap<>();
        Set<String> gatewayRoots = new HashSet<>();
        Set<String> gatewayIds = new HashSet<>();
        Set<String> gatewayNodes = new HashSet<>();
        Set<String> gatewayPositions = new HashSet<>();
        for (PublicationInput publication : snapshot.publications()) {
            // Each publication must carry the snapshot's seed, world identity root and dimension
            // exactly.
            if (publication.worldSeed() != snapshot.worldSeed()
                    || !snapshot.worldIdentityRootSha256().equals(publication.worldIdentityRootSha256())
                    || !snapshot.dimension().equals(publication.dimension())) {
                return DraftResult.rejected(CurrentReadyOceanRelayChainDemandFailure.PUBLICATION_WORLD_MISMATCH, estimated);
            }
            // A city missing from the index yields null from indexedRoots, which never equals a
            // root that passed validRoot. A publication with no gateways is also rejected.
            if (!validResourceId(publication.cityId())
                    || !validRoot(publication.contractRootSha256())
                    || !Objects.equals(indexedRoots.get(publication.cityId()), publication.contractRootSha256())
                    || publication.gateways().isEmpty()) {
                return DraftResult.rejected(CurrentReadyOceanRelayChainDemandFailure.INVALID_PUBLICATION_BINDING, estimated);
            }
            if (publicationsByCity.putIfAbsent(publication.cityId(), publication) != null) {
                return DraftResult.rejected(CurrentReadyOceanRelayChainDemandFailure.DUPLICATE_PUBLISHED_CITY, estimated);
            }
            for (GatewayInput gateway : publication.gateways()) {
                if (!validGateway(gateway, publication, snapshot.dimension())) {
                    return DraftResult.rejected(CurrentReadyOceanRelayChainDemandFailure.INVALID_GATEWAY_BINDING, estimated);
                }
                // NUL separators keep field boundaries apart, so different splits of the same
                // characters across fields give different keys.
                String gatewayKey = gateway.cityId() + '\0' + gateway.contractRootSha256()
                        + '\0' + gateway.gatewayId() + '\0' + gateway.gatewayRootSha256()
                        + '\0' + gateway.profileRootSha256();
                if (!gatewayRoots.add(gatewayKey)) {
                    return DraftResult.rejected(CurrentReadyOceanRelayChainDemandFailure.DUPLICATE_GATEWAY, estimated);
                }
                // Ids are checked after the full key, so an exact repeat reports
                // DUPLICATE_GATEWAY, while the same id with any other field different reports
                // DUPLICATE_GATEWAY_ID.
                if (!gatewayIds.add(gateway.gatewayId())) {
                    return DraftResult.rejected(CurrentReadyOceanRelayChainDemandFailure.DUPLICATE_GATEWAY_ID, estimated);
                }
                if (!gatewayNodes.add(gateway.nodeId())) {
                    return DraftResult.rejected(CurrentReadyOceanRelayChainDemandFailure.DUPLICATE_GATEWAY_NODE, estimated);
                }
                // The position key holds only dimension, x and z. Two gateways at one x and z but
                // different heights therefore count as collocated.
                String position = gateway.publishedPosition().dimension()
                        + '\0' + gateway.publishedPosition().x()
                        + '\0' + gateway.publishedPosition().z();
                if (!gatewayPositions.add(position)) {
                    return DraftResult.rejected(CurrentReadyOceanRelayChainDemandFailure.COLLOCATED_GATEWAY, estimated);
                }
            }
        }
        // Together with the earlier planned-versus-indexed check, this makes planned, indexed and
        // published city sets identical.
        if (!indexedRoots.keySet().equals(publicationsByCity.keySet())) {
            return DraftResult.rejected(CurrentReadyOceanRelayChainDemandFailure.PUBLICATION_CENSUS_MISMATCH, estimated);
        }
        // Cities are sorted by natural String order, and gateways within each city by their roster
        // root. This gives a deterministic roster regardless of input order.
        List<String> sortedCities = new ArrayList<>(plannedIds);
        sortedCities.sort(String::compareTo);
        List<PreparedCurrentReadyOceanRelayChainDemand.CityRosterEntry> cities = new ArrayList<>(sortedCities.size());
        for (String cityId : sortedCities) {
            PublicationInput publication = publicationsByCity.get(cityId);
            List<PreparedCurrentReadyOceanRelayChainDemand.GatewayRosterEntry> gateways = new ArrayList<>();
            for (GatewayInput gateway : publication.gateways()) {
                gateways.add(new PreparedCurrentReadyOceanRelayChainDemand.GatewayRosterEntry(
                        gateway.cityId(), gateway.contractRootSha256(), gateway.gatewayId(),
                        gateway.gatewayRootSha256(), gateway.profileRootSha256(), gateway.nodeId(),
                        gateway.publishedPosition(), gateway.outwardDirection()));
            }
            gateways.sort(Comparator.comparing(
                    PreparedCurrentReadyOceanRelayChainDemand.GatewayRosterEntry::rootSha256));
            cities.add(new PreparedCurrentReadyOceanRelayChainDemand.CityRosterEntry(
                    cityId, publication.contractRootSha256(), gateways));
        }
        // Gateways are flattened in sorted city order and then sorted gateway order. The position
        // i in this list becomes the attachment's ordinal.
        List<PreparedCurrentReadyOceanRelayChainDemand.GatewayRosterEntry> allGateways = new ArrayList<>(observedGateways);
        cities.forEach(city -> allGateways.addAll(city.gateways()));
        // Both roots are hashed from the sorted lists, so any change in membership or order
        // changes them.
        String cityRosterRoot = cityRosterRoot(cities);
        String gatewayRosterRoot = gatewayRosterRoot(allGateways);
        List<PreparedCurrentReadyOceanRelayChainDemand.GatewayAttachmentObligation> attachments =
                new ArrayList<>(observedGateways);
        List<PreparedCurrentReadyOceanRelayChainDemand.CandidateSpanProbeDemand> probeDemands =
                new ArrayList<>(observedGateways);
        // Each gateway gets exactly one attachment obligation, and one probe demand bound to that
        // attachment and to the limits root.
        for (int i = 0; i < allGateways.size(); i++) {
            PreparedCurrentReadyOceanRelayChainDemand.GatewayAttachmentObligation attachment =
                    new PreparedCurrentReadyOceanRelayChainDemand.GatewayAttachmentObligation(i, allGateways.get(i));
            attachments.add(attachment);
            probeDemands.add(new PreparedCurrentReadyOceanRelayChainDemand.CandidateSpanProbeDemand(
                    attachment, limits.rootSha256()));
        }
        PreparedCurrentReadyOceanRelayChainDemand.WholeChainObligation whole = new PreparedCurrentReadyOceanRelayChainDemand.WholeChainObligation(
                cityRosterRoot, gatewayRosterRoot, cities.size(), allGateways.size());
        // The fixed 1 is the whole-chain obligation. Attachment and probe counts both equal the
        // number of gateways.
        CurrentReadyOceanRelayChainDemandReceipt receipt = new CurrentReadyOceanRelayChainDemandReceipt(
                planned, indexed, published, observedGateways, cities.size(), allGateways.size(), attachments.size(),
                1, probeDemands.size(), work);
        // Lists are copied with List.copyOf, so the draft cannot be changed through the working
        // lists.
        return new DraftResult(Optional.of(new Draft(List.copyOf(sortedCities), List.copyOf(cities),
                List.copyOf(attachments), whole, List.copyOf(probeDemands))),
                CurrentReadyOceanRelayChainDemandFailure.NONE, receipt);
    }

    /**
     * The height range must be non-empty: minimumY -64 with maximumYExclusive 320 passes, while
     * equal values fail.
     */
    private static boolean validWorld(Snapshot snapshot) {
        return validResourceId(snapshot.dimension())
                && snapshot.minimumY() < snapshot.maximumYExclusive()
                && validRoot(snapshot.worldIdentityRootSha256())
                && validRoot(snapshot.readyIndexRootSha256());
    }

    /**
     * The gateway must repeat its publication's city id and contract root. Its node id must be
     * non-blank, at most 512 characters, and contain no ISO control characters. Its published
     * position must lie in the snapshot's dimension.
     */
    private static boolean validGateway(
            GatewayInput gateway,
            PublicationInput publication,
            String dimension) {
        return gateway != null
                && publication.cityId().equals(gateway.cityId())
                && publication.contractRootSha256().equals(gateway.contractRootSha256())
                && validResourceId(gateway.cityId())
                && validResourceId(gateway.gatewayId())
                && validRoot(gateway.contractRootSha256())
                && validRoot(gateway.gatewayRootSha256())
                && validRoot(gateway.profileRootSha256())
                && gateway.nodeId() != null
                && !gateway.nodeId().isBlank()
                && gateway.nodeId().length() <= 512
                && gateway.nodeId().codePoints().noneMatch(Character::isISOControl)
                && gateway.publishedPosition() != null
                && dimension.equals(gateway.publishedPosition().dimension())
                && gateway.outwardDirection() != null;
    }

    /**
     * Accepts namespace:path ids of at most 256 characters, lowercase only. "city:north_port"
     * passes, while "City:x" or a value without a colon fails. Null is rejected before matches is
     * called.
     */
    private static boolean validResourceId(String value) {
        return value != null && value.length() <= 256
                && value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+");
    }

    private static boolean validRoot(String value) {
        return CanonicalSha256.isSha256(value);
    }

    /**
     * Estimates work as 1 + 8·max(planned, indexed, published) + 8·gateways + sortWork(planned) +
     * sortWork of each endpoint count. Example: 3 cities in every list, 6 gateways split [2,2,2]
     * give 1+24+48 = 73, plus 9 for the cities, plus 6 for each city's gateways, for 100. Every
     * step uses exact arithmetic and throws on overflow.
     */
    private static long projectedWork(
            int planned,
            int indexed,
            int published,
            long gateways,
            List<Integer> endpointCounts) {
        long work = Math.addExact(1L, Math.addExact(
                Math.multiplyExact(8L, Math.max(planned, Math.max(indexed, published))),
                Math.multiplyExact(8L, gateways)));
        work = Math.addExact(work, sortWork(planned));
        for (Integer endpointCount : endpointCounts) {
            work = Math.addExact(work, sortWork(endpointCount));
        }
        return work;
    }

    /**
     * Returns count × (bit length of count + 1), with zero for zero or negative counts. For count
     * 3 the bit length is 64−62 = 2, giving 3×3 = 9; for count 2 it gives 2×3 = 6.
     */
    private static long sortWork(int count) {
        if (count <= 0) {
            return 0L;
        }
        return Math.multiplyExact(count, 64 - Long.numberOfLeadingZeros(count) + 1L);
    }

    /**
     * The hash is domain-separated by its label and prefixed with the city count, then each city
     * root in sorted order.
     */
    private static String cityRosterRoot(
            List<PreparedCurrentReadyOceanRelayChainDemand.CityRosterEntry> cities) {
        CanonicalSha256 hasher = new CanonicalSha256(
                "dtc-road-network:current-ready-ocean-city-roster:v1")
                .put(cities.size());
        cities.forEach(city -> hasher.put(city.rootSha256()));
        return hasher.finish();
    }

    /**
     * Same scheme as the city roster under its own label, fed with the flattened gateway order.
     */
    private static String gatewayRosterRoot(
            List<PreparedCurrentReadyOceanRelayChainDemand.GatewayRosterEntry> gateways) {
        CanonicalSha256 hasher = new CanonicalSha256(
                "dtc-road-network:current-ready-ocean-gateway-roster:v1")
                .put(gateways.size());
        gateways.forEach(gateway -> hasher.put(gateway.rootSha256()));
        return hasher.finish();
    }

    /**
     * Rejections always carry an empty demand alongside the failure and receipt.
     */
    private static CurrentReadyOceanRelayChainDemandResult rejected(
            CurrentReadyOceanRelayChainDemandFailure failure,
            CurrentReadyOceanRelayChainDemandReceipt receipt) {
        return new CurrentReadyOceanRelayChainDemandResult(Optional.empty(), failure, receipt);
    }

    private static CurrentReadyOceanRelayChainDemandReceipt emptyReceipt() {
        return observedReceipt(0, 0, 0, 0, 0L);
    }

    /**
     * Negative inputs are clamped to zero, and the five roster and obligation counts are always
     * zero. Such receipts therefore describe observation only.
     */
    private static CurrentReadyOceanRelayChainDemandReceipt observedReceipt(
            int planned,
            int indexed,
            int published,
            int gateways,
            long workUnits) {
        return new CurrentReadyOceanRelayChainDemandReceipt(
                Math.max(0, planned),
                Math.max(0, indexed),
                Math.max(0, published),
                Math.max(0, gateways),
                0, 0, 0, 0, 0,
                Math.max(0L, workUnits));
    }

    /**
     * Rebuilds an observation-only receipt from a full one, dropping the compiled roster and
     * obligation counts.
     */
    private static CurrentReadyOceanRelayChainDemandReceipt rejectedReceipt(
            CurrentReadyOceanRelayChainDemandReceipt observed) {
        return observedReceipt(
                observed.plannedCitiesExamined(), observed.indexedCitiesExamined(),
                observed.publicationsExamined(), observed.gatewaysExamined(),
                observed.workUnits());
    }

    record IndexedCityInput(String cityId, String contractRootSha256) {
    }

    record GatewayInput(
            String cityId,
            String contractRootSha256,
            String gatewayId,
            String gatewayRootSha256,
            String profileRootSha256,
            String nodeId,
            RoadPosition publishedPosition,
            GatewayDirection outwardDirection) {
    }

    record PublicationInput(
            long worldSeed,
            String worldIdentityRootSha256,
            String dimension,
            String cityId,
            String contractRootSha256,
            List<GatewayInput> gateways) {
        /**
         * The gateway list is copied immutably. A null list or a null element makes List.copyOf
         * throw NullPointerException.
         */
        PublicationInput {
            gateways = List.copyOf(Objects.requireNonNull(gateways, "gateways"));
        }
    }

    record Snapshot(
            long worldSeed,
            String dimension,
            int minimumY,
            int maximumYExclusive,
            String worldIdentityRootSha256,
            String readyIndexRootSha256,
            List<String> plannedCityIds,
            List<IndexedCityInput> indexedCities,
            List<PublicationInput> publications) {
        /**
         * All three lists are copied immutably, so a Snapshot cannot change after capture.
         */
        Snapshot {
            plannedCityIds = List.copyOf(Objects.requireNonNull(plannedCityIds, "plannedCityIds"));
            indexedCities = List.copyOf(Objects.requireNonNull(indexedCities, "indexedCities"));
            publications = List.copyOf(Objects.requireNonNull(publications, "publications"));
        }
    }

    record Draft(
            List<String> plannedCityIds,
            List<PreparedCurrentReadyOceanRelayChainDemand.CityRosterEntry> cities,
            List<PreparedCurrentReadyOceanRelayChainDemand.GatewayAttachmentObligation> gatewayAttachments,
            PreparedCurrentReadyOceanRelayChainDemand.WholeChainObligation wholeChain,
            List<PreparedCurrentReadyOceanRelayChainDemand.CandidateSpanProbeDemand> spanProbeDemands) {
    }

    /**
     * The constructor requires that failure is NONE exactly when a draft is present. It also
     * requires that a draft is present exactly when receipt.completePublishedSet() is true, and
     * otherwise throws IllegalArgumentException.
     */
    record DraftResult(
            Optional<Draft> draft,
            CurrentReadyOceanRelayChainDemandFailure failure,
            CurrentReadyOceanRelayChainDemandReceipt receipt) {
        DraftResult {
            draft = Objects.requireNonNull(draft, "draft");
            failure = Objects.requireNonNull(failure, "failure");
            Objects.requireNonNull(receipt, "receipt");
            if ((failure == CurrentReadyOceanRelayChainDemandFailure.NONE)
                    != draft.isPresent()
                    || draft.isPresent() != receipt.completePublishedSet()) {
                throw new IllegalArgumentException("INVALID_READY_OCEAN_DRAFT_RESULT");
            }
        }

        static DraftResult rejected(
                CurrentReadyOceanRelayChainDemandFailure failure,
                CurrentReadyOceanRelayChainDemandReceipt receipt) {
            return new DraftResult(Optional.empty(), failure, receipt);
        }

        /**
         * True only for successful results, given the constructor invariant.
         */
        boolean prepared() {
            return draft.isPresent();
        }
    }

    /**
     * Unlike DraftResult, only the failure-to-snapshot pairing is enforced; the receipt is just
     * required to be non-null.
     */
    private record Capture(
            Optional<Snapshot> snapshot,
            CurrentReadyOceanRelayChainDemandFailure failure,
            CurrentReadyOceanRelayChainDemandReceipt receipt) {

        private Capture {
            snapshot = Objects.requireNonNull(snapshot, "snapshot");
            failure = Objects.requireNonNull(failure, "failure");
            Objects.requireNonNull(receipt, "receipt");
            if ((failure == CurrentReadyOceanRelayChainDemandFailure.NONE)
                    != snapshot.isPresent()) {
                throw new IllegalArgumentException("INVALID_READY_OCEAN_CAPTURE");
            }
        }

        static Capture rejected(
                CurrentReadyOceanRelayChainDemandFailure failure,
                CurrentReadyOceanRelayChainDemandReceipt receipt) {
            return new Capture(Optional.empty(), failure, receipt);
        }
    }

}
