/*
 * Checks a batch of prepared junction encounters against a policy and numeric limits, and returns
 * either a JunctionPlan or the first failure found. plan sorts the encounters and enforces rules
 * for the whole batch: one dimension, unique ids, budgets for legs, writes, volumes and chunks,
 * and no position written by two encounters. It passes each encounter through a fixed chain of
 * validators: clearances and turn radius, leg geometry, route topology, write proof and geometry,
 * then protected volumes. Each validator returns null on success or a rejection, and the first
 * rejection ends the call. One MutableReceipt accumulates counts across the call and is frozen
 * into every result, so a rejection shows how far validation got.
 */
package com.ixnovik.roadnetwork.junction;

import com.ixnovik.roadnetwork.model.RoadPosition;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds only the final policy and limits; every piece of planning state is local to one plan call.
 */
public final class JunctionPlanner {
	private final JunctionPolicy policy;
	private final JunctionPlanningLimits limits;

	public JunctionPlanner(JunctionPolicy policy, JunctionPlanningLimits limits) {
		this.policy = Objects.requireNonNull(policy, "policy");
		this.limits = Objects.requireNonNull(limits, "limits");
	}

	public JunctionPlanningResult plan(List<PreparedJunctionEncounter> inputEncounters) {
		Objects.requireNonNull(inputEncounters, "inputEncounters");
		// The receipt is built before any check, so even the first early rejection reports the
		// submitted count.
		MutableReceipt receipt = new MutableReceipt(inputEncounters.size());
		if (inputEncounters.size() > limits.maxEncounters()) {
			return reject(JunctionPlanFailure.ENCOUNTER_BUDGET_EXCEEDED, "encounters=" + inputEncounters.size(), receipt);
		}
		// Sorting by dimension, then id, then root hash makes both the order of accepted junctions
		// and which failure is reported first independent of the caller's list order.
		List<PreparedJunctionEncounter> encounters = inputEncounters.stream()
				.sorted((a, b) -> {
					int dimension = a.dimension().compareTo(b.dimension());
					if (dimension == 0) dimension = a.encounterId().compareTo(b.encounterId());
					return dimension != 0 ? dimension : a.rootSha256().compareTo(b.rootSha256());
				})
				.toList();
		if (encounters.isEmpty()) return reject(JunctionPlanFailure.EMPTY_PLAN, "no encounters", receipt);
		Set<String> encounterIds = new HashSet<>();
		// Because the list is sorted by dimension, a second dimension first appears at the
		// boundary between groups, and the set size then exceeds one.
		Set<Object> dimensions = new TreeSet<>();
		// This set spans all encounters, so two junctions may not write one position; duplicates
		// inside a single encounter are already rejected by validateWrites, which runs earlier
		// through validateEncounter.
		Set<String> globalWritePositions = new HashSet<>();
		Set<Object> chunks = new TreeSet<>();
		List<PlannedJunction> accepted = new ArrayList<>(encounters.size());
		for (PreparedJunctionEncounter encounter : encounters) {
			dimensions.add(encounter.dimension());
			if (dimensions.size() > 1) return reject(JunctionPlanFailure.DIMENSION_MISMATCH, "junction plan must contain one dimension", receipt);
			if (!encounterIds.add(encounter.encounterId())) return reject(JunctionPlanFailure.DUPLICATE_ENCOUNTER_ID, encounter.encounterId(), receipt);
			// Each budget is tested before its counter grows, so a counter never passes its limit;
			// e.g. legs 10, increment 4, limit 12 gives 10 <= 8, which rejects.
			if (!addWithin(receipt.legs, encounter.legs().size(), limits.maxLegs())) return reject(JunctionPlanFailure.LEG_BUDGET_EXCEEDED, encounter.encounterId(), receipt);
			receipt.legs += encounter.legs().size();
			if (!addWithin(receipt.writes, encounter.writes().size(), limits.maxWrites())) return reject(JunctionPlanFailure.WRITE_BUDGET_EXCEEDED, encounter.encounterId(), receipt);
			receipt.writes += encounter.writes().size();
			if (!addWithin(receipt.protectedVolumes, encounter.protectedVolumes().size(), limits.maxProtectedVolumes())) return reject(JunctionPlanFailure.PROTECTED_VOLUME_BUDGET_EXCEEDED, encounter.encounterId(), receipt);
			receipt.protectedVolumes += encounter.protectedVolumes().size();
			// Validation runs after the counters grew, so a receipt for a rejected encounter
			// includes that encounter's legs, writes and volumes.
			JunctionPlanningResult encounterRejected = validateEncounter(encounter, receipt);
			if (encounterRejected != null) return encounterRejected;
			for (JunctionWriteCell cell : encounter.writes()) {
				String token = cell.position().canonicalToken();
				if (!globalWritePositions.add(token)) {
					return reject(JunctionPlanFailure.DUPLICATE_OR_OVERLAPPING_WRITE, encounter.encounterId() + "@" + token, receipt);
				}
				chunks.add(cell.chunk());
			}
			// Distinct chunks are counted across every encounter accepted so far, not per
			// encounter.
			if (chunks.size() > limits.maxChunks()) return reject(JunctionPlanFailure.CHUNK_BUDGET_EXCEEDED, "chunks=" + chunks.size(), receipt);
			receipt.validatedEncounters++;
			accepted.add(new PlannedJunction(encounter));
		}
		// The chunk count is stored only here, so every rejected result reports zero chunks.
		receipt.chunks = chunks.size();
		JunctionPlan plan = new JunctionPlan(accepted, policy, limits);
		// Failure NONE with an empty detail marks success, the only path that carries a plan.
		return new JunctionPlanningResult(Optional.of(plan), JunctionPlanFailure.NONE, "", receipt.freeze());
	}

