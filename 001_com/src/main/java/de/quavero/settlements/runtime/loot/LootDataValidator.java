/*
 * Checks a parsed loot catalog and loot profile document against a fixed set of rules and builds a
 * LootDataSnapshot from them, throwing IllegalArgumentException at the first rule that fails.
 * validate is the only public entry point and runs the steps in a set order: root checks, entry
 * conversion, rarity checks, profile conversion, then cross-checks between catalog and profiles.
 * After that it builds a per-class, per-tier index of eligible entries over the whole catalog,
 * checks the vending profile against it, and then filters the catalog down to items the runtime
 * registry reports. A second index built from that filtered set goes into the snapshot. All shared
 * data is static and final, and every helper is a pure check or conversion that returns new
 * collections.
 */
package de.quavero.settlements.runtime.loot;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.economy.SurvivalInstinctContentPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Static-only validator whose private constructor blocks instantiation; every failure is reported
 * as an IllegalArgumentException carrying a message that names the offending entry or loot class.
 */
public final class LootDataValidator {
    /**
     * Registry IDs need a lowercase namespace, a colon and a lowercase path, and only the path may
     * hold '/'; for example "b7_core:dollars" matches, while "B7:x" or "b7_core" without a colon
     * do not.
     */
    private static final Pattern REGISTRY_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");
    /**
     * Full sets of enum constants, used by disjointComplete to prove that each allowed/forbidden
     * pair of sets covers every constant exactly once.
     */
    private static final Set<LootClass> ALL_CLASSES = Set.copyOf(EnumSet.allOf(LootClass.class));
    private static final Set<LootCategory> ALL_CATEGORIES = Set.copyOf(EnumSet.allOf(LootCategory.class));
    /**
     * The only rarity names accepted for entries, and the exact key set required for the global
     * rarity weights; entry rarities are lowercased before they are compared with it.
     */
    private static final Set<String> REVIEWED_RARITIES = Set.of("common", "uncommon", "rare", "epic");
    /**
     * Every special-rule text a profile may carry. Text outside this set is rejected as unknown,
     * and validateSpecialRules ties some of these texts to concrete profile settings; a text
     * matches only if it is identical, including case and punctuation.
     */
    private static final Set<String> KNOWN_SPECIAL_RULES = Set.of(
            "money forbidden",
            "weapons, armor and tools forbidden",
            "prefer preserved, raw or spoiled food",
            "no weapons, armor or high-grade tools",
            "prefer shelf-stable and canned food",
            "advanced medicine remains tier-gated",
            "weapons forbidden",
            "early tiers permit only basic armor",
            "money is very rare",
            "high armor remains tier-gated",
            "food excluded unless separately reviewed for a specific desk subtype",
            "complete weapons require the dedicated very-rare weapon roll",
            "no registered feces or corn item is currently approved",
            "money, fresh food, drinks, weapons and medicine forbidden",
            "only empty bowls or bottles in this first conservative profile",
            "exactly zero or one item",
            "free loot; never uses vending stock",
            "free dispenser profile; distinct from vending machine IDs",
            "never generates free opening loot",
            "must be mapped by exact registry ID",
            "tools are normally single and may be generated damaged",
            "no food",
            "shelf-stable food preferred",
            "strong medicine is rare and tier-gated",
            "complete weapons require a dedicated rare roll",
            "endgame items require effective tier 6",
            "ammunition very rare",
            "complete simple weapon extremely rare",
            "high-grade weapon excluded by max tier 5",
            "money remains bounded by both node and POI budgets");
    private static final Logger LOGGER = LogUtils.getLogger();

    private LootDataValidator() {
    }

    /**
     * Precondition: generation must be at least 1, and documents and view must be non-null (null
     * throws NullPointerException rather than IllegalArgumentException). The result holds only
     * entries the registry view reports, while every structural check runs against the full
     * catalog, so one catalog validates the same way whatever the runtime registry holds.
     */
    public static LootDataSnapshot validate(LootDataParser.Documents documents, RegistryView view, long generation) {
        Objects.requireNonNull(documents, "documents");
        Objects.requireNonNull(view, "registry");
        require(generation > 0L, "generation must be positive");
        LootCatalogDocument catalogDocument = documents.catalog();
        LootProfilesDocument profilesDocument = documents.profiles();
        // Root checks run first. validateProfilesRoot also validates the global selection rules,
        // which validateEntryRarities needs to be non-null and complete before it reads rarity
        // weights.
        validateCatalogRoot(catalogDocument);
        validateProfilesRoot(profilesDocument);
        Map<String, LootDataSnapshot.LootEntry> entriesById = convertEntries(catalogDocument);
        // Runs before profile conversion and depends only on the entries and the global selection
        // rules.
        validateEntryRarities(entriesById, profilesDocument.globalSelectionRules());
        Map<LootClass, LootDataSnapshot.LootProfile> profilesByClass = convertProfiles(profilesDocument);
        // Currency and money cross-checks need both the converted entries and the complete profile
        // map, so they can only run after convertProfiles.
        validateCurrencyEntry(entriesById, profilesByClass);
        validateGlobalMoneyPolicy(profilesDocument, profilesByClass);
        // This first index covers the whole catalog and, with requireLootEntries set to true,
        // rejects any LOOT profile that has nothing to roll and no money. The vending check below
        // reads it, so it has to be built before validateVending.
        Map<LootClass, Map<Integer, List<LootDataSnapshot.LootEntry>>> eligibleIndex =
                buildEligibleIndex(entriesById, profilesByClass, true);
        validateVending(profilesByClass.get(LootClass.DRINK_VENDING_MACHINE_SHOP), entriesById, eligibleIndex);

        // LinkedHashMap keeps catalog order for the runtime entries. Superseded IDs are dropped
        // without logging, while IDs the registry view does not report are dropped with a warning
        // and do not fail validation.
        Map<String, LootDataSnapshot.LootEntry> runtimeEntries = new LinkedHashMap<>();
        entriesById.forEach((registryId, entry) -> {
            if (SurvivalInstinctContentPolicy.isSuperseded(registryId)) {
                return;
            }
            if (view.containsItem(registryId)) {
                runtimeEntries.put(registryId, entry);
            } else {
                LOGGER.warn("DTC loot catalog skipped missing runtime registry item {}", registryId);
            }
        });
        // The runtime index is built without the non-empty requirement, because filtering by the
        // registry may leave a profile with no entries even though the full catalog passed.
        Map<LootClass, Map<Integer, List<LootDataSnapshot.LootEntry>>> runtimeEligibleIndex =
                buildEligibleIndex(runtimeEntries, profilesByClass, false);
        // Counts superseded IDs over the full catalog, not over runtimeEntries, so the logged
        // number includes entries that were dropped before the registry lookup.
        long count = entriesById.keySet().stream().filter(SurvivalInstinctContentPolicy::isSuperseded).count();
        LOGGER.info(
                "DTC loot currency-only policy excluded {} reviewed Survival Instinct entries; {} remains available as currency",
                count, "b7_core:dollars");
        // Whether the currency item exists at runtime is only recorded in the snapshot as a flag;
        // a missing currency item does not stop the snapshot from being built.
        boolean containsItem = view.containsItem("b7_core:dollars");
        return new LootDataSnapshot(runtimeEntries, profilesByClass, runtimeEligibleIndex,
                "b7_core:dollars", containsItem,
                new LootDataSnapshot.RespawnPolicy(
                        profilesDocument.generationRules().respawnDefault(),
                        profilesDocument.generationRules().respawnAfterDtcDays()),
                generation);
    }

