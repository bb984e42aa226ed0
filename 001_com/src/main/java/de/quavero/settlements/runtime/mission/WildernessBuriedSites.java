/*
 * Picks and revalidates a small dig site for the buried mission in open Overworld terrain. The
 * site must lie roughly 100 to 600 blocks from the trader, outside towns, roads, structures and
 * other properties, and in the biome tied to the mission tier. select is meant to be called
 * repeatedly on the server thread, and it does real work at most once every 10 game ticks per
 * offer. Each such step ranks candidate chunks once, surveys up to eight already-loaded ones, and
 * otherwise drives a single server-wide warmup that requests terrain preparation and, if needed, a
 * chunk ticket for one candidate. Progress lives in a per-server cache of sessions keyed by the
 * offer, and a chosen site is returned until it becomes reserved. preparing and safe later recheck
 * an indexed site against the same geometry and terrain rules.
 */
package de.quavero.settlements.runtime.mission;

import b7port.b7_world.B7Alt;

import com.ixnovik.cities.DtcCities;
import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.cities.roads.RoadCorridorContracts;

import de.calsator.world.port211.SrvPort;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.dtc.biomes.worldgen.DtcV4CityTerrainPlan;
import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;
import de.quavero.settlements.common.model.PoiTier;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.api.WorldMissionMarker;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.api.WorldRallyAnchor;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletionException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.QuartPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Chooses bounded wilderness sites for the buried mission. */
public final class WildernessBuriedSites {
    public static final String BUILDING_ID = "b7_settlements:wilderness_buried_site";

    /**
     * Half-width of the dig square: bounds span 2 * 7 + 1 = 15 blocks on X and Z, and the rally
     * sits exactly this far from the center on one axis.
     */
    private static final int SITE_RADIUS = 7;
    /**
     * Local X and Z offset of every site center inside its chunk; with radius 7 the square runs
     * from local 1 to 15, so a whole site and its rally stay inside one chunk and can be read from
     * a single LevelChunk.
     */
    private static final int CHUNK_CENTER = 8;
    /**
     * Distance window from the trader: candidate centers must lie 107 to 593 blocks away (the
     * window narrowed by the radius on both ends), while rally points are checked against 100 to
     * 600.
     */
    private static final int MIN_DISTANCE = 100;
    private static final int MAX_DISTANCE = 600;
    private static final int CITY_MARGIN = 8;
    private static final List<Direction> CARDINAL = List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
    /**
     * Per-call budget of loaded chunks that actually reach a survey in findLoadedSite.
     */
    private static final int MAX_LOADED_SURVEYS = 8;
    /**
     * Per-session caps: at most 12 terrain requests and 4 chunk tickets; up to 64 candidates are
     * preflighted per warmup attempt.
     */
    private static final int MAX_WARM_CANDIDATES = 12;
    private static final int MAX_WARM_PREFLIGHTS = 64;
    private static final int MAX_WARM_CHUNKS = 4;
    private static final int MAX_SESSIONS = 128;
    /**
     * Five minutes of game ticks (6000) of idle time before a session is evicted.
     */
    private static final long CACHE_TICKS = 20L * 60L * 5L;
    /**
     * Minimum gap between two search steps of the same session; WARM_TICKS gives a pending warmup
     * 400 ticks before it is abandoned.
     */
    private static final long STEP_TICKS = 10L;
    private static final long WARM_TICKS = 20L * 20L;
    /**
     * One cache per server, held weakly so a stopped server's sessions can be collected; all
     * access goes through the synchronized cache method.
     */
    private static final Map<MinecraftServer, SessionCache> CACHES = new WeakHashMap<>();

    private WildernessBuriedSites() {
    }

    public static boolean isWilderness(PoiRecord poi) {
        return BuriedSearchSite.wilderness(poi);
    }

    /**
     * Runs the same search step as select and drops the result, so callers can advance ranking and
     * warmup without using the site yet.
     */
    public static void warm(ServerLevel level, UUID settlementUuid, UUID playerUuid,
            BlockPos traderOrigin, int missionLevel, long offerEpochMillis) {
        select(level, settlementUuid, playerUuid, traderOrigin, missionLevel, offerEpochMillis);
    }

