/*
 * Keeps one process-wide catalog of biome progression data. replace validates a definition, checks
 * its color source, indexes its zones by id and hashes its encoded bytes. It then publishes a new
 * Snapshot whose generation is one above the previous one, and analysisSnapshot returns that
 * latest snapshot. snapshot instead reads the live candidate from the DTC analysis epoch store and
 * falls back to the empty bootstrap snapshot, so the two accessors can return different snapshots.
 */
package de.quavero.settlements.runtime.progression;

import de.ixvenia.dtccore.api.TierPaletteApi;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.progression.BiomeProgressionCodec;
import de.quavero.settlements.common.progression.BiomeProgressionDefinition;
import de.quavero.settlements.common.progression.BiomeProgressionValidator;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Thread-safe authority for the currently loaded biome progression and its layout binding. */
public final class BiomeProgressionCatalog {
    /** Layout hash that is always accepted in addition to the current definition hash. */
    public static final String LEGACY_LAYOUT_HASH =
            "8ec27cbb36f01b77458a96ad2a11db5e4ad0f6b15729cc800a1703e2e8b15a9c";

    /**
     * Shared empty snapshot with generation 0. It is the starting value of analysis, so the first
     * successful replace yields generation 1. It is also the fallback when no live candidate
     * exists.
     */
    private static final Snapshot BOOTSTRAP = Snapshot.empty();

    private static final BiomeProgressionCatalog INSTANCE = new BiomeProgressionCatalog();

    /**
     * Volatile so a snapshot published under the replace lock is visible to readers of
     * analysisSnapshot that do not synchronize.
     */
    private volatile Snapshot analysis = BOOTSTRAP;

    private BiomeProgressionCatalog() {}

    public static BiomeProgressionCatalog get() {
        return INSTANCE;
    }

    public Snapshot snapshot() {
        // Reads the epoch store on every call and never the analysis field. A null candidate
        // yields BOOTSTRAP, whose loaded() is false.
        DtcAnalysisEpoch candidate = DtcAnalysisEpochStore.get().state().liveCandidate();
        return candidate == null ? BOOTSTRAP : candidate.bundle().biomeProgression();
    }

    /** @return the snapshot built by the most recent {@link #replace} call. */
    public Snapshot analysisSnapshot() {
        return analysis;
    }

    /**
     * Synchronized so two concurrent reloads cannot read the same generation and publish the same
     * number.
     */
    public synchronized Snapshot replace(BiomeProgressionDefinition definition) {
        Objects.requireNonNull(definition, "biome progression definition");
        var errors = BiomeProgressionValidator.validate(definition);
        // Only the first validation error goes into the exception message.
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException("invalid biome progression: " + errors.getFirst());
        }
        // The palette check runs before hashing and publishing, so a rejected definition leaves
        // analysis and its generation unchanged.
        verifyCoreTierPalette(definition);
        var zones = new EnumMap<BiomeProgressionDefinition.ZoneId, BiomeProgressionDefinition.ZoneDefinition>(
                BiomeProgressionDefinition.ZoneId.class);
        // Zones are keyed by id in enum order. If two zones shared an id, the later one would
        // replace the earlier in the map.
        for (var zone : definition.zones()) {
            zones.put(zone.zoneId(), zone);
        }
        // The hash is taken over the codec's byte encoding, so definitions that encode identically
        // get the same hash.
        var hash = Hashing.sha256(BiomeProgressionCodec.encodeBytes(definition));
        // Example: after two successful replace calls the generation is 2. A call that throws
        // earlier never reaches this line and does not advance the count.
        analysis = new Snapshot(definition, Map.copyOf(zones), hash, analysis.generation() + 1L);
        return analysis;
    }

    /** Requires the definition to take its colors from the Core tier palette. */
    private static void verifyCoreTierPalette(BiomeProgressionDefinition definition) {
        // The comparison is exact and case-sensitive. Because the literal is the receiver, a null
        // source is rejected with the same IllegalArgumentException instead of a
        // NullPointerException.
        if (!"b7_core:tool_tier".equals(definition.colorContract().source())) {
            throw new IllegalArgumentException("progression color source is not the Core tier palette");
        }
    }

    public record Snapshot(
            BiomeProgressionDefinition definition,
            Map<BiomeProgressionDefinition.ZoneId, BiomeProgressionDefinition.ZoneDefinition> zones,
            String definitionHash,
            long generation
    ) {
        /**
         * A null definition, an empty zone map and generation 0 mark the unloaded state. Callers
         * must check loaded() before using definition.
         */
        private static Snapshot empty() {
            return new Snapshot(null, Map.of(), "", 0L);
        }

        /**
         * Only snapshots built by replace start at generation 1, so this separates them from the
         * empty one.
         */
        public boolean loaded() {
            return generation > 0L;
        }

        /**
         * Throws instead of returning null, both for a null id and for an id absent from the map,
         * for example on the empty snapshot.
         */
        public BiomeProgressionDefinition.ZoneDefinition zone(BiomeProgressionDefinition.ZoneId id) {
            var zone = zones.get(Objects.requireNonNull(id, "zone id"));
            if (zone == null) {
                throw new IllegalStateException("progression zone is unavailable: " + id);
            }
            return zone;
        }

        public int tierArgb(BiomeProgressionDefinition.ZoneId id) {
            return TierPaletteApi.argbColor(zone(id).tier());
        }

        /**
         * Thresholds follow the order of the definition's zone list, not the enum order of the
         * zones map.
         */
        public List<Integer> missionThresholds() {
            if (!loaded()) {
                return List.of();
            }
            return definition.zones().stream().map(BiomeProgressionDefinition.ZoneDefinition::missionThreshold).toList();
        }

        /**
         * A null argument returns false, since both equals calls take it as their argument.
         */
        public boolean acceptsLayoutHash(String hash) {
            return definitionHash.equals(hash) || LEGACY_LAYOUT_HASH.equals(hash);
        }
    }
}
