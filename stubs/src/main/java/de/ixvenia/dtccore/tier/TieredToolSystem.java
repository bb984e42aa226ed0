// Stand-in for b7_core (de.ixvenia.dtccore.tier.TieredToolSystem): which items carry a tool tier, and setting it on a stack. Tiered items register here; none are registered unless b7_core content is.
package de.ixvenia.dtccore.tier;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class TieredToolSystem {
    /** A tiered item and its brawling swing cycle at tier 1, in ticks. */
    public record TieredItem(Item item, int baseCycleTicks) {}

    private static final Map<Item, TieredItem> TIERED = new ConcurrentHashMap<>();

    private TieredToolSystem() {}

    public static void register(Item item, int baseCycleTicks) {
        TIERED.put(item, new TieredItem(item, baseCycleTicks));
    }

    public static Optional<TieredItem> resolve(Item item) {
        return Optional.ofNullable(item == null ? null : TIERED.get(item));
    }

    public static Optional<TieredItem> resolve(ItemStack stack) {
        return resolve(stack.getItem());
    }

    public static void setTier(ItemStack stack, int tier) {
        ToolTier.byNumber(tier);
        stack.set(de.ixvenia.dtccore.registry.ModDataComponents.TOOL_TIER, tier);
    }

    /** Higher tiers swing faster: the cycle shrinks by one tick per tier, never below 4. */
    public static int brawlingCycleTicks(ItemStack stack, ToolTier tier) {
        int base = resolve(stack).map(TieredItem::baseCycleTicks).orElse(20);
        return Math.max(4, base - (tier.number() - 1));
    }

    /** Brings old brawling stacks to the current tier data; returns how many stacks changed. */
    public static int normalizeLegacyBrawlingInventory(net.minecraft.world.entity.player.Player player) {
        int changed = 0;
        for (ItemStack stack : player.getInventory().items) {
            if (!stack.isEmpty() && resolve(stack).isPresent() && stack.get(de.ixvenia.dtccore.registry.ModDataComponents.TOOL_TIER) == null) {
                setTier(stack, 1);
                changed++;
            }
        }
        return changed;
    }
}
