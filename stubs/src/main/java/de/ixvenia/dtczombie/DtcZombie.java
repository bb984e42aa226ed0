// Stand-in for b7_zombies (de.ixvenia.dtczombie.DtcZombie): the mod class, registering the blocks this pack names by id, the trader yard's
// UV wall floodlight and safezone generator (facing, powered, waterlogged, as DtcV4TraderSafezone sets them; power nodes with their block
// entities), and starting a safezone generator a player uses the b7_furniture wrench on.
package de.ixvenia.dtczombie;

import de.ixvenia.dtcfurniture.api.power.PowerNode;
import de.ixvenia.dtczombie.uv.SafezoneGeneratorBlockEntity;
import de.ixvenia.dtczombie.uv.UvLampBlockEntity;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(DtcZombie.MOD_ID)
public final class DtcZombie {
    public static final String MOD_ID = "b7_zombies";
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MOD_ID);
    private static final DeferredBlock<Block> LAMP = BLOCKS.register("uv_wall_floodlight",
            () -> new YardBlock(BlockBehaviour.Properties.of().strength(3.0F), UvLampBlockEntity::new));
    private static final DeferredBlock<Block> GENERATOR = BLOCKS.register("safezone_generator",
            () -> new YardBlock(BlockBehaviour.Properties.of().strength(3.0F), SafezoneGeneratorBlockEntity::new));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<UvLampBlockEntity>> LAMP_ENTITY = BLOCK_ENTITIES.register(
            "uv_wall_floodlight", () -> new BlockEntityType<>(UvLampBlockEntity::new, Set.of(LAMP.get()), null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SafezoneGeneratorBlockEntity>> GENERATOR_ENTITY = BLOCK_ENTITIES.register(
            "safezone_generator", () -> new BlockEntityType<>(SafezoneGeneratorBlockEntity::new, Set.of(GENERATOR.get()), null));

    public DtcZombie(IEventBus bus) {
        BLOCKS.register(bus);
        BLOCK_ENTITIES.register(bus);
        NeoForge.EVENT_BUS.addListener(DtcZombie::wrench);
    }

    /** A player's use of the b7_furniture wrench on a safezone generator starts it. */
    private static void wrench(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().getBlockEntity(event.getPos()) instanceof SafezoneGeneratorBlockEntity generator
                && "b7_furniture:wrench".equals(BuiltInRegistries.ITEM.getKey(event.getEntity().getItemInHand(event.getHand()).getItem()).toString())) {
            generator.start();
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /** A yard block on the fence or the ground: which way it faces, powered, waterlogged; a power node with its block entity. */
    public static final class YardBlock extends Block implements EntityBlock {
        private final BlockEntityType.BlockEntitySupplier<?> entity;

        public YardBlock(BlockBehaviour.Properties properties, BlockEntityType.BlockEntitySupplier<?> entity) {
            super(properties);
            this.entity = entity;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.POWERED, BlockStateProperties.WATERLOGGED);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return entity.create(pos, state);
        }

        /** The node goes with the block. */
        @Override
        protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
            if (!state.is(newState.getBlock())) PowerNode.remove(level, pos);
            super.onRemove(state, level, pos, newState, movedByPiston);
        }
    }
}
