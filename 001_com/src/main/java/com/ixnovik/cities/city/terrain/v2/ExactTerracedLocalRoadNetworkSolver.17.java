package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.engineering.LocalRoadEngineeringGeometry;
import com.ixnovik.cities.city.reservation.CityReservations;
import com.ixnovik.cities.city.routing.RouterPolicy;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Derives exact three-cell sidewalk ports and 3x3 connector landings for terraced local roads from
 * accepted local-road engineering.
 */
public final class ExactTerracedLocalRoadNetworkSolver {
    /**
     * Builds the 3x3 END landing surface of a connector: the three-cell
     * endpoint band plus the two rows behind it, opposite to the outward
     * direction, all at the band's own heights.
     *
     * @param endpointBand exact three-cell endpoint sidewalk port
     * @param outwardDirection outward horizontal direction of the port
     * @return the nine landing cells sorted canonically
     */
    static List<SidewalkCell> connectorEndLandingCells(
        List<SidewalkCell> endpointBand,
        CityBuildingMetadataAdapter.Direction outwardDirection
    ) {
        final var band = List.copyOf(Objects.requireNonNull(endpointBand, "connector endpoint band"));
        final var outward = Objects.requireNonNull(outwardDirection, "connector outward direction");
        require(
            band.size() == 3 && new TreeSet<>(band).size() == 3,
            "Connector endpoint band is not exactly three cells wide"
        );
        final var landing = new ArrayList<SidewalkCell>(9);
        // Each depth row copies the whole band, shifted against the outward direction.
        for (var depth = 0; depth <= 2; ++depth) {
            // Offset runs -2, -1, 0, so the last depth row is the band itself and the two earlier
            // rows lie inward. Example: a band at x=10 facing EAST yields rows at x=8, 9 and 10;
            // facing WEST it yields x=12, 11 and 10.
            final var offset = depth - 2;
            for (final var root : band) {
                landing.add(switch (outward) {
                    case WEST -> new SidewalkCell(
                        Math.subtractExact(root.x(), offset), root.y(), root.z()
                    );
                    case EAST -> new SidewalkCell(
                        Math.addExact(root.x(), offset), root.y(), root.z()
                    );
                    case NORTH -> new SidewalkCell(
                        root.x(), root.y(), Math.subtractExact(root.z(), offset)
                    );
                    case SOUTH -> new SidewalkCell(
                        root.x(), root.y(), Math.addExact(root.z(), offset)
                    );
                });
            }
        }
        landing.sort(Comparator.naturalOrder());
        // Nine distinct cells come out only when the band runs across the outward axis; a band
        // laid along it makes the shifted rows overlap and fails here.
        require(
            new TreeSet<>(landing).size() == 9,
            "Connector END landing is not one unique 3x3 surface"
        );
        return List.copyOf(landing);
    }

    private static void requireConnectorEndLandingAdmissible(
        List<SidewalkCell> landing,
        List<SidewalkCell> endpointBand,
        TerracedCoarseLayoutSolver.RoadAccessAnchor anchor,
        RoutedLink link,
        Map<SidewalkCell, Set<LocalRoadEngineeringGeometry.Role>> surfaceRoles
    ) {
        // Recomputing the landing from the band rejects a landing built from a different band or
        // facing.
        require(
            landing.equals(connectorEndLandingCells(endpointBand, anchor.facing())),
            "Connector END landing differs from its exact sidewalk port"
        );
        for (final var cell : landing) {
            // Each cell must lie in the pad or in the routed link's domain; either one suffices.
            require(
                contains(anchor.lotBounds(), cell.x(), cell.z())
                    || insideRoutedDomain(cell, link.corridorDomain(), link.exactWriteDomain()),
                "Connector END landing escapes its pad/corridor ownership union"
            );
            // Band cells are exempt from the vehicle check. The other six landing cells only need
            // to avoid vehicle roles, and a cell with no recorded roles passes.
            if (endpointBand.contains(cell)) {
                continue;
            }
            final var roles = surfaceRoles.get(cell);
            require(
                roles == null
                    || roles.stream().noneMatch(ExactTerracedLocalRoadNetworkSolver::vehicleSurfaceRole),
                "Connector END landing overlaps a vehicle surface beyond its port"
            );
        }
    }

