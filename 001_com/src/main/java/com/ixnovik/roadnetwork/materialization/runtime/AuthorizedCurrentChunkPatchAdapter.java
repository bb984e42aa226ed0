/*
 * Turns authorized block writes for one chunk into ordered patches for
 * `CurrentChunkWriteTransaction`, each pairing an expected source state with a final state. Every
 * entry point first checks the authorized work against an independent prepared slice: same
 * dimension, chunk and root hash, equal write counts, strictly increasing writes, unique addresses
 * inside the port's chunk and height range, no block-entity phase, verified materials, and
 * per-phase counts equal to the receipt. `adapt` patches a whole slice. The bridge-bank and tunnel
 * methods patch only the cells of one stage and read the live chunk to confirm each source. When a
 * restored journal intent is given, a cell already at its target is accepted, and the observed
 * cells are reconciled against that journal. Any mismatch throws `IllegalArgumentException` with a
 * code string, and results are returned as unmodifiable copies.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.AuthorizedChunkWork;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.materialization.ResolvedBlockWrite;
import com.ixnovik.roadnetwork.materialization.ResolvedMaterial;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Translates an authorized prepared slice and an independent exact current
 * Minecraft State source into opaque current-chunk patches.
 *
 * <p>The adapter rejects truncation, reordering, duplicates, missing or
 * ambiguous source/target state and Block Entity side effects.
 */
final class AuthorizedCurrentChunkPatchAdapter {
    /**
     * Holds only static adapters, so the private constructor blocks instantiation.
     */
    private AuthorizedCurrentChunkPatchAdapter() {
    }

    /** Supplies structural source and complete target exact block states. */
    interface ExactRuntimeStateResolver {
        /**
         * Every caller treats a null result, an empty list or more than one entry as an unknown or
         * ambiguous source and fails, so an implementation must return exactly one state for the
         * cell's content before the write.
         */
        List<ExactState> knownSource(PreparedBlockWrite write);

        /**
         * Every caller passes the result through exactlyOne and then requires its block id and
         * properties to equal those of the material it was asked for.
         */
        List<ExactState> replacement(ResolvedMaterial material);
    }

    /** One structurally matching block and all declared properties. */
    record ExactState(String blockId, Map<String, String> properties, BlockState state) {
        /**
         * Validates before assigning. The id must be at most 256 characters and match a lowercase
         * namespace, a colon, then a path that may also contain slashes: "minecraft:oak_log"
         * passes, while "Oak_Log" or an id without a colon throws.
         */
        ExactState(
                String blockId,
                Map<String, String> properties,
                BlockState state
        ) {
            if (blockId == null || blockId.length() > 256 || !blockId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                throw new IllegalArgumentException("INVALID_EXACT_RUNTIME_STATE_ID");
            }
            // Map.copyOf takes an unmodifiable snapshot, so later edits to the caller's map never
            // reach the record, and a null key or value throws. The record's equality then
            // compares property maps by content, which the callers' property checks rely on.
            properties = Map.copyOf(Objects.requireNonNull(properties, "properties"));
            this.blockId = blockId;
            this.properties = properties;
            this.state = Objects.requireNonNull(state, "state");
        }
    }

