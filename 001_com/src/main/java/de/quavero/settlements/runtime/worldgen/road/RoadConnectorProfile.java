/*
 * Defines a JSON-decodable description of where roads may attach to a planned city, a district
 * socket or a structure, and validates it. The codec range-checks each field and converts enums.
 * The compact constructor then re-checks the same bounds and turns lists into sorted, deduplicated
 * immutable copies. It also enforces rules that span fields: a structure profile must carry a
 * canonical registry id, a footprint and enough ports inside that footprint, while the other kinds
 * must carry none of these. The nested Port and RelativeFootprint records validate themselves
 * before the profile checks how they relate to each other and to the profile.
 */
package de.quavero.settlements.runtime.worldgen.road;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.planner.CardinalDirection;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Strict profile focused on planned cities, districts, and authored structure ports. */
public record RoadConnectorProfile(
        int schemaVersion, String profileId, SourceKind sourceKind,
        Optional<String> targetRegistryId, Optional<String> optionalMod, int priority,
        int selectionWeight, int maximumConnections, int clearanceBlocks,
        List<RoadClass> allowedRoadClasses, Optional<RelativeFootprint> relativeFootprint,
        List<Port> ports) {
    /**
     * Both the codec range and the constructor accept only this one value, so a file with any
     * other schema_version fails to load.
     */
    public static final int CURRENT_SCHEMA_VERSION = 1;
    private static final Codec<SourceKind> SOURCE_KIND_CODEC = enumCodec(SourceKind.class);
    private static final Codec<RoadClass> ROAD_CLASS_CODEC = enumCodec(RoadClass.class);

    /**
     * The field ranges here match the constructor limits, so out-of-range numbers are reported as
     * codec errors. Rules that span fields, such as empty road class lists, duplicate port ids or
     * structure requirements, are enforced only by the constructor, which throws
     * IllegalArgumentException.
     */
    public static final Codec<RoadConnectorProfile> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(CURRENT_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION)
                    .fieldOf("schema_version").forGetter(RoadConnectorProfile::schemaVersion),
            Codec.STRING.fieldOf("profile_id").forGetter(RoadConnectorProfile::profileId),
            SOURCE_KIND_CODEC.fieldOf("source_kind").forGetter(RoadConnectorProfile::sourceKind),
            Codec.STRING.optionalFieldOf("target_registry_id")
                    .forGetter(RoadConnectorProfile::targetRegistryId),
            Codec.STRING.optionalFieldOf("optional_mod")
                    .forGetter(RoadConnectorProfile::optionalMod),
            Codec.intRange(0, 10_000).fieldOf("priority")
                    .forGetter(RoadConnectorProfile::priority),
            Codec.intRange(1, 10_000).fieldOf("selection_weight")
                    .forGetter(RoadConnectorProfile::selectionWeight),
            Codec.intRange(1, 8).fieldOf("maximum_connections")
                    .forGetter(RoadConnectorProfile::maximumConnections),
            Codec.intRange(0, 512).fieldOf("clearance_blocks")
                    .forGetter(RoadConnectorProfile::clearanceBlocks),
            ROAD_CLASS_CODEC.listOf().fieldOf("allowed_road_classes")
                    .forGetter(RoadConnectorProfile::allowedRoadClasses),
            RelativeFootprint.CODEC.optionalFieldOf("relative_footprint")
                    .forGetter(RoadConnectorProfile::relativeFootprint),
            Port.CODEC.listOf().fieldOf("ports")
                    .forGetter(RoadConnectorProfile::ports)
    ).apply(instance, RoadConnectorProfile::new));

    /**
     * The order of steps matters: road classes are normalised before ports are checked against
     * them, and ports are normalised before the structure rules count and place them.
     */
    public RoadConnectorProfile {
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException(
                    "unsupported road connector schema " + schemaVersion);
        }
        // Ids go through canonicalId, which rejects null and any id whose parsed form differs from
        // the input.
        profileId = canonicalId(profileId, "profile id");
        sourceKind = Objects.requireNonNull(sourceKind, "road connector source kind");
        // A null Optional is treated as empty, so direct Java callers may pass null instead of
        // Optional.empty().
        targetRegistryId = targetRegistryId == null ? Optional.empty()
                : targetRegistryId.map(id -> canonicalId(id, "target registry id"));
        // Unlike registry ids, the mod namespace is trimmed and lowercased rather than rejected,
        // so " FooMod " is stored as "foomod".
        optionalMod = optionalMod == null ? Optional.empty()
                : optionalMod.map(modId -> namespace(modId, "optional mod"));
        // Repeats the codec ranges so that profiles built directly in Java obey the same limits.
        if (priority < 0 || priority > 10_000
                || selectionWeight < 1 || selectionWeight > 10_000
                || maximumConnections < 1 || maximumConnections > 8
                || clearanceBlocks < 0 || clearanceBlocks > 512) {
            throw new IllegalArgumentException(
                    "road connector limits are outside the bounded contract");
        }
        // Example: [TRAIL, PRIMARY, TRAIL] becomes [PRIMARY, TRAIL], ordered by enum declaration
        // order; a null list or a null element throws NullPointerException.
        allowedRoadClasses = List.copyOf(Objects.requireNonNull(
                allowedRoadClasses, "allowed road classes").stream()
                .map(value -> Objects.requireNonNull(value, "allowed road class"))
                .distinct().sorted().toList());
        if (allowedRoadClasses.isEmpty()) {
            throw new IllegalArgumentException(
                    "road connector needs at least one road class");
        }
        relativeFootprint = relativeFootprint == null ? Optional.empty()
                : relativeFootprint;
        // Ports are sorted by id so that the stored order does not depend on the order in the
        // file; duplicates are kept here and rejected by the next check.
        ports = List.copyOf(Objects.requireNonNull(
                ports, "road connector ports").stream()
                .map(port -> Objects.requireNonNull(port, "road connector port"))
                .sorted(Comparator.comparing(Port::id))
                .toList());
        // Duplicates are found by counting distinct ids: ports "a", "a", "b" give 2 distinct ids
        // against 3 ports and are rejected.
        if (ports.stream().map(Port::id).distinct().count() != ports.size()) {
            throw new IllegalArgumentException("duplicate road connector port id");
        }
        for (Port port : ports) {
            // Each port's classes must be a subset of the profile's classes; a profile allowing
            // only LOCAL rejects a port that lists PRIMARY.
            if (!allowedRoadClasses.containsAll(port.allowedRoadClasses())) {
                throw new IllegalArgumentException(
                        "port allows a road class forbidden by its profile");
            }
        }

        // Only structures have fixed geometry, so only they may carry a target, a footprint and
        // ports; the other kinds must leave all of them empty.
        if (sourceKind == SourceKind.STRUCTURE) {
            String target = targetRegistryId.orElseThrow(() -> new IllegalArgumentException(
                    "structure connector needs an exact registry id"));
            RelativeFootprint footprint = relativeFootprint.orElseThrow(() ->
                    new IllegalArgumentException(
                            "structure connector needs an authored footprint"));
            // The maximum connection count may not exceed the number of authored ports: with 3
            // ports, values 1 to 3 pass and 4 fails.
            if (ports.isEmpty() || maximumConnections > ports.size()) {
                throw new IllegalArgumentException(
                        "structure connector needs enough authored ports");
            }
            for (Port port : ports) {
                // Only x and z are tested against the inclusive footprint bounds; relativeY is not
                // checked.
                if (!footprint.contains(port.relativeX(), port.relativeZ())) {
                    throw new IllegalArgumentException(
                            "structure connector port leaves its footprint");
                }
            }
            // When a mod is named, it must own the target's namespace: target "foo:tower" passes
            // only with optional_mod "foo".
            optionalMod.ifPresent(modId -> {
                if (!ResourceLocation.parse(target)
                        .getNamespace().equals(modId)) {
                    throw new IllegalArgumentException(
                            "optional mod does not own target registry id " + target);
                }
            });
        } else if (targetRegistryId.isPresent() || optionalMod.isPresent()
                || relativeFootprint.isPresent() || !ports.isEmpty()) {
            throw new IllegalArgumentException(
                    "planned city/district profiles receive exact geometry at planning time");
        }
    }

    /**
     * Looks the class up in the normalised list, which is usually one to three entries long.
     */
    public boolean accepts(RoadClass roadClass) {
        return allowedRoadClasses.contains(roadClass);
    }

    /**
     * Requiring the parse round trip to reproduce the input rejects bare paths: "tower" parses to
     * "minecraft:tower", which differs, so the namespace must be written out. Malformed ids make
     * parse throw.
     */
    private static String canonicalId(String raw, String label) {
        if (raw == null) throw new IllegalArgumentException(label + " is required");
        if (!ResourceLocation.parse(raw).toString().equals(raw)) {
            throw new IllegalArgumentException(label + " must be canonical: " + raw);
        }
        return raw;
    }

    /**
     * A null input fails the pattern check and throws IllegalArgumentException; the pattern allows
     * lowercase letters, digits, underscore, dot and hyphen, with no colon.
     */
    private static String namespace(String raw, String label) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (!value.matches("[a-z0-9_.-]+")) {
            throw new IllegalArgumentException(label + " is not a canonical namespace");
        }
        return value;
    }

    /**
     * Decoding trims and uppercases the input, so " primary " gives PRIMARY; an unknown name
     * becomes a DataResult error rather than an exception. Encoding writes the lowercase name.
     */
    private static <E extends Enum<E>> Codec<E> enumCodec(Class<E> type) {
        return Codec.STRING.comapFlatMap(
                raw -> {
                    try {
                        return DataResult.success(Enum.valueOf(type,
                                raw.trim().toUpperCase(Locale.ROOT)));
                    } catch (RuntimeException exception) {
                        return DataResult.error(() ->
                                "unknown " + type.getSimpleName() + " " + raw);
                    }
                },
                value -> value.name().toLowerCase(Locale.ROOT));
    }

    public enum SourceKind { PLANNED_CITY, DISTRICT_SOCKET, STRUCTURE }
    /**
     * The declaration order PRIMARY, LOCAL, TRAIL is the order used when road class lists are
     * sorted.
     */
    public enum RoadClass { PRIMARY, LOCAL, TRAIL }

    /**
     * An inclusive x/z rectangle, relative to the structure, in which every port of a structure
     * profile must lie.
     */
    public record RelativeFootprint(int minX, int minZ, int maxX, int maxZ) {
        public static final Codec<RelativeFootprint> CODEC =
                RecordCodecBuilder.create(instance -> instance.group(
                        Codec.intRange(-2_048, 2_048).fieldOf("min_x")
                                .forGetter(RelativeFootprint::minX),
                        Codec.intRange(-2_048, 2_048).fieldOf("min_z")
                                .forGetter(RelativeFootprint::minZ),
                        Codec.intRange(-2_048, 2_048).fieldOf("max_x")
                                .forGetter(RelativeFootprint::maxX),
                        Codec.intRange(-2_048, 2_048).fieldOf("max_z")
                                .forGetter(RelativeFootprint::maxZ)
                ).apply(instance, RelativeFootprint::new));

        /**
         * The span is computed in long, and each axis may cover at most 2048 blocks. For example,
         * -1024..1023 is exactly 2048 wide and passes, while -2048..2048 is 4097 wide and fails
         * even though the codec accepts both ends.
         */
        public RelativeFootprint {
            if (minX > maxX || minZ > maxZ
                    || (long) maxX - minX + 1L > 2_048L
                    || (long) maxZ - minZ + 1L > 2_048L) {
                throw new IllegalArgumentException("invalid relative structure footprint");
            }
        }

        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }
    }

    /**
     * An authored attachment point relative to the structure, with the direction in which the road
     * leaves, its width and the classes it accepts.
     */
    public record Port(String id, int relativeX, int relativeY, int relativeZ,
                       CardinalDirection outward, int widthBlocks,
                       List<RoadClass> allowedRoadClasses) {
        private static final Codec<CardinalDirection> DIRECTION_CODEC =
                enumCodec(CardinalDirection.class);
        private static final Codec<RoadClass> PORT_ROAD_CLASS_CODEC =
                enumCodec(RoadClass.class);

        public static final Codec<Port> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(Port::id),
                Codec.intRange(-2_048, 2_048).fieldOf("relative_x")
                        .forGetter(Port::relativeX),
                Codec.intRange(-2_048, 2_048).fieldOf("relative_y")
                        .forGetter(Port::relativeY),
                Codec.intRange(-2_048, 2_048).fieldOf("relative_z")
                        .forGetter(Port::relativeZ),
                DIRECTION_CODEC.fieldOf("outward").forGetter(Port::outward),
                Codec.intRange(1, 16).fieldOf("width_blocks")
                        .forGetter(Port::widthBlocks),
                PORT_ROAD_CLASS_CODEC.listOf().fieldOf("allowed_road_classes")
                        .forGetter(Port::allowedRoadClasses)
        ).apply(instance, Port::new));

        public Port {
            // Port ids are limited to lowercase letters, digits, dot, underscore and hyphen; they
            // are compared as plain strings for sorting and duplicate checks.
            if (id == null || !id.matches("[a-z0-9._-]+")) {
                throw new IllegalArgumentException("invalid road connector port id");
            }
            outward = Objects.requireNonNull(outward, "road connector port direction");
            if (widthBlocks < 1 || widthBlocks > 16) {
                throw new IllegalArgumentException(
                        "road connector port width is outside 1..16");
            }
            // Normalised in the same way as the profile's list, so the profile's containsAll
            // subset check compares sorted, distinct values.
            allowedRoadClasses = List.copyOf(Objects.requireNonNull(
                    allowedRoadClasses, "port road classes").stream()
                    .map(value -> Objects.requireNonNull(value, "port road class"))
                    .distinct().sorted().toList());
            if (allowedRoadClasses.isEmpty()) {
                throw new IllegalArgumentException(
                        "road connector port needs a road class");
            }
        }
    }
}
