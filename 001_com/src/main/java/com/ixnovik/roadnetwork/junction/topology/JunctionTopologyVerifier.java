/*
 * Checks a decoded set of junction plans against a road graph, its engineered routes and a
 * verified route alignment, and on success issues a verified topology bound to their digests. The
 * main verify method runs in fixed stages: pinned-root and size checks, then cross-binding of
 * graph, engineering and alignment digests, then a preflight that sorts and counts plans, then a
 * work-budget estimate, then edge and route indexes, then per-plan and per-junction checks. One
 * MutableReceipt is shared by all stages; it counts what was checked and meters work units against
 * the limit. Any failing step returns a rejection carrying the receipt frozen at that point. Two
 * rolling SHA-256 builders collect leg and chunk data in sorted order, so their final digests do
 * not depend on input order.
 */
package com.ixnovik.roadnetwork.junction.topology;

import com.ixnovik.roadnetwork.alignment.VerifiedRouteAlignment;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.junction.DecodedJunctionPlanSet;
import com.ixnovik.roadnetwork.junction.JunctionChunkSlice;
import com.ixnovik.roadnetwork.junction.JunctionLeg;
import com.ixnovik.roadnetwork.junction.JunctionPlan;
import com.ixnovik.roadnetwork.junction.JunctionPlanSetBinding;
import com.ixnovik.roadnetwork.junction.JunctionWriteCell;
import com.ixnovik.roadnetwork.junction.JunctionWritePlacement;
import com.ixnovik.roadnetwork.junction.PlannedJunction;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/// Verifies planned junction topology against pinned artifact roots, the graph,
/// engineering, alignment, and deterministic chunking.
public final class JunctionTopologyVerifier {
    /**
     * Single shared proof token handed to VerifiedJunctionTopology.issue; its nested class has a
     * private constructor, so only this class can create one.
     */
    private static final TopologyIssueProof TOPOLOGY_ISSUE_PROOF = new TopologyIssueProof();

    /**
     * Convenience overload that runs the full verification with JunctionTopologyLimits.defaults().
     */
    public JunctionTopologyVerificationResult verify(
            DecodedJunctionPlanSet junctions,
            SparseRoadGraph graph,
            EngineeredRoadNetwork engineering,
            VerifiedRouteAlignment alignment,
            JunctionTopologyArtifactRoots expectedArtifacts) {
        return verify(junctions, graph, engineering, alignment, expectedArtifacts,
                JunctionTopologyLimits.defaults());
    }