    /**
     * Whole-slice adapter: yields one patch per slice write, in slice order. The source comes only
     * from the resolver, and the live chunk is not read here; the port supplies only dimension,
     * chunk coordinates and height bounds. The returned list has exactly as many patches as the
     * slice has writes.
     */
    static List<CurrentChunkWriteTransaction.Patch<BlockState>> adapt(
            AuthorizedChunkWork authorized,
            PreparedChunkSlice completeSlice,
            CurrentChunkWriteTransaction.CurrentChunkPort<BlockState> currentChunk,
            ExactRuntimeStateResolver resolver
    ) {
        Objects.requireNonNull(authorized, "authorized");
        Objects.requireNonNull(completeSlice, "completeSlice");
        Objects.requireNonNull(currentChunk, "currentChunk");
        Objects.requireNonNull(resolver, "resolver");
        // Reads the port's identity once, so every later check and every patch uses the same
        // dimension, chunk and bounds.
        String dimension = currentChunk.dimension();
        int chunkX = currentChunk.chunkX();
        int chunkZ = currentChunk.chunkZ();
        int minimumY = currentChunk.minimumY();
        int maximumY = currentChunk.maximumYExclusive();
        // A blank dimension or an empty height range (minimum not below the exclusive maximum) is
        // rejected. The authorized work and the slice must both name the port's dimension and
        // chunk, and the authorized root hash must equal the slice's root.
        if (dimension == null || dimension.isBlank() || minimumY >= maximumY
                || !dimension.equals(authorized.dimension())
                || !dimension.equals(completeSlice.dimension())
                || authorized.chunk().x() != chunkX || authorized.chunk().z() != chunkZ
                || completeSlice.chunk().x() != chunkX || completeSlice.chunk().z() != chunkZ
                || !authorized.sliceRootSha256().equals(completeSlice.rootSha256())) {
            throw new IllegalArgumentException("AUTHORIZED_CURRENT_CHUNK_SLICE_MISMATCH");
        }
        List<ResolvedBlockWrite> boundWrites = authorized.writes();
        List<PreparedBlockWrite> sliceWrites = completeSlice.writes();
        int count = sliceWrites.size();
        // Bounds the slice to 1–4096 writes and requires the bound write list and the receipt's
        // examined count to equal the slice size, so neither side can be truncated or padded.
        if (count < 1 || count > 4096
                || boundWrites.size() != count
                || authorized.receipt().examinedWrites() != count) {
            throw new IllegalArgumentException("INCOMPLETE_OR_OVERSIZED_AUTHORIZED_SLICE");
        }

        ArrayList<CurrentChunkWriteTransaction.Patch<BlockState>> result =
                new ArrayList<>(count);
        // Collects every address seen so far; a repeated cell fails the write check below.
        Set<Address> addresses = new HashSet<>(count);
        // One counter per write phase, indexed by ordinal, compared with the receipt after the
        // loop.
        int[] phaseCounts = new int[WritePhase.values().length];
        // Holds the last accepted write so each write must compare strictly greater than the one
        // before it.
        PreparedBlockWrite previous = null;
        for (int index = 0; index < count; index++) {
            ResolvedBlockWrite binding = Objects.requireNonNull(
                    boundWrites.get(index), "binding");
            PreparedBlockWrite write = binding.write();
            // The independent slice is the exact composition authority. The
            // binding provides runtime material evidence but cannot add, omit,
            // reorder, or substitute its address.
            if (!write.equals(sliceWrites.get(index))
                    || previous != null && previous.compareTo(write) >= 0
                    || Math.floorDiv(write.x(), 16) != chunkX
                    || Math.floorDiv(write.z(), 16) != chunkZ
                    || write.y() < minimumY || write.y() >= maximumY
                    || write.phase() == WritePhase.BLOCK_ENTITY
                    || !addresses.add(new Address(
                            write.x(), write.y(), write.z()))) {
                throw new IllegalArgumentException("INVALID_AUTHORIZED_CURRENT_CHUNK_WRITE");
            }
            previous = write;
            // Counted only after the write passed every check above.
            phaseCounts[write.phase().ordinal()]++;
            ResolvedMaterial material = binding.material();
            // The bound material must belong to the same slot as the write and carry all three
            // verification flags; any false flag rejects the whole slice.
            if (!material.materialSlot().equals(write.materialSlot())
                    || !material.registryVerified()
                    || !material.propertiesVerified()
                    || !material.shapeVerified()) {
                throw new IllegalArgumentException("UNVERIFIED_RUNTIME_MATERIAL_BINDING");
            }
            List<ExactState> sourceStates = resolver.knownSource(write);
            // The failure text carries dimension, coordinates, phase and material role, so the
            // rejected cell can be found from the message alone.
            if (sourceStates == null || sourceStates.size() != 1) {
                String failure = dimension + ":" + write.x() + ":" + write.y()
                        + ":" + write.z() + ":" + write.phase()
                        + ":" + write.materialRole();
                // Only this resolver type can add its own detail for the failed lookup; other
                // resolvers give just the base text.
                if (resolver instanceof NativeEvidenceExactRuntimeStateResolver nativeResolver) {
                    failure += ":" + nativeResolver.sourceFailureDetail(write);
                }
                throw new IllegalArgumentException("UNKNOWN_OR_AMBIGUOUS_SOURCE:" + failure);
            }
            // Exactly one source is known at this point, so getFirst is that single state.
            ExactState expectedSource = sourceStates.getFirst();
            ExactState finalState = exactlyOne(
                    resolver.replacement(material), "MISSING_OR_AMBIGUOUS_REPLACEMENT");
            // && binds tighter than ||, so a source with a block entity fails unless
            // NativeRootyGravelFootpathWrite.permittedPatch accepts this write, source and final
            // state. The final state must match the material's id and properties and may never
            // carry a block entity.
            if (!finalState.blockId().equals(material.blockId())
                    || !finalState.properties().equals(material.properties())
                    || expectedSource.state().hasBlockEntity()
                            && !NativeRootyGravelFootpathWrite.permittedPatch(
                                    write, expectedSource, finalState)
                    || finalState.state().hasBlockEntity()) {
                throw new IllegalArgumentException("EXACT_RUNTIME_STATE_MISMATCH");
            }
            // The patch records the resolver's source as the expected prior state and the exact
            // final state as the replacement.
            result.add(new CurrentChunkWriteTransaction.Patch<>(
                    dimension, write.x(), write.y(), write.z(), write.phase(),
                    expectedSource.state(), finalState.state()));
        }
        int complete = 0;
        for (WritePhase phase : WritePhase.values()) {
            int actual = phaseCounts[phase.ordinal()];
            // Phases missing from the receipt default to 0, so any write in an undeclared phase
            // fails. For example, receipt {SURFACE: 3} against 2 SURFACE and 1 SUPPORT writes
            // fails at the first phase in enum order whose counts differ.
            int declared = authorized.receipt().writesByPhase()
                    .getOrDefault(phase, 0);
            if (actual != declared) {
                throw new IllegalArgumentException("INCOMPLETE_AUTHORIZED_PHASE_RECEIPT");
            }
            complete += declared;
        }
        // Compares the declared total with the slice size as a final receipt consistency check.
        if (complete != count) {
            throw new IllegalArgumentException("INCOMPLETE_AUTHORIZED_PHASE_RECEIPT");
        }
        // Returns an unmodifiable copy, so callers cannot change the patch list.
        return List.copyOf(result);
    }

