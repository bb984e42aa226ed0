/*
 * Finds a complete assignment of candidate ids to a run of ordinal positions by depth-first
 * search. Cheap authority checks run while descending, and exact authority decisions run only once
 * a proposal is complete. A candidate id packs an owner page index with a child index; child 0 is
 * the coarse center, and children 1..255 are fine children, which the cursor offers only for
 * activated owner pages. When a whole pass fails, searchMixedBand activates one more owner page
 * from the authority's expansion order and retries until that order runs out. Accepted and
 * rejected exact decisions are cached, and rejects also activate or defer their owner page;
 * optional per-target coarse phases run first and abort when the authority's coarse revision
 * changes.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/**
 * Lazily enumerates candidate proposals over owner pages, checks each complete proposal against an
 * exact authority and caches the exact decisions.
 *
 * <p>Owner pages are activated step by step; rejected candidates activate (or defer) their owner page
 * so that its fine children are offered in later passes.</p>
 */
final class LazyC3CandidateSearch<R> {
    /**
     * The eight low bits of a candidate id hold the child index, so each owner page has 256
     * children.
     */
    private static final int CHILD_BITS = 8;
    private static final int CHILD_COUNT = 1 << CHILD_BITS;
    private static final int CHILD_MASK = CHILD_COUNT - 1;
    /**
     * This is the largest owner index whose packed id with child 255 still fits in a non-negative
     * int: ((2^23 - 1) << 8) | 255 = 2^31 - 1.
     */
    private static final int MAXIMUM_OWNER_INDEX = (1 << 23) - 1;

    /**
     * Part of every cache key and fixed for the life of this search.
     */
    private final String planningInputsHash;
    private final int ownerCount;
    /**
     * Upper bound on any target count, and the length of the per-ordinal counters below.
     */
    private final int maximumTargets;
    /**
     * Limits candidates examined across all searches of this instance, since statesVisited is
     * never reset; running out throws PlanningUnknownException, not exhaustion.
     */
    private final long maximumStates;
    /**
     * Limits authority.exact calls over the life of this instance; only cache misses count against
     * it.
     */
    private final long maximumExactCalls;
    /**
     * Maximum cache entries; 0 disables caching entirely, including proofs recorded by
     * rejectSelected.
     */
    private final int cacheCapacity;
    private final Authority<R> authority;
    /**
     * Per-ordinal counts of exact accepts and rejects, reported only inside
     * PlanningUnknownException messages.
     */
    private final long[] exactAcceptsByOrdinal;
    private final long[] exactRejectsByOrdinal;
    /**
     * Reject counts keyed by reason text; insertion order keeps the message order stable.
     */
    private final LinkedHashMap<String, Long> exactRejectReasons = new LinkedHashMap<>();
    /**
     * Marks owner pages whose fine children the cursor may offer; activateOwner only ever sets
     * entries, never clears them.
     */
    private final boolean[] activatedOwnerPages;
    /**
     * Insertion order lets putCache evict the oldest entry first.
     */
    private final LinkedHashMap<CacheKey, CachedDecision<R>> exactCache = new LinkedHashMap<>();
    /**
     * Coarse phase progress, one state per target count.
     */
    private final LinkedHashMap<Integer, CoarsePhaseState> coarsePhaseStates = new LinkedHashMap<>();

    /**
     * These counters are never reset; diagnostics() exposes them, and statesVisited and exactCalls
     * also enforce the budgets.
     */
    private long statesVisited;
    private long exactCalls;
    private long terminalProposals;
    private long cacheHits;
    private long cacheMisses;
    private long cacheEvictions;
    private int activatedOwnerPageCount;
    private long materializedChildren;
    /**
     * Holds the target count of the last result that search returned from a coarse phase, or -1.
     * While it is set, rejectSelected defers the owner page into that target's coarse state
     * instead of activating it.
     */
    private int lastReturnedCoarseTarget = -1;

    /**
     * Validates every bound and the consistency of the authority's coarse settings; all counters
     * start at zero and no owner page is active.
     */
    LazyC3CandidateSearch(
            String planningInputsHash,
            int ownerCount,
            int maximumTargets,
            long maximumStates,
            long maximumExactCalls,
            int cacheCapacity,
            Authority<R> authority
    ) {
        this.planningInputsHash = requireNonBlank(planningInputsHash, "planningInputsHash");
        // The limit of 2^23 owners keeps every owner index inside candidateId's range.
        if (ownerCount <= 0 || ownerCount > MAXIMUM_OWNER_INDEX + 1) {
            throw new IllegalArgumentException("ownerCount must be in 1.." + (MAXIMUM_OWNER_INDEX + 1));
        }
        if (maximumTargets <= 0) {
            throw new IllegalArgumentException("maximumTargets must be positive");
        }
        if (maximumStates <= 0) {
            throw new IllegalArgumentException("maximumStates must be positive");
        }
        if (maximumExactCalls <= 0) {
            throw new IllegalArgumentException("maximumExactCalls must be positive");
        }
        if (cacheCapacity < 0) {
            throw new IllegalArgumentException("cacheCapacity must be non-negative");
        }
        this.ownerCount = ownerCount;
        this.maximumTargets = maximumTargets;
        this.maximumStates = maximumStates;
        this.maximumExactCalls = maximumExactCalls;
        this.cacheCapacity = cacheCapacity;
        this.authority = Objects.requireNonNull(authority, "authority");
        // Hiding coarse centers, or offering fine pages before them, is allowed only when the
        // authority reports a completed upstream coarse phase. For example, coarseCentersVisible
        // false with upstreamCoarsePhaseComplete false throws here.
        if ((!authority.coarseCentersVisible() || authority.finePagesBeforeCoarseCenters())
                && !authority.upstreamCoarsePhaseComplete()
        ) {
            throw new IllegalArgumentException("coarse-domain transition requires a complete upstream phase proof");
        }
        activatedOwnerPages = new boolean[ownerCount];
        // Sized by maximumTargets because an ordinal is always below the target count, which is at
        // most maximumTargets.
        exactAcceptsByOrdinal = new long[maximumTargets];
        exactRejectsByOrdinal = new long[maximumTargets];
    }

