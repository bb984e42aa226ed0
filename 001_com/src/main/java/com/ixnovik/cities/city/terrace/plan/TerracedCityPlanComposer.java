/*
 * Composes a provisional city plan by checking independently produced evidence against one city
 * requirement set and re-running each producer on its own inputs. compose first rejects missing
 * inputs and checks that the requirements and the terrain snapshot agree on the terrain root. It
 * then verifies terrain, corridors, walkability, engineering and reservations in that order;
 * corridors come before engineering and reservations because both consume the verified link list.
 * Every failed check throws the private Rejected exception, which compose turns into a Result
 * holding one Failure. On success, compose builds sorted component roots and per-link engineering
 * bindings, and Plan hashes everything into one SHA-256 root.
 */
package com.ixnovik.cities.city.terrace.plan;

import com.ixnovik.cities.city.corridor.CorridorLimits;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.engineering.LocalRoadEngineeringGeometry;
import com.ixnovik.cities.city.reservation.CityReservations;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrace.TerraceTerrainSnapshot;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import com.ixnovik.cities.city.terrain.NaturalTerrainProfile;
import com.ixnovik.cities.city.terrain.TerracedCityOptimizer;
import com.ixnovik.cities.city.terrain.TerrainOptimizationPolicy;
import com.ixnovik.cities.city.terrain.TerrainPadRequest;
import com.ixnovik.cities.city.walkability.PublicWalkabilityAuditor;
import com.ixnovik.cities.city.walkability.WalkabilityPolicy;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/// Closes a fail-closed, pre-materialization integration of independently
/// verified city components. A successful result is deliberately non-runtime:
/// persistence, registry resolution, collision validation, materialization, and
/// final world acceptance remain open and must not be inferred from this root.
public final class TerracedCityPlanComposer {

	/**
	 * Caps the number of terrain pad requests. The same cap bounds the policy's maxPads and the
	 * number of pads in the selected variant.
	 */
	public static final int MAX_TERRAIN_REQUESTS = 8_192;
	/**
	 * Caps the engineering evidence list in compose and the verifiers, and the binding list
	 * accepted by canonicalEngineeringAggregateRootSha256.
	 */
	public static final int MAX_ENGINEERING_EVIDENCE = 8_192;
	/**
	 * Ceiling for the running sum of maxCells across all engineering evidence, enforced
	 * cumulatively in verifyEngineering.
	 */
	public static final long MAX_ENGINEERING_CELL_BUDGET = 4_000_000L;
	/**
	 * Upper bounds for the optimizer policy limits, checked in verifyTerrain before the optimizer
	 * is re-run, so that a replay cannot be asked for more work than these values allow.
	 */
	public static final int MAX_OPTIMIZER_EVALUATIONS = 1_000_000;
	public static final long MAX_OPTIMIZER_CELL_VISITS = 16_000_000L;
	public static final int MAX_OPTIMIZER_BEAM_WIDTH = 4_096;
	/**
	 * Hashed first into every plan root, so changing it changes the root of every plan.
	 */
	private static final String ROOT_SCHEMA = "dtc-cities:terraced-city-pre-materialization-plan:v3";

	private TerracedCityPlanComposer() {}

	/**
	 * Fed raw, without a length prefix, as the first bytes of the engineering aggregate digest.
	 * This keeps aggregate hashes apart from plan roots, which start with the tagged schema field
	 * instead.
	 */
	private static final byte[] ENGINEERING_AGGREGATE_DOMAIN =
		("dtc-cities:terraced-city-engineering-aggregate:v1\0")
			.getBytes(StandardCharsets.UTF_8);
	/**
	 * Immutable set of every OpenGate constant, shared by all plans through Plan.openGates.
	 */
	private static final Set<OpenGate> OPEN_GATES = Set.copyOf(EnumSet.allOf(OpenGate.class));

	/**
	 * Has a single constant; Plan.stage always returns it, and its name is hashed into the plan
	 * root.
	 */
	public enum Stage {
		PRE_MATERIALIZATION_PROVISIONAL
	}

	/**
	 * The plan digest hashes these constants in declaration order, so adding, removing or
	 * reordering one changes every plan root.
	 */
	public enum OpenGate {
		PERSISTENCE,
		REGISTRY_RESOLUTION,
		COLLISION_VALIDATION,
		MATERIALIZATION,
		WORLD_ACCEPTANCE
	}

	/**
	 * Declaration order is the primary sort key of ComponentRoot, so it fixes where each kind of
	 * root appears in the plan and its digest.
	 */
	public enum ComponentType {
		CITY_REQUIREMENTS,
		TERRAIN_SNAPSHOT,
		TERRAIN_VARIANT,
		CORRIDOR_NETWORK,
		PUBLIC_WALKABILITY,
		LOCAL_ROAD_ENGINEERING,
		CITY_RESERVATIONS
	}

	/// Complete requests are mandatory; an absent request cannot close the pad
	/// identity set against the city requirements.
	public record TerrainSelection(
		List<TerrainPadRequest> requests,
		TerrainOptimizationPolicy policy,
		TerracedCityOptimizer.Variant selectedVariant
	) {
		/**
		 * boundedInputCopy rejects a null list, an empty list, more than MAX_TERRAIN_REQUESTS
		 * entries and null entries by throwing IllegalArgumentException or NullPointerException.
		 * compose reports either exception as INVALID_COMPONENT.
		 */
		public TerrainSelection {
			requests = boundedInputCopy(requests, MAX_TERRAIN_REQUESTS, "terrain pad requests");
			policy = Objects.requireNonNull(policy, "terrain optimization policy");
			selectedVariant = Objects.requireNonNull(selectedVariant, "selected terrain variant");
		}
	}

	/// The anchor and limits let the network root be checked by deterministic
	/// replay rather than only by accepting its published digest.
	public record CorridorSelection(
		String anchorNodeId,
		TerraceCorridorNetwork.Limits limits,
		TerraceCorridorNetwork.Network network
	) {
		/**
		 * The anchor id must satisfy requireDtcId, the same identity rule used for links and
		 * component ids.
		 */
		public CorridorSelection {
			anchorNodeId = requireDtcId(anchorNodeId, "corridor anchor node");
			limits = Objects.requireNonNull(limits, "corridor network limits");
			network = Objects.requireNonNull(network, "corridor network");
		}
	}

	/// Public walkability evidence is bound into every composed city plan and
	/// replayed from its snapshot and policy.
	public record WalkabilityEvidence(
		PublicWalkabilityAuditor.Snapshot snapshot,
		WalkabilityPolicy policy,
		PublicWalkabilityAuditor.Result result
	) {
		public WalkabilityEvidence {
			snapshot = Objects.requireNonNull(snapshot, "walkability snapshot");
			policy = Objects.requireNonNull(policy, "walkability policy");
			result = Objects.requireNonNull(result, "walkability result");
		}
	}

