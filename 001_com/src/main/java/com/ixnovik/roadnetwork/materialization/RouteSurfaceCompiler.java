/*
 * Turns an engineered road network, its verified alignment and a height profile into per-chunk
 * block claims, or rejects the whole compilation with one failure code and a receipt of counters.
 * The main compile overload first checks that the alignment and profile are bound to the network's
 * roots, then walks the routes in canonical order. For each station it builds cross-sections and,
 * at corners, a square turn envelope, and each column becomes surface, subgrade and headroom
 * claims. Every claim passes through one merge step that keeps a sorted cell map, and the chunk
 * set and receipt counters and budgets are shared along the way. After all routes succeed, the map
 * is grouped by chunk and issued as a plan.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.alignment.VerifiedRouteAlignment;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.v4.V4RoadSurfacePalette;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.RouteSegment;
import com.ixnovik.roadnetwork.model.SegmentType;
import com.ixnovik.roadnetwork.planning.BridgeRunEvidence;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
import com.ixnovik.roadnetwork.planning.EngineeringCandidate;
import com.ixnovik.roadnetwork.planning.EngineeringCrossingRun;
import com.ixnovik.roadnetwork.planning.TunnelRunEvidence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Compiles a verified route alignment and height profile into final immutable block claims.
 *
 * <p>Any failing route rejects the whole compilation. Equal writes to a cell are shared route support; a phase or
 * variant mismatch, or an incompatible material, rejects compilation.
 */
public final class RouteSurfaceCompiler {
    /**
     * One shared proof instance is handed to CompiledRouteSurfacePlan.issue on every successful
     * compilation.
     */
    private static final SurfaceIssueProof SURFACE_ISSUE_PROOF = new SurfaceIssueProof();

    /**
     * The constructor is private, so only this class can create an instance of this proof type.
     */
    static final class SurfaceIssueProof implements CompiledRouteSurfacePlan.IssueProof {
        private SurfaceIssueProof() {
        }
    }

    /**
     * Uses the default geometry policy and limits, and derives the height profile from the network
     * and alignment.
     */
    public RouteSurfaceCompilationResult compile(
            EngineeredRoadNetwork engineering,
            VerifiedRouteAlignment alignment) {
        return compile(
                engineering,
                alignment,
                RouteSurfaceGeometryPolicy.defaults(),
                RouteSurfaceCompilationLimits.defaults());
    }

    /**
     * Builds the height profile itself before delegating. A profile INPUT_ROOT_MISMATCH keeps that
     * code, and every other profile failure becomes HEIGHT_PROFILE_REJECTED. The detail is the
     * profile failure name plus its detail, and the receipt holds only the submitted route count.
     * policy and limits are null-checked only in the delegated overload, after the profile has
     * been built.
     */
    public RouteSurfaceCompilationResult compile(
            EngineeredRoadNetwork engineering,
            VerifiedRouteAlignment alignment,
            RouteSurfaceGeometryPolicy policy,
            RouteSurfaceCompilationLimits limits) {
        Objects.requireNonNull(engineering, "engineering");
        Objects.requireNonNull(alignment, "alignment");
        RouteSurfaceHeightProfileResult profileResult =
                new RouteSurfaceHeightProfileCompiler().compile(engineering, alignment);
        if (!profileResult.accepted()) {
            MutableReceipt receipt = new MutableReceipt(engineering.routes().size());
            RouteSurfaceCompilationFailure failure = profileResult.failure()
                    == RouteSurfaceHeightProfileFailure.INPUT_ROOT_MISMATCH
                            ? RouteSurfaceCompilationFailure.INPUT_ROOT_MISMATCH
                            : RouteSurfaceCompilationFailure.HEIGHT_PROFILE_REJECTED;
            return reject(
                    failure,
                    profileResult.failure().name() + ':' + profileResult.detail(),
                    receipt);
        }
        return compile(
                engineering,
                alignment,
                profileResult.profile().orElseThrow(),
                policy,
                limits);
    }

    /**
     * Takes a height profile the caller already has and applies the default policy and limits.
     */
    public RouteSurfaceCompilationResult compile(
            EngineeredRoadNetwork engineering,
            VerifiedRouteAlignment alignment,
            VerifiedRouteSurfaceHeightProfile heightProfile) {
        return compile(
                engineering,
                alignment,
                heightProfile,
                RouteSurfaceGeometryPolicy.defaults(),
                RouteSurfaceCompilationLimits.defaults());
    }

