package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Plans regional settlement locations and the C3 spatial target bands.
 */
public final class DynamicRegionalPlanner {
   /**
    * Together with the capital and the two trader towns, these four roles give the fixed first
    * seven locations.
    */
   private static final RegionalSettlementPlan.LocationRole[] REQUIRED_NON_TRADERS = {
      RegionalSettlementPlan.LocationRole.VILLAGE,
      RegionalSettlementPlan.LocationRole.HAMLET,
      RegionalSettlementPlan.LocationRole.HAMLET,
      RegionalSettlementPlan.LocationRole.SMALL_TOWN
   };
   private static final RegionalSettlementPlan.LocationRole[] ADDITIONAL_NON_TRADERS = {
      RegionalSettlementPlan.LocationRole.HAMLET,
      RegionalSettlementPlan.LocationRole.VILLAGE,
      RegionalSettlementPlan.LocationRole.SMALL_TOWN
   };

   public enum FailureCode {
      DENSITY_CAP_INSUFFICIENT,
      INSUFFICIENT_USABLE_SITE_CANDIDATES,
      TRADER_ENVELOPE_SEPARATION,
      LOCAL_ENVELOPE_CERTIFICATION,
      REGIONAL_GRAPH_DISCONNECTED,
      REGIONAL_ROUTE_BUDGET_EXCEEDED
   }

