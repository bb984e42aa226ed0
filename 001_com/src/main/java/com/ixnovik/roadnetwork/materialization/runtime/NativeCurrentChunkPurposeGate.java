/*
 * Decides whether a chunk's current native block evidence still allows a prepared road write
 * package to proceed, and returns a Failure code for the first check that does not hold. The plain
 * verify entry points go straight to verifyFacts. verifyFacts confirms that the binding, slice,
 * demand and evidence belong together, then walks every demanded cell and each of its purposes,
 * accepting one only when a narrow allowance matches the observed state. The staged entry points
 * first reopen the tunnel-portal and bridge-bank stage journals. From them they build the set of
 * targets whose block already holds its finished state, and verifyFacts judges those cells by
 * finished-state facts instead of the usual purpose rules.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.AuthorizedChunkWork;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.materialization.ResolvedBlockWrite;
import com.ixnovik.roadnetwork.structure.physical.evidence.CompleteNativeEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceRulesVerifier;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.ScopedVerifiedNativeChunkEvidence;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;

final class NativeCurrentChunkPurposeGate {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Only static methods are used; the private constructor keeps the class from being
     * instantiated.
     */
    private NativeCurrentChunkPurposeGate() {
    }

    /**
     * NONE means every check passed; each other constant names the group of checks that stopped
     * the gate. Runtime exceptions become UNSAFE_PURPOSE_STATE during staged journal collection
     * and EXPIRED_SCOPE inside the fact walk.
     */
    enum Failure {
        NONE,
        INPUT_MISMATCH,
        EXPIRED_SCOPE,
        DEMAND_IDENTITY_MISMATCH,
        CELL_SET_MISMATCH,
        UNSAFE_PURPOSE_STATE
    }

    /**
     * Shorthand for the unstaged check when no write cell counts as finished.
     */
    static Failure verify(
            RoadRuntimePlanBinding.Binding binding,
            PreparedChunkWorkPackage pcwp,
            BoundNativeDemandSliceResolver.ExactDemandSlice slice,
            ReopenedNativeCurrentChunkDemand demand,
            ScopedVerifiedNativeChunkEvidence evidence) {
        return verify(binding, pcwp, slice, demand, evidence, Set.of());
    }

    /**
     * Unstaged check: it passes an empty finished-target set, so no cell gets the finished-target
     * allowance. finishedWriteCells can still let a natural obstacle through in a sole bridge
     * clearance, and a null set yields INPUT_MISMATCH in verifyFacts.
     */
    static Failure verify(
            RoadRuntimePlanBinding.Binding binding,
            PreparedChunkWorkPackage pcwp,
            BoundNativeDemandSliceResolver.ExactDemandSlice slice,
            ReopenedNativeCurrentChunkDemand demand,
            ScopedVerifiedNativeChunkEvidence evidence,
            Set<BlockPos> finishedWriteCells) {
        return verifyFacts(
                binding,
                pcwp,
                slice,
                demand,
                evidence,
                Set.of(),
                finishedWriteCells);
    }

    /**
     * Tunnel-staged entry: it needs a package with at least one tunnel construction group,
     * otherwise it returns INPUT_MISMATCH before any journal is read. bridgeGroups may be empty
     * here, but a null list fails in verifyStagedFamilies.
     */
    static Failure verifyStaged(
            RoadRuntimePlanBinding.Binding binding,
            PreparedChunkWorkPackage pcwp,
            BoundNativeDemandSliceResolver.ExactDemandSlice slice,
            ReopenedNativeCurrentChunkDemand demand,
            ScopedVerifiedNativeChunkEvidence evidence,
            ServerLevel level,
            LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            AuthorizedChunkWork work,
            NativeEvidenceExactRuntimeStateResolver resolver,
            List<BridgeBankStagePlan.Group> bridgeGroups,
            Set<BlockPos> finishedWriteCells) {
        if (pcwp == null || pcwp.slice().tunnelConstructionGroups().isEmpty()) {
            return Failure.INPUT_MISMATCH;
        }
        return verifyStagedFamilies(
                binding,
                pcwp,
                slice,
                demand,
                evidence,
                level,
                chunk,
                marker,
                work,
                resolver,
                bridgeGroups,
                finishedWriteCells);
    }

    /**
     * Bridge-staged entry: it needs a non-empty bridgeGroups list. Tunnel groups may be empty, in
     * which case the tunnel collection step returns NONE at once and only bridge-bank journals add
     * finished targets.
     */
    static Failure verifyBridgeBankStaged(
            RoadRuntimePlanBinding.Binding binding,
            PreparedChunkWorkPackage pcwp,
            BoundNativeDemandSliceResolver.ExactDemandSlice slice,
            ReopenedNativeCurrentChunkDemand demand,
            ScopedVerifiedNativeChunkEvidence evidence,
            ServerLevel level,
            LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            AuthorizedChunkWork work,
            NativeEvidenceExactRuntimeStateResolver resolver,
            List<BridgeBankStagePlan.Group> bridgeGroups,
            Set<BlockPos> finishedWriteCells) {
        if (bridgeGroups == null || bridgeGroups.isEmpty()) {
            return Failure.INPUT_MISMATCH;
        }
        return verifyStagedFamilies(
                binding,
                pcwp,
                slice,
                demand,
                evidence,
                level,
                chunk,
                marker,
                work,
                resolver,
                bridgeGroups,
                finishedWriteCells);
    }

    /**
     * Order matters here. The finished-root map is built from the authorized writes before either
     * journal collector runs, because both compare journal target roots against it. The tunnel
     * collector then runs before the bridge-bank one, and both add to the same finishedTargets
     * set, so a target claimed by both families is rejected.
     */
    private static Failure verifyStagedFamilies(
            RoadRuntimePlanBinding.Binding binding,
            PreparedChunkWorkPackage pcwp,
            BoundNativeDemandSliceResolver.ExactDemandSlice slice,
            ReopenedNativeCurrentChunkDemand demand,
            ScopedVerifiedNativeChunkEvidence evidence,
            ServerLevel level,
            LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            AuthorizedChunkWork work,
            NativeEvidenceExactRuntimeStateResolver resolver,
            List<BridgeBankStagePlan.Group> bridgeGroups,
            Set<BlockPos> finishedWriteCells) {
        // Every staged input is required and is checked before any journal is touched. binding,
        // slice, demand and evidence are left for verifyFacts to check.
        if (level == null
                || chunk == null
                || marker == null
                || work == null
                || resolver == null
                || pcwp == null
                || bridgeGroups == null
                || finishedWriteCells == null) {
            return Failure.INPUT_MISMATCH;
        }
        // Any RuntimeException thrown while collecting, including one from a null demand reaching
        // the bridge-bank step, is reported as UNSAFE_PURPOSE_STATE.
        try {
            // Maps each prepared write position to the state root of its single resolved
            // replacement state, which is the state that cell should hold once its write is
            // finished.
            Map<BlockPos, String> finishedStateRoots = new HashMap<>();
            // Authorized and prepared writes are paired by index, so the two lists must have the
            // same length; for example, three authorized writes against four prepared ones fail
            // here.
            if (work.writes().size() != pcwp.slice().writes().size()) {
                return Failure.INPUT_MISMATCH;
            }
            for (int index = 0; index < pcwp.slice().writes().size(); index++) {
                ResolvedBlockWrite resolved = work.writes().get(index);
                PreparedBlockWrite prepared = pcwp.slice().writes().get(index);
                // Each authorized write must wrap exactly the prepared write at the same index, so
                // a reordered list is rejected.
                if (!resolved.write().equals(prepared)) {
                    return Failure.INPUT_MISMATCH;
                }
                List<AuthorizedCurrentChunkPatchAdapter.ExactState> states =
                        resolver.replacement(resolved.material());
                // A write is accepted only when its material resolves to exactly one non-null
                // state without a block entity. putIfAbsent returning a value means a second
                // prepared write at the same position, and that is rejected instead of letting the
                // later root replace the earlier one.
                if (states.size() != 1
                        || states.getFirst() == null
                        || states.getFirst().state().hasBlockEntity()
                        || finishedStateRoots.putIfAbsent(
                                new BlockPos(prepared.x(), prepared.y(), prepared.z()),
                                TunnelPortalStageJournal.stateRoot(states.getFirst().state())) != null) {
                    return Failure.INPUT_MISMATCH;
                }
            }
            // Holds positions whose current block already equals its finished root. verifyFacts
            // then judges those cells only by finishedTargetFactsAllow.
            Set<BlockPos> finishedTargets = new HashSet<>();
            Failure tunnelFailure = collectFinishedTunnel(
                    level,
                    chunk,
                    marker,
                    pcwp,
                    finishedStateRoots,
                    finishedTargets);
            if (tunnelFailure != Failure.NONE) {
                return tunnelFailure;
            }
            Failure bridgeFailure = collectFinishedBridgeBank(
                    level,
                    chunk,
                    marker,
                    pcwp,
                    bridgeGroups,
                    demand,
                    finishedStateRoots,
                    finishedTargets);
            if (bridgeFailure != Failure.NONE) {
                return bridgeFailure;
            }
            return verifyFacts(
                    binding,
                    pcwp,
                    slice,
                    demand,
                    evidence,
                    finishedTargets,
                    finishedWriteCells);
        } catch (RuntimeException exception) {
            return Failure.UNSAFE_PURPOSE_STATE;
        }
    }

    /**
     * For each stage in a fixed sequence, reopens every group's journal intent for that stage and
     * skips stages with nothing recorded. Each reopened intent must reconcile without CONFLICT,
     * and every entry must target the root that stage expects. Entries already at that root are
     * claimed once in finishedTargets.
     */
    private static Failure collectFinishedTunnel(
            ServerLevel level,
            LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            PreparedChunkWorkPackage pcwp,
            Map<BlockPos, String> finishedStateRoots,
            Set<BlockPos> finishedTargets) {
        // With no tunnel groups there is no tunnel journal to reopen, which is what lets the
        // bridge-bank entry run without tunnels.
        if (pcwp.slice().tunnelConstructionGroups().isEmpty()) {
            return Failure.NONE;
        }
        // The order of this list decides which stage claims a target first; any later stage or
        // group that reaches the same finished target is rejected below.
        for (TunnelPortalStageJournal.Phase stage : java.util.List.of(
                TunnelPortalStageJournal.Phase.UNDERBUILD,
                TunnelPortalStageJournal.Phase.SHELL,
                TunnelPortalStageJournal.Phase.FINALIZE,
                TunnelPortalStageJournal.Phase.SET_SEAL,
                TunnelPortalStageJournal.Phase.EXCAVATE)) {
            // The finalize phase is only reopened for the first construction group.
            List<PreparedTunnelPortalConstructionGroup> stageGroups =
                    stage == TunnelPortalStageJournal.Phase.FINALIZE
                            ? List.of(pcwp.slice().tunnelConstructionGroups().getFirst())
                            : pcwp.slice().tunnelConstructionGroups();
            for (PreparedTunnelPortalConstructionGroup expectedGroup : stageGroups) {
                TunnelPortalStageJournal.Intent intent = TunnelPortalStageJournal.reopen(
                        level,
                        chunk,
                        marker,
                        pcwp.slice(),
                        expectedGroup,
                        stage).orElse(null);
                // An absent intent means this stage recorded nothing for this group, so there is
                // nothing to reconcile or claim.
                if (intent == null) {
                    continue;
                }
                // SET_SEAL reconciles against seal history. The other stages use the forefield
                // no-write reconciliation when exactV9ForefieldAirNoWrite holds for the intent,
                // and plain current-chunk reconciliation otherwise. Only CONFLICT rejects; any
                // other result carries on to the entry checks.
                TunnelPortalStageJournal.Reconciliation reconciliation =
                        stage == TunnelPortalStageJournal.Phase.SET_SEAL
                                ? TunnelPortalStageJournal.reconcileSealHistory(
                                        level,
                                        chunk,
                                        marker,
                                        pcwp.slice(),
                                        expectedGroup)
                                : TunnelPortalStageJournal.exactV9ForefieldAirNoWrite(
                                        pcwp.slice(),
                                        expectedGroup,
                                        intent)
                                ? TunnelPortalStageJournal.reconcileV9ForefieldNoWrite(
                                        chunk,
                                        pcwp.slice(),
                                        expectedGroup,
                                        intent)
                                : TunnelPortalStageJournal.reconcileCurrentChunk(chunk, intent);
                if (reconciliation == TunnelPortalStageJournal.Reconciliation.CONFLICT) {
                    return Failure.UNSAFE_PURPOSE_STATE;
                }
                for (TunnelPortalStageJournal.Entry entry : intent.entries()) {
                    BlockPos target = new BlockPos(entry.x(), entry.y(), entry.z());
                    String currentRoot = finishedStateRoots.get(target);
                    // For SET_SEAL the expected root comes from the entry's original root through
                    // the temporary-seal mapping. For other stages it is the finished root of the
                    // prepared write at that position, which is null when no prepared write sits
                    // there, so the equality check fails and the gate rejects.
                    String expectedRoot = stage == TunnelPortalStageJournal.Phase.SET_SEAL
                            ? TunnelStationTemporarySeal.targetRootForOriginal(
                                    entry.originalStateRootSha256())
                            : currentRoot;
                    // && binds tighter than ||, so SET_SEAL entries must also pass
                    // exactTransition, while other stages only need the root match.
                    if (!entry.targetStateRootSha256().equals(expectedRoot)
                            || stage == TunnelPortalStageJournal.Phase.SET_SEAL
                                    && !TunnelStationTemporarySeal.exactTransition(entry)) {
                        return Failure.UNSAFE_PURPOSE_STATE;
                    }
                    // A target counts as finished only when its current block already holds the
                    // expected root. A false result from add means an earlier stage or group
                    // claimed it, which is rejected. Targets not yet at their root are left to the
                    // normal purpose checks.
                    if (expectedRoot.equals(
                            TunnelPortalStageJournal.stateRoot(chunk.getBlockState(target)))
                            && !finishedTargets.add(target)) {
                        return Failure.UNSAFE_PURPOSE_STATE;
                    }
                }
            }
        }
        return Failure.NONE;
    }

    /**
     * Mirrors the tunnel collector for bridge-bank journals. Each group's issue must reopen, and
     * its phases follow the plan's execution order. Clearance entries are checked against
     * clearance-only demanded cells, and all other entries against the prepared finished roots.
     */
    private static Failure collectFinishedBridgeBank(
            ServerLevel level,
            LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            PreparedChunkWorkPackage pcwp,
            List<BridgeBankStagePlan.Group> groups,
            ReopenedNativeCurrentChunkDemand demand,
            Map<BlockPos, String> finishedStateRoots,
            Set<BlockPos> finishedTargets) {
        Set<BlockPos> clearanceAir = new HashSet<>();
        // Only cells whose purposes are exactly [BRIDGE_CLEARANCE] qualify; a cell demanded for
        // BRIDGE_CLEARANCE and another purpose is excluded.
        for (CompleteNativeEvidenceDemand.Cell cell : demand.cells()) {
            if (cell.purposes().equals(List.of(PhysicalEvidencePurpose.BRIDGE_CLEARANCE))) {
                clearanceAir.add(new BlockPos(cell.x(), cell.y(), cell.z()));
            }
        }
        // Root of plain air, which every clearance entry must target.
        String air = BridgeBankStageJournal.stateRoot(Blocks.AIR.defaultBlockState());
        for (BridgeBankStagePlan.Group group : groups) {
            // Unlike a missing phase intent, which is skipped, a group whose issue does not reopen
            // rejects the whole gate.
            if (!BridgeBankStageJournal.reopenIssue(level, chunk, marker, pcwp, group)) {
                return Failure.UNSAFE_PURPOSE_STATE;
            }
            for (BridgeBankStagePlan.Phase phase : BridgeBankStagePlan.EXECUTION_ORDER) {
                // && binds tighter than ||. Groups after the first are compared to the first by
                // reference, so only the first list element, as an object, takes the remainder and
                // clearance phases.
                if (phase == BridgeBankStagePlan.Phase.REMAINDER
                        && group != groups.getFirst()
                        || phase == BridgeBankStagePlan.Phase.CLEARANCE
                        && group != groups.getFirst()) {
                    // Remainder and clearance phases are only reopened for the first group.
                    continue;
                }
                BridgeBankStageJournal.Intent intent = BridgeBankStageJournal.reopen(
                        level,
                        chunk,
                        marker,
                        pcwp,
                        group,
                        phase).orElse(null);
                if (intent == null) {
                    continue;
                }
                // The check comes after reopening, so it only fires when a remainder intent is
                // actually recorded.
                if (phase == BridgeBankStagePlan.Phase.REMAINDER
                        && !pcwp.slice().tunnelConstructionGroups().isEmpty()) {
                    // A remainder intent is not allowed together with tunnel construction.
                    return Failure.UNSAFE_PURPOSE_STATE;
                }
                if (BridgeBankStageJournal.reconcileCurrentChunk(chunk, intent)
                        == BridgeBankStageJournal.Reconciliation.CONFLICT) {
                    return Failure.UNSAFE_PURPOSE_STATE;
                }
                for (BridgeBankStageJournal.Entry entry : intent.entries()) {
                    BlockPos target = new BlockPos(entry.x(), entry.y(), entry.z());
                    // A clearance entry must lie in a clearance-only demanded cell, must not share
                    // a position with a prepared write, and must target air. It is never added to
                    // finishedTargets, so that cell still goes through the normal purpose rules.
                    if (phase == BridgeBankStagePlan.Phase.CLEARANCE) {
                        if (!clearanceAir.contains(target)
                                || finishedStateRoots.containsKey(target)
                                || !air.equals(entry.targetRootSha256())) {
                            return Failure.UNSAFE_PURPOSE_STATE;
                        }
                        continue;
                    }
                    // Any other entry must target exactly the root that the prepared write at its
                    // position finishes with; a position without a prepared write gives null and
                    // is rejected.
                    String current = finishedStateRoots.get(target);
                    if (current == null || !current.equals(entry.targetRootSha256())) {
                        return Failure.UNSAFE_PURPOSE_STATE;
                    }
                    // As in the tunnel collector, only entries already at their root are claimed,
                    // and a target already claimed there or by an earlier bridge phase is
                    // rejected.
                    if (current.equals(BridgeBankStageJournal.stateRoot(chunk.getBlockState(target)))
                            && !finishedTargets.add(target)) {
                        return Failure.UNSAFE_PURPOSE_STATE;
                    }
                }
            }
        }
        return Failure.NONE;
    }

    /**
     * Checks that the evidence belongs to the reopened demand, then accepts each demanded cell
     * purpose through the first allowance that matches. finishedTunnelTargets holds the
     * journal-finished positions from both families, and finishedWriteCells marks cells whose
     * writes are done.
     */
    private static Failure verifyFacts(
            RoadRuntimePlanBinding.Binding binding,
            PreparedChunkWorkPackage pcwp,
            BoundNativeDemandSliceResolver.ExactDemandSlice slice,
            ReopenedNativeCurrentChunkDemand demand,
            ScopedVerifiedNativeChunkEvidence evidence,
            Set<BlockPos> finishedTunnelTargets,
            Set<BlockPos> finishedWriteCells) {
        // These checks run outside the try, so an exception thrown by issuedFor or matchesReopened
        // is not turned into a Failure by this method.
        if (binding == null || pcwp == null || slice == null
                || demand == null || evidence == null || finishedWriteCells == null
                || !slice.issuedFor(binding, pcwp) || !slice.matchesReopened(demand)) {
            return Failure.INPUT_MISMATCH;
        }
        try {
            // Evidence that is no longer active, not authenticated at its native source or not
            // revalidated at use time counts as an expired scope rather than a mismatch.
            if (!evidence.active() || !evidence.nativeSourceAuthenticated()
                    || !evidence.useTimeRevalidated()) {
                return Failure.EXPIRED_SCOPE;
            }
            // The evidence must have been issued for this demand and must agree with it on
            // dimension, chunk, cell count, demand root and physical slice root.
            if (!evidence.issuedFor(demand)
                    || !evidence.dimension().equals(demand.dimension())
                    || !evidence.chunk().equals(demand.chunk())
                    || evidence.cellCount() != demand.cells().size()
                    || !evidence.demandRootSha256().equals(demand.rootSha256())
                    || !evidence.sliceRootSha256().equals(demand.physicalSlice().rootSha256())) {
                return Failure.DEMAND_IDENTITY_MISMATCH;
            }
            List<CompleteNativeEvidenceDemand.Cell> cells = demand.cells();
            List<PhysicalEvidenceObservation> observations = evidence.observations();
            // Cells and observations are paired by index below, so the lengths must match; the
            // count compared above comes from the evidence, not from its observation list.
            if (cells.size() != observations.size()) {
                return Failure.CELL_SET_MISMATCH;
            }
            // Position sets of the prepared writes that each helper binds to this package; they
            // act as guards on the allowances below.
            Set<BlockPos> foundationWrites = NativeConstructionVegetationWrite.boundFoundationWrites(pcwp);
            Set<BlockPos> propWrites = NativeConstructionVegetationWrite.boundPropWrites(pcwp);
            Set<BlockPos> fallingSupportWrites = NativeRoadSubgradeFallingWrite.boundSupportWrites(pcwp);
            // A duplicate prepared write position is rejected here too, because the unstaged path
            // reaches this method without the staged duplicate check.
            Map<BlockPos, PreparedBlockWrite> boundWrites = new HashMap<>();
            for (PreparedBlockWrite write : pcwp.slice().writes()) {
                if (boundWrites.putIfAbsent(new BlockPos(write.x(), write.y(), write.z()), write) != null) {
                    return Failure.INPUT_MISMATCH;
                }
            }
            // A demanded cell position listed twice is rejected, so each position has a single
            // purpose list.
            Map<BlockPos, List<PhysicalEvidencePurpose>> demandedPurposes = new HashMap<>();
            for (CompleteNativeEvidenceDemand.Cell demandedCell : cells) {
                if (demandedPurposes.putIfAbsent(
                        new BlockPos(demandedCell.x(), demandedCell.y(), demandedCell.z()),
                        demandedCell.purposes()) != null) {
                    return Failure.INPUT_MISMATCH;
                }
            }
            // Tall-fern sources bound to the prepared writes and demanded cells.
            Map<BlockPos, ?> tallFernSources =
                    NativeBoundTallFernWrite.boundSources(
                            pcwp.slice().writes(),
                            observations,
                            demandedPurposes,
                            propWrites);
            // Each observation must be in the demand's dimension and at the same coordinates as
            // the cell with the same index.
            for (int index = 0; index < cells.size(); index++) {
                CompleteNativeEvidenceDemand.Cell cell = cells.get(index);
                PhysicalEvidenceObservation observation = observations.get(index);
                if (!demand.dimension().equals(observation.dimension())
                        || cell.x() != observation.x()
                        || cell.y() != observation.y()
                        || cell.z() != observation.z()) {
                    return Failure.CELL_SET_MISMATCH;
                }
                // Every purpose of a cell is judged on its own, so a cell demanded for two
                // purposes passes only when an allowance matches each one. The three branches are
                // exclusive: finished write cells, then finished journal targets, then every other
                // cell.
                for (PhysicalEvidencePurpose purpose : cell.purposes()) {
                    BlockPos cellPos = new BlockPos(cell.x(), cell.y(), cell.z());
                    PreparedBlockWrite boundWrite = boundWrites.get(cellPos);
                    // A finished write cell with any other purpose, or a clearance without a sole
                    // natural obstacle, falls through to rejection even if a later allowance would
                    // have matched.
                    if (finishedWriteCells.contains(cellPos)) {
                        // A finished write only admits a natural obstacle in a sole bridge clearance.
                        if (purpose == PhysicalEvidencePurpose.BRIDGE_CLEARANCE
                                && NativeBridgeClearanceExcavation.exactNaturalObstacleInSoleClearance(
                                        cell.purposes(), observation) != null) {
                            continue;
                        }
                    } else if (finishedTunnelTargets.contains(cellPos)) {
                        // A journal-finished target is accepted for any demanded purpose when its
                        // facts show no fluid and pass the write-state and write-protection rules.
                        if (finishedTargetFactsAllow(observation.facts())) {
                            continue;
                        }
                    } else {
                        // Allowances are tried in order, and the first match moves on to the next
                        // purpose. A bound tall-fern source passes when the fern is allowed at
                        // this write, or when the cell is demanded only for a deck write or only
                        // for a bank write.
                        if (tallFernSources.containsKey(cellPos)
                                && (NativeBoundTallFernWrite.allowedAtWrite(
                                        cell.purposes(),
                                        foundationWrites.contains(cellPos),
                                        propWrites.contains(cellPos))
                                        || NativeBridgeUnderdeckDynamicTree.demandedOnlyForDeckWrite(
                                                boundWrite, cell.purposes())
                                        || NativeBridgeUnderdeckDynamicTree.demandedOnlyForBankWrite(
                                                boundWrite, cell.purposes()))) {
                            continue;
                        }
                        // Foundation fill at a bound foundation write accepts an exact dry plant,
                        // but only when the cell is demanded for nothing but that write.
                        if (purpose == PhysicalEvidencePurpose.CONSTRUCTION_FOUNDATION_FILL
                                && foundationWrites.contains(cellPos)
                                && NativeConstructionVegetationWrite
                                        .demandedOnlyForFoundationWrite(cell.purposes())
                                && NativeConstructionVegetationWrite.exactDryPlant(observation)) {
                            continue;
                        }
                        // At a bound foundation write, any purpose passes when the observation
                        // resolves to a dry falling foundation for the cell's purposes.
                        if (foundationWrites.contains(cellPos)
                                && NativeConstructionVegetationWrite.exactDryFallingFoundation(
                                        observation, cell.purposes()).isPresent()) {
                            continue;
                        }
                        // Bridge clearance at a bound prop write demanded only for that prop
                        // accepts a dry plant or a dry full-cube solid.
                        if (purpose == PhysicalEvidencePurpose.BRIDGE_CLEARANCE
                                && propWrites.contains(cellPos)
                                && NativeConstructionVegetationWrite.demandedOnlyForPropWrite(cell.purposes())
                                && (NativeConstructionVegetationWrite.exactDryPlant(observation)
                                        || exactDryFullCubeAtConstructionProp(observation))) {
                            continue;
                        }
                        // At a bound falling-support write, either a dry falling source or a water
                        // source resolved for the cell's purposes is accepted.
                        if (fallingSupportWrites.contains(cellPos)
                                && (NativeRoadSubgradeFallingWrite.exactDrySource(
                                                observation, cell.purposes()).isPresent()
                                        || NativeRoadSubgradeWaterWrite.exactSource(
                                                observation, cell.purposes()).isPresent())) {
                            continue;
                        }
                        if (exactBoundNaturalFallingWrite(boundWrite, observation, cell.purposes())) {
                            continue;
                        }
                        if (NativeRootyGravelFootpathWrite.exactSource(
                                boundWrite, observation, cell.purposes()).isPresent()) {
                            continue;
                        }
                        if (NativeBridgeUnderdeckDynamicTree.exactDeckSource(
                                        boundWrite, observation, cell.purposes()).isPresent()
                                || NativeBridgeUnderdeckDynamicTree.exactBankSource(
                                        boundWrite, observation, cell.purposes()).isPresent()) {
                            continue;
                        }
                        // Underdeck cells may keep natural content when nothing is written in
                        // their column at or below them.
                        if (purpose == PhysicalEvidencePurpose.BRIDGE_UNDERDECK
                                && isolatedUnwrittenNaturalUnderdeck(
                                        observation, cell.purposes(), pcwp.slice().writes())) {
                            continue;
                        }
                        // Last fallback: the general current-facts rules, plus the per-purpose
                        // replaceable-state cases.
                        if (currentPurposeAllows(purpose, observation)) {
                            continue;
                        }
                    }
                    // Logs the rejected cell with its state, facts and bound write, and whether
                    // the dynamic-tree and sole-clearance helpers would have matched, before the
                    // gate rejects.
                    LOGGER.warn("DTC Road exact native purpose rejected chunk={},{} cell={},{},{} purpose={} purposes={} state={} fluidState={} facts={} boundWrite={} dynamicTreeSource={} soleClearanceSource={}",
                            demand.chunk().x(),
                            demand.chunk().z(),
                            cell.x(),
                            cell.y(),
                            cell.z(),
                            purpose,
                            cell.purposes(),
                            observation.exactState().blockState(),
                            observation.exactState().fluidState(),
                            observation.facts(),
                            boundWrite,
                            NativeEvidenceExactRuntimeStateResolver.replaceableDynamicTreeCell(observation)
                                    .isPresent(),
                            NativeBridgeClearanceExcavation.exactNaturalObstacleInSoleClearance(
                                    cell.purposes(), observation) != null);
                    return Failure.UNSAFE_PURPOSE_STATE;
                }
            }
            // Checked again after the walk, so a scope that expired or was reissued during it
            // yields EXPIRED_SCOPE instead of NONE.
            if (!evidence.active() || !evidence.issuedFor(demand)) {
                return Failure.EXPIRED_SCOPE;
            }
            return Failure.NONE;
        } catch (RuntimeException exception) {
            return Failure.EXPIRED_SCOPE;
        }
    }

    /**
     * Null facts or any fluid fail. Otherwise the facts must satisfy both the write-state and
     * write-protection rules, so a finished block counts only if a write there would still be
     * allowed.
     */
    static boolean finishedTargetFactsAllow(PhysicalEvidenceCellFacts facts) {
        return facts != null
                && facts.fluid() == PhysicalEvidenceCellFacts.Fluid.NONE
                && PhysicalEvidenceRulesVerifier.currentFactsAllow(
                        PhysicalEvidencePurpose.WRITE_STATE,
                        facts)
                && PhysicalEvidenceRulesVerifier.currentFactsAllow(
                        PhysicalEvidencePurpose.WRITE_PROTECTION,
                        facts);
    }

    /**
     * A bound write passes if either the road-excavation or the road-surface falling-source helper
     * resolves a source for it.
     */
    static boolean exactBoundNaturalFallingWrite(
            PreparedBlockWrite boundWrite,
            PhysicalEvidenceObservation observation,
            List<PhysicalEvidencePurpose> currentPurposes) {
        return NativeRoadExcavationFallingWrite
                        .exactSource(boundWrite, observation, currentPurposes)
                        .isPresent()
                || NativeRoadSurfaceFallingWrite
                        .exactSource(boundWrite, observation, currentPurposes)
                        .isPresent();
    }

    /**
     * Needs completely known facts, a SOLID or BEARING substrate, full-cube collision and
     * write-state approval. The state resolved for write state, write protection and bridge
     * clearance must then have no block entity and a full-block collision shape, measured against
     * an empty getter at the origin. No resolved state gives false.
     */
    static boolean exactDryFullCubeAtConstructionProp(PhysicalEvidenceObservation observation) {
        if (observation == null) {
            return false;
        }
        PhysicalEvidenceCellFacts facts = observation.facts();
        if (!facts.completelyKnown()
                || (facts.substrate() != PhysicalEvidenceCellFacts.Substrate.SOLID
                && facts.substrate() != PhysicalEvidenceCellFacts.Substrate.BEARING)
                || facts.collision() != PhysicalEvidenceCellFacts.Collision.FULL_CUBE
                || !PhysicalEvidenceRulesVerifier.currentFactsAllow(
                        PhysicalEvidencePurpose.WRITE_STATE, facts)) {
            return false;
        }
        return NativeEvidenceExactRuntimeStateResolver
                .exactStateCandidateAfterAuthority(
                        observation,
                        List.of(
                                PhysicalEvidencePurpose.WRITE_STATE,
                                PhysicalEvidencePurpose.WRITE_PROTECTION,
                                PhysicalEvidencePurpose.BRIDGE_CLEARANCE))
                .map(state -> {
                    // A failure while querying the state's shape counts as a rejection rather than
                    // ending the whole gate.
                    try {
                        return !state.state().hasBlockEntity()
                                && state.state().isCollisionShapeFullBlock(
                                        EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                    } catch (RuntimeException exception) {
                        return false;
                    }
                })
                .orElse(false);
    }

    /**
     * True only for a cell demanded solely as BRIDGE_UNDERDECK, holding dry natural terrain,
     * harmless dry non-colliding vanilla content, an isolated canopy or an isolated fern half,
     * with no prepared write in its column at or below it. For example, an observation at (5, 70,
     * 9) fails with a write at (5, 64, 9) but not with one at (5, 71, 9).
     */
    static boolean isolatedUnwrittenNaturalUnderdeck(
            PhysicalEvidenceObservation observation,
            List<PhysicalEvidencePurpose> purposes,
            List<PreparedBlockWrite> boundWrites) {
        if (observation == null
                || purposes == null
                || boundWrites == null
                || !purposes.equals(List.of(PhysicalEvidencePurpose.BRIDGE_UNDERDECK))
                || (NativeRoadSubgradeFallingWrite.exactDryNaturalTerrain(observation).isEmpty()
                        && !NativeEvidenceExactRuntimeStateResolver
                                .harmlessDryNoncollidingVanillaUnderBridge(observation)
                        && !NativeBridgeUnderdeckDynamicTree.isolatedUnwrittenCanopy(
                                observation, purposes)
                        && !NativeBoundTallFernWrite.isolatedUnwrittenUnderdeckHalf(
                                observation, purposes))) {
            return false;
        }
        return boundWrites.stream().noneMatch(write ->
                write.x() == observation.x()
                        && write.z() == observation.z()
                        && write.y() <= observation.y());
    }

    /**
     * The general facts rule for the purpose is tried first. Only BRIDGE_UNDERDECK, WRITE_STATE
     * and WRITE_PROTECTION get the extra replaceable-state cases; any other purpose rejected by
     * the facts rule gives false.
     */
    static boolean currentPurposeAllows(
            PhysicalEvidencePurpose purpose,
            PhysicalEvidenceObservation observation) {
        if (purpose == null || observation == null) {
            return false;
        }
        if (PhysicalEvidenceRulesVerifier.currentFactsAllow(purpose, observation.facts())) {
            return true;
        }
        // Underdeck cells get only these two extras and never reach the ordinary write cases
        // below.
        if (purpose == PhysicalEvidencePurpose.BRIDGE_UNDERDECK) {
            return NativeEvidenceExactRuntimeStateResolver.replaceableDryVegetation(
                            observation)
                    .isPresent()
                    || NativeEvidenceExactRuntimeStateResolver
                            .harmlessAquaticFloraUnderBridge(observation);
        }
        // Ordinary writes may replace exactly resolved dry vegetation, dynamic tree cells,
        // vanilla obstacles or pointed dripstone.
        return (purpose == PhysicalEvidencePurpose.WRITE_STATE
                || purpose == PhysicalEvidencePurpose.WRITE_PROTECTION)
                && (NativeEvidenceExactRuntimeStateResolver.replaceableDryVegetation(observation)
                        .isPresent()
                || NativeEvidenceExactRuntimeStateResolver.replaceableDynamicTreeCell(observation)
                        .isPresent()
                || NativeEvidenceExactRuntimeStateResolver
                        .replaceableDryVanillaObstacleAtOrdinaryWrite(observation)
                        .isPresent()
                || NativeEvidenceExactRuntimeStateResolver.replaceableDryPointedDripstone(
                        observation)
                        .isPresent());
    }
}
