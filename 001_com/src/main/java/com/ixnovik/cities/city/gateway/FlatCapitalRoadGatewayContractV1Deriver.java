/*
 * Derives a road-gateway contract for one flat capital's persisted outward exit, or returns empty
 * with a logged reason when that exit cannot be certified. worldIdentity hashes the world,
 * catalog, layout, surface and policy roots into the world scope that derive later checks its
 * input against. derive validates every binding and rebuilds the exact city-street and
 * gateway-tile block writes. It places cross-sections at depths -1, 0, 15 and 16 through the
 * 16-block gateway chunk and passes them to diagnoseLocalExit, which checks support columns, then
 * scans the first external plane for structures, biome, water and grade. Binding mismatches throw
 * IllegalArgumentException, while a failed certification only logs a warning and yields
 * Optional.empty().
 */
package com.ixnovik.cities.city.gateway;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.planning.CapitalTerrainSample;
import com.ixnovik.cities.capital.planning.CapitalTerrainSampler;
import com.ixnovik.cities.catalog.WorldCatalogPin;
import com.ixnovik.cities.city.materialization.ReferencedSupplementalStateCapability;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.planning.BuildingRoadConnectionPlanner;
import com.ixnovik.cities.city.planning.CapitalStructureClearanceReceipt;
import com.ixnovik.cities.city.surface.CapitalSurfacePlan;
import com.ixnovik.cities.city.surface.CapitalSurfacePlanSavedData;
import com.ixnovik.cities.city.surface.CitySurfaceDecorationPolicy;
import com.ixnovik.cities.city.surface.CitySurfaceGeometry;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Exports only the exact, fully checked outward exit of a flat capital. */
public final class FlatCapitalRoadGatewayContractV1Deriver {
    /**
     * Used only by rejected, so every soft certification failure produces exactly one warning
     * line.
     */
    private static final Logger LOGGER =
            LoggerFactory.getLogger(FlatCapitalRoadGatewayContractV1Deriver.class);
    /**
     * Prefix for cross-section, corridor and volume ids; derive appends the geometry root, so the
     * ids change whenever the exact block writes change.
     */
    private static final String PREFIX = "b7_cities:road_gateway/flat/";
    /**
     * Shared passing result: certified() accepts only the reason "NONE", so every other reason
     * string counts as a rejection.
     */
    private static final ExitDiagnosis CERTIFIED = new ExitDiagnosis("NONE", "");

    private FlatCapitalRoadGatewayContractV1Deriver() {
    }

    /**
     * Builds the world scope by first checking that layout, catalog pin and surface plan describe
     * the same world, then hashing their roots together with the Y range; the dimension is always
     * recorded as the overworld.
     */
    public static CityRoadGatewayContractV1.WorldIdentity worldIdentity(
            CapitalSettlementLayout layout,
            WorldCatalogPin catalogPin,
            CapitalSurfacePlan surfacePlan,
            CitySurfaceDecorationPolicy policy,
            int minimumY,
            int maximumYExclusive
    ) {
        Objects.requireNonNull(layout, "persisted capital layout");
        Objects.requireNonNull(catalogPin, "world catalog pin");
        Objects.requireNonNull(surfacePlan, "persisted surface plan");
        Objects.requireNonNull(policy, "bound surface policy");
        // Both checks run before hashing, so an identity can never combine a layout with a
        // different catalog or a surface plan derived from another layout.
        require(layout.catalogRootSha256().equals(catalogPin.rootSha256()),
                "Flat gateway world scope differs from pinned catalog");
        require(surfacePlan.identity().equals(CapitalSurfacePlan.Identity.from(layout)),
                "Flat gateway world scope differs from persisted capital layout");

        // Fields go in a fixed order under a versioned domain label; renaming, reordering or
        // adding a field changes every identity digest built here.
        var writer = GatewayCanonicalSha256.writer("dtc-cities:flat-capital-gateway-world-scope:v1")
                .longValue("world_seed", layout.worldSeed())
                .text("dimension", "minecraft:overworld")
                .integer("minimum_y", minimumY)
                .integer("maximum_y_exclusive", maximumYExclusive)
                .root("catalog_root", catalogPin.rootSha256())
                .root("layout_root", surfacePlan.identity().layoutRootSha256())
                .root("surface_root", CapitalSurfacePlanSavedData.from(surfacePlan).rootSha256())
                .root("surface_policy_root", policy.rootSha256())
                .root("structure_policy_root", layout.structurePolicyRootSha256());
        return new CityRoadGatewayContractV1.WorldIdentity(
                layout.worldSeed(),
                "minecraft:overworld",
                minimumY,
                maximumYExclusive,
                writer.finish());
    }

