/*
 * Describes, validates and serializes how the road network reaches a foreign structure. The main
 * codec reads ten top-level fields plus a nested route object and unpacks that object into the
 * flat record fields; on encode it packs them back. The constructor then rejects a blank selector,
 * a null category or type, and an inverted distance range. All three enums share one string codec
 * that ignores case on read and writes lower case. Direction and EntranceOffset rotate together,
 * so an entrance keeps its place when the structure is turned.
 */
package de.quavero.settlements.runtime.worldgen.v3.poi;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * How the road network connects to a foreign structure: the structure (by id or tag), its category and connection
 * type, an optional entrance relative to the structure origin, and the route limits (distance, width, surface,
 * grade, bridge, safety distance, zones).
 */
public record ExternalPoiConnectionProfile(
        String selector,
        boolean structureTag,
        Category category,
        ConnectionType connectionType,
        Optional<EntranceOffset> entrance,
        int priority,
        boolean underground,
        boolean aquatic,
        boolean secret,
        int minimumDistanceBlocks,
        int maximumDistanceBlocks,
        int roadWidthBlocks,
        String surfaceMaterial,
        int maximumGradePermille,
        boolean bridgeAllowed,
        int safetyDistanceBlocks,
        List<MacroZone> allowedZones) {

    public enum Category {
        WILDERNESS_POI, SETTLEMENT, LANDMARK, NO_CONNECTION;

        public static final Codec<Category> CODEC = enumCodec(Category.class);
    }

    public enum ConnectionType {
        ROAD, FOOTPATH, FOOTPATH_TO_PERIMETER, NONE;

        public static final Codec<ConnectionType> CODEC = enumCodec(ConnectionType.class);
    }

    /**
     * These are the cardinal sides with their one-block step on X and Z, where north is negative
     * Z; the declaration order runs clockwise, and rotate relies on it.
     */
    public enum Direction {
        NORTH(0, -1), EAST(1, 0), SOUTH(0, 1), WEST(-1, 0);

        public static final Codec<Direction> CODEC = enumCodec(Direction.class);
        private final int stepX;
        private final int stepZ;

        Direction(int stepX, int stepZ) {
            this.stepX = stepX;
            this.stepZ = stepZ;
        }

        public int stepX() {
            return stepX;
        }

        public int stepZ() {
            return stepZ;
        }

        /**
         * Moves along the clockwise declaration order and wraps with floorMod, so WEST.rotate(1)
         * gives (3+1) mod 4 = 0, NORTH, and NORTH.rotate(-1) gives 3, WEST.
         */
        public Direction rotate(int quarterTurnsClockwise) {
            return values()[Math.floorMod(ordinal() + quarterTurnsClockwise, 4)];
        }
    }

    /** An entrance relative to the structure origin and the side a path leaves it by. */
    public record EntranceOffset(int x, int z, Direction outward) {
        public static final Codec<EntranceOffset> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("x").forGetter(EntranceOffset::x),
                Codec.INT.fieldOf("z").forGetter(EntranceOffset::z),
                Direction.CODEC.fieldOf("outward").forGetter(EntranceOffset::outward)
        ).apply(instance, EntranceOffset::new));

        /** Clockwise quarter turns about the origin, as the structure itself is rotated. */
        public EntranceOffset rotate(int quarterTurnsClockwise) {
            int x = this.x;
            int z = this.z;
            // Each quarter turn maps (x, z) to (-z, x), the same turn that takes EAST's step (1,
            // 0) to SOUTH's (0, 1); for example, (3, 1) becomes (-1, 3). A count of -1 runs three
            // turns, since floorMod(-1, 4) is 3.
            for (int turn = 0; turn < Math.floorMod(quarterTurnsClockwise, 4); turn++) {
                int previousX = x;
                x = -z;
                z = previousX;
            }
            return new EntranceOffset(x, z, outward.rotate(quarterTurnsClockwise));
        }
    }

    /**
     * Holds the route limits only while coding, so the data carries them as one nested route
     * object and the top-level group stays at ten fields.
     */
    private record Route(int minimumDistanceBlocks, int maximumDistanceBlocks, int roadWidthBlocks,
                         String surfaceMaterial, int maximumGradePermille, boolean bridgeAllowed,
                         int safetyDistanceBlocks, List<MacroZone> allowedZones) {
        /**
         * The limits apply on decode: a width of 0 or 17, a grade over 1000 permille or a safety
         * distance over 256 makes the result an error instead of a profile.
         */
        private static final Codec<Route> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(0, 30_000_000).fieldOf("minimum_distance_blocks").forGetter(Route::minimumDistanceBlocks),
                Codec.intRange(0, 30_000_000).fieldOf("maximum_distance_blocks").forGetter(Route::maximumDistanceBlocks),
                Codec.intRange(1, 16).fieldOf("road_width_blocks").forGetter(Route::roadWidthBlocks),
                Codec.STRING.fieldOf("surface_material").forGetter(Route::surfaceMaterial),
                Codec.intRange(0, 1000).fieldOf("maximum_grade_permille").forGetter(Route::maximumGradePermille),
                Codec.BOOL.fieldOf("bridge_allowed").forGetter(Route::bridgeAllowed),
                Codec.intRange(0, 256).fieldOf("safety_distance_blocks").forGetter(Route::safetyDistanceBlocks),
                MacroZone.CODEC.listOf().fieldOf("allowed_zones").forGetter(Route::allowedZones)
        ).apply(instance, Route::new));
    }

    /**
     * A missing entrance decodes as empty. For encoding, the route getter rebuilds a Route from
     * the flat fields; for decoding, the apply step copies each route value into the matching
     * constructor argument, so both sides must keep the same order.
     */
    public static final Codec<ExternalPoiConnectionProfile> CODEC = RecordCodecBuilder.<ExternalPoiConnectionProfile>create(
            instance -> instance.group(
                    Codec.STRING.fieldOf("selector").forGetter(ExternalPoiConnectionProfile::selector),
                    Codec.BOOL.fieldOf("structure_tag").forGetter(ExternalPoiConnectionProfile::structureTag),
                    Category.CODEC.fieldOf("category").forGetter(ExternalPoiConnectionProfile::category),
                    ConnectionType.CODEC.fieldOf("connection_type").forGetter(ExternalPoiConnectionProfile::connectionType),
                    EntranceOffset.CODEC.optionalFieldOf("entrance").forGetter(ExternalPoiConnectionProfile::entrance),
                    Codec.INT.fieldOf("priority").forGetter(ExternalPoiConnectionProfile::priority),
                    Codec.BOOL.fieldOf("underground").forGetter(ExternalPoiConnectionProfile::underground),
                    Codec.BOOL.fieldOf("aquatic").forGetter(ExternalPoiConnectionProfile::aquatic),
                    Codec.BOOL.fieldOf("secret").forGetter(ExternalPoiConnectionProfile::secret),
                    Route.CODEC.fieldOf("route").forGetter(profile -> new Route(profile.minimumDistanceBlocks(),
                            profile.maximumDistanceBlocks(), profile.roadWidthBlocks(), profile.surfaceMaterial(),
                            profile.maximumGradePermille(), profile.bridgeAllowed(), profile.safetyDistanceBlocks(),
                            profile.allowedZones()))
            ).apply(instance, (selector, tag, category, type, entrance, priority, underground, aquatic, secret, route) ->
                    new ExternalPoiConnectionProfile(selector, tag, category, type, entrance, priority, underground,
                            aquatic, secret, route.minimumDistanceBlocks(), route.maximumDistanceBlocks(),
                            route.roadWidthBlocks(), route.surfaceMaterial(), route.maximumGradePermille(),
                            route.bridgeAllowed(), route.safetyDistanceBlocks(), route.allowedZones())));

    public ExternalPoiConnectionProfile {
        // A null or whitespace-only selector is rejected before any other check runs.
        if (selector == null || selector.isBlank()) throw new IllegalArgumentException("external POI selector is required");
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(connectionType, "connection type");
        // A null entrance becomes empty, so callers can use the Optional without a null check.
        entrance = entrance == null ? Optional.empty() : entrance;
        // Makes the zone list unmodifiable; List.copyOf throws on a null list or a null zone.
        allowedZones = List.copyOf(allowedZones);
        // Equal bounds pass, so 200 to 200 is accepted while 300 to 200 throws; the constructor
        // checks only this order, and the value ranges come from the route codec.
        if (minimumDistanceBlocks > maximumDistanceBlocks) {
            throw new IllegalArgumentException("external POI distance range is inverted for " + selector);
        }
    }

    private static <E extends Enum<E>> Codec<E> enumCodec(Class<E> type) {
        return Codec.STRING.comapFlatMap(name -> {
            try {
                // Trims and upper-cases with the root locale, so " Footpath_To_Perimeter " reads
                // as FOOTPATH_TO_PERIMETER whatever the default locale is, and encoding writes the
                // lower-case name back.
                return DataResult.success(Enum.valueOf(type, name.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException unknown) {
                // valueOf throws for a name with no constant, and this turns that into a decode
                // error naming the enum type and the raw input.
                return DataResult.error(() -> "unknown " + type.getSimpleName() + " " + name);
            }
        }, value -> value.name().toLowerCase(Locale.ROOT));
    }
}
