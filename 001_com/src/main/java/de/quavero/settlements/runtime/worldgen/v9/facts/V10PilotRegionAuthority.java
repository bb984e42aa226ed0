/*
 * Publishes a single immutable V10 pilot region policy for each server session and then guards
 * every reader of that policy against identity drift. beginServerSession opens a BOOTSTRAP
 * session. captureInitialWorlds or publishRegisteredLevel checks the server and level, then
 * publishGeneration claims the dimension through the load-generation coordinator, issues the
 * policy, wraps it in an Epoch, publishes it to the EpochCell and freezes the SessionFreezeCell
 * with a FrozenSession receipt. Worldgen hot paths pin the current epoch by reference count, so
 * the epoch's cleanup waits until every pin closes. Reload hooks and the prepare-levels guard
 * compare live server identities with the frozen receipt and poison the session on a mismatch,
 * which disables the hot paths until the session is stopped and begun again.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.v10.CityWorldV10Versions;
import de.quavero.settlements.runtime.worldgen.v10.V10LiveReloadRejectedException;
import de.quavero.settlements.runtime.worldgen.v10.V10PilotPolicyUnavailableException;
import de.quavero.settlements.runtime.worldgen.v10.V10PilotRegionPolicy;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.slf4j.Logger;

/**
 * Publishes one immutable V10 pilot region policy per server session.
 *
 * <p>At most one V10 dimension is supported.</p>
 */
public final class V10PilotRegionAuthority {
    /**
     * Maximum number of V10 dimensions supported.
     */
    static final int HARD_MAX_V10_DIMENSIONS = 1;

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Holds at most one current epoch for the whole process. Hot paths read it without locking and
     * pin it. Publication is the only way in, and only a clear empties it.
     */
    private static final EpochCell<ActiveGeneration> GENERATIONS = new EpochCell<>();
    /**
     * Moves the session STOPPED, then BOOTSTRAP, then V10_ACTIVE_FROZEN. A separate poison flag
     * blocks use of the frozen state without changing that state.
     */
    private static final SessionFreezeCell<FrozenSession> SESSION = new SessionFreezeCell<>();
    /**
     * One counter serves both epoch publication and protected-consumer starts, so comparing a
     * consumer's number with an epoch's publicationOrder shows which came first. It is reset to
     * zero only when a session begins.
     */
    private static final AtomicLong ORDER = new AtomicLong();
    /**
     * Set by validateServerRequest to the first server instance that passes its checks. Every
     * later request in the same session must come from that same instance, or it is rejected as
     * WRONG_SERVER.
     */
    private static MinecraftServer serverIdentity;
    /**
     * Last summary routed through remember. It is cleared when a session begins or ends.
     */
    private static CaptureSummary latestSummary;

    private V10PilotRegionAuthority() {
    }

    /**
     * The epoch is cleared before the state check, so a stale epoch is retired even if this call
     * then throws because the previous session was never stopped.
     */
    static synchronized void beginServerSession() {
        GENERATIONS.clear();
        if (!SESSION.begin()) throw new IllegalStateException("V10 bootstrap session was already active");
        serverIdentity = null;
        latestSummary = null;
        ORDER.set(0L);
    }

    /**
     * Retiring the epoch runs its cleanup at once if nothing is pinned; otherwise the last closing
     * pin runs it. Stopping also clears any poison, but ORDER is only reset by the next
     * beginServerSession.
     */
    static synchronized void endServerSession() {
        GENERATIONS.clear();
        SESSION.stop();
        serverIdentity = null;
        latestSummary = null;
    }

    /**
     * Finds the single V10 level among the server's registered levels, if any, and publishes its policy.
     */
    static synchronized CaptureSummary captureInitialWorlds(MinecraftServer server) {
        // This validation runs first and, on the first accepted call, records the server identity
        // for the session.
        CaptureSummary rejection = validateServerRequest(server);
        if (rejection != null) return rejection;
        List<ServerLevel> levels;
        boolean levelsExist;
        // Reading the level set and inspecting each generator both happen in this try, so an
        // exception from either becomes SOURCE_FAILURE instead of escaping.
        try {
            levels = new ArrayList<>();
            for (ServerLevel level : server.getAllLevels()) levels.add(level);
            // Emptiness is recorded before filtering. That separates a server with no levels yet
            // (deferred, not remembered) from one whose levels simply use no V10 generator (not
            // applicable).
            levelsExist = !levels.isEmpty();
            levels = collectV10Levels(levels);
        } catch (RuntimeException failure) {
            return remember(CaptureSummary.resourceUnknown(
                    Reason.SOURCE_FAILURE, "the server level set could not be read"));
        }
        if (!levelsExist) return CaptureSummary.deferred("the committed loader generation is waiting for registered levels");
        if (levels.isEmpty()) return remember(CaptureSummary.notApplicable(
                "the registered levels select no V10 generator"));
        // For example, if both the overworld and a second dimension select the V10 generator, two
        // matches remain and the capture is rejected as DIMENSION_LIMIT.
        if (levels.size() != 1) return remember(CaptureSummary.invalid(Reason.DIMENSION_LIMIT,
                "Gate 0A permits exactly one V10 dimension"));
        // Exactly one element is left here, so getFirst picks that level.
        return publishGeneration(levels.getFirst());
    }

    /**
     * Exact concrete-level seam. Non-overworld levels and non-V10 generators remain outside 0A.
     */
    static synchronized CaptureSummary publishRegisteredLevel(ServerLevel level) {
        // A null level is rejected before any server check, so it never sets serverIdentity.
        if (level == null) return CaptureSummary.invalid(Reason.MALFORMED_REQUEST,
                "a concrete registered ServerLevel is required");
        MinecraftServer server = level.getServer();
        CaptureSummary rejection = validateServerRequest(server);
        if (rejection != null) return rejection;
        // Compared by reference: the level passed in must be the very instance the server holds
        // for its dimension, not just a level with the same key.
        if (server.getLevel(level.dimension()) != level) return CaptureSummary.invalid(
                Reason.WRONG_LEVEL_REGISTRATION, "the level-load seam does not expose the exact registered level");
        // Non-overworld levels return without updating latestSummary, while a non-V10 overworld
        // below is remembered.
        if (!Level.OVERWORLD.equals(level.dimension())) return CaptureSummary.notApplicable(
                "non-overworld levels are outside Gate 0A");
        if (!(level.getChunkSource().getGenerator() instanceof DtcCityWorldV10ChunkGenerator)) {
            return remember(CaptureSummary.notApplicable("the real registered overworld does not select the V10 generator"));
        }
        return publishGeneration(level);
    }

    /**
     * Not synchronized; every read goes through atomic cells. Outside a frozen session it returns
     * empty, so reloads proceed as usual.
     */
    static Optional<V10LiveReloadRejectedException> rejectLiveReloadIfFrozen(MinecraftServer server) {
        if (SESSION.state() != SessionState.V10_ACTIVE_FROZEN) return Optional.empty();
        if (SESSION.poisoned()) return Optional.of(V10LiveReloadRejectedException.sessionDrift(
                "the frozen V10 session was already poisoned"));
        FrozenSession frozen = SESSION.frozenValue();
        // If every frozen identity still matches, the reload is refused as restart-required and
        // the session stays unpoisoned.
        if (frozen != null && frozen.isCurrent(server, GENERATIONS.current())) {
            return Optional.of(V10LiveReloadRejectedException.restartRequired());
        }
        // Any mismatch, including a missing frozen value, poisons the session, so all later calls
        // take the poisoned branch above.
        SESSION.poison("active loader, pack, generator, policy, or generation identity drifted");
        return Optional.of(V10LiveReloadRejectedException.sessionDrift(
                "active loader, pack, generator, policy, or generation identity drifted"));
    }

    /**
     * Once the session is frozen, this always poisons and throws. The server and candidate are
     * only checked to choose between the two detail messages.
     */
    static void rejectUnexpectedReloadTail(
            MinecraftServer server, ReloadableServerResources candidate) {
        if (SESSION.state() != SessionState.V10_ACTIVE_FROZEN) return;
        FrozenSession frozen = SESSION.frozenValue();
        // registryAccessIdentity holds the managers object captured at freeze, so this reference
        // check asks whether the candidate is the frozen resources instance.
        String detail = frozen != null
                && frozen.server == server
                && frozen.registryAccessIdentity == candidate
                        ? "a frozen V10 session reached the forbidden reload apply tail"
                        : "the reload apply tail exposed foreign V10 session identities";
        SESSION.poison(detail);
        throw V10LiveReloadRejectedException.sessionDrift(detail);
    }