	private JunctionPlanningResult validateEncounter(PreparedJunctionEncounter encounter, MutableReceipt receipt) {
		// Checks run in a fixed order and the first that fails picks the failure code.
		if (!encounter.explicitlyPlanned()) return reject(JunctionPlanFailure.RANDOM_OVERLAP, encounter.encounterId(), receipt);
		if (!encounter.levelAssignmentUnambiguous()) return reject(JunctionPlanFailure.AMBIGUOUS_LEVELS, encounter.encounterId(), receipt);
		// Requiring three or four legs here also keeps the turn-radius stream below from being
		// empty, so its orElseThrow cannot fire.
		if (encounter.legs().size() < 3 || encounter.legs().size() > 4) return reject(JunctionPlanFailure.INVALID_TOPOLOGY, encounter.encounterId() + ":legs", receipt);
		if (encounter.legs().stream().anyMatch(leg -> !leg.geometryContinuous())) return reject(JunctionPlanFailure.DISCONTINUOUS_GEOMETRY, encounter.encounterId(), receipt);
		// Both the encounter-wide clearance and every leg's verification flag must pass.
		if (encounter.vehicleClearanceBlocks() < policy.minimumVehicleClearanceBlocks()
				|| encounter.legs().stream().anyMatch(leg -> !leg.vehicleClearanceVerified())) {
			return reject(JunctionPlanFailure.VEHICLE_CLEARANCE_INSUFFICIENT, encounter.encounterId(), receipt);
		}
		if (encounter.pedestrianClearanceBlocks() < policy.minimumPedestrianClearanceBlocks()
				|| encounter.legs().stream().anyMatch(leg -> !leg.pedestrianClearanceVerified())) {
			return reject(JunctionPlanFailure.PEDESTRIAN_CLEARANCE_INSUFFICIENT, encounter.encounterId(), receipt);
		}
		// The largest radius required by any leg's road class governs; e.g. classes needing 5 and
		// 8 require 8, so a minimum of 6 rejects.
		int requiredRadius = encounter.legs().stream()
				.mapToInt(leg -> policy.requiredTurnRadius(leg.roadClass()))
				.max().orElseThrow();
		if (encounter.minimumTurnRadiusBlocks() < requiredRadius) return reject(JunctionPlanFailure.TURN_RADIUS_INSUFFICIENT, encounter.encounterId(), receipt);
		JunctionPlanningResult legTopology = validateLegs(encounter, receipt);
		if (legTopology != null) return legTopology;
		JunctionPlanningResult topology = validateTopology(encounter, receipt);
		if (topology != null) return topology;
		JunctionPlanningResult writes = validateWrites(encounter, receipt);
		if (writes != null) return writes;
		return validateProtection(encounter, receipt);
	}

