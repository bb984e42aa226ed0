/*
 * Checks that one gateway of a verified publication has a flat 13-cell cross-section: 3 left
 * footpath, 7 vehicle and 3 right footpath cells, in one straight line at one height. verify finds
 * the endpoint by ID, then checks capability and widths. It then checks each cell's height, band
 * and position, the node reference, the chunk span and the interface envelope, stopping at the
 * first failure. Every result carries a receipt counting endpoints, scanned gateways and surface
 * cells. Only a fully passed check sets the geometry flag and yields a VerifiedFlatGatewayProfile.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.model.RoadPosition;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Verifies the persisted takeover geometry of a flat 3-7-3 gateway. */
public final class FlatGatewayProfileVerifier {
    public static final int REQUIRED_FLOOR_Y = 71;
    /**
     * Top face in half-blocks: 71 * 2 + 2 = 144, the same 2y + 2 rule that verify applies to the
     * node height.
     */
    public static final int REQUIRED_TOP_HALF_Y = REQUIRED_FLOOR_Y * 2 + 2;
    public static final int REQUIRED_LEFT_FOOTPATH_WIDTH = 3;
    public static final int REQUIRED_VEHICLE_WIDTH = 7;
    public static final int REQUIRED_RIGHT_FOOTPATH_WIDTH = 3;
    /**
     * 3 + 7 + 3 = 13 cells across the whole takeover plane.
     */
    public static final int REQUIRED_TOTAL_WIDTH =
            REQUIRED_LEFT_FOOTPATH_WIDTH
                    + REQUIRED_VEHICLE_WIDTH
                    + REQUIRED_RIGHT_FOOTPATH_WIDTH;
    public static final int CHUNK_WIDTH_BLOCKS = 16;
    public static final int MAX_LATERAL_CHUNKS = 2;
    @Deprecated
    public static final int REQUIRED_CHUNK_LATERAL_CENTER = 7;

    /**
     * VerifiedIssue's constructor is private, so only this class creates instances; this one
     * shared instance is passed into every accepted profile.
     */
    private static final VerifiedIssue VERIFIED_ISSUE = new VerifiedIssue();

