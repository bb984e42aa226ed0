package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;

import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.LongConsumer;
import java.util.function.Predicate;

public final class ExactAuthoredPublicAccessClosure {

    public record ProjectedCell(
            SourcePosition sourcePosition,
            CatalogPlacementTransform.WorldPosition worldPosition,
            String sourceBlockState,
            boolean openable
    ) {
        /**
         * The state is stored as given, but a blank state is rejected here so it can never reach a
         * canonical hash.
         */
        public ProjectedCell {
            Objects.requireNonNull(sourcePosition, "source position");
            Objects.requireNonNull(worldPosition, "world position");
            sourceBlockState = Objects.requireNonNull(sourceBlockState,
                    "source block state");
            require(!sourceBlockState.isBlank(), "Source block state is blank");
        }

        /**
         * The prefix lets the same cell layout be hashed under different roles without two roles
         * producing identical field names.
         */
        private void writeCanonical(MessageDigest digest, String prefix) {
            sourcePosition.writeCanonical(digest, prefix + "_source");
            field(digest, prefix + "_world_x", worldPosition.x());
            field(digest, prefix + "_world_y", worldPosition.y());
            field(digest, prefix + "_world_z", worldPosition.z());
            field(digest, prefix + "_source_block_state", sourceBlockState);
            field(digest, prefix + "_openable", openable);
        }
    }

    public enum ConnectorRejectionReason {
        EDGE_GUARD_SCOPE_OR_GEOMETRY,
        SPAWN_LANDING_RESERVATION,
        LANDING_SAFE_GRADE,
        HANDOFF_PLANE,
        INTERVENTION_DOMAIN,
        VEHICLE_SURFACE_OVERLAP,
        ROAD_INTERVENTION_CONFLICT,
        NATIVE_SOURCE_OR_PADDING_OVERLAP,
        THROAT_CONNECTOR_OVERLAP,
        WORLD_HEIGHT
    }

    private record ConnectorShape(List<ConnectorStation> centerline,
                                  List<ConnectorBand> widthBands,
                                  List<ConnectorLanding> landings) {

        /**
         * The lists are copied so a shape cannot change after requireConnectorShape has checked
         * it, and List.copyOf also rejects null elements.
         */
        private ConnectorShape {
            centerline = List.copyOf(centerline);
            widthBands = List.copyOf(widthBands);
            landings = List.copyOf(landings);
        }
    }

    public record PayloadRead(String resourceId, String sha256) {
        public PayloadRead {
            Objects.requireNonNull(resourceId, "read payload resource ID");
            requireRoot(sha256, "read payload");
        }

        private void writeCanonical(MessageDigest digest) {
            field(digest, "read_payload_resource_id", resourceId);
            field(digest, "read_payload_sha256", sha256);
        }
    }

    /**
     * The ordering comes from SOURCE_POSITION_ORDER, and the sortedness check on native padding
     * writes depends on it, so changing that order invalidates existing closures.
     */
    public record SourcePosition(int x, int y, int z) implements Comparable<SourcePosition> {
        @Override
        public int compareTo(SourcePosition other) {
            return SOURCE_POSITION_ORDER.compare(this, other);
        }

        private void writeCanonical(MessageDigest digest, String prefix) {
            field(digest, prefix + "_x", x);
            field(digest, prefix + "_y", y);
            field(digest, prefix + "_z", z);
        }
    }

    public record ProjectedNativePaddingWrite(SourcePosition sourcePosition,
                                              CatalogPlacementTransform.WorldPosition worldPosition,
                                              String sourceBlockState) {
        public ProjectedNativePaddingWrite {
            Objects.requireNonNull(sourcePosition, "native padding source position");
            Objects.requireNonNull(worldPosition, "native padding world position");
            sourceBlockState = Objects.requireNonNull(sourceBlockState,
                    "native padding source block state");
            require(!sourceBlockState.isBlank(), "Native padding source block state is blank");
        }

        private void writeCanonical(MessageDigest digest) {
            sourcePosition.writeCanonical(digest, "native_padding_source");
            field(digest, "native_padding_world_x", worldPosition.x());
            field(digest, "native_padding_world_y", worldPosition.y());
            field(digest, "native_padding_world_z", worldPosition.z());
            field(digest, "native_padding_source_block_state", sourceBlockState);
        }
    }

