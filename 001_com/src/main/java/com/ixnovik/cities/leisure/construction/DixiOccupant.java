package com.ixnovik.cities.leisure.construction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optional bridge to the {@code b7_zombies} mod. Its provider is looked up reflectively, so
 * this mod never links against it; once lookup or a call fails, the bridge stays off.
 */
final class DixiOccupant {
    private static final Logger LOG = LoggerFactory.getLogger("b7_cities/dixi");
    static final String MOD_ID = "b7_zombies";
    static final String OWNER = "de.ixvenia.dtczombie.spawning.DixiSleepers";
    /**
     * Both fields are volatile because offer may run on any thread. unavailable is never reset
     * once true.
     */
    private static volatile java.lang.invoke.MethodHandle provider;
    private static volatile boolean unavailable;

    private DixiOccupant() {}

    /** Offers the spot to the zombie mod's provider, if it is available. */
    static void offer(ServerLevel level, BlockPos pos, Direction direction) {
        if (unavailable) return;
        var p = provider;
        // Concurrent first calls may each resolve; the last write to provider wins.
        if (p == null && (p = resolve()) == null) return;
        try {
            // The exact return type is needed for invokeExact; the result itself is not used.
            boolean claimed = (boolean) p.invokeExact(level, pos, direction);
        } catch (Throwable t) {
            unavailable = true;
            LOG.error("Dixi zombie provider failed; Dixi zombies stay off until restart", t);
        }
    }

    private static java.lang.invoke.MethodHandle resolve() {
        try {
            // If the mod is absent, the bridge turns off without any reflection.
            if (!net.neoforged.fml.ModList.get().isLoaded(MOD_ID)) {
                unavailable = true;
                return null;
            }
            // Passing true runs the class's static initialiser here; a failure there arrives as a
            // LinkageError and is caught below.
            var owner = Class.forName(OWNER, true, DixiOccupant.class.getClassLoader());
            // publicLookup finds only a public static tryOccupy with exactly this signature.
            var handle = java.lang.invoke.MethodHandles.publicLookup().findStatic(owner, "tryOccupy",
                    java.lang.invoke.MethodType.methodType(boolean.class,
                            ServerLevel.class, net.minecraft.core.BlockPos.class, Direction.class));
            return provider = handle;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            unavailable = true;
            LOG.warn("Dixi zombie provider not available ({}); Dixi cabins stay empty", e.toString());
            return null;
        }
    }
}
