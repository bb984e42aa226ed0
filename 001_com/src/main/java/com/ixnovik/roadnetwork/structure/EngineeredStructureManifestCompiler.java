/*
 * Turns engineered routes whose selected candidate carries verified bridge and tunnel crossing
 * runs, plus optional construction-section ends, into a sorted list of structure manifests, or
 * into one failure code with a receipt of counters. The public overloads fill in defaults and,
 * when a height profile is given, first check that it shares the network's engineering root; every
 * path ends in the private six-argument compile. That method validates all routes and reserves
 * segment and run budgets before building anything. It then compiles each run into parts through
 * compileBridge or compileTunnel, hands the plan to the planner and reserves chunks per manifest.
 * One MutableReceipt is shared by every reserve helper, and the first failure ends the whole call,
 * so a partial manifest list is never returned.
 */
package com.ixnovik.roadnetwork.structure;

import com.ixnovik.roadnetwork.materialization.VerifiedRouteSurfaceHeightProfile;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleGeometryPolicy;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.RouteSegment;
import com.ixnovik.roadnetwork.model.SegmentType;
import com.ixnovik.roadnetwork.planning.BridgeEvidence;
import com.ixnovik.roadnetwork.planning.BridgeObstacle;
import com.ixnovik.roadnetwork.planning.BridgeRunEvidence;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
import com.ixnovik.roadnetwork.planning.EngineeringCandidate;
import com.ixnovik.roadnetwork.planning.EngineeringCrossingRun;
import com.ixnovik.roadnetwork.planning.TunnelEvidence;
import com.ixnovik.roadnetwork.planning.TunnelRunEvidence;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;

/** Compiles only already-verified route-engineering facts into structural manifests. */
public final class EngineeredStructureManifestCompiler {
    /**
     * Used only to log a diagnosis before rejecting a construction end whose error message is
     * CONSTRUCTION_END_REQUIRES_MAIN_SURFACE.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Manifests are built route by route and run by run, then sorted with this order: route id,
     * then kind name, then root hash. The output order therefore does not depend on the order in
     * which runs were compiled.
     */
    private static final Comparator<StructureManifest> MANIFEST_ORDER = Comparator
        .comparing(StructureManifest::routeId)
        .thenComparing(manifest -> manifest.kind().name())
        .thenComparing(StructureManifest::rootSha256);

    /**
     * Turns each prepared plan into either a Rejected result with a reason and detail, or an
     * accepted manifest.
     */
    private final StructureManifestPlanner planner = new StructureManifestPlanner();

    /**
     * Full entry point and the only public one that accepts construction-end descriptors and a
     * vehicle geometry policy. Those descriptors can only compile when a height profile is
     * present.
     */
    public StructureManifestCompilationResult compile(
        final EngineeredRoadNetwork engineering,
        final long routeRevision,
        final VerifiedRouteSurfaceHeightProfile heights,
        final Collection<ConstructionSectionEndDescriptor> coordinationFacts,
        final VehicleGeometryPolicy vehicleGeometry
    ) {
        Objects.requireNonNull(engineering, "engineering");
        Objects.requireNonNull(heights, "heights");
        // The profile must come from the same engineering root as the network. A mismatch is
        // rejected before any route is read, so the receipt returned here holds all zero counters.
        if (!engineering.engineeringRoot().equals(heights.engineeringRootSha256())) {
            return reject(
                StructureManifestCompilationFailure.ROUTE_EVIDENCE_MISMATCH,
                "engineering/height profile root mismatch",
                new MutableReceipt()
            );
        }
        // Network routes are compiled under the default limits.
        return compile(
            engineering.routes(),
            routeRevision,
            StructureManifestCompilationLimits.defaults(),
            heights,
            coordinationFacts,
            vehicleGeometry
        );
    }

    /**
     * With no height profile passed, a bridge with a graded approach yields no span and is
     * rejected as UNSUPPORTED_ROUTE_GEOMETRY, and no construction ends are compiled.
     */
    public StructureManifestCompilationResult compile(
        final EngineeredRoadNetwork engineering,
        final long routeRevision
    ) {
        Objects.requireNonNull(engineering, "engineering");
        return this.compile(engineering.routes(), routeRevision);
    }

    /**
     * Same root check as the five-argument overload, but it compiles no construction ends and uses
     * the conservative default vehicle geometry.
     */
    public StructureManifestCompilationResult compile(
        final EngineeredRoadNetwork engineering,
        final long routeRevision,
        final VerifiedRouteSurfaceHeightProfile heights
    ) {
        Objects.requireNonNull(engineering, "engineering");
        Objects.requireNonNull(heights, "heightProfile");
        if (!engineering.engineeringRoot().equals(heights.engineeringRootSha256())) {
            return reject(
                StructureManifestCompilationFailure.ROUTE_EVIDENCE_MISMATCH,
                "engineering/height profile root mismatch",
                new MutableReceipt()
            );
        }
        return this.compile(
            engineering.routes(),
            routeRevision,
            StructureManifestCompilationLimits.defaults(),
            heights
        );
    }

    public StructureManifestCompilationResult compile(
        final EngineeredRoadNetwork engineering,
        final long routeRevision,
        final StructureManifestCompilationLimits limits
    ) {
        Objects.requireNonNull(engineering, "engineering");
        return this.compile(engineering.routes(), routeRevision, limits);
    }

    /**
     * Compiles a bare route collection with the default limits and no height profile.
     */
    public StructureManifestCompilationResult compile(
        final Collection<EngineeredRoute> routes,
        final long routeRevision
    ) {
        return this.compile(routes, routeRevision, StructureManifestCompilationLimits.defaults());
    }

    public StructureManifestCompilationResult compile(
        final Collection<EngineeredRoute> routes,
        final long routeRevision,
        final StructureManifestCompilationLimits limits
    ) {
        return this.compile(routes, routeRevision, limits, null);
    }

