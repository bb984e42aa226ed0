/*
 * Grows city trees and caches whether the dynamictrees mod is loaded. Whether the mod is absent or
 * present, grow delegates to B7TreeFallback. A LinkageError from that call disables the bridge for
 * the process and skips the tree, while any other runtime failure skips only that tree.
 * saplingState yields empty on each path, and reportSaplingResult logs only unexpected write
 * failures.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/** Dynamic Trees adapter that grows city trees with the B7 program. */
public final class DtcV4DynamicTrees {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String MOD_ID = "dynamictrees";
    /**
     * Null until the first dtAvailable call; threads racing on it compute and store the same
     * value.
     */
    private static volatile Boolean loaded;
    /**
     * Once set, stays true until resetForTests, and dtAvailable then reports false.
     */
    private static volatile boolean disabled;

    private DtcV4DynamicTrees() {
    }

    public static boolean dtAvailable() {
        if (disabled) {
            return false;
        }
        Boolean cached = loaded;
        if (cached == null) {
            ModList modList = ModList.get();
            // A null ModList is treated as not loaded, and that false is cached for later calls.
            cached = modList != null && modList.isLoaded(MOD_ID);
            loaded = cached;
        }
        return cached;
    }

    public static boolean grow(WorldGenLevel level, Site site) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(site, "site");
        if (!dtAvailable()) {
            return B7TreeFallback.grow(level, site);
        }
        try {
            // Dynamic Trees is present, but trees are still grown by the B7 program.
            return B7TreeFallback.grow(level, site);
        } catch (LinkageError error) {
            // Later grow calls take the not-available branch, which still delegates to
            // B7TreeFallback.
            disabled = true;
            LOGGER.error(
                    "Dynamic Trees bridge disabled after an API mismatch; city trees are skipped",
                    error);
            return false;
        } catch (RuntimeException exception) {
            LOGGER.warn("Dynamic Trees tree at {} ({}) failed and was skipped",
                    site.soil(), site.species(), exception);
            return false;
        }
    }

    /**
     * Passing null clears the cache so the next dtAvailable call queries ModList again; disabled
     * is always reset.
     */
    static void resetForTests(Boolean loadedOverride) {
        loaded = loadedOverride;
        disabled = false;
    }

    static Optional<BlockState> saplingState(String sourceBlockId,
                                             BlockState source,
                                             List<BlockState> acceptedStates) {
        if (!dtAvailable()) {
            return Optional.empty();
        }
        try {
            return Optional.empty();
        } catch (LinkageError error) {
            disabled = true;
            LOGGER.error(
                    "Dynamic Trees sapling bridge disabled after an API mismatch",
                    error);
            return Optional.empty();
        } catch (RuntimeException exception) {
            LOGGER.warn("Dynamic Trees sapling {} was not admitted", sourceBlockId, exception);
            return Optional.empty();
        }
    }

    static void reportSaplingResult(DtcV4TemplateSaplingFallback.Result result) {
        // Only unexpected write failures are logged; every other result is silent.
        if (!result.unexpectedWriteFailure()) {
            return;
        }
        LOGGER.warn("Optional DT sapling at {} ({}) stopped without retry/restore: {}"
                        + " attempts={}, air={}, observed={}, {}",
                result.trunk(), result.species(), result.status(),
                result.writesAttempted(), result.otherCellsObservedAir(),
                result.saplingObserved(), result.reason());
    }

    public static boolean available() {
        return true;
    }

    /** JoCode parameters for one tree site. */
    public record Site(BlockPos soil, String species, int radius, Direction facing,
                       long codeSeed) {
        public Site {
            Objects.requireNonNull(soil, "tree soil");
            Objects.requireNonNull(species, "tree species");
            Objects.requireNonNull(facing, "tree facing");
            // Radius must lie between 2 and 8 inclusive; 1 or 9 throws.
            if (radius < 2 || radius > 8) {
                throw new IllegalArgumentException("JoCode radius 2..8: " + radius);
            }
            // Stored as an immutable position, so a caller's mutable BlockPos cannot change the
            // record afterwards.
            soil = soil.immutable();
        }
    }
}
