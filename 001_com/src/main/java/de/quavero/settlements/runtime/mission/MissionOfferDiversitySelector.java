package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.economy.MissionRewardService;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * Selects mission offers from a formula-ordered list while preferring diversity.
 *
 * <p>Each round takes the remaining candidate with the highest score against the
 * candidates already taken: +4 for a new POI, +2 for a new mission type and +1 for a
 * new outcome family. Among equal scores the earliest candidate wins, so the input
 * order remains part of the decision.</p>
 */
final class MissionOfferDiversitySelector {
    private MissionOfferDiversitySelector() {}

    /**
     * Selects at most {@code limit} candidates from an already formula-ordered list.
     * Returned elements keep equality and identity from the input candidate type.
     */
    static <T> List<T> select(
            List<T> orderedCandidates, int limit, Function<? super T, UUID> poiUuid,
            Function<? super T, MissionRewardService.MissionType> type) {
        Objects.requireNonNull(orderedCandidates, "ordered candidates");
        Objects.requireNonNull(poiUuid, "POI key function");
        Objects.requireNonNull(type, "mission type function");
        // A negative limit is rejected; a limit of zero or an empty list returns an empty list.
        if (limit < 0) throw new IllegalArgumentException("selection limit must not be negative");
        if (limit == 0 || orderedCandidates.isEmpty()) return List.of();

        final List<KeyedCandidate<T>> pool = new ArrayList<>(orderedCandidates.size());
        // poolTypes runs parallel to pool: the same index refers to the same candidate, so both
        // are removed together.
        final List<MissionRewardService.MissionType> poolTypes = new ArrayList<>(orderedCandidates.size());
        // Keys are computed once and nulls are rejected before any selection starts.
        for (T candidate : orderedCandidates) {
            Objects.requireNonNull(candidate, "mission candidate");
            final UUID candidatePoi =
                    Objects.requireNonNull(poiUuid.apply(candidate), "mission candidate POI UUID");
            final MissionRewardService.MissionType candidateType =
                    Objects.requireNonNull(type.apply(candidate), "mission candidate type");
            pool.add(new KeyedCandidate<>(candidate, candidatePoi, familie(candidateType)));
            poolTypes.add(candidateType);
        }

        final List<T> selected = new ArrayList<>(Math.min(limit, pool.size()));
        final Set<UUID> selectedPoi = new HashSet<>();
        final Set<MissionRewardService.MissionType> selectedTypes = EnumSet.noneOf(
                MissionRewardService.MissionType.class);
        final Set<MissionFamily> selectedFamilien = new HashSet<>();

        while (selected.size() < limit && !pool.isEmpty()) {
            int bestIndex = -1;
            int bestScore = -1;
            for (int index = 0; index < pool.size(); index++) {
                // 4 exceeds 2 + 1, so a new POI outranks a new type and a new family together:
                // after a first pick (score 7), a new POI with a known type scores 4, a known POI
                // with a new type and family scores 3.
                final int score = (selectedPoi.contains(pool.get(index).poiUuid()) ? 0 : 4)
                        + (selectedTypes.contains(poolTypes.get(index)) ? 0 : 2)
                        + (selectedFamilien.contains(pool.get(index).family()) ? 0 : 1);
                // Less than or equal keeps the earliest candidate on ties; since bestScore starts
                // at -1, a score of 0 is still accepted.
                if (score <= bestScore) continue;
                bestScore = score;
                bestIndex = index;
                // nothing can beat a candidate that is new in every respect
                if (score == 7) break;
            }
            // Never true while the pool is non-empty, because every score is at least 0.
            if (bestIndex < 0) break;

            final KeyedCandidate<T> chosen = pool.remove(bestIndex);
            final MissionRewardService.MissionType chosenType = poolTypes.remove(bestIndex);
            selected.add(chosen.value());
            selectedPoi.add(chosen.poiUuid());
            selectedTypes.add(chosenType);
            selectedFamilien.add(chosen.family());
        }
        return List.copyOf(selected);
    }

    /** Outcome family of a mission type. */
    private enum MissionFamily { BURIED, FETCH, CLEAR, COMBINED, GENERATOR, ROUTE }

    /** A candidate with its POI key and outcome family. */
    private record KeyedCandidate<T>(
            T value, UUID poiUuid, MissionFamily family) {}

    /**
     * The switch expression lists every constant with no default, so a new mission type must be
     * added here before the code compiles again.
     */
    private static MissionFamily familie(MissionRewardService.MissionType type) {
        return switch (type) {
            case BURIED_SUPPLIES -> MissionFamily.BURIED;
            case FETCH_SUPPLIES, FETCH_MEDICAL, FETCH_TOOLS -> MissionFamily.FETCH;
            case CLEAR -> MissionFamily.CLEAR;
            case CLEAR_AND_FETCH -> MissionFamily.COMBINED;
            case GENERATOR_AND_CLEAR -> MissionFamily.GENERATOR;
            case OPEN_TRADE_ROUTE -> MissionFamily.ROUTE;
        };
    }
}