    /**
     * The first require combines the null check with the schema check, so a null document fails
     * with the schema message before any field is dereferenced. The currency must be
     * b7_core:dollars, exclusive, worth one, not merchandise and without a fallback, and every
     * policy flag must hold its required value.
     */
    private static void validateCatalogRoot(LootCatalogDocument document) {
        require(document != null && document.schemaVersion() == 1, "unsupported loot catalog schema");
        require(document.currency() != null, "catalog currency is missing");
        require("b7_core:dollars".equals(document.currency().registryId()),
                "catalog currency must be b7_core:dollars");
        require(document.currency().exclusive(), "catalog currency must be exclusive");
        require(document.currency().nominalValue() == 1, "currency nominal value must be one");
        require(!document.currency().merchandise(), "currency must not be merchandise");
        require(document.currency().fallback() == null, "currency fallback is forbidden");
        LootCatalogDocument.Policies policies = document.policies();
        require(policies != null, "catalog policies are missing");
        require(policies.runtimeRegistryMembershipRequired(), "runtime registry membership must be required");
        require(policies.defaultComponentsOnly(), "only default component patches are supported");
        require(policies.filledContainersForbidden(), "filled containers must remain forbidden");
        require(policies.ownerOrWorldDataForbidden(), "owner/world data must remain forbidden");
        require(policies.missionItemsForbiddenAsOrdinaryLoot(), "mission items must remain forbidden");
        require(policies.tradePermissionIndependentFromLootPermission(),
                "trade and loot permission must remain independent");
        require(policies.moneyCountsAtNominalValueInEveryValueBudget(),
                "money must count at nominal value in every budget");
        // A catalog with fewer than 150 entries is rejected, so for example 149 entries fail even
        // if each one is valid on its own.
        require(document.entries() != null && document.entries().size() >= 150,
                "reviewed loot catalog requires at least 150 entries");
    }

    /**
     * Mirrors the catalog root checks for the profile document and then pins the generation rules
     * to fixed values. Each require that tests for null comes before the lines that dereference
     * the same object.
     */
    private static void validateProfilesRoot(LootProfilesDocument document) {
        require(document != null && document.schemaVersion() == 1, "unsupported loot profile schema");
        require(document.currency() != null, "profile currency is missing");
        require("b7_core:dollars".equals(document.currency().registryId()),
                "profile currency must be b7_core:dollars");
        require(document.currency().exclusive(), "profile currency must be exclusive");
        require(document.currency().nominalValue() == 1, "profile currency nominal value must be one");
        require(document.currency().fallback() == null, "profile currency fallback is forbidden");
        // The tier range must be the list [1, 6] in that order; [6, 1] or [1, 5] fail because
        // List.equals compares element by element.
        require(document.effectiveLootTier() != null
                        && List.of(1, 6).equals(document.effectiveLootTier().tierRange()),
                "effective loot tier range must be [1, 6]");
        require(!document.effectiveLootTier().parallelProgressionSystem(),
                "parallel progression systems are forbidden");
        require(document.globalValueRules() != null && document.globalValueRules().moneyIncludedInTotalValueBudget(),
                "money must be included in total value budgets");
        require(!document.globalValueRules().unpricedItemsAllowed(), "unpriced items are forbidden");
        // Validated here, before any entry is checked against the rarity weights, so that
        // validateEntryRarities can read rarityWeights without further null checks.
        validateGlobalSelectionRules(document.globalSelectionRules());
        require(document.globalMoneyRules() != null, "global money rules are missing");
        require(document.generationRules() != null, "generation rules are missing");
        LootProfilesDocument.GenerationRules rules = document.generationRules();
        require(rules.serverSideOnly(), "loot generation must remain server-side only");
        require(rules.generateOnlyOnFirstSuccessfulOpen(), "loot must generate only on first successful open");
        require(rules.respawnDefault(), "natural loot respawn must be enabled");
        // The respawn delay must be exactly 3 DTC days; 2 or 4 both fail.
        require(rules.respawnAfterDtcDays() == 3, "loot respawn must use exactly three DTC days");
        require("b7_core:active_server_ticks".equals(rules.respawnClock()),
                "loot respawn must use the DTC active-play clock");
        require(rules.respawnRequiresCompletelyEmpty(), "loot respawn must require a completely empty container");
        require(!rules.sleepAdvancesRespawn(), "sleep must not advance loot respawn");
        require(!rules.playerPlacedObjectsGenerateLoot(), "player-placed objects must not generate loot");
        require(!rules.unopenedNodesStoreItemStacks(), "unopened nodes must not store item stacks");
        require(!rules.perTickWork(), "loot generation must not perform per-tick work");
        // Requiring exactly one profile per LootClass constant here, together with the putIfAbsent
        // duplicate check and the key-set comparison in convertProfiles, means each loot class
        // gets exactly one profile.
        require(document.profiles() != null && document.profiles().size() == LootClass.values().length,
                "exactly " + LootClass.values().length + " loot profiles are required");
    }

