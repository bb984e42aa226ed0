/*
 * Audits a loaded chunk against its prepared road-plan slice without changing the world. The entry
 * points share one pipeline: bind the chunk to the current plan through RoadRuntimePlanBinding,
 * read and decode the archived slice, and build a marker from the manifest, cities-index, plan and
 * slice roots. They then check the slice and marker against the bundle, resolve each planned write
 * to an exact BlockState through the material palette, and read the live chunk back.
 * auditCurrentChunk checks targets against persisted applied-recheck evidence,
 * auditJournalTargetsCurrentChunk replays tunnel or bridge-bank stage journals, and
 * captureLoadBeforeImage hashes pre-write states at load. Each result pairs an outcome enum with
 * optional evidence whose roots the record constructors recompute.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkCodec;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import de.calsator.world.port211.Port211;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * Read-only audit of current chunks against their road plan.  Its results never
 * publish completion, prove a process restart or authorize world writes.
 */
public final class RoadReadOnlyNativeChunkAudit {
    /**
     * Domain separator for evidenceRoot, which AppliedRecheckEvidence also uses when it recomputes
     * its root. Changing the string changes every evidence root, so evidence built with the old
     * text would fail the constructor check with APPLIED_RECHECK_AUDIT_ROOT_MISMATCH.
     */
    private static final String EVIDENCE_DOMAIN =
            "dtc-road-network:read-only-applied-recheck-evidence:v1";
    private static final String BEFORE_CELLS_DOMAIN =
            "dtc-road-network:read-only-load-before-cells:v1";
    /**
     * Domain separator for beforeImageRoot. Both detachBeforeImage and the LoadBeforeImage
     * constructor hash through that one helper, so the two stay in step as long as only this
     * constant changes.
     */
    private static final String BEFORE_IMAGE_DOMAIN =
            "dtc-road-network:read-only-load-before-image:v2";
    /**
     * Used twice: detachBeforeImage hashes the sorted clearance cells under it, and the
     * LoadBeforeImage constructor rehashes them under it. The two encodings must put the same
     * fields in the same order (count, then x, y, z and initial root per cell), or every captured
     * image fails LOAD_BEFORE_CLEARANCE_ROOT_MISMATCH.
     */
    private static final String BEFORE_CLEARANCE_CELLS_DOMAIN =
            "dtc-road-network:read-only-load-before-clearance-cells:v1";
    /**
     * Domain separator for the hash that runtimeStateIdentity computes. That hash is what
     * before-image cells compare to decide whether a block already matches its planned target.
     */
    private static final String RUNTIME_STATE_DOMAIN =
            "dtc-road-network:read-only-runtime-block-state:v1";

    /**
     * Chunks that must be handled together with the given chunk; empty when the
     * plan is stale or the cohort cannot be proven.
     */
    public static Optional<List<ChunkKey>> exactV10TunnelDependencyCohort(
            final ServerLevel level, final ChunkKey chunk) {
        // Null input ends with an empty result, not an exception, so callers can treat empty as
        // "no provable cohort" in every failure case.
        if (level == null || chunk == null) return Optional.empty();
        try {
            final var binding = RoadRuntimePlanBinding.INSTANCE.forChunk(level, chunk)
                    .orElse(null);
            // A missing binding, or one that is no longer current for this level, means the plan
            // may be stale. No cohort is reported in that case.
            if (binding == null || !binding.requireCurrent(level)) return Optional.empty();
            final var bundle = binding.bundle();
            final var bytes = bundle.chunkArchive().readExact(chunk);
            if (bytes == null) return Optional.empty();
            // Decoding is bound to the archive's plan root, the dimension string and the chunk
            // key. Bytes stored for another plan, dimension or chunk should fail here and land in
            // the catch.
            final var work = PreparedChunkWorkCodec.decode(
                    bytes, bundle.chunkArchive().planRootSha256(),
                    level.dimension().location().toString(), chunk);
            // The slice must also pass the archive preflight, and the binding is rechecked after
            // the IO, because the plan could have been replaced while the bytes were read.
            if (!bundle.archivePreflight().matchesSlice(work.slice())
                    || !binding.requireCurrent(level)) return Optional.empty();
            // If any tunnel group is curve-partitioned v10, the cohort is built from whole station
            // groups. Otherwise the cohort starts as just this chunk.
            final boolean v10 = work.slice().tunnelConstructionGroups().stream()
                    .anyMatch(PreparedTunnelPortalConstructionGroup::curvePartitionV10);
            final var cohort = new TreeSet<ChunkKey>();
            if (v10) {
                // The v10 path needs the native bundle for its complete demand and physical plan.
                // Without it the groups cannot be verified, so nothing is claimed.
                final var native$ = binding.nativeBundle().orElse(null);
                if (native$ == null) return Optional.empty();
                for (final var group : work.slice().tunnelConstructionGroups()) {
                    // Every group in a v10 slice must also be a v8 station partition and pass
                    // TunnelStationGroupPlanVerifier. A single failing group rejects the whole
                    // cohort.
                    if (!group.stationPartitionV8()
                            || !TunnelStationGroupPlanVerifier.verify(
                                    bundle, native$.completeDemand(), work, group,
                                    native$.physicalPlan())) return Optional.empty();
                    final var groups = TunnelStationLiveBarrier.adjacentPlanGroups(
                            binding, group);
                    // Builds the expected set of group roots: the group's own root plus its
                    // previous and next roots when they are non-empty. For example, a first
                    // station group with only a next root expects exactly two roots. The adjacent
                    // plan groups must hash to exactly that set, not a superset.
                    final var roots = new TreeSet<String>();
                    roots.add(group.groupRootSha256());
                    if (!group.previousStationGroupRootSha256().isEmpty())
                        roots.add(group.previousStationGroupRootSha256());
                    if (!group.nextStationGroupRootSha256().isEmpty())
                        roots.add(group.nextStationGroupRootSha256());
                    if (groups.isEmpty() || !groups.stream()
                            .map(PreparedTunnelPortalConstructionGroup::groupRootSha256)
                            .collect(Collectors.toCollection(TreeSet::new))
                            .equals(roots)) return Optional.empty();
                    // The cohort is the union of member chunks over every adjacent group, counting
                    // the group itself. Chunks shared between groups collapse because the TreeSet
                    // keeps one copy.
                    for (final var candidate : groups) cohort.addAll(candidate.memberChunks());
                }
                // The queried chunk must be among the collected members. A group list that
                // excludes it cannot justify handling it together with them.
                if (!cohort.contains(chunk)) return Optional.empty();
            } else cohort.add(chunk);
            // City-side gateway profiles whose first external plane touches this chunk. More than
            // eight is treated as unprovable.
            final var profiles = binding.firstExternalProfilesIn(chunk);
            if (profiles.size() > 8) return Optional.empty();
            for (final var profile : profiles) {
                final var contract = binding.exactContract(profile).orElse(null);
                if (contract == null) return Optional.empty();
                final var gateway2 = contract.gateway(
                        profile.endpoint().gatewayId()).orElse(null);
                if (gateway2 == null) return Optional.empty();
                final var bridge = new HashSet<ChunkKey>();
                final var cityPlane = new HashSet<ChunkKey>();
                // Collects the chunks holding the surfaces of the gateway's last city-owned plane.
                // A plane spread over more than two chunks makes the peer set unprovable.
                for (final var cell : gateway2.takeover()
                        .lastCitiesOwnedPlane().cells()) {
                    bridge.add(ChunkKey.containing(
                            cell.surface().body().x(), cell.surface().body().z()));
                    if (bridge.size() > 2) return Optional.empty();
                }
                // Likewise collects the chunks of the endpoint's first external plane, again
                // capped at two.
                for (final var plane : profile.endpoint().firstExternalPlane()) {
                    final var cell = plane;
                    cityPlane.add(ChunkKey.containing(
                            cell.surfaceBlock().x(), cell.surfaceBlock().z()));
                    if (cityPlane.size() > 2) return Optional.empty();
                }
                // The queried chunk must lie in the first external plane of each profile it was
                // listed under. Otherwise the profile and chunk disagree.
                if (!cityPlane.contains(chunk)) return Optional.empty();
                // Adds the peer chunks that RoadDeferredCurrentChunkQueue derives from the chunk,
                // the bridge set and the city-plane set.
                cohort.addAll(RoadDeferredCurrentChunkQueue
                        .citySidePeerChunks(chunk, bridge, cityPlane));
            }
            // Final gate: at most twelve chunks, each present in the chunk archive, and the
            // binding still current after all lookups.
            if (!cohort.contains(chunk) || cohort.isEmpty() || cohort.size() > 12
                    || cohort.stream().anyMatch(member ->
                            !bundle.chunkArchive().contains(member))
                    || !binding.requireCurrent(level)) return Optional.empty();
            // List.copyOf over the TreeSet keeps ChunkKey's natural order, so equal cohorts
            // produce equal lists whichever chunk asked.
            return Optional.of(List.copyOf(cohort));
        } catch (IOException | RuntimeException exception) {
            return Optional.empty();
        }
    }

    /**
     * Outcomes of the journal audit, named after the check that stopped it. Only
     * EXACT_JOURNAL_TARGETS comes with evidence.
     */
    public enum JournalOutcome {
        INVALID_INPUT, NO_CURRENT_PLAN_BINDING, REJECTED_CURRENT_CHUNK,
        REJECTED_ARCHIVE_SLICE, NO_V8_GROUPS, MISSING_EXACT_PENDING,
        REJECTED_CITY_SIDE, MISSING_OR_CONFLICTING_STAGE,
        REJECTED_TARGET_BINDING, NATIVE_TARGET_MISMATCH,
        WAITING_NEIGHBOUR, UNSAFE_SEAM, STALE_DURING_READBACK,
        EXACT_JOURNAL_TARGETS
    }

    /**
     * Summary of a successful journal audit. The constructor recomputes rootSha256 from the marker
     * root, stage count, planned target count and journal root under the
     * journal-target-audit-evidence domain, so a record with an edited field cannot be built.
     */
    public record JournalTargetEvidence(
            String markerRootSha256, int stageCount, int plannedTargetCount,
            String journalRootSha256, String rootSha256) {
        public JournalTargetEvidence {
            // Bounds: 1 to 16384 completed stages and 1 to 4096 planned targets. The upper target
            // bound matches the 4096 write cap used when slices are decoded.
            if (!CanonicalSha256.isSha256(markerRootSha256) || stageCount < 1
                    || stageCount > 16384
                    || plannedTargetCount < 1
                    || plannedTargetCount > 4096
                    || !CanonicalSha256.isSha256(journalRootSha256)
                    || !CanonicalSha256.isSha256(rootSha256)
                    || !new CanonicalSha256(
                        "dtc-road-network:journal-target-audit-evidence:v1")
                        .put(markerRootSha256).put(stageCount)
                        .put(plannedTargetCount).put(journalRootSha256)
                        .finish().equals(rootSha256))
                throw new IllegalArgumentException("INVALID_JOURNAL_TARGET_EVIDENCE");
        }

        /**
         * Constant false flags that state what this evidence does not prove, for callers that test
         * them.
         */
        public boolean provesProcessRestart() { return false; }
        public boolean writerAttributedApplied() { return false; }
        public boolean completionPublished() { return false; }
    }

    /**
     * Result of the journal audit. The constructor requires evidence to be present exactly when
     * the outcome is EXACT_JOURNAL_TARGETS, and absent for every rejection.
     */
    public record JournalAuditResult(
            JournalOutcome outcome, Optional<JournalTargetEvidence> evidence) {
        public JournalAuditResult {
            Objects.requireNonNull(outcome, "outcome");
            evidence = Objects.requireNonNull(evidence, "evidence");
            if ((outcome == JournalOutcome.EXACT_JOURNAL_TARGETS)
                    != evidence.isPresent())
                throw new IllegalArgumentException("INVALID_JOURNAL_AUDIT_RESULT");
        }

        public boolean exactJournalTargets() {
            return outcome == JournalOutcome.EXACT_JOURNAL_TARGETS;
        }

        public boolean completionPublished() { return false; }
    }