    public static Optional<Site> select(
            ServerLevel level,
            UUID settlementUuid,
            UUID playerUuid,
            BlockPos traderOrigin,
            int missionLevel,
            long offerEpochMillis) {
        // A null context means the level is not the Overworld on the server thread with a bound V4
        // generator, terrain view and city plan; the tier must index DtcBiomeRole.ordered(), e.g.
        // tier 1 picks its first role.
        Context context = context(level);
        if (context == null || missionLevel < 1
                || missionLevel > DtcBiomeRole.ordered().size()) {
            return Optional.empty();
        }
        // The trader position is made immutable because it becomes part of a hash key.
        OfferKey key = new OfferKey(settlementUuid, playerUuid, traderOrigin.immutable(),
                missionLevel, offerEpochMillis);
        SessionCache cache = cache(level.getServer());
        long now = level.getGameTime();
        // Idle sessions are dropped first, then the current one is fetched or created; because the
        // map is access-ordered, computeIfAbsent moves it to the end, and pollFirstEntry evicts
        // the least recently used session once there are more than 128.
        cache.sessions.entrySet().removeIf(entry -> now - entry.getValue().lastUse > CACHE_TICKS);
        Session session = cache.sessions.computeIfAbsent(key, ignored -> new Session());
        session.lastUse = now;
        if (cache.sessions.size() > MAX_SESSIONS) {
            cache.sessions.pollFirstEntry();
        }
        // A remembered site is reused only while no indexed POI has taken its id and no other
        // property overlaps it; otherwise the search resumes.
        if (session.site != null) {
            if (!unreserved(context, session.site)) {
                session.site = null;
            } else {
                return Optional.of(session.site);
            }
        }
        // Throttle: between steps the call reports empty even though work is still in progress.
        if (now < session.nextStep) {
            return Optional.empty();
        }
        session.nextStep = now + STEP_TICKS;
        // Radius 600 + 7 + 8 = 615 covers the distance window plus the site radius and the 8-block
        // town margin.
        List<SettlementRecord> settlements = context.index().findSettlements(
                context.dimension(), traderOrigin, MAX_DISTANCE + SITE_RADIUS + 8);
        // Ranking runs once per session; later steps only walk the stored list.
        if (session.candidates == null) {
            session.candidates = candidates(context, key, settlements);
        }
        // The pending warmup is advanced before the loaded scan, so a warmup that finishes here
        // can supply the site. While this offer owns the pending warmup the loaded scan is
        // skipped, and a new warmup starts only when no offer on the server has one pending.
        advanceWarmup(context, cache, key, session, settlements, now);
        boolean settlementWarmupHasPrecedence = cache.pending != null && cache.pending.key().equals(key);
        if (session.site == null && !settlementWarmupHasPrecedence) {
            findLoadedSite(context, key, session, settlements);
        }
        if (session.site == null && cache.pending == null) {
            startWarmup(context, cache, key, session, settlements, now);
        }
        return Optional.ofNullable(session.site);
    }

    /** Rechecks chunk-independent ownership for a previously chosen site without consulting terrain. */
    public static boolean unreserved(ServerLevel level, Site site) {
        Context context = context(level);
        return context != null && unreserved(context, site);
    }

    /**
     * A site counts as unreserved when it is in this dimension, its id is not yet in the index,
     * and no POI found near its center has property bounds overlapping it; excludedId is null, so
     * every nearby POI counts.
     */
    private static boolean unreserved(Context context, Site site) {
        return context.dimension().equals(site.poi().dimension())
                && context.index().poi(site.id()).isEmpty()
                && outsideOtherProperties(context, site.poi().propertyBounds(), site.search().center(), null);
    }

    /**
     * Reports whether indexed wilderness geometry is still waiting for background terrain work. Unapproved,
     * inconsistent, or fully ready candidates return false.
     */
    public static boolean preparing(ServerLevel level, PoiRecord poi) {
        Context context = context(level);
        BuriedSearchSite indexed = indexedSearch(context, poi);
        // Wrong geometry is not something waiting will change, so it reports false.
        if (indexed == null || !expectedGeometry(poi, indexed.center())) {
            return false;
        }
        BlockPos center = indexed.center();
        ChunkPos chunk = B7Alt.chunkPos(center);
        // An unloaded chunk counts as still preparing.
        if (level.getChunkSource().getChunkNow(chunk.x, chunk.z) == null) {
            return true;
        }
        // Only a known non-READY cell triggers a request. A null peek (failed lookup) or a READY
        // cell gives false, and the answer is true only while the request is still PENDING.
        DtcV4TerrainView.PreparedRoutingCell peeked = peek(context, center);
        if (peeked != null && peeked.status() != DtcV4TerrainView.PreparedRoutingStatus.READY) {
            DtcV4TerrainView.PreparedRoutingCell requested = request(context, center);
            return requested != null && requested.status() == DtcV4TerrainView.PreparedRoutingStatus.PENDING;
        }
        return false;
    }

    /** Revalidates the complete bounded dig geometry and every indexed soil block. */
    public static boolean safe(ServerLevel level, PoiRecord poi) {
        Context context = context(level);
        BuriedSearchSite indexed = indexedSearch(context, poi);
        if (indexed == null) {
            return false;
        }
        BlockPos center = indexed.center();
        ChunkPos chunk = B7Alt.chunkPos(center);
        LevelChunk levelChunk = level.getChunkSource().getChunkNow(chunk.x, chunk.z);
        if (levelChunk == null || !expectedGeometry(poi, center)) {
            return false;
        }
        List<SettlementRecord> settlements = context.index().findSettlements(
                context.dimension(), center, SITE_RADIUS + 8);
        // The POI's own id is excluded, so its own property claim does not count against it;
        // terrain, roads, biome and fluid rules are rechecked in full, plus the stored rally.
        if (!validArea(context, poi.propertyBounds(), center, levelChunk, settlements, poi.poiUuid(),
                poi.missionTier().level())
                || !clearRally(level, levelChunk, poi.rallyAnchors().getFirst().position().blockPos(), center)) {
            return false;
        }
        // The soil is surveyed again and must still hold every indexed position with the same
        // value and every indexed target; extra soil or targets found now are allowed.
        BuriedSearchSite current = WildernessBuriedSoil.survey(level, center);
        return current != null
                && current.soil().entrySet().containsAll(indexed.soil().entrySet())
                && current.targets().containsAll(indexed.targets());
    }