    /**
     * Checks run in this order: the exact server thread, a registered overworld, the V10 generator
     * (any other generator returns quietly), a frozen unpoisoned session, an epoch bound to this
     * generator, dimension and seed, a current receipt, and finally a current coordinator lease.
     */
    static void requireReadyAtPrepareLevels(MinecraftServer server) {
        if (server == null || !server.isSameThread()) {
            throw new IllegalStateException("V10 prepare-level guard requires the exact server thread");
        }
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        if (overworld == null) throw new IllegalStateException(
                "prepareLevels started without a registered overworld");
        if (!(overworld.getChunkSource().getGenerator() instanceof DtcCityWorldV10ChunkGenerator generator)) return;
        FrozenSession frozen = SESSION.frozenValue();
        if (SESSION.state() != SessionState.V10_ACTIVE_FROZEN || SESSION.poisoned() || frozen == null) {
            throw new IllegalStateException("V10 prepareLevels started without its frozen bootstrap session");
        }
        Epoch<ActiveGeneration> epoch = GENERATIONS.current();
        if (epoch == null || !epoch.binds(generator,
                overworld.dimension().location().toString(), overworld.getSeed())) {
            throw new IllegalStateException("V10 prepareLevels started without its exact published policy");
        }
        // Only receipt drift poisons the session here; the other failures throw without poisoning.
        if (!frozen.isCurrent(server, epoch)) {
            SESSION.poison("prepareLevels observed V10 bootstrap identity drift");
            throw new IllegalStateException("V10 prepareLevels session is stale against its bootstrap receipt");
        }
        ActiveGeneration active = epoch.value();
        // Revalidates the claim capability kept by the active generation. The coordinator must
        // report CURRENT and return that same capability instance.
        V9RuntimeLoadGenerationCoordinator.ValidationResult current =
                active.coordinator.validateCurrent(active.capability, overworld);
        if (current.status() != V9RuntimeLoadGenerationCoordinator.ValidationStatus.CURRENT
                || current.capability().orElse(null) != active.capability) {
            throw new IllegalStateException("V10 prepareLevels policy is stale against the current load generation");
        }
        // Success is only logged; nothing is returned or changed.
        LOGGER.info("V10_PREPARE_LEVELS_GUARD_READY loadGeneration={} policyRoot={} order={}",
                epoch.loadGeneration(), active.policy().policyRoot(), epoch.publicationOrder());
    }

    /**
     * Returns the current exact policy for the supplied stable generator.
     */
    public static Optional<V10PilotRegionPolicy.Ready> boundPilotPolicy(DtcCityWorldV10ChunkGenerator generator) {
        // Every failure path returns empty instead of throwing, so callers can probe without
        // handling exceptions.
        FrozenSession frozen = SESSION.frozenValue();
        if (generator == null || SESSION.poisoned() || SESSION.state() != SessionState.V10_ACTIVE_FROZEN
                || frozen == null || frozen.generator != generator) return Optional.empty();
        // Retries only when tryPin loses a race because the epoch changed between the read and the
        // pin. It exits with empty once the current epoch is null or belongs to another generator.
        while (true) {
            Epoch<ActiveGeneration> epoch = GENERATIONS.current();
            if (epoch == null || epoch.generatorIdentity() != generator) return Optional.empty();
            EpochPin<ActiveGeneration> pin = GENERATIONS.tryPin(epoch);
            if (pin == null) continue;
            try {
                return Optional.of(pin.value().policy());
            } finally {
                // The pin is released before the caller sees the policy, so the returned reference
                // is not protected by a pin.
                pin.close();
            }
        }
    }

    /**
     * Takes no pin. It is true only when the frozen receipt's epoch is the current epoch and
     * belongs to this generator instance, as seen at the moment of the reads.
     */
    public static boolean hasPublishedPolicy(DtcCityWorldV10ChunkGenerator generator) {
        FrozenSession frozen = SESSION.frozenValue();
        Epoch<ActiveGeneration> epoch = GENERATIONS.current();
        return generator != null && !SESSION.poisoned()
                && SESSION.state() == SessionState.V10_ACTIVE_FROZEN
                && frozen != null && epoch == frozen.epoch
                && epoch.generatorIdentity() == generator;
    }

    /**
     * FEATURES protection requires an exact, declared, fail-closed source identity, not merely the supplied chunk.
     */
    public static DecorationAccess openDecorationSource(
            DtcCityWorldV10ChunkGenerator generator, Object featureLevelProvider, ChunkAccess chunk) {
        // The session is checked before any argument, so a poisoned or unfrozen session reports
        // that state even for malformed input.
        requireFrozenSessionForHotpath("FEATURES");
        if (!(featureLevelProvider instanceof WorldGenRegion region) || chunk == null) {
            throw unavailable(V10PilotPolicyUnavailableException.Reason.SOURCE_REGION_MISMATCH,
                    "V10 FEATURES requires the exact engine-owned WorldGenRegion and source chunk");
        }
        // The region's center must be the chunk being decorated. For example, a region centered at
        // (3,-2) with a chunk at (3,-1) is rejected as CENTER_MISMATCH.
        if (!region.getCenter().equals(chunk.getPos())) {
            throw unavailable(V10PilotPolicyUnavailableException.Reason.CENTER_MISMATCH,
                    "V10 FEATURES source and WorldGenRegion center differ");
        }
        EpochPin<ActiveGeneration> pin = pinCurrent(
                generator, region.getLevel().dimension(), region.getLevel().getSeed());
        // The pin belongs to this method until the DecorationAccess exists. Any throw before then
        // leaves the flag false, and the finally block releases the pin so the epoch's count
        // returns to its earlier value.
        boolean publicationOwnsPin = false;
        try {
            ActiveGeneration active = pin.value();
            V10PilotRegionPolicy.Ready policy = active.policy();
            if (!active.binds(policy)) {
                throw unavailable(V10PilotPolicyUnavailableException.Reason.WRONG_GENERATOR,
                        "the V10 policy is not bound to this immutable epoch");
            }
            // Done before the access is built, so a consumer that ran before publication fails
            // here and still releases its pin.
            markProtectedConsumer(pin, "FEATURES", chunk.getPos());
            DecorationAccess access = new DecorationAccess(
                    pin, policy.geometry().suppressesFeaturesAt(chunk.getPos().x, chunk.getPos().z));
            publicationOwnsPin = true;
            return access;
        } finally {
            if (!publicationOwnsPin) pin.close();
        }
    }

    /**
     * Opens a pinned policy view for the STRUCTURE_STARTS stage.
     */
    public static StructureAccess openStructureSource(
            DtcCityWorldV10ChunkGenerator generator, ResourceKey<Level> dimension,
            long worldSeed, ChunkAccess chunk) {
        // Uses the same pin-ownership handoff as openDecorationSource. Dimension and seed come
        // straight from the caller because there is no region to read them from.
        requireFrozenSessionForHotpath("STRUCTURE_STARTS");
        if (dimension == null || chunk == null) {
            throw unavailable(V10PilotPolicyUnavailableException.Reason.MALFORMED_SOURCE,
                    "V10 STRUCTURE_STARTS requires a dimension and source chunk");
        }
        EpochPin<ActiveGeneration> pin = pinCurrent(generator, dimension, worldSeed);
        boolean publicationOwnsPin = false;
        try {
            ActiveGeneration active = pin.value();
            V10PilotRegionPolicy.Ready policy = active.policy();
            if (!active.binds(policy)) {
                throw unavailable(V10PilotPolicyUnavailableException.Reason.WRONG_GENERATOR,
                        "the V10 policy is not bound to this immutable epoch");
            }
            markProtectedConsumer(pin, "STRUCTURE_STARTS", chunk.getPos());
            // The access keeps the policy geometry and holds the pin until close, so the epoch is
            // not cleaned while envelope checks run.
            StructureAccess access = new StructureAccess(pin, policy.geometry());
            publicationOwnsPin = true;
            return access;
        } finally {
            if (!publicationOwnsPin) pin.close();
        }
    }