	private JunctionPlanningResult validateLegs(PreparedJunctionEncounter encounter, MutableReceipt receipt) {
		// Comparing squared distances avoids square roots; the product of two ints always fits in
		// a long.
		long maxDistanceSquared = Math.multiplyExact((long) policy.maximumApproachDistanceBlocks(), policy.maximumApproachDistanceBlocks());
		List<JunctionLeg> legs = encounter.legs();
		for (JunctionLeg leg : legs) {
			if (!encounter.dimension().equals(leg.boundary().dimension())) {
				return reject(JunctionPlanFailure.DIMENSION_MISMATCH, encounter.encounterId(), receipt);
			}
			// Casting before subtracting keeps coordinate differences from wrapping in int.
			long dx = (long) leg.boundary().x() - encounter.center().x();
			long dz = (long) leg.boundary().z() - encounter.center().z();
			long distanceSquared = Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
			// A boundary on the center has no direction and is rejected; e.g. center (0,0) and
			// boundary (3,4) give 25, which passes when the maximum is 5.
			if (distanceSquared == 0L || distanceSquared > maxDistanceSquared) {
				return reject(JunctionPlanFailure.APPROACH_OUT_OF_BOUNDS, encounter.encounterId(), receipt);
			}
		}
		// Every pair of legs is compared; at most four legs means at most six pairs.
		for (int i = 0; i < legs.size(); i++) {
			for (int j = i + 1; j < legs.size(); j++) {
				if (sameRay(encounter.center(), legs.get(i), legs.get(j))) {
					return reject(JunctionPlanFailure.INVALID_TOPOLOGY, encounter.encounterId() + ":overlapping approach rays", receipt);
				}
			}
		}
		return null;
	}

	private JunctionPlanningResult validateTopology(PreparedJunctionEncounter encounter, MutableReceipt receipt) {
		// TreeMaps keep group iteration in a stable key order.
		TreeMap<String, List<JunctionLeg>> routeGroups = new TreeMap<>();
		TreeMap<Integer, List<JunctionLeg>> levelGroups = new TreeMap<>();
		for (JunctionLeg leg : encounter.legs()) {
			routeGroups.computeIfAbsent(leg.routeId(), ignored -> new ArrayList<>()).add(leg);
			levelGroups.computeIfAbsent(leg.levelY(), ignored -> new ArrayList<>()).add(leg);
		}
		List<JunctionLeg> primaryRoute = routeGroups.get(encounter.primaryRouteId());
		// Exactly two routes, with the primary owning two legs, so a three-leg junction leaves one
		// leg on the other route.
		if (routeGroups.size() != 2 || primaryRoute == null || primaryRoute.size() != 2) {
			return reject(JunctionPlanFailure.INVALID_TOPOLOGY, encounter.encounterId() + ":route groups", receipt);
		}
		if (!encounter.kind().isGradeSeparated()) {
			// At grade, CROSSING needs four legs and every other non-grade-separated kind needs
			// three.
			int expectedLegs = encounter.kind() == JunctionKind.CROSSING ? 4 : 3;
			// All legs must sit on the center's level, and at-grade junctions may declare no
			// structural depth or vertical clearance.
			if (encounter.legs().size() != expectedLegs || levelGroups.size() != 1 || levelGroups.firstKey() != encounter.center().y()
					|| encounter.structuralDepthBlocks() != 0 || encounter.verticalClearanceBlocks() != 0) {
				return reject(JunctionPlanFailure.AMBIGUOUS_LEVELS, encounter.encounterId(), receipt);
			}
			// The primary route must pass straight through, entering and leaving on opposite sides
			// of the center.
			if (!opposite(encounter.center(), primaryRoute.get(0), primaryRoute.get(1))) {
				return reject(JunctionPlanFailure.INVALID_TOPOLOGY, encounter.encounterId() + ":primary route is not continuous", receipt);
			}
			if (encounter.kind() == JunctionKind.CROSSING) {
				// With two route keys and the primary present, exactly one other key exists, so
				// orElseThrow cannot fire.
				List<JunctionLeg> crossRoute = routeGroups.entrySet().stream()
						.filter(entry -> !entry.getKey().equals(encounter.primaryRouteId()))
						.findFirst().orElseThrow().getValue();
				if (crossRoute.size() != 2 || !opposite(encounter.center(), crossRoute.get(0), crossRoute.get(1))) {
					return reject(JunctionPlanFailure.INVALID_TOPOLOGY, encounter.encounterId() + ":cross route is not continuous", receipt);
				}
			}
			return null;
		}
		// Grade separation needs four legs spread over exactly two levels.
		if (encounter.legs().size() != 4 || levelGroups.size() != 2) return reject(JunctionPlanFailure.AMBIGUOUS_LEVELS, encounter.encounterId(), receipt);
		for (List<JunctionLeg> route : routeGroups.values()) {
			// Each route keeps both legs on one level, and with two levels in use the two routes
			// sit on different levels.
			if (route.size() != 2 || route.get(0).levelY() != route.get(1).levelY() || !opposite(encounter.center(), route.get(0), route.get(1))) {
				return reject(JunctionPlanFailure.INVALID_TOPOLOGY, encounter.encounterId() + ":grade-separated route", receipt);
			}
		}
		int lower = levelGroups.keySet().stream().mapToInt(Integer::intValue).min().orElseThrow();
		int upper = levelGroups.keySet().stream().mapToInt(Integer::intValue).max().orElseThrow();
		int separation = Math.subtractExact(upper, lower);
		// E.g. levels 64 and 72 give separation 8; with depth 2 the clearance is 6, which must
		// equal the declared value and meet the policy minimum.
		int actualClearance = Math.subtractExact(separation, encounter.structuralDepthBlocks());
		if (encounter.structuralDepthBlocks() <= 0
				|| separation > policy.maximumVerticalSeparationBlocks()
				|| actualClearance != encounter.verticalClearanceBlocks()
				|| actualClearance < policy.minimumVerticalClearanceBlocks()) {
			return reject(JunctionPlanFailure.VERTICAL_CLEARANCE_INSUFFICIENT, encounter.encounterId(), receipt);
		}
		// Both primary legs share one level, so the first leg stands for the route; OVERPASS needs
		// it on the upper level, UNDERPASS on the lower.
		int declaredUpperLevel = primaryRoute.getFirst().levelY();
		if ((encounter.kind() == JunctionKind.OVERPASS && declaredUpperLevel != upper)
				|| (encounter.kind() == JunctionKind.UNDERPASS && declaredUpperLevel != lower)) {
			return reject(JunctionPlanFailure.AMBIGUOUS_LEVELS, encounter.encounterId() + ":primary level", receipt);
		}
		// Support and tunnel conflict flags are checked only for grade-separated junctions.
		if (!encounter.supportConflictFree()) return reject(JunctionPlanFailure.SUPPORT_CONFLICT, encounter.encounterId(), receipt);
		if (!encounter.tunnelConflictFree()) return reject(JunctionPlanFailure.TUNNEL_CONFLICT, encounter.encounterId(), receipt);
		return null;
	}

