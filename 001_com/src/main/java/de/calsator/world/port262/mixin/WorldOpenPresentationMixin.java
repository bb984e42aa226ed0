package de.calsator.world.port262.mixin;

import com.mojang.serialization.Lifecycle;

import de.calsator.world.port262.client.ManagedWorldPresentation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.WorldStem;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WorldOpenFlows.class)
abstract class WorldOpenPresentationMixin {
  @Shadow
  private void openWorldLoadBundledResourcePack(
      LevelStorageSource.LevelStorageAccess access,
      WorldStem stem,
      PackRepository repository,
      Runnable cancelHandler) {
    // Mixin binds this stub to the target method, so this body never runs.
    throw new AssertionError();
  }

  @Inject(method = "confirmWorldCreation", at = @At("HEAD"), cancellable = true)
  private static void b7$createManagedWorld(
      Minecraft minecraft,
      CreateWorldScreen parent,
      Lifecycle lifecycle,
      Runnable createWorld,
      boolean force,
      CallbackInfo callback) {
    var settings = parent.getUiState();
    // Forced creation, old customized worlds and settings other than the shipped managed setup
    // take the normal confirmation path.
    if (!force
        && lifecycle == Lifecycle.experimental()
        && !settings.getSettings().options().isOldCustomizedWorld()
        && ManagedWorldPresentation.matches(
            settings.getSettings().selectedDimensions(),
            settings.getSettings().dataConfiguration())) {
      // The confirmation is skipped and the world is created at once.
      callback.cancel();
      createWorld.run();
    }
  }

  @Inject(method = "openWorldCheckWorldStemCompatibility", at = @At("HEAD"), cancellable = true)
  private void b7$reopenManagedWorld(
      LevelStorageSource.LevelStorageAccess access,
      WorldStem stem,
      PackRepository repository,
      Runnable cancelled,
      CallbackInfo callback) {
    // This applies only to worlds with an experimental lifecycle whose warning was never confirmed,
    // which are not old customized worlds and whose dimensions and packs match the shipped managed
    // setup. They skip the compatibility check and go straight to loading the bundled resource
    // pack with the same arguments.
    if (stem.worldData() instanceof PrimaryLevelData data
        && !data.hasConfirmedExperimentalWarning()
        && data.worldGenSettingsLifecycle() == Lifecycle.experimental()
        && !data.worldGenOptions().isOldCustomizedWorld()
        && ManagedWorldPresentation.matches(
            new WorldDimensions(
                stem.registries().compositeAccess().registryOrThrow(Registries.LEVEL_STEM)),
            data.getDataConfiguration())) {
      callback.cancel();
      this.openWorldLoadBundledResourcePack(access, stem, repository, cancelled);
    }
  }
}