    /**
     * Fills in an empty descriptor list and the conservative vehicle geometry. The heights
     * argument may be null here.
     */
    private StructureManifestCompilationResult compile(
        final Collection<EngineeredRoute> routes,
        final long routeRevision,
        final StructureManifestCompilationLimits limits,
        final VerifiedRouteSurfaceHeightProfile heights
    ) {
        return this.compile(
            routes,
            routeRevision,
            limits,
            heights,
            List.of(),
            VehicleGeometryPolicy.conservativeRoadV1()
        );
    }

    /**
     * Checks run from cheapest to costliest: descriptor copy, revision, route count, ids, then
     * per-route evidence and budgets, and only after all of that, geometry. Every reject carries
     * the receipt as it stands at that moment, so the counters show how far compilation got.
     */
    private StructureManifestCompilationResult compile(
        final Collection<EngineeredRoute> routes,
        final long routeRevision,
        final StructureManifestCompilationLimits limits,
        final VerifiedRouteSurfaceHeightProfile heights,
        final Collection<ConstructionSectionEndDescriptor> coordinationFacts,
        final VehicleGeometryPolicy vehicleGeometry
    ) {
        Objects.requireNonNull(routes, "routes");
        Objects.requireNonNull(limits, "limits");
        // Shared by every reserve helper below. It accumulates totals across all routes, runs and
        // construction ends against the limits.
        final MutableReceipt receipt = new MutableReceipt();
        final List<ConstructionSectionEndDescriptor> descriptors;
        try {
            // A descriptor collection that fails its bounded copy is reported as an evidence
            // mismatch, using the exception's message as the detail.
            descriptors = ConstructionSectionEndDescriptor.boundedCopy(coordinationFacts);
        } catch (final IllegalArgumentException exception) {
            return reject(
                StructureManifestCompilationFailure.ROUTE_EVIDENCE_MISMATCH,
                exception.getMessage(),
                receipt
            );
        }
        // Revision zero or a negative revision is refused. Every plan is stamped with this value.
        if (routeRevision < 1L) {
            return reject(
                StructureManifestCompilationFailure.INVALID_ROUTE_REVISION,
                "route revision must be positive",
                receipt
            );
        }

        // A null result means boundedRoutes has already recorded the failure code and detail in
        // the receipt.
        final List<EngineeredRoute> boundedRoutes = boundedRoutes(routes, limits, receipt);
        if (boundedRoutes == null) {
            return reject(receipt.failure, receipt.detail, receipt);
        }

        // The ids are checked for duplicates before they are validated. If an id is both repeated
        // and malformed, the second occurrence is reported as DUPLICATE_ROUTE.
        final Set<String> routeIds = new HashSet<>();
        for (final EngineeredRoute route : boundedRoutes) {
            if (!routeIds.add(route.edgeId())) {
                return reject(StructureManifestCompilationFailure.DUPLICATE_ROUTE, route.edgeId(), receipt);
            }
            try {
                // Only the exception type matters here. Any IllegalArgumentException becomes
                // INVALID_ROUTE_IDENTIFIER, with the raw edge id as the detail.
                StructurePart.requireIdentifier(route.edgeId(), "routeId");
            } catch (final IllegalArgumentException exception) {
                return reject(
                    StructureManifestCompilationFailure.INVALID_ROUTE_IDENTIFIER,
                    route.edgeId(),
                    receipt
                );
            }
        }

        // This second pass checks evidence and reserves budgets for every route before any
        // geometry is compiled. An over-budget network is therefore rejected without building
        // parts.
        final ArrayList<RouteInput> inputs = new ArrayList<>(boundedRoutes.size());
        for (final EngineeredRoute route : boundedRoutes) {
            receipt.routesExamined++;
            // The route must have a selected candidate that names the same route and whose segment
            // list equals the route's own. Otherwise the crossing runs could point at segments the
            // route does not have.
            final EngineeringCandidate selected = route.decision().selectedCandidate().orElse(null);
            if (
                selected == null
                    || !selected.routeId().equals(route.edgeId())
                    || !selected.segments().equals(route.segments())
            ) {
                return reject(
                    StructureManifestCompilationFailure.ROUTE_EVIDENCE_MISMATCH,
                    route.edgeId(),
                    receipt
                );
            }
            // The budgets are cumulative across routes. For example, with maxSegments 100, routes
            // of 60 and 50 segments fail on the second route.
            if (!reserveSegments(route.segments().size(), limits, receipt)) {
                return reject(receipt.failure, receipt.detail, receipt);
            }
            // Each crossing run reserves one unit of maxCrossingRuns. Construction ends reserve
            // further units later.
            if (!reserveRuns(selected.crossingRuns().size(), limits, receipt)) {
                return reject(receipt.failure, receipt.detail, receipt);
            }
            inputs.add(new RouteInput(route, selected));
        }

        final ArrayList<StructureManifest> manifests = new ArrayList<>();
        for (final RouteInput input : inputs) {
            final EngineeredRoute route = input.route();
            for (final EngineeringCrossingRun run : input.candidate().crossingRuns()) {
                final CompiledRun compiled;
                try {
                    // Exact-arithmetic overflow becomes COUNTER_OVERFLOW. Any
                    // IllegalArgumentException raised while building parts or the plan becomes
                    // GENERATED_PLAN_REJECTED. Both use routeId:firstOrdinal as the detail.
                    compiled = compileRun(route, run, routeRevision, limits, receipt, heights);
                } catch (final ArithmeticException exception) {
                    return reject(
                        StructureManifestCompilationFailure.COUNTER_OVERFLOW,
                        route.edgeId() + ":" + run.firstSegmentOrdinal(),
                        receipt
                    );
                } catch (final IllegalArgumentException exception) {
                    return reject(
                        StructureManifestCompilationFailure.GENERATED_PLAN_REJECTED,
                        route.edgeId() + ":" + run.firstSegmentOrdinal(),
                        receipt
                    );
                }
                // A failure returned as a value, from a budget check or an evidence check, stops
                // compilation just as a thrown exception does.
                if (compiled.failure != StructureManifestCompilationFailure.NONE) {
                    return reject(compiled.failure, compiled.detail, receipt);
                }
                final StructurePlanResult planned = this.planner.plan(compiled.plan);
                if (planned instanceof StructurePlanResult.Rejected rejected) {
                    return reject(
                        StructureManifestCompilationFailure.GENERATED_PLAN_REJECTED,
                        rejected.reason().name() + ":" + rejected.detail(),
                        receipt
                    );
                }
                // Any result that is not Rejected is treated as Accepted.
                final StructureManifest manifest = ((StructurePlanResult.Accepted) planned).manifest();
                // Chunk budget is reserved only after planning, because the chunk count comes from
                // the finished manifest.
                if (!reserveManifest(manifest, limits, receipt)) {
                    return reject(receipt.failure, receipt.detail, receipt);
                }
                manifests.add(manifest);
                // Counts manifests produced. Construction ends below increment the same counter.
                receipt.crossingRunsCompiled++;
            }
        }

        // Each descriptor must name a route in the bounded set and needs a height profile. It
        // counts as one more crossing run against the budget.
        for (final ConstructionSectionEndDescriptor descriptor : descriptors) {
            // Linear search over the sorted routes for each descriptor. Duplicate ids were already
            // rejected, so at most one route matches.
            final EngineeredRoute route = boundedRoutes.stream()
                .filter(candidate -> candidate.edgeId().equals(descriptor.routeId()))
                .findFirst()
                .orElse(null);
            if (
                route == null
                    || heights == null
                    || !reserveRuns(1, limits, receipt)
            ) {
                return reject(
                    StructureManifestCompilationFailure.ROUTE_EVIDENCE_MISMATCH,
                    "construction end has no exact route/heights or exceeds run bound",
                    receipt
                );
            }
            try {
                // The descriptor derives its own manifest, with no call to the planner.
                final StructureManifest manifest = descriptor.expectedManifest(
                    route,
                    routeRevision,
                    heights,
                    vehicleGeometry
                );
                // Each construction end is charged a fixed 4 stations plus the manifest's real
                // part count, then its chunks. The station and part reservation is made first, so
                // a chunk failure leaves those reserved.
                if (
                    !canReserveGeometry(4, manifest.partCount(), limits, receipt)
                        || !reserveManifest(manifest, limits, receipt)
                ) {
                    return reject(receipt.failure, receipt.detail, receipt);
                }
                manifests.add(manifest);
                receipt.crossingRunsCompiled++;
            } catch (final IllegalArgumentException | NoSuchElementException
                | ArithmeticException exception
            ) {
                // Only this exact message triggers the diagnostic log. Every exception in this
                // block is still returned as ROUTE_EVIDENCE_MISMATCH with the message prefixed by
                // "construction end:".
                if (
                    "CONSTRUCTION_END_REQUIRES_MAIN_SURFACE".equals(exception.getMessage())
                ) {
                    LOGGER.info(
                        "DTC Road construction end terminal segment diagnosis edge={} side={} effectiveClass={} segments={}",
                        route.edgeId(),
                        descriptor.endpointSide(),
                        route.effectiveRoadClass(),
                        route.segments()
                    );
                }
                return reject(
                    StructureManifestCompilationFailure.ROUTE_EVIDENCE_MISMATCH,
                    "construction end:" + exception.getMessage(),
                    receipt
                );
            }
        }
        // Sorting happens once, after all runs and construction ends have succeeded, and the list
        // is then frozen with List.copyOf.
        manifests.sort(MANIFEST_ORDER);
        return new StructureManifestCompilationResult(
            Optional.of(List.copyOf(manifests)),
            StructureManifestCompilationFailure.NONE,
            "",
            receipt.freeze()
        );
    }