    /**
     * Converts every catalog entry into a LootEntry while checking it, and keys the result by
     * registry ID in catalog order; a repeated ID fails through the putIfAbsent check at the end
     * of the loop.
     */
    private static Map<String, LootDataSnapshot.LootEntry> convertEntries(LootCatalogDocument document) {
        Map<String, LootDataSnapshot.LootEntry> entries = new LinkedHashMap<>();
        for (LootCatalogDocument.Entry entry : document.entries()) {
            require(entry != null, "null catalog entry");
            String registryId = requireText(entry.registryId(), "registry ID");
            require(REGISTRY_ID.matcher(registryId).matches(), registryId + ": invalid registry ID");
            // The namespace is the text before the first colon; for "b7_core:dollars" that is
            // "b7_core", and the entry's modId must equal it exactly.
            String modId = registryId.substring(0, registryId.indexOf(':'));
            require(modId.equals(entry.modId()), registryId + ": modId does not match namespace");
            require(entry.registryVerified(), registryId + ": registryVerified must be true");
            require(entry.defaultComponentPatchEmpty(), registryId + ": non-default components are forbidden");
            LootCategory category = parse(entry.primaryCategory(), LootCategory::parse, registryId + " category");
            // The primary category's JSON name must also appear among the semantic categories, so
            // an entry's semantic set always includes its own primary category.
            Set<String> semanticCategories = stringSet(entry.semanticCategories(), registryId + " semantic categories");
            require(semanticCategories.contains(category.jsonName()),
                    registryId + ": semantic categories must contain primary category");
            // Tier ranges must lie within 1..6 and must not be inverted; for example 2..5 passes,
            // while 0..3 or 5..2 fail.
            require(entry.minTier() >= 1 && entry.maxTier() <= 6 && entry.minTier() <= entry.maxTier(),
                    registryId + ": invalid tier range");
            require(entry.maxStackSize() > 0, registryId + ": invalid max stack size");
            // The default loot stack cap may be zero only for loot-disabled entries (checked
            // further down) and can never exceed the item's max stack size; for example a cap of
            // 16 with maxStackSize 64 passes, and 65 fails.
            require(entry.defaultLootStackCap() >= 0
                            && entry.defaultLootStackCap() <= entry.maxStackSize(),
                    registryId + ": invalid default loot stack cap");
            require(entry.buyReference() > 0, registryId + ": buyReference must be positive");
            // The sell reference must stay between zero and the buy reference; with buyReference
            // 10, sellReference 10 passes and 11 fails.
            require(entry.sellReference() >= 0 && entry.sellReference() <= entry.buyReference(),
                    registryId + ": sellReference must be in [0, buyReference]");
            // Both rarities are lowercased with Locale.ROOT before they are compared with
            // REVIEWED_RARITIES, so "Rare" is accepted as "rare". Only the reviewed rarity is
            // stored in the entry.
            String rarity = requireText(entry.rarity(), registryId + " reviewed rarity").toLowerCase(Locale.ROOT);
            String runtimeRarity = requireText(entry.runtimeRarity(), registryId + " runtime rarity")
                    .toLowerCase(Locale.ROOT);
            require(REVIEWED_RARITIES.contains(rarity), registryId + ": unknown reviewed rarity " + rarity);
            require(REVIEWED_RARITIES.contains(runtimeRarity), registryId + ": unknown runtime rarity " + runtimeRarity);
            requireText(entry.source(), registryId + " source");
            // enumSet rejects unknown or repeated container names before the partition check runs.
            Set<LootClass> allowedContainers = enumSet(
                    entry.allowedContainers(), LootClass::parse, registryId + " allowedContainers");
            Set<LootClass> forbiddenContainers = enumSet(
                    entry.forbiddenContainers(), LootClass::parse, registryId + " forbiddenContainers");
            // Every loot class must be named exactly once across the two lists; with classes {A,
            // B, C}, allowed {A} and forbidden {B, C} pass, while forbidden {B} (incomplete) or
            // {A, B, C} (overlap) fail.
            require(disjointComplete(allowedContainers, forbiddenContainers, ALL_CLASSES),
                    registryId + ": allowed/forbidden container partition is incomplete or overlapping");
            // Loot-enabled and loot-disabled entries must agree with their other fields: enabled
            // means a positive stack cap, at least one allowed container and no exclusion reason;
            // disabled means a zero cap, no allowed containers and a non-blank exclusion reason.
            if (entry.lootAllowed()) {
                require(entry.defaultLootStackCap() > 0,
                        registryId + ": loot-enabled entry has zero stack cap");
                require(!allowedContainers.isEmpty(), registryId + ": loot-enabled entry has no allowed container");
                require(entry.exclusionReason() == null,
                        registryId + ": loot-enabled entry has an exclusion reason");
            } else {
                require(entry.defaultLootStackCap() == 0,
                        registryId + ": loot-disabled entry has a stack cap");
                require(allowedContainers.isEmpty(),
                        registryId + ": loot-disabled entry has allowed containers");
                require(entry.exclusionReason() != null && !entry.exclusionReason().isBlank(),
                        registryId + ": loot-disabled entry requires an exclusion reason");
            }
            // The currency category and the ID b7_core:dollars must go together in both
            // directions. Any other ID in that category fails, as does b7_core:dollars under any
            // other category, and the currency may be neither tradable nor sellable.
            if (category == LootCategory.CURRENCY) {
                require("b7_core:dollars".equals(registryId),
                        "alternate currency is forbidden: " + registryId);
                require(!entry.tradeAllowed() && !entry.sellable(),
                        "currency cannot be merchandise: " + registryId);
            } else {
                require(!"b7_core:dollars".equals(registryId),
                        "required currency must have the currency category");
            }
            // The display name is checked for blankness inside the constructor call, so a blank
            // name fails before putIfAbsent runs. A non-null result from putIfAbsent means the ID
            // was already present, which is reported as a duplicate.
            require(entries.putIfAbsent(registryId, new LootDataSnapshot.LootEntry(
                    registryId, modId, requireText(entry.displayName(), registryId + " displayName"), category,
                    semanticCategories, entry.minTier(), entry.maxTier(), entry.maxStackSize(),
                    entry.defaultLootStackCap(), entry.buyReference(), entry.sellReference(),
                    rarity, allowedContainers, forbiddenContainers, entry.lootAllowed(), entry.tradeAllowed(),
                    entry.sellable(), entry.exclusionReason(), entry.source())) == null,
                    "duplicate catalog registry ID " + registryId);
        }
        return entries;
    }