    /**
     * Searches for exactly targetCount candidates. Without the coarse terminal phase this is a
     * plain band search. Otherwise it runs a witness check and a primary coarse pass, then an
     * all-coarse pass, then a guarded fine repair search. Phases already marked complete for this
     * target count at the current coarse revision are skipped, so repeated calls resume at the
     * first unfinished phase.
     */
    SearchResult<R> search(int targetCount) {
        if (!authority.coarseTerminalPhaseRequired()) {
            return searchBand(targetCount, targetCount);
        }
        validateTargetBand(targetCount, targetCount);
        // The reset ensures that a reject after a fine result or a failed call activates owner
        // pages rather than deferring them.
        lastReturnedCoarseTarget = -1;
        CoarsePhaseState state = coarsePhaseState(targetCount);
        // The guard lets each step detect a coarse revision change and abort with
        // PlanningUnknownException.
        CoarsePhaseGuard guard = new CoarsePhaseGuard(targetCount, state);
        if (!state.primaryComplete) {
            SearchResult<R> instantResult = searchPrimaryCoarseWitness(targetCount, guard);
            if (instantResult != null) {
                lastReturnedCoarseTarget = targetCount;
                return instantResult;
            }
            // A slot value of -1 means the position is still unfilled.
            int[] selected = new int[targetCount];
            Arrays.fill(selected, -1);
            SearchResult<R> primaryResult = searchBandOrdinal(
                    0,
                    targetCount,
                    targetCount,
                    selected,
                    TraversalPhase.PRIMARY_COARSE,
                    guard
            );
            // This catches a revision change made after the traversal's last internal check,
            // before its result is used.
            verifyCoarsePhaseRevision(guard);
            if (primaryResult != null) {
                lastReturnedCoarseTarget = targetCount;
                return primaryResult;
            }
            // The phase is marked complete only after the traversal returns null, so an exception
            // leaves it to be retried on the next call.
            completePrimaryCoarsePhase(guard);
        }
        if (!state.allCoarseComplete) {
            int[] selected = new int[targetCount];
            Arrays.fill(selected, -1);
            SearchResult<R> allCoarseResult = searchBandOrdinal(
                    0,
                    targetCount,
                    targetCount,
                    selected,
                    TraversalPhase.ALL_COARSE,
                    guard
            );
            verifyCoarsePhaseRevision(guard);
            if (allCoarseResult != null) {
                lastReturnedCoarseTarget = targetCount;
                return allCoarseResult;
            }
            // Completing the all-coarse phase activates every owner page deferred during the
            // coarse passes, so the fine repair pass below can offer their children.
            completeAllCoarsePhase(guard);
        }
        // Passing the guard selects FINE_REPAIR, which puts fine children before coarse centers
        // and keeps checking the coarse revision.
        return searchMixedBand(targetCount, targetCount, guard);
    }

    /**
     * Checks the authority's ready-made proposal in its given order. Each entry must pass the
     * cached-reject and cheap checks against the entries before it, the whole proposal must have
     * no terminal conflict, and every exact decision must accept. Any failure returns null so that
     * the caller falls back to the traversal; an exact reject still defers its owner page. Budget
     * overruns, unknown decisions and revision changes throw.
     */
    private SearchResult<R> searchPrimaryCoarseWitness(int targetCount, CoarsePhaseGuard guard) {
        verifyCoarsePhaseRevision(guard);
        int[] witness = Objects.requireNonNull(
                authority.primaryCoarseWitness(targetCount),
                "primaryCoarseWitness"
        ).clone();
        // An empty witness, which is the default, means that no witness is offered.
        if (witness.length == 0) {
            return null;
        }
        if (witness.length != targetCount) {
            throw new IllegalArgumentException("primaryCoarseWitness differs from its bound target");
        }
        int[] selected = new int[targetCount];
        Arrays.fill(selected, -1);
        for (int ordinal = 0; ordinal < targetCount; ordinal++) {
            verifyCoarsePhaseRevision(guard);
            int candidateId = witness[ordinal];
            int owner = ownerIndex(candidateId);
            if (owner < 0 || owner >= ownerCount) {
                throw new IllegalArgumentException("primaryCoarseWitness contains an out-of-range owner " + owner);
            }
            // Each witness entry counts as one visited state against the shared budget.
            if (statesVisited >= maximumStates) {
                throw unknown("state-budget", targetCount);
            }
            statesVisited++;
            if (isCachedRejected(ordinal, candidateId, selected, ordinal, targetCount)
                    || !authority.cheapSupported(ordinal, candidateId)
                    || !authority.cheapCompatible(ordinal, candidateId, selected, ordinal)
            ) {
                return null;
            }
            selected[ordinal] = candidateId;
        }
        int terminalConflictDepth = authority.terminalConflictDepth(selected, targetCount);
        verifyCoarsePhaseRevision(guard);
        validateTerminalConflictDepth(terminalConflictDepth, targetCount);
        if (terminalConflictDepth >= 0) {
            return null;
        }
        terminalProposals++;
        try {
            // deferCoarse is true, so an exact reject defers the owner page; the Backjump it
            // throws is caught below and becomes null.
            return validateCompleteProposal(selected, targetCount, true, guard);
        } catch (Backjump ignored) {
            return null;
        }
    }

    /**
     * Searches without coarse phases, in MIXED_FINE order, for a proposal whose length lies
     * between the two bounds. A proposal grows past minimumTargetCount toward maximumTargetCount
     * only while the terminal check reports a conflict.
     */
    SearchResult<R> searchBand(int minimumTargetCount, int maximumTargetCount) {
        validateTargetBand(minimumTargetCount, maximumTargetCount);
        lastReturnedCoarseTarget = -1;
        return searchMixedBand(minimumTargetCount, maximumTargetCount, null);
    }

