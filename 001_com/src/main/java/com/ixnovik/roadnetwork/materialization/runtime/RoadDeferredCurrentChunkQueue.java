/*
 * Holds, per Minecraft server, a bounded identity-keyed FIFO of chunks whose current-chunk road
 * work could not finish yet, and drains a few entries of it on the main thread each server tick.
 * Chunk-load callbacks feed it through enqueue. Loads seen before a plan exists are parked in a
 * second per-server map until wakeLoadedBeforePlan replays them through RoadRuntimeMaterializer.
 * The wake methods push already-loaded peer chunks after activation or a stage commit.
 * onServerTickPost takes due entries, confirms each is still the loaded FULL chunk, rechecks it
 * through RoadDeferredCurrentChunkWriteBridge and re-queues it with growing delays while the
 * outcome asks for that. Both maps share one static lock, and clear drops both for a server.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.GatewaySurfaceCell;
import com.ixnovik.roadnetwork.gateway.VerifiedFlatGatewayProfile;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Main-thread deferred queue for role-specific current-chunk NOT_READY continuations. */
public final class RoadDeferredCurrentChunkQueue {
   /**
    * MAX_PENDING_PER_SERVER caps the distinct chunks one worklist holds. MAX_ENTRIES_PER_TICK is
    * how many FIFO entries takeDue inspects per tick, not how many become due.
    * MAX_RECHECK_ATTEMPTS bounds retries per entry.
    */
   static final int MAX_PENDING_PER_SERVER = 4_096, MAX_ENTRIES_PER_TICK = 16, MAX_RECHECK_ATTEMPTS = 16;

   /**
    * Guards SESSIONS, LOADED_BEFORE_PLAN and every Worklist mutation; Worklist has no locking of
    * its own, and each call into it in this class is made while holding this monitor.
    */
   private static final Object LOCK = new Object();
   /**
    * Keyed by server instance identity. A session is created lazily on the first enqueue and
    * removed when a tick leaves it empty or when clear runs.
    */
   private static final Map<MinecraftServer, Worklist<LevelChunk, ServerLevel>> SESSIONS = new IdentityHashMap<>();
   static final int MAX_REMEMBERED_BEFORE_PLAN = 4_096;
   /**
    * Insertion-ordered per server and keyed by packed chunk position; each value is the latest
    * load event seen for that position.
    */
   private static final Map<MinecraftServer, LinkedHashMap<Long, ChunkEvent.Load>> LOADED_BEFORE_PLAN = new IdentityHashMap<>();

   private RoadDeferredCurrentChunkQueue() {}

   /** First-generation continuation with its one-shot generation capability. */
   public static boolean enqueue(
         final ChunkEvent.Load source,
         final ServerLevel supplied,
         final LevelChunk supplyingFull
   ) {
      // The chunk must belong to the supplied level before the event itself is consulted.
      if (source == null || supplied == null || supplyingFull == null || supplyingFull.getLevel() != supplied)
         return false;
      final boolean firstGeneration;
      // The event accessors are wrapped so that any runtime exception they throw counts as a
      // rejection rather than escaping the load callback.
      try {
         if (source.getLevel() != supplied || source.getChunk() != supplyingFull)
            return false;
         firstGeneration = source.isNewChunk();
      } catch (final RuntimeException ignored) {
         return false;
      }
      final MinecraftServer server = supplied.getServer();
      // Only the server thread may enqueue; a detached level or an off-thread call returns false
      // without touching the queue.
      if (server == null || !server.isSameThread())
         return false;
      // A witness is built only for a first-generation load; it later travels to recheckLoaded,
      // and its claim succeeds at most once.
      final RoadDeferredCurrentChunkQueue.FirstGenerationWitness witness = firstGeneration
         ? new RoadDeferredCurrentChunkQueue.FirstGenerationWitness(server, supplied, supplyingFull)
         : null;
      synchronized (LOCK) {
         // Passes on the worklist's answer, which is also true when the same chunk is already
         // queued with the same level and generation flag.
         return SESSIONS.computeIfAbsent(server, closedServer -> new Worklist<>(MAX_PENDING_PER_SERVER))
            .enqueue(supplyingFull, supplied, firstGeneration, witness);
      }
   }

