/*
 * Checks a biome palette document in one pass and throws at the first rule broken, mostly with
 * IllegalArgumentException, returning normally only when the whole set is consistent. Material
 * palettes are indexed first and their include graph is checked for unknown targets and cycles.
 * Surface variants are then indexed against those palettes, and zone palettes are indexed by macro
 * zone. Each zone is checked in progression order, which flattens the palettes its variants use
 * into memoized block-to-weight maps and records every variant and palette reached in shared sets.
 * Those sets finally show that no declared variant or palette is left unreferenced.
 */
package de.quavero.settlements.runtime.worldgen.biome.palette;

import de.quavero.settlements.common.util.AssetIds;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Rejects a surface vocabulary that is unsafe, ambiguous, orphaned, or incomplete.
 */
public final class BiomePaletteValidator {
    /**
     * Every single weight must lie in 1..100, and both a zone's variant selection weights and each
     * resolved palette's material weights must sum to exactly this value, so weights read as
     * percentages.
     */
    public static final int NORMALIZED_WEIGHT_TOTAL = 100;
    /**
     * Floor for the combined weight of minecraft:sand plus minecraft:sandstone in a resolved
     * DESERT palette; for example 50 and 25 pass with 75, while 50 and 20 fail with 70.
     */
    public static final int MINIMUM_DESERT_SAND_SANDSTONE_WEIGHT = 75;

    /**
     * Namespace that every surface variant biome id must use; an id in any other namespace is
     * rejected as a leak.
     */
    private static final String OWN_NAMESPACE = "b7_settlements";

    /**
     * Uppercase hex only, and matches() tests the whole string, so "#FF00AA" passes while
     * "#ff00aa" and "#FF00AA1" fail.
     */
    private static final Pattern RGB = Pattern.compile("#[0-9A-F]{6}");
    /**
     * Matched as substrings of compacted paths, so separators cannot split them; applied to
     * palette ids, include ids, material block ids and biome ids.
     */
    private static final Set<String> EXPLOSIVE_FRAGMENTS = Set.of(
            "tnt",
            "landmine",
            "bomb",
            "dynamite",
            "explosive",
            "grenade",
            "claymore");

    /**
     * Applied only to resolved DESERT materials, by substring on the compacted path, so a block
     * whose path is red_sand (compacted to redsand) is refused whatever its namespace.
     */
    private static final Set<String> FORBIDDEN_DESERT_FRAGMENTS = Set.of(
            "orange",
            "ochre",
            "redsand",
            "redsandstone",
            "terracotta");

    /**
     * Holds only static checks and is not meant to be instantiated.
     */
    private BiomePaletteValidator() {
    }

    /**
     * Ensures the schema is known and that palettes, variants and zones form a complete, consistent
     * set; each zone's city-preferred variant must be its open-lowland variant.
     */
    public static void validate(BiomePaletteDocument document) {
        // A null document fails fast with NullPointerException; null checks on its parts happen in
        // validateComponents.
        Objects.requireNonNull(document, "biome palette document");
        validateComponents(
                document.schemaVersion(),
                document.surfacePalettes(),
                document.surfaceVariants(),
                document.zones());
    }

