package com.ixnovik.cities.deko.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Base for the decoration blocks. {@link #FACING} says which way the block faces,
 * {@link #mount(BlockState)} says what it clings to, and the block breaks when its
 * supporting neighbour becomes air or replaceable.
 */
public abstract class DekoBlock extends HorizontalDirectionalBlock {

    /** What the deko clings to. */
    public enum Mount {
        /** Hangs on the block behind its facing side. */
        WALL,
        /** Stands on the block below. */
        FLOOR,
        /** Hangs from the block above. */
        CEILING,
        /** Needs no supporting block. */
        OPENING
    }

    protected DekoBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** How this deko clings to its host. */
    protected abstract Mount mount(BlockState state);

    /** The outline shape for the given state. */
    protected abstract VoxelShape outline(BlockState state);

    /** Solid decoration collides with its outline; everything else has no collision. */
    protected boolean solid() {
        return false;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return outline(state);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return solid() ? outline(state) : Shapes.empty();
    }

    /**
     * Placement is never refused, even with nothing behind the block. A deko only drops when the
     * neighbour on its support side later turns to air or a replaceable block.
     */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // The host check does the real work via updateShape.
        return true;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Sky light passes through every deko, whatever its shape.
        return true;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // A non-solid deko never blocks paths; solid ones use the inherited rule.
        return !solid() || super.isPathfindable(state, type);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction,
            BlockState current, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        Direction host = supportDirection(state);
        // Only a change on the support side counts. Another DekoBlock there is never treated as a
        // lost host, so one deko can hang on another.
        if (host != null && direction == host && (current.isAir() || current.canBeReplaced())
                && !(current.getBlock() instanceof DekoBlock)) {
            // Returning air removes this block. OPENING mounts have no host and never get here.
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    /**
     * The world direction that supports this deko, or {@code null} for mounts that
     * need no support.
     */
    @Nullable
    public Direction supportDirection(BlockState state) {
        return switch (mount(state)) {
            // A wall deko faces away from its wall, so the host lies opposite FACING.
            case WALL -> state.getValue(FACING).getOpposite();
            case FLOOR -> Direction.DOWN;
            case CEILING -> Direction.UP;
            case OPENING -> null;
        };
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        // A wall click makes the deko face away from that wall. A floor or ceiling click turns it
        // toward the player.
        Direction facing = face.getAxis().isHorizontal() ? face : context.getHorizontalDirection().getOpposite();
        return placedState(defaultBlockState().setValue(FACING, facing), context);
    }

    /** Placement-time fixups, such as a hashed variant pick. */
    protected BlockState placedState(BlockState state, BlockPlaceContext context) {
        return state;
    }

    // ──────────── Shared micro-mechanics ────────────

    /**
     * Variant picked deterministically from a hash of the block's position.
     */
    protected static BlockState hashedVariant(BlockState state, IntegerProperty property, BlockPos pos) {
        // The lowest allowed value is used as an offset, so ranges not starting at 0 still work.
        // For example, values 1..4 give first 1 and count 4, and results from 1 to 4.
        int first = property.getPossibleValues().stream().mapToInt(Integer::intValue).min().orElse(0);
        int count = property.getPossibleValues().size();
        // Multiplying by an odd constant spreads the packed position over all 64 bits. The shift
        // then folds the high bits down into the low ones that the modulo uses.
        long entropy = pos.asLong() * 0x9E3779B97F4A7C15L;
        entropy ^= entropy >>> 29;
        // floorMod gives 0..count-1 even for a negative hash, so the cast to int never loses bits.
        return state.setValue(property, first + Math.floorMod(entropy, count));
    }

    /** Shows a line in the action bar, never in chat. */
    protected static InteractionResult caption(Level level, Player player, Component line) {
        // Only the server sends the message, and the true flag puts it in the action bar. Both
        // sides return SUCCESS.
        if (!level.isClientSide()) {
            player.displayClientMessage(line, true);
        }
        return InteractionResult.SUCCESS;
    }
}
