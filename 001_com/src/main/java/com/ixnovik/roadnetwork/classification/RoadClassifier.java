/*
 * Picks a road class for a structure and returns it with a reason. It tries, in order, an explicit
 * override, MAIN, SECONDARY and TRAIL, each gated by feasible() against the terrain, vehicle and
 * entrance limits. A role that requires a vehicle road never falls back to TRAIL and gets NONE
 * instead.
 */
package com.ixnovik.roadnetwork.classification;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.profile.StructureConnectionProfile;
import com.ixnovik.roadnetwork.profile.StructureRole;
import com.ixnovik.roadnetwork.profile.VehicleAccess;

import java.util.Objects;

public final class RoadClassifier {
	public ClassificationDecision classify(final StructureConnectionProfile profile) {
		return classify(ClassificationFacts.from(Objects.requireNonNull(profile, "profile")));
	}

	public ClassificationDecision classify(final ClassificationFacts facts) {
		Objects.requireNonNull(facts, "facts");
		if (facts.explicitOverride().isPresent()) {
			RoadClass override = facts.explicitOverride().orElseThrow();
			// An override of TRAIL for a role that needs a vehicle road is refused before
			// feasibility is checked, while an override of NONE is accepted as is.
			if (requiresVehicleRoad(facts.role()) && override == RoadClass.TRAIL) {
				return new ClassificationDecision(RoadClass.NONE,
						ClassificationReason.REQUIRED_VEHICLE_ROAD_UNAVAILABLE);
			}
			if (override != RoadClass.NONE && !feasible(override, facts)) {
				return new ClassificationDecision(RoadClass.NONE,
						ClassificationReason.EXPLICIT_OVERRIDE_INFEASIBLE);
			}
			return new ClassificationDecision(override, ClassificationReason.EXPLICIT_OVERRIDE);
		}
		if (mainEligible(facts) && feasible(RoadClass.MAIN, facts)) {
			ClassificationReason reason = mainRole(facts.role()) ? ClassificationReason.MAIN_ROLE_AND_SCALE
					: ClassificationReason.MAIN_FIXED_FACTS;
			return new ClassificationDecision(RoadClass.MAIN, reason);
		}
		if (secondaryEligible(facts) && feasible(RoadClass.SECONDARY, facts)) {
			ClassificationReason reason = secondaryRole(facts.role()) ? ClassificationReason.SECONDARY_ROLE
					: ClassificationReason.SECONDARY_FIXED_FACTS;
			return new ClassificationDecision(RoadClass.SECONDARY, reason);
		}
		// Only LARGE_COMPLEX lands here, and since it is a secondary role this means neither MAIN
		// nor SECONDARY was feasible. The reason separates a missing corridor from other limits
		// failing.
		if (requiresVehicleRoad(facts.role())) {
			return new ClassificationDecision(RoadClass.NONE,
					facts.terrain().hasSafeLocalCorridor()
							? ClassificationReason.REQUIRED_VEHICLE_ROAD_UNAVAILABLE
							: ClassificationReason.NO_SAFE_CONNECTION);
		}
		if (feasible(RoadClass.TRAIL, facts)) {
			return new ClassificationDecision(RoadClass.TRAIL, ClassificationReason.TRAIL_FALLBACK);
		}
		return new ClassificationDecision(RoadClass.NONE, ClassificationReason.NO_SAFE_CONNECTION);
	}

	private static boolean feasible(final RoadClass road, final ClassificationFacts facts) {
		// Without a safe local corridor only NONE is feasible, so every road class is rejected
		// whatever the other facts are.
		if (!facts.terrain().hasSafeLocalCorridor()) {
			return road == RoadClass.NONE;
		}
		return switch (road) {
			// Slope and entrance limits tighten from TRAIL to MAIN, but distance does not: MAIN
			// allows 131_072, TRAIL 65_536 and SECONDARY only 32_768. So a drivable site 40_000
			// away can be MAIN- or TRAIL-feasible but never SECONDARY-feasible.
			case MAIN -> drivable(facts) && facts.entranceWidth() >= 5
					&& facts.terrain().connectionDistance() <= 131_072 && facts.terrain().slopePerMille() <= 166;
			case SECONDARY -> drivable(facts) && facts.entranceWidth() >= 3
					&& facts.terrain().connectionDistance() <= 32_768 && facts.terrain().slopePerMille() <= 250;
			case TRAIL -> facts.entranceWidth() >= 1 && facts.vehicle().clearanceHeight() >= 2
					&& facts.terrain().connectionDistance() <= 65_536 && facts.terrain().slopePerMille() <= 500;
			case NONE -> true;
		};
	}

	private static boolean drivable(final ClassificationFacts facts) {
		return facts.vehicle().access() == VehicleAccess.DRIVABLE && facts.vehicle().clearanceWidth() >= 3
				&& facts.vehicle().clearanceHeight() >= 4;
	}

	private static boolean mainEligible(final ClassificationFacts facts) {
		if (mainRole(facts.role())) {
			// LARGE_COMPLEX also needs at least 1_024 of horizontal area, while other main roles
			// qualify outright. Non-main roles need 4_096, or 8 or more cluster members with at
			// least 256 (&& binds before ||).
			return facts.role() != StructureRole.LARGE_COMPLEX || facts.footprint().horizontalArea() >= 1_024L;
		}
		return facts.footprint().horizontalArea() >= 4_096L
				|| facts.cluster().memberCount() >= 8 && facts.footprint().horizontalArea() >= 256L;
	}

	private static boolean secondaryEligible(final ClassificationFacts facts) {
		// Example: a lone SMALL_POI of area 300 misses MAIN (300 < 4_096) but qualifies here by
		// area. With a safe corridor, a drivable vehicle, entrance 3, distance 20_000 and slope
		// 200, it gets SECONDARY with SECONDARY_FIXED_FACTS.
		return secondaryRole(facts.role()) || facts.footprint().horizontalArea() >= 256L
				|| facts.cluster().memberCount() >= 2;
	}

	private static boolean mainRole(final StructureRole role) {
		return switch (role) {
			case CAPITAL, CITY, SETTLEMENT, TRADER_HUB, LARGE_COMPLEX -> true;
			case MEDIUM_POI, SMALL_POI, PEDESTRIAN_SITE -> false;
		};
	}

	private static boolean secondaryRole(final StructureRole role) {
		return role == StructureRole.LARGE_COMPLEX || role == StructureRole.MEDIUM_POI;
	}

	private static boolean requiresVehicleRoad(final StructureRole role) {
		return role == StructureRole.LARGE_COMPLEX;
	}
}