    /**
     * Patches one stage of one bridge-bank group. For a claim phase, only the cells the group
     * claims for that phase are patched. For REMAINDER, only slice writes claimed by no group are
     * patched. Each patched cell is read from the live chunk, and when resuming, the cells are
     * checked against the restored intent.
     */
    static List<CurrentChunkWriteTransaction.Patch<BlockState>> adaptBridgeBankStage(
            AuthorizedChunkWork authorized,
            PreparedChunkSlice slice,
            List<BridgeBankStagePlan.Group> groups,
            BridgeBankStagePlan.Group group,
            BridgeBankStagePlan.Phase phase,
            CurrentChunkWriteTransaction.CurrentChunkPort<BlockState> currentChunk,
            ExactRuntimeStateResolver resolver,
            BridgeBankStageJournal.Intent restored
    ) {
        // The group must be one of the listed groups and local to the slice's chunk, and the slice
        // must match the port and the authorized root and counts. A restored intent must name the
        // same phase and the group's global and local roots.
        if (authorized == null || slice == null || groups == null
                || groups.isEmpty() || group == null || phase == null
                || currentChunk == null || resolver == null
                || !groups.contains(group)
                || !slice.chunk().equals(group.localChunk())
                || !slice.dimension().equals(currentChunk.dimension())
                || slice.chunk().x() != currentChunk.chunkX()
                || slice.chunk().z() != currentChunk.chunkZ()
                || !authorized.sliceRootSha256().equals(slice.rootSha256())
                || authorized.writes().size() != slice.writes().size()
                || authorized.receipt().examinedWrites() != slice.writes().size()
                || restored != null && (restored.phase() != phase
                        || !restored.groupRootSha256().equals(group.groupRootSha256())
                        || !restored.localRootSha256()
                                .equals(group.localRootSha256()))) {
            throw new IllegalArgumentException("MISBOUND_BRIDGE_BANK_STAGE");
        }
        // all gathers every address claimed by any group; pending holds only this group's claims
        // for the requested phase, which must each be met by exactly one slice write.
        HashSet<Address> all = new HashSet<>();
        HashSet<Address> pending = new HashSet<>();
        for (BridgeBankStagePlan.Group candidate : groups) {
            for (PhysicalStructureClaim claim : candidate.localClaims()) {
                PreparedBlockWrite write = claim.write();
                Address address = new Address(write.x(), write.y(), write.z());
                // A cell claimed by two groups, or twice by the same group, stops the stage before
                // any patch is built.
                if (!all.add(address)) {
                    throw new IllegalArgumentException("OVERLAPPING_BRIDGE_BANK_GROUPS");
                }
                // Compares by reference (candidate == group), so only the passed group instance
                // contributes pending cells; REMAINDER never fills pending.
                if (phase != BridgeBankStagePlan.Phase.REMAINDER
                        && candidate == group
                        && candidate.claims(phase).contains(claim)) {
                    pending.add(address);
                }
            }
        }
        // Only the first group may run the remainder stage, so unclaimed cells are patched through
        // a single owner.
        if (phase == BridgeBankStagePlan.Phase.REMAINDER
                && group != groups.getFirst()) {
            throw new IllegalArgumentException("BRIDGE_BANK_REMAINDER_OWNER");
        }

        ArrayList<CurrentChunkWriteTransaction.Patch<BlockState>> result = new ArrayList<>();
        ArrayList<BridgeBankStageJournal.ObservedCell> observed = new ArrayList<>();
        int[] phaseCounts = new int[WritePhase.values().length];
        HashSet<Address> addressesInSlice = new HashSet<>();
        PreparedBlockWrite previous = null;
        for (int index = 0; index < slice.writes().size(); index++) {
            ResolvedBlockWrite binding = authorized.writes().get(index);
            PreparedBlockWrite write = binding.write();
            Address address = new Address(write.x(), write.y(), write.z());
            // Same slice binding checks as in adapt: equality with the slice write, strict order,
            // unique address, no block-entity phase, inside the chunk and height range.
            if (!write.equals(slice.writes().get(index))
                    || previous != null && previous.compareTo(write) >= 0
                    || !addressesInSlice.add(address)
                    || write.phase() == WritePhase.BLOCK_ENTITY
                    || Math.floorDiv(write.x(), 16) != currentChunk.chunkX()
                    || Math.floorDiv(write.z(), 16) != currentChunk.chunkZ()
                    || write.y() < currentChunk.minimumY()
                    || write.y() >= currentChunk.maximumYExclusive()) {
                throw new IllegalArgumentException("INVALID_BRIDGE_BANK_WRITE");
            }
            previous = write;
            phaseCounts[write.phase().ordinal()]++;
            // The remainder covers only cells claimed by no group.
            if (phase == BridgeBankStagePlan.Phase.REMAINDER
                    ? all.contains(address)
                    : !pending.remove(address)) {
                continue;
            }
            // Materials are checked only for cells this stage actually patches.
            ResolvedMaterial material = binding.material();
            if (!material.materialSlot().equals(write.materialSlot())
                    || !material.registryVerified()
                    || !material.propertiesVerified()
                    || !material.shapeVerified()) {
                throw new IllegalArgumentException("INVALID_BRIDGE_BANK_MATERIAL");
            }
            ExactState target = exactlyOne(
                    resolver.replacement(material), "MISSING_BRIDGE_BANK_TARGET");
            if (!target.blockId().equals(material.blockId())
                    || !target.properties().equals(material.properties())
                    || target.state().hasBlockEntity()) {
                throw new IllegalArgumentException("INVALID_BRIDGE_BANK_TARGET");
            }
            BlockState current;
            try {
                // Reads the live cell; any read failure becomes an IllegalArgumentException that
                // keeps the cause.
                current = currentChunk.read(write.x(), write.y(), write.z());
            } catch (Exception exception) {
                throw new IllegalArgumentException("UNREADABLE_BRIDGE_BANK_CELL", exception);
            }
            // Observed cells are recorded only when resuming, as state roots for reconciliation
            // with the restored journal.
            if (restored != null) {
                observed.add(new BridgeBankStageJournal.ObservedCell(
                        write.x(), write.y(), write.z(),
                        BridgeBankStageJournal.stateRoot(current)));
            }
            BlockState sourceState;
            // When resuming, a cell already at its target gives a target-to-target patch, so
            // rerunning an interrupted stage does not fail on cells it already wrote. Otherwise
            // the resolver's single known source must equal the live state and carry no block
            // entity.
            if (restored != null && current.equals(target.state())) {
                sourceState = target.state();
            } else {
                List<ExactState> sources = resolver.knownSource(write);
                if (sources == null || sources.size() != 1) {
                    String failure = currentChunk.dimension() + ":" + write.x()
                            + ":" + write.y() + ":" + write.z() + ":"
                            + write.phase() + ":" + write.materialRole();
                    if (resolver instanceof NativeEvidenceExactRuntimeStateResolver nativeResolver) {
                        failure += ":" + nativeResolver.sourceFailureDetail(write);
                    }
                    throw new IllegalArgumentException("UNKNOWN_BRIDGE_BANK_SOURCE:" + failure);
                }
                ExactState source = sources.getFirst();
                if (source.state().hasBlockEntity()
                        || !current.equals(source.state())) {
                    throw new IllegalArgumentException("CHANGED_BRIDGE_BANK_SOURCE");
                }
                sourceState = source.state();
            }
            result.add(new CurrentChunkWriteTransaction.Patch<>(
                    currentChunk.dimension(), write.x(), write.y(), write.z(),
                    write.phase(), sourceState, target.state()));
        }
        int complete = 0;
        for (WritePhase writePhase : WritePhase.values()) {
            int declared = authorized.receipt().writesByPhase()
                    .getOrDefault(writePhase, 0);
            if (phaseCounts[writePhase.ordinal()] != declared) {
                throw new IllegalArgumentException("INCOMPLETE_BRIDGE_BANK_PHASE_RECEIPT");
            }
            complete += declared;
        }
        // After the phase receipt, pending must be empty and the stage may produce at most 4096
        // patches. When resuming, the patches' targets must match the journal, and reconciliation
        // of the observed cells must not report CONFLICT.
        if (complete != slice.writes().size() || !pending.isEmpty()
                || result.size() > 4096
                || restored != null
                        && (!BridgeBankStageJournal.matchesTargetPatches(
                                restored, result)
                                || BridgeBankStageJournal.reconcile(
                                        restored, observed)
                                        == BridgeBankStageJournal.Reconciliation.CONFLICT)) {
            throw new IllegalArgumentException("INCOMPLETE_BRIDGE_BANK_PATCHES");
        }
        return List.copyOf(result);
    }

