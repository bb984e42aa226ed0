/*
 * Registers mission POIs from a pinned asset catalog with the settlement API, and registers each
 * one only after its geometry has been confirmed in chunks that are already loaded. Sites enter
 * through appendSites, which indexes them by placement ID and queues each as a Pending entry with
 * its own materialization check. On each server tick, tick walks the queue round-robin from a
 * shared cursor. It replays POIs that are already persisted, waits for the capital's trader POI,
 * and then advances that candidate's check by a bounded number of cells. A verified result is
 * registered; unloaded, mismatching or failing results are rescheduled, and proven conflicts are
 * rejected for good. A change in the live catalog disables the provider.
 */
package com.ixnovik.cities.compat.settlements;

import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.compat.RegistryIdentity;
import com.mojang.logging.LogUtils;

import de.calsator.world.port211.Port211;
import de.quavero.settlements.runtime.api.ExternalCapitalRegistration;
import de.quavero.settlements.runtime.api.ExternalMissionPoiRegistration;
import de.quavero.settlements.runtime.api.SettlementApi;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Server-owned registrar for exact mission POIs carried by the native trader catalog.
 * It only confirms already-generated local cells, never mutates the world or enqueues chunk ownership.
 */
final class CitiesNativeMissionProvider {

    /** Readiness cells checked per tick for a candidate. */
    static final int CELLS_PER_TICK = 512;

    /** Pending candidates visited per tick. */
    static final int CANDIDATES_PER_TICK = 4;

    /** Cell bound for the single confirmation pass once a candidate's readiness check verifies. */
    static final int MAX_CONFIRMATION_CELLS = 65_536;

    /** Transient runtime failures retry at 1, 2, 4, 8, 16, 32, then 64 seconds. */
    static final int INITIAL_RETRY_DELAY_TICKS = 20;
    /**
     * 20 << 6 = 1280 ticks, the delay reached at the seventh consecutive failure.
     */
    static final int MAX_RETRY_DELAY_TICKS = 20 * 64;
    /**
     * The shift in retryDelayTicks is capped by this count, which keeps the shift at or below 6.
     */
    static final int MAX_BACKOFF_FAILURES = 7;

    /**
     * Queue in append order, which the cursor cycles over; finished entries stay in it and are
     * skipped.
     */
    private final List<Pending> pending = new ArrayList<>();
    /**
     * Placement ID index used to detect re-appended or changed sites.
     */
    private final Map<String, Pending> byPlacement = new HashMap<>();
    private final RuntimeAssetCatalog.Snapshot pinnedAssets;
    private final boolean retryTransientFailures;
    /**
     * Index into pending of the next candidate to visit; next() wraps it.
     */
    private int cursor;
    /**
     * Count of entries not yet finished; tick does nothing once it reaches zero.
     */
    private int remaining;
    /**
     * Only ever set to true in this class, so once the catalog drifts the provider stays inert.
     */
    private boolean catalogChanged;

    CitiesNativeMissionProvider(
            final List<CitiesMissionPoiProjection.Site> sites,
            final RuntimeAssetCatalog.Snapshot pinnedAssets,
            final boolean retryTransientFailures) {
        this.pinnedAssets = pinnedAssets;
        this.retryTransientFailures = retryTransientFailures;
        // Passes a no-op hook, because nothing needs to run before the initial sites are queued.
        appendSites(sites, ignored -> { });
        LogUtils.getLogger().info(
                "DTC_CITIES_MISSION_PROVIDER_READY planned_mission_pois={} registration=existing_geometry_only "
                        + "readiness_cells_per_tick={} single_candidate_confirmation_bound={} transient_retry={} chunk_loads=0",
                sites.size(), CELLS_PER_TICK, MAX_CONFIRMATION_CELLS, retryTransientFailures);
    }

