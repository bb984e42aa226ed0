/*
 * Checks per-city verified write plans against shared input roots and composes them into one
 * issued plan. constructionSections checks that the slices cover the stage's selected gateway
 * nodes exactly once. Depending on the slice count it then merges, returns the one slice's plan,
 * or issues an empty plan hashed from the input roots. merge sorts sources, checks world scope and
 * roots, sums receipts against budgets, and indexes Cities ownership for the chunks it writes. It
 * then rejects mutations on a city-mask chunk or inside an owned volume, groups the rest by
 * dimension and chunk, and hashes plan and attachment roots. Null arguments to merge throw; other
 * failures return a result with no plan and an all-zero receipt.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfacePlan;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceGeometryPolicy;
import com.ixnovik.roadnetwork.persistence.CityConnectionStageBinding;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Deterministically composes independently verified city slices into one
 * immutable chunk plan. Cities ownership masks and exact owned volumes are
 * rechecked, and aggregate cell, claim, mutation and chunk growth is measured
 * and rejected progressively.
 */
public final class GatewayTransitionWritePlanMerger {
    /**
     * The single proof instance handed to VerifiedGatewayTransitionWritePlan.issue for both empty
     * and merged plans.
     */
    private static final MergeIssueProof ISSUE_PROOF = new MergeIssueProof();

    /**
     * The private constructor keeps other classes from creating a proof, so ISSUE_PROOF is the
     * instance this merger passes to issue.
     */
    static final class MergeIssueProof implements VerifiedGatewayTransitionWritePlan.IssueProof {
        private MergeIssueProof() {}
    }

    /**
     * Pairs one city's verified attachments with the plan compiled from them; null components
     * throw NullPointerException.
     */
    public record Source(
            VerifiedGatewayRouteAttachments attachments,
            VerifiedGatewayTransitionWritePlan plan) {
        public Source {
            Objects.requireNonNull(attachments, "attachments");
            Objects.requireNonNull(plan, "plan");
        }
    }

