package com.ixnovik.cities.deko.neu.client;

import com.ixnovik.cities.deko.neu.NeuContainerBlockEntity;
import com.ixnovik.cities.deko.neu.NeuDef;
import com.ixnovik.cities.deko.neu.NeuLogic;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.calsator.world.port211.client.StandaloneModels;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Quaternionf;

/**
 * Rendert einen NeuContainer aus seinen Einzelteilen (def-Modell-Pfade), je
 * Teil nur die zum aktuellen Blockstate passenden. Die öffnenden Teile werden
 * um ihr Drehzentrum animiert.
 */
@OnlyIn(Dist.CLIENT)
public class NeuContainerRenderer implements BlockEntityRenderer<NeuContainerBlockEntity> {

    public NeuContainerRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(NeuContainerBlockEntity entity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int exteriorLight, int packedOverlay) {
        // Extract the block entity into a render state, then draw from that state only.
        NeuContainerRenderState state = new NeuContainerRenderState();
        // Set before extraction because extractRenderState may raise it with the light of the
        // block above for tall models.
        state.lightCoords = exteriorLight;
        extractRenderState(entity, state, partialTick);
        submit(state, poseStack, bufferSource);
    }

    /** Extraction: everything the render pass needs, as plain data. */
    public void extractRenderState(NeuContainerBlockEntity blockEntity, NeuContainerRenderState state,
                                   float partialTick) {
        // Cleared first so a reused state never keeps parts from an earlier frame. With no def it
        // stays empty and submit draws nothing.
        state.parts.clear();
        state.models.clear();
        NeuDef def = blockEntity.def();
        if (def == null) return;

        BlockState bs = blockEntity.getBlockState();
        Level level = blockEntity.getLevel();
        // Ease-out cubic on the raw open fraction. Without a level it counts as closed. Example:
        // raw 0.5 gives ease 0.5 and openness 1 - 0.125 = 0.875.
        float ease = 1.0F - (level == null ? 0.0F : blockEntity.openness(level.getGameTime(), partialTick));
        state.openness = 1.0F - ease * ease * ease;
        state.turnDegrees = turn(bs);
        for (NeuDef.Part part : def.parts()) {
            if (!NeuLogic.matches(bs, part.when())) continue;
            BakedModel model = NeuModels.get(bs, part.model());
            // A part without a baked model is skipped in both lists, so parts and models always
            // have the same length.
            if (model != null) {
                state.parts.add(part); // Index bleibt paarweise mit models
                state.models.add(model);
            }
        }
        // Tall models reach into the block above: take the brighter of both
        // light values so the upper part doesn't render dark.
        if (def.isTall() && level != null) {
            int top = LevelRenderer.getLightColor(level, blockEntity.getBlockPos().above());
            state.lightCoords = brighter(state.lightCoords, top);
        }
    }

    /** The submit pass: tessellates the extracted render state only. */
    public void submit(NeuContainerRenderState state, PoseStack poseStack,
                       MultiBufferSource bufferSource) {
        if (state.parts.isEmpty()) return;

        poseStack.pushPose();
        if (state.turnDegrees != 0) {
            // Turns by the negative angle about the block's bottom centre, so EAST turns by -90
            // degrees.
            poseStack.rotateAround(Axis.YP.rotationDegrees(-state.turnDegrees), 0.5F, 0.0F, 0.5F);
        }

        // Kippwinkel und Offset werden mit dem Öffnungsgrad skaliert; Offsets
        // und Pivots sind in 1/16 Block angegeben.
        float openness = state.openness;
        for (int i = 0; i < state.parts.size(); i++) {
            NeuDef.Part part = state.parts.get(i);
            poseStack.pushPose();
            // At openness 0 every part draws at its model position with no extra transform.
            if (openness > 0.0F) {
                // The offset is applied before the tilt, so the pivot moves with it. Example: tx 8
                // at openness 0.5 shifts the part by 0.25 block.
                poseStack.translate(part.tx() * openness / 16.0F, part.ty() * openness / 16.0F,
                        part.tz() * openness / 16.0F);
                if (part.angle() != 0.0F) {
                    poseStack.rotateAround(rotation(part.axis(), part.angle() * openness),
                            part.px() / 16.0F, part.py() / 16.0F, part.pz() / 16.0F);
                }
            }
            StandaloneModels.renderPart(poseStack, bufferSource, Sheets.cutoutBlockSheet(), state.models.get(i),
                    state.lightCoords, OverlayTexture.NO_OVERLAY);
            // Popped per part so one part's offset and tilt never carry into the next.
            poseStack.popPose();
        }

        poseStack.popPose();
    }

    /**
     * Any axis other than 'x' or 'z' rotates about Y.
     */
    private static Quaternionf rotation(char axis, float degrees) {
        return switch (axis) {
            case 'x' -> Axis.XP.rotationDegrees(degrees);
            case 'z' -> Axis.ZP.rotationDegrees(degrees);
            default -> Axis.YP.rotationDegrees(degrees);
        };
    }

    /** Y rotation in degrees matching the facing property. */
    static int turn(BlockState state) {
        // Blocks without a horizontal facing are never turned. NORTH also maps to 0.
        if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return 0;
        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        return switch (facing) {
            case EAST -> 90;
            case SOUTH -> 180;
            case WEST -> 270;
            default -> 0;
        };
    }

    /** Per-channel max of two packed lightmaps (block in low 16 bits, sky high). */
    private static int brighter(int a, int b) {
        // Channels are compared separately, so the result can be brighter than either input.
        // Example: 0x00F00030 and 0x005000A0 give 0x00F000A0.
        int block = Math.max(a & 0xFFFF, b & 0xFFFF);
        int sky = Math.max(a >>> 16, b >>> 16);
        return block | (sky << 16);
    }

    @Override
    public AABB getRenderBoundingBox(NeuContainerBlockEntity blockEntity) {
        // The models reach past the block: grow the box so frustum culling
        // doesn't cut them off.
        BlockPos pos = blockEntity.getBlockPos();
        NeuDef def = blockEntity.def();
        // The box spans three blocks in X and Z around the block. It is two blocks high, or three
        // when tall. A missing def counts as not tall.
        int extra = def != null && def.isTall() ? 2 : 1;
        return new AABB(pos.getX() - 1, pos.getY(), pos.getZ() - 1,
                pos.getX() + 2, pos.getY() + extra + 1, pos.getZ() + 2);
    }
}