    public static final class ProjectedNativePaddingClosure {
        private final String catalogPlacementTransformRootSha256;
        private final String nativeVariantSha256;
        private final String nativeResourceListRootSha256;
        private final List<ProjectedNativePaddingWrite> writes;
        private final long cellsInspected;
        private final long validatedPayloadBytes;
        private final List<PayloadRead> payloadsRead;
        private final String rootSha256;

        private ProjectedNativePaddingClosure(String placementTransformRoot, String variantSha256,
                                              String resourceListRoot,
                                              List<ProjectedNativePaddingWrite> projectedWrites,
                                              long cellsInspected, long validatedPayloadBytes,
                                              List<PayloadRead> reads) {
            catalogPlacementTransformRootSha256 = requireRoot(placementTransformRoot,
                    "native padding placement transform");
            nativeVariantSha256 = requireRoot(variantSha256, "native padding variant");
            nativeResourceListRootSha256 = requireRoot(resourceListRoot,
                    "native padding resource list");
            writes = List.copyOf(Objects.requireNonNull(projectedWrites,
                    "projected native padding writes"));
            // Writes must already be in SourcePosition order, hold at most 65536 entries, and
            // repeat neither a source nor a world position. This makes the list, and so the root,
            // canonical for a given set of writes.
            require(writes.size() <= 65536 && writes.equals(writes.stream()
                            .sorted(Comparator.comparing(ProjectedNativePaddingWrite::sourcePosition)).toList())
                            && writes.stream().map(ProjectedNativePaddingWrite::sourcePosition).distinct().count()
                            == writes.size() && writes.stream().map(ProjectedNativePaddingWrite::worldPosition)
                            .distinct().count() == writes.size(),
                    "Projected native padding writes are unbounded, unsorted or duplicated");
            // Both counters are bounded, so forged or runaway totals fail here rather than being
            // hashed into the root.
            require(cellsInspected >= 0L && cellsInspected <= 8388608L,
                    "Native padding inspected-cell count is outside bounds");
            this.cellsInspected = cellsInspected;
            require(validatedPayloadBytes >= 0L && validatedPayloadBytes <= 67108864L,
                    "Native padding validated-payload byte count is outside bounds");
            this.validatedPayloadBytes = validatedPayloadBytes;
            payloadsRead = List.copyOf(Objects.requireNonNull(reads, "native padding payload closure"));
            // Reads must be non-empty, hold at most 4096 entries, be in resourceId order, and
            // contain no identical read twice. The check compares against a sorted, distinct copy,
            // so any reordering fails.
            require(!payloadsRead.isEmpty() && payloadsRead.size() <= 4096
                            && payloadsRead.equals(payloadsRead.stream()
                            .sorted(Comparator.comparing(PayloadRead::resourceId)).distinct().toList()),
                    "Native padding payload closure is empty, unbounded or noncanonical");
            // The root is fixed once, after every field is validated. canonicalRootSha256
            // recomputes it so callers can compare the two.
            rootSha256 = canonicalRoot(this);
        }

        public String catalogPlacementTransformRootSha256() {
            return catalogPlacementTransformRootSha256;
        }

        public String nativeVariantSha256() {
            return nativeVariantSha256;
        }

        public String nativeResourceListRootSha256() {
            return nativeResourceListRootSha256;
        }

        public List<ProjectedNativePaddingWrite> writes() {
            return writes;
        }

        public long cellsInspected() {
            return cellsInspected;
        }

        public long validatedPayloadBytes() {
            return validatedPayloadBytes;
        }

        public List<PayloadRead> payloadsRead() {
            return payloadsRead;
        }

        public String rootSha256() {
            return rootSha256;
        }

        public String canonicalRootSha256() {
            return canonicalRoot(this);
        }

