/*
 * Checks that a prepared tunnel portal construction group matches the verified road plan bundle
 * and the native evidence demand, and returns true only when every check passes. Both verify
 * overloads delegate to verifyInternal. It first compares identity roots and revisions. It then
 * reopens each member chunk from the chunk archive and gathers cells, block writes, station tunnel
 * claims and evidence purposes into shared maps. From these it derives the station centre, checks
 * the shell, bore, neighbour stations, optional portal forefield and access columns. Finally it
 * recomputes the group root with CanonicalSha256 and compares it with the stored root.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.CurvedTunnelGroupGeometry;
import com.ixnovik.roadnetwork.materialization.MaterialVariant;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkCodec;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.materialization.coverage.PhysicalStructureWriteCoverageBinding;
import com.ixnovik.roadnetwork.materialization.coverage.VerifiedPhysicalStructureSlice;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.structure.StructureKind;
import com.ixnovik.roadnetwork.structure.physical.DecodedPhysicalStructurePlanIndex;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;
import com.ixnovik.roadnetwork.structure.physical.TunnelPortalForefield;
import com.ixnovik.roadnetwork.structure.physical.evidence.CompleteNativeEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.DecodedCompleteNativeEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds only static checks; the private constructor keeps it from being instantiated.
 */
final class TunnelStationGroupPlanVerifier {
    private TunnelStationGroupPlanVerifier() {
    }

    /**
     * Entry point used without a plan index. Groups flagged stationPartitionV9 need the plan index
     * for their forefield checks, so they are refused here before any archive read; every other
     * group goes through verifyInternal with a null index.
     */
    static boolean verify(
            VerifiedRoadPlanBundle bundle,
            DecodedCompleteNativeEvidenceDemand demand,
            PreparedChunkWorkPackage pcwp,
            PreparedTunnelPortalConstructionGroup group
    ) {
        if (group != null && group.stationPartitionV9()) {
            return false;
        }
        return verifyInternal(bundle, demand, pcwp, group, null);
    }

    /**
     * Entry point that supplies a plan index. verifyInternal reads the index only when the group
     * is flagged stationPartitionV9, so for other groups the extra argument has no effect.
     */
    static boolean verify(
            VerifiedRoadPlanBundle bundle,
            DecodedCompleteNativeEvidenceDemand demand,
            PreparedChunkWorkPackage pcwp,
            PreparedTunnelPortalConstructionGroup group,
            DecodedPhysicalStructurePlanIndex planIndex
    ) {
        return verifyInternal(bundle, demand, pcwp, group, planIndex);
    }

