package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;

import java.security.MessageDigest;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

/**
 * Exact public-access closure of authored entrances.
 *
 * <p>Entrance access stops at the first generated handoff one block below the outward standing
 * cell. The one-block-wide native entrance throat starts there, and the public-network connector
 * starts with a level landing right after the throat.
 */
public final class ExactAuthoredPublicAccessClosure {
    /** Reasons for which a generated connector may be rejected. */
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

    /** Kind of a horizontal domain: an S5 pad or an S2-S6 access corridor. */
    public enum DomainKind {
        S5_PAD,
        S2_S6_ACCESS_CORRIDOR
    }

    /**
     * Canonical output writes x, y, z under the given prefix. Ordering comes from
     * SOURCE_POSITION_ORDER, not from record equality.
     */
    public record SourcePosition(int x, int y, int z) implements Comparable<SourcePosition> {
        @Override public int compareTo(SourcePosition other) { return SOURCE_POSITION_ORDER.compare(this, other); }
        /**
         * Field names are formed as prefix plus "_x", "_y", "_z", so the prefix must be unique
         * within one digest.
         */
        private void writeCanonical(MessageDigest digest, String prefix) {
            field(digest, prefix + "_x", x); field(digest, prefix + "_y", y); field(digest, prefix + "_z", z);
        }
    }

    /** Accepted generic-entrance closure. */
    public static final class EntranceAccess {
        private final String anchorId;
        private final String frontageId;
        private final boolean primary;
        private final int declaredFreeWidth;
        private final int declaredFreeHeight;
        private final int provenStandingWidth;
        private final int provenStandingHeight;
        private final CityBuildingMetadataAdapter.Direction sourceOutwardFacing;
        private final CityBuildingMetadataAdapter.Direction worldOutwardFacing;
        private final List<ProjectedCell> entranceToFrontage;
        private final List<ProjectedCell> frontageToAuthoredEdge;
        private final List<ProjectedCell> expectedCells;
        private final SourcePosition authoredEdgeSource;
        private final CatalogPlacementTransform.WorldPosition authoredEdgeWorld;
        private final SourcePosition firstUnprovenSourceHandoff;
        private final CatalogPlacementTransform.WorldPosition firstUnprovenGeneratedHandoff;
        private final EntranceThroat entranceThroat;
        private final GeneratedConnector publicNetworkConnector;
        private final String rootSha256;

