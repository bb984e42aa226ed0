package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    record FineCspShellCursor(int shellIndex, int skippedShells, int stagedCount) {
        FineCspShellCursor(int shellIndex, int skippedShells) {
            // A cursor built this way has no staged count (-1).
            this(shellIndex, skippedShells, -1);
        }

        FineCspShellCursor {
            // A cursor without a shell (-1) cannot carry a staged count.
            if (shellIndex < -1 || skippedShells < 0 || stagedCount < -1 || (shellIndex < 0 && stagedCount >= 0)) {
                throw new IllegalArgumentException("invalid C3 fine physical-shell cursor");
            }
        }
    }

    interface FineCspShellStage {
        void append(int shell, int physicalSize, int candidate);

        int size();

        int candidate(int index);

        void rank(int index, int order, long sortKey);
    }

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String context);
    }

    record FineCspValueCheck(boolean accepted, long conflictMask) {
        private static final FineCspValueCheck ACCEPTED = new FineCspValueCheck(true, 0L);

        FineCspValueCheck {
            if (conflictMask < 0L) {
                throw new IllegalArgumentException("negative C3 fine CSP value conflict");
            }
            if (accepted && conflictMask != 0L) {
                throw new IllegalArgumentException("accepted C3 fine CSP value cannot carry a conflict");
            }
        }

        static FineCspValueCheck acceptedValue() {
            return ACCEPTED;
        }

        static FineCspValueCheck rejected(long conflictMask) {
            return new FineCspValueCheck(false, conflictMask);
        }
    }

    interface FineCspConstraint {
        FineCspValueCheck checkValue(int depth, int candidate, int[] selectedCandidates, int selectedDepth,
                FineCspWorkCharger work);

        /**
         * By default the forward check reports support without inspecting anything.
         */
        default FineCspForwardCheck forwardCheck(int depth, int[] selectedCandidates, int selectedDepth,
                FineCspWorkCharger work) {
            return FineCspForwardCheck.supported();
        }

        FineCspTerminalCheck terminalAtDepth(int[] selectedCandidates, int depth, FineCspWorkCharger work);

        /**
         * By default the retained depth is ignored and the check falls back to the full depth.
         */
        default FineCspTerminalCheck terminalAtRetainedPrefix(int[] selectedCandidates, int depth, int retainedDepth,
                FineCspWorkCharger work) {
            return terminalAtDepth(selectedCandidates, depth, work);
        }
    }

    interface FineSparseCoverageAuthority {
        List<UsableCell> coverageCells();

        LocalPlaceEnvelope envelopeAtDepth(int depth);

        int candidateX(int candidate);

        int candidateZ(int candidate);

        void requireExactPlacement(int[] selectedCandidates, int selectedDepth);

        long selectedPrefixRevision(int[] selectedCandidates, int selectedDepth);
    }

    public record UsableCell(RegionalSettlementPlan.Point point, int surfaceY, int inlandClearanceBlocks, int suitabilityScore) {

        /**
         * Constructs one analytical cell; its point must lie inside the world border.
         */
        public UsableCell(RegionalSettlementPlan.Point point, int surfaceY, int inlandClearanceBlocks, int suitabilityScore) {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Each coordinate is widened to long before Math.abs, because
            // Math.abs(Integer.MIN_VALUE) stays negative and would pass the check. The bound is
            // inclusive, so ±30,000,000 is accepted.
            if (Math.abs((long) point.x()) > 30_000_000L || Math.abs((long) point.z()) > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
            this.point = point;
            this.surfaceY = surfaceY;
            this.inlandClearanceBlocks = inlandClearanceBlocks;
            this.suitabilityScore = suitabilityScore;
        }
    }

    private static final class FineCspProductionSearch implements FineSparseCoverageAuthority {
        private final ZoneGrid input;
        private final List<UsableCell> coverageCells;
        private final long usableArea;
        private final C3LocalPlaceCatalog catalog;
        private final PlacementContext placements;
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final int minimumTargetCount;
        private final int maximumTargetCount;
        private int activeMinimumTargetCount;
        private int activeMaximumTargetCount;
        private final List<Integer> traderOrdinals;
        private final int[][] traderCandidateOrders;
        private final int[] ordinalByDepth;
        private final int[] depthByOrdinal;
        private final int[] traderIndexByDepth;
        private final long possibleTraderCombinations;
        private final long cacheHitsBeforeSearch;
        private final FineCspArena arena;
        private final FineCspSolver solver;
        private final FineStaticGeometryDomains geometryDomains;
        private final FineGeometryEmptyGroupMemo geometryEmptyGroups;
        private final FinePairNogoodEndpointGuard pairNogoodEndpointGuard;
        private final FineCoveragePrefixMemo coverageMemo;
        private int[] coverageFailureCandidates;
        private final int[] rankingPrefixCandidates;
        private final LocalPlaceEnvelope.PlacedEnvelope[] rankingPrefixEnvelopes;
        private final int[] exactPlacementCandidates;
        private final C3Placement[] exactPlacements;
        private final long[] stagedReachabilityKeys;

        private FineCspProductionSearch(ZoneGrid grid, List<UsableCell> cells, long usableArea,
                C3LocalPlaceCatalog catalog, PlacementContext context, int minimumTargetCount, int maximumTargetCount) {
            input = Objects.requireNonNull(grid, "C3 fine CSP input");
            // The coverage cells are copied once. List.copyOf rejects a null list or null
            // elements.
            coverageCells = List.copyOf(cells);
            this.usableArea = usableArea;
            this.catalog = Objects.requireNonNull(catalog, "C3 fine CSP catalog");
            placements = Objects.requireNonNull(context, "C3 fine CSP placements");
            authority = Objects.requireNonNull(catalog.fineCandidateAuthority(), "C3 fine CSP authority");
            this.minimumTargetCount = minimumTargetCount;
            this.maximumTargetCount = maximumTargetCount;
            activeMinimumTargetCount = minimumTargetCount;
            activeMaximumTargetCount = maximumTargetCount;
            traderOrdinals = C3RegionalRoleSchedule.traderOrdinals(maximumTargetCount);
            // Every trader ordinal must be below the band minimum, so each trader variable exists
            // at every target count the band allows.
            if (traderOrdinals.stream().anyMatch(ordinal -> ordinal >= minimumTargetCount)) {
                throw new IllegalArgumentException("C3 fine CSP band minimum must contain every frozen trader variable");
            }
            traderCandidateOrders = new int[traderOrdinals.size()][];
            int[] supportedCounts = new int[traderCandidateOrders.length];
            for (int traderIndex = 0; traderIndex < traderCandidateOrders.length; traderIndex++) {
                int ordinal = traderOrdinals.get(traderIndex);
                supportedCounts[traderIndex] = authority.supportedCandidateCount(ordinal);
            }
            possibleTraderCombinations = DynamicRegionalPlanner.fineExactCombinationCount(supportedCounts);
            ordinalByDepth = new int[maximumTargetCount];
            depthByOrdinal = new int[maximumTargetCount];
            traderIndexByDepth = new int[maximumTargetCount];
            Arrays.fill(depthByOrdinal, -1);
            Arrays.fill(traderIndexByDepth, -1);
            rankingPrefixCandidates = new int[maximumTargetCount];
            rankingPrefixEnvelopes = new LocalPlaceEnvelope.PlacedEnvelope[maximumTargetCount];
            Arrays.fill(rankingPrefixCandidates, -1);
            exactPlacementCandidates = new int[maximumTargetCount];
            exactPlacements = new C3Placement[maximumTargetCount];
            Arrays.fill(exactPlacementCandidates, -1);
            // Trader variables are decided first, the remaining ordinals follow in order.
            int nextDepth = 0;
            // Trader ordinals take depths 0..T-1 in list order, and the rest follow by ascending
            // ordinal. With maximum 5 and traders [1, 3], ordinalByDepth is [1, 3, 0, 2, 4] and
            // depthByOrdinal is [2, 0, 3, 1, 4].
            for (int traderIndex = 0; traderIndex < traderOrdinals.size(); traderIndex++) {
                int ordinal = traderOrdinals.get(traderIndex);
                ordinalByDepth[nextDepth] = ordinal;
                depthByOrdinal[ordinal] = nextDepth;
                traderIndexByDepth[nextDepth] = traderIndex;
                nextDepth++;
            }
            for (int ordinal = 0; ordinal < maximumTargetCount; ordinal++) {
                if (depthByOrdinal[ordinal] < 0) {
                    ordinalByDepth[nextDepth] = ordinal;
                    depthByOrdinal[ordinal] = nextDepth++;
                }
            }
            // This confirms that every ordinal received exactly one depth before anything is sized
            // from the schedule.
            if (nextDepth != maximumTargetCount) {
                throw new IllegalStateException("C3 fine CSP decision schedule is incomplete");
            }
            int[] shellCapacities = new int[maximumTargetCount];
            for (int depth = 0; depth < maximumTargetCount; depth++) {
                // A trader depth holds a single candidate per shell. Other depths get twice the
                // supported row count, with a minimum of 1. This multiplyExact sits outside the
                // preflight try, so an overflow here surfaces as ArithmeticException.
                shellCapacities[depth] = traderIndexByDepth[depth] >= 0 ? 1
                        : Math.max(1, Math.multiplyExact(authority.supportedRowCount(ordinalByDepth[depth]), 2));
            }
            // The cache hit count is taken before the search, so later counts can be measured
            // against it.
            cacheHitsBeforeSearch = context.cacheHits();
            FineNonTraderWorkBudget budget = context.fineNonTraderWorkBudget();
            budget.recordCspWork(maximumTargetCount, "csp_reachability_handoff_allocation");
            stagedReachabilityKeys = new long[maximumTargetCount];
            long baseBytes = 2048L;
            long geometryDomainBytes = 0L;
            long coverageMemoBytes = 0L;
            long endpointGuardBytes = 0L;
            long emptyGroupBytes = 0L;
            long modeledTotalBytes = 0L;
            boolean directIndex = false;
            try {
                // Fixed reservation: 2048 base bytes, seven int arrays and one long array of
                // maximumTargetCount, one int array per trader, and 96 bytes per target.
                long requiredBytes = Math.addExact(Math.addExact(Math.addExact(Math.addExact(baseBytes,
                        Math.multiplyExact(7L, FinePrimaryDistanceCache.primitiveArrayBytes(maximumTargetCount, 4))),
                        FinePrimaryDistanceCache.primitiveArrayBytes(maximumTargetCount, 8)),
                        FinePrimaryDistanceCache.primitiveArrayBytes(traderCandidateOrders.length, 4)),
                        Math.multiplyExact(96L, maximumTargetCount));
                // Each trader's candidate order is an int array sized by that trader's supported
                // count.
                for (int count : supportedCounts) {
                    requiredBytes = Math.addExact(requiredBytes, FinePrimaryDistanceCache.primitiveArrayBytes(count, 4));
                }
                int shellSlots = 0;
                for (int capacity : shellCapacities) {
                    shellSlots = Math.addExact(shellSlots, capacity);
                }
                // Geometry domains are optional. They are kept only if metadata, required bytes,
                // geometry and both shell arrays fit under the 8388608-byte cap together. A sizing
                // overflow drops them rather than failing.
                try {
                    long geometryBytes = FineStaticGeometryDomains.modeledBytes(maximumTargetCount,
                            authority.candidateCount());
                    long withGeometry = Math.addExact(requiredBytes, geometryBytes);
                    if (Math.addExact(Math.addExact(FineCspArena.modeledMetadataBytes(maximumTargetCount), withGeometry),
                            Math.multiplyExact(2L, FineCspArena.shellArrayBytes(shellSlots))) <= 8388608L) {
                        geometryDomainBytes = geometryBytes;
                        requiredBytes = withGeometry;
                    }
                } catch (ArithmeticException e) {
                    geometryDomainBytes = 0L;
                }
                long coverageRequestBytes = 0L;
                try {
                    // If the coverage memo size overflows, the memo request becomes 0 and no memo
                    // is created.
                    coverageRequestBytes = FineCoveragePrefixMemo.modeledBytes(maximumTargetCount, coverageCells.size());
                } catch (ArithmeticException e) {
                    coverageRequestBytes = 0L;
                }
                long reservedBytes = Math.addExact(Math.addExact(FineCspArena.modeledMetadataBytes(maximumTargetCount),
                        requiredBytes), Math.multiplyExact(2L, FineCspArena.shellArrayBytes(shellSlots)));
                // Optional structures may only use the headroom left under the cap. When the
                // reservation already exceeds the cap, that headroom is 0.
                long optionalBytes = reservedBytes <= 8388608L ? Math.subtractExact(8388608L, reservedBytes) : 0L;
                FineStaticGeometryDomains.OptionalMemoryPlan plan = FineStaticGeometryDomains.optionalMemoryPlan(authority,
                        optionalBytes, coverageRequestBytes, geometryDomainBytes != 0L, budget::recordCspWork);
                coverageMemoBytes = plan.coverageMemoBytes();
                long directIndexBytes = plan.directIndexBytes();
                // Direct-index bytes are added to the geometry-domain bytes. A nonzero direct
                // index therefore also makes the geometry domains get built.
                if (directIndexBytes != 0L) {
                    geometryDomainBytes = Math.addExact(geometryDomainBytes, directIndexBytes);
                    directIndex = true;
                }
                long withOptional = Math.addExact(requiredBytes, Math.addExact(coverageMemoBytes, directIndexBytes));
                // The endpoint guard and empty-group memo are planned from whatever the coverage
                // memo and direct index left over.
                long remainingBytes = Math.subtractExact(Math.subtractExact(optionalBytes, coverageMemoBytes),
                        directIndexBytes);
                FinePairNogoodEndpointGuard.OptionalMemoryPlan guardPlan = FinePairNogoodEndpointGuard.optionalMemoryPlan(
                        maximumTargetCount, authority.candidateCount(), remainingBytes, geometryDomainBytes != 0L);
                endpointGuardBytes = guardPlan.endpointGuardBytes();
                emptyGroupBytes = guardPlan.emptyGroupBytes();
                modeledTotalBytes = Math.addExact(withOptional, Math.addExact(endpointGuardBytes, emptyGroupBytes));
            } catch (ArithmeticException e) {
                // Any overflow in the whole preflight is reported as a performance blocker instead
                // of an ArithmeticException.
                throw FineCspArena.performanceBlocker("arena_preflight", 0L, 64000000L,
                        ";modeled_bytes=overflow;byte_cap=8388608");
            }
            arena = new FineCspArena(shellCapacities, modeledTotalBytes, 8388608L, 64000000L, budget::recordCspWork);
            // Each optional structure is null when its modeled bytes are zero, so every user must
            // check for null.
            if (geometryDomainBytes == 0L) {
                geometryDomains = null;
            } else {
                geometryDomains = new FineStaticGeometryDomains(authority, context.fineForbiddenDeltas, ordinalByDepth,
                        traderIndexByDepth, catalog, arena, directIndex);
            }
            if (emptyGroupBytes == 0L) {
                geometryEmptyGroups = null;
            } else {
                geometryEmptyGroups = new FineGeometryEmptyGroupMemo(maximumTargetCount, authority.candidateCount(),
                        arena);
            }
            if (endpointGuardBytes == 0L) {
                pairNogoodEndpointGuard = null;
            } else {
                pairNogoodEndpointGuard = new FinePairNogoodEndpointGuard(maximumTargetCount,
                        authority.candidateCount(), context.routePairNogoods.size(), arena);
            }
            if (coverageMemoBytes == 0L) {
                coverageMemo = null;
                coverageFailureCandidates = null;
            } else {
                // Work for the coverage memo is charged before it is allocated: maximum × cells,
                // plus maximum × memo words, plus 5 × maximum.
                budget.recordCspWork(Math.addExact(Math.addExact(Math.multiplyExact((long) maximumTargetCount,
                        coverageCells.size()),
                        Math.multiplyExact((long) maximumTargetCount,
                        FineCoveragePrefixMemo.wordCount(coverageCells.size()))),
                        Math.multiplyExact(5L, maximumTargetCount)), "csp_coverage_memo_allocation");
                coverageMemo = new FineCoveragePrefixMemo(maximumTargetCount, coverageCells.size());
                coverageFailureCandidates = new int[maximumTargetCount];
                Arrays.fill(coverageFailureCandidates, -1);
            }
            // Trader candidate orders are built after the arena exists, and their work is charged
            // to the same budget.
            for (int traderIndex = 0; traderIndex < traderCandidateOrders.length; traderIndex++) {
                int ordinal = traderOrdinals.get(traderIndex);
                traderCandidateOrders[traderIndex] = DynamicRegionalPlanner.fineTraderCandidateOrder(grid, authority,
                        ordinal, catalog.coarseAnchor(ordinal), budget::recordCspWork);
            }
            // This adapter forwards shell requests to the outer search. shellSize ignores the
            // prefix and the charger.
            FineCspShellSource shellSource = new FineCspShellSource() {
                @Override
                public FineCspShellCursor stageNextShell(int depth, int shell, int[] selectedCandidates,
                        int selectedDepth, int shellLimit, FineCspShellStage stage, FineCspWorkCharger charger) {
                    return FineCspProductionSearch.this.stageNextSupportedShell(depth, shell, selectedCandidates,
                            selectedDepth, shellLimit, stage, charger);
                }

                @Override
                public FineCspShellCursor stageNextShellAfterPreparedForward(int depth, int shell,
                        int[] selectedCandidates, int selectedDepth, int shellLimit, FineCspShellStage stage,
                        FineCspWorkCharger charger) {
                    return FineCspProductionSearch.this.stageNextSupportedShellAfterPreparedForward(depth, shell,
                            selectedCandidates, selectedDepth, shellLimit, stage, charger);
                }

                @Override
                public FineCspShellCursor nextShell(int depth, int shell, int[] selectedCandidates, int selectedDepth,
                        int shellLimit, FineCspWorkCharger charger) {
                    return FineCspProductionSearch.this.nextSupportedShell(depth, shell, selectedCandidates,
                            selectedDepth, shellLimit, charger);
                }

                @Override
                public int shellSize(int depth, int shell, int[] selectedCandidates, int selectedDepth,
                        int shellLimit, FineCspWorkCharger charger) {
                    return FineCspProductionSearch.this.productionShellSize(depth, shell, shellLimit);
                }

                @Override
                public int loadShell(int depth, int shell, int[] selectedCandidates, int selectedDepth,
                        int[] candidates, int[] ranks, long[] keys, int offset, int capacity,
                        FineCspWorkCharger charger) {
                    return FineCspProductionSearch.this.loadShell(depth, shell, selectedCandidates, selectedDepth,
                            candidates, ranks, keys, offset, capacity, charger);
                }
            };
            // The value check reads the reachability key that staging stored for this depth. That
            // key is reset to 0 whenever a new shell is staged.
            solver = new FineCspSolver(arena, shellSource, new FineCspConstraint() {
                @Override
                public FineCspValueCheck checkValue(int depth, int candidate, int[] selectedCandidates,
                        int selectedDepth, FineCspWorkCharger charger) {
                    FineCspValueCheck check = FineCspProductionSearch.this.pureValueCheck(depth, candidate,
                            selectedCandidates, selectedDepth, true,
                            FineCspProductionSearch.this.stagedReachabilityKeys[depth], charger);
                    if (!check.accepted()) {
                        return check;
                    }
                    // An accepted candidate replaces any exact placement cached for this depth, so
                    // the cache entry is cleared.
                    FineCspProductionSearch.this.exactPlacementCandidates[depth] = -1;
                    FineCspProductionSearch.this.exactPlacements[depth] = null;
                    return FineCspValueCheck.acceptedValue();
                }

                @Override
                public FineCspForwardCheck forwardCheck(int depth, int[] selectedCandidates, int selectedDepth,
                        FineCspWorkCharger charger) {
                    return FineCspProductionSearch.this.forwardCheckDomains(selectedCandidates, selectedDepth, charger);
                }

                @Override
                public FineCspTerminalCheck terminalAtDepth(int[] selectedCandidates, int depth,
                        FineCspWorkCharger charger) {
                    // A retained depth of -1 means the terminal check has no retained prefix.
                    return FineCspProductionSearch.this.terminalCheck(selectedCandidates, depth, -1, charger);
                }

                @Override
                public FineCspTerminalCheck terminalAtRetainedPrefix(int[] selectedCandidates, int depth,
                        int retainedDepth, FineCspWorkCharger charger) {
                    return FineCspProductionSearch.this.terminalCheck(selectedCandidates, depth, retainedDepth, charger);
                }
            });
        }

        /**
         * This sink is reusable and stateful. Only one group may be active at a time, and every
         * begin must be paired with finish or abort.
         */
        private final class FineStagedGroupSink implements FinePrimaryGroupCandidateSink {
            private boolean active;
            private int depth;
            private int shell;
            private int physicalSize;
            private int[] selectedCandidates;
            private int selectedDepth;
            private boolean geometryDomainPrepared;
            private FineCspShellStage stage;
            private FineCspWorkCharger work;
            private long geometryConflictUnion;
            private boolean geometryGroupChecked;
            private boolean geometryGroupClear;

            private void begin(int depth, int shell, int physicalSize, int[] selectedCandidates, int selectedDepth,
                    boolean geometryDomainPrepared, FineCspShellStage stage, FineCspWorkCharger work) {
                // Starting a second group before the first ends would mix staging targets, so a
                // nested begin throws.
                if (active) {
                    throw new IllegalStateException("C3 fine staged group visitor overlapped");
                }
                active = true;
                this.depth = depth;
                this.shell = shell;
                this.physicalSize = physicalSize;
                this.selectedCandidates = selectedCandidates;
                this.selectedDepth = selectedDepth;
                this.geometryDomainPrepared = geometryDomainPrepared;
                this.stage = stage;
                this.work = work;
                geometryConflictUnion = 0L;
                geometryGroupChecked = false;
                geometryGroupClear = false;
            }

            @Override
            public void accept(int candidate) {
                if (!active) {
                    throw new IllegalStateException("C3 fine staged group visitor is not active");
                }
                long conflictMask;
                // Without prepared domains, each candidate is checked directly against the
                // selected prefix.
                if (!geometryDomainPrepared) {
                    conflictMask = fineGeometryConflictMask(depth, candidate, selectedCandidates, selectedDepth, work);
                } else if (geometryGroupClear) {
                    conflictMask = 0L;
                } else if (!geometryGroupChecked) {
                    // The first member checks the whole group; -1 marks a group without any conflict.
                    conflictMask = geometryDomains.conflictCauseOrClearGroup(depth, candidate, work);
                    geometryGroupChecked = true;
                    if (conflictMask == -1L) {
                        geometryGroupClear = true;
                        conflictMask = 0L;
                    }
                } else {
                    // Once the group is known to conflict, each remaining member is looked up on
                    // its own.
                    conflictMask = geometryDomainConflict(depth, candidate, work);
                }
                // A conflicting candidate is never staged. Its mask is recorded on the arena for
                // this depth and merged into the union that finish returns.
                if (conflictMask != 0L) {
                    arena.addConflict(depth, conflictMask);
                    geometryConflictUnion |= conflictMask;
                    return;
                }
                stage.append(shell, physicalSize, candidate);
            }

            /**
             * This returns the union of conflict masks seen in the group and leaves the sink
             * inactive.
             */
            private long finish() {
                if (!active) {
                    throw new IllegalStateException("C3 fine staged group visitor is not active");
                }
                long union = geometryConflictUnion;
                clear();
                return union;
            }

            /**
             * Abort may be called whether or not a group is active, so error paths can always call
             * it.
             */
            private void abort() {
                if (active) {
                    clear();
                }
            }

            /**
             * Clearing drops the references to caller arrays, the stage and the charger. Depth,
             * shell and size are left as they are and are overwritten by the next begin.
             */
            private void clear() {
                active = false;
                selectedCandidates = null;
                stage = null;
                work = null;
                geometryConflictUnion = 0L;
                geometryGroupChecked = false;
                geometryGroupClear = false;
            }
        }

        private FineCspShellCursor stageNextSupportedShell(int depth, int shell, int[] selectedCandidates,
                int selectedDepth, int shellLimit, FineCspShellStage stage, FineCspWorkCharger charger) {
            // The reachability key is reset before every staged shell, so checkValue never sees a
            // key from an earlier shell.
            stagedReachabilityKeys[depth] = 0L;
            return stageNextSupportedShellAfterGeometryPreparation(depth, shell, selectedCandidates, selectedDepth,
                    shellLimit, stage, charger,
                    geometryDomains != null
                    && geometryDomains.preparePrefix(selectedCandidates, selectedDepth,
                            arena.selectedPrefixRevision(selectedCandidates, selectedDepth), charger));
        }

        private FineCspShellCursor stageNextSupportedShellAfterPreparedForward(int depth, int shell,
                int[] selectedCandidates, int selectedDepth, int shellLimit, FineCspShellStage stage,
                FineCspWorkCharger charger) {
            stagedReachabilityKeys[depth] = 0L;
            // This path assumes a successful forward check already prepared the prefix. It
            // therefore passes true without preparing again, and needs geometry domains to exist.
            if (geometryDomains == null) {
                throw new IllegalStateException("C3 fine prepared-prefix handoff lost its geometry authority");
            }
            geometryDomains.requirePreparedPrefixFromSuccessfulForward(selectedDepth);
            return stageNextSupportedShellAfterGeometryPreparation(depth, shell, selectedCandidates, selectedDepth,
                    shellLimit, stage, charger, true);
        }
    }
}
