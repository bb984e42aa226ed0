package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.materialization.TerracedFootprintReadEnvelope;
import com.ixnovik.cities.city.routing.RouterPolicy;
import com.ixnovik.cities.city.terrace.TerraceTerrainSnapshot;
import com.ixnovik.cities.city.terrain.NaturalTerrainProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Validation-only closure over the exact terraced pipeline. Every check goes through require with
 * a message naming the broken link.
 */
public final class ExactTerracedFunctionalGeometryClosure {
    /**
     * Four-neighbourhood offsets with no diagonals. Subbase connectivity and bearing rings are
     * therefore defined cardinally. The order only affects queue order, not results.
     */
    private static final int[][] CARDINAL_DIRECTIONS = {
            {-1, 0}, {0, -1}, {0, 1}, {1, 0}
    };

    /**
     * Horizontal column key, ordered by x then z. TreeMap and TreeSet iteration over these keys is
     * therefore deterministic.
     */
    public record CellColumn(int x, int z) implements Comparable<CellColumn> {
        public CellColumn {
            // Both coordinates are widened to long before Math.abs, because
            // Math.abs(Integer.MIN_VALUE) is still negative as an int and would pass the bound.
            // The accepted range is -30,000,000 to 30,000,000 inclusive on each axis.
            require(Math.abs((long) x) <= 30_000_000L
                            && Math.abs((long) z) <= 30_000_000L,
                    "Functional column lies outside world bounds");
        }

        @Override
        public int compareTo(CellColumn other) {
            // The ordering uses both record fields, so it agrees with the record's equals, and
            // tree-based collections deduplicate exactly as equals would.
            final int horizontal = Integer.compare(x, other.x);
            return horizontal == 0 ? Integer.compare(z, other.z) : horizontal;
        }
    }

    /**
     * Key ordered by pad id, then column. The same column under two different pads gives two
     * distinct keys; duplicates are only rejected within one pad.
     */
    private record FinitePadColumnKey(
            String padId,
            CellColumn column
    ) implements Comparable<FinitePadColumnKey> {
        private FinitePadColumnKey(String padId, CellColumn column) {
            this.padId = requireId(padId, "finite-pad subbase");
            this.column = java.util.Objects.requireNonNull(
                    column, "finite-pad subbase column");
        }

        @Override
        public int compareTo(FinitePadColumnKey other) {
            // A null other throws NullPointerException, as the Comparable contract expects.
            final int byPad = padId.compareTo(
                    java.util.Objects.requireNonNull(other, "finite-pad key")
                            .padId);
            return byPad == 0
                    ? column.compareTo(other.column)
                    : byPad;
        }
    }