        private EntranceAccess(String anchorId, String frontageId, boolean primary, int declaredFreeWidth,
                int declaredFreeHeight, int provenStandingWidth, int provenStandingHeight,
                CityBuildingMetadataAdapter.Direction sourceOutwardFacing,
                CityBuildingMetadataAdapter.Direction worldOutwardFacing, List<ProjectedCell> entranceToFrontage,
                List<ProjectedCell> frontageToAuthoredEdge, List<ProjectedCell> expectedCells,
                SourcePosition authoredEdgeSource, CatalogPlacementTransform.WorldPosition authoredEdgeWorld,
                SourcePosition firstUnprovenSourceHandoff,
                CatalogPlacementTransform.WorldPosition firstUnprovenGeneratedHandoff,
                EntranceThroat entranceThroat,
                GeneratedConnector publicNetworkConnector) {
            this.anchorId = Objects.requireNonNull(anchorId, "entrance anchor ID");
            this.frontageId = Objects.requireNonNull(frontageId, "frontage ID");
            this.primary = primary;
            require(declaredFreeWidth >= 1 && declaredFreeHeight >= 1,
                    "Declared entrance clearance is invalid");
            this.declaredFreeWidth = declaredFreeWidth;
            this.declaredFreeHeight = declaredFreeHeight;
            // Declared clearance may exceed 1x2, but the proof itself is fixed at 1x2. Any other
            // proven size is rejected outright instead of being recorded.
            require(provenStandingWidth == 1 && provenStandingHeight == 2,
                    "Exact route standing-volume proof must remain 1x2");
            this.provenStandingWidth = provenStandingWidth;
            this.provenStandingHeight = provenStandingHeight;
            this.sourceOutwardFacing = Objects.requireNonNull(sourceOutwardFacing, "source outward facing");
            this.worldOutwardFacing = Objects.requireNonNull(worldOutwardFacing, "world outward facing");
            // List.copyOf rejects null lists and null elements and returns unmodifiable copies, so
            // later changes by the caller do not reach this object.
            this.entranceToFrontage = List.copyOf(entranceToFrontage);
            this.frontageToAuthoredEdge = List.copyOf(frontageToAuthoredEdge);
            this.expectedCells = List.copyOf(expectedCells);
            // This must run before the edge check below, which calls getLast on
            // frontageToAuthoredEdge.
            require(!this.entranceToFrontage.isEmpty()
                            && !this.frontageToAuthoredEdge.isEmpty()
                            && !this.expectedCells.isEmpty(),
                    "Authored entrance proof closure is empty");
            this.authoredEdgeSource = Objects.requireNonNull(authoredEdgeSource, "authored edge source position");
            this.authoredEdgeWorld = Objects.requireNonNull(authoredEdgeWorld, "authored edge world position");
            this.firstUnprovenSourceHandoff = Objects.requireNonNull(
                    firstUnprovenSourceHandoff, "first unproven source handoff");
            this.firstUnprovenGeneratedHandoff = Objects.requireNonNull(
                    firstUnprovenGeneratedHandoff, "first unproven generated handoff");
            this.entranceThroat = Objects.requireNonNull(entranceThroat, "exact native entrance throat");
            // The throat's stored root must match a fresh recomputation. This entrance's digest
            // takes only that stored root from the throat, so this check is what ties the digest
            // to the throat's actual contents.
            requireRootEquals(this.entranceThroat.rootSha256(),
                    this.entranceThroat.canonicalRootSha256(), "exact native entrance throat");
            this.publicNetworkConnector = Objects.requireNonNull(
                    publicNetworkConnector, "exact public-network connector");
            // The frontage ray must end exactly on the authored edge, in source coordinates and in
            // world coordinates.
            require(this.frontageToAuthoredEdge.getLast().sourcePosition().equals(authoredEdgeSource)
                            && this.frontageToAuthoredEdge.getLast().worldPosition().equals(authoredEdgeWorld),
                    "Authored edge differs from frontage-ray proof");
            // The source handoff is the authored edge moved one block outward. The generated
            // handoff shares that step's x and z but sits one block lower. For example, if the
            // outward step from the edge lands on (11,64,5), the generated handoff must be
            // (11,63,5).
            CatalogPlacementTransform.WorldPosition expectedHandoff =
                    offset(authoredEdgeWorld, worldOutwardFacing);
            require(offset(authoredEdgeSource, sourceOutwardFacing).equals(firstUnprovenSourceHandoff)
                            && expectedHandoff.x() == firstUnprovenGeneratedHandoff.x()
                            && expectedHandoff.z() == firstUnprovenGeneratedHandoff.z()
                            // The generated handoff lies one block below the first outward standing cell.
                            && Math.subtractExact(expectedHandoff.y(), 1)
                            == firstUnprovenGeneratedHandoff.y(),
                    "First generated surface handoff is not below the first outward standing cell");
            // Throat end and connector start must be exactly one horizontal step apart at the same
            // y. For example, a throat ending at (11,63,5) may hand to a connector starting at
            // (12,63,5), but not at (12,64,5) or (12,63,6).
            CatalogPlacementTransform.WorldPosition throatEnd = this.entranceThroat.centerline().getLast();
            CatalogPlacementTransform.WorldPosition connectorStart =
                    this.publicNetworkConnector.centerline().getFirst().worldPosition();
            int dx = Math.abs(Math.subtractExact(connectorStart.x(), throatEnd.x()));
            int dz = Math.abs(Math.subtractExact(connectorStart.z(), throatEnd.z()));
            int distance = Math.addExact(dx, dz);
            // Besides the landing step, the throat and connector must share one pad, both face the
            // world outward direction, and the throat must start on the generated handoff.
            require(this.entranceThroat.padId().equals(this.publicNetworkConnector.padId())
                            && this.entranceThroat.outward() == worldOutwardFacing
                            && this.entranceThroat.centerline().getFirst()
                                    .equals(firstUnprovenGeneratedHandoff)
                            && distance == 1
                            && connectorStart.y() == throatEnd.y()
                            && this.publicNetworkConnector.outward() == worldOutwardFacing,
                    "Generated connector does not begin with a level landing immediately after its exact native throat");
            // The root is computed last because canonicalRoot reads every field assigned above.
            this.rootSha256 = canonicalRoot(this);
        }

