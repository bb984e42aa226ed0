/*
 * Turns an accepted terraced-city planning chain, plus its persisted V5 plan and V7 binding, into
 * a CityRoadGatewayContractV1 with one road gateway. deriveAccepted first checks three things:
 * every receipt is canonical and names the roots of the others; the stored plan decodes back to
 * itself and matches the pinned world and catalog; and the public exit has one routed link that
 * can be reached from the central anchor. Only after that does it turn the exit's ownership cells
 * into per-column volumes and build four ordered cross-sections. From these it assembles the
 * boundary, transition corridor, takeover plane and plan binding. Failed checks throw
 * IllegalArgumentException through require or orElseThrow, so a contract is returned only after
 * all of them pass.
 */
package com.ixnovik.cities.city.gateway;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.routing.RouterPolicy;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedCityExecutionPlanV5Storage;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedRuntimeBindingV7Store;
import com.ixnovik.cities.city.terrace.execution.persistence.TerracedCityExecutionPlanV5CompactCodec;
import com.ixnovik.cities.city.terrace.model.TerracedCatalogDemandReceipt;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import com.ixnovik.cities.city.terrace.runtime.publication.DtcTerracedCityTerrainPreparation;
import com.ixnovik.cities.city.terrace.runtime.publication.TerracedWorldPinIdentity;
import com.ixnovik.cities.city.terrain.v2.CoarseSurfaceSurveyor;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedLocalRoadNetworkSolver;
import com.ixnovik.cities.city.terrain.v2.ExactTerrainDerivationIntent;
import com.ixnovik.cities.city.terrain.v2.TerracedCoarseLayoutSolver;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Derives the single road gateway of a city from the accepted planning
 * artifacts and the persisted plan evidence.
 *
 * All identifiers are built from the digests of the accepted exact geometry.
 */
public final class CityRoadGatewayContractV1Deriver {
    /**
     * Node ID that the S6 network must list as a required target and also contain as a node. The
     * reachability search starts here, so an exit cut off from this node fails derivation.
     */
    private static final String CENTRAL_ANCHOR_ID = "b7_cities:local_road/central_anchor";
    /**
     * Prefix of every ID this class builds for sections, the transition corridor and owned
     * volumes. Each ID continues with the public exit geometry root digest, so the IDs follow that
     * geometry.
     */
    private static final String ID_PREFIX = "b7_cities:road_gateway/derived/";

    /**
     * Cannot be instantiated; every entry point is static and no state is kept between calls.
     */
    private CityRoadGatewayContractV1Deriver() {
    }

    /**
     * Public entry for an accepted preparation result. It null-checks the result and passes its
     * catalog, layout, intent, roads and geometry receipts to deriveAccepted, together with the
     * persisted plan and binding.
     */
    public static CityRoadGatewayContractV1 derive(
        DtcTerracedCityTerrainPreparation.Result accepted,
        AtomicTerracedCityExecutionPlanV5Storage.StoredPlan plan,
        AtomicTerracedRuntimeBindingV7Store.Binding binding
    ) {
        Objects.requireNonNull(accepted, "accepted terraced preparation");
        return deriveAccepted(
            accepted.catalog(),
            accepted.layout(),
            accepted.intent(),
            accepted.roads(),
            accepted.geometry(),
            plan,
            binding
        );
    }