    /**
     * Activates the leading initialOwnerPageCount owners of the expansion order, then alternates
     * full passes with single activations. Example: expansion order [4, 1, 7], initial count 1,
     * owner 1 already active. The first pass offers fine children of pages 4 and 1; after it
     * fails, owner 1 is skipped and 7 is activated. If that pass also fails,
     * CompleteSearchExhaustedException is thrown.
     */
    private SearchResult<R> searchMixedBand(int minimumTargetCount, int maximumTargetCount, CoarsePhaseGuard guard) {
        verifyCoarsePhaseRevision(guard);
        int[] owners = validatedOwnerOrder(
                authority.expansionOwnerOrder(maximumTargetCount),
                "expansionOwnerOrder"
        );
        // The initial count is requested for minimumTargetCount, while the expansion order was
        // requested for maximumTargetCount.
        int initialOwnerPageCount = authority.initialOwnerPageCount(minimumTargetCount);
        if (initialOwnerPageCount < 0 || initialOwnerPageCount > owners.length) {
            throw new IllegalArgumentException(
                    "initialOwnerPageCount escaped expansionOwnerOrder: " + initialOwnerPageCount
            );
        }
        verifyCoarsePhaseRevision(guard);
        for (int index = 0; index < initialOwnerPageCount; index++) {
            activateOwner(owners[index]);
        }
        int nextOwnerPage = initialOwnerPageCount;
        // Each pass restarts at ordinal 0 with fresh slots. Cache entries and activations from
        // earlier passes persist, so later passes skip cached rejects and see more pages.
        while (true) {
            int[] selected = new int[maximumTargetCount];
            Arrays.fill(selected, -1);
            SearchResult<R> result = searchBandOrdinal(
                    0,
                    minimumTargetCount,
                    maximumTargetCount,
                    selected,
                    guard == null ? TraversalPhase.MIXED_FINE : TraversalPhase.FINE_REPAIR,
                    guard
            );
            if (result != null) {
                return result;
            }
            // This skips owners that are already active, for example those activated by exact
            // rejects in the failed pass, so each iteration activates a page that is new.
            while (nextOwnerPage < owners.length && activatedOwnerPages[owners[nextOwnerPage]]) {
                nextOwnerPage++;
            }
            // Exhaustion is reported only after every owner in the expansion order is active and a
            // pass has still failed.
            if (nextOwnerPage >= owners.length) {
                String scope = minimumTargetCount == maximumTargetCount
                        ? "targetCount=" + minimumTargetCount
                        : "targetBand=" + minimumTargetCount + ".." + maximumTargetCount;
                throw new CompleteSearchExhaustedException(
                        "LAZY_C3_COMPLETE_CANDIDATE_EXHAUSTION:" + scope
                );
            }
            verifyCoarsePhaseRevision(guard);
            activateOwner(owners[nextOwnerPage++]);
        }
    }

    /**
     * Requires 1 <= minimum <= maximum <= maximumTargets.
     */
    private void validateTargetBand(int minimumTargetCount, int maximumTargetCount) {
        if (minimumTargetCount <= 0 || minimumTargetCount > maximumTargets) {
            throw new IllegalArgumentException("minimumTargetCount must be in 1.." + maximumTargets);
        }
        if (maximumTargetCount < minimumTargetCount || maximumTargetCount > maximumTargets) {
            throw new IllegalArgumentException(
                    "maximumTargetCount must be in minimumTargetCount.." + maximumTargets
            );
        }
    }

    /**
     * Returns the state for targetCount at the current coarse revision. A state from an older
     * revision is replaced by a fresh one. Its phase flags start false, but it keeps a copy of the
     * deferred owner pages, so a revision change reruns the coarse phases without losing the
     * deferrals.
     */
    private CoarsePhaseState coarsePhaseState(int targetCount) {
        long currentRevision = authority.coarsePhaseRevision();
        CoarsePhaseState existing = coarsePhaseStates.get(targetCount);
        if (existing != null && existing.revision == currentRevision) {
            return existing;
        }
        BitSet carried = existing == null ? new BitSet(ownerCount) : (BitSet) existing.deferredOwnerPages.clone();
        CoarsePhaseState newState = new CoarsePhaseState(currentRevision, carried);
        coarsePhaseStates.put(targetCount, newState);
        return newState;
    }

    /**
     * Does nothing without a guard. On a changed revision, it stores a replacement state before
     * throwing, so the next search for this target count restarts its coarse phases at the new
     * revision with the deferred pages kept.
     */
    private void verifyCoarsePhaseRevision(CoarsePhaseGuard guard) {
        if (guard == null) {
            return;
        }
        long currentRevision = authority.coarsePhaseRevision();
        if (currentRevision == guard.state.revision) {
            return;
        }
        CoarsePhaseState replacement = new CoarsePhaseState(currentRevision, (BitSet) guard.state.deferredOwnerPages.clone());
        coarsePhaseStates.put(guard.targetCount, replacement);
        throw unknown(
                "coarse-phase-revision-changed:expected=" + guard.state.revision + ",actual=" + currentRevision,
                guard.targetCount
        );
    }

    private void completePrimaryCoarsePhase(CoarsePhaseGuard guard) {
        verifyCoarsePhaseRevision(guard);
        guard.state.primaryComplete = true;
    }

    /**
     * Requires the primary phase to be complete first. Activates the deferred owner pages in
     * ascending index order, then clears the set.
     */
    private void completeAllCoarsePhase(CoarsePhaseGuard guard) {
        verifyCoarsePhaseRevision(guard);
        if (!guard.state.primaryComplete) {
            throw new IllegalStateException("all-coarse phase cannot complete before its primary fast pass");
        }
        guard.state.allCoarseComplete = true;
        int owner = guard.state.deferredOwnerPages.nextSetBit(0);
        while (owner >= 0) {
            activateOwner(owner);
            owner = guard.state.deferredOwnerPages.nextSetBit(owner + 1);
        }
        guard.state.deferredOwnerPages.clear();
    }

    /**
     * Records an externally proven reject under context key 0. It matches lookups only where the
     * authority's exactContextKey yields 0 for that candidate.
     */
    void rejectSelected(int ordinal, int candidateId, String proof) {
        rejectSelected(ordinal, candidateId, 0L, proof);
    }

    /**
     * Context-aware reject: requires the complete proposal, with exactly depth entries and the
     * rejected candidate at its ordinal, and uses the context key the authority derives from it.
     */
    void rejectSelected(int ordinal, int candidateId, int[] selected, int depth, String proof) {
        if (selected == null || selected.length != depth || depth < 1 || depth > maximumTargets
                || ordinal < 0 || ordinal >= depth || selected[ordinal] != candidateId
        ) {
            throw new IllegalArgumentException("contextual selected reject requires its complete proposal");
        }
        // selectedDepth and targetCount both equal depth, just as resolveExact passes them for a
        // complete proposal.
        long exactContextKey = authority.exactContextKey(ordinal, candidateId, selected, depth, depth);
        rejectSelected(ordinal, candidateId, exactContextKey, proof);
    }

    /**
     * Shared reject path. It caches the reject under the current authority revision; resolveExact
     * serves cached rejects at any revision. Then it defers the owner page into the coarse state
     * of the last coarse result, or otherwise activates the page at once.
     */
    private void rejectSelected(int ordinal, int candidateId, long exactContextKey, String proof) {
        if (ordinal < 0 || ordinal >= maximumTargets) {
            throw new IllegalArgumentException("ordinal must be in 0.." + (maximumTargets - 1));
        }
        validateCandidateId(candidateId);
        // A null or blank proof throws before anything is cached.
        String requiredProof = requireNonBlank(proof, "proof");
        putCache(
                new CacheKey(planningInputsHash, ordinal, candidateId, exactContextKey),
                CachedDecision.rejected(authority.revision(), requiredProof)
        );
        if (authority.coarseTerminalPhaseRequired() && lastReturnedCoarseTarget >= 0) {
            coarsePhaseState(lastReturnedCoarseTarget).deferredOwnerPages.set(ownerIndex(candidateId));
            return;
        }
        activateOwner(ownerIndex(candidateId));
    }

