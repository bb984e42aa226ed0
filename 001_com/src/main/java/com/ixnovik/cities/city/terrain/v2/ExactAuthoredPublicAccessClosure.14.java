package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrain.NaturalTerrainProfile;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.LongConsumer;

/**
 * Prepared, root-checked contexts against which generated connectors are validated using S4
 * terrain, S5 pads and S6 roads.
 */
public final class ExactAuthoredPublicAccessClosure {

    public enum ConnectorRejectionReason {
        EDGE_GUARD_SCOPE_OR_GEOMETRY, SPAWN_LANDING_RESERVATION, LANDING_SAFE_GRADE,
        HANDOFF_PLANE, INTERVENTION_DOMAIN, VEHICLE_SURFACE_OVERLAP, ROAD_INTERVENTION_CONFLICT,
        NATIVE_SOURCE_OR_PADDING_OVERLAP, THROAT_CONNECTOR_OVERLAP, WORLD_HEIGHT
    }

    /** Spawn-landing footprint of a public-space pad, reserved against connectors. */
    private record SpawnLandingReservation(
            int minX, int minZ, int maxXExclusive, int maxZExclusive) {

        /** Returns whether the point is inside the reserved landing footprint. */
        private boolean contains(int x, int z) {
            return x >= minX && x < maxXExclusive && z >= minZ && z < maxZExclusive;
        }
    }

    /**
     * One exact S4-S6 context shared by every connector candidate checked against it.
     */
    public static final class PreparedConnectorEdgeScope {
        private final ExactTerraceTerrainSnapshotDerivation.Receipt terrain;
        private final String padRoot;
        private final String roadRoot;
        private final String coarseRoot;
        private final PreparedConnectorTerrain preparedTerrain;
        private final PreparedConnectorRoadSpace roadSpace;
        private final long preparationCellVisits;
        private final String rootSha256;

        /**
         * Every receipt must match its own canonical root and cross-reference the others before
         * any index is built, so a scope can never mix evidence from different derivations.
         */
        private PreparedConnectorEdgeScope(
                ExactTerraceTerrainSnapshotDerivation.Receipt terrain,
                ExactTerracePadResolver.Receipt pads,
                ExactTerracedLocalRoadNetworkSolver.Receipt roads) {
            this.terrain = Objects.requireNonNull(terrain, "connector edge S4 terrain");
            Objects.requireNonNull(pads, "connector edge S5 pads");
            Objects.requireNonNull(roads, "connector edge S6 roads");
            requireRootEquals(terrain.rootSha256(), terrain.canonicalRootSha256(), "connector edge S4");
            requireRootEquals(pads.rootSha256(), pads.canonicalRootSha256(), "connector edge S5");
            requireRootEquals(roads.rootSha256(), roads.canonicalRootSha256(), "connector edge S6");
            requireRootEquals(terrain.rootSha256(),
                    pads.exactTerraceSnapshotDerivationRootSha256(), "connector edge S4/S5");
            requireRootEquals(terrain.terraceTerrainSnapshotRootSha256(),
                    roads.terraceTerrainSnapshotRootSha256(), "connector edge S4/S6 snapshot");
            requireRootEquals(terrain.rootSha256(),
                    roads.exactTerraceSnapshotDerivationRootSha256(), "connector edge S4/S6");
            requireRootEquals(pads.rootSha256(),
                    roads.exactTerracePadResolutionRootSha256(), "connector edge S5/S6");
            requireRootEquals(terrain.planningBasisRootSha256(),
                    pads.planningBasisRootSha256(), "connector edge S4/S5 basis");
            requireRootEquals(terrain.planningBasisRootSha256(),
                    roads.planningBasisRootSha256(), "connector edge S4/S6 basis");
            // Only evidence that neither is runtime-eligible nor authorizes materialization is
            // accepted; any authorizing receipt fails construction.
            require(!terrain.runtimeEligible() && !terrain.authorizesMaterialization()
                    && !pads.runtimeEligible() && !pads.authorizesMaterialization()
                    && !roads.runtimeEligible() && !roads.authorizesMaterialization(),
                    "Connector edge context requires non-authorizing evidence");
            this.padRoot = pads.rootSha256();
            this.roadRoot = roads.rootSha256();
            this.coarseRoot = pads.coarseLayoutReceiptRootSha256();
            // Both indexes charge one shared counter, so preparationCellVisits is the sum of
            // terrain and road-space indexing work.
            ConnectorSearchWork work = new ConnectorSearchWork();
            this.preparedTerrain = new PreparedConnectorTerrain(
                    terrain, pads, work::addCellVisits);
            this.roadSpace = prepareConnectorRoadSpace(roads.network(), work::addCellVisits);
            this.preparationCellVisits = work.candidateCellVisits();
            // The scope root binds the S4, S5 and S6 roots and the preparation visit count, so
            // different indexing work yields a different root.
            this.rootSha256 = connectorEdgeScopeRoot(
                    terrain.rootSha256(), padRoot, roadRoot, preparationCellVisits);
        }