    /**
     * Runs the checks in a fixed order: alignment binding, profile binding, then the route and
     * station budgets. Only after all of them pass are any claims made, so a rejection at this
     * stage leaves every counter except routesSubmitted at zero.
     */
    public RouteSurfaceCompilationResult compile(
            EngineeredRoadNetwork engineering,
            VerifiedRouteAlignment alignment,
            VerifiedRouteSurfaceHeightProfile heightProfile,
            RouteSurfaceGeometryPolicy policy,
            RouteSurfaceCompilationLimits limits) {
        Objects.requireNonNull(engineering, "engineering");
        Objects.requireNonNull(alignment, "alignment");
        Objects.requireNonNull(heightProfile, "heightProfile");
        Objects.requireNonNull(policy, "policy");
        Objects.requireNonNull(limits, "limits");

        // The receipt is created before the checks so that every rejection, even an early one,
        // reports how many routes were submitted.
        MutableReceipt receipt = new MutableReceipt(engineering.routes().size());
        String graphRoot = engineering.graph().deterministicDigest();
        // The alignment must carry the same graph digest, the same engineering root and the same
        // route count as the network. Otherwise its stations could describe a different network.
        if (!graphRoot.equals(alignment.graphRootSha256())
                || !engineering.engineeringRoot().equals(alignment.engineeringRootSha256())
                || alignment.routeCount() != engineering.routes().size()) {
            return reject(
                    RouteSurfaceCompilationFailure.INPUT_ROOT_MISMATCH,
                    "verified alignment is not bound to the engineered network",
                    receipt);
        }
        // The profile must match the graph, the engineering root and the alignment root, and its
        // route and station counts must agree. This is what makes it safe to look up heights by
        // route id and station index later.
        if (!graphRoot.equals(heightProfile.graphRootSha256())
                || !engineering.engineeringRoot().equals(heightProfile.engineeringRootSha256())
                || !alignment.rootSha256().equals(heightProfile.alignmentRootSha256())
                || heightProfile.routeCount() != engineering.routes().size()
                || heightProfile.stationCount() != alignment.stationCount()) {
            return reject(
                    RouteSurfaceCompilationFailure.HEIGHT_PROFILE_ROOT_MISMATCH,
                    "height profile is not bound to engineering and alignment",
                    receipt);
        }
        if (engineering.routes().size() > limits.maxRoutes()) {
            return reject(
                    RouteSurfaceCompilationFailure.ROUTE_BUDGET_EXCEEDED,
                    "engineered route count exceeds the configured bound",
                    receipt);
        }
        if (alignment.stationCount() > limits.maxStations()) {
            return reject(
                    RouteSurfaceCompilationFailure.STATION_BUDGET_EXCEEDED,
                    "verified station count exceeds the configured bound",
                    receipt);
        }

        // Sorting by CANONICAL_ORDER makes the first failing route, and so the reported failure
        // and detail, independent of the order in which the network stores its routes.
        List<EngineeredRoute> routes =
                engineering.routes().stream().sorted(EngineeredRoute.CANONICAL_ORDER).toList();
        // The TreeMap orders cells by dimension, x, y and z. Both the merge lookups and the final
        // claim order inside each chunk come from this ordering.
        TreeMap<Cell, MutableClaim> claims = new TreeMap<>();
        // Tracks the chunks touched so far so that claim can enforce maxChunks while routes are
        // still being compiled.
        TreeSet<ChunkAddress> chunks = new TreeSet<>();
        for (EngineeredRoute route : routes) {
            RouteSurfaceCompilationFailure failure = compileRoute(
                    route,
                    alignment,
                    heightProfile,
                    policy,
                    limits,
                    claims,
                    chunks,
                    receipt);
            // compileRoute has already stored the failure and detail through receipt.fail, so the
            // detail is read back from the receipt.
            if (failure != RouteSurfaceCompilationFailure.NONE) {
                return reject(failure, receipt.detail, receipt);
            }
            // This counter only advances after a route has compiled all of its stations.
            receipt.routesCompiled++;
        }

        // Groups the merged claims by chunk. Because the claims are visited in cell order, the
        // claims inside each chunk keep that order, and the chunks themselves are ordered by
        // dimension and then ChunkKey.
        TreeMap<ChunkAddress, MutableChunk> chunksWithClaims = new TreeMap<>();
        for (var entry : claims.entrySet()) {
            Cell cell = entry.getKey();
            MutableClaim claim = entry.getValue();
            ChunkAddress address = new ChunkAddress(
                    cell.dimension(),
                    ChunkKey.containing(cell.x(), cell.z()));
            MutableChunk chunk = chunksWithClaims.get(address);
            if (chunk == null) {
                // Checks the chunk budget again while grouping. The set built during claiming was
                // bounded the same way, so this repeats that bound on the final grouping.
                if (chunksWithClaims.size() >= limits.maxChunks()) {
                    return reject(
                            RouteSurfaceCompilationFailure.CHUNK_BUDGET_EXCEEDED,
                            "compiled route surface exceeds the configured chunk bound",
                            receipt);
                }
                chunk = new MutableChunk();
                chunksWithClaims.put(address, chunk);
            }
            // Per-chunk cap on compiled claims.
            if (chunk.claims.size() >= 262144) {
                return reject(
                        RouteSurfaceCompilationFailure.CHUNK_WRITE_BUDGET_EXCEEDED,
                        address.canonicalToken(),
                        receipt);
            }
            // Freezes a merged claim into an output claim. It carries the final phase and material
            // slot, the set of every route that wrote the cell, and whether any of those writes
            // was vehicle-capable.
            chunk.claims.add(new CompiledRouteSurfaceClaim(
                    new PreparedBlockWrite(
                            cell.x(),
                            cell.y(),
                            cell.z(),
                            claim.phase,
                            claim.materialSlot),
                    claim.routeIds,
                    claim.vehicleCapable));
        }
        List<CompiledRouteSurfaceChunk> compiledChunks = new ArrayList<>(chunksWithClaims.size());
        for (var entry : chunksWithClaims.entrySet()) {
            ChunkAddress address = entry.getKey();
            MutableChunk chunk = entry.getValue();
            compiledChunks.add(new CompiledRouteSurfaceChunk(
                    address.dimension(),
                    address.chunk(),
                    chunk.claims));
        }
        // chunksCompiled is filled in only here, so a rejected result always reports zero chunks.
        receipt.chunksCompiled = compiledChunks.size();
        RouteSurfaceCompilationReceipt frozenReceipt = receipt.freeze();
        CompiledRouteSurfacePlan plan = CompiledRouteSurfacePlan.issue(
                SURFACE_ISSUE_PROOF,
                graphRoot,
                engineering.engineeringRoot(),
                alignment.rootSha256(),
                heightProfile,
                policy,
                limits,
                frozenReceipt,
                compiledChunks);
        return new RouteSurfaceCompilationResult(
                Optional.of(plan),
                RouteSurfaceCompilationFailure.NONE,
                "",
                frozenReceipt);
    }