    /**
     * Runs the full certification for one capital: hard binding checks first (these throw), then
     * soft checks that log and return empty, then geometry reconstruction, local and external
     * certification, and finally assembly of ownership, corridor, handoff and plan binding into a
     * contract holding a single gateway.
     */
    public static Optional<CityRoadGatewayContractV1> derive(
            CityRoadGatewayContractV1.WorldIdentity world,
            WorldCatalogPin catalogPin,
            CapitalSettlementLayout layout,
            CapitalSurfacePlan surfacePlan,
            CitySurfaceDecorationPolicy policy,
            ReferencedSupplementalStateCapability supplementalCapability,
            CapitalStructureClearanceReceipt clearanceReceipt,
            CapitalTerrainSampler externalTerrain,
            PotentialStructureConflictProbe externalStructureProbe,
            CapitalCity capital
    ) {
        Objects.requireNonNull(world, "bound world");
        Objects.requireNonNull(catalogPin, "pinned catalog");
        Objects.requireNonNull(layout, "persisted capital layout");
        Objects.requireNonNull(surfacePlan, "persisted capital surface plan");
        Objects.requireNonNull(policy, "bound Cities surface policy");
        Objects.requireNonNull(supplementalCapability, "bound registry-state capability");
        Objects.requireNonNull(clearanceReceipt, "live structure/terrain clearance");
        Objects.requireNonNull(externalTerrain, "exact external-plane terrain sampler");
        Objects.requireNonNull(externalStructureProbe, "live external-plane structure probe");
        Objects.requireNonNull(capital, "selected capital");
        // The clearance receipt must match this exact layout and its structure policy root before
        // its safe gateway chunk set is relied on further down.
        clearanceReceipt.requireExact(layout, layout.structurePolicyRootSha256());
        // Reference comparison, not equals: the capital must be the very instance held by the
        // layout, so a rebuilt or equal copy is rejected.
        require(layout.capitals().stream().anyMatch(candidate -> candidate == capital),
                "Capital is detached from the exact persisted five-city layout");
        require(world.worldSeed() == layout.worldSeed()
                        && world.dimensionId().equals("minecraft:overworld"),
                "Flat capital gateway belongs to another world or dimension");
        require(catalogPin.rootSha256().equals(layout.catalogRootSha256()),
                "Flat capital gateway differs from the pinned catalog");
        // The surface plan must match both the layout and the policy's semantic identity under the
        // given supplemental capability, so writes are rebuilt from the same plan that was
        // persisted.
        surfacePlan.requireIdentity(
                layout,
                policy.semanticIdentity(supplementalCapability));
        // Only these exact policy values pass: support then means two foundation blocks below the
        // ground and six blocks of clearance above it.
        require(policy.groundY() == 71
                        && policy.foundationDepth() == 2
                        && policy.clearHeight() == 6,
                "Flat gateway V1 requires the reviewed support/clearance policy");
        // Revision 12 and every revision from 15 up take the full support-column path; any other
        // revision continues only when hasCertifiedFlatTerrainFit accepts it, and is otherwise
        // rejected softly.
        boolean compatibleSixVoxelSmoothing = layout.plannerRevision() == 12;
        boolean currentTenVoxelSmoothing = layout.plannerRevision() >= 15;
        if (!compatibleSixVoxelSmoothing && !currentTenVoxelSmoothing
                && !CapitalSettlementLayout.hasCertifiedFlatTerrainFit(layout.plannerRevision())) {
            rejected(capital, "UNSUPPORTED_PLANNER_REVISION",
                    "revision=" + layout.plannerRevision());
            return Optional.empty();
        }
        // Only revisions 15 and up use the capital's own ground height; revision 12 and
        // fit-certified revisions use the policy ground height.
        int capitalGroundY = currentTenVoxelSmoothing
                ? capital.cityGroundY()
                : policy.groundY();
        // With a ground height of 71, the world's minimum Y must be at most 69 and its exclusive
        // maximum must be above 77.
        require(world.minimumY() <= capitalGroundY - policy.foundationDepth()
                        && world.maximumYExclusive() > capitalGroundY + policy.clearHeight(),
                "Flat gateway support/clearance escapes world height");

        // A capital without a persisted exit is a soft rejection (logged, empty result), not an
        // exception.
        CapitalCity.RoadExit exit = capital.roadExit().orElse(null);
        if (exit == null) {
            rejected(capital, "NO_PERSISTED_EXIT", "");
            return Optional.empty();
        }
        // The exit's outward chunk is stored relative to the capital; it is converted to world
        // chunk coordinates before being compared with the receipt's absolute safe chunks.
        CityChunk oldChunk = absolute(capital, exit.outwardChunk());
        if (!clearanceReceipt.safeGatewayChunks().contains(oldChunk)) {
            rejected(capital, "CLEARANCE_ABSENT", "chunk="
                    + oldChunk.x() + "," + oldChunk.z());
            return Optional.empty();
        }
        // Maps the exit direction by enum constant name; valueOf throws if the two enums ever name
        // a direction differently.
        CityRoadGatewayContractV1.Direction direction = CityRoadGatewayContractV1.Direction
                .valueOf(exit.outwardDirection().name());
        // Chunk to block origin, e.g. chunk -3 gives -48; multiplyExact throws ArithmeticException
        // instead of wrapping on overflow.
        int originX = Math.multiplyExact(oldChunk.x(), 16);
        int originZ = Math.multiplyExact(oldChunk.z(), 16);
        // Writes for the gateway tile itself; its id embeds the capital-relative chunk
        // coordinates, not the absolute ones.
        List<CitySurfaceGeometry.Write> gatewayWrites = CitySurfaceGeometry.flatRoadGatewayTile(
                originX,
                originZ,
                capital.id() + "/gateway/" + exit.outwardChunk().x() + "/" + exit.outwardChunk().z(),
                exit.outwardDirection(),
                policy,
                capital.biomeRole(),
                capitalGroundY);
        // City-side writes for the exit's street chunk, with approach columns collected from every
        // persisted building connection.
        List<CitySurfaceGeometry.Write> capitalWriteSet = CitySurfaceGeometry.street(
                capital,
                exit.streetChunk(),
                CitySurfaceGeometry.approachColumns(List.copyOf(surfacePlan.connections().values())),
                policy,
                capitalGroundY);
        // For full-path revisions each write set also gains the building approach writes clipped
        // to its own chunk (street chunk for the city set, gateway chunk for the gateway set), so
        // the support checks see approaches that reach the exit.
        if (compatibleSixVoxelSmoothing || currentTenVoxelSmoothing) {
            capitalWriteSet = CitySurfaceGeometry.combine(
                    capitalWriteSet,
                    approachWrites(
                            surfacePlan,
                            capital,
                            absolute(capital, exit.streetChunk()),
                            policy,
                            capitalGroundY));
            gatewayWrites = CitySurfaceGeometry.combine(
                    gatewayWrites,
                    approachWrites(surfacePlan, capital, oldChunk, policy, capitalGroundY));
        }
        List<CitySurfaceGeometry.Write> cityWrites = capitalWriteSet;

        // Computed once and reused in both the geometry root and the city plan binding.
        String surfacePlanRoot = CapitalSurfacePlanSavedData.from(surfacePlan).rootSha256();
        String geometryRoot = geometryRoot(surfacePlanRoot, policy, cityWrites, gatewayWrites);
        // Digest of the street layout and exit, used both as the road seed and in the street graph
        // reference.
        String roadSeed = roadRoot(capital, surfacePlan.identity().layoutRootSha256());
        String crossSectionRoot = PREFIX + geometryRoot + "/";
        // Four planes across the exit: t=-1 is the last city block before the gateway chunk, t=0
        // and t=15 its first and last rows, t=16 the first block beyond it. For NORTH, t=-1 lies
        // at z=originZ+16 and t=16 at z=originZ-1.
        CityRoadGatewayContractV1.RoadCrossSection last = section(
                crossSectionRoot + "last_city_mask", direction, originX, originZ, -1,
                capitalGroundY, geometryRoot);
        CityRoadGatewayContractV1.RoadCrossSection first = section(
                crossSectionRoot + "first_cities_work", direction, originX, originZ, 0,
                capitalGroundY, geometryRoot);
        CityRoadGatewayContractV1.RoadCrossSection lastOwned = section(
                crossSectionRoot + "last_cities_owned", direction, originX, originZ, 15,
                capitalGroundY, geometryRoot);
        CityRoadGatewayContractV1.RoadCrossSection firstExternal = section(
                crossSectionRoot + "first_external", direction, originX, originZ, 16,
                capitalGroundY, geometryRoot);

        // Any reason other than "NONE" is logged with its detail and ends derivation with an empty
        // result.
        ExitDiagnosis locallyCertified = diagnoseLocalExit(
                layout.plannerRevision(),
                oldChunk, clearanceReceipt.safeGatewayChunks(), cityWrites,
                gatewayWrites, last, first, lastOwned, firstExternal, policy, capital.biomeRole(),
                layout.structurePolicyRootSha256(), externalTerrain, externalStructureProbe);
        if (!locallyCertified.certified()) {
            rejected(capital, locallyCertified.reason(), locallyCertified.detail());
            return Optional.empty();
        }

        // The crossing is the pair of planes on either side of the city/gateway chunk boundary.
        CityRoadGatewayContractV1.BoundaryCrossing crossing =
                new CityRoadGatewayContractV1.BoundaryCrossing(last, first);
        // World chunk positions of the whole capital shape, in the shape's own order.
        List<CityRoadGatewayContractV1.ChunkPosition> cityChunks = capital.shape().chunks()
                .stream()
                .map(chunk -> absolute(capital, chunk))
                .map(chunk -> new CityRoadGatewayContractV1.ChunkPosition(chunk.x(), chunk.z()))
                .toList();
        // Owned chunks are the city chunks plus the gateway chunk plus the chunk holding the first
        // external plane; the set collapses any overlap.
        var owned = new HashSet<>(cityChunks);
        owned.add(new CityRoadGatewayContractV1.ChunkPosition(oldChunk.x(), oldChunk.z()));
        owned.add(CityRoadGatewayContractV1.ChunkPosition.containing(firstExternal.referenceSurface().body()));
        // The transition volume covers the whole gateway chunk, from ground minus foundation up to
        // an exclusive top of ground plus clearance plus one; with 71, 2 and 6 that is Y 69 to 78.
        CityRoadGatewayContractV1.OwnedVolume transitionVolume = new CityRoadGatewayContractV1.OwnedVolume(
                crossSectionRoot + "owned_transition",
                CityRoadGatewayContractV1.OwnedPurpose.GATEWAY_TRANSITION,
                new CityRoadGatewayContractV1.BlockBox(
                        originX, capitalGroundY - policy.foundationDepth(), originZ,
                        originX + 16, capitalGroundY + policy.clearHeight() + 1, originZ + 16));
        CityRoadGatewayContractV1.OwnershipSnapshot ownership =
                new CityRoadGatewayContractV1.OwnershipSnapshot(
                        cityChunks, new ArrayList<>(owned), List.of(transitionVolume));
        // The corridor runs 16 blocks from the first to the last Cities-owned plane and refers to
        // the transition volume by id.
        CityRoadGatewayContractV1.TransitionCorridor corridor =
                new CityRoadGatewayContractV1.TransitionCorridor(
                        crossSectionRoot + "transition",
                        "b7_cities",
                        first,
                        lastOwned,
                        16,
                        List.of(transitionVolume.volumeId()),
                        geometryRoot);
        // Handoff to the roads side happens between the last owned plane and the first external
        // plane, inside a one-block-deep envelope around the external plane.
        CityRoadGatewayContractV1.BlockBox envelope = envelope(firstExternal, policy);
        CityRoadGatewayContractV1.TakeoverPlane handoff =
                new CityRoadGatewayContractV1.TakeoverPlane("b7_roads", lastOwned, firstExternal, envelope);
        CityRoadGatewayContractV1.CityPlanBinding city =
                new CityRoadGatewayContractV1.CityPlanBinding(
                        capital.id(),
                        "dtc-cities-capital-settlement-plan-v2",
                        2,
                        surfacePlan.identity().layoutRootSha256(),
                        surfacePlanRoot,
                        catalogPin.catalogId(),
                        catalogPin.revision(),
                        catalogPin.rootSha256(),
                        surfacePlan.identity().layoutRootSha256(),
                        roadSeed,
                        geometryRoot);
        // The gateway id is derived from world, capital, crossing and handoff, so any change to
        // these planes yields a different id.
        String gatewayId = CityRoadGatewayContractV1.deriveGatewayId(
                world, capital.id(), crossing, handoff);
        // The contract always carries exactly one secondary gateway with a flat 0/1 slope and a
        // clearance profile taken from the policy.
        return Optional.of(CityRoadGatewayContractV1.create(
                world,
                city,
                ownership,
                List.of(new CityRoadGatewayContractV1.RoadGateway(
                        gatewayId,
                        capital.id(),
                        crossing,
                        direction,
                        CityRoadGatewayContractV1.RoadClass.SECONDARY,
                        true,
                        true,
                        new CityRoadGatewayContractV1.ExactSlope(0, 1),
                        new CityRoadGatewayContractV1.ClearanceProfile(
                                policy.clearHeight(), policy.foundationDepth(), 1),
                        corridor,
                        handoff,
                        List.of("b7_cities:flat_street_graph/" + roadSeed),
                        roadSeed))));
    }