	/// Engineering is a closed evidence set keyed by corridor link; omission,
	/// duplication and supplemental evidence all reject. The source limits let
	/// the composer replay the result from its exact input rather than trusting
	/// a previously published engineering root.
	public record EngineeringEvidence(
		String linkId,
		CorridorLimits limits,
		LocalRoadEngineeringGeometry.Result result
	) {
		/**
		 * The link id is the key that verifyCorridors and verifyEngineering match against the
		 * network's link ids.
		 */
		public EngineeringEvidence {
			linkId = requireDtcId(linkId, "engineered corridor link");
			limits = Objects.requireNonNull(limits, "corridor engineering limits");
			result = Objects.requireNonNull(result, "corridor engineering result");
		}
	}

	/**
	 * One committed digest per verified component. The id is the city id for city-wide components
	 * and the link id for each engineering result.
	 */
	public record ComponentRoot(
		ComponentType type,
		String id,
		String sha256
	) implements Comparable<ComponentRoot> {
		public ComponentRoot {
			type = Objects.requireNonNull(type, "component type");
			id = requireDtcId(id, "component identity");
			sha256 = requireSha256(sha256, "component root");
		}

		/**
		 * Orders by type, then by id, and ignores the digest. Two roots with the same type and id
		 * therefore compare equal even when their digests differ; ensureDistinctComponentRoots
		 * relies on this to reject them.
		 */
		@Override
		public int compareTo(ComponentRoot other) {
			int byType = type.compareTo(other.type);
			return byType != 0 ? byType : id.compareTo(other.id);
		}
	}

	/**
	 * Ties one corridor link to two digests: the validation root recorded in the verified link's
	 * plan, and the root of its replayed engineering result.
	 */
	public record EngineeringBinding(
		String linkId,
		String validationRootSha256,
		String engineeringRootSha256
	) {
		public EngineeringBinding {
			linkId = requireDtcId(linkId, "engineered corridor link");
			validationRootSha256 = requireSha256(
				validationRootSha256,
				"corridor validation root"
			);
			engineeringRootSha256 = requireSha256(
				engineeringRootSha256,
				"local road engineering root"
			);
		}
	}

	public record Failure(String code, String subject) implements Comparable<Failure> {
		public Failure {
			// Codes are limited to uppercase letters, digits and underscores, so every code passed
			// to check must follow that form or building the Failure throws.
			if (code == null || !code.matches("[A-Z0-9_]+")) {
				throw new IllegalArgumentException("Invalid composition failure code");
			}
			// A null subject, such as an exception with no message caught in compose, becomes
			// "composition". A subject over 512 characters keeps only its first 512.
			if (subject == null || subject.isBlank()) {
				subject = "composition";
			}
			if (subject.length() > 512) {
				subject = subject.substring(0, 512);
			}
		}

		@Override
		public int compareTo(Failure other) {
			int byCode = code.compareTo(other.code);
			return byCode != 0 ? byCode : subject.compareTo(other.subject);
		}
	}

	public record Result(Optional<Plan> plan, List<Failure> failures) {
		public Result {
			plan = Objects.requireNonNull(plan, "composed plan");
			failures = List.copyOf(Objects.requireNonNull(failures, "composition failures"));
			// Enforces exactly one outcome: either a present plan with no failures, or no plan
			// with at least one failure. compose always produces a single failure on rejection.
			if (plan.isPresent() == !failures.isEmpty()) {
				throw new IllegalArgumentException(
					"Composition result must contain either one plan or failures"
				);
			}
		}
	}

	/**
	 * Immutable plan snapshot, built only by compose after every verifier has passed. Its lists
	 * are sorted so that the digest does not depend on input order.
	 */
	public static final class Plan {
		private final String cityId;
		private final String biomeId;
		private final long worldSeed;
		private final long planningSeed;
		private final TerracedCityRequirementSet.CatalogPin catalogPin;
		private final int terrainMinimumY;
		private final int terrainMaximumY;
		private final List<String> roadEndpointIds;
		private final List<TerracedCityOptimizer.Pad> terrainPads;
		private final List<String> terrainPadIds;
		private final List<EngineeringBinding> engineeringBindings;
		private final List<String> engineeringLinkIds;
		private final String engineeringAggregateRootSha256;
		private final List<ComponentRoot> componentRoots;
		private final String rootSha256;

		private Plan(
			TerracedCityRequirementSet requirements,
			TerraceTerrainSnapshot terrain,
			List<String> roadEndpointIds,
			List<TerracedCityOptimizer.Pad> terrainPads,
			List<EngineeringBinding> engineeringBindings,
			List<ComponentRoot> componentRoots
		) {
			cityId = requirements.cityId();
			biomeId = requirements.biomeId();
			worldSeed = requirements.worldSeed();
			planningSeed = requirements.planningSeed();
			catalogPin = requirements.catalogPin();
			// Only the vertical bounds of the natural terrain are kept in the plan; the full
			// snapshot is committed through its component root.
			terrainMinimumY = terrain.naturalTerrain().minimumY();
			terrainMaximumY = terrain.naturalTerrain().maximumY();
			this.roadEndpointIds = List.copyOf(roadEndpointIds);
			// Pads are sorted by id so that the pad order in the digest is canonical, whatever
			// order the variant used.
			this.terrainPads = terrainPads.stream()
				.sorted(Comparator.comparing(TerracedCityOptimizer.Pad::id))
				.toList();
			this.terrainPadIds = this.terrainPads.stream()
				.map(TerracedCityOptimizer.Pad::id)
				.toList();
			// Bindings are sorted by link id; the per-binding loop in digest and the aggregate
			// root both see this order.
			this.engineeringBindings = engineeringBindings.stream()
				.sorted(Comparator.comparing(EngineeringBinding::linkId))
				.toList();
			this.engineeringLinkIds = this.engineeringBindings.stream()
				.map(EngineeringBinding::linkId)
				.toList();
			// Must be computed before the digest, because digest hashes this aggregate. The method
			// would throw on duplicate link ids, but compose builds bindings from a map keyed by
			// link id.
			this.engineeringAggregateRootSha256 =
				canonicalEngineeringAggregateRootSha256(this.engineeringBindings);
			this.componentRoots = List.copyOf(componentRoots);
			// Must stay last: digest reads every other field through the accessors, so running it
			// earlier would hash fields that are still unset.
			rootSha256 = digest(this);
		}

		public String cityId() { return cityId; }
		public String biomeId() { return biomeId; }
		public long worldSeed() { return worldSeed; }
		public long planningSeed() { return planningSeed; }
		public TerracedCityRequirementSet.CatalogPin catalogPin() { return catalogPin; }
		public int terrainMinimumY() { return terrainMinimumY; }
		public int terrainMaximumY() { return terrainMaximumY; }
		public List<String> roadEndpointIds() { return roadEndpointIds; }
		public List<TerracedCityOptimizer.Pad> terrainPads() { return terrainPads; }
		public List<String> terrainPadIds() { return terrainPadIds; }
		/// Canonical, link-ordered engineering evidence of the city plan.
		/// Empty legally indicates a road network with no corridor links.
		public List<EngineeringBinding> engineeringBindings() { return engineeringBindings; }
		/// Canonical engineering closure independent of the evidence digests.
		public List<String> engineeringLinkIds() { return engineeringLinkIds; }
		/// Canonical aggregate commitment for the engineering evidence,
		/// separate from the complete plan root.
		public String engineeringAggregateRootSha256() {
			return engineeringAggregateRootSha256;
		}
		public List<ComponentRoot> componentRoots() { return componentRoots; }
		public String rootSha256() { return rootSha256; }
		public Stage stage() { return Stage.PRE_MATERIALIZATION_PROVISIONAL; }
		public Set<OpenGate> openGates() { return OPEN_GATES; }
		/**
		 * Always false, matching the provisional stage and the full set of open gates hashed into
		 * the root.
		 */
		public boolean runtimeEligible() { return false; }
	}

