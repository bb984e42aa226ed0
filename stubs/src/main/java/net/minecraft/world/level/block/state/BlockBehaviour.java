// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.state.BlockBehaviour): block settings.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
    }

    public Properties properties() {
        return properties;
    }

    /** The key of the block's loot table: blocks/<path> in the block's namespace, minecraft:empty for a block built with noLootTable. */
    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> getLootTable() {
        net.minecraft.resources.ResourceLocation id = properties.noLootTable ? net.minecraft.resources.ResourceLocation.withDefaultNamespace("empty")
                : net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey((Block) this).withPrefix("blocks/");
        return net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE, id);
    }

    /** What the block drops: its loot table rolled with the block's state (nothing for the empty table). */
    protected java.util.List<net.minecraft.world.item.ItemStack> getDrops(BlockState state,
            net.minecraft.world.level.storage.loot.LootParams.Builder params) {
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> key = getLootTable();
        if (key.location().equals(net.minecraft.resources.ResourceLocation.withDefaultNamespace("empty"))) {
            return java.util.List.of();
        }
        net.minecraft.world.level.storage.loot.LootParams loot = params
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_STATE, state)
                .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.BLOCK);
        return loot.getLevel().getServer().reloadableRegistries().getLootTable(key).getRandomItems(loot, 0L);
    }

    protected abstract MapCodec<? extends Block> codec();

    /** The stand-in does not serialize block settings: decoding builds the block with default settings. */
    protected static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        return MapCodec.unit(() -> factory.apply(Properties.of()));
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.hasCollision ? state.getShape(level, pos, context) : Shapes.empty();
    }

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    protected boolean canSurvive(BlockState state, net.minecraft.world.level.LevelReader level, BlockPos pos) {
        return true;
    }

    /** Drops the block entity when the block itself changes. */
    /** A click on the block with an empty hand (or an item that did nothing); passes by default. */
    /** The menu this block opens; a block entity that is a menu provider opens its own. */
    protected net.minecraft.world.MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        // In the game this base method returns null and only BaseEntityBlock hands back its block
        // entity; in this stub any block whose block entity is a menu provider opens it.
        return level.getBlockEntity(pos) instanceof net.minecraft.world.MenuProvider provider ? provider : null;
    }

    protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) {
            level.removeBlockEntity(pos);
        }
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    protected boolean isPathfindable(BlockState state, net.minecraft.world.level.pathfinder.PathComputationType type) {
        // The game does not read hasCollision here but switches on the type: LAND and AIR pass
        // where the collision shape is not a full block, WATER where the fluid is water; this stub
        // ignores the type.
        return !properties.hasCollision;
    }

    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return !properties.canOcclude && state.getFluidState().isEmpty();
    }

    /** A click on the block with an item in hand; the default hands on to {@link #useWithoutItem}. */
    protected net.minecraft.world.ItemInteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, BlockState state,
            Level level, BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        return net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    protected void tick(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos,
            net.minecraft.util.RandomSource random) {
    }

    protected boolean isRandomlyTicking(BlockState state) {
        return false;
    }

    protected void randomTick(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos,
            net.minecraft.util.RandomSource random) {
        tick(state, level, pos, random);
    }

    protected BlockState updateShape(BlockState state, net.minecraft.core.Direction direction, BlockState neighborState,
            net.minecraft.world.level.LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    protected BlockState rotate(BlockState state, net.minecraft.world.level.block.Rotation rotation) {
        return state;
    }

    protected BlockState mirror(BlockState state, net.minecraft.world.level.block.Mirror mirror) {
        return state;
    }

    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(state, level, pos, context);
    }

    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
        return getCollisionShape(state, level, pos, CollisionContext.empty());
    }

    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return getShape(state, level, pos, CollisionContext.empty());
    }

    protected VoxelShape getEntityInsideCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
            net.minecraft.world.entity.Entity entity) {
        return Shapes.block();
    }

    protected boolean useShapeForLightOcclusion(BlockState state) {
        return false;
    }

    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return Block.isShapeFullBlock(getCollisionShape(state, level, pos, CollisionContext.empty())) ? 0.2F : 1.0F;
    }

    protected boolean canBeReplaced(BlockState state, net.minecraft.world.item.context.BlockPlaceContext context) {
        // Unlike the game, the context is ignored: the game also refuses replacement when the item
        // in hand is this block's own item.
        return properties.replaceable;
    }

    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
        return false;
    }

    /** A neighbour of this block changed; nothing happens by default. */
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, net.minecraft.world.level.block.Block neighborBlock,
            BlockPos neighborPos, boolean movedByPiston) {
    }

    /** An explosion reached this block: by default it is removed (the stand-in simulates no blast and rolls no drops). */
    protected void onExplosionHit(BlockState state, Level level, BlockPos pos, net.minecraft.world.level.Explosion explosion,
            java.util.function.BiConsumer<net.minecraft.world.item.ItemStack, BlockPos> dropConsumer) {
        if (!state.isAir()) {
            level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    protected void entityInside(BlockState state, Level level, BlockPos pos, net.minecraft.world.entity.Entity entity) {
    }

    protected SoundType getSoundType(BlockState state) {
        return properties.soundType;
    }

    protected boolean hasAnalogOutputSignal(BlockState state) {
        return false;
    }

    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        return 0;
    }

    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    public enum OffsetType { NONE, XZ, XYZ }

    /** The settings' flags are read by {@link BlockState}: air, replaceable, collision, liquid, solid. */
    public static class Properties {
        public float destroyTime;
        public float explosionResistance;
        public boolean requiresCorrectToolForDrops;
        public boolean hasCollision = true;
        public boolean canOcclude = true;
        public boolean isAir;
        public boolean replaceable;
        public boolean liquid;
        public boolean forceSolidOn;
        public boolean dynamicShape;
        public java.util.function.ToIntFunction<BlockState> lightEmission = state -> 0;
        public SoundType soundType = SoundType.STONE;
        public MapColor mapColor = MapColor.NONE;
        public PushReaction pushReaction = PushReaction.NORMAL;

        public static Properties of() {
            return new Properties();
        }

        public static Properties ofFullCopy(BlockBehaviour block) {
            // The game's full copy also carries ignitedByLava, the instrument, the offset, the
            // suffocation and view-blocking predicates and the map colour function; here those
            // fall back to their defaults.
            Properties from = block.properties;
            Properties p = new Properties();
            p.destroyTime = from.destroyTime;
            p.explosionResistance = from.explosionResistance;
            p.requiresCorrectToolForDrops = from.requiresCorrectToolForDrops;
            p.hasCollision = from.hasCollision;
            p.canOcclude = from.canOcclude;
            p.isAir = from.isAir;
            p.replaceable = from.replaceable;
            p.liquid = from.liquid;
            p.forceSolidOn = from.forceSolidOn;
            p.dynamicShape = from.dynamicShape;
            p.lightEmission = from.lightEmission;
            p.soundType = from.soundType;
            p.mapColor = from.mapColor;
            p.pushReaction = from.pushReaction;
            return p;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties instabreak() {
            return strength(0.0F);
        }

        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties noCollission() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties liquid() {
            this.liquid = true;
            return this;
        }

        public Properties forceSolidOn() {
            this.forceSolidOn = true;
            return this;
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties mapColor(MapColor mapColor) {
            this.mapColor = mapColor;
            return this;
        }

        public boolean noLootTable;
        public boolean ignitedByLava;
        public java.util.function.Function<BlockState, MapColor> mapColorFunction;
        /**
         * The game's default for both predicates asks for a full collision box that also blocks
         * motion; here any solid state suffocates and blocks the view, even with a partial box.
         */
        public StatePredicate isSuffocating = (state, level, pos) -> state.isSolid();
        public StatePredicate isViewBlocking = (state, level, pos) -> state.isSolid();
        public net.minecraft.world.level.block.state.properties.NoteBlockInstrument instrument;

        public Properties noLootTable() {
            this.noLootTable = true;
            return this;
        }

        public Properties ignitedByLava() {
            this.ignitedByLava = true;
            return this;
        }

        public Properties lightLevel(java.util.function.ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties mapColor(java.util.function.Function<BlockState, MapColor> mapColor) {
            // Stored apart from mapColor, which keeps its old value; in the game both setters
            // replace the same colour function.
            this.mapColorFunction = mapColor;
            return this;
        }

        public Properties isSuffocating(StatePredicate predicate) {
            this.isSuffocating = predicate;
            return this;
        }

        public Properties isViewBlocking(StatePredicate predicate) {
            this.isViewBlocking = predicate;
            return this;
        }

        public Properties instrument(net.minecraft.world.level.block.state.properties.NoteBlockInstrument instrument) {
            this.instrument = instrument;
            return this;
        }

        public Properties dynamicShape() {
            this.dynamicShape = true;
            return this;
        }

        /** How the block's model and shape are shifted per position (plants): NONE, XZ or XYZ. */
        public OffsetType offsetType = OffsetType.NONE;

        public Properties offsetType(OffsetType offsetType) {
            this.offsetType = offsetType;
            return this;
        }

        public Properties pushReaction(PushReaction pushReaction) {
            this.pushReaction = pushReaction;
            return this;
        }
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        /** Runs the block's removal hook when this state is replaced by {@code newState}. */
        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
            owner.onRemove((BlockState) this, level, pos, newState, movedByPiston);
        }

        /** Runs the block's placement hook when this state replaces {@code oldState}. */
        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            owner.onPlace((BlockState) this, level, pos, oldState, movedByPiston);
        }

        public boolean canSurvive(net.minecraft.world.level.LevelReader level, BlockPos pos) {
            return owner.canSurvive((BlockState) this, level, pos);
        }

        public boolean triggerEvent(Level level, BlockPos pos, int id, int param) {
            return owner.triggerEvent((BlockState) this, level, pos, id, param);
        }

        public void handleNeighborChanged(Level level, BlockPos pos, net.minecraft.world.level.block.Block neighborBlock,
                BlockPos neighborPos, boolean movedByPiston) {
            owner.neighborChanged((BlockState) this, level, pos, neighborBlock, neighborPos, movedByPiston);
        }

        public net.minecraft.world.MenuProvider getMenuProvider(Level level, BlockPos pos) {
            return owner.getMenuProvider((BlockState) this, level, pos);
        }

        public int getLightEmission() {
            return owner.properties().lightEmission.applyAsInt((BlockState) this);
        }

        public boolean requiresCorrectToolForDrops() {
            return owner.properties().requiresCorrectToolForDrops;
        }

        public boolean isRandomlyTicking() {
            return owner.isRandomlyTicking((BlockState) this);
        }

        public boolean hasAnalogOutputSignal() {
            return owner.hasAnalogOutputSignal((BlockState) this);
        }

        /** The stand-in has no redstone power sources. */
        public boolean isSignalSource() {
            return false;
        }

        /** A scheduled tick of this block, as the level runs it when it falls due. */
        public void tick(net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) {
            owner.tick((BlockState) this, level, pos, random);
        }

        /** A player's click on this block with an empty hand, as the game's interaction handling calls it. */
        public net.minecraft.world.InteractionResult useWithoutItem(Level level, net.minecraft.world.entity.player.Player player,
                net.minecraft.world.phys.BlockHitResult hit) {
            return owner.useWithoutItem((BlockState) this, level, hit.getBlockPos(), player, hit);
        }

        public net.minecraft.world.ItemInteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, Level level,
                net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand,
                net.minecraft.world.phys.BlockHitResult hit) {
            return owner.useItemOn(stack, (BlockState) this, level, hit.getBlockPos(), player, hand, hit);
        }

        public BlockState rotate(net.minecraft.world.level.block.Rotation rotation) {
            return owner.rotate((BlockState) this, rotation);
        }

        public BlockState mirror(net.minecraft.world.level.block.Mirror mirror) {
            return owner.mirror((BlockState) this, mirror);
        }

        public BlockState updateShape(net.minecraft.core.Direction direction, BlockState neighborState,
                net.minecraft.world.level.LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
            return owner.updateShape((BlockState) this, direction, neighborState, level, pos, neighborPos);
        }

        /** Occludes its whole cell: an occluding block with a full box. */
        public boolean isSolidRender(BlockGetter level, BlockPos pos) {
            return owner.properties().canOcclude && ((BlockState) this).isCollisionShapeFullBlock(level, pos);
        }
    }
}