    private RoadReadOnlyNativeChunkAudit() {
    }

    /**
     * Entry point for the journal audit. It binds the chunk, checks that it is live, decodes the
     * slice with a 4096-write limit, builds the marker and hands off to auditJournalExact.
     */
    public static JournalAuditResult auditJournalTargetsCurrentChunk(
            final ServerLevel level, final LevelChunk chunk) {
        if (level == null || chunk == null)
            return journalRejected(JournalOutcome.INVALID_INPUT);
        final RoadRuntimePlanBinding.Binding binding;
        try {
            // A binding lookup that throws is reported the same way as a missing binding.
            binding = RoadRuntimePlanBinding.INSTANCE.forChunk(
                    level, new ChunkKey(chunk.getPos().x, chunk.getPos().z))
                    .orElse(null);
        } catch (final RuntimeException exception) {
            return journalRejected(JournalOutcome.NO_CURRENT_PLAN_BINDING);
        }
        if (binding == null)
            return journalRejected(JournalOutcome.NO_CURRENT_PLAN_BINDING);
        // The chunk must be the live, fully loaded instance on the server thread before anything
        // is read from the archive.
        if (!liveCurrent(binding, level, chunk))
            return journalRejected(JournalOutcome.REJECTED_CURRENT_CHUNK);
        try {
            final var bundle = binding.bundle();
            final var dimension = level.dimension().location().toString();
            final var key = new ChunkKey(chunk.getPos().x, chunk.getPos().z);
            final var bytes = bundle.chunkArchive().readExact(key);
            // In the journal audit a chunk with no archived slice counts as a rejected slice, not
            // a separate no-slice outcome.
            if (bytes == null)
                return journalRejected(JournalOutcome.REJECTED_ARCHIVE_SLICE);
            final var work = PreparedChunkWorkCodec.decode(
                    bytes, bundle.chunkArchive().planRootSha256(),
                    dimension, key,
                    4096);
            // The marker ties the world identity, the cities index, the road plan and this exact
            // slice together. Journals and pending attachments are looked up by it.
            final var marker = new DeferredCurrentChunkMarkerCodec.Marker(
                    dimension, key.x(), key.z(),
                    bundle.manifest().worldIdentityRootSha256(),
                    binding.index().canonicalRootSha256(),
                    bundle.chunkArchive().planRootSha256(),
                    work.slice().rootSha256());
            return auditJournalExact(binding, level, chunk, work, marker);
        } catch (final IOException | RuntimeException exception) {
            return journalRejected(JournalOutcome.REJECTED_ARCHIVE_SLICE);
        }
    }

    /**
     * Tunnel journal audit. It checks the slice, replays each stage journal in phase order against
     * the current chunk, makes sure the journal entries consume every planned target exactly once,
     * waits on neighbour barriers, reads the native blocks back and then builds evidence.
     */
    private static JournalAuditResult auditJournalExact(
            final RoadRuntimePlanBinding.Binding binding, final ServerLevel level,
            final LevelChunk chunk, final PreparedChunkWorkPackage work,
            final DeferredCurrentChunkMarkerCodec.Marker marker) {
        // Repeated live check, plus exactSlice, which compares the marker, slice, manifest and
        // preflight field by field.
        if (!liveCurrent(binding, level, chunk)
                || !exactSlice(binding, level, chunk, work, marker))
            return journalRejected(JournalOutcome.REJECTED_ARCHIVE_SLICE);
        final var slice = work.slice();
        final List<BridgeBankStagePlan.Group> bankGroups;
        try {
            // A non-empty list of bank groups sends the chunk to the bridge-bank path. Derivation
            // failures are reported as a target binding rejection.
            bankGroups = BridgeBankStagePlan.derive(binding, level, work);
        } catch (final IOException | RuntimeException exception) {
            return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
        }
        if (!bankGroups.isEmpty()) {
            // A slice cannot be both a bridge bank and a tunnel portal here. Having both kinds of
            // group is rejected.
            if (!slice.tunnelConstructionGroups().isEmpty())
                return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
            return auditBridgeBankJournalExact(
                    binding, level, chunk, work, marker, bankGroups);
        }
        // The tunnel path needs at least one group, and every group must be a v8 station
        // partition.
        if (slice.tunnelConstructionGroups().isEmpty()
                || slice.tunnelConstructionGroups().stream()
                    .anyMatch(group -> !group.stationPartitionV8()))
            return journalRejected(JournalOutcome.NO_V8_GROUPS);
        // Either a pending marker or an applied-recheck attachment must match this slice and
        // marker exactly.
        if (!exactPendingOrApplied(binding, level, chunk, work, marker))
            return journalRejected(JournalOutcome.MISSING_EXACT_PENDING);
        if (!citySideCurrent(binding, level, slice.chunk()))
            return journalRejected(JournalOutcome.REJECTED_CITY_SIDE);
        final var native$ = binding.nativeBundle().orElse(null);
        if (native$ == null)
            return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
        // Each tunnel group is rechecked with TunnelPortalGroupPlanVerifier against the native
        // complete demand and physical plan.
        for (final var group : slice.tunnelConstructionGroups()) {
            if (!TunnelPortalGroupPlanVerifier.verify(
                    binding.bundle(), native$.completeDemand(), work, group,
                    native$.physicalPlan()))
                return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
        }
        final var resolved = resolveTargetSet(binding, work).orElse(null);
        if (resolved == null)
            return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
        // Maps each planned address to the state root its target should have. A second target at
        // the same address is rejected, so later removals consume each address once.
        final var addresses = new HashMap<Address, String>();
        for (final var cell : resolved.targets()) {
            final var write = cell.write();
            if (addresses.putIfAbsent(
                    new Address(write.x(), write.y(), write.z()),
                    TunnelPortalStageJournal.stateRoot(cell.state())) != null)
                return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
        }
        // Running hash over the marker root and the root of each completed stage intent, in replay
        // order. The completed count is appended before the hash is finished.
        final var encoded = new CanonicalSha256(
                "dtc-road-network:journal-target-audit-intents:v1")
                .put(marker.rootSha256());
        var completed = 0;
        try {
            // The fixed replay order of stage phases. Reordering changes the attempt root and the
            // order in which planned addresses are consumed.
            for (final var phase : List.of(
                    TunnelPortalStageJournal.Phase.UNDERBUILD,
                    TunnelPortalStageJournal.Phase.SHELL,
                    TunnelPortalStageJournal.Phase.FINALIZE,
                    TunnelPortalStageJournal.Phase.SET_SEAL,
                    TunnelPortalStageJournal.Phase.EXCAVATE)) {
                // FINALIZE is replayed once, under the first group, since its cells come from
                // remainingFinalWrites over the whole slice and not from any single group.
                final var groups = phase
                        == TunnelPortalStageJournal.Phase.FINALIZE
                        ? List.of(slice.tunnelConstructionGroups().getFirst())
                        : slice.tunnelConstructionGroups();
                for (final var group : groups) {
                    // A phase with no cells for this group has no journal to expect and is skipped
                    // without counting as a stage.
                    if (!journalPhaseHasCells(slice, group, phase)) continue;
                    final var intent = TunnelPortalStageJournal.reopen(
                            level, chunk, marker, slice, group, phase).orElse(null);
                    // Picks how to reconcile. SET_SEAL uses the seal history. A v9 forefield
                    // intent that needs no writes uses the forefield check. Everything else
                    // compares the chunk with the intent. A missing intent leaves state null,
                    // which fails the COMPLETE test below.
                    final var state = intent == null ? null : phase
                            == TunnelPortalStageJournal.Phase.SET_SEAL
                            ? TunnelPortalStageJournal.reconcileSealHistory(
                                    level, chunk, marker, slice, group)
                            : TunnelPortalStageJournal
                                    .exactV9ForefieldAirNoWrite(
                                            slice, group, intent)
                            ? TunnelPortalStageJournal.reconcileV9ForefieldNoWrite(
                                    chunk, slice, group, intent)
                            : TunnelPortalStageJournal.reconcileCurrentChunk(
                                    chunk, intent);
                    if (state != TunnelPortalStageJournal.Reconciliation.COMPLETE)
                        return journalRejected(JournalOutcome.MISSING_OR_CONFLICTING_STAGE);
                    // Only complete stages reach the hash and the count. This runs after the null
                    // check above, so intent is non-null here.
                    encoded.put(intent.rootSha256());
                    ++completed;
                    for (final var entry : intent.entries()) {
                        // Seal entries must target the temporary-seal root derived from their
                        // original state, form an exact seal transition, and sit on a planned
                        // address. They do not remove the address, so a later phase still has to
                        // claim it.
                        if (phase == TunnelPortalStageJournal.Phase.SET_SEAL) {
                            if (entry.targetStateRootSha256().equals(
                                        TunnelStationTemporarySeal.targetRootForOriginal(
                                                entry.originalStateRootSha256()))
                                    && TunnelStationTemporarySeal.exactTransition(entry)
                                    && addresses.containsKey(new Address(
                                            entry.x(), entry.y(), entry.z()))) continue;
                            return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
                        }
                        // Removing the address consumes it. A second entry for the same address,
                        // or one outside the plan, gets null and fails the equality, so a root
                        // mismatch is rejected.
                        final var expected = addresses.remove(new Address(
                                entry.x(), entry.y(), entry.z()));
                        if (entry.targetStateRootSha256().equals(expected))
                            continue;
                        return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
                    }
                }
            }
            // At least one stage must have completed, and every planned address must have been
            // claimed by some non-seal entry.
            if (completed == 0 || !addresses.isEmpty())
                return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
            // Each group's live barrier must be READY. Missing neighbour chunks or unfinished
            // neighbour stages are reported as waiting, and any other barrier outcome as an unsafe
            // seam.
            for (final var group : slice.tunnelConstructionGroups()) {
                final var safety = TunnelStationLiveBarrier.beforeExcavate(
                        binding, level, group);
                if (safety == TunnelStationLiveBarrier.Outcome
                        .DEFERRED_MISSING_CHUNK
                        || safety == TunnelStationLiveBarrier.Outcome
                            .WAITING_STAGE)
                    return journalRejected(JournalOutcome.WAITING_NEIGHBOUR);
                if (safety != TunnelStationLiveBarrier.Outcome.READY)
                    return journalRejected(JournalOutcome.UNSAFE_SEAM);
            }
            // The target list is resolved again as readback targets holding concrete BlockStates,
            // in slice order.
            final var targets = resolveTargets(binding, work).orElse(null);
            if (targets == null)
                return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
            // Reads every target from the live chunk. A block entity or a non-empty fluid at a
            // target makes read throw, and such a cell never counts as a match.
            if (CurrentChunkReloadReadback.verify(new CurrentChunkReloadReadback
                    .CellReader<BlockState>() {
                @Override public String dimension() { return slice.dimension(); }
                @Override public int chunkX() { return slice.chunk().x(); }
                @Override public int chunkZ() { return slice.chunk().z(); }
                @Override public int minimumY() { return level.getMinBuildHeight(); }
                @Override public int maximumYExclusive() {
                    return level.getMaxBuildHeight() - 1;
                }
                @Override public BlockState read(final int x, final int y, final int z) {
                    final var position = new BlockPos(x, y, z);
                    if (chunk.getBlockEntitiesPos().contains(position)
                            || chunk.getBlockEntityNbt(position) != null)
                        throw new IllegalStateException(
                                "NATIVE_BLOCK_ENTITY_AT_JOURNAL_TARGET");
                    final var state = chunk.getBlockState(position);
                    if (!state.getFluidState().isEmpty())
                        throw new IllegalStateException(
                                "NATIVE_FLUID_AT_JOURNAL_TARGET");
                    return state;
                }
            }, targets) != CurrentChunkReloadReadback.Outcome.EXACT_NATIVE_TARGETS)
                return journalRejected(JournalOutcome.NATIVE_TARGET_MISMATCH);
            // After readback the chunk must still be live and the pending or applied attachment
            // still exact. Otherwise the world may have changed during the audit.
            if (!liveCurrent(binding, level, chunk) || !exactPendingOrApplied(
                    binding, level, chunk, work, marker))
                return journalRejected(JournalOutcome.STALE_DURING_READBACK);
            // The attempt root closes the intent hash with the completed count. The evidence root
            // must be built with the same domain and field order that the JournalTargetEvidence
            // constructor checks, or construction throws.
            final var attemptRoot = encoded.put(completed).finish();
            final var evidenceRoot = new CanonicalSha256(
                    "dtc-road-network:journal-target-audit-evidence:v1")
                    .put(marker.rootSha256()).put(completed).put(resolved.targets().size())
                    .put(attemptRoot).finish();
            return new JournalAuditResult(JournalOutcome.EXACT_JOURNAL_TARGETS,
                    Optional.of(new JournalTargetEvidence(
                            marker.rootSha256(), completed, resolved.targets().size(),
                            attemptRoot, evidenceRoot)));
        } catch (final RuntimeException exception) {
            return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
        }
    }