    /**
     * Appends mission POIs not yet bound to this provider. Any in-session change to a bound
     * placement's site, or conflicting sites for one placement, invalidates the provider rather
     * than silently expanding it.
     */
    void appendSites(
            final List<CitiesMissionPoiProjection.Site> additions,
            final Consumer<CitiesMissionPoiProjection.Site> beforeRegistration) {
        // First pass validates every addition before any is queued, so a conflict throws with the
        // provider unchanged.
        final Map<String, CitiesMissionPoiProjection.Site> incomingByPlacement = new HashMap<>();
        for (final var addition : additions) {
            final var conflict = incomingByPlacement.putIfAbsent(
                    addition.placementId(), addition);
            final var existing = byPlacement.get(addition.placementId());
            // Identical duplicates within one batch pass this check; the second pass then skips
            // them through containsKey.
            if (conflict != null && !conflict.equals(addition)
                    || existing != null && !existing.site.equals(addition)) {
                throw new IllegalStateException(
                        "Bound mission placement changed in-session");
            }
        }
        for (final var site : additions) {
            // Already-bound placements that are identical are skipped silently.
            if (byPlacement.containsKey(site.placementId())) continue;
            // The hook runs before the site is indexed; if it throws, sites queued earlier in this
            // batch stay queued.
            beforeRegistration.accept(site);
            final var added = new Pending(site);
            byPlacement.put(site.placementId(), added);
            pending.add(added);
            ++remaining;
        }
    }