    /**
     * Returns a rejection, the single slice's plan unchanged, a merged plan for two or more
     * slices, or an empty plan when there are no slices.
     */
    public GatewayTransitionWriteResult constructionSections(
            EngineeredRoadNetwork authoritativeWorld,
            List<VerifiedGatewayPublication> publications,
            List<Source> geographySlices,
            CompiledRouteSurfacePlan surfacePlan,
            RouteSurfaceGeometryPolicy policy) {
        // Construction slices must cover exactly the selected gateway nodes.
        CityConnectionStageBinding.Assessment assessment =
                CityConnectionStageBinding.assess(publications, authoritativeWorld.graph());
        // The stage must be in construction-section scope. The world's graph digest, its
        // engineering root and the policy root must also equal the roots the surface plan was
        // compiled against. Any mismatch rejects before any slice is examined.
        if (!assessment.constructionSectionScope()
                || !authoritativeWorld.graph().deterministicDigest()
                .equals(surfacePlan.graphRootSha256())
                || !authoritativeWorld.engineeringRoot()
                .equals(surfacePlan.engineeringRootSha256())
                || !policy.rootSha256().equals(surfacePlan.geometryPolicyRootSha256())) {
            return reject(GatewayTransitionWriteFailure.INPUT_ROOT_MISMATCH,
                    "construction section sources", emptyReceipt());
        }
        // Collects gateway node ids, not gateway ids, across all slices, so two attachments
        // resolving to the same node are caught as duplicates.
        Set<Object> selected = new HashSet<>();
        for (Source geographySlice : geographySlices) {
            // Each slice must be a single-city plan bound to this graph, engineering, alignment
            // and policy root and to this surface plan. It also needs at least one attachment and
            // exactly one compiled transition per attachment.
            if (!geographySlice.attachments().graphRootSha256()
                        .equals(surfacePlan.graphRootSha256())
                    || !geographySlice.attachments().engineeringRootSha256()
                            .equals(surfacePlan.engineeringRootSha256())
                    || !geographySlice.attachments().alignmentRootSha256()
                            .equals(surfacePlan.alignmentRootSha256())
                    || !geographySlice.attachments().geometryPolicyRootSha256()
                            .equals(policy.rootSha256())
                    || geographySlice.plan().multiCityMerged()
                    || !geographySlice.plan().geometryPolicyRootSha256()
                            .equals(policy.rootSha256())
                    || geographySlice.plan().receipt().transitionsCompiled()
                            != geographySlice.attachments().attachments().size()
                    || geographySlice.attachments().attachments().isEmpty()
                    || !geographySlice.plan().attachmentSetRootSha256()
                            .equals(geographySlice.attachments().rootSha256())
                    || !geographySlice.plan().routeSurfacePlanRootSha256()
                            .equals(surfacePlan.rootSha256())) {
                return reject(GatewayTransitionWriteFailure.INPUT_ROOT_MISMATCH,
                        "construction attachment binding", emptyReceipt());
            }
            for (GatewayRouteAttachment attachment : geographySlice.attachments().attachments()) {
                // A slice whose city or gateway is absent from the publications is rejected.
                CityGatewayEndpoint endpoint = publications.stream()
                        .filter(publication -> publication.cityId()
                                .equals(geographySlice.attachments().cityId()))
                        .findFirst()
                        .flatMap(publication -> publication.endpoints().stream()
                        .filter(candidate -> candidate.gatewayId()
                                .equals(attachment.gatewayId()))
                        .findFirst()).orElse(null);
                if (endpoint == null) {
                    return reject(GatewayTransitionWriteFailure.INPUT_ROOT_MISMATCH,
                            "construction gateway publication", emptyReceipt());
                }
                if (!selected.add(endpoint.node().id())) {
                    return reject(GatewayTransitionWriteFailure.DUPLICATE_GATEWAY,
                            "duplicate construction gateway", emptyReceipt());
                }
            }
        }
        // Both directions must match. For example, selected {A,B} against covered {A} is rejected
        // as omitted, and a covered node outside the selection is rejected too.
        if (!selected.equals(Set.copyOf(assessment.selectedGatewayNodeIds()))) {
            return reject(GatewayTransitionWriteFailure.INPUT_ROOT_MISMATCH,
                    "construction gateways omitted", emptyReceipt());
        }
        // Two or more slices go through merge with default merge limits, which repeats the
        // per-source root checks.
        if (geographySlices.size() > 1) {
            return merge(geographySlices, surfacePlan, policy);
        }
        // A single slice is returned as-is with its own receipt; no merge root is computed.
        if (geographySlices.size() == 1) {
            VerifiedGatewayTransitionWritePlan selectedPlan =
                    geographySlices.getFirst().plan();
            return new GatewayTransitionWriteResult(Optional.of(selectedPlan),
                    GatewayTransitionWriteFailure.NONE, "",
                    selectedPlan.receipt());
        }
        // Reaching here with no slices means selected is empty, so the set check above passed only
        // if no gateway node was selected. The root depends on every input root, so it changes
        // whenever any of them does.
        String emptyPlanRoot = new CanonicalSha256(
                "dtc-road-network:no-construction-gateways:v1")
                .put(surfacePlan.graphRootSha256())
                .put(surfacePlan.engineeringRootSha256())
                .put(surfacePlan.alignmentRootSha256())
                .put(surfacePlan.rootSha256())
                .put(policy.rootSha256()).finish();
        GatewayTransitionWriteReceipt receipt = emptyReceipt();
        // The same root serves as both the plan root and the attachment-set root; the plan carries
        // the default merge-limit root and no chunks.
        VerifiedGatewayTransitionWritePlan empty = VerifiedGatewayTransitionWritePlan.issue(
                ISSUE_PROOF, emptyPlanRoot, emptyPlanRoot,
                surfacePlan.rootSha256(), policy.rootSha256(),
                GatewayTransitionMergeLimits.defaults().rootSha256(), receipt, List.of());
        return new GatewayTransitionWriteResult(Optional.of(empty),
                GatewayTransitionWriteFailure.NONE, "", receipt);
    }

