/*
 * Checks a batch of engineered routes against a batch of structure manifests. It issues a verified
 * set of bindings only when every structural crossing run on every route pairs with exactly one
 * manifest of identical geometry. The main bind overload first copies both inputs under size
 * budgets and rejects duplicates. It then orders routes by edge id and content hash and, for each
 * route, builds expected geometries from the selected candidate's crossing runs plus any
 * construction-section ends, builds actual geometries from each manifest's parts, and pairs them
 * by an exact geometry key. A single Counters object is threaded through every step and feeds the
 * receipt for both acceptance and rejection, so a rejection path must set its set roots before
 * calling reject. Validation failures travel as a private GeometryValidation exception that
 * carries the failure code, and bind turns each one into a Rejected result.
 */
package com.ixnovik.roadnetwork.structure;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.VerifiedRouteSurfaceHeightProfile;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleGeometryPolicy;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.RouteSegment;
import com.ixnovik.roadnetwork.model.SegmentType;
import com.ixnovik.roadnetwork.planning.BridgeEvidence;
import com.ixnovik.roadnetwork.planning.BridgeObstacle;
import com.ixnovik.roadnetwork.planning.BridgeRunEvidence;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
import com.ixnovik.roadnetwork.planning.EngineeringCandidate;
import com.ixnovik.roadnetwork.planning.EngineeringCrossingRun;
import com.ixnovik.roadnetwork.planning.TunnelEvidence;
import com.ixnovik.roadnetwork.planning.TunnelRunEvidence;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.IntStream;

/**
 * Deterministically binds only manifests whose geometry exactly matches the route-owned
 * structural runs.  Missing, duplicate, orphan or ambiguous structural data is rejected.
 */
public final class StructureRouteGeometryBinder {
    /**
     * Token that only this class can construct, because its constructor is private; it is handed
     * to VerifiedStructureRouteGeometry.issue when a binding set is accepted.
     */
    static final class GeometryIssueProof implements VerifiedStructureRouteGeometry.IssueProof {
        private GeometryIssueProof() {
        }
    }

    /**
     * The token has no state, so one shared instance serves every call.
     */
    private static final GeometryIssueProof ISSUE_PROOF = new GeometryIssueProof();

    /**
     * Uses the hard limits with no height profile and no construction ends. Without a profile,
     * graded bridges are rejected and every bridge manifest must have a flat deck.
     */
    public StructureRouteGeometryResult bind(
            Collection<EngineeredRoute> suppliedRoutes,
            Collection<StructureManifest> suppliedManifests,
            long expectedRouteRevision) {
        return bind(suppliedRoutes, suppliedManifests, expectedRouteRevision,
                StructureRouteGeometryLimits.hardLimits());
    }

    /**
     * Passes a null height profile, which turns off graded-bridge support and the profile
     * comparison for bridges.
     */
    public StructureRouteGeometryResult bind(
            Collection<EngineeredRoute> suppliedRoutes,
            Collection<StructureManifest> suppliedManifests,
            long expectedRouteRevision,
            StructureRouteGeometryLimits limits) {
        return bind(suppliedRoutes, suppliedManifests, expectedRouteRevision, limits, null);
    }

    /**
     * Unlike the limits overload, this one requires a profile, so graded bridges and
     * height-profile deck checks are enabled.
     */
    public StructureRouteGeometryResult bind(
            Collection<EngineeredRoute> suppliedRoutes,
            Collection<StructureManifest> suppliedManifests,
            long expectedRouteRevision,
            VerifiedRouteSurfaceHeightProfile heightProfile) {
        Objects.requireNonNull(heightProfile, "heightProfile");
        return bind(suppliedRoutes, suppliedManifests, expectedRouteRevision,
                StructureRouteGeometryLimits.hardLimits(), heightProfile);
    }

    /**
     * Supplies an empty construction-end list and the conservative vehicle geometry policy. The
     * policy is only consulted when construction ends are present.
     */
    public StructureRouteGeometryResult bind(
            Collection<EngineeredRoute> suppliedRoutes,
            Collection<StructureManifest> suppliedManifests,
            long expectedRouteRevision,
            StructureRouteGeometryLimits limits,
            VerifiedRouteSurfaceHeightProfile heightProfile) {
        return bind(suppliedRoutes, suppliedManifests, expectedRouteRevision, limits,
                heightProfile, List.of(), VehicleGeometryPolicy.conservativeRoadV1());
    }

    /**
     * Same as the full overload but with the hard limits.
     */
    public StructureRouteGeometryResult bind(
            Collection<EngineeredRoute> suppliedRoutes,
            Collection<StructureManifest> suppliedManifests,
            long expectedRouteRevision,
            VerifiedRouteSurfaceHeightProfile heightProfile,
            Collection<ConstructionSectionEndDescriptor> constructionEnds,
            VehicleGeometryPolicy vehicleGeometry) {
        return bind(suppliedRoutes, suppliedManifests, expectedRouteRevision,
                StructureRouteGeometryLimits.hardLimits(), heightProfile,
                constructionEnds, vehicleGeometry);
    }

