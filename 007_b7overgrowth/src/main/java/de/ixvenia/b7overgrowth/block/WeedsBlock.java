/*
 * Defines a plain block whose only state is an integer KIND from 0 to 5, with every new placement
 * starting at 0.
 */
package de.ixvenia.b7overgrowth.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Weeds: one block with six looks (KIND 0..5) that the overgrowth profiles pick from. */
public class WeedsBlock extends Block {
    public static final IntegerProperty KIND = IntegerProperty.create("kind", 0, 5);

    public WeedsBlock(Properties properties) {
        super(properties);
        // The default state comes from the definition that createBlockStateDefinition builds, so
        // KIND must be added there or setValue fails.
        registerDefaultState(stateDefinition.any().setValue(KIND, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(KIND);
    }
}