   /** Remembers a load seen before the plan became current, keyed by chunk position and bounded per server. */
   public static boolean rememberLoadedBeforePlan(
         final ChunkEvent.Load source,
         final ServerLevel supplied,
         final LevelChunk supplyingFull
   ) {
      if (source == null || supplied == null || supplyingFull == null || supplyingFull.getLevel() != supplied)
         return false;
      try {
         if (source.getLevel() != supplied || source.getChunk() != supplyingFull) return false;
      } catch (final RuntimeException ignored) {
         return false;
      }
      final MinecraftServer server = supplied.getServer();
      if (server == null || !server.isSameThread()) return false;
      // Packs x into the high 32 bits and z into the low 32; the mask stops a negative z from
      // sign-extending over x. Example: x=1, z=-1 gives 0x1_FFFF_FFFF.
      final long key = (long) supplyingFull.getPos().x << 32 ^ (long) supplyingFull.getPos().z & 0xffff_ffffL;
      synchronized (LOCK) {
         final LinkedHashMap<Long, ChunkEvent.Load> pending = LOADED_BEFORE_PLAN.computeIfAbsent(server, s -> new LinkedHashMap<>());
         // A repeated position replaces the stored event and keeps its insertion slot, so this
         // succeeds even when the map is full.
         if (pending.containsKey(key)) {
            pending.put(key, source);
            return true;
         }
         // A new position beyond 4,096 entries is refused, and the caller sees false.
         if (pending.size() >= MAX_REMEMBERED_BEFORE_PLAN) return false;
         pending.put(key, source);
         return true;
      }
   }

   /**
    * Number of loads currently parked for the server, or zero when none have been remembered.
    */
   static int rememberedBeforePlanCount(final MinecraftServer server) {
      synchronized (LOCK) {
         final LinkedHashMap<Long, ChunkEvent.Load> pending = LOADED_BEFORE_PLAN.get(server);
         return pending == null ? 0 : pending.size();
      }
   }

   /** Replays loads remembered before activation and schedules those that need a deferred recheck. */
   public static int wakeLoadedBeforePlan(final ServerLevel level) {
      if (level == null || level.getServer() == null || !level.getServer().isSameThread()) return 0;
      final MinecraftServer server = level.getServer();
      final List<ChunkEvent.Load> pending;
      synchronized (LOCK) {
         // The map is removed and copied under the lock, so replay runs unlocked and later
         // rememberLoadedBeforePlan calls start a fresh map.
         final LinkedHashMap<Long, ChunkEvent.Load> map = LOADED_BEFORE_PLAN.remove(server);
         if (map == null || map.isEmpty()) return 0;
         pending = new ArrayList<>(map.values());
      }
      int scheduled = 0;
      int stale = 0;
      int unrelated = 0;
      int dropped = 0;
      String firstDropped = null;
      for (final ChunkEvent.Load source : pending) {
         final LevelChunk chunk;
         try {
            // The event must still name this level and a LevelChunk of it; anything else counts as
            // stale.
            if (source.getLevel() != level || !(source.getChunk() instanceof LevelChunk candidate)
               || candidate.getLevel() != level) {
               ++stale;
               continue;
            }
            chunk = candidate;
         } catch (final RuntimeException ignored) {
            ++stale;
            continue;
         }
         // The chunk source must still hold this exact chunk object; an unloaded or replaced chunk
         // counts as stale.
         if (level.getChunkSource().getChunkNow(chunk.getPos().x, chunk.getPos().z) != chunk) {
            ++stale;
            continue;
         }
         // Replays the load through the materializer as if it had just happened; the outcome
         // decides what happens to the chunk next.
         final RoadRuntimeMaterializer.Outcome outcome = RoadRuntimeMaterializer.INSTANCE.onChunkLoad(source, level, chunk);
         // Recheck outcomes go through enqueue, which reads isNewChunk again, so a
         // first-generation witness is created only at this point.
         if (RoadCurrentChunkLoadCallback.needsDeferredRecheck(outcome)) {
            if (enqueue(source, level, chunk)) scheduled++;
            else dropped++;
         } else if (outcome == RoadRuntimeMaterializer.Outcome.NO_ROAD_SLICE
            || outcome == RoadRuntimeMaterializer.Outcome.NO_CURRENT_PLAN) {
            // No road slice or no current plan means this chunk has nothing pending, so it is
            // neither queued nor counted as dropped.
            ++unrelated;
         } else {
            // Any other outcome, and any refused enqueue, counts as dropped; only the first such
            // outcome is named in the diagnostic.
            dropped++;
            if (firstDropped == null)
               firstDropped = outcome.name() + ":" + chunk.getPos().x + "," + chunk.getPos().z;
         }
      }
      // One summary line per wake; for example WAKE:3/5 means three of five parked loads were
      // scheduled.
      BoundNativeCurrentChunkWriteOrchestrator.reportDiagnostic(
         "LOADED_BEFORE_PLAN",
         "WAKE:" + scheduled + "/" + pending.size(),
         "scheduled_after_activation;unrelated=" + unrelated
            + ";stale=" + stale + ";dropped=" + dropped
            + ";first_dropped=" + firstDropped,
         0, 0);
      return scheduled;
   }

