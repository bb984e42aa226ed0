/*
 * Reads the block, fluid, collision and block-entity facts of every cell a demand names inside one
 * already-loaded chunk, and turns them into evidence that a later call may use only within the
 * same server tick. A capture builds a Minecraft-backed observation, validates the server, level,
 * chunk and world-authority bindings, checks the demand against count and work budgets, reads each
 * cell, rechecks the boundary and issues a PendingNativeChunkEvidence. revalidateAndUse claims
 * that evidence, repeats the checks and the full read, requires identical facts, then runs the
 * consumer with a scoped view. Every outcome, accepted or rejected, carries a receipt built from
 * an Attempt's counters.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.runtime;

import com.ixnovik.cities.GatewayPublicationRuntimeReady;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.cities.city.gateway.GatewayPublicationIndexV1;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.materialization.runtime.CurrentChunkOwnershipEvidenceGate;
import com.ixnovik.roadnetwork.materialization.runtime.RoadRuntimePlanBinding;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceChunk;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceColumn;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceExactState;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceInterval;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PreparedPhysicalEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import de.calsator.world.port211.Port211;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluid;

/**
 * Captures and revalidates read-only evidence for one already-loaded current chunk.
 */
public final class NativeCurrentChunkEvidenceCaptor implements AutoCloseable {
    /**
     * Proof type passed to PendingNativeChunkEvidence.issue and issueReopened; its private
     * constructor leaves creation to this class, which keeps its one instance in CAPTURE_ISSUE.
     */
    static final class CaptureIssueProof implements PendingNativeChunkEvidence.IssueProof {
        private CaptureIssueProof() {
        }
    }

    /**
     * Proof type passed to ScopedVerifiedNativeChunkEvidence.issue; like the capture proof it can
     * only be created here, and USE_ISSUE holds the single instance.
     */
    static final class UseIssueProof implements ScopedVerifiedNativeChunkEvidence.IssueProof {
        private UseIssueProof() {
        }
    }

    /**
     * One proof type serves both result factories, so the single RESULT_ISSUE instance is passed
     * to NativeCurrentChunkEvidenceCaptureResult.issue and
     * NativeCurrentChunkEvidenceUseResult.issue alike.
     */
    static final class ResultIssueProof implements
        NativeCurrentChunkEvidenceCaptureResult.IssueProof,
        NativeCurrentChunkEvidenceUseResult.IssueProof {
        private ResultIssueProof() {
        }
    }

    /**
     * Everything the capture and revalidation checks read from the running world, behind one
     * interface so validateRuntime, validateStableBoundary, preflightDemand and readPass are
     * written once. Most answers are queried again at each boundary rather than cached, so a
     * change between two queries shows up as a failed check. Only MinecraftLoadedChunkObservation
     * returns NATIVE_CAPTURE_PROOF from nativeCaptureProof, so any other implementation is
     * rejected by validateRuntime.
     */
    interface LoadedChunkObservation {
        Object nativeCaptureProof();

        boolean serverThread();

        boolean serverRunning();

        boolean serverStopped();

        boolean sameLevelInstance();

        boolean serverOwnsLevel();

        boolean chunkUseReady();

        boolean runtimeWorldIdentityVerified();

        Object serverIdentity();

        Object levelIdentity();

        Object chunkIdentity();

        Object installedChunkIdentity();

        Object worldAuthorityIdentity();

        long worldSeed();

        long authorityWorldSeed();

        String dimension();

        String authorityDimension();

        String authorityWorldIdentityRootSha256();

        String authorityContractRootSha256();

        ChunkKey chunk();

        int minimumBuildY();

        int maximumBuildYInclusive();

        /**
         * Server tick counter; a capture records it once, and every later boundary, including the
         * use of the evidence, must see the same value.
         */
        int tick();

        /**
         * Reads one cell and charges its own canonicalisation work through the charger; it may
         * throw Abort for storage inconsistencies or unregistered states, which readPass passes
         * through with their failure codes intact.
         */
        NativeCellSample readCell(
            int x,
            int y,
            int z,
            NativeCurrentChunkEvidenceLimits limits,
            WorkCharger charger);
    }

    /**
     * Sink for work units; readPass supplies a lambda that adds to the Attempt's work total, so a
     * single charge that pushes the total over maxWorkUnits aborts the read in the middle of a
     * cell.
     */
    @FunctionalInterface
    interface WorkCharger {
        void charge(final long units);
    }

    record NativeCellSample(
        PhysicalEvidenceExactState exactState,
        PhysicalEvidenceCellFacts.Substrate substrate,
        PhysicalEvidenceCellFacts.Fluid fluid,
        PhysicalEvidenceCellFacts.Collision collision,
        PhysicalEvidenceCellFacts.Presence blockEntity) {
        NativeCellSample {
            Objects.requireNonNull(exactState, "exactState");
            Objects.requireNonNull(substrate, "substrate");
            Objects.requireNonNull(fluid, "fluid");
            Objects.requireNonNull(collision, "collision");
            Objects.requireNonNull(blockEntity, "blockEntity");
            // Because && binds tighter than ||, this rejects an UNKNOWN or BEARING substrate, AIR
            // with any collision other than NONE, SOLID with anything but FULL_CUBE, and any
            // UNKNOWN fluid, collision or block-entity fact. The values readCell derives through
            // substrateFact, fluidFact and collisionFact never form these combinations: for
            // example substrateFact returns AIR only when collision is NONE and SOLID only when it
            // is FULL_CUBE.
            if (substrate == PhysicalEvidenceCellFacts.Substrate.UNKNOWN
                || substrate == PhysicalEvidenceCellFacts.Substrate.BEARING
                || substrate == PhysicalEvidenceCellFacts.Substrate.AIR
                    && collision != PhysicalEvidenceCellFacts.Collision.NONE
                || substrate == PhysicalEvidenceCellFacts.Substrate.SOLID
                    && collision != PhysicalEvidenceCellFacts.Collision.FULL_CUBE
                || fluid == PhysicalEvidenceCellFacts.Fluid.UNKNOWN
                || collision == PhysicalEvidenceCellFacts.Collision.UNKNOWN
                || blockEntity == PhysicalEvidenceCellFacts.Presence.UNKNOWN) {
                throw new IllegalArgumentException("UNKNOWN_NATIVE_CELL_SAMPLE");
            }
        }
    }

    private static final CaptureIssueProof CAPTURE_ISSUE = new CaptureIssueProof();
    private static final UseIssueProof USE_ISSUE = new UseIssueProof();
    private static final ResultIssueProof RESULT_ISSUE = new ResultIssueProof();
    /**
     * Identity token compared with != in validateRuntime and validateStableBoundary; being
     * private, it can only be returned by the observation class in this file.
     */
    private static final Object NATIVE_CAPTURE_PROOF = new Object();
    /** Fixed setup work charged once per demand preflight. */
    private static final int BASE_WORK = 32;
    /** Fixed work charged for each world-cell probe. */
    private static final int CELL_BASE_WORK = 8;

    /**
     * Non-negative ordinal copied into every receipt; equality between captors is not decided by
     * it but by epochIdentity.
     */
    private final long epochOrdinal;
    /**
     * Fresh object per captor, recorded in issued evidence and compared by reference in
     * revalidateAndUse and scopeEpochActive, so evidence carrying another captor's epoch object
     * fails with EPOCH_CHANGED even when the two ordinals are equal.
     */
    private final Object epochIdentity = new Object();
    /**
     * Access key this class passes to every PendingNativeChunkEvidence internal accessor, to both
     * issue factories and to claimForUse and finishUse.
     */
    private final Object pendingAccessIdentity = new Object();
    /**
     * Cleared by close and never set again; every read and write of it happens under this
     * instance's lock.
     */
    private boolean open = true;
    /**
     * The first successful bindEpochServer sets serverBound and records the server weakly;
     * afterwards every capture and every ensureEpochStillOpen must see that same server object. A
     * weak reference does not keep the server reachable, and once collected get() returns null,
     * which then fails the identity comparison with EPOCH_SERVER_MISMATCH.
     */
    private boolean serverBound;
    private WeakReference<Object> boundServer = new WeakReference<>(null);

    public NativeCurrentChunkEvidenceCaptor(final long epochOrdinal) {
        // Zero is a valid ordinal; only negative values are refused, before any state is set.
        if (epochOrdinal < 0L) {
            throw new IllegalArgumentException("INVALID_NATIVE_EVIDENCE_EPOCH");
        }
        this.epochOrdinal = epochOrdinal;
    }

    /**
     * Capture evidence for the already-loaded current chunk.
     */
    public NativeCurrentChunkEvidenceCaptureResult captureCurrent(
        final ServerLevel level,
        final LevelChunk chunk,
        final VerifiedGatewayPublication publication,
        final PreparedPhysicalEvidenceDemand demand,
        final PhysicalEvidenceChunk slice,
        final NativeCurrentChunkEvidenceLimits limits) {
        // The order of checks decides the reported failure: null core arguments give
        // INVALID_ARGUMENT with an unbound attempt, while a null publication still binds the
        // demand so the receipt names its roots, dimension and chunk. This overload passes no
        // READY capability, so runtimeWorldIdentityVerified returns false and validateRuntime
        // rejects with RUNTIME_WORLD_IDENTITY_UNVERIFIED unless an earlier check fails first.
        if (level == null || chunk == null || demand == null || slice == null || limits == null) {
            return rejectedCapture(
                NativeCurrentChunkEvidenceFailure.INVALID_ARGUMENT,
                "native capture argument is null",
                new Attempt(limits));
        }
        if (publication == null) {
            final Attempt attempt = new Attempt(limits);
            attempt.bindDemand(demand, slice);
            return rejectedCapture(
                NativeCurrentChunkEvidenceFailure.WORLD_AUTHORITY_UNAVAILABLE,
                "productive world authority is unavailable",
                attempt);
        }
        final MinecraftLoadedChunkObservation observation;
        // The observation constructor requires non-null level, chunk, publication and
        // level.getServer(); any runtime failure while building it is reported as
        // PUBLIC_API_FAILURE instead of escaping to the caller.
        try {
            observation = new MinecraftLoadedChunkObservation(level, chunk, publication);
        } catch (final RuntimeException runtimeFailure) {
            final Attempt attempt = new Attempt(limits);
            attempt.bindDemand(demand, slice);
            return rejectedCapture(
                NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
                "native runtime metadata is unreadable",
                attempt);
        }
        return capture(observation, demand, slice, limits);
    }

