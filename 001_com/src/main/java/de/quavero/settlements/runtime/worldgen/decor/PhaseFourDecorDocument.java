/*
 * Describes and checks the phase-four static decor contract: a schema version plus a natural and a
 * roadside palette list, each holding per-biome weighted block entries. Call validated() after
 * parsing and before use. It fixes the schema version and requires each list to cover the
 * PhaseThreeBiomeProfile biomes exactly once. It also bounds density and per-entry limits, then
 * returns the same instance so it can be chained. Any breach throws IllegalArgumentException and
 * yields no partial result.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import de.quavero.settlements.runtime.worldgen.landscape.PhaseThreeBiomeProfile;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record PhaseFourDecorDocument(
    int schemaVersion,
    List<Palette> palettes,
    List<Palette> roadsidePalettes) {
  public static final int SCHEMA_VERSION = 1;
  /**
   * Every palette must declare exactly these two values, so a document cannot raise density above
   * two attempts and one placement per chunk.
   */
  public static final int ATTEMPTS_PER_CHUNK = 2;
  public static final int MAX_PLACEMENTS_PER_CHUNK = 1;

  public PhaseFourDecorDocument validated() {
    if (schemaVersion != SCHEMA_VERSION) {
      throw new IllegalArgumentException(
          "unsupported Phase-4 decor schema " + schemaVersion);
    }
    // The list size must equal the enum count. Together with the duplicate check and the set
    // equality in validatePaletteSet, this means each profile biome appears exactly once per list.
    if (palettes == null
        || palettes.size() != PhaseThreeBiomeProfile.values().length
        || roadsidePalettes == null
        || roadsidePalettes.size() != PhaseThreeBiomeProfile.values().length) {
      throw new IllegalArgumentException(
          "Phase-4 decor requires ten natural and ten roadside biome palettes");
    }
    Set<String> expectedBiomes = new HashSet<>();
    for (PhaseThreeBiomeProfile profile : PhaseThreeBiomeProfile.values()) {
      expectedBiomes.add(profile.biomeId().toString());
    }
    // One set is shared by both passes, so an entry id used in a natural palette cannot be reused
    // in a roadside palette.
    Set<String> entryIds = new HashSet<>();
    validatePaletteSet(palettes, expectedBiomes, entryIds, "natural");
    validatePaletteSet(roadsidePalettes, expectedBiomes, entryIds, "roadside");
    return this;
  }

  private static void validatePaletteSet(
      List<Palette> source,
      Set<String> expectedBiomes,
      Set<String> entryIds,
      String purpose) {
    Set<String> biomes = new HashSet<>();
    for (Palette palette : source) {
      Objects.requireNonNull(palette, "decor palette");
      requireCanonicalId(palette.biomeId, "biome_id");
      if (!biomes.add(palette.biomeId)) {
        throw new IllegalArgumentException("duplicate decor biome " + palette.biomeId);
      }
      // A palette must hold between 1 and 16 entries and repeat the fixed per-chunk constants.
      if (palette.attemptsPerChunk != ATTEMPTS_PER_CHUNK
          || palette.maxPlacementsPerChunk != MAX_PLACEMENTS_PER_CHUNK
          || palette.entries == null
          || palette.entries.isEmpty()
          || palette.entries.size() > 16) {
        throw new IllegalArgumentException(
            "unsafe decor density for " + palette.biomeId);
      }
      for (Entry entry : palette.entries) {
        Objects.requireNonNull(entry, "decor entry");
        requireSegment(entry.id, "entry id");
        if (!entryIds.add(entry.id)) {
          throw new IllegalArgumentException("duplicate decor entry " + entry.id);
        }
        requireCanonicalId(entry.blockId, "block_id");
        rejectExplosive(entry.blockId);
        // Accepted ranges are weight 1 to 10000, maxPerChunk 1 to 4, footprintRadius 0 to 2 and
        // maxSlope 0 to 4. The minimum generator version may only be 0, 4, 6 or 8.
        if (entry.weight < 1 || entry.weight > 10_000
            || entry.maxPerChunk < 1 || entry.maxPerChunk > 4
            || entry.footprintRadius < 0 || entry.footprintRadius > 2
            || entry.maxSlope < 0 || entry.maxSlope > 4
            || (entry.minimumGeneratorVersion != 0
                && entry.minimumGeneratorVersion != 4
                && entry.minimumGeneratorVersion != 6
                && entry.minimumGeneratorVersion != 8)) {
          throw new IllegalArgumentException("unsafe decor limits for " + entry.id);
        }
        // A blank optionalMod counts as absent. An entry naming a mod must use a block from that
        // mod's namespace, and an entry without one must use a b7_settlements block.
        if (entry.optionalMod != null && !entry.optionalMod.isBlank()) {
          requireSegment(entry.optionalMod, "optional_mod");
          if (!ResourceLocation.parse(entry.blockId).getNamespace()
              .equals(entry.optionalMod)) {
            throw new IllegalArgumentException(
                "optional mod does not own " + entry.blockId);
          }
        } else if (!ResourceLocation.parse(entry.blockId).getNamespace()
            .equals("b7_settlements")) {
          throw new IllegalArgumentException(
              "foreign decor must be explicitly optional: " + entry.blockId);
        }
      }
    }
    if (!biomes.equals(expectedBiomes)) {
      throw new IllegalArgumentException(
          purpose + " decor biome set differs from the frozen ten-biome set");
    }
  }

  private static void rejectExplosive(String blockId) {
    String path = ResourceLocation.parse(blockId).getPath();
    // Only substrings of the path are matched, not the namespace, so a path such as
    // "minecart_rail" contains "mine" and is rejected as well.
    for (String fragment : List.of(
        "tnt", "bomb", "mine", "explosive", "grenade", "dynamite")) {
      if (path.contains(fragment)) {
        throw new IllegalArgumentException(
            "explosive decor is forbidden: " + blockId);
      }
    }
  }

  private static void requireCanonicalId(String value, String field) {
    // This is a round-trip check. Parse fills in the default "minecraft" namespace, so "stone"
    // becomes "minecraft:stone" and fails the comparison, while malformed ids make parse throw
    // instead.
    if (value == null || !ResourceLocation.parse(value).toString().equals(value)) {
      throw new IllegalArgumentException(field + " must be canonical: " + value);
    }
  }

  private static void requireSegment(String value, String field) {
    // The + quantifier makes an empty string fail, and uppercase letters, colons and slashes are
    // rejected.
    if (value == null || !value.matches("[a-z0-9._-]+")) {
      throw new IllegalArgumentException(field + " is invalid: " + value);
    }
  }

  public record Palette(
      String biomeId,
      int attemptsPerChunk,
      int maxPlacementsPerChunk,
      List<Entry> entries) {}

  public record Entry(
      String id,
      String blockId,
      int weight,
      int maxPerChunk,
      String optionalMod,
      boolean horizontalFacing,
      int footprintRadius,
      int maxSlope,
      int minimumGeneratorVersion) {
    /**
     * Zero means no requirement. Otherwise the active version must be at least the minimum, so a
     * minimum of 6 accepts an active version of 6 or 8 but not 4.
     */
    public boolean supportsGenerator(int activeVersion) {
      return minimumGeneratorVersion == 0 || activeVersion >= minimumGeneratorVersion;
    }
  }
}
