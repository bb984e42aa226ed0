/*
 * Finds vanilla trees across the templates of one multi-part structure and lists which template
 * blocks to clear. find merges every part's non-air blocks into one map keyed by absolute
 * position, and also records each block's part-local sources. trees flood-fills log/leaf
 * components from their logs and drops oversized ones or ones whose logs touch foreign solid
 * blocks. split divides each remaining component into soil- or ground-resting trunks plus foliage.
 * find then maps accepted tree cells back to every part-local source as air.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;

import de.calsator.world.port211.Port211;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Detects vanilla log-and-leaf trees in v4 structure templates and maps them to
 * DynamicTrees species.
 *
 * <p>A tree is accepted only when its trunk rests on soil (or on empty space at the lowest
 * template level), its logs touch no foreign solid block, and it carries enough leaves.
 * Every template block inside an accepted tree is reported for replacement with air.
 */
final class DtcV4TemplateTrees {
	/** Wood-name prefix to DynamicTrees species id. */
	static final Map<String, String> SPECIES = Map.of(
			"oak", "dynamictrees:oak",
			"birch", "dynamictrees:birch",
			"spruce", "dynamictrees:spruce",
			"jungle", "dynamictrees:jungle",
			"acacia", "dynamictrees:acacia",
			"dark_oak", "dynamictrees:dark_oak",
			"cherry", "dynamictrees:cherry",
			"pale_oak", "dynamictrees:pale_oak",
			"mangrove", "dynamictrees:mangrove");

	/** Blocks a tree trunk may stand on. */
	static final Set<String> SOIL = Set.of(
			"minecraft:grass_block", "minecraft:dirt", "minecraft:coarse_dirt", "minecraft:podzol",
			"minecraft:rooted_dirt", "minecraft:moss_block", "minecraft:mud", "minecraft:mycelium",
			"minecraft:dirt_path", "minecraft:farmland");

	/** Upper bound on one component; larger ones are not treated as trees. */
	static final int MAX_TREE_CELLS = 600;
	/** A trunk with fewer leaves is not treated as a tree. */
	static final int MIN_LEAVES = 3;

	/**
	 * Cached once so the flood fills do not allocate a new array of the six faces per visited
	 * cell.
	 */
	private static final Direction[] FACES = Direction.values();

	private DtcV4TemplateTrees() {}

	/**
	 * One tree candidate in template-local coordinates; cells are stored as
	 * {@link BlockPos#asLong()} values.
	 */
	record Tree(BlockPos soil, String species, int radius, Set<Long> cells) {
		Tree {
			soil = Objects.requireNonNull(soil, "tree soil");
			species = Objects.requireNonNull(species, "tree species");
			// The copy is immutable and rejects null elements; radius is not range-checked here.
			cells = Set.copyOf(cells);
		}
	}

	/**
	 * Result of the tree pass: per part, the part-local blocks to replace with air, and the
	 * accepted trees.
	 */
	record Result(List<Map<Long, BlockState>> drops, List<Tree> trees) {
		/**
		 * Shared empty result: its drops list has no entries at all, not one empty map per part.
		 */
		static final Result NONE = new Result(List.of(), List.of());
	}

	/** Detect trees and accept every one of them. */
	static Result find(List<DtcV4CatalogTemplatePlan.PartSlice> parts, List<CompoundTag> templates,
			HolderGetter<Block> blocks) {
		// The identity adjuster keeps every detected candidate unchanged.
		return find(parts, templates, blocks, tree -> tree);
	}