    /**
     * Capture using a reopened demand and the Cities runtime READY capability.
     */
    public NativeCurrentChunkEvidenceCaptureResult captureCurrent(
        final ServerLevel level,
        final LevelChunk chunk,
        final VerifiedGatewayPublication publication,
        final GatewayPublicationRuntimeReady.Capability capability,
        final ReopenedNativeCurrentChunkDemand demand) {
        // Limits come from the reopened demand itself; when the demand is null the defaults still
        // give the rejection receipt a limits root.
        final NativeCurrentChunkEvidenceLimits limits =
            demand == null ? NativeCurrentChunkEvidenceLimits.defaults() : demand.limits();
        if (capability == null || level == null || chunk == null || publication == null || demand == null) {
            return rejectedCapture(
                NativeCurrentChunkEvidenceFailure.INVALID_ARGUMENT,
                "reopened native capture argument is null",
                new Attempt(limits));
        }
        final MinecraftLoadedChunkObservation observation;
        try {
            observation = new MinecraftLoadedChunkObservation(
                level,
                chunk,
                publication,
                capability);
        } catch (final RuntimeException runtimeFailure) {
            final Attempt attempt = new Attempt(limits);
            // The reopened demand carries its own slice, so the binding is made from the demand
            // alone and the receipt can still name its roots.
            attempt.bindDemand(NativeCurrentChunkDemandBinding.reopened(demand));
            return rejectedCapture(
                NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
                "native runtime metadata is unreadable",
                attempt);
        }
        // Reopened captures through this overload pass no complementary evidence, so
        // requireSafetyCurrent skips its check and every cell's protection and foreign-structure
        // facts are recorded as UNKNOWN.
        return capture(
            observation,
            NativeCurrentChunkDemandBinding.reopened(demand),
            limits,
            null);
    }

    /** Capture the reopened current-chunk evidence alongside exact complementary safety evidence. */
    public NativeCurrentChunkEvidenceCaptureResult captureCurrent(
        final RoadRuntimePlanBinding.Binding binding,
        final ServerLevel level,
        final LevelChunk chunk,
        final VerifiedGatewayPublication publication,
        final GatewayPublicationRuntimeReady.Capability capability,
        final ReopenedNativeCurrentChunkDemand demand,
        final CurrentChunkOwnershipEvidenceGate.CapturedSafetyEvidence evidence) {
        final NativeCurrentChunkEvidenceLimits limits =
            demand == null ? NativeCurrentChunkEvidenceLimits.defaults() : demand.limits();
        if (binding == null || capability == null || level == null || chunk == null
            || publication == null || demand == null) {
            return rejectedCapture(
                NativeCurrentChunkEvidenceFailure.INVALID_ARGUMENT,
                "reopened native capture argument is null",
                new Attempt(limits));
        }
        final MinecraftLoadedChunkObservation observation;
        try {
            // issuedFor runs inside the try, so an exception while comparing bindings is reported
            // as PUBLIC_API_FAILURE; absent or differently bound evidence is rejected with
            // REVALIDATION_CHANGED before any world state is read.
            if (evidence == null
                || !evidence.issuedFor(binding, level, chunk, capability, demand)) {
                final Attempt attempt = new Attempt(limits);
                attempt.bindDemand(NativeCurrentChunkDemandBinding.reopened(demand));
                return rejectedCapture(
                    NativeCurrentChunkEvidenceFailure.REVALIDATION_CHANGED,
                    "complementary safety evidence has a different runtime binding",
                    attempt);
            }
            observation = new MinecraftLoadedChunkObservation(
                level,
                chunk,
                publication,
                capability);
        } catch (final RuntimeException runtimeFailure) {
            final Attempt attempt = new Attempt(limits);
            attempt.bindDemand(NativeCurrentChunkDemandBinding.reopened(demand));
            return rejectedCapture(
                NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
                "native runtime metadata is unreadable",
                attempt);
        }
        // The complementary evidence is checked again inside capture, before and after the cell
        // pass, and its per-cell protection and foreign-structure answers go into each
        // observation.
        return capture(
            observation,
            NativeCurrentChunkDemandBinding.reopened(demand),
            limits,
            evidence);
    }

    /**
     * Capture using a prepared demand and the Cities runtime READY capability.
     */
    public NativeCurrentChunkEvidenceCaptureResult captureCurrent(
        final ServerLevel level,
        final LevelChunk chunk,
        final VerifiedGatewayPublication publication,
        final GatewayPublicationRuntimeReady.Capability capability,
        final PreparedPhysicalEvidenceDemand demand,
        final PhysicalEvidenceChunk slice,
        final NativeCurrentChunkEvidenceLimits limits) {
        // The capability is checked before the other arguments and reported as
        // WORLD_AUTHORITY_UNAVAILABLE, binding the demand only when both demand and slice are
        // present. With a null capability and a null level, for example, the result is
        // WORLD_AUTHORITY_UNAVAILABLE rather than INVALID_ARGUMENT.
        if (capability == null) {
            final Attempt attempt = new Attempt(limits);
            if (demand != null && slice != null) {
                attempt.bindDemand(demand, slice);
            }
            return rejectedCapture(
                NativeCurrentChunkEvidenceFailure.WORLD_AUTHORITY_UNAVAILABLE,
                "Cities runtime READY capability is unavailable",
                attempt);
        }
        if (level == null || chunk == null || publication == null || demand == null || slice == null
            || limits == null) {
            return rejectedCapture(
                NativeCurrentChunkEvidenceFailure.INVALID_ARGUMENT,
                "native capture argument is null",
                new Attempt(limits));
        }
        final MinecraftLoadedChunkObservation observation;
        try {
            observation = new MinecraftLoadedChunkObservation(
                level,
                chunk,
                publication,
                capability);
        } catch (final RuntimeException runtimeFailure) {
            final Attempt attempt = new Attempt(limits);
            attempt.bindDemand(demand, slice);
            return rejectedCapture(
                NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
                "native runtime metadata is unreadable",
                attempt);
        }
        return capture(observation, demand, slice, limits);
    }

    /**
     * Entry point that accepts any LoadedChunkObservation; pairing the prepared demand with the
     * slice may throw IllegalArgumentException, which becomes DEMAND_IDENTITY_MISMATCH. The
     * observation itself is only authenticated later, inside validateRuntime.
     */
    NativeCurrentChunkEvidenceCaptureResult capture(
        final LoadedChunkObservation observation,
        final PreparedPhysicalEvidenceDemand demand,
        final PhysicalEvidenceChunk chunk,
        final NativeCurrentChunkEvidenceLimits limits) {
        if (demand == null || chunk == null) {
            return rejectedCapture(
                NativeCurrentChunkEvidenceFailure.INVALID_ARGUMENT,
                "native capture argument is null",
                new Attempt(limits));
        }
        final NativeCurrentChunkDemandBinding binding;
        try {
            binding = NativeCurrentChunkDemandBinding.prepared(demand, chunk);
        } catch (final IllegalArgumentException demandFailure) {
            return rejectedCapture(
                NativeCurrentChunkEvidenceFailure.DEMAND_IDENTITY_MISMATCH,
                "native demand does not own the supplied slice object",
                new Attempt(limits));
        }
        return capture(observation, binding, limits, null);
    }

    private NativeCurrentChunkEvidenceCaptureResult capture(
        final LoadedChunkObservation observation,
        final NativeCurrentChunkDemandBinding binding,
        final NativeCurrentChunkEvidenceLimits limits,
        final CurrentChunkOwnershipEvidenceGate.CapturedSafetyEvidence safetyEvidence) {
        // The attempt exists before the null check so every rejection, even for null arguments,
        // still carries a receipt with a limits root.
        final Attempt attempt = new Attempt(limits);
        if (observation == null || binding == null || limits == null) {
            return rejectedCapture(
                NativeCurrentChunkEvidenceFailure.INVALID_ARGUMENT,
                "native capture argument is null",
                attempt);
        }
        final PhysicalEvidenceChunk chunk = binding.slice();
        // Binding first records the demand and slice roots on the attempt; preflightDemand later
        // compares the binding's roots against these, and rejection receipts can name them.
        attempt.bindDemand(binding);
        try {
            // validateRuntime runs before bindEpochServer, so a first capture that fails
            // authentication or identity checks never binds the epoch to its server.
            validateRuntime(observation, binding, attempt, false);
            bindEpochServer(observation.serverIdentity());
            // The tick is taken once here and every later boundary check compares against this
            // value.
            attempt.captureTick = observation.tick();
            if (attempt.captureTick < 0) {
                throw abort(
                    NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
                    "negative server tick");
            }
            // Budgets and slice structure are checked before any cell is read, so an oversized or
            // inconsistent demand costs only its structural work.
            preflightDemand(observation, binding, limits, attempt);
            // Complementary evidence is required current both before and after the pass, so it
            // must have stayed valid for the whole read.
            requireSafetyCurrent(binding, safetyEvidence);
            final Pass pass = readPass(observation, chunk, limits, attempt, safetyEvidence);
            // Rechecking after the pass with the tick recorded before it means the whole read
            // happened within one tick, on the server thread, with the same level and installed
            // chunk.
            validateStableBoundary(observation, attempt.captureTick);
            requireSafetyCurrent(binding, safetyEvidence);
            // A close or server change that happened during the pass is caught here, after the
            // cells were read but before any evidence is issued.
            ensureEpochStillOpen(observation.serverIdentity());
            // At capture the pass root is both the captured and the observed root; this receipt's
            // separate facts-root argument stays UNAVAILABLE_ROOT.
            attempt.captureFactsRoot = pass.rootSha256();
            attempt.observedFactsRoot = pass.rootSha256();
            final NativeCurrentChunkEvidenceReceipt receipt = receipt(
                NativeCurrentChunkEvidenceReceipt.Phase.CAPTURE,
                attempt,
                NativeCurrentChunkEvidenceFailure.NONE,
                NativeCurrentChunkEvidenceReceipt.UNAVAILABLE_ROOT);
            // A prepared binding issues plain pending evidence holding its demand and slice with
            // null safety evidence; a reopened binding issues through issueReopened with the
            // reopened demand and the supplied safety evidence, which may be null. Both record the
            // server, level, chunk and authority identities that validatePendingIdentities later
            // compares by reference.
            final PendingNativeChunkEvidence pendingEvidence =
                binding.reopenedOrNull() == null
                    ? PendingNativeChunkEvidence.issue(
                        CAPTURE_ISSUE,
                        pendingAccessIdentity,
                        this,
                        epochIdentity,
                        epochOrdinal,
                        observation.serverIdentity(),
                        observation.levelIdentity(),
                        observation.chunkIdentity(),
                        observation.worldAuthorityIdentity(),
                        attempt.captureTick,
                        binding.preparedOrNull(),
                        chunk,
                        limits,
                        pass.observations(),
                        pass.rootSha256(),
                        receipt,
                        null)
                    : PendingNativeChunkEvidence.issueReopened(
                        CAPTURE_ISSUE,
                        pendingAccessIdentity,
                        this,
                        epochIdentity,
                        epochOrdinal,
                        observation.serverIdentity(),
                        observation.levelIdentity(),
                        observation.chunkIdentity(),
                        observation.worldAuthorityIdentity(),
                        attempt.captureTick,
                        binding.reopenedOrNull(),
                        limits,
                        pass.observations(),
                        pass.rootSha256(),
                        receipt,
                        safetyEvidence);
            return NativeCurrentChunkEvidenceCaptureResult.issue(
                RESULT_ISSUE,
                Optional.of(pendingEvidence),
                NativeCurrentChunkEvidenceFailure.NONE,
                "accepted",
                receipt);
        } catch (final Abort abort) {
            return rejectedCapture(abort.failure, abort.getMessage(), attempt);
        } catch (final RuntimeException runtimeFailure) {
            return rejectedCapture(
                NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
                "native capture public API failed",
                attempt);
        }
    }

