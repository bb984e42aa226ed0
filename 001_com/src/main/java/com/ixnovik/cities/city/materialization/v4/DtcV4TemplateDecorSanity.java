/*
 * Checks the decor blocks in a set of structure templates against their combined surroundings and
 * works out, for each part, which decor blocks to remove, turn or swap. resolveDecor first reads
 * every part's palette and blocks into one shared map keyed by packed combined position. Only
 * after all parts are in that map does it judge each decor block, so neighbours from other parts
 * count. The per-kind rules live in fix, which relies on the neighbour tests grounded, roofed,
 * wall and open. Results are keyed by each part's local position and passed on, with the inputs,
 * to B7MoebelOrdnung.anwenden.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.compat.DecorStandIns;

import de.calsator.world.port211.Port211;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

final class DtcV4TemplateDecorSanity {

	/**
	 * Decor ids grouped by category; classify tests them in the order wall decal, seated, ground
	 * debris, floor decal, sandbag, so an id found in two groups gets the first match.
	 */
	static final Set<String> WALL_DECALS = Set.of(
			"doomsday_decoration:blood_2", "doomsday_decoration:blood_3");
	/**
	 * Kept as a list because fix picks an entry by index from a position hash.
	 */
	static final List<String> FLOOR_DECALS = List.of(
			"doomsday_decoration:blood", "doomsday_decoration:blood_4",
			"doomsday_decoration:blood_5", "doomsday_decoration:blood_6");
	static final Set<String> SEATED = Set.of(
			"doomsday_decoration:remains_1",
			"doomsday_decoration:remains_11",
			"doomsday_decoration:remains_111",
			"doomsday_decoration:remains_4",
			"doomsday_decoration:remains_44",
			"doomsday_decoration:remains_444",
			"doomsday_decoration:remains_6",
			"doomsday_decoration:remains_66",
			"doomsday_decoration:remains_666",
			"doomsday_decoration:remains_8",
			"doomsday_decoration:remains_88",
			"doomsday_decoration:remains_888",
			"doomsday_decoration:remains_101010",
			"horror_element_mod:hazzmat_body",
			"horror_element_mod:scientist_body",
			"horror_element_mod:marine_body",
			"horror_element_mod:colonial_marine_body",
			"horror_element_mod:self_terminated_body");
	static final List<String> LYING = List.of(
			"doomsday_decoration:bodybag");
	static final Set<String> GROUND_DEBRIS = Set.of(
			"doomsday_decoration:redbrick",
			"doomsday_decoration:hollowbrick",
			"doomsday_decoration:glassshards",
			"doomsday_decoration:glassshards_2",
			"doomsday_decoration:glassshards_3");
	static final Set<String> SANDBAGS = Set.of(
			"doomsday_decoration:sandbag",
			"doomsday_decoration:sandbag_2",
			"doomsday_decoration:sandbag_3",
			"doomsday_decoration:sandbag_4",
			"doomsday_decoration:sandbag_5");
	/**
	 * Upper bound on blocks scanned above a sandbag for a roof and below it through a sandbag
	 * stack.
	 */
	static final int ROOF_SEARCH = 48;

	enum Kind { NONE, WALL_DECAL, SEATED, GROUND_DEBRIS, TRADER_BUSH, FLOOR_DECAL, SANDBAG }

	private DtcV4TemplateDecorSanity() {
	}

	/**
	 * Any table id ending in "_leaves" is a trader bush whatever the sets hold; other ids fall
	 * through to classify.
	 */
	static Kind classifyTraderCompound(String tableId) {
		return tableId.endsWith("_leaves") ? Kind.TRADER_BUSH : classify(tableId);
	}

	static Kind classify(String itemId) {
		if (WALL_DECALS.contains(itemId)) {
			return Kind.WALL_DECAL;
		}
		if (SEATED.contains(itemId)) {
			return Kind.SEATED;
		}
		if (GROUND_DEBRIS.contains(itemId)) {
			return Kind.GROUND_DEBRIS;
		}
		if (FLOOR_DECALS.contains(itemId)) {
			return Kind.FLOOR_DECAL;
		}
		return SANDBAGS.contains(itemId) ? Kind.SANDBAG : Kind.NONE;
	}

	/**
	 * Returns null when the id does not parse, names no registered block, or names a block whose
	 * default state is air.
	 */
	static BlockState registryState(String stateId) {
		ResourceLocation id = ResourceLocation.tryParse(stateId);
		if (id == null) {
			return null;
		}
		return BuiltInRegistries.BLOCK.getOptional(id)
				.map(Block::defaultBlockState)
				.filter(state -> !state.isAir())
				.orElse(null);
	}


	/**
	 * Default entry point, using classify as the kind lookup.
	 */
	static List<Map<Long, BlockState>> resolve(List<DtcV4CatalogTemplatePlan.PartSlice> parts,
			List<CompoundTag> templates, HolderGetter<Block> holders, Function<String, BlockState> stateLookup) {
		return resolve(parts, templates, holders, stateLookup, DtcV4TemplateDecorSanity::classify);
	}

	/**
	 * Computes the decor changes first and hands them, with the same parts, templates and holders,
	 * to B7MoebelOrdnung.anwenden, returning its result.
	 */
	static List resolve(List parts, List templates, HolderGetter holders,
			Function<String, BlockState> stateLookup, Function<String, Kind> kindOf) {
		return B7MoebelOrdnung.anwenden(parts, templates, holders,
				resolveDecor(parts, templates, holders, stateLookup, kindOf));
	}

	private static List<Map<Long, BlockState>> resolveDecor(
			List<DtcV4CatalogTemplatePlan.PartSlice> parts,
			List<CompoundTag> templates, HolderGetter<Block> holders, Function<String, BlockState> stateLookup,
			Function<String, Kind> kindOf) {
		Objects.requireNonNull(parts, "structure parts");
		Objects.requireNonNull(templates, "data-fixed templates");
		// Parts and templates are paired by index, so their lengths must match.
		if (parts.size() != templates.size()) {
			throw new IllegalArgumentException("Decor pass needs one template per part");
		}
		// Shared map from packed combined position to state across every part; where two parts
		// place a block at the same spot, the later part's state wins.
		Map<Long, BlockState> ring = new HashMap<>();
		List<List<long[]>> decals = new ArrayList<>(parts.size());
		for (int partIndex = 0; partIndex < parts.size(); partIndex++) {
			List<long[]> partDecals = new ArrayList<>();
			decals.add(partDecals);
			CompoundTag canonical = templates.get(partIndex);
			CityBuildingMetadataAdapter.LocalPosition origin =
					parts.get(partIndex).localBounds().minimum();
			ListTag palette = Port211.getListOrEmpty(canonical, "palette");
			// Palette states and decor flags are worked out once per palette entry, so each block
			// only indexes them.
			BlockState[] paletteStates = new BlockState[palette.size()];
			boolean[] isDecor = new boolean[palette.size()];
			for (int i = 0; i < palette.size(); i++) {
				paletteStates[i] = NbtUtils.readBlockState(holders, Port211.getCompound(palette, i).orElseThrow());
				isDecor[i] = kindOf.apply(DecorStandIns.tableId(paletteStates[i])) != Kind.NONE;
			}
			for (Tag entry : Port211.getListOrEmpty(canonical, "blocks")) {
				CompoundTag block = (CompoundTag) entry;
				ListTag position = Port211.getListOrEmpty(block, "pos");
				int lx = Port211.getInt(position, 0).orElse(0);
				int ly = Port211.getInt(position, 1).orElse(0);
				int lz = Port211.getInt(position, 2).orElse(0);
				// A missing "state" reads as -1 and a missing coordinate as 0; out-of-range
				// indices and air are skipped and never enter ring.
				int stateIndex = Port211.getInt(block, "state").orElse(-1);
				if (stateIndex < 0 || stateIndex >= paletteStates.length || paletteStates[stateIndex].isAir()) {
					continue;
				}
				// Combined position is the part's local-bounds minimum plus the block's local
				// position, e.g. minimum (10, 64, -3) and local (2, 1, 5) give (12, 65, 2).
				long wx = origin.x() + lx, wy = origin.y() + ly, wz = origin.z() + lz;
				ring.put(BlockPos.asLong((int) wx, (int) wy, (int) wz), paletteStates[stateIndex]);
				if (isDecor[stateIndex]) {
					// local x/y/z, combined x/y/z, palette index
					partDecals.add(new long[] {lx, ly, lz, wx, wy, wz, stateIndex});
				}
			}
		}
		// This second pass runs only after ring holds every part, so a decor block at a part's
		// edge sees walls and floors from its neighbours.
		List<Map<Long, BlockState>> out = new ArrayList<>(parts.size());
		for (int i = 0; i < parts.size(); i++) {
			Map<Long, BlockState> changes = new HashMap<>();
			for (long[] decal : decals.get(i)) {
				BlockPos at = new BlockPos((int) decal[3], (int) decal[4], (int) decal[5]);
				// The state judged is whatever ring holds at that spot, which may come from a
				// later part rather than this part's own palette entry.
				BlockState existing = ring.get(at.asLong());
				if (existing == null) {
					continue;
				}
				BlockState replacement = fix(existing, at, ring, stateLookup, kindOf);
				if (replacement != null) {
					// Changes are keyed by local position so they apply within the part's own
					// template.
					changes.put(BlockPos.asLong((int) decal[0], (int) decal[1], (int) decal[2]), replacement);
				}
			}
			// Each part gets an immutable map, empty when nothing changes.
			out.add(Map.copyOf(changes));
		}
		return List.copyOf(out);
	}

	/** Returns the replacement state for a decor block, or null to keep it as is. */
	static BlockState fix(BlockState deco, BlockPos at,
			Map<Long, BlockState> ring, Function<String, BlockState> stateLookup,
			Function<String, Kind> kindOf) {
		// The kind is read again from the state found in ring; trader bushes are always removed.
		Kind kind = kindOf.apply(DecorStandIns.tableId(deco));
		if (kind == Kind.TRADER_BUSH) {
			return Blocks.AIR.defaultBlockState();
		}
		// Ground debris and floor decals stay only on a sturdy floor or at combined y 0 or below.
		if (kind == Kind.GROUND_DEBRIS || kind == Kind.FLOOR_DECAL) {
			return grounded(ring, at) ? null : Blocks.AIR.defaultBlockState();
		}
		// A sandbag survives only under a roof. The stack below it is then walked down for up to
		// ROOF_SEARCH blocks, and any lower sandbag that is not full height removes it. The lowest
		// sandbag reached must be grounded. For example, a sandbag on two full-height sandbags
		// resting on stone is kept, while one above a half-height sandbag becomes air.
		if (kind == Kind.SANDBAG) {
			if (!roofed(ring, at, kindOf)) {
				return Blocks.AIR.defaultBlockState();
			}
			BlockPos top = at;
			for (int i = 0; i < ROOF_SEARCH; i++) {
				BlockState below = ring.get(top.below().asLong());
				if (below == null || kindOf.apply(DecorStandIns.tableId(below)) != Kind.SANDBAG) {
					break;
				}
				if (!fullHeight(below)) {
					return Blocks.AIR.defaultBlockState();
				}
				top = top.below();
			}
			return grounded(ring, top) ? null : Blocks.AIR.defaultBlockState();
		}
		// The remaining kinds need a horizontal facing; without one the block is kept.
		Direction facing = facing(deco);
		if (facing == null) {
			return null;
		}
		// position hash used to pick replacement variants deterministically
		long h = at.asLong() * -7046029254386353131L;
		// A wall decal stays if a wall is behind it; otherwise it turns toward the first side, in
		// HORIZONTAL order, that has a wall behind it.
		if (kind == Kind.WALL_DECAL) {
			if (wall(ring, at.relative(facing.getOpposite()))) {
				return null;
			}
			for (Direction wallDir : HORIZONTAL) {
				if (wall(ring, at.relative(wallDir.getOpposite()))) {
					return withFacing(deco, wallDir);
				}
			}
			// With no wall on any side, a floating decal becomes air and a grounded one becomes a
			// floor decal picked by the hash. For example, (h >>> 20) mod 4 equal to 2 selects
			// "doomsday_decoration:blood_5". If the lookup returns null, the decal is kept as is.
			if (!grounded(ring, at)) {
				return Blocks.AIR.defaultBlockState();
			}
			BlockState carpet = stateLookup.apply(FLOOR_DECALS.get(
					Math.floorMod(h >>> 20, FLOOR_DECALS.size())));
			return carpet == null ? null : withFacing(carpet, facing);
		}
		// Kinds other than seated, including NONE with a facing, are kept unchanged.
		if (kind != Kind.SEATED) {
			return null;
		}
		// A seated figure needs a wall behind it and open space in front; its current facing is
		// tried first, then each side in HORIZONTAL order.
		if (wall(ring, at.relative(facing.getOpposite())) && open(ring, at.relative(facing))) {
			return null;
		}
		for (Direction mountDir : HORIZONTAL) {
			if (wall(ring, at.relative(mountDir.getOpposite()))
					&& open(ring, at.relative(mountDir))) {
				return withFacing(deco, mountDir);
			}
		}
		// Failing that, the figure is swapped for a lying body that needs open space on both sides
		// along its facing or along that facing turned clockwise. The hash picks the starting
		// body, which with one LYING entry is always the bodybag. If no body fits or none
		// resolves, the figure becomes air.
		for (int i = 0; i < LYING.size(); i++) {
			BlockState body = stateLookup.apply(LYING.get(
					Math.floorMod((h >>> 24) + i, LYING.size())));
			if (body == null) {
				continue;
			}
			for (Direction lie : new Direction[] {facing, facing.getClockWise()}) {
				if (open(ring, at.relative(lie)) && open(ring, at.relative(lie.getOpposite()))) {
					return withFacing(body, lie);
				}
			}
		}
		return Blocks.AIR.defaultBlockState();
	}

	/**
	 * Below an empty or air spot, only combined y 0 or lower counts as ground. Otherwise the top
	 * face below must be sturdy, tested against an empty world at the origin so only the state's
	 * own shape matters.
	 */
	static boolean grounded(Map<Long, BlockState> ring, BlockPos at) {
		BlockState below = ring.get(at.below().asLong());
		if (below == null || below.isAir()) {
			return at.getY() <= 0;
		}
		return below.isFaceSturdy(EmptyBlockGetter.INSTANCE, BlockPos.ZERO, Direction.UP);
	}

	/**
	 * True when the collision shape is non-empty and reaches the block's top, with a small
	 * tolerance for floating-point shape bounds.
	 */
	static boolean fullHeight(BlockState state) {
		net.minecraft.world.phys.shapes.VoxelShape shape =
				state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
		return !shape.isEmpty()
				&& shape.max(net.minecraft.core.Direction.Axis.Y) >= 0.999999;
	}

	/**
	 * Scans up to ROOF_SEARCH blocks above, passing over gaps and sandbags; the first non-sandbag
	 * wall block counts as a roof.
	 */
	static boolean roofed(Map<Long, BlockState> ring, BlockPos at, Function<String, Kind> kindOf) {
		for (int i = 1; i <= ROOF_SEARCH; i++) {
			BlockState above = ring.get(at.above(i).asLong());
			if (above != null && kindOf.apply(DecorStandIns.tableId(above)) != Kind.SANDBAG
					&& wall(ring, at.above(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A wall is a non-air block with a full collision cube whose registry path contains neither
	 * "leaves" nor "door".
	 */
	static boolean wall(Map<Long, BlockState> ring, BlockPos at) {
		BlockState existing = ring.get(at.asLong());
		if (existing == null || existing.isAir()) {
			return false;
		}
		String path = BuiltInRegistries.BLOCK.getKey(existing.getBlock()).getPath();
		return !path.contains("leaves") && !path.contains("door")
				&& existing.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
	}

	/**
	 * Open means nothing placed there, air, or a block with no collision shape.
	 */
	static boolean open(Map<Long, BlockState> ring, BlockPos at) {
		BlockState existing = ring.get(at.asLong());
		return existing == null || existing.isAir()
				|| existing.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
	}

	/**
	 * Only a property named "facing" whose value is a horizontal Direction counts; anything else
	 * yields null.
	 */
	private static Direction facing(BlockState state) {
		net.minecraft.world.level.block.state.properties.Property<?> property =
				state.getBlock().getStateDefinition().getProperty("facing");
		if (property == null) {
			return null;
		}
		return state.getValue(property) instanceof Direction direction && direction.getAxis().isHorizontal()
				? direction : null;
	}

	/**
	 * Fixed search order of north, east, south, west, which decides which side wins when several
	 * fit.
	 */
	private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

	/**
	 * Blocks without a "facing" property come back unchanged.
	 */
	private static BlockState withFacing(BlockState state, Direction direction) {
		net.minecraft.world.level.block.state.properties.Property<?> property =
				state.getBlock().getStateDefinition().getProperty("facing");
		return property == null ? state : with(state, property, direction.getSerializedName());
	}

	private static <T extends Comparable<T>> BlockState with(
			BlockState state, net.minecraft.world.level.block.state.properties.Property<T> property, String value) {
		// The direction is parsed through the property by its serialized name; a value the
		// property does not accept leaves the state unchanged.
		return property.getValue(value).map(parsed -> state.setValue(property, parsed)).orElse(state);
	}
}