    /**
     * Compiles one route's stations into shared claims and returns NONE or the failure stored on
     * the receipt. It checks the alignment and candidate first, works out which segments belong to
     * structures, and then handles each station: it validates the ordinal and height, collects
     * axes, and writes cross-sections and an optional turn envelope.
     */
    private static RouteSurfaceCompilationFailure compileRoute(
            EngineeredRoute route,
            VerifiedRouteAlignment alignment,
            VerifiedRouteSurfaceHeightProfile heightProfile,
            RouteSurfaceGeometryPolicy policy,
            RouteSurfaceCompilationLimits limits,
            TreeMap<Cell, MutableClaim> claims,
            Set<ChunkAddress> chunks,
            MutableReceipt receipt) {
        List<VerifiedRouteAlignment.AlignedStation> stations = alignment.stationsForRoute(route.edgeId());
        if (stations.isEmpty()) {
            return receipt.fail(RouteSurfaceCompilationFailure.MISSING_ROUTE_ALIGNMENT, route.edgeId());
        }
        VerifiedRouteAlignment.AlignedStation first = stations.getFirst();
        // The station budget is cumulative across routes. If 90 of 100 allowed stations are
        // already used, a route with 11 stations is rejected before any of its stations are
        // examined.
        if (!route.edgeId().equals(first.routeId())
                || stations.size() > limits.maxStations() - receipt.stationsExamined) {
            return receipt.fail(RouteSurfaceCompilationFailure.ROUTE_ALIGNMENT_MISMATCH, route.edgeId());
        }
        // orElseThrow assumes every engineered route has a selected candidate, and a missing one
        // throws rather than producing a failure code. The route's segments and id must equal the
        // candidate's, because crossing-run ordinals index the candidate's segments.
        EngineeringCandidate selected = route.decision().selectedCandidate().orElseThrow();
        if (!route.segments().equals(selected.segments()) || !route.edgeId().equals(selected.routeId())) {
            return receipt.fail(
                    RouteSurfaceCompilationFailure.ROUTE_ALIGNMENT_MISMATCH,
                    route.edgeId() + ":candidate");
        }
        Ownership ownership = ownership(route, selected, policy, receipt);
        // ownership stores the failure on the receipt before returning null, so the caller only
        // has to hand it back.
        if (ownership == null) {
            return receipt.failure;
        }

        for (int index = 0; index < stations.size(); index++) {
            VerifiedRouteAlignment.AlignedStation station = stations.get(index);
            // Counted before validation, so a station that fails still shows up in
            // stationsExamined.
            receipt.stationsExamined++;
            // Stations must be numbered 0, 1, 2 and so on in list order, because the index is used
            // to look up the matching height station.
            if (station.ordinal() != index || !route.edgeId().equals(station.routeId())) {
                return receipt.fail(
                        RouteSurfaceCompilationFailure.ROUTE_ALIGNMENT_MISMATCH,
                        route.edgeId() + ':' + index);
            }
            Optional<VerifiedRouteSurfaceHeightProfile.HeightStation> profiledStation =
                    heightProfile.station(route.edgeId(), index);
            if (profiledStation.isEmpty()) {
                return receipt.fail(
                        RouteSurfaceCompilationFailure.MISSING_HEIGHT_STATION,
                        route.edgeId() + ':' + index);
            }
            VerifiedRouteSurfaceHeightProfile.HeightStation profiled = profiledStation.orElseThrow();
            // The height station must sit at the same position as the aligned station. Its
            // surfaceBlock supplies the y and the variant used for every column at this station.
            if (!profiled.alignmentPosition().equals(station.position())) {
                return receipt.fail(
                        RouteSurfaceCompilationFailure.HEIGHT_STATION_MISMATCH,
                        route.edgeId() + ':' + index);
            }
            EnumSet<Axis> axes = EnumSet.noneOf(Axis.class);
            boolean structural = false;
            // Every ordinal is range-checked, even after a structure-owned one is seen, so an
            // invalid ordinal later in the list still fails. Surface ordinals are also checked for
            // class and axis even when the station will end up skipped as structural.
            for (int segmentOrdinal : station.segmentOrdinals()) {
                if (segmentOrdinal < 0 || segmentOrdinal >= route.segments().size()) {
                    return receipt.fail(
                            RouteSurfaceCompilationFailure.INVALID_SEGMENT_ORDINAL,
                            route.edgeId() + ':' + segmentOrdinal);
                }
                // Structure-owned segments belong to bridge and tunnel interiors. The station
                // still finishes the ordinal loop and is then skipped as a whole, so no surface is
                // written where a structure meets a road at one station.
                if (ownership.structureOwned()[segmentOrdinal]) {
                    structural = true;
                    continue;
                }
                RouteSegment segment = route.segments().get(segmentOrdinal);
                if (!surfaceCompatible(segment.type(), route.effectiveRoadClass(),
                        ownership.tunnelSurfaceApproach()[segmentOrdinal])) {
                    return receipt.fail(
                            RouteSurfaceCompilationFailure.SEGMENT_CLASS_MISMATCH,
                            route.edgeId() + ':' + segmentOrdinal);
                }
                Axis axis = axis(segment);
                if (axis == null) {
                    return receipt.fail(
                            RouteSurfaceCompilationFailure.NON_AXIS_ALIGNED_SEGMENT,
                            route.edgeId() + ':' + segmentOrdinal);
                }
                axes.add(axis);
            }
            if (structural) {
                receipt.structuralStationsSkipped++;
                continue;
            }
            // A station with no structural ordinal and no axis has no segment ordinals, so there
            // is nothing to orient a cross-section on.
            if (axes.isEmpty()) {
                return receipt.fail(
                        RouteSurfaceCompilationFailure.ROUTE_ALIGNMENT_MISMATCH,
                        route.edgeId() + ':' + index + ":no-surface-axis");
            }
            // A station shared by an X segment and a Z segment gets two perpendicular
            // cross-sections. Their overlapping centre cells merge in claim.
            for (Axis axis : axes) {
                RouteSurfaceCompilationFailure failure = crossSection(
                        route.edgeId(),
                        route.effectiveRoadClass(),
                        profiled.surfaceBlock(),
                        surfaceVariant(profiled.surfaceBody()),
                        axis,
                        policy,
                        limits,
                        claims,
                        chunks,
                        receipt);
                if (failure != RouteSurfaceCompilationFailure.NONE) {
                    appendStationDiagnostic(receipt, route, station, profiled);
                    return failure;
                }
                receipt.crossSectionsCompiled++;
            }
            // A corner station gets a full square envelope only for classes with vehicle
            // footpaths, which fills the gaps between the two perpendicular cross-sections.
            if (axes.size() > 1 && policy.hasVehicleFootpaths(route.effectiveRoadClass())) {
                RouteSurfaceCompilationFailure failure = turnEnvelope(
                        route.edgeId(),
                        route.effectiveRoadClass(),
                        profiled.surfaceBlock(),
                        surfaceVariant(profiled.surfaceBody()),
                        policy,
                        limits,
                        claims,
                        chunks,
                        receipt);
                if (failure != RouteSurfaceCompilationFailure.NONE) {
                    appendStationDiagnostic(receipt, route, station, profiled);
                    return failure;
                }
            }
            receipt.surfaceStationsCompiled++;
        }
        return RouteSurfaceCompilationFailure.NONE;
    }

