/*
 * Turns verified structure manifests into one plan of block writes for bridges, tunnels and
 * construction-section ends, then groups those writes by chunk. compileInternal first checks input
 * sizes and budgets, the matching digest roots, and revision agreement among routes, manifests and
 * geometry bindings. It then hands each binding in canonical order to compileBinding, which sends
 * it to the compiler for its kind. Every compiler writes through claim(), so the claim map, the
 * per-chunk counters and the Counters receipt state are shared across all structures. Any
 * CompilationAbort thrown deep inside becomes a Rejected result that still carries the counters
 * frozen at that moment.
 */
package com.ixnovik.roadnetwork.structure.physical;

import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.v4.V4RoadSurfacePalette;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfaceChunk;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfaceClaim;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfacePlan;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.MaterialSlot;
import com.ixnovik.roadnetwork.materialization.MaterialVariant;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.RoadCenterlineMarking;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceGeometryPolicy;
import com.ixnovik.roadnetwork.materialization.VerifiedRouteSurfaceHeightProfile;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleGeometryPolicy;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.RouteSegment;
import com.ixnovik.roadnetwork.planning.BridgeEvidence;
import com.ixnovik.roadnetwork.planning.BridgeRunEvidence;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
import com.ixnovik.roadnetwork.planning.TunnelEvidence;
import com.ixnovik.roadnetwork.planning.TunnelRunEvidence;
import com.ixnovik.roadnetwork.structure.ConstructionSectionEndDescriptor;
import com.ixnovik.roadnetwork.structure.StructureKind;
import com.ixnovik.roadnetwork.structure.StructureManifest;
import com.ixnovik.roadnetwork.structure.StructureManifestBindingSet;
import com.ixnovik.roadnetwork.structure.StructurePart;
import com.ixnovik.roadnetwork.structure.StructurePartRole;
import com.ixnovik.roadnetwork.structure.StructureRouteGeometryBinding;
import com.ixnovik.roadnetwork.structure.TunnelCenterline;
import com.ixnovik.roadnetwork.structure.VerifiedStructureRouteGeometry;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePolicy;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeBankEarthworkCompiler;
import com.ixnovik.roadnetwork.structure.physical.support.CutCoverPortalEarthworkCompiler;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiPredicate;

/** Compiles verified structure manifests into one canonical physical structure plan. */
public final class PhysicalStructureCompiler {
	// Only this compiler can construct the marker that PhysicalStructurePlan.issue requires.
	static final class PhysicalIssueProof implements PhysicalStructurePlan.IssueProof {
		/**
		 * Private, so instances come only from code inside PhysicalStructureCompiler; ISSUE_PROOF
		 * is the only one it creates.
		 */
		private PhysicalIssueProof() {
		}
	}

	/**
	 * One stateless proof instance is shared by every compilation and passed to
	 * PhysicalStructurePlan.issue when a plan is accepted.
	 */
	private static final PhysicalIssueProof ISSUE_PROOF = new PhysicalIssueProof();

	/**
	 * Uses PhysicalStructureLimits.defaults() and no bound terrain. Every step that needs terrain
	 * is therefore disabled or rejected.
	 */
	public PhysicalStructureResult compile(
		EngineeredRoadNetwork engineering,
		Collection<StructureManifest> suppliedManifests,
		VerifiedStructureRouteGeometry geometry,
		CompiledRouteSurfacePlan routeSurface,
		RouteSurfaceGeometryPolicy policy
	) {
		return compile(engineering, suppliedManifests, geometry, routeSurface, policy, PhysicalStructureLimits.defaults());
	}

	/**
	 * Passes a null bridge-bank context. Construction ends and rising tunnel exits are then
	 * rejected, and bank earthworks, boxed cut-cover stations and portal forefields are never
	 * compiled.
	 */
	public PhysicalStructureResult compile(
		EngineeredRoadNetwork engineering,
		Collection<StructureManifest> suppliedManifests,
		VerifiedStructureRouteGeometry geometry,
		CompiledRouteSurfacePlan routeSurface,
		RouteSurfaceGeometryPolicy policy,
		PhysicalStructureLimits limits
	) {
		return compileInternal(engineering, suppliedManifests, geometry, routeSurface, policy, limits, null);
	}

	/**
	 * Compiles against bound terrain, build height range and protected-column predicate,
	 * which enables the terrain-dependent earthworks.
	 */
	public PhysicalStructureResult compile(
		EngineeredRoadNetwork engineering,
		Collection<StructureManifest> suppliedManifests,
		VerifiedStructureRouteGeometry geometry,
		CompiledRouteSurfacePlan routeSurface,
		RouteSurfaceGeometryPolicy policy,
		PhysicalStructureLimits limits,
		DtcV4TerrainView terrain,
		int minimumBuildY,
		int maximumBuildYExclusive,
		BiPredicate<Integer, Integer> protectedColumn
	) {
		// Only terrain and protectedColumn are null-checked here. The build height range is passed
		// through as given and is checked later by each earthwork step against its own cells.
		return compileInternal(
			engineering,
			suppliedManifests,
			geometry,
			routeSurface,
			policy,
			limits,
			new BridgeBankContext(
				Objects.requireNonNull(terrain, "terrain"),
				minimumBuildY,
				maximumBuildYExclusive,
				Objects.requireNonNull(protectedColumn, "protectedColumn")
			)
		);
	}

	/**
	 * Terrain, build height window and protected-column test, bundled for every terrain-dependent
	 * step. Null means compilation runs without terrain.
	 */
	private record BridgeBankContext(
		DtcV4TerrainView terrain,
		int minimumBuildY,
		int maximumBuildYExclusive,
		BiPredicate<Integer, Integer> protectedColumn
	) {
	}

	/** Endpoint turn chamber of an orthogonal two-segment bridge approach. */
	private record BridgeEndpointTurn(
		BridgeBankEarthworkCompiler.TurnPlan plan,
		int incomingX,
		int incomingZ,
		int outgoingX,
		int outgoingZ
	) {
	}

	/**
	 * The order matters: budgets, then root bindings, then manifest set, route set, revisions and
	 * binding uniqueness, and only then compilation. Each early return freezes the counters
	 * reached so far, so a rejected receipt shows how far validation got.
	 */
	private PhysicalStructureResult compileInternal(
		EngineeredRoadNetwork engineering,
		Collection<StructureManifest> suppliedManifests,
		VerifiedStructureRouteGeometry geometry,
		CompiledRouteSurfacePlan routeSurface,
		RouteSurfaceGeometryPolicy policy,
		PhysicalStructureLimits limits,
		BridgeBankContext bridgeBankContext
	) {
		Objects.requireNonNull(engineering, "engineering");
		Objects.requireNonNull(suppliedManifests, "suppliedManifests");
		Objects.requireNonNull(geometry, "geometry");
		Objects.requireNonNull(routeSurface, "routeSurface");
		Objects.requireNonNull(policy, "roadPolicy");
		Objects.requireNonNull(limits, "limits");

		// The three sizes are read once. stableManifestCopy later compares against manifestCount
		// to catch a collection that changes or lies about its size while being iterated.
		int routeCount = engineering.routes().size();
		int manifestCount = suppliedManifests.size();
		int bindingCount = geometry.bindings().size();
		// Receipt counts saturate just past their hard bounds.
		Counters counters = new Counters(
			saturated(routeCount, 262144),
			saturated(manifestCount, 16384),
			saturated(bindingCount, 16384),
			engineering.engineeringRoot(),
			geometry.bindingRootSha256(),
			unreadManifestRoot(manifestCount),
			routeSurface.rootSha256(),
			policy.rootSha256(),
			limits.rootSha256()
		);

		// The geometry's route revision is the reference. Every manifest and binding must carry
		// the same revision or the run is rejected with ROUTE_REVISION_MISMATCH.
		long routeRevision = geometry.routeRevision();
		// Each count must pass both the caller's configurable limit and a fixed hard cap, so a
		// generous PhysicalStructureLimits cannot raise the ceiling above 262144 routes or 16384
		// manifests or bindings.
		if (routeCount < 0
			|| manifestCount < 0
			|| bindingCount < 0
			|| routeCount > limits.maxRoutes()
			|| routeCount > 262144
			|| manifestCount > limits.maxManifests()
			|| manifestCount > 16384
			|| bindingCount > limits.maxBindings()
			|| bindingCount > 16384) {
			return reject(
				PhysicalStructureFailure.COLLECTION_BUDGET_EXCEEDED,
				"declared route, manifest or binding collection exceeds its bound",
				routeRevision,
				counters
			);
		}

		// The route surface must have been compiled from this same graph, engineering result and
		// geometry policy. Otherwise its claims cannot be trusted to line up with the structures
		// compiled here.
		String graphRoot = engineering.graph().deterministicDigest();
		if (!graphRoot.equals(routeSurface.graphRootSha256())
			|| !engineering.engineeringRoot().equals(routeSurface.engineeringRootSha256())
			|| !policy.rootSha256().equals(routeSurface.geometryPolicyRootSha256())) {
			return reject(
				PhysicalStructureFailure.INPUT_ROOT_MISMATCH,
				"route surface is not bound to engineering and geometry policy",
				routeRevision,
				counters
			);
		}

		// Returns null on failure and stores the rejection in counters.earlyResult, because the
		// method's return type is the list itself.
		List<StructureManifest> manifests = stableManifestCopy(
			suppliedManifests,
			manifestCount,
			limits,
			routeRevision,
			counters
		);
		if (manifests == null) {
			return counters.earlyResult;
		}
		// Sorting by manifest root makes compilation order independent of the caller's iteration
		// order, which keeps the plan and receipt deterministic.
		manifests.sort(Comparator.comparing(StructureManifest::rootSha256));
		// After sorting, equal roots sit next to each other, so one pass finds any duplicate. With
		// sorted roots a, b, b, the check fires at index 2 and manifestsExamined becomes 3.
		for (int index = 1; index < manifests.size(); index++) {
			if (manifests.get(index - 1).rootSha256().equals(manifests.get(index).rootSha256())) {
				counters.manifestsExamined = index + 1;
				return reject(
					PhysicalStructureFailure.DUPLICATE_MANIFEST,
					manifests.get(index).rootSha256(),
					routeRevision,
					counters
				);
			}
		}
		// Replaces the count-only digest placed in the counters at construction, so receipts from
		// here on report the real manifest set root.
		counters.manifestSetRoot = StructureManifestBindingSet.rootSha256(manifests);
		// The geometry must have been verified against exactly this manifest set.
		if (!counters.manifestSetRoot.equals(geometry.manifestSetRootSha256())) {
			return reject(
				PhysicalStructureFailure.GEOMETRY_BINDING_MISMATCH,
				"verified geometry belongs to a different manifest set",
				routeRevision,
				counters
			);
		}

		// Canonical order is needed because routeSetRoot hashes routes in sequence; any other
		// order gives a different digest.
		List<EngineeredRoute> routes = engineering.routes().stream()
			.sorted(EngineeredRoute.CANONICAL_ORDER)
			.toList();
		counters.routesExamined = routes.size();
		// Likewise for the route set.
		if (!routeSetRoot(routes).equals(geometry.routeSetRootSha256())) {
			return reject(
				PhysicalStructureFailure.GEOMETRY_BINDING_MISMATCH,
				"verified geometry belongs to a different route set",
				routeRevision,
				counters
			);
		}
		// Routes are looked up by edge id during binding. A repeated id would make that lookup
		// ambiguous, so it is rejected.
		Map<String, EngineeredRoute> routesById = new HashMap<>();
		for (EngineeredRoute route : routes) {
			if (routesById.putIfAbsent(route.edgeId(), route) != null) {
				return reject(PhysicalStructureFailure.MISSING_ROUTE, "duplicate engineered route " + route.edgeId(), routeRevision, counters);
			}
		}

		// counters.manifestsExamined keeps counting from zero here; it is the earlier duplicate
		// scan that may have set it on its own failure path.
		Map<String, StructureManifest> manifestsByRoot = new HashMap<>();
		for (StructureManifest manifest : manifests) {
			counters.manifestsExamined++;
			if (manifest.routeRevision() != routeRevision) {
				return reject(PhysicalStructureFailure.ROUTE_REVISION_MISMATCH, manifest.routeId(), routeRevision, counters);
			}
			if (manifestsByRoot.putIfAbsent(manifest.rootSha256(), manifest) != null) {
				return reject(PhysicalStructureFailure.DUPLICATE_MANIFEST, manifest.rootSha256(), routeRevision, counters);
			}
		}

		// Bindings are compiled in this canonical order, which fixes the order of claims and
		// therefore which structure reports a conflict first.
		List<StructureRouteGeometryBinding> bindings = geometry.bindings().stream()
			.sorted(StructureRouteGeometryBinding.CANONICAL_ORDER)
			.toList();
		Map<String, StructureRouteGeometryBinding> bindingsByManifestRoot = new HashMap<>();
		// The total is summed in a long with addExact, so even a huge per-binding station count is
		// caught before it can wrap around.
		long totalAlignmentStations = 0L;
		for (StructureRouteGeometryBinding binding : bindings) {
			if (binding.routeRevision() != routeRevision) {
				return reject(PhysicalStructureFailure.ROUTE_REVISION_MISMATCH, binding.routeId(), routeRevision, counters);
			}
			if (bindingsByManifestRoot.putIfAbsent(binding.manifestRootSha256(), binding) != null) {
				return reject(PhysicalStructureFailure.DUPLICATE_BINDING, binding.manifestRootSha256(), routeRevision, counters);
			}
			try {
				totalAlignmentStations = Math.addExact(totalAlignmentStations, binding.alignmentStations());
			} catch (ArithmeticException exception) {
				return reject(PhysicalStructureFailure.COLLECTION_BUDGET_EXCEEDED, "alignment station count overflow", routeRevision, counters);
			}
			// The station total obeys both the configured maxStations and a fixed cap of 2097152.
			if (totalAlignmentStations > limits.maxStations() || totalAlignmentStations > 2097152L) {
				return reject(PhysicalStructureFailure.COLLECTION_BUDGET_EXCEEDED, "alignment station count exceeds its bound", routeRevision, counters);
			}
		}
		// Binding manifest roots are unique, every binding must find its manifest in the loop
		// below, and the counts match. Together these make bindings and manifests a one-to-one
		// pairing.
		if (bindings.size() != manifests.size()) {
			return reject(PhysicalStructureFailure.MISSING_BINDING, "every submitted manifest needs exactly one binding", routeRevision, counters);
		}

		// These three accumulators are shared by every binding compiled below. The claim map is
		// keyed by cell, so two structures writing one block conflict even across routes.
		TreeMap<Cell, PhysicalStructureClaim> claims = new TreeMap<>();
		TreeMap<Address, Integer> writesByChunk = new TreeMap<>();
		List<TunnelPortalForefield> portalForefields = new ArrayList<>();
		try {
			// counters.bindingsExamined is bumped before compileBinding runs, so a rejection
			// counts the binding that failed.
			for (StructureRouteGeometryBinding binding : bindings) {
				counters.bindingsExamined++;
				StructureManifest manifest = manifestsByRoot.get(binding.manifestRootSha256());
				if (manifest == null) {
					throw abort(PhysicalStructureFailure.MISSING_MANIFEST, binding.manifestRootSha256());
				}
				EngineeredRoute route = routesById.get(binding.routeId());
				if (route == null) {
					throw abort(PhysicalStructureFailure.MISSING_ROUTE, binding.routeId());
				}
				compileBinding(route, manifest, binding, routeSurface, policy, limits, bridgeBankContext, claims, writesByChunk, portalForefields, counters);
				counters.structuresCompiled++;
				// Construction-section ends count as compiled structures but as neither bridges
				// nor tunnels.
				if (binding.kind().isBridge()) {
					counters.bridgesCompiled++;
				} else if (binding.kind() == StructureKind.TUNNEL) {
					counters.tunnelsCompiled++;
				}
			}
		} catch (CompilationAbort abort) {
			// A CompilationAbort carries its own failure kind and diagnostic, which go straight
			// into the rejection.
			return reject(abort.failure, abort.getMessage(), routeRevision, counters);
		} catch (ArithmeticException | IllegalArgumentException exception) {
			// Any unchecked overflow or IllegalArgumentException thrown during compilation,
			// including one from a constructor deep in a call, is reported as COORDINATE_OVERFLOW,
			// with the exception message as the diagnostic when it has one.
			return reject(
				PhysicalStructureFailure.COORDINATE_OVERFLOW,
				exception.getMessage() == null ? "arithmetic overflow" : exception.getMessage(),
				routeRevision,
				counters
			);
		}

		// claims iterates in Cell order (dimension, x, y, z), so each chunk's list comes out
		// sorted the same way and claimsByChunk orders chunks by dimension and chunk key.
		TreeMap<Address, List<PhysicalStructureClaim>> claimsByChunk = new TreeMap<>();
		for (Map.Entry<Cell, PhysicalStructureClaim> entry : claims.entrySet()) {
			Cell cell = entry.getKey();
			Address address = new Address(cell.dimension, ChunkKey.containing(cell.x, cell.z));
			claimsByChunk.computeIfAbsent(address, ignored -> new ArrayList<>()).add(entry.getValue());
		}
		// Each chunk is built with maxWritesPerChunk. claim() has already enforced that bound, so
		// no chunk should exceed it here.
		List<PhysicalStructureChunk> chunks = new ArrayList<>(claimsByChunk.size());
		for (Map.Entry<Address, List<PhysicalStructureClaim>> entry : claimsByChunk.entrySet()) {
			chunks.add(new PhysicalStructureChunk(
				entry.getKey().dimension,
				entry.getKey().chunk,
				entry.getValue(),
				limits.maxWritesPerChunk()
			));
		}
		counters.chunksCompiled = chunks.size();
		// The receipt records NONE as its failure bound. The same freeze call on a reject path
		// records the failure instead.
		PhysicalStructureReceipt receipt = counters.freeze(routeRevision, PhysicalStructureFailure.NONE);
		// Every input root is copied into the plan, so a consumer can check the plan against the
		// exact engineering, geometry, manifests, surface, policy and limits it came from.
		PhysicalStructurePlan plan = PhysicalStructurePlan.issue(
			ISSUE_PROOF,
			routeRevision,
			graphRoot,
			engineering.engineeringRoot(),
			geometry.bindingRootSha256(),
			counters.manifestSetRoot,
			routeSurface.rootSha256(),
			routeSurface.heightProfileRootSha256(),
			policy.rootSha256(),
			limits.rootSha256(),
			receipt,
			chunks,
			portalForefields
		);
		return new PhysicalStructureResult.Accepted(plan);
	}

