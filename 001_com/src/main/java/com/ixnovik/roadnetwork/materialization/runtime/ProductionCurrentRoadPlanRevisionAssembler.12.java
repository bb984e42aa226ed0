/*
 * Builds one prepared road-plan revision for the current server level by running a long, strictly
 * ordered chain of compile and verify stages, each consuming the verified output of the stages
 * before it. assembleCurrent first checks that terrain, gateways, the backbone candidate and the
 * terminal authority agree on world seed, dimension and root hashes. It then compiles engineering
 * decisions, the engineered network, alignment, height profile, surface plan, gateway transitions,
 * structure manifests and geometry, physical structures, bridge supports, core write plans,
 * junction claims, chunk work, physical evidence demand and vehicle corridors. Any failing stage
 * ends the run at once with a named stage and reason, while AssemblyDiagnostics carries back
 * detail, cacheability and an optional retry hint. A final currentness check discards the result
 * if any live input changed during the run.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.DtcCities;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.cities.city.gateway.GatewayPublicationIndexV1;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.roadnetwork.alignment.RouteAlignmentCompilationResult;
import com.ixnovik.roadnetwork.alignment.RouteAlignmentCompiler;
import com.ixnovik.roadnetwork.alignment.RouteAlignmentLimits;
import com.ixnovik.roadnetwork.alignment.RouteAlignmentVerificationResult;
import com.ixnovik.roadnetwork.alignment.RouteAlignmentVerifier;
import com.ixnovik.roadnetwork.alignment.VerifiedRouteAlignment;
import com.ixnovik.roadnetwork.gateway.GatewayTransitionWritePlanMerger;
import com.ixnovik.roadnetwork.gateway.GatewayTransitionWriteResult;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayTransitionWritePlan;
import com.ixnovik.roadnetwork.gateway.backbone.GatewayBackbonePlanner;
import com.ixnovik.roadnetwork.junction.DecodedJunctionPlanSet;
import com.ixnovik.roadnetwork.junction.topology.JunctionTopologyVerificationResult;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfacePlan;
import com.ixnovik.roadnetwork.materialization.MaterialPaletteSnapshot;
import com.ixnovik.roadnetwork.materialization.MaterialVariant;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkAssembler;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkAssemblyBinding;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkAssemblyLimits;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkAssemblyResult;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceCompilationLimits;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceCompilationResult;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceCompiler;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceGeometryPolicy;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceHeightProfileCompiler;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceHeightProfileResult;
import com.ixnovik.roadnetwork.materialization.VerifiedPreparedChunkWorkSet;
import com.ixnovik.roadnetwork.materialization.VerifiedRouteSurfaceHeightProfile;
import com.ixnovik.roadnetwork.materialization.core.CoreBridgeSupportExtensionCompiler;
import com.ixnovik.roadnetwork.materialization.core.CoreBridgeSupportExtensionResult;
import com.ixnovik.roadnetwork.materialization.core.CoreJunctionClaimCompiler;
import com.ixnovik.roadnetwork.materialization.core.CoreJunctionPhysicalMergeResult;
import com.ixnovik.roadnetwork.materialization.core.CoreRoadWritePlan;
import com.ixnovik.roadnetwork.materialization.core.CoreRoadWritePlanCompiler;
import com.ixnovik.roadnetwork.materialization.core.CoreRoadWriteResult;
import com.ixnovik.roadnetwork.materialization.core.PhysicalStructureBoundCoreJunctionPlan;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleCorridorPhysicalDemandBinding;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleCorridorSetCompiler;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleCorridorSetResult;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleDriveabilitySetCompiler;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleDriveabilitySetResult;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleGeometryPolicy;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleTurnProfileSetCompiler;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleTurnProfileSetResult;
import com.ixnovik.roadnetwork.materialization.vehicle.VerifiedVehicleCorridorSet;
import com.ixnovik.roadnetwork.materialization.vehicle.VerifiedVehicleDriveabilitySet;
import com.ixnovik.roadnetwork.materialization.vehicle.VerifiedVehicleTurnProfileSet;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.naming.DeterministicNamePlanner;
import com.ixnovik.roadnetwork.persistence.CityConnectionStageBinding;
import com.ixnovik.roadnetwork.planning.ConstructionSectionDescriptor;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetworkCompilation;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetworkCompiler;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetworkLimits;
import com.ixnovik.roadnetwork.planning.EngineeringDecision;
import com.ixnovik.roadnetwork.planning.EngineeringSelector;
import com.ixnovik.roadnetwork.planning.TunnelEvidence;
import com.ixnovik.roadnetwork.planning.corridor.CorridorGenerationBinding;
import com.ixnovik.roadnetwork.publication.RoadPlanPublicationInput;
import com.ixnovik.roadnetwork.signage.SignPlan;
import com.ixnovik.roadnetwork.structure.DecodedStructureManifestSet;
import com.ixnovik.roadnetwork.structure.EngineeredStructureManifestCompiler;
import com.ixnovik.roadnetwork.structure.StructureManifestBindingSet;
import com.ixnovik.roadnetwork.structure.StructureManifestCompilationResult;
import com.ixnovik.roadnetwork.structure.StructureManifestSetCodec;
import com.ixnovik.roadnetwork.structure.StructureRouteGeometryBinder;
import com.ixnovik.roadnetwork.structure.StructureRouteGeometryResult;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureCompiler;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureLimits;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureResult;
import com.ixnovik.roadnetwork.structure.physical.evidence.CompleteNativeEvidenceDemandLimits;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceDemandCompiler;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceDemandResult;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceLimits;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePolicy;
import com.ixnovik.roadnetwork.structure.physical.evidence.PreparedPhysicalEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.NativeCurrentChunkEvidenceLimits;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportExtensionCompiler;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportExtensionLimits;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportExtensionPlan;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportExtensionResult;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportProbeDemandCompiler;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportProbeDemandResult;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportProbeLimits;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportProbePolicy;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportProfileResult;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportProfileVerifier;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportVerificationLimits;
import com.ixnovik.roadnetwork.structure.physical.support.PreparedBridgeSupportProbeDemand;
import com.ixnovik.roadnetwork.structure.physical.support.VerifiedBridgeSupportProfile;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.mojang.logging.LogUtils;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * Keeps no per-call state: all working data lives in locals and in the AssemblyDiagnostics passed
 * in, so the shared INSTANCE can serve every call.
 */
