/*
 * Turns a provisional coarse terrace layout into exact pad placements. It first checks the coarse
 * receipt, the exact-terrain intent and the snapshot derivation against each other by SHA-256
 * roots and non-authorizing flags. It then builds one origin-enumerating request per building or
 * public-space pad and projects only the columns those footprints and their cardinal halos touch.
 * Pads are optimized one at a time, cheapest first, against one shared work ledger, and a beam
 * search then combines their variants. The result is rechecked against exact patch, water-cap and
 * finite-subbase evidence and sealed into a hashed Receipt. Geometric infeasibility returns an
 * InfeasibleRejection; every other failure throws.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.reservation.CityReservations;
import com.ixnovik.cities.city.terrace.TerraceTerrainSnapshot;
import com.ixnovik.cities.city.terrace.model.TerracedCatalogDemandReceipt;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import com.ixnovik.cities.city.terrain.NaturalTerrainProfile;
import com.ixnovik.cities.city.terrain.TerracedCityOptimizer;
import com.ixnovik.cities.city.terrain.TerrainOptimizationPolicy;
import com.ixnovik.cities.city.terrain.TerrainPadRequest;
import com.ixnovik.cities.city.terrain.TerrainVariantCosts;
import com.mojang.logging.LogUtils;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;

/** Resolves coarse pads against exact terrain evidence, intervention zones and real pad dimensions without granting runtime authority. */
public final class ExactTerracePadResolver {
	/**
	 * Receives one line per locally optimized pad and, when a pad has no feasible variant, a line
	 * with up to four optimizer failure witnesses.
	 */
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Hashed first into every Receipt root together with REVISION, so changing either value
	 * changes the root of every receipt even when the placements are identical.
	 */
	public static final String SCHEMA = "dtc-cities:exact-terrace-pad-resolution:v17-cheap-pad-first";
	public static final int REVISION = 17;
	/**
	 * Absolute ceiling on building pads plus public-space pads. The policy's maxPads must also
	 * stay at or below it, and padSpecs rejects zero pads as well as counts above it.
	 */
	public static final int MAX_PAD_COUNT = 4096;
	/**
	 * Ceiling on the sum of candidate origins over all pads. For example, two pads with 25 origins
	 * each use 50 of the 65,536.
	 */
	public static final long MAX_TOTAL_ORIGIN_REFERENCES = 65_536L;
	/**
	 * Ceiling on the sum of origins times footprint area over all pads. A 16 by 16 pad with 25
	 * origins uses 6,400. resolvedPads reuses it to cap the footprint cells it checks.
	 */
	public static final long MAX_TOTAL_FOOTPRINT_REFERENCES = 1_048_576L;
	/**
	 * Ceiling on cell insertions while building a projection. Each footprint cell at each origin
	 * costs five insertions, itself plus four neighbours, and duplicates still count.
	 */
	public static final long MAX_TOTAL_PROJECTION_REFERENCES = 8_388_608L;
	/**
	 * Absolute ceilings on optimizer evaluations and cell visits. Policy limits, WorkAllowance
	 * values and the running ledger in optimizePads are all checked against them.
	 */
	public static final long MAX_SEARCH_EVALUATIONS = 1_048_576L;
	public static final long MAX_SEARCH_CELL_VISITS = 8_388_608L;
	/**
	 * The four axis-aligned (dx, dz) neighbours. They build the projection halo, find inside cells
	 * next to a water rim, and check that resolved pads have halo columns.
	 */
	private static final int[][] CARDINAL_DIRECTIONS = {{-1, 0}, {0, -1}, {0, 1}, {1, 0}};
	/**
	 * Orders specs by ID with String natural order. Every later map, loop and hash that depends on
	 * pad order follows this order.
	 */
	private static final Comparator<PadSpec> PAD_ORDER = Comparator.comparing(PadSpec::id);
	/**
	 * The only rejection keys that let an empty optimizer result count as a valid INFEASIBLE
	 * outcome. NO_FEASIBLE_VARIANT is handled separately, the work-limit keys CELL_BUDGET and
	 * SEARCH_BUDGET throw first, and any other key is a hard error.
	 */
	private static final Set<String> GEOMETRIC_INFEASIBILITY_REASONS = Set.of(
		"PAD_OVERLAP",
		"PROTECTED_COLUMN",
		"NO_NATURAL_SUPPORT",
		"SURFACE_FLUID",
		"RELIEF_EXCEEDS_CUT_FILL",
		"CUT_DEPTH",
		"NO_BEARING_SUPPORT",
		"FOUNDATION_DEPTH",
		"UNKNOWN_SUPPORT",
		"FINITE_PAD_SPECIFICATION",
		"FINITE_PAD_EXPOSED_COMPONENT",
		"FINITE_PAD_BEARING_RING",
		"FINITE_PAD_SUPPORT_MISMATCH",
		"FOOTPRINT_WATER_RETAINED_WITNESS",
		"FLUID_INTERSECTION",
		"SURFACE_WATER_CAP_HEIGHT_CONFLICT",
		"SURFACE_WATER_CAP_COVER_MISMATCH",
		"UNSUITABLE_SUPPORT",
		"CUT_VOLUME",
		"FILL_VOLUME",
		"UNSTAGGERED_WALL_HEIGHT",
		"UNSUITABLE_RETAINING_RIM",
		"GROSS_FORM_DISTORTION"
	);

	/**
	 * Holds only static entry points and helpers, so no instance is ever created.
	 */
	private ExactTerracePadResolver() {
	}

	/**
	 * Throwing variant of attempt. It returns the receipt on success and converts a pad-scoped
	 * infeasibility into an IllegalArgumentException that names the failing pad and its rejection
	 * counts.
	 */
	public static Receipt resolve(
		final TerracedCoarseLayoutSolver.Receipt coarseReceipt,
		final ExactTerrainDerivationIntent intent,
		final ExactTerraceTerrainSnapshotDerivation.Receipt derivation
	) {
		// Runs with no supplied allowance, so the whole budget of the coarse layout's optimization
		// policy is available.
		final Attempt attempt = attempt(coarseReceipt, intent, derivation);
		if (attempt instanceof ResolvedAttempt resolved) {
			return resolved.receipt();
		}

		// This cast cannot fail because Attempt is sealed with exactly two permitted
		// implementations and the first was handled above.
		final InfeasibleRejection rejection = (InfeasibleRejection) attempt;
		throw new IllegalArgumentException(
			"Exact pad optimization rejected " + rejection.failingPadId()
				+ ": " + rejection.rejections()
		);
	}

	/**
	 * Convenience entry that lets attemptInternal derive a complete WorkAllowance from the pinned
	 * policy limits.
	 */
	public static Attempt attempt(
		final TerracedCoarseLayoutSolver.Receipt coarseReceipt,
		final ExactTerrainDerivationIntent intent,
		final ExactTerraceTerrainSnapshotDerivation.Receipt derivation
	) {
		return attemptInternal(coarseReceipt, intent, derivation, null);
	}

	/**
	 * Attempts exact pad closure under a complete generation allowance. Infeasible
	 * outcomes return a pad-scoped rejection while non-infeasibility failures
	 * remain exceptional.
	 */
	public static Attempt attempt(
		final TerracedCoarseLayoutSolver.Receipt coarseReceipt,
		final ExactTerrainDerivationIntent intent,
		final ExactTerraceTerrainSnapshotDerivation.Receipt derivation,
		final WorkAllowance allowance
	) {
		// An explicit allowance must be non-null, because null is reserved internally to mean
		// "derive the complete allowance from the policy".
		return attemptInternal(coarseReceipt, intent, derivation, Objects.requireNonNull(
			allowance,
			"exact pad work allowance"
		));
	}

	/**
	 * Pipeline in fixed order: bind evidence, build specs, check budgets and the allowance,
	 * classify water caps, bind zones, enumerate requests, project terrain, optimize, then
	 * revalidate and seal. Each step reads values proven by the steps before it.
	 */
	private static Attempt attemptInternal(
		final TerracedCoarseLayoutSolver.Receipt coarseReceipt,
		final ExactTerrainDerivationIntent intent,
		final ExactTerraceTerrainSnapshotDerivation.Receipt derivation,
		final WorkAllowance suppliedAllowance
	) {
		final TerracedCoarseLayoutSolver.Receipt coarse = Objects.requireNonNull(coarseReceipt, "coarse-layout receipt");
		final ExactTerrainDerivationIntent exactIntent = Objects.requireNonNull(intent, "exact-terrain derivation intent");
		final ExactTerraceTerrainSnapshotDerivation.Receipt exactDerivation =
			Objects.requireNonNull(derivation, "exact terrace snapshot derivation receipt");
		// Runs before anything else because every later step reads the planning basis, snapshot
		// and natural terrain that this check binds together.
		final BoundEvidence evidence = validateEvidence(coarse, exactIntent, exactDerivation);
		// This digest is passed into spec construction so that each finite-pad specification is
		// bound to exactly this terrain.
		final String naturalTerrainProfileRootSha256 = evidence.terrain().canonicalDigest();
		final List<PadSpec> specs = padSpecs(coarse, naturalTerrainProfileRootSha256);
		final Map<String, ExactFinitePadSubbase.Specification> finitePadSpecifications =
			finitePadSpecifications(specs);
		final TerrainOptimizationPolicy optimizationPolicy = evidence.basis().terrainOptimizationPolicy();
		// Budget caps are checked before the allowance is built, so WorkAllowance.complete derives
		// from policy limits already known to be within the absolute caps.
		validateAbsoluteBudgets(specs.size(), evidence.terrain(), optimizationPolicy);
		final WorkAllowance allowance = suppliedAllowance == null
			? WorkAllowance.complete(optimizationPolicy)
			: suppliedAllowance;
		// A caller-supplied allowance may be smaller than the policy but never larger. This keeps
		// chained attempts from expanding their own budget.
		validateWorkAllowance(optimizationPolicy, allowance);
		// Classifies surface-water cap candidates over the whole snapshot. Later steps only query
		// this result per cell and never reclassify.
		final ExactSurfaceWaterPadCaps.Result caps = ExactSurfaceWaterPadCaps.classify(
			evidence.snapshot(),
			derivation.exactPatch(),
			optimizationPolicy
		);
		// The classification must be bound to the same snapshot, terrain, patch and policy that
		// this attempt uses. Otherwise its candidate water Y values could describe other terrain.
		validateSurfaceWaterCapClassification(
			evidence.snapshot(),
			evidence.terrain(),
			derivation.exactPatch(),
			optimizationPolicy,
			caps
		);
		// Maps each pad ID to its exact candidate zone, which fixes the area where that pad's
		// origin may move.
		final TreeMap<String, ExactTerrainDerivationIntent.CandidateZone> padZones = padZones(exactIntent, specs);
		// Confirms that the snapshot derivation carries the same intervention zones and that each
		// pad zone has a matching bound volume.
		validateInterventionBindings(specs, padZones, exactIntent, derivation);
		// Enumerates every legal origin per pad inside its zone and enforces the origin and
		// footprint budgets while doing so.
		final List<TerrainPadRequest> requests = requests(specs, padZones, optimizationPolicy);
		// Builds one shared terrain view covering every candidate footprint plus halo. Local
		// per-pad views are later cut from it instead of from the full terrain.
		final PadTerrainProjection projection = projectPadTerrain(
			evidence.terrain(),
			evidence.snapshot(),
			exactIntent,
			requests,
			optimizationPolicy
		);
		// Runs local optimization per pad, then aggregate combination and the retaining-rim check.
		// It returns either a selection or the first infeasible pad.
		final PadOptimizationAttempt optimization = optimizePads(
			projection,
			requests,
			optimizationPolicy,
			allowance,
			caps,
			finitePadSpecifications,
			naturalTerrainProfileRootSha256,
			derivation.exactPatch()
		);
		// The totals in the failure are cumulative ledger values up to and including the failing
		// pad. They are not the failing pad's own spend.
		if (optimization instanceof PadInfeasible failure) {
			return new InfeasibleRejection(
				coarse.rootSha256(),
				exactIntent.rootSha256(),
				derivation.rootSha256(),
				optimizationPolicy.canonicalRootSha256(),
				allowance.canonicalRootSha256(),
				projection.rootSha256(),
				failure.localProjectionRootSha256(),
				failure.optimizerResultRootSha256(),
				failure.failingPadId(),
				failure.rejections(),
				failure.budgetSlice(),
				failure.evaluatedCandidates(),
				failure.cellVisits()
			);
		}

		// The sealed PadOptimizationAttempt has only two forms, so reaching this line means a
		// selection exists.
		final PadOptimization pads = (PadOptimization) optimization;
		final TerracedCityOptimizer.Variant best = pads.selected();
		// Rechecks the final totals against the allowance, the policy and the absolute cap. This
		// includes the combination steps charged after local optimization.
		require(
			pads.evaluatedCandidates() <= allowance.remainingEvaluationAllowance()
				&& pads.evaluatedCandidates() <= optimizationPolicy.limits().maxEvaluations()
				&& pads.evaluatedCandidates() <= MAX_SEARCH_EVALUATIONS,
			"Exact pad evaluation budget exceeded"
		);
		require(
			pads.cellVisits() <= allowance.remainingCellVisitAllowance()
				&& pads.cellVisits() <= optimizationPolicy.limits().maxCellVisits()
				&& pads.cellVisits() <= MAX_SEARCH_CELL_VISITS,
			"Exact pad cell-visit budget exceeded"
		);
		// Revalidates the selected placement cell by cell against the exact patch, snapshot write
		// volume, water caps and finite-pad plans, and builds the resolved pad records.
		final ResolvedPadClosure resolved = resolvedPads(
			specs,
			requests,
			best,
			evidence.snapshot(),
			evidence.terrain(),
			derivation.exactPatch(),
			caps
		);
		// The Receipt constructor repeats its own closure checks and computes the receipt root, so
		// any inconsistent field throws here.
		final Receipt receipt = new Receipt(
			coarse.rootSha256(),
			exactIntent.rootSha256(),
			derivation.rootSha256(),
			evidence.basis().rootSha256(),
			coarse.catalogDemandReceiptRootSha256(),
			coarse.coarseSurveyReceiptRootSha256(),
			exactIntent.exactSourceDescriptorRootSha256(),
			exactIntent.readClosure().rootSha256(),
			derivation.naturalTerrainProfileRootSha256(),
			derivation.terraceTerrainSnapshotRootSha256(),
			optimizationPolicy.canonicalRootSha256(),
			caps,
			evidence.terrain(),
			finitePadSpecifications,
			projection.rootSha256(),
			projection.columnCount(),
			projection.layerCount(),
			requests,
			resolved.pads(),
			resolved.finitePadSubbases(),
			resolved.surfaceWaterCaps(),
			best.costs(),
			best.score(),
			best.canonicalDigest(),
			pads.resultRootSha256(),
			pads.budgetSlices(),
			pads.evaluatedCandidates(),
			pads.cellVisits()
		);
		// Carries the allowance that bounded this solve, so a caller can derive the next attempt's
		// allowance with WorkAllowance.after.
		return new ResolvedAttempt(receipt, allowance);
	}

	/**
	 * Rejects an allowance above the policy's own limits or the absolute caps. The WorkAllowance
	 * constructor checks only the absolute caps and positivity.
	 */
	private static void validateWorkAllowance(
		final TerrainOptimizationPolicy policy,
		final WorkAllowance allowance
	) {
		require(
			allowance.remainingEvaluationAllowance() <= policy.limits().maxEvaluations()
				&& allowance.remainingEvaluationAllowance() <= MAX_SEARCH_EVALUATIONS,
			"Exact pad work allowance exceeds the evaluation policy"
		);
		require(
			allowance.remainingCellVisitAllowance() <= policy.limits().maxCellVisits()
				&& allowance.remainingCellVisitAllowance() <= MAX_SEARCH_CELL_VISITS,
			"Exact pad work allowance exceeds the cell-visit policy"
		);
	}

	/**
	 * The classification must be non-authorizing, must match its own recomputed root, and must be
	 * bound to this snapshot, terrain and policy. Its listed patch roots only need to include this
	 * patch's root, not equal it.
	 */
	private static void validateSurfaceWaterCapClassification(
		final TerraceTerrainSnapshot snapshot,
		final NaturalTerrainProfile terrain,
		final ExactTerrainPatch exactPatch,
		final TerrainOptimizationPolicy policy,
		final ExactSurfaceWaterPadCaps.Result capResult
	) {
		require(
			!capResult.runtimeEligible()
				&& !capResult.authorizesMaterialization()
				&& capResult.rootSha256().equals(capResult.canonicalRootSha256()),
			"Surface-water cap classification has invalid authority or root"
		);
		require(
			capResult.terrainSnapshotRootSha256().equals(snapshot.rootSha256())
				&& capResult.naturalTerrainProfileRootSha256().equals(terrain.canonicalDigest())
				&& capResult.exactTerrainPatchRootSha256().stream().anyMatch(exactPatch.rootSha256()::equals)
				&& capResult.optimizationPolicyRootSha256().equals(policy.canonicalRootSha256())
				&& capResult.componentAreaLimit() == policy.limits().minimumUsableArea(),
			"Surface-water cap classification differs from its bound exact evidence"
		);
	}

	/**
	 * Checks stage, status and authority flags on every input, then a chain of root equalities. A
	 * broken link anywhere throws before any terrain work starts.
	 */
	private static BoundEvidence validateEvidence(
		final TerracedCoarseLayoutSolver.Receipt coarse,
		final ExactTerrainDerivationIntent intent,
		final ExactTerraceTerrainSnapshotDerivation.Receipt derivation
	) {
		final TerracedCityPlanningBasis basis = Objects.requireNonNull(
			coarse.planningBasis(),
			"coarse-layout planning basis"
		);
		// Each input must still be provisional and must neither be runtime-eligible nor authorize
		// materialization. The resolver only accepts non-authorizing evidence.
		require(
			coarse.stage() == TerracedCoarseLayoutSolver.Stage.COARSE_LAYOUT_SELECTION
				&& coarse.status() == TerracedCoarseLayoutSolver.Status.PROVISIONAL_NON_AUTHORIZING
				&& !coarse.runtimeEligible()
				&& !coarse.authorizesMaterialization(),
			"Coarse-layout receipt has an ineligible stage or authority"
		);
		require(
			intent.stage() == ExactTerrainDerivationIntent.Stage.EXACT_DERIVATION_INTENT
				&& !intent.runtimeEligible()
				&& !intent.authorizesMaterialization(),
			"Exact-terrain intent has an ineligible stage or authority"
		);
		require(
			derivation.status() == ExactTerrainPatch.Status.PROVISIONAL_NON_AUTHORIZING
				&& !derivation.runtimeEligible()
				&& !derivation.authorizesMaterialization(),
			"Exact terrace snapshot has an ineligible stage or authority"
		);
		require(
			!basis.runtimeEligible()
				&& !basis.authorizesMaterialization(),
			"Planning basis unexpectedly authorizes runtime work"
		);
		require(
			!coarse.catalogDemandReceipt().runtimeEligible()
				&& !coarse.catalogDemandReceipt().authorizesMaterialization(),
			"Catalog-demand receipt unexpectedly authorizes runtime work"
		);
		// Reference identity, not equals. The intent must hold the very planning basis object that
		// the coarse layout holds.
		require(
			intent.planningBasis() == basis,
			"Exact-terrain intent does not retain the coarse layout's planning object"
		);
		// Each stored root must equal its recomputed canonical root. This detects a receipt whose
		// fields no longer match its recorded root.
		requireRootEquals(coarse.rootSha256(), coarse.canonicalRootSha256(), "coarse-layout receipt");
		requireRootEquals(intent.rootSha256(), intent.canonicalRootSha256(), "exact-terrain intent");
		requireRootEquals(
			derivation.rootSha256(),
			derivation.canonicalRootSha256(),
			"exact terrace snapshot derivation"
		);
		// Cross-links the coarse layout, intent and derivation. Each shared upstream root
		// (planning basis, catalog demand, coarse survey, source descriptor, read closure, feature
		// policy) must agree on both sides.
		requireRootEquals(
			coarse.rootSha256(),
			intent.coarseLayoutReceiptRootSha256(),
			"coarse-layout/intent"
		);
		requireRootEquals(
			coarse.planningBasisRootSha256(),
			basis.rootSha256(),
			"coarse-layout/planning basis"
		);
		requireRootEquals(
			intent.planningBasisRootSha256(),
			basis.rootSha256(),
			"intent/planning basis"
		);
		requireRootEquals(
			coarse.catalogDemandReceiptRootSha256(),
			coarse.catalogDemandReceipt().rootSha256(),
			"coarse-layout/catalog demand"
		);
		requireRootEquals(
			intent.catalogDemandReceiptRootSha256(),
			coarse.catalogDemandReceiptRootSha256(),
			"intent/catalog demand"
		);
		requireRootEquals(
			coarse.coarseSurveyReceiptRootSha256(),
			coarse.coarseSurvey().receipt().rootSha256(),
			"coarse-layout/coarse survey"
		);
		requireRootEquals(
			intent.coarseSurveyReceiptRootSha256(),
			coarse.coarseSurveyReceiptRootSha256(),
			"intent/coarse survey"
		);
		requireRootEquals(
			derivation.exactTerrainDerivationIntentRootSha256(),
			intent.rootSha256(),
			"snapshot derivation/intent"
		);
		requireRootEquals(
			derivation.planningBasisRootSha256(),
			basis.rootSha256(),
			"snapshot derivation/planning basis"
		);
		requireRootEquals(
			derivation.coarseSurveyReceiptRootSha256(),
			intent.coarseSurveyReceiptRootSha256(),
			"snapshot derivation/coarse survey"
		);
		requireRootEquals(
			derivation.exactSourceDescriptorRootSha256(),
			intent.exactSourceDescriptorRootSha256(),
			"snapshot derivation/exact source descriptor"
		);
		requireRootEquals(
			derivation.exactReadClosureRootSha256(),
			intent.readClosure().rootSha256(),
			"snapshot derivation/read closure"
		);
		requireRootEquals(
			derivation.exactFeaturePolicyRootSha256(),
			basis.featurePolicy().rootSha256(),
			"snapshot derivation/feature policy"
		);
		// List equality, so the derivation must carry the intent's intervention zones in the same
		// order, not just the same set.
		require(
			derivation.interventionIntent().equals(intent.interventionZones()),
			"Snapshot derivation intervention intent differs from the exact intent"
		);
		// Snapshot and natural terrain are pulled from the derivation only after the derivation's
		// own roots are bound to the intent.
		final TerraceTerrainSnapshot snapshot = Objects.requireNonNull(
			derivation.snapshot(),
			"exact terrace terrain snapshot"
		);
		final NaturalTerrainProfile terrain = Objects.requireNonNull(
			snapshot.naturalTerrain(),
			"exact natural terrain profile"
		);
		requireRootEquals(
			derivation.terraceTerrainSnapshotRootSha256(),
			snapshot.rootSha256(),
			"snapshot derivation/terrace snapshot"
		);
		requireRootEquals(
			derivation.naturalTerrainProfileRootSha256(),
			terrain.canonicalDigest(),
			"snapshot derivation/natural terrain"
		);
		// The snapshot holds only distinct boxes in sorted order, so two intervention zones
		// sharing one box appear once here.
		require(
			snapshot.interventionZones().equals(
				derivation.interventionIntent().stream()
					.map(ExactTerraceTerrainSnapshotDerivation.InterventionZone::box)
					.distinct()
					.sorted()
					.toList()
			),
			"Terrace snapshot intervention zones differ from their bound intent"
		);
		// Bundles the three objects all later steps use, so they are read from one verified place.
		return new BoundEvidence(basis, snapshot, terrain);
	}

