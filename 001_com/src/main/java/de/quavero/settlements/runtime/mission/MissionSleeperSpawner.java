/*
 * Places a sleeper entity for an anchor on behalf of a mission or exploration owner, idempotently.
 * The entity UUID is derived from phase, owner and anchor id, so a repeated call finds the same
 * entity instead of adding another. spawn checks in turn: dimension, tier range and a seeded roll,
 * loaded chunk and entities, and a resolvable entity type. For missions it also checks the
 * objective lease and an optional profile in SettlementIndexSavedData. It then either confirms an
 * existing entity by type, marker and ownership tags and profile, or builds a new one, where feral
 * profiles must be confirmed through an event before insertion.
 */
package de.quavero.settlements.runtime.mission;

import de.ixvenia.dtccore.api.MissionSleeperProfile;
import de.ixvenia.dtccore.api.MissionSleeperProfileEvent;
import de.quavero.settlements.runtime.api.WorldSleeperAnchor;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Materializes sleeper anchors owned by missions or exploration activations. */
public final class MissionSleeperSpawner {
  private static final Logger LOGGER = LoggerFactory.getLogger(MissionSleeperSpawner.class);

  /**
   * Passes false for the completion flag, so an anchor that is not eligible reports false.
   */
  public boolean spawn(ServerLevel level, UUID missionId, int killThreshold, WorldSleeperAnchor anchor) {
    return spawn(level, missionId, killThreshold, anchor, "mission",
      "dtc_mission_sleeper", missionTag(missionId), false);
  }

  /**
   * Passes true, so an anchor that fails eligibility counts as satisfied instead of as a failure.
   */
  boolean completeMissionActivation(ServerLevel level, UUID missionId, int killThreshold, WorldSleeperAnchor anchor) {
    return spawn(level, missionId, killThreshold, anchor, "mission",
      "dtc_mission_sleeper", missionTag(missionId), true);
  }

  /**
   * The owner used for the UUID and the roll is the derived activation id, while the ownership tag
   * uses the exploring UUID itself.
   */
  public boolean spawnExploration(ServerLevel level, UUID exploring, int killThreshold, WorldSleeperAnchor anchor) {
    return spawn(level, ExplorationSleeperService.activationId(exploring), killThreshold, anchor,
      "exploration", "dtc_exploration_sleeper", explorationTag(exploring), false);
  }

  private boolean spawn(ServerLevel level, UUID owner, int killThreshold, WorldSleeperAnchor anchor,
                        String phase, String markerTag, String ownershipTag, boolean completeExistingGroup) {
    if (!anchor.blockPosition().dimension().equals(level.dimension().location().toString())) {
      return false;
    }
    BlockPos position = anchor.blockPosition().blockPos();
    // The roll depends only on the world seed, the owner and the anchor id, so repeated calls
    // reach the same eligibility decision.
    if (!eligible(anchor, killThreshold, deterministicRoll(level.getSeed(), owner, anchor.anchorId()))) {
      return completeExistingGroup;
    }
    if (!level.hasChunkAt(position)) {
      return false;
    }
    // The anchor chunk's entities must be loaded before any idempotent lookup or fresh insertion.
    long chunk = new ChunkPos(position).toLong();
    if (!level.areEntitiesLoaded(chunk)) {
      return false;
    }
    EntityType<?> type;
    try {
      type = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(anchor.entityType())).orElse(null);
    } catch (RuntimeException ignored) {
      type = null;
    }
    if (type == null) {
      LOGGER.warn("DTC {} {} skipped missing sleeper entity type {} at {}",
        phase, owner, anchor.entityType(), position);
      return false;
    }
    MissionSleeperProfile profile = null;
    SettlementIndexSavedData validatedLeases = null;
    // Only missions consult plans and leases; exploration sleepers never carry a profile.
    if (phase.equals("mission")) {
      validatedLeases = SettlementIndexSavedData.get(level.getServer());
      MissionSleeperThreatPlan plan = validatedLeases.sleeperThreatPlan(owner).orElse(null);
      if (plan != null) {
        // Without the current objective lease no sleeper is created or confirmed.
        if (!validatedLeases.ownsObjectiveLease(plan.poiId(), owner)) {
          return false;
        }
        // Entity types the profile system does not support spawn without a profile even when a
        // plan exists.
        if (MissionSleeperProfile.supported(anchor.entityType())) {
          profile = plan.selection(anchor).orElse(null);
          if (profile == null) {
            return false;
          }
        }
      }
    }
    UUID entityId = sleeperEntityUuid(phase, owner, anchor.anchorId());
    Entity existing = level.getEntity(entityId);
    if (existing != null) {
      // A foreign or unmarked creature on the derived UUID is left untouched and reported as unconfirmed.
      return existing.getType() == type && existing.getTags().contains(markerTag)
        && existing.getTags().contains(ownershipTag) && profileConfirmed(existing, profile);
    }
    Entity created = type.create(level);
    if (created == null) {
      return false;
    }
    created.setUUID(entityId);
    // Places the entity at the anchor block's corner plus the anchor's fractional offsets, with
    // the anchor's yaw and pitch.
    created.absMoveTo(position.getX() + anchor.offsetX(), position.getY() + anchor.offsetY(), position.getZ() + anchor.offsetZ(),
      (float) anchor.bodyYaw(), (float) anchor.pitch());
    created.addTag(markerTag);
    created.addTag(ownershipTag);
    if (created instanceof Mob mob) {
      // Persistence is required so that the spawned mob is not despawned like an ordinary mob.
      mob.finalizeSpawn(level, level.getCurrentDifficultyAt(position), MobSpawnType.EVENT, null);
      mob.setPersistenceRequired();
    }
    if (created instanceof LivingEntity living) {
      living.setYBodyRot((float) anchor.bodyYaw());
      living.setYHeadRot((float) anchor.headYaw());
    }
    // The lease is checked before and after the event, since listeners run in between.
    if (profile != null && profile.profile() == MissionSleeperProfile.Profile.FERAL) {
      if (!(created instanceof Mob configured)
        || validatedLeases == null || !validatedLeases.ownsObjectiveLease(profile.poiId(), owner)) {
        return false;
      }
      try {
        // Listeners must confirm the feral profile; any failure keeps the sleeper out of the level.
        MissionSleeperProfileEvent profileEvent = new MissionSleeperProfileEvent(level, configured, profile);
        NeoForge.EVENT_BUS.post(profileEvent);
        if (!profileEvent.confirmed() || !profileConfirmed(created, profile)
          || !validatedLeases.ownsObjectiveLease(profile.poiId(), owner)) {
          return false;
        }
      } catch (RuntimeException safetyEvaluationFailure) {
        LOGGER.warn("Mission {} sleeper {} profile was not confirmed before insertion",
          owner, anchor.anchorId(), safetyEvaluationFailure);
        return false;
      }
    }