    /**
     * Appends station context to the detail that the failing call already stored. It lists at most
     * four of the station's segments, so the message stays bounded.
     */
    private static void appendStationDiagnostic(
            MutableReceipt receipt,
            EngineeredRoute route,
            VerifiedRouteAlignment.AlignedStation station,
            VerifiedRouteSurfaceHeightProfile.HeightStation profiled) {
        receipt.detail = receipt.detail
                + ";incoming_station=" + station.ordinal()
                + ";incoming_surface=" + profiled.surfaceBlock()
                + ";incoming_segments="
                + station.segmentOrdinals().stream()
                        .limit(4)
                        .map(ordinal -> ordinal + ":" + route.segments().get(ordinal))
                        .toList();
    }

    /**
     * Builds two arrays indexed by segment ordinal. structureOwned marks bridge segments, tunnel
     * interiors and, in one case, the segment just before a bridge. tunnelSurfaceApproach marks
     * the first segment of each tunnel run. Runs must be in range, in ascending order and must not
     * overlap, and otherwise the failure is recorded and null is returned.
     */
    private static Ownership ownership(
            EngineeredRoute route,
            EngineeringCandidate candidate,
            RouteSurfaceGeometryPolicy policy,
            MutableReceipt receipt) {
        boolean[] structure = new boolean[route.segments().size()];
        boolean[] tunnelSurfaceApproach = new boolean[route.segments().size()];
        int previousRunEnd = -1;
        for (EngineeringCrossingRun run : candidate.crossingRuns()) {
            int first = run.firstSegmentOrdinal();
            int last = run.lastSegmentOrdinal();
            // first must be greater than the previous run's last ordinal. Runs 2..4 and 5..7 pass,
            // while 2..4 followed by 4..6 is rejected as overlapping.
            if (first <= previousRunEnd
                    || first < 0
                    || last < first
                    || last >= route.segments().size()) {
                receipt.fail(
                        RouteSurfaceCompilationFailure.INVALID_SEGMENT_ORDINAL,
                        route.edgeId() + ":crossing-run");
                return null;
            }
            previousRunEnd = last;
            if (run instanceof BridgeRunEvidence bridge) {
                for (int ordinal = first; ordinal <= last; ordinal++) {
                    structure[ordinal] = true;
                }
                if (bridgeEndpointTurnOwned(route, bridge, policy)) {
                    // first - 1 is at least 0 here, because bridgeEndpointTurnOwned returns false
                    // whenever the bridge starts at ordinal 0.
                    structure[first - 1] = true;
                }
            } else if (run instanceof TunnelRunEvidence) {
                // The first tunnel segment stays surface-compiled, and this flag is what lets a
                // TUNNEL_PORTAL segment pass surfaceCompatible.
                tunnelSurfaceApproach[first] = true;
                // Portals remain surface-owned; the interior does not.
                for (int ordinal = first + 1; ordinal <= last; ordinal++) {
                    structure[ordinal] = true;
                }
            }
        }
        return new Ownership(structure, tunnelSurfaceApproach);
    }

