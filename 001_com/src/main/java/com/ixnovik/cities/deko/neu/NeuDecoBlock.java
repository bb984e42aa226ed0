/*
 * One block class serves every neudeko decoration, and its behaviour is read from a NeuDef.
 * prime() puts the def in a thread-local while the super constructor's arguments are evaluated,
 * because Block's constructor calls createBlockStateDefinition before the def field is assigned.
 * Outline and collision shapes come from NeuShapes. Survival, shape updates, placement, upper-part
 * placement and break handling are passed to NeuLogic. States whose "type" value is in the def's
 * entangle list lose collision, slow living entities, hurt moving ones once a second and read as
 * damaging to pathfinding.
 */
package com.ixnovik.cities.deko.neu;

import de.calsator.world.port211.SrvPort;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The one inert neudeko block class. Its {@link NeuDef} is handed to
 * {@code createBlockStateDefinition} through a thread-local set just before the
 * super constructor runs, since {@code BlockBehaviour.Properties} carries no
 * definition link. Neudeko-specific logic lives in {@link NeuLogic} and
 * {@link NeuShapes}.
 */
public class NeuDecoBlock extends Block {

    /**
     * Per-thread storage, so blocks built on different threads do not pick up each other's defs.
     */
    private static final ThreadLocal<NeuDef> PENDING = new ThreadLocal<>();

    protected final NeuDef def;
    private final NeuShapes shapes;
    /** The geometry-variant property when the def declares one ("type"). */
    @Nullable
    private final Property<?> typeProperty;

    public NeuDecoBlock(BlockBehaviour.Properties properties, NeuDef def) {
        super(prime(properties, def));
        // Cleared right after super returns, so a later construction cannot see this def.
        PENDING.remove();
        this.def = def;
        // Starts from any state of the new definition and lets NeuLogic apply the def's default
        // values.
        registerDefaultState(NeuLogic.defaults(def, stateDefinition.any()));
        this.shapes = new NeuShapes(def, this);
        // Null when the def declares no "type" property, which turns entanglement off.
        this.typeProperty = stateDefinition.getProperty("type");
    }

    /**
     * Runs as an argument to super, before Block's constructor body, so the def is pending when
     * the state definition is built.
     */
    private static BlockBehaviour.Properties prime(BlockBehaviour.Properties properties, NeuDef def) {
        PENDING.set(def);
        return properties;
    }

    public NeuDef def() {
        return this.def;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only a construction that passed through prime() finds a def here; otherwise construction
        // fails.
        NeuDef def = PENDING.get();
        if (def == null) {
            throw new IllegalStateException("NeuDecoBlock built without a definition");
        }
        builder.add(def.props.toArray(new Property[0]));
    }

    // -- shapes -----------------------------------------------------------------

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                  CollisionContext context) {
        // DECAL blocks have no outline.
        return this.def.collisionMode == NeuDef.Collision.DECAL
                ? Shapes.empty() : this.shapes.outline(state);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
                                           CollisionContext context) {
        // Entangling states have no collision, so entities move into the block and entityInside
        // can slow them.
        if (entangles(state)) {
            return Shapes.empty();
        }
        return this.shapes.collision(state);
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Skylight passes down through every state, whatever its shape.
        return true;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Walkable only when the state has no collision boxes and does not entangle.
        return this.shapes.collision(state).isEmpty() && !entangles(state);
    }

    /**
     * Entangling states read as damaging; custom collision taller than one
     * block reads as a fence.
     */
    @Nullable
    @Override
    public PathType getBlockPathType(BlockState state, BlockGetter level, BlockPos pos,
                                     @Nullable Mob mob) {
        if (entangles(state)) {
            // Returning null leaves the vanilla path-type rules in effect.
            return PathType.DAMAGE_OTHER;
        }
        // Example: custom collision reaching y = 1.5 reads as a fence that mobs will not try to
        // step over.
        if (this.def.collisionMode == NeuDef.Collision.CUSTOM
                && this.shapes.collision(state).max(Direction.Axis.Y) > 1.0D) {
            return PathType.FENCE;
        }
        return null;
    }

    protected boolean entangles(BlockState state) {
        // NeuShapes.value turns the state's type value into the string form compared with the
        // entangle list.
        return this.typeProperty != null && !this.def.entangle.isEmpty()
                && this.def.entangle.contains(NeuShapes.value(state, this.typeProperty));
    }

    /**
     * Passed to makeStuckInBlock, which scales movement to 25% horizontally and 30% vertically.
     */
    private static final Vec3 STUCK = new Vec3(0.25D, 0.3D, 0.25D);

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (!entangles(state) || !(entity instanceof LivingEntity)) {
            return;
        }
        entity.makeStuckInBlock(state, STUCK);
        // Damage checks run only on the server, on game ticks divisible by 20.
        if (level instanceof ServerLevel server && level.getGameTime() % 20L == 0L) {
            // Sweet-berry cadence: hurt once a second while the entity moves.
            Vec3 delta = SrvPort.isClientAuthoritative(entity)
                    ? entity.getKnownMovement()
                    : SrvPort.oldPosition(entity).subtract(entity.position());
            // Only horizontal movement counts, so an entity that stands still or moves only
            // vertically is not hurt.
            if (delta.horizontalDistanceSqr() > 0.0D) {
                entity.hurt(level.damageSources().sweetBerryBush(), 1.0F);
            }
        }
    }

    // -- neighbour logic --------------------------------------------------------

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Survival depends only on the level and position; the state is not consulted.
        return NeuLogic.canSurvive(level, pos);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbor,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only the def, block, state, direction and neighbour state are passed on; the level and
        // positions are not used.
        return NeuLogic.updateShape(this.def, this, state, dir, neighbor);
    }

    // -- placement / harvest ----------------------------------------------------

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A null result cancels the placement.
        return NeuLogic.placement(this.def, defaultBlockState(), context);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        // Runs after placement to add any upper part the def needs.
        NeuLogic.placeUpper(this.def, level, pos, state);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        NeuLogic.playerWillDestroy(this.def, level, pos, state, player);
        // Vanilla break handling still runs after the neudeko cleanup.
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        if (state.hasProperty(NeuLogic.FACING)) {
            return state.setValue(NeuLogic.FACING, rotation.rotate(state.getValue(NeuLogic.FACING)));
        }
        // A quarter turn swaps the X and Z axes, while a half turn or no turn leaves the axis as
        // it is.
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_AXIS)
                && (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90)) {
            Direction.Axis axis = state.getValue(BlockStateProperties.HORIZONTAL_AXIS);
            return state.setValue(BlockStateProperties.HORIZONTAL_AXIS,
                    axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
        }
        return state;
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        if (state.hasProperty(NeuLogic.FACING)) {
            // Mirroring becomes a rotation derived from the current facing. States without FACING,
            // including states that have only a horizontal axis, stay unchanged.
            return rotate(state, mirror.getRotation(state.getValue(NeuLogic.FACING)));
        }
        return state;
    }
}