    static void validateComponents(
            int schemaVersion,
            List<BiomePaletteDocument.SurfaceMaterialPalette> surfacePalettes,
            List<BiomePaletteDocument.SurfaceVariant> surfaceVariants,
            List<BiomePaletteDocument.ZonePalette> zonePalettes) {
        // Only schema version 1 is accepted; any other number fails before any list is looked at.
        if (schemaVersion != 1) {
            throw new IllegalArgumentException("unsupported biome-palette schema version " + schemaVersion);
        }
        Objects.requireNonNull(surfacePalettes, "surface palettes");
        Objects.requireNonNull(surfaceVariants, "surface variants");
        Objects.requireNonNull(zonePalettes, "zone palettes");
        // An empty zone list is not rejected here; the zone coverage check below reports it with
        // the missing zones.
        if (surfacePalettes.isEmpty()) {
            throw new IllegalArgumentException("surface palettes cannot be empty");
        }
        if (surfaceVariants.isEmpty()) {
            throw new IllegalArgumentException("surface variants cannot be empty");
        }
        Map<String, BiomePaletteDocument.SurfaceMaterialPalette> palettes = indexPalettes(surfacePalettes);
        // The include graph must be proven acyclic and fully known here, because resolvePalette
        // recurses through includes without its own cycle guard and would otherwise never end on a
        // loop.
        validatePaletteGraph(palettes);
        // Takes the palette index so each variant's palette reference is checked while the variant
        // is indexed.
        Map<String, BiomePaletteDocument.SurfaceVariant> variants = indexVariants(surfaceVariants, palettes);
        Map<MacroZone, BiomePaletteDocument.ZonePalette> zones = indexZones(zonePalettes);

        // indexZones already rejected repeats, so set equality here means each zone in the
        // progression has exactly one palette.
        Set<MacroZone> expectedZones = Set.copyOf(MacroZone.progressionOrder());
        if (!zones.keySet().equals(expectedZones)) {
            Set<MacroZone> missing = new HashSet<>(expectedZones);
            missing.removeAll(zones.keySet());
            throw new IllegalArgumentException("zone palettes must cover every macro zone exactly once; missing "
                    + missing);
        }

        Set<String> referencedVariants = new HashSet<>();
        Set<String> referencedPalettes = new HashSet<>();
        Map<String, Map<String, Integer>> resolvedPalettes = new HashMap<>();
        // Zones are checked in progression order, so the first error reported comes from the
        // earliest failing zone; the three collections are shared across calls and filled as a
        // side effect.
        for (MacroZone zone : MacroZone.progressionOrder()) {
            validateZone(
                    zones.get(zone),
                    variants,
                    palettes,
                    referencedVariants,
                    referencedPalettes,
                    resolvedPalettes);
        }
        // validateZone throws on unknown variants, so referencedVariants is always a subset of the
        // declared ids; equality therefore means every declared variant was used, and the
        // once-only rule is enforced inside validateZone.
        if (!referencedVariants.equals(variants.keySet())) {
            Set<String> orphaned = new HashSet<>(variants.keySet());
            orphaned.removeAll(referencedVariants);
            throw new IllegalArgumentException("surface variants must be referenced exactly once; orphaned "
                    + orphaned);
        }
        // Reachability counts includes too: a palette used only as an include of some variant's
        // palette still counts as referenced.
        if (!referencedPalettes.equals(palettes.keySet())) {
            Set<String> orphaned = new HashSet<>(palettes.keySet());
            orphaned.removeAll(referencedPalettes);
            throw new IllegalArgumentException("surface palettes must be reachable from a variant; orphaned "
                    + orphaned);
        }
    }

