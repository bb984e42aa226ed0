/*
 * Turns a player's unlocked progression and the danger zone at a position into a loot tier from 1
 * to 6. The public methods clamp their tier inputs and capture the team loot selection. They seed
 * a random source deterministically from the level seed, position, salt and tier bounds, then pass
 * the player cap and zone tier to a weighted roll. adjustedWeights builds one fixed-point weight
 * per tier up to the cap, scaled geometrically by a ratio from TeamLootRules, and rollWeightedTier
 * picks a tier in proportion to those weights. applyFurnitureTiers repeats the roll for each
 * supported item stack and writes the result as tool tier, loot quality or both.
 */
package de.quavero.settlements.runtime.api;

import de.ixvenia.dtccore.api.DangerZoneApi;
import de.ixvenia.dtccore.tier.TierDistribution;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

/** Addon API for settlement progression and biome tier rules. */
public final class LootProgressionApi {
    private static final int MIN_TIER = 1;
    private static final int MAX_TIER = 6;

    private LootProgressionApi() {}

    /** Returns the player's highest unlocked tier, clamped to 1..6. */
    public static int highestUnlockedTier(ServerPlayer player) {
        Objects.requireNonNull(player, "player");
        // Uses trader progression data when progression is active on the server, and the economy
        // tier otherwise; both are clamped, so callers always get 1 to 6.
        if (de.quavero.settlements.runtime.DtcSettlements.progression().active(player.level().getServer())) {
            return clamp(de.quavero.settlements.runtime.progression.TraderProgressionSavedData
                    .get(player.level().getServer()).player(player.getUUID()).highestUnlockedTier());
        }
        return clamp(de.quavero.settlements.runtime.economy.TraderEconomySavedData
                .get(player.level().getServer()).tier(player.getUUID()));
    }