    /**
     * Builds one LootProfile per loot class in an EnumMap, checking each profile's fields and
     * validating its special rules against the finished record.
     */
    private static Map<LootClass, LootDataSnapshot.LootProfile> convertProfiles(LootProfilesDocument document) {
        Map<LootClass, LootDataSnapshot.LootProfile> profilesByClass = new EnumMap<>(LootClass.class);
        for (LootProfilesDocument.Profile profile : document.profiles()) {
            require(profile != null, "null loot profile");
            LootClass lootClass = parse(profile.id(), LootClass::parse, "profile ID");
            // The mode name is matched without regard to case against LootDataSnapshot.Mode; the
            // branch further down treats every mode other than LOOT as the shop case.
            LootDataSnapshot.Mode mode = parseMode(profile.mode(), lootClass);
            Set<LootCategory> allowedCategories = enumSet(
                    profile.allowedCategories(), LootCategory::parse, lootClass + " allowedCategories");
            Set<LootCategory> forbiddenCategories = enumSet(
                    profile.forbiddenCategories(), LootCategory::parse, lootClass + " forbiddenCategories");
            // Categories must be partitioned the same way as containers: each LootCategory appears
            // in exactly one of the two lists.
            require(disjointComplete(allowedCategories, forbiddenCategories, ALL_CATEGORIES),
                    lootClass + ": category partition is incomplete or overlapping");
            Set<String> requiredSemanticCategories = stringSet(
                    profile.requiredSemanticCategoriesAny(), lootClass + " required semantic categories");
            Set<String> forbiddenSemanticCategories = stringSet(
                    profile.forbiddenSemanticCategories(), lootClass + " forbidden semantic categories");
            // Semantic requirements and prohibitions may not share a name, because an entry
            // matched by the shared name would be both required and excluded.
            require(Collections.disjoint(requiredSemanticCategories, forbiddenSemanticCategories),
                    lootClass + ": semantic requirements overlap semantic prohibitions");
            require(profile.minLootTier() >= 1 && profile.maxLootTier() <= 6
                            && profile.minLootTier() <= profile.maxLootTier(),
                    lootClass + ": invalid profile tier range");
            require(profile.money() != null, lootClass + ": money rule is missing");
            require("b7_core:dollars".equals(profile.money().currency()),
                    lootClass + ": alternate money currency is forbidden");
            require(probability(profile.money().chance()), lootClass + ": invalid money chance");
            require(fraction(profile.money().maximumMissionRewardFraction()),
                    lootClass + ": invalid money budget fraction");
            // A profile that forbids money must also set its money chance and budget fraction to
            // exactly 0.0, so a disabled money rule cannot carry leftover values.
            if (!profile.money().allowed()) {
                require(profile.money().chance() == 0.0 && profile.money().maximumMissionRewardFraction() == 0.0,
                        lootClass + ": forbidden money must have zero chance and budget");
            }
            // These defaults are what SHOP profiles keep: empty-chance bounds of 0.0 and null
            // stack caps, value budget and shop rules. Only the matching branch below fills them
            // in.
            double emptyChanceMin = 0.0;
            double emptyChanceMax = 0.0;
            LootDataSnapshot.StackCaps caps = null;
            LootDataSnapshot.ValueBudget budget = null;
            LootDataSnapshot.ShopRules shopRules = null;
            if (mode == LootDataSnapshot.Mode.LOOT) {
                require(!lootClass.vendingShop(), "vending shop must not use LOOT mode");
                require(profile.lootGenerationEnabled(), lootClass + ": LOOT mode must enable generation");
                require(!profile.freeLoot(), lootClass + ": freeLoot is reserved for SHOP validation");
                require(probability(profile.emptyChance()), lootClass + ": invalid empty chance");
                require(profile.acceptedEmptyChanceRange() != null
                                && profile.acceptedEmptyChanceRange().size() == 2,
                        lootClass + ": accepted empty chance range is missing");
                // The accepted range is read as [min, max]; with range [0.2, 0.5], an emptyChance
                // of 0.3 passes, while 0.6 fails, and so does a reversed range [0.5, 0.2].
                emptyChanceMin = profile.acceptedEmptyChanceRange().get(0);
                emptyChanceMax = profile.acceptedEmptyChanceRange().get(1);
                require(probability(emptyChanceMin) && probability(emptyChanceMax)
                                && emptyChanceMin <= emptyChanceMax
                                && profile.emptyChance() >= emptyChanceMin
                                && profile.emptyChance() <= emptyChanceMax,
                        lootClass + ": empty chance is outside its accepted range");
                require(profile.rollsWhenNotEmpty() != null
                                && profile.rollsWhenNotEmpty().min() >= 1
                                && profile.rollsWhenNotEmpty().max() >= profile.rollsWhenNotEmpty().min(),
                        lootClass + ": invalid non-empty roll range");
                // The distinct-stack limit must sit inside the roll range; with rolls 1..3, a
                // maxDistinctStacks of 0 or 4 fails and 2 passes.
                require(profile.maxDistinctStacks() >= profile.rollsWhenNotEmpty().min()
                                && profile.maxDistinctStacks() <= profile.rollsWhenNotEmpty().max(),
                        lootClass + ": maxDistinctStacks must be within the roll range");
                caps = convertStackCaps(profile.maxPerStack(), lootClass);
                require(profile.valueBudget() != null, lootClass + ": value budget is missing");
                require("buyReference".equals(profile.valueBudget().referenceField()),
                        lootClass + ": unsupported budget reference field");
                // The budget fraction must lie in (0, 1]: 0.0 is rejected, while 1.0 is allowed.
                require(profile.valueBudget().missionRewardFraction() > 0.0
                                && profile.valueBudget().missionRewardFraction() <= 1.0,
                        lootClass + ": invalid value budget fraction");
                require(profile.valueBudget().moneyIncludedAtNominalValue(),
                        lootClass + ": money must count toward the value budget");
                require(!profile.valueBudget().allowSingleItemOverBudget(),
                        lootClass + ": single-item over-budget exception is forbidden");
                // The second argument is always true, because the check two lines above already
                // required money to count at nominal value.
                budget = new LootDataSnapshot.ValueBudget(profile.valueBudget().missionRewardFraction(), true);
                require(profile.shopRules() == null, lootClass + ": LOOT mode cannot contain shop rules");
            } else {
                // Any non-LOOT mode is accepted only for the vending class, which must have loot
                // generation and free loot off, a zero empty chance, zero rolls and stacks, and no
                // stack caps or value budget.
                require(lootClass.vendingShop(), "only DRINK_VENDING_MACHINE_SHOP may use SHOP mode");
                require(!profile.lootGenerationEnabled() && !profile.freeLoot(),
                        "vending shop must disable free loot generation");
                require(profile.emptyChance() == 0.0, "vending emptyChance must be zero");
                require(profile.rollsWhenNotEmpty() != null
                                && profile.rollsWhenNotEmpty().min() == 0
                                && profile.rollsWhenNotEmpty().max() == 0
                                && profile.maxDistinctStacks() == 0,
                        "vending shop must have zero loot rolls and stacks");
                require(profile.valueBudget() == null && profile.maxPerStack() == null,
                        "vending shop cannot define free-loot stack or value rules");
                require(profile.shopRules() != null, "vending shop rules are missing");
                require("b7_core:dollars".equals(profile.shopRules().currency()),
                        "vending shop currency must be b7_core:dollars");
                require(profile.shopRules().offerCount() != null && profile.shopRules().offerCount().min() >= 1
                                && profile.shopRules().offerCount().max() >= profile.shopRules().offerCount().min(),
                        "vending offer count is invalid");
                require(!profile.shopRules().sellToMachine(), "selling to the vending machine is forbidden");
                require(!profile.shopRules().dropInventoryOrPaidMoneyWhenBroken(),
                        "vending machine must not drop stock or paid money");
                // The price formula is compared as an exact string, so any difference in spacing
                // or wording fails even if it means the same thing.
                require("max(buyReference, sellReference + 1)".equals(profile.shopRules().priceFormula()),
                        "vending price formula is not fail-safe");
                // The two false arguments match the sellToMachine and drop-on-break flags, which
                // the checks just above already required to be false.
                shopRules = new LootDataSnapshot.ShopRules(
                        profile.shopRules().offerCount().min(), profile.shopRules().offerCount().max(),
                        requireText(profile.shopRules().guaranteedOffer(), "vending guaranteedOffer"),
                        requireText(profile.shopRules().stockRefreshEpoch(), "vending stockRefreshEpoch"),
                        profile.shopRules().priceFormula(), false, false);
            }
            // Selection rules are converted for both modes and checked against this profile's
            // allowed categories, so a weight or cap may not name a forbidden category.
            LootDataSnapshot.SelectionRules selectionRules = convertSelectionRules(
                    document.globalSelectionRules(), profile.selectionRules(), lootClass, allowedCategories);
            // A null specialRules list becomes an empty list, so validateSpecialRules and later
            // readers can iterate it without a null check.
            LootDataSnapshot.LootProfile lootProfile = new LootDataSnapshot.LootProfile(
                    lootClass, mode, profile.lootGenerationEnabled(), profile.freeLoot(), profile.emptyChance(),
                    emptyChanceMin, emptyChanceMax, profile.rollsWhenNotEmpty().min(),
                    profile.rollsWhenNotEmpty().max(), profile.maxDistinctStacks(), profile.minLootTier(),
                    profile.maxLootTier(), allowedCategories, forbiddenCategories, requiredSemanticCategories,
                    forbiddenSemanticCategories, caps, budget,
                    new LootDataSnapshot.MoneyRule(profile.money().allowed(), profile.money().chance(),
                            profile.money().maximumMissionRewardFraction(),
                            profile.money().separateFromItemCategoryRolls()),
                    shopRules, selectionRules,
                    profile.specialRules() == null ? List.of() : profile.specialRules());
            // Special rules are checked against the finished record rather than the raw document,
            // so they see converted values such as the parsed category sets and the maxTotalItems
            // default.
            validateSpecialRules(lootProfile);
            require(profilesByClass.putIfAbsent(lootClass, lootProfile) == null,
                    "duplicate loot profile " + lootClass);
        }
        // Extra safety on top of the count check in validateProfilesRoot: the keys must equal
        // every LootClass constant.
        require(profilesByClass.keySet().equals(ALL_CLASSES), "loot profiles do not cover every loot class exactly once");
        return profilesByClass;
    }

