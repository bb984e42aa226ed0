/*
 * Computes, for one capital placed at a center chunk, a target first-free Y for each block column.
 * City chunks, and any chunks they enclose, sit at level 72. A surrounding halo, out to the budget
 * radius, slopes by at most one block per column toward terrain sampled from a coarse chunk-grid
 * source. build works in order: bounds and budget checks, a breadth-first step distance from the
 * city, bilinear sampling of halo columns with node caching, two bucket-queue envelopes from the
 * pinned columns, then a midpoint pick with grade and edit-budget checks. Any failed check yields
 * a Result carrying the reason instead of an atlas.
 */
package com.ixnovik.cities.city.surface;

import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * Budgeted flat floor plane for one immutable capital. Coarse natural nodes are
 * sampled only for the transition halo around the city and pinned on its outer
 * ring, so the flat core meets the surrounding terrain with a slope of at most
 * one block per column instead of a cliff.
 */
public final class FlatCapitalHeightAtlas {
	/**
	 * Blocks per chunk side, and also the spacing of the coarse natural nodes used by
	 * interpolation.
	 */
	public static final int CHUNK_SIDE = 16;
	/**
	 * Level every city column is pinned to; build fails with OUTSIDE_WORLD_HEIGHT when the budget
	 * range excludes it.
	 */
	public static final int CITY_FIRST_FREE_Y = 72;
	/**
	 * Marks a column with no pin or recorded target, both in the working arrays and in the arrays
	 * chunkTargets returns.
	 */
	public static final int NO_TARGET = Integer.MIN_VALUE;
	public static final int MAX_RADIUS_BLOCKS = 128;
	public static final int MAX_COLUMNS = 2_000_000;
	public static final int MAX_SOURCE_NODES = 16_384;
	/**
	 * Distance marker for columns the breadth-first pass never reached; these get no height and
	 * are skipped by the envelopes.
	 */
	private static final short UNVISITED = -1;

	@FunctionalInterface
	public interface NaturalHeightNodes {
		/**
		 * Called at most once per distinct node during a build, because results are cached; a
		 * value outside the budget range aborts the build.
		 */
		int firstFreeYAtNode(int nodeX, int nodeZ);
	}

	public enum Failure {
		NONE,
		COORDINATE_OVERFLOW,
		COLUMN_BUDGET,
		SOURCE_BUDGET,
		OUTSIDE_WORLD_HEIGHT,
		UNSATISFIABLE_GRADE,
		PER_COLUMN_EDIT_BUDGET,
		TOTAL_EDIT_BUDGET
	}

	/**
	 * Holds exactly one outcome: NONE with an atlas, or a failure reason with an empty optional.
	 */
	public record Result(Failure failure, Optional<FlatCapitalHeightAtlas> atlas) {
		public Result {
			Objects.requireNonNull(failure, "atlas failure");
			Objects.requireNonNull(atlas, "optional atlas");
			// Parses as (failure == NONE) != isPresent, so a mismatch in either direction is
			// rejected.
			if (failure == Failure.NONE != atlas.isPresent()) {
				throw new IllegalArgumentException("Atlas result contradicts failure");
			}
		}

		private static Result failed(Failure failure) {
			return new Result(failure, Optional.empty());
		}
	}

	/** Immutable limits for one build, checked against hard bounds on construction. */
	public record Budget(
		int radiusBlocks,
		int maxColumns,
		int maxSourceNodes,
		int maxEditPerColumn,
		long maxEstimatedEditBlocks,
		int minFirstFreeY,
		int maxFirstFreeY
	) {
		/**
		 * The radius must be a whole number of chunks from 16 to 128, and the edit limits are
		 * capped at MAX_COLUMNS times MAX_RADIUS_BLOCKS.
		 */
		public Budget {
			if (radiusBlocks < CHUNK_SIDE
				|| radiusBlocks > MAX_RADIUS_BLOCKS
				|| radiusBlocks % CHUNK_SIDE != 0
				|| maxColumns < 1
				|| maxColumns > MAX_COLUMNS
				|| maxSourceNodes < 1
				|| maxSourceNodes > MAX_SOURCE_NODES
				|| maxEditPerColumn < 0
				|| maxEditPerColumn > MAX_RADIUS_BLOCKS
				|| maxEstimatedEditBlocks < 0
				|| maxEstimatedEditBlocks > (long) MAX_COLUMNS * MAX_RADIUS_BLOCKS
				|| minFirstFreeY < -2048
				|| maxFirstFreeY > 2048
				|| minFirstFreeY >= maxFirstFreeY) {
				throw new IllegalArgumentException("Flat capital atlas budget exceeds hard bounds");
			}
		}

		/**
		 * Inclusive at both ends.
		 */
		boolean contains(int y) {
			return y >= minFirstFreeY && y <= maxFirstFreeY;
		}
	}