	/**
	 * Returns either a plan or exactly one failure and never throws for invalid input. The first
	 * failed check ends verification, so only that failure is reported. Each verifier re-runs the
	 * producing algorithm on the supplied inputs and compares its output with the supplied result.
	 */
	public static Result compose(
		TerracedCityRequirementSet requirements,
		TerraceTerrainSnapshot terrain,
		TerrainSelection terrainSelection,
		CorridorSelection corridorSelection,
		WalkabilityEvidence walkabilityEvidence,
		List<EngineeringEvidence> engineering,
		CityReservations reservations
	) {
		// Rejected carries its own code. ArithmeticException comes from the addExact overflow
		// checks. IllegalArgumentException and NullPointerException come from record constructors
		// and null accessors; their message becomes the failure subject.
		try {
			check(requirements != null, "MISSING_COMPONENT", "city requirements");
			check(terrain != null, "MISSING_COMPONENT", "terrain snapshot");
			check(terrainSelection != null, "MISSING_COMPONENT", "terrain selection");
			check(corridorSelection != null, "MISSING_COMPONENT", "corridor selection");
			check(walkabilityEvidence != null, "MISSING_COMPONENT", "walkability evidence");
			check(reservations != null, "MISSING_COMPONENT", "city reservations");
			// A null list is rejected under this label with subject "null source". A null element
			// makes List.copyOf inside the copy throw NullPointerException, which is reported as
			// INVALID_COMPONENT.
			List<EngineeringEvidence> engineeringEvidence =
				boundedCompositionCopy(
					engineering,
					MAX_ENGINEERING_EVIDENCE,
					"ENGINEERING_EVIDENCE_BUDGET"
				);

			// A root must be exactly 64 lowercase hex characters before it is compared with
			// anything.
			validateRoot(requirements.rootSha256(), "requirements");
			validateRoot(terrain.rootSha256(), "terrain snapshot");
			// The requirements name the terrain snapshot root they were planned against; a
			// different snapshot rejects the whole composition.
			check(
				requirements.terrainSnapshotRootSha256().equals(terrain.rootSha256()),
				"TERRAIN_ROOT_MISMATCH",
				requirements.cityId()
			);
			check(!requirements.runtimeEligible(), "INVALID_COMPONENT_STAGE", "requirements");

			// Returns the sorted set of required pad ids that the selected variant must match
			// again before the plan is built.
			List<String> padIds = verifyTerrain(requirements, terrain, terrainSelection);
			// Needs the engineering evidence as well, because each link's expected validation root
			// is derived from that link's evidence limits.
			List<TerraceCorridorNetwork.Link> verifiedLinks =
				verifyCorridors(requirements, terrain, corridorSelection, engineeringEvidence);
			verifyWalkability(requirements, corridorSelection, walkabilityEvidence);
			// Returns the evidence in link-id order, which fixes the order of engineering roots
			// and bindings below.
			List<EngineeringEvidence> orderedEngineering =
				verifyEngineering(verifiedLinks, engineeringEvidence);
			verifyReservations(requirements, verifiedLinks, reservations);

			// Collects one root per component, plus one per engineering result. For example, three
			// links give five city-wide roots, three engineering roots and one reservations root:
			// nine in total.
			List<ComponentRoot> roots = new ArrayList<>();
			roots.add(new ComponentRoot(
				ComponentType.CITY_REQUIREMENTS,
				requirements.cityId(),
				requirements.rootSha256()
			));
			roots.add(new ComponentRoot(
				ComponentType.TERRAIN_SNAPSHOT,
				requirements.cityId(),
				terrain.rootSha256()
			));
			roots.add(new ComponentRoot(
				ComponentType.TERRAIN_VARIANT,
				requirements.cityId(),
				terrainSelection.selectedVariant().canonicalDigest()
			));
			roots.add(new ComponentRoot(
				ComponentType.CORRIDOR_NETWORK,
				requirements.cityId(),
				corridorSelection.network().rootSha256()
			));
			roots.add(new ComponentRoot(
				ComponentType.PUBLIC_WALKABILITY,
				requirements.cityId(),
				walkabilityEvidence.result().canonicalDigest()
			));
			for (EngineeringEvidence evidence : orderedEngineering) {
				roots.add(new ComponentRoot(
					ComponentType.LOCAL_ROAD_ENGINEERING,
					evidence.linkId(),
					evidence.result().rootSha256()
				));
			}
			roots.add(new ComponentRoot(
				ComponentType.CITY_RESERVATIONS,
				requirements.cityId(),
				reservations.canonicalRootSha256()
			));
			// Sorting places roots with equal type and id next to each other, which the
			// adjacent-pair duplicate check requires.
			roots.sort(Comparator.naturalOrder());
			ensureDistinctComponentRoots(roots);

			// Road endpoint ids are deduplicated and sorted through a TreeSet before they are
			// hashed.
			List<String> roadEndpoints = sortedStrings(requirements.localRoadEndpointIds());
			List<EngineeringBinding> bindings = new ArrayList<>();
			// verifyEngineering has already required the evidence link ids to equal the verified
			// link ids, so the lookup below always finds a link.
			Map<String, TerraceCorridorNetwork.Link> verifiedLinksById = new TreeMap<>();
			for (TerraceCorridorNetwork.Link link : verifiedLinks) {
				verifiedLinksById.put(link.id(), link);
			}
			for (EngineeringEvidence evidence : orderedEngineering) {
				bindings.add(new EngineeringBinding(
					evidence.linkId(),
					verifiedLinksById.get(evidence.linkId()).validatedPlan().validationRootSha256(),
					evidence.result().rootSha256()
				));
			}
			List<TerracedCityOptimizer.Pad> selectedPads =
				List.copyOf(terrainSelection.selectedVariant().pads());
			// Re-checks that the selected pads, by sorted id, equal the sorted pad ids
			// verifyTerrain accepted. padIds comes from a TreeSet, so it is already sorted.
			check(
				selectedPads.stream()
					.map(TerracedCityOptimizer.Pad::id)
					.sorted()
					.toList()
					.equals(padIds),
				"TERRAIN_PAD_ID_CLOSURE",
				requirements.cityId()
			);

			return new Result(
				Optional.of(new Plan(
					requirements,
					terrain,
					roadEndpoints,
					selectedPads,
					bindings,
					roots
				)),
				List.of()
			);
		} catch (Rejected rejected) {
			return rejected(rejected.code, rejected.subject);
		} catch (ArithmeticException exception) {
			return rejected("ARITHMETIC_LIMIT", "composition");
		} catch (IllegalArgumentException | NullPointerException exception) {
			return rejected("INVALID_COMPONENT", exception.getMessage());
		}
	}