   /**
    * Binding-keyed wake of already-loaded city-side peer chunks for verified
    * gateways whose exterior and city planes span the same one or two chunks.
    */
   static void wakeAlreadyLoadedCitySidePeers(
         final RoadRuntimePlanBinding.Binding binding, final ServerLevel level,
         final LevelChunk loaded
   ) {
      // Does nothing unless the binding is current for this level and the call is on the server
      // thread.
      if (binding == null || level == null || loaded == null || loaded.getLevel() != level
         || level.getServer() == null || !level.getServer().isSameThread()
         || !binding.requireCurrent(level)) return;
      final ChunkKey loadedKey = new ChunkKey(loaded.getPos().x, loaded.getPos().z);
      // Profiles whose first external plane lies in the loaded chunk; none, or more than eight,
      // ends the wake with nothing queued.
      final List<VerifiedFlatGatewayProfile> profiles = binding.firstExternalProfilesIn(loadedKey);
      if (profiles.isEmpty() || profiles.size() > 8) return;
      final List<LevelChunk> peers = new ArrayList<>(profiles.size());
      final IdentityHashMap<LevelChunk, Boolean> unique = new IdentityHashMap<>();
      for (final VerifiedFlatGatewayProfile profile : profiles) {
         final CityRoadGatewayContractV1 contract =
            binding.exactContract(profile).orElse(null);
         // A missing contract or gateway for any profile abandons the whole wake, including peers
         // already collected.
         if (contract == null) return;
         final CityRoadGatewayContractV1.RoadGateway gateway =
            contract.gateway(profile.endpoint().gatewayId()).orElse(null);
         if (gateway == null) return;
         // Collects the chunks covered by the gateway's first external plane; a plane spanning
         // more than two chunks aborts.
         final Set<ChunkKey> exterior = new HashSet<>();
         for (final GatewaySurfaceCell cell : profile.endpoint().firstExternalPlane()) {
            exterior.add(ChunkKey.containing(
               cell.surfaceBlock().x(), cell.surfaceBlock().z()));
            if (exterior.size() > 2) return;
         }
         // Collects the chunks covered by the city-owned takeover plane, with the same two-chunk
         // limit.
         final Set<ChunkKey> city = new HashSet<>();
         for (final CityRoadGatewayContractV1.CrossSectionCell cell
            : gateway.takeover().lastCitiesOwnedPlane().cells()) {
            city.add(ChunkKey.containing(cell.surface().body().x(), cell.surface().body().z()));
            if (city.size() > 2) return;
         }
         // Peers are produced only when the city and exterior chunk sets match exactly and include
         // the loaded chunk.
         for (final ChunkKey key : citySidePeerChunks(loadedKey, city, exterior)) {
            final LevelChunk chunk = level.getChunkSource().getChunkNow(key.x(), key.z());
            // Deduplicates peers by identity; when a ninth distinct peer is added, the wake
            // returns before anything is queued.
            if (chunk != null && chunk != loaded && chunk.getLevel() == level
               && unique.put(chunk, Boolean.TRUE) == null && peers.add(chunk)
               && peers.size() > 8) return;
         }
      }
      // The binding is checked again after the contract lookups, and peers are queued only if it
      // is still current.
      if (!peers.isEmpty() && binding.requireCurrent(level)) synchronized (LOCK) {
         enqueueWakeCandidates(
            SESSIONS.computeIfAbsent(
               level.getServer(), s -> new Worklist<>(MAX_PENDING_PER_SERVER)),
            loaded, level, peers);
      }
   }

   /**
    * Returns the other chunk of a matching pair. Example: loaded (0,0) with both sets
    * {(0,0),(1,0)} gives [(1,0)]; a single-chunk set gives an empty list, and so do sets that
    * differ.
    */
   static List<ChunkKey> citySidePeerChunks(
         final ChunkKey loaded,
         final Set<ChunkKey> loadedCityChunks,
         final Set<ChunkKey> authoritativeCityChunks
   ) {
      if (loaded == null || loadedCityChunks == null
            || authoritativeCityChunks == null || loadedCityChunks.isEmpty()
            || loadedCityChunks.size() > 2
            || !loadedCityChunks.equals(authoritativeCityChunks)
            || !loadedCityChunks.contains(loaded)) return List.of();
      return loadedCityChunks.stream().filter(key -> !key.equals(loaded)).toList();
   }

