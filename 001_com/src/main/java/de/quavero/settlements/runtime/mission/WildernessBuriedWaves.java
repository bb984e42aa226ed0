/*
 * Keeps a saved journal of zombie waves, keyed by mission id, that surround a buried-supply search
 * center. tick checks the player, the mission, the objective lease and the run. Once no receipt
 * exists or the last one is fully dead, it opens the next stage's receipt and spawns each
 * unspawned slot under an entity UUID derived from the mission id and stage. Join and leave events
 * match entities against those same UUIDs: they cancel loads of stale, foreign or dead members and
 * record deaths in the receipt's bitmasks. cleanup and retire drop the receipt, then discard live
 * members.
 */
package de.quavero.settlements.runtime.mission;

import b7port.b7_world.B7Alt;
import b7port.b7_world.B7Speicher;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.calsator.world.port211.SrvPort;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * Server-thread journal of the zombie waves spawned for accepted buried-supply
 * refinements.
 */
@EventBusSubscriber(modid = "b7_settlements")
public final class WildernessBuriedWaves {
	private static final String CATEGORY = "b7_wilderness_buried_wave";
	private static final String MISSION_KEY = "b7WildernessBuriedWaveMission";
	/**
	 * Horizontal ring around the center with squared distance in (25, 81], i.e. more than 5 and at
	 * most 9 blocks out; see spawnOffsets for examples.
	 */
	private static final List<BlockPos> SPAWN_OFFSETS = spawnOffsets();
	/**
	 * Lifts are tried nearest-first, alternating up and down, so the spawn height closest to one
	 * above the center wins.
	 */
	private static final List<Integer> VERTICAL_OFFSETS = List.of(0, 1, -1, 2, -2, 3, -3);

	private WildernessBuriedWaves() {
	}

	/**
	 * Ensure every receipt-backed wave exists. Failed placement is retried later
	 * rather than treated as a completed wave.
	 */
	public static void tick(ServerPlayer player, TraderMissionSavedData.ActiveMission mission, PoiRecord poi) {
		ServerLevel level = player.serverLevel();
		MinecraftServer server = level.getServer();
		// Spawning happens only on the server thread, for the mission's own player, at its POI, in
		// its dimension, while the player stands inside the property and the objective lease is
		// still held.
		if (!server.isSameThread() || !player.getUUID().equals(mission.playerUuid())
				|| !poi.poiUuid().equals(mission.poiUuid()) || !dimension(level).equals(poi.dimension())
				|| !poi.propertyBounds().contains(player.blockPosition())
				|| !isActive(server, mission, mission.missionUuid())) {
			return;
		}
		TraderMissionSavedData missions = TraderMissionSavedData.get(server);
		// The stored active mission must equal the one passed in, so a stale copy from a caller
		// cannot spawn a wave.
		if (!mission.equals(missions.active(player.getUUID()))) {
			return;
		}
		BuriedMissionRun run = missions.buriedSearch(mission.missionUuid());
		// At least one accepted cell must lie a block or more below the center: center y 64 with
		// cell y 63 gives 64-63+1 = 2 and passes, while cell y 64 gives 1 and fails.
		if (run == null || !run.ownerId().equals(player.getUUID()) || !run.poiId().equals(poi.poiUuid())
				|| !run.dimension().equals(poi.dimension()) || run.stageEnds().isEmpty()
				|| run.accepted().stream().noneMatch(
				cell -> run.center().y() - cell.y() + 1 >= 2)) {
			return;
		}
		Journal journal = Journal.get(server);
		Receipt receipt = journal.receipts.get(mission.missionUuid());
		// A receipt owned by another player, POI or dimension, or one past the run's stage count,
		// blocks all spawning for this mission.
		if (receipt != null && (!receipt.matches(mission) || receipt.stage() > run.stageEnds().size())) {
			return;
		}
		int stage = receipt == null ? 1 : receipt.stage() + 1;
		// A new stage opens only when the previous receipt is complete and stages remain; its size
		// grows with tier: tiers 1–2 give 2, 3–4 give 3, 5–6 give 4.
		if ((receipt == null || receipt.complete()) && stage <= run.stageEnds().size()) {
			int size = 2 + (mission.tier() - 1) / 2;
			receipt = new Receipt(player.getUUID(), poi.poiUuid(), poi.dimension(), stage, size, 0, 0);
			journal.record(mission.missionUuid(), receipt);
		}
		// Reached with a complete receipt only when the last stage is finished, so nothing more
		// spawns.
		if (receipt == null || receipt.complete()) {
			return;
		}
		BuriedSupplyWavePolicy.Wave wave = receipt.wave(mission.missionUuid());
		BlockPos center = new BlockPos(run.center().x(), run.center().y(), run.center().z());
		for (int slot = 0; slot < wave.zombieCount(); slot++) {
			// The receipt may change while spawning; stop once it no longer
			// belongs to this wave's stage.
			Receipt current = journal.receipts.get(mission.missionUuid());
			if (current == null || current.stage() != wave.refinementStage()) {
				return;
			}
			// withDeath also sets the spawned bit, so dead slots are skipped here as well.
			if (current.spawned(slot)) {
				continue;
			}
			UUID entityId = wave.entityId(slot);
			// spawn also reports success when an entity with this UUID already exists and carries
			// this mission's tag, so the slot gets marked without a duplicate.
			if (spawn(level, player, poi.propertyBounds(), center, mission.missionUuid(), entityId)) {
				// Re-read rather than reuse current, so a death recorded during the spawn is kept
				// when the spawn bit is added.
				Receipt updated = journal.receipts.get(mission.missionUuid());
				if (updated != null && updated.stage() == wave.refinementStage()) {
					journal.record(mission.missionUuid(), updated.withSpawn(slot));
				}
			}
		}
	}