	/**
	 * Accepts the selected variant only when its pad ids match the requirements and a fresh
	 * optimizer run on the same terrain, requests and policy yields an equal best variant.
	 */
	private static List<String> verifyTerrain(
		TerracedCityRequirementSet requirements,
		TerraceTerrainSnapshot terrain,
		TerrainSelection selection
	) {
		TerrainOptimizationPolicy.Limits terrainLimits = selection.policy().limits();
		// Bounds every policy limit before the replay, so the optimizer re-run cannot be
		// configured beyond the composer's caps.
		check(
			terrainLimits.maxColumns() <= 1_048_576
				&& terrainLimits.maxLayers() <= 8_388_608L
				&& terrainLimits.maxPads() <= MAX_TERRAIN_REQUESTS
				&& terrainLimits.maxOriginsPerPad() <= 65_536
				&& terrainLimits.maxHeightsPerOrigin() <= 4_096
				&& terrainLimits.beamWidth() <= MAX_OPTIMIZER_BEAM_WIDTH
				&& terrainLimits.maxEvaluations() <= MAX_OPTIMIZER_EVALUATIONS
				&& terrainLimits.maxCellVisits() <= MAX_OPTIMIZER_CELL_VISITS,
			"OPTIMIZER_POLICY_BUDGET",
			requirements.cityId()
		);

		// The required pad set is the union of building lot ids and public space ids. A lot and a
		// space that share an id collapse into one entry.
		TreeSet<String> requiredIds = new TreeSet<>();
		for (TerracedCityRequirementSet.BuildingLot lot : requirements.buildingLots()) {
			requiredIds.add(lot.id());
		}
		for (TerracedCityRequirementSet.PublicSpace space : requirements.publicSpaces()) {
			requiredIds.add(space.id());
		}
		// An empty required set is rejected, so a plan always has at least one pad.
		check(!requiredIds.isEmpty(), "EMPTY_TERRAIN_PAD_CLOSURE", requirements.cityId());

		TreeSet<String> requestedIds = new TreeSet<>();
		for (TerrainPadRequest request : selection.requests()) {
			check(request != null, "INVALID_TERRAIN_REQUEST", requirements.cityId());
			String id = requireDtcId(request.id(), "terrain pad request");
			check(requestedIds.add(id), "DUPLICATE_TERRAIN_REQUEST", id);
			// Width and depth must be positive. The addExact calls only test that the far corner,
			// origin plus size minus one, fits in an int; their results are discarded.
			check(request.width() > 0 && request.depth() > 0, "INVALID_TERRAIN_REQUEST", id);
			for (NaturalTerrainProfile.Cell cell : request.candidateOrigins()) {
				check(cell != null, "INVALID_TERRAIN_REQUEST", id);
				Math.addExact(cell.x(), request.width() - 1);
				Math.addExact(cell.z(), request.depth() - 1);
			}
		}
		// Requests must name exactly the required pads, no more and no fewer.
		check(requestedIds.equals(requiredIds), "TERRAIN_PAD_ID_CLOSURE", requirements.cityId());

		TerracedCityOptimizer.Variant selected = selection.selectedVariant();
		// The variant's digest must be canonical hex, because it becomes the TERRAIN_VARIANT
		// component root.
		validateRoot(selected.canonicalDigest(), "selected terrain variant");
		check(
			selected.pads().size() <= MAX_TERRAIN_REQUESTS,
			"TERRAIN_PAD_BUDGET",
			requirements.cityId()
		);
		TreeSet<String> selectedIds = new TreeSet<>();
		for (TerracedCityOptimizer.Pad pad : selected.pads()) {
			check(pad != null, "INVALID_TERRAIN_VARIANT", requirements.cityId());
			String id = requireDtcId(pad.id(), "terrain variant pad");
			check(selectedIds.add(id), "DUPLICATE_TERRAIN_PAD", id);
			// Applies the same size and overflow checks as for requests, this time to the pads the
			// variant actually placed.
			check(pad.width() > 0 && pad.depth() > 0, "INVALID_TERRAIN_VARIANT", id);
			Math.addExact(pad.origin().x(), pad.width() - 1);
			Math.addExact(pad.origin().z(), pad.depth() - 1);
		}
		check(selectedIds.equals(requiredIds), "TERRAIN_PAD_ID_CLOSURE", requirements.cityId());

		// Replays the optimizer with exactly the inputs the selection claims produced its variant.
		TerracedCityOptimizer.Result rerun = new TerracedCityOptimizer().optimize(
			terrain.naturalTerrain(),
			selection.requests(),
			selection.policy()
		);
		check(
			rerun.status() == TerracedCityOptimizer.Status.PROVISIONAL
				&& rerun.best().isPresent(),
			"TERRAIN_REPLAY_REJECTED",
			requirements.cityId()
		);
		// The replayed best variant must be equal to the supplied one, not merely close to it.
		check(
			rerun.best().orElseThrow().equals(selected),
			"TERRAIN_VARIANT_DRIFT",
			requirements.cityId()
		);
		// The copy of a TreeSet, so the ids come back sorted.
		return List.copyOf(selectedIds);
	}