    /**
     * Selects the three same-height road-sidewalk cells between an exact
     * access centerline and the side of its pad.
     *
     * @param anchor exact access line and pad side for the owner
     * @param centerline S2 sidewalk anchor
     * @param engineering accepted exact local-road engineering
     * @param routedLinkDomain corridor domain of the routed link
     * @param routedExactWriteDomain exact write domain of the routed link
     * @return three adjacent side cells on one shared elevation, sorted canonically
     */
    static List<SidewalkCell> exactSidewalkPortCells(
        TerracedCoarseLayoutSolver.RoadAccessAnchor anchor,
        SidewalkCell centerline,
        LocalRoadEngineeringGeometry.Result engineering,
        List<CityReservations.Box> routedLinkDomain,
        List<CoarseSurfaceSurveyor.Bounds> routedExactWriteDomain
    ) {
        // This overload judges port cells against the link's own surface roles only.
        final var surface = engineeringSurfaceView(engineering);
        // A fresh ledger means the work counted by this call is not reported to any caller.
        return exactSidewalkPortCells(
            anchor, centerline, surface, surface.surfaceRoles(),
            routedLinkDomain, routedExactWriteDomain, null, new SidewalkWorkLedger()
        );
    }

    static List<SidewalkCell> exactSidewalkPortCells(
        TerracedCoarseLayoutSolver.RoadAccessAnchor anchor,
        SidewalkCell centerline,
        LocalRoadEngineeringGeometry.Result engineering,
        List<CityReservations.Box> routedLinkDomain,
        List<CoarseSurfaceSurveyor.Bounds> routedExactWriteDomain,
        Map<SidewalkCell, Set<LocalRoadEngineeringGeometry.Role>> globalOwnedSurfaceRoles
    ) {
        final var surface = engineeringSurfaceView(engineering);
        // Port cells are checked against the supplied global roles, which are first copied into
        // canonical order and validated.
        return exactSidewalkPortCells(
            anchor, centerline, surface,
            immutableSurfaceRoles(globalOwnedSurfaceRoles),
            routedLinkDomain, routedExactWriteDomain, null,
            new SidewalkWorkLedger()
        );
    }

    static List<SidewalkCell> exactSidewalkPortCells(
        TerracedCoarseLayoutSolver.RoadAccessAnchor anchor,
        SidewalkCell centerline,
        LocalRoadEngineeringGeometry.Result engineering,
        List<CityReservations.Box> routedLinkDomain,
        List<CoarseSurfaceSurveyor.Bounds> routedExactWriteDomain,
        Map<SidewalkCell, Set<LocalRoadEngineeringGeometry.Role>> globalOwnedSurfaceRoles,
        CatalogPlacementTransform.WorldPosition preferredStandingPosition
    ) {
        final var surface = engineeringSurfaceView(engineering);
        // A preferred standing position switches on the connector-capacity and height ranking
        // keys; the other overloads pass null and rank by distance alone.
        return exactSidewalkPortCells(
            anchor, centerline, surface,
            immutableSurfaceRoles(globalOwnedSurfaceRoles),
            routedLinkDomain, routedExactWriteDomain,
            preferredStandingPosition, new SidewalkWorkLedger()
        );
    }