    public FlatGatewayProfileResult verify(
            VerifiedGatewayPublication publication,
            String gatewayId
    ) {
        Objects.requireNonNull(publication, "publication");
        Objects.requireNonNull(gatewayId, "gatewayId");
        List<CityGatewayEndpoint> endpoints = publication.endpoints();
        // Counts endpoints examined up to and including the match, so a miss reports every
        // endpoint and a hit at the third position reports 3.
        int scanned = 0;
        CityGatewayEndpoint endpoint = null;
        for (CityGatewayEndpoint candidate : endpoints) {
            ++scanned;
            if (candidate.gatewayId().equals(gatewayId)) {
                endpoint = candidate;
                break;
            }
        }
        if (endpoint == null) {
            return reject(
                    FlatGatewayProfileFailure.GATEWAY_NOT_FOUND,
                    "requested gateway is absent from the exact Cities publication",
                    endpoints.size(),
                    scanned,
                    0
            );
        }
        // Flat means zero rise over a one-block run; the gateway must also serve both vehicles and
        // footpaths.
        if (!endpoint.vehicleCapable()
                || !endpoint.footpathCapable()
                || endpoint.localRiseHalfBlocks() != 0
                || endpoint.localRunBlocks() != 1) {
            return reject(
                    FlatGatewayProfileFailure.NOT_A_FLAT_VEHICLE_GATEWAY,
                    "gateway is not a flat vehicle and dual-footpath takeover",
                    endpoints.size(),
                    scanned,
                    0
            );
        }
        if (endpoint.leftFootpathWidthBlocks() != REQUIRED_LEFT_FOOTPATH_WIDTH
                || endpoint.roadWidthBlocks() != REQUIRED_VEHICLE_WIDTH
                || endpoint.rightFootpathWidthBlocks() != REQUIRED_RIGHT_FOOTPATH_WIDTH
                || endpoint.firstExternalPlane().size() != REQUIRED_TOTAL_WIDTH) {
            return reject(
                    FlatGatewayProfileFailure.EXTERNAL_PROFILE_MISMATCH,
                    "external takeover is not the required 3-7-3 profile",
                    endpoints.size(),
                    scanned,
                    0
            );
        }

        List<GatewaySurfaceCell> plane = endpoint.firstExternalPlane();
        // The first cell is the origin for the position checks, and the node's y is the height
        // datum that every cell must share.
        RoadPosition left = plane.getFirst().surfaceBlock();
        int vehicleCenterY = endpoint.node().position().y();
        // Computed as long so that 2y + 2 cannot overflow; for example, y = 71 expects a top of
        // 144.
        long expectedTopHalfY = 2L * vehicleCenterY + 2L;
        for (int index = 0; index < plane.size(); ++index) {
            GatewaySurfaceCell cell = plane.get(index);
            // On failure, the one-based cell position is reported as the surface-cell count; a
            // failure at index 4 reports 5.
            int cellLane = index + 1;
            RoadPosition position = cell.surfaceBlock();
            if (!publication.dimension().equals(position.dimension())
                    || position.y() != vehicleCenterY
                    || cell.topHalfY() != expectedTopHalfY) {
                return reject(
                        FlatGatewayProfileFailure.SURFACE_HEIGHT_MISMATCH,
                        "external takeover body/top differs from its vehicle-center datum",
                        endpoints.size(),
                        scanned,
                        cellLane
                );
            }
            // Indices 0 to 2 are left footpath, 3 to 9 vehicle and 10 to 12 right footpath.
            GatewaySurfaceUse expectedUse = index < REQUIRED_LEFT_FOOTPATH_WIDTH
                    ? GatewaySurfaceUse.LEFT_FOOTPATH
                    : index < REQUIRED_LEFT_FOOTPATH_WIDTH + REQUIRED_VEHICLE_WIDTH
                            ? GatewaySurfaceUse.VEHICLE
                            : GatewaySurfaceUse.RIGHT_FOOTPATH;
            if (cell.lateralIndex() != index || cell.use() != expectedUse) {
                return reject(
                        FlatGatewayProfileFailure.SURFACE_BAND_MISMATCH,
                        "external takeover lane bands are not contiguous 3-7-3",
                        endpoints.size(),
                        scanned,
                        cellLane
                );
            }
            int expectedX = left.x();
            int expectedZ = left.z();
            // Cells advance one block per index across the outward direction: EAST adds to z, WEST
            // subtracts from z, SOUTH subtracts from x and NORTH adds to x. For example, outward
            // EAST with the first cell at z = 10 puts the last at z = 22. Exact arithmetic throws
            // ArithmeticException on int overflow.
            switch (endpoint.outwardDirection()) {
                case EAST -> expectedZ = Math.addExact(left.z(), index);
                case WEST -> expectedZ = Math.subtractExact(left.z(), index);
                case SOUTH -> expectedX = Math.subtractExact(left.x(), index);
                case NORTH -> expectedX = Math.addExact(left.x(), index);
                default -> {
                }
            }
            if (position.x() != expectedX || position.z() != expectedZ) {
                return reject(
                        FlatGatewayProfileFailure.SURFACE_GEOMETRY_MISMATCH,
                        "external takeover cells are not one cardinal full-width plane",
                        endpoints.size(),
                        scanned,
                        cellLane
                );
            }
        }
        // Index 3 + 7 / 2 = 6 is the middle of the seven vehicle cells. The node must equal that
        // cell's position in dimension and in all three coordinates.
        RoadPosition expectedReference = plane.get(
                REQUIRED_LEFT_FOOTPATH_WIDTH + REQUIRED_VEHICLE_WIDTH / 2
        ).surfaceBlock();
        if (!endpoint.node().position().equals(expectedReference)) {
            return reject(
                    FlatGatewayProfileFailure.NODE_REFERENCE_MISMATCH,
                    "gateway graph node is not the external vehicle-center reference",
                    endpoints.size(),
                    scanned,
                    plane.size()
            );
        }
        Set<Integer> lateralChunks = new HashSet<>();
        // The longitudinal chunk is taken along the outward axis from the first cell. floorDiv
        // keeps negative coordinates correct: x = -1 lies in chunk -1, not 0.
        int longitudinalChunk = switch (endpoint.outwardDirection()) {
            case EAST, WEST -> Math.floorDiv(left.x(), CHUNK_WIDTH_BLOCKS);
            case SOUTH, NORTH -> Math.floorDiv(left.z(), CHUNK_WIDTH_BLOCKS);
        };
        for (GatewaySurfaceCell cell : plane) {
            RoadPosition position = cell.surfaceBlock();
            int sourceLongitudinal = switch (endpoint.outwardDirection()) {
                case EAST, WEST -> Math.floorDiv(position.x(), CHUNK_WIDTH_BLOCKS);
                case SOUTH, NORTH -> Math.floorDiv(position.z(), CHUNK_WIDTH_BLOCKS);
            };
            // The lateral chunk uses the other horizontal axis and is collected so the total span
            // can be checked after the loop.
            int sourceLateral = switch (endpoint.outwardDirection()) {
                case EAST, WEST -> Math.floorDiv(position.z(), CHUNK_WIDTH_BLOCKS);
                case SOUTH, NORTH -> Math.floorDiv(position.x(), CHUNK_WIDTH_BLOCKS);
            };
            lateralChunks.add(sourceLateral);
            if (sourceLongitudinal != longitudinalChunk) {
                return reject(
                        FlatGatewayProfileFailure.SURFACE_GEOMETRY_MISMATCH,
                        "external takeover crosses a longitudinal chunk boundary",
                        endpoints.size(),
                        scanned,
                        plane.size()
                );
            }
        }
        // The set is never empty here, because the plane already passed the 13-cell width check.
        int minimumLateral = lateralChunks.stream()
                .mapToInt(Integer::intValue)
                .min()
                .orElseThrow();
        int maximumLateral = lateralChunks.stream()
                .mapToInt(Integer::intValue)
                .max()
                .orElseThrow();
        // The plane may touch at most two lateral chunks, and they must be neighbours; for
        // example, z from 10 to 22 covers chunks 0 and 1 and passes.
        if (lateralChunks.size() > MAX_LATERAL_CHUNKS
                || maximumLateral - minimumLateral > MAX_LATERAL_CHUNKS - 1) {
            return reject(
                    FlatGatewayProfileFailure.SURFACE_GEOMETRY_MISMATCH,
                    "external takeover does not occupy one or two adjacent lateral chunks",
                    endpoints.size(),
                    scanned,
                    plane.size()
            );
        }
        // The vehicle-center height serves as the floor for the envelope's vertical bounds.
        if (!matchesEnvelope(
                endpoint,
                left,
                plane.getLast().surfaceBlock(),
                vehicleCenterY
        )) {
            return reject(
                    FlatGatewayProfileFailure.INTERFACE_ENVELOPE_MISMATCH,
                    "external interface envelope does not cover exactly the takeover width",
                    endpoints.size(),
                    scanned,
                    plane.size()
            );
        }
        FlatGatewayProfileReceipt receipt = receipt(
                endpoints.size(),
                scanned,
                plane.size(),
                true
        );
        return FlatGatewayProfileResult.accepted(
                new VerifiedFlatGatewayProfile(
                        publication, endpoint, receipt, VERIFIED_ISSUE), receipt);
    }

