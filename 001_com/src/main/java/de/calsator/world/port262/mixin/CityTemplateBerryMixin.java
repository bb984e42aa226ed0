/*
 * Rewrites the block state handed to a city template writer's block-setting method, replacing it
 * with whatever CityBerrySafety.cityDecoration returns before that method's body runs.
 */
package de.calsator.world.port262.mixin;

import de.calsator.world.port262.city.CityBerrySafety;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(targets = "com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplateWriter", remap = false)
abstract class CityTemplateBerryMixin {
    /**
     * With argsOnly and ordinal 0, this hooks the first BlockState parameter at method entry, so
     * every later use of it inside setBlockIfChanged sees the substituted state.
     */
    @ModifyVariable(
            method = "setBlockIfChanged(Lnet/minecraft/world/level/ServerLevelAccessor;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)Z",
            at = @At("HEAD"),
            ordinal = 0,
            argsOnly = true)
    private static BlockState b7$replaceCityBerries(BlockState state) {
        return CityBerrySafety.cityDecoration(state);
    }
}
