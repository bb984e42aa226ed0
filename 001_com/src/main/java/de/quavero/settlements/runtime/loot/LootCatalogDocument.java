/*
 * Mirrors the JSON shape of the loot catalog file as plain records that the parser fills directly.
 * Categories, rarities and container names stay strings here; the LootEntry records in
 * LootDataSnapshot hold them as LootCategory and LootClass values.
 */
package de.quavero.settlements.runtime.loot;

import java.util.List;

/** The verified loot catalog file: its currency, catalog-wide policies and reviewed entries. */
public record LootCatalogDocument(int schemaVersion, Currency currency, Policies policies, List<Entry> entries) {
    public record Currency(String registryId, boolean exclusive, int nominalValue, boolean merchandise, String fallback) {}

    /**
     * Catalog-wide switches, read as a single JSON object alongside the currency and the entries.
     */
    public record Policies(boolean runtimeRegistryMembershipRequired, boolean defaultComponentsOnly,
                           boolean filledContainersForbidden, boolean ownerOrWorldDataForbidden,
                           boolean missionItemsForbiddenAsOrdinaryLoot,
                           boolean tradePermissionIndependentFromLootPermission,
                           boolean moneyCountsAtNominalValueInEveryValueBudget) {}

    /**
     * Container lists are plain names at this stage. The entry carries both rarity and
     * runtimeRarity, while LootEntry keeps only one rarity.
     */
    public record Entry(String registryId, String modId, String displayName, boolean registryVerified,
                        boolean defaultComponentPatchEmpty, String primaryCategory, List<String> semanticCategories,
                        int minTier, int maxTier, int maxStackSize, int defaultLootStackCap, int buyReference,
                        int sellReference, String rarity, String runtimeRarity, String source,
                        List<String> allowedContainers, List<String> forbiddenContainers, boolean lootAllowed,
                        String exclusionReason, boolean tradeAllowed, boolean sellable) {}
}
