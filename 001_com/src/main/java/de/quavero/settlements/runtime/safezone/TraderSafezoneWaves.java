package de.quavero.settlements.runtime.safezone;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.api.TraderSafezoneGeometry;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.EventHooks;

import org.slf4j.Logger;

/**
 * Yard zombies of a trader safezone: while the site is not yet SECURED, spawns
 * admitted zombie sleepers in the yard in retried rounds. Once the rounds are done
 * and the site is SECURING, the yard wave is reserved in the saved data.
 */
public final class TraderSafezoneWaves {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Admission tag carried by every spawned mission sleeper. */
    private static final String ADMISSION_TAG = "dtc_mission_sleeper";

    /**
     * Set on the first reflection failure, so the warning is logged only once.
     */
    private static boolean bridgeWarning;

    /** Yard zombies per site. */
    static final int YARD_ZOMBIES = 4;

    /** Wave number of the yard zombies. */
    static final long YARD_WAVE = 1L;

    /** Wave tag — the member's wave. */
    static String waveTag(final long woken) {
        return "dtc_safezone_wave_" + woken;
    }

    /** Ticks between placement attempts. */
    private static final long RETRY_TICKS = 100L;

    /** After this many rounds the yard stops retrying. */
    private static final int MAX_ROUNDS = 6;

    /** In-memory round records, keyed by server then site. Lost on restart. */
    private static final Map<MinecraftServer, Map<UUID, Round>> ROUNDS
            = Collections.synchronizedMap(new WeakHashMap<>());

    /** Report a wave fault once, never spam the log. */
    private static boolean failureWarning;

    private TraderSafezoneWaves() {
    }

    /** Site member tag — shared by all wave members of one site. */
    public static String siteTag(final UUID site) {
        return "dtc_safezone_site_" + site;
    }

