// Stand-in for deko (de.calsator.deko.machine.MachineBlock): only the members this pack calls.
package de.calsator.deko.machine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A block that fills a box of cells; the box is given for a north-facing machine and turned with it. */
public class MachineBlock extends Block {
    /** The machine's working state (0 idle, higher values for the visual stages). */
    public static final IntegerProperty MACHINE_STATE = IntegerProperty.create("machine_state", 0, 3);
    public final Spec spec = new Spec(4);
    private final int width;
    private final int height;
    private final int depth;

    public MachineBlock(Properties properties, int width, int height, int depth) {
        super(properties);
        this.width = width;
        this.height = height;
        this.depth = depth;
    }

    /** The machine's fixed description; {@code states} counts its working states. */
    public static final class Spec {
        public final int states;

        public Spec(int states) {
            this.states = states;
        }
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(MACHINE_STATE);
    }

    public int machineState(BlockState state) {
        return state.getOptionalValue(MACHINE_STATE).orElse(0);
    }

    public void setMachineState(Level level, BlockPos pos, BlockState state, int machineState) {
        level.setBlock(pos, state.setValue(MACHINE_STATE, machineState), Block.UPDATE_ALL);
    }

    /** The machine's cells for an anchor at {@code origin} facing {@code facing}, the anchor first. */
    public List<BlockPos> cells(BlockPos origin, Direction facing) {
        List<BlockPos> cells = new ArrayList<>(width * height * depth);
        for (int y = 0; y < height; y++) {
            for (int z = 0; z < depth; z++) {
                for (int x = 0; x < width; x++) {
                    int rx = switch (facing) {
                        case SOUTH -> -x;
                        case EAST -> z;
                        case WEST -> -z;
                        default -> x;
                    };
                    int rz = switch (facing) {
                        case SOUTH -> -z;
                        case EAST -> x;
                        case WEST -> -x;
                        default -> z;
                    };
                    cells.add(origin.offset(rx, y, rz));
                }
            }
        }
        return cells;
    }

    /** The state written at cell {@code index} of {@link #cells}; this stand-in has one look for all cells. */
    public net.minecraft.world.level.block.state.BlockState cellState(int index, Direction facing, int variant) {
        if (index < 0 || index >= width * height * depth) {
            throw new IndexOutOfBoundsException("machine cell " + index);
        }
        return defaultBlockState();
    }
}