    /**
     * Revalidate a still-current server tick and invoke the consumer with a scoped evidence view.
     */
    public NativeCurrentChunkEvidenceUseResult revalidateAndUse(
        final PendingNativeChunkEvidence evidence,
        final ServerLevel level,
        final LevelChunk chunk,
        final VerifiedGatewayPublication publication,
        final NativeCurrentChunkEvidenceConsumer consumer) {
        // Without a capability, runtimeWorldIdentityVerified reports false, so evidence presented
        // through this overload fails in validateRuntime with RUNTIME_WORLD_IDENTITY_UNVERIFIED
        // after being claimed and then released in the finally block.
        if (evidence == null || level == null || chunk == null || publication == null) {
            return rejectedUse(
                NativeCurrentChunkEvidenceFailure.INVALID_ARGUMENT,
                "native revalidation argument is null",
                Attempt.forUse(evidence, null, pendingAccessIdentity));
        }
        final MinecraftLoadedChunkObservation observation;
        try {
            observation = new MinecraftLoadedChunkObservation(level, chunk, publication);
        } catch (final RuntimeException runtimeFailure) {
            return rejectedUse(
                NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
                "native runtime metadata is unreadable",
                Attempt.forUse(evidence, null, pendingAccessIdentity));
        }
        return revalidateAndUse(evidence, observation, consumer);
    }

    /**
     * Revalidate with the Cities runtime READY capability and invoke the consumer with a scoped evidence view.
     */
    public NativeCurrentChunkEvidenceUseResult revalidateAndUse(
        final PendingNativeChunkEvidence evidence,
        final ServerLevel level,
        final LevelChunk chunk,
        final VerifiedGatewayPublication publication,
        final GatewayPublicationRuntimeReady.Capability capability,
        final NativeCurrentChunkEvidenceConsumer consumer) {
        // Unlike capture, a null capability here is an INVALID_ARGUMENT failure rather than
        // WORLD_AUTHORITY_UNAVAILABLE.
        if (evidence == null || level == null || chunk == null || publication == null
            || capability == null) {
            return rejectedUse(
                NativeCurrentChunkEvidenceFailure.INVALID_ARGUMENT,
                "native revalidation argument is null",
                Attempt.forUse(evidence, null, pendingAccessIdentity));
        }
        final MinecraftLoadedChunkObservation observation;
        try {
            observation = new MinecraftLoadedChunkObservation(
                level,
                chunk,
                publication,
                capability);
        } catch (final RuntimeException runtimeFailure) {
            return rejectedUse(
                NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
                "native runtime metadata is unreadable",
                Attempt.forUse(evidence, null, pendingAccessIdentity));
        }
        return revalidateAndUse(evidence, observation, consumer);
    }

    NativeCurrentChunkEvidenceUseResult revalidateAndUse(
        final PendingNativeChunkEvidence evidence,
        final LoadedChunkObservation observation,
        final NativeCurrentChunkEvidenceConsumer consumer) {
        // The attempt is filled from the pending evidence's own record, so even an early rejection
        // reports the captured tick, counts, dimension, chunk and roots.
        final Attempt attempt = Attempt.forUse(evidence, observation, pendingAccessIdentity);
        if (evidence == null || observation == null) {
            return rejectedUse(
                NativeCurrentChunkEvidenceFailure.INVALID_ARGUMENT,
                "native revalidation argument is null",
                attempt);
        }
        // Argument and callback failures return before claimForUse, so on these paths the pending
        // evidence is neither claimed nor released.
        if (consumer == null) {
            return rejectedUse(
                NativeCurrentChunkEvidenceFailure.INVALID_CALLBACK,
                "native evidence callback is null",
                attempt);
        }
        // Claiming happens outside the try so a failed claim never reaches finishUse; once the
        // claim succeeds, the finally block always calls finishUse, whatever happens next.
        final NativeCurrentChunkEvidenceFailure claimFailure =
            evidence.claimForUse(pendingAccessIdentity, this, epochIdentity);
        if (claimFailure != NativeCurrentChunkEvidenceFailure.NONE) {
            return rejectedUse(
                claimFailure,
                "native evidence capability cannot be claimed",
                attempt);
        }
        ScopedVerifiedNativeChunkEvidence.Lease lease = null;
        try {
            // bindPendingInternals aborts if the stored limits no longer hash to the receipt's
            // limits root; it runs inside the try so finishUse still follows such a failure.
            attempt.bindPendingInternals(evidence, pendingAccessIdentity);
            // A captor closed before use reports EPOCH_CLOSED, while evidence carrying a different
            // epoch object reports EPOCH_CHANGED.
            if (!isEpochOpen()) {
                throw abort(NativeCurrentChunkEvidenceFailure.EPOCH_CLOSED,
                    "native evidence epoch is closed");
            }
            if (evidence.epochIdentity(pendingAccessIdentity) != epochIdentity) {
                throw abort(NativeCurrentChunkEvidenceFailure.EPOCH_CHANGED,
                    "native evidence epoch changed");
            }
            final NativeCurrentChunkDemandBinding binding =
                evidence.demandBinding(pendingAccessIdentity);
            // Passing true also requires the demand and slice roots copied from the pending record
            // to be present.
            validateRuntime(observation, binding, attempt, true);
            // The server, level, chunk and authority objects must be the very ones recorded at
            // capture, and the recomputed authority root must equal the one in the capture
            // receipt.
            validatePendingIdentities(evidence, observation);
            validatePendingAuthorityBinding(evidence, attempt);
            // Use is allowed only in the tick of capture: evidence captured at tick 1200 and
            // presented at tick 1201 fails here with CAPTURE_EXPIRED.
            if (observation.tick() != evidence.captureTick()) {
                throw abort(NativeCurrentChunkEvidenceFailure.CAPTURE_EXPIRED,
                    "native evidence capture is not from this server tick");
            }
            attempt.useTick = observation.tick();
            // Preflight uses the limits stored with the evidence, so budgets cannot differ between
            // capture and use.
            preflightDemand(
                observation,
                binding,
                evidence.limits(pendingAccessIdentity),
                attempt);
            final CurrentChunkOwnershipEvidenceGate.CapturedSafetyEvidence safetyEvidence =
                evidence.safetyEvidence(pendingAccessIdentity);
            requireSafetyCurrent(binding, safetyEvidence);
            // The whole slice is read again rather than trusted, charging work against the use
            // attempt's own budget.
            final Pass pass = readPass(
                observation,
                evidence.slice(pendingAccessIdentity),
                evidence.limits(pendingAccessIdentity),
                attempt,
                safetyEvidence);
            validateStableBoundary(observation, evidence.captureTick());
            requireSafetyCurrent(binding, safetyEvidence);
            ensureEpochStillOpen(observation.serverIdentity());
            attempt.observedFactsRoot = pass.rootSha256();
            // The fresh pass must equal the stored observations element by element and hash to the
            // same facts root; one changed cell is enough to fail with REVALIDATION_CHANGED before
            // the consumer sees anything.
            if (!evidence.internalObservations(pendingAccessIdentity)
                    .equals(pass.observations())
                || !evidence.factsRootSha256().equals(pass.rootSha256())) {
                throw abort(
                    NativeCurrentChunkEvidenceFailure.REVALIDATION_CHANGED,
                    "native current-chunk facts changed before use");
            }
            // The lease records the calling thread, this captor and its epoch object, and is
            // invalidated in the finally block once this call ends.
            lease = new ScopedVerifiedNativeChunkEvidence.Lease(
                Thread.currentThread(),
                this,
                epochIdentity);
            final ScopedVerifiedNativeChunkEvidence scopedEvidence =
                ScopedVerifiedNativeChunkEvidence.issue(
                    USE_ISSUE,
                    evidence,
                    lease,
                    pendingAccessIdentity);
            // callbackEntered is set before the call and callbackCompleted only after a normal
            // return, so the receipt separates a callback that was never reached, one that threw
            // and one that finished.
            attempt.callbackEntered = true;
            try {
                consumer.accept(scopedEvidence);
                attempt.callbackCompleted = true;
            } catch (final RuntimeException callbackFailure) {
                // Do not include the callback's message in this stable failure boundary.
                throw abort(NativeCurrentChunkEvidenceFailure.CALLBACK_FAILURE,
                    "native evidence callback failed");
            }
            // The checks are repeated after the callback so an accepted result also means the
            // runtime, identities, authority binding, safety evidence, tick and epoch still held
            // once it returned; cells are not read a third time.
            validateRuntime(observation, binding, attempt, true);
            validatePendingIdentities(evidence, observation);
            validatePendingAuthorityBinding(evidence, attempt);
            requireSafetyCurrent(binding, safetyEvidence);
            validateStableBoundary(observation, evidence.captureTick());
            ensureEpochStillOpen(observation.serverIdentity());
            // The use receipt carries the evidence's root as its facts root, alongside the
            // captured and freshly observed roots held on the attempt.
            final NativeCurrentChunkEvidenceReceipt receipt = receipt(
                NativeCurrentChunkEvidenceReceipt.Phase.REVALIDATION,
                attempt,
                NativeCurrentChunkEvidenceFailure.NONE,
                evidence.rootSha256());
            return NativeCurrentChunkEvidenceUseResult.issue(
                RESULT_ISSUE,
                NativeCurrentChunkEvidenceFailure.NONE,
                "accepted",
                receipt);
        } catch (final Abort abort) {
            return rejectedUse(abort.failure, abort.getMessage(), attempt);
        } catch (final RuntimeException runtimeFailure) {
            return rejectedUse(
                NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
                "native revalidation public API failed",
                attempt);
        } finally {
            // Runs on every exit after a successful claim, including Errors thrown by the
            // consumer, which no catch clause above handles.
            if (lease != null) {
                lease.invalidate();
            }
            evidence.finishUse(pendingAccessIdentity);
        }
    }

    public long epochOrdinal() {
        return epochOrdinal;
    }

    /**
     * epochOpen and scopeEpochActive lock the same monitor as close, so a reader sees the value
     * close last wrote.
     */
    public synchronized boolean epochOpen() {
        return open;
    }

    /**
     * True only while open and when the caller's epoch object is this captor's epochIdentity,
     * compared by reference.
     */
    synchronized boolean scopeEpochActive(final Object expectedEpoch) {
        return open && epochIdentity == expectedEpoch;
    }

    /**
     * Closing does not interrupt a capture or use already running; those notice the cleared flag
     * at ensureEpochStillOpen and fail with EPOCH_CHANGED, while later captures fail at
     * bindEpochServer and later uses at isEpochOpen, both with EPOCH_CLOSED.
     */
    @Override
    public synchronized void close() {
        open = false;
    }

    /**
     * Builds the same canonical text as readCell, but the empty charger discards every work
     * charge.
     */
    static PhysicalEvidenceExactState canonicalExactStateForTest(
        final net.minecraft.world.level.block.state.BlockState blockState,
        final net.minecraft.world.level.material.FluidState fluidState,
        final NativeCurrentChunkEvidenceLimits limits) {
        return canonicalExactStateForTest(blockState, fluidState, limits, units -> {
        });
    }

