/*
 * Indexes the verified route attachments of one city's gateways by gateway id and seals them under
 * one SHA-256 root. That root also covers the world, contract, graph, engineering, alignment,
 * geometry-policy and limits roots. Instances come only from issue, which needs a proof of the
 * sealed IssueProof type, whose only permitted implementation is the verifier's
 * AttachmentIssueProof. The constructor checks each attachment's scope, rejects duplicates and
 * cross-checks the receipt's counters against what it indexed. The ownership guard is kept for
 * package callers that read the ownership snapshot or ask whether a position is closed to external
 * writes.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

public final class VerifiedGatewayRouteAttachments {
    private final long worldSeed;
    private final String worldIdentityRootSha256;
    private final String contractRootSha256;
    private final String graphRootSha256;
    private final String engineeringRootSha256;
    private final String alignmentRootSha256;
    private final String geometryPolicyRootSha256;
    private final String limitsRootSha256;
    private final String dimension;
    private final String cityId;
    private final GatewayOwnershipGuard ownershipGuard;
    private final GatewayRouteAttachmentReceipt receipt;
    private final NavigableMap<String, GatewayRouteAttachment> byGatewayId;
    private final String rootSha256;

    /**
     * Private; reached only through issue.
     */
    private VerifiedGatewayRouteAttachments(
            long worldSeed,
            String worldIdentityRootSha256,
            String contractRootSha256,
            String graphRootSha256,
            String engineeringRootSha256,
            String alignmentRootSha256,
            String geometryPolicyRootSha256,
            String limitsRootSha256,
            String dimension,
            String cityId,
            GatewayOwnershipGuard ownershipGuard,
            GatewayRouteAttachmentReceipt receipt,
            Collection<GatewayRouteAttachment> attachments) {
        this.worldSeed = worldSeed;
        this.worldIdentityRootSha256 = requireRoot(worldIdentityRootSha256);
        this.contractRootSha256 = requireRoot(contractRootSha256);
        this.graphRootSha256 = requireRoot(graphRootSha256);
        this.engineeringRootSha256 = requireRoot(engineeringRootSha256);
        this.alignmentRootSha256 = requireRoot(alignmentRootSha256);
        this.geometryPolicyRootSha256 = requireRoot(geometryPolicyRootSha256);
        this.limitsRootSha256 = requireRoot(limitsRootSha256);
        this.dimension = requireResourceId(dimension);
        this.cityId = requireResourceId(cityId);
        this.ownershipGuard = Objects.requireNonNull(ownershipGuard, "ownershipGuard");
        // A guard scoped to another dimension is refused before any attachment is read.
        if (!this.dimension.equals(ownershipGuard.dimensionId())) {
            throw new IllegalArgumentException("gateway ownership scope mismatch");
        }
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        Objects.requireNonNull(attachments, "attachments");
        // A TreeMap keeps attachments sorted by gateway id, which fixes both the order returned by
        // attachments() and the order in which their roots are hashed.
        TreeMap<String, GatewayRouteAttachment> indexed = new TreeMap<>();
        int examined = 0;
        for (GatewayRouteAttachment attachment : attachments) {
            Objects.requireNonNull(attachment, "attachment");
            if (!this.cityId.equals(attachment.cityId())
                    || !this.dimension.equals(attachment.routeEndpoint().dimension())) {
                throw new IllegalArgumentException("gateway attachment scope mismatch");
            }
            // putIfAbsent returns the earlier entry when a gateway id repeats; that is reported as
            // a duplicate instead of overwriting the entry.
            if (indexed.putIfAbsent(attachment.gatewayId(), attachment) != null) {
                throw new IllegalArgumentException("duplicate verified gateway attachment");
            }
            // Sums the first external plane sizes; addExact throws ArithmeticException instead of
            // wrapping if the total exceeds the int range.
            examined = Math.addExact(examined, attachment.firstExternalPlane().size());
        }
        // Collected as a set, so two attachments that share a gateway root show up as a set
        // smaller than the index.
        Set<String> roots =
                indexed.values().stream()
                        .map(GatewayRouteAttachment::gatewayRootSha256)
                        .collect(Collectors.toUnmodifiableSet());
        // Every receipt counter must equal the number of attachments indexed, and the cell count
        // must equal the summed plane sizes. For example, three attachments with planes of 4, 5
        // and 6 cells need attachmentsIssued, gatewaysSubmitted, gatewaysExamined and
        // graphEdgesExamined all equal to 3, and crossSectionCellsExamined equal to 15. An empty
        // collection passes only if every counter is 0.
        if (indexed.size() != receipt.attachmentsIssued()
                || receipt.gatewaysSubmitted() != receipt.attachmentsIssued()
                || receipt.gatewaysExamined() != receipt.attachmentsIssued()
                || receipt.graphEdgesExamined() != receipt.attachmentsIssued()
                || receipt.crossSectionCellsExamined() != examined
                || roots.size() != indexed.size()) {
            throw new IllegalArgumentException("incomplete gateway attachment receipt");
        }
        // A read-only view over the local TreeMap, which nothing else holds.
        byGatewayId = Collections.unmodifiableNavigableMap(indexed);
        // The attachment count is hashed ahead of the attachment roots, which follow in gateway-id
        // order.
        CanonicalSha256 root =
                new CanonicalSha256(
                                "dtc-road-network:verified-gateway-route-attachments:v1")
                        .put(this.worldSeed)
                        .put(this.worldIdentityRootSha256)
                        .put(this.contractRootSha256)
                        .put(this.graphRootSha256)
                        .put(this.engineeringRootSha256)
                        .put(this.alignmentRootSha256)
                        .put(this.geometryPolicyRootSha256)
                        .put(this.limitsRootSha256)
                        .put(this.dimension)
                        .put(this.cityId)
                        .put(receipt.rootSha256())
                        .put(indexed.size());
        indexed.values().forEach(attachment -> root.put(attachment.rootSha256()));
        rootSha256 = root.finish();
    }

    /**
     * The proof is only checked for null; construction is limited by which code can obtain an
     * IssueProof.
     */
    static VerifiedGatewayRouteAttachments issue(
            IssueProof proof,
            long worldSeed,
            String worldIdentityRootSha256,
            String contractRootSha256,
            String graphRootSha256,
            String engineeringRootSha256,
            String alignmentRootSha256,
            String geometryPolicyRootSha256,
            String limitsRootSha256,
            String dimension,
            String cityId,
            GatewayOwnershipGuard ownershipGuard,
            GatewayRouteAttachmentReceipt receipt,
            Collection<GatewayRouteAttachment> attachments) {
        Objects.requireNonNull(proof, "proof");
        return new VerifiedGatewayRouteAttachments(
                worldSeed,
                worldIdentityRootSha256,
                contractRootSha256,
                graphRootSha256,
                engineeringRootSha256,
                alignmentRootSha256,
                geometryPolicyRootSha256,
                limitsRootSha256,
                dimension,
                cityId,
                ownershipGuard,
                receipt,
                attachments);
    }

    /**
     * A null id throws; an unknown id gives an empty Optional.
     */
    public Optional<GatewayRouteAttachment> attachment(String gatewayId) {
        return Optional.ofNullable(byGatewayId.get(Objects.requireNonNull(gatewayId, "gatewayId")));
    }

    /**
     * Returns a fresh immutable copy in gateway-id order.
     */
    public List<GatewayRouteAttachment> attachments() {
        return List.copyOf(byGatewayId.values());
    }

    public long worldSeed() {
        return worldSeed;
    }

    public String worldIdentityRootSha256() {
        return worldIdentityRootSha256;
    }

    public String contractRootSha256() {
        return contractRootSha256;
    }

    public String graphRootSha256() {
        return graphRootSha256;
    }

    public String engineeringRootSha256() {
        return engineeringRootSha256;
    }

    public String alignmentRootSha256() {
        return alignmentRootSha256;
    }

    public String geometryPolicyRootSha256() {
        return geometryPolicyRootSha256;
    }

    public String limitsRootSha256() {
        return limitsRootSha256;
    }

    public String dimension() {
        return dimension;
    }

    public String cityId() {
        return cityId;
    }

    public GatewayRouteAttachmentReceipt receipt() {
        return receipt;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Package-private pass-through to the guard's snapshot.
     */
    CityRoadGatewayContractV1.OwnershipSnapshot ownershipSnapshot() {
        return ownershipGuard.ownershipSnapshot();
    }

    /**
     * True when the guard forbids external writes at the position's dimension and coordinates; the
     * answer comes entirely from the guard.
     */
    boolean citiesWriteForbidden(RoadPosition position) {
        Objects.requireNonNull(position, "position");
        return ownershipGuard.externalWriteForbidden(
                position.dimension(), position.x(), position.y(), position.z());
    }

    private static String requireRoot(String value) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid gateway attachment root");
        }
        return value;
    }

    /**
     * Uses the same namespace:path form and 256-character limit as the other gateway types; null
     * is rejected with IllegalArgumentException.
     */
    private static String requireResourceId(String value) {
        if (value == null
                || value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid gateway attachment resource ID");
        }
        return value;
    }

    /**
     * Only GatewayRouteAttachmentVerifier.AttachmentIssueProof may implement this, so issue can
     * only receive a proof of that type.
     */
    sealed interface IssueProof
            permits GatewayRouteAttachmentVerifier.AttachmentIssueProof {}
}