	/** Remove only live wave members named by the owned receipt. */
	public static void cleanup(ServerLevel level, TraderMissionSavedData.ActiveMission mission, PoiRecord poi) {
		// A null poi skips the POI match, so cleanup still works when the POI record is gone.
		if (!level.getServer().isSameThread()
				|| (poi != null && !poi.poiUuid().equals(mission.poiUuid()))) {
			return;
		}
		Journal journal = Journal.get(level.getServer());
		Receipt receipt = journal.receipts.get(mission.missionUuid());
		if (receipt == null || !receipt.matches(mission)) {
			return;
		}
		discardWave(level, mission.missionUuid(), journal, receipt);
	}

	/** Retire an exact objective without requiring its mission run to be loaded. */
	static void retire(ServerLevel level, UUID missionId, UUID poiId) {
		Journal journal = Journal.get(level.getServer());
		Receipt receipt = journal.receipts.get(missionId);
		if (receipt != null && receipt.poi().equals(poiId)) {
			discardWave(level, missionId, journal, receipt);
		}
	}

	private static void discardWave(ServerLevel level, UUID missionId, Journal journal,
			Receipt receipt) {
		// The receipt is removed before the dimension check. In another dimension its members are
		// left alone here, and their later loads are cancelled by onJoin because no receipt names
		// them.
		journal.receipts.remove(missionId);
		journal.setDirty();
		if (!dimension(level).equals(receipt.dimension())) {
			return;
		}
		BuriedSupplyWavePolicy.Wave wave = receipt.wave(missionId);
		for (int slot = 0; slot < wave.zombieCount(); slot++) {
			// Only the derived slot UUIDs are looked up, and only zombies tagged for this mission
			// are discarded.
			Entity entity = level.getEntity(wave.entityId(slot));
			if (entity != null && missionId.equals(taggedMission(entity))) {
				entity.discard();
			}
		}
	}