	private JunctionPlanningResult validateWrites(PreparedJunctionEncounter encounter, MutableReceipt receipt) {
		// The write-set root is recomputed from id, dimension and writes and must match the
		// expected root, besides the completeness flag.
		if (!encounter.writeSetComplete()
				|| !PreparedJunctionEncounter.writeSetRoot(encounter.encounterId(), encounter.dimension(), encounter.writes())
				.equals(encounter.expectedWriteSetRootSha256())) {
			return reject(JunctionPlanFailure.WRITE_PROOF_MISMATCH, encounter.encounterId(), receipt);
		}
		Set<String> seen = new HashSet<>();
		EnumSet<JunctionWriteRole> roles = EnumSet.noneOf(JunctionWriteRole.class);
		Set<Integer> roadSurfaceLevels = new TreeSet<>();
		for (JunctionWriteCell cell : encounter.writes()) {
			RoadPosition position = cell.position();
			if (!encounter.dimension().equals(position.dimension())) return reject(JunctionPlanFailure.DIMENSION_MISMATCH, encounter.encounterId(), receipt);
			// The footprint is a square: each axis offset must stay within the radius, e.g. radius
			// 6 around x 100 rejects x 107.
			long dx = Math.abs((long) position.x() - encounter.center().x());
			long dz = Math.abs((long) position.z() - encounter.center().z());
			if (dx > policy.maximumFootprintRadiusBlocks() || dz > policy.maximumFootprintRadiusBlocks()) {
				return reject(JunctionPlanFailure.WRITE_OUT_OF_BOUNDS, encounter.encounterId(), receipt);
			}
			if (!seen.add(position.canonicalToken())) return reject(JunctionPlanFailure.DUPLICATE_OR_OVERLAPPING_WRITE, encounter.encounterId(), receipt);
			roles.add(cell.role());
			// Only road-surface writes in the center column record a level, for comparison with
			// the legs' levels.
			if (cell.role() == JunctionWriteRole.ROAD_SURFACE && position.x() == encounter.center().x() && position.z() == encounter.center().z()) {
				roadSurfaceLevels.add(position.y());
			}
		}
		// EnumSet.of returns a mutable set, so the kind-specific role can be added: SUPPORT for
		// OVERPASS, TUNNEL_SHELL for other grade-separated kinds, MARKING at grade.
		EnumSet<JunctionWriteRole> required = EnumSet.of(JunctionWriteRole.ROAD_SURFACE, JunctionWriteRole.PEDESTRIAN_SURFACE, JunctionWriteRole.CLEARANCE_RESERVATION);
		if (encounter.kind().isGradeSeparated()) required.add(encounter.kind() == JunctionKind.OVERPASS ? JunctionWriteRole.SUPPORT : JunctionWriteRole.TUNNEL_SHELL);
		else required.add(JunctionWriteRole.MARKING);
		Set<Integer> declaredLevels = new TreeSet<>();
		encounter.legs().forEach(leg -> declaredLevels.add(leg.levelY()));
		// The center column must carry road surface on exactly the legs' levels, no more and no
		// fewer.
		if (!roles.containsAll(required) || !roadSurfaceLevels.equals(declaredLevels)) {
			return reject(JunctionPlanFailure.INCOMPLETE_WRITE_SET, encounter.encounterId(), receipt);
		}
		return validateWrittenGeometry(encounter, receipt, declaredLevels);
	}