        public String anchorId() { return anchorId; }
        public String frontageId() { return frontageId; }
        public boolean primary() { return primary; }
        public int declaredFreeWidth() { return declaredFreeWidth; }
        public int declaredFreeHeight() { return declaredFreeHeight; }
        public int provenStandingWidth() { return provenStandingWidth; }
        public int provenStandingHeight() { return provenStandingHeight; }
        /**
         * This is true only when the declared clearance is exactly 1x2, since the proven values
         * cannot differ from that.
         */
        public boolean provesFullDeclaredClearance() {
            return declaredFreeWidth == provenStandingWidth && declaredFreeHeight == provenStandingHeight;
        }
        public CityBuildingMetadataAdapter.Direction sourceOutwardFacing() { return sourceOutwardFacing; }
        public CityBuildingMetadataAdapter.Direction worldOutwardFacing() { return worldOutwardFacing; }
        public List<ProjectedCell> entranceToFrontage() { return entranceToFrontage; }
        public List<ProjectedCell> frontageToAuthoredEdge() { return frontageToAuthoredEdge; }
        public List<ProjectedCell> expectedCells() { return expectedCells; }
        public SourcePosition authoredEdgeSource() { return authoredEdgeSource; }
        public CatalogPlacementTransform.WorldPosition authoredEdgeWorld() { return authoredEdgeWorld; }
        public SourcePosition firstUnprovenSourceHandoff() { return firstUnprovenSourceHandoff; }
        public CatalogPlacementTransform.WorldPosition firstUnprovenGeneratedHandoff() {
            return firstUnprovenGeneratedHandoff;
        }
        public EntranceThroat entranceThroat() { return entranceThroat; }
        public GeneratedConnector publicNetworkConnector() { return publicNetworkConnector; }
        public String rootSha256() { return rootSha256; }
        /**
         * This recomputes on every call, so comparing it with rootSha256 checks the stored root.
         */
        public String canonicalRootSha256() { return canonicalRoot(this); }

        private static String canonicalRoot(EntranceAccess access) {
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            // Renaming, reordering or adding a field changes every root, so the schema string
            // should change along with the field layout.
            field(digest, "schema", "dtc-cities:exact-authored-entrance-access:v4");
            access.writeCanonicalWithoutRoot(digest);
            return HexFormat.of().formatHex(digest.digest());
        }

        /**
         * This writes the same fields as the root computation and then appends the stored root.
         */
        private void writeCanonical(MessageDigest digest) {
            writeCanonicalWithoutRoot(digest);
            field(digest, "entrance_access_root_sha256", rootSha256);
        }

        private void writeCanonicalWithoutRoot(MessageDigest digest) {
            field(digest, "entrance_anchor_id", anchorId);
            field(digest, "entrance_frontage_id", frontageId);
            field(digest, "entrance_primary", primary);
            field(digest, "entrance_declared_free_width", declaredFreeWidth);
            field(digest, "entrance_declared_free_height", declaredFreeHeight);
            field(digest, "entrance_proven_standing_width", provenStandingWidth);
            field(digest, "entrance_proven_standing_height", provenStandingHeight);
            field(digest, "entrance_proves_full_declared_clearance", provesFullDeclaredClearance());
            field(digest, "entrance_source_outward_facing", sourceOutwardFacing.name());
            field(digest, "entrance_world_outward_facing", worldOutwardFacing.name());
            // Each list's length precedes its cells, so cells cannot silently shift between the
            // three lists without changing the digest.
            field(digest, "entrance_route_count", entranceToFrontage.size());
            entranceToFrontage.forEach(cell -> cell.writeCanonical(digest, "entrance_route_cell"));
            field(digest, "frontage_ray_count", frontageToAuthoredEdge.size());
            frontageToAuthoredEdge.forEach(cell -> cell.writeCanonical(digest, "frontage_ray_cell"));
            field(digest, "entrance_expected_cell_count", expectedCells.size());
            expectedCells.forEach(cell -> cell.writeCanonical(digest, "entrance_expected_cell"));
            authoredEdgeSource.writeCanonical(digest, "authored_edge_source");
            field(digest, "authored_edge_world_x", authoredEdgeWorld.x());
            field(digest, "authored_edge_world_y", authoredEdgeWorld.y());
            field(digest, "authored_edge_world_z", authoredEdgeWorld.z());
            firstUnprovenSourceHandoff.writeCanonical(digest, "first_unproven_source_handoff");
            field(digest, "first_unproven_generated_handoff_x", firstUnprovenGeneratedHandoff.x());
            field(digest, "first_unproven_generated_handoff_y", firstUnprovenGeneratedHandoff.y());
            field(digest, "first_unproven_generated_handoff_z", firstUnprovenGeneratedHandoff.z());
            // These go last; their field order is part of this schema.
            entranceThroat.writeCanonical(digest);
            publicNetworkConnector.writeCanonical(digest);
        }
    }