    private static boolean verifyInternal(
            VerifiedRoadPlanBundle bundle,
            DecodedCompleteNativeEvidenceDemand demand,
            PreparedChunkWorkPackage pcwp,
            PreparedTunnelPortalConstructionGroup group,
            DecodedPhysicalStructurePlanIndex planIndex
    ) {
        // This flag selects three things below: the forefield path, completeAccessV9 instead of
        // completeAccess, and the hash domain label used for the group root.
        boolean requiresPlanIndex = group != null && group.stationPartitionV9();
        // Cheap identity gate, run before any archive read. Every group must be stationPartitionV8
        // and must be one of the caller's slice groups. World, plan, physical-plan, manifest and
        // evidence-policy roots, dimension and route revision must agree across bundle, demand and
        // group. Plan-index groups also need index format 4 with the matching root and revision.
        // Other groups accept accessBlocks 0, or else it must equal the policy's
        // tunnelPortalAccessBlocks. Plan-index groups have accessBlocks checked against the
        // forefield later.
        if (bundle == null
                || demand == null
                || pcwp == null
                || group == null
                || !group.stationPartitionV8()
                || (requiresPlanIndex && (
                        planIndex == null
                                || planIndex.planFormatVersion() != 4
                                || !planIndex.planRootSha256().equals(group.physicalPlanRootSha256())
                                || planIndex.routeRevision() != group.routeRevision()
                ))
                || !pcwp.slice().tunnelConstructionGroups().contains(group)
                || !bundle.archivePreflight().matches(bundle.manifest(), bundle.chunkArchive(), bundle.materialPalette())
                || !bundle.manifest().worldIdentityRootSha256().equals(group.worldIdentityRootSha256())
                || !bundle.manifest().dimension().equals(group.dimension())
                || bundle.manifest().revision() != group.routeRevision()
                || !bundle.chunkArchive().planRootSha256().equals(group.planRootSha256())
                || !demand.planManifestRootSha256().equals(bundle.manifest().rootSha256())
                || !demand.chunkArchiveRootSha256().equals(bundle.manifest().chunkArchiveSha256())
                || !demand.physicalPlanRootSha256().equals(group.physicalPlanRootSha256())
                || !demand.evidencePolicyRootSha256().equals(group.evidencePolicyRootSha256())
                || demand.routeRevision() != group.routeRevision()
                || (!requiresPlanIndex
                        && group.accessBlocks() != 0
                        && group.accessBlocks() != demand.evidencePolicy().tunnelPortalAccessBlocks())
        ) {
            return false;
        }
        // IOException from archive reads and RuntimeException from decoding or from the
        // addExact/subtractExact helpers are both turned into a false verdict by the catch at the
        // end.
        try {
            // These maps are filled across all member chunks and shared by every later check.
            // Cells and evidence cells reject duplicate positions. Writes use plain put, so a
            // position written in two chunks keeps the later chunk's write.
            Map<Position, PreparedTunnelPortalConstructionGroup.Cell> cells = new HashMap<>();
            Map<Position, PreparedBlockWrite> writes = new HashMap<>();
            Set<Position> protectedTunnelPositions = new HashSet<>();
            List<PhysicalStructureClaim> tunnelClaims = new ArrayList<>();
            Map<Position, List<PhysicalEvidencePurpose>> evidencePurposes = new HashMap<>();
            // Each member chunk is reopened from the archive instead of trusting in-memory
            // packages. For the caller's own chunk, the archived slice must have the same root as
            // pcwp, which ties the caller's package to the archive.
            for (ChunkKey chunk : group.memberChunks()) {
                PreparedChunkWorkPackage chunkPcwp = reopen(bundle, group, chunk);
                if (chunkPcwp == null
                        || (chunk.equals(pcwp.slice().chunk())
                                && !chunkPcwp.slice().rootSha256().equals(pcwp.slice().rootSha256()))) {
                    return false;
                }
                // The chunk must hold exactly one group with this root (groupIn). That group must
                // equal the caller's group field by field, and it must match the chunk's own
                // physical coverage, which may be absent (null).
                PreparedTunnelPortalConstructionGroup chunkGroup =
                        groupIn(chunkPcwp, group.groupRootSha256());
                if (chunkGroup == null
                        || !sameGroup(group, chunkGroup)
                        || !chunkGroup.matchesLocalPhysicalCoverage(
                                chunkPcwp.slice()
                                        .structureProof()
                                        .physicalCoverage()
                                        .orElse(null)
                        )) {
                    return false;
                }
                // All writes of the slice are collected, not only the group's cells. Access cells
                // and forefield claims are later looked up by position in this map.
                for (PreparedBlockWrite write : chunkPcwp.slice().writes()) {
                    writes.put(new Position(write.x(), write.y(), write.z()), write);
                }
                // A group cell may not sit under the chunk's protection mask. It may also not be
                // claimed by two member chunks: putIfAbsent returns the earlier cell, and that
                // causes rejection.
                for (PreparedTunnelPortalConstructionGroup.Cell cell : chunkGroup.localCells()) {
                    Position position = new Position(cell.x(), cell.y(), cell.z());
                    if (chunkPcwp.protectionMask().forbids(cell.x(), cell.y(), cell.z())
                            || cells.putIfAbsent(position, cell) != null) {
                        return false;
                    }
                }
                // Physical coverage is optional, so a chunk without it adds no tunnel claims. Only
                // TUNNEL claims with the group's manifest root and station count. Each such
                // claim's write position must be new across all member chunks.
                VerifiedPhysicalStructureSlice physical =
                        chunkPcwp.slice().structureProof().physicalCoverage().orElse(null);
                if (physical != null) {
                    for (PhysicalStructureWriteCoverageBinding binding : physical.bindings()) {
                        PhysicalStructureClaim claim = binding.claim();
                        if (claim.structureKind() == StructureKind.TUNNEL
                                && claim.manifestRootSha256().equals(group.manifestRootSha256())
                                && claim.structureStation() == group.station()
                        ) {
                            PreparedBlockWrite write = binding.write();
                            if (!protectedTunnelPositions.add(new Position(write.x(), write.y(), write.z()))) {
                                return false;
                            }
                            tunnelClaims.add(claim);
                        }
                    }
                }
                // Every member chunk needs a demand slice for the group's dimension. Evidence
                // cells are keyed by position, and a repeat across chunks rejects the group.
                var demandSlice = demand.slice(group.dimension(), chunk);
                CompleteNativeEvidenceDemand.Chunk demandChunk = demandSlice.orElse(null);
                if (demandChunk == null) {
                    return false;
                }
                for (CompleteNativeEvidenceDemand.Cell cell : demandChunk.cells()) {
                    if (evidencePurposes.putIfAbsent(
                            new Position(cell.x(), cell.y(), cell.z()),
                            cell.purposes()
                    ) != null) {
                        return false;
                    }
                }
            }
            // At least one station claim is required, and every claimed tunnel position must also
            // be a group cell. The reverse is not required: cells without a claim are treated as
            // access cells further down.
            if (tunnelClaims.isEmpty() || !cells.keySet().containsAll(protectedTunnelPositions)) {
                return false;
            }
            // All station claims must share the first claim's route id. That id is then required
            // of neighbour claims and the forefield, and it is hashed into each access write root.
            String exactRouteId = tunnelClaims.getFirst().routeId();
            if (tunnelClaims.stream().anyMatch(claim -> !exactRouteId.equals(claim.routeId()))) {
                return false;
            }

            // Curve partitions derive the centre from the floor's shape (chamber or row); other
            // groups need a 13-block straight floor row with the road layout checked in
            // stationCenter.
            boolean curvePartition = group.curvePartitionV10();
            StationCenter center = curvePartition
                    ? curvedCenter(tunnelClaims, group.partitionShape())
                    : stationCenter(tunnelClaims);
            if (center == null) {
                return false;
            }
            // A group is a portal when any claim is a portal ring. This must agree with
            // accessBlocks > 0: a ring with accessBlocks 0 fails, and no ring with accessBlocks 3
            // fails. Straight groups always need a complete shell and bore. Curved groups need one
            // only when they are portals, and then with the under-floor shell also required.
            boolean portal = tunnelClaims.stream().anyMatch(claim ->
                    claim.role() == PhysicalStructureRole.TUNNEL_PORTAL_RING
                            || claim.role() == PhysicalStructureRole.TUNNEL_BOX_PORTAL_RING);
            if (portal != group.accessBlocks() > 0
                    || (!curvePartition && !completeShellAndBore(tunnelClaims, center, portal))
                    || (curvePartition
                            && portal
                            && !completeShellAndBore(tunnelClaims, center, true))
            ) {
                return false;
            }
            // An empty previous root means there is no previous neighbour. Straight groups expect
            // station - 1 and pass an empty seam root; curved groups use the stored
            // previousStation and seam root. The last arguments require the neighbour's next
            // pointer to name this group and this centre's chunk.
            PartitionNeighbor previousNeighbor = group.previousStationGroupRootSha256().isEmpty()
                    ? null
                    : neighbor(
                            bundle,
                            group,
                            group.previousStationGroupRootSha256(),
                            group.previousStationCenterChunk(),
                            curvePartition ? group.previousStation() : group.station() - 1,
                            ChunkKey.containing(center.x(), center.z()),
                            exactRouteId,
                            true,
                            curvePartition ? group.previousSeamRootSha256() : ""
                    );
            StationCenter previous = previousNeighbor == null ? null : previousNeighbor.center();
            // Mirror of the previous lookup: straight groups expect station + 1, curved groups use
            // nextStation. fromNext is false, so the neighbour's previous pointer must point back
            // here.
            PartitionNeighbor nextNeighbor = group.nextStationGroupRootSha256().isEmpty()
                    ? null
                    : neighbor(
                            bundle,
                            group,
                            group.nextStationGroupRootSha256(),
                            group.nextStationCenterChunk(),
                            curvePartition ? group.nextStation() : group.station() + 1,
                            ChunkKey.containing(center.x(), center.z()),
                            exactRouteId,
                            false,
                            curvePartition ? group.nextSeamRootSha256() : ""
                    );
            StationCenter next = nextNeighbor == null ? null : nextNeighbor.center();
            // Station 0 must have no previous neighbour, and every other station must have one. A
            // declared next root must resolve to a neighbour, and a group with no next root must
            // be a portal. For straight partitions both neighbour centres must sit one block away
            // at the same Y.
            if ((group.station() == 0 ? previous != null : previous == null)
                    || (!group.nextStationGroupRootSha256().isEmpty() && next == null)
                    || (group.nextStationGroupRootSha256().isEmpty() && !portal)
                    || (!curvePartition && previous != null && !adjacent(center, previous))
                    || (!curvePartition && next != null && !adjacent(center, next))
            ) {
                return false;
            }
            // Curved groups recompute their section and seams from their own claims and the
            // neighbours' claims. The section centre must equal the derived centre, and the
            // geometry, outer-boundary and seam roots must equal the roots stored in the group. An
            // IllegalArgumentException from the geometry check counts as a mismatch.
            if (curvePartition) {
                CurvedTunnelGroupGeometry.LocalVerification geometry;
                try {
                    geometry = CurvedTunnelGroupGeometry.verifyLocal(
                            group.manifestRootSha256(),
                            tunnelClaims,
                            previousNeighbor == null ? null : previousNeighbor.claims(),
                            nextNeighbor == null ? null : nextNeighbor.claims(),
                            group.partitionShape()
                    );
                } catch (IllegalArgumentException exception) {
                    return false;
                }
                CurvedTunnelGroupGeometry.Section section = geometry.section();
                if (section.centerX() != center.x()
                        || section.floorY() != center.y()
                        || section.centerZ() != center.z()
                        || !section.geometryRootSha256().equals(group.curveGeometryRootSha256())
                        || !section.outerBoundaryRootSha256().equals(group.outerBoundaryRootSha256())
                        || !geometry.previousSeamRootSha256().equals(group.previousSeamRootSha256())
                        || !geometry.nextSeamRootSha256().equals(group.nextSeamRootSha256())
                ) {
                    return false;
                }
            }

            // Only plan-index groups look up a forefield; for the rest it stays null, and the hash
            // and access checks below branch on requiresPlanIndex accordingly.
            TunnelPortalForefield forefield = null;
            if (requiresPlanIndex) {
                forefield = planIndex
                        .portalForefield(group.dimension(), group.manifestRootSha256(), group.station())
                        .orElse(null);
                // The inward neighbour lies towards the tunnel interior; the forefield points away from it.
                StationCenter inward = group.station() == 0 ? next : previous;
                // The forefield must belong to a portal and match the group's root, access length,
                // route and revision, and sit at the station centre. Its outward step is centre
                // minus inward centre: centre (10,64,20) with inward (10,64,21) gives outward
                // (0,-1). Its physical claims are then checked in completeForefieldPhysical.
                if (!portal
                        || inward == null
                        || forefield == null
                        || !forefield.rootSha256().equals(group.portalForefieldRootSha256())
                        || forefield.accessBlocks() != group.accessBlocks()
                        || !forefield.routeId().equals(exactRouteId)
                        || forefield.routeRevision() != group.routeRevision()
                        || forefield.portal().x() != center.x()
                        || forefield.portal().y() != center.y()
                        || forefield.portal().z() != center.z()
                        || forefield.outwardX() != center.x() - inward.x()
                        || forefield.outwardZ() != center.z() - inward.z()
                        || !completeForefieldPhysical(forefield, tunnelClaims, writes, evidencePurposes)
                ) {
                    return false;
                }
            }

            // Claim roots are sorted with natural String order (sort(null)), so the recomputed
            // hash does not depend on the order in which member chunks or bindings were read.
            List<String> protectedRoots = new ArrayList<>(tunnelClaims.size());
            tunnelClaims.forEach(claim -> protectedRoots.add(claim.rootSha256()));
            protectedRoots.sort(null);
            List<String> accessRoots = new ArrayList<>();
            Map<Column, List<PreparedTunnelPortalConstructionGroup.Cell>> accessCells = new HashMap<>();
            // Every cell that is not a claimed tunnel position is an access cell, and only portal
            // groups may have any. Its write must use the cell's final material slot. Its evidence
            // must include the purpose its stage implies: closure means clearance, subgrade
            // underbuild means foundation, other underbuild means surface. SHELL maps to null and
            // is rejected.
            for (Map.Entry<Position, PreparedTunnelPortalConstructionGroup.Cell> entry : cells.entrySet()) {
                if (protectedTunnelPositions.contains(entry.getKey())) {
                    continue;
                }
                if (!portal) {
                    return false;
                }
                var cell = entry.getValue();
                PreparedBlockWrite write = writes.get(entry.getKey());
                if (write == null || !write.materialSlot().equals(cell.finalMaterial())) {
                    return false;
                }
                PhysicalEvidencePurpose expected = switch (cell.stage()) {
                    case NATURAL_CLOSURE -> PhysicalEvidencePurpose.TUNNEL_PORTAL_ACCESS_CLEARANCE;
                    case UNDERBUILD -> cell.finalMaterial().role() == com.ixnovik.roadnetwork.materialization.MaterialRole.ROAD_SUBGRADE
                            ? PhysicalEvidencePurpose.TUNNEL_PORTAL_ACCESS_FOUNDATION
                            : PhysicalEvidencePurpose.TUNNEL_PORTAL_ACCESS_SURFACE;
                    case SHELL -> null;
                };
                if (expected == null
                        || !evidencePurposes.getOrDefault(entry.getKey(), List.of()).contains(expected)
                ) {
                    return false;
                }
                // Access cells are grouped by column for the per-column layout checks, and each
                // adds a root over its final write for the group hash.
                accessCells.computeIfAbsent(
                        new Column(cell.x(), cell.z()),
                        ignored -> new ArrayList<>()
                ).add(cell);
                accessRoots.add(accessWriteRoot(exactRouteId, write));
            }
            // Portal groups must also have the exact access layout. Plan-index groups are checked
            // row by row against the forefield, writes and evidence; other groups get the
            // column-count check in completeAccess. The inner station is next for station 0 and
            // previous otherwise.
            if (portal
                    && (requiresPlanIndex
                            ? !completeAccessV9(
                                    group,
                                    tunnelClaims,
                                    center,
                                    group.station() == 0 ? next : previous,
                                    forefield,
                                    accessCells,
                                    writes,
                                    evidencePurposes
                            )
                            : !completeAccess(
                                    group,
                                    tunnelClaims,
                                    center,
                                    group.station() == 0 ? next : previous,
                                    accessCells
                            ))
            ) {
                return false;
            }

            // cells is a HashMap, so access roots arrive in arbitrary order; sorting keeps the
            // hash stable.
            accessRoots.sort(null);
            // Recompute the group root from its identity, claims and access writes.
            CanonicalSha256 sha = new CanonicalSha256(
                    curvePartition
                            ? "dtc-road-network:tunnel-construction-group:v5-curve"
                            : requiresPlanIndex
                            ? "dtc-road-network:tunnel-construction-group:v4-forefield"
                            : "dtc-road-network:tunnel-construction-group:v3-single-station"
            )
                    .put(group.worldIdentityRootSha256()).put(group.planRootSha256())
                    .put(group.physicalPlanRootSha256()).put(group.manifestRootSha256())
                    .put(group.dimension()).put(group.routeRevision()).put(group.station())
                    .put(group.innerStation()).put(exactRouteId)
                    .put(group.evidencePolicyRootSha256()).put(group.accessBlocks())
                    .put(group.memberChunks().size());
            // The forefield root is hashed only on the plan-index path, where forefield was
            // required to be non-null above.
            if (requiresPlanIndex) {
                sha.put(forefield.rootSha256());
            }
            if (curvePartition) {
                sha.put(group.partitionShape().name())
                        .put(group.curveGeometryRootSha256())
                        .put(group.outerBoundaryRootSha256())
                        .put(group.previousStation())
                        .put(group.previousSeamRootSha256())
                        .put(group.nextStation())
                        .put(group.nextSeamRootSha256());
            }
            // Member chunks are hashed in list order, not sorted, so reordering memberChunks
            // changes the root. Each list is preceded by its size, which keeps the boundaries
            // between the chunk, claim and access lists fixed.
            group.memberChunks().forEach(chunk -> sha.put(chunk.x()).put(chunk.z()));
            sha.put(protectedRoots.size());
            protectedRoots.forEach(sha::put);
            sha.put(accessRoots.size());
            accessRoots.forEach(sha::put);
            // The final verdict is that the recomputed root equals the stored root; all the
            // earlier checks only narrow what can reach this comparison.
            return sha.finish().equals(group.groupRootSha256());
        } catch (IOException | RuntimeException exception) {
            return false;
        }
    }