	/**
	 * Builds one spec per building pad and public-space pad. Building pads fetch their catalog
	 * evidence through the coarse layout's demand receipt.
	 */
	private static List<PadSpec> padSpecs(
		final TerracedCoarseLayoutSolver.Receipt coarse,
		final String naturalTerrainProfileRootSha256
	) {
		requireRoot(naturalTerrainProfileRootSha256, "natural terrain profile");
		// addExact guards the sum. A layout with zero pads also fails here because the count must
		// be at least one.
		final int specCount = Math.addExact(coarse.buildingPads().size(), coarse.publicSpaces().size());
		require(specCount >= 1 && specCount <= MAX_PAD_COUNT, "Exact pad count exceeds the absolute budget");
		final ArrayList<PadSpec> specs = new ArrayList<>(specCount);
		for (final TerracedCoarseLayoutSolver.BuildingPad pad : coarse.buildingPads()) {
			specs.add(PadSpec.building(
				pad,
				coarse.catalogDemandReceipt().requireDemand(pad.demandId()).catalogBuilding(),
				naturalTerrainProfileRootSha256
			));
		}
		for (final TerracedCoarseLayoutSolver.PublicSpacePad pad : coarse.publicSpaces()) {
			specs.add(PadSpec.publicSpace(pad));
		}

		// Sorting before the duplicate check fixes the order for every later map and hash.
		specs.sort(PAD_ORDER);
		final Set<String> ids = new HashSet<>();
		for (final PadSpec spec : specs) {
			// A repeated ID throws rather than letting a later TreeMap silently keep only one of
			// the two pads.
			require(ids.add(spec.id()), "Duplicate coarse pad ID: " + spec.id());
		}
		// Returns an unmodifiable list, so callers cannot change the canonical order after
		// validation.
		return List.copyOf(specs);
	}

	/**
	 * Collects finite-pad specifications for the pads that have one. Only FOOTPRINT_FILL building
	 * pads produce a specification, and all others are skipped.
	 */
	private static Map<String, ExactFinitePadSubbase.Specification> finitePadSpecifications(
		final List<PadSpec> specs
	) {
		// A TreeMap keeps the specifications in pad ID order for hashing. The put-returns-null
		// check rejects a repeated pad ID.
		final TreeMap<String, ExactFinitePadSubbase.Specification> specifications = new TreeMap<>();
		for (final PadSpec spec : specs) {
			if (spec.finitePadSpecification() == null) {
				continue;
			}

			require(
				specifications.put(spec.id(), spec.finitePadSpecification()) == null,
				"Duplicate finite-pad specification: " + spec.id()
			);
		}

		// Returns a read-only view of the map.
		return Collections.unmodifiableMap(specifications);
	}

	/**
	 * Projects the catalog FOOTPRINT_FILL foundation bounds through the pad
	 * rotation into world block bounds inside the coarse pad.
	 */
	static ExactFinitePadSubbase.Bounds projectFinitePadFoundationBounds(
		final TerracedCoarseLayoutSolver.BuildingPad pad,
		final TerracedCatalogDemandReceipt.CatalogBuildingEvidence evidence
	) {
		// Both inputs are required because the foundation bounds are only meaningful for a pad
		// that is bound to this exact catalog evidence.
		Objects.requireNonNull(pad, "coarse building pad");
		Objects.requireNonNull(evidence, "catalog building evidence");
		final CityBuildingMetadataAdapter.Profile profile = evidence.profile();
		// Pad and evidence must agree on building, multibuilding and evidence root. Otherwise the
		// foundation of one catalog entry could be projected onto another building's pad.
		require(
			pad.buildingId().equals(evidence.buildingId())
				&& pad.multibuildingId().equals(evidence.multibuildingId())
				&& pad.catalogBuildingEvidenceRootSha256().equals(evidence.rootSha256()),
			"Finite-pad projection differs from root-bound catalog evidence"
		);
		// EAST and WEST are a quarter turn and swap width and depth; every other direction keeps
		// them. For example, a 2 by 3 tile building rotated EAST must sit on a 3 by 2 tile pad.
		final int quarterTurns = pad.rotation() == CityBuildingMetadataAdapter.Direction.EAST
			|| pad.rotation() == CityBuildingMetadataAdapter.Direction.WEST
			? 1
			: 0;
		final int rotatedWidthTiles = quarterTurns == 0 ? evidence.widthTiles() : evidence.depthTiles();
		final int rotatedDepthTiles = quarterTurns == 0 ? evidence.depthTiles() : evidence.widthTiles();
		require(
			pad.widthTiles() == rotatedWidthTiles && pad.depthTiles() == rotatedDepthTiles,
			"Finite-pad projection differs from rotated native tile dimensions"
		);
		// Only FOOTPRINT_FILL foundations carry the local bounds projected below. Any other type
		// is rejected here.
		require(
			profile.foundation().type()
				== CityBuildingMetadataAdapter.FoundationType.FOOTPRINT_FILL,
			"Finite-pad bounds require FOOTPRINT_FILL catalog semantics"
		);
		final CityBuildingMetadataAdapter.LocalBounds authorityBounds = profile.foundation().bounds().orElseThrow(
			() -> new IllegalArgumentException("FOOTPRINT_FILL catalog foundation lacks exact bounds")
		);
		// Native footprint tile counts are scaled by 16, the same factor ResolvedBuildingPad
		// requires between tile and block dimensions.
		final int nativeWidthNodes = Math.multiplyExact(profile.nativeFootprint().dimX(), 16);
		final int nativeDepthNodes = Math.multiplyExact(profile.nativeFootprint().dimZ(), 16);
		// All four corners are projected because a rotation can move any corner into the minimum
		// position. The min and max over them give the rotated axis-aligned box.
		final List<CatalogPlacementTransform.HorizontalPosition> corners = List.of(
			CatalogPlacementTransform.projectHorizontal(
				authorityBounds.minimum().x(),
				authorityBounds.minimum().z(),
				nativeWidthNodes,
				nativeDepthNodes,
				pad.rotation()
			),
			CatalogPlacementTransform.projectHorizontal(
				authorityBounds.minimum().x(),
				authorityBounds.maximum().z(),
				nativeWidthNodes,
				nativeDepthNodes,
				pad.rotation()
			),
			CatalogPlacementTransform.projectHorizontal(
				authorityBounds.maximum().x(),
				authorityBounds.minimum().z(),
				nativeWidthNodes,
				nativeDepthNodes,
				pad.rotation()
			),
			CatalogPlacementTransform.projectHorizontal(
				authorityBounds.maximum().x(),
				authorityBounds.maximum().z(),
				nativeWidthNodes,
				nativeDepthNodes,
				pad.rotation()
			)
		);
		// Projected offsets are relative to the pad's minimum corner. Exclusive maxima add one.
		// For example, offsets 2 to 13 on a pad at minX 100 give x bounds from 102 up to 114
		// exclusive.
		final int minimumX = Math.addExact(
			pad.bounds().minX(),
			corners.stream().mapToInt(CatalogPlacementTransform.HorizontalPosition::x).min().orElseThrow()
		);
		final int maximumXExclusive = Math.addExact(Math.addExact(
			pad.bounds().minX(),
			corners.stream().mapToInt(CatalogPlacementTransform.HorizontalPosition::x).max().orElseThrow()
		), 1);
		final int minimumZ = Math.addExact(
			pad.bounds().minZ(),
			corners.stream().mapToInt(CatalogPlacementTransform.HorizontalPosition::z).min().orElseThrow()
		);
		final int maximumZExclusive = Math.addExact(Math.addExact(
			pad.bounds().minZ(),
			corners.stream().mapToInt(CatalogPlacementTransform.HorizontalPosition::z).max().orElseThrow()
		), 1);
		final ExactFinitePadSubbase.Bounds bounds = new ExactFinitePadSubbase.Bounds(
			minimumX,
			maximumXExclusive,
			minimumZ,
			maximumZExclusive
		);
		// The projected foundation must stay inside the coarse pad, so later checks against it
		// never reach cells the pad does not own.
		require(
			bounds.minimumX() >= pad.bounds().minX()
				&& bounds.maximumXExclusive() <= pad.bounds().maxXExclusive()
				&& bounds.minimumZ() >= pad.bounds().minZ()
				&& bounds.maximumZExclusive() <= pad.bounds().maxZExclusive(),
			"Projected catalog foundation escapes its coarse pad"
		);
		return bounds;
	}

	/**
	 * Checks the pinned policy against the absolute caps and the real terrain size before any
	 * enumeration allocates memory.
	 */
	private static void validateAbsoluteBudgets(
		final int specCount,
		final NaturalTerrainProfile terrain,
		final TerrainOptimizationPolicy policy
	) {
		final TerrainOptimizationPolicy.Limits limits = policy.limits();
		// The actual pad count must fit the policy, and the policy must itself stay under the
		// absolute pad cap.
		require(specCount <= limits.maxPads(), "Exact pad count exceeds the pinned optimization budget");
		require(limits.maxPads() <= MAX_PAD_COUNT, "Pinned pad budget exceeds the absolute resolver cap");
		require(
			limits.maxColumns() <= 1048576,
			"Pinned column budget exceeds the absolute resolver cap"
		);
		require(
			limits.maxLayers() <= 8388608L,
			"Pinned layer budget exceeds the absolute resolver cap"
		);
		require(
			limits.maxOriginsPerPad() <= 65536,
			"Pinned origin budget exceeds the request parser cap"
		);
		require(
			limits.maxEvaluations() <= MAX_SEARCH_EVALUATIONS,
			"Pinned evaluation budget exceeds the absolute resolver cap"
		);
		require(
			limits.maxCellVisits() <= MAX_SEARCH_CELL_VISITS,
			"Pinned cell-visit budget exceeds the absolute resolver cap"
		);

		// Layers are summed column by column and checked after each column, so an oversized
		// terrain fails as soon as the running total passes the cap rather than after a full scan.
		require(
			terrain.columns().size() <= 1048576,
			"Exact natural terrain exceeds the absolute column budget"
		);
		long layerCount = 0L;
		for (final NaturalTerrainProfile.Column column : terrain.columns().values()) {
			layerCount = Math.addExact(layerCount, column.layers().size());
			require(
				layerCount <= 8388608L,
				"Exact natural terrain exceeds the absolute layer budget"
			);
		}
	}

	/**
	 * Indexes the intent's zones by ID and finds each pad's zone under the pad ID with an "/exact"
	 * suffix. The zone's owner, PAD semantic and bounds must match the coarse pad.
	 */
	private static TreeMap<String, ExactTerrainDerivationIntent.CandidateZone> padZones(
		final ExactTerrainDerivationIntent intent,
		final List<PadSpec> specs
	) {
		final TreeMap<String, ExactTerrainDerivationIntent.CandidateZone> intentZones = new TreeMap<>();
		for (final ExactTerrainDerivationIntent.CandidateZone zone : intent.candidateZones()) {
			// A repeated zone ID throws here, before the lookup could silently use only one of the
			// two zones.
			require(intentZones.put(zone.id(), zone) == null, "Duplicate exact candidate-zone ID: " + zone.id());
		}

		final TreeMap<String, ExactTerrainDerivationIntent.CandidateZone> padZones = new TreeMap<>();
		for (final PadSpec spec : specs) {
			final ExactTerrainDerivationIntent.CandidateZone zone = intentZones.get(spec.id() + "/exact");
			require(zone != null, "Missing exact intervention zone for coarse pad: " + spec.id());
			require(
				zone.ownerKind() == spec.ownerKind()
					&& zone.ownerId().equals(spec.ownerId())
					&& zone.semantic() == ExactTerraceTerrainSnapshotDerivation.Semantic.PAD
					&& zone.bounds().equals(spec.bounds().asSurveyBounds()),
				"Exact pad intervention differs from its coarse pad: " + spec.id()
			);
			padZones.put(spec.id(), zone);
		}
		// Each spec took a different zone, so if the total count of PAD zones equals the spec
		// count, no PAD zone exists without a pad.
		require(
			intent.candidateZones().stream()
				.filter(zone -> zone.semantic() == ExactTerraceTerrainSnapshotDerivation.Semantic.PAD)
				.count() == specs.size(),
			"Exact intent contains an unexpected or missing pad intervention"
		);
		return padZones;
	}

	/**
	 * Compares the intent's intervention zones with the derivation's by ID, then checks each pad
	 * zone has a bound volume with the same owner, PAD semantic and horizontal extent.
	 */
	private static void validateInterventionBindings(
		final List<PadSpec> specs,
		final Map<String, ExactTerrainDerivationIntent.CandidateZone> padZones,
		final ExactTerrainDerivationIntent intent,
		final ExactTerraceTerrainSnapshotDerivation.Receipt derivation
	) {
		final TreeMap<String, ExactTerraceTerrainSnapshotDerivation.InterventionZone> exactZones =
			new TreeMap<>();
		for (final ExactTerraceTerrainSnapshotDerivation.InterventionZone zone :
			intent.interventionZones()) {
			require(
				exactZones.put(zone.id(), zone) == null,
				"Duplicate exact intervention-zone ID: " + zone.id()
			);
		}
		final TreeMap<String, ExactTerraceTerrainSnapshotDerivation.InterventionZone> boundZones =
			new TreeMap<>();
		for (final ExactTerraceTerrainSnapshotDerivation.InterventionZone zone :
			derivation.interventionIntent()) {
			require(
				boundZones.put(zone.id(), zone) == null,
				"Duplicate snapshot intervention-zone ID: " + zone.id()
			);
		}
		// Map equality, so it ignores order, unlike the list comparison in validateEvidence. Both
		// checks are needed.
		require(
			exactZones.equals(boundZones),
			"Snapshot intervention-zone objects differ from the exact intent"
		);

		// Each pad must have a matching exact owner, semantic, and horizontal
		// intervention in the bound snapshot.
		for (final PadSpec spec : specs) {
			final ExactTerrainDerivationIntent.CandidateZone exactZone = padZones.get(spec.id());
			final ExactTerraceTerrainSnapshotDerivation.InterventionZone boundZone =
				exactZones.get(exactZone.id());
			require(
				boundZone != null
					&& boundZone.ownerId().equals(exactZone.ownerId())
					&& boundZone.semantic() == ExactTerraceTerrainSnapshotDerivation.Semantic.PAD
					&& sameHorizontalBounds(exactZone, boundZone.box()),
				"Bound snapshot has no exact intervention volume for pad: " + spec.id()
			);
		}
	}

	/**
	 * Snapshot boxes store inclusive maxima while candidate zones store exclusive ones, hence the
	 * plus one. For example, a box from x 10 to 25 matches zone x bounds from 10 to 26 exclusive.
	 */
	private static boolean sameHorizontalBounds(
		final ExactTerrainDerivationIntent.CandidateZone zone,
		final CityReservations.Box box
	) {
		return box.minX() == zone.bounds().minX()
			&& box.minZ() == zone.bounds().minZ()
			&& Math.addExact(box.maxX(), 1) == zone.bounds().maxXExclusive()
			&& Math.addExact(box.maxZ(), 1) == zone.bounds().maxZExclusive();
	}

	/**
	 * For each pad, enumerates every origin at which the full real footprint still fits inside its
	 * zone. Per-pad and aggregate origin and footprint budgets are enforced along the way.
	 */
	private static List<TerrainPadRequest> requests(
		final List<PadSpec> specs,
		final Map<String, ExactTerrainDerivationIntent.CandidateZone> padZones,
		final TerrainOptimizationPolicy optimizationPolicy
	) {
		final ArrayList<TerrainPadRequest> requests = new ArrayList<>(specs.size());
		long totalOrigins = 0L;
		long totalReferences = 0L;
		for (final PadSpec spec : specs) {
			final ExactTerrainDerivationIntent.CandidateZone zone = padZones.get(spec.id());
			// The last legal origin leaves exactly the width inside the exclusive bound. For
			// example, zone x from 0 to 20 exclusive with width 16 gives origins x 0 through 4.
			final int maximumX = Math.subtractExact(zone.bounds().maxXExclusive(), spec.width());
			final int maximumZ = Math.subtractExact(zone.bounds().maxZExclusive(), spec.depth());
			final int minimumX = zone.bounds().minX();
			final int minimumZ = zone.bounds().minZ();
			// A zone narrower than the pad in either axis yields no origin and throws rather than
			// producing an empty request.
			require(
				maximumX >= minimumX && maximumZ >= minimumZ,
				"Exact intervention cannot contain its real pad dimensions: " + spec.id()
			);

			// Origins form a full grid. With five x values and five z values the count is 25. Long
			// arithmetic prevents overflow before the cap check.
			final long originCount = Math.multiplyExact(
				Math.addExact((long) maximumX - minimumX, 1L),
				Math.addExact((long) maximumZ - minimumZ, 1L)
			);
			// The per-pad cap is the smaller of the policy limit and 65,536.
			require(
				originCount <= optimizationPolicy.limits().maxOriginsPerPad()
					&& originCount <= 65536L,
				"Exact pad origin count exceeds its pinned budget: " + spec.id()
			);
			totalOrigins = Math.addExact(totalOrigins, originCount);
			require(
				totalOrigins <= MAX_TOTAL_ORIGIN_REFERENCES,
				"Aggregate exact pad-origin budget exceeded"
			);

			// Counts the footprint cells the optimizer could touch for this pad. For example, 25
			// origins times a 16 by 16 pad gives 6,400 references.
			final long footprintReferences = Math.multiplyExact(
				originCount,
				Math.multiplyExact((long) spec.width(), spec.depth())
			);
			totalReferences = Math.addExact(totalReferences, footprintReferences);
			require(
				totalReferences <= MAX_TOTAL_FOOTPRINT_REFERENCES,
				"Aggregate exact pad-footprint budget exceeded"
			);

			final ArrayList<NaturalTerrainProfile.Cell> origins = new ArrayList<>(
				Math.toIntExact(originCount)
			);
			// Long loop counters keep the inclusive loop from wrapping when a bound sits at
			// Integer.MAX_VALUE. Origins are listed x-major, then z, and this order flows into
			// every request hash.
			for (long x = minimumX; x <= maximumX; x++) {
				for (long z = minimumZ; z <= maximumZ; z++) {
					origins.add(new NaturalTerrainProfile.Cell((int) x, (int) z));
				}
			}
			requests.add(new TerrainPadRequest(spec.id(), spec.width(), spec.depth(), origins));
		}
		// Specs are already ID-sorted, so this re-sort is a guard. optimizePads rejects requests
		// in any other order.
		requests.sort(Comparator.comparing(TerrainPadRequest::id));
		return List.copyOf(requests);
	}

	/**
	 * Builds one terrain profile holding exactly the footprint and halo columns of all candidate
	 * origins. It then checks that every column equals its exact-terrain source.
	 */
	private static PadTerrainProjection projectPadTerrain(
		final NaturalTerrainProfile exactTerrain,
		final TerraceTerrainSnapshot snapshot,
		final ExactTerrainDerivationIntent intent,
		final List<TerrainPadRequest> requests,
		final TerrainOptimizationPolicy optimizationPolicy
	) {
		final TreeSet<NaturalTerrainProfile.Cell> cells = projectionCells(
			requests,
			optimizationPolicy.limits().maxColumns(),
			MAX_TOTAL_PROJECTION_REFERENCES,
			"Pad terrain projection"
		);
		final TreeMap<NaturalTerrainProfile.Cell, NaturalTerrainProfile.Column> columns = new TreeMap<>();
		long layerCount = 0L;
		for (final NaturalTerrainProfile.Cell cell : cells) {
			final NaturalTerrainProfile.Column column = exactTerrain.columns().get(cell);
			// Every needed cell, halo included, must exist in the exact terrain. A missing column
			// means the exact capture does not cover a candidate footprint.
			require(column != null, "Pad terrain projection is missing an exact source column: " + cell);
			layerCount = Math.addExact(layerCount, column.layers().size());
			require(
				layerCount <= 8388608L,
				"Pad terrain projection absolute LAYER_BUDGET exceeded"
			);
			// Cells come from a set, so a repeated put would indicate broken cell ordering. It
			// throws rather than overwrite.
			require(columns.put(cell, column) == null, "Pad terrain projection contains a duplicate column");
		}

		final String sourceRootSha256 = projectionSourceRoot(
			exactTerrain,
			snapshot,
			intent,
			requests,
			cells
		);
		// The projection keeps the exact terrain's Y range, so height checks against it match
		// checks against the full terrain.
		final NaturalTerrainProfile projected = new NaturalTerrainProfile(
			sourceRootSha256,
			exactTerrain.minimumY(),
			exactTerrain.maximumY(),
			columns
		);
		// Guards against the profile constructor dropping or replacing any column: same key set,
		// and each column equal to its source.
		require(
			projected.columns().keySet().equals(cells),
			"Pad terrain projection lost a required exact column"
		);
		for (final NaturalTerrainProfile.Cell cell : cells) {
			require(
				projected.columns().get(cell).equals(exactTerrain.columns().get(cell)),
				"Pad terrain projection changed exact source evidence"
			);
		}
		final String rootSha256 = projected.canonicalDigest();
		requireRoot(rootSha256, "pad terrain projection");
		return new PadTerrainProjection(projected, rootSha256, projected.columns().size(), layerCount);
	}

	/**
	 * Hashes the inputs that decide which columns a projection holds: the upstream roots, each
	 * request with its origins in list order, and the required cells in sorted order. Reordering
	 * origins changes this root.
	 */
	private static String projectionSourceRoot(
		final NaturalTerrainProfile exactTerrain,
		final TerraceTerrainSnapshot snapshot,
		final ExactTerrainDerivationIntent intent,
		final List<TerrainPadRequest> requests,
		final Set<NaturalTerrainProfile.Cell> cells
	) {
		final MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
		field(digest, "schema", "dtc-cities:exact-pad-terrain-projection-source:v1");
		field(digest, "exact_natural_terrain_root_sha256", exactTerrain.canonicalDigest());
		field(digest, "terrace_terrain_snapshot_root_sha256", snapshot.rootSha256());
		field(digest, "exact_terrain_derivation_intent_root_sha256", intent.rootSha256());
		field(digest, "request_count", requests.size());
		for (final TerrainPadRequest request : requests) {
			field(digest, "request_id", request.id());
			field(digest, "request_width", request.width());
			field(digest, "request_depth", request.depth());
			field(digest, "request_origin_count", request.candidateOrigins().size());
			for (final NaturalTerrainProfile.Cell origin : request.candidateOrigins()) {
				field(digest, "request_origin_x", origin.x());
				field(digest, "request_origin_z", origin.z());
			}
		}
		field(digest, "required_column_count", cells.size());
		for (final NaturalTerrainProfile.Cell cell : cells) {
			field(digest, "required_column_x", cell.x());
			field(digest, "required_column_z", cell.z());
		}
		return HexFormat.of().formatHex(digest.digest());
	}

	/**
	 * Collects each footprint cell at every candidate origin plus its four cardinal neighbours.
	 * With 25 origins of a 16 by 16 pad this makes 32,000 insertions but only 480 distinct cells:
	 * a 20 by 20 square plus four 20-cell edges.
	 */
	private static TreeSet<NaturalTerrainProfile.Cell> projectionCells(
		final List<TerrainPadRequest> requests,
		final int maxColumns,
		final long workLimit,
		final String phase
	) {
		final TreeSet<NaturalTerrainProfile.Cell> cells = new TreeSet<>();
		long visited = 0L;
		for (final TerrainPadRequest request : requests) {
			for (final NaturalTerrainProfile.Cell origin : request.candidateOrigins()) {
				for (int padX = 0; padX < request.width(); padX++) {
					for (int padZ = 0; padZ < request.depth(); padZ++) {
						final NaturalTerrainProfile.Cell xz = origin.offset(padX, padZ);
						visited = addProjectionCell(cells, xz, visited, maxColumns, workLimit, phase);
						for (final int[] delta : CARDINAL_DIRECTIONS) {
							visited = addProjectionCell(
								cells,
								xz.offset(delta[0], delta[1]),
								visited,
								maxColumns,
								workLimit,
								phase
							);
						}
					}
				}
			}
		}
		// Fails when no cell was added at all.
		require(!cells.isEmpty(), phase + " is empty");
		return cells;
	}