    /**
     * Bridge-bank counterpart of the tunnel journal audit. It adds a bridge-clearance stage whose
     * air writes must lie on demand cells marked purely as bridge clearance and outside the
     * planned targets.
     */
    private static JournalAuditResult auditBridgeBankJournalExact(
            final RoadRuntimePlanBinding.Binding binding, final ServerLevel level,
            final LevelChunk chunk, final PreparedChunkWorkPackage work,
            final DeferredCurrentChunkMarkerCodec.Marker marker,
            final List<BridgeBankStagePlan.Group> bankGroups) {
        final var slice = work.slice();
        if (!exactPendingOrApplied(binding, level, chunk, work, marker))
            return journalRejected(JournalOutcome.MISSING_EXACT_PENDING);
        if (!citySideCurrent(binding, level, slice.chunk()))
            return journalRejected(JournalOutcome.REJECTED_CITY_SIDE);
        final var resolved = resolveTargetSet(binding, work).orElse(null);
        if (resolved == null)
            return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
        // The bound native demand slice must resolve without failure and be issued for this
        // binding and work package, since it is the only source of allowed clearance cells.
        final var demandResult = BoundNativeDemandSliceResolver.resolve(
                binding, work, slice.dimension(), slice.chunk());
        final var demand = demandResult.slice().orElse(null);
        if (demandResult.failure() != BoundNativeDemandSliceResolver.Failure.NONE
                || demand == null || !demand.issuedFor(binding, work))
            return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
        // Allowed clearance cells are demand cells whose purpose list is exactly BRIDGE_CLEARANCE.
        // A cell that also carries another purpose is excluded.
        final var allowedClearance = new HashSet<Address>();
        for (final var cell : demand.cells()) {
            if (cell.purposes().equals(List.of(
                    PhysicalEvidencePurpose.BRIDGE_CLEARANCE)))
                allowedClearance.add(new Address(cell.x(), cell.y(), cell.z()));
        }
        final var addresses = new HashMap<Address, String>();
        for (final var cell : resolved.targets()) {
            final var write = cell.write();
            if (addresses.putIfAbsent(
                    new Address(write.x(), write.y(), write.z()),
                    BridgeBankStageJournal.stateRoot(cell.state())) != null)
                return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
        }
        final var encoded = new CanonicalSha256(
                "dtc-road-network:journal-target-audit-intents:v1")
                .put(marker.rootSha256());
        var completed = 0;
        try {
            // Each bank group's issue record must reopen before any phase is replayed. One missing
            // record rejects the audit as a missing or conflicting stage.
            for (final var group : bankGroups) {
                if (!BridgeBankStageJournal.reopenIssue(
                        level, chunk, marker, work, group))
                    return journalRejected(
                            JournalOutcome.MISSING_OR_CONFLICTING_STAGE);
            }
            for (final var phase : BridgeBankStagePlan.EXECUTION_ORDER) {
                // REMAINDER and CLEARANCE cover the whole slice, so each is replayed once under
                // the first bank group. The other phases are replayed per group.
                final var groups = phase == BridgeBankStagePlan.Phase.REMAINDER
                        || phase == BridgeBankStagePlan.Phase.CLEARANCE
                        ? List.of(bankGroups.getFirst()) : bankGroups;
                for (final var group : groups) {
                    // The cell test skips empty phases except CLEARANCE. Clearance is not skipped
                    // here, but a missing clearance intent is tolerated just below.
                    if (phase != BridgeBankStagePlan.Phase.CLEARANCE
                            && !bridgeBankPhaseHasCells(
                                    slice, bankGroups, group, phase)) continue;
                    final var intent = BridgeBankStageJournal.reopen(
                            level, chunk, marker, work, group, phase).orElse(null);
                    if (phase == BridgeBankStagePlan.Phase.CLEARANCE
                            && intent == null) continue;
                    final var state = intent == null ? null
                            : BridgeBankStageJournal.reconcileCurrentChunk(
                                    chunk, intent);
                    if (state != BridgeBankStageJournal.Reconciliation.COMPLETE)
                        return journalRejected(
                                JournalOutcome.MISSING_OR_CONFLICTING_STAGE);
                    // Each clearance entry must be an allowed clearance address that is not a
                    // planned target and appears once, and its target must hash to default air.
                    // Clearance entries do not consume planned addresses.
                    if (phase == BridgeBankStagePlan.Phase.CLEARANCE) {
                        final var expectedClearance =
                                BridgeBankStageJournal.stateRoot(
                                        Blocks.AIR.defaultBlockState());
                        final var representedClearance = new HashSet<Address>();
                        for (final var entry : intent.entries()) {
                            final var address = new Address(
                                    entry.x(), entry.y(), entry.z());
                            if (!allowedClearance.contains(address)
                                    || addresses.containsKey(address)
                                    || !representedClearance.add(address)
                                    || !expectedClearance.equals(
                                            entry.targetRootSha256()))
                                return journalRejected(
                                        JournalOutcome.REJECTED_TARGET_BINDING);
                        }
                        encoded.put(intent.rootSha256());
                        ++completed;
                        continue;
                    }
                    final var expectedAddresses = new HashSet<Address>();
                    // REMAINDER expects every slice write whose address is not a local claim of
                    // some bank group. For example, with 10 writes and 4 local claims spread over
                    // the groups, 6 addresses are expected.
                    if (phase == BridgeBankStagePlan.Phase.REMAINDER) {
                        final var local = new HashSet<Address>();
                        for (final var localGroup : bankGroups) {
                            for (final var claim : localGroup.localClaims()) {
                                final var write = claim.write();
                                local.add(new Address(
                                        write.x(), write.y(), write.z()));
                            }
                        }
                        for (final var write : slice.writes()) {
                            final var address = new Address(
                                    write.x(), write.y(), write.z());
                            if (!local.contains(address))
                                expectedAddresses.add(address);
                        }
                    } else {
                        // Other phases expect exactly the addresses of the group's claims for that
                        // phase.
                        for (final var claim : group.claims(phase)) {
                            final var write = claim.write();
                            expectedAddresses.add(new Address(
                                    write.x(), write.y(), write.z()));
                        }
                    }
                    // Entry count must equal the expected address count. Together with the
                    // removals below, this makes the intent cover exactly the expected addresses.
                    if (expectedAddresses.size() != intent.entries().size())
                        return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
                    for (final var entry : intent.entries()) {
                        final var address = new Address(
                                entry.x(), entry.y(), entry.z());
                        // Each entry consumes both its planned address and its expected address,
                        // and its target root must equal the planned root.
                        final var expected = addresses.remove(address);
                        if (!expectedAddresses.remove(address)
                                || !entry.targetRootSha256().equals(expected))
                            return journalRejected(
                                    JournalOutcome.REJECTED_TARGET_BINDING);
                    }
                    if (!expectedAddresses.isEmpty())
                        return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
                    encoded.put(intent.rootSha256());
                    ++completed;
                }
            }
            // At least one stage must have completed, and every planned target must have been
            // consumed by a non-clearance phase.
            if (completed == 0 || !addresses.isEmpty())
                return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
            // Each group's barrier before REMAINDER must be READY. Waiting outcomes are reported
            // as WAITING_NEIGHBOUR and all others as UNSAFE_SEAM.
            for (final var group : bankGroups) {
                final var safety = BridgeBankLiveBarrier.before(
                        binding, level, group, BridgeBankStagePlan.Phase.REMAINDER);
                if (safety == BridgeBankLiveBarrier.Outcome.DEFERRED_MISSING_CHUNK
                        || safety == BridgeBankLiveBarrier.Outcome.WAITING_STAGE)
                    return journalRejected(JournalOutcome.WAITING_NEIGHBOUR);
                if (safety != BridgeBankLiveBarrier.Outcome.READY)
                    return journalRejected(JournalOutcome.UNSAFE_SEAM);
            }
            final var targets = resolveTargets(binding, work).orElse(null);
            if (targets == null)
                return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
            // Same live readback as the tunnel path: block entities and fluids at targets throw,
            // and any mismatch is a native target mismatch.
            if (CurrentChunkReloadReadback.verify(new CurrentChunkReloadReadback
                    .CellReader<BlockState>() {
                @Override public String dimension() { return slice.dimension(); }
                @Override public int chunkX() { return slice.chunk().x(); }
                @Override public int chunkZ() { return slice.chunk().z(); }
                @Override public int minimumY() { return level.getMinBuildHeight(); }
                @Override public int maximumYExclusive() {
                    return level.getMaxBuildHeight() - 1;
                }
                @Override public BlockState read(final int x, final int y, final int z) {
                    final var position = new BlockPos(x, y, z);
                    if (chunk.getBlockEntitiesPos().contains(position)
                            || chunk.getBlockEntityNbt(position) != null)
                        throw new IllegalStateException(
                                "NATIVE_BLOCK_ENTITY_AT_BRIDGE_BANK_TARGET");
                    final var state = chunk.getBlockState(position);
                    if (!state.getFluidState().isEmpty())
                        throw new IllegalStateException(
                                "NATIVE_FLUID_AT_BRIDGE_BANK_TARGET");
                    return state;
                }
            }, targets) != CurrentChunkReloadReadback.Outcome.EXACT_NATIVE_TARGETS)
                return journalRejected(JournalOutcome.NATIVE_TARGET_MISMATCH);
            // Revalidates liveness and the attachment after readback, so a change during the read
            // is not reported as exact.
            if (!liveCurrent(binding, level, chunk) || !exactPendingOrApplied(
                    binding, level, chunk, work, marker))
                return journalRejected(JournalOutcome.STALE_DURING_READBACK);
            // Same evidence construction as the tunnel path. The constructor's recomputation ties
            // it to this field order.
            final var attemptRoot = encoded.put(completed).finish();
            final var evidenceRoot = new CanonicalSha256(
                    "dtc-road-network:journal-target-audit-evidence:v1")
                    .put(marker.rootSha256()).put(completed).put(resolved.targets().size())
                    .put(attemptRoot).finish();
            return new JournalAuditResult(JournalOutcome.EXACT_JOURNAL_TARGETS,
                    Optional.of(new JournalTargetEvidence(
                            marker.rootSha256(), completed, resolved.targets().size(),
                            attemptRoot, evidenceRoot)));
        } catch (final RuntimeException exception) {
            return journalRejected(JournalOutcome.REJECTED_TARGET_BINDING);
        }
    }