	/**
	 * Accepts the network only when its terrain root, endpoint targets, size limits and link set
	 * match the inputs. A replay of TerraceCorridorNetwork.validate must then reproduce the
	 * network's published root. Returns the links sorted by id.
	 */
	private static List<TerraceCorridorNetwork.Link> verifyCorridors(
		TerracedCityRequirementSet requirements,
		TerraceTerrainSnapshot terrain,
		CorridorSelection selection,
		List<EngineeringEvidence> engineering
	) {
		TerraceCorridorNetwork.Network network = selection.network();
		validateRoot(network.rootSha256(), "corridor network");
		check(
			network.terrainRootSha256().equals(terrain.rootSha256()),
			"CORRIDOR_TERRAIN_ROOT_DRIFT",
			requirements.cityId()
		);

		// The network's required targets must equal the set of local road endpoint ids; duplicate
		// endpoint ids collapse.
		TreeSet<String> actualTargets = new TreeSet<>(requirements.localRoadEndpointIds());
		check(
			network.requiredTargets().equals(actualTargets),
			"ROAD_ENDPOINT_CLOSURE",
			requirements.cityId()
		);
		// The published network must already fit the node and link limits that the replay will
		// use.
		check(
			network.nodes().size() <= selection.limits().maxNodes()
				&& network.links().size() <= selection.limits().maxLinks(),
			"CORRIDOR_NETWORK_BUDGET",
			requirements.cityId()
		);
		List<EngineeringEvidence> evidenceCopy =
			boundedCompositionCopy(
				engineering,
				MAX_ENGINEERING_EVIDENCE,
				"ENGINEERING_EVIDENCE_BUDGET"
			);

		// Maps each evidence link id to the validation root that RoadCorridorPlanner derives from
		// the terrain and that evidence's limits. A null root or a repeated link id rejects.
		TreeMap<String, String> validationRoots = new TreeMap<>();
		for (EngineeringEvidence evidence : evidenceCopy) {
			check(evidence != null, "INVALID_ENGINEERING_EVIDENCE", "null");
			String validationRoot = RoadCorridorPlanner.validationRoot(
				terrain,
				terrain,
				evidence.limits()
			);
			check(
				validationRoot != null,
				"INVALID_CORRIDOR_VALIDATION_CONTEXT",
				evidence.linkId()
			);
			check(
				validationRoots.putIfAbsent(evidence.linkId(), validationRoot) == null,
				"DUPLICATE_ENGINEERING_EVIDENCE",
				evidence.linkId()
			);
		}
		// Collects the network's link ids and rejects a link id that appears twice.
		TreeSet<String> linkIds = new TreeSet<>();
		for (TerraceCorridorNetwork.Link link : network.links()) {
			check(link != null, "INVALID_CORRIDOR_LINK", "null");
			check(linkIds.add(link.id()), "DUPLICATE_CORRIDOR_LINK", link.id());
		}
		// Evidence must cover exactly the network's links: a missing, extra or duplicate link id
		// rejects.
		check(
			validationRoots.keySet().equals(linkIds),
			"ENGINEERING_LINK_CLOSURE",
			"corridor network"
		);

		// Replays validation with the recomputed validation roots rather than with any roots
		// carried by the network itself.
		TerraceCorridorNetwork.Result replay = TerraceCorridorNetwork.validate(
			terrain.rootSha256(),
			selection.anchorNodeId(),
			actualTargets,
			validationRoots,
			network.nodes(),
			network.links(),
			selection.limits()
		);
		// Only the first replay issue is reported as the subject.
		check(
			replay.issues().isEmpty() && replay.network().isPresent(),
			"CORRIDOR_REPLAY_REJECTED",
			joined(replay.issues())
		);
		// A replay that passes but produces a different root still rejects, so the published
		// digest must be reproducible.
		check(
			replay.network().orElseThrow().rootSha256().equals(network.rootSha256()),
			"CORRIDOR_NETWORK_ROOT_DRIFT",
			requirements.cityId()
		);

		// Node ids must be unique, and every road endpoint must appear as a node.
		TreeMap<String, TerraceCorridorNetwork.Node> nodes = new TreeMap<>();
		for (TerraceCorridorNetwork.Node node : network.nodes()) {
			check(nodes.putIfAbsent(node.id(), node) == null, "DUPLICATE_CORRIDOR_NODE", node.id());
		}
		check(nodes.keySet().containsAll(actualTargets), "ROAD_ENDPOINT_CLOSURE", requirements.cityId());
		List<TerraceCorridorNetwork.Link> orderedLinks = new ArrayList<>(network.links());
		orderedLinks.sort(Comparator.comparing(TerraceCorridorNetwork.Link::id));
		TreeSet<String> orderedLinkIds = new TreeSet<>();
		for (TerraceCorridorNetwork.Link link : orderedLinks) {
			check(orderedLinkIds.add(link.id()), "DUPLICATE_CORRIDOR_LINK", link.id());
			// Each link's own validation root must equal the one derived from its engineering
			// evidence limits.
			check(
				link.validatedPlan().validationRootSha256().equals(validationRoots.get(link.id())),
				"CORRIDOR_SOURCE_ROOT_DRIFT",
				link.id()
			);
		}
		check(
			validationRoots.keySet().equals(orderedLinkIds),
			"ENGINEERING_LINK_CLOSURE",
			"corridor network"
		);

		// Consumed by verifyEngineering, verifyReservations and the binding loop in compose, all
		// of which rely on link-id order.
		return List.copyOf(orderedLinks);
	}

	/**
	 * Accepts the walkability result only if it is provisional with no violations and is exactly
	 * reproduced by a fresh audit. Its snapshot must also close over every road endpoint and
	 * required access target from the requirements.
	 */
	private static void verifyWalkability(
		TerracedCityRequirementSet requirements,
		CorridorSelection corridor,
		WalkabilityEvidence evidence
	) {
		PublicWalkabilityAuditor.Result result = evidence.result();
		validateRoot(result.canonicalDigest(), "public walkability");
		// The result must list every auditor open gate, not just some of them.
		check(
			result.status() == PublicWalkabilityAuditor.Status.PROVISIONAL
				&& result.violations().isEmpty()
				&& result.openGates().equals(Set.of(PublicWalkabilityAuditor.OpenGate.values())),
			"WALKABILITY_NOT_PROVISIONAL",
			requirements.cityId()
		);
		// Re-runs the audit on the evidence's own snapshot and policy; any difference from the
		// supplied result rejects.
		check(
			PublicWalkabilityAuditor.audit(evidence.snapshot(), evidence.policy())
				.equals(result),
			"WALKABILITY_RESULT_DRIFT",
			requirements.cityId()
		);
		// The walkability graph must hang off the same road anchor node as the corridor network.
		check(
			evidence.snapshot().roadAnchorNodeId().equals(corridor.anchorNodeId()),
			"WALKABILITY_ROAD_ANCHOR_DRIFT",
			requirements.cityId()
		);

		TreeMap<String, PublicWalkabilityAuditor.Node> nodes = new TreeMap<>();
		for (PublicWalkabilityAuditor.Node node : evidence.snapshot().nodes()) {
			check(
				nodes.putIfAbsent(node.id(), node) == null,
				"DUPLICATE_WALKABILITY_NODE",
				node.id()
			);
		}
		// Every local road endpoint must exist as a walkability node.
		for (String endpointId : requirements.localRoadEndpointIds()) {
			check(
				nodes.containsKey(endpointId),
				"MISSING_WALKABILITY_ROAD_ENDPOINT",
				endpointId
			);
		}

		TreeMap<String, PublicWalkabilityAuditor.AccessRequirement> requirementsById =
			new TreeMap<>();
		for (PublicWalkabilityAuditor.AccessRequirement requirement :
			evidence.snapshot().requirements()) {
			check(
				requirementsById.putIfAbsent(requirement.id(), requirement) == null,
				"DUPLICATE_WALKABILITY_ACCESS",
				requirement.id()
			);
		}
		// Targets are keyed by requirementId, so each access requirement may have at most one
		// target.
		TreeMap<String, PublicWalkabilityAuditor.AccessTarget> targetsById = new TreeMap<>();
		for (PublicWalkabilityAuditor.AccessTarget target : evidence.snapshot().targets()) {
			check(
				targetsById.putIfAbsent(target.requirementId(), target) == null,
				"DUPLICATE_WALKABILITY_TARGET",
				target.requirementId()
			);
		}

		// For each required access target, the auditor must have a requirement of the matching
		// kind and a target at the required anchor, and that anchor must be a walkability node.
		TreeSet<String> requiredAccessIds = new TreeSet<>();
		for (TerracedCityRequirementSet.RequiredAccessTarget required :
			requirements.requiredAccessTargets()) {
			requiredAccessIds.add(required.id());
			PublicWalkabilityAuditor.AccessRequirement requirement =
				requirementsById.get(required.id());
			check(requirement != null, "WALKABILITY_ACCESS_CLOSURE", required.id());
			check(
				requirement.kind() == expectedAccessKind(required.owner()),
				"ACCESS_KIND_DRIFT",
				required.id()
			);
			PublicWalkabilityAuditor.AccessTarget target = targetsById.get(required.id());
			check(target != null, "WALKABILITY_ACCESS_CLOSURE", required.id());
			check(
				target.nodeId().equals(required.anchorId()),
				"ACCESS_ANCHOR_DRIFT",
				required.id()
			);
			check(
				nodes.containsKey(required.anchorId()),
				"MISSING_WALKABILITY_ACCESS_NODE",
				required.anchorId()
			);
		}
		// Rejects any auditor requirement or target that the city requirements do not ask for.
		check(
			requirementsById.keySet().equals(requiredAccessIds)
				&& targetsById.keySet().equals(requiredAccessIds),
			"WALKABILITY_ACCESS_CLOSURE",
			requirements.cityId()
		);
	}