    /**
     * Returns either a result holding the issued topology with failure NONE and an empty detail,
     * or an empty result with the first failure found and a short detail string. Either way it
     * carries a receipt. Any null argument throws NullPointerException before anything else runs.
     */
    public JunctionTopologyVerificationResult verify(
            DecodedJunctionPlanSet decodedJunctions,
            SparseRoadGraph graph,
            EngineeredRoadNetwork engineering,
            VerifiedRouteAlignment alignment,
            JunctionTopologyArtifactRoots expectedArtifacts,
            JunctionTopologyLimits limits) {
        final var decoded = Objects.requireNonNull(decodedJunctions, "junctions");
        final var privateGraph = Objects.requireNonNull(graph, "graph");
        final var privateEngineering = Objects.requireNonNull(engineering, "engineering");
        final var privateAlignment = Objects.requireNonNull(alignment, "alignment");
        final var roots = Objects.requireNonNull(expectedArtifacts, "expectedArtifacts");
        final var declaredLimits = Objects.requireNonNull(limits, "limits");
        final JunctionPlanSetBinding binding = decoded.binding();
        // The receipt is created before the first check so that every rejection, even the
        // earliest, reports the submitted counts and the work consumed so far.
        final var receipt = new MutableReceipt(binding.planCount(), binding.junctionCount(),
                privateGraph.nodes().size(), privateAlignment.routeCount(), privateAlignment.stationCount());

        // Both the set root in the binding and the artifact digest must equal the pinned values;
        // if either differs, nothing else in the input is examined.
        if (!roots.junctionSetRootSha256().equals(binding.setRootSha256())
                || !roots.junctionArtifactSha256().equals(decoded.artifactSha256())) {
            return reject(JunctionTopologyFailure.ARTIFACT_ROOT_MISMATCH,
                    "decoded junction identities differ from the pinned identities", receipt);
        }
        // Both the declared plan count and the actual list size are checked, so a binding that
        // under-reports its plans cannot slip a larger list past the budget.
        if (binding.planCount() > declaredLimits.maxPlans() || decoded.plans().size() > declaredLimits.maxPlans()) {
            return reject(JunctionTopologyFailure.PLAN_BUDGET_EXCEEDED, "junction plan count", receipt);
        }
        if (binding.junctionCount() > declaredLimits.maxJunctions()) {
            return reject(JunctionTopologyFailure.JUNCTION_BUDGET_EXCEEDED, "junction count", receipt);
        }
        if (binding.writeCount() > declaredLimits.maxWrites()) {
            return reject(JunctionTopologyFailure.WRITE_BUDGET_EXCEEDED, "junction write count", receipt);
        }
        if (binding.chunkCount() > declaredLimits.maxChunkSlices()) {
            return reject(JunctionTopologyFailure.CHUNK_BUDGET_EXCEEDED, "junction chunk-slice count", receipt);
        }
        // These size checks use only counts the inputs report, so oversized inputs are rejected
        // before any index or hash set is allocated.
        if (privateGraph.nodes().size() > declaredLimits.maxGraphNodes()
                || privateGraph.edges().size() > declaredLimits.maxGraphEdges()) {
            return reject(JunctionTopologyFailure.GRAPH_BUDGET_EXCEEDED, "sparse graph size", receipt);
        }
        if (privateEngineering.routes().size() > declaredLimits.maxEngineeredRoutes()) {
            return reject(JunctionTopologyFailure.ENGINEERING_BUDGET_EXCEEDED,
                    "engineered route count", receipt);
        }
        if (privateAlignment.stationCount() > declaredLimits.maxAlignmentStations()) {
            return reject(JunctionTopologyFailure.ALIGNMENT_BUDGET_EXCEEDED,
                    "alignment station count", receipt);
        }

        final String graphRoot = privateGraph.deterministicDigest();
        final String engineeringRoot = privateEngineering.engineeringRoot();
        // Builds a chain of bindings: the engineering must have been built on this graph's digest,
        // and the alignment must name both this graph root and this engineering root.
        if (!graphRoot.equals(privateEngineering.graph().deterministicDigest())) {
            return reject(JunctionTopologyFailure.ENGINEERING_GRAPH_MISMATCH,
                    "engineering belongs to another graph root", receipt);
        }
        if (!graphRoot.equals(privateAlignment.graphRootSha256())
                || !engineeringRoot.equals(privateAlignment.engineeringRootSha256())) {
            return reject(JunctionTopologyFailure.ALIGNMENT_BINDING_MISMATCH,
                    "alignment belongs to another graph or engineering root", receipt);
        }
        // The alignment must cover exactly as many routes as the engineering has; a count of one
        // more or one fewer rejects.
        if (privateAlignment.routeCount() != privateEngineering.routes().size()) {
            return reject(JunctionTopologyFailure.ALIGNMENT_ROUTE_COUNT_MISMATCH,
                    "alignment does not cover the engineered route set", receipt);
        }

        // Preflight sorts the plans by root, totals junctions, legs, writes, chunks and route
        // segments within budget, and recomputes the set root; every later stage uses its sorted
        // plan list.
        final Preflight preflight = preflight(decoded.plans(), binding, privateEngineering,
                declaredLimits, receipt);
        if (preflight.failure() != JunctionTopologyFailure.NONE) {
            return reject(preflight.failure(), preflight.detail(), receipt);
        }
        // The remaining work is estimated from the preflight totals and must fit inside the budget
        // still left, so a run that would run out partway is rejected before indexing starts.
        final long predictedWork = estimatedRemainingWork(preflight, privateGraph);
        if (!fits(receipt.workUnits, predictedWork, declaredLimits.maxWorkUnits())) {
            return reject(JunctionTopologyFailure.WORK_BUDGET_EXCEEDED,
                    "preallocated verification work", receipt);
        }

        // Indexes graph edges by id; the work units are still metered per edge because the
        // estimate is only an upper bound check, and a repeated id rejects at once.
        final Map<String, RoadEdge> graphEdges = new HashMap<>(capacityFor(privateGraph.edges().size()));
        for (RoadEdge edge : privateGraph.edges()) {
            if (!receipt.consume(1, declaredLimits.maxWorkUnits())) {
                return reject(JunctionTopologyFailure.WORK_BUDGET_EXCEEDED, "graph edge index", receipt);
            }
            final RoadEdge previous = graphEdges.put(edge.id(), edge);
            if (previous != null) {
                return reject(JunctionTopologyFailure.DUPLICATE_GRAPH_EDGE, edge.id(), receipt);
            }
            receipt.graphEdgesIndexed++;
        }

        // The edge index must be complete before this loop, because each engineered route's edge
        // id must name an existing graph edge.
        final Map<String, EngineeredRoute> routes = new HashMap<>(capacityFor(privateEngineering.routes().size()));
        for (EngineeredRoute route : privateEngineering.routes()) {
            if (!receipt.consume(1, declaredLimits.maxWorkUnits())) {
                return reject(JunctionTopologyFailure.WORK_BUDGET_EXCEEDED, "engineered route index", receipt);
            }
            final EngineeredRoute previous = routes.put(route.edgeId(), route);
            if (previous != null) {
                return reject(JunctionTopologyFailure.DUPLICATE_ENGINEERED_ROUTE, route.edgeId(), receipt);
            }
            if (!graphEdges.containsKey(route.edgeId())) {
                return reject(JunctionTopologyFailure.GRAPH_EDGE_MISSING, route.edgeId(), receipt);
            }
            receipt.engineeredRoutesIndexed++;
            // Segment totals are added only for routes that passed the duplicate and edge checks.
            receipt.routeSegmentsIndexed += route.segments().size();
        }

        // These two sets live across all plans, so a junction key or write cell repeated in two
        // different plans is caught as well as one repeated inside a single plan.
        final var priorJunctionKeys = new HashSet<String>(capacityFor(preflight.junctions()));
        final var plannedWritePositions = new HashSet<Cell>(capacityFor(preflight.writes()));
        // The leg binding is seeded with the total junction and leg counts, then each verified leg
        // appends its data; plans, junctions and legs are all visited in sorted order, so the
        // digest is deterministic.
        final var junctionBinding = new CanonicalSha256("dtc-road-network:junction-route-binding-set:v1")
                .put(preflight.junctions()).put(preflight.legs());
        // The chunk binding is seeded with plan, chunk and write totals; verifyPlan then appends
        // one record per verified chunk slice.
        final var chunkBinding = new CanonicalSha256("dtc-road-network:junction-direct-chunk-binding-set:v1")
                .put(preflight.plans().size()).put(preflight.chunks()).put(preflight.writes());

        // Plans are processed in ascending root order as sorted by preflight; the first failing
        // plan ends the whole run.
        for (JunctionPlan plan : preflight.plans()) {
            final PlanVerification verified = verifyPlan(plan, routes, graphEdges, privateAlignment,
                    priorJunctionKeys, plannedWritePositions, junctionBinding, chunkBinding,
                    declaredLimits, receipt);
            if (verified.failure() != JunctionTopologyFailure.NONE) {
                return reject(verified.failure(), verified.detail(), receipt);
            }
            receipt.verifiedPlans++;
        }
        // Cross-checks the counters against the preflight totals. Each write yields exactly one
        // chunk placement, so the placement count must also equal the write total.
        if (receipt.verifiedPlans != preflight.plans().size()
                || receipt.verifiedJunctions != preflight.junctions()
                || receipt.legsChecked != preflight.legs()
                || receipt.writesChecked != preflight.writes()
                || receipt.chunkSlicesChecked != preflight.chunks()
                || receipt.chunkPlacementsChecked != preflight.writes()) {
            return reject(JunctionTopologyFailure.SET_BINDING_MISMATCH,
                    "verification counters do not cover the full plan set", receipt);
        }

        // Frozen once, so the issued topology and the returned result hold the same snapshot.
        final JunctionTopologyReceipt immutableReceipt = receipt.freeze();
        // Both rolling digests are finished here, only after every plan has passed, so they cover
        // the full set.
        final VerifiedJunctionTopology verified = VerifiedJunctionTopology.issue(TOPOLOGY_ISSUE_PROOF,
                roots, graphRoot, engineeringRoot, privateAlignment.rootSha256(),
                junctionBinding.finish(), chunkBinding.finish(), preflight.plans().size(),
                preflight.junctions(), preflight.legs(), preflight.writes(), preflight.chunks(),
                privateGraph.nodes().size(), privateGraph.edges().size(),
                privateEngineering.routes().size(), preflight.routeSegments(),
                privateAlignment.routeCount(), privateAlignment.stationCount(),
                declaredLimits, immutableReceipt);
        return new JunctionTopologyVerificationResult(Optional.of(verified),
                JunctionTopologyFailure.NONE, "", immutableReceipt);
    }