   /**
    * Activation wake: for groups local to the loaded chunk, only the
    * already-loaded member chunks of adjacent plan groups are enqueued
    * through the same tick budget.
    */
   static void wakeAlreadyLoadedGroupMembers(
         final RoadRuntimePlanBinding.Binding binding, final ServerLevel level,
         final LevelChunk loaded,
         final List<PreparedTunnelPortalConstructionGroup> groups
   ) {
      // Does nothing unless the binding is current and the call is on the server thread.
      if (binding == null || level == null || loaded == null || groups == null
            || loaded.getLevel() != level || level.getServer() == null
            || !level.getServer().isSameThread() || !binding.requireCurrent(level)) return;
      final MinecraftServer server = level.getServer();
      final List<LevelChunk> peers = new ArrayList<>();
      final IdentityHashMap<LevelChunk, Boolean> unique = new IdentityHashMap<>();
      for (final PreparedTunnelPortalConstructionGroup group : groups) {
         // Skips groups that are not local to the loaded chunk, and groups with no access blocks
         // unless they carry the station partition flag.
         if (group == null || group.accessBlocks() < 1
            && !group.stationPartitionV8()
            || group.localChunk().x() != loaded.getPos().x
            || group.localChunk().z() != loaded.getPos().z) continue;
         // Peers are the member chunks of the plan groups that TunnelStationLiveBarrier reports as
         // adjacent. Only loaded ones are kept, deduplicated by identity.
         for (final PreparedTunnelPortalConstructionGroup peerGroup
            : TunnelStationLiveBarrier.adjacentPlanGroups(binding, group))
         for (final ChunkKey key : peerGroup.memberChunks()) {
               final LevelChunk peer =
                  level.getChunkSource().getChunkNow(key.x(), key.z());
               if (peer != null && peer != loaded && peer.getLevel() == level
                  && unique.put(peer, Boolean.TRUE) == null) peers.add(peer);
         }
      }
      if (peers.isEmpty()) return;
      synchronized (LOCK) {
         enqueueWakeCandidates(
            SESSIONS.computeIfAbsent(server, s -> new Worklist<>(MAX_PENDING_PER_SERVER)),
            loaded, level, peers);
      }
   }

   /**
    * Activation recovery: for bridge-bank groups local to the loaded chunk,
    * its already-loaded peer member chunks are enqueued.
    */
   static void wakeAlreadyLoadedBridgeBankMembers(
         final RoadRuntimePlanBinding.Binding binding, final ServerLevel level,
         final LevelChunk loaded, final List<BridgeBankStagePlan.Group> groups) {
      if (binding == null || level == null || loaded == null || groups == null
         || level.getServer() == null || !level.getServer().isSameThread()
         || !binding.requireCurrent(level)) return;
      final List<LevelChunk> peers = new ArrayList<>(4);
      for (final BridgeBankStagePlan.Group group : groups) {
         // Skips groups with more than four member chunks, and groups not local to the loaded
         // chunk.
         if (group == null || group.memberChunks().size() > 4
            || group.localChunk().x() != loaded.getPos().x
            || group.localChunk().z() != loaded.getPos().z) continue;
         for (final ChunkKey key : group.memberChunks()) {
            final LevelChunk peer = level.getChunkSource().getChunkNow(key.x(), key.z());
            // This list is not deduplicated; a repeated chunk reaches the worklist's identity
            // check instead.
            if (peer != null && peer != loaded && peer.getLevel() == level) peers.add(peer);
         }
      }
      // The loaded chunk is passed as the origin, so enqueueWakeCandidates skips it even if it
      // appears among the members.
      synchronized (LOCK) {
         enqueueWakeCandidates(
            SESSIONS.computeIfAbsent(level.getServer(), s -> new Worklist<>(MAX_PENDING_PER_SERVER)),
            loaded, level, peers);
      }
   }

   /**
    * After a bridge-bank group's stage commit, every still-loaded member
    * chunk is retried through the deferred queue.
    */
   static void wakeBridgeBankAfterStageCommit(
         final ServerLevel level, final BridgeBankStagePlan.Group group) {
      // Ignores groups with more than four member chunks, which keeps the list within
      // enqueueStageCommitCandidates' limit of twelve.
      if (level == null || group == null || group.memberChunks().size() > 4
         || level.getServer() == null || !level.getServer().isSameThread()) return;
      final List<LevelChunk> loaded = new ArrayList<>(4);
      for (final ChunkKey key : group.memberChunks()) {
         final LevelChunk chunk = level.getChunkSource().getChunkNow(key.x(), key.z());
         // Collects each member chunk that is currently loaded in this level.
         if (chunk != null && chunk.getLevel() == level) loaded.add(chunk);
      }
      synchronized (LOCK) {
         enqueueStageCommitCandidates(
            SESSIONS.computeIfAbsent(
               level.getServer(), s -> new Worklist<>(MAX_PENDING_PER_SERVER)),
            level, loaded);
      }
   }

