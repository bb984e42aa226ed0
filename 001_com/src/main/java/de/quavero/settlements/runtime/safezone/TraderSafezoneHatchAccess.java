/*
 * Decides whether a trader bunker hatch at a block position may be toggled, and offers that
 * decision to an optional external door-access class through reflection. allowsToggle first
 * honours a per-thread egress scope opened by egressToggle for exactly that level and position.
 * Otherwise it falls back to lockedSite, which returns the settlement UUID keeping the hatch
 * locked, or empty when opening is allowed. lockedSite looks only at loaded chunks holding the
 * classic hatch block and weighs saved safezone state, the settlement's egress and the presence of
 * the expected trader villager. Every entry point must run on the server thread.
 */
package de.quavero.settlements.runtime.safezone;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.mission.TraderIdentity;

import java.util.Optional;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;

/** Guards the trader bunker hatch: it toggles inside an egress scope or once the safezone allows opening. */
public final class TraderSafezoneHatchAccess {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String GUARD_ID = "b7_settlements:trader_hatch";
    static final String CLASSIC_HATCH = "b7_furniture:bunker_hatch_classic";
    /**
     * Holds the single scope whose toggle bypasses the lock on this thread; egressToggle saves and
     * restores the earlier value, so nested scopes unwind correctly.
     */
    private static final ThreadLocal<ToggleScope> EGRESS = new ThreadLocal<>();

    private TraderSafezoneHatchAccess() {}

    /**
     * The guard API is found by name at runtime, so this mod still runs without it: a missing
     * class is only logged, but any other reflection or linkage failure, such as a changed method
     * signature, aborts with IllegalStateException.
     */
    public static void registerSurvivalGuard() {
        try {
            Class<?> guardClass = Class.forName("de.calsator.deko.bunker.BunkerDoorAccess");
            BiPredicate<ServerLevel, BlockPos> predicate = TraderSafezoneHatchAccess::allowsToggle;
            guardClass.getMethod("registerToggleGuard", String.class, BiPredicate.class)
                    .invoke(null, GUARD_ID, predicate);
            LOGGER.info("Trader bunker hatch guard registered with Survival");
        } catch (ClassNotFoundException optionalAbsent) {
            LOGGER.info("Survival hatch guard API absent; player interaction lock only");
        } catch (LinkageError | ReflectiveOperationException unrecoverable) {
            throw new IllegalStateException("Survival bunker hatch guard registration failed",
                    unrecoverable);
        }
    }

    public static boolean allowsToggle(ServerLevel level, BlockPos position) {
        requireThread(level);
        ToggleScope scope = EGRESS.get();
        // The level is compared by reference, so the scope matches only the exact ServerLevel
        // instance it was opened in.
        if (scope != null && scope.level == level && scope.position.equals(position)) return true;
        return lockedSite(level, position).isEmpty();
    }

    static Optional<UUID> lockedSite(ServerLevel level, BlockPos position) {
        requireThread(level);
        // getChunkNow yields null for unloaded chunks instead of loading them. The shift turns
        // block coordinates into chunk coordinates, e.g. x = -1 gives chunk -1, not 0. An unloaded
        // chunk counts as not locked.
        LevelChunk chunk = level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4);
        if (chunk == null) return Optional.empty();
        String expectedId = CLASSIC_HATCH;
        // Any block other than the classic hatch is never locked by this guard.
        if (!BuiltInRegistries.BLOCK.getKey(chunk.getBlockState(position).getBlock())
                .toString().equals(expectedId)) {
            return Optional.empty();
        }
        Optional<TraderSafezoneSavedData.View> existing =
                TraderSafezoneService.hatchState(level, position);
        if (existing.isEmpty()) {
            // With no recorded hatch state, settlements indexed in this dimension at the position
            // are searched and kept only if their world bounds contain it; the first one missing
            // its required binding locks the hatch, and none means unlocked.
            return SettlementIndexSavedData.get(level.getServer()).findSettlements(
                            level.dimension().location().toString(), position, 0).stream()
                    .filter(record -> record.worldBounds().contains(position))
                    // A settlement missing its required binding keeps the hatch locked.
                    .map(SettlementRecord::settlementUuid)
                    .filter(settlement -> TraderSafezoneService.missingRequiredBinding(
                            level.getServer(), settlement))
                    .findFirst();
        }
        TraderSafezoneSavedData.View state = existing.get();
        Entity entity = level.getEntity(
                TraderIdentity.entityUuid(state.settlementUuid()));
        // The villager at the UUID derived from the settlement counts only if it is alive, in the
        // level, has no AI, carries the expected identity tags and stands exactly on the canonical
        // anchor block.
        boolean trader = entity instanceof Villager villager && villager.isAlive()
                && !villager.isRemoved() && villager.isAddedToLevel() && villager.isNoAi()
                && TraderIdentity.isExpected(villager.getUUID(), villager.getTags())
                && villager.blockPosition().equals(state.canonicalTraderAnchor());
        boolean allowed = mayOpen(state.phase(), state.releasedTrader(),
                TraderSafezoneEgress.ownsHatch(level.getServer(), state.settlementUuid()),
                trader);
        return allowed ? Optional.empty() : Optional.of(state.settlementUuid());
    }

    /**
     * All four must hold: a SECURED phase with a released trader present and no egress owned by
     * the settlement opens; any single failing condition keeps the hatch locked.
     */
    static boolean mayOpen(TraderSafezonePhase phase, boolean released,
            boolean ownEgress, boolean canonicalTraderPresent) {
        return phase == TraderSafezonePhase.SECURED && released
                && !ownEgress && canonicalTraderPresent;
    }

    /**
     * Runs toggle inside an egress scope for this level and position, so allowsToggle calls on
     * this thread during toggle.run return true for it; finally restores the previous scope or
     * clears the ThreadLocal even when run throws.
     */
    static boolean egressToggle(ServerLevel level, BlockPos position, NativeToggle toggle)
            throws ReflectiveOperationException {
        requireThread(level);
        ToggleScope previous = EGRESS.get();
        // immutable() keeps a mutable BlockPos from changing the scope's position after it is
        // stored.
        EGRESS.set(new ToggleScope(level, position.immutable()));
        try { return toggle.run(); }
        finally {
            if (previous == null) EGRESS.remove(); else EGRESS.set(previous);
        }
    }

    private static void requireThread(ServerLevel level) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("hatch access requires server thread");
        }
    }

    private record ToggleScope(ServerLevel level, BlockPos position) {}
    @FunctionalInterface interface NativeToggle {
        boolean run() throws ReflectiveOperationException;
    }
}