    /**
     * Works on a sorted copy so the caller's list is left as it is. Each plan costs one work unit,
     * and each junction one more. Sums are guarded with addWithin before they are added, so no
     * total can pass its limit or wrap around. On success it returns an immutable plan list with
     * the totals; on failure it returns zero counts and an empty list.
     */
    private static Preflight preflight(List<JunctionPlan> source, JunctionPlanSetBinding binding,
                                       EngineeredRoadNetwork engineering, JunctionTopologyLimits limits,
                                       MutableReceipt receipt) {
        final var plans = new ArrayList<JunctionPlan>(source);
        // Sorting by root puts equal roots next to each other, so checking against the previous
        // root finds every duplicate; for example roots b, a, b sort to a, b, b and the third
        // entry rejects.
        plans.sort(Comparator.comparing(JunctionPlan::rootSha256));
        String previousRoot = null;
        int junctions = 0;
        int legs = 0;
        int writes = 0;
        int chunks = 0;
        for (JunctionPlan plan : plans) {
            if (!receipt.consume(1, limits.maxWorkUnits())) {
                return Preflight.failure(JunctionTopologyFailure.WORK_BUDGET_EXCEEDED, "junction plan preflight");
            }
            if (plan.rootSha256().equals(previousRoot)) {
                return Preflight.failure(JunctionTopologyFailure.DUPLICATE_PLAN, plan.rootSha256());
            }
            previousRoot = plan.rootSha256();
            if (!addWithin(junctions, plan.junctions().size(), limits.maxJunctions())) {
                return Preflight.failure(JunctionTopologyFailure.JUNCTION_BUDGET_EXCEEDED, plan.rootSha256());
            }
            junctions += plan.junctions().size();
            if (!addWithin(chunks, plan.chunkCount(), limits.maxChunkSlices())) {
                return Preflight.failure(JunctionTopologyFailure.CHUNK_BUDGET_EXCEEDED, plan.rootSha256());
            }
            chunks += plan.chunkCount();
            for (PlannedJunction junction : plan.junctions()) {
                if (!receipt.consume(1, limits.maxWorkUnits())) {
                    return Preflight.failure(JunctionTopologyFailure.WORK_BUDGET_EXCEEDED, "junction preflight");
                }
                // Legs and writes are summed per junction, so the reported detail is the encounter
                // id of the junction that crossed the limit.
                if (!addWithin(legs, junction.legs().size(), limits.maxLegs())) {
                    return Preflight.failure(JunctionTopologyFailure.LEG_BUDGET_EXCEEDED, junction.encounterId());
                }
                legs += junction.legs().size();
                if (!addWithin(writes, junction.writes().size(), limits.maxWrites())) {
                    return Preflight.failure(JunctionTopologyFailure.WRITE_BUDGET_EXCEEDED, junction.encounterId());
                }
                writes += junction.writes().size();
            }
        }
        int routeSegments = 0;
        // Route segments are counted here so the work estimate and the issued topology can use the
        // total; this pass also costs one unit per route.
        for (EngineeredRoute route : engineering.routes()) {
            if (!receipt.consume(1, limits.maxWorkUnits())) {
                return Preflight.failure(JunctionTopologyFailure.WORK_BUDGET_EXCEEDED, "route segment preflight");
            }
            if (!addWithin(routeSegments, route.segments().size(), limits.maxRouteSegments())) {
                return Preflight.failure(JunctionTopologyFailure.ENGINEERING_BUDGET_EXCEEDED, "route segment count");
            }
            routeSegments += route.segments().size();
        }
        // The set root is recomputed from the sorted plans and totals. Every declared count and
        // the declared set root must match, which ties the decoded binding to the plans it arrived
        // with.
        final String computedSetRoot = junctionSetRoot(plans, junctions, writes, chunks);
        if (binding.planCount() != plans.size() || binding.junctionCount() != junctions
                || binding.writeCount() != writes || binding.chunkCount() != chunks
                || !binding.setRootSha256().equals(computedSetRoot)) {
            return Preflight.failure(JunctionTopologyFailure.SET_BINDING_MISMATCH,
                    "decoded junction binding does not match its plans");
        }
        return Preflight.success(List.copyOf(plans), junctions, legs, writes, chunks,
                routeSegments, engineering.routes().size());
    }