   /**
    * After committed tunnel-portal groups, enqueues their currently loaded
    * member chunks; for station batches only members next to the first
    * group's local chunk are taken.
    */
   static void wakeLoadedAfterStageCommit(
         final ServerLevel level, final List<PreparedTunnelPortalConstructionGroup> committed) {
      // Accepts batches of one to three groups only.
      if (level == null || committed == null || committed.isEmpty()
         || committed.size() > 3
         || level.getServer() == null || !level.getServer().isSameThread()) return;
      final MinecraftServer server = level.getServer();
      final List<LevelChunk> live = new ArrayList<>(12);
      // A batch counts as a station batch if any group carries the V9 flag. Its members are then
      // limited to those within one chunk of the first group's local chunk.
      final boolean stationBatch = committed.stream().anyMatch(
         group -> group != null && group.stationPartitionV9());
      final ChunkKey stationLocal =
         stationBatch && committed.getFirst() != null
            ? committed.getFirst().localChunk() : null;
      // A station batch whose first group is null is abandoned.
      if (stationBatch && stationLocal == null) return;
      for (final PreparedTunnelPortalConstructionGroup group : committed) {
         // Any group that is not a stage-3 partition rejects the whole batch
         // before any sibling can be queued.
         if (group == null || !group.stationPartitionV8()) return;
         for (final ChunkKey key : group.memberChunks()) {
            if (stationBatch && !withinStageCommitNeighborhood(stationLocal, key))
               continue;
            final LevelChunk chunk = level.getChunkSource().getChunkNow(key.x(), key.z());
            // Repeated chunks are skipped. If more than twelve remain,
            // enqueueStageCommitCandidates refuses the whole list.
            if (chunk != null && chunk.getLevel() == level && !live.contains(chunk))
               live.add(chunk);
         }
      }
      synchronized (LOCK) {
         enqueueStageCommitCandidates(
            SESSIONS.computeIfAbsent(
               server, s -> new Worklist<>(MAX_PENDING_PER_SERVER)),
            level, live);
      }
   }

   /**
    * Checks a Chebyshev distance of at most one, using long arithmetic so extreme coordinates
    * cannot overflow. Example: local (5,5) accepts (6,4) and rejects (7,5).
    */
   static boolean withinStageCommitNeighborhood(
      final ChunkKey local, final ChunkKey candidate) {
      return local != null && candidate != null
         && Math.abs((long) candidate.x() - local.x()) <= 1L
         && Math.abs((long) candidate.z() - local.z()) <= 1L;
   }

   /** Enqueues at most twelve distinct loaded chunks after a stage commit. */
   static <K, V> int enqueueStageCommitCandidates(
      final Worklist<K, V> queue, final V level, final List<K> loadedChunks) {
      // More than twelve candidates makes the whole call queue nothing and return zero.
      if (queue == null || level == null || loadedChunks == null || loadedChunks.size() > 12)
         return 0;
      int scheduled = 0;
      final IdentityHashMap<K, Boolean> seen = new IdentityHashMap<>();
      for (final K chunk : loadedChunks) {
         // Deduplicates by identity, and every candidate is queued as a non-first-generation entry
         // without a witness.
         if (chunk == null || seen.put(chunk, Boolean.TRUE) != null) continue;
         // The count includes chunks that were already queued with matching flags, because
         // Worklist.enqueue returns true for those.
         if (queue.enqueue(chunk, level, false)) scheduled++;
      }
      return scheduled;
   }

   /** Enqueues already-loaded peers, skipping the origin chunk itself. */
   static <K, V> int enqueueWakeCandidates(
         final Worklist<K, V> queue, final K origin, final V level, final List<K> loadedChunks
   ) {
      if (queue == null || origin == null || level == null || loadedChunks == null) return 0;
      int scheduled = 0;
      for (final K chunk : loadedChunks) {
         // The origin chunk is skipped by identity, so a chunk never wakes itself.
         if (chunk == null || chunk == origin) continue;
         if (queue.enqueue(chunk, level, false)) scheduled++;
      }
      return scheduled;
   }

