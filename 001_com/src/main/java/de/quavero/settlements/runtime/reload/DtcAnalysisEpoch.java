package de.quavero.settlements.runtime.reload;

import de.quavero.settlements.runtime.asset.CompiledWorldgenCatalog;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

/**
 * A staged or live catalog epoch. Its hash covers the compiled catalog hash and every family
 * fingerprint in family order, so two epochs from equal data have equal hashes.
 */
public record DtcAnalysisEpoch(String epochHash, DtcReloadCandidate candidate) {
    public DtcAnalysisEpoch {
        Objects.requireNonNull(epochHash, "epoch hash");
        Objects.requireNonNull(candidate, "reload candidate");
    }

    static DtcAnalysisEpoch of(DtcReloadCandidate candidate) {
        StringBuilder input = new StringBuilder("DTC-ANALYSIS-EPOCH\0FORMAT-1\0")
                .append(candidate.catalog().catalogHash()).append('\0');
        for (DtcCatalogFamily family : DtcCatalogFamily.values()) {
            input.append(family.stableId()).append('=')
                    .append(candidate.sources().fingerprints().get(family)).append('\0');
        }
        return new DtcAnalysisEpoch(
                DtcReloadFamilySources.sha256(input.toString().getBytes(StandardCharsets.UTF_8)), candidate);
    }

    public DtcRuntimeCatalogBundle bundle() {
        return candidate.bundle();
    }

    public CompiledWorldgenCatalog catalog() {
        return candidate.catalog();
    }

    public String catalogHash() {
        return candidate.catalog().catalogHash();
    }

    /** The fingerprint of the runtime-asset source the catalog was compiled from. */
    public String sourceCatalogHash() {
        return familyFingerprints().get(DtcCatalogFamily.RUNTIME_ASSETS);
    }

    public Map<DtcCatalogFamily, String> familyFingerprints() {
        return candidate.sources().fingerprints();
    }
}