	private final int minimumBlockX;
	private final int minimumBlockZ;
	private final int width;
	private final int depth;
	private final int radius;
	/**
	 * Step distance from the nearest city column, row-major by z then x, or UNVISITED; values run
	 * from 0 to radius plus one.
	 */
	private final short[] distances;
	/**
	 * Chosen target per column in the same layout, NO_TARGET where none is recorded.
	 */
	private final int[] heights;
	private final long estimatedEditBlocks;
	private final int sampledNodes;
	private final CityShape shape;
	private final int centerChunkX;
	private final int centerChunkZ;
	private final Budget budget;
	private final List<NaturalNode> naturalNodes;
	private final String targetHeightsSha256;

	private FlatCapitalHeightAtlas(
		int minimumBlockX,
		int minimumBlockZ,
		int width,
		int depth,
		int radius,
		short[] distances,
		int[] heights,
		long estimatedEditBlocks,
		CityShape shape,
		int centerChunkX,
		int centerChunkZ,
		Budget budget,
		Map<Long, Integer> sampledNodes
	) {
		this.minimumBlockX = minimumBlockX;
		this.minimumBlockZ = minimumBlockZ;
		this.width = width;
		this.depth = depth;
		this.radius = radius;
		this.distances = distances;
		this.heights = heights;
		this.estimatedEditBlocks = estimatedEditBlocks;
		this.sampledNodes = sampledNodes.size();
		this.shape = shape;
		this.centerChunkX = centerChunkX;
		this.centerChunkZ = centerChunkZ;
		this.budget = budget;
		// Unpacks each cache key: the arithmetic shift recovers the signed x, and the int cast
		// keeps the low 32 bits as z.
		this.naturalNodes = sampledNodes.entrySet().stream()
			.map(entry -> new NaturalNode((int) (entry.getKey() >> 32), (int) entry.getKey().longValue(), entry.getValue()))
			.sorted()
			.toList();
		// Hashed once here; heights entries that hold NO_TARGET are part of the digest.
		this.targetHeightsSha256 = targetDigest(minimumBlockX, minimumBlockZ, width, depth, heights);
	}

