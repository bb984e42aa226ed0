/*
 * A block built from a NeuDef that opens like a chest. The definition's properties form its block
 * state definition, and they are handed over through a thread-local because the superclass builds
 * that definition during construction. Survival, placement, neighbour updates, upper-half
 * placement and destruction go through NeuLogic, and outline and collision shapes go through
 * NeuShapes. Tall furniture keeps its block entity only in the lower half, and use and comparator
 * output are routed to that half through NeuLogic.mainPos. A scheduled tick asks the block entity
 * to recheck its open state.
 */
package com.ixnovik.cities.deko.neu;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** Container-Moebel: oeffnet sich wie eine Truhe; bei hohen Moebeln haelt nur
 * die Unterhaelfte die BlockEntity. */
public class NeuContainerBlock extends BaseEntityBlock {
    // createBlockStateDefinition laeuft im Super-Konstruktor, bevor das Feld
    // def gesetzt ist; der Thread-Local reicht die Def dorthin durch.
    private static final ThreadLocal<NeuDef> PENDING = new ThreadLocal<>();
    /**
     * The codec cannot build instances; any attempt to decode one throws.
     */
    public static final MapCodec<NeuContainerBlock> CODEC = MapCodec.unit(() -> {
        throw new UnsupportedOperationException("Neudeko containers are not data-driven");
    });

    protected final NeuDef def;
    private final NeuShapes shapes;

    public NeuContainerBlock(BlockBehaviour.Properties properties, NeuDef def) {
        // prime runs as the argument expression, so PENDING is set before the super constructor
        // calls createBlockStateDefinition. Removing it right after keeps the definition from
        // staying on the thread.
        super(prime(properties, def));
        PENDING.remove();
        this.def = def;
        // The default state comes from NeuLogic, starting from any state of the new state
        // definition.
        this.registerDefaultState(NeuLogic.defaults(def, this.stateDefinition.any()));
        // Shapes are built last, after def and the default state are in place, because they take
        // both the definition and this block.
        this.shapes = new NeuShapes(def, this);
    }

    /**
     * Returns the properties unchanged; its only effect is to store the definition for the super
     * constructor.
     */
    private static BlockBehaviour.Properties prime(BlockBehaviour.Properties properties, NeuDef def) {
        PENDING.set(def);
        return properties;
    }

    public NeuDef def() {
        return def;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        NeuDef pending = PENDING.get();
        // Building this block without prime having run fails here, inside the super constructor.
        if (pending == null) throw new IllegalStateException("NeuContainerBlock built without a definition");
        // Each property listed in the definition becomes a block state property.
        builder.add(pending.props.toArray(new Property<?>[0]));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Nur die Unterhaelfte haelt die BlockEntity (ein Container je Moebel).
        if (def.tall && state.getValue(NeuLogic.HALF) == DoubleBlockHalf.UPPER) return null;
        return new NeuContainerBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Nur der Server oeffnet das Menue des Haupt-Containers.
        if (level instanceof ServerLevel) {
            // Clicking either half resolves to the main position. If no container is there, no
            // menu opens.
            BlockPos main = NeuLogic.mainPos(def, state, pos);
            if (level.getBlockEntity(main) instanceof NeuContainerBlockEntity container) {
                player.openMenu(container);
                player.awardStat(Stats.OPEN_CHEST);
            }
        }
        // SUCCESS is returned on both sides, even when no menu was opened.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Only the block entity at this position is checked; an upper half with no entity does
        // nothing.
        if (level.getBlockEntity(pos) instanceof NeuContainerBlockEntity container) container.recheckOpen();
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Port211.preRemove runs before the superclass removal.
        Port211.preRemove(state, level, pos, newState);
        super.onRemove(state, level, pos, newState, movedByPiston);
        // Comparators are told only when the block is replaced by a different block, not on a
        // change of state within the same block, and only on the server.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel serverLevel)
            affectNeighborsAfterRemoval(state, serverLevel, pos, movedByPiston);
    }

    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        level.updateNeighbourForOutputSignal(pos, state.getBlock());
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // The signal is read from the main position's entity, so both halves report the same
        // value.
        return AbstractContainerMenu.getRedstoneSignalFromBlockEntity(level.getBlockEntity(NeuLogic.mainPos(def, state, pos)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes.outline(state);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes.collision(state);
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return false;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return false;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Survival is checked without the definition or the state.
        return NeuLogic.canSurvive(level, pos);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only the definition, this block, the state, the direction and the neighbour state are
        // passed on; the level and positions are not used.
        return NeuLogic.updateShape(def, this, state, direction, neighborState);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // A null result from NeuLogic cancels the placement.
        return NeuLogic.placement(def, defaultBlockState(), context);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The player-placed mark is set before the upper half is placed.
        if (NeuLogic.placedByPlayer(placer) && level.getBlockEntity(pos) instanceof NeuContainerBlockEntity container)
            container.markPlayerPlaced();
        NeuLogic.placeUpper(def, level, pos, state);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // NeuLogic runs before the superclass handling, so it sees the state as it was before
        // destruction.
        NeuLogic.playerWillDestroy(def, level, pos, state, player);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // States without FACING are returned unchanged.
        return state.hasProperty(NeuLogic.FACING)
                ? state.setValue(NeuLogic.FACING, rotation.rotate(state.getValue(NeuLogic.FACING))) : state;
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is done as the rotation that the mirror gives for the current facing.
        return state.hasProperty(NeuLogic.FACING)
                ? rotate(state, mirror.getRotation(state.getValue(NeuLogic.FACING))) : state;
    }
}
