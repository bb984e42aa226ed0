/*
 * Hides the experimental warning on world selection list entries whose summary
 * ManagedWorldPresentation has recorded, by cancelling the warning's render method before it draws
 * anything.
 */
package de.calsator.world.port262.mixin;

import de.calsator.world.port262.client.ManagedWorldPresentation;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.level.storage.LevelSummary;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.gui.screens.worldselection.WorldSelectionList$WorldListEntry")
abstract class ManagedWorldListEntryMixin {
  @Shadow @Final LevelSummary summary;

  @Inject(method = "renderExperimentalWarning", at = @At("HEAD"), cancellable = true)
  private void b7$hideManagedWorldBadge(
      GuiGraphics graphics, int mouseX, int mouseY, int y, int x, CallbackInfo ci) {
    // Cancelling at HEAD skips the whole warning draw, while entries that were never recorded fall
    // through and render as usual.
    if (ManagedWorldPresentation.hidePackLifecycleBadge(this.summary)) ci.cancel();
  }
}