	/**
	 * Sends a binding to its compiler. Construction ends take their own path. Boxed cut-cover
	 * tunnels with at least one turn take the curved path. Everything else must be a straight
	 * cardinal span compiled as a bridge or a straight tunnel.
	 */
	private static void compileBinding(
		EngineeredRoute route,
		StructureManifest manifest,
		StructureRouteGeometryBinding binding,
		CompiledRouteSurfacePlan routeSurface,
		RouteSurfaceGeometryPolicy policy,
		PhysicalStructureLimits limits,
		BridgeBankContext bridgeBankContext,
		TreeMap<Cell, PhysicalStructureClaim> claims,
		TreeMap<Address, Integer> writesByChunk,
		List<TunnelPortalForefield> portalForefields,
		Counters counters
	) {
		// Construction ends skip the height-profile binding and station counting below, because
		// their own method checks the endpoint and adds a fixed four stations.
		if (binding.kind() == StructureKind.CONSTRUCTION_SECTION_END) {
			compileConstructionEnd(route, manifest, binding, routeSurface, policy, limits, bridgeBankContext, claims, writesByChunk, counters);
			return;
		}
		// Must come before verifyBinding, because a curved centerline switches verifyBinding from
		// the straight-span checks to the curve checks.
		TunnelCenterline curvedTunnel = curvedTunnelCenterline(route, binding);
		verifyBinding(route, manifest, binding, curvedTunnel);
		// Loads one verified height station per alignment station; any gap or mismatch aborts
		// here, before any block is claimed.
		List<VerifiedRouteSurfaceHeightProfile.HeightStation> heights = boundHeights(route, binding, routeSurface, curvedTunnel);
		List<RoadPosition> alignment = heights.stream().map(VerifiedRouteSurfaceHeightProfile.HeightStation::surfaceBlock).toList();
		// Stations from every binding accumulate in one counter and must stay within maxStations
		// across the whole network.
		counters.stationsCompiled = Math.addExact(counters.stationsCompiled, alignment.size());
		if (counters.stationsCompiled > limits.maxStations()) {
			throw abort(PhysicalStructureFailure.COLLECTION_BUDGET_EXCEEDED, binding.routeId() + ": station limit");
		}
		ManifestParts parts = ManifestParts.read(manifest);
		// TRAIL is the only class treated as a non-vehicle path. It gets no lane markings and
		// falls back to the structure's own floor or deck material.
		boolean vehicleRoad = route.effectiveRoadClass() != RoadClass.TRAIL;
		// Integer division: a road 7 blocks wide gives a half-width of 3, which is the largest
		// lateral offset still counted as roadway.
		int roadHalfWidth = policy.widthBlocks(route.effectiveRoadClass()) / 2;
		if (curvedTunnel != null) {
			compileCurvedTunnel(
				route,
				manifest,
				binding,
				alignment,
				curvedTunnel,
				roadHalfWidth,
				policy.totalWidthBlocks(route.effectiveRoadClass()) / 2,
				policy.headroomBlocks(route.effectiveRoadClass()),
				vehicleRoad,
				parts,
				routeSurface,
				limits,
				bridgeBankContext,
				claims,
				writesByChunk,
				counters
			);
			// Curved tunnels get portal forefields only with bound terrain, and pass changedPortal
			// false, so the boxed original-approach check never runs for them.
			if (bridgeBankContext != null) {
				compilePortalForefields(route, manifest, binding, policy, routeSurface, limits, bridgeBankContext, parts, claims, writesByChunk, portalForefields, false, counters);
			}
			return;
		}
		// The perpendicular is the alignment direction turned a quarter turn: (1,0) gives (0,1)
		// and (0,1) gives (-1,0). Lateral offsets across the section are measured along it.
		Direction direction = direction(binding.alignmentStart(), binding.alignmentEnd());
		Direction perpendicular = new Direction(-direction.dz, direction.dx);
		if (binding.kind().isBridge()) {
			// Without vehicle footpaths the walkway is one block on each side, so deckOuterOffset
			// is roadHalfWidth plus 1.
			int walkwayHalfWidth = policy.hasVehicleFootpaths(route.effectiveRoadClass()) ? policy.vehicleFootpathWidthBlocks() : 1;
			compileBridge(route, manifest, binding, alignment, heights, perpendicular, direction.dx != 0, roadHalfWidth, walkwayHalfWidth, vehicleRoad, parts, routeSurface, limits, bridgeBankContext, claims, writesByChunk, counters);
		} else {
			// The tunnel section uses the full policy width, footpaths included; the lining then
			// sits one block further out.
			int tunnelHalfWidth = policy.totalWidthBlocks(route.effectiveRoadClass()) / 2;
			// A rising surface exit forefield can only be proven against bound terrain.
			boolean risingExit = TunnelPortalForefieldDerivation.hasRisingSurfaceExitForefield(route, binding);
			if (risingExit && bridgeBankContext == null) {
				throw abort(PhysicalStructureFailure.UNSAFE_SUPPORT_GEOMETRY, binding.routeId() + ": rising surface forefield requires terrain proof");
			}
			// The returned flag says whether any station needed boxed cut-cover earthworks. It
			// decides whether forefields are compiled and whether the original approach must be
			// proven complete.
			boolean boxedTunnel = compileTunnel(route, manifest, binding, alignment, perpendicular, direction.dx != 0, roadHalfWidth, tunnelHalfWidth, policy.headroomBlocks(route.effectiveRoadClass()), vehicleRoad, parts, routeSurface, limits, bridgeBankContext, claims, writesByChunk, counters);
			// Forefields are compiled only with terrain, and only when the tunnel was boxed, has a
			// rising surface exit or has a bound bridge forefield. Other tunnels are compiled
			// without forefields.
			if (bridgeBankContext != null && (boxedTunnel || risingExit || TunnelPortalForefieldDerivation.hasBoundBridgeForefield(route, binding))) {
				compilePortalForefields(route, manifest, binding, policy, routeSurface, limits, bridgeBankContext, parts, claims, writesByChunk, portalForefields, boxedTunnel, counters);
			}
		}
	}

	/**
	 * Places the parts of a construction-section end at a verified route endpoint after probing
	 * the terrain under every non-foundation column. Claims are written only after every column
	 * passes, so a failing probe leaves no partial writes.
	 */
	private static void compileConstructionEnd(
		EngineeredRoute route,
		StructureManifest manifest,
		StructureRouteGeometryBinding binding,
		CompiledRouteSurfacePlan routeSurface,
		RouteSurfaceGeometryPolicy policy,
		PhysicalStructureLimits limits,
		BridgeBankContext bridgeBankContext,
		TreeMap<Cell, PhysicalStructureClaim> claims,
		TreeMap<Address, Integer> writesByChunk,
		Counters counters
	) {
		verifyBinding(route, manifest, binding, null);
		// Needs both bound terrain and exactly the V4 policy, because the descriptor's fixed
		// offsets assume that road width.
		if (bridgeBankContext == null || !policy.equals(RouteSurfaceGeometryPolicy.v4ThreeSevenThree())) {
			throw abort(PhysicalStructureFailure.UNSAFE_SUPPORT_GEOMETRY, "construction end requires bound terrain and exact V4 width");
		}
		// Parts are collected chunk by chunk in manifest order. They are sorted canonically only
		// later, when claims are made.
		ArrayList<StructurePart> parts = new ArrayList<>();
		for (ChunkKey chunk : manifest.chunkKeys()) {
			parts.addAll(manifest.partsForChunk(chunk));
		}
		final ConstructionSectionEndDescriptor descriptor;
		final RoadPosition endpoint;
		try {
			// The descriptor, the endpoint read from the parts and the endpoint recomputed from
			// the route and its height stations must all agree. The binding must then run from
			// that endpoint three blocks forward along the descriptor's offset, within a single
			// segment.
			descriptor = ConstructionSectionEndDescriptor.fromParts(route.edgeId(), parts);
			endpoint = descriptor.stopFromParts(parts);
			// Any IllegalArgumentException, NoSuchElementException or overflow from the
			// descriptor, including the explicit one below, becomes ROUTE_GEOMETRY_MISMATCH.
			if (!descriptor.checkedEndpoint(
				route,
				station -> routeSurface.heightStation(route.edgeId(), station),
				VehicleGeometryPolicy.conservativeRoadV1()
			).equals(endpoint)
				|| !binding.alignmentStart().equals(endpoint)
				|| !binding.alignmentEnd().equals(descriptor.offset(endpoint, 3, 0, 0))
				|| binding.firstSegmentOrdinal() != descriptor.segmentOrdinal(route)
				|| binding.lastSegmentOrdinal() != descriptor.segmentOrdinal(route)) {
				throw new IllegalArgumentException("endpoint/binding differs");
			}
		} catch (IllegalArgumentException | NoSuchElementException | ArithmeticException exception) {
			throw abort(PhysicalStructureFailure.ROUTE_GEOMETRY_MISMATCH, "construction end:" + exception.getMessage());
		}
		// The end needs rows from two below to five above the endpoint. For endpoint y 70 that is
		// 68 up to 75, so 75 must not exceed the exclusive build maximum.
		if (endpoint.y() - 2L < bridgeBankContext.minimumBuildY
			|| endpoint.y() + 5L > bridgeBankContext.maximumBuildYExclusive) {
			throw abort(PhysicalStructureFailure.UNSAFE_SUPPORT_GEOMETRY, "construction end outside build height");
		}
		// Foundation parts are skipped here: only parts standing at road level have their columns
		// probed.
		for (StructurePart part : parts) {
			if (part.role() == StructurePartRole.CONSTRUCTION_FOUNDATION) {
				continue;
			}
			// Each probed column uses the part's x and z but the endpoint's y, so every column is
			// judged against road height.
			RoadPosition position = new RoadPosition(
				endpoint.dimension(),
				part.position().x(),
				endpoint.y(),
				part.position().z()
			);
			if (bridgeBankContext.protectedColumn.test(position.x(), position.z())) {
				throw constructionTerrainAbort(position, "protected");
			}
			// The vertical column is passed as a supplier, so the probe can reject on the surface
			// alone without fetching the column.
			ConstructionEndTerrainProbe.Result probe = ConstructionEndTerrainProbe.assess(
				bridgeBankContext.terrain.plannedSurface(position.x(), position.z()),
				endpoint.y(),
				() -> bridgeBankContext.terrain.plannedVerticalColumn(
					position.x(),
					position.z(),
					endpoint.y() - 2,
					endpoint.y() + 5
				)
			);
			if (!probe.safe()) {
				// Maps each probe failure to a readable reason for the diagnostic. A NONE failure
				// on a rejecting probe is a contradiction and throws IllegalStateException.
				String reason = switch (probe.failure()) {
					case SURFACE -> "missing/dry/foundable ground";
					case VERTICAL_INTERVAL -> "missing complete vertical interval";
					case BEARING_OR_CLEARANCE -> "unsafe bearing/clearance";
					case NONE -> throw new IllegalStateException("SAFE_CONSTRUCTION_END_REJECTED");
				};
				throw constructionTerrainAbort(
					new RoadPosition(position.dimension(), position.x(), probe.y(), position.z()),
					reason
				);
			}
		}
		// A construction end covers four stations, the endpoint and three blocks forward, matching
		// the binding's end at offset 3.
		counters.stationsCompiled += 4;
		if (counters.stationsCompiled > limits.maxStations()) {
			throw abort(PhysicalStructureFailure.COLLECTION_BUDGET_EXCEEDED, "construction stations");
		}
		// Canonical order keeps claim order, and so conflict reporting, stable across runs.
		List<StructurePart> ordered = parts.stream().sorted(StructurePart.CANONICAL_ORDER).toList();
		for (StructurePart part : ordered) {
			PhysicalStructureRole role = switch (part.role()) {
				case CONSTRUCTION_FOUNDATION -> PhysicalStructureRole.CONSTRUCTION_FOUNDATION;
				case CONSTRUCTION_BARRIER -> PhysicalStructureRole.CONSTRUCTION_BARRIER;
				case CONSTRUCTION_SIGN -> PhysicalStructureRole.CONSTRUCTION_SIGN;
				case CONSTRUCTION_LIGHT -> PhysicalStructureRole.CONSTRUCTION_LIGHT;
				case CONSTRUCTION_PYLON -> PhysicalStructureRole.CONSTRUCTION_PYLON;
				case CONSTRUCTION_CEMENT_BAGS -> PhysicalStructureRole.CONSTRUCTION_CEMENT_BAGS;
				default -> throw abort(PhysicalStructureFailure.MISSING_LOGICAL_PART, "construction part role");
			};
			// Foundations are SUPPORT, lights are LIGHT, and every other construction part
			// (barrier, sign, pylon, cement bags) is SAFETY.
			WritePhase phase = role == PhysicalStructureRole.CONSTRUCTION_FOUNDATION
				? WritePhase.SUPPORT
				: role == PhysicalStructureRole.CONSTRUCTION_LIGHT ? WritePhase.LIGHT : WritePhase.SAFETY;
			// Construction parts keep their own manifest positions and are marked as non-road
			// writes (vehicleRoad false).
			claim(
				part.position(),
				phase,
				descriptor.materialSlot(part.role()),
				route,
				manifest,
				part.station(),
				role,
				part.groupId(),
				false,
				routeSurface,
				limits,
				claims,
				writesByChunk,
				counters
			);
		}
	}

	/**
	 * Formats the cell as dimension:x:y:z after the reason, so a terrain rejection names the exact
	 * failing block.
	 */
	private static CompilationAbort constructionTerrainAbort(RoadPosition position, String reason) {
		return abort(
			PhysicalStructureFailure.UNSAFE_SUPPORT_GEOMETRY,
			"construction:" + reason + "@" + position.dimension() + ":" + position.x() + ":"
				+ position.y() + ":" + position.z()
		);
	}

	/**
	 * Checks that route, manifest and binding describe the same structure, then checks the span
	 * shape. Curved tunnels are checked against their centerline; every other span must be a
	 * straight cardinal run.
	 */
	private static void verifyBinding(
		EngineeredRoute route,
		StructureManifest manifest,
		StructureRouteGeometryBinding binding,
		TunnelCenterline curvedTunnel
	) {
		if (!binding.routeId().equals(route.edgeId())
			|| !binding.routeId().equals(manifest.routeId())
			|| binding.routeRevision() != manifest.routeRevision()
			|| binding.kind() != manifest.kind()
			|| !binding.dimension().equals(manifest.dimension())
			|| !binding.manifestRootSha256().equals(manifest.rootSha256())
			|| binding.partCount() != manifest.partCount()
			|| !binding.engineeredRouteSha256().equals(routeRoot(route))) {
			throw abort(PhysicalStructureFailure.GEOMETRY_BINDING_MISMATCH, binding.routeId() + ": identity");
		}
		int first = binding.firstSegmentOrdinal();
		int last = binding.lastSegmentOrdinal();
		// Ordinals are inclusive: first 2 and last 4 cover segments 2, 3 and 4, so last must be
		// below the segment count.
		if (first < 0 || last < first || last >= route.segments().size()) {
			throw abort(PhysicalStructureFailure.ROUTE_GEOMETRY_MISMATCH, binding.routeId() + ": segment range");
		}
		// The binding must list exactly the ids of the segments in its ordinal range, in route
		// order.
		List<String> segmentIds = route.segments().subList(first, last + 1).stream().map(RouteSegment::id).toList();
		if (!segmentIds.equals(binding.structuralSegmentIds())) {
			throw abort(PhysicalStructureFailure.GEOMETRY_BINDING_MISMATCH, binding.routeId() + ": structural segment ids");
		}
		// A curved span needs one center per alignment station and must start and end at the
		// binding's terminal positions.
		if (curvedTunnel != null) {
			if (binding.kind() != StructureKind.TUNNEL
				|| curvedTunnel.centers().size() != binding.alignmentStations()
				|| !curvedTunnel.centers().getFirst().equals(binding.alignmentStart())
				|| !curvedTunnel.centers().getLast().equals(binding.alignmentEnd())) {
				throw abort(PhysicalStructureFailure.ROUTE_GEOMETRY_MISMATCH, binding.routeId() + ": invalid curved physical span");
			}
			return;
		}
		// direction() itself aborts on a diagonal or zero-length span.
		Direction direction = direction(binding.alignmentStart(), binding.alignmentEnd());
		// Manhattan span plus one must equal the station count. From x 10 to x 14 at the same z
		// the span is 4, so 5 stations.
		long span = Math.addExact(
			Math.abs((long) binding.alignmentEnd().x() - binding.alignmentStart().x()),
			Math.abs((long) binding.alignmentEnd().z() - binding.alignmentStart().z())
		);
		// Only bridges may change height along the span; tunnel and other structure spans must
		// stay level from start to end.
		if ((!binding.kind().isBridge() && binding.alignmentStart().y() != binding.alignmentEnd().y())
			|| span + 1L != binding.alignmentStations()
			|| (direction.dx == 0 && direction.dz == 0)) {
			throw abort(PhysicalStructureFailure.ROUTE_GEOMETRY_MISMATCH, binding.routeId() + ": invalid physical span");
		}
	}

	/**
	 * Maps each alignment station to its global station on the route and loads the verified height
	 * there. The first global station is the total length of the segments before the structure.
	 */
	private static List<VerifiedRouteSurfaceHeightProfile.HeightStation> boundHeights(
		EngineeredRoute route,
		StructureRouteGeometryBinding binding,
		CompiledRouteSurfacePlan routeSurface,
		TunnelCenterline curvedTunnel
	) {
		// Example: segments of length 10 and 6 with first ordinal 1 give first = 10. A tunnel then
		// also skips segment 1, giving 16.
		long first = 0L;
		for (int index = 0; index < binding.firstSegmentOrdinal(); index++) {
			first = Math.addExact(first, route.segments().get(index).lengthBlocks());
		}
		// For tunnels the alignment starts after the first structural segment.
		// curvedTunnelCenterline likewise builds its curve from segments first+1 onward.
		if (binding.kind() == StructureKind.TUNNEL) {
			first = Math.addExact(first, route.segments().get(binding.firstSegmentOrdinal()).lengthBlocks());
		}
		// The last station may equal actualLengthBlocks, so the route's end station counts as in
		// range.
		long last = Math.addExact(first, binding.alignmentStations() - 1L);
		if (first < 0L || last > route.actualLengthBlocks()) {
			throw abort(PhysicalStructureFailure.ROUTE_GEOMETRY_MISMATCH, binding.routeId() + ": global station range");
		}
		// Straight spans step forward along the cardinal direction; curved tunnels read each
		// expected center from the centerline instead.
		Direction direction = curvedTunnel == null ? direction(binding.alignmentStart(), binding.alignmentEnd()) : null;
		ArrayList<VerifiedRouteSurfaceHeightProfile.HeightStation> stations = new ArrayList<>(binding.alignmentStations());
		// toIntExact aborts through the ArithmeticException handler if a global station does not
		// fit an int.
		for (int offset = 0; offset < binding.alignmentStations(); offset++) {
			int station = Math.toIntExact(Math.addExact(first, offset));
			final VerifiedRouteSurfaceHeightProfile.HeightStation height = routeSurface.heightStation(binding.routeId(), station)
				.orElseThrow(() -> abort(
					PhysicalStructureFailure.HEIGHT_PROFILE_GAP,
					binding.routeId() + ":" + station
				));
			// Straight expected positions come from offset() moving forward with lateral 0, so the
			// start plus offset steps along the direction.
			RoadPosition expected = curvedTunnel != null
				? curvedTunnel.centers().get(offset)
				: offset(binding.alignmentStart(), direction, offset, 0, 0);
			// Bridges need only x, z and dimension to match, since their deck height varies. Other
			// kinds must match the expected position exactly, both as alignment position and as
			// surface block.
			if (!height.alignmentPosition().dimension().equals(expected.dimension())
				|| height.alignmentPosition().x() != expected.x()
				|| height.alignmentPosition().z() != expected.z()
				|| (!binding.kind().isBridge()
					&& (!height.alignmentPosition().equals(expected) || !height.surfaceBlock().equals(expected)))) {
				throw abort(PhysicalStructureFailure.HEIGHT_PROFILE_MISMATCH, binding.routeId() + ":" + station);
			}
			// Non-bridge structures accept only full-block surfaces; slab variants are allowed
			// only on bridge decks.
			if (!binding.kind().isBridge()
				&& height.surfaceBody() != VerifiedRouteSurfaceHeightProfile.SurfaceBody.FULL_BLOCK) {
				throw abort(PhysicalStructureFailure.UNSUPPORTED_HEIGHT_VARIANT, binding.routeId() + ":" + station);
			}
			stations.add(height);
		}
		// Bridges are not height-checked per station, so this terminal check pins their first and
		// last surface blocks to the binding ends.
		if (!stations.getFirst().surfaceBlock().equals(binding.alignmentStart())
			|| !stations.getLast().surfaceBlock().equals(binding.alignmentEnd())) {
			throw abort(PhysicalStructureFailure.ROUTE_GEOMETRY_MISMATCH, binding.routeId() + ": terminal centers");
		}
		// An immutable copy, so later steps cannot change the verified profile.
		return List.copyOf(stations);
	}

