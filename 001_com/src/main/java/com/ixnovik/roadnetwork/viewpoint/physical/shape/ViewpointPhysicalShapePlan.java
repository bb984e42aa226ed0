/*
 * Builds and checks a descriptive physical shape plan: a set of chunk slices whose intents must
 * match the source physical intent plan one-to-one, bound to the structure plan and access plan
 * set it came from. Construction runs only through issue() with a proof only the compiler's
 * PlanIssueProof can supply. It sorts the slices, checks the receipt against limits and sources,
 * walks every intent to check coverage, provenance and counts, then hashes the result. Afterwards
 * the instance is read-only, offering lookups by chunk address and road position plus fixed
 * capability flags.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.shape;

import com.ixnovik.roadnetwork.access.DecodedAccessPlanSet;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.ViewpointPhysicalCellIntent;
import com.ixnovik.roadnetwork.viewpoint.physical.ViewpointPhysicalIntentPlan;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessStructureClaim;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessStructurePlan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Immutable physical shape plan bound to its source physical, structure and access plans.
 *
 * <p>Intents are unique by position across all chunk slices.
 */
public final class ViewpointPhysicalShapePlan {
	/**
	 * Kept by reference so that issuedFor() can demand the very same instances, not just equal
	 * roots.
	 */
	private final ViewpointPhysicalIntentPlan sourcePhysicalPlan;
	private final ViewpointAccessStructurePlan sourceStructurePlan;
	private final DecodedAccessPlanSet sourceAccessPlans;
	/**
	 * Copied from the sources at construction, hashed into rootSha256, and compared with the
	 * sources again in issuedFor().
	 */
	private final String physicalPlanRootSha256;
	private final String structurePlanRootSha256;
	private final String accessSetRootSha256;
	private final String accessArtifactSha256;
	private final ViewpointPhysicalShapeLimits limits;
	private final ViewpointPhysicalShapeReceipt receipt;
	private final List<ViewpointPhysicalShapeChunk> chunks;
	private final List<ViewpointPhysicalShapeIntent> intents;
	/**
	 * Read-only view over a TreeMap filled during the chunk walk, keyed by dimension first and
	 * then by chunk.
	 */
	private final Map<ChunkAddress, ViewpointPhysicalShapeChunk> chunksByAddress;
	/**
	 * The constructor ensures this index holds one intent per position and that its key set equals
	 * the source plan's positions.
	 */
	private final Map<RoadPosition, ViewpointPhysicalShapeIntent> intentsByPosition;
	private final String rootSha256;

	/**
	 * Because the interface is sealed with a single permitted type, only the compiler's
	 * PlanIssueProof can satisfy the proof parameter of issue() and the constructor.
	 */
	sealed interface IssueProof
			permits ViewpointPhysicalShapeCompiler.PlanIssueProof {
	}

