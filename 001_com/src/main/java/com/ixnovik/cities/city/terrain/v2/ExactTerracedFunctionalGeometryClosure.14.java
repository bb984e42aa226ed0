package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

public final class ExactTerracedFunctionalGeometryClosure {

    /** What S7 does with one cell: verify it, clear it, or place a block there. */
    public enum CellDisposition { VERIFY, CLEAR, PLACE }

    /**
     * Ordered by x, then z.
     */
    public record CellColumn(int x, int z) implements Comparable<CellColumn> {
        public CellColumn {
            // Widening to long before Math.abs keeps Integer.MIN_VALUE from staying negative and
            // slipping past the 30,000,000 bound.
            require(Math.abs((long) x) <= 30_000_000
                    && Math.abs((long) z) <= 30_000_000,
                    "Functional column lies outside world bounds");
        }

        @Override
        public int compareTo(CellColumn other) {
            int dx = Integer.compare(x, other.x);
            return dx == 0 ? Integer.compare(z, other.z) : dx;
        }
    }

    private static final class GeometryBuilder {
        private final BoundEvidence bound;
        private final NavigableMap<String, String> publicAccessIds = new TreeMap<>();
        private final NavigableMap<String, ConnectorEvidence> connectorsById = new TreeMap<>();
        private final Set<CellPosition> accessSurfaceMask = new HashSet<>();
        private final Set<CellColumn> accessSurfaceColumns = new HashSet<>();
        private final NavigableMap<CellPosition, TreeSet<String>> accessSurfacePadIds =
                new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> accessReplacementPadIds =
                new TreeMap<>();
        private final NavigableMap<AccessSupportKey, List<AccessSupportCell>> accessSupportPlans =
                new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> publicWalkSupportPadIds =
                new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> publicGuardConstructionPadIds =
                new TreeMap<>();
        private final NavigableMap<AccessSupportKey, TreeSet<String>> finiteAccessLandingRoots =
                new TreeMap<>();
        private final Set<CellPosition> preparedOrdinaryRoadSurfaceMask = new HashSet<>();
        private final NavigableMap<AccessSupportKey, TerraceCorridorNetwork.OwnedSurface>
                preparedFiniteRoadSurfaceHandoffs = new TreeMap<>();
        private final NavigableMap<String, List<CellPosition>> preparedAccessGuards =
                new TreeMap<>();
        private long accessSurfaceIndexVisits;
        private boolean targetColumnsPrepared;

        private void prepareAccessSurfaceIndex() {
            // Guard for a one-time build: every index filled below must still be empty.
            require(connectorsById.isEmpty() && accessSurfacePadIds.isEmpty()
                    && accessReplacementPadIds.isEmpty()
                    && accessSupportPlans.isEmpty() && publicWalkSupportPadIds.isEmpty()
                    && publicGuardConstructionPadIds.isEmpty()
                    && finiteAccessLandingRoots.isEmpty()
                    && preparedOrdinaryRoadSurfaceMask.isEmpty()
                    && preparedFiniteRoadSurfaceHandoffs.isEmpty()
                    && preparedAccessGuards.isEmpty(),
                    "S7 access surface index may be prepared exactly once");
            // Runs first because guard planning reads the ordinary-road mask built here.
            prepareOrdinaryRoadSurfaceIndex();
            for (var access : bound.accessByPad().values()) {
                for (var entrance : access.entrances()) {
                    putConnector(connectorsById, entrance.publicNetworkConnector(),
                            entrance.rootSha256(), entrance);
                }
            }
            for (var access : bound.publicSpacesByPad().values()) {
                putConnector(connectorsById, access.publicNetworkConnector(),
                        access.rootSha256(), null);
                publicAccessIds.put(access.padId(), access.publicNetworkConnector().id());
            }
            // At least one entrance or public-space connector is required.
            require(!connectorsById.isEmpty(), "S7 access surface index is empty");
            for (var evidence : connectorsById.values()) {
                var connector = evidence.connector();
                // A connector is indexed only with its canonical root and a pad known to S5.
                require(connector.rootSha256().equals(connector.canonicalRootSha256())
                        && bound.padsById().containsKey(connector.padId()),
                        "S7 indexed connector is non-canonical or outside S5");
                // Only entrance connectors carry throat evidence. Public-space connectors are
                // stored with null.
                if (evidence.entranceAccess() != null) {
                    require(evidence.entranceAccess().entranceThroat().padId()
                            .equals(connector.padId()),
                            "S7 indexed entrance throat differs from its connector pad");
                    evidence.entranceAccess().entranceThroat().centerline()
                            .forEach(position -> registerAccessSurface(cell(position),
                                    connector.padId()));
                }
                evidence.connector().widthBands().forEach(band -> band.surfaceCells()
                        .forEach(position -> registerAccessSurface(cell(position),
                                connector.padId())));
                evidence.connector().landings().forEach(landing -> landing.surfaceCells()
                        .forEach(position -> registerAccessSurface(cell(position),
                                connector.padId())));
                evidence.connector().landings().forEach(landing -> registerFiniteAccessLanding(
                        connector, landing));
            }
            // Surface plans (level 0) are stored before guard plans (level 1), so a guard base can
            // be compared against existing plans.
            prepareIndexedAccessSupportPlans();
            prepareAccessGuardPlans();
            preparePublicGuardConstructionIndex();
        }