    /**
     * Callers reach this only after confirming the level's generator is V10, which is what makes
     * this cast hold.
     */
    private static CaptureSummary publishGeneration(ServerLevel level) {
        DtcCityWorldV10ChunkGenerator generator =
                (DtcCityWorldV10ChunkGenerator) level.getChunkSource().getGenerator();
        V9RuntimeLoadGenerationCoordinator coordinator = V9RuntimeLoadGenerationCoordinator.get();
        // Idempotent shortcut: the same generator, dimension and seed are already published, and
        // both the lease and the frozen receipt are still current. The existing policy is returned
        // without a new claim.
        Epoch<ActiveGeneration> current = GENERATIONS.current();
        if (current != null && current.binds(generator,
                level.dimension().location().toString(), level.getSeed())) {
            ActiveGeneration existing = current.value();
            FrozenSession frozen = SESSION.frozenValue();
            V9RuntimeLoadGenerationCoordinator.ValidationResult currentLease =
                    coordinator.validateCurrent(existing.capability, level);
            if (currentLease.status()
                            == V9RuntimeLoadGenerationCoordinator.ValidationStatus.CURRENT
                    && currentLease.capability().orElse(null) == existing.capability
                    && frozen != null
                    && frozen.isCurrent(level.getServer(), current)) {
                return remember(CaptureSummary.ready(
                        existing.policy(), "identical generation publication is idempotent"));
            }
        }
        // Once the session is frozen, any publication that fails the shortcut above poisons it,
        // because the bootstrap policy may not be replaced.
        if (SESSION.state() == SessionState.V10_ACTIVE_FROZEN) {
            SESSION.poison("a second V10 publication attempted to replace the frozen bootstrap");
            return remember(CaptureSummary.resourceUnknown(Reason.SESSION_FROZEN,
                    "the V10 bootstrap policy is immutable for this server session"));
        }
        // STOPPED is already rejected by validateServerRequest, so this catches a poisoned
        // bootstrap or any other state that cannot issue.
        if (SESSION.state() != SessionState.BOOTSTRAP || SESSION.poisoned()) {
            return remember(CaptureSummary.resourceUnknown(Reason.SESSION_DRIFT,
                    "the V10 bootstrap session cannot issue a policy"));
        }
        V9RuntimeLoadGenerationCoordinator.ClaimResult claim;
        try {
            claim = coordinator.claim(level);
        } catch (RuntimeException failure) {
            return CaptureSummary.resourceUnknown(Reason.SOURCE_FAILURE,
                    "the loader-owned V10 dimension claim failed");
        }
        // A CLAIMED status with an empty capability skips this block and falls through to
        // DIMENSION_CLAIM_UNAVAILABLE below.
        if (claim.status() == V9RuntimeLoadGenerationCoordinator.ClaimStatus.CLAIMED
                && !claim.capability().isEmpty()) {
            V9RuntimeLoadGenerationCoordinator.DimensionClaimCapability capability = claim.capability().orElseThrow();
            // An empty lease means the dimension's generation moved between claim and publication.
            var lease = coordinator.acquireDimensionPublicationLease(capability, level);
            if (lease.isEmpty()) return CaptureSummary.resourceUnknown(Reason.GENERATION_DRIFT,
                    "the exact V10 dimension generation changed before publication");
            Epoch<ActiveGeneration> candidate = null;
            ActiveGeneration candidatePayload = null;
            // Set only after the session has frozen with this candidate. The finally block relies
            // on it to decide whether the candidate must be retired.
            boolean frozen = false;
            // try-with-resources closes the lease on every exit, including the early returns and
            // the catch.
            try (V9RuntimeLoadGenerationCoordinator.DimensionPublicationLease pinnedLease = lease.orElseThrow()) {
                if (!pinnedLease.binds(capability, level.getServer(), level.dimension())) {
                    return CaptureSummary.invalid(Reason.FOREIGN_LEASE,
                            "the publication lease does not bind the exact V10 level");
                }
                // The generator must already carry a seed equal to the level's seed and a zone
                // layout snapshot. A missing value or a different seed counts as an incomplete
                // binding.
                if (generator.boundWorldSeed().isEmpty()
                        || generator.boundWorldSeed().orElseThrow() != level.getSeed()
                        || generator.boundZoneLayoutSnapshot().isEmpty()) {
                    return CaptureSummary.resourceUnknown(Reason.GENERATOR_BINDING_INCOMPLETE,
                            "the V10 generator seed and macro layout are not bound");
                }
                DtcCityWorldV10ChunkGenerator.SemanticDescriptor descriptor = generator.semanticDescriptor();
                if (!CityWorldV10Versions.isCurrentGeneratorIdentity(descriptor.generatorVersion(),
                        descriptor.generatorId(), descriptor.presetId(), descriptor.semanticRoot())) {
                    return CaptureSummary.invalid(Reason.WRONG_GENERATOR,
                            "the concrete generator does not carry the V10 identity");
                }
                V9RuntimeLoadGenerationCoordinator.RegistryCapturePort registry = capability.registryCapturePort();
                V9DtcPackLockCompiler.DtcPackLock packLock = registry.packLock();
                // A null pack lock or one not issued for production stops issuance before any
                // payload or epoch exists.
                if (packLock == null || !registry.productionIssued()) {
                    return CaptureSummary.resourceUnknown(Reason.PACK_LOCK_UNAVAILABLE,
                            "the V10 generation has no production-issued PackLock");
                }
                // Built before the policy because IssuanceValues carries it and bindPolicy later
                // requires the policy to point back to this exact instance.
                candidatePayload = new ActiveGeneration(generator, level.dimension(),
                        level.getSeed(), capability, coordinator);
                V10PilotRegionPolicy.Ready ready = V10PilotRegionPolicy.issue(new Issuance(
                        new IssuanceValues(level.getSeed(), level.dimension().location().toString(),
                                descriptor.descriptorRoot(), capability.loadGeneration(),
                                registry.reloadAttemptOrdinal(), capability.generationRoot(),
                                packLock.packLockRoot(), candidatePayload)));
                // Throws if the issued policy names another generation or a policy is already
                // bound. The catch below maps that to SOURCE_FAILURE, and the finally block does
                // nothing because no candidate exists yet.
                candidatePayload.bindPolicy(ready);
                // Taking the next counter value gives this epoch a publication order lower than
                // any consumer that starts later in the session.
                long order = ORDER.incrementAndGet();
                // The Epoch constructor rejects a non-positive load generation or reload ordinal
                // and any root that is not 64 lowercase hex. The cleanup clears the payload's
                // policy, capability and coordinator once the epoch is retired and unpinned.
                candidate = Epoch.production(level.getServer(), generator,
                        level.dimension().location().toString(), level.getSeed(),
                        capability.loadGeneration(), registry.reloadAttemptOrdinal(),
                        capability.generationRoot(), ready.policyRoot(), order,
                        candidatePayload, candidatePayload::cleanup);
                // Captured before publishing, so an identity change caught by capture throws
                // before the candidate becomes visible.
                FrozenSession frozenCandidate = FrozenSession.capture(
                        level, generator, candidate, candidatePayload, ready, packLock);
                Publication publication = new Publication(generator, candidate);
                PublishStatus status = publication.publishFor(generator);
                // For STALE, CONFLICT and FROZEN, EpochCell.publish has already retired the
                // candidate and the current epoch is left unchanged.
                if (status == PublishStatus.STALE) return CaptureSummary.invalid(Reason.STALE_GENERATION,
                        "an out-of-order V10 generation cannot replace the current policy");
                if (status == PublishStatus.CONFLICT) return CaptureSummary.invalid(
                        Reason.POLICY_CONFLICT, "the V10 generation conflicts with the current publication");
                if (status == PublishStatus.FROZEN) return CaptureSummary.resourceUnknown(
                        Reason.SESSION_FROZEN, "the V10 session rejected a generation replacement");
                Epoch<ActiveGeneration> resultEpoch = GENERATIONS.current();
                if (resultEpoch == null) return CaptureSummary.resourceUnknown(
                        Reason.SOURCE_FAILURE, "the V10 publication cell became empty during commit");
                // The session is frozen only when this exact candidate became current. If freezing
                // fails, the session is poisoned and the cell cleared, which retires the
                // just-published epoch.
                if (status == PublishStatus.PUBLISHED && resultEpoch == candidate) {
                    if (SESSION.freeze(frozenCandidate, frozenCandidate.receipt.receiptRoot) != FreezeStatus.FROZEN) {
                        SESSION.poison("V10 policy publication could not freeze its session receipt");
                        GENERATIONS.clear();
                        return CaptureSummary.resourceUnknown(Reason.SESSION_DRIFT,
                                "V10 policy publication could not freeze its session receipt");
                    }
                    frozen = true;
                } else if (status == PublishStatus.IDEMPOTENT) {
                    FrozenSession existingReceipt = SESSION.frozenValue();
                    if (existingReceipt == null || existingReceipt.epoch != resultEpoch) {
                        SESSION.poison("idempotent V10 publication lacked its exact frozen receipt");
                        return CaptureSummary.resourceUnknown(Reason.SESSION_DRIFT,
                                "idempotent V10 publication lacked its exact frozen receipt");
                    }
                }
                // Read from the current epoch rather than from the newly issued policy, so the
                // idempotent path reports the policy already in force.
                V10PilotRegionPolicy.Ready policy = resultEpoch.value().policy();
                FrozenSession receipt = SESSION.frozenValue();
                LOGGER.info("V10_PILOT_POLICY_PUBLISHED generator={} dimension={} seed={} loadGeneration={} reloadAttempt={} generatorDescriptorRoot={} policyRoot={} P={} S={} E={} sessionReceipt={} sessionState={} publicationOrder={}",
                        "b7_settlements:city_world_v10_noise_v1", policy.dimensionId(), policy.worldSeed(),
                        policy.loadGeneration(), policy.reloadAttemptOrdinal(),
                        policy.generatorDescriptorRoot(), policy.policyRoot(), policy.pilotTargets().size(),
                        policy.featureSources().size(), policy.effectEnvelope().size(),
                        receipt == null ? "missing" : receipt.receipt.receiptRoot,
                        SESSION.state(), resultEpoch.publicationOrder());
                return remember(CaptureSummary.ready(policy, status == PublishStatus.IDEMPOTENT
                        ? "identical generation publication is idempotent"
                        : "one complete V10 generation was atomically published"));
            } catch (RuntimeException failure) {
                return CaptureSummary.resourceUnknown(Reason.SOURCE_FAILURE,
                        "V10 policy issuance failed before atomic publication");
            } finally {
                // Retires a candidate that never froze and is not current, covering early returns
                // and exceptions. A second retire after GENERATIONS.clear() is harmless because
                // cleanup runs at most once.
                if (candidate != null && !frozen && GENERATIONS.current() != candidate) candidate.retire();
            }
        }
        // When the claim was refused as ALREADY_CLAIMED but the current epoch already binds this
        // generator, dimension and seed with a lease still current, the existing policy is
        // reported as ready.
        Epoch<ActiveGeneration> duplicate = GENERATIONS.current();
        if (claim.rejection().orElse(null)
                 == V9RuntimeLoadGenerationCoordinator.ClaimRejection.ALREADY_CLAIMED
                && duplicate != null && duplicate.binds(generator,
                        level.dimension().location().toString(), level.getSeed())
                && coordinator.validateCurrent(duplicate.value().capability, level).status()
                        == V9RuntimeLoadGenerationCoordinator.ValidationStatus.CURRENT) {
            return remember(CaptureSummary.ready(
                    duplicate.value().policy(), "concurrent identical publication is idempotent"));
        }
        // Any other outcome is classified by claim status: REJECTED is INVALID, and anything else,
        // including CLAIMED without a capability, is RESOURCE_UNKNOWN.
        return claim.status() == V9RuntimeLoadGenerationCoordinator.ClaimStatus.REJECTED
                ? CaptureSummary.invalid(Reason.DIMENSION_CLAIM_REJECTED, claim.detail())
                : CaptureSummary.resourceUnknown(Reason.DIMENSION_CLAIM_UNAVAILABLE, claim.detail());
    }

