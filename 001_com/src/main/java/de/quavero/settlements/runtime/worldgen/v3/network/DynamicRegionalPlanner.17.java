package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;

import it.unimi.dsi.fastutil.ints.IntArrays;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class DynamicRegionalPlanner {

	/**
	 * Charges workUnits against the fine search under the given requirement label.
	 */
	@FunctionalInterface
	interface FineCspWorkCharger {
		void reserve(long workUnits, String requirement);
	}

	/**
	 * Each failure kind planning can report.
	 */
	public enum FailureCode {
		DENSITY_CAP_INSUFFICIENT,
		INSUFFICIENT_USABLE_SITE_CANDIDATES,
		TRADER_ENVELOPE_SEPARATION,
		LOCAL_ENVELOPE_CERTIFICATION,
		REGIONAL_GRAPH_DISCONNECTED,
		REGIONAL_ROUTE_BUDGET_EXCEEDED
	}

	/**
	 * Analytical grid cell inside the world border with non-negative clearance
	 * and suitability evidence.
	 */
	public record UsableCell(RegionalSettlementPlan.Point point, int surfaceY, int inlandClearanceBlocks,
			int suitabilityScore) {
		public UsableCell {
			point = Objects.requireNonNull(point, "analytical cell point");
			// The value is widened to long before Math.abs. Math.abs(Integer.MIN_VALUE) on an int
			// stays negative and would pass the border check.
			if (Math.abs((long) point.x()) > 30_000_000L
					|| Math.abs((long) point.z()) > 30_000_000L) {
				throw new IllegalArgumentException("analytical cell lies outside the world border");
			}
			if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
				throw new IllegalArgumentException("invalid analytical cell evidence");
			}
		}
	}

	/**
	 * Largest distance from any usable cell to its nearest placement, and the cell at that
	 * distance.
	 */
	record C3Coverage(int maximumDistanceBlocks, RegionalSettlementPlan.Point farthest) {
	}

	private record C3Placement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
			RegionalSettlementPlan.Location location) {
	}

	private record C3BandPlacement(List<C3Placement> ordered, C3Coverage coverage) {
		private C3BandPlacement {
			ordered = List.copyOf(ordered);
			Objects.requireNonNull(coverage, "C3 band coverage");
			// A complete band holds between 7 and 15 placements.
			if (ordered.size() < 7 || ordered.size() > 15) {
				throw new IllegalArgumentException("invalid complete C3 band placement");
			}
		}
	}

	/**
	 * Orders every supported trader candidate by squared distance to the coarse
	 * anchor, then by the zone tie-breaker, then by x and z.
	 */
	static int[] fineTraderCandidateOrder(
			ZoneGrid grid,
			C3LocalPlaceCatalog.FineCandidateAuthority candidateAuthority,
			int traderOrdinal,
			RegionalSettlementPlan.Point coarseAnchor,
			FineCspWorkCharger solverWork) {
		int supportCount = candidateAuthority.supportedCandidateCount(traderOrdinal);
		if (solverWork != null) {
			solverWork.reserve(supportCount, "csp_trader_order_allocation");
		}
		int[] ordered = new int[supportCount];
		int size = 0;
		// Every cursor call is charged, including the final one that finds nothing. That makes
		// supportCount + 1 cursor units.
		for (int previous = 0;;) {
			if (solverWork != null) {
				solverWork.reserve(1, "csp_trader_support_cursor");
			}
			int candidate = candidateAuthority.nextSupportedCandidate(traderOrdinal, previous);
			if (candidate < 0) {
				break;
			}
			if (solverWork != null) {
				solverWork.reserve(1, "csp_trader_support_scan");
			}
			ordered[size++] = candidate;
			previous = candidate + 1;
		}
		// The enumerated support must match the count used to size the array.
		if (size != ordered.length) {
			throw new IllegalStateException(
					"C3 fine trader support count changed during canonical ordering");
		}
		// Ties are broken by the zone tie-break, then x, then z, so the order does not depend on
		// the input order.
		IntArrays.quickSort(ordered, (a, b) -> {
			if (solverWork != null) {
				solverWork.reserve(1, "csp_trader_order_comparison");
			}
			int distance = Long.compare(
					squaredDistance(candidateAuthority.x(a), candidateAuthority.z(a), coarseAnchor),
					squaredDistance(candidateAuthority.x(b), candidateAuthority.z(b), coarseAnchor));
			if (distance != 0) {
				return distance;
			}
			int stable = Long.compare(
					tie(grid, candidateAuthority.x(a), candidateAuthority.z(a), traderOrdinal),
					tie(grid, candidateAuthority.x(b), candidateAuthority.z(b), traderOrdinal));
			if (stable != 0) {
				return stable;
			}
			int x = Integer.compare(candidateAuthority.x(a), candidateAuthority.x(b));
			return x != 0 ? x : Integer.compare(candidateAuthority.z(a), candidateAuthority.z(b));
		});
		return ordered;
	}

	static void requireFineCandidateAuthority(C3LocalPlaceCatalog.FineCandidateAuthority authority, int traderOrdinal,
			int candidate, boolean prechargedPromotion, FineCspWorkCharger solverWork) {
		// A precharged promotion skips both the charge and the support check. Otherwise solverWork
		// must be non-null.
		if (prechargedPromotion) {
			return;
		}
		solverWork.reserve(1, "candidate_authority_probe");
		if (!authority.supports(traderOrdinal, candidate)) {
			throw new IllegalArgumentException(
					"C3 fine CSP candidate escaped ordinal support");
		}
	}

	/**
	 * Completes a band by choosing each open ordinal's site until coverage is within 1500 blocks.
	 * Throws DENSITY_CAP_INSUFFICIENT if no prefix gets there.
	 */
	private static C3BandPlacement completeFineC3BandPlacement(ZoneGrid zoneGrid,
			List<UsableCell> usableCells, long seed, C3LocalPlaceCatalog catalog, PlacementContext context,
			List<Integer> traderCandidateIds, List<C3Placement> traders,
			C3LocalPlaceCatalog.FineCandidateAuthority candidateAuthority, int minimumSiteCount,
			int availableSiteCount) {
		LinkedHashMap<Integer, C3Placement> placementsByOrdinal =
				new LinkedHashMap<>();
		// traderCandidateIds and traders are parallel lists. A repeated id keeps its last
		// placement, and ids outside 0 to availableSiteCount - 1 are never added to the band.
		for (int index = 0; index < traderCandidateIds.size(); index++) {
			placementsByOrdinal.put(traderCandidateIds.get(index), traders.get(index));
		}
		List<C3Placement> placed = new ArrayList<>(traders);
		List<C3Placement> ordered = new ArrayList<>(availableSiteCount);
		C3Coverage lastCoverage = null;
		// Ordinals are filled in ascending order. Trader placements keep their slot. Every other
		// ordinal gets the site ranked by distance from everything placed so far, which includes
		// all traders, even those at later ordinals.
		for (int ordinal = 0; ordinal < availableSiteCount; ordinal++) {
			C3Placement placement = placementsByOrdinal.get(ordinal);
			if (placement != null) {
				ordered.add(placement);
			} else {
				C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template =
						catalog.template(ordinal);
				RegionalSettlementPlan.Point coarseAnchor = catalog.coarseAnchor(ordinal);
				C3Placement chosen = chooseFineC3FarthestSite(zoneGrid, candidateAuthority,
						placed, template, coarseAnchor, context);
				ordered.add(chosen);
				placed.add(chosen);
			}
			// Coverage is measured only once the prefix reaches minimumSiteCount. The first prefix
			// whose farthest usable cell is within 1500 blocks is returned.
			if (ordered.size() < minimumSiteCount) {
				continue;
			}
			C3Coverage coverage = c3Coverage(usableCells, ordered);
			lastCoverage = coverage;
			if (coverage.maximumDistanceBlocks() <= 1500) {
				// The band record accepts only 7 to 15 placements. A passing prefix outside that
				// range throws here instead of being returned.
				return new C3BandPlacement(List.copyOf(ordered), coverage);
			}
		}
		// lastCoverage is still null only when availableSiteCount is below minimumSiteCount. The
		// failure below reports the coverage of the full available set.
		C3Coverage coverage = Objects.requireNonNull(lastCoverage,
				"C3 fine band never reached its minimum");
		throw new PlanningException(FailureCode.DENSITY_CAP_INSUFFICIENT,
				coverage.maximumDistanceBlocks(), coverage.farthest(), seed,
				densityFailureDetail(zoneGrid, availableSiteCount, ordered.size(),
						coverage.farthest(), seed, 15));
	}

	/**
	 * Returns the first browsed candidate that is separated from the placed sites and yields a
	 * placement. Throws LOCAL_ENVELOPE_CERTIFICATION when none does.
	 */
	private static C3Placement chooseFineC3FarthestSite(ZoneGrid zoneGrid,
			C3LocalPlaceCatalog.FineCandidateAuthority candidateAuthority,
			List<C3Placement> placed, C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
			RegionalSettlementPlan.Point coarseAnchor, PlacementContext context) {
		int traderOrdinal = template.identity().ordinal();
		LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes =
				c3PlacedEnvelopes(placed);
		FineFarthestRowBrowser rows = fineFarthestRowBrowser(zoneGrid,
				candidateAuthority,
				traderOrdinal, coarseAnchor, selectedEnvelopes,
				context.fineNonTraderWorkBudget(),
				context.fineNonTraderWorkspace(),
				context.finePrimaryDistanceCache(),
				context.prepareFineBranchDistanceMemo(selectedEnvelopes));
		// The finally block returns the workspace even when placement or the separation check
		// throws.
		try {
			for (;;) {
				int candidate = rows.nextCandidate();
				if (candidate < 0) {
					break;
				}
				int x = candidateAuthority.x(candidate);
				int z = candidateAuthority.z(candidate);
				if (!fineLocationSeparated(context, template, x, z, placed)) {
					continue;
				}
				Optional<C3Placement> placement =
						context.placeForCombinationSearch(template, candidateAuthority, candidate);
				if (placement.isPresent()) {
					return placement.get();
				}
			}
		} finally {
			rows.close();
		}
		// The browser ran out without a surviving candidate.
		throw new PlanningException(FailureCode.LOCAL_ENVELOPE_CERTIFICATION, -1,
				"no exact fine asset-envelope candidate survived for ordinal="
						+ traderOrdinal + "; last=" + context.lastFailure());
	}

	/**
	 * Opens a row browser over the supported candidates of one ordinal, ranked
	 * against the coarse anchor and the already selected envelopes.
	 */
	static FineFarthestRowBrowser fineFarthestRowBrowser(ZoneGrid zoneGrid,
			C3LocalPlaceCatalog.FineCandidateAuthority candidateAuthority, int traderOrdinal,
			RegionalSettlementPlan.Point coarseAnchor, LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes,
			FineNonTraderWorkBudget workBudget, FineRowStreamWorkspace rowWorkspace) {
		return fineFarthestRowBrowser(zoneGrid, candidateAuthority, traderOrdinal, coarseAnchor,
				selectedEnvelopes, workBudget, rowWorkspace, null);
	}

	static FineFarthestRowBrowser fineFarthestRowBrowser(ZoneGrid zoneGrid,
			C3LocalPlaceCatalog.FineCandidateAuthority candidateAuthority,
			int traderOrdinal, RegionalSettlementPlan.Point coarseAnchor,
			LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes,
			FineNonTraderWorkBudget workBudget,
			FineRowStreamWorkspace rowWorkspace,
			FinePrimaryDistanceCache primaryDistanceCache) {
		return fineFarthestRowBrowser(zoneGrid, candidateAuthority, traderOrdinal, coarseAnchor,
				selectedEnvelopes, workBudget, rowWorkspace, primaryDistanceCache, null);
	}

	private static FineFarthestRowBrowser fineFarthestRowBrowser(ZoneGrid zoneGrid,
			C3LocalPlaceCatalog.FineCandidateAuthority candidateAuthority, int traderOrdinal,
			RegionalSettlementPlan.Point coarseAnchor, LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes,
			FineNonTraderWorkBudget workBudget, FineRowStreamWorkspace rowWorkspace,
			FinePrimaryDistanceCache primaryDistanceCache,
			FineBranchDistanceMemo branchDistanceMemo) {
		zoneGrid = Objects.requireNonNull(zoneGrid, "C3 fine farthest-site input");
		candidateAuthority = Objects.requireNonNull(candidateAuthority,
				"C3 fine farthest-site authority");
		coarseAnchor = Objects.requireNonNull(coarseAnchor, "C3 fine coarse anchor");
		selectedEnvelopes = Objects.requireNonNull(selectedEnvelopes,
				"selected fine C3 envelopes");
		workBudget = Objects.requireNonNull(workBudget,
				"C3 fine nontrader work budget");
		rowWorkspace = Objects.requireNonNull(rowWorkspace,
				"C3 fine nontrader workspace");
		// The ranking needs a distance to at least one selected envelope.
		if (selectedEnvelopes.length == 0) {
			throw new IllegalArgumentException(
					"C3 fine farthest-site ranking requires a selected envelope");
		}
		FinePrimaryDistanceDirectory primaryDistanceDirectory =
				primaryDistanceCache == null ? null : primaryDistanceCache.directory(
						candidateAuthority, traderOrdinal, coarseAnchor, workBudget);
		return new FineFarthestRowBrowser(zoneGrid, candidateAuthority,
				traderOrdinal, coarseAnchor, selectedEnvelopes, workBudget,
				rowWorkspace, primaryDistanceDirectory, branchDistanceMemo);
	}

	/**
	 * Heap-based merge of per-row candidate streams that walk left and right
	 * from the coarse anchor. Candidates nearer the anchor come first; among
	 * equal distances, those farther from the selected envelopes win. With a
	 * primary-distance directory, candidates are loaded group by group instead.
	 */
	static final class FineFarthestRowBrowser {
		private static final int LEFT = 0;
		private static final int RIGHT = 1;

		private final ZoneGrid input;
		private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
		private final int ordinal;
		private final RegionalSettlementPlan.Point coarseAnchor;
		private final LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes;
		private final FineNonTraderWorkBudget workBudget;
		private final FineRowStreamWorkspace workspace;
		private final FinePrimaryDistanceDirectory primaryDistanceDirectory;
		private final FineBranchDistanceMemo branchDistanceMemo;
		private final Runnable cursorProbe;
		private final int[] candidateIndexes;
		private final int[] rowDirections;
		private final long[] coarseSquared;
		private final int[] nearestEnvelopeDistance;
		private final long[] stableTie;
		private int size;
		private int directoryGroup;
		private boolean emittedRootPending;
		private int emittedCandidate = -1;
		private boolean closed;

		private FineFarthestRowBrowser(ZoneGrid input,
				C3LocalPlaceCatalog.FineCandidateAuthority authority, int ordinal,
				RegionalSettlementPlan.Point coarseAnchor, LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes,
				FineNonTraderWorkBudget workBudget, FineRowStreamWorkspace workspace,
				FinePrimaryDistanceDirectory primaryDistanceDirectory,
				FineBranchDistanceMemo branchDistanceMemo) {
			this.input = input;
			this.authority = authority;
			this.ordinal = ordinal;
			this.coarseAnchor = coarseAnchor;
			this.selectedEnvelopes = selectedEnvelopes;
			this.workBudget = workBudget;
			this.workspace = workspace;
			this.primaryDistanceDirectory = primaryDistanceDirectory;
			this.branchDistanceMemo = branchDistanceMemo;
			// Cursor probes made inside the authority are charged to the same budget as the
			// browser's own probes.
			cursorProbe = workBudget::recordCursorProbe;
			int supportedRows = authority.supportedRowCount(ordinal);
			// A row holds at most two live streams, one per side, so the heap never needs more
			// than 2 × rows slots. multiplyExact throws instead of wrapping on a huge row count. A
			// result below 2 means no row is supported.
			int capacity = Math.multiplyExact(supportedRows, 2);
			if (capacity < 2) {
				throw new IllegalStateException("C3 fine supported authority has no row stream");
			}
			// The arrays belong to the workspace from here until release.
			workspace.acquire(capacity, workBudget);
			candidateIndexes = workspace.candidateIndexes();
			rowDirections = workspace.rowDirections();
			coarseSquared = workspace.coarseSquared();
			nearestEnvelopeDistance = workspace.nearestEnvelopeDistance();
			stableTie = workspace.stableTie();
			// If initialization fails, the workspace is released here and the browser is marked
			// closed, so a later close() does nothing.
			try {
				// With a directory, candidates are loaded group by group on demand.
				if (primaryDistanceDirectory == null) {
					initializeRows();
				}
			} catch (RuntimeException exception) {
				closed = true;
				workspace.release();
				throw exception;
			}
		}

		private void initializeRows() {
			for (int row = authority.nextSupportedRow(ordinal, 0);
					row >= 0;
					row = authority.nextSupportedRow(ordinal, row + 1)) {
				workBudget.recordRowInitialization();
				int start = authority.firstCandidateAtOrAfterZ(
						row, coarseAnchor.z(), cursorProbe);
				// The anchor splits each row in two. The LEFT stream walks down from the index
				// just below the first candidate at or after the anchor z, and the RIGHT stream
				// walks up from that candidate. No candidate is in both streams.
				appendFirstSurvivor(row, LEFT, start - 1);
				appendFirstSurvivor(row, RIGHT, start);
			}
			// The heap is built bottom-up once all stream heads are appended. size / 2 - 1 is the
			// last parent slot.
			for (int index = size / 2 - 1; index >= 0; index--) {
				siftDown(index);
			}
		}

		int nextCandidate() {
			requireOpen();
			// The emitted candidate stays at the root until the next call. Only then is it
			// replaced by its row successor or removed, so the root must not change between calls.
			if (emittedRootPending) {
				advanceEmittedRoot();
			}
			// In directory mode, a group is loaded only once the heap is empty. Every candidate of
			// group g is therefore returned before any of group g + 1, and the group index only
			// increases.
			if (primaryDistanceDirectory != null && size == 0) {
				loadNextDirectoryGroup();
			}
			if (size == 0) {
				return -1;
			}

			emittedRootPending = true;
			emittedCandidate = candidateIndexes[0];
			return emittedCandidate;
		}

		/**
		 * Number of entries currently in the heap.
		 */
		int liveStreamCount() {
			return size;
		}

		void close() {
			if (closed) {
				return;
			}
			closed = true;
			workspace.release();
		}

		private void advanceEmittedRoot() {
			// This guards the lazy advance. The root must still be the candidate handed out last
			// time.
			if (size < 1 || candidateIndexes[0] != emittedCandidate) {
				throw new IllegalStateException(
						"C3 fine row browser changed its emitted stream head");
			}
			if (primaryDistanceDirectory != null) {
				// Directory entries have no row successor; the root is simply removed.
				emittedRootPending = false;
				emittedCandidate = -1;
				size--;
				if (size == 0) {
					return;
				}
				copyEntry(size, 0);
				siftDown(0);
				return;
			}

			int rowDirection = rowDirections[0];
			// Each heap entry packs its stream as row << 1 | side, as set up in
			// appendFirstSurvivor. For example, row 5 going RIGHT is stored as 11, and it unpacks
			// to row 5, side 1.
			int row = rowDirection >>> 1;
			int side = rowDirection & 1;
			int emitted = emittedCandidate;
			// The stream resumes one index past the emitted candidate, in its own direction.
			int next = firstSurvivor(row, side,
					side == LEFT ? emitted - 1 : emitted + 1);
			emittedRootPending = false;
			emittedCandidate = -1;
			if (next >= 0) {
				// The emitted value was the stream head, so its successor on the
				// same row directly replaces the consumed root.
				setEntry(0, next, rowDirection);
			} else {
				// When a stream runs out, the last heap entry fills the root and the heap shrinks
				// by one.
				size--;
				if (size == 0) {
					return;
				}
				copyEntry(size, 0);
			}
			siftDown(0);
		}

		private void appendFirstSurvivor(int row, int side, int firstOutsideAnchor) {
			int candidate = firstSurvivor(row, side, firstOutsideAnchor);
			if (candidate < 0) {
				return;
			}
			workBudget.recordStreamInsertion();
			int index = size++;
			setEntry(index, candidate, row << 1 | side);
		}

		private int firstSurvivor(int row, int side, int firstOutsideAnchor) {
			int candidate = supportedCandidate(row, side, firstOutsideAnchor);
			if (candidate >= 0) {
				workBudget.recordCandidatePromotion();
				// With a memo, only the envelopes it has not yet applied are charged. Without one,
				// every selected envelope is charged.
				workBudget.recordRankingKeyEvaluations(branchDistanceMemo == null
						? selectedEnvelopes.length
						: branchDistanceMemo.unappliedEnvelopeCount(candidate));
				return candidate;
			}
			return -1;
		}

		private int supportedCandidate(int row, int side, int firstOutsideAnchor) {
			workBudget.recordCursorProbe();
			return side == LEFT
					? authority.previousSupportedCandidateInRow(
							ordinal, row, firstOutsideAnchor)
					: authority.nextSupportedCandidateInRow(
							ordinal, row, firstOutsideAnchor);
		}

		private void setEntry(int index, int candidate, int direction) {
			candidateIndexes[index] = candidate;
			rowDirections[index] = direction;
			int x = authority.x(candidate);
			int z = authority.z(candidate);
			coarseSquared[index] = squaredDistance(x, z, coarseAnchor);
			nearestEnvelopeDistance[index] = nearestEnvelopeDistance(candidate, x, z);
			stableTie[index] = tie(input, x, z, ordinal);
		}

		private void loadNextDirectoryGroup() {
			// If the directory has no further group, size stays 0 and nextCandidate returns -1.
			if (!primaryDistanceDirectory.ensureGroup(
					directoryGroup, workBudget)) {
				return;
			}
			int start = primaryDistanceDirectory.groupStart(directoryGroup);
			int groupSize = primaryDistanceDirectory.groupEnd(directoryGroup) - start;
			// A group must fit into the workspace sized for 2 × supported rows.
			if (groupSize < 1 || groupSize > candidateIndexes.length) {
				throw new IllegalStateException(
						"C3 fine primary-distance group escaped its row-stream bound");
			}
			// rowDirections and coarseSquared are not written for directory entries. Group
			// comparisons and removals never read them.
			for (int index = 0; index < groupSize; index++) {
				workBudget.recordDirectoryCacheRead();
				int candidate = primaryDistanceDirectory.candidate(start + index);
				candidateIndexes[index] = candidate;
				int x = authority.x(candidate);
				int z = authority.z(candidate);
				workBudget.recordGroupRankingKeyEvaluations(branchDistanceMemo == null
						? selectedEnvelopes.length
						: branchDistanceMemo.unappliedEnvelopeCount(candidate));
				nearestEnvelopeDistance[index] = nearestEnvelopeDistance(
						candidate, x, z);
				stableTie[index] = tie(input, x, z, ordinal);
			}
			size = groupSize;
			directoryGroup++;
			for (int index = size / 2 - 1; index >= 0; index--) {
				siftDown(index);
			}
		}

		private void siftDown(int index) {
			while (true) {
				int left = index * 2 + 1;
				if (left >= size) {
					return;
				}
				int selected = left;
				int right = left + 1;
				if (right < size && compare(right, left) < 0) {
					selected = right;
				}
				if (compare(selected, index) >= 0) {
					return;
				}
				swap(selected, index);
				index = selected;
			}
		}

		private int compare(int first, int second) {
			if (primaryDistanceDirectory != null) {
				workBudget.recordGroupHeapComparison();
				return compareFineGroupKeys(candidateIndexes[first],
						nearestEnvelopeDistance[first], stableTie[first],
						candidateIndexes[second], nearestEnvelopeDistance[second],
						stableTie[second]);
			}
			workBudget.recordHeapComparison();
			return compareFineFarthestKeys(candidateIndexes[first],
					coarseSquared[first], nearestEnvelopeDistance[first],
					stableTie[first], candidateIndexes[second],
					coarseSquared[second], nearestEnvelopeDistance[second],
					stableTie[second]);
		}

		private void swap(int first, int second) {
			int candidate = candidateIndexes[first];
			candidateIndexes[first] = candidateIndexes[second];
			candidateIndexes[second] = candidate;
			int rowDirection = rowDirections[first];
			rowDirections[first] = rowDirections[second];
			rowDirections[second] = rowDirection;
			long distance = coarseSquared[first];
			coarseSquared[first] = coarseSquared[second];
			coarseSquared[second] = distance;
			int envelopeDistance = nearestEnvelopeDistance[first];
			nearestEnvelopeDistance[first] = nearestEnvelopeDistance[second];
			nearestEnvelopeDistance[second] = envelopeDistance;
			long tie = stableTie[first];
			stableTie[first] = stableTie[second];
			stableTie[second] = tie;
		}

		private void copyEntry(int source, int target) {
			candidateIndexes[target] = candidateIndexes[source];
			rowDirections[target] = rowDirections[source];
			coarseSquared[target] = coarseSquared[source];
			nearestEnvelopeDistance[target] = nearestEnvelopeDistance[source];
			stableTie[target] = stableTie[source];
		}

		private void requireOpen() {
			if (closed) {
				throw new IllegalStateException("fine farthest row browser is closed");
			}
		}

		private int nearestEnvelopeDistance(int candidate, int x, int z) {
			return ceilDistance(branchDistanceMemo == null
					? c3SquaredDistanceToNearestEnvelope(x, z, selectedEnvelopes)
					: branchDistanceMemo.nearestSquared(candidate));
		}
	}

	static int compareFineGroupKeys(int firstCandidate, int firstNearestEnvelope,
			long firstTie, int secondCandidate, int secondNearestEnvelope,
			long secondTie) {
		// The arguments are swapped on purpose. A larger nearest-envelope distance sorts first,
		// then a larger tie value, then the lower candidate index.
		int nearest = Integer.compare(secondNearestEnvelope, firstNearestEnvelope);
		if (nearest != 0) {
			return nearest;
		}
		int stablePreference = Long.compare(secondTie, firstTie);
		return stablePreference != 0 ? stablePreference
				: Integer.compare(firstCandidate, secondCandidate);
	}

	static int compareFineFarthestKeys(int firstCandidate, long firstDistance,
			int firstNearestEnvelope, long firstTie, int secondCandidate,
			long secondDistance, int secondNearestEnvelope, long secondTie) {
		// Outside directory mode, the nearer coarse squared distance decides first. Envelope
		// distance and tie only break equal distances.
		int distance = Long.compare(firstDistance, secondDistance);
		if (distance != 0) {
			return distance;
		}
		int nearest = Integer.compare(secondNearestEnvelope, firstNearestEnvelope);
		if (nearest != 0) {
			return nearest;
		}
		int stablePreference = Long.compare(secondTie, firstTie);
		return stablePreference != 0 ? stablePreference
				: Integer.compare(firstCandidate, secondCandidate);
	}

}
