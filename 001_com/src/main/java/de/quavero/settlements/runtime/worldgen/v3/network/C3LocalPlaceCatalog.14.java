package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public final class C3LocalPlaceCatalog {
	private final long worldSeed;
	private final MacroZone zone;
	private final int roleSchedulePlanVersion;

	/** Validated v7/v8 lazy preparation state that permits exactly one continuation. */
	static final class LazyPreparation implements AutoCloseable {
		private final C3V7Preparation.Trigger trigger;
		private final int roleSchedulePlanVersion;
		private final int minimumTargetCount;
		private final int minimumTargetLocations;
		private final int capacityTargetCount;
		private final String capacityInputFingerprint;
		private final long worldSeed;
		private final DynamicRegionalPlanner.ZoneGrid grid;
		private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
		private final RuntimeAssetCatalog.Snapshot assets;
		private final List<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants;
		private final List<List<CoarseStencil>> scheduledStencils;
		private final boolean[] authoredVariantsLoaded;
		private final int stencilStep;
		private final int routingStep;
		private final PrimitiveRoutingComponentAuthority exactUnaryAuthority;
		private final ExactTraderSurfaceMask exactSurfaceMask;
		private final ExactLocalPlacementUnaryMask exactUnaryMask;
		private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> broadTemplates;
		private final List<RegionalSettlementPlan.Point> broadAnchorOrigins;
		private final List<DynamicRegionalPlanner.UsableCell> ownerCells;
		private final int[] primaryOwnerIndexes;
		private final int[] primaryCandidateIds;
		private final List<DynamicRegionalPlanner.UsableCell> coverageCells;
		private final boolean ownsRoutingWorkspace;
		private final DenseReferencePreparation denseReference;
		private boolean continuationOpened;
		private boolean continuationOwnsWorkspace;
		private boolean routingWorkspaceReleased;
		private boolean closed;
		private int boundTargetCount;

		private LazyPreparation(
				C3V7Preparation.Trigger trigger,
				int roleSchedulePlanVersion,
				int minimumTargetCount,
				int minimumTargetLocations,
				int capacityTargetCount,
				String capacityInputFingerprint,
				long worldSeed,
				DynamicRegionalPlanner.ZoneGrid grid,
				RegionalGridRoutePlanner.RoutingGridView routingGrid,
				RuntimeAssetCatalog.Snapshot assets,
				List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
				List<? extends List<CoarseStencil>> scheduledStencils,
				boolean[] authoredVariantsLoaded,
				int stencilStep,
				int routingStep,
				PrimitiveRoutingComponentAuthority exactUnaryAuthority,
				ExactTraderSurfaceMask exactSurfaceMask,
				ExactLocalPlacementUnaryMask exactUnaryMask,
				List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> broadTemplates,
				List<RegionalSettlementPlan.Point> broadAnchorOrigins,
				List<DynamicRegionalPlanner.UsableCell> ownerCells,
				int[] primaryOwnerIndexes,
				int[] primaryCandidateIds,
				List<DynamicRegionalPlanner.UsableCell> coverageCells,
				boolean ownsRoutingWorkspace,
				DenseReferencePreparation denseReference) {
			this.trigger = Objects.requireNonNull(trigger, "C3 lazy preparation trigger");
			this.roleSchedulePlanVersion = roleSchedulePlanVersion;
			this.minimumTargetCount = minimumTargetCount;
			this.minimumTargetLocations = minimumTargetLocations;
			this.capacityTargetCount = capacityTargetCount;
			this.capacityInputFingerprint = capacityInputFingerprint;
			this.worldSeed = worldSeed;
			var sourceGrid = Objects.requireNonNull(grid, "C3 lazy preparation grid");
			// Rebuilt from the source grid's components; the owner cells below are taken from this
			// same cell list.
			this.grid = new DynamicRegionalPlanner.ZoneGrid(
					sourceGrid.worldSeed(),
					sourceGrid.zone(),
					sourceGrid.gridStepBlocks(),
					sourceGrid.cells(),
					sourceGrid.preferredCapital());
			this.routingGrid = Objects.requireNonNull(
					routingGrid,
					"C3 lazy preparation routing grid");
			this.assets = copyAssetSnapshot(assets);
			this.scheduledVariants = scheduledVariants.stream().map(List::copyOf).toList();
			this.scheduledStencils = copyStencilSchedule(scheduledStencils);
			// Arrays are cloned in and out, so later edits by callers cannot bypass validate.
			this.authoredVariantsLoaded = Objects.requireNonNull(
					authoredVariantsLoaded,
					"C3 lazy preparation authored-variant state").clone();
			this.stencilStep = stencilStep;
			this.routingStep = routingStep;
			this.exactUnaryAuthority = Objects.requireNonNull(
					exactUnaryAuthority,
					"C3 lazy exact unary authority");
			this.exactSurfaceMask = exactSurfaceMask;
			this.exactUnaryMask = exactUnaryMask;
			this.broadTemplates = List.copyOf(Objects.requireNonNull(
					broadTemplates,
					"C3 lazy broad templates"));
			this.broadAnchorOrigins = List.copyOf(Objects.requireNonNull(
					broadAnchorOrigins,
					"C3 lazy broad anchor origins"));
			this.ownerCells = List.copyOf(sourceGrid.cells());
			// Owner cells are taken from the grid itself; the argument must list the same cells in
			// the same order or construction fails.
			if (!this.ownerCells.equals(List.copyOf(Objects.requireNonNull(
					ownerCells,
					"C3 lazy owner cells")))) {
				throw new IllegalArgumentException(
						"C3 lazy owner cells must be the complete source grid");
			}
			this.primaryOwnerIndexes = Objects.requireNonNull(
					primaryOwnerIndexes,
					"C3 lazy primary owner indexes").clone();
			this.primaryCandidateIds = Objects.requireNonNull(
					primaryCandidateIds,
					"C3 lazy primary candidate ids").clone();
			this.coverageCells = List.copyOf(Objects.requireNonNull(
					coverageCells,
					"C3 lazy coverage cells"));
			this.ownsRoutingWorkspace = ownsRoutingWorkspace;
			this.denseReference = denseReference;
			validate();
		}

		private void validate() {
			var primary = trigger == C3V7Preparation.Trigger.PRIMARY_COARSE_READY;
			// Primary (PRIMARY_COARSE_READY) requires plan version 5, an owned workspace, no dense
			// reference or exact masks, a 64-character fingerprint and exactly capacityTargetCount
			// broad templates and candidate ids. Otherwise the plan version is 4, a dense
			// reference is present exactly when the workspace is owned, both masks are set, there
			// is no fingerprint, the minimum is 7/7 and capacity is 15. routingGrid and
			// exactUnaryAuthority must be the same object.
			if (grid.worldSeed() != worldSeed
					|| routingGrid != exactUnaryAuthority
					|| grid.gridStepBlocks() != 256
					|| routingStep != routingGrid.gridStepBlocks()
					|| stencilStep != routingStep
					|| scheduledVariants.size() != 15
					|| scheduledStencils.size() != scheduledVariants.size()
					|| authoredVariantsLoaded.length != scheduledVariants.size()
					|| !allAuthoredVariantsLoaded(authoredVariantsLoaded)
					|| roleSchedulePlanVersion != (primary ? 5 : 4)
					|| minimumTargetCount < 1
					|| minimumTargetCount > minimumTargetLocations
					|| minimumTargetLocations > capacityTargetCount
					|| capacityTargetCount > 15
					|| (primary && minimumTargetCount
							!= C3RegionalRoleSchedule.minimumTarget(
									roleSchedulePlanVersion,
									grid.zone()))
					|| (primary
							&& (!ownsRoutingWorkspace
									|| denseReference != null
									|| exactSurfaceMask != null
									|| exactUnaryMask != null
									|| capacityInputFingerprint == null
									|| capacityInputFingerprint.length() != 64
									|| broadTemplates.size() != capacityTargetCount
									|| primaryCandidateIds.length
											!= capacityTargetCount))
					|| (!primary
							&& (ownsRoutingWorkspace
									!= (denseReference != null)
									|| exactSurfaceMask == null
									|| exactUnaryMask == null
									|| capacityInputFingerprint != null
									|| minimumTargetCount != 7
									|| minimumTargetLocations
											!= minimumTargetCount
									|| primaryCandidateIds.length != 0
									|| capacityTargetCount != 15))
					|| broadTemplates.size() != broadAnchorOrigins.size()
					|| primaryOwnerIndexes.length != broadAnchorOrigins.size()
					|| ownerCells.size() != grid.cells().size()
					|| coverageCells.size() < minimumTargetCount) {
				throw new IllegalArgumentException("invalid C3 lazy preparation state");
			}
			var pointSet = grid.cells().stream().map(DynamicRegionalPlanner.UsableCell::point)
					.collect(Collectors.toUnmodifiableSet());
			for (var ordinal = 0; ordinal < scheduledVariants.size(); ordinal++) {
				var variants = scheduledVariants.get(ordinal);
				var stencils = scheduledStencils.get(ordinal);
				// Each ordinal needs at least one variant, with exactly one stencil per variant.
				if (variants.isEmpty() || stencils.size() != variants.size()) {
					throw new IllegalArgumentException("C3 lazy variant/stencil schedule drifted");
				}
				for (var template : variants) {
					// Every variant must carry this seed and zone, its own ordinal, and the role
					// and trader role the schedule assigns to that ordinal.
					if (template.identity().worldSeed() != worldSeed
							|| template.identity().zone() != grid.zone()
							|| template.identity().ordinal() != ordinal
							|| template.identity().role()
									!= C3RegionalRoleSchedule.totalRole(
											roleSchedulePlanVersion,
											grid.zone(),
											ordinal)
							|| template.identity().traderRole()
									!= C3RegionalRoleSchedule.totalTraderRole(
											roleSchedulePlanVersion,
											grid.zone(),
											ordinal)) {
						throw new IllegalArgumentException("C3 lazy template schedule identity drifted");
					}
				}
				for (var stencil : stencils) {
					// Stencils must be placement-support stencils at the routing step on both
					// axes.
					if (!stencil.placementSupportSurface()
							|| stencil.stepBlocks() != stencilStep
							|| stencil.routingStepBlocks() != stencilStep) {
						throw new IllegalArgumentException("C3 lazy support stencil drifted");
					}
				}
			}
			for (var ordinal = 0; ordinal < broadAnchorOrigins.size(); ordinal++) {
				var anchor = broadAnchorOrigins.get(ordinal);
				var owner = primaryOwnerIndexes[ordinal];
				// Primary anchors must be fine points inside their owner cell. Non-primary anchors
				// must be coarse grid points themselves.
				if (primary
						? owner < 0
								|| owner >= ownerCells.size()
								|| lazyChildIndex(ownerCells, owner, anchor) < 0
						: !pointSet.contains(anchor)) {
					throw new IllegalArgumentException("C3 lazy broad anchor escaped its source grid");
				}
			}
			var remainingOwners = new BitSet(ownerCells.size());
			for (var ordinal = 0; ordinal < primaryOwnerIndexes.length; ordinal++) {
				var owner = primaryOwnerIndexes[ordinal];
				// Duplicate owners are rejected only on the non-primary path; primary ordinals may
				// share an owner cell, since their anchors are fine points inside it.
				var duplicate = !primary
						&& owner >= 0
						&& remainingOwners.get(owner);
				var pointOwner = owner >= 0
						&& owner < ownerCells.size();
				var matches = primary
						? pointOwner
								&& lazyChildIndex(ownerCells, owner, broadAnchorOrigins.get(ordinal)) >= 0
						: pointOwner && ownerCells.get(owner)
								.point()
								.equals(broadAnchorOrigins.get(ordinal));
				if (!matches || duplicate) {
					throw new IllegalArgumentException(
							"C3 lazy primary owner subset drifted from its broad anchors");
				}
				remainingOwners.set(owner);
			}
			for (var cell : coverageCells) {
				if (!pointSet.contains(cell.point())) {
					throw new IllegalArgumentException("C3 lazy coverage escaped its source grid");
				}
			}
			// Each broad template must be one of the authored variants of its ordinal.
			for (var ordinal = 0; ordinal < broadTemplates.size(); ordinal++) {
				if (authoredVariantIndex(scheduledVariants.get(ordinal),
						broadTemplates.get(ordinal)) < 0) {
					throw new IllegalArgumentException("C3 lazy broad template escaped its authored schedule");
				}
			}
			if (primary) {
				validatePrimaryCandidateIds();
			}
		}

		private void validatePrimaryCandidateIds() {
			for (var ordinal = 0; ordinal < primaryCandidateIds.length; ordinal++) {
				var candidateId = primaryCandidateIds[ordinal];
				// Negative ids are rejected before decoding.
				if (candidateId < 0) {
					throw new IllegalArgumentException("C3 lazy primary candidate identity is negative");
				}
				var owner = LazyC3CandidateSearch.ownerIndex(candidateId);
				// Owner indexes pack variant * cellCount + cell; with 40 owner cells, owner 85
				// gives cell 5, variant 2. A negative owner yields a negative variant, which never
				// equals a valid expectedVariant.
				var cell = Math.floorMod(owner, ownerCells.size());
				var variant = Math.floorDiv(owner, ownerCells.size());
				var expectedVariant = authoredVariantIndex(
						scheduledVariants.get(ordinal),
						broadTemplates.get(ordinal));
				if (expectedVariant < 0
						|| variant != expectedVariant
						|| cell < 0
						|| cell >= ownerCells.size()) {
					throw new IllegalArgumentException("C3 lazy primary candidate escaped its template/owner authority");
				}
				// Ordinal 1 is not matched to its own broad anchor; it only has to share ordinal
				// 0's owner cell. Every other ordinal must resolve through its child index to
				// exactly its broad anchor.
				if (ordinal == 1) {
					if (cell != Math.floorMod(
							LazyC3CandidateSearch.ownerIndex(primaryCandidateIds[0]),
							ownerCells.size())) {
						throw new IllegalArgumentException("C3 lazy primary outpost is not owned by its city candidate");
					}
				} else {
					var point = lazyFinePoint(
							ownerCells,
							cell,
							LazyC3CandidateSearch.childIndex(candidateId));
					if (!point.equals(broadAnchorOrigins.get(ordinal))) {
						throw new IllegalArgumentException("C3 lazy primary candidate drifted from its broad anchor");
					}
				}
			}
		}

		C3V7Preparation.Trigger trigger() {
			return trigger;
		}

		int roleSchedulePlanVersion() {
			return roleSchedulePlanVersion;
		}

		int minimumTargetCount() {
			return minimumTargetCount;
		}

		int minimumTargetLocations() {
			return minimumTargetLocations;
		}

		int capacityTargetCount() {
			return capacityTargetCount;
		}

		String capacityInputFingerprint() {
			return capacityInputFingerprint;
		}

		/**
		 * Coverage cell count times step squared, with overflow raising ArithmeticException. At
		 * step 256 each cell is 65,536 blocks, so 10 cells give 655,360.
		 */
		long usableAreaBlocks() {
			return Math.multiplyExact(
					coverageCells.size(),
					Math.multiplyExact(
							(long) grid.gridStepBlocks(),
							grid.gridStepBlocks()));
		}

		/**
		 * Synchronized with boundTargetCount() so the bound value is read consistently across
		 * threads.
		 */
		synchronized void bindTargetCount(int targetCount) {
			// Only the primary path binds a target, and it must lie within
			// [minimumTargetLocations, capacityTargetCount].
			if (trigger != C3V7Preparation.Trigger.PRIMARY_COARSE_READY
					|| targetCount < minimumTargetLocations
					|| targetCount > capacityTargetCount) {
				throw new IllegalArgumentException("C3 lazy target escaped its pre-search capacity");
			}
			// Zero means unbound. A bound value is never zero because it is at least
			// minimumTargetLocations, which validate keeps at 1 or more. Rebinding the same count
			// is accepted, and any other count is rejected.
			if (boundTargetCount != 0 && boundTargetCount != targetCount) {
				throw new IllegalStateException("C3 lazy target is already bound to another allocator decision");
			}
			boundTargetCount = targetCount;
		}

		synchronized int boundTargetCount() {
			return boundTargetCount;
		}

		private static boolean allAuthoredVariantsLoaded(boolean[] loaded) {
			for (var value : loaded) {
				if (!value) {
					return false;
				}
			}
			return true;
		}

		long worldSeed() {
			return worldSeed;
		}

		DynamicRegionalPlanner.ZoneGrid grid() {
			return grid;
		}

		RegionalGridRoutePlanner.RoutingGridView routingGrid() {
			return routingGrid;
		}

		RuntimeAssetCatalog.Snapshot assets() {
			return assets;
		}

		List<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants() {
			return scheduledVariants;
		}

		List<List<CoarseStencil>> scheduledStencils() {
			return scheduledStencils;
		}

		boolean[] authoredVariantsLoaded() {
			return authoredVariantsLoaded.clone();
		}

		int stencilStep() {
			return stencilStep;
		}

		int routingStep() {
			return routingStep;
		}

		PrimitiveRoutingComponentAuthority exactUnaryAuthority() {
			return exactUnaryAuthority;
		}

		ExactTraderSurfaceMask exactSurfaceMask() {
			return exactSurfaceMask;
		}

		ExactLocalPlacementUnaryMask exactUnaryMask() {
			return exactUnaryMask;
		}

		List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> broadTemplates() {
			return broadTemplates;
		}

		List<RegionalSettlementPlan.Point> broadAnchorOrigins() {
			return broadAnchorOrigins;
		}

		List<DynamicRegionalPlanner.UsableCell> ownerCells() {
			return ownerCells;
		}

		int[] primaryOwnerIndexes() {
			return primaryOwnerIndexes.clone();
		}

		int[] primaryCandidateIds() {
			return primaryCandidateIds.clone();
		}

		List<DynamicRegionalPlanner.UsableCell> coverageCells() {
			return coverageCells;
		}

		/**
		 * One continuation per preparation; a second call, or a call after close, fails.
		 */
		synchronized LazyContinuation openContinuation(LazySessionConstraints constraints) {
			if (closed || continuationOpened) {
				throw new IllegalStateException("C3 lazy preparation permits exactly one continuation");
			}
			// The primary path may continue only after bindTargetCount has run and the authority
			// reports preflight authority.
			if (trigger == C3V7Preparation.Trigger.PRIMARY_COARSE_READY
					&& (boundTargetCount == 0
							|| !exactUnaryAuthority
									.hasExactLocalPlacementUnaryPreflightAuthority())) {
				throw new IllegalStateException(
						"C3 v8 lazy continuation requires a bound target and terminal Exact");
			}
			// Both flags are set before construction so a failing constructor can hand the
			// workspace back through releaseFromContinuation. On success the continuation owns the
			// workspace and close() here no longer releases it.
			continuationOpened = true;
			continuationOwnsWorkspace = true;
			try {
				return new LazyContinuation(this, constraints);
			} catch (RuntimeException | Error exception) {
				releaseFromContinuation();
				throw exception;
			}
		}

		boolean ownsRoutingWorkspace() {
			return ownsRoutingWorkspace;
		}

		private DenseReferencePreparation denseReference() {
			return denseReference;
		}

		@Override
		public synchronized void close() {
			// Idempotent. The workspace is released here only if no continuation has taken it
			// over.
			if (closed) {
				return;
			}
			closed = true;
			if (!continuationOwnsWorkspace) {
				releaseOwnedRoutingWorkspace();
			}
		}

		/**
		 * A no-op unless an opened continuation still holds the workspace. It also marks this
		 * preparation closed so no second continuation can open.
		 */
		private synchronized void releaseFromContinuation() {
			if (!continuationOpened || !continuationOwnsWorkspace) {
				return;
			}
			continuationOwnsWorkspace = false;
			closed = true;
			releaseOwnedRoutingWorkspace();
		}

		/**
		 * The flag caps the release at one call no matter how close and releaseFromContinuation
		 * interleave. A preparation that never owned the workspace only records the release.
		 */
		private void releaseOwnedRoutingWorkspace() {
			if (routingWorkspaceReleased) {
				return;
			}
			routingWorkspaceReleased = true;
			if (ownsRoutingWorkspace) {
				exactUnaryAuthority.releaseCertifiedSiteComponentWorkspace();
			}
		}
	}

	/**
	 * A pair of ordinal/anchor endpoints recorded as not jointly routable.
	 */
	record LazyRoutePairNogood(
			int leftOrdinal,
			RegionalSettlementPlan.Point leftAnchor,
			int rightOrdinal,
			RegionalSettlementPlan.Point rightAnchor) {
		LazyRoutePairNogood {
			Objects.requireNonNull(leftAnchor, "C3 lazy route-pair left anchor");
			Objects.requireNonNull(rightAnchor, "C3 lazy route-pair right anchor");
			// Both ordinals must be distinct and within the 15 scheduled ordinals.
			if (leftOrdinal < 0
					|| rightOrdinal < 0
					|| leftOrdinal >= 15
					|| rightOrdinal >= 15
					|| leftOrdinal == rightOrdinal) {
				throw new IllegalArgumentException("invalid C3 lazy route-pair scope");
			}
			// Endpoints are stored in a canonical order so a nogood for (a, b) equals the one for
			// (b, a).
			if (compareLazyEndpoint(leftOrdinal, leftAnchor, rightOrdinal, rightAnchor) > 0) {
				var ordinal = leftOrdinal;
				var anchor = leftAnchor;
				leftOrdinal = rightOrdinal;
				leftAnchor = rightAnchor;
				rightOrdinal = ordinal;
				rightAnchor = anchor;
			}
		}

		private boolean blocks(
				int firstOrdinal,
				RegionalSettlementPlan.Point firstAnchor,
				int secondOrdinal,
				RegionalSettlementPlan.Point secondAnchor) {
			// The query is normalized the same way, so argument order does not affect the result.
			if (compareLazyEndpoint(firstOrdinal, firstAnchor, secondOrdinal, secondAnchor) > 0) {
				var ordinal = firstOrdinal;
				var anchor = firstAnchor;
				firstOrdinal = secondOrdinal;
				firstAnchor = secondAnchor;
				secondOrdinal = ordinal;
				secondAnchor = anchor;
			}
			return leftOrdinal == firstOrdinal
					&& rightOrdinal == secondOrdinal
					&& leftAnchor.equals(firstAnchor)
					&& rightAnchor.equals(secondAnchor);
		}
	}
}