   public record UsableCell(
      RegionalSettlementPlan.Point point,
      int surfaceY,
      int inlandClearanceBlocks,
      int suitabilityScore
   ) {
      public UsableCell {
         Objects.requireNonNull(point, "analytical cell point");
         // The coordinates are widened to long before Math.abs, because
         // Math.abs(Integer.MIN_VALUE) stays negative in int and would pass the check.
         if (Math.abs((long) point.x()) > 30000000L || Math.abs((long) point.z()) > 30000000L) {
            throw new IllegalArgumentException("analytical cell lies outside the world border");
         }
         // Clearance and suitability must be non-negative. Zero is accepted for both.
         if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
            throw new IllegalArgumentException("invalid analytical cell evidence");
         }
      }
   }

   private record Coverage(int maximumDistanceBlocks, RegionalSettlementPlan.Point farthest) {}

   record C3Coverage(int maximumDistanceBlocks, RegionalSettlementPlan.Point farthest) {}

   private record C3BandPlacement(List<C3Placement> ordered, C3Coverage coverage) {
      private C3BandPlacement {
         ordered = List.copyOf(ordered);
         Objects.requireNonNull(coverage, "C3 band coverage");
         // Seven is the smallest complete plan, made of three traders and four required
         // non-traders. Fifteen is the largest band limit.
         if (ordered.size() < 7 || ordered.size() > 15) {
            throw new IllegalArgumentException("invalid complete C3 band placement");
         }
      }
   }

   private record TraderSites(UsableCell capital, UsableCell firstRegional, UsableCell secondRegional) {}

   private enum RequiredRouteFailureReason {
      COMPLETE_DISCONNECTED,
      WORK_LIMIT,
      ENDPOINT_AUTHORITY_CHANGED
   }

   static final class C3PlanningSession implements AutoCloseable {
      private final ZoneGrid input;
      private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
      private final C3LocalPlaceCatalog.LazyContinuation lazyContinuation;
      private final ArrayList<C3LocalPlaceCatalog.LazyRoutePairNogood> lazyRoutePairNogoods = new ArrayList<>();
      private final ArrayList<C3LocalPlaceCatalog.LazyReachabilityCut> lazyReachabilityCuts = new ArrayList<>();
      private PlacementContext finalPlacements;
      private LocationSelection boundTargetSelection;
      private TraderCombinationSelectionEvidence lazyTraderSelectionEvidence;
      private String lazyLastFailure = "none";

      private String activeRouteLearningTelemetry() {
         if (!usesLazyContinuation()) {
            // Outside lazy mode, telemetry comes from the final placements, which must already be
            // set.
            return Objects.requireNonNull(finalPlacements).routeLearningTelemetry();
         }
         C3LocalPlaceCatalog.LazyContinuationDiagnostics diagnostics =
            Objects.requireNonNull(lazyContinuation).diagnostics();
         return ";lazy_route_pair_nogoods=" + diagnostics.routePairNogoods()
            + ";lazy_reachability_cuts=" + diagnostics.reachabilityCuts()
            + ";lazy_reachability_cut_modeled_bytes=" + diagnostics.reachabilityCutModeledBytes()
            + ";lazy_reachability_cut_oversize_bypasses=" + diagnostics.reachabilityCutOversizeBypasses()
            + ";lazy_states=" + diagnostics.search().statesVisited()
            + ";lazy_exact_calls=" + diagnostics.search().exactCalls()
            + ";lazy_accepted_seals=" + diagnostics.acceptedSeals()
            + ";lazy_exact_location_rejects=" + diagnostics.exactLocationRejects()
            + ";lazy_gateway_rejects=" + diagnostics.gatewayRejects()
            + ";lazy_native_envelope_rejects=" + diagnostics.nativeEnvelopeRejects()
            + ";lazy_coverage_distance_checks=" + diagnostics.coverageDistanceChecks()
            + ";lazy_support_work=" + diagnostics.supportWork()
            + ";lazy_scanned_points=" + diagnostics.scannedPoints()
            + ";lazy_conflict_checks=" + diagnostics.conflictChecks()
            + ";lazy_rank_work=" + diagnostics.rankWork();
      }

      /**
       * Records a complete lazy route disconnection as new search constraints: a pair nogood and,
       * if a witness exists, a reachability cut. Returns true only when at least one of them was
       * newly kept.
       */
      private boolean rejectLazyRequiredRoute(
         final RequiredRouteFailure failure,
         final List<RegionalSettlementPlan.Location> locations
      ) {
         if (!usesLazyContinuation() || failure.reason() != RequiredRouteFailureReason.COMPLETE_DISCONNECTED) {
            throw new IllegalArgumentException("only a complete lazy disconnection may become route authority");
         }
         C3LocalPlaceCatalog.LazyResolvedSelection selection =
            Objects.requireNonNull(lazyContinuation).currentSelection();
         // The failure's left and right indexes point into locations. They are meaningful only
         // while the continuation's current selection has the same number of targets.
         if (selection == null || selection.targetCount() != locations.size()) {
            throw new IllegalStateException("C3 lazy route rejection lost its current selection");
         }
         RegionalSettlementPlan.Location left = locations.get(failure.left());
         RegionalSettlementPlan.Location right = locations.get(failure.right());
         C3LocalPlaceCatalog.LazyRoutePairNogood nogood = new C3LocalPlaceCatalog.LazyRoutePairNogood(
            failure.left(), left.center(), failure.right(), right.center());
         // These are working copies. The session lists change only after the continuation has
         // accepted the new constraints, so a throw from replaceRouteConstraints leaves them
         // unchanged.
         ArrayList<C3LocalPlaceCatalog.LazyRoutePairNogood> nogoods = new ArrayList<>(lazyRoutePairNogoods);
         boolean pairAdded = !nogoods.contains(nogood);
         if (pairAdded) {
            nogoods.add(nogood);
         }
         ArrayList<C3LocalPlaceCatalog.LazyReachabilityCut> cuts = new ArrayList<>(lazyReachabilityCuts);
         boolean cutAdded = false;
         // A cut too large to retain is handed to the continuation separately.
         C3LocalPlaceCatalog.LazyReachabilityCut oversizedCut = null;
         RegionalGridRoutePlanner.ReachabilityCutWitness witness = failure.reachabilityCutWitness();
         if (witness != null) {
            // The witness has to separate the ports of the two failed endpoints. Otherwise it does
            // not explain this disconnection.
            requireFailedPortsSplit(
               witness,
               routePort(routingGrid, left),
               routePort(routingGrid, right));
            C3LocalPlaceCatalog.LazyReachabilityCut candidateCut =
               C3LocalPlaceCatalog.LazyReachabilityCut.fromWitness(witness);
            if (candidateCut.retainable()) {
               cutAdded = !cuts.contains(candidateCut);
               if (cutAdded) {
                  cuts.add(candidateCut);
               }
            } else {
               oversizedCut = candidateCut;
            }
         }
         // Nothing new can be recorded here. An oversized cut is still offered to the
         // continuation, but it must report that it did not retain it. False tells the caller that
         // no new constraint was recorded.
         if (!pairAdded && !cutAdded) {
            if (oversizedCut != null && lazyContinuation.addReachabilityCut(oversizedCut)) {
               throw new IllegalStateException("C3 lazy oversized reachability marker was retained");
            }
            return false;
         }
         try {
            lazyContinuation.replaceRouteConstraints(nogoods, cuts);
         } catch (final LazyC3CandidateSearch.PlanningUnknownException blocker) {
            throw new PlanningException(
               FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED,
               -1,
               "C3_LAZY_ROUTE_CONSTRAINT_WORK_LIMIT_UNKNOWN:seed=" + input.worldSeed()
                  + ";zone=" + input.zone().serializedName()
                  + ";route=" + failure.fromId() + "->" + failure.toId()
                  + ";detail=" + blocker.getMessage());
         }
         // An oversized cut is offered only after the retainable constraints are in place, and it
         // must never be reported as retained.
         if (oversizedCut != null && lazyContinuation.addReachabilityCut(oversizedCut)) {
            throw new IllegalStateException("C3 lazy oversized reachability marker was retained");
         }
         C3LocalPlaceCatalog.LazyContinuationDiagnostics diagnostics = lazyContinuation.diagnostics();
         int retainedCuts = diagnostics.reachabilityCuts();
         // The continuation may decline at most the cut added by this call. Any other gap between
         // its retained count and the local list means the session's mirror no longer matches the
         // continuation's state.
         if (retainedCuts != cuts.size()) {
            // The continuation may decline only the cut added by this call.
            if (!cutAdded || retainedCuts != cuts.size() - 1) {
               throw new IllegalStateException("C3 lazy retained-cut mirror drifted from its continuation");
            }
            cuts.removeLast();
            cutAdded = false;
         }
         // This is reached when the only new item was a cut that the continuation declined. No
         // constraint changed, so the current selection stays valid.
         if (!pairAdded && !cutAdded) {
            return false;
         }
         // A new constraint invalidates the current selection and every piece of evidence bound to
         // it. Each one is cleared so that none can outlive the constraint set it was proven
         // against.
         lazyContinuation.invalidateSelection();
         lazyRoutePairNogoods.clear();
         lazyRoutePairNogoods.addAll(nogoods);
         lazyReachabilityCuts.clear();
         lazyReachabilityCuts.addAll(cuts);
         lazyTraderSelectionEvidence = null;
         boundTargetSelection = null;
         lazyLastFailure = "C3_LAZY_REQUIRED_ROUTE_CONSTRAINT:seed=" + input.worldSeed()
            + ";zone=" + input.zone().serializedName()
            + ";route=" + failure.fromId() + "->" + failure.toId()
            + ";pairs=" + lazyRoutePairNogoods.size()
            + ";cuts=" + lazyReachabilityCuts.size()
            + ";pair_added=" + pairAdded
            + ";cut_added=" + cutAdded
            + ";cut_modeled_bytes=" + diagnostics.reachabilityCutModeledBytes()
            + ";cut_oversize_bypasses=" + diagnostics.reachabilityCutOversizeBypasses()
            + ";cut_oversize_bypassed=" + (oversizedCut != null);
         return true;
      }
   }

   private enum C3PlanningMode {
      ORDINARY,
      FINE,
      LAZY
   }

   public static LocationSelection selectLocations(final ZoneGrid grid) {
      Objects.requireNonNull(grid, "regional zone grid");
      final List<UsableCell> component = selectConnectedComponent(grid);
      List<UsableCell> eligible = component.stream()
         .filter(cell -> siteEligible(cell, RegionalSettlementPlan.LocationRole.HAMLET))
         .toList();
      // Seven is the smallest plan: three traders plus the four required non-trader roles.
      if (eligible.size() < 7) {
         throw new PlanningException(FailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES, -1,
            "the connected dry component contains fewer than seven points capable of carrying a compliant hamlet and access");
      }
      // Area is the eligible cell count times the square of the grid step, computed in long, and
      // an overflow throws ArithmeticException. For example, 400 cells with a 32-block step give
      // 409600 blocks.
      final long areaBlocks = Math.multiplyExact(
         eligible.size(),
         Math.multiplyExact((long) grid.gridStepBlocks(), (long) grid.gridStepBlocks()));
      final List<RegionalSettlementPlan.Location> locations = new ArrayList<>(15);
      // Trader sites are chosen from the full connected component, not only from the
      // hamlet-eligible cells.
      final TraderSites traders = chooseTraderSites(grid, component);
      locations.add(location(grid, traders.capital(), RegionalSettlementPlan.LocationRole.CAPITAL,
         RegionalSettlementPlan.TraderRole.PRIMARY, 0));
      locations.add(location(grid, traders.firstRegional(), RegionalSettlementPlan.LocationRole.TRADER_TOWN,
         RegionalSettlementPlan.TraderRole.REGIONAL, 1));
      locations.add(location(grid, traders.secondRegional(), RegionalSettlementPlan.LocationRole.TRADER_TOWN,
         RegionalSettlementPlan.TraderRole.REGIONAL, 2));
      for (int i = 0; i < REQUIRED_NON_TRADERS.length; i++) {
         RegionalSettlementPlan.LocationRole role = REQUIRED_NON_TRADERS[i];
         UsableCell next = chooseFarthestSite(grid, component, locations, role, locations.size());
         locations.add(location(grid, next, role, RegionalSettlementPlan.TraderRole.NONE, locations.size()));
      }
      // Coverage here is measured over hamlet-eligible cells only. The C3 paths measure it over
      // the whole component.
      Coverage coverage = coverage(eligible, locations);
      // Locations are added until every eligible cell lies within 1500 blocks of one, or until the
      // 15-location cap is reached. At most eight locations are added beyond the first seven.
      while (coverage.maximumDistanceBlocks() > 1500 && locations.size() < 15) {
         // The extra roles cycle starting at the eighth location: size 7 adds a HAMLET, 8 a
         // VILLAGE, 9 a SMALL_TOWN, 10 another HAMLET, and so on.
         RegionalSettlementPlan.LocationRole role =
            ADDITIONAL_NON_TRADERS[Math.floorMod(locations.size() - 7, ADDITIONAL_NON_TRADERS.length)];
         UsableCell next = chooseFarthestSite(grid, component, locations, role, locations.size());
         locations.add(location(grid, next, role, RegionalSettlementPlan.TraderRole.NONE, locations.size()));
         coverage = coverage(eligible, locations);
      }
      if (coverage.maximumDistanceBlocks() > 1500) {
         throw new PlanningException(
            FailureCode.DENSITY_CAP_INSUFFICIENT,
            coverage.maximumDistanceBlocks(),
            coverage.farthest(),
            areaBlocks,
            densityFailureDetail(grid, 15, locations.size(), coverage.farthest(), areaBlocks, 15));
      }
      return new LocationSelection(
         locations, areaBlocks, coverage.maximumDistanceBlocks(), grid.cells().size(), component.size());
   }

   private static LocationSelection selectC3Locations(
      final ZoneGrid grid,
      final C3LocalPlaceCatalog catalog,
      final PlacementContext context,
      final C3PlanningSession session,
      final List<UsableCell> component,
      final long areaBlocks,
      final int targetCount
   ) {
      int minimumTarget = C3RegionalRoleSchedule.minimumTarget(session.regionalPlanVersion, grid.zone());
      int maximumTarget = session.usesCapacityObjective()
         ? session.zonalCapacity
         : Objects.requireNonNull(catalog, "legacy C3 exact-target catalog").maximumSupportedTargetCount();
      // The target must lie between the role schedule's minimum and either the zonal capacity or
      // the catalog's supported maximum. It then becomes a band of width one.
      if (targetCount < minimumTarget || targetCount > maximumTarget) {
         throw new IllegalArgumentException("C3 target is outside the immutable supported catalog prefix");
      }
      return selectC3LocationsInBand(
         grid, catalog, context, session, component, areaBlocks, targetCount, targetCount);
   }
   private static MinimumDiscovery discoverC3MinimumSelection(
      final ZoneGrid grid, final C3PlanningSession session, final List<UsableCell> component, final long areaBlocks
   ) {
      PlanningException ordinaryFailure = null;
      boolean completeOrdinaryAuthorityExhausted = true;
      // Bands are tried from smallest to largest, and the first one that succeeds is returned.
      // Each band keeps a single trader count, as selectC3LocationsInBand requires.
      for (int[] band : List.of(new int[]{7, 10}, new int[]{11, 14}, new int[]{15, 15})) {
         // Lazy mode always allows 15 targets. Other modes stop at the catalog limit, and a band
         // that starts above that limit ends the loop.
         int maximumSupportedTarget = session.usesLazyContinuation()
            ? 15
            : session.catalog().maximumSupportedTargetCount();
         if (band[0] > maximumSupportedTarget) {
            break;
         }
         int minimumTarget = band[0];
         int maximumTarget = Math.min(band[1], maximumSupportedTarget);
         // Each band gets a fresh placement context, so a failed band leaves no records behind for
         // the next one.
         PlacementContext placements = session.usesLazyContinuation() ? null : session.newPlacementContext();
         try {
            LocationSelection selection = selectC3LocationsInBand(
               grid, session.catalog, placements, session, component, areaBlocks, minimumTarget, maximumTarget);
            return new MinimumDiscovery(selection, placements);
         } catch (final PlanningException failure) {
            completeOrdinaryAuthorityExhausted =
               accumulateOrdinaryAuthorityExhaustion(completeOrdinaryAuthorityExhausted, failure);
            // Only density or trader-separation failures without a performance-blocker marker move
            // on to a larger band. Any other failure is rethrown at once.
            if (!mayEscalateC3Band(failure.code(), failure.getMessage())) {
               throw failure.withCompleteOrdinaryAuthorityExhausted(completeOrdinaryAuthorityExhausted);
            }
            ordinaryFailure = failure;
         }
      }
      // ordinaryFailure is null only when no band was attempted, for example when the catalog
      // supports fewer than seven targets. In that case requireNonNull throws.
      throw Objects.requireNonNull(ordinaryFailure, "C3 minimum discovery exhausted without a typed failure")
         .withCompleteOrdinaryAuthorityExhausted(completeOrdinaryAuthorityExhausted);
   }

   private record MinimumDiscovery(LocationSelection selection, PlacementContext placements) {
      private MinimumDiscovery {
         Objects.requireNonNull(selection, "minimum C3 location selection");
         // Lazy discovery carries no placement context.
      }
   }

   interface FineCartesianVisitor {
      boolean enter(int candidateIndex, int depth);

      void leave(int candidateIndex, int depth);

      boolean complete();
   }

   /**
    * The flag is a running AND across failures: one failure that did not exhaust its authority
    * makes the whole result incomplete.
    */
   static boolean accumulateOrdinaryAuthorityExhaustion(
      final boolean completeSoFar,
      final PlanningException failure
   ) {
      Objects.requireNonNull(failure, "ordinary C3 band failure");
      return completeSoFar && failure.completeOrdinaryAuthorityExhausted();
   }

   static boolean mayEscalateC3Band(final FailureCode code, final String message) {
      Objects.requireNonNull(code, "C3 band failure code");
      return (code == FailureCode.DENSITY_CAP_INSUFFICIENT
         || code == FailureCode.TRADER_ENVELOPE_SEPARATION)
         && !isPerformanceBlocker(message);
   }

   static boolean completeOrdinaryAuthorityExhausted(
      final boolean searchTruncated,
      final TraderCombinationSearchDiagnostics diagnostics,
      final boolean tupleShortlistComplete
   ) {
      Objects.requireNonNull(diagnostics, "ordinary trader-search diagnostics");
      // Authority counts as exhausted only when nothing was truncated, cut short by top-K, or left
      // unchecked among the compatible combinations.
      return !searchTruncated
         && tupleShortlistComplete
         && diagnostics.completeCheapGraphBuilt()
         && diagnostics.searchComplete()
         && !diagnostics.artificialTopK()
         && diagnostics.exactCheckedCombinations() == diagnostics.compatibleCombinations();
   }

   static boolean accumulateClassifiedTupleAuthorityExhaustion(
      final boolean completeSoFar,
      final PlanningException failure
   ) {
      Objects.requireNonNull(failure, "ordinary C3 tuple failure");
      return completeSoFar && failure.completeRequiredNonTraderAuthorityExhausted();
   }

   private static boolean isPerformanceBlocker(final String message) {
      // A null message never counts as a performance blocker.
      return message != null && message.contains("PERFORMANCE_BLOCKER");
   }

   /**
    * Only performance blockers are rethrown. Other failures return to the caller, which keeps
    * searching.
    */
   static void rethrowFineExactPerformanceBlocker(final PlanningException failure) {
      Objects.requireNonNull(failure, "C3 fine exact failure");
      if (isPerformanceBlocker(failure.getMessage())) {
         throw failure;
      }
   }

   private static LocationSelection selectC3LocationsInBand(
      final ZoneGrid grid,
      final C3LocalPlaceCatalog catalog,
      final PlacementContext context,
      final C3PlanningSession session,
      final List<UsableCell> component,
      final long areaBlocks,
      final int minimumTarget,
      final int maximumTarget
   ) {
      // Lazy sessions carry no catalog or placement context, so they branch off before those null
      // checks.
      if (session.usesLazyContinuation()) {
         return selectLazyC3LocationsInBand(
            grid, session, component, areaBlocks, minimumTarget, maximumTarget);
      }
      Objects.requireNonNull(catalog, "ordinary/fine C3 catalog");
      Objects.requireNonNull(context, "ordinary/fine C3 placement context");
      // Fine candidate authority takes precedence over the ordinary trader-combination search.
      if (catalog.fineCandidateAuthority() != null) {
         return selectFineC3LocationsInBand(
            grid, catalog, context, component, areaBlocks, minimumTarget, maximumTarget);
      }
      int tierTraderCount = C3RegionalRoleSchedule.traderCount(minimumTarget);
      // All targets in a band must share one trader count, because the selection evidence records
      // a single tierTraderCount.
      if (maximumTarget < minimumTarget
         || C3RegionalRoleSchedule.traderCount(maximumTarget) != tierTraderCount) {
         throw new IllegalArgumentException("C3 target band must have one trader arity");
      }
      C3TraderCombinationSearch.Outcome traderOutcome =
         selectC3TraderPlacements(
            grid,
            component,
            areaBlocks,
            catalog,
            context,
            minimumTarget,
            maximumTarget);
      C3BandPlacement placement = traderOutcome.result();
      context.recordTraderCombinationSelection(
         new TraderCombinationSelectionEvidence(
            grid.worldSeed(),
            grid.zone(),
            placement.ordered().size(),
            tierTraderCount,
            traderOutcome.selectedCandidateIds(),
            traderOutcome.selectionFingerprint(),
            traderOutcome.diagnostics()),
         placement.ordered());
      return c3LocationSelection(
         grid, component, areaBlocks, placement.ordered(), placement.coverage(), context);
   }

   private static LocationSelection selectLazyC3LocationsInBand(
      final ZoneGrid grid,
      final C3PlanningSession session,
      final List<UsableCell> component,
      final long areaBlocks,
      final int minimumTarget,
      final int maximumTarget
   ) {
      C3LocalPlaceCatalog.LazyContinuation continuation =
         Objects.requireNonNull(session.lazyContinuation, "C3 lazy continuation");
      long startedAt = System.nanoTime();
      C3LocalPlaceCatalog.LazyResolvedSelection selection;
      List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> receipts;
      // The search repeats until every receipt carries the routing revision that is current once
      // the search returns. Receipts from an older revision would bind placements to routing data
      // that has since changed.
      for (;;) {
         // A revision change seen before searching resets the continuation and drops trader
         // evidence proven under the old revision.
         long authority = session.routingGrid.routingAuthorityRevision();
         if (authority != session.lazyRoutingAuthorityRevision) {
            continuation.routingAuthorityChanged();
            session.lazyRoutingAuthorityRevision = authority;
            session.lazyTraderSelectionEvidence = null;
         }
         try {
            selection = continuation.searchBand(minimumTarget, maximumTarget);
         } catch (final LazyC3CandidateSearch.CompleteSearchExhaustedException exhausted) {
            // Complete exhaustion maps to DENSITY_CAP_INSUFFICIENT with no performance-blocker
            // marker. This lets minimum discovery move on to the next band.
            throw new PlanningException(
               FailureCode.DENSITY_CAP_INSUFFICIENT,
               -1,
               null,
               areaBlocks,
               "C3_LAZY_BAND_EXHAUSTED:seed=" + grid.worldSeed()
                  + ";zone=" + grid.zone().serializedName()
                  + ";minimum=" + minimumTarget + ";maximum=" + maximumTarget
                  + ";detail=" + exhausted.getMessage(),
               null,
               true,
               true);
         } catch (final LazyC3CandidateSearch.PlanningUnknownException blocker) {
            C3LocalPlaceCatalog.LazyContinuationDiagnostics diagnostics = continuation.diagnostics();
            // The message contains PERFORMANCE_BLOCKER, so mayEscalateC3Band refuses escalation
            // and this failure ends discovery.
            throw new PlanningException(
               FailureCode.LOCAL_ENVELOPE_CERTIFICATION,
               -1,
               null,
               areaBlocks,
               "C3_LAZY_PERFORMANCE_BLOCKER_UNKNOWN:seed=" + grid.worldSeed()
                  + ";zone=" + grid.zone().serializedName()
                  + ";minimum=" + minimumTarget + ";maximum=" + maximumTarget
                  + ";detail=" + blocker.getMessage() + ";diagnostics=" + diagnostics,
               null,
               false,
               false);
         }
         receipts = selection.receipts();
         long resultAuthority = session.routingGrid.routingAuthorityRevision();
         if (receipts.stream().anyMatch(result ->
            result.routingAuthorityRevision() != resultAuthority)) {
            continuation.routingAuthorityChanged();
            session.lazyRoutingAuthorityRevision = resultAuthority;
            session.lazyTraderSelectionEvidence = null;
            continue;
         }
         break;
      }
      ArrayList<C3Placement> placements = new ArrayList<>(selection.targetCount());
      for (int i = 0; i < selection.targetCount(); i++) {
         placements.add(lazyC3Placement(
            grid, selection.placements().get(i), receipts.get(i)));
      }
      C3Coverage coverage = c3Coverage(component, placements);
      // The lazy search already enforces the 1500-block coverage cap. A larger distance here means
      // the search and this check disagree.
      if (coverage.maximumDistanceBlocks() > 1500) {
         throw new IllegalStateException("C3 lazy terminal coverage escaped its complete authority");
      }
      TraderCombinationSelectionEvidence traderEvidence;
      try {
         traderEvidence = lazyTraderSelectionEvidence(
            grid, session.regionalPlanVersion, continuation, placements, System.nanoTime() - startedAt);
      } catch (final LazyC3CandidateSearch.PlanningUnknownException blocker) {
         // Nothing was accepted for this selection, so drop it before failing.
         continuation.invalidateSelection();
         throw new PlanningException(
            FailureCode.LOCAL_ENVELOPE_CERTIFICATION,
            -1,
            null,
            areaBlocks,
            "C3_LAZY_PERFORMANCE_BLOCKER_UNKNOWN:seed=" + grid.worldSeed()
               + ";zone=" + grid.zone().serializedName()
               + ";minimum=" + minimumTarget + ";maximum=" + maximumTarget
               + ";detail=" + blocker.getMessage(),
            null,
            false,
            false);
      }
      LocationSelection locationSelection = lazyC3LocationSelection(
         grid,
         component,
         areaBlocks,
         placements,
         coverage,
         continuation.diagnostics(),
         session.lazyTargetedReplans);
      // Only the fully evidenced selection is committed.
      session.acceptLazySelection(selection, traderEvidence);
      return locationSelection;
   }

}
