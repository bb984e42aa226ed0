/*
 * Checks that a tunnel portal construction group named in one chunk's work package agrees across
 * every chunk it spans and with the native evidence demand. The five-argument verify sends
 * station-partition v9 groups to TunnelStationGroupPlanVerifier and all others to the
 * four-argument verify. That overload sends v8 groups there as well and checks the rest itself. It
 * first binds the evidence, bundle manifest and group to one revision, dimension, world and set of
 * hashes. It then decodes each member chunk from the archive to gather portal cells, construction
 * writes, floor lines and evidence, and finally derives the access approach from the two floor
 * lines and checks every approach column.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkCodec;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.materialization.coverage.PhysicalStructureWriteCoverageBinding;
import com.ixnovik.roadnetwork.materialization.coverage.VerifiedPhysicalStructureSlice;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.structure.physical.DecodedPhysicalStructurePlanIndex;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;
import com.ixnovik.roadnetwork.structure.physical.evidence.CompleteNativeEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.DecodedCompleteNativeEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class TunnelPortalGroupPlanVerifier {
    /**
     * Block position used as a key to merge cells, writes and evidence across member chunks.
     */
    private record Position(int x, int y, int z) {
    }

    /**
     * Horizontal position used to group approach cells whatever their height.
     */
    private record Column(int x, int z) {
    }

    private TunnelPortalGroupPlanVerifier() {
    }

    static boolean verify(
        VerifiedRoadPlanBundle bundle,
        DecodedCompleteNativeEvidenceDemand nativeEvidence,
        PreparedChunkWorkPackage caller,
        PreparedTunnelPortalConstructionGroup group) {
        // v9 groups are refused here, so they are verified only through the five-argument
        // overload.
        if (group != null && group.stationPartitionV9()) return false;
        if (group != null && group.stationPartitionV8()) {
            return TunnelStationGroupPlanVerifier.verify(bundle, nativeEvidence, caller, group);
        }
        // The group must need at least one access block and belong to the caller's slice. It must
        // also share plan manifest, chunk archive, physical plan, evidence policy, access-block
        // count, revision, dimension and world identity with the evidence and the bundle.
        if (bundle == null || nativeEvidence == null || caller == null
        || group == null || group.accessBlocks() < 1 || !caller.slice()
            .tunnelConstructionGroups().contains(group)
        || !nativeEvidence.planManifestRootSha256()
            .equals(bundle.manifest().rootSha256())
        || !nativeEvidence.chunkArchiveRootSha256()
            .equals(bundle.manifest().chunkArchiveSha256())
        || !nativeEvidence.physicalPlanRootSha256()
            .equals(group.physicalPlanRootSha256())
        || !nativeEvidence.evidencePolicyRootSha256()
            .equals(group.evidencePolicyRootSha256())
        || nativeEvidence.evidencePolicy().tunnelPortalAccessBlocks()
            != group.accessBlocks()
        || nativeEvidence.routeRevision() != group.routeRevision()
        || bundle.manifest().revision() != group.routeRevision()
        || !bundle.manifest().dimension().equals(group.dimension())
        || !bundle.manifest().worldIdentityRootSha256()
            .equals(group.worldIdentityRootSha256())) return false;
        try {
            Map<Position, PreparedTunnelPortalConstructionGroup.Cell> portalCells =
                new HashMap<>();
            Set<Position> construction = new HashSet<>();
            List<Position> station = new ArrayList<>();
            List<Position> inner = new ArrayList<>();
            Map<Position, List<PhysicalEvidencePurpose>> evidence =
                new HashMap<>();
            for (ChunkKey key : group.memberChunks()) {
                // A member chunk missing from the archive fails the whole group.
                byte[] archived = bundle.chunkArchive().readExact(key);
                if (archived == null) return false;
                PreparedChunkWorkPackage neighbour =
                    PreparedChunkWorkCodec.decode(
                        archived, group.planRootSha256(),
                        group.dimension(), key);
                // Each decoded neighbour must pass the bundle preflight. When the member is the
                // caller's own chunk, the archived slice must have the caller's slice root, so the
                // caller cannot differ from the archive.
                if (!bundle.archivePreflight().matchesSlice(neighbour.slice())
                || key.equals(caller.slice().chunk())
                && !neighbour.slice().rootSha256().equals(
                    caller.slice().rootSha256())) return false;
                // Exactly one group in the neighbour may carry this group root, and it must agree
                // on members, both stations, access blocks, policy, manifest and world; a second
                // match fails.
                PreparedTunnelPortalConstructionGroup matched = null;
                for (PreparedTunnelPortalConstructionGroup candidate : neighbour
                    .slice().tunnelConstructionGroups()) {
                    if (!candidate.groupRootSha256().equals(
                        group.groupRootSha256())) continue;
                    if (matched != null || !candidate.memberChunks()
                        .equals(group.memberChunks())
                    || candidate.station() != group.station()
                    || candidate.innerStation() != group.innerStation()
                    || candidate.accessBlocks() != group.accessBlocks()
                    || !candidate.evidencePolicyRootSha256().equals(
                        group.evidencePolicyRootSha256())
                    || !candidate.manifestRootSha256().equals(
                        group.manifestRootSha256())
                    || !candidate.worldIdentityRootSha256().equals(
                        group.worldIdentityRootSha256())) return false;
                    matched = candidate;
                }
                if (matched == null || !matched.matchesLocalPhysicalCoverage(
                    neighbour.slice()
                        .structureProof()
                        .physicalCoverage().orElse(null))) return false;
                // Rejects a neighbour whose local cell count times protection volume count exceeds
                // 64*64*256 = 1,048,576, before the per-cell protection checks below.
                if ((long) matched.localCells().size()
                    * neighbour.protectionMask().volumes()
                    .size() > 64L * 64 * 256) return false;
                for (PreparedTunnelPortalConstructionGroup.Cell cell : matched.localCells()) {
                    Position position = new Position(cell.x(), cell.y(), cell.z());
                    // A cell inside a protected volume, or one already added by another member
                    // chunk, fails the group.
                    if (neighbour.protectionMask().forbids(
                        cell.x(), cell.y(), cell.z())
                    || portalCells.putIfAbsent(position, cell) != null) return false;
                }
                VerifiedPhysicalStructureSlice coverage = neighbour
                    .slice().structureProof().physicalCoverage().orElse(null);
                // Only writes claimed under this group's manifest for its station or inner station
                // count; a claim is skipped when the manifest differs or its station is neither of
                // the two. Each counted position must be unique across members, and TUNNEL_FLOOR
                // positions are sorted into the station or inner list.
                if (coverage != null) for (PhysicalStructureWriteCoverageBinding binding : coverage.bindings()) {
                    PhysicalStructureClaim claim = binding.claim();
                    if (!claim.manifestRootSha256().equals(group.manifestRootSha256())
                    || claim.structureStation() != group.station()
                    && claim.structureStation() != group.innerStation()) continue;
                    PreparedBlockWrite write = binding.write();
                    Position position = new Position(
                        write.x(), write.y(), write.z());
                    if (!construction.add(position)) return false;
                    if (claim.role() == PhysicalStructureRole.TUNNEL_FLOOR) {
                        (claim.structureStation() == group.station() ? station : inner).add(position);
                    }
                }
                // Every member needs an evidence slice; a later chunk's purposes replace an
                // earlier one's for the same position.
                CompleteNativeEvidenceDemand.Chunk demand =
                    nativeEvidence.slice(group.dimension(), key).orElse(null);
                if (demand == null) return false;
                for (CompleteNativeEvidenceDemand.Cell cell : demand.cells()) {
                    evidence.put(new Position(
                        cell.x(), cell.y(), cell.z()), cell.purposes());
                }
            }
            // Each station needs exactly 13 floor positions, and every construction write must
            // coincide with a portal cell.
            if (station.size() != 13 || inner.size() != 13
            || !portalCells.keySet().containsAll(construction)) return false;
            // Sorting by x, then z, and taking index 6, the middle of 13, gives each floor line's
            // centre. For example, a station anchor at (10,64,5) and an inner anchor at (9,64,5)
            // give dx=1 and dz=0.
            Comparator<Position> ordering = (left, right) -> left.x() == right.x()
                ? Integer.compare(left.z(), right.z())
                : Integer.compare(left.x(), right.x());
            station.sort(ordering);
            inner.sort(ordering);
            Position stationAnchor = station.get(6);
            Position innerAnchor = inner.get(6);
            int dx = stationAnchor.x() - innerAnchor.x();
            int dz = stationAnchor.z() - innerAnchor.z();
            // The two centres must be horizontally adjacent at the same height, so exactly one of
            // dx and dz is ±1.
            if (Math.abs(dx) + Math.abs(dz) != 1
            || stationAnchor.y() != innerAnchor.y()) return false;
            // Steps each station floor position 1 to accessBlocks times along (dx, dz); addExact
            // throws on overflow, which is caught and returns false.
            Set<Column> columns = new HashSet<>();
            for (int depth = 1; depth <= group.accessBlocks(); ++depth)
                for (Position anchor : station)
                    columns.add(new Column(Math.addExact(
                        anchor.x(), dx * depth),
                        Math.addExact(anchor.z(), dz * depth)));
            // All derived columns must be distinct; for example, 3 access blocks require exactly
            // 39 columns.
            if (columns.size() != 13 * group.accessBlocks()) return false;
            Map<Column, List<PreparedTunnelPortalConstructionGroup.Cell>> byColumn = new HashMap<>();
            // Portal cells not covered by a construction write form the approach, and each must
            // lie in a derived column. Its stage fixes the evidence it needs: SHELL cells fail
            // here, closure cells need clearance evidence, and underbuild cells need foundation
            // evidence if their final material is road subgrade, otherwise surface evidence.
            for (var entry : portalCells.entrySet()) {
                if (construction.contains(entry.getKey())) continue;
                PreparedTunnelPortalConstructionGroup.Cell cell = entry.getValue();
                Column column = new Column(cell.x(), cell.z());
                if (!columns.contains(column)) return false;
                byColumn.computeIfAbsent(column, ignored -> new ArrayList<>()).add(cell);
                PhysicalEvidencePurpose expected = switch (cell.stage()) {
                    case SHELL -> null;
                    case NATURAL_CLOSURE ->
                        PhysicalEvidencePurpose.TUNNEL_PORTAL_ACCESS_CLEARANCE;
                    case UNDERBUILD -> cell.finalMaterial()
                        .role() == MaterialRole.ROAD_SUBGRADE
                        ? PhysicalEvidencePurpose.TUNNEL_PORTAL_ACCESS_FOUNDATION
                        : PhysicalEvidencePurpose.TUNNEL_PORTAL_ACCESS_SURFACE;
                };
                if (expected == null
                || !evidence.getOrDefault(entry.getKey(), List.of()).contains(expected)) return false;
            }
            // Every derived column must hold at least one approach cell.
            if (!byColumn.keySet().equals(columns)) return false;
            for (Column column : columns) {
                List<PreparedTunnelPortalConstructionGroup.Cell> cells = byColumn.get(column);
                int roadSurface = 0;
                int roadSubgrade = 0;
                int clearance = 0;
                // Subgrade material is counted first whatever the cell's stage. A column therefore
                // needs exactly one non-subgrade underbuild cell, at least one subgrade cell and
                // at least five closure cells.
                for (PreparedTunnelPortalConstructionGroup.Cell cell : cells) {
                    if (cell.finalMaterial()
                        .role() == MaterialRole.ROAD_SUBGRADE) ++roadSubgrade;
                    else if (cell.stage() == PreparedTunnelPortalConstructionGroup.Stage.NATURAL_CLOSURE) ++clearance;
                    else if (cell.stage() == PreparedTunnelPortalConstructionGroup.Stage.UNDERBUILD) ++roadSurface;
                }
                if (roadSurface != 1 || roadSubgrade < 1 || clearance < 5) {
                    return false;
                }
            }
            return true;
        } catch (IOException | RuntimeException failure) {
            return false;
        }
    }

    /**
     * Entry point that also takes the decoded physical plan, which only the v9 station-partition
     * check receives; other groups go through the four-argument verify without it.
     */
    static boolean verify(
        VerifiedRoadPlanBundle bundle,
        DecodedCompleteNativeEvidenceDemand nativeEvidence,
        PreparedChunkWorkPackage caller,
        PreparedTunnelPortalConstructionGroup group,
        DecodedPhysicalStructurePlanIndex physicalPlan) {
        if (group != null && group.stationPartitionV9()) {
            return TunnelStationGroupPlanVerifier.verify(
                bundle, nativeEvidence, caller, group, physicalPlan);
        }
        return verify(bundle, nativeEvidence, caller, group);
    }

}
