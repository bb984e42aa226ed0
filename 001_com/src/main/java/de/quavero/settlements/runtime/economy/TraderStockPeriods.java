package de.quavero.settlements.runtime.economy;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;
import java.util.function.Supplier;

/**
 * The stock a player sees at one trader for one stock period, fixed when the period is first opened: the contract
 * stage (Fair Terms rank + 1, read while the trade context stays current; 1 when it cannot be read) and the offers
 * of each tier built for that stage. A new period or another settlement replaces the stored period.
 */
final class TraderStockPeriods {
    record Key(UUID playerUuid, UUID traderUuid) {}

    record Tier(int tier, List<TraderStockService.StockOffer> offers) {
        Tier {
            if (tier < 1 || tier > 6) throw new IllegalArgumentException("stock tier " + tier);
            offers = List.copyOf(offers);
        }
    }

    record Period(UUID settlementUuid, long stockEpoch, int stage, List<Tier> tiers) {
        Period {
            Objects.requireNonNull(settlementUuid, "settlement");
            tiers = List.copyOf(tiers);
        }

        List<TraderStockService.StockOffer> offers(int tier) {
            return tiers.stream().filter(candidate -> candidate.tier() == tier).findFirst()
                    .map(Tier::offers).orElse(List.of());
        }
    }

    /** The stored form: one period per player and trader. */
    record Entry(UUID playerUuid, UUID traderUuid, Period period) {}

    private final Map<Key, Period> periods = new LinkedHashMap<>();

    TraderStockPeriods(List<Entry> entries) {
        for (Entry entry : entries == null ? List.<Entry>of() : entries) {
            if (periods.put(new Key(entry.playerUuid(), entry.traderUuid()), Objects.requireNonNull(entry.period())) != null) {
                throw new IllegalArgumentException("duplicate trader stock period");
            }
        }
    }

    Period current(Key key) {
        return periods.get(key);
    }

    /** The stored period when it is still this settlement's and epoch's; otherwise a new one, stored. */
    Period select(Key key, UUID settlementUuid, long stockEpoch, BooleanSupplier local,
                  Supplier<Optional<CharacterSkillRanks.Snapshot>> skills, IntFunction<List<Tier>> initialTiers) {
        Period current = periods.get(key);
        if (current != null && current.settlementUuid().equals(settlementUuid) && current.stockEpoch() == stockEpoch) {
            return current;
        }
        int stage;
        try {
            stage = TraderStageAccess.observe(local, skills)
                    .map(snapshot -> Math.min(TraderStageRules.MAX_STAGE,
                            snapshot.rank(CharacterSkillRanks.Role.FAIR_TERMS) + 1))
                    .orElse(1);
        } catch (IllegalStateException changed) {
            stage = 1;
        }
        Period selected = new Period(settlementUuid, stockEpoch, stage, initialTiers.apply(stage));
        periods.put(key, selected);
        return selected;
    }

    List<Entry> entries() {
        List<Entry> entries = new ArrayList<>();
        periods.forEach((key, period) -> entries.add(new Entry(key.playerUuid(), key.traderUuid(), period)));
        entries.sort(Comparator.comparing(Entry::playerUuid).thenComparing(Entry::traderUuid));
        return List.copyOf(entries);
    }
}