	/**
	 * PLAZA and PUBLIC_TERRACE both map to the PUBLIC_TERRACE access kind. Being a switch
	 * expression, it has to cover every owner constant, so adding an owner fails to compile until
	 * a case is added here.
	 */
	private static PublicWalkabilityAuditor.AccessKind expectedAccessKind(
		TerracedCityRequirementSet.AccessOwner owner
	) {
		return switch (owner) {
			case BUILDING_LOT -> PublicWalkabilityAuditor.AccessKind.BUILDING_DOOR;
			case PRIMARY_TRADER -> PublicWalkabilityAuditor.AccessKind.PRIMARY_TRADER;
			case PLAZA, PUBLIC_TERRACE ->
				PublicWalkabilityAuditor.AccessKind.PUBLIC_TERRACE;
			case PARKING -> PublicWalkabilityAuditor.AccessKind.PARKING;
			case PARK -> PublicWalkabilityAuditor.AccessKind.PARK;
		};
	}

	/**
	 * Checks that the evidence covers exactly the verified links, stays within the work budget,
	 * and re-derives each link's engineering result from its validated plan and limits. Returns
	 * the evidence in link-id order.
	 */
	private static List<EngineeringEvidence> verifyEngineering(
		List<TerraceCorridorNetwork.Link> links,
		List<EngineeringEvidence> engineering
	) {
		List<EngineeringEvidence> evidenceCopy =
			boundedCompositionCopy(
				engineering,
				MAX_ENGINEERING_EVIDENCE,
				"ENGINEERING_EVIDENCE_BUDGET"
			);
		TreeMap<String, EngineeringEvidence> byLink = new TreeMap<>();
		// Running total of the declared maxCells. For example, three links at 1,500,000 each pass
		// at 3,000,000 and reject on the third at 4,500,000, naming that link; which link is named
		// depends on input order.
		long declaredWork = 0;
		for (EngineeringEvidence evidence : evidenceCopy) {
			check(evidence != null, "INVALID_ENGINEERING_EVIDENCE", "null");
			check(
				byLink.putIfAbsent(evidence.linkId(), evidence) == null,
				"DUPLICATE_ENGINEERING_EVIDENCE",
				evidence.linkId()
			);
			declaredWork = Math.addExact(declaredWork, evidence.limits().maxCells());
			check(
				declaredWork <= MAX_ENGINEERING_CELL_BUDGET,
				"ENGINEERING_WORK_BUDGET",
				evidence.linkId()
			);
		}
		TreeSet<String> actualIds = new TreeSet<>();
		for (TerraceCorridorNetwork.Link link : links) {
			actualIds.add(link.id());
		}
		check(byLink.keySet().equals(actualIds), "ENGINEERING_LINK_CLOSURE", "corridor network");

		// Each result must be provisional with no failures and all open gates, and must equal a
		// fresh derive from the link's validated plan.
		for (TerraceCorridorNetwork.Link link : links) {
			EngineeringEvidence evidence = byLink.get(link.id());
			LocalRoadEngineeringGeometry.Result result = evidence.result();
			validateRoot(result.rootSha256(), "local road engineering");
			check(
				result.stage() == LocalRoadEngineeringGeometry.Stage.PROVISIONAL
					&& result.failures().isEmpty()
					&& result.openGates().equals(
						Set.of(LocalRoadEngineeringGeometry.OpenGate.values())
					),
				"ENGINEERING_NOT_PROVISIONAL",
				link.id()
			);
			LocalRoadEngineeringGeometry.Result replay =
				LocalRoadEngineeringGeometry.derive(link.validatedPlan(), evidence.limits());
			check(replay.equals(result), "ENGINEERING_RESULT_DRIFT", link.id());
		}
		// TreeMap values come out in link-id order.
		return List.copyOf(byLink.values());
	}

	/**
	 * Requires a reservation for every building lot, for the primary trader site and for every
	 * public space, each with exactly the expected kind and footprint. Also requires a complete,
	 * non-empty PATH reservation for each verified link.
	 */
	private static void verifyReservations(
		TerracedCityRequirementSet requirements,
		List<TerraceCorridorNetwork.Link> linkEvidence,
		CityReservations reservations
	) {
		validateRoot(reservations.canonicalRootSha256(), "city reservations");
		check(
			!reservations.reservations().isEmpty(),
			"EMPTY_RESERVATIONS",
			requirements.cityId()
		);
		// Reservation ids must be unique, and every footprint must be marked complete.
		TreeMap<String, CityReservations.Reservation> byId = new TreeMap<>();
		for (CityReservations.Reservation reservation : reservations.reservations()) {
			check(
				byId.putIfAbsent(reservation.id(), reservation) == null,
				"DUPLICATE_RESERVATION",
				reservation.id()
			);
			check(
				reservation.footprint().complete(),
				"INCOMPLETE_RESERVATION",
				reservation.id()
			);
		}

		// Indexes the lots by id so the trader's lot can be found below.
		Map<String, TerracedCityRequirementSet.BuildingLot> lotsById = new TreeMap<>();
		for (TerracedCityRequirementSet.BuildingLot lot : requirements.buildingLots()) {
			lotsById.put(lot.id(), lot);
		}
		// Each lot's reservation must equal the footprint built from all of its tiles' boxes.
		for (TerracedCityRequirementSet.BuildingLot lot : requirements.buildingLots()) {
			requireExactReservation(
				byId,
				lot.id(),
				CityReservations.Kind.BUILDING,
				footprint(lot)
			);
		}
		// The trader reservation is keyed by the site id but must reuse the footprint of the lot
		// it sits on.
		TerracedCityRequirementSet.BuildingLot trader =
			lotsById.get(requirements.primaryTrader().lotId());
		check(trader != null, "MISSING_TRADER_LOT", requirements.primaryTrader().lotId());
		requireExactReservation(
			byId,
			requirements.primaryTrader().siteId(),
			CityReservations.Kind.TRADER,
			footprint(trader)
		);
		// Public spaces must be reserved as TERRACE, with boxes taken in the order the space lists
		// them.
		for (TerracedCityRequirementSet.PublicSpace space : requirements.publicSpaces()) {
			List<CityReservations.Box> boxes = new ArrayList<>();
			for (TerracedCityRequirementSet.BlockBox box : space.footprints()) {
				boxes.add(box(box));
			}
			requireExactReservation(
				byId,
				space.id(),
				CityReservations.Kind.TERRACE,
				new CityReservations.Footprint(boxes, true)
			);
		}
		// For path reservations, only the kind, completeness and non-emptiness are checked; their
		// boxes are not compared with any geometry.
		for (TerraceCorridorNetwork.Link link : linkEvidence) {
			CityReservations.Reservation reservation = byId.get(link.id());
			check(
				reservation != null
					&& reservation.kind() == CityReservations.Kind.PATH
					&& reservation.footprint().complete()
					&& !reservation.footprint().boxes().isEmpty(),
				"MISSING_PATH_RESERVATION",
				link.id()
			);
		}
	}

