/*
 * Checks a complete capital layout against one structure conflict scan per capital and against
 * world terrain, throwing IllegalArgumentException at the first hard violation. Both public entry
 * points run the private validate loop. For each capital, validate scans a rectangle that covers
 * the shape, the road-exit gateway chunk and the chunk beyond it. It then rejects any blocked
 * shape cell, optionally tests the gateway, rechecks the center terrain and, for certified
 * revisions, the strict flat-terrain fit. A gateway that fails its checks does not fail
 * validation; it is only left out of the returned set, which requireValid turns into a
 * CapitalStructureClearanceReceipt and requirePlanningValid discards. The package-level gateway
 * and external-profile helpers share one result convention: null means pass, and otherwise a stage
 * label with coordinates is returned.
 */
package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.planning.CapitalTerrainSample;
import com.ixnovik.cities.capital.planning.CapitalTerrainSampler;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.ixnovik.cities.city.surface.CitySurfaceGeometry;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Validates every capital's planned shape, center terrain and gateway against
/// the structure conflict probe.
public final class CapitalSettlementConflictValidator {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(CapitalSettlementConflictValidator.class);
    /**
     * Gateway checks run only for layouts whose plannerRevision is at least this value, so older
     * layouts always get an empty gateway set even when clearance is requested.
     */
    private static final int OPTIONAL_GATEWAY_MIN_PLANNER_REVISION = 10;

    private CapitalSettlementConflictValidator() {
    }

    /**
     * Issues materialization clearance with gateway checks switched on; the four-argument overload
     * holds the rules.
     */
    public static CapitalStructureClearanceReceipt requireValid(
            final CapitalSettlementLayout capitals,
            final PotentialStructureConflictProbe probe,
            final CapitalTerrainSampler terrain
    ) {
        return requireValid(capitals, probe, terrain, true);
    }

    /**
     * Rejects a null probe or one flagged as planning-only before any validation, so a provisional
     * view never produces a receipt.
     */
    public static CapitalStructureClearanceReceipt requireValid(
            final CapitalSettlementLayout capitals,
            final PotentialStructureConflictProbe probe,
            final CapitalTerrainSampler terrain,
            final boolean requireOptionalGatewayClearance
    ) {
        final PotentialStructureConflictProbe checkedProbe =
                Objects.requireNonNull(probe, "structure conflict probe");
        if (checkedProbe.isCapitalPlanningOnly()) {
            throw new IllegalArgumentException(
                    "A provisional planning view cannot issue materialization clearance");
        }
        final Set<CityChunk> gateways = validate(
                capitals,
                checkedProbe,
                terrain,
                requireOptionalGatewayClearance
        );
        // The root comes from the probe, which validate has already proved equal to the layout's
        // root. The receipt constructor throws when the layout has no capitals, so an empty layout
        // passes validate but still gets no receipt.
        return new CapitalStructureClearanceReceipt(
                capitals,
                checkedProbe.structurePolicyRootSha256(),
                capitals.capitals().size(),
                gateways
        );
    }

    /// Validates shape cells, center terrain and certified flat-terrain fit
    /// without gateway clearance; this method emits no materialization
    /// clearance.
    public static void requirePlanningValid(
            final CapitalSettlementLayout capitals,
            final PotentialStructureConflictProbe probe,
            final CapitalTerrainSampler terrain
    ) {
        // The gateway result is discarded and isCapitalPlanningOnly is not consulted, so a
        // provisional probe is accepted here; a null probe is still rejected inside validate.
        validate(capitals, probe, terrain, false);
    }