    /**
     * Snapshot of the counters; cacheEntries is the current cache size, not a running count.
     */
    Diagnostics diagnostics() {
        return new Diagnostics(
                statesVisited,
                exactCalls,
                terminalProposals,
                cacheHits,
                cacheMisses,
                cacheEvictions,
                exactCache.size(),
                activatedOwnerPageCount,
                materializedChildren
        );
    }

    /**
     * Lists the activated owner indexes in ascending order. The length check ties the array scan
     * to activatedOwnerPageCount.
     */
    int[] activatedOwnerIndexes() {
        int[] result = new int[activatedOwnerPageCount];
        int index = 0;
        for (int owner = 0; owner < activatedOwnerPages.length; owner++) {
            if (activatedOwnerPages[owner]) {
                result[index++] = owner;
            }
        }
        if (index != result.length) {
            throw new IllegalStateException("lazy C3 activated-owner count drifted from its page authority");
        }
        return result;
    }

    /**
     * Packs an owner and a child into one id; for example, owner 3 with child 7 gives 3 * 256 + 7
     * = 775.
     */
    static int candidateId(int ownerIndex, int childIndex) {
        if (ownerIndex < 0 || ownerIndex > MAXIMUM_OWNER_INDEX) {
            throw new IllegalArgumentException("ownerIndex must be in 0.." + MAXIMUM_OWNER_INDEX);
        }
        if (childIndex < 0 || childIndex >= CHILD_COUNT) {
            throw new IllegalArgumentException("childIndex must be in 0..255");
        }
        return (ownerIndex << CHILD_BITS) | childIndex;
    }

    /**
     * Inverse of candidateId for the owner part: 775 >>> 8 = 3. Negative ids throw.
     */
    static int ownerIndex(int candidateId) {
        if (candidateId < 0) {
            throw new IllegalArgumentException("candidateId must be non-negative");
        }
        return candidateId >>> CHILD_BITS;
    }

    /**
     * Keeps the low eight bits: 775 & 255 = 7.
     */
    static int childIndex(int candidateId) {
        if (candidateId < 0) {
            throw new IllegalArgumentException("candidateId must be non-negative");
        }
        return candidateId & CHILD_MASK;
    }

    private SearchResult<R> searchOrdinal(int ordinal, int targetCount, int[] selected) {
        int[] owners = validatedOwnerOrder(
                authority.coarseCentersVisible() && !authority.finePagesBeforeCoarseCenters()
                        ? authority.ownerOrder(ordinal, selected, ordinal)
                        : authority.activatedOwnerOrder(
                                ordinal,
                                selected,
                                ordinal,
                                activatedOwnerIndexes()
                        ),
                "ownerOrder"
        );
        CandidateCursor cursor = new CandidateCursor(owners, ordinal, selected, ordinal);
        while (cursor.hasNext()) {
            if (statesVisited >= maximumStates) {
                throw unknown("state-budget", targetCount);
            }
            int candidateId = cursor.next();
            statesVisited++;
            if (isCachedRejected(ordinal, candidateId, selected, ordinal, targetCount)) {
                continue;
            }
            if (!authority.cheapSupported(ordinal, candidateId)
                    || !authority.cheapCompatible(ordinal, candidateId, selected, ordinal)
            ) {
                continue;
            }
            selected[ordinal] = candidateId;
            try {
                if (ordinal + 1 < targetCount) {
                    SearchResult<R> result = searchOrdinal(ordinal + 1, targetCount, selected);
                    if (result != null) {
                        return result;
                    }
                } else {
                    int terminalConflictDepth = authority.terminalConflictDepth(selected, targetCount);
                    validateTerminalConflictDepth(terminalConflictDepth, targetCount);
                    if (terminalConflictDepth >= 0) {
                        throw new Backjump(terminalConflictDepth);
                    }
                    terminalProposals++;
                    return validateCompleteProposal(selected, targetCount);
                }
            } catch (Backjump jump) {
                if (jump.depth() < ordinal) {
                    throw jump;
                }
                if (jump.depth() > ordinal) {
                    throw new IllegalStateException(
                            "backjump skipped its target frame: target=" + jump.depth() + ";frame=" + ordinal
                    );
                }
            } finally {
                selected[ordinal] = -1;
            }
        }
        return null;
    }