   /** Main-thread bounded FIFO processing; no executor, wall-clock timeout, or retry elision. */
   public static void onServerTickPost(final ServerTickEvent.Post event) {
      if (event == null) return;
      final MinecraftServer server = event.getServer();
      // Only the server thread drains the queue; a server without a session returns early.
      if (server == null || !server.isSameThread()) return;
      final Worklist<LevelChunk, ServerLevel> queue;
      final List<Worklist.Entry<LevelChunk, ServerLevel>> due;
      synchronized (LOCK) {
         queue = SESSIONS.get(server);
         if (queue == null) return;
         // Entries are taken under the lock, and the rechecks below run without holding it.
         due = queue.takeDue(MAX_ENTRIES_PER_TICK);
      }
      for (final Worklist.Entry<LevelChunk, ServerLevel> entry : due) {
         try {
            final ServerLevel supplied = entry.value();
            final LevelChunk supplying = entry.key();
            // Skips an entry whose level is no longer the server's level for that dimension, or
            // whose chunk has moved to another level.
            if (supplied.getServer() != server || server.getLevel(supplied.dimension()) != supplied
               || supplying.getLevel() != supplied)
               continue;

            final FullCheck fullCheck = currentFullChunk(supplied, supplying);
            // A different chunk object now occupies the position, so the entry is reported and
            // dropped with no retry.
            if (fullCheck == FullCheck.STALE) {
               BoundNativeCurrentChunkWriteOrchestrator.reportFailure(
                  "DEFERRED_FULL_CHECK", "STALE",
                  "supplied_chunk_is_not_the_loaded_chunk",
                  "UNAVAILABLE", supplying.getPos().x, supplying.getPos().z);
               continue;
            }
            if (fullCheck == FullCheck.NOT_READY) {
               // The failure is reported exactly when retry will refuse the entry, since both use
               // the same attempts+1 limit.
               if (entry.attempts + 1 >= MAX_RECHECK_ATTEMPTS)
                  BoundNativeCurrentChunkWriteOrchestrator.reportFailure(
                     "DEFERRED_FULL_CHECK", "NOT_READY_ATTEMPTS_EXHAUSTED",
                     "attempts=" + (entry.attempts + 1),
                     "UNAVAILABLE", supplying.getPos().x, supplying.getPos().z);
               retryIfCurrent(server, queue, entry);
               continue;
            }

            // The witness is null for follow-up entries, so only a first-generation entry can hand
            // its one-shot capability to the bridge.
            final RoadDeferredCurrentChunkWriteBridge.Outcome outcome =
               RoadDeferredCurrentChunkWriteBridge.recheckLoaded(
                  supplied, supplying, entry.firstGenerationWitness());
            BoundNativeCurrentChunkWriteOrchestrator.reportDiagnostic(
               "DEFERRED_OUTCOME",
               (outcome == null ? "NULL" : outcome.name())
                  + ":" + supplying.getPos().x + "," + supplying.getPos().z,
               "first_generation=" + (entry.firstGenerationWitness() != null)
                  + ";attempts=" + entry.attempts,
               supplying.getPos().x, supplying.getPos().z);
            // Only a retryable city-side-pending outcome re-queues the entry; every other outcome
            // ends it here.
            if (outcome != null && outcome.retryableCitySidePending()) {
               retryIfCurrent(server, queue, entry);
            } else if (terminalDiagnostic(outcome)) {
               BoundNativeCurrentChunkWriteOrchestrator.reportFailure(
                  "DEFERRED_TERMINAL", outcome.name(),
                  "one_shot_deferred_outcome;no_retry_added",
                  "UNAVAILABLE", supplying.getPos().x, supplying.getPos().z);
            }
         } catch (final RuntimeException failure) {
            // An exception is reported and the entry is not re-queued; a failure while reporting
            // is swallowed too.
            try {
               BoundNativeCurrentChunkWriteOrchestrator.reportFailure(
                  "DEFERRED_EXCEPTION", failure.getClass().getSimpleName(),
                  failure.getMessage(), "UNAVAILABLE",
                  entry.key().getPos().x, entry.key().getPos().z);
            } catch (final RuntimeException ignored) {
               // Diagnostics must never replace the bounded one-shot outcome.
            }
         }
      }
      synchronized (LOCK) {
         // The session is dropped only if it is still this same worklist and is empty, so a
         // session recreated during processing survives.
         if (SESSIONS.get(server) == queue && queue.isEmpty()) SESSIONS.remove(server);
      }
   }