    /**
     * Cross-checks entries against the global selection rules: every rarity must have a weight,
     * and loot-enabled entries must carry a "tier_N" semantic that matches their minimum tier.
     */
    private static void validateEntryRarities(Map<String, LootDataSnapshot.LootEntry> entriesById,
            LootProfilesDocument.GlobalSelectionRules rules) {
        for (LootDataSnapshot.LootEntry entry : entriesById.values()) {
            require(rules.rarityWeights().containsKey(entry.rarity()),
                    entry.registryId() + ": audited rarity has no configured runtime weight: " + entry.rarity());
            if (entry.lootAllowed()) {
                // For an entry with minTier 3 this builds "tier_3", which must appear among the
                // entry's semantic categories.
                String tierSemantic = "tier_" + entry.minTier();
                require(entry.semanticCategories().contains(tierSemantic),
                        entry.registryId() + ": minimum tier does not match audited tier semantic " + tierSemantic);
            }
            // Weapons whose rarity is listed as high-grade (rare or epic, as fixed by
            // validateGlobalSelectionRules) must start at tier 4 or later; a rare weapon with
            // minTier 3 fails.
            if (entry.category() == LootCategory.WEAPON && rules.highGradeWeaponRarities().contains(entry.rarity())) {
                require(entry.minTier() >= 4,
                        entry.registryId() + ": high-grade weapon is not absolutely gated to tier 4+");
            }
        }
    }

    /**
     * The weight map must have exactly the four reviewed rarity keys, each weight must be positive
     * and finite, and the weights must strictly decrease.
     */
    private static void validateGlobalSelectionRules(LootProfilesDocument.GlobalSelectionRules rules) {
        require(rules != null && rules.rarityWeights() != null, "global rarity weights are missing");
        require(rules.rarityWeights().keySet().equals(REVIEWED_RARITIES),
                "global rarity weights must cover common, uncommon, rare and epic exactly");
        double commonWeight = positiveWeight(rules.rarityWeights().get("common"), "common rarity weight");
        double uncommonWeight = positiveWeight(rules.rarityWeights().get("uncommon"), "uncommon rarity weight");
        double rareWeight = positiveWeight(rules.rarityWeights().get("rare"), "rare rarity weight");
        double epicWeight = positiveWeight(rules.rarityWeights().get("epic"), "epic rarity weight");
        // For example 60, 25, 10, 5 passes, while 60, 25, 25, 5 fails because equal neighbours are
        // not strictly decreasing.
        require(commonWeight > uncommonWeight && uncommonWeight > rareWeight && rareWeight > epicWeight,
                "rarity weights must strictly decrease common > uncommon > rare > epic");
        // The list is compared as a set, so order and repeats do not matter; Set.copyOf throws
        // NullPointerException if the list holds a null element.
        require(rules.highGradeWeaponRarities() != null
                        && Set.copyOf(rules.highGradeWeaponRarities()).equals(Set.of("rare", "epic")),
                "high-grade weapon rarities must be exactly rare and epic");
    }

    /**
     * Merges one profile's optional selection rules with the global rarity rules. With no profile
     * rules, both weapon chances stay 0.0, the high-grade minimum tier stays 4 and maxTotalItems
     * is Integer.MAX_VALUE, meaning no item limit.
     */
    private static LootDataSnapshot.SelectionRules convertSelectionRules(
            LootProfilesDocument.GlobalSelectionRules rules, LootProfilesDocument.SelectionRules profileRules,
            LootClass lootClass, Set<LootCategory> allowedCategories) {
        Map<LootCategory, Double> categoryWeights = new EnumMap<>(LootCategory.class);
        Map<String, Double> semanticWeights = new LinkedHashMap<>();
        Map<LootCategory, Double> categoryOpeningChanceCaps = new EnumMap<>(LootCategory.class);
        Map<String, Double> semanticOpeningChanceCaps = new LinkedHashMap<>();
        double simpleWeaponOpeningChance = 0.0;
        double highGradeWeaponOpeningChance = 0.0;
        int highGradeWeaponMinimumTier = 4;
        int maxTotalItems = Integer.MAX_VALUE;
        if (profileRules != null) {
            if (profileRules.categoryWeights() != null) {
                // Category names are parsed, so two different names that parse to the same
                // category are caught as duplicates by putIfAbsent.
                profileRules.categoryWeights().forEach((categoryName, weight) -> {
                    LootCategory category = parse(categoryName, LootCategory::parse, lootClass + " category weight");
                    require(allowedCategories.contains(category),
                            lootClass + ": weighted category is not allowed: " + category);
                    require(categoryWeights.putIfAbsent(category, positiveWeight(
                            weight, lootClass + " category weight " + category)) == null,
                            lootClass + ": duplicate category weight " + category);
                });
            }
            if (profileRules.semanticWeights() != null) {
                profileRules.semanticWeights().forEach((semanticName, weight) -> {
                    String semantic = requireText(semanticName, lootClass + " semantic weight");
                    require(semanticWeights.putIfAbsent(semantic, positiveWeight(
                            weight, lootClass + " semantic weight " + semantic)) == null,
                            lootClass + ": duplicate semantic weight " + semantic);
                });
            }
            if (profileRules.categoryOpeningChanceCaps() != null) {
                profileRules.categoryOpeningChanceCaps().forEach((categoryName, cap) -> {
                    LootCategory category = parse(categoryName, LootCategory::parse, lootClass + " category chance cap");
                    require(allowedCategories.contains(category),
                            lootClass + ": capped category is not allowed: " + category);
                    // Weapon chances may only be set through the simple and high-grade weapon
                    // fields, so a plain category cap for WEAPON is rejected.
                    require(category != LootCategory.WEAPON,
                            lootClass + ": weapon probability must use dedicated simple/high-grade gates");
                    require(cap != null && probability(cap),
                            lootClass + ": invalid category opening chance cap for " + category);
                    require(categoryOpeningChanceCaps.putIfAbsent(category, cap) == null,
                            lootClass + ": duplicate category chance cap " + category);
                });
            }
            if (profileRules.semanticOpeningChanceCaps() != null) {
                profileRules.semanticOpeningChanceCaps().forEach((semanticName, cap) -> {
                    String semantic = requireText(semanticName, lootClass + " semantic chance cap");
                    require(cap != null && probability(cap),
                            lootClass + ": invalid semantic opening chance cap for " + semantic);
                    require(semanticOpeningChanceCaps.putIfAbsent(semantic, cap) == null,
                            lootClass + ": duplicate semantic chance cap " + semantic);
                });
            }
            simpleWeaponOpeningChance = profileRules.simpleWeaponOpeningChance();
            highGradeWeaponOpeningChance = profileRules.highGradeWeaponOpeningChance();
            highGradeWeaponMinimumTier = profileRules.highGradeWeaponMinimumTier();
            // maxTotalItems is optional; when it is present it must be at least 1, otherwise the
            // Integer.MAX_VALUE default stays.
            if (profileRules.maxTotalItems() != null) {
                require(profileRules.maxTotalItems() > 0, lootClass + ": maxTotalItems must be positive");
                maxTotalItems = profileRules.maxTotalItems();
            }
        }
        // These caps apply to every profile: the simple weapon chance may not exceed 0.5% (0.005)
        // and the high-grade chance may not exceed 0.05% (0.0005).
        require(probability(simpleWeaponOpeningChance) && simpleWeaponOpeningChance <= 0.005,
                lootClass + ": simple complete-weapon chance exceeds 0.5%");
        require(probability(highGradeWeaponOpeningChance) && highGradeWeaponOpeningChance <= 0.0005,
                lootClass + ": high-grade complete-weapon chance exceeds 0.05%");
        require(highGradeWeaponMinimumTier >= 1 && highGradeWeaponMinimumTier <= 6,
                lootClass + ": invalid high-grade weapon minimum tier");
        // A profile that allows weapons needs explicit profile rules with a simple weapon chance
        // of at least 0.1%, so weapon-enabled profiles fall in the 0.001 to 0.005 band. A profile
        // that forbids weapons must keep both weapon chances at zero.
        if (allowedCategories.contains(LootCategory.WEAPON)) {
            require(profileRules != null && simpleWeaponOpeningChance >= 0.001,
                    lootClass + ": weapon-enabled profile requires a dedicated 0.1%-0.5% simple-weapon gate");
        } else {
            require(simpleWeaponOpeningChance == 0.0 && highGradeWeaponOpeningChance == 0.0,
                    lootClass + ": weapon-forbidden profile has a weapon gate");
        }
        // Copies the global rarity weights into a new map with lowercased keys, so each profile's
        // SelectionRules gets its own map instead of sharing the document's map.
        Map<String, Double> rarityWeights = new LinkedHashMap<>();
        rules.rarityWeights().forEach((rarityName, weight) ->
                rarityWeights.put(rarityName.toLowerCase(Locale.ROOT), weight));
        return new LootDataSnapshot.SelectionRules(categoryWeights, semanticWeights,
                categoryOpeningChanceCaps, semanticOpeningChanceCaps, rarityWeights,
                Set.copyOf(rules.highGradeWeaponRarities()), simpleWeaponOpeningChance,
                highGradeWeaponOpeningChance, highGradeWeaponMinimumTier, maxTotalItems);
    }