    /**
     * Picks from an already built patch list the patches for one tunnel stage of a group, in the
     * group's local cell order. Every local cell, of any stage, must have a patch in its derived
     * write phase.
     */
    static List<CurrentChunkWriteTransaction.Patch<BlockState>> selectTunnelStage(
            PreparedTunnelPortalConstructionGroup group,
            List<CurrentChunkWriteTransaction.Patch<BlockState>> allPatches,
            TunnelPortalStageJournal.Phase phase
    ) {
        // && binds tighter than ||: the call fails for a null group, for a group with no access
        // blocks that is not a v8 Station partition, or for null patches or phase. The null check
        // on group comes first, so the later calls cannot hit a null group.
        if (group == null || group.accessBlocks() < 1
                && !group.stationPartitionV8()
                || allPatches == null || phase == null) {
            throw new IllegalArgumentException("INVALID_TUNNEL_STAGE_SELECTION");
        }
        HashMap<Address, CurrentChunkWriteTransaction.Patch<BlockState>> index =
                new HashMap<>();
        // Indexes patches by address; a null patch, another dimension or a second patch at the
        // same cell throws.
        for (CurrentChunkWriteTransaction.Patch<BlockState> patch : allPatches) {
            if (patch == null || !patch.dimension().equals(group.dimension())
                    || index.putIfAbsent(new Address(patch.x(), patch.y(), patch.z()), patch) != null) {
                throw new IllegalArgumentException("INVALID_COMPLETE_TUNNEL_PATCHES");
            }
        }
        ArrayList<CurrentChunkWriteTransaction.Patch<BlockState>> selected =
                new ArrayList<>();
        for (PreparedTunnelPortalConstructionGroup.Cell cell : group.localCells()) {
            CurrentChunkWriteTransaction.Patch<BlockState> patch =
                    index.get(new Address(cell.x(), cell.y(), cell.z()));
            // The phase check runs for all local cells, so a misphased cell of another stage also
            // rejects this selection.
            WritePhase expectedPhase = tunnelWritePhase(cell);
            if (patch == null || patch.phase() != expectedPhase) {
                throw new IllegalArgumentException("MISSING_OR_MISPHASED_TUNNEL_PATCH");
            }
            if (phase == stageFor(cell.stage())) {
                selected.add(patch);
            }
        }
        // A stage with no patches, or more than 4096, is refused.
        if (selected.isEmpty()
                || selected.size() > 4096) {
            throw new IllegalArgumentException("EMPTY_OR_OVERSIZED_TUNNEL_STAGE");
        }
        return List.copyOf(selected);
    }

    /**
     * Plain stage adaptation without a temporary seal; forwards a null seal intent.
     */
    static List<CurrentChunkWriteTransaction.Patch<BlockState>> adaptTunnelStage(
            AuthorizedChunkWork authorized,
            PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group,
            CurrentChunkWriteTransaction.CurrentChunkPort<BlockState> currentChunk,
            ExactRuntimeStateResolver resolver,
            TunnelPortalStageJournal.Phase phase,
            TunnelPortalStageJournal.Intent restored
    ) {
        return adaptTunnelStage(authorized, slice, group, currentChunk,
                resolver, phase, restored, null);
    }