   /**
    * The listed outcomes are expected non-terminal results and are not reported. Every other
    * non-null outcome is reported once as a terminal failure.
    */
   static boolean terminalDiagnostic(final RoadDeferredCurrentChunkWriteBridge.Outcome outcome) {
      return outcome != null
         && switch (outcome) {
            case NO_ROAD_SLICE, PENDING_CITY_SIDE, EXACT_CURRENT_NATIVE_BLOCKS,
               JOURNAL_TARGETS_RECHECK, APPLIED_RECHECK_NEEDS_RELOAD_PROOF,
               READY_PENDING_NATIVE_SAFETY -> false;
            default -> true;
         };
   }

   /** Processor/server lifecycle cleanup. This intentionally releases pending references. */
   public static void clear(final MinecraftServer server) {
      // Removes both the deferred worklist and the parked loads for this server.
      if (server == null) return;
      synchronized (LOCK) {
         SESSIONS.remove(server);
         LOADED_BEFORE_PLAN.remove(server);
      }
   }

   /** Re-queues the entry only while its worklist is still the server's session. */
   private static void retryIfCurrent(
         final MinecraftServer server, final Worklist<LevelChunk, ServerLevel> queue,
         final Worklist.Entry<LevelChunk, ServerLevel> entry) {
      synchronized (LOCK) {
         // If the session was cleared or replaced, the retry is discarded.
         if (SESSIONS.get(server) == queue) queue.retry(entry);
      }
   }

   /**
    * READY means the chunk is the loaded FULL chunk with settled holders. NOT_READY means the
    * position is not settled yet. STALE means another chunk object now holds the position.
    */
   private enum FullCheck { READY, NOT_READY, STALE }

   /**
    * Ties a one-shot capability to the server, level and chunk identities seen at the
    * first-generation load.
    */
   static final class FirstGenerationWitness {
      private final MinecraftServer server;
      private final ServerLevel level;
      private final LevelChunk chunk;
      private boolean claimed;

      private FirstGenerationWitness(
            final MinecraftServer server,
            final ServerLevel level,
            final LevelChunk chunk
      ) {
         this.server = server;
         this.level = level;
         this.chunk = chunk;
      }

      /**
       * Valid only while unclaimed and on the server thread, for the same level and chunk objects,
       * and while that level is still registered for its dimension.
       */
      synchronized boolean validFor(final ServerLevel supplied, final LevelChunk supplying) {
         return !claimed && supplied == level && supplying == chunk
            && level.getServer() == server && chunk.getLevel() == level
            && server.isSameThread() && server.getLevel(level.dimension()) == level;
      }

      /**
       * Synchronized so that the check and the flag set happen together; a second claim returns
       * false.
       */
      synchronized boolean claim(final ServerLevel supplied, final LevelChunk supplying) {
         if (!validFor(supplied, supplying)) return false;
         claimed = true;
         return true;
      }
   }

   private static FullCheck currentFullChunk(
         final ServerLevel level, final LevelChunk supplying) {
      final long pos = supplying.getPos().toLong();
      final LevelChunk chunk =
         level.getChunkSource().getChunkNow(supplying.getPos().x, supplying.getPos().z);
      // A missing chunk is NOT_READY rather than STALE, because the position may still be loading.
      if (chunk != null && chunk != supplying) return FullCheck.STALE;
      final ChunkHolder visible = level.getChunkSource().chunkMap.getVisibleChunkIfPresent(pos);
      final ChunkHolder updating = level.getChunkSource().chunkMap.getUpdatingChunkIfPresent(pos);
      final FullChunkStatus fullStatus = supplying.getFullStatus();
      // Ready requires that the chunk source, visible holder and updating holder agree, that no
      // load is in progress, that the holder's FULL chunk is this object, and that the status is
      // at least FULL.
      return chunk == supplying && visible != null && visible == updating
         && visible.currentlyLoading == null
         && visible.getChunkIfPresent(ChunkStatus.FULL) == supplying
         && fullStatus != null && fullStatus.isOrAfter(FullChunkStatus.FULL)
         ? FullCheck.READY : FullCheck.NOT_READY;
   }

   /**
    * The identity map gives duplicate suppression and the capacity count, and the deque gives FIFO
    * order. tick is the worklist's own counter, advanced once per takeDue.
    */
   static final class Worklist<K, V> {
      private final int capacity;
      private final IdentityHashMap<K, Entry<K,V>> identities = new IdentityHashMap<>();
      private final ArrayDeque<Entry<K,V>> fifo = new ArrayDeque<>();
      private long tick;

