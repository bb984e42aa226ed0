package de.calsator.stadtbild.mixin;

import net.minecraft.world.level.chunk.CarvingMask;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Zugriff auf die zusätzliche Maske einer {@link CarvingMask}. */
@Mixin(CarvingMask.class)
public interface CarvingMaskZugriff {
    /**
     * Reads the private field additionalMask; the name must match the target field exactly.
     */
    @Accessor("additionalMask")
    CarvingMask.Mask b7stadtbild$zusatz();
}