    /**
     * Unlike readCell, registry keys come from the built-in registries, and an absent key is
     * reported as IllegalArgumentException rather than UNREGISTERED_BLOCK_STATE or
     * UNREGISTERED_FLUID_STATE.
     */
    static PhysicalEvidenceExactState canonicalExactStateForTest(
        final net.minecraft.world.level.block.state.BlockState blockState,
        final net.minecraft.world.level.material.FluidState fluidState,
        final NativeCurrentChunkEvidenceLimits limits,
        final WorkCharger work) {
        Objects.requireNonNull(work, "work");
        final net.minecraft.resources.ResourceLocation blockId =
            BuiltInRegistries.BLOCK.getKey(blockState.getBlock());
        final net.minecraft.resources.ResourceLocation fluidId =
            BuiltInRegistries.FLUID.getKey(fluidState.getType());
        if (blockId == null || fluidId == null) {
            throw new IllegalArgumentException("UNREGISTERED_TEST_STATE");
        }
        return new PhysicalEvidenceExactState(
            canonicalState(blockId.toString(), blockState, limits, work),
            canonicalState(fluidId.toString(), fluidState, limits, work));
    }

    /**
     * Checks one observation against the demand binding in a fixed order, recording dimension,
     * chunk and authority root on the attempt as it goes. The first failing check decides the
     * failure code, so reordering the checks changes what callers see. With revalidating set it
     * also requires the pending demand and slice roots to be present on the attempt.
     */
    private void validateRuntime(
        final LoadedChunkObservation observation,
        final NativeCurrentChunkDemandBinding binding,
        final Attempt attempt,
        final boolean revalidating) {
        Objects.requireNonNull(observation, "observation");
        Objects.requireNonNull(binding, "demand");
        final PhysicalEvidenceChunk chunk = binding.slice();
        if (observation.nativeCaptureProof() != NATIVE_CAPTURE_PROOF) {
            throw abort(NativeCurrentChunkEvidenceFailure.NATIVE_SOURCE_UNAUTHENTICATED,
                "native observation was not issued by the Minecraft adapter");
        }
        // All four runtime identities must be non-null; an absent one is a PUBLIC_API_FAILURE
        // rather than a mismatch.
        final Object serverIdentity = requireIdentity(observation.serverIdentity());
        requireIdentity(observation.levelIdentity());
        final Object chunkIdentity = requireIdentity(observation.chunkIdentity());
        requireIdentity(observation.worldAuthorityIdentity());
        if (!observation.serverThread()) {
            throw abort(NativeCurrentChunkEvidenceFailure.NOT_SERVER_THREAD,
                "native evidence capture is off the server thread");
        }
        if (!observation.serverRunning() || observation.serverStopped()) {
            throw abort(NativeCurrentChunkEvidenceFailure.SERVER_STOPPED,
                "native evidence server is not running");
        }
        if (!observation.sameLevelInstance()) {
            throw abort(NativeCurrentChunkEvidenceFailure.LEVEL_IDENTITY_MISMATCH,
                "chunk and level instances differ");
        }
        if (!observation.serverOwnsLevel()) {
            throw abort(NativeCurrentChunkEvidenceFailure.LEVEL_IDENTITY_MISMATCH,
                "server does not own the supplied active level instance");
        }
        // Use readiness is checked before loaded identity, so a chunk still loading reports
        // CHUNK_NOT_USE_READY rather than a missing or replaced chunk.
        if (!observation.chunkUseReady()) {
            throw abort(NativeCurrentChunkEvidenceFailure.CHUNK_NOT_USE_READY,
                "current chunk is not FULL/use-ready");
        }
        // The chunk installed at this position is compared by reference with the supplied one:
        // null means nothing is installed there, and a different object means the supplied chunk
        // was replaced.
        final Object installedChunk = observation.installedChunkIdentity();
        if (installedChunk == null) {
            throw abort(NativeCurrentChunkEvidenceFailure.CURRENT_CHUNK_NOT_LOADED,
                "current chunk is not already loaded");
        }
        if (installedChunk != chunkIdentity) {
            throw abort(NativeCurrentChunkEvidenceFailure.CURRENT_CHUNK_IDENTITY_MISMATCH,
                "supplied chunk is not the current loaded chunk");
        }
        final String dimension = requireDimension(observation.dimension());
        final String authorityDimension = requireDimension(observation.authorityDimension());
        final String worldIdentityRoot = observation.authorityWorldIdentityRootSha256();
        final String contractRoot = observation.authorityContractRootSha256();
        // Both authority roots must be well-formed SHA-256 text before they are hashed into the
        // authority root below.
        if (!CanonicalSha256.isSha256(worldIdentityRoot) || !CanonicalSha256.isSha256(contractRoot)) {
            throw abort(NativeCurrentChunkEvidenceFailure.WORLD_AUTHORITY_UNAVAILABLE,
                "world authority binding is invalid");
        }
        if (!observation.runtimeWorldIdentityVerified()) {
            throw abort(
                NativeCurrentChunkEvidenceFailure.RUNTIME_WORLD_IDENTITY_UNVERIFIED,
                "productive publication is not bound to this live world session");
        }
        // Dimension, chunk and authority root are stored on the attempt before the seed and
        // dimension comparisons, so a mismatch receipt still names them.
        final long worldSeed = observation.worldSeed();
        final long authoritySeed = observation.authorityWorldSeed();
        attempt.dimension = dimension;
        attempt.chunk = Objects.requireNonNull(observation.chunk(), "chunk");
        attempt.worldAuthorityRoot = worldAuthorityRoot(
            authoritySeed,
            worldIdentityRoot,
            authorityDimension,
            contractRoot);
        if (worldSeed != authoritySeed) {
            throw abort(NativeCurrentChunkEvidenceFailure.WORLD_SEED_MISMATCH,
                "runtime seed differs from productive world authority");
        }
        if (!dimension.equals(authorityDimension)) {
            throw abort(NativeCurrentChunkEvidenceFailure.DIMENSION_MISMATCH,
                "runtime dimension differs from productive world authority");
        }
        // Both the dimension string and chunk key must equal the slice's: a slice for chunk (3, 4)
        // presented with the chunk at (3, 5) fails with DEMAND_CHUNK_MISMATCH.
        if (!dimension.equals(chunk.dimension()) || !attempt.chunk.equals(chunk.chunk())) {
            throw abort(NativeCurrentChunkEvidenceFailure.DEMAND_CHUNK_MISMATCH,
                "evidence slice does not address the current chunk");
        }
        // Equal contents are not enough here; the slice must be the exact object the binding owns.
        if (!binding.owns(chunk)) {
            throw abort(NativeCurrentChunkEvidenceFailure.DEMAND_IDENTITY_MISMATCH,
                "evidence slice is not the exact demand-owned object");
        }
        if (revalidating && pendingRootsMissing(attempt)) {
            throw abort(NativeCurrentChunkEvidenceFailure.DEMAND_IDENTITY_MISMATCH,
                "pending evidence demand binding is unavailable");
        }
        if (serverIdentity == null) {
            throw abort(NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
                "server identity is absent");
        }
    }

    /**
     * Checks declared counts against the limits first, charges structural work, then walks the
     * slice to confirm the declared counts, the column addresses and the build-height range before
     * any cell is read. Structural work is BASE_WORK plus columns plus intervals: 3 columns with 4
     * intervals charge 32 + 3 + 4 = 39 units.
     */
    private static void preflightDemand(
        final LoadedChunkObservation observation,
        final NativeCurrentChunkDemandBinding binding,
        final NativeCurrentChunkEvidenceLimits limits,
        final Attempt attempt) {
        final PhysicalEvidenceChunk chunk = binding.slice();
        final int columns = chunk.columns().size();
        final int intervals = chunk.intervals();
        final int cells = chunk.uniqueCells();
        if (columns > limits.maxColumns()) {
            throw abort(NativeCurrentChunkEvidenceFailure.COLUMN_BUDGET_EXCEEDED,
                "current-chunk evidence columns exceed the bound");
        }
        if (intervals > limits.maxIntervals()) {
            throw abort(NativeCurrentChunkEvidenceFailure.INTERVAL_BUDGET_EXCEEDED,
                "current-chunk evidence intervals exceed the bound");
        }
        if (cells > limits.maxCells()) {
            throw abort(NativeCurrentChunkEvidenceFailure.CELL_BUDGET_EXCEEDED,
                "current-chunk evidence cells exceed the bound");
        }
        attempt.columnsDemanded = columns;
        attempt.intervalsDemanded = intervals;
        attempt.cellsDemanded = cells;
        final long structuralWork = Math.addExact(BASE_WORK, Math.addExact(columns, intervals));
        attempt.addWork(structuralWork, limits);

        int observedIntervals = 0;
        int observedCells = 0;
        // Every column must carry the slice's own dimension and chunk key, so one column cannot
        // reach into another chunk.
        for (final PhysicalEvidenceColumn column : chunk.columns()) {
            if (!chunk.dimension().equals(column.dimension())
                || !chunk.chunk().equals(column.chunk())) {
                throw abort(NativeCurrentChunkEvidenceFailure.DEMAND_CHUNK_MISMATCH,
                    "current-chunk evidence column escaped its slice");
            }
            for (final PhysicalEvidenceInterval interval : column.intervals()) {
                // Interval counting stops as soon as the limit is passed, so a slice whose
                // declared count understates its real intervals cannot make the walk run long.
                observedIntervals =
                    plusOne(observedIntervals, NativeCurrentChunkEvidenceFailure.INTERVAL_BUDGET_EXCEEDED);
                if (observedIntervals > limits.maxIntervals()) {
                    throw abort(NativeCurrentChunkEvidenceFailure.INTERVAL_BUDGET_EXCEEDED,
                        "current-chunk evidence intervals exceed the bound");
                }
                // maxYExclusive - 1L is computed as long, so an exclusive bound at the top of the
                // int range cannot wrap. With a minimum of -64 and a height of 384 the inclusive
                // top is 319, so [310, 320) passes and [310, 321) fails.
                if (interval.minYInclusive() < observation.minimumBuildY()
                    || interval.maxYExclusive() - 1L > observation.maximumBuildYInclusive()) {
                    throw abort(NativeCurrentChunkEvidenceFailure.OUTSIDE_BUILD_HEIGHT,
                        "current-chunk evidence cell is outside build height");
                }
                // Cell counts are summed with overflow checks: intervals [0, 4) and [10, 12) in
                // one column contribute 4 + 2 = 6 cells, and a sum beyond int range is reported as
                // a cell budget failure.
                try {
                    observedCells = Math.addExact(
                        observedCells,
                        Math.toIntExact(interval.cellCount()));
                } catch (final ArithmeticException exception) {
                    throw abort(NativeCurrentChunkEvidenceFailure.CELL_BUDGET_EXCEEDED,
                        "current-chunk evidence cell count overflowed");
                }
                if (observedCells > limits.maxCells()) {
                    throw abort(NativeCurrentChunkEvidenceFailure.CELL_BUDGET_EXCEEDED,
                        "current-chunk evidence cells exceed the bound");
                }
            }
        }
        // The walked totals must equal the slice's declared uniqueCells and intervals; with the
        // intervals above, a declared count of 6 cells passes and 7 fails.
        if (observedCells != chunk.uniqueCells()) {
            throw abort(NativeCurrentChunkEvidenceFailure.DEMAND_IDENTITY_MISMATCH,
                "current-chunk evidence cell count changed");
        }
        if (observedIntervals != intervals) {
            throw abort(NativeCurrentChunkEvidenceFailure.DEMAND_IDENTITY_MISMATCH,
                "current-chunk evidence interval count changed");
        }
        // At capture the attempt's roots came from this same binding in bindDemand; at use they
        // came from the pending record, so a demand or slice whose root changed since capture
        // fails here.
        if (!binding.rootSha256().equals(attempt.demandRoot)
            || !chunk.rootSha256().equals(attempt.sliceRoot)) {
            throw abort(NativeCurrentChunkEvidenceFailure.DEMAND_IDENTITY_MISMATCH,
                "current-chunk evidence demand changed");
        }
    }

