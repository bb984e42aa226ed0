/*
 * Plays sounds and smoke at a night generator. When a mission completes, it places a level-15
 * light block directly above the generator as a leased temporary block. Every world effect first
 * checks that the position lies in the given level's dimension and that its chunk is already
 * loaded; otherwise it does nothing. Light leases are recorded in SettlementIndexSavedData under
 * ids built by lightLeaseId. Those ids let clearPowerLights find and restore the lights later, and
 * let persistedLightMissions recover the mission UUIDs that still hold lights.
 * TemporaryBlockStateService does the actual placing and restoring.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntFunction;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Presentation and one restorable power-light adapter for night generator missions. */
final class NightGeneratorWorldEffects {
    static final String STATIONARY_GENERATOR_ID = "doomsday_decoration:fixedgenerator";
    private static final String LIGHT_LEASE_PREFIX = "night-generator-light:";
    /**
     * completed places LIGHT_COUNT slots, here only slot 0, while lightLeaseId accepts and
     * clearPowerLights restores up to RESTORABLE_LIGHT_LEASE_SLOTS, that is slots 0 and 1.
     */
    private static final int LIGHT_COUNT = 1;
    private static final int RESTORABLE_LIGHT_LEASE_SLOTS = 2;
    /**
     * Offsets are relative to the generator block; the single entry puts the light directly above
     * it.
     */
    private static final List<BlockPos> LIGHT_OFFSETS =
            List.of(new BlockPos(0, 1, 0));

    private final TemporaryBlockStateService temporaryBlocks;

    NightGeneratorWorldEffects() {
        this(new TemporaryBlockStateService());
    }

    NightGeneratorWorldEffects(TemporaryBlockStateService temporaryBlocks) {
        this.temporaryBlocks = Objects.requireNonNull(temporaryBlocks, "temporaryBlocks");
    }

    static boolean isStationaryGenerator(BlockState state) {
        return B7Auftrag.generatorBlock(state);
    }

    static boolean isStationaryGeneratorId(String blockId) {
        return B7Auftrag.generatorKennung(blockId);
    }

    void attemptStarted(ServerLevel level, WorldPoint position, int attemptNumber) {
        final var target = loadedTarget(level, position);
        if (target == null) {
            return;
        }
        // The first attempt uses pitch 0.72, and every later attempt uses the lower 0.62.
        final var pitch = attemptNumber == 1 ? 0.72F : 0.62F;
        level.playSound(null, target, SoundEvents.PISTON_EXTEND,
                SoundSource.BLOCKS, 0.8F, pitch);
        level.playSound(null, target, SoundEvents.MINECART_RIDING,
                SoundSource.BLOCKS, 0.7F, 0.58F);
        emitSmoke(level, target, 5);
    }

    void animate(ServerLevel level, WorldPoint position, boolean smoke, boolean motor) {
        if (!smoke && !motor) {
            return;
        }
        final var target = loadedTarget(level, position);
        if (target == null) {
            return;
        }
        if (smoke) {
            emitSmoke(level, target, 2);
        }
        if (motor) {
            level.playSound(null, target, SoundEvents.MINECART_RIDING,
                    SoundSource.BLOCKS, 0.65F, 0.58F);
        }
    }

    void retryRequired(ServerLevel level, WorldPoint position) {
        final var target = loadedTarget(level, position);
        if (target == null) {
            return;
        }
        level.playSound(null, target, SoundEvents.PISTON_CONTRACT,
                SoundSource.BLOCKS, 0.85F, 0.64F);
        emitSmoke(level, target, 7);
    }