    /**
     * Verifies one plan's junctions, then rebuilds its chunk slices from their writes and compares
     * them field by field with the supplied slices. Last, it recomputes the plan root. Results go
     * into the shared sets, the chunk binding and the receipt; the caller stops on the first
     * failure returned.
     */
    private static PlanVerification verifyPlan(JunctionPlan plan, Map<String, EngineeredRoute> routes,
                                               Map<String, RoadEdge> graphEdges,
                                               VerifiedRouteAlignment alignment,
                                               Set<String> priorJunctionKeys,
                                               Set<Cell> plannedWritePositions,
                                               CanonicalSha256 junctionBinding,
                                               CanonicalSha256 chunkBinding,
                                               JunctionTopologyLimits limits,
                                               MutableReceipt receipt) {
        if (!receipt.consume(1, limits.maxWorkUnits())) {
            return PlanVerification.failure(JunctionTopologyFailure.WORK_BUDGET_EXCEEDED, "plan verification");
        }
        final var junctions = new ArrayList<PlannedJunction>(plan.junctions());
        // Sorting with a null comparator uses the junctions' natural order; the same sorted list
        // later feeds planRoot, so the plan root is computed over that order.
        junctions.sort(null);
        String dimension = null;
        final var writesByChunk = new TreeMap<ChunkKey, List<JunctionWritePlacement>>();
        for (PlannedJunction junction : junctions) {
            // Each junction is checked before the dimension comparison, so a junction whose own
            // data is wrong reports that error rather than a dimension mismatch.
            final PlanVerification verified = verifyJunction(junction, routes, graphEdges, alignment,
                    priorJunctionKeys, plannedWritePositions, writesByChunk, junctionBinding,
                    limits, receipt);
            if (verified.failure() != JunctionTopologyFailure.NONE) {
                return verified;
            }
            // The first junction fixes the plan's dimension; every later junction must match it
            // exactly.
            if (dimension == null) {
                dimension = junction.dimension();
            }
            if (!dimension.equals(junction.dimension())) {
                return PlanVerification.failure(JunctionTopologyFailure.DIMENSION_MISMATCH,
                        plan.rootSha256());
            }
            receipt.verifiedJunctions++;
        }
        // A null dimension here means the plan had no junctions; that is reported as a plan root
        // mismatch with a fixed detail.
        if (dimension == null) {
            return PlanVerification.failure(JunctionTopologyFailure.PLAN_ROOT_MISMATCH,
                    "empty junction plan");
        }
        // The chunk keys collected from the writes must equal the plan's declared keys and count;
        // one extra or one missing chunk rejects before any slice is compared.
        if (plan.chunkCount() != writesByChunk.size()
                || !plan.chunkKeys().equals(writesByChunk.navigableKeySet())) {
            return PlanVerification.failure(JunctionTopologyFailure.CHUNK_SET_MISMATCH,
                    plan.rootSha256());
        }
        final var chunkRoots = new TreeMap<ChunkKey, String>();
        for (var entry : writesByChunk.entrySet()) {
            if (!receipt.consume(1, limits.maxWorkUnits())) {
                return PlanVerification.failure(JunctionTopologyFailure.WORK_BUDGET_EXCEEDED,
                        "chunk verification");
            }
            final ChunkKey key = entry.getKey();
            // Placements arrive in junction and write order, so they are sorted before being
            // compared and hashed to match the slice's ordering.
            final List<JunctionWritePlacement> placements = entry.getValue().stream().sorted().toList();
            final JunctionChunkSlice supplied = plan.sliceForChunk(key).orElse(null);
            if (supplied == null) {
                return PlanVerification.failure(JunctionTopologyFailure.CHUNK_SLICE_MISSING,
                        dimension + ":" + key.x() + ":" + key.z());
            }
            // The supplied slice must carry the same dimension and chunk key it was found under.
            if (!dimension.equals(supplied.dimension()) || !key.equals(supplied.chunk())) {
                return PlanVerification.failure(JunctionTopologyFailure.CHUNK_ADDRESS_MISMATCH,
                        dimension + ":" + key.x() + ":" + key.z());
            }
            if (!placements.equals(supplied.placements())) {
                return PlanVerification.failure(JunctionTopologyFailure.CHUNK_PLACEMENT_MISMATCH,
                        dimension + ":" + key.x() + ":" + key.z());
            }
            // The chunk root is recomputed from the sorted placements; only then is it recorded
            // for the plan root and appended to the chunk binding.
            final String computed = chunkRoot(dimension, key, placements);
            if (!computed.equals(supplied.rootSha256())) {
                return PlanVerification.failure(JunctionTopologyFailure.CHUNK_ROOT_MISMATCH,
                        dimension + ":" + key.x() + ":" + key.z());
            }
            chunkRoots.put(key, computed);
            chunkBinding.put(plan.rootSha256()).put(dimension).put(key.x()).put(key.z()).put(computed);
            receipt.chunkSlicesChecked++;
            receipt.chunkPlacementsChecked += placements.size();
        }
        // The plan root is recomputed last, from the sorted junction roots and the chunk roots in
        // ascending key order, so it checks that the plan's recorded root covers everything
        // verified above.
        if (!planRoot(plan, junctions, chunkRoots).equals(plan.rootSha256())) {
            return PlanVerification.failure(JunctionTopologyFailure.PLAN_ROOT_MISMATCH,
                    plan.rootSha256());
        }
        return PlanVerification.success();
    }

