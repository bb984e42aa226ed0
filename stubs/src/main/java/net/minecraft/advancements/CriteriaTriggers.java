// Stand-in for Minecraft 1.21.1 (net.minecraft.advancements.CriteriaTriggers): advancement triggers; the stand-in has no advancements, so a trigger only counts its firings.
package net.minecraft.advancements;

import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike Minecraft, whose triggers check and award matching advancement criteria for the player,
 * these triggers ignore every argument and only count how often each fired.
 */
public final class CriteriaTriggers {
    public static final ItemUsedOnLocationTrigger ITEM_USED_ON_BLOCK = new ItemUsedOnLocationTrigger();
    public static final DefaultBlockUseTrigger DEFAULT_BLOCK_USE = new DefaultBlockUseTrigger();
    public static final PlayerInteractTrigger PLAYER_INTERACTED_WITH_ENTITY = new PlayerInteractTrigger();

    private CriteriaTriggers() {}

    public static class Counted {
        private final AtomicInteger fired = new AtomicInteger();

        public int fired() {
            return fired.get();
        }

        protected void fire() {
            fired.incrementAndGet();
        }
    }

    public static final class ItemUsedOnLocationTrigger extends Counted {
        public void trigger(ServerPlayer player, BlockPos pos, ItemStack stack) {
            fire();
        }
    }

    public static final class DefaultBlockUseTrigger extends Counted {
        public void trigger(ServerPlayer player, BlockPos pos) {
            fire();
        }
    }

    public static final class PlayerInteractTrigger extends Counted {
        public void trigger(ServerPlayer player, ItemStack stack, Entity target) {
            fire();
        }
    }
}