	/**
	 * Returns a centerline only for tunnels whose selected run is BOXED_CUT_COVER and whose
	 * segments form a valid centerline with at least one turn. Null means the tunnel goes down the
	 * straight path.
	 */
	private static TunnelCenterline curvedTunnelCenterline(
		EngineeredRoute route,
		StructureRouteGeometryBinding binding
	) {
		if (binding.kind() != StructureKind.TUNNEL) {
			return null;
		}
		// The selected candidate must have a tunnel run with exactly this segment range; without
		// it the binding aborts with ROUTE_GEOMETRY_MISMATCH.
		TunnelRunEvidence selected = route.decision().selectedCandidate().orElseThrow().crossingRuns().stream()
			.filter(run -> run instanceof TunnelRunEvidence evidence
				&& evidence.firstSegmentOrdinal() == binding.firstSegmentOrdinal()
				&& evidence.lastSegmentOrdinal() == binding.lastSegmentOrdinal())
			.map(run -> (TunnelRunEvidence) run)
			.findFirst()
			.orElseThrow(() -> abort(
				PhysicalStructureFailure.ROUTE_GEOMETRY_MISMATCH,
				binding.routeId() + ": tunnel evidence"
			));
		if (selected.evidence().variant() != TunnelEvidence.Variant.BOXED_CUT_COVER) {
			return null;
		}
		// subList end is exclusive, so this is segments first+1 through last, leaving out the
		// first segment as boundHeights does.
		List<RouteSegment> segments = route.segments().subList(
			binding.firstSegmentOrdinal() + 1,
			binding.lastSegmentOrdinal() + 1
		);
		final TunnelCenterline centerline;
		try {
			// A failure to build the centerline returns null instead of aborting, so the span
			// falls back to the straight checks. Those reject anything that is not a cardinal run.
			centerline = TunnelCenterline.fromSegments(segments, 6);
		} catch (IllegalArgumentException | ArithmeticException exception) {
			return null;
		}
		// A centerline with no turns is a straight tunnel and is left to compileTunnel.
		return centerline.turnOrdinals().isEmpty() ? null : centerline;
	}

	/**
	 * Builds a curved tunnel from a precomputed footprint: floor, headroom air and roof over every
	 * floor cell, and wall columns on every wall cell. With terrain it also adds boxed cut-cover
	 * foundations at stations whose cover is short, plus curve-chamber foundations at each turn.
	 */
	private static void compileCurvedTunnel(
		EngineeredRoute route,
		StructureManifest manifest,
		StructureRouteGeometryBinding binding,
		List<RoadPosition> alignment,
		TunnelCenterline centerline,
		int roadHalfWidth,
		int footprintHalfWidth,
		int headroom,
		boolean vehicleRoad,
		ManifestParts parts,
		CompiledRouteSurfacePlan routeSurface,
		PhysicalStructureLimits limits,
		BridgeBankContext bridgeBankContext,
		TreeMap<Cell, PhysicalStructureClaim> claims,
		TreeMap<Address, Integer> writesByChunk,
		Counters counters
	) {
		// Curved tunnels support only the exact vehicle profile.
		if (!vehicleRoad
			|| footprintHalfWidth != 6
			|| roadHalfWidth != 3
			|| headroom < 5
			|| !alignment.equals(centerline.centers())) {
			throw abort(
				PhysicalStructureFailure.INCOMPLETE_TUNNEL,
				binding.routeId() + ": unsupported curved tunnel profile"
			);
		}
		// With terrain the cut-cover earthworks assume six blocks of headroom, so any other
		// headroom is rejected even though five passes the profile check above.
		if (bridgeBankContext != null && headroom != 6) {
			throw abort(
				PhysicalStructureFailure.UNSUPPORTED_HEIGHT_VARIANT,
				binding.routeId() + ": cut-cover curve headroom=" + headroom
			);
		}
		// Passing -1 for portals skips the size check in uniqueStations. The checks below then
		// require exactly one portal at station 0 and one at the last station.
		Map<Integer, StructurePart> bores = parts.uniqueStations(StructurePartRole.TUNNEL_BORE, alignment.size());
		Map<Integer, StructurePart> floors = parts.uniqueStations(StructurePartRole.TUNNEL_FLOOR, alignment.size());
		Map<Integer, StructurePart> linings = parts.uniqueStations(StructurePartRole.TUNNEL_LINING, alignment.size());
		Map<Integer, StructurePart> lights = parts.uniqueStations(StructurePartRole.TUNNEL_LIGHT, alignment.size());
		Map<Integer, StructurePart> portals = parts.uniqueStations(StructurePartRole.TUNNEL_PORTAL, -1);
		int lastStation = alignment.size() - 1;
		if (bores.size() != alignment.size()
			|| floors.size() != alignment.size()
			|| linings.size() != alignment.size()
			|| lights.size() != alignment.size()
			|| portals.size() != 2
			|| !portals.containsKey(0)
			|| !portals.containsKey(lastStation)) {
			throw abort(PhysicalStructureFailure.MISSING_LOGICAL_PART, binding.routeId() + ": curved tunnel roles");
		}
		// Every station's logical bore, floor, lining and light parts must sit at their set
		// heights around the center before any block is claimed.
		for (int station = 0; station < alignment.size(); station++) {
			verifyTunnelLogicalStation(
				binding.routeId(),
				station,
				alignment.get(station),
				bores.get(station),
				floors.get(station),
				linings.get(station),
				lights.get(station)
			);
		}
		TunnelCurveFootprint.Result footprint;
		try {
			// The footprint is computed with the same 6 passed to TunnelCenterline.fromSegments.
			// Its failures are reported as a geometry mismatch, not as overflow.
			footprint = TunnelCurveFootprint.compile(
				alignment,
				footprintHalfWidth,
				roadHalfWidth,
				6
			);
		} catch (IllegalArgumentException | ArithmeticException exception) {
			throw abort(PhysicalStructureFailure.ROUTE_GEOMETRY_MISMATCH, binding.routeId() + ": invalid curved footprint");
		}
		// The roof row sits one block above the headroom: roadY 64 with headroom 6 gives coverTop
		// 71.
		int coverTop = Math.addExact(footprint.roadY(), Math.addExact(headroom, 1));
		TreeMap<Integer, CutCoverPortalEarthworkCompiler.Plan> boxPlans = new TreeMap<>();
		TreeMap<Integer, CutCoverPortalEarthworkCompiler.CurvePlan> curvePlans = new TreeMap<>();
		TreeSet<Cell> structuralSupportClaims = new TreeSet<>();
		// Boxed-station earthworks run only with terrain. The loop visits floor cells but plans
		// each station at most once, skipping stations already in boxPlans and all turn-core
		// cells.
		if (bridgeBankContext != null) {
			for (Map.Entry<TunnelCurveFootprint.Cell, TunnelCurveFootprint.Floor> entry : footprint.floor().entrySet()) {
				TunnelCurveFootprint.Floor floor = entry.getValue();
				if (floor.turnCore() || boxPlans.containsKey(floor.stationOrdinal())) {
					continue;
				}
				int station = floor.stationOrdinal();
				RoadPosition center = alignment.get(station);
				// The tangent points to the next center, or away from the previous one at the last
				// station; the orthogonal is that tangent turned a quarter turn.
				int[] tangent = localTangent(alignment, station);
				Direction orthogonal = new Direction(-tangent[1], tangent[0]);
				// Checks across the footprint half-width plus one, which covers the wall cells
				// too. Stations with enough known cover in every column are left unboxed.
				if (!needsBoxedTunnelStation(
					bridgeBankContext.terrain,
					center,
					orthogonal,
					Math.addExact(footprintHalfWidth, 1),
					PhysicalEvidencePolicy.defaults().tunnelCoverBlocks()
				)) {
					continue;
				}
				CutCoverPortalEarthworkCompiler earthworks = new CutCoverPortalEarthworkCompiler();
				CutCoverPortalEarthworkCompiler.Result result = earthworks.compile(
					bridgeBankContext.terrain,
					center.x(),
					center.z(),
					center.y(),
					tangent[0],
					tangent[1],
					bridgeBankContext.minimumBuildY,
					bridgeBankContext.maximumBuildYExclusive,
					bridgeBankContext.protectedColumn
				);
				if (!result.accepted()) {
					throw abort(
						PhysicalStructureFailure.UNSAFE_SUPPORT_GEOMETRY,
						binding.routeId() + ": curved box@" + station + ":" + result.failure()
					);
				}
				CutCoverPortalEarthworkCompiler.Plan plan = result.plan().orElseThrow();
				boxPlans.put(station, plan);
				// A foundation cell belongs to the station whose floor or wall covers its column;
				// a cell outside the footprint falls back to the station being boxed.
				for (CutCoverPortalEarthworkCompiler.Cell support : plan.foundationSupport()) {
					int owner = footprintOwnerStation(footprint, support.x(), support.z());
					int supportStation = owner >= 0 ? owner : station;
					// portalColumn depends on the owning station, not the boxed one, so a support
					// cell under a portal's floor is skipped even when planned from a neighbour.
					boolean portalColumn = supportStation == 0 || supportStation == lastStation;
					// Below-road cells of the portal stations belong to the portal ring.
					if (!structuralSupportClaims.add(
						new Cell(center.dimension(), support.x(), support.y(), support.z())
					) || portalColumn && support.y() == center.y() - 1) {
						continue;
					}
					// The same cell can come from several neighbouring station plans.
					// structuralSupportClaims keeps the first, so claim() never sees the same cell
					// twice from these loops.
					claim(
						new RoadPosition(center.dimension(), support.x(), support.y(), support.z()),
						WritePhase.SUPPORT,
						MaterialSlot.fullBlock(MaterialRole.TUNNEL_PORTAL),
						route,
						manifest,
						supportStation,
						PhysicalStructureRole.TUNNEL_BOX_FOUNDATION,
						floors.get(supportStation).groupId(),
						true,
						routeSurface,
						limits,
						claims,
						writesByChunk,
						counters
					);
				}
			}
			// Each turn gets a curve chamber built from the unit steps into and out of its center.
			for (int turnStation : footprint.turnOrdinals()) {
				RoadPosition center = alignment.get(turnStation);
				RoadPosition before = alignment.get(turnStation - 1);
				RoadPosition after = alignment.get(turnStation + 1);
				// Steps are differences between adjacent centers. A turn ordinal is assumed to
				// have a neighbour on each side, since get(turnStation - 1) and get(turnStation +
				// 1) are read directly.
				int inX = Math.subtractExact(center.x(), before.x());
				int inZ = Math.subtractExact(center.z(), before.z());
				int outX = Math.subtractExact(after.x(), center.x());
				int outZ = Math.subtractExact(after.z(), center.z());
				CutCoverPortalEarthworkCompiler earthworks = new CutCoverPortalEarthworkCompiler();
				CutCoverPortalEarthworkCompiler.CurveResult result = earthworks.compileCurveChamber(
					bridgeBankContext.terrain,
					center.x(),
					center.z(),
					center.y(),
					inX,
					inZ,
					outX,
					outZ,
					bridgeBankContext.minimumBuildY,
					bridgeBankContext.maximumBuildYExclusive,
					bridgeBankContext.protectedColumn
				);
				if (!result.accepted()) {
					throw abort(
						PhysicalStructureFailure.UNSAFE_SUPPORT_GEOMETRY,
						binding.routeId() + ": curved box@" + turnStation + ":" + result.failure()
					);
				}
				CutCoverPortalEarthworkCompiler.CurvePlan plan = result.plan().orElseThrow();
				// Only non-empty curve plans are kept in curvePlans.
				if (!plan.foundationSupport().isEmpty() || !plan.dryBoreCells().isEmpty()) {
					curvePlans.put(turnStation, plan);
				}
				for (CutCoverPortalEarthworkCompiler.Cell support : plan.foundationSupport()) {
					// Cells outside the footprint are credited to the turn station itself.
					int enclosingStation = footprintOwnerStation(footprint, support.x(), support.z());
					if (enclosingStation < 0) {
						enclosingStation = turnStation;
					}
					// Shares the set with the boxed-station loop, so a cell already claimed by a
					// boxed station is not claimed again as curve support.
					if (!structuralSupportClaims.add(
						new Cell(center.dimension(), support.x(), support.y(), support.z())
					)) {
						continue;
					}
					claim(
						new RoadPosition(center.dimension(), support.x(), support.y(), support.z()),
						WritePhase.SUPPORT,
						MaterialSlot.fullBlock(MaterialRole.TUNNEL_PORTAL),
						route,
						manifest,
						enclosingStation,
						PhysicalStructureRole.TUNNEL_BOX_FOUNDATION,
						floors.get(enclosingStation).groupId(),
						true,
						routeSurface,
						limits,
						claims,
						writesByChunk,
						counters
					);
				}
			}
		}
		// lightCount must end above zero; a curved tunnel with no centerline light is rejected.
		int lightCount = 0;
		for (Map.Entry<TunnelCurveFootprint.Cell, TunnelCurveFootprint.Floor> entry
			: footprint.floor().entrySet()) {
			TunnelCurveFootprint.Cell cell = entry.getKey();
			TunnelCurveFootprint.Floor floor = entry.getValue();
			int station = floor.stationOrdinal();
			// Every floor cell uses the single roadY of the footprint, so the curved floor is
			// level throughout.
			RoadPosition floorPosition = new RoadPosition(
				footprint.dimension(),
				cell.x(),
				footprint.roadY(),
				cell.z()
			);
			// The material depends on footpath or roadway role, turn core, and centerline
			// position.
			MaterialRole floorRole = curvedTunnelSurfaceRole(
				route,
				centerline,
				floorPosition,
				floor,
				roadHalfWidth
			);
			// Marked as a road write (true) whatever the route class, because curved tunnels are
			// only compiled for vehicle roads.
			claim(
				floorPosition,
				WritePhase.SURFACE,
				MaterialSlot.fullBlock(floorRole),
				route,
				manifest,
				station,
				PhysicalStructureRole.TUNNEL_FLOOR,
				floors.get(station).groupId(),
				true,
				routeSurface,
				limits,
				claims,
				writesByChunk,
				counters
			);
			// Air is claimed from one above the floor up to the headroom, both included; headroom
			// 6 clears six blocks per column.
			for (int up = 1; up <= headroom; up++) {
				claim(
					new RoadPosition(footprint.dimension(), cell.x(), Math.addExact(footprint.roadY(), up), cell.z()),
					WritePhase.EXCAVATE,
					MaterialSlot.fullBlock(MaterialRole.EXCAVATED_AIR),
					route,
					manifest,
					station,
					PhysicalStructureRole.TUNNEL_INTERIOR,
					bores.get(station).groupId(),
					true,
					routeSurface,
					limits,
					claims,
					writesByChunk,
					counters
				);
			}
			// The two portal stations get a TUNNEL_PORTAL layer under the floor. That is why boxed
			// foundation cells at that height are skipped above.
			boolean portal = station == 0 || station == lastStation;
			boolean boxedPortal = boxPlans.containsKey(station);
			if (portal) {
				// The ring role is the boxed variant when that portal station received a cut-cover
				// plan.
				claim(
					new RoadPosition(footprint.dimension(), cell.x(), Math.subtractExact(footprint.roadY(), 1), cell.z()),
					WritePhase.SUPPORT,
					MaterialSlot.fullBlock(MaterialRole.TUNNEL_PORTAL),
					route,
					manifest,
					station,
					boxedPortal ? PhysicalStructureRole.TUNNEL_BOX_PORTAL_RING : PhysicalStructureRole.TUNNEL_PORTAL_RING,
					portals.get(station).groupId(),
					true,
					routeSurface,
					limits,
					claims,
					writesByChunk,
					counters
				);
			}
			boolean endpoint = portal;
			// One centerline light every eighth interior station.
			boolean lightStation = !endpoint
				&& cell.x() == alignment.get(station).x()
				&& cell.z() == alignment.get(station).z()
				&& Math.floorMod(station - 1, 8) == 0;
			// The roof cell is a light at a light station, portal material at a portal station,
			// and lining elsewhere. Each takes the group id of its matching logical part.
			claim(
				new RoadPosition(footprint.dimension(), cell.x(), coverTop, cell.z()),
				lightStation ? WritePhase.LIGHT : WritePhase.SUPPORT,
				MaterialSlot.fullBlock(lightStation ? MaterialRole.TUNNEL_LIGHT : portal ? MaterialRole.TUNNEL_PORTAL : MaterialRole.TUNNEL_LINING),
				route,
				manifest,
				station,
				lightStation ? PhysicalStructureRole.TUNNEL_LIGHT : portal ? boxedPortal ? PhysicalStructureRole.TUNNEL_BOX_PORTAL_RING : PhysicalStructureRole.TUNNEL_PORTAL_RING : PhysicalStructureRole.TUNNEL_ROOF_LINING,
				lightStation ? lights.get(station).groupId() : portal ? portals.get(station).groupId() : linings.get(station).groupId(),
				true,
				routeSurface,
				limits,
				claims,
				writesByChunk,
				counters
			);
			if (lightStation) {
				lightCount++;
				counters.lightsCompiled++;
			}
		}
		// Wall cells come from the footprint's wallOwner map, each tied to one station; a wall
		// cell at a portal station uses the portal part.
		for (Map.Entry<TunnelCurveFootprint.Cell, Integer> entry
			: footprint.wallOwner().entrySet()) {
			TunnelCurveFootprint.Cell cell = entry.getKey();
			int station = entry.getValue();
			boolean portal = station == 0 || station == lastStation;
			boolean boxedPortal = boxPlans.containsKey(station);
			StructurePart part = portal ? portals.get(station) : linings.get(station);
			// Walls run from roadY to roadY plus headroom inclusive, so they reach the row just
			// below coverTop.
			for (int up = 0; up <= headroom; up++) {
				claim(
					new RoadPosition(
						footprint.dimension(),
						cell.x(),
						Math.addExact(footprint.roadY(), up),
						cell.z()
					),
					WritePhase.SUPPORT,
					MaterialSlot.fullBlock(portal ? MaterialRole.TUNNEL_PORTAL : MaterialRole.TUNNEL_LINING),
					route,
					manifest,
					station,
					portal
						? boxedPortal
							? PhysicalStructureRole.TUNNEL_BOX_PORTAL_RING
							: PhysicalStructureRole.TUNNEL_PORTAL_RING
						: PhysicalStructureRole.TUNNEL_SIDE_LINING,
					part.groupId(),
					true,
					routeSurface,
					limits,
					claims,
					writesByChunk,
					counters
				);
			}
			// Portal wall cells also get cells at coverTop and below the road, closing the ring at
			// the roof row and floor level of the outer edge.
			if (portal) {
				claim(
					new RoadPosition(footprint.dimension(), cell.x(), coverTop, cell.z()),
					WritePhase.SUPPORT,
					MaterialSlot.fullBlock(MaterialRole.TUNNEL_PORTAL),
					route,
					manifest,
					station,
					boxedPortal
						? PhysicalStructureRole.TUNNEL_BOX_PORTAL_RING
						: PhysicalStructureRole.TUNNEL_PORTAL_RING,
					part.groupId(),
					true,
					routeSurface,
					limits,
					claims,
					writesByChunk,
					counters
				);
				claim(
					new RoadPosition(
						footprint.dimension(),
						cell.x(),
						Math.subtractExact(footprint.roadY(), 1),
						cell.z()
					),
					WritePhase.SUPPORT,
					MaterialSlot.fullBlock(MaterialRole.TUNNEL_PORTAL),
					route,
					manifest,
					station,
					boxedPortal
						? PhysicalStructureRole.TUNNEL_BOX_PORTAL_RING
						: PhysicalStructureRole.TUNNEL_PORTAL_RING,
					part.groupId(),
					true,
					routeSurface,
					limits,
					claims,
					writesByChunk,
					counters
				);
			}
		}
		// Light stations fall at 1, 9, 17 and so on. A curve whose only candidates are portals, or
		// whose centers at those stations have no floor cell, has no light and is rejected.
		if (lightCount == 0) {
			throw abort(PhysicalStructureFailure.INCOMPLETE_TUNNEL, binding.routeId() + ": no curved tunnel light");
		}
		// A curved tunnel always adds exactly two portal rings to the receipt, one at each end.
		counters.portalRingsCompiled = Math.addExact(counters.portalRingsCompiled, 2);
	}