    /**
     * Returns the absolute gateway chunks that passed clearance; every other rule throws, and the
     * first violation ends the run with no partial result.
     */
    private static Set<CityChunk> validate(
            final CapitalSettlementLayout capitals,
            final PotentialStructureConflictProbe probe,
            final CapitalTerrainSampler terrain,
            final boolean requireOptionalGatewayClearance
    ) {
        final CapitalSettlementLayout checkedCapitals =
                Objects.requireNonNull(capitals, "capital settlement layout");
        final PotentialStructureConflictProbe checkedProbe =
                Objects.requireNonNull(probe, "potential structure conflict probe");
        final CapitalTerrainSampler checkedTerrain =
                Objects.requireNonNull(terrain, "capital terrain sampler");
        // The layout and the probe must share one structure-policy root, and each per-capital scan
        // is later compared against the layout's root as well.
        if (!checkedCapitals.structurePolicyRootSha256().equals(
                checkedProbe.structurePolicyRootSha256())) {
            throw new IllegalArgumentException(
                    "Capital plan and structure conflict probe use different policy roots");
        }
        final Set<CityChunk> safeGateways = new HashSet<>();
        for (final CapitalCity city : checkedCapitals.capitals()) {
            // The rectangle also covers the road-exit chunks, so this single scan answers the
            // gateway lookups made later in gatewayClearanceFailure.
            final PotentialStructureConflictProbe.Rectangle bounds = boundingRectangle(city);
            final PotentialStructureConflictProbe.Scan scan = Objects.requireNonNull(
                    checkedProbe.scan(bounds), "Potential structure conflict probe returned null");
            // A scan whose requestedChunks differ from the bounds might not cover every chunk
            // queried below, so both the exact request and the root must match.
            if (!bounds.equals(scan.requestedChunks())
                    || !checkedCapitals.structurePolicyRootSha256().equals(
                    scan.structurePolicyRootSha256())) {
                throw new IllegalArgumentException(
                        "Potential structure conflict scan differs from its exact request or root");
            }
            // Shape cells are relative to the city; absoluteChunkX and absoluteChunkZ map them to
            // world chunk coordinates before the scan lookup, and one blocked cell fails the whole
            // layout.
            for (final CityChunk chunk : city.shape().chunks()) {
                final int absoluteX = city.absoluteChunkX(chunk);
                final int absoluteZ = city.absoluteChunkZ(chunk);
                if (scan.blocks(absoluteX, absoluteZ)) {
                    throw new IllegalArgumentException(
                            "Capital plan stores a potentially conflicting shape cell at "
                                    + absoluteX + "," + absoluteZ);
                }
            }

            // Gateway clearance is optional: an unsafe gateway is logged and
            // left out of the receipt instead of failing the capital.
            if (requireOptionalGatewayClearance
                    && checkedCapitals.plannerRevision() >= OPTIONAL_GATEWAY_MIN_PLANNER_REVISION) {
                // Capitals without a road exit add nothing. From planner revision 15 the gateway
                // is graded against the city's own ground Y; earlier revisions use 71, the same
                // value the shorter helper overloads pass.
                city.roadExit().ifPresent(exit -> {
                    final CityChunk outward = exit.outwardChunk();
                    final int exitX = city.absoluteChunkX(outward);
                    final int exitZ = city.absoluteChunkZ(outward);
                    final String failure = gatewayClearanceFailure(
                            scan,
                            checkedTerrain,
                            city.biomeRole(),
                            exitX,
                            exitZ,
                            exit.outwardDirection(),
                            checkedCapitals.plannerRevision() >= 15
                                    ? city.cityGroundY()
                                    : 71
                    );
                    if (failure == null) {
                        // Stored in absolute chunk coordinates, which is the form the receipt
                        // derives from the layout's exits when it checks this set.
                        safeGateways.add(new CityChunk(exitX, exitZ));
                    } else {
                        // The stage text is the string returned by gatewayClearanceFailure, for
                        // example GATEWAY_STRUCTURE_BLOCKED or an EXTERNAL_GRADE entry with block
                        // coordinates.
                        LOGGER.warn(
                                "DTC_FLAT_GATEWAY_CLEARANCE_DENIED city_id={} gateway_chunk={},{} stage={}",
                                city.id(), exitX, exitZ, failure);
                    }
                });
            }

            // Sampled at the center block of the center chunk, the same point that
            // CapitalTerrainFit samples for relative chunk (0,0).
            final CapitalTerrainSample center = Objects.requireNonNull(checkedTerrain.sample(
                    CapitalSettlementPlanner.centerBlock(city.centerChunkX()),
                    CapitalSettlementPlanner.centerBlock(city.centerChunkZ())),
                    "Capital terrain sampler returned null"
            );
            // Both the biome role and the exact surface height recorded in the plan must still
            // hold, so a one-block change in surfaceY fails the layout.
            if (!center.matches(city.biomeRole()) || center.surfaceY() != city.surfaceY()) {
                throw new IllegalArgumentException(
                        "Capital physical center is no longer exact matching terrain: "
                                + city.id()
                );
            }

            // Revisions with a certified flat-terrain fit are rechecked with the
            // strict legacy assessment.
            if (CapitalSettlementLayout.hasCertifiedFlatTerrainFit(
                    checkedCapitals.plannerRevision())) {
                // This recheck uses a fresh cache and the ideal first-free Y of 72, not the city's
                // ground Y. It fails on any wet sample or on a border or halo delta above 3.
                final CapitalTerrainFit.Assessment fit = CapitalTerrainFit.assessStrictLegacy(
                        city.shape(), city.centerChunkX(), city.centerChunkZ(),
                        city.biomeRole(), checkedTerrain);
                if (!fit.acceptable()) {
                    throw new IllegalArgumentException(
                            "Capital flat terrain fit changed or is unsafe: " + city.id()
                                    + " reason=" + fit.failure()
                                    + " worst_delta=" + fit.worstDelta()
                                    + " wet=" + fit.wetCount());
                }
            }
        }
        // Immutable copy handed on to the receipt.
        return Set.copyOf(safeGateways);
    }

