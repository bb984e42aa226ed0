package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.Arrays;
import java.util.Objects;

/*
 * This file shows one section of the DynamicRegionalPlanner class. It holds nested helpers
 * that guard pair-nogood endpoints and hold static geometry domains for the fine search.
 * Members used here but declared in other sections:
 *   static final class FineGeometryEmptyGroupMemo
 *   private boolean preparePrefixUncached(int[] prefix, int depth, FineCspWorkCharger charger)
 *   private boolean applySelected(int depth, int candidate, FineCspWorkCharger charger)
 *   private static DirectIndexShape directIndexShape(C3LocalPlaceCatalog.FineCandidateAuthority authority, FineCspWorkCharger charger)
 *   private static long packPoint(int x, int z)
 *   static final class FinePrimaryDistanceCache
 */
public final class DynamicRegionalPlanner {
	@FunctionalInterface
	interface FineCspWorkCharger {
		void reserve(long units, String label);
	}

	static final class FinePairNogoodEndpointGuard {
		record OptionalMemoryPlan(long endpointGuardBytes, long emptyGroupBytes) {
			OptionalMemoryPlan {
				if (endpointGuardBytes < 0L || emptyGroupBytes < 0L) {
					throw new IllegalArgumentException("negative fine pair-nogood optional-memory plan");
				}
			}
		}

		private static final long MODELED_BASE_BYTES = 512L;

		private final int depthCount;
		private final int candidateCount;
		private final int wordsPerDepth;
		private final long[] markedCandidates;
		private final int[] minimumEarlierDepthByLaterDepth;
		private boolean enabled;

		FinePairNogoodEndpointGuard(
			int depthCount,
			int candidateCount,
			int initialState,
			FineCspWorkCharger charger
		) {
			// At most 62 depths. The scope checks also require the selected prefix to stay at or
			// below the probed depth.
			if (depthCount < 1 || depthCount > 62 || candidateCount < 1 || initialState < 0) {
				throw new IllegalArgumentException("invalid fine pair-nogood endpoint-guard authority");
			}
			Objects.requireNonNull(charger, "fine pair-nogood endpoint-guard work");
			this.depthCount = depthCount;
			this.candidateCount = candidateCount;
			this.wordsPerDepth = wordCount(candidateCount);
			int bitCapacity = Math.multiplyExact(depthCount, wordsPerDepth);
			// Charged before allocating. The units are the word count plus one per depth, not
			// bytes.
			charger.reserve(
				Math.addExact((long) bitCapacity, (long) depthCount),
				"pair_nogood_endpoint_guard_allocation"
			);
			this.markedCandidates = new long[bitCapacity];
			this.minimumEarlierDepthByLaterDepth = new int[depthCount];
			// depthCount is the "no pair recorded" sentinel. Callers keep selectedPrefixLength at
			// or below depth, which is below depthCount, so an untouched depth always passes the
			// scope tests.
			Arrays.fill(minimumEarlierDepthByLaterDepth, depthCount);
			// Any nonzero initial state starts the guard disabled.
			this.enabled = initialState == 0;
		}

		void recordPair(
			int firstDepth,
			int firstCandidate,
			int secondDepth,
			int secondCandidate,
			FineCspWorkCharger charger
		) {
			Objects.requireNonNull(charger, "fine pair-nogood endpoint-guard mark work");
			if (!enabled) {
				return;
			}
			// A malformed or same-depth pair disables the guard for good, because recordPair
			// returns early once enabled is false.
			if (!validEntry(firstDepth, firstCandidate) || !validEntry(secondDepth, secondCandidate)
				|| firstDepth == secondDepth) {
				poison();
				return;
			}
			// Only the later endpoint's candidate is marked. The earlier endpoint is kept only as
			// the smallest earlier depth seen for that later depth.
			int laterDepth = Math.max(firstDepth, secondDepth);
			int laterCandidate = firstDepth > secondDepth ? firstCandidate : secondCandidate;
			int earlierDepth = Math.min(firstDepth, secondDepth);

			int word = word(laterDepth, laterCandidate);
			long bit = 1L << (laterCandidate & 63);
			boolean needsBit = (markedCandidates[word] & bit) == 0L;
			boolean needsEarlierDepth = earlierDepth < minimumEarlierDepthByLaterDepth[laterDepth];
			// A duplicate pair changes nothing, so it returns without charging.
			if (!needsBit && !needsEarlierDepth) {
				return;
			}
			// Disabling around the charge means that if reserve throws, the guard stays disabled
			// instead of holding a half-applied mark, and later calls treat it as poisoned.
			enabled = false;
			charger.reserve(1L, "pair_nogood_endpoint_guard_mark");
			if (needsBit) {
				markedCandidates[word] |= bit;
			}
			if (needsEarlierDepth) {
				minimumEarlierDepthByLaterDepth[laterDepth] = earlierDepth;
			}
			enabled = true;
		}