    /**
     * Visits at most min(CANDIDATES_PER_TICK, pending.size()) entries, but returns after the first
     * entry that does real work (a replay, a geometry step or a caught error). Entries that are
     * finished, not yet due or still waiting for their trader only advance the cursor and count
     * toward the visit limit.
     */
    void tick(final ServerLevel level, final SettlementApi api) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Mission registration requires server thread");
        }
        // pending is non-empty whenever remaining > 0, so the modulo in next() never divides by
        // zero.
        if (remaining == 0 || catalogChanged) return;

        final var liveAssets = RuntimeCatalogContexts.get().require(level).runtimeAssets();
        // Compares the snapshot pinned at construction with the live catalog, so POI metadata
        // projected from an older catalog is never registered.
        if (!pinnedAssets.equals(liveAssets)) {
            catalogChanged = true;
            // Clears partial progress so that no proof state computed against the old catalog
            // lingers.
            pending.forEach(item -> item.proof.reset());
            LogUtils.getLogger().error(
                    "DTC_CITIES_MISSION_PROVIDER_DISABLED: native mission "
                            + "catalog changed after projection; no stale metadata will be registered");
            return;
        }

        // All schedules are in server tick counts, compared against nextAttempt.
        final long now = level.getServer().getTickCount();
        for (int processed = 0;
                processed < Math.min(CANDIDATES_PER_TICK, pending.size()); ++processed) {
            final var item = pending.get(cursor);
            if (item.finished || item.nextAttempt > now) {
                next();
                continue;
            }
            final var site = item.site;
            try {
                final var existing = api.getPoiByUuid(site.poi().poiUuid());
                // A persisted POI skips geometry checks entirely and is re-registered only if it
                // matches the projection exactly.
                if (existing.isPresent()) {
                    if (!existing.get().equals(site.poi())) {
                        // isProvenTerminalConflict recognizes this message, so the catch below
                        // rejects the item rather than retrying it.
                        throw new IllegalStateException(
                                "Persisted mission POI differs from its exact catalog projection");
                    }
                    final var registered = register(api, site);
                    item.finished = true;
                    item.proof.reset();
                    --remaining;
                    LogUtils.getLogger().info(
                            "DTC_CITIES_MISSION_POI_REPLAYED capital={} placement={} building={} "
                                    + "stable_poi_id={} poi_uuid={} outcome={} block_entities={} "
                                    + "loot_nodes={} mission_markers={} geometry_rescan=0 chunk_loads=0",
                            site.capitalId(), site.placementId(), site.poi().buildingId(),
                            site.stablePoiId(), registered.poiUuid(), registered.outcome(),
                            site.blockEntities().size(), site.poi().lootNodes().size(),
                            site.poi().missionMarkers().size());
                    next();
                    return;
                }
                // Wait until the capital's trader POI exists before checking geometry.
                if (api.getPoiByUuid(ExternalCapitalRegistration.stableTraderPoiUuid(
                                site.capitalId())).isEmpty()) {
                    // Waiting for the trader is not a failure, so the backoff counter resets and
                    // the item is retried after a flat 40 ticks.
                    item.transientFailures = 0;
                    item.nextAttempt = now + 40L;
                    next();
                    continue;
                }

                // A new LoadedWorld each tick starts with an empty chunk map and no mismatch text.
                final var loadedWorld = new LoadedWorld(level);
                // Incremental readiness scan of up to 512 cells per tick; only a VERIFIED result
                // triggers the full confirmation pass.
                var result = item.proof.advance(loadedWorld, CELLS_PER_TICK);
                if (result == CitiesMissionMaterializationCheck.Result.VERIFIED) {
                    // A second, bounded pass in the same tick, so registration rests on a single
                    // consistent read rather than on cells spread across several ticks.
                    result = item.proof.confirmNow(loadedWorld, MAX_CONFIRMATION_CELLS);
                }
                item.transientFailures = 0;
                if (result == CitiesMissionMaterializationCheck.Result.VERIFIED) {
                    final var registered = register(api, site);
                    item.finished = true;
                    --remaining;
                    LogUtils.getLogger().info(
                            "DTC_CITIES_MISSION_POI_REGISTERED capital={} placement={} building={} "
                                    + "stable_poi_id={} poi_uuid={} outcome={} block_entities={} "
                                    + "loot_nodes={} mission_markers={} chunk_loads=0",
                            site.capitalId(), site.placementId(), site.poi().buildingId(),
                            site.stablePoiId(), registered.poiUuid(), registered.outcome(),
                            site.blockEntities().size(), site.poi().lootNodes().size(),
                            site.poi().missionMarkers().size());
                    next();
                } else if (result == CitiesMissionMaterializationCheck.Result.UNLOADED) {
                    item.nextAttempt = now + 40L;
                    next();
                } else if (result == CitiesMissionMaterializationCheck.Result.MISMATCH) {
                    // Mismatches are rechecked every 200 ticks; the warning is logged only on the
                    // first one.
                    item.nextAttempt = now + 200L;
                    if (!item.mismatchReported) {
                        item.mismatchReported = true;
                        LogUtils.getLogger().warn(
                                "DTC_CITIES_MISSION_GEOMETRY_PENDING capital={} building={} detail={} "
                                        + "No building or player edits will be overwritten",
                                site.capitalId(), site.poi().buildingId(), loadedWorld.mismatch);
                    }
                    next();
                }
                return;
            } catch (final LinkageError | RuntimeException error) {
                // Partial scan state is discarded so that the next attempt starts from a fresh
                // read.
                item.proof.reset();
                if (shouldRetry(retryTransientFailures, error)) {
                    // Example: the third consecutive failure gives delay 20 << 2 = 80 ticks.
                    item.transientFailures =
                            nextFailureCount(item.transientFailures);
                    final int delay =
                            retryDelayTicks(item.transientFailures);
                    item.nextAttempt = retryAt(now, delay);
                    LogUtils.getLogger().warn(
                            "DTC_CITIES_MISSION_POI_RETRY_SCHEDULED capital={} building={} "
                                    + "consecutive_failures={} retry_delay_ticks={} remaining_unchanged={} "
                                    + "chunk_loads=0 world_writes=0",
                            site.capitalId(), site.poi().buildingId(),
                            item.transientFailures, delay, remaining, error);
                } else {
                    // Terminal outcome for this item only; it is marked finished so that the
                    // cursor skips it from then on.
                    item.finished = true;
                    --remaining;
                    LogUtils.getLogger().error(
                            "DTC_CITIES_MISSION_POI_REJECTED capital={} building={} "
                                    + "reason=proven_catalog_pin_or_identity_conflict Other missions, "
                                    + "traders and city generation remain enabled",
                            site.capitalId(), site.poi().buildingId(), error);
                }
                next();
                return;
            }
        }
    }

    private void next() {
        cursor = (cursor + 1) % pending.size();
    }

    /**
     * Regional sites also pass the capital's stable trader POI UUID; otherwise only the
     * settlement, stable ID and POI are sent.
     */
    static ExternalMissionPoiRegistration register(
            final SettlementApi api, final CitiesMissionPoiProjection.Site site) {
        return site.regional()
                ? api.registerExternalRegionalMissionPoi(site.settlementUuid(),
                        ExternalCapitalRegistration.stableTraderPoiUuid(site.capitalId()),
                        site.stablePoiId(), site.poi())
                : api.registerExternalMissionPoi(
                        site.settlementUuid(), site.stablePoiId(), site.poi());
    }

    /** Resets every pending proof before an outer retry. */
    void prepareForOuterRetry() {
        // Leaves nextAttempt, the failure counts and finished flags as they are.
        pending.forEach(item -> item.proof.reset());
    }

    /** A projected catalog or identity contradiction is terminal; incomplete world data is not. */
    static boolean shouldRetry(final boolean retryEnabled, final Throwable error) {
        // With retries disabled, every caught error is terminal.
        return retryEnabled && !isProvenTerminalConflict(error);
    }

    /**
     * Only IllegalArgumentException or IllegalStateException carrying one of these exact messages
     * or prefixes counts as terminal. Other exception types, and a null message, stay retryable.
     */
    static boolean isProvenTerminalConflict(final Throwable error) {
        if (!(error instanceof IllegalArgumentException) && !(error instanceof IllegalStateException)) {
            return false;
        }
        final var message = error.getMessage();
        if (message == null) return false;
        return message.equals("Persisted mission POI differs from its exact catalog projection")
                || message.equals("Bound mission placement changed in-session")
                || message.equals("regional mission POI trader is not the settlement's canonical trader")
                || message.equals("canonical trader POI must have exactly one settlement membership")
                || message.equals("canonical trader POI is absent or inconsistent with its settlement")
                || message.startsWith("POI UUID does not match its stable external ID:")
                || message.startsWith("unknown settlement ")
                || message.equals("external POI belongs to another settlement")
                || message.equals("external POI dimension differs from settlement")
                || message.equals("external POI building ID is required")
                || message.equals("external POI must be a tiered mission POI, not a trader POI")
                || message.equals("external POI lies outside settlement bounds")
                || message.startsWith("settlement contains duplicate POI memberships:")
                || message.startsWith("POI UUID is already a member of another settlement:")
                || message.startsWith("external POI has conflicting or partial prior state:")
                || message.startsWith("loot node belongs to another POI:")
                || message.startsWith("duplicate local loot node ID in POI ")
                || message.startsWith("loot node asset differs from POI building:")
                || message.startsWith("loot node dimension differs from POI:")
                || message.startsWith("loot node component lies outside POI bounds:")
                || message.startsWith("loot nodes overlap at ")
                || message.startsWith("loot position already belongs to ");
    }

    /** Advances the consecutive failure count, capped at {@link #MAX_BACKOFF_FAILURES}. */
    static int nextFailureCount(final int currentFailures) {
        // Example: 0 becomes 1, 6 becomes 7, and 7 stays 7.
        if (currentFailures < 0) {
            throw new IllegalArgumentException(
                    "Mission retry failure count must not be negative");
        }
        return currentFailures >= MAX_BACKOFF_FAILURES
                ? MAX_BACKOFF_FAILURES
                : currentFailures + 1;
    }

    /** Doubles the delay per consecutive failure, capped at {@link #MAX_RETRY_DELAY_TICKS}. */
    static int retryDelayTicks(final int consecutiveFailures) {
        if (consecutiveFailures < 1) {
            throw new IllegalArgumentException(
                    "Mission retry requires at least one failure");
        }
        // Example: 1 failure gives 20, 4 gives 160, and 7 or more gives 20 << 6 = 1280.
        final var delay = INITIAL_RETRY_DELAY_TICKS
                << (Math.min(MAX_BACKOFF_FAILURES, consecutiveFailures) - 1);
        return Math.min(MAX_RETRY_DELAY_TICKS, delay);
    }

    static long retryAt(final long now, final int delayTicks) {
        if (delayTicks < 1 || delayTicks > MAX_RETRY_DELAY_TICKS) {
            throw new IllegalArgumentException("Mission retry delay is outside its bound");
        }
        // Saturates instead of overflowing; for example, now = Long.MAX_VALUE - 5 with delay 20
        // yields Long.MAX_VALUE.
        return now > Long.MAX_VALUE - delayTicks
                ? Long.MAX_VALUE
                : now + delayTicks;
    }

    /**
     * Per-tick read view for the materialization check. It must see a chunk through
     * loadedChunkIdentity before any cell in that chunk is matched.
     */
    private static final class LoadedWorld implements CitiesMissionMaterializationCheck.LoadedAccess {
        private final ServerLevel level;
        private final Map<CityChunk, LevelChunk> loaded = new HashMap<>();
        /**
         * Describes the last failed match; tick reads it when it logs a mismatch.
         */
        private String mismatch;

        LoadedWorld(final ServerLevel level) {
            this.level = level;
        }

        @Override
        public Object loadedChunkIdentity(final CityChunk chunk) {
            // getChunkNow returns null for a chunk that is not loaded rather than loading it, and
            // only non-null chunks are cached for the matches calls.
            final var result = level.getChunkSource().getChunkNow(chunk.x(), chunk.z());
            if (result != null) loaded.put(chunk, result);
            return result;
        }

        @Override
        public boolean matches(final CitiesTraderSiteProjection.Cell cell) {
            // The raw state match is passed through B7Korrekturen.oderVerwittert together with the
            // level and the cell, which decide the final answer.
            return B7Korrekturen.oderVerwittert(matchesState(
                    cell.position(), cell.block(), cell.properties()), level, cell);
        }

        @Override
        public boolean matches(final CitiesMissionPoiProjection.BlockEntityCell cell) {
            // Every exit routes its verdict through B7Korrekturen.oderMoebelOk, so that call has
            // the final say.
            if (!matchesState(cell.position(), cell.block(), cell.properties())) {
                return B7Korrekturen.oderMoebelOk(false, level, cell);
            }
            final var point = cell.position();
            // Not null here, because matchesState has already found this chunk or thrown.
            final var chunk = loaded.get(new CityChunk(
                    Math.floorDiv(point.x(), 16), Math.floorDiv(point.z(), 16)));
            final var actual = chunk.getBlockEntity(
                    new BlockPos(point.x(), point.y(), point.z()));
            if (actual == null) {
                mismatch = point + " expected_block_entity=" + cell.blockEntityType()
                        + " actual=absent";
                return B7Korrekturen.oderMoebelOk(false, level, cell);
            }
            final var actualTypeName = BuiltInRegistries.BLOCK_ENTITY_TYPE
                    .getKey(actual.getType()).toString();
            if (!RegistryIdentity.sameBlockEntityType(actual.getType(), cell.blockEntityType())) {
                mismatch = point + " expected_block_entity=" + cell.blockEntityType()
                        + " actual_block_entity=" + actualTypeName;
                return B7Korrekturen.oderMoebelOk(false, level, cell);
            }
            final var tag = actual.saveWithFullMetadata(level.registryAccess());
            // Only the presence of the authored keys is checked, not their values.
            if (!tag.getAllKeys().containsAll(cell.authoredDataKeys())) {
                // The TreeSet gives a sorted list of missing keys in the mismatch text.
                final var missing = new TreeSet<>(cell.authoredDataKeys());
                missing.removeAll(tag.getAllKeys());
                mismatch = point + " block_entity=" + actualTypeName
                        + " missing_authored_data_keys=" + missing;
                return B7Korrekturen.oderMoebelOk(false, level, cell);
            }
            // A cell without an expected loot table skips this comparison.
            if (cell.lootTable().isPresent()
                    && !cell.lootTable().equals(lootTable(tag))) {
                mismatch = point + " block_entity=" + actualTypeName
                        + " expected_loot_table=" + cell.lootTable().orElseThrow()
                        + " actual_loot_table=" + lootTable(tag).orElse("absent");
                return B7Korrekturen.oderMoebelOk(false, level, cell);
            }
            return B7Korrekturen.oderMoebelOk(true, level, cell);
        }

        private boolean matchesState(
                final CityBlockPoint point,
                final String blockName,
                final Map<String, String> expectedProperties) {
            // floorDiv keeps negative coordinates in the right chunk; for example, x = -1 maps to
            // chunk -1, whereas division would give 0.
            final var chunk = loaded.get(new CityChunk(
                    Math.floorDiv(point.x(), 16), Math.floorDiv(point.z(), 16)));
            // Precondition: the chunk must have been recorded by loadedChunkIdentity during this
            // tick.
            if (chunk == null) throw new IllegalStateException("Mission proof read has no loaded chunk");
            final BlockState actual = chunk.getBlockState(
                    new BlockPos(point.x(), point.y(), point.z()));
            boolean matches = RegistryIdentity.sameBlock(actual.getBlock(), blockName);
            // Checks every expected property instead of stopping early; a property the block does
            // not define counts as a mismatch.
            for (final var property : expectedProperties.entrySet()) {
                final var def = actual.getBlock().getStateDefinition()
                        .getProperty(property.getKey());
                if (def == null || !propertyValue(actual, def).equals(property.getValue())) {
                    matches = false;
                }
            }
            // Records the full actual state for the pending-geometry log.
            if (!matches) mismatch = point + " expected=" + blockName + expectedProperties
                    + " actual=" + actual;
            return matches;
        }

        private static Optional<String> lootTable(final CompoundTag tag) {
            // Tries the keys in this order and returns the value of the first one present.
            for (final String key : List.of("LootTable", "loot_table", "loot_table_id")) {
                if (tag.contains(key)) return Port211.getString(tag, key);
            }
            return Optional.empty();
        }

        /**
         * The generic parameter ties the value type to its Property, so getName can format the
         * value the same way as the expected strings.
         */
        private static <T extends Comparable<T>> String propertyValue(
                final BlockState state, final Property<T> property) {
            return property.getName(state.getValue(property));
        }
    }

    private static final class Pending {
        /**
         * The proof is built once from the site's footprint, masonry and block entities, and keeps
         * its scan progress across ticks until it is reset.
         */
        final CitiesMissionPoiProjection.Site site;
        final CitiesMissionMaterializationCheck proof;
        /**
         * Server tick before which the entry is skipped; it starts at 0, so the entry is due at
         * once.
         */
        long nextAttempt;
        /**
         * Consecutive failures, reset by any pass that completes without an exception.
         */
        int transientFailures;
        boolean finished;
        /**
         * Limits the geometry-pending warning to one per entry.
         */
        boolean mismatchReported;

        Pending(final CitiesMissionPoiProjection.Site site) {
            this.site = site;
            this.proof = new CitiesMissionMaterializationCheck(
                    site.footprint(), site.masonry(), site.blockEntities());
        }
    }
}