    private static List<SidewalkCell> exactSidewalkPortCells(
        TerracedCoarseLayoutSolver.RoadAccessAnchor anchor,
        SidewalkCell centerline,
        EngineeringSurfaceView surface,
        Map<SidewalkCell, Set<LocalRoadEngineeringGeometry.Role>> surfaceRoles,
        List<CityReservations.Box> routedLinkDomain,
        List<CoarseSurfaceSurveyor.Bounds> routedExactWriteDomain,
        CatalogPlacementTransform.WorldPosition preferredStandingPosition,
        SidewalkWorkLedger workLedger
    ) {
        Objects.requireNonNull(anchor, "sidewalk road-access anchor");
        Objects.requireNonNull(centerline, "sidewalk road centerline");
        Objects.requireNonNull(surface, "sidewalk road engineering");
        Objects.requireNonNull(workLedger, "sidewalk work ledger");
        final var ownedDomain = List.copyOf(Objects.requireNonNull(
            routedLinkDomain, "sidewalk corridor domain"
        ));
        final var ownedWriteDomain = List.copyOf(Objects.requireNonNull(
            routedExactWriteDomain, "sidewalk exact write domain"
        ));
        require(
            surface.engineering().stage() == LocalRoadEngineeringGeometry.Stage.PROVISIONAL
                && surface.engineering().failures().isEmpty()
                && requireRoot(surface.engineering().rootSha256(), "sidewalk road engineering")
                    .equals(surface.engineering().rootSha256()),
            "Sidewalk port requires accepted exact road engineering"
        );
        require(
            !ownedDomain.isEmpty() && !ownedWriteDomain.isEmpty(),
            "Sidewalk port lacks its routed-link domain"
        );
        require(
            centerline.x() == anchor.blockX() && centerline.z() == anchor.blockZ(),
            "Sidewalk road centerline differs from its S2 access anchor"
        );
        final var byColumn = surface.roadSidewalks();
        final var vehicleCells = surface.vehicleCells();

        final var pad = anchor.lotBounds();
        // padX and padZ name the first column just outside the pad on its facing side, on the
        // anchor's line. Example: facing NORTH with pad minZ=20 and an anchor at (5, 15) gives a
        // pad side of (5, 19).
        final int padX = switch (anchor.facing()) {
            case NORTH, SOUTH -> anchor.blockX();
            case WEST -> Math.subtractExact(pad.minX(), 1);
            case EAST -> pad.maxXExclusive();
        };
        final int padZ = switch (anchor.facing()) {
            case NORTH -> Math.subtractExact(pad.minZ(), 1);
            case SOUTH -> pad.maxZExclusive();
            case WEST, EAST -> anchor.blockZ();
        };
        final var containingDx = Math.subtractExact(anchor.blockX(), padX);
        final var containingDz = Math.subtractExact(anchor.blockZ(), padZ);
        // The anchor must lie strictly beyond the pad side along the facing direction. With pad
        // side z=19, a NORTH anchor at z=15 gives containingDz=-4 and passes; one at z=19 gives 0
        // and fails.
        final var outwardVehicleAxis = Math.addExact(Math.abs(containingDx), Math.abs(containingDz)) >= 1
            && switch (anchor.facing()) {
                case NORTH -> containingDx == 0 && containingDz < 0;
                case SOUTH -> containingDx == 0 && containingDz > 0;
                case WEST -> containingDx < 0 && containingDz == 0;
                case EAST -> containingDx > 0 && containingDz == 0;
            };
        require(
            outwardVehicleAxis,
            "S2 access centerline is not outward from its pad"
        );

        SidewalkBand best = null;
        var tied = false;
        for (final var candidate : byColumn.values()) {
            workLedger.addPortCandidateRead();
            // Only candidates between the pad side and the anchor, both ends included, are kept.
            // Distance counts from the pad side, so 0 is the row touching the pad. With pad side
            // z=19 and anchor z=15, a NORTH candidate at z=17 scores 2.
            final int outwardDistance = switch (anchor.facing()) {
                case NORTH -> candidate.z() <= padZ && candidate.z() >= anchor.blockZ()
                    ? Math.subtractExact(padZ, candidate.z()) : -1;
                case SOUTH -> candidate.z() >= padZ && candidate.z() <= anchor.blockZ()
                    ? Math.subtractExact(candidate.z(), padZ) : -1;
                case WEST -> candidate.x() <= padX && candidate.x() >= anchor.blockX()
                    ? Math.subtractExact(padX, candidate.x()) : -1;
                case EAST -> candidate.x() >= padX && candidate.x() <= anchor.blockX()
                    ? Math.subtractExact(candidate.x(), padX) : -1;
            };
            if (outwardDistance < 0) {
                continue;
            }
            final var cells = new ArrayList<SidewalkCell>(3);
            // The band is the candidate plus its two neighbours across the facing axis. Each one
            // must have an upper road-sidewalk cell in its column.
            for (var offset = -1; offset <= 1; ++offset) {
                final int neighborX = switch (anchor.facing()) {
                    case NORTH, SOUTH -> Math.addExact(candidate.x(), offset);
                    case WEST, EAST -> candidate.x();
                };
                final int neighborZ = switch (anchor.facing()) {
                    case NORTH, SOUTH -> candidate.z();
                    case WEST, EAST -> Math.addExact(candidate.z(), offset);
                };
                final var neighbor = byColumn.get(
                    new HorizontalCell(neighborX, neighborZ)
                );
                if (neighbor != null) {
                    cells.add(neighbor);
                }
            }
            // At least one band cell must overlap the pad's span across the facing axis, so the
            // port fronts the pad rather than lying beside it.
            if (cells.size() != 3 || !cells.stream().anyMatch(cell -> switch (anchor.facing()) {
                case NORTH, SOUTH -> cell.x() >= pad.minX()
                    && cell.x() < pad.maxXExclusive();
                case WEST, EAST -> cell.z() >= pad.minZ()
                    && cell.z() < pad.maxZExclusive();
            })) {
                continue;
            }
            cells.sort(Comparator.naturalOrder());
            // The cells are sorted, so the first cell's height serves as the reference; any height
            // step inside the band rejects the candidate.
            final var height = cells.getFirst().y();
            if (cells.stream().anyMatch(cell -> cell.y() != height)) {
                continue;
            }
            // Without a preferred standing position every band scores 0 here and on both height
            // keys, so ranking falls back to outward and lateral distance.
            final int connectorCapacityMismatch =
                preferredStandingPosition == null ? 0
                    : ExactAuthoredPublicAccessClosure.hasLandingSafeConnectorGradeCapacity(
                    preferredStandingPosition,
                    new CatalogPlacementTransform.WorldPosition(
                        candidate.x(), height, candidate.z()
                    ),
                    anchor.facing()
                    ) ? 0 : 1;
            // Lateral distance is the candidate's offset from the anchor's line across the facing
            // axis.
            final var distance = switch (anchor.facing()) {
                case NORTH, SOUTH -> Math.abs(Math.subtractExact(candidate.x(), anchor.blockX()));
                case WEST, EAST -> Math.abs(Math.subtractExact(candidate.z(), anchor.blockZ()));
            };
            final var band = new SidewalkBand(
                connectorCapacityMismatch,
                preferredStandingPosition == null || height == preferredStandingPosition.y() ? 0 : 1,
                preferredStandingPosition == null ? 0L
                    : Math.abs((long) height - preferredStandingPosition.y()),
                outwardDistance,
                distance, candidate, List.copyOf(cells)
            );
            // byColumn iterates in ascending (x, z) order, which matches SidewalkCell order
            // because each column holds one sidewalk cell. A later candidate with equal ranking
            // keys therefore never wins on its center and falls through to the tie branch instead.
            // Iterating in any other order could let a tie replace the best band without being
            // flagged.
            if (best == null || compareSidewalkBands(band, best) < 0) {
                best = band;
                tied = false;
            } else if (band.connectorCapacityMismatch() == best.connectorCapacityMismatch()
                && band.preferredHeightMismatch() == best.preferredHeightMismatch()
                && band.preferredHeightDistance() == best.preferredHeightDistance()
                && band.outwardDistance() == best.outwardDistance()
                && band.lateralDistance() == best.lateralDistance()) {
                // Same ranking as the best band, separated only by its center cell.
                tied = true;
            }
        }
        // Once a best band exists, every check below must hold; a failure throws rather than
        // falling back to the next-ranked band.
        if (best != null) {
            // A surviving tie means two or more bands share the best ranking; no choice is made
            // between them.
            require(!tied, "Exact access link has ambiguous pad-side sidewalk ports");
            final var cells = best.cells();
            require(
                cells.stream().noneMatch(vehicleCells::contains),
                "Sidewalk port overlaps the vehicle surface"
            );
            // surfaceRoles may be the global owned map rather than this link's own, so this also
            // rejects a port cell that another link marks as vehicle surface.
            require(
                cells.stream().allMatch(cell -> {
                    final var roles = surfaceRoles.get(cell);
                    return roles != null
                        && roles.contains(LocalRoadEngineeringGeometry.Role.ROAD_SIDEWALK_SURFACE)
                        && roles.stream().noneMatch(ExactTerracedLocalRoadNetworkSolver::vehicleSurfaceRole);
                }),
                "Sidewalk port overlaps a foreign vehicle surface or lacks owned sidewalk output"
            );
            require(
                cells.stream().allMatch(cell -> !contains(pad, cell.x(), cell.z())),
                "Sidewalk port enters its owner pad"
            );
            require(
                cells.stream().allMatch(cell ->
                    insideRoutedDomain(cell, ownedDomain, ownedWriteDomain)
                ),
                "Sidewalk port escapes its routed-link domain"
            );
            return cells;
        }
        // Diagnostic only: up to 32 sidewalk columns within 8 blocks of the pad side on each axis.
        final var nearby = byColumn.values().stream()
            .filter(cell -> Math.abs(cell.x() - padX) <= 8 && Math.abs(cell.z() - padZ) <= 8)
            .limit(32)
            .toList();
        throw new IllegalArgumentException("Exact access link has no complete three-cell pad-side sidewalk port: facing="
            + anchor.facing() + ", anchor=" + centerline + ", pad_side=("
            + padX + "," + padZ + "), nearby_sidewalks=" + nearby);
    }

