/*
 * Gives read access to TrapDoorBlock's private block set type field through a generated accessor.
 */
package de.quavero.settlements.runtime.mixin;

import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.properties.BlockSetType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TrapDoorBlock.class)
public interface TrapDoorBlockAccessor {
    @Accessor("type")
    BlockSetType dtcSettlements$blockSetType();
}
