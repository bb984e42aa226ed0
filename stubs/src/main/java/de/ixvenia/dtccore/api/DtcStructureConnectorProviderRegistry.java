// Stand-in for b7_core (de.ixvenia.dtccore.api.DtcStructureConnectorProviderRegistry): providers register by id; a frozen copy is what planners read.
package de.ixvenia.dtccore.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class DtcStructureConnectorProviderRegistry {
    private static final DtcStructureConnectorProviderRegistry GLOBAL = new DtcStructureConnectorProviderRegistry(new TreeMap<>(), false);

    private final Map<String, DtcStructureConnectorProviderDefinition> providers;
    private final boolean frozen;

    private DtcStructureConnectorProviderRegistry(Map<String, DtcStructureConnectorProviderDefinition> providers, boolean frozen) {
        this.providers = providers;
        this.frozen = frozen;
    }

    public static DtcStructureConnectorProviderRegistry global() {
        return GLOBAL;
    }

    public synchronized DtcStructureConnectorProviderRegistry freeze() {
        return frozen ? this : new DtcStructureConnectorProviderRegistry(new TreeMap<>(providers), true);
    }

    public boolean isFrozen() {
        return frozen;
    }

    public synchronized List<DtcStructureConnectorProviderDefinition> providerDefinitions() {
        return List.copyOf(providers.values());
    }

    /** SHA-256 over the providers in id order. */
    public synchronized String fingerprint() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            providers.values().forEach(provider -> digest.update((provider + "\n").getBytes(StandardCharsets.UTF_8)));
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