    /**
     * Lower ranks first: connector capacity, then exact height match, then height gap, then
     * outward distance, then lateral distance. The center cell only makes the order total; the
     * caller treats equality on every earlier key as ambiguity.
     */
    private static int compareSidewalkBands(SidewalkBand left, SidewalkBand right) {
        var comparison = Integer.compare(
            left.connectorCapacityMismatch(),
            right.connectorCapacityMismatch()
        );
        if (comparison == 0) {
            comparison = Integer.compare(
                left.preferredHeightMismatch(),
                right.preferredHeightMismatch()
            );
        }
        if (comparison == 0) {
            comparison = Long.compare(
                left.preferredHeightDistance(), right.preferredHeightDistance()
            );
        }
        if (comparison == 0) {
            comparison = Integer.compare(left.outwardDistance(), right.outwardDistance());
        }
        if (comparison == 0) {
            comparison = Integer.compare(left.lateralDistance(), right.lateralDistance());
        }
        return comparison == 0 ? left.center().compareTo(right.center()) : comparison;
    }

    private static boolean vehicleSurfaceRole(LocalRoadEngineeringGeometry.Role role) {
        return role == LocalRoadEngineeringGeometry.Role.ROAD_VEHICLE_SURFACE
            || role == LocalRoadEngineeringGeometry.Role.BRIDGE_VEHICLE_DECK
            || role == LocalRoadEngineeringGeometry.Role.TUNNEL_VEHICLE_SURFACE;
    }