        public String rootSha256() { return rootSha256; }
        public long preparationCellVisits() { return preparationCellVisits; }

        /**
         * Reuse of a prepared scope is allowed only with the same S5 and S6 receipts it was built
         * from.
         */
        private void requireBound(ExactTerracePadResolver.Receipt pads,
                ExactTerracedLocalRoadNetworkSolver.Receipt roads) {
            requireRootEquals(padRoot, pads.rootSha256(), "prepared connector edge S5 reuse");
            requireRootEquals(roadRoot, roads.rootSha256(), "prepared connector edge S6 reuse");
        }

        /**
         * The foreign-root check runs first; the surface cells are derived once and shared by the
         * landing, road-space and guard-scope checks.
         */
        void requireCandidate(GeneratedConnector connector,
                List<CatalogPlacementTransform.WorldPosition> stairPositions,
                LongConsumer work) {
            // This is an IllegalStateException rather than a ConnectorGeometryRejection, so it
            // carries no ConnectorRejectionReason.
            if (!roadRoot.equals(connector.exactRoadNetworkReceiptRootSha256())) {
                throw new IllegalStateException("Connector edge candidate has a foreign S6 root");
            }
            requireRootEquals(roadSpace.networkRootSha256(),
                    connector.roadNetworkRootSha256(), "connector road-space actual network");
            TreeSet<ExactTerracedFunctionalGeometryClosure.CellPosition> surface =
                    ExactTerracedFunctionalGeometryClosure.connectorSurfaceCells(connector, work);
            requireSpawnLandingReservation(preparedTerrain, connector.padId(), surface, Set.of(), work);
            requireConnectorRoadSpace(roadSpace, connector.centerline(), connector.widthBands(),
                    surface, stairPositions, work);
            requireConnectorGuardScope(preparedTerrain, roadSpace.ordinaryRoadJoins,
                    rootSha256, connector.padId(), connector.id(), surface, stairPositions, work);
        }
    }

    /** Exact S6 road/headroom columns with owner-derived full or lower sealing authority. */
    static final class PreparedConnectorRoadSpace {
        private final String networkRoot;
        private final Map<ExactTerracedFunctionalGeometryClosure.CellColumn,
                List<TerraceCorridorNetwork.OwnedIntervention>> columns;
        private final Set<ExactTerracedFunctionalGeometryClosure.CellPosition> ordinaryRoadJoins;
        private final Set<ExactTerracedFunctionalGeometryClosure.CellPosition> fullOrdinarySurfaces;