    /**
     * Accepts a POI only if it is a wilderness record in this dimension with a mission tier,
     * exactly one rally anchor and an index entry equal to it, so a record changed since indexing
     * is rejected; a null context also yields null.
     */
    private static BuriedSearchSite indexedSearch(Context context, PoiRecord poi) {
        if (context == null
                || !isWilderness(poi)
                || !context.dimension().equals(poi.dimension())
                || poi.missionTier() == null
                || poi.rallyAnchors().size() != 1
                || context.index().poi(poi.poiUuid()).filter(poi::equals).isEmpty()) {
            return null;
        }
        return BuriedSearchSite.from(poi);
    }

    /**
     * Checks the shape createSite produces: center at local (8, 8) of its chunk, rally exactly 7
     * blocks away on one axis and 0 on the other, and property and mission bounds equal to
     * bounds(center). For center (24, 70, 40), a rally at (24, 71, 33) passes and one at (31, 71,
     * 33) fails.
     */
    private static boolean expectedGeometry(PoiRecord poi, BlockPos center) {
        BlockPos rally = poi.rallyAnchors().getFirst().position().blockPos();
        int xOffset = Math.abs(rally.getX() - center.getX());
        int zOffset = Math.abs(rally.getZ() - center.getZ());
        return (center.getX() & 15) == CHUNK_CENTER
                && (center.getZ() & 15) == CHUNK_CENTER
                && ((xOffset == SITE_RADIUS && zOffset == 0) || (zOffset == SITE_RADIUS && xOffset == 0))
                && poi.propertyBounds().equals(bounds(center))
                && poi.missionBounds().equals(poi.propertyBounds());
    }

    /**
     * Builds the per-call bundle of generator, terrain view, city plan and settlement index, or
     * returns null when any is unavailable; off the server thread it also returns null, so callers
     * there get empty or false results.
     */
    private static Context context(ServerLevel level) {
        if (!level.dimension().equals(Level.OVERWORLD)
                || !level.getServer().isSameThread()
                || !(level.getChunkSource().getGenerator() instanceof DtcV4ChunkGenerator generator)
                || !generator.hasRegionalCityPlanProvider()) {
            return null;
        }
        DtcV4TerrainView terrain = DtcCities.findBoundV4Terrain(level).orElse(null);
        DtcV4CityTerrainPlan plan = generator.boundCityPlan().orElse(null);
        if (terrain == null || plan == null) {
            return null;
        }
        return new Context(level, generator, terrain, plan,
                SettlementIndexSavedData.get(level.getServer()), level.dimension().location().toString());
    }