    private static boolean roadSurfaceRole(LocalRoadEngineeringGeometry.Role role) {
        return role == LocalRoadEngineeringGeometry.Role.ROAD_SIDEWALK_SURFACE
            || role == LocalRoadEngineeringGeometry.Role.ROAD_VEHICLE_SURFACE
            || role == LocalRoadEngineeringGeometry.Role.BRIDGE_SIDEWALK_DECK
            || role == LocalRoadEngineeringGeometry.Role.BRIDGE_VEHICLE_DECK
            || role == LocalRoadEngineeringGeometry.Role.TUNNEL_VEHICLE_SURFACE
            || role == LocalRoadEngineeringGeometry.Role.TUNNEL_SIDEWALK_SURFACE
            || role == LocalRoadEngineeringGeometry.Role.TUNNEL_BORE;
    }

    private static EngineeringSurfaceView engineeringSurfaceView(
        LocalRoadEngineeringGeometry.Result engineering
    ) {
        Objects.requireNonNull(engineering, "sidewalk engineering");
        require(
            engineering.stage() == LocalRoadEngineeringGeometry.Stage.PROVISIONAL
                && engineering.failures().isEmpty()
                && requireRoot(engineering.rootSha256(), "sidewalk engineering")
                .equals(engineering.rootSha256()),
            "Sidewalk engineering is not accepted exact evidence"
        );
        final var byColumn = new TreeMap<HorizontalCell, SidewalkCell>();
        final var vehicleCells = new TreeSet<SidewalkCell>();
        final var rolesByCell = new TreeMap<SidewalkCell, Set<LocalRoadEngineeringGeometry.Role>>();
        // Several requirements may share a cell, so their roles are merged into one set per cell.
        // Cells whose role is not a road surface are dropped entirely.
        for (final var requirement : engineering.cells()) {
            if (!roadSurfaceRole(requirement.role())) {
                continue;
            }
            final var cell = new SidewalkCell(requirement.x(), requirement.y(), requirement.z());
            final var roles = new TreeSet<>(rolesByCell.getOrDefault(cell, Set.of()));
            roles.add(requirement.role());
            rolesByCell.put(cell, Set.copyOf(roles));
            // Only upper road sidewalks become port columns; lower slabs and bridge or tunnel
            // sidewalks never do. A column with two different sidewalk heights fails.
            if (requirement.role() == LocalRoadEngineeringGeometry.Role.ROAD_SIDEWALK_SURFACE
                && !requirement.isLowerSlab()) {
                final var previous = byColumn.putIfAbsent(
                    new HorizontalCell(cell.x(), cell.z()), cell
                );
                require(
                    previous == null || previous.equals(cell),
                    "Exact road engineering has ambiguous sidewalk elevation"
                );
            }
            if (vehicleSurfaceRole(requirement.role())) {
                vehicleCells.add(cell);
            }
        }
        return new EngineeringSurfaceView(
            engineering,
            Collections.unmodifiableNavigableMap(byColumn),
            Set.copyOf(vehicleCells),
            immutableSurfaceRoles(rolesByCell)
        );
    }

