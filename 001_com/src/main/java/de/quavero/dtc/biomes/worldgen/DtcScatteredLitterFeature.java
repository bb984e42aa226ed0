/*
 * Places at most one decoration block per call at the feature origin, on natural ground in the DTC
 * biomes. place checks the anchor cell first, dropping one block into thin snow if needed, then
 * checks the support block below it. It then rolls a biome-specific acceptance chance, and a
 * second roll chooses a shopping cart, a belonging or loose litter. The chosen id is resolved
 * through the injected block lookup, and the block is given a random facing before it is written.
 * The public constructor backs that lookup with the built-in block registry.
 */
package de.quavero.dtc.biomes.worldgen;

import de.quavero.dtc.biomes.DtcBiomeKeys;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Scattered litter, belongings and shopping carts on natural ground. */
public final class DtcScatteredLitterFeature extends
		Feature<NoneFeatureConfiguration> {
	/**
	 * Weights are relative within the list. This one sums to 49, so wastepaper_1 is chosen with
	 * chance 6/49 once the loose pool is selected.
	 */
	static final List<Item> LOOSE = List.of(
			new Item("doomsday_decoration:wastepaper_1", 6, Size.FLAT),
			new Item("doomsday_decoration:wastepaper_2", 6, Size.FLAT),
			new Item("doomsday_decoration:newspaper", 4, Size.FLAT),
			new Item("zcraft_decorations:newspaper_1", 3, Size.FLAT),
			new Item("zcraft_decorations:paper_1", 3, Size.SMALL),
			new Item("doomsday_decoration:bottle", 4, Size.SMALL),
			new Item("doomsday_decoration:bottle_2", 4, Size.SMALL),
			new Item("zcraft_decorations:beer_bottle_1", 3, Size.SMALL),
			new Item("zcraft_decorations:beer_bottle_2", 2, Size.SMALL),
			new Item("doomsday_decoration:cup", 2, Size.SMALL),
			new Item("doomsday_decoration:cup_2", 2, Size.SMALL),
			new Item("zcraft_decorations:coffeecup_1", 2, Size.SMALL),
			new Item("doomsday_decoration:trashbag", 4, Size.SMALL),
			new Item("doomsday_decoration:trashbag_2", 2, Size.LARGE),
			new Item("doomsday_decoration:carton", 2, Size.SMALL));

	/**
	 * Weights sum to 12, so each sports bag has chance 3/12 within this pool.
	 */
	static final List<Item> BELONGINGS = List.of(
			new Item("doomsday_decoration:luggage", 2, Size.SMALL),
			new Item("doomsday_decoration:redluggage", 1, Size.SMALL),
			new Item("doomsday_decoration:blueluggage", 1, Size.SMALL),
			new Item("doomsday_decoration:greyluggage", 1, Size.SMALL),
			new Item("zcraft_decorations:sports_bag_1", 3, Size.SMALL),
			new Item("zcraft_decorations:sports_bag_2", 3, Size.SMALL),
			new Item("zcraft_decorations:luggage_1", 1, Size.SMALL));

	static final Item SHOPPING_CART = new Item(
			"doomsday_decoration:shopping_cart", 1, Size.LARGE);
	/**
	 * Both shares are cumulative thresholds on one roll. A roll below 0.03 gives the cart, below
	 * 0.19 a belonging, and anything else, 81%, gives loose litter.
	 */
	static final double BELONGINGS_SHARE = 0.16;
	static final double CART_SHARE = 0.03;

	private final Function<ResourceLocation, Optional<Block>> blocks;

	public DtcScatteredLitterFeature() {
		this(DtcScatteredLitterFeature::registeredBlock);
	}

	DtcScatteredLitterFeature(
			Function<ResourceLocation, Optional<Block>> blocks) {
		super(NoneFeatureConfiguration.CODEC);
		this.blocks = blocks;
	}

	@Override
	public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
		WorldGenLevel level = context.level();
		RandomSource random = context.random();
		BlockPos anchor = context.origin();
		BlockState anchorState = level.getBlockState(anchor);
		// An air origin over a block that isThinSnow treats as thin snow moves the anchor down, so
		// the item replaces that snow.
		if (anchorState.isAir()
				&& DtcRareStumpFeature.isThinSnow(level.getBlockState(anchor.below()))) {
			anchor = anchor.below();
			anchorState = level.getBlockState(anchor);
		}
		// The anchor must be replaceable and fluid-free, have air above it, and lie in a writable
		// region.
		if (!replaceable(anchorState) || !level.getFluidState(anchor).isEmpty()
				|| !level.getBlockState(anchor.above()).isAir()
				|| !level.ensureCanWrite(anchor)) {
			return false;
		}
		BlockPos support = anchor.below();
		BlockState supportState = level.getBlockState(support);
		// The support must count as natural ground, hold no fluid and have a sturdy top face, so
		// the item rests on solid ground.
		if (!isNaturalGround(supportState)
				|| !supportState.getFluidState().isEmpty()
				|| !supportState.isFaceSturdy(level, support, Direction.UP)) {
			return false;
		}
		double acceptance = acceptance(level.getBiome(anchor));
		// Unlisted biomes return 0.0 and are rejected without a roll. In the desert (0.83), a roll
		// of 0.9 rejects and 0.5 continues.
		if (acceptance <= 0.0 || random.nextDouble() >= acceptance) {
			return false;
		}

		double rarity = random.nextDouble();
		// Example: a rarity of 0.10 is not below 0.03 but is below 0.19, so a belonging is picked.
		Item item = rarity < CART_SHARE ? SHOPPING_CART
				: rarity < CART_SHARE + BELONGINGS_SHARE
						? pick(BELONGINGS, random)
						: pick(LOOSE, random);
		// Large items also need all four horizontal neighbours replaceable over natural ground,
		// which keeps them off ledges.
		if (item.size() == Size.LARGE && !sameLevelAround(level, anchor)) {
			return false;
		}
		Optional<Block> block = blocks.apply(ResourceLocation.parse(item.id()));
		// An id the lookup doesn't know places nothing instead of failing.
		if (block.isEmpty()) {
			return false;
		}
		BlockState placedState = orient(block.get().defaultBlockState(),
				random);
		// The result of setBlock becomes the feature's result.
		return level.setBlock(anchor, placedState, Block.UPDATE_CLIENTS);
	}

	/**
	 * Returns the chance that a valid spot receives an item. The checks run in order and the first
	 * matching biome key decides; any other biome gets 0.0.
	 */
	static double acceptance(Holder<Biome> biome) {
		if (biome.is(DtcBiomeKeys.RADIOACTIVE_WASTELAND)) {
			return 0.94;
		}
		if (biome.is(DtcBiomeKeys.DESERT)) {
			return 0.83;
		}
		if (biome.is(DtcBiomeKeys.PINE_FOREST)) {
			return 0.75;
		}
		if (biome.is(DtcBiomeKeys.BURNT_FOREST)) {
			return 0.68;
		}
		return biome.is(DtcBiomeKeys.SNOW) ? 0.53 : 0.0;
	}

	private static boolean replaceable(BlockState state) {
		return state.isAir() || DtcRareStumpFeature.isThinSnow(state)
				|| state.is(Blocks.SHORT_GRASS)
				|| state.is(Blocks.FERN) || state.is(Blocks.DEAD_BUSH);
	}

	/**
	 * Widens isNaturalSupport with sand, sandstone, mud, andesite and some terracottas. It is used
	 * both for the support block and for the ground under each neighbour.
	 */
	static boolean isNaturalGround(BlockState state) {
		return DtcRareStumpFeature.isNaturalSupport(state) || state.is(Blocks.SAND)
				|| state.is(Blocks.SANDSTONE) || state.is(Blocks.ROOTED_DIRT)
				|| state.is(Blocks.MUD) || state.is(Blocks.PACKED_MUD)
				|| state.is(Blocks.ANDESITE)
				|| state.is(Blocks.WHITE_TERRACOTTA)
				|| state.is(Blocks.LIGHT_GRAY_TERRACOTTA)
				|| state.is(Blocks.YELLOW_TERRACOTTA)
				|| state.is(Blocks.RED_TERRACOTTA);
	}

	private static boolean sameLevelAround(WorldGenLevel level, BlockPos pos) {
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			BlockPos side = pos.relative(direction);
			if (!replaceable(level.getBlockState(side))
					|| !isNaturalGround(level.getBlockState(side.below()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Does a cumulative weighted pick. Using the belongings list (total 12): ticket 0 or 1 returns
	 * luggage, and ticket 2 gives 2−2=0 on luggage, then 0−1=−1 on redluggage, so redluggage is
	 * returned. An empty list would make nextInt(0) throw.
	 */
	private static Item pick(List<Item> items, RandomSource random) {
		int total = 0;
		for (Item item : items) {
			total += item.weight();
		}
		int ticket = random.nextInt(total);
		for (Item item : items) {
			ticket -= item.weight();
			if (ticket < 0) {
				return item;
			}
		}
		return items.getLast();
	}

	private static BlockState orient(BlockState state, RandomSource random) {
		// A direction is drawn even when the block has no facing property, so the random sequence
		// advances the same way for every item.
		Direction direction = Direction.Plane.HORIZONTAL.getRandomDirection(random);
		if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
			state = state.setValue(BlockStateProperties.HORIZONTAL_FACING,
					direction);
		} else if (state.hasProperty(BlockStateProperties.FACING)) {
			state = state.setValue(BlockStateProperties.FACING, direction);
		}
		// Waterlogged is forced to false because the anchor was already checked to hold no fluid.
		if (state.hasProperty(BlockStateProperties.WATERLOGGED)) {
			state = state.setValue(BlockStateProperties.WATERLOGGED, false);
		}
		return state;
	}

	/**
	 * Checking containsKey first keeps unknown ids from resolving to the registry's default entry.
	 */
	private static Optional<Block> registeredBlock(ResourceLocation id) {
		return BuiltInRegistries.BLOCK.containsKey(id)
				? Optional.of(BuiltInRegistries.BLOCK.get(id))
				: Optional.empty();
	}

	enum Size { FLAT, SMALL, LARGE }

	/**
	 * Holds a namespaced block id, a relative pick weight and a size class; only LARGE changes
	 * placement rules.
	 */
	record Item(String id, int weight, Size size) { }
}