	/**
	 * Counts the insertion before the set add, so duplicates still spend work. The column count is
	 * checked after the add against both the policy and the absolute cap.
	 */
	private static long addProjectionCell(
		final Set<NaturalTerrainProfile.Cell> cells,
		final NaturalTerrainProfile.Cell cell,
		final long visited,
		final int maxColumns,
		final long workLimit,
		final String phase
	) {
		final long next = Math.incrementExact(visited);
		require(next <= workLimit, phase + " work budget exceeded");
		cells.add(cell);
		require(
			cells.size() <= maxColumns
				&& cells.size() <= 1048576,
			phase + " exceeds the pinned column budget"
		);
		return next;
	}

	/**
	 * Optimizes pads one by one with a shrinking shared budget, stops at the first infeasible pad,
	 * combines the per-pad variants with a beam search, and finally checks retaining rims on the
	 * chosen combination.
	 */
	private static PadOptimizationAttempt optimizePads(
		final PadTerrainProjection projection,
		final List<TerrainPadRequest> requests,
		final TerrainOptimizationPolicy optimizationPolicy,
		final WorkAllowance allowance,
		final ExactSurfaceWaterPadCaps.Result surfaceWaterCaps,
		final Map<String, ExactFinitePadSubbase.Specification> finitePadSpecifications,
		final String naturalTerrainProfileRootSha256,
		final ExactTerrainPatch exactPatch
	) {
		// Requests must already be in ID order. Combination order and hashes depend on it even
		// though execution order differs.
		final List<TerrainPadRequest> deterministicRequests =
			requests.stream().sorted(Comparator.comparing(TerrainPadRequest::id)).toList();
		require(
			deterministicRequests.equals(requests),
			"Pad requests are not in canonical order"
		);

		final ArrayList<LocalPadOptimization> variantsByPad =
			new ArrayList<>(deterministicRequests.size());
		final ArrayList<OptimizerBudgetSlice> budgetSlices =
			new ArrayList<>(deterministicRequests.size());
		final ArrayList<PadOptimizationPart> parts =
			new ArrayList<>(deterministicRequests.size());
		// One running ledger shared by all local runs. The combination steps later charge to it as
		// well.
		long spentEvaluations = 0L;
		long spentCellVisits = 0L;
		// Solve cheap pads (smallest footprint times origin count) first.
		final List<TerrainPadRequest> executionOrder = localOptimizationOrder(deterministicRequests);
		for (final TerrainPadRequest request : executionOrder) {
			// The local view holds only this request's footprints and halo, so this pad's
			// optimizer run sees no other pad's terrain.
			final PadTerrainProjection localProjection = projectRequestTerrain(
				projection,
				request,
				optimizationPolicy
			);
			// Replaces the evaluation and cell-visit limits with what is left of the allowance
			// after earlier pads. For example, an allowance of 1,000 with 640 spent gives this pad
			// 360.
			final TerrainOptimizationPolicy remainingOptimizationPolicy = remainingWorkPolicy(
				optimizationPolicy,
				allowance,
				spentEvaluations,
				spentCellVisits
			);
			final long evaluationsBefore = spentEvaluations;
			final long cellVisitsBefore = spentCellVisits;
			final ExactFinitePadSubbase.Specification finitePadSpecification =
				finitePadSpecifications.get(request.id());
			// Collects whatever the optimizer reports through its observer. It is logged only when
			// this pad fails.
			final List<Object> failureWitnesses = new ArrayList<>();
			final TerracedCityOptimizer.Result result =
				new TerracedCityOptimizer().optimizeObserved(
					localProjection.terrain(),
					List.of(request),
					remainingOptimizationPolicy,
					surfaceWaterCaps,
					finitePadSpecification == null
						? Map.of()
						: Map.of(request.id(), finitePadSpecification),
					naturalTerrainProfileRootSha256,
					failureWitnesses::add
				);
			// The optimizer must respect the reduced limits it was given. Exceeding them would let
			// one pad use work that the ledger cannot account for.
			require(
				result.evaluatedCandidates() <= remainingOptimizationPolicy.limits().maxEvaluations(),
				"Local optimizer exceeded its exact remaining evaluation budget"
			);
			require(
				result.cellVisits() <= remainingOptimizationPolicy.limits().maxCellVisits(),
				"Local optimizer exceeded its exact remaining cell-visit budget"
			);
			// addExact keeps the ledger from wrapping. Each total is then checked against all
			// three ceilings.
			spentEvaluations = Math.addExact(spentEvaluations, result.evaluatedCandidates());
			spentCellVisits = Math.addExact(spentCellVisits, result.cellVisits());
			require(
				spentEvaluations <= allowance.remainingEvaluationAllowance()
					&& spentEvaluations <= optimizationPolicy.limits().maxEvaluations()
					&& spentEvaluations <= MAX_SEARCH_EVALUATIONS,
				"Aggregate exact pad evaluation budget exceeded"
			);
			require(
				spentCellVisits <= allowance.remainingCellVisitAllowance()
					&& spentCellVisits <= optimizationPolicy.limits().maxCellVisits()
					&& spentCellVisits <= MAX_SEARCH_CELL_VISITS,
				"Aggregate exact pad cell-visit budget exceeded"
			);
			LOGGER.info(
				"DTC_TERRACED_PAD_WORK pad={} status={} evaluations={} cell_visits={} aggregate_visits={} visit_limit={} rejections={}",
				request.id(),
				result.status(),
				result.evaluatedCandidates(),
				result.cellVisits(),
				spentCellVisits,
				allowance.remainingCellVisitAllowance(),
				result.rejections()
			);
			// Records where this pad's work started in the global ledger, the ceilings, the local
			// limits and the actual spend. validateBudgetSlices and the Receipt recheck these
			// values.
			final OptimizerBudgetSlice slice = new OptimizerBudgetSlice(
				request.id(),
				"LOCAL_OPTIMIZER",
				optimizationPolicy.canonicalRootSha256(),
				remainingOptimizationPolicy.canonicalRootSha256(),
				evaluationsBefore,
				cellVisitsBefore,
				allowance.remainingEvaluationAllowance(),
				allowance.remainingCellVisitAllowance(),
				remainingOptimizationPolicy.limits().maxEvaluations(),
				remainingOptimizationPolicy.limits().maxCellVisits(),
				result.evaluatedCandidates(),
				result.cellVisits()
			);
			// An empty best result ends the whole attempt at this pad. Pads later in execution
			// order are never optimized.
			if (result.best().isEmpty()) {
				LOGGER.info(
					"DTC_TERRACED_PAD_FAILURE_WITNESS pad={} excerpt_limit=4 witnesses={}",
					request.id(),
					failureWitnesses.stream().limit(4L).toList()
				);
				// Throws for work exhaustion or non-geometric causes, so only real geometric
				// infeasibility reaches the return below.
				requireGeometricInfeasibility(request.id(), result);
				return new PadInfeasible(
					request.id(),
					localProjection.rootSha256(),
					result.canonicalDigest(),
					result.rejections(),
					slice,
					spentEvaluations,
					spentCellVisits
				);
			}

			// A success must be PROVISIONAL and not runtime-eligible, matching the non-authorizing
			// status of every input.
			require(
				result.status() == TerracedCityOptimizer.Status.PROVISIONAL
					&& !result.runtimeEligible(),
				"Exact pad optimizer returned an inconsistent successful status"
			);
			// The aggregate beam assumes no pad offers more variants than the beam width.
			require(
				result.variants().size() <= optimizationPolicy.limits().beamWidth(),
				"Local optimizer exceeded the pinned beam width"
			);
			// Each variant must contain exactly this one pad. A variant holding another pad would
			// break the per-level combination below.
			for (final TerracedCityOptimizer.Variant localVariant : result.variants()) {
				require(
					localVariant.pads().size() == 1
						&& localVariant.pads().getFirst().id().equals(request.id()),
					"Local optimizer returned a variant outside its bound pad"
				);
			}

			// Binds this pad's variant list to its local projection, its remaining-budget policy
			// and its optimizer result digest.
			final String variantSetRootSha256 = localVariantSetRoot(
				request.id(),
				localProjection.rootSha256(),
				remainingOptimizationPolicy,
				result
			);
			variantsByPad.add(new LocalPadOptimization(
				request.id(),
				localProjection.rootSha256(),
				result.variants()
			));
			budgetSlices.add(slice);
			parts.add(new PadOptimizationPart(
				request.id(),
				localProjection.rootSha256(),
				variantSetRootSha256,
				result.canonicalDigest(),
				slice.canonicalRootSha256(),
				result.evaluatedCandidates(),
				result.cellVisits()
			));
		}
		// Checks that the slices form a contiguous ledger in execution order before any
		// combination work is charged.
		validateBudgetSlices(budgetSlices, optimizationPolicy, allowance, executionOrder);
		// Restores ID order so the beam search and the part hashes do not depend on the
		// cheap-first execution order.
		variantsByPad.sort(Comparator.comparing(LocalPadOptimization::padId));
		parts.sort(Comparator.comparing(PadOptimizationPart::padId));

		// The beam starts with one empty state with zero costs and zero score. Each level then
		// adds exactly one pad.
		List<AggregateState> states = List.of(new AggregateState(
			List.of(),
			List.of(),
			new TerrainVariantCosts(0L, 0L, 0L, 0L, 0L, 0, 0L),
			0L
		));
		// Level by level in ID order, every surviving state is extended with every variant of the
		// next pad.
		for (final LocalPadOptimization pad : variantsByPad) {
			final ArrayList<AggregateState> expanded = new ArrayList<>();
			for (final AggregateState state : states) {
				for (final TerracedCityOptimizer.Variant variant : pad.variants()) {
					// Each extension costs one evaluation from the same ledger. The strict
					// comparison keeps the increment within the allowance.
					require(
						spentEvaluations < allowance.remainingEvaluationAllowance(),
						"Aggregate exact pad combination budget exceeded"
					);
					spentEvaluations = Math.incrementExact(spentEvaluations);
					final TerracedCityOptimizer.Pad candidate = variant.pads().getFirst();
					boolean overlaps = false;
					// Each pairwise overlap test costs one cell visit, and the loop stops at the
					// first overlap. For example, a state with three pads costs at most three
					// visits per variant.
					for (final TerracedCityOptimizer.Pad existing : state.pads()) {
						require(
							spentCellVisits < allowance.remainingCellVisitAllowance(),
							"Aggregate exact pad overlap-work budget exceeded"
						);
						spentCellVisits = Math.incrementExact(spentCellVisits);
						if (overlaps(existing, candidate)) {
							overlaps = true;
							break;
						}
					}
					if (overlaps) {
						continue;
					}

					// Skips a combination whose running cut, fill, gross form or wall height would
					// break the policy's totals, instead of throwing.
					final TerrainVariantCosts costs = addCosts(state.costs(), variant.costs());
					if (!withinAggregateCosts(costs, optimizationPolicy)) {
						continue;
					}
					final ArrayList<TerracedCityOptimizer.Pad> pads = new ArrayList<>(state.pads());
					pads.add(candidate);
					final ArrayList<ExactFinitePadSubbase.Plan> finitePadSubbases =
						new ArrayList<>(state.finitePadSubbases());
					finitePadSubbases.addAll(variant.finitePadSubbases());
					// The AggregateState constructor rejects two subbase plans with the same pad
					// ID.
					expanded.add(new AggregateState(
						List.copyOf(pads),
						List.copyOf(finitePadSubbases),
						costs,
						costs.score(optimizationPolicy.weights())
					));
				}
			}

			// If every extension overlaps or overruns the costs, the attempt throws. This is not
			// reported as an infeasible pad.
			require(!expanded.isEmpty(), "No overlap-free aggregate pad variant for " + pad.padId());
			// Keeps the beamWidth best states. For example, with beam width 2, two states times
			// three variants give six candidates and the two lowest scores survive.
			expanded.sort(ExactTerracePadResolver::compareAggregateStates);
			if (expanded.size() > optimizationPolicy.limits().beamWidth()) {
				expanded.subList(optimizationPolicy.limits().beamWidth(), expanded.size()).clear();
			}
			states = List.copyOf(expanded);
		}

		// The first state after the final sort is the best by score, then by pad origins and
		// heights.
		final AggregateState selected = states.getFirst();
		// Each level adds exactly one pad, so this only guards that invariant.
		require(
			selected.pads().size() == deterministicRequests.size(),
			"Aggregate optimizer did not resolve every exact pad"
		);
		// Rechecks the chosen totals with specific messages, although the filter above should
		// already have enforced them.
		validateAggregateCosts(selected.costs(), optimizationPolicy);
		final String variantRootSha256 = aggregateVariantRoot(
			projection.rootSha256(),
			optimizationPolicy,
			selected.pads(),
			selected.finitePadSubbases(),
			selected.costs(),
			selected.score(),
			parts
		);
		// The result root includes the final ledger totals, combination work included.
		final String resultRootSha256 = aggregateResultRoot(
			projection.rootSha256(),
			optimizationPolicy,
			variantRootSha256,
			parts,
			spentEvaluations,
			spentCellVisits
		);
		// Retaining rims are checked only once the complete aggregate selection is known.
		final Optional<RetainingRimRejection> unsuitableRim = unsuitableRetainingRim(
			projection.terrain(),
			selected.pads(),
			selected.finitePadSubbases(),
			finitePadSpecifications,
			surfaceWaterCaps,
			exactPatch
		);
		// A rim failure is charged to the lowest-ID failing pad. That pad's local projection root
		// identifies it in the rejection.
		if (unsuitableRim.isPresent()) {
			final RetainingRimRejection rejection = unsuitableRim.get();
			final LocalPadOptimization local = variantsByPad.stream()
				.filter(pad -> pad.padId().equals(rejection.failingPadId()))
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException(
					"Retaining-rim rejection belongs to an unknown exact pad"
				));
			// With zero spent, the remaining policy's limits equal the full allowance, matching a
			// slice that starts at zero.
			final TerrainOptimizationPolicy remaining = remainingWorkPolicy(
				optimizationPolicy,
				allowance,
				0L,
				0L
			);
			// The slice covers the whole attempt, starting from zero with the full totals as its
			// spend, so InfeasibleRejection's rule that totals equal the start plus the spend
			// still holds.
			final OptimizerBudgetSlice slice = new OptimizerBudgetSlice(
				rejection.failingPadId(),
				"COMPLETE_ATTEMPT_RETAINING_RIM",
				optimizationPolicy.canonicalRootSha256(),
				remaining.canonicalRootSha256(),
				0L,
				0L,
				allowance.remainingEvaluationAllowance(),
				allowance.remainingCellVisitAllowance(),
				remaining.limits().maxEvaluations(),
				remaining.limits().maxCellVisits(),
				spentEvaluations,
				spentCellVisits
			);
			return new PadInfeasible(
				rejection.failingPadId(),
				local.projectionRootSha256(),
				resultRootSha256,
				Map.of(
					"NO_FEASIBLE_VARIANT", 1L,
					"UNSUITABLE_RETAINING_RIM", rejection.occurrences()
				),
				slice,
				spentEvaluations,
				spentCellVisits
			);
		}