    /**
     * Checks one junction's identity, primary route, legs and writes. It adds its key and write
     * cells to the shared sets and files each write into writesByChunk for the chunk check in
     * verifyPlan. Its leg data go into the junction binding. Any failure returns at once; entries
     * added before that point remain in the shared state.
     */
    private static PlanVerification verifyJunction(PlannedJunction junction,
                                                   Map<String, EngineeredRoute> routes,
                                                   Map<String, RoadEdge> graphEdges,
                                                   VerifiedRouteAlignment alignment,
                                                   Set<String> priorJunctionKeys,
                                                   Set<Cell> plannedWritePositions,
                                                   TreeMap<ChunkKey, List<JunctionWritePlacement>> writesByChunk,
                                                   CanonicalSha256 junctionBinding,
                                                   JunctionTopologyLimits limits,
                                                   MutableReceipt receipt) {
        if (!receipt.consume(1, limits.maxWorkUnits())) {
            return PlanVerification.failure(JunctionTopologyFailure.WORK_BUDGET_EXCEEDED, "junction verification");
        }
        // The NUL separator keeps dimension and encounter id apart, so a dimension of "ab" with id
        // "c" gives a different key than dimension "a" with id "bc".
        final String junctionKey = junction.dimension() + '\0' + junction.encounterId();
        if (!priorJunctionKeys.add(junctionKey)) {
            return PlanVerification.failure(JunctionTopologyFailure.DUPLICATE_JUNCTION, junctionKey);
        }
        if (!junction.dimension().equals(junction.center().dimension())) {
            return PlanVerification.failure(JunctionTopologyFailure.DIMENSION_MISMATCH,
                    junction.encounterId());
        }
        // The primary route must exist in the engineering and lie in the junction's dimension
        // before any legs are looked at.
        final EngineeredRoute primary = routes.get(junction.primaryRouteId());
        if (primary == null) {
            return PlanVerification.failure(JunctionTopologyFailure.PRIMARY_ROUTE_MISSING,
                    junction.primaryRouteId());
        }
        if (!junction.dimension().equals(routeDimension(primary))) {
            return PlanVerification.failure(JunctionTopologyFailure.DIMENSION_MISMATCH,
                    junction.primaryRouteId());
        }
        // Legs are walked in JunctionLeg.CANONICAL_ORDER; the same sorted list is later hashed
        // into the junction root, so that root is checked over this order.
        final var legs = junction.legs().stream().sorted(JunctionLeg.CANONICAL_ORDER).toList();
        int primaryLegs = 0;
        for (JunctionLeg leg : legs) {
            if (!receipt.consume(1, limits.maxWorkUnits())) {
                return PlanVerification.failure(JunctionTopologyFailure.WORK_BUDGET_EXCEEDED,
                        "junction leg verification");
            }
            if (leg.routeId().equals(junction.primaryRouteId())) {
                primaryLegs++;
            }
            // Each leg must name both an engineered route and a graph edge with the same id, carry
            // the route's effective road class, and lie in the junction's dimension by its
            // boundary, route and edge.
            final EngineeredRoute route = routes.get(leg.routeId());
            if (route == null) {
                return PlanVerification.failure(JunctionTopologyFailure.ENGINEERED_ROUTE_MISSING,
                        leg.routeId());
            }
            final RoadEdge edge = graphEdges.get(leg.routeId());
            if (edge == null) {
                return PlanVerification.failure(JunctionTopologyFailure.GRAPH_EDGE_MISSING,
                        leg.routeId());
            }
            if (route.effectiveRoadClass() != leg.roadClass()) {
                return PlanVerification.failure(JunctionTopologyFailure.ROAD_CLASS_MISMATCH,
                        junction.encounterId() + ':' + leg.routeId());
            }
            final String routeDimension = routeDimension(route);
            if (!junction.dimension().equals(leg.boundary().dimension())
                    || !junction.dimension().equals(routeDimension)
                    || !junction.dimension().equals(edge.dimension())) {
                return PlanVerification.failure(JunctionTopologyFailure.DIMENSION_MISMATCH,
                        junction.encounterId() + ':' + leg.routeId());
            }
            // The alignment's prepared root for the route is required here and later written into
            // the junction binding.
            final String alignmentRoot = alignment.preparedRouteRootSha256(leg.routeId()).orElse(null);
            if (alignmentRoot == null) {
                return PlanVerification.failure(JunctionTopologyFailure.ROUTE_ALIGNMENT_MISSING,
                        leg.routeId());
            }
            // The center station is looked up at the junction's x and z but at this leg's levelY,
            // so legs of one junction may meet the center at different heights.
            final RoadPosition center = new RoadPosition(junction.dimension(), junction.center().x(),
                    leg.levelY(), junction.center().z());
            final VerifiedRouteAlignment.AlignedStation centerStation =
                    alignment.stationAt(leg.routeId(), center).orElse(null);
            if (centerStation == null) {
                return PlanVerification.failure(JunctionTopologyFailure.CENTER_ALIGNMENT_STATION_MISSING,
                        junction.encounterId() + ':' + leg.routeId());
            }
            // The counter is incremented once the station is found, before the exactness check, so
            // a rejected station is still counted in the receipt.
            receipt.centerStationsChecked++;
            // A station found by position must also equal the station stored at its own ordinal
            // for this route, and carry the same route id and position.
            if (!exactStation(alignment, centerStation, leg.routeId(), center)) {
                return PlanVerification.failure(JunctionTopologyFailure.ALIGNMENT_STATION_INDEX_MISMATCH,
                        junction.encounterId() + ":center:" + leg.routeId());
            }
            final VerifiedRouteAlignment.AlignedStation boundaryStation =
                    alignment.stationAt(leg.routeId(), leg.boundary()).orElse(null);
            if (boundaryStation == null) {
                return PlanVerification.failure(JunctionTopologyFailure.BOUNDARY_ALIGNMENT_STATION_MISSING,
                        junction.encounterId() + ':' + leg.routeId());
            }
            receipt.boundaryStationsChecked++;
            if (!exactStation(alignment, boundaryStation, leg.routeId(), leg.boundary())) {
                return PlanVerification.failure(JunctionTopologyFailure.ALIGNMENT_STATION_INDEX_MISMATCH,
                        junction.encounterId() + ":boundary:" + leg.routeId());
            }
            // Every fact just checked is appended in a fixed order: junction root, leg root, route
            // id, road class name, alignment root, then the center and boundary station tokens.
            junctionBinding.put(junction.rootSha256()).put(leg.rootSha256()).put(route.edgeId())
                    .put(route.effectiveRoadClass().name()).put(alignmentRoot)
                    .put(centerStation.canonicalToken()).put(boundaryStation.canonicalToken());
            receipt.legsChecked++;
        }
        // Exactly two legs must use the primary route id; a junction with one or three such legs
        // is rejected.
        if (primaryLegs != 2) {
            return PlanVerification.failure(JunctionTopologyFailure.PRIMARY_ROUTE_MISMATCH,
                    junction.encounterId());
        }

        // The junction root is rechecked over the sorted legs and writes before any write goes
        // into the shared sets, so a junction with a wrong root adds no write cells.
        final List<JunctionWriteCell> writes = junction.writes().stream().sorted().toList();
        if (!junctionRoot(junction, legs, writes).equals(junction.rootSha256())) {
            return PlanVerification.failure(JunctionTopologyFailure.JUNCTION_ROOT_MISMATCH,
                    junction.encounterId());
        }
        for (JunctionWriteCell write : writes) {
            if (!receipt.consume(1, limits.maxWorkUnits())) {
                return PlanVerification.failure(JunctionTopologyFailure.WORK_BUDGET_EXCEEDED,
                        "junction write verification");
            }
            if (!junction.dimension().equals(write.position().dimension())) {
                return PlanVerification.failure(JunctionTopologyFailure.DIMENSION_MISMATCH,
                        junction.encounterId() + ":write");
            }
            // Cells are keyed with the junction's dimension, which the check above has shown
            // equals the write's own dimension, so the same block in two junctions or plans
            // rejects as a duplicate.
            final var position = new Cell(junction.dimension(), write.position().x(),
                    write.position().y(), write.position().z());
            if (!plannedWritePositions.add(position)) {
                return PlanVerification.failure(JunctionTopologyFailure.DUPLICATE_WRITE_POSITION,
                        position.canonicalToken());
            }
            // Placements are grouped by chunk; the TreeMap keeps ascending ChunkKey order.
            writesByChunk.computeIfAbsent(write.chunk(), ignored -> new ArrayList<>())
                    .add(new JunctionWritePlacement(junction.encounterId(), write));
            receipt.writesChecked++;
        }
        return PlanVerification.success();
    }