    /**
     * Full entry point. It returns Rejected at the first failure found, in a fixed order, and
     * Accepted only after every route and manifest has been consumed. Argument problems found by
     * reading the inputs become Rejected results with a receipt rather than exceptions. Only null
     * routes, null manifests, null limits or a non-positive revision throw.
     */
    public StructureRouteGeometryResult bind(
            Collection<EngineeredRoute> suppliedRoutes,
            Collection<StructureManifest> suppliedManifests,
            long expectedRouteRevision,
            StructureRouteGeometryLimits limits,
            VerifiedRouteSurfaceHeightProfile heightProfile,
            Collection<ConstructionSectionEndDescriptor> constructionEnds,
            VehicleGeometryPolicy vehicleGeometry) {
        Objects.requireNonNull(suppliedRoutes, "suppliedRoutes");
        Objects.requireNonNull(suppliedManifests, "suppliedManifests");
        Objects.requireNonNull(limits, "limits");
        // A revision below one is a caller error and throws instead of producing a receipt, so no
        // rejection receipt ever carries a revision of zero or less.
        if (expectedRouteRevision < 1) {
            throw new IllegalArgumentException("expectedRouteRevision must be positive");
        }
        // Each size is read once. The copy helpers later compare the number of elements actually
        // iterated against these values to detect collections whose size() and iteration disagree.
        int declaredRoutes = suppliedRoutes.size();
        int declaredManifests = suppliedManifests.size();
        // Counts are clamped to one above each hard cap for the receipt. A declared 300000 routes
        // is stored as 262145, which records that the cap was exceeded without carrying the exact
        // value.
        Counters counters = new Counters(saturatedRouteCount(declaredRoutes),
                saturatedManifestCount(declaredManifests));
        List<ConstructionSectionEndDescriptor> expectedEnds;
        try {
            // A descriptor list that boundedCopy refuses is reported as INVALID_INPUT with its
            // message, before any route is read.
            expectedEnds = ConstructionSectionEndDescriptor.boundedCopy(constructionEnds);
        } catch (IllegalArgumentException invalid) {
            return reject(StructureRouteGeometryFailure.INVALID_INPUT, invalid.getMessage(),
                    expectedRouteRevision, counters, List.of());
        }
        // Each construction-end descriptor needs the profile to build its expected manifest and
        // checked endpoint, so ends without a profile are refused up front.
        if (!expectedEnds.isEmpty() && heightProfile == null) {
            return reject(StructureRouteGeometryFailure.INVALID_INPUT,
                    "construction ends require issued height profile", expectedRouteRevision,
                    counters, List.of());
        }
        // Budgets are enforced on declared sizes before any iteration. The configured limit and
        // the fixed hard cap both apply, so the smaller one wins. Because nothing has been read
        // yet, both set roots become placeholders that hash only a domain label and the declared
        // count.
        if (declaredRoutes < 0 || declaredManifests < 0 || declaredRoutes > limits.maxRoutes()
                || declaredRoutes > 262_144 || declaredManifests > limits.maxManifests()
                || declaredManifests > 16_384) {
            counters.routeSetRoot = unreadSetRoot("routes", declaredRoutes);
            counters.manifestSetRoot = unreadSetRoot("manifests", declaredManifests);
            return reject(StructureRouteGeometryFailure.BUDGET_EXCEEDED,
                    "declared collection limit", expectedRouteRevision, counters, List.of());
        }

        // A null return means copyRoutes has already stored its rejection in counters.earlyResult.
        List<EngineeredRoute> routes = copyRoutes(suppliedRoutes, declaredRoutes, limits,
                expectedRouteRevision, counters);
        if (routes == null) {
            return counters.earlyResult;
        }
        // Duplicate edge ids do not stop the loop. The lexicographically smallest duplicate is
        // kept, so the reported id does not depend on iteration order, and the segment budget is
        // still enforced across all routes.
        Set<String> routeIds = new HashSet<>();
        String firstDuplicate = null;
        int segmentCount = 0;
        for (EngineeredRoute route : routes) {
            if (!routeIds.add(route.edgeId())) {
                if (firstDuplicate == null || route.edgeId().compareTo(firstDuplicate) < 0) {
                    firstDuplicate = route.edgeId();
                }
            }
            try {
                // The segment total is an int. Overflow is caught separately from the limit check
                // so that a huge per-route segment count cannot wrap to a small value.
                segmentCount = Math.addExact(segmentCount, route.segments().size());
            } catch (ArithmeticException overflow) {
                counters.routeSetRoot = unreadSetRoot("routes-over-segment-budget", declaredRoutes);
                counters.manifestSetRoot = unreadSetRoot("manifests", declaredManifests);
                return reject(StructureRouteGeometryFailure.BUDGET_EXCEEDED,
                        "segment count overflow", expectedRouteRevision, counters, List.of());
            }
            // The check is cumulative, so rejection happens at the first route that pushes the
            // running total past either the configured or the hard segment limit.
            if (segmentCount > limits.maxSegments() || segmentCount > 2_097_152) {
                counters.routeSetRoot = unreadSetRoot("routes-over-segment-budget", declaredRoutes);
                counters.manifestSetRoot = unreadSetRoot("manifests", declaredManifests);
                return reject(StructureRouteGeometryFailure.BUDGET_EXCEEDED, "segment limit",
                        expectedRouteRevision, counters, List.of());
            }
        }
        // Hashes are keyed by object identity, so lookups never depend on EngineeredRoute's equals
        // or hashCode. Each route is hashed once and reused for sorting, the set root and every
        // binding.
        Map<EngineeredRoute, String> routeHashes = new IdentityHashMap<>();
        routes.forEach(route -> routeHashes.put(route, routeSha256(route)));
        // Routes that share an edge id, which are the duplicates, are ordered by content hash.
        // This makes the route set root independent of input order.
        routes.sort(Comparator.comparing(EngineeredRoute::edgeId)
                .thenComparing(routeHashes::get));
        // The real route set root is computed before the duplicate check, so a DUPLICATE_ROUTE
        // receipt still commits to the exact routes supplied.
        counters.routeSetRoot = routeSetRoot(routes, routeHashes);
        if (firstDuplicate != null) {
            counters.manifestSetRoot = unreadSetRoot("manifests", declaredManifests);
            return reject(StructureRouteGeometryFailure.DUPLICATE_ROUTE, firstDuplicate,
                    expectedRouteRevision, counters, List.of());
        }

        // A null return again means copyManifests has stored a rejection in counters.earlyResult.
        // copyManifests leaves the route set root alone.
        List<StructureManifest> manifests = copyManifests(suppliedManifests, declaredManifests,
                limits, expectedRouteRevision, counters);
        if (manifests == null) {
            return counters.earlyResult;
        }
        // Sorting by root hash fixes which duplicate is reported and the order of manifests within
        // each route's list in manifestsByRoute.
        manifests.sort(Comparator.comparing(StructureManifest::rootSha256));
        Map<String, List<StructureManifest>> manifestsByRoute = new TreeMap<>();
        Set<String> manifestRoots = new HashSet<>();
        // The manifest root stays a placeholder until every manifest passes the duplicate and
        // part-budget checks, so rejections in this loop report only the declared count.
        counters.manifestSetRoot = unreadSetRoot("manifests", declaredManifests);
        int parts = 0;
        for (StructureManifest manifest : manifests) {
            // Two manifests with the same root hash are duplicates. The route id of the first
            // repeat in hash order is reported.
            if (!manifestRoots.add(manifest.rootSha256())) {
                return reject(StructureRouteGeometryFailure.DUPLICATE_MANIFEST,
                        manifest.routeId(), expectedRouteRevision, counters, List.of());
            }
            manifestsByRoute.computeIfAbsent(manifest.routeId(), ignored -> new ArrayList<>())
                    .add(manifest);
            try {
                // The part budget here uses each manifest's declared partCount. manifestGeometry
                // later checks that the parts actually listed match that count.
                parts = Math.addExact(parts, manifest.partCount());
            } catch (ArithmeticException overflow) {
                return reject(StructureRouteGeometryFailure.BUDGET_EXCEEDED,
                        "part count overflow", expectedRouteRevision, counters, List.of());
            }
            if (parts > limits.maxParts() || parts > 2_097_152) {
                return reject(StructureRouteGeometryFailure.BUDGET_EXCEEDED, "part limit",
                        expectedRouteRevision, counters, List.of());
            }
        }
        // Only now is the manifest set root replaced with a hash over the sorted manifests. The
        // examined counters are filled in here so that later rejection receipts report them.
        counters.manifestSetRoot = StructureManifestBindingSet.rootSha256(manifests);
        counters.examinedSegments = segmentCount;
        counters.examinedManifests = manifests.size();

        // Bindings accumulate across routes, and any partial list is passed to reject so that a
        // rejection receipt commits to what had already been bound.
        List<StructureRouteGeometryBinding> bindings = new ArrayList<>();
        int crossingRunCount = 0;
        // Each descriptor is removed once its route is processed. Any descriptor left after the
        // route loop names a route that was never supplied.
        Set<ConstructionSectionEndDescriptor> unusedEnds =
                new HashSet<>(expectedEnds);
        for (EngineeredRoute route : routes) {
            counters.examinedRoutes++;
            // Maps the root hash of each expected construction-end manifest to its synthesized
            // geometry. Submitted construction manifests are accepted only through an exact hash
            // hit here.
            Map<String, ManifestGeometry> manifestEnds = new HashMap<>();
            List<StructuralGeometry> geometries;
            try {
                List<StructuralGeometry> values =
                        new ArrayList<>(structuralGeometries(route, heightProfile != null));
                // Descriptors for other routes are skipped. A descriptor that names this route
                // adds one expected geometry and one synthesized manifest geometry.
                for (ConstructionSectionEndDescriptor expectedEnd : expectedEnds) {
                    if (!expectedEnd.routeId().equals(route.edgeId())) {
                        continue;
                    }
                    StructureManifest expected = expectedEnd.expectedManifest(
                            route, expectedRouteRevision, heightProfile, vehicleGeometry);
                    RoadPosition end = expectedEnd.checkedEndpoint(
                            route, heightProfile, vehicleGeometry);
                    // The synthesized geometry runs from the checked endpoint to the point offset
                    // by (3, 0, 0) and declares four stations. Both sides use these same values,
                    // so their geometry keys always agree.
                    RoadPosition beyond = expectedEnd.offset(end, 3, 0, 0);
                    int ordinal = expectedEnd.segmentOrdinal(route);
                    // A construction end covers the single segment at the descriptor's ordinal and
                    // carries no bridge or tunnel evidence, so both bridge metrics in its key are
                    // -1.
                    values.add(new StructuralGeometry(
                            StructureKind.CONSTRUCTION_SECTION_END, end.dimension(), end,
                            beyond, 4, ordinal, ordinal,
                            List.of(route.segments().get(ordinal)), null, null));
                    // The manifest geometry is built from the expected manifest, not a submitted
                    // one. A binding for a construction end therefore records the expected
                    // manifest, whose root hash equals that of the submitted manifest it matched.
                    manifestEnds.put(expected.rootSha256(), new ManifestGeometry(expected,
                            expected.kind(), expected.dimension(), end, beyond, 4, -1, -1,
                            null));
                    unusedEnds.remove(expectedEnd);
                }
                geometries = List.copyOf(values);
            } catch (GeometryValidation invalid) {
                return reject(invalid.failure, invalid.getMessage(), expectedRouteRevision,
                        counters, bindings);
            } catch (IllegalArgumentException | NoSuchElementException
                     | ArithmeticException invalidTerrain) {
                return reject(StructureRouteGeometryFailure.INVALID_STRUCTURE_PART,
                        "construction end:" + invalidTerrain.getMessage(), expectedRouteRevision,
                        counters, bindings);
            }
            try {
                // The run count covers crossing runs and construction ends on all routes together,
                // and is capped at 16384 regardless of the configured limits.
                crossingRunCount = Math.addExact(crossingRunCount, geometries.size());
            } catch (ArithmeticException overflow) {
                return reject(StructureRouteGeometryFailure.BUDGET_EXCEEDED,
                        "crossing run count overflow", expectedRouteRevision, counters, bindings);
            }
            if (crossingRunCount > 16_384) {
                return reject(StructureRouteGeometryFailure.BUDGET_EXCEEDED, "crossing run limit",
                        expectedRouteRevision, counters, bindings);
            }
            // Removing this route's manifests means that whatever is left in the map after the
            // loop belongs to routes that were never supplied.
            List<StructureManifest> routeManifests = manifestsByRoute.remove(route.edgeId());
            // A route with no structures needs no manifest, but any manifest filed under it is an
            // orphan.
            if (geometries.isEmpty()) {
                if (routeManifests == null || routeManifests.isEmpty()) {
                    continue;
                }
                return reject(StructureRouteGeometryFailure.ORPHAN_STRUCTURE_MANIFEST,
                        route.edgeId(), expectedRouteRevision, counters, bindings);
            }
            if (routeManifests == null || routeManifests.isEmpty()) {
                return reject(StructureRouteGeometryFailure.MISSING_STRUCTURE_MANIFEST,
                        route.edgeId(), expectedRouteRevision, counters, bindings);
            }
            // Every manifest for this route must share the dimension of its first expected
            // geometry.
            String expectedDimension = geometries.getFirst().dimension;
            // A manifest whose kind appears in none of this route's expected geometries fails
            // early with a kind mismatch, before its parts are walked.
            Set<StructureKind> supportedKinds = new HashSet<>();
            geometries.forEach(geometry -> supportedKinds.add(geometry.kind));
            List<ManifestGeometry> manifestGeometries = new ArrayList<>(routeManifests.size());
            try {
                // Stations for the whole route are summed in a long and checked against both
                // limits before any manifest is examined. The running total only grows as bindings
                // are made.
                long routeStations = 0;
                for (StructuralGeometry geometry : geometries) {
                    routeStations = Math.addExact(routeStations, geometry.stationCount);
                }
                if (counters.alignmentStations + routeStations > limits.maxAlignmentStations()
                        || counters.alignmentStations + routeStations > 2_097_152) {
                    throw invalid(StructureRouteGeometryFailure.BUDGET_EXCEEDED,
                            route.edgeId() + ": alignment station limit");
                }
                // Checks run in a fixed order: revision, dimension, kind, then parts. The first
                // failing manifest in root-hash order decides the failure code.
                for (StructureManifest manifest : routeManifests) {
                    if (manifest.routeRevision() != expectedRouteRevision) {
                        throw invalid(StructureRouteGeometryFailure.ROUTE_REVISION_MISMATCH,
                                route.edgeId() + ": " + manifest.rootSha256());
                    }
                    if (!manifest.dimension().equals(expectedDimension)) {
                        throw invalid(StructureRouteGeometryFailure.ROUTE_DIMENSION_MISMATCH,
                                route.edgeId() + ": " + manifest.rootSha256());
                    }
                    if (!supportedKinds.contains(manifest.kind())) {
                        throw invalid(StructureRouteGeometryFailure.STRUCTURE_KIND_MISMATCH,
                                route.edgeId() + ": " + manifest.kind());
                    }
                    // Construction-end manifests are not walked part by part. Their root hash must
                    // equal the expected one exactly, and only their declared part count is added
                    // to examinedParts.
                    if (manifest.kind() == StructureKind.CONSTRUCTION_SECTION_END) {
                        ManifestGeometry end = manifestEnds.get(manifest.rootSha256());
                        if (end == null) {
                            throw invalid(StructureRouteGeometryFailure.INVALID_STRUCTURE_PART,
                                    "construction manifest differs from exact endpoint descriptor");
                        }
                        counters.examinedParts = Math.addExact(counters.examinedParts,
                                manifest.partCount());
                        manifestGeometries.add(end);
                    } else {
                        // Every other manifest is walked part by part to rebuild its actual
                        // geometry. The flag tells it whether bridge decks may be graded.
                        manifestGeometries.add(manifestGeometry(
                                manifest, counters, heightProfile != null));
                    }
                }
                // Matching either throws or returns exactly one match per expected geometry and
                // per manifest geometry. Every expected run is therefore bound before anything is
                // added for this route.
                List<GeometryMatch> matches = matchGeometries(route.edgeId(), geometries,
                        manifestGeometries);
                for (GeometryMatch match : matches) {
                    StructuralGeometry geometry = match.expected;
                    StructureManifest manifest = match.actual.manifest;
                    // Boxed cut-and-cover tunnels may follow a non-straight centerline, so the key
                    // match alone is not enough and each bore station is compared as well.
                    if (geometry.tunnelEvidence != null
                            && geometry.tunnelEvidence.variant()
                            == TunnelEvidence.Variant.BOXED_CUT_COVER) {
                        validateBoxedTunnelStationMatch(geometry, match.actual);
                    }
                    // With a profile present, every bridge, graded or flat, is compared station by
                    // station against the profile and its deck parts.
                    if (geometry.bridgeEvidence != null && heightProfile != null) {
                        validateGradedBridgeMatch(route, geometry, manifest, heightProfile);
                    }
                    // Counters change only after all checks for the match pass, so a receipt
                    // counts only manifests that were actually bound.
                    counters.alignmentStations += geometry.stationCount;
                    counters.boundManifests++;
                    // A binding records the route, the revision, the covered segment ordinals and
                    // ids, the alignment endpoints, the station count, the route content hash, and
                    // the bound manifest's root and part count.
                    bindings.add(new StructureRouteGeometryBinding(route.edgeId(),
                            expectedRouteRevision, geometry.firstSegmentOrdinal,
                            geometry.lastSegmentOrdinal, geometry.dimension, geometry.kind,
                            routeHashes.get(route), manifest.rootSha256(),
                            geometry.segments.stream().map(RouteSegment::id).toList(),
                            geometry.start, geometry.end, geometry.stationCount,
                            manifest.partCount()));
                }
            } catch (GeometryValidation invalid) {
                return reject(invalid.failure, invalid.getMessage(), expectedRouteRevision,
                        counters, bindings);
            } catch (ArithmeticException overflow) {
                return reject(StructureRouteGeometryFailure.BUDGET_EXCEEDED,
                        route.edgeId() + ": alignment station overflow", expectedRouteRevision,
                        counters, bindings);
            }
        }
        // A descriptor whose route never appeared means its construction end was never bound.
        if (!unusedEnds.isEmpty()) {
            return reject(StructureRouteGeometryFailure.MISSING_STRUCTURE_MANIFEST,
                    "construction endpoint route absent", expectedRouteRevision, counters,
                    bindings);
        }
        // Leftover entries are manifests for route ids that no supplied route has. The smallest
        // such id is reported.
        if (!manifestsByRoute.isEmpty()) {
            String orphanRouteId = manifestsByRoute.keySet().stream().sorted()
                    .findFirst().orElseThrow();
            return reject(StructureRouteGeometryFailure.ORPHAN_STRUCTURE_MANIFEST,
                    orphanRouteId, expectedRouteRevision, counters, bindings);
        }
        // Bindings are put in canonical order before hashing and issue, so the accepted result
        // does not depend on the order in which routes were processed.
        bindings.sort(StructureRouteGeometryBinding.CANONICAL_ORDER);
        // The binding root commits to the revision, both set roots and every binding, and is
        // repeated inside the receipt.
        String bindingSetRoot = bindingRoot(expectedRouteRevision, counters.routeSetRoot,
                counters.manifestSetRoot, bindings);
        StructureRouteGeometryReceipt receipt = receipt(expectedRouteRevision, counters,
                StructureRouteGeometryFailure.NONE, bindingSetRoot);
        return new StructureRouteGeometryResult.Accepted(VerifiedStructureRouteGeometry.issue(
                ISSUE_PROOF, expectedRouteRevision, bindings, receipt));
    }