    // Adding fails if the UUID is already in use, for example after a concurrent insertion. That
    // entity is accepted only if it passes the same type, tag and profile checks as an existing
    // one.
    if (!level.tryAddFreshEntityWithPassengers(created)) {
      Entity concurrent = level.getEntity(entityId);
      if (concurrent != null && concurrent.getType() == type && concurrent.getTags().contains(markerTag)
        && concurrent.getTags().contains(ownershipTag)
        && profileConfirmed(concurrent, profile)) {
        return true;
      }
      LOGGER.warn("DTC {} {} could not add sleeper {} ({}) at {}", phase, owner,
        anchor.anchorId(), anchor.entityType(), position);
      return false;
    }
    return created.isAddedToLevel() && level.getEntity(entityId) == created && profileConfirmed(created, profile);
  }

  /**
   * A NORMAL profile needs only the persistent-data marker; every other profile must also match
   * the entity. Any exception counts as unconfirmed.
   */
  private static boolean profileConfirmed(Entity entity, MissionSleeperProfile profile) {
    // Without a profile there is nothing to confirm.
    if (profile == null) {
      return true;
    }
    try {
      return profile.acceptsMarker(entity.getPersistentData())
        && (profile.profile() == MissionSleeperProfile.Profile.NORMAL || profile.matches(entity));
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  /**
   * The tier bounds are inclusive, and the probability is clamped to the range 0 to 1. Probability
   * 0.25 with outcome 0.3 fails, while 1.5 clamps to 1 and passes every outcome, since nextDouble
   * stays below 1. Mandatory anchors skip the roll but not the tier check.
   */
  static boolean eligible(WorldSleeperAnchor anchor, int killThreshold, double outcome) {
    if (killThreshold < anchor.minimumTier() || killThreshold > anchor.maximumTier()) {
      return false;
    }
    double probability = Math.max(0D, Math.min(1D, anchor.spawnProbability().doubleValue()));
    return anchor.mandatory() || outcome < probability;
  }

  public static String missionTag(UUID missionId) {
    return "dtc_mission_" + missionId;
  }

  public static String explorationTag(UUID exploring) {
    return "dtc_exploration_" + exploring;
  }

  /**
   * Exact persistent presence check. Malformed identifiers are ignored and contradictory
   * ones yield no mission.
   */
  static Optional<UUID> exactMissionUuid(Set<String> tags) {
    if (tags == null || !tags.contains("dtc_mission_sleeper")) {
      return Optional.empty();
    }
    UUID result = null;
    for (String tag : tags) {
      if (tag == null || !tag.startsWith("dtc_mission_")
        || tag.equals("dtc_mission_sleeper")) {
        continue;
      }
      UUID parsed;
      try {
        parsed = UUID.fromString(tag.substring("dtc_mission_".length()));
      } catch (IllegalArgumentException ignored) {
        continue;
      }
      // UUID.fromString also accepts forms such as uppercase hex. Round-tripping through
      // missionTag keeps only tags in the exact lowercase form it produces.
      if (!missionTag(parsed).equals(tag)) {
        continue;
      }
      // Two different valid mission ids on one entity make the result empty instead of picking
      // one.
      if (result != null && !result.equals(parsed)) {
        return Optional.empty();
      }
      result = parsed;
    }
    return Optional.ofNullable(result);
  }

  /**
   * Builds a name-based (MD5) UUID from the joined string. Equal inputs always give the same id,
   * and the phase keeps mission and exploration entities apart.
   */
  static UUID sleeperEntityUuid(String phase, UUID owner, String anchorId) {
    byte[] material = ("dtc-sleeper:" + phase + ":" + owner + ":" + anchorId).getBytes(StandardCharsets.UTF_8);
    return UUID.nameUUIDFromBytes(material);
  }

  /**
   * Mixes the seed, both UUID halves and the anchor hash, which lands in the high bits and,
   * through sign extension, possibly the low bits too. A seeded RandomSource then gives a value
   * that is at least 0 and below 1.
   */
  private static double deterministicRoll(long worldSeed, UUID mission, String anchorId) {
    long seed = worldSeed ^ mission.getMostSignificantBits() ^ mission.getLeastSignificantBits()
      ^ ((long) anchorId.hashCode() << 32) ^ anchorId.hashCode();
    return RandomSource.create(seed).nextDouble();
  }
}