    /**
     * Converts a capital-relative chunk to world chunk coordinates using the capital's own
     * offsets.
     */
    private static CityChunk absolute(CapitalCity capital, CityChunk chunk) {
        return new CityChunk(capital.absoluteChunkX(chunk), capital.absoluteChunkZ(chunk));
    }

    /**
     * Collects approach writes that land inside one target chunk: only buildings whose generated
     * approach cells touch that chunk are expanded, and of their writes only those inside the
     * chunk are kept.
     */
    private static List<CitySurfaceGeometry.Write> approachWrites(
            CapitalSurfacePlan surfacePlan,
            CapitalCity capital,
            CityChunk targetChunk,
            CitySurfaceDecorationPolicy policy,
            int groundY
    ) {
        List<CitySurfaceGeometry.Write> writes = new ArrayList<>();
        for (CityBuildingPlacement placement : capital.buildings()) {
            // Every building must have a persisted connection; one missing entry throws
            // NullPointerException even if that building is nowhere near the target chunk.
            BuildingRoadConnectionPlanner.ConnectionPlan connection = Objects.requireNonNull(
                    surfacePlan.connections().get(placement.placementId()),
                    "Persisted capital placement lacks its bound approach");
            // floorDiv maps negative block coordinates to the right chunk: x=-1 gives chunk -1,
            // where plain division would give 0.
            boolean touchesTile = connection.generatedSurfaceCells().stream()
                    .anyMatch(position -> Math.floorDiv(position.position().x(), 16) == targetChunk.x()
                            && Math.floorDiv(position.position().z(), 16) == targetChunk.z());
            if (!touchesTile) {
                continue;
            }
            // An approach that touches the chunk can still extend past it, so each write is
            // filtered to the target chunk again.
            for (CitySurfaceGeometry.Write write : CitySurfaceGeometry.approach(
                    connection, policy, capital.biomeRole(), groundY)) {
                if (Math.floorDiv(write.position().x(), 16) == targetChunk.x()
                        && Math.floorDiv(write.position().z(), 16) == targetChunk.z()) {
                    writes.add(write);
                }
            }
        }
        // The result is an unmodifiable copy; an empty list is returned when no approach reaches
        // the chunk.
        return List.copyOf(writes);
    }