    /**
     * This pairs a throat with its connector; neither may be null.
     */
    private record EntranceGeometry(EntranceThroat entranceThroat,
            GeneratedConnector publicNetworkConnector) {
        private EntranceGeometry {
            Objects.requireNonNull(entranceThroat, "entrance throat");
            Objects.requireNonNull(publicNetworkConnector, "public-network connector");
        }
    }

    /** World-pinned S5-pad/S2-S6 transition retained as one exact, block-cardinal corridor. */
    public static final class EntranceThroat {
        private final String id;
        private final String padId;
        private final CityBuildingMetadataAdapter.Direction outward;
        /**
         * This is the inclusive lower bound on station y.
         */
        private final int minimumY;
        /**
         * This is the exclusive upper bound; stations must also leave two blocks of headroom
         * beneath it.
         */
        private final int maximumYExclusive;
        private final String projectedNativePaddingRootSha256;
        private final String corridorDomainRootSha256;
        private final List<HorizontalDomain> allowedDomains;
        private final List<CatalogPlacementTransform.WorldPosition> centerline;
        private final String rootSha256;

        private EntranceThroat(String id, String padId, CityBuildingMetadataAdapter.Direction outward,
                int minimumY, int maximumYExclusive, String projectedNativePaddingRootSha256,
                String corridorDomainRootSha256, List<HorizontalDomain> allowedDomains,
                List<CatalogPlacementTransform.WorldPosition> centerline) {
            // A null ID fails through this check with the message below rather than a bare
            // null-pointer error. Only IDs with the "b7_cities:" prefix are accepted.
            require(id != null && id.startsWith("b7_cities:"), "Entrance-throat ID is invalid");
            this.id = id;
            this.padId = Objects.requireNonNull(padId, "entrance-throat pad ID");
            this.outward = Objects.requireNonNull(outward, "entrance-throat outward direction");
            // At least one level must lie between the bounds. The station check below narrows the
            // usable range further.
            require(minimumY < maximumYExclusive, "Entrance-throat world-height contract is invalid");
            this.minimumY = minimumY;
            this.maximumYExclusive = maximumYExclusive;
            this.projectedNativePaddingRootSha256 = requireRoot(
                    projectedNativePaddingRootSha256, "entrance-throat projected native padding");
            this.corridorDomainRootSha256 = requireRoot(
                    corridorDomainRootSha256, "entrance-throat S6 corridor domain");
            this.allowedDomains = List.copyOf(Objects.requireNonNull(
                    allowedDomains, "entrance-throat allowed domains"));
            // Domain order is part of the contract. The first domain is the S5 pad, followed by
            // one or more S2-S6 corridor domains, and the order is hashed as given.
            require(this.allowedDomains.size() >= 2
                            && this.allowedDomains.getFirst().kind() == DomainKind.S5_PAD
                            && this.allowedDomains.subList(1, this.allowedDomains.size()).stream()
                                    .allMatch(domain -> domain.kind()
                                            == DomainKind.S2_S6_ACCESS_CORRIDOR),
                    "Entrance throat lacks its exact S5-pad/S6-transition domains");
            this.centerline = List.copyOf(Objects.requireNonNull(centerline, "entrance-throat centerline"));
            // Stations are limited to 1,048,576, and any repeated position counts as
            // self-intersection. An empty centerline is rejected because callers read its first
            // and last stations.
            require(!this.centerline.isEmpty() && this.centerline.size() <= 1_048_576L
                            && new HashSet<>(this.centerline).size() == this.centerline.size(),
                    "Entrance throat is empty, unbounded or self-intersecting");
            for (int index = 0; index < this.centerline.size(); index++) {
                CatalogPlacementTransform.WorldPosition position = this.centerline.get(index);
                // A station reserves its own block and the two above it, so y + 2 must stay below
                // maximumYExclusive. With maximumYExclusive 320, the highest station y is 317.
                // This check runs before the domain check, so a station that fails both is
                // reported as WORLD_HEIGHT.
                requireConnectorGeometry(
                        position.y() >= minimumY
                                && Math.addExact(position.y(), 2) < maximumYExclusive,
                        ConnectorRejectionReason.WORLD_HEIGHT,
                        "Entrance throat escapes the pinned world height");
                // Only x and z are tested here. Each station must fall inside at least one allowed
                // domain, and its height is bounded solely by the world-height check.
                require(this.allowedDomains.stream().anyMatch(domain ->
                                domain.contains(position.x(), position.z())),
                        "Entrance throat escapes its exact S5/S6 transition domains");
                // Consecutive stations move exactly one block along x or z, never diagonally, and
                // climb or drop at most one block. (5,64,5) to (6,65,5) passes; (6,66,5) and
                // (6,64,6) fail.
                if (index != 0) {
                    CatalogPlacementTransform.WorldPosition previous = this.centerline.get(index - 1);
                    int horizontal = Math.addExact(
                            Math.abs(Math.subtractExact(position.x(), previous.x())),
                            Math.abs(Math.subtractExact(position.z(), previous.z())));
                    require(horizontal == 1
                                    && Math.abs(Math.subtractExact(position.y(), previous.y())) <= 1,
                            "Entrance throat is not block-cardinal and step-bounded");
                }
            }
            // This stays last because canonicalRoot reads every field, including the copied lists.
            rootSha256 = canonicalRoot(this);
        }