    /**
     * The order of steps matters. The planning chain is validated before the persisted closure,
     * and both are validated before any exit data is read, so later steps can rely on all receipts
     * sharing one plan. A null input throws NullPointerException with the given label, and each
     * inconsistency throws IllegalArgumentException.
     */
    static CityRoadGatewayContractV1 deriveAccepted(
        TerracedCatalogDemandReceipt catalogReceipt,
        TerracedCoarseLayoutSolver.Receipt layoutReceipt,
        ExactTerrainDerivationIntent intent,
        ExactTerracedLocalRoadNetworkSolver.Receipt roadReceipt,
        ExactTerracedFunctionalGeometryClosure.Receipt geometryReceipt,
        AtomicTerracedCityExecutionPlanV5Storage.StoredPlan plan,
        AtomicTerracedRuntimeBindingV7Store.Binding binding
    ) {
        Objects.requireNonNull(catalogReceipt, "accepted catalog receipt");
        Objects.requireNonNull(layoutReceipt, "accepted coarse layout");
        Objects.requireNonNull(intent, "accepted exact terrain intent");
        Objects.requireNonNull(roadReceipt, "accepted exact local roads");
        Objects.requireNonNull(geometryReceipt, "accepted exact functional geometry");
        Objects.requireNonNull(plan, "persisted V5 plan");
        Objects.requireNonNull(binding, "persisted V7 binding");
        requireExactPlanningChain(
            catalogReceipt,
            layoutReceipt,
            intent,
            roadReceipt,
            geometryReceipt
        );
        // The decoded plan identity is kept so its engineering root can be compared once more
        // against the geometry digest just before the contract is created.
        TerracedCityExecutionPlanV5.ExecutionIdentity identity = requirePersistedClosure(
            catalogReceipt,
            roadReceipt,
            geometryReceipt,
            plan,
            binding
        );

        // The world pin supplies the seed, dimension, height range and root digest. These same
        // values were just matched against the stored plan and binding, so the contract's world
        // identity agrees with both.
        TerracedWorldPinIdentity pin = catalogReceipt.planningBasis().worldPinIdentity();
        CityRoadGatewayContractV1.WorldIdentity worldIdentity =
            new CityRoadGatewayContractV1.WorldIdentity(
                pin.worldSeed(),
                pin.dimensionId(),
                pin.minimumY(),
                pin.maximumYExclusive(),
                pin.canonicalRootSha256()
            );
        ExactTerracedFunctionalGeometryClosure.PublicCityExitGeometry publicExit =
            geometryReceipt.publicCityExitGeometry();
        // An accepted intent without a public exit cannot yield a gateway, so an empty optional is
        // rejected here rather than carried into the contract.
        ExactTerrainDerivationIntent.PublicCityExitIntent exitIntent =
            intent.publicCityExitIntent().orElseThrow(() ->
                new IllegalArgumentException("Accepted S3 has no public city exit"));
        ExactTerracedLocalRoadNetworkSolver.PublicCityExitNode exitNode =
            roadReceipt.publicCityExitNode();
        // Finds the single routed link that touches the exit node and confirms it is the link the
        // S8 geometry names. requireExitRoots below needs this link to cross-check the closure and
        // geometry roots.
        ExactTerracedLocalRoadNetworkSolver.RoutedLink exitLink =
            requireExitLink(roadReceipt, exitNode, publicExit);
        // The finite retaining closure must be present in S6. Its takeover-plane bounds and
        // boundary cells are compared with the S8 geometry, which ties the takeover row built
        // later to the road solver's own output.
        requireExitRoots(
            exitIntent,
            exitNode,
            exitLink,
            roadReceipt.finiteRetainingClosure().orElseThrow(() ->
                new IllegalArgumentException("Accepted S6 has no finite public-exit closure")),
            publicExit
        );
        // Breadth-first check over the S6 corridor network. It only needs the exit node ID, which
        // by now is known to agree across S3, S6 and S8.
        requireCentralReachability(roadReceipt, exitNode.id());

        // Builds the chunk masks and the exact per-block owned volumes. It also checks that the
        // external takeover cells stay outside the resulting ownership, and this happens before
        // the takeover plane is assembled.
        CityRoadGatewayContractV1.OwnershipSnapshot ownership = ownership(
            layoutReceipt,
            exitIntent,
            publicExit,
            worldIdentity
        );
        // Converts the S8 direction enum by constant name. The result drives the lateral order of
        // every cross-section and the one-step outward offset checked in takeoverSection.
        CityRoadGatewayContractV1.Direction direction = direction(publicExit.outwardDirection());
        // Passed into each section and into the transition corridor, so every derived part records
        // the exact geometry root it came from.
        String geometrySha256 = geometryReceipt.rootSha256();
        // Three sections come from S8 profile lists and a fourth is replayed from segmentExit.
        // Each list must hold exactly totalWidthBlocks entries, and all four rows use the same
        // lateral ordering, so index i names the same lane position in each.
        CityRoadGatewayContractV1.RoadCrossSection threshold = section(
            ID_PREFIX + publicExit.rootSha256() + "/last_city_mask",
            direction,
            publicExit,
            publicExit.lastCityMaskSurfaceProfiles(),
            geometrySha256
        );
        CityRoadGatewayContractV1.RoadCrossSection segmentInterior = section(
            ID_PREFIX + publicExit.rootSha256() + "/first_cities_work",
            direction,
            publicExit,
            publicExit.firstCitiesWorkSurfaceProfiles(),
            geometrySha256
        );
        CityRoadGatewayContractV1.RoadCrossSection segmentExit = section(
            ID_PREFIX + publicExit.rootSha256() + "/last_cities_owned",
            direction,
            publicExit,
            publicExit.lastCitiesOwnedSurfaceProfiles(),
            geometrySha256
        );
        // Built from segmentExit rather than from a profile list. Each takeover cell takes the use
        // and surface height of the same-index cell of segmentExit, placed one block outward.
        CityRoadGatewayContractV1.RoadCrossSection firstExternal = takeoverSection(
            ID_PREFIX + publicExit.rootSha256() + "/first_external",
            direction,
            publicExit,
            segmentExit,
            geometrySha256
        );
        // The boundary pairs the last city-mask row with the first Cities work row, which is the
        // crossing from the city mask into the transition.
        CityRoadGatewayContractV1.BoundaryCrossing boundary =
            new CityRoadGatewayContractV1.BoundaryCrossing(threshold, segmentInterior);
        // Volume IDs keep the order that ownership produced. Columns are sorted by x, then by z
        // read as an unsigned 32-bit value, so for one x a z of 5 comes before a z of -1. Within a
        // column, volumes are sorted by rising y.
        var transitionVolumeIds = ownership.exactCitiesOwnedVolumes().stream()
            .map(CityRoadGatewayContractV1.OwnedVolume::volumeId)
            .toList();
        CityRoadGatewayContractV1.TransitionCorridor transition =
            new CityRoadGatewayContractV1.TransitionCorridor(
                ID_PREFIX + publicExit.rootSha256() + "/transition",
                "b7_cities",
                segmentInterior,
                segmentExit,
                publicExit.transitionBlocks(),
                transitionVolumeIds,
                geometrySha256
            );
        // The envelope spans the takeover plane bounds horizontally. Vertically it runs from
        // foundation depth below the lowest takeover cell to clearance above the highest.
        CityRoadGatewayContractV1.BlockBox envelope = externalEnvelope(publicExit, worldIdentity);
        // The takeover plane pairs the last Cities-owned row with the first external row inside
        // the envelope. Both rows have equal length and lane order, as takeoverSection required.
        CityRoadGatewayContractV1.TakeoverPlane takeover =
            new CityRoadGatewayContractV1.TakeoverPlane(
                "b7_roads",
                segmentExit,
                firstExternal,
                envelope
            );
        TerracedWorldPinIdentity.WorldCatalogPinBinding catalogPin =
            pin.worldCatalogPin();
        // Binds the gateway to the exact stored plan. The schema string and version 5 match what
        // requirePersistedClosure checked, and each catalog, layout, road and geometry digest here
        // was compared earlier with its source.
        CityRoadGatewayContractV1.CityPlanBinding planBinding =
            new CityRoadGatewayContractV1.CityPlanBinding(
                publicExit.cityId(),
                "dtc-cities:terraced-city-execution-plan:v5",
                5,
                plan.compactPlan().canonicalRootSha256(),
                binding.canonicalRootSha256(),
                catalogPin.catalogId(),
                catalogPin.revision(),
                catalogPin.rootSha256(),
                layoutReceipt.rootSha256(),
                roadReceipt.rootSha256(),
                geometryReceipt.rootSha256()
            );
        // The gateway ID is computed by the contract type from the world identity, the city, the
        // boundary and the takeover. It has to exist before the gateway record is built, because
        // the record carries it.
        String gatewayId = CityRoadGatewayContractV1.deriveGatewayId(
            worldIdentity,
            publicExit.cityId(),
            boundary,
            takeover
        );
        // The gateway is always class SECONDARY, matching the router policy class required in
        // requireExactPlanningChain, and lists exactly one routed link: the exit link found above.
        // The slope's first component is the topHalfY of firstExternal's reference surface minus
        // that of segmentExit, with 1 as the second component.
        CityRoadGatewayContractV1.RoadGateway gateway =
            new CityRoadGatewayContractV1.RoadGateway(
            gatewayId,
            publicExit.cityId(),
            boundary,
            direction,
            CityRoadGatewayContractV1.RoadClass.SECONDARY,
            true,
            true,
            new CityRoadGatewayContractV1.ExactSlope(
                firstExternal.referenceSurface().topHalfY() -
                    segmentExit.referenceSurface().topHalfY(),
                1
            ),
            new CityRoadGatewayContractV1.ClearanceProfile(
                publicExit.clearanceBlocks(),
                publicExit.foundationDepthBlocks(),
                publicExit.bridgeDeckThicknessBlocks()
            ),
            transition,
            takeover,
            List.of(exitLink.id()),
            roadReceipt.network().rootSha256()
        );
        // Repeats the engineering-root comparison against the geometry digest that was written
        // into every section and into the corridor, right before the contract is created.
        require(
            identity.engineeringRootSha256().equals(geometrySha256),
            "Persisted V5 exact geometry changed during gateway derivation"
        );
        // The contract is created from a one-element gateway list, so this deriver yields one
        // gateway per city.
        return CityRoadGatewayContractV1.create(
            worldIdentity,
            planBinding,
            ownership,
            List.of(gateway)
        );
    }