    /**
     * Reads the exact archived record for one chunk and decodes it against the group's plan root
     * and dimension. It returns null when the record is missing or the decoded slice fails the
     * archive preflight. Decoding errors propagate to verifyInternal's catch.
     */
    private static PreparedChunkWorkPackage reopen(
            VerifiedRoadPlanBundle bundle,
            PreparedTunnelPortalConstructionGroup group,
            ChunkKey chunk
    ) throws IOException {
        byte[] record = bundle.chunkArchive().readExact(chunk);
        if (record == null) {
            return null;
        }
        PreparedChunkWorkPackage decoded = PreparedChunkWorkCodec.decode(
                record,
                group.planRootSha256(),
                group.dimension(),
                chunk
        );
        return bundle.archivePreflight().matchesSlice(decoded.slice()) ? decoded : null;
    }

    /**
     * Finds the group with the given root in a package. It returns null when there is none and
     * also when two groups share the root, so callers never pick one of several duplicates.
     */
    private static PreparedTunnelPortalConstructionGroup groupIn(
            PreparedChunkWorkPackage pcwp,
            String rootSha256
    ) {
        PreparedTunnelPortalConstructionGroup result = null;
        for (PreparedTunnelPortalConstructionGroup group : pcwp.slice().tunnelConstructionGroups()) {
            if (!group.groupRootSha256().equals(rootSha256)) {
                continue;
            }
            if (result != null) {
                return null;
            }
            result = group;
        }
        return result;
    }