    /**
     * Copies routes in a single pass. It checks, in order, for more elements than declared, for
     * the iteration limit, and for a null element. On failure it stores a rejection in
     * counters.earlyResult and returns null. The manifest root uses the clamped submitted count
     * because manifests have not been read yet.
     */
    private static List<EngineeredRoute> copyRoutes(
            Collection<EngineeredRoute> source,
            int declaredRoutes,
            StructureRouteGeometryLimits limits,
            long routeRevision,
            Counters counters) {
        List<EngineeredRoute> result = new ArrayList<>(declaredRoutes);
        for (EngineeredRoute route : source) {
            // More elements than size() reported means the collection changed or misreports its
            // size. Stopping here bounds the work at the declared count.
            if (result.size() >= declaredRoutes) {
                counters.routeSetRoot = unreadSetRoot("routes", declaredRoutes);
                counters.manifestSetRoot = unreadSetRoot("manifests", counters.submittedManifests);
                counters.earlyResult = reject(StructureRouteGeometryFailure.INVALID_INPUT,
                        "unstable route collection", routeRevision, counters, List.of());
                return null;
            }
            // The declared count already passed this limit, so this guard only trips for a
            // collection whose iteration runs past its declared size.
            if (result.size() >= limits.maxRoutes() || result.size() >= 262_144) {
                counters.routeSetRoot = unreadSetRoot("routes", declaredRoutes);
                counters.manifestSetRoot = unreadSetRoot("manifests", counters.submittedManifests);
                counters.earlyResult = reject(StructureRouteGeometryFailure.BUDGET_EXCEEDED,
                        "route iteration limit", routeRevision, counters, List.of());
                return null;
            }
            if (route == null) {
                counters.routeSetRoot = unreadSetRoot("routes", declaredRoutes);
                counters.manifestSetRoot = unreadSetRoot("manifests", counters.submittedManifests);
                counters.earlyResult = reject(StructureRouteGeometryFailure.INVALID_INPUT,
                        "null route", routeRevision, counters, List.of());
                return null;
            }
            result.add(route);
        }
        // Fewer elements than declared is treated the same way as more.
        if (result.size() != declaredRoutes) {
            counters.routeSetRoot = unreadSetRoot("routes", declaredRoutes);
            counters.manifestSetRoot = unreadSetRoot("manifests", counters.submittedManifests);
            counters.earlyResult = reject(StructureRouteGeometryFailure.INVALID_INPUT,
                    "unstable route collection", routeRevision, counters, List.of());
            return null;
        }
        return result;
    }

    /**
     * Mirrors copyRoutes for manifests, but only resets the manifest root, since the route root
     * has already been computed from the copied routes.
     */
    private static List<StructureManifest> copyManifests(
            Collection<StructureManifest> source,
            int declaredManifests,
            StructureRouteGeometryLimits limits,
            long routeRevision,
            Counters counters) {
        List<StructureManifest> result = new ArrayList<>(declaredManifests);
        for (StructureManifest manifest : source) {
            // More manifests than declared means the collection is unstable, so iteration stops at
            // the declared count.
            if (result.size() >= declaredManifests) {
                counters.manifestSetRoot = unreadSetRoot("manifests", declaredManifests);
                counters.earlyResult = reject(StructureRouteGeometryFailure.INVALID_INPUT,
                        "unstable manifest collection", routeRevision, counters, List.of());
                return null;
            }
            if (result.size() >= limits.maxManifests() || result.size() >= 16_384) {
                counters.manifestSetRoot = unreadSetRoot("manifests", declaredManifests);
                counters.earlyResult = reject(StructureRouteGeometryFailure.BUDGET_EXCEEDED,
                        "manifest iteration limit", routeRevision, counters, List.of());
                return null;
            }
            if (manifest == null) {
                counters.manifestSetRoot = unreadSetRoot("manifests", declaredManifests);
                counters.earlyResult = reject(StructureRouteGeometryFailure.INVALID_INPUT,
                        "null manifest", routeRevision, counters, List.of());
                return null;
            }
            result.add(manifest);
        }
        // A short iteration is rejected the same way as a long one.
        if (result.size() != declaredManifests) {
            counters.manifestSetRoot = unreadSetRoot("manifests", declaredManifests);
            counters.earlyResult = reject(StructureRouteGeometryFailure.INVALID_INPUT,
                    "unstable manifest collection", routeRevision, counters, List.of());
            return null;
        }
        return result;
    }