    /**
     * Depth-first step for one position. The cursor supplies candidates in phase order; each one
     * counts against the state budget and is skipped if cached as rejected or if it fails a cheap
     * check, and otherwise it is placed and extended. Once targetCount positions are filled, a
     * conflict-free proposal goes to exact validation. A conflicting one first tries longer
     * proposals up to maximumTargetCount, then backjumps to the conflict ordinal. Returns null
     * when the cursor runs out.
     */
    private SearchResult<R> searchBandOrdinal(
            int ordinal,
            int targetCount,
            int maximumTargetCount,
            int[] selected,
            TraversalPhase phase,
            CoarsePhaseGuard guard
    ) {
        verifyCoarsePhaseRevision(guard);
        int[] owners = validatedOwnerOrder(
                switch (phase) {
                    case PRIMARY_COARSE -> authority.primaryCoarseOwnerOrder(ordinal, selected, ordinal);
                    case ALL_COARSE -> authority.ownerOrder(ordinal, selected, ordinal);
                    case MIXED_FINE, FINE_REPAIR -> authority.coarseCentersVisible()
                            && !authority.finePagesBeforeCoarseCenters()
                            ? authority.ownerOrder(ordinal, selected, ordinal)
                            : authority.activatedOwnerOrder(
                                    ordinal,
                                    selected,
                                    ordinal,
                                    activatedOwnerIndexes()
                            );
                },
                "ownerOrder"
        );
        verifyCoarsePhaseRevision(guard);
        // The coarse phases walk coarse child orders only, and FINE_REPAIR puts fine children
        // before coarse centers.
        CandidateCursor cursor = new CandidateCursor(
                owners,
                ordinal,
                selected,
                ordinal,
                phase == TraversalPhase.PRIMARY_COARSE || phase == TraversalPhase.ALL_COARSE,
                phase == TraversalPhase.FINE_REPAIR
        );
        while (cursor.hasNext()) {
            // Checked before every candidate, so a revision change aborts the search before
            // anything further is examined.
            verifyCoarsePhaseRevision(guard);
            if (statesVisited >= maximumStates) {
                throw unknown("state-budget", maximumTargetCount);
            }
            int candidateId = cursor.next();
            statesVisited++;
            if (isCachedRejected(ordinal, candidateId, selected, ordinal, maximumTargetCount)) {
                // In a coarse phase, a cached reject defers its owner page until the all-coarse
                // phase completes.
                if (phase == TraversalPhase.PRIMARY_COARSE || phase == TraversalPhase.ALL_COARSE) {
                    guard.state.deferredOwnerPages.set(ownerIndex(candidateId));
                }
                continue;
            }
            if (!authority.cheapSupported(ordinal, candidateId)
                    || !authority.cheapCompatible(ordinal, candidateId, selected, ordinal)
            ) {
                continue;
            }
            // The finally block resets this slot to -1 on every exit, including continue, return
            // and Backjump, so the array only ever holds the current prefix.
            selected[ordinal] = candidateId;
            try {
                int nextOrdinal = ordinal + 1;
                if (nextOrdinal < targetCount) {
                    SearchResult<R> result = searchBandOrdinal(
                            nextOrdinal,
                            targetCount,
                            maximumTargetCount,
                            selected,
                            phase,
                            guard
                    );
                    if (result != null) {
                        return result;
                    }
                    // Even after continue, the finally block still clears the slot before the next
                    // candidate is tried.
                    continue;
                }
                // The proposal covers only the filled prefix and leaves out the trailing -1 slots.
                int[] proposal = Arrays.copyOf(selected, nextOrdinal);
                int terminalConflictDepth = authority.terminalConflictDepth(proposal, nextOrdinal);
                verifyCoarsePhaseRevision(guard);
                validateTerminalConflictDepth(terminalConflictDepth, nextOrdinal);
                if (terminalConflictDepth < 0) {
                    terminalProposals++;
                    return validateCompleteProposal(
                            proposal,
                            nextOrdinal,
                            phase == TraversalPhase.PRIMARY_COARSE || phase == TraversalPhase.ALL_COARSE,
                            guard
                    );
                }
                // Example: a band of 2..3 and a 2-long proposal that conflicts at depth 0. Each
                // third candidate is tried first. Only if none succeeds is Backjump(0) thrown,
                // which unwinds the ordinal 1 frame and resumes ordinal 0 with its next candidate.
                if (nextOrdinal < maximumTargetCount) {
                    SearchResult<R> extensionResult = searchBandOrdinal(
                            nextOrdinal,
                            targetCount,
                            maximumTargetCount,
                            selected,
                            phase,
                            guard
                    );
                    if (extensionResult != null) {
                        return extensionResult;
                    }
                }
                throw new Backjump(terminalConflictDepth);
            } catch (Backjump jump) {
                if (jump.depth() < ordinal) {
                    throw jump;
                }
                if (jump.depth() > ordinal) {
                    throw new IllegalStateException(
                            "backjump skipped its target frame: target=" + jump.depth() + ";frame=" + ordinal
                    );
                }
            } finally {
                selected[ordinal] = -1;
            }
        }
        return null;
    }

    /**
     * Accepts -1 for no conflict or an ordinal inside the proposal; for 3 positions, that is 0..2.
     */
    private static void validateTerminalConflictDepth(int terminalConflictDepth, int targetCount) {
        if (terminalConflictDepth < -1 || terminalConflictDepth >= targetCount) {
            throw new IllegalStateException(
                    "terminalConflictDepth out of range: " + terminalConflictDepth
            );
        }
    }

    /**
     * The fine-phase form, in which a reject activates the owner page and no revision guard
     * applies.
     */
    private SearchResult<R> validateCompleteProposal(int[] selected, int targetCount) {
        return validateCompleteProposal(selected, targetCount, false, null);
    }

    /**
     * Requests an exact decision for each position in order and collects the accept receipts in
     * that same order. The first reject records the owner page, deferred or activated, and throws
     * Backjump to that ordinal so that the search replaces that position and everything after it.
     * An unknown decision ends the search with PlanningUnknownException.
     */
    private SearchResult<R> validateCompleteProposal(
            int[] selected,
            int targetCount,
            boolean deferCoarse,
            CoarsePhaseGuard guard
    ) {
        ArrayList<R> receipts = new ArrayList<>(targetCount);
        for (int ordinal = 0; ordinal < targetCount; ordinal++) {
            verifyCoarsePhaseRevision(guard);
            int candidateId = selected[ordinal];
            ExactDecision<R> decision = resolveExact(ordinal, candidateId, selected, targetCount, guard);
            verifyCoarsePhaseRevision(guard);
            switch (decision.status()) {
                case ACCEPT -> receipts.add(decision.receipt());
                case REJECT -> {
                    if (deferCoarse) {
                        guard.state.deferredOwnerPages.set(ownerIndex(candidateId));
                    } else {
                        activateOwner(ownerIndex(candidateId));
                    }
                    throw new Backjump(ordinal);
                }
                case UNKNOWN -> throw unknown(decision.reason(), targetCount);
            }
        }
        // The result constructor copies the ids and receipts.
        return new SearchResult<>(targetCount, selected, receipts);
    }

    /**
     * Serves a cached reject at any revision, but a cached accept only at the current authority
     * revision; otherwise it calls authority.exact within the call budget. The decision must carry
     * the revision read before the call. A mismatch is a PlanningUnknownException under a coarse
     * guard and an IllegalStateException otherwise. Unknown decisions are neither cached nor
     * counted per ordinal.
     */
    private ExactDecision<R> resolveExact(
            int ordinal,
            int candidateId,
            int[] selected,
            int targetCount,
            CoarsePhaseGuard guard
    ) {
        long exactContextKey = authority.exactContextKey(
                ordinal,
                candidateId,
                selected,
                targetCount,
                targetCount
        );
        CacheKey key = new CacheKey(planningInputsHash, ordinal, candidateId, exactContextKey);
        // Read before the call so that a revision change during exact() is detected below.
        long revision = authority.revision();
        CachedDecision<R> cached = exactCache.get(key);
        if (cached != null && (cached.status() == Status.REJECT || cached.revision() == revision)) {
            cacheHits++;
            return cached.toDecision();
        }

        cacheMisses++;
        if (exactCalls >= maximumExactCalls) {
            throw unknown("exact-call-budget", targetCount);
        }
        exactCalls++;
        ExactDecision<R> decision = Objects.requireNonNull(
                authority.exact(ordinal, candidateId, selected, targetCount),
                "authority exact decision"
        );
        if (decision.revision() != revision) {
            if (guard != null) {
                throw unknown(
                        "exact-authority-revision-changed:expected=" + revision
                                + ",actual=" + decision.revision(),
                        targetCount
                );
            }
            throw new IllegalStateException(
                    "exact authority revision changed during call: expected="
                            + revision
                            + ";actual=" + decision.revision()
            );
        }
        verifyCoarsePhaseRevision(guard);
        if (decision.status() == Status.ACCEPT) {
            exactAcceptsByOrdinal[ordinal]++;
        } else if (decision.status() == Status.REJECT) {
            exactRejectsByOrdinal[ordinal]++;
            // addExact throws on overflow instead of wrapping.
            exactRejectReasons.merge(decision.reason(), 1L, Math::addExact);
        }
        // Unknown decisions are left out of the cache, so the same candidate is asked again next
        // time.
        if (decision.status() != Status.UNKNOWN) {
            putCache(key, CachedDecision.from(decision));
        }
        return decision;
    }

