// Stand-in for Minecraft 1.21.1 (net.minecraft.world.entity.LivingEntity): an entity that lives (no physics here).
package net.minecraft.world.entity;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(Level level) {
        super(level);
    }

    /** Whether the block at the entity's feet is climbable (ladders, vines, ...). */
    public boolean onClimbable() {
        return level().getBlockState(blockPosition()).is(BlockTags.CLIMBABLE);
    }
}