    private static EpochPin<ActiveGeneration> pinCurrent(
            DtcCityWorldV10ChunkGenerator generator,
            ResourceKey<Level> dimension, long worldSeed) {
        // The label names the generic hot path. The stage-specific check in each open method has
        // already run.
        requireFrozenSessionForHotpath("worldgen");
        if (generator == null || dimension == null) {
            throw unavailable(V10PilotPolicyUnavailableException.Reason.MALFORMED_SOURCE,
                    "V10 worldgen requires exact generator and dimension identities");
        }
        String dimensionId = dimension.location().toString();
        // Every identity check runs against a fresh read of the epoch and receipt on each pass.
        // The loop repeats only when tryPin returns null because the epoch changed under it.
        while (true) {
            Epoch<ActiveGeneration> epoch = GENERATIONS.current();
            FrozenSession frozen = SESSION.frozenValue();
            if (epoch == null) throw unavailable(V10PilotPolicyUnavailableException.Reason.MISSING_POLICY,
                    "V10 worldgen has no active generation");
            // A receipt that does not name the current epoch poisons the session. The generator,
            // dimension and seed mismatches below only throw.
            if (frozen == null || frozen.epoch != epoch) {
                SESSION.poison("the V10 hotpath epoch differs from its frozen session receipt");
                throw unavailable(V10PilotPolicyUnavailableException.Reason.SESSION_DRIFT,
                        "the V10 hotpath epoch differs from its frozen session receipt");
            }
            if (epoch.generatorIdentity() != generator) throw unavailable(
                    V10PilotPolicyUnavailableException.Reason.WRONG_GENERATOR,
                    "the V10 policy belongs to another generator instance");
            if (!epoch.dimensionId().equals(dimensionId)) throw unavailable(
                    V10PilotPolicyUnavailableException.Reason.WRONG_DIMENSION,
                    "the V10 policy belongs to another dimension");
            if (epoch.worldSeed() != worldSeed) throw unavailable(
                    V10PilotPolicyUnavailableException.Reason.SEED_MISMATCH,
                    "the V10 policy belongs to another world seed");
            EpochPin<ActiveGeneration> pin = GENERATIONS.tryPin(epoch);
            if (pin != null) return pin;
        }
    }

    /**
     * Poisoning is checked first, so a poisoned frozen session reports SESSION_DRIFT rather than
     * MISSING_POLICY.
     */
    private static void requireFrozenSessionForHotpath(String consumer) {
        if (SESSION.poisoned()) {
            throw unavailable(V10PilotPolicyUnavailableException.Reason.SESSION_DRIFT,
                    "V10 " + consumer + " is disabled after session identity drift");
        }
        if (SESSION.state() != SessionState.V10_ACTIVE_FROZEN || SESSION.frozenValue() == null) {
            throw unavailable(V10PilotPolicyUnavailableException.Reason.MISSING_POLICY,
                    "V10 " + consumer + " has no frozen bootstrap policy");
        }
    }

    private static void markProtectedConsumer(
            EpochPin<ActiveGeneration> pin, String stage, ChunkPos chunk) {
        // Takes the next value from the counter shared with publication. For example, with the
        // epoch published at order 1, the first consumer gets 2, which passes. A value at or below
        // the publication order is rejected.
        long start = ORDER.incrementAndGet();
        if (start <= pin.publicationOrder()) throw unavailable(
                V10PilotPolicyUnavailableException.Reason.GENERATION_STALE,
                "a protected V10 consumer preceded policy publication");
        // The start is logged only for the first consumer of each active generation; later
        // consumers are counted but not logged.
        if (pin.value().markFirstConsumer()) {
            LOGGER.info("V10_PROTECTED_CONSUMER_STARTED stage={} chunk={} loadGeneration={} policyRoot={} publicationOrder={} consumerOrder={}",
                    stage, chunk, pin.loadGeneration(), pin.semanticRoot(), pin.publicationOrder(),
                    start);
        }
    }

    /**
     * Returns null when the request may proceed. Any non-null value is the rejection the caller
     * must return, and this method itself never records a summary.
     */
    private static CaptureSummary validateServerRequest(MinecraftServer server) {
        if (server == null) return CaptureSummary.invalid(Reason.MALFORMED_REQUEST,
                "a concrete MinecraftServer is required");
        if (SESSION.state() == SessionState.STOPPED) return CaptureSummary.resourceUnknown(
                Reason.NO_ACTIVE_SESSION, "V10 pilot publication has no active loader session");
        if (SESSION.poisoned()) return CaptureSummary.resourceUnknown(Reason.SESSION_DRIFT,
                "V10 pilot publication is poisoned by session identity drift");
        if (!server.isSameThread()) return CaptureSummary.resourceUnknown(
                Reason.WRONG_CAPTURE_THREAD, "V10 pilot publication must run on the server thread");
        // The first server to reach this line becomes the session identity; a different instance
        // is refused from then on.
        if (serverIdentity == null) serverIdentity = server;
        else if (serverIdentity != server) return CaptureSummary.invalid(Reason.WRONG_SERVER,
                "a different server attempted to reuse the V10 publication session");
        return null;
    }

    private static List<ServerLevel> collectV10Levels(List<ServerLevel> levels) {
        List<ServerLevel> matches = new ArrayList<>();
        for (ServerLevel level : levels) {
            if (level.getChunkSource().getGenerator() instanceof DtcCityWorldV10ChunkGenerator) matches.add(level);
        }
        // Sorted by dimension id string and copied into an immutable list, so the result does not
        // depend on the order the server yields its levels.
        matches.sort((left, right) -> left.dimension().location().toString()
                .compareTo(right.dimension().location().toString()));
        return List.copyOf(matches);
    }

    /**
     * Records the summary and hands the same object back, so calls can wrap a return expression.
     */
    private static CaptureSummary remember(CaptureSummary summary) {
        latestSummary = summary;
        return summary;
    }

    /**
     * A pure mapping of the two flags: no committed loader generation gives
     * DEFERRED_WAITING_FOR_LEVELS; otherwise the resource-unknown flag picks RESOURCE_UNKNOWN or
     * NOT_APPLICABLE.
     */
    static Status classifyLevelAvailabilityForContract(boolean committedLoaderGenerationExists,
                                                       boolean levelSourceResourceUnknown) {
        if (!committedLoaderGenerationExists) return Status.DEFERRED_WAITING_FOR_LEVELS;
        return levelSourceResourceUnknown ? Status.RESOURCE_UNKNOWN : Status.NOT_APPLICABLE;
    }

    /**
     * Builds the exception without throwing it; callers write throw unavailable(...) so control
     * flow stays visible.
     */
    private static V10PilotPolicyUnavailableException unavailable(
            V10PilotPolicyUnavailableException.Reason reason, String message) {
        return new V10PilotPolicyUnavailableException(reason, message);
    }

    /* ───────────────────────────── value and lifecycle types ───────────────────────────── */

    /**
     * Single-use issuance permit consumed by the policy.
     */
    public static final class Issuance {
        /**
         * The values a policy is issued from. They are reachable only through consumeForPolicy.
         */
        private final IssuanceValues values;
        /**
         * Flips once, on the first consume.
         */
        private final AtomicBoolean consumed = new AtomicBoolean();

