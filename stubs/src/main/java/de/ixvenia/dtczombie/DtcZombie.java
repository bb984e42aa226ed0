// Stand-in for b7_zombies (de.ixvenia.dtczombie.DtcZombie): the mod class, registering the blocks this pack names by id, the trader yard's
// UV wall floodlight and safezone generator (facing, powered, waterlogged, as DtcV4TraderSafezone sets them).
package de.ixvenia.dtczombie;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(DtcZombie.MOD_ID)
public final class DtcZombie {
    public static final String MOD_ID = "b7_zombies";
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);

    static {
        for (String id : new String[] {"uv_wall_floodlight", "safezone_generator"}) {
            BLOCKS.register(id, () -> new YardBlock(BlockBehaviour.Properties.of().strength(3.0F)));
        }
    }

    public DtcZombie(IEventBus bus) {
        BLOCKS.register(bus);
    }

    /** A yard block on the fence or the ground: which way it faces, powered, waterlogged. */
    public static final class YardBlock extends Block {
        public YardBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.POWERED, BlockStateProperties.WATERLOGGED);
        }
    }
}
