/*
 * After each world's summary is built from its saved level data, passes that summary and the
 * world's directory to ManagedWorldPresentation, which records it if the saved settings match the
 * shipped setup.
 */
package de.calsator.world.port262.mixin;

import com.mojang.serialization.Dynamic;

import de.calsator.world.port262.client.ManagedWorldPresentation;

import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.LevelSummary;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelStorageSource.class)
abstract class ManagedWorldSummaryLoadMixin {
  @Inject(method = "makeLevelSummary", at = @At("RETURN"))
  private void b7$classifyManagedWorld(
      Dynamic<?> data,
      LevelStorageSource.LevelDirectory directory,
      boolean locked,
      CallbackInfoReturnable<LevelSummary> callback) {
    // If the returned summary is null, markKnownSummary returns at once, so nothing is recorded.
    ManagedWorldPresentation.markKnownSummary(callback.getReturnValue(), directory.path());
  }
}