    /**
     * Accepts a station only if it names the route and position asked for and is equal to the
     * station the alignment returns for that route at the station's ordinal; an empty lookup
     * fails.
     */
    private static boolean exactStation(VerifiedRouteAlignment alignment,
                                        VerifiedRouteAlignment.AlignedStation supplied,
                                        String routeId,
                                        RoadPosition position) {
        return routeId.equals(supplied.routeId()) && position.equals(supplied.position())
                && alignment.station(routeId, supplied.ordinal())
                .filter(supplied::equals)
                .isPresent();
    }

    /**
     * A route's dimension is read from the start point of its first segment.
     */
    private static String routeDimension(EngineeredRoute route) {
        return route.segments().getFirst().start().dimension();
    }

    /**
     * Hashes a leading constant 1L, the plan count, each plan root in sorted order, then the
     * junction, write and chunk totals; preflight compares the result with the binding's set root.
     */
    private static String junctionSetRoot(List<JunctionPlan> plans, int junctions, int writes, int chunks) {
        final var sha = new CanonicalSha256("dtc-road-network:junction-plan-set:v1")
                .put(1L).put(plans.size());
        for (JunctionPlan plan : plans) {
            sha.put(plan.rootSha256());
        }
        return sha.put(junctions).put(writes).put(chunks).finish();
    }