    /**
     * True when the chunk carries either a pending attachment or an applied-recheck attachment
     * that matches the preflight, slice and marker exactly. The journal audits accept both states.
     */
    private static boolean exactPendingOrApplied(
            final RoadRuntimePlanBinding.Binding binding, final ServerLevel level,
            final LevelChunk chunk, final PreparedChunkWorkPackage work,
            final DeferredCurrentChunkMarkerCodec.Marker marker) {
        return DeferredCurrentChunkPendingAttachment.readPendingExact(
                chunk, level, binding.bundle().archivePreflight(), work.slice(), marker)
                .isPresent() || DeferredCurrentChunkPendingAttachment
                        .readAppliedRecheckExact(
                                chunk, level, binding.bundle().archivePreflight(),
                                work.slice(), marker).isPresent();
    }

    /**
     * Decides whether a bank phase has any cells. Non-remainder phases test the group's claims.
     * REMAINDER tests whether some slice write lies outside all groups' local claims, and a local
     * claim address repeated across groups makes it return false.
     */
    private static boolean bridgeBankPhaseHasCells(
            final PreparedChunkSlice slice,
            final List<BridgeBankStagePlan.Group> groups,
            final BridgeBankStagePlan.Group group,
            final BridgeBankStagePlan.Phase phase) {
        if (phase != BridgeBankStagePlan.Phase.REMAINDER)
            return !group.claims(phase).isEmpty();
        final var local = new HashSet<Address>();
        for (final var candidate : groups) {
            for (final var claim : candidate.localClaims()) {
                final var write = claim.write();
                if (!local.add(new Address(write.x(), write.y(), write.z())))
                    return false;
            }
        }
        return slice.writes().stream().anyMatch(write ->
                !local.contains(new Address(write.x(), write.y(), write.z())));
    }

    /**
     * Decides whether a tunnel phase has cells for a group. FINALIZE looks at slice-wide remaining
     * final writes, SET_SEAL at the group's bore, and the rest at the group's local cells of the
     * mapped stage.
     */
    private static boolean journalPhaseHasCells(
            final PreparedChunkSlice slice,
            final PreparedTunnelPortalConstructionGroup group,
            final TunnelPortalStageJournal.Phase phase) {
        if (phase == TunnelPortalStageJournal.Phase.FINALIZE) {
            return !TunnelPortalStageJournal
                    .remainingFinalWrites(slice).isEmpty();
        }
        if (phase == TunnelPortalStageJournal.Phase.SET_SEAL) {
            return !TunnelStationTemporarySeal.bore(slice, group).isEmpty();
        }
        // EXCAVATE maps to the NATURAL_CLOSURE construction stage. The FINALIZE and SET_SEAL arms
        // exist only to make the switch exhaustive, since both phases have already returned above.
        final var stage = switch (phase) {
            case UNDERBUILD -> PreparedTunnelPortalConstructionGroup
                    .Stage.UNDERBUILD;
            case SHELL -> PreparedTunnelPortalConstructionGroup.Stage.SHELL;
            case EXCAVATE -> PreparedTunnelPortalConstructionGroup
                    .Stage.NATURAL_CLOSURE;
            case FINALIZE -> throw new IllegalStateException(
                    "FINALIZE_ALREADY_HANDLED");
            case SET_SEAL -> throw new IllegalStateException(
                    "SET_SEAL_ALREADY_HANDLED");
        };
        return group.localCells().stream().anyMatch(cell -> cell.stage() == stage);
    }

    /**
     * Builds a rejection with no evidence, which the JournalAuditResult constructor requires for
     * every non-exact outcome.
     */
    private static JournalAuditResult journalRejected(
            final JournalOutcome outcome) {
        return new JournalAuditResult(outcome, Optional.empty());
    }

    /**
     * Outcomes of the applied-recheck audit, named after the check that stopped it. Rejections
     * after evidence was detached still carry that evidence.
     */
    public enum Outcome {
        INVALID_INPUT, NO_CURRENT_PLAN_BINDING, REJECTED_CURRENT_CHUNK, NO_ROAD_SLICE,
        REJECTED_ARCHIVE_SLICE, MISSING_EXACT_APPLIED_RECHECK,
        REJECTED_WRITER_ATTRIBUTION, REJECTED_CITY_SIDE, REJECTED_TARGET_BINDING,
        NATIVE_TARGET_MISMATCH, STALE_DURING_READBACK, EXACT_CURRENT_NATIVE_TARGETS
    }

    /**
     * Outcomes of load-time before-image capture. Only CAPTURED comes with an image.
     */
    public enum BeforeImageOutcome {
        INVALID_EVENT, REJECTED_EVENT_CHUNK, REJECTED_SERVER_THREAD,
        NO_CURRENT_PLAN_BINDING, NO_ROAD_SLICE, REJECTED_ARCHIVE_SLICE,
        REJECTED_TARGET_BINDING, REJECTED_INITIAL_BLOCK_ENTITY,
        UNREADABLE_EVENT_CHUNK, STALE_DURING_CAPTURE, CAPTURED
    }

    /**
     * Detached copy of a marker's fields plus its root. The constructor rebuilds the codec marker
     * and rejects a root that does not match the recomputed one.
     */
    public record MarkerIdentity(
            String dimension, int chunkX, int chunkZ, String worldIdentityRootSha256,
            String citiesIndexRootSha256, String roadPlanRootSha256,
            String chunkSliceRootSha256, String rootSha256) {
        public MarkerIdentity {
            final var marker = new DeferredCurrentChunkMarkerCodec.Marker(
                    dimension, chunkX, chunkZ, worldIdentityRootSha256,
                    citiesIndexRootSha256, roadPlanRootSha256,
                    chunkSliceRootSha256);
            if (!marker.rootSha256().equals(rootSha256))
                throw new IllegalArgumentException("MARKER_IDENTITY_ROOT_MISMATCH");
        }

        /**
         * Rebuilds the codec marker. It is used by AppliedRecheckEvidence to recompute the
         * persisted state root.
         */
        private DeferredCurrentChunkMarkerCodec.Marker toMarker() {
            return new DeferredCurrentChunkMarkerCodec.Marker(
                    dimension, chunkX, chunkZ, worldIdentityRootSha256,
                    citiesIndexRootSha256, roadPlanRootSha256, chunkSliceRootSha256);
        }
    }

    /**
     * Self-checking evidence of an applied recheck. It requires 1 to 4096 attempted writes, no
     * more attempts than planned targets (at most 4096), non-empty attempted and planned roots,
     * and roots that match recomputation.
     */
    public record AppliedRecheckEvidence(
            MarkerIdentity marker, int writesAttempted, String attemptedWriteRootSha256,
            int plannedTargetCount, String plannedTargetAddressRootSha256,
            String persistedStateRootSha256, String rootSha256) {
        public AppliedRecheckEvidence {
            Objects.requireNonNull(marker, "marker");
            if (writesAttempted < 1
                    || writesAttempted > 4096
                    || plannedTargetCount < writesAttempted
                    || plannedTargetCount > 4096
                    || !CanonicalSha256.isSha256(attemptedWriteRootSha256)
                    || CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT.equals(
                            attemptedWriteRootSha256)
                    || !CanonicalSha256.isSha256(plannedTargetAddressRootSha256)
                    || CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT.equals(
                            plannedTargetAddressRootSha256)
                    || !CanonicalSha256.isSha256(persistedStateRootSha256)
                    || !CanonicalSha256.isSha256(rootSha256))
                throw new IllegalArgumentException("INVALID_APPLIED_RECHECK_AUDIT_EVIDENCE");
            // Recomputes the APPLIED_RECHECK state root from the marker, attempt count and
            // attempted root. It must equal the persisted root, and the evidence root is then
            // recomputed over all fields.
            final var codecMarker = marker.toMarker();
            final var computedState = new DeferredCurrentChunkStateCodec.State(
                    DeferredCurrentChunkStateCodec.Phase.APPLIED_RECHECK, codecMarker,
                    writesAttempted, attemptedWriteRootSha256).rootSha256();
            final var computed = evidenceRoot(
                    marker.rootSha256(), computedState, writesAttempted,
                    attemptedWriteRootSha256, plannedTargetCount,
                    plannedTargetAddressRootSha256);
            if (!computedState.equals(persistedStateRootSha256)
                    || !computed.equals(rootSha256))
                throw new IllegalArgumentException("APPLIED_RECHECK_AUDIT_ROOT_MISMATCH");
        }

        public boolean completionPublished() { return false; }
        public boolean authorizesWorldWrites() { return false; }
        public boolean provesProcessRestart() { return false; }
    }

    /**
     * Result of the applied-recheck audit. Exact outcomes require evidence, while rejections may
     * or may not carry it, depending on whether evidence was detached before the failing check.
     */
    public record AuditResult(
            Outcome outcome, Optional<AppliedRecheckEvidence> evidence) {
        public AuditResult {
            Objects.requireNonNull(outcome, "outcome");
            evidence = Objects.requireNonNull(evidence, "evidence");
            if (outcome == Outcome.EXACT_CURRENT_NATIVE_TARGETS && evidence.isEmpty())
                throw new IllegalArgumentException("EXACT_AUDIT_REQUIRES_EVIDENCE");
        }

        public boolean exactCurrentNativeTargets() {
            return outcome == Outcome.EXACT_CURRENT_NATIVE_TARGETS;
        }

        public boolean completionPublished() { return false; }
        public boolean authorizesWorldWrites() { return false; }
        public boolean provesProcessRestart() { return false; }
    }

    /**
     * Entry point for the applied-recheck audit. It binds and live-checks the chunk, checks the
     * manifest seed, dimension and world identity, decodes the slice with a 4096-write limit and
     * calls auditExact with a freshly built marker.
     */
    public static AuditResult auditCurrentChunk(
            final ServerLevel level, final LevelChunk chunk) {
        if (level == null || chunk == null) return rejected(Outcome.INVALID_INPUT);
        final RoadRuntimePlanBinding.Binding binding;
        try {
            binding = RoadRuntimePlanBinding.INSTANCE.forChunk(
                    level, new ChunkKey(chunk.getPos().x, chunk.getPos().z))
                    .orElse(null);
        } catch (final RuntimeException exception) {
            return rejected(Outcome.NO_CURRENT_PLAN_BINDING);
        }
        if (binding == null) return rejected(Outcome.NO_CURRENT_PLAN_BINDING);
        if (!liveCurrent(binding, level, chunk))
            return rejected(Outcome.REJECTED_CURRENT_CHUNK);
        try {
            final var bundle = binding.bundle();
            final var dimension = level.dimension().location().toString();
            final var key = new ChunkKey(chunk.getPos().x, chunk.getPos().z);
            // Checked before reading the archive: a manifest for another seed, dimension or world
            // identity cannot describe this chunk.
            if (bundle.manifest().worldSeed() != level.getSeed()
                    || !dimension.equals(bundle.manifest().dimension())
                    || !bundle.manifest().worldIdentityRootSha256().equals(
                            binding.index().generation().world()
                                    .worldIdentityRootSha256()))
                return rejected(Outcome.REJECTED_ARCHIVE_SLICE);
            final var bytes = bundle.chunkArchive().readExact(key);
            // Unlike the journal audit, an absent slice here is its own NO_ROAD_SLICE outcome, so
            // chunks without roads can be told apart from bad archives.
            if (bytes == null) return rejected(Outcome.NO_ROAD_SLICE);
            final var work = PreparedChunkWorkCodec.decode(
                    bytes, bundle.chunkArchive().planRootSha256(), dimension, key,
                    4096);
            return auditExact(binding, level, chunk, work,
                    new DeferredCurrentChunkMarkerCodec.Marker(
                            dimension, key.x(), key.z(),
                            bundle.manifest().worldIdentityRootSha256(),
                            binding.index().canonicalRootSha256(),
                            bundle.chunkArchive().planRootSha256(),
                            work.slice().rootSha256()));
        } catch (final IOException | RuntimeException exception) {
            return rejected(Outcome.REJECTED_ARCHIVE_SLICE);
        }
    }