		boolean definitelyClear(
			int depth,
			int candidate,
			int selectedPrefixLength,
			FineCspWorkCharger charger
		) {
			Objects.requireNonNull(charger, "fine pair-nogood endpoint-guard probe work");
			requireEntry(depth, candidate);
			if (selectedPrefixLength < 0 || selectedPrefixLength > depth) {
				throw new IllegalArgumentException(
					"fine pair-nogood selected prefix escaped its target depth"
				);
			}
			// False means "not known clear", not a conflict. A disabled guard sends every probe to
			// the full check.
			if (!enabled) {
				return false;
			}
			// No recorded pair at this depth has its earlier endpoint inside the selected prefix,
			// so none can apply yet. For example, a minimum earlier depth of 3 with prefix length
			// 3 means only depths 0 to 2 are selected. This answer costs no charge.
			if (minimumEarlierDepthByLaterDepth[depth] >= selectedPrefixLength) {
				return true;
			}
			charger.reserve(1L, "pair_nogood_endpoint_guard_probe");
			// True only if this candidate was never the later endpoint of any recorded pair at
			// this depth.
			return (markedCandidates[word(depth, candidate)] & (1L << (candidate & 63))) == 0L;
		}

		boolean noRelevantScope(int depth, int selectedPrefixLength) {
			if (depth < 0 || depth >= depthCount || selectedPrefixLength < 0
				|| selectedPrefixLength > depth) {
				throw new IllegalArgumentException(
					"fine pair-nogood scope escaped its selected prefix"
				);
			}
			// The same scope test as definitelyClear, without a probe or a charge.
			return enabled && minimumEarlierDepthByLaterDepth[depth] >= selectedPrefixLength;
		}

		void poison() {
			enabled = false;
		}

		boolean enabled() {
			return enabled;
		}

		int markedCount(int depth) {
			if (depth < 0 || depth >= depthCount) {
				throw new IllegalArgumentException(
					"fine pair-nogood endpoint-guard depth escaped its authority"
				);
			}
			int count = 0;
			int offset = Math.multiplyExact(depth, wordsPerDepth);
			for (int index = 0; index < wordsPerDepth; index++) {
				count = Math.addExact(count, Long.bitCount(markedCandidates[offset + index]));
			}
			return count;
		}

		private int word(int depth, int candidate) {
			return Math.addExact(Math.multiplyExact(depth, wordsPerDepth), candidate >>> 6);
		}

		private void requireEntry(int depth, int candidate) {
			if (!validEntry(depth, candidate)) {
				throw new IllegalArgumentException(
					"fine pair-nogood endpoint escaped its guard authority"
				);
			}
		}

		private boolean validEntry(int depth, int candidate) {
			return depth >= 0 && depth < depthCount && candidate >= 0 && candidate < candidateCount;
		}

		private static int wordCount(int candidateCount) {
			// Ceiling division. For example, 100 candidates take 2 words and 64 take 1.
			return Math.toIntExact(Math.floorDiv(Math.addExact((long) candidateCount, 63L), 64L));
		}

		static long modeledBytes(int depthCount, int candidateCount) {
			if (depthCount < 1 || depthCount > 62 || candidateCount < 1) {
				throw new IllegalArgumentException(
					"invalid fine pair-nogood endpoint-guard modeled authority"
				);
			}
			// The model mirrors the constructor's arrays: one long per word for each depth, plus
			// one int per depth, plus a fixed base.
			long long64 = FinePrimaryDistanceCache.primitiveArrayBytes(
				Math.multiplyExact(depthCount, wordCount(candidateCount)),
				Long.BYTES
			);
			long ints = FinePrimaryDistanceCache.primitiveArrayBytes(depthCount, Integer.BYTES);
			return Math.addExact(MODELED_BASE_BYTES, Math.addExact(long64, ints));
		}