    /**
     * Applies GatewayTransitionMergeLimits.defaults().
     */
    public GatewayTransitionWriteResult merge(
            Collection<Source> geographySlices,
            CompiledRouteSurfacePlan surfacePlan,
            RouteSurfaceGeometryPolicy policy) {
        return merge(geographySlices, surfacePlan, policy,
                GatewayTransitionMergeLimits.defaults());
    }

    public GatewayTransitionWriteResult merge(
            Collection<Source> geographySlices,
            CompiledRouteSurfacePlan surfacePlan,
            RouteSurfaceGeometryPolicy policy,
            GatewayTransitionMergeLimits limits) {
        Objects.requireNonNull(geographySlices, "supplied");
        Objects.requireNonNull(surfacePlan, "surface");
        Objects.requireNonNull(policy, "policy");
        Objects.requireNonNull(limits, "limits");
        // Fewer than two sources is reported as a transition budget failure, the same as too many
        // sources.
        if (geographySlices.size() < 2 || geographySlices.size() > limits.maxSources()) {
            return reject(GatewayTransitionWriteFailure.TRANSITION_BUDGET_EXCEEDED,
                    "source count", emptyReceipt());
        }
        // Copying with a size guard rejects null sources. It also rejects a collection whose
        // iteration yields a different number of elements than size() reported.
        ArrayList<Source> sorted = new ArrayList<>(geographySlices.size());
        for (Source source : geographySlices) {
            if (source == null || sorted.size() >= limits.maxSources()) {
                return reject(GatewayTransitionWriteFailure.INPUT_ROOT_MISMATCH,
                        "null or unstable source collection", emptyReceipt());
            }
            sorted.add(source);
        }
        if (sorted.size() != geographySlices.size()) {
            return reject(GatewayTransitionWriteFailure.INPUT_ROOT_MISMATCH,
                    "unstable source collection", emptyReceipt());
        }
        // Sorting by city id and then contract root makes the chunk order and both hashes
        // independent of the input collection's order.
        sorted.sort(Comparator.comparing((Source source)
                        -> source.attachments().cityId())
                .thenComparing(source -> source.attachments().contractRootSha256()));
        // After sorting, the first source supplies the reference world seed, world identity root
        // and dimension for every other source and mutation.
        VerifiedGatewayRouteAttachments first = sorted.getFirst().attachments();
        String surfacePlanRoot = surfacePlan.rootSha256();
        String policyRoot = policy.rootSha256();
        if (!policyRoot.equals(surfacePlan.geometryPolicyRootSha256())) {
            return reject(GatewayTransitionWriteFailure.POLICY_ROOT_MISMATCH,
                    "surface policy", emptyReceipt());
        }
        Set<String> cities = new HashSet<>();
        Set<String> gateways = new HashSet<>();
        // The counters are long, so summed int receipt fields cannot overflow before being
        // compared with the ceilings; they are narrowed with Math.toIntExact later.
        long transitions = 0L;
        long cells = 0L;
        long claims = 0L;
        long mutations = 0L;
        long keep = 0L;
        long replace = 0L;
        long add = 0L;
        long suppress = 0L;
        for (Source source : sorted) {
            VerifiedGatewayRouteAttachments attachments = source.attachments();
            VerifiedGatewayTransitionWritePlan plan = source.plan();
            if (attachments.worldSeed() != first.worldSeed()
                    || !attachments.worldIdentityRootSha256()
                            .equals(first.worldIdentityRootSha256())
                    || !attachments.dimension().equals(first.dimension())) {
                return reject(GatewayTransitionWriteFailure.WORLD_SCOPE_MISMATCH,
                        attachments.cityId(), emptyReceipt());
            }
            if (!attachments.graphRootSha256()
                            .equals(surfacePlan.graphRootSha256())
                    || !attachments.engineeringRootSha256()
                            .equals(surfacePlan.engineeringRootSha256())
                    || !attachments.alignmentRootSha256()
                            .equals(surfacePlan.alignmentRootSha256())
                    || !attachments.geometryPolicyRootSha256()
                            .equals(policyRoot)
                    || !plan.routeSurfacePlanRootSha256()
                            .equals(surfacePlanRoot)
                    || !plan.geometryPolicyRootSha256().equals(policyRoot)
                    || plan.multiCityMerged()
                    || !plan.attachmentSetRootSha256()
                            .equals(attachments.rootSha256())
                    || plan.receipt().transitionsCompiled()
                            != attachments.attachments().size()) {
                return reject(GatewayTransitionWriteFailure.INPUT_ROOT_MISMATCH,
                        attachments.cityId(), emptyReceipt());
            }
            // A repeated city id is rejected even if its contract root differs.
            if (!cities.add(attachments.cityId())) {
                return reject(GatewayTransitionWriteFailure.DUPLICATE_CITY,
                        attachments.cityId(), emptyReceipt());
            }
            for (GatewayRouteAttachment attachment : attachments.attachments()) {
                // Gateway ids must be unique across all cities, not only within one source.
                if (!gateways.add(attachment.gatewayId())) {
                    return reject(GatewayTransitionWriteFailure.DUPLICATE_GATEWAY,
                            attachment.gatewayId(), emptyReceipt());
                }
            }
            GatewayTransitionWriteReceipt receipt = plan.receipt();
            transitions += receipt.transitionsCompiled();
            cells += receipt.cellsExamined();
            claims += receipt.claimsExamined();
            mutations += receipt.mutationsCompiled();
            keep += receipt.keepCells();
            replace += receipt.replaceCells();
            add += receipt.addCells();
            suppress += receipt.suppressCells();
            // Transitions, cells and claims use the hard per-compile ceilings, while mutations use
            // the merge limit. Checking after each source stops early; for example, two sources of
            // 3000 transitions reach 6000 > 4096 and reject at the second.
            if (transitions > GatewayTransitionWriteLimits.HARD_MAX_TRANSITIONS
                    || cells > GatewayTransitionWriteLimits.HARD_MAX_CELLS
                    || claims > GatewayTransitionWriteLimits.HARD_MAX_CLAIMS_EXAMINED
                    || mutations > limits.maxMutations()) {
                return reject(
                        GatewayTransitionWriteFailure.MUTATION_BUDGET_EXCEEDED,
                        "aggregate source budget", emptyReceipt());
            }
        }
        // Distinct x/z chunk keys written by any source, ignoring dimension; they bound which
        // ownership data gets indexed.
        Set<ChunkKey> touchedChunks = new HashSet<>();
        for (Source source : sorted) {
            for (GatewayTransitionMutationChunk chunk : source.plan().chunks()) {
                touchedChunks.add(chunk.chunk());
                if (touchedChunks.size() > limits.maxChunks()) {
                    return reject(GatewayTransitionWriteFailure.CHUNK_BUDGET_EXCEEDED,
                            "aggregate source chunks", emptyReceipt());
                }
            }
        }
        // The index is built once, before any mutation is checked against it.
        OwnershipIndexResult indexResult =
                ownershipIndex(sorted, touchedChunks, limits);
        if (indexResult.failure() != GatewayTransitionWriteFailure.NONE) {
            return reject(indexResult.failure(), indexResult.detail(), emptyReceipt());
        }
        Map<ChunkKey, OwnershipBucket> ownership = indexResult.byChunk();
        // Cells are keyed by x, y and z only. Every accepted mutation shares the first dimension,
        // so this detects two writes to the same block.
        TreeMap<Cell, PreparedGatewayTransitionMutation> uniqueCells = new TreeMap<>();
        TreeMap<Address, ArrayList<PreparedGatewayTransitionMutation>> byChunk =
                new TreeMap<>();
        long ownershipChecks = 0L;
        for (Source source : sorted) {
            for (GatewayTransitionMutationChunk chunk : source.plan().chunks()) {
                for (PreparedGatewayTransitionMutation mutation : chunk.mutations()) {
                    // A mutation must name a gateway from its own source's attachments and be in
                    // the shared dimension.
                    var attachment =
                            source.attachments().attachment(mutation.gatewayId());
                    if (attachment.isEmpty()
                            || !mutation.dimension().equals(first.dimension())) {
                        return reject(
                                GatewayTransitionWriteFailure.FOREIGN_GATEWAY_MUTATION,
                                mutation.gatewayId(), emptyReceipt());
                    }
                    Cell cell = new Cell(mutation.x(), mutation.y(), mutation.z());
                    // Any second write to a cell is a conflict, even one with identical content.
                    if (uniqueCells.putIfAbsent(cell, mutation) != null) {
                        return reject(GatewayTransitionWriteFailure.CONFLICTING_MUTATION,
                                mutation.dimension() + ":" + cell, emptyReceipt());
                    }
                    ChunkKey key = ChunkKey.containing(mutation.x(), mutation.z());
                    OwnershipBucket owned = ownership.get(key);
                    // A chunk with no bucket has no city mask or owned volume touching it, so no
                    // ownership test is needed.
                    if (owned != null) {
                        // A city mask forbids every mutation in that chunk; the alphabetically
                        // first city id is reported.
                        if (!owned.cityMasks.isEmpty()) {
                            return reject(
                                    GatewayTransitionWriteFailure.CITIES_OWNERSHIP_VIOLATION,
                                    owned.cityMasks.first() + ":" + mutation.dimension()
                                            + ":" + cell, emptyReceipt());
                        }
                        var position = new CityRoadGatewayContractV1.BlockPosition(
                                mutation.x(), mutation.y(), mutation.z());
                        // Each candidate tested counts against maxOwnershipChecks across the whole
                        // merge, not per mutation.
                        for (OwnedCandidate candidate : owned.volumes) {
                            ownershipChecks++;
                            if (ownershipChecks > limits.maxOwnershipChecks()) {
                                return reject(
                                        GatewayTransitionWriteFailure
                                                .OWNERSHIP_CHECK_BUDGET_EXCEEDED,
                                        "exact owned-volume candidates",
                                        emptyReceipt());
                            }
                            if (candidate.volume().bounds().contains(position)) {
                                return reject(
                                        GatewayTransitionWriteFailure
                                                .CITIES_OWNERSHIP_VIOLATION,
                                        candidate.cityId() + ":"
                                                + mutation.dimension() + ":" + cell,
                                        emptyReceipt());
                            }
                        }
                    }
                    // A TreeMap keyed by dimension then chunk fixes the chunk order. Within a
                    // group, mutations keep sorted-source, then chunk, then mutation order.
                    Address address = new Address(mutation.dimension(), key);
                    ArrayList<PreparedGatewayTransitionMutation> group =
                            byChunk.computeIfAbsent(address, ignored -> new ArrayList<>());
                    group.add(mutation);
                    // byChunk is keyed by dimension and chunk, so its size is checked against
                    // maxChunks again here, along with the per-chunk mutation cap.
                    if (byChunk.size() > limits.maxChunks()
                            || group.size() > limits.maxMutationsPerChunk()) {
                        return reject(GatewayTransitionWriteFailure.CHUNK_BUDGET_EXCEEDED,
                                address.toString(), emptyReceipt());
                    }
                }
            }
        }
        // Every mutation was either added to uniqueCells or caused a rejection. A count different
        // from the summed mutationsCompiled means some receipt disagrees with its chunks.
        if (uniqueCells.size() != mutations) {
            return reject(GatewayTransitionWriteFailure.INPUT_ROOT_MISMATCH,
                    "source mutation count", emptyReceipt());
        }
        ArrayList<GatewayTransitionMutationChunk> chunks =
                new ArrayList<>(byChunk.size());
        byChunk.forEach((address, group) -> chunks.add(
                new GatewayTransitionMutationChunk(address.dimension(),
                        address.chunk(), group)));
        // The transition total fills the first three receipt fields, and the chunk count is the
        // number of merged chunk groups.
        GatewayTransitionWriteReceipt receipt = new GatewayTransitionWriteReceipt(
                Math.toIntExact(transitions), Math.toIntExact(transitions),
                Math.toIntExact(transitions), Math.toIntExact(cells),
                Math.toIntExact(claims), Math.toIntExact(keep),
                Math.toIntExact(replace), Math.toIntExact(add),
                Math.toIntExact(suppress), Math.toIntExact(mutations), chunks.size());
        // Commits to world scope, surface and policy roots, merge-limit root and source count. The
        // loop below then adds each city's id, transition plan root and plan root in sorted order.
        CanonicalSha256 planRoot = new CanonicalSha256(
                "dtc-road-network:gateway-transition-plan-set:v1")
                .put(first.worldSeed()).put(first.worldIdentityRootSha256())
                .put(first.dimension()).put(surfacePlanRoot)
                .put(policyRoot).put(limits.rootSha256())
                .put(sorted.size());
        // Commits to world scope and the graph, engineering and alignment roots, then each city's
        // id and attachment-set root in the same sorted order.
        CanonicalSha256 attachmentRoot = new CanonicalSha256(
                "dtc-road-network:gateway-attachment-set-set:v1")
                .put(first.worldSeed()).put(first.worldIdentityRootSha256())
                .put(first.dimension()).put(surfacePlan.graphRootSha256())
                .put(surfacePlan.engineeringRootSha256())
                .put(surfacePlan.alignmentRootSha256()).put(sorted.size());
        for (Source source : sorted) {
            planRoot.put(source.attachments().cityId())
                    .put(source.plan().transitionPlanRootSha256())
                    .put(source.plan().rootSha256());
            attachmentRoot.put(source.attachments().cityId())
                    .put(source.attachments().rootSha256());
        }
        VerifiedGatewayTransitionWritePlan plan = VerifiedGatewayTransitionWritePlan.issue(
                ISSUE_PROOF, planRoot.finish(), attachmentRoot.finish(),
                surfacePlanRoot, policyRoot, limits.rootSha256(), receipt, chunks);
        return new GatewayTransitionWriteResult(Optional.of(plan),
                GatewayTransitionWriteFailure.NONE, "", receipt);
    }