	private JunctionPlanningResult validateWrittenGeometry(PreparedJunctionEncounter encounter, MutableReceipt receipt, Set<Integer> declaredLevels) {
		// Only road, pedestrian and clearance writes matter here; other roles are ignored.
		Map<Integer, Set<HorizontalCell>> roadByLevel = new TreeMap<>();
		Map<Integer, Set<HorizontalCell>> pedestrianByLevel = new TreeMap<>();
		Set<Cell> clearanceCells = new HashSet<>();
		for (JunctionWriteCell write : encounter.writes()) {
			RoadPosition position = write.position();
			HorizontalCell horizontal = new HorizontalCell(position.x(), position.z());
			if (write.role() == JunctionWriteRole.ROAD_SURFACE) {
				roadByLevel.computeIfAbsent(position.y(), ignored -> new HashSet<>()).add(horizontal);
			} else if (write.role() == JunctionWriteRole.PEDESTRIAN_SURFACE) {
				pedestrianByLevel.computeIfAbsent(position.y(), ignored -> new HashSet<>()).add(horizontal);
			} else if (write.role() == JunctionWriteRole.CLEARANCE_RESERVATION) {
				clearanceCells.add(new Cell(position.x(), position.y(), position.z()));
			}
		}
		HorizontalCell center = new HorizontalCell(encounter.center().x(), encounter.center().z());
		for (int level : declaredLevels) {
			Set<HorizontalCell> road = roadByLevel.getOrDefault(level, Set.of());
			if (!road.contains(center)) return reject(JunctionPlanFailure.DISCONTINUOUS_WRITE_GEOMETRY, encounter.encounterId() + ":missing center@" + level, receipt);
			// A flood fill from the center that reaches fewer cells than the level holds means
			// some road cell on that level is cut off.
			Set<HorizontalCell> reachable = component(center, road);
			if (reachable.size() != road.size()) return reject(JunctionPlanFailure.DISCONTINUOUS_WRITE_GEOMETRY, encounter.encounterId() + ":orphan road cells@" + level, receipt);
			for (JunctionLeg leg : encounter.legs()) {
				// Each leg's boundary on this level must itself be a road cell that the fill
				// reached.
				if (leg.levelY() == level && !reachable.contains(new HorizontalCell(leg.boundary().x(), leg.boundary().z()))) {
					return reject(JunctionPlanFailure.DISCONTINUOUS_WRITE_GEOMETRY, encounter.encounterId() + ":leg not reached", receipt);
				}
			}
		}
		// Clearance reservations must exactly cover the space above every road and pedestrian surface.
		Set<Cell> expectedClearance = new HashSet<>();
		// Expected clearance is the union of columns above each surface cell; e.g. road at y 64
		// with vehicle clearance 3 expects 65, 66 and 67, and shared columns merge.
		for (Map.Entry<Integer, Set<HorizontalCell>> entry : roadByLevel.entrySet()) {
			if (!addClearance(expectedClearance, entry.getKey(), entry.getValue(), encounter.vehicleClearanceBlocks())) {
				return reject(JunctionPlanFailure.WRITE_OUT_OF_BOUNDS, encounter.encounterId() + ":clearance overflow", receipt);
			}
		}
		for (Map.Entry<Integer, Set<HorizontalCell>> entry : pedestrianByLevel.entrySet()) {
			if (!addClearance(expectedClearance, entry.getKey(), entry.getValue(), encounter.pedestrianClearanceBlocks())) {
				return reject(JunctionPlanFailure.WRITE_OUT_OF_BOUNDS, encounter.encounterId() + ":pedestrian clearance overflow", receipt);
			}
		}
		// Equality rejects both missing reservations and extra ones over no surface.
		if (!clearanceCells.equals(expectedClearance)) return reject(JunctionPlanFailure.INCOMPLETE_OR_ORPHAN_CLEARANCE, encounter.encounterId(), receipt);
		for (int level : declaredLevels) {
			// Every declared level must have its own pedestrian link to the road and a leg.
			if (!hasPedestrianConnection(pedestrianByLevel.getOrDefault(level, Set.of()), roadByLevel.getOrDefault(level, Set.of()), encounter.legs(), level)) {
				return reject(JunctionPlanFailure.PEDESTRIAN_ACCESS_DISCONNECTED, encounter.encounterId() + "@" + level, receipt);
			}
		}
		return null;
	}

