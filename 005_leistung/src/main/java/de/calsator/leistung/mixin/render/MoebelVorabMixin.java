/*
 * Wraps BlockEntityRenderDispatcher.render so that a block entity can be skipped before any of its
 * rendering work. When MoebelVorab.AN is set, MoebelSicht.leerVorab receives the entity, the
 * entity's renderer from the dispatcher and the camera position. A true answer returns without
 * calling the original. In every other case the original render runs with unchanged arguments.
 */
package de.calsator.leistung.mixin.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import de.calsator.leistung.render.MoebelSicht;
import de.calsator.leistung.render.MoebelVorab;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Überspringt das Rendern eines Block-Entitys, wenn MoebelSicht es von der
 * Kameraposition aus vorab als leer erkennt.
 */
@Mixin(BlockEntityRenderDispatcher.class)
public abstract class MoebelVorabMixin {

    /**
     * The shadowed dispatcher camera is read on each call; a null camera makes the guard below
     * fall through to normal rendering.
     */
    @Shadow
    public Camera camera;

    @Shadow
    public abstract <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E be);

    @WrapMethod(method = "render(Lnet/minecraft/world/level/block/entity/BlockEntity;"
        + "FLcom/mojang/blaze3d/vertex/PoseStack;"
        + "Lnet/minecraft/client/renderer/MultiBufferSource;)V", require = 0)
    private void b7leistung$moebelVorab(final BlockEntity be,
            final float partialTick, final PoseStack matrixStack,
            final MultiBufferSource buffer, final Operation<Void> original) {
        // The flag is checked first, so the lookup costs nothing when the feature is off. A null
        // entity or camera never skips anything; it just renders normally.
        if (MoebelVorab.AN && be != null && camera != null
                && MoebelSicht.leerVorab(be, getRenderer(be),
                    camera.getPosition())) {
            return;
        }
        original.call(be, partialTick, matrixStack, buffer);
    }
}