    private static NavigableMap<SidewalkCell, Set<LocalRoadEngineeringGeometry.Role>>
        immutableSurfaceRoles(
            Map<SidewalkCell, Set<LocalRoadEngineeringGeometry.Role>> surfaceRoles
        ) {
        Objects.requireNonNull(surfaceRoles, "global owned surface roles");
        // The cap is 16,777,216 (2^24) distinct cells.
        require(
            surfaceRoles.size() <= 16777216L,
            "Global owned surface-role count exceeds budget"
        );
        final var canonical = new TreeMap<SidewalkCell, Set<LocalRoadEngineeringGeometry.Role>>();
        surfaceRoles.forEach((cell, roles) -> {
            Objects.requireNonNull(cell, "global owned surface cell");
            final var ownedRoles = new TreeSet<>(Objects.requireNonNull(
                roles, "global owned surface cell roles"
            ));
            // Every supplied cell must carry at least one role, and only road-surface roles, or
            // the whole map is rejected.
            require(
                !ownedRoles.isEmpty()
                    && ownedRoles.stream().allMatch(ExactTerracedLocalRoadNetworkSolver::roadSurfaceRole),
                "Global owned surface cell has no canonical road role"
            );
            require(
                canonical.put(cell, Set.copyOf(ownedRoles)) == null,
                "Global owned surface role mask repeats a cell"
            );
        });
        return Collections.unmodifiableNavigableMap(canonical);
    }

