/*
 * Decides whether two placed building assets would leave too few free blocks between facing
 * property-edge spans. Each span point is mapped from asset-local space to world space by taking
 * its offset from the asset origin, mirroring the x offset, applying the quarter rotation, then
 * adding the placement position. A span's side goes through the same mirror-then-rotate steps to
 * get its world direction. The asset and list overloads of conflicts unwrap their inputs down to
 * the single-pair test and report each examined pair to an optional WorkMeter, while mayConflict
 * looks only at bounds.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.runtime.asset.PropertyEdgeSpan;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;

import java.util.List;
import java.util.Objects;

/** Deterministic clearance check between facing property-edge (hedge) spans of two placed assets. */
final class PropertyEdgeClearance {
	/** Free blocks required between two facing hedge spans. */
	static final int MINIMUM_FREE_BLOCKS = 2;

	private PropertyEdgeClearance() {
	}

	/**
	 * Broad-phase predicate: true when the bounds are separated by fewer than the minimum free blocks
	 * along one axis while overlapping along the other.
	 */
	static boolean mayConflict(Geometry.Bounds left, Geometry.Bounds right) {
		Objects.requireNonNull(left, "left bounds");
		Objects.requireNonNull(right, "right bounds");
		// Bounds that overlap on both axes return false, because closeSeparatedIntervals rejects
		// overlapping intervals. Example on x: left max 10 and right min 12 leave one free block,
		// so with z overlapping the result is true; right min 13 leaves two free blocks, so it is
		// false.
		return (closeSeparatedIntervals(left.min().x(), left.max().x(), right.min().x(), right.max().x())
				&& overlaps(left.min().z(), left.max().z(), right.min().z(), right.max().z()))
				|| (closeSeparatedIntervals(left.min().z(), left.max().z(), right.min().z(), right.max().z())
						&& overlaps(left.min().x(), left.max().x(), right.min().x(), right.max().x()));
	}

	static boolean conflicts(
			RuntimeBuildingAsset leftAsset, int leftX, int leftZ, Geometry.QuarterRotation leftRotation,
			boolean leftMirror, RuntimeBuildingAsset rightAsset, int rightX, int rightZ,
			Geometry.QuarterRotation rightRotation, boolean rightMirror, WorkMeter work) {
		Objects.requireNonNull(leftAsset, "left asset");
		Objects.requireNonNull(rightAsset, "right asset");
		return conflicts(leftAsset.propertyEdgeSpans(), leftAsset.propertyBounds(), leftAsset.origin(),
				leftX, leftZ, leftRotation, leftMirror, rightAsset.propertyEdgeSpans(), rightAsset.propertyBounds(),
				rightAsset.origin(), rightX, rightZ, rightRotation, rightMirror, work);
	}

	static boolean conflicts(
			List<PropertyEdgeSpan> leftSpans, Geometry.Bounds leftAssetBounds, Geometry.BlockPosition leftOrigin,
			int leftX, int leftZ, Geometry.QuarterRotation leftRotation, boolean leftMirror,
			List<PropertyEdgeSpan> rightSpans, Geometry.Bounds rightAssetBounds, Geometry.BlockPosition rightOrigin,
			int rightX, int rightZ, Geometry.QuarterRotation rightRotation, boolean rightMirror, WorkMeter work) {
		Objects.requireNonNull(leftSpans, "left spans");
		Objects.requireNonNull(rightSpans, "right spans");
		// With no spans on one side nothing can face, so this returns false without calling work.
		if (leftSpans.isEmpty() || rightSpans.isEmpty()) return false;
		for (int leftIndex = 0; leftIndex < leftSpans.size(); leftIndex++) {
			PropertyEdgeSpan left = leftSpans.get(leftIndex);
			for (int rightIndex = 0; rightIndex < rightSpans.size(); rightIndex++) {
				PropertyEdgeSpan right = rightSpans.get(rightIndex);
				// Work is counted before each pair is tested, and a null meter disables counting;
				// since the loop stops at the first conflict, the count depends on where that pair
				// sits in the lists.
				if (work != null) work.examine();
				if (conflicts(left, leftAssetBounds, leftOrigin, leftX, leftZ, leftRotation, leftMirror,
						right, rightAssetBounds, rightOrigin, rightX, rightZ, rightRotation, rightMirror)) {
					return true;
				}
			}
		}
		return false;
	}