    /**
     * Reads every demanded cell column by column and interval by interval in ascending Y, always
     * in the same order, so two passes over unchanged cells give equal lists and equal roots. Each
     * cell charges CELL_BASE_WORK before reading plus the read's own work through the charger.
     */
    private static Pass readPass(
        final LoadedChunkObservation observation,
        final PhysicalEvidenceChunk chunk,
        final NativeCurrentChunkEvidenceLimits limits,
        final Attempt attempt,
        final CurrentChunkOwnershipEvidenceGate.CapturedSafetyEvidence safetyEvidence) {
        // Presized to cellsDemanded, which preflight has already bounded by maxCells.
        final ArrayList<PhysicalEvidenceObservation> observations =
            new ArrayList<>(attempt.cellsDemanded);
        final TreeSet<String> uniqueBlockStates = new TreeSet<>();
        final TreeSet<String> uniqueFluidStates = new TreeSet<>();
        for (final PhysicalEvidenceColumn column : chunk.columns()) {
            for (final PhysicalEvidenceInterval interval : column.intervals()) {
                for (long longY = interval.minYInclusive(); longY < interval.maxYExclusive();
                     ++longY) {
                    // Continuing the example, 39 units from preflight plus 10 cells at 8 units
                    // each gives 119 before any canonicalisation work is added.
                    attempt.addWork(CELL_BASE_WORK, limits);
                    final NativeCellSample sample;
                    try {
                        sample = observation.readCell(
                            column.x(),
                            Math.toIntExact(longY),
                            column.z(),
                            limits,
                            units -> attempt.addWork(units, limits));
                    } catch (final Abort abort) {
                        throw abort;
                    } catch (final RuntimeException runtimeFailure) {
                        throw abort(
                            NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
                            "native cell read failed");
                    }
                    if (sample == null) {
                        throw abort(NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
                            "native cell read returned null");
                    }
                    final String blockState = sample.exactState().blockState();
                    final String fluidState = sample.exactState().fluidState();
                    // Each state string is bounded individually here, before it enters the
                    // palettes or the aggregate total.
                    if (blockState.length() > limits.maxStateCharacters()
                        || fluidState.length() > limits.maxStateCharacters()) {
                        throw abort(
                            NativeCurrentChunkEvidenceFailure.STATE_TEXT_BUDGET_EXCEEDED,
                            "native exact state exceeds the text bound");
                    }
                    // The TreeSets hold each distinct state string once; counts on the attempt
                    // change only when a new string appears, and the palette limits are checked
                    // only then, so repeating a known state never fails the palette bound.
                    final boolean addedBlockState = uniqueBlockStates.add(blockState);
                    final boolean addedFluidState = uniqueFluidStates.add(fluidState);
                    if (addedBlockState) {
                        attempt.uniqueBlockStates = uniqueBlockStates.size();
                    }
                    if (addedFluidState) {
                        attempt.uniqueFluidStates = uniqueFluidStates.size();
                    }
                    if ((addedBlockState
                            && uniqueBlockStates.size() > limits.maxUniqueBlockStates())
                        || (addedFluidState
                            && uniqueFluidStates.size() > limits.maxUniqueFluidStates())) {
                        throw abort(
                            NativeCurrentChunkEvidenceFailure.STATE_PALETTE_BUDGET_EXCEEDED,
                            "native state palette exceeds the bound");
                    }
                    // The aggregate counts every cell's text, repeated states included, so a large
                    // slice of one state can still exhaust maxAggregateStateCharacters.
                    attempt.addStateCharacters(
                        Math.addExact(blockState.length(), fluidState.length()),
                        limits);
                    // Without complementary evidence the protection and foreign-structure facts
                    // are UNKNOWN, not inferred from the world.
                    final PhysicalEvidenceCellFacts.Protection protection =
                        safetyEvidence == null
                            ? PhysicalEvidenceCellFacts.Protection.UNKNOWN
                            : safetyEvidence.protectionAt(
                                column.x(),
                                Math.toIntExact(longY),
                                column.z());
                    final PhysicalEvidenceCellFacts.Presence foreignStructure =
                        safetyEvidence == null
                            ? PhysicalEvidenceCellFacts.Presence.UNKNOWN
                            : safetyEvidence.foreignStructureAt(
                                column.x(),
                                Math.toIntExact(longY),
                                column.z());
                    final PhysicalEvidenceCellFacts facts = new PhysicalEvidenceCellFacts(
                        sample.substrate(),
                        sample.fluid(),
                        sample.collision(),
                        sample.blockEntity(),
                        protection,
                        foreignStructure);
                    observations.add(new PhysicalEvidenceObservation(
                        column.dimension(),
                        column.x(),
                        Math.toIntExact(longY),
                        column.z(),
                        sample.exactState(),
                        facts));
                    ++attempt.cellsObserved;
                }
            }
        }
        // A pass whose observation count differs from cellsDemanded is rejected as a changed
        // demand rather than issued with partial facts.
        if (observations.size() != attempt.cellsDemanded) {
            throw abort(NativeCurrentChunkEvidenceFailure.DEMAND_IDENTITY_MISMATCH,
                "native current-chunk capture is incomplete");
        }
        // The unmodifiable copy is what both the pending record and the facts root are built from,
        // so later changes to the working list cannot reach either.
        final List<PhysicalEvidenceObservation> clean = List.copyOf(observations);
        return new Pass(clean, PendingNativeChunkEvidence.factsRoot(clean));
    }

    /**
     * No complementary evidence means nothing to check. Otherwise the binding must be reopened,
     * the evidence must have been issued for that reopened demand, and it must still report itself
     * current; any failure is REVALIDATION_CHANGED.
     */
    private static void requireSafetyCurrent(
        final NativeCurrentChunkDemandBinding binding,
        final CurrentChunkOwnershipEvidenceGate.CapturedSafetyEvidence safetyEvidence) {
        final ReopenedNativeCurrentChunkDemand reopened = binding.reopenedOrNull();
        if (safetyEvidence == null) {
            return;
        }
        if (reopened == null || !safetyEvidence.issuedFor(reopened) || !safetyEvidence.current()) {
            throw abort(
                NativeCurrentChunkEvidenceFailure.REVALIDATION_CHANGED,
                "complementary current-chunk evidence is stale or misbound");
        }
    }

    /**
     * Repeats the runtime checks that can change during a pass, comparing the tick with the value
     * recorded before it. Seeds, dimensions and authority roots are not recomputed here, since
     * they come from values that were already checked.
     */
    private static void validateStableBoundary(
        final LoadedChunkObservation observation,
        final int captureTick) {
        if (!observation.serverThread()) {
            throw abort(NativeCurrentChunkEvidenceFailure.NOT_SERVER_THREAD,
                "server thread changed during native capture");
        }
        if (!observation.serverRunning() || observation.serverStopped()) {
            throw abort(NativeCurrentChunkEvidenceFailure.SERVER_STOPPED,
                "server is no longer running during native capture");
        }
        if (observation.nativeCaptureProof() != NATIVE_CAPTURE_PROOF) {
            throw abort(NativeCurrentChunkEvidenceFailure.NATIVE_SOURCE_UNAUTHENTICATED,
                "native observation source changed during capture");
        }
        if (!observation.runtimeWorldIdentityVerified()) {
            throw abort(
                NativeCurrentChunkEvidenceFailure.RUNTIME_WORLD_IDENTITY_UNVERIFIED,
                "live world-session binding expired during native capture");
        }
        if (!observation.sameLevelInstance() || !observation.serverOwnsLevel()) {
            throw abort(NativeCurrentChunkEvidenceFailure.LEVEL_IDENTITY_MISMATCH,
                "active level identity changed during native capture");
        }
        if (!observation.chunkUseReady()) {
            throw abort(NativeCurrentChunkEvidenceFailure.CHUNK_NOT_USE_READY,
                "chunk left the completed FULL lifecycle during native capture");
        }
        if (observation.tick() != captureTick) {
            throw abort(NativeCurrentChunkEvidenceFailure.CAPTURE_EXPIRED,
                "server tick changed during native capture");
        }
        final Object installedChunk = observation.installedChunkIdentity();
        if (installedChunk == null) {
            throw abort(NativeCurrentChunkEvidenceFailure.CURRENT_CHUNK_NOT_LOADED,
                "chunk unloaded during native capture");
        }
        if (installedChunk != observation.chunkIdentity()) {
            throw abort(NativeCurrentChunkEvidenceFailure.CURRENT_CHUNK_IDENTITY_MISMATCH,
                "chunk was replaced during native capture");
        }
    }

    /**
     * Binds the epoch to the first server that captures through it; after that, a capture from any
     * other server object fails with EPOCH_SERVER_MISMATCH. A closed epoch is checked first, so it
     * reports EPOCH_CLOSED even for a different server.
     */
    private synchronized void bindEpochServer(final Object serverIdentity) {
        if (!open) {
            throw abort(NativeCurrentChunkEvidenceFailure.EPOCH_CLOSED,
                "native evidence epoch is closed");
        }
        Objects.requireNonNull(serverIdentity, "serverIdentity");
        if (!serverBound) {
            serverBound = true;
            boundServer = new WeakReference<>(serverIdentity);
            return;
        }
        if (boundServer.get() != serverIdentity) {
            throw abort(NativeCurrentChunkEvidenceFailure.EPOCH_SERVER_MISMATCH,
                "native evidence epoch belongs to another server");
        }
    }

    /**
     * Used at the end of a pass, where a closed epoch means it closed while the capture or use was
     * running, hence EPOCH_CHANGED rather than EPOCH_CLOSED.
     */
    private synchronized void ensureEpochStillOpen(final Object serverIdentity) {
        if (!open) {
            throw abort(NativeCurrentChunkEvidenceFailure.EPOCH_CHANGED,
                "native evidence epoch closed during capture");
        }
        if (!serverBound || boundServer.get() != serverIdentity) {
            throw abort(NativeCurrentChunkEvidenceFailure.EPOCH_SERVER_MISMATCH,
                "native evidence epoch server changed");
        }
    }

    private synchronized boolean isEpochOpen() {
        return open;
    }

    /**
     * A null expected identity fails like a mismatch, so pending evidence that no longer exposes a
     * recorded identity cannot pass.
     */
    private static void ensureSameIdentity(
        final Object expected,
        final Object actual,
        final NativeCurrentChunkEvidenceFailure failure,
        final String detail) {
        if (expected == null || expected != actual) {
            throw abort(failure, detail);
        }
    }