    /**
     * Checks each palette on its own and indexes it by id; whether its includes exist is left to
     * validatePaletteGraph.
     */
    private static Map<String, BiomePaletteDocument.SurfaceMaterialPalette> indexPalettes(
            List<BiomePaletteDocument.SurfaceMaterialPalette> surfacePalettes) {
        Map<String, BiomePaletteDocument.SurfaceMaterialPalette> result = new LinkedHashMap<>();
        for (BiomePaletteDocument.SurfaceMaterialPalette palette : surfacePalettes) {
            Objects.requireNonNull(palette, "surface palette");
            requireNonExplosiveId(palette.id(), "surface palette id");
            // putIfAbsent returns the earlier entry for a repeated id, so the duplicate check and
            // the insert are one step.
            if (result.putIfAbsent(palette.id(), palette) != null) {
                throw new IllegalArgumentException("duplicate surface palette " + palette.id());
            }
            // A palette may have only includes, only materials, or both, but not neither.
            if (palette.includes().isEmpty() && palette.materials().isEmpty()) {
                throw new IllegalArgumentException("surface palette " + palette.id()
                        + " must contain materials or includes");
            }
            // Only repeats within one palette's include list are caught here; existence and cycles
            // are checked by the graph walk.
            Set<String> includes = new HashSet<>();
            for (String include : palette.includes()) {
                requireNonExplosiveId(include, "included surface palette");
                if (!includes.add(include)) {
                    throw new IllegalArgumentException("duplicate included surface palette " + include
                            + " in " + palette.id());
                }
            }
            Set<String> blocks = new HashSet<>();
            for (BiomePaletteDocument.WeightedMaterial material : palette.materials()) {
                Objects.requireNonNull(material, "surface material");
                requireNonExplosiveId(material.blockId(), "surface material block id");
                // Each entry must weigh 1 to 100; the total is not checked here because it depends
                // on includes and is checked after resolution.
                if (material.weight() <= 0 || material.weight() > NORMALIZED_WEIGHT_TOTAL) {
                    throw new IllegalArgumentException("surface material weight must be between 1 and "
                            + NORMALIZED_WEIGHT_TOTAL + " for " + material.blockId());
                }
                if (!blocks.add(material.blockId())) {
                    throw new IllegalArgumentException("duplicate surface material " + material.blockId()
                            + " in " + palette.id());
                }
            }
        }
        // Map.copyOf makes the index unmodifiable and does not keep the LinkedHashMap's insertion
        // order.
        return Map.copyOf(result);
    }

    /**
     * Checks each variant and indexes it by biome id; its palette reference must point to an
     * indexed palette.
     */
    private static Map<String, BiomePaletteDocument.SurfaceVariant> indexVariants(
            List<BiomePaletteDocument.SurfaceVariant> surfaceVariants,
            Map<String, BiomePaletteDocument.SurfaceMaterialPalette> palettes) {
        Map<String, BiomePaletteDocument.SurfaceVariant> result = new LinkedHashMap<>();
        for (BiomePaletteDocument.SurfaceVariant variant : surfaceVariants) {
            Objects.requireNonNull(variant, "surface variant");
            requireNonExplosiveId(variant.biomeId(), "surface biome id");
            AssetIds.ParsedAssetId parsed = AssetIds.parse(variant.biomeId());
            if (!parsed.namespace().equals(OWN_NAMESPACE)) {
                throw new IllegalArgumentException("unknown Vanilla/foreign surface biome leak "
                        + variant.biomeId());
            }
            // The biome path must sit under a folder named after the variant's zone; for a zone
            // serialized as desert, a path like desert/dunes passes and forest/dunes fails.
            String prefix = variant.zone().serializedName() + "/";
            if (!parsed.path().startsWith(prefix)) {
                throw new IllegalArgumentException("surface biome " + variant.biomeId()
                        + " must live below b7_settlements:" + prefix);
            }
            if (variant.selectionWeight() <= 0
                    || variant.selectionWeight() > NORMALIZED_WEIGHT_TOTAL) {
                throw new IllegalArgumentException("surface variant selection weight must be between 1 and "
                        + NORMALIZED_WEIGHT_TOTAL + " for " + variant.biomeId());
            }
            if (!palettes.containsKey(variant.surfacePalette())) {
                throw new IllegalArgumentException("unknown surface palette reference "
                        + variant.surfacePalette() + " from " + variant.biomeId());
            }
            // The duplicate check comes after the other checks, so a repeated id that also breaks
            // another rule reports that other rule.
            if (result.putIfAbsent(variant.biomeId(), variant) != null) {
                throw new IllegalArgumentException("duplicate surface variant " + variant.biomeId());
            }
        }
        return Map.copyOf(result);
    }

    private static Map<MacroZone, BiomePaletteDocument.ZonePalette> indexZones(
            List<BiomePaletteDocument.ZonePalette> zonePalettes) {
        // Keyed by the zone enum; returned without copying because only validateComponents reads
        // it.
        Map<MacroZone, BiomePaletteDocument.ZonePalette> result = new EnumMap<>(MacroZone.class);
        for (BiomePaletteDocument.ZonePalette zone : zonePalettes) {
            Objects.requireNonNull(zone, "zone palette");
            if (result.putIfAbsent(zone.zone(), zone) != null) {
                throw new IllegalArgumentException("duplicate macro zone " + zone.zone().serializedName());
            }
        }
        return result;
    }