    /**
     * Adapts one durable portal stage. For the excavation stage of a v8
     * Station partition, bored cells take their source from the recorded
     * temporary seal intent instead of the resolver.
     */
    static List<CurrentChunkWriteTransaction.Patch<BlockState>> adaptTunnelStage(
            AuthorizedChunkWork authorized,
            PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group,
            CurrentChunkWriteTransaction.CurrentChunkPort<BlockState> currentChunk,
            ExactRuntimeStateResolver resolver,
            TunnelPortalStageJournal.Phase phase,
            TunnelPortalStageJournal.Intent restored,
            TunnelPortalStageJournal.Intent sealIntent
    ) {
        Objects.requireNonNull(authorized, "authorized");
        Objects.requireNonNull(slice, "slice");
        Objects.requireNonNull(group, "group");
        Objects.requireNonNull(currentChunk, "port");
        Objects.requireNonNull(resolver, "resolver");
        Objects.requireNonNull(phase, "phase");
        // The group needs an access section or a v8 Station partition and must
        // be bound to this slice, chunk and dimension.
        if ((group.accessBlocks() < 1 && !group.stationPartitionV8())
                || !slice.tunnelConstructionGroups().contains(group)
                || !group.dimension().equals(currentChunk.dimension())
                || !slice.dimension().equals(currentChunk.dimension())
                || !authorized.dimension().equals(currentChunk.dimension())
                || !slice.chunk().equals(group.localChunk())
                || slice.chunk().x() != currentChunk.chunkX()
                || slice.chunk().z() != currentChunk.chunkZ()
                || !authorized.chunk().equals(slice.chunk())
                || !authorized.sliceRootSha256().equals(slice.rootSha256())
                || restored != null && (restored.phase() != phase
                        || !restored.groupRootSha256()
                                .equals(group.groupRootSha256())
                        || !restored.localRootSha256()
                                .equals(group.localRootSha256()))) {
            throw new IllegalArgumentException("MISBOUND_TUNNEL_STAGE_PATCHES");
        }
        List<ResolvedBlockWrite> bound = authorized.writes();
        List<PreparedBlockWrite> sliceWrites = slice.writes();
        // The bound writes, slice writes and receipt count must agree, and the slice must hold
        // 1–4096 writes.
        if (bound.size() != sliceWrites.size()
                || sliceWrites.size() != authorized.receipt().examinedWrites()
                || sliceWrites.isEmpty()
                || sliceWrites.size() > 4096) {
            throw new IllegalArgumentException("INCOMPLETE_TUNNEL_STAGE_RECEIPT");
        }
        // Maps this stage's cells by address; two cells of the stage at one address throw.
        HashMap<Address, PreparedTunnelPortalConstructionGroup.Cell> pending =
                new HashMap<>();
        for (PreparedTunnelPortalConstructionGroup.Cell cell : group.localCells()) {
            if (stageFor(cell.stage()) == phase
                    && pending.putIfAbsent(
                            new Address(cell.x(), cell.y(), cell.z()), cell) != null) {
                throw new IllegalArgumentException("DUPLICATE_TUNNEL_STAGE_CELL");
            }
        }
        // A phase in which the group has no cells is refused rather than giving an empty patch
        // list.
        if (pending.isEmpty()) {
            throw new IllegalArgumentException("EMPTY_TUNNEL_STAGE");
        }
        // Keys are the bored cells; values start as null placeholders so containsKey can mark seal
        // cells before the journal entries are known.
        HashMap<Address, TunnelPortalStageJournal.Entry> sealEntries =
                new HashMap<>();
        if (phase == TunnelPortalStageJournal.Phase.EXCAVATE
                && group.stationPartitionV8()) {
            for (PreparedTunnelPortalConstructionGroup.Cell cell
                    : TunnelStationTemporarySeal.bore(slice, group)) {
                sealEntries.put(new Address(cell.x(), cell.y(), cell.z()), null);
            }
            // If any cell is bored, the seal intent must be a SET_SEAL intent for this group's
            // roots, with as many entries as bored cells. Each entry must address a bored cell and
            // pass exactTransition.
            if (!sealEntries.isEmpty() && (sealIntent == null
                    || sealIntent.phase() != TunnelPortalStageJournal.Phase.SET_SEAL
                    || !sealIntent.groupRootSha256().equals(group.groupRootSha256())
                    || !sealIntent.localRootSha256().equals(group.localRootSha256())
                    || sealIntent.entries().size() != sealEntries.size()
                    || sealIntent.entries().stream().anyMatch(entry ->
                            !sealEntries.containsKey(new Address(
                                    entry.x(), entry.y(), entry.z()))
                                    || !TunnelStationTemporarySeal
                                            .exactTransition(entry)))) {
                throw new IllegalArgumentException("MISSING_EXACT_TUNNEL_SEAL");
            }
            // Copies the seal intent's entries into the map by address, so each seal cell can
            // later find its recorded original state root.
            if (sealIntent != null) {
                for (TunnelPortalStageJournal.Entry entry : sealIntent.entries()) {
                    sealEntries.put(new Address(entry.x(), entry.y(), entry.z()), entry);
                }
            }
        }

        ArrayList<CurrentChunkWriteTransaction.Patch<BlockState>> result =
                new ArrayList<>(pending.size());
        ArrayList<TunnelPortalStageJournal.ObservedCell> observed =
                new ArrayList<>(pending.size());
        HashSet<Address> seenAddresses = new HashSet<>();
        int[] phaseCounts = new int[WritePhase.values().length];
        PreparedBlockWrite previous = null;
        // Unlike the bridge-bank adapter, every slice write has its material verified, even writes
        // outside this stage.
        for (int index = 0; index < sliceWrites.size(); index++) {
            ResolvedBlockWrite binding = Objects.requireNonNull(bound.get(index));
            PreparedBlockWrite write = binding.write();
            Address address = new Address(write.x(), write.y(), write.z());
            if (!write.equals(sliceWrites.get(index))
                    || previous != null && previous.compareTo(write) >= 0
                    || !seenAddresses.add(address)
                    || Math.floorDiv(write.x(), 16) != currentChunk.chunkX()
                    || Math.floorDiv(write.z(), 16) != currentChunk.chunkZ()
                    || write.y() < currentChunk.minimumY()
                    || write.y() >= currentChunk.maximumYExclusive()
                    || write.phase() == WritePhase.BLOCK_ENTITY) {
                throw new IllegalArgumentException("INVALID_AUTHORIZED_TUNNEL_WRITE");
            }
            previous = write;
            phaseCounts[write.phase().ordinal()]++;
            ResolvedMaterial material = binding.material();
            if (!material.materialSlot().equals(write.materialSlot())
                    || !material.registryVerified()
                    || !material.propertiesVerified()
                    || !material.shapeVerified()) {
                throw new IllegalArgumentException("UNVERIFIED_TUNNEL_MATERIAL");
            }
            // Removing from pending marks the cell as handled; writes outside the stage are
            // skipped, and stage cells left in pending fail after the loop.
            PreparedTunnelPortalConstructionGroup.Cell cell = pending.remove(address);
            if (cell == null) {
                continue;
            }
            // The write's phase must equal the phase derived from the cell's stage and role, and
            // its slot must be the cell's final material.
            if (write.phase() != tunnelWritePhase(cell)
                    || !write.materialSlot().equals(cell.finalMaterial())) {
                throw new IllegalArgumentException("MISPHASED_TUNNEL_STAGE_CELL");
            }
            ExactState target = exactlyOne(resolver.replacement(material),
                    "MISSING_TUNNEL_STAGE_TARGET");
            if (!target.blockId().equals(material.blockId())
                    || !target.properties().equals(material.properties())
                    || target.state().hasBlockEntity()) {
                throw new IllegalArgumentException("INVALID_TUNNEL_STAGE_TARGET");
            }
            BlockState current;
            try {
                current = currentChunk.read(write.x(), write.y(), write.z());
            } catch (Exception exception) {
                throw new IllegalArgumentException("UNREADABLE_TUNNEL_STAGE_CELL", exception);
            }
            if (restored != null) {
                observed.add(new TunnelPortalStageJournal.ObservedCell(
                        write.x(), write.y(), write.z(),
                        TunnelPortalStageJournal.stateRoot(current)));
            }
            // The source is chosen in three ways. When resuming, a cell already at its target
            // patches target to target. A bored seal cell must currently hold the seal block
            // derived from its recorded original root. Any other cell must hold the resolver's
            // single known source, without a block entity.
            BlockState source;
            if (restored != null && current.equals(target.state())) {
                source = target.state();
            } else if (sealEntries.containsKey(address)) {
                BlockState expected = TunnelStationTemporarySeal.targetForOriginal(
                        sealEntries.get(address).originalStateRootSha256());
                if (!current.equals(expected)) {
                    throw new IllegalArgumentException("CHANGED_TUNNEL_SEAL_SOURCE");
                }
                source = expected;
            } else {
                ExactState expected = exactlyOne(
                        resolver.knownSource(write), "UNKNOWN_TUNNEL_STAGE_SOURCE");
                if (expected.state().hasBlockEntity()
                        || !current.equals(expected.state())) {
                    throw new IllegalArgumentException("CHANGED_TUNNEL_STAGE_SOURCE");
                }
                source = expected.state();
            }
            result.add(new CurrentChunkWriteTransaction.Patch<>(
                    currentChunk.dimension(), write.x(), write.y(), write.z(),
                    write.phase(), source, target.state()));
        }
        // Same receipt rule as the other adapters: each phase count must equal the declared count,
        // defaulting to 0.
        int complete = 0;
        for (WritePhase writePhase : WritePhase.values()) {
            int declared = authorized.receipt().writesByPhase()
                    .getOrDefault(writePhase, 0);
            if (phaseCounts[writePhase.ordinal()] != declared) {
                throw new IllegalArgumentException("INCOMPLETE_TUNNEL_PHASE_RECEIPT");
            }
            complete += declared;
        }
        // Every stage cell must have been met by a slice write. When resuming, the patch targets
        // must match the journal and the observed cells must not reconcile to CONFLICT.
        if (complete != sliceWrites.size() || !pending.isEmpty()
                || result.size() > 4096
                || restored != null
                        && (!TunnelPortalStageJournal.matchesTargetPatches(
                                restored, result)
                                || TunnelPortalStageJournal.reconcile(
                                        restored, observed)
                                        == TunnelPortalStageJournal.Reconciliation.CONFLICT)) {
            throw new IllegalArgumentException("INCOMPLETE_TUNNEL_STAGE_PATCHES");
        }
        return List.copyOf(result);
    }