    /**
     * Checks the five receipts in two layers. First, each stored root must equal its
     * canonicalRootSha256. Then each receipt must name the roots of the receipts it depends on:
     * catalog and basis to layout, layout and catalog to intent, layout and intent to roads, and
     * basis, intent and roads to geometry. Any mismatch means the objects come from different
     * plans, and an exception is thrown.
     */
    private static void requireExactPlanningChain(
        TerracedCatalogDemandReceipt catalog,
        TerracedCoarseLayoutSolver.Receipt layout,
        ExactTerrainDerivationIntent terrainIntent,
        ExactTerracedLocalRoadNetworkSolver.Receipt roads,
        ExactTerracedFunctionalGeometryClosure.Receipt geometry
    ) {
        require(
            layout.rootSha256().equals(layout.canonicalRootSha256()),
            "Coarse layout is not canonical"
        );
        require(
            terrainIntent.rootSha256()
                .equals(terrainIntent.canonicalRootSha256()),
            "Exact terrain intent is not canonical"
        );
        require(
            roads.rootSha256().equals(roads.canonicalRootSha256()),
            "Exact local-road receipt is not canonical"
        );
        require(
            geometry.rootSha256().equals(geometry.canonicalRootSha256()),
            "Exact functional geometry is not canonical"
        );
        require(
            catalog.planningBasis().rootSha256()
                .equals(layout.planningBasisRootSha256()) &&
                catalog.rootSha256()
                    .equals(layout.catalogDemandReceiptRootSha256()) &&
                terrainIntent.coarseLayoutReceiptRootSha256()
                    .equals(layout.rootSha256()) &&
                terrainIntent.catalogDemandReceiptRootSha256()
                    .equals(catalog.rootSha256()) &&
                roads.coarseLayoutReceiptRootSha256()
                    .equals(layout.rootSha256()) &&
                roads.exactTerrainDerivationIntentRootSha256()
                    .equals(terrainIntent.rootSha256()) &&
                geometry.planningBasisRootSha256()
                    .equals(catalog.planningBasis().rootSha256()) &&
                geometry.exactTerrainDerivationIntentRootSha256()
                    .equals(terrainIntent.rootSha256()) &&
                geometry.exactRoadNetworkReceiptRootSha256()
                    .equals(roads.rootSha256()),
            "Accepted catalog/S2/S3/S6/S8 objects belong to different plans"
        );
        // The S6 router policy must be the terraced production policy of class SECONDARY, and
        // three digests must agree. The policy root must equal the planning-basis city policy
        // root, the road receipt's city-policy root must equal that same value, and the receipt's
        // router-policy root must equal the policy's binding root.
        RouterPolicy policy = roads.routerPolicy();
        require(
            policy.terracedProductionPolicy() &&
                policy.roadClass() == RouterPolicy.RoadClass.SECONDARY &&
                policy.policyRootSha256()
                    .equals(catalog.planningBasis().cityPolicy().rootSha256()) &&
                roads.terracedCityPolicyRootSha256()
                    .equals(catalog.planningBasis().cityPolicy().rootSha256()) &&
                roads.routerPolicyRootSha256()
                    .equals(policy.bindingRootSha256()),
            "Accepted S6 does not use the exact secondary terraced-road policy"
        );
    }