    /**
     * Depth-first walk started from every palette id; visits and stack persist across roots, so
     * each palette is expanded at most once.
     */
    private static void validatePaletteGraph(
            Map<String, BiomePaletteDocument.SurfaceMaterialPalette> palettes) {
        Map<String, Visit> visits = new HashMap<>();
        ArrayDeque<String> stack = new ArrayDeque<>();
        for (String paletteId : palettes.keySet()) {
            visitPalette(paletteId, palettes, visits, stack);
        }
    }

    private static void visitPalette(
            String paletteId,
            Map<String, BiomePaletteDocument.SurfaceMaterialPalette> palettes,
            Map<String, Visit> visits,
            ArrayDeque<String> stack) {
        // No entry means not yet visited, ACTIVE means on the current include path, COMPLETE means
        // fully explored.
        Visit visit = visits.get(paletteId);
        if (visit == Visit.COMPLETE) {
            return;
        }
        // Reaching an ACTIVE palette means the include chain loops back; the message lists the
        // whole current path plus the repeated id, so A including B and B including A gives [A, B,
        // A].
        if (visit == Visit.ACTIVE) {
            List<String> cycle = new ArrayList<>(stack);
            cycle.add(paletteId);
            throw new IllegalArgumentException("cyclic surface palette reference " + cycle);
        }
        BiomePaletteDocument.SurfaceMaterialPalette palette = palettes.get(paletteId);
        if (palette == null) {
            throw new IllegalArgumentException("unknown surface palette reference " + paletteId);
        }
        visits.put(paletteId, Visit.ACTIVE);
        stack.addLast(paletteId);
        // Each include target is checked before recursing, so an unknown one is reported with the
        // palette that includes it.
        for (String include : palette.includes()) {
            if (!palettes.containsKey(include)) {
                throw new IllegalArgumentException("unknown surface palette reference " + include
                        + " from " + paletteId);
            }
            visitPalette(include, palettes, visits, stack);
        }
        // Popping and marking COMPLETE only after all includes keeps the stack equal to the path
        // from the current root.
        stack.removeLast();
        visits.put(paletteId, Visit.COMPLETE);
    }