	/** A saved-chunk load cannot resurrect a terminal wave entity. */
	@SubscribeEvent
	public static void onJoin(EntityJoinLevelEvent event) {
		// Entities without the wave category tag load normally.
		if (!(event.getLevel() instanceof ServerLevel level)
				|| !event.getEntity().getTags().contains(CATEGORY)) {
			return;
		}
		UUID missionId = taggedMission(event.getEntity());
		Journal journal = Journal.get(level.getServer());
		Receipt receipt = journal.receipts.get(missionId);
		// A missing or unparsable mission id finds no receipt, and a UUID not among the current
		// stage's derived ids gives -1; both cancel the load.
		int slot = receipt == null ? -1 : receipt.slot(missionId, event.getEntity().getUUID());
		if (slot < 0 || receipt.destroyed(slot) || !dimension(level).equals(receipt.dimension())) {
			event.setCanceled(true);
			return;
		}
		TraderMissionSavedData.ActiveMission mission = TraderMissionSavedData.get(level.getServer())
				.active(receipt.owner());
		BuriedMissionRun run = TraderMissionSavedData.get(level.getServer()).buriedSearch(missionId);
		// A member also stays unloaded once its mission is no longer the owner's active
		// buried-supply objective or its stage exceeds the run's stages.
		if (!receipt.matches(mission) || !isActive(level.getServer(), mission, missionId)
				|| run == null || run.stageEnds().size() < receipt.stage()) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onLeave(EntityLeaveLevelEvent event) {
		Entity entity = event.getEntity();
		// Only removals that destroy the entity (killed or discarded) count; chunk unloads leave
		// the receipt untouched.
		if (!(event.getLevel() instanceof ServerLevel level)
				|| !entity.getTags().contains(CATEGORY)
				|| entity.getRemovalReason() == null || !entity.getRemovalReason().shouldDestroy()) {
			return;
		}
		UUID missionId = taggedMission(entity);
		if (missionId == null) {
			return;
		}
		Journal journal = Journal.get(level.getServer());
		Receipt receipt = journal.receipts.get(missionId);
		int slot = receipt == null ? -1 : receipt.slot(missionId, entity.getUUID());
		// Deaths already recorded, or of entities not in this stage's wave, are ignored.
		if (slot < 0 || receipt.destroyed(slot)) {
			return;
		}
		// Record the death so this slot is never spawned again.
		journal.record(missionId, receipt.withDeath(slot));
	}

	private static boolean isActive(MinecraftServer server, TraderMissionSavedData.ActiveMission expected,
			UUID missionId) {
		// Active means the same mission id, the BURIED_SUPPLIES type, the OBJECTIVE_ACTIVE phase,
		// fetch not done and the settlement index still granting this mission the objective lease
		// on the POI.
		return expected != null && expected.missionUuid().equals(missionId)
				&& "BURIED_SUPPLIES".equals(expected.type())
				&& expected.phase() == TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE && !expected.fetchDone()
				&& SettlementIndexSavedData.get(server)
				.ownsObjectiveLease(expected.poiUuid(), missionId);
	}

	private static UUID taggedMission(Entity entity) {
		// An id counts only if the entity is a zombie with the category tag, a parseable stored
		// mission id and the matching mission tag; a parse failure throws and yields null.
		if (!(entity instanceof Zombie) || !entity.getTags().contains(CATEGORY)) {
			return null;
		}
		try {
			UUID id = UUID.fromString(B7Alt.getStringOr(entity.getPersistentData(), MISSION_KEY, ""));
			return entity.getTags().contains(MissionSleeperSpawner.missionTag(id)) ? id : null;
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	private static boolean spawn(ServerLevel level, ServerPlayer player, BlockBox propertyBounds,
			BlockPos center, UUID missionId, UUID entityId) {
		// An existing entity under this UUID counts as spawned only if it belongs to this mission.
		Entity existing = level.getEntity(entityId);
		if (existing != null) {
			return missionId.equals(taggedMission(existing));
		}
		// The entity UUID picks the starting ring cell, spreading slots around the center;
		// floorMod keeps it non-negative, so a hash of -3 starts three cells before the end of the
		// ring.
		int start = Math.floorMod(entityId.hashCode(), SPAWN_OFFSETS.size());
		for (int attempt = 0; attempt < SPAWN_OFFSETS.size(); attempt++) {
			BlockPos cell = center.offset(SPAWN_OFFSETS.get((start + attempt) % SPAWN_OFFSETS.size()));
			for (int lift : VERTICAL_OFFSETS) {
				BlockPos pos = cell.above(1 + lift);
				if (!safePosition(level, player, propertyBounds, pos)) {
					continue;
				}
				Zombie zombie = EntityType.ZOMBIE.create(level);
				if (zombie == null) {
					return false;
				}
				zombie.setUUID(entityId);
				// Yaw from the horizontal offset turns the zombie to face the player.
				float yaw = (float) Math.toDegrees(Math.atan2(
						pos.getX() - player.getX(), player.getZ() - pos.getZ()));
				zombie.absMoveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, yaw, 0.0F);
				// A collision at this height moves on to the next lift instead of giving up.
				if (!level.noCollision(zombie)) {
					continue;
				}
				zombie.addTag(CATEGORY);
				zombie.addTag("dtc_mission_sleeper");
				zombie.addTag(MissionSleeperSpawner.missionTag(missionId));
				zombie.getPersistentData().putString(MISSION_KEY, missionId.toString());
				EventHooks.finalizeMobSpawn(zombie, level, level.getCurrentDifficultyAt(pos),
						MobSpawnType.EVENT, new Zombie.ZombieGroupData(false, false));
				// Forced adult and persistent after finalization, so the member neither spawns as
				// a baby nor despawns by distance.
				zombie.setBaby(false);
				zombie.setPersistenceRequired();
				// A member that gained passengers or was refused by the level is not counted. The
				// slot succeeds only if an entity of this mission already holds the UUID.
				if (!zombie.getPassengers().isEmpty() || !level.addFreshEntity(zombie)) {
					return missionId.equals(taggedMissionOrNull(level.getEntity(entityId)));
				}
				zombie.setTarget(player);
				// Success requires the level's entity under this UUID to be this very zombie.
				return level.getEntity(entityId) == zombie;
			}
		}
		return false;
	}

	private static UUID taggedMissionOrNull(Entity entity) {
		return entity == null ? null : taggedMission(entity);
	}

	private static boolean safePosition(ServerLevel level, ServerPlayer player,
			BlockBox propertyBounds, BlockPos pos) {
		BlockPos floor = pos.below();
		BlockPos head = pos.above();
		// Feet and head must lie inside the property, border and build height, at least 5 blocks
		// from the player (squared 25), in loaded chunks, in air, above a sturdy dry floor that is
		// not one of the listed hazards.
		return propertyBounds.contains(pos)
				&& propertyBounds.contains(head)
				&& level.getWorldBorder().isWithinBounds(pos)
				&& !level.isOutsideBuildHeight(floor) && !level.isOutsideBuildHeight(head)
				&& pos.distSqr(player.blockPosition()) >= 25.0D
				&& loadedForCollision(level, pos)
				&& level.areEntitiesLoaded(B7Alt.chunkPos(pos).toLong())
				&& level.getBlockState(pos).isAir() && level.getBlockState(head).isAir()
				&& level.getBlockState(floor).getFluidState().isEmpty()
				&& level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)
				&& !level.getBlockState(floor).is(Blocks.MAGMA_BLOCK)
				&& !level.getBlockState(floor).is(Blocks.CACTUS)
				&& !level.getBlockState(floor).is(Blocks.CAMPFIRE)
				&& !level.getBlockState(floor).is(Blocks.SOUL_CAMPFIRE)
				&& !level.getBlockState(floor).is(Blocks.POWDER_SNOW);
	}

	private static boolean loadedForCollision(ServerLevel level, BlockPos pos) {
		int centerX = pos.getX();
		int centerZ = pos.getZ();
		ServerChunkCache chunks = level.getChunkSource();
		// Every chunk touched by the 3×3 column around pos must already be loaded; at x 16 that
		// spans chunks (15>>4)=0 to (17>>4)=1.
		for (int chunkX = centerX - 1 >> 4; chunkX <= centerX + 1 >> 4; chunkX++) {
			for (int chunkZ = centerZ - 1 >> 4; chunkZ <= centerZ + 1 >> 4; chunkZ++) {
				if (chunks.getChunkNow(chunkX, chunkZ) == null) {
					return false;
				}
			}
		}
		return true;
	}

	private static List<BlockPos> spawnOffsets() {
		List<BlockPos> cells = new ArrayList<>();
		for (int x = -8; x <= 8; x++) {
			for (int z = -8; z <= 8; z++) {
				int distance = x * x + z * z;
				// (5,3) gives 34 and is kept; (3,4) gives 25 and is dropped; (8,8) gives 128 and
				// is dropped.
				if (distance > 25 && distance <= 81) {
					cells.add(new BlockPos(x, 0, z));
				}
			}
		}
		return List.copyOf(cells);
	}

	private static String dimension(ServerLevel level) {
		return level.dimension().location().toString();
	}

	/**
	 * spawned and dead are per-slot bitmasks, bit i for slot i; stage is 1–4 and size 2–4, so
	 * masks fit the 0–15 codec range.
	 */
	private record Receipt(UUID owner, UUID poi, String dimension, int stage,
			int size, int spawned, int dead) {
		static final Codec<Receipt> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				UUIDUtil.STRING_CODEC.fieldOf("owner").forGetter(Receipt::owner),
				UUIDUtil.STRING_CODEC.fieldOf("poi").forGetter(Receipt::poi),
				Codec.STRING.fieldOf("dimension").forGetter(Receipt::dimension),
				Codec.intRange(1, 4).fieldOf("stage").forGetter(Receipt::stage),
				Codec.intRange(2, 4).fieldOf("size").forGetter(Receipt::size),
				Codec.intRange(0, 15).fieldOf("spawned").forGetter(Receipt::spawned),
				Codec.intRange(0, 15).fieldOf("dead").forGetter(Receipt::dead)
		).apply(instance, Receipt::new));