    /**
     * Takes a stable, bounded, sorted snapshot of the route collection, or returns null after
     * recording the failure. The snapshot is taken once so that later passes cannot see the input
     * change.
     */
    private static List<EngineeredRoute> boundedRoutes(
        final Collection<EngineeredRoute> routes,
        final StructureManifestCompilationLimits limits,
        final MutableReceipt receipt
    ) {
        final int expected = routes.size();
        receipt.routesSubmitted = Math.max(0, expected);
        // The size is checked against maxRoutes before iterating, so an oversized collection is
        // never walked.
        if (expected < 0 || expected > limits.maxRoutes()) {
            receipt.fail(
                StructureManifestCompilationFailure.ROUTE_BUDGET_EXCEEDED,
                "route count exceeds the configured bound"
            );
            return null;
        }
        final ArrayList<EngineeredRoute> copy = new ArrayList<>(expected);
        for (final EngineeredRoute route : routes) {
            // Stops if iteration yields more elements than size() reported, or yields a null. Both
            // are reported as an unstable collection instead of raising an exception.
            if (copy.size() >= expected || route == null) {
                receipt.fail(
                    StructureManifestCompilationFailure.UNSTABLE_ROUTE_COLLECTION,
                    "route collection changed during bounded copy"
                );
                return null;
            }
            copy.add(route);
        }
        // Also catches a collection that shrank or changed its size while it was being copied.
        if (copy.size() != expected || routes.size() != expected) {
            receipt.fail(
                StructureManifestCompilationFailure.UNSTABLE_ROUTE_COLLECTION,
                "route collection changed during bounded copy"
            );
            return null;
        }
        // Canonical order makes the id checks and compilation order deterministic, whatever the
        // iteration order of the input.
        copy.sort(EngineeredRoute.CANONICAL_ORDER);
        return List.copyOf(copy);
    }

    /**
     * Checks before committing: a failed reservation leaves the counter unchanged. The sum is
     * taken as a long so that it cannot wrap around the int counter.
     */
    private static boolean reserveSegments(
        final int amount,
        final StructureManifestCompilationLimits limits,
        final MutableReceipt receipt
    ) {
        if (
            amount < 0
                || (long) receipt.segmentsExamined + amount > limits.maxSegments()
        ) {
            receipt.fail(
                StructureManifestCompilationFailure.SEGMENT_BUDGET_EXCEEDED,
                "segment count exceeds the configured bound"
            );
            return false;
        }
        receipt.segmentsExamined += amount;
        return true;
    }