	/**
	 * Floor ownership wins over wall ownership; -1 means the column is outside the footprint.
	 */
	private static int footprintOwnerStation(
		TunnelCurveFootprint.Result footprint,
		int x,
		int z
	) {
		TunnelCurveFootprint.Cell cell = new TunnelCurveFootprint.Cell(x, z);
		TunnelCurveFootprint.Floor floor = footprint.floor().get(cell);
		if (floor != null) {
			return floor.stationOrdinal();
		}
		return footprint.wallOwner().getOrDefault(cell, -1);
	}

	/**
	 * Chooses the surface material for one curved-tunnel floor cell. Footpath cells use the
	 * footpath palette except where a turn core widens the roadway over them. Roadway cells are
	 * plain road surface except the centerline cell on a straight station, which may carry a
	 * marking.
	 */
	private static MaterialRole curvedTunnelSurfaceRole(
		EngineeredRoute route,
		TunnelCenterline centerline,
		RoadPosition position,
		TunnelCurveFootprint.Floor floor,
		int roadHalfWidth
	) {
		// Footpath cells in a turn core that fall inside the turn's roadway arc are paved as road,
		// so the carriageway keeps its width through the bend.
		if (floor.role() == TunnelCurveFootprint.FloorRole.FOOTPATH) {
			if (floor.turnCore()
				&& curvedTurnRoadway(
					centerline,
					floor.stationOrdinal(),
					position,
					roadHalfWidth
				)) {
				return MaterialRole.ROAD_SURFACE;
			}
			return V4RoadSurfacePalette.normalFootpathRole(position.x(), position.z());
		}
		// Turn-core roadway cells never carry centerline markings.
		if (floor.turnCore()) {
			return MaterialRole.ROAD_SURFACE;
		}
		// Off-center cells are plain road surface; only the cell on the centerline itself is
		// tested for a marking.
		RoadPosition centerPosition = centerline.centers().get(floor.stationOrdinal());
		boolean center = position.x() == centerPosition.x() && position.z() == centerPosition.z();
		if (!center) {
			return MaterialRole.ROAD_SURFACE;
		}
		int station = floor.stationOrdinal();
		// The axis comes from the next center, or from the previous one at the last station. A
		// step in x means the road runs along x.
		boolean xAxis = station + 1 < centerline.centers().size()
			? centerline.centers().get(station + 1).x() != centerPosition.x()
			: centerline.centers().get(station - 1).x() != centerPosition.x();
		return RoadCenterlineMarking.marked(
			route.effectiveRoadClass(),
			0,
			xAxis,
			position.x(),
			position.z()
		) ? MaterialRole.ROAD_MARKING : MaterialRole.ROAD_SURFACE;
	}

	/**
	 * Tests whether a cell lies in the quarter-annulus of roadway that bends from the incoming leg
	 * to the outgoing leg, with the arc at the centerline's minimum turn radius.
	 */
	private static boolean curvedTurnRoadway(
		TunnelCenterline centerline,
		int stationOrdinal,
		RoadPosition position,
		int roadHalfWidth
	) {
		List<RoadPosition> centers = centerline.centers();
		RoadPosition turn = centers.get(stationOrdinal);
		RoadPosition before = centers.get(stationOrdinal - 1);
		RoadPosition after = centers.get(stationOrdinal + 1);
		int inX = Math.subtractExact(turn.x(), before.x());
		int inZ = Math.subtractExact(turn.z(), before.z());
		int outX = Math.subtractExact(after.x(), turn.x());
		int outZ = Math.subtractExact(after.z(), turn.z());
		// Example: turn at (0,0), incoming step (1,0), outgoing (0,1) and radius 6 put the arc
		// center at (-6,6).
		int radius = centerline.minimumTurnRadiusBlocks();
		// Center of the turn arc at the minimum turn radius.
		int centerX = Math.addExact(
			Math.subtractExact(turn.x(), inX * radius),
			outX * radius
		);
		int centerZ = Math.addExact(
			Math.subtractExact(turn.z(), inZ * radius),
			outZ * radius
		);
		// Positions are taken relative to the arc center in long, so the products below cannot
		// overflow int.
		long relativeX = (long) position.x() - centerX;
		long relativeZ = (long) position.z() - centerZ;
		long alongIn = relativeX * inX + relativeZ * inZ;
		long alongOut = relativeX * outX + relativeZ * outZ;
		// alongIn at least 0 and alongOut at most 0 keep only the quadrant between the two legs.
		// Cells on the far side of either leg are not part of the bend.
		if (alongIn < 0L || alongOut > 0L) {
			return false;
		}
		// Squared distances avoid a square root. With radius 6 and half-width 3 the cell must lie
		// between 3 and 9 blocks from the center; relative (6,-3) gives 45, inside 9..81.
		long distanceSquared = relativeX * relativeX + relativeZ * relativeZ;
		long inner = (long) radius - roadHalfWidth;
		long outer = (long) radius + roadHalfWidth;
		return distanceSquared >= inner * inner
			&& distanceSquared <= outer * outer;
	}

	/**
	 * Returns the unit cardinal step of the centerline at a station as {dx, dz}.
	 */
	private static int[] localTangent(List<RoadPosition> centers, int station) {
		RoadPosition center = centers.get(station);
		// The last station has no next center, so it uses the previous one and flips the sign
		// below. Center (5,0) after (4,0) gives (-1,0), flipped to (1,0).
		RoadPosition neighbor = station + 1 < centers.size()
			? centers.get(station + 1)
			: centers.get(station - 1);
		int dx = Integer.compare(neighbor.x(), center.x());
		int dz = Integer.compare(neighbor.z(), center.z());
		if (station + 1 >= centers.size()) {
			dx = -dx;
			dz = -dz;
		}
		// True when both components are zero or both non-zero, that is a repeated or diagonal
		// step.
		if ((dx == 0) == (dz == 0)) {
			throw abort(PhysicalStructureFailure.ROUTE_GEOMETRY_MISMATCH, "curved tunnel tangent is not cardinal");
		}
		return new int[] { dx, dz };
	}

	/** Whether end lies between start and flatHeight, i.e. the step moves toward the flat height. */
	private static boolean movesMonotonicallyToward(int start, int end, int flatHeight) {
		// Example with flat height 14: from 10 the next value must be 10..14; from 18 it must be
		// 14..18, so overshooting or moving away fails.
		return start <= flatHeight ? end >= start && end <= flatHeight : end <= start && end >= flatHeight;
	}

	/**
	 * Compiles a straight bridge: checks the graded height profile against the bridge evidence,
	 * optionally builds an endpoint turn chamber, then claims deck rows, slab supports, rails,
	 * abutments or bank earthworks, and pier stacks. When a turn chamber is used, stations 0 to 6
	 * come from the chamber instead of the ordinary deck loop.
	 */
	private static void compileBridge(
		EngineeredRoute route,
		StructureManifest manifest,
		StructureRouteGeometryBinding binding,
		List<RoadPosition> alignment,
		List<VerifiedRouteSurfaceHeightProfile.HeightStation> heights,
		Direction lateral,
		boolean xAxis,
		int roadHalfWidth,
		int walkwayOuterOffset,
		boolean vehicleRoad,
		ManifestParts parts,
		CompiledRouteSurfacePlan routeSurface,
		PhysicalStructureLimits limits,
		BridgeBankContext bridgeBankContext,
		TreeMap<Cell, PhysicalStructureClaim> claims,
		TreeMap<Address, Integer> writesByChunk,
		Counters counters
	) {
		// Every alignment station needs exactly one deck part; abutments are left uncounted here
		// and checked below for exactly stations 0 and last.
		Map<Integer, StructurePart> decks = parts.uniqueStations(StructurePartRole.BRIDGE_DECK, alignment.size());
		Map<Integer, StructurePart> supports = parts.uniqueStations(StructurePartRole.BRIDGE_ABUTMENT, -1);
		int lastStation = alignment.size() - 1;
		// The selected candidate's bridge run with this exact segment range supplies the flat-body
		// station range and the approach flags.
		BridgeEvidence evidence = route.decision().selectedCandidate().orElseThrow().crossingRuns().stream()
			.filter(run -> run instanceof BridgeRunEvidence evidenceRun
				&& evidenceRun.firstSegmentOrdinal() == binding.firstSegmentOrdinal()
				&& evidenceRun.lastSegmentOrdinal() == binding.lastSegmentOrdinal())
			.map(run -> ((BridgeRunEvidence) run).evidence())
			.findFirst()
			.orElseThrow(() -> abort(
				PhysicalStructureFailure.ROUTE_GEOMETRY_MISMATCH,
				binding.routeId() + ": bridge evidence"
			));
		int flatFirst = evidence.flatBodyFirstStation();
		int flatLast = evidence.flatBodyLastStation();
		// The crossing length must equal the last station index, and the flat body must be a
		// non-empty range inside the alignment.
		if (evidence.crossingLengthBlocks() != lastStation
			|| flatFirst > flatLast
			|| flatLast > lastStation) {
			throw abort(PhysicalStructureFailure.ROUTE_GEOMETRY_MISMATCH, binding.routeId() + ": bridge body stations");
		}
		// Heights before the flat body must climb or descend toward flatTopHalfY; heights after it
		// must move toward landingTopHalfY at the last station.
		int flatTopHalfY = heights.get(flatFirst).topHalfY();
		int landingTopHalfY = heights.get(lastStation).topHalfY();
		for (int station = 0; station <= lastStation; station++) {
			VerifiedRouteSurfaceHeightProfile.HeightStation height = heights.get(station);
			boolean flatBody = station >= flatFirst && station <= flatLast;
			// Adjacent stations may differ by at most 2 topHalfY units; 126 to 128 passes, 126 to
			// 129 fails.
			boolean smallStep = station == 0
				|| Math.abs((long) height.topHalfY() - heights.get(station - 1).topHalfY()) <= 2L;
			// Station 0 and flat-body stations pass at once. A station before the flat body must
			// move toward the flat height, one after it toward the landing height; the other half
			// of the test is then true by range.
			boolean withinSlope = station == 0
				|| flatBody
				|| ((station >= flatFirst
					|| movesMonotonicallyToward(
						heights.get(station - 1).topHalfY(),
						height.topHalfY(),
						flatTopHalfY))
					&& (station <= flatLast
						|| movesMonotonicallyToward(
							heights.get(station - 1).topHalfY(),
							height.topHalfY(),
							landingTopHalfY)));
			// Every flat-body station must sit exactly at the flat height as a full block, so
			// slabs appear only on the graded ends.
			boolean flatBodyCorrect = !flatBody
				|| (height.topHalfY() == flatTopHalfY
					&& height.surfaceBody()
						== VerifiedRouteSurfaceHeightProfile.SurfaceBody.FULL_BLOCK);
			if (!smallStep || !withinSlope || !flatBodyCorrect) {
				throw abort(
					PhysicalStructureFailure.HEIGHT_PROFILE_MISMATCH,
					binding.routeId() + ": graded bridge@" + station
				);
			}
		}
		if (decks.size() != alignment.size() || supports.size() != 2
			|| !supports.containsKey(0) || !supports.containsKey(lastStation)) {
			throw abort(
				PhysicalStructureFailure.MISSING_LOGICAL_PART,
				binding.routeId() + ": bridge deck/abutments"
			);
		}
		// Example: road half-width 3 and walkway 3 put the deck edge at 6 and the rail column at
		// 7, a deck row 15 blocks wide.
		int deckOuterOffset = Math.addExact(roadHalfWidth, walkwayOuterOffset);
		int guardOuterOffset = Math.addExact(deckOuterOffset, 1);
		// Null unless every turn-chamber condition holds; a non-null result takes over stations 0
		// through 6.
		BridgeEndpointTurn endpointTurn = bridgeEndpointTurn(
			route,
			binding,
			evidence,
			alignment,
			heights,
			deckOuterOffset,
			bridgeBankContext
		);
		// Pier groups come sorted by group id, which sets their claim order below.
		Map<String, PierGroup> piers = parts.pierGroups();
		HashSet<Integer> pierStations = new HashSet<>();
		for (PierGroup group : piers.values()) {
			// Two piers on one station would stack claims in the same cells, so this is rejected
			// before any pier is compiled.
			if (!pierStations.add(group.station())) {
				throw abort(PhysicalStructureFailure.UNSAFE_SUPPORT_GEOMETRY, binding.routeId() + ": duplicate pier station");
			}
			// The turn chamber owns stations 0 to 6, so a pier there is rejected instead of
			// clashing with its cells.
			if (endpointTurn != null && group.station() <= 6) {
				throw abort(
					PhysicalStructureFailure.UNSAFE_SUPPORT_GEOMETRY,
					binding.routeId() + ": pier overlaps endpoint turn"
				);
			}
		}
		if (endpointTurn != null) {
			compileBridgeEndpointTurn(
				route,
				manifest,
				parts,
				endpointTurn,
				roadHalfWidth,
				vehicleRoad,
				routeSurface,
				limits,
				claims,
				writesByChunk,
				counters
			);
		}
		for (int station = 0; station < alignment.size(); station++) {
			// Stations 0 to 6 were already written by the turn chamber.
			if (endpointTurn != null && station <= 6) {
				continue;
			}
			RoadPosition center = alignment.get(station);
			VerifiedRouteSurfaceHeightProfile.HeightStation height = heights.get(station);
			StructurePart deck = decks.get(station);
			// The deck part must sit exactly on the verified surface block, height included.
			if (deck == null || !deck.position().equals(center)) {
				throw abort(
					PhysicalStructureFailure.ROUTE_GEOMETRY_MISMATCH,
					binding.routeId() + ": deck@" + station
				);
			}
			// One row across the deck from rail column to rail column; each offset's role depends
			// on its distance from the centerline.
			for (int offset = -guardOuterOffset; offset <= guardOuterOffset; offset++) {
				RoadPosition position = offset(center, lateral, 0, offset, 0);
				int magnitude = Math.abs(offset);
				// With half-width 3, deck edge 6 and rail column 7: offsets 0..3 are deck, 4..6
				// walkway, 7 rail base.
				PhysicalStructureRole role = magnitude <= roadHalfWidth
					? PhysicalStructureRole.BRIDGE_DECK
					: magnitude <= deckOuterOffset
						? PhysicalStructureRole.BRIDGE_WALKWAY
						: PhysicalStructureRole.BRIDGE_RAIL_BASE;
				// The rail base always uses plain deck material. Roadway and walkway cells take
				// road, marking or footpath materials when the road carries vehicles. The variant
				// follows the station's surface body, so graded slab stations get slab decks.
				MaterialSlot deckSlot = new MaterialSlot(
					role == PhysicalStructureRole.BRIDGE_RAIL_BASE
						? MaterialRole.BRIDGE_DECK
						: profileSurfaceRole(
							route,
							position,
							offset,
							roadHalfWidth,
							xAxis,
							vehicleRoad,
							MaterialRole.BRIDGE_DECK
						),
					height.surfaceBody() == VerifiedRouteSurfaceHeightProfile.SurfaceBody.BOTTOM_SLAB
						? MaterialVariant.BOTTOM_SLAB
						: MaterialVariant.FULL_BLOCK
				);
				claim(
					position,
					WritePhase.SURFACE,
					deckSlot,
					route,
					manifest,
					station,
					role,
					deck.groupId(),
					vehicleRoad,
					routeSurface,
					limits,
					claims,
					writesByChunk,
					counters
				);
			}
			// Bottom-slab stations get a support layer under the deck, except at pier stations.
			if (height.surfaceBody() == VerifiedRouteSurfaceHeightProfile.SurfaceBody.BOTTOM_SLAB && !pierStations.contains(station)) {
				// Pier stations are skipped because a verified pier cap sits directly under the
				// deck across the full row; a slab support there would claim the same cells.
				for (int offset = -deckOuterOffset; offset <= deckOuterOffset; offset++) {
					claim(
						offset(center, lateral, 0, offset, -1),
						WritePhase.SUPPORT,
						MaterialSlot.fullBlock(MaterialRole.BRIDGE_DECK),
						route,
						manifest,
						station,
						PhysicalStructureRole.BRIDGE_SLAB_SUPPORT,
						deck.groupId(),
						vehicleRoad,
						routeSurface,
						limits,
						claims,
						writesByChunk,
						counters
					);
				}
			}
			// Rails stand one block above the deck on both rail-base columns.
			for (int offset : new int[] { -guardOuterOffset, guardOuterOffset }) {
				claim(
					offset(center, lateral, 0, offset, 1),
					WritePhase.SAFETY,
					MaterialSlot.fullBlock(MaterialRole.BRIDGE_RAIL),
					route,
					manifest,
					station,
					PhysicalStructureRole.BRIDGE_RAIL,
					deck.groupId(),
					vehicleRoad,
					routeSurface,
					limits,
					claims,
					writesByChunk,
					counters
				);
			}
		}
		// Abutments are compiled at the two end stations only; station 0 is skipped when the turn
		// chamber has already built that bank.
		for (int station : new int[] { 0, lastStation }) {
			if (endpointTurn != null && station == 0) {
				continue;
			}
			StructurePart support = supports.get(station);
			RoadPosition deckTop = alignment.get(station);
			// An abutment must carry the verified flag, sit on the deck's column, and be no higher
			// than the deck surface.
			if (!support.safetyVerified()
				|| support.position().x() != deckTop.x()
				|| support.position().z() != deckTop.z()
				|| support.position().y() > deckTop.y()) {
				throw abort(
					PhysicalStructureFailure.UNSAFE_SUPPORT_GEOMETRY,
					binding.routeId() + ": abutment@" + station
				);
			}
			// With terrain, a landing that is not dry passable ground 0 to 2 blocks below the deck
			// on every column across the row is handed to the bank earthwork compiler instead of a
			// plain abutment.
			if (bridgeBankContext != null
				&& mixedBridgeBankNeeded(
					bridgeBankContext.terrain,
					deckTop,
					lateral,
					guardOuterOffset
				)) {
				// The landing is not dry ground just below the deck: compile bank earthworks.
				int sideSignX = Integer.compare(
					binding.alignmentEnd().x(),
					binding.alignmentStart().x()
				);
				int sideSignZ = Integer.compare(
					binding.alignmentEnd().z(),
					binding.alignmentStart().z()
				);
				BridgeBankEarthworkCompiler earthworks = new BridgeBankEarthworkCompiler();
				BridgeBankEarthworkCompiler.Result result = earthworks.compile(
					bridgeBankContext.terrain,
					deckTop.x(),
					deckTop.z(),
					deckTop.y(),
					sideSignX,
					sideSignZ,
					bridgeBankContext.minimumBuildY,
					bridgeBankContext.maximumBuildYExclusive,
					bridgeBankContext.protectedColumn
				);
				if (!result.accepted()) {
					throw abort(
						PhysicalStructureFailure.UNSAFE_SUPPORT_GEOMETRY,
						binding.routeId() + ": mixed bank@" + station + ":" + result.failure()
					);
				}
				BridgeBankEarthworkCompiler.Plan plan = result.plan().orElseThrow();
				// Bank foundation cells and dry excavation from the earthwork plan are claimed
				// with the abutment part's group id.
				for (BridgeBankEarthworkCompiler.Cell cell : plan.abutmentSupport()) {
					claim(
						new RoadPosition(deckTop.dimension(), cell.x(), cell.y(), cell.z()),
						WritePhase.SUPPORT,
						MaterialSlot.fullBlock(MaterialRole.BRIDGE_ABUTMENT),
						route,
						manifest,
						station,
						PhysicalStructureRole.BRIDGE_BANK_FOUNDATION,
						support.groupId(),
						vehicleRoad,
						routeSurface,
						limits,
						claims,
						writesByChunk,
						counters
					);
				}
				for (BridgeBankEarthworkCompiler.Cell cell : plan.dryExcavation()) {
					claim(
						new RoadPosition(deckTop.dimension(), cell.x(), cell.y(), cell.z()),
						WritePhase.EXCAVATE,
						MaterialSlot.fullBlock(MaterialRole.EXCAVATED_AIR),
						route,
						manifest,
						station,
						PhysicalStructureRole.BRIDGE_BANK_CUT,
						support.groupId(),
						vehicleRoad,
						routeSurface,
						limits,
						claims,
						writesByChunk,
						counters
					);
				}
				// A bank earthwork replaces the plain abutment fill for this end.
				continue;
			}
			// The fill reaches down to the abutment part, but always covers at least the row just
			// under the deck. Support y 60 under deck 64 fills y 60 to 63 across the full row.
			int minimumY = Math.min(support.position().y(), Math.subtractExact(deckTop.y(), 1));
			for (int y = minimumY; y < deckTop.y(); y++) {
				for (int offset = -guardOuterOffset; offset <= guardOuterOffset; offset++) {
					claim(
						offset(deckTop, lateral, 0, offset, Math.subtractExact(y, deckTop.y())),
						WritePhase.SUPPORT,
						MaterialSlot.fullBlock(MaterialRole.BRIDGE_ABUTMENT),
						route,
						manifest,
						station,
						PhysicalStructureRole.BRIDGE_ABUTMENT,
						support.groupId(),
						vehicleRoad,
						routeSurface,
						limits,
						claims,
						writesByChunk,
						counters
					);
				}
			}
		}
		// Piers must be complete and strictly between the two abutment stations.
		for (Map.Entry<String, PierGroup> entry : piers.entrySet()) {
			PierGroup pier = entry.getValue();
			if (!pier.complete() || pier.station() <= 0 || pier.station() >= lastStation) {
				throw abort(PhysicalStructureFailure.MISSING_LOGICAL_PART, binding.routeId() + ": pier " + entry.getKey());
			}
			RoadPosition center = alignment.get(pier.station());
			// verify proves the foundation, shaft and cap stack in consecutive blocks ending right
			// under the deck.
			pier.verify(center, binding.routeId());
			// Foundation and shaft are three wide (offsets -1..1) unless the rail offset is 0;
			// only the cap spans the full row.
			int capHalfWidth = Math.min(guardOuterOffset, 1);
			for (int offset = -capHalfWidth; offset <= capHalfWidth; offset++) {
				claim(
					offset(
						center,
						lateral,
						0,
						offset,
						Math.subtractExact(pier.foundation.position().y(), center.y())
					),
					WritePhase.SUPPORT,
					MaterialSlot.fullBlock(MaterialRole.BRIDGE_PIER),
					route,
					manifest,
					pier.station(),
					PhysicalStructureRole.BRIDGE_PIER_FOUNDATION,
					entry.getKey(),
					vehicleRoad,
					routeSurface,
					limits,
					claims,
					writesByChunk,
					counters
				);
				claim(
					offset(
						center,
						lateral,
						0,
						offset,
						Math.subtractExact(pier.shaft.position().y(), center.y())
					),
					WritePhase.SUPPORT,
					MaterialSlot.fullBlock(MaterialRole.BRIDGE_PIER),
					route,
					manifest,
					pier.station(),
					PhysicalStructureRole.BRIDGE_PIER_SHAFT,
					entry.getKey(),
					vehicleRoad,
					routeSurface,
					limits,
					claims,
					writesByChunk,
					counters
				);
			}
			// The cap spans the whole row at one below the deck, which is why that row's slab
			// support is skipped at pier stations.
			for (int offset = -guardOuterOffset; offset <= guardOuterOffset; offset++) {
				claim(
					offset(
						center,
						lateral,
						0,
						offset,
						Math.subtractExact(pier.cap.position().y(), center.y())
					),
					WritePhase.SUPPORT,
					MaterialSlot.fullBlock(MaterialRole.BRIDGE_PIER),
					route,
					manifest,
					pier.station(),
					PhysicalStructureRole.BRIDGE_PIER_CAP,
					entry.getKey(),
					vehicleRoad,
					routeSurface,
					limits,
					claims,
					writesByChunk,
					counters
				);
			}
			counters.pierGroupsCompiled++;
		}
	}

