/*
 * Decides, on the server thread, whether a Bridge-Bank phase may run for a group of member chunks.
 * It re-reads each member's prepared work package from the bound archive, re-derives that member's
 * stage groups and checks its stage journals against live chunk state. The before method guards
 * the binding and thread, and evaluate walks every member. When evaluate or the CUT face check
 * stops early, it records a failure detail in a shared static field, which before reports and then
 * clears. prerequisiteStatus folds the per-member SUPPORT, CUT and SURFACE results into one
 * outcome for the requested phase.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkCodec;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** Read-only live check of Bridge-Bank stage prerequisites before a phase runs. */
final class BridgeBankLiveBarrier {
    enum Outcome {
        READY,
        DEFERRED_MISSING_CHUNK,
        WAITING_STAGE,
        UNSAFE
    }

    /**
     * A single static field, so its value belongs to the current call only because before runs
     * evaluate on the server thread and clears it afterwards.
     */
    private static String lastDetail;

    /** Stage outcomes observed for one group member. */
    record MemberStages(
            Outcome support,
            Outcome cut,
            Outcome surface) {}

    private BridgeBankLiveBarrier() {
    }

    /**
     * Null inputs, a binding that is not current, or a call off the server thread all give UNSAFE
     * before anything is read. CLEARANCE and SUPPORT are READY at once, with no report.
     */
    static Outcome before(RoadRuntimePlanBinding.Binding binding,
            ServerLevel level,
            BridgeBankStagePlan.Group group,
            BridgeBankStagePlan.Phase phase) {
        if (binding == null || level == null || group == null || phase == null
                || !binding.requireCurrent(level) || level.getServer() == null
                || !level.getServer().isSameThread()) {
            return Outcome.UNSAFE;
        }
        if (phase == BridgeBankStagePlan.Phase.CLEARANCE || phase == BridgeBankStagePlan.Phase.SUPPORT) {
            return Outcome.READY;
        }
        var outcome = evaluate(binding, level, group, phase);
        // Every non-ready outcome is reported with the detail recorded during evaluation.
        if (outcome != Outcome.READY) {
            report(binding, group, phase, outcome, lastDetail);
        }
        // Cleared on every path, including READY, so a detail from this call cannot appear in a
        // later report.
        lastDetail = null;
        return outcome;
    }

    private static Outcome evaluate(RoadRuntimePlanBinding.Binding binding,
            ServerLevel level,
            BridgeBankStagePlan.Group group,
            BridgeBankStagePlan.Phase phase) {
        try {
            var members = new ArrayList<MemberStages>(group.memberChunks().size());
            for (var key : group.memberChunks()) {
                // getChunkNow returns only chunks that are already loaded, so an unloaded member
                // defers the phase instead of forcing a load.
                var chunk = level.getChunkSource().getChunkNow(key.x(), key.z());
                if (chunk == null) {
                    lastDetail = "member_not_loaded=" + key.x() + "," + key.z();
                    return Outcome.DEFERRED_MISSING_CHUNK;
                }
                if (!CurrentChunkWriteExecutor.liveCurrent(binding, level, chunk)) {
                    lastDetail = "member_not_live_current=" + key.x() + "," + key.z();
                    return Outcome.UNSAFE;
                }
                // Null here means the archive has no entry for the key or the decoded slice failed
                // the archive preflight.
                var workPackage = reopen(binding, key);
                if (workPackage == null) {
                    lastDetail = "member_slice_unreadable=" + key.x() + "," + key.z();
                    return Outcome.UNSAFE;
                }
                BridgeBankStagePlan.Group peer = null;
                // Exactly one re-derived group must share the root hash, and its member set must
                // equal the requested one. Two matches are ambiguous, and no match or different
                // members is a mismatch; both are UNSAFE. This way every member agrees on the
                // group.
                for (var candidate : BridgeBankStagePlan.derive(binding, level, workPackage)) {
                    if (candidate.groupRootSha256().equals(group.groupRootSha256())) {
                        if (peer != null) {
                            lastDetail = "peer_group_ambiguous=" + key.x() + "," + key.z();
                            return Outcome.UNSAFE;
                        }
                        peer = candidate;
                    }
                }
                if (peer == null || !peer.memberChunks().equals(group.memberChunks())) {
                    lastDetail = "peer_group_mismatch=" + key.x() + "," + key.z();
                    return Outcome.UNSAFE;
                }
                var marker = marker(binding, workPackage);
                // Stage outcomes are only gathered after this member's issue journal can be
                // reopened.
                if (!BridgeBankStageJournal.reopenIssue(level, chunk, marker, workPackage, peer)) {
                    lastDetail = "issue_journal_missing=" + key.x() + "," + key.z();
                    return Outcome.UNSAFE;
                }
                // All three stages are computed for every member whatever the phase;
                // prerequisiteStatus later picks the ones the phase needs.
                members.add(new MemberStages(
                        complete(level, chunk, marker, workPackage, peer, BridgeBankStagePlan.Phase.SUPPORT),
                        complete(level, chunk, marker, workPackage, peer, BridgeBankStagePlan.Phase.CUT),
                        complete(level, chunk, marker, workPackage, peer, BridgeBankStagePlan.Phase.SURFACE)));
            }
            var prerequisite = prerequisiteStatus(phase, members);
            if (prerequisite != Outcome.READY) {
                // The detail lists every member's stage triple using the record's generated
                // toString.
                lastDetail = "prerequisite=" + members;
                return prerequisite;
            }
            if (phase == BridgeBankStagePlan.Phase.CUT) {
                var focus = dryCutAndFaces(level, group);
                if (focus != Outcome.READY) {
                    return focus;
                }
            }
            // Rechecked after all the reads so that a binding which stopped being current during
            // evaluation is still rejected.
            if (!binding.requireCurrent(level)) {
                lastDetail = "binding_not_current";
                return Outcome.UNSAFE;
            }
            return Outcome.READY;
        } catch (IOException | RuntimeException exception) {
            // Archive IOExceptions and any runtime failure from decoding, derivation or journals
            // become UNSAFE, with the exception class and message kept as the detail.
            lastDetail = "exception=" + exception.getClass().getSimpleName() + ":" + exception.getMessage();
            return Outcome.UNSAFE;
        }
    }