    /**
     * Validates the persisted evidence and returns the decoded plan's identity. Plan and binding
     * must both be marked as not runnable. The compact plan must decode to a plan whose world
     * binding, canonical root, schema and byte size agree with the stored metadata, and the V7
     * binding must point at that same V5 object. Plan identity and binding are then each matched
     * field by field against the pinned world, the catalog pin and the S6 and S8 roots.
     */
    private static TerracedCityExecutionPlanV5.ExecutionIdentity requirePersistedClosure(
        TerracedCatalogDemandReceipt catalog,
        ExactTerracedLocalRoadNetworkSolver.Receipt roads,
        ExactTerracedFunctionalGeometryClosure.Receipt geometry,
        AtomicTerracedCityExecutionPlanV5Storage.StoredPlan plan,
        AtomicTerracedRuntimeBindingV7Store.Binding binding
    ) {
        // Any plan or binding that is runtime-eligible, or that authorizes materialization, is
        // rejected; this deriver only reads plans marked as not runnable.
        require(
            !plan.runtimeEligible() && !plan.authorizesMaterialization() &&
                !binding.runtimeEligible() && !binding.authorizesMaterialization(),
            "Persistence evidence unexpectedly authorizes runtime work"
        );
        TerracedCityExecutionPlanV5CompactCodec.CompactPlan compact = plan.compactPlan();
        // Decoding the plan in full lets WorldBinding.from rebuild the world binding from the
        // plan's contents. That rebuilt binding is then compared with the one stored beside it,
        // rather than relying on the stored copy alone.
        TerracedCityExecutionPlanV5 decoded = compact.decodeFully();
        TerracedCityExecutionPlanV5.ExecutionIdentity identity = decoded.identity();
        AtomicTerracedCityExecutionPlanV5Storage.WorldBinding expectedBinding =
            AtomicTerracedCityExecutionPlanV5Storage.WorldBinding.from(decoded);
        // The stored artifact size must also equal the compact plan's encoded size, so an artifact
        // of a different length is rejected even when every digest matches.
        require(
            plan.binding().equals(expectedBinding) &&
                plan.binding().executionPlanRootSha256()
                    .equals(compact.canonicalRootSha256()) &&
                decoded.canonicalRootSha256()
                    .equals(compact.canonicalRootSha256()) &&
                compact.planSchema()
                    .equals("dtc-cities:terraced-city-execution-plan:v5") &&
                compact.encodedSizeBytes() == plan.artifactBytes(),
            "Stored V5 object differs from its canonical decoded plan"
        );
        // Ties the V7 binding to this exact V5 object by four values: world key, world-binding
        // root, execution-plan root and artifact byte count.
        require(
            binding.worldKey().equals(plan.binding().worldKey()) &&
                binding.v5WorldBindingRootSha256()
                    .equals(plan.binding().canonicalRootSha256()) &&
                binding.v5ExecutionPlanRootSha256()
                    .equals(compact.canonicalRootSha256()) &&
                binding.v5ArtifactBytes() == plan.artifactBytes(),
            "Persisted V7 binding differs from the exact V5 object"
        );

        TerracedWorldPinIdentity pin = catalog.planningBasis().worldPinIdentity();
        TerracedWorldPinIdentity.WorldCatalogPinBinding catalogPin = pin.worldCatalogPin();
        // The catalog generation is compared with the catalog pin's revision, the terrain root
        // with the S8 terrace terrain snapshot root, and the corridor root with the S6 receipt
        // root.
        require(
            identity.worldSeed() == pin.worldSeed() &&
                identity.dimensionId().equals(pin.dimensionId()) &&
                identity.minimumY() == pin.minimumY() &&
                identity.maximumYExclusive() == pin.maximumYExclusive() &&
                identity.cityId().equals(catalog.planningBasis().cityId()) &&
                identity.worldIdentityRootSha256().equals(pin.canonicalRootSha256()) &&
                identity.catalog().catalogId().equals(catalogPin.catalogId()) &&
                identity.catalog().generation() == catalogPin.revision() &&
                identity.catalog().rootSha256().equals(catalogPin.rootSha256()) &&
                identity.nativeAssets().contractId()
                    .equals(pin.nativeAssets().contractId()) &&
                identity.nativeAssets().rootSha256()
                    .equals(pin.nativeAssets().rootSha256()) &&
                identity.terrainRootSha256()
                    .equals(geometry.terraceTerrainSnapshotRootSha256()) &&
                identity.corridorRootSha256().equals(roads.rootSha256()) &&
                identity.engineeringRootSha256().equals(geometry.rootSha256()),
            "Persisted V5 plan differs from the accepted world/catalog/S6/S8 objects"
        );
        // The binding is also checked directly against the pin. This includes the terrain
        // classifier root, which the plan identity check above does not compare.
        require(
            binding.worldSeed() == pin.worldSeed() &&
                binding.dimensionId().equals(pin.dimensionId()) &&
                binding.minimumY() == pin.minimumY() &&
                binding.maximumYExclusive() == pin.maximumYExclusive() &&
                binding.cityId().equals(catalog.planningBasis().cityId()) &&
                binding.worldIdentityRootSha256().equals(pin.canonicalRootSha256()) &&
                binding.catalogId().equals(catalogPin.catalogId()) &&
                binding.catalogGeneration() == catalogPin.revision() &&
                binding.catalogRootSha256().equals(catalogPin.rootSha256()) &&
                binding.nativeAssetContractId()
                    .equals(pin.nativeAssets().contractId()) &&
                binding.nativeAssetRootSha256()
                    .equals(pin.nativeAssets().rootSha256()) &&
                binding.terrainClassifierRootSha256()
                    .equals(pin.terrainClassifierRootSha256()),
            "Persisted V7 binding differs from the accepted pinned world"
        );
        return identity;
    }

    /**
     * Filters S6 routed links by either endpoint, so the direction a link is stored in does not
     * matter. Zero matches and two or more matches are both rejected. The single match must also
     * carry the ID and root digest that S8 recorded for the exit.
     */
    private static ExactTerracedLocalRoadNetworkSolver.RoutedLink requireExitLink(
        ExactTerracedLocalRoadNetworkSolver.Receipt roads,
        ExactTerracedLocalRoadNetworkSolver.PublicCityExitNode node,
        ExactTerracedFunctionalGeometryClosure.PublicCityExitGeometry publicExit
    ) {
        var candidates = roads.routedLinks().stream()
            .filter(link ->
                link.fromNodeId().equals(node.id()) ||
                    link.toNodeId().equals(node.id())
            ).toList();
        require(
            candidates.size() == 1,
            "Accepted S6 public city exit does not have exactly one routed link"
        );
        ExactTerracedLocalRoadNetworkSolver.RoutedLink link = candidates.getFirst();
        require(
            link.id().equals(publicExit.routedLinkId()) &&
                link.rootSha256().equals(publicExit.routedLinkRootSha256()),
            "S8 public city-exit link differs from the actual S6 link"
        );
        return link;
    }

    /**
     * Cross-checks the exit as seen by the S3 intent, the S6 node, link and closure, and the S8
     * geometry; all must name the same city, parent roots and direction. It also fixes the road
     * profile: footpaths of 3 and 3 around a 6-wide vehicle lane, a 32-block transition, 5 blocks
     * of clearance, and 2 blocks each of foundation and deck thickness. Node and geometry must
     * copy each of these values from the intent.
     */
    private static void requireExitRoots(
        ExactTerrainDerivationIntent.PublicCityExitIntent intent,
        ExactTerracedLocalRoadNetworkSolver.PublicCityExitNode node,
        ExactTerracedLocalRoadNetworkSolver.RoutedLink link,
        ExactTerracedLocalRoadNetworkSolver.FiniteRetainingClosure closure,
        ExactTerracedFunctionalGeometryClosure.PublicCityExitGeometry publicExit
    ) {
        require(
            publicExit.rootSha256().equals(publicExit.canonicalRootSha256()) &&
                publicExit.cityId().equals(intent.cityId()) &&
                node.cityId().equals(intent.cityId()) &&
                node.publicCityExitIntentRootSha256()
                    .equals(intent.rootSha256()) &&
                publicExit.publicCityExitIntentRootSha256()
                    .equals(intent.rootSha256()) &&
                publicExit.publicCityExitNodeRootSha256()
                    .equals(node.rootSha256()) &&
                publicExit.routedLinkId().equals(link.id()) &&
                publicExit.routedLinkRootSha256().equals(link.rootSha256()) &&
                publicExit.finiteRetainingClosureRootSha256()
                    .equals(closure.rootSha256()) &&
                closure.publicCityExitLinkId().equals(link.id()) &&
                closure.firstExternalTakeoverPlaneBounds()
                    .equals(publicExit.firstExternalTakeoverPlaneBounds()) &&
                closure.externalTakeoverBoundaryCells()
                    .equals(publicExit.externalTakeoverBoundaryCells()) &&
                publicExit.outwardDirection() == intent.outwardDirection() &&
                publicExit.outwardDirection() == node.outwardDirection() &&
                intent.leftFootpathWidthBlocks() == 3 &&
                intent.vehicleWidthBlocks() == 6 &&
                intent.rightFootpathWidthBlocks() == 3 &&
                node.leftFootpathWidthBlocks() ==
                    intent.leftFootpathWidthBlocks() &&
                node.vehicleWidthBlocks() == intent.vehicleWidthBlocks() &&
                node.rightFootpathWidthBlocks() ==
                    intent.rightFootpathWidthBlocks() &&
                publicExit.leftFootpathWidthBlocks() ==
                    intent.leftFootpathWidthBlocks() &&
                publicExit.vehicleWidthBlocks() ==
                    intent.vehicleWidthBlocks() &&
                publicExit.rightFootpathWidthBlocks() ==
                    intent.rightFootpathWidthBlocks() &&
                intent.transitionBlocks() == 32 &&
                node.transitionBlocks() == intent.transitionBlocks() &&
                publicExit.transitionBlocks() == intent.transitionBlocks() &&
                intent.clearanceBlocks() == 5 &&
                node.clearanceBlocks() == intent.clearanceBlocks() &&
                publicExit.clearanceBlocks() == intent.clearanceBlocks() &&
                intent.foundationDepthBlocks() == 2 &&
                node.foundationDepthBlocks() == intent.foundationDepthBlocks() &&
                publicExit.foundationDepthBlocks() ==
                    intent.foundationDepthBlocks() &&
                intent.bridgeDeckThicknessBlocks() == 2 &&
                node.bridgeDeckThicknessBlocks() ==
                    intent.bridgeDeckThicknessBlocks() &&
                publicExit.bridgeDeckThicknessBlocks() ==
                    intent.bridgeDeckThicknessBlocks(),
            "S3/S6/S8 public city-exit roots or policy differ"
        );
    }