    /**
     * Boolean form of diagnoseLocalExit for callers that need only pass or fail without the
     * reason.
     */
    static boolean locallyCertifiedExit(
            int plannerRevision,
            CityChunk exportedExit,
            Set<CityChunk> safeChunks,
            List<CitySurfaceGeometry.Write> cityWrites,
            List<CitySurfaceGeometry.Write> gatewayWrites,
            CityRoadGatewayContractV1.RoadCrossSection lastCityOwned,
            CityRoadGatewayContractV1.RoadCrossSection firstCitiesWork,
            CityRoadGatewayContractV1.RoadCrossSection lastCitiesOwned,
            CityRoadGatewayContractV1.RoadCrossSection firstExternal,
            CitySurfaceDecorationPolicy policy,
            DtcBiomeRole expectedArrival,
            String structurePolicyRootSha256,
            CapitalTerrainSampler terrainSampler,
            PotentialStructureConflictProbe structureProbe
    ) {
        return diagnoseLocalExit(
                plannerRevision,
                exportedExit,
                safeChunks,
                cityWrites,
                gatewayWrites,
                lastCityOwned,
                firstCitiesWork,
                lastCitiesOwned,
                firstExternal,
                policy,
                expectedArrival,
                structurePolicyRootSha256,
                terrainSampler,
                structureProbe).certified();
    }