    /**
     * Decides whether the segment just before a bridge is a short right-angle turn onto the
     * bridge, so that it should belong to the bridge. This needs a graded approach, a flat body
     * from station 0, a non-trail class, and two level, axis-aligned, perpendicular segments of
     * exactly half the total width that meet at one point and one height.
     */
    private static boolean bridgeEndpointTurnOwned(
            EngineeredRoute route,
            BridgeRunEvidence bridge,
            RouteSurfaceGeometryPolicy policy) {
        int bridgeStart = bridge.firstSegmentOrdinal();
        if (bridgeStart <= 0
                || !bridge.evidence().gradedApproach()
                || bridge.evidence().flatBodyFirstStation() != 0
                || route.effectiveRoadClass() == RoadClass.TRAIL) {
            return false;
        }
        RouteSegment approach = route.segments().get(bridgeStart - 1);
        RouteSegment firstBridge = route.segments().get(bridgeStart);
        // Example: with a total width of 9, halfWidth is 4. An approach from (0,64,0) to (4,64,0)
        // followed by a bridge segment from (4,64,0) to (4,64,4) has approach dx 4 and dz 0 and
        // bridge dx 0 and dz 4. The dot product is 0, so the test passes.
        int halfWidth = policy.totalWidthBlocks(route.effectiveRoadClass()) / 2;
        // The differences are taken in long so that subtracting extreme int coordinates cannot
        // overflow.
        long approachDx = (long) approach.end().x() - approach.start().x();
        long approachDz = (long) approach.end().z() - approach.start().z();
        long bridgeDx = (long) firstBridge.end().x() - firstBridge.start().x();
        long bridgeDz = (long) firstBridge.end().z() - firstBridge.start().z();
        return approach.end().equals(firstBridge.start())
                && approach.lengthBlocks() == halfWidth
                && firstBridge.lengthBlocks() == halfWidth
                && approach.start().y() == approach.end().y()
                && firstBridge.start().y() == firstBridge.end().y()
                && approach.end().y() == firstBridge.start().y()
                && (approachDx == 0L) != (approachDz == 0L)
                && (bridgeDx == 0L) != (bridgeDz == 0L)
                && approachDx * bridgeDx + approachDz * bridgeDz == 0L;
    }

    /**
     * Checks that a surface-compiled segment type fits the route's road class. Bridge and tunnel
     * types always fail here, so they are only allowed when ownership has made them
     * structure-owned. A TUNNEL_PORTAL passes only as the first segment of a tunnel run.
     */
    private static boolean surfaceCompatible(SegmentType type, RoadClass roadClass, boolean tunnelPortal) {
        return switch (type) {
            case SURFACE_ROAD -> roadClass == RoadClass.MAIN || roadClass == RoadClass.SECONDARY;
            case SURFACE_TRAIL -> roadClass == RoadClass.TRAIL;
            case CUT_OR_FILL -> roadClass != RoadClass.NONE;
            case TUNNEL_PORTAL -> tunnelPortal;
            case WATER_BRIDGE, RAVINE_BRIDGE, TUNNEL, NONE -> false;
        };
    }

    private static MaterialVariant surfaceVariant(
            VerifiedRouteSurfaceHeightProfile.SurfaceBody surfaceBody) {
        return switch (surfaceBody) {
            case FULL_BLOCK -> MaterialVariant.FULL_BLOCK;
            case BOTTOM_SLAB -> MaterialVariant.BOTTOM_SLAB;
        };
    }

    /**
     * Returns the axis a segment runs along, or null if it is diagonal, has zero length, or its
     * Manhattan length differs from lengthBlocks. Example: from (0,0) to (0,5) with length 5 gives
     * dx 0 and dz 5, which is Z. From (0,0) to (3,4) both differences are non-zero, so the result
     * is null.
     */
    private static Axis axis(RouteSegment segment) {
        long dx = (long) segment.end().x() - segment.start().x();
        long dz = (long) segment.end().z() - segment.start().z();
        final long length;
        final boolean axisX;
        final boolean axisZ;
        try {
            // addExact turns the sum overflow into a null result. Math.abs of Long.MIN_VALUE
            // cannot occur, because both differences come from int values.
            length = Math.addExact(Math.abs(dx), Math.abs(dz));
            axisX = dx == 0L;
            axisZ = dz == 0L;
        } catch (ArithmeticException exception) {
            return null;
        }
        // axisX equal to axisZ means both differences are zero, a point, or both are non-zero, a
        // diagonal.
        if (axisX == axisZ || length != segment.lengthBlocks()) {
            return null;
        }
        return dx == 0L ? Axis.Z : Axis.X;
    }

    /**
     * Writes one line of columns perpendicular to the road through the station. There are always 2
     * * (total / 2) + 1 cells, so a total width of 8 still gives 9 cells. With widthBlocks 5 and
     * totalWidthBlocks 9, offsets run from -4 to 4, offsets of 2 or less are carriageway and
     * offsets ±3 and ±4 are footpath.
     */
    private static RouteSurfaceCompilationFailure crossSection(
            String routeId,
            RoadClass roadClass,
            RoadPosition position,
            MaterialVariant variant,
            Axis axis,
            RouteSurfaceGeometryPolicy policy,
            RouteSurfaceCompilationLimits limits,
            TreeMap<Cell, MutableClaim> claims,
            Set<ChunkAddress> chunks,
            MutableReceipt receipt) {
        int carriageHalf = policy.widthBlocks(roadClass) / 2;
        int total = policy.totalWidthBlocks(roadClass);
        int halfTotal = total / 2;
        // Trail routes have no footpath split, so every trail cell becomes TRAIL_SURFACE and is
        // not vehicle-capable.
        boolean footpath = roadClass != RoadClass.TRAIL;
        for (int offset = -halfTotal; offset <= halfTotal; offset++) {
            final int x;
            final int z;
            try {
                // For an X-axis road the offset moves along z, and for a Z-axis road it moves
                // along x. This is what makes the line perpendicular to the direction of travel.
                x = Math.addExact(position.x(), axis == Axis.Z ? offset : 0);
                z = Math.addExact(position.z(), axis == Axis.X ? offset : 0);
            } catch (ArithmeticException exception) {
                return receipt.fail(
                        RouteSurfaceCompilationFailure.COORDINATE_OVERFLOW,
                        routeId + ":horizontal");
            }
            // Beyond the int overflow check, every written cell must stay within this fixed
            // horizontal bound.
            if (Math.abs((long) x) > 60_000_000L || Math.abs((long) z) > 60_000_000L) {
                return receipt.fail(RouteSurfaceCompilationFailure.COORDINATE_OVERFLOW, routeId + ":world-bound");
            }
            // A carriageway cell can hold a centreline marking if RoadCenterlineMarking selects
            // it. Footpath cells never hold markings.
            boolean footpathCell = footpath && Math.abs(offset) > carriageHalf;
            boolean marking = !footpathCell
                    && RoadCenterlineMarking.marked(roadClass, offset, axis == Axis.X, x, z);
            final MaterialRole surfaceRole;
            if (!footpath) {
                surfaceRole = MaterialRole.TRAIL_SURFACE;
            } else if (footpathCell) {
                surfaceRole = V4RoadSurfacePalette.normalFootpathRole(x, z);
            } else if (marking) {
                surfaceRole = MaterialRole.ROAD_MARKING;
            } else {
                surfaceRole = MaterialRole.ROAD_SURFACE;
            }
            RouteSurfaceCompilationFailure failure = profileColumn(
                    routeId,
                    roadClass,
                    position.dimension(),
                    x,
                    position.y(),
                    z,
                    variant,
                    surfaceRole,
                    footpath && !footpathCell,
                    marking ? axis : null,
                    policy,
                    limits,
                    claims,
                    chunks,
                    receipt);
            if (failure != RouteSurfaceCompilationFailure.NONE) {
                return failure;
            }
        }
        return RouteSurfaceCompilationFailure.NONE;
    }