    /**
     * Converts the bored excavation cells of a group into temporary seal
     * patches.
     */
    static List<CurrentChunkWriteTransaction.Patch<BlockState>> adaptTunnelSeal(
            AuthorizedChunkWork authorized,
            PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group,
            CurrentChunkWriteTransaction.CurrentChunkPort<BlockState> currentChunk,
            ExactRuntimeStateResolver resolver,
            TunnelPortalStageJournal.Intent restored
    ) {
        Objects.requireNonNull(authorized, "authorized");
        Objects.requireNonNull(slice, "slice");
        Objects.requireNonNull(group, "group");
        Objects.requireNonNull(currentChunk, "port");
        Objects.requireNonNull(resolver, "resolver");
        // The bored cells decide which writes receive a seal patch; an empty bore rejects the
        // call.
        List<PreparedTunnelPortalConstructionGroup.Cell> cells =
                TunnelStationTemporarySeal.bore(slice, group);
        // Binds the group to the port's dimension and the slice to the port's chunk and the
        // authorized chunk, root and counts. A restored intent must be a SET_SEAL intent for this
        // group's roots.
        if (cells.isEmpty()
                || !group.dimension().equals(currentChunk.dimension())
                || slice.chunk().x() != currentChunk.chunkX()
                || slice.chunk().z() != currentChunk.chunkZ()
                || !authorized.chunk().equals(slice.chunk())
                || !authorized.sliceRootSha256().equals(slice.rootSha256())
                || authorized.writes().size() != slice.writes().size()
                || authorized.receipt().examinedWrites() != slice.writes().size()
                || restored != null && (restored.phase()
                                != TunnelPortalStageJournal.Phase.SET_SEAL
                        || !restored.groupRootSha256()
                                .equals(group.groupRootSha256())
                        || !restored.localRootSha256()
                                .equals(group.localRootSha256()))) {
            throw new IllegalArgumentException("MISBOUND_TUNNEL_SEAL_PATCHES");
        }
        // When resuming, history entries are indexed by address. An entry that fails
        // exactTransition, or repeats an address, throws.
        HashMap<Address, TunnelPortalStageJournal.Entry> restoredEntries =
                new HashMap<>();
        if (restored != null) {
            for (TunnelPortalStageJournal.Entry entry : restored.entries()) {
                if (!TunnelStationTemporarySeal.exactTransition(entry)
                        || restoredEntries.putIfAbsent(
                                new Address(entry.x(), entry.y(), entry.z()), entry) != null) {
                    throw new IllegalArgumentException("DUPLICATE_SEAL_HISTORY");
                }
            }
        }
        HashSet<Address> pending = new HashSet<>();
        for (PreparedTunnelPortalConstructionGroup.Cell cell : cells) {
            pending.add(new Address(cell.x(), cell.y(), cell.z()));
        }
        ArrayList<CurrentChunkWriteTransaction.Patch<BlockState>> result =
                new ArrayList<>(cells.size());
        ArrayList<TunnelPortalStageJournal.ObservedCell> observed =
                new ArrayList<>(cells.size());
        int[] phaseCounts = new int[WritePhase.values().length];
        PreparedBlockWrite previous = null;
        HashSet<Address> seen = new HashSet<>();
        for (int index = 0; index < slice.writes().size(); index++) {
            ResolvedBlockWrite binding = authorized.writes().get(index);
            PreparedBlockWrite write = binding.write();
            Address address = new Address(write.x(), write.y(), write.z());
            if (!write.equals(slice.writes().get(index))
                    || previous != null && previous.compareTo(write) >= 0
                    || !seen.add(address)
                    || write.phase() == WritePhase.BLOCK_ENTITY
                    || Math.floorDiv(write.x(), 16) != currentChunk.chunkX()
                    || Math.floorDiv(write.z(), 16) != currentChunk.chunkZ()
                    || write.y() < currentChunk.minimumY()
                    || write.y() >= currentChunk.maximumYExclusive()) {
                throw new IllegalArgumentException("INVALID_TUNNEL_SEAL_WRITE");
            }
            previous = write;
            phaseCounts[write.phase().ordinal()]++;
            // Only bored cells are patched; removing the address also detects bored cells with no
            // slice write.
            if (!pending.remove(address)) {
                continue;
            }
            // A bored cell must be an EXCAVATE write of EXCAVATED_AIR whose bound material is that
            // same slot and fully verified.
            if (write.phase() != WritePhase.EXCAVATE
                    || write.materialSlot().role() != MaterialRole.EXCAVATED_AIR
                    || !binding.material().materialSlot().equals(write.materialSlot())
                    || !binding.material().registryVerified()
                    || !binding.material().propertiesVerified()
                    || !binding.material().shapeVerified()) {
                throw new IllegalArgumentException("MISBOUND_TUNNEL_SEAL_TARGET");
            }
            BlockState current;
            try {
                current = currentChunk.read(write.x(), write.y(), write.z());
            } catch (Exception exception) {
                throw new IllegalArgumentException("UNREADABLE_TUNNEL_SEAL_SOURCE", exception);
            }
            // Removing the history entry marks it as used; entries left after the loop name cells
            // outside the bore and fail the final check.
            TunnelPortalStageJournal.Entry historical = restoredEntries.remove(address);
            if (restored != null) {
                // When resuming, every bored cell needs its own history entry.
                if (historical == null) {
                    throw new IllegalArgumentException("MISSING_SEAL_HISTORY");
                }
                observed.add(new TunnelPortalStageJournal.ObservedCell(
                        write.x(), write.y(), write.z(),
                        TunnelPortalStageJournal.stateRoot(current)));
            }
            BlockState source;
            BlockState target;
            // If history exists and the cell already holds the seal derived from the recorded
            // original root, the patch keeps that state as both source and target. Otherwise the
            // resolver's source must be live, carry no block entity and, when history exists, have
            // the recorded root; the seal target is then derived from that source's root.
            if (historical != null
                    && current.equals(TunnelStationTemporarySeal.targetForOriginal(
                            historical.originalStateRootSha256()))) {
                source = target = current;
            } else {
                ExactState known = exactlyOne(resolver.knownSource(write),
                        "UNKNOWN_TUNNEL_SEAL_SOURCE");
                source = known.state();
                if (source.hasBlockEntity() || !current.equals(source)
                        || historical != null
                                && !historical.originalStateRootSha256()
                                        .equals(TunnelPortalStageJournal.stateRoot(source))) {
                    throw new IllegalArgumentException("CHANGED_TUNNEL_SEAL_SOURCE");
                }
                target = TunnelStationTemporarySeal.targetForOriginal(
                        TunnelPortalStageJournal.stateRoot(source));
            }
            // Seal patches are written in the support phase.
            result.add(new CurrentChunkWriteTransaction.Patch<>(
                    currentChunk.dimension(), write.x(), write.y(), write.z(),
                    WritePhase.SUPPORT, source, target));
        }
        int complete = 0;
        for (WritePhase phase : WritePhase.values()) {
            int declared = authorized.receipt().writesByPhase()
                    .getOrDefault(phase, 0);
            if (phaseCounts[phase.ordinal()] != declared) {
                throw new IllegalArgumentException("INCOMPLETE_TUNNEL_SEAL_RECEIPT");
            }
            complete += declared;
        }
        // Besides the receipt, no bored cell or history entry may remain unused, and there must be
        // exactly one patch per bored cell. When resuming, the targets and the reconciliation must
        // also agree with the journal.
        if (complete != slice.writes().size() || !pending.isEmpty()
                || !restoredEntries.isEmpty() || result.size() != cells.size()
                || restored != null
                        && (!TunnelPortalStageJournal.matchesTargetPatches(
                                restored, result)
                                || TunnelPortalStageJournal.reconcile(
                                        restored, observed)
                                        == TunnelPortalStageJournal.Reconciliation.CONFLICT)) {
            throw new IllegalArgumentException("INCOMPLETE_TUNNEL_SEAL_PATCHES");
        }
        return List.copyOf(result);
    }

