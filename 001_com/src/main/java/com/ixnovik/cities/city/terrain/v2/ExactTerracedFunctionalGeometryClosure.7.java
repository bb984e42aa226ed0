package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class ExactTerracedFunctionalGeometryClosure {
	private record TargetColumn(String padId, String ownerId, int surfaceY, ExactTerracePadResolver.ResolvedPad pad) {
	}

	/*
	 * Projects the Cities-owned surface of the last owned plane one block outward, giving the
	 * cells the external takeover must replay.
	 */
	private static List<ExactTerracedLocalRoadNetworkSolver.PublicCityExitTakeoverBoundaryCell> expectedPublicCityExitTakeoverBoundary(
			ExactTerracedLocalRoadNetworkSolver.PublicCityExitNode node,
			ExactTerracedLocalRoadNetworkSolver.RoutedLink link,
			TerraceCorridorNetwork.Network network) {
		int stepX = switch (node.outwardDirection()) {
			case EAST -> 1;
			case WEST -> -1;
			case NORTH, SOUTH -> 0;
		};
		int stepZ = switch (node.outwardDirection()) {
			case EAST, WEST -> 0;
			case NORTH -> -1;
			case SOUTH -> 1;
		};
		// A sorted set gives a canonical cell order and rejects repeats through add returning
		// false.
		TreeSet<ExactTerracedLocalRoadNetworkSolver.PublicCityExitTakeoverBoundaryCell> takeover = new TreeSet<>();
		for (TerraceCorridorNetwork.OwnedSurface owned : network.ownedSurfaces()) {
			RoadCorridorPlanner.Surface surface = owned.surface();
			if (owned.ownerLinkId().equals(link.id())
					&& (surface.segment() == RoadCorridorPlanner.Segment.SURFACE
					|| surface.segment() == RoadCorridorPlanner.Segment.OPEN_CUT)
					&& containsHorizontal(node.lastCitiesOwnedCandidatePlaneBounds(), surface.x(), surface.z())) {
				int x = Math.addExact(surface.x(), stepX);
				int z = Math.addExact(surface.z(), stepZ);
				// Each owned surface column, shifted one block outward, must land inside the
				// takeover plane. It must also be new to the set, so two surfaces projecting onto
				// one cell fail this check.
				require(containsHorizontal(node.firstExternalTakeoverPlaneBounds(), x, z)
								&& takeover.add(new ExactTerracedLocalRoadNetworkSolver.PublicCityExitTakeoverBoundaryCell(x,
								surface.bodyY(), z)),
						"Public city-exit surface does not project exactly onto takeover");
			}
		}
		// Every added cell is inside the plane and distinct, so matching the plane's area means
		// every takeover column was hit exactly once.
		require(takeover.size() == horizontalArea(node.firstExternalTakeoverPlaneBounds()),
				"Public city-exit surface does not completely cover takeover");
		return List.copyOf(takeover);
	}

	/**
	 * Checks that a public city exit forms a straight runway. It runs from a one-block city plane,
	 * through 32 owned planes, to a one-block takeover plane, all with the same lateral range. The
	 * runway is split into left footpath, vehicle band and right footpath, with each surface
	 * column tagged by role and linked to its neighbour within a passable grade step.
	 */
	static void requirePublicCityExitSurfaceGeometry(CityBuildingMetadataAdapter.Direction direction,
	                                                 int leftFootpathWidth, int vehicleWidth, int rightFootpathWidth,
	                                                 CoarseSurfaceSurveyor.Bounds cityPlane,
	                                                 CoarseSurfaceSurveyor.Bounds firstWorkPlane,
	                                                 CoarseSurfaceSurveyor.Bounds ownership,
	                                                 CoarseSurfaceSurveyor.Bounds lastOwnedPlane,
	                                                 CoarseSurfaceSurveyor.Bounds takeoverPlane,
	                                                 CoarseSurfaceSurveyor.Bounds leftFootpath,
	                                                 CoarseSurfaceSurveyor.Bounds vehicleBand,
	                                                 CoarseSurfaceSurveyor.Bounds rightFootpath,
	                                                 List<CorridorSurfaceProfile> cityBoundarySurface,
	                                                 List<CorridorSurfaceProfile> transitionSurface,
	                                                 List<ExactTerracedLocalRoadNetworkSolver.PublicCityExitTakeoverBoundaryCell> takeoverSurface) {
		Objects.requireNonNull(direction, "public city-exit outward direction");
		Objects.requireNonNull(cityPlane, "public city-exit city plane");
		Objects.requireNonNull(firstWorkPlane, "public city-exit first work plane");
		Objects.requireNonNull(ownership, "public city-exit ownership bounds");
		Objects.requireNonNull(lastOwnedPlane, "public city-exit last owned plane");
		Objects.requireNonNull(takeoverPlane, "public city-exit takeover plane");
		Objects.requireNonNull(leftFootpath, "public city-exit left footpath");
		Objects.requireNonNull(vehicleBand, "public city-exit vehicle band");
		Objects.requireNonNull(rightFootpath, "public city-exit right footpath");
		// Overflowing widths throw instead of wrapping into a small width that could match a
		// plane.
		int totalWidth = Math.addExact(vehicleWidth, Math.addExact(leftFootpathWidth, rightFootpathWidth));
		// The step is +1 toward EAST and SOUTH because the outward steps below move x up for EAST
		// and z up for SOUTH.
		int outwardStep = switch (direction) {
			case EAST, SOUTH -> 1;
			case WEST, NORTH -> -1;
		};
		// Every plane is one block thick along the outward axis. Ownership spans exactly 32
		// blocks.
		require(longitudinalLength(cityPlane, direction) == 1L && longitudinalLength(firstWorkPlane, direction) == 1L
						&& longitudinalLength(lastOwnedPlane, direction) == 1L
						&& longitudinalLength(takeoverPlane, direction) == 1L
						&& longitudinalLength(ownership, direction) == 32L,
				"Public city-exit boundary or transition length is not plane-exact");
		for (CoarseSurfaceSurveyor.Bounds plane : List.of(cityPlane, firstWorkPlane, ownership, lastOwnedPlane,
				takeoverPlane))
			require(crossSectionWidth(plane, direction) == totalWidth,
					"Public city-exit surface cross-section differs from 3 + 6 + 3");
		// The city plane lies just inward of ownership and the takeover plane just outward, so
		// neither may fall inside it. Both of them are still checked for adjacency by one outward
		// step.
		require(ownership.contains(firstWorkPlane) && ownership.contains(lastOwnedPlane)
						&& !ownership.contains(cityPlane) && !ownership.contains(takeoverPlane)
						&& Math.addExact(longitudinalCoordinate(cityPlane, direction), outwardStep)
						== longitudinalCoordinate(firstWorkPlane, direction)
						&& Math.addExact(longitudinalCoordinate(lastOwnedPlane, direction), outwardStep)
						== longitudinalCoordinate(takeoverPlane, direction),
				"Public city-exit city/work/takeover planes are not cardinally adjacent");
		// The ownership runway is 32 planes, first work plane included. For example, with the
		// first work plane at x = 100 facing EAST, the last owned plane is at x = 131; facing
		// WEST, it is at x = 69.
		int lastOwnedCoordinate = Math.addExact(longitudinalCoordinate(firstWorkPlane, direction),
				Math.multiplyExact(outwardStep, 31));
		require(longitudinalCoordinate(lastOwnedPlane, direction) == lastOwnedCoordinate
						&& sameLateralRange(cityPlane, ownership, direction)
						&& sameLateralRange(firstWorkPlane, ownership, direction)
						&& sameLateralRange(lastOwnedPlane, ownership, direction)
						&& sameLateralRange(takeoverPlane, ownership, direction),
				"Public city-exit transition does not cover its exact outward runway");
		require(crossSectionWidth(leftFootpath, direction) == leftFootpathWidth
						&& crossSectionWidth(vehicleBand, direction) == vehicleWidth
						&& crossSectionWidth(rightFootpath, direction) == rightFootpathWidth
						&& containsLongitudinalRange(leftFootpath, ownership, direction)
						&& containsLongitudinalRange(vehicleBand, ownership, direction)
						&& containsLongitudinalRange(rightFootpath, ownership, direction),
				"Public city-exit lane bands do not span the Cities-owned transition");
		int lateralMin = lateralMinimum(ownership, direction);
		int lateralMax = lateralMaximumExclusive(ownership, direction);
		int vehicleStart = Math.addExact(lateralMin, leftFootpathWidth);
		int vehicleEnd = Math.addExact(vehicleStart, vehicleWidth);
		// The left footpath sits at the low lateral side when facing east or north.
		boolean leftAtLow = direction == CityBuildingMetadataAdapter.Direction.EAST
				|| direction == CityBuildingMetadataAdapter.Direction.NORTH;
		// For example, with the lateral range 10..22 and widths 3, 6, 3, the vehicle band is
		// 13..19. The left footpath is 10..13 on the low side, otherwise 19..22, and the right
		// footpath takes the other side.
		require(lateralMinimum(vehicleBand, direction) == vehicleStart
						&& lateralMaximumExclusive(vehicleBand, direction) == vehicleEnd
						&& lateralMinimum(leftFootpath, direction) == (leftAtLow ? lateralMin : vehicleEnd)
						&& lateralMaximumExclusive(leftFootpath, direction) == (leftAtLow ? vehicleStart : lateralMax)
						&& lateralMinimum(rightFootpath, direction) == (leftAtLow ? vehicleEnd : lateralMin)
						&& lateralMaximumExclusive(rightFootpath, direction) == (leftAtLow ? lateralMax : vehicleStart),
				"Public city-exit direction-aware left/right bands differ from 3 + 6 + 3");
		List<CorridorSurfaceProfile> cityProfiles = canonicalComparable(cityBoundarySurface,
				"public city-exit city boundary", false);
		List<CorridorSurfaceProfile> transitionProfiles = canonicalComparable(transitionSurface,
				"public city-exit transition", false);
		List<ExactTerracedLocalRoadNetworkSolver.PublicCityExitTakeoverBoundaryCell> takeoverCells =
				canonicalComparable(takeoverSurface, "public city-exit takeover", false);
		// These counts must match the areas exactly before the per-column checks, which only catch
		// extra, repeated or foreign columns.
		require(cityProfiles.size() == horizontalArea(cityPlane)
						&& transitionProfiles.size() == horizontalArea(ownership)
						&& takeoverCells.size() == horizontalArea(takeoverPlane),
				"Public city-exit boundary or transition surface coverage is incomplete");
		TreeMap<CellColumn, CorridorSurfaceProfile> cityByColumn = new TreeMap<>();
		TreeMap<CellColumn, CorridorSurfaceProfile> transitionByColumn = new TreeMap<>();
		TreeMap<CellColumn, ExactTerracedLocalRoadNetworkSolver.PublicCityExitTakeoverBoundaryCell> takeoverByColumn =
				new TreeMap<>();
		// A non-null put means a repeated column. Combined with the in-plane check and the size
		// equal to the area, this makes each column appear exactly once.
		for (CorridorSurfaceProfile profile : cityProfiles) {
			require(containsHorizontal(cityPlane, profile.position().x(), profile.position().z())
							&& cityByColumn.put(new CellColumn(profile.position().x(), profile.position().z()),
							profile) == null,
					"Public city-exit city plane has a missing, repeated or foreign column");
			requirePublicCityExitLaneRole(profile, direction, leftFootpath, vehicleBand, rightFootpath);
		}
		for (CorridorSurfaceProfile profile : transitionProfiles) {
			require(containsHorizontal(ownership, profile.position().x(), profile.position().z())
							&& transitionByColumn.put(new CellColumn(profile.position().x(), profile.position().z()),
							profile) == null,
					"Public city-exit transition has a missing, repeated or foreign column");
			requirePublicCityExitLaneRole(profile, direction, leftFootpath, vehicleBand, rightFootpath);
		}
		for (ExactTerracedLocalRoadNetworkSolver.PublicCityExitTakeoverBoundaryCell cell : takeoverCells)
			require(containsHorizontal(takeoverPlane, cell.x(), cell.z())
							&& takeoverByColumn.put(new CellColumn(cell.x(), cell.z()), cell) == null,
					"Public city-exit takeover has a missing, repeated or foreign column");
		int stepX = switch (direction) {
			case EAST -> 1;
			case WEST -> -1;
			case NORTH, SOUTH -> 0;
		};
		int stepZ = switch (direction) {
			case EAST, WEST -> 0;
			case NORTH -> -1;
			case SOUTH -> 1;
		};
		// Each transition column must follow its inward neighbour within a passable grade step.
		for (CorridorSurfaceProfile profile : transitionProfiles) {
			int previousX = Math.subtractExact(profile.position().x(), stepX);
			int previousZ = Math.subtractExact(profile.position().z(), stepZ);
			CorridorSurfaceProfile previous = transitionByColumn.get(new CellColumn(previousX, previousZ));
			// The first transition plane has no inward neighbour inside the ownership bounds, so
			// its predecessor is taken from the city plane, which sits one step inward.
			if (previous == null) previous = cityByColumn.get(new CellColumn(previousX, previousZ));
			// Adjacent columns along the outward axis may differ by at most 2 in topHalfY. A
			// missing predecessor fails here as a gap rather than being skipped.
			require(previous != null && Math.abs(Math.subtractExact(profile.topHalfY(), previous.topHalfY())) <= 2,
					"Public city-exit transition has a gap or an impassable grade step");
		}
		// Each column of the last owned plane needs a takeover cell one step outward, and that
		// cell's y must equal the profile's position y.
		for (CorridorSurfaceProfile profile : profilesInside(transitionProfiles, lastOwnedPlane)) {
			int nextX = Math.addExact(profile.position().x(), stepX);
			int nextZ = Math.addExact(profile.position().z(), stepZ);
			ExactTerracedLocalRoadNetworkSolver.PublicCityExitTakeoverBoundaryCell cell =
					takeoverByColumn.get(new CellColumn(nextX, nextZ));
			require(cell != null && cell.y() == profile.position().y(),
					"Public city-exit takeover does not replay the last Cities-owned surface");
		}
	}

	/**
	 * Each column must fall in exactly one band. Vehicle-band columns carry only vehicle roles,
	 * and footpath columns only sidewalk roles, whether on road, in a tunnel or on a bridge.
	 */
	private static void requirePublicCityExitLaneRole(CorridorSurfaceProfile profile,
	                                                  CityBuildingMetadataAdapter.Direction direction,
	                                                  CoarseSurfaceSurveyor.Bounds leftFootpath,
	                                                  CoarseSurfaceSurveyor.Bounds vehicleBand,
	                                                  CoarseSurfaceSurveyor.Bounds rightFootpath) {
		boolean inLeft = containsHorizontal(leftFootpath, profile.position().x(), profile.position().z());
		boolean inVehicle = containsHorizontal(vehicleBand, profile.position().x(), profile.position().z());
		require((inLeft ? 1 : 0) + (inVehicle ? 1 : 0)
						+ (containsHorizontal(rightFootpath, profile.position().x(), profile.position().z()) ? 1 : 0) == 1,
				"Public city-exit surface lies outside its direction-aware lane partition");
		boolean vehicleRole = profile.engineeringRoles().stream().anyMatch(role -> switch (role) {
			case ROAD_VEHICLE_SURFACE, TUNNEL_VEHICLE_SURFACE, BRIDGE_VEHICLE_DECK -> true;
			default -> false;
		});
		boolean sidewalkRole = profile.engineeringRoles().stream().anyMatch(role -> switch (role) {
			case ROAD_SIDEWALK_SURFACE, TUNNEL_SIDEWALK_SURFACE, BRIDGE_SIDEWALK_DECK -> true;
			default -> false;
		});
		require(inVehicle ? vehicleRole && !sidewalkRole : sidewalkRole && !vehicleRole,
				"Public city-exit engineering roles differ from its 3 + 6 + 3 lane band");
	}

	/**
	 * Keeps only profiles whose column lies within the bounds.
	 */
	private static List<CorridorSurfaceProfile> profilesInside(Collection<CorridorSurfaceProfile> profiles,
	                                                           CoarseSurfaceSurveyor.Bounds bounds) {
		Objects.requireNonNull(profiles, "corridor surface profiles");
		Objects.requireNonNull(bounds, "corridor profile bounds");
		return canonicalComparable(profiles.stream()
						.filter(profile -> containsHorizontal(bounds, profile.position().x(), profile.position().z()))
						.toList(),
				"bounded corridor surface profiles", true);
	}

	/**
	 * Bounds are half-open on both axes. Null bounds contain nothing, so a null plane makes the
	 * callers' checks fail rather than throw here.
	 */
	private static boolean containsHorizontal(CoarseSurfaceSurveyor.Bounds bounds, int x, int z) {
		return bounds != null && x >= bounds.minX() && x < bounds.maxXExclusive()
				&& z >= bounds.minZ() && z < bounds.maxZExclusive();
	}

	/**
	 * Returned as long for comparison with collection sizes. Math.multiplyExact throws on
	 * overflow.
	 */
	private static long horizontalArea(CoarseSurfaceSurveyor.Bounds bounds) {
		Objects.requireNonNull(bounds, "horizontal bounds");
		return Math.multiplyExact(bounds.widthBlocks(), bounds.depthBlocks());
	}

	/**
	 * Only the outward coordinate is tested; the lateral position is ignored.
	 */
	private static boolean insideLongitudinalProjection(CoarseSurfaceSurveyor.Bounds bounds,
	                                                    CityBuildingMetadataAdapter.Direction direction, int x, int z) {
		Objects.requireNonNull(bounds, "longitudinal projection bounds");
		Objects.requireNonNull(direction, "longitudinal projection direction");
		return switch (direction) {
			case EAST, WEST -> x >= bounds.minX() && x < bounds.maxXExclusive();
			case NORTH, SOUTH -> z >= bounds.minZ() && z < bounds.maxZExclusive();
		};
	}

	/**
	 * Length along the outward axis: x extent for EAST and WEST, z extent for NORTH and SOUTH.
	 */
	private static long longitudinalLength(CoarseSurfaceSurveyor.Bounds bounds, CityBuildingMetadataAdapter.Direction direction) {
		return switch (direction) {
			case EAST, WEST -> bounds.widthBlocks();
			case NORTH, SOUTH -> bounds.depthBlocks();
		};
	}

	/**
	 * Width across the outward axis, the opposite extent to longitudinalLength.
	 */
	private static long crossSectionWidth(CoarseSurfaceSurveyor.Bounds bounds, CityBuildingMetadataAdapter.Direction direction) {
		return switch (direction) {
			case EAST, WEST -> bounds.depthBlocks();
			case NORTH, SOUTH -> bounds.widthBlocks();
		};
	}

	/**
	 * Only defined for planes one block thick along the outward axis; anything thicker fails the
	 * check.
	 */
	private static int longitudinalCoordinate(CoarseSurfaceSurveyor.Bounds bounds, CityBuildingMetadataAdapter.Direction direction) {
		require(longitudinalLength(bounds, direction) == 1, "Public city-exit boundary is not a longitudinal plane");
		return switch (direction) {
			case EAST, WEST -> bounds.minX();
			case NORTH, SOUTH -> bounds.minZ();
		};
	}

	private static int lateralMinimum(CoarseSurfaceSurveyor.Bounds bounds, CityBuildingMetadataAdapter.Direction direction) {
		return switch (direction) {
			case EAST, WEST -> bounds.minZ();
			case NORTH, SOUTH -> bounds.minX();
		};
	}

	private static int lateralMaximumExclusive(CoarseSurfaceSurveyor.Bounds bounds, CityBuildingMetadataAdapter.Direction direction) {
		return switch (direction) {
			case EAST, WEST -> bounds.maxZExclusive();
			case NORTH, SOUTH -> bounds.maxXExclusive();
		};
	}

	private static boolean sameLateralRange(CoarseSurfaceSurveyor.Bounds first, CoarseSurfaceSurveyor.Bounds second,
	                                        CityBuildingMetadataAdapter.Direction direction) {
		return lateralMinimum(first, direction) == lateralMinimum(second, direction)
				&& lateralMaximumExclusive(first, direction) == lateralMaximumExclusive(second, direction);
	}

	/**
	 * Compares only along the outward axis, so lane bands may be narrower laterally than the
	 * ownership bounds.
	 */
	private static boolean containsLongitudinalRange(CoarseSurfaceSurveyor.Bounds outer,
	                                                 CoarseSurfaceSurveyor.Bounds inner,
	                                                 CityBuildingMetadataAdapter.Direction direction) {
		return switch (direction) {
			case EAST, WEST -> outer.minX() <= inner.minX() && outer.maxXExclusive() >= inner.maxXExclusive();
			case NORTH, SOUTH -> outer.minZ() <= inner.minZ() && outer.maxZExclusive() >= inner.maxZExclusive();
		};
	}

	private static final class GeometryBuilder {
		private final BoundEvidence bound;
		private final CellAccumulator cells;
		private final List<PadGeometry> padGeometries = new ArrayList<>();
		private final List<CorridorGeometry> corridorGeometries = new ArrayList<>();
		private PublicCityExitGeometry publicCityExitGeometry;
		private final List<JunctionGeometry> junctionGeometries = new ArrayList<>();
		private final List<ThroatGeometry> throatGeometries = new ArrayList<>();
		private final List<AccessGeometry> accessGeometries = new ArrayList<>();
		private final List<RetainingWallGeometry> wallGeometries = new ArrayList<>();
		private final List<PublicSpaceGeometry> publicSpaceGeometries = new ArrayList<>();
		private final List<ProtectedVolume> protectedVolumes = new ArrayList<>();
		private final List<ProtectedVolume> nativeReservations = new ArrayList<>();
		private final NavigableMap<CellPosition, NativePaddingClaim> nativePaddingClaims = new TreeMap<>();
		private final NavigableMap<ChunkKey, List<ProtectedVolume>> nativeBoxesByChunk = new TreeMap<>();
		private final NavigableMap<String, String> nativePadIdByReservationId = new TreeMap<>();
		private final NavigableMap<CellColumn, Integer> lowestNativeYByColumn = new TreeMap<>();
		private final NavigableMap<String, List<ProtectedVolume>> nativeReservationsByOwner = new TreeMap<>();
		private final NavigableMap<CellColumn, TargetColumn> targetColumns = new TreeMap<>();
		private final List<RetainingWallGeometry> preparedRetainingWallGeometries = new ArrayList<>();
		private final Map<String, Set<String>> preparedRetainingEdgePadIds = new TreeMap<>();
		private final Map<String, String> preparedRetainingGuardConnectors = new TreeMap<>();
		private final NavigableMap<CellPosition, FinitePadColumnBinding> waterRoofWallBases = new TreeMap<>();
		private final NavigableMap<String, List<CellPosition>> naturalCutWallBases = new TreeMap<>();
		private final Set<CellPosition> preparedRetainingReadOnlyBases = new TreeSet<>();
		private final NavigableMap<CellColumn, List<int[]>> retainingRoadReservations = new TreeMap<>();
		/**
		 * Keyed by identity, not by contents: two int[] reservations with equal numbers are still
		 * separate keys, so a lookup must pass the very array stored in retainingRoadReservations.
		 */
		private final Map<int[], TerraceCorridorNetwork.OwnedIntervention> materialRoadClearances =
				new IdentityHashMap<>();
		private final Map<CellPosition, TerraceCorridorNetwork.OwnedIntervention> materialBridgeGuards =
				new TreeMap<>();
		private final Set<CellColumn> materialRoadTravelColumns = new HashSet<>();
		private long retainingRoadReservationCount;
		private boolean retainingRoadReservationsPrepared;
		private boolean retainingAccessIndexPrepared;
		private final Map<String, NavigableMap<CellPosition, Optional<CityBuildingMetadataAdapter.Direction>>>
				retainingAccessSurfaces = new TreeMap<>();
	}

	public record CellColumn(int x, int z) implements Comparable<CellColumn> {
		public CellColumn {
			// The bounds are checked in long so that Math.abs cannot overflow on Integer.MIN_VALUE
			// and slip past the check as a negative number.
			require(Math.abs((long) x) <= 30_000_000L && Math.abs((long) z) <= 30_000_000L,
					"Functional column lies outside world bounds");
		}

		/**
		 * Orders by x, then z, which agrees with the record's equals, so TreeMap keys and HashSet
		 * members behave alike.
		 */
		@Override
		public int compareTo(CellColumn column) {
			int horizontal = Integer.compare(x, column.x);
			return horizontal != 0 ? horizontal : Integer.compare(z, column.z);
		}
	}

	/**
	 * Same x-then-z order as CellColumn, but without a world-bounds check.
	 */
	private record ChunkKey(int x, int z) implements Comparable<ChunkKey> {
		@Override
		public int compareTo(ChunkKey key) {
			int horizontal = Integer.compare(x, key.x);
			return horizontal != 0 ? horizontal : Integer.compare(z, key.z);
		}
	}
}