    /**
     * Fills a square of side 2 * halfTotal + 1 around a corner station. Cells within carriageHalf
     * of either centre line are carriageway, which makes a plus shape, and the four corners are
     * footpath. With halfTotal 4 and carriageHalf 2, each corner is 2 by 2, so 16 of the 81 cells
     * are footpath. Markings are never written here, so where the envelope overlaps a
     * cross-section marking, the cell merges to plain surface.
     */
    private static RouteSurfaceCompilationFailure turnEnvelope(
            String routeId,
            RoadClass roadClass,
            RoadPosition position,
            MaterialVariant variant,
            RouteSurfaceGeometryPolicy policy,
            RouteSurfaceCompilationLimits limits,
            TreeMap<Cell, MutableClaim> claims,
            Set<ChunkAddress> chunks,
            MutableReceipt receipt) {
        int carriageHalf = policy.widthBlocks(roadClass) / 2;
        int halfTotal = policy.totalWidthBlocks(roadClass) / 2;
        for (int dx = -halfTotal; dx <= halfTotal; dx++) {
            for (int dz = -halfTotal; dz <= halfTotal; dz++) {
                final int x;
                final int z;
                try {
                    x = Math.addExact(position.x(), dx);
                    z = Math.addExact(position.z(), dz);
                } catch (ArithmeticException exception) {
                    return receipt.fail(
                            RouteSurfaceCompilationFailure.COORDINATE_OVERFLOW,
                            routeId + ":turn-envelope");
                }
                boolean carriage = Math.abs(dx) <= carriageHalf || Math.abs(dz) <= carriageHalf;
                MaterialRole role = carriage
                        ? MaterialRole.ROAD_SURFACE
                        : V4RoadSurfacePalette.normalFootpathRole(x, z);
                RouteSurfaceCompilationFailure failure = profileColumn(
                        routeId,
                        roadClass,
                        position.dimension(),
                        x,
                        position.y(),
                        z,
                        variant,
                        role,
                        carriage,
                        null,
                        policy,
                        limits,
                        claims,
                        chunks,
                        receipt);
                if (failure != RouteSurfaceCompilationFailure.NONE) {
                    return failure;
                }
            }
        }
        return RouteSurfaceCompilationFailure.NONE;
    }

    /**
     * Writes one vertical column: the surface at surfaceY in the SURFACE phase, then subgrade
     * cells below it in SUPPORT, then headroom cells above it as excavated air in EXCAVATE. For
     * example, with surfaceY 64, a depth of 2 and headroom of 3, it writes 64, then 63 and 62,
     * then 65 to 67. The first failing write stops the column.
     */
    private static RouteSurfaceCompilationFailure profileColumn(
            String routeId,
            RoadClass roadClass,
            String dimension,
            int x,
            int surfaceY,
            int z,
            MaterialVariant surfaceVariant,
            MaterialRole surfaceRole,
            boolean vehicleCapable,
            Axis markingAxis,
            RouteSurfaceGeometryPolicy policy,
            RouteSurfaceCompilationLimits limits,
            TreeMap<Cell, MutableClaim> claims,
            Set<ChunkAddress> chunks,
            MutableReceipt receipt) {
        RouteSurfaceCompilationFailure failure = claim(
                new Cell(dimension, x, surfaceY, z), WritePhase.SURFACE,
                new MaterialSlot(surfaceRole, surfaceVariant),
                routeId, vehicleCapable, markingAxis, limits, claims, chunks, receipt);
        if (failure != RouteSurfaceCompilationFailure.NONE) {
            return failure;
        }
        // Subgrade and headroom cells inherit the surface's vehicleCapable flag but never a
        // marking axis.
        for (int delta = 1; delta <= policy.subgradeDepthBlocks(); delta++) {
            final int y;
            try {
                y = Math.subtractExact(surfaceY, delta);
            } catch (ArithmeticException exception) {
                return receipt.fail(RouteSurfaceCompilationFailure.COORDINATE_OVERFLOW, routeId + ":subgrade");
            }
            failure = claim(new Cell(dimension, x, y, z), WritePhase.SUPPORT,
                    MaterialSlot.fullBlock(MaterialRole.ROAD_SUBGRADE), routeId, vehicleCapable, null,
                    limits, claims, chunks, receipt);
            if (failure != RouteSurfaceCompilationFailure.NONE) {
                return failure;
            }
        }
        for (int delta = 1; delta <= policy.headroomBlocks(roadClass); delta++) {
            final int y;
            try {
                y = Math.addExact(surfaceY, delta);
            } catch (ArithmeticException exception) {
                return receipt.fail(RouteSurfaceCompilationFailure.COORDINATE_OVERFLOW, routeId + ":headroom");
            }
            failure = claim(new Cell(dimension, x, y, z), WritePhase.EXCAVATE,
                    MaterialSlot.fullBlock(MaterialRole.EXCAVATED_AIR), routeId, vehicleCapable, null,
                    limits, claims, chunks, receipt);
            if (failure != RouteSurfaceCompilationFailure.NONE) {
                return failure;
            }
        }
        return RouteSurfaceCompilationFailure.NONE;
    }

