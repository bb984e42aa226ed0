/*
 * Turns a Cities road-gateway contract into an ImportedCityGatewayBatch of road endpoints. The
 * contract comes either from raw canonical bytes or from a store lookup by world, city and
 * contract root. Both entry points feed importContract, which checks schema, content root, world,
 * city and ownership in order. It returns a rejected result for the first failure instead of
 * throwing. Accepted gateways are converted by endpoint and surfaceCell and sorted into canonical
 * node order. A VerifiedGatewayPublication is attached only when the contract came from the store
 * and its root differs from the fixture root, so the byte path never yields one.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.cities.city.gateway.AtomicCityRoadGatewayContractV1Store;
import com.ixnovik.cities.city.gateway.CityRoadGatewayCodecV1;
import com.ixnovik.cities.city.gateway.CityRoadGatewayConsumerView;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RoadPosition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class CityGatewayImporter {
    /**
     * Contract root for which importContract never sets publication evidence, even when the
     * contract was opened from the store.
     */
    public static final String NON_PRODUCTIVE_FIXTURE_ROOT =
            "a993e2faae3a31e84363189b1c0d035782f8a886cf16e2632e142398b17e4100";

    private CityGatewayImporter() {
    }

    /** Test/inspection decoder for exact canonical bytes. It is not productive publication. */
    public static GatewayImportResult importCanonical(
            byte[] canonicalBytes,
            ExpectedCityGatewayBinding expected
    ) {
        Objects.requireNonNull(canonicalBytes, "canonicalBytes");
        Objects.requireNonNull(expected, "expected");
        final CityRoadGatewayContractV1 contract;
        try {
            // The decoder gets a copy, so the caller's array is not passed on. Only
            // IllegalArgumentException is mapped to NON_CANONICAL_CONTRACT; any other exception
            // propagates to the caller.
            contract = CityRoadGatewayCodecV1.decode(canonicalBytes.clone());
        } catch (IllegalArgumentException exception) {
            return GatewayImportResult.rejected(
                    GatewayImportFailure.NON_CANONICAL_CONTRACT,
                    "Cities gateway bytes are not strict canonical v1"
            );
        }
        // TEST_FIXTURE together with publicationRequested false makes publicationEvidence false in
        // importContract, so an accepted result from this path carries only the batch.
        return importContract(
                contract,
                expected,
                GatewayPublicationAuthority.TEST_FIXTURE,
                false
        );
    }

    /** The given authority is ignored; this overload cannot mint a productive batch. */
    public static GatewayImportResult importCanonical(
            byte[] canonicalBytes,
            ExpectedCityGatewayBinding expected,
            GatewayPublicationAuthority authority
    ) {
        // The authority is checked for null but never forwarded. Passing
        // VERIFIED_ATOMIC_PUBLICATION here still ends in the two-argument form with TEST_FIXTURE.
        Objects.requireNonNull(authority, "authority");
        return importCanonical(canonicalBytes, expected);
    }

    /** Loads one exact publication; the fixture root never yields publication evidence. */
    public static GatewayImportResult importPublished(
            AtomicCityRoadGatewayContractV1Store store,
            ExpectedCityGatewayBinding expected
    ) {
        Objects.requireNonNull(store, "store");
        Objects.requireNonNull(expected, "expected");
        final CityRoadGatewayContractV1.WorldIdentity requestedWorld;
        try {
            // The store is keyed by a WorldIdentity, so the expected values are rebuilt into one.
            // If its constructor rejects them, the read is reported as a world mismatch before the
            // store is touched.
            requestedWorld = new CityRoadGatewayContractV1.WorldIdentity(
                    expected.worldSeed(),
                    expected.dimensionId(),
                    expected.minimumY(),
                    expected.maximumYExclusive(),
                    expected.worldIdentityRootSha256());
        } catch (IllegalArgumentException exception) {
            return GatewayImportResult.rejected(
                    GatewayImportFailure.WORLD_BINDING_MISMATCH,
                    "Expected Cities world identity is invalid");
        }
        final CityRoadGatewayContractV1 contract;
        try {
            // Any runtime failure in the store is reported as EXACT_PUBLICATION_NOT_FOUND, just
            // like an empty Optional; the two cases differ only in the detail text.
            contract = store.open(
                    requestedWorld,
                    expected.cityId(),
                    expected.contractRootSha256())
                    .orElse(null);
        } catch (RuntimeException exception) {
            return GatewayImportResult.rejected(
                    GatewayImportFailure.EXACT_PUBLICATION_NOT_FOUND,
                    "Exact Cities gateway publication could not be opened");
        }
        if (contract == null) {
            return GatewayImportResult.rejected(
                    GatewayImportFailure.EXACT_PUBLICATION_NOT_FOUND,
                    "Exact Cities gateway publication was not found");
        }
        // The opened contract is still fully checked against the expected binding; matching the
        // store key does not by itself make it accepted.
        return importContract(
                contract,
                expected,
                GatewayPublicationAuthority.VERIFIED_ATOMIC_PUBLICATION,
                true
        );
    }

    /**
     * Checks run in a fixed order, and the first failing one decides the failure code. For
     * example, a contract with both a wrong schema and a wrong city is reported as
     * SCHEMA_MISMATCH.
     */
    private static GatewayImportResult importContract(
            CityRoadGatewayContractV1 contract,
            ExpectedCityGatewayBinding expected,
            GatewayPublicationAuthority authority,
            boolean publicationRequested
    ) {
        if (!"dtc-cities:city-road-gateway:v1".equals(contract.schema())
                || contract.schemaVersion() != 1) {
            return GatewayImportResult.rejected(
                    GatewayImportFailure.SCHEMA_MISMATCH,
                    "Unsupported Cities gateway schema"
            );
        }
        // The decoded content root must equal the address the caller asked for, so bytes of a
        // different contract are refused even when they decode cleanly.
        if (!expected.contractRootSha256().equals(contract.canonicalRootSha256())) {
            return GatewayImportResult.rejected(
                    GatewayImportFailure.CONTRACT_ROOT_MISMATCH,
                    "Cities gateway content root differs from the requested address"
            );
        }

        CityRoadGatewayContractV1.WorldIdentity world = contract.world();
        // All five world fields must match, including the height interval and the world identity
        // root, so a contract for the same seed but another dimension or height range is refused.
        if (world.worldSeed() != expected.worldSeed()
                || !world.dimensionId().equals(expected.dimensionId())
                || world.minimumY() != expected.minimumY()
                || world.maximumYExclusive() != expected.maximumYExclusive()
                || !world.worldIdentityRootSha256()
                        .equals(expected.worldIdentityRootSha256())) {
            return GatewayImportResult.rejected(
                    GatewayImportFailure.WORLD_BINDING_MISMATCH,
                    "Cities gateway belongs to another world or dimension snapshot"
            );
        }
        if (!contract.cityPlan().cityId().equals(expected.cityId())) {
            return GatewayImportResult.rejected(
                    GatewayImportFailure.CITY_BINDING_MISMATCH,
                    "Cities gateway belongs to another city plan"
            );
        }
        // An empty gateway list is refused before the ownership snapshot is built.
        if (contract.gateways().isEmpty()) {
            return GatewayImportResult.rejected(
                    GatewayImportFailure.NO_GATEWAYS,
                    "City contract has no public road gateway"
            );
        }
        final CityRoadGatewayConsumerView ownership;
        try {
            // The ownership view is built once from the whole contract and reused for every
            // gateway check below and for the guard in the batch. Indexing failures surface as
            // IllegalArgumentException and become OWNERSHIP_CONTRADICTION.
            ownership = CityRoadGatewayConsumerView.snapshotOf(contract);
        } catch (IllegalArgumentException exception) {
            return GatewayImportResult.rejected(
                    GatewayImportFailure.OWNERSHIP_CONTRADICTION,
                    "Cities ownership snapshot cannot be indexed within its public budget");
        }

        List<CityGatewayEndpoint> endpoints =
                new ArrayList<>(contract.gateways().size());
        // Every gateway must pass all checks; one bad gateway rejects the whole contract, and no
        // partial batch is returned.
        for (CityRoadGatewayContractV1.RoadGateway gateway : contract.gateways()) {
            if (!gateway.cityId().equals(expected.cityId())) {
                return GatewayImportResult.rejected(
                        GatewayImportFailure.CITY_BINDING_MISMATCH,
                        "Gateway belongs to another city"
                );
            }
            // The takeover must name exactly b7_roads as the next owner.
            if (!"b7_roads".equals(gateway.takeover().nextOwnerId())) {
                return GatewayImportResult.rejected(
                        GatewayImportFailure.OWNER_MISMATCH,
                        "Gateway does not hand over to b7_roads"
                );
            }
            CityRoadGatewayContractV1.RoadCrossSection firstExternal =
                    gateway.takeover().firstExternalPlane();
            // The handover is checked from both sides. The interface envelope and every
            // first-external cell must be writable outside Cities ownership, while every cell of
            // the last Cities-owned plane must be forbidden, so the ownership boundary falls
            // between those two planes.
            if (ownership.externalWriteForbidden(
                    gateway.takeover().firstExternalInterfaceEnvelope())) {
                return GatewayImportResult.rejected(
                        GatewayImportFailure.OWNERSHIP_CONTRADICTION,
                        "First external interface intersects Cities ownership"
                );
            }
            for (CityRoadGatewayContractV1.CrossSectionCell cell :
                    firstExternal.cells()) {
                if (ownership.externalWriteForbidden(
                        cell.surface().body())) {
                    return GatewayImportResult.rejected(
                            GatewayImportFailure.OWNERSHIP_CONTRADICTION,
                            "First external cross-section remains Cities-owned"
                    );
                }
            }
            for (CityRoadGatewayContractV1.CrossSectionCell cell :
                    gateway.takeover().lastCitiesOwnedPlane().cells()) {
                if (!ownership.externalWriteForbidden(
                        cell.surface().body())) {
                    return GatewayImportResult.rejected(
                            GatewayImportFailure.OWNERSHIP_CONTRADICTION,
                            "Last Cities cross-section is not protected by published ownership"
                    );
                }
            }
            endpoints.add(endpoint(contract, gateway, firstExternal));
        }
        // Sorting by RoadNode.CANONICAL_ORDER makes the endpoint order independent of the order
        // gateways appear in the contract.
        endpoints.sort(Comparator.comparing(CityGatewayEndpoint::node,
                RoadNode.CANONICAL_ORDER));
        // Evidence needs all three conditions: store origin, verified authority and a root other
        // than NON_PRODUCTIVE_FIXTURE_ROOT. For example, a store contract whose root equals the
        // fixture root is still accepted, but without evidence.
        boolean publicationEvidence = publicationRequested
                && authority ==
                        GatewayPublicationAuthority.VERIFIED_ATOMIC_PUBLICATION
                && !NON_PRODUCTIVE_FIXTURE_ROOT.equals(
                        contract.canonicalRootSha256());
        ImportedCityGatewayBatch batch = new ImportedCityGatewayBatch(
                contract.canonicalRootSha256(),
                endpoints,
                new GatewayOwnershipGuard(
                        world.dimensionId(),
                        ownership
                ),
                authority,
                publicationEvidence
        );
        // Without evidence the batch is returned alone. Otherwise the publication record reuses
        // the batch's own guard and sorted endpoints, so both describe the same data.
        if (!publicationEvidence) {
            return GatewayImportResult.accepted(batch);
        }
        return GatewayImportResult.accepted(
                batch,
                new VerifiedGatewayPublication(
                        world.worldSeed(),
                        world.worldIdentityRootSha256(),
                        world.dimensionId(),
                        contract.cityPlan().cityId(),
                        contract.canonicalRootSha256(),
                        batch.ownershipGuard(),
                        batch.endpoints()
                )
        );
    }

    /**
     * The graph node sits at the external plane's reference surface body and is identified by
     * gateway ID, contract root and road class; widths, slope and clearance are copied from the
     * plane and gateway.
     */
    private static CityGatewayEndpoint endpoint(
            CityRoadGatewayContractV1 contract,
            CityRoadGatewayContractV1.RoadGateway gateway,
            CityRoadGatewayContractV1.RoadCrossSection external
    ) {
        RoadClass roadClass = switch (gateway.roadClass()) {
            case MAIN -> RoadClass.MAIN;
            case SECONDARY -> RoadClass.SECONDARY;
        };
        // Direction is mapped by constant name, so both enums must share names. valueOf throws
        // IllegalArgumentException on an unmatched name, and importContract does not catch it at
        // this point.
        GatewayDirection direction = GatewayDirection.valueOf(
                gateway.outwardDirection().name());
        // Cells keep the plane's order and are placed in the contract's world dimension.
        List<GatewaySurfaceCell> cells = external.cells().stream()
                .map(cell -> surfaceCell(contract.world().dimensionId(), cell))
                .toList();
        CityRoadGatewayContractV1.BlockPosition reference =
                external.referenceSurface().body();
        RoadNode node = RoadNode.create(
                new RoadPosition(
                        contract.world().dimensionId(),
                        reference.x(),
                        reference.y(),
                        reference.z()
                ),
                gateway.gatewayId(),
                contract.canonicalRootSha256(),
                roadClass
        );
        // The envelope bounds are copied field by field, keeping the exclusive maxima exclusive.
        CityRoadGatewayContractV1.BlockBox interfaceEnvelope =
                gateway.takeover().firstExternalInterfaceEnvelope();
        return new CityGatewayEndpoint(
                node,
                gateway.gatewayId(),
                gateway.cityId(),
                contract.canonicalRootSha256(),
                direction,
                roadClass,
                gateway.vehicleCapable(),
                gateway.footpathCapable(),
                external.roadWidthBlocks(),
                external.leftFootpathWidthBlocks(),
                external.rightFootpathWidthBlocks(),
                gateway.localSlope().riseHalfBlocks(),
                gateway.localSlope().runBlocks(),
                gateway.clearance().verticalClearanceBlocks(),
                gateway.clearance().supportDepthBlocks(),
                gateway.clearance().bridgeDeckThicknessBlocks(),
                cells,
                new GatewayEnvelope(
                        interfaceEnvelope.minimumX(),
                        interfaceEnvelope.minimumY(),
                        interfaceEnvelope.minimumZ(),
                        interfaceEnvelope.maximumXExclusive(),
                        interfaceEnvelope.maximumYExclusive(),
                        interfaceEnvelope.maximumZExclusive()
                ),
                gateway.canonicalRootSha256()
        );
    }

    /**
     * Keeps the cell's lateral index and top half-height, maps its use by enum name, and turns the
     * body coordinates into a RoadPosition in the given dimension.
     */
    private static GatewaySurfaceCell surfaceCell(
            String dimensionId,
            CityRoadGatewayContractV1.CrossSectionCell cell
    ) {
        CityRoadGatewayContractV1.BlockPosition body = cell.surface().body();
        return new GatewaySurfaceCell(
                cell.lateralIndex(),
                GatewaySurfaceUse.valueOf(cell.use().name()),
                new RoadPosition(dimensionId, body.x(), body.y(), body.z()),
                cell.surface().topHalfY()
        );
    }
}
