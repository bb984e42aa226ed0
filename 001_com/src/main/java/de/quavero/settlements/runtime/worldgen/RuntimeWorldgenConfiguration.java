/*
 * Runtime worldgen settings whose compact constructor replaces any missing or blank part with a
 * fallback, so no component is left null. activeFrequency falls back to a built-in rule when the
 * active preset name has no entry. Settlement rules are completed to one entry for each
 * SettlementSize, and a mismatched entry is rejected.
 */
package de.quavero.settlements.runtime.worldgen;

import de.quavero.settlements.common.model.SettlementConfiguration.VanillaVillageMode;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.planner.SettlementRules;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * {@code settlement_config/runtime.json}: the active frequency preset, vanilla village mode,
 * road profile, lot and site rules, and per-size settlement rules. Anything left out takes the
 * fallback value.
 */
public record RuntimeWorldgenConfiguration(
        String activePreset,
        VanillaVillageMode vanillaVillageMode,
        String roadProfile,
        Map<String, FrequencyRule> frequencyPresets,
        TerrainRules terrainRules,
        SiteRules siteRules,
        Map<SettlementSize, SettlementRules> settlementRules) {
    private static final String DEFAULT_PRESET = "normal";
    /**
     * Used when frequencyPresets has no entry for the active preset; its spacing of 32 already
     * exceeds the separation of 12, so the placement policy keeps it unchanged.
     */
    private static final FrequencyRule DEFAULT_FREQUENCY = new FrequencyRule(32, 12, 256, 0x44544353);

    public RuntimeWorldgenConfiguration {
        activePreset = activePreset == null || activePreset.isBlank() ? DEFAULT_PRESET : activePreset;
        vanillaVillageMode = Objects.requireNonNullElse(vanillaVillageMode, VanillaVillageMode.KEEP);
        roadProfile = roadProfile == null || roadProfile.isBlank() ? "street" : roadProfile;
        // Map.copyOf throws on a null key or value in a supplied map.
        frequencyPresets = frequencyPresets == null ? Map.of() : Map.copyOf(frequencyPresets);
        terrainRules = Objects.requireNonNullElse(terrainRules, new TerrainRules(16));
        siteRules = Objects.requireNonNullElse(siteRules, new SiteRules(6, 0.25D, true));
        EnumMap<SettlementSize, SettlementRules> rules = new EnumMap<>(SettlementSize.class);
        for (SettlementSize size : SettlementSize.values()) {
            SettlementRules configured = settlementRules == null ? null : settlementRules.get(size);
            // A rule stored under one size but naming another is rejected rather than used for the
            // wrong size.
            if (configured != null && configured.size() != size) {
                throw new IllegalArgumentException("settlement rules for " + size + " name size " + configured.size());
            }
            // A size with no entry gets SettlementRules.defaults, so settlementRules(size) finds
            // every size.
            rules.put(size, configured == null ? SettlementRules.defaults(size) : configured);
        }
        settlementRules = Map.copyOf(rules);
    }

    /**
     * Passing all nulls takes every fallback: preset "normal", KEEP mode, profile "street", lot
     * size 16, site rules (6, 0.25, true) and default rules for each size.
     */
    public static RuntimeWorldgenConfiguration fallback() {
        return new RuntimeWorldgenConfiguration(null, null, null, null, null, null, null);
    }

    public FrequencyRule activeFrequency() {
        return frequencyPresets.getOrDefault(activePreset, DEFAULT_FREQUENCY);
    }

    public SettlementRules settlementRules(SettlementSize size) {
        return settlementRules.get(Objects.requireNonNull(size, "size"));
    }

    /** How often natural settlements start: one per spacing-by-spacing chunk region. */
    public record FrequencyRule(int spacingChunks, int separationChunks, int minimumDistanceBetweenCities,
                                int settlementSalt) {
        public FrequencyRule {
            // Separation may be zero, and may even reach or exceed spacing; the placement policy
            // then widens spacing to separation plus one.
            if (spacingChunks <= 0 || separationChunks < 0 || minimumDistanceBetweenCities < 0) {
                throw new IllegalArgumentException("settlement frequency values are invalid");
            }
        }
    }

    public record TerrainRules(int lotSizeBlocks) {
        public TerrainRules {
            if (lotSizeBlocks <= 0) throw new IllegalArgumentException("lot size must be positive");
        }
    }

    /** What a settlement site may not exceed. */
    public record SiteRules(int maximumHeightDifference, double maximumWaterFraction, boolean rejectLava) {
    }
}
