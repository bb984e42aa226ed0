/*
 * Decides whether a runtime block state can fill a construction-end material slot: the block id
 * and properties must pass the slot's palette, then the state must fit the slot's role and have a
 * static collision shape inside its own cell.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.construction.ConstructionEndBlocks;
import com.ixnovik.roadnetwork.materialization.ConstructionEndAssetPalette;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.MaterialSlot;
import com.ixnovik.roadnetwork.materialization.MaterialVariant;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Checks a block state against a construction-end material slot's palette and shape rules. */
public final class ConstructionEndRuntimeShape {
    private ConstructionEndRuntimeShape() {
    }

    public static boolean matches(MaterialSlot slot, String blockId,
                                  Map<String, String> properties, BlockState state) {
        // A null state or a palette mismatch fails before the state is looked at.
        if (state == null || !ConstructionEndAssetPalette.matches(slot, blockId, properties)) {
            return false;
        }
        // Any RuntimeException raised while probing the state gives false.
        try {
            // Sign and cement-bag slots also require the matching block class.
            if (slot.role() == MaterialRole.CONSTRUCTION_SIGN
                    && !(state.getBlock() instanceof ConstructionEndBlocks.WarningSignBlock)) {
                return false;
            }
            if (slot.role() == MaterialRole.CONSTRUCTION_CEMENT_BAGS
                    && !(state.getBlock() instanceof ConstructionEndBlocks.CementBagsBlock)) {
                return false;
            }
            // Only plain, static, non-fluid blocks qualify before the collision
            // shape is probed.
            if (state.isAir() || state.hasBlockEntity() || !state.getFluidState().isEmpty()
                    || state.getBlock() instanceof FallingBlock
                    || state.getBlock().hasDynamicShape()) {
                return false;
            }
            // The shape is probed at the origin of an empty world, so neighbours cannot change it.
            List<AABB> boxes = state.getCollisionShape(
                    EmptyBlockGetter.INSTANCE, BlockPos.ZERO).toAabbs();
            // Needs one to 64 boxes, each within the unit cell on every axis.
            if (boxes.isEmpty() || boxes.size() > 64) {
                return false;
            }
            for (AABB box : boxes) {
                if (box.minX < 0.0D || box.maxX > 1.0D
                        || box.minZ < 0.0D || box.maxZ > 1.0D
                        || box.minY < 0.0D || box.maxY > 1.0D) {
                    return false;
                }
            }
            // Light slots need a light emission of at least 1.
            if (slot.role() == MaterialRole.CONSTRUCTION_LIGHT
                    && state.getLightEmission() < 1) {
                return false;
            }
            // A barrier needs a full-height box spanning the whole cell along x for north or south
            // facings (along z otherwise) and crossing the mid-line on the other axis; for
            // FACING_NORTH, (0, 0, 0.4)-(1, 1, 0.6) passes while (0, 0, 0.6)-(1, 1, 1) fails.
            if (slot.role() == MaterialRole.CONSTRUCTION_BARRIER) {
                boolean northSouth = slot.variant() == MaterialVariant.FACING_NORTH
                        || slot.variant() == MaterialVariant.FACING_SOUTH;
                return boxes.stream().anyMatch(box -> box.minY == 0.0D
                        && box.maxY >= 1.0D && (northSouth
                        ? box.minX == 0.0D && box.maxX == 1.0D
                        && box.minZ <= 0.5D && box.maxZ > 0.5D
                        : box.minZ == 0.0D && box.maxZ == 1.0D
                        && box.minX <= 0.5D && box.maxX > 0.5D));
            }
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