    /**
     * Records one write or merges it into an existing claim. Every call, even a duplicate, counts
     * against maxWriteAttempts. A new cell is also checked against maxUniqueWrites and maxChunks.
     * The resulting material does not depend on write order, because each merge rule is symmetric.
     */
    private static RouteSurfaceCompilationFailure claim(
            Cell cell,
            WritePhase phase,
            MaterialSlot materialSlot,
            String routeId,
            boolean vehicleCapable,
            Axis markingAxis,
            RouteSurfaceCompilationLimits limits,
            TreeMap<Cell, MutableClaim> claims,
            Set<ChunkAddress> chunks,
            MutableReceipt receipt) {
        if (receipt.writeAttempts >= limits.maxWriteAttempts()) {
            return receipt.fail(
                    RouteSurfaceCompilationFailure.WRITE_ATTEMPT_BUDGET_EXCEEDED,
                    routeId);
        }
        receipt.writeAttempts++;
        MutableClaim existing = claims.get(cell);
        if (existing != null) {
            // A shared cell must have the same phase and the same full or slab variant. For
            // example, one route's headroom air meeting another route's surface at the same height
            // is a conflict.
            if (existing.phase != phase
                    || existing.materialSlot.variant() != materialSlot.variant()) {
                return receipt.fail(
                        RouteSurfaceCompilationFailure.CONFLICTING_FINAL_WRITE,
                        conflictDiagnostic(cell, existing, phase, materialSlot, routeId));
            }
            MaterialRole existingRole = existing.materialSlot.role();
            MaterialRole incomingRole = materialSlot.role();
            if (existingRole == MaterialRole.ROAD_MARKING
                    && incomingRole == MaterialRole.ROAD_MARKING
                    && existing.markingAxis != markingAxis) {
                // Markings on different axes in one cell fall back to plain surface.
                existing.materialSlot = new MaterialSlot(MaterialRole.ROAD_SURFACE, materialSlot.variant());
                existing.markingAxis = null;
            } else if ((existingRole == MaterialRole.ROAD_MARKING
                            && incomingRole == MaterialRole.ROAD_SURFACE)
                    || (existingRole == MaterialRole.ROAD_SURFACE
                            && incomingRole == MaterialRole.ROAD_MARKING)) {
                // A marking and plain carriageway sharing a cell resolve to plain surface,
                // so the result does not depend on write order.
                existing.materialSlot = new MaterialSlot(MaterialRole.ROAD_SURFACE, materialSlot.variant());
                existing.markingAxis = null;
            } else if ((isFootpath(existingRole) && isCarriageway(incomingRole))
                    || (isCarriageway(existingRole) && isFootpath(incomingRole))) {
                // Where footpath and carriageway share a cell, the carriageway surface wins.
                existing.materialSlot = new MaterialSlot(MaterialRole.ROAD_SURFACE, materialSlot.variant());
                existing.markingAxis = null;
            } else if (!existing.materialSlot.equals(materialSlot)) {
                return receipt.fail(
                        RouteSurfaceCompilationFailure.CONFLICTING_FINAL_WRITE,
                        conflictDiagnostic(cell, existing, phase, materialSlot, routeId));
            }
            // The TreeSet keeps the route ids sorted and drops repeats from the same route. Once
            // any write is vehicle-capable, the merged cell stays vehicle-capable.
            existing.routeIds.add(routeId);
            existing.vehicleCapable |= vehicleCapable;
            return RouteSurfaceCompilationFailure.NONE;
        }
        // The unique-write budget is checked before the chunk budget, so only a new cell can
        // trigger either failure.
        if (claims.size() >= limits.maxUniqueWrites()) {
            return receipt.fail(
                    RouteSurfaceCompilationFailure.UNIQUE_WRITE_BUDGET_EXCEEDED,
                    routeId);
        }
        ChunkAddress chunk = new ChunkAddress(cell.dimension(), ChunkKey.containing(cell.x(), cell.z()));
        if (!chunks.contains(chunk) && chunks.size() >= limits.maxChunks()) {
            return receipt.fail(RouteSurfaceCompilationFailure.CHUNK_BUDGET_EXCEEDED, chunk.canonicalToken());
        }
        chunks.add(chunk);
        claims.put(cell, new MutableClaim(phase, materialSlot, routeId, vehicleCapable, markingAxis));
        receipt.uniqueWrites++;
        return RouteSurfaceCompilationFailure.NONE;
    }

