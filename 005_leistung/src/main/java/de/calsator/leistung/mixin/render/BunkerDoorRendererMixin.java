/*
 * Wraps two texture lookups inside the bunker door renderer's submit method:
 * RollerGrilleModel.texture and the renderer's own texture method. Each lookup is handed to
 * BunkerTexturen together with its arguments and the untouched original call, and the location it
 * returns is what gets drawn. Both hooks use require = 0, so a missing call site leaves rendering
 * as it was instead of failing the mixin.
 */
package de.calsator.leistung.mixin.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.deko.bunker.BunkerDoorKind;
import de.calsator.deko.bunker.client.BunkerDoorRenderer;
import de.calsator.leistung.render.BunkerTexturen;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Leitet die Texturwahl für Rollgitter und Tür beim Zeichnen über
 * BunkerTexturen.
 */
@Mixin(BunkerDoorRenderer.class)
public abstract class BunkerDoorRendererMixin {

    /**
     * Shared method name so both wrappers target the same submit method.
     */
    private static final String SUBMIT = "submit";

    /**
     * The handler's parameters follow the wrapped texture(BunkerDoorKind, int, BlockPos) call in
     * order, with the Operation last as WrapOperation expects. Leaf index and position are passed
     * on unchanged.
     */
    @WrapOperation(method = SUBMIT, require = 0, at = @At(value = "INVOKE",
        target = "Lde/calsator/deko/roller/client/RollerGrilleModel;"
            + "texture(Lde/calsator/deko/bunker/BunkerDoorKind;"
            + "ILnet/minecraft/core/BlockPos;)"
            + "Lnet/minecraft/resources/ResourceLocation;"))
    private ResourceLocation b7leistung$rolle(final BunkerDoorKind kind,
            final int leafIndex, final BlockPos pos,
            final Operation<ResourceLocation> original) {
        return BunkerTexturen.rolle(kind, leafIndex, pos, original);
    }

    /**
     * Only the kind is passed here, matching the one-argument texture signature of the renderer.
     */
    @WrapOperation(method = SUBMIT, require = 0, at = @At(value = "INVOKE",
        target = "Lde/calsator/deko/bunker/client/BunkerDoorRenderer;"
            + "texture(Lde/calsator/deko/bunker/BunkerDoorKind;)"
            + "Lnet/minecraft/resources/ResourceLocation;"))
    private ResourceLocation b7leistung$tuer(final BunkerDoorKind kind,
            final Operation<ResourceLocation> original) {
        return BunkerTexturen.tuer(kind, original);
    }
}