    /**
     * Each identity recorded at capture must be the same object the current observation returns;
     * equal but distinct objects fail.
     */
    private void validatePendingIdentities(
        final PendingNativeChunkEvidence evidence,
        final LoadedChunkObservation observation) {
        ensureSameIdentity(
            evidence.serverIdentityOrNull(pendingAccessIdentity),
            observation.serverIdentity(),
            NativeCurrentChunkEvidenceFailure.EPOCH_SERVER_MISMATCH,
            "server identity changed");
        ensureSameIdentity(
            evidence.levelIdentityOrNull(pendingAccessIdentity),
            observation.levelIdentity(),
            NativeCurrentChunkEvidenceFailure.LEVEL_IDENTITY_MISMATCH,
            "level identity changed");
        ensureSameIdentity(
            evidence.chunkIdentityOrNull(pendingAccessIdentity),
            observation.chunkIdentity(),
            NativeCurrentChunkEvidenceFailure.CURRENT_CHUNK_IDENTITY_MISMATCH,
            "chunk identity changed");
        ensureSameIdentity(
            evidence.worldAuthorityIdentityOrNull(pendingAccessIdentity),
            observation.worldAuthorityIdentity(),
            NativeCurrentChunkEvidenceFailure.WORLD_AUTHORITY_UNAVAILABLE,
            "world authority identity changed");
    }

    /**
     * The root recomputed by validateRuntime in this call must equal the one stored in the capture
     * receipt, so this must run after validateRuntime.
     */
    private static void validatePendingAuthorityBinding(
        final PendingNativeChunkEvidence evidence,
        final Attempt attempt) {
        if (!evidence.receipt().worldAuthorityRootSha256().equals(attempt.worldAuthorityRoot)) {
            throw abort(NativeCurrentChunkEvidenceFailure.WORLD_AUTHORITY_UNAVAILABLE,
                "world authority binding changed");
        }
    }

    /**
     * Hashes a fixed domain label followed by seed, identity root, dimension and contract root, in
     * that order; changing the label or the order changes every root and breaks comparison with
     * receipts already issued.
     */
    private static String worldAuthorityRoot(
        final long worldSeed,
        final String worldIdentityRootSha256,
        final String dimension,
        final String contractRootSha256) {
        return new CanonicalSha256(
                "dtc-road-network:native-current-chunk-world-authority:v1")
            .put(worldSeed)
            .put(worldIdentityRootSha256)
            .put(dimension)
            .put(contractRootSha256)
            .finish();
    }

    private static Object requireIdentity(final Object identity) {
        if (identity == null) {
            throw abort(NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
                "native runtime identity is absent");
        }
        return identity;
    }

    /**
     * Accepts namespace:path text of at most 256 characters; both sides are lowercase letters,
     * digits, underscore, dot and hyphen, with slashes allowed only in the path. Anything else is
     * a DIMENSION_MISMATCH.
     */
    private static String requireDimension(final String dimension) {
        if (dimension == null || dimension.length() > 256
            || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw abort(NativeCurrentChunkEvidenceFailure.DIMENSION_MISMATCH,
                "native runtime dimension is invalid");
        }
        return dimension;
    }

    /**
     * Overflow is reported under the caller's chosen failure code, so a count that cannot grow
     * further is treated as a budget failure.
     */
    private static int plusOne(
        final int value,
        final NativeCurrentChunkEvidenceFailure failure) {
        try {
            return Math.addExact(value, 1);
        } catch (final ArithmeticException exception) {
            throw abort(failure, "native evidence count overflowed");
        }
    }

    /**
     * During use the attempt's roots come from the pending record, so UNAVAILABLE_ROOT in either
     * means that record carries no demand binding.
     */
    private static boolean pendingRootsMissing(final Attempt attempt) {
        return NativeCurrentChunkEvidenceReceipt.UNAVAILABLE_ROOT.equals(attempt.demandRoot)
            || NativeCurrentChunkEvidenceReceipt.UNAVAILABLE_ROOT.equals(attempt.sliceRoot);
    }

    /**
     * A rejected capture carries no pending evidence and an UNAVAILABLE_ROOT facts root, whatever
     * the attempt has recorded.
     */
    private NativeCurrentChunkEvidenceCaptureResult rejectedCapture(
        final NativeCurrentChunkEvidenceFailure failure,
        final String detail,
        final Attempt attempt) {
        final NativeCurrentChunkEvidenceReceipt receipt = receipt(
            NativeCurrentChunkEvidenceReceipt.Phase.CAPTURE,
            attempt,
            failure,
            NativeCurrentChunkEvidenceReceipt.UNAVAILABLE_ROOT);
        return NativeCurrentChunkEvidenceCaptureResult.issue(
            RESULT_ISSUE,
            Optional.empty(),
            failure,
            detail,
            receipt);
    }

    /**
     * When pending evidence was supplied, its root is reported even on rejection, so a failed use
     * still names the evidence it concerned.
     */
    private NativeCurrentChunkEvidenceUseResult rejectedUse(
        final NativeCurrentChunkEvidenceFailure failure,
        final String detail,
        final Attempt attempt) {
        final String factsRoot = attempt.pending == null
            ? NativeCurrentChunkEvidenceReceipt.UNAVAILABLE_ROOT
            : attempt.pending.rootSha256();
        final NativeCurrentChunkEvidenceReceipt receipt = receipt(
            NativeCurrentChunkEvidenceReceipt.Phase.REVALIDATION,
            attempt,
            failure,
            factsRoot);
        return NativeCurrentChunkEvidenceUseResult.issue(
            RESULT_ISSUE,
            failure,
            detail,
            receipt);
    }

    /**
     * Copies the attempt's counters and roots into a receipt; useTick is forced to -1 for CAPTURE
     * receipts, so only revalidation receipts carry a use tick.
     */
    private NativeCurrentChunkEvidenceReceipt receipt(
        final NativeCurrentChunkEvidenceReceipt.Phase phase,
        final Attempt attempt,
        final NativeCurrentChunkEvidenceFailure failure,
        final String factsRoot) {
        return NativeCurrentChunkEvidenceReceipt.create(
            phase,
            epochOrdinal,
            attempt.captureTick,
            phase == NativeCurrentChunkEvidenceReceipt.Phase.CAPTURE ? -1 : attempt.useTick,
            attempt.columnsDemanded,
            attempt.intervalsDemanded,
            attempt.cellsDemanded,
            attempt.cellsObserved,
            attempt.uniqueBlockStates,
            attempt.uniqueFluidStates,
            attempt.stateCharacters,
            attempt.workUnits,
            attempt.callbackEntered,
            attempt.callbackCompleted,
            failure,
            attempt.dimension,
            attempt.chunk,
            attempt.worldAuthorityRoot,
            attempt.demandRoot,
            attempt.sliceRoot,
            attempt.captureFactsRoot,
            attempt.observedFactsRoot,
            factsRoot,
            attempt.limitsRoot);
    }

    private static String canonicalState(
        final String id,
        final StateHolder<?, ?> state,
        final NativeCurrentChunkEvidenceLimits limits) {
        return canonicalState(id, state, limits, units -> {
        });
    }