    /**
     * X and Z must match the first and last cells exactly, with each exclusive maximum one past
     * the larger coordinate. Y only has to reach at least support depth below the floor and
     * clearance plus one above it. Example: floor 71, support depth 2 and clearance 4 need
     * minimumY at most 69 and maximumYExclusive at least 76.
     */
    private static boolean matchesEnvelope(
            CityGatewayEndpoint endpoint,
            RoadPosition first,
            RoadPosition last,
            int floorY
    ) {
        GatewayEnvelope envelope = endpoint.firstExternalInterfaceEnvelope();
        int minimumX = Math.min(first.x(), last.x());
        int maximumXExclusive = Math.addExact(Math.max(first.x(), last.x()), 1);
        int minimumZ = Math.min(first.z(), last.z());
        int maximumZExclusive = Math.addExact(Math.max(first.z(), last.z()), 1);
        int minimumY = Math.subtractExact(floorY, endpoint.supportDepthBlocks());
        int maximumYExclusive = Math.addExact(
                floorY, endpoint.verticalClearanceBlocks() + 1);
        return envelope.minimumX() == minimumX
                && envelope.maximumXExclusive() == maximumXExclusive
                && envelope.minimumZ() == minimumZ
                && envelope.maximumZExclusive() == maximumZExclusive
                && envelope.minimumY() <= minimumY
                && envelope.maximumYExclusive() >= maximumYExclusive;
    }

    /**
     * Rejections always get an unverified receipt, which keeps the result constructor's invariant
     * satisfied.
     */
    private static FlatGatewayProfileResult reject(
            FlatGatewayProfileFailure failure,
            String detail,
            int endpointsScanned,
            int gatewayScanned,
            int surfaceCellsScanned
    ) {
        return FlatGatewayProfileResult.rejected(
                failure,
                detail,
                receipt(endpointsScanned, gatewayScanned, surfaceCellsScanned, false)
        );
    }

    /**
     * Only the geometry flag varies; this verifier sets the other three receipt flags to false on
     * every path.
     */
    private static FlatGatewayProfileReceipt receipt(
            int endpointsScanned,
            int gatewayScanned,
            int surfaceCellsScanned,
            boolean persistedGeometryVerified
    ) {
        return new FlatGatewayProfileReceipt(
                endpointsScanned,
                gatewayScanned,
                surfaceCellsScanned,
                persistedGeometryVerified,
                false,
                false,
                false
        );
    }

    static final class VerifiedIssue {
        private VerifiedIssue() {
        }
    }
}
