// Stand-in for b7_core (de.ixvenia.dtccore.api.DtcStructureConnectorSnapshot): the frozen connector registry a plan was made against, by fingerprint and provider ids.
package de.ixvenia.dtccore.api;

import java.util.List;

public record DtcStructureConnectorSnapshot(String registryFingerprint, List<String> providerIds) {
    public DtcStructureConnectorSnapshot {
        providerIds = List.copyOf(providerIds);
    }
}
