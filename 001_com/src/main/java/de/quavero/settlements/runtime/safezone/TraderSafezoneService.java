/*
 * Runs the per-server trader safezone cycle for settlement sites and answers block-protection
 * queries for their areas. A cached runtime state per server indexes each site's zone by chunk,
 * both for its protected area and for a wider nearby box, and is rebuilt whenever the saved data's
 * binding revision changes. Each server tick walks players to their nearby zones and advances a
 * site from unsecured through securing to secured, sampling conditions, spawning waves and
 * releasing the trader. All runtime access must happen on the server thread.
 */
package de.quavero.settlements.runtime.safezone;

import com.mojang.logging.LogUtils;

import de.ixvenia.dtccore.api.AreaProtectionApi;
import de.quavero.settlements.runtime.api.TraderSafezoneGeometry;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

public final class TraderSafezoneService {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Weak keys let a stopped server's state be collected; the synchronized wrapper guards the map
	 * itself, while the state inside is only touched from the server thread.
	 */
	private static final Map<MinecraftServer, RuntimeState> SERVERS = Collections.synchronizedMap(new WeakHashMap<>());
	private static final AreaProtectionApi.Provider PROTECTION = TraderSafezoneService::query;

	private TraderSafezoneService() {}

	public static void registerProtectionProvider() {
		AreaProtectionApi.registerProvider(ResourceLocation.fromNamespaceAndPath("b7_settlements", "trader_safezones"), PROTECTION);
	}

	/**
	 * Replaces the cached state when none exists, when saved data is a different instance, or when
	 * its revision moved; otherwise the existing indexes and timers are kept.
	 */
	public static void onGeometryBound(MinecraftServer server) {
		requireThread(server);
		TraderSafezoneSavedData data = TraderSafezoneSavedData.find(server);
		RuntimeState state = SERVERS.get(server);
		if (state == null || state.data != data || (data != null && state.revision != data.bindingRevision()))
			SERVERS.put(server, new RuntimeState(data));
	}

	/**
	 * Drops cached runtime state together with egress and hatch interaction state, so the next
	 * access rebuilds from saved data.
	 */
	public static void clear(MinecraftServer server) {
		SERVERS.remove(server);
		TraderSafezoneEgress.clear(server);
		TraderHatchInteractionService.clear(server);
	}

	/**
	 * An active egress blocks trading before the safezone phase is even consulted.
	 */
	public static boolean allowsTrading(MinecraftServer server, UUID settlement) {
		if (TraderSafezoneEgress.isActive(server, settlement)) return false;
		return allowsTrading(SettlementIndexSavedData.get(server).requiresTraderSafezone(settlement), state(
				server, settlement));
	}

	public static boolean missingRequiredBinding(MinecraftServer server, UUID settlement) {
		return missingRequiredBinding(SettlementIndexSavedData.get(server).requiresTraderSafezone(settlement),
				state(server, settlement));
	}

	/**
	 * With a site state, trading needs SECURED and a released trader; without one, trading is
	 * allowed only when the settlement does not require a safezone.
	 */
	static boolean allowsTrading(boolean required, Optional<TraderSafezoneSavedData.View> state) {
		return state.map(view -> view.phase() == TraderSafezonePhase.SECURED && view.releasedTrader()).orElse(!required);
	}

	static boolean missingRequiredBinding(boolean required, Optional<TraderSafezoneSavedData.View> state) {
		return required && state.isEmpty();
	}

	/**
	 * A released trader belongs at its canonical anchor, otherwise at the bunker hide anchor;
	 * empty when the site has no state.
	 */
	public static Optional<BlockPos> desiredTraderPosition(MinecraftServer server, UUID settlement) {
		return state(server, settlement).map(view -> view.releasedTrader() ? view.canonicalTraderAnchor() : view
				.geometry().bunkerHideAnchor());
	}

	/**
	 * Uses the protected-area index, so only zones whose area overlaps the chunk count; distinct
	 * removes repeats if a site appears twice in a chunk's list.
	 */
	public static List<UUID> traderSitesInChunk(ServerLevel level, ChunkPos chunk) {
		RuntimeState state = runtime(level.getServer());
		ChunkKey key = new ChunkKey(level.dimension().location().toString(), chunk.x, chunk.z);
		return state.protectedChunks.getOrDefault(key, List.of()).stream().map(zone -> zone.site).distinct().toList();
	}