        /**
         * The schema string, field names and field order define the hash. Changing any of them
         * changes every root produced. Each list's count is written before its elements so list
         * boundaries cannot blur.
         */
        private static String canonicalRoot(ProjectedNativePaddingClosure closure) {
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            field(digest, "schema", "dtc-cities:projected-native-padding-closure:v2");
            field(digest, "catalog_placement_transform_root_sha256",
                    closure.catalogPlacementTransformRootSha256);
            field(digest, "native_variant_sha256", closure.nativeVariantSha256);
            field(digest, "native_resource_list_root_sha256", closure.nativeResourceListRootSha256);
            field(digest, "cells_inspected", closure.cellsInspected);
            field(digest, "validated_payload_bytes", closure.validatedPayloadBytes);
            field(digest, "payload_count", closure.payloadsRead.size());
            closure.payloadsRead.forEach(read -> read.writeCanonical(digest));
            field(digest, "write_count", closure.writes.size());
            closure.writes.forEach(write -> write.writeCanonical(digest));
            return HexFormat.of().formatHex(digest.digest());
        }

        private void writeCanonical(MessageDigest digest) {
            field(digest, "projected_native_padding_root_sha256", rootSha256);
        }
    }

    static final class PreparedPublicConnectorFeasibility {
        private final PreparedConnectorTerrain prepared;
        private final ConnectorSearchWork work;

        /**
         * work must be assigned before prepared is built, because the work::addCellVisits
         * reference is bound to work when it is evaluated.
         */
        private PreparedPublicConnectorFeasibility(
                ExactTerraceTerrainSnapshotDerivation.Receipt terrain,
                ExactTerracePadResolver.Receipt pads, LongConsumer cellVisits) {
            work = new ConnectorSearchWork(null, cellVisits);
            prepared = new PreparedConnectorTerrain(terrain, pads, work::addCellVisits);
        }