		return new PadOptimization(
			new TerracedCityOptimizer.Variant(
				selected.pads(),
				selected.costs(),
				selected.score(),
				selected.finitePadSubbases(),
				variantRootSha256
			),
			resultRootSha256,
			List.copyOf(budgetSlices),
			spentEvaluations,
			spentCellVisits
		);
	}

	/**
	 * Accepts an optimizer rejection as geometric only if it is REJECTED with no variants, did not
	 * exhaust work, has only positive counts, includes NO_FEASIBLE_VARIANT, and has at least one
	 * geometric cause. For example, NO_FEASIBLE_VARIANT=1 with CUT_DEPTH=12 passes, while
	 * NO_FEASIBLE_VARIANT=1 alone throws.
	 */
	static void requireGeometricInfeasibility(
		final String padId,
		final TerracedCityOptimizer.Result result
	) {
		require(
			result.status() == TerracedCityOptimizer.Status.REJECTED
				&& result.variants().isEmpty()
				&& !result.runtimeEligible(),
			"Exact pad optimizer returned an inconsistent rejected status"
		);
		final Map<String, Long> rejections = result.rejections();
		// Runs before the reason loop, so a work-limit key raises the exact-work-limit exception
		// rather than the non-geometric-rejection message.
		requireExactWorkNotExhausted(padId, result);
		boolean geometricCause = false;
		for (final Map.Entry<String, Long> entry : rejections.entrySet()) {
			require(
				entry.getValue() != null && entry.getValue() > 0L,
				"Exact pad optimizer returned an invalid rejection count: " + padId
			);
			// This marker is required but does not count as a geometric cause by itself.
			if ("NO_FEASIBLE_VARIANT".equals(entry.getKey())) {
				continue;
			}
			require(
				GEOMETRIC_INFEASIBILITY_REASONS.contains(entry.getKey()),
				"Exact pad optimizer returned a non-geometric rejection "
					+ entry.getKey() + ": " + padId
			);
			geometricCause = true;
		}
		require(
			rejections.getOrDefault("NO_FEASIBLE_VARIANT", 0L) > 0L,
			"Exact pad optimizer rejection lacks NO_FEASIBLE_VARIANT: " + padId
		);
		require(
			geometricCause,
			"Exact pad optimizer rejection has no geometric cause: " + padId
		);
	}

	/**
	 * The first work-limit key found throws, CELL_BUDGET before SEARCH_BUDGET. A non-positive
	 * count throws an IllegalArgumentException instead.
	 */
	private static void requireExactWorkNotExhausted(
		final String padId,
		final TerracedCityOptimizer.Result result
	) {
		for (final String reason : List.of("CELL_BUDGET", "SEARCH_BUDGET")) {
			final Long occurrences = result.rejections().get(reason);
			if (occurrences == null) {
				continue;
			}

			require(
				occurrences > 0L,
				"Exact pad optimizer returned an invalid work rejection count: " + padId
			);
			throw new TerracedPlanningRejectedException(
				TerracedPlanningRejectedException.Kind.EXACT_WORK_LIMIT,
				"Exact pad work limit " + reason + ": " + padId
					+ "; evaluations=" + result.evaluatedCandidates()
					+ "; cell_visits=" + result.cellVisits()
			);
		}
	}

	/**
	 * Same as the four-argument form, using the complete allowance derived from the source policy.
	 */
	private static TerrainOptimizationPolicy remainingWorkPolicy(
		final TerrainOptimizationPolicy sourcePolicy,
		final long evaluationsBefore,
		final long cellVisitsBefore
	) {
		return remainingWorkPolicy(
			sourcePolicy,
			WorkAllowance.complete(sourcePolicy),
			evaluationsBefore,
			cellVisitsBefore
		);
	}

	/**
	 * Derives a policy with the same limits and weights but with the evaluation and cell-visit
	 * limits lowered to what remains. At least one unit of each must remain.
	 */
	private static TerrainOptimizationPolicy remainingWorkPolicy(
		final TerrainOptimizationPolicy sourcePolicy,
		final WorkAllowance allowance,
		final long evaluationsBefore,
		final long cellVisitsBefore
	) {
		final TerrainOptimizationPolicy.Limits limits = sourcePolicy.limits();
		validateWorkAllowance(sourcePolicy, allowance);
		final long evaluationCeiling = allowance.remainingEvaluationAllowance();
		final long cellVisitCeiling = allowance.remainingCellVisitAllowance();
		// The strict comparison keeps the remainder at least one. A pad that starts with nothing
		// left fails here rather than running with a zero budget.
		require(
			evaluationsBefore >= 0L && evaluationsBefore < evaluationCeiling,
			"GLOBAL_EVALUATION_BUDGET_EXHAUSTED before local pad optimization"
		);
		require(
			cellVisitsBefore >= 0L && cellVisitsBefore < cellVisitCeiling,
			"GLOBAL_CELL_VISIT_BUDGET_EXHAUSTED before local pad optimization"
		);
		// The allowance is an int of at most 1,048,576, so the remainder always fits the int field
		// of Limits.
		final int remainingEvaluations = Math.toIntExact(
			Math.subtractExact(evaluationCeiling, evaluationsBefore)
		);
		final long remainingCellVisits = Math.subtractExact(cellVisitCeiling, cellVisitsBefore);
		final TerrainOptimizationPolicy.Limits remainingLimits = new TerrainOptimizationPolicy.Limits(
			limits.maxColumns(),
			limits.maxLayers(),
			limits.maxPads(),
			limits.maxOriginsPerPad(),
			limits.maxHeightsPerOrigin(),
			limits.beamWidth(),
			remainingEvaluations,
			remainingCellVisits,
			limits.maxCutDepth(),
			limits.maxFillDepth(),
			limits.maxWallHeight(),
			limits.maxTotalCut(),
			limits.maxTotalFill(),
			limits.maxGrossForm(),
			limits.minimumUsableArea(),
			limits.macroSpan()
		);
		final TerrainOptimizationPolicy result = new TerrainOptimizationPolicy(
			remainingLimits,
			sourcePolicy.weights()
		);
		// Confirms only the two work limits changed. Any other difference would make a local run
		// obey a different policy than the one hashed in the receipt.
		require(
			sameNonWorkLimits(limits, remainingLimits)
				&& result.weights().equals(sourcePolicy.weights()),
			"Remaining optimizer policy changed a non-work limit or scoring weight"
		);
		requireRoot(sourcePolicy.canonicalRootSha256(), "source terrain optimization policy");
		requireRoot(result.canonicalRootSha256(), "remaining terrain optimization policy");
		return result;
	}

	/**
	 * Compares every limit except maxEvaluations and maxCellVisits.
	 */
	private static boolean sameNonWorkLimits(
		final TerrainOptimizationPolicy.Limits left,
		final TerrainOptimizationPolicy.Limits right
	) {
		return left.maxColumns() == right.maxColumns()
			&& left.maxLayers() == right.maxLayers()
			&& left.maxPads() == right.maxPads()
			&& left.maxOriginsPerPad() == right.maxOriginsPerPad()
			&& left.maxHeightsPerOrigin() == right.maxHeightsPerOrigin()
			&& left.beamWidth() == right.beamWidth()
			&& left.maxCutDepth() == right.maxCutDepth()
			&& left.maxFillDepth() == right.maxFillDepth()
			&& left.maxWallHeight() == right.maxWallHeight()
			&& left.maxTotalCut() == right.maxTotalCut()
			&& left.maxTotalFill() == right.maxTotalFill()
			&& left.maxGrossForm() == right.maxGrossForm()
			&& left.minimumUsableArea() == right.minimumUsableArea()
			&& left.macroSpan() == right.macroSpan();
	}

	/** Orders requests by footprint area times candidate origin count, then by ID. */
	static List<TerrainPadRequest> localOptimizationOrder(
		final List<TerrainPadRequest> requests
	) {
		// The sort key is footprint area times origin count, with ties broken by ID. For example,
		// a 16 by 16 pad with 25 origins scores 6,400 and an 8 by 8 pad with 81 origins scores
		// 5,184, so the smaller pad runs first.
		return requests.stream()
			.sorted(
				Comparator
					.comparingLong((TerrainPadRequest request) -> Math.multiplyExact(
						Math.multiplyExact((long) request.width(), request.depth()),
						request.candidateOrigins().size()
					))
					.thenComparing(TerrainPadRequest::id)
			)
			.toList();
	}

	/**
	 * Rebuilds the ledger from zero. Each slice must start where the previous one ended, and its
	 * remaining-policy root and limits must equal what remainingWorkPolicy derives now.
	 */
	private static void validateBudgetSlices(
		final List<OptimizerBudgetSlice> slices,
		final TerrainOptimizationPolicy sourcePolicy,
		final WorkAllowance allowance,
		final List<TerrainPadRequest> executionOrder
	) {
		// Slice order must be the cheap-first execution order, not ID order.
		require(
			slices.stream().map(OptimizerBudgetSlice::padId).toList().equals(
				executionOrder.stream().map(TerrainPadRequest::id).toList()
			),
			"Optimizer budget slices differ from the deterministic execution order"
		);
		long expectedEvaluations = 0L;
		long expectedCellVisits = 0L;
		for (final OptimizerBudgetSlice slice : slices) {
			require(
				slice.evaluationsBefore() == expectedEvaluations
					&& slice.cellVisitsBefore() == expectedCellVisits,
				"Optimizer budget slices do not form a contiguous global work ledger"
			);
			final TerrainOptimizationPolicy remaining = remainingWorkPolicy(
				sourcePolicy,
				allowance,
				expectedEvaluations,
				expectedCellVisits
			);
			requireRootEquals(
				slice.sourcePolicyRootSha256(),
				sourcePolicy.canonicalRootSha256(),
				"optimizer budget/source policy"
			);
			requireRootEquals(
				slice.remainingPolicyRootSha256(),
				remaining.canonicalRootSha256(),
				"optimizer budget/remaining policy"
			);
			require(
				slice.remainingEvaluationAllowance() == remaining.limits().maxEvaluations()
					&& slice.remainingCellVisitAllowance() == remaining.limits().maxCellVisits(),
				"Optimizer budget slice allowances differ from the derived policy"
			);
			require(
				slice.globalEvaluationCeiling() == allowance.remainingEvaluationAllowance()
					&& slice.globalCellVisitCeiling() == allowance.remainingCellVisitAllowance(),
				"Optimizer budget slice differs from the cross-attempt allowance"
			);
			expectedEvaluations = Math.addExact(expectedEvaluations, slice.evaluatedCandidates());
			expectedCellVisits = Math.addExact(expectedCellVisits, slice.cellVisits());
		}
	}

	/**
	 * Builds one pad's view by reusing column objects from the shared projection. It applies the
	 * absolute and the policy layer caps, and its own source digest binds it to the shared root.
	 */
	private static PadTerrainProjection projectRequestTerrain(
		final PadTerrainProjection sharedProjection,
		final TerrainPadRequest request,
		final TerrainOptimizationPolicy optimizationPolicy
	) {
		final TreeSet<NaturalTerrainProfile.Cell> cells = projectionCells(
			List.of(request),
			optimizationPolicy.limits().maxColumns(),
			MAX_TOTAL_PROJECTION_REFERENCES,
			"Local pad terrain projection"
		);
		final TreeMap<NaturalTerrainProfile.Cell, NaturalTerrainProfile.Column> columns = new TreeMap<>();
		long layerCount = 0L;
		for (final NaturalTerrainProfile.Cell cell : cells) {
			// Reuses the shared projection's column objects.
			final NaturalTerrainProfile.Column source = sharedProjection.terrain().columns().get(cell);
			require(source != null, "Local pad projection is absent from the shared projection: " + cell);
			layerCount = Math.addExact(layerCount, source.layers().size());
			require(
				layerCount <= 8388608L,
				"Local pad terrain projection exceeded the absolute layer cap"
			);
			columns.put(cell, source);
		}
		// The policy's layer limit is enforced on each local view, and the message reports the
		// counts needed to tune the policy.
		if (layerCount > optimizationPolicy.limits().maxLayers()) {
			throw new IllegalArgumentException(
				"Local pad terrain projection LAYER_BUDGET exceeded: request="
					+ request.id()
					+ ", required_columns="
					+ cells.size()
					+ ", observed_layers="
					+ layerCount
					+ ", policy_limit="
					+ optimizationPolicy.limits().maxLayers()
					+ ", absolute_limit=8388608"
			);
		}

		// The local source root binds the shared projection root, the request's dimensions and
		// origins, and the required cells, so two pads never share a local root unless their
		// inputs are identical.
		final MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
		field(digest, "schema", "dtc-cities:exact-local-pad-terrain-source:v1");
		field(digest, "shared_pad_terrain_projection_root_sha256", sharedProjection.rootSha256());
		field(digest, "request_id", request.id());
		field(digest, "request_width", request.width());
		field(digest, "request_depth", request.depth());
		field(digest, "request_origin_count", request.candidateOrigins().size());
		for (final NaturalTerrainProfile.Cell origin : request.candidateOrigins()) {
			field(digest, "request_origin_x", origin.x());
			field(digest, "request_origin_z", origin.z());
		}
		field(digest, "required_column_count", cells.size());
		cells.forEach(cell -> {
			field(digest, "required_column_x", cell.x());
			field(digest, "required_column_z", cell.z());
		});
		final NaturalTerrainProfile projected = new NaturalTerrainProfile(
			HexFormat.of().formatHex(digest.digest()),
			sharedProjection.terrain().minimumY(),
			sharedProjection.terrain().maximumY(),
			columns
		);
		// Guards that the constructor kept exactly the requested columns and did not change them.
		require(
			projected.columns().keySet().equals(cells),
			"Local pad terrain projection lost a required column"
		);
		for (final NaturalTerrainProfile.Cell cell : cells) {
			require(
				projected.columns().get(cell).equals(sharedProjection.terrain().columns().get(cell)),
				"Local pad terrain projection changed shared evidence"
			);
		}
		return new PadTerrainProjection(
			projected,
			projected.canonicalDigest(),
			projected.columns().size(),
			layerCount
		);
	}

	/**
	 * Sums every cost field except the maximum wall height, which keeps the larger value. For
	 * example, walls of height 3 and 5 combine to 5.
	 */
	private static TerrainVariantCosts addCosts(
		final TerrainVariantCosts left,
		final TerrainVariantCosts right
	) {
		return new TerrainVariantCosts(
			Math.addExact(left.cut(), right.cut()),
			Math.addExact(left.fill(), right.fill()),
			Math.addExact(left.grossForm(), right.grossForm()),
			Math.addExact(left.wallArea(), right.wallArea()),
			Math.addExact(left.wallLength(), right.wallLength()),
			Math.max(left.maximumWallHeight(), right.maximumWallHeight()),
			Math.addExact(left.unusableRemainder(), right.unusableRemainder())
		);
	}

	/**
	 * Half-open rectangle test using long ends. A pad at x 0 with width 16 and one at x 16 share
	 * an edge but do not overlap.
	 */
	private static boolean overlaps(
		final TerracedCityOptimizer.Pad left,
		final TerracedCityOptimizer.Pad right
	) {
		final long leftEndX = (long) left.origin().x() + left.width();
		final long leftEndZ = (long) left.origin().z() + left.depth();
		final long rightEndX = (long) right.origin().x() + right.width();
		final long rightEndZ = (long) right.origin().z() + right.depth();
		return left.origin().x() < rightEndX
			&& right.origin().x() < leftEndX
			&& left.origin().z() < rightEndZ
			&& right.origin().z() < leftEndZ;
	}

	/**
	 * Checks rims with no subbase plans, no caps and no patch, so a fluid rim cell is never
	 * accepted through the water-roof path.
	 */
	private static Optional<RetainingRimRejection> unsuitableRetainingRim(
		final NaturalTerrainProfile terrain,
		final List<TerracedCityOptimizer.Pad> selectedPads
	) {
		return unsuitableRetainingRim(
			terrain,
			selectedPads,
			List.of(),
			Map.of(),
			null,
			null
		);
	}

	/**
	 * Counts rim cells next to each selected pad that no selected pad occupies and that lack
	 * natural support. It returns the lowest-ID pad with any failures, or empty if every rim is
	 * supported.
	 */
	private static Optional<RetainingRimRejection> unsuitableRetainingRim(
		final NaturalTerrainProfile terrain,
		final List<TerracedCityOptimizer.Pad> selectedPads,
		final List<ExactFinitePadSubbase.Plan> finitePadSubbases,
		final Map<String, ExactFinitePadSubbase.Specification> finitePadSpecifications,
		final ExactSurfaceWaterPadCaps.Result surfaceWaterCaps,
		final ExactTerrainPatch exactPatch
	) {
		// A TreeMap of cell to pad ID for every selected footprint cell. A second claim on one
		// cell throws.
		final TreeMap<NaturalTerrainProfile.Cell, String> padCellOwners = new TreeMap<>();
		final TreeMap<String, Map<NaturalTerrainProfile.Cell, Integer>> retainedWaterByPad =
			new TreeMap<>();
		// Indexes each plan's retained-water witnesses by cell, per pad. A repeated cell within a
		// plan, or two plans for one pad, throws.
		for (final ExactFinitePadSubbase.Plan plan : finitePadSubbases) {
			final TreeMap<NaturalTerrainProfile.Cell, Integer> retainedWater = new TreeMap<>();
			for (final ExactFinitePadSubbase.Component component : plan.components()) {
				for (final ExactFinitePadSubbase.RetainedWaterColumn retained :
					component.retainedWaterColumns()) {
					require(
						retainedWater.put(retained.cell(), retained.waterTopY()) == null,
						"Selected footprint water roofs repeat a retaining witness"
					);
				}
			}
			require(
				retainedWaterByPad.put(plan.padId(), retainedWater) == null,
				"Selected footprint water roofs repeat a retaining pad"
			);
		}
		for (final TerracedCityOptimizer.Pad pad : selectedPads.stream()
			.sorted(Comparator.comparing(TerracedCityOptimizer.Pad::id))
			.toList()) {
			// Occupancy of every selected pad cell, used to find exposed rim cells.
			for (int x = 0; x < pad.width(); x++) {
				// A cell claimed twice means the beam let overlapping pads through, which the
				// pairwise test should prevent.
				for (int z = 0; z < pad.depth(); z++) {
					require(
						padCellOwners.put(pad.origin().offset(x, z), pad.id()) == null,
						"Selected aggregate pads overlap during retaining-rim validation"
					);
				}
			}
		}

		final TreeMap<String, Long> failedPads = new TreeMap<>();
		for (final TerracedCityOptimizer.Pad pad : selectedPads.stream()
			.sorted(Comparator.comparing(TerracedCityOptimizer.Pad::id))
			.toList()) {
			// Rim cells sit one step outside each edge. Cells owned by a neighbouring pad are
			// excluded, so shared edges need no retaining.
			final TreeSet<NaturalTerrainProfile.Cell> rim = new TreeSet<>();
			for (int x = 0; x < pad.width(); x++) {
				addExposedRimCell(rim, padCellOwners, pad.origin().offset(x, -1));
				addExposedRimCell(rim, padCellOwners, pad.origin().offset(x, pad.depth()));
			}
			for (int z = 0; z < pad.depth(); z++) {
				addExposedRimCell(rim, padCellOwners, pad.origin().offset(-1, z));
				addExposedRimCell(rim, padCellOwners, pad.origin().offset(pad.width(), z));
			}

			long failures = 0L;
			for (final NaturalTerrainProfile.Cell cell : rim) {
				// Rim cells are cardinal neighbours of footprint cells at a candidate origin,
				// which the shared projection included as halo.
				final NaturalTerrainProfile.Column column = terrain.columns().get(cell);
				require(
					column != null,
					"Selected aggregate pad lacks an exact natural retaining-rim column"
				);
				// A column with no surface above the minimum Y has nothing to rest on, so it fails
				// without any substrate lookup.
				boolean supported = column.surfaceY() > terrain.minimumY();
				if (supported) {
					// The block directly below the natural surface decides support. SOLID and
					// BEARING pass directly, and FLUID can still pass through a bound water roof.
					final int restingSolid = Math.subtractExact(column.surfaceY(), 1);
					final NaturalTerrainProfile.Substrate support = column.substrateAt(restingSolid);
					supported = support == NaturalTerrainProfile.Substrate.SOLID
						|| support == NaturalTerrainProfile.Substrate.BEARING;
					if (
						!supported
							&& support == NaturalTerrainProfile.Substrate.FLUID
							&& exactPatch != null
					) {
						// Bind the water roof to its concrete witness; do not
						// broadly trust every exact WATER cap to retain a pad.
						supported = boundWaterRoofRetainingRim(
							terrain,
							pad,
							cell,
							restingSolid,
							padCellOwners,
							retainedWaterByPad.getOrDefault(pad.id(), Map.of()),
							finitePadSpecifications.get(pad.id()),
							surfaceWaterCaps,
							exactPatch
						);
					}
				}
				if (!supported) {
					failures = Math.incrementExact(failures);
				}
			}
			// Only pads with at least one unsupported rim cell are recorded, so a positive count
			// is always reported.
			if (failures > 0L) {
				failedPads.put(pad.id(), failures);
			}
		}
		if (failedPads.isEmpty()) {
			return Optional.empty();
		}
		final Map.Entry<String, Long> first = failedPads.firstEntry();
		return Optional.of(new RetainingRimRejection(first.getKey(), first.getValue()));
	}

	/**
	 * Accepts a water rim cell only if the patch confirms water there and some cardinally adjacent
	 * cell of this pad retains it. Three forms are allowed: a dry natural step, a finite-pad
	 * retained-water witness, or a surface-water support roof at the same Y.
	 */
	private static boolean boundWaterRoofRetainingRim(
		final NaturalTerrainProfile terrain,
		final TerracedCityOptimizer.Pad pad,
		final NaturalTerrainProfile.Cell rimCell,
		final int supportY,
		final Map<NaturalTerrainProfile.Cell, String> padCellOwners,
		final Map<NaturalTerrainProfile.Cell, Integer> finitePadRetainedWaterByCell,
		final ExactFinitePadSubbase.Specification finitePadSpecification,
		final ExactSurfaceWaterPadCaps.Result surfaceWaterCaps,
		final ExactTerrainPatch exactPatch
	) {
		// The rim's water must be confirmed by the exact patch at the same Y the profile reported
		// as fluid.
		if (!exactWaterAt(exactPatch, rimCell, supportY)) {
			return false;
		}

		for (final int[] delta : CARDINAL_DIRECTIONS) {
			final NaturalTerrainProfile.Cell insideCell = rimCell.offset(delta[0], delta[1]);
			// Only neighbours that belong to this same pad can retain the rim. Neighbours owned by
			// other pads or by no pad are skipped.
			if (!pad.id().equals(padCellOwners.get(insideCell))) {
				continue;
			}

			// Pad support sits one below the pad surface. For a pad at surface 64 with rim water
			// at 62, the support is 63, which is one above the water, as naturalShoreStep
			// requires.
			final int insideSupportY = Math.subtractExact(pad.surfaceY(), 1);
			if (naturalShoreStep(terrain, exactPatch, insideCell, supportY, insideSupportY)) {
				return true;
			}
			// The retained-water witness must be at the same Y as the rim water and must itself be
			// confirmed as water by the patch.
			final Integer retainedWaterY = finitePadRetainedWaterByCell.get(insideCell);
			if (
				retainedWaterY != null
					&& retainedWaterY == supportY
					&& exactWaterAt(exactPatch, insideCell, supportY)
			) {
				return true;
			}
			// The classifier is null on the no-patch path, so the cap branch is skipped there.
			if (surfaceWaterCaps == null) {
				continue;
			}
			// The candidate cap must lie at the rim water's Y and must resolve to PAD_SUPPORT_ROOF
			// for this pad. Other cap modes do not count as retaining.
			final OptionalInt capWaterY = surfaceWaterCaps.candidateWaterBlockY(insideCell);
			if (
				capWaterY.isPresent()
					&& capWaterY.getAsInt() == supportY
					&& selectedSurfaceWaterCapMode(
						terrain,
						insideCell,
						pad.surfaceY(),
						finitePadSpecification,
						supportY,
						surfaceWaterCaps.mayCapAt(insideCell, supportY)
					).filter(SurfaceWaterCapMode.PAD_SUPPORT_ROOF::equals).isPresent()
					&& exactWaterAt(exactPatch, insideCell, supportY)
			) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Accepts only a dry natural one-block step: unprotected solid or bearing
	 * ground at lowerY and dry air at upperY, both confirmed by the exact patch.
	 */
	static boolean naturalShoreStep(
		final NaturalTerrainProfile terrain,
		final ExactTerrainPatch exactPatch,
		final NaturalTerrainProfile.Cell coreCell,
		final int lowerY,
		final int upperY
	) {
		// Missing, protected or mis-surfaced columns fail first, and so does any pair other than
		// adjacent Ys, before any patch query.
		final NaturalTerrainProfile.Column column = terrain.columns().get(coreCell);
		if (
			upperY != Math.addExact(lowerY, 1)
				|| column == null
				|| column.protectedCell()
				|| column.surfaceY() != upperY
		) {
			return false;
		}

		// Only BEARING or SOLID ground at the lower Y qualifies. The patch must then report the
		// same substrate kind there.
		final NaturalTerrainProfile.Substrate lowerSubstrate = column.substrateAt(lowerY);
		if (
			lowerSubstrate != NaturalTerrainProfile.Substrate.BEARING
				&& lowerSubstrate != NaturalTerrainProfile.Substrate.SOLID
		) {
			return false;
		}

		final ExactTerrainPatch.QueryResult lower =
			exactPatch.query(coreCell.x(), lowerY, coreCell.z());
		final ExactTerrainPatch.QueryResult upper =
			exactPatch.query(coreCell.x(), upperY, coreCell.z());
		final ExactTerrainPatch.Substrate expectedSubstrate =
			lowerSubstrate == NaturalTerrainProfile.Substrate.BEARING
				? ExactTerrainPatch.Substrate.BEARING
				: ExactTerrainPatch.Substrate.SOLID;
		// Both Ys must be inside patch coverage, known and fluid-free, with air at the upper Y.
		// The fluid kind is read with orElseThrow, so a known result without one throws.
		return lower.withinCoverage()
			&& lower.isKnown()
			&& lower.facts().substrate() == expectedSubstrate
			&& lower.facts().fluidKind().orElseThrow() == ExactTerrainPatch.FluidKind.NONE
			&& upper.withinCoverage()
			&& upper.isKnown()
			&& upper.facts().substrate() == ExactTerrainPatch.Substrate.AIR
			&& upper.facts().fluidKind().orElseThrow() == ExactTerrainPatch.FluidKind.NONE;
	}

	/**
	 * Exact water means the patch reports UNSUITABLE substrate with WATER fluid at the given cell
	 * and Y. Cells outside coverage or unknown are not water.
	 */
	private static boolean exactWaterAt(
		final ExactTerrainPatch exactPatch,
		final NaturalTerrainProfile.Cell cell,
		final int waterY
	) {
		final ExactTerrainPatch.QueryResult water = exactPatch.query(cell.x(), waterY, cell.z());
		return water.withinCoverage()
			&& water.isKnown()
			&& water.facts().substrate() == ExactTerrainPatch.Substrate.UNSUITABLE
			&& water.facts().fluidKind().orElseThrow() == ExactTerrainPatch.FluidKind.WATER;
	}

	/**
	 * Adds a rim candidate only when no selected pad occupies it, so pads edge to edge retain each
	 * other.
	 */
	private static void addExposedRimCell(
		final Set<NaturalTerrainProfile.Cell> rim,
		final Map<NaturalTerrainProfile.Cell, String> occupancy,
		final NaturalTerrainProfile.Cell cell
	) {
		if (!occupancy.containsKey(cell)) {
			rim.add(cell);
		}
	}

	/**
	 * Used as a filter during the beam search. It checks only cut, fill, gross form and maximum
	 * wall height. Wall area, wall length and unusable remainder are scored but not limited here.
	 */
	private static boolean withinAggregateCosts(
		final TerrainVariantCosts costs,
		final TerrainOptimizationPolicy optimizationPolicy
	) {
		final TerrainOptimizationPolicy.Limits limits = optimizationPolicy.limits();
		return costs.cut() <= limits.maxTotalCut()
			&& costs.fill() <= limits.maxTotalFill()
			&& costs.grossForm() <= limits.maxGrossForm()
			&& costs.maximumWallHeight() <= limits.maxWallHeight();
	}

	/**
	 * The throwing counterpart of withinAggregateCosts, applied once to the final selection.
	 */
	private static void validateAggregateCosts(
		final TerrainVariantCosts costs,
		final TerrainOptimizationPolicy optimizationPolicy
	) {
		final TerrainOptimizationPolicy.Limits limits = optimizationPolicy.limits();
		require(costs.cut() <= limits.maxTotalCut(), "Aggregate exact pad cut-volume budget exceeded");
		require(costs.fill() <= limits.maxTotalFill(), "Aggregate exact pad fill-volume budget exceeded");
		require(costs.grossForm() <= limits.maxGrossForm(), "Aggregate exact pad gross-form budget exceeded");
		require(
			costs.maximumWallHeight() <= limits.maxWallHeight(),
			"Aggregate exact pad wall-height budget exceeded"
		);
	}

	/**
	 * Sorts by score ascending, then pad by pad on ID, origin and surface Y, then by pad count. At
	 * one beam level pad IDs match index by index, so origins usually break score ties.
	 */
	private static int compareAggregateStates(
		final AggregateState left,
		final AggregateState right
	) {
		int comparison = Long.compare(left.score(), right.score());
		for (int index = 0; comparison == 0 && index < Math.min(left.pads().size(), right.pads().size()); index++) {
			final TerracedCityOptimizer.Pad leftPad = left.pads().get(index);
			final TerracedCityOptimizer.Pad rightPad = right.pads().get(index);
			comparison = leftPad.id().compareTo(rightPad.id());
			if (comparison == 0) {
				comparison = leftPad.origin().compareTo(rightPad.origin());
			}
			if (comparison == 0) {
				comparison = Integer.compare(leftPad.surfaceY(), rightPad.surfaceY());
			}
		}
		return comparison == 0 ? Integer.compare(left.pads().size(), right.pads().size()) : comparison;
	}

	/**
	 * Hashes the pad's variant digests in the optimizer's returned order together with the pad's
	 * binding roots.
	 */
	private static String localVariantSetRoot(
		final String padId,
		final String localProjectionRootSha256,
		final TerrainOptimizationPolicy remainingOptimizationPolicy,
		final TerracedCityOptimizer.Result result
	) {
		final MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
		field(digest, "schema", "dtc-cities:exact-local-pad-variant-set:v1");
		field(digest, "pad_id", padId);
		field(digest, "local_projection_root_sha256", localProjectionRootSha256);
		field(digest, "remaining_policy_root_sha256", remainingOptimizationPolicy.canonicalRootSha256());
		field(digest, "optimizer_result_root_sha256", result.canonicalDigest());
		field(digest, "variant_count", result.variants().size());
		result.variants().forEach(variant ->
			field(digest, "variant_root_sha256", variant.canonicalDigest())
		);
		return HexFormat.of().formatHex(digest.digest());
	}

	/**
	 * The schema tag differs depending on whether subbase plans exist. Parts are hashed in ID
	 * order, pads in selection order, subbase roots in their natural order, then costs and score.
	 */
	private static String aggregateVariantRoot(
		final String projectionRootSha256,
		final TerrainOptimizationPolicy optimizationPolicy,
		final List<TerracedCityOptimizer.Pad> pads,
		final List<ExactFinitePadSubbase.Plan> finitePadSubbases,
		final TerrainVariantCosts costs,
		final long score,
		final List<PadOptimizationPart> parts
	) {
		final MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
		field(
			digest,
			"schema",
			finitePadSubbases.isEmpty()
				? "dtc-cities:exact-pad-aggregate-variant:v1"
				: "dtc-cities:exact-pad-aggregate-variant:v2-finite-pad-subbase"
		);
		field(digest, "shared_pad_terrain_projection_root_sha256", projectionRootSha256);
		field(digest, "terrain_optimization_policy_root_sha256", optimizationPolicy.canonicalRootSha256());
		field(digest, "part_count", parts.size());
		parts.forEach(part -> hash(digest, part));
		field(digest, "pad_count", pads.size());
		for (final TerracedCityOptimizer.Pad pad : pads) {
			field(digest, "pad_id", pad.id());
			field(digest, "pad_origin_x", pad.origin().x());
			field(digest, "pad_origin_z", pad.origin().z());
			field(digest, "pad_width", pad.width());
			field(digest, "pad_depth", pad.depth());
			field(digest, "pad_surface_y", pad.surfaceY());
		}
		if (!finitePadSubbases.isEmpty()) {
			field(digest, "finite_pad_subbase_count", finitePadSubbases.size());
			finitePadSubbases.stream()
				.sorted()
				.forEach(plan -> field(
					digest,
					"finite_pad_subbase_root_sha256",
					plan.rootSha256()
				));
		}
		hash(digest, costs);
		field(digest, "score", score);
		return HexFormat.of().formatHex(digest.digest());
	}

	/**
	 * Binds the variant root to the parts and to the final ledger totals, including combination
	 * work.
	 */
	private static String aggregateResultRoot(
		final String projectionRootSha256,
		final TerrainOptimizationPolicy optimizationPolicy,
		final String variantRootSha256,
		final List<PadOptimizationPart> parts,
		final long evaluatedCandidates,
		final long cellVisits
	) {
		final MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
		field(digest, "schema", "dtc-cities:exact-pad-aggregate-result:v1");
		field(digest, "shared_pad_terrain_projection_root_sha256", projectionRootSha256);
		field(digest, "terrain_optimization_policy_root_sha256", optimizationPolicy.canonicalRootSha256());
		field(digest, "aggregate_variant_root_sha256", variantRootSha256);
		field(digest, "part_count", parts.size());
		parts.forEach(part -> hash(digest, part));
		field(digest, "evaluated_candidates", evaluatedCandidates);
		field(digest, "cell_visits", cellVisits);
		return HexFormat.of().formatHex(digest.digest());
	}

	/**
	 * Feeds one part's roots and work counts into the digest, in the fixed order every aggregate
	 * hash uses.
	 */
	private static void hash(
		final MessageDigest digest,
		final PadOptimizationPart part
	) {
		field(digest, "part_pad_id", part.padId());
		field(digest, "part_projection_root_sha256", part.projectionRootSha256());
		field(digest, "part_variant_set_root_sha256", part.variantSetRootSha256());
		field(digest, "part_result_root_sha256", part.resultRootSha256());
		field(digest, "part_budget_slice_root_sha256", part.budgetSliceRootSha256());
		field(digest, "part_evaluated_candidates", part.evaluatedCandidates());
		field(digest, "part_cell_visits", part.cellVisits());
	}

	/**
	 * Writes all seven cost fields. The Receipt root hashes the same fields in the same order
	 * inline.
	 */
	private static void hash(final MessageDigest digest, final TerrainVariantCosts costs) {
		field(digest, "cost_cut", costs.cut());
		field(digest, "cost_fill", costs.fill());
		field(digest, "cost_gross_form", costs.grossForm());
		field(digest, "cost_wall_area", costs.wallArea());
		field(digest, "cost_wall_length", costs.wallLength());
		field(digest, "cost_maximum_wall_height", costs.maximumWallHeight());
		field(digest, "cost_unusable_remainder", costs.unusableRemainder());
	}

	/**
	 * Rechecks the chosen placement against exact evidence. Every pad and cell is checked for
	 * dimensions, origin, height, protection, support, water caps or retained water, writable
	 * volume and halo. Subbase plans are then checked component by component.
	 */
	private static ResolvedPadClosure resolvedPads(
		final List<PadSpec> specs,
		final List<TerrainPadRequest> requests,
		final TerracedCityOptimizer.Variant selected,
		final TerraceTerrainSnapshot snapshot,
		final NaturalTerrainProfile exactTerrain,
		final ExactTerrainPatch exactPatch,
		final ExactSurfaceWaterPadCaps.Result surfaceWaterCaps
	) {
		final TreeMap<String, PadSpec> specsById = new TreeMap<>();
		specs.forEach(spec -> specsById.put(spec.id(), spec));
		final TreeMap<String, TerrainPadRequest> requestsById = new TreeMap<>();
		requests.forEach(request -> requestsById.put(request.id(), request));
		// A pad ID returned twice would let one spec resolve twice. Together with the key-set
		// check, every coarse pad resolves exactly once.
		final TreeMap<String, TerracedCityOptimizer.Pad> selectedById = new TreeMap<>();
		for (final TerracedCityOptimizer.Pad pad : selected.pads()) {
			require(selectedById.put(pad.id(), pad) == null, "Optimizer returned a duplicate resolved pad: " + pad.id());
		}
		require(
			selectedById.keySet().equals(specsById.keySet()),
			"Optimizer result does not resolve every coarse pad exactly once"
		);

		final TreeMap<String, ExactFinitePadSubbase.Plan> finitePadPlansByPad =
			new TreeMap<>();
		final TreeMap<NaturalTerrainProfile.Cell, ExactFinitePadSubbase.RetainedWaterColumn>
			retainedWaterByCell = new TreeMap<>();
		// Each plan must belong to a building pad with a finite specification and must match that
		// pad's owner, height, foundation top, depth, specification root, catalog evidence and
		// terrain.
		for (final ExactFinitePadSubbase.Plan plan : selected.finitePadSubbases()) {
			require(
				finitePadPlansByPad.put(plan.padId(), plan) == null,
				"Optimizer returned duplicate finite-pad subbase plans"
			);
			final PadSpec spec = specsById.get(plan.padId());
			require(
				spec != null
					&& spec.building() != null
					&& spec.finitePadSpecification() != null,
				"Finite-pad subbase belongs to an unknown or ineligible pad"
			);
			final ExactFinitePadSubbase.Specification specification =
				spec.finitePadSpecification();
			require(
				plan.ownerId().equals(spec.ownerId())
					&& plan.surfaceY() == selectedById.get(plan.padId()).surfaceY()
					&& plan.foundationTopY()
						== specification.foundationTopY(plan.surfaceY())
					&& plan.maximumDepth() == specification.maximumDepth()
					&& plan.specificationRootSha256().equals(specification.rootSha256())
					&& plan.catalogBuildingEvidenceRootSha256().equals(
						spec.building().catalogBuildingEvidenceRootSha256()
					)
					&& plan.naturalTerrainProfileRootSha256().equals(
						exactTerrain.canonicalDigest()
					),
				"Finite-pad subbase breaks its owner/catalog/terrain/pad closure"
			);
			for (final ExactFinitePadSubbase.Component component : plan.components()) {
				for (final ExactFinitePadSubbase.RetainedWaterColumn retained :
					component.retainedWaterColumns()) {
					// Retained-water cells are indexed across all plans, so two pads claiming the
					// same water roof cell throw.
					require(
						retainedWaterByCell.put(retained.cell(), retained) == null,
						"Footprint water roofs overlap"
					);
				}
			}
		}

		var occupied = new TreeSet<NaturalTerrainProfile.Cell>();
		long footprintReferences = 0L;
		final ArrayList<ResolvedPad> resolved = new ArrayList<>(specs.size());
		final ArrayList<ResolvedSurfaceWaterCap> resolvedSurfaceWaterCaps =
			new ArrayList<>();
		for (final Map.Entry<String, PadSpec> entry : specsById.entrySet()) {
			final PadSpec spec = entry.getValue();
			final TerrainPadRequest request = requestsById.get(entry.getKey());
			final TerracedCityOptimizer.Pad pad = selectedById.get(entry.getKey());
			// The optimizer may move a pad but not resize it.
			require(
				pad.width() == spec.width() && pad.depth() == spec.depth(),
				"Optimizer changed an exact pad's real dimensions: " + spec.id()
			);
			// The origin must be one of the enumerated candidates, so the pad stays inside its
			// intervention zone.
			require(
				request.candidateOrigins().contains(pad.origin()),
				"Optimizer selected an origin outside the exact pad intervention"
			);
			// Strict bounds leave room below for the support cell at surface minus one, and keep
			// the surface below the top of the terrain range.
			require(
				pad.surfaceY() > exactTerrain.minimumY()
					&& pad.surfaceY() < exactTerrain.maximumY(),
				"Optimizer selected a pad height outside exact terrain bounds"
			);

			for (int x = 0; x < pad.width(); x++) {
				for (int z = 0; z < pad.depth(); z++) {
					// Counts every resolved footprint cell against the same footprint cap used
					// during enumeration.
					footprintReferences = Math.incrementExact(footprintReferences);
					require(
						footprintReferences <= MAX_TOTAL_FOOTPRINT_REFERENCES,
						"Resolved pad footprint validation budget exceeded"
					);
					final NaturalTerrainProfile.Cell cell = pad.origin().offset(x, z);
					// The shared set catches overlap between any two resolved pads, not only pairs
					// the beam compared.
					require(occupied.add(cell), "Resolved exact pads overlap");
					final NaturalTerrainProfile.Column column = exactTerrain.columns().get(cell);
					require(column != null, "Resolved pad has an uncovered exact terrain cell");
					require(
						!column.protectedCell(),
						"Resolved pad touches a protected exact terrain cell"
					);
					require(
						column.surfaceY() > exactTerrain.minimumY(),
						"Resolved pad lacks exact surface evidence"
					);
					// Support is the block directly under the pad surface. The patch must know it
					// even when a water cap later changes what sits there.
					final int supportY = Math.subtractExact(pad.surfaceY(), 1);
					final ExactTerrainPatch.QueryResult support =
						exactPatch.query(cell.x(), supportY, cell.z());
					require(
						support.withinCoverage() && support.isKnown(),
						"Resolved pad target lacks exact cell evidence"
					);
					// True when the natural surface rests on fluid, meaning exposed surface water
					// at this cell.
					final boolean fluidSurface = column.substrateAt(column.surfaceY() - 1)
						== NaturalTerrainProfile.Substrate.FLUID;
					final OptionalInt candidateWaterSurface =
						surfaceWaterCaps.candidateWaterBlockY(cell);
					final ExactFinitePadSubbase.Specification specification =
						spec.finitePadSpecification();
					final boolean insideFoundation = specification != null
						&& specification.foundationBounds().contains(cell);
					// Integer.MIN_VALUE marks "outside the foundation". It is read only together
					// with insideFoundation.
					final int foundationTop = insideFoundation
						? specification.foundationTopY(pad.surfaceY())
						: Integer.MIN_VALUE;
					final ExactFinitePadSubbase.RetainedWaterColumn retainedWater =
						retainedWaterByCell.get(cell);
					// A retained-water witness outside the authored foundation bounds is rejected.
					require(
						retainedWater == null || insideFoundation,
						"Footprint water roof escapes its authored foundation"
					);
					// Cells with a footprint water roof are not considered for
					// surface-water caps.
					final Optional<SurfaceWaterCapMode> capMode =
						candidateWaterSurface.isPresent() && retainedWater == null
							? selectedSurfaceWaterCapMode(
								exactTerrain,
								cell,
								pad.surfaceY(),
								specification,
								candidateWaterSurface.getAsInt(),
								surfaceWaterCaps.mayCapAt(
									cell,
									candidateWaterSurface.getAsInt()
								)
							)
							: Optional.empty();
					// capMode holds at most one mode, so at most one of these three flags is true.
					final boolean capsSurface = capMode.stream().anyMatch(
						SurfaceWaterCapMode.PAD_SURFACE::equals
					);
					final boolean capsFoundationTop = capMode.stream().anyMatch(
						SurfaceWaterCapMode.FOOTPRINT_FOUNDATION_TOP::equals
					);
					final boolean capsSupportRoof = capMode.stream().anyMatch(
						SurfaceWaterCapMode.PAD_SUPPORT_ROOF::equals
					);
					if (capsSurface || capsFoundationTop || capsSupportRoof) {
						final int waterSurface = candidateWaterSurface.getAsInt();
						final SurfaceWaterCapMode mode = capMode.orElseThrow();
						final ExactTerrainPatch.QueryResult water =
							exactPatch.query(cell.x(), waterSurface, cell.z());
						final ExactSurfaceWaterPadCaps.ObservedWaterColumn observedWater =
							surfaceWaterCaps.observedWaterColumns().get(cell);
						// The cap plane must be allowed by the classifier, or, for a support roof,
						// must match the observed water top. It must also be FLUID in the profile
						// below the natural surface and exact WATER in the patch.
						require(
							(
								surfaceWaterCaps.mayCapAt(cell, waterSurface)
									|| (
										capsSupportRoof
											&& observedWater != null
											&& observedWater.topY() == waterSurface
									)
							)
								&& waterSurface >= exactTerrain.minimumY()
								&& waterSurface < column.surfaceY()
								&& column.substrateAt(waterSurface)
									== NaturalTerrainProfile.Substrate.FLUID
								&& water.withinCoverage()
								&& water.isKnown()
								&& water.facts().substrate()
									== ExactTerrainPatch.Substrate.UNSUITABLE
								&& water.facts().fluidKind().orElseThrow()
									== ExactTerrainPatch.FluidKind.WATER,
							"Resolved pad water cap differs from its exact planned plane"
						);
						// A foundation-top cap needs a dry, matching, known support cell above the
						// water.
						if (mode == SurfaceWaterCapMode.FOOTPRINT_FOUNDATION_TOP) {
							require(
								exactKnownDryMatches(column, supportY, support),
								"Resolved foundation-top water cap has a non-dry target top"
							);
						}
						// A support roof needs the support cell to be exact dry AIR, because the
						// roof block is written there.
						if (capsSupportRoof) {
							require(
								exactKnownDryMatches(column, supportY, support)
									&& support.facts().substrate()
										== ExactTerrainPatch.Substrate.AIR,
								"Resolved pad support roof target is not exact dry AIR"
							);
						}
						// Exposed water must be a RIVER feature in the snapshot with its fluid top
						// at the cap Y.
						if (fluidSurface) {
							final RoadCorridorPlanner.Column snapshotWater =
								snapshot.column(cell.x(), cell.z());
							require(
								snapshotWater.feature()
									== RoadCorridorPlanner.Feature.RIVER
									&& snapshotWater.fluidTopY() == waterSurface,
								"Resolved exposed water cap differs from exact WATER evidence"
							);
						}
						// A support roof is written at supportY, so that cell must
						// lie inside the exact intervention volume.
						final int capWriteY = mode == SurfaceWaterCapMode.PAD_SUPPORT_ROOF
							? supportY
							: waterSurface;
						// Blocks are written at capWriteY, which is the support Y for a support
						// roof or the water surface otherwise, so that cell must be in the exact
						// intervention volume.
						require(
							snapshot.mayWriteCell(cell.x(), capWriteY, cell.z()),
							"Resolved surface-water cap or support roof escapes exact intervention volume"
						);
						// Checks every block between the water top and the natural surface. For
						// water at 60 under a surface at 63, Ys 61 and 62 must be known dry and
						// match the profile. Any non-air cover must be SOLID or BEARING and
						// writable.
						for (int coveredY = Math.addExact(waterSurface, 1);
							coveredY < column.surfaceY(); coveredY++) {
							final NaturalTerrainProfile.Substrate coveredSubstrate =
								column.substrateAt(coveredY);
							final ExactTerrainPatch.QueryResult coveredClearance =
								exactPatch.query(cell.x(), coveredY, cell.z());
							require(
								exactKnownDryMatches(column, coveredY, coveredClearance),
								"Resolved covered water cap retained unknown or wet clearance"
							);
							if (coveredClearance.facts().substrate()
								!= ExactTerrainPatch.Substrate.AIR) {
								require(
									coveredSubstrate
										== NaturalTerrainProfile.Substrate.SOLID
									|| coveredSubstrate
										== NaturalTerrainProfile.Substrate.BEARING,
									"Resolved covered water cap retained invalid dry cover"
								);
								require(
									snapshot.mayWriteCell(cell.x(), coveredY, cell.z()),
									"Resolved covered water-cap cut escapes exact intervention volume"
								);
							}
						}
						// Each cap's root binds pad, owner, cell, Y, mode and the classification
						// root. Receipt recomputes it to confirm the cap.
						resolvedSurfaceWaterCaps.add(new ResolvedSurfaceWaterCap(
							pad.id(),
							spec.ownerId(),
							cell,
							waterSurface,
							mode,
							surfaceWaterCaps.rootSha256(),
							resolvedSurfaceWaterCapRoot(
								pad.id(),
								spec.ownerId(),
								cell,
								waterSurface,
								mode,
								surfaceWaterCaps.rootSha256()
							)
						));
					} else {
						// Classified water under the foundation that is not capped must lie below
						// the foundation top. Otherwise the authored foundation would intersect
						// water.
						if (
							candidateWaterSurface.isPresent()
								&& insideFoundation
								&& retainedWater == null
						) {
							require(
								candidateWaterSurface.getAsInt() < foundationTop,
								"Unselected classified water intersects the authored foundation/native interval"
							);
						}
						// Fluid at the support is allowed only where a retained-water witness
						// replaces the water top at exactly the support Y and the patch confirms
						// water there.
						final boolean excavatedSurfaceFluid = retainedWater != null
							&& retainedWater.replacesWaterTop()
							&& supportY == retainedWater.waterTopY()
							&& support.facts().fluidKind().orElseThrow()
								== ExactTerrainPatch.FluidKind.WATER;
						// Every other support cell must be fluid-free in the patch.
						require(
							support.facts().fluidKind().orElseThrow()
								== ExactTerrainPatch.FluidKind.NONE
								|| excavatedSurfaceFluid,
							"Resolved pad touches unplanned exact target fluid"
						);
						// Reached only when no cap mode was selected, so exposed surface water is
						// acceptable here only with a retained-water witness.
						if (fluidSurface && retainedWater == null) {
							// Surface fluid under a pad must be covered by a cap
							// or a footprint water roof.
							throw new IllegalArgumentException(
								"Resolved pad touches unplanned exact surface fluid"
							);
						}
					}
					// The pad surface block itself must be inside the snapshot's writable
					// intervention volume.
					require(
						snapshot.mayWriteCell(cell.x(), pad.surfaceY(), cell.z()),
						"Resolved pad escapes its exact intervention volume"
					);
					// Each footprint cell needs all four cardinal neighbours in the exact terrain,
					// so rim and edge work on this pad has terrain to read.
					for (final int[] delta : CARDINAL_DIRECTIONS) {
						final NaturalTerrainProfile.Cell neighbour = cell.offset(
							delta[0],
							delta[1]
						);
						require(
							exactTerrain.columns().containsKey(neighbour),
							"Resolved pad lacks an exact cardinal halo cell"
						);
					}
				}
			}
			// The spec fills in catalog and access fields, and the record constructors check that
			// access and frontage points lie inside the resolved pad.
			resolved.add(spec.resolve(pad));
		}
		resolved.sort(Comparator.comparing(ResolvedPad::id));
		require(resolved.size() == specs.size(), "Resolved pad count differs from the coarse pad count");
		// Plans come from a TreeMap, so they are in pad ID order here. ResolvedPadClosure re-sorts
		// them by the plans' natural order.
		final ArrayList<ExactFinitePadSubbase.Plan> finitePadSubbases =
			new ArrayList<>(finitePadPlansByPad.values());
		for (final ExactFinitePadSubbase.Plan plan : finitePadSubbases) {
			final ExactFinitePadSubbase.Specification specification =
				specsById.get(plan.padId()).finitePadSpecification();
			for (final ExactFinitePadSubbase.Component component : plan.components()) {
				for (final NaturalTerrainProfile.Cell cell : component.columns()) {
					// Water-roof components may reach the foundation boundary. All other
					// components must stay strictly inside it.
					require(
						component.waterRoof()
							? specification.foundationBounds().contains(cell)
							: specification.foundationBounds().strictlyContains(cell),
						"Finite-pad component is not strictly interior"
					);
				}
				for (final ExactFinitePadSubbase.RetainedWaterColumn retained :
					component.retainedWaterColumns()) {
					final ExactSurfaceWaterPadCaps.ObservedWaterColumn observed =
						surfaceWaterCaps.observedWaterColumns().get(retained.cell());
					// Each retained column must match the classifier's observed water top. A
					// column that replaces the water top needs water directly below when it keeps
					// FLUID, or bearing ground below when it keeps BEARING.
					require(
						observed != null
							&& observed.topY() == retained.waterTopY()
							&& (
								!retained.replacesWaterTop()
									|| (
										retained.retainedSubstrate()
											== NaturalTerrainProfile.Substrate.FLUID
											&& observed.waterDirectlyBelow()
									)
									|| (
										retained.retainedSubstrate()
											== NaturalTerrainProfile.Substrate.BEARING
											&& observed.bearingDirectlyBelow()
									)
							),
						"Footprint water roof differs from its root-bound exact WATER evidence"
					);
					// Queries both the water top and the retained Y. The ternary binds after the
					// or, so either the Y is the top or the kept substrate is FLUID, and then
					// WATER is required, or else fluid-free BEARING is required.
					for (final int y : new int[] {
						retained.waterTopY(),
						retained.retainedWaterY()
					}) {
						final ExactTerrainPatch.QueryResult witness =
							exactPatch.query(retained.cell().x(), y, retained.cell().z());
						require(
							witness.withinCoverage()
								&& witness.isKnown()
								&& (
									y == retained.waterTopY()
										|| retained.retainedSubstrate()
											== NaturalTerrainProfile.Substrate.FLUID
											? witness.facts().fluidKind().orElseThrow()
												== ExactTerrainPatch.FluidKind.WATER
											: witness.facts().substrate()
												== ExactTerrainPatch.Substrate.BEARING
												&& witness.facts().fluidKind().orElseThrow()
													== ExactTerrainPatch.FluidKind.NONE
									),
							"Footprint water roof has no exact retained WATER witness"
						);
					}
				}
				for (final ExactFinitePadSubbase.BearingRingColumn ringColumn :
					component.bearingRing()) {
					final NaturalTerrainProfile.Column source =
						exactTerrain.columns().get(ringColumn.cell());
					// Bearing ring columns must be inside the foundation, unprotected and BEARING
					// at their Y. That Y must be between one below the foundation bottom and the
					// foundation top.
					require(
						specification.foundationBounds().contains(ringColumn.cell())
							&& source != null
							&& !source.protectedCell()
							&& source.substrateAt(ringColumn.bearingY())
								== NaturalTerrainProfile.Substrate.BEARING
							&& ringColumn.bearingY()
								>= plan.foundationBottomY() - 1
							&& ringColumn.bearingY() <= plan.foundationTopY(),
						"Finite-pad bearing ring differs from exact terrain"
					);
					// Above the bearing Y up to the foundation top, only AIR or SOLID is allowed,
					// so the ring is the highest bearing roof reachable in that span.
					for (int y = ringColumn.bearingY() + 1;
						y <= plan.foundationTopY(); y++) {
						final NaturalTerrainProfile.Substrate substrate =
							source.substrateAt(y);
						require(
							substrate == NaturalTerrainProfile.Substrate.AIR
								|| substrate == NaturalTerrainProfile.Substrate.SOLID,
							"Finite-pad bearing ring is not the highest dry reachable roof"
						);
					}
				}
				for (final ExactFinitePadSubbase.WriteCell writeCell :
					component.writeCells()) {
					final NaturalTerrainProfile.Column source =
						exactTerrain.columns().get(writeCell.column());
					final ExactTerrainPatch.QueryResult writeFluid = exactPatch.query(
						writeCell.x(),
						writeCell.y(),
						writeCell.z()
					);
					// A write cell's recorded substrate must still match the profile, and the cell
					// must be writable in the snapshot.
					require(
						source != null
							&& source.substrateAt(writeCell.y())
								== writeCell.observedSubstrate()
							&& snapshot.mayWriteCell(
								writeCell.x(),
								writeCell.y(),
								writeCell.z()
							),
						"Finite-pad write differs from exact terrain/intervention"
					);
					// The patch must show WATER exactly where the write cell observed FLUID and no
					// fluid everywhere else.
					require(
						writeFluid.withinCoverage()
							&& writeFluid.isKnown()
							&& writeFluid.facts().fluidKind().orElseThrow() == (
								writeCell.observedSubstrate()
									== NaturalTerrainProfile.Substrate.FLUID
									? ExactTerrainPatch.FluidKind.WATER
									: ExactTerrainPatch.FluidKind.NONE
							),
						"Finite-pad write fluid differs from exact captured evidence"
					);
				}
			}
		}
		// Natural order is pad, cell, Y, then mode. Receipt rebuilds the caps in a TreeSet and
		// compares lists, so this order must match.
		resolvedSurfaceWaterCaps.sort(Comparator.naturalOrder());
		return new ResolvedPadClosure(
			resolved,
			finitePadSubbases,
			resolvedSurfaceWaterCaps
		);
	}

	/**
	 * Chooses at most one cap mode for a pad cell given its candidate water Y. Cells inside a
	 * finite-pad foundation can only get FOOTPRINT_FOUNDATION_TOP. Outside, water at the support Y
	 * gives PAD_SURFACE, and water one lower under natural air gives PAD_SUPPORT_ROOF.
	 */
	private static Optional<SurfaceWaterCapMode> selectedSurfaceWaterCapMode(
		final NaturalTerrainProfile terrain,
		final NaturalTerrainProfile.Cell cell,
		final int padSurfaceY,
		final ExactFinitePadSubbase.Specification finitePadSpecification,
		final int candidateWaterY,
		final boolean mayCap
	) {
		final NaturalTerrainProfile.Column column = Objects.requireNonNull(
			terrain,
			"cap terrain"
		).column(Objects.requireNonNull(cell, "cap cell"));
		// For a pad surface of 64 the support is 63. Water at 63 with a permitted cap is
		// PAD_SURFACE, and water at 62 under air at 63 is PAD_SUPPORT_ROOF.
		final int supportY = Math.subtractExact(padSurfaceY, 1);
		if (
			finitePadSpecification != null
				&& finitePadSpecification.foundationBounds().contains(cell)
		) {
			// Inside the foundation, the cap must be permitted, must sit exactly at the foundation
			// top and must lie below the support. No other mode is tried there.
			return mayCap
					&& candidateWaterY == finitePadSpecification.foundationTopY(padSurfaceY)
					&& candidateWaterY < supportY
				? Optional.of(SurfaceWaterCapMode.FOOTPRINT_FOUNDATION_TOP)
				: Optional.empty();
		}
		if (mayCap && candidateWaterY == supportY) {
			return Optional.of(SurfaceWaterCapMode.PAD_SURFACE);
		}
		// A support roof does not need mayCap. resolvedPads instead requires the observed water
		// top to match at that point.
		if (
			candidateWaterY == Math.subtractExact(supportY, 1)
				&& column.substrateAt(supportY) == NaturalTerrainProfile.Substrate.AIR
		) {
			return Optional.of(SurfaceWaterCapMode.PAD_SUPPORT_ROOF);
		}
		return Optional.empty();
	}

	/**
	 * True only for known, covered, fluid-free patch cells whose AIR, SOLID or BEARING substrate
	 * equals the profile's substrate at the same Y. UNKNOWN and UNSUITABLE always fail.
	 */
	private static boolean exactKnownDryMatches(
		final NaturalTerrainProfile.Column column,
		final int y,
		final ExactTerrainPatch.QueryResult result
	) {
		if (
			!result.withinCoverage()
				|| !result.isKnown()
				|| result.facts().fluidKind().orElseThrow() != ExactTerrainPatch.FluidKind.NONE
		) {
			return false;
		}
		return switch (result.facts().substrate()) {
			case AIR -> column.substrateAt(y) == NaturalTerrainProfile.Substrate.AIR;
			case SOLID -> column.substrateAt(y) == NaturalTerrainProfile.Substrate.SOLID;
			case BEARING -> column.substrateAt(y) == NaturalTerrainProfile.Substrate.BEARING;
			case UNKNOWN, UNSUITABLE -> false;
		};
	}

	public enum AttemptStatus {
		RESOLVED,
		INFEASIBLE
	}

	/** Remaining complete-generation work before this solve begins. */
	public record WorkAllowance(
		int remainingEvaluationAllowance,
		long remainingCellVisitAllowance
	) {
		/**
		 * Both counters must be at least one and within the absolute caps. The evaluation count is
		 * an int, the cell-visit count a long.
		 */
		public WorkAllowance {
			require(
				remainingEvaluationAllowance >= 1
					&& remainingEvaluationAllowance <= MAX_SEARCH_EVALUATIONS,
				"Exact pad evaluation allowance is outside the absolute budget"
			);
			require(
				remainingCellVisitAllowance >= 1L
					&& remainingCellVisitAllowance <= MAX_SEARCH_CELL_VISITS,
				"Exact pad cell-visit allowance is outside the absolute budget"
			);
		}

		/**
		 * Takes the smaller of each policy limit and its absolute cap. The evaluation cap,
		 * 1,048,576, fits an int.
		 */
		public static WorkAllowance complete(final TerrainOptimizationPolicy policy) {
			Objects.requireNonNull(policy, "terrain optimization policy");
			return new WorkAllowance(
				Math.min(policy.limits().maxEvaluations(), Math.toIntExact(MAX_SEARCH_EVALUATIONS)),
				Math.min(policy.limits().maxCellVisits(), MAX_SEARCH_CELL_VISITS)
			);
		}

		/**
		 * Spend must be strictly below what remains, so the result keeps at least one unit. With
		 * 1,000 remaining, spending 999 leaves 1, and spending 1,000 throws.
		 */
		public WorkAllowance after(
			final long evaluationsSpent,
			final long cellVisitsSpent
		) {
			require(
				evaluationsSpent >= 0L && evaluationsSpent < remainingEvaluationAllowance,
				"Exact pad attempt exhausted the remaining evaluation allowance"
			);
			require(
				cellVisitsSpent >= 0L && cellVisitsSpent < remainingCellVisitAllowance,
				"Exact pad attempt exhausted the remaining cell-visit allowance"
			);
			return new WorkAllowance(
				Math.toIntExact(Math.subtractExact(remainingEvaluationAllowance, evaluationsSpent)),
				Math.subtractExact(remainingCellVisitAllowance, cellVisitsSpent)
			);
		}

		/**
		 * The root binds only the two counters under a fixed schema tag, so equal allowances
		 * always share a root.
		 */
		public String canonicalRootSha256() {
			final MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
			field(digest, "schema", "dtc-cities:exact-pad-work-allowance:v1");
			field(digest, "remaining_evaluation_allowance", remainingEvaluationAllowance);
			field(digest, "remaining_cell_visit_allowance", remainingCellVisitAllowance);
			return HexFormat.of().formatHex(digest.digest());
		}
	}

	/** Exactly one pad-scoped exact solve outcome; infeasible is valid, not an exception. */
	public sealed interface Attempt
		permits ResolvedAttempt, InfeasibleRejection {
		AttemptStatus status();

		WorkAllowance workAllowance();

		long evaluatedCandidates();

		long cellVisits();

		String rootSha256();

		/**
		 * The stored root counts as canonical because both implementations compute it once in
		 * their constructors from final fields.
		 */
		default String canonicalRootSha256() {
			return rootSha256();
		}

		/**
		 * Neither outcome ever grants runtime eligibility or materialization, and both hash these
		 * flags as zero.
		 */
		default boolean runtimeEligible() {
			return false;
		}

		default boolean authorizesMaterialization() {
			return false;
		}
	}

	/** Successful exact pad closure and its non-generative result receipt. */
	public static final class ResolvedAttempt
		implements Attempt {
		private final Receipt receipt;
		private final WorkAllowance workAllowance;
		private final String rootSha256;

		/**
		 * Accepts a receipt only if its totals fit the allowance, then hashes status, the zero
		 * flags, the allowance root, the receipt root and the counts.
		 */
		private ResolvedAttempt(
			final Receipt receipt,
			final WorkAllowance workAllowance
		) {
			this.receipt = Objects.requireNonNull(receipt, "exact pad resolution receipt");
			this.workAllowance = Objects.requireNonNull(workAllowance, "exact pad work allowance");
			require(
				receipt.evaluatedCandidates() <= workAllowance.remainingEvaluationAllowance()
					&& receipt.cellVisits() <= workAllowance.remainingCellVisitAllowance(),
				"Resolved exact pad attempt exceeded its work allowance"
			);
			final MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
			field(digest, "schema", "dtc-cities:exact-pad-attempt:v1");
			field(digest, "status", status().name());
			field(digest, "runtime_eligible", 0);
			field(digest, "authorizes_materialization", 0);
			field(digest, "work_allowance_root_sha256", workAllowance.canonicalRootSha256());
			field(digest, "resolution_receipt_root_sha256", receipt.rootSha256());
			field(digest, "evaluated_candidates", receipt.evaluatedCandidates());
			field(digest, "cell_visits", receipt.cellVisits());
			this.rootSha256 = HexFormat.of().formatHex(digest.digest());
		}

		@Override
		public AttemptStatus status() {
			return AttemptStatus.RESOLVED;
		}

		@Override
		public WorkAllowance workAllowance() {
			return workAllowance;
		}

		@Override
		public long evaluatedCandidates() {
			return receipt.evaluatedCandidates();
		}

		@Override
		public long cellVisits() {
			return receipt.cellVisits();
		}

		@Override
		public String rootSha256() {
			return rootSha256;
		}

		public Receipt receipt() {
			return receipt;
		}
	}

	/**
	 * Pad-centric exact-resolution rejection, bound to one failing pad's
	 * optimizer result and its exact work slice.
	 */
	public static final class InfeasibleRejection
		implements Attempt {
		private final String coarseLayoutReceiptRootSha256;
		private final String exactTerrainDerivationIntentRootSha256;
		private final String exactTerraceSnapshotDerivationRootSha256;
		private final String terrainOptimizationPolicyRootSha256;
		private final WorkAllowance workAllowance;
		private final String padTerrainProjectionRootSha256;
		private final String localPadTerrainProjectionRootSha256;
		private final String optimizerResultRootSha256;
		private final String failingPadId;
		private final Map<String, Long> rejections;
		private final OptimizerBudgetSlice optimizerBudgetSlice;
		private final long evaluatedCandidates;
		private final long cellVisits;
		private final String rootSha256;

		/**
		 * Validates every root and rebuilds the allowance from the slice's global ceilings,
		 * requiring its root to match the one passed in. Totals must equal the slice's start plus
		 * its spend.
		 */
		private InfeasibleRejection(
			final String coarseLayoutReceiptRootSha256,
			final String exactTerrainDerivationIntentRootSha256,
			final String exactTerraceSnapshotDerivationRootSha256,
			final String terrainOptimizationPolicyRootSha256,
			final String workAllowanceRootSha256,
			final String padTerrainProjectionRootSha256,
			final String localPadTerrainProjectionRootSha256,
			final String optimizerResultRootSha256,
			final String failingPadId,
			final Map<String, Long> rejections,
			final OptimizerBudgetSlice optimizerBudgetSlice,
			final long evaluatedCandidates,
			final long cellVisits
		) {
			this.coarseLayoutReceiptRootSha256 = requireRoot(
				coarseLayoutReceiptRootSha256,
				"infeasible coarse-layout receipt"
			);
			this.exactTerrainDerivationIntentRootSha256 = requireRoot(
				exactTerrainDerivationIntentRootSha256,
				"infeasible exact-terrain intent"
			);
			this.exactTerraceSnapshotDerivationRootSha256 = requireRoot(
				exactTerraceSnapshotDerivationRootSha256,
				"infeasible exact terrace snapshot"
			);
			this.terrainOptimizationPolicyRootSha256 = requireRoot(
				terrainOptimizationPolicyRootSha256,
				"infeasible terrain optimization policy"
			);
			this.optimizerBudgetSlice = Objects.requireNonNull(
				optimizerBudgetSlice,
				"infeasible optimizer budget slice"
			);
			this.workAllowance = new WorkAllowance(
				optimizerBudgetSlice.globalEvaluationCeiling(),
				optimizerBudgetSlice.globalCellVisitCeiling()
			);
			requireRootEquals(
				workAllowanceRootSha256,
				workAllowance.canonicalRootSha256(),
				"infeasible work allowance"
			);
			this.padTerrainProjectionRootSha256 = requireRoot(
				padTerrainProjectionRootSha256,
				"infeasible shared pad projection"
			);
			this.localPadTerrainProjectionRootSha256 = requireRoot(
				localPadTerrainProjectionRootSha256,
				"infeasible local pad projection"
			);
			this.optimizerResultRootSha256 = requireRoot(
				optimizerResultRootSha256,
				"infeasible optimizer result"
			);
			this.failingPadId = requireDtcId(failingPadId, "infeasible pad");
			// Copies the rejections into a TreeMap, so the hash order does not depend on the
			// caller's map. An empty map or an entry with a blank reason or non-positive count
			// throws.
			final TreeMap<String, Long> sorted = new TreeMap<>(
				Objects.requireNonNull(rejections, "optimizer rejections")
			);
			require(!sorted.isEmpty(), "Infeasible optimizer rejection map is empty");
			sorted.forEach((reason, occurrences) -> require(
				reason != null && !reason.isBlank() && occurrences != null && occurrences > 0L,
				"Infeasible optimizer rejection entry is invalid"
			));
			this.rejections = Collections.unmodifiableMap(sorted);
			// The slice must belong to the failing pad and must have been cut from the same source
			// policy.
			require(
				optimizerBudgetSlice.padId().equals(failingPadId),
				"Infeasible optimizer budget slice belongs to another pad"
			);
			requireRootEquals(
				optimizerBudgetSlice.sourcePolicyRootSha256(),
				terrainOptimizationPolicyRootSha256,
				"infeasible optimizer/source policy"
			);
			require(
				evaluatedCandidates
					== Math.addExact(
						optimizerBudgetSlice.evaluationsBefore(),
						optimizerBudgetSlice.evaluatedCandidates()
					)
					&& cellVisits
						== Math.addExact(
							optimizerBudgetSlice.cellVisitsBefore(),
							optimizerBudgetSlice.cellVisits()
						),
				"Infeasible optimizer totals differ from its work slice"
			);
			this.evaluatedCandidates = evaluatedCandidates;
			this.cellVisits = cellVisits;
			// Computed last, because infeasibleRoot reads the other fields through their
			// accessors.
			this.rootSha256 = infeasibleRoot(this);
		}

		@Override
		public AttemptStatus status() {
			return AttemptStatus.INFEASIBLE;
		}

		@Override
		public WorkAllowance workAllowance() {
			return workAllowance;
		}

		@Override
		public long evaluatedCandidates() {
			return evaluatedCandidates;
		}

		@Override
		public long cellVisits() {
			return cellVisits;
		}

		@Override
		public String rootSha256() {
			return rootSha256;
		}

		public String coarseLayoutReceiptRootSha256() {
			return coarseLayoutReceiptRootSha256;
		}

		public String exactTerrainDerivationIntentRootSha256() {
			return exactTerrainDerivationIntentRootSha256;
		}

		public String exactTerraceSnapshotDerivationRootSha256() {
			return exactTerraceSnapshotDerivationRootSha256;
		}

		public String terrainOptimizationPolicyRootSha256() {
			return terrainOptimizationPolicyRootSha256;
		}

		public String padTerrainProjectionRootSha256() {
			return padTerrainProjectionRootSha256;
		}

		public String localPadTerrainProjectionRootSha256() {
			return localPadTerrainProjectionRootSha256;
		}

		public String optimizerResultRootSha256() {
			return optimizerResultRootSha256;
		}

		public String failingPadId() {
			return failingPadId;
		}

		public Map<String, Long> rejections() {
			return rejections;
		}

		public OptimizerBudgetSlice optimizerBudgetSlice() {
			return optimizerBudgetSlice;
		}
	}

	/**
	 * Hashes the rejection's fields under a fixed schema tag. Reasons are visited in sorted order
	 * because the rejection map is a TreeMap view.
	 */
	private static String infeasibleRoot(final InfeasibleRejection rejection) {
		final MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
		field(digest, "schema", "dtc-cities:exact-pad-infeasible:v1");
		field(digest, "status", rejection.status().name());
		field(digest, "runtime_eligible", 0);
		field(digest, "authorizes_materialization", 0);
		field(digest, "coarse_layout_receipt_root_sha256", rejection.coarseLayoutReceiptRootSha256());
		field(
			digest,
			"exact_terrain_derivation_intent_root_sha256",
			rejection.exactTerrainDerivationIntentRootSha256()
		);
		field(
			digest,
			"exact_terrace_snapshot_derivation_root_sha256",
			rejection.exactTerraceSnapshotDerivationRootSha256()
		);
		field(
			digest,
			"terrain_optimization_policy_root_sha256",
			rejection.terrainOptimizationPolicyRootSha256()
		);
		field(digest, "work_allowance_root_sha256", rejection.workAllowance().canonicalRootSha256());
		field(
			digest,
			"pad_terrain_projection_root_sha256",
			rejection.padTerrainProjectionRootSha256()
		);
		field(
			digest,
			"local_pad_terrain_projection_root_sha256",
			rejection.localPadTerrainProjectionRootSha256()
		);
		field(digest, "optimizer_result_root_sha256", rejection.optimizerResultRootSha256());
		field(digest, "failing_pad_id", rejection.failingPadId());
		field(digest, "rejection_count", rejection.rejections().size());
		rejection.rejections().forEach((reason, occurrences) -> {
			field(digest, "rejection_reason", reason);
			field(digest, "rejection_occurrences", occurrences);
		});
		field(
			digest,
			"optimizer_budget_slice_root_sha256",
			rejection.optimizerBudgetSlice().canonicalRootSha256()
		);
		field(digest, "evaluated_candidates", rejection.evaluatedCandidates());
		field(digest, "cell_visits", rejection.cellVisits());
		return HexFormat.of().formatHex(digest.digest());
	}

	public enum PadKind {
		BUILDING,
		PUBLIC_SPACE
	}

	public enum SurfaceWaterCapMode {
		PAD_SURFACE,
		FOOTPRINT_FOUNDATION_TOP,
		PAD_SUPPORT_ROOF
	}

	/** A selected surface-water cap or support roof on one resolved pad cell. */
	public record ResolvedSurfaceWaterCap(
		String padId,
		String ownerId,
		NaturalTerrainProfile.Cell cell,
		int blockY,
		SurfaceWaterCapMode mode,
		String classificationRootSha256,
		String rootSha256
	) implements Comparable<ResolvedSurfaceWaterCap> {
		/**
		 * IDs must be canonical, the root fields must be SHA-256 hex, and the Y must lie between
		 * -4096 and 4095.
		 */
		public ResolvedSurfaceWaterCap {
			requireDtcId(padId, "surface-water cap pad");
			requireDtcId(ownerId, "surface-water cap owner");
			Objects.requireNonNull(cell, "surface-water cap cell");
			require(
				blockY >= -4096
					&& blockY <= 4095,
				"Surface-water cap lies outside supported world height"
			);
			Objects.requireNonNull(mode, "surface-water cap mode");
			requireRoot(classificationRootSha256, "surface-water cap classification");
			requireRoot(rootSha256, "surface-water cap");
		}

		/**
		 * Orders caps by pad, cell, Y, then mode. Receipt relies on this ordering for its TreeSet
		 * deduplication and list comparison.
		 */
		@Override
		public int compareTo(final ResolvedSurfaceWaterCap other) {
			int result = padId.compareTo(Objects.requireNonNull(other, "cap").padId());
			if (result == 0) {
				result = cell.compareTo(other.cell());
			}
			if (result == 0) {
				result = Integer.compare(blockY, other.blockY());
			}
			return result == 0 ? mode.compareTo(other.mode()) : result;
		}
	}

	/** A pad resolved against exact terrain evidence. */
	public sealed interface ResolvedPad
		permits ResolvedBuildingPad, ResolvedPublicSpacePad {
		String id();

		String ownerId();

		PadKind kind();

		NaturalTerrainProfile.Cell origin();

		int width();

		int depth();

		int surfaceY();
	}

	public record ResolvedBuildingPad(
		String id,
		String ownerId,
		String zonePoolId,
		String buildingId,
		String multibuildingId,
		String catalogBuildingEvidenceRootSha256,
		CityBuildingMetadataAdapter.Direction rotation,
		int widthTiles,
		int depthTiles,
		NaturalTerrainProfile.Cell origin,
		int width,
		int depth,
		int surfaceY,
		int accessX,
		int accessZ,
		CityBuildingMetadataAdapter.Direction accessFacing,
		String primaryRoadFrontageId,
		int primaryRoadFrontageX,
		int primaryRoadFrontageZ,
		CityBuildingMetadataAdapter.Direction primaryRoadFrontageSide,
		boolean primaryTrader,
		boolean insideCity,
		int distanceFromCityBorderBlocks
	) implements ResolvedPad {
		/**
		 * Checks IDs and roots, requires block dimensions to be 16 times the tile counts, requires
		 * entrance and frontage points inside the pad, and requires insideCity to hold exactly
		 * when the border distance is zero.
		 */
		public ResolvedBuildingPad {
			requireDtcId(id, "resolved building pad");
			requireDtcId(ownerId, "resolved building owner");
			requireDtcId(zonePoolId, "resolved building zone pool");
			requireDtcId(buildingId, "resolved catalog building");
			requireDtcId(multibuildingId, "resolved catalog multibuilding");
			requireRoot(
				catalogBuildingEvidenceRootSha256,
				"catalog building evidence"
			);
			Objects.requireNonNull(rotation, "resolved building rotation");
			Objects.requireNonNull(origin, "resolved building origin");
			Objects.requireNonNull(accessFacing, "resolved building access facing");
			require(
				primaryRoadFrontageId != null && !primaryRoadFrontageId.isBlank(),
				"Resolved building primary road-frontage ID is empty"
			);
			Objects.requireNonNull(
				primaryRoadFrontageSide,
				"resolved building primary road-frontage side"
			);
			require(
				widthTiles >= 1
					&& depthTiles >= 1
					&& width == Math.multiplyExact(widthTiles, 16)
					&& depth == Math.multiplyExact(depthTiles, 16),
				"Resolved building dimensions differ from catalog tile dimensions"
			);
			require(
				accessX >= origin.x()
					&& accessX < Math.addExact(origin.x(), width)
					&& accessZ >= origin.z()
					&& accessZ < Math.addExact(origin.z(), depth),
				"Resolved building primary entrance escapes its pad"
			);
			require(
				primaryRoadFrontageX >= origin.x()
					&& primaryRoadFrontageX < Math.addExact(origin.x(), width)
					&& primaryRoadFrontageZ >= origin.z()
					&& primaryRoadFrontageZ < Math.addExact(origin.z(), depth),
				"Resolved building primary road frontage escapes its pad"
			);
			require(
				insideCity == (distanceFromCityBorderBlocks == 0),
				"Resolved building city-distance classification is inconsistent"
			);
		}

		@Override
		public PadKind kind() {
			return PadKind.BUILDING;
		}
	}

	public record ResolvedPublicSpacePad(
		String id,
		String ownerId,
		TerracedCityRequirementSet.PublicSpaceKind publicSpaceKind,
		NaturalTerrainProfile.Cell origin,
		int width,
		int depth,
		int surfaceY,
		int accessX,
		int accessZ
	) implements ResolvedPad {
		/**
		 * Requires positive dimensions and an access point inside the pad's half-open bounds.
		 */
		public ResolvedPublicSpacePad {
			requireDtcId(id, "resolved public-space pad");
			requireDtcId(ownerId, "resolved public-space owner");
			Objects.requireNonNull(publicSpaceKind, "resolved public-space kind");
			Objects.requireNonNull(origin, "resolved public-space origin");
			require(width >= 1 && depth >= 1, "Resolved public-space dimensions are invalid");
			require(
				accessX >= origin.x()
					&& accessX < Math.addExact(origin.x(), width)
					&& accessZ >= origin.z()
					&& accessZ < Math.addExact(origin.z(), depth),
				"Resolved public-space access escapes its pad"
			);
		}

		@Override
		public PadKind kind() {
			return PadKind.PUBLIC_SPACE;
		}
	}

	/**
	 * Receipt-visible work assigned to one pad.  The local budget omits evaluations
	 * already consumed by deterministic predecessors, so an optimizer cannot start
	 * with work reserved by the whole pad set.
	 */
	public record OptimizerBudgetSlice(
		String padId,
		String workScope,
		String sourcePolicyRootSha256,
		String remainingPolicyRootSha256,
		long evaluationsBefore,
		long cellVisitsBefore,
		int globalEvaluationCeiling,
		long globalCellVisitCeiling,
		int remainingEvaluationAllowance,
		long remainingCellVisitAllowance,
		long evaluatedCandidates,
		long cellVisits
	) {
		/**
		 * The scope must be one of the two known values. The remaining allowance must equal the
		 * ceiling minus work already spent, and the spend must fit it. For example, a ceiling of
		 * 1,000 with 640 spent requires a remaining allowance of 360.
		 */
		public OptimizerBudgetSlice {
			requireDtcId(padId, "optimizer budget pad");
			require(
				Set.of("LOCAL_OPTIMIZER", "COMPLETE_ATTEMPT_RETAINING_RIM")
					.contains(Objects.requireNonNull(
						workScope,
						"exact pad work scope"
					)),
				"Unknown exact pad work scope"
			);
			requireRoot(sourcePolicyRootSha256, "optimizer budget source policy");
			requireRoot(remainingPolicyRootSha256, "optimizer budget remaining policy");
			require(
				evaluationsBefore >= 0L && cellVisitsBefore >= 0L,
				"Optimizer budget starting counters cannot be negative"
			);
			require(
				globalEvaluationCeiling >= 1
					&& globalCellVisitCeiling >= 1L,
				"Optimizer global work ceilings must be positive"
			);
			require(
				evaluationsBefore < globalEvaluationCeiling
					&& cellVisitsBefore < globalCellVisitCeiling,
				"Optimizer budget slice starts after global exhaustion"
			);
			require(
				remainingEvaluationAllowance
					== Math.subtractExact(globalEvaluationCeiling, Math.toIntExact(evaluationsBefore))
					&& remainingCellVisitAllowance
					== Math.subtractExact(globalCellVisitCeiling, cellVisitsBefore),
				"Optimizer remaining allowance is not the exact global remainder"
			);
			require(
				evaluatedCandidates >= 0L
					&& evaluatedCandidates <= remainingEvaluationAllowance
					&& cellVisits >= 0L
					&& cellVisits <= remainingCellVisitAllowance,
				"Exact pad work slice consumed more than its remaining global allowance"
			);
		}

		/**
		 * Every slice field is hashed in declaration order, so the root changes when any counter
		 * or policy root differs.
		 */
		public String canonicalRootSha256() {
			final MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
			field(digest, "schema", "dtc-cities:exact-pad-work-budget-slice:v2");
			field(digest, "pad_id", padId);
			field(digest, "work_scope", workScope);
			field(digest, "source_policy_root_sha256", sourcePolicyRootSha256);
			field(digest, "remaining_policy_root_sha256", remainingPolicyRootSha256);
			field(digest, "evaluations_before", evaluationsBefore);
			field(digest, "cell_visits_before", cellVisitsBefore);
			field(digest, "global_evaluation_ceiling", globalEvaluationCeiling);
			field(digest, "global_cell_visit_ceiling", globalCellVisitCeiling);
			field(digest, "remaining_evaluation_allowance", remainingEvaluationAllowance);
			field(digest, "remaining_cell_visit_allowance", remainingCellVisitAllowance);
			field(digest, "evaluated_candidates", evaluatedCandidates);
			field(digest, "cell_visits", cellVisits);
			return HexFormat.of().formatHex(digest.digest());
		}
	}

	/**
	 * Immutable result of a successful resolution. Its constructor rechecks that requests,
	 * resolved pads, subbases, caps and budget slices agree with each other, then seals them under
	 * one root.
	 */
	public static final class Receipt {
		private final String coarseLayoutReceiptRootSha256;
		private final String exactTerrainDerivationIntentRootSha256;
		private final String exactTerraceSnapshotDerivationRootSha256;
		private final String planningBasisRootSha256;
		private final String catalogDemandReceiptRootSha256;
		private final String coarseSurveyReceiptRootSha256;
		private final String exactSourceDescriptorRootSha256;
		private final String exactReadClosureRootSha256;
		private final String naturalTerrainProfileRootSha256;
		private final String terraceTerrainSnapshotRootSha256;
		private final String terrainOptimizationPolicyRootSha256;
		private final String surfaceWaterCapClassificationRootSha256;
		/**
		 * The classifier's work counters, carried so the receipt root also binds how much
		 * classification work was done.
		 */
		private final ExactSurfaceWaterPadCaps.Work surfaceWaterCapClassificationWork;
		/**
		 * Sorted by pad ID, so hashing iterates specifications in a fixed order.
		 */
		private final NavigableMap<String, ExactFinitePadSubbase.Specification> finitePadSpecifications;
		private final String padTerrainProjectionRootSha256;
		private final int padTerrainProjectionColumnCount;
		private final long padTerrainProjectionLayerCount;
		private final List<TerrainPadRequest> requests;
		private final List<ResolvedPad> resolvedPads;
		private final List<ExactFinitePadSubbase.Plan> finitePadSubbases;
		private final List<ResolvedSurfaceWaterCap> surfaceWaterCaps;
		private final TerrainVariantCosts costs;
		private final long score;
		private final String optimizerVariantRootSha256;
		private final String optimizerResultRootSha256;
		private final List<OptimizerBudgetSlice> optimizerBudgetSlices;
		private final long evaluatedCandidates;
		private final long cellVisits;
		private final String rootSha256;

		/**
		 * Validates each upstream root, binds the classifier to the snapshot, terrain and policy
		 * roots, then checks every closure between pads, subbases, caps and slices before hashing.
		 */
		private Receipt(
			final String coarseLayoutReceiptRootSha256,
			final String exactTerrainDerivationIntentRootSha256,
			final String exactTerraceSnapshotDerivationRootSha256,
			final String planningBasisRootSha256,
			final String catalogDemandReceiptRootSha256,
			final String coarseSurveyReceiptRootSha256,
			final String exactSourceDescriptorRootSha256,
			final String exactReadClosureRootSha256,
			final String naturalTerrainProfileRootSha256,
			final String terraceTerrainSnapshotRootSha256,
			final String terrainOptimizationPolicyRootSha256,
			final ExactSurfaceWaterPadCaps.Result surfaceWaterCapResult,
			final NaturalTerrainProfile surfaceWaterCapTerrain,
			final Map<String, ExactFinitePadSubbase.Specification> rawFinitePadSpecifications,
			final String padTerrainProjectionRootSha256,
			final int padTerrainProjectionColumnCount,
			final long padTerrainProjectionLayerCount,
			final List<TerrainPadRequest> requests,
			final List<ResolvedPad> resolvedPads,
			final List<ExactFinitePadSubbase.Plan> finitePadSubbases,
			final List<ResolvedSurfaceWaterCap> surfaceWaterCaps,
			final TerrainVariantCosts costs,
			final long score,
			final String optimizerVariantRootSha256,
			final String optimizerResultRootSha256,
			final List<OptimizerBudgetSlice> optimizerBudgetSlices,
			final long evaluatedCandidates,
			final long cellVisits
		) {
			this.coarseLayoutReceiptRootSha256 = requireRoot(coarseLayoutReceiptRootSha256, "coarse-layout receipt");
			this.exactTerrainDerivationIntentRootSha256 = requireRoot(
				exactTerrainDerivationIntentRootSha256,
				"exact-terrain intent"
			);
			this.exactTerraceSnapshotDerivationRootSha256 =
				requireRoot(exactTerraceSnapshotDerivationRootSha256, "exact terrace snapshot derivation");
			this.planningBasisRootSha256 = requireRoot(planningBasisRootSha256, "planning basis");
			this.catalogDemandReceiptRootSha256 =
				requireRoot(catalogDemandReceiptRootSha256, "catalog-demand receipt");
			this.coarseSurveyReceiptRootSha256 =
				requireRoot(coarseSurveyReceiptRootSha256, "coarse survey receipt");
			this.exactSourceDescriptorRootSha256 =
				requireRoot(exactSourceDescriptorRootSha256, "exact source descriptor");
			this.exactReadClosureRootSha256 =
				requireRoot(exactReadClosureRootSha256, "exact read closure");
			this.naturalTerrainProfileRootSha256 =
				requireRoot(naturalTerrainProfileRootSha256, "natural terrain profile");
			this.terraceTerrainSnapshotRootSha256 =
				requireRoot(terraceTerrainSnapshotRootSha256, "terrace terrain snapshot");
			this.terrainOptimizationPolicyRootSha256 =
				requireRoot(terrainOptimizationPolicyRootSha256, "terrain optimization policy");
			final ExactSurfaceWaterPadCaps.Result validatedSurfaceWaterCaps = Objects.requireNonNull(
				surfaceWaterCapResult,
				"surface-water cap classification"
			);
			final NaturalTerrainProfile validatedSurfaceWaterCapTerrain = Objects.requireNonNull(
				surfaceWaterCapTerrain,
				"surface-water cap terrain"
			);
			this.surfaceWaterCapClassificationRootSha256 =
				requireRoot(validatedSurfaceWaterCaps.rootSha256(), "surface-water cap classification");
			this.surfaceWaterCapClassificationWork = validatedSurfaceWaterCaps.work();
			// The classifier must agree with this receipt's own snapshot, terrain and policy
			// roots, not only with the values checked in attemptInternal.
			require(
				validatedSurfaceWaterCaps.rootSha256().equals(
					validatedSurfaceWaterCaps.canonicalRootSha256()
				)
					&& validatedSurfaceWaterCaps
						.terrainSnapshotRootSha256()
						.equals(terraceTerrainSnapshotRootSha256)
					&& validatedSurfaceWaterCaps
						.naturalTerrainProfileRootSha256()
						.equals(naturalTerrainProfileRootSha256)
					&& validatedSurfaceWaterCaps
						.optimizationPolicyRootSha256()
						.equals(terrainOptimizationPolicyRootSha256)
					&& validatedSurfaceWaterCapTerrain.canonicalDigest()
						.equals(naturalTerrainProfileRootSha256),
				"Surface-water cap classifier differs from the receipt evidence chain"
			);
			final TreeMap<String, ExactFinitePadSubbase.Specification> specsById =
				new TreeMap<>();
			for (final Map.Entry<String, ExactFinitePadSubbase.Specification> entry :
				Objects.requireNonNull(rawFinitePadSpecifications, "finite-pad specifications")
					.entrySet()) {
				// Each key must be a canonical ID and each value non-null. putIfAbsent rejects a
				// repeated key.
				require(
					specsById.putIfAbsent(
						requireDtcId(entry.getKey(), "finite-pad specification pad"),
						Objects.requireNonNull(
							entry.getValue(),
							"finite-pad specification"
						)
					) == null,
					"Duplicate finite-pad specification"
				);
			}
			this.finitePadSpecifications = Collections.unmodifiableNavigableMap(specsById);
			this.padTerrainProjectionRootSha256 =
				requireRoot(padTerrainProjectionRootSha256, "pad terrain projection");
			require(
				padTerrainProjectionColumnCount >= 1
					&& padTerrainProjectionColumnCount <= 1048576,
				"Pad terrain projection column count is invalid"
			);
			// The layer count must be at least the column count and no more than the absolute
			// layer cap.
			require(
				padTerrainProjectionLayerCount >= padTerrainProjectionColumnCount
					&& padTerrainProjectionLayerCount <= 8388608L,
				"Pad terrain projection layer count is invalid"
			);
			this.padTerrainProjectionColumnCount = padTerrainProjectionColumnCount;
			this.padTerrainProjectionLayerCount = padTerrainProjectionLayerCount;
			this.requests = List.copyOf(Objects.requireNonNull(requests, "pad requests"));
			this.resolvedPads = List.copyOf(Objects.requireNonNull(resolvedPads, "resolved pads"));
			// Plans are collected in a TreeSet, which orders them and rejects a plan equal to one
			// already added.
			final TreeSet<ExactFinitePadSubbase.Plan> finitePadPlans = new TreeSet<>();
			for (final ExactFinitePadSubbase.Plan plan :
				Objects.requireNonNull(finitePadSubbases, "finite-pad subbases")) {
				require(
					finitePadPlans.add(Objects.requireNonNull(plan, "finite-pad subbase")),
					"Duplicate finite-pad subbase plan"
				);
			}
			this.finitePadSubbases = List.copyOf(finitePadPlans);
			final TreeSet<ResolvedSurfaceWaterCap> selectedSurfaceWaterCaps =
				new TreeSet<>();
			for (final ResolvedSurfaceWaterCap cap : Objects.requireNonNull(
				surfaceWaterCaps,
				"surface-water caps"
			)) {
				require(
					selectedSurfaceWaterCaps.add(
						Objects.requireNonNull(cap, "surface-water cap")
					),
					"Duplicate resolved surface-water cap"
				);
			}
			this.surfaceWaterCaps = List.copyOf(selectedSurfaceWaterCaps);
			this.costs = Objects.requireNonNull(costs, "terrain costs");
			require(score >= 0L, "Exact pad score cannot be negative");
			this.score = score;
			this.optimizerVariantRootSha256 = requireRoot(optimizerVariantRootSha256, "optimizer variant");
			this.optimizerResultRootSha256 = requireRoot(optimizerResultRootSha256, "optimizer result");
			this.optimizerBudgetSlices = List.copyOf(Objects.requireNonNull(
				optimizerBudgetSlices,
				"optimizer budget slices"
			));
			require(
				evaluatedCandidates >= 0L && cellVisits >= 0L,
				"Exact pad work counters cannot be negative"
			);
			this.evaluatedCandidates = evaluatedCandidates;
			this.cellVisits = cellVisits;
			// Each request must have exactly one resolved pad.
			require(this.requests.size() == this.resolvedPads.size(), "Request and resolved-pad closure differs");
			final TreeMap<String, ResolvedPad> resolvedById = new TreeMap<>();
			this.resolvedPads.forEach(pad -> require(
				resolvedById.put(pad.id(), pad) == null,
				"Resolved pad ID is duplicated"
			));
			// Each subbase plan must belong to a distinct resolved building pad and match its
			// owner, height, catalog root and terrain root.
			final TreeSet<String> finitePadOwners = new TreeSet<>();
			for (final ExactFinitePadSubbase.Plan plan : this.finitePadSubbases) {
				require(
					resolvedById.get(plan.padId()) instanceof ResolvedBuildingPad building
						&& finitePadOwners.add(plan.padId())
						&& plan.ownerId().equals(building.ownerId())
						&& plan.surfaceY() == building.surfaceY()
						&& plan.catalogBuildingEvidenceRootSha256().equals(
							building.catalogBuildingEvidenceRootSha256()
						)
						&& plan.naturalTerrainProfileRootSha256().equals(
							this.naturalTerrainProfileRootSha256
						),
					"Finite-pad subbase breaks its resolved-pad receipt closure"
				);
			}
			// Each specification must map to a resolved building pad whose ID and owner match, and
			// must carry this receipt's terrain root.
			for (final Map.Entry<String, ExactFinitePadSubbase.Specification> entry :
				this.finitePadSpecifications.entrySet()) {
				final ResolvedPad resolved = resolvedById.get(entry.getKey());
				require(
					resolved instanceof ResolvedBuildingPad
						&& entry.getValue().padId().equals(entry.getKey())
						&& entry.getValue().ownerId().equals(resolved.ownerId())
						&& entry.getValue().naturalTerrainProfileRootSha256().equals(
							this.naturalTerrainProfileRootSha256
						),
					"Finite-pad specification breaks its resolved building closure"
				);
			}
			final TreeSet<NaturalTerrainProfile.Cell> resolvedSurfaceWaterCapCells =
				new TreeSet<>();
			for (final ResolvedSurfaceWaterCap cap : this.surfaceWaterCaps) {
				final ResolvedPad pad = resolvedById.get(cap.padId());
				// Integer.MIN_VALUE stands in for a missing pad so the switch never reads a null
				// pad. The require below then rejects the missing pad.
				final int supportY = pad == null
					? Integer.MIN_VALUE
					: Math.subtractExact(pad.surfaceY(), 1);
				// Each mode fixes the cap's height relative to the pad support: equal for
				// PAD_SURFACE, below it on a building for FOOTPRINT_FOUNDATION_TOP, and one below
				// for PAD_SUPPORT_ROOF.
				final boolean modeAllowed = switch (cap.mode()) {
					case PAD_SURFACE -> cap.blockY() == supportY;
					case FOOTPRINT_FOUNDATION_TOP ->
						pad instanceof ResolvedBuildingPad && cap.blockY() < supportY;
					case PAD_SUPPORT_ROOF ->
						cap.blockY() == Math.subtractExact(supportY, 1);
				};
				// The cap's owner, classification root and recomputed cap root must match, its
				// cell must lie within the pad, and each cell may hold only one cap.
				require(
					pad != null
						&& pad.ownerId().equals(cap.ownerId())
						&& cap.classificationRootSha256()
							.equals(this.surfaceWaterCapClassificationRootSha256)
						&& modeAllowed
						&& cap.cell().x() >= pad.origin().x()
						&& cap.cell().x() < Math.addExact(pad.origin().x(), pad.width())
						&& cap.cell().z() >= pad.origin().z()
						&& cap.cell().z() < Math.addExact(pad.origin().z(), pad.depth())
						&& cap.rootSha256().equals(
							resolvedSurfaceWaterCapRoot(
								cap.padId(),
								cap.ownerId(),
								cap.cell(),
								cap.blockY(),
								cap.mode(),
								cap.classificationRootSha256()
							)
						)
						&& resolvedSurfaceWaterCapCells.add(cap.cell()),
					"Resolved surface-water cap breaks its pad/mode/classification closure"
				);
			}
			// Recomputes the caps independently from the classifier for every pad cell that has a
			// candidate water Y. The recorded caps must equal this set exactly.
			final TreeSet<ResolvedSurfaceWaterCap> independentSurfaceWaterCaps =
				new TreeSet<>();
			for (final ResolvedPad pad : this.resolvedPads) {
				final ExactFinitePadSubbase.Specification specification =
					this.finitePadSpecifications.get(pad.id());
				// Long arithmetic keeps the inclusive loop bounds from overflowing before each
				// coordinate is narrowed with toIntExact.
				final long maximumX = Math.addExact(pad.origin().x(), (long) pad.width() - 1L);
				final long maximumZ = Math.addExact(pad.origin().z(), (long) pad.depth() - 1L);
				for (long x = pad.origin().x(); x <= maximumX; x++) {
					for (long z = pad.origin().z(); z <= maximumZ; z++) {
						final NaturalTerrainProfile.Cell cell =
							new NaturalTerrainProfile.Cell(
								Math.toIntExact(x),
								Math.toIntExact(z)
							);
						final OptionalInt candidateWaterY =
							validatedSurfaceWaterCaps.candidateWaterBlockY(cell);
						if (candidateWaterY.isEmpty()) {
							continue;
						}
						final Optional<SurfaceWaterCapMode> selected =
							ExactTerracePadResolver.selectedSurfaceWaterCapMode(
								validatedSurfaceWaterCapTerrain,
								cell,
								pad.surfaceY(),
								specification,
								candidateWaterY.getAsInt(),
								validatedSurfaceWaterCaps.mayCapAt(
									cell,
									candidateWaterY.getAsInt()
								)
							);
						if (selected.isPresent()) {
							independentSurfaceWaterCaps.add(new ResolvedSurfaceWaterCap(
								pad.id(),
								pad.ownerId(),
								cell,
								candidateWaterY.getAsInt(),
								selected.orElseThrow(),
								this.surfaceWaterCapClassificationRootSha256,
								resolvedSurfaceWaterCapRoot(
									pad.id(),
									pad.ownerId(),
									cell,
									candidateWaterY.getAsInt(),
									selected.orElseThrow(),
									this.surfaceWaterCapClassificationRootSha256
								)
							));
						}
					}
				}
			}
			require(
				this.surfaceWaterCaps.equals(List.copyOf(independentSurfaceWaterCaps)),
				"Resolved surface-water caps are not the exact selected classifier subset"
			);
			// There must be one slice per request, in the cheap-first order recomputed from the
			// requests, with no pad repeated.
			require(
				optimizerBudgetSlices.size() == this.requests.size(),
				"Optimizer budget-slice closure differs from pad requests"
			);
			final List<String> expectedExecutionIds = localOptimizationOrder(this.requests).stream()
				.map(TerrainPadRequest::id)
				.toList();
			final List<String> actualExecutionIds = optimizerBudgetSlices.stream()
				.map(OptimizerBudgetSlice::padId)
				.toList();
			require(
				expectedExecutionIds.equals(actualExecutionIds)
					&& new HashSet<>(actualExecutionIds).size() == actualExecutionIds.size(),
				"Optimizer budget slices are not a deterministic one-for-one execution closure"
			);
			// Computed last, after every field is set, because canonicalRoot reads all of them.
			this.rootSha256 = canonicalRoot(this);
		}

		public String schema() {
			return SCHEMA;
		}

		public int revision() {
			return REVISION;
		}

		public String coarseLayoutReceiptRootSha256() {
			return coarseLayoutReceiptRootSha256;
		}

		public String exactTerrainDerivationIntentRootSha256() {
			return exactTerrainDerivationIntentRootSha256;
		}

		public String exactTerraceSnapshotDerivationRootSha256() {
			return exactTerraceSnapshotDerivationRootSha256;
		}

		public String planningBasisRootSha256() {
			return planningBasisRootSha256;
		}

		public String catalogDemandReceiptRootSha256() {
			return catalogDemandReceiptRootSha256;
		}

		public String coarseSurveyReceiptRootSha256() {
			return coarseSurveyReceiptRootSha256;
		}

		public String exactSourceDescriptorRootSha256() {
			return exactSourceDescriptorRootSha256;
		}

		public String exactReadClosureRootSha256() {
			return exactReadClosureRootSha256;
		}

		public String naturalTerrainProfileRootSha256() {
			return naturalTerrainProfileRootSha256;
		}

		public String terraceTerrainSnapshotRootSha256() {
			return terraceTerrainSnapshotRootSha256;
		}

		public String terrainOptimizationPolicyRootSha256() {
			return terrainOptimizationPolicyRootSha256;
		}

		public String surfaceWaterCapClassificationRootSha256() {
			return surfaceWaterCapClassificationRootSha256;
		}

		public ExactSurfaceWaterPadCaps.Work surfaceWaterCapClassificationWork() {
			return surfaceWaterCapClassificationWork;
		}

		public String padTerrainProjectionRootSha256() {
			return padTerrainProjectionRootSha256;
		}

		public int padTerrainProjectionColumnCount() {
			return padTerrainProjectionColumnCount;
		}

		public long padTerrainProjectionLayerCount() {
			return padTerrainProjectionLayerCount;
		}

		public List<TerrainPadRequest> requests() {
			return requests;
		}

		public List<ResolvedPad> resolvedPads() {
			return resolvedPads;
		}

		public List<ExactFinitePadSubbase.Plan> finitePadSubbases() {
			return finitePadSubbases;
		}

		public List<ResolvedSurfaceWaterCap> surfaceWaterCaps() {
			return surfaceWaterCaps;
		}

		public TerrainVariantCosts costs() {
			return costs;
		}

		public long score() {
			return score;
		}

		public String optimizerVariantRootSha256() {
			return optimizerVariantRootSha256;
		}

		public String optimizerResultRootSha256() {
			return optimizerResultRootSha256;
		}

		public List<OptimizerBudgetSlice> optimizerBudgetSlices() {
			return optimizerBudgetSlices;
		}

		public long evaluatedCandidates() {
			return evaluatedCandidates;
		}

		public long cellVisits() {
			return cellVisits;
		}

		/**
		 * Status and the two authority flags are constants, and canonicalRoot hashes them into
		 * every receipt.
		 */
		public ExactTerrainPatch.Status status() {
			return ExactTerrainPatch.Status.PROVISIONAL_NON_AUTHORIZING;
		}

		public boolean runtimeEligible() {
			return false;
		}

		public boolean authorizesMaterialization() {
			return false;
		}

		public String rootSha256() {
			return rootSha256;
		}

		/**
		 * Recomputes from the current fields. Because every field is final, it should equal
		 * rootSha256.
		 */
		public String canonicalRootSha256() {
			return canonicalRoot(this);
		}
	}

	/**
	 * Field names and order are part of the hash. Adding, removing or reordering any field changes
	 * every receipt root, as does changing SCHEMA or REVISION.
	 */
	private static String canonicalRoot(final Receipt receipt) {
		final MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
		field(digest, "schema", SCHEMA);
		field(digest, "revision", REVISION);
		field(digest, "status", receipt.status().name());
		field(digest, "runtime_eligible", 0);
		field(digest, "authorizes_materialization", 0);
		field(digest, "coarse_layout_receipt_root_sha256", receipt.coarseLayoutReceiptRootSha256());
		field(
			digest,
			"exact_terrain_derivation_intent_root_sha256",
			receipt.exactTerrainDerivationIntentRootSha256()
		);
		field(
			digest,
			"exact_terrace_snapshot_derivation_root_sha256",
			receipt.exactTerraceSnapshotDerivationRootSha256()
		);
		field(digest, "planning_basis_root_sha256", receipt.planningBasisRootSha256());
		field(digest, "catalog_demand_receipt_root_sha256", receipt.catalogDemandReceiptRootSha256());
		field(digest, "coarse_survey_receipt_root_sha256", receipt.coarseSurveyReceiptRootSha256());
		field(digest, "exact_source_descriptor_root_sha256", receipt.exactSourceDescriptorRootSha256());
		field(digest, "exact_read_closure_root_sha256", receipt.exactReadClosureRootSha256());
		field(digest, "natural_terrain_profile_root_sha256", receipt.naturalTerrainProfileRootSha256());
		field(digest, "terrace_terrain_snapshot_root_sha256", receipt.terraceTerrainSnapshotRootSha256());
		field(
			digest,
			"terrain_optimization_policy_root_sha256",
			receipt.terrainOptimizationPolicyRootSha256()
		);
		field(
			digest,
			"surface_water_cap_classification_root_sha256",
			receipt.surfaceWaterCapClassificationRootSha256()
		);
		field(
			digest,
			"surface_water_cap_scanned_columns",
			receipt.surfaceWaterCapClassificationWork().scannedColumns()
		);
		field(
			digest,
			"surface_water_cap_visited_surface_fluid_columns",
			receipt.surfaceWaterCapClassificationWork().visitedSurfaceFluidColumns()
		);
		field(
			digest,
			"surface_water_cap_cardinal_queries",
			receipt.surfaceWaterCapClassificationWork().cardinalQueries()
		);
		field(digest, "pad_terrain_projection_root_sha256", receipt.padTerrainProjectionRootSha256());
		field(digest, "pad_terrain_projection_column_count", receipt.padTerrainProjectionColumnCount());
		field(digest, "pad_terrain_projection_layer_count", receipt.padTerrainProjectionLayerCount());

		field(digest, "pad_request_count", receipt.requests().size());
		for (final TerrainPadRequest request : receipt.requests()) {
			field(digest, "request_id", request.id());
			field(digest, "request_width", request.width());
			field(digest, "request_depth", request.depth());
			field(digest, "request_origin_count", request.candidateOrigins().size());
			for (final NaturalTerrainProfile.Cell origin : request.candidateOrigins()) {
				field(digest, "request_origin_x", origin.x());
				field(digest, "request_origin_z", origin.z());
			}
		}

		field(digest, "resolved_pad_count", receipt.resolvedPads().size());
		receipt.resolvedPads().forEach(pad -> hash(digest, pad));
		field(
			digest,
			"finite_pad_specification_count",
			receipt.finitePadSpecifications.size()
		);
		receipt.finitePadSpecifications.forEach((padId, specification) -> {
			field(digest, "finite_pad_specification_pad_id", padId);
			field(
				digest,
				"finite_pad_specification_root_sha256",
				specification.rootSha256()
			);
		});
		field(digest, "finite_pad_subbase_count", receipt.finitePadSubbases().size());
		for (final ExactFinitePadSubbase.Plan plan : receipt.finitePadSubbases()) {
			field(digest, "finite_pad_subbase_root_sha256", plan.rootSha256());
		}
		field(
			digest,
			"resolved_surface_water_cap_count",
			receipt.surfaceWaterCaps().size()
		);
		// Each cap contributes its mode name and its own root, which already binds pad, owner,
		// cell, Y and classification.
		for (final ResolvedSurfaceWaterCap cap : receipt.surfaceWaterCaps()) {
			field(digest, "resolved_surface_water_cap_mode", cap.mode().name());
			field(
				digest,
				"resolved_surface_water_cap_root_sha256",
				cap.rootSha256()
			);
		}

		final TerrainVariantCosts costs = receipt.costs();
		field(digest, "cost_cut", costs.cut());
		field(digest, "cost_fill", costs.fill());
		field(digest, "cost_gross_form", costs.grossForm());
		field(digest, "cost_wall_area", costs.wallArea());
		field(digest, "cost_wall_length", costs.wallLength());
		field(digest, "cost_maximum_wall_height", costs.maximumWallHeight());
		field(digest, "cost_unusable_remainder", costs.unusableRemainder());
		field(digest, "score", receipt.score());
		field(digest, "optimizer_variant_root_sha256", receipt.optimizerVariantRootSha256());
		field(digest, "optimizer_result_root_sha256", receipt.optimizerResultRootSha256());
		field(digest, "optimizer_budget_slice_count", receipt.optimizerBudgetSlices().size());
		for (final OptimizerBudgetSlice slice : receipt.optimizerBudgetSlices()) {
			field(digest, "optimizer_budget_slice_root_sha256", slice.canonicalRootSha256());
		}
		field(digest, "evaluated_candidates", receipt.evaluatedCandidates());
		field(digest, "cell_visits", receipt.cellVisits());
		return HexFormat.of().formatHex(digest.digest());
	}

	/**
	 * Shared fields are hashed first, then kind-specific fields. Booleans are written as 1 or 0.
	 */
	private static void hash(final MessageDigest digest, final ResolvedPad pad) {
		field(digest, "resolved_id", pad.id());
		field(digest, "resolved_owner_id", pad.ownerId());
		field(digest, "resolved_kind", pad.kind().name());
		field(digest, "resolved_origin_x", pad.origin().x());
		field(digest, "resolved_origin_z", pad.origin().z());
		field(digest, "resolved_width", pad.width());
		field(digest, "resolved_depth", pad.depth());
		field(digest, "resolved_surface_y", pad.surfaceY());
		if (pad instanceof ResolvedBuildingPad building) {
			field(digest, "resolved_zone_pool_id", building.zonePoolId());
			field(digest, "resolved_building_id", building.buildingId());
			field(digest, "resolved_multibuilding_id", building.multibuildingId());
			field(
				digest,
				"resolved_catalog_evidence_root_sha256",
				building.catalogBuildingEvidenceRootSha256()
			);
			field(digest, "resolved_rotation", building.rotation().name());
			field(digest, "resolved_width_tiles", building.widthTiles());
			field(digest, "resolved_depth_tiles", building.depthTiles());
			field(digest, "resolved_access_x", building.accessX());
			field(digest, "resolved_access_z", building.accessZ());
			field(digest, "resolved_access_facing", building.accessFacing().name());
			field(
				digest,
				"resolved_primary_road_frontage_id",
				building.primaryRoadFrontageId()
			);
			field(digest, "resolved_primary_road_frontage_x", building.primaryRoadFrontageX());
			field(digest, "resolved_primary_road_frontage_z", building.primaryRoadFrontageZ());
			field(
				digest,
				"resolved_primary_road_frontage_side",
				building.primaryRoadFrontageSide().name()
			);
			field(digest, "resolved_primary_trader", building.primaryTrader() ? 1 : 0);
			field(digest, "resolved_inside_city", building.insideCity() ? 1 : 0);
			field(digest, "resolved_city_border_distance", building.distanceFromCityBorderBlocks());
		} else if (pad instanceof ResolvedPublicSpacePad publicSpace) {
			field(digest, "resolved_public_space_kind", publicSpace.publicSpaceKind().name());
			field(digest, "resolved_access_x", publicSpace.accessX());
			field(digest, "resolved_access_z", publicSpace.accessZ());
		} else {
			throw new IllegalArgumentException("Unknown resolved-pad implementation");
		}
	}

	/**
	 * Binds one cap's pad, owner, cell, Y, mode and classification root. Both resolvedPads and the
	 * Receipt closure check compute it the same way.
	 */
	private static String resolvedSurfaceWaterCapRoot(
		final String padId,
		final String ownerId,
		final NaturalTerrainProfile.Cell cell,
		final int blockY,
		final SurfaceWaterCapMode mode,
		final String classificationRootSha256
	) {
		final MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
		field(digest, "schema", "dtc-cities:resolved-pad-surface-water-cap:v2");
		field(digest, "pad_id", padId);
		field(digest, "owner_id", ownerId);
		field(digest, "cell_x", cell.x());
		field(digest, "cell_z", cell.z());
		field(digest, "block_y", blockY);
		field(digest, "mode", Objects.requireNonNull(mode, "surface-water cap mode").name());
		field(digest, "classification_root_sha256", classificationRootSha256);
		return HexFormat.of().formatHex(digest.digest());
	}

	/**
	 * A projected terrain with its digest and the column and layer counts measured while building
	 * it.
	 */
	private record PadTerrainProjection(
		NaturalTerrainProfile terrain,
		String rootSha256,
		int columnCount,
		long layerCount
	) {
	}

	private record ResolvedPadClosure(
		List<ResolvedPad> pads,
		List<ExactFinitePadSubbase.Plan> finitePadSubbases,
		List<ResolvedSurfaceWaterCap> surfaceWaterCaps
	) {
		/**
		 * Copies the pads and caps and sorts the plans by natural order, so the receipt receives
		 * them in a fixed order.
		 */
		private ResolvedPadClosure(
			final List<ResolvedPad> pads,
			final List<ExactFinitePadSubbase.Plan> finitePadSubbases,
			final List<ResolvedSurfaceWaterCap> surfaceWaterCaps
		) {
			final List<ResolvedPad> copiedPads = List.copyOf(pads);
			final List<ExactFinitePadSubbase.Plan> sortedPlans =
				finitePadSubbases.stream().sorted().toList();
			final List<ResolvedSurfaceWaterCap> copiedCaps = List.copyOf(surfaceWaterCaps);
			this.pads = copiedPads;
			this.finitePadSubbases = sortedPlans;
			this.surfaceWaterCaps = copiedCaps;
		}
	}

	/** Outcome of the aggregate pad optimization: a selected variant or a pad-scoped infeasibility. */
	private sealed interface PadOptimizationAttempt
		permits PadOptimization, PadInfeasible {
	}

	private record PadOptimization(
		TerracedCityOptimizer.Variant selected,
		String resultRootSha256,
		List<OptimizerBudgetSlice> budgetSlices,
		long evaluatedCandidates,
		long cellVisits
	) implements PadOptimizationAttempt {
		/**
		 * Copies the slices, so the ledger cannot change after it was validated.
		 */
		private PadOptimization(
			final TerracedCityOptimizer.Variant selected,
			final String resultRootSha256,
			final List<OptimizerBudgetSlice> budgetSlices,
			final long evaluatedCandidates,
			final long cellVisits
		) {
			final List<OptimizerBudgetSlice> copiedSlices = List.copyOf(budgetSlices);
			this.selected = selected;
			this.resultRootSha256 = resultRootSha256;
			this.budgetSlices = copiedSlices;
			this.evaluatedCandidates = evaluatedCandidates;
			this.cellVisits = cellVisits;
		}
	}

	private record PadInfeasible(
		String failingPadId,
		String localProjectionRootSha256,
		String optimizerResultRootSha256,
		Map<String, Long> rejections,
		OptimizerBudgetSlice budgetSlice,
		long evaluatedCandidates,
		long cellVisits
	) implements PadOptimizationAttempt {
		/**
		 * Copies the rejections into a sorted unmodifiable map.
		 */
		private PadInfeasible(
			final String failingPadId,
			final String localProjectionRootSha256,
			final String optimizerResultRootSha256,
			final Map<String, Long> rejections,
			final OptimizerBudgetSlice budgetSlice,
			final long evaluatedCandidates,
			final long cellVisits
		) {
			final Map<String, Long> copiedRejections =
				Collections.unmodifiableMap(new TreeMap<>(rejections));
			this.failingPadId = failingPadId;
			this.localProjectionRootSha256 = localProjectionRootSha256;
			this.optimizerResultRootSha256 = optimizerResultRootSha256;
			this.rejections = copiedRejections;
			this.budgetSlice = budgetSlice;
			this.evaluatedCandidates = evaluatedCandidates;
			this.cellVisits = cellVisits;
		}
	}

	private record LocalPadOptimization(
		String padId,
		String projectionRootSha256,
		List<TerracedCityOptimizer.Variant> variants
	) {
		/**
		 * Copies the variants, so the beam search reads the list exactly as it was validated and
		 * hashed.
		 */
		private LocalPadOptimization(
			final String padId,
			final String projectionRootSha256,
			final List<TerracedCityOptimizer.Variant> variants
		) {
			final List<TerracedCityOptimizer.Variant> copiedVariants = List.copyOf(variants);
			this.padId = padId;
			this.projectionRootSha256 = projectionRootSha256;
			this.variants = copiedVariants;
		}
	}

	private record RetainingRimRejection(
		String failingPadId,
		long occurrences
	) {
		/**
		 * A rejection must name a canonical pad ID and at least one failing rim cell.
		 */
		private RetainingRimRejection {
			requireDtcId(failingPadId, "retaining-rim rejection pad");
			require(
				occurrences > 0L,
				"Retaining-rim rejection must contain a positive occurrence count"
			);
		}
	}

	private record AggregateState(
		List<TerracedCityOptimizer.Pad> pads,
		List<ExactFinitePadSubbase.Plan> finitePadSubbases,
		TerrainVariantCosts costs,
		long score
	) {
		/**
		 * Copies the pads and sorts the plans. Two plans for the same pad in one state are
		 * rejected.
		 */
		private AggregateState(
			final List<TerracedCityOptimizer.Pad> pads,
			final List<ExactFinitePadSubbase.Plan> finitePadSubbases,
			final TerrainVariantCosts costs,
			final long score
		) {
			final List<TerracedCityOptimizer.Pad> copiedPads = List.copyOf(pads);
			final List<ExactFinitePadSubbase.Plan> sortedPlans = finitePadSubbases.stream()
				.sorted()
				.toList();
			require(
				new HashSet<>(
					sortedPlans.stream()
						.map(ExactFinitePadSubbase.Plan::padId)
						.toList()
				).size() == sortedPlans.size(),
				"Aggregate finite-pad subbase ID is duplicated"
			);
			this.pads = copiedPads;
			this.finitePadSubbases = sortedPlans;
			this.costs = costs;
			this.score = score;
		}
	}

	private record PadOptimizationPart(
		String padId,
		String projectionRootSha256,
		String variantSetRootSha256,
		String resultRootSha256,
		String budgetSliceRootSha256,
		long evaluatedCandidates,
		long cellVisits
	) {
	}

	private record BoundEvidence(
		TerracedCityPlanningBasis basis,
		TerraceTerrainSnapshot snapshot,
		NaturalTerrainProfile terrain
	) {
	}

	private record PadSpec(
		String id,
		ExactTerrainDerivationIntent.OwnerKind ownerKind,
		String ownerId,
		TerracedCoarseLayoutSolver.BlockRect bounds,
		TerracedCoarseLayoutSolver.BuildingPad building,
		TerracedCoarseLayoutSolver.PublicSpacePad publicSpace,
		ExactFinitePadSubbase.Specification finitePadSpecification
	) {
		/**
		 * A spec holds exactly one of a building pad or a public space. Only building pads may
		 * carry a finite specification.
		 */
		private PadSpec {
			requireDtcId(id, "coarse pad");
			Objects.requireNonNull(ownerKind, "coarse pad owner kind");
			requireDtcId(ownerId, "coarse pad owner");
			Objects.requireNonNull(bounds, "coarse pad bounds");
			require(
				(building == null) != (publicSpace == null),
				"Coarse pad must have exactly one source kind"
			);
			require(
				building != null || finitePadSpecification == null,
				"Public-space pad cannot carry a finite building subbase specification"
			);
		}

		/**
		 * Builds a building spec owned by the pad's demand ID, after the pad and evidence agree on
		 * IDs and evidence root.
		 */
		static PadSpec building(
			final TerracedCoarseLayoutSolver.BuildingPad pad,
			final TerracedCatalogDemandReceipt.CatalogBuildingEvidence evidence,
			final String naturalTerrainProfileRootSha256
		) {
			Objects.requireNonNull(pad, "coarse building pad");
			Objects.requireNonNull(evidence, "catalog building evidence");
			require(
				pad.buildingId().equals(evidence.buildingId())
					&& pad.multibuildingId().equals(evidence.multibuildingId())
					&& pad.catalogBuildingEvidenceRootSha256().equals(evidence.rootSha256()),
				"Coarse building pad differs from its root-bound catalog evidence"
			);
			return new PadSpec(
				pad.id(),
				ExactTerrainDerivationIntent.OwnerKind.BUILDING_DEMAND,
				pad.demandId(),
				pad.bounds(),
				pad,
				null,
				finitePadSpecification(pad, evidence, naturalTerrainProfileRootSha256)
			);
		}

		/**
		 * Builds a public-space spec whose owner is the pad's minimumId.
		 */
		static PadSpec publicSpace(
			final TerracedCoarseLayoutSolver.PublicSpacePad pad
		) {
			Objects.requireNonNull(pad, "coarse public-space pad");
			return new PadSpec(
				pad.id(),
				ExactTerrainDerivationIntent.OwnerKind.PUBLIC_SPACE,
				pad.minimumId(),
				pad.bounds(),
				null,
				pad,
				null
			);
		}

		/**
		 * Returns null for any non-FOOTPRINT_FILL foundation. Otherwise it derives the
		 * foundation's lowest Y relative to the road surface.
		 */
		private static ExactFinitePadSubbase.Specification finitePadSpecification(
			final TerracedCoarseLayoutSolver.BuildingPad pad,
			final TerracedCatalogDemandReceipt.CatalogBuildingEvidence evidence,
			final String naturalTerrainProfileRootSha256
		) {
			final CityBuildingMetadataAdapter.Profile profile = evidence.profile();
			if (profile.foundation().type()
				!= CityBuildingMetadataAdapter.FoundationType.FOOTPRINT_FILL) {
				return null;
			}
			final ExactFinitePadSubbase.Bounds bounds =
				projectFinitePadFoundationBounds(pad, evidence);
			// Measures the native footprint's lowest Y relative to the road surface.
			final int nativeMinimumY = Math.subtractExact(
				profile.nativeFootprint().sourceMinimum().y(),
				profile.roadFrontage().roadSurfaceY()
			);
			// Takes the smaller of -1 and that offset minus two. An offset of -3 gives -5, and an
			// offset of 2 gives 0, which is clamped to -1.
			final int authorityMinimumY = Math.min(
				-1,
				Math.subtractExact(Math.addExact(-1, nativeMinimumY), 1)
			);
			return ExactFinitePadSubbase.Specification.create(
				pad.id(),
				pad.demandId(),
				pad.surfaceY(),
				bounds,
				authorityMinimumY,
				profile.foundation().maximumDepth(),
				evidence.rootSha256(),
				naturalTerrainProfileRootSha256
			);
		}

		/**
		 * The request width comes from the coarse block bounds, not from the catalog tile count.
		 */
		int width() {
			return bounds.widthBlocks();
		}

		int depth() {
			return bounds.depthBlocks();
		}

		/**
		 * Building and public-space fields come from the coarse pad, while origin, dimensions and
		 * surface height come from the optimizer's choice.
		 */
		ResolvedPad resolve(final TerracedCityOptimizer.Pad selected) {
			if (building != null) {
				return new ResolvedBuildingPad(
					id,
					ownerId,
					building.zonePoolId(),
					building.buildingId(),
					building.multibuildingId(),
					building.catalogBuildingEvidenceRootSha256(),
					building.rotation(),
					building.widthTiles(),
					building.depthTiles(),
					selected.origin(),
					selected.width(),
					selected.depth(),
					selected.surfaceY(),
					building.accessX(),
					building.accessZ(),
					building.accessFacing(),
					building.primaryRoadFrontageId(),
					building.primaryRoadFrontageX(),
					building.primaryRoadFrontageZ(),
					building.primaryRoadFrontageSide(),
					building.primaryTrader(),
					building.insideCity(),
					building.distanceFromCityBorderBlocks()
				);
			}

			return new ResolvedPublicSpacePad(
				id,
				ownerId,
				publicSpace.kind(),
				selected.origin(),
				selected.width(),
				selected.depth(),
				selected.surfaceY(),
				publicSpace.accessX(),
				publicSpace.accessZ()
			);
		}
	}

	/**
	 * An ID must be non-null, at most 256 characters, and match the fixed prefix followed by
	 * lowercase letters, digits or one of the characters _ . / - only.
	 */
	private static String requireDtcId(final String value, final String field) {
		if (value == null || value.length() > 256 || !value.matches("b7_cities:[a-z0-9_./-]+")) {
			throw new IllegalArgumentException(field + " ID is not canonical DTC");
		}

		return value;
	}

	/**
	 * A root must be exactly 64 lowercase hex characters. Uppercase hex is rejected.
	 */
	private static String requireRoot(final String value, final String field) {
		if (value == null || !value.matches("[0-9a-f]{64}")) {
			throw new IllegalArgumentException(field + " root is not canonical SHA-256");
		}

		return value;
	}

	/**
	 * Checks both sides are canonical before comparing, so a malformed root fails with a format
	 * error rather than a mismatch.
	 */
	private static void requireRootEquals(
		final String left,
		final String right,
		final String field
	) {
		requireRoot(left, field);
		requireRoot(right, field);
		require(left.equals(right), field + " roots differ");
	}

	/**
	 * Writes the field name, then its value. Overloads are chosen by the value's static type, so
	 * changing an int to a long selects a different put overload.
	 */
	private static void field(final MessageDigest digest, final String name, final String value) {
		ExactTerrainSourceDescriptor.put(digest, name);
		ExactTerrainSourceDescriptor.put(digest, value);
	}

	private static void field(final MessageDigest digest, final String name, final int value) {
		ExactTerrainSourceDescriptor.put(digest, name);
		ExactTerrainSourceDescriptor.put(digest, value);
	}

	private static void field(final MessageDigest digest, final String name, final long value) {
		ExactTerrainSourceDescriptor.put(digest, name);
		ExactTerrainSourceDescriptor.put(digest, value);
	}

	/**
	 * Every failed check in this resolver throws IllegalArgumentException with the given message.
	 */
	private static void require(final boolean condition, final String message) {
		if (!condition) {
			throw new IllegalArgumentException(message);
		}
	}
}
