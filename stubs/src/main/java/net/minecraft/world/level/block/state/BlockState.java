// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.state.BlockState): a block with its property values.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState extends BlockBehaviour.BlockStateBase {
    /** {"Name": block id, "Properties": {name: value}}; unknown properties and values are an error. */
    public static final com.mojang.serialization.Codec<BlockState> CODEC = com.mojang.serialization.Codec.lazyInitialized(() -> com.mojang.serialization.codecs.RecordCodecBuilder.<BlockState>create(i -> i.group(
            BuiltInRegistries.BLOCK.byNameCodec().fieldOf("Name").forGetter(BlockState::getBlock),
            com.mojang.serialization.Codec.unboundedMap(com.mojang.serialization.Codec.STRING, com.mojang.serialization.Codec.STRING)
                    .optionalFieldOf("Properties", Map.of()).forGetter(BlockState::propertyNames))
            .apply(i, BlockState::withPropertyNames)));

    private Map<String, String> propertyNames() {
        Map<String, String> names = new java.util.TreeMap<>();
        for (Property<?> p : getProperties()) names.put(p.getName(), name(p));
        return names;
    }

    private <T extends Comparable<T>> String name(Property<T> property) {
        return property.getName(getValue(property));
    }

    private static BlockState withPropertyNames(Block block, Map<String, String> names) {
        BlockState state = block.defaultBlockState();
        for (Map.Entry<String, String> e : names.entrySet()) {
            Property<?> property = block.getStateDefinition().getProperty(e.getKey());
            if (property == null) throw new IllegalArgumentException("Unknown property " + e.getKey() + " of " + block);
            state = with(state, property, e.getValue());
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return state.setValue(property, property.getValue(value).orElseThrow(() -> new IllegalArgumentException("Bad value " + value + " for " + property.getName())));
    }

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return getBlockHolder().is(tag);
    }

    public Holder<Block> getBlockHolder() {
        return BuiltInRegistries.BLOCK.wrapAsHolder(owner);
    }

    /** A seed for position-dependent model choices: a mix of the coordinates. */
    public long getSeed(BlockPos pos) {
        // This mix differs from the game's Mth.getSeed, so seeds, and the model choices they
        // drive, will not match the game's for the same position.
        long h = pos.getX() * 0x9E3779B97F4A7C15L ^ pos.getY() * 0xC2B2AE3D27D4EB4FL ^ pos.getZ() * 0x165667B19E3779F9L;
        h = (h ^ (h >>> 29)) * 0xBF58476D1CE4E5B9L;
        return h ^ (h >>> 32);
    }

    /** Whether the block can hide the faces behind it (false for blocks made with noOcclusion). */
    public boolean canOcclude() {
        return owner.properties().canOcclude;
    }

    public boolean isAir() {
        return owner.properties().isAir;
    }

    public boolean hasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    public boolean canBeReplaced() {
        return owner.properties().replaceable;
    }

    public boolean canBeReplaced(net.minecraft.world.item.context.BlockPlaceContext context) {
        // The context is ignored; the game asks the block's canBeReplaced(state, context) hook
        // instead.
        return canBeReplaced();
    }

    public FluidState getFluidState() {
        // Any state with waterlogged set reports water before its block is asked; in the game only
        // the block's getFluidState decides.
        if (hasProperty(BlockStateProperties.WATERLOGGED) && getValue(BlockStateProperties.WATERLOGGED)) {
            return Fluids.WATER.defaultFluidState();
        }
        return owner.getFluidState(this);
    }

    public RenderShape getRenderShape() {
        return owner.getRenderShape(this);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return getShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos).equals(Shapes.block());
    }

    /** Whether the block hides what is behind it: an occluding block with a full shape. */
    public boolean isSolidRender(BlockGetter level, BlockPos pos) {
        return owner.properties().canOcclude && getShape(level, pos).equals(Shapes.block());
    }

    /** Whether the face can hold a block on it: a full collision box here. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, net.minecraft.core.Direction face) {
        return isCollisionShapeFullBlock(level, pos);
    }

    /** A full box holds every kind of support; the stand-in's shapes are boxes, so CENTER and RIGID ask the same. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, net.minecraft.core.Direction face,
            net.minecraft.world.level.block.SupportType support) {
        return isFaceSturdy(level, pos, face);
    }

    /** Solid like the game's legacy test: a forced flag, else a collision box of sufficient size. */
    public boolean isSolid() {
        if (owner.properties().forceSolidOn) {
            return true;
        }
        VoxelShape shape = getCollisionShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        if (shape.isEmpty()) {
            return false;
        }
        AABB box = shape.bounds();
        return (box.getXsize() + box.getYsize() + box.getZsize()) / 3.0 >= 0.7291666666666666 || box.getYsize() >= 1.0;
    }

    public boolean blocksMotion() {
        // The game additionally answers false for cobwebs and bamboo saplings.
        return isSolid();
    }

    public boolean liquid() {
        // The game returns the liquid flag alone, without checking the fluid state.
        return !getFluidState().isEmpty() && owner.properties().liquid;
    }
}