    boolean completed(ServerLevel level, WorldPoint position, UUID questUuid) {
        final var target = loadedTarget(level, position);
        // Completion needs the generator block still present at the target; otherwise no light is
        // placed and false is returned.
        if (target == null || !isStationaryGenerator(level.getBlockState(target))) {
            return false;
        }
        final var lightState = Blocks.LIGHT.defaultBlockState()
                .setValue(LightBlock.LEVEL, 15);
        final var index = SettlementIndexSavedData.get(level.getServer());
        final var candidates = LIGHT_OFFSETS.stream()
                .map(target::offset)
                .toList();
        final var placed = ensureLightLeases(
                LIGHT_COUNT,
                candidates,
                slot -> index.blockSnapshot(lightLeaseId(questUuid, slot))
                        .filter(entry -> entry.position().dimension().equals(
                                level.dimension().location().toString()))
                        .map(entry -> entry.position().blockPos())
                        .filter(candidates::contains),
                lightPos -> chunkLoaded(level, lightPos)
                        && level.getBlockState(lightPos).isAir(),
                (lightPos, slot) -> chunkLoaded(level, lightPos)
                        && temporaryBlocks.placeOrRepair(
                                level, lightPos, lightState, lightLeaseId(questUuid, slot)));
        // Returns true only when exactly LIGHT_COUNT slots are held.
        return completeLightSet(placed);
    }

    void completionAcknowledged(ServerLevel level, WorldPoint position) {
        final var target = loadedTarget(level, position);
        if (target == null || !isStationaryGenerator(level.getBlockState(target))) {
            return;
        }
        level.playSound(null, target, SoundEvents.COPPER_BULB_TURN_ON,
                SoundSource.BLOCKS, 1.0F, 0.9F);
    }

    static boolean completeLightSet(int placedLightLeases) {
        return placedLightLeases == LIGHT_COUNT;
    }

    /**
     * Repairs persisted slots and otherwise places each missing slot on the first distinct
     * allowed candidate; returns the number of slots that are held.
     */
    static <P> int ensureLightLeases(
            int lightCount,
            List<P> candidates,
            IntFunction<Optional<P>> existingPosition,
            Predicate<P> canPlace,
            IndexedPredicate<P> placeOrRepair) {
        // A count of zero is allowed; it returns 0 without calling any callback.
        if (lightCount < 0) {
            throw new IllegalArgumentException("lightCount must be non-negative");
        }
        Objects.requireNonNull(candidates, "candidates");
        Objects.requireNonNull(existingPosition, "existingTarget");
        Objects.requireNonNull(canPlace, "candidateAllowed");
        Objects.requireNonNull(placeOrRepair, "placeOrRepair");

        // The first pass reads every slot's stored position before anything is placed, so a new
        // placement can never take a position that a later slot already holds.
        final var persisted = new ArrayList<Optional<P>>(lightCount);
        final var occupied = new HashSet<P>();
        for (var slot = 0; slot < lightCount; slot++) {
            final var value = Objects.requireNonNull(
                    existingPosition.apply(slot), "existingTarget result");
            persisted.add(value);
            value.ifPresent(occupied::add);
        }

        var placed = 0;
        // Example with two slots and candidates [A, B]: slot 0 is stored at A and is repaired
        // there. Slot 1 has no stored position, skips A as occupied, and is placed on B if
        // canPlace and placeOrRepair accept it, giving 2.
        for (var slot = 0; slot < lightCount; slot++) {
            final var restored = persisted.get(slot);
            if (restored.isPresent()) {
                if (placeOrRepair.test(restored.get(), slot)) {
                    placed++;
                }
                // A stored slot whose repair fails is not moved to another candidate; it is simply
                // not counted.
                continue;
            }

            for (final var candidate : candidates) {
                if (occupied.contains(candidate) || !canPlace.test(candidate)) {
                    continue;
                }
                // A refused candidate is skipped and the next one is tried. If none succeeds, the
                // slot stays empty and the returned count falls short.
                if (placeOrRepair.test(candidate, slot)) {
                    occupied.add(candidate);
                    placed++;
                    break;
                }
            }
        }
        return placed;
    }