    /**
     * Core applied-recheck audit. Steps run from cheap identity checks through reading the
     * attachment and detaching evidence to the city side, target resolution, live readback and a
     * final reread that must equal the first read.
     */
    static AuditResult auditExact(
            final RoadRuntimePlanBinding.Binding binding, final ServerLevel level,
            final LevelChunk chunk, final PreparedChunkWorkPackage work,
            final DeferredCurrentChunkMarkerCodec.Marker marker) {
        if (binding == null || level == null || chunk == null || work == null
                || marker == null) return rejected(Outcome.INVALID_INPUT);
        if (!liveCurrent(binding, level, chunk))
            return rejected(Outcome.REJECTED_CURRENT_CHUNK);
        if (!exactSlice(binding, level, chunk, work, marker))
            return rejected(Outcome.REJECTED_ARCHIVE_SLICE);
        // Only the applied-recheck attachment is accepted here. A pending marker alone gives
        // MISSING_EXACT_APPLIED_RECHECK.
        final var evidence = DeferredCurrentChunkPendingAttachment
                .readAppliedRecheckExact(
                        chunk, level, binding.bundle().archivePreflight(),
                        work.slice(), marker).orElse(null);
        if (evidence == null)
            return rejected(Outcome.MISSING_EXACT_APPLIED_RECHECK);
        // Turns the attachment into self-checking evidence tied to the slice's planned writes. If
        // that fails, the recorded writes cannot be attributed to this plan.
        final var detached = detachEvidence(marker, evidence, work.slice().writes()).orElse(null);
        if (detached == null)
            return rejected(Outcome.REJECTED_WRITER_ATTRIBUTION);
        // From here on, rejections carry the detached evidence so callers can see what the
        // attachment claimed.
        if (!citySideCurrent(binding, level, work.slice().chunk()))
            return rejected(Outcome.REJECTED_CITY_SIDE, detached);
        final var targets = resolveTargets(binding, work).orElse(null);
        if (targets == null)
            return rejected(Outcome.REJECTED_TARGET_BINDING, detached);
        // This reader refuses block entities at targets but, unlike the journal readers, does not
        // test fluid state.
        if (CurrentChunkReloadReadback.verify(new CurrentChunkReloadReadback.CellReader<BlockState>() {
            @Override public String dimension() { return work.slice().dimension(); }
            @Override public int chunkX() { return chunk.getPos().x; }
            @Override public int chunkZ() { return chunk.getPos().z; }
            @Override public int minimumY() { return level.getMinBuildHeight(); }
            @Override public int maximumYExclusive() {
                return level.getMaxBuildHeight() - 1;
            }
            @Override public BlockState read(final int x, final int y, final int z) {
                final var position = new BlockPos(x, y, z);
                if (chunk.getBlockEntitiesPos().contains(position)
                        || chunk.getBlockEntityNbt(position) != null)
                    throw new IllegalStateException("NATIVE_BLOCK_ENTITY_AT_ROAD_TARGET");
                return chunk.getBlockState(position);
            }
        }, targets) != CurrentChunkReloadReadback.Outcome.EXACT_NATIVE_TARGETS)
            return rejected(Outcome.NATIVE_TARGET_MISMATCH, detached);
        // Reads the attachment again after readback. Equal evidence and a still-live chunk show
        // that nothing was rewritten while the blocks were compared.
        final var reread = DeferredCurrentChunkPendingAttachment
                .readAppliedRecheckExact(
                        chunk, level, binding.bundle().archivePreflight(),
                        work.slice(), marker).orElse(null);
        if (!liveCurrent(binding, level, chunk) || !evidence.equals(reread))
            return rejected(Outcome.STALE_DURING_READBACK, detached);
        return new AuditResult(Outcome.EXACT_CURRENT_NATIVE_TARGETS, Optional.of(detached));
    }

    /**
     * Converts an applied attachment into AppliedRecheckEvidence. It checks that the marker
     * matches, that 1 to 4096 planned writes lie inside the marker's chunk with unique addresses,
     * and that the attempt count does not exceed the plan. It then recomputes the planned, state
     * and evidence roots.
     */
    static Optional<AppliedRecheckEvidence> detachEvidence(
            final DeferredCurrentChunkMarkerCodec.Marker marker,
            final DeferredCurrentChunkPendingAttachment.AppliedEvidence evidence,
            final List<PreparedBlockWrite> expectedWrites) {
        if (marker == null || evidence == null || expectedWrites == null
                || !marker.equals(evidence.marker())) return Optional.empty();
        final int expectedCount;
        // The list size is read inside a try, so a list that throws gives an empty result.
        try { expectedCount = expectedWrites.size(); }
        catch (final RuntimeException exception) { return Optional.empty(); }
        if (expectedCount < 1
                || expectedCount > 4096
                || evidence.writesAttempted() < 1
                || evidence.writesAttempted() > expectedCount) return Optional.empty();
        final var expectedAttempts = new ArrayList<CurrentChunkWriteTransaction
                .WriteAddress>(expectedCount);
        final var expectedAddresses = new HashSet<Address>(expectedCount);
        try {
            // Chunk membership uses floorDiv so negative coordinates map correctly: x = -1 gives
            // floorDiv(-1, 16) = -1, chunk -1, where plain division would give 0.
            for (var index = 0; index < expectedCount; ++index) {
                final var write = expectedWrites.get(index);
                if (write == null
                        || Math.floorDiv(write.x(), 16) != marker.chunkX()
                        || Math.floorDiv(write.z(), 16) != marker.chunkZ()
                        || !expectedAddresses.add(new Address(
                                write.x(), write.y(), write.z()))) return Optional.empty();
                expectedAttempts.add(new CurrentChunkWriteTransaction.WriteAddress(
                        marker.dimension(), write.x(), write.y(), write.z(),
                        write.phase()));
            }
            // Rechecks the size after iterating, so a list that changed during the copy is
            // rejected.
            if (expectedWrites.size() != expectedCount) return Optional.empty();
            final var attemptedRoot = CurrentChunkWriteTransaction
                    .attemptedWriteRoot(expectedAttempts);
            // The planned target address root is the attempted-write root over every planned
            // write, which is what a full attempt would hash to.
            final var plannedRoot = attemptedRoot;
            final var markerRecord = new MarkerIdentity(
                    marker.dimension(), marker.chunkX(), marker.chunkZ(),
                    marker.worldIdentityRootSha256(), marker.citiesIndexRootSha256(),
                    marker.roadPlanRootSha256(), marker.chunkSliceRootSha256(),
                    marker.rootSha256());
            // The persisted state root is rebuilt from the attachment's own attempt count and
            // root, and the evidence constructor checks it against its own recomputation.
            final var persistedStateRoot = new DeferredCurrentChunkStateCodec.State(
                    DeferredCurrentChunkStateCodec.Phase.APPLIED_RECHECK,
                    marker, evidence.writesAttempted(), evidence.attemptedWriteRootSha256())
                    .rootSha256();
            return Optional.of(new AppliedRecheckEvidence(
                    markerRecord, evidence.writesAttempted(), evidence.attemptedWriteRootSha256(),
                    expectedCount, plannedRoot, persistedStateRoot,
                    evidenceRoot(markerRecord.rootSha256(), persistedStateRoot,
                            evidence.writesAttempted(), evidence.attemptedWriteRootSha256(),
                            expectedCount, plannedRoot)));
        } catch (final RuntimeException exception) {
            // Any runtime failure, including a constructor rejecting the evidence, yields an empty
            // result.
            return Optional.empty();
        }
    }

    /**
     * Validated image of a chunk's planned targets and bridge clearance cells as
     * observed when the chunk was loaded.
     */
    public record LoadBeforeImage(
            MarkerIdentity marker, String roadManifestRootSha256,
            String materialPaletteRootSha256, String archivePreflightRootSha256, boolean newChunk,
            int plannedTargetCount, String plannedTargetAddressRootSha256,
            int initialExactTargetCount, int expectedProductiveWriteCount,
            String expectedProductiveWriteRootSha256, List<ClearanceBeforeCell> bridgeClearanceCells,
            String expectedCombinedWriteRootSha256,
            String observedBridgeClearanceRootSha256,
            String observedCellsRootSha256, String rootSha256) {
        /**
         * Enforces the count relations: productive writes equal planned targets minus initially
         * exact ones, so 10 planned with 3 already exact gives 7. Productive writes plus clearance
         * cells must stay at or below 4096. Each write root is empty exactly when its count is
         * zero.
         */
        public LoadBeforeImage {
            Objects.requireNonNull(marker, "marker");
            bridgeClearanceCells = List.copyOf(Objects.requireNonNull(
                    bridgeClearanceCells, "bridgeClearanceCells"));
            if (!CanonicalSha256.isSha256(roadManifestRootSha256)
                    || !CanonicalSha256.isSha256(materialPaletteRootSha256)
                    || !CanonicalSha256.isSha256(archivePreflightRootSha256)
                    || plannedTargetCount < 1
                    || plannedTargetCount > 4096
                    || initialExactTargetCount < 0 || expectedProductiveWriteCount < 0
                    || initialExactTargetCount > plannedTargetCount
                    || expectedProductiveWriteCount
                            != plannedTargetCount - initialExactTargetCount
                    || expectedProductiveWriteCount + bridgeClearanceCells.size()
                            > 4096
                    || !CanonicalSha256.isSha256(plannedTargetAddressRootSha256)
                    || CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT
                            .equals(plannedTargetAddressRootSha256)
                    || !CanonicalSha256.isSha256(expectedProductiveWriteRootSha256)
                    || (expectedProductiveWriteCount == 0)
                            != CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT
                                    .equals(expectedProductiveWriteRootSha256)
                    || !CanonicalSha256.isSha256(expectedCombinedWriteRootSha256)
                    || (expectedProductiveWriteCount + bridgeClearanceCells.size() == 0)
                            != CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT
                                    .equals(expectedCombinedWriteRootSha256)
                    || !CanonicalSha256.isSha256(
                            observedBridgeClearanceRootSha256)
                    || !CanonicalSha256.isSha256(observedCellsRootSha256)
                    || !CanonicalSha256.isSha256(rootSha256)) {
                throw new IllegalArgumentException("INVALID_LOAD_BEFORE_IMAGE");
            }
            // Recomputes the image root from every scalar field plus the clearance count, so
            // changing any field after capture is detected.
            final var expectedImageRoot = beforeImageRoot(
                    marker.rootSha256(), roadManifestRootSha256,
                    materialPaletteRootSha256, archivePreflightRootSha256, newChunk, plannedTargetCount,
                    plannedTargetAddressRootSha256, initialExactTargetCount,
                    expectedProductiveWriteCount, expectedProductiveWriteRootSha256,
                    bridgeClearanceCells.size(), expectedCombinedWriteRootSha256,
                    observedBridgeClearanceRootSha256, observedCellsRootSha256);
            if (!expectedImageRoot.equals(rootSha256))
                throw new IllegalArgumentException("LOAD_BEFORE_IMAGE_ROOT_MISMATCH");
            // Clearance cells must lie in the marker's chunk, be strictly ascending by x, then y,
            // then z (which also rules out duplicates), and rehash to the observed clearance root.
            final var encoded = new CanonicalSha256(
                    BEFORE_CLEARANCE_CELLS_DOMAIN).put(bridgeClearanceCells.size());
            ClearanceBeforeCell last = null;
            for (final var cell : bridgeClearanceCells) {
                if (cell == null
                        || Math.floorDiv(cell.x(), 16) != marker.chunkX()
                        || Math.floorDiv(cell.z(), 16) != marker.chunkZ()
                        || (last != null && compareClearanceCells(last, cell) >= 0))
                    throw new IllegalArgumentException("INVALID_LOAD_BEFORE_CLEARANCE_CELL");
                last = cell;
                encoded.put(cell.x()).put(cell.y()).put(cell.z())
                        .put(cell.initialStateRootSha256());
            }
            if (!encoded.finish().equals(observedBridgeClearanceRootSha256))
                throw new IllegalArgumentException("LOAD_BEFORE_CLEARANCE_ROOT_MISMATCH");
        }

        /**
         * Constant false flags that state what a before-image does not prove.
         */
        public boolean fullChunkProved() { return false; }
        public boolean worldgenCompletionProved() { return false; }
        public boolean listenerPriorityProved() { return false; }
        public boolean completionPublished() { return false; }
        public boolean authorizesWorldWrites() { return false; }
    }