    /**
     * Certifies an exit from its planes and writes alone: revision gate, clearance, equal plane
     * heights, then either full support-column checks or surface-only checks depending on
     * revision, and finally the external witness.
     */
    static ExitDiagnosis diagnoseLocalExit(
            int plannerRevision,
            CityChunk exportedExit,
            Set<CityChunk> safeChunks,
            List<CitySurfaceGeometry.Write> cityWrites,
            List<CitySurfaceGeometry.Write> gatewayWrites,
            CityRoadGatewayContractV1.RoadCrossSection lastCityOwned,
            CityRoadGatewayContractV1.RoadCrossSection firstCitiesWork,
            CityRoadGatewayContractV1.RoadCrossSection lastCitiesOwned,
            CityRoadGatewayContractV1.RoadCrossSection firstExternal,
            CitySurfaceDecorationPolicy policy,
            DtcBiomeRole expectedArrival,
            String structurePolicyRootSha256,
            CapitalTerrainSampler terrainSampler,
            PotentialStructureConflictProbe structureProbe
    ) {
        // Same revision gate as derive, repeated because this method is also reachable directly
        // without going through derive.
        boolean townServices = plannerRevision == 12
                || plannerRevision >= 15;
        if (!townServices && !CapitalSettlementLayout.hasCertifiedFlatTerrainFit(plannerRevision)) {
            return new ExitDiagnosis("UNSUPPORTED_PLANNER_REVISION", "revision=" + plannerRevision);
        }
        // The exported exit chunk is checked against the safe set again for the same reason.
        if (!safeChunks.contains(exportedExit)) {
            return new ExitDiagnosis(
                    "CLEARANCE_ABSENT",
                    "chunk=" + exportedExit.x() + "," + exportedExit.z());
        }
        // All four planes must sit at the height of the first gateway plane; any mismatch is
        // reported with that height.
        int groundY = firstCitiesWork.referenceSurface().body().y();
        if (lastCityOwned.referenceSurface().body().y() != groundY
                || lastCitiesOwned.referenceSurface().body().y() != groundY
                || firstExternal.referenceSurface().body().y() != groundY) {
            return new ExitDiagnosis("CROSS_SECTION_HEIGHT_MISMATCH", "ground_y=" + groundY);
        }
        if (townServices) {
            // A position written twice makes its whole set invalid; city writes are checked before
            // gateway writes.
            Map<CityBlockPoint, CitySurfaceGeometry.Write> cityById = uniqueWrites(cityWrites);
            Map<CityBlockPoint, CitySurfaceGeometry.Write> gatewayById = uniqueWrites(gatewayWrites);
            if (cityById == null) {
                return new ExitDiagnosis("DUPLICATE_CITY_WRITES", "");
            }
            if (gatewayById == null) {
                return new ExitDiagnosis("DUPLICATE_GATEWAY_WRITES", "");
            }
            // The t=-1 plane is verified only against city writes, since it lies outside the
            // gateway chunk.
            if (!supportedRoadPlane(cityById, lastCityOwned, policy)) {
                return new ExitDiagnosis("CITY_PLANE_UNSUPPORTED", "t=-1");
            }
            int originX = Math.multiplyExact(exportedExit.x(), 16);
            int originZ = Math.multiplyExact(exportedExit.z(), 16);
            // Rebuilds all 16 slices t=0 to 15 of the gateway chunk and checks each against the
            // gateway writes only; the first unsupported depth is reported.
            for (int depth = 0; depth < 16; depth++) {
                CityRoadGatewayContractV1.RoadCrossSection plane = section(
                        firstCitiesWork.crossSectionId() + "/support/" + depth,
                        firstCitiesWork.outwardDirection(),
                        originX,
                        originZ,
                        depth,
                        groundY,
                        firstCitiesWork.sourceGeometryRootSha256());
                if (!supportedRoadPlane(gatewayById, plane, policy)) {
                    return new ExitDiagnosis("GATEWAY_SLICE_UNSUPPORTED", "t=" + depth);
                }
            }
        } else {
            requireRoadPlane(cityWrites, lastCityOwned);
            requireRoadPlane(gatewayWrites, firstCitiesWork);
            requireRoadPlane(gatewayWrites, lastCitiesOwned);
        }
        // Local planes passing is not enough: the result comes from the external witness.
        return diagnoseExternalWitness(
                firstExternal, expectedArrival, structurePolicyRootSha256, terrainSampler,
                structureProbe);
    }

