package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;

import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class ExactAuthoredPublicAccessClosure {
    /**
     * Every connector reports this fixed set, and it feeds every root. TRADER_INTERNAL_ACCESS is
     * not in it.
     */
    private static final Set<OpenGate> CONNECTOR_OPEN_GATES = Set.of(
            OpenGate.GENERATED_CELL_COLLISION,
            OpenGate.GENERATED_CELL_SUPPORT,
            OpenGate.MATERIAL_REGISTRY,
            OpenGate.WORLD_MATERIALIZATION,
            OpenGate.RUNTIME_REOPEN);

    public enum DomainKind { S5_PAD, S2_S6_ACCESS_CORRIDOR }

    public static final class HorizontalDomain {
        private final int minX;
        private final int minZ;
        private final int maxX;
        private final int maxZ;
        private final DomainKind kind;

        private HorizontalDomain(int minX, int minZ, int maxX, int maxZ,
                DomainKind kind) {
            // Bounds are inclusive on both axes, so min equal to max is a valid one-column domain.
            // Only an inverted range is rejected.
            require(minX <= maxX && minZ <= maxZ,
                    "Generated connector horizontal domain is empty");
            this.minX = minX;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxZ = maxZ;
            this.kind = Objects.requireNonNull(kind, "connector domain kind");
        }

        public int minX() { return minX; }
        public int minZ() { return minZ; }
        public int maxX() { return maxX; }
        public int maxZ() { return maxZ; }
        public DomainKind kind() { return kind; }

        /**
         * This is inclusive at both ends, matching the bounds accepted by the constructor.
         */
        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        /**
         * Kind is written before the bounds. Two domains with equal bounds but different kinds
         * therefore hash differently.
         */
        private void writeCanonical(MessageDigest digest) {
            field(digest, "connector_domain_kind", kind.name());
            field(digest, "connector_domain_min_x", minX);
            field(digest, "connector_domain_min_z", minZ);
            field(digest, "connector_domain_max_x", maxX);
            field(digest, "connector_domain_max_z", maxZ);
        }
    }

    public static final class GeneratedConnector {
        private final String id;
        private final String padId;
        private final String accessNodeId;
        private final String accessNodeRootSha256;
        private final String networkNodeRootSha256;
        private final String sidewalkPortId;
        private final String sidewalkPortRootSha256;
        private final String accessLinkId;
        private final String routedLinkRootSha256;
        private final String corridorDomainRootSha256;
        private final CatalogPlacementTransform.WorldPosition sidewalkPortCenter;
        private final List<CatalogPlacementTransform.WorldPosition> sidewalkPortSurfaceCells;
        private final String exactRoadNetworkReceiptRootSha256;
        private final String roadNetworkRootSha256;
        private final CityBuildingMetadataAdapter.Direction entryDirection;
        private final CityBuildingMetadataAdapter.Direction outward;
        private final int minimumY;
        private final int maximumYExclusive;
        private final List<HorizontalDomain> allowedDomains;
        private final List<ConnectorStation> centerline;
        private final List<ConnectorBand> widthBands;
        private final List<ConnectorLanding> landings;
        private final String rootSha256;

        private GeneratedConnector(String id, String padId,
                String accessNodeId, String accessNodeRootSha256,
                String networkNodeRootSha256, String sidewalkPortId,
                String sidewalkPortRootSha256, String accessLinkId,
                String routedLinkRootSha256, String corridorDomainRootSha256,
                CatalogPlacementTransform.WorldPosition sidewalkPortCenter,
                List<CatalogPlacementTransform.WorldPosition> sidewalkPortSurfaceCells,
                String exactRoadNetworkReceiptRootSha256,
                String roadNetworkRootSha256, CityBuildingMetadataAdapter.Direction entryDirection,
                CityBuildingMetadataAdapter.Direction outward,
                int minimumY, int maximumYExclusive,
                List<HorizontalDomain> allowedDomains, List<ConnectorStation> centerline,
                List<ConnectorBand> widthBands, List<ConnectorLanding> landings) {
            // The ID must be non-null and carry the b7_cities: prefix. The sidewalk-port and
            // access-link IDs below need the same prefix, but the pad and access-node IDs are only
            // null-checked.
            require(id != null && id.startsWith("b7_cities:"),
                    "Generated connector ID is invalid");
            this.id = id;
            this.padId = Objects.requireNonNull(padId, "connector pad ID");
            this.accessNodeId = Objects.requireNonNull(
                    accessNodeId, "connector S6 access-node ID");
            this.accessNodeRootSha256 = requireRoot(accessNodeRootSha256,
                    "connector S6 access node");
            this.networkNodeRootSha256 = requireRoot(networkNodeRootSha256,
                    "connector S6 network node");
            this.sidewalkPortId = Objects.requireNonNull(
                    sidewalkPortId, "connector S6 sidewalk-port ID");
            require(this.sidewalkPortId.startsWith("b7_cities:"),
                    "Connector S6 sidewalk-port ID is invalid");
            this.sidewalkPortRootSha256 = requireRoot(
                    sidewalkPortRootSha256, "connector S6 sidewalk port");
            this.accessLinkId = Objects.requireNonNull(
                    accessLinkId, "connector S6 access-link ID");
            require(this.accessLinkId.startsWith("b7_cities:"),
                    "Connector S6 access-link ID is invalid");
            this.routedLinkRootSha256 = requireRoot(
                    routedLinkRootSha256, "connector S6 routed link");
            this.corridorDomainRootSha256 = requireRoot(
                    corridorDomainRootSha256, "connector S6 corridor domain");
            this.sidewalkPortCenter = Objects.requireNonNull(
                    sidewalkPortCenter, "connector S6 sidewalk-port center");
            // List.copyOf throws on null elements. The HashSet size check in the next statement
            // catches duplicate cells.
            this.sidewalkPortSurfaceCells = List.copyOf(Objects.requireNonNull(
                    sidewalkPortSurfaceCells, "connector S6 sidewalk-port surface cells"));
            // The sidewalk port must be exactly three distinct cells at the center's height, with
            // the center among them. They must already be ordered by x, then z, then y, because
            // the root hashes them in list order. Unsorted input is rejected rather than sorted.
            // For example, a center of (10,64,5) fits the list (9,64,5), (10,64,5), (11,64,5).
            require(this.sidewalkPortSurfaceCells.size() == 3
                            && new HashSet<>(this.sidewalkPortSurfaceCells).size() == 3
                            && this.sidewalkPortSurfaceCells.contains(this.sidewalkPortCenter)
                            && this.sidewalkPortSurfaceCells.equals(this.sidewalkPortSurfaceCells.stream()
                                    .sorted(Comparator.comparingInt(CatalogPlacementTransform.WorldPosition::x)
                                            .thenComparingInt(CatalogPlacementTransform.WorldPosition::z)
                                            .thenComparingInt(CatalogPlacementTransform.WorldPosition::y))
                                    .toList())
                            && this.sidewalkPortSurfaceCells.stream()
                                    .allMatch(cell -> cell.y() == this.sidewalkPortCenter.y()),
                    "Connector S6 sidewalk port is not one exact three-cell band");
            this.exactRoadNetworkReceiptRootSha256 = requireRoot(
                    exactRoadNetworkReceiptRootSha256, "connector S6 receipt");
            this.roadNetworkRootSha256 = requireRoot(
                    roadNetworkRootSha256, "connector S6 network");
            this.entryDirection = Objects.requireNonNull(
                    entryDirection, "connector entry direction");
            this.outward = Objects.requireNonNull(outward, "connector outward direction");
            // The upper bound is exclusive, so minimumY 64 with maximumYExclusive 65 allows
            // exactly one block of height.
            require(minimumY < maximumYExclusive,
                    "Connector world-height contract is invalid");
            this.minimumY = minimumY;
            this.maximumYExclusive = maximumYExclusive;
            this.allowedDomains = List.copyOf(Objects.requireNonNull(
                    allowedDomains, "connector domains"));
            // The first domain must be the S5 pad, and every later domain must be an S2-S6 access
            // corridor. At least one corridor is required, and the pad must come first because
            // domains are hashed in list order.
            require(this.allowedDomains.size() >= 2
                            && this.allowedDomains.get(0).kind()
                                    == DomainKind.S5_PAD
                            && this.allowedDomains.subList(
                                    1, this.allowedDomains.size()).stream()
                                    .allMatch(domain -> domain.kind()
                                            == DomainKind.S2_S6_ACCESS_CORRIDOR),
                    "Connector lacks its exact S5-pad/S2-S6 corridor domain pair");
            this.centerline = List.copyOf(Objects.requireNonNull(
                    centerline, "connector centerline"));
            this.widthBands = List.copyOf(Objects.requireNonNull(
                    widthBands, "connector width bands"));
            this.landings = List.copyOf(Objects.requireNonNull(
                    landings, "connector landings"));
            // The shape is checked against the port band, directions, height range and domains
            // together. The lists are copied first, so the checked lists are the ones stored and
            // hashed.
            requireConnectorShape(new ConnectorShape(this.centerline,
                    this.widthBands, this.landings), this.sidewalkPortCenter,
                    this.sidewalkPortSurfaceCells, this.entryDirection,
                    this.outward, this.minimumY, this.maximumYExclusive,
                    this.allowedDomains);
            // The root is computed only after every check above has passed, so a connector whose
            // root exists has passed all of them. canonicalRootSha256() hashes the same fields
            // again and can be compared with this stored value.
            this.rootSha256 = canonicalRoot(this);
        }

        public String id() { return id; }
        public String padId() { return padId; }
        public String accessNodeId() { return accessNodeId; }
        public String accessNodeRootSha256() { return accessNodeRootSha256; }
        public String networkNodeRootSha256() { return networkNodeRootSha256; }
        public String sidewalkPortId() { return sidewalkPortId; }
        public String sidewalkPortRootSha256() { return sidewalkPortRootSha256; }
        public String accessLinkId() { return accessLinkId; }
        public String routedLinkRootSha256() { return routedLinkRootSha256; }
        public String corridorDomainRootSha256() { return corridorDomainRootSha256; }
        public CatalogPlacementTransform.WorldPosition sidewalkPortCenter() { return sidewalkPortCenter; }
        public List<CatalogPlacementTransform.WorldPosition> sidewalkPortSurfaceCells() {
            return sidewalkPortSurfaceCells;
        }
        public String exactRoadNetworkReceiptRootSha256() {
            return exactRoadNetworkReceiptRootSha256;
        }
        public String roadNetworkRootSha256() { return roadNetworkRootSha256; }
        public CityBuildingMetadataAdapter.Direction entryDirection() { return entryDirection; }
        public CityBuildingMetadataAdapter.Direction outward() { return outward; }
        public int minimumY() { return minimumY; }
        public int maximumYExclusive() { return maximumYExclusive; }
        /**
         * The width is fixed at 3 to match the three-cell sidewalk band and the hashed
         * width_blocks value. The landing widths below are fixed at 3 as well.
         */
        public int widthBlocks() { return 3; }
        public int startLandingWidthBlocks() { return 3; }
        public int endLandingWidthBlocks() { return 3; }
        public List<HorizontalDomain> allowedDomains() { return allowedDomains; }
        public List<ConnectorStation> centerline() { return centerline; }
        public List<ConnectorBand> widthBands() { return widthBands; }
        public List<ConnectorLanding> landings() { return landings; }
        /**
         * This is always false, and false is also what the root records.
         */
        public boolean runtimeCellAuditPassed() { return false; }
        public Set<OpenGate> openGates() { return CONNECTOR_OPEN_GATES; }
        public String rootSha256() { return rootSha256; }

        public String canonicalRootSha256() {
            return canonicalRoot(this);
        }

        /**
         * The field order, key names and schema string together define the root. Changing any of
         * them changes the root of every connector. Each list is preceded by its count, so two
         * lists of different lengths cannot hash the same.
         */
        private static String canonicalRoot(GeneratedConnector connector) {
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            field(digest, "schema",
                    "dtc-cities:generated-public-connector:v4-upper-stair-cell");
            field(digest, "id", connector.id);
            field(digest, "pad_id", connector.padId);
            field(digest, "access_node_id", connector.accessNodeId);
            field(digest, "access_node_root_sha256", connector.accessNodeRootSha256);
            field(digest, "network_node_root_sha256", connector.networkNodeRootSha256);
            field(digest, "sidewalk_port_id", connector.sidewalkPortId);
            field(digest, "sidewalk_port_root_sha256", connector.sidewalkPortRootSha256);
            field(digest, "access_link_id", connector.accessLinkId);
            field(digest, "routed_link_root_sha256", connector.routedLinkRootSha256);
            field(digest, "corridor_domain_root_sha256", connector.corridorDomainRootSha256);
            field(digest, "sidewalk_port_center_x", connector.sidewalkPortCenter.x());
            field(digest, "sidewalk_port_center_y", connector.sidewalkPortCenter.y());
            field(digest, "sidewalk_port_center_z", connector.sidewalkPortCenter.z());
            field(digest, "sidewalk_port_cell_count",
                    connector.sidewalkPortSurfaceCells.size());
            for (CatalogPlacementTransform.WorldPosition position : connector.sidewalkPortSurfaceCells) {
                field(digest, "sidewalk_port_cell_x", position.x());
                field(digest, "sidewalk_port_cell_y", position.y());
                field(digest, "sidewalk_port_cell_z", position.z());
            }
            field(digest, "exact_road_network_receipt_root_sha256",
                    connector.exactRoadNetworkReceiptRootSha256);
            field(digest, "road_network_root_sha256", connector.roadNetworkRootSha256);
            field(digest, "entry_direction", connector.entryDirection.name());
            field(digest, "outward", connector.outward.name());
            field(digest, "minimum_y", connector.minimumY);
            field(digest, "maximum_y_exclusive", connector.maximumYExclusive);
            // These constants are hashed as written and must stay in step with widthBlocks() and
            // runtimeCellAuditPassed(). Otherwise the root would disagree with what the accessors
            // report.
            field(digest, "width_blocks", 3);
            field(digest, "runtime_cell_audit_passed", false);
            field(digest, "domain_count", connector.allowedDomains.size());
            connector.allowedDomains.forEach(domain -> domain.writeCanonical(digest));
            field(digest, "station_count", connector.centerline.size());
            connector.centerline.forEach(station -> station.writeCanonical(digest));
            field(digest, "width_band_count", connector.widthBands.size());
            connector.widthBands.forEach(band -> band.writeCanonical(digest));
            field(digest, "landing_count", connector.landings.size());
            connector.landings.forEach(landing -> landing.writeCanonical(digest));
            // Set.of gives no iteration order, so the gates are sorted by name before hashing.
            // Without this sort, the same connector could produce different roots between runs.
            for (OpenGate gate : CONNECTOR_OPEN_GATES.stream()
                    .sorted(Comparator.comparing(Enum::name)).toList()) {
                field(digest, "open_gate", gate.name());
            }
            return HexFormat.of().formatHex(digest.digest());
        }

        /**
         * An outer digest sees a connector only through its root, so any field change reaches the
         * outer digest by way of that root.
         */
        private void writeCanonical(MessageDigest digest) {
            field(digest, "generated_connector_root_sha256", rootSha256);
        }
    }

    public record NativeResourceEvidence(String resourceId,
            String registryType, String sha256) {
        /**
         * The resource ID and registry type are only null-checked. The payload hash must pass the
         * same root check as the connector hashes.
         */
        public NativeResourceEvidence {
            Objects.requireNonNull(resourceId, "native resource ID");
            Objects.requireNonNull(registryType, "native registry type");
            requireRoot(sha256, "native resource payload");
        }

        private void writeCanonical(MessageDigest digest) {
            field(digest, "native_resource_id", resourceId);
            field(digest, "native_resource_registry_type", registryType);
            field(digest, "native_resource_sha256", sha256);
        }
    }

    private record LandingGradeFootprint(int anchorStation, Set<Long> columns) {
        private LandingGradeFootprint(int anchorStation,
                Set<Long> columns) {
            // Station 0 is a valid anchor; only negative values are rejected.
            require(anchorStation >= 0,
                    "Connector grade landing station is negative");
            // Set.copyOf collapses duplicates and throws on null elements. This means nine entries
            // with any repeat fail the size check below.
            Set<Long> copiedColumns = Set.copyOf(Objects.requireNonNull(
                    columns, "connector grade landing columns"));
            // A 3x3 footprint is nine distinct columns, matching the fixed width of 3.
            require(copiedColumns.size() == 9,
                    "Connector grade landing footprint is not exactly 3x3");
            this.anchorStation = anchorStation;
            this.columns = copiedColumns;
        }
    }

    private record ConnectorShape(List<ConnectorStation> centerline,
            List<ConnectorBand> widthBands, List<ConnectorLanding> landings) {
        /**
         * These are copied so the shape cannot change after it is built. List.copyOf also throws
         * if any list or any element in it is null.
         */
        private ConnectorShape {
            centerline = List.copyOf(centerline);
            widthBands = List.copyOf(widthBands);
            landings = List.copyOf(landings);
        }
    }

    public enum OpenGate {
        GENERATED_CELL_COLLISION, GENERATED_CELL_SUPPORT,
        TRADER_INTERNAL_ACCESS, MATERIAL_REGISTRY, WORLD_MATERIALIZATION,
        RUNTIME_REOPEN
    }
}