		static OptionalMemoryPlan optionalMemoryPlan(
			int depthCount,
			int candidateCount,
			long memoryBudget,
			boolean emptyGroupMemoEnabled
		) {
			if (memoryBudget < 0L) {
				throw new IllegalArgumentException(
					"negative fine pair-nogood optional-memory remainder"
				);
			}
			long endpointGuardBytes = modeledBytes(depthCount, candidateCount);
			long emptyGroupBytes = 0L;
			// The endpoint guard gets first claim on the budget. The memo is planned only if it
			// fits in what remains. For example, a budget of 1000 with a guard costing 800 leaves
			// 200 for the memo. Each part is all or nothing, and zero means not planned.
			if (endpointGuardBytes <= memoryBudget) {
				memoryBudget = Math.subtractExact(memoryBudget, endpointGuardBytes);
			} else {
				endpointGuardBytes = 0L;
			}
			if (emptyGroupMemoEnabled) {
				long candidateBytes =
					FineGeometryEmptyGroupMemo.modeledBytes(depthCount, candidateCount);
				if (candidateBytes <= memoryBudget) {
					emptyGroupBytes = candidateBytes;
				}
			}
			return new OptionalMemoryPlan(endpointGuardBytes, emptyGroupBytes);
		}
	}

	static final class FineStaticGeometryDomains {
		private record DirectIndexShape(
			int minimumXUnit,
			int xSpanUnits,
			int rowCount,
			int latticeEntries
		) {
			private DirectIndexShape {
				if (xSpanUnits < 1 || rowCount < 1 || latticeEntries < 1) {
					throw new IllegalArgumentException("invalid fine geometry direct index shape");
				}
			}
		}

		private static final long MODELED_BASE_BYTES = 512L;
		private static final int[] EMPTY_INDEX = new int[0];
		private static final int REMOVAL_OWNER_BITS = 6;
		private static final int REMOVAL_OWNER_MASK =
			(1 << REMOVAL_OWNER_BITS) - 1;
		/** Largest candidate count that can still be packed. */
		private static final int MAXIMUM_PACKED_CANDIDATE = 33554430;
		private static final long GROUP_GEOMETRY_CLEAR = -1L;
		static final long DOMAIN_GEOMETRY_CLEAR = -2L;

		/**
		 * An empty interval has its minimum above its maximum, which is why a negative maximum
		 * signals emptiness.
		 */
		private static final long EMPTY_PRIMARY_MINIMUM = Long.MAX_VALUE;
		private static final long EMPTY_PRIMARY_MAXIMUM = -1L;

		private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
		private final FineForbiddenDeltaTable forbiddenDeltas;
		private final int[] ordinalByDepth;
		private final byte[] traderByDepth;
		private final int depthCount;
		private final int candidateCount;
		private final int[] removalTags;
		private final int[] removedByOwner;
		private final int[] removedTotals;
		private final int[] activeCandidates;
		private final int[] stagedRemovedByFuture;
		private final long[] minimumPrimaryByOwnerPrefix;
		private final long[] maximumPrimaryByOwnerPrefix;
		private final long[] stagedMinimumPrimaryByFuture;
		private final long[] stagedMaximumPrimaryByFuture;
		private final long[] packedCoarseAnchorByDepth;
		private final boolean primaryIntervalsEnabled;
		private final int directMinimumXUnit;
		private final int[] directRowByXUnit;
		private final int[] directMinimumZUnits;
		private final int[] directRowOffsets;
		private final int[] directCandidatePlusOne;
		private int activeDepth;
		private int trailSize;
		private boolean enabled = true;
		private long preparedSelectedRevision = -1L;
		private int preparedPrimaryDepth = -1;
		private long preparedPrimaryMinimum = Long.MAX_VALUE;
		private long preparedPrimaryMaximum = -1L;

		FineStaticGeometryDomains(
			C3LocalPlaceCatalog.FineCandidateAuthority authority,
			FineForbiddenDeltaTable forbiddenDeltas,
			int[] ordinalByDepth,
			int[] traderOrdinalByDepth,
			FineCspWorkCharger charger
		) {
			this(authority, forbiddenDeltas, ordinalByDepth, traderOrdinalByDepth,
				null, null, charger, false);
		}