        /** Indexes ordinary-road surface cells and the finite sidewalk handoffs on them. */
        private void prepareOrdinaryRoadSurfaceIndex() {
            // One landing cell can serve several sidewalk ports, so each cell maps to a list.
            var portsByCell = new TreeMap<CellPosition,
                    List<ExactTerracedLocalRoadNetworkSolver.SidewalkPort>>();
            for (var port : bound.sidewalkPortsByPad().values()) {
                for (var sidewalk : port.connectorEndLandingSurfaceCells()) {
                    countCorridorEdgeQuery();
                    portsByCell.computeIfAbsent(new CellPosition(sidewalk.x(), sidewalk.y(),
                            sidewalk.z()), ignored -> new ArrayList<>()).add(port);
                }
            }
            for (var owned : bound.roads().network().ownedSurfaces()) {
                var surface = owned.surface();
                // Only SURFACE and OPEN_CUT segments count as ordinary road surface. Other
                // segments are ignored.
                if (surface.segment() != RoadCorridorPlanner.Segment.SURFACE
                        && surface.segment() != RoadCorridorPlanner.Segment.OPEN_CUT) continue;
                var key = new CellPosition(surface.x(), surface.bodyY(), surface.z());
                preparedOrdinaryRoadSurfaceMask.add(key);
                var linkedPorts = portsByCell.get(key);
                // Handoffs are considered only where a sidewalk landing meets this cell, fill
                // limits are on, and the surface is not a lower slab.
                if (linkedPorts != null && bound.roadLimits().fillLimits().enabled()
                        && !surface.isLowerSlab()) {
                    countCorridorEdgeQuery();
                    var column = bound.snapshot().column(key.x(), key.z());
                    // Records a handoff only for a dry column (no fluid top) whose ground reaches
                    // this Y, where the surface cell bears and the cell below is air, so the road
                    // surface bridges a gap.
                    if (column.fluidTopY() == Integer.MIN_VALUE
                            && column.groundY() >= key.y()
                            && requireDryKnown(key, false) == RoadCorridorPlanner.Cell.BEARING
                            && requireDryKnown(new CellPosition(key.x(), key.y() - 1, key.z()),
                                    false) == RoadCorridorPlanner.Cell.AIR) {
                        for (var port : linkedPorts) {
                            require(owned.sourceLinkIds().contains(port.accessLinkId()),
                                    "Finite sidewalk handoff lacks its S6 contributing access link");
                            // One handoff per pad and surface cell. A second S6 owner for the same
                            // pair is rejected.
                            require(preparedFiniteRoadSurfaceHandoffs.put(
                                    new AccessSupportKey(port.padId(), key, 0), owned) == null,
                                    "Finite sidewalk handoff has repeated canonical S6 ownership");
                        }
                        // 9 cells per END landing times 4096 gives 36,864 handoffs at most.
                        require(preparedFiniteRoadSurfaceHandoffs.size()
                                <= Math.multiplyExact(9, 4096),
                                "Finite sidewalk handoff exceeds the existing exact END-landing bound");
                    }
                }
                // Checked after each owned surface, so an oversized network fails before it is
                // fully indexed.
                require(preparedOrdinaryRoadSurfaceMask.size() <= 4_000_000L,
                        "Prepared ordinary-road join mask exceeds its hard budget");
            }
            // A road network with no ordinary surface cannot be joined, so it is rejected.
            require(!preparedOrdinaryRoadSurfaceMask.isEmpty(),
                    "Prepared ordinary-road join mask is empty");
        }

