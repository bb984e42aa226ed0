/*
 * Computes mission rewards from a mission type and a tier from 1 to 6. Money, experience and
 * character experience come from fixed per-type tables, with CLEAR_AND_FETCH refused at tier 1 in
 * all three. Item choices are passed to B7Auftrag with either the current trader catalog snapshot
 * or one the caller supplies.
 */
package de.quavero.settlements.runtime.economy;

import de.quavero.settlements.runtime.mission.B7Auftrag;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Objects;

public final class MissionRewardService {
    /**
     * Multipliers in tenths, indexed by tier minus 1. For example, 45 at tier 4 means 4.5 times.
     */
    static final int[] TIER_MULTIPLIER_TENTHS = {10, 20, 30, 45, 60, 80};

    public enum MissionType {
        FETCH_SUPPLIES,
        FETCH_MEDICAL,
        FETCH_TOOLS,
        CLEAR,
        CLEAR_AND_FETCH,
        GENERATOR_AND_CLEAR,
        OPEN_TRADE_ROUTE,
        BURIED_SUPPLIES
    }

    public int moneyReward(MissionType type, int tier) {
        // Tiers outside 1..6 throw before any table is indexed.
        if (tier < 1 || tier > 6) throw new IllegalArgumentException("mission tier must be 1..6");
        return switch (type) {
            case FETCH_SUPPLIES, FETCH_MEDICAL, FETCH_TOOLS, BURIED_SUPPLIES ->
                    new int[]{10, 20, 35, 60, 120, 300}[tier - 1];
            case CLEAR -> new int[]{40, 60, 90, 140, 240, 400}[tier - 1];
            // The leading 0 is never returned, because requiredTier throws at tier 1.
            case CLEAR_AND_FETCH -> requiredTier(type, tier, new int[]{0, 70, 110, 170, 280, 500});
            case GENERATOR_AND_CLEAR -> new int[]{60, 80, 150, 220, 320, 450}[tier - 1];
            // For example, tier 3 gives 20 + 30 = 50.
            case OPEN_TRADE_ROUTE -> 20 + (tier * 10);
        };
    }

    public int experienceReward(MissionType type, int tier) {
        if (tier < 1 || tier > 6) throw new IllegalArgumentException("mission tier must be 1..6");
        int baseExperience = switch (type) {
            case FETCH_SUPPLIES, FETCH_MEDICAL, FETCH_TOOLS, BURIED_SUPPLIES -> 60;
            case CLEAR -> 80;
            case CLEAR_AND_FETCH, GENERATOR_AND_CLEAR -> 100;
            case OPEN_TRADE_ROUTE -> 0;
        };
        // OPEN_TRADE_ROUTE always gives 50, so its base of 0 never reaches the multiplier.
        if (type == MissionType.OPEN_TRADE_ROUTE) {
            return 50;
        }
        if (type == MissionType.CLEAR_AND_FETCH) {
            // Only rejects tiers this mission type is not offered at.
            requiredTier(type, tier, new int[6]);
        }
        // Integer math truncates. For example, CLEAR at tier 4 gives 80 * 45 / 10 = 360, and
        // FETCH_SUPPLIES at tier 3 gives 60 * 30 / 10 = 180.
        return baseExperience * TIER_MULTIPLIER_TENTHS[tier - 1] / 10;
    }

    /** Character experience awarded for a whole mission. */
    public int characterExperienceReward(MissionType type, int tier) {
        // A null type throws here with a named message, before the tier is checked.
        Objects.requireNonNull(type, "mission type");
        if (tier < 1 || tier > 6) throw new IllegalArgumentException("mission tier must be 1..6");
        return switch (type) {
            case FETCH_SUPPLIES, FETCH_MEDICAL, FETCH_TOOLS, BURIED_SUPPLIES ->
                    new int[]{2500, 3750, 5000, 6250, 12500, 20000}[tier - 1];
            case CLEAR -> new int[]{3000, 4500, 6000, 7500, 15000, 24000}[tier - 1];
            case CLEAR_AND_FETCH ->
                    requiredTier(type, tier, new int[]{0, 5060, 6750, 8400, 16900, 27000});
            case GENERATOR_AND_CLEAR ->
                    new int[]{3000, 5060, 6750, 8400, 16900, 27000}[tier - 1];
            case OPEN_TRADE_ROUTE -> 500;
        };
    }

    /** Item id of the reward currency. */
    public String currencyItem() {
        return "b7_core:dollars";
    }

    /** Item choices for a mission against the current trader catalog. */
    public List<TraderCatalogEntry> itemChoices(long seed, String settlementId,
                                                MissionType type, int tier) {
        // Reads the global catalog snapshot at call time. The overload below lets callers fix one
        // snapshot across several calls.
        return itemChoices(TraderCatalog.get().snapshot(), seed, settlementId, type, tier);
    }

    /** Item choices for a mission against the given catalog snapshot. */
    public List<TraderCatalogEntry> itemChoices(TraderCatalog.Snapshot catalog, long seed,
                                                String settlementId, MissionType type, int tier) {
        return B7Auftrag.belohnungen(catalog, seed, settlementId, type, tier);
    }

    private static boolean categoryAllowed(MissionType type, TraderCategory category) {
        return B7Auftrag.kategorie(type, category);
    }

    private static int requiredTier(MissionType type, int tier, int[] values) {
        // Callers have already limited tier to 1..6, so only tier 1 needs refusing here, and any
        // tier 2 to 6 indexes the array safely.
        if (tier == 1) {
            throw new IllegalArgumentException(type + " is not offered at tier 1");
        }
        return values[tier - 1];
    }

    /** Non-negative hash of the first eight SHA-256 bytes over the joined values. */
    private static long stableHash(Object... values) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (int index = 0; index < values.length; index++) {
                if (index > 0) {
                    digest.update((byte) 31);
                }
                digest.update(String.valueOf(values[index]).getBytes(StandardCharsets.UTF_8));
            }
            return ByteBuffer.wrap(digest.digest(), 0, 8).getLong() & 0x7fffffffffffffffL;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String scoredItem(ScoredEntry scored) {
        return scored.entry().item();
    }

    private static ScoredEntry score(long seed, String settlementId, MissionType type, int tier,
                                     TraderCatalogEntry entry) {
        return new ScoredEntry(entry, stableHash(seed, settlementId, type.name(), tier, entry.item()));
    }

    private static boolean allowedForType(MissionType type, TraderCatalogEntry entry) {
        return categoryAllowed(type, entry.parsedCategory());
    }

    private static boolean notGuaranteed(TraderCatalogEntry entry) {
        return !entry.guaranteed();
    }

    private static boolean inTierRange(int tier, TraderCatalogEntry entry) {
        return entry.minTraderTier() <= tier && tier <= entry.maxTraderTier();
    }

    private record ScoredEntry(TraderCatalogEntry entry, long score) {
    }
}