    /**
     * Builds an undirected adjacency map from the corridor network and runs a breadth-first search
     * from the central anchor. The anchor and the exit must both be required targets, every link
     * must join two listed nodes, and the exit must be among the reached IDs. Example: links
     * anchor-B and B-exit reach the exit, but with only anchor-B the search stops at B and
     * derivation fails.
     */
    private static void requireCentralReachability(
        ExactTerracedLocalRoadNetworkSolver.Receipt roads,
        String exitNodeId
    ) {
        TerraceCorridorNetwork.Network network = roads.network();
        require(
            network.requiredTargets().contains(CENTRAL_ANCHOR_ID) &&
                network.requiredTargets().contains(exitNodeId),
            "S6 network does not require both central anchor and public exit"
        );
        Map<String, Set<String>> adjacency = new HashMap<>();
        // Every node gets an empty neighbor set first. This keeps isolated nodes in the map and
        // lets link endpoints be checked against it.
        network.nodes().forEach(node -> adjacency.put(node.id(), new HashSet<>()));
        for (TerraceCorridorNetwork.Link link : network.links()) {
            require(
                adjacency.containsKey(link.from()) &&
                    adjacency.containsKey(link.to()),
                "S6 network link references an absent node"
            );
            // Each link is added in both directions, so a link stored as exit-to-anchor still
            // connects the two. Repeated links collapse into the same set entries.
            adjacency.get(link.from()).add(link.to());
            adjacency.get(link.to()).add(link.from());
        }
        Set<String> reached = new HashSet<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        require(
            adjacency.containsKey(CENTRAL_ANCHOR_ID),
            "S6 network has no central anchor node"
        );
        // reached.add doubles as the visited test: a node is queued only the first time it is
        // added, which keeps the search finite when the network has cycles.
        reached.add(CENTRAL_ANCHOR_ID);
        queue.add(CENTRAL_ANCHOR_ID);
        while (!queue.isEmpty()) {
            for (String neighbor : adjacency.getOrDefault(queue.removeFirst(), Set.of())) {
                if (reached.add(neighbor)) {
                    queue.addLast(neighbor);
                }
            }
        }
        require(
            reached.contains(exitNodeId),
            "S6 public city exit is not reachable from the central anchor"
        );
    }

