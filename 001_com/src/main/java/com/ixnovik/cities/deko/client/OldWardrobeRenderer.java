/*
 * Draws a wardrobe block entity in two steps. extractRenderState fills a render state with three
 * lists kept in step: the parts whose baked models are loaded, each part's model, and each part's
 * eased angle. It also stores a facing turn. submit then draws each part, turning it about its own
 * pivot inside that facing turn. render builds a fresh state on every call, stores the packed
 * light in it and runs both steps in order.
 */
package com.ixnovik.cities.deko.client;

import com.ixnovik.cities.deko.block.OldWardrobeBlock;
import com.ixnovik.cities.deko.block.OldWardrobeBlockEntity;
import com.ixnovik.cities.deko.block.WardrobeContent;
import com.ixnovik.cities.deko.block.WardrobeMotion;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.calsator.world.port211.client.StandaloneModels;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;

/** Renders the wardrobe's model parts from their standalone baked models, each
 * turning about its own pivot point. The whole body rotates around the block
 * centre to face the placement direction. */
public class OldWardrobeRenderer implements BlockEntityRenderer<OldWardrobeBlockEntity> {
    public OldWardrobeRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(OldWardrobeBlockEntity blockEntity, float partialTicks, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight, int packedOverlay) {
        // A new state is made on every call, so nothing carries over between frames or between
        // block entities.
        OldWardrobeRenderState renderState = new OldWardrobeRenderState();
        renderState.lightCoords = packedLight;
        extractRenderState(blockEntity, renderState, partialTicks);
        submit(renderState, poseStack, buffer);
    }

    public void extractRenderState(OldWardrobeBlockEntity blockEntity, OldWardrobeRenderState renderState, float partialTicks) {
        // Clearing first keeps the three lists the same length when a state object is reused.
        // After the early return below they stay empty, so submit draws nothing for a block that
        // is no longer a wardrobe.
        renderState.parts.clear();
        renderState.models.clear();
        renderState.angles.clear();
        BlockState state = blockEntity.getBlockState();
        if (!(state.getBlock() instanceof OldWardrobeBlock)) return;
        Level level = blockEntity.getLevel();
        // Without a level the motion clock reads time 0.
        long now = level == null ? 0L : level.getGameTime();
        float opens = WardrobeMotion.ease(blockEntity.doorOpenness(now, partialTicks));
        // The lid factor is computed by lidShown, which takes both the eased lid openness and the
        // eased door openness.
        float lid = WardrobeMotion.lidShown(WardrobeMotion.ease(blockEntity.lidOpenness(now, partialTicks)), opens);
        boolean lower = OldWardrobeBlock.isLower(state);
        // Only the lower half reads the CONTENT property; the upper half always renders with EMPTY
        // content.
        WardrobeContent content = lower ? state.getValue(OldWardrobeBlock.CONTENT) : WardrobeContent.EMPTY;
        for (WardrobeMotion.Part part : WardrobeMotion.parts(lower, content)) {
            BakedModel model = WardrobeClient.model(part.model());
            // A part whose model is not loaded is skipped before anything is added, so index i
            // still names the same part in parts, models and angles.
            if (model == null) continue;
            renderState.parts.add(part);
            renderState.models.add(model);
            // The part's full angle is scaled by its open factor. For example, an angle of 90 at a
            // factor of 0.5 gives a 45 degree swing.
            renderState.angles.add(part.angle() * (part.lid() ? lid : opens));
        }
        // NORTH and any other facing give 0. submit negates this value, so EAST turns by -90
        // degrees about Y.
        renderState.turnDegrees = switch (state.getValue(OldWardrobeBlock.FACING)) {
            case SOUTH -> 180;
            case EAST -> 90;
            case WEST -> 270;
            default -> 0;
        };
    }

    public void submit(OldWardrobeRenderState renderState, PoseStack poseStack, MultiBufferSource buffer) {
        // An empty state returns before any pose is pushed, so the stack stays balanced.
        if (renderState.parts.isEmpty()) return;
        poseStack.pushPose();
        if (renderState.turnDegrees != 0)
            poseStack.rotateAround(Axis.YP.rotationDegrees(-renderState.turnDegrees), 0.5F, 0.0F, 0.5F);
        for (int i = 0; i < renderState.parts.size(); i++) {
            WardrobeMotion.Part part = renderState.parts.get(i);
            float angle = renderState.angles.get(i);
            // Each part gets its own push and pop, so one part's hinge rotation does not carry
            // over to the next part.
            poseStack.pushPose();
            if (angle != 0.0F)
                poseStack.rotateAround(rotation(part.axis(), angle), part.px() / 16F, part.py() / 16F, part.pz() / 16F);
            StandaloneModels.renderPart(poseStack, buffer, Sheets.cutoutBlockSheet(), renderState.models.get(i),
                    renderState.lightCoords, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
        poseStack.popPose();
    }

    /**
     * Any character other than 'x' or 'z' falls back to the Y axis.
     */
    private static Quaternionf rotation(char axis, float degrees) {
        return switch (axis) {
            case 'x' -> Axis.XP.rotationDegrees(degrees);
            case 'z' -> Axis.ZP.rotationDegrees(degrees);
            default -> Axis.YP.rotationDegrees(degrees);
        };
    }

    public int getViewDistance() {
        return 96;
    }

    @Override
    public AABB getRenderBoundingBox(OldWardrobeBlockEntity blockEntity) {
        // The box reaches one block past the cell on X and Z (3 by 1 by 3), so parts that swing
        // outside the block are not culled while their own cell is out of view.
        BlockPos pos = blockEntity.getBlockPos();
        return new AABB(pos.getX() - 1, pos.getY(), pos.getZ() - 1, pos.getX() + 2, pos.getY() + 1, pos.getZ() + 2);
    }
}