public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {
	private static final Logger LOGGER = LogUtils.getLogger();

	public static final ProductionCurrentRoadPlanRevisionAssembler INSTANCE = new ProductionCurrentRoadPlanRevisionAssembler();

	/**
	 * Selects the search used by the profiled engineering attempt; assembleCurrent passes
	 * CONSTRUCTIVE_ONLY.
	 */
	enum ProfileSearchMode {
		COMPOSITE, CONSTRUCTIVE_ONLY
	}

	/**
	 * Mutable out-parameter that assembleCurrent fills as it runs. cacheableFailure starts true
	 * and is cleared only for failures that depend on live world state: terminal authority,
	 * terrain binding, final surface ownership, palette and final currentness. A caller can
	 * therefore tell an input-determined failure from one that may pass on a later attempt.
	 * retryHint and reuse are set together, and only when engineering failed on edges not tried
	 * before.
	 */
	static final class AssemblyDiagnostics {
		/**
		 * Default detail, kept unless a stage overwrites it; engineering failure, surface failure
		 * and acceptance each replace it.
		 */
		private String detail = "TERRAIN_OR_SAFETY_BOUND_ROAD_INPUT_INCOMPLETE";
		private boolean cacheableFailure = true;
		/**
		 * Null unless engineering failed on fresh edges; set in the same step as reuse.
		 */
		private TopologyRetryHint retryHint;
		private ProfiledEngineeringReuse reuse;

		String detail() {
			return detail;
		}
	}

	/**
	 * A column position on a horizontal profile plus the run in blocks from the prior station.
	 * Construction accepts runs from 0 to 256 inclusive, so 0 (same column) and 256 pass, while -1
	 * or 257 throw.
	 */
	record HorizontalProfileStation(int x, int z, int runFromPrevious) {
		HorizontalProfileStation {
			if (runFromPrevious < 0 || runFromPrevious > 256)
				throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
		}
	}

	/**
	 * Groups the junction plans, their topology verification and the sign plan from one staging
	 * call. assembleCurrent checks the topology before using the junctions and publishes the signs
	 * only at the end.
	 */
	record StageJunctionAndSignArtifacts(DecodedJunctionPlanSet junctions, JunctionTopologyVerificationResult topology,
			SignPlan signs) {
	}

	/**
	 * Names the graph root digest an engineering failure was seen on and the edges that failed.
	 * The canonical constructor requires a SHA-256 root and a non-empty, duplicate-free list of
	 * SHA-256 edge ids, and it stores an immutable copy so later changes to the caller's list
	 * cannot reach the hint.
	 */
	record TopologyRetryHint(String originalGraphRootSha256, List<String> failedEdgeIds) {
		TopologyRetryHint {
			// A null or empty list fails before the stream runs because || short-circuits; ids [a,
			// a] fail because the set size 1 differs from the list size 2.
			if (!CanonicalSha256.isSha256(originalGraphRootSha256) || failedEdgeIds == null
					|| failedEdgeIds.isEmpty()
					|| failedEdgeIds.stream().anyMatch(value -> !CanonicalSha256.isSha256(value))
					|| new HashSet<>(failedEdgeIds).size() != failedEdgeIds.size())
				throw new IllegalArgumentException("INVALID_TOPOLOGY_RETRY_HINT");
			// List.copyOf gives an unmodifiable list, so neither the hint nor its holder can
			// change the edge ids afterwards.
			failedEdgeIds = List.copyOf(failedEdgeIds);
		}

		/**
		 * Single-edge form. List.of throws NullPointerException on a null id before the validating
		 * constructor runs.
		 */
		TopologyRetryHint(String originalGraphRootSha256, String failedEdgeId) {
			this(originalGraphRootSha256, List.of(failedEdgeId));
		}

		/**
		 * Returns the first failed edge; the constructor guarantees at least one exists.
		 * assembleCurrent builds the list sorted, so this is the lexically smallest fresh edge.
		 */
		String edgeId() {
			return failedEdgeIds.get(0);
		}
	}

	/**
	 * Checks a line of fifteen columns centred on the station and perpendicular to the portal
	 * heading. A protected footprint, a missing engineering column, an unknown tunnel envelope, or
	 * water or lava risk on any column makes the portal unsafe; true means all fifteen passed.
	 * addExact and multiplyExact throw on int overflow instead of wrapping to a distant column.
	 */
	private static boolean tunnelPortalSafe(ProfileQueryContext context,
			List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints, HorizontalProfileStation station,
			int direction, int portalDeltaX, int portalDeltaZ) {
		// Rotates the heading a quarter turn to get the cross axis. For example, heading (1, 0)
		// gives axis (0, 1), so sampling runs from z-7 to z+7 at the station's x.
		final int portalAxisX = -portalDeltaZ;
		final int portalAxisZ = portalDeltaX;
		// Samples seven columns on each side of the station, across the portal heading.
		for (int sample = -7; sample <= 7; sample++) {
			int x = Math.addExact(station.x(), Math.multiplyExact(portalAxisX, sample));
			int z = Math.addExact(station.z(), Math.multiplyExact(portalAxisZ, sample));
			if (protectedFootprintAt(x, z, footprints))
				return false;
			// Missing engineering data counts as unsafe, not as unknown but allowed.
			DtcV4TerrainView.PlannedEngineeringColumn column = context.engineering(x, z, direction).orElse(null);
			if (column == null || !column.tunnelEnvelopeKnown() || column.tunnelWaterRisk()
					|| column.tunnelLavaRisk())
				return false;
		}
		return true;
	}

	/**
	 * Keeps only the first reason, so later rejections cannot overwrite the cause that gets
	 * reported. It always yields empty, so callers can return it directly.
	 */
	private static Optional<TunnelEvidence> rejectTunnelEvidence(StringBuilder firstFailure, String reason) {
		if (firstFailure.isEmpty())
			firstFailure.append(reason);
		return Optional.empty();
	}

	/**
	 * Runs the whole chain for one candidate and returns a PreparedRevision only after every stage
	 * accepts and all inputs are still current at the end. priorReuse must be non-null, with an
	 * empty Optional meaning no earlier attempt. diagnostics must be non-null because later stages
	 * write to it. profileContinuation and its memo may be null.
	 */
	private Optional<CurrentRoadPlanRevisionAssembler.PreparedRevision> assembleCurrent(ServerLevel level,
			CurrentCityGatewaySet gateways, CurrentCityBackboneCandidate candidate,
			Optional<ProfiledEngineeringReuse> priorReuse, AssemblyDiagnostics diagnostics,
			ProfileCompilationContinuation profileContinuation,
			CurrentV4GatewayTerminalAuthority terminalAuthority) {
		Objects.requireNonNull(priorReuse, "priorReuse");
		Objects.requireNonNull(diagnostics, "diagnostics");
		// A null or stale terminal authority is not cached as a failure, because the same
		// candidate may succeed once the authority is current again.
		if (terminalAuthority == null
				|| !terminalAuthority.requireCurrent(level, gateways)) {
			diagnostics.cacheableFailure = false;
			return rejectAssembly("TERMINAL_AUTHORITY", "current_terminal_authority_unavailable");
		}
		// Terrain is looked up a second time near the end, to catch a rebind or a regional plan
		// change during the run.
		DtcV4TerrainView terrain = DtcCities.findBoundV4Terrain(level).orElse(null);
		if (terrain == null) {
			diagnostics.cacheableFailure = false;
			return rejectAssembly("TERRAIN_BINDING", "missing_bound_v4_terrain");
		}
		MandatoryCapitalRegionsV4 plan = terrain.regionalPlan();
		GatewayPublicationIndexV1.Generation index = gateways.index().generation();
		CityRoadGatewayContractV1.WorldIdentity world = index.world();
		SparseRoadGraph authoritativeGraph = candidate.graph();
		// The regional plan, gateway index, candidate topology and graph must all name the same
		// seed, dimension and roots. These mismatches follow from the inputs alone, so
		// cacheableFailure keeps its default of true.
		if (plan.worldSeed() != world.worldSeed()
				|| plan.worldSeed() != candidate.topology().worldSeed()
				|| !plan.dimensionId().equals(world.dimensionId())
				|| !plan.dimensionId().equals(singleDimension(authoritativeGraph).orElse(""))
				|| !terminalAuthority.regionalPlanRootSha256()
						.equals(index.capitalPlan().rootSha256())
				|| !world.worldIdentityRootSha256()
						.equals(candidate.topology().worldIdentityRootSha256()))
			return rejectAssembly("WORLD_BINDING",
					"terrain_gateway_or_graph_binding_mismatch");
		EngineeringSelector selector = engineeringSelector();
		// Ties corridor generation to the world, the gateway generation, the dimension and the
		// graph digest. Its generation root also goes into the pair-surface memo binding below, so
		// memoized surfaces are bound to the same generation.
		CorridorGenerationBinding corridorBinding = new CorridorGenerationBinding(world.worldSeed(),
				world.worldIdentityRootSha256(), terminalAuthority.gatewayGenerationRootSha256(),
				plan.dimensionId(), authoritativeGraph.deterministicDigest());
		// Without a structure snapshot no footprint is protected. The same list feeds the
		// engineering attempt, the surface check, the physical structure predicate and both
		// forefield checks.
		List<CurrentChunkStructureTargetRegistry.KnownFootprint> knownFootprints = candidate
				.structureSnapshot()
				.map(CurrentChunkStructureTargetRegistry.Snapshot::footprints).orElse(List.of());
		// Endpoint tangents must agree between gateway stubs and anchor directions. A conflict
		// rejects the candidate before any terrain work is done.
		var tangentConstraints = endpointTangentConstraints(authoritativeGraph,
				candidate.activeStubs(), candidate.topology().graph()).orElse(null);
		if (tangentConstraints == null)
			return rejectAssembly("ENDPOINT_TANGENTS",
					"gateway_stub_or_anchor_direction_conflict");
		var anchorCities = officialAnchorCities(candidate.topology().stubs());
		// A memo carried by the continuation is bound to every input that shapes a profile,
		// including protected footprints and the build-height range, before the engineering
		// attempt runs. The top passed is getMaxBuildHeight() - 1 because the level's max build
		// height is exclusive.
		if (profileContinuation != null
				&& profileContinuation.pairSurfaces != null) {
			profileContinuation.pairSurfaces.requireBinding(level,
					new PairSurfaceMemo.Binding(world.worldSeed(),
							world.worldIdentityRootSha256(), corridorBinding.generationRootSha256(),
							plan.dimensionId(), plan.canonicalRootSha256(),
							terminalAuthority.rootSha256(), selector.policyRoot(), knownFootprints,
							anchorCities, level.getMinBuildHeight(),
							level.getMaxBuildHeight() - 1));
		}
		// Edges are visited in the first-capital-chain order of the active stubs, and
		// CONSTRUCTIVE_ONLY selects the search mode. Decisions reused from priorReuse reduce
		// terrain work, and the detail strings report this through the reused and new_queries
		// counters.
		ProfiledEngineeringAttempt engineering = compileProfiledEngineeringAttempt(terrain,
				authoritativeGraph, corridorBinding, knownFootprints, selector, tangentConstraints,
				level.getMinBuildHeight(), level.getMaxBuildHeight() - 1, priorReuse,
				profileContinuation, true,
				GatewayBackbonePlanner.firstCapitalChainEvaluationOrder(authoritativeGraph,
						candidate.activeStubs()),
				ProfileSearchMode.CONSTRUCTIVE_ONLY, anchorCities);
		// An absent decision map means engineering failed. The detail records the failure kind,
		// the edge, the reuse count and the new terrain queries.
		Map<String, EngineeringDecision> decisions = engineering.decisions().orElse(null);
		if (decisions == null) {
			diagnostics.detail = "ENGINEERING_INPUT:" + engineering.failure().name() + ":"
					+ engineering.edgeId() + ";reused=" + engineering.reusedDecisions()
					+ ";new_queries=" + engineering.newTerrainQueries();
			// A hint is offered only for edges that are still in the current graph and were not
			// tried before, whether as the prior failed edge or in the prior failure map. For
			// example, if the prior attempt failed on A and now A and B fail, only B is hinted.
			// Sorting makes the hint deterministic. If nothing fresh remains, neither hint nor
			// reuse is set, so the same edges are not offered again.
			if (engineering.retryReuse().isPresent()) {
				ProfiledEngineeringReuse identifiedFailure = engineering
						.retryReuse().orElseThrow();
				Set<String> graphEdgeIds = authoritativeGraph.edges().stream()
						.map(RoadEdge::id).collect(Collectors.toSet());
				HashSet<String> previouslyAttempted = new HashSet<>();
				priorReuse.ifPresent(prior -> {
					previouslyAttempted.add(prior.failedEdgeId());
					previouslyAttempted.addAll(prior.failures().keySet());
				});
				final List<String> freshFailureEdgeIds = identifiedFailure.failures().keySet().stream()
						.filter(graphEdgeIds::contains)
						.filter(edgeId -> !previouslyAttempted.contains(edgeId)).sorted().toList();
				if (!freshFailureEdgeIds.isEmpty()) {
					diagnostics.retryHint = new TopologyRetryHint(
							authoritativeGraph.deterministicDigest(),
							freshFailureEdgeIds);
					diagnostics.reuse = identifiedFailure;
				}
			}
			return rejectAssembly("ENGINEERING_INPUT",
					engineering.failure().name() + ":" + engineering.edgeId());
		}
		// Sums the selected candidate segments of all decisions to size the compiler limits
		// exactly. addExact throws rather than wrapping, and every decision must have a selected
		// candidate or orElseThrow fails.
		int segmentCount = 0;
		for (EngineeringDecision decision : decisions.values())
			segmentCount = Math.addExact(segmentCount,
					decision.selectedCandidate().orElseThrow().segments().size());
		// Limits equal the graph's edge count and the summed segment count, so the compiler has no
		// room beyond what the decisions describe.
		EngineeredRoadNetworkCompilation engineeredCompilation = new EngineeredRoadNetworkCompiler(
				new EngineeredRoadNetworkLimits(authoritativeGraph.edges().size(), segmentCount),
				selector.policyRoot()).compile(authoritativeGraph, decisions);
		if (!engineeredCompilation.accepted())
			return rejectAssembly("ENGINEERING_COMPILATION", "compiler_rejected");
		EngineeredRoadNetwork network = engineeredCompilation.network().orElseThrow();
		// Logs topology and graph roots so an accepted engineering pass can be matched to a later
		// stage failure.
		LOGGER.info(
				"DTC Road compiled engineering topology_root={} graph_root={} edges={} route_length_blocks={}",
				network.topologyRoot(), network.graph().deterministicDigest(), network.routes().size(),
				engineeredCompilation.receipt().totalRouteLengthBlocks());
		// Each stage from here on takes the previous verified output. Alignment needs the network,
		// the height profile needs the alignment, and surface compilation needs both plus the
		// geometry policy.
		RouteAlignmentCompilationResult alignmentCompilation = new RouteAlignmentCompiler()
				.compile(network);
		if (!alignmentCompilation.accepted())
			return rejectAssembly("ALIGNMENT_COMPILATION", "compiler_rejected");
		RouteAlignmentVerificationResult alignmentVerification = new RouteAlignmentVerifier()
				.verify(alignmentCompilation.alignments().orElseThrow(), network,
						RouteAlignmentLimits.defaults());
		if (!alignmentVerification.verified())
			return rejectAssembly("ALIGNMENT_VERIFICATION", "verifier_rejected");
		VerifiedRouteAlignment alignment = alignmentVerification.alignment().orElseThrow();
		RouteSurfaceHeightProfileResult heightProfileResult = new RouteSurfaceHeightProfileCompiler()
				.compile(network, alignment);
		if (!heightProfileResult.accepted())
			return rejectAssembly("HEIGHT_PROFILE", "compiler_rejected");
		VerifiedRouteSurfaceHeightProfile heightProfile = heightProfileResult.profile().orElseThrow();
		RouteSurfaceGeometryPolicy geometryPolicy = RouteSurfaceGeometryPolicy.v4ThreeSevenThree();
		RouteSurfaceCompilationResult surfaceCompilation = new RouteSurfaceCompiler().compile(network,
				alignment, heightProfile, geometryPolicy, RouteSurfaceCompilationLimits.defaults());
		// Surface failures overwrite the default detail so the caller sees which surface check
		// failed, not the generic marker.
		if (!surfaceCompilation.accepted()) {
			String surfaceFailure = surfaceCompilationFailureDetail(surfaceCompilation);
			diagnostics.detail = "SURFACE_COMPILATION:" + surfaceFailure;
			return rejectAssembly("SURFACE_COMPILATION", surfaceFailure);
		}
		CompiledRouteSurfacePlan surfacePlan = surfaceCompilation.plan().orElseThrow();
		// Engineering already respected footprints; this rechecks the compiled surface plan itself
		// before any structure work.
		if (!respectsKnownFootprints(surfacePlan, knownFootprints))
			return rejectAssembly("KNOWN_FOOTPRINTS",
					"compiled_surface_intersects_protected_footprint");
		// Revision starts at 1 when the level has no bound plan. Otherwise it is the bound
		// revision plus one, for example 7 becomes 8, and the prior engineered graph becomes the
		// incremental base. addExact throws at Long.MAX_VALUE instead of wrapping.
		long revision = 1L;
		Optional<CurrentRoadPlanRevisionAssembler.IncrementalBase> incrementalBase = Optional.empty();
		RoadRuntimePlanBinding.Binding existingBinding = RoadRuntimePlanBinding.INSTANCE.currentFor(level)
				.orElse(null);
		// The census pin is taken here and shared by the incremental base and the final
		// PreparedRevision, so both refer to the same census.
		CurrentRoadPlanRevisionAssembler.CensusPin censusPin = census(gateways);
		if (existingBinding != null) {
			long priorRevision = existingBinding.bundle().manifest().revision();
			revision = Math.addExact(priorRevision, 1L);
			incrementalBase = Optional.of(new CurrentRoadPlanRevisionAssembler.IncrementalBase(
					censusPin, priorRevision,
					existingBinding.bundle().engineeredNetwork().graph()));
		}
		// An IllegalArgumentException here means publications and graph disagree on scope. It
		// becomes a GATEWAY_SCOPE rejection carrying the exception message.
		final CityConnectionStageBinding.Assessment constructionAssessment;
		try {
			constructionAssessment = CityConnectionStageBinding.assess(gateways.publications(),
					network.graph());
		} catch (IllegalArgumentException invalidScope) {
			return rejectAssembly(diagnostics, "GATEWAY_SCOPE", invalidScope.getMessage());
		}
		// Only publications from the candidate's active cities become gateway sources. A null
		// result returns empty with no reason added here; diagnostics was handed to that stage.
		var gatewaySources = compileGatewaySources(gateways.publications().stream()
				.filter(publication -> candidate.activeCityIds().contains(publication.cityId())).toList(),
				network, alignment, surfacePlan, geometryPolicy, diagnostics, constructionAssessment).orElse(null);
		if (gatewaySources == null)
			return Optional.empty();
		// Full-city and selected-pair scopes need at least two verified sources to join. A
		// construction-section scope may proceed with fewer.
		if (gatewaySources.size() < 2 && !constructionAssessment.constructionSectionScope())
			return rejectAssembly(diagnostics, "GATEWAY_SOURCES",
					"fewer_than_two_verified_gateway_sources");
		// Construction sections are merged against all publications and the network. Other scopes
		// merge only the verified sources with the surface plan.
		GatewayTransitionWriteResult gatewayWriteResult = constructionAssessment.constructionSectionScope()
				? new GatewayTransitionWritePlanMerger().constructionSections(network,
						gateways.publications(), gatewaySources, surfacePlan,
						geometryPolicy)
				: new GatewayTransitionWritePlanMerger().merge(gatewaySources,
						surfacePlan, geometryPolicy);
		if (!gatewayWriteResult.accepted())
			return rejectCompilation(diagnostics, "GATEWAY_MERGE", gatewayWriteResult.failure(),
					gatewayWriteResult.detail(), gatewayWriteResult.receipt());
		// A non-empty list of end descriptors switches manifest compilation and geometry binding
		// to the variants that take sections and the conservative vehicle policy. Both branches
		// test the same list, so manifests and geometry are always built the same way.
		List<ConstructionSectionDescriptor> sectionDescriptors = ConstructionSectionDescriptor
				.endDescriptors(network);
		StructureManifestCompilationResult manifestResult = sectionDescriptors.isEmpty()
				? new EngineeredStructureManifestCompiler().compile(network, revision, heightProfile)
				: new EngineeredStructureManifestCompiler().compile(network, revision, heightProfile,
						sectionDescriptors, VehicleGeometryPolicy.conservativeRoadV1());
		if (!manifestResult.accepted())
			return rejectCompilation(diagnostics, "STRUCTURE_MANIFEST", manifestResult.failure(),
					manifestResult.detail(), manifestResult.receipt());
		var manifests = manifestResult.manifests().orElseThrow();
		StructureRouteGeometryResult geometryResult = sectionDescriptors.isEmpty()
				? new StructureRouteGeometryBinder().bind(network.routes(), manifests, revision,
						heightProfile)
				: new StructureRouteGeometryBinder().bind(network.routes(), manifests, revision,
						heightProfile, sectionDescriptors, VehicleGeometryPolicy.conservativeRoadV1());
		// Rejected is handled first; the cast below relies on Accepted being the only other
		// outcome.
		if (geometryResult instanceof StructureRouteGeometryResult.Rejected rejected)
			return rejectCompilation(diagnostics, "STRUCTURE_GEOMETRY", rejected.failure(),
					rejected.detail(), rejected.receipt());
		StructureRouteGeometryResult.Accepted geometry = (StructureRouteGeometryResult.Accepted) geometryResult;
		// The footprint predicate lets the physical compiler refuse structure columns on protected
		// footprints, using the same list as the surface check.
		PhysicalStructureResult physicalResult = new PhysicalStructureCompiler().compile(network,
				manifests, geometry.capability(), surfacePlan, geometryPolicy,
				PhysicalStructureLimits.defaults(), terrain, level.getMinBuildHeight(),
				level.getMaxBuildHeight() - 1,
				(x, z) -> protectedFootprintAt(x, z, knownFootprints));
		if (!(physicalResult instanceof PhysicalStructureResult.Accepted physicalAccepted)) {
			PhysicalStructureResult.Rejected rejected = (PhysicalStructureResult.Rejected) physicalResult;
			return rejectCompilation(diagnostics, "PHYSICAL_STRUCTURE", rejected.failure(),
					rejected.detail(), rejected.receipt());
		}
		PhysicalStructurePlan physicalStructure = physicalAccepted.plan();
		// Boxed bridge entries and natural tunnel exits both need complete forefields on the
		// planned terrain before supports are probed.
		if (!boxedBridgeEntryForefieldsComplete(network, physicalStructure, surfacePlan, terrain,
				level.getMinBuildHeight(), level.getMaxBuildHeight() - 1, knownFootprints))
			return rejectAssembly(diagnostics, "PHYSICAL_STRUCTURE",
					"boxed_bridge_entry_forefield_incomplete");
		if (!NaturalTunnelExitForefieldVerifier.complete(network, physicalStructure,
				surfacePlan, terrain, level.getMinBuildHeight(), level.getMaxBuildHeight() - 1,
				knownFootprints))
			return rejectAssembly(diagnostics, "PHYSICAL_STRUCTURE",
					"tunnel_exit_forefield_incomplete");
		// An absent policy means a pier foundation would sit at or below the world minimum, so no
		// probe can be placed.
		BridgeSupportProbePolicy probePolicy = bridgeSupportProbePolicy(physicalStructure,
				level.getMinBuildHeight()).orElse(null);
		if (probePolicy == null)
			return rejectAssembly(diagnostics, "BRIDGE_SUPPORT_DEMAND",
					"pier_foundation_at_or_below_world_minimum");
		BridgeSupportProbeDemandResult probeResult = new BridgeSupportProbeDemandCompiler().compile(
				physicalStructure, probePolicy, BridgeSupportProbeLimits.defaults());
		if (!probeResult.accepted())
			return rejectCompilation(diagnostics, "BRIDGE_SUPPORT_DEMAND", probeResult.failure(),
					"", probeResult.receipt());
		PreparedBridgeSupportProbeDemand probeDemand = probeResult.demand().orElseThrow();
		// Observations come from the planned terrain profile at each probe; any incomplete
		// vertical profile rejects the candidate.
		var observations = plannedSupportObservations(terrain,
				probeDemand).orElse(null);
		if (observations == null)
			return rejectAssembly(diagnostics, "BRIDGE_SUPPORT_PLANNED_COLUMN",
					"incomplete_generator_bound_vertical_profile");
		// Verification compares the physical structure with what the probes observed. The
		// extension compiler then needs the demand, the verified profile and the structure
		// together.
		BridgeSupportProfileResult supportProfileResult = new BridgeSupportProfileVerifier().verify(
				physicalStructure, probeDemand, observations, BridgeSupportVerificationLimits.defaults());
		if (!supportProfileResult.accepted())
			return rejectCompilation(diagnostics, "BRIDGE_SUPPORT_PROFILE",
					supportProfileResult.failure(), "", supportProfileResult.receipt());
		VerifiedBridgeSupportProfile supportProfile = supportProfileResult.profile().orElseThrow();
		BridgeSupportExtensionResult supportExtensionResult = new BridgeSupportExtensionCompiler()
				.compile(physicalStructure, probeDemand, supportProfile,
						BridgeSupportExtensionLimits.defaults());
		if (!supportExtensionResult.accepted())
			return rejectCompilation(diagnostics, "BRIDGE_SUPPORT_EXTENSION",
					supportExtensionResult.failure(), supportExtensionResult.detail(),
					supportExtensionResult.receipt());
		BridgeSupportExtensionPlan supportExtension = supportExtensionResult.plan().orElseThrow();
		VerifiedGatewayTransitionWritePlan gatewayPlan = gatewayWriteResult.plan().orElseThrow();
		// Gateway plans merged across several cities need the multi-city core compiler; other
		// plans use the plain one.
		CoreRoadWriteResult coreWriteResult = gatewayPlan.multiCityMerged()
				? new CoreRoadWritePlanCompiler().compileMultiCity(network, surfacePlan, gatewayPlan,
						physicalStructure, geometryPolicy)
				: new CoreRoadWritePlanCompiler().compile(network, surfacePlan, gatewayPlan,
						physicalStructure, geometryPolicy);
		if (!coreWriteResult.accepted())
			return rejectCompilation(diagnostics, "CORE_WRITE_PLAN", coreWriteResult.failure(),
					coreWriteResult.detail(), coreWriteResult.receipt());
		CoreRoadWritePlan coreWritePlan = coreWriteResult.plan().orElseThrow();
		// Bridge support writes are merged into the core plan. All later stages use
		// supportCoreWritePlan, never the plan without supports.
		CoreBridgeSupportExtensionResult supportCoreResult = new CoreBridgeSupportExtensionCompiler()
				.merge(coreWritePlan, physicalStructure, probeDemand, supportProfile, supportExtension);
		if (!supportCoreResult.accepted())
			return rejectCompilation(diagnostics, "BRIDGE_SUPPORT_CORE",
					supportCoreResult.failure(), supportCoreResult.detail(),
					supportCoreResult.receipt());
		CoreRoadWritePlan supportCoreWritePlan = supportCoreResult.plan().orElseThrow();
		// Rechecks surfaces and ownership against live publications once the full write plan
		// exists. A failure depends on current state, so it is not cached.
		if (!finalSurfaceAndOwnershipCurrent(gateways.publications(), terminalAuthority,
				supportCoreWritePlan)) {
			diagnostics.cacheableFailure = false;
			return rejectAssembly(diagnostics, "FINAL_SURFACE_OWNERSHIP",
					"current_surface_or_ownership_recheck_failed");
		}
		// Junctions and signs are staged from the engineered network and the alignment.
		StageJunctionAndSignArtifacts junctionArtifacts = stageJunctionAndSignArtifacts(network,
				alignment);
		DecodedJunctionPlanSet junctions = junctionArtifacts.junctions();
		JunctionTopologyVerificationResult topology = junctionArtifacts.topology();
		// The failure detail adds the topology, engineered graph and alignment graph roots, so a
		// mismatch between them shows directly in the reason.
		if (!topology.verified())
			return rejectCompilation(diagnostics, "JUNCTION_TOPOLOGY", topology.failure(),
					topology.detail() + ";topology_root=" + network.topologyRoot()
							+ ";engineered_graph_root=" + network.graph().deterministicDigest()
							+ ";alignment_graph_root=" + alignment.graphRootSha256(),
					topology.receipt());
		// Junction claims are merged into the support-inclusive plan against the physical
		// structure, and both failure kinds are reported together.
		CoreJunctionPhysicalMergeResult physicalMergeResult = new CoreJunctionClaimCompiler().compile(
				supportCoreWritePlan, junctions, topology.verification().orElseThrow(), physicalStructure);
		if (!physicalMergeResult.accepted())
			return rejectAssembly(diagnostics, "JUNCTION_CLAIMS",
					"junction_failure=" + physicalMergeResult.junctionFailure() + ";physical_failure="
							+ physicalMergeResult.physicalFailure() + ";detail="
							+ physicalMergeResult.detail() + ";junction_receipt="
							+ physicalMergeResult.junctionReceipt() + ";physical_receipt="
							+ physicalMergeResult.physicalReceipt());
		PhysicalStructureBoundCoreJunctionPlan structureBoundJunctionPlan = physicalMergeResult.plan()
				.orElseThrow();
		// Round-trips the manifests through the codec, so the work binding and assembler use the
		// decoded set with its set root and artifact hash.
		DecodedStructureManifestSet manifestSet = StructureManifestSetCodec
				.decode(StructureManifestSetCodec.encode(manifests));
		// The first palette argument is true if the candidate is a construction stage, any bridge
		// run uses a graded approach, or any surface write uses a bottom slab. The second argument
		// carries the construction-stage flag alone.
		boolean gradedBridgeApproach = network.routes().stream()
				.flatMap(route -> route.decision().selectedCandidate().orElseThrow()
						.bridgeRuns().stream())
				.anyMatch(run -> run.evidence().gradedApproach());
		boolean bottomSlabWrites = surfacePlan.slices().stream().flatMap(slice -> slice.writes().stream())
				.anyMatch(write -> write.materialVariant() == MaterialVariant.BOTTOM_SLAB);
		MaterialPaletteSnapshot palette = resolvePalette(candidate.isConstructionStage()
				|| gradedBridgeApproach || bottomSlabWrites,
				candidate.isConstructionStage()).orElse(null);
		// A missing palette depends on runtime state, not on the plan, so the failure is not
		// cacheable.
		if (palette == null) {
			diagnostics.cacheableFailure = false;
			return rejectAssembly(diagnostics, "PALETTE", "v4_palette_unavailable");
		}
		// Collects every upstream root, from world identity through manifests, so the prepared
		// chunk work is bound to exactly these artifacts.
		PreparedChunkWorkAssemblyBinding workBinding = new PreparedChunkWorkAssemblyBinding(
				world.worldSeed(), world.worldIdentityRootSha256(),
				terminalAuthority.gatewayIndexRootSha256(),
				terminalAuthority.gatewayGenerationRootSha256(), plan.dimensionId(),
				palette.rootSha256(), supportCoreWritePlan.rootSha256(), supportCoreWritePlan.graphRootSha256(),
				supportCoreWritePlan.engineeringRootSha256(), supportCoreWritePlan.alignmentRootSha256(),
				supportCoreWritePlan.heightProfileRootSha256(), supportCoreWritePlan.surfacePlanRootSha256(),
				supportCoreWritePlan.geometryPolicyRootSha256(), structureBoundJunctionPlan.rootSha256(),
				structureBoundJunctionPlan.junctionPlan().verifiedJunctionTopologyRootSha256(),
				junctions.binding().setRootSha256(), junctions.artifactSha256(),
				physicalStructure.rootSha256(), StructureManifestBindingSet.rootSha256(manifests),
				manifestSet.setRootSha256(), manifestSet.artifactSha256());
		// One policy instance feeds the work assembler, the evidence demand compiler, the native
		// artifacts and the configuration root, keeping them consistent.
		PhysicalEvidencePolicy evidencePolicy = PhysicalEvidencePolicy.defaults();
		PreparedChunkWorkAssemblyResult work = new PreparedChunkWorkAssembler().assemble(workBinding,
				structureBoundJunctionPlan, junctions, manifestSet, supportExtension,
				PreparedChunkWorkAssemblyLimits.defaults(), evidencePolicy);
		if (!work.accepted())
			return rejectCompilation(diagnostics, "PREPARED_CHUNK_WORK", work.failure(),
					work.detail(), work.receipt());
		VerifiedPreparedChunkWorkSet workSet = work.workSet().orElseThrow();
		PhysicalEvidenceLimits evidenceLimits = PhysicalEvidenceLimits.defaults();
		PhysicalEvidenceDemandResult evidenceDemand = new PhysicalEvidenceDemandCompiler().compile(
				physicalStructure, probeDemand, supportProfile, supportExtension, geometryPolicy,
				evidencePolicy, evidenceLimits);
		if (!evidenceDemand.accepted())
			return rejectCompilation(diagnostics, "PHYSICAL_EVIDENCE_DEMAND", evidenceDemand.failure(),
					evidenceDemand.detail(), evidenceDemand.receipt());
		PreparedPhysicalEvidenceDemand nativeEvidenceDemand = evidenceDemand.demand().orElseThrow();
		VehicleGeometryPolicy vehicleGeometryPolicy = VehicleGeometryPolicy.conservativeRoadV1();
		// Vehicle corridors are compiled against the physical evidence demand, so corridor checks
		// see the same evidence the native artifacts carry.
		VehicleCorridorSetResult vehicleResult = new VehicleCorridorSetCompiler().compile(network,
				surfacePlan, physicalStructure,
				new VehicleCorridorPhysicalDemandBinding(nativeEvidenceDemand), vehicleGeometryPolicy);
		if (!vehicleResult.accepted())
			return rejectCompilation(diagnostics, "VEHICLE_CORRIDOR", vehicleResult.failure(),
					vehicleResult.detail(), vehicleResult.receipt());
		// An accepted result whose detail differs from the plain verified marker is logged, so
		// support notes stay visible without failing the run.
		if (!"verified".equals(vehicleResult.detail()))
			LOGGER.info("DTC Road compiled vehicle corridor support detail={} receipt={}",
					vehicleResult.detail(), vehicleResult.receipt());
		VerifiedVehicleCorridorSet vehicleCorridors = vehicleResult.corridorSet().orElseThrow();
		VehicleTurnProfileSetResult turnProfileResult = new VehicleTurnProfileSetCompiler()
				.compile(vehicleCorridors);
		if (!turnProfileResult.accepted())
			return rejectCompilation(diagnostics, "VEHICLE_TURNS", turnProfileResult.failure(),
					turnProfileResult.detail(), turnProfileResult.receipt());
		// Turn profiles are built from the verified corridors, and driveability is proven from
		// corridors and turns together.
		VerifiedVehicleTurnProfileSet turnProfiles = turnProfileResult.profileSet().orElseThrow();
		VehicleDriveabilitySetResult driveabilityResult = new VehicleDriveabilitySetCompiler()
				.verify(vehicleCorridors, turnProfiles);
		if (!driveabilityResult.accepted()) {
			// A failing diagnostic must not change the rejection that follows.
			try {
				LOGGER.info(
						"DTC Road driveability selected profile bindings detail={} note=DIAGNOSTIC_ONLY",
						ProfiledBridgeSelectionDiagnostic.selectedBindings(network));
			} catch (RuntimeException diagnosticFailure) {
				LOGGER.warn("DTC Road driveability selected profile diagnostic unavailable error={}",
						diagnosticFailure.getClass().getSimpleName());
			}
			return rejectCompilation(diagnostics, "VEHICLE_DRIVEABILITY", driveabilityResult.failure(),
					driveabilityResult.detail(), driveabilityResult.receipt());
		}
		VerifiedVehicleDriveabilitySet vehicleDriveability = driveabilityResult.proofSet().orElseThrow();
		// Names are planned from the regional plan alone; the signs come from the earlier junction
		// staging.
		DeterministicNamePlanner.Plan names = names(plan);
		SignPlan signs = junctionArtifacts.signs();
		// A null boundary returns empty with no reason added here, the same way gateway sources
		// do.
		var structureBoundary =
				compileStructureConnections(candidate, gateways, network, diagnostics).orElse(null);
		if (structureBoundary == null)
			return Optional.empty();
		// Hashes every authority, policy, palette and evidence root that shaped the plan into one
		// configuration root. A fixed marker stands in when there is no structure snapshot, so
		// that case still hashes a defined value.
		String configurationRoot = new CanonicalSha256(
				"dtc-road-network:production-current-plan-configuration:v2-terminal-authority")
				.put(terminalAuthority.gatewayIndexRootSha256())
				.put(terminalAuthority.gatewayGenerationRootSha256())
				.put(terminalAuthority.regionalPlanRootSha256())
				.put(terminalAuthority.rootSha256())
				.put(selector.policyRoot()).put(geometryPolicy.rootSha256())
				.put(palette.rootSha256())
				.put(candidate.structureSnapshot()
						.map(CurrentChunkStructureTargetRegistry.Snapshot::rootSha256)
						.orElse("<no-current-structure-snapshot>"))
				.put(evidencePolicy.rootSha256())
				.put(evidenceLimits.rootSha256()).finish();
		// The publication input pins the storage root, the configuration root, the revision and
		// the census city ids to the compiled network, names, signs, manifests, work set, palette
		// and structure boundary.
		RoadPlanPublicationInput input = new RoadPlanPublicationInput(gateways.ready().worldStorageRoot(), configurationRoot,
				revision, censusPin.cityIds(), gateways.publications(), network, names, signs, manifests, List.of(), List.of(),
				List.of(), workSet, palette, structureBoundary);
		// Bundles the native evidence inputs and limits that travel with the revision beside the
		// publication input.
		NativeEvidenceArtifacts nativeEvidenceArtifacts = new NativeEvidenceArtifacts(surfacePlan, heightProfile,
				physicalStructure, vehicleCorridors, turnProfiles, vehicleDriveability, nativeEvidenceDemand,
				evidencePolicy, evidenceLimits, NativeCurrentChunkEvidenceLimits.defaults(),
				CompleteNativeEvidenceDemandLimits.defaults());
		// Gateways, candidate, terminal authority and terrain are rechecked after all compilation
		// because the level may change during the run. A missing terrain or a changed regional
		// plan root also fails, and none of these failures is cacheable.
		DtcV4TerrainView currentTerrain = DtcCities.findBoundV4Terrain(level).orElse(null);
		if (!gateways.requireCurrent(level) || !candidate.requireCurrent(level)
				|| !terminalAuthority.current() || currentTerrain == null
				|| !plan.canonicalRootSha256()
						.equals(currentTerrain.regionalPlan().canonicalRootSha256())) {
			diagnostics.cacheableFailure = false;
			return rejectAssembly(diagnostics, "FINAL_CURRENTNESS",
					"gateway_backbone_terminal_or_terrain_changed");
		}
		// Scope names are chosen in order: CONSTRUCTION_SECTION first, then SELECTED_GATEWAY_PAIR,
		// else FULL_CITY_GATEWAYS. If both flags are true, the construction section is reported.
		diagnostics.detail = "ACCEPTED;scope="
				+ (constructionAssessment.constructionSectionScope() ? "CONSTRUCTION_SECTION"
						: constructionAssessment.selectedEndpointScope() ? "SELECTED_GATEWAY_PAIR"
								: "FULL_CITY_GATEWAYS")
				+ ";reused=" + engineering.reusedDecisions() + ";new_queries="
				+ engineering.newTerrainQueries();
		// The incremental base is empty for a first revision and otherwise holds the prior graph.
		// The default incremental limits are attached for the coordinator.
		return Optional.of(new CurrentRoadPlanRevisionAssembler.PreparedRevision(censusPin, input, nativeEvidenceArtifacts,
				incrementalBase, CurrentRoadPlanRuntimeCoordinator.defaultIncrementalLimits()));
	}

}