    /**
     * Field-by-field equality used to prove that every member chunk carries the same group. Only
     * actual is required to be stationPartitionV8. Centre chunks are compared with Objects.equals,
     * so two null centre chunks count as equal.
     */
    private static boolean sameGroup(
            PreparedTunnelPortalConstructionGroup expected,
            PreparedTunnelPortalConstructionGroup actual
    ) {
        return actual.stationPartitionV8()
                && expected.groupRootSha256().equals(actual.groupRootSha256())
                && expected.planRootSha256().equals(actual.planRootSha256())
                && expected.dimension().equals(actual.dimension())
                && expected.routeRevision() == actual.routeRevision()
                && expected.station() == actual.station()
                && expected.innerStation() == actual.innerStation()
                && expected.accessBlocks() == actual.accessBlocks()
                && expected.memberChunks().equals(actual.memberChunks())
                && expected.manifestRootSha256().equals(actual.manifestRootSha256())
                && expected.worldIdentityRootSha256().equals(actual.worldIdentityRootSha256())
                && expected.physicalPlanRootSha256().equals(actual.physicalPlanRootSha256())
                && expected.evidencePolicyRootSha256().equals(actual.evidencePolicyRootSha256())
                && expected.portalForefieldRootSha256().equals(actual.portalForefieldRootSha256())
                && expected.partitionShape() == actual.partitionShape()
                && expected.curveGeometryRootSha256().equals(actual.curveGeometryRootSha256())
                && expected.outerBoundaryRootSha256().equals(actual.outerBoundaryRootSha256())
                && expected.previousStation() == actual.previousStation()
                && expected.previousSeamRootSha256().equals(actual.previousSeamRootSha256())
                && expected.previousStationGroupRootSha256().equals(actual.previousStationGroupRootSha256())
                && Objects.equals(expected.previousStationCenterChunk(), actual.previousStationCenterChunk())
                && expected.nextStation() == actual.nextStation()
                && expected.nextSeamRootSha256().equals(actual.nextSeamRootSha256())
                && expected.nextStationGroupRootSha256().equals(actual.nextStationGroupRootSha256())
                && Objects.equals(expected.nextStationCenterChunk(), actual.nextStationCenterChunk());
    }

