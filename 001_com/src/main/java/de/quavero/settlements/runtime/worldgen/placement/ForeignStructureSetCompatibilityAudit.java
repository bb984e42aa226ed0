/*
 * Audits how many structure sets in a fixed list of namespaces use a
 * CityReservationAwarePlacement, comparing an expected count per namespace against the loaded
 * structure-set registry and against the sets the chunk generator's structure state actually
 * lists. audit first finds which listed namespaces appear in the structure-set or structure
 * registry and zeroes the expectation for absent ones. It then counts matching registry entries
 * and state holders, folds the three count maps into an AuditResult through summarize, and logs
 * one line per namespace. Mismatches and unkeyed placements only produce warnings: the registry is
 * only read, and nothing is thrown except on null arguments or negative counts.
 */
package de.quavero.settlements.runtime.worldgen.placement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ForeignStructureSetCompatibilityAudit {
    private static final Logger LOGGER = LoggerFactory.getLogger(ForeignStructureSetCompatibilityAudit.class);
    /**
     * Expected city-aware placement count per namespace; its insertion order, kept by the
     * LinkedHashMap, fixes the iteration order of every count map and of the result's namespace
     * map.
     */
    private static final Map<String, Integer> EXPECTED_BY_NAMESPACE;

    static {
        Map<String, Integer> expected = new LinkedHashMap<>();
        expected.put("horror_element_mod", 15);
        expected.put("survival_instinct", 12);
        EXPECTED_BY_NAMESPACE = Collections.unmodifiableMap(expected);
    }

    private ForeignStructureSetCompatibilityAudit() {
    }

    /**
     * Read-only audit of the given registries and structure state; returns the summary and logs
     * it, with warnings where counts disagree.
     */
    public static AuditResult audit(
            final RegistryAccess registryAccess,
            final ChunkGeneratorStructureState structureState
    ) {
        Objects.requireNonNull(registryAccess, "registryAccess");
        Objects.requireNonNull(structureState, "structureState");
        // The registry may be missing; null is kept so the branch below can still build a result,
        // with registry and state counts all zero.
        final Registry<StructureSet> registry = registryAccess.registry(Registries.STRUCTURE_SET).orElse(null);
        final Set<String> presentNamespaces = detectPresentOptionalNamespaces(registryAccess, registry);
        // Computed before the null check, so a namespace found only in the structure registry
        // keeps its nonzero expectation and then shows as a mismatch against an actual count of
        // zero.
        final Map<String, Integer> expectations = effectiveExpectations(presentNamespaces);
        if (registry == null) {
            // Empty maps are enough here because summarize reads absent namespaces as 0.
            final AuditResult result = summarize(expectations, Map.of(), Map.of(), 0);
            LOGGER.warn(
                    "DTC foreign structure compatibility audit could not read the structure-set registry; "
                            + "loaded registry data remains unchanged and server startup will continue");
            logNamespaceResults(result);
            return result;
        }

        final Map<String, Integer> registryCounts = countRegistryPlacements(registry);
        // The registry is passed so that state holders without their own key can still be resolved
        // to an id.
        final StateCounts stateCounts = countStatePlacements(registry, structureState);
        final AuditResult result = summarize(
                expectations,
                registryCounts,
                stateCounts.byNamespace(),
                stateCounts.unkeyed());
        logNamespaceResults(result);
        if (result.unkeyedStateCustomPlacements() > 0) {
            LOGGER.warn(
                    "DTC foreign structure compatibility audit found {} active city-aware placement(s) "
                            + "without a registered structure-set key; registry data remains unchanged",
                    result.unkeyedStateCustomPlacements());
        }
        return result;
    }

    /**
     * Counts registry entries whose placement is city-aware, grouped by id namespace; namespaces
     * not pre-seeded by emptyCounts fail the containsKey check and are ignored.
     */
    private static Map<String, Integer> countRegistryPlacements(
            final Registry<StructureSet> registry
    ) {
        final Map<String, Integer> counts = emptyCounts();
        for (final Map.Entry<ResourceKey<StructureSet>, StructureSet> entry : registry.entrySet()) {
            final ResourceLocation id = entry.getKey().location();
            if (entry.getValue().placement() instanceof CityReservationAwarePlacement
                    && counts.containsKey(id.getNamespace())) {
                // The key is known to be present, so compute always sees a non-null count to
                // increment.
                counts.compute(id.getNamespace(), (namespace, count) -> count + 1);
            }
        }
        return counts;
    }

    /**
     * Walks the generator's possible structure sets and counts the city-aware ones by namespace,
     * the same way as the registry count. A set whose holder has no key and which the registry
     * cannot reverse-resolve is counted as unkeyed, whatever its namespace.
     */
    private static StateCounts countStatePlacements(
            final Registry<StructureSet> registry,
            final ChunkGeneratorStructureState structureState
    ) {
        final Map<String, Integer> counts = emptyCounts();
        int unkeyed = 0;
        for (final Holder<StructureSet> holder : structureState.possibleStructureSets()) {
            final StructureSet structureSet = holder.value();
            if (!(structureSet.placement() instanceof CityReservationAwarePlacement)) {
                continue;
            }
            // Prefer the holder's own key; fall back to looking the value up in the registry,
            // which yields null when it is not registered.
            final ResourceLocation id = holder.unwrapKey()
                    .map(ResourceKey::location)
                    .orElseGet(() -> registry.getResourceKey(structureSet)
                            .map(ResourceKey::location)
                            .orElse(null));
            if (id == null) {
                unkeyed++;
                continue;
            }
            if (counts.containsKey(id.getNamespace())) {
                counts.compute(id.getNamespace(), (namespace, count) -> count + 1);
            }
        }
        return new StateCounts(counts, unkeyed);
    }

    private static Map<String, Integer> emptyCounts() {
        final Map<String, Integer> counts = new LinkedHashMap<>();
        EXPECTED_BY_NAMESPACE.keySet().forEach(namespace -> counts.put(namespace, 0));
        return counts;
    }

    /**
     * Collects the listed namespaces that own at least one key in the structure-set registry or in
     * the structure registry; a namespace with structures but no structure sets still counts as
     * present.
     */
    private static Set<String> detectPresentOptionalNamespaces(
            final RegistryAccess registryAccess,
            final Registry<StructureSet> structureSets
    ) {
        final Set<String> namespaces = new HashSet<>();
        if (structureSets != null) {
            structureSets.keySet().stream()
                    .map(ResourceLocation::getNamespace)
                    .filter(EXPECTED_BY_NAMESPACE::containsKey)
                    .forEach(namespaces::add);
        }
        registryAccess.registry(Registries.STRUCTURE).ifPresent(structures ->
                structures.keySet().stream()
                        .map(ResourceLocation::getNamespace)
                        .filter(EXPECTED_BY_NAMESPACE::containsKey)
                        .forEach(namespaces::add));
        return Set.copyOf(namespaces);
    }

    /**
     * Keeps the expected count for present namespaces and uses 0 for the rest; for example, with
     * only the first listed namespace present the result is 15 for it and 0 for the second.
     */
    private static Map<String, Integer> effectiveExpectations(final Set<String> presentNamespaces) {
        final Map<String, Integer> effective = new LinkedHashMap<>();
        EXPECTED_BY_NAMESPACE.forEach((namespace, expected) ->
                effective.put(namespace, presentNamespaces.contains(namespace) ? expected : 0));
        return effective;
    }

    /**
     * Uses the full static expectations whatever is present, unlike audit, which passes
     * presence-adjusted ones.
     */
    static AuditResult summarize(
            final Map<String, Integer> registryBySet,
            final Map<String, Integer> stateBySet,
            final int stateUnkeyed
    ) {
        return summarize(EXPECTED_BY_NAMESPACE, registryBySet, stateBySet, stateUnkeyed);
    }

    /**
     * Iterates the static namespace list rather than the keys of the given maps, so extra keys are
     * ignored and missing ones count as 0. Totals are sums over that list; for example, expected
     * {15, 0}, registry {15, 0} and state {14, 0} give totals 15, 15 and 14, and every namespace
     * still matches because only registry counts are compared.
     */
    static AuditResult summarize(
            final Map<String, Integer> expectedBySet,
            final Map<String, Integer> registryBySet,
            final Map<String, Integer> stateBySet,
            final int stateUnkeyed
    ) {
        Objects.requireNonNull(expectedBySet, "expectedCounts");
        Objects.requireNonNull(registryBySet, "registryCounts");
        Objects.requireNonNull(stateBySet, "stateCounts");
        if (stateUnkeyed < 0) {
            throw new IllegalArgumentException("negative unkeyed placement count");
        }
        final Map<String, NamespaceResult> namespaceResults = new LinkedHashMap<>();
        int expectedTotal = 0;
        int registryTotal = 0;
        int stateTotal = 0;
        for (final String namespace : EXPECTED_BY_NAMESPACE.keySet()) {
            final int expected = nonNegativeCount(expectedBySet, namespace);
            final int registry = nonNegativeCount(registryBySet, namespace);
            final int state = nonNegativeCount(stateBySet, namespace);
            namespaceResults.put(namespace, new NamespaceResult(namespace, expected, registry, state));
            expectedTotal += expected;
            registryTotal += registry;
            stateTotal += state;
        }
        return new AuditResult(namespaceResults, expectedTotal, registryTotal, stateTotal, stateUnkeyed);
    }

    /**
     * An absent namespace reads as 0; a negative stored count is rejected rather than summed.
     */
    private static int nonNegativeCount(final Map<String, Integer> counts, final String namespace) {
        final int count = counts.getOrDefault(namespace, 0);
        if (count < 0) {
            throw new IllegalArgumentException("negative placement count for " + namespace);
        }
        return count;
    }

    /**
     * Logs at info when the registry count equals the expectation and at warn otherwise. The
     * generator count is reported but plays no part in that choice, and optional_mod_present is
     * simply whether the expectation is above zero.
     */
    private static void logNamespaceResults(final AuditResult result) {
        for (final NamespaceResult namespace : result.namespaces().values()) {
            if (namespace.registryMatchesExpectation()) {
                LOGGER.info(
                        "DTC foreign structure compatibility audit namespace={} optional_mod_present={} "
                                + "expected={} actual={} active_for_generator={}",
                        namespace.namespace(),
                        namespace.expectedCustomPlacements() > 0,
                        namespace.expectedCustomPlacements(),
                        namespace.registryCustomPlacements(),
                        namespace.activeStateCustomPlacements());
            } else {
                LOGGER.warn(
                        "DTC foreign structure compatibility audit namespace={} optional_mod_present={} "
                                + "expected={} actual={} active_for_generator={}. A higher-priority user/world "
                                + "data pack may have replaced compatibility data; DTC preserves the loaded registry "
                                + "and does not overwrite it or abort startup",
                        namespace.namespace(),
                        namespace.expectedCustomPlacements() > 0,
                        namespace.expectedCustomPlacements(),
                        namespace.registryCustomPlacements(),
                        namespace.activeStateCustomPlacements());
            }
        }
    }

    /**
     * Per-namespace results plus the totals across them; the namespace map is copied into an
     * unmodifiable LinkedHashMap, so later changes to the caller's map do not show and the order
     * is kept.
     */
    public record AuditResult(
            Map<String, NamespaceResult> namespaces,
            int expectedCustomPlacements,
            int registryCustomPlacements,
            int activeStateCustomPlacements,
            int unkeyedStateCustomPlacements
    ) {
        public AuditResult {
            Objects.requireNonNull(namespaces, "namespaces");
            namespaces = Collections.unmodifiableMap(new LinkedHashMap<>(namespaces));
            if (expectedCustomPlacements < 0 || registryCustomPlacements < 0
                    || activeStateCustomPlacements < 0 || unkeyedStateCustomPlacements < 0) {
                throw new IllegalArgumentException("negative audit total");
            }
        }

        /**
         * Compares registry counts only; an empty namespace map yields true because allMatch holds
         * on an empty stream.
         */
        public boolean registryMatchesAllExpectations() {
            return namespaces.values().stream().allMatch(NamespaceResult::registryMatchesExpectation);
        }

        /**
         * Names whose registry count differs from the expectation, in namespace-map order, as an
         * unmodifiable list.
         */
        public List<String> mismatchedNamespaces() {
            final List<String> mismatches = new ArrayList<>();
            namespaces.values().stream()
                    .filter(namespace -> !namespace.registryMatchesExpectation())
                    .map(NamespaceResult::namespace)
                    .forEach(mismatches::add);
            return List.copyOf(mismatches);
        }
    }

    public record NamespaceResult(
            String namespace,
            int expectedCustomPlacements,
            int registryCustomPlacements,
            int activeStateCustomPlacements
    ) {
        public NamespaceResult {
            Objects.requireNonNull(namespace, "namespace");
            if (expectedCustomPlacements < 0 || registryCustomPlacements < 0
                    || activeStateCustomPlacements < 0) {
                throw new IllegalArgumentException("negative placement count");
            }
        }

        /**
         * Active generator counts are deliberately not part of this check.
         */
        public boolean registryMatchesExpectation() {
            return registryCustomPlacements == expectedCustomPlacements;
        }
    }

    /**
     * Carries the two results of countStatePlacements back to audit together.
     */
    private record StateCounts(Map<String, Integer> byNamespace, int unkeyed) {
    }
}
