package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class ExactTerracedFunctionalGeometryClosure {
    public enum CellDisposition { VERIFY, CLEAR, PLACE }
    private enum WorkKind { PAD, CORRIDOR, ACCESS, RETAINING_WALL, PUBLIC_SPACE }

    public record CellColumn(int x, int z) implements Comparable<CellColumn> {
        public CellColumn {
            // Casting to long before Math.abs matters because Math.abs(Integer.MIN_VALUE) stays
            // negative as an int and would pass the check. Both coordinates must lie within
            // ±30,000,000, with the bound itself allowed.
            require(Math.abs((long) x) <= 30_000_000L && Math.abs((long) z) <= 30_000_000L, "Functional column lies outside world bounds");
        }
        /**
         * Columns are ordered by x, then by z.
         */
        @Override public int compareTo(CellColumn other) { int value = Integer.compare(x, other.x); return value == 0 ? Integer.compare(z, other.z) : value; }
    }
    public record OrientedStair(CellPosition position, CityBuildingMetadataAdapter.Direction ascendingFacing, String rootSha256) implements Comparable<OrientedStair> {
        public OrientedStair { java.util.Objects.requireNonNull(position, "oriented stair position"); java.util.Objects.requireNonNull(ascendingFacing, "oriented stair ascent direction"); rootSha256 = requireRoot(rootSha256, "oriented stair"); }
        /**
         * The root is ignored when ordering, so two stairs that differ only by root compare as
         * equal.
         */
        @Override public int compareTo(OrientedStair other) { int value = position.compareTo(other.position); return value == 0 ? ascendingFacing.compareTo(other.ascendingFacing) : value; }
    }
    private record TargetColumn(String padId, String ownerId, int surfaceY, ExactTerracePadResolver.ResolvedPad pad) {}

    private record AccessSupportCell(CellPosition position, CellDisposition disposition, List<String> finiteLayerEvidenceRootsSha256) {
        private AccessSupportCell {
            Objects.requireNonNull(position, "access support position");
            Objects.requireNonNull(disposition, "access support disposition");
            // A support is never cleared. Finite-layer evidence roots are allowed only on a placed
            // cell, so a VERIFY support carries none.
            require(disposition != CellDisposition.CLEAR, "Access support cannot be a clearance intent");
            finiteLayerEvidenceRootsSha256 = canonicalRoots(finiteLayerEvidenceRootsSha256, "finite access-layer evidence", true);
            require(finiteLayerEvidenceRootsSha256.isEmpty() || disposition == CellDisposition.PLACE,
                    "Finite access-layer base is not a placed full block");
        }
    }

    private record ConnectorEvidence(ExactAuthoredPublicAccessClosure.GeneratedConnector connector, String authoredRoot,
            ExactAuthoredPublicAccessClosure.EntranceAccess entranceAccess) {}

    /**
     * Holds target columns, connector evidence and per-cell pad ownership indexes. Sorted maps
     * keep iteration order, and so the outputs, deterministic.
     */
    private static final class GeometryBuilder {
        private final BoundEvidence bound; private final List<ThroatGeometry> throatGeometries = new ArrayList<>();
        private final NavigableMap<CellColumn, TargetColumn> targetColumns = new TreeMap<>();
        private final NavigableMap<String, String> publicAccessIds = new TreeMap<>();
        private final NavigableMap<String, ConnectorEvidence> connectorsById = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> accessSurfacePadIds = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> accessReplacementPadIds = new TreeMap<>();
        private final NavigableMap<AccessSupportKey, List<AccessSupportCell>> accessSupportPlans = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> publicWalkSupportPadIds = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> publicGuardConstructionPadIds = new TreeMap<>();
        private final NavigableMap<String, List<CellPosition>> preparedAccessGuards = new TreeMap<>();
        private long accessSurfaceIndexVisits;

        private void preparePublicWalkSupportIndex() {
            // Ordering rule: this runs exactly once, before any access guard is prepared, and
            // later steps rely on that.
            require(publicWalkSupportPadIds.isEmpty() && preparedAccessGuards.isEmpty(),
                    "Public walking support must be indexed once before access guards");
            for (ExactAuthoredPublicAccessClosure.PublicSpaceAccess access : bound.publicSpacesByPad().values()) {
                ExactAuthoredPublicAccessClosure.GeneratedConnector connector = access.publicNetworkConnector();
                ExactTerracePadResolver.ResolvedPad pad = bound.padsById().get(access.padId());
                ConnectorEvidence evidence = connectorsById.get(connector.id());
                require(pad instanceof ExactTerracePadResolver.ResolvedPublicSpacePad
                        && connector.padId().equals(pad.id()) && connector.id().equals(publicAccessIds.get(pad.id()))
                        && evidence != null && evidence.entranceAccess() == null
                        && evidence.connector().rootSha256().equals(connector.rootSha256())
                        && evidence.authoredRoot().equals(access.rootSha256())
                        && connector.rootSha256().equals(connector.canonicalRootSha256()),
                        "Public walking support lacks its actual selected S7 connector");
                for (CellPosition walking : connectorSurfaceCells(connector, this::countAccessIndexVisits)) {
                    TreeSet<String> access0 = accessSurfacePadIds.get(walking);
                    // Walking cells shared with another pad, or absent from the surface index, are
                    // skipped. Only cells owned solely by this pad need a support plan.
                    if (access0 == null || !access0.equals(Set.of(pad.id()))) continue;
                    AccessSupportKey key = new AccessSupportKey(pad.id(), walking, 0);
                    List<AccessSupportCell> plans = accessSupportPlans.get(key);
                    require(plans != null, "Public walking surface lacks its prepared support plan");
                    for (AccessSupportCell plan : plans) {
                        countAccessIndexVisits(1L);
                        CellPosition support = plan.position(); TargetColumn target = targetColumns.get(new CellColumn(support.x(), support.z()));
                        TreeSet<String> owners = accessReplacementPadIds.get(support);
                        // A support is indexed only when it lies strictly above its column's
                        // target surface and this pad alone owns it for replacement.
                        if (target == null || !target.padId().equals(pad.id()) || support.y() <= target.surfaceY()
                                || owners == null || !owners.equals(Set.of(pad.id()))) continue;
                        require(support.x() == walking.x() && support.z() == walking.z() && support.y() < walking.y(),
                                "Public walking support differs from its actual vertical support ray");
                        publicWalkSupportPadIds.computeIfAbsent(support, ignored -> new TreeSet<>()).add(pad.id());
                        // The limit counts distinct cells, not pad entries within a cell.
                        require(publicWalkSupportPadIds.size() <= 4_000_000L,
                                "Public walking support index exceeds its hard budget");
                    }
                }
            }
        }

        private void preparePublicGuardConstructionIndex() {
            // This has to run after the access guards are prepared for every selected connector.
            // The key-set equality also guarantees that preparedAccessGuards.get below never
            // returns null for a bound connector.
            require(publicGuardConstructionPadIds.isEmpty()
                    && preparedAccessGuards.keySet().equals(connectorsById.keySet()),
                    "Public guard construction requires the complete selected S7 guard plans");
            for (ExactAuthoredPublicAccessClosure.PublicSpaceAccess access : bound.publicSpacesByPad().values()) {
                countAccessIndexVisits(1L);
                ExactAuthoredPublicAccessClosure.GeneratedConnector connector = access.publicNetworkConnector();
                ExactTerracePadResolver.ResolvedPad pad = bound.padsById().get(access.padId());
                ConnectorEvidence evidence = connectorsById.get(connector.id());
                require(pad instanceof ExactTerracePadResolver.ResolvedPublicSpacePad
                        && connector.padId().equals(pad.id()) && connector.id().equals(publicAccessIds.get(pad.id()))
                        && evidence != null && evidence.entranceAccess() == null
                        && evidence.connector().rootSha256().equals(connector.rootSha256())
                        && evidence.authoredRoot().equals(access.rootSha256())
                        && connector.rootSha256().equals(connector.canonicalRootSha256()),
                        "Public guard construction lacks its actual selected S7 connector");
                for (CellPosition guard : preparedAccessGuards.get(connector.id())) {
                    indexPublicGuardConstructionCell(pad, guard);
                    // The support cell is the one directly below the guard. subtractExact throws
                    // instead of wrapping when guard y is Integer.MIN_VALUE.
                    CellPosition support = new CellPosition(guard.x(), Math.subtractExact(guard.y(), 1), guard.z());
                    indexPublicGuardConstructionCell(pad, support);
                    // Guard supports are keyed with 1 and walking surfaces with 0. If a guard
                    // support has no plan, only the guard and its support cell get indexed.
                    AccessSupportKey key = new AccessSupportKey(pad.id(), support, 1);
                    for (AccessSupportCell plan : accessSupportPlans.getOrDefault(key, List.of())) {
                        require(plan.position().x() == support.x() && plan.position().z() == support.z()
                                && plan.position().y() < support.y(),
                                "Public guard construction differs from its actual support ray");
                        indexPublicGuardConstructionCell(pad, plan.position());
                    }
                }
            }
            // With no guard cells indexed there is nothing for a road intervention to remove, so
            // the walk over all owned interventions is skipped.
            if (publicGuardConstructionPadIds.isEmpty()) return;
            // Cells inside a road intervention's vertical span are dropped from the guard construction index.
            for (TerraceCorridorNetwork.OwnedIntervention owned : bound.roads().network().ownedInterventions()) {
                countAccessIndexVisits(1L);
                RoadCorridorPlanner.Intervention consumer = owned.intervention();
                // Removing keys through this subMap's key iterator writes through to
                // publicGuardConstructionPadIds. Each removed cell still counts toward the shared
                // visit budget.
                NavigableMap<CellPosition, TreeSet<String>> touched = publicGuardConstructionPadIds.subMap(
                        new CellPosition(consumer.x(), consumer.minY(), consumer.z()), true,
                        new CellPosition(consumer.x(), consumer.maxY(), consumer.z()), true);
                Iterator<CellPosition> iterator = touched.keySet().iterator();
                while (iterator.hasNext()) {
                    countAccessIndexVisits(1L);
                    iterator.next();
                    iterator.remove();
                }
            }
        }

        private void indexPublicGuardConstructionCell(ExactTerracePadResolver.ResolvedPad pad, CellPosition position) {
            countAccessIndexVisits(1L);
            TargetColumn target = targetColumns.get(new CellColumn(position.x(), position.z()));
            TreeSet<String> owners = accessReplacementPadIds.get(position);
            // Cells that fail these checks are skipped quietly rather than rejected. A cell is
            // kept only if its column targets this pad, it sits one or two blocks above that
            // surface (surface 64 keeps y 65 and 66), and this pad alone owns it for replacement.
            if (target == null || !target.padId().equals(pad.id()) || position.y() <= target.surfaceY()
                    || position.y() > target.surfaceY() + 2L || owners == null || !owners.equals(Set.of(pad.id()))) return;
            require(!insideNativeReservation(position), "Public guard construction intersects native payload/basement");
            publicGuardConstructionPadIds.computeIfAbsent(position, ignored -> new TreeSet<>()).add(pad.id());
            require(publicGuardConstructionPadIds.size() <= 4_000_000L,
                    "Public guard construction index exceeds its hard budget");
        }

        /**
         * One budget of 4,000,000 visits is shared by both pre-indexes. addExact throws on long
         * overflow before the limit is compared.
         */
        private void countAccessIndexVisits(long count) {
            require(count >= 0L, "Access index visit count is negative");
            accessSurfaceIndexVisits = Math.addExact(accessSurfaceIndexVisits, count);
            require(accessSurfaceIndexVisits <= 4_000_000L,
                    "Access surface pre-index visit budget exceeded");
        }

        private void deriveEntranceThroat(ConnectorEvidence evidence, ExactAuthoredPublicAccessClosure.GeneratedConnector connector, String authoredRoot) {
            ExactAuthoredPublicAccessClosure.EntranceAccess access = java.util.Objects.requireNonNull(evidence.entranceAccess(), "entrance access");
            ExactAuthoredPublicAccessClosure.EntranceThroat throat = access.entranceThroat();
            require(throat.widthBlocks() == 1 && throat.padId().equals(connector.padId())
                    && throat.outward() == access.worldOutwardFacing() && throat.rootSha256().equals(throat.canonicalRootSha256())
                    && throat.projectedNativePaddingRootSha256().equals(bound.nativePaddingRoots().get(throat.padId()))
                    && throat.centerline().getFirst().equals(access.firstUnprovenGeneratedHandoff()),
                    "S7 entrance throat breaks pad, direction or root binding");
            // The throat ends one block beside the connector's first station, at the same height.
            // The connector's entry direction must point from the throat end to that station.
            CatalogPlacementTransform.WorldPosition startBase = connector.centerline().getFirst().worldPosition();
            CatalogPlacementTransform.WorldPosition startSurface = throat.centerline().getLast();
            require(cardinalDistance(startSurface, startBase) == 1 && startBase.y() == startSurface.y()
                            && connector.entryDirection() == horizontalDirection(startSurface, startBase),
                    "S7 entrance throat is not level and contiguous with its flat START landing");
            TreeMap<CellPosition, CityBuildingMetadataAdapter.Direction> throatStairs = new TreeMap<>();
            for (int ii = 1; ii < throat.centerline().size(); ii++) {
                registerUpperStair(throat.centerline().get(ii - 1), throat.centerline().get(ii), throatStairs);
            }
            List<CellPosition> surfaces = new ArrayList<>();
            List<CellPosition> supports = new ArrayList<>();
            List<CellPosition> clearances = new ArrayList<>();
            List<CellPosition> stairs = new ArrayList<>();
            List<OrientedStair> orientedStairs = new ArrayList<>();
            List<String> entranceOwners = List.of(evidence.authoredRoot(), throat.rootSha256(), throat.projectedNativePaddingRootSha256());
            for (CatalogPlacementTransform.WorldPosition handoff : throat.centerline()) {
                CellPosition surface = cell(handoff);
                CityBuildingMetadataAdapter.Direction ascent = throatStairs.get(surface);
                requireDryKnown(surface, true);
                // A surface becomes a stair surface only when a height step ends on it.
                add(surface, ascent == null ? CellRole.ENTRANCE_THROAT_SURFACE : CellRole.STAIR_SURFACE, CellDisposition.PLACE,
                        List.of(throat.padId()), entranceOwners, WorkKind.ACCESS);
                surfaces.add(surface);
                if (ascent != null) {
                    stairs.add(surface);
                    orientedStairs.add(new OrientedStair(surface, ascent, orientedStairRoot(throat.rootSha256(), surface, ascent)));
                }
                // Two air cells are cleared above every throat surface, so a surface at 64 clears
                // 65 and 66.
                for (int ii = 1; ii <= 2; ii++) {
                    CellPosition clearance = new CellPosition(surface.x(), Math.addExact(surface.y(), ii), surface.z());
                    requireDryKnown(clearance, true);
                    add(clearance, CellRole.CLEARANCE_AIR, CellDisposition.CLEAR, List.of(throat.padId()), entranceOwners, WorkKind.ACCESS);
                    clearances.add(clearance);
                }
                supports.addAll(deriveAccessSupport(surface, throat.padId(), entranceOwners));
            }
            String geometryRoot = throatGeometryRoot(throat, evidence.authoredRoot(), surfaces, supports, clearances, stairs, orientedStairs);
            throatGeometries.add(new ThroatGeometry(throat.id(), throat.padId(), evidence.authoredRoot(), throat.rootSha256(),
                    throat.projectedNativePaddingRootSha256(), surfaces, supports, clearances, stairs, orientedStairs,
                    geometryRoot));
        }

        /**
         * The stair goes on the higher of the two cells and faces from the lower cell toward it,
         * whichever order the pair comes in. For example, (0,64,0)→(1,65,0) and (1,65,0)→(0,64,0)
         * both put a stair at (1,65,0) facing toward +x. A level pair returns null and registers
         * nothing.
         */
        private CityBuildingMetadataAdapter.Direction registerUpperStair(
                CatalogPlacementTransform.WorldPosition lower, CatalogPlacementTransform.WorldPosition upper,
                Map<CellPosition, CityBuildingMetadataAdapter.Direction> stairs) {
            // A transition moves exactly one block along x or z, never diagonally, and changes
            // height by at most one.
            require(cardinalDistance(lower, upper) == 1 && Math.abs(Math.subtractExact(upper.y(), lower.y())) <= 1,
                    "S7 access transition is not block-cardinal and step-bounded");
            int step = Math.subtractExact(upper.y(), lower.y());
            if (step == 0) return null;
            CatalogPlacementTransform.WorldPosition bottom = step > 0 ? lower : upper;
            CatalogPlacementTransform.WorldPosition top = step > 0 ? upper : lower;
            CityBuildingMetadataAdapter.Direction facing = horizontalDirection(bottom, top);
            // When two transitions reach the same top cell they must agree on its facing, or the
            // build fails.
            CityBuildingMetadataAdapter.Direction previous = stairs.putIfAbsent(cell(top), facing);
            require(previous == null || previous == facing, "S7 access transition requires conflicting stair facings");
            return facing;
        }

        /**
         * This is the Manhattan distance over x and z only, ignoring y. Exact arithmetic throws
         * rather than wrapping.
         */
        private int cardinalDistance(CatalogPlacementTransform.WorldPosition left, CatalogPlacementTransform.WorldPosition right) {
            return Math.addExact(Math.abs(Math.subtractExact(right.x(), left.x())),
                    Math.abs(Math.subtractExact(right.z(), left.z())));
        }

        private void validateConnectorLandings(ExactAuthoredPublicAccessClosure.GeneratedConnector connector) {
            TreeSet<CellPosition> stairSurfaces = new TreeSet<>();
            for (int stair : stairFacings(connector).keySet()) {
                connector.widthBands().get(stair).surfaceCells().stream().map(ExactTerracedFunctionalGeometryClosure::cell)
                        .forEach(stairSurfaces::add);
            }
            TreeSet<String> credited = new TreeSet<>();
            for (ExactAuthoredPublicAccessClosure.ConnectorLanding landing : connector.landings()) {
                // Each landing is a 3x3 of nine distinct cells, all at its anchor's height, and
                // the anchor is the centerline position at its station.
                require(landing.rootSha256().equals(landing.canonicalRootSha256())
                                && landing.stationIndex() < connector.centerline().size()
                                && landing.anchor().equals(connector.centerline().get(landing.stationIndex()).worldPosition())
                                && landing.surfaceCells().size() == 9
                                && new HashSet<>(landing.surfaceCells()).size() == 9
                                && landing.surfaceCells().stream().allMatch(position -> position.y() == landing.anchor().y()),
                        "S7 connector landing breaks its exact root/station/3x3 closure");
                // Flat landings must not overlap any stair surface from a stair station's width
                // band.
                require(landing.surfaceCells().stream().map(ExactTerracedFunctionalGeometryClosure::cell)
                                .noneMatch(stairSurfaces::contains), "S7 explicit flat landing overlaps a STAIR_SURFACE at connector " + connector.id() + ", kind=" + landing.kind() + ", station=" + landing.stationIndex());
                // Each kind/station pair may be credited only once.
                require(credited.add(landing.kind().name() + ":" + landing.stationIndex()),
                        "S7 repeats a connector landing kind/station");
            }
            int last = connector.centerline().size() - 1;
            TreeSet<String> expected = new TreeSet<>();
            expected.add(ExactAuthoredPublicAccessClosure.ConnectorLandingKind.START.name() + ":0");
            expected.add(ExactAuthoredPublicAccessClosure.ConnectorLandingKind.END.name() + ":" + last);
            // A one-station centerline has no segment to read a heading from, so the connector's
            // outward direction serves as the start heading.
            CityBuildingMetadataAdapter.Direction startHeading = last == 0 ? connector.outward()
                    : horizontalDirection(connector.centerline().get(0).worldPosition(), connector.centerline().get(1).worldPosition());
            // A turn is required at station 0 when the connector is entered in a direction other
            // than its first segment.
            if (connector.entryDirection() != startHeading) expected.add(ExactAuthoredPublicAccessClosure.ConnectorLandingKind.TURN.name() + ":0");
            for (int ii = 1; ii <= last; ii++) {
                CityBuildingMetadataAdapter.Direction incoming = horizontalDirection(
                        connector.centerline().get(ii - 1).worldPosition(), connector.centerline().get(ii).worldPosition());
                // At the last station the outgoing heading is the outward direction. For example,
                // stations going east then north with outward north expect START:0, TURN:1 and
                // END:2, plus TURN:0 when the entry direction is not east.
                CityBuildingMetadataAdapter.Direction outgoing = ii < last ? horizontalDirection(connector.centerline().get(ii).worldPosition(),
                        connector.centerline().get(ii + 1).worldPosition()) : connector.outward();
                if (incoming != outgoing) expected.add(ExactAuthoredPublicAccessClosure.ConnectorLandingKind.TURN.name() + ":" + ii);
            }
            // Equality rejects both missing and extra landings.
            require(credited.equals(expected), "S7 connector landing set differs from exact START/TURN/END headings");
        }
    }
}