        private Issuance(IssuanceValues values) {
            this.values = Objects.requireNonNull(values, "issuance values");
        }

        public IssuanceValues consumeForPolicy() {
            // compareAndSet lets exactly one caller get the values, even across threads; every
            // later call throws.
            if (!consumed.compareAndSet(false, true)) {
                throw new IllegalStateException("V10 policy issuance permit was already consumed");
            }
            return values;
        }
    }

    /**
     * Values from which a V10 policy is issued.
     */
    public record IssuanceValues(long worldSeed, String dimensionId, String generatorDescriptorRoot,
            long loadGeneration, long reloadAttemptOrdinal, String generationRoot, String packLockRoot,
            ActiveGeneration activeGeneration) {
        /**
         * Only the reference components are null-checked here. The load generation and reload
         * ordinal are checked for positivity later, by the Epoch constructor.
         */
        public IssuanceValues {
            Objects.requireNonNull(dimensionId, "dimension id");
            Objects.requireNonNull(generatorDescriptorRoot, "generator descriptor root");
            Objects.requireNonNull(generationRoot, "generation root");
            Objects.requireNonNull(packLockRoot, "pack-lock root");
            Objects.requireNonNull(activeGeneration, "active generation");
        }
    }

    /**
     * Single-use publication commit. Construction performs no mutation.
     */
    public static final class Publication {
        /**
         * The generator this commit was built for. publishFor requires the caller to pass the same
         * instance.
         */
        private final DtcCityWorldV10ChunkGenerator generator;
        private final Epoch<ActiveGeneration> candidate;
        private final AtomicBoolean consumed = new AtomicBoolean();

        private Publication(DtcCityWorldV10ChunkGenerator generator,
                            Epoch<ActiveGeneration> candidate) {
            this.generator = Objects.requireNonNull(generator, "publication generator");
            this.candidate = Objects.requireNonNull(candidate, "publication candidate");
        }

        /**
         * Both a different generator and a second call throw WRONG_GENERATOR, so each Publication
         * reaches EpochCell.publish at most once.
         */
        private PublishStatus publishFor(DtcCityWorldV10ChunkGenerator expectedGeneratorIdentity) {
            if (expectedGeneratorIdentity != generator || !consumed.compareAndSet(false, true)) {
                throw unavailable(V10PilotPolicyUnavailableException.Reason.WRONG_GENERATOR,
                        "foreign or replayed V10 publication");
            }
            return GENERATIONS.publish(candidate);
        }
    }

    /**
     * In-memory owner of exactly one issued policy and the claim capability used to validate it.
     */
    public static final class ActiveGeneration {
        private final DtcCityWorldV10ChunkGenerator generator;
        private final ResourceKey<Level> dimension;
        private final long worldSeed;
        /**
         * Non-final, like coordinator, because cleanup nulls both when the epoch is cleaned.
         */
        private V9RuntimeLoadGenerationCoordinator.DimensionClaimCapability capability;
        private V9RuntimeLoadGenerationCoordinator coordinator;
        /**
         * Empty until bindPolicy and emptied again by cleanup; policy() treats empty as a cleaned
         * generation.
         */
        private final AtomicReference<V10PilotRegionPolicy.Ready> boundPolicy = new AtomicReference<>();
        /**
         * Flips once so markProtectedConsumer logs only the first consumer.
         */
        private final AtomicBoolean firstConsumer = new AtomicBoolean();

        private ActiveGeneration(DtcCityWorldV10ChunkGenerator generator,
                                 ResourceKey<Level> dimension, long worldSeed,
                                 V9RuntimeLoadGenerationCoordinator.DimensionClaimCapability capability,
                                 V9RuntimeLoadGenerationCoordinator coordinator) {
            this.generator = Objects.requireNonNull(generator, "V10 generator");
            this.dimension = Objects.requireNonNull(dimension, "V10 dimension");
            this.worldSeed = worldSeed;
            this.capability = Objects.requireNonNull(capability, "dimension capability");
            this.coordinator = Objects.requireNonNull(coordinator, "load coordinator");
        }

        /**
         * Accepts only a non-null policy that names this instance as its active generation, and
         * only while nothing is bound yet.
         */
        private void bindPolicy(V10PilotRegionPolicy.Ready policy) {
            if (policy == null || policy.activeGeneration() != this
                    || !boundPolicy.compareAndSet(null, policy)) {
                throw new IllegalStateException("V10 active generation accepts exactly one issued policy");
            }
        }

        /**
         * Throws GENERATION_STALE after cleanup, which readers without a pin can hit.
         */
        private V10PilotRegionPolicy.Ready policy() {
            V10PilotRegionPolicy.Ready value = boundPolicy.get();
            if (value == null) throw unavailable(V10PilotPolicyUnavailableException.Reason.GENERATION_STALE,
                    "the V10 generation payload was already cleaned");
            return value;
        }

        /**
         * Reference checks in both directions: the policy must be the bound one and must name this
         * generation.
         */
        private boolean binds(V10PilotRegionPolicy.Ready policy) {
            return policy != null && policy == boundPolicy.get() && policy.activeGeneration() == this;
        }

        private boolean markFirstConsumer() {
            return firstConsumer.compareAndSet(false, true);
        }

        /**
         * Runs through Epoch.clean after retirement once the last pin is released. Afterwards
         * policy() throws, and binds returns false for any policy.
         */
        private void cleanup() {
            boundPolicy.set(null);
            capability = null;
            coordinator = null;
        }
    }

    /**
     * Hash receipt over the bootstrap policy and the selected pack ids, retained with the session identity.
     */
    static final class SessionReceipt {
        /**
         * Hashed into every receipt along with the domain string, so a change to either gives a
         * different receipt root for the same data.
         */
        private static final int FORMAT_VERSION = 1;
        private static final String DOMAIN = "DTC-V10-SESSION-IMMUTABLE-WORLDGEN";

        private final long worldSeed;
        private final String dimensionId;
        private final long loadGeneration;
        private final long reloadAttemptOrdinal;
        private final String generationRoot;
        private final String packLockRoot;
        private final String generatorDescriptorRoot;
        private final String policyRoot;
        private final String pilotTargetsRoot;
        private final String featureSourcesRoot;
        private final String effectEnvelopeRoot;
        /**
         * Order matters: binds compares with List.equals, so the same ids in another order do not
         * match.
         */
        private final List<String> selectedPackIds;
        private final String receiptRoot;

        /**
         * Every root must be 64 lowercase hex characters; otherwise construction throws
         * IllegalArgumentException.
         */
        private SessionReceipt(long worldSeed, String dimensionId, long loadGeneration,
                               long reloadAttemptOrdinal, String generationRoot,
                               String packLockRoot, String generatorDescriptorRoot,
                               String policyRoot, String pilotTargetsRoot,
                               String featureSourcesRoot, String effectEnvelopeRoot,
                               List<String> selectedPackIds, String receiptRoot) {
            this.worldSeed = worldSeed;
            this.dimensionId = Objects.requireNonNull(dimensionId, "dimension id");
            this.loadGeneration = loadGeneration;
            this.reloadAttemptOrdinal = reloadAttemptOrdinal;
            this.generationRoot = requireHash(generationRoot, "generation root");
            this.packLockRoot = requireHash(packLockRoot, "pack-lock root");
            this.generatorDescriptorRoot = requireHash(generatorDescriptorRoot,
                    "generator descriptor root");
            this.policyRoot = requireHash(policyRoot, "policy root");
            this.pilotTargetsRoot = requireHash(pilotTargetsRoot, "pilot root");
            this.featureSourcesRoot = requireHash(featureSourcesRoot, "feature root");
            this.effectEnvelopeRoot = requireHash(effectEnvelopeRoot, "envelope root");
            this.selectedPackIds = List.copyOf(selectedPackIds);
            this.receiptRoot = requireHash(receiptRoot, "session receipt root");
        }

