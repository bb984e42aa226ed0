package de.quavero.settlements.runtime.reload;

import de.quavero.settlements.runtime.worldgen.authority.DtcRuntimeContextActivation;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * The catalogs a level runs on: the epoch pinned for it where its worldgen needs a pin, else the
 * live epoch, else what the catalogs analysed last.
 */
public final class RuntimeCatalogContexts {
    private static final RuntimeCatalogContexts INSTANCE = new RuntimeCatalogContexts();

    private RuntimeCatalogContexts() {
    }

    public static RuntimeCatalogContexts get() {
        return INSTANCE;
    }

    public DtcRuntimeCatalogBundle require(Level level) {
        Objects.requireNonNull(level, "level");
        if (level instanceof ServerLevel serverLevel && DtcRuntimeContextActivation.requiresPinnedContext(serverLevel)) {
            return PinnedWorldgenContexts.get().require(serverLevel).bundle();
        }
        DtcAnalysisEpoch live = DtcAnalysisEpochStore.get().state().liveCandidate();
        return live != null ? live.bundle() : DtcRuntimeCatalogBundle.captureCurrent();
    }
}