		FineStaticGeometryDomains(
			C3LocalPlaceCatalog.FineCandidateAuthority authority,
			FineForbiddenDeltaTable forbiddenDeltas,
			int[] ordinalByDepth,
			int[] traderOrdinalByDepth,
			FineCspWorkCharger charger,
			boolean withDirectIndex
		) {
			this(authority, forbiddenDeltas, ordinalByDepth, traderOrdinalByDepth,
				null, null, charger, withDirectIndex);
		}

		FineStaticGeometryDomains(
			C3LocalPlaceCatalog.FineCandidateAuthority authority,
			FineForbiddenDeltaTable forbiddenDeltas,
			int[] ordinalByDepth,
			int[] traderOrdinalByDepth,
			C3LocalPlaceCatalog catalog,
			FineCspWorkCharger charger,
			boolean withDirectIndex
		) {
			this(authority, forbiddenDeltas, ordinalByDepth, traderOrdinalByDepth,
				catalog, null, charger, withDirectIndex);
		}

		FineStaticGeometryDomains(
			C3LocalPlaceCatalog.FineCandidateAuthority authority,
			FineForbiddenDeltaTable forbiddenDeltas,
			int[] ordinalByDepth,
			int[] traderOrdinalByDepth,
			RegionalSettlementPlan.Point[] coarseAnchors,
			FineCspWorkCharger charger,
			boolean withDirectIndex
		) {
			this(authority, forbiddenDeltas, ordinalByDepth, traderOrdinalByDepth,
				null, coarseAnchors, charger, withDirectIndex);
		}