        private void prepareAccessGuardPlans() {
            require(targetColumnsPrepared && preparedAccessGuards.isEmpty(),
                    "S7 access guards require the S5 target index and may be prepared exactly once");
            var guardCandidates = new TreeMap<String, TreeSet<CellPosition>>();
            var guardConnectors = new TreeMap<CellPosition, TreeSet<String>>();
            var guardPads = new TreeMap<CellPosition, TreeSet<String>>();
            for (var evidence : connectorsById.values()) {
                var connector = evidence.connector();
                var surface = connectorSurface(connector);
                var guards = new TreeSet<CellPosition>();
                visitRequiredAccessGuards(surface, accessSurfaceMask,
                        preparedOrdinaryRoadSurfaceMask,
                        (surfaceCell, guard) -> naturalGround(guard.x(), guard.z(),
                                surfaceCell, connector.padId()),
                        (ignoredSurface, guard) -> {
                            // A guard reached from several surface cells is checked and indexed
                            // only once per connector.
                            if (!guards.add(guard)) return;
                            require(!insideNativeReservation(guard),
                                    "Prepared connector edge guard intersects native payload/basement");
                            requireDryKnown(guard, true);
                            // Every connector and pad claiming a guard is recorded, because
                            // shadowing is decided against all of these claims.
                            guardConnectors.computeIfAbsent(guard, ignored -> new TreeSet<>())
                                    .add(connector.id());
                            guardPads.computeIfAbsent(guard, ignored -> new TreeSet<>())
                                    .add(connector.padId());
                        }, ignored -> countCorridorEdgeQuery());
                require(guardCandidates.put(connector.id(), guards) == null,
                        "S7 connector guard candidates are repeated");
            }
            // Runs as a second pass so shadowing sees the guard claims of every connector, not
            // just those visited so far.
            for (var candidate : guardCandidates.entrySet()) {
                var connector = connectorsById.get(candidate.getKey()).connector();
                var accepted = new TreeSet<CellPosition>();
                var provisionalFullSupport = new TreeMap<CellPosition, CellPosition>();
                for (var guard : candidate.getValue().descendingSet()) {
                    // Candidates are walked in descending order; shadowed guards are skipped.
                    if (lowerAccessGuardIsShadowed(connector.id(), connector.padId(), guard,
                            provisionalFullSupport, guardConnectors, guardPads)) {
                        continue;
                    }
                    accepted.add(guard);
                    registerAccessReplacement(connector.padId(), guard);
                    // The base sits directly below the guard. subtractExact throws instead of
                    // wrapping at the lowest Y.
                    var support = new CellPosition(guard.x(), Math.subtractExact(guard.y(), 1),
                            guard.z());
                    require(!insideNativeReservation(support),
                            "Prepared connector edge-guard base intersects native payload/basement");
                    var supportStaticCell = requireDryKnown(support, true);
                    var disposition = accessSupportDispositionAfterOwnPublicPadCut(
                            connector.padId(), support, supportStaticCell);
                    // Write authority is demanded only where a block is placed. Verified or cut
                    // bases are not written here.
                    if (disposition == CellDisposition.PLACE) {
                        require(bound.snapshot().mayWriteCell(support.x(), support.y(),
                                support.z()), "Prepared connector edge-guard base replacement escapes exact intervention authority");
                    }
                    // The base is claimed as a replacement even when it only needs verifying.
                    registerAccessReplacement(connector.padId(), support);
                    registerFullGuardSupport(provisionalFullSupport, support, guard);
                    if (disposition != CellDisposition.VERIFY) {
                        // Level 1 keeps a guard base apart from a level-0 surface plan at the same
                        // cell and pad.
                        var supportKey = new AccessSupportKey(connector.padId(), support, 1);
                        var plan = prepareBearingAccessSupportPlan(support, connector.padId(), 1);
                        // Connectors of one pad may share a guard base, but only if they derive
                        // the same support plan for it.
                        var previous = accessSupportPlans.putIfAbsent(supportKey, plan);
                        require(previous == null || previous.equals(plan),
                                "Prepared S7 guard support differs at a shared base");
                        for (var cell : plan) {
                            registerAccessReplacement(connector.padId(), cell.position());
                            registerFullGuardSupport(provisionalFullSupport, cell.position(), guard);
                        }
                    }
                }
                // List.copyOf keeps the TreeSet's ascending order, so plans are deterministic.
                require(preparedAccessGuards.put(connector.id(), List.copyOf(accepted)) == null,
                        "Prepared S7 connector guard plan is repeated");
                require(preparedAccessGuards.size() <= 4096,
                        "Prepared S7 connector guard-plan budget exceeded");
            }
            // Every indexed connector must end with a plan, even an empty one.
            require(preparedAccessGuards.keySet().equals(connectorsById.keySet()),
                    "Prepared S7 connector guard closure is incomplete");
        }

