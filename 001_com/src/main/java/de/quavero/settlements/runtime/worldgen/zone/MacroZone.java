package de.quavero.settlements.runtime.worldgen.zone;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.quavero.settlements.common.progression.BiomeProgressionDefinition;

import java.util.List;
import java.util.Locale;

/** The five macro zones in progression order, from the start forest outwards. */
public enum MacroZone {
    START_FOREST,
    BURNT_FOREST,
    DESERT,
    SNOW,
    RADIOACTIVE;

    private static final List<MacroZone> PROGRESSION_ORDER = List.of(values());

    public static final Codec<MacroZone> CODEC = Codec.STRING.comapFlatMap(name -> {
        for (MacroZone zone : values()) {
            if (zone.serializedName().equals(name)) return DataResult.success(zone);
        }
        return DataResult.error(() -> "unknown macro zone " + name);
    }, MacroZone::serializedName);

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** 0 for the start forest up to 4 for the radioactive zone. */
    public int progressionIndex() {
        return ordinal();
    }

    /** The progression tier of the zone: 1 for the start forest up to 5 for the radioactive zone. */
    public int tier() {
        return progressionIndex() + 1;
    }

    public static List<MacroZone> progressionOrder() {
        return PROGRESSION_ORDER;
    }

    public BiomeProgressionDefinition.ZoneId progressionZoneId() {
        return BiomeProgressionDefinition.ZoneId.valueOf(name());
    }

    public static MacroZone fromProgressionZone(BiomeProgressionDefinition.ZoneId zoneId) {
        return valueOf(zoneId.name());
    }
}