    /**
     * Result of a before-image capture. The constructor requires an image exactly when the outcome
     * is CAPTURED.
     */
    public record BeforeImageCapture(
            BeforeImageOutcome outcome, Optional<LoadBeforeImage> beforeImage) {
        public BeforeImageCapture {
            Objects.requireNonNull(outcome, "outcome");
            beforeImage = Objects.requireNonNull(beforeImage, "beforeImage");
            if ((outcome == BeforeImageOutcome.CAPTURED) != beforeImage.isPresent()) {
                throw new IllegalArgumentException("INVALID_BEFORE_IMAGE_CAPTURE_RESULT");
            }
        }

        public boolean captured() {
            return outcome == BeforeImageOutcome.CAPTURED;
        }

        public boolean fullChunkProved() { return false; }
        public boolean worldgenCompletionProved() { return false; }
        public boolean completionPublished() { return false; }
        public boolean authorizesWorldWrites() { return false; }
    }

    /**
     * Captures, at chunk load, the state of each planned target and each clearable bridge cell
     * before any road write. It runs only on the server thread and only for the level that owns
     * the chunk.
     */
    public static BeforeImageCapture captureLoadBeforeImage(final ChunkEvent.Load event) {
        if (event == null) return beforeRejected(BeforeImageOutcome.INVALID_EVENT);
        ServerLevel level;
        LevelChunk chunk;
        boolean newChunk;
        try {
            // The event must come from a ServerLevel, and Port211.levelChunk must give a chunk
            // belonging to that same level. Anything else is rejected as the wrong event chunk.
            if (!(event.getLevel() instanceof ServerLevel eventLevel)
                    || Port211.levelChunk(event.getChunk()) == null || Port211.levelChunk(event.getChunk()).getLevel() != eventLevel) {
                return beforeRejected(BeforeImageOutcome.REJECTED_EVENT_CHUNK);
            }
            level = eventLevel;
            chunk = Port211.levelChunk(event.getChunk());
            newChunk = event.isNewChunk();
            // Capture reads chunk state directly, so it is refused off the server thread.
            if (level.getServer() == null || !level.getServer().isSameThread()) {
                return beforeRejected(BeforeImageOutcome.REJECTED_SERVER_THREAD);
            }
        } catch (final RuntimeException exception) {
            return beforeRejected(BeforeImageOutcome.INVALID_EVENT);
        }

        final RoadRuntimePlanBinding.Binding binding;
        try {
            binding = RoadRuntimePlanBinding.INSTANCE.forChunk(
                    level, new ChunkKey(chunk.getPos().x, chunk.getPos().z))
                    .orElse(null);
        } catch (final RuntimeException exception) {
            return beforeRejected(BeforeImageOutcome.NO_CURRENT_PLAN_BINDING);
        }
        if (binding == null) {
            return beforeRejected(BeforeImageOutcome.NO_CURRENT_PLAN_BINDING);
        }
        try {
            final var bundle = binding.bundle();
            final var dimension = level.dimension().location().toString();
            final var key = new ChunkKey(chunk.getPos().x, chunk.getPos().z);
            // Same manifest identity checks as auditCurrentChunk, plus a currency check on the
            // binding, since load events can arrive while a plan is being replaced.
            if (!binding.requireCurrent(level)
                    || bundle.manifest().worldSeed() != level.getSeed()
                    || !dimension.equals(bundle.manifest().dimension())
                    || !bundle.manifest().worldIdentityRootSha256().equals(
                            binding.index().generation().world()
                                    .worldIdentityRootSha256()))
                return beforeRejected(BeforeImageOutcome.REJECTED_ARCHIVE_SLICE);
            final var bytes = bundle.chunkArchive().readExact(key);
            if (bytes == null) return beforeRejected(BeforeImageOutcome.NO_ROAD_SLICE);
            final var work = PreparedChunkWorkCodec.decode(
                    bytes, bundle.chunkArchive().planRootSha256(), dimension,
                    key, 4096);
            final var marker = new DeferredCurrentChunkMarkerCodec.Marker(
                    dimension, key.x(), key.z(),
                    bundle.manifest().worldIdentityRootSha256(),
                    binding.index().canonicalRootSha256(),
                    bundle.chunkArchive().planRootSha256(),
                    work.slice().rootSha256());
            // The slice and marker must match the bundle before any target state is trusted.
            if (!exactSlice(binding, level, chunk, work, marker))
                return beforeRejected(BeforeImageOutcome.REJECTED_ARCHIVE_SLICE);

            final var resolved = resolveTargetSet(binding, work).orElse(null);
            if (resolved == null) {
                return beforeRejected(BeforeImageOutcome.REJECTED_TARGET_BINDING);
            }
            final var records = new ArrayList<BeforeImageCell>(resolved.targets().size());
            for (final var target : resolved.targets()) {
                final var write = target.write();
                // Targets must lie within the build height range this code allows. Any other
                // height rejects the capture.
                if (write.y() < level.getMinBuildHeight()
                        || write.y() >= level.getMaxBuildHeight() - 1) {
                    return beforeRejected(BeforeImageOutcome.REJECTED_TARGET_BINDING);
                }
                final var position = new BlockPos(write.x(), write.y(), write.z());
                // A block entity at a target rejects the capture, because the state alone would
                // not describe the cell.
                if (chunk.getBlockEntitiesPos().contains(position)
                        || chunk.getBlockEntityNbt(position) != null) {
                    return beforeRejected(BeforeImageOutcome.REJECTED_INITIAL_BLOCK_ENTITY);
                }
                // A cell is initially exact when its runtime state identity already equals the
                // target's. Such cells need no productive write.
                final var initial = runtimeStateIdentity(chunk.getBlockState(position));
                records.add(new BeforeImageCell(
                        write, target.materialRootSha256(), initial.rootSha256(),
                        target.targetStateRootSha256(),
                        initial.rootSha256().equals(target.targetStateRootSha256())));
            }
            // Clearance cells are captured against the same resolved target set, so a clearance
            // address that overlaps a target can be rejected.
            final var clearance = captureBridgeClearanceBeforeCells(
                    binding, work, chunk, resolved).orElse(null);
            if (clearance == null) {
                return beforeRejected(BeforeImageOutcome.REJECTED_TARGET_BINDING);
            }
            final var before = detachBeforeImage(
                    marker, bundle.manifest().rootSha256(),
                    bundle.materialPalette().rootSha256(),
                    bundle.archivePreflight().rootSha256(),
                    newChunk, records, clearance).orElse(null);
            if (before == null) return beforeRejected(BeforeImageOutcome.UNREADABLE_EVENT_CHUNK);
            // After capture, the binding, event level, event chunk, chunk owner and server thread
            // are all rechecked. Any change means the image may not describe one consistent chunk.
            if (!binding.requireCurrent(level) || event.getLevel() != level
                    || Port211.levelChunk(event.getChunk()) != chunk || chunk.getLevel() != level
                    || level.getServer() == null || !level.getServer().isSameThread()) {
                return beforeRejected(BeforeImageOutcome.STALE_DURING_CAPTURE);
            }
            return new BeforeImageCapture(BeforeImageOutcome.CAPTURED, Optional.of(before));
        } catch (final IOException exception) {
            return beforeRejected(BeforeImageOutcome.REJECTED_ARCHIVE_SLICE);
        } catch (final RuntimeException exception) {
            return beforeRejected(BeforeImageOutcome.UNREADABLE_EVENT_CHUNK);
        }
    }

    /**
     * Records the current state of demand cells marked purely as bridge clearance that hold
     * clearable material. Overlap with producer targets, duplicates, block entities, fluids or the
     * 4096 combined cap give an empty result.
     */
    private static Optional<List<ClearanceBeforeCell>>
            captureBridgeClearanceBeforeCells(
                    final RoadRuntimePlanBinding.Binding binding,
                    final PreparedChunkWorkPackage work, final LevelChunk chunk,
                    final ResolvedTargetSet producersOnly) {
        final var demand = BoundNativeDemandSliceResolver.resolve(
                binding, work, work.slice().dimension(), work.slice().chunk());
        final var slice = demand.slice().orElse(null);
        if (demand.failure() != BoundNativeDemandSliceResolver.Failure.NONE
                || slice == null || !slice.issuedFor(binding, work)) {
            return Optional.empty();
        }
        // Producer addresses come from the resolved targets. A duplicate there means the target
        // set is inconsistent, so nothing is captured.
        final var producers = new HashSet<Address>();
        for (final var producer : producersOnly.targets()) {
            final var write = producer.write();
            if (!producers.add(new Address(write.x(), write.y(), write.z()))) {
                return Optional.empty();
            }
        }
        final var cells = new ArrayList<ClearanceBeforeCell>();
        final var seen = new HashSet<Address>();
        for (final var point : slice.cells()) {
            if (!point.purposes().equals(
                    List.of(PhysicalEvidencePurpose.BRIDGE_CLEARANCE))) {
                continue;
            }
            final var position = new BlockPos(point.x(), point.y(), point.z());
            final var state = chunk.getBlockState(position);
            final var blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            final var dynamicBlockId = blockId == null ? "" : blockId.toString();
            final var blockClass = state.getBlock().getClass().getName();
            // Tree leaves and branches count as clearable only when the block id has the specific
            // namespace and suffix checked here and the block class sits in the matching package.
            // Both the id and the class must agree.
            final var dynamicTree = (dynamicBlockId.startsWith("dynamictrees:")
                            && dynamicBlockId.endsWith("_leaves")
                            && blockClass.startsWith("com.dtteam.dynamictrees.block.leaves."))
                    || (dynamicBlockId.startsWith("dynamictrees:")
                            && dynamicBlockId.endsWith("_branch")
                            && blockClass.startsWith("com.dtteam.dynamictrees.block.branch."));
            // Pointed dripstone is clearable only when it holds no fluid.
            final var pointedDripstone = state.getBlock()
                    == Blocks.POINTED_DRIPSTONE && state.getFluidState().isEmpty();
            // Cells that are not tree parts, dry dripstone or dry natural full blocks are skipped
            // without failing. They are simply left out of the image.
            if (!dynamicTree && !pointedDripstone
                    && !NativeBridgeClearanceExcavation.dryNaturalFullBlock(state)) {
                continue;
            }
            final var address = new Address(point.x(), point.y(), point.z());
            // The cap is checked before adding. For example, with 4000 producers and 96 cells
            // already captured, the next cell reaches 4096 and empties the whole result.
            if (producers.contains(address) || !seen.add(address)
                    || state.hasBlockEntity() || !state.getFluidState().isEmpty()
                    || chunk.getBlockEntitiesPos().contains(position)
                    || chunk.getBlockEntityNbt(position) != null
                    || producers.size() + cells.size()
                            >= 4096) {
                return Optional.empty();
            }
            cells.add(new ClearanceBeforeCell(
                    point.x(), point.y(), point.z(),
                    runtimeStateIdentity(state).rootSha256()));
        }
        return Optional.of(List.copyOf(cells));
    }

