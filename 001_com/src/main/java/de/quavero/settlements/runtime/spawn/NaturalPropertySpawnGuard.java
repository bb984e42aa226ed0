package de.quavero.settlements.runtime.spawn;

import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

/**
 * Natural-spawn guard: blocks natural spawns of tagged zombies inside a
 * settlement property. Natural reasons only ({@code NATURAL} +
 * {@code CHUNK_GENERATION}); all other spawn reasons pass.
 */
public final class NaturalPropertySpawnGuard {
    /** Entity types whose natural spawns are blocked inside a property. */
    public static final TagKey<EntityType<?>> BLOCKED_ZOMBIES = TagKey.create(
            Registries.ENTITY_TYPE, DtcSettlements.id("natural_property_spawn_blocked_zombies"));

    /**
     * Cheap checks come first. The saved property index is read only for natural spawns of tagged
     * types.
     */
    public void onSpawnPlacementCheck(final MobSpawnEvent.SpawnPlacementCheck event) {
        if (!isNaturalReason(event.getSpawnType())) {
            return;
        }
        if (!event.getEntityType().builtInRegistryHolder().is(BLOCKED_ZOMBIES)) {
            return;
        }
        final ServerLevel level = event.getLevel().getLevel();
        final boolean claimed = SettlementIndexSavedData.get(level.getServer())
                .hasPropertyAt(level.dimension().location(), event.getPos());
        // The tag has already matched, hence true. Only FAIL is ever set, so results from other
        // handlers stay as they are.
        if (decide(event.getSpawnType(), true, claimed) == Decision.BLOCK_PROPERTY) {
            event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
        }
    }

    /**
     * Pure veto decision — no levels, tags or saved data involved, so every
     * branch stays testable. Checks run in order: reason, then entity, then area.
     */
    static Decision decide(final MobSpawnType reason, final boolean taggedZombie,
                           final boolean protectedArea) {
        if (!isNaturalReason(reason)) {
            return Decision.PASS_NON_NATURAL_REASON;
        }
        if (!taggedZombie) {
            return Decision.PASS_UNTAGGED_ENTITY;
        }
        if (!protectedArea) {
            return Decision.PASS_OUTSIDE_PROPERTY;
        }
        return Decision.BLOCK_PROPERTY;
    }

    private static boolean isNaturalReason(final MobSpawnType reason) {
        // Only these two reasons count as natural. Spawners, events and commands pass.
        return reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION;
    }

    enum Decision { PASS_NON_NATURAL_REASON, PASS_UNTAGGED_ENTITY, PASS_OUTSIDE_PROPERTY, BLOCK_PROPERTY }
}