    /**
     * Pass/fail form of the external profile test, using a planned first-free Y of 71.
     */
    static boolean exactExternalProfile(
            final CapitalTerrainSampler terrain,
            final DtcBiomeRole role,
            final int outwardX,
            final int outwardZ,
            final PrimaryTraderSite.Direction outward
    ) {
        return exactExternalProfile(
                terrain, role, outwardX, outwardZ, outward,
                71
        );
    }

    /**
     * True exactly when exactExternalProfileFailure finds no failing sample.
     */
    static boolean exactExternalProfile(
            final CapitalTerrainSampler terrain,
            final DtcBiomeRole role,
            final int outwardX,
            final int outwardZ,
            final PrimaryTraderSite.Direction outward,
            final int plannedFirstFreeY
    ) {
        return exactExternalProfileFailure(
                terrain, role, outwardX, outwardZ, outward, plannedFirstFreeY
        ) == null;
    }

    static String exactExternalProfileFailure(
            final CapitalTerrainSampler terrain,
            final DtcBiomeRole role,
            final int outwardX,
            final int outwardZ,
            final PrimaryTraderSite.Direction outward
    ) {
        return exactExternalProfileFailure(
                terrain, role, outwardX, outwardZ, outward,
                71
        );
    }

    /**
     * Tests 13 blocks in the row just beyond the gateway chunk's outward edge against biome,
     * dryness and grade. Returns the first failure label with its coordinates, or null when every
     * sample passes.
     */
    static String exactExternalProfileFailure(
            final CapitalTerrainSampler terrain,
            final DtcBiomeRole role,
            final int outwardX,
            final int outwardZ,
            final PrimaryTraderSite.Direction outward,
            final int plannedFirstFreeY
    ) {
        // Converts chunk coordinates to the chunk's block origin; multiplyExact throws
        // ArithmeticException instead of wrapping for far-out chunks.
        final int gatewayBlockX = Math.multiplyExact(outwardX, 16);
        final int gatewayBlockZ = Math.multiplyExact(outwardZ, 16);
        final int landingSampleCount = 13;
        // Samples the line of blocks just outside the gateway chunk's outward edge.
        for (int i = 0; i < landingSampleCount; i++) {
            // Samples cover local offsets 1 through 13 along the edge, leaving out 0, 14 and 15.
            // NORTH and EAST walk upward while SOUTH and WEST walk downward, which decides which
            // failing block is reported first. Example: NORTH at chunk (2,5) has origin (32,80)
            // and samples x=33..45 at z=79.
            final int sampleX = switch (outward) {
                case NORTH -> gatewayBlockX + 1 + i;
                case SOUTH -> gatewayBlockX + 13 - i;
                case EAST -> gatewayBlockX + 16;
                case WEST -> gatewayBlockX - 1;
            };
            final int sampleZ = switch (outward) {
                case NORTH -> gatewayBlockZ - 1;
                case SOUTH -> gatewayBlockZ + 16;
                case EAST -> gatewayBlockZ + 1 + i;
                case WEST -> gatewayBlockZ + 13 - i;
            };
            final CapitalTerrainSample sample = Objects.requireNonNull(
                    terrain.sample(sampleX, sampleZ),
                    "Capital external gateway terrain sampler returned null"
            );
            if (!sample.matches(role)) {
                return "EXTERNAL_BIOME x=" + sampleX + ",z=" + sampleZ;
            }
            if (!sample.isDryLand()) {
                return "EXTERNAL_WET x=" + sampleX + ",z=" + sampleZ;
            }
            // The accepted band runs from the planned Y minus 2 to the planned Y plus 3,
            // inclusive. With 71, a surface Y of 69 through 74 passes, while 68 or 75 fails.
            if (sample.surfaceY() < plannedFirstFreeY - 2
                    || sample.surfaceY() > plannedFirstFreeY + 3) {
                return "EXTERNAL_GRADE x=" + sampleX + ",z=" + sampleZ
                        + ",first_free_y=" + sample.surfaceY();
            }
        }
        return null;
    }

    /**
     * Uses the default planned first-free Y of 71.
     */
    static String gatewayClearanceFailure(
            final PotentialStructureConflictProbe.Scan scan,
            final CapitalTerrainSampler terrain,
            final DtcBiomeRole role,
            final int outwardX,
            final int outwardZ,
            final PrimaryTraderSite.Direction outward
    ) {
        return gatewayClearanceFailure(
                scan, terrain, role, outwardX, outwardZ, outward,
                71
        );
    }