    /**
     * Same check-then-commit pattern as reserveSegments, against maxCrossingRuns. Construction
     * ends call it with an amount of 1.
     */
    private static boolean reserveRuns(
        final int amount,
        final StructureManifestCompilationLimits limits,
        final MutableReceipt receipt
    ) {
        if (
            amount < 0
                || (long) receipt.crossingRunsSubmitted + amount > limits.maxCrossingRuns()
        ) {
            receipt.fail(
                StructureManifestCompilationFailure.CROSSING_RUN_BUDGET_EXCEEDED,
                "crossing-run count exceeds the configured bound"
            );
            return false;
        }
        receipt.crossingRunsSubmitted += amount;
        return true;
    }

    /**
     * Checks that the run's ordinal range lies inside the route before dispatching. Both bridge
     * and tunnel compilation call subList with last+1 and would otherwise go out of bounds.
     */
    private static CompiledRun compileRun(
        final EngineeredRoute route,
        final EngineeringCrossingRun run,
        final long routeRevision,
        final StructureManifestCompilationLimits limits,
        final MutableReceipt receipt,
        final VerifiedRouteSurfaceHeightProfile heights
    ) {
        if (
            run.firstSegmentOrdinal() < 0
                || run.lastSegmentOrdinal() < run.firstSegmentOrdinal()
                || run.lastSegmentOrdinal() >= route.segments().size()
        ) {
            return CompiledRun.reject(
                StructureManifestCompilationFailure.NONCONTIGUOUS_STRUCTURAL_RUN,
                route.edgeId()
            );
        }
        // Only bridge and tunnel run evidence can compile. Any other run type is rejected as an
        // evidence mismatch.
        if (run instanceof BridgeRunEvidence bridge) {
            return compileBridge(
                route,
                bridge,
                routeRevision,
                limits,
                receipt,
                heights
            );
        }
        if (run instanceof TunnelRunEvidence tunnel) {
            return compileTunnel(route, tunnel, routeRevision, limits, receipt);
        }
        return CompiledRun.reject(
            StructureManifestCompilationFailure.ROUTE_EVIDENCE_MISMATCH,
            route.edgeId()
        );
    }

    /**
     * Builds a bridge plan: one deck part per station, two abutments, and a three-part pier at
     * every multiple of the longest unsupported span that lies strictly inside the crossing. The
     * counts and heights in the evidence must agree exactly with the geometry derived here.
     */
    private static CompiledRun compileBridge(
        final EngineeredRoute route,
        final BridgeRunEvidence run,
        final long routeRevision,
        final StructureManifestCompilationLimits limits,
        final MutableReceipt receipt,
        final VerifiedRouteSurfaceHeightProfile heights
    ) {
        final BridgeEvidence evidence = run.evidence();
        // The obstacle picks both the segment type every segment in the run must have and the
        // manifest kind. Any obstacle other than WATER is treated as a ravine.
        final SegmentType expectedType = evidence.obstacle() == BridgeObstacle.WATER
            ? SegmentType.WATER_BRIDGE : SegmentType.RAVINE_BRIDGE;
        final StructureKind kind = evidence.obstacle() == BridgeObstacle.WATER
            ? StructureKind.WATER_BRIDGE : StructureKind.RAVINE_BRIDGE;
        final List<RouteSegment> segments = List.copyOf(route.segments().subList(
            run.firstSegmentOrdinal(), run.lastSegmentOrdinal() + 1
        ));
        if (segments.stream().anyMatch(segment -> segment.type() != expectedType)) {
            return CompiledRun.reject(
                StructureManifestCompilationFailure.NONCONTIGUOUS_STRUCTURAL_RUN,
                route.edgeId() + ":bridge"
            );
        }
        // A graded approach takes its positions from the verified height profile. A flat bridge
        // needs one straight, level axis built from the segments alone.
        final Span span = evidence.gradedApproach()
            ? gradedBridgeSpan(route, run, heights)
            : span(segments);
        if (span == null) {
            return CompiledRun.reject(
                StructureManifestCompilationFailure.UNSUPPORTED_ROUTE_GEOMETRY,
                route.edgeId() + ":bridge"
            );
        }
        // The station count is one more than the axis length. For example, a 12-block crossing has
        // 13 deck positions, stations 0 to 12.
        final int axisLength = span.positions.size() - 1;
        // The evidence must state the same crossing length and the same start-to-end height
        // difference as the span, and have every safety flag set. No unsupported span may exceed
        // 64 blocks.
        if (
            evidence.crossingLengthBlocks() != axisLength
                || evidence.bearingHeightDifferenceBlocks()
                    != Math.abs((long) span.positions.getFirst().y()
                        - span.positions.getLast().y())
                || !evidence.startBearingSafe()
                || !evidence.endBearingSafe()
                || !evidence.supportsVerified()
                || !evidence.pillarZonesVerified()
                || !evidence.wholeCrossingKnown()
                || evidence.longestUnsupportedSpanBlocks() > 64
        ) {
            return CompiledRun.reject(
                StructureManifestCompilationFailure.INVALID_BRIDGE_EVIDENCE,
                route.edgeId()
            );
        }
        // Counts the multiples of the span in [span, axisLength-1]. For example, axisLength 20
        // with span 8 gives floor(19/8) = 2 piers, at stations 8 and 16.
        final int pierCount = Math.floorDiv(
            axisLength - 1,
            evidence.longestUnsupportedSpanBlocks()
        );
        if (pierCount > 512) {
            return CompiledRun.reject(
                StructureManifestCompilationFailure.PART_BUDGET_EXCEEDED,
                route.edgeId() + ":piers"
            );
        }
        // Deck parts plus two abutments plus three per pier. Axis length 20 with 2 piers gives 21
        // + 2 + 6 = 29 parts.
        final int partTotal = Math.addExact(
            Math.addExact(span.positions.size(), 2),
            Math.multiplyExact(pierCount, 3)
        );
        // On failure, the receipt already holds the code and detail, and the run is rejected with
        // them.
        if (!canReserveGeometry(span.positions.size(), partTotal, limits, receipt)) {
            return CompiledRun.reject(receipt.failure, receipt.detail);
        }

        // Part ids are prefixed with the run's ordinal range, so parts from different runs on one
        // route get different ids.
        final String runPrefix = runPrefix(run);
        final ArrayList<StructurePart> parts = new ArrayList<>(partTotal);
        // Deck parts of a run share the section id runPrefix/deck. Each part's station ordinal is
        // its index in the span.
        for (int station = 0; station <= axisLength; station++) {
            parts.add(part(
                runPrefix + "/deck/" + station,
                runPrefix + "/deck",
                StructurePartRole.BRIDGE_DECK,
                station,
                span.positions.get(station),
                true
            ));
        }
        // Each abutment is its own section, placed on the first and last span positions.
        parts.add(part(
            runPrefix + "/abutment/start",
            runPrefix + "/abutment/start",
            StructurePartRole.BRIDGE_ABUTMENT,
            0,
            span.positions.getFirst(),
            true
        ));
        parts.add(part(
            runPrefix + "/abutment/end",
            runPrefix + "/abutment/end",
            StructurePartRole.BRIDGE_ABUTMENT,
            axisLength,
            span.positions.getLast(),
            true
        ));
        // Pier stations start at one span length and stop before the last station, so no pier
        // stands on an abutment.
        for (
            int station = evidence.longestUnsupportedSpanBlocks();
            station < axisLength;
            station += evidence.longestUnsupportedSpanBlocks()
        ) {
            // A pier's foundation, shaft and cap sit 3, 2 and 1 blocks below the deck position at
            // that station, and share the pier id as their section.
            final RoadPosition position = span.positions.get(station);
            final String pierId = runPrefix + "/pier/" + station;
            parts.add(part(
                pierId + "/foundation",
                pierId,
                StructurePartRole.BRIDGE_PIER_FOUNDATION,
                station,
                atY(position, Math.subtractExact(position.y(), 3)),
                true
            ));
            parts.add(part(
                pierId + "/shaft",
                pierId,
                StructurePartRole.BRIDGE_PIER_SHAFT,
                station,
                atY(position, Math.subtractExact(position.y(), 2)),
                true
            ));
            parts.add(part(
                pierId + "/cap",
                pierId,
                StructurePartRole.BRIDGE_PIER_CAP,
                station,
                atY(position, Math.subtractExact(position.y(), 1)),
                true
            ));
        }
        // Parts are appended in a fixed order: deck stations, then abutments, then piers in
        // station order.
        return CompiledRun.accept(PreparedStructurePlan.fromParts(
            route.edgeId(),
            routeRevision,
            kind,
            parts
        ));
    }

