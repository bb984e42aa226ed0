/*
 * Plans and replays the excavation of natural obstacles that stand in cells demanded solely for
 * bridge clearance within one chunk. derive and deriveStaged first collect the cells already taken
 * by planned writes, either from given patches or from the prepared package's writes.
 * deriveWithPlanned then checks that demand, evidence, gate result and package share one scope,
 * and turns each qualifying observed obstacle into an EXCAVATE patch to air. stagedPatches later
 * reconciles such a Plan with a clearance-phase stage journal against the chunk's current state,
 * accepting cells that already became air and rejecting cells that changed or were never
 * journaled.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.AuthorizedChunkWork;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.structure.physical.evidence.CompleteNativeEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.ScopedVerifiedNativeChunkEvidence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

final class NativeBridgeClearanceExcavation {

    /** Complete dry full terrain allowed only through the exclusive clearance purpose. */
    private static final Set<Block> DRY_NATURAL_FULL_BLOCKS = Set.of(
            Blocks.STONE, Blocks.COBBLESTONE, Blocks.MOSSY_COBBLESTONE,
            Blocks.GRANITE, Blocks.DIORITE, Blocks.ANDESITE, Blocks.DEEPSLATE,
            Blocks.TUFF, Blocks.CALCITE, Blocks.DIRT, Blocks.COARSE_DIRT,
            Blocks.ROOTED_DIRT, Blocks.GRASS_BLOCK, Blocks.PODZOL, Blocks.MYCELIUM,
            Blocks.MOSS_BLOCK, Blocks.CLAY, Blocks.SANDSTONE, Blocks.RED_SANDSTONE,
            Blocks.TERRACOTTA);

    private NativeBridgeClearanceExcavation() {}

    /**
     * Writes to clear without mutating the caller.
     */
    record Plan(
            List<CurrentChunkWriteTransaction.Patch<BlockState>> patches,
            Set<BlockPos> clearedCells) {

        /**
         * Both collections are copied so later changes to the caller's collections do not reach
         * the plan; List.copyOf and Set.copyOf throw NullPointerException on null collections or
         * null elements.
         */
        Plan {
            patches = List.copyOf(patches);
            clearedCells = Set.copyOf(clearedCells);
        }
    }

    /**
     * Plans clearance around in-memory patches: each patch position becomes a cell that must not
     * also be cleared, and the patch count uses up part of the 4096 budget. For example, 4000
     * patches leave room for at most 96 clearance patches.
     */
    static Plan derive(
            ReopenedNativeCurrentChunkDemand demand,
            ScopedVerifiedNativeChunkEvidence evidence,
            CurrentChunkOwnershipEvidenceGate.Result result,
            PreparedChunkWorkPackage pcwp,
            AuthorizedChunkWork work,
            List<CurrentChunkWriteTransaction.Patch<BlockState>> patches) {
        // A null patch list is reported with the same scope-mismatch code as the other scope
        // failures.
        if (patches == null) throw new IllegalArgumentException("BRIDGE_CLEARANCE_SCOPE_MISMATCH");
        Set<BlockPos> plannedCells = new HashSet<>();
        for (CurrentChunkWriteTransaction.Patch<BlockState> patch : patches) {
            // Two patches at one position are rejected rather than merged.
            if (!plannedCells.add(new BlockPos(patch.x(), patch.y(), patch.z()))) {
                throw new IllegalArgumentException("DUPLICATE_PLANNED_WRITE");
            }
        }
        return deriveWithPlanned(
                demand, evidence, result, pcwp, work, plannedCells, patches.size());
    }

    /**
     * Plans clearance around the prepared package's own writes and passes a planned count of zero,
     * so those writes do not use up the 4096 budget and clearance alone may reach 4095 patches.
     */
    static Plan deriveStaged(
            ReopenedNativeCurrentChunkDemand demand,
            ScopedVerifiedNativeChunkEvidence evidence,
            CurrentChunkOwnershipEvidenceGate.Result result,
            PreparedChunkWorkPackage pcwp,
            AuthorizedChunkWork work) {
        // Checked here because the package's slice is read before deriveWithPlanned runs its own
        // null checks.
        if (pcwp == null) throw new IllegalArgumentException("BRIDGE_CLEARANCE_SCOPE_MISMATCH");
        Set<BlockPos> plannedCells = new HashSet<>();
        for (PreparedBlockWrite write : pcwp.slice().writes()) {
            if (!plannedCells.add(new BlockPos(write.x(), write.y(), write.z()))) {
                throw new IllegalArgumentException("DUPLICATE_PLANNED_WRITE");
            }
        }
        return deriveWithPlanned(demand, evidence, result, pcwp, work, plannedCells, 0);
    }

    private static Plan deriveWithPlanned(
            ReopenedNativeCurrentChunkDemand demand,
            ScopedVerifiedNativeChunkEvidence evidence,
            CurrentChunkOwnershipEvidenceGate.Result result,
            PreparedChunkWorkPackage pcwp,
            AuthorizedChunkWork work,
            Set<BlockPos> plannedCells,
            int plannedCount) {
        // Evidence must be active and issued for this demand, the gate result must be issued for
        // this evidence, package and work, and the package slice must share the demand's dimension
        // and chunk. Demand cells and observations must have equal counts because the loop below
        // pairs them by index.
        if (demand == null || evidence == null || result == null || pcwp == null || work == null
                || plannedCells == null || plannedCount < 0
                || !evidence.active() || !evidence.issuedFor(demand)
                || !result.issuedFor(evidence, pcwp, work)
                || !demand.dimension().equals(pcwp.slice().dimension())
                || !demand.chunk().equals(pcwp.slice().chunk())
                || demand.cells().size() != evidence.observations().size()) {
            throw new IllegalArgumentException("BRIDGE_CLEARANCE_SCOPE_MISMATCH");
        }
        // Gate cells indexed by position; a repeated position is rejected so a lookup never
        // depends on which duplicate would win.
        Map<BlockPos, CurrentChunkOwnershipEvidenceGate.Cell> authorityByPos = new HashMap<>();
        for (CurrentChunkOwnershipEvidenceGate.Cell cell : result.cells()) {
            if (authorityByPos.putIfAbsent(new BlockPos(cell.x(), cell.y(), cell.z()), cell) != null) {
                throw new IllegalArgumentException("DUPLICATE_CLEARANCE_AUTHORITY");
            }
        }
        List<CurrentChunkWriteTransaction.Patch<BlockState>> patches = new ArrayList<>();
        Set<BlockPos> clearedCells = new HashSet<>();
        // Built lazily, only when a large fern is met, because only fern halves need to look up a
        // neighbouring observation.
        Map<BlockPos, PhysicalEvidenceObservation> observationsByPos = null;
        for (int i = 0; i < demand.cells().size(); i++) {
            CompleteNativeEvidenceDemand.Cell cell = demand.cells().get(i);
            PhysicalEvidenceObservation observation = evidence.observations().get(i);
            // Index pairing holds only if the paired demand cell and observation name the same
            // coordinates.
            if (cell.x() != observation.x() || cell.y() != observation.y()
                    || cell.z() != observation.z()) {
                throw new IllegalArgumentException("BRIDGE_CLEARANCE_CELL_MISMATCH");
            }
            AuthorizedCurrentChunkPatchAdapter.ExactState exact =
                    exactNaturalObstacleInSoleClearance(cell.purposes(), observation);
            // Cells not demanded solely for clearance, or whose observed state is not a recognised
            // natural obstacle, are skipped without failing.
            if (exact == null) continue;
            // A large fern is cleared only if its other half is found among the observations; an
            // unpaired half fails the whole derivation.
            if (exact.state().getBlock() == Blocks.LARGE_FERN) {
                if (observationsByPos == null) {
                    observationsByPos = new HashMap<>();
                    for (PhysicalEvidenceObservation row : evidence.observations()) {
                        // A null observation or two observations at one position fail the whole
                        // plan.
                        if (row == null || observationsByPos.putIfAbsent(
                                new BlockPos(row.x(), row.y(), row.z()), row) != null) {
                            throw new IllegalArgumentException("DUPLICATE_CLEARANCE_OBSERVATION");
                        }
                    }
                }
                if (!NativeBoundTallFernWrite.pairedNaturalHalf(observation, observationsByPos)) {
                    throw new IllegalArgumentException("UNPAIRED_NATURAL_FERN_CLEARANCE");
                }
            }
            BlockPos pos = new BlockPos(cell.x(), cell.y(), cell.z());
            CurrentChunkOwnershipEvidenceGate.Cell authority = authorityByPos.get(pos);
            // Each cleared cell needs write authority from the gate, must not also be a planned
            // write and must appear only once in the demand. The count test runs before adding, so
            // planned plus clearance patches stay at most 4096: with plannedCount 4000 the 97th
            // qualifying cell throws.
            if (authority == null || !authority.worldWriteAuthorized() || plannedCells.contains(pos)
                    || !clearedCells.add(pos)
                    || plannedCount + patches.size() >= 4096) {
                throw new IllegalArgumentException("UNAUTHORIZED_BRIDGE_CLEARANCE_EXCAVATION");
            }
            // The patch expects exactly the observed state and replaces it with air in the
            // EXCAVATE phase.
            patches.add(new CurrentChunkWriteTransaction.Patch<>(
                    demand.dimension(), cell.x(), cell.y(), cell.z(),
                    WritePhase.EXCAVATE, exact.state(), Blocks.AIR.defaultBlockState()));
        }
        return new Plan(patches, clearedCells);
    }

    /**
     * Replays a staged clearance journal. Each entry must lie outside the prepared writes, carry
     * only the clearance purpose, target air and still hold write authority; it must read back as
     * air or as the planned original state, and every planned clearance cell must be journaled.
     */
    static List<CurrentChunkWriteTransaction.Patch<BlockState>> stagedPatches(
            Plan plan,
            BridgeBankStageJournal.Intent intent,
            ReopenedNativeCurrentChunkDemand demand,
            ScopedVerifiedNativeChunkEvidence evidence,
            CurrentChunkOwnershipEvidenceGate.Result result,
            PreparedChunkWorkPackage pcwp,
            AuthorizedChunkWork work,
            CurrentChunkWriteTransaction.CurrentChunkPort<BlockState> port) {
        // The same evidence and gate bindings as derivation must still hold before any journal is
        // replayed.
        if (plan == null || demand == null || evidence == null || result == null || pcwp == null
                || work == null || port == null || !evidence.active() || !evidence.issuedFor(demand)
                || !result.issuedFor(evidence, pcwp, work)) {
            throw new IllegalArgumentException("BRIDGE_CLEARANCE_STAGE_SCOPE_MISMATCH");
        }
        // Without a journal intent the derived patches are returned unchanged.
        if (intent == null) return plan.patches();
        if (intent.phase() != BridgeBankStagePlan.Phase.CLEARANCE) {
            throw new IllegalArgumentException("WRONG_BRIDGE_CLEARANCE_STAGE_PHASE");
        }
        // Planned patches are removed below as journal entries match them, so any left at the end
        // were never journaled.
        Map<BlockPos, CurrentChunkWriteTransaction.Patch<BlockState>> plannedByPos =
                new HashMap<>();
        for (CurrentChunkWriteTransaction.Patch<BlockState> patch : plan.patches()) {
            if (plannedByPos.putIfAbsent(
                    new BlockPos(patch.x(), patch.y(), patch.z()), patch) != null) {
                throw new IllegalArgumentException("DUPLICATE_BRIDGE_CLEARANCE_STAGE_CELL");
            }
        }
        // Demanded purposes by position, used to require that each journal entry's cell is
        // demanded for BRIDGE_CLEARANCE alone.
        Map<BlockPos, List<PhysicalEvidencePurpose>> purposesByPos = new HashMap<>();
        for (CompleteNativeEvidenceDemand.Cell cell : demand.cells()) {
            if (purposesByPos.putIfAbsent(
                    new BlockPos(cell.x(), cell.y(), cell.z()), cell.purposes()) != null) {
                throw new IllegalArgumentException("DUPLICATE_BRIDGE_CLEARANCE_DEMAND");
            }
        }
        Map<BlockPos, CurrentChunkOwnershipEvidenceGate.Cell> authorityByPos = new HashMap<>();
        for (CurrentChunkOwnershipEvidenceGate.Cell cell : result.cells()) {
            if (authorityByPos.putIfAbsent(
                    new BlockPos(cell.x(), cell.y(), cell.z()), cell) != null) {
                throw new IllegalArgumentException("DUPLICATE_BRIDGE_CLEARANCE_AUTHORITY");
            }
        }
        // Used only for membership, so repeated prepared writes need no check.
        Set<BlockPos> pcwpWrites = new HashSet<>();
        for (PreparedBlockWrite write : pcwp.slice().writes()) {
            pcwpWrites.add(new BlockPos(write.x(), write.y(), write.z()));
        }
        // A journal entry is accepted only if its recorded target digest equals the digest of the
        // default air state.
        String airRoot = BridgeBankStageJournal.stateRoot(Blocks.AIR.defaultBlockState());
        List<CurrentChunkWriteTransaction.Patch<BlockState>> replay = new ArrayList<>();
        for (BridgeBankStageJournal.Entry entry : intent.entries()) {
            BlockPos pos = new BlockPos(entry.x(), entry.y(), entry.z());
            // Authority is looked up only outside prepared writes; a prepared-write cell fails the
            // check below either way.
            CurrentChunkOwnershipEvidenceGate.Cell authority =
                    pcwpWrites.contains(pos) ? null : authorityByPos.get(pos);
            if (pcwpWrites.contains(pos)
                    || !List.of(PhysicalEvidencePurpose.BRIDGE_CLEARANCE).equals(
                            purposesByPos.get(pos))
                    || !airRoot.equals(entry.targetRootSha256())
                    || authority == null || !authority.worldWriteAuthorized()) {
                throw new IllegalArgumentException("UNBOUND_BRIDGE_CLEARANCE_STAGE_ENTRY");
            }
            BlockState current;
            try {
                // Any exception from the port read, checked or unchecked, is wrapped with the
                // unreadable-stage code.
                current = port.read(entry.x(), entry.y(), entry.z());
            } catch (Exception e) {
                throw new IllegalArgumentException("UNREADABLE_BRIDGE_CLEARANCE_STAGE", e);
            }
            CurrentChunkWriteTransaction.Patch<BlockState> planned = plannedByPos.remove(pos);
            // Air at an entry means its clearance already ran; the replay patch then expects air
            // and writes air. If the plan still holds a patch here, the plan expected an obstacle,
            // for example stone, that is now air, so its observation is stale.
            if (current.equals(Blocks.AIR.defaultBlockState())) {
                if (planned != null) {
                    throw new IllegalArgumentException("STALE_BRIDGE_CLEARANCE_OBSERVATION");
                }
                replay.add(new CurrentChunkWriteTransaction.Patch<>(
                        demand.dimension(), entry.x(), entry.y(), entry.z(),
                        WritePhase.EXCAVATE, current, Blocks.AIR.defaultBlockState()));
            } else if (planned == null || !planned.expected().equals(current)
                    || !BridgeBankStageJournal.stateRoot(current)
                            .equals(entry.originalRootSha256())) {
                // A non-air cell is replayed only if the plan expected exactly this state and its
                // digest equals the journal's recorded original.
                throw new IllegalArgumentException("CHANGED_BRIDGE_CLEARANCE_STAGE_SOURCE");
            } else {
                replay.add(planned);
            }
        }
        // Leftover planned patches mean clearance appeared after the journal was written; the
        // replay is also capped at 4096 patches.
        if (!plannedByPos.isEmpty()
                || replay.size() > 4096) {
            throw new IllegalArgumentException("NEW_BRIDGE_CLEARANCE_AFTER_STAGE_JOURNAL");
        }
        return List.copyOf(replay);
    }

    /** Exact natural obstacle in a cell demanded only for bridge clearance, or null. */
    static AuthorizedCurrentChunkPatchAdapter.ExactState exactNaturalObstacleInSoleClearance(
            List<PhysicalEvidencePurpose> purposes,
            PhysicalEvidenceObservation observation) {
        // Only a purpose list holding exactly one BRIDGE_CLEARANCE qualifies; two purposes, even
        // with clearance among them, give null.
        if (purposes == null || purposes.size() != 1
                || purposes.getFirst() != PhysicalEvidencePurpose.BRIDGE_CLEARANCE
                || observation == null) return null;
        String blockState = observation.exactState().blockState();
        int properties = blockState.indexOf('[');
        // The block id is the text before the first '[', so "minecraft:large_fern[half=upper]"
        // yields "minecraft:large_fern".
        String blockId = properties < 0 ? blockState : blockState.substring(0, properties);
        // Dry vegetation is checked first, ahead of every block-id test.
        var dryVegetation = NativeEvidenceExactRuntimeStateResolver.replaceableDryVegetation(observation);
        if (dryVegetation.isPresent()) return dryVegetation.get();
        if (blockId.equals("minecraft:pointed_dripstone")) {
            return NativeEvidenceExactRuntimeStateResolver.replaceableDryPointedDripstone(observation)
                    .orElse(null);
        }
        if (blockId.equals("minecraft:large_fern")) {
            return NativeBoundTallFernWrite.exactNaturalHalf(observation);
        }
        // DynamicTrees ids ending in _leaves or _branch resolve through the tree resolver; other
        // DynamicTrees ids fall through to the generic path.
        if (blockId.startsWith("dynamictrees:")
                && (blockId.endsWith("_leaves") || blockId.endsWith("_branch"))) {
            return NativeEvidenceExactRuntimeStateResolver.replaceableDynamicTreeCell(observation)
                    .orElse(null);
        }
        // Fallback: the generic exact-state candidate is kept only if it is a dry natural full
        // block; anything else gives null.
        return NativeEvidenceExactRuntimeStateResolver.exactStateCandidateAfterAuthority(
                        observation, purposes)
                .filter(state -> dryNaturalFullBlock(state.state()))
                .orElse(null);
    }

    static boolean dryNaturalFullBlock(BlockState state) {
        if (state == null || !DRY_NATURAL_FULL_BLOCKS.contains(state.getBlock())) return false;
        try {
            // Collision is tested against an empty getter at the origin, so neighbours and real
            // position play no part.
            return !state.hasBlockEntity()
                    && state.getFluidState().isEmpty()
                    && state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        } catch (RuntimeException e) {
            // A runtime failure while querying the state counts as not clearable rather than
            // propagating.
            return false;
        }
    }
}
