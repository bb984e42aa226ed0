/*
 * Holds the checked inputs for placing one physical sign candidate and derives two digests from
 * them. The constructor rejects null for every input except the vehicle envelope. It then computes
 * rootSha256 once over all inputs in a fixed order, so the root, and the CANONICAL_ORDER tie-break
 * that uses it, stay stable for the object's life. topologyReferenceRootSha256 is recomputed on
 * each call over a narrower subset, so candidates that differ only in placement details share one
 * topology reference value.
 */
package com.ixnovik.roadnetwork.signage.placement;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.signage.PlannedSign;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

/** Exact inputs for one physical candidate; the verified vehicle envelope is optional. */
public final class PhysicalSignPlacementRequest {
	/**
	 * Orders by the sign's dimension, then site ID, then sign ID, and finally by rootSha256. Two
	 * requests for the same sign that differ in any hashed input therefore still get a fixed,
	 * repeatable order instead of comparing equal.
	 */
	public static final Comparator<PhysicalSignPlacementRequest> CANONICAL_ORDER =
			Comparator.<PhysicalSignPlacementRequest, String>comparing(r -> r.sign().dimension())
					.thenComparing(r -> r.sign().siteId())
					.thenComparing(r -> r.sign().id())
					.thenComparing(PhysicalSignPlacementRequest::rootSha256);

	private final PlannedSign sign;
	private final PhysicalSignPurpose purpose;
	private final RoadPosition anchor;
	private final RoadPosition decisionPoint;
	private final CardinalDirection travelDirection;
	private final CardinalDirection facingDirection;
	private final PhysicalSignRoadSide roadSide;
	private final PhysicalSignGeometry geometry;
	private final PhysicalSignProbeSnapshot probeSnapshot;
	private final VerifiedVehicleEnvelope verifiedVehicleEnvelope;
	private final String rootSha256;

	public PhysicalSignPlacementRequest(PlannedSign sign, PhysicalSignPurpose purpose, RoadPosition anchor,
			RoadPosition decisionPoint, CardinalDirection travelDirection, CardinalDirection facingDirection,
			PhysicalSignRoadSide roadSide, PhysicalSignGeometry geometry, PhysicalSignProbeSnapshot probeSnapshot,
			VerifiedVehicleEnvelope verifiedVehicleEnvelope) {
		this.sign = Objects.requireNonNull(sign, "sign");
		this.purpose = Objects.requireNonNull(purpose, "purpose");
		this.anchor = Objects.requireNonNull(anchor, "anchor");
		this.decisionPoint = Objects.requireNonNull(decisionPoint, "decisionPoint");
		this.travelDirection = Objects.requireNonNull(travelDirection, "travelDirection");
		this.facingDirection = Objects.requireNonNull(facingDirection, "facingDirection");
		this.roadSide = Objects.requireNonNull(roadSide, "roadSide");
		this.geometry = Objects.requireNonNull(geometry, "geometry");
		this.probeSnapshot = Objects.requireNonNull(probeSnapshot, "probeSnapshot");
		// The only input allowed to be null. The accessor wraps it in an Optional, and the root
		// hashes the literal "none" in its place.
		this.verifiedVehicleEnvelope = verifiedVehicleEnvelope;
		// All the other fields feed the root in declaration order, preceded by the versioned tag.
		// Geometry, probe snapshot and envelope contribute their own roots rather than raw
		// contents, so any change inside them changes this root too. Reordering these puts changes
		// the root for identical inputs.
		this.rootSha256 = new CanonicalSha256("dtc-road-network:physical-sign-placement-request:v1")
				.put(sign.canonicalToken()).put(purpose.name()).put(anchor.canonicalToken())
				.put(decisionPoint.canonicalToken()).put(travelDirection.name())
				.put(facingDirection.name()).put(roadSide.name()).put(geometry.rootSha256())
				.put(probeSnapshot.rootSha256()).put(verifiedVehicleEnvelope == null
						? "none" : verifiedVehicleEnvelope.rootSha256())
				.finish();
	}
	public PlannedSign sign() { return sign; }
	public PhysicalSignPurpose purpose() { return purpose; }
	public RoadPosition anchor() { return anchor; }
	public RoadPosition decisionPoint() { return decisionPoint; }
	public CardinalDirection travelDirection() { return travelDirection; }
	public CardinalDirection facingDirection() { return facingDirection; }
	public PhysicalSignRoadSide roadSide() { return roadSide; }
	public PhysicalSignGeometry geometry() { return geometry; }
	public PhysicalSignProbeSnapshot probeSnapshot() { return probeSnapshot; }
	/**
	 * Absent exactly when the constructor received null for the envelope.
	 */
	public Optional<VerifiedVehicleEnvelope> verifiedVehicleEnvelope() { return Optional.ofNullable(verifiedVehicleEnvelope); }
	public String rootSha256() { return rootSha256; }

	/** Root over the sign's topology references only; excludes the vehicle envelope. */
	public String topologyReferenceRootSha256() {
		// Covers the sign's identity and its junction and approach references, plus the anchor,
		// decision point and travel direction. Purpose, facing direction, road side, geometry,
		// probe snapshot and envelope are left out, so requests that differ only in those give the
		// same value.
		return new CanonicalSha256("dtc-road-network:physical-sign-topology-reference:v1")
				.put(sign.id()).put(sign.siteId()).put(sign.dimension())
				.put(sign.junctionNodeId()).put(sign.approachEdgeId())
				.put(anchor.canonicalToken()).put(decisionPoint.canonicalToken())
				.put(travelDirection.name()).finish();
	}
}