    /**
     * Builds a tunnel plan, either on a straight axis or, for boxed cut-and-cover, on the shared
     * curved centerline. It adds four stacked parts per bore station plus two portals.
     */
    private static CompiledRun compileTunnel(
        final EngineeredRoute route,
        final TunnelRunEvidence run,
        final long routeRevision,
        final StructureManifestCompilationLimits limits,
        final MutableReceipt receipt
    ) {
        final List<RouteSegment> segments = List.copyOf(route.segments().subList(
            run.firstSegmentOrdinal(), run.lastSegmentOrdinal() + 1
        ));
        // A tunnel run needs at least a start portal, one interior segment and an end portal.
        if (
            segments.size() < 3
                || segments.getFirst().type() != SegmentType.TUNNEL_PORTAL
                || segments.getLast().type() != SegmentType.TUNNEL_PORTAL
        ) {
            return CompiledRun.reject(
                StructureManifestCompilationFailure.NONCONTIGUOUS_STRUCTURAL_RUN,
                route.edgeId() + ":tunnel-portals"
            );
        }
        for (int index = 1; index < segments.size() - 1; index++) {
            if (segments.get(index).type() != SegmentType.TUNNEL) {
                return CompiledRun.reject(
                    StructureManifestCompilationFailure.NONCONTIGUOUS_STRUCTURAL_RUN,
                    route.edgeId() + ":tunnel-interior"
                );
            }
        }
        final TunnelEvidence evidence = run.evidence();
        Span portalSpan = span(segments);
        // The bore span leaves out the start portal segment but keeps the end portal, so station 0
        // is the end of the start portal.
        Span boreSpan = span(segments.subList(1, segments.size()));
        if (
            (portalSpan == null || boreSpan == null)
                && evidence.variant() == TunnelEvidence.Variant.BOXED_CUT_COVER
        ) {
            // Boxed cut-and-cover runs that are not one straight axis fall back
            // to the shared tunnel centerline.
            portalSpan = curvedTunnelSpan(segments);
            boreSpan = curvedTunnelSpan(segments.subList(1, segments.size()));
        }
        // Both spans must exist and start in the same direction. Straight spans fail this when the
        // portal segment turns relative to the bore.
        if (
            portalSpan == null
                || boreSpan == null
                || !portalSpan.direction.equals(boreSpan.direction)
        ) {
            return CompiledRun.reject(
                StructureManifestCompilationFailure.UNSUPPORTED_ROUTE_GEOMETRY,
                route.edgeId() + ":tunnel"
            );
        }
        // Every tunnel safety and definition flag must be set. Unlike bridges, no counts in the
        // evidence are compared with the geometry.
        if (
            !evidence.startPortalSafe()
                || !evidence.endPortalSafe()
                || !evidence.shellAndInteriorDefined()
                || !evidence.lightingDefined()
                || !evidence.wholeAlignmentKnown()
        ) {
            return CompiledRun.reject(
                StructureManifestCompilationFailure.INVALID_TUNNEL_EVIDENCE,
                route.edgeId()
            );
        }
        // Per-tunnel cap of 4096 stations, checked before the global station and part budgets.
        final int stationCount = boreSpan.positions.size();
        if (stationCount > 4096) {
            return CompiledRun.reject(
                StructureManifestCompilationFailure.STATION_BUDGET_EXCEEDED,
                route.edgeId() + ":tunnel"
            );
        }
        // Four parts per station plus two portals. For example, 10 stations give 42 parts.
        final int partCount = Math.addExact(Math.multiplyExact(stationCount, 4), 2);
        if (!canReserveGeometry(stationCount, partCount, limits, receipt)) {
            return CompiledRun.reject(receipt.failure, receipt.detail);
        }
        final String runPrefix = runPrefix(run);
        final String interiorId = runPrefix + "/tunnel";
        final ArrayList<StructurePart> parts = new ArrayList<>(partCount);
        // The parts at each station share the interior section id. The floor is placed 1 below the
        // bore position, the lining 1 above, and the light 2 above.
        for (int station = 0; station < stationCount; station++) {
            final RoadPosition position = boreSpan.positions.get(station);
            parts.add(part(
                runPrefix + "/bore/" + station,
                interiorId,
                StructurePartRole.TUNNEL_BORE,
                station,
                position,
                true
            ));
            parts.add(part(
                runPrefix + "/floor/" + station,
                interiorId,
                StructurePartRole.TUNNEL_FLOOR,
                station,
                atY(position, Math.subtractExact(position.y(), 1)),
                true
            ));
            parts.add(part(
                runPrefix + "/lining/" + station,
                interiorId,
                StructurePartRole.TUNNEL_LINING,
                station,
                atY(position, Math.addExact(position.y(), 1)),
                true
            ));
            parts.add(part(
                runPrefix + "/light/" + station,
                interiorId,
                StructurePartRole.TUNNEL_LIGHT,
                station,
                atY(position, Math.addExact(position.y(), 2)),
                true
            ));
        }
        // The end portal's station ordinal is the last bore station, so both portals line up with
        // bore stations 0 and stationCount-1.
        final int lastOrdinal = stationCount - 1;
        parts.add(part(
            runPrefix + "/portal/start",
            runPrefix + "/portal/start",
            StructurePartRole.TUNNEL_PORTAL,
            0,
            boreSpan.positions.getFirst(),
            true
        ));
        parts.add(part(
            runPrefix + "/portal/end",
            runPrefix + "/portal/end",
            StructurePartRole.TUNNEL_PORTAL,
            lastOrdinal,
            boreSpan.positions.getLast(),
            true
        ));
        return CompiledRun.accept(PreparedStructurePlan.fromParts(
            route.edgeId(),
            routeRevision,
            StructureKind.TUNNEL,
            parts
        ));
    }

