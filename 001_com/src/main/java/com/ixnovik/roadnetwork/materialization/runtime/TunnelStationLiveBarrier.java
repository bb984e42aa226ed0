/*
 * Decides whether a tunnel portal station group may go on to its seal step or its excavation step,
 * by checking the live world against the verified road plan on the server thread. Each check
 * reopens the group's chunk work packages from the chunk archive and confirms that each loaded
 * chunk is live and current and that its issuance marker reopens exactly. It verifies the group
 * plan against the native evidence, then reads the stage journal for each phase in order:
 * underbuild, shell, and then the temporary seal. The class holds no state, so every call
 * recomputes from the root binding and the level. Groups flagged stationPartitionV9 take the
 * forefield paths, which limit work to the portal shell chunks and also check the fluids around
 * natural closure cells.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkCodec;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.materialization.coverage.PhysicalStructureWriteCoverageBinding;
import com.ixnovik.roadnetwork.materialization.coverage.VerifiedPhysicalStructureSlice;
import com.ixnovik.roadnetwork.persistence.ReopenedNativeEvidenceBundle;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.structure.physical.DecodedPhysicalStructurePlanIndex;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;
import com.ixnovik.roadnetwork.structure.physical.TunnelPortalForefield;
import com.ixnovik.roadnetwork.structure.physical.evidence.DecodedCompleteNativeEvidenceDemand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

final class TunnelStationLiveBarrier {
    /**
     * READY means every check passed. DEFERRED_MISSING_CHUNK means a needed chunk is not loaded
     * right now. WAITING_STAGE means a journal phase is absent, untouched or partial. UNSAFE
     * covers any mismatch, any conflict and any caught exception.
     */
    enum Outcome { READY, DEFERRED_MISSING_CHUNK, WAITING_STAGE, UNSAFE }
    /**
     * Result of reading one phase for one member chunk. WAITING covers a missing journal intent as
     * well as untouched or partial reconciliation.
     */
    private enum StageReadback { COMPLETE, WAITING, CONFLICT }

    private TunnelStationLiveBarrier() {}

    /**
     * Gate before the temporary seal. A V9 group is diverted before the null checks on root and
     * level; that path does its own checks. A null local fails the first test and falls through to
     * UNSAFE.
     */
    static Outcome beforeSeal(RoadRuntimePlanBinding.Binding root,
            ServerLevel level, PreparedTunnelPortalConstructionGroup local) {
        if (local != null && local.stationPartitionV9()) {
            return beforeForefieldSeal(root, level, local);
        }
        // The checks on the server thread and requireCurrent come before any chunk lookup.
        // getChunkNow and the block reads touch live world state, so any call off that thread is
        // refused as UNSAFE.
        if (root == null || level == null || local == null
                || !local.stationPartitionV8() || !root.requireCurrent(level)
                || level.getServer() == null || !level.getServer().isSameThread()) {
            return Outcome.UNSAFE;
        }
        try {
            ReopenedNativeEvidenceBundle evidence =
                    root.nativeBundle().orElse(null);
            // The archive preflight must still match the manifest, the chunk archive and the
            // material palette. A mismatch makes the whole group UNSAFE rather than deferred.
            if (evidence == null || !root.bundle().archivePreflight()
                    .matches(root.bundle().manifest(),
                            root.bundle().chunkArchive(),
                            root.bundle().materialPalette())) {
                return Outcome.UNSAFE;
            }
            // The loop returns on the first member chunk that is not loaded, unsafe or waiting.
            // Later chunks are not inspected until the earlier ones pass.
            for (ChunkKey key : local.memberChunks()) {
                LevelChunk chunk = level.getChunkSource()
                        .getChunkNow(key.x(), key.z());
                // getChunkNow does not load chunks, so null only means not loaded yet. That defers
                // the check rather than failing it.
                if (chunk == null) return Outcome.DEFERRED_MISSING_CHUNK;
                PreparedChunkWorkPackage work = reopen(root, key);
                if (work == null) return Outcome.UNSAFE;
                DeferredCurrentChunkMarkerCodec.Marker marker = marker(root, work);
                // The group is found again inside this chunk's own reopened slice by its root
                // hash. local() returns null both when no group matches and when more than one
                // does.
                PreparedTunnelPortalConstructionGroup group =
                        local(work, local.groupRootSha256());
                // The checks short-circuit in order: the group resolves, the chunk is live and
                // current, the issuance marker reopens exactly, and the plan verifier accepts the
                // group. Any failure is UNSAFE.
                if (group == null || !CurrentChunkWriteExecutor.liveCurrent(
                        root, level, chunk) || !TunnelPortalGroupIssuanceStore
                        .reopenExact(level, chunk, marker, work.slice(), group)
                        || !TunnelPortalGroupPlanVerifier.verify(root.bundle(),
                        evidence.completeDemand(), work, group,
                        evidence.physicalPlan())) return Outcome.UNSAFE;
                Member member = new Member(work, chunk, marker, group);
                StageReadback underbuild = complete(level, member,
                        TunnelPortalStageJournal.Phase.UNDERBUILD);
                StageReadback shell = complete(level, member,
                        TunnelPortalStageJournal.Phase.SHELL);
                // CONFLICT wins over waiting. For example, UNDERBUILD WAITING with SHELL CONFLICT
                // yields UNSAFE, not WAITING_STAGE.
                if (underbuild == StageReadback.CONFLICT
                        || shell == StageReadback.CONFLICT) return Outcome.UNSAFE;
                if (underbuild != StageReadback.COMPLETE
                        || shell != StageReadback.COMPLETE) {
                    return Outcome.WAITING_STAGE;
                }
            }
            // The binding is checked again after all reads, so READY is returned only if it is
            // still current at the end.
            return root.requireCurrent(level) ? Outcome.READY : Outcome.UNSAFE;
        } catch (IOException | RuntimeException failure) {
            return Outcome.UNSAFE;
        }
    }

    /**
     * Returns the local group followed by its previous and next neighbours, resolved only from the
     * archive and without any live chunk checks. An empty list covers three cases: a non-V8 group,
     * a declared neighbour that cannot be resolved, and any caught failure.
     */
    static List<PreparedTunnelPortalConstructionGroup> adjacentPlanGroups(
            RoadRuntimePlanBinding.Binding root, PreparedTunnelPortalConstructionGroup local) {
        if (root == null || local == null || !local.stationPartitionV8()) return List.of();
        try {
            ArrayList<PreparedTunnelPortalConstructionGroup> groups = new ArrayList<>(3);
            groups.add(local);
            PreparedTunnelPortalConstructionGroup previous = neighbor(root, local,
                    local.previousStationGroupRootSha256(), local.previousStationCenterChunk());
            PreparedTunnelPortalConstructionGroup next = neighbor(root, local,
                    local.nextStationGroupRootSha256(), local.nextStationCenterChunk());
            // A non-empty neighbour hash means a neighbour is declared. If any declared neighbour
            // fails to resolve, the whole result is empty rather than partial.
            if ((!local.previousStationGroupRootSha256().isEmpty() && previous == null)
                    || (!local.nextStationGroupRootSha256().isEmpty() && next == null)) {
                return List.of();
            }
            if (previous != null) groups.add(previous);
            if (next != null) groups.add(next);
            return List.copyOf(groups);
        } catch (IOException | RuntimeException failure) {
            return List.of();
        }
    }

    /**
     * Gate before excavation. Every adjacent group must have its required chunks through
     * UNDERBUILD, SHELL and SET_SEAL, and each of those members must pass the natural closure
     * dryness check.
     */
    static Outcome beforeExcavate(RoadRuntimePlanBinding.Binding root,
            ServerLevel level, PreparedTunnelPortalConstructionGroup local) {
        if (local != null && local.stationPartitionV9()) {
            return beforeForefieldExcavate(root, level, local);
        }
        if (root == null || level == null || local == null
                || !local.stationPartitionV8() || !root.requireCurrent(level)
                || level.getServer() == null || !level.getServer().isSameThread()) {
            return Outcome.UNSAFE;
        }
        ReopenedNativeEvidenceBundle evidence = root.nativeBundle()
                .orElse(null);
        if (evidence == null) return Outcome.UNSAFE;
        // The complete demand is read once and shared by the plan verification of every adjacent
        // group.
        DecodedCompleteNativeEvidenceDemand demand = evidence.completeDemand();
        try {
            if (!root.bundle().archivePreflight().matches(root.bundle().manifest(),
                    root.bundle().chunkArchive(), root.bundle().materialPalette())) {
                return Outcome.UNSAFE;
            }
            ArrayList<PreparedTunnelPortalConstructionGroup> adjacent = new ArrayList<>(3);
            adjacent.add(local);
            PreparedTunnelPortalConstructionGroup previous = neighbor(root, local,
                    local.previousStationGroupRootSha256(), local.previousStationCenterChunk());
            PreparedTunnelPortalConstructionGroup next = neighbor(root, local,
                    local.nextStationGroupRootSha256(), local.nextStationCenterChunk());
            // The same neighbour rule as adjacentPlanGroups applies, but an unresolved declared
            // neighbour gives UNSAFE here.
            if ((!local.previousStationGroupRootSha256().isEmpty() && previous == null)
                    || (!local.nextStationGroupRootSha256().isEmpty() && next == null)) {
                return Outcome.UNSAFE;
            }
            if (previous != null) adjacent.add(previous);
            if (next != null) adjacent.add(next);
            for (PreparedTunnelPortalConstructionGroup group : adjacent) {
                // Members are collected per group, keyed by chunk, so the group's local chunk can
                // be looked up after the loop.
                Map<ChunkKey, Member> members = new HashMap<>();
                // A V9 neighbour only needs its portal shell chunks; any other group needs all of
                // its member chunks. The required set must be non-empty and must lie within
                // memberChunks.
                Collection<ChunkKey> required = group.stationPartitionV9()
                        ? portalShellChunks(evidence.physicalPlan(), group)
                        : group.memberChunks();
                if (required == null || required.isEmpty()
                        || !group.memberChunks().containsAll(required)) {
                    return Outcome.UNSAFE;
                }
                for (ChunkKey key : required) {
                    LevelChunk chunk = level.getChunkSource()
                            .getChunkNow(key.x(), key.z());
                    if (chunk == null) return Outcome.DEFERRED_MISSING_CHUNK;
                    PreparedChunkWorkPackage work = reopen(root, key);
                    if (work == null) return Outcome.UNSAFE;
                    DeferredCurrentChunkMarkerCodec.Marker marker =
                            marker(root, work);
                    PreparedTunnelPortalConstructionGroup local2 =
                            local(work, group.groupRootSha256());
                    if (local2 == null || !CurrentChunkWriteExecutor.liveCurrent(
                            root, level, chunk) || !TunnelPortalGroupIssuanceStore
                            .reopenExact(level, chunk, marker, work.slice(), local2)) {
                        return Outcome.UNSAFE;
                    }
                    members.put(key, new Member(work, chunk, marker, local2));
                }
                // The plan is verified once per group, on the member for the group's localChunk.
                // If the required set does not include that chunk, memberLocal is null and the
                // result is UNSAFE.
                Member memberLocal = members.get(group.localChunk());
                if (memberLocal == null || !TunnelPortalGroupPlanVerifier.verify(
                        root.bundle(), demand, memberLocal.work(),
                        memberLocal.local(), evidence.physicalPlan())) return Outcome.UNSAFE;
                // HashMap order is unspecified, so when one member is waiting and another
                // conflicts or is wet, either WAITING_STAGE or UNSAFE may be reported first.
                for (Member member : members.values()) {
                    StageReadback underbuild = complete(level, member,
                            TunnelPortalStageJournal.Phase.UNDERBUILD);
                    StageReadback shell = complete(level, member,
                            TunnelPortalStageJournal.Phase.SHELL);
                    StageReadback seal = complete(level, member,
                            TunnelPortalStageJournal.Phase.SET_SEAL);
                    if (underbuild == StageReadback.CONFLICT
                            || shell == StageReadback.CONFLICT
                            || seal == StageReadback.CONFLICT) return Outcome.UNSAFE;
                    if (underbuild != StageReadback.COMPLETE
                            || shell != StageReadback.COMPLETE
                            || seal != StageReadback.COMPLETE) return Outcome.WAITING_STAGE;
                    // Dryness is checked only after all three phases are complete for that member.
                    if (!dryNaturalClosure(level, member)) return Outcome.UNSAFE;
                }
            }
            return root.requireCurrent(level) ? Outcome.READY : Outcome.UNSAFE;
        } catch (IOException | RuntimeException failure) {
            return Outcome.UNSAFE;
        }
    }

    /**
     * Looks up the forefield by dimension, manifest root and station. Returns null if it is absent
     * or its root hash differs from the group's recorded one; callers treat null as UNSAFE.
     */
    private static Set<ChunkKey> portalShellChunks(
            DecodedPhysicalStructurePlanIndex plan,
            PreparedTunnelPortalConstructionGroup group) {
        TunnelPortalForefield forefield = plan.portalForefield(group.dimension(),
                group.manifestRootSha256(), group.station()).orElse(null);
        if (forefield == null || !forefield.rootSha256().equals(
                group.portalForefieldRootSha256())) return null;
        return portalShellChunks(forefield);
    }

    // Chunks holding the blocks within 7 of the portal, across its outward direction.
    static Set<ChunkKey> portalShellChunks(TunnelPortalForefield forefield) {
        HashSet<ChunkKey> chunks = new HashSet<>();
        // (tx, tz) is the outward vector rotated a quarter turn in the XZ plane. With outward (1,
        // 0) the step is (0, 1), so a portal at z=10 samples z from 3 to 17, which falls in chunk
        // rows 0 and 1.
        int tx = -forefield.outwardZ(), tz = forefield.outwardX();
        for (int i = -7; i <= 7; i++) {
            chunks.add(ChunkKey.containing(forefield.portal().x() + tx * i,
                    forefield.portal().z() + tz * i));
        }
        // The set drops duplicate chunks; at most 15 positions give one to a few keys.
        return Set.copyOf(chunks);
    }

    /**
     * V9 seal gate. The anchor member in the local chunk carries the plan verification; then every
     * portal shell chunk must have UNDERBUILD and SHELL complete.
     */
    private static Outcome beforeForefieldSeal(RoadRuntimePlanBinding.Binding root,
            ServerLevel level, PreparedTunnelPortalConstructionGroup local) {
        if (!currentForefield(root, level, local)) return Outcome.UNSAFE;
        try {
            ReopenedNativeEvidenceBundle evidence = root.nativeBundle().orElse(null);
            if (evidence == null) return Outcome.UNSAFE;
            TunnelPortalForefield forefield = evidence.physicalPlan()
                    .portalForefield(local.dimension(), local.manifestRootSha256(),
                            local.station()).orElse(null);
            if (forefield == null || !forefield.rootSha256().equals(
                    local.portalForefieldRootSha256())) return Outcome.UNSAFE;
            // The local chunk is checked for loading first, because loadedMember would return null
            // for an unloaded chunk, which would be reported as UNSAFE instead of deferred.
            if (level.getChunkSource().getChunkNow(local.localChunk().x(),
                    local.localChunk().z()) == null) return Outcome.DEFERRED_MISSING_CHUNK;
            Member anchor = loadedMember(root, level, local, local.localChunk());
            if (anchor == null || !TunnelPortalGroupPlanVerifier.verify(root.bundle(),
                    evidence.completeDemand(), anchor.work(), anchor.local(),
                    evidence.physicalPlan())) return Outcome.UNSAFE;
            Set<ChunkKey> shell = portalShellChunks(evidence.physicalPlan(), local);
            if (shell == null) return Outcome.UNSAFE;
            // Every shell chunk must be a declared member of the group, or the seal is UNSAFE.
            if (!local.memberChunks().containsAll(shell)) return Outcome.UNSAFE;
            for (ChunkKey key : shell) {
                if (level.getChunkSource().getChunkNow(key.x(), key.z()) == null) {
                    return Outcome.DEFERRED_MISSING_CHUNK;
                }
                // The anchor is reused for its own chunk, so that chunk is not reopened twice.
                Member member = key.equals(anchor.work().slice().chunk()) ? anchor
                        : loadedMember(root, level, local, key);
                if (member == null) return Outcome.UNSAFE;
                // Phases are read in order and the first one that is not complete decides. A
                // waiting UNDERBUILD therefore hides a SHELL conflict until a later call.
                for (TunnelPortalStageJournal.Phase phase : List.of(
                        TunnelPortalStageJournal.Phase.UNDERBUILD,
                        TunnelPortalStageJournal.Phase.SHELL)) {
                    StageReadback readback = complete(level, member, phase);
                    if (readback == StageReadback.CONFLICT) return Outcome.UNSAFE;
                    if (readback != StageReadback.COMPLETE) return Outcome.WAITING_STAGE;
                }
            }
            return root.requireCurrent(level) ? Outcome.READY : Outcome.UNSAFE;
        } catch (IOException | RuntimeException failure) {
            return Outcome.UNSAFE;
        }
    }

    /**
     * V9 excavation gate. The local chunk must have UNDERBUILD and SHELL done. If the group has a
     * temporary seal bore, the shell, the seal and the adjacent non-V9 group must also be
     * complete. The closure cells must then be dry.
     */
    private static Outcome beforeForefieldExcavate(RoadRuntimePlanBinding.Binding root,
            ServerLevel level, PreparedTunnelPortalConstructionGroup local) {
        if (!currentForefield(root, level, local)) return Outcome.UNSAFE;
        try {
            ReopenedNativeEvidenceBundle evidence = root.nativeBundle().orElse(null);
            if (evidence == null) return Outcome.UNSAFE;
            if (level.getChunkSource().getChunkNow(local.localChunk().x(),
                    local.localChunk().z()) == null) return Outcome.DEFERRED_MISSING_CHUNK;
            Member member = loadedMember(root, level, local, local.localChunk());
            if (member == null || !TunnelPortalGroupPlanVerifier.verify(root.bundle(),
                    evidence.completeDemand(), member.work(), member.local(),
                    evidence.physicalPlan())) return Outcome.UNSAFE;
            for (TunnelPortalStageJournal.Phase phase : List.of(
                    TunnelPortalStageJournal.Phase.UNDERBUILD,
                    TunnelPortalStageJournal.Phase.SHELL)) {
                StageReadback readback = complete(level, member, phase);
                if (readback == StageReadback.CONFLICT) return Outcome.UNSAFE;
                if (readback != StageReadback.COMPLETE) return Outcome.WAITING_STAGE;
            }
            // An empty bore means there is no temporary seal for this group, so only the local
            // chunk's phases and the dryness checks apply.
            if (!TunnelStationTemporarySeal.bore(member.work().slice(), member.local()).isEmpty()) {
                Set<ChunkKey> shell = portalShellChunks(evidence.physicalPlan(), local);
                if (shell == null || !local.memberChunks().containsAll(shell)) return Outcome.UNSAFE;
                for (ChunkKey key : shell) {
                    if (level.getChunkSource().getChunkNow(key.x(), key.z()) == null) {
                        return Outcome.DEFERRED_MISSING_CHUNK;
                    }
                    Member shellMember = key.equals(local.localChunk()) ? member
                            : loadedMember(root, level, local, key);
                    if (shellMember == null) return Outcome.UNSAFE;
                    for (TunnelPortalStageJournal.Phase phase : List.of(
                            TunnelPortalStageJournal.Phase.UNDERBUILD,
                            TunnelPortalStageJournal.Phase.SHELL)) {
                        StageReadback stage = complete(level, shellMember, phase);
                        if (stage == StageReadback.CONFLICT) return Outcome.UNSAFE;
                        if (stage != StageReadback.COMPLETE) return Outcome.WAITING_STAGE;
                    }
                }
                // The seal is read only on the local member, after every shell chunk has passed.
                StageReadback seal = complete(level, member,
                        TunnelPortalStageJournal.Phase.SET_SEAL);
                if (seal == StageReadback.CONFLICT) return Outcome.UNSAFE;
                if (seal != StageReadback.COMPLETE) return Outcome.WAITING_STAGE;
                // Station 0 looks to the next station; every other station looks to the previous
                // one.
                PreparedTunnelPortalConstructionGroup neighbor = neighbor(root, local,
                        local.station() == 0 ? local.nextStationGroupRootSha256()
                                : local.previousStationGroupRootSha256(),
                        local.station() == 0 ? local.nextStationCenterChunk()
                                : local.previousStationCenterChunk());
                // The neighbour must resolve and must not be V9, or the result is UNSAFE.
                if (neighbor == null || neighbor.stationPartitionV9()) return Outcome.UNSAFE;
                // All of the neighbour's member chunks are checked here, not only its shell,
                // through all three phases.
                for (ChunkKey key : neighbor.memberChunks()) {
                    if (level.getChunkSource().getChunkNow(key.x(), key.z()) == null) {
                        return Outcome.DEFERRED_MISSING_CHUNK;
                    }
                    Member member2 = loadedMember(root, level, neighbor, key);
                    if (member2 == null) return Outcome.UNSAFE;
                    for (TunnelPortalStageJournal.Phase phase : List.of(
                            TunnelPortalStageJournal.Phase.UNDERBUILD,
                            TunnelPortalStageJournal.Phase.SHELL,
                            TunnelPortalStageJournal.Phase.SET_SEAL)) {
                        StageReadback stage = complete(level, member2, phase);
                        if (stage == StageReadback.CONFLICT) return Outcome.UNSAFE;
                        if (stage != StageReadback.COMPLETE) return Outcome.WAITING_STAGE;
                    }
                }
            }
            // Both dryness checks run only on the local member. The exposed-face outcome, which
            // may be READY, deferred or UNSAFE, is returned as it is.
            if (!dryNaturalClosure(level, member)) return Outcome.UNSAFE;
            return dryExposedFaces(level, member);
        } catch (IOException | RuntimeException failure) {
            return Outcome.UNSAFE;
        }
    }
    /**
     * Holds the same preconditions as the V8 entry checks, but requires the V9 flag instead.
     */
    private static boolean currentForefield(RoadRuntimePlanBinding.Binding root,
            ServerLevel level, PreparedTunnelPortalConstructionGroup local) {
        return root != null && level != null && local != null
                && local.stationPartitionV9() && root.requireCurrent(level)
                && level.getServer() != null && level.getServer().isSameThread();
    }

    /**
     * Returns null on any mismatch: chunk not loaded or not live and current, no archive bytes or
     * a slice that fails preflight, a group that is absent or duplicated, a different partition
     * flag or member set, or an issuance marker that does not reopen exactly. Callers check
     * loading first, so null then means UNSAFE.
     */
    private static Member loadedMember(RoadRuntimePlanBinding.Binding root,
            ServerLevel level, PreparedTunnelPortalConstructionGroup expected, ChunkKey key)
            throws IOException {
        LevelChunk chunk = level.getChunkSource().getChunkNow(key.x(), key.z());
        if (chunk == null || !CurrentChunkWriteExecutor.liveCurrent(root, level, chunk)) {
            return null;
        }
        PreparedChunkWorkPackage work = reopen(root, key);
        if (work == null) return null;
        PreparedTunnelPortalConstructionGroup local = local(work, expected.groupRootSha256());
        DeferredCurrentChunkMarkerCodec.Marker marker = marker(root, work);
        // Equal memberChunks means this chunk's copy of the group declares the same membership as
        // the expected group.
        return local == null || local.stationPartitionV9() != expected.stationPartitionV9()
                || !local.memberChunks().equals(expected.memberChunks())
                || !TunnelPortalGroupIssuanceStore.reopenExact(level, chunk, marker,
                work.slice(), local) ? null
                        : new Member(work, chunk, marker, local);
    }

    /**
     * Each of the six face neighbours of every natural closure cell must hold no fluid. A
     * neighbour may lie in an adjacent chunk: floorDiv maps x=-1 to chunk -1 and x=16 to chunk 1.
     * With no closure cells the result is READY.
     */
    private static Outcome dryExposedFaces(ServerLevel level, Member member) {
        int[][] deltas = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0},
                {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (PreparedTunnelPortalConstructionGroup.Cell cell : member.local().localCells()) {
            if (cell.stage() != PreparedTunnelPortalConstructionGroup.Stage.NATURAL_CLOSURE) {
                continue;
            }
            for (int[] delta : deltas) {
                int x = cell.x() + delta[0], y = cell.y() + delta[1], z = cell.z() + delta[2];
                // Neighbour y must lie in [minBuildHeight, maxBuildHeight - 1). The topmost
                // buildable layer, maxBuildHeight - 1, is rejected along with anything out of
                // range.
                if (y < level.getMinBuildHeight() || y >= level.getMaxBuildHeight() - 1) {
                    return Outcome.UNSAFE;
                }
                LevelChunk chunk = level.getChunkSource().getChunkNow(
                        Math.floorDiv(x, 16), Math.floorDiv(z, 16));
                if (chunk == null) return Outcome.DEFERRED_MISSING_CHUNK;
                // The chunk must belong to this level, and only the fluid state is tested, not the
                // block type.
                if (chunk.getLevel() != level || !chunk.getBlockState(new BlockPos(x, y, z))
                        .getFluidState().isEmpty()) return Outcome.UNSAFE;
            }
        }
        return Outcome.READY;
    }

    /**
     * Returns null for an empty hash, for a null center chunk, for a chunk with no archive entry,
     * and for a group that is absent or duplicated in that slice. Callers tell declared from
     * resolved by testing the hash for emptiness.
     */
    private static PreparedTunnelPortalConstructionGroup neighbor(
            RoadRuntimePlanBinding.Binding root, PreparedTunnelPortalConstructionGroup local,
            String rootSha, ChunkKey chunk) throws IOException {
        if (rootSha.isEmpty()) return null;
        if (chunk == null) return null;
        PreparedChunkWorkPackage work = reopen(root, chunk);
        return work == null ? null : local(work, rootSha);
    }

    /**
     * Reads the exact archived bytes for the key; null means no entry. Decoding binds the package
     * to the plan root, the manifest dimension and the key, and the slice must then pass the
     * per-slice preflight. Decode errors propagate and callers turn them into UNSAFE.
     */
    private static PreparedChunkWorkPackage reopen(RoadRuntimePlanBinding.Binding root,
            ChunkKey key) throws IOException {
        VerifiedRoadPlanBundle bundle = root.bundle();
        byte[] bytes = bundle.chunkArchive().readExact(key);
        if (bytes == null) return null;
        PreparedChunkWorkPackage work = PreparedChunkWorkCodec.decode(bytes,
                bundle.chunkArchive().planRootSha256(), bundle.manifest().dimension(), key);
        return bundle.archivePreflight().matchesSlice(work.slice()) ? work : null;
    }

    /**
     * Exactly one group with the given root hash must exist in the slice: none gives null, and a
     * second match also returns null at once.
     */
    private static PreparedTunnelPortalConstructionGroup local(
            PreparedChunkWorkPackage work, String rootSha) {
        PreparedTunnelPortalConstructionGroup result = null;
        for (PreparedTunnelPortalConstructionGroup group : work.slice()
                .tunnelConstructionGroups()) {
            if (!group.groupRootSha256().equals(rootSha)) continue;
            if (result != null) return null;
            result = group;
        }
        return result;
    }

    /**
     * The marker joins the slice's dimension and chunk position with the world identity root, the
     * index canonical root, the plan root and the slice root. The same marker keys both the
     * issuance store and the journal lookups, so any change to these fields changes which records
     * are found.
     */
    private static DeferredCurrentChunkMarkerCodec.Marker marker(
            RoadRuntimePlanBinding.Binding root, PreparedChunkWorkPackage work) {
        PreparedChunkSlice slice = work.slice();
        return new DeferredCurrentChunkMarkerCodec.Marker(slice.dimension(),
                slice.chunk().x(), slice.chunk().z(),
                root.bundle().manifest().worldIdentityRootSha256(),
                root.index().canonicalRootSha256(),
                root.bundle().chunkArchive().planRootSha256(), slice.rootSha256());
    }

    /**
     * SET_SEAL with an empty bore is COMPLETE, since there is nothing to seal. Any other phase
     * maps to UNDERBUILD or else SHELL, so callers pass only those three phases. A phase with no
     * cells in its stage is COMPLETE without reading the journal.
     */
    private static StageReadback complete(ServerLevel level, Member member,
            TunnelPortalStageJournal.Phase phase) {
        if (phase == TunnelPortalStageJournal.Phase.SET_SEAL) {
            if (TunnelStationTemporarySeal.bore(member.work().slice(), member.local())
                    .isEmpty()) return StageReadback.COMPLETE;
            return sealReadback(level, member);
        }
        PreparedTunnelPortalConstructionGroup.Stage stage = phase
                == TunnelPortalStageJournal.Phase.UNDERBUILD
                ? PreparedTunnelPortalConstructionGroup.Stage.UNDERBUILD
                : PreparedTunnelPortalConstructionGroup.Stage.SHELL;
        if (member.local().localCells().stream()
                .noneMatch(cell -> cell.stage() == stage)) return StageReadback.COMPLETE;
        TunnelPortalStageJournal.Intent intent = TunnelPortalStageJournal.reopen(level,
                member.chunk(), member.marker(), member.work().slice(),
                member.local(), phase).orElse(null);
        // No intent in the journal means the phase has not started, which counts as waiting rather
        // than conflict.
        if (intent == null) return StageReadback.WAITING;
        // In the exact V9 forefield case, where the target is air and nothing is written,
        // reconciliation uses the V9 no-write check. Otherwise the intent is reconciled against
        // the current chunk's block states.
        TunnelPortalStageJournal.Reconciliation reconciliation =
                TunnelPortalStageJournal.exactV9ForefieldAirNoWrite(
                        member.work().slice(), member.local(), intent)
                        ? TunnelPortalStageJournal.reconcileV9ForefieldNoWrite(
                                member.chunk(), member.work().slice(),
                                member.local(), intent)
                        : TunnelPortalStageJournal.reconcileCurrentChunk(member.chunk(), intent);
        return switch (reconciliation) {
            case COMPLETE -> StageReadback.COMPLETE;
            case UNTOUCHED, PARTIAL -> StageReadback.WAITING;
            case CONFLICT -> StageReadback.CONFLICT;
        };
    }

    /**
     * An absent SET_SEAL intent is waiting. Otherwise the level-wide seal history for this member
     * decides the result.
     */
    private static StageReadback sealReadback(ServerLevel level, Member member) {
        if (TunnelPortalStageJournal.reopen(level, member.chunk(), member.marker(),
                member.work().slice(), member.local(),
                TunnelPortalStageJournal.Phase.SET_SEAL).isEmpty()) {
            return StageReadback.WAITING;
        }
        return switch (TunnelPortalStageJournal.reconcileSealHistory(level,
                member.chunk(), member.marker(), member.work().slice(), member.local())) {
            case COMPLETE -> StageReadback.COMPLETE;
            case UNTOUCHED, PARTIAL -> StageReadback.WAITING;
            case CONFLICT -> StageReadback.CONFLICT;
        };
    }

    /**
     * Returns false on any doubt; with no natural closure cells it is trivially true. An excavate
     * journal is optional, but when present it must hold exactly one entry per closure cell.
     */
    private static boolean dryNaturalClosure(ServerLevel level, Member member) {
        List<PreparedTunnelPortalConstructionGroup.Cell> cells = member.local().localCells()
                .stream().filter(cell -> cell.stage()
                        == PreparedTunnelPortalConstructionGroup.Stage.NATURAL_CLOSURE).toList();
        if (cells.isEmpty()) return true;
        TunnelPortalStageJournal.Intent intent = TunnelPortalStageJournal.reopen(
                level, member.chunk(), member.marker(), member.work().slice(),
                member.local(), TunnelPortalStageJournal.Phase.EXCAVATE).orElse(null);
        // Entries are keyed by position, so duplicate journal positions collapse. The map can then
        // end up smaller than the cell list and fail the size check.
        Map<BlockPos, TunnelPortalStageJournal.Entry> entries = new HashMap<>();
        if (intent != null) {
            for (TunnelPortalStageJournal.Entry entry : intent.entries()) {
                entries.put(new BlockPos(entry.x(), entry.y(), entry.z()), entry);
            }
        }
        // For example, 4 closure cells with 3 distinct entry positions returns false.
        if (intent != null && entries.size() != cells.size()) return false;
        HashSet<BlockPos> planned = new HashSet<>();
        boolean foundation = false;
        var structureProof = member.work().slice().structureProof();
        VerifiedPhysicalStructureSlice proof = structureProof
                .physicalCoverage().orElse(null);
        // Without physical coverage proof the planned interior cannot be determined, so the check
        // fails.
        if (proof == null) return false;
        // foundation becomes true if any foundation or portal-ring claim matches this manifest and
        // station. planned collects the write positions of matching tunnel interior claims.
        for (PhysicalStructureWriteCoverageBinding binding : proof.bindings()) {
            PhysicalStructureClaim claim = binding.claim();
            if (claim.manifestRootSha256().equals(member.local().manifestRootSha256())
                    && claim.structureStation() == member.local().station()
                    && (claim.role() == PhysicalStructureRole.TUNNEL_BOX_FOUNDATION
                    || claim.role() == PhysicalStructureRole.TUNNEL_BOX_PORTAL_RING)) {
                foundation = true;
            }
            if (claim.role() == PhysicalStructureRole.TUNNEL_INTERIOR
                    && claim.manifestRootSha256().equals(member.local().manifestRootSha256())
                    && claim.structureStation() == member.local().station()) {
                planned.add(new BlockPos(binding.write().x(),
                        binding.write().y(), binding.write().z()));
            }
        }
        for (PreparedTunnelPortalConstructionGroup.Cell cell : cells) {
            BlockPos position = new BlockPos(cell.x(), cell.y(), cell.z());
            BlockState state = member.chunk().getBlockState(position);
            // A block entity or any fluid in a closure cell always fails.
            if (state.hasBlockEntity() || !state.getFluidState().isEmpty()) return false;
            TunnelPortalStageJournal.Entry entry = entries.get(position);
            // A cell already at its journal target state must be air.
            if (entry != null && TunnelPortalStageJournal.stateRoot(state)
                    .equals(entry.targetStateRootSha256())) {
                if (!state.isAir()) return false;
                continue;
            }
            // With a journal entry, a state that matches neither the target nor the original means
            // the cell was changed by something else, so it fails.
            if (entry != null && !TunnelPortalStageJournal.stateRoot(state)
                    .equals(entry.originalStateRootSha256())) return false;
            // A cell outside the planned interior passes if it is air. A V9 cell also passes if it
            // is a non-falling block with a full collision shape.
            if (!planned.contains(position)) {
                if (member.local().stationPartitionV9() && (state.isAir()
                        || (!(state.getBlock() instanceof FallingBlock)
                        && Block.isShapeFullBlock(state.getCollisionShape(level, position))))
                        || state.isAir())
                        continue;
                return false;
            }
            // A planned interior cell passes if it is air and a foundation claim exists, or if it
            // is a full collision block. Air without a foundation fails, and so does a partial
            // block.
            if ((!foundation || !state.isAir())
                    && !Block.isShapeFullBlock(state.getCollisionShape(level, position))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bundles one member chunk's reopened package, live chunk, marker and resolved group copy, so
     * that the phase and dryness checks reuse them without reopening.
     */
    private record Member(PreparedChunkWorkPackage work, LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            PreparedTunnelPortalConstructionGroup local) {}
}