    /** Adapts the remaining final writes of a tunnel slice. */
    static List<CurrentChunkWriteTransaction.Patch<BlockState>> adaptTunnelFinalize(
            AuthorizedChunkWork authorized,
            PreparedChunkSlice slice,
            CurrentChunkWriteTransaction.CurrentChunkPort<BlockState> currentChunk,
            ExactRuntimeStateResolver resolver,
            TunnelPortalStageJournal.Intent restored
    ) {
        Objects.requireNonNull(authorized, "authorized");
        Objects.requireNonNull(slice, "slice");
        Objects.requireNonNull(currentChunk, "port");
        Objects.requireNonNull(resolver, "resolver");
        // The writes still to finalize decide which cells get patches; none left rejects the call.
        List<PreparedBlockWrite> connected =
                TunnelPortalStageJournal.remainingFinalWrites(slice);
        // A restored FINALIZE intent is checked against the roots of the slice's first tunnel
        // construction group.
        if (connected.isEmpty()
                || !slice.dimension().equals(currentChunk.dimension())
                || !authorized.dimension().equals(currentChunk.dimension())
                || slice.chunk().x() != currentChunk.chunkX()
                || slice.chunk().z() != currentChunk.chunkZ()
                || !authorized.chunk().equals(slice.chunk())
                || !authorized.sliceRootSha256().equals(slice.rootSha256())
                || restored != null && (restored.phase()
                                != TunnelPortalStageJournal.Phase.FINALIZE
                        || !restored.groupRootSha256().equals(
                                slice.tunnelConstructionGroups().getFirst().groupRootSha256())
                        || !restored.localRootSha256().equals(
                                slice.tunnelConstructionGroups().getFirst().localRootSha256()))) {
            throw new IllegalArgumentException("MISBOUND_TUNNEL_FINALIZE_PATCHES");
        }
        List<ResolvedBlockWrite> sealWrites = authorized.writes();
        List<PreparedBlockWrite> all = slice.writes();
        // Bound writes, slice writes and the receipt count must agree, with at most 4096 writes.
        if (sealWrites.size() != all.size()
                || all.size() != authorized.receipt().examinedWrites()
                || all.size() > 4096) {
            throw new IllegalArgumentException("INCOMPLETE_TUNNEL_FINALIZE_RECEIPT");
        }
        HashSet<Address> pending = new HashSet<>();
        for (PreparedBlockWrite write : connected) {
            pending.add(new Address(write.x(), write.y(), write.z()));
        }
        // A smaller set than the list means two remaining writes share a cell.
        if (pending.size() != connected.size()) {
            throw new IllegalArgumentException("DUPLICATE_TUNNEL_FINALIZE_CELL");
        }
        HashSet<Address> seen = new HashSet<>();
        int[] phaseCounts = new int[WritePhase.values().length];
        PreparedBlockWrite previous = null;
        ArrayList<CurrentChunkWriteTransaction.Patch<BlockState>> result =
                new ArrayList<>(connected.size());
        ArrayList<TunnelPortalStageJournal.ObservedCell> observed =
                new ArrayList<>(connected.size());
        for (int index = 0; index < all.size(); index++) {
            ResolvedBlockWrite authoredBinding = Objects.requireNonNull(sealWrites.get(index));
            PreparedBlockWrite write = authoredBinding.write();
            Address address = new Address(write.x(), write.y(), write.z());
            if (!write.equals(all.get(index))
                    || previous != null && previous.compareTo(write) >= 0
                    || !seen.add(address)
                    || Math.floorDiv(write.x(), 16) != currentChunk.chunkX()
                    || Math.floorDiv(write.z(), 16) != currentChunk.chunkZ()
                    || write.y() < currentChunk.minimumY()
                    || write.y() >= currentChunk.maximumYExclusive()
                    || write.phase() == WritePhase.BLOCK_ENTITY) {
                throw new IllegalArgumentException("INVALID_TUNNEL_FINALIZE_WRITE");
            }
            previous = write;
            phaseCounts[write.phase().ordinal()]++;
            // Materials are verified for every slice write before the skip, as in the stage
            // adapter.
            ResolvedMaterial material = authoredBinding.material();
            if (!material.materialSlot().equals(write.materialSlot())
                    || !material.registryVerified()
                    || !material.propertiesVerified()
                    || !material.shapeVerified()) {
                throw new IllegalArgumentException("UNVERIFIED_TUNNEL_FINALIZE_MATERIAL");
            }
            // Writes not left for finalizing are skipped; each remaining write is consumed here
            // exactly once.
            if (!pending.remove(address)) {
                continue;
            }
            ExactState target = exactlyOne(resolver.replacement(material),
                    "MISSING_TUNNEL_FINALIZE_TARGET");
            if (!target.blockId().equals(material.blockId())
                    || !target.properties().equals(material.properties())
                    || target.state().hasBlockEntity()) {
                throw new IllegalArgumentException("INVALID_TUNNEL_FINALIZE_TARGET");
            }
            BlockState current;
            try {
                current = currentChunk.read(write.x(), write.y(), write.z());
            } catch (Exception exception) {
                throw new IllegalArgumentException("UNREADABLE_TUNNEL_FINALIZE_CELL", exception);
            }
            if (restored != null) {
                observed.add(new TunnelPortalStageJournal.ObservedCell(
                        write.x(), write.y(), write.z(),
                        TunnelPortalStageJournal.stateRoot(current)));
            }
            BlockState source;
            // When resuming, a cell already at its target patches target to target; otherwise the
            // resolver's source must be live and carry no block entity.
            if (restored != null && current.equals(target.state())) {
                source = target.state();
            } else {
                ExactState expected = exactlyOne(
                        resolver.knownSource(write), "UNKNOWN_TUNNEL_FINALIZE_SOURCE");
                source = expected.state();
                if (source.hasBlockEntity() || !current.equals(source)) {
                    throw new IllegalArgumentException("CHANGED_TUNNEL_FINALIZE_SOURCE");
                }
            }
            result.add(new CurrentChunkWriteTransaction.Patch<>(
                    currentChunk.dimension(), write.x(), write.y(), write.z(),
                    write.phase(), source, target.state()));
        }
        int complete = 0;
        for (WritePhase phase : WritePhase.values()) {
            int declared = authorized.receipt().writesByPhase().getOrDefault(phase, 0);
            if (phaseCounts[phase.ordinal()] != declared) {
                throw new IllegalArgumentException("INCOMPLETE_TUNNEL_FINALIZE_PHASES");
            }
            complete += declared;
        }
        // Besides the receipt, every remaining write must have produced exactly one patch. When
        // resuming, the targets and the reconciliation must also agree with the journal.
        if (complete != all.size() || !pending.isEmpty()
                || result.size() != connected.size()
                || restored != null
                        && (!TunnelPortalStageJournal.matchesTargetPatches(
                                restored, result)
                                || TunnelPortalStageJournal.reconcile(
                                        restored, observed)
                                        == TunnelPortalStageJournal.Reconciliation.CONFLICT)) {
            throw new IllegalArgumentException("INCOMPLETE_TUNNEL_FINALIZE_PATCHES");
        }
        return List.copyOf(result);
    }