	/**
	 * Decides whether the bridge opens with a turn chamber: a level 90-degree bend of two 6-block
	 * segments meeting at the first alignment station. Returns null when the shape does not
	 * qualify, but aborts when the shape qualifies and the first seven stations or the earthworks
	 * do not fit it.
	 */
	private static BridgeEndpointTurn bridgeEndpointTurn(
		EngineeredRoute route,
		StructureRouteGeometryBinding binding,
		BridgeEvidence evidence,
		List<RoadPosition> alignment,
		List<VerifiedRouteSurfaceHeightProfile.HeightStation> heights,
		int deckOuterOffset,
		BridgeBankContext bridgeBankContext
	) {
		// Ordinal 0 has no segment before it, so no incoming leg can form a bend.
		if (binding.firstSegmentOrdinal() <= 0) {
			return null;
		}
		// The chamber needs terrain, a deck edge of exactly 6, a graded approach whose flat body
		// starts at station 0 and covers at least stations 0 to 6, and more than 7 stations.
		if (bridgeBankContext == null
			|| deckOuterOffset != 6
			|| !evidence.gradedApproach()
			|| evidence.flatBodyFirstStation() != 0
			|| evidence.flatBodyLastStation() < 6
			|| alignment.size() <= 6) {
			return null;
		}
		RouteSegment incoming = route.segments().get(binding.firstSegmentOrdinal() - 1);
		RouteSegment outgoing = route.segments().get(binding.firstSegmentOrdinal());
		RoadPosition apex = alignment.getFirst();
		int incomingDx = Integer.compare(incoming.end().x(), incoming.start().x());
		int incomingDz = Integer.compare(incoming.end().z(), incoming.start().z());
		int outgoingDx = Integer.compare(outgoing.end().x(), outgoing.start().x());
		int outgoingDz = Integer.compare(outgoing.end().z(), outgoing.start().z());
		// The legs must meet at the apex, be 6 blocks long, be cardinal and perpendicular (dot
		// product 0), and stay level at the apex height throughout.
		if (!incoming.end().equals(outgoing.start())
			|| !outgoing.start().equals(apex)
			|| incoming.lengthBlocks() != 6
			|| outgoing.lengthBlocks() != 6
			|| ((incomingDx == 0) == (incomingDz == 0))
			|| ((outgoingDx == 0) == (outgoingDz == 0))
			|| incomingDx * outgoingDx + incomingDz * outgoingDz != 0
			|| incoming.start().y() != apex.y()
			|| incoming.end().y() != apex.y()
			|| outgoing.end().y() != apex.y()) {
			return null;
		}
		// Stations 0 through 6 must be level full blocks at apex height, because the chamber
		// replaces their ordinary deck.
		for (int station = 0; station <= 6; station++) {
			if (alignment.get(station).y() != apex.y()
				|| heights.get(station).surfaceBody()
					!= VerifiedRouteSurfaceHeightProfile.SurfaceBody.FULL_BLOCK) {
				throw abort(
					PhysicalStructureFailure.HEIGHT_PROFILE_MISMATCH,
					binding.routeId() + ": endpoint turn window"
				);
			}
		}
		// The chamber plan supplies the bank foundation, excavation and the column layout of the
		// bend.
		BridgeBankEarthworkCompiler earthworks = new BridgeBankEarthworkCompiler();
		BridgeBankEarthworkCompiler.TurnResult result = earthworks.compileTurnChamber(
			bridgeBankContext.terrain,
			apex.x(),
			apex.z(),
			apex.y(),
			incomingDx,
			incomingDz,
			outgoingDx,
			outgoingDz,
			bridgeBankContext.minimumBuildY,
			bridgeBankContext.maximumBuildYExclusive,
			bridgeBankContext.protectedColumn
		);
		if (!result.accepted()) {
			throw abort(
				PhysicalStructureFailure.UNSAFE_SUPPORT_GEOMETRY,
				binding.routeId() + ": endpoint turn bank:" + result.failure()
			);
		}
		// The unit steps are kept alongside the plan.
		return new BridgeEndpointTurn(
			result.plan().orElseThrow(),
			incomingDx,
			incomingDz,
			outgoingDx,
			outgoingDz
		);
	}

	/**
	 * Writes the turn chamber: bank foundation and excavation first, then one surface cell per
	 * plan column. Usable columns become deck or walkway; every other column becomes rail base
	 * with a rail above. Every claim is recorded as station 0.
	 */
	private static void compileBridgeEndpointTurn(
		EngineeredRoute route,
		StructureManifest manifest,
		ManifestParts parts,
		BridgeEndpointTurn endpointTurn,
		int roadHalfWidth,
		boolean vehicleRoad,
		CompiledRouteSurfacePlan routeSurface,
		PhysicalStructureLimits limits,
		TreeMap<Cell, PhysicalStructureClaim> claims,
		TreeMap<Address, Integer> writesByChunk,
		Counters counters
	) {
		// A missing station-0 part comes back as null from the immutable map and is rejected by
		// the check below.
		StructurePart support = parts.uniqueStations(StructurePartRole.BRIDGE_ABUTMENT, -1).get(0);
		StructurePart deck = parts.uniqueStations(StructurePartRole.BRIDGE_DECK, -1).get(0);
		// Station-0 deck and abutment parts must both carry the verified flag and share one
		// position.
		if (support == null || !support.safetyVerified()
			|| deck == null || !deck.safetyVerified()
			|| !deck.position().equals(support.position())) {
			throw abort(
				PhysicalStructureFailure.MISSING_LOGICAL_PART,
				route.edgeId() + ": endpoint turn deck/abutment"
			);
		}
		BridgeBankEarthworkCompiler.TurnPlan plan = endpointTurn.plan();
		String dimension = support.position().dimension();
		// Foundation cells use abutment material and the abutment group; excavated cells become
		// air in the same group.
		for (BridgeBankEarthworkCompiler.Cell cell : plan.abutmentSupport()) {
			claim(
				new RoadPosition(dimension, cell.x(), cell.y(), cell.z()),
				WritePhase.SUPPORT,
				MaterialSlot.fullBlock(MaterialRole.BRIDGE_ABUTMENT),
				route,
				manifest,
				0,
				PhysicalStructureRole.BRIDGE_BANK_FOUNDATION,
				support.groupId(),
				vehicleRoad,
				routeSurface,
				limits,
				claims,
				writesByChunk,
				counters
			);
		}
		for (BridgeBankEarthworkCompiler.Cell cell : plan.dryExcavation()) {
			claim(
				new RoadPosition(dimension, cell.x(), cell.y(), cell.z()),
				WritePhase.EXCAVATE,
				MaterialSlot.fullBlock(MaterialRole.EXCAVATED_AIR),
				route,
				manifest,
				0,
				PhysicalStructureRole.BRIDGE_BANK_CUT,
				support.groupId(),
				vehicleRoad,
				routeSurface,
				limits,
				claims,
				writesByChunk,
				counters
			);
		}
		// Every column is written at the plan's single road height.
		for (BridgeBankEarthworkCompiler.TurnColumn column : plan.columns()) {
			RoadPosition deckTop = new RoadPosition(
				dimension,
				column.x(),
				plan.roadY(),
				column.z()
			);
			// A usable column is road when it lies in the bend's arc or on either straight mouth;
			// otherwise it is walkway using the footpath palette.
			if (column.usableFloor()) {
				boolean roadway = bridgeTurnRoadway(plan, column.x(), column.z(), roadHalfWidth)
					|| bridgeTurnMouthRoadway(plan, column.x(), column.z(), roadHalfWidth);
				PhysicalStructureRole role = roadway
					? PhysicalStructureRole.BRIDGE_DECK
					: PhysicalStructureRole.BRIDGE_WALKWAY;
				MaterialRole material = roadway
					? MaterialRole.ROAD_SURFACE
					: V4RoadSurfacePalette.normalFootpathRole(column.x(), column.z());
				claim(
					deckTop,
					WritePhase.SURFACE,
					MaterialSlot.fullBlock(material),
					route,
					manifest,
					0,
					role,
					deck.groupId(),
					vehicleRoad,
					routeSurface,
					limits,
					claims,
					writesByChunk,
					counters
				);
				continue;
			}
			// Columns that are not usable floor form the chamber's edge: deck material at road
			// height with a rail one block above.
			claim(
				deckTop,
				WritePhase.SURFACE,
				MaterialSlot.fullBlock(MaterialRole.BRIDGE_DECK),
				route,
				manifest,
				0,
				PhysicalStructureRole.BRIDGE_RAIL_BASE,
				deck.groupId(),
				vehicleRoad,
				routeSurface,
				limits,
				claims,
				writesByChunk,
				counters
			);
			claim(
				new RoadPosition(dimension, column.x(), Math.addExact(plan.roadY(), 1), column.z()),
				WritePhase.SAFETY,
				MaterialSlot.fullBlock(MaterialRole.BRIDGE_RAIL),
				route,
				manifest,
				0,
				PhysicalStructureRole.BRIDGE_RAIL,
				deck.groupId(),
				vehicleRoad,
				routeSurface,
				limits,
				claims,
				writesByChunk,
				counters
			);
		}
	}

	/**
	 * Same quarter-annulus test as curvedTurnRoadway, with the turn radius fixed at 6.
	 */
	private static boolean bridgeTurnRoadway(
		BridgeBankEarthworkCompiler.TurnPlan plan,
		int x,
		int z,
		int halfWidth
	) {
		// Arc center is the turn point moved 6 back along the incoming step and 6 forward along
		// the outgoing step.
		int anchorX = Math.addExact(
			Math.subtractExact(plan.turnX(), plan.incomingStepX() * 6),
			plan.outgoingStepX() * 6
		);
		int anchorZ = Math.addExact(
			Math.subtractExact(plan.turnZ(), plan.incomingStepZ() * 6),
			plan.outgoingStepZ() * 6
		);
		// Relative offsets in long keep the squared distances free of int overflow.
		long relativeX = (long) x - anchorX;
		long relativeZ = (long) z - anchorZ;
		long alongIn = relativeX * plan.incomingStepX() + relativeZ * plan.incomingStepZ();
		long alongOut = relativeX * plan.outgoingStepX() + relativeZ * plan.outgoingStepZ();
		if (alongIn < 0L || alongOut > 0L) {
			return false;
		}
		long distanceSquared = relativeX * relativeX + relativeZ * relativeZ;
		long inner = 6L - halfWidth;
		long outer = 6L + halfWidth;
		return distanceSquared >= inner * inner
			&& distanceSquared <= outer * outer;
	}

	/**
	 * Roadway cells on the straight mouths of the turn chamber, up to six blocks
	 * back along the incoming direction and forward along the outgoing one.
	 */
	private static boolean bridgeTurnMouthRoadway(
		BridgeBankEarthworkCompiler.TurnPlan plan,
		int x,
		int z,
		int halfWidth
	) {
		// Offsets from the turn point are projected onto each leg's axis and perpendicular. For
		// incoming (1,0), alongIn is rx and lateralIn is rz.
		int rx = Math.subtractExact(x, plan.turnX());
		int rz = Math.subtractExact(z, plan.turnZ());
		int alongIn = rx * plan.incomingStepX() + rz * plan.incomingStepZ();
		// Incoming mouth: up to 6 blocks before the turn point, within the half-width either side.
		int lateralIn = rx * -plan.incomingStepZ() + rz * plan.incomingStepX();
		if (alongIn >= -6 && alongIn <= 0 && Math.abs(lateralIn) <= halfWidth) {
			return true;
		}
		int alongOut = rx * plan.outgoingStepX() + rz * plan.outgoingStepZ();
		int lateralOut = rx * -plan.outgoingStepZ() + rz * plan.outgoingStepX();
		return alongOut >= 0
			&& alongOut <= 6
			&& Math.abs(lateralOut) <= halfWidth;
	}