    private static void report(RoadRuntimePlanBinding.Binding binding,
            BridgeBankStagePlan.Group group,
            BridgeBankStagePlan.Phase phase,
            Outcome outcome,
            String detail) {
        try {
            // The first member in iteration order names the report. An empty member set or a root
            // hash shorter than 12 characters throws here, and the catch below swallows it.
            var focus = group.memberChunks().iterator().next();
            BoundNativeCurrentChunkWriteOrchestrator.reportDiagnostic(
                    "BRIDGE_BANK_BARRIER",
                    phase.name() + ":" + outcome.name() + ":" + focus.x() + "," + focus.z(),
                    "group=" + group.groupRootSha256().substring(0, 12)
                            + ";members=" + group.memberChunks() + ";" + detail,
                    focus.x(),
                    focus.z());
        } catch (RuntimeException ignored) {
            // Diagnostics must not change settlement behavior.
        }
    }

    /** Combines the members' stage outcomes into the prerequisite status for a phase. */
    static Outcome prerequisiteStatus(BridgeBankStagePlan.Phase phase, List<MemberStages> members) {
        // A group may have one to four members, with no null entries.
        if (phase == null || members == null || members.isEmpty() || members.size() > 4
                || members.stream().anyMatch(Objects::isNull)) {
            return Outcome.UNSAFE;
        }
        if (phase == BridgeBankStagePlan.Phase.CLEARANCE || phase == BridgeBankStagePlan.Phase.SUPPORT) {
            return Outcome.READY;
        }
        // Members are checked in order, and the first non-ready prerequisite decides. If member
        // A's support is WAITING_STAGE and member B's support is UNSAFE, the result is
        // WAITING_STAGE, because the loop returns before it reaches B.
        for (var stages : members) {
            if (stages.support() == null || stages.cut() == null || stages.surface() == null) {
                return Outcome.UNSAFE;
            }
            List<Outcome> required;
            // CUT needs SUPPORT; SURFACE needs SUPPORT and CUT; any other later phase needs all
            // three.
            if (phase == BridgeBankStagePlan.Phase.CUT) {
                required = List.of(stages.support());
            } else if (phase == BridgeBankStagePlan.Phase.SURFACE) {
                required = List.of(stages.support(), stages.cut());
            } else {
                required = List.of(stages.support(), stages.cut(), stages.surface());
            }
            for (var prerequisite : required) {
                if (prerequisite == null || prerequisite == Outcome.UNSAFE) {
                    return Outcome.UNSAFE;
                }
                if (prerequisite != Outcome.READY) {
                    return prerequisite;
                }
            }
        }
        return Outcome.READY;
    }

    private static Outcome complete(ServerLevel level,
            LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            PreparedChunkWorkPackage workPackage,
            BridgeBankStagePlan.Group group,
            BridgeBankStagePlan.Phase phase) {
        // A phase with no claims in this group has nothing to wait for, so it counts as complete.
        if (group.claims(phase).isEmpty()) {
            return Outcome.READY;
        }
        // No journal intent means the stage has not been issued for this chunk yet.
        var intent = BridgeBankStageJournal.reopen(level, chunk, marker, workPackage, group, phase).orElse(null);
        if (intent == null) {
            return Outcome.WAITING_STAGE;
        }
        // Only a full match with the journaled writes is READY. A conflict is UNSAFE, and
        // untouched or partly applied writes keep the phase waiting.
        return switch (BridgeBankStageJournal.reconcileCurrentChunk(chunk, intent)) {
            case COMPLETE -> Outcome.READY;
            case CONFLICT -> Outcome.UNSAFE;
            case UNTOUCHED, PARTIAL -> Outcome.WAITING_STAGE;
        };
    }

