/*
 * Exposes CarvingMask's private additionalMask field through a mixin accessor so other code can
 * read it.
 */
package de.quavero.dtc.biomes.mixin;

import net.minecraft.world.level.chunk.CarvingMask;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CarvingMask.class)
public interface DtcCarvingMaskAccessor {
    @Accessor("additionalMask")
    CarvingMask.Mask dtcBiomes$getAdditionalMask();
}