    /** Returns the tier of the danger zone at the given position. */
    public static int biomeTier(ServerLevel level, BlockPos position) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(position, "position");
        // No zone maps to tier 6, so the zone tier alone never reaches the top tier.
        return switch (DangerZoneApi.zoneAt(level, position.getX(), position.getZ())) {
            case START_FOREST -> 1;
            case BURNT_FOREST -> 2;
            case DESERT -> 3;
            case SNOW -> 4;
            case RADIOACTIVE -> 5;
        };
    }

    /** Rolls one weighted tier from the biome minimum and the player maximum. */
    public static int rollTier(ServerPlayer player, BlockPos position, int biomeMaxTier, int biomeMinTier, String salt) {
        TeamLootAccess.Selection selection = TeamLootAccess.capture(player);
        // The cap is the lower of the player's unlock and the clamped biome maximum. The floor is
        // the higher of the zone tier and the clamped biome minimum, and it reaches the roll only
        // through the weight ratio.
        int max = Math.min(highestUnlockedTier(player), clamp(biomeMaxTier));
        int min = Math.max(biomeTier((ServerLevel) player.level(), position), clamp(biomeMinTier));
        // The same level, position, salt and bounds give the same random sequence; the result can
        // still differ through the team quote ranks.
        net.minecraft.util.RandomSource random = progressionRandom(
                (ServerLevel) player.level(), position, salt, max, min);
        int[] weights = TierDistribution.weights();
        TeamLootRead.Quote quote = selection.quote();
        return rollWeightedTier(weights, min, max,
                quote.searchRank(), quote.otherTeamRank(), random);
    }

    /** Rolls a tier with the lowest possible extra minimum. */
    public static int rollFurnitureTier(ServerPlayer player, BlockPos position, int settlementMaxTier, String salt) {
        // Passing MIN_TIER as the extra minimum leaves the zone tier as the floor, since the floor
        // takes the higher of the two.
        return rollTier(player, position, settlementMaxTier, MIN_TIER, salt);
    }

    /**
     * Rolls one tier per supported stack and applies it as DTC tool tier and/or
     * loot quality. Unsupported stacks are skipped. Returns the number of updated stacks.
     */
    public static int applyFurnitureTiers(ServerPlayer player, BlockPos position, int settlementMaxTier,
                                          String salt, java.util.List<net.minecraft.world.item.ItemStack> stacks) {
        Objects.requireNonNull(stacks, "stacks");
        TeamLootAccess.Selection selection = TeamLootAccess.capture(player);
        int playerMax = Math.min(highestUnlockedTier(player), clamp(settlementMaxTier));
        // The floor here is the zone tier alone, with no extra biome minimum as in rollTier.
        int minimum = biomeTier((ServerLevel) player.level(), position);
        net.minecraft.util.RandomSource random = progressionRandom(
                (ServerLevel) player.level(), position, salt, playerMax, minimum);
        int[] weights = TierDistribution.weights();
        int updated = 0;
        // One random source serves the whole list, so stacks draw successive values and identical
        // stacks can get different tiers.
        for (net.minecraft.world.item.ItemStack stack : stacks) {
            boolean dtc = de.ixvenia.dtccore.tier.TieredToolSystem.resolve(stack).isPresent();
            boolean quality = SurvivalLootQualityBridge.supports(stack);
            if (!dtc && !quality) {
                continue;
            }
            // A fresh quote is taken for each supported stack from the selection captured before
            // the loop. A stack supported both ways gets the same tier for tool tier and quality.
            TeamLootRead.Quote quote = selection.quote();
            int tier = rollWeightedTier(weights, minimum, playerMax,
                    quote.searchRank(), quote.otherTeamRank(), random);
            if (dtc) {
                de.ixvenia.dtccore.tier.TieredToolSystem.setTier(stack, tier);
            }
            if (quality) {
                SurvivalLootQualityBridge.apply(stack, tier);
            }
            updated++;
        }
        return updated;
    }

    /** Package-private deterministic weighted roll. */
    static int rollWeightedTier(int[] baseWeights, int biomeMin, int playerMax, RandomSource random) {
        return rollWeightedTier(baseWeights, biomeMin, playerMax, 0, random);
    }

    static int rollWeightedTier(int[] baseWeights, int biomeMin, int playerMax, int searchRank, RandomSource random) {
        return rollWeightedTier(baseWeights, biomeMin, playerMax, searchRank, 0, random);
    }

    static int rollWeightedTier(int[] baseWeights, int biomeMin, int playerMax, int searchRank,
                                int otherTeamRank, RandomSource random) {
        // Requires exactly six weights, one per tier, even when the cap uses fewer of them.
        if (baseWeights == null || baseWeights.length != MAX_TIER) {
            throw new IllegalArgumentException("exactly six base tier weights are required");
        }
        int maximum = clamp(playerMax);
        long[] weights = adjustedWeights(baseWeights, biomeMin, maximum, searchRank, otherTeamRank);
        long total = 0L;
        for (long weight : weights) {
            // addExact throws ArithmeticException on overflow instead of wrapping to a wrong
            // total.
            total = Math.addExact(total, weight);
        }
        // floorMod keeps the pick in 0..total-1 even for a negative nextLong; total is at least 1
        // because every weight is at least 1.
        long selected = Math.floorMod(random.nextLong(), total);
        // Walks the cumulative weights. With weights 3000, 2000 and 1000 and a pick of 4200,
        // subtracting 3000 leaves 1200 and subtracting 2000 goes negative, so tier 2 is returned.
        for (int index = 0; index < weights.length; index++) {
            selected -= weights[index];
            if (selected < 0L) {
                return index + 1;
            }
        }
        return maximum; // not reached: the selection is always below the total
    }

    static long[] adjustedWeights(int[] baseWeights, int biomeMin, int playerMax) {
        return adjustedWeights(baseWeights, biomeMin, playerMax, 0);
    }

    static long[] adjustedWeights(int[] baseWeights, int biomeMin, int playerMax, int searchRank) {
        return adjustedWeights(baseWeights, biomeMin, playerMax, searchRank, 0);
    }

    static long[] adjustedWeights(int[] baseWeights, int biomeMin, int playerMax, int searchRank, int otherTeamRank) {
        // The rank bounds are checked first, so an out-of-range rank fails even when the weights
        // array is also invalid.
        if (searchRank < 0 || searchRank > 5) {
            throw new IllegalArgumentException("invalid search rank");
        }
        if (baseWeights == null || baseWeights.length != MAX_TIER) {
            throw new IllegalArgumentException("exactly six base tier weights are required");
        }
        int maximum = clamp(playerMax);
        int minimum = clamp(biomeMin);
        // Only tiers 1 up to the cap get a weight; base weights above the cap are neither used nor
        // checked for positivity. The biome minimum excludes no lower tier and only feeds the
        // ratio.
        long[] weights = new long[maximum];
        double ratio = TeamLootRules.step(minimum, searchRank, otherTeamRank);
        for (int tier = 0; tier < maximum; tier++) {
            if (baseWeights[tier] <= 0) {
                throw new IllegalArgumentException("tier weights must be positive");
            }
            // Scale each base weight by ratio^tier, kept in fixed point (x1000).
            double adjusted = baseWeights[tier] * Math.pow(ratio, tier) * 1_000.0D;
            // Rounding a tiny product could give zero, so the floor of 1 keeps every allowed tier
            // selectable.
            weights[tier] = Math.max(1L, Math.round(adjusted));
        }
        return weights;
    }

    private static net.minecraft.util.RandomSource progressionRandom(
            ServerLevel level, BlockPos position, String salt, int max, int min) {
        // The tier bounds are shifted into high bits so that different bounds at one spot give
        // different seeds; a null salt is treated like an empty one.
        long key = level.getSeed()
                ^ mix64(position.asLong())
                ^ mix64(java.util.Objects.requireNonNullElse(salt, "").hashCode())
                ^ ((long) max << 52) ^ ((long) min << 44);
        return net.minecraft.util.RandomSource.create(mix64(key));
    }

    /**
     * Uses three xor-shift and multiply steps so that nearby inputs, such as adjacent block
     * positions, give unrelated outputs.
     */
    private static long mix64(long value) {
        long mixed = value;
        mixed = (mixed ^ (mixed >>> 33)) * 0xff51afd7ed558ccdL;
        mixed = (mixed ^ (mixed >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return mixed ^ (mixed >>> 33);
    }

    /**
     * For example, 0 becomes 1 and 9 becomes 6.
     */
    private static int clamp(int value) {
        return Math.max(MIN_TIER, Math.min(MAX_TIER, value));
    }
}