    /**
     * Expands contiguous, level, axis-aligned segments that all run in one direction into one
     * position per block. It returns null when any of these fails or the result would exceed 8192
     * positions.
     */
    private static Span span(final List<RouteSegment> segments) {
        if (segments.isEmpty()) {
            return null;
        }
        Direction canonical = null;
        long totalLength = 0L;
        for (int index = 0; index < segments.size(); index++) {
            final RouteSegment segment = segments.get(index);
            // Each segment must begin exactly where the previous one ended.
            if (
                index > 0
                    && !segments.get(index - 1).end().equals(segment.start())
            ) {
                return null;
            }
            // Deltas are widened to long so that subtracting extreme int coordinates cannot
            // overflow.
            final long dx = (long) segment.end().x() - segment.start().x();
            final long dz = (long) segment.end().z() - segment.start().z();
            final long length = Math.addExact(Math.abs(dx), Math.abs(dz));
            // Here a == b == c parses as (a == b) == c, so the test rejects segments that move on
            // both axes or on neither. Level y and a declared length equal to the block distance
            // are also required.
            if (
                segment.start().y() != segment.end().y()
                    || dx == 0L == (dz == 0L)
                    || length != segment.lengthBlocks()
            ) {
                return null;
            }
            final Direction direction = new Direction(
                Long.signum(dx),
                Long.signum(dz)
            );
            // Every segment must step in the same unit direction. An L-shaped run is rejected even
            // if it is contiguous.
            if (canonical != null && !canonical.equals(direction)) {
                return null;
            }
            canonical = direction;
            totalLength = Math.addExact(totalLength, length);
        }
        // For example, two eastward segments of 3 and 4 blocks starting at x = 10 give a total of
        // 7 and 8 positions, x = 10 to 17.
        if (totalLength + 1L > 8192L) {
            return null;
        }
        final Direction direction = Objects.requireNonNull(canonical, "direction");
        final RoadPosition start = segments.getFirst().start();
        final ArrayList<RoadPosition> positions = new ArrayList<>(Math.toIntExact(totalLength + 1L));
        for (long distance = 0L; distance <= totalLength; distance++) {
            positions.add(new RoadPosition(
                start.dimension(),
                Math.toIntExact(start.x() + direction.dx * distance),
                start.y(),
                Math.toIntExact(start.z() + direction.dz * distance)
            ));
        }
        // Cross-check that stepping the total length from the start lands exactly on the last
        // segment's end.
        if (!positions.getLast().equals(segments.getLast().end())) {
            return null;
        }
        return new Span(List.copyOf(positions), direction);
    }

    /**
     * Takes the positions from TunnelCenterline, and the direction from the sign of the step
     * between the first two centers. A centerline failure that throws IllegalArgumentException or
     * ArithmeticException yields null.
     */
    private static Span curvedTunnelSpan(final List<RouteSegment> segments) {
        try {
            final List<RoadPosition> centers = TunnelCenterline
                .fromSegments(segments, 6)
                .centers();
            final RoadPosition start = centers.getFirst();
            final RoadPosition adjacent = centers.get(1);
            return new Span(
                centers,
                new Direction(
                    Integer.compare(adjacent.x(), start.x()),
                    Integer.compare(adjacent.z(), start.z())
                )
            );
        } catch (final IllegalArgumentException | ArithmeticException exception) {
            return null;
        }
    }