		Receipt {
			// Rejects spawned bits beyond size and dead bits that were never spawned; with size 3
			// the mask is 0b111, so spawned 0b1000 throws.
			if (stage < 1 || stage > 4 || size < 2 || size > 4 || dimension.isBlank()
					|| dimension.length() > 256 || (spawned & ~((1 << size) - 1)) != 0
					|| (dead & ~spawned) != 0) {
				throw new IllegalArgumentException("Invalid wilderness buried wave receipt");
			}
		}

		boolean matches(TraderMissionSavedData.ActiveMission mission) {
			return mission != null && owner.equals(mission.playerUuid())
					&& poi.equals(mission.poiUuid())
					&& dimension.equals(mission.targetDimension());
		}
		boolean spawned(int slot) { return (spawned & (1 << slot)) != 0; }
		boolean destroyed(int slot) { return (dead & (1 << slot)) != 0; }
		/**
		 * Complete when every slot's dead bit is set, e.g. size 3 needs dead == 7.
		 */
		boolean complete() { return dead == (1 << size) - 1; }

		Receipt withSpawn(int slot) {
			return new Receipt(owner, poi, dimension, stage, size,
					spawned | (1 << slot), dead);
		}

		Receipt withDeath(int slot) {
			return new Receipt(owner, poi, dimension, stage, size,
					spawned | (1 << slot), dead | (1 << slot));
		}