	/**
	 * Returns false only when a height would pass the int range; cells added before that stay in
	 * the set, but the caller then rejects. A height of zero or less adds nothing.
	 */
	private static boolean addClearance(Set<Cell> destination, int level, Set<HorizontalCell> cells, int heightBlocks) {
		for (HorizontalCell cell : cells) {
			for (int offset = 1; offset <= heightBlocks; offset++) {
				int y;
				try {
					y = Math.addExact(level, offset);
				} catch (ArithmeticException overflow) {
					return false;
				}
				destination.add(new Cell(cell.x(), y, cell.z()));
			}
		}
		return true;
	}

	// True if some pedestrian area of at least two cells touches the road and reaches a leg boundary on this level.
	private static boolean hasPedestrianConnection(Set<HorizontalCell> pedestrian, Set<HorizontalCell> road, List<JunctionLeg> legs, int level) {
		Set<HorizontalCell> remaining = new HashSet<>(pedestrian);
		while (!remaining.isEmpty()) {
			// An arbitrary unvisited cell seeds a fill, and removing its component means each
			// component is examined once; an empty pedestrian set returns false.
			Set<HorizontalCell> component = component(remaining.iterator().next(), pedestrian);
			remaining.removeAll(component);
			// Single-cell components and those with no cell orthogonally next to road are skipped.
			if (component.size() < 2 || component.stream().noneMatch(cell -> adjacentToAny(cell, road))) continue;
			boolean anyLegTouches = legs.stream()
					.filter(leg -> leg.levelY() == level)
					.map(leg -> new HorizontalCell(leg.boundary().x(), leg.boundary().z()))
					.anyMatch(cell -> component.stream().anyMatch(walkable -> adjacent(walkable, cell)));
			if (anyLegTouches) return true;
		}
		return false;
	}

	private static boolean adjacentToAny(HorizontalCell cell, Set<HorizontalCell> cells) {
		return cells.stream().anyMatch(other -> adjacent(cell, other));
	}

	private static boolean adjacent(HorizontalCell left, HorizontalCell right) {
		// Manhattan distance of exactly 1, so diagonal or identical cells are not adjacent; long
		// arithmetic avoids wrapping.
		return Math.abs((long) left.x() - right.x()) + Math.abs((long) left.z() - right.z()) == 1L;
	}

	// Four-connected flood fill from start within cells.
	private static Set<HorizontalCell> component(HorizontalCell start, Set<HorizontalCell> cells) {
		// A start outside the set yields an empty component.
		if (!cells.contains(start)) return Set.of();
		Set<HorizontalCell> visited = new HashSet<>();
		ArrayDeque<HorizontalCell> queue = new ArrayDeque<>();
		queue.add(start);
		while (!queue.isEmpty()) {
			HorizontalCell current = queue.removeFirst();
			// A cell can be queued twice before it is visited, so duplicates are dropped when
			// dequeued.
			if (!visited.add(current)) continue;
			for (HorizontalCell next : List.of(
					new HorizontalCell(current.x() - 1, current.z()),
					new HorizontalCell(current.x() + 1, current.z()),
					new HorizontalCell(current.x(), current.z() - 1),
					new HorizontalCell(current.x(), current.z() + 1))) {
				if (cells.contains(next) && !visited.contains(next)) queue.addLast(next);
			}
		}
		return visited;
	}