    /**
     * Builds the conflict detail from both claims. At most eight of the existing route ids are
     * listed, but the full count is always reported.
     */
    private static String conflictDiagnostic(
            Cell cell,
            MutableClaim existing,
            WritePhase phase,
            MaterialSlot materialSlot,
            String routeId) {
        return "cell=" + cell.canonicalToken()
                + ";existing_routes=" + existing.routeIds.stream()
                        .limit(8)
                        .toList()
                + ";existing_route_count=" + existing.routeIds.size()
                + ";existing_phase=" + existing.phase
                + ";existing_material=" + existing.materialSlot.role() + '/'
                + existing.materialSlot.variant()
                + ";incoming_route=" + routeId
                + ";incoming_phase=" + phase
                + ";incoming_material=" + materialSlot.role() + '/' + materialSlot.variant();
    }

    private static boolean isCarriageway(MaterialRole role) {
        return role == MaterialRole.ROAD_SURFACE || role == MaterialRole.ROAD_MARKING;
    }

    private static boolean isFootpath(MaterialRole role) {
        return role == MaterialRole.ROAD_FOOTPATH
                || role == MaterialRole.ROAD_FOOTPATH_CRACKED
                || role == MaterialRole.ROAD_FOOTPATH_PATCHED;
    }

    /**
     * Every failure result has an empty plan and a receipt frozen from the counters reached at the
     * point of rejection.
     */
    private static RouteSurfaceCompilationResult reject(
            RouteSurfaceCompilationFailure failure,
            String detail,
            MutableReceipt receipt) {
        return new RouteSurfaceCompilationResult(
                Optional.empty(),
                failure,
                detail,
                receipt.freeze());
    }

    private enum Axis {
        X,
        Z
    }

    /**
     * Both arrays are indexed by segment ordinal and have the same length as the route's segment
     * list.
     */
    private record Ownership(boolean[] structureOwned, boolean[] tunnelSurfaceApproach) {
    }

    /**
     * Cells sort by dimension name and then by x, y and z. This sets the order of the claim map
     * and, through it, the order of claims inside each compiled chunk.
     */
    private record Cell(String dimension, int x, int y, int z) implements Comparable<Cell> {
        private static final Comparator<Cell> ORDER = Comparator.comparing(Cell::dimension)
                .thenComparingInt(Cell::x)
                .thenComparingInt(Cell::y)
                .thenComparingInt(Cell::z);

        private Cell {
            Objects.requireNonNull(dimension, "dimension");
        }

        @Override
        public int compareTo(Cell other) {
            return ORDER.compare(this, other);
        }

        private String canonicalToken() {
            return dimension + ':' + x + ':' + y + ':' + z;
        }
    }

    /**
     * Orders by dimension name first and then by ChunkKey's own ordering. The token joins the
     * dimension with the chunk's x and z, and is used in chunk-related failure details.
     */
    private record ChunkAddress(String dimension, ChunkKey chunk) implements Comparable<ChunkAddress> {
        private ChunkAddress {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(chunk, "chunk");
        }

        @Override
        public int compareTo(ChunkAddress other) {
            int dimensionComparison = dimension.compareTo(other.dimension);
            return dimensionComparison != 0 ? dimensionComparison : chunk.compareTo(other.chunk);
        }

        private String canonicalToken() {
            return dimension + ':' + chunk.x() + ':' + chunk.z();
        }
    }

    /**
     * Holds the merged state of one cell. The phase is fixed when the claim is created, while the
     * material slot and marking axis can be rewritten by merges.
     */
    private static final class MutableClaim {
        private final WritePhase phase;
        private MaterialSlot materialSlot;
        private Axis markingAxis;
        private final Set<String> routeIds = new TreeSet<>();
        private boolean vehicleCapable;

        private MutableClaim(
                WritePhase phase,
                MaterialSlot materialSlot,
                String routeId,
                boolean vehicleCapable,
                Axis markingAxis) {
            this.phase = Objects.requireNonNull(phase, "phase");
            this.materialSlot = Objects.requireNonNull(materialSlot, "materialSlot");
            this.markingAxis = markingAxis;
            this.routeIds.add(Objects.requireNonNull(routeId, "routeId"));
            this.vehicleCapable = vehicleCapable;
        }
    }

    /**
     * Collects output claims in the cell order in which the grouping loop visits them.
     */
    private static final class MutableChunk {
        private final Collection<CompiledRouteSurfaceClaim> claims = new ArrayList<>();
    }

    /**
     * Accumulates the counters that the result reports, along with the last failure recorded.
     * writeAttempts is a long, while uniqueWrites and the other counters are ints.
     */
    private static final class MutableReceipt {
        private final int routesSubmitted;
        private int routesCompiled;
        private int stationsExamined;
        private int surfaceStationsCompiled;
        private int structuralStationsSkipped;
        private int crossSectionsCompiled;
        private long writeAttempts;
        private int uniqueWrites;
        private int chunksCompiled;
        private RouteSurfaceCompilationFailure failure = RouteSurfaceCompilationFailure.NONE;
        private String detail = "";

        private MutableReceipt(int routesSubmitted) {
            // Clamps to zero, so the reported submitted count is never negative.
            this.routesSubmitted = Math.max(0, routesSubmitted);
        }

        /**
         * Each call overwrites the previous failure and detail, so the most recent call is what a
         * rejection reports. Callers only append to the detail afterwards, through
         * appendStationDiagnostic.
         */
        private RouteSurfaceCompilationFailure fail(
                RouteSurfaceCompilationFailure next,
                String nextDetail) {
            failure = Objects.requireNonNull(next, "next");
            detail = Objects.requireNonNull(nextDetail, "nextDetail");
            return failure;
        }

        private RouteSurfaceCompilationReceipt freeze() {
            return new RouteSurfaceCompilationReceipt(
                    routesSubmitted,
                    routesCompiled,
                    stationsExamined,
                    surfaceStationsCompiled,
                    structuralStationsSkipped,
                    crossSectionsCompiled,
                    writeAttempts,
                    uniqueWrites,
                    chunksCompiled);
        }
    }
}