      Worklist(final int capacity) {
         if (capacity < 1) throw new IllegalArgumentException("INVALID_QUEUE_CAPACITY");
         this.capacity = capacity;
      }

      boolean enqueue(final K chunk, final V level) {
         return enqueue(chunk, level, false);
      }

      boolean enqueue(final K chunk, final V level, final boolean firstGeneration) {
         return enqueue(chunk, level, firstGeneration, null);
      }

      boolean enqueue(
            final K chunk, final V level,
            final boolean firstGeneration,
            final FirstGenerationWitness witness
      ) {
         if (chunk == null || level == null) return false;
         // Logical enqueue is load-generation scoped, but duplicate suppression
         // is identity scoped. An idempotent followup must never discard a
         // one-shot witness for the same server/world/chunk identity.
         if (!firstGeneration && witness != null) return false;
         final Entry<K,V> existing = identities.get(chunk);
         // A chunk that is already queued is not added again. The call reports true only if the
         // queued entry has the same level and generation flag; for example, a first-generation
         // enqueue over a queued follow-up returns false.
         if (existing != null) return existing.value == level && existing.firstGeneration == firstGeneration;
         // Capacity counts queued entries only; entries handed out by takeDue no longer count.
         if (identities.size() >= capacity) return false;
         // New entries become due two takeDue calls later. Example: enqueued at tick 5, nextTick
         // is 7; the entry is rotated at tick 6 and handed out at tick 7.
         final Entry<K,V> entry = new Entry<>(
            chunk, level, firstGeneration, witness, tick + 2L);
         identities.put(chunk, entry);
         fifo.addLast(entry);
         return true;
      }

      List<Entry<K,V>> takeDue(final int batchSize) {
         if (batchSize < 0) throw new IllegalArgumentException("INVALID_TICK_BUDGET");
         tick++;
         // Only this many entries are examined, and rotated, not-yet-due entries use up the budget
         // too.
         final int selected = Math.min(batchSize, fifo.size());
         final List<Entry<K,V>> due = new ArrayList<>(selected);
         // Entries not yet due are rotated to the back without blocking due ones.
         for (int i = 0; i < selected; i++) {
            final Entry<K,V> entry = fifo.removeFirst();
            // Compares by subtraction, so only differences between tick values matter.
            if (tick - entry.nextTick >= 0L) {
               // A due entry leaves the identity map, so the same chunk can be enqueued again
               // while it is being processed.
               identities.remove(entry.key);
               due.add(entry);
            } else fifo.addLast(entry);
         }
         return due;
      }

      boolean retry(final Entry<K,V> entry) {
         // Refuses when the chunk was re-queued meanwhile, when the worklist is full, or when
         // attempts are exhausted.
         if (entry == null || identities.containsKey(entry.key)
            || identities.size() >= capacity || entry.attempts + 1 >= MAX_RECHECK_ATTEMPTS) return false;
         entry.attempts++;
         // Delay is 2^attempts ticks, capped at 128: attempt 1 waits 2 ticks, attempt 3 waits 8,
         // and attempt 7 or later waits 128.
         entry.nextTick = tick + retryDelayTicks(entry.attempts);
         identities.put(entry.key, entry);
         fifo.addLast(entry);
         return true;
      }

      /**
       * Both count only queued entries, not entries currently being processed by a tick.
       */
      boolean isEmpty() { return identities.isEmpty(); }
      int size() { return identities.size(); }

      /** Exponential retry delay, capped at 128 ticks. */
      static long retryDelayTicks(final int attempt) {
         if (attempt < 1) throw new IllegalArgumentException("INVALID_RETRY_ATTEMPT");
         return 1L << Math.min(attempt, 7);
      }

      /**
       * Entry: attempts and nextTick change only through retry, which in this class runs under the
       * shared lock.
       */
      static final class Entry<K, V> {
         private final K key;
         private final V value;
         private final boolean firstGeneration;
         private final FirstGenerationWitness firstGenerationWitness;
         private int attempts;
         private long nextTick;

         private Entry(
               final K key,
               final V value,
               final boolean firstGeneration,
               final FirstGenerationWitness firstGenerationWitness,
               final long nextTick
         ) {
            this.key = key;
            this.value = value;
            this.firstGeneration = firstGeneration;
            this.firstGenerationWitness = firstGenerationWitness;
            this.nextTick = nextTick;
         }

         K key() { return key; }
         V value() { return value; }
         boolean firstGeneration() { return firstGeneration; }
         FirstGenerationWitness firstGenerationWitness() {
            return firstGenerationWitness;
         }
      }
   }
}