    private static Outcome dryCutAndFaces(ServerLevel level, BridgeBankStagePlan.Group group) {
        // The six face-adjacent offsets of a block: plus and minus one on x, y and z.
        int[][] faces = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (var claim : group.claims(BridgeBankStagePlan.Phase.CUT)) {
            var write = claim.write();
            for (var face : faces) {
                int px = write.x() + face[0];
                int py = write.y() + face[1];
                int pz = write.z() + face[2];
                // The top buildable row is excluded as well. With a minimum of -64 and a maximum
                // of 320, y values from -64 to 318 pass and 319 fails.
                if (py < level.getMinBuildHeight() || py >= level.getMaxBuildHeight() - 1) {
                    lastDetail = "cut_face_outside_height=" + px + "," + py + "," + pz;
                    return Outcome.UNSAFE;
                }
                // floorDiv keeps negative coordinates in the right chunk: x = -1 maps to chunk -1,
                // where plain division would give 0.
                var adjacent = level.getChunkSource()
                        .getChunkNow(Math.floorDiv(px, 16), Math.floorDiv(pz, 16));
                if (adjacent == null) {
                    lastDetail = "cut_face_chunk_not_loaded=" + px + "," + py + "," + pz;
                    return Outcome.DEFERRED_MISSING_CHUNK;
                }
                var pos = new BlockPos(px, py, pz);
                var state = adjacent.getBlockState(pos);
                // Any fluid next to a cut, or a loaded chunk that belongs to another level, makes
                // the cut UNSAFE.
                if (adjacent.getLevel() != level || !state.getFluidState().isEmpty()) {
                    lastDetail = "cut_face_wet=" + px + "," + py + "," + pz + ";" + state;
                    return Outcome.UNSAFE;
                }
                // The block above a cut must be air, a full solid block or harmless dry vegetation.
                if (face[1] == 1 && !stableUpperContact(state, level, pos)) {
                    lastDetail = "cut_upper_contact=" + px + "," + py + "," + pz + ";" + state;
                    return Outcome.UNSAFE;
                }
            }
        }
        return Outcome.READY;
    }

    /**
     * Rejects nulls, blocks with block entities, fluids, falling blocks and dynamic shapes. It
     * then accepts air, a block whose collision shape is a full cube, or vegetation that the
     * resolver treats as harmless and dry.
     */
    static boolean stableUpperContact(BlockState state, BlockGetter getter, BlockPos pos) {
        return state != null && getter != null && pos != null
                && !state.hasBlockEntity()
                && state.getFluidState().isEmpty()
                && !(state.getBlock() instanceof FallingBlock)
                && !state.getBlock().hasDynamicShape()
                && (state.isAir()
                        || Block.isShapeFullBlock(state.getCollisionShape(getter, pos))
                        || NativeEvidenceExactRuntimeStateResolver.harmlessRetainedDryVegetation(state, getter, pos));
    }

    /**
     * Reads the member's encoded slice and decodes it against the plan root, the manifest
     * dimension and the chunk key. It returns null when the entry is absent or the slice fails the
     * preflight match.
     */
    private static PreparedChunkWorkPackage reopen(RoadRuntimePlanBinding.Binding binding, ChunkKey key)
            throws IOException {
        var bundle = binding.bundle();
        var encoded = bundle.chunkArchive().readExact(key);
        if (encoded == null) {
            return null;
        }
        var workPackage = PreparedChunkWorkCodec.decode(encoded,
                bundle.chunkArchive().planRootSha256(),
                bundle.manifest().dimension(),
                key);
        return bundle.archivePreflight().matchesSlice(workPackage.slice()) ? workPackage : null;
    }

    /**
     * The marker ties journal lookups to this slice's dimension and chunk, the world identity
     * root, the canonical index root, the plan root and the slice root.
     */
    private static DeferredCurrentChunkMarkerCodec.Marker marker(RoadRuntimePlanBinding.Binding binding,
            PreparedChunkWorkPackage workPackage) {
        var slice = workPackage.slice();
        return new DeferredCurrentChunkMarkerCodec.Marker(slice.dimension(),
                slice.chunk().x(),
                slice.chunk().z(),
                binding.bundle().manifest().worldIdentityRootSha256(),
                binding.index().canonicalRootSha256(),
                binding.bundle().chunkArchive().planRootSha256(),
                slice.rootSha256());
    }
}