    /**
     * Hashes the junction's identity fields, then a count and the roots of the sorted legs, then a
     * count and the roots of the sorted writes; each list's count goes before its items.
     */
    private static String junctionRoot(PlannedJunction junction, List<JunctionLeg> legs,
                                       List<JunctionWriteCell> writes) {
        final var sha = new CanonicalSha256("dtc-road-network:planned-junction:v1")
                .put(junction.encounterId()).put(junction.kind().name()).put(junction.dimension())
                .put(junction.primaryRouteId()).put(junction.sourceEvidenceRootSha256())
                .put(legs.size());
        for (JunctionLeg leg : legs) {
            sha.put(leg.rootSha256());
        }
        sha.put(writes.size());
        for (JunctionWriteCell write : writes) {
            sha.put(write.rootSha256());
        }
        return sha.finish();
    }

    /**
     * Hashes the slice's dimension and chunk coordinates, the placement count, then each
     * placement's encounter id and write root in sorted order.
     */
    private static String chunkRoot(String dimension, ChunkKey key,
                                    List<JunctionWritePlacement> placements) {
        final var sha = new CanonicalSha256("dtc-road-network:junction-chunk-slice:v1")
                .put(dimension).put(key.x()).put(key.z()).put(placements.size());
        for (JunctionWritePlacement placement : placements) {
            sha.put(placement.encounterId()).put(placement.write().rootSha256());
        }
        return sha.finish();
    }

    /**
     * Hashes a leading 1L, the policy and limits roots, the junction count and each junction root
     * in sorted order, then the chunk count and each chunk's x, z and root in ascending key order.
     */
    private static String planRoot(JunctionPlan plan, List<PlannedJunction> junctions,
                                   TreeMap<ChunkKey, String> chunkRoots) {
        final var sha = new CanonicalSha256("dtc-road-network:junction-plan:v1")
                .put(1L).put(plan.policyRootSha256()).put(plan.limitsRootSha256())
                .put(junctions.size());
        for (PlannedJunction junction : junctions) {
            sha.put(junction.rootSha256());
        }
        sha.put(chunkRoots.size());
        for (var entry : chunkRoots.entrySet()) {
            sha.put(entry.getKey().x()).put(entry.getKey().z()).put(entry.getValue());
        }
        return sha.finish();
    }

    /**
     * Sums per-item weights for the stages after preflight: one per graph edge, route and route
     * segment, two per plan, junction, write and chunk, and five per leg. Every step saturates, so
     * a huge input gives Long.MAX_VALUE, which then fails fits.
     */
    private static long estimatedRemainingWork(Preflight preflight, SparseRoadGraph graph) {
        long total = 0L;
        total = saturatedAdd(total, graph.edges().size()); // graph index
        total = saturatedAdd(total, preflight.routeCount());
        total = saturatedAdd(total, preflight.routeSegments());
        total = saturatedAdd(total, saturatedMultiply(preflight.plans().size(), 2L));
        total = saturatedAdd(total, saturatedMultiply(preflight.junctions(), 2L));
        total = saturatedAdd(total, saturatedMultiply(preflight.legs(), 5L));
        total = saturatedAdd(total, saturatedMultiply(preflight.writes(), 2L));
        total = saturatedAdd(total, saturatedMultiply(preflight.chunks(), 2L));
        return total;
    }

    /**
     * Assumes non-negative inputs; for example left = Long.MAX_VALUE - 1 and right = 5 returns
     * Long.MAX_VALUE instead of wrapping to a negative value.
     */
    private static long saturatedAdd(long left, long right) {
        return right > Long.MAX_VALUE - left ? Long.MAX_VALUE : left + right;
    }

    /**
     * The factor must be positive, since it is a divisor; the callers here always pass 2 or 5.
     */
    private static long saturatedMultiply(long value, long factor) {
        return value > Long.MAX_VALUE / factor ? Long.MAX_VALUE : value * factor;
    }

    /**
     * Written as used <= limit - required to avoid overflow; for example used 40, required 70,
     * limit 100 gives 40 <= 30, which is false.
     */
    private static boolean fits(long used, long required, long limit) {
        return used >= 0 && required >= 0 && used <= limit - required;
    }

    /**
     * Rejects a negative amount, and compares against limit - amount so the sum is never formed;
     * for example used 90, amount 20, limit 100 gives 90 <= 80, which is false.
     */
    private static boolean addWithin(int used, int amount, int limit) {
        return amount >= 0 && used <= limit - amount;
    }