    /**
     * Every rule text must be known and appear only once. Some texts then require matching
     * concrete settings, while the remaining known texts are accepted by membership alone.
     */
    private static void validateSpecialRules(LootDataSnapshot.LootProfile profile) {
        Set<String> seen = new LinkedHashSet<>();
        for (String specialRule : profile.specialRules()) {
            String ruleText = requireText(specialRule, profile.lootClass() + " special rule");
            require(KNOWN_SPECIAL_RULES.contains(ruleText),
                    profile.lootClass() + ": unknown/inert special rule " + ruleText);
            require(seen.add(ruleText), profile.lootClass() + ": duplicate special rule " + ruleText);
        }
        if (seen.contains("money forbidden")) {
            require(!profile.money().allowed(), profile.lootClass() + ": money-forbidden special rule is not enforced");
        }
        if (seen.contains("weapons forbidden")) {
            require(profile.forbiddenCategories().contains(LootCategory.WEAPON),
                    profile.lootClass() + ": weapon-forbidden special rule is not enforced");
        }
        // The two equipment texts check the same thing: WEAPON, ARMOR and TOOL must all be in the
        // forbidden categories.
        if (seen.contains("weapons, armor and tools forbidden")) {
            require(profile.forbiddenCategories().containsAll(
                            Set.of(LootCategory.WEAPON, LootCategory.ARMOR, LootCategory.TOOL)),
                    profile.lootClass() + ": fridge/freezer equipment prohibition is not enforced");
        }
        if (seen.contains("no weapons, armor or high-grade tools")) {
            require(profile.forbiddenCategories().containsAll(
                            Set.of(LootCategory.WEAPON, LootCategory.ARMOR, LootCategory.TOOL)),
                    profile.lootClass() + ": kitchen equipment prohibition is not enforced");
        }
        if (seen.contains("money, fresh food, drinks, weapons and medicine forbidden")) {
            require(!profile.money().allowed() && profile.forbiddenCategories().containsAll(
                            Set.of(LootCategory.FOOD, LootCategory.DRINK, LootCategory.WEAPON, LootCategory.MEDICINE)),
                    profile.lootClass() + ": toilet prohibition rule is not enforced");
        }
        if (seen.contains("no food")) {
            require(profile.forbiddenCategories().contains(LootCategory.FOOD),
                    profile.lootClass() + ": no-food special rule is not enforced");
        }
        // The single-item rule needs both limits at one, maxDistinctStacks == 1 and maxTotalItems
        // == 1; leaving maxTotalItems at its unlimited default fails.
        if (seen.contains("exactly zero or one item")) {
            require(profile.maxDistinctStacks() == 1 && profile.selectionRules().maxTotalItems() == 1,
                    profile.lootClass() + ": single-item special rule is not enforced");
        }
        // For example a money chance of 0.01 passes and 0.02 fails.
        if (seen.contains("money is very rare")) {
            require(profile.money().chance() <= 0.01,
                    profile.lootClass() + ": very-rare money rule exceeds 1%");
        }
        // Both food and rotten food must outweigh drinks. categoryWeight is read for categories
        // that may not have a configured weight, so the result depends on how
        // LootDataSnapshot.SelectionRules handles a missing weight.
        if (seen.contains("prefer preserved, raw or spoiled food")) {
            require(profile.selectionRules().categoryWeight(LootCategory.FOOD)
                            > profile.selectionRules().categoryWeight(LootCategory.DRINK)
                            && profile.selectionRules().categoryWeight(LootCategory.ROTTEN_FOOD)
                            > profile.selectionRules().categoryWeight(LootCategory.DRINK),
                    profile.lootClass() + ": freezer preference weights are not enforced");
        }
        // The two texts are treated as the same rule: FOOD must outweigh SEED.
        if (seen.contains("prefer shelf-stable and canned food")
                || seen.contains("shelf-stable food preferred")) {
            require(profile.selectionRules().categoryWeight(LootCategory.FOOD)
                            > profile.selectionRules().categoryWeight(LootCategory.SEED),
                    profile.lootClass() + ": shelf-stable food preference is not enforced");
        }
        // The allowed category set must be exactly EMPTY_CONTAINER; a profile that also allows
        // DRINK fails.
        if (seen.contains("only empty bowls or bottles in this first conservative profile")) {
            require(profile.allowedCategories().equals(Set.of(LootCategory.EMPTY_CONTAINER)),
                    profile.lootClass() + ": sink empty-container rule is not enforced");
        }
        // The prefix match covers both known "complete weapons require" texts, and each needs a
        // simple weapon chance between 0.1% and 0.5%.
        if (seen.stream().anyMatch(rule -> rule.startsWith("complete weapons require"))) {
            require(profile.selectionRules().simpleWeaponOpeningChance() >= 0.001
                            && profile.selectionRules().simpleWeaponOpeningChance() <= 0.005,
                    profile.lootClass() + ": dedicated simple-weapon rule is not configured");
        }
        if (seen.contains("complete simple weapon extremely rare")) {
            require(profile.selectionRules().simpleWeaponOpeningChance() <= 0.005,
                    profile.lootClass() + ": vehicle simple-weapon gate exceeds 0.5%");
        }
        if (seen.contains("ammunition very rare")) {
            // A missing ammunition cap counts as 1.0, so this rule needs an explicit cap of 4% or
            // less; 0.05 fails.
            require(profile.selectionRules().categoryOpeningChanceCaps()
                            .getOrDefault(LootCategory.AMMUNITION, 1.0D) <= 0.04D,
                    profile.lootClass() + ": ammunition special rule exceeds 4%");
        }
        if (seen.contains("high-grade weapon excluded by max tier 5")) {
            require(profile.maxLootTier() <= 5
                            && profile.selectionRules().highGradeWeaponOpeningChance() == 0.0,
                    profile.lootClass() + ": high-grade vehicle weapons are not excluded");
        }
        if (seen.contains("strong medicine is rare and tier-gated")) {
            // Same pattern as ammunition: with no "advanced_medicine" cap the default of 1.0
            // fails, so an explicit cap of at most 0.08 is required.
            require(profile.selectionRules().semanticOpeningChanceCaps()
                            .getOrDefault("advanced_medicine", 1.0D) <= 0.08D,
                    profile.lootClass() + ": advanced-medicine special rule exceeds 8%");
        }
        if (seen.contains("tools are normally single and may be generated damaged")) {
            require(profile.stackCaps().cap(LootCategory.TOOL) == 1,
                    profile.lootClass() + ": single-tool special rule is not enforced");
        }
        // The vending texts pin the mode in both directions: "never generates free opening loot"
        // requires SHOP mode with generation off, and the two free-loot texts require LOOT mode on
        // a class that is not a vending shop.
        if (seen.contains("never generates free opening loot")) {
            require(profile.mode() == LootDataSnapshot.Mode.SHOP
                            && !profile.lootGenerationEnabled() && !profile.freeLoot(),
                    profile.lootClass() + ": vending free-loot prohibition is not enforced");
        }
        if (seen.contains("free loot; never uses vending stock")
                || seen.contains("free dispenser profile; distinct from vending machine IDs")) {
            require(profile.mode() == LootDataSnapshot.Mode.LOOT && !profile.lootClass().vendingShop(),
                    profile.lootClass() + ": free-loot/vending separation is not enforced");
        }
    }

