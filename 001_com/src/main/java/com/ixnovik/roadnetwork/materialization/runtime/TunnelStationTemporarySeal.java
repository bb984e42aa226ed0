/*
 * Chooses the temporary seal block for tunnel station cells and derives which cells in one chunk
 * get that seal. The seal is obsidian, or crying obsidian when the original block already has
 * obsidian's state root, so the block always changes. exactTransition checks a stage-journal entry
 * against that same rule. bore cross-checks a station portal group's natural-closure cells against
 * the slice's verified physical coverage. It returns only the cells that a matching
 * tunnel-interior write covers, and rejects any duplicate or mismatched binding.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.materialization.coverage.PhysicalStructureWriteCoverageBinding;
import com.ixnovik.roadnetwork.materialization.coverage.VerifiedPhysicalStructureSlice;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 由已备案 portal group 精确导出的站内临时盲封。
 *
 * <p>本类只负责把当前区块的绘制单元区间映射为黑曜石/哭泣黑曜石过渡单元。</p>
 */
final class TunnelStationTemporarySeal {
    private TunnelStationTemporarySeal() {
    }

    static BlockState target() {
        return Blocks.OBSIDIAN.defaultBlockState();
    }

    /**
     * The journal's state root of plain obsidian, compared against original roots to decide
     * whether the seal must switch to crying obsidian.
     */
    static String targetRoot() {
        return TunnelPortalStageJournal.stateRoot(target());
    }

    /** 原状态已是黑曜石时改用哭泣黑曜石，保证过渡确有变化；否则使用黑曜石。 */
    static BlockState targetForOriginal(String originalStateRootSha256) {
        // A null original root is rejected rather than defaulted, because the seal choice depends
        // on knowing the original state.
        if (originalStateRootSha256 == null) {
            throw new IllegalArgumentException("UNKNOWN_TUNNEL_SEAL_SOURCE_ROOT");
        }
        return originalStateRootSha256.equals(targetRoot())
                ? Blocks.CRYING_OBSIDIAN.defaultBlockState()
                : target();
    }

    static String targetRootForOriginal(String originalStateRootSha256) {
        return TunnelPortalStageJournal.stateRoot(targetForOriginal(originalStateRootSha256));
    }

    /**
     * An entry holds only if its target differs from its original and equals the derived seal
     * root; for example, an obsidian original must record the crying obsidian root. A null entry
     * gives false.
     */
    static boolean exactTransition(TunnelPortalStageJournal.Entry entry) {
        if (entry == null) {
            return false;
        }
        return !entry.originalStateRootSha256().equals(entry.targetStateRootSha256())
                && entry.targetStateRootSha256()
                .equals(targetRootForOriginal(entry.originalStateRootSha256()));
    }

    static List<PreparedTunnelPortalConstructionGroup.Cell> bore(
            PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group) {
        // The group must be a station partition, belong to this slice's chunk and be one of the
        // slice's own tunnel groups.
        if (slice == null || group == null || !group.stationPartitionV8()
                || !slice.chunk().equals(group.localChunk())
                || !slice.tunnelConstructionGroups().contains(group)) {
            throw new IllegalArgumentException("MISBOUND_TUNNEL_SEAL_BORE");
        }
        VerifiedPhysicalStructureSlice physical = slice.structureProof().physicalCoverage().orElse(null);
        if (!group.matchesLocalPhysicalCoverage(physical)) {
            throw new IllegalArgumentException("UNVERIFIED_TUNNEL_SEAL_BORE");
        }
        // Reached only when the group accepted absent physical coverage; with no bindings there is
        // nothing to seal.
        if (physical == null) {
            return List.of();
        }
        // Natural-closure cells are indexed by position; cells of other stages are ignored, and a
        // second natural-closure cell at the same position rejects the whole group.
        Map<BlockPos, PreparedTunnelPortalConstructionGroup.Cell> naturalCells = new HashMap<>();
        for (PreparedTunnelPortalConstructionGroup.Cell cell : group.localCells()) {
            if (cell.stage() == PreparedTunnelPortalConstructionGroup.Stage.NATURAL_CLOSURE
                    && naturalCells.putIfAbsent(new BlockPos(cell.x(), cell.y(), cell.z()), cell) != null) {
                throw new IllegalArgumentException("DUPLICATE_TUNNEL_SEAL_BORE");
            }
        }
        List<PreparedTunnelPortalConstructionGroup.Cell> bore = new ArrayList<>();
        Set<BlockPos> covered = new HashSet<>();
        for (PhysicalStructureWriteCoverageBinding binding : physical.bindings()) {
            PhysicalStructureClaim claim = binding.claim();
            // Bindings for other roles, manifests or stations are skipped and do not count against
            // the group.
            if (claim.role() != PhysicalStructureRole.TUNNEL_INTERIOR
                    || !claim.manifestRootSha256().equals(group.manifestRootSha256())
                    || claim.structureStation() != group.station()) {
                continue;
            }
            PreparedBlockWrite write = binding.write();
            BlockPos pos = new BlockPos(write.x(), write.y(), write.z());
            PreparedTunnelPortalConstructionGroup.Cell cell = naturalCells.get(pos);
            // Each matching write must land on a natural-closure cell with the same final
            // material, and each position may be covered only once.
            if (cell == null || !cell.finalMaterial().equals(write.materialSlot())
                    || !covered.add(pos)) {
                throw new IllegalArgumentException("MISBOUND_TUNNEL_SEAL_CELL");
            }
            bore.add(cell);
        }
        // Sorting by the cells' natural order makes the result independent of binding order; the
        // copy is unmodifiable.
        bore.sort(null);
        return List.copyOf(bore);
    }
}