		private FineStaticGeometryDomains(
			C3LocalPlaceCatalog.FineCandidateAuthority authority,
			FineForbiddenDeltaTable forbiddenDeltas,
			int[] ordinalByDepth,
			int[] traderOrdinalByDepth,
			C3LocalPlaceCatalog catalog,
			RegionalSettlementPlan.Point[] coarseAnchors,
			FineCspWorkCharger charger,
			boolean withDirectIndex
		) {
			this.authority = Objects.requireNonNull(
				authority, "fine static-geometry candidate authority"
			);
			this.forbiddenDeltas = Objects.requireNonNull(
				forbiddenDeltas, "fine static-geometry forbidden deltas"
			);
			Objects.requireNonNull(ordinalByDepth, "fine static-geometry schedule");
			Objects.requireNonNull(
				traderOrdinalByDepth, "fine static-geometry trader schedule"
			);
			Objects.requireNonNull(charger, "fine static-geometry work authority");
			if (ordinalByDepth.length < 1 || ordinalByDepth.length > 62) {
				throw new IllegalArgumentException("fine static-geometry depth must be in [1,62]");
			}
			if (traderOrdinalByDepth.length != ordinalByDepth.length) {
				throw new IllegalArgumentException(
					"fine static-geometry schedules differ in length"
				);
			}
			if (coarseAnchors != null
				&& coarseAnchors.length != ordinalByDepth.length) {
				throw new IllegalArgumentException(
					"fine static-geometry coarse anchors differ in length"
				);
			}
			this.depthCount = ordinalByDepth.length;
			this.candidateCount = authority.candidateCount();
			// This is checked before any charge or allocation, so an unpackable authority costs no
			// work.
			if (candidateCount > MAXIMUM_PACKED_CANDIDATE) {
				throw new IllegalArgumentException(
					"fine static-geometry candidate authority cannot be packed"
				);
			}
			DirectIndexShape directShape = withDirectIndex
				? directIndexShape(authority, charger)
				: null;
			int bitmapEntries = Math.multiplyExact(depthCount, candidateCount);
			int squareEntries = Math.multiplyExact(depthCount, depthCount);
			// Units are array entries, not bytes, so a long counts as one. The square term covers
			// removedByOwner and the two owner-prefix primary arrays. The 8 per depth cover the
			// eight depth-length arrays. For example, depth 4 with 100 candidates gives 400 + 48 +
			// 32 = 480.
			long retainedInts = Math.addExact(
				bitmapEntries,
				Math.addExact(
					Math.multiplyExact(3L, squareEntries),
					Math.multiplyExact(8L, depthCount)
				)
			);
			charger.reserve(retainedInts, "geometry_domain_allocation");
			if (directShape != null) {
				// One unit per entry of the four index arrays allocated below. The two
				// reservations that follow are charged on top of these.
				charger.reserve(
					Math.addExact(
						Math.addExact(directShape.xSpanUnits(), directShape.rowCount()),
						Math.addExact(
							Math.addExact(directShape.rowCount(), 1L),
							directShape.latticeEntries()
						)
					),
					"geometry_domain_index_allocation"
				);
				charger.reserve(
					Math.addExact(Math.multiplyExact(3L, directShape.rowCount()), 1L),
					"geometry_domain_index_row_metadata"
				);
				charger.reserve(candidateCount, "geometry_domain_index_candidate_store");
			}
			// Copied so later changes to the caller's array do not alter the schedule.
			this.ordinalByDepth = ordinalByDepth.clone();
			this.traderByDepth = new byte[depthCount];
			for (int depth = 0; depth < depthCount; depth++) {
				// Any non-negative trader ordinal flags the depth, and a negative one means no
				// trader.
				if (traderOrdinalByDepth[depth] >= 0) {
					traderByDepth[depth] = 1;
				}
			}
			this.removalTags = new int[bitmapEntries];
			this.removedByOwner = new int[squareEntries];
			this.removedTotals = new int[depthCount];
			this.activeCandidates = new int[depthCount];
			this.stagedRemovedByFuture = new int[depthCount];
			this.minimumPrimaryByOwnerPrefix = new long[squareEntries];
			this.maximumPrimaryByOwnerPrefix = new long[squareEntries];
			this.stagedMinimumPrimaryByFuture = new long[depthCount];
			this.stagedMaximumPrimaryByFuture = new long[depthCount];
			this.packedCoarseAnchorByDepth = new long[depthCount];
			// The private constructor passes a catalog or coarse anchors, never both. With
			// neither, the anchor loop stops at once and the packed anchors stay zero.
			this.primaryIntervalsEnabled = catalog != null || coarseAnchors != null;
			// -1 marks a depth with no active candidate. The staged bounds start as empty
			// intervals.
			Arrays.fill(activeCandidates, -1);
			Arrays.fill(stagedMinimumPrimaryByFuture, Long.MAX_VALUE);
			Arrays.fill(stagedMaximumPrimaryByFuture, -1L);
			for (int depth = 0; depth < depthCount; depth++) {
				if (!primaryIntervalsEnabled) {
					break;
				}
				RegionalSettlementPlan.Point anchor = catalog != null
					? catalog.coarseAnchor(ordinalByDepth[depth])
					: Objects.requireNonNull(
						coarseAnchors[depth], "fine static-geometry coarse anchor"
					);
				packedCoarseAnchorByDepth[depth] = packPoint(anchor.x(), anchor.z());
			}
			if (directShape == null) {
				this.directMinimumXUnit = 0;
				this.directRowByXUnit = EMPTY_INDEX;
				this.directMinimumZUnits = EMPTY_INDEX;
				this.directRowOffsets = EMPTY_INDEX;
				this.directCandidatePlusOne = EMPTY_INDEX;
			} else {
				this.directMinimumXUnit = directShape.minimumXUnit();
				this.directRowByXUnit = new int[directShape.xSpanUnits()];
				this.directMinimumZUnits = new int[directShape.rowCount()];
				this.directRowOffsets = new int[directShape.rowCount() + 1];
				this.directCandidatePlusOne = new int[directShape.latticeEntries()];
				buildDirectIndex(directShape);
			}
		}