        /**
         * Indexes owned interventions by (x, z) column so each connector cell inspects only the
         * interventions in its own column.
         */
        private PreparedConnectorRoadSpace(TerraceCorridorNetwork.Network network, LongConsumer work) {
            Objects.requireNonNull(network, "actual connector road network");
            Objects.requireNonNull(work, "connector road index work");
            this.networkRoot = network.rootSha256();
            TreeMap<ExactTerracedFunctionalGeometryClosure.CellColumn,
                    List<TerraceCorridorNetwork.OwnedIntervention>> mutableColumns = new TreeMap<>();
            long ownedColumns = 0L;
            for (TerraceCorridorNetwork.OwnedIntervention owned : network.ownedInterventions()) {
                work.accept(1L);
                RoadCorridorPlanner.Intervention intervention = owned.intervention();
                mutableColumns.computeIfAbsent(new ExactTerracedFunctionalGeometryClosure.CellColumn(
                        intervention.x(), intervention.z()), ignored -> new ArrayList<>()).add(owned);
                // The counter counts every intervention rather than distinct columns, so the bound
                // caps the total number of interventions.
                require(++ownedColumns <= ExactTerracedFunctionalGeometryClosure.WorkCounters.maximumFunctionalCells(),
                        "Connector owned-road interval index exceeds the existing functional-cell bound");
            }
            TreeMap<ExactTerracedFunctionalGeometryClosure.CellColumn,
                    List<TerraceCorridorNetwork.OwnedIntervention>> immutableColumns = new TreeMap<>();
            for (Map.Entry<ExactTerracedFunctionalGeometryClosure.CellColumn,
                    List<TerraceCorridorNetwork.OwnedIntervention>> column : mutableColumns.entrySet()) {
                // Copying a column is charged one visit plus one per intervention; for example, a
                // column with 3 interventions costs 4.
                work.accept(Math.addExact(1L, column.getValue().size()));
                immutableColumns.put(column.getKey(), List.copyOf(column.getValue()));
            }
            work.accept(immutableColumns.size());
            // Order is lost here, but columns are only read through getOrDefault.
            this.columns = Map.copyOf(immutableColumns);
            HashSet<ExactTerracedFunctionalGeometryClosure.CellPosition> ordinary = new HashSet<>();
            HashSet<ExactTerracedFunctionalGeometryClosure.CellPosition> fullOrdinary = new HashSet<>();
            for (TerraceCorridorNetwork.OwnedSurface owned : network.ownedSurfaces()) {
                work.accept(1L);
                RoadCorridorPlanner.Surface surface = owned.surface();
                // Only SURFACE and OPEN_CUT segments count as ordinary road; every other segment
                // is skipped.
                if (surface.segment() != RoadCorridorPlanner.Segment.SURFACE
                        && surface.segment() != RoadCorridorPlanner.Segment.OPEN_CUT) continue;
                ExactTerracedFunctionalGeometryClosure.CellPosition position =
                        new ExactTerracedFunctionalGeometryClosure.CellPosition(
                                surface.x(), surface.bodyY(), surface.z());
                ordinary.add(position);
                // Lower slabs are ordinary joins but not full surfaces, so a connector surface
                // overlapping an intervention on a lower slab is rejected.
                if (!surface.isLowerSlab()) fullOrdinary.add(position);
                require(ordinary.size() <= ExactTerracedFunctionalGeometryClosure.WorkCounters.maximumFunctionalCells(),
                        "Connector ordinary-road surface index exceeds the existing functional-cell bound");
            }
            work.accept(Math.addExact((long) ordinary.size(), (long) fullOrdinary.size()));
            this.ordinaryRoadJoins = Set.copyOf(ordinary);
            this.fullOrdinarySurfaces = Set.copyOf(fullOrdinary);
        }

        String networkRootSha256() { return networkRoot; }

        /**
         * Checks the surface cell (offset 0) and two headroom cells (offsets 1 and 2) against
         * interventions in the same column. A column with no interventions always passes. Work is
         * 1 + 3 × (1 + column size); for example, 2 interventions cost 10.
         */
        void requireSurfaceAndHeadroom(
                ExactTerracedFunctionalGeometryClosure.CellPosition surface, boolean stair,
                LongConsumer work) {
            Objects.requireNonNull(surface, "connector road-space surface");
            Objects.requireNonNull(work, "connector road-space work");
            work.accept(1L);
            List<TerraceCorridorNetwork.OwnedIntervention> column = columns.getOrDefault(
                    new ExactTerracedFunctionalGeometryClosure.CellColumn(surface.x(), surface.z()), List.of());
            for (int claimOffset = 0; claimOffset <= 2; claimOffset++) {
                work.accept(1L);
                ExactTerracedFunctionalGeometryClosure.CellPosition claim = new ExactTerracedFunctionalGeometryClosure.CellPosition(
                        surface.x(), Math.addExact(surface.y(), claimOffset), surface.z());
                for (TerraceCorridorNetwork.OwnedIntervention owned : column) {
                    work.accept(1L);
                    RoadCorridorPlanner.Intervention intervention = owned.intervention();
                    // Intervention y bounds are inclusive at both ends.
                    if (claim.y() < intervention.minY() || claim.y() > intervention.maxY()) continue;
                    RoadCorridorPlanner.Action action = intervention.action();
                    // Headroom may only share clearing actions; the surface may only join a full ordinary road surface.
                    boolean disqualifying = claimOffset > 0
                            ? action != RoadCorridorPlanner.Action.CLEARANCE
                            && action != RoadCorridorPlanner.Action.EXCAVATION
                            : stair || !fullOrdinarySurfaces.contains(surface)
                            || (action != RoadCorridorPlanner.Action.SURFACE
                            && action != RoadCorridorPlanner.Action.LOCAL_DECK);
                    // The first disqualifying overlap throws, so the message reports the lowest
                    // offending offset and the first such intervention in column order.
                    if (!disqualifying) continue;
                    throw new ConnectorGeometryRejection(
                            ConnectorRejectionReason.ROAD_INTERVENTION_CONFLICT,
                            "Connector conflicts with an actual owned road interval: claim="
                            + (claimOffset == 0 ? "SURFACE" : "HEADROOM") + "; position=" + claim
                            + "; connector_surface=" + surface + "; stair=" + stair + "; action=" + action
                            + "; min_y=" + intervention.minY() + "; max_y=" + intervention.maxY()
                            + "; owner=" + owned.ownerLinkId() + "; owned_root=" + owned.rootSha256()
                            + "; network_root=" + networkRoot);
                }
            }
        }
    }