    /**
     * Looks only for a cached reject; a cached accept returns false, so the candidate still goes
     * through the cheap checks. The context key is derived from the prefix depth. Hits count
     * toward cacheHits, but misses here do not count as cacheMisses.
     */
    private boolean isCachedRejected(
            int ordinal,
            int candidateId,
            int[] selected,
            int selectedDepth,
            int targetCount
    ) {
        long exactContextKey = authority.exactContextKey(
                ordinal,
                candidateId,
                selected,
                selectedDepth,
                targetCount
        );
        CachedDecision<R> cached = exactCache.get(new CacheKey(
                planningInputsHash,
                ordinal,
                candidateId,
                exactContextKey
        ));
        if (cached == null || cached.status() != Status.REJECT) {
            return false;
        }
        cacheHits++;
        return true;
    }

    /**
     * Evicts in first-in, first-out order: when a new key arrives at capacity, the oldest inserted
     * entry is removed. Replacing an existing key neither evicts anything nor moves the key in
     * that order. For example, with capacity 2 and A then B cached, putting C removes A.
     */
    private void putCache(CacheKey key, CachedDecision<R> decision) {
        if (cacheCapacity == 0) {
            return;
        }
        if (!exactCache.containsKey(key) && exactCache.size() >= cacheCapacity) {
            var iterator = exactCache.entrySet().iterator();
            if (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
                cacheEvictions++;
            }
        }
        exactCache.put(key, decision);
    }

    /**
     * Returns a copy after checking that each owner is in range and appears at most once. The
     * order may list fewer owners than ownerCount, or none.
     */
    private int[] validatedOwnerOrder(int[] ownerOrder, String name) {
        Objects.requireNonNull(ownerOrder, name);
        int[] copy = ownerOrder.clone();
        boolean[] seen = new boolean[ownerCount];
        for (int owner : copy) {
            if (owner < 0 || owner >= ownerCount) {
                throw new IllegalArgumentException(name + " contains out-of-range owner " + owner);
            }
            if (seen[owner]) {
                throw new IllegalArgumentException(name + " contains duplicate owner " + owner);
            }
            seen[owner] = true;
        }
        return copy;
    }

    /**
     * ownerIndex already rejects negative ids; this adds the upper bound for this search.
     */
    private void validateCandidateId(int candidateId) {
        int owner = ownerIndex(candidateId);
        if (owner >= ownerCount) {
            throw new IllegalArgumentException("candidate owner is outside this search: " + owner);
        }
    }

    /**
     * Repeated calls for the same owner change nothing, which keeps activatedOwnerPageCount equal
     * to the number of set entries.
     */
    private void activateOwner(int ownerIndex) {
        if (!activatedOwnerPages[ownerIndex]) {
            activatedOwnerPages[ownerIndex] = true;
            activatedOwnerPageCount++;
        }
    }

    /**
     * Builds the exception message from the budgets and per-ordinal counters; a blank reason
     * throws IllegalArgumentException instead.
     */
    private PlanningUnknownException unknown(String reason, int targetCount) {
        return new PlanningUnknownException(
                "LAZY_C3_PLANNING_UNKNOWN:"
                        + "reason=" + requireNonBlank(reason, "reason")
                        + ";targetCount=" + targetCount
                        + ";states=" + statesVisited + "/" + maximumStates
                        + ";exactCalls=" + exactCalls + "/" + maximumExactCalls
                        + ";acceptsByOrdinal=" + Arrays.toString(exactAcceptsByOrdinal)
                        + ";rejectsByOrdinal=" + Arrays.toString(exactRejectsByOrdinal)
                        + ";rejectReasons=" + exactRejectReasons
        );
    }

    /**
     * A null value throws NullPointerException and a blank value throws IllegalArgumentException.
     */
    private static String requireNonBlank(String value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isBlank()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return value;
    }

    /**
     * Supplies orders, cheap checks, conflict depths and exact decisions. The search validates and
     * copies the owner and child orders before use. Each selected argument is the search's working
     * array, in which slots at or after selectedDepth hold -1.
     */
    interface Authority<R> {
        /** Owner pages in the order the search visits them at the given ordinal. */
        int[] ownerOrder(int ordinal, int[] selected, int selectedDepth);

        /**
         * The empty default means the primary coarse pass offers no candidates and returns null at
         * once.
         */
        default int[] primaryCoarseOwnerOrder(int ordinal, int[] selected, int selectedDepth) {
            return new int[0];
        }

        /** Complete proposal tried before the primary coarse traversal; empty means none. */
        default int[] primaryCoarseWitness(int targetCount) {
            return new int[0];
        }

        /** Whether coarse candidates (child 0 of an owner) are offered. */
        default boolean coarseCentersVisible() {
            return true;
        }

        /** Whether fine children of activated owners are offered before coarse candidates. */
        default boolean finePagesBeforeCoarseCenters() {
            return false;
        }

        /**
         * Whether an upstream coarse phase is already complete.
         *
         * <p>Required unless coarse candidates are visible and not preceded by fine pages.</p>
         */
        default boolean upstreamCoarsePhaseComplete() {
            return false;
        }

        /** Whether single-target searches run the primary and all-coarse phases before the fine phase. */
        default boolean coarseTerminalPhaseRequired() {
            return false;
        }

        /** Child indexes offered for an owner during the coarse-only passes. */
        default int[] coarseChildOrder(int ownerIndex, int ordinal, int[] selected, int selectedDepth) {
            // By default only the coarse center, child 0, is offered.
            return new int[] {0};
        }

        /** Revision of the coarse-phase state; a change aborts a running coarse search. */
        default long coarsePhaseRevision() {
            // By default this follows the exact revision.
            return revision();
        }