        private void registerFullGuardSupport(
                final Map<CellPosition, CellPosition> provisionalFullSupport,
                final CellPosition support, final CellPosition guard) {
            // Within one connector, a support cell may back only one guard. Re-registering it for
            // the same guard is allowed.
            var previous = provisionalFullSupport.putIfAbsent(support, guard);
            require(previous == null || previous.equals(guard),
                    "Prepared access guards claim one full support cell from different guards");
            require(provisionalFullSupport.size() <= 4_000_000L,
                    "Prepared access-guard full-support closure exceeds its hard budget");
        }

        private void registerAccessReplacement(final String padId, final CellPosition position) {
            accessReplacementPadIds.computeIfAbsent(position, ignored -> new TreeSet<>())
                    .add(requireId(padId, "access replacement pad"));
            require(accessReplacementPadIds.size() <= 4_000_000L,
                    "Prepared access replacement index exceeds its hard budget");
        }

        private static TreeSet<CellPosition> connectorSurface(
                ExactAuthoredPublicAccessClosure.GeneratedConnector connector) {
            // A no-op callback, so only the cell set is used.
            return connectorSurfaceCells(connector, ignored -> { });
        }

        private void registerAccessSurface(CellPosition position, String padId) {
            // Counts every visit, repeats included, so the budget bounds work and not just
            // distinct cells.
            accessSurfaceIndexVisits = Math.addExact(accessSurfaceIndexVisits, 1L);
            require(accessSurfaceIndexVisits <= 4_000_000L,
                    "Access surface pre-index visit budget exceeded");
            accessSurfaceMask.add(position);
            accessSurfaceColumns.add(new CellColumn(position.x(), position.z()));
            var safePadId = requireId(padId, "access surface pad");
            boolean added = accessSurfacePadIds.computeIfAbsent(position,
                    ignored -> new TreeSet<>()).add(safePadId);
            // Each surface cell is also claimed as a replacement by its pad.
            accessReplacementPadIds.computeIfAbsent(position, ignored -> new TreeSet<>())
                    .add(safePadId);
            // A repeated claim by the same pad is accepted. The cell must still list that pad.
            require(added || accessSurfacePadIds.get(position).contains(safePadId),
                    "S7 access surface ownership index lost its repeated claim");
            // Columns are capped far lower (131,072) than cells.
            require(accessSurfaceMask.size() <= 4_000_000L
                    && accessSurfaceColumns.size() <= 131_072
                    && accessSurfacePadIds.size() <= 4_000_000L
                    && accessReplacementPadIds.size() <= 4_000_000L
                    && finiteAccessLandingRoots.size() <= 4_000_000L,
                    "Access surface index exceeds its hard budget");
        }