    /**
     * Rejects null, NaN, infinite, zero and negative weights, and returns the value unboxed so
     * callers can compare it directly.
     */
    private static double positiveWeight(Double weight, String description) {
        require(weight != null && Double.isFinite(weight) && weight > 0.0,
                description + " must be positive and finite");
        return weight;
    }

    /**
     * Requires stack caps with a positive default and a non-null map of positive per-category
     * overrides; two names that parse to the same category fail as duplicates.
     */
    private static LootDataSnapshot.StackCaps convertStackCaps(
            LootProfilesDocument.StackCaps caps, LootClass lootClass) {
        require(caps != null && caps.defaultValue() > 0, lootClass + ": invalid default stack cap");
        EnumMap<LootCategory, Integer> categoryOverrides = new EnumMap<>(LootCategory.class);
        require(caps.categoryOverrides() != null, lootClass + ": category stack caps are missing");
        caps.categoryOverrides().forEach((categoryName, limit) -> {
            LootCategory category = parse(categoryName, LootCategory::parse, lootClass + " stack-cap category");
            require(limit != null && limit > 0, lootClass + ": invalid stack cap for " + category);
            require(categoryOverrides.putIfAbsent(category, limit) == null,
                    lootClass + ": duplicate stack cap for " + category);
        });
        return new LootDataSnapshot.StackCaps(caps.defaultValue(), categoryOverrides);
    }

    /**
     * There must be exactly one entry for which LootEntry.currency() is true, and it must be
     * b7_core:dollars. Its allowed containers must equal exactly the set of classes whose profile
     * allows money, so the catalog and the profiles agree on where money may drop.
     */
    private static void validateCurrencyEntry(Map<String, LootDataSnapshot.LootEntry> entriesById,
            Map<LootClass, LootDataSnapshot.LootProfile> profilesByClass) {
        List<LootDataSnapshot.LootEntry> currencyEntries = entriesById.values().stream()
                .filter(LootDataSnapshot.LootEntry::currency).toList();
        require(currencyEntries.size() == 1, "catalog must contain exactly one currency entry");
        LootDataSnapshot.LootEntry currency = currencyEntries.get(0);
        require("b7_core:dollars".equals(currency.registryId()),
                "alternate currency is forbidden");
        EnumSet<LootClass> moneyClasses = EnumSet.noneOf(LootClass.class);
        profilesByClass.values().stream().filter(profile -> profile.money().allowed())
                .forEach(profile -> moneyClasses.add(profile.lootClass()));
        require(currency.allowedContainers().equals(moneyClasses),
                "money container allowlist must exactly match profile money rules");
    }

    /**
     * Checks the global money caps, makes sure the global forbidden-class list matches the
     * per-profile money flags in both directions, and keeps each money-allowing profile under the
     * cap for its class.
     */
    private static void validateGlobalMoneyPolicy(LootProfilesDocument document,
            Map<LootClass, LootDataSnapshot.LootProfile> profilesByClass) {
        LootProfilesDocument.GlobalMoneyRules rules = document.globalMoneyRules();
        require(rules.ordinaryNodeMaximumMissionRewardFraction() >= 0.0
                        && rules.ordinaryNodeMaximumMissionRewardFraction() <= 0.05,
                "ordinary-node money cap may not exceed 5% of mission reward");
        require(rules.safeOrCashRegisterMaximumMissionRewardFraction() >= 0.0
                        && rules.safeOrCashRegisterMaximumMissionRewardFraction() <= 0.10,
                "safe/register money cap may not exceed 10% of mission reward");
        Set<LootClass> forbiddenClasses = enumSet(
                rules.forbiddenClasses(), LootClass::parse, "global money forbiddenClasses");
        EnumSet<LootClass> unmoneyedClasses = EnumSet.noneOf(LootClass.class);
        profilesByClass.values().stream().filter(profile -> !profile.money().allowed())
                .forEach(profile -> unmoneyedClasses.add(profile.lootClass()));
        require(forbiddenClasses.equals(unmoneyedClasses),
                "global money forbiddenClasses must exactly match per-profile money rules");
        for (LootDataSnapshot.LootProfile profile : profilesByClass.values()) {
            if (!profile.money().allowed()) {
                continue;
            }
            // SAFE and CASH_REGISTER get the higher cap, up to 10%, and every other class gets the
            // ordinary cap, up to 5%. For example, with an ordinary cap of 0.05, a profile
            // fraction of 0.06 fails.
            double classCap = profile.lootClass() == LootClass.SAFE
                    || profile.lootClass() == LootClass.CASH_REGISTER
                    ? rules.safeOrCashRegisterMaximumMissionRewardFraction()
                    : rules.ordinaryNodeMaximumMissionRewardFraction();
            require(profile.money().maximumMissionRewardFraction() <= classCap,
                    profile.lootClass() + ": money cap exceeds global class cap");
        }
    }