        /** Context part of the cache key for exact decisions. */
        default long exactContextKey(
                int ordinal,
                int candidateId,
                int[] selected,
                int selectedDepth,
                int targetCount
        ) {
            // A constant key makes the cache entries depend only on the ordinal and the candidate
            // id.
            return 0L;
        }

        /** Owner order restricted to the activated owner pages, keeping the order of {@link #ownerOrder}. */
        default int[] activatedOwnerOrder(
                int ordinal,
                int[] selected,
                int selectedDepth,
                int[] activatedOwners
        ) {
            // Filters the canonical order by membership, so the result follows ownerOrder rather
            // than the ascending activated list.
            int[] canonicalOrder = ownerOrder(ordinal, selected, selectedDepth);
            BitSet activated = new BitSet();
            for (int owner : activatedOwners) {
                activated.set(owner);
            }
            IntArrayList order = new IntArrayList(activatedOwners.length);
            for (int owner : canonicalOrder) {
                if (activated.get(owner)) {
                    order.add(owner);
                }
            }
            return order.toIntArray();
        }

        /** Owners whose pages may be activated, in activation order. */
        default int[] expansionOwnerOrder(int targetCount) {
            // With the empty default, searchMixedBand has nothing to activate and throws
            // exhaustion after its first failed pass.
            return new int[0];
        }

        /** Number of leading expansion owners activated before the first pass. */
        default int initialOwnerPageCount(int targetCount) {
            return 0;
        }

        /** Default order of fine children: 1..255. */
        default int[] fineChildOrder(int ownerIndex, int ordinal, int[] selected, int selectedDepth) {
            // Fills slots 0..254 with children 1..255.
            int[] children = new int[CHILD_COUNT - 1];
            for (int child = 0; child < children.length; child++) {
                children[child] = child + 1;
            }
            return children;
        }

        /** Fast check of a single candidate. */
        boolean cheapSupported(int ordinal, int candidateId);

        /** Fast compatibility check against the current selected prefix. */
        boolean cheapCompatible(int ordinal, int candidateId, int[] selected, int selectedDepth);

        /**
         * Ordinal to backjump to for a conflicting complete proposal, or {@code -1} when there is no
         * conflict.
         */
        int terminalConflictDepth(int[] selected, int targetCount);

        /** Revision of the exact authority; exact decisions must carry it. */
        long revision();

        /** Exact validation of one selected candidate within a complete proposal. */
        ExactDecision<R> exact(int ordinal, int candidateId, int[] proposal, int targetCount);
    }

    enum Status {
        ACCEPT,
        REJECT,
        UNKNOWN
    }

    /**
     * PRIMARY_COARSE and ALL_COARSE walk coarse child orders only and defer the owner pages of
     * rejected candidates. MIXED_FINE is the plain band search, and FINE_REPAIR is the guarded
     * fine pass after the coarse phases, with fine children first.
     */
    private enum TraversalPhase {
        PRIMARY_COARSE,
        ALL_COARSE,
        MIXED_FINE,
        FINE_REPAIR
    }

    /**
     * An accept must carry a receipt and no reason, while a reject or unknown must carry a
     * non-blank reason and no receipt.
     */
    record ExactDecision<R>(Status status, long revision, R receipt, String reason) {
        ExactDecision {
            Objects.requireNonNull(status, "status");
            switch (status) {
                case ACCEPT -> {
                    Objects.requireNonNull(receipt, "receipt");
                    if (reason != null) {
                        throw new IllegalArgumentException("accepted decision must not carry a reason");
                    }
                }
                case REJECT, UNKNOWN -> {
                    if (receipt != null) {
                        throw new IllegalArgumentException(status + " decision must not carry a receipt");
                    }
                    requireNonBlank(reason, "reason");
                }
            }
        }

        static <R> ExactDecision<R> accept(long revision, R receipt) {
            return new ExactDecision<>(Status.ACCEPT, revision, receipt, null);
        }

        static <R> ExactDecision<R> reject(long revision, String reason) {
            return new ExactDecision<>(Status.REJECT, revision, null, reason);
        }

        static <R> ExactDecision<R> unknown(long revision, String reason) {
            return new ExactDecision<>(Status.UNKNOWN, revision, null, reason);
        }
    }

    /**
     * Copies the ids and receipts and requires both to hold exactly targetCount entries;
     * List.copyOf also rejects null receipts.
     */
    record SearchResult<R>(int targetCount, int[] candidateIds, List<R> receipts) {
        SearchResult {
            if (targetCount <= 0) {
                throw new IllegalArgumentException("targetCount must be positive");
            }
            candidateIds = candidateIds.clone();
            receipts = List.copyOf(receipts);
            if (candidateIds.length != targetCount || receipts.size() != targetCount) {
                throw new IllegalArgumentException("result cardinality must equal targetCount");
            }
        }

        @Override
        public int[] candidateIds() {
            return candidateIds.clone();
        }
    }

    record Diagnostics(
            long statesVisited,
            long exactCalls,
            long terminalProposals,
            long cacheHits,
            long cacheMisses,
            long cacheEvictions,
            int cacheEntries,
            int activatedOwnerPages,
            long materializedChildren
    ) {
    }

    /**
     * Signals an undetermined answer: a budget ran out, the authority answered unknown, or a
     * revision changed mid-search.
     */
    static final class PlanningUnknownException extends RuntimeException {
        PlanningUnknownException(String message) {
            super(message);
        }
    }

    /**
     * Thrown when every owner in the expansion order is active and a full pass still finds no
     * proposal.
     */
    static final class CompleteSearchExhaustedException extends RuntimeException {
        CompleteSearchExhaustedException(String message) {
            super(message);
        }
    }

    private record CacheKey(String planningInputsHash, int ordinal, int candidateId, long exactContextKey) {
    }

    /**
     * Ties a running coarse search to the state it started with, so that revision checks compare
     * against that state's revision.
     */
    private record CoarsePhaseGuard(int targetCount, CoarsePhaseState state) {
    }

    /** Coarse phase progress and deferred owner pages of one target count at one coarse revision. */
    private static final class CoarsePhaseState {
        private final long revision;
        /**
         * Owner pages whose activation waits until the all-coarse phase completes.
         */
        private final BitSet deferredOwnerPages;
        private boolean primaryComplete;
        private boolean allCoarseComplete;

        private CoarsePhaseState(long revision, BitSet deferredOwnerPages) {
            this.revision = revision;
            this.deferredOwnerPages = deferredOwnerPages;
        }
    }

