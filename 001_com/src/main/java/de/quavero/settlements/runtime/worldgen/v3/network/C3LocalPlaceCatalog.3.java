package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class C3LocalPlaceCatalog {
    /**
     * Gaps are probed in this listed order, not in ascending order. Together with the first-seen
     * anchor rule, that order decides which gap claims an anchor shared by several pairs.
     */
    private static final int[] PRIMARY_TRADER_OUTPOST_GAP_SCHEDULE = {64, 72, 80, 50, 56, 88, 96, 100};
    private static final int[] PRIMARY_TRADER_OUTPOST_LATERAL_SCHEDULE = {0, -16, 16};

    private static RegionalGridRoutePlanner.Route primaryRoadRoute(
            RegionalGridRoutePlanner.RoutingGridView sampler,
            WorldBlueprintV3.EntranceSpec cityPort,
            WorldBlueprintV3.EntranceSpec outpostPort,
            WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier,
            RegionalGridRoutePlanner.GraphObservationWorkspace workspace
    ) {
        int gridStep = sampler.gridStepBlocks();
        // A non-positive grid step cannot align ports, so no road exists.
        if (gridStep <= 0) return null;
        // Road-side gateways start from their exact point; all other ports
        // are snapped onto the routing grid.
        WorldBlueprintV3.Point sourcePort = tier == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.ROAD_SIDE
                ? cityPort.point()
                : primaryGridPort(cityPort, gridStep);
        WorldBlueprintV3.Point targetPort = primaryGridPort(outpostPort, gridStep);
        RegionalGridRoutePlanner.Route surface = null;
        try {
            // When both ports snap to the same point, no search runs. The point only has to be
            // sampleable, and the road is built from the two stubs alone.
            if (!sourcePort.equals(targetPort)) {
                RegionalSettlementPlan.Point source = new RegionalSettlementPlan.Point(sourcePort.x(), sourcePort.z());
                RegionalSettlementPlan.Point target = new RegionalSettlementPlan.Point(targetPort.x(), targetPort.z());
                // A pair the workspace already knows to be disconnected is rejected without
                // spending search budget.
                if (workspace != null && RegionalGridRoutePlanner.knownDisconnected(workspace, source, target)) {
                    return null;
                }
                surface = workspace == null
                        ? RegionalGridRoutePlanner.plan(sampler, source, target, 65_536)
                        : RegionalGridRoutePlanner.planRetainingCompleteSourceComponent(
                        workspace, source, target, 65_536
                );
            } else if (sampler.sample(new RegionalSettlementPlan.Point(sourcePort.x(), sourcePort.z())) == null) {
                return null;
            }
        } catch (RegionalGridRoutePlanner.RouteException exception) {
            // Exhausting the expansion budget leaves the answer unknown; any
            // other routing failure simply means there is no road.
            if (exception.code() == RegionalGridRoutePlanner.RouteFailureCode.EXPANSION_BUDGET_EXCEEDED) {
                throw new LazyC3CandidateSearch.PlanningUnknownException(
                        "LAZY_C3_PLANNING_UNKNOWN:reason=primary-outpost-route-work"
                );
            }
            return null;
        } catch (RegionalGridRoutePlanner.RoutingAuthorityChangedException exception) {
            // A changed routing authority leaves the result unknown.
            throw new LazyC3CandidateSearch.PlanningUnknownException(
                    "LAZY_C3_PLANNING_UNKNOWN:reason=capacity-witness-routing-authority-changed"
            );
        } catch (ArithmeticException exception) {
            // Coordinates that overflow yield no road.
            return null;
        }
        ArrayList<WorldBlueprintV3.Point> points = new ArrayList<>();
        primaryAppendPoint(points, cityPort.point());
        primaryAppendGatewayStub(points, cityPort, sourcePort, true);
        if (surface != null) {
            for (RegionalSettlementPlan.Point point : surface.centerLine()) {
                primaryAppendPoint(points, new WorldBlueprintV3.Point(point.x(), point.z()));
            }
        }
        primaryAppendGatewayStub(points, outpostPort, targetPort, false);
        // Fewer than two points means the gate, the stubs and the ports all collapsed to one
        // point.
        if (points.size() < 2) return null;

        int surfaceLength = 0;
        for (int i = 1; i < points.size(); i++) {
            WorldBlueprintV3.Point before = points.get(i - 1);
            WorldBlueprintV3.Point after = points.get(i);
            // Any diagonal leg, whether from a stub or the center line, rejects the whole road.
            if (before.x() != after.x() && before.z() != after.z()) return null;
            surfaceLength = Math.addExact(
                    surfaceLength,
                    Math.toIntExact(Math.abs((long) before.x() - after.x())
                            + Math.abs((long) before.z() - after.z()))
            );
        }
        ArrayList<Integer> surfaceYs = new ArrayList<>(points.size());
        for (WorldBlueprintV3.Point point : points) {
            // Views that own gateway stub surfaces answer for them directly.
            long surfaceY = sampler instanceof GatewayStubSurfaceAuthority gateway
                    ? gateway.gatewayStubSurfaceY(point.x(), point.z())
                    : sampler.sampleSurfaceY(point.x(), point.z());
            // Long.MIN_VALUE marks a point with no surface.
            if (surfaceY == Long.MIN_VALUE) return null;
            surfaceYs.add(Math.toIntExact(surfaceY));
        }
        // Edges that are not reusable routing grid edges may not rise or fall
        // by more than ten blocks.
        for (int i = 1; i < points.size(); i++) {
            if (primaryReusableRoutingGridEdge(
                    points.get(i - 1), points.get(i), gridStep
            )) {
                continue;
            }
            if (Math.abs((long) surfaceYs.get(i) - surfaceYs.get(i - 1))
                    > 10L) {
                return null;
            }
        }
        // The weighted cost never falls below the geometric length. When no search ran, the route
        // still reports one expansion.
        return new RegionalGridRoutePlanner.Route(
                points.stream()
                        .map(point -> new RegionalSettlementPlan.Point(point.x(), point.z()))
                        .toList(),
                surfaceYs,
                surfaceLength,
                Math.max(surfaceLength, surface == null ? surfaceLength : surface.weightedCost()),
                surface == null ? 1 : surface.expansions()
        );
    }

    private static RegionalGridRoutePlanner.Route primaryRoadRoute(
            RegionalGridRoutePlanner.RoutingGridView sampler,
            WorldBlueprintV3.EntranceSpec cityPort,
            WorldBlueprintV3.EntranceSpec outpostPort,
            WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier
    ) {
        return primaryRoadRoute(sampler, cityPort, outpostPort, tier, null);
    }

    private static boolean primaryReusableRoutingGridEdge(
            WorldBlueprintV3.Point before,
            WorldBlueprintV3.Point after,
            int gridStep
    ) {
        // An edge counts as reusable only when both ends lie on grid multiples and they are
        // exactly one step apart. With step 16, (32,48) to (48,48) qualifies, but (32,48) to
        // (64,48) does not.
        return Math.floorMod(before.x(), gridStep) == 0
                && Math.floorMod(before.z(), gridStep) == 0
                && Math.floorMod(after.x(), gridStep) == 0
                && Math.floorMod(after.z(), gridStep) == 0
                && Math.abs((long) before.x() - after.x())
                + Math.abs((long) before.z() - after.z()) == gridStep;
    }

    private static void primaryAppendGatewayStub(
            ArrayList<WorldBlueprintV3.Point> points,
            WorldBlueprintV3.EntranceSpec gate,
            WorldBlueprintV3.Point planningHost,
            boolean fromCity
    ) {
        // The corner takes the host's coordinate on the outward axis and the gate's coordinate on
        // the other axis. That makes gate to corner to host two axis-aligned legs, the only shape
        // the diagonal checks accept.
        WorldBlueprintV3.Point corner = switch (gate.outward().axis()) {
            case X -> new WorldBlueprintV3.Point(planningHost.x(), gate.point().z());
            case Z -> new WorldBlueprintV3.Point(gate.point().x(), planningHost.z());
        };
        // Leaving the city, the gate point is already in the list, so only the corner and host are
        // added. Arriving at the outpost, the stub runs in reverse and ends on the gate.
        if (fromCity) {
            primaryAppendPoint(points, corner);
            primaryAppendPoint(points, planningHost);
        } else {
            primaryAppendPoint(points, planningHost);
            primaryAppendPoint(points, corner);
            primaryAppendPoint(points, gate.point());
        }
    }

    private static void primaryAppendPoint(
            ArrayList<WorldBlueprintV3.Point> points,
            WorldBlueprintV3.Point point
    ) {
        // Consecutive duplicates are collapsed so the road never holds a zero-length leg. For
        // example, a stub corner that coincides with its host is dropped.
        if (points.isEmpty() || !points.getLast().equals(point)) points.add(point);
    }

    private static WorldBlueprintV3.Point primaryGridPort(
            WorldBlueprintV3.EntranceSpec gate,
            int gridStep
    ) {
        int alignedX = primaryNearestAligned(gate.point().x(), gridStep);
        int alignedZ = primaryNearestAligned(gate.point().z(), gridStep);
        // The outward axis moves strictly past the gate to the next grid multiple: lower for NORTH
        // and WEST, higher for EAST and SOUTH. The other axis snaps to the nearest multiple. With
        // step 16, a NORTH gate at (40, 32) gives (48, 16).
        return switch (gate.outward()) {
            case NORTH -> new WorldBlueprintV3.Point(
                    alignedX, primaryAlignedBefore(gate.point().z(), gridStep));
            case EAST -> new WorldBlueprintV3.Point(
                    primaryAlignedAfter(gate.point().x(), gridStep), alignedZ);
            case SOUTH -> new WorldBlueprintV3.Point(
                    alignedX, primaryAlignedAfter(gate.point().z(), gridStep));
            case WEST -> new WorldBlueprintV3.Point(
                    primaryAlignedBefore(gate.point().x(), gridStep), alignedZ);
        };
    }

    private static int primaryNearestAligned(int coordinate, int gridStep) {
        long previous = Math.multiplyExact((long) Math.floorDiv(coordinate, gridStep), gridStep);
        long next = Math.addExact(previous, gridStep);
        // Ties go to the lower multiple. With step 16, 8 gives 0 and -8 gives -16.
        return Math.toIntExact(coordinate - previous <= next - coordinate ? previous : next);
    }

    private static int primaryAlignedBefore(int coordinate, int gridStep) {
        // Returns the largest multiple strictly below the coordinate. With step 16, 32 gives 16
        // and 33 gives 32.
        return Math.toIntExact(Math.multiplyExact(
                (long) Math.floorDiv(Math.subtractExact(coordinate, 1), gridStep),
                gridStep));
    }

    private static int primaryAlignedAfter(int coordinate, int gridStep) {
        // Returns the smallest multiple strictly above the coordinate. With step 16, 32 gives 48
        // and 31 gives 32.
        return Math.toIntExact(Math.multiplyExact(
                Math.addExact(Math.floorDiv(coordinate, gridStep), 1L),
                gridStep));
    }

    private static WorldBlueprintV3.Point primaryStep(
            WorldBlueprintV3.Point point,
            WorldBlueprintV3.Direction direction,
            int distance
    ) {
        return new WorldBlueprintV3.Point(
                Math.addExact(point.x(), Math.multiplyExact(direction.stepX(), distance)),
                Math.addExact(point.z(), Math.multiplyExact(direction.stepZ(), distance)));
    }

    private static LocalPlaceEnvelope primaryRoadEnvelope(
            List<RegionalSettlementPlan.Point> points,
            RegionalSettlementPlan.Point trader
    ) {
        ArrayList<LocalPlaceEnvelope.RowSpan> rows = new ArrayList<>();
        // The strip covers the center line plus two blocks on each side, five blocks wide. Rows
        // are stored relative to the trader point.
        int lateral = 2;
        for (int index = 1; index < points.size(); index++) {
            RegionalSettlementPlan.Point before = points.get(index - 1);
            RegionalSettlementPlan.Point after = points.get(index);
            // A segment along x yields five rows of one x span each. A segment along z yields one
            // five-block row per z. Fewer than two points yields an empty envelope.
            if (before.z() == after.z()) {
                int firstX = Math.min(before.x(), after.x());
                int lastX = Math.max(before.x(), after.x());
                int firstLine = Math.subtractExact(before.z(), lateral);
                int lastLine = Math.addExact(before.z(), lateral);
                // The loop stops on equality after adding the row, so a last line at
                // Integer.MAX_VALUE does not wrap around.
                for (int line = firstLine; ; line++) {
                    rows.add(LocalPlaceEnvelope.RowSpan.of(
                            Math.subtractExact(line, trader.z()),
                            Math.subtractExact(firstX, trader.x()),
                            Math.subtractExact(lastX, trader.x()), LocalPlaceEnvelope.Category.BUILT_CORE,
                            LocalPlaceEnvelope.Category.DRY_CORE));
                    if (line == lastLine) break;
                }
            } else if (before.x() == after.x()) {
                int firstZ = Math.min(before.z(), after.z());
                int lastZ = Math.max(before.z(), after.z());
                int firstLine = Math.subtractExact(before.x(), lateral);
                int lastLine = Math.addExact(before.x(), lateral);
                for (int lineZ = firstZ; ; lineZ++) {
                    rows.add(LocalPlaceEnvelope.RowSpan.of(
                            Math.subtractExact(lineZ, trader.z()),
                            Math.subtractExact(firstLine, trader.x()),
                            Math.subtractExact(lastLine, trader.x()), LocalPlaceEnvelope.Category.BUILT_CORE,
                            LocalPlaceEnvelope.Category.DRY_CORE));
                    if (lineZ == lastZ) break;
                }
            } else {
                throw new IllegalArgumentException(
                        "primary outpost road contains a diagonal segment"
                );
            }
        }
        return new LocalPlaceEnvelope(rows);
    }

    // Dry corridor reaching fifty blocks outward from the gateway, widened by
    // one block on every side.
    private static LocalPlaceEnvelope.PlacedEnvelope primarySpawnCorridor(
            WorldBlueprintV3.EntranceSpec gateway
    ) {
        var point = gateway.point();
        // For a direction with stepX 1 and stepZ 0 from (0,0), the corridor covers x -1..51 and z
        // -1..1, giving three rows of 53 blocks in absolute coordinates.
        var exterior = primaryStep(
                point, gateway.outward(), 50);
        ArrayList<LocalPlaceEnvelope.RowSpan> rows = new ArrayList<>();
        int minimumX = Math.subtractExact(Math.min(point.x(), exterior.x()), 1);
        int maximumX = Math.addExact(Math.max(point.x(), exterior.x()), 1);
        int minimumZ = Math.subtractExact(Math.min(point.z(), exterior.z()), 1);
        int maximumZ = Math.addExact(Math.max(point.z(), exterior.z()), 1);
        for (int z = minimumZ; ; z++) {
            rows.add(LocalPlaceEnvelope.RowSpan.of(
                    z, minimumX, maximumX, LocalPlaceEnvelope.Category.DRY_CORE));
            if (z == maximumZ) break;
        }
        return new LocalPlaceEnvelope(rows).at(0, 0);
    }

    private static String primaryOutpostCandidateId(int x, int z) {
        // Unsigned base 36 output never contains a minus sign, so the hyphen always separates x
        // from z.
        return Integer.toUnsignedString(x, 36) + "-" + Integer.toUnsignedString(z, 36);
    }

    private record PrimaryOutpostGeometry(
            WorldBlueprintV3.PrimaryTraderGatewaySelectionTier selectionTier,
            WorldBlueprintV3.EntranceSpec cityTraderGateway,
            LocalPlaceGateway outpostGateway,
            WorldBlueprintV3.Bounds outpostBounds,
            LocalPlaceEnvelope reservedOutpostEnvelope,
            LocalPlaceEnvelope gatewayRoadEnvelope,
            RegionalGridRoutePlanner.Route route,
            int shortestBoundsGapBlocks
    ) {
        private PrimaryOutpostGeometry {
            Objects.requireNonNull(selectionTier, "primary outpost selection tier");
            Objects.requireNonNull(cityTraderGateway, "primary outpost city gateway");
            Objects.requireNonNull(outpostGateway, "primary outpost gateway");
            Objects.requireNonNull(outpostBounds, "primary outpost built bounds");
            Objects.requireNonNull(reservedOutpostEnvelope, "primary outpost reservation");
            Objects.requireNonNull(gatewayRoadEnvelope, "primary outpost road envelope");
            // Every component except the gap width must be present.
            Objects.requireNonNull(route, "primary outpost exact road candidate");
        }
    }

    private record PrimaryOutpostProposal(
            C3PrimaryTraderGatewayPlanner.CityProposal proposal,
            Map<String, PrimaryOutpostGeometry> geometries
    ) {
        private PrimaryOutpostProposal(
                C3PrimaryTraderGatewayPlanner.CityProposal proposal,
                Map<String, PrimaryOutpostGeometry> geometries
        ) {
            Objects.requireNonNull(proposal, "primary outpost city proposal");
            geometries = Map.copyOf(Objects.requireNonNull(geometries, "primary outpost proposal geometries"));
            // Every ranked gateway of the proposal must keep its road geometry.
            var rankedCandidates = C3PrimaryTraderGatewayPlanner.rankedCandidates(0L, proposal);
            if (geometries.isEmpty()) {
                throw new IllegalArgumentException("primary outpost proposal lost a ranked road geometry");
            }
            for (var candidate : rankedCandidates) {
                if (!geometries.containsKey(candidate.candidateId())) {
                    throw new IllegalArgumentException("primary outpost proposal lost a ranked road geometry");
                }
            }
            this.proposal = proposal;
            this.geometries = geometries;
        }

        private PrimaryOutpostGeometry geometry(C3PrimaryTraderGatewayPlanner.GatewayCandidate candidate) {
            // Asking for a candidate without a geometry throws instead of returning null.
            return Objects.requireNonNull(
                    geometries.get(candidate.candidateId()),
                    "primary outpost selected geometry"
            );
        }
    }

    private static PrimaryOutpostProposal primaryOutpostSingletonProposal(
            PrimaryOutpostProposal complete,
            C3PrimaryTraderGatewayPlanner.GatewayCandidate candidate
    ) {
        var geometry = complete.geometry(candidate);
        var source = complete.proposal();
        // A CITY_EDGE candidate goes into the first candidate list and every other tier into the
        // second, so the singleton ranks exactly this one candidate.
        int candidateIndex = geometry.selectionTier()
                == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE ? 1 : 0;
        var proposal = new C3PrimaryTraderGatewayPlanner.CityProposal(
                source.candidateId(),
                source.zone(),
                source.cityBuiltBounds(),
                source.startSpawnGateway(),
                source.drySpawnCorridor(),
                candidateIndex == 1 ? List.of(candidate) : List.of(),
                candidateIndex == 0 ? List.of(candidate) : List.of()
        );
        return new PrimaryOutpostProposal(proposal, Map.of(candidate.candidateId(), geometry));
    }

    // Collects one single-gateway proposal per ranked candidate for every
    // scheduled outpost anchor around the city, then orders them by tier,
    // preferred distance, stable tie and anchor position.
    private static PrimaryOutpostDomain primaryOutpostDomain(
            long worldSeed,
            MacroZone zone,
            RegionalGridRoutePlanner.RoutingGridView sampler,
            PrimaryRoadRouteMemo memo,
            int cityIndex,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate cityTemplate,
            RegionalSettlementPlan.Point cityAnchor,
            int outpostIndex,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate outpostTemplate,
            CoarseStencil stencil
    ) {
        ArrayList<PrimaryOutpostDomainEntry> entries = new ArrayList<>();
        HashSet<RegionalSettlementPlan.Point> seen = new HashSet<>();
        WorldBlueprintV3.Bounds cityBounds = primaryTranslatedBounds(cityTemplate.builtBounds(), cityAnchor);
        for (WorldBlueprintV3.Direction direction : WorldBlueprintV3.Direction.values()) {
            for (int gap : PRIMARY_TRADER_OUTPOST_GAP_SCHEDULE) {
                for (int lateral : PRIMARY_TRADER_OUTPOST_LATERAL_SCHEDULE) {
                    RegionalSettlementPlan.Point outpostAnchor = primaryScheduledOutpostAnchor(
                            cityBounds, outpostTemplate.builtBounds(), direction, gap, lateral,
                            sampler.gridStepBlocks());
                    // Different gap and lateral pairs can snap to the same grid anchor, so each
                    // anchor is evaluated only once. The first pair in schedule order wins.
                    if (!seen.add(outpostAnchor)) continue;
                    WorldBlueprintV3.Bounds outpostBounds =
                            primaryTranslatedBounds(outpostTemplate.builtBounds(), outpostAnchor);
                    // An anchor is kept only when the bounds distance is legal, the gap equals the
                    // horizontal distance, and the stencil is supported there with nothing
                    // excluded.
                    if (C3PrimaryTraderGatewayPlanner.legalBoundsDistance(cityBounds, outpostBounds)
                            && cityBounds.gap(outpostBounds)
                            == C3PrimaryTraderGatewayPlanner.horizontalBoundsDistance(cityBounds, outpostBounds)
                            && supports(outpostAnchor, stencil, Set.of(), sampler)) {
                        PrimaryOutpostProposal proposal = primaryOutpostProposal(
                                worldSeed, zone, sampler, memo, cityIndex, cityTemplate, cityAnchor,
                                primaryOutpostStableCandidateId(outpostIndex, outpostAnchor),
                                outpostTemplate, outpostAnchor, direction, null);
                        // A null proposal means this anchor yields no usable gateway, so the
                        // schedule moves on.
                        if (proposal == null) continue;
                        for (C3PrimaryTraderGatewayPlanner.GatewayCandidate candidate
                                : C3PrimaryTraderGatewayPlanner.rankedCandidates(worldSeed, proposal.proposal())) {
                            entries.add(new PrimaryOutpostDomainEntry(
                                    outpostAnchor,
                                    primaryOutpostSingletonProposal(proposal, candidate),
                                    C3PrimaryTraderGatewayPlanner.preferredBoundsDistance(cityBounds, outpostBounds),
                                    primaryOutpostDomainTie(worldSeed, outpostTemplate, outpostAnchor,
                                            candidate.candidateId())));
                            // The domain must fit in one lazy page of 256 entries, the same limit
                            // PrimaryOutpostDomain enforces. Passing it reports the planning
                            // result as unknown instead of silently dropping candidates.
                            if (entries.size() > 256) {
                                throw new LazyC3CandidateSearch.PlanningUnknownException(
                                        "LAZY_C3_PLANNING_UNKNOWN:reason=primary-outpost-domain-overflow"
                                );
                            }
                        }
                    }
                }
            }
        }
        // The order is total apart from equal anchor and tie. ArrayList sorting is stable, so any
        // remaining ties keep the order in which the schedule loops produced them, and the result
        // stays deterministic for a seed.
        entries.sort((first, second) -> {
            int compare = Integer.compare(first.tierRank(worldSeed), second.tierRank(worldSeed));
            if (compare != 0) return compare;
            // The arguments are swapped so preferred entries sort first.
            compare = Boolean.compare(second.preferred(), first.preferred());
            if (compare != 0) return compare;
            // Ties compare unsigned so the full 64-bit range orders consistently.
            compare = Long.compareUnsigned(first.stableTie(), second.stableTie());
            if (compare != 0) return compare;
            compare = Integer.compare(first.anchor().x(), second.anchor().x());
            return compare != 0 ? compare : Integer.compare(first.anchor().z(), second.anchor().z());
        });
        return new PrimaryOutpostDomain(entries);
    }

    private record PrimaryOutpostDomain(List<PrimaryOutpostDomainEntry> entries) {
        private PrimaryOutpostDomain(List<PrimaryOutpostDomainEntry> entries) {
            this.entries = List.copyOf(Objects.requireNonNull(entries, "primary outpost proposal domain"));
            if (this.entries.size() > 256) {
                throw new IllegalArgumentException("primary outpost proposal domain exceeds one lazy page");
            }
        }

        private PrimaryOutpostDomainEntry entry(int index) {
            // Out-of-range indexes, including negative ones, yield null, which callers can read as
            // the end of the page.
            if (index < 0 || index >= entries.size()) return null;
            return entries.get(index);
        }
    }

    private record PrimaryOutpostDomainEntry(
            RegionalSettlementPlan.Point anchor,
            PrimaryOutpostProposal proposal,
            boolean preferred,
            long stableTie
    ) {
        private PrimaryOutpostDomainEntry {
            Objects.requireNonNull(anchor, "primary outpost proposal anchor");
            Objects.requireNonNull(proposal, "primary outpost proposal");
        }

        private int tierRank(long worldSeed) {
            // Entries hold singleton proposals, so the first ranked candidate is the only one.
            // CITY_EDGE ranks zero and sorts first.
            var selected = C3PrimaryTraderGatewayPlanner.rankedCandidates(
                    worldSeed,
                    proposal.proposal()
            ).getFirst();
            return proposal.geometry(selected).selectionTier()
                    == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE ? 0 : 1;
        }
    }

}