    /**
     * Produces the ownership snapshot. The exact city mask comes from the layout, while the
     * planning work mask is the union of the layout work mask, the city mask and the exit intent's
     * planning chunks. Every S8 ownership cell must lie inside the world height and the planning
     * mask, and must appear only once. Cells are grouped into x/z columns, and each unbroken run
     * of y values becomes one 1x1 column volume.
     */
    private static CityRoadGatewayContractV1.OwnershipSnapshot ownership(
        TerracedCoarseLayoutSolver.Receipt layout,
        ExactTerrainDerivationIntent.PublicCityExitIntent exitIntent,
        ExactTerracedFunctionalGeometryClosure.PublicCityExitGeometry publicExit,
        CityRoadGatewayContractV1.WorldIdentity worldIdentity
    ) {
        TreeSet<CityRoadGatewayContractV1.ChunkPosition> exactCityMask =
            chunks(layout.cityMask());
        TreeSet<CityRoadGatewayContractV1.ChunkPosition> planningWorkMask =
            chunks(layout.workMask());
        // Overlap between the three sources is allowed here. Only a duplicate inside a single
        // source list is rejected, by chunks.
        planningWorkMask.addAll(exactCityMask);
        planningWorkMask.addAll(chunks(exitIntent.planningWorkMaskChunks()));

        TreeMap<Long, TreeSet<Integer>> columnY = new TreeMap<>();
        for (ExactTerracedFunctionalGeometryClosure.CellPosition cell :
            publicExit.citiesOwnershipCells()) {
            require(
                cell.y() >= worldIdentity.minimumY() &&
                    cell.y() < worldIdentity.maximumYExclusive(),
                "S8 public city-exit ownership escapes world height"
            );
            require(
                planningWorkMask.contains(new CityRoadGatewayContractV1.ChunkPosition(
                    cell.chunkX(),
                    cell.chunkZ()
                )),
                "S8 public city-exit ownership escapes the planning work mask"
            );
            // Packs x into the high 32 bits and z into the low 32 bits; masking z stops a negative
            // z from sign-extending over x. Example: x = 1 and z = -1 give 0x00000001_FFFFFFFF,
            // which unpacks below back to 1 and -1.
            long key = (((long) cell.x()) << 32) | (((long) cell.z()) & 0xffff_ffffL);
            // TreeSet.add returns false when the column already holds this y, which is how a
            // repeated (x, y, z) cell is detected.
            require(
                columnY.computeIfAbsent(key, unused -> new TreeSet<>()).add(cell.y()),
                "S8 public city-exit ownership repeats a cell"
            );
        }
        // An exit that lists no ownership cells is rejected rather than producing a snapshot with
        // no owned volumes.
        require(
            !columnY.isEmpty(),
            "S8 public city-exit ownership is empty"
        );
        ArrayList<CityRoadGatewayContractV1.OwnedVolume> exactVolumes = new ArrayList<>();
        long representedCells = 0L;
        // Each column's y values come out in ascending order, so a gap between previousY and y
        // closes the current run. Example: y values 64, 65, 66 and 70 give volumes [64, 67) and
        // [70, 71), which count 3 + 1 = 4 cells.
        for (Map.Entry<Long, TreeSet<Integer>> column : columnY.entrySet()) {
            // The arithmetic shift restores the signed x from the high half. The int cast on the
            // next line keeps the low half as the signed z.
            int x = (int) (column.getKey() >> 32);
            int z = (int) column.getKey().longValue();
            Integer runStart = null;
            int previousY = 0;
            for (int y : column.getValue()) {
                if (runStart == null) {
                    runStart = y;
                } else if (y != previousY + 1) {
                    representedCells = addOwnedVolume(
                        exactVolumes,
                        publicExit.rootSha256(),
                        x,
                        z,
                        runStart,
                        previousY,
                        representedCells
                    );
                    runStart = y;
                }
                previousY = y;
            }
            // Closes the column's last run. runStart cannot be null here, because every column was
            // created by adding at least one y.
            representedCells = addOwnedVolume(
                exactVolumes,
                publicExit.rootSha256(),
                x,
                z,
                Objects.requireNonNull(runStart),
                previousY,
                representedCells
            );
        }
        // The volumes must cover exactly as many blocks as S8 listed. Together with the duplicate
        // check above, this means each listed cell is covered once and nothing extra is covered.
        require(
            representedCells == publicExit.citiesOwnershipCells().size(),
            "Gateway ownership projection enlarged or lost S8 cells"
        );
        CityRoadGatewayContractV1.OwnershipSnapshot ownership =
            new CityRoadGatewayContractV1.OwnershipSnapshot(
                new ArrayList<>(exactCityMask),
                new ArrayList<>(planningWorkMask),
                exactVolumes
            );
        // Each takeover boundary cell must sit in a planning chunk, yet must not be
        // write-forbidden by the new snapshot. This keeps the takeover plane outside the
        // Cities-owned volumes.
        for (var boundaryCell : publicExit.externalTakeoverBoundaryCells()) {
            CityRoadGatewayContractV1.BlockPosition position =
                new CityRoadGatewayContractV1.BlockPosition(
                    boundaryCell.x(),
                    boundaryCell.y(),
                    boundaryCell.z()
                );
            require(
                planningWorkMask.contains(
                    CityRoadGatewayContractV1.ChunkPosition.containing(position)
                ) && !ownership.externalWriteForbidden(position),
                "Read-only takeover plane is absent from planning or became Cities-owned"
            );
        }
        return ownership;
    }

    /**
     * Appends one 1x1 column box covering firstY through lastY inclusive, stored with exclusive
     * upper bounds, and returns the running cell count plus the run height. Example: x = 10, z =
     * -4 and y from 64 to 66 give the box [10,11) x [64,67) x [-4,-3), an ID ending in
     * /ownership/10_-4_64_67, and adds 3 to the count. Exact arithmetic throws ArithmeticException
     * on int or long overflow instead of wrapping.
     */
    private static long addOwnedVolume(
        List<CityRoadGatewayContractV1.OwnedVolume> volumes,
        String publicGeometrySha256,
        int x,
        int z,
        int firstY,
        int lastY,
        long representedCells
    ) {
        int endExclusive = Math.addExact(lastY, 1);
        String id = ID_PREFIX + publicGeometrySha256 +
            "/ownership/" + x + "_" + z + "_" + firstY + "_" + endExclusive;
        volumes.add(new CityRoadGatewayContractV1.OwnedVolume(
            id,
            CityRoadGatewayContractV1.OwnedPurpose.GATEWAY_TRANSITION,
            new CityRoadGatewayContractV1.BlockBox(
                x,
                firstY,
                z,
                Math.addExact(x, 1),
                endExclusive,
                Math.addExact(z, 1)
            )
        ));
        return Math.addExact(
            representedCells,
            Math.subtractExact(endExclusive, firstY)
        );
    }

    /**
     * Converts planning chunk cells into a sorted set of contract chunk positions. A chunk listed
     * twice in one source throws an exception instead of being merged.
     */
    private static TreeSet<CityRoadGatewayContractV1.ChunkPosition> chunks(
        List<TerracedCityRequirementSet.ChunkCell> source
    ) {
        TreeSet<CityRoadGatewayContractV1.ChunkPosition> result = new TreeSet<>();
        for (TerracedCityRequirementSet.ChunkCell chunk : source) {
            require(
                result.add(new CityRoadGatewayContractV1.ChunkPosition(
                    chunk.x(),
                    chunk.z()
                )),
                "Planning mask contains a duplicate chunk"
            );
        }
        return result;
    }

    /**
     * Builds one cross-section from a list of S8 surface profiles. The list must hold one profile
     * per block of totalWidthBlocks; it is copied and sorted laterally for the direction, and each
     * cell's index is its position after sorting. Each cell also records the lane its x/z position
     * falls in, and the profile's topHalfY.
     */
    private static CityRoadGatewayContractV1.RoadCrossSection section(
        String id,
        CityRoadGatewayContractV1.Direction direction,
        ExactTerracedFunctionalGeometryClosure.PublicCityExitGeometry publicExit,
        List<ExactTerracedFunctionalGeometryClosure.CorridorSurfaceProfile> source,
        String geometrySha256
    ) {
        require(
            source.size() == publicExit.totalWidthBlocks(),
            "S8 public city-exit plane is not full-width"
        );
        // Sorting a copy leaves the receipt's list untouched and makes the cell order independent
        // of the order in which S8 stored the profiles.
        List<ExactTerracedFunctionalGeometryClosure.CorridorSurfaceProfile> ordered =
            new ArrayList<>(source);
        ordered.sort(profileOrder(direction));
        List<CityRoadGatewayContractV1.CrossSectionCell> cells =
            new ArrayList<>(ordered.size());
        for (int index = 0; index < ordered.size(); index++) {
            ExactTerracedFunctionalGeometryClosure.CorridorSurfaceProfile profile =
                ordered.get(index);
            cells.add(new CityRoadGatewayContractV1.CrossSectionCell(
                index,
                surfaceUse(publicExit, profile.position()),
                new CityRoadGatewayContractV1.SurfacePoint(
                    position(profile.position()),
                    profile.topHalfY()
                )
            ));
        }
        return new CityRoadGatewayContractV1.RoadCrossSection(
            id,
            direction,
            CityRoadGatewayContractV1.RoadClass.SECONDARY,
            publicExit.vehicleWidthBlocks(),
            publicExit.leftFootpathWidthBlocks(),
            publicExit.rightFootpathWidthBlocks(),
            cells,
            geometrySha256
        );
    }