		BuriedSupplyWavePolicy.Wave wave(UUID missionId) {
			// Name-based UUID from mission id and stage, so every call for the same mission and
			// stage yields the same wave id.
			String key = "dtc-buried-wave-v1:" + missionId + ":" + stage;
			return new BuriedSupplyWavePolicy.Wave(
					UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)),
					missionId, stage, size);
		}

		/**
		 * Linear search over the wave's derived ids; -1 means the entity is not in this stage's
		 * wave.
		 */
		int slot(UUID missionId, UUID entityId) {
			BuriedSupplyWavePolicy.Wave wave = wave(missionId);
			for (int slot = 0; slot < size; slot++) {
				if (wave.entityId(slot).equals(entityId)) {
					return slot;
				}
			}
			return -1;
		}
	}

	private static final class Journal extends SavedData {
		/**
		 * Decoding wraps the map in a mutable HashMap; encoding hands out an immutable copy.
		 */
		private static final Codec<Journal> CODEC = Codec.unboundedMap(
				UUIDUtil.STRING_CODEC, Receipt.CODEC)
				.xmap(Journal::new, journal -> Map.copyOf(journal.receipts));
		private static final B7Speicher<Journal> TYPE = new B7Speicher<>(
				ResourceLocation.fromNamespaceAndPath("b7_settlements",
						"wilderness_buried_waves"),
				Journal::new, CODEC);

		private final Map<UUID, Receipt> receipts;

		private Journal() {
			this(Map.of());
		}

		private Journal(Map<UUID, Receipt> values) {
			this.receipts = new HashMap<>(values);
		}

		static Journal get(MinecraftServer server) {
			return B7Speicher.computeIfAbsent(SrvPort.storage(server), TYPE);
		}

		void record(UUID missionId, Receipt receipt) {
			receipts.put(missionId, receipt);
			// Marking dirty makes the server write the journal on its next save.
			setDirty();
		}

		@Override
		public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
			return B7Speicher.save(this, tag, lookup);
		}
	}
}
