// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item.Item): only the members this pack calls.
package net.minecraft.world.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new ConcurrentHashMap<>();
    protected final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    public static Item byBlock(Block block) {
        return BY_BLOCK.get(block);
    }

    /** Whether a player may break the block while holding this item (every item may, in the stand-in). */
    public boolean canAttackBlock(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player) {
        return true;
    }

    private Item craftingRemainingItem;

    /** Ticks the item can be used for (0: it is not used over time). */
    public int getUseDuration(ItemStack stack, net.minecraft.world.entity.LivingEntity entity) {
        return 0;
    }

    public boolean hasCraftingRemainingItem() {
        return craftingRemainingItem != null;
    }

    public Item getCraftingRemainingItem() {
        return craftingRemainingItem;
    }

    /** The held item used on a block face; plain items do nothing there. */
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public boolean isEnabled(net.minecraft.world.flag.FeatureFlagSet flags) {
        return flags.flags().contains("vanilla");
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** What an item's tooltip may look at: the level it is shown in, if any. */
    public interface TooltipContext {
        net.minecraft.world.level.Level level();

        static TooltipContext of(net.minecraft.world.level.Level level) {
            return () -> level;
        }
    }

    public static class Properties {
    }
}