    /**
     * Scans the chunk square reaching 600 blocks each way from the trader and keeps chunks whose
     * center passes potentialArea. It sorts them by squared distance plus a per-offer jitter of 0
     * to 65535 from mix(seed ^ chunk). A chunk 200 blocks out (40000) ranks behind one at 250
     * (62500) only if its jitter exceeds the other's by more than 22500. Ties fall back to the
     * chunk's long key, so the order is deterministic for a given offer.
     */
    private static List<ChunkPos> candidates(Context context, OfferKey key, List<SettlementRecord> settlements) {
        // floorDiv keeps chunk indices right for negative coordinates, e.g. x = -600 gives chunk
        // -38.
        int minChunkX = Math.floorDiv(key.trader().getX() - MAX_DISTANCE, 16);
        int maxChunkX = Math.floorDiv(key.trader().getX() + MAX_DISTANCE, 16);
        int minChunkZ = Math.floorDiv(key.trader().getZ() - MAX_DISTANCE, 16);
        int maxChunkZ = Math.floorDiv(key.trader().getZ() + MAX_DISTANCE, 16);
        List<ChunkPos> candidates = new ArrayList<>();
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                ChunkPos chunk = new ChunkPos(chunkX, chunkZ);
                if (potentialArea(context, chunk, key, settlements)) {
                    candidates.add(chunk);
                }
            }
        }
        long seed = rankSeed(context, key);
        candidates.sort(Comparator
                .comparingLong((ChunkPos chunk) -> horizontalDistanceSquared(candidateCenter(chunk, 0), key.trader())
                        + (mix(seed ^ chunk.toLong()) & 0xffffL))
                .thenComparingLong(ChunkPos::toLong));
        return List.copyOf(candidates);
    }

    /**
     * Cheap filter using only the chunk column and known data: the center at y 0 must be 107 to
     * 593 blocks from the trader, inside the world border, and outside known towns with their
     * margin.
     */
    private static boolean potentialArea(Context context, ChunkPos chunk, OfferKey key,
            List<SettlementRecord> settlements) {
        BlockPos center = candidateCenter(chunk, 0);
        long distanceSquared = horizontalDistanceSquared(center, key.trader());
        int minInclusive = MIN_DISTANCE + SITE_RADIUS;
        int maxInclusive = MAX_DISTANCE - SITE_RADIUS;
        return distanceSquared >= (long) minInclusive * minInclusive
                && distanceSquared <= (long) maxInclusive * maxInclusive
                && context.level().getWorldBorder().isWithinBounds(chunk)
                && outsideKnownTowns(context, bounds(center), settlements);
    }

    /**
     * Rejects bounds within 8 blocks of any area the city plan reserves or of any indexed
     * settlement's world bounds.
     */
    private static boolean outsideKnownTowns(Context context, BlockBox bounds, List<SettlementRecord> settlements) {
        return !context.mandatory().intersectsReservedArea(
                bounds.minX() - CITY_MARGIN, bounds.minZ() - CITY_MARGIN,
                bounds.maxX() + CITY_MARGIN, bounds.maxZ() + CITY_MARGIN)
                && settlements.stream().noneMatch(record ->
                overlaps(bounds, record.worldBounds(), CITY_MARGIN));
    }

    /**
     * Walks the ranked candidates and surveys only chunks that are already loaded, match the biome
     * at the surface center, and have a routing cell that is known and not pending; the budget of
     * eight counts only chunks that reach the survey. A failed survey marks the chunk rejected so
     * later steps skip it, while chunks skipped for other reasons stay eligible.
     */
    private static void findLoadedSite(Context context, OfferKey key, Session session,
            List<SettlementRecord> settlements) {
        int surveyed = 0;
        for (ChunkPos chunk : session.candidates) {
            if (surveyed == MAX_LOADED_SURVEYS) {
                return;
            }
            if (session.rejected.contains(chunk.toLong())) {
                continue;
            }
            LevelChunk levelChunk = context.level().getChunkSource().getChunkNow(chunk.x, chunk.z);
            if (levelChunk == null) {
                continue;
            }
            BlockPos center = candidateCenter(chunk, surfaceY(levelChunk, CHUNK_CENTER, CHUNK_CENTER));
            if (!biomeMatches(levelChunk, center, key.tier())) {
                continue;
            }
            // Only peek here: loaded candidates never schedule new terrain work.
            DtcV4TerrainView.PreparedRoutingCell peeked = peek(context, center);
            if (peeked == null || peeked.status() == DtcV4TerrainView.PreparedRoutingStatus.PENDING) {
                continue;
            }
            surveyed++;
            Site site = survey(context, key, chunk, levelChunk, settlements);
            if (site != null) {
                session.site = site;
                return;
            }
            session.rejected.add(chunk.toLong());
        }
    }

    /**
     * Starts background preparation for at most one candidate. From nextWarmIndex it preflights up
     * to 64 candidates without loading chunks, using the distance and town filter, the biome
     * source's noise biome at the trader's height, and road corridors. The first candidate that
     * passes gets a Pending entry and a terrain request.
     */
    private static void startWarmup(Context context, SessionCache cache, OfferKey key, Session session,
            List<SettlementRecord> settlements, long now) {
        if (session.warmRequests >= MAX_WARM_CANDIDATES || session.warmChunks >= MAX_WARM_CHUNKS) {
            return;
        }
        RandomState randomState = context.level().getChunkSource().randomState();
        int preflightStart = session.nextWarmIndex;
        int preflightEnd = Math.min(session.candidates.size(), preflightStart + MAX_WARM_PREFLIGHTS);
        for (int index = preflightStart; index < preflightEnd; index++) {
            // The cursor moves before any filtering, so this session never preflights skipped
            // candidates again, and the next warmup continues down the list.
            session.nextWarmIndex = index + 1;
            ChunkPos chunk = session.candidates.get(index);
            if (session.rejected.contains(chunk.toLong())
                    || !potentialArea(context, chunk, key, settlements)) {
                continue;
            }
            BlockPos center = candidateCenter(chunk, key.trader().getY());
            if (!context.generator().getBiomeSource().getNoiseBiome(QuartPos.fromBlock(center.getX()),
                    QuartPos.fromBlock(center.getY()), QuartPos.fromBlock(center.getZ()), randomState.sampler())
                    .is(DtcBiomeRole.ordered().get(key.tier() - 1).registryKey())) {
                continue;
            }
            BlockBox bounds = bounds(center);
            if (!outsideRoads(context, chunk, bounds)) {
                continue;
            }
            session.warmRequests++;
            // Pending is recorded before the request; if the request fails, the chunk is rejected
            // and the slot freed at once, but the attempt still counts against the request cap.
            cache.pending = new Pending(key, chunk, now + WARM_TICKS, false);
            if (request(context, center) == null) {
                session.rejected.add(chunk.toLong());
                cache.pending = null;
            }
            return;
        }
    }

    /**
     * Full check of one loaded chunk: the center takes the surface height at local (8, 8), the
     * area must pass validArea, and the soil survey must find a site. Rally candidates are the
     * four points 7 blocks out, tried in an order shuffled by the offer seed, each one block above
     * its column's top; the first within 100 to 600 blocks of the trader that passes rallyUsable
     * becomes the site.
     */
    private static Site survey(Context context, OfferKey key, ChunkPos chunk, LevelChunk levelChunk,
            List<SettlementRecord> settlements) {
        BlockPos center = candidateCenter(chunk, surfaceY(levelChunk, CHUNK_CENTER, CHUNK_CENTER));
        BlockBox bounds = bounds(center);
        if (!validArea(context, bounds, center, levelChunk, settlements, null, key.tier())) {
            return null;
        }
        BuriedSearchSite search = WildernessBuriedSoil.survey(context.level(), center);
        if (search == null) {
            return null;
        }
        long seed = rankSeed(context, key);
        List<Direction> directions = new ArrayList<>(CARDINAL);
        directions.sort(Comparator.comparingLong(direction -> mix(seed ^ direction.ordinal())));
        for (Direction direction : directions) {
            BlockPos cardinal = center.relative(direction, SITE_RADIUS);
            // cardinal stays in this chunk: local 8 ± 7 gives 1 or 15, so x & 15 indexes the same
            // LevelChunk.
            int y = surfaceY(levelChunk, cardinal.getX() & 15, cardinal.getZ() & 15);
            BlockPos rally = new BlockPos(cardinal.getX(), y + 1, cardinal.getZ());
            long distanceSquared = horizontalDistanceSquared(rally, key.trader());
            if (distanceSquared >= 100L * 100L
                    && distanceSquared <= (long) MAX_DISTANCE * MAX_DISTANCE
                    && rallyUsable(context.level(), levelChunk, rally, center, bounds)) {
                return createSite(context.dimension(), key, center, search, bounds, rally, direction, seed);
            }
        }
        return null;
    }

    /**
     * Shared by new surveys (excludedId null) and safe (the site's own id). It checks, in order:
     * world border, known towns, roads, structure references or valid structure starts in the
     * chunk, and center biome. Then it checks for a READY and CLEAR routing cell with a dry
     * passable surface, regional town reservations and other POI properties, and finally each of
     * the 225 columns.
     */
    private static boolean validArea(Context context, BlockBox bounds, BlockPos center, LevelChunk levelChunk,
            List<SettlementRecord> settlements, UUID excludedId, int missionTier) {
        if (!context.level().getWorldBorder().isWithinBounds(levelChunk.getPos())
                || !outsideKnownTowns(context, bounds, settlements)
                || !outsideRoads(context, levelChunk.getPos(), bounds)
                || !levelChunk.getAllReferences().isEmpty()
                || levelChunk.getAllStarts().values().stream().anyMatch(StructureStart::isValid)
                || !biomeMatches(levelChunk, center, missionTier)) {
            return false;
        }
        DtcV4TerrainView.PreparedRoutingCell plan = peek(context, center);
        if (!plannedClear(plan) || !outsideRegionalTowns(context, bounds)
                || !outsideOtherProperties(context, bounds, center, excludedId)) {
            return false;
        }
        // Each column's top must be at least minBuildHeight + 3 and below maxBuildHeight - 4,
        // match the tier biome, and have no fluid in it or in the block above.
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                int y = surfaceY(levelChunk, x & 15, z & 15);
                BlockPos surface = new BlockPos(x, y, z);
                if (y < context.level().getMinBuildHeight() + 3
                        || y >= context.level().getMaxBuildHeight() - 1 - 3
                        || !biomeMatches(levelChunk, surface, missionTier)
                        || !levelChunk.getBlockState(surface).getFluidState().isEmpty()
                        || !levelChunk.getBlockState(surface.above()).getFluidState().isEmpty()) {
                    return false;
                }
                // New sites must not touch any column already claimed in the property index.
                if (excludedId == null && context.index().hasPropertyAt(
                        context.level().dimension().location(), surface)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Collects POIs within 16 blocks of the center for each tier level from 1 to the number of
     * PoiTier values, then fails if any POI other than excludedId has property bounds touching the
     * box, edges included; with a null excludedId every POI counts.
     */
    private static boolean outsideOtherProperties(Context context, BlockBox bounds, BlockPos center, UUID excludedId) {
        List<PoiRecord> nearby = new ArrayList<>();
        for (int level = 1; level <= PoiTier.values().length; level++) {
            nearby.addAll(context.index().findPois(context.dimension(), center, 16, level));
        }
        return nearby.stream().noneMatch(record -> !record.poiUuid().equals(excludedId)
                && overlaps(bounds, record.propertyBounds(), 0));
    }

    /**
     * Lookup failures arrive as IllegalStateException or CompletionException and become null,
     * which callers treat as unusable or not preparing.
     */
    private static DtcV4TerrainView.PreparedRoutingCell peek(Context context, BlockPos pos) {
        try {
            return context.terrain().peekPreparedRoutingCell(pos.getX(), pos.getZ());
        } catch (IllegalStateException | CompletionException ignored) {
            return null;
        }
    }

    /**
     * Schedules preparation of the cell and takes whatever result is available right now via poll;
     * null means the request failed.
     */
    private static DtcV4TerrainView.PreparedRoutingCell request(Context context, BlockPos pos) {
        try {
            return context.terrain().requestPreparedRoutingCell(pos.getX(), pos.getZ()).poll();
        } catch (IllegalStateException | CompletionException ignored) {
            return null;
        }
    }

    /**
     * A cell is usable only when it is prepared, free of city reservation and classed as a dry
     * passable surface; the surface is read only after READY is confirmed.
     */
    private static boolean plannedClear(DtcV4TerrainView.PreparedRoutingCell plan) {
        return plan != null
                && plan.status() == DtcV4TerrainView.PreparedRoutingStatus.READY
                && plan.cityReservation() == DtcV4TerrainView.CityReservation.CLEAR
                && plan.surface().orElseThrow().kind() == DtcV4TerrainView.SurfaceKind.DRY_PASSABLE;
    }

    /**
     * Asks DtcCities for road settlements intersecting the box and fails if any town's reservation
     * bounds overlap it, edges inclusive; unlike outsideKnownTowns, no margin is added.
     */
    private static boolean outsideRegionalTowns(Context context, BlockBox bounds) {
        return DtcCities.roadSettlementsIntersecting(
                        context.level(), bounds.minX(), bounds.minZ(), bounds.maxX(), bounds.maxZ()).stream()
                .noneMatch(town -> {
                    RoadCorridorContracts.Bounds reservation = town.reservation();
                    return bounds.minX() <= reservation.maxX() && bounds.maxX() >= reservation.minX()
                            && bounds.minZ() <= reservation.maxZ() && bounds.maxZ() >= reservation.minZ();
                });
    }

    /**
     * Only road pieces listed for this chunk are considered. A piece whose influence misses the
     * box grown by 2 is skipped; otherwise each column is measured against that piece alone. A
     * column within half the road width plus 2 blocks fails the site, so with a half-width of 3, a
     * column 5 blocks away fails and one 5.5 away passes.
     */
    private static boolean outsideRoads(Context context, ChunkPos chunk, BlockBox bounds) {
        for (DtcV4RoadCorridorContract.Piece piece : context.generator().roadCorridorPieces(chunk.x, chunk.z)) {
            if (!piece.influencesBox(bounds.minX() - 2, bounds.minZ() - 2,
                    bounds.maxX() + 2, bounds.maxZ() + 2)) {
                continue;
            }
            List<DtcV4RoadCorridorContract.Piece> local = List.of(piece);
            for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    if (DtcV4RoadCorridorContract.nearest(local, x, z).distance()
                            <= piece.halfWidthBlocks() + 2.0D) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Breadth-first walk from the rally over the surface inside the bounds: each step goes to a
     * cardinal neighbor one block above that column's top, climbs or drops at most one block, and
     * must be walkable. The walk succeeds on reaching the center column or one directly beside it,
     * within one block of the height above the center. B7Auftrag.schildSichtbar receives whether a
     * path was found, and its answer is the result, also when clearRally fails up front.
     */
    private static boolean rallyUsable(ServerLevel level, LevelChunk chunk, BlockPos start,
            BlockPos center, BlockBox bounds) {
        if (!clearRally(level, chunk, start, center)) {
            return B7Auftrag.schildSichtbar(false, level, chunk, start);
        }
        BlockPos target = center.above();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // seen holds foot positions; since each column's height comes from the heightmap, each
        // column is queued at most once.
        Set<BlockPos> seen = new HashSet<>();
        queue.add(start);
        seen.add(start);
        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            if (horizontalDistanceSquared(current, target) <= 1L
                    && Math.abs(current.getY() - target.getY()) <= 1) {
                return B7Auftrag.schildSichtbar(true, level, chunk, start);
            }
            for (Direction direction : CARDINAL) {
                BlockPos horizontal = current.relative(direction);
                if (horizontal.getX() < bounds.minX() || horizontal.getX() > bounds.maxX()
                        || horizontal.getZ() < bounds.minZ() || horizontal.getZ() > bounds.maxZ()) {
                    continue;
                }
                int y = surfaceY(chunk, horizontal.getX() & 15, horizontal.getZ() & 15);
                BlockPos next = new BlockPos(horizontal.getX(), y + 1, horizontal.getZ());
                if (bounds.contains(next)
                        && Math.abs(next.getY() - current.getY()) <= 1
                        && seen.add(next)
                        && canWalk(level, chunk, next)) {
                    queue.add(next);
                }
            }
        }
        return B7Auftrag.schildSichtbar(false, level, chunk, start);
    }

    /**
     * A foot position needs a sturdy, fluid-free support without a block entity, and fluid-free,
     * collision-free space for feet and head.
     */
    private static boolean canWalk(ServerLevel level, LevelChunk chunk, BlockPos foot) {
        BlockPos support = foot.below();
        BlockState supportState = chunk.getBlockState(support);
        return supportState.getFluidState().isEmpty()
                && !supportState.hasBlockEntity()
                && supportState.isFaceSturdy(level, support, Direction.UP)
                && chunk.getBlockState(foot).getFluidState().isEmpty()
                && chunk.getBlockState(foot.above()).getFluidState().isEmpty()
                && chunk.getBlockState(foot).getCollisionShape(chunk, foot).isEmpty()
                && chunk.getBlockState(foot.above()).getCollisionShape(chunk, foot.above()).isEmpty();
    }

    /**
     * The rally must satisfy SrvPort.contains for this chunk, lie within 2 blocks of the height
     * just above the center, have air at feet and head, and stand on a sturdy, fluid-free block
     * without a block entity. A center at y 70 allows rally heights 69 to 73.
     */
    private static boolean clearRally(ServerLevel level, LevelChunk chunk, BlockPos start, BlockPos center) {
        if (!SrvPort.contains(chunk.getPos(), start)
                || Math.abs(start.getY() - (center.getY() + 1)) > 2
                || !chunk.getBlockState(start).isAir()
                || !chunk.getBlockState(start.above()).isAir()) {
            return false;
        }
        BlockPos below = start.below();
        BlockState state = chunk.getBlockState(below);
        return state.getFluidState().isEmpty()
                && !state.hasBlockEntity()
                && state.isFaceSturdy(level, below, Direction.UP);
    }

    /**
     * Tier n maps to DtcBiomeRole.ordered().get(n - 1), and out-of-range tiers never match. The
     * biome is read at quart resolution, so positions in the same 4-block cell share a result.
     */
    private static boolean biomeMatches(LevelChunk chunk, BlockPos pos, int missionTier) {
        if (missionTier < 1 || missionTier > DtcBiomeRole.ordered().size()) {
            return false;
        }
        return chunk.getNoiseBiome(QuartPos.fromBlock(pos.getX()),
                        QuartPos.fromBlock(pos.getY()),
                        QuartPos.fromBlock(pos.getZ()))
                .is(DtcBiomeRole.ordered().get(missionTier - 1).registryKey());
    }

    /**
     * Builds the POI for a surveyed site. The id is a name-based UUID over dimension, settlement,
     * player, epoch, seed and packed center, so the same offer surveying the same center gets the
     * same id again.
     */
    private static Site createSite(String dimension, OfferKey key, BlockPos center, BuriedSearchSite search,
            BlockBox bounds, BlockPos rally, Direction rallyDirection, long seed) {
        UUID id = UUID.nameUUIDFromBytes(("b7-wilderness-buried-v1:" + dimension + ':' + key.settlement()
                + ':' + key.player() + ':' + key.epoch() + ':' + seed + ':' + center.asLong())
                .getBytes(StandardCharsets.UTF_8));
        var rallyAnchor = new WorldRallyAnchor("rally_1", point(dimension, rally),
                rallyDirection.name(), rallyDirection.name(), 3.0D, true, "");
        // Marker ids use the list size at insertion, and the center anchor takes index 0. With two
        // targets they become buried_target_1 and buried_target_2, and the first soil marker is
        // buried_soil_3.
        List<WorldMissionMarker> markers = new ArrayList<>();
        markers.add(marker("investigation_anchor", "buried_center_1", dimension, center,
                Map.of("contract", "b7-wilderness-buried-soil-1")));
        for (BlockPos target : search.targets()) {
            markers.add(marker("buried_target", "buried_target_" + markers.size(), dimension, target,
                    Map.of("contract", "b7-wilderness-buried-soil-1")));
        }
        // Soil markers are sorted by packed position, so their order and numbering do not depend
        // on the map's iteration order.
        search.soil().entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparingLong(BlockPos::asLong)))
                .forEach(entry -> markers.add(marker("buried_soil", "buried_soil_" + markers.size(),
                        dimension, entry.getKey(), Map.of(
                                "contract", "b7-wilderness-buried-soil-1", "block", entry.getValue()))));
        // The same bounds box fills all three box arguments; expectedGeometry later requires
        // property and mission bounds to equal bounds(center).
        PoiRecord record = new PoiRecord(
                id, id, BUILDING_ID, dimension,
                bounds, bounds, bounds,
                List.of(), List.of(rallyAnchor), List.of(),
                List.of(), List.of(), List.of("investigation"),
                markers,
                List.of(), null, null, 0, false, seed,
                key.tier(), key.tier(), PoiTier.fromLevel(key.tier()));
        return new Site(record, search);
    }

    private static WorldMissionMarker marker(String kind, String id, String dimension, BlockPos position,
            Map<String, String> tags) {
        return new WorldMissionMarker(id, kind, point(dimension, position), "NORTH", tags);
    }

    private static WorldPoint point(String dimension, BlockPos pos) {
        return new WorldPoint(dimension, pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * A box of 15 × 11 × 15 blocks: X and Z within 7 of the center, Y from 2 below to 8 above.
     * Center (8, 64, 24) gives (1, 62, 17) to (15, 72, 31).
     */
    private static BlockBox bounds(BlockPos center) {
        return new BlockBox(center.getX() - SITE_RADIUS, center.getY() - 2, center.getZ() - SITE_RADIUS,
                center.getX() + SITE_RADIUS, center.getY() + 8, center.getZ() + SITE_RADIUS);
    }

    /**
     * Chunk (0, 1) gives (8, y, 24).
     */
    private static BlockPos candidateCenter(ChunkPos chunk, int y) {
        return new BlockPos(chunk.getMinBlockX() + CHUNK_CENTER, y, chunk.getMinBlockZ() + CHUNK_CENTER);
    }

    /**
     * Y of the top motion-blocking, non-leaf block in the column, read from the chunk's heightmap;
     * local coordinates must be 0 to 15.
     */
    private static int surfaceY(LevelChunk chunk, int localX, int localZ) {
        return chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, localX, localZ);
    }

    /**
     * Inclusive overlap on X and Z only, with each edge of b pushed out by margin; height is
     * ignored.
     */
    private static boolean overlaps(BlockBox a, BlockBox b, int margin) {
        return a.minX() <= b.maxX() + margin && a.maxX() >= b.minX() - margin
                && a.minZ() <= b.maxZ() + margin && a.maxZ() >= b.minZ() - margin;
    }

    /**
     * Long arithmetic keeps squared differences of large coordinates from overflowing int.
     */
    private static long horizontalDistanceSquared(BlockPos a, BlockPos b) {
        long dx = (long) a.getX() - b.getX();
        long dz = (long) a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Per-offer seed from the world seed, both UUIDs and the offer epoch. Trader position and tier
     * are not included, so offers differing only in those share the same candidate jitter and
     * rally order.
     */
    private static long rankSeed(Context context, OfferKey key) {
        return mix(context.level().getSeed()
                ^ key.settlement().getMostSignificantBits() ^ key.settlement().getLeastSignificantBits()
                ^ key.player().getMostSignificantBits() ^ key.player().getLeastSignificantBits()
                ^ key.epoch());
    }

    /**
     * Deterministic xor-shift-and-multiply mixer that spreads input bits across the result; it
     * drives both the jitter and the rally order.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    /**
     * Synchronized because CACHES is a plain WeakHashMap.
     */
    private static synchronized SessionCache cache(MinecraftServer server) {
        return CACHES.computeIfAbsent(server, ignored -> new SessionCache());
    }

    private static void advanceWarmup(Context context, SessionCache cache, OfferKey key, Session session,
            List<SettlementRecord> settlements, long now) {
        Pending pending = cache.pending;
        if (pending == null) {
            return;
        }
        // Expiry is checked against any offer's warmup: the chunk is rejected in the owning
        // session, which may differ from the caller's, and the slot is freed.
        if (now >= pending.expires()) {
            Session expired = cache.sessions.get(pending.key());
            if (expired != null) {
                expired.rejected.add(pending.chunk().toLong());
            }
            cache.pending = null;
            return;
        }
        // Only the owning offer's calls advance it further; other offers wait for it to finish or
        // expire.
        if (!pending.key().equals(key)) {
            return;
        }
        ChunkPos chunk = pending.chunk();
        BlockPos center = candidateCenter(chunk, 0);
        // Re-request while the prepared cell is still pending; keep waiting if it stays pending.
        DtcV4TerrainView.PreparedRoutingCell plan = peek(context, center);
        if (plan != null && plan.status() == DtcV4TerrainView.PreparedRoutingStatus.PENDING) {
            plan = request(context, center);
            if (plan != null && plan.status() == DtcV4TerrainView.PreparedRoutingStatus.PENDING) {
                return;
            }
        }
        ServerChunkCache cacheSource = context.level().getChunkSource();
        // Terrain that is not clear or lies in a regional town reservation ends the warmup: the
        // ticket is released if one was added, and the chunk is rejected.
        if (!plannedClear(plan) || !outsideRegionalTowns(context, bounds(center))) {
            if (pending.ticketed()) {
                cacheSource.removeRegionTicket(WarmTicket.TYPE, chunk, 0, chunk);
            }
            session.rejected.add(chunk.toLong());
            cache.pending = null;
            return;
        }
        // An unloaded chunk gets one region ticket of radius 0, counted against the four-chunk
        // cap, and the warmup gets a fresh 400-tick expiry.
        LevelChunk levelChunk = cacheSource.getChunkNow(chunk.x, chunk.z);
        if (levelChunk == null) {
            if (!pending.ticketed()) {
                cacheSource.addRegionTicket(WarmTicket.TYPE, chunk, 0, chunk);
                session.warmChunks++;
                cache.pending = new Pending(key, chunk, now + WARM_TICKS, true);
            }
            return;
        }
        // Once loaded, the chunk is surveyed directly; a null result rejects it, and any ticket is
        // released either way.
        session.site = survey(context, key, chunk, levelChunk, settlements);
        if (session.site == null) {
            session.rejected.add(chunk.toLong());
        }
        if (pending.ticketed()) {
            cacheSource.removeRegionTicket(WarmTicket.TYPE, chunk, 0, chunk);
        }
        cache.pending = null;
    }

    /**
     * Chosen site: the POI record and the soil survey it was built from; rally returns the POI's
     * single rally anchor.
     */
    public record Site(PoiRecord poi, BuriedSearchSite search) {
        public UUID id() {
            return poi.poiUuid();
        }

        public BlockPos rally() {
            return poi.rallyAnchors().getFirst().position().blockPos();
        }
    }

    /**
     * Per-call bundle: mandatory is the generator's bound city plan, used for reserved-area
     * checks, and dimension is the string form of the level key.
     */
    private record Context(
            ServerLevel level,
            DtcV4ChunkGenerator generator,
            DtcV4TerrainView terrain,
            DtcV4CityTerrainPlan mandatory,
            SettlementIndexSavedData index,
            String dimension
    ) {
    }

    /**
     * Identifies one offer; every field takes part in equality, so a different trader position or
     * tier starts a new session.
     */
    private record OfferKey(UUID settlement, UUID player, BlockPos trader, int tier, long epoch) {
    }

    /**
     * The single in-flight warmup: owning offer, target chunk, expiry game tick, and whether a
     * region ticket was added that must be removed.
     */
    private record Pending(OfferKey key, ChunkPos chunk, long expires, boolean ticketed) {
    }

    /**
     * Access-ordered map (third constructor argument true), so reads refresh recency for LRU
     * eviction; pending is shared by every session of the server.
     */
    private static final class SessionCache {
        private final LinkedHashMap<OfferKey, Session> sessions = new LinkedHashMap<>(16, 0.75F, true);
        private Pending pending;
    }

    /**
     * Search state of one offer. rejected holds packed chunk positions that are never tried again,
     * candidates the ranked list, nextStep the earliest tick for another step, and nextWarmIndex
     * the preflight cursor. warmRequests and warmChunks count requests and tickets against their
     * caps.
     */
    private static final class Session {
        private final Set<Long> rejected = new HashSet<>();
        private List<ChunkPos> candidates;
        private Site site;
        private long lastUse;
        private long nextStep;
        private int nextWarmIndex;
        private int warmRequests;
        private int warmChunks;
    }

    /**
     * Ticket type for warmup loads, ordered by packed chunk position, with a 400-tick lifetime
     * passed to TicketType.create.
     */
    private static final class WarmTicket {
        private static final TicketType<ChunkPos> TYPE = TicketType.create(
                "b7_settlements_buried_warm", Comparator.comparingLong(ChunkPos::toLong), 20 * 20);
    }
}