	public static Result build(
		CityShape shape,
		int centerChunkX,
		int centerChunkZ,
		NaturalHeightNodes naturalHeightNodes,
		Budget budget
	) {
		Objects.requireNonNull(shape, "capital shape");
		Objects.requireNonNull(naturalHeightNodes, "coarse natural heights");
		Objects.requireNonNull(budget, "atlas budget");
		if (!budget.contains(CITY_FIRST_FREE_Y)) {
			return Result.failed(Failure.OUTSIDE_WORLD_HEIGHT);
		}
		// An empty chunk set makes orElseThrow throw NoSuchElementException.
		int minCx = shape.chunks().stream().mapToInt(CityChunk::x).min().orElseThrow();
		int maxCx = shape.chunks().stream().mapToInt(CityChunk::x).max().orElseThrow();
		int minCz = shape.chunks().stream().mapToInt(CityChunk::z).min().orElseThrow();
		int maxCz = shape.chunks().stream().mapToInt(CityChunk::z).max().orElseThrow();
		// One block beyond the radius, so the outermost ring can be pinned to natural terrain.
		// Example: radius 16, one chunk at relative x 0 and centerChunkX 10 give x from 160-17=143
		// to 175+17=192, a width of 50.
		int padding = budget.radiusBlocks() + 1;
		long minimumX = ((long) centerChunkX + minCx) * CHUNK_SIDE - padding;
		long minimumZ = ((long) centerChunkZ + minCz) * CHUNK_SIDE - padding;
		long maximumX = ((long) centerChunkX + maxCx + 1) * CHUNK_SIDE - 1 + padding;
		long maximumZ = ((long) centerChunkZ + maxCz + 1) * CHUNK_SIDE - 1 + padding;
		// The bounds are computed in long so that leaving the int range is detected rather than
		// wrapped.
		if (minimumX < Integer.MIN_VALUE || minimumZ < Integer.MIN_VALUE || maximumX > Integer.MAX_VALUE || maximumZ > Integer.MAX_VALUE) {
			return Result.failed(Failure.COORDINATE_OVERFLOW);
		}
		long width = maximumX - minimumX + 1;
		long depth = maximumZ - minimumZ + 1;
		// Bounding each side first keeps width*depth within long, since each side is then at most
		// 2,000,000.
		if (width > budget.maxColumns() || depth > budget.maxColumns()) {
			return Result.failed(Failure.COLUMN_BUDGET);
		}
		long classifiedColumns = width * depth;
		if (classifiedColumns > budget.maxColumns() || classifiedColumns > MAX_COLUMNS) {
			return Result.failed(Failure.COLUMN_BUDGET);
		}

		int columnWidth = (int) width;
		int columnDepth = (int) depth;
		int columns = (int) classifiedColumns;
		boolean[] cityChunks = filledCityChunkMask(shape, minCx, minCz);
		short[] distances = new short[columns];
		Arrays.fill(distances, UNVISITED);
		int[] queue = new int[columns];
		int tail = 0;

		for (int localZ = 0; localZ < columnDepth; localZ++) {
			long worldZ = minimumZ + localZ;
			// floorDiv maps negative blocks to the chunk below, so block -1 lies in chunk -1; cz
			// is relative to the shape's first chunk row, and the int cast is exact after the
			// overflow check.
			long cz = (long) Math.floorDiv((int) worldZ, CHUNK_SIDE) - centerChunkZ - minCz;
			if (cz < 0 || cz >= shape.depthChunks()) {
				continue;
			}
			for (int localX = 0; localX < columnWidth; localX++) {
				long worldX = minimumX + localX;
				long cx = (long) Math.floorDiv((int) worldX, CHUNK_SIDE) - centerChunkX - minCx;
				if (cx >= 0 && cx < shape.widthChunks() && cityChunks[(int) cz * shape.widthChunks() + (int) cx]) {
					int index = localZ * columnWidth + localX;
					distances[index] = 0;
					queue[tail++] = index;
				}
			}
		}

		// Breadth-first step distance from the city columns, up to the padding ring.
		int read = 0;
		// A FIFO queue over the grid gives each column its 4-neighbour step count from the nearest
		// city column.
		while (read < tail) {
			int index = queue[read++];
			short nextDistance = (short) (distances[index] + 1);
			// Columns on the padding ring are not expanded, so no distance exceeds padding; box
			// corners and far pockets stay UNVISITED.
			if (nextDistance > padding) {
				continue;
			}
			int x = index % columnWidth;
			int z = index / columnWidth;
			if (x > 0) {
				tail = enqueueDistance(index - 1, nextDistance, distances, queue, tail);
			}
			if (x + 1 < columnWidth) {
				tail = enqueueDistance(index + 1, nextDistance, distances, queue, tail);
			}
			if (z > 0) {
				tail = enqueueDistance(index - columnWidth, nextDistance, distances, queue, tail);
			}
			if (z + 1 < columnDepth) {
				tail = enqueueDistance(index + columnWidth, nextDistance, distances, queue, tail);
			}
		}

		// Cache of sampled nodes keyed by packed node coordinates; its size is the amount of
		// source budget used.
		Map<Long, Integer> sampledNodes = new HashMap<>();
		int[] pinnedTargets = new int[columns];
		Arrays.fill(pinnedTargets, NO_TARGET);
		int[] naturalHeights = new int[columns];
		try {
			// City columns are pinned to the city level; natural heights are sampled only
			// for halo columns, and the outermost ring is pinned to its natural height.
			for (int localZ = 0; localZ < columnDepth; localZ++) {
				int columnZ = (int) (minimumZ + localZ);
				for (int localX = 0; localX < columnWidth; localX++) {
					int index = localZ * columnWidth + localX;
					if (distances[index] == UNVISITED) {
						continue;
					}
					if (distances[index] == 0) {
						pinnedTargets[index] = CITY_FIRST_FREE_Y;
						continue;
					}
					int columnX = (int) (minimumX + localX);
					// May throw the private exceptions caught below, which turn into failure
					// results.
					int natural = interpolatedNatural(columnX, columnZ, naturalHeightNodes, sampledNodes, budget);
					if (!budget.contains(natural)) {
						return Result.failed(Failure.OUTSIDE_WORLD_HEIGHT);
					}
					naturalHeights[index] = natural;
					if (distances[index] == padding) {
						pinnedTargets[index] = natural;
					}
				}
			}
		} catch (SourceBudgetExceeded exceeded) {
			return Result.failed(Failure.SOURCE_BUDGET);
		} catch (SourceHeightOutsideWorld outside) {
			return Result.failed(Failure.OUTSIDE_WORLD_HEIGHT);
		}

		// For each visited column, the first array holds the smallest pin plus step count over all
		// pins. The second holds the negation of the largest pin minus step count. Steps pass only
		// through visited columns, and a height within one block per step of every pin exists only
		// between these two values.
		int[] lowerBound = envelope(pinnedTargets, distances, columnWidth, columnDepth, budget, false);
		int[] negatedUpperBound = envelope(pinnedTargets, distances, columnWidth, columnDepth, budget, true);
		int[] heights = new int[columns];
		Arrays.fill(heights, NO_TARGET);
		long editBlocks = 0;
		for (int index = 0; index < columns; index++) {
			if (distances[index] == UNVISITED) {
				continue;
			}
			int upperBound = -negatedUpperBound[index];
			// Example with radius 16: the city is pinned at 72 and a ring column 17 steps away is
			// pinned at 90. At the city column the two values are 72 and 90-17=73, so no
			// one-per-step slope joins them.
			if (upperBound > lowerBound[index]) {
				return Result.failed(Failure.UNSATISFIABLE_GRADE);
			}
			// Floor of the middle of the feasible range; for example, 68 and 73 give 70.
			int height = Math.floorDiv(upperBound + lowerBound[index], 2);
			if (!budget.contains(height)) {
				return Result.failed(Failure.OUTSIDE_WORLD_HEIGHT);
			}
			// The outermost pinned ring keeps its natural terrain and records no target.
			if (distances[index] <= budget.radiusBlocks()) {
				heights[index] = height;
				if (distances[index] > 0) {
					// Only halo columns count toward the edit estimate, because city columns never
					// had a natural height sampled.
					long columnEdit = Math.abs((long) height - naturalHeights[index]);
					if (columnEdit > budget.maxEditPerColumn()) {
						return Result.failed(Failure.PER_COLUMN_EDIT_BUDGET);
					}
					editBlocks += columnEdit;
					if (editBlocks > budget.maxEstimatedEditBlocks()) {
						return Result.failed(Failure.TOTAL_EDIT_BUDGET);
					}
				}
			}
			// Each adjacent pair is checked once, from its right or lower member, by recomputing
			// the earlier neighbour's height from its bounds; ring columns take part although they
			// record no target.
			int x = index % columnWidth;
			int z = index / columnWidth;
			if (x > 0 && distances[index - 1] != UNVISITED
				&& Math.abs((long) height - midpoint(lowerBound[index - 1], negatedUpperBound[index - 1])) > 1) {
				return Result.failed(Failure.UNSATISFIABLE_GRADE);
			}
			if (z > 0 && distances[index - columnWidth] != UNVISITED
				&& Math.abs((long) height - midpoint(lowerBound[index - columnWidth], negatedUpperBound[index - columnWidth])) > 1) {
				return Result.failed(Failure.UNSATISFIABLE_GRADE);
			}
		}
		return new Result(Failure.NONE, Optional.of(new FlatCapitalHeightAtlas(
			(int) minimumX,
			(int) minimumZ,
			columnWidth,
			columnDepth,
			budget.radiusBlocks(),
			distances,
			heights,
			editBlocks,
			shape,
			centerChunkX,
			centerChunkZ,
			budget,
			sampledNodes
		)));
	}