    /**
     * Builds a bridge span whose positions come from verified height stations. Each station must
     * match the alignment and rounded height that this method recomputes from the segments. The
     * heights must then form an approach, a flat body, and an approach to the end anchor.
     */
    private static Span gradedBridgeSpan(
        final EngineeredRoute route,
        final BridgeRunEvidence run,
        final VerifiedRouteSurfaceHeightProfile heights
    ) {
        // The profile must cover exactly this route's segment count, and must hold one station per
        // block plus one.
        if (
            heights == null
                || heights.segmentCountForRoute(route.edgeId()) != route.segments().size()
        ) {
            return null;
        }
        final List<VerifiedRouteSurfaceHeightProfile.HeightStation> routeStations =
            heights.stationsForRoute(route.edgeId());
        if (routeStations.size() != route.actualLengthBlocks() + 1L) {
            return null;
        }
        // Route station index of the run's first block: the sum of the lengths of all earlier
        // segments.
        long routeStation = 0L;
        for (int segment = 0; segment < run.firstSegmentOrdinal(); segment++) {
            routeStation = Math.addExact(
                routeStation,
                route.segments().get(segment).lengthBlocks()
            );
        }

        Direction canonical = null;
        final ArrayList<RoadPosition> positions = new ArrayList<>();
        final ArrayList<Integer> heightsByStation = new ArrayList<>();
        RoadPosition expectedStart = null;
        for (
            int segmentIndex = run.firstSegmentOrdinal();
            segmentIndex <= run.lastSegmentOrdinal();
            segmentIndex++
        ) {
            final RouteSegment segment = route.segments().get(segmentIndex);
            // Segments may change height but must stay contiguous, axis-aligned and straight in a
            // single direction.
            if (expectedStart != null && !expectedStart.equals(segment.start())) {
                return null;
            }
            final long dx = (long) segment.end().x() - segment.start().x();
            final long dz = (long) segment.end().z() - segment.start().z();
            final long length = segment.lengthBlocks();
            // Length is at least 1 after this check, because a zero-length segment fails the axis
            // test. The divisions by length below are therefore safe.
            if (dx == 0L == (dz == 0L)
                || Math.addExact(Math.abs(dx), Math.abs(dz)) != length
            ) {
                return null;
            }
            final Direction direction = new Direction(
                Long.signum(dx), Long.signum(dz)
            );
            if (canonical != null && !canonical.equals(direction)) {
                return null;
            }
            canonical = direction;
            final long deltaY = (long) segment.end().y() - segment.start().y();
            final long doubledDelta = Math.multiplyExact(Math.abs(deltaY), 2L);
            // Same as requiring the height change to be at most the horizontal length, so the
            // slope is at most one block per block.
            if (doubledDelta > Math.multiplyExact(length, 2)) {
                return null;
            }
            // Later segments skip offset 0, which is the previous segment's end. For example,
            // segments of lengths 3 and 2 give route stations 0 to 3 and then 4 to 5.
            final long firstOffset = segmentIndex == run.firstSegmentOrdinal()
                ? 0L : 1L;
            for (long stationOffset = firstOffset; stationOffset <= length; stationOffset++) {
                final long localStation = Math.addExact(routeStation, stationOffset);
                // Guards against indexing past the profile and against spans longer than 8192
                // positions.
                if (
                    localStation >= routeStations.size()
                        || positions.size() >= 8_192
                ) {
                    return null;
                }
                final long halfStep = length / 2L;
                // Linear interpolation rounded by adding half the length. For example, startY 64,
                // deltaY 3, length 6, offset 2 gives 64 + floor((6 + 3) / 6) = 65.
                final long expectedY = Math.addExact(
                    segment.start().y(),
                    Math.multiplyExact(
                        (long) Long.signum(deltaY),
                        Math.floorDiv(
                            Math.addExact(
                                Math.multiplyExact(Math.abs(deltaY), stationOffset),
                                halfStep
                            ),
                            length
                        )
                    )
                );
                // The same interpolation on a doubled scale, offset by 2. For the same example:
                // 128 + 2 + floor((12 + 3) / 6) = 132.
                final long expectedTopHalfY = Math.addExact(
                    Math.addExact(Math.multiplyExact((long) segment.start().y(), 2L), 2L),
                    Math.multiplyExact(
                        (long) Long.signum(deltaY),
                        Math.floorDiv(
                            Math.addExact(
                                Math.multiplyExact(doubledDelta, stationOffset),
                                halfStep
                            ),
                            length
                        )
                    )
                );
                final RoadPosition expectedPosition = new RoadPosition(
                    segment.start().dimension(),
                    Math.toIntExact(segment.start().x() + direction.dx * stationOffset),
                    Math.toIntExact(expectedY),
                    Math.toIntExact(segment.start().z() + direction.dz * stationOffset)
                );
                final VerifiedRouteSurfaceHeightProfile.HeightStation station =
                    routeStations.get(Math.toIntExact(localStation));
                // The station's ordinal, alignment position and top height must all equal the
                // recomputed values. Otherwise the profile was not built from this geometry.
                if (
                    station.ordinal() != localStation
                        || !station.alignmentPosition().equals(expectedPosition)
                        || station.topHalfY() != expectedTopHalfY
                ) {
                    return null;
                }
                // The span uses the profile's surface block, not the alignment position. Top
                // heights are kept for the shape checks below.
                positions.add(station.surfaceBlock());
                heightsByStation.add(station.topHalfY());
            }
            routeStation = Math.addExact(routeStation, length);
            expectedStart = segment.end();
        }
        final BridgeEvidence evidence = run.evidence();
        final int firstFlatStation = evidence.flatBodyFirstStation();
        final int lastFlatStation = evidence.flatBodyLastStation();
        // The station count must match the evidence's crossing length, and both flat-body bounds
        // must lie inside the span.
        if (
            positions.size() != evidence.crossingLengthBlocks() + 1L
                || firstFlatStation >= positions.size()
                || lastFlatStation >= positions.size()
        ) {
            return null;
        }
        // The height at the first flat station is the level the whole flat body must keep. The
        // last station's height is the target of the exit approach.
        final int approvedHeight = heightsByStation.get(firstFlatStation);
        final int endAnchorHeight = heightsByStation.getLast();
        for (
            int station = 0;
            station < heightsByStation.size();
            station++
        ) {
            final int height = heightsByStation.get(station);
            // Adjacent stations may differ by at most 2 in top height.
            if (
                station > 0
                    && Math.abs((long) height - heightsByStation.get(station - 1)) > 2L
            ) {
                return null;
            }
            if (
                station >= firstFlatStation
                    && station <= lastFlatStation
                    && height != approvedHeight
            ) {
                return null;
            }
            // Up to and including the first flat station, each step must move toward the flat
            // height without passing it.
            if (
                station > 0
                    && station <= firstFlatStation
                    && !movesMonotonicallyToward(
                        heightsByStation.get(station - 1), height, approvedHeight
                    )
            ) {
                return null;
            }
            // After the flat body, each step must move toward the end anchor height.
            if (
                station > lastFlatStation
                    && !movesMonotonicallyToward(
                        heightsByStation.get(station - 1), height, endAnchorHeight
                    )
            ) {
                return null;
            }
        }
        return new Span(List.copyOf(positions), Objects.requireNonNull(canonical));
    }

