package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.PosterProps;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Papier an der Wand. Drei Anbringungen: direkt an der Wand, an einem Gitter oder Bauzaun,
 * an einer Anschlagtafel. Welche es wird, liest {@link #mountAt} am Block dahinter ab.
 */
public abstract class PosterBlock extends DekoBlock {
    /**
     * FENCE and BOARD reach past z 16 into the block behind. For example, z 22.5 lies 6.5 pixels
     * inside it.
     */
    protected static final VoxelShape[] SHAPE_WALL = DekoShapes.rotations(1.0, 0.5, 15.5, 15.0, 14.5, 16.0);

    /** Weiter hinten, am Gitter oder Zaun hinter dem Block. */
    protected static final VoxelShape[] SHAPE_FENCE = DekoShapes.rotations(1.0, 0.5, 22.5, 15.0, 14.5, 23.0);

    /** Kleiner und höher, auf der Tafel hinter dem Block. */
    protected static final VoxelShape[] SHAPE_BOARD = DekoShapes.rotations(3.5, 7.5, 23.0, 12.5, 16.5, 23.5);

    protected PosterBlock(final Properties properties) {
        super(properties);
    }

    @Override
    protected Mount mount(final BlockState state) {
        return Mount.WALL;
    }

    protected static VoxelShape shape(final BlockState state, final PosterProps.Mount mount) {
        // Any mount other than FENCE or BOARD uses the wall shape.
        final var shapes = switch (mount) {
            case FENCE -> SHAPE_FENCE;
            case BOARD -> SHAPE_BOARD;
            default -> SHAPE_WALL;
        };

        return shapes[DekoShapes.index(state.getValue(FACING))];
    }

    /**
     * Liest die Anbringung am Block hinter der geklickten Stelle ab. Eine Anschlagtafel ergibt
     * BOARD, wenn {@code board} gesetzt ist, sonst FENCE; Gitter und Bauzaun ergeben FENCE.
     */
    protected static PosterProps.Mount mountAt(final BlockPlaceContext context, final Direction facing, final boolean board) {
        // Looks at the block the poster's back faces, one step opposite FACING.
        final var behind = context.getClickedPos().relative(facing.getOpposite());
        final var state = context.getLevel().getBlockState(behind);
        final var id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Matched by path alone, so a "notice_board" from any namespace counts.
        if (id.getPath().equals("notice_board")) {
            return board ? PosterProps.Mount.BOARD : PosterProps.Mount.FENCE;
        }
        // IronBarsBlock also covers glass panes, so panes give FENCE too.
        if (state.getBlock() instanceof IronBarsBlock || id.getPath().equals("construction_fence")) {
            return PosterProps.Mount.FENCE;
        }

        // Everything else, air included, gives WALL.
        return PosterProps.Mount.WALL;
    }
}