    /**
     * Loads and checks one neighbour station group and returns its derived centre and claims, or
     * null on any mismatch. fromNext is true when the neighbour is the previous station: then the
     * neighbour's next-side fields must point back at this group's station, seam, centre chunk and
     * root.
     */
    private static PartitionNeighbor neighbor(
            VerifiedRoadPlanBundle bundle,
            PreparedTunnelPortalConstructionGroup group,
            String neighborGroupRoot,
            ChunkKey neighborCenterChunk,
            int expectedStation,
            ChunkKey expectedStationCenterChunk,
            String exactRouteId,
            boolean fromNext,
            String expectedSeamRoot
    ) throws IOException {
        if (neighborGroupRoot.isEmpty()) {
            return null;
        }
        // A missing centre chunk, or a negative expected station (station 0 minus one for straight
        // groups), yields no neighbour.
        if (neighborCenterChunk == null || expectedStation < 0) {
            return null;
        }
        PreparedChunkWorkPackage chunkPcwp = reopen(bundle, group, neighborCenterChunk);
        if (chunkPcwp == null) {
            return null;
        }
        PreparedTunnelPortalConstructionGroup neighbor = groupIn(chunkPcwp, neighborGroupRoot);
        if (neighbor == null
                || !neighbor.stationPartitionV8()
                || neighbor.station() != expectedStation
                || !neighbor.manifestRootSha256().equals(group.manifestRootSha256())
                || !neighbor.evidencePolicyRootSha256().equals(group.evidencePolicyRootSha256())
                || !neighbor.memberChunks().contains(neighborCenterChunk)
                || group.curvePartitionV10() != neighbor.curvePartitionV10()
                || (group.curvePartitionV10()
                        && (fromNext ? neighbor.nextStation() : neighbor.previousStation()) != group.station())
                || (group.curvePartitionV10()
                        && !(fromNext ? neighbor.nextSeamRootSha256() : neighbor.previousSeamRootSha256())
                                .equals(expectedSeamRoot))
                || !Objects.equals(
                        fromNext
                                ? neighbor.nextStationCenterChunk()
                                : neighbor.previousStationCenterChunk(),
                        expectedStationCenterChunk
                )
                || !(fromNext
                        ? neighbor.nextStationGroupRootSha256()
                        : neighbor.previousStationGroupRootSha256())
                        .equals(group.groupRootSha256())) {
            return null;
        }
        // Gathers the neighbour's station claims from all its member chunks, each of which must
        // carry an identical group with matching coverage. A claim on another route makes the
        // whole neighbour invalid.
        List<PhysicalStructureClaim> claims = new ArrayList<>();
        for (ChunkKey chunk : neighbor.memberChunks()) {
            PreparedChunkWorkPackage pcwp = reopen(bundle, neighbor, chunk);
            if (pcwp == null) {
                return null;
            }
            PreparedTunnelPortalConstructionGroup memberGroup =
                    groupIn(pcwp, neighborGroupRoot);
            if (memberGroup == null
                    || !sameGroup(neighbor, memberGroup)
                    || !memberGroup.matchesLocalPhysicalCoverage(
                            pcwp.slice()
                                    .structureProof()
                                    .physicalCoverage()
                                    .orElse(null)
                    )) {
                return null;
            }
            VerifiedPhysicalStructureSlice physical =
                    pcwp.slice().structureProof().physicalCoverage().orElse(null);
            // A member chunk without physical coverage still passed the group checks; it simply
            // adds no claims.
            if (physical == null) {
                continue;
            }
            for (PhysicalStructureWriteCoverageBinding binding : physical.bindings()) {
                PhysicalStructureClaim claim = binding.claim();
                if (claim.structureKind() == StructureKind.TUNNEL
                        && claim.manifestRootSha256().equals(group.manifestRootSha256())
                        && claim.structureStation() == expectedStation) {
                    if (!claim.routeId().equals(exactRouteId)) {
                        return null;
                    }
                    claims.add(claim);
                }
            }
        }
        // The neighbour's centre is derived the same way as this group's, and it must fall in the
        // chunk the neighbour was read from. Claims are copied so the curved geometry check sees a
        // fixed list.
        StationCenter station = neighbor.curvePartitionV10()
                ? curvedCenter(claims, neighbor.partitionShape())
                : stationCenter(claims);
        return station == null || !ChunkKey.containing(station.x(), station.z()).equals(neighborCenterChunk)
                ? null
                : new PartitionNeighbor(neighbor, station, List.copyOf(claims));
    }

    /**
     * Derives a curved station's centre from its floor claims. All TUNNEL_FLOOR claims must share
     * one Y. A chamber needs 169 distinct columns spanning 12 blocks on both axes. A route row
     * needs 13 columns in one line along x or z. The centre is the integer midpoint of the bounds:
     * x 100..112 gives 106.
     */
    private static StationCenter curvedCenter(
            List<PhysicalStructureClaim> protectedClaims,
            PreparedTunnelPortalConstructionGroup.PartitionShape shape
    ) {
        TreeSet<Column> floorColumns = new TreeSet<>();
        Integer floorY = null;
        for (PhysicalStructureClaim claim : protectedClaims) {
            if (claim.role() != PhysicalStructureRole.TUNNEL_FLOOR) continue;
            // floorY is boxed; comparing it with the int Y unboxes it, so this is a value
            // comparison.
            if (floorY != null && floorY != claim.write().y()) return null;
            floorY = claim.write().y();
            floorColumns.add(new Column(claim.write().x(), claim.write().z()));
        }
        // A chamber is a 13x13 floor; a route row is a single 13-wide line.
        int expectedColumns = shape == PreparedTunnelPortalConstructionGroup.PartitionShape.CURVE_CHAMBER
                ? 169
                : 13;
        if (floorY == null || floorColumns.size() != expectedColumns) return null;
        int minX = floorColumns.stream().mapToInt(Column::x).min().orElseThrow();
        int maxX = floorColumns.stream().mapToInt(Column::x).max().orElseThrow();
        int minZ = floorColumns.stream().mapToInt(Column::z).min().orElseThrow();
        int maxZ = floorColumns.stream().mapToInt(Column::z).max().orElseThrow();
        boolean valid = (shape != PreparedTunnelPortalConstructionGroup.PartitionShape.CURVE_CHAMBER
                || (maxX - minX == 12 && maxZ - minZ == 12))
                && (shape != PreparedTunnelPortalConstructionGroup.PartitionShape.CURVED_ROUTE_ROW
                || ((minX == maxX && maxZ - minZ == 12)
                        || (minZ == maxZ && maxX - minX == 12)));
        return valid ? new StationCenter((minX + maxX) / 2, floorY, (minZ + maxZ) / 2) : null;
    }

    /**
     * Derives a straight station's centre from exactly 13 floor writes. Sorted by x then z, first
     * to last must step one unit on one axis: first (5,y,0) and last (5,y,12) give dz = 1. Each
     * write i must then sit at first + i steps at the same Y, so the row is contiguous with no
     * repeats.
     */
    private static StationCenter stationCenter(
            List<PhysicalStructureClaim> protectedClaims
    ) {
        List<PreparedBlockWrite> floor = new ArrayList<>();
        for (PhysicalStructureClaim claim : protectedClaims) {
            if (claim.role() == PhysicalStructureRole.TUNNEL_FLOOR) floor.add(claim.write());
        }
        if (floor.size() != 13) return null;
        floor.sort(java.util.Comparator
                .comparingInt(PreparedBlockWrite::x)
                .thenComparingInt(PreparedBlockWrite::z));
        int y = floor.getFirst().y();
        int dx = Integer.compare(floor.getLast().x(), floor.getFirst().x());
        int dz = Integer.compare(floor.getLast().z(), floor.getFirst().z());
        if (Math.abs(dx) + Math.abs(dz) != 1) return null;
        // Footpaths on the outer three columns each side, road surface between, optional marking in the middle.
        for (int i = 0; i < floor.size(); i++) {
            PreparedBlockWrite write = floor.get(i);
            if (write.y() != y
                    || write.x() != floor.getFirst().x() + i * dx
                    || write.z() != floor.getFirst().z() + i * dz
            ) return null;
            com.ixnovik.roadnetwork.materialization.MaterialRole role =
                    write.materialRole();
            boolean valid;
            // Index 6 is the middle of the 13-wide row; the position checks above guarantee that
            // it is the geometric centre returned below.
            if (i < 3 || i >= 10) valid = role
                    == com.ixnovik.roadnetwork.materialization.MaterialRole.ROAD_FOOTPATH
                    || role
                    == com.ixnovik.roadnetwork.materialization.MaterialRole.ROAD_FOOTPATH_CRACKED
                    || role
                    == com.ixnovik.roadnetwork.materialization.MaterialRole.ROAD_FOOTPATH_PATCHED;
            else if (i == 6) {
                valid = role
                        == com.ixnovik.roadnetwork.materialization.MaterialRole.ROAD_MARKING
                        || role
                        == com.ixnovik.roadnetwork.materialization.MaterialRole.ROAD_SURFACE;
            } else {
                valid = role == com.ixnovik.roadnetwork.materialization.MaterialRole.ROAD_SURFACE;
            }
            if (!valid) return null;
        }
        PreparedBlockWrite center = floor.get(6);
        return new StationCenter(center.x(), center.y(), center.z());
    }

