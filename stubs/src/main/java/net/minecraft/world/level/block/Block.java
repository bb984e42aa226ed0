// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.Block): only the members this pack calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    /** Enabled when the level's feature flags hold vanilla (every stand-in block is vanilla-flagged). */
    public boolean isEnabled(net.minecraft.world.flag.FeatureFlagSet flags) {
        return flags.flags().contains("vanilla");
    }

    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);
    /** Every state of every block made, by network id. */
    public static final net.minecraft.core.IdMapper<BlockState> BLOCK_STATE_REGISTRY = new net.minecraft.core.IdMapper<>();
    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(Block::defaultBlockState, BlockState::new);
        registerDefaultState(stateDefinition.any());
        for (BlockState state : stateDefinition.getPossibleStates()) BLOCK_STATE_REGISTRY.add(state);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    private static final java.util.Map<BlockState, Integer> STATE_IDS = new java.util.IdentityHashMap<>();

    /** The numeric id of a block state, handed out in the order states are first asked for. */
    public static int getId(BlockState state) {
        if (state == null) return 0;
        synchronized (STATE_IDS) {
            return STATE_IDS.computeIfAbsent(state, s -> STATE_IDS.size());
        }
    }

    /** A box in sixteenths of a block, as block shapes are written. */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return Shapes.box(minX / 16.0, minY / 16.0, minZ / 16.0, maxX / 16.0, maxY / 16.0, maxZ / 16.0);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public boolean hasDynamicShape() {
        return properties.dynamicShape;
    }

    /** Whether the shape covers the whole block (one box spanning the unit cube). */
    public static boolean isShapeFullBlock(VoxelShape shape) {
        return shape.toAabbs().stream().anyMatch(b -> b.minX <= 0 && b.minY <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1);
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;

    /** The state after asking the block about each of its six neighbours. */
    public static BlockState updateFromNeighbourShapes(BlockState state, net.minecraft.world.level.LevelAccessor level, BlockPos pos) {
        BlockState result = state;
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            result = result.getBlock().updateShape(result, direction, level.getBlockState(neighbor), level, pos, neighbor);
        }
        return result;
    }

    /** Blocks whose full faces fences, walls and bars still do not join: leaves, shulker boxes, barriers, pumpkins, melons. */
    public static boolean isExceptionForConnection(BlockState state) {
        Block block = state.getBlock();
        return block instanceof LeavesBlock || block instanceof ShulkerBoxBlock || block == Blocks.BARRIER
                || block == Blocks.CARVED_PUMPKIN || block == Blocks.JACK_O_LANTERN || block == Blocks.MELON || block == Blocks.PUMPKIN;
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
            net.minecraft.world.entity.@org.jspecify.annotations.Nullable LivingEntity placer, net.minecraft.world.item.ItemStack stack) {
    }

    public void stepOn(Level level, BlockPos pos, BlockState state, net.minecraft.world.entity.Entity entity) {
    }

    public void fallOn(Level level, BlockState state, BlockPos pos, net.minecraft.world.entity.Entity entity, float fallDistance) {
    }

    public void animateTick(BlockState state, Level level, BlockPos pos, net.minecraft.util.RandomSource random) {
    }

    /** NeoForge's block extension: the sound type at a position; by default the state's own. */
    public SoundType getSoundType(BlockState state, net.minecraft.world.level.LevelReader level, BlockPos pos,
            net.minecraft.world.entity.@org.jspecify.annotations.Nullable Entity entity) {
        return getSoundType(state);
    }

    /** NeoForge's block extension: whether a living entity can climb this block. */
    public boolean isLadder(BlockState state, net.minecraft.world.level.LevelReader level, BlockPos pos,
            net.minecraft.world.entity.LivingEntity entity) {
        return false;
    }

    /** NeoForge's block extension: the path type mobs see here; null leaves it to the vanilla rules. */
    public net.minecraft.world.level.pathfinder.@org.jspecify.annotations.Nullable PathType getBlockPathType(BlockState state,
            net.minecraft.world.level.BlockGetter level, BlockPos pos, net.minecraft.world.entity.@org.jspecify.annotations.Nullable Mob mob) {
        return null;
    }

    /** Drops the stack as an item entity at the block's centre. */
    public static void popResource(Level level, BlockPos pos, net.minecraft.world.item.ItemStack stack) {
        if (!level.isClientSide() && !stack.isEmpty()) {
            level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
        }
    }

    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        return state;
    }

    /** The block's drops when it is broken at pos with the tool (its loot table rolled). */
    public static java.util.List<net.minecraft.world.item.ItemStack> getDrops(BlockState state, net.minecraft.server.level.ServerLevel level,
            BlockPos pos, net.minecraft.world.level.block.entity.@org.jspecify.annotations.Nullable BlockEntity blockEntity,
            net.minecraft.world.entity.@org.jspecify.annotations.Nullable Entity entity, net.minecraft.world.item.ItemStack tool) {
        net.minecraft.world.level.storage.loot.LootParams.Builder params = new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, net.minecraft.world.phys.Vec3.atCenterOf(pos))
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.TOOL, tool);
        if (blockEntity != null) params.withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_ENTITY, blockEntity);
        if (entity != null) params.withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, entity);
        return state.getBlock().getDrops(state, params);
    }

    /** Drops what the block's loot gives at pos (on the server). */
    public static void dropResources(BlockState state, Level level, BlockPos pos,
            net.minecraft.world.level.block.entity.@org.jspecify.annotations.Nullable BlockEntity blockEntity,
            net.minecraft.world.entity.@org.jspecify.annotations.Nullable Entity entity, net.minecraft.world.item.ItemStack tool) {
        if (level instanceof net.minecraft.server.level.ServerLevel server) {
            getDrops(state, server, pos, blockEntity, entity, tool).forEach(stack -> popResource(level, pos, stack));
        }
    }

    /** A player broke the block with the right tool: it drops its loot. */
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state,
            net.minecraft.world.level.block.entity.@org.jspecify.annotations.Nullable BlockEntity blockEntity, net.minecraft.world.item.ItemStack tool) {
        dropResources(state, level, pos, blockEntity, player, tool);
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }

    @Override
    public Item asItem() {
        return Item.byBlock(this);
    }
}