	/** Empty outside the envelope or where no target is recorded; callers decide whether ordinary terrain applies. */
	public OptionalInt firstFreeYAt(int blockX, int blockZ) {
		// Long subtraction keeps far-away queries from wrapping into the grid.
		long localX = (long) blockX - minimumBlockX;
		long localZ = (long) blockZ - minimumBlockZ;
		if (localX < 0 || localX >= width || localZ < 0 || localZ >= depth) {
			return OptionalInt.empty();
		}
		int height = heights[(int) localZ * width + (int) localX];
		return height == NO_TARGET ? OptionalInt.empty() : OptionalInt.of(height);
	}

	public int[] chunkTargets(int chunkX, int chunkZ) {
		// Row-major 256 entries indexed z*16+x, with NO_TARGET wherever firstFreeYAt is empty.
		int[] targets = new int[CHUNK_SIDE * CHUNK_SIDE];
		Arrays.fill(targets, NO_TARGET);
		long originX = (long) chunkX * CHUNK_SIDE;
		long originZ = (long) chunkZ * CHUNK_SIDE;
		for (int z = 0; z < CHUNK_SIDE; z++) {
			for (int x = 0; x < CHUNK_SIDE; x++) {
				long blockX = originX + x;
				long blockZ = originZ + z;
				// Blocks whose coordinates leave the int range keep NO_TARGET.
				if (blockX < Integer.MIN_VALUE || blockX > Integer.MAX_VALUE || blockZ < Integer.MIN_VALUE || blockZ > Integer.MAX_VALUE) {
					continue;
				}
				targets[z * CHUNK_SIDE + x] = firstFreeYAt((int) blockX, (int) blockZ).orElse(NO_TARGET);
			}
		}
		return targets;
	}