    /**
     * Maps each loot class to a map of tiers 1 through 6, each holding an unmodifiable list of
     * eligible entries. Every tier key is present, and tiers the profile does not permit map to an
     * empty list.
     */
    private static Map<LootClass, Map<Integer, List<LootDataSnapshot.LootEntry>>> buildEligibleIndex(
            Map<String, LootDataSnapshot.LootEntry> entriesById,
            Map<LootClass, LootDataSnapshot.LootProfile> profilesByClass,
            boolean requireLootEntries) {
        // Lists are sorted by buyReference and then by registry ID; two entries priced 5, "a:x"
        // and "a:b", end up with "a:b" first, so the order does not depend on the catalog order.
        Comparator<LootDataSnapshot.LootEntry> comparator = Comparator
                .comparingInt(LootDataSnapshot.LootEntry::buyReference)
                .thenComparing(LootDataSnapshot.LootEntry::registryId);
        Map<LootClass, Map<Integer, List<LootDataSnapshot.LootEntry>>> index = new EnumMap<>(LootClass.class);
        for (LootClass lootClass : LootClass.values()) {
            LootDataSnapshot.LootProfile profile = profilesByClass.get(lootClass);
            Map<Integer, List<LootDataSnapshot.LootEntry>> tierIndex = new LinkedHashMap<>();
            boolean anyEligible = false;
            for (int tier = 1; tier <= 6; tier++) {
                List<LootDataSnapshot.LootEntry> list = new ArrayList<>();
                if (profile.tierPermitted(tier)) {
                    for (LootDataSnapshot.LootEntry entry : entriesById.values()) {
                        if (eligible(entry, profile, tier)) {
                            list.add(entry);
                        }
                    }
                    list.sort(comparator);
                    anyEligible |= !list.isEmpty();
                }
                tierIndex.put(tier, List.copyOf(list));
            }
            // Only applies when requireLootEntries is true: a LOOT profile must have an eligible
            // entry in at least one tier, unless it can fall back to money.
            if (requireLootEntries && profile.mode() == LootDataSnapshot.Mode.LOOT) {
                require(anyEligible || profile.money().allowed(), lootClass + ": no eligible loot entries");
            }
            index.put(lootClass, tierIndex);
        }
        return index;
    }

    /**
     * Package-visible test for whether an entry may appear in a profile's container at a tier. It
     * returns false as soon as any check fails: loot flag, currency, tier permission, entry tier
     * range, container lists, category lists and forbidden semantics.
     */
    static boolean eligible(LootDataSnapshot.LootEntry entry,
            LootDataSnapshot.LootProfile profile, int tier) {
        if (!entry.lootAllowed() || entry.currency() || !profile.tierPermitted(tier)) {
            return false;
        }
        if (tier < entry.minTier() || tier > entry.maxTier()) {
            return false;
        }
        if (!entry.allowedContainers().contains(profile.lootClass())
                || entry.forbiddenContainers().contains(profile.lootClass())) {
            return false;
        }
        if (!profile.allowedCategories().contains(entry.category())
                || profile.forbiddenCategories().contains(entry.category())) {
            return false;
        }
        if (!Collections.disjoint(entry.semanticCategories(), profile.forbiddenSemanticCategories())) {
            return false;
        }
        // An empty required-semantic set means no requirement; otherwise the entry needs at least
        // one of the listed semantics, not all of them.
        return profile.requiredSemanticCategoriesAny().isEmpty()
                || !Collections.disjoint(entry.semanticCategories(), profile.requiredSemanticCategoriesAny());
    }

    /**
     * The guaranteed vending offer must be a catalog drink that can be traded and is not currency,
     * and it must appear in the full-catalog vending index at every tier from 1 to 6. Tiers the
     * vending profile does not permit therefore cause a failure.
     */
    private static void validateVending(LootDataSnapshot.LootProfile profile,
            Map<String, LootDataSnapshot.LootEntry> entriesById,
            Map<LootClass, Map<Integer, List<LootDataSnapshot.LootEntry>>> eligibleIndex) {
        require(profile != null && profile.mode() == LootDataSnapshot.Mode.SHOP
                        && !profile.lootGenerationEnabled() && !profile.freeLoot(),
                "vending profile must never generate free loot");
        LootDataSnapshot.LootEntry entry = entriesById.get(profile.shopRules().guaranteedOffer());
        require(entry != null && entry.category() == LootCategory.DRINK
                        && entry.tradeAllowed() && !entry.currency(),
                "vending guaranteed offer is not a reviewed tradable drink");
        for (int tier = 1; tier <= 6; tier++) {
            require(eligibleIndex.get(LootClass.DRINK_VENDING_MACHINE_SHOP).get(tier).contains(entry),
                    "vending guaranteed offer is not eligible at tier " + tier);
        }
    }

    /**
     * Modes are matched without regard to case; an unknown name is rethrown with the loot class in
     * the message and the original exception as its cause.
     */
    private static LootDataSnapshot.Mode parseMode(String modeName, LootClass lootClass) {
        require(modeName != null, lootClass + ": mode is missing");
        try {
            return LootDataSnapshot.Mode.valueOf(modeName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(lootClass + ": unknown mode " + modeName, e);
        }
    }

    /**
     * Accepts finite values in [0, 1], inclusive at both ends; NaN and infinities are rejected.
     */
    private static boolean probability(double value) {
        return Double.isFinite(value) && value >= 0.0 && value <= 1.0;
    }

    private static boolean fraction(double value) {
        return probability(value);
    }

    /**
     * Parses each name, rejects repeats after parsing, and returns Set.copyOf, which gives an
     * unmodifiable set.
     */
    private static <T> Set<T> enumSet(List<String> names,
            Function<String, T> function, String description) {
        require(names != null, description + " is missing");
        Set<T> set = new LinkedHashSet<>();
        for (String name : names) {
            require(set.add(parse(name, function, description)), description + " contains duplicate " + name);
        }
        return Set.copyOf(set);
    }

    /**
     * Duplicate detection is exact and case-sensitive, so "Food" and "food" both pass; blank or
     * null values fail.
     */
    private static Set<String> stringSet(List<String> values, String description) {
        require(values != null, description + " is missing");
        Set<String> set = new LinkedHashSet<>();
        for (String value : values) {
            String text = requireText(value, description);
            require(set.add(text), description + " contains duplicate " + text);
        }
        return Set.copyOf(set);
    }

    /**
     * Wraps any RuntimeException thrown by the parser in an IllegalArgumentException whose message
     * includes the bad text, so callers see a single exception type.
     */
    private static <T> T parse(String text, Function<String, T> function, String description) {
        try {
            return function.apply(text);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(description + " contains invalid value " + text, e);
        }
    }

    /**
     * Returns true only when the sets share nothing and together equal all. Because union is
     * compared with equals, a set holding something outside all also fails.
     */
    private static <T> boolean disjointComplete(Set<T> first, Set<T> second, Set<T> all) {
        if (!Collections.disjoint(first, second)) {
            return false;
        }
        Set<T> union = new LinkedHashSet<>(first);
        union.addAll(second);
        return union.equals(all);
    }

    /**
     * Rejects null, empty and whitespace-only text and returns the input unchanged, without
     * trimming.
     */
    private static String requireText(String text, String description) {
        require(text != null && !text.isBlank(), description + " is missing or blank");
        return text;
    }

    /**
     * The single failure path for validation checks: every failed condition becomes an
     * IllegalArgumentException with the given message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Runtime registry lookup that validate uses to keep or drop catalog entries and to set the
     * currency-present flag; it can be supplied as a lambda.
     */
    @FunctionalInterface
    public interface RegistryView {
        boolean containsItem(String registryId);
    }
}
