/*
 * Keeps one trader villager per settlement in the world. It spawns or adopts that villager under a
 * UUID derived from the settlement, pins it to a destination anchor, and refuses any other
 * villager that claims the same settlement. The public triggers request, onChunkLoad and
 * tickPendingSafezones all run through reconcileTracked and reconcileNow, while onEntityJoin
 * checks villagers as they enter a level. Two concurrent maps are shared by these handlers:
 * observedTraders holds a villager whose join is still in flight, and pendingSafezoneReconciles
 * holds the tick of the next retry. Level unload and server stop clear the entries for that level
 * or server.
 */
package de.quavero.settlements.runtime.mission;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.WorldTraderAnchor;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.safezone.TraderSafezoneEgress;
import de.quavero.settlements.runtime.safezone.TraderSafezoneSavedData;
import de.quavero.settlements.runtime.safezone.TraderSafezoneService;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.slf4j.Logger;

public final class TraderLifecycleService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * An observation counts as expired once this many ticks have passed since it was seen. At the
     * standard 20 ticks per second this is five seconds, after which a stuck join no longer blocks
     * a respawn.
     */
    private static final int JOIN_REGISTRATION_TIMEOUT_TICKS = 100;

    /**
     * For each trader key, stores the villager instance seen joining and the tick it was seen. It
     * is used to refuse a second villager for the same settlement, and to stop reconcileNow from
     * creating one while a join settles.
     */
    private final Map<TraderKey, JoinObservation> observedTraders = new ConcurrentHashMap<>();
    /**
     * Maps a trader key to the server tick at or after which tickPendingSafezones retries it. An
     * entry is added only when reconciliation gave a non-final result and a safezone state exists.
     */
    private final Map<TraderKey, Integer> pendingSafezoneReconciles = new ConcurrentHashMap<>();

    /**
     * Does nothing for settlements that permitsTrader rejects. Otherwise it reconciles and may
     * queue a retry.
     */
    public void request(ServerLevel level, UUID settlementUuid) {
        if (!MacroPlanTraderChain.permitsTrader(level.getServer(), settlementUuid)) {
            return;
        }
        reconcileTracked(level, settlementUuid);
    }

    /**
     * Returns how many permitted settlements were reconciled, whatever each outcome was. Index
     * entries and safezone trader sites are merged into a LinkedHashSet, so a settlement listed by
     * both sources is reconciled only once.
     */
    public int onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return 0;
        }
        ChunkPos chunkPos = event.getChunk().getPos();
        String dimension = level.dimension().location().toString();
        int activated = 0;
        Set<UUID> traderIds = new LinkedHashSet<>(SettlementIndexSavedData.get(level.getServer())
                .traderSettlementIdsInChunk(dimension, chunkPos));
        traderIds.addAll(TraderSafezoneService.traderSitesInChunk(level, chunkPos));
        for (UUID settlementUuid : traderIds) {
            if (!MacroPlanTraderChain.permitsTrader(level.getServer(), settlementUuid)) {
                continue;
            }
            reconcileTracked(level, settlementUuid);
            activated++;
        }
        return activated;
    }

    /**
     * Vets a villager carrying the trader tag as it joins a server level, and cancels the join on
     * any failed check. On success it aborts egress, configures the villager at its destination,
     * runs recoverClose and the offer check, then records the settlement as activated and spawned.
     * The observation stays in place until the villager leaves or reconcileNow adopts it.
     */
    public void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!(event.getEntity() instanceof Villager villager)) {
            return;
        }
        // The settlement tag is read first, but untagged villagers return at the next check
        // untouched, even if they carry a settlement tag.
        Optional<UUID> settlementUuid = TraderIdentity.settlementUuid(villager.getTags());
        if (!villager.getTags().contains("b7_settlements.trader")) {
            return;
        }
        if (settlementUuid.isEmpty()) {
            event.setCanceled(true);
            return;
        }
        if (!MacroPlanTraderChain.permitsTrader(level.getServer(), settlementUuid.orElseThrow())) {
            event.setCanceled(true);
            return;
        }
        // The villager must hold exactly the UUID derived from its settlement, so the same
        // settlement cannot gain copies under other UUIDs.
        if (!TraderIdentity.entityUuid(settlementUuid.get()).equals(villager.getUUID())) {
            event.setCanceled(true);
            return;
        }
        TraderKey key = new TraderKey(level.getServer(), level.dimension(), settlementUuid.get());
        // If the level already maps this UUID to a different instance, the newcomer is a duplicate
        // and is refused.
        Entity duplicate = level.getEntity(villager.getUUID());
        if (duplicate != null && duplicate != villager) {
            event.setCanceled(true);
            return;
        }
        // Claims the key at the current tick. This fails only while another unexpired, unremoved
        // villager instance holds it.
        if (!observeTrader(key, villager, level.getServer().getTickCount())) {
            event.setCanceled(true);
            return;
        }

        SettlementIndexSavedData data = SettlementIndexSavedData.get(level.getServer());
        WorldTraderAnchor anchor = data.traderAnchor(settlementUuid.get()).orElse(null);
        // From here on, every refusal first drops the observation just recorded, so a rejected
        // villager does not block later spawns for 100 ticks.
        if (anchor == null
                || TraderSafezoneService.missingRequiredBinding(level.getServer(), settlementUuid.get())) {
            removeObservation(key, villager);
            event.setCanceled(true);
            return;
        }
        MacroPlanTraderChain.validateLifecycleAnchor(level.getServer(), settlementUuid.get(), anchor);
        // The anchor's dimension string is compared with the level's id in namespace:path form.
        // The intended area must exist and contain the anchor position.
        if (!level.dimension().location().toString().equals(anchor.position().dimension())
                || anchor.intendedArea() == null || !anchor.intendedArea().contains(anchor.position())) {
            removeObservation(key, villager);
            event.setCanceled(true);
            return;
        }
        WorldTraderAnchor destination = destinationAnchor(
                level.getServer(),
                settlementUuid.get(),
                anchor);
        BlockPos desiredPos = destination.position().blockPos();
        // Passing false checks only that the chunks are present, not that their entities are
        // loaded. The reservation is attempted only after both placement checks pass.
        if (destinationReadiness(level, settlementUuid.get(), anchor, destination, false) != null
                || !anchorIsUsable(level, villager, desiredPos, destination)
                || !data.reserveTraderEntity(settlementUuid.get(), villager.getUUID())) {
            removeObservation(key, villager);
            event.setCanceled(true);
            return;
        }
        // Egress is aborted before configure moves the villager, and recoverClose runs only after
        // the villager stands at its destination.
        TraderSafezoneEgress.abort(level.getServer(), settlementUuid.get());
        configure(level, villager, settlementUuid.get(), destination, desiredPos);
        TraderSafezoneEgress.recoverClose(level, settlementUuid.get(), villager);
        initializeOffers(villager, settlementUuid.get());
        data.markTraderActivated(settlementUuid.get());
        data.markTraderSpawned(settlementUuid.get(), villager.getUUID());
    }

    /**
     * Handles any entity carrying a settlement tag. Egress is aborted only for a villager that
     * isExpected accepts. Any villager drops its observation, but only if the stored one is this
     * exact instance.
     */
    public void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        TraderIdentity.settlementUuid(event.getEntity().getTags()).ifPresent(settlementUuid -> {
            TraderKey key = new TraderKey(level.getServer(), level.dimension(), settlementUuid);
            if (event.getEntity() instanceof Villager villager
                    && TraderIdentity.isExpected(villager.getUUID(), villager.getTags())) {
                TraderSafezoneEgress.abort(level.getServer(), settlementUuid);
            }
            if (event.getEntity() instanceof Villager villager) {
                removeObservation(key, villager);
            }
        });
    }

    /**
     * Cancels conversion for the expected trader, so it cannot become another entity type.
     */
    public void onLivingConversion(LivingConversionEvent.Pre event) {
        if (TraderIdentity.isExpected(event.getEntity().getUUID(), event.getEntity().getTags())) {
            event.setCanceled(true);
        }
    }

    /**
     * Cancels death for the expected trader, so it remains in the world.
     */
    public void onLivingDeath(LivingDeathEvent event) {
        if (TraderIdentity.isExpected(event.getEntity().getUUID(), event.getEntity().getTags())) {
            event.setCanceled(true);
        }
    }

    /**
     * Cancels incoming damage for the expected trader.
     */
    public void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        if (TraderIdentity.isExpected(event.getEntity().getUUID(), event.getEntity().getTags())) {
            event.setCanceled(true);
        }
    }

    /**
     * Removes only entries whose server instance and dimension match the unloading level, so other
     * dimensions keep their observations and retries.
     */
    public void onLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        observedTraders.keySet().removeIf(key -> key.server() == level.getServer()
                && key.dimension().equals(level.dimension()));
        pendingSafezoneReconciles.keySet().removeIf(key -> key.server() == level.getServer()
                && key.dimension().equals(level.dimension()));
    }

    /**
     * Drops every entry of the stopped server, compared by reference, so no state carries over to
     * a later server instance in the same process.
     */
    public void onServerStopped(ServerStoppedEvent event) {
        observedTraders.keySet().removeIf(key -> key.server() == event.getServer());
        pendingSafezoneReconciles.keySet().removeIf(key -> key.server() == event.getServer());
    }

    /**
     * Retries every due entry: it moves the due tick 20 ticks ahead, then reconciles, and
     * reconcileTracked removes the entry if the result is final. For example, an entry due at 1000
     * is set to 1020 at tick 1000; if the result is still waiting, putIfAbsent keeps 1020. Writing
     * to the map while iterating is allowed because ConcurrentHashMap iterators are weakly
     * consistent.
     */
    public void tickPendingSafezones(MinecraftServer server) {
        int tick = server.getTickCount();
        for (Map.Entry<TraderKey, Integer> entry : pendingSafezoneReconciles.entrySet()) {
            TraderKey key = entry.getKey();
            // Skips entries of other server instances and entries not yet due. The test uses
            // subtraction, so tick equal to the due value counts as due.
            if (key.server() != server || tick - entry.getValue() < 0) {
                continue;
            }
            ServerLevel level = server.getLevel(key.dimension());
            // If the dimension no longer resolves to a level, the entry is dropped rather than
            // retried.
            if (level == null) {
                pendingSafezoneReconciles.remove(key);
                continue;
            }
            pendingSafezoneReconciles.put(key, tick + 20);
            reconcileTracked(level, key.settlementUuid());
        }
    }

    /**
     * Runs one reconciliation, then sorts the result. Final outcomes clear any pending retry.
     * Every other outcome (chunk or entity loading, materialization, binding, join in progress,
     * temporarily blocked, creation failed) queues a retry 20 ticks ahead, but only while safezone
     * data holds a state for this settlement; otherwise no retry is queued here.
     */
    private void reconcileTracked(ServerLevel level, UUID settlementUuid) {
        ReconcileResult result = reconcileNow(level, settlementUuid);
        TraderKey key = new TraderKey(level.getServer(), level.dimension(), settlementUuid);
        if (result == ReconcileResult.PRESENT
                || result == ReconcileResult.SPAWNED
                || result == ReconcileResult.NON_CANONICAL_SETTLEMENT
                || result == ReconcileResult.WRONG_DIMENSION
                || result == ReconcileResult.MISSING_SETTLEMENT
                || result == ReconcileResult.MISSING_ANCHOR
                || result == ReconcileResult.INVALID_ANCHOR
                || result == ReconcileResult.UUID_CONFLICT) {
            pendingSafezoneReconciles.remove(key);
            return;
        }
        TraderSafezoneSavedData safezones = TraderSafezoneSavedData.find(level.getServer());
        if (safezones != null && safezones.state(settlementUuid).isPresent()) {
            // putIfAbsent keeps an existing due tick, so repeated calls cannot keep pushing a
            // retry back.
            pendingSafezoneReconciles.putIfAbsent(
                    key,
                    level.getServer().getTickCount() + 20);
        }
    }

    /**
     * Checks in a fixed order and returns the first blocker: permission, known settlement,
     * safezone binding, materialization, anchor, dimension, intended area, destination readiness,
     * UUID consistency and reservation. It then handles active egress, adopts an existing entity,
     * or waits on a join in flight. Only when none of these apply does it create and add a new
     * villager.
     */
    public ReconcileResult reconcileNow(ServerLevel level, UUID settlementUuid) {
        if (!MacroPlanTraderChain.permitsTrader(level.getServer(), settlementUuid)) {
            return ReconcileResult.NON_CANONICAL_SETTLEMENT;
        }
        SettlementIndexSavedData data = SettlementIndexSavedData.get(level.getServer());
        if (data.settlement(settlementUuid).isEmpty()) {
            return ReconcileResult.MISSING_SETTLEMENT;
        }
        if (TraderSafezoneService.missingRequiredBinding(level.getServer(), settlementUuid)) {
            return ReconcileResult.WAITING_FOR_SAFEZONE_BINDING;
        }
        if (!data.traderEnvironmentMaterialized(settlementUuid)) {
            return ReconcileResult.WAITING_FOR_MATERIALIZATION;
        }
        WorldTraderAnchor anchor = data.traderAnchor(settlementUuid).orElse(null);
        if (anchor == null) {
            return ReconcileResult.MISSING_ANCHOR;
        }
        MacroPlanTraderChain.validateLifecycleAnchor(level.getServer(), settlementUuid, anchor);
        if (!level.dimension().location().toString().equals(anchor.position().dimension())) {
            return ReconcileResult.WRONG_DIMENSION;
        }
        // The activation mark is written once the anchor is in this level's dimension, before the
        // intended-area test, so an INVALID_ANCHOR result still leaves the settlement marked
        // activated.
        data.markTraderActivated(settlementUuid);
        if (anchor.intendedArea() == null || !anchor.intendedArea().contains(anchor.position())) {
            return ReconcileResult.INVALID_ANCHOR;
        }
        WorldTraderAnchor destination = destinationAnchor(
                level.getServer(),
                settlementUuid,
                anchor);
        BlockPos desiredPos = destination.position().blockPos();
        // Entity loading is required here because level.getEntity below finds only loaded
        // entities. Without it, a stored trader could be missed and a second one created.
        ReconcileResult blocked = destinationReadiness(
                level,
                settlementUuid,
                anchor,
                destination,
                true);
        if (blocked != null) {
            return blocked;
        }
        UUID expectedEntityUuid = TraderIdentity.entityUuid(settlementUuid);
        TraderSpawnState spawnState = data.traderState(settlementUuid);
        TraderKey key = new TraderKey(level.getServer(), level.dimension(), settlementUuid);
        // A recorded entity UUID that differs from the derived one is a conflict. A null means no
        // UUID has been recorded yet.
        if (spawnState.entityUuid() != null && !expectedEntityUuid.equals(spawnState.entityUuid())) {
            return ReconcileResult.UUID_CONFLICT;
        }
        if (!data.reserveTraderEntity(settlementUuid, expectedEntityUuid)) {
            return ReconcileResult.UUID_CONFLICT;
        }

        Entity existing = level.getEntity(expectedEntityUuid);
        // While egress is active, a villager that keepsPosition counts as present and is left
        // untouched. Otherwise egress is aborted and TEMPORARILY_BLOCKED causes a later retry.
        if (TraderSafezoneEgress.isActive(level.getServer(), settlementUuid)) {
            if (existing instanceof Villager villager
                    && TraderSafezoneEgress.keepsPosition(level, settlementUuid, villager)) {
                return ReconcileResult.PRESENT;
            }
            TraderSafezoneEgress.abort(level.getServer(), settlementUuid);
            return ReconcileResult.TEMPORARILY_BLOCKED;
        }
        // An entity already holds the expected UUID. A villager is adopted and reconfigured, and
        // its observation is cleared because it is already in the level; any other entity type is
        // a conflict.
        if (existing != null) {
            if (existing instanceof Villager villager) {
                if (!anchorIsUsable(level, villager, desiredPos, destination)) {
                    return ReconcileResult.TEMPORARILY_BLOCKED;
                }
                configure(level, villager, settlementUuid, destination, desiredPos);
                TraderSafezoneEgress.recoverClose(level, settlementUuid, villager);
                initializeOffers(villager, settlementUuid);
                observedTraders.remove(key);
                data.markTraderSpawned(settlementUuid, expectedEntityUuid);
                return ReconcileResult.PRESENT;
            }
            return ReconcileResult.UUID_CONFLICT;
        }
        // No entity was found, but an unexpired villager with this UUID is still joining this
        // level, so the method waits instead of creating a second one.
        if (observationInProgress(level, key, expectedEntityUuid)) {
            return ReconcileResult.JOIN_IN_PROGRESS;
        }
        Villager villager = EntityType.VILLAGER.create(level);
        if (villager == null) {
            return ReconcileResult.CREATION_FAILED;
        }
        // The UUID and position are set before the usability check, which uses the new villager's
        // bounding box only for its size.
        villager.setUUID(expectedEntityUuid);
        float yaw = (float) anchor.bodyYaw();
        villager.moveTo(desiredPos.getX() + 0.5, desiredPos.getY(), desiredPos.getZ() + 0.5, yaw, 0.0F);
        // Usability is checked before spawn finalization, so a blocked spot adds nothing to the
        // world.
        if (!anchorIsUsable(level, villager, desiredPos, destination)) {
            return ReconcileResult.TEMPORARILY_BLOCKED;
        }
        // Runs spawn finalization with the EVENT spawn type and no spawn data. configure runs
        // afterwards, so its profession, level, name and flags overwrite whatever finalization
        // set.
        EventHooks.finalizeMobSpawn(
                villager,
                level,
                level.getCurrentDifficultyAt(villager.blockPosition()),
                MobSpawnType.EVENT,
                null);
        configure(level, villager, settlementUuid, destination, desiredPos);
        initializeOffers(villager, settlementUuid);
        // A false return from the add is reported as JOIN_IN_PROGRESS.
        if (!level.tryAddFreshEntityWithPassengers(villager)) {
            return ReconcileResult.JOIN_IN_PROGRESS;
        }
        // The add went through but the villager is not in the level, for example because
        // onEntityJoin cancelled it. Any observation is cleared and the result is a temporary
        // block.
        if (!villager.isAddedToLevel()) {
            removeObservation(key, villager);
            return ReconcileResult.TEMPORARILY_BLOCKED;
        }
        // Added, but the UUID lookup returns a different instance, so the observation is kept at
        // the current tick and later reconciles wait up to 100 ticks.
        if (level.getEntity(expectedEntityUuid) != villager) {
            observeTrader(key, villager, level.getServer().getTickCount());
            return ReconcileResult.JOIN_IN_PROGRESS;
        }
        removeObservation(key, villager);
        data.markTraderSpawned(settlementUuid, expectedEntityUuid);
        return ReconcileResult.SPAWNED;
    }

    /**
     * Centres the villager at (x+0.5, y, z+0.5) and applies the anchor's body and head yaw. It
     * disables AI, sets invulnerability, persistence, the translated name and both tags, and makes
     * the villager a level-5 toolsmith. Both onEntityJoin and reconcileNow call it, and repeated
     * calls set the same values.
     */
    private static void configure(
            ServerLevel level,
            Villager villager,
            UUID settlementUuid,
            WorldTraderAnchor anchor,
            BlockPos position) {
        float yaw = (float) anchor.bodyYaw();
        villager.moveTo(position.getX() + 0.5, position.getY(), position.getZ() + 0.5, yaw, 0.0F);
        villager.setYBodyRot(yaw);
        villager.setYHeadRot((float) anchor.headYaw());
        villager.setNoAi(true);
        villager.setInvulnerable(true);
        villager.setPersistenceRequired();
        villager.setCustomName(Component.translatable("entity.b7_settlements.trader"));
        villager.addTag("b7_settlements.trader");
        villager.addTag(TraderIdentity.settlementTag(settlementUuid));

        villager.setVillagerData(villager.getVillagerData()
                .setProfession(VillagerProfession.TOOLSMITH)
                .setLevel(5));
    }

    /**
     * Combines the permanent anchor, the settlement's safezone state (empty when no safezone data
     * exists) and the desired safezone position into the anchor the villager should stand on now.
     */
    private static WorldTraderAnchor destinationAnchor(
            MinecraftServer server,
            UUID settlementUuid,
            WorldTraderAnchor anchor) {
        TraderSafezoneSavedData safezones = TraderSafezoneSavedData.find(server);
        return TraderSafezonePlacement.destination(
                anchor,
                safezones == null ? Optional.empty() : safezones.state(settlementUuid),
                TraderSafezoneService.desiredTraderPosition(server, settlementUuid));
    }

    /**
     * Returns null when the destination is ready, otherwise the first blocking result. It checks
     * the permanent anchor, the current destination and, when a safezone state exists, the bunker
     * anchor; the set drops duplicate anchors. Each footprint runs from min = centre - size/2 to
     * min + size - 1. For example, centre x 16 with width 4 gives x 14..17, which spans chunk
     * columns 0 and 1. The shift by 4 floors negative coordinates, so x -1 falls in chunk -1.
     */
    private static ReconcileResult destinationReadiness(
            ServerLevel level,
            UUID settlementUuid,
            WorldTraderAnchor permanentAnchor,
            WorldTraderAnchor currentDestination,
            boolean checkEntities) {
        Set<WorldTraderAnchor> envelopes = new LinkedHashSet<>();
        envelopes.add(permanentAnchor);
        envelopes.add(currentDestination);
        TraderSafezoneSavedData safezones = TraderSafezoneSavedData.find(level.getServer());
        if (safezones != null) {
            safezones.state(settlementUuid).ifPresent(state -> envelopes.add(
                    TraderSafezonePlacement.bunker(permanentAnchor, state)));
        }
        for (WorldTraderAnchor envelope : envelopes) {
            BlockPos center = envelope.position().blockPos();
            int minX = center.getX() - envelope.requiredFreeWidth() / 2;
            int minZ = center.getZ() - envelope.requiredFreeDepth() / 2;
            int maxX = minX + envelope.requiredFreeWidth() - 1;
            int maxZ = minZ + envelope.requiredFreeDepth() - 1;
            for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
                for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                    ChunkPos chunk = new ChunkPos(chunkX, chunkZ);
                    // getChunkNow returns null for a chunk that is not fully loaded and does not
                    // force it to load.
                    if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                        return ReconcileResult.CHUNK_NOT_LOADED;
                    }
                    if (checkEntities && !level.areEntitiesLoaded(chunk.toLong())) {
                        return ReconcileResult.WAITING_FOR_ENTITY_LOAD;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only logs an error when the villager's offer list is empty; it adds no offers itself.
     */
    private static void initializeOffers(Villager villager, UUID settlementUuid) {
        if (villager.getOffers().isEmpty()) {
            LOGGER.error("DTC trader {} has no merchant offers", settlementUuid);
        }
    }

    /**
     * A spot is usable only if all of these hold: the block below is in bounds with a sturdy top
     * face; the villager's box at the spot lies inside the intended area; and each block of the
     * width-by-depth-by-height volume from the spot's Y upward is in bounds, free of fluid and
     * without a collision shape. A final level collision test then runs for the villager's box at
     * the spot.
     */
    private static boolean anchorIsUsable(
            ServerLevel level,
            Villager villager,
            BlockPos position,
            WorldTraderAnchor anchor) {
        BlockPos support = position.below();
        AABB future = destinationBounds(villager, position);
        if (!level.isInWorldBounds(support) || !insideIntendedArea(future, anchor)) {
            return false;
        }
        if (!level.getBlockState(support).isFaceSturdy(level, support, Direction.UP)) {
            return false;
        }
        // The offsets match the footprint in destinationReadiness: width 3 gives -1..1, and width
        // 4 gives -2..1, so even sizes reach one block further on the negative side.
        int startX = -(anchor.requiredFreeWidth() / 2);
        int startZ = -(anchor.requiredFreeDepth() / 2);
        for (int x = startX; x < startX + anchor.requiredFreeWidth(); x++) {
            for (int z = startZ; z < startZ + anchor.requiredFreeDepth(); z++) {
                for (int y = 0; y < anchor.requiredFreeHeight(); y++) {
                    BlockPos lower = position.offset(x, y, z);
                    if (!level.isInWorldBounds(lower)) {
                        return false;
                    }
                    if (!level.getFluidState(lower).isEmpty()) {
                        return false;
                    }
                    if (!level.getBlockState(lower).getCollisionShape(level, lower).isEmpty()) {
                        return false;
                    }
                }
            }
        }
        return level.noCollision(villager, future);
    }

    /**
     * Builds a box the size of the villager's current box, centred on the block centre, with its
     * bottom at the block's Y. For example, a box 0.6 wide and 1.95 tall at (10, 64, -3) spans x
     * 10.2..10.8, y 64..65.95 and z -2.8..-2.2.
     */
    private static AABB destinationBounds(Villager villager, BlockPos position) {
        AABB original = villager.getBoundingBox();
        double halfWidth = (original.maxX - original.minX) * 0.5;
        double halfDepth = (original.maxZ - original.minZ) * 0.5;
        double height = original.maxY - original.minY;
        double centerX = position.getX() + 0.5;
        double centerZ = position.getZ() + 0.5;
        return new AABB(
                centerX - halfWidth,
                position.getY(),
                centerZ - halfDepth,
                centerX + halfWidth,
                position.getY() + height,
                centerZ + halfDepth);
    }

    /**
     * Treats the BlockBox bounds as inclusive block coordinates, so each max edge allows world
     * coordinates up to max + 1.0. For example, area maxX 12 accepts a box reaching x 13.0. A null
     * area always fails.
     */
    private static boolean insideIntendedArea(AABB future, WorldTraderAnchor anchor) {
        if (anchor.intendedArea() == null) {
            return false;
        }

        BlockBox area = anchor.intendedArea().bounds();

        return future.minX >= area.minX()
                && future.maxX <= area.maxX() + 1.0
                && future.minY >= area.minY()
                && future.maxY <= area.maxY() + 1.0
                && future.minZ >= area.minZ()
                && future.maxZ <= area.maxZ() + 1.0;
    }

    /**
     * Claims the key without a lock. putIfAbsent installs a new observation, and a second join of
     * the same instance succeeds without refreshing its tick. A different instance that is still
     * live and unexpired makes the claim fail. An expired one is swapped only if replace still
     * sees it, and if another thread changed the entry first, the loop tries again.
     */
    private boolean observeTrader(TraderKey key, Villager villager, int tick) {
        while (true) {
            JoinObservation candidate = new JoinObservation(villager, tick);
            JoinObservation existing = observedTraders.putIfAbsent(key, candidate);
            if (existing == null || existing.entity() == villager) {
                return true;
            }
            if (!observationExpired(existing, tick)) {
                return false;
            }
            if (observedTraders.replace(key, existing, candidate)) {
                return true;
            }
        }
    }

    /**
     * Only an observation for the same entity UUID counts. If that entity is in another level or
     * has expired, its observation is removed and the method reports no join in progress; the
     * conditional remove spares a newer observation.
     */
    private boolean observationInProgress(ServerLevel level, TraderKey key, UUID entityUuid) {
        JoinObservation observation = observedTraders.get(key);
        if (observation == null || !entityUuid.equals(observation.entity().getUUID())) {
            return false;
        }
        int tick = level.getServer().getTickCount();
        if (observation.entity().level() != level || observationExpired(observation, tick)) {
            observedTraders.remove(key, observation);
            return false;
        }
        return true;
    }

    /**
     * Expired once the entity is removed or 100 ticks have passed. For example, an observation
     * seen at tick 200 is expired from tick 300.
     */
    private static boolean observationExpired(JoinObservation observation, int tick) {
        return observation.entity().isRemoved()
                || tick - observation.seenTick() >= JOIN_REGISTRATION_TIMEOUT_TICKS;
    }

    /**
     * Removes the entry only when it belongs to this exact villager, so refusing one villager
     * cannot clear another's claim. The conditional remove also ignores an entry replaced in
     * between.
     */
    private void removeObservation(TraderKey key, Villager villager) {
        JoinObservation observation = observedTraders.get(key);
        if (observation != null && observation.entity() == villager) {
            observedTraders.remove(key, observation);
        }
    }

    /**
     * Scopes the shared state to one server instance, one dimension and one settlement, so unload
     * and stop cleanup can filter by server and dimension.
     */
    private record TraderKey(
            MinecraftServer server,
            ResourceKey<Level> dimension,
            UUID settlementUuid) {
    }

    /**
     * seenTick is the server tick count when observeTrader stored the entry.
     */
    private record JoinObservation(Villager entity, int seenTick) {
    }

    /**
     * reconcileTracked treats SPAWNED, PRESENT, NON_CANONICAL_SETTLEMENT, WRONG_DIMENSION,
     * MISSING_SETTLEMENT, MISSING_ANCHOR, INVALID_ANCHOR and UUID_CONFLICT as final. The rest can
     * be retried every 20 ticks while a safezone state exists.
     */
    public enum ReconcileResult {
        SPAWNED,
        PRESENT,
        MISSING_SETTLEMENT,
        MISSING_ANCHOR,
        INVALID_ANCHOR,
        WRONG_DIMENSION,
        CHUNK_NOT_LOADED,
        WAITING_FOR_ENTITY_LOAD,
        JOIN_IN_PROGRESS,
        WAITING_FOR_MATERIALIZATION,
        WAITING_FOR_SAFEZONE_BINDING,
        TEMPORARILY_BLOCKED,
        UUID_CONFLICT,
        CREATION_FAILED,
        NON_CANONICAL_SETTLEMENT
    }
}