    /**
     * Overload without clearance cells. The image then has a zero clearance count, and its
     * combined root equals the productive root.
     */
    static Optional<LoadBeforeImage> detachBeforeImage(
            final DeferredCurrentChunkMarkerCodec.Marker marker, final String manifestRoot,
            final String paletteRoot, final String preflightRoot, final boolean newChunk,
            final List<BeforeImageCell> capturedCells) {
        return detachBeforeImage(marker, manifestRoot, paletteRoot, preflightRoot,
                newChunk, capturedCells, List.of());
    }

    /**
     * Builds a LoadBeforeImage from the captured cells. It copies and sorts them, checks chunk
     * membership and unique addresses across targets and clearance cells, counts initially exact
     * cells, and derives the attempted, productive and combined write roots plus the cell and
     * clearance hashes.
     */
    static Optional<LoadBeforeImage> detachBeforeImage(
            final DeferredCurrentChunkMarkerCodec.Marker marker, final String manifestRoot,
            final String paletteRoot, final String preflightRoot, final boolean newChunk,
            final List<BeforeImageCell> capturedCells,
            final List<ClearanceBeforeCell> bridgeClearanceCells) {
        if (marker == null || capturedCells == null || bridgeClearanceCells == null
                || !CanonicalSha256.isSha256(manifestRoot)
                || !CanonicalSha256.isSha256(paletteRoot)
                || !CanonicalSha256.isSha256(preflightRoot)) {
            return Optional.empty();
        }
        final int count;
        try { count = capturedCells.size(); } catch (final RuntimeException exception) {
            return Optional.empty();
        }
        // Targets and clearance share one 4096 budget. With 4000 target cells, at most 96
        // clearance cells are allowed.
        if (count < 1 || count > 4096
                || bridgeClearanceCells.size()
                > 4096 - count) {
            return Optional.empty();
        }
        final var copied = new ArrayList<BeforeImageCell>(count);
        try {
            // Copies defensively and rechecks the size afterwards, so a list that changes or holds
            // nulls is rejected.
            for (var index = 0; index < count; ++index) {
                final var cell = capturedCells.get(index);
                if (cell == null || copied.size() >= count) return Optional.empty();
                copied.add(cell);
            }
            if (copied.size() != count || capturedCells.size() != count) {
                return Optional.empty();
            }
            // Sorting by write makes every root independent of the order in which the targets were
            // captured.
            copied.sort((left, right) ->
                    left.write().compareTo(right.write()));

            final var addresses = new HashSet<Address>(count);
            final var attempts = new ArrayList<CurrentChunkWriteTransaction.WriteAddress>(count);
            final var productiveAttempts =
                    new ArrayList<CurrentChunkWriteTransaction.WriteAddress>(count);
            final var cellEncoding = new CanonicalSha256(BEFORE_CELLS_DOMAIN).put(count);
            var initialExactCount = 0;
            for (final var cell : copied) {
                final var write = cell.write();
                // Each cell's initialExact flag must agree with comparing its initial and target
                // roots. A cell claiming exact while its roots differ is rejected.
                if (Math.floorDiv(write.x(), 16) != marker.chunkX()
                        || Math.floorDiv(write.z(), 16) != marker.chunkZ()
                        || !addresses.add(new Address(write.x(), write.y(), write.z()))
                        || cell.initialExact() != cell.initialStateRootSha256()
                                .equals(cell.targetStateRootSha256())) return Optional.empty();
                final var attempt = new CurrentChunkWriteTransaction.WriteAddress(
                        marker.dimension(), write.x(), write.y(), write.z(),
                        write.phase());
                attempts.add(attempt);
                // Only cells that are not already exact become productive attempts, while every
                // cell is included in the full attempted root.
                if (cell.initialExact()) {
                    ++initialExactCount;
                } else {
                    productiveAttempts.add(attempt);
                }
                // The cell hash covers address, phase, material slot role and variant, material
                // root, both state roots and the exact flag. A change in any of them changes
                // observedCellsRoot.
                cellEncoding.put(write.x()).put(write.y()).put(write.z())
                        .put(write.phase().name())
                        .put(write.materialSlot().role().name())
                        .put(write.materialSlot().variant().name())
                        .put(cell.materialRootSha256())
                        .put(cell.initialStateRootSha256())
                        .put(cell.targetStateRootSha256()).put(cell.initialExact());
            }
            // Clearance cells are sorted with the same x, y, z order the LoadBeforeImage
            // constructor checks. They go through the same address set, so a clearance cell on a
            // target address is rejected.
            final var sortedClearance =
                    new ArrayList<ClearanceBeforeCell>(bridgeClearanceCells);
            sortedClearance.sort(RoadReadOnlyNativeChunkAudit::compareClearanceCells);
            final var clearanceEncoding = new CanonicalSha256(
                    BEFORE_CLEARANCE_CELLS_DOMAIN).put(sortedClearance.size());
            final var allProductiveAttempts =
                    new ArrayList<CurrentChunkWriteTransaction.WriteAddress>(productiveAttempts);
            for (final var cell : sortedClearance) {
                if (cell == null || Math.floorDiv(cell.x(), 16) != marker.chunkX()
                        || Math.floorDiv(cell.z(), 16) != marker.chunkZ()
                        || !addresses.add(new Address(cell.x(), cell.y(), cell.z()))) {
                    return Optional.empty();
                }
                // Clearance cells enter the combined root as EXCAVATE attempts after the
                // productive target attempts.
                allProductiveAttempts.add(new CurrentChunkWriteTransaction.WriteAddress(
                        marker.dimension(), cell.x(), cell.y(), cell.z(), WritePhase.EXCAVATE));
                clearanceEncoding.put(cell.x()).put(cell.y()).put(cell.z())
                        .put(cell.initialStateRootSha256());
            }

            // Three roots: all planned targets, only productive targets, and productive targets
            // plus clearance cells.
            final var attemptedRoot = CurrentChunkWriteTransaction.attemptedWriteRoot(attempts);
            final var productiveRoot = CurrentChunkWriteTransaction.attemptedWriteRoot(productiveAttempts);
            final var expectedCombinedRoot =
                    CurrentChunkWriteTransaction.attemptedWriteRoot(allProductiveAttempts);
            final var observedClearanceRoot = clearanceEncoding.finish();
            final var observedCellsRoot = cellEncoding.finish();
            final var markerIdentity = new MarkerIdentity(
                    marker.dimension(), marker.chunkX(), marker.chunkZ(),
                    marker.worldIdentityRootSha256(), marker.citiesIndexRootSha256(),
                    marker.roadPlanRootSha256(), marker.chunkSliceRootSha256(),
                    marker.rootSha256());
            final var expectedProductiveCount = productiveAttempts.size();
            // The constructor re-verifies every relation and root computed here. A mismatch throws
            // and becomes an empty result in the catch.
            final var image = new LoadBeforeImage(
                    markerIdentity, manifestRoot, paletteRoot, preflightRoot, newChunk, count, attemptedRoot,
                    initialExactCount, expectedProductiveCount, productiveRoot,
                    sortedClearance, expectedCombinedRoot, observedClearanceRoot,
                    observedCellsRoot,
                    beforeImageRoot(markerIdentity.rootSha256(), manifestRoot, paletteRoot,
                            preflightRoot, newChunk, count, attemptedRoot, initialExactCount,
                            expectedProductiveCount, productiveRoot, sortedClearance.size(),
                            expectedCombinedRoot, observedClearanceRoot, observedCellsRoot));
            return Optional.of(image);
        } catch (final RuntimeException exception) {
            return Optional.empty();
        }
    }

    /**
     * Orders clearance cells by x, then y, then z. Both sorting and the constructor's ascending
     * check use it.
     */
    private static int compareClearanceCells(
            final ClearanceBeforeCell left, final ClearanceBeforeCell right) {
        final var x = Integer.compare(left.x(), right.x());
        if (x != 0) return x;
        final var y = Integer.compare(left.y(), right.y());
        return y != 0 ? y : Integer.compare(left.z(), right.z());
    }

    /**
     * Converts the resolved target set into readback targets carrying the slice dimension,
     * coordinates and concrete BlockState, in slice write order.
     */
    private static Optional<List<CurrentChunkReloadReadback.Target<BlockState>>> resolveTargets(
            final RoadRuntimePlanBinding.Binding binding, final PreparedChunkWorkPackage work) {
        final var targets = resolveTargetSet(binding, work).orElse(null);
        if (targets == null) {
            return Optional.empty();
        }
        final var readbacks = new ArrayList<CurrentChunkReloadReadback.Target<BlockState>>(
                targets.targets().size());
        for (final var target : targets.targets()) {
            final var write = target.write();
            readbacks.add(new CurrentChunkReloadReadback.Target<>(
                    work.slice().dimension(), write.x(), write.y(), write.z(), target.state()));
        }
        return Optional.of(List.copyOf(readbacks));
    }

    /**
     * Resolves each slice write to an exact BlockState. Writes must be 1 to 4096, inside the
     * slice's chunk and at unique addresses. Each palette material must be registry, property and
     * shape verified, and the runtime state's canonical text must equal the material's canonical
     * state.
     */
    private static Optional<ResolvedTargetSet> resolveTargetSet(
            final RoadRuntimePlanBinding.Binding binding, final PreparedChunkWorkPackage work) {
        if (binding == null || work == null) return Optional.empty();
        final int count = work.slice().writes().size();
        if (count < 1 || count > 4096) {
            return Optional.empty();
        }
        final var targets = new ArrayList<ResolvedTarget>(count);
        final var addresses = new HashSet<Address>(count);
        try {
            for (final var write : work.slice().writes()) {
                if (write == null
                        || Math.floorDiv(write.x(), 16) != work.slice().chunk().x()
                        || Math.floorDiv(write.z(), 16) != work.slice().chunk().z()
                        || !addresses.add(new Address(write.x(), write.y(), write.z()))) {
                    return Optional.empty();
                }
                // Missing or only partly verified palette entries reject the whole set, not just
                // one write.
                final var replacement = binding.bundle()
                        .materialPalette().material(write.materialSlot())
                        .orElse(null);
                if (replacement == null || !replacement.registryVerified()
                        || !replacement.propertiesVerified() || !replacement.shapeVerified()) {
                    return Optional.empty();
                }
                // The state is looked up from the block id and properties and must pass the
                // resolver's replacement check.
                final var state =
                        NativeEvidenceExactRuntimeStateResolver.lookupExact(
                                replacement.blockId(), replacement.properties()).orElse(null);
                if (state == null || !NativeEvidenceExactRuntimeStateResolver.safeReplacement(
                                replacement, state)) {
                    return Optional.empty();
                }
                final var runtimeState = runtimeStateIdentity(state.state());
                // Confirms the resolved runtime state prints to the same canonical text as the
                // palette entry, so the block actually placed is the one the plan named.
                if (!replacement.canonicalState().equals(runtimeState.canonicalState())) {
                    return Optional.empty();
                }
                targets.add(new ResolvedTarget(
                        write, state.state(), replacement.rootSha256(),
                        runtimeState.rootSha256()));
            }
            if (targets.size() != count) return Optional.empty();
            return Optional.of(new ResolvedTargetSet(targets));
        } catch (final RuntimeException exception) {
            return Optional.empty();
        }
    }