    /**
     * Derives the expected structural geometries from the selected engineering candidate. The runs
     * must be ordered and must not overlap, and the set of segments they cover must equal exactly
     * the set of segments with a structural type.
     */
    private static List<StructuralGeometry> structuralGeometries(
            EngineeredRoute route,
            boolean heightProfileAvailable) {
        List<RouteSegment> segments = route.segments();
        // The supplier builds a GeometryValidation, so a route without a selected candidate
        // surfaces as INVALID_INPUT through bind's catch.
        EngineeringCandidate selected = route.decision().selectedCandidate().orElseThrow(
                () -> invalid(StructureRouteGeometryFailure.INVALID_INPUT,
                        route.edgeId() + ": no selected candidate"));
        // The selected candidate must describe exactly this route. If the route has no selected
        // candidate, it is rejected as invalid input.
        if (!selected.segments().equals(segments) || !selected.routeId().equals(route.edgeId())) {
            throw invalid(StructureRouteGeometryFailure.INVALID_INPUT,
                    route.edgeId() + ": selected candidate mismatch");
        }
        // Each run must start after the previous run's last ordinal and stay within the segment
        // list. Runs 2..4 then 4..6 are rejected because 4 is not greater than 4; 2..4 then 5..6
        // are accepted.
        ArrayList<StructuralGeometry> result = new ArrayList<>(selected.crossingRuns().size());
        int lastOrdinal = -1;
        for (EngineeringCrossingRun run : selected.crossingRuns()) {
            int first = run.firstSegmentOrdinal();
            int last = run.lastSegmentOrdinal();
            if (first <= lastOrdinal || first < 0 || last < first || last >= segments.size()) {
                throw invalid(StructureRouteGeometryFailure.AMBIGUOUS_STRUCTURE_GEOMETRY,
                        route.edgeId() + ": invalid crossing run ordinals");
            }
            lastOrdinal = last;
            // Only bridge and tunnel evidence are understood. Any other run type is treated as
            // ambiguous rather than skipped.
            if (run instanceof BridgeRunEvidence bridgeRun) {
                result.add(bridgeGeometry(route.edgeId(), segments, bridgeRun,
                        heightProfileAvailable));
            } else if (run instanceof TunnelRunEvidence tunnelRun) {
                result.add(tunnelGeometry(route.edgeId(), segments, tunnelRun));
            } else {
                throw invalid(StructureRouteGeometryFailure.AMBIGUOUS_STRUCTURE_GEOMETRY,
                        route.edgeId() + ": unknown crossing evidence");
            }
        }
        // Marks every ordinal covered by some run. The per-type checks in bridgeGeometry and
        // tunnelGeometry only look inside runs, so this pass catches structural segments outside
        // any run and ordinary segments inside one.
        boolean[] represented = new boolean[segments.size()];
        for (StructuralGeometry geometry : result) {
            for (int ordinal = geometry.firstSegmentOrdinal;
                 ordinal <= geometry.lastSegmentOrdinal; ordinal++) {
                represented[ordinal] = true;
            }
        }
        for (int ordinal = 0; ordinal < segments.size(); ordinal++) {
            SegmentType type = segments.get(ordinal).type();
            boolean structural = type == SegmentType.WATER_BRIDGE
                    || type == SegmentType.RAVINE_BRIDGE
                    || type == SegmentType.TUNNEL
                    || type == SegmentType.TUNNEL_PORTAL;
            if (structural != represented[ordinal]) {
                throw invalid(StructureRouteGeometryFailure.NONCONTIGUOUS_STRUCTURAL_RUN,
                        route.edgeId() + ": unbound structural ordinal " + ordinal);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Builds the expected geometry for one bridge run. Every segment in the run must have the type
     * that matches the obstacle, and the derived straight span must agree with the bridge
     * evidence.
     */
    private static StructuralGeometry bridgeGeometry(String routeId, List<RouteSegment> segments,
            BridgeRunEvidence runEvidence, boolean heightProfileAvailable) {
        BridgeEvidence evidence = runEvidence.evidence();
        StructureKind kind = evidence.obstacle() == BridgeObstacle.WATER
                ? StructureKind.WATER_BRIDGE : StructureKind.RAVINE_BRIDGE;
        SegmentType expectedType = evidence.obstacle() == BridgeObstacle.WATER
                ? SegmentType.WATER_BRIDGE : SegmentType.RAVINE_BRIDGE;
        List<RouteSegment> runSegments = List.copyOf(segments.subList(
                runEvidence.firstSegmentOrdinal(), runEvidence.lastSegmentOrdinal() + 1));
        if (runSegments.stream().anyMatch(segment -> segment.type() != expectedType)) {
            throw invalid(StructureRouteGeometryFailure.NONCONTIGUOUS_STRUCTURAL_RUN,
                    routeId + ": bridge run segment type");
        }
        // Without a verified profile the graded deck heights cannot be checked, so a graded bridge
        // is refused instead of being treated as flat.
        if (evidence.gradedApproach() && !heightProfileAvailable) {
            throw invalid(StructureRouteGeometryFailure.INVALID_BRIDGE_SUPPORT,
                    routeId + ": graded bridge requires a verified height profile");
        }
        Span span = evidence.gradedApproach()
                ? validateStraightGradedSpan(runSegments, routeId)
                : validateStraightFlatSpan(runSegments, routeId);
        // The crossing length counts blocks while stationCount counts points, so a straight run of
        // total length 10 gives 11 stations and the evidence must say 10. The 64-block
        // unsupported-span ceiling matches the gap limit enforced on manifest supports.
        if (span.stationCount - 1L != evidence.crossingLengthBlocks()
                || !evidence.startBearingSafe() || !evidence.endBearingSafe()
                || !evidence.supportsVerified() || !evidence.pillarZonesVerified()
                || !evidence.wholeCrossingKnown()
                || evidence.longestUnsupportedSpanBlocks() > 64) {
            throw invalid(StructureRouteGeometryFailure.INVALID_BRIDGE_SUPPORT,
                    routeId + ": bridge evidence mismatch");
        }
        // The evidence is carried along so that its declared longest span and bearing difference
        // enter the geometry key and must equal the values measured from the manifest's supports.
        return new StructuralGeometry(kind, span.start.dimension(), span.start, span.end,
                span.stationCount, runEvidence.firstSegmentOrdinal(),
                runEvidence.lastSegmentOrdinal(), runSegments, evidence, null);
    }

    /**
     * Builds the expected geometry for one tunnel run, which must be shaped portal, one or more
     * tunnel segments, portal. [PORTAL, TUNNEL, PORTAL] is accepted; [PORTAL, PORTAL] or [PORTAL,
     * TUNNEL, TUNNEL] is rejected.
     */
    private static StructuralGeometry tunnelGeometry(String routeId, List<RouteSegment> segments,
            TunnelRunEvidence runEvidence) {
        TunnelEvidence evidence = runEvidence.evidence();
        List<RouteSegment> runSegments = List.copyOf(segments.subList(
                runEvidence.firstSegmentOrdinal(), runEvidence.lastSegmentOrdinal() + 1));
        if (runSegments.size() < 3
                || runSegments.getFirst().type() != SegmentType.TUNNEL_PORTAL
                || runSegments.getLast().type() != SegmentType.TUNNEL_PORTAL) {
            throw invalid(StructureRouteGeometryFailure.AMBIGUOUS_STRUCTURE_GEOMETRY,
                    routeId + ": incomplete tunnel run");
        }
        for (int index = 1; index < runSegments.size() - 1; index++) {
            if (runSegments.get(index).type() != SegmentType.TUNNEL) {
                throw invalid(StructureRouteGeometryFailure.NONCONTIGUOUS_STRUCTURAL_RUN,
                        routeId + ": tunnel interior");
            }
        }
        // The full run is validated only to obtain its direction. The bound geometry comes from
        // the run without its first portal segment: with straight lengths 1, 5 and 1 eastward, the
        // full span has 8 stations and the bound one has 7, starting where the first portal ends.
        Span opening = tunnelSpan(runSegments, routeId, evidence);
        Span interior = tunnelSpan(List.copyOf(runSegments.subList(
                1, runSegments.size())), routeId, evidence);
        // The full and shortened spans must head the same way, and every safety flag in the
        // evidence must be set.
        if (!opening.direction.equals(interior.direction) || !evidence.startPortalSafe()
                || !evidence.endPortalSafe() || !evidence.shellAndInteriorDefined()
                || !evidence.lightingDefined() || !evidence.wholeAlignmentKnown()) {
            throw invalid(StructureRouteGeometryFailure.INVALID_TUNNEL_PORTAL,
                    routeId + ": tunnel evidence mismatch");
        }
        return new StructuralGeometry(StructureKind.TUNNEL, interior.start.dimension(),
                interior.start, interior.end, interior.stationCount,
                runEvidence.firstSegmentOrdinal(), runEvidence.lastSegmentOrdinal(),
                runSegments, null, evidence);
    }

    /**
     * Returns the straight flat span when the segments form one. For boxed cut-and-cover tunnels
     * only, it falls back to a centerline with parameter 6, taking the start, end and station
     * count from the centers and the direction from the signs of the first step.
     */
    private static Span tunnelSpan(List<RouteSegment> segments, String routeId,
                                   TunnelEvidence evidence) {
        try {
            return validateStraightFlatSpan(segments, routeId);
        } catch (GeometryValidation rejected) {
            // Only boxed cut-and-cover tunnels may fall back to the centerline derived from
            // their segments; every other variant keeps the straight-span rejection.
            if (evidence.variant() != TunnelEvidence.Variant.BOXED_CUT_COVER) {
                throw rejected;
            }
            try {
                List<RoadPosition> stations = TunnelCenterline.fromSegments(
                        segments, 6).centers();
                RoadPosition start = stations.getFirst();
                RoadPosition next = stations.get(1);
                return new Span(start, stations.getLast(), stations.size(),
                        new Direction(Integer.compare(next.x(), start.x()),
                                Integer.compare(next.z(), start.z())));
            } catch (IllegalArgumentException | ArithmeticException grid) {
                // If the centerline cannot be built either, the original straight-span rejection
                // is rethrown so that the reported reason stays the same.
                throw rejected;
            }
        }
    }

    /**
     * Rebuilds the bore centers from the same segments that the bound geometry uses, the run
     * without its first portal, and requires them to equal the manifest's bore positions station
     * by station.
     */
    private static void validateBoxedTunnelStationMatch(StructuralGeometry expected,
                                                        ManifestGeometry actual) {
        // Only TUNNEL manifests record bore centers, so a boxed run matched to anything else fails
        // here.
        if (actual.tunnelCenters == null) {
            throw invalid(StructureRouteGeometryFailure.ALIGNMENT_POSITION_MISMATCH,
                    actual.manifest.routeId() + ": missing tunnel centers");
        }
        List<RouteSegment> interior = expected.segments.subList(1, expected.segments.size());
        List<RoadPosition> expectedCenters;
        try {
            expectedCenters = TunnelCenterline.fromSegments(interior, 6).centers();
        } catch (IllegalArgumentException | ArithmeticException invalid) {
            throw invalid(StructureRouteGeometryFailure.UNSUPPORTED_ROUTE_GEOMETRY,
                    actual.manifest.routeId() + ": invalid bound tunnel centers");
        }
        if (!expectedCenters.equals(actual.tunnelCenters)) {
            throw invalid(StructureRouteGeometryFailure.ALIGNMENT_POSITION_MISMATCH,
                    actual.manifest.routeId() + ": tunnel stations differ from route");
        }
    }

    /**
     * Accepts only segments that are level, run along one axis, are non-empty, whose Manhattan
     * length equals lengthBlocks, and that all point the same way. Stations are the summed length
     * plus one: segments of 3 and 4 blocks heading east give 8 stations with direction (1, 0). The
     * span takes its start from the first segment's start and its end from the last segment's end.
     */
    private static Span validateStraightFlatSpan(List<RouteSegment> segments, String routeId) {
        Direction direction = null;
        long total = 0;
        for (RouteSegment segment : segments) {
            RoadPosition start = segment.start();
            RoadPosition end = segment.end();
            long dx = (long) end.x() - start.x();
            long dz = (long) end.z() - start.z();
            long length = Math.abs(dx) + Math.abs(dz);
            // A diagonal, sloped or zero-length segment, or one whose stored length disagrees with
            // its coordinates, cannot be mapped onto unit stations.
            if (start.y() != end.y() || (dx != 0L && dz != 0L) || length == 0
                    || length != segment.lengthBlocks()) {
                throw invalid(StructureRouteGeometryFailure.UNSUPPORTED_ROUTE_GEOMETRY,
                        routeId + ": only flat axis-parallel exact-length segments are provable");
            }
            Direction candidate = new Direction(Long.compare(dx, 0L), Long.compare(dz, 0L));
            if (direction == null) {
                direction = candidate;
            } else if (!direction.equals(candidate)) {
                throw invalid(StructureRouteGeometryFailure.UNSUPPORTED_ROUTE_GEOMETRY,
                        routeId + ": alignment changes direction");
            }
            try {
                total = Math.addExact(total, length);
            } catch (ArithmeticException overflow) {
                throw invalid(StructureRouteGeometryFailure.BUDGET_EXCEEDED, routeId + ": station overflow");
            }
        }
        // 8192 stations matches the cap on a manifest's primary stations, so a longer run could
        // never be matched anyway.
        if (total + 1L > 8_192L) {
            throw invalid(StructureRouteGeometryFailure.BUDGET_EXCEEDED, routeId + ": per-alignment station limit");
        }
        return new Span(segments.getFirst().start(), segments.getLast().end(),
                Math.toIntExact(total + 1L), Objects.requireNonNull(direction, "direction"));
    }

    /**
     * Like the flat check, but each segment may rise or fall by at most its own length and each
     * segment must start exactly where the previous one ended. A segment 4 long may rise 4 but not
     * 5.
     */
    private static Span validateStraightGradedSpan(List<RouteSegment> segments,
            String routeId) {
        Direction direction = null;
        long total = 0;
        RoadPosition previousEnd = null;
        for (RouteSegment segment : segments) {
            RoadPosition start = segment.start();
            RoadPosition end = segment.end();
            long dx = (long) end.x() - start.x();
            long dz = (long) end.z() - start.z();
            long length = Math.abs(dx) + Math.abs(dz);
            long twiceRise = 2L * Math.abs((long) end.y() - start.y());
            // The test dx == 0 == (dz == 0) is true when both deltas are zero or both are
            // non-zero, so it rejects zero-length and diagonal segments together.
            if ((previousEnd != null && !previousEnd.equals(start))
                    || dx == 0 == (dz == 0) || length != segment.lengthBlocks()
                    || twiceRise > Math.multiplyExact(length, 2L)) {
                throw invalid(StructureRouteGeometryFailure.UNSUPPORTED_ROUTE_GEOMETRY,
                        routeId + ": bridge must be straight and at most 1:1 graded");
            }
            Direction candidate = new Direction(Long.compare(dx, 0), Long.compare(dz, 0));
            if (direction != null && !direction.equals(candidate)) {
                throw invalid(StructureRouteGeometryFailure.UNSUPPORTED_ROUTE_GEOMETRY,
                        routeId + ": bridge alignment changes direction");
            }
            direction = candidate;
            previousEnd = end;
            try {
                total = Math.addExact(total, length);
            } catch (ArithmeticException overflow) {
                throw invalid(StructureRouteGeometryFailure.BUDGET_EXCEEDED, routeId + ": station overflow");
            }
        }
        if (total + 1L > 8_192L) {
            throw invalid(StructureRouteGeometryFailure.BUDGET_EXCEEDED,
                    routeId + ": per-alignment station limit");
        }
        return new Span(segments.getFirst().start(), segments.getLast().end(),
                Math.toIntExact(total + 1L), Objects.requireNonNull(direction));
    }

    /**
     * Walks every station of a bridge run, rebuilding its expected alignment position and doubled
     * top height from the segment slope. Each station must equal the height profile entry at the
     * same route-wide station, and the manifest deck part at the same local station must sit on
     * that profile's surface block. It then requires a flat body with monotone approach ramps on
     * either side.
     */
    private static void validateGradedBridgeMatch(EngineeredRoute route,
            StructuralGeometry expected, StructureManifest manifest,
            VerifiedRouteSurfaceHeightProfile heightProfile) {
        String routeId = route.edgeId();
        // The profile must describe this route segment for segment and hold one station per block
        // plus one, so that route-wide station numbers index it directly.
        if (heightProfile == null
                || heightProfile.segmentCountForRoute(routeId) != route.segments().size()) {
            throw invalid(StructureRouteGeometryFailure.INVALID_BRIDGE_SUPPORT,
                    routeId + ": missing graded bridge height profile");
        }
        List<VerifiedRouteSurfaceHeightProfile.HeightStation> stations =
                heightProfile.stationsForRoute(routeId);
        if (stations.size() != route.actualLengthBlocks() + 1L) {
            throw invalid(StructureRouteGeometryFailure.INVALID_BRIDGE_SUPPORT,
                    routeId + ": incomplete graded bridge height profile");
        }
        // Deck parts are looked up by local station. Duplicate deck stations were already rejected
        // when this manifest's geometry was built.
        Map<Integer, StructurePart> deckParts = new HashMap<>();
        for (ChunkKey chunk : manifest.chunkKeys()) {
            for (StructurePart part : manifest.partsForChunk(chunk)) {
                if (part.role() == StructurePartRole.BRIDGE_DECK) {
                    deckParts.put(part.station(), part);
                }
            }
        }
        // Converts the run's first ordinal into a route-wide station. Preceding segments of
        // lengths 5 and 3 place the run's first station at route station 8.
        long segmentStart = 0L;
        for (int ordinal = 0; ordinal < expected.firstSegmentOrdinal; ordinal++) {
            segmentStart = Math.addExact(segmentStart,
                    route.segments().get(ordinal).lengthBlocks());
        }
        int station = 0;
        Integer previousTopHalfY = null;
        int flatBodyFirst = expected.bridgeEvidence.flatBodyFirstStation();
        int flatBodyLast = expected.bridgeEvidence.flatBodyLastStation();
        Integer flatBodyHeight = null;
        ArrayList<Integer> evaluatedHeights = new ArrayList<>(expected.stationCount);
        for (int ordinal = expected.firstSegmentOrdinal; ordinal <= expected.lastSegmentOrdinal;
             ordinal++) {
            RouteSegment segment = route.segments().get(ordinal);
            long length = segment.lengthBlocks();
            long rise = (long) segment.end().y() - segment.start().y();
            long halfRise = Math.abs(rise);
            long doubleHalfRise = Math.multiplyExact(halfRise, 2L);
            long stepX = Long.signum((long) segment.end().x() - segment.start().x());
            long stepZ = Long.signum((long) segment.end().z() - segment.start().z());
            // Each segment after the first skips offset 0, because that point is the previous
            // segment's end. Lengths 2 then 3 give local stations 0 to 2, then offsets 1 to 3
            // become stations 3 to 5, which is 6 stations for 5 blocks.
            long first = ordinal == expected.firstSegmentOrdinal ? 0L : 1L;
            for (long offset = first; offset <= length; offset++) {
                long globalStation = Math.addExact(segmentStart, offset);
                if (globalStation >= stations.size()) {
                    throw invalid(StructureRouteGeometryFailure.INVALID_BRIDGE_SUPPORT,
                            routeId + ": profile station outside route");
                }
                // Adding length / 2 before the floor division rounds to the nearest block, with
                // halves rounding up. A rise of 3 over length 4 gives 1, 2, 2 and 3 at offsets 1
                // to 4.
                long surfaceHalfRise = Math.floorDiv(
                        Math.addExact(Math.multiplyExact(halfRise, offset), length / 2L), length);
                // The same rounding in half-block units, using twice the rise. For a rise of 3
                // over length 4 at offset 1, (6 + 2) / 4 = 2 half-blocks.
                long topHalfRise = Math.floorDiv(
                        Math.addExact(Math.multiplyExact(doubleHalfRise, offset), length / 2L),
                        length);
                RoadPosition expectedPosition = new RoadPosition(
                        segment.start().dimension(),
                        Math.toIntExact(segment.start().x() + stepX * offset),
                        Math.toIntExact(segment.start().y()
                                + Long.signum(rise) * surfaceHalfRise),
                        Math.toIntExact(segment.start().z() + stepZ * offset));
                // The top height is measured in half blocks, two halves above the doubled start
                // height. A start height of 64 with 2 half-blocks of rise gives 128 + 2 + 2 = 132.
                int topHalfY = Math.toIntExact(Math.addExact(Math.addExact(
                        Math.multiplyExact((long) segment.start().y(), 2L), 2L),
                        Long.signum(rise) * topHalfRise));
                VerifiedRouteSurfaceHeightProfile.HeightStation profileStation =
                        stations.get(Math.toIntExact(globalStation));
                StructurePart deck = deckParts.get(station);
                // All four checks tie together: the profile station number, its alignment
                // position, its top height and the deck part's block.
                if (profileStation.ordinal() != globalStation
                        || !profileStation.alignmentPosition().equals(expectedPosition)
                        || profileStation.topHalfY() != topHalfY
                        || deck == null || !deck.position().equals(profileStation.surfaceBlock())) {
                    throw invalid(StructureRouteGeometryFailure.ALIGNMENT_POSITION_MISMATCH,
                            routeId + ": graded deck/profile mismatch @" + station);
                }
                evaluatedHeights.add(topHalfY);
                // Consecutive stations may differ by at most 2 half-blocks, which is one block per
                // station.
                if (previousTopHalfY != null
                        && Math.abs((long) topHalfY - previousTopHalfY) > 2L) {
                    throw invalid(StructureRouteGeometryFailure.UNSUPPORTED_ROUTE_GEOMETRY,
                            routeId + ": graded bridge exceeds the 1:1 limit");
                }
                // The body height is taken at the first flat station, and every station up to the
                // last flat station must repeat it.
                if (station == flatBodyFirst) {
                    flatBodyHeight = topHalfY;
                }
                if (station >= flatBodyFirst && station <= flatBodyLast
                        && (flatBodyHeight == null || topHalfY != flatBodyHeight)) {
                    throw invalid(StructureRouteGeometryFailure.INVALID_BRIDGE_SUPPORT,
                            routeId + ": water/ravine bridge body is not flat");
                }
                previousTopHalfY = topHalfY;
                station++;
            }
            segmentStart = Math.addExact(segmentStart, length);
        }
        // The loop must have produced exactly the run's station count and reached both ends of the
        // flat body, otherwise the body described by the evidence lies partly outside the run.
        if (station != expected.stationCount || flatBodyHeight == null
                || flatBodyLast >= station) {
            throw invalid(StructureRouteGeometryFailure.INVALID_BRIDGE_SUPPORT,
                    routeId + ": incomplete flat bridge body");
        }
        // From station 0 up to the body start, each step must stay between the previous height and
        // the body height. 130, 131, 132, 132 is accepted for a body at 132; 130, 129 is not.
        for (int i = 1; i <= flatBodyFirst; i++) {
            if (!movesMonotonicallyToward(evaluatedHeights.get(i - 1),
                    evaluatedHeights.get(i), flatBodyHeight)) {
                throw invalid(StructureRouteGeometryFailure.INVALID_BRIDGE_SUPPORT,
                        routeId + ": entry grade reverses");
            }
        }
        // After the body, heights must move steadily toward the height at the last station, so the
        // exit ramp never doubles back.
        int tailHeight = evaluatedHeights.getLast();
        for (int i = flatBodyLast + 1; i < evaluatedHeights.size(); i++) {
            if (!movesMonotonicallyToward(evaluatedHeights.get(i - 1),
                    evaluatedHeights.get(i), tailHeight)) {
                throw invalid(StructureRouteGeometryFailure.INVALID_BRIDGE_SUPPORT,
                        routeId + ": exit grade reverses");
            }
        }
    }

    /**
     * True when next lies between previous and target inclusive; once previous equals target, next
     * must stay at target. With previous 130 and target 134, values from 130 to 134 pass, while
     * 129 and 135 fail.
     */
    private static boolean movesMonotonicallyToward(int previous, int next, int target) {
        if (previous < target) {
            return next >= previous && next <= target;
        }
        if (previous > target) {
            return next <= previous && next >= target;
        }
        return next == target;
    }

    /**
     * Rebuilds a manifest's geometry from its parts. It enforces the chunk and part budgets,
     * checks that each part sits in its listed chunk and matches the manifest's family, then
     * derives the alignment from the primary role and validates supports or tunnel companions. The
     * result's key fields are what matchGeometries compares against the route's expected geometry.
     */
    private static ManifestGeometry manifestGeometry(StructureManifest manifest,
                                                     Counters counters,
                                                     boolean plannedGradedMaterializationAvailable) {
        if (manifest.schemaVersion() != 1) {
            throw invalid(StructureRouteGeometryFailure.INVALID_STRUCTURE_PART,
                    manifest.routeId() + ": unsupported manifest schema");
        }
        // The declared chunk count is checked before iteration, and the running counter below
        // bounds the iteration itself in case the two disagree.
        if (manifest.chunkCount() > 4_096) {
            throw invalid(StructureRouteGeometryFailure.BUDGET_EXCEEDED,
                    manifest.routeId() + ": manifest chunk limit");
        }
        ArrayList<StructurePart> parts = new ArrayList<>(manifest.partCount());
        int declaredChunks = 0;
        for (ChunkKey chunk : manifest.chunkKeys()) {
            if (declaredChunks++ >= 4_096) {
                throw invalid(StructureRouteGeometryFailure.BUDGET_EXCEEDED,
                        manifest.routeId() + ": manifest chunk iteration limit");
            }
            List<StructurePart> chunkParts = manifest.partsForChunk(chunk);
            if (chunkParts.size() > 4_096) {
                throw invalid(StructureRouteGeometryFailure.BUDGET_EXCEEDED,
                        manifest.routeId() + ": chunk part limit");
            }
            for (StructurePart part : chunkParts) {
                // The whole manifest is capped at 65536 parts no matter how the parts are spread
                // across chunks.
                if (parts.size() >= 65_536) {
                    throw invalid(StructureRouteGeometryFailure.BUDGET_EXCEEDED,
                            manifest.routeId() + ": manifest part limit");
                }
                // A part listed under a chunk other than its own expected chunk is refused, so the
                // chunk index cannot misplace parts.
                if (!part.expectedChunk().equals(chunk)) {
                    throw invalid(StructureRouteGeometryFailure.INVALID_STRUCTURE_PART,
                            manifest.routeId() + ": wrong part chunk " + part.partId());
                }
                parts.add(part);
            }
        }
        // Iterating a different number of chunks than declared means the chunk set is unstable.
        if (declaredChunks != manifest.chunkCount()) {
            throw invalid(StructureRouteGeometryFailure.INVALID_STRUCTURE_PART,
                    manifest.routeId() + ": unstable chunk set");
        }
        // The sort makes the per-role lists deterministic, which fixes which duplicate or faulty
        // part is reported first.
        parts.sort(StructurePart.CANONICAL_ORDER);
        if (parts.size() != manifest.partCount()) {
            throw invalid(StructureRouteGeometryFailure.INVALID_STRUCTURE_PART,
                    manifest.routeId() + ": part count mismatch");
        }
        counters.examinedParts = Math.addExact(counters.examinedParts, parts.size());
        // Every role is pre-filled with an empty list, so later byRole.get calls never return
        // null.
        EnumMap<StructurePartRole, List<StructurePart>> byRole = new EnumMap<>(StructurePartRole.class);
        for (StructurePartRole role : StructurePartRole.values()) {
            byRole.put(role, new ArrayList<>());
        }
        for (StructurePart part : parts) {
            // Every part must share the manifest's dimension, and bridge manifests may only hold
            // bridge roles while tunnel manifests may only hold non-bridge roles.
            if (!(manifest.dimension().equals(part.position().dimension())
                    && manifest.kind().isBridge() == part.role().isBridgeRole())) {
                throw invalid(StructureRouteGeometryFailure.INVALID_STRUCTURE_PART,
                        manifest.routeId() + ": " + part.partId());
            }
            byRole.get(part.role()).add(part);
        }
        StructurePartRole primaryRole = manifest.kind().isBridge()
                ? StructurePartRole.BRIDGE_DECK : StructurePartRole.TUNNEL_BORE;
        Map<Integer, StructurePart> primary = uniqueStations(
                byRole.get(primaryRole), manifest.routeId(), primaryRole);
        // At least two primary stations are required, because the alignment direction is read from
        // stations 0 and 1.
        if (primary.size() < 2 || primary.size() > 8_192) {
            throw invalid(StructureRouteGeometryFailure.STATION_RANGE_MISMATCH,
                    manifest.routeId() + ": alignment count");
        }
        int maxStation = primary.keySet().stream().mapToInt(Integer::intValue).max().orElseThrow();
        final int stationCount;
        try {
            stationCount = Math.addExact(maxStation, 1);
        } catch (ArithmeticException overflow) {
            throw invalid(StructureRouteGeometryFailure.STATION_RANGE_MISMATCH,
                    manifest.routeId() + ": station overflow");
        }
        // The station count must equal the number of distinct primary stations, and stations 0 and
        // the maximum must both be present. Stations {0, 1, 3} give a count of 4 against a size of
        // 3 and are rejected.
        if (stationCount != primary.size()
                || !primary.containsKey(0) || !primary.containsKey(maxStation)) {
            throw invalid(StructureRouteGeometryFailure.STATION_RANGE_MISMATCH,
                    manifest.routeId() + ": noncontiguous alignment");
        }
        // No part of any role may lie beyond the primary alignment.
        for (StructurePart part : parts) {
            if (part.station() >= stationCount) {
                throw invalid(StructureRouteGeometryFailure.INVALID_STRUCTURE_PART,
                        manifest.routeId() + ": station outside alignment");
            }
        }
        // Bridge decks may vary in height only when graded materialization is available; otherwise
        // bridge decks are held level like tunnels.
        Span span = validateManifestAlignment(manifest.routeId(), primary, stationCount,
                manifest.kind().isBridge() && plannedGradedMaterializationAvailable,
                manifest.kind() == StructureKind.TUNNEL);
        boolean bridge = manifest.kind().isBridge();
        BridgeMetrics bridgeMetrics = null;
        if (bridge) {
            bridgeMetrics = validateBridgeSupports(manifest.routeId(), stationCount, byRole, primary);
        } else {
            // Tunnels carry a tighter 4096-station cap than the 8192 allowed for bridges.
            if (stationCount > 4_096) {
                throw invalid(StructureRouteGeometryFailure.BUDGET_EXCEEDED,
                        manifest.routeId() + ": tunnel station limit");
            }
            validateTunnelParts(manifest.routeId(), stationCount, span, byRole, primary);
        }
        // Bridges record their measured metrics and tunnels record -1, matching the -1 that the
        // expected geometry uses when it has no bridge evidence. Bore positions are kept in
        // station order only for tunnels.
        return new ManifestGeometry(manifest, manifest.kind(), manifest.dimension(),
                span.start, span.end, stationCount,
                bridgeMetrics == null ? -1 : bridgeMetrics.longestUnsupportedSpan,
                bridgeMetrics == null ? -1 : bridgeMetrics.bearingHeightDifference,
                manifest.kind() == StructureKind.TUNNEL ? IntStream.range(0, stationCount)
                        .mapToObj(index -> primary.get(index).position()).toList() : null);
    }

    /**
     * Takes the direction from the unit horizontal step between stations 0 and 1. Tunnels with at
     * least three stations are checked as a centerline; every other alignment must lie on a
     * straight line from station 0. Stations must be level unless graded bridges are allowed.
     */
    private static Span validateManifestAlignment(String routeId,
                                                  Map<Integer, StructurePart> primary,
                                                  int stationCount,
                                                  boolean bridge, boolean tunnel) {
        RoadPosition first = primary.get(0).position();
        RoadPosition second = primary.get(1).position();
        long dx = (long) second.x() - first.x();
        long dz = (long) second.z() - first.z();
        if ((!bridge && second.y() != first.y()) || Math.abs(dx) + Math.abs(dz) != 1L) {
            throw invalid(StructureRouteGeometryFailure.UNSUPPORTED_ROUTE_GEOMETRY,
                    routeId + ": manifest alignment is not flat and axis-parallel");
        }
        Direction direction = new Direction(Long.compare(dx, 0L), Long.compare(dz, 0L));
        // Tunnel centers only need to form a valid centerline with parameter 6, which lets boxed
        // tunnels bend. The span then runs from the first center to the last.
        if (tunnel && stationCount >= 3) {
            ArrayList<RoadPosition> centers = new ArrayList<>(stationCount);
            for (int station = 0; station < stationCount; station++) {
                StructurePart part = primary.get(station);
                if (part == null) {
                    throw invalid(StructureRouteGeometryFailure.STATION_RANGE_MISMATCH,
                            routeId + ": station " + station);
                }
                centers.add(part.position());
            }
            try {
                TunnelCenterline.fromCenters(centers, 6);
            } catch (IllegalArgumentException | ArithmeticException invalidTunnel) {
                throw invalid(StructureRouteGeometryFailure.UNSUPPORTED_ROUTE_GEOMETRY,
                        routeId + ": invalid flat tunnel centerline");
            }
            return new Span(first, centers.getLast(), stationCount, direction);
        }
        // With station 0 at (10, 64, 5) and direction (0, 1), station 3 must be at x 10 and z 8,
        // at height 64 unless the bridge is graded.
        for (int station = 0; station < stationCount; station++) {
            StructurePart part = primary.get(station);
            if (part == null) {
                throw invalid(StructureRouteGeometryFailure.STATION_RANGE_MISMATCH,
                        routeId + ": station " + station);
            }
            RoadPosition expected;
            try {
                expected = new RoadPosition(first.dimension(),
                        Math.toIntExact(first.x() + (long) direction.dx * station),
                        // Graded bridges take each station's height from the manifest; the
                        // adjacent-step check below bounds it.
                        bridge ? part.position().y() : first.y(),
                        Math.toIntExact(first.z() + (long) direction.dz * station));
            } catch (ArithmeticException | IllegalArgumentException overflow) {
                throw invalid(StructureRouteGeometryFailure.UNSUPPORTED_ROUTE_GEOMETRY,
                        routeId + ": manifest coordinate overflow");
            }
            if (!part.position().equals(expected)) {
                throw invalid(StructureRouteGeometryFailure.ALIGNMENT_POSITION_MISMATCH,
                        routeId + ": station " + station);
            }
            // A graded deck may change by at most one block between stations, the same limit the
            // profile check enforces in half blocks.
            if (bridge && station > 0 && Math.abs((long) part.position().y()
                    - primary.get(station - 1).position().y()) > 1L) {
                throw invalid(StructureRouteGeometryFailure.UNSUPPORTED_ROUTE_GEOMETRY,
                        routeId + ": bridge exceeds adjacent body-height limit");
            }
        }
        return new Span(first, primary.get(stationCount - 1).position(), stationCount, direction);
    }

    /**
     * Requires exactly two abutments, at station 0 and the last station. Pier parts are grouped by
     * group id into complete, vertically stacked piers at interior stations, and no gap between
     * consecutive supports may exceed 64. It returns the longest gap and the height difference
     * between the abutments for the geometry key.
     */
    private static BridgeMetrics validateBridgeSupports(
            String routeId, int stationCount,
            EnumMap<StructurePartRole, List<StructurePart>> byRole,
            Map<Integer, StructurePart> primary) {
        List<StructurePart> abutments = byRole.get(StructurePartRole.BRIDGE_ABUTMENT).stream()
                .sorted(Comparator.comparingInt(StructurePart::station)).toList();
        int lastStation = stationCount - 1;
        // Each abutment must sit directly under its end deck part, between 0 and 4 blocks below
        // it, and must be marked safety-verified.
        if (abutments.size() != 2 || abutments.get(0).station() != 0
                || abutments.get(1).station() != lastStation
                || !validSupportPosition(abutments.get(0), primary.get(0))
                || !validSupportPosition(abutments.get(1), primary.get(lastStation))
                || !abutments.get(0).safetyVerified() || !abutments.get(1).safetyVerified()) {
            throw invalid(StructureRouteGeometryFailure.INVALID_BRIDGE_SUPPORT,
                    routeId + ": endpoint abutments");
        }
        Map<String, EnumMap<StructurePartRole, StructurePart>> piers = new TreeMap<>();
        for (StructurePartRole role : List.of(StructurePartRole.BRIDGE_PIER_FOUNDATION,
                StructurePartRole.BRIDGE_PIER_SHAFT, StructurePartRole.BRIDGE_PIER_CAP)) {
            for (StructurePart part : byRole.get(role)) {
                EnumMap<StructurePartRole, StructurePart> group = piers.computeIfAbsent(
                        part.groupId(), ignored -> new EnumMap<>(StructurePartRole.class));
                // A group may hold each pier role only once; a second foundation, shaft or cap
                // with the same group id is refused.
                if (group.putIfAbsent(role, part) != null) {
                    throw invalid(StructureRouteGeometryFailure.INVALID_BRIDGE_SUPPORT,
                            routeId + ": duplicate pier role");
                }
            }
        }
        if (piers.size() > 512) {
            throw invalid(StructureRouteGeometryFailure.BUDGET_EXCEEDED, routeId + ": pier limit");
        }
        // lastStation is at least 1 because a manifest needs two primary stations, so Set.of
        // always receives two distinct values here.
        TreeSet<Integer> supportStations = new TreeSet<>(Set.of(0, lastStation));
        for (var entry : piers.entrySet()) {
            EnumMap<StructurePartRole, StructurePart> group = entry.getValue();
            if (group.size() != 3) {
                throw invalid(StructureRouteGeometryFailure.INVALID_BRIDGE_SUPPORT,
                        routeId + ": incomplete pier " + entry.getKey());
            }
            StructurePart foundation = group.get(StructurePartRole.BRIDGE_PIER_FOUNDATION);
            StructurePart shaft = group.get(StructurePartRole.BRIDGE_PIER_SHAFT);
            StructurePart cap = group.get(StructurePartRole.BRIDGE_PIER_CAP);
            StructurePart deck = primary.get(foundation.station());
            // A pier must sit strictly between the abutments and share the deck's x and z, with
            // foundation, shaft, cap and deck each one block apart. A deck at height 70 needs a
            // cap at 69, a shaft at 68 and a foundation at 67.
            if (deck == null || foundation.station() <= 0 || foundation.station() >= lastStation
                    || foundation.station() != shaft.station()
                    || shaft.station() != cap.station()
                    || !sameHorizontal(foundation.position(), deck.position())
                    || !sameHorizontal(shaft.position(), deck.position())
                    || !sameHorizontal(cap.position(), deck.position())
                    || foundation.position().y() + 1L != shaft.position().y()
                    || shaft.position().y() + 1L != cap.position().y()
                    || cap.position().y() + 1L != deck.position().y()
                    || !foundation.safetyVerified() || !shaft.safetyVerified()
                    || !cap.safetyVerified()) {
                throw invalid(StructureRouteGeometryFailure.INVALID_BRIDGE_SUPPORT,
                        routeId + ": pier " + entry.getKey());
            }
            // Two piers at the same station are refused; abutment stations cannot collide, because
            // piers are strictly interior.
            if (!supportStations.add(foundation.station())) {
                throw invalid(StructureRouteGeometryFailure.INVALID_BRIDGE_SUPPORT,
                        routeId + ": duplicate pier station " + foundation.station());
            }
        }
        int longest = 0;
        Integer previous = null;
        // The set is ordered, so the gaps are measured between neighbouring supports. With 100
        // stations and one pier at 50, the gaps are 50 and 49, and the longest is 50.
        for (int support : supportStations) {
            if (previous != null) {
                int span = support - previous;
                if (span > 64) {
                    throw invalid(StructureRouteGeometryFailure.INVALID_BRIDGE_SUPPORT,
                            routeId + ": unsupported span " + previous + ".." + support);
                }
                longest = Math.max(longest, span);
            }
            previous = support;
        }
        int bearingDifference = Math.toIntExact(Math.abs(
                (long) abutments.get(1).position().y() - abutments.get(0).position().y()));
        return new BridgeMetrics(longest, bearingDifference);
    }

    /**
     * Each tunnel station needs exactly one floor, one lining and one light part, sharing the
     * bore's x and z and placed at fixed heights relative to the bore. Exactly two safety-verified
     * portals must sit on the alignment's first and last positions.
     */
    private static void validateTunnelParts(
            String routeId, int stationCount, Span route,
            EnumMap<StructurePartRole, List<StructurePart>> byRole,
            Map<Integer, StructurePart> primary) {
        for (StructurePartRole role : List.of(StructurePartRole.TUNNEL_FLOOR,
                StructurePartRole.TUNNEL_LINING, StructurePartRole.TUNNEL_LIGHT)) {
            // Offsets are relative to the bore height. A bore at 40 needs a floor at 39, a lining
            // at 41 and a light at 42.
            int expectedY = switch (role) {
                case TUNNEL_FLOOR -> -1;
                case TUNNEL_LINING -> 1;
                case TUNNEL_LIGHT -> 2;
                default -> throw new AssertionError("unexpected tunnel companion role");
            };
            Map<Integer, StructurePart> stations = uniqueStations(byRole.get(role), routeId, role);
            // Together with the uniqueness check, a size equal to the station count plus a
            // non-null part at every station means each station has exactly one companion of this
            // role.
            if (stations.size() != stationCount) {
                throw invalid(StructureRouteGeometryFailure.INVALID_STRUCTURE_PART,
                        routeId + ": " + role.name());
            }
            for (int station = 0; station < stationCount; station++) {
                StructurePart part = stations.get(station);
                StructurePart bore = primary.get(station);
                if (part == null || !sameHorizontal(part.position(), bore.position())
                        || (long) bore.position().y() + expectedY != part.position().y()) {
                    throw invalid(StructureRouteGeometryFailure.INVALID_STRUCTURE_PART,
                            routeId + ": " + role.name() + "@" + station);
                }
            }
        }
        List<StructurePart> portals = byRole.get(StructurePartRole.TUNNEL_PORTAL).stream()
                .sorted(Comparator.comparingInt(StructurePart::station)).toList();
        if (portals.size() != 2 || portals.get(0).station() != 0
                || portals.get(1).station() != stationCount - 1
                || !portals.get(0).position().equals(route.start)
                || !portals.get(1).position().equals(route.end)
                || !portals.get(0).safetyVerified() || !portals.get(1).safetyVerified()) {
            throw invalid(StructureRouteGeometryFailure.INVALID_TUNNEL_PORTAL,
                    routeId + ": exact endpoint portals");
        }
    }

    /**
     * Groups expected runs and manifest geometries by their full geometry key and pairs a key only
     * when each side holds exactly one entry. Entries left over on either side are reported as
     * missing, orphaned, or a diagnosed mismatch between the first leftovers in canonical order.
     */
    private static List<GeometryMatch> matchGeometries(String routeId,
                                                       List<StructuralGeometry> expectedRuns,
                                                       List<ManifestGeometry> actualManifests) {
        TreeMap<GeometryKey, List<StructuralGeometry>> expectedByKey = new TreeMap<>(GeometryKey.CANONICAL_ORDER);
        for (StructuralGeometry expected : expectedRuns) {
            expectedByKey.computeIfAbsent(GeometryKey.of(expected), ignored -> new ArrayList<>()).add(expected);
        }
        TreeMap<GeometryKey, List<ManifestGeometry>> actualByKey = new TreeMap<>(GeometryKey.CANONICAL_ORDER);
        for (ManifestGeometry actual : actualManifests) {
            actualByKey.computeIfAbsent(GeometryKey.of(actual), ignored -> new ArrayList<>()).add(actual);
        }
        TreeSet<GeometryKey> keys = new TreeSet<>(GeometryKey.CANONICAL_ORDER);
        keys.addAll(expectedByKey.keySet());
        keys.addAll(actualByKey.keySet());
        List<GeometryMatch> matches = new ArrayList<>();
        List<StructuralGeometry> unmatchedExpected = new ArrayList<>();
        List<ManifestGeometry> unmatchedActual = new ArrayList<>();
        for (GeometryKey key : keys) {
            List<StructuralGeometry> expected = expectedByKey.getOrDefault(key, List.of());
            List<ManifestGeometry> actual = actualByKey.getOrDefault(key, List.of());
            // Two identical runs, or two identical manifests, cannot be paired to one counterpart
            // without guessing, so any duplicate on a key that both sides share is ambiguous.
            if (!expected.isEmpty() && !actual.isEmpty()
                    && (expected.size() != 1 || actual.size() != 1)) {
                throw invalid(StructureRouteGeometryFailure.AMBIGUOUS_STRUCTURE_GEOMETRY,
                        routeId + ": non-unique exact geometry match");
            }
            if (expected.size() == 1 && actual.size() == 1) {
                matches.add(new GeometryMatch(expected.getFirst(), actual.getFirst()));
            } else {
                unmatchedExpected.addAll(expected);
                unmatchedActual.addAll(actual);
            }
        }
        // Leftovers on both sides mean some geometry nearly matched. Unequal counts are reported
        // as missing or orphaned; equal counts compare the first of each to name the differing
        // field. With two runs and two manifests where one manifest's end is off by a block, one
        // key pairs and the other pair is reported as an alignment mismatch.
        if (!unmatchedExpected.isEmpty() && !unmatchedActual.isEmpty()) {
            unmatchedExpected.sort(StructuralGeometry.CANONICAL_ORDER);
            unmatchedActual.sort(ManifestGeometry.CANONICAL_ORDER);
            if (unmatchedExpected.size() > unmatchedActual.size()) {
                throw invalid(StructureRouteGeometryFailure.MISSING_STRUCTURE_MANIFEST,
                        routeId + ": unmatched crossing run");
            }
            if (unmatchedActual.size() > unmatchedExpected.size()) {
                throw invalid(StructureRouteGeometryFailure.ORPHAN_STRUCTURE_MANIFEST,
                        routeId + ": unmatched manifest");
            }
            throw mismatch(routeId, unmatchedExpected.getFirst(), unmatchedActual.getFirst());
        } else if (!unmatchedExpected.isEmpty()) {
            throw invalid(StructureRouteGeometryFailure.MISSING_STRUCTURE_MANIFEST,
                    routeId + ": unmatched crossing run");
        } else if (!unmatchedActual.isEmpty()) {
            throw invalid(StructureRouteGeometryFailure.ORPHAN_STRUCTURE_MANIFEST,
                    routeId + ": unmatched manifest");
        }
        // Matches are sorted by segment ordinals so that bindings are created in route order.
        matches.sort(GeometryMatch.CANONICAL_ORDER);
        return List.copyOf(matches);
    }

    /**
     * Names the first differing field in a fixed order: kind, station count, then endpoints. If
     * all of these agree, the remaining key fields are the dimension and bridge metrics, which are
     * reported as a bridge evidence or support mismatch.
     */
    private static GeometryValidation mismatch(String routeId, StructuralGeometry expected,
                                               ManifestGeometry actual) {
        if (expected.kind != actual.kind) {
            return invalid(StructureRouteGeometryFailure.STRUCTURE_KIND_MISMATCH,
                    routeId + ": unmatched structure kind");
        }
        if (expected.stationCount != actual.stationCount) {
            return invalid(StructureRouteGeometryFailure.STATION_RANGE_MISMATCH,
                    routeId + ": unmatched station range");
        }
        if (!expected.start.equals(actual.start) || !expected.end.equals(actual.end)) {
            return invalid(StructureRouteGeometryFailure.ALIGNMENT_POSITION_MISMATCH,
                    routeId + ": unmatched alignment endpoints");
        }
        return invalid(StructureRouteGeometryFailure.INVALID_BRIDGE_SUPPORT,
                routeId + ": bridge evidence/support mismatch");
    }

    /**
     * Indexes one role's parts by station and refuses two parts of that role at the same station.
     */
    private static Map<Integer, StructurePart> uniqueStations(
            List<StructurePart> parts, String routeId, StructurePartRole role) {
        Map<Integer, StructurePart> result = new HashMap<>();
        for (StructurePart part : parts) {
            if (result.putIfAbsent(part.station(), part) != null) {
                throw invalid(StructureRouteGeometryFailure.INVALID_STRUCTURE_PART,
                        routeId + ": duplicate " + role.name() + " station");
            }
        }
        return result;
    }

    /**
     * The support must share the deck's x and z and lie between 0 and 4 blocks below it. A deck at
     * 70 accepts supports from 66 to 70.
     */
    private static boolean validSupportPosition(StructurePart support, StructurePart deck) {
        long difference = (long) deck.position().y() - support.position().y();
        return sameHorizontal(support.position(), deck.position())
                && difference >= 0 && difference <= 4;
    }

    private static boolean sameHorizontal(RoadPosition left, RoadPosition right) {
        return left.x() == right.x() && left.z() == right.z();
    }

    /**
     * Commits to the number of routes and each route's content hash, in the sorted order bind has
     * already established.
     */
    private static String routeSetRoot(List<EngineeredRoute> routes,
                                       Map<EngineeredRoute, String> routeHashes) {
        CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:structure-binding-route-set:v1")
                .put(routes.size());
        routes.forEach(route -> hash.put(routeHashes.get(route)));
        return hash.finish();
    }

    private static String routeSha256(EngineeredRoute route) {
        return new CanonicalSha256("dtc-road-network:engineered-route-binding:v1")
                .put(route.canonicalToken()).finish();
    }

    /**
     * The leading 1L is a fixed field in the hash input. Bindings are re-sorted here so that
     * reject, which passes whatever partial list exists, still gets a root that does not depend on
     * order.
     */
    private static String bindingRoot(long revision, String routeSetRoot,
                                      String manifestSetRoot,
                                      List<StructureRouteGeometryBinding> bindings) {
        CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:structure-route-geometry-set:v2")
                .put(1L).put(revision).put(routeSetRoot).put(manifestSetRoot).put(bindings.size());
        bindings.stream().sorted(StructureRouteGeometryBinding.CANONICAL_ORDER)
                .forEach(binding -> hash.put(binding.canonicalSha256()));
        return hash.finish();
    }

    /**
     * Stands in for a set root when inputs were refused before being read, committing only to the
     * domain label and the declared count.
     */
    private static String unreadSetRoot(String domain, int count) {
        return new CanonicalSha256("dtc-road-network:unread-structure-binding-input:v1")
                .put(domain).put(count).finish();
    }

    /**
     * Every rejection carries a receipt built from the current counters and a binding root over
     * any bindings made so far, so callers see how far validation got.
     */
    private static StructureRouteGeometryResult.Rejected reject(
            StructureRouteGeometryFailure failure, String reason, long routeRevision,
            Counters counters, List<StructureRouteGeometryBinding> bindings) {
        String root = bindingRoot(routeRevision, counters.routeSetRoot,
                counters.manifestSetRoot, bindings);
        return new StructureRouteGeometryResult.Rejected(failure, reason,
                receipt(routeRevision, counters, failure, root));
    }

    private static StructureRouteGeometryReceipt receipt(
            long routeRevision, Counters counters, StructureRouteGeometryFailure failure,
            String bindingRoot) {
        return StructureRouteGeometryReceipt.create(routeRevision, counters.submittedRoutes,
                counters.submittedManifests, counters.examinedRoutes, counters.examinedSegments,
                counters.examinedManifests, counters.examinedParts, counters.boundManifests,
                counters.alignmentStations, failure, counters.routeSetRoot,
                counters.manifestSetRoot, bindingRoot);
    }

    /**
     * Returns the exception rather than throwing it, so call sites write throw invalid(...) and
     * orElseThrow can use it as a supplier.
     */
    private static GeometryValidation invalid(StructureRouteGeometryFailure failure, String detail) {
        return new GeometryValidation(failure, detail);
    }

    /**
     * Clamps to the range 0 to one above the hard route cap, so any count past the cap reads as
     * exactly 262145.
     */
    private static int saturatedRouteCount(int value) { return Math.max(0, Math.min(value, 262_145)); }

    /**
     * Same clamp for manifests, so any count past the cap reads as 16385.
     */
    private static int saturatedManifestCount(int value) { return Math.max(0, Math.min(value, 16_385)); }

    /**
     * Mutable state shared by one bind call and its helpers. It records the submitted and examined
     * counts and the current set roots for the receipt, and the copy helpers use it to hand back
     * an early rejection.
     */
    private static final class Counters {
        private final int submittedRoutes;
        private final int submittedManifests;
        private int examinedRoutes;
        private int examinedSegments;
        private int examinedManifests;
        private int examinedParts;
        private int boundManifests;
        private int alignmentStations;
        /**
         * Placeholder roots ensure that a receipt built before any input is read still has both
         * roots.
         */
        private String routeSetRoot = unreadSetRoot("routes", 0);
        private String manifestSetRoot = unreadSetRoot("manifests", 0);
        /**
         * Set only by copyRoutes and copyManifests just before they return null.
         */
        private StructureRouteGeometryResult earlyResult;

        private Counters(int submittedRoutes, int submittedManifests) {
            this.submittedRoutes = submittedRoutes;
            this.submittedManifests = submittedManifests;
        }
    }

    /**
     * Carries a failure code through the validation helpers; bind catches it and turns its code
     * and message into a Rejected result.
     */
    private static final class GeometryValidation extends RuntimeException {
        private final StructureRouteGeometryFailure failure;

        private GeometryValidation(StructureRouteGeometryFailure failure, String detail) {
            super(detail);
            this.failure = failure;
        }
    }

    /**
     * Holds the sign of each horizontal step, each being -1, 0 or 1; validated alignments have
     * exactly one non-zero component.
     */
    private record Direction(int dx, int dz) {
    }

    /**
     * stationCount includes both endpoints, so a span of length n blocks has n + 1 stations.
     */
    private record Span(RoadPosition start, RoadPosition end, int stationCount,
                        Direction direction) {
    }

    /**
     * Geometry expected from a route. Bridge runs set bridgeEvidence, tunnel runs set
     * tunnelEvidence, and construction ends set neither.
     */
    private record StructuralGeometry(StructureKind kind, String dimension, RoadPosition start,
                                      RoadPosition end, int stationCount,
                                      int firstSegmentOrdinal, int lastSegmentOrdinal,
                                      List<RouteSegment> segments, BridgeEvidence bridgeEvidence,
                                      TunnelEvidence tunnelEvidence) {
        /**
         * Orders by segment ordinals first, then by geometry key to settle ties, which makes the
         * diagnosed leftover and the binding order deterministic.
         */
        private static final Comparator<StructuralGeometry> CANONICAL_ORDER =
                Comparator.comparingInt(StructuralGeometry::firstSegmentOrdinal)
                        .thenComparingInt(StructuralGeometry::lastSegmentOrdinal)
                        .thenComparing(geometry -> GeometryKey.of(geometry), GeometryKey.CANONICAL_ORDER);
    }

    /**
     * Geometry rebuilt from a manifest's parts. The bridge metrics are -1 when the manifest is not
     * a bridge, and tunnelCenters is non-null only for TUNNEL manifests.
     */
    private record ManifestGeometry(StructureManifest manifest, StructureKind kind, String dimension,
                                    RoadPosition start, RoadPosition end, int stationCount,
                                    int longestUnsupportedSpan, int bearingHeightDifference,
                                    List<RoadPosition> tunnelCenters) {
        /**
         * The root hash breaks ties between manifests with identical keys, so the first leftover
         * is always the same one.
         */
        private static final Comparator<ManifestGeometry> CANONICAL_ORDER =
                Comparator.comparing((ManifestGeometry geometry) -> GeometryKey.of(geometry),
                                GeometryKey.CANONICAL_ORDER)
                        .thenComparing(geometry -> geometry.manifest.rootSha256());
    }

    /**
     * Exact-match key shared by both sides. Any difference in kind, dimension, endpoints, station
     * count or bridge metrics prevents a pairing.
     */
    private record GeometryKey(StructureKind kind, String dimension, RoadPosition start, RoadPosition end, int stationCount,
                               int longestUnsupportedSpan, int bearingHeightDifference) {
        /**
         * Kind is compared by name, so the order does not depend on the enum's declaration order.
         */
        private static final Comparator<GeometryKey> CANONICAL_ORDER =
                Comparator.comparing((GeometryKey key) -> key.kind.name())
                        .thenComparing(GeometryKey::dimension)
                        .thenComparing(GeometryKey::start, RoadPosition.CANONICAL_ORDER)
                        .thenComparing(GeometryKey::end, RoadPosition.CANONICAL_ORDER)
                        .thenComparingInt(GeometryKey::stationCount)
                        .thenComparingInt(GeometryKey::longestUnsupportedSpan)
                        .thenComparingInt(GeometryKey::bearingHeightDifference);

        /**
         * The bridge metrics come from the evidence's declared values, which must equal the
         * measured ones on the manifest side for the keys to meet.
         */
        private static GeometryKey of(StructuralGeometry geometry) {
            return new GeometryKey(geometry.kind, geometry.dimension, geometry.start, geometry.end,
                    geometry.stationCount,
                    geometry.bridgeEvidence == null ? -1
                            : geometry.bridgeEvidence.longestUnsupportedSpanBlocks(),
                    geometry.bridgeEvidence == null ? -1
                            : geometry.bridgeEvidence.bearingHeightDifferenceBlocks());
        }

        /**
         * The metrics are those measured by validateBridgeSupports, or -1 for tunnels and
         * construction ends.
         */
        private static GeometryKey of(ManifestGeometry geometry) {
            return new GeometryKey(geometry.kind, geometry.dimension, geometry.start, geometry.end,
                    geometry.stationCount, geometry.longestUnsupportedSpan,
                    geometry.bearingHeightDifference);
        }
    }

    /**
     * Pairs one expected run with the manifest geometry it matched exactly.
     */
    private record GeometryMatch(StructuralGeometry expected, ManifestGeometry actual) {
        /**
         * The route-side order decides binding order, and the manifest root hash breaks any
         * remaining ties.
         */
        private static final Comparator<GeometryMatch> CANONICAL_ORDER =
                Comparator.comparing(GeometryMatch::expected, StructuralGeometry.CANONICAL_ORDER)
                        .thenComparing(match -> match.actual.manifest.rootSha256());
    }

    /**
     * The longest gap between adjacent supports and the absolute height difference between the two
     * abutments, both in blocks.
     */
    private record BridgeMetrics(int longestUnsupportedSpan, int bearingHeightDifference) {
    }

}
