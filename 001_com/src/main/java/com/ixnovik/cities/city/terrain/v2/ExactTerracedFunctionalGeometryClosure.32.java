package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.engineering.LocalRoadEngineeringGeometry;
import com.ixnovik.cities.city.terrace.TerracedCityPolicy;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class ExactTerracedFunctionalGeometryClosure {

	public enum CellDisposition { VERIFY, CLEAR, PLACE }
	public enum ProtectedVolumeKind {
		AUTHORED_SOURCE_BOUNDS, NATIVE_PADDING_WRITE, NATIVE_PAYLOAD, BASEMENT,
		FOREIGN_STRUCTURE, BRIDGE_FLOW, TUNNEL_MASS, CORRIDOR_SUPPORT
	}

	public record CellColumn(int x, int z) implements Comparable<CellColumn> {
		public CellColumn {
			// The cast to long keeps Math.abs from returning a negative value for
			// Integer.MIN_VALUE.
			require(Math.abs((long) x) <= 30000000L
							&& Math.abs((long) z) <= 30000000L,
					"Functional column lies outside world bounds");
		}
		@Override public int compareTo(CellColumn other) {
			// Columns order by x first, then by z.
			int result = Integer.compare(x, other.x); return result == 0 ? Integer.compare(z, other.z) : result;
		}
	}

	private record DerivedRoadCell(CellRole role, CellDisposition disposition) {}

	static NavigableMap<CellPosition, Optional<CityBuildingMetadataAdapter.Direction>>
			retainingAccessSurfaceFacings(
					ExactAuthoredPublicAccessClosure.GeneratedConnector connector,
					LongConsumer cancellation) {
		Objects.requireNonNull(connector); Objects.requireNonNull(cancellation);
		cancellation.accept(1L);
		// Indexing is refused unless the connector's stored root equals its recomputed canonical
		// root.
		require(connector.rootSha256().equals(connector.canonicalRootSha256()),
				"Retaining access surface index lacks a canonical selected connector");
		Map<Integer, CityBuildingMetadataAdapter.Direction> stairFacings =
				ExactAuthoredPublicAccessClosure.connectorStairFacings(connector.centerline(),
						cancellation);
		TreeMap<CellPosition, Optional<CityBuildingMetadataAdapter.Direction>> byCell =
				new TreeMap<>();
		for (ExactAuthoredPublicAccessClosure.ConnectorBand band : connector.widthBands()) {
			cancellation.accept(1L);
			Optional<CityBuildingMetadataAdapter.Direction> stairwellFacing = Optional.ofNullable(
					stairFacings.get(band.stationIndex()));
			for (CatalogPlacementTransform.WorldPosition cell : band.surfaceCells()) {
				cancellation.accept(1L);
				// A band cell records its station's stair facing, or empty where the station has
				// no stair.
				Optional<CityBuildingMetadataAdapter.Direction> previous = byCell.putIfAbsent(
						cell(cell), stairwellFacing);
				// A cell shared by several bands must carry the same facing in each of them.
				require(previous == null || previous.equals(stairwellFacing),
						"Retaining contact bands disagree on the actual stair face");
				// This caps the index at four million cells, checked after each insert.
				require(byCell.size() <= 4000000L,
						"Retaining access index exceeds its hard bound");
			}
		}
		for (ExactAuthoredPublicAccessClosure.ConnectorLanding landing : connector.landings()) {
			cancellation.accept(1L);
			for (CatalogPlacementTransform.WorldPosition cell : landing.surfaceCells()) {
				cancellation.accept(1L);
				// A landing cell may overlap band cells only where those band cells have no stair
				// facing.
				Optional<CityBuildingMetadataAdapter.Direction> previous = byCell.putIfAbsent(
						cell(cell), Optional.empty());
				require(previous == null || previous.isEmpty(),
						"Retaining contact landing overlaps an actual stair");
				require(byCell.size() <= 4000000L,
						"Retaining access index exceeds its hard bound");
			}
		}
		// The TreeMap keeps cell order deterministic, and the caller receives a read-only view of
		// it.
		return Collections.unmodifiableNavigableMap(byCell);
	}

	static boolean retainingAccessContactFaces(CellPosition first, CellPosition second,
			Map<CellPosition, Optional<CityBuildingMetadataAdapter.Direction>> index) {
		Objects.requireNonNull(first); Objects.requireNonNull(second);
		Objects.requireNonNull(index);
		if (!index.containsKey(first) || !index.containsKey(second)) return false;
		long horizontal = Math.abs((long) first.x() - second.x())
				+ Math.abs((long) first.z() - second.z());
		// Only cells that share a side horizontally and differ by at most one level can touch.
		// Diagonal cells and vertically stacked cells are rejected.
		if (horizontal != 1 || Math.abs((long) first.y() - second.y()) > 1) return false;
		Optional<CityBuildingMetadataAdapter.Direction> firstFace =
				Objects.requireNonNull(index.get(first));
		Optional<CityBuildingMetadataAdapter.Direction> secondFace =
				Objects.requireNonNull(index.get(second));
		if (first.y() == second.y()) {
			// Equal facings, including two landings, always connect on the same level. Two
			// different present facings never do.
			if (firstFace.equals(secondFace)) return true;
			CellPosition facing = firstFace.isPresent() ? first
					: secondFace.isPresent() ? second : null;
			CellPosition open = firstFace.isEmpty() ? first
					: secondFace.isEmpty() ? second : null;
			Optional<CityBuildingMetadataAdapter.Direction> face =
					firstFace.isPresent() ? firstFace : secondFace;
			if (facing == null || open == null || face.isEmpty()) return false;
			// The direction named here is the one from the stair cell to the open cell. The stair
			// must face that direction for same-level contact.
			CityBuildingMetadataAdapter.Direction opposite = open.x() < facing.x()
					? CityBuildingMetadataAdapter.Direction.WEST
					: open.x() > facing.x() ? CityBuildingMetadataAdapter.Direction.EAST
					: open.z() < facing.z()
					? CityBuildingMetadataAdapter.Direction.NORTH
					: CityBuildingMetadataAdapter.Direction.SOUTH;
			return face.get() == opposite;
		}
		CellPosition lower = first.y() < second.y() ? first : second;
		CellPosition upper = first.y() < second.y() ? second : first;
		Optional<CityBuildingMetadataAdapter.Direction> lowerFace = index.get(lower);
		Optional<CityBuildingMetadataAdapter.Direction> upperFace = index.get(upper);
		// This is the direction from the lower cell to the upper cell. The upper cell must be a
		// stair facing that way.
		CityBuildingMetadataAdapter.Direction upward = upper.x() < lower.x()
				? CityBuildingMetadataAdapter.Direction.WEST
				: upper.x() > lower.x() ? CityBuildingMetadataAdapter.Direction.EAST
				: upper.z() < lower.z()
				? CityBuildingMetadataAdapter.Direction.NORTH
				: CityBuildingMetadataAdapter.Direction.SOUTH;
		// The lower cell may be a landing or a stair with the same facing. A lower stair facing
		// elsewhere breaks contact.
		return upperFace.equals(Optional.of(upward))
				&& (lowerFace.isEmpty() || lowerFace.equals(upperFace));
	}

	static RetainingWallGeometry selectNaturalCutWallForm(String edgeRootSha256,
			List<String> ownerRoots, CellColumn from, int normalX, int normalZ,
			int lowerTopY, int height, TerracedCityPolicy.TerrainLimits limits,
			Predicate<CellPosition> accessOpenings,
			Predicate<RetainingWallGeometry> acceptable, LongConsumer cancellation) {
		return selectNaturalCutWallForm(edgeRootSha256, ownerRoots, from, normalX, normalZ,
				lowerTopY, height, limits, accessOpenings, acceptable, cancellation,
				new ArrayList<>(3), () -> "");
	}

	private static RetainingWallGeometry selectNaturalCutWallForm(String edgeRootSha256,
			List<String> ownerRoots, CellColumn from, int normalX, int normalZ,
			int lowerTopY, int height, TerracedCityPolicy.TerrainLimits limits,
			Predicate<CellPosition> accessOpenings,
			Predicate<RetainingWallGeometry> acceptable, LongConsumer cancellation,
			List<String> diagnostics, Supplier<String> accessFailureContext) {
		return selectRetainingWallForm(true, edgeRootSha256, ownerRoots, from, normalX, normalZ,
				lowerTopY, height, limits, accessOpenings, acceptable, cancellation, diagnostics,
				accessFailureContext);
	}

	static RetainingWallGeometry selectFillWallForm(String edgeRootSha256,
			List<String> ownerRoots, CellColumn from, int normalX, int normalZ,
			int lowerTopY, int height, TerracedCityPolicy.TerrainLimits limits,
			Predicate<CellPosition> accessOpenings,
			Predicate<RetainingWallGeometry> acceptable, LongConsumer cancellation) {
		return selectRetainingWallForm(false, edgeRootSha256, ownerRoots, from, normalX, normalZ,
				lowerTopY, height, limits, accessOpenings, acceptable, cancellation,
				new ArrayList<>(2), () -> "");
	}

	private static RetainingWallGeometry selectRetainingWallForm(boolean naturalCut,
			String edgeRootSha256, List<String> ownerRoots, CellColumn from, int normalX,
			int normalZ, int lowerTopY, int height,
			TerracedCityPolicy.TerrainLimits limits, Predicate<CellPosition> accessOpenings,
			Predicate<RetainingWallGeometry> acceptable, LongConsumer cancellation,
			List<String> diagnostics, Supplier<String> accessFailureContext) {
		Objects.requireNonNull(from); Objects.requireNonNull(limits);
		Objects.requireNonNull(accessOpenings); Objects.requireNonNull(acceptable);
		Objects.requireNonNull(cancellation);
		// The normal must be a single cardinal step, and height must be at least 2.
		require(Math.abs((long) normalX) + Math.abs((long) normalZ) == 1 && height > 1,
				"Retaining form requires a cardinal positive edge");
		// A natural cut wall stands one column beyond the edge along the normal, while a fill wall
		// stands on the edge column itself.
		CellColumn face = naturalCut
				? new CellColumn(Math.addExact(from.x(), normalX), Math.addExact(from.z(), normalZ))
				: from;
		int candidateCount = naturalCut ? 3 : 2;
		// When height exceeds the policy maximum, only attempt 0 can pass, because it splits by
		// the preferred height. Attempts 1 and 2 pass height itself as the split limit, which
		// gives one full-height tier, and that tier fails the policy check in retainingWallForm.
		int deterministicFallbacks = height <= limits.maxWallHeight() ? candidateCount : 1;
		Set<String> seenForms = new HashSet<>();
		for (int attempt = 0; attempt < deterministicFallbacks; attempt++) {
			cancellation.accept(1L);
			int diagnosticStart = diagnostics.size();
			// Only attempt 0 honours access openings. Attempt 2 happens only for natural cuts, and
			// it builds on the original column instead of the shifted face.
			RetainingWallGeometry geometry = retainingWallForm(edgeRootSha256, ownerRoots, attempt == 2 ? from : face,
					normalX, normalZ, lowerTopY, height,
					attempt == 0 ? limits.preferredWallHeight() : height, limits,
					attempt == 0 ? accessOpenings : ignored -> false, cancellation, diagnostics::add);
			if (geometry == null) {
				// Every failed attempt must add exactly one diagnostic to the shared list. That
				// entry is then prefixed with its attempt number, so the list never holds more
				// entries than there are candidates.
				require(diagnostics.size() == diagnosticStart + 1
								&& diagnostics.size() <= candidateCount,
						"Incomplete retaining form lacks its bounded geometric reason");
				diagnostics.set(diagnosticStart,
						"form=" + attempt + ":" + diagnostics.get(diagnosticStart));
				continue;
			}
			require(diagnostics.size() == diagnosticStart,
					"Complete retaining form emitted an incomplete-form diagnostic");
			// A later attempt can produce the same geometry as an earlier one. It is skipped
			// without a diagnostic, so that geometry is never tested twice.
			if (!seenForms.add(geometry.rootSha256())) continue;
			// A fill form is rejected if any tier lost a wall, guard or transition cell to an
			// access opening.
			if (!naturalCut) {
				boolean completeAccess = true;
				for (RetainingWallTier tier : geometry.tiers()) {
					cancellation.accept(1L);
					if (tier.wallCells().size() != tier.height()
							|| tier.guardCells().size() != 1
							|| tier.transitionCells().size() != tier.setback()) {
						diagnostics.add("form=" + attempt + ":INCOMPLETE_ACCESS_OPENING; tier="
								+ tier.index() + "; first_wall_cell="
								+ tier.wallCells().getFirst()
								+ "; wall_count=" + tier.wallCells().size() + "/"
								+ tier.height() + "; guard_count="
								+ tier.guardCells().size() + "/1; transition_count="
								+ tier.transitionCells().size() + "/" + tier.setback());
						completeAccess = false;
						break;
					}
				}
				if (!completeAccess) continue;
			}
			if (acceptable.test(geometry)) return geometry;
			// The acceptable predicate may record its own reason. If it records none, a generic
			// entry is added, so each rejection still leaves exactly one entry.
			if (diagnostics.size() == diagnosticStart) diagnostics.add("UNSUITABLE");
			require(diagnostics.size() == diagnosticStart + 1
							&& diagnostics.size() <= candidateCount,
					"Retaining form returned an invalid diagnostic count");
			diagnostics.set(diagnosticStart,
					"form=" + attempt + ":" + diagnostics.get(diagnosticStart));
		}
		// The context supplier is evaluated only after every attempt has failed.
		String accessContext = accessFailureContext.get();
		throw new IllegalArgumentException("No complete "
				+ (naturalCut ? "natural cut" : "fill") + " retaining form fits existing "
				+ "authority; edge=" + edgeRootSha256
				+ "; lower_top_y=" + lowerTopY
				+ "; delta=" + height
				+ "; max_wall_height=" + limits.maxWallHeight()
				+ "; attempts=" + diagnostics
				+ (accessContext.isEmpty() ? "" : "; access_context=" + accessContext));
	}

	private static RetainingWallGeometry retainingWallForm(String edgeRootSha256,
			List<String> ownerRoots, CellColumn face, int normalX, int normalZ,
			int lowerTopY, int delta, int maxWallHeight, TerracedCityPolicy.TerrainLimits limits,
			Predicate<CellPosition> accessOpenings, LongConsumer cancellation,
			Consumer<String> diagnostics) {
		// Ceiling division: the fewest tiers whose heights stay within maxWallHeight.
		int tierCount = Math.floorDiv(Math.subtractExact(Math.addExact(delta, maxWallHeight), 1), maxWallHeight);
		// The first tierRemainder tiers get one extra block. For example, delta=7 and
		// maxWallHeight=3 give tierCount=3, tierHeight=2 and remainder 1, so the tier heights are
		// 3, 2 and 2.
		int tierHeight = Math.floorDiv(delta, tierCount);
		int tierRemainder = Math.floorMod(delta, tierCount);
		// The tallest tier is checked against the policy maximum, not against the maxWallHeight
		// argument, because callers may pass the full delta as that argument.
		require(tierCount >= 1 && Math.addExact(tierHeight, tierRemainder > 0 ? 1 : 0) <= limits.maxWallHeight(),
				"Retaining-wall delta cannot be split within policy");
		List<RetainingWallTier> tiers = new ArrayList<>();
		List<CellPosition> wall = new ArrayList<>();
		List<CellPosition> guard = new ArrayList<>();
		List<CellPosition> transitions = new ArrayList<>();
		int consumed = 0;
		for (int tier = 0; tier < tierCount; tier++) {
			int height = Math.addExact(tierHeight, tier < tierRemainder ? 1 : 0);
			int setback = tier == 0 ? 0 : limits.terraceSetbackMin();
			// Tier k stands k*setback blocks back along the normal, and tier 0 has no setback.
			// With terraceSetbackMin=2, tiers 0, 1 and 2 sit at offsets 0, 2 and 4.
			int setbackOffset = retainingSetbackOffset(tier, setback, 0);
			int x = Math.addExact(face.x(), Math.multiplyExact(normalX, setbackOffset));
			int z = Math.addExact(face.z(), Math.multiplyExact(normalZ, setbackOffset));
			int minimumY = Math.addExact(lowerTopY, Math.addExact(consumed, 1));
			int maximumY = Math.addExact(minimumY, Math.subtractExact(height, 1));
			List<CellPosition> tierWall = new ArrayList<>();
			List<CellPosition> tierGuard = new ArrayList<>();
			List<CellPosition> tierTransitions = new ArrayList<>();
			for (int y = minimumY; y <= maximumY; y++) {
				cancellation.accept(1L);
				CellPosition cell = new CellPosition(x, y, z);
				// A cell that is an access opening is left out of the wall. The tier stays as long
				// as at least one of its cells remains.
				if (!accessOpenings.test(cell)) { tierWall.add(cell); wall.add(cell); }
			}
			// Returning null lets the caller try its next attempt, and the caller requires exactly
			// one diagnostic from this return.
			if (tierWall.isEmpty()) {
				// Every cell of this tier is an access opening, so this form is incomplete.
				diagnostics.accept("INCOMPLETE_ACCESS_OPENING; edge=" + edgeRootSha256
						+ "; tier=" + tier
						+ "; column=" + x + ',' + z
						+ "; min_y=" + minimumY
						+ "; max_y=" + maximumY
						+ "; source=accessOpening"
						+ "; access_opening_count=" + height);
				return null;
			}
			// This must run before the transition loop, because transition y values are derived
			// from the updated total.
			consumed = Math.addExact(consumed, height);
			if (tier > 0) {
				// Transitions fill offsets (tier-1)*setback+1 through tier*setback at the previous
				// tier's top level. The last one sits directly under this tier's bottom wall cell.
				for (int step = 1; step <= setback; step = Math.addExact(step, 1)) {
					cancellation.accept(1L);
					int transitionOffset = retainingSetbackOffset(Math.subtractExact(tier, 1), setback, step);
					// The y value uses consumed after it has been raised by this tier, so consumed
					// - height is the previous tier's top. For example, with lowerTopY=64 and
					// heights 3 and 2, tier 1 transitions sit at y=67.
					CellPosition cell = new CellPosition(Math.addExact(face.x(), Math.multiplyExact(normalX, transitionOffset)),
							Math.addExact(lowerTopY, Math.subtractExact(consumed, height)),
							Math.addExact(face.z(), Math.multiplyExact(normalZ, transitionOffset)));
					if (!accessOpenings.test(cell)) {
						tierTransitions.add(cell); transitions.add(cell);
					}
				}
			}
			// The guard sits one block above the tier's top, unless that cell is an access opening.
			if (!tierWall.isEmpty()) {
				cancellation.accept(1L);
				CellPosition cell = new CellPosition(x, Math.addExact(maximumY, 1), z);
				if (!accessOpenings.test(cell)) {
					tierGuard.add(cell); guard.add(cell);
				}
			}
			String tierRoot = retainingTierRoot(tier, height, setback, tierWall, tierGuard, tierTransitions);
			tiers.add(new RetainingWallTier(tier, height, setback, tierWall,
					tierGuard, tierTransitions, tierRoot));
		}
		require(!wall.isEmpty(), "Retaining edge has no wall outside exact access openings");
		return new RetainingWallGeometry(edgeRootSha256, ownerRoots, tiers, wall, guard, transitions,
				retainingGeometryRoot(edgeRootSha256, ownerRoots, tiers, wall, guard, transitions));
	}

	private static int retainingSetbackOffset(int completedTier, int setback, int transitionOrdinal) {
		require(completedTier >= 0 && setback >= 0 && transitionOrdinal >= 0,
				"Retaining-wall setback factors must be non-negative");
		// Offset = completedTier * setback + transitionOrdinal. For example, tier 2 with setback 2
		// gives 4.
		return Math.addExact(Math.multiplyExact(completedTier, setback), transitionOrdinal);
	}

	private static DerivedRoadCell roadCell(RoadCorridorPlanner.Action action,
			Set<LocalRoadEngineeringGeometry.Role> engineeringRoles) {
		// There is no default branch, so a new action constant needs a case here.
		return switch (action) {
			case CLEARANCE -> new DerivedRoadCell(CellRole.CLEARANCE_AIR, CellDisposition.CLEAR);
			case EXCAVATION -> new DerivedRoadCell(CellRole.TUNNEL_CLEARANCE_AIR, CellDisposition.CLEAR);
			case FILL, FOUNDATION -> new DerivedRoadCell(CellRole.ROAD_SUPPORT, CellDisposition.PLACE);
			// The checks run in priority order: bridge deck, then tunnel surface, then sidewalk,
			// then vehicle lane. A surface with none of these roles throws an error.
			case SURFACE -> {
				if (engineeringRoles.contains(LocalRoadEngineeringGeometry.Role.BRIDGE_VEHICLE_DECK)
						|| engineeringRoles.contains(LocalRoadEngineeringGeometry.Role.BRIDGE_SIDEWALK_DECK)) {
					yield new DerivedRoadCell(CellRole.BRIDGE_DECK, CellDisposition.PLACE);
				}
				if (engineeringRoles.contains(LocalRoadEngineeringGeometry.Role.TUNNEL_VEHICLE_SURFACE)
						|| engineeringRoles.contains(LocalRoadEngineeringGeometry.Role.TUNNEL_SIDEWALK_SURFACE)) {
					yield new DerivedRoadCell(CellRole.TUNNEL_ROAD_SURFACE, CellDisposition.PLACE);
				}
				if (engineeringRoles.contains(LocalRoadEngineeringGeometry.Role.ROAD_SIDEWALK_SURFACE)) {
					yield new DerivedRoadCell(CellRole.SIDEWALK_SURFACE, CellDisposition.PLACE);
				}
				require(engineeringRoles.contains(LocalRoadEngineeringGeometry.Role.ROAD_VEHICLE_SURFACE),
						"S6 surface lacks an exact engineering lane role");
				yield new DerivedRoadCell(CellRole.ROAD_SURFACE, CellDisposition.PLACE);
			}
			case BRIDGE_DECK -> new DerivedRoadCell(CellRole.BRIDGE_DECK, CellDisposition.PLACE);
			case ABUTMENT -> new DerivedRoadCell(CellRole.BRIDGE_SUPPORT, CellDisposition.PLACE);
			// A local deck maps only to a sidewalk or a vehicle surface.
			case LOCAL_DECK -> {
				// A local deck cannot carry bridge or tunnel roles.
				require(!engineeringRoles.contains(LocalRoadEngineeringGeometry.Role.BRIDGE_VEHICLE_DECK)
								&& !engineeringRoles.contains(LocalRoadEngineeringGeometry.Role.BRIDGE_SIDEWALK_DECK)
								&& !engineeringRoles.contains(LocalRoadEngineeringGeometry.Role.TUNNEL_VEHICLE_SURFACE)
								&& !engineeringRoles.contains(LocalRoadEngineeringGeometry.Role.TUNNEL_SIDEWALK_SURFACE),
						"Local deck cannot acquire bridge or tunnel semantics");
				if (engineeringRoles.contains(LocalRoadEngineeringGeometry.Role.ROAD_SIDEWALK_SURFACE)) {
					yield new DerivedRoadCell(CellRole.SIDEWALK_SURFACE, CellDisposition.PLACE);
				}
				require(engineeringRoles.contains(LocalRoadEngineeringGeometry.Role.ROAD_VEHICLE_SURFACE),
						"Local deck lacks an exact ordinary-road engineering role");
				yield new DerivedRoadCell(CellRole.ROAD_SURFACE, CellDisposition.PLACE);
			}
			case BRIDGE_EDGE_DECK, BRIDGE_EDGE_ABUTMENT -> {
				LocalRoadEngineeringGeometry.Role expected = action == RoadCorridorPlanner.Action.BRIDGE_EDGE_DECK
						? LocalRoadEngineeringGeometry.Role.BRIDGE_EDGE_DECK
						: LocalRoadEngineeringGeometry.Role.BRIDGE_EDGE_ABUTMENT;
				require(engineeringRoles.contains(expected),
						"Bridge outer support lacks the exact positive engineering role");
				yield new DerivedRoadCell(CellRole.BRIDGE_SUPPORT, CellDisposition.PLACE);
			}
			case BRIDGE_EDGE_GUARD -> {
				require(engineeringRoles.contains(LocalRoadEngineeringGeometry.Role.BRIDGE_EDGE_GUARD),
						"Bridge guard lacks the exact positive engineering role");
				yield new DerivedRoadCell(CellRole.GUARD, CellDisposition.PLACE);
			}
		};
	}

	private static TreeMap<String, ExactAuthoredPublicAccessClosure.PadAccessBinding>
			bindingsByPad(ExactAuthoredPublicAccessClosure.Receipt receipt) {
		TreeMap<String, ExactAuthoredPublicAccessClosure.PadAccessBinding> result = new TreeMap<>();
		for (ExactAuthoredPublicAccessClosure.PadAccessBinding binding : boundedCopy(
				receipt.padAccessBindings(), 4096,
				"S7 pad-access binding")) {
			// The canonical-root check short-circuits, so a non-canonical binding is never
			// inserted. A non-null result from put means the pad id was already present.
			require(binding.rootSha256().equals(binding.canonicalRootSha256())
							&& result.put(binding.padId(), binding) == null,
					"S7 pad-access bindings are non-canonical or duplicated");
		}
		return result;
	}

	private static TreeMap<String, ExactAuthoredPublicAccessClosure.PublicSpaceAccess>
			publicSpacesByPad(ExactAuthoredPublicAccessClosure.Receipt receipt) {
		TreeMap<String, ExactAuthoredPublicAccessClosure.PublicSpaceAccess> result = new TreeMap<>();
		for (ExactAuthoredPublicAccessClosure.PublicSpaceAccess access : boundedCopy(receipt.publicSpaces(),
				4096, "S7 public-space access")) {
			// This follows the same rule as for pad bindings: the record must be canonical and
			// appear at most once per pad id.
			require(access.rootSha256().equals(access.canonicalRootSha256())
							&& result.put(access.padId(), access) == null,
					"S7 public-space accesses are non-canonical or duplicated");
		}
		return result;
	}

	private static Map<String, String> bindingRoots(
			Map<String, ExactAuthoredPublicAccessClosure.PadAccessBinding> bindingsByPad) {
		TreeMap<String, String> result = new TreeMap<>();
		bindingsByPad.forEach((padId, binding) -> result.put(padId, binding.rootSha256()));
		return Map.copyOf(result);
	}

	private static Map<String, String> publicSpaceRoots(
			Map<String, ExactAuthoredPublicAccessClosure.PublicSpaceAccess> spacesByPad) {
		TreeMap<String, String> result = new TreeMap<>();
		spacesByPad.forEach((padId, space) -> result.put(padId, space.rootSha256()));
		return Map.copyOf(result);
	}

	private static ProtectedVolume protectedVolume(String id, ProtectedVolumeKind kind,
			CellPosition minimum, CellPosition maximum, List<String> ownerRoots,
			List<String> evidenceRoots) {
		List<String> owners = canonicalStrings(ownerRoots, "protected-volume owner", false);
		List<String> evidence = canonicalRoots(evidenceRoots, "protected-volume evidence", false);
		// Extents are inclusive and computed in long so that the subtraction cannot overflow. For
		// example, a minimum of (0,60,0) and a maximum of (2,63,4) give 3*4*5=60 cells.
		long count = multiplyExact(maximum.x() - (long) minimum.x() + 1,
				maximum.y() - (long) minimum.y() + 1,
				maximum.z() - (long) minimum.z() + 1);
		MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
		// The field order is part of the root. Reordering these calls changes every
		// protected-volume root.
		field(digest, "schema", "dtc-cities:s8a-protected-volume:v1");
		field(digest, "id", id); field(digest, "kind", kind.name());
		position(digest, "minimum", minimum); position(digest, "maximum", maximum);
		owners.forEach(owner -> field(digest, "owner", owner));
		evidence.forEach(root -> field(digest, "source_root_sha256", root));
		field(digest, "cell_count", count);
		return new ProtectedVolume(id, kind, minimum, maximum, owners, evidence, count, finish(digest));
	}

}