    /**
     * Builds the first external row by replaying segmentExit one block outward. The boundary cells
     * and the reference row must both match totalWidthBlocks. After sorting, the cell at each
     * index must equal the reference cell's position plus the direction step, at the same y.
     * Example: with a step of (1, 0), a reference at (100, 64, 20) must pair with a boundary cell
     * at (101, 64, 20).
     */
    private static CityRoadGatewayContractV1.RoadCrossSection takeoverSection(
        String id,
        CityRoadGatewayContractV1.Direction direction,
        ExactTerracedFunctionalGeometryClosure.PublicCityExitGeometry publicExit,
        CityRoadGatewayContractV1.RoadCrossSection referenceAxis,
        String geometrySha256
    ) {
        List<ExactTerracedLocalRoadNetworkSolver.PublicCityExitTakeoverBoundaryCell> cells =
            new ArrayList<>(publicExit.externalTakeoverBoundaryCells());
        // takeoverOrder uses the same keys as lateralOrder, so the boundary cell at index i is
        // compared with the reference cell in the same lane. If the two orders differed, the
        // offset check below would compare cells from different lanes.
        cells.sort(takeoverOrder(direction));
        require(
            cells.size() == publicExit.totalWidthBlocks() &&
                referenceAxis.cells().size() == cells.size(),
            "S8 public city-exit takeover is not full-width"
        );
        List<CityRoadGatewayContractV1.CrossSectionCell> ordered =
            new ArrayList<>(cells.size());
        for (int index = 0; index < cells.size(); index++) {
            var boundaryCell = cells.get(index);
            var reference = referenceAxis.cells().get(index);
            CityRoadGatewayContractV1.BlockPosition referencePosition =
                reference.surface().body();
            require(
                boundaryCell.x() == referencePosition.x() + direction.stepX() &&
                    boundaryCell.z() == referencePosition.z() + direction.stepZ() &&
                    boundaryCell.y() == referencePosition.y(),
                "S8 takeover does not replay the adjacent Cities-owned surface"
            );
            ExactTerracedFunctionalGeometryClosure.CellPosition position =
                new ExactTerracedFunctionalGeometryClosure.CellPosition(
                    boundaryCell.x(),
                    boundaryCell.y(),
                    boundaryCell.z()
                );
            // The takeover cell keeps the lane use and surface height of the
            // adjacent Cities-owned cell, one step further outward.
            ordered.add(new CityRoadGatewayContractV1.CrossSectionCell(
                index,
                reference.use(),
                new CityRoadGatewayContractV1.SurfacePoint(
                    position(position),
                    reference.surface().topHalfY()
                )
            ));
        }
        return new CityRoadGatewayContractV1.RoadCrossSection(
            id,
            direction,
            CityRoadGatewayContractV1.RoadClass.SECONDARY,
            publicExit.vehicleWidthBlocks(),
            publicExit.leftFootpathWidthBlocks(),
            publicExit.rightFootpathWidthBlocks(),
            ordered,
            geometrySha256
        );
    }

    /**
     * Orders cells across the road for a given direction. EAST sorts by rising z, WEST by falling
     * z, SOUTH by falling x, and any other direction by rising x. Ties fall back to the other
     * horizontal axis in rising order, then to y.
     */
    static Comparator<ExactTerracedFunctionalGeometryClosure.CellPosition> lateralOrder(
        CityRoadGatewayContractV1.Direction direction
    ) {
        Objects.requireNonNull(direction, "gateway direction");
        if (direction == CityRoadGatewayContractV1.Direction.EAST) {
            return Comparator
                .comparingInt(
                    ExactTerracedFunctionalGeometryClosure.CellPosition::z
                )
                .thenComparingInt(
                    ExactTerracedFunctionalGeometryClosure.CellPosition::x
                )
                .thenComparingInt(
                    ExactTerracedFunctionalGeometryClosure.CellPosition::y
                );
        }
        if (direction == CityRoadGatewayContractV1.Direction.WEST) {
            return Comparator
                .comparingInt(
                    ExactTerracedFunctionalGeometryClosure.CellPosition::z
                )
                .reversed()
                .thenComparingInt(
                    ExactTerracedFunctionalGeometryClosure.CellPosition::x
                )
                .thenComparingInt(
                    ExactTerracedFunctionalGeometryClosure.CellPosition::y
                );
        }
        if (direction == CityRoadGatewayContractV1.Direction.SOUTH) {
            return Comparator
                .comparingInt(
                    ExactTerracedFunctionalGeometryClosure.CellPosition::x
                )
                .reversed()
                .thenComparingInt(
                    ExactTerracedFunctionalGeometryClosure.CellPosition::z
                )
                .thenComparingInt(
                    ExactTerracedFunctionalGeometryClosure.CellPosition::y
                );
        }
        return Comparator
            .comparingInt(
                ExactTerracedFunctionalGeometryClosure.CellPosition::x
            )
            .thenComparingInt(
                ExactTerracedFunctionalGeometryClosure.CellPosition::z
            )
            .thenComparingInt(
                ExactTerracedFunctionalGeometryClosure.CellPosition::y
            );
    }

    private static Comparator<
        ExactTerracedFunctionalGeometryClosure.CorridorSurfaceProfile
        > profileOrder(
            CityRoadGatewayContractV1.Direction direction
        ) {
        // Applies lateralOrder to the profiles' positions, so profile rows sort exactly like the
        // takeover boundary cells, which use the matching takeoverOrder.
        return (left, right) -> lateralOrder(direction).compare(
            left.position(),
            right.position()
        );
    }

