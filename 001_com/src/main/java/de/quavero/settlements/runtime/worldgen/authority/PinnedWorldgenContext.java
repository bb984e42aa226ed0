/*
 * Wraps a single analysis epoch so that the bundle, runtime assets, catalog hash and family
 * fingerprints handed to worldgen all come from that one epoch. Every accessor reads through to
 * the epoch on each call; nothing is cached here.
 */
package de.quavero.settlements.runtime.worldgen.authority;

import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcCatalogFamily;
import de.quavero.settlements.runtime.reload.DtcRuntimeCatalogBundle;

import java.util.Map;
import java.util.Objects;

/** One analysis epoch pinned for a world: its catalog bundle and compiled catalog hash stay fixed for the session. */
public record PinnedWorldgenContext(DtcAnalysisEpoch epoch) {
    public PinnedWorldgenContext {
        // A null epoch is rejected here, so no accessor can meet a missing epoch later.
        Objects.requireNonNull(epoch, "pinned analysis epoch");
    }

    public static PinnedWorldgenContext pin(DtcAnalysisEpoch epoch) {
        return new PinnedWorldgenContext(epoch);
    }

    public DtcRuntimeCatalogBundle bundle() {
        return epoch.bundle();
    }

    public RuntimeAssetCatalog.Snapshot runtimeAssets() {
        return epoch.bundle().runtimeAssets();
    }

    public String catalogHash() {
        return epoch.catalogHash();
    }

    public Map<DtcCatalogFamily, String> familyFingerprints() {
        return epoch.familyFingerprints();
    }
}