	private static Optional<TraderSafezoneSavedData.View> state(MinecraftServer server, UUID settlement) {
		RuntimeState state = runtime(server);
		return state.data == null ? Optional.empty() : state.data.state(settlement);
	}

	/** State of the site whose bunker hatch sits exactly at the given position. */
	static Optional<TraderSafezoneSavedData.View> hatchState(ServerLevel level, BlockPos position) {
		RuntimeState state = runtime(level.getServer());
		if (state.data == null) return Optional.empty();
		// The hatch is looked up through the protected-area index, so it is found only when it
		// lies in a chunk that its zone's area covers.
		ChunkKey key = new ChunkKey(level.dimension().location().toString(), position.getX() >> 4, position.getZ() >> 4);
		for (Zone zone : state.protectedChunks.getOrDefault(key, List.of()))
			if (zone.geometry.bunkerHatch().equals(position))
				return state.data.state(zone.site);
		return Optional.empty();
	}

	/**
	 * Returns DENY as soon as any zone indexed for the block's chunk refuses the position, else
	 * PASS.
	 */
	private static AreaProtectionApi.Decision query(ServerLevel level, BlockPos pos, AreaProtectionApi.Operation operation, @Nullable Entity actor) {
		RuntimeState state = runtime(level.getServer());
		if (state.data == null) return AreaProtectionApi.Decision.PASS;
		ChunkKey key = new ChunkKey(level.dimension().location().toString(), pos.getX() >> 4, pos.getZ() >> 4);
		for (Zone zone : state.protectedChunks.getOrDefault(key, List.of())) {
			TraderSafezoneSavedData.View view = state.data.state(zone.site).orElseThrow();
			if (deniedAt(zone.assets, zone.geometry.area(), view.phase(), pos))
				return AreaProtectionApi.Decision.DENY;
		}
		return AreaProtectionApi.Decision.PASS;
	}

	/**
	 * Asset blocks are denied in every phase; the whole area becomes denied only once the site is
	 * SECURED.
	 */
	static boolean deniedAt(Set<BlockPos> assets, AABB area, TraderSafezonePhase phase, BlockPos pos) {
		return assets.contains(pos) ||
				(phase == TraderSafezonePhase.SECURED && TraderSafezoneGeometry.containsCell(area, pos));
	}

	/**
	 * Guards against running twice within one server tick by comparing the tick count; the first
	 * call's changes are returned, a repeat call returns an empty list.
	 */
	public static List<UUID> tick(MinecraftServer server) {
		B7Haendler.serverTick(server);
		RuntimeState state = runtime(server);
		if (state.data == null || state.lastServerTick == server.getTickCount()) return List.of();
		state.lastServerTick = server.getTickCount();
		Set<UUID> changed = new LinkedHashSet<>();
		changed.addAll(TraderSafezoneEgress.tick(server));
		Set<UUID> active = new HashSet<>();
		for (ServerLevel level : server.getAllLevels()) {
			// Candidate zones come from the chunk index of each eligible player's position, then
			// each zone is confirmed against the exact nearby box before ticking.
			Set<Zone> candidates = new LinkedHashSet<>();
			String dimension = level.dimension().location().toString();
			for (ServerPlayer player : level.players()) {
				if (!eligiblePlayer(player)) continue;
				BlockPos position = player.blockPosition();
				candidates.addAll(state.nearbyChunks.getOrDefault(new ChunkKey(dimension, position.getX() >> 4, position.getZ() >> 4), List.of()));
			}
			for (Zone zone : candidates) {
				List<ServerPlayer> nearby = level.players().stream().filter(TraderSafezoneService::eligiblePlayer)
						.filter(player -> zone.nearby.contains(player.position())).toList();
				if (nearby.isEmpty()) continue;
				active.add(zone.site);
				try {
					tickSite(level, state, zone, nearby, changed);
				} catch (RuntimeException | LinkageError throwable) {
					state.windows.remove(zone.site);
					long tick = level.getGameTime();
					long last = state.lastFailureLog.getOrDefault(zone.site, Long.MIN_VALUE);
					if (last == Long.MIN_VALUE || tick < last || tick - last >= 1_200L) {
						state.lastFailureLog.put(zone.site, tick);
						LOGGER.error("Safezone {} runtime stopped this tick; no success assumed", zone.site, throwable);
					}
				}
			}
		}
		// Sites with no nearby eligible player lose their stable window and wave timer, so
		// securing progress is not kept while nobody is present.
		state.windows.keySet().retainAll(active);
		state.nextWaveAttempt.keySet().retainAll(active);
		return List.copyOf(changed);
	}