    /**
     * Encodes the exact block identity plus every explicit block-state property.
     * Invalid content fails closed.
     */
    private static RuntimeStateIdentity runtimeStateIdentity(final BlockState state) {
        // Besides the Javadoc rules: the block must round-trip through the block registry, and
        // there can be at most 32 properties.
        Objects.requireNonNull(state, "state");
        final var blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // The registry key must map back to the same block instance, so a block unknown to the
        // registry cannot get an identity.
        if (blockId == null || BuiltInRegistries.BLOCK.get(blockId) != state.getBlock()) {
            throw new IllegalArgumentException("UNREGISTERED_RUNTIME_BLOCK_STATE");
        }
        final int propertyCount = state.getProperties().size();
        if (propertyCount < 0 || propertyCount > 32) {
            throw new IllegalArgumentException("RUNTIME_STATE_PROPERTY_LIMIT");
        }
        // Properties are sorted by name so the identity does not depend on
        // iteration order.
        final var properties = new TreeMap<String, String>();
        // Throws if Port211.values yields more entries than the state reports properties, since
        // that would make the identity unstable.
        for (final var option : Port211.values(state)) {
            if (properties.size() >= propertyCount || properties.size() >= 32) {
                throw new IllegalArgumentException("UNSTABLE_RUNTIME_BLOCK_STATE");
            }
            if (option == null || option.property() == null) {
                throw new IllegalArgumentException("NULL_RUNTIME_STATE_PROPERTY");
            }
            final var name = option.property().getName();
            final var value = Port211.valueName(option);
            // Names must match [a-z0-9_]+ with at most 64 characters, and values must match
            // [a-z0-9_.-]+ with at most 128. A repeated name is rejected, so each property appears
            // once.
            if (name == null || value == null || name.length() > 64 || value.length() > 128
                    || !name.matches("[a-z0-9_]+") || !value.matches("[a-z0-9_.-]+")
                    || properties.putIfAbsent(name, value) != null) {
                throw new IllegalArgumentException("INVALID_RUNTIME_STATE_PROPERTY");
            }
        }
        if (properties.size() != propertyCount) {
            throw new IllegalArgumentException("INCOMPLETE_RUNTIME_BLOCK_STATE");
        }
        // Builds the canonical text from the id and sorted properties. Properties b=2 and a=1 on
        // id ns:blk give "ns:blk[a=1,b=2]": each pair is followed by a comma, and the last comma
        // is replaced by the closing bracket. A state without properties is just the id.
        final var canonicalState = new StringBuilder(blockId.toString());
        if (!properties.isEmpty()) {
            canonicalState.append('[');
            properties.forEach((name, value) -> canonicalState.append(name)
                    .append('=').append(value).append(','));
            canonicalState.setCharAt(canonicalState.length() - 1, ']');
        }
        if (canonicalState.length() > 2048) {
            throw new IllegalArgumentException("RUNTIME_BLOCK_STATE_TEXT_LIMIT");
        }
        // The hash covers the canonical text, the property count and each name and value pair in
        // sorted order.
        final var encoded = new CanonicalSha256(RUNTIME_STATE_DOMAIN)
                .put(canonicalState.toString()).put(properties.size());
        properties.forEach((name, value) -> encoded.put(name).put(value));
        return new RuntimeStateIdentity(canonicalState.toString(), encoded.finish());
    }

    /**
     * True only when the chunk belongs to this level, the level is the server's level for its
     * dimension, the call is on the server thread, the binding is current, and the chunk map holds
     * this exact chunk as fully loaded.
     */
    private static boolean liveCurrent(
            final RoadRuntimePlanBinding.Binding binding, final ServerLevel level,
            final LevelChunk chunk) {
        if (binding == null || level == null || chunk == null) return false;
        try {
            if (chunk.getLevel() != level || level.getServer() == null
                    || !level.getServer().isSameThread()
                    || level.getServer().getLevel(level.dimension()) != level
                    || !binding.requireCurrent(level)) return false;
            // The visible and updating holders must be the same object, with no load in flight,
            // and both the holder's FULL chunk and getChunkNow must return this instance. This
            // rules out stale or replaced chunk objects.
            final long key = chunk.getPos().toLong();
            final var visible = level.getChunkSource()
                    .chunkMap.getVisibleChunkIfPresent(key);
            final var updating = level.getChunkSource()
                    .chunkMap.getUpdatingChunkIfPresent(key);
            final var fullStatus = chunk.getFullStatus();
            return visible != null && visible == updating
                    && visible.currentlyLoading == null
                    && visible.getChunkIfPresent(ChunkStatus.FULL) == chunk
                    && level.getChunkSource().getChunkNow(
                            chunk.getPos().x, chunk.getPos().z) == chunk
                    && fullStatus != null
                    && fullStatus.isOrAfter(FullChunkStatus.FULL);
        } catch (final RuntimeException exception) {
            return false;
        }
    }

    /**
     * Field-by-field agreement between the level, chunk, manifest, slice and marker. It also
     * requires that the archive preflight matches the manifest, archive, palette and slice, and
     * that the protection mask hashes to the slice's recorded root.
     */
    private static boolean exactSlice(
            final RoadRuntimePlanBinding.Binding binding, final ServerLevel level,
            final LevelChunk chunk, final PreparedChunkWorkPackage work,
            final DeferredCurrentChunkMarkerCodec.Marker marker) {
        try {
            final var bundle = binding.bundle();
            final var slice = work.slice();
            final var dimension = level.dimension().location().toString();
            final var key = new ChunkKey(chunk.getPos().x, chunk.getPos().z);
            return bundle.manifest().worldSeed() == level.getSeed()
                    && dimension.equals(bundle.manifest().dimension())
                    && dimension.equals(slice.dimension()) && key.equals(slice.chunk())
                    && dimension.equals(marker.dimension())
                    && key.x() == marker.chunkX() && key.z() == marker.chunkZ()
                    && bundle.manifest().worldIdentityRootSha256().equals(
                            marker.worldIdentityRootSha256())
                    && binding.index().canonicalRootSha256().equals(
                            marker.citiesIndexRootSha256())
                    && bundle.chunkArchive().planRootSha256().equals(
                            marker.roadPlanRootSha256())
                    && slice.rootSha256().equals(marker.chunkSliceRootSha256())
                    && bundle.archivePreflight().matches(
                            bundle.manifest(), bundle.chunkArchive(), bundle.materialPalette())
                    && bundle.archivePreflight().matchesSlice(slice)
                    && work.protectionMask().rootSha256().equals(
                            slice.protectionMaskRootSha256());
        } catch (final RuntimeException exception) {
            return false;
        }
    }

    /**
     * Every first-external gateway profile in the chunk needs an exact contract and a city side
     * that reads as ready. With no profiles, only the binding's currency is checked.
     */
    private static boolean citySideCurrent(
            final RoadRuntimePlanBinding.Binding binding, final ServerLevel level,
            final ChunkKey chunk) {
        try {
            for (final var profile : binding.firstExternalProfilesIn(chunk)) {
                final var contract = binding.exactContract(profile).orElse(null);
                if (contract == null || !binding.requireCurrent(level)
                        || !CurrentCitySideGatewayReadback.observe(
                                level, binding.ready(), contract, profile).citySideReady())
                    return false;
            }
            return binding.requireCurrent(level);
        } catch (final RuntimeException exception) {
            return false;
        }
    }

    /**
     * Field order here defines the applied-recheck evidence root. AppliedRecheckEvidence and
     * detachEvidence both call this helper, so they agree by construction.
     */
    private static String evidenceRoot(
            final String marker, final String state, final int writes,
            final String attemptedRoot, final int plannedWrites,
            final String plannedRoot) {
        return new CanonicalSha256(EVIDENCE_DOMAIN).put(marker).put(state)
                .put(writes).put(attemptedRoot).put(plannedWrites)
                .put(plannedRoot).finish();
    }

    /**
     * Field order here defines the before-image root. detachBeforeImage and the LoadBeforeImage
     * constructor both call this helper, so changing the order changes every root.
     */
    private static String beforeImageRoot(
            final String markerRoot, final String manifestRoot, final String paletteRoot,
            final String preflightRoot, final boolean newChunk, final int cellCount,
            final String targetAddressRoot, final int initialExactCount,
            final int productiveWriteCount,
            final String productiveWriteRoot, final int clearanceCount,
            final String expectedCombinedRoot, final String clearanceRoot, final String cellRoot) {
        return new CanonicalSha256(BEFORE_IMAGE_DOMAIN).put(markerRoot)
                .put(manifestRoot).put(paletteRoot).put(preflightRoot).put(newChunk)
                .put(cellCount).put(targetAddressRoot)
                .put(initialExactCount).put(productiveWriteCount)
                .put(productiveWriteRoot).put(clearanceCount)
                .put(expectedCombinedRoot).put(clearanceRoot).put(cellRoot).finish();
    }

    private static AuditResult rejected(final Outcome outcome) {
        return new AuditResult(outcome, Optional.empty());
    }

    /**
     * Used for rejections found after evidence was detached, so the caller still receives that
     * evidence.
     */
    private static AuditResult rejected(
            final Outcome outcome, final AppliedRecheckEvidence evidence) {
        return new AuditResult(outcome, Optional.of(evidence));
    }

    private static BeforeImageCapture beforeRejected(
            final BeforeImageOutcome outcome) {
        return new BeforeImageCapture(outcome, Optional.empty());
    }

    /**
     * Captured pre-write state of one bridge-clearance cell. Chunk membership and ordering are
     * checked by LoadBeforeImage, not here.
     */
    public record ClearanceBeforeCell(
            int x, int y, int z, String initialStateRootSha256) {
        public ClearanceBeforeCell {
            if (!CanonicalSha256.isSha256(initialStateRootSha256)) {
                throw new IllegalArgumentException("INVALID_CLEARANCE_BEFORE_CELL");
            }
        }
    }

    /**
     * One planned target as captured at load, with its material, initial state and target state
     * roots. The exact flag is checked for consistency against the roots in detachBeforeImage.
     */
    record BeforeImageCell(
            PreparedBlockWrite write, String materialRootSha256,
            String initialStateRootSha256, String targetStateRootSha256,
            boolean initialExact) {
        BeforeImageCell {
            Objects.requireNonNull(write, "write");
            if (!CanonicalSha256.isSha256(materialRootSha256)
                    || !CanonicalSha256.isSha256(initialStateRootSha256)
                    || !CanonicalSha256.isSha256(targetStateRootSha256)) {
                throw new IllegalArgumentException("INVALID_BEFORE_IMAGE_CELL");
            }
        }
    }

    /**
     * Canonical block-state text of 1 to 2048 characters, and its hash.
     */
    private record RuntimeStateIdentity(String canonicalState, String rootSha256) {
        private RuntimeStateIdentity {
            if (canonicalState == null || canonicalState.isEmpty()
                    || canonicalState.length() > 2048
                    || !CanonicalSha256.isSha256(rootSha256)) {
                throw new IllegalArgumentException("INVALID_RUNTIME_STATE_IDENTITY");
            }
        }
    }

    /**
     * A planned write paired with its resolved BlockState and the material and state roots that
     * before-images and journals compare against.
     */
    private record ResolvedTarget(
            PreparedBlockWrite write, BlockState state,
            String materialRootSha256, String targetStateRootSha256) {
        private ResolvedTarget {
            Objects.requireNonNull(write, "write");
            Objects.requireNonNull(state, "state");
            if (!CanonicalSha256.isSha256(materialRootSha256)
                    || !CanonicalSha256.isSha256(targetStateRootSha256)) {
                throw new IllegalArgumentException("INVALID_RESOLVED_AUDIT_TARGET");
            }
        }
    }

    /**
     * Copied immutably and limited to 1 to 4096 non-null targets. Every audit path depends on this
     * bound.
     */
    private record ResolvedTargetSet(List<ResolvedTarget> targets) {
        private ResolvedTargetSet {
            targets = List.copyOf(Objects.requireNonNull(targets, "targets"));
            if (targets.isEmpty() || targets.size()
                            > 4096
                    || targets.stream().anyMatch(Objects::isNull)) {
                throw new IllegalArgumentException(
                        "INVALID_RESOLVED_AUDIT_TARGET_SET");
            }
        }
    }

    /**
     * Value-equal block coordinates used as set and map keys for uniqueness and claim tracking.
     */
    private record Address(int x, int y, int z) {
    }
}