	public int radiusBlocks() {
		return radius;
	}

	public long estimatedEditBlocks() {
		return estimatedEditBlocks;
	}

	public int sampledNodes() {
		return sampledNodes;
	}

	public int envelopeColumns() {
		// Counts every column of the padded box, including unvisited ones.
		return heights.length;
	}

	public CityShape shape() {
		return shape;
	}

	public int centerChunkX() {
		return centerChunkX;
	}

	public int centerChunkZ() {
		return centerChunkZ;
	}

	public Budget budget() {
		return budget;
	}

	/** Coarse natural samples consulted during the build, sorted by z, then x. */
	public List<NaturalNode> naturalNodeSnapshot() {
		return naturalNodes;
	}

	public String targetHeightsSha256() {
		return targetHeightsSha256;
	}

	public record NaturalNode(int chunkX, int chunkZ, int firstFreeY) implements Comparable<NaturalNode> {
		@Override
		public int compareTo(NaturalNode other) {
			// Orders by z first, then x, which gives the snapshot its row order.
			int byZ = Integer.compare(this.chunkZ, other.chunkZ);
			return byZ != 0 ? byZ : Integer.compare(this.chunkX, other.chunkX);
		}
	}

	/**
	 * Hashes a fixed ASCII label, the origin, the size and every height, each int as four
	 * big-endian bytes, so any change of position, size or target changes the lowercase hex
	 * result.
	 */
	private static String targetDigest(int minimumBlockX, int minimumBlockZ, int width, int depth, int[] heights) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update("DTC-FLAT-HEIGHT-TARGETS-1".getBytes(StandardCharsets.US_ASCII));
			digestInt(digest, minimumBlockX);
			digestInt(digest, minimumBlockZ);
			digestInt(digest, width);
			digestInt(digest, depth);
			for (int height : heights) {
				digestInt(digest, height);
			}
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 unavailable", e);
		}
	}

	private static void digestInt(MessageDigest digest, int value) {
		digest.update((byte) (value >>> 24));
		digest.update((byte) (value >>> 16));
		digest.update((byte) (value >>> 8));
		digest.update((byte) value);
	}

	private static int midpoint(int lowerBound, int negatedUpperBound) {
		// Gives the same floor midpoint build uses for height, since lower minus the negated upper
		// equals lower plus upper.
		return Math.floorDiv(lowerBound - negatedUpperBound, 2);
	}

	private static int enqueueDistance(int index, short nextDistance, short[] distances, int[] queue, int tail) {
		// The first arrival wins; FIFO order makes that the shortest step count.
		if (distances[index] != UNVISITED) {
			return tail;
		}
		distances[index] = nextDistance;
		queue[tail++] = index;
		return tail;
	}

	/** Marks the city chunks plus every chunk they enclose, i.e. every chunk that is
	 *  not reachable from the bounding-box border through non-city chunks. */
	private static boolean[] filledCityChunkMask(CityShape shape, int originCx, int originCz) {
		int width = shape.widthChunks();
		int depth = shape.depthChunks();
		boolean[] mask = new boolean[width * depth];
		for (CityChunk chunk : shape.chunks()) {
			// Chunk coordinates are shifted by the minimum x and z, so the first city row and
			// column land at 0.
			mask[(chunk.z() - originCz) * width + chunk.x() - originCx] = true;
		}
		boolean[] exterior = new boolean[mask.length];
		int[] queue = new int[mask.length];
		int tail = 0;
		for (int z = 0; z < depth; z++) {
			for (int x = 0; x < width; x++) {
				// Seeds the flood from non-city chunks on the border of the chunk rectangle.
				if ((x == 0 || z == 0 || x == width - 1 || z == depth - 1) && !mask[z * width + x]) {
					int index = z * width + x;
					exterior[index] = true;
					queue[tail++] = index;
				}
			}
		}
		int read = 0;
		while (read < tail) {
			int index = queue[read++];
			int x = index % width;
			int z = index / width;
			if (x > 0) tail = enqueueExterior(index - 1, mask, exterior, queue, tail);
			if (x + 1 < width) tail = enqueueExterior(index + 1, mask, exterior, queue, tail);
			if (z > 0) tail = enqueueExterior(index - width, mask, exterior, queue, tail);
			if (z + 1 < depth) tail = enqueueExterior(index + width, mask, exterior, queue, tail);
		}
		// Example: eight chunks ringing one empty chunk leave it unreached, so it is filled and
		// its columns are pinned to the city level.
		for (int index = 0; index < mask.length; index++) {
			if (!exterior[index]) mask[index] = true;
		}
		return mask;
	}

	private static int enqueueExterior(int index, boolean[] mask, boolean[] exterior, int[] queue, int tail) {
		if (!mask[index] && !exterior[index]) {
			exterior[index] = true;
			queue[tail++] = index;
		}
		return tail;
	}

	private static int interpolatedNatural(
		int x,
		int z,
		NaturalHeightNodes source,
		Map<Long, Integer> nodes,
		Budget budget
	) {
		// Bilinear interpolation between the four surrounding chunk-grid nodes, with weights
		// summing to 256. Example: x=20 gives node 1 and fraction 4, so weights 12 and 4. Nodes 64
		// and 80 with fractionZ 0 give (64*12+80*4)*16=17408, and adding 128 then dividing by 256
		// gives 68. All four nodes are fetched even at zero weight, so each counts toward the
		// source budget.
		int nodeX = Math.floorDiv(x, CHUNK_SIDE);
		int nodeZ = Math.floorDiv(z, CHUNK_SIDE);
		int fractionX = Math.floorMod(x, CHUNK_SIDE);
		int fractionZ = Math.floorMod(z, CHUNK_SIDE);
		long value = (long) node(nodeX, nodeZ, source, nodes, budget) * (CHUNK_SIDE - fractionX) * (CHUNK_SIDE - fractionZ)
			+ (long) node(Math.addExact(nodeX, 1), nodeZ, source, nodes, budget) * fractionX * (CHUNK_SIDE - fractionZ)
			+ (long) node(nodeX, Math.addExact(nodeZ, 1), source, nodes, budget) * (CHUNK_SIDE - fractionX) * fractionZ
			+ (long) node(Math.addExact(nodeX, 1), Math.addExact(nodeZ, 1), source, nodes, budget) * fractionX * fractionZ;
		// Adding half the divisor before the floor division rounds to the nearest value, with
		// halves going up.
		return (int) Math.floorDiv(value + CHUNK_SIDE * CHUNK_SIDE / 2, CHUNK_SIDE * CHUNK_SIDE);
	}

	private static int node(
		int nodeX,
		int nodeZ,
		NaturalHeightNodes source,
		Map<Long, Integer> nodes,
		Budget budget
	) {
		// Packs x into the high 32 bits and z into the low 32; the mask stops a negative z from
		// sign-extending over x.
		long key = ((long) nodeX << 32) ^ (nodeZ & 0xffff_ffffL);
		Integer existing = nodes.get(key);
		if (existing != null) {
			return existing;
		}
		// Only new nodes are checked, so cached lookups never fail on budget.
		if (nodes.size() >= budget.maxSourceNodes()) {
			throw new SourceBudgetExceeded();
		}
		int sampled = source.firstFreeYAtNode(nodeX, nodeZ);
		if (!budget.contains(sampled)) {
			throw new SourceHeightOutsideWorld();
		}
		nodes.put(key, sampled);
		return sampled;
	}

	/**
	 * Bucket-queue propagation of the pinned targets through visited columns, adding
	 * one block per step. With {@code maximum} set the values are negated, so the
	 * result holds the negated bound from the other side.
	 */
	private static int[] envelope(
		int[] pinnedTargets,
		short[] distances,
		int width,
		int depth,
		Budget budget,
		boolean maximum
	) {
		// Offsets values by the lowest possible starting value, so a pin lands in bucket value
		// minus this base.
		int orientationBase = maximum ? -budget.maxFirstFreeY() : budget.minFirstFreeY();
		// Enough buckets for the allowed height span plus radius+1 steps of growth.
		int buckets = budget.maxFirstFreeY() - budget.minFirstFreeY() + budget.radiusBlocks() + 3;
		List<ArrayDeque<Integer>> frontier = new ArrayList<>(buckets);
		for (int i = 0; i < buckets; i++) {
			frontier.add(new ArrayDeque<>());
		}
		int[] values = new int[pinnedTargets.length];
		Arrays.fill(values, Integer.MAX_VALUE);
		for (int index = 0; index < values.length; index++) {
			if (pinnedTargets[index] != NO_TARGET) {
				int value = maximum ? -pinnedTargets[index] : pinnedTargets[index];
				values[index] = value;
				frontier.get(value - orientationBase).addLast(index);
			}
		}
		for (int bucket = 0; bucket < buckets; bucket++) {
			ArrayDeque<Integer> current = frontier.get(bucket);
			while (!current.isEmpty()) {
				int index = current.removeFirst();
				// Skips stale entries: a column lowered after being queued is handled from its
				// lower bucket instead.
				if (values[index] != bucket + orientationBase) {
					continue;
				}
				// Neighbours receive the current value plus one, which is one bucket later, so the
				// scan never needs to step back.
				int neighborValue = values[index] + 1;
				int x = index % width;
				int z = index / width;
				if (x > 0) relax(index - 1, neighborValue, distances, values, frontier, orientationBase);
				if (x + 1 < width) relax(index + 1, neighborValue, distances, values, frontier, orientationBase);
				if (z > 0) relax(index - width, neighborValue, distances, values, frontier, orientationBase);
				if (z + 1 < depth) relax(index + width, neighborValue, distances, values, frontier, orientationBase);
			}
		}
		return values;
	}

	private static void relax(
		int index,
		int value,
		short[] distances,
		int[] values,
		List<ArrayDeque<Integer>> frontier,
		int orientationBase
	) {
		// Unvisited columns neither take values nor pass them on, so steps are counted inside the
		// visited region.
		if (distances[index] == UNVISITED || value >= values[index]) {
			return;
		}
		values[index] = value;
		frontier.get(value - orientationBase).addLast(index);
	}

	/**
	 * Thrown by node to stop sampling; build reports it as SOURCE_BUDGET.
	 */
	private static final class SourceBudgetExceeded extends RuntimeException {
	}

	/**
	 * Thrown by node for a sampled value outside the budget range; build reports it as
	 * OUTSIDE_WORLD_HEIGHT.
	 */
	private static final class SourceHeightOutsideWorld extends RuntimeException {
	}
}