    /**
     * Deterministic id per (site, wave, member), so an already present member is
     * recognized and never duplicated.
     */
    static UUID entityId(final UUID site, final long woken, final int index) {
        // Name-based UUID, so the same site, wave and index always give the same id.
        return UUID.nameUUIDFromBytes(("dtc-safezone-wave:" + site + ':' + woken + ':' + index)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The waves' server-tick entry. Does nothing without a positive {@code budget};
     * otherwise drives the yard zombie rounds with the current site state.
     * Returns the number of zombies spawned.
     */
    static int spawnIfDue(final ServerLevel level, final TraderSafezoneSavedData data,
                          final TraderSafezoneSavedData.View currentView, final int budget) {
        if (budget <= 0) {
            return 0;
        }
        final Optional<TraderSafezoneSavedData.View> state = data.state(currentView.settlementUuid());
        return state.isEmpty() ? 0 : yardZombies(level, data, state.get());
    }

    /**
     * Whether the installed zombie layer admits this mob, asked by reflection with
     * the EVENT spawn reason. Any failure counts as "no".
     */
    private static boolean admitted(final Mob candidate) {
        try {
            // Loaded without initializing through this class's loader. A missing layer throws,
            // which means not admitted.
            final Class<?> runtime = Class.forName("de.ixvenia.dtczombie.config.DtcRuntimeRules", false,
                    TraderSafezoneWaves.class.getClassLoader());
            final Method configurationOpen = runtime.getMethod("isEnabled", Mob.class);
            final Method allowed = runtime.getMethod("isAllowedZombie", Mob.class);
            final Method blocked = runtime.getMethod("shouldBlock", Mob.class, MobSpawnType.class);
            // Boolean.TRUE/FALSE.equals makes a null or non-Boolean result count as not admitted.
            return Boolean.TRUE.equals(configurationOpen.invoke(null, candidate))
                    && Boolean.TRUE.equals(allowed.invoke(null, candidate))
                    && Boolean.FALSE.equals(blocked.invoke(null, candidate, MobSpawnType.EVENT));
        } catch (final ReflectiveOperationException | LinkageError | RuntimeException unavailable) {
            if (!bridgeWarning) {
                bridgeWarning = true;
                LOGGER.warn("Safezone waves unavailable: cannot confirm installed Zombie admission",
                        unavailable);
            }
            return false;
        }
    }

    /** Chunk and entity slice must be live — never place into unloaded space. */
    private static boolean positionReady(final ServerLevel level, final BlockPos position) {
        // Floor and head block must both lie inside build height.
        if (!level.isOutsideBuildHeight(position.below())
                && !level.isOutsideBuildHeight(position.above())) {
            // An arithmetic shift floors negatives, so x = -1 lies in chunk -1.
            final int chunkX = position.getX() >> 4;
            final int chunkZ = position.getZ() >> 4;
            // getChunkNow never loads a chunk. It returns null for an unloaded one.
            return level.getChunkSource().getChunkNow(chunkX, chunkZ) != null
                    && level.areEntitiesLoaded(new ChunkPos(chunkX, chunkZ).toLong())
                    && level.isPositionEntityTicking(position);
        }
        return false;
    }

    /** Spawns yard zombie rounds until the yard is full or the retries run out. */
    static int yardZombies(final ServerLevel level, final TraderSafezoneSavedData data,
                           final TraderSafezoneSavedData.View view) {
        try {
            // A SECURED site or one that already has a wave serial gets no yard zombies.
            if (view.phase() == TraderSafezonePhase.SECURED || view.waveSerial() != 0L) {
                return 0;
            }
            final UUID site = view.settlementUuid();
            // Weak keys drop a server's rounds once the server is gone.
            final Round round = ROUNDS.computeIfAbsent(level.getServer(), server -> new HashMap<>())
                    .computeIfAbsent(site, key -> new Round());
            final long now = level.getGameTime();
            int spawned = 0;
            if (!round.done) {
                // Long.MIN_VALUE means no attempt yet. A time before next minus RETRY_TICKS means
                // game time went backwards, so the attempt runs now instead of waiting.
                if (round.next != Long.MIN_VALUE && now < round.next && now >= round.next - RETRY_TICKS) {
                    return 0; // wait for the next attempt
                }
                // Set before the readiness checks, so an unready area is also retried only every
                // RETRY_TICKS (100) ticks.
                round.next = now + RETRY_TICKS;
                // Without the zombie layer the rounds end at once, so a SECURING site still
                // reaches its wave reservation.
                if (!ModList.get().isLoaded("b7_zombies")) {
                    round.done = true; // no zombie layer: nothing to spawn
                } else if (!TraderSafezoneConditions.areaReady(level, view.geometry())) {
                    return 0;
                } else {
                    spawned = spawnYard(level, view, round);
                }
            }
            if (round.done && view.phase() == TraderSafezonePhase.SECURING) {
                // At least YARD_WAVE. For example, now 0 reserves 1 and now 5000 reserves 5001. An
                // overflow at Long.MAX_VALUE throws and is caught below.
                data.reserveWave(site, Math.max(YARD_WAVE, Math.addExact(now, 1L)));
            }
            return spawned;
        } catch (final LinkageError | RuntimeException spawnFailure) {
            if (!failureWarning) {
                failureWarning = true;
                LOGGER.warn("Safezone yard zombies failed (reported once)", spawnFailure);
            }
            return 0;
        }
    }

    /** Spawns the missing members of the round; returns how many were added. */
    private static int spawnYard(final ServerLevel level, final TraderSafezoneSavedData.View view,
                                 final Round round) {
        final UUID site = view.settlementUuid();
        // A zombie the installed admission vetoes spawns no member this round.
        final Zombie sentinel = EntityType.ZOMBIE.create(level);
        boolean admissible = false;
        if (sentinel != null) {
            sentinel.addTag(ADMISSION_TAG);
            admissible = admitted(sentinel);
        }
        int isolated = 0;
        int spawned = 0;
        if (admissible) {
            final List<Integer> missing = new ArrayList<>();
            for (int index = 0; index < YARD_ZOMBIES; index++) {
                // Members from earlier rounds are found by their deterministic id and are not
                // spawned again.
                if (level.getEntity(entityId(site, YARD_WAVE, index)) != null) {
                    isolated++;
                } else {
                    missing.add(index);
                }
            }
            // This may return fewer positions than missing members. Position i belongs to
            // missing.get(i), and the rest wait for a later round.
            final List<BlockPos> positions = yardPositions(level, view, missing.size(), round.count);
            for (int index = 0; index < positions.size(); index++) {
                final BlockPos position = positions.get(index);
                final UUID id = entityId(site, YARD_WAVE, missing.get(index));
                final Zombie zombie = EntityType.ZOMBIE.create(level);
                if (zombie == null) {
                    continue;
                }
                // The deterministic id lets a later round find this member through getEntity.
                zombie.setUUID(id);
                zombie.absMoveTo(position.getX() + 0.5D, position.getY(), position.getZ() + 0.5D,
                        level.getRandom().nextFloat() * 360.0F, 0.0F);
                zombie.addTag(ADMISSION_TAG);
                zombie.addTag(siteTag(site)); // site-scoped wave identity
                zombie.addTag(waveTag(YARD_WAVE));
                // Admission is checked again per member at its final position.
                if (!admitted(zombie) || !level.noCollision(zombie)) {
                    continue;
                }
                // Finalize before adding, like the vanilla spawner order.
                EventHooks.finalizeMobSpawn(zombie, level, level.getCurrentDifficultyAt(position),
                        MobSpawnType.EVENT, new Zombie.ZombieGroupData(false, false));
                zombie.setPersistenceRequired(); // never despawns
                // Counted only if the level really holds this instance under the id. An id that is
                // already taken is not counted.
                if (level.tryAddFreshEntityWithPassengers(zombie)
                        && zombie.isAddedToLevel()
                        && level.getEntity(id) == zombie) {
                    spawned++;
                }
            }
        }
        round.count++;
        // The round count also rises when admission fails or no position is found, so MAX_ROUNDS
        // (6) bounds the attempts. An area that is not ready does not count.
        if (isolated + spawned >= YARD_ZOMBIES || round.count >= MAX_ROUNDS) {
            round.done = true;
        }
        if (spawned > 0 || round.done) {
            // Logged only when a member was added or the rounds finished.
            LOGGER.info("B7_HAENDLER_HOFZOMBIES site={} neu={} vorhanden={} runde={} fertig={}",
                    site, spawned, isolated, round.count, round.done);
        }
        return spawned;
    }

    /**
     * Walkable air above a sturdy floor inside the yard, away from players, the
     * bunker hatch, the generator and each other. A round that cannot place all
     * members leaves the rest for the next attempt.
     */
    private static List<BlockPos> yardPositions(final ServerLevel level,
                                                final TraderSafezoneSavedData.View view,
                                                final int needed, final int attempt) {
        final var result = new ArrayList<BlockPos>();
        if (needed <= 0) {
            return result;
        }
        final TraderSafezoneGeometry geometry = view.geometry();
        final AABB yard = TraderSafezoneConditions.yard(geometry);
        // Inset 1 from the low side and 2 from the high side. A yard from 10.0 to 30.0 gives x
        // from 11 to 28.
        final int minX = (int) yard.minX + 1;
        final int maxX = (int) yard.maxX - 2;
        final int minZ = (int) yard.minZ + 1;
        final int maxZ = (int) yard.maxZ - 2;
        // A yard too small for the inset yields no positions.
        if (maxX < minX || maxZ < minZ) {
            return result;
        }
        final int anchorY = geometry.gateMaster().getY();
        final var occupied = new ArrayList<ServerPlayer>();
        for (final var player : level.players()) {
            if (player.isAlive() && !player.isSpectator()) {
                occupied.add(player);
            }
        }
        // Derived from the site, the wave and the attempt: deterministic per attempt.
        final UUID site = view.settlementUuid();
        // The same site, wave and attempt always give the same candidates. A new attempt number
        // moves the sequence to a new candidate set.
        final var random = RandomSource.create(site.getMostSignificantBits() ^ site.getLeastSignificantBits()
                ^ YARD_WAVE ^ ((long) attempt << 32));
        // At most 192 candidates. The first 128 use the strict rules.
        for (int tries = 0; tries < 192 && result.size() < needed; tries++) {
            // Strict means 12 blocks from players, 4 blocks apart and open sky. Relaxed means 6
            // blocks, 1 block and no sky.
            final boolean verySky = tries < 128; // early tries demand open sky and wider spacing
            final int x = minX + random.nextInt(maxX - minX + 1);
            final int z = minZ + random.nextInt(maxZ - minZ + 1);
            if (within(occupied, x, z, verySky ? 12.0D : 6.0D)
                    || near(geometry.bunkerHatch(), x, z, 2) || near(geometry.generator(), x, z, 2)) {
                continue;
            }
            boolean separated = true;
            for (final BlockPos other : result) {
                if (near(other, x, z, verySky ? 4 : 1)) {
                    separated = false;
                    break;
                }
            }
            if (!separated) {
                continue;
            }
            // Feet are tried at the gate height, then one above, then one below. The first fit
            // wins. A column that is not ready is dropped.
            for (final int dy : new int[] {0, 1, -1}) {
                final BlockPos feet = new BlockPos(x, anchorY + dy, z);
                if (!positionReady(level, feet)) {
                    break;
                }
                if (level.getWorldBorder().isWithinBounds(feet)
                        && level.getBlockState(feet).isAir()
                        && level.getBlockState(feet.above()).isAir()
                        && level.getFluidState(feet).isEmpty()
                        && level.getFluidState(feet.above()).isEmpty()
                        && level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)
                        && (!verySky || level.canSeeSky(feet))) {
                    result.add(feet);
                    break;
                }
            }
        }
        return result;
    }

    private static boolean within(final List<ServerPlayer> players,
                                  final int x, final int z, final double radius) {
        for (final var player : players) {
            final double dx = player.getX() - (x + 0.5D);
            final double dz = player.getZ() - (z + 0.5D);
            // Squared distances, strictly less, so a player exactly at the radius does not block.
            if (dx * dx + dz * dz < radius * radius) {
                return true;
            }
        }
        return false;
    }

    private static boolean near(final BlockPos anchor, final int x, final int z, final int radius) {
        // A square box with inclusive bounds. A radius of 2 covers 5 by 5 columns.
        return Math.abs(anchor.getX() - x) <= radius && Math.abs(anchor.getZ() - z) <= radius;
    }

    /** Per-site spawn progress; in-memory only. */
    private static final class Round {
        long next = Long.MIN_VALUE;
        int count;
        boolean done;
    }
}