    /**
     * Checks one zone's tag, variant list, resolved palettes and atmosphere, and records each
     * variant and palette it reaches in the shared sets.
     */
    private static void validateZone(
            BiomePaletteDocument.ZonePalette zone,
            Map<String, BiomePaletteDocument.SurfaceVariant> variants,
            Map<String, BiomePaletteDocument.SurfaceMaterialPalette> palettes,
            Set<String> referencedVariants,
            Set<String> referencedPalettes,
            Map<String, Map<String, Integer>> resolvedPalettes) {
        if (!zone.biomeTag().equals(BiomePaletteTagNames.surfaceTag(zone.zone()))) {
            throw new IllegalArgumentException("zone biome tag must be "
                    + BiomePaletteTagNames.surfaceTag(zone.zone()));
        }
        // At least two variants are required, so a single variant weighted 100 is not enough.
        if (zone.surfaceVariants().size() < 2) {
            throw new IllegalArgumentException("macro zone " + zone.zone().serializedName()
                    + " must define at least two surface variants");
        }
        Set<String> zoneVariants = new HashSet<>();
        int selectionTotal = 0;
        int openLowlandCount = 0;
        for (String variantId : zone.surfaceVariants()) {
            if (!zoneVariants.add(variantId)) {
                throw new IllegalArgumentException("duplicate surface variant reference " + variantId
                        + " in " + zone.zone().serializedName());
            }
            BiomePaletteDocument.SurfaceVariant variant = variants.get(variantId);
            if (variant == null) {
                throw new IllegalArgumentException("unknown surface variant reference " + variantId
                        + " in " + zone.zone().serializedName());
            }
            if (variant.zone() != zone.zone()) {
                throw new IllegalArgumentException("surface variant " + variantId + " belongs to "
                        + variant.zone().serializedName() + " instead of "
                        + zone.zone().serializedName());
            }
            // referencedVariants spans all zones, so a variant listed under two zones fails when
            // the second zone is checked.
            if (!referencedVariants.add(variantId)) {
                throw new IllegalArgumentException("surface variant " + variantId
                        + " is referenced by more than one zone");
            }
            // Math.addExact throws ArithmeticException on int overflow instead of wrapping to a
            // value that could happen to equal 100.
            selectionTotal = Math.addExact(selectionTotal, variant.selectionWeight());
            if (variant.openLowland()) {
                openLowlandCount++;
            }
            // Resolution is memoized across zones, so a shared palette is flattened once but its
            // result is still checked against each variant that uses it.
            Map<String, Integer> materials = resolvePalette(
                    variant.surfacePalette(), palettes, resolvedPalettes, referencedPalettes);
            validateResolvedPalette(variant, materials);
        }
        // For example selection weights 60 and 40 pass, while 60 and 50 fail with "got 110".
        if (selectionTotal != NORMALIZED_WEIGHT_TOTAL) {
            throw new IllegalArgumentException("surface variant selection weights for "
                    + zone.zone().serializedName() + " must total " + NORMALIZED_WEIGHT_TOTAL
                    + ", got " + selectionTotal);
        }
        if (openLowlandCount != 1) {
            throw new IllegalArgumentException("macro zone " + zone.zone().serializedName()
                    + " must define exactly one open-lowland variant");
        }
        // Membership is checked first so an id from another zone gets its own message; with
        // exactly one open-lowland variant, the next check pins the choice to that one variant.
        if (!zoneVariants.contains(zone.cityPreferredVariant())) {
            throw new IllegalArgumentException("city-preferred variant must be a member of "
                    + zone.zone().serializedName());
        }
        BiomePaletteDocument.SurfaceVariant cityVariant = variants.get(zone.cityPreferredVariant());
        if (cityVariant == null || !cityVariant.openLowland()) {
            throw new IllegalArgumentException("city-preferred variant must be the open-lowland variant for "
                    + zone.zone().serializedName());
        }
        // Atmosphere is checked only after every variant rule for the zone has passed.
        validateAtmosphere(zone.zone(), zone.atmosphere());
    }

    /**
     * Flattens a palette into block id to weight by merging each include's resolved map in listed
     * order, then its own materials, and caches the immutable result under the palette id.
     */
    private static Map<String, Integer> resolvePalette(
            String paletteId,
            Map<String, BiomePaletteDocument.SurfaceMaterialPalette> palettes,
            Map<String, Map<String, Integer>> resolvedPalettes,
            Set<String> referencedPalettes) {
        // Recorded before the cache lookup so a cached palette still counts as referenced; its
        // includes were recorded into the same set when it was first resolved.
        referencedPalettes.add(paletteId);
        Map<String, Integer> cached = resolvedPalettes.get(paletteId);
        if (cached != null) {
            return cached;
        }
        BiomePaletteDocument.SurfaceMaterialPalette palette = palettes.get(paletteId);
        if (palette == null) {
            throw new IllegalArgumentException("unknown surface palette reference " + paletteId);
        }
        Map<String, Integer> result = new LinkedHashMap<>();
        for (String include : palette.includes()) {
            referencedPalettes.add(include);
            Map<String, Integer> included = resolvePalette(
                    include, palettes, resolvedPalettes, referencedPalettes);
            for (var material : included.entrySet()) {
                // A block id present in two includes, or in an include and the palette's own list,
                // is rejected rather than summed or overridden; P including Q with sand 60 and
                // listing sand 40 itself fails instead of yielding sand 100.
                if (result.putIfAbsent(material.getKey(), material.getValue()) != null) {
                    throw new IllegalArgumentException("duplicate resolved surface material "
                            + material.getKey() + " in " + paletteId);
                }
            }
        }
        for (BiomePaletteDocument.WeightedMaterial material : palette.materials()) {
            if (result.putIfAbsent(material.blockId(), material.weight()) != null) {
                throw new IllegalArgumentException("duplicate resolved surface material "
                        + material.blockId() + " in " + paletteId);
            }
        }
        // The cached map is immutable because the same instance is returned to every later variant
        // that uses this palette.
        Map<String, Integer> immutable = Map.copyOf(result);
        resolvedPalettes.put(paletteId, immutable);
        return immutable;
    }