	/**
	 * True as soon as any column across the row lacks a planned surface, is not DRY_PASSABLE, or
	 * has ground that is not 0 to 2 blocks below the deck. Deck 64 over ground 61 (3 below)
	 * triggers it.
	 */
	private static boolean mixedBridgeBankNeeded(
		DtcV4TerrainView terrain,
		RoadPosition deckTop,
		Direction lateral,
		int outerOffset
	) {
		// The check covers the full rail-to-rail width of the row.
		for (int offset = -outerOffset; offset <= outerOffset; offset++) {
			RoadPosition position = offset(deckTop, lateral, 0, offset, 0);
			DtcV4TerrainView.PlannedSurface surface = terrain.plannedSurface(position.x(), position.z());
			if (surface == null
				|| surface.kind() != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
				|| (long) deckTop.y() - surface.groundY() < 0L
				|| (long) deckTop.y() - surface.groundY() > 2L) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether any column across the section lacks a known tunnel envelope with at
	 * least the required cover.
	 */
	private static boolean needsBoxedTunnelStation(
		DtcV4TerrainView terrain,
		RoadPosition surface,
		Direction lateral,
		int halfWidth,
		int requiredCoverBlocks
	) {
		// Offsets use the same perpendicular step as the deck rows, so the test covers the section
		// including the lining columns.
		for (int offset = -halfWidth; offset <= halfWidth; offset++) {
			RoadPosition position = offset(surface, lateral, 0, offset, 0);
			DtcV4TerrainView.PlannedEngineeringColumn evidence = terrain.plannedEngineeringColumn(
				position.x(),
				position.z(),
				surface.y()
			).orElse(null);
			// Missing engineering evidence counts the same as too little cover.
			if (evidence == null
				|| !evidence.tunnelEnvelopeKnown()
				|| evidence.tunnelCoverBlocks() < requiredCoverBlocks) {
				return true;
			}
		}
		return false;
	}

	/** @return whether the tunnel needed boxed cut-cover earthworks */
	private static boolean compileTunnel(
		EngineeredRoute route,
		StructureManifest manifest,
		StructureRouteGeometryBinding binding,
		List<RoadPosition> alignment,
		Direction lateral,
		boolean xAxis,
		int roadHalfWidth,
		int tunnelHalfWidth,
		int headroom,
		boolean vehicleRoad,
		ManifestParts parts,
		CompiledRouteSurfacePlan routeSurface,
		PhysicalStructureLimits limits,
		BridgeBankContext bridgeBankContext,
		TreeMap<Cell, PhysicalStructureClaim> claims,
		TreeMap<Address, Integer> writesByChunk,
		Counters counters
	) {
		// Compiles a straight tunnel station by station: floor, headroom air, then either a portal
		// ring at the two ends or side lining with a roof row inside. With terrain and the exact
		// vehicle profile, stations whose cover is short get boxed cut-cover foundations. At least
		// three stations are required so that station 1, the first light station, is interior.
		if (alignment.size() < 3 || headroom < 2) {
			throw abort(PhysicalStructureFailure.INCOMPLETE_TUNNEL, binding.routeId() + ": no interior lighting station");
		}
		Map<Integer, StructurePart> bores = parts.uniqueStations(StructurePartRole.TUNNEL_BORE, alignment.size());
		Map<Integer, StructurePart> floors = parts.uniqueStations(StructurePartRole.TUNNEL_FLOOR, alignment.size());
		Map<Integer, StructurePart> linings = parts.uniqueStations(StructurePartRole.TUNNEL_LINING, alignment.size());
		Map<Integer, StructurePart> lights = parts.uniqueStations(StructurePartRole.TUNNEL_LIGHT, alignment.size());
		Map<Integer, StructurePart> portals = parts.uniqueStations(StructurePartRole.TUNNEL_PORTAL, -1);
		int lastStation = alignment.size() - 1;
		if (bores.size() != alignment.size()
			|| floors.size() != alignment.size()
			|| linings.size() != alignment.size()
			|| lights.size() != alignment.size()
			|| portals.size() != 2
			|| !portals.containsKey(0)
			|| !portals.containsKey(lastStation)) {
			throw abort(PhysicalStructureFailure.MISSING_LOGICAL_PART, binding.routeId() + ": tunnel shell/portal roles");
		}
		// The lining and portal ring sit one block beyond the floor edge: tunnel half-width 6
		// makes a 13-wide floor inside a 15-wide shell.
		int overCoreHalfWidth = Math.addExact(tunnelHalfWidth, 1);
		// A selected BOXED_CUT_COVER run forces box earthworks at every station lacking natural
		// flat cover. It also demands that the approach before the portal be provable.
		boolean selectedBoxedTunnel = selectedBoxedTunnel(route, binding);
		boolean boxedTunnel = false;
		// A selected boxed run is accepted only with terrain, a vehicle road, half-width 6 and
		// headroom 6; anything else aborts before any claim.
		if (selectedBoxedTunnel) {
			if (bridgeBankContext == null
				|| !vehicleRoad
				|| tunnelHalfWidth != 6
				|| overCoreHalfWidth != 7
				|| headroom != 6) {
				throw abort(
					PhysicalStructureFailure.UNSAFE_SUPPORT_GEOMETRY,
					binding.routeId() + ": boxed flat span requires exact terrain/profile binding"
				);
			}
			// Runs before the station loop, so a failing approach rejects the tunnel before any of
			// its blocks are claimed.
			verifySelectedBoxedFlatApproach(
				route,
				binding,
				alignment.getFirst(),
				bridgeBankContext,
				limits,
				counters
			);
			boxedTunnel = true;
		}
		// Counts only roof light cells; the check after the loop needs at least one.
		int lightCount = 0;
		for (int station = 0; station < alignment.size(); station++) {
			RoadPosition center = alignment.get(station);
			verifyTunnelLogicalStation(
				binding.routeId(),
				station,
				center,
				bores.get(station),
				floors.get(station),
				linings.get(station),
				lights.get(station)
			);
			StructurePart floor = floors.get(station);
			boolean portalStation = station == 0 || station == lastStation;
			CutCoverPortalEarthworkCompiler.Plan cutCoverPlan = null;
			// Box earthworks are considered only for the exact profile with terrain; other tunnels
			// are compiled with no foundation cells.
			if (bridgeBankContext != null
				&& vehicleRoad
				&& tunnelHalfWidth == 6
				&& overCoreHalfWidth == 7
				&& headroom == 6) {
				// A selected boxed tunnel is boxed wherever natural flat cover is missing;
				// any other station only where the terrain cover is insufficient.
				boolean forceCutCover = selectedBoxedTunnel
					&& !CutCoverPortalEarthworkCompiler.hasNaturalFlatCover(
						bridgeBankContext.terrain,
						center.x(),
						center.z(),
						center.y(),
						lateral.dz,
						-lateral.dx,
						bridgeBankContext.protectedColumn
					);
				// A station is boxed when forced by the selected run or when any column across the
				// shell lacks the policy's default tunnel cover.
				if (forceCutCover || needsBoxedTunnelStation(
					bridgeBankContext.terrain,
					center,
					lateral,
					overCoreHalfWidth,
					PhysicalEvidencePolicy.defaults().tunnelCoverBlocks()
				)) {
					CutCoverPortalEarthworkCompiler earthworks =
						new CutCoverPortalEarthworkCompiler();
					// Sign of the start-to-end vector, so every station is cut along the tunnel's
					// own direction. The tangent passed to hasNaturalFlatCover, (lateral.dz,
					// -lateral.dx), is that same forward direction.
					int cutDirectionX = Integer.compare(
						binding.alignmentEnd().x(),
						binding.alignmentStart().x()
					);
					int cutDirectionZ = Integer.compare(
						binding.alignmentEnd().z(),
						binding.alignmentStart().z()
					);
					CutCoverPortalEarthworkCompiler.Result earthworkResult = earthworks.compile(
						bridgeBankContext.terrain,
						center.x(),
						center.z(),
						center.y(),
						cutDirectionX,
						cutDirectionZ,
						bridgeBankContext.minimumBuildY,
						bridgeBankContext.maximumBuildYExclusive,
						bridgeBankContext.protectedColumn
					);
					if (!earthworkResult.accepted()) {
						throw abort(
							PhysicalStructureFailure.UNSAFE_SUPPORT_GEOMETRY,
							binding.routeId() + ": boxed tunnel station@" + station
								+ ":" + earthworkResult.failure()
						);
					}
					// Once any station is boxed the whole tunnel reports boxed, which later turns
					// on forefield compilation and the approach check.
					cutCoverPlan = earthworkResult.plan().orElseThrow();
					boxedTunnel = true;
					// At portal stations the layer just below the road is left to the portal ring,
					// which claims that row below.
					for (CutCoverPortalEarthworkCompiler.Cell cell : cutCoverPlan.foundationSupport()) {
						// Below-road cells of portal stations belong to the portal ring.
						if (!portalStation || cell.y() != center.y() - 1) {
							claim(
								new RoadPosition(
									center.dimension(),
									cell.x(),
									cell.y(),
									cell.z()
								),
								WritePhase.SUPPORT,
								MaterialSlot.fullBlock(MaterialRole.TUNNEL_PORTAL),
								route,
								manifest,
								station,
								PhysicalStructureRole.TUNNEL_BOX_FOUNDATION,
								floor.groupId(),
								vehicleRoad,
								routeSurface,
								limits,
								claims,
								writesByChunk,
								counters
							);
						}
					}
				}
			}
			// Floor and air cover the full tunnel width; only offsets within roadHalfWidth get
			// road or marking materials.
			for (int lateralOffset = -tunnelHalfWidth; lateralOffset <= tunnelHalfWidth; lateralOffset++) {
				RoadPosition floorPosition = offset(center, lateral, 0, lateralOffset, 0);
				MaterialRole role = profileSurfaceRole(
					route,
					floorPosition,
					lateralOffset,
					roadHalfWidth,
					xAxis,
					vehicleRoad,
					MaterialRole.TUNNEL_FLOOR
				);
				claim(
					floorPosition,
					WritePhase.SURFACE,
					MaterialSlot.fullBlock(role),
					route,
					manifest,
					station,
					PhysicalStructureRole.TUNNEL_FLOOR,
					floor.groupId(),
					vehicleRoad,
					routeSurface,
					limits,
					claims,
					writesByChunk,
					counters
				);
				// Headroom air starts one above the floor; headroom 6 clears six blocks per
				// column.
				for (int up = 1; up <= headroom; up++) {
					claim(
						offset(center, lateral, 0, lateralOffset, up),
						WritePhase.EXCAVATE,
						MaterialSlot.fullBlock(MaterialRole.EXCAVATED_AIR),
						route,
						manifest,
						station,
						PhysicalStructureRole.TUNNEL_INTERIOR,
						bores.get(station).groupId(),
						vehicleRoad,
						routeSurface,
						limits,
						claims,
						writesByChunk,
						counters
					);
				}
			}
			// The shell's roof row is one above the last air block.
			int coverTopOffset = Math.addExact(headroom, 1);
			if (portalStation) {
				StructurePart portal = portals.get(station);
				// A portal must carry the verified flag and sit exactly on the station center.
				if (!portal.safetyVerified() || !portal.position().equals(center)) {
					throw abort(PhysicalStructureFailure.ROUTE_GEOMETRY_MISMATCH, binding.routeId() + ": portal@" + station);
				}
				// The ring is the boxed variant only when this portal station itself received a
				// cut-cover plan.
				PhysicalStructureRole ringRole = cutCoverPlan == null
					? PhysicalStructureRole.TUNNEL_PORTAL_RING
					: PhysicalStructureRole.TUNNEL_BOX_PORTAL_RING;
				// The ring adds a full-width row below the floor and a full-width row at the roof,
				// across the shell width.
				for (int lateralOffset = -overCoreHalfWidth; lateralOffset <= overCoreHalfWidth; lateralOffset++) {
					claim(
						offset(center, lateral, 0, lateralOffset, -1),
						WritePhase.SUPPORT,
						MaterialSlot.fullBlock(MaterialRole.TUNNEL_PORTAL),
						route,
						manifest,
						station,
						ringRole,
						portal.groupId(),
						vehicleRoad,
						routeSurface,
						limits,
						claims,
						writesByChunk,
						counters
					);
					claim(
						offset(center, lateral, 0, lateralOffset, coverTopOffset),
						WritePhase.SUPPORT,
						MaterialSlot.fullBlock(MaterialRole.TUNNEL_PORTAL),
						route,
						manifest,
						station,
						ringRole,
						portal.groupId(),
						vehicleRoad,
						routeSurface,
						limits,
						claims,
						writesByChunk,
						counters
					);
				}
				// Ring side columns fill the outer offsets from floor level up to just below the
				// roof row.
				for (int up = 0; up < coverTopOffset; up++) {
					for (int lateralOffset : new int[] { -overCoreHalfWidth, overCoreHalfWidth }) {
						claim(
							offset(center, lateral, 0, lateralOffset, up),
							WritePhase.SUPPORT,
							MaterialSlot.fullBlock(MaterialRole.TUNNEL_PORTAL),
							route,
							manifest,
							station,
							ringRole,
							portal.groupId(),
							vehicleRoad,
							routeSurface,
							limits,
							claims,
							writesByChunk,
							counters
						);
					}
				}
				// The continue skips lining and lights, so portal stations never carry a light.
				counters.portalRingsCompiled++;
				continue;
			}
			// Interior side lining fills the outer columns from floor level up to just below the
			// roof.
			for (int up = 0; up < coverTopOffset; up++) {
				for (int lateralOffset : new int[] { -overCoreHalfWidth, overCoreHalfWidth }) {
					claim(
						offset(center, lateral, 0, lateralOffset, up),
						WritePhase.SUPPORT,
						MaterialSlot.fullBlock(MaterialRole.TUNNEL_LINING),
						route,
						manifest,
						station,
						PhysicalStructureRole.TUNNEL_SIDE_LINING,
						linings.get(station).groupId(),
						vehicleRoad,
						routeSurface,
						limits,
						claims,
						writesByChunk,
						counters
					);
				}
			}
			// One centerline ceiling light every eighth interior station.
			boolean lightingStation = Math.floorMod(station - 1, 8) == 0;
			// The roof row is lining except its center cell at light stations. For 20 stations the
			// lights fall at 1, 9 and 17, while 19 is a portal.
			for (int lateralOffset = -overCoreHalfWidth; lateralOffset <= overCoreHalfWidth; lateralOffset++) {
				boolean lightCell = lightingStation && lateralOffset == 0;
				claim(
					offset(center, lateral, 0, lateralOffset, coverTopOffset),
					lightCell ? WritePhase.LIGHT : WritePhase.SUPPORT,
					MaterialSlot.fullBlock(lightCell ? MaterialRole.TUNNEL_LIGHT : MaterialRole.TUNNEL_LINING),
					route,
					manifest,
					station,
					lightCell ? PhysicalStructureRole.TUNNEL_LIGHT : PhysicalStructureRole.TUNNEL_ROOF_LINING,
					lightCell ? lights.get(station).groupId() : linings.get(station).groupId(),
					vehicleRoad,
					routeSurface,
					limits,
					claims,
					writesByChunk,
					counters
				);
				if (lightCell) {
					lightCount++;
					counters.lightsCompiled++;
				}
			}
		}
		// With at least three stations, station 1 is always an interior light station, so this
		// check fails only if that invariant breaks.
		if (lightCount == 0) {
			throw abort(PhysicalStructureFailure.INCOMPLETE_TUNNEL, binding.routeId() + ": no physical ceiling light");
		}
		return boxedTunnel;
	}

	/**
	 * True when the selected candidate has a BOXED_CUT_COVER tunnel run with exactly this segment
	 * range.
	 */
	private static boolean selectedBoxedTunnel(
		EngineeredRoute route,
		StructureRouteGeometryBinding binding
	) {
		return route.decision().selectedCandidate().orElseThrow().crossingRuns().stream()
			.anyMatch(run -> run instanceof TunnelRunEvidence evidence
				&& evidence.firstSegmentOrdinal() == binding.firstSegmentOrdinal()
				&& evidence.lastSegmentOrdinal() == binding.lastSegmentOrdinal()
				&& evidence.evidence().variant() == TunnelEvidence.Variant.BOXED_CUT_COVER);
	}

	/**
	 * Proves the straight approach segment before the portal can be boxed wherever
	 * it lacks natural flat cover.
	 */
	private static boolean verifySelectedBoxedFlatApproach(
		EngineeredRoute route,
		StructureRouteGeometryBinding binding,
		RoadPosition portal,
		BridgeBankContext bridgeBankContext,
		PhysicalStructureLimits limits,
		Counters counters
	) {
		// The approach is the first structural segment, which boundHeights skipped; it must run
		// straight into the portal along the tunnel direction.
		RouteSegment approach = route.segments().get(binding.firstSegmentOrdinal());
		RoadPosition start = approach.start();
		Direction direction = direction(binding.alignmentStart(), binding.alignmentEnd());
		// Example: approach start (0,64,0) and portal (10,64,0) heading (1,0) need 10 access
		// blocks, and 0 + 1*10 reaches the portal.
		long requiredAccess = Math.abs((long) portal.x() - start.x())
			+ Math.abs((long) portal.z() - start.z());
		// Both ends of the approach must share dimension and height, and the portal must lie
		// exactly requiredAccess steps along the tunnel direction.
		if (!start.dimension().equals(portal.dimension())
			|| start.y() != portal.y()
			|| start.x() + direction.dx * requiredAccess != portal.x()
			|| start.z() + direction.dz * requiredAccess != portal.z()) {
			throw abort(
				PhysicalStructureFailure.ROUTE_GEOMETRY_MISMATCH,
				binding.routeId() + ": boxed flat approach scope"
			);
		}
		// Checked as a subtraction before adding, so the station budget cannot overflow and the
		// cast to int below stays in range.
		if (requiredAccess > (long) limits.maxStations() - counters.stationsCompiled) {
			throw abort(
				PhysicalStructureFailure.COLLECTION_BUDGET_EXCEEDED,
				binding.routeId() + ": boxed flat approach stations"
			);
		}
		// Approach cells count against the shared station budget even though nothing is claimed
		// for them here.
		counters.stationsCompiled = Math.addExact(
			counters.stationsCompiled,
			(int) requiredAccess
		);
		boolean changedApproach = false;
		// Offsets run from the approach start up to just before the portal; the portal station
		// itself is handled by compileTunnel.
		for (int offset = 0; offset < requiredAccess; offset++) {
			int approachX = Math.addExact(
				start.x(),
				Math.multiplyExact(direction.dx, offset)
			);
			int approachZ = Math.addExact(
				start.z(),
				Math.multiplyExact(direction.dz, offset)
			);
			// Cells already under natural flat cover are skipped; only the rest must have
			// buildable earthworks.
			if (CutCoverPortalEarthworkCompiler.hasNaturalFlatCover(
				bridgeBankContext.terrain,
				approachX,
				approachZ,
				start.y(),
				direction.dx,
				direction.dz,
				bridgeBankContext.protectedColumn
			)) {
				continue;
			}
			// The plan is built only to prove feasibility. Nothing is claimed from it here, and a
			// rejection aborts the whole tunnel.
			CutCoverPortalEarthworkCompiler.Result result =
				new CutCoverPortalEarthworkCompiler().compile(
					bridgeBankContext.terrain,
					approachX,
					approachZ,
					start.y(),
					direction.dx,
					direction.dz,
					bridgeBankContext.minimumBuildY,
					bridgeBankContext.maximumBuildYExclusive,
					bridgeBankContext.protectedColumn
				);
			if (!result.accepted()) {
				throw abort(
					PhysicalStructureFailure.UNSAFE_SUPPORT_GEOMETRY,
					binding.routeId() + ": boxed flat approach@" + offset + ":" + result.failure()
				);
			}
			// Returns whether any approach cell needed earthworks.
			changedApproach = true;
		}
		return changedApproach;
	}

	/**
	 * Derives and claims the forefield in front of each tunnel portal: foundation cells not
	 * already carried by the route's subgrade, side walls on every row, and a roof on boxed rows.
	 * Each accepted forefield is added to the plan's list. changedPortal turns on the completeness
	 * check for the approach before station 0.
	 */
	private static void compilePortalForefields(
		EngineeredRoute route,
		StructureManifest manifest,
		StructureRouteGeometryBinding binding,
		RouteSurfaceGeometryPolicy policy,
		CompiledRouteSurfacePlan routeSurface,
		PhysicalStructureLimits limits,
		BridgeBankContext bridgeBankContext,
		ManifestParts parts,
		TreeMap<Cell, PhysicalStructureClaim> claims,
		TreeMap<Address, Integer> writesByChunk,
		List<TunnelPortalForefield> portalForefields,
		boolean changedPortal,
		Counters counters
	) {
		// Both ends are processed, station 0 first, each derived independently from route, surface
		// and terrain.
		int lastStation = binding.alignmentStations() - 1;
		Map<Integer, StructurePart> floors =
			parts.uniqueStations(StructurePartRole.TUNNEL_FLOOR, binding.alignmentStations());
		Map<Integer, StructurePart> portalParts =
			parts.uniqueStations(StructurePartRole.TUNNEL_PORTAL, -1);
		int[] endpointStations = { 0, lastStation };
		for (int portalStation : endpointStations) {
			TunnelPortalForefieldDerivation.Result derived =
				TunnelPortalForefieldDerivation.derive(
					route,
					manifest,
					binding,
					routeSurface,
					policy,
					bridgeBankContext.terrain,
					bridgeBankContext.minimumBuildY,
					bridgeBankContext.maximumBuildYExclusive,
					bridgeBankContext.protectedColumn,
					portalStation
				);
			if (!derived.accepted()) {
				throw abort(
					PhysicalStructureFailure.UNSAFE_SUPPORT_GEOMETRY,
					binding.routeId() + ": forefield@" + portalStation + ":" + derived.failure()
				);
			}
			TunnelPortalForefield forefield = derived.forefield().orElseThrow();
			// Only the entry portal of a boxed tunnel needs the original approach proven complete.
			if (portalStation == 0 && changedPortal) {
				verifyBoxedOriginalApproachComplete(
					route,
					manifest,
					binding,
					routeSurface,
					policy,
					bridgeBankContext,
					forefield,
					limits,
					counters
				);
			}
			StructurePart floor = floors.get(portalStation);
			StructurePart portalPart = portalParts.get(portalStation);
			// A forefield needs the floor and portal parts at its station, since their group ids
			// label the claims.
			if (floor == null || portalPart == null) {
				throw abort(
					PhysicalStructureFailure.MISSING_LOGICAL_PART,
					binding.routeId() + ": forefield source parts@" + portalStation
				);
			}
			// The lateral direction is the outward direction turned a quarter turn, so lateral
			// offsets run across the forefield.
			int lateralSignX = -forefield.outwardZ();
			int lateralSignZ = forefield.outwardX();
			// Rows and earthwork plans are read by the same index, so derive must return one plan
			// per row in order.
			for (int row = 0; row < forefield.rows().size(); row++) {
				RoadPosition rowCenter = forefield.rows().get(row).center();
				CutCoverPortalEarthworkCompiler.Plan earthworks = derived.earthworks().get(row);
				// Each forefield row must match its earthwork plan exactly.
				if (rowCenter.x() != earthworks.centerX()
					|| rowCenter.z() != earthworks.centerZ()
					|| rowCenter.y() != earthworks.roadY()
					|| !forefield.rows().get(row).earthworkRootSha256().equals(earthworks.rootSha256())) {
					throw abort(
						PhysicalStructureFailure.UNSAFE_SUPPORT_GEOMETRY,
						binding.routeId() + ": forefield row root mismatch"
					);
				}
				for (CutCoverPortalEarthworkCompiler.Cell cell : earthworks.foundationSupport()) {
					RoadPosition cellPosition = new RoadPosition(
						rowCenter.dimension(),
						cell.x(),
						cell.y(),
						cell.z()
					);
					// Looks up the route-surface claim at this exact cell before claiming.
					CompiledRouteSurfaceClaim existingClaim = routeSurface.slice(
							cellPosition.dimension(),
							ChunkKey.containing(cellPosition.x(), cellPosition.z())
						)
						.flatMap(slice -> slice.claimAt(cellPosition.x(), cellPosition.y(), cellPosition.z()))
						.orElse(null);
					// Subgrade support of this route's own surface already carries the cell.
					if (existingClaim != null) {
						// An existing claim is accepted only if it is this route's ROAD_SUBGRADE
						// support. Any other surface claim aborts with a diagnostic naming the
						// required owner, phase and material.
						if (!existingClaim.contributedBy(route.edgeId())
							|| existingClaim.write().phase() != WritePhase.SUPPORT
							|| existingClaim.write().materialRole() != MaterialRole.ROAD_SUBGRADE) {
							throw abort(
								PhysicalStructureFailure.CONFLICTING_ROUTE_SURFACE_WRITE,
								surfaceConflictDiagnostic(
									cellPosition,
									existingClaim,
									WritePhase.SUPPORT,
									MaterialSlot.fullBlock(MaterialRole.TUNNEL_PORTAL),
									route,
									manifest,
									portalStation,
									PhysicalStructureRole.TUNNEL_FORE_FIELD_FOUNDATION,
									floor.groupId()
								)
									+ ";context=forefield_support;required_surface_owner="
									+ route.edgeId()
									+ ";required_surface_phase=SUPPORT;required_surface_material=ROAD_SUBGRADE"
							);
						}
						// Cells already carried by the route's own subgrade are left alone, since
						// claim() would reject any overlap with the surface.
						continue;
					}
					claim(
						cellPosition,
						WritePhase.SUPPORT,
						MaterialSlot.fullBlock(MaterialRole.TUNNEL_PORTAL),
						route,
						manifest,
						portalStation,
						PhysicalStructureRole.TUNNEL_FORE_FIELD_FOUNDATION,
						floor.groupId(),
						true,
						routeSurface,
						limits,
						claims,
						writesByChunk,
						counters
					);
				}
				// The shell top is seven above the row's road height; walls stop one below it.
				int conditionalTop = Math.addExact(rowCenter.y(), 7);
				// Boxed rows get a roof at that height across all 15 columns; open rows get walls
				// only.
				boolean boxedRow =
					forefield.rows().get(row).form() == TunnelPortalForefield.Form.BOXED;
				for (int lateral = -7; lateral <= 7; lateral++) {
					int x = Math.addExact(rowCenter.x(), lateralSignX * lateral);
					int z = Math.addExact(rowCenter.z(), lateralSignZ * lateral);
					// Boxed rows get a roof across the full width.
					if (boxedRow) {
						claim(
							new RoadPosition(rowCenter.dimension(), x, conditionalTop, z),
							WritePhase.SUPPORT,
							MaterialSlot.fullBlock(MaterialRole.TUNNEL_PORTAL),
							route,
							manifest,
							portalStation,
							PhysicalStructureRole.TUNNEL_FORE_FIELD_SHELL,
							portalPart.groupId(),
							true,
							routeSurface,
							limits,
							claims,
							writesByChunk,
							counters);
					}
					// Every row gets side walls at the outer edges.
					if (Math.abs(lateral) == 7) {
						// Walls at offsets -7 and 7 fill from road height up to six blocks above
						// it.
						for (int y = rowCenter.y(); y < conditionalTop; y++) {
							claim(
								new RoadPosition(rowCenter.dimension(), x, y, z),
								WritePhase.SUPPORT,
								MaterialSlot.fullBlock(MaterialRole.TUNNEL_PORTAL),
								route,
								manifest,
								portalStation,
								PhysicalStructureRole.TUNNEL_FORE_FIELD_SHELL,
								portalPart.groupId(),
								true,
								routeSurface,
								limits,
								claims,
								writesByChunk,
								counters
							);
						}
					}
				}
			}
			// The forefield is recorded only after all its claims succeed.
			portalForefields.add(forefield);
		}
	}

	/**
	 * Proves that every block of the approach segment before the entry portal is already buildable
	 * road. Cells under the forefield must match its rows, the first cell past it must match the
	 * outer handoff, and every cell beyond must pass the ordinary-row check.
	 */
	private static void verifyBoxedOriginalApproachComplete(
		EngineeredRoute route,
		StructureManifest manifest,
		StructureRouteGeometryBinding binding,
		CompiledRouteSurfacePlan routeSurface,
		RouteSurfaceGeometryPolicy policy,
		BridgeBankContext bridgeBankContext,
		TunnelPortalForefield forefield,
		PhysicalStructureLimits limits,
		Counters counters
	) {
		RouteSegment approach = route.segments().get(binding.firstSegmentOrdinal());
		RoadPosition start = approach.start();
		RoadPosition portal = binding.alignmentStart();
		// Steps run outward from the portal toward the approach start: portal (10,64,0) with start
		// (0,64,0) gives step (-1,0) and access 10.
		long requiredAccess = Math.abs((long) portal.x() - start.x())
			+ Math.abs((long) portal.z() - start.z());
		int stepX = Integer.compare(start.x(), portal.x());
		int stepZ = Integer.compare(start.z(), portal.z());
		// The approach must end at the portal, be level, straight and cardinal, be at least one
		// block long with a length equal to the distance, and match the forefield's route,
		// manifest, revision, portal, outward direction and surface root.
		if (!approach.end().equals(portal)
			|| !start.dimension().equals(portal.dimension())
			|| start.y() != portal.y()
			|| (stepX == 0) == (stepZ == 0)
			|| requiredAccess < 1L
			|| approach.lengthBlocks() != requiredAccess
			|| !forefield.routeId().equals(route.edgeId())
			|| !forefield.manifestRootSha256().equals(manifest.rootSha256())
			|| forefield.routeRevision() != binding.routeRevision()
			|| forefield.portalStation() != 0
			|| !forefield.portal().equals(portal)
			|| forefield.outwardX() != stepX
			|| forefield.outwardZ() != stepZ
			|| !forefield.routeSurfaceRootSha256().equals(routeSurface.rootSha256())) {
			throw abort(
				PhysicalStructureFailure.ROUTE_GEOMETRY_MISMATCH,
				binding.routeId() + ": boxed original approach binding"
			);
		}
		// Checked before adding, as in the flat-approach check, so the station counter stays
		// within maxStations.
		if (requiredAccess > (long) limits.maxStations() - counters.stationsCompiled) {
			throw abort(
				PhysicalStructureFailure.COLLECTION_BUDGET_EXCEEDED,
				binding.routeId() + ": boxed original approach completion stations"
			);
		}
		counters.stationsCompiled = Math.addExact(
			counters.stationsCompiled,
			(int) requiredAccess
		);
		// Sums segment lengths through the first structural one, which gives the portal's global
		// station. Lengths 10 and 8 with first ordinal 1 put the portal at 18.
		long approachStartStation = 0L;
		for (int index = 0; index <= binding.firstSegmentOrdinal(); index++) {
			approachStartStation = Math.addExact(
				approachStartStation,
				route.segments().get(index).lengthBlocks()
			);
		}
		// Distance d checks global station portal - d. In the example, distances 1..8 check
		// stations 17 down to 10.
		for (int distance = 1; distance <= requiredAccess; distance++) {
			VerifiedRouteSurfaceHeightProfile.HeightStation station = routeSurface.heightStation(
				route.edgeId(),
				Math.toIntExact(approachStartStation - distance)
			).orElse(null);
			// The expected surface cell lies d steps outward at portal height.
			int x = Math.addExact(portal.x(), Math.multiplyExact(stepX, distance));
			int z = Math.addExact(portal.z(), Math.multiplyExact(stepZ, distance));
			boolean complete = station != null
				&& station.surfaceBlock().equals(new RoadPosition(portal.dimension(), x, portal.y(), z));
			// Within the forefield's access blocks, row d-1 must have the same center and top
			// height as the verified station.
			if (complete && distance <= forefield.accessBlocks()) {
				TunnelPortalForefield.Row forefieldRow =
					forefield.rows().get(distance - 1);
				complete = forefieldRow.center().equals(station.surfaceBlock())
					&& forefieldRow.topHalfY() == station.topHalfY();
			} else if (complete) {
				// The first block past the forefield must equal the outer handoff before the
				// ordinary-row check runs.
				if (distance == forefield.accessBlocks() + 1) {
					complete = forefield.outerHandoff().equals(station.surfaceBlock())
						&& forefield.outerTopHalfY() == station.topHalfY();
				}
				// Rows past the forefield, handoff included, must pass the ordinary terrain and
				// surface test.
				complete = complete && ordinaryOriginalApproachRowComplete(
					route.edgeId(),
					station,
					routeSurface,
					policy,
					bridgeBankContext,
					stepX,
					stepZ
				);
			}
			// The abort names the first distance and cell that failed.
			if (!complete) {
				throw abort(
					PhysicalStructureFailure.UNSAFE_SUPPORT_GEOMETRY,
					binding.routeId()
						+ ": boxed original approach incomplete distance=" + distance
						+ " cell=" + portal.dimension() + ":" + x + ":" + portal.y() + ":" + z
				);
			}
		}
	}

	/** Whether an approach row lies on dry, stable terrain fully claimed by this route's surface. */
	private static boolean ordinaryOriginalApproachRowComplete(
		String routeId,
		VerifiedRouteSurfaceHeightProfile.HeightStation station,
		CompiledRouteSurfacePlan routeSurface,
		RouteSurfaceGeometryPolicy policy,
		BridgeBankContext bridgeBankContext,
		int outwardX,
		int outwardZ
	) {
		// The checked window runs from one below the subgrade to one above vehicle headroom.
		// Surface y 64, subgrade 2 and headroom 5 give bottom 61 and top 70.
		RoadPosition surface = station.surfaceBlock();
		int bottom = Math.subtractExact(surface.y(), policy.subgradeDepthBlocks() + 1);
		int top = Math.addExact(surface.y(), policy.vehicleHeadroomBlocks() + 1);
		// The window must fit the bound build range, whose maximum is exclusive.
		if (bottom < bridgeBankContext.minimumBuildY
			|| top > bridgeBankContext.maximumBuildYExclusive) {
			return false;
		}
		// Terrain is checked across 15 columns (offsets -7..7) across the outward direction, using
		// the same quarter-turn lateral as the forefield walls.
		for (int lateral = -7; lateral <= 7; lateral++) {
			int x = Math.addExact(surface.x(), Math.multiplyExact(-outwardZ, lateral));
			int z = Math.addExact(surface.z(), Math.multiplyExact(outwardX, lateral));
			// A protected column fails the row at once.
			if (bridgeBankContext.protectedColumn.test(x, z)) {
				return false;
			}
			// The ground must be dry and passable, no lower than the subgrade depth below the road
			// and no more than 4 above it.
			DtcV4TerrainView.PlannedSurface planned =
				bridgeBankContext.terrain.plannedSurface(x, z);
			if (planned == null
				|| planned.kind() != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
				|| planned.groundY() < surface.y() - policy.subgradeDepthBlocks()
				|| planned.groundY() > surface.y() + 4) {
				return false;
			}
			// The column must cover exactly the window, and its first cell must be a dry full cube
			// with no block entity.
			DtcV4TerrainView.PlannedVerticalColumn column =
				bridgeBankContext.terrain.plannedVerticalColumn(x, z, bottom, top).orElse(null);
			if (column == null
				|| column.minimumYInclusive() != bottom
				|| column.maximumYExclusive() != top
				|| column.cells().getFirst().fluid() != DtcV4TerrainView.PlannedFluid.NONE
				|| column.cells().getFirst().blockEntity()
				|| column.cells().getFirst().collision()
					!= DtcV4TerrainView.PlannedCollision.FULL_CUBE) {
				return false;
			}
			// No cell in the window may hold fluid, a block entity, falling substrate or dynamic
			// collision.
			for (DtcV4TerrainView.PlannedVerticalCell cell : column.cells()) {
				if (cell.fluid() != DtcV4TerrainView.PlannedFluid.NONE
					|| cell.blockEntity()
					|| cell.substrate() == DtcV4TerrainView.PlannedSubstrate.FALLING
					|| cell.collision() == DtcV4TerrainView.PlannedCollision.DYNAMIC) {
					return false;
				}
			}
			// Only the inner 13 columns (offsets -6..6) must also carry the route's own surface
			// claims; the outer columns are checked against terrain only.
			if (Math.abs(lateral) <= 6) {
				CompiledRouteSurfaceChunk chunk = routeSurface.slice(
					surface.dimension(),
					ChunkKey.containing(x, z)
				).orElse(null);
				if (chunk == null) {
					return false;
				}
				// Claims are checked from the bottom of the subgrade through the headroom, both
				// included.
				for (int y = surface.y() - policy.subgradeDepthBlocks();
					y <= surface.y() + policy.vehicleHeadroomBlocks();
					y++) {
					CompiledRouteSurfaceClaim claim = chunk.claimAt(x, y, z).orElse(null);
					// SUPPORT is expected below the surface, SURFACE at it, and EXCAVATE above it.
					WritePhase expectedPhase = y < surface.y()
						? WritePhase.SUPPORT
						: y == surface.y() ? WritePhase.SURFACE : WritePhase.EXCAVATE;
					// Only the surface cell may be a slab, and only when the station's surface
					// body is not a full block.
					MaterialVariant expectedVariant = y == surface.y()
						&& station.surfaceBody()
							!= VerifiedRouteSurfaceHeightProfile.SurfaceBody.FULL_BLOCK
						? MaterialVariant.BOTTOM_SLAB
						: MaterialVariant.FULL_BLOCK;
					if (claim == null
						|| !claim.contributedBy(routeId)
						|| claim.write().phase() != expectedPhase
						|| claim.write().materialVariant() != expectedVariant) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private static MaterialRole profileSurfaceRole(
		EngineeredRoute route,
		RoadPosition position,
		int lateralOffset,
		int roadHalfWidth,
		boolean xAxis,
		boolean vehicleRoad,
		MaterialRole fallback
	) {
		// Trails use the structure's own floor or deck material across the whole width.
		if (!vehicleRoad) {
			return fallback;
		}
		// Beyond the road half-width the cell is footpath, patterned by position through the V4
		// palette.
		if (Math.abs(lateralOffset) > roadHalfWidth) {
			return V4RoadSurfacePalette.normalFootpathRole(position.x(), position.z());
		}
		// Marking is decided per cell by road class, lateral offset, axis and world position.
		return RoadCenterlineMarking.marked(route.effectiveRoadClass(), lateralOffset, xAxis, position.x(), position.z())
			? MaterialRole.ROAD_MARKING
			: MaterialRole.ROAD_SURFACE;
	}

	/**
	 * Logical parts stack on the center column: bore at the surface, floor one below, lining one
	 * above, light two above. Any missing part or any other position aborts.
	 */
	private static void verifyTunnelLogicalStation(
		String routeId,
		int station,
		RoadPosition center,
		StructurePart bore,
		StructurePart floor,
		StructurePart lining,
		StructurePart light
	) {
		if (bore == null || floor == null || lining == null || light == null
			|| !bore.position().equals(center)
			|| floor.position().x() != center.x()
			|| floor.position().z() != center.z()
			|| floor.position().y() != Math.subtractExact(center.y(), 1)
			|| lining.position().x() != center.x()
			|| lining.position().z() != center.z()
			|| lining.position().y() != Math.addExact(center.y(), 1)
			|| light.position().x() != center.x()
			|| light.position().z() != center.z()
			|| light.position().y() != Math.addExact(center.y(), 2)) {
			throw abort(PhysicalStructureFailure.ROUTE_GEOMETRY_MISMATCH, routeId + ": logical tunnel station@" + station);
		}
	}

	/**
	 * The single gate for every structure write. It counts the attempt, checks world bounds,
	 * rejects any overlap with a route-surface claim or an earlier structure claim, enforces
	 * unique-write and chunk budgets, and then records the claim and chunk count.
	 */
	private static void claim(
		RoadPosition position,
		WritePhase phase,
		MaterialSlot slot,
		EngineeredRoute route,
		StructureManifest manifest,
		int station,
		PhysicalStructureRole role,
		String groupId,
		boolean vehicleRoad,
		CompiledRouteSurfacePlan routeSurface,
		PhysicalStructureLimits limits,
		TreeMap<Cell, PhysicalStructureClaim> claims,
		TreeMap<Address, Integer> writesByChunk,
		Counters counters
	) {
		// The attempt is counted before any other check, so writeAttempts includes claims that are
		// then rejected.
		if (counters.writeAttempts >= limits.maxWriteAttempts()) {
			throw abort(PhysicalStructureFailure.WRITE_ATTEMPT_BUDGET_EXCEEDED, route.edgeId());
		}
		counters.writeAttempts++;
		// x and z must stay within 60,000,000 of zero; y is not bounded here.
		if (Math.abs((long) position.x()) > 60000000L
			|| Math.abs((long) position.z()) > 60000000L) {
			throw abort(PhysicalStructureFailure.COORDINATE_OVERFLOW, route.edgeId() + ": world bound");
		}
		// The chunk key is computed once and used for both the surface lookup and the chunk
		// budgets.
		ChunkKey chunk = ChunkKey.containing(position.x(), position.z());
		// Structures may not overwrite any route-surface claim.
		CompiledRouteSurfaceClaim surfaceClaim = routeSurface.slice(position.dimension(), chunk)
			.flatMap(candidate -> candidate.claimAt(position.x(), position.y(), position.z()))
			.orElse(null);
		// Any surface claim at the cell aborts, whatever its phase or material. Forefield support
		// checks for its own subgrade case before calling here.
		if (surfaceClaim != null) {
			throw abort(
				PhysicalStructureFailure.CONFLICTING_ROUTE_SURFACE_WRITE,
				surfaceConflictDiagnostic(
					position,
					surfaceClaim,
					phase,
					slot,
					route,
					manifest,
					station,
					role,
					groupId
				)
			);
		}
		// Cells are keyed by dimension and exact block, so any two claims on one block conflict,
		// even if identical.
		Cell cell = new Cell(position.dimension(), position.x(), position.y(), position.z());
		PhysicalStructureClaim existing = claims.get(cell);
		// The diagnostic lists both the existing and incoming claims in full so the clash can be
		// traced to its structures.
		if (existing != null) {
			throw abort(
				PhysicalStructureFailure.CONFLICTING_FINAL_WRITE,
				"cell="
					+ position.dimension()
					+ ":"
					+ position.x()
					+ ":"
					+ position.y()
					+ ":"
					+ position.z()
					+ ";existing_route="
					+ existing.routeId()
					+ ";existing_phase="
					+ existing.write().phase()
					+ ";existing_material="
					+ existing.write().materialRole()
					+ "/"
					+ existing.write().materialVariant()
					+ ";existing_manifest="
					+ existing.manifestRootSha256()
					+ ";existing_kind="
					+ existing.structureKind()
					+ ";existing_station="
					+ existing.structureStation()
					+ ";existing_role="
					+ existing.role()
					+ ";existing_source_group="
					+ existing.sourceGroupId()
					+ incomingClaimDiagnostic(
						phase,
						slot,
						route,
						manifest,
						station,
						role,
						groupId
					)
			);
		}
		// Checked after the duplicate test, so a duplicate reports a conflict, not a budget
		// failure.
		if (claims.size() >= limits.maxUniqueWrites()) {
			throw abort(PhysicalStructureFailure.UNIQUE_WRITE_BUDGET_EXCEEDED, route.edgeId());
		}
		// The first write to a new chunk must fit under maxChunks; later writes only need room
		// within that chunk.
		Address address = new Address(position.dimension(), chunk);
		int chunkCount = writesByChunk.getOrDefault(address, 0);
		if (chunkCount == 0 && writesByChunk.size() >= limits.maxChunks()) {
			throw abort(PhysicalStructureFailure.CHUNK_BUDGET_EXCEEDED, address.canonicalToken());
		}
		// Per-chunk count before this write must be below the limit: with limit 4096, the 4097th
		// write aborts.
		if (chunkCount >= limits.maxWritesPerChunk()) {
			throw abort(PhysicalStructureFailure.CHUNK_WRITE_BUDGET_EXCEEDED, address.canonicalToken());
		}
		// The write keeps coordinates, phase and material slot; the claim adds route, manifest,
		// kind, station, role, group and road flag.
		PreparedBlockWrite write = new PreparedBlockWrite(position.x(), position.y(), position.z(), phase, slot);
		claims.put(
			cell,
			new PhysicalStructureClaim(
				write,
				route.edgeId(),
				manifest.rootSha256(),
				manifest.kind(),
				station,
				role,
				groupId,
				vehicleRoad
			)
		);
		// chunksCompiled tracks distinct chunks as they appear, so a rejected receipt still shows
		// chunk usage so far.
		writesByChunk.put(address, chunkCount + 1);
		counters.uniqueWrites++;
		counters.chunksCompiled = writesByChunk.size();
	}

	/**
	 * Builds a conflict message with at most 8 surface route ids plus their total count, both
	 * claims' details, and up to 4 of the incoming route's segments within 7 blocks of the cell.
	 */
	private static String surfaceConflictDiagnostic(
		RoadPosition position,
		CompiledRouteSurfaceClaim surfaceClaim,
		WritePhase phase,
		MaterialSlot slot,
		EngineeredRoute route,
		StructureManifest manifest,
		int station,
		PhysicalStructureRole role,
		String groupId
	) {
		return "cell="
			+ position.dimension()
			+ ":"
			+ position.x()
			+ ":"
			+ position.y()
			+ ":"
			+ position.z()
			+ ";existing_routes="
			+ surfaceClaim.routeIds().stream().limit(8).toList()
			+ ";existing_route_count="
			+ surfaceClaim.routeIds().size()
			+ ";existing_phase="
			+ surfaceClaim.write().phase()
			+ ";existing_material="
			+ surfaceClaim.write().materialRole()
			+ "/"
			+ surfaceClaim.write().materialVariant()
			+ incomingClaimDiagnostic(
				phase,
				slot,
				route,
				manifest,
				station,
				role,
				groupId
			)
			+ ";incoming_nearby_segments="
			+ route.segments().stream()
				.filter(segment -> segmentDistanceFromCell(segment, position) <= 7L)
				.sorted(Comparator
					.comparingLong((RouteSegment segment) ->
						segmentDistanceFromCell(segment, position))
					.thenComparingInt(RouteSegment::ordinal))
				.limit(4)
				.map(segment -> segment.ordinal()
					+ ":"
					+ segment.type()
					+ ":"
					+ segment.start()
					+ "->"
					+ segment.end())
				.toList();
	}

	/**
	 * Chebyshev distance from the cell to the segment's bounding box, zero inside. Segment
	 * (0,0)-(10,0) and cell (12,3) give dx 2, dz 3, so 3.
	 */
	private static long segmentDistanceFromCell(
		RouteSegment segment,
		RoadPosition position
	) {
		long minX = Math.min(segment.start().x(), segment.end().x());
		long maxX = Math.max(segment.start().x(), segment.end().x());
		long minZ = Math.min(segment.start().z(), segment.end().z());
		long maxZ = Math.max(segment.start().z(), segment.end().z());
		long dx = Math.max(0L, Math.max(minX - position.x(), position.x() - maxX));
		long dz = Math.max(0L, Math.max(minZ - position.z(), position.z() - maxZ));
		return Math.max(dx, dz);
	}

	/**
	 * Appends the incoming claim's fields in the same key=value style as the existing-claim
	 * fields.
	 */
	private static String incomingClaimDiagnostic(
		WritePhase phase,
		MaterialSlot slot,
		EngineeredRoute route,
		StructureManifest manifest,
		int station,
		PhysicalStructureRole role,
		String groupId
	) {
		return ";incoming_route="
			+ route.edgeId()
			+ ";incoming_phase="
			+ phase
			+ ";incoming_material="
			+ slot.role()
			+ "/"
			+ slot.variant()
			+ ";incoming_manifest="
			+ manifest.rootSha256()
			+ ";incoming_kind="
			+ manifest.kind()
			+ ";incoming_station="
			+ station
			+ ";incoming_role="
			+ role
			+ ";incoming_source_group="
			+ groupId;
	}

	/**
	 * Returns the unit step of a purely x or purely z span. (5,5) to (5,1) gives (0,-1), and
	 * diagonal or zero spans abort.
	 */
	private static Direction direction(RoadPosition start, RoadPosition end) {
		long dx = (long) end.x() - start.x();
		long dz = (long) end.z() - start.z();
		if ((dx == 0L) == (dz == 0L)) {
			throw abort(PhysicalStructureFailure.ROUTE_GEOMETRY_MISMATCH, "physical alignment is not cardinal");
		}
		return new Direction(Long.compare(dx, 0L), Long.compare(dz, 0L));
	}

	/**
	 * Forward and lateral both scale the same direction, so callers pass either the alignment
	 * direction with lateral 0 or the perpendicular with forward 0. Perpendicular (0,1) with
	 * lateral -3 moves z by -3.
	 */
	private static RoadPosition offset(RoadPosition start, Direction direction, int forward, int lateral, int dy) {
		long x = Math.addExact(
			start.x(),
			Math.addExact(Math.multiplyExact((long) direction.dx, forward), Math.multiplyExact((long) direction.dx, lateral))
		);
		long z = Math.addExact(
			start.z(),
			Math.addExact(Math.multiplyExact((long) direction.dz, forward), Math.multiplyExact((long) direction.dz, lateral))
		);
		int y = Math.addExact(start.y(), dy);
		return new RoadPosition(start.dimension(), Math.toIntExact(x), y, Math.toIntExact(z));
	}

	/**
	 * Copies the manifests while checking that iteration yields exactly the declared number of
	 * non-null items. A failure stores its rejection in counters.earlyResult and returns null.
	 */
	private static List<StructureManifest> stableManifestCopy(
		Collection<StructureManifest> source,
		int expectedSize,
		PhysicalStructureLimits limits,
		long routeRevision,
		Counters counters
	) {
		ArrayList<StructureManifest> copy = new ArrayList<>(expectedSize);
		for (StructureManifest manifest : source) {
			// Checked before adding, so an iterator yielding more items than declared, or reaching
			// maxManifests, stops at the first extra item.
			if (copy.size() >= expectedSize || copy.size() >= limits.maxManifests()) {
				counters.earlyResult = reject(
					copy.size() >= limits.maxManifests()
						? PhysicalStructureFailure.COLLECTION_BUDGET_EXCEEDED
						: PhysicalStructureFailure.UNSTABLE_INPUT,
					"unstable or over-budget manifest iteration",
					routeRevision,
					counters
				);
				return null;
			}
			if (manifest == null) {
				counters.earlyResult = reject(PhysicalStructureFailure.UNSTABLE_INPUT, "null manifest", routeRevision, counters);
				return null;
			}
			copy.add(manifest);
		}
		// Fewer items than declared, or a size that changed during iteration, counts as unstable
		// input.
		if (copy.size() != expectedSize || source.size() != expectedSize) {
			counters.earlyResult = reject(PhysicalStructureFailure.UNSTABLE_INPUT, "unstable manifest collection", routeRevision, counters);
			return null;
		}
		return copy;
	}

	/**
	 * Hashes the route's canonical token under a versioned label; bindings must carry this value
	 * as their engineered route hash.
	 */
	private static String routeRoot(EngineeredRoute route) {
		return new CanonicalSha256("dtc-road-network:engineered-route-binding:v1")
			.put(route.canonicalToken())
			.finish();
	}

	/**
	 * Hashes the route count, then each route root in order, so both order and count change the
	 * digest.
	 */
	private static String routeSetRoot(List<EngineeredRoute> routes) {
		CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:structure-binding-route-set:v1")
			.put(routes.size());
		for (EngineeredRoute route : routes) {
			sha.put(routeRoot(route));
		}
		return sha.finish();
	}

	/**
	 * Hashes only the declared manifest count, giving the receipt a root before any manifest has
	 * been read.
	 */
	private static String unreadManifestRoot(int declaredCount) {
		return new CanonicalSha256("dtc-road-network:unread-physical-manifest-input:v1")
			.put(declaredCount)
			.finish();
	}

	/**
	 * Freezes the counters with the failure, so the rejected receipt records how far compilation
	 * got.
	 */
	private static PhysicalStructureResult.Rejected reject(
		PhysicalStructureFailure failure,
		String diagnostic,
		long routeRevision,
		Counters counters
	) {
		return new PhysicalStructureResult.Rejected(
			failure,
			Objects.requireNonNullElse(diagnostic, ""),
			counters.freeze(routeRevision, failure)
		);
	}

	/**
	 * Returns the exception rather than throwing it, so call sites write throw abort(...) and the
	 * compiler sees the branch ends.
	 */
	private static CompilationAbort abort(PhysicalStructureFailure failure, String diagnostic) {
		return new CompilationAbort(failure, diagnostic);
	}

	/**
	 * Clamps into 0..maximum+1: 300000 against 262144 gives 262145, marking "over the bound"
	 * without the exact size.
	 */
	private static int saturated(int value, int maximum) {
		return Math.max(0, Math.min(value, maximum + 1));
	}

	/**
	 * A unit step in x and z; the perpendicular of (dx, dz) is (-dz, dx).
	 */
	private record Direction(int dx, int dz) {
	}

	private record Cell(String dimension, int x, int y, int z) implements Comparable<Cell> {
		/**
		 * Orders by dimension, then x, y and z, which sets claim iteration order and the order of
		 * claims inside each chunk.
		 */
		private static final Comparator<Cell> ORDER = Comparator.comparing(Cell::dimension)
			.thenComparingInt(Cell::x)
			.thenComparingInt(Cell::y)
			.thenComparingInt(Cell::z);

		@Override
		public int compareTo(Cell other) {
			return ORDER.compare(this, other);
		}
	}

	/**
	 * Chunk address within a dimension, ordered by dimension and then chunk key.
	 */
	private record Address(String dimension, ChunkKey chunk) implements Comparable<Address> {
		@Override
		public int compareTo(Address other) {
			int result = dimension.compareTo(other.dimension);
			return result != 0 ? result : chunk.compareTo(other.chunk);
		}

		/**
		 * The form dimension:chunkX:chunkZ used in chunk-budget diagnostics.
		 */
		private String canonicalToken() {
			return dimension + ":" + chunk.x() + ":" + chunk.z();
		}
	}

	/**
	 * A manifest's parts grouped by role and sorted canonically, with helpers to index one role by
	 * station and to assemble pier groups.
	 */
	private static final class ManifestParts {
		private final EnumMap<StructurePartRole, List<StructurePart>> byRole;

		private ManifestParts(EnumMap<StructurePartRole, List<StructurePart>> byRole) {
			this.byRole = byRole;
		}

		/**
		 * Every role starts with an empty list, so lookups for roles a manifest lacks return empty
		 * instead of null.
		 */
		private static ManifestParts read(StructureManifest manifest) {
			EnumMap<StructurePartRole, List<StructurePart>> byRole = new EnumMap<>(StructurePartRole.class);
			for (StructurePartRole role : StructurePartRole.values()) {
				byRole.put(role, new ArrayList<>());
			}
			int chunks = 0;
			int parts = 0;
			for (ChunkKey key : manifest.chunkKeys()) {
				chunks++;
				for (StructurePart part : manifest.partsForChunk(key)) {
					// Each part must be listed under the chunk it names as expected.
					if (!part.expectedChunk().equals(key)) {
						throw abort(
							PhysicalStructureFailure.MISSING_LOGICAL_PART,
							manifest.routeId() + ": wrong logical chunk"
						);
					}
					byRole.get(part.role()).add(part);
					parts++;
				}
			}
			// Counted chunks and parts must match the manifest's declared counts, or the manifest
			// is treated as unstable.
			if (chunks != manifest.chunkCount() || parts != manifest.partCount()) {
				throw abort(PhysicalStructureFailure.UNSTABLE_INPUT, manifest.routeId() + ": unstable logical manifest");
			}
			// Lists are sorted and made unmodifiable, so later station indexing is deterministic.
			byRole.replaceAll((role, values) -> values.stream().sorted(StructurePart.CANONICAL_ORDER).toList());
			return new ManifestParts(byRole);
		}

		/**
		 * Maps station to part for one role, aborting on a repeated station. With expectedSize -1
		 * any count is accepted and callers check the keys themselves.
		 */
		private Map<Integer, StructurePart> uniqueStations(StructurePartRole role, int expectedSize) {
			TreeMap<Integer, StructurePart> result = new TreeMap<>();
			for (StructurePart part : byRole.get(role)) {
				StructurePart previous = result.putIfAbsent(part.station(), part);
				if (previous != null) {
					throw abort(PhysicalStructureFailure.MISSING_LOGICAL_PART, part.partId() + ": duplicate " + role.name());
				}
			}
			if (expectedSize >= 0 && result.size() != expectedSize) {
				throw abort(PhysicalStructureFailure.MISSING_LOGICAL_PART, role.name());
			}
			// The returned map is unmodifiable and answers null for a missing station.
			return Map.copyOf(result);
		}

		/**
		 * Groups the three pier roles by group id; incomplete groups are kept and rejected later
		 * by complete().
		 */
		private NavigableMap<String, PierGroup> pierGroups() {
			TreeMap<String, PierGroupBuilder> builders = new TreeMap<>();
			for (StructurePartRole role : List.of(
				StructurePartRole.BRIDGE_PIER_FOUNDATION,
				StructurePartRole.BRIDGE_PIER_SHAFT,
				StructurePartRole.BRIDGE_PIER_CAP
			)) {
				for (StructurePart part : byRole.get(role)) {
					builders.computeIfAbsent(part.groupId(), ignored -> new PierGroupBuilder()).put(role, part);
				}
			}
			TreeMap<String, PierGroup> result = new TreeMap<>();
			// The TreeMap keeps groups in group-id order.
			builders.forEach((groupId, builder) -> result.put(groupId, builder.build()));
			return Collections.unmodifiableNavigableMap(result);
		}
	}

	/**
	 * Collects one part per pier role for a single group.
	 */
	private static final class PierGroupBuilder {
		private StructurePart foundation;
		private StructurePart shaft;
		private StructurePart cap;

		/**
		 * A second part for the same role in one group aborts with MISSING_LOGICAL_PART.
		 */
		private void put(StructurePartRole role, StructurePart part) {
			StructurePart previous = switch (role) {
				case BRIDGE_PIER_FOUNDATION -> {
					StructurePart old = foundation;
					foundation = part;
					yield old;
				}
				case BRIDGE_PIER_SHAFT -> {
					StructurePart old = shaft;
					shaft = part;
					yield old;
				}
				case BRIDGE_PIER_CAP -> {
					StructurePart old = cap;
					cap = part;
					yield old;
				}
				// Only the three pier roles reach this method.
				default -> throw new AssertionError("unexpected pier role");
			};
			if (previous != null) {
				throw abort(PhysicalStructureFailure.MISSING_LOGICAL_PART, part.groupId() + ": duplicate pier role");
			}
		}

		/**
		 * Missing roles stay null, which complete() reports as an incomplete group.
		 */
		private PierGroup build() {
			return new PierGroup(foundation, shaft, cap);
		}
	}

	/**
	 * One pier: foundation, shaft and cap parts of a single group.
	 */
	private record PierGroup(StructurePart foundation, StructurePart shaft, StructurePart cap) {
		private boolean complete() {
			return foundation != null && shaft != null && cap != null;
		}

		/**
		 * The foundation's station stands for the group, and -1 marks an incomplete group, which
		 * compileBridge rejects.
		 */
		private int station() {
			return complete() ? foundation.station() : -1;
		}

		/**
		 * All three parts must be complete, share one station, carry the verified flag, sit on the
		 * deck's column and stack in consecutive blocks, with the cap directly under the deck.
		 */
		private void verify(RoadPosition deckTop, String routeId) {
			if (!complete()
				|| shaft.station() != station()
				|| cap.station() != station()
				|| !foundation.safetyVerified()
				|| !shaft.safetyVerified()
				|| !cap.safetyVerified()
				|| foundation.position().x() != deckTop.x()
				|| foundation.position().z() != deckTop.z()
				|| shaft.position().x() != deckTop.x()
				|| shaft.position().z() != deckTop.z()
				|| cap.position().x() != deckTop.x()
				|| cap.position().z() != deckTop.z()
				|| foundation.position().y() + 1L != shaft.position().y()
				|| shaft.position().y() + 1L != cap.position().y()
				|| cap.position().y() + 1L != deckTop.y()) {
				throw abort(
					PhysicalStructureFailure.UNSAFE_SUPPORT_GEOMETRY,
					routeId + ": pier@" + station()
				);
			}
		}
	}

	/**
	 * Mutable receipt state shared through one compilation, frozen into a PhysicalStructureReceipt
	 * on acceptance or rejection.
	 */
	private static final class Counters {
		/**
		 * The submitted counts are saturated in the constructor, so they never exceed a hard bound
		 * by more than one.
		 */
		private final int routesSubmitted;
		private final int manifestsSubmitted;
		private final int bindingsSubmitted;
		/**
		 * The examined counts record how far validation got before any rejection.
		 */
		private int routesExamined;
		private int manifestsExamined;
		private int bindingsExamined;
		private int structuresCompiled;
		private int bridgesCompiled;
		private int tunnelsCompiled;
		private int stationsCompiled;
		private int pierGroupsCompiled;
		private int portalRingsCompiled;
		private int lightsCompiled;
		/**
		 * A long, because attempts also include rejected claims and are bounded only by
		 * maxWriteAttempts.
		 */
		private long writeAttempts;
		private int uniqueWrites;
		private int chunksCompiled;
		private final String engineeringRoot;
		private final String geometryRoot;
		/**
		 * Starts as the count-only digest and is replaced once the sorted manifest set has been
		 * hashed.
		 */
		private String manifestSetRoot;
		private final String surfaceRoot;
		private final String policyRoot;
		private final String limitsRoot;
		/**
		 * Set only by stableManifestCopy to return its rejection through a method that returns the
		 * list.
		 */
		private PhysicalStructureResult earlyResult;

		private Counters(
			int routesSubmitted,
			int manifestsSubmitted,
			int bindingsSubmitted,
			String engineeringRoot,
			String geometryRoot,
			String manifestSetRoot,
			String surfaceRoot,
			String policyRoot,
			String limitsRoot
		) {
			this.routesSubmitted = routesSubmitted;
			this.manifestsSubmitted = manifestsSubmitted;
			this.bindingsSubmitted = bindingsSubmitted;
			this.engineeringRoot = engineeringRoot;
			this.geometryRoot = geometryRoot;
			this.manifestSetRoot = manifestSetRoot;
			this.surfaceRoot = surfaceRoot;
			this.policyRoot = policyRoot;
			this.limitsRoot = limitsRoot;
		}

		/**
		 * Copies every counter and root into an immutable receipt together with the failure, or
		 * NONE when accepted.
		 */
		private PhysicalStructureReceipt freeze(long routeRevision, PhysicalStructureFailure failureBound) {
			return PhysicalStructureReceipt.create(
				routeRevision,
				routesSubmitted,
				manifestsSubmitted,
				bindingsSubmitted,
				routesExamined,
				manifestsExamined,
				bindingsExamined,
				structuresCompiled,
				bridgesCompiled,
				tunnelsCompiled,
				stationsCompiled,
				pierGroupsCompiled,
				portalRingsCompiled,
				lightsCompiled,
				writeAttempts,
				uniqueWrites,
				chunksCompiled,
				failureBound,
				engineeringRoot,
				geometryRoot,
				manifestSetRoot,
				surfaceRoot,
				policyRoot,
				limitsRoot
			);
		}
	}

	/**
	 * Unchecked exception carrying a failure kind. It unwinds from any depth of compilation to
	 * compileInternal, which turns it into a rejection.
	 */
	private static final class CompilationAbort extends RuntimeException {
		private final PhysicalStructureFailure failure;

		private CompilationAbort(PhysicalStructureFailure failure, String diagnostic) {
			super(Objects.requireNonNullElse(diagnostic, ""));
			this.failure = Objects.requireNonNull(failure, "failure");
		}
	}
}