	static boolean conflicts(
			PropertyEdgeSpan leftSpan, Geometry.Bounds leftAssetBounds, Geometry.BlockPosition leftOrigin,
			int leftX, int leftZ, Geometry.QuarterRotation leftRotation, boolean leftMirror,
			PropertyEdgeSpan rightSpan, Geometry.Bounds rightAssetBounds, Geometry.BlockPosition rightOrigin,
			int rightX, int rightZ, Geometry.QuarterRotation rightRotation, boolean rightMirror) {
		Objects.requireNonNull(leftSpan, "left span");
		Objects.requireNonNull(rightSpan, "right span");
		// Only spans whose world sides are exact opposites can face each other; any other pair
		// never conflicts.
		CardinalDirection leftSide = transformedSide(leftSpan.side(), leftRotation, leftMirror);
		CardinalDirection rightSide = transformedSide(rightSpan.side(), rightRotation, rightMirror);
		if (leftSide.opposite() != rightSide) return false;
		// worldX and worldZ throw ArithmeticException if any step overflows int.
		int leftX1 = worldX(leftSpan, leftSpan.start(), leftAssetBounds, leftOrigin, leftX, leftRotation, leftMirror);
		int leftZ1 = worldZ(leftSpan, leftSpan.start(), leftAssetBounds, leftOrigin, leftZ, leftRotation, leftMirror);
		int leftX2 = worldX(leftSpan, leftSpan.end(), leftAssetBounds, leftOrigin, leftX, leftRotation, leftMirror);
		int leftZ2 = worldZ(leftSpan, leftSpan.end(), leftAssetBounds, leftOrigin, leftZ, leftRotation, leftMirror);
		int rightX1 = worldX(rightSpan, rightSpan.start(), rightAssetBounds, rightOrigin, rightX, rightRotation, rightMirror);
		int rightZ1 = worldZ(rightSpan, rightSpan.start(), rightAssetBounds, rightOrigin, rightZ, rightRotation, rightMirror);
		int rightX2 = worldX(rightSpan, rightSpan.end(), rightAssetBounds, rightOrigin, rightX, rightRotation, rightMirror);
		int rightZ2 = worldZ(rightSpan, rightSpan.end(), rightAssetBounds, rightOrigin, rightZ, rightRotation, rightMirror);
		// Facing north/south spans run west-east and vice versa. Adjacent blocks touch with zero distance.
		boolean westEast = leftSide == CardinalDirection.NORTH || leftSide == CardinalDirection.SOUTH;
		// Endpoints are ordered with min/max because mirroring or rotation can put start after end
		// along the run axis.
		int leftMin = westEast ? Math.min(leftX1, leftX2) : Math.min(leftZ1, leftZ2);
		int leftMax = westEast ? Math.max(leftX1, leftX2) : Math.max(leftZ1, leftZ2);
		int rightMin = westEast ? Math.min(rightX1, rightX2) : Math.min(rightZ1, rightZ2);
		int rightMax = westEast ? Math.max(rightX1, rightX2) : Math.max(rightZ1, rightZ2);
		// Extents sharing even one block count as overlapping, so 3..6 and 6..9 go on to the gap
		// test.
		if (leftMax < rightMin || rightMax < leftMin) return false;
		// Only the start point is read here: the span's inset-fixed local coordinate maps onto
		// this world axis under every rotation and mirror, so both endpoints agree on it.
		int leftAlignment = westEast ? leftZ1 : leftX1;
		int rightAlignment = westEast ? rightZ1 : rightX1;
		// A pair counts only when the span whose world side is EAST or SOUTH has the strictly
		// lower alignment; spans on the same line, or arranged the other way round, return false.
		boolean leftToLow = (leftSide == CardinalDirection.EAST || leftSide == CardinalDirection.SOUTH)
				&& leftAlignment < rightAlignment;
		boolean rightToLow = (leftSide == CardinalDirection.WEST || leftSide == CardinalDirection.NORTH)
				&& rightAlignment < leftAlignment;
		if (!leftToLow && !rightToLow) return false;
		int lowAlignment = leftToLow ? leftAlignment : rightAlignment;
		int highAlignment = leftToLow ? rightAlignment : leftAlignment;
		// Free blocks lie strictly between the two lines: alignments 5 and 8 give 8 - 5 - 1 = 2,
		// which passes, while 5 and 7 give 1 and 5 and 6 give 0, both conflicts.
		int gap = Math.subtractExact(Math.subtractExact(highAlignment, lowAlignment), 1);
		return gap < MINIMUM_FREE_BLOCKS;
	}