        /**
         * Checks that a landing is one 3x3 same-Y plane and records its center cell together with
         * the connector and landing roots.
         */
        private void registerFiniteAccessLanding(
                final ExactAuthoredPublicAccessClosure.GeneratedConnector connector,
                final ExactAuthoredPublicAccessClosure.ConnectorLanding landing) {
            // Collecting into a TreeSet drops duplicates, so the size check counts distinct cells.
            var cells = landing.surfaceCells().stream()
                    .map(ExactTerracedFunctionalGeometryClosure::cell)
                    .collect(Collectors.toCollection(TreeSet::new));
            require(cells.size() == 9, "Finite access landing candidate is not its exact 3x3 S7 landing");
            int minX = cells.stream().mapToInt(CellPosition::x).min().orElseThrow();
            int maxX = cells.stream().mapToInt(CellPosition::x).max().orElseThrow();
            int minZ = cells.stream().mapToInt(CellPosition::z).min().orElseThrow();
            int maxZ = cells.stream().mapToInt(CellPosition::z).max().orElseThrow();
            var y = cells.first().y();
            // Nine distinct cells spanning exactly 2 in X and Z on one Y fill the 3x3 box. For
            // example, X 10..12 and Z 5..7 give the center (11, y, 6).
            require(Math.subtractExact(maxX, minX) == 2
                    && Math.subtractExact(maxZ, minZ) == 2
                    && cells.stream().allMatch(cell -> cell.y() == y),
                    "Finite access landing candidate is not one exact 3x3 S7 plane");
            var guard = new CellPosition(Math.addExact(minX, 1), y, Math.addExact(minZ, 1));
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    require(cells.contains(new CellPosition(Math.addExact(guard.x(), dx),
                            guard.y(), Math.addExact(guard.z(), dz))),
                            "Finite access landing candidate is not centered on its 3x3 ring");
                }
            }
            // Level 0 keys the landing center. Repeated landings at one center add their roots to
            // the same set.
            var key = new AccessSupportKey(connector.padId(), guard, 0);
            var roots = finiteAccessLandingRoots.computeIfAbsent(key, ignored -> new TreeSet<>());
            roots.add(connector.rootSha256());
            roots.add(landing.rootSha256());
            require(finiteAccessLandingRoots.size() <= 4_000_000L,
                    "Finite access landing candidate budget exceeded");
        }

        /**
         * Prepares a bearing support plan for every indexed access surface cell; cells without
         * bearing fall back to a finite access-layer plan.
         */
        private void prepareIndexedAccessSupportPlans() {
            var deferredFailures = new TreeMap<AccessSupportKey, AccessSupportBearingFailure>();
            for (var anchor : accessSurfacePadIds.entrySet()) {
                for (var padId : anchor.getValue()) {
                    var key = new AccessSupportKey(padId, anchor.getKey(), 0);
                    try {
                        require(accessSupportPlans.put(key,
                                prepareBearingAccessSupportPlan(key.surface(), key.padId(), 0)) == null,
                                "S7 access support plan is repeated");
                    } catch (AccessSupportBearingFailure missingBearing) {
                        require(deferredFailures.put(key, missingBearing) == null,
                                "S7 access support failure is repeated");
                    }
                }
            }
            // Finite plans are prepared only after every bearing-backed plan is in place; if one
            // fails too, the original bearing failure is rethrown with it suppressed.
            for (var failure : deferredFailures.entrySet()) {
                var key = failure.getKey();
                try {
                    require(accessSupportPlans.put(key,
                            prepareFiniteAccessLayerPlan(key)) == null,
                            "Finite S7 access support plan is repeated");
                } catch (IllegalArgumentException replacementFailure) {
                    failure.getValue().addSuppressed(replacementFailure);
                    throw failure.getValue();
                }
            }
            // Every support cell of every plan becomes a replacement claim for its pad.
            for (var plan : accessSupportPlans.entrySet()) {
                for (var supportCell : plan.getValue()) {
                    accessReplacementPadIds.computeIfAbsent(supportCell.position(),
                            ignored -> new TreeSet<>()).add(plan.getKey().padId());
                }
            }
            require(accessSupportPlans.size() <= 4_000_000L
                    && accessReplacementPadIds.size() <= 4_000_000L,
                    "Prepared access support index exceeds its hard budget");
            // Built last, after all support plans exist.
            preparePublicWalkSupportIndex();
        }
    }

    private record AccessSupportCell(CellPosition position,
                                     CellDisposition disposition,
                                     List<String> finiteLayerEvidenceRootsSha256) {
        private AccessSupportCell(CellPosition position,
                                  CellDisposition disposition,
                                  List<String> finiteLayerEvidenceRootsSha256) {
            Objects.requireNonNull(position, "access support position");
            Objects.requireNonNull(disposition, "access support disposition");
            // A support cell is either verified or placed, never cleared.
            require(disposition != CellDisposition.CLEAR,
                    "Access support cannot be a clearance intent");
            List<String> roots = canonicalRoots(finiteLayerEvidenceRootsSha256,
                    "finite access-layer evidence", true);
            // Finite-layer evidence roots are allowed only on a placed block.
            require(roots.isEmpty() || disposition == CellDisposition.PLACE,
                    "Finite access-layer base is not a placed full block");
            this.position = position;
            this.disposition = disposition;
            this.finiteLayerEvidenceRootsSha256 = roots;
        }
    }

    /** Missing bearing under an access support cell; may be recovered by a finite layer plan. */
    private static final class AccessSupportBearingFailure extends IllegalArgumentException {
        private AccessSupportBearingFailure(final String message, final Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * entranceAccess is null for public-space connectors.
     */
    private record ConnectorEvidence(ExactAuthoredPublicAccessClosure.GeneratedConnector connector,
                                     String authoredRoot,
                                     ExactAuthoredPublicAccessClosure.EntranceAccess entranceAccess) {
    }

}