	private static void tickSite(ServerLevel level, RuntimeState state, Zone zone, List<ServerPlayer> nearby,
			Set<UUID> changed) {
		// Each nearby site first gets the B7Haendler tick, then its phase is advanced; the view is
		// re-read after every mutation because views reflect state at the time they are taken.
		B7Haendler.tick(level, zone.site, zone.geometry, nearby);
		TraderSafezoneSavedData data = state.data;
		TraderSafezoneSavedData.View view = data.state(zone.site).orElseThrow();
		if (view.phase() == TraderSafezonePhase.UNSECURED) {
			// Securing begins only when a nearby player is inside the area by the imHof test, not
			// merely in the wider box.
			if (nearby.stream().noneMatch(player -> B7Haendler.imHof(zone.geometry.area(), player.position())))
				return;
			if (data.beginSecuring(zone.site)) changed.add(zone.site);
			view = data.state(zone.site).orElseThrow();
		}
		long tick = level.getGameTime();
		if (view.phase() == TraderSafezonePhase.SECURING) {
			TraderSafezoneConditions.Sample sample = TraderSafezoneConditions.sample(level, zone.geometry);
			TraderSafezoneConditions.StableWindow window = state.windows.computeIfAbsent(zone.site,
					ignored -> new TraderSafezoneConditions.StableWindow());
			// When the window reports a stable ready condition, the site is secured, the trader
			// released, nearby players get the celebration and egress starts; the window is
			// removed even if markSecured reports no change.
			if (window.update(tick, sample.ready())) {
				if (data.markSecured(zone.site)) {
					changed.add(zone.site);
					data.releaseTrader(zone.site);
					TraderSafezoneCelebration.send(level, zone.nearby);
					TraderSafezoneEgress.start(level, data.state(zone.site).orElseThrow());
				}
				state.windows.remove(zone.site);
				view = data.state(zone.site).orElseThrow();
			} else {
				// Waves are tried at most every 100 ticks while conditions are loaded but not
				// ready; e.g. at tick 1000 with no entry the default 0 lets it run and the next
				// attempt becomes 1100. addExact throws on overflow, which the caller's handler
				// catches.
				if (!sample.ready() && sample.loaded() && tick >= state.nextWaveAttempt.getOrDefault(zone.site, 0L)) {
					state.nextWaveAttempt.put(zone.site, Math.addExact(tick, 100L));
					TraderSafezoneWaves.spawnIfDue(level, data, view, nearby.size());
				}
				// The status line is resent every 20 game ticks, only to players inside the area.
				if (tick % 20L == 0L) {
					Component message = Component.translatableWithFallback(
							"message.b7_settlements.safezone_securing", "Gate shut · 12 UV on · Clear the yard.");
					for (ServerPlayer player : nearby)
						if (B7Haendler.imHof(zone.geometry.area(), player.position()))
							B7Haendler.statuszeile(player, message, true);
				}
			}
		}
		// Also catches sites that were already SECURED but never released, such as when
		// markSecured above returned false.
		if (view.phase() == TraderSafezonePhase.SECURED && !view.releasedTrader() && data.releaseTrader(zone.site))
			changed.add(zone.site);
	}

	private static boolean eligiblePlayer(ServerPlayer player) {
		return player.isAlive() && !player.isSpectator();
	}