    /**
     * Returns true when current lies between previous and target, inclusive. For example, previous
     * 130 and target 134 accept 130 to 134. When previous already equals target, current must
     * equal target.
     */
    private static boolean movesMonotonicallyToward(
        final int previous,
        final int current,
        final int target
    ) {
        return previous < target
            ? current >= previous && current <= target
            : previous > target
                ? current <= previous && current >= target
                : current == target;
    }

    /**
     * Reserves stations and parts together: both are checked before either counter changes. The
     * sums are taken as longs so the int counters cannot wrap.
     */
    private static boolean canReserveGeometry(
        final int stations,
        final int parts,
        final StructureManifestCompilationLimits limits,
        final MutableReceipt receipt
    ) {
        if (
            stations < 0
                || (long) receipt.stationsCompiled + stations > limits.maxStations()
        ) {
            receipt.fail(
                StructureManifestCompilationFailure.STATION_BUDGET_EXCEEDED,
                "station count exceeds the configured bound"
            );
            return false;
        }
        // Beyond the global budget, no single call may reserve more than 65536 parts.
        if (
            parts < 0
                || parts > 65536
                || (long) receipt.partsCompiled + parts > limits.maxParts()
        ) {
            receipt.fail(
                StructureManifestCompilationFailure.PART_BUDGET_EXCEEDED,
                "part count exceeds the configured bound"
            );
            return false;
        }
        receipt.stationsCompiled += stations;
        receipt.partsCompiled += parts;
        return true;
    }

    /**
     * Charges the manifest's chunk count against maxChunks, with the same check-then-commit rule.
     */
    private static boolean reserveManifest(
        final StructureManifest manifest,
        final StructureManifestCompilationLimits limits,
        final MutableReceipt receipt
    ) {
        final int chunks = manifest.chunkCount();
        if (
            chunks < 0
                || (long) receipt.chunksCompiled + chunks > limits.maxChunks()
        ) {
            receipt.fail(
                StructureManifestCompilationFailure.CHUNK_BUDGET_EXCEEDED,
                "chunk count exceeds the configured bound"
            );
            return false;
        }
        receipt.chunksCompiled += chunks;
        return true;
    }

    private static StructurePart part(
        final String partId,
        final String sectionId,
        final StructurePartRole role,
        final int stationOrdinal,
        final RoadPosition position,
        final boolean requiresCollision
    ) {
        return new StructurePart(
            partId,
            sectionId,
            role,
            stationOrdinal,
            position,
            requiresCollision
        );
    }

    /**
     * Copies a position with only y replaced. Used for the parts stacked above and below a span
     * position.
     */
    private static RoadPosition atY(
        final RoadPosition position,
        final int y
    ) {
        return new RoadPosition(position.dimension(), position.x(), y, position.z());
    }

    /**
     * For example, a run over segments 4 to 9 gets the prefix run/4-9.
     */
    private static String runPrefix(final EngineeringCrossingRun run) {
        return "run/" + run.firstSegmentOrdinal() + "-" + run.lastSegmentOrdinal();
    }

    /**
     * Failure results never carry manifests. The receipt is frozen so that the returned counters
     * no longer change.
     */
    private static StructureManifestCompilationResult reject(
        final StructureManifestCompilationFailure failure,
        final String detail,
        final MutableReceipt receipt
    ) {
        return new StructureManifestCompilationResult(
            Optional.empty(),
            failure,
            detail,
            receipt.freeze()
        );
    }

    /**
     * Unit step per block along x and z. For straight spans, exactly one of dx and dz is nonzero.
     */
    private record Direction(long dx, long dz) {
    }

    /**
     * Positions in station order, with the direction of the first step.
     */
    private record Span(List<RoadPosition> positions, Direction direction) {
    }

    /**
     * Pairs a route with the selected candidate that was checked to match it in the validation
     * pass.
     */
    private record RouteInput(EngineeredRoute route, EngineeringCandidate candidate) {
    }

    /**
     * The factories set either a plan with failure NONE, or a failure with a null plan. Callers
     * read the plan only when the failure is NONE.
     */
    private record CompiledRun(
        StructureManifestCompilationFailure failure,
        String detail,
        PreparedStructurePlan plan
    ) {
        private static CompiledRun accept(final PreparedStructurePlan plan) {
            return new CompiledRun(StructureManifestCompilationFailure.NONE, "", plan);
        }

        private static CompiledRun reject(
            final StructureManifestCompilationFailure failure,
            final String detail
        ) {
            return new CompiledRun(failure, detail, null);
        }
    }

    /**
     * Running counters shared by all reserve helpers, plus the failure last recorded by fail. The
     * boundedRoutes and reserve helpers record the failure here, and callers copy it into the
     * reject result.
     */
    private static final class MutableReceipt {
        private int routesSubmitted;
        private int routesExamined;
        private int segmentsExamined;
        private int crossingRunsSubmitted;
        private int crossingRunsCompiled;
        private int stationsCompiled;
        private int partsCompiled;
        private int chunksCompiled;
        private StructureManifestCompilationFailure failure
            = StructureManifestCompilationFailure.NONE;
        private String detail = "";

        private void fail(
            final StructureManifestCompilationFailure failure,
            final String detail
        ) {
            this.failure = failure;
            this.detail = detail;
        }

        /**
         * Copies only the counters. The failure and detail reach the result through the reject
         * arguments instead.
         */
        private StructureManifestCompilationReceipt freeze() {
            return new StructureManifestCompilationReceipt(
                this.routesSubmitted,
                this.routesExamined,
                this.segmentsExamined,
                this.crossingRunsSubmitted,
                this.crossingRunsCompiled,
                this.stationsCompiled,
                this.partsCompiled,
                this.chunksCompiled
            );
        }
    }
}
