/*
 * Describes a local place's gateway as a point relative to the place's centre plus the side it
 * faces. Outward gives each side a unit step on x or z and a lowercase name, which is used both by
 * the codec and by the canonical text.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Objects;

/** A local place's gateway: its point relative to the place's centre and the side it faces. */
public record LocalPlaceGateway(RegionalSettlementPlan.Point relativePoint, Outward outward) {
    public static final Codec<LocalPlaceGateway> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            RegionalSettlementPlan.Point.CODEC.fieldOf("relative_point").forGetter(LocalPlaceGateway::relativePoint),
            Outward.CODEC.fieldOf("outward").forGetter(LocalPlaceGateway::outward)
    ).apply(instance, LocalPlaceGateway::new));

    /**
     * Both components are required, and this also holds for values the codec decodes.
     */
    public LocalPlaceGateway {
        Objects.requireNonNull(relativePoint, "local gateway point");
        Objects.requireNonNull(outward, "local gateway outward side");
    }

    /**
     * A point (4,-6) facing EAST is written as "4,-6,east".
     */
    public void appendCanonical(StringBuilder canonical) {
        canonical.append(relativePoint.x()).append(',').append(relativePoint.z()).append(',')
                .append(outward.serializedName());
    }

    /**
     * The steps point out of the place: north is -z, south +z, east +x, west -x.
     */
    public enum Outward {
        NORTH(0, -1), EAST(1, 0), SOUTH(0, 1), WEST(-1, 0);

        /**
         * Decoding matches only the exact lowercase name, so "North" gives an error result rather
         * than a value; encoding writes serializedName.
         */
        public static final Codec<Outward> CODEC = Codec.STRING.comapFlatMap(name -> {
            for (Outward outward : values()) {
                if (outward.serializedName().equals(name)) {
                    return DataResult.success(outward);
                }
            }
            return DataResult.error(() -> "unknown local gateway side " + name);
        }, Outward::serializedName);

        private final int stepX;
        private final int stepZ;

        Outward(int stepX, int stepZ) {
            this.stepX = stepX;
            this.stepZ = stepZ;
        }

        public int stepX() {
            return stepX;
        }

        public int stepZ() {
            return stepZ;
        }

        public String serializedName() {
            // Locale.ROOT keeps the name independent of the default locale, so the codec and the
            // canonical text stay stable everywhere.
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