    /**
     * Stages run in a fixed order and the first failure wins: structure on the gateway chunk,
     * structure on the next chunk outward, every block of the gateway chunk, then the external
     * edge profile. The scan must cover both chunks, which boundingRectangle ensures on the
     * validate path.
     */
    static String gatewayClearanceFailure(
            final PotentialStructureConflictProbe.Scan scan,
            final CapitalTerrainSampler terrain,
            final DtcBiomeRole role,
            final int outwardX,
            final int outwardZ,
            final PrimaryTraderSite.Direction outward,
            final int plannedFirstFreeY
    ) {
        // The exit chunk is the gateway chunk moved one step in the outward direction, with
        // overflow throwing.
        final int exitX = Math.addExact(outwardX, outward.chunkOffsetX());
        final int exitZ = Math.addExact(outwardZ, outward.chunkOffsetZ());
        if (scan.blocks(outwardX, outwardZ)) {
            return "GATEWAY_STRUCTURE_BLOCKED";
        }
        if (scan.blocks(exitX, exitZ)) {
            return "EXTERNAL_STRUCTURE_BLOCKED";
        }
        final String gatewayBody = plannedGatewayBodyFailure(
                terrain, role, outwardX, outwardZ, plannedFirstFreeY
        );
        if (gatewayBody != null) {
            return gatewayBody;
        }
        return exactExternalProfileFailure(
                terrain, role, outwardX, outwardZ, outward,
                plannedFirstFreeY
        );
    }

    /**
     * Tests all 256 blocks of the gateway chunk, x outer and z inner. The planned ground Y is
     * reported in the failure text next to the sample's first-free and ocean-floor heights.
     */
    private static String plannedGatewayBodyFailure(
            final CapitalTerrainSampler terrain,
            final DtcBiomeRole role,
            final int outwardX,
            final int outwardZ,
            final int plannedFirstFreeY
    ) {
        for (int localX = 0; localX < 16; localX++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                final int blockX = Math.addExact(Math.multiplyExact(outwardX, 16), localX);
                final int blockZ = Math.addExact(Math.multiplyExact(outwardZ, 16), localZ);
                final CapitalTerrainSample sample = Objects.requireNonNull(
                        terrain.sample(blockX, blockZ),
                        "Capital gateway terrain sampler returned null"
                );
                if (!sample.matches(role)) {
                    return "GATEWAY_BODY_BIOME x=" + blockX + ",z=" + blockZ;
                }
                if (!CitySurfaceGeometry.flatGatewayBodyMaterializable(
                        sample, role
                )) {
                    return "GATEWAY_BODY_UNWRITABLE x=" + blockX
                            + ",z=" + blockZ
                            + ",first_free_y=" + sample.surfaceY()
                            + ",ocean_floor_y=" + sample.oceanFloorY()
                            + ",planned_ground_y=" + plannedFirstFreeY;
                }
            }
        }
        return null;
    }

    /**
     * Smallest absolute chunk rectangle covering every shape cell plus, when there is a road exit,
     * the gateway chunk and the exit chunk beyond it. An empty shape makes orElseThrow throw
     * NoSuchElementException. Example: a shape spanning x 10..14 with a gateway at x 15 and a
     * direction offset of +1 widens maxX to 16.
     */
    private static PotentialStructureConflictProbe.Rectangle boundingRectangle(
            final CapitalCity city
    ) {
        int minimumX = city.shape().chunks().stream().mapToInt(city::absoluteChunkX).min().orElseThrow();
        int maximumX = city.shape().chunks().stream().mapToInt(city::absoluteChunkX).max().orElseThrow();
        int minimumZ = city.shape().chunks().stream().mapToInt(city::absoluteChunkZ).min().orElseThrow();
        int maximumZ = city.shape().chunks().stream().mapToInt(city::absoluteChunkZ).max().orElseThrow();
        if (city.roadExit().isPresent()) {
            final CityChunk outward = city.roadExit().orElseThrow().outwardChunk();
            final int outwardX = city.absoluteChunkX(outward);
            final int outwardZ = city.absoluteChunkZ(outward);
            minimumX = Math.min(minimumX, outwardX);
            maximumX = Math.max(maximumX, outwardX);
            minimumZ = Math.min(minimumZ, outwardZ);
            maximumZ = Math.max(maximumZ, outwardZ);
            final int exitX = Math.addExact(outwardX, city.roadExit().orElseThrow().outwardDirection().chunkOffsetX());
            final int exitZ = Math.addExact(outwardZ, city.roadExit().orElseThrow().outwardDirection().chunkOffsetZ());
            minimumX = Math.min(minimumX, exitX);
            maximumX = Math.max(maximumX, exitX);
            minimumZ = Math.min(minimumZ, exitZ);
            maximumZ = Math.max(maximumZ, exitZ);
        }
        // Arguments go in min-X, min-Z, max-X, max-Z order.
        return new PotentialStructureConflictProbe.Rectangle(
                minimumX,
                minimumZ,
                maximumX,
                maximumZ
        );
    }
}
