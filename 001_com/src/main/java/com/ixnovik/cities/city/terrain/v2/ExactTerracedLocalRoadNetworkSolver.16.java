package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.engineering.LocalRoadEngineeringGeometry;
import com.ixnovik.cities.city.reservation.CityReservations;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrace.TerraceTerrainSnapshot;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class ExactTerracedLocalRoadNetworkSolver {

    /** Exact block cell of a sidewalk port, ordered by x, then z, then y. */
    public record SidewalkCell(int x, int y, int z) implements Comparable<SidewalkCell> {
        public SidewalkCell {
            require(Math.abs((long) x) <= 30_000_000L && Math.abs((long) z) <= 30_000_000L,
                    "Sidewalk-port cell exceeds the world domain");
            require(y >= -4096 && y <= 4095, "Sidewalk-port cell exceeds the supported vertical domain");
        }

        @Override
        public int compareTo(SidewalkCell other) {
            var horizontal = Integer.compare(x, other.x);
            if (horizontal == 0) {
                horizontal = Integer.compare(z, other.z);
            }
            return horizontal == 0 ? Integer.compare(y, other.y) : horizontal;
        }
    }

    private record EndpointPair(String first, String second) {
        private static EndpointPair of(String a, String b) {
            return a.compareTo(b) <= 0 ? new EndpointPair(a, b) : new EndpointPair(b, a);
        }
    }

    private static PublicCityExitNode publicCityExitNode(
            ExactTerrainDerivationIntent interventionIntent,
            ExactTerraceTerrainSnapshotDerivation.Receipt interventionReceipt,
            ExactTerrainDerivationIntent.PublicCityExitIntent exitIntent,
            String nodeId,
            TerraceTerrainSnapshot snapshot,
            MutableWork work) {
        require(interventionIntent.rootSha256().equals(interventionReceipt.exactTerrainDerivationIntentRootSha256())
                        && snapshot.rootSha256().equals(interventionReceipt.terraceTerrainSnapshotRootSha256())
                        && exitIntent.rootSha256().equals(interventionIntent.publicCityExitIntent()
                        .orElseThrow().rootSha256()),
                "Public city-exit node inputs differ from the S3/S4 chain");
        var plane = exitIntent.lastCitiesOwnedCandidatePlaneBounds();
        final int x;
        final int z;
        switch (exitIntent.outwardDirection()) {
            case NORTH, SOUTH -> {
                require(plane.depthBlocks() == 1L, "Public city-exit endpoint is not a Z plane");
                x = Math.floorDiv(Math.addExact(plane.minX(), plane.maxXExclusive()), 2);
                z = plane.minZ();
            }
            case EAST, WEST -> {
                require(plane.widthBlocks() == 1L, "Public city-exit endpoint is not an X plane");
                x = plane.minX();
                z = Math.floorDiv(Math.addExact(plane.minZ(), plane.maxZExclusive()), 2);
            }
            default -> throw new IllegalStateException("Unknown public city-exit direction");
        }
        var column = snapshot.column(x, z);
        require(column.feature() != RoadCorridorPlanner.Feature.UNKNOWN
                        && snapshot.mayReadColumn(x, z)
                        && snapshot.mayWriteCell(x, column.groundY(), z),
                "Public city-exit endpoint lacks exact writable S4 terrain evidence");
        var intervention = interventionReceipt.interventionIntent().stream()
                .filter(zone -> zone.id().equals(exitIntent.constructionCandidateZone().id()))
                .map(ExactTerraceTerrainSnapshotDerivation.InterventionZone::box).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Public city-exit endpoint lacks its S4 intervention"));
        require(sameHorizontal(exitIntent.constructionCandidateZone().bounds(), intervention)
                        && exitIntent.constructionCandidateZone().bounds()
                        .contains(exitIntent.travelBounds())
                        && exitIntent.retainingSupportCandidateBounds().stream().allMatch(support ->
                        exitIntent.constructionCandidateZone().bounds().contains(support)
                                && !intersects(support, exitIntent.travelBounds())
                                && !intersects(support, exitIntent.firstExternalTakeoverPlaneBounds())),
                "Public city-exit S4 intervention differs from its S3 travel/support bounds");
        return new PublicCityExitNode(exitIntent.cityId(), interventionIntent.rootSha256(),
                interventionReceipt.rootSha256(), exitIntent, nodeId,
                new RoadCorridorPlanner.Point(x, column.groundY(), z),
                capturedPublicCityExitEngineeringReadBounds(snapshot, exitIntent, work));
    }

    private static TerracedCityRequirementSet.ChunkCell chunkCell(
            RoadCorridorPlanner.Point position) {
        return new TerracedCityRequirementSet.ChunkCell(
                Math.floorDiv(floor(position.x()), 16),
                Math.floorDiv(floor(position.z()), 16));
    }

    private static List<TerracedCityRequirementSet.ChunkCell> publicCityExitChunkPath(
            TerracedCityRequirementSet.ChunkCell attachment,
            TerracedCityRequirementSet.ChunkCell endpoint,
            CityBuildingMetadataAdapter.Direction direction) {
        Objects.requireNonNull(attachment, "public city-exit attachment chunk");
        Objects.requireNonNull(endpoint, "public city-exit endpoint chunk");
        Objects.requireNonNull(direction, "public city-exit outward direction");
        var dx = switch (direction) {
            case WEST -> -1;
            case EAST -> 1;
            case NORTH, SOUTH -> 0;
        };
        var dz = switch (direction) {
            case NORTH -> -1;
            case SOUTH -> 1;
            case WEST, EAST -> 0;
        };
        require(
                dx == 0 && endpoint.x() == attachment.x()
                        && (long) (endpoint.z() - attachment.z()) * dz > 0L
                        || dz == 0 && endpoint.z() == attachment.z()
                        && (long) (endpoint.x() - attachment.x()) * dx > 0L,
                "Public city-exit endpoint does not extend cardinally outward");
        var distance = Math.abs((long) endpoint.x() - attachment.x())
                + Math.abs((long) endpoint.z() - attachment.z());
        // 32-block exterior transition, rounded up to whole chunks.
        var maximumChunks = Math.floorDiv(Math.addExact(32, 15), 16);
        require(distance >= 1L && distance <= maximumChunks,
                "Public city-exit chunk path exceeds its block-derived transition bound");
        var path = new ArrayList<TerracedCityRequirementSet.ChunkCell>();
        var current = attachment;
        path.add(current);
        while (!current.equals(endpoint)) {
            current = new TerracedCityRequirementSet.ChunkCell(Math.addExact(current.x(), dx),
                    Math.addExact(current.z(), dz));
            path.add(current);
        }
        require(path.size() >= 2, "Public city-exit chunk path has no exterior edge");
        return List.copyOf(path);
    }

    private static boolean sameHorizontal(RoadCorridorPlanner.Point first,
                                          RoadCorridorPlanner.Point second) {
        return Double.doubleToLongBits(first.x()) == Double.doubleToLongBits(second.x())
                && Double.doubleToLongBits(first.z()) == Double.doubleToLongBits(second.z());
    }

    private static boolean usableRoadPoint(TerraceTerrainSnapshot snapshot, int x, int z) {
        var column = snapshot.column(x, z);
        return column.feature() != RoadCorridorPlanner.Feature.UNKNOWN
                && snapshot.mayWriteCell(x, column.groundY(), z);
    }

    private static String coarseTaskId(String bindingId, ExactTerracePadResolver.PadKind kind) {
        var expectedPrefix = switch (kind) {
            case BUILDING -> "b7_cities:coarse_building/";
            case PUBLIC_SPACE -> "b7_cities:coarse_public/";
        };
        require(bindingId.startsWith(expectedPrefix),
                "Coarse pad ID has an unexpected kind prefix");
        return "b7_cities:" + bindingId.substring(expectedPrefix.length());
    }

    private static String junctionId(TerracedCityRequirementSet.ChunkCell cell) {
        return "b7_cities:local_road/junction/x_" + signed(cell.x()) + "/z_" + signed(cell.z());
    }

    private static String accessId(String taskId) {
        return "b7_cities:local_road/access/" + shortDigest(taskId);
    }

    private static String linkId(String first, String second) {
        var endpoints = EndpointPair.of(first, second);
        return "b7_cities:local_road/link/"
                + shortDigest(endpoints.first() + '\u0000' + endpoints.second());
    }

    private static String shortDigest(String value) {
        var digest = ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(digest, value);
        return HexFormat.of().formatHex(digest.digest()).substring(0, 24);
    }

    private static String signed(int value) {
        return value < 0 ? "m" + Math.abs((long) value) : "p" + value;
    }

    private static int chunkCenter(int coordinate) {
        return Math.addExact(Math.multiplyExact(coordinate, 16), 8);
    }

    private static int floor(double value) {
        return (int) StrictMath.floor(value);
    }

    private static boolean sameHorizontal(ExactTerrainDerivationIntent.CandidateZone zone, CityReservations.Box box) {
        return box.minX() == zone.bounds().minX()
                && box.minZ() == zone.bounds().minZ()
                && Math.addExact(box.maxX(), 1) == zone.bounds().maxXExclusive()
                && Math.addExact(box.maxZ(), 1) == zone.bounds().maxZExclusive();
    }

    private static boolean sameHorizontal(CoarseSurfaceSurveyor.Bounds surface, CityReservations.Box box) {
        return box.minX() == surface.minX()
                && box.minZ() == surface.minZ()
                && Math.addExact(box.maxX(), 1) == surface.maxXExclusive()
                && Math.addExact(box.maxZ(), 1) == surface.maxZExclusive();
    }

    private static long horizontalArea(CoarseSurfaceSurveyor.Bounds bounds) {
        return Math.multiplyExact(bounds.widthBlocks(), bounds.depthBlocks());
    }

    private static String domainRoot(
            java.util.List<CityReservations.Box> boxes,
            java.util.List<CoarseSurfaceSurveyor.Bounds> horizontalBounds) {
        return domainRoot(boxes, horizontalBounds, horizontalBounds);
    }

    private static String domainRoot(
            java.util.List<CityReservations.Box> waterBoxes,
            java.util.List<CoarseSurfaceSurveyor.Bounds> exactWriteBounds,
            java.util.List<CoarseSurfaceSurveyor.Bounds> exactReadBounds) {
        var digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:exact-local-corridor-domain:v3-read-write-split");
        field(digest, "box_count", waterBoxes.size());
        for (var box : waterBoxes) {
            field(digest, "min_x", box.minX());
            field(digest, "min_y", box.minY());
            field(digest, "min_z", box.minZ());
            field(digest, "max_x", box.maxX());
            field(digest, "max_y", box.maxY());
            field(digest, "max_z", box.maxZ());
        }
        field(digest, "exact_write_horizontal_count", exactWriteBounds.size());
        for (var bounds : exactWriteBounds) {
            field(digest, "exact_write_min_x", bounds.minX());
            field(digest, "exact_write_min_z", bounds.minZ());
            field(digest, "exact_write_max_x_exclusive", bounds.maxXExclusive());
            field(digest, "exact_write_max_z_exclusive", bounds.maxZExclusive());
        }
        field(digest, "exact_read_horizontal_count", exactReadBounds.size());
        for (var bounds : exactReadBounds) {
            field(digest, "exact_read_min_x", bounds.minX());
            field(digest, "exact_read_min_z", bounds.minZ());
            field(digest, "exact_read_max_x_exclusive", bounds.maxXExclusive());
            field(digest, "exact_read_max_z_exclusive", bounds.maxZExclusive());
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static boolean boundsCoveredBy(
            CoarseSurfaceSurveyor.Bounds required,
            java.util.List<CoarseSurfaceSurveyor.Bounds> supplied) {
        var remaining = java.util.List.of(required);
        for (var candidate : supplied) {
            var next = new ArrayList<CoarseSurfaceSurveyor.Bounds>();
            for (var piece : remaining) {
                next.addAll(subtractBounds(piece, candidate));
            }
            if (next.isEmpty()) {
                return true;
            }
            remaining = java.util.List.copyOf(next);
        }
        return remaining.isEmpty();
    }

    private static java.util.List<CoarseSurfaceSurveyor.Bounds> normalizedBounds(
            java.util.List<CoarseSurfaceSurveyor.Bounds> supplied) {
        Objects.requireNonNull(supplied, "exact horizontal corridor bounds");
        var order = Comparator.comparingInt(CoarseSurfaceSurveyor.Bounds::minX)
                .thenComparingInt(CoarseSurfaceSurveyor.Bounds::minZ)
                .thenComparingInt(CoarseSurfaceSurveyor.Bounds::maxXExclusive)
                .thenComparingInt(CoarseSurfaceSurveyor.Bounds::maxZExclusive);
        var normalized = supplied.stream()
                .map(bounds -> Objects.requireNonNull(bounds, "exact horizontal corridor bound"))
                .distinct().sorted(order).toList();
        require(!normalized.isEmpty(), "Exact horizontal corridor domain is empty");
        return normalized;
    }

    /** Splits bounds minus removed into at most four non-overlapping rectangles. */
    private static java.util.List<CoarseSurfaceSurveyor.Bounds> subtractBounds(
            CoarseSurfaceSurveyor.Bounds bounds, CoarseSurfaceSurveyor.Bounds removed) {
        var minX = Math.max(bounds.minX(), removed.minX());
        var minZ = Math.max(bounds.minZ(), removed.minZ());
        var maxX = Math.min(bounds.maxXExclusive(), removed.maxXExclusive());
        var maxZ = Math.min(bounds.maxZExclusive(), removed.maxZExclusive());
        if (minX >= maxX || minZ >= maxZ) {
            return java.util.List.of(bounds);
        }
        var result = new ArrayList<CoarseSurfaceSurveyor.Bounds>(4);
        addBoundsIfNonEmpty(result, bounds.minX(), bounds.minZ(), bounds.maxXExclusive(), minZ);
        addBoundsIfNonEmpty(result, bounds.minX(), maxZ, bounds.maxXExclusive(), bounds.maxZExclusive());
        addBoundsIfNonEmpty(result, bounds.minX(), minZ, minX, maxZ);
        addBoundsIfNonEmpty(result, maxX, minZ, bounds.maxXExclusive(), maxZ);
        return java.util.List.copyOf(result);
    }

    private static void addBoundsIfNonEmpty(
            java.util.List<CoarseSurfaceSurveyor.Bounds> destination,
            int minX, int minZ, int maxXExclusive, int maxZExclusive) {
        if (minX < maxXExclusive && minZ < maxZExclusive) {
            destination.add(new CoarseSurfaceSurveyor.Bounds(
                    minX, minZ, maxXExclusive, maxZExclusive));
        }
    }

    private static NavigableMap<TerracedCityRequirementSet.ChunkCell,
            Set<TerracedCityRequirementSet.ChunkCell>> immutableAdjacency(
            Map<TerracedCityRequirementSet.ChunkCell,
                    TreeSet<TerracedCityRequirementSet.ChunkCell>> adjacency) {
        var immutable = new TreeMap<TerracedCityRequirementSet.ChunkCell,
                Set<TerracedCityRequirementSet.ChunkCell>>();
        adjacency.forEach((cell, neighbours) -> immutable.put(cell, Set.copyOf(neighbours)));
        return Collections.unmodifiableNavigableMap(immutable);
    }

    private static <T> java.util.List<T> boundedCopy(java.util.List<T> source, int maximum,
                                                     String description) {
        Objects.requireNonNull(source, description);
        var count = source.size();
        require(count >= 0 && count <= maximum, description + " count exceeds budget");
        var copy = new ArrayList<T>(count);
        var iterator = source.iterator();
        while (iterator.hasNext()) {
            require(copy.size() < maximum, description + " iterator exceeds budget");
            copy.add(Objects.requireNonNull(iterator.next(), description));
        }
        require(copy.size() == count, description + " changed during bounded snapshot");
        return List.copyOf(copy);
    }

    private static List<SidewalkPort> sidewalkPorts(List<Target> targets,
                                                    List<AccessNode> accessNodes,
                                                    List<RoutedLink> links,
                                                    SidewalkEngineeringContext engineering,
                                                    SidewalkWorkLedger work) {
        require(targets.size() == accessNodes.size(),
                "Every exact pad must retain one access node before sidewalk binding");
        var targetsByPad = new TreeMap<String, Target>();
        for (var target : targets) {
            require(targetsByPad.put(target.pad().id(), target) == null,
                    "Sidewalk binding repeats a target pad");
        }
        var linksById = new TreeMap<String, RoutedLink>();
        for (var routedLink : links) {
            require(linksById.put(routedLink.id(), routedLink) == null,
                    "Sidewalk binding repeats a routed link");
        }
        var padIndex = PadSpatialIndex.build(accessNodes, work);
        var ports = new ArrayList<SidewalkPort>(accessNodes.size());
        for (var access : accessNodes.stream().sorted(Comparator.comparing(AccessNode::padId)).toList()) {
            var target = Objects.requireNonNull(targetsByPad.get(access.padId()),
                    "sidewalk target pad");
            require(access.roadAccessAnchor().equals(target.roadAccessAnchor()),
                    "Sidewalk access node differs from its exact S2/S5 target anchor");
            var link = engineering.uniqueIncident(access.id(), access.padId());
            var routedLink = Objects.requireNonNull(linksById.get(link.id()),
                    "routed sidewalk access link");
            var engineeringResult = engineering.engineering(link.id());
            require(engineeringResult.stage() == LocalRoadEngineeringGeometry.Stage.PROVISIONAL
                            && engineeringResult.failures().isEmpty()
                            && requireRoot(engineeringResult.rootSha256(),
                            "local-road sidewalk engineering").equals(engineeringResult.rootSha256()),
                    "Exact access link has no usable road-engineering closure: " + link.id());
            var centerline = integralCell(access.position(), "sidewalk access centerline");
            var surfaceCells = exactSidewalkPortCells(
                    target.roadAccessAnchor(),
                    centerline,
                    engineering.view(link.id()),
                    engineering.globalOwnedSurfaceRoles(),
                    routedLink.corridorDomain(),
                    routedLink.exactWriteDomain(),
                    target.sidewalkConnectorStart(),
                    work);
            requireConnectorEndLandingAdmissible(
                    connectorEndLandingCells(surfaceCells, access.facing()),
                    surfaceCells, target.roadAccessAnchor(), routedLink,
                    engineering.globalOwnedSurfaceRoles());
            var port = new SidewalkPort(
                    access.id() + "/sidewalk_port", access.padId(), access.id(),
                    accessNodeRoot(access), link.id(), routedLink.rootSha256(),
                    routedLink.validationRootSha256(), engineeringResult.rootSha256(),
                    routedLink.corridorDomainRootSha256(), access.facing(),
                    target.roadAccessAnchor(), centerline, surfaceCells);
            requireSidewalkPortAccessBinding(port, access);
            for (var cell : port.surfaceCells()) {
                require(!padIndex.contains(cell, work),
                        "Sidewalk port enters an exact pad");
            }
            ports.add(port);
        }
        ports.sort(Comparator.comparing(SidewalkPort::padId));
        require(ports.size() == targets.size(),
                "Sidewalk-port closure differs from the exact pad closure");
        return List.copyOf(ports);
    }

    private static void requirePublicConnectorScope(
            ExactAuthoredPublicAccessClosure.PreparedPublicConnectorFeasibility preflight,
            TerraceCorridorNetwork.Network network,
            List<AccessNode> accessNodes,
            List<SidewalkPort> ports,
            List<RoutedLink> links,
            SidewalkEngineeringContext engineering) {
        require(network.rootSha256().equals(engineering.networkRootSha256),
                "Public connector scope uses a foreign actual engineering index");
        try {
            preflight.requireFeasible(network, accessNodes, ports, links, position -> {
                var roles = engineering.globalOwnedSurfaceRoles()
                        .get(new SidewalkCell(position.x(), position.y(), position.z()));
                return roles != null
                        && roles.stream().anyMatch(ExactTerracedLocalRoadNetworkSolver::vehicleSurfaceRole);
            });
        } catch (ExactAuthoredPublicAccessClosure.PublicConnectorScopeFailure failure) {
            var link = links.stream().filter(candidate -> candidate.id().equals(failure.accessLinkId()))
                    .findFirst().orElseThrow(() -> new IllegalStateException(
                            "Public scope failure lost its actual route"));
            throw ExpectedGeometricFailure.publicConnectorScope(failure, network, link);
        }
    }

    private static void requirePublicConnectorGradeCapacity(
            List<Target> targets,
            List<SidewalkPort> ports,
            List<RoutedLink> links) {
        var targetsByPad = new TreeMap<String, Target>();
        for (var target : targets) {
            require(targetsByPad.put(target.pad().id(), target) == null,
                    "Public connector grade closure repeats a target pad");
        }
        var linksById = new TreeMap<String, RoutedLink>();
        for (var link : links) {
            require(linksById.put(link.id(), link) == null,
                    "Public connector grade closure repeats a routed link");
        }
        for (var port : ports) {
            var target = Objects.requireNonNull(targetsByPad.get(port.padId()),
                    "public connector grade target");
            if (target.publicConnectorStart() == null) {
                continue;
            }
            var center = new CatalogPlacementTransform.WorldPosition(port.center().x(),
                    port.center().y(), port.center().z());
            var pad = (ExactTerracePadResolver.ResolvedPublicSpacePad) target.pad();
            var start =
                    ExactAuthoredPublicAccessClosure.engineeredPublicConnectorStart(
                            pad, center, port.facing());
            if (!ExactAuthoredPublicAccessClosure.hasLandingSafeConnectorGradeCapacity(
                    start, center, port.facing())) {
                var link = Objects.requireNonNull(linksById.get(port.accessLinkId()),
                        "public connector grade routed link");
                throw ExpectedGeometricFailure.publicConnectorGrade(
                        port, pad, start, center, link);
            }
        }
    }
}
