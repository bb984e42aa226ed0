/*
 * Replaces the StationRenderer.texture(StationKind) call inside render with
 * StationTexturen.textur. The kind and the original call are passed along, and StationTexturen may
 * invoke that call to get the normal texture. With require = 0, a render method without this call
 * site keeps its original lookup.
 */
package de.calsator.leistung.mixin.render;

import com.ixnovik.survival.station.StationKind;
import com.ixnovik.survival.station.client.StationRenderer;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.leistung.render.StationTexturen;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Leitet die Texturwahl einer Station beim Rendern über StationTexturen.
 */
@Mixin(StationRenderer.class)
public abstract class StationRendererMixin {

    /**
     * The value returned here becomes the texture used by render; this handler never invokes the
     * original itself.
     */
    @WrapOperation(method = "render", require = 0, at = @At(value = "INVOKE",
            target = "Lcom/ixnovik/survival/station/client/StationRenderer;"
                + "texture(Lcom/ixnovik/survival/station/StationKind;)"
                + "Lnet/minecraft/resources/ResourceLocation;"))
    private ResourceLocation b7leistung$textur(final StationKind kind,
            final Operation<ResourceLocation> original) {
        return StationTexturen.textur(kind, original);
    }
}