		private void buildDirectIndex(DirectIndexShape shape) {
			int offset = 0;
			for (int row = 0; row < shape.rowCount(); row++) {
				int start = authority.rowStartCandidate(row);
				int end = authority.rowEndCandidate(row);
				int xUnit = Math.floorDiv(authority.x(start), 16);
				int xOffset = Math.toIntExact(Math.subtractExact((long) xUnit, (long) shape.minimumXUnit()));
				// directRowByXUnit stores row + 1, so 0 means no row at that X unit and a second
				// row at the same X is rejected.
				if (directRowByXUnit[xOffset] != 0) {
					throw new IllegalStateException("fine geometry direct index repeated an X row");
				}
				directRowByXUnit[xOffset] = row + 1;
				// Each row is read as running from start at its smallest Z to end - 1 at its
				// largest. For example, Z from 32 to 96 spans units 2 to 6, a width of 5.
				int minimumZUnit = Math.floorDiv(authority.z(start), 16);
				int maximumZUnit = Math.floorDiv(authority.z(end - 1), 16);
				directMinimumZUnits[row] = minimumZUnit;
				directRowOffsets[row] = offset;
				int rowWidth = Math.addExact(Math.subtractExact(maximumZUnit, minimumZUnit), 1);
				for (int candidate = start; candidate < end; candidate++) {
					int zUnit = Math.floorDiv(authority.z(candidate), 16);
					int slot = Math.addExact(offset, Math.subtractExact(zUnit, minimumZUnit));
					if (directCandidatePlusOne[slot] != 0) {
						throw new IllegalStateException("fine geometry direct index repeated a candidate point");
					}
					directCandidatePlusOne[slot] = candidate + 1;
				}
				offset = Math.addExact(offset, rowWidth);
			}
			directRowOffsets[shape.rowCount()] = offset;
			// The final offset must equal the lattice size the shape predicted.
			if (offset != shape.latticeEntries()) {
				throw new IllegalStateException("fine geometry direct index shape changed during construction");
			}
		}

		int candidateIndexAt(int x, int z, FineCspWorkCharger charger) {
			Objects.requireNonNull(charger, "fine geometry direct index work");
			if (directRowByXUnit.length == 0) {
				// Without a direct index the authority does the lookup and charges each probe
				// through the callback.
				return authority.indexOf(x, z, () ->
					charger.reserve(1L, "geometry_domain_index_probe")
				);
			}
			// The probe is charged before any early return.
			charger.reserve(1L, "geometry_domain_index_probe");
			// Only points on the 16-block lattice can match. For example, x = -17 has floorMod 15
			// and misses, while x = -16 maps to unit -1.
			if (Math.floorMod(x, 16) != 0 || Math.floorMod(z, 16) != 0) {
				return -1;
			}
			// Long arithmetic keeps extreme coordinates from wrapping before the range check.
			long xOffset = (long) Math.floorDiv(x, 16) - directMinimumXUnit;
			if (xOffset < 0L || xOffset >= directRowByXUnit.length) {
				return -1;
			}
			int rowPlusOne = directRowByXUnit[(int) xOffset];
			if (rowPlusOne == 0) {
				return -1;
			}
			int row = rowPlusOne - 1;
			long zOffset = (long) Math.floorDiv(z, 16) - directMinimumZUnits[row];
			int rowLength = directRowOffsets[row + 1] - directRowOffsets[row];
			if (zOffset < 0L || zOffset >= rowLength) {
				return -1;
			}
			// An empty slot holds 0, so it yields -1 like every other miss.
			return directCandidatePlusOne[
				Math.addExact(directRowOffsets[row], (int) zOffset)
			] - 1;
		}

		boolean directIndexEnabled() {
			return directRowByXUnit.length != 0;
		}

		boolean preparePrefix(
			int[] selectedByDepth,
			int prefixLength,
			FineCspWorkCharger charger
		) {
			// The unversioned path never records a revision, so the next versioned call always
			// recomputes.
			preparedSelectedRevision = -1L;
			invalidatePreparedPrimaryInterval();
			return preparePrefixUncached(selectedByDepth, prefixLength, charger);
		}

		boolean preparePrefix(
			int[] selectedByDepth,
			int prefixLength,
			long selectedRevision,
			FineCspWorkCharger charger
		) {
			Objects.requireNonNull(charger, "fine static-geometry prefix work");
			// Revisions start at 1, because -1 marks "nothing prepared".
			if (selectedRevision < 1L) {
				throw new IllegalArgumentException("fine static-geometry revision escaped its authority");
			}
			charger.reserve(1L, "geometry_domain_revision_probe");
			// A hit needs the same revision and the same active depth. The probe above is charged
			// whether or not it hits.
			if (enabled && preparedSelectedRevision == selectedRevision
				&& activeDepth == prefixLength) {
				return true;
			}
			preparedSelectedRevision = -1L;
			invalidatePreparedPrimaryInterval();
			boolean prepared = preparePrefixUncached(
				selectedByDepth, prefixLength, charger
			);
			if (prepared) {
				publishPreparedPrimaryInterval(prefixLength);
				preparedSelectedRevision = selectedRevision;
			}
			return prepared;
		}