	private static CardinalDirection transformedSide(
			CardinalDirection side, Geometry.QuarterRotation rotation, boolean mirrored) {
		// Mirroring flips only the x step, before rotation, in the same order worldX and worldZ
		// use, so a span's world side matches its world position.
		int x = mirrored ? -side.stepX() : side.stepX();
		int z = side.stepZ();
		int transformedX;
		int transformedZ;
		// Each case turns the step vector like the rotation in worldX and worldZ; EAST maps (x, z)
		// to (-z, x).
		switch (rotation) {
		case NORTH -> { transformedX = x; transformedZ = z; }
		case EAST -> { transformedX = -z; transformedZ = x; }
		case SOUTH -> { transformedX = -x; transformedZ = -z; }
		case WEST -> { transformedX = z; transformedZ = -x; }
		default -> throw new AssertionError("unreachable quarter rotation");
		}
		for (CardinalDirection candidate : CardinalDirection.values()) {
			if (candidate.stepX() == transformedX && candidate.stepZ() == transformedZ) return candidate;
		}
		throw new AssertionError("transformed hedge side is not cardinal");
	}

	private static int worldX(
			PropertyEdgeSpan span, int coordinate, Geometry.Bounds assetBounds, Geometry.BlockPosition origin,
			int worldOriginX, Geometry.QuarterRotation rotation, boolean mirrored) {
		// Both local coordinates are needed because a quarter rotation can move the local z offset
		// onto world x. With rotation EAST, an offset of (3, 1) gives world x = originX - 1, and
		// worldZ gives originZ + 3.
		int local = localX(span, coordinate, assetBounds);
		int localZ = localZ(span, coordinate, assetBounds);
		int relativeX = Math.subtractExact(local, origin.x());
		int relativeZ = Math.subtractExact(localZ, origin.z());
		if (mirrored) relativeX = Math.negateExact(relativeX);
		int rotated = switch (rotation) {
			case NORTH -> relativeX;
			case EAST -> Math.negateExact(relativeZ);
			case SOUTH -> Math.negateExact(relativeX);
			case WEST -> relativeZ;
		};
		return Math.addExact(worldOriginX, rotated);
	}

	private static int worldZ(
			PropertyEdgeSpan span, int coordinate, Geometry.Bounds assetBounds, Geometry.BlockPosition origin,
			int worldOriginZ, Geometry.QuarterRotation rotation, boolean mirrored) {
		int local = localX(span, coordinate, assetBounds);
		int localZ = localZ(span, coordinate, assetBounds);
		int relativeX = Math.subtractExact(local, origin.x());
		int relativeZ = Math.subtractExact(localZ, origin.z());
		if (mirrored) relativeX = Math.negateExact(relativeX);
		int rotated = switch (rotation) {
			case NORTH -> relativeZ;
			case EAST -> relativeX;
			case SOUTH -> Math.negateExact(relativeZ);
			case WEST -> Math.negateExact(relativeX);
		};
		return Math.addExact(worldOriginZ, rotated);
	}

	private static int localX(PropertyEdgeSpan span, int coordinate, Geometry.Bounds bounds) {
		return switch (span.side()) {
		// NORTH and SOUTH spans run along x from the bounds minimum; EAST and WEST spans sit at a
		// fixed x inset from the max or min edge and ignore the coordinate.
		case NORTH, SOUTH -> Math.addExact(bounds.min().x(), coordinate);
		case EAST -> Math.subtractExact(bounds.max().x(), span.inset());
		case WEST -> Math.addExact(bounds.min().x(), span.inset());
		};
	}

	private static int localZ(PropertyEdgeSpan span, int coordinate, Geometry.Bounds bounds) {
		return switch (span.side()) {
		// NORTH and SOUTH spans sit at a fixed z inset from the min or max edge; EAST and WEST
		// spans run along z from the bounds minimum.
		case NORTH -> Math.addExact(bounds.min().z(), span.inset());
		case SOUTH -> Math.subtractExact(bounds.max().z(), span.inset());
		case EAST, WEST -> Math.addExact(bounds.min().z(), coordinate);
		};
	}

	private static boolean closeSeparatedIntervals(int leftMin, int leftMax, int rightMin, int rightMax) {
		long gap;
		// The gap is computed in long so intervals near the int limits cannot overflow; touching
		// intervals such as ..4 and 5.. give a gap of 0.
		if (leftMax < rightMin) gap = (long) rightMin - leftMax - 1L;
		else if (rightMax < leftMin) gap = (long) leftMin - rightMax - 1L;
		else return false;
		return gap < MINIMUM_FREE_BLOCKS;
	}

	private static boolean overlaps(int leftMin, int leftMax, int rightMin, int rightMax) {
		return leftMax >= rightMin && rightMax >= leftMin;
	}

	/** Callback invoked once per examined span pair. */
	interface WorkMeter {
		void examine();
	}
}