	/**
	 * Detect trees; {@code adjust} may replace a candidate or reject it by returning null.
	 */
	static Result find(List<DtcV4CatalogTemplatePlan.PartSlice> parts, List<CompoundTag> templates,
			HolderGetter<Block> blocks, UnaryOperator<Tree> adjust) {
		Objects.requireNonNull(parts, "structure parts");
		Objects.requireNonNull(templates, "data-fixed templates");
		// Parts and templates are paired by index, so the two lists must line up one to one.
		if (parts.size() != templates.size()) {
			throw new IllegalArgumentException("Tree pass needs one template per part");
		}
		Map<Long, BlockState> blockByAbsolute = new HashMap<>();
		Map<Long, List<long[]>> sourcesByAbsolute = new HashMap<>();
		for (int i = 0; i < parts.size(); i++) {
			CompoundTag nbt = templates.get(i);
			// Template positions are offset by the part's minimum corner, so blocks from all parts
			// share one coordinate space.
			CityBuildingMetadataAdapter.LocalPosition origin = parts.get(i).localBounds().minimum();
			ListTag palette = Port211.getListOrEmpty(nbt, "palette");
			BlockState[] states = new BlockState[palette.size()];
			for (int k = 0; k < palette.size(); k++) {
				// An empty palette lookup aborts the whole pass through orElseThrow instead of
				// leaving a null state.
				states[k] = NbtUtils.readBlockState(blocks, Port211.getCompound(palette, k).orElseThrow());
			}
			for (Tag blockTag : Port211.getListOrEmpty(nbt, "blocks")) {
				CompoundTag entry = (CompoundTag) blockTag;
				ListTag pos = Port211.getListOrEmpty(entry, "pos");
				int x = Port211.getInt(pos, 0).orElse(0);
				int y = Port211.getInt(pos, 1).orElse(0);
				int z = Port211.getInt(pos, 2).orElse(0);
				int state = Port211.getInt(entry, "state").orElse(-1);
				// Missing state indices default to -1 and are skipped, as are out-of-range indices
				// and air. The merged map therefore never holds air.
				if (state >= 0 && state < states.length && !states[state].isAir()) {
					long absolute = BlockPos.asLong(origin.x() + x, origin.y() + y, origin.z() + z);
					// Where parts overlap, the later part's state wins here, but every overlapping
					// source is still recorded below.
					blockByAbsolute.put(absolute, states[state]);
					sourcesByAbsolute.computeIfAbsent(absolute, ignored -> new ArrayList<>())
							.add(new long[]{i, x, y, z});
				}
			}
		}
		// Lowest occupied Y across all parts; a trunk on this plane may rest on nothing. With no
		// blocks it stays at MAX_VALUE, and trees then finds nothing.
		int generatingPlaneY = Integer.MAX_VALUE;
		for (long absolute : blockByAbsolute.keySet()) {
			generatingPlaneY = Math.min(generatingPlaneY, BlockPos.getY(absolute));
		}
		List<Tree> accepted = new ArrayList<>();
		for (Tree raw : trees(blockByAbsolute, generatingPlaneY)) {
			Tree tree = adjust.apply(raw);
			if (tree != null) {
				accepted.add(tree);
			}
		}
		if (accepted.isEmpty()) {
			return Result.NONE;
		}
		List<Map<Long, BlockState>> toReplace = new ArrayList<>(parts.size());
		for (int i = 0; i < parts.size(); i++) {
			toReplace.add(new HashMap<>());
		}
		BlockState clear = Blocks.AIR.defaultBlockState();
		for (Tree tree : accepted) {
			for (long cell : tree.cells()) {
				// A cell may have several sources from overlapping parts, and each is cleared in
				// its own part.
				for (long[] source : sourcesByAbsolute.getOrDefault(cell, List.of())) {
					toReplace.get((int) source[0]).put(BlockPos.asLong((int) source[1], (int) source[2],
							(int) source[3]), clear);
				}
			}
		}
		List<Map<Long, BlockState>> copied = new ArrayList<>(toReplace.size());
		for (Map<Long, BlockState> part : toReplace) {
			// Per-part maps are made immutable before they are returned.
			copied.add(Map.copyOf(part));
		}
		return new Result(List.copyOf(copied), List.copyOf(accepted));
	}

	/** Split a component into trees rooted at soil/ground-resting trunks, and claim foliage. */
	static List<Tree> split(Map<Long, BlockState> states, Set<Long> component, int generatingPlaneY) {
		List<Long> ordered = new ArrayList<>(component);
		// Sorting the packed positions makes seed order, and thus trunk order, independent of
		// HashSet iteration.
		ordered.sort(Long::compare);
		Set<Long> assigned = new HashSet<>();
		List<BlockPos> trunks = new ArrayList<>();
		List<Set<Long>> groups = new ArrayList<>();
		List<String> species = new ArrayList<>();
		Set<Long> trunkCells = new HashSet<>();
		for (long seed : ordered) {
			if (assigned.contains(seed) || !log(states.get(seed))) {
				continue;
			}
			Set<Long> logs = new HashSet<>();
			ArrayDeque<Long> open = new ArrayDeque<>();
			logs.add(seed);
			open.add(seed);
			while (!open.isEmpty()) {
				BlockPos at = BlockPos.of(open.poll());
				for (Direction face : FACES) {
					long neighbor = at.relative(face).asLong();
					// Only log-to-log links form one trunk; leaves never join two separate trunks
					// here.
					if (component.contains(neighbor) && log(states.get(neighbor)) && logs.add(neighbor)) {
						open.add(neighbor);
					}
				}
			}
			assigned.addAll(logs);
			// Lowest log, ties broken by smallest X then Z
			BlockPos base = null;
			for (long log : logs) {
				BlockPos pos = BlockPos.of(log);
				if (base == null || pos.getY() < base.getY()
						|| pos.getY() == base.getY()
						&& (pos.getX() < base.getX() || pos.getX() == base.getX() && pos.getZ() < base.getZ())) {
					base = pos;
				}
			}
			BlockState below = states.get(base.below().asLong());
			boolean dirt = below != null && soil(below);
			// This is reached when no block exists beneath the base, at the lowest plane of the
			// whole structure.
			boolean ground = (below == null || below.isAir()) && base.getY() == generatingPlaneY;
			String wood = woodType(states.get(base.asLong()));
			// A rejected trunk stays in assigned, so it is never reseeded. It is not in
			// trunkCells, so its logs are later handed out as foliage of some accepted trunk.
			if (!(dirt || ground) || wood == null || !SPECIES.containsKey(wood)) {
				continue;
			}
			trunks.add(base);
			groups.add(new HashSet<>(logs));
			species.add(wood);
			// Accepted trunk logs are not handed out again as foliage
			trunkCells.addAll(logs);
		}
		if (trunks.isEmpty()) {
			return List.of();
		}
		// Every remaining cell goes to the horizontally nearest trunk
		for (long cell : ordered) {
			if (trunkCells.contains(cell)) {
				continue;
			}
			BlockPos at = BlockPos.of(cell);
			int nearest = 0;
			long nearestDistance = Long.MAX_VALUE;
			for (int t = 0; t < trunks.size(); t++) {
				long dx = at.getX() - trunks.get(t).getX();
				long dz = at.getZ() - trunks.get(t).getZ();
				long distance = dx * dx + dz * dz;
				if (distance < nearestDistance) {
					nearestDistance = distance;
					nearest = t;
				}
			}
			groups.get(nearest).add(cell);
		}
		List<Tree> trees = new ArrayList<>(trunks.size());
		for (int t = 0; t < trunks.size(); t++) {
			BlockPos base = trunks.get(t);
			int leaves = 0;
			int radius = 0;
			for (long cell : groups.get(t)) {
				if (leaves(states.get(cell))) {
					leaves++;
				}
				BlockPos at = BlockPos.of(cell);
				// Radius is the largest horizontal Chebyshev distance from the base over all cells
				// of the group, logs included.
				radius = Math.max(radius, Math.max(Math.abs(at.getX() - base.getX()), Math.abs(at.getZ() - base.getZ())));
			}
			if (leaves >= MIN_LEAVES) {
				// Clamped to 2..5, so a measured 1 becomes 2 and a measured 8 becomes 5.
				radius = Math.max(2, Math.min(5, radius));
				// The soil position is the block under the base, which is the empty spot for a
				// ground-resting trunk.
				trees.add(new Tree(base.below(), SPECIES.get(species.get(t)), radius, groups.get(t)));
			}
		}
		return trees;
	}