        // Checks that every public-space pad closes over its actual access, port and routed link
        // and that a connector from the pad to the port exists without touching the vehicle surface.
        void requireFeasible(TerraceCorridorNetwork.Network network,
                             List<ExactTerracedLocalRoadNetworkSolver.AccessNode> accesses,
                             List<ExactTerracedLocalRoadNetworkSolver.SidewalkPort> ports,
                             List<ExactTerracedLocalRoadNetworkSolver.RoutedLink> links,
                             Predicate<CatalogPlacementTransform.WorldPosition> vehicleSurface) {
            Objects.requireNonNull(network, "actual public connector network");
            Objects.requireNonNull(vehicleSurface, "actual public connector vehicle index");
            requireRootEquals(prepared.terrain.terraceTerrainSnapshotRootSha256(),
                    network.terrainRootSha256(), "public connector actual S4/network");
            // Access and port counts are checked against all resolved pads, not only public-space
            // ones. Link counts must match the network exactly.
            require(accesses.size() == prepared.pads.resolvedPads().size()
                    && ports.size() == accesses.size() && links.size() == network.links().size(),
                    "Public connector attempt has an incomplete actual network/target closure");
            // Each lookup map rejects a repeated key. Every entry is charged one cell visit so the
            // search budget covers this setup.
            TreeMap<String, ExactTerracedLocalRoadNetworkSolver.AccessNode> accessByPad = new TreeMap<>();
            for (ExactTerracedLocalRoadNetworkSolver.AccessNode access : accesses) {
                work.addCellVisits(1L);
                require(accessByPad.put(access.padId(), access) == null,
                        "Repeated public connector access");
            }
            TreeMap<String, ExactTerracedLocalRoadNetworkSolver.SidewalkPort> portByPad = new TreeMap<>();
            for (ExactTerracedLocalRoadNetworkSolver.SidewalkPort port : ports) {
                work.addCellVisits(1L);
                // A port whose stored root differs from its recomputed root is treated as corrupt.
                require(portByPad.put(port.padId(), port) == null
                        && port.rootSha256().equals(port.canonicalRootSha256()),
                        "Repeated or corrupt public connector port");
            }
            TreeMap<String, ExactTerracedLocalRoadNetworkSolver.RoutedLink> linkById = new TreeMap<>();
            for (ExactTerracedLocalRoadNetworkSolver.RoutedLink link : links) {
                work.addCellVisits(1L);
                require(linkById.put(link.id(), link) == null, "Repeated public connector link");
            }
            TreeMap<String, TerraceCorridorNetwork.Node> nodeById = new TreeMap<>();
            for (TerraceCorridorNetwork.Node node : network.nodes()) {
                work.addCellVisits(1L);
                require(nodeById.put(node.id(), node) == null,
                        "Repeated actual public network node");
            }
            // Every network link must have a routed link with the same id, the same endpoints and
            // the same validation root.
            for (TerraceCorridorNetwork.Link link : network.links()) {
                work.addCellVisits(1L);
                ExactTerracedLocalRoadNetworkSolver.RoutedLink routed = Objects.requireNonNull(
                        linkById.get(link.id()), "actual public network link");
                require(link.from().equals(routed.fromNodeId()) && link.to().equals(routed.toNodeId())
                        && link.validatedPlan().validationRootSha256().equals(
                        routed.validationRootSha256()), "Public connector routed link differs"
                        + " from the actual validated network");
            }
            PreparedConnectorRoadSpace space = prepareConnectorRoadSpace(network,
                    work::addCellVisits);
            // The natural terrain's minimum and maximum Y are passed as vertical limits to every
            // connector shape check.
            int limitY = prepared.terrain.snapshot().naturalTerrain().minimumY();
            int caps = prepared.terrain.snapshot().naturalTerrain().maximumY();
            for (ExactTerracePadResolver.ResolvedPad base : prepared.pads.resolvedPads()) {
                work.addCellVisits(1L);
                // Non-public pads are skipped but still charged one visit.
                if (!(base instanceof ExactTerracePadResolver.ResolvedPublicSpacePad pad)) continue;
                ExactTerracedLocalRoadNetworkSolver.AccessNode access = Objects.requireNonNull(
                        accessByPad.get(pad.id()), "actual public access");
                ExactTerracedLocalRoadNetworkSolver.SidewalkPort port = Objects.requireNonNull(
                        portByPad.get(pad.id()), "actual public port");
                ExactTerracedLocalRoadNetworkSolver.requireSidewalkPortAccessBinding(port, access);
                ExactTerracedLocalRoadNetworkSolver.RoutedLink link = Objects.requireNonNull(
                        linkById.get(port.accessLinkId()), "actual public route");
                TerraceCorridorNetwork.Node networkAccess = Objects
                        .requireNonNull(nodeById.get(access.id()), "actual public network target");
                // This binds the public pad to one access, port, link and network node. The access
                // must be inside the city, at border distance 0, not a primary trader, and a
                // required target of the network.
                require(access.padKind() == pad.kind() && access.ownerId().equals(pad.ownerId())
                        && !access.primaryTrader() && access.insideCity()
                        && access.distanceFromCityBorderBlocks() == 0
                        && networkAccess.position().equals(access.position())
                        && network.requiredTargets().contains(access.id())
                        && port.padId().equals(pad.id()) && port.accessNodeId().equals(access.id())
                        && port.facing() == access.facing()
                        && port.routedLinkRootSha256().equals(link.rootSha256())
                        && port.corridorDomainRootSha256().equals(
                        link.corridorDomainRootSha256()),
                        "Public connector scope differs from its actual S5/access/port/link binding");
                // Access coordinates must be whole-block values before they are compared with
                // block positions.
                requireIntegral(access.position().x(), "public scope access X");
                requireIntegral(access.position().surfaceY(), "public scope access Y");
                requireIntegral(access.position().z(), "public scope access Z");
                CatalogPlacementTransform.WorldPosition target = worldPosition(port.center());
                // The search starts one block below the pad surface at the pad's access X and Z.
                // subtractExact throws instead of wrapping at the minimum int.
                CatalogPlacementTransform.WorldPosition start
                        = new CatalogPlacementTransform.WorldPosition(pad.accessX(),
                        Math.subtractExact(pad.surfaceY(), 1), pad.accessZ());
                List<CatalogPlacementTransform.WorldPosition> surface = port.surfaceCells().stream()
                        .map(ExactAuthoredPublicAccessClosure::worldPosition).toList();
                // Work is charged for the port surface and for the product of the corridor and
                // write domain sizes. multiplyExact throws if that product overflows a long.
                work.addCellVisits(surface.size());
                work.addCellVisits(Math.multiplyExact((long) link.corridorDomain().size(),
                        link.exactWriteDomain().size()));
                List<HorizontalDomain> routeDomains = routedHorizontalDomains(link);
                List<HorizontalDomain> padDomains = connectorDomains(pad, routeDomains);
                // These counters are read before the search so a failure reports only this pad's
                // attempts and visits.
                long attemptsBefore = work.candidateAttempts();
                long visitsBefore = work.candidateCellVisits();
                // The pad rectangle runs from its origin to origin plus width and depth. addExact
                // guards against int overflow.
                List<CatalogPlacementTransform.WorldPosition> interior
                        = engineeredPublicConnectorStarts(start,
                        new TerracedCoarseLayoutSolver.BlockRect(pad.origin().x(),
                        pad.origin().z(), Math.addExact(pad.origin().x(), pad.width()),
                        Math.addExact(pad.origin().z(), pad.depth())), target, port.facing(), work);
                String attemptScope = publicConnectorAttemptScopeRoot(prepared,
                        network.rootSha256(), port, link);
                try {
                    // Candidate starts are tried nearest first, and the first one whose route
                    // yields a shape that passes every check below is accepted.
                    firstSuccessfulNearestCandidate(interior, candidateStart
                            -> tryPublicConnectorRoutes(pad, candidateStart, target,
                            port.facing(), work, centers -> {
                        ConnectorShape shape = connectorShapeFromCenters(centers, null,
                                port.facing(), surface);
                        // With a single center the port facing is the start direction. Otherwise
                        // the direction runs from the first center to the second.
                        requireConnectorShape(shape, target, surface,
                                centers.size() == 1 ? port.facing()
                                        : cardinalDirection(centers.getFirst(), centers.get(1)),
                                port.facing(), limitY, caps, padDomains);
                        TreeSet<ExactTerracedFunctionalGeometryClosure.CellPosition> cells
                                = ExactTerracedFunctionalGeometryClosure.connectorSurfaceCells(
                                shape.widthBands(), shape.landings(), work::addCellVisits);
                        // No extra cells are exempted from the spawn landing reservation for
                        // public connectors.
                        requireSpawnLandingReservation(prepared, pad.id(), cells, Set.of(),
                                work::addCellVisits);
                        for (ExactTerracedFunctionalGeometryClosure.CellPosition cell : cells) {
                            work.addCellVisits(1L);
                            // Every connector surface cell is tested against the actual vehicle
                            // surface, and any overlap rejects the candidate with
                            // VEHICLE_SURFACE_OVERLAP.
                            requireConnectorGeometry(!vehicleSurface.test(new CatalogPlacementTransform
                                            .WorldPosition(cell.x(), cell.y(), cell.z())),
                                    ConnectorRejectionReason.VEHICLE_SURFACE_OVERLAP,
                                    "Public connector intersects the actual S6 vehicle surface"
                                            + " at " + cell);
                        }
                        requireConnectorRoadSpace(space, shape.centerline(), shape.widthBands(),
                                cells, java.util.List.of(), work::addCellVisits);
                        // The guard scope id is derived from a short digest of the pad id, so it
                        // is stable for the same pad.
                        requireConnectorGuardScope(prepared, space.ordinaryRoadJoins,
                                attemptScope, pad.id(), "b7_cities:public_access/space/"
                                        + shortDigest(pad.id()), cells, java.util.List.of(),
                                work::addCellVisits);
                        return shape;
                    }), "actual S6 public connector pad=" + pad.id()
                            + "; network_root=" + network.rootSha256());
                } catch (ConnectorGeometryRejection rejected) {
                    throw new PublicConnectorScopeFailure(prepared, network.rootSha256(), pad, port,
                            link, attemptScope, rejected,
                            work.candidateAttempts() - attemptsBefore,
                            work.candidateCellVisits() - visitsBefore);
                }
            }
        }

        boolean acceptsElevation(PublicConnectorScopeFailure failure, double y) {
            // A failure may only be reused for an elevation check when it was produced against the
            // same S4 terrain and S5 pad roots as this prepared instance.
            requireRootEquals(prepared.terrain.rootSha256(), failure.terrainRoot,
                    "public scope height S4 reuse");
            requireRootEquals(prepared.pads.rootSha256(), failure.padRoot,
                    "public scope height S5 reuse");
            return failure.acceptsElevation(y, work);
        }
    }
}
