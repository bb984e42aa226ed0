/*
 * Turns a wooden staircase into a timed trap. When Traps.heavy accepts an entity stepping on it in
 * a server level, stepOn plays a crack sound, sends falling dust and schedules one block tick.
 * tick later replaces the stair with a slab of the matching wood. MATERIAL carries the wood type
 * through the block state, and mapColor and remains both switch on it.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.MapColor;

/**
 * Speltrepp — trappa med {@code material} (5 träslag). När en tung entitet går över den
 * schemaläggs ett brott en kort stund senare: trappan blir en träslabb av samma träslag
 * och halvvåning, med knäckljud och träpartiklar.
 */
public final class BrittleStairsBlock extends StairBlock {

	private static final MapCodec<BrittleStairsBlock> CODEC = simpleCodec(BrittleStairsBlock::new);
	/**
	 * An extra state property added beside the stair's own properties; all five Wood values are
	 * valid, and OAK is the default.
	 */
	public static final EnumProperty<Wood> MATERIAL = EnumProperty.create("material", Wood.class);

	public enum Wood implements DekoProps.Named {OAK, SPRUCE, DARK_OAK, BIRCH, JUNGLE}

	public BrittleStairsBlock(BlockBehaviour.Properties props) {
		// Every instance passes oak planks as the stair's base state, whatever MATERIAL says; only
		// MATERIAL varies the wood.
		super(Blocks.OAK_PLANKS.defaultBlockState(), props);
		registerDefaultState(defaultBlockState().setValue(MATERIAL, Wood.OAK));
	}

	@Override
	public MapCodec<? extends StairBlock> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		// The super call keeps the stair properties such as HALF and WATERLOGGED, which remains
		// reads, so MATERIAL is added alongside them.
		super.createBlockStateDefinition(builder);
		builder.add(MATERIAL);
	}

	public static MapColor mapColor(BlockState state) {
		return switch (state.getValue(MATERIAL)) {
			case OAK -> MapColor.WOOD;
			case SPRUCE -> MapColor.PODZOL;
			case DARK_OAK -> MapColor.COLOR_BROWN;
			case BIRCH -> MapColor.SAND;
			case JUNGLE -> MapColor.DIRT;
		};
	}

	/** Vad trappen lämnar: rätt träslabb, samma halvvåning och samma waterlogged-flagga. */
	private static BlockState remains(BlockState state) {
		// The switch covers every Wood value, so a new wood type needs a slab here and a color in
		// mapColor.
		Block slab = switch (state.getValue(MATERIAL)) {
			case OAK -> Blocks.OAK_SLAB;
			case SPRUCE -> Blocks.SPRUCE_SLAB;
			case DARK_OAK -> Blocks.DARK_OAK_SLAB;
			case BIRCH -> Blocks.BIRCH_SLAB;
			case JUNGLE -> Blocks.JUNGLE_SLAB;
		};
		// Example: a waterlogged top-half spruce stair becomes a spruce slab of type TOP with
		// WATERLOGGED true; facing and stair shape are dropped.
		return slab.defaultBlockState()
				.setValue(SlabBlock.TYPE, state.getValue(HALF) == Half.TOP ? SlabType.TOP : SlabType.BOTTOM)
				.setValue(SlabBlock.WATERLOGGED, state.getValue(WATERLOGGED));
	}

	@Override
	public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
		// The pending-tick check makes a stair that is already breaking ignore further heavy
		// steps, so the sound, the dust and the delay do not restart; client levels never reach
		// this branch.
		if (level instanceof ServerLevel server && Traps.heavy(entity)
				&& !server.getBlockTicks().hasScheduledTick(pos, this)) {
			server.playSound(null, pos, SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 0.8f, 0.65f);
			server.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, state),
					pos.getX() + 0.5, pos.getY() + 0.6, pos.getZ() + 0.5, 8, 0.3, 0.1, 0.3, 0.0);
			// The break fires 12 ticks plus whatever Traps.spread returns for this position with
			// bound 9.
			server.scheduleTick(pos, this, 12 + Traps.spread(pos, 9));
		}
		// The parent stepOn runs for every entity and every level, whether the trap was triggered
		// or not.
		super.stepOn(level, pos, state, entity);
	}

	@Override
	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		if (!state.is(this)) return; // blocket kan ha bytts ut innan ticken körde
		level.playSound(null, pos, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR,
				SoundSource.BLOCKS, 0.7f, 0.9f);
		level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
				pos.getX() + 0.5, pos.getY() + 0.6, pos.getZ() + 0.5, 30, 0.3, 0.2, 0.3, 0.12);
		// UPDATE_ALL notifies neighbours as well as clients, so blocks next to the stair react to
		// the new slab.
		level.setBlock(pos, remains(state), Block.UPDATE_ALL);
	}
}