	/**
	 * Looks up one reservation and requires both its kind and its footprint to equal the expected
	 * values.
	 */
	private static void requireExactReservation(
		Map<String, CityReservations.Reservation> reservations,
		String id,
		CityReservations.Kind kind,
		CityReservations.Footprint footprint
	) {
		CityReservations.Reservation reservation = reservations.get(id);
		check(reservation != null, "MISSING_RESERVATION", id);
		check(reservation.kind() == kind, "RESERVATION_KIND_DRIFT", id);
		check(reservation.footprint().equals(footprint), "RESERVATION_FOOTPRINT_DRIFT", id);
	}

	/**
	 * Builds a complete footprint from a lot's boxes in tile order, then box order. Reaching a
	 * 4,097th box rejects before it is added.
	 */
	private static CityReservations.Footprint footprint(
		TerracedCityRequirementSet.BuildingLot lot
	) {
		List<CityReservations.Box> boxes = new ArrayList<>();
		for (TerracedCityRequirementSet.BuildingTile tile : lot.tiles()) {
			for (TerracedCityRequirementSet.BlockBox box : tile.footprints()) {
				if (boxes.size() >= 4_096) {
					throw new Rejected("RESERVATION_FOOTPRINT_BUDGET", lot.id());
				}
				boxes.add(box(box));
			}
		}
		return new CityReservations.Footprint(boxes, true);
	}

	private static CityReservations.Box box(TerracedCityRequirementSet.BlockBox source) {
		return new CityReservations.Box(
			source.minX(),
			source.minY(),
			source.minZ(),
			source.maxX(),
			source.maxY(),
			source.maxZ()
		);
	}

	/**
	 * Relies on the list already being sorted, so equal type and id pairs are adjacent and a
	 * single pass finds them.
	 */
	private static void ensureDistinctComponentRoots(List<ComponentRoot> roots) {
		ComponentRoot previous = null;
		for (ComponentRoot root : roots) {
			check(
				previous == null || previous.compareTo(root) != 0,
				"DUPLICATE_COMPONENT_ROOT",
				root.id()
			);
			previous = root;
		}
	}

	/**
	 * Deduplicates and sorts. A null value makes TreeSet throw NullPointerException, which compose
	 * reports as INVALID_COMPONENT.
	 */
	private static List<String> sortedStrings(List<String> source) {
		TreeSet<String> values = new TreeSet<>();
		for (String value : source) {
			values.add(value);
		}
		return List.copyOf(values);
	}

	/**
	 * Reports failures through Rejected under the caller's label. It checks the declared size,
	 * then caps the actual iteration count, so a size that disagrees with the iterator still
	 * rejects.
	 */
	private static <T> List<T> boundedCompositionCopy(
		List<T> source,
		int maximum,
		String label
	) {
		check(source != null, label, "null source");
		int declared = source.size();
		check(declared >= 0 && declared <= maximum, label, "declared size");
		// Initial capacity is capped at 64, so a large declared size does not allocate before the
		// elements are counted.
		ArrayList<T> copied = new ArrayList<>(Math.min(declared, 64));
		for (T value : source) {
			check(copied.size() < maximum, label, "actual iterator");
			copied.add(value);
		}
		check(copied.size() == declared, "ENGINEERING_EVIDENCE_SOURCE_CHANGED", "iterator");
		// List.copyOf throws NullPointerException on a null element.
		return List.copyOf(copied);
	}

	/**
	 * Throws IllegalArgumentException or NullPointerException instead of Rejected because record
	 * constructors use it. Unlike boundedCompositionCopy, it requires at least one element and
	 * rejects null entries itself.
	 */
	private static <T> List<T> boundedInputCopy(List<T> source, int maximum, String label) {
		Objects.requireNonNull(source, label);
		int declared = source.size();
		if (declared < 1 || declared > maximum) {
			throw new IllegalArgumentException("Missing or excessive " + label);
		}
		ArrayList<T> copied = new ArrayList<>(Math.min(declared, 64));
		for (T value : source) {
			if (copied.size() >= maximum) {
				throw new IllegalArgumentException("Actual " + label + " exceeds budget");
			}
			copied.add(Objects.requireNonNull(value, label + " contains null"));
		}
		if (copied.size() != declared) {
			throw new IllegalArgumentException(label + " changed during snapshot");
		}
		return List.copyOf(copied);
	}

	/**
	 * Builds the single-failure result that every rejection path returns.
	 */
	private static Result rejected(String code, String subject) {
		return new Result(Optional.empty(), List.of(new Failure(code, subject)));
	}

	/// Canonical identity commitment for an aggregate of engineering bindings.
	public static String canonicalEngineeringAggregateRootSha256(
		List<EngineeringBinding> bindings
	) {
		Objects.requireNonNull(bindings, "engineering bindings");
		int declared = bindings.size();
		if (declared < 0 || declared > MAX_ENGINEERING_EVIDENCE) {
			throw new IllegalArgumentException("Engineering binding count exceeds budget");
		}
		ArrayList<EngineeringBinding> copied = new ArrayList<>(Math.min(declared, 64));
		for (EngineeringBinding binding : bindings) {
			if (copied.size() >= MAX_ENGINEERING_EVIDENCE) {
				throw new IllegalArgumentException(
					"Engineering binding iterator exceeds budget"
				);
			}
			copied.add(Objects.requireNonNull(
				binding,
				"engineering bindings contain null"
			));
		}
		if (copied.size() != declared) {
			throw new IllegalArgumentException(
				"Engineering bindings changed during canonical snapshot"
			);
		}
		// Sorting makes the root independent of input order: bindings for links b and a hash the
		// same as a and b.
		copied.sort(Comparator.comparing(EngineeringBinding::linkId));
		EngineeringBinding previous = null;
		for (EngineeringBinding binding : copied) {
			if (previous != null && previous.linkId().equals(binding.linkId())) {
				throw new IllegalArgumentException(
					"Duplicate engineered corridor link in aggregate"
				);
			}
			previous = binding;
		}
		return digestEngineeringAggregate(copied);
	}

	/**
	 * The Rejected-throwing counterpart of requireSha256, used inside compose so that a bad root
	 * becomes INVALID_COMPONENT_ROOT naming the component.
	 */
	private static void validateRoot(String root, String label) {
		check(
			root != null && root.matches("[0-9a-f]{64}"),
			"INVALID_COMPONENT_ROOT",
			label
		);
	}