    /**
     * Stored form of an accept or reject; toDecision rebuilds it through ExactDecision's checks.
     */
    private record CachedDecision<R>(Status status, long revision, R receipt, String reason) {
        private static <R> CachedDecision<R> from(ExactDecision<R> decision) {
            return new CachedDecision<>(decision.status(), decision.revision(), decision.receipt(), decision.reason());
        }

        private static <R> CachedDecision<R> rejected(long revision, String reason) {
            return new CachedDecision<>(Status.REJECT, revision, null, reason);
        }

        private ExactDecision<R> toDecision() {
            return new ExactDecision<>(status, revision, receipt, reason);
        }
    }

    /**
     * Control-flow exception that carries the ordinal at which the search resumes. Turning off
     * suppression and stack traces in the super call makes it cheap to throw.
     */
    private static final class Backjump extends RuntimeException {
        private final int depth;

        private Backjump(int depth) {
            super(null, null, false, false);
            this.depth = depth;
        }

        private int depth() {
            return depth;
        }
    }

    /**
     * Lazy iterator over the candidate ids for one position. In coarse-only mode it walks each
     * owner's coarse child order. Otherwise it yields child 0 of each owner and the fine children
     * of activated owners, with centers first unless fineFirst is set. For example, owners [3, 5]
     * with only 5 activated give 768 and 1280, then 1281 to 1535 in the default fine order.
     */
    private final class CandidateCursor {
        private final int[] owners;
        private final int ordinal;
        private final int[] selected;
        private final int selectedDepth;
        private final boolean fineFirst;
        private final boolean coarseOnly;
        private int coarseIndex;
        private int coarseChildIndex;
        private int[] coarseChildren;
        private int fineOwnerIndex;
        private int fineChildIndex;
        private int[] fineChildren;
        /**
         * Holds the candidate found by hasNext and not yet taken by next, or null when there is
         * none, so that repeated hasNext calls do not advance.
         */
        private Integer prepared;

        private CandidateCursor(int[] owners, int ordinal, int[] selected, int selectedDepth) {
            this(owners, ordinal, selected, selectedDepth, false, false);
        }

        private CandidateCursor(
                int[] owners,
                int ordinal,
                int[] selected,
                int selectedDepth,
                boolean coarseOnly,
                boolean fineFirst
        ) {
            this.owners = owners;
            this.ordinal = ordinal;
            this.selected = selected;
            this.selectedDepth = selectedDepth;
            // The authority's setting forces fine-first order in every non-coarse phase.
            this.fineFirst = fineFirst || authority.finePagesBeforeCoarseCenters();
            this.coarseOnly = coarseOnly;
            // Moving the coarse index past the end hides every coarse center outside coarse-only
            // mode.
            if (!coarseOnly && !authority.coarseCentersVisible()) {
                coarseIndex = owners.length;
            }
        }

        private boolean hasNext() {
            if (prepared != null) {
                return true;
            }
            if (coarseOnly) {
                while (coarseIndex < owners.length) {
                    int owner = owners[coarseIndex];
                    // The child order is fetched once per owner and dropped when the cursor moves
                    // to the next owner.
                    if (coarseChildren == null) {
                        coarseChildren = validatedCoarseChildOrder(
                                authority.coarseChildOrder(owner, ordinal, selected, selectedDepth)
                        );
                    }
                    if (coarseChildIndex < coarseChildren.length) {
                        int childIndex = coarseChildren[coarseChildIndex++];
                        prepared = candidateId(owner, childIndex);
                        // Only nonzero coarse children count as materialized.
                        if (childIndex != 0) {
                            materializedChildren++;
                        }
                        return true;
                    }
                    coarseIndex++;
                    coarseChildIndex = 0;
                    coarseChildren = null;
                }
                return false;
            }
            if (!fineFirst && coarseIndex < owners.length) {
                prepared = candidateId(owners[coarseIndex++], 0);
                return true;
            }
            while (fineOwnerIndex < owners.length) {
                int owner = owners[fineOwnerIndex];
                // Activation is read when the cursor reaches this owner, so a page activated
                // earlier in the same pass is still offered here.
                if (!activatedOwnerPages[owner]) {
                    fineOwnerIndex++;
                    fineChildIndex = 0;
                    fineChildren = null;
                    continue;
                }
                if (fineChildren == null) {
                    fineChildren = validatedFineChildOrder(authority.fineChildOrder(
                            owner,
                            ordinal,
                            selected,
                            selectedDepth
                    ));
                }
                if (fineChildIndex < fineChildren.length) {
                    prepared = candidateId(owner, fineChildren[fineChildIndex++]);
                    materializedChildren++;
                    return true;
                }
                fineOwnerIndex++;
                fineChildIndex = 0;
                fineChildren = null;
            }
            if (fineFirst && coarseIndex < owners.length) {
                prepared = candidateId(owners[coarseIndex++], 0);
                return true;
            }
            return false;
        }

        private int next() {
            if (!hasNext()) {
                throw new IllegalStateException("candidate cursor exhausted");
            }
            int result = prepared;
            prepared = null;
            return result;
        }

        /**
         * The order must be a permutation of 1..255: exactly 255 distinct children, none of them
         * 0.
         */
        private int[] validatedFineChildOrder(int[] childOrder) {
            Objects.requireNonNull(childOrder, "fineChildOrder");
            if (childOrder.length != CHILD_COUNT - 1) {
                throw new IllegalArgumentException("fineChildOrder must contain exactly 255 children");
            }
            int[] copy = childOrder.clone();
            BitSet seen = new BitSet(CHILD_COUNT);
            for (int child : copy) {
                if (child <= 0 || child >= CHILD_COUNT || seen.get(child)) {
                    throw new IllegalArgumentException("fineChildOrder contains invalid child " + child);
                }
                seen.set(child);
            }
            return copy;
        }

        /**
         * Allows up to 256 distinct children in 0..255; an empty order makes the cursor skip that
         * owner.
         */
        private int[] validatedCoarseChildOrder(int[] childOrder) {
            Objects.requireNonNull(childOrder, "coarseChildOrder");
            if (childOrder.length > CHILD_COUNT) {
                throw new IllegalArgumentException("coarseChildOrder exceeds 256 children");
            }
            int[] copy = childOrder.clone();
            BitSet seen = new BitSet(CHILD_COUNT);
            for (int child : copy) {
                if (child < 0 || child >= CHILD_COUNT || seen.get(child)) {
                    throw new IllegalArgumentException("coarseChildOrder contains invalid child " + child);
                }
                seen.set(child);
            }
            return copy;
        }
    }
}