		void requirePreparedPrefixFromSuccessfulForward(int prefixLength) {
			// prefixLength must be below depthCount, so a complete prefix is never accepted here.
			if (prefixLength < 0 || prefixLength >= depthCount || !enabled
				|| preparedSelectedRevision < 1L || activeDepth != prefixLength
				|| primaryIntervalsEnabled && preparedPrimaryDepth != prefixLength) {
				throw new IllegalStateException(
					"fine static-geometry forward handoff escaped its exact prefix"
				);
			}
		}

		boolean prepareExtendedPrefix(
			int[] selectedByDepth,
			int prefixLength,
			long previousSelectedRevision,
			long selectedRevision,
			FineCspWorkCharger charger
		) {
			Objects.requireNonNull(charger, "fine static-geometry prefix work");
			if (previousSelectedRevision < 1L || selectedRevision < 1L) {
				throw new IllegalArgumentException("fine static-geometry revision escaped its authority");
			}
			charger.reserve(1L, "geometry_domain_revision_probe");
			if (enabled && activeDepth == prefixLength
				&& preparedSelectedRevision == selectedRevision) {
				return true;
			}

			// Incremental work applies only the newest selection. It is taken only when the
			// domains sit exactly one depth short and were last prepared at the previous revision.
			boolean directIncremental = enabled && prefixLength > 0
				&& activeDepth == prefixLength - 1
				&& preparedSelectedRevision == previousSelectedRevision;
			// Cleared before any work, so a failing or throwing preparation never leaves a stale
			// cache hit behind.
			preparedSelectedRevision = -1L;
			invalidatePreparedPrimaryInterval();
			boolean prepared;
			if (directIncremental) {
				if (prefixLength > depthCount || selectedByDepth == null
					|| selectedByDepth.length < prefixLength) {
					throw new IllegalArgumentException(
						"fine static-geometry prefix escaped its authority"
					);
				}
				int candidate = selectedByDepth[prefixLength - 1];
				if (candidate < 0 || candidate >= candidateCount) {
					throw new IllegalArgumentException(
						"fine static-geometry selected candidate is absent"
					);
				}
				prepared = applySelected(
					prefixLength - 1, candidate, charger
				);
				// A failed apply leaves the domains disabled, so every later revision check misses
				// and a full preparation is needed.
				if (!prepared) {
					enabled = false;
				}
			} else {
				prepared = preparePrefixUncached(selectedByDepth, prefixLength, charger);
			}
			if (prepared) {
				publishPreparedPrimaryInterval(prefixLength);
				preparedSelectedRevision = selectedRevision;
			}
			return prepared;
		}

		private void publishPreparedPrimaryInterval(int prefixLength) {
			invalidatePreparedPrimaryInterval();
			if (!primaryIntervalsEnabled || prefixLength >= depthCount || activeDepth != prefixLength) {
				return;
			}
			long minimum = EMPTY_PRIMARY_MINIMUM;
			long maximum = EMPTY_PRIMARY_MAXIMUM;
			if (prefixLength > 0) {
				// The slot for row prefixLength and owner column prefixLength - 1 holds the
				// interval for the next depth after every selected owner. For example, depthCount
				// 5 and prefix 2 give index 11.
				int index = prefixLength * depthCount + prefixLength - 1;
				minimum = minimumPrimaryByOwnerPrefix[index];
				maximum = maximumPrimaryByOwnerPrefix[index];
				// A non-negative maximum needs a minimum in [0, maximum]. A negative maximum marks
				// an empty interval.
				if (maximum >= 0L && (minimum < 0L || minimum > maximum)) {
					throw new IllegalStateException(
						"fine static-geometry prepared primary interval escaped authority"
					);
				}
			}
			preparedPrimaryMinimum = minimum;
			preparedPrimaryMaximum = maximum;
			preparedPrimaryDepth = prefixLength;
		}

		private void invalidatePreparedPrimaryInterval() {
			preparedPrimaryDepth = -1;
			preparedPrimaryMinimum = EMPTY_PRIMARY_MINIMUM;
			preparedPrimaryMaximum = EMPTY_PRIMARY_MAXIMUM;
		}

		/**
		 * True only after a successful versioned preparation at exactly this depth, with intervals
		 * enabled.
		 */
		private boolean preparedPrimaryIntervalMatches(int depth) {
			return primaryIntervalsEnabled && preparedSelectedRevision >= 1L
				&& preparedPrimaryDepth == depth && activeDepth == depth;
		}

	}
}
