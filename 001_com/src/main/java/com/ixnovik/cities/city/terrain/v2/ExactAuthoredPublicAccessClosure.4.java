package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.surface.AuthoredBuildingAccessValidator;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class ExactAuthoredPublicAccessClosure {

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

    private record EntranceGeometry(
            EntranceThroat entranceThroat,
            GeneratedConnector publicNetworkConnector
    ) {
        private EntranceGeometry {
            Objects.requireNonNull(entranceThroat, "entrance throat");
            Objects.requireNonNull(publicNetworkConnector, "public-network connector");
        }
    }

    private enum BuildingConnectorRouteKind {
        DIRECT,
        IN_PAD_APRON
    }

    private record RoadClosure(
            List<PadAccessBinding> bindings,
            Map<String, PadAccessBinding> byPadId,
            long nodeComparisons
    ) {
        private RoadClosure {
            bindings = List.copyOf(bindings);
            byPadId = Map.copyOf(byPadId);
            require(bindings.size() == byPadId.size(),
                    "Exact road closure contains duplicate pad bindings");
            require(nodeComparisons >= bindings.size(),
                    "Exact road closure work counter is inconsistent");
        }
    }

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

    private static EntranceAccess projectEntrance(
            CityBuildingMetadataAdapter.Entrance entrance,
            CityBuildingMetadataAdapter.RoadFrontage roadFrontage,
            CatalogPlacementTransform.WorldEntranceAnchor worldEntrance,
            AuthoredBuildingAccessValidator.AccessProof accessProof,
            CatalogPlacementTransform.CoordinateFrame frame,
            PadAccessBinding binding,
            ExactTerracedLocalRoadNetworkSolver.Receipt roadReceipt,
            ConnectorSearchWork search,
            ExactTerracePadResolver.ResolvedBuildingPad pad,
            ProjectedNativePaddingClosure padding,
            CatalogPlacementTransform.WorldBounds authoredBounds,
            int structureSeed,
            int contentSeed
    ) {
        require(worldEntrance.anchorId().equals(entrance.anchorId())
                        && worldEntrance.roadFrontageId().equals(roadFrontage.connectorId())
                        && worldEntrance.primary() == entrance.primary()
                        && worldEntrance.requiredFreeWidth() == entrance.requiredFreeWidth()
                        && worldEntrance.requiredFreeHeight() == entrance.requiredFreeHeight(),
                "Catalog entrance differs from its placement transform");
        AuthoredBuildingAccessValidator.AccessRoute route = accessProof.route();
        require(!route.entranceToFrontage().isEmpty() && !route.frontageToEdge().isEmpty(),
                "Authored access proof contains an empty route");
        require(point(entrance.position()).equals(route.entranceToFrontage().getFirst())
                        && point(roadFrontage.position()).equals(route.entranceToFrontage().getLast())
                        && point(roadFrontage.position()).equals(route.frontageToEdge().getFirst()),
                "Authored access proof endpoints differ from catalog metadata");
        List<ProjectedCell> interiorEntranceRoute =
                projectPath(route.entranceToFrontage(), route.expectedCells(), frame);
        List<ProjectedCell> edgeRoute =
                projectPath(route.frontageToEdge(), route.expectedCells(), frame);
        List<ProjectedCell> expectedCells = projectExpected(route.expectedCells(), frame);
        require(interiorEntranceRoute.getFirst().worldPosition().equals(worldEntrance.position())
                        && interiorEntranceRoute.getLast().worldPosition()
                        .equals(worldEntrance.frontage().position()),
                "Projected authored route endpoints differ from placement-transform anchors");
        SourcePosition interiorFrontageSource = edgeRoute.getLast().sourcePosition();
        CatalogPlacementTransform.WorldPosition interiorFrontageWorld =
                edgeRoute.getLast().worldPosition();
        CityBuildingMetadataAdapter.Direction interiorDirection = roadFrontage.side();
        CityBuildingMetadataAdapter.Direction exteriorDirection = worldEntrance.frontage().side();
        SourcePosition exteriorFrontageSource =
                offset(interiorFrontageSource, interiorDirection);
        CatalogPlacementTransform.WorldPosition exteriorWorld =
                offset(interiorFrontageWorld, exteriorDirection);
        CatalogPlacementTransform.WorldPosition authoredHandoff = new CatalogPlacementTransform.WorldPosition(
                exteriorWorld.x(),
                Math.subtractExact(exteriorWorld.y(), 1),
                exteriorWorld.z());
        var buildingEntranceLabel = "b7_cities:public_access/entrance/"
                + shortDigest(pad.id() + "\u0000" + entrance.anchorId());
        EntranceGeometry geometry = buildingEntranceGeometry(
                buildingEntranceLabel,
                pad,
                authoredHandoff,
                exteriorDirection,
                binding,
                roadReceipt,
                search,
                padding,
                authoredBounds,
                structureSeed,
                contentSeed);
        return new EntranceAccess(
                entrance.anchorId(),
                roadFrontage.connectorId(),
                entrance.primary(),
                entrance.requiredFreeWidth(),
                entrance.requiredFreeHeight(),
                1,
                2,
                interiorDirection,
                exteriorDirection,
                interiorEntranceRoute,
                edgeRoute,
                expectedCells,
                interiorFrontageSource,
                interiorFrontageWorld,
                exteriorFrontageSource,
                authoredHandoff,
                geometry.entranceThroat(),
                geometry.publicNetworkConnector());
    }

    private static TraderAccess bindTraderAnchor(
            CityBuildingMetadataAdapter.TraderAnchor trader,
            CityBuildingMetadataAdapter.Entrance primary,
            CatalogPlacementTransform.Receipt placed
    ) {
        CatalogPlacementTransform.WorldTraderAnchor transformed = placed.traderAnchor()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Catalog trader anchor is absent from placement transform"));
        require(transformed.anchorId().equals(trader.anchorId())
                        && placed.primaryEntrance().anchorId().equals(primary.anchorId())
                        && transformed.position().equals(
                        project(source(trader.position()), placed.frame())),
                "Projected trader/primary anchor identities differ from catalog metadata");
        return new TraderAccess(
                trader.anchorId(),
                trader.role().value(),
                primary.anchorId(),
                source(trader.position()),
                transformed.position(),
                false,
                false);
    }

    private static List<PublicSpaceAccess> publicSpaceAccesses(
            ExactTerracePadResolver.Receipt padReceipt,
            RoadClosure roadClosure,
            ExactTerracedLocalRoadNetworkSolver.Receipt roadReceipt,
            ConnectorSearchWork search,
            int structureSeed,
            int contentSeed
    ) {
        List<ExactTerracePadResolver.ResolvedPublicSpacePad> publicSpaces =
                padReceipt.resolvedPads().stream()
                        .filter(ExactTerracePadResolver.ResolvedPublicSpacePad.class::isInstance)
                        .map(ExactTerracePadResolver.ResolvedPublicSpacePad.class::cast)
                        .sorted(Comparator.comparing(ExactTerracePadResolver.ResolvedPublicSpacePad::id))
                        .toList();
        require(publicSpaces.size() <= 1024,
                "Public-space access closure exceeds its hard budget");
        var accesses = new ArrayList<PublicSpaceAccess>(publicSpaces.size());
        for (var space : publicSpaces) {
            PadAccessBinding binding = roadClosure.byPadId().get(space.id());
            require(binding != null
                            && binding.padKind() == ExactTerracePadResolver.PadKind.PUBLIC_SPACE
                            && binding.publicSpaceKind().equals(space.publicSpaceKind().name()),
                    "Public-space pad differs from its exact S6 access binding");
            GeneratedConnector connector = generatedPublicSpaceConnector(
                    "b7_cities:public_access/space/" + shortDigest(space.id()),
                    space,
                    binding.facing(),
                    binding,
                    roadReceipt,
                    search,
                    structureSeed,
                    contentSeed);
            accesses.add(new PublicSpaceAccess(space, binding, connector));
        }
        return List.copyOf(accesses);
    }

    private static EntranceGeometry buildingEntranceGeometry(
            String id,
            ExactTerracePadResolver.ResolvedBuildingPad pad,
            CatalogPlacementTransform.WorldPosition authoredHandoff,
            CityBuildingMetadataAdapter.Direction direction,
            PadAccessBinding binding,
            ExactTerracedLocalRoadNetworkSolver.Receipt roadReceipt,
            ConnectorSearchWork search,
            ProjectedNativePaddingClosure padding,
            CatalogPlacementTransform.WorldBounds authoredBounds,
            int structureSeed,
            int contentSeed
    ) {
        Objects.requireNonNull(padding, "projected native padding");
        Objects.requireNonNull(authoredBounds, "authored source bounds");
        require(binding.padId().equals(pad.id()) && binding.facing() == direction,
                "Building entrance differs from its exact pad/S6 direction binding");
        Set<CatalogPlacementTransform.WorldPosition> nativePadding =
        padding.writes().stream()
                .map(ProjectedNativePaddingWrite::worldPosition)
                .collect(Collectors.toUnmodifiableSet());
        var domains = connectorDomains(pad, binding);
        List<BuildingConnectorRoute> candidates = buildingEntranceRoutes(
                pad, authoredHandoff, binding.sidewalkPortCenter(), direction, search);
        ConnectorGeometryRejection accumulated = null;
        ConnectorGeometryRejection last = null;
        EnumMap rejectionReasons =
                new EnumMap<>(ConnectorRejectionReason.class);
        long rejected = 0;
        for (var candidate : candidates) {
            try {
                search.reserve(candidate.throatHorizontal().size(), candidate.publicHorizontal().size());
                CatalogPlacementTransform.WorldPosition authoredEnd = horizontalWorldPosition(
                        candidate.publicHorizontal().getFirst(), candidate.publicStartY());
                List<CatalogPlacementTransform.WorldPosition> throatCells = blockStepWorldCenters(
                        authoredHandoff,
                        horizontalWorldPosition(candidate.throatHorizontal().getLast(), candidate.publicStartY()),
                        candidate.throatHorizontal());
                List<CatalogPlacementTransform.WorldPosition> connectorCells = connectorWorldCenters(
                        authoredEnd,
                        binding.sidewalkPortCenter(),
                        candidate.publicHorizontal(),
                        candidate.connectorEntryDirection(),
                        direction);
                requireConnectorGeometry(
                        throatCells.stream().noneMatch(nativePadding::contains),
                        ConnectorRejectionReason.NATIVE_SOURCE_OR_PADDING_OVERLAP,
                        "Entrance throat intersects exact native padding");
                requireConnectorGeometry(
                        throatCells.stream().noneMatch(authoredBounds::contains),
                        ConnectorRejectionReason.NATIVE_SOURCE_OR_PADDING_OVERLAP,
                        "Entrance throat intersects authored source bounds");
                requireCellsInDomains(
                        throatCells,
                        domains,
                        "Entrance throat escapes its exact S5/S6 transition domains");
                requireVehicleDisjoint(throatCells, roadReceipt, "Entrance throat");
                EntranceThroat throat = new EntranceThroat(
                        id + "/throat",
                        pad.id(),
                        direction,
                        structureSeed,
                        contentSeed,
                        padding.rootSha256(),
                        binding.corridorDomainRootSha256(),
                        domains,
                        throatCells);
                GeneratedConnector publicNetworkConnector = generatedConnectorFromCenters(
                        id,
                        pad,
                        direction,
                        binding,
                        structureSeed,
                        contentSeed,
                        candidate.connectorEntryDirection(),
                        connectorCells);
                requireVehicleDisjoint(publicNetworkConnector, roadReceipt);
                requireThroatConnectorCompatible(throatCells, publicNetworkConnector);
                Set<CatalogPlacementTransform.WorldPosition> footprintCells =
                        connectorCells(publicNetworkConnector);
                requireConnectorGeometry(
                        footprintCells.stream().noneMatch(nativePadding::contains),
                        ConnectorRejectionReason.NATIVE_SOURCE_OR_PADDING_OVERLAP,
                        "Generated three-wide connector intersects exact native padding");
                requireConnectorGeometry(
                        footprintCells.stream().noneMatch(authoredBounds::contains),
                        ConnectorRejectionReason.NATIVE_SOURCE_OR_PADDING_OVERLAP,
                        "Generated three-wide connector intersects authored source bounds");
                search.requireGuardScope(publicNetworkConnector, throatCells);
                return new EntranceGeometry(throat, publicNetworkConnector);
            } catch (ConnectorGeometryRejection rejection) {
                mergeConnectorRejections(rejectionReasons, rejection);
                if (accumulated == null) {
                    accumulated = rejection;
                }
                last = rejection;
                rejected = Math.addExact(rejected, 1L);
            }
        }
        String evidence = last == null ? "no candidate was enumerated"
                : "rejected=" + rejected + ", first=" + accumulated.getMessage()
                + ", last=" + last.getMessage();
        require(last != null, "Building connector portfolio enumerated no candidate");
        throw exhaustedConnectorPortfolio(search,
                pad.id(),
                id,
                new ConnectorGeometryRejection(
                        rejectionReasons,
                "No bounded source/padding-disjoint three-wide entrance connector exists: id="
                + id + ", pad=" + pad.id() + ", authored_handoff=" + authoredHandoff
                + ", outward=" + direction + ", sidewalk_port=" + binding.sidewalkPortCenter()
                + ", authored_source_bounds=" + authoredBounds
                + ", native_padding_bounds=" + horizontalBounds(nativePadding) + ", " + evidence,
                        last));
    }

    private static String horizontalBounds(Set<CatalogPlacementTransform.WorldPosition> cells) {
        if (cells.isEmpty()) {
            return "EMPTY";
        }
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (CatalogPlacementTransform.WorldPosition cell : cells) {
            minX = Math.min(minX, cell.x());
            minZ = Math.min(minZ, cell.z());
            maxX = Math.max(maxX, cell.x());
            maxZ = Math.max(maxZ, cell.z());
        }
        return "[minX=" + minX + ", minZ=" + minZ + ", maxX=" + maxX + ", maxZ=" + maxZ + "]";
    }

    private static boolean sameHorizontalRoute(List<int[]> first, List<int[]> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int index = 0; index < first.size(); index++) {
            if (first.get(index)[0] != second.get(index)[0]
                    || first.get(index)[1] != second.get(index)[1]) {
                return false;
            }
        }
        return true;
    }

    static List<List<int[]>> buildingEntranceHorizontalCandidates(
            ExactTerracePadResolver.ResolvedBuildingPad pad,
            CatalogPlacementTransform.WorldPosition authoredHandoff,
            CatalogPlacementTransform.WorldPosition sidewalkPort,
            CityBuildingMetadataAdapter.Direction direction
    ) {
        var candidates = new ArrayList<List<int[]>>();
        for (var route : buildingEntranceRoutes(pad, authoredHandoff, sidewalkPort, direction, null)) {
            List<int[]> horizontal = route.combinedHorizontal();
            if (candidates.stream()
                    .noneMatch(existing -> sameHorizontalRoute(existing, horizontal))) {
                candidates.add(horizontal);
            }
        }
        return List.copyOf(candidates);
    }

    private static List<BuildingConnectorRoute> buildingEntranceRoutes(
            ExactTerracePadResolver.ResolvedBuildingPad pad,
            CatalogPlacementTransform.WorldPosition authoredHandoff,
            CatalogPlacementTransform.WorldPosition sidewalkPort,
            CityBuildingMetadataAdapter.Direction direction,
            ConnectorSearchWork search
    ) {
        var resolved = Objects.requireNonNull(pad, "building connector resolved pad");
        Objects.requireNonNull(authoredHandoff, "building connector authored handoff");
        Objects.requireNonNull(sidewalkPort, "building connector sidewalk end");
        Objects.requireNonNull(direction, "building connector outward direction");
        var attempts = new ArrayList<List<int[]>>();
        // Direct routes split each horizontal attempt into a throat and a public part;
        // in-pad apron routes are appended afterwards, each kind capped at 64 routes.
        List<int[]> primaryHorizontal =
                connectorHorizontalCenters(authoredHandoff, sidewalkPort, direction, true);
        attempts.add(primaryHorizontal);
        List<int[]> secondaryHorizontal =
                connectorHorizontalCenters(authoredHandoff, sidewalkPort, direction, false);
        if (!sameHorizontalRoute(primaryHorizontal, secondaryHorizontal)) {
            attempts.add(secondaryHorizontal);
        }
        appendInsetSidewalkApproaches(attempts, authoredHandoff, sidewalkPort, direction);
        var direct = new ArrayList<BuildingConnectorRoute>();
        int attemptedDirectRoutes = 0;
        attemptLoop:
        for (List<int[]> attempt : attempts) {
            for (int index = attempt.size() > 2 ? 1 : 0;
                 index < attempt.size() - 1;
                 index++) {
                int nextIndex = Math.addExact(index, 1);
                int routeY = closestReachableHeight(
                        authoredHandoff.y(),
                        sidewalkPort.y(),
                        index);
                CatalogPlacementTransform.WorldPosition buildingWorld =
                        horizontalWorldPosition(attempt.get(index), routeY);
                CatalogPlacementTransform.WorldPosition publicWorld =
                        horizontalWorldPosition(attempt.get(nextIndex), routeY);
                if (search != null) {
                    search.inspectHorizontal(Math.addExact(
                            (long) index + 1L,
                            (long) attempt.size() - nextIndex));
                }
                direct.add(new BuildingConnectorRoute(
                        attempt.subList(0, index + 1),
                        attempt.subList(nextIndex, attempt.size()),
                        routeY,
                        cardinalDirection(buildingWorld, publicWorld),
                        BuildingConnectorRouteKind.DIRECT));
                attemptedDirectRoutes = Math.addExact(attemptedDirectRoutes, 1);
                if (attemptedDirectRoutes >= 64) {
                    break attemptLoop;
                }
            }
        }

        var withApron = new ArrayList<>(direct);
        int attemptedRoutes = 0;
        var entryDirection = opposite(direction);
        var seenHorizontalRoutes = new LinkedHashSet<String>();
        for (var throatEnd : buildingApronConnectorStarts(resolved, authoredHandoff, direction)) {
            for (List<int[]> throat : cardinalLRouteCandidates(
                    authoredHandoff,
                    translate(throatEnd, direction, 1))) {
                for (List<int[]> horizontal :
                        connectorHorizontalCandidates(throatEnd, sidewalkPort, direction)) {
                    if (!hasLandingSafeConnectorGradeCapacity(
                            horizontal,
                            entryDirection,
                            throatEnd,
                            sidewalkPort,
                            direction,
                            search)) {
                        continue;
                    }
                    if (search != null) {
                        search.inspectHorizontal(Math.addExact(
                                (long) throat.size(),
                                (long) horizontal.size()));
                    }
                    var route = new BuildingConnectorRoute(
                            throat,
                            horizontal,
                            throatEnd.y(),
                            entryDirection,
                            BuildingConnectorRouteKind.IN_PAD_APRON);
                    require(route.combinedStationCount() <= 1_048_576L,
                            "Building apron connector exceeds its station budget");
                    if (seenHorizontalRoutes.add(route.horizontalKey())) {
                        withApron.add(route);
                        attemptedRoutes = Math.addExact(attemptedRoutes, 1);
                        if (attemptedRoutes >= 64) {
                            return List.copyOf(withApron);
                        }
                    }
                }
            }
        }
        return List.copyOf(withApron);
    }

    static List<CatalogPlacementTransform.WorldPosition> buildingApronConnectorStarts(
            ExactTerracePadResolver.ResolvedBuildingPad pad,
            CatalogPlacementTransform.WorldPosition authoredHandoff,
            CityBuildingMetadataAdapter.Direction direction
    ) {
        var resolved = Objects.requireNonNull(pad, "building apron resolved pad");
        Objects.requireNonNull(authoredHandoff, "building apron authored handoff");
        Objects.requireNonNull(direction, "building apron outward direction");
        int firstLateral = direction == CityBuildingMetadataAdapter.Direction.NORTH
                || direction == CityBuildingMetadataAdapter.Direction.SOUTH
                ? Math.addExact(resolved.origin().x(), 1)
                : Math.addExact(resolved.origin().z(), 1);
        int lastLateral = direction == CityBuildingMetadataAdapter.Direction.NORTH
                || direction == CityBuildingMetadataAdapter.Direction.SOUTH
                ? Math.addExact(resolved.origin().x(), resolved.width() - 2)
                : Math.addExact(resolved.origin().z(), resolved.depth() - 2);
        int desiredLateral = direction == CityBuildingMetadataAdapter.Direction.NORTH
                || direction == CityBuildingMetadataAdapter.Direction.SOUTH
                ? authoredHandoff.x() : authoredHandoff.z();
        var laterals = new ArrayList<Integer>(Math.max(
                0,
                Math.subtractExact(lastLateral, firstLateral) + 1));
        for (int lateral = firstLateral; lateral <= lastLateral; lateral++) {
            laterals.add(lateral);
        }
        laterals.sort(Comparator
                .comparingLong((Integer lateral) -> Math.abs((long) lateral - desiredLateral))
                .thenComparingInt(Integer::intValue));
        int fixed = switch (direction) {
            case NORTH -> Math.addExact(resolved.origin().z(), 1);
            case SOUTH -> Math.addExact(resolved.origin().z(), resolved.depth() - 2);
            case EAST -> Math.addExact(resolved.origin().x(), resolved.width() - 2);
            case WEST -> Math.addExact(resolved.origin().x(), 1);
        };
        var starts = new ArrayList<CatalogPlacementTransform.WorldPosition>(Math.min(
                64,
                laterals.size()));
        for (int lateral : laterals) {
            if (starts.size() >= 64) {
                break;
            }
            CatalogPlacementTransform.WorldPosition start = switch (direction) {
                case NORTH, SOUTH -> new CatalogPlacementTransform.WorldPosition(
                        lateral,
                        authoredHandoff.y(),
                        fixed);
                case EAST, WEST -> new CatalogPlacementTransform.WorldPosition(
                        fixed,
                        authoredHandoff.y(),
                        lateral);
            };
            starts.add(start);
        }
        return List.copyOf(starts);
    }
}
