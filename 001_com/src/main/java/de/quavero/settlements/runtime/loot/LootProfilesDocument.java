/*
 * Immutable shape of the loot class profiles file: top-level currency, tier range and global
 * rules, plus a list of per-class profiles that nest money, stack-cap, value-budget, shop and
 * selection settings. The records only hold values: no constructor checks or copies anything, so
 * lists and maps arrive exactly as the caller passed them, nulls included.
 */
package de.quavero.settlements.runtime.loot;

import java.util.List;
import java.util.Map;

/** The loot class profiles file: currency, tier range, global rules and one profile per loot class. */
public record LootProfilesDocument(int schemaVersion, Currency currency, EffectiveLootTier effectiveLootTier,
                                   GlobalValueRules globalValueRules, GlobalSelectionRules globalSelectionRules,
                                   GlobalMoneyRules globalMoneyRules, GenerationRules generationRules,
                                   List<Profile> profiles) {
    public record Currency(String registryId, boolean exclusive, int nominalValue, String fallback) {}

    public record EffectiveLootTier(List<Integer> tierRange, boolean parallelProgressionSystem) {}

    public record GlobalValueRules(boolean moneyIncludedInTotalValueBudget, boolean unpricedItemsAllowed) {}

    public record GlobalSelectionRules(Map<String, Double> rarityWeights, List<String> highGradeWeaponRarities) {}

    /**
     * Two separate caps, one for ordinary nodes and one for safes and cash registers, alongside
     * the classes for which money is forbidden.
     */
    public record GlobalMoneyRules(double ordinaryNodeMaximumMissionRewardFraction,
                                   double safeOrCashRegisterMaximumMissionRewardFraction, List<String> forbiddenClasses) {}

    public record GenerationRules(boolean serverSideOnly, boolean generateOnlyOnFirstSuccessfulOpen, boolean respawnDefault,
                                  int respawnAfterDtcDays, String respawnClock, boolean respawnRequiresCompletelyEmpty,
                                  boolean sleepAdvancesRespawn, boolean playerPlacedObjectsGenerateLoot,
                                  boolean unopenedNodesStoreItemStacks, boolean perTickWork) {}

    /**
     * Shared by ShopRules.offerCount and Profile.rollsWhenNotEmpty; nothing here enforces any
     * relation between min and max.
     */
    public record Range(int min, int max) {}

    public record Money(boolean allowed, String currency, double chance, double maximumMissionRewardFraction,
                        boolean separateFromItemCategoryRolls) {}

    /**
     * A default per-stack cap with per-category overrides keyed by category name.
     */
    public record StackCaps(int defaultValue, Map<String, Integer> categoryOverrides) {}

    public record ValueBudget(String referenceField, double missionRewardFraction, boolean moneyIncludedAtNominalValue,
                              boolean allowSingleItemOverBudget) {}

    public record ShopRules(String currency, Range offerCount, boolean sellToMachine,
                            boolean dropInventoryOrPaidMoneyWhenBroken, String priceFormula, String guaranteedOffer,
                            String stockRefreshEpoch) {}

    /**
     * maxTotalItems is a boxed Integer, so unlike the int and double fields beside it, it can be
     * null.
     */
    public record SelectionRules(Map<String, Double> categoryWeights, Map<String, Double> semanticWeights,
                                 Map<String, Double> categoryOpeningChanceCaps, Map<String, Double> semanticOpeningChanceCaps,
                                 double simpleWeaponOpeningChance, double highGradeWeaponOpeningChance,
                                 int highGradeWeaponMinimumTier, Integer maxTotalItems) {}

    /**
     * mode is held as a raw string rather than as the LootNodeMode enum, and the empty chance
     * comes both as a single value and as a list of doubles for the accepted range.
     */
    public record Profile(String id, String mode, List<String> allowedCategories, List<String> forbiddenCategories,
                          List<String> requiredSemanticCategoriesAny, List<String> forbiddenSemanticCategories,
                          int minLootTier, int maxLootTier, Money money, boolean lootGenerationEnabled, boolean freeLoot,
                          double emptyChance, List<Double> acceptedEmptyChanceRange, Range rollsWhenNotEmpty,
                          int maxDistinctStacks, StackCaps maxPerStack, ValueBudget valueBudget, ShopRules shopRules,
                          SelectionRules selectionRules, List<String> specialRules) {}
}