	/** Group log and leaf blocks into face-adjacent components, rejecting suspicious ones. */
	static List<Tree> trees(Map<Long, BlockState> states, int generatingPlaneY) {
		List<Tree> trees = new ArrayList<>();
		Set<Long> seen = new HashSet<>();
		List<Long> ordered = new ArrayList<>(states.keySet());
		ordered.sort(Long::compare);
		for (long origin : ordered) {
			if (seen.contains(origin) || !log(states.get(origin))) {
				continue;
			}
			Set<Long> component = new HashSet<>();
			boolean suspicious = false;
			ArrayDeque<Long> open = new ArrayDeque<>();
			component.add(origin);
			open.add(origin);
			// The fill stops once the component passes the limit. The size test below then rejects
			// it without any split.
			while (!open.isEmpty() && component.size() <= MAX_TREE_CELLS) {
				long cell = open.poll();
				BlockPos at = BlockPos.of(cell);
				boolean isLog = log(states.get(cell));
				for (Direction face : FACES) {
					long neighbor = at.relative(face).asLong();
					BlockState state = states.get(neighbor);
					if (state == null || state.isAir()) {
						continue;
					}
					// Leaves join the component too, but only log cells can make it suspicious.
					if (log(state) || leaves(state)) {
						if (component.add(neighbor)) {
							open.add(neighbor);
						}
					} else if (isLog && (face != Direction.DOWN || !soil(state)) && !soft(state)) {
						suspicious = true;
					}
				}
			}
			// Marked seen even when rejected, so its cells do not seed another fill.
			seen.addAll(component);
			if (!suspicious && component.size() <= MAX_TREE_CELLS) {
				trees.addAll(split(states, component, generatingPlaneY));
			}
		}
		return trees;
	}

	/**
	 * Counts as a log when the block id path ends in _log or _wood, is not stripped, and has a
	 * known species prefix.
	 */
	static boolean log(BlockState state) {
		if (state == null) {
			return false;
		}
		String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
		// The suffix checks run first, so woodType never returns null here. That matters because
		// Map.of rejects null lookups.
		return !path.startsWith("stripped_") && (path.endsWith("_log") || path.endsWith("_wood"))
				&& SPECIES.containsKey(woodType(state));
	}

	/**
	 * Any block whose path ends in _leaves counts as leaves, whatever the species.
	 */
	static boolean leaves(BlockState state) {
		return state != null && BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().endsWith("_leaves");
	}

	/**
	 * Compares the full namespaced id with the soil set.
	 */
	private static boolean soil(BlockState state) {
		return SOIL.contains(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
	}

	/**
	 * Soft blocks may touch a log without making its component suspicious.
	 */
	private static boolean soft(BlockState state) {
		return state.canBeReplaced() || state.is(Blocks.VINE) || state.is(Blocks.SNOW);
	}

	/**
	 * Strips the suffix, so dark_oak_log gives dark_oak and oak_wood gives oak. Any other path
	 * gives null.
	 */
	private static String woodType(BlockState state) {
		String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
		if (path.endsWith("_log")) {
			return path.substring(0, path.length() - "_log".length());
		}
		return path.endsWith("_wood") ? path.substring(0, path.length() - "_wood".length()) : null;
	}
}
