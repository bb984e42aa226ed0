package de.quavero.settlements.runtime.worldgen.v3.poi;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

/**
 * The external POI planning adapters by id. A snapshot fixes the adapter set that one catalog is compiled
 * against; its fingerprint covers the ids and the adapter classes.
 */
public final class ExternalPoiPlanningAdapterRegistry {
    private static final ExternalPoiPlanningAdapterRegistry INSTANCE = new ExternalPoiPlanningAdapterRegistry();

    private final Map<String, ExternalPoiPlanningAdapter> adapters = new TreeMap<>();

    private ExternalPoiPlanningAdapterRegistry() {}

    public static ExternalPoiPlanningAdapterRegistry get() {
        return INSTANCE;
    }

    public synchronized Snapshot snapshotAuthority() {
        StringBuilder canonical = new StringBuilder("DTC-EXTERNAL-POI-ADAPTERS\0FORMAT-1\0");
        adapters.forEach((id, adapter) -> canonical.append(id).append('=').append(adapter.getClass().getName()).append('\0'));
        try {
            return new Snapshot(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(canonical.toString().getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    public record Snapshot(String fingerprint) {}
}