        /**
         * Builds a canonical text in a fixed field order and hashes it. Strings are
         * length-prefixed, numbers end with a newline, and the pack id count comes before the ids.
         */
        private static SessionReceipt issue(V10PilotRegionPolicy.Ready policy,
                                            List<String> selectedPackIds) {
            Objects.requireNonNull(policy, "V10 bootstrap policy");
            List<String> packIds = List.copyOf(selectedPackIds);
            String pilots = coordinateRoot("P", policy.pilotTargets());
            String features = coordinateRoot("S", policy.featureSources());
            String envelope = coordinateRoot("E", policy.effectEnvelope());
            StringBuilder canonical = new StringBuilder(1024);
            // The length prefix keeps fields apart: "ab" then "c" becomes "2:ab\n1:c\n", while "a"
            // then "bc" becomes "1:a\n2:bc\n", so the two cannot give the same text.
            append(canonical, DOMAIN);
            canonical.append(FORMAT_VERSION).append('\n');
            canonical.append(policy.worldSeed()).append('\n');
            append(canonical, policy.dimensionId());
            canonical.append(policy.loadGeneration()).append('\n');
            canonical.append(policy.reloadAttemptOrdinal()).append('\n');
            append(canonical, policy.generationRoot());
            append(canonical, policy.packLockRoot());
            append(canonical, policy.generatorDescriptorRoot());
            append(canonical, policy.policyRoot());
            append(canonical, pilots);
            append(canonical, features);
            append(canonical, envelope);
            canonical.append(packIds.size()).append('\n');
            for (String packId : packIds) append(canonical, packId);
            // The constructor requires this result to be 64 lowercase hex characters, or it
            // throws.
            String root = Hashing.sha256(canonical.toString().getBytes(StandardCharsets.UTF_8));
            return new SessionReceipt(policy.worldSeed(), policy.dimensionId(), policy.loadGeneration(),
                    policy.reloadAttemptOrdinal(),
                    policy.generationRoot(), policy.packLockRoot(), policy.generatorDescriptorRoot(),
                    policy.policyRoot(), pilots, features, envelope, packIds, root);
        }

        /**
         * Recomputes the three coordinate roots from the policy and compares every field except
         * receiptRoot, so a policy whose lists changed no longer binds.
         */
        private boolean binds(V10PilotRegionPolicy.Ready policy, List<String> selectedPackIds) {
            return policy != null
                    && worldSeed == policy.worldSeed()
                    && dimensionId.equals(policy.dimensionId())
                    && loadGeneration == policy.loadGeneration()
                    && reloadAttemptOrdinal == policy.reloadAttemptOrdinal()
                    && generationRoot.equals(policy.generationRoot())
                    && packLockRoot.equals(policy.packLockRoot())
                    && generatorDescriptorRoot.equals(policy.generatorDescriptorRoot())
                    && policyRoot.equals(policy.policyRoot())
                    && pilotTargetsRoot.equals(coordinateRoot("P", policy.pilotTargets()))
                    && featureSourcesRoot.equals(coordinateRoot("S", policy.featureSources()))
                    && effectEnvelopeRoot.equals(coordinateRoot("E", policy.effectEnvelope()))
                    && this.selectedPackIds.equals(selectedPackIds);
        }