    boolean clearPowerLights(MinecraftServer server, UUID questUuid) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(questUuid, "missionUuid");
        final var index = SettlementIndexSavedData.get(server);
        // Slots without a snapshot count as restored, so a mission that never placed lights yields
        // true.
        var restoredAll = true;
        for (var slot = 0; slot < RESTORABLE_LIGHT_LEASE_SLOTS; slot++) {
            final var leaseId = lightLeaseId(questUuid, slot);
            final var snapshot = index.blockSnapshot(leaseId).orElse(null);
            if (snapshot == null) {
                continue;
            }
            final var level = serverLevel(server, snapshot.position().dimension());
            // A failure makes the result false, but the loop still tries the remaining slots.
            if (level == null || !temporaryBlocks.restore(level, leaseId)) {
                restoredAll = false;
            }
        }
        return restoredAll;
    }

    List<UUID> persistedLightMissions(MinecraftServer server) {
        // Lease ids that do not parse back to a light lease are dropped. A mission holding both
        // slots appears once, and the list is sorted by UUID.
        return SettlementIndexSavedData.get(server).blockSnapshotLeaseIds(LIGHT_LEASE_PREFIX)
                .stream()
                .map(NightGeneratorWorldEffects::lightMissionUuid)
                .flatMap(java.util.Optional::stream)
                .distinct()
                .sorted()
                .toList();
    }

    static String lightLeaseId(UUID questUuid, int slot) {
        // Limits ids to slots 0 and 1; lightMissionUuid relies on this exception to reject other
        // slots.
        if (slot < 0 || slot >= RESTORABLE_LIGHT_LEASE_SLOTS) {
            throw new IllegalArgumentException("night-generator light index outside supported range");
        }
        return LIGHT_LEASE_PREFIX + questUuid + ":" + slot;
    }

    static java.util.Optional<UUID> lightMissionUuid(String leaseId) {
        if (leaseId == null || !leaseId.startsWith(LIGHT_LEASE_PREFIX)) {
            return java.util.Optional.empty();
        }
        // UUID text has no colons, so the last colon separates the UUID from the slot number.
        final var separator = leaseId.lastIndexOf(':');
        // Rejects ids with nothing between the prefix and the separator, or with nothing after the
        // separator.
        if (separator <= LIGHT_LEASE_PREFIX.length() || separator == leaseId.length() - 1) {
            return java.util.Optional.empty();
        }
        try {
            final var uuid = UUID.fromString(leaseId.substring(LIGHT_LEASE_PREFIX.length(), separator));
            // Rebuilding the id and comparing it rejects any form lightLeaseId would not produce,
            // such as slot 01 or an uppercase UUID. An out-of-range slot throws from lightLeaseId
            // instead.
            return leaseId.equals(lightLeaseId(uuid, Integer.parseInt(
                    leaseId.substring(separator + 1))))
                    ? java.util.Optional.of(uuid) : java.util.Optional.empty();
        } catch (IllegalArgumentException ignored) {
            return java.util.Optional.empty();
        }
    }

    private static void emitSmoke(ServerLevel level, BlockPos position, int count) {
        // Particles start at the block's horizontal centre, 1.15 blocks above its base, and spread
        // 0.22 sideways and 0.12 vertically.
        level.sendParticles(ParticleTypes.SMOKE,
                position.getX() + 0.5,
                position.getY() + 1.15,
                position.getZ() + 0.5,
                count, 0.22, 0.12, 0.22, 0.015);
    }

    private static BlockPos loadedTarget(ServerLevel level, WorldPoint position) {
        if (position == null
                || !position.dimension().equals(level.dimension().location().toString())) {
            return null;
        }
        final var target = position.blockPos();
        return chunkLoaded(level, target) ? target : null;
    }

    private static boolean chunkLoaded(ServerLevel level, BlockPos position) {
        // Shifting by 4 turns block coordinates into chunk coordinates; getChunkNow returns only
        // chunks that are already loaded and does not load one.
        return level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4)
                != null;
    }

    private static ServerLevel serverLevel(MinecraftServer server, String dimension) {
        // Matches the dimension id string stored in the snapshot, and returns null when no loaded
        // level has it.
        for (final var level : server.getAllLevels()) {
            if (level.dimension().location().toString().equals(dimension)) {
                return level;
            }
        }
        return null;
    }

    @FunctionalInterface
    interface IndexedPredicate<P> {
        boolean test(P position, int index);
    }
}
