/*
 * Carries validated loot data from LootDataCatalog to DeterministicLootGenerator. The compact
 * constructor copies the three top-level maps, and profile() fails fast for a class that has no
 * profile. The nested records hold the profile rules that the generator reads: stack caps, value
 * budget, money rule and selection weights.
 */
package de.quavero.settlements.runtime.loot;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The validated loot data of one load: the reviewed entries present at runtime, one profile per loot class, the
 * entries each class may roll per tier, the currency and the respawn policy.
 */
public record LootDataSnapshot(
        Map<String, LootEntry> entriesById,
        Map<LootClass, LootProfile> profilesByClass,
        Map<LootClass, Map<Integer, List<LootEntry>>> eligibleIndex,
        String currencyRegistryId,
        boolean currencyAvailable,
        RespawnPolicy respawnPolicy,
        long generation) {
    /**
     * Only LOOT profiles are rolled by the generator; for a SHOP profile, generate returns no
     * stacks.
     */
    public enum Mode { LOOT, SHOP }

    /** Nothing loaded yet: generation 0, which callers treat as data unavailable. */
    static LootDataSnapshot empty() {
        // Currency is marked unavailable, so no money is ever added even though an id is set. With
        // no profiles, profile() throws for every class.
        return new LootDataSnapshot(Map.of(), Map.of(), Map.of(), "b7_core:dollars", false, new RespawnPolicy(false, 0), 0L);
    }

    /**
     * Map.copyOf rejects null maps, keys and values and detaches these fields from later changes
     * to the maps passed in; it does not copy the per-tier maps and lists nested inside
     * eligibleIndex.
     */
    public LootDataSnapshot {
        entriesById = Map.copyOf(entriesById);
        profilesByClass = Map.copyOf(profilesByClass);
        eligibleIndex = Map.copyOf(eligibleIndex);
    }

    /** The profile of a loot class; a class without one is a fault. */
    public LootProfile profile(LootClass lootClass) {
        LootProfile profile = profilesByClass.get(lootClass);
        // The generator calls profile() first, so any generate call against a snapshot that lacks
        // the class fails here.
        if (profile == null) throw new IllegalStateException("no loot profile for " + lootClass);
        return profile;
    }

    public record LootEntry(String registryId, String modId, String displayName, LootCategory category,
                            Set<String> semanticCategories, int minTier, int maxTier, int maxStackSize,
                            int defaultLootStackCap, int buyReference, int sellReference, String rarity,
                            Set<LootClass> allowedContainers, Set<LootClass> forbiddenContainers, boolean lootAllowed,
                            boolean tradeAllowed, boolean sellable, String exclusionReason, String source) {
        /**
         * The generator filters these entries out of its item candidates.
         */
        public boolean currency() {
            return category == LootCategory.CURRENCY;
        }
    }

    public record LootProfile(LootClass lootClass, Mode mode, boolean lootGenerationEnabled, boolean freeLoot,
                              double emptyChance, double emptyChanceMin, double emptyChanceMax, int rollsMin,
                              int rollsMax, int maxDistinctStacks, int minLootTier, int maxLootTier,
                              Set<LootCategory> allowedCategories, Set<LootCategory> forbiddenCategories,
                              Set<String> requiredSemanticCategoriesAny, Set<String> forbiddenSemanticCategories,
                              StackCaps stackCaps, ValueBudget valueBudget, MoneyRule money, ShopRules shopRules,
                              SelectionRules selectionRules, List<String> specialRules) {
        /**
         * Both ends are inclusive: minLootTier 1 and maxLootTier 3 permit tiers 1, 2 and 3.
         */
        public boolean tierPermitted(int tier) {
            return tier >= minLootTier && tier <= maxLootTier;
        }
    }

    public record StackCaps(int defaultValue, Map<LootCategory, Integer> categoryOverrides) {
        public int cap(LootCategory category) {
            // A category without an override uses defaultValue; for example, default 4 with a FOOD
            // override of 8 gives FOOD 8 and TOOL 4.
            return categoryOverrides.getOrDefault(category, defaultValue);
        }
    }

    /**
     * The generator treats a missionRewardFraction of 0 or less as an unlimited item budget.
     */
    public record ValueBudget(double missionRewardFraction, boolean moneyIncludedAtNominalValue) {}

    /**
     * The chance is compared against one nextDouble draw, and maximumMissionRewardFraction scales
     * the reward into the ceiling for the money amount.
     */
    public record MoneyRule(boolean allowed, double chance, double maximumMissionRewardFraction,
                            boolean separateFromItemCategoryRolls) {}

    public record ShopRules(int offerMin, int offerMax, String guaranteedOffer, String stockRefreshEpoch,
                            String priceFormula, boolean sellToMachine, boolean dropInventoryOrPaidMoneyWhenBroken) {}

    public record SelectionRules(Map<LootCategory, Double> categoryWeights, Map<String, Double> semanticWeights,
                                 Map<LootCategory, Double> categoryOpeningChanceCaps,
                                 Map<String, Double> semanticOpeningChanceCaps, Map<String, Double> rarityWeights,
                                 Set<String> highGradeWeaponRarities, double simpleWeaponOpeningChance,
                                 double highGradeWeaponOpeningChance, int highGradeWeaponMinimumTier,
                                 int maxTotalItems) {
        /**
         * Defaults to 0, so when categoryWeights is non-empty, any category it leaves out is never
         * picked.
         */
        public double categoryWeight(LootCategory category) {
            return categoryWeights.getOrDefault(category, 0.0D);
        }
    }

    public record RespawnPolicy(boolean enabled, int dtcDays) {}
}