    /**
     * Cross-checks every staged receipt against the others and bundles them into BoundEvidence.
     * Each receipt must be provisional, non-authorizing, not runtime-eligible and carry a root
     * equal to its canonical recomputation. Each downstream receipt must name the exact roots of
     * the receipts it was built from. Pads, ports, transforms, S7 receipts and subbases must form
     * 1:1 closures keyed by pad id. Any broken rule throws; nothing is returned partially.
     */
    private static BoundEvidence bindInputs(
            ExactTerrainDerivationIntent intent,
            ExactTerraceTerrainSnapshotDerivation.Receipt snapshotReceipt,
            ExactTerracePadResolver.Receipt padReceipt,
            ExactTerracedLocalRoadNetworkSolver.Receipt roadReceipt,
            List<CatalogPlacementTransform.Receipt> transformInputs,
            List<ExactAuthoredPublicAccessClosure.Receipt> authoredAccessInputs,
            ExactTerracedStructureExclusionReceipt exclusionReceipt,
            Optional<TerracedFootprintReadEnvelope> footprintEnvelope
    ) {
        java.util.Objects.requireNonNull(intent, "exact terrain derivation intent");
        // The Optional itself must be non-null. An empty envelope skips the envelope checks.
        java.util.Objects.requireNonNull(footprintEnvelope, "material footprint envelope");
        if (footprintEnvelope.isPresent()) {
            TerracedFootprintReadEnvelope material = footprintEnvelope.orElseThrow();
            // The envelope is read-only evidence and must grant neither runtime eligibility nor
            // materialization.
            require(!material.runtimeEligible() && !material.authorizesMaterialization(),
                    "Material footprint envelope grants unexpected authority");
            // The root comparison applies only when the intent carries a core read demand. Without
            // one, any non-authorizing envelope is accepted.
            if (intent.coreReadDemand().isPresent()) {
                require(intent.coreReadDemand().orElseThrow().footprintEnvelope()
                                .rootSha256().equals(material.rootSha256()),
                        "S8 guard material differs from the actual pre-capture footprint envelope");
            }
        }
        java.util.Objects.requireNonNull(snapshotReceipt, "exact terrain snapshot receipt");
        java.util.Objects.requireNonNull(padReceipt, "exact pad receipt");
        java.util.Objects.requireNonNull(roadReceipt, "exact road receipt");
        java.util.Objects.requireNonNull(
                exclusionReceipt, "structure exclusion receipt");
        // The stored root must equal the recomputed canonical root, so a receipt edited after
        // hashing is rejected.
        require(intent.stage() == ExactTerrainDerivationIntent.Stage
                        .EXACT_DERIVATION_INTENT
                        && !intent.runtimeEligible()
                        && !intent.authorizesMaterialization()
                        && intent.rootSha256().equals(
                        intent.canonicalRootSha256()),
                "Exact terrain intent is not canonical non-authorizing evidence");
        require(snapshotReceipt.status() == ExactTerrainPatch.Status
                        .PROVISIONAL_NON_AUTHORIZING
                        && !snapshotReceipt.runtimeEligible()
                        && !snapshotReceipt.authorizesMaterialization()
                        && snapshotReceipt.rootSha256().equals(
                        snapshotReceipt.canonicalRootSha256()),
                "Exact terrain snapshot receipt is ineligible");
        require(padReceipt.status() == ExactTerrainPatch.Status
                        .PROVISIONAL_NON_AUTHORIZING
                        && !padReceipt.runtimeEligible()
                        && !padReceipt.authorizesMaterialization()
                        && padReceipt.rootSha256().equals(
                        padReceipt.canonicalRootSha256()),
                "Exact pad receipt is ineligible");
        // Beyond the common rules, the road receipt must not rely on forced loads.
        require(roadReceipt.status() == ExactTerracedLocalRoadNetworkSolver
                        .Status.PROVISIONAL_NON_AUTHORIZING
                        && !roadReceipt.runtimeEligible()
                        && !roadReceipt.authorizesMaterialization()
                        && !roadReceipt.usesForcedLoads()
                        && roadReceipt.rootSha256().equals(
                        roadReceipt.canonicalRootSha256()),
                "Exact road receipt is ineligible");
        require(exclusionReceipt.status() == ExactTerracedStructureExclusionReceipt
                        .Status.PROVISIONAL_NON_AUTHORIZING
                        && !exclusionReceipt.runtimeEligible()
                        && !exclusionReceipt.authorizesMaterialization()
                        && exclusionReceipt.rootSha256().equals(
                        exclusionReceipt.canonicalRootSha256()),
                "Structure-exclusion receipt is ineligible");
        // These roots are read once here, and every later chain comparison uses them.
        final String exactIntentRoot = intent.rootSha256();
        final String snapshotDerivationRoot = snapshotReceipt.rootSha256();
        final String snapshotRoot = snapshotReceipt
                .terraceTerrainSnapshotRootSha256();
        final String padResolutionRoot = padReceipt.rootSha256();
        final String roadNetworkReceiptRoot = roadReceipt.rootSha256();
        final String planningBasisRoot = intent.planningBasisRootSha256();
        final String worldPinRoot = intent.planningBasis()
                .worldPinIdentity().canonicalRootSha256();
        final String readClosureRoot = intent.readClosure().rootSha256();
        require(snapshotReceipt.exactTerrainDerivationIntentRootSha256()
                        .equals(exactIntentRoot)
                        && snapshotReceipt.planningBasisRootSha256()
                        .equals(planningBasisRoot)
                        && snapshotReceipt.exactReadClosureRootSha256()
                        .equals(readClosureRoot),
                "Snapshot receipt breaks the exact intent/planning/read root chain");
        require(padReceipt.exactTerrainDerivationIntentRootSha256()
                        .equals(exactIntentRoot)
                        && padReceipt.exactTerraceSnapshotDerivationRootSha256()
                        .equals(snapshotDerivationRoot)
                        && padReceipt.terraceTerrainSnapshotRootSha256()
                        .equals(snapshotRoot)
                        && padReceipt.planningBasisRootSha256()
                        .equals(planningBasisRoot)
                        && padReceipt.exactReadClosureRootSha256()
                        .equals(readClosureRoot),
                "S5 pad receipt breaks the exact snapshot root chain");
        // The road network's own terrain root must also equal the snapshot root, not just the
        // receipt's recorded roots.
        require(roadReceipt.exactTerrainDerivationIntentRootSha256()
                        .equals(exactIntentRoot)
                        && roadReceipt.exactTerraceSnapshotDerivationRootSha256()
                        .equals(snapshotDerivationRoot)
                        && roadReceipt.exactTerracePadResolutionRootSha256()
                        .equals(padResolutionRoot)
                        && roadReceipt.terraceTerrainSnapshotRootSha256()
                        .equals(snapshotRoot)
                        && roadReceipt.planningBasisRootSha256()
                        .equals(planningBasisRoot)
                        && roadReceipt.exactReadClosureRootSha256()
                        .equals(readClosureRoot)
                        && roadReceipt.network().terrainRootSha256()
                        .equals(snapshotRoot),
                "S6 road receipt breaks the exact S2--S5 root chain");
        // The intent allows no exit intent, but this stage requires one; its absence throws
        // IllegalArgumentException.
        final ExactTerrainDerivationIntent.PublicCityExitIntent
                publicCityExitIntent = intent.publicCityExitIntent()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Current S8 planning requires an S3 public city-exit intent"));
        final ExactTerracedLocalRoadNetworkSolver.PublicCityExitNode
                publicCityExitNode = java.util.Objects.requireNonNull(
                roadReceipt.publicCityExitNode(), "S6 public city-exit node");
        // The S6 exit node must mirror every identity, width and bounds field of its S3 intent.
        // Any single difference rejects it.
        require(publicCityExitNode.exactTerrainDerivationIntentRootSha256()
                        .equals(exactIntentRoot)
                        && publicCityExitNode
                        .exactTerraceSnapshotDerivationRootSha256()
                        .equals(snapshotDerivationRoot)
                        && publicCityExitNode.publicCityExitIntentRootSha256()
                        .equals(publicCityExitIntent.rootSha256())
                        && publicCityExitNode.cityId()
                        .equals(publicCityExitIntent.cityId())
                        && publicCityExitNode.sourceHintId()
                        .equals(publicCityExitIntent.sourceHintId())
                        && publicCityExitNode.attachmentChunk()
                        .equals(publicCityExitIntent.lastCityStreetChunk())
                        && publicCityExitNode.outwardDirection()
                        == publicCityExitIntent.outwardDirection()
                        && publicCityExitNode.leftFootpathWidthBlocks()
                        == publicCityExitIntent.leftFootpathWidthBlocks()
                        && publicCityExitNode.vehicleWidthBlocks()
                        == publicCityExitIntent.vehicleWidthBlocks()
                        && publicCityExitNode.rightFootpathWidthBlocks()
                        == publicCityExitIntent.rightFootpathWidthBlocks()
                        && publicCityExitNode.transitionBlocks()
                        == publicCityExitIntent.transitionBlocks()
                        && publicCityExitNode.clearanceBlocks()
                        == publicCityExitIntent.clearanceBlocks()
                        && publicCityExitNode.foundationDepthBlocks()
                        == publicCityExitIntent.foundationDepthBlocks()
                        && publicCityExitNode.bridgeDeckThicknessBlocks()
                        == publicCityExitIntent.bridgeDeckThicknessBlocks()
                        && publicCityExitNode.travelBounds()
                        .equals(publicCityExitIntent.travelBounds())
                        && publicCityExitNode.constructionCandidateBounds()
                        .equals(publicCityExitIntent.constructionCandidateZone()
                                .bounds())
                        && publicCityExitNode.ownershipCandidateBounds()
                        .equals(publicCityExitIntent
                                .ownershipCandidateBounds())
                        && publicCityExitNode
                        .lastCitiesOwnedCandidatePlaneBounds().equals(
                                publicCityExitIntent
                                        .lastCitiesOwnedCandidatePlaneBounds())
                        && publicCityExitNode
                        .firstExternalTakeoverPlaneBounds().equals(
                                publicCityExitIntent
                                        .firstExternalTakeoverPlaneBounds())
                        && publicCityExitNode.exactReadBounds()
                        .equals(publicCityExitIntent.exactReadBounds())
                        && publicCityExitNode
                        .retainingSupportCandidateBounds().equals(
                                publicCityExitIntent
                                        .retainingSupportCandidateBounds())
                        && publicCityExitNode.leftFootpathBounds()
                        .equals(publicCityExitIntent.leftFootpathBounds())
                        && publicCityExitNode.vehicleBounds().equals(
                        publicCityExitIntent.vehicleBounds())
                        && publicCityExitNode.rightFootpathBounds()
                        .equals(publicCityExitIntent.rightFootpathBounds()),
                "S6 public city-exit node differs from its exact S3 carrier");
        // No access node, sidewalk port or pad may reuse the exit node's id, whether as its own id
        // or as its pad or access-node id.
        require(roadReceipt.accessNodes().stream().noneMatch(node ->
                        node.id().equals(publicCityExitNode.id())
                                || node.padId().equals(publicCityExitNode.id()))
                        && roadReceipt.sidewalkPorts().stream()
                        .noneMatch(port -> port.id().equals(
                                publicCityExitNode.id())
                                || port.accessNodeId().equals(
                                publicCityExitNode.id())
                                || port.padId().equals(publicCityExitNode.id())),
                "Pad or sidewalk access impersonates the public city exit at S8");
        // Routed links are indexed by id, and a repeated id is rejected. This index later resolves
        // each sidewalk port's access link.
        final TreeMap<String,
                ExactTerracedLocalRoadNetworkSolver.RoutedLink>
                routedLinksById = new TreeMap<>();
        for (ExactTerracedLocalRoadNetworkSolver.RoutedLink link :
                roadReceipt.routedLinks()) {
            require(routedLinksById.put(link.id(), link) == null,
                    "S6 repeats a routed-link ID");
        }
        // Exactly one link may touch the exit node, at either end.
        final var exitLinks = roadReceipt.routedLinks().stream()
                .filter(link -> link.fromNodeId().equals(
                        publicCityExitNode.id())
                        || link.toNodeId().equals(publicCityExitNode.id()))
                .toList();
        require(exitLinks.size() == 1,
                "S8 requires exactly one dedicated public city-exit routed link");
        final var exitLink = exitLinks.getFirst();
        // The link's far end must be the exit's attachment node, and its coarse evidence owners
        // must be exactly the one-element list holding the exit id.
        require((exitLink.fromNodeId().equals(publicCityExitNode.id())
                        ? exitLink.toNodeId() : exitLink.fromNodeId())
                        .equals(publicCityExitNode.attachmentNodeId())
                        && exitLink.coarseEvidenceOwners().equals(
                        List.of(publicCityExitNode.id())),
                "Public city-exit routed link lost its dedicated attachment or identity");
        final var takeoverClosure = roadReceipt.finiteRetainingClosure()
                .orElseThrow(() -> new IllegalArgumentException(
                        "S8 v58 requires the typed S6 public city-exit takeover closure"));
        // The boundary cells must equal a fresh recomputation from the node, link and network,
        // element for element.
        require(takeoverClosure.networkRootSha256()
                        .equals(roadReceipt.network().rootSha256())
                        && takeoverClosure.snapshotRootSha256()
                        .equals(snapshotRoot)
                        && takeoverClosure.routerPolicyRootSha256()
                        .equals(roadReceipt.routerPolicyRootSha256())
                        && takeoverClosure.publicCityExitLinkId()
                        .equals(exitLink.id())
                        && takeoverClosure.firstExternalTakeoverPlaneBounds()
                        .equals(publicCityExitNode
                                .firstExternalTakeoverPlaneBounds())
                        && takeoverClosure.externalTakeoverBoundaryCells()
                        .equals(expectedPublicCityExitTakeoverBoundary(
                                publicCityExitNode, exitLink,
                                roadReceipt.network())),
                "S6 public city-exit takeover closure differs from its exact network surface");
        // A column missing from the intent's dispositions yields null, which is not READ_ONLY, so
        // it fails the same way as a writable column.
        for (final var boundaryCell : takeoverClosure
                .externalTakeoverBoundaryCells()) {
            final ExactTerrainPatch.ColumnPosition column =
                    new ExactTerrainPatch.ColumnPosition(
                            boundaryCell.x(), boundaryCell.z());
            require(intent.columnDispositions().get(column)
                            == ExactNaturalTerrainProfileDerivation
                            .ColumnDisposition.READ_ONLY
                            && snapshotReceipt.snapshot().mayReadCell(
                            boundaryCell.x(), boundaryCell.y(),
                            boundaryCell.z()),
                    "Public city-exit takeover is not an exact read-only S8 handoff");
        }
        require(exclusionReceipt.exactIntentRootSha256().equals(exactIntentRoot)
                        && exclusionReceipt.planningBasisRootSha256()
                        .equals(planningBasisRoot)
                        && exclusionReceipt.worldPinRootSha256().equals(worldPinRoot)
                        && exclusionReceipt.exactReadClosureRootSha256()
                        .equals(readClosureRoot),
                "Structure-exclusion receipt breaks the exact root chain");
        // Any protected foreign structure in a write column or chunk stops binding entirely.
        require(exclusionReceipt.blockedWriteColumns().isEmpty()
                        && exclusionReceipt.blockedWriteChunks().isEmpty(),
                "A protected foreign structure intersects the exact write closure");
        final TerraceTerrainSnapshot snapshot = java.util.Objects.requireNonNull(
                snapshotReceipt.snapshot(), "terrace terrain snapshot");
        // The snapshot payload is checked against the receipt's recorded snapshot root, not just
        // the receipt's own root.
        require(snapshot.rootSha256().equals(snapshotRoot),
                "Snapshot payload differs from the snapshot receipt root");
        final TreeMap<String, ExactTerracePadResolver.ResolvedPad> padsById =
                new TreeMap<>();
        // At most 4,096 resolved pads, and pad ids must be unique.
        for (ExactTerracePadResolver.ResolvedPad pad : boundedCopy(
                padReceipt.resolvedPads(), 4_096, "resolved pad")) {
            require(padsById.put(requireId(pad.id(), "resolved pad"), pad)
                            == null, "S5 repeats a resolved pad");
        }
        // An empty pad closure is rejected, so every later 1:1 closure covers at least one pad.
        require(!padsById.isEmpty(), "S5 pad closure is empty");
        final TreeMap<CellColumn,
                ExactTerracePadResolver.ResolvedSurfaceWaterCap>
                surfaceWaterCapsByColumn = new TreeMap<>();
        // Every cap must carry this one classification root.
        final String surfaceWaterClassificationRootSha256 =
                requireRoot(padReceipt.surfaceWaterCapClassificationRootSha256(),
                        "S5 surface-water cap classification");
        for (ExactTerracePadResolver.ResolvedSurfaceWaterCap cap :
                boundedCopy(padReceipt.surfaceWaterCaps(), 131_072,
                        "resolved surface-water cap")) {
            final ExactTerracePadResolver.ResolvedPad pad =
                    padsById.get(cap.padId());
            // Each cap mode fixes the cap's y relative to its pad. For example, with surfaceY 70:
            // PAD_SURFACE sits at 69, PAD_SUPPORT_ROOF at 68, and FOOTPRINT_FOUNDATION_TOP
            // anywhere below 69, but only on a building pad. A null pad short-circuits before the
            // switch. Because the switch has no default, adding a cap mode will not compile until
            // it is handled here.
            final boolean mayCoexistWithFootprint = pad != null && switch (cap.mode()) {
                case PAD_SURFACE -> cap.blockY() == pad.surfaceY() - 1;
                case FOOTPRINT_FOUNDATION_TOP ->
                        pad instanceof ExactTerracePadResolver
                                .ResolvedBuildingPad
                                && cap.blockY() < pad.surfaceY() - 1;
                case PAD_SUPPORT_ROOF ->
                        cap.blockY() == pad.surfaceY() - 2;
            };
            // Only one cap may exist per (x, z) column across all pads, whatever its y.
            require(pad != null
                            && pad.ownerId().equals(cap.ownerId())
                            && cap.classificationRootSha256().equals(
                            surfaceWaterClassificationRootSha256)
                            && mayCoexistWithFootprint
                            && surfaceWaterCapsByColumn.put(
                            new CellColumn(cap.cell().x(), cap.cell().z()),
                            cap) == null,
                    "S5 surface-water cap is duplicated or outside its resolved pad");
        }
        final TreeMap<String,
                ExactTerracedLocalRoadNetworkSolver.SidewalkPort>
                sidewalkPortsByPad = new TreeMap<>();
        final TreeMap<String, String> sidewalkPortRootsByPad =
                new TreeMap<>();
        for (ExactTerracedLocalRoadNetworkSolver.SidewalkPort port :
                boundedCopy(roadReceipt.sidewalkPorts(), 4_096,
                        "S6 sidewalk port")) {
            // One canonical port per pad, and only for pads resolved at S5.
            require(port.rootSha256().equals(port.canonicalRootSha256())
                            && padsById.containsKey(port.padId())
                            && sidewalkPortsByPad.put(port.padId(), port)
                            == null,
                    "S6 sidewalk ports are non-canonical, duplicated or outside S5");
            // A root is recorded only after its port passed the check above.
            sidewalkPortRootsByPad.put(port.padId(), port.rootSha256());
        }
        // Every pad, public-space pads included, needs exactly one sidewalk port.
        require(sidewalkPortsByPad.keySet().equals(padsById.keySet()),
                "S6 sidewalk ports are not a 1:1 closure of S5 pads");
        final List<CatalogPlacementTransform.Receipt> transforms = boundedCopy(
                transformInputs, 4_096, "catalog placement transform");
        final TreeMap<String, CatalogPlacementTransform.Receipt>
                transformsByPad = new TreeMap<>();
        final TreeMap<String, String> transformRootsByPad = new TreeMap<>();
        for (CatalogPlacementTransform.Receipt transformReceipt
                : transforms) {
            require(transformReceipt.stage() == CatalogPlacementTransform
                            .Stage.CATALOG_PLACEMENT_TRANSFORM
                            && transformReceipt.status() == ExactTerrainPatch
                            .Status.PROVISIONAL_NON_AUTHORIZING
                            && !transformReceipt.runtimeEligible()
                            && !transformReceipt.authorizesMaterialization()
                            && transformReceipt.rootSha256().equals(
                            transformReceipt.canonicalRootSha256()),
                    "Catalog transform is ineligible or non-canonical");
            final ExactTerracePadResolver.ResolvedPad pad = padsById.get(
                    transformReceipt.padId());
            // Transforms bind only building pads, and the building ids must match.
            require(pad instanceof ExactTerracePadResolver
                            .ResolvedBuildingPad candidate
                            && candidate.buildingId().equals(
                            transformReceipt.buildingId()),
                    "Catalog transform does not bind an S5 building pad");
            final var building = (ExactTerracePadResolver.ResolvedBuildingPad) pad;
            // The transform's pad root must equal the root recomputed from the resolved building
            // pad.
            require(transformReceipt.exactPadResolutionReceiptRootSha256()
                            .equals(padResolutionRoot)
                            && transformReceipt.planningBasisRootSha256()
                            .equals(planningBasisRoot)
                            && transformReceipt.worldPinIdentityRootSha256()
                            .equals(worldPinRoot)
                            && transformReceipt.resolvedBuildingPadRootSha256().equals(
                            catalogPlacementPadRoot(building)),
                    "Catalog transform breaks its exact S5/world root chain");
            require(transformsByPad.put(transformReceipt.padId(),
                            transformReceipt) == null,
                    "Two transforms claim one building pad");
            transformRootsByPad.put(transformReceipt.padId(),
                    transformReceipt.rootSha256());
        }
        // Each transform key is a unique building pad id, so equal counts mean every building pad
        // has exactly one transform.
        final long buildingPads = padsById.values().stream()
                .filter(ExactTerracePadResolver.ResolvedBuildingPad.class
                        ::isInstance).count();
        require(transformsByPad.size() == buildingPads,
                "Catalog transforms are not a 1:1 closure of S5 building pads");
        // This second pass over the caps runs only after the transforms are indexed, because the
        // footprint bounds come from the transforms.
        for (ExactTerracePadResolver.ResolvedSurfaceWaterCap cap
                : surfaceWaterCapsByColumn.values()) {
            final ExactTerracePadResolver.ResolvedPad pad =
                    padsById.get(cap.padId());
            final CatalogPlacementTransform.Receipt transform =
                    transformsByPad.get(cap.padId());
            // Public-space pads have no transform, and a foundation may lack conservative bounds.
            // In both cases insideTransformedFootprint is false.
            final CatalogPlacementTransform.WorldBounds footprintBounds =
                    transform == null ? null : transform.foundation()
                            .conservativeBounds().orElse(null);
            final boolean insideTransformedFootprint = footprintBounds != null
                    && cap.cell().x() >= footprintBounds.minimum().x()
                    && cap.cell().x() <= footprintBounds.maximum().x()
                    && cap.cell().z() >= footprintBounds.minimum().z()
                    && cap.cell().z() <= footprintBounds.maximum().z();
            // Foundation-top caps must sit inside the FOOTPRINT_FILL footprint at the derived
            // fluid y. All other modes must stay outside any transformed footprint.
            if (cap.mode() == ExactTerracePadResolver.SurfaceWaterCapMode
                    .FOOTPRINT_FOUNDATION_TOP) {
                // The cast cannot fail. The earlier cap pass only accepted
                // FOOTPRINT_FOUNDATION_TOP caps whose pad is a ResolvedBuildingPad.
                final var building = (ExactTerracePadResolver
                        .ResolvedBuildingPad) pad;
                final var requiredTransform = java.util.Objects.requireNonNull(
                        transform, "Foundation-top water cap lacks a transformed building");
                final var transformedBounds = requiredTransform.foundation()
                        .conservativeBounds().orElseThrow(() -> new IllegalArgumentException(
                                "Foundation-top water cap lacks FOOTPRINT_FILL bounds"));
                // The expected fluid top is min(surfaceY - 1, authoredSourceMinimumY - 1). For
                // example, surfaceY 70 with source minimum y 66 gives min(69, 65) = 65. With
                // source minimum y 72 it gives 69, which then fails blockY < footprintTop, so a
                // foundation-top cap only passes when the authored source starts at or below
                // surfaceY - 1. subtractExact throws on int overflow instead of wrapping.
                final int footprintTop = Math.subtractExact(
                        building.surfaceY(), 1);
                final int sourceMinimumY =
                        requiredTransform.authoredSourceConservativeBounds()
                                .minimum().y();
                final int expectedFluidY = Math.min(
                        footprintTop,
                        Math.subtractExact(sourceMinimumY, 1));
                require(requiredTransform.foundation().type()
                                == CityBuildingMetadataAdapter
                                .FoundationType.FOOTPRINT_FILL
                                && cap.cell().x() >= transformedBounds
                                .minimum().x()
                                && cap.cell().x() <= transformedBounds
                                .maximum().x()
                                && cap.cell().z() >= transformedBounds
                                .minimum().z()
                                && cap.cell().z() <= transformedBounds
                                .maximum().z()
                                && cap.blockY() == expectedFluidY
                                && cap.blockY() < footprintTop,
                        "Foundation-top water cap differs from transformed building support");
            } else {
                require(!insideTransformedFootprint,
                        "Pad-surface water handling intersects transformed building support");
            }
        }
        final TreeMap<FinitePadColumnKey, FinitePadColumnBinding>
                finitePadBindings = new TreeMap<>();
        // This is a running total over all plans. priorWriteCount lets each plan's own share be
        // compared with its declared write count.
        long finitePadWriteCount = 0;
        for (ExactFinitePadSubbase.Plan plan : boundedCopy(
                padReceipt.finitePadSubbases(), 4_096,
                "finite-pad subbase plan")) {
            final long priorWriteCount = finitePadWriteCount;
            final ExactTerracePadResolver.ResolvedPad pad =
                    padsById.get(plan.padId());
            final CatalogPlacementTransform.Receipt transform =
                    transformsByPad.get(plan.padId());
            // Subbases exist only on building pads that have a transform.
            require(pad instanceof ExactTerracePadResolver
                            .ResolvedBuildingPad
                            && transform != null,
                    "Finite-pad subbase does not bind one transformed S5 building pad");
            final var building = (ExactTerracePadResolver.ResolvedBuildingPad) pad;
            final var conservativeBounds = transform.foundation()
                    .conservativeBounds().orElseThrow(
                            () -> new IllegalArgumentException(
                                    "Finite-pad subbase lacks transformed FOOTPRINT_FILL bounds"));
            final var foundationBounds = plan.foundationBounds();
            final int footprintTop = Math.subtractExact(
                    building.surfaceY(), 1);
            final int sourceMinimumY = transform
                    .authoredSourceConservativeBounds().minimum().y();
            final int expectedFluidY = Math.min(
                    footprintTop,
                    Math.subtractExact(sourceMinimumY, 1));
            // Plan foundation bounds have an exclusive maximum, while the transform's conservative
            // bounds are inclusive, hence the +1. For example, conservative x 10..14 must appear
            // as minimumX 10 and maximumXExclusive 15. The plan's foundation top must equal the
            // same min(surfaceY - 1, sourceMinimumY - 1) value used for foundation-top water caps.
            require(transform.foundation().type()
                            == CityBuildingMetadataAdapter
                            .FoundationType.FOOTPRINT_FILL
                            && plan.ownerId().equals(building.ownerId())
                            && plan.surfaceY() == building.surfaceY()
                            && plan.foundationTopY() == expectedFluidY
                            && foundationBounds.minimumX()
                            == conservativeBounds.minimum().x()
                            && foundationBounds.maximumXExclusive()
                            == Math.addExact(conservativeBounds.maximum().x(), 1)
                            && foundationBounds.minimumZ()
                            == conservativeBounds.minimum().z()
                            && foundationBounds.maximumZExclusive()
                            == Math.addExact(conservativeBounds.maximum().z(), 1)
                            && plan.maximumDepth() == transform.foundation()
                            .maximumDepth()
                            && plan.catalogBuildingEvidenceRootSha256().equals(
                            building.catalogBuildingEvidenceRootSha256())
                            && plan.catalogBuildingEvidenceRootSha256().equals(
                            transform.catalogBuildingEvidenceRootSha256())
                            && plan.naturalTerrainProfileRootSha256().equals(
                            padReceipt.naturalTerrainProfileRootSha256())
                            && plan.naturalTerrainProfileRootSha256().equals(
                            snapshot.naturalTerrain().canonicalDigest()),
                    "Finite-pad subbase breaks its S5/transform/catalog/terrain root chain");
            // Collects columns across the plan's components, so two components of one plan cannot
            // share a column.
            final var planColumns =
                    new java.util.TreeSet<NaturalTerrainProfile.Cell>();
            for (ExactFinitePadSubbase.Component component : plan.components()) {
                // Copying into a TreeSet drops duplicate columns and orders them, so the walk
                // always starts from the smallest column. An empty component makes first() throw
                // NoSuchElementException.
                final var componentColumns =
                        new java.util.TreeSet<NaturalTerrainProfile.Cell>(
                                component.columns());
                for (NaturalTerrainProfile.Cell column : componentColumns) {
                    require(planColumns.add(column),
                            "Finite-pad subbase components overlap");
                }
                // Breadth-first walk from the first column must reach every column of the component.
                final var visited =
                        new java.util.TreeSet<NaturalTerrainProfile.Cell>();
                final var frontier =
                        new ArrayList<NaturalTerrainProfile.Cell>();
                frontier.add(componentColumns.first());
                // The frontier grows while it is being scanned, so an index loop is used instead
                // of an iterator. A column can be queued twice before it is visited; the
                // visited.add check skips the second copy.
                for (int index = 0; index < frontier.size(); index++) {
                    final NaturalTerrainProfile.Cell current =
                            frontier.get(index);
                    if (!visited.add(current)) {
                        continue;
                    }
                    for (int[] direction : CARDINAL_DIRECTIONS) {
                        final var neighbor = current.offset(
                                direction[0], direction[1]);
                        if (componentColumns.contains(neighbor)
                                && !visited.contains(neighbor)) {
                            frontier.add(neighbor);
                        }
                    }
                }
                // visited only ever holds component columns, so equality means the walk reached
                // all of them.
                require(visited.equals(componentColumns),
                        "Finite-pad subbase component is not cardinally connected");
                // Cardinal neighbours outside the component form its expected bearing ring.
                final var requiredRingColumns =
                        new java.util.TreeSet<NaturalTerrainProfile.Cell>();
                // For example, a single-column component at (5, 5) needs ring columns (4, 5), (5,
                // 4), (5, 6) and (6, 5).
                for (NaturalTerrainProfile.Cell column : componentColumns) {
                    for (int[] direction : CARDINAL_DIRECTIONS) {
                        final var neighbor = column.offset(
                                direction[0], direction[1]);
                        if (!componentColumns.contains(neighbor)) {
                            requiredRingColumns.add(neighbor);
                        }
                    }
                }
                final var ringByColumn = new TreeMap<
                        NaturalTerrainProfile.Cell,
                        ExactFinitePadSubbase.BearingRingColumn>();
                for (ExactFinitePadSubbase.BearingRingColumn ringColumn
                        : component.bearingRing()) {
                    require(ringByColumn.put(ringColumn.cell(), ringColumn)
                                    == null,
                            "Finite-pad subbase bearing ring repeats one column");
                }
                // Water-roof components carry no bearing ring. All others need exactly the
                // computed cardinal ring, with no extra or missing column.
                require(component.waterRoof()
                                ? ringByColumn.isEmpty()
                                : ringByColumn.keySet().equals(requiredRingColumns),
                        "Finite-pad subbase lacks its complete cardinal bearing ring");
                final var groupedWrites = new TreeMap<
                        NaturalTerrainProfile.Cell,
                        List<ExactFinitePadSubbase.WriteCell>>();
                for (ExactFinitePadSubbase.WriteCell write
                        : component.writeCells()) {
                    groupedWrites.computeIfAbsent(
                                    write.column(), ignored -> new ArrayList<>())
                            .add(write);
                    // The budget of 4,000,000 writes is shared by all plans and checked on every
                    // write. incrementExact throws rather than wrapping.
                    finitePadWriteCount = Math.incrementExact(
                            finitePadWriteCount);
                    require(finitePadWriteCount <= 4_000_000L,
                            "Finite-pad subbase write closure exceeds the S8 hard budget");
                }
                // Every component column needs at least one write, and no write may fall outside
                // the component.
                require(groupedWrites.keySet().equals(
                                new java.util.TreeSet<>(component.columns())),
                        "Finite-pad subbase component/write-column closure differs");
                for (ExactFinitePadSubbase.BearingRingColumn ringColumn
                        : component.bearingRing()) {
                    // Ring columns must lie within the inclusive footprint bounds. The bearing y
                    // must be between foundationBottomY - 1 and foundationTopY, and that cell must
                    // read BEARING.
                    require(ringColumn.cell().x() >= conservativeBounds
                                    .minimum().x()
                                    && ringColumn.cell().x() <= conservativeBounds
                                    .maximum().x()
                                    && ringColumn.cell().z() >= conservativeBounds
                                    .minimum().z()
                                    && ringColumn.cell().z() <= conservativeBounds
                                    .maximum().z()
                                    && ringColumn.bearingY() >= Math.subtractExact(
                                    plan.foundationBottomY(), 1)
                                    && ringColumn.bearingY()
                                    <= plan.foundationTopY()
                                    && snapshot.mayReadCell(
                                    ringColumn.cell().x(),
                                    ringColumn.bearingY(),
                                    ringColumn.cell().z())
                                    && snapshot.cell(
                                    ringColumn.cell().x(),
                                    ringColumn.bearingY(),
                                    ringColumn.cell().z())
                                    == RoadCorridorPlanner.Cell.BEARING,
                            "Finite-pad subbase bearing ring differs from exact S3 terrain");
                    // Every cell above the bearing y, up to and including the foundation top, must
                    // be readable and either AIR or SOLID. A FLUID or BEARING cell higher up means
                    // the chosen ring y is not the top dry roof. When bearingY equals the
                    // foundation top, this loop does not run.
                    for (int y = ringColumn.bearingY() + 1;
                         y <= plan.foundationTopY(); y++) {
                        require(snapshot.mayReadCell(
                                        ringColumn.cell().x(), y,
                                        ringColumn.cell().z()),
                                "Finite-pad bearing-ring ray lacks exact S3 coverage");
                        final RoadCorridorPlanner.Cell rayCell =
                                snapshot.cell(ringColumn.cell().x(), y,
                                        ringColumn.cell().z());
                        require(rayCell == RoadCorridorPlanner.Cell.AIR
                                        || rayCell == RoadCorridorPlanner.Cell.SOLID,
                                "Finite-pad bearing ring is not the highest dry reachable roof");
                    }
                }
                // Non-water-roof writes must lie strictly inside the inclusive conservative
                // bounds. For example, x 10..14 admits only columns 11..13. That keeps every
                // cardinal neighbour, and so every bearing-ring column, inside the inclusive
                // bounds that the ring check demands. Water-roof components are tested against the
                // half-open foundation bounds instead.
                for (var groupedColumn : groupedWrites.entrySet()) {
                    final NaturalTerrainProfile.Cell column =
                            groupedColumn.getKey();
                    require(component.waterRoof()
                                    ? foundationBounds.contains(column)
                                    : column.x() > conservativeBounds.minimum().x()
                                    && column.x() < conservativeBounds.maximum().x()
                                    && column.z() > conservativeBounds.minimum().z()
                                    && column.z() < conservativeBounds.maximum().z(),
                            "Finite-pad subbase column is not strictly inside its foundation");
                    final var retainedWaterColumn = component.retainedWaterColumns()
                            .stream().filter(candidate -> candidate.cell().equals(column))
                            .findFirst().orElse(null);
                    // A column without retained water must show AIR one below the foundation
                    // bottom.
                    if (retainedWaterColumn == null) {
                        final int dryVoidY = Math.subtractExact(
                                plan.foundationBottomY(), 1);
                        require(snapshot.mayReadCell(column.x(), dryVoidY, column.z())
                                        && snapshot.cell(column.x(), dryVoidY, column.z())
                                        == RoadCorridorPlanner.Cell.AIR,
                                "Finite-pad subbase lacks its exact retained dry-void witness");
                    } else {
                        // Both the water top and the retained water y are probed. The retained y
                        // must be BEARING with no fluid only when it differs from the water top
                        // and its retained substrate is not FLUID; otherwise it must be WATER.
                        // When both values are equal, the same cell is checked twice for WATER. An
                        // empty fluidKind throws NoSuchElementException from orElseThrow rather
                        // than failing through require.
                        for (int requiredWaterY : new int[]{
                                retainedWaterColumn.waterTopY(),
                                retainedWaterColumn.retainedWaterY()}) {
                            final var retainedWaterQuery =
                                    snapshotReceipt.exactPatch().query(
                                            column.x(), requiredWaterY,
                                            column.z());
                            final boolean bearingRoofWitness = requiredWaterY
                                    != retainedWaterColumn.waterTopY()
                                    && retainedWaterColumn.retainedSubstrate()
                                    != NaturalTerrainProfile.Substrate.FLUID;
                            require(snapshot.mayReadCell(
                                            column.x(), requiredWaterY, column.z())
                                            && retainedWaterQuery.withinCoverage()
                                            && retainedWaterQuery.isKnown()
                                            && (bearingRoofWitness
                                            ? retainedWaterQuery.facts().substrate()
                                            == ExactTerrainPatch.Substrate.BEARING
                                            && retainedWaterQuery.facts().fluidKind()
                                            .orElseThrow()
                                            == ExactTerrainPatch.FluidKind.NONE
                                            : retainedWaterQuery.facts().fluidKind()
                                            .orElseThrow()
                                            == ExactTerrainPatch.FluidKind.WATER),
                                    "Footprint roof lacks its exact retained WATER witness");
                        }
                    }
                    for (ExactFinitePadSubbase.WriteCell write
                            : groupedColumn.getValue()) {
                        // Only AIR, SOLID and FLUID may be replaced. Any other observed substrate
                        // throws.
                        final RoadCorridorPlanner.Cell expectedCell =
                                switch (write.observedSubstrate()) {
                                    case AIR -> RoadCorridorPlanner.Cell.AIR;
                                    case SOLID -> RoadCorridorPlanner.Cell.SOLID;
                                    case FLUID -> RoadCorridorPlanner.Cell.FLUID;
                                    default -> throw new IllegalArgumentException(
                                            "Finite-pad subbase contains a non-replaceable substrate");
                                };
                        // Each write must be writable and match the snapshot cell observed at
                        // planning time.
                        require(snapshot.mayWriteCell(
                                        write.x(), write.y(), write.z())
                                        && snapshot.cell(
                                        write.x(), write.y(), write.z())
                                        == expectedCell,
                                "Finite-pad subbase write differs from exact dry S3 terrain");
                        final var retainedFluid =
                                snapshotReceipt.exactPatch().query(
                                        write.x(), write.y(), write.z());
                        // An observed FLUID must be WATER in the exact patch; every other write
                        // must have no fluid.
                        require(retainedFluid.withinCoverage()
                                        && retainedFluid.isKnown()
                                        && retainedFluid.facts().fluidKind().orElseThrow()
                                        == (write.observedSubstrate()
                                        == NaturalTerrainProfile.Substrate.FLUID
                                        ? ExactTerrainPatch.FluidKind.WATER
                                        : ExactTerrainPatch.FluidKind.NONE),
                                "Footprint roof write differs from its exact fluid evidence");
                    }
                    final CellColumn materializedColumn =
                            new CellColumn(column.x(), column.z());
                    // Subbase columns and classified surface-water cap columns must not overlap.
                    require(!surfaceWaterCapsByColumn.containsKey(materializedColumn),
                            "Finite-pad subbase overlaps a classified surface-water cap");
                    require(finitePadBindings.put(
                            new FinitePadColumnKey(plan.padId(), materializedColumn),
                            new FinitePadColumnBinding(plan, component,
                                    materializedColumn,
                                    groupedColumn.getValue())) == null,
                            "Finite-pad subbase repeats one pad foundation column");
                }
            }
            // The writes indexed for this plan must equal the count the plan declares.
            require(Math.subtractExact(finitePadWriteCount, priorWriteCount)
                            == plan.actualWriteCount(),
                    "Finite-pad subbase indexed write count differs from its S5 plan");
        }
        final List<ExactAuthoredPublicAccessClosure.Receipt> authoredInputs =
                boundedCopy(authoredAccessInputs, 4_096,
                        "authored public-access receipt");
        final TreeMap<String, ExactAuthoredPublicAccessClosure.Receipt>
                authoredAccessByPad = new TreeMap<>();
        final TreeMap<String, String> authoredEvidenceRootsByPad =
                new TreeMap<>();
        final TreeMap<String, String> nativePaddingRootsByPad =
                new TreeMap<>();
        TreeMap<String, ExactAuthoredPublicAccessClosure.PadAccessBinding>
                referenceBindings = null;
        TreeMap<String, ExactAuthoredPublicAccessClosure.PublicSpaceAccess>
                referencePublicSpaces = null;
        for (ExactAuthoredPublicAccessClosure.Receipt receipt
                : authoredInputs) {
            // Beyond the common rules, S7 receipts must not use world reads, chunk loads or forced
            // loads.
            require(receipt.stage() == ExactAuthoredPublicAccessClosure.Stage
                            .EXACT_AUTHORED_PUBLIC_ACCESS_CLOSURE
                            && receipt.status() == ExactTerrainPatch.Status
                            .PROVISIONAL_NON_AUTHORIZING
                            && !receipt.runtimeEligible()
                            && !receipt.authorizesMaterialization()
                            && !receipt.usesWorldReads()
                            && !receipt.usesChunkLoads()
                            && !receipt.usesForcedLoads()
                            && receipt.rootSha256().equals(
                            receipt.canonicalRootSha256()),
                    "S7 authored-access receipt is ineligible");
            final ExactTerracePadResolver.ResolvedPad pad =
                    padsById.get(receipt.padId());
            final CatalogPlacementTransform.Receipt transform =
                    transformsByPad.get(receipt.padId());
            require(pad instanceof ExactTerracePadResolver
                            .ResolvedBuildingPad building
                            && transform != null
                            && building.buildingId().equals(
                            receipt.buildingId()),
                    "S7 receipt does not bind an S5 building pad");
            require(receipt.exactPadResolutionReceiptRootSha256()
                            .equals(padResolutionRoot)
                            && receipt.catalogPlacementTransformRootSha256()
                            .equals(transform.rootSha256())
                            && receipt.exactRoadNetworkReceiptRootSha256()
                            .equals(roadNetworkReceiptRoot)
                            && receipt.roadNetworkRootSha256()
                            .equals(roadReceipt.network().rootSha256())
                            && receipt.roadCorridorDomainRootSha256()
                            .equals(roadReceipt.corridorDomainRootSha256())
                            && receipt.planningBasisRootSha256()
                            .equals(planningBasisRoot)
                            && receipt.worldPinIdentityRootSha256()
                            .equals(worldPinRoot)
                            && receipt.resolvedBuildingPadRootSha256()
                            .equals(transform.resolvedBuildingPadRootSha256()),
                    "S7 receipt breaks the exact transform/S5/S6/world root chain");
            // The connector-edge scope root is checked only when present, by recomputing it from
            // the actual S4, S5 and S6 roots.
            if (receipt.connectorEdgeScopeRootSha256().isPresent()) {
                require(receipt.connectorEdgeScopeRootSha256().orElseThrow()
                                .equals(ExactAuthoredPublicAccessClosure
                                        .connectorEdgeScopeRoot(snapshotReceipt.rootSha256(),
                                                padResolutionRoot, roadNetworkReceiptRoot,
                                                receipt.connectorEdgeScopePreparationCellVisits())),
                        "S7 connector-edge preflight breaks the actual S4/S5/S6 root chain");
            }
            // One S7 receipt per building pad.
            require(authoredAccessByPad.put(receipt.padId(), receipt)
                            == null,
                    "Two S7 receipts claim one building pad");
            authoredEvidenceRootsByPad.put(receipt.padId(),
                    receipt.rootSha256());
            final var nativePadding = java.util.Objects.requireNonNull(
                    receipt.nativePadding(), "S7 projected native-padding closure");
            require(nativePadding.rootSha256().equals(
                            nativePadding.canonicalRootSha256()),
                    "S7 native-padding closure is non-canonical");
            nativePaddingRootsByPad.put(
                    receipt.padId(), nativePadding.rootSha256());
            final var receiptBindings = bindingsByPad(receipt);
            final var receiptPublicSpaces = publicSpacesByPad(receipt);
            // The first accepted S7 receipt becomes the reference closure. Every later receipt
            // must produce the same binding and public-space roots, and it is the reference maps
            // that are returned. With no receipts, both stay null and fail the closure check
            // below.
            if (referenceBindings == null) {
                referenceBindings = receiptBindings;
            } else {
                require(bindingRoots(referenceBindings).equals(
                                bindingRoots(receiptBindings)),
                        "S7 building receipts disagree on the global S5/S6 pad closure");
            }
            if (referencePublicSpaces == null) {
                referencePublicSpaces = receiptPublicSpaces;
            } else {
                require(publicSpaceRoots(referencePublicSpaces).equals(
                                publicSpaceRoots(receiptPublicSpaces)),
                        "S7 building receipts disagree on public-space access closure");
            }
        }
        // Pad keys are unique and limited to building pads, so an equal count means every building
        // pad has one receipt.
        require(authoredAccessByPad.size() == buildingPads,
                "S7 receipts are not a 1:1 closure of S5 building pads");
        require(nativePaddingRootsByPad.keySet().equals(
                        authoredAccessByPad.keySet()),
                "S7 native-padding roots are not a 1:1 closure of building pads");
        // The reference bindings must cover every pad, public-space pads included, not only
        // building pads.
        require(referenceBindings != null && referencePublicSpaces != null
                        && referenceBindings.keySet().equals(padsById.keySet()),
                "S7 lacks the complete S5/S6 pad binding closure");
        for (var pad : padsById.entrySet()) {
            final var binding = referenceBindings.get(pad.getKey());
            final var port = sidewalkPortsByPad.get(pad.getKey());
            final var accessLink =
                    routedLinksById.get(port.accessLinkId());
            require(binding.padId().equals(pad.getKey())
                            && binding.padKind() == pad.getValue().kind()
                            && binding.padRootSha256().equals(
                            padRoot(pad.getValue()))
                            && binding.exactRoadNetworkReceiptRootSha256()
                            .equals(roadNetworkReceiptRoot)
                            && binding.roadNetworkRootSha256()
                            .equals(roadReceipt.network().rootSha256()),
                    "S7 pad binding differs from S5/S6 evidence");
            // Port surface cells are compared as sets, so order and repeats do not matter.
            final var bindingCells =
                    new java.util.TreeSet<CellPosition>();
            binding.sidewalkPortSurfaceCells()
                    .forEach(cell -> bindingCells.add(cell(cell)));
            final var portCells =
                    new java.util.TreeSet<CellPosition>();
            port.surfaceCells().forEach(cell -> portCells.add(
                    new CellPosition(cell.x(), cell.y(), cell.z())));
            require(port != null
                            && port.accessNodeId().equals(binding.accessNodeId())
                            && port.accessNodeRootSha256().equals(
                            binding.accessNodeRootSha256())
                            && port.id().equals(binding.sidewalkPortId())
                            && port.rootSha256().equals(binding.sidewalkPortRootSha256())
                            && port.accessLinkId().equals(binding.accessLinkId())
                            && port.routedLinkRootSha256().equals(binding.routedLinkRootSha256())
                            && accessLink != null
                            && accessLink.rootSha256().equals(port.routedLinkRootSha256())
                            && port.corridorDomainRootSha256().equals(
                            binding.corridorDomainRootSha256())
                            && port.corridorDomainRootSha256().equals(
                            accessLink.corridorDomainRootSha256())
                            && cell(binding.sidewalkPortCenter()).equals(
                            new CellPosition(port.center().x(), port.center().y(),
                                    port.center().z()))
                            && bindingCells.equals(portCells),
                    "S6 sidewalk port differs from the exact S7 access-node binding");
        }
        final var referencePublicSpacePads =
                new java.util.TreeSet<String>();
        padsById.values().stream()
                .filter(ExactTerracePadResolver.ResolvedPublicSpacePad.class
                        ::isInstance)
                .forEach(pad -> referencePublicSpacePads.add(pad.id()));
        // Public-space access entries must match exactly the public-space pads.
        require(referencePublicSpaces.keySet().equals(referencePublicSpacePads),
                "S7 public-space access is not a 1:1 closure of public S5 pads");
        final TreeSet<ExactTerrainPatch.ColumnPosition> writeColumns =
                new TreeSet<>();
        // Only WRITE_CANDIDATE columns count as authorized writes. READ_ONLY and other
        // dispositions are excluded.
        intent.columnDispositions().forEach((column, disposition) -> {
            if (disposition == ExactNaturalTerrainProfileDerivation
                    .ColumnDisposition.WRITE_CANDIDATE) {
                writeColumns.add(column);
            }
        });
        // There must be between 1 and 131,072 authorized write columns.
        require(!writeColumns.isEmpty()
                        && writeColumns.size() <= 131_072,
                "Exact intent has no bounded authorized write columns");
        // The root is taken over the sorted set, so it does not depend on map iteration order.
        final String authorizedColumnRootSha256 =
                authorizedColumnRoot(writeColumns);
        final var profile = snapshot.naturalTerrain();
        // The policy is rebuilt from the same inputs (SECONDARY road class and maximumY - 1 as the
        // upper limit). Any change in these arguments alters the binding root and fails the
        // comparison with S6.
        final RouterPolicy updatePolicy = RouterPolicy.forTerracedPolicy(
                intent.planningBasis().cityPolicy(),
                RouterPolicy.RoadClass.SECONDARY, profile.minimumY(),
                profile.maximumY() - 1);
        require(updatePolicy.bindingRootSha256()
                        .equals(roadReceipt.routerPolicyRootSha256()),
                "S8A reconstruction differs from the exact S6 router-policy root");
        // The maps are wrapped as unmodifiable views of local maps that are not touched after
        // return. The write columns are copied with Set.copyOf.
        return new BoundEvidence(intent, snapshotReceipt, padReceipt,
                roadReceipt, publicCityExitIntent,
                publicCityExitNode, exitLink,
                takeoverClosure, exclusionReceipt, snapshot,
                Collections.unmodifiableNavigableMap(padsById),
                Collections.unmodifiableNavigableMap(transformsByPad),
                Collections.unmodifiableNavigableMap(authoredAccessByPad),
                Collections.unmodifiableNavigableMap(referenceBindings),
                Collections.unmodifiableNavigableMap(referencePublicSpaces),
                Collections.unmodifiableNavigableMap(sidewalkPortsByPad),
                Collections.unmodifiableNavigableMap(transformRootsByPad),
                Collections.unmodifiableNavigableMap(authoredEvidenceRootsByPad),
                Collections.unmodifiableNavigableMap(sidewalkPortRootsByPad),
                Collections.unmodifiableNavigableMap(nativePaddingRootsByPad),
                Collections.unmodifiableNavigableMap(surfaceWaterCapsByColumn),
                Collections.unmodifiableNavigableMap(finitePadBindings),
                surfaceWaterClassificationRootSha256,
                Set.copyOf(writeColumns), authorizedColumnRootSha256,
                exactIntentRoot, snapshotDerivationRoot, snapshotRoot,
                padResolutionRoot, roadNetworkReceiptRoot,
                exclusionReceipt.rootSha256(), planningBasisRoot, worldPinRoot,
                updatePolicy.corridorLimits(),
                intent.planningBasis().cityPolicy().terrain(),
                footprintEnvelope);
    }

}