    /**
     * Two centres are adjacent when they share Y and differ by one block in x or z. Long
     * arithmetic keeps the sum from overflowing for extreme coordinates.
     */
    private static boolean adjacent(StationCenter first, StationCenter second) {
        return first.y() == second.y()
                && Math.abs((long) first.x() - second.x())
                        + Math.abs((long) first.z() - second.z()) == 1L;
    }

    /**
     * Checks that the claims form a closed bore around a 13-column floor. Height is the highest
     * interior block above the centre and must be 5..64. Interior must hold exactly 13 × height
     * blocks, filling every floor column up to that height: height 6 needs 78. The shell needs a
     * roof over offsets -7..7, side walls at ±7 from floor to roof, and for portals a row under
     * the floor.
     */
    private static boolean completeShellAndBore(
            List<PhysicalStructureClaim> protectedClaims,
            StationCenter center,
            boolean portal
    ) {
        Set<Position> interior = new HashSet<>();
        Set<Position> shell = new HashSet<>();
        TreeSet<Column> floor = new TreeSet<>();
        for (PhysicalStructureClaim claim : protectedClaims) {
            PreparedBlockWrite write = claim.write();
            Position position = new Position(write.x(), write.y(), write.z());
            if (claim.role() == PhysicalStructureRole.TUNNEL_FLOOR) {
                floor.add(new Column(write.x(), write.z()));
            } else if (claim.role() == PhysicalStructureRole.TUNNEL_INTERIOR) {
                interior.add(position);
            } else if (claim.role() == PhysicalStructureRole.TUNNEL_SIDE_LINING
                    || claim.role() == PhysicalStructureRole.TUNNEL_ROOF_LINING
                    || claim.role() == PhysicalStructureRole.TUNNEL_PORTAL_RING
                    || claim.role() == PhysicalStructureRole.TUNNEL_BOX_PORTAL_RING
                    || claim.role() == PhysicalStructureRole.TUNNEL_LIGHT) {
                shell.add(position);
            }
        }
        if (floor.size() != 13) return false;
        int height = interior.stream()
                .mapToInt(position -> position.y() - center.y())
                .max()
                .orElse(-1);
        if (height < 5 || height > 64 || interior.size() != 13 * height) return false;
        for (Column column : floor) {
            for (int y = 1; y <= height; y++) {
                if (!interior.contains(new Position(column.x(), center.y() + y, column.z()))) return false;
            }
        }
        // The floor row's axis comes from whether its first and last columns share x; the shell
        // offsets then run across that axis, with ±7 just beyond the six floor columns on each
        // side of the centre.
        int dx = floor.first().x() == floor.last().x() ? 0 : 1;
        int dz = dx == 0 ? 1 : 0;
        for (int offset = -7; offset <= 7; offset++) {
            int x = center.x() + offset * dx;
            int z = center.z() + offset * dz;
            if (!shell.contains(new Position(x, center.y() + height + 1, z))
                    || (portal && !shell.contains(new Position(x, center.y() - 1, z)))
            ) return false;
            if (offset == -7 || offset == 7) {
                for (int y = 0; y <= height; y++) {
                    if (!shell.contains(new Position(x, center.y() + y, z))) return false;
                }
            }
        }
        return true;
    }

    /**
     * Access check for groups without a plan index. innerStation must be 1 for station 0, else
     * station - 1. Each floor column shifted outward by 1..accessBlocks must appear exactly once
     * as an access column: accessBlocks 2 needs 26 columns. A zero outward step would collapse the
     * shifts and fail the count.
     */
    private static boolean completeAccess(
            PreparedTunnelPortalConstructionGroup group,
            List<PhysicalStructureClaim> protectedClaims,
            StationCenter center,
            StationCenter inner,
            Map<Column, List<PreparedTunnelPortalConstructionGroup.Cell>> accessCells
    ) {
        if (inner == null || group.innerStation() != (group.station() == 0 ? 1 : group.station() - 1)) {
            return false;
        }
        int dimensionY = protectedClaims.stream()
                .filter(claim -> claim.role() == PhysicalStructureRole.TUNNEL_INTERIOR)
                .mapToInt(claim -> claim.write().y() - center.y())
                .max()
                .orElse(-1);
        if (dimensionY < 5) return false;
        int outwardX = center.x() - inner.x();
        int outwardZ = center.z() - inner.z();
        TreeSet<Column> floor = new TreeSet<>();
        for (PhysicalStructureClaim claim : protectedClaims) {
            if (claim.role() == PhysicalStructureRole.TUNNEL_FLOOR) {
                floor.add(new Column(claim.write().x(), claim.write().z()));
            }
        }
        Set<Column> expectedColumns = new HashSet<>();
        for (int block = 1; block <= group.accessBlocks(); block++) {
            for (Column column : floor) {
                expectedColumns.add(new Column(
                        column.x() + outwardX * block,
                        column.z() + outwardZ * block
                ));
            }
        }
        if (expectedColumns.size() != 13 * group.accessBlocks()
                || !accessCells.keySet().equals(expectedColumns)
        ) {
            return false;
        }
        // Per access column: exactly one non-subgrade underbuild cell, at least one subgrade cell
        // (counted by material role whatever the stage), and at least as many closure cells as the
        // bore height.
        for (List<PreparedTunnelPortalConstructionGroup.Cell> column : accessCells.values()) {
            int underbuild = 0;
            int subgrade = 0;
            int closure = 0;
            for (PreparedTunnelPortalConstructionGroup.Cell cell : column) {
                if (cell.finalMaterial().role()
                        == com.ixnovik.roadnetwork.materialization.MaterialRole.ROAD_SUBGRADE) {
                    subgrade++;
                } else if (cell.stage() == PreparedTunnelPortalConstructionGroup.Stage.NATURAL_CLOSURE) {
                    closure++;
                } else if (cell.stage() == PreparedTunnelPortalConstructionGroup.Stage.UNDERBUILD) {
                    underbuild++;
                }
            }
            if (underbuild != 1 || subgrade < 1 || closure < dimensionY) return false;
        }
        return true;
    }