    /** Exact S4/S5 column indexes of pad targets, water caps, footprint-roof halos and spawn landings. */
    private static final class PreparedConnectorTerrain {
        private final ExactTerraceTerrainSnapshotDerivation.Receipt terrain;
        private final ExactTerracePadResolver.Receipt pads;
        private final Map<ExactTerracedFunctionalGeometryClosure.CellColumn,
                ExactTerracePadResolver.ResolvedPad> targets;
        private final Map<ExactTerracedFunctionalGeometryClosure.CellColumn,
                ExactTerracePadResolver.ResolvedSurfaceWaterCap> roofs;
        private final Set<ExactTerracedFunctionalGeometryClosure.CellColumn> footprintRoofHalo;
        private final Map<String, SpawnLandingReservation> spawnLandingReservations;
        private final String rootSha256;

        /**
         * Repeats the S4/S5 root checks so this index never depends on the caller having validated
         * them.
         */
        private PreparedConnectorTerrain(ExactTerraceTerrainSnapshotDerivation.Receipt terrain,
                ExactTerracePadResolver.Receipt pads, LongConsumer work) {
            this.terrain = Objects.requireNonNull(terrain, "connector S4 terrain");
            this.pads = Objects.requireNonNull(pads, "connector S5 pads");
            requireRootEquals(terrain.rootSha256(), terrain.canonicalRootSha256(), "connector S4");
            requireRootEquals(pads.rootSha256(), pads.canonicalRootSha256(), "connector S5");
            requireRootEquals(terrain.rootSha256(),
                    pads.exactTerraceSnapshotDerivationRootSha256(), "connector S4/S5");
            requireRootEquals(terrain.planningBasisRootSha256(),
                    pads.planningBasisRootSha256(), "connector S4/S5 basis");

            TreeMap<ExactTerracedFunctionalGeometryClosure.CellColumn,
                    ExactTerracePadResolver.ResolvedPad> targetIndex = new TreeMap<>();
            TreeMap<String, SpawnLandingReservation> landings = new TreeMap<>();
            for (ExactTerracePadResolver.ResolvedPad pad : pads.resolvedPads()) {
                work.accept(1L);
                if (pad instanceof ExactTerracePadResolver.ResolvedPublicSpacePad publicPad) {
                    // Only public-space pads can reserve a spawn landing; a null result means the
                    // pad reserves none.
                    SpawnLandingReservation landing = spawnLandingReservation(publicPad);
                    if (landing != null) {
                        // A pad id may hold at most one landing reservation.
                        require(landings.put(pad.id(), landing) == null,
                                "Connector edge context has repeated spawn-landing reservations");
                    }
                }
                // Long counters keep origin + width from overflowing int; toIntExact still throws
                // if a covered column lies outside int range. For example, origin x 5 with width 3
                // covers x 5, 6 and 7.
                for (long x = pad.origin().x(); x < (long) pad.origin().x() + pad.width(); x++) {
                    for (long z = pad.origin().z(); z < (long) pad.origin().z() + pad.depth(); z++) {
                        work.accept(1L);
                        // Each column may belong to at most one pad; any overlap fails
                        // construction.
                        require(targetIndex.put(new ExactTerracedFunctionalGeometryClosure.CellColumn(
                                Math.toIntExact(x), Math.toIntExact(z)), pad) == null,
                                "Connector edge context has overlapping S5 pad targets");
                        // Checked after every insert, so construction fails as soon as the fixed
                        // 131072-column cap is passed.
                        require(targetIndex.size() <= 131072,
                                "Connector edge S5 target index exceeds its existing column bound");
                    }
                }
            }
            TreeMap<ExactTerracedFunctionalGeometryClosure.CellColumn,
                    ExactTerracePadResolver.ResolvedSurfaceWaterCap> roofIndex = new TreeMap<>();
            for (ExactTerracePadResolver.ResolvedSurfaceWaterCap roof : pads.surfaceWaterCaps()) {
                work.accept(1L);
                // At most one water cap per column.
                require(roofIndex.put(new ExactTerracedFunctionalGeometryClosure.CellColumn(
                        roof.cell().x(), roof.cell().z()), roof) == null,
                        "Connector edge context has repeated S5 cap columns");
            }
            HashSet<ExactTerracedFunctionalGeometryClosure.CellColumn> coveredRoofHalo = new HashSet<>();
            for (ExactFinitePadSubbase.Plan plan : pads.finitePadSubbases()) {
                work.accept(1L);
                for (ExactFinitePadSubbase.Component component : plan.components()) {
                    work.accept(1L);
                    // Only water-roof components contribute to the halo.
                    if (!component.waterRoof()) continue;
                    for (NaturalTerrainProfile.Cell column : component.columns()) {
                        // The halo is the column plus its four orthogonal neighbours, without
                        // diagonals. For example, column (3, 4) adds (3, 4), (2, 4), (3, 3), (3,
                        // 5) and (4, 4); the set removes overlaps between neighbouring columns.
                        for (int[] offset : new int[][] {
                                {0, 0}, {-1, 0}, {0, -1}, {0, 1}, {1, 0}}) {
                            work.accept(1L);
                            coveredRoofHalo.add(new ExactTerracedFunctionalGeometryClosure.CellColumn(
                                    Math.addExact(column.x(), offset[0]),
                                    Math.addExact(column.z(), offset[1])));
                            require(coveredRoofHalo.size() <= ExactTerracedFunctionalGeometryClosure.WorkCounters
                                    .maximumFunctionalCells(), "Connector edge footprint-roof index exceeds the S8 bound");
                        }
                    }
                }
            }
            // Charges the final copies of all three indexes.
            work.accept(Math.addExact(Math.addExact((long) targetIndex.size(), (long) roofIndex.size()),
                    coveredRoofHalo.size()));
            this.targets = Map.copyOf(targetIndex);
            this.roofs = Map.copyOf(roofIndex);
            this.footprintRoofHalo = Set.copyOf(coveredRoofHalo);
            this.spawnLandingReservations = Map.copyOf(landings);
            // The root hashes only the schema and the S4 and S5 roots, because every index here is
            // built from those two receipts.
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            field(digest, "schema", "dtc-cities:connector-terrain-index:v1");
            field(digest, "s4_root", terrain.rootSha256());
            field(digest, "s5_root", pads.rootSha256());
            this.rootSha256 = HexFormat.of().formatHex(digest.digest());
        }