    /**
     * Builds id[name=value,...] with properties sorted by name, or the bare id when there are
     * none, charging the id length, the property count, the sort cost, each name plus value plus
     * two separators, and one for the closing bracket. For a 15-character id with one property
     * level=3 the text is the id plus [level=3], 24 characters, and the charge is 15 + 1 + 0 + 8 +
     * 1 = 25.
     */
    private static String canonicalState(
        final String id,
        final StateHolder<?, ?> state,
        final NativeCurrentChunkEvidenceLimits limits,
        final WorkCharger work) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(limits, "limits");
        Objects.requireNonNull(work, "work");
        if (id != null) {
            // The id length is charged before validation, so even a rejected identifier counts
            // against the work budget.
            work.charge(id.length());
        }
        if (id == null || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw abort(NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
                "registered state identifier is invalid");
        }
        final StringBuilder builder = new StringBuilder(id);
        final int propertyCount;
        final ArrayList<Property.Value<?>> dynamicProperties;
        try {
            propertyCount = state.getProperties().size();
            work.charge(propertyCount);
            dynamicProperties = new ArrayList<>(Math.min(propertyCount,
                limits.maxPropertiesPerState()));
            // Values from Port211.values must not outnumber getProperties or the per-state limit;
            // stopping at the first extra value bounds the loop even if iteration yields more than
            // the declared count.
            for (final Property.Value<?> value : Port211.values(state)) {
                if (dynamicProperties.size() >= propertyCount
                    || dynamicProperties.size() >= limits.maxPropertiesPerState()) {
                    throw abort(
                        NativeCurrentChunkEvidenceFailure
                            .STATE_PROPERTY_BUDGET_EXCEEDED,
                        "registered state properties are unstable");
                }
                if (value == null || value.property() == null
                    || value.property().getName() == null || Port211.valueName(value) == null) {
                    throw abort(NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
                        "registered state property is null");
                }
                dynamicProperties.add(value);
            }
            work.charge(propertySortWork(dynamicProperties));
            dynamicProperties.sort(
                Comparator.comparing(value -> value.property().getName()));
        } catch (final RuntimeException runtimeFailure) {
            // Aborts raised inside the loop keep their specific codes; only other runtime
            // exceptions become PUBLIC_API_FAILURE.
            if (runtimeFailure instanceof Abort abort) {
                throw abort;
            }
            throw abort(NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
                "registered state properties are unreadable");
        }
        if (propertyCount < 0 || propertyCount > limits.maxPropertiesPerState()) {
            throw abort(
                NativeCurrentChunkEvidenceFailure.STATE_PROPERTY_BUDGET_EXCEEDED,
                "registered state properties exceed the bound");
        }
        // Fewer values than declared properties is also rejected, so the declared count and the
        // iterated values must agree exactly.
        if (dynamicProperties.size() != propertyCount) {
            throw abort(
                NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
                "registered state property count changed");
        }
        int count = 0;
        String previous = "";
        for (final Property.Value<?> value : dynamicProperties) {
            final String name = value.property().getName();
            final String renderedValue = Port211.valueName(value);
            work.charge(Math.addExact(
                2L,
                Math.addExact((long) name.length(), renderedValue.length())));
            // After sorting, each name must be strictly greater than the one before; a repeated
            // property name fails here instead of being rendered twice.
            if (name.compareTo(previous) <= 0) {
                throw abort(
                    NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
                    "registered state properties are non-canonical");
            }
            builder.append(count == 0 ? '[' : ',').append(name).append('=')
                .append(renderedValue);
            // The + 1 reserves room for the closing bracket, so text that would reach the limit
            // only once ']' is appended fails inside the loop.
            if (builder.length() + 1 > limits.maxStateCharacters()) {
                throw abort(
                    NativeCurrentChunkEvidenceFailure.STATE_TEXT_BUDGET_EXCEEDED,
                    "canonical registered state exceeds the text bound");
            }
            previous = name;
            ++count;
        }
        if (count != 0) {
            work.charge(1L);
            builder.append(']');
        }
        if (builder.length() > limits.maxStateCharacters()) {
            throw abort(
                NativeCurrentChunkEvidenceFailure.STATE_TEXT_BUDGET_EXCEEDED,
                "canonical registered state exceeds the text bound");
        }
        return builder.toString();
    }

    /**
     * Estimates sort cost as count times (ceil(log2 count) + 1) times (longest name + 1); fewer
     * than two properties cost nothing. Five properties with a longest name of 6 give 33 -
     * numberOfLeadingZeros(4) = 4, so 5 * 4 * 7 = 140 units.
     */
    private static long propertySortWork(
        final List<Property.Value<?>> properties) {
        final int propertyCount = properties.size();
        if (propertyCount < 2) {
            return 0L;
        }
        int longestName = 0;
        for (final Property.Value<?> value : properties) {
            longestName = Math.max(longestName, value.property().getName().length());
        }
        return Math.multiplyExact(
            Math.multiplyExact(
                (long) propertyCount,
                33 - Integer.numberOfLeadingZeros(propertyCount - 1)),
            Math.addExact(longestName, 1L));
    }

    /**
     * Classifies by the identifier before any '[' in the canonical text: a state rendered as
     * minecraft:flowing_water[falling=false] yields minecraft:flowing_water and so WATER. An empty
     * fluid is NONE and any unlisted identifier is OTHER.
     */
    private static PhysicalEvidenceCellFacts.Fluid fluidFact(
        final net.minecraft.world.level.material.FluidState fluid,
        final String stableFluidState) {
        if (fluid.isEmpty()) {
            return PhysicalEvidenceCellFacts.Fluid.NONE;
        }
        final String fluidId = stableFluidState.substring(
            0,
            Math.max(0, stableFluidState.indexOf('[') < 0
                ? stableFluidState.length()
                : stableFluidState.indexOf('[')));
        return switch (fluidId) {
            case "minecraft:water", "minecraft:flowing_water" ->
                PhysicalEvidenceCellFacts.Fluid.WATER;
            case "minecraft:lava", "minecraft:flowing_lava" ->
                PhysicalEvidenceCellFacts.Fluid.LAVA;
            default -> PhysicalEvidenceCellFacts.Fluid.OTHER;
        };
    }

    /**
     * Blocks with a dynamic shape are classified before any shape is queried; the rest are
     * measured against an empty getter at the origin, so neighbouring blocks do not affect the
     * result.
     */
    private static PhysicalEvidenceCellFacts.Collision collisionFact(
        final net.minecraft.world.level.block.state.BlockState state) {
        if (state.getBlock().hasDynamicShape()) {
            return PhysicalEvidenceCellFacts.Collision.DYNAMIC;
        }
        if (state.getCollisionShape(
            net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
            net.minecraft.core.BlockPos.ZERO).isEmpty()) {
            return PhysicalEvidenceCellFacts.Collision.NONE;
        }
        return state.isCollisionShapeFullBlock(
            net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
            net.minecraft.core.BlockPos.ZERO)
            ? PhysicalEvidenceCellFacts.Collision.FULL_CUBE
            : PhysicalEvidenceCellFacts.Collision.PARTIAL;
    }

    /**
     * Falling blocks are checked first, so a falling block is FALLING whatever its collision. Air,
     * water and lava blocks are AIR only with no collision, otherwise UNSUITABLE; every other
     * block is SOLID only with a full-cube collision, so PARTIAL, DYNAMIC or NONE give UNSUITABLE.
     */
    static PhysicalEvidenceCellFacts.Substrate substrateFact(
        final net.minecraft.world.level.block.state.BlockState state,
        final PhysicalEvidenceCellFacts.Collision collision) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(collision, "collision");
        if (collision == PhysicalEvidenceCellFacts.Collision.UNKNOWN) {
            throw new IllegalArgumentException("UNKNOWN_NATIVE_COLLISION");
        }
        if (state.getBlock() instanceof FallingBlock) {
            return PhysicalEvidenceCellFacts.Substrate.FALLING;
        }
        if (state.isAir() || state.getBlock() == Blocks.WATER
            || state.getBlock() == Blocks.LAVA) {
            return collision == PhysicalEvidenceCellFacts.Collision.NONE
                ? PhysicalEvidenceCellFacts.Substrate.AIR
                : PhysicalEvidenceCellFacts.Substrate.UNSUITABLE;
        }
        return collision == PhysicalEvidenceCellFacts.Collision.FULL_CUBE
            ? PhysicalEvidenceCellFacts.Substrate.SOLID
            : PhysicalEvidenceCellFacts.Substrate.UNSUITABLE;
    }

    /**
     * Returns rather than throws, so callers write throw abort(...) and the compiler sees each
     * failing branch end.
     */
    private static Abort abort(
        final NativeCurrentChunkEvidenceFailure failure,
        final String detail) {
        return new Abort(failure, detail);
    }

    /**
     * One read of the slice: the ordered immutable observations and the facts root computed from
     * them.
     */
    private record Pass(
        List<PhysicalEvidenceObservation> observations,
        String rootSha256) {
    }

    /**
     * Mutable record of one capture or use, filled as each step succeeds so a receipt built at any
     * failure point shows how far the work got.
     */
    private static final class Attempt {
        private NativeCurrentChunkEvidenceLimits limits;
        private String limitsRoot;
        private PendingNativeChunkEvidence pending;
        /**
         * Ticks stay -1 until recorded, which is what receipts show for a failure before the tick
         * was read.
         */
        private int captureTick = -1;
        private int useTick = -1;
        private int columnsDemanded;
        private int intervalsDemanded;
        private int cellsDemanded;
        private int cellsObserved;
        private int uniqueBlockStates;
        private int uniqueFluidStates;
        private long stateCharacters;
        private long workUnits;
        private boolean callbackEntered;
        private boolean callbackCompleted;
        /**
         * The receipt's dimension, chunk and roots start from these values and are replaced by
         * bindDemand, validateRuntime or forUse when those run.
         */
        private String dimension = "b7_roads:unknown";
        private ChunkKey chunk = new ChunkKey(0, 0);
        private String worldAuthorityRoot =
            NativeCurrentChunkEvidenceReceipt.UNAVAILABLE_ROOT;
        private String demandRoot = NativeCurrentChunkEvidenceReceipt.UNAVAILABLE_ROOT;
        private String sliceRoot = NativeCurrentChunkEvidenceReceipt.UNAVAILABLE_ROOT;
        private String captureFactsRoot = NativeCurrentChunkEvidenceReceipt.UNAVAILABLE_ROOT;
        private String observedFactsRoot = NativeCurrentChunkEvidenceReceipt.UNAVAILABLE_ROOT;

        private Attempt(final NativeCurrentChunkEvidenceLimits limits) {
            // A null limits argument falls back to the defaults, so every attempt has limits and a
            // limits root for its receipt.
            this.limits = limits == null ? NativeCurrentChunkEvidenceLimits.defaults() : limits;
            this.limitsRoot = this.limits.rootSha256();
        }

        /**
         * Builds a use attempt from the pending evidence's own record before anything is
         * validated, so even an immediate rejection reports the captured values. The use tick is
         * read defensively: a negative value or a failing call leaves it at -1.
         */
        private static Attempt forUse(
            final PendingNativeChunkEvidence pending,
            final LoadedChunkObservation observation,
            final Object accessIdentity) {
            final Attempt attempt = new Attempt(null);
            attempt.pending = pending;
            if (pending != null) {
                attempt.captureTick = pending.captureTick();
                attempt.columnsDemanded = pending.receipt().columnsDemanded();
                attempt.intervalsDemanded = pending.receipt().intervalsDemanded();
                attempt.cellsDemanded = pending.cellCount();
                attempt.dimension = pending.dimension();
                attempt.chunk = pending.chunk();
                attempt.worldAuthorityRoot = pending.receipt().worldAuthorityRootSha256();
                attempt.demandRoot = pending.demandRootSha256();
                attempt.sliceRoot = pending.sliceRootSha256();
                attempt.captureFactsRoot = pending.factsRootSha256();
                attempt.limitsRoot = pending.receipt().limitsRootSha256();
            }
            if (observation != null) {
                try {
                    final int tick = observation.tick();
                    if (tick >= 0) {
                        attempt.useTick = tick;
                    }
                } catch (final RuntimeException tickFailure) {
                    attempt.useTick = -1;
                }
            }
            return attempt;
        }

        /**
         * The stored limits must still hash to the limits root copied from the receipt; only then
         * do they replace the defaults, and the demanded counts are re-derived from the stored
         * slice.
         */
        private void bindPendingInternals(
            final PendingNativeChunkEvidence pending,
            final Object accessIdentity) {
            final NativeCurrentChunkEvidenceLimits pendingLimits = pending.limits(accessIdentity);
            if (!pendingLimits.rootSha256().equals(limitsRoot)) {
                throw abort(
                    NativeCurrentChunkEvidenceFailure.DEMAND_IDENTITY_MISMATCH,
                    "pending native evidence limits changed");
            }
            limits = pendingLimits;
            final PhysicalEvidenceChunk slice = pending.slice(accessIdentity);
            columnsDemanded = slice.columns().size();
            intervalsDemanded = slice.intervals();
            cellsDemanded = slice.uniqueCells();
        }

        private void bindDemand(
            final PreparedPhysicalEvidenceDemand demand,
            final PhysicalEvidenceChunk slice) {
            // Does nothing when either part is null, so rejection paths can call it without
            // checking.
            if (demand == null || slice == null) {
                return;
            }
            bindDemand(NativeCurrentChunkDemandBinding.prepared(demand, slice));
        }

        /**
         * Copies the roots, address and declared counts from the binding's slice into the receipt
         * fields.
         */
        private void bindDemand(final NativeCurrentChunkDemandBinding binding) {
            if (binding == null) {
                return;
            }
            final PhysicalEvidenceChunk slice = binding.slice();
            demandRoot = binding.rootSha256();
            sliceRoot = slice.rootSha256();
            dimension = slice.dimension();
            chunk = slice.chunk();
            columnsDemanded = slice.columns().size();
            intervalsDemanded = slice.intervals();
            cellsDemanded = slice.uniqueCells();
        }

        private void addStateCharacters(
            final long value,
            final NativeCurrentChunkEvidenceLimits limits) {
            // Overflow and the aggregate bound both report STATE_TEXT_BUDGET_EXCEEDED, so callers
            // see one failure for too much text however it arises.
            try {
                stateCharacters = Math.addExact(stateCharacters, value);
            } catch (final ArithmeticException exception) {
                throw abort(NativeCurrentChunkEvidenceFailure.STATE_TEXT_BUDGET_EXCEEDED,
                    "aggregate native state text overflowed");
            }
            if (stateCharacters > limits.maxAggregateStateCharacters()) {
                throw abort(NativeCurrentChunkEvidenceFailure.STATE_TEXT_BUDGET_EXCEEDED,
                    "aggregate native state text exceeds the bound");
            }
        }

        /**
         * Rejects negative charges, then adds with overflow checks and compares with maxWorkUnits:
         * at 995 units with a limit of 1000, a charge of 8 brings the total to 1003 and aborts.
         */
        private void addWork(
            final long value,
            final NativeCurrentChunkEvidenceLimits limits) {
            if (value < 0L) {
                throw abort(NativeCurrentChunkEvidenceFailure.WORK_BUDGET_EXCEEDED,
                    "native evidence work amount is negative");
            }
            try {
                workUnits = Math.addExact(workUnits, value);
            } catch (final ArithmeticException exception) {
                throw abort(NativeCurrentChunkEvidenceFailure.WORK_BUDGET_EXCEEDED,
                    "native evidence work overflowed");
            }
            if (workUnits > limits.maxWorkUnits()) {
                throw abort(NativeCurrentChunkEvidenceFailure.WORK_BUDGET_EXCEEDED,
                    "native evidence work exceeds the bound");
            }
        }
    }

    /**
     * Answers every observation query from one level, chunk and publication, with the server taken
     * from the level at construction. The READY capability is optional; when absent,
     * runtimeWorldIdentityVerified is false and worldAuthorityIdentity is the publication itself.
     */
    private static final class MinecraftLoadedChunkObservation
        implements LoadedChunkObservation {
        private final ServerLevel level;
        private final LevelChunk chunk;
        private final VerifiedGatewayPublication authority;
        private final GatewayPublicationRuntimeReady.Capability runtimeAuthority;
        private final MinecraftServer server;
        private Registry<Block> blocks;
        private Registry<Fluid> fluids;

        private MinecraftLoadedChunkObservation(
            final ServerLevel level,
            final LevelChunk chunk,
            final VerifiedGatewayPublication authority) {
            this(level, chunk, authority, null);
        }

        private MinecraftLoadedChunkObservation(
            final ServerLevel level,
            final LevelChunk chunk,
            final VerifiedGatewayPublication authority,
            final GatewayPublicationRuntimeReady.Capability runtimeAuthority) {
            this.level = Objects.requireNonNull(level, "level");
            this.chunk = Objects.requireNonNull(chunk, "chunk");
            this.authority = Objects.requireNonNull(authority, "authority");
            this.runtimeAuthority = runtimeAuthority;
            this.server = Objects.requireNonNull(level.getServer(), "server");
        }

        @Override public Object nativeCaptureProof() { return NATIVE_CAPTURE_PROOF; }
        @Override public boolean serverThread() { return server.isSameThread(); }
        @Override public boolean serverRunning() { return server.isRunning(); }
        @Override public boolean serverStopped() { return server.isStopped(); }
        @Override public boolean sameLevelInstance() { return chunk.getLevel() == level; }
        /**
         * The server's level for this dimension must be this exact instance, so a level no longer
         * registered with the server fails.
         */
        @Override public boolean serverOwnsLevel() { return server.getLevel(level.dimension()) == level; }

        /**
         * Use-ready means the visible and updating holders are the same object with no load in
         * progress, the holder's FULL-status chunk and the chunk source's current chunk are both
         * this chunk, and the chunk's own full status is at least FULL.
         */
        @Override
        public boolean chunkUseReady() {
            final long packedChunk = chunk.getPos().toLong();
            final ChunkHolder visible =
                level.getChunkSource().chunkMap.getVisibleChunkIfPresent(packedChunk);
            final ChunkHolder updating =
                level.getChunkSource().chunkMap.getUpdatingChunkIfPresent(packedChunk);
            final var fullStatus = chunk.getFullStatus();
            return visible != null
                && visible == updating
                && visible.currentlyLoading == null
                && visible.getChunkIfPresent(net.minecraft.world.level.chunk.status.ChunkStatus.FULL)
                    == chunk
                && level.getChunkSource().getChunkNow(chunk.getPos().x, chunk.getPos().z) == chunk
                && fullStatus != null
                && fullStatus.isOrAfter(net.minecraft.server.level.FullChunkStatus.FULL);
        }

        @Override
        public boolean runtimeWorldIdentityVerified() {
            if (runtimeAuthority == null) {
                return false;
            }
            return readyMatchesCurrentPublication();
        }

        @Override
        public Object serverIdentity() { return server; }

        @Override
        public Object levelIdentity() { return level; }

        @Override
        public Object chunkIdentity() { return chunk; }

        /**
         * getChunkNow returns the chunk currently installed at this position, which
         * validateRuntime compares by reference with the supplied chunk.
         */
        @Override
        public Object installedChunkIdentity() {
            return level.getChunkSource().getChunkNow(chunk.getPos().x, chunk.getPos().z);
        }

        @Override
        public Object worldAuthorityIdentity() {
            // With a capability, the capability object rather than the publication is the identity
            // recorded and later compared by reference.
            return runtimeAuthority == null ? authority : runtimeAuthority;
        }

        @Override
        public long worldSeed() { return level.getSeed(); }

        @Override
        public long authorityWorldSeed() { return authority.worldSeed(); }

        @Override
        public String dimension() { return level.dimension().location().toString(); }

        @Override
        public String authorityDimension() { return authority.dimension(); }

        @Override
        public String authorityWorldIdentityRootSha256() {
            return authority.worldIdentityRootSha256();
        }

        @Override
        public String authorityContractRootSha256() {
            return authority.contractRootSha256();
        }

        @Override
        public ChunkKey chunk() { return new ChunkKey(chunk.getPos().x, chunk.getPos().z); }

        @Override
        public int minimumBuildY() { return level.getMinBuildHeight(); }

        /**
         * Derived from the level each time it is asked: a minimum of 0 with a height of 256 gives
         * 255. A height of zero or less aborts instead of producing an inverted range.
         */
        @Override
        public int maximumBuildYInclusive() {
            final int height = level.getHeight();
            if (height <= 0) {
                throw abort(NativeCurrentChunkEvidenceFailure.PUBLIC_API_FAILURE,
                    "native build height is not positive");
            }
            return Math.addExact(level.getMinBuildHeight(), height - 1);
        }

        @Override
        public int tick() { return server.getTickCount(); }

        /**
         * Reads block and fluid state at one position from the supplied chunk, requires them to
         * agree and to be registered, canonicalises both, and derives the cell facts. Block
         * entities count as present when either the live map or pending NBT holds one, provided
         * the two sources agree with each other and with the block state.
         */
        @Override
        public NativeCellSample readCell(
            final int x,
            final int y,
            final int z,
            final NativeCurrentChunkEvidenceLimits limits,
            final WorkCharger work) {
            final BlockPos position = new BlockPos(x, y, z);
            final net.minecraft.world.level.block.state.BlockState blockState =
                Objects.requireNonNull(chunk.getBlockState(position), "blockState");
            final net.minecraft.world.level.material.FluidState fluidState =
                Objects.requireNonNull(chunk.getFluidState(position), "fluidState");
            // The block state's own fluid state must equal the fluid state the chunk reports at
            // that position.
            if (!blockState.getFluidState().equals(fluidState)) {
                throw abort(NativeCurrentChunkEvidenceFailure.BLOCK_FLUID_STATE_MISMATCH,
                    "chunk block and fluid states disagree");
            }
            // Registries are looked up on first use and cached for this observation, so later
            // cells reuse them.
            ensureRegistries();
            final net.minecraft.resources.ResourceLocation blockId =
                blocks.getKey(blockState.getBlock());
            // The key must map back to the same block object, so a block whose key resolves
            // elsewhere is treated as unregistered.
            if (blockId == null || blocks.get(blockId) != blockState.getBlock()) {
                throw abort(NativeCurrentChunkEvidenceFailure.UNREGISTERED_BLOCK_STATE,
                    "chunk block state is not registered");
            }
            final net.minecraft.resources.ResourceLocation fluidId =
                fluids.getKey(fluidState.getType());
            if (fluidId == null || fluids.get(fluidId) != fluidState.getType()) {
                throw abort(NativeCurrentChunkEvidenceFailure.UNREGISTERED_FLUID_STATE,
                    "chunk fluid state is not registered");
            }
            final String blockStateId = canonicalState(blockId.toString(), blockState, limits, work);
            final String fluidStateId = canonicalState(fluidId.toString(), fluidState, limits, work);
            final Map<BlockPos, BlockEntity> blockEntities =
                Objects.requireNonNull(chunk.getBlockEntities(), "blockEntities");
            final boolean mapContainsBlockEntity = blockEntities.containsKey(position);
            final BlockEntity mapBlockEntity = blockEntities.get(position);
            final boolean nbtContainsBlockEntity = chunk.getBlockEntityNbt(position) != null;
            // Storage is inconsistent when the map holds the key with a null value, when both the
            // map and pending NBT hold an entry, or when either holds one while the block state
            // has no block entity.
            if ((mapContainsBlockEntity && mapBlockEntity == null)
                || (mapContainsBlockEntity && nbtContainsBlockEntity)
                || ((mapContainsBlockEntity || nbtContainsBlockEntity)
                    && !blockState.hasBlockEntity())) {
                throw abort(NativeCurrentChunkEvidenceFailure.BLOCK_ENTITY_STORAGE_INCONSISTENT,
                    "chunk block-entity storage is inconsistent");
            }
            final PhysicalEvidenceCellFacts.Collision collision = collisionFact(blockState);
            return new NativeCellSample(
                new PhysicalEvidenceExactState(blockStateId, fluidStateId),
                substrateFact(blockState, collision),
                fluidFact(fluidState, fluidStateId),
                collision,
                mapContainsBlockEntity || nbtContainsBlockEntity
                    ? PhysicalEvidenceCellFacts.Presence.PRESENT
                    : PhysicalEvidenceCellFacts.Presence.ABSENT);
        }

        /**
         * An absent registry makes orElseThrow fail; readPass reports that as PUBLIC_API_FAILURE.
         */
        private void ensureRegistries() {
            if (blocks != null && fluids != null) {
                return;
            }
            final RegistryAccess access =
                Objects.requireNonNull(level.registryAccess(), "registryAccess");
            blocks = access.registry(Registries.BLOCK).orElseThrow();
            fluids = access.registry(Registries.FLUID).orElseThrow();
        }

        /**
         * The capability must yield an index, accept it as current for this server and its data
         * path, and still be the installed READY capability. The indexed world identity must then
         * match the level and the publication on seed, dimension, Y range and identity root, and
         * one indexed city must have the publication's city id and contract root. Any exception
         * along the way counts as not verified.
         */
        private boolean readyMatchesCurrentPublication() {
            try {
                final GatewayPublicationIndexV1 publication =
                    runtimeAuthority.index();
                if (publication == null) {
                    return false;
                }
                runtimeAuthority.requireCurrent(
                    server,
                    Port211.dataPath(server),
                    publication);
                if (GatewayPublicationRuntimeReady.INSTANCE.current(server)
                        .orElse(null) != runtimeAuthority) {
                    return false;
                }
                final CityRoadGatewayContractV1.WorldIdentity identity =
                    publication.generation().world();
                return identity.worldSeed() == level.getSeed()
                    && identity.worldSeed() == authority.worldSeed()
                    && identity.dimensionId()
                        .equals(level.dimension().location().toString())
                    && identity.dimensionId().equals(authority.dimension())
                    && identity.minimumY() == level.getMinBuildHeight()
                    && identity.maximumYExclusive()
                        == level.getMaxBuildHeight() - 1
                    && identity.worldIdentityRootSha256()
                        .equals(authority.worldIdentityRootSha256())
                    && publication.cities().stream()
                        .anyMatch(entry -> entry.cityId()
                            .equals(authority.cityId())
                            && entry.contractRootSha256()
                                .equals(authority.contractRootSha256()));
            } catch (final RuntimeException publicationFailure) {
                return false;
            }
        }
    }

    /**
     * Carries a failure code out of nested checks; the message is bounded by boundedDetail, and
     * the constructor flags disable suppression and stack-trace capture.
     */
    private static final class Abort extends RuntimeException {
        private final NativeCurrentChunkEvidenceFailure failure;

        private Abort(
            final NativeCurrentChunkEvidenceFailure failure,
            final String detail) {
            super(NativeCurrentChunkEvidenceCaptureResult.boundedDetail(detail),
                null, false, false);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }
}