        public String id() { return id; }
        public String padId() { return padId; }
        public CityBuildingMetadataAdapter.Direction outward() { return outward; }
        public int minimumY() { return minimumY; }
        public int maximumYExclusive() { return maximumYExclusive; }
        /**
         * The throat is always one block wide, and that width is hashed as a constant.
         */
        public int widthBlocks() { return 1; }
        public String projectedNativePaddingRootSha256() { return projectedNativePaddingRootSha256; }
        public String corridorDomainRootSha256() { return corridorDomainRootSha256; }
        public List<HorizontalDomain> allowedDomains() { return allowedDomains; }
        public List<CatalogPlacementTransform.WorldPosition> centerline() { return centerline; }
        public String rootSha256() { return rootSha256; }
        public String canonicalRootSha256() { return canonicalRoot(this); }

        private static String canonicalRoot(EntranceThroat throat) {
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            // This schema is separate from the entrance schema, so a throat change alters the
            // throat root and, through it, the entrance root.
            field(digest, "schema", "dtc-cities:exact-native-entrance-throat:v2-domains");
            field(digest, "id", throat.id);
            field(digest, "pad_id", throat.padId);
            field(digest, "outward", throat.outward.name());
            field(digest, "minimum_y", throat.minimumY);
            field(digest, "maximum_y_exclusive", throat.maximumYExclusive);
            field(digest, "width_blocks", 1);
            field(digest, "projected_native_padding_root_sha256", throat.projectedNativePaddingRootSha256);
            field(digest, "corridor_domain_root_sha256", throat.corridorDomainRootSha256);
            field(digest, "domain_count", throat.allowedDomains.size());
            throat.allowedDomains.forEach(domain -> domain.writeCanonical(digest));
            field(digest, "station_count", throat.centerline.size());
            for (CatalogPlacementTransform.WorldPosition position : throat.centerline) {
                field(digest, "throat_station_x", position.x());
                field(digest, "throat_station_y", position.y());
                field(digest, "throat_station_z", position.z());
            }
            return HexFormat.of().formatHex(digest.digest());
        }

        /**
         * Only the throat's root enters the enclosing digest. Any throat field therefore reaches
         * the entrance root only through canonicalRoot.
         */
        private void writeCanonical(MessageDigest digest) {
            field(digest, "entrance_throat_root_sha256", rootSha256);
        }
    }

}