    /**
     * Checks one variant's flattened weights; for example an include giving sand 50 and sandstone
     * 30 plus the palette's own gravel 20 totals 100 and passes.
     */
    private static void validateResolvedPalette(
            BiomePaletteDocument.SurfaceVariant variant,
            Map<String, Integer> materials) {
        if (materials.isEmpty()) {
            throw new IllegalArgumentException("resolved surface palette is empty for "
                    + variant.biomeId());
        }
        int total = 0;
        for (int weight : materials.values()) {
            total = Math.addExact(total, weight);
        }
        if (total != NORMALIZED_WEIGHT_TOTAL) {
            throw new IllegalArgumentException("resolved surface material weights for "
                    + variant.biomeId() + " must total " + NORMALIZED_WEIGHT_TOTAL
                    + ", got " + total);
        }
        // Only DESERT variants get the material colour and dominance checks.
        if (variant.zone() == MacroZone.DESERT) {
            validateDesertMaterials(variant, materials);
        }
    }

    private static void validateDesertMaterials(
            BiomePaletteDocument.SurfaceVariant variant,
            Map<String, Integer> materials) {
        // Fragments are matched against the compacted path only, so the namespace never matters
        // here.
        for (String blockId : materials.keySet()) {
            String normalized = compactPath(blockId);
            for (String forbidden : FORBIDDEN_DESERT_FRAGMENTS) {
                if (normalized.contains(forbidden)) {
                    throw new IllegalArgumentException("DESERT surface material is not vanilla-pale: "
                            + blockId);
                }
            }
        }
        // Looked up by exact key strings, so the resolved map must hold these ids spelled exactly
        // this way.
        Integer sand = materials.get("minecraft:sand");
        Integer sandstone = materials.get("minecraft:sandstone");
        if (sand == null || sandstone == null) {
            throw new IllegalArgumentException("DESERT surface palette for " + variant.biomeId()
                    + " must contain minecraft:sand and minecraft:sandstone");
        }
        int sandAndSandstone = Math.addExact(sand, sandstone);
        if (sandAndSandstone < MINIMUM_DESERT_SAND_SANDSTONE_WEIGHT) {
            throw new IllegalArgumentException("DESERT surface palette for " + variant.biomeId()
                    + " must be dominated by minecraft:sand/minecraft:sandstone (at least "
                    + MINIMUM_DESERT_SAND_SANDSTONE_WEIGHT + " of "
                    + NORMALIZED_WEIGHT_TOTAL + "), got " + sandAndSandstone);
        }
    }

