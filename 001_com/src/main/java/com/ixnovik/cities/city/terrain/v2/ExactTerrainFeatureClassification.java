/*
 * Labels each column of a natural terrain profile as UNKNOWN, RIVER, DEPRESSION, RAVINE or LAND
 * and seals the labels in a SHA-256 receipt. The public classify first checks the derivation
 * receipt, then reduces every column to a Geometry, then labels each cell by comparing its ground
 * height with its four cardinal neighbours at the policy radius. The Receipt copies the labels
 * into a sorted map and hashes them with the derivation root, profile root and policy root.
 * Neither eligibility flag on the Receipt is ever true.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.terrain.NaturalTerrainProfile;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class ExactTerrainFeatureClassification {
	public static final String SCHEMA = "dtc-cities:exact-terrain-feature-classification:v1";
	private static final String POLICY_SCHEMA = "dtc-cities:exact-terrain-feature-policy:v1";

	private ExactTerrainFeatureClassification() {
	}

	public record Policy(
			int cardinalRadiusBlocks,
			int ravineMinimumBankRiseBlocks,
			int depressionMinimumBankRiseBlocks
	) {
		public Policy {
			// Radius must be 1..64, the ravine rise 2..128, and the depression rise 1 up to the
			// ravine rise. For example, Policy(4, 6, 3) passes but Policy(4, 3, 6) throws.
			if (cardinalRadiusBlocks < 1
					|| cardinalRadiusBlocks > 64
					|| ravineMinimumBankRiseBlocks < 2
					|| ravineMinimumBankRiseBlocks > 128
					|| depressionMinimumBankRiseBlocks < 1
					|| depressionMinimumBankRiseBlocks > ravineMinimumBankRiseBlocks) {
				throw new IllegalArgumentException("Exact terrain feature policy is invalid or unbounded");
			}
		}

		/**
		 * Hashes the schema tag and then the three fields in declaration order, so changing any
		 * field changes this root and also the Receipt root built from it.
		 */
		public String rootSha256() {
			MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
			ExactTerrainSourceDescriptor.put(digest, POLICY_SCHEMA);
			ExactTerrainSourceDescriptor.put(digest, cardinalRadiusBlocks);
			ExactTerrainSourceDescriptor.put(digest, ravineMinimumBankRiseBlocks);
			ExactTerrainSourceDescriptor.put(digest, depressionMinimumBankRiseBlocks);
			return HexFormat.of().formatHex(digest.digest());
		}
	}

	public static final class Receipt {
		private final String terrainDerivationRootSha256;
		private final String naturalTerrainRootSha256;
		private final Policy policy;
		private final Map<NaturalTerrainProfile.Cell, RoadCorridorPlanner.Feature> features;
		private final String rootSha256;

		private Receipt(
				String terrainDerivationRootSha256,
				String naturalTerrainRootSha256,
				Policy policy,
				Map<NaturalTerrainProfile.Cell, RoadCorridorPlanner.Feature> features
		) {
			this.terrainDerivationRootSha256 = requireRoot(
					terrainDerivationRootSha256,
					"terrain derivation"
			);
			this.naturalTerrainRootSha256 = requireRoot(naturalTerrainRootSha256, "natural terrain");
			this.policy = Objects.requireNonNull(policy, "feature policy");
			// The TreeMap copy puts cells in their natural order, so the root hash below does not
			// depend on the caller's map order. Later changes to the caller's map do not reach the
			// receipt.
			this.features = Collections.unmodifiableMap(new TreeMap<>(features));
			// Computed once, from the already validated fields and the sorted copy rather than the
			// caller's map.
			rootSha256 = root(
					this.terrainDerivationRootSha256,
					this.naturalTerrainRootSha256,
					policy,
					this.features
			);
		}

		public String terrainDerivationRootSha256() {
			return terrainDerivationRootSha256;
		}

		public String naturalTerrainRootSha256() {
			return naturalTerrainRootSha256;
		}

		public Policy policy() {
			return policy;
		}

		public String policyRootSha256() {
			return policy.rootSha256();
		}

		public Map<NaturalTerrainProfile.Cell, RoadCorridorPlanner.Feature> features() {
			return features;
		}

		public String rootSha256() {
			return rootSha256;
		}

		/**
		 * Both flags are fixed false, and classify rejects any derivation whose own flags are
		 * true.
		 */
		public boolean runtimeEligible() {
			return false;
		}

		public boolean authorizesMaterialization() {
			return false;
		}
	}

	public static Receipt classify(
			ExactNaturalTerrainProfileDerivation.Receipt derivation,
			Policy policy
	) {
		derivation = Objects.requireNonNull(derivation, "exact terrain derivation");
		if (derivation.runtimeEligible() || derivation.authorizesMaterialization()) {
			throw new IllegalArgumentException("Exact terrain derivation has an eligible stage");
		}
		NaturalTerrainProfile profile = Objects.requireNonNull(derivation.profile(), "natural terrain");
		ExactTerrainPatch patch = Objects.requireNonNull(derivation.exactPatch(), "exact terrain patch");
		policy = Objects.requireNonNull(policy, "feature policy");
		// The stated profile root must match the digest of the profile actually read, so the
		// receipt cannot name one profile while labelling another.
		if (!derivation.naturalTerrainProfileRootSha256().equals(profile.canonicalDigest())) {
			throw new IllegalArgumentException("Exact terrain derivation profile root differs");
		}
		// The column budget of 131072 is checked before any geometry work starts.
		if (profile.columns().size() > 131072) {
			throw new IllegalArgumentException("Exact feature classification column budget exceeded");
		}

		// Two passes are needed because labelling a cell reads its neighbours' geometry, which
		// must already be in the map.
		TreeMap<NaturalTerrainProfile.Cell, Geometry> geometries = new TreeMap<>();
		profile.columns().forEach((cell, column) ->
				geometries.put(cell, geometry(patch, cell, column))
		);
		TreeMap<NaturalTerrainProfile.Cell, RoadCorridorPlanner.Feature> features = new TreeMap<>();
		for (Map.Entry<NaturalTerrainProfile.Cell, Geometry> entry : geometries.entrySet()) {
			features.put(
					entry.getKey(),
					classify(entry.getKey(), entry.getValue(), geometries, policy)
			);
		}
		return new Receipt(
				derivation.rootSha256(),
				profile.canonicalDigest(),
				policy,
				features
		);
	}

	/**
	 * Check order matters. A cell is UNKNOWN if it or any neighbour is missing or unknown.
	 * Otherwise surface water wins. Then depression, which needs at least three banks at the
	 * smaller threshold. Then ravine, which needs an opposite pair at the larger threshold.
	 * Example with depression 3, ravine 6 and centre 60: with N 67, S 66, E 61 and W 63, three
	 * sides rise by at least 3, giving DEPRESSION. If W is 62, only two do, but N and S rise by at
	 * least 6, giving RAVINE.
	 */
	private static RoadCorridorPlanner.Feature classify(
			NaturalTerrainProfile.Cell cell,
			Geometry geometry,
			Map<NaturalTerrainProfile.Cell, Geometry> geometries,
			Policy policy
	) {
		if (!geometry.known()) {
			return RoadCorridorPlanner.Feature.UNKNOWN;
		}
		int radius = policy.cardinalRadiusBlocks();
		// North is negative z. An overflowing offset yields a null cell, which at maps to null and
		// known treats as unknown.
		Geometry north = at(geometries, offset(cell, 0, -radius));
		Geometry east = at(geometries, offset(cell, radius, 0));
		Geometry south = at(geometries, offset(cell, 0, radius));
		Geometry west = at(geometries, offset(cell, -radius, 0));
		if (!known(north) || !known(east) || !known(south) || !known(west)) {
			return RoadCorridorPlanner.Feature.UNKNOWN;
		}
		// Water is tested only after the neighbour check, so a water cell whose neighbours are
		// unknown or missing is UNKNOWN, not RIVER.
		if (geometry.surfaceFluid()) {
			return RoadCorridorPlanner.Feature.RIVER;
		}
		boolean northBank = risesBy(
				north.groundY(),
				geometry.groundY(),
				policy.depressionMinimumBankRiseBlocks()
		);
		boolean eastBank = risesBy(
				east.groundY(),
				geometry.groundY(),
				policy.depressionMinimumBankRiseBlocks()
		);
		boolean southBank = risesBy(
				south.groundY(),
				geometry.groundY(),
				policy.depressionMinimumBankRiseBlocks()
		);
		boolean westBank = risesBy(
				west.groundY(),
				geometry.groundY(),
				policy.depressionMinimumBankRiseBlocks()
		);
		if (count(northBank, eastBank, southBank, westBank) >= 3) {
			return RoadCorridorPlanner.Feature.DEPRESSION;
		}
		boolean northRavine = risesBy(
				north.groundY(),
				geometry.groundY(),
				policy.ravineMinimumBankRiseBlocks()
		);
		boolean eastRavine = risesBy(
				east.groundY(),
				geometry.groundY(),
				policy.ravineMinimumBankRiseBlocks()
		);
		boolean southRavine = risesBy(
				south.groundY(),
				geometry.groundY(),
				policy.ravineMinimumBankRiseBlocks()
		);
		boolean westRavine = risesBy(
				west.groundY(),
				geometry.groundY(),
				policy.ravineMinimumBankRiseBlocks()
		);
		return northRavine && southRavine || eastRavine && westRavine
				? RoadCorridorPlanner.Feature.RAVINE
				: RoadCorridorPlanner.Feature.LAND;
	}

	/**
	 * The last layer met in iteration order sets each value. The last non-air layer sets the top
	 * substrate and its Y, the last SOLID or BEARING layer sets groundY, and the last FLUID layer
	 * sets fluidSurfaceY. Each Y is taken as maximumY - 1. The column is known only if some ground
	 * layer exists.
	 */
	private static Geometry geometry(
			ExactTerrainPatch patch,
			NaturalTerrainProfile.Cell cell,
			NaturalTerrainProfile.Column column
	) {
		int groundY = Integer.MIN_VALUE;
		int fluidSurfaceY = Integer.MIN_VALUE;
		int columnTopSolidY = Integer.MIN_VALUE;
		NaturalTerrainProfile.Substrate topSolidSubstrate = null;
		for (NaturalTerrainProfile.Layer layer : column.layers()) {
			if (layer.substrate() != NaturalTerrainProfile.Substrate.AIR) {
				columnTopSolidY = layer.maximumY() - 1;
				topSolidSubstrate = layer.substrate();
			}
			if (layer.substrate() == NaturalTerrainProfile.Substrate.SOLID
					|| layer.substrate() == NaturalTerrainProfile.Substrate.BEARING) {
				groundY = layer.maximumY() - 1;
			} else if (layer.substrate() == NaturalTerrainProfile.Substrate.FLUID) {
				fluidSurfaceY = layer.maximumY() - 1;
			}
		}
		boolean known = groundY != Integer.MIN_VALUE;
		boolean surfaceFluid = false;
		// An UNSUITABLE top layer makes the column unknown even when ground exists below it.
		if (known && topSolidSubstrate == NaturalTerrainProfile.Substrate.UNSUITABLE) {
			known = false;
		} else if (known
				&& topSolidSubstrate == NaturalTerrainProfile.Substrate.FLUID
				&& fluidSurfaceY > groundY) {
			// A fluid top above the ground is checked against the exact patch at the top block.
			// Only a known WATER result marks surface fluid; anything else makes the column
			// unknown. If the known facts lack a fluid kind, orElseThrow fails the whole
			// classification.
			ExactTerrainPatch.QueryResult surface = patch.query(
					cell.x(),
					columnTopSolidY,
					cell.z()
			);
			if (!surface.isKnown() || surface.facts().fluidKind().orElseThrow()
					!= ExactTerrainPatch.FluidKind.WATER) {
				known = false;
			} else {
				surfaceFluid = true;
			}
		}
		// A non-fluid top layer standing above the ground makes the column unknown. For example,
		// ground at 64 under another substrate reaching 70.
		if (known
				&& topSolidSubstrate != NaturalTerrainProfile.Substrate.FLUID
				&& columnTopSolidY > groundY) {
			known = false;
		}
		return new Geometry(groundY, fluidSurfaceY, known, surfaceFluid);
	}

	private static boolean known(Geometry geometry) {
		return geometry != null && geometry.known();
	}

	private static Geometry at(
			Map<NaturalTerrainProfile.Cell, Geometry> geometries,
			NaturalTerrainProfile.Cell cell
	) {
		return cell == null ? null : geometries.get(cell);
	}

	private static boolean risesBy(int neighborGroundY, int centerGroundY, int minimumRiseBlocks) {
		// The subtraction is done in long so extreme int heights cannot wrap. A rise equal to the
		// minimum counts, so neighbour 66, centre 60 and minimum 6 is true.
		return (long) neighborGroundY - centerGroundY >= minimumRiseBlocks;
	}

	private static int count(boolean... values) {
		int result = 0;
		for (boolean value : values) {
			if (value) {
				result++;
			}
		}
		return result;
	}

	private static NaturalTerrainProfile.Cell offset(
			NaturalTerrainProfile.Cell cell,
			int deltaX,
			int deltaZ
	) {
		// Offset overflow becomes null here, so an edge-of-range cell is labelled UNKNOWN instead
		// of failing the run.
		try {
			return cell.offset(deltaX, deltaZ);
		} catch (ArithmeticException exception) {
			return null;
		}
	}

	/**
	 * The entry count is hashed before the entries, and each entry adds x, z and the feature's
	 * constant name in sorted cell order. Renaming a Feature constant therefore changes every
	 * root.
	 */
	private static String root(
			String terrainDerivationRootSha256,
			String naturalTerrainRootSha256,
			Policy policy,
			Map<NaturalTerrainProfile.Cell, RoadCorridorPlanner.Feature> features
	) {
		MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
		ExactTerrainSourceDescriptor.put(digest, SCHEMA);
		ExactTerrainSourceDescriptor.put(digest, terrainDerivationRootSha256);
		ExactTerrainSourceDescriptor.put(digest, naturalTerrainRootSha256);
		ExactTerrainSourceDescriptor.put(digest, policy.rootSha256());
		ExactTerrainSourceDescriptor.put(digest, features.size());
		features.forEach((cell, feature) -> {
			ExactTerrainSourceDescriptor.put(digest, cell.x());
			ExactTerrainSourceDescriptor.put(digest, cell.z());
			ExactTerrainSourceDescriptor.put(digest, feature.name());
		});
		return HexFormat.of().formatHex(digest.digest());
	}

	private static String requireRoot(String value, String name) {
		// Only exactly 64 lowercase hex characters pass, so an uppercase digest is rejected.
		if (value == null || !value.matches("[0-9a-f]{64}")) {
			throw new IllegalArgumentException(name + " root is not canonical SHA-256");
		}
		return value;
	}

	/**
	 * groundY stays Integer.MIN_VALUE when the column has no ground layer. fluidSurfaceY is read
	 * only inside geometry.
	 */
	private record Geometry(int groundY, int fluidSurfaceY, boolean known, boolean surfaceFluid) {
	}
}