	private static String requireSha256(String value, String label) {
		if (value == null || !value.matches("[0-9a-f]{64}")) {
			throw new IllegalArgumentException(label + " is not a canonical SHA-256 digest");
		}
		return value;
	}

	/**
	 * An id is at most 256 characters and must match the prefixed pattern. Uppercase letters or
	 * spaces, for example, reject.
	 */
	private static String requireDtcId(String value, String label) {
		if (
			value == null
				|| value.length() > 256
				|| !value.matches("b7_cities:[a-z0-9_./-]+")
		) {
			throw new IllegalArgumentException("Invalid " + label + " identity");
		}
		return value;
	}

	/**
	 * Returns only the first issue, falling back to "corridor network" when there are no issues or
	 * the first is null.
	 */
	private static String joined(List<String> issues) {
		return issues == null || issues.isEmpty()
			? "corridor network"
			: Objects.requireNonNullElse(issues.getFirst(), "corridor network");
	}

	/**
	 * Every verifier reports failures through this method, so a failure stops the composition at
	 * the first unmet condition.
	 */
	private static void check(boolean condition, String code, String subject) {
		if (!condition) {
			throw new Rejected(code, subject);
		}
	}

	/**
	 * Passing false for both flags disables suppression and stack-trace capture, making the throw
	 * cheap; it serves only to unwind compose to its catch.
	 */
	private static final class Rejected extends RuntimeException {
		private final String code;
		private final String subject;

		private Rejected(String code, String subject) {
			super(code, null, false, false);
			this.code = code;
			this.subject = subject;
		}
	}

	/**
	 * Hashes the plan as a fixed sequence of tagged fields. Every list is preceded by its count,
	 * and pads and bindings are hashed one by one, alongside the engineering aggregate. Changing
	 * the order of any call changes all roots.
	 */
	private static String digest(Plan plan) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			stringField(digest, "schema", ROOT_SCHEMA);
			stringField(digest, "stage", plan.stage().name());
			stringField(digest, "city_id", plan.cityId());
			stringField(digest, "biome_id", plan.biomeId());
			longField(digest, "world_seed", plan.worldSeed());
			longField(digest, "planning_seed", plan.planningSeed());
			intField(digest, "catalog_generation", plan.catalogPin().generation());
			stringField(digest, "catalog_root_sha256", plan.catalogPin().rootSha256());
			intField(digest, "terrain_minimum_y", plan.terrainMinimumY());
			intField(digest, "terrain_maximum_y", plan.terrainMaximumY());
			listField(digest, "road_endpoint", plan.roadEndpointIds());
			intField(digest, "terrain_pad_count", plan.terrainPads().size());
			for (TerracedCityOptimizer.Pad pad : plan.terrainPads()) {
				stringField(digest, "terrain_pad_id", pad.id());
				intField(digest, "terrain_pad_origin_x", pad.origin().x());
				intField(digest, "terrain_pad_origin_z", pad.origin().z());
				intField(digest, "terrain_pad_width", pad.width());
				intField(digest, "terrain_pad_depth", pad.depth());
				intField(digest, "terrain_pad_surface_y", pad.surfaceY());
			}
			intField(digest, "engineering_binding_count", plan.engineeringBindings().size());
			stringField(
				digest,
				"engineering_aggregate_root_sha256",
				plan.engineeringAggregateRootSha256()
			);
			for (EngineeringBinding binding : plan.engineeringBindings()) {
				stringField(digest, "engineering_link_id", binding.linkId());
				stringField(
					digest,
					"corridor_validation_root_sha256",
					binding.validationRootSha256()
				);
				stringField(digest, "engineering_root_sha256", binding.engineeringRootSha256());
			}
			intField(digest, "component_root_count", plan.componentRoots().size());
			for (ComponentRoot root : plan.componentRoots()) {
				stringField(digest, "component_type", root.type().name());
				stringField(digest, "component_id", root.id());
				stringField(digest, "component_sha256", root.sha256());
			}
			// Gates come from the enum rather than from the plan, so every root commits to the
			// full gate list.
			intField(digest, "open_gate_count", OpenGate.values().length);
			for (OpenGate gate : OpenGate.values()) {
				stringField(digest, "open_gate", gate.name());
			}
			// HexFormat.of produces lowercase hex, matching the 64-character root pattern used by
			// validateRoot and requireSha256.
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException exception) {
			// Java SE platforms are required to provide SHA-256, so this path is not expected in
			// practice.
			throw new IllegalStateException("JVM has no SHA-256 implementation", exception);
		}
	}

	/**
	 * Hashes the domain bytes, then the count and each binding's three fields, in list order. The
	 * public caller sorts the list first.
	 */
	private static String digestEngineeringAggregate(List<EngineeringBinding> bindings) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(ENGINEERING_AGGREGATE_DOMAIN);
			intField(digest, "engineering_binding_count", bindings.size());
			for (EngineeringBinding binding : bindings) {
				stringField(digest, "engineering_link_id", binding.linkId());
				stringField(
					digest,
					"corridor_validation_root_sha256",
					binding.validationRootSha256()
				);
				stringField(digest, "engineering_root_sha256", binding.engineeringRootSha256());
			}
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException exception) {
			throw new IllegalStateException("JVM has no SHA-256 implementation", exception);
		}
	}

	/**
	 * The count field is the field name plus "_count", hashed before the values, so lists of
	 * different lengths cannot run into each other.
	 */
	private static void listField(
		MessageDigest digest,
		String field,
		List<String> values
	) {
		intField(digest, field + "_count", values.size());
		for (String value : values) {
			stringField(digest, field, value);
		}
	}

	/**
	 * Encodes the length-prefixed name, tag byte 1, and the length-prefixed UTF-8 value. Field "a"
	 * with value "xy" becomes 00 00 00 01 61 01 00 00 00 02 78 79.
	 */
	private static void stringField(
		MessageDigest digest,
		String field,
		String value
	) {
		bytes(digest, field.getBytes(StandardCharsets.UTF_8));
		digest.update((byte) 1);
		bytes(digest, value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Tag 2 is followed by four big-endian bytes, the ByteBuffer default; the value needs no
	 * length prefix because its width is fixed.
	 */
	private static void intField(
		MessageDigest digest,
		String field,
		int value
	) {
		bytes(digest, field.getBytes(StandardCharsets.UTF_8));
		digest.update((byte) 2);
		digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
	}

	/**
	 * Tag 3 is followed by eight big-endian bytes, keeping long fields distinct from int and
	 * string fields that have the same name.
	 */
	private static void longField(
		MessageDigest digest,
		String field,
		long value
	) {
		bytes(digest, field.getBytes(StandardCharsets.UTF_8));
		digest.update((byte) 3);
		digest.update(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
	}

	/**
	 * The four-byte big-endian length prefix keeps adjacent values apart, so "ab" then "c" hashes
	 * differently from "a" then "bc".
	 */
	private static void bytes(MessageDigest digest, byte[] value) {
		digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value.length).array());
		digest.update(value);
	}
}