    /**
     * Maps a cell's construction stage to the journal phase that builds it; NATURAL_CLOSURE cells
     * belong to the EXCAVATE phase.
     */
    private static TunnelPortalStageJournal.Phase stageFor(
            PreparedTunnelPortalConstructionGroup.Stage stage
    ) {
        return switch (stage) {
            case UNDERBUILD -> TunnelPortalStageJournal.Phase.UNDERBUILD;
            case SHELL -> TunnelPortalStageJournal.Phase.SHELL;
            case NATURAL_CLOSURE -> TunnelPortalStageJournal.Phase.EXCAVATE;
        };
    }

    /**
     * Derives the write phase a tunnel cell's slice write must use. An UNDERBUILD cell of
     * ROAD_SUBGRADE or TUNNEL_PORTAL role uses SUPPORT, and any other UNDERBUILD cell uses
     * SURFACE. A SHELL cell uses LIGHT only for TUNNEL_LIGHT, otherwise SUPPORT.
     */
    private static WritePhase tunnelWritePhase(
            PreparedTunnelPortalConstructionGroup.Cell cell
    ) {
        return switch (cell.stage()) {
            case UNDERBUILD -> cell.finalMaterial().role()
                            == MaterialRole.ROAD_SUBGRADE
                    || cell.finalMaterial().role()
                            == MaterialRole.TUNNEL_PORTAL
                            ? WritePhase.SUPPORT : WritePhase.SURFACE;
            case SHELL -> cell.finalMaterial().role()
                    == MaterialRole.TUNNEL_LIGHT
                    ? WritePhase.LIGHT : WritePhase.SUPPORT;
            case NATURAL_CLOSURE -> WritePhase.EXCAVATE;
        };
    }

    /**
     * Returns the single candidate. A null list, a list that is not exactly one long, or a null
     * sole element throws with the caller's alarm code as the message.
     */
    private static ExactState exactlyOne(List<ExactState> candidates, String alarm) {
        if (candidates == null || candidates.size() != 1
                || candidates.getFirst() == null) {
            throw new IllegalArgumentException(alarm);
        }
        return candidates.getFirst();
    }

    /**
     * Cell key for sets and maps, compared by coordinates only. Two writes at one cell in
     * different phases therefore count as duplicates.
     */
    private record Address(int x, int y, int z) {
    }
}