    private static SidewalkEngineeringContext sidewalkEngineeringContext(
        TerraceCorridorNetwork.Network network,
        RouterPolicy policy,
        SidewalkWorkLedger workLedger
    ) {
        Objects.requireNonNull(network, "sidewalk exact road network");
        Objects.requireNonNull(policy, "sidewalk router policy");
        Objects.requireNonNull(workLedger, "sidewalk work ledger");
        final var policyRoot = requireRoot(policy.bindingRootSha256(), "sidewalk router policy");
        final var routedLinks = new TreeMap<String, TerraceCorridorNetwork.Link>();
        final var engineering = new TreeMap<String, LocalRoadEngineeringGeometry.Result>();
        final var surfaces = new TreeMap<String, EngineeringSurfaceView>();
        // Link ids must be unique. Keying by id also fixes the derivation order, and with it the
        // ledger totals.
        for (final var link : network.links()) {
            require(
                routedLinks.put(link.id(), link) == null,
                "Sidewalk engineering repeats a network link"
            );
        }
        for (final var link : routedLinks.values()) {
            workLedger.addEngineeringDerivation();
            final var result = LocalRoadEngineeringGeometry.derive(
                link.validatedPlan(), policy.corridorLimits()
            );
            // A single failed link aborts the whole context, naming the link and its failures.
            if (result.stage() != LocalRoadEngineeringGeometry.Stage.PROVISIONAL
                || !result.failures().isEmpty()
            ) {
                throw new IllegalArgumentException("Exact local-road engineering failed for sidewalk link "
                    + link.id() + ": " + result.failures());
            }
            workLedger.addEngineeringCells(result.cells().size());
            engineering.put(link.id(), result);
            surfaces.put(link.id(), engineeringSurfaceView(result));
        }
        final var endpoints = endpointIndex(routedLinks.values(), workLedger);
        final var globalSurfaceRoles = globalOwnedSurfaceRoles(
            network, surfaces, workLedger
        );
        return new SidewalkEngineeringContext(
            network.rootSha256(), policyRoot,
            Collections.unmodifiableNavigableMap(routedLinks),
            Collections.unmodifiableNavigableMap(engineering),
            Collections.unmodifiableNavigableMap(surfaces),
            endpoints, globalSurfaceRoles
        );
    }

    /**
     * Orders by x then z, the same leading keys as SidewalkCell, so sidewalk columns sort like
     * their cells.
     */
    private record HorizontalCell(int x, int z) implements Comparable<HorizontalCell> {
        @Override
        public int compareTo(HorizontalCell other) {
            final var byX = Integer.compare(x, other.x);
            return byX == 0 ? Integer.compare(z, other.z) : byX;
        }
    }

    /**
     * Ordered sidewalk-port cell read from exact local-road engineering.
     *
     * @param x world X
     * @param y exact sidewalk world Y
     * @param z world Z
     */
    public record SidewalkCell(int x, int y, int z) implements Comparable<SidewalkCell> {
        public SidewalkCell {
            // Coordinates are widened to long before Math.abs, since the absolute value of
            // Integer.MIN_VALUE stays negative in int. Shifted landing cells beyond these bounds
            // fail here.
            require(Math.abs((long) x) <= 30_000_000L
                && Math.abs((long) z) <= 30_000_000L, "Sidewalk-port cell exceeds the world domain");
            require(y >= -4096 && y <= 4095,
                "Sidewalk-port cell exceeds the supported vertical domain");
        }

        @Override
        public int compareTo(SidewalkCell other) {
            // y comes last, so cells in one column sort together by height.
            var result = Integer.compare(x, other.x);
            if (result == 0) {
                result = Integer.compare(z, other.z);
            }
            return result == 0 ? Integer.compare(y, other.y) : result;
        }
    }

    private record EngineeringSurfaceView(
        LocalRoadEngineeringGeometry.Result engineering,
        NavigableMap<HorizontalCell, SidewalkCell> roadSidewalks,
        Set<SidewalkCell> vehicleCells,
        NavigableMap<SidewalkCell, Set<LocalRoadEngineeringGeometry.Role>> surfaceRoles
    ) {
        private EngineeringSurfaceView {
            Objects.requireNonNull(engineering, "engineering surface result");
            Objects.requireNonNull(roadSidewalks, "engineering sidewalk cells");
            Objects.requireNonNull(vehicleCells, "engineering vehicle cells");
            Objects.requireNonNull(surfaceRoles, "engineering surface roles");
        }
    }
}