    /**
     * Access check for plan-index groups, driven by the forefield rows. The outward step must be a
     * unit vector equal to the forefield's. Row block - 1 must be BOXED or OPEN_SUPPORTED and
     * centred at centre + outward × block. Each shifted floor column maps to exactly one row, so
     * columns cannot be claimed by two rows.
     */
    private static boolean completeAccessV9(
            PreparedTunnelPortalConstructionGroup group,
            List<PhysicalStructureClaim> protectedClaims,
            StationCenter center,
            StationCenter inner,
            TunnelPortalForefield forefield,
            Map<Column, List<PreparedTunnelPortalConstructionGroup.Cell>> accessCells,
            Map<Position, PreparedBlockWrite> writes,
            Map<Position, List<PhysicalEvidencePurpose>> evidencePurposes
    ) {
        if (inner == null
                || forefield == null
                || group.innerStation() != (group.station() == 0 ? 1 : group.station() - 1)
        ) {
            return false;
        }
        int outwardX = center.x() - inner.x();
        int outwardZ = center.z() - inner.z();
        if (Math.abs(outwardX) + Math.abs(outwardZ) != 1
                || forefield.outwardX() != outwardX
                || forefield.outwardZ() != outwardZ
        ) {
            return false;
        }
        int dimensionY = protectedClaims.stream()
                .filter(claim -> claim.role() == PhysicalStructureRole.TUNNEL_INTERIOR)
                .mapToInt(claim -> claim.write().y() - center.y())
                .max()
                .orElse(-1);
        if (dimensionY < 5 || dimensionY > 64) return false;
        TreeSet<Column> floor = new TreeSet<>();
        for (PhysicalStructureClaim claim : protectedClaims) {
            if (claim.role() == PhysicalStructureRole.TUNNEL_FLOOR) {
                floor.add(new Column(claim.write().x(), claim.write().z()));
            }
        }
        if (floor.size() != 13) return false;
        Map<Column, TunnelPortalForefield.Row> expected = new HashMap<>();
        for (int block = 1; block <= forefield.accessBlocks(); block++) {
            var row = forefield.rows().get(block - 1);
            if (row.form() != TunnelPortalForefield.Form.BOXED
                    && row.form() != TunnelPortalForefield.Form.OPEN_SUPPORTED) return false;
            if (row.center().x() != Math.addExact(center.x(), outwardX * block)
                    || row.center().z() != Math.addExact(center.z(), outwardZ * block)) {
                return false;
            }
            for (Column centerColumn : floor) {
                if (expected.putIfAbsent(new Column(
                        Math.addExact(centerColumn.x(), outwardX * block),
                        Math.addExact(centerColumn.z(), outwardZ * block)
                ), row) != null) {
                    return false;
                }
            }
        }
        if (expected.size() != 13 * forefield.accessBlocks()
                || !accessCells.keySet().equals(expected.keySet())) {
            return false;
        }
        // Each column's cells are checked against its row. Subgrade underbuild is a SUPPORT write
        // below the row floor. Other underbuild is one SURFACE write at the floor whose variant
        // follows topHalfY parity: topHalfY 7 gives BOTTOM_SLAB, 8 gives FULL_BLOCK. Closure is an
        // EXCAVATE write between floor + 1 and floor + height, each Y once. Each cell also needs
        // the matching evidence purpose.
        for (Map.Entry<Column, TunnelPortalForefield.Row> entry : expected.entrySet()) {
            var row = entry.getValue();
            int floorY = row.center().y();
            var topHalf = (row.topHalfY() & 1) == 0
                    ? MaterialVariant.FULL_BLOCK
                    : MaterialVariant.BOTTOM_SLAB;
            int underbuild = 0;
            int subgrade = 0;
            Set<Integer> foundation = new HashSet<>();
            Set<Integer> clearance = new HashSet<>();
            for (PreparedTunnelPortalConstructionGroup.Cell cell : accessCells.get(entry.getKey())) {
                Position position = new Position(cell.x(), cell.y(), cell.z());
                PreparedBlockWrite write = writes.get(position);
                if (write == null || !write.materialSlot().equals(cell.finalMaterial())) {
                    return false;
                }
                PhysicalEvidencePurpose expectedPurpose;
                if (cell.stage() == PreparedTunnelPortalConstructionGroup.Stage.UNDERBUILD
                        && write.materialRole()
                        == com.ixnovik.roadnetwork.materialization.MaterialRole.ROAD_SUBGRADE) {
                    if (write.phase() != com.ixnovik.roadnetwork.materialization.WritePhase.SUPPORT
                            || write.y() >= floorY) return false;
                    subgrade++;
                    foundation.add(write.y());
                    expectedPurpose = PhysicalEvidencePurpose.TUNNEL_PORTAL_ACCESS_FOUNDATION;
                } else if (cell.stage() == PreparedTunnelPortalConstructionGroup.Stage.UNDERBUILD) {
                    if (write.phase() != com.ixnovik.roadnetwork.materialization.WritePhase.SURFACE
                            || write.y() != floorY
                            || write.materialVariant() != topHalf) return false;
                    underbuild++;
                    expectedPurpose = PhysicalEvidencePurpose.TUNNEL_PORTAL_ACCESS_SURFACE;
                } else if (cell.stage() == PreparedTunnelPortalConstructionGroup.Stage.NATURAL_CLOSURE) {
                    if (write.phase() != com.ixnovik.roadnetwork.materialization.WritePhase.EXCAVATE
                            || write.y() <= floorY
                            || write.y() > Math.addExact(floorY, dimensionY)
                            || !clearance.add(write.y())) return false;
                    expectedPurpose = PhysicalEvidencePurpose.TUNNEL_PORTAL_ACCESS_CLEARANCE;
                } else {
                    return false;
                }
                if (!evidencePurposes
                        .getOrDefault(position, List.of())
                        .contains(expectedPurpose)) {
                    return false;
                }
            }
            // BOXED rows need clearance up to the full bore height, while OPEN_SUPPORTED rows need
            // only 5 blocks. In both cases the clearance must be contiguous from floor + 1, and a
            // foundation must exist directly under the floor.
            int requiredClearance = row.form() == TunnelPortalForefield.Form.BOXED
                    ? dimensionY
                    : 5;
            if (underbuild != 1
                    || subgrade < 1
                    || !foundation.contains(Math.subtractExact(floorY, 1))
                    || clearance.size() < requiredClearance) {
                return false;
            }
            for (int y = 1; y <= requiredClearance; y++) {
                if (!clearance.contains(Math.addExact(floorY, y))) return false;
            }
        }
        return true;
    }

