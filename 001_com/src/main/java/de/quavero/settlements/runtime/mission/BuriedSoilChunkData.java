package de.quavero.settlements.runtime.mission;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Chunk attachment of the soil blocks a buried-supply mission wrote: per packed block position the mission, its
 * owner and the block written, so digging can tell mission soil from natural ground. One origin per position.
 */
public record BuriedSoilChunkData(int schema, List<Origin> origins) {
    public static final int CURRENT_SCHEMA = 1;

    private static final Codec<UUID> UUID_CODEC = Codec.STRING.comapFlatMap(value -> {
        try {
            return DataResult.success(UUID.fromString(value));
        } catch (IllegalArgumentException invalid) {
            return DataResult.error(() -> "invalid buried soil UUID");
        }
    }, UUID::toString);

    public static final MapCodec<BuriedSoilChunkData> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.INT.fieldOf("schema").forGetter(BuriedSoilChunkData::schema),
            Origin.CODEC.listOf().fieldOf("origins").forGetter(BuriedSoilChunkData::origins)
    ).apply(instance, BuriedSoilChunkData::new));

    public record Origin(UUID missionId, UUID ownerId, long position, String block) {
        public static final Codec<Origin> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUID_CODEC.fieldOf("mission_id").forGetter(Origin::missionId),
                UUID_CODEC.fieldOf("owner_id").forGetter(Origin::ownerId),
                Codec.LONG.fieldOf("position").forGetter(Origin::position),
                Codec.STRING.fieldOf("block").forGetter(Origin::block)
        ).apply(instance, Origin::new));

        public Origin {
            Objects.requireNonNull(missionId, "mission id");
            Objects.requireNonNull(ownerId, "owner id");
            Objects.requireNonNull(block, "block");
        }
    }

    public BuriedSoilChunkData {
        if (schema != CURRENT_SCHEMA) throw new IllegalArgumentException("unsupported buried soil schema " + schema);
        origins = origins == null ? List.of() : List.copyOf(origins);
        if (origins.stream().map(Origin::position).distinct().count() != origins.size()) {
            throw new IllegalArgumentException("two buried soil origins share one position");
        }
    }

    public static BuriedSoilChunkData empty() {
        return new BuriedSoilChunkData(CURRENT_SCHEMA, List.of());
    }

    /** The origin at a packed block position, or null. */
    public Origin at(long position) {
        for (Origin origin : origins) {
            if (origin.position() == position) return origin;
        }
        return null;
    }

    /** This data without the origin at the position; the same instance when there is none. */
    public BuriedSoilChunkData without(long position) {
        if (at(position) == null) return this;
        List<Origin> updated = new ArrayList<>(origins);
        updated.removeIf(existing -> existing.position() == position);
        return new BuriedSoilChunkData(schema, updated);
    }

    /** This data with the origin recorded at its position, replacing any earlier origin there. */
    public BuriedSoilChunkData with(Origin origin) {
        List<Origin> updated = new ArrayList<>(origins);
        updated.removeIf(existing -> existing.position() == origin.position());
        updated.add(origin);
        updated.sort(Comparator.comparingLong(Origin::position));
        return new BuriedSoilChunkData(schema, updated);
    }
}
