/*
 * Fills empty space under a placed template piece so its foundation rests on support instead of
 * hanging over air or fluid. finalizeProcessing pairs each raw block with its placed counterpart
 * by index and builds FoundationBlock records from them. It asks FoundationSupportPlanner for
 * foundation columns and plans each column through a classification callback over the region. It
 * then emits fill blocks for the planned gap, choosing the fill from the support block found
 * below. Fills are put ahead of the template blocks in the returned list, and the input list comes
 * back unchanged when the checks fail or nothing is added.
 */
package de.quavero.settlements.runtime.worldgen.compat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.calsator.world.port211.SrvPort;
import de.quavero.settlements.runtime.registry.RuntimeWorldgenRegistries;
import de.quavero.settlements.runtime.worldgen.compat.FoundationSupportPlanner.CellKind;
import de.quavero.settlements.runtime.worldgen.compat.FoundationSupportPlanner.FoundationBlock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class FoundationSupportProcessor extends StructureProcessor {
    private final ResourceLocation structureId;
    /**
     * Passed to FoundationSupportPlanner.foundationColumns; the codec limits it to -64..64, but
     * the constructor accepts any int.
     */
    private final int localGroundY;
    /**
     * Passed to planColumn as the gap limit; the codec allows 1..6, the constructor does not check
     * it.
     */
    private final int maximumGapBlocks;
    private final BlockState fallbackState;

    public static final MapCodec<FoundationSupportProcessor> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            ResourceLocation.CODEC.fieldOf("structure_id").forGetter(FoundationSupportProcessor::structureId),
            Codec.intRange(-64, 64).fieldOf("local_ground_y").forGetter(FoundationSupportProcessor::localGroundY),
            Codec.intRange(1, 6).fieldOf("max_gap_blocks").forGetter(FoundationSupportProcessor::maximumGapBlocks),
            BlockState.CODEC.fieldOf("fallback_state").forGetter(FoundationSupportProcessor::fallbackState)
    ).apply(instance, FoundationSupportProcessor::new));

    public FoundationSupportProcessor(
            ResourceLocation structureId,
            int localGroundY,
            int maximumGapBlocks,
            BlockState fallbackState
    ) {
        this.structureId = Objects.requireNonNull(structureId, "structureId");
        this.localGroundY = localGroundY;
        this.maximumGapBlocks = maximumGapBlocks;
        this.fallbackState = Objects.requireNonNull(fallbackState, "fallbackState");
        // Air fails blocksMotion, leaves fail isPhysicalSupport, and replaceable or block-entity
        // states are rejected too; any of these throws IllegalArgumentException at construction or
        // decode time.
        if (!isPhysicalSupport(fallbackState) || fallbackState.hasBlockEntity() || fallbackState.canBeReplaced()) {
            throw new IllegalArgumentException("fallbackState must be a stable dry support block");
        }
    }

    public ResourceLocation structureId() { return structureId; }
    public int localGroundY() { return localGroundY; }
    public int maximumGapBlocks() { return maximumGapBlocks; }
    public BlockState fallbackState() { return fallbackState; }

    @Override
    public List<StructureTemplate.StructureBlockInfo> finalizeProcessing(
            ServerLevelAccessor level,
            BlockPos rawPivot,
            BlockPos transformedPivot,
            List<StructureTemplate.StructureBlockInfo> rawBlocks,
            List<StructureTemplate.StructureBlockInfo> placedBlocks,
            StructurePlaceSettings settings
    ) {
        // The region's center is needed for the SrvPort.contains checks, and raw and placed blocks
        // are matched by index, so differing sizes cannot be paired.
        if (!(level instanceof WorldGenRegion region)
                || rawBlocks.isEmpty()
                || rawBlocks.size() != placedBlocks.size()) {
            return placedBlocks;
        }
        BoundingBox pieceBox = settings.getBoundingBox();
        if (pieceBox == null) {
            // No placement box: leave the piece unchanged.
            return placedBlocks;
        }

        // Each record holds the template-local raw Y, the placed X/Y/Z, whether the placed state
        // blocks motion, and whether it holds no fluid.
        List<FoundationBlock> foundation = new ArrayList<>(rawBlocks.size());
        for (int index = 0; index < rawBlocks.size(); index++) {
            StructureTemplate.StructureBlockInfo raw = rawBlocks.get(index);
            StructureTemplate.StructureBlockInfo placed = placedBlocks.get(index);
            BlockState state = placed.state();
            BlockPos position = placed.pos();
            foundation.add(new FoundationBlock(
                    raw.pos().getY(),
                    position.getX(),
                    position.getY(),
                    position.getZ(),
                    state.blocksMotion(),
                    state.getFluidState().isEmpty()
            ));
        }

        // Seeded with every template position, so a fill never replaces a template block and a
        // position shared by two columns is filled once.
        Set<BlockPos> occupied = new HashSet<>();
        placedBlocks.forEach(info -> occupied.add(info.pos()));
        List<StructureTemplate.StructureBlockInfo> additions = new ArrayList<>();
        for (FoundationSupportPlanner.Column column : FoundationSupportPlanner.foundationColumns(
                foundation,
                localGroundY
        )) {
            BlockPos foundationPos = new BlockPos(
                    column.x(),
                    column.foundationY(),
                    column.z()
            );
            // Columns whose foundation lies outside the piece box, or fails the SrvPort.contains
            // check, are skipped before any planning.
            if (!SrvPort.contains(region.getCenter(), foundationPos) || !pieceBox.isInside(foundationPos)) {
                continue;
            }
            // The callback uses the bounds-aware classify, so cells outside the piece box or
            // failing SrvPort.contains count as BLOCKED for the planner.
            Optional<FoundationSupportPlanner.ColumnPlan> plan = FoundationSupportPlanner.planColumn(
                    column,
                    maximumGapBlocks,
                    (x, y, z) -> classify(region, pieceBox, new BlockPos(x, y, z))
            );
            // No plan, or a plan with no gap, means the foundation already rests on something.
            if (plan.isEmpty() || plan.get().gapBlocks() == 0) {
                continue;
            }
            BlockState fill = fillStateFor(level.getBlockState(new BlockPos(column.x(), plan.get().supportY(), column.z())));
            // Fills from foundationY minus gapBlocks up to just below the foundation: foundationY
            // 70 with gapBlocks 3 fills Y 67, 68 and 69.
            for (int y = column.foundationY() - plan.get().gapBlocks(); y < column.foundationY(); y++) {
                BlockPos target = new BlockPos(column.x(), y, column.z());
                // Each target is checked again, and it must still read as GAP in the level;
                // occupied.add returns false for a position already taken, which skips it.
                if (SrvPort.contains(region.getCenter(), target)
                        && pieceBox.isInside(target)
                        && classify(level.getBlockState(target)) == CellKind.GAP
                        && occupied.add(target)) {
                    // Null NBT, since every fill state has no block entity.
                    additions.add(new StructureTemplate.StructureBlockInfo(target, fill, null));
                }
            }
        }

        if (additions.isEmpty()) {
            return placedBlocks;
        }
        List<StructureTemplate.StructureBlockInfo> result = new ArrayList<>(
                additions.size() + placedBlocks.size()
        );
        result.addAll(additions);
        result.addAll(placedBlocks);
        return result;
    }

    private CellKind classify(
            WorldGenRegion region,
            BoundingBox pieceBox,
            BlockPos position
    ) {
        if (!SrvPort.contains(region.getCenter(), position) || !pieceBox.isInside(position)) {
            return CellKind.BLOCKED;
        }
        return classify(region.getBlockState(position));
    }

    /**
     * Support is tested first and then split by tag, with dirt checked before base stone.
     * Non-support states are GAP only when they lack a block entity and are air, hold a fluid, or
     * are replaceable. Water, for example, does not block motion but holds a fluid, so it is GAP.
     */
    static CellKind classify(BlockState state) {
        if (isPhysicalSupport(state)) {
            if (state.is(BlockTags.DIRT)) {
                return CellKind.SUPPORT_DIRT;
            }
            if (state.is(BlockTags.BASE_STONE_OVERWORLD)) {
                return CellKind.SUPPORT_BASE_STONE;
            }
            return CellKind.SUPPORT_OTHER;
        }
        if (state.hasBlockEntity()
                || !(state.isAir() || !state.getFluidState().isEmpty() || state.canBeReplaced())) {
            return CellKind.BLOCKED;
        }
        return CellKind.GAP;
    }

    private BlockState fillStateFor(BlockState support) {
        // Dirt-tagged supports are filled with plain dirt, base stone with its
        // own default state; any other support gets the fallback state.
        if (support.is(BlockTags.DIRT)) {
            return Blocks.DIRT.defaultBlockState();
        }
        if (support.is(BlockTags.BASE_STONE_OVERWORLD)) {
            // Uses the support's own block in its default state, so any properties on the support
            // state are not carried over.
            return support.getBlock().defaultBlockState();
        }
        return fallbackState;
    }

    /**
     * Shared by the constructor's fallback check and by classify. Leaves are excluded even though
     * they block motion.
     */
    public static boolean isPhysicalSupport(BlockState state) {
        return state.blocksMotion()
                && state.getFluidState().isEmpty()
                && !state.hasBlockEntity()
                && !state.is(BlockTags.LEAVES);
    }

    @Override
    protected StructureProcessorType<?> getType() {
        // Returns the type registered in RuntimeWorldgenRegistries, which ties this processor to
        // MAP_CODEC for serialization.
        return RuntimeWorldgenRegistries.FOUNDATION_SUPPORT.get();
    }
}