	private JunctionPlanningResult validateProtection(PreparedJunctionEncounter encounter, MutableReceipt receipt) {
		// Both the completeness flag and a recomputed protection root must match before any
		// overlap test.
		if (!encounter.protectionEvidenceComplete()) return reject(JunctionPlanFailure.PROTECTION_EVIDENCE_MISSING, encounter.encounterId(), receipt);
		if (!PreparedJunctionEncounter.protectionSetRoot(encounter.dimension(), encounter.protectedVolumes()).equals(encounter.protectionSnapshotRootSha256())) {
			return reject(JunctionPlanFailure.PROTECTION_PROOF_MISMATCH, encounter.encounterId(), receipt);
		}
		// Every write is tested against every volume, e.g. 10 writes and 5 volumes cost 50 checks,
		// and the shared receipt makes the budget cap the whole call.
		for (JunctionWriteCell write : encounter.writes()) {
			for (JunctionProtectedVolume protectedVolume : encounter.protectedVolumes()) {
				// The check precedes the increment, so the counter never exceeds the limit.
				if (receipt.protectionChecks >= limits.maxProtectionChecks()) return reject(JunctionPlanFailure.PROTECTION_CHECK_BUDGET_EXCEEDED, encounter.encounterId(), receipt);
				receipt.protectionChecks++;
				if (protectedVolume.contains(write.position())) return reject(JunctionPlanFailure.PROTECTION_CONFLICT, encounter.encounterId(), receipt);
			}
		}
		return null;
	}

	// Collinear with the center and pointing the same way.
	private static boolean sameRay(RoadPosition center, JunctionLeg first, JunctionLeg second) {
		long ax = (long) first.boundary().x() - center.x();
		long az = (long) first.boundary().z() - center.z();
		long bx = (long) second.boundary().x() - center.x();
		long bz = (long) second.boundary().z() - center.z();
		// A zero cross product means collinear and a positive dot product means the same
		// direction, e.g. (2,0) and (5,0). validateLegs reaches this only after every boundary
		// passed the distance bound.
		return ax * bz - az * bx == 0L && ax * bx + az * bz > 0L;
	}

	// Collinear with the center and pointing in opposite directions.
	private static boolean opposite(RoadPosition center, JunctionLeg first, JunctionLeg second) {
		long ax = (long) first.boundary().x() - center.x();
		long az = (long) first.boundary().z() - center.z();
		long bx = (long) second.boundary().x() - center.x();
		long bz = (long) second.boundary().z() - center.z();
		// A negative dot product means opposite directions, e.g. (3,0) and (-2,0) give -6.
		return ax * bz - az * bx == 0L && ax * bx + az * bz < 0L;
	}

	private static boolean addWithin(int current, int increment, int limit) {
		// Writing the test as current <= limit - increment avoids overflowing current + increment;
		// a negative increment always fails.
		return increment >= 0 && current <= limit - increment;
	}

	private static JunctionPlanningResult reject(JunctionPlanFailure failure, String detail, MutableReceipt receipt) {
		// The receipt is frozen at the moment of failure, showing progress up to that point.
		return new JunctionPlanningResult(Optional.empty(), failure, detail, receipt.freeze());
	}

	/**
	 * Counters shared by all validators for one plan call; protection checks use a long because
	 * they count write-volume pairs.
	 */
	private static final class MutableReceipt {
		private final int submittedEncounters;
		private int validatedEncounters, legs, writes, protectedVolumes, chunks;
		private long protectionChecks;

		private MutableReceipt(int submittedEncounters) { this.submittedEncounters = submittedEncounters; }

		private JunctionPlanningReceipt freeze() {
			return new JunctionPlanningReceipt(submittedEncounters, validatedEncounters, legs, writes, protectedVolumes, protectionChecks, chunks);
		}
	}

	/**
	 * Three-dimensional key used to compare clearance reservations by value in hash sets.
	 */
	private record Cell(int x, int y, int z) {}

	/**
	 * Column key that ignores height, used for per-level surfaces and flood fills.
	 */
	private record HorizontalCell(int x, int z) {}
}
