/*
 * Gathers the inputs RoadClassifier uses into one record and rejects inconsistent entrance facts
 * at construction. from() copies them out of a StructureConnectionProfile, taking only the entry's
 * width.
 */
package com.ixnovik.roadnetwork.classification;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.profile.ClusterConstraints;
import com.ixnovik.roadnetwork.profile.Footprint;
import com.ixnovik.roadnetwork.profile.StructureConnectionProfile;
import com.ixnovik.roadnetwork.profile.StructureRole;
import com.ixnovik.roadnetwork.profile.TerrainConstraints;
import com.ixnovik.roadnetwork.profile.VehicleConstraints;

import java.util.Objects;
import java.util.Optional;

public record ClassificationFacts(Optional<RoadClass> explicitOverride, StructureRole role, Footprint footprint,
		int entranceWidth, ClusterConstraints cluster, VehicleConstraints vehicle, TerrainConstraints terrain) {
	public ClassificationFacts {
		// An empty Optional, not null, means there is no override.
		explicitOverride = Objects.requireNonNull(explicitOverride, "explicitOverride");
		Objects.requireNonNull(role, "role");
		Objects.requireNonNull(footprint, "footprint");
		Objects.requireNonNull(cluster, "cluster");
		Objects.requireNonNull(vehicle, "vehicle");
		Objects.requireNonNull(terrain, "terrain");
		// Entrance width must lie in 1..32 and be at least the vehicle's clearance width; for
		// example width 4 with clearance width 5 is rejected, as is width 33.
		if (entranceWidth < 1 || entranceWidth > 32 || vehicle.clearanceWidth() > entranceWidth) {
			throw new IllegalArgumentException("invalid entrance facts");
		}
	}

	public static ClassificationFacts from(final StructureConnectionProfile profile) {
		Objects.requireNonNull(profile, "profile");
		return new ClassificationFacts(profile.explicitRoadClass(), profile.role(), profile.footprint(),
				profile.entry().width(), profile.cluster(), profile.vehicle(), profile.terrain());
	}
}