    /**
     * Checks the physical structure of a forefield. Height is measured from the portal Y and must
     * be 5..64. The perpendicular axis is the outward step rotated: outward (1,0) gives (0,1).
     * BOXED rows expect a roof at floor + height + 1 across offsets -7..7. Every row expects side
     * walls at ±7 from its floor up to just below that roof height.
     */
    private static boolean completeForefieldPhysical(
            TunnelPortalForefield forefield,
            List<PhysicalStructureClaim> protectedClaims,
            Map<Position, PreparedBlockWrite> writes,
            Map<Position, List<PhysicalEvidencePurpose>> evidencePurposes
    ) {
        int dimensionY = protectedClaims.stream()
                .filter(claim -> claim.role() == PhysicalStructureRole.TUNNEL_INTERIOR)
                .mapToInt(claim -> claim.write().y() - forefield.portal().y())
                .max()
                .orElse(-1);
        if (dimensionY < 5 || dimensionY > 64) return false;
        int perpendicularX = -forefield.outwardZ();
        int perpendicularZ = forefield.outwardX();
        Set<Position> expectedShell = new HashSet<>();
        for (var row : forefield.rows()) {
            if (row.form() != TunnelPortalForefield.Form.BOXED
                    && row.form() != TunnelPortalForefield.Form.OPEN_SUPPORTED) return false;
            int roofY = Math.addExact(row.center().y(), dimensionY + 1);
            for (int offset = -7; offset <= 7; offset++) {
                int x = Math.addExact(row.center().x(), perpendicularX * offset);
                int z = Math.addExact(row.center().z(), perpendicularZ * offset);
                if (row.form() == TunnelPortalForefield.Form.BOXED) {
                    expectedShell.add(new Position(x, roofY, z));
                }
                if (Math.abs(offset) == 7) {
                    for (int y = row.center().y(); y < roofY; y++) {
                        expectedShell.add(new Position(x, y, z));
                    }
                }
            }
        }
        Set<Position> seenShell = new HashSet<>();
        Set<Position> seenFoundation = new HashSet<>();
        Map<Column, Integer> lowestFoundationY = new HashMap<>();
        // Every station claim, not only forefield ones, must match the recorded write at its
        // position and carry both WRITE_STATE and WRITE_PROTECTION evidence.
        for (PhysicalStructureClaim claim : protectedClaims) {
            PreparedBlockWrite write = claim.write();
            Position position = new Position(write.x(), write.y(), write.z());
            if (!write.equals(writes.get(position))
                    || !evidencePurposes
                    .getOrDefault(position, List.of())
                    .containsAll(List.of(
                            PhysicalEvidencePurpose.WRITE_STATE,
                            PhysicalEvidencePurpose.WRITE_PROTECTION
                    ))) {
                return false;
            }
            if (claim.role() != PhysicalStructureRole.TUNNEL_FORE_FIELD_FOUNDATION
                    && claim.role() != PhysicalStructureRole.TUNNEL_FORE_FIELD_SHELL) {
                continue;
            }
            // A forefield claim's outward distance from the portal selects its row: portal x 10,
            // outwardX 1, write x 12 gives row index 1. Its lateral distance from that row's
            // centre must be at most 7, and its phase must be SUPPORT.
            long outward = ((long) write.x() - forefield.portal().x()) * forefield.outwardX()
                    + ((long) write.z() - forefield.portal().z()) * forefield.outwardZ();
            if (outward < 1 || outward > forefield.accessBlocks()) return false;
            var row = forefield.rows().get((int) outward - 1);
            long lateral = Math.abs(
                    ((long) write.x() - row.center().x()) * perpendicularX
                            + ((long) write.z() - row.center().z()) * perpendicularZ
            );
            if (lateral > 7 || write.phase() != com.ixnovik.roadnetwork.materialization.WritePhase.SUPPORT) {
                return false;
            }
            // Shell positions must be unique and, after the loop, equal the expected shell
            // exactly. Foundation blocks must lie below the row floor, and the lowest one per
            // column is kept for the evidence check.
            if (claim.role() == PhysicalStructureRole.TUNNEL_FORE_FIELD_SHELL) {
                if (!seenShell.add(position)) return false;
            } else {
                if (write.y() >= row.center().y()) return false;
                seenFoundation.add(position);
                lowestFoundationY.merge(new Column(write.x(), write.z()), write.y(), Math::min);
            }
        }
        if (!seenShell.equals(expectedShell)) return false;
        // Each row needs a foundation block directly under both side walls, one below the row
        // floor at offsets -7 and 7.
        for (var row : forefield.rows()) {
            int foundationY = Math.subtractExact(row.center().y(), 1);
            for (int offset : new int[]{-7, 7}) {
                if (!seenFoundation.contains(new Position(
                        Math.addExact(row.center().x(), perpendicularX * offset),
                        foundationY,
                        Math.addExact(row.center().z(), perpendicularZ * offset)
                ))) {
                    return false;
                }
            }
        }
        // Every foundation column must rest on natively evidenced tunnel foundation.
        for (var entry : lowestFoundationY.entrySet()) {
            if (!evidencePurposes.getOrDefault(
                    new Position(entry.getKey().x(), Math.subtractExact(entry.getValue(), 1), entry.getKey().z()),
                    List.of()
            ).contains(PhysicalEvidencePurpose.TUNNEL_FOUNDATION)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Root of one access write over route id, coordinates, phase, material role and variant;
     * verifyInternal sorts these roots and hashes them into the group root.
     */
    private static String accessWriteRoot(
            String exactRouteId,
            PreparedBlockWrite write
    ) {
        return new CanonicalSha256(
                "dtc-road-network:tunnel-access-final-write:v1"
        )
                .put(exactRouteId).put(write.x()).put(write.y()).put(write.z())
                .put(write.phase().name()).put(write.materialRole().name())
                .put(write.materialVariant().name()).finish();
    }

    /**
     * Block position used as a map and set key; record equality compares all three coordinates.
     */
    private record Position(int x, int y, int z) {
    }

    /**
     * Ordering by x then z lets TreeSet first() and last() give the row's end columns in
     * completeShellAndBore.
     */
    private record Column(int x, int z) implements Comparable<Column> {
        @Override
        public int compareTo(Column other) {
            int result = Integer.compare(x, other.x);
            return result != 0 ? result : Integer.compare(z, other.z);
        }
    }

    /**
     * Derived station centre; y is the floor level that heights and shell rows are measured from.
     */
    private record StationCenter(int x, int y, int z) {
    }

    /**
     * A checked neighbour: its group, its derived centre, and its station claims, which the curved
     * geometry check reuses.
     */
    private record PartitionNeighbor(
            PreparedTunnelPortalConstructionGroup group,
            StationCenter center,
            List<PhysicalStructureClaim> claims
    ) {
    }
}
