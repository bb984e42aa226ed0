package de.quavero.settlements.runtime.worldgen.road;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeSet;

/**
 * The code sources that place road connectors, one set per connector source kind. Their fingerprint is part of
 * the compiled catalog's compatibility, so a catalog compiled against other placement code is not reused.
 */
public final class RoadConnectorPlacementSources {
    private static final RoadConnectorPlacementSources INSTANCE = new RoadConnectorPlacementSources();

    private final Map<RoadConnectorProfile.SourceKind, TreeSet<String>> sources =
            new EnumMap<>(RoadConnectorProfile.SourceKind.class);

    private RoadConnectorPlacementSources() {}

    public static RoadConnectorPlacementSources get() {
        return INSTANCE;
    }

    public synchronized Snapshot snapshot() {
        StringBuilder canonical = new StringBuilder("DTC-ROAD-PLACEMENT-SOURCES\0FORMAT-1\0");
        for (RoadConnectorProfile.SourceKind kind : RoadConnectorProfile.SourceKind.values()) {
            canonical.append(kind.name()).append('=').append(String.join(",", sources.getOrDefault(kind, new TreeSet<>())))
                    .append('\0');
        }
        try {
            return new Snapshot(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(canonical.toString().getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    public record Snapshot(String fingerprint) {}
}
