package de.quavero.settlements.common.progression;

import de.quavero.settlements.common.codec.DtcJson;

import java.nio.charset.StandardCharsets;

/** JSON form of the biome progression, through the shared DtcJson naming. */
public final class BiomeProgressionCodec {
    private BiomeProgressionCodec() {
    }

    public static BiomeProgressionDefinition decode(String json) {
        BiomeProgressionDefinition definition = DtcJson.fromJson(json, BiomeProgressionDefinition.class);
        if (definition == null) throw new IllegalArgumentException("empty biome progression");
        return definition;
    }

    /** Canonical bytes; their SHA-256 is the progression's layout hash. */
    public static byte[] encodeBytes(BiomeProgressionDefinition definition) {
        return DtcJson.toJson(definition).getBytes(StandardCharsets.UTF_8);
    }
}