    /**
     * Uses the same keys as lateralOrder, written for takeover boundary cells because they are a
     * different type. The two must stay in step so that index i in segmentExit and in
     * firstExternal refers to the same lane position.
     */
    private static Comparator<
        ExactTerracedLocalRoadNetworkSolver.PublicCityExitTakeoverBoundaryCell
        > takeoverOrder(
            CityRoadGatewayContractV1.Direction direction
        ) {
        Objects.requireNonNull(direction, "gateway direction");
        if (direction == CityRoadGatewayContractV1.Direction.EAST) {
            return Comparator
                .comparingInt(
                    ExactTerracedLocalRoadNetworkSolver
                        .PublicCityExitTakeoverBoundaryCell::z
                )
                .thenComparingInt(
                    ExactTerracedLocalRoadNetworkSolver
                        .PublicCityExitTakeoverBoundaryCell::x
                )
                .thenComparingInt(
                    ExactTerracedLocalRoadNetworkSolver
                        .PublicCityExitTakeoverBoundaryCell::y
                );
        }
        if (direction == CityRoadGatewayContractV1.Direction.WEST) {
            return Comparator
                .comparingInt(
                    ExactTerracedLocalRoadNetworkSolver
                        .PublicCityExitTakeoverBoundaryCell::z
                )
                .reversed()
                .thenComparingInt(
                    ExactTerracedLocalRoadNetworkSolver
                        .PublicCityExitTakeoverBoundaryCell::x
                )
                .thenComparingInt(
                    ExactTerracedLocalRoadNetworkSolver
                        .PublicCityExitTakeoverBoundaryCell::y
                );
        }
        if (direction == CityRoadGatewayContractV1.Direction.SOUTH) {
            return Comparator
                .comparingInt(
                    ExactTerracedLocalRoadNetworkSolver
                        .PublicCityExitTakeoverBoundaryCell::x
                )
                .reversed()
                .thenComparingInt(
                    ExactTerracedLocalRoadNetworkSolver
                        .PublicCityExitTakeoverBoundaryCell::z
                )
                .thenComparingInt(
                    ExactTerracedLocalRoadNetworkSolver
                        .PublicCityExitTakeoverBoundaryCell::y
                );
        }
        return Comparator
            .comparingInt(
                ExactTerracedLocalRoadNetworkSolver
                    .PublicCityExitTakeoverBoundaryCell::x
            )
            .thenComparingInt(
                ExactTerracedLocalRoadNetworkSolver
                    .PublicCityExitTakeoverBoundaryCell::z
            )
            .thenComparingInt(
                ExactTerracedLocalRoadNetworkSolver
                    .PublicCityExitTakeoverBoundaryCell::y
            );
    }

    /**
     * Classifies a surface cell by its x and z against the three lane bounds, ignoring y. Exactly
     * one bounds box must contain the cell; a count of zero or of two or more throws.
     */
    private static CityRoadGatewayContractV1.SurfaceUse surfaceUse(
        ExactTerracedFunctionalGeometryClosure.PublicCityExitGeometry publicExit,
        ExactTerracedFunctionalGeometryClosure.CellPosition position
    ) {
        boolean left = contains(publicExit.leftFootpathBounds(), position.x(), position.z());
        boolean vehicle = contains(publicExit.vehicleBounds(), position.x(), position.z());
        int hits = (left ? 1 : 0) + (vehicle ? 1 : 0) +
            (contains(
                publicExit.rightFootpathBounds(),
                position.x(),
                position.z()
            ) ? 1 : 0);
        require(
            hits == 1,
            "S8 public city-exit surface is outside its 3+6+3 lane partition"
        );
        return left ? CityRoadGatewayContractV1.SurfaceUse.LEFT_FOOTPATH
            : vehicle ? CityRoadGatewayContractV1.SurfaceUse.VEHICLE
                : CityRoadGatewayContractV1.SurfaceUse.RIGHT_FOOTPATH;
    }

    /**
     * Example: takeover cells at y 70 and 71, with foundation depth 2 and clearance 5, give minY
     * 68 and maxExclusiveY 71 + 5 + 1 = 77. The box must stay within the world's minimum Y and
     * exclusive maximum Y.
     */
    private static CityRoadGatewayContractV1.BlockBox externalEnvelope(
        ExactTerracedFunctionalGeometryClosure.PublicCityExitGeometry publicExit,
        CityRoadGatewayContractV1.WorldIdentity worldIdentity
    ) {
        var bounds = publicExit.firstExternalTakeoverPlaneBounds();
        // orElseThrow would throw NoSuchElementException on an empty list. In deriveAccepted,
        // takeoverSection runs earlier and requires the boundary cell count to equal
        // totalWidthBlocks.
        int surfaceMinY = publicExit.externalTakeoverBoundaryCells().stream()
            .mapToInt(
                ExactTerracedLocalRoadNetworkSolver
                    .PublicCityExitTakeoverBoundaryCell::y
            ).min().orElseThrow();
        int surfaceMaxY = publicExit.externalTakeoverBoundaryCells().stream()
            .mapToInt(
                ExactTerracedLocalRoadNetworkSolver
                    .PublicCityExitTakeoverBoundaryCell::y
            ).max().orElseThrow();
        int minY = Math.subtractExact(
            surfaceMinY,
            publicExit.foundationDepthBlocks()
        );
        // With the added 1, the highest Y included in the box is surfaceMaxY plus clearanceBlocks.
        int maxExclusiveY = Math.addExact(
            surfaceMaxY,
            Math.addExact(publicExit.clearanceBlocks(), 1)
        );
        require(
            minY >= worldIdentity.minimumY() &&
                maxExclusiveY <= worldIdentity.maximumYExclusive(),
            "S8 public city-exit takeover envelope escapes world height"
        );
        return new CityRoadGatewayContractV1.BlockBox(
            bounds.minX(),
            minY,
            bounds.minZ(),
            bounds.maxXExclusive(),
            maxExclusiveY,
            bounds.maxZExclusive()
        );
    }

    /**
     * Half-open test on x and z: each minimum is included and each maximum is excluded.
     */
    private static boolean contains(
        CoarseSurfaceSurveyor.Bounds bounds,
        int x, int z
    ) {
        return x >= bounds.minX() && x < bounds.maxXExclusive() &&
            z >= bounds.minZ() && z < bounds.maxZExclusive();
    }

    private static CityRoadGatewayContractV1.BlockPosition position(
        ExactTerracedFunctionalGeometryClosure.CellPosition position
    ) {
        return new CityRoadGatewayContractV1.BlockPosition(
            position.x(), position.y(), position.z()
        );
    }

    /**
     * Maps between the two direction enums by constant name. A constant with no same-named
     * counterpart makes valueOf throw IllegalArgumentException, and a null direction throws
     * NullPointerException.
     */
    private static CityRoadGatewayContractV1.Direction direction(
        CityBuildingMetadataAdapter.Direction direction
    ) {
        return CityRoadGatewayContractV1.Direction.valueOf(
            Objects.requireNonNull(direction, "S8 exit direction").name()
        );
    }

    /**
     * Shared guard for the consistency checks in this class. It throws IllegalArgumentException
     * with the given message, which names the stage that did not match.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
