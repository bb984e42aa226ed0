package com.ixnovik.cities.leisure.client.render;

import com.ixnovik.cities.leisure.blockentity.GrillBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.CampfireBlock;

/**
 * Draws the items on the grill, one per slot, laid flat on the grate and
 * rotated into the grill's frame.
 */
public class GrillRenderer implements BlockEntityRenderer<GrillBlockEntity> {

    public GrillRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(GrillBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // The grill's state must carry CampfireBlock.FACING, otherwise getValue throws.
        Direction facing = be.getBlockState().getValue(CampfireBlock.FACING);
        // The block position is truncated to an int. Adding i in renderStatic gives each slot its
        // own seed.
        int seed = (int) be.getBlockPos().asLong();
        NonNullList<ItemStack> items = be.getItems();
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (stack.isEmpty()) continue;
            pose.pushPose();
            pose.translate(0.5f, 0.955f, 0.5f);                          // on the grate
            // The 2D values run 0 to 3. Slot 0 on a NORTH grill (value 2) gives NORTH. The % 4
            // keeps any slot index in range.
            Direction d = Direction.from2DDataValue((i + facing.get2DDataValue()) % 4); // rotate the NSEW slots into the grill's frame
            pose.mulPose(Axis.YP.rotationDegrees(-d.toYRot()));
            pose.mulPose(Axis.XP.rotationDegrees(90f));                  // lay the item flat
            // This shifts the item diagonally within its slot's turned frame, so each slot lands
            // in a different quarter of the grate.
            pose.translate(-0.25f, -0.25f, 0f);
            // 0.3125 is 5/16.
            pose.scale(0.3125f, 0.3125f, 0.3125f);                       // shrink to fit a quarter of the grate
            Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED,
                    light, OverlayTexture.NO_OVERLAY, pose, buffers, be.getLevel(), seed + i);
            pose.popPose();
        }
    }
}
