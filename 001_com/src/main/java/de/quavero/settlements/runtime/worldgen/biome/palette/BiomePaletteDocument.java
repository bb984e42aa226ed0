/*
 * Reads and writes a biome palette as JSON through Mojang codecs. The palette holds material
 * palettes, surface biome variants, and one palette per macro zone with its atmosphere settings.
 * Each nested record checks and normalizes its own fields in its compact constructor. The
 * top-level constructor then sorts the three lists into a fixed order and passes them to
 * BiomePaletteValidator.validateComponents, so a constructed document always holds sorted,
 * unmodifiable lists. Decoding builds the private Decoded mirror and converts it through the
 * public constructor; encoding runs BiomePaletteValidator.validate and then maps back to Decoded.
 */
package de.quavero.settlements.runtime.worldgen.biome.palette;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Biome palette document.
 *
 * <p>The document combines surface biome variants and the zone atmosphere profiles. The
 * components are sorted into a canonical order and cross-checked by
 * {@link BiomePaletteValidator}.</p>
 */
public record BiomePaletteDocument(
        int schemaVersion,
        List<SurfaceMaterialPalette> surfacePalettes,
        List<SurfaceVariant> surfaceVariants,
        List<ZonePalette> zones) {
    public static final int CURRENT_SCHEMA_VERSION = 1;

    /**
     * Mirror of the document with no constructor logic, so the codec can collect the raw fields
     * first and leave sorting and validation to the public constructor.
     */
    private record Decoded(
            int schemaVersion,
            List<SurfaceMaterialPalette> surfacePalettes,
            List<SurfaceVariant> surfaceVariants,
            List<ZonePalette> zones) {
        /**
         * All four JSON fields are required; a missing field fails the parse before any document
         * is built.
         */
        private static final Codec<Decoded> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("schema_version")
                        .forGetter(Decoded::schemaVersion),
                BiomePaletteDocument.SurfaceMaterialPalette.CODEC.listOf()
                        .fieldOf("surface_palettes")
                        .forGetter(Decoded::surfacePalettes),
                BiomePaletteDocument.SurfaceVariant.CODEC.listOf()
                        .fieldOf("surface_variants")
                        .forGetter(Decoded::surfaceVariants),
                BiomePaletteDocument.ZonePalette.CODEC.listOf()
                        .fieldOf("zones")
                        .forGetter(Decoded::zones)).apply(instance, Decoded::new));

        /**
         * Calling the public constructor here is what triggers sorting and validateComponents on
         * decode; any exception it throws reaches the catch in the decode lambda of CODEC.
         */
        private BiomePaletteDocument toDocument() {
            return new BiomePaletteDocument(
                    schemaVersion,
                    surfacePalettes,
                    surfaceVariants,
                    zones);
        }

        /**
         * Copies the document's already-sorted lists without checking them again; the encode
         * lambda validates the document before calling this.
         */
        private static Decoded from(BiomePaletteDocument document) {
            return new Decoded(
                    document.schemaVersion(),
                    document.surfacePalettes(),
                    document.surfaceVariants(),
                    document.zones());
        }
    }

    /**
     * Codec that builds the document on decode and runs the validator on encode; validation
     * failures are reported as codec errors.
     */
    public static final Codec<BiomePaletteDocument> CODEC = Decoded.CODEC.flatXmap(
            decoded -> {
                // Constructor failures surface as IllegalArgumentException from the validator or
                // NullPointerException from the null checks, and both become a DataResult error. A
                // message-less exception falls back to the fixed text; other exception types are
                // not caught here.
                try {
                    return DataResult.success(decoded.toDocument());
                } catch (IllegalArgumentException | NullPointerException failure) {
                    return DataResult.error(() -> Objects.requireNonNullElse(
                            failure.getMessage(),
                            "invalid biome palette"));
                }
            },
            document -> {
                try {
                    // Encoding validates the whole document first, so an invalid document yields
                    // an error result instead of JSON.
                    BiomePaletteValidator.validate(document);
                    return DataResult.success(Decoded.from(document));
                } catch (IllegalArgumentException | NullPointerException failure) {
                    return DataResult.error(() -> Objects.requireNonNullElse(
                            failure.getMessage(),
                            "invalid biome palette"));
                }
            });

    /**
     * Sorting happens before validation so the validator sees the canonical order. Reassigning the
     * parameters makes the record store the sorted copies rather than the caller's lists. A null
     * list fails with IllegalArgumentException, and a null element fails with
     * NullPointerException.
     */
    public BiomePaletteDocument {
        List<SurfaceMaterialPalette> sortedPalettes = canonicalSurfacePalettes(
                surfacePalettes);
        List<SurfaceVariant> sortedVariants = canonicalSurfaceVariants(surfaceVariants);
        List<ZonePalette> sortedZones = canonicalZones(zones);
        BiomePaletteValidator.validateComponents(
                schemaVersion,
                sortedPalettes,
                sortedVariants,
                sortedZones);
        surfacePalettes = sortedPalettes;
        surfaceVariants = sortedVariants;
        zones = sortedZones;
    }

    /**
     * Decodes a JSON document; any parse or codec failure is rethrown as an
     * {@link IllegalArgumentException}.
     */
    public static BiomePaletteDocument decode(String json) {
        // Rejects null up front with its own message, before the JSON parser is reached.
        if (json == null) {
            throw new IllegalArgumentException("biome palette JSON is required");
        }
        try {
            // Malformed JSON throws from the parser, and getOrThrow throws when the codec result
            // is an error. The catch wraps either one with the prefix and keeps the original as
            // the cause.
            return CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
        } catch (RuntimeException failure) {
            throw new IllegalArgumentException(
                    "invalid biome palette JSON: " + Objects.requireNonNullElse(
                            failure.getMessage(),
                            "codec failure"),
                    failure);
        }
    }

    /** Validates the document and returns its canonical JSON bytes. */
    public byte[] canonicalBytes() {
        // Validation runs here and again inside the encode lambda of CODEC. The list order in the
        // output follows the sorting done by the constructors, so equal documents give the same
        // bytes.
        BiomePaletteValidator.validate(this);
        return DtcJson.toJsonBytes(CODEC.encodeStart(JsonOps.INSTANCE, this).getOrThrow());
    }

    /** Returns the canonical JSON document as UTF-8 text. */
    public String canonicalJson() {
        return new String(canonicalBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Linear scan matching by enum identity; if several palettes share a zone, the first in sorted
     * order wins. A zone with no palette throws IllegalArgumentException naming the zone.
     */
    public ZonePalette zone(MacroZone zone) {
        return zones.stream()
                .filter(palette -> palette.zone() == zone)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "missing biome palette for " + zone.serializedName()));
    }

    /**
     * A named, weighted set of block materials; includes lists other palette ids and defaults to
     * empty when absent from JSON.
     */
    public record SurfaceMaterialPalette(
            String id,
            List<String> includes,
            List<WeightedMaterial> materials) {
        public static final Codec<SurfaceMaterialPalette> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(SurfaceMaterialPalette::id),
                Codec.STRING.listOf()
                        .optionalFieldOf("includes", List.of())
                        .forGetter(SurfaceMaterialPalette::includes),
                WeightedMaterial.CODEC.listOf()
                        .fieldOf("materials")
                        .forGetter(SurfaceMaterialPalette::materials)).apply(
                                instance,
                                SurfaceMaterialPalette::new));

        /**
         * Included ids are checked and sorted alphabetically. Materials are sorted by block id
         * with duplicates kept, so entries "a:z" then "a:b" are stored as "a:b", "a:z".
         */
        public SurfaceMaterialPalette {
            id = BiomePaletteValidator.requireCanonicalResourceId(id, "surface palette id");
            includes = canonicalIds(includes, "included surface palette");
            materials = requireElements(materials, "surface materials").stream()
                    .sorted(Comparator.comparing(WeightedMaterial::blockId))
                    .toList();
        }
    }

    /**
     * Weight is not range-checked here; only the block id is validated.
     */
    public record WeightedMaterial(String blockId, int weight) {
        public static final Codec<WeightedMaterial> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("block")
                        .forGetter(WeightedMaterial::blockId),
                Codec.INT.fieldOf("weight")
                        .forGetter(WeightedMaterial::weight)).apply(
                                instance,
                                WeightedMaterial::new));

        public WeightedMaterial {
            blockId = BiomePaletteValidator.requireCanonicalResourceId(
                    blockId,
                    "surface material block id");
        }
    }

    public record SurfaceVariant(
            String biomeId,
            MacroZone zone,
            String surfacePalette,
            int selectionWeight,
            boolean openLowland) {
        /**
         * open_lowland may be omitted and then decodes as false.
         */
        public static final Codec<SurfaceVariant> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("biome")
                        .forGetter(SurfaceVariant::biomeId),
                MacroZone.CODEC.fieldOf("zone")
                        .forGetter(SurfaceVariant::zone),
                Codec.STRING.fieldOf("surface_palette")
                        .forGetter(SurfaceVariant::surfacePalette),
                Codec.INT.fieldOf("selection_weight")
                        .forGetter(SurfaceVariant::selectionWeight),
                Codec.BOOL.optionalFieldOf("open_lowland", false)
                        .forGetter(SurfaceVariant::openLowland)).apply(
                                instance,
                                SurfaceVariant::new));

        /**
         * The surface palette reference is only checked for id format here; whether it names an
         * existing palette is not checked in this constructor.
         */
        public SurfaceVariant {
            biomeId = BiomePaletteValidator.requireCanonicalResourceId(
                    biomeId,
                    "surface biome id");
            zone = Objects.requireNonNull(zone, "surface variant zone");
            surfacePalette = BiomePaletteValidator.requireCanonicalResourceId(
                    surfacePalette,
                    "surface palette reference");
        }
    }

    /**
     * Refers to surface variants and the city-preferred variant by id strings rather than object
     * links.
     */
    public record ZonePalette(
            MacroZone zone,
            String biomeTag,
            List<String> surfaceVariants,
            String cityPreferredVariant,
            Atmosphere atmosphere) {
        public static final Codec<ZonePalette> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                MacroZone.CODEC.fieldOf("zone").forGetter(ZonePalette::zone),
                Codec.STRING.fieldOf("biome_tag").forGetter(ZonePalette::biomeTag),
                Codec.STRING.listOf()
                        .fieldOf("surface_variants")
                        .forGetter(ZonePalette::surfaceVariants),
                Codec.STRING.fieldOf("city_preferred_variant")
                        .forGetter(ZonePalette::cityPreferredVariant),
                Atmosphere.CODEC.fieldOf("atmosphere")
                        .forGetter(ZonePalette::atmosphere)).apply(
                                instance,
                                ZonePalette::new));

        public ZonePalette {
            zone = Objects.requireNonNull(zone, "zone palette zone");
            biomeTag = BiomePaletteValidator.requireCanonicalResourceId(
                    biomeTag,
                    "zone biome tag");
            // Variant references are sorted alphabetically, so their JSON order is not kept.
            surfaceVariants = canonicalIds(
                    surfaceVariants,
                    "surface variant reference");
            cityPreferredVariant = BiomePaletteValidator.requireCanonicalResourceId(
                    cityPreferredVariant,
                    "city-preferred variant reference");
            atmosphere = Objects.requireNonNull(atmosphere, "zone atmosphere");
        }
    }

    /**
     * Haze and particle densities are plain doubles that this constructor does not range-check.
     */
    public record Atmosphere(
            ZoneColor zoneColor,
            String fogRgb,
            double hazeDensity,
            ParticleProfile particleProfile,
            double particleDensity) {
        public static final Codec<Atmosphere> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                ZoneColor.CODEC.fieldOf("zone_color")
                        .forGetter(Atmosphere::zoneColor),
                Codec.STRING.fieldOf("fog_rgb")
                        .forGetter(Atmosphere::fogRgb),
                Codec.DOUBLE.fieldOf("haze_density")
                        .forGetter(Atmosphere::hazeDensity),
                ParticleProfile.CODEC.fieldOf("particle_profile")
                        .forGetter(Atmosphere::particleProfile),
                Codec.DOUBLE.fieldOf("particle_density")
                        .forGetter(Atmosphere::particleDensity)).apply(
                                instance,
                                Atmosphere::new));

        public Atmosphere {
            zoneColor = Objects.requireNonNull(zoneColor, "zone color");
            // The fog colour string must pass BiomePaletteValidator.requireRgb, which returns the
            // stored value.
            fogRgb = BiomePaletteValidator.requireRgb(fogRgb, "fog RGB");
            particleProfile = Objects.requireNonNull(particleProfile, "particle profile");
        }
    }

    /**
     * The tier is not bounded here; only the source id is validated.
     */
    public record ZoneColor(String source, int tier) {
        public static final Codec<ZoneColor> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("source")
                        .forGetter(ZoneColor::source),
                Codec.INT.fieldOf("tier")
                        .forGetter(ZoneColor::tier)).apply(instance, ZoneColor::new));

        public ZoneColor {
            source = BiomePaletteValidator.requireCanonicalResourceId(source, "zone color source");
        }
    }

    public enum ParticleProfile {
        NONE("none"),
        ASH("ash"),
        DUST("dust"),
        SNOW("snow"),
        FALLOUT("fallout");

        /**
         * Decoding may fail on an unknown name, while encoding always succeeds by writing the
         * lowercase serialized name.
         */
        public static final Codec<ParticleProfile> CODEC = Codec.STRING.comapFlatMap(
                ParticleProfile::decode,
                ParticleProfile::serializedName);

        private final String serializedName;

        ParticleProfile(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }

        private static DataResult<ParticleProfile> decode(String value) {
            // Trims and lowercases the input with Locale.ROOT so the match does not depend on the
            // default locale; " Ash " becomes "ash" and selects ASH. A null value becomes an empty
            // string, which matches no profile, and the error message shows the original value.
            String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
            return Arrays.stream(values())
                    .filter(profile -> profile.serializedName.equals(normalized))
                    .findFirst()
                    .map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "unknown particle profile " + value));
        }
    }

    /**
     * Orders palettes by id string alone; duplicate ids keep their input order.
     */
    private static List<SurfaceMaterialPalette> canonicalSurfacePalettes(
            List<SurfaceMaterialPalette> surfacePalettes) {
        return requireElements(surfacePalettes, "surface palettes").stream()
                .sorted(Comparator.comparing(SurfaceMaterialPalette::id))
                .toList();
    }

    private static List<SurfaceVariant> canonicalSurfaceVariants(
            List<SurfaceVariant> surfaceVariants) {
        // Orders variants by zone progression index, then by biome id. Variants in a zone with
        // index 0 come before those in a zone with index 1, and within one zone "a:x" comes before
        // "a:y".
        return requireElements(surfaceVariants, "surface variants").stream()
                .sorted(Comparator.<SurfaceVariant>comparingInt(
                        variant -> variant.zone().progressionIndex())
                        .thenComparing(SurfaceVariant::biomeId))
                .toList();
    }

    private static List<ZonePalette> canonicalZones(List<ZonePalette> zones) {
        // Zones are ordered only by progression index. Stream sorting is stable for ordered lists,
        // so entries that share a zone keep their input order.
        return requireElements(zones, "zone palettes").stream()
                .sorted(Comparator.comparingInt(palette -> palette.zone().progressionIndex()))
                .toList();
    }

    /**
     * Appending "s" builds the plural used in the missing-list message, for example "surface
     * variant references are required". Each entry is validated as a resource id before the
     * natural string sort.
     */
    private static List<String> canonicalIds(List<String> ids, String label) {
        return requireElements(ids, label + "s").stream()
                .map(id -> BiomePaletteValidator.requireCanonicalResourceId(id, label))
                .sorted()
                .toList();
    }

    /**
     * Shared null guard for every list in the document. It returns an unmodifiable copy, so later
     * changes to the caller's list cannot alter a record.
     */
    private static <T> List<T> requireElements(List<T> values, String label) {
        if (values == null) {
            throw new IllegalArgumentException(label + " are required");
        }
        // Checking each element first gives a labelled message instead of the unlabelled failure
        // that List.copyOf would raise on a null element.
        values.forEach(value -> Objects.requireNonNull(value, label + " cannot contain null"));
        return List.copyOf(values);
    }
}