	/**
	 * Map key for a slice; it orders by the dimension string first and then by the chunk key's own
	 * ordering.
	 */
	private record ChunkAddress(String dimension, ChunkKey chunk)
			implements Comparable<ChunkAddress> {
		private ChunkAddress {
			// The dimension must be at most 256 characters and match a lowercase namespace:path
			// form such as abc:def/g. Anything else, including null, throws
			// IllegalArgumentException, so slice() with a malformed dimension throws instead of
			// returning empty.
			if (dimension == null || dimension.length() > 256
					|| !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
				throw new IllegalArgumentException("INVALID_VIEWPOINT_SHAPE_DIMENSION");
			Objects.requireNonNull(chunk, "chunk");
		}

		@Override
		public int compareTo(ChunkAddress other) {
			int dimensionOrder = dimension.compareTo(other.dimension);
			return dimensionOrder != 0 ? dimensionOrder : chunk.compareTo(other.chunk);
		}
	}

	private ViewpointPhysicalShapePlan(IssueProof proof, ViewpointPhysicalIntentPlan physicalPlan,
			ViewpointAccessStructurePlan structurePlan, DecodedAccessPlanSet accessPlans,
			ViewpointPhysicalShapeLimits limits, ViewpointPhysicalShapeReceipt receipt,
			List<ViewpointPhysicalShapeChunk> suppliedChunks) {
		Objects.requireNonNull(proof, "proof");
		sourcePhysicalPlan = Objects.requireNonNull(physicalPlan, "sourcePhysicalPlan");
		sourceStructurePlan = Objects.requireNonNull(structurePlan, "sourceStructurePlan");
		sourceAccessPlans = Objects.requireNonNull(accessPlans, "sourceAccessPlans");
		// The physical plan must confirm it was issued for this exact structure plan before any
		// roots are compared.
		if (!physicalPlan.issuedFor(structurePlan))
			throw new IllegalArgumentException("VIEWPOINT_SHAPE_SOURCE_IDENTITY_MISMATCH");
		physicalPlanRootSha256 = physicalPlan.rootSha256();
		structurePlanRootSha256 = structurePlan.rootSha256();
		accessSetRootSha256 = accessPlans.setRootSha256();
		accessArtifactSha256 = accessPlans.artifactSha256();
		// The supplied access set must carry the same set root and artifact digest that the
		// structure plan recorded.
		if (!accessSetRootSha256.equals(structurePlan.accessSetRootSha256())
				|| !accessArtifactSha256.equals(structurePlan.accessArtifactSha256()))
			throw new IllegalArgumentException("VIEWPOINT_SHAPE_ACCESS_ROOT_MISMATCH");
		this.limits = Objects.requireNonNull(limits, "limits");
		this.receipt = Objects.requireNonNull(receipt, "receipt");
		// Sorts the slices by natural order so that the intent walk, the chunks list and the root
		// digest do not depend on the order the caller supplied them in.
		var orderedChunks = new ArrayList<>(Objects.requireNonNull(suppliedChunks, "suppliedChunks"));
		orderedChunks.sort(null);
		chunks = List.copyOf(orderedChunks);
		// Runs before any intent-sized allocation, because it caps receipt.outputIntents() by the
		// limits, and that value is then the initial capacity of orderedIntents.
		validateReceiptEnvelope();
		var addressedChunks = new TreeMap<ChunkAddress, ViewpointPhysicalShapeChunk>();
		var positionIntents = new HashMap<RoadPosition, ViewpointPhysicalShapeIntent>();
		var orderedIntents = new ArrayList<ViewpointPhysicalShapeIntent>(receipt.outputIntents());
		// Each claim may appear only once across all intents; these sets catch repeats and must
		// later equal the claim unions of the physical plan.
		var sourceClaimSet = new HashSet<ViewpointAccessStructureClaim>();
		var activeClaimSet = new HashSet<ViewpointAccessStructureClaim>();
		int transitionCount = 0;
		int exactFormCount = 0;
		int reservationOnlyCount = 0;
		int guardProfileCount = 0;
		int unresolvedRampCount = 0;
		int unresolvedMergeCount = 0;
		for (ViewpointPhysicalShapeChunk chunk : chunks) {
			if (chunk.intentCount() > limits.maxIntentsPerChunk())
				throw new IllegalArgumentException("VIEWPOINT_SHAPE_PER_CHUNK_LIMIT");
			if (addressedChunks.putIfAbsent(
					new ChunkAddress(chunk.dimension(), chunk.chunk()), chunk) != null)
				throw new IllegalArgumentException("DUPLICATE_VIEWPOINT_SHAPE_CHUNK");
			for (ViewpointPhysicalShapeIntent intent : chunk.intents()) {
				// Accepts an intent only if the physical plan holds the very same source intent
				// object at its position (a reference comparison), the intent names the physical
				// plan's root, and no earlier intent used that position.
				if (physicalPlan.intentAt(intent.position()).orElse(null) != intent.sourceIntent()
						|| !physicalPlanRootSha256.equals(intent.physicalPlanRootSha256())
						|| positionIntents.putIfAbsent(intent.position(), intent) != null)
					throw new IllegalArgumentException("INVALID_VIEWPOINT_SHAPE_INTENT_COVERAGE");
				for (ViewpointAccessStructureClaim claim : intent.sourceClaims())
					if (!sourceClaimSet.add(claim))
						throw new IllegalArgumentException("DUPLICATE_VIEWPOINT_SHAPE_SOURCE_PROVENANCE");
				for (ViewpointAccessStructureClaim claim : intent.activeClaims())
					if (!activeClaimSet.add(claim))
						throw new IllegalArgumentException("DUPLICATE_VIEWPOINT_SHAPE_ACTIVE_PROVENANCE");
				// Recounts the tallies from the intents instead of trusting the receipt; for
				// example, three intents with a transition resolution must match a
				// receipt.transitionIntents() of 3.
				transitionCount += intent.transitionResolution().isPresent() ? 1 : 0;
				exactFormCount += intent.exactFormResolved() ? 1 : 0;
				reservationOnlyCount += intent.reservationOnly() ? 1 : 0;
				guardProfileCount += intent.kind().guardBarrier() ? 1 : 0;
				unresolvedRampCount += intent.kind()
						== ViewpointPhysicalShapeKind.UNRESOLVED_PEDESTRIAN_RAMP ? 1 : 0;
				unresolvedMergeCount += intent.kind()
						== ViewpointPhysicalShapeKind.UNRESOLVED_MERGE ? 1 : 0;
				orderedIntents.add(intent);
			}
		}
		// Merges intents from all slices and sorts them by natural order for intents().
		orderedIntents.sort(null);
		intents = List.copyOf(orderedIntents);
		chunksByAddress = Collections.unmodifiableMap(addressedChunks);
		intentsByPosition = Collections.unmodifiableMap(positionIntents);
		var allSourceClaims = new HashSet<ViewpointAccessStructureClaim>();
		physicalPlan.intents().forEach(intent -> allSourceClaims.addAll(intent.sourceClaims()));
		var allActiveClaims = new HashSet<ViewpointAccessStructureClaim>();
		physicalPlan.intents().forEach(intent -> allActiveClaims.addAll(intent.activeClaims()));
		// Bijection check: the intent count and position set must equal the physical plan's, the
		// claim sets must equal its claim unions and the structure plan's counts, each recounted
		// tally must equal the receipt, and the slice count must equal the physical chunk count.
		if (intents.size() != physicalPlan.intentCount()
				|| !positionIntents.keySet().equals(physicalPlan.intents().stream()
						.map(ViewpointPhysicalCellIntent::position).collect(Collectors.toSet()))
				|| !sourceClaimSet.equals(allSourceClaims)
				|| !activeClaimSet.equals(allActiveClaims)
				|| sourceClaimSet.size() != structurePlan.sourceClaimCount()
				|| activeClaimSet.size() != structurePlan.claimCount()
				|| transitionCount != receipt.transitionIntents()
				|| exactFormCount != receipt.exactForms()
				|| reservationOnlyCount != receipt.reservationOnly()
				|| guardProfileCount != receipt.guardProfiles()
				|| unresolvedRampCount != receipt.unresolvedRamps()
				|| unresolvedMergeCount != receipt.unresolvedMerges()
				|| chunks.size() != physicalPlan.chunkCount())
			throw new IllegalArgumentException("VIEWPOINT_SHAPE_BIJECTION_MISMATCH");
		// Computed last, once every field it reads has been set and validated.
		rootSha256 = calculateRoot();
	}

	static ViewpointPhysicalShapePlan issue(IssueProof proof,
			ViewpointPhysicalIntentPlan physicalPlan, ViewpointAccessStructurePlan structurePlan,
			DecodedAccessPlanSet accessPlans, ViewpointPhysicalShapeLimits limits,
			ViewpointPhysicalShapeReceipt receipt, List<ViewpointPhysicalShapeChunk> suppliedChunks) {
		return new ViewpointPhysicalShapePlan(proof, physicalPlan, structurePlan, accessPlans,
				limits, receipt, suppliedChunks);
	}

	public String physicalPlanRootSha256() {
		return physicalPlanRootSha256;
	}

	public String structurePlanRootSha256() {
		return structurePlanRootSha256;
	}

	public String accessSetRootSha256() {
		return accessSetRootSha256;
	}

	public String accessArtifactSha256() {
		return accessArtifactSha256;
	}

	public ViewpointPhysicalShapeLimits limits() {
		return limits;
	}

	public ViewpointPhysicalShapeReceipt receipt() {
		return receipt;
	}

	public List<ViewpointPhysicalShapeChunk> chunks() {
		return chunks;
	}

	public List<ViewpointPhysicalShapeIntent> intents() {
		return intents;
	}

	public int chunkCount() {
		return chunks.size();
	}

	public int intentCount() {
		return intents.size();
	}

	public String rootSha256() {
		return rootSha256;
	}

	/**
	 * Returns empty for a well-formed address that has no slice; a malformed dimension or a null
	 * chunk throws from the ChunkAddress constructor.
	 */
	public Optional<ViewpointPhysicalShapeChunk> slice(String dimension, ChunkKey chunk) {
		return Optional.ofNullable(chunksByAddress.get(new ChunkAddress(dimension, chunk)));
	}

	/**
	 * A null position throws NullPointerException, and an unknown position returns empty.
	 */
	public Optional<ViewpointPhysicalShapeIntent> intentAt(RoadPosition position) {
		return Optional.ofNullable(intentsByPosition.get(Objects.requireNonNull(position, "position")));
	}

	/**
	 * Returns true only when each argument is the same instance the plan was built from and each
	 * root still equals the value captured at construction.
	 */
	public boolean issuedFor(ViewpointPhysicalIntentPlan physicalPlan,
			ViewpointAccessStructurePlan structurePlan, DecodedAccessPlanSet accessPlans) {
		return sourcePhysicalPlan == Objects.requireNonNull(physicalPlan, "physicalPlan")
				&& sourceStructurePlan == Objects.requireNonNull(structurePlan, "structurePlan")
				&& sourceAccessPlans == Objects.requireNonNull(accessPlans, "accessPlans")
				&& physicalPlanRootSha256.equals(physicalPlan.rootSha256())
				&& structurePlanRootSha256.equals(structurePlan.rootSha256())
				&& accessSetRootSha256.equals(accessPlans.setRootSha256())
				&& accessArtifactSha256.equals(accessPlans.artifactSha256());
	}

	/**
	 * Fixed capability flags: descriptive() returns true, and every other flag below returns false
	 * for any plan.
	 */
	public boolean descriptive() {
		return true;
	}

	public boolean exactBlockStatesResolved() {
		return false;
	}

	public boolean exactWritesResolved() {
		return false;
	}

	public boolean vehicleDriveabilityVerified() {
		return false;
	}

	public boolean runtimeVehicleCapabilityVerified() {
		return false;
	}

	public boolean coreIntegrated() {
		return false;
	}

	public boolean vanillaStructureRegistered() {
		return false;
	}

	public boolean citiesOwnershipAuthenticated() {
		return false;
	}

	public boolean runtimeWorldIdentityVerified() {
		return false;
	}

	public boolean persistenceAuthorized() {
		return false;
	}

	public boolean publicationAuthorized() {
		return false;
	}

	public boolean worldAccessAuthorized() {
		return false;
	}

	public boolean chunkLoadingAuthorized() {
		return false;
	}

	public boolean materializationAuthorized() {
		return false;
	}

	/**
	 * Requires the receipt's limits root to equal limits.rootSha256(), its counts to equal the
	 * source plans and the sorted slice count, and its totals to fit the limits. The four intent
	 * categories must sum to outputIntents; for example, 5 exact forms, 2 reservation-only, 1
	 * unresolved ramp and 0 merges fit 8 intents but not 9.
	 */
	private void validateReceiptEnvelope() {
		if (!receipt.limitsRootSha256().equals(limits.rootSha256())
				|| receipt.inputIntents() != sourcePhysicalPlan.intentCount()
				|| receipt.inputSourceClaims() != sourceStructurePlan.sourceClaimCount()
				|| receipt.inputActiveClaims() != sourceStructurePlan.claimCount()
				|| receipt.inputTransitions()
						!= sourceStructurePlan.receipt().transitionResolutions()
				|| receipt.inputChunks() != sourcePhysicalPlan.chunkCount()
				|| receipt.accessPlans() != sourceAccessPlans.planCount()
				|| receipt.accessCells() != sourceAccessPlans.totalCellCount()
				|| receipt.sourceClaimsAttested() != sourceStructurePlan.sourceClaimCount()
				|| receipt.activeClaimsAttested() != sourceStructurePlan.claimCount()
				|| receipt.outputIntents() != sourcePhysicalPlan.intentCount()
				|| receipt.outputChunks() != chunks.size()
				|| receipt.outputIntents() > limits.maxInputIntents()
				|| receipt.sourceClaimsAttested() > limits.maxSourceClaims()
				|| receipt.activeClaimsAttested() > limits.maxActiveClaims()
				|| receipt.transitionIntents() > limits.maxTransitions()
				|| receipt.accessPlans() > limits.maxAccessPlans()
				|| receipt.accessCells() > limits.maxAccessCells()
				|| receipt.outputChunks() > limits.maxChunks()
				|| receipt.workUnits() > limits.maxWorkUnits()
				|| receipt.exactForms() + receipt.reservationOnly() + receipt.unresolvedRamps()
						+ receipt.unresolvedMerges() != receipt.outputIntents())
			throw new IllegalArgumentException("VIEWPOINT_SHAPE_RECEIPT_MISMATCH");
	}

	/**
	 * Hashes the four source roots, two constant false values, the slice count, each slice root in
	 * sorted order, and then the limits and receipt roots. Because the slices are sorted first,
	 * the result does not depend on the order they were supplied in.
	 */
	private String calculateRoot() {
		var sha = new CanonicalSha256("dtc-road-network:viewpoint-physical-shape-plan:v1")
				.put(physicalPlanRootSha256).put(structurePlanRootSha256).put(accessSetRootSha256)
				.put(accessArtifactSha256).put(false).put(false).put(chunks.size());
		chunks.forEach(chunk -> sha.put(chunk.rootSha256()));
		return sha.put(limits.rootSha256()).put(receipt.rootSha256()).finish();
	}
}
