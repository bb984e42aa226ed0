/*
 * Defines a decorative block that faces one of the four horizontal directions, with an outline
 * that turns with that facing. The constructor turns one north-facing shape into four pre-rotated
 * copies indexed by facing, so getShape is just an array lookup. The collidable flag decides
 * whether that shape also blocks movement and whether mobs may path through the block.
 */
package de.quavero.settlements.runtime.registry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class StaticDecorBlock extends Block {
    /**
     * Index i holds the base shape turned i quarter turns clockwise, matching index(): NORTH 0,
     * EAST 1, SOUTH 2, WEST 3.
     */
    private final VoxelShape[] shapes;
    private final boolean collidable;

    public StaticDecorBlock(BlockBehaviour.Properties properties, VoxelShape shape, boolean collidable) {
        super(properties);
        this.shapes = new VoxelShape[] {
                shape,
                rotateClockwise(shape),
                rotateClockwise(rotateClockwise(shape)),
                rotateClockwise(rotateClockwise(rotateClockwise(shape)))
        };
        this.collidable = collidable;
        this.registerDefaultState(this.stateDefinition.any().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.HORIZONTAL_FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The player's horizontal direction is reversed, so the block's front points back toward
        // whoever placed it.
        return this.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(BlockStateProperties.HORIZONTAL_FACING,
                rotation.rotate(state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring becomes the rotation that Mirror reports for the current facing, so both
        // transforms go through rotate.
        return rotate(state, mirror.getRotation(state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
        return shapes[index(state.getValue(BlockStateProperties.HORIZONTAL_FACING))];
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
        // A non-collidable block keeps its outline for targeting but lets entities pass through.
        return collidable ? getShape(state, getter, pos, context) : Shapes.empty();
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter getter, BlockPos pos) {
        // An empty occlusion shape means this block never hides the faces of neighbouring blocks,
        // whatever its outline.
        return Shapes.empty();
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return !collidable;
    }

    private static int index(Direction direction) {
        return switch (direction) {
            case NORTH -> 0;
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            // This branch is unreachable from a block state, because HORIZONTAL_FACING only holds
            // the four horizontal values.
            default -> throw new IllegalArgumentException("horizontal direction required");
        };
    }

    // Rotates every box of the shape a quarter turn clockwise around the block's vertical axis.
    private static VoxelShape rotateClockwise(VoxelShape shape) {
        // A one-element array is used because the lambda below cannot reassign a local variable.
        VoxelShape[] rotated = {Shapes.empty()};
        // forAllBoxes reports block units from 0 to 1, while Block.box takes pixels from 0 to 16,
        // so every value is scaled by 16, and (x, z) maps to (1 - z, x). For example, a box
        // spanning x 0..0.25 and z 0..0.5 becomes x 8..16 and z 0..4 in pixels, so a part against
        // the north edge ends up against the east edge.
        shape.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> rotated[0] = Shapes.or(rotated[0],
                Block.box(16.0 - maxZ * 16.0, minY * 16.0, minX * 16.0,
                        16.0 - minZ * 16.0, maxY * 16.0, maxX * 16.0)));
        return rotated[0].optimize();
    }
}
