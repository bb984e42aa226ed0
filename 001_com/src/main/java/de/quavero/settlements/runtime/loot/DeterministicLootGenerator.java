/*
 * Produces one roll through a fixed sequence of draws from a SplittableRandom seeded by the
 * caller: an empty-container draw, a roll count, weighted picks that each also draw a stack size,
 * and finally a money draw. Every draw comes from the same generator in this order, so reordering
 * the steps or adding a draw changes the result for every existing seed. Items are charged against
 * the value budget, while money is not.
 */
package de.quavero.settlements.runtime.loot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;

/**
 * Rolls the contents of one loot node from the loaded loot data. The same snapshot, class, tier,
 * seed and reward always give the same stacks. The reward is the mission money the container is
 * measured against: the profile's value budget is a fraction of it.
 */
public final class DeterministicLootGenerator {
    public LootResult generate(LootDataSnapshot snapshot, LootClass lootClass, int tier, long seed, int reward) {
        LootDataSnapshot.LootProfile profile = snapshot.profile(lootClass);
        // A disabled profile, a profile not in LOOT mode, or a tier outside the profile's range
        // gives no stacks and consumes no random draws.
        if (!profile.lootGenerationEnabled() || profile.mode() != LootDataSnapshot.Mode.LOOT
                || !profile.tierPermitted(tier)) {
            return new LootResult(List.of());
        }
        SplittableRandom random = new SplittableRandom(seed);
        // Clamps emptyChance into [emptyChanceMin, emptyChanceMax]; for example, 0.9 with a
        // maximum of 0.5 becomes 0.5.
        double emptyChance = Math.max(profile.emptyChanceMin(), Math.min(profile.emptyChanceMax(), profile.emptyChance()));
        if (random.nextDouble() < emptyChance) return new LootResult(List.of());
        // Currency entries never take part in item picks, so money enters only through the money
        // rule below. A class or tier missing from the index yields no candidates, and then no
        // item rolls happen.
        List<LootDataSnapshot.LootEntry> candidates = snapshot.eligibleIndex()
                .getOrDefault(lootClass, Map.of()).getOrDefault(tier, List.of()).stream()
                .filter(entry -> !entry.currency())
                .toList();
        Map<String, Integer> counts = new LinkedHashMap<>();
        // A fraction of 0 or less means no budget limit. With reward 200 and fraction 0.25 the
        // budget is 50. A negative reward counts as 0.
        double budget = profile.valueBudget().missionRewardFraction() > 0.0D
                ? Math.max(0, reward) * profile.valueBudget().missionRewardFraction() : Double.MAX_VALUE;
        // A maxTotalItems of 0 or less means there is no cap on the total item count.
        int maxTotal = profile.selectionRules().maxTotalItems() > 0 ? profile.selectionRules().maxTotalItems() : Integer.MAX_VALUE;
        int total = 0;
        // The count is uniform in [rollsMin, rollsMax]; for 2..4, nextInt(3) gives 2, 3 or 4. When
        // the maximum is not above the minimum, no draw is made.
        int rolls = profile.rollsMin() + (profile.rollsMax() > profile.rollsMin()
                ? random.nextInt(profile.rollsMax() - profile.rollsMin() + 1) : 0);
        for (int roll = 0; roll < rolls && !candidates.isEmpty() && total < maxTotal; roll++) {
            LootDataSnapshot.LootEntry entry = pick(candidates, profile.selectionRules(), random);
            // A null pick means every weight is zero, so no later pick could succeed either.
            if (entry == null) break;
            // A new id beyond maxDistinctStacks is skipped, but the roll is still spent.
            if (!counts.containsKey(entry.registryId()) && counts.size() >= profile.maxDistinctStacks()) continue;
            // The cap is the smallest of the category cap, the max stack size and the default loot
            // cap, and never below 1. For caps 16, 64 and 8 it is 8, so count is 1..8, further cut
            // to the room left under maxTotal.
            int cap = Math.max(1, Math.min(profile.stackCaps().cap(entry.category()),
                    Math.min(entry.maxStackSize(), entry.defaultLootStackCap())));
            int count = Math.min(1 + random.nextInt(cap), maxTotal - total);
            double value = (double) Math.max(0, entry.buyReference()) * count;
            // An unaffordable pick is skipped rather than reduced, so a cheaper later pick may
            // still fit the remaining budget.
            if (value > budget) continue;
            budget -= value;
            total += count;
            // Repeated picks of one id add into a single stack; the LinkedHashMap keeps the order
            // in which ids were first picked.
            counts.merge(entry.registryId(), count, Integer::sum);
        }
        List<LootStack> stacks = new ArrayList<>();
        counts.forEach((id, count) -> stacks.add(new LootStack(id, count)));
        LootDataSnapshot.MoneyRule money = profile.money();
        if (money.allowed() && snapshot.currencyAvailable() && random.nextDouble() < money.chance()) {
            // The amount is uniform in [0, reward × fraction). For reward 200, fraction 0.1 and
            // draw 0.37, the amount is floor(7.4) = 7. An amount of 0 adds no stack.
            int amount = (int) Math.floor(Math.max(0, reward) * money.maximumMissionRewardFraction() * random.nextDouble());
            if (amount > 0) stacks.add(new LootStack(snapshot.currencyRegistryId(), amount));
        }
        return new LootResult(List.copyOf(stacks));
    }

    /** Category first (by the profile's category weight), then an entry of it by rarity and semantic weight. */
    private static LootDataSnapshot.LootEntry pick(List<LootDataSnapshot.LootEntry> candidates,
            LootDataSnapshot.SelectionRules rules, SplittableRandom random) {
        double totalWeight = 0.0D;
        double[] weights = new double[candidates.size()];
        for (int index = 0; index < weights.length; index++) {
            LootDataSnapshot.LootEntry entry = candidates.get(index);
            // With no category weights configured, every category weighs 1. Otherwise a category
            // missing from the map weighs 0 and can never be picked.
            double weight = rules.categoryWeights().isEmpty() ? 1.0D : rules.categoryWeight(entry.category());
            weight *= rules.rarityWeights().getOrDefault(entry.rarity(), 1.0D);
            for (String semantic : entry.semanticCategories()) {
                weight *= rules.semanticWeights().getOrDefault(semantic, 1.0D);
            }
            // A negative product is clamped to 0 so it cannot reduce the total.
            weights[index] = Math.max(0.0D, weight);
            totalWeight += weights[index];
        }
        if (totalWeight <= 0.0D) return null;
        // Roulette selection. With weights 1 and 3 the total is 4; a target of 2.5 becomes 1.5
        // after the first entry and -1.5 after the second, so the second entry is chosen.
        double target = random.nextDouble() * totalWeight;
        for (int index = 0; index < weights.length; index++) {
            target -= weights[index];
            if (target < 0.0D) return candidates.get(index);
        }
        // Reached only if floating-point rounding leaves the target at or above zero after every
        // subtraction.
        return candidates.getLast();
    }

    public record LootStack(String registryId, int count) {
    }

    public record LootResult(List<LootStack> stacks) {
    }
}