    /**
     * Emits one structured warning line with the capital id, stage and detail.
     */
    private static void rejected(CapitalCity capital, String stage, String detail) {
        LOGGER.warn(
                "DTC_FLAT_GATEWAY_CERTIFICATION_FAILED city_id={} stage={} detail={}",
                capital.id(),
                stage,
                detail);
    }

    /**
     * Outcome of a certification step: a reason code plus free-form detail for the log.
     */
    record ExitDiagnosis(String reason, String detail) {
        boolean certified() {
            return "NONE".equals(reason);
        }
    }

    /**
     * Indexes writes by position, returning null on the first duplicate position; an empty list
     * yields an empty map.
     */
    private static Map<CityBlockPoint, CitySurfaceGeometry.Write> uniqueWrites(
            List<CitySurfaceGeometry.Write> writes
    ) {
        Map<CityBlockPoint, CitySurfaceGeometry.Write> byPosition = new HashMap<>();
        for (CitySurfaceGeometry.Write write : writes) {
            if (byPosition.putIfAbsent(write.position(), write) != null) {
                return null;
            }
        }
        return byPosition;
    }

    /**
     * Each cell needs a surface write of the right material and a complete column: FOUNDATION at
     * every depth below it and AIR at every height up to the clearance. With depth 2 and clearance
     * 6 that is offsets -2 and -1 plus 1 through 6.
     */
    private static boolean supportedRoadPlane(
            Map<CityBlockPoint, CitySurfaceGeometry.Write> writesByPosition,
            CityRoadGatewayContractV1.RoadCrossSection section,
            CitySurfaceDecorationPolicy policy
    ) {
        for (CityRoadGatewayContractV1.CrossSectionCell cell : section.cells()) {
            CityRoadGatewayContractV1.BlockPosition position = cell.surface().body();
            CitySurfaceGeometry.Write physicalSurface = writesByPosition.get(
                    new CityBlockPoint(position.x(), position.y(), position.z()));
            if (physicalSurface == null
                    || !roadMaterialMatches(cell.use(), physicalSurface.material())) {
                return false;
            }
            for (int dy = -policy.foundationDepth(); dy <= policy.clearHeight(); dy++) {
                // The surface block itself was already checked against the lane material above.
                if (dy == 0) {
                    continue;
                }
                CitySurfaceGeometry.Write written = writesByPosition.get(
                        new CityBlockPoint(position.x(), position.y() + dy, position.z()));
                CitySurfaceGeometry.Material expected = dy < 0
                        ? CitySurfaceGeometry.Material.FOUNDATION
                        : CitySurfaceGeometry.Material.AIR;
                if (written == null || written.material() != expected) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A VEHICLE cell needs road, worn road or line; both footpath uses accept only the listed
     * paving materials.
     */
    private static boolean roadMaterialMatches(
            CityRoadGatewayContractV1.SurfaceUse use,
            CitySurfaceGeometry.Material material
    ) {
        boolean vehicle = material == CitySurfaceGeometry.Material.ROAD
                || material == CitySurfaceGeometry.Material.WORN_ROAD
                || material == CitySurfaceGeometry.Material.LINE;
        boolean footpath = switch (material) {
            case PAVING, WORN_PAVING, MOSSY_PAVING, BURNT_PAVING, DESERT_PAVING,
                    DESERT_WORN_PAVING, SNOW_PAVING, SNOW_DUST_PAVING,
                    WASTE_PAVING, WASTE_STAINED_PAVING -> true;
            default -> false;
        };
        return use == CityRoadGatewayContractV1.SurfaceUse.VEHICLE ? vehicle : footpath;
    }

    /**
     * Boolean form of the external witness check for callers that need only pass or fail.
     */
    static boolean exactExternalWitness(
            CityRoadGatewayContractV1.RoadCrossSection firstExternal,
            DtcBiomeRole expectedArrival,
            String expectedStructurePolicyRootSha256,
            CapitalTerrainSampler terrainSampler,
            PotentialStructureConflictProbe structureProbe
    ) {
        return diagnoseExternalWitness(
                firstExternal,
                expectedArrival,
                expectedStructurePolicyRootSha256,
                terrainSampler,
                structureProbe).certified();
    }

    /**
     * Checks the first external plane against the live world: policy-bound structure scan of its
     * single chunk, then per-cell terrain samples for biome, dryness and grade.
     */
    private static ExitDiagnosis diagnoseExternalWitness(
            CityRoadGatewayContractV1.RoadCrossSection firstExternal,
            DtcBiomeRole expectedArrival,
            String expectedStructurePolicyRootSha256,
            CapitalTerrainSampler terrainSampler,
            PotentialStructureConflictProbe structureProbe
    ) {
        // A policy mismatch between probe and capital throws, unlike a blocked chunk, which is
        // only a diagnosis.
        require(structureProbe.structurePolicyRootSha256().equals(expectedStructurePolicyRootSha256),
                "Road external-plane structure policy differs from the persisted capital");
        structureProbe.requireLive();
        CityRoadGatewayContractV1.ChunkPosition externalChunk =
                CityRoadGatewayContractV1.ChunkPosition.containing(firstExternal.referenceSurface().body());
        // A rectangle whose minimum and maximum are the same chunk, so exactly one chunk is
        // scanned.
        PotentialStructureConflictProbe.Rectangle request =
                new PotentialStructureConflictProbe.Rectangle(
                        externalChunk.x(), externalChunk.z(),
                        externalChunk.x(), externalChunk.z());
        PotentialStructureConflictProbe.Scan externalScan = Objects.requireNonNull(
                structureProbe.scan(request), "Road external-plane structure scan");
        // The scan must echo exactly the requested rectangle and policy, so its verdict cannot
        // come from a different request.
        require(externalScan.requestedChunks().equals(request)
                        && externalScan.structurePolicyRootSha256().equals(expectedStructurePolicyRootSha256),
                "Road external-plane structure scan differs from its exact request/policy");
        if (externalScan.blocks(externalChunk.x(), externalChunk.z())) {
            return new ExitDiagnosis(
                    "EXTERNAL_STRUCTURE_BLOCKED",
                    "chunk=" + externalChunk.x() + "," + externalChunk.z());
        }
        // Grade is judged against the plane's own height.
        int groundY = firstExternal.referenceSurface().body().y();
        for (CityRoadGatewayContractV1.CrossSectionCell cell : firstExternal.cells()) {
            CityRoadGatewayContractV1.BlockPosition position = cell.surface().body();
            // Every cell must lie in the scanned chunk; a plane straddling a chunk border throws.
            require(CityRoadGatewayContractV1.ChunkPosition.containing(position).equals(externalChunk),
                    "Road external plane crosses an unscanned chunk");
            CapitalTerrainSample terrain = Objects.requireNonNull(
                    terrainSampler.sample(position.x(), position.z()),
                    "Road external-plane generator sample");
            String detail = "x=" + position.x() + ",z=" + position.z()
                    + ",first_free_y=" + terrain.surfaceY();
            // Checks run in the order biome, wetness, grade, and the first failing cell ends the
            // scan with its coordinates and surface height.
            if (!terrain.matches(expectedArrival)) {
                return new ExitDiagnosis("EXTERNAL_BIOME", detail);
            }
            if (!terrain.isDryLand()) {
                return new ExitDiagnosis("EXTERNAL_WET", detail);
            }
            // Accepted range is two below to three above the plane: with ground 71, surface
            // heights 69 through 74 pass.
            if (terrain.surfaceY() < groundY - 2 || terrain.surfaceY() > groundY + 3) {
                return new ExitDiagnosis("EXTERNAL_GRADE", detail);
            }
        }
        return CERTIFIED;
    }

    /**
     * Builds the 13-cell plane at depth t along the outward direction within the chunk at the
     * given block origin; t may lie outside 0 to 15 to reach neighbouring chunks.
     */
    static CityRoadGatewayContractV1.RoadCrossSection section(
            String id,
            CityRoadGatewayContractV1.Direction direction,
            int originX,
            int originZ,
            int t,
            int groundY,
            String sourceRoot
    ) {
        List<CityRoadGatewayContractV1.CrossSectionCell> cells = new ArrayList<>(13);
        // s runs across the road, covering offsets 1 to 13 of the chunk, with s=0 on the left when
        // facing outward. For EAST, x=originX+t and z=originZ+1+s; WEST mirrors this to
        // x=originX+15-t and z=originZ+13-s.
        for (int s = 0; s < 13; s++) {
            int x = switch (direction) {
                case NORTH -> originX + 1 + s;
                case SOUTH -> originX + 13 - s;
                case EAST -> originX + t;
                case WEST -> originX + 15 - t;
            };
            int z = switch (direction) {
                case NORTH -> originZ + 15 - t;
                case SOUTH -> originZ + t;
                case EAST -> originZ + 1 + s;
                case WEST -> originZ + 13 - s;
            };
            // s 0 to 2 are left footpath, 3 to 9 vehicle lanes, 10 to 12 right footpath, matching
            // the 7, 3 and 3 passed to the constructor.
            var use = s < 3 ? CityRoadGatewayContractV1.SurfaceUse.LEFT_FOOTPATH
                    : s < 10 ? CityRoadGatewayContractV1.SurfaceUse.VEHICLE
                    : CityRoadGatewayContractV1.SurfaceUse.RIGHT_FOOTPATH;
            cells.add(new CityRoadGatewayContractV1.CrossSectionCell(
                    s,
                    use,
                    new CityRoadGatewayContractV1.SurfacePoint(
                            new CityRoadGatewayContractV1.BlockPosition(x, groundY, z),
                            2 * groundY + 2)));
        }
        return new CityRoadGatewayContractV1.RoadCrossSection(
                id, direction, CityRoadGatewayContractV1.RoadClass.SECONDARY,
                7, 3, 3, cells, sourceRoot);
    }

    /**
     * Bounding box of a plane's cells with exclusive maxima, extended from the foundation to one
     * above the clearance; for a NORTH plane x spans originX+1 to originX+14 and z one block.
     */
    private static CityRoadGatewayContractV1.BlockBox envelope(
            CityRoadGatewayContractV1.RoadCrossSection section,
            CitySurfaceDecorationPolicy policy
    ) {
        // orElseThrow only fires for a plane without cells, which section never produces.
        int minX = section.cells().stream().mapToInt(
                cell -> cell.surface().body().x()).min().orElseThrow();
        int maxX = section.cells().stream().mapToInt(
                cell -> cell.surface().body().x()).max().orElseThrow();
        int minZ = section.cells().stream().mapToInt(
                cell -> cell.surface().body().z()).min().orElseThrow();
        int maxZ = section.cells().stream().mapToInt(
                cell -> cell.surface().body().z()).max().orElseThrow();
        int groundY = section.referenceSurface().body().y();
        return new CityRoadGatewayContractV1.BlockBox(
                minX, groundY - policy.foundationDepth(), minZ,
                maxX + 1, groundY + policy.clearHeight() + 1, maxZ + 1);
    }

    /**
     * Surface-only check: each cell must have exactly one write at its position, with a material
     * matching its lane; either failure throws IllegalArgumentException.
     */
    static void requireRoadPlane(
            List<CitySurfaceGeometry.Write> writes,
            CityRoadGatewayContractV1.RoadCrossSection section
    ) {
        for (CityRoadGatewayContractV1.CrossSectionCell cell : section.cells()) {
            CityRoadGatewayContractV1.BlockPosition p = cell.surface().body();
            // Linear scan per cell, so a missing write and a duplicated position both fail the
            // size check.
            List<CitySurfaceGeometry.Write> matches = writes.stream()
                    .filter(write -> write.position().x() == p.x()
                            && write.position().y() == p.y()
                            && write.position().z() == p.z())
                    .toList();
            require(matches.size() == 1, "Flat gateway plane lacks exactly one physical surface write");
            CitySurfaceGeometry.Material material = matches.getFirst().material();
            boolean roadSurface = material == CitySurfaceGeometry.Material.ROAD
                    || material == CitySurfaceGeometry.Material.WORN_ROAD
                    || material == CitySurfaceGeometry.Material.LINE;
            boolean pavingSurface = switch (material) {
                case PAVING, WORN_PAVING, MOSSY_PAVING, BURNT_PAVING,
                        DESERT_PAVING, DESERT_WORN_PAVING, SNOW_PAVING,
                        SNOW_DUST_PAVING, WASTE_PAVING, WASTE_STAINED_PAVING -> true;
                default -> false;
            };
            boolean correct = cell.use() == CityRoadGatewayContractV1.SurfaceUse.VEHICLE
                    ? roadSurface
                    : pavingSurface;
            require(correct, "Flat gateway 3-7-3 lane label differs from its actual surface material");
        }
    }

    /**
     * Digests the exact writes: plan and policy roots, then city writes as side 0 and gateway
     * writes as side 1, each with a count and per-write position, state and kind.
     */
    private static String geometryRoot(
            String surfacePlanRoot,
            CitySurfaceDecorationPolicy policy,
            List<CitySurfaceGeometry.Write> cityWrites,
            List<CitySurfaceGeometry.Write> gatewayWrites
    ) {
        var writer = GatewayCanonicalSha256.writer("dtc-cities:flat-road-gateway-exact-writes:v1");
        writer.root("surface_plan_root", surfacePlanRoot)
                .root("surface_policy_root", policy.rootSha256());
        List<CitySurfaceGeometry.Write>[] groups = new List[]{cityWrites, gatewayWrites};
        for (int side = 0; side < groups.length; side++) {
            List<CitySurfaceGeometry.Write> values = groups[side];
            writer.integer("write_count_" + side, values.size());
            for (int index = 0; index < values.size(); index++) {
                CitySurfaceGeometry.Write write = values.get(index);
                // Keys embed side and index, e.g. "x1_4" for the fifth gateway write, so
                // reordering writes changes the digest.
                String name = side + "_" + index;
                writer.integer("x" + name, write.position().x())
                        .integer("y" + name, write.position().y())
                        .integer("z" + name, write.position().z())
                        .text("state" + name, write.blockState())
                        .text("kind" + name, write.kind().name());
            }
        }
        return writer.finish();
    }

    /**
     * Digests the capital's street chunks and exit under the layout root, giving a seed that
     * changes when street reachability changes.
     */
    private static String roadRoot(CapitalCity capital, String layoutRoot) {
        var writer = GatewayCanonicalSha256.writer("dtc-cities:flat-capital-street-reachability:v1")
                .root("layout_root", layoutRoot)
                .text("city_id", capital.id());
        // Streets are sorted by relative x then z, so the digest does not depend on the order the
        // capital returns them in.
        List<CityChunk> streets = capital.streets().stream()
                .sorted(Comparator.comparingInt(CityChunk::x)
                        .thenComparingInt(CityChunk::z))
                .toList();
        writer.integer("street_count", streets.size());
        for (int index = 0; index < streets.size(); index++) {
            writer.integer("street_x" + index, capital.absoluteChunkX(streets.get(index)))
                    .integer("street_z" + index, capital.absoluteChunkZ(streets.get(index)));
        }
        // derive calls this only after confirming the exit is present.
        CapitalCity.RoadExit exit = capital.roadExit().orElseThrow();
        writer.integer("exit_x", capital.absoluteChunkX(exit.streetChunk()))
                .integer("exit_z", capital.absoluteChunkZ(exit.streetChunk()))
                .text("exit_direction", exit.outwardDirection().name());
        return writer.finish();
    }

    /**
     * Shared guard for binding violations; throws IllegalArgumentException with the given message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