	/** Tests whether a cell lies inside the plinth cuboid around the anchor, rotated by the horizontal facing. */
	static boolean insidePlinth(BlockPos anchor, Direction facing, BlockPos cell) {
		int dx = cell.getX() - anchor.getX();
		int dz = cell.getZ() - anchor.getZ();
		int depth;
		int side;
		switch (facing) {
			case SOUTH -> {
				depth = dx;
				side = dz;
			}
			case WEST -> {
				depth = dz;
				side = -dx;
			}
			case NORTH -> {
				depth = -dx;
				side = -dz;
			}
			case EAST -> {
				depth = -dz;
				side = dx;
			}
			default -> {
				return false;
			}
		}
		int above = cell.getY() - anchor.getY();
		return depth >= -3 && depth <= 9 && side >= -3 && side <= 5 && above >= -1 && above <= 1;
	}

	private static void requireThread(MinecraftServer server) {
		if (!server.isSameThread()) throw new IllegalStateException("safezone runtime requires server thread");
	}

	/**
	 * Lazily builds state from saved data; on a revision change it rebuilds from the same data
	 * instance, leaving detection of a replaced instance to onGeometryBound.
	 */
	private static RuntimeState runtime(MinecraftServer server) {
		requireThread(server);
		RuntimeState state = SERVERS.get(server);
		if (state == null) {
			state = new RuntimeState(TraderSafezoneSavedData.find(server));
			SERVERS.put(server, state);
		} else if (state.data != null && state.revision != state.data.bindingRevision()) {
			state = new RuntimeState(state.data);
			SERVERS.put(server, state);
		}
		return state;
	}

	private record ChunkKey(String dimension, int x, int z) {}

	private static final class Zone {
		final UUID site;
		final TraderSafezoneGeometry geometry;
		final Set<BlockPos> assets;
		final AABB nearby;

		Zone(TraderSafezoneSavedData.View view) {
			this.site = view.settlementUuid();
			this.geometry = view.geometry();
			// The nearby box extends the area by 32 blocks on every axis and decides which players
			// drive a site's tick.
			this.nearby = geometry.area().inflate(32D);
			// Assets are the gate cells, lamps, generator and bunker hatch, stored as an immutable
			// set for protection checks.
			Set<BlockPos> setAssets = new HashSet<>(geometry.gateCells());
			setAssets.addAll(geometry.lamps());
			setAssets.add(geometry.generator());
			setAssets.add(geometry.bunkerHatch());
			assets = Set.copyOf(setAssets);
		}
	}

	private static final class RuntimeState {
		@Nullable
		final TraderSafezoneSavedData data;
		final long revision;
		final Map<ChunkKey, List<Zone>> protectedChunks = new HashMap<>();
		final Map<ChunkKey, List<Zone>> nearbyChunks = new HashMap<>();
		final Map<UUID, TraderSafezoneConditions.StableWindow> windows = new HashMap<>();
		final Map<UUID, Long> nextWaveAttempt = new HashMap<>();
		final Map<UUID, Long> lastFailureLog = new HashMap<>();
		/**
		 * Starts at the minimum int so the first tick never matches the server's tick count.
		 */
		int lastServerTick = Integer.MIN_VALUE;

		RuntimeState(@Nullable TraderSafezoneSavedData data) {
			this.data = data;
			revision = data == null ? 0L : data.bindingRevision();
			if (data == null) return;
			for (TraderSafezoneSavedData.View view : data.states()) {
				Zone zone = new Zone(view);
				index(protectedChunks, view.dimension(), zone.geometry.area(), zone);
				index(nearbyChunks, view.dimension(), zone.nearby, zone);
			}
		}

		/**
		 * Registers the zone under every chunk its box overlaps; the max edge is treated as
		 * exclusive, so minX 16.0 and maxX 32.0 give chunk 1 only, since (32 - 1) >> 4 is 1.
		 */
		private static void index(Map<ChunkKey, List<Zone>> target, String dimension, AABB area, Zone zone) {
			int minX = (int) area.minX >> 4;
			int minZ = (int) area.minZ >> 4;
			int maxX = (int) area.maxX - 1 >> 4;
			int maxZ = (int) area.maxZ - 1 >> 4;
			for (int x = minX; x <= maxX; x++)
				for (int z = minZ; z <= maxZ; z++)
					target.computeIfAbsent(new ChunkKey(dimension, x, z), ignored -> new ArrayList<>())
							.add(zone);
		}
	}
}