        /**
         * Each label gets its own domain string. For example, label P with coordinates (1,2) and
         * (-3,4) hashes "17:DTC-V10-SESSION-P\n2\n1,2\n-3,4\n", so coordinate order changes the
         * root.
         */
        private static String coordinateRoot(
                String label, List<V10PilotRegionPolicy.ChunkCoordinate> coordinates) {
            StringBuilder canonical = new StringBuilder(32 + coordinates.size() * 24);
            append(canonical, "DTC-V10-SESSION-" + label);
            canonical.append(coordinates.size()).append('\n');
            for (V10PilotRegionPolicy.ChunkCoordinate coordinate : coordinates) {
                canonical.append(coordinate.x()).append(',').append(coordinate.z()).append('\n');
            }
            return Hashing.sha256(canonical.toString().getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Writes the value as its length, a colon, the value and a newline. For example, "abc"
         * becomes "3:abc\n". A null value throws.
         */
        private static void append(StringBuilder canonical, String value) {
            Objects.requireNonNull(value, "canonical text");
            canonical.append(value.length()).append(':').append(value).append('\n');
        }

        private static String requireHash(String hash, String label) {
            Objects.requireNonNull(hash, label);
            // String.matches needs the whole string to match, so uppercase hex or any length other
            // than 64 is rejected.
            if (!hash.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException(label + " must be lowercase sha256");
            }
            return hash;
        }
    }

    /**
     * Snapshot of every identity in force when the session froze. isCurrent compares each one by
     * reference against the live server.
     */
    private static final class FrozenSession {
        private final MinecraftServer server;
        private final ServerLevel level;
        private final DtcCityWorldV10ChunkGenerator generator;
        private final MinecraftServer.ReloadableResources reloadableResources;
        private final Object reloadableResourcesIdentity;
        private final Object registryAccessIdentity;
        private final Object resourceManagerIdentity;
        private final PackRepository packRepository;
        private final List<String> selectedPackIds;
        private final Epoch<ActiveGeneration> epoch;
        private final ActiveGeneration active;
        private final V10PilotRegionPolicy.Ready policy;
        private final SessionReceipt receipt;

        private FrozenSession(MinecraftServer server, ServerLevel level,
                              DtcCityWorldV10ChunkGenerator generator,
                              MinecraftServer.ReloadableResources reloadableResources,
                              PackRepository packRepository,
                              List<String> selectedPackIds,
                              Epoch<ActiveGeneration> epoch,
                              ActiveGeneration active, V10PilotRegionPolicy.Ready policy,
                              SessionReceipt receipt) {
            this.server = server;
            this.level = level;
            this.generator = generator;
            this.reloadableResources = reloadableResources;
            this.reloadableResourcesIdentity = reloadableResources;
            // Stored so rejectUnexpectedReloadTail can tell whether a reload candidate is the
            // frozen resources object.
            this.registryAccessIdentity = reloadableResources.managers();
            this.resourceManagerIdentity = reloadableResources.resourceManager();
            this.packRepository = packRepository;
            this.selectedPackIds = List.copyOf(selectedPackIds);
            this.epoch = epoch;
            this.active = active;
            this.policy = policy;
            this.receipt = receipt;
        }

        /**
         * Throws IllegalStateException if the server resources, managers, resource manager or pack
         * repository are missing, or if the generator, bound policy or pack-lock root changed
         * since issuance. publishGeneration's catch turns that into SOURCE_FAILURE.
         */
        private static FrozenSession capture(ServerLevel level, DtcCityWorldV10ChunkGenerator generator,
                                             Epoch<ActiveGeneration> epoch, ActiveGeneration active,
                                             V10PilotRegionPolicy.Ready policy,
                                             V9DtcPackLockCompiler.DtcPackLock packLock) {
            MinecraftServer server = level.getServer();
            MinecraftServer.ReloadableResources resources = server.getServerResources();
            PackRepository packs = server.getPackRepository();
            if (resources == null || resources.managers() == null || resources.resourceManager() == null
                    || packs == null) {
                throw new IllegalStateException("V10 bootstrap identities changed before session freeze");
            }
            if (level.getChunkSource().getGenerator() != generator
                    || active.policy() != policy
                    || !policy.packLockRoot().equals(packLock.packLockRoot())) {
                throw new IllegalStateException("V10 bootstrap identities changed before session freeze");
            }
            // The selected pack ids are copied once and used for both the snapshot and the receipt
            // hash, so both see the same list.
            List<String> selectedPackIds = List.copyOf(packs.getSelectedIds());
            return new FrozenSession(server, level, generator, resources, packs, selectedPackIds,
                    epoch, active, policy, SessionReceipt.issue(policy, selectedPackIds));
        }

        /**
         * Every object check is by reference, apart from the selected pack id list, which is
         * compared with equals in order. If all hold, the coordinator lease must still be CURRENT
         * with the same capability.
         */
        private boolean isCurrent(MinecraftServer currentServer, Epoch<ActiveGeneration> currentEpoch) {
            try {
                if (currentServer == null || currentServer != server || currentEpoch == null
                        || currentEpoch != epoch || currentEpoch.value() != active
                        || currentServer.getServerResources() != reloadableResourcesIdentity
                        || currentServer.getServerResources() != reloadableResources
                        || reloadableResources.managers() != registryAccessIdentity
                        || reloadableResources.resourceManager() != resourceManagerIdentity
                        || currentServer.getPackRepository() != packRepository
                        || !List.copyOf(packRepository.getSelectedIds()).equals(selectedPackIds)
                        || currentServer.getLevel(level.dimension()) != level
                        || level.getChunkSource().getGenerator() != generator
                        || !active.binds(policy)
                        || !receipt.binds(policy, selectedPackIds)) return false;
                V9RuntimeLoadGenerationCoordinator.ValidationResult lease =
                        active.coordinator.validateCurrent(active.capability, level);
                return lease.status() == V9RuntimeLoadGenerationCoordinator.ValidationStatus.CURRENT
                        && lease.capability().orElse(null) == active.capability;
            } catch (RuntimeException failure) {
                return false;
            }
        }
    }

    /**
     * STOPPED allows only begin, BOOTSTRAP allows one freeze, and V10_ACTIVE_FROZEN stays until
     * stop.
     */
    enum SessionState { BOOTSTRAP, V10_ACTIVE_FROZEN, STOPPED }
    enum FreezeStatus { FROZEN, IDEMPOTENT, CONFLICT }
    /**
     * Results of guard: ALLOW outside a frozen session, REJECT_RESTART_REQUIRED when the frozen
     * identity matches, and DRIFT when poisoned or mismatched.
     */
    enum ReloadGuardStatus { ALLOW, REJECT_RESTART_REQUIRED, DRIFT }

    /**
     * A server-session state machine with fail-closed poisoning.
     */
    static final class SessionFreezeCell<T> {
        /**
         * State, frozen value and receipt root live in one immutable frame, so readers see them
         * change together.
         */
        private final AtomicReference<SessionFrame<T>> frame =
                new AtomicReference<>(SessionFrame.stopped());
        /**
         * Stores the first poison detail; null means healthy.
         */
        private final AtomicReference<String> poison = new AtomicReference<>();

        /**
         * Succeeds only from STOPPED. The loop repeats only when another thread changes the frame
         * between the read and the compareAndSet.
         */
        boolean begin() {
            while (true) {
                SessionFrame<T> current = frame.get();
                if (current.state != SessionState.STOPPED) return false;
                if (frame.compareAndSet(current, SessionFrame.bootstrap())) {
                    poison.set(null);
                    return true;
                }
            }
        }

        /**
         * The same value instance with an equal root while frozen returns IDEMPOTENT. A different
         * one while frozen, or any attempt outside BOOTSTRAP or while poisoned, returns CONFLICT.
         * A lost race retries.
         */
        FreezeStatus freeze(T value, String receiptRoot) {
            Objects.requireNonNull(value, "frozen V10 value");
            Epoch.requireHash(receiptRoot, "session receipt root");
            while (true) {
                SessionFrame<T> current = frame.get();
                if (current.state == SessionState.V10_ACTIVE_FROZEN) {
                    return current.value == value && current.receiptRoot.equals(receiptRoot)
                            ? FreezeStatus.IDEMPOTENT : FreezeStatus.CONFLICT;
                }
                if (current.state != SessionState.BOOTSTRAP || poison.get() != null) {
                    return FreezeStatus.CONFLICT;
                }
                if (frame.compareAndSet(current, SessionFrame.frozen(value, receiptRoot))) {
                    return FreezeStatus.FROZEN;
                }
            }
        }

        /**
         * Reports DRIFT for any poison before looking at state, so a poisoned session never
         * returns ALLOW.
         */
        ReloadGuardStatus guard(T value, String receiptRoot) {
            SessionFrame<T> current = frame.get();
            if (poison.get() != null) return ReloadGuardStatus.DRIFT;
            if (current.state != SessionState.V10_ACTIVE_FROZEN) return ReloadGuardStatus.ALLOW;
            // A mismatch against the frozen frame poisons the session, so it reports DRIFT on this
            // and every later call.
            if (current.value != value || !current.receiptRoot.equals(receiptRoot)) {
                poison("frozen session identity mismatch");
                return ReloadGuardStatus.DRIFT;
            }
            return ReloadGuardStatus.REJECT_RESTART_REQUIRED;
        }

        void poison(String detail) {
            // compareAndSet keeps the first detail; later poisons do nothing. A null detail throws
            // before anything is recorded.
            poison.compareAndSet(null, Objects.requireNonNull(detail, "poison detail"));
        }

        boolean poisoned() {
            return poison.get() != null;
        }

        SessionState state() { return frame.get().state; }
        T frozenValue() { return frame.get().value; }
        String receiptRoot() { return frame.get().receiptRoot; }

        /**
         * Resets both the frame and the poison, which is what lets the next begin succeed.
         */
        void stop() {
            frame.set(SessionFrame.stopped());
            poison.set(null);
        }
    }

    /**
     * Immutable frame, replaced as a whole on each transition.
     */
    private static final class SessionFrame<T> {
        private final SessionState state;
        private final T value;
        private final String receiptRoot;

        private SessionFrame(SessionState state, T value, String receiptRoot) {
            this.state = state;
            this.value = value;
            this.receiptRoot = receiptRoot;
        }

        private static <T> SessionFrame<T> stopped() {
            return new SessionFrame<>(SessionState.STOPPED, null, null);
        }

        private static <T> SessionFrame<T> bootstrap() {
            return new SessionFrame<>(SessionState.BOOTSTRAP, null, null);
        }

        private static <T> SessionFrame<T> frozen(T value, String receiptRoot) {
            return new SessionFrame<>(SessionState.V10_ACTIVE_FROZEN, value, receiptRoot);
        }
    }

    /**
     * Idempotent bracket holding the epoch pin for one FEATURES step.
     */
    public static final class DecorationAccess implements AutoCloseable {
        private final EpochPin<ActiveGeneration> pin;
        private final boolean suppressesFeatures;
        private final AtomicBoolean closed = new AtomicBoolean();

        private DecorationAccess(EpochPin<ActiveGeneration> pin, boolean suppressesFeatures) {
            this.pin = pin;
            this.suppressesFeatures = suppressesFeatures;
        }

        public boolean suppressesFeatures() {
            return suppressesFeatures;
        }

        @Override
        public void close() {
            // Only the first close releases the pin, so closing twice cannot drop the epoch's
            // count below what was taken.
            if (closed.compareAndSet(false, true)) pin.close();
        }
    }

    public static final class StructureAccess implements AutoCloseable {
        private final EpochPin<ActiveGeneration> pin;
        private final V10PilotRegionPolicy.Geometry geometry;
        private final AtomicBoolean closed = new AtomicBoolean();

        private StructureAccess(EpochPin<ActiveGeneration> pin, V10PilotRegionPolicy.Geometry geometry) {
            this.pin = pin;
            this.geometry = geometry;
        }

        /**
         * Passes the box's inclusive min and max block coordinates, unchanged, to the geometry
         * held since the access was opened.
         */
        public boolean intersectsEffectEnvelope(BoundingBox bounds) {
            Objects.requireNonNull(bounds, "structure bounding box");
            return geometry.intersectsEffectEnvelopeBlocks(bounds.minX(), bounds.minY(), bounds.minZ(),
                    bounds.maxX(), bounds.maxY(), bounds.maxZ());
        }

        @Override
        public void close() {
            if (closed.compareAndSet(false, true)) pin.close();
        }
    }

    /**
     * Outcome of publishing one complete generation. A stale or conflicting candidate never replaces the current
     * generation.
     */
    enum PublishStatus {
        /**
         * Only PUBLISHED changes the current epoch. Every other outcome leaves it as it was and
         * retires the candidate.
         */
        PUBLISHED, IDEMPOTENT, STALE, FROZEN, CONFLICT
    }

    static final class EpochCell<T> {
        private final AtomicReference<Epoch<T>> current = new AtomicReference<>();

        /**
         * Once an epoch is current, publish never replaces it. Another owner gives CONFLICT, a
         * lower load generation STALE, an equal one IDEMPOTENT or CONFLICT, and a higher one
         * FROZEN. For example, with generation 3 current, a candidate with 2 is STALE and one with
         * 4 is FROZEN.
         */
        PublishStatus publish(Epoch<T> candidate) {
            Objects.requireNonNull(candidate, "epoch candidate");
            while (true) {
                Epoch<T> existing = current.get();
                if (existing == null) {
                    // A failed compareAndSet means another thread published first, so the loop
                    // re-reads and classifies against that epoch.
                    if (current.compareAndSet(null, candidate)) return PublishStatus.PUBLISHED;
                    continue;
                }
                if (!existing.sameOwner(candidate)) {
                    candidate.retire();
                    return PublishStatus.CONFLICT;
                }
                if (candidate.loadGeneration() < existing.loadGeneration()) {
                    candidate.retire();
                    return PublishStatus.STALE;
                }
                if (candidate.loadGeneration() == existing.loadGeneration()) {
                    PublishStatus result = existing.equivalent(candidate)
                            ? PublishStatus.IDEMPOTENT : PublishStatus.CONFLICT;
                    candidate.retire();
                    return result;
                }
                candidate.retire();
                return PublishStatus.FROZEN;
            }
        }

        /**
         * Throws, rather than returning null, when there is no epoch or the identities do not
         * bind. It retries only when the pin loses a race.
         */
        EpochPin<T> pin(Object expectedGeneratorIdentity, String dimensionId, long worldSeed) {
            while (true) {
                Epoch<T> epoch = current.get();
                if (epoch == null) throw new IllegalStateException("no active epoch");
                if (!epoch.binds(expectedGeneratorIdentity, dimensionId, worldSeed)) {
                    throw new IllegalStateException("epoch identity mismatch");
                }
                EpochPin<T> pin = tryPin(epoch);
                if (pin != null) return pin;
            }
        }

        /**
         * The current epoch is checked both before and after taking the pin. If it was swapped in
         * between, the pin is given back and null returned, so a returned pin always belonged to
         * the epoch that was current at that moment.
         */
        EpochPin<T> tryPin(Epoch<T> expected) {
            if (expected == null || current.get() != expected || !expected.tryPin()) return null;
            if (current.get() == expected) return new EpochPin<>(expected);
            expected.release();
            return null;
        }

        Epoch<T> current() {
            return current.get();
        }

        boolean hasCurrent() {
            return current.get() != null;
        }

        /**
         * getAndSet empties the cell before retiring, so new pins fail from then on while existing
         * pins finish first.
         */
        void clear() {
            Epoch<T> previous = current.getAndSet(null);
            if (previous != null) previous.retire();
        }
    }

    static final class Epoch<T> {
        private final Object sessionIdentity;
        private final Object generatorIdentity;
        private final String dimensionId;
        private final long worldSeed;
        private final long loadGeneration;
        private final long reloadAttemptOrdinal;
        private final String generationRoot;
        private final String semanticRoot;
        private final long publicationOrder;
        private final T value;
        private final Runnable cleanup;
        /**
         * Number of open pins. Cleanup waits until this reaches zero after retirement.
         */
        private final AtomicInteger pins = new AtomicInteger();
        private final AtomicBoolean retired = new AtomicBoolean();
        private final AtomicBoolean cleaned = new AtomicBoolean();

        private Epoch(Object sessionIdentity, Object generatorIdentity, String dimensionId,
                      long worldSeed, long loadGeneration, long reloadAttemptOrdinal, String generationRoot,
                      String semanticRoot, long publicationOrder, T value, Runnable cleanup) {
            this.sessionIdentity = Objects.requireNonNull(sessionIdentity, "epoch session identity");
            this.generatorIdentity = Objects.requireNonNull(generatorIdentity, "epoch generator identity");
            this.dimensionId = Objects.requireNonNull(dimensionId, "epoch dimension");
            // For example, a load generation of 0 or a reload ordinal of -1 throws here.
            if (loadGeneration <= 0L || reloadAttemptOrdinal <= 0L) {
                throw new IllegalArgumentException("epoch generation and reload attempt must be positive");
            }
            this.worldSeed = worldSeed;
            this.loadGeneration = loadGeneration;
            this.reloadAttemptOrdinal = reloadAttemptOrdinal;
            this.generationRoot = requireHash(generationRoot, "generation root");
            this.semanticRoot = requireHash(semanticRoot, "semantic root");
            this.publicationOrder = publicationOrder;
            this.value = Objects.requireNonNull(value, "epoch value");
            this.cleanup = Objects.requireNonNull(cleanup, "epoch cleanup");
        }

        private static <T> Epoch<T> production(Object sessionIdentity,
                                              Object generatorIdentity, String dimensionId,
                                              long worldSeed, long loadGeneration,
                                              long reloadAttemptOrdinal, String generationRoot,
                                              String semanticRoot, long publicationOrder,
                                              T value, Runnable cleanup) {
            return new Epoch<>(sessionIdentity, generatorIdentity, dimensionId, worldSeed,
                    loadGeneration, reloadAttemptOrdinal, generationRoot,
                    semanticRoot, publicationOrder, value, cleanup);
        }

        /**
         * Uses the load generation as the publication order and an empty cleanup.
         */
        static <T> Epoch<T> forContract(Object sessionIdentity,
                                        Object generatorIdentity, String dimensionId, long worldSeed,
                                        long loadGeneration,
                                        long reloadAttemptOrdinal, String generationRoot,
                                        String semanticRoot, T value) {
            return production(sessionIdentity, generatorIdentity, dimensionId, worldSeed,
                    loadGeneration, reloadAttemptOrdinal, generationRoot, semanticRoot,
                    loadGeneration, value, () -> {});
        }

        /**
         * The session and generator are compared by reference, the dimension and seed by value.
         */
        private boolean sameOwner(Epoch<?> other) {
            return sessionIdentity == other.sessionIdentity
                    && generatorIdentity == other.generatorIdentity
                    && dimensionId.equals(other.dimensionId)
                    && worldSeed == other.worldSeed;
        }

        /**
         * Same owner, same load generation and reload ordinal, and equal generation and semantic
         * roots; publication order and value are not compared.
         */
        private boolean equivalent(Epoch<?> other) {
            return sameOwner(other)
                    && loadGeneration == other.loadGeneration
                    && reloadAttemptOrdinal == other.reloadAttemptOrdinal
                    && generationRoot.equals(other.generationRoot)
                    && semanticRoot.equals(other.semanticRoot);
        }

        private boolean binds(Object expectedGeneratorIdentity, String expectedDimension, long expectedSeed) {
            return generatorIdentity == expectedGeneratorIdentity
                    && dimensionId.equals(expectedDimension)
                    && worldSeed == expectedSeed;
        }

        /**
         * Counts the pin first and then checks retirement again. Either retire sees the pin and
         * leaves cleanup to the last release, or this call sees the retirement and backs out
         * through release.
         */
        private boolean tryPin() {
            if (retired.get()) return false;
            pins.incrementAndGet();
            if (!retired.get()) return true;
            release();
            return false;
        }

        private void release() {
            int remaining = pins.decrementAndGet();
            // Going below zero means more releases than pins, so this throws instead of
            // continuing.
            if (remaining < 0) throw new IllegalStateException("V10 epoch pin underflow");
            // The last release after retirement runs the cleanup; before retirement, reaching zero
            // does nothing.
            if (remaining == 0 && retired.get()) clean();
        }

        private void retire() {
            retired.set(true);
            // With no pins open, cleanup runs at once; otherwise it is left to the last release.
            if (pins.get() == 0) clean();
        }

        private void clean() {
            // compareAndSet makes the cleanup run at most once, even if retire and the last
            // release race.
            if (cleaned.compareAndSet(false, true)) cleanup.run();
        }

        private static String requireHash(String value, String label) {
            Objects.requireNonNull(value, label);
            if (!value.matches("[0-9a-f]{64}")) throw new IllegalArgumentException(label + " must be lowercase sha256");
            return value;
        }

        Object generatorIdentity() { return generatorIdentity; }
        String dimensionId() { return dimensionId; }
        long worldSeed() { return worldSeed; }
        long loadGeneration() { return loadGeneration; }
        long reloadAttemptOrdinal() { return reloadAttemptOrdinal; }
        String semanticRoot() { return semanticRoot; }
        long publicationOrder() { return publicationOrder; }
        T value() { return value; }
        boolean cleanedForContract() { return cleaned.get(); }
    }

    /**
     * Holds one count on its epoch until close. The epoch's cleanup waits for that close.
     */
    static final class EpochPin<T> implements AutoCloseable {
        private final Epoch<T> epoch;
        private final AtomicBoolean closed = new AtomicBoolean();

        private EpochPin(Epoch<T> epoch) {
            this.epoch = Objects.requireNonNull(epoch, "pinned epoch");
        }

        T value() { return epoch.value(); }
        long loadGeneration() { return epoch.loadGeneration(); }
        String semanticRoot() { return epoch.semanticRoot(); }
        long publicationOrder() { return epoch.publicationOrder(); }

        @Override
        public void close() {
            // Idempotent, so one pin never releases more than once.
            if (closed.compareAndSet(false, true)) epoch.release();
        }
    }

    /* ───────────────────────────── capture reports ───────────────────────────── */

    enum Status { READY, DEFERRED_WAITING_FOR_LEVELS, NOT_APPLICABLE, RESOURCE_UNKNOWN, INVALID }

    /**
     * NONE goes with READY, DEFERRED_WAITING_FOR_LEVELS and NOT_APPLICABLE; the other reasons go
     * with RESOURCE_UNKNOWN or INVALID summaries.
     */
    enum Reason {
        NONE, MALFORMED_REQUEST, NO_ACTIVE_SESSION, WRONG_CAPTURE_THREAD, WRONG_SERVER,
        DIMENSION_LIMIT, WRONG_LEVEL_REGISTRATION, SOURCE_FAILURE,
        DIMENSION_CLAIM_REJECTED, DIMENSION_CLAIM_UNAVAILABLE, GENERATION_DRIFT, STALE_GENERATION, FOREIGN_LEASE,
        GENERATOR_BINDING_INCOMPLETE, WRONG_GENERATOR, PACK_LOCK_UNAVAILABLE, SESSION_FROZEN,
        SESSION_DRIFT, POLICY_CONFLICT
    }

    /**
     * The policy is present only in READY summaries; every other factory leaves it empty.
     */
    record CaptureSummary(Status status, Reason reason, String detail,
                          Optional<V10PilotRegionPolicy.Ready> policy) {
        private static CaptureSummary ready(V10PilotRegionPolicy.Ready policy, String detail) {
            return new CaptureSummary(Status.READY, Reason.NONE, detail, Optional.of(policy));
        }

        private static CaptureSummary deferred(String detail) {
            return new CaptureSummary(Status.DEFERRED_WAITING_FOR_LEVELS, Reason.NONE, detail, Optional.empty());
        }

        private static CaptureSummary notApplicable(String detail) {
            return new CaptureSummary(Status.NOT_APPLICABLE, Reason.NONE, detail, Optional.empty());
        }

        private static CaptureSummary resourceUnknown(Reason reason, String detail) {
            return new CaptureSummary(Status.RESOURCE_UNKNOWN, reason, detail, Optional.empty());
        }

        private static CaptureSummary invalid(Reason reason, String detail) {
            return new CaptureSummary(Status.INVALID, reason, detail, Optional.empty());
        }
    }
}