    /**
     * A rejection never carries a plan.
     */
    private static GatewayTransitionWriteResult reject(
            GatewayTransitionWriteFailure failure, String detail,
            GatewayTransitionWriteReceipt receipt) {
        return new GatewayTransitionWriteResult(Optional.empty(), failure,
                detail, receipt);
    }

    private static GatewayTransitionWriteReceipt emptyReceipt() {
        return new GatewayTransitionWriteReceipt(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * For each touched chunk, builds a bucket of city-mask owners and owned-volume candidates. All
     * work is charged to one maxOwnershipIndexVisits budget.
     */
    private static OwnershipIndexResult ownershipIndex(
            List<Source> sources, Set<ChunkKey> touchedChunks,
            GatewayTransitionMergeLimits limits) {
        // With no touched chunks there is nothing to check, so no ownership data is read.
        if (touchedChunks.isEmpty()) {
            return new OwnershipIndexResult(Map.of(), GatewayTransitionWriteFailure.NONE, "");
        }
        // Charges about n times the bit length of n for sorting; for example, 1000 chunks cost
        // 1000 × 10 = 10000 visits before any snapshot is read.
        long ordering = (long) touchedChunks.size()
                * (64 - Long.numberOfLeadingZeros(touchedChunks.size()));
        if (ordering > limits.maxOwnershipIndexVisits()) {
            return OwnershipIndexResult.rejected("relevant-chunk ordering work");
        }
        List<ChunkKey> relevantChunks = touchedChunks.stream().sorted().toList();
        HashMap<ChunkKey, OwnershipBucket> index = new HashMap<>();
        long visits = ordering;
        for (Source source : sources) {
            var snapshot = source.attachments().ownershipSnapshot();
            String cityId = source.attachments().cityId();
            // Each mask chunk costs one visit, but only chunks that are written to are indexed.
            for (var position : snapshot.cityMaskChunks()) {
                visits++;
                if (visits > limits.maxOwnershipIndexVisits()) {
                    return OwnershipIndexResult.rejected("city-mask index visits");
                }
                ChunkKey key = new ChunkKey(position.x(), position.z());
                if (touchedChunks.contains(key)) {
                    index.computeIfAbsent(key, ignored -> new OwnershipBucket())
                            .cityMasks.add(cityId);
                }
            }
            for (var volume : snapshot.exactCitiesOwnedVolumes()) {
                visits++;
                if (visits > limits.maxOwnershipIndexVisits()) {
                    return OwnershipIndexResult.rejected("owned-volume index entries");
                }
                OwnedCandidate candidate = new OwnedCandidate(cityId, volume);
                var bounds = volume.bounds();
                // floorDiv by 16 maps block bounds to chunk coordinates, including negative ones.
                // Subtracting 1 turns the exclusive maximum into the last block; for example, X
                // from -1 to 17 exclusive spans chunks -1 to 1.
                int minX = Math.floorDiv(bounds.minimumX(), 16);
                int maxX = Math.floorDiv(bounds.maximumXExclusive() - 1, 16);
                int minZ = Math.floorDiv(bounds.minimumZ(), 16);
                int maxZ = Math.floorDiv(bounds.maximumZExclusive() - 1, 16);
                // Computed in long so a very large volume's chunk span cannot overflow.
                long spannedChunks = ((long) maxX - minX + 1L)
                        * ((long) maxZ - minZ + 1L);
                long candidateVisits = Math.min(
                        spannedChunks, relevantChunks.size());
                // Compares against the remaining budget instead of adding first, so visits cannot
                // overflow; the charge is the smaller of the two loops below.
                if (candidateVisits > limits.maxOwnershipIndexVisits() - visits) {
                    return OwnershipIndexResult.rejected(
                            "owned-volume chunk index visits");
                }
                visits += candidateVisits;
                // Walk whichever is smaller: the volume's chunk span or the relevant chunks.
                if (spannedChunks <= relevantChunks.size()) {
                    for (int x = minX; x <= maxX; x++) {
                        for (int z = minZ; z <= maxZ; z++) {
                            ChunkKey key = new ChunkKey(x, z);
                            if (touchedChunks.contains(key)) {
                                index.computeIfAbsent(
                                        key, ignored -> new OwnershipBucket())
                                        .volumes.add(candidate);
                            }
                        }
                    }
                } else {
                    // Tests each sorted relevant chunk against the volume's chunk rectangle
                    // instead of walking a span larger than the relevant set.
                    for (ChunkKey key : relevantChunks) {
                        if (key.x() >= minX && key.x() <= maxX
                                && key.z() >= minZ && key.z() <= maxZ) {
                            index.computeIfAbsent(
                                    key, ignored -> new OwnershipBucket())
                                    .volumes.add(candidate);
                        }
                    }
                }
            }
        }
        // The map is copied immutably; its buckets are only read afterwards.
        return new OwnershipIndexResult(
                Map.copyOf(index), GatewayTransitionWriteFailure.NONE, "");
    }

    /**
     * A TreeSet keeps city-mask owners sorted so first() is deterministic; volumes keep index
     * order.
     */
    private static final class OwnershipBucket {
        private final TreeSet<String> cityMasks = new TreeSet<>();
        private final ArrayList<OwnedCandidate> volumes = new ArrayList<>();
    }

    private record OwnedCandidate(
            String cityId,
            CityRoadGatewayContractV1.OwnedVolume volume) {
    }

    /**
     * On failure byChunk is empty and the detail names the budget that ran out.
     */
    private record OwnershipIndexResult(
            Map<ChunkKey, OwnershipBucket> byChunk,
            GatewayTransitionWriteFailure failure,
            String detail) {
        private static OwnershipIndexResult rejected(String detail) {
            return new OwnershipIndexResult(
                    Map.of(),
                    GatewayTransitionWriteFailure.OWNERSHIP_CHECK_BUDGET_EXCEEDED,
                    detail);
        }
    }

    /**
     * Orders by dimension name, then by the chunk key's own ordering.
     */
    private record Address(String dimension, ChunkKey chunk)
            implements Comparable<Address> {
        @Override public int compareTo(Address other) {
            int byDimension = dimension.compareTo(other.dimension);
            return byDimension != 0 ? byDimension : chunk.compareTo(other.chunk);
        }
    }

    /**
     * Orders by y, then z, then x; equality is the record's component equality.
     */
    private record Cell(int x, int y, int z) implements Comparable<Cell> {
        @Override public int compareTo(Cell other) {
            int byY = Integer.compare(y, other.y);
            if (byY != 0) return byY;
            int byZ = Integer.compare(z, other.z);
            return byZ != 0 ? byZ : Integer.compare(x, other.x);
        }
    }
}