    /**
     * Checks a zone's atmosphere block against the macro zone it belongs to.
     */
    private static void validateAtmosphere(
            MacroZone zone,
            BiomePaletteDocument.Atmosphere atmosphere) {
        Objects.requireNonNull(atmosphere, "zone atmosphere");
        if (!atmosphere.zoneColor().source().equals("b7_core:tool_tier")) {
            throw new IllegalArgumentException("zone color source must be b7_core:tool_tier");
        }
        // The colour tier comes from the tool tier source and must equal the zone's own tier.
        if (atmosphere.zoneColor().tier() != zone.tier()) {
            throw new IllegalArgumentException("zone color tier must match macro-zone tier " + zone.tier());
        }
        // Double.isFinite rejects NaN, which would otherwise pass both range comparisons because
        // every comparison with NaN is false.
        if (!Double.isFinite(atmosphere.hazeDensity()) || atmosphere.hazeDensity() < 0.0D
                || atmosphere.hazeDensity() > 1.0D) {
            throw new IllegalArgumentException("haze density must be finite and between 0 and 1");
        }
        if (!Double.isFinite(atmosphere.particleDensity()) || atmosphere.particleDensity() < 0.0D
                || atmosphere.particleDensity() > 1.0D) {
            throw new IllegalArgumentException("particle density must be finite and between 0 and 1");
        }
        // A switch expression over the enum with no default must be exhaustive, so a new MacroZone
        // constant needs a case here before the code compiles.
        BiomePaletteDocument.ParticleProfile expectedProfile = switch (zone) {
            case START_FOREST -> BiomePaletteDocument.ParticleProfile.NONE;
            case BURNT_FOREST -> BiomePaletteDocument.ParticleProfile.ASH;
            case DESERT -> BiomePaletteDocument.ParticleProfile.DUST;
            case SNOW -> BiomePaletteDocument.ParticleProfile.SNOW;
            case RADIOACTIVE -> BiomePaletteDocument.ParticleProfile.FALLOUT;
        };
        if (atmosphere.particleProfile() != expectedProfile) {
            throw new IllegalArgumentException("particle profile for " + zone.serializedName()
                    + " must be " + expectedProfile.serializedName());
        }
        // Together with the range check, NONE requires a density of exactly 0 and every other
        // profile a density in (0, 1].
        if (expectedProfile == BiomePaletteDocument.ParticleProfile.NONE
                && atmosphere.particleDensity() != 0.0D) {
            throw new IllegalArgumentException("NONE particle profile must have zero particle density");
        }
        if (expectedProfile != BiomePaletteDocument.ParticleProfile.NONE
                && atmosphere.particleDensity() <= 0.0D) {
            throw new IllegalArgumentException(expectedProfile.serializedName()
                    + " particle profile must have positive particle density");
        }
    }

    /**
     * Rejects null or blank, then requires the text to equal its own canonical form from AssetIds,
     * so an id that parsing would rewrite is refused rather than corrected; returns the argument
     * unchanged.
     */
    static String requireCanonicalResourceId(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must be a canonical namespaced resource id");
        }
        String normalized = AssetIds.parse(value).canonical();
        if (!normalized.equals(value)) {
            throw new IllegalArgumentException(field + " must be canonical and namespaced: " + value);
        }
        return value;
    }

    /**
     * A null value fails the same way as a malformed one.
     */
    static String requireRgb(String value, String field) {
        if (value == null || !RGB.matcher(value).matches()) {
            throw new IllegalArgumentException(field + " must use canonical #RRGGBB form");
        }
        return value;
    }

    /**
     * Only the compacted path is searched, so the namespace is ignored and some_mod:big_tnt_block,
     * compacted to bigtntblock, fails; a fragment inside any longer word fails the same way.
     */
    static void requireNonExplosiveId(String value, String field) {
        String normalized = compactPath(value);
        for (String fragment : EXPLOSIVE_FRAGMENTS) {
            if (normalized.contains(fragment)) {
                throw new IllegalArgumentException(field + " contains forbidden explosive id " + value);
            }
        }
    }

    /**
     * Returns the id's path with everything except lowercase letters and digits stripped, so that
     * separators cannot hide a forbidden fragment.
     */
    private static String compactPath(String rawId) {
        // Only the parsed path is kept; the namespace takes no part in the compacted form.
        String path = AssetIds.parse(rawId).path();
        StringBuilder builder = new StringBuilder(path.length());
        for (int index = 0; index < path.length(); index++) {
            char value = path.charAt(index);
            // Uppercase letters are dropped as well, not lowercased; for example red_sand becomes
            // redsand and desert/dunes_2 becomes desertdunes2.
            if ((value >= 'a' && value <= 'z') || (value >= '0' && value <= '9')) {
                builder.append(value);
            }
        }
        return builder.toString();
    }

    /**
     * Per-palette state for the graph walk; a palette absent from the visits map has not been
     * reached yet.
     */
    private enum Visit {
        ACTIVE,
        COMPLETE
    }
}