        /**
         * A water height is permitted if the owner column lies in a footprint-roof halo, or is
         * accepted by the support-roof check or the natural-shore check, tried in that order. The
         * at column may have no cap or pad target, in which case null is passed on.
         */
        private boolean permittedWaterHeight(
                ExactTerracedFunctionalGeometryClosure.CellPosition at,
                ExactTerracedFunctionalGeometryClosure.CellPosition owner,
                int height, String name, LongConsumer work) {
            work.accept(1L);
            ExactTerracedFunctionalGeometryClosure.CellColumn atColumn =
                    new ExactTerracedFunctionalGeometryClosure.CellColumn(at.x(), at.z());
            ExactTerracedFunctionalGeometryClosure.CellColumn ownerColumn =
                    new ExactTerracedFunctionalGeometryClosure.CellColumn(owner.x(), owner.z());
            return footprintRoofHalo.contains(ownerColumn)
                    || ExactTerracedFunctionalGeometryClosure.samePadSupportRoofWater(
                    roofs.get(atColumn), owner.x(), height, owner.z(), at, name)
                    || ExactTerracedFunctionalGeometryClosure.samePadNaturalShoreWater(terrain, targets.get(atColumn),
                    targets.containsKey(ownerColumn), owner.x(), height, owner.z(), at, name, work);
        }
    }
}