    /**
     * Sizes a HashMap so that expectedSize entries fit under the default 0.75 load factor without
     * a resize; for example 3 gives 3 * 4 / 3 + 1 = 5, 0 gives 1, and the result is capped at
     * 2^30.
     */
    private static int capacityFor(int expectedSize) {
        if (expectedSize <= 2) {
            return Math.max(1, expectedSize);
        }
        return (int) Math.min(1_073_741_824L, (expectedSize * 4L) / 3L + 1L);
    }

    /**
     * Every rejection goes through here, so each failed result has no topology and holds a receipt
     * frozen at the moment of failure.
     */
    private static JunctionTopologyVerificationResult reject(JunctionTopologyFailure failure,
                                                             String detail,
                                                             MutableReceipt receipt) {
        return new JunctionTopologyVerificationResult(Optional.empty(), failure, detail,
                receipt.freeze());
    }

    /**
     * Carries either the sorted plans with their totals or a failure; callers read the totals only
     * when failure is NONE, because the failure form holds zeros and an empty list.
     */
    private record Preflight(List<JunctionPlan> plans, int junctions, int legs, int writes,
                             int chunks, int routeSegments, int routeCount,
                             JunctionTopologyFailure failure, String detail) {
        private Preflight {
            Objects.requireNonNull(plans, "plans");
            Objects.requireNonNull(failure, "failure");
            Objects.requireNonNull(detail, "detail");
        }

        private static Preflight success(List<JunctionPlan> plans, int junctions, int legs,
                                         int writes, int chunks, int routeSegments,
                                         int routeCount) {
            return new Preflight(plans, junctions, legs, writes, chunks, routeSegments,
                    routeCount, JunctionTopologyFailure.NONE, "");
        }

        private static Preflight failure(JunctionTopologyFailure failure, String detail) {
            return new Preflight(List.of(), 0, 0, 0, 0, 0, 0, failure, detail);
        }
    }

    /**
     * Outcome of verifying one plan or junction; failure NONE with an empty detail means success.
     */
    private record PlanVerification(JunctionTopologyFailure failure, String detail) {
        private static PlanVerification success() {
            return new PlanVerification(JunctionTopologyFailure.NONE, "");
        }

        private static PlanVerification failure(JunctionTopologyFailure failure, String detail) {
            return new PlanVerification(failure, detail);
        }
    }

    /**
     * Counters shared by all verification stages. The five final fields are fixed from the inputs
     * at construction, and the rest grow as checks pass. workUnits is the only counter bounded
     * against the limit.
     */
    private static final class MutableReceipt {
        private final int submittedPlans;
        private final int submittedJunctions;
        private final int graphNodesAvailable;
        private final int alignmentRoutesAvailable;
        private final int alignmentStationsAvailable;
        private int verifiedPlans;
        private int verifiedJunctions;
        private int legsChecked;
        private int writesChecked;
        private int chunkSlicesChecked;
        private int chunkPlacementsChecked;
        private int graphEdgesIndexed;
        private int engineeredRoutesIndexed;
        private int routeSegmentsIndexed;
        private int centerStationsChecked;
        private int boundaryStationsChecked;
        private long workUnits;

        private MutableReceipt(int submittedPlans, int submittedJunctions, int graphNodesAvailable,
                               int alignmentRoutesAvailable, int alignmentStationsAvailable) {
            this.submittedPlans = submittedPlans;
            this.submittedJunctions = submittedJunctions;
            this.graphNodesAvailable = graphNodesAvailable;
            this.alignmentRoutesAvailable = alignmentRoutesAvailable;
            this.alignmentStationsAvailable = alignmentStationsAvailable;
        }

        /**
         * Adds amount only if the total stays at or below limit; for example workUnits 99 with
         * limit 100 accepts one unit and reaches 100, then the next call fails and leaves the
         * total unchanged.
         */
        private boolean consume(long amount, long limit) {
            if (amount < 0 || workUnits > limit - amount) {
                return false;
            }
            workUnits += amount;
            return true;
        }

        /**
         * Copies the current counter values into a JunctionTopologyReceipt; later changes to this
         * object do not reach a snapshot already taken.
         */
        private JunctionTopologyReceipt freeze() {
            return new JunctionTopologyReceipt(
                    submittedPlans, verifiedPlans, submittedJunctions, verifiedJunctions,
                    legsChecked, writesChecked, chunkSlicesChecked, chunkPlacementsChecked,
                    graphNodesAvailable, graphEdgesIndexed, engineeredRoutesIndexed,
                    routeSegmentsIndexed, alignmentRoutesAvailable, alignmentStationsAvailable,
                    centerStationsChecked, boundaryStationsChecked, workUnits);
        }
    }

    /**
     * Record equality on dimension and all three coordinates is what the shared write-position set
     * uses to find duplicate writes; canonicalToken gives the text for the failure detail.
     */
    private record Cell(String dimension, int x, int y, int z) {
        private String canonicalToken() {
            return dimension + ':' + x + ':' + y + ':' + z;
        }
    }

    /**
     * Package-private so it can be passed to VerifiedJunctionTopology.issue, and its private
     * constructor means the shared field holds the only instance made here.
     */
    static final class TopologyIssueProof implements VerifiedJunctionTopology.IssueProof {
        private TopologyIssueProof() {
        }
    }
}
