/*
 * Reads the loaded-mod list and the level's chunk generator, then passes both flags to a pure
 * boolean overload that can also be called directly.
 */
package de.quavero.settlements.runtime.worldgen.authority;

import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;

/** Decides whether a level requires a pinned worldgen context. */
public final class DtcRuntimeContextActivation {
    public static final String CANDIDATE_MOD_ID = "dtc_lostcities";

    private DtcRuntimeContextActivation() {}

    public static boolean requiresPinnedContext(final ServerLevel level) {
        Objects.requireNonNull(level, "server level");
        // The mod check is global, so while that mod is loaded every level gets true, whatever its
        // generator.
        return requiresPinnedContext(
                ModList.get().isLoaded(CANDIDATE_MOD_ID),
                level.getChunkSource().getGenerator()
                        instanceof DtcCityWorldV10ChunkGenerator);
    }

    /** Combined form of the two activation conditions used by {@link #requiresPinnedContext(ServerLevel)}. */
    public static boolean requiresPinnedContext(
            final boolean candidateModLoaded,
            final boolean dtcCityGenerator) {
        // Either flag alone is enough: (true, false) and (false, true) give true; only (false,
        // false) gives false.
        return candidateModLoaded || dtcCityGenerator;
    }
}
