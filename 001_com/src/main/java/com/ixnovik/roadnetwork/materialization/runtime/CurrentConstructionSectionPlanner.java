/*
 * Surveys terrain along the backbone edges between gateway stubs and turns stretches of suitable
 * ground into construction-section offers. The constructor pairs stubs across graph edges and
 * builds leg lists. Each poll samples rows of prepared routing cells along the current leg, groups
 * acceptable rows into runs, and hands each finished run to an end-selection step. That step
 * probes a pad at each end; when both pass, createOffer builds a descriptor and graph that must
 * assess back to that descriptor. In gateway-outward mode, gateway passes that sample straight out
 * from a stub's anchor alternate with survey passes along pair legs, switched by advanceGateway,
 * finishGatewayPass and advanceLegIfNeeded. All progress lives in mutable cursor fields, so
 * repeated polls pick up where the last one stopped, and the resumeAfter methods rebuild those
 * cursors from sections already committed.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.GatewayDirection;
import com.ixnovik.roadnetwork.gateway.backbone.GatewayBackbonePlanner;
import com.ixnovik.roadnetwork.gateway.backbone.GatewayStub;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.planning.ConstructionSectionDescriptor;
import com.ixnovik.roadnetwork.structure.ConstructionSectionEndDescriptor;
import com.ixnovik.roadnetwork.structure.physical.ConstructionEndTerrainProbe;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.LongSupplier;

import org.slf4j.Logger;

final class CurrentConstructionSectionPlanner {
  private static final Logger LOGGER = LogUtils.getLogger();
  /**
   * Rows are sampled every 8 blocks along a leg; offset grows by this step after each three-column
   * row.
   */
  static final int SAMPLE_SPACING = 8;
  /**
   * Non-gateway end selection skips the first END_MARGIN / SAMPLE_SPACING = 2 samples of a run,
   * and a resumed survey that rolls onto the next leg of the same pair starts 16 blocks in.
   */
  static final int END_MARGIN = 16;
  /**
   * Shortest accepted section, measured as the offset difference between the chosen first and last
   * samples; 32 blocks is four sample steps.
   */
  static final int MIN_SECTION = 32;
  /**
   * Outside gateway passes, a run with no water is cut once it spans 128 blocks; a run holding
   * water continues until a landing, an over-long water span, or MAX_BRIDGE_SURVEY_RUN blocks.
   */
  static final int MAX_SURVEY_RUN = 128;
  /**
   * Number of dry rows that must follow the last water row before a bridge run closes on its
   * landing.
   */
  static final int BRIDGE_DRY_LANDING_SAMPLES = 5;
  /**
   * Largest allowed offset distance between the first and last water rows of one run; going past
   * it ends the run.
   */
  static final int MAX_WATER_SAMPLE_SPAN = 64;
  static final int MAX_BRIDGE_SURVEY_RUN = 232;
  /**
   * Extra blocks added to an uncapped gateway leg while a bridging run holds water, so the far
   * landing may lie past the nominal leg end.
   */
  static final int GATEWAY_WET_LANDING_EXTENSION = 40;
  /**
   * Outward reach budget per gateway; the stub's own length is subtracted to get the gateway leg
   * length, e.g. a 120-block stub leaves 380.
   */
  static final int GATEWAY_OUTWARD_TOTAL = 500;
  /**
   * A poll stops after 8 loop iterations or once 8,000,000 ns (8 ms) have passed since it began,
   * whichever comes first; the time is not checked on the first iteration.
   */
  static final int MAX_REQUESTS_PER_TICK = 8;
  static final long MAX_TICK_NANOS = 8_000_000L;
  static final int MAX_DRY_PROP_CUT_ABOVE_END = 1;

  /**
   * A proposed section as built by createOffer: its descriptor, a graph with the section's end
   * nodes and edge (plus the stub's gateway node, anchor and leaf edge for a gateway section), and
   * the attached stubs, which is one stub for a gateway section and none otherwise.
   */
  record Offer(
      ConstructionSectionDescriptor descriptor,
      SparseRoadGraph graph,
      List<GatewayStub> attachedStubs) {
    Offer {
      attachedStubs = List.copyOf(attachedStubs);
    }
  }

  /**
   * A backbone edge with a stub at each anchor. In survey pairs, first is the stub whose city
   * comes earlier in cityOrder, with ties broken by city id; in pairs appended for gateway
   * coverage, first is the stub being covered.
   */
  private record Pair(RoadEdge edge, GatewayStub first, GatewayStub second) {}

  /**
   * A straight stretch of route; length is the block distance sampled along it, and dx and dz are
   * the per-block step, from Integer.compare in legs or from the gateway's outward step.
   */
  private record Leg(RoadPosition start, RoadPosition end, int dx, int dz, int length) {}

  /**
   * One accepted row: its offset along the leg, the centre position at the row's chosen height,
   * the leg direction, and whether any of its three columns was surface water.
   */
  private record Sample(
      int offset, RoadPosition position, int dx, int dz, boolean water) {}

  /**
   * A water row identified by pair index, leg index and offset; retryRejectedBridgeOffer stores
   * these so the survey no longer treats them as bridge-eligible.
   */
  private record WaterCell(int pair, int leg, int offset) {}

  /**
   * Water span of the last returned offer that contained water, with the offset its run started
   * from, so a rejected bridge can be resurveyed from that point.
   */
  private record BridgeOffer(
      int pair, int leg, int runStartOffset, int firstWaterOffset, int lastWaterOffset,
      boolean gateway) {}

  /**
   * Reads a planned vertical column at one block column between minY and maxY; pollEndSelection
   * hands it to ConstructionEndTerrainProbe.assess as a deferred supplier.
   */
  @FunctionalInterface
  interface VerticalProbe {
    Optional<DtcV4TerrainView.PlannedVerticalColumn> sample(int x, int z, int minY, int maxY);
  }

  /**
   * Mutable state of the end search for one finished run. first and last are sample indices that
   * move inward as candidates fail, checkingStart says which end is being probed, and probe counts
   * pad cells tested at that end.
   */
  private static final class EndSelection {
    final List<Sample> samples;
    final ConstructionSectionDescriptor.BoundaryReason startReason;
    final ConstructionSectionDescriptor.BoundaryReason endReason;
    final boolean includesWater;
    boolean gateway;
    boolean checkingStart = true;
    boolean startAdjusted;
    int first;
    int last;
    int probe;
    /**
     * Offset of the first occupied sample when the end was pulled back before an occupied chunk;
     * if the selection is later exhausted, the survey rewinds to it. -1 means no such clip
     * happened.
     */
    int revisitOffset = -1;

    EndSelection(
        List<Sample> samples,
        boolean gateway,
        boolean includesWater,
        ConstructionSectionDescriptor.BoundaryReason startReason,
        ConstructionSectionDescriptor.BoundaryReason endReason) {
      this.samples = List.copyOf(samples);
      this.gateway = gateway;
      this.includesWater = includesWater;
      this.startReason = startReason;
      this.endReason = endReason;
      // Gateway runs keep their first sample at the anchor; other runs start two samples in (16 /
      // 8).
      this.first = gateway ? 0 : END_MARGIN / SAMPLE_SPACING;
      this.last = samples.size() - 1;
    }
  }

  private final String sourceRoot;
  private final List<Pair> pairs;
  /**
   * Pairs below this index come from backbone edge evaluation and are surveyed along their legs;
   * pairs appended after it are used only in gateway passes.
   */
  private final int surveyPairCount;

  private final boolean gatewayOutward;

  /**
   * True only in gateway-outward mode on the first capital chain with at least one survey pair.
   * Then each survey pair is preceded by a gateway pass for its own gateways, and one deferred
   * gateway pass over all pairs runs after the last survey.
   */
  private final boolean firstCityPairPriority;

  /**
   * For survey pair i, the index of the pair whose first gateway is pair i's second gateway, so a
   * priority pass can attach both ends of the survey pair.
   */
  private final int[] secondGatewayIndices;

  /**
   * True while sampling outward from a gateway anchor; pairIndex then names the gateway's pair and
   * legs holds its single gateway leg.
   */
  private boolean gatewayPass;

  /**
   * Survey pair whose priority gateway pass is running and where surveying resumes when that pass
   * ends; starts at 0.
   */
  private int activeSurveyPair;

  /**
   * Set once the final gateway pass over all pairs has begun; deferredGatewayPassDone below is set
   * when it ends and lets exhausted() report true in priority mode.
   */
  private boolean deferredGatewayPass;

  private boolean deferredGatewayPassDone;
  /**
   * Gateway node ids that already have a gateway section, from commits or offers;
   * currentGatewayUnavailable skips these.
   */
  private final Set<String> completedGateways = new HashSet<>();
  /**
   * Chunks already holding committed construction; survey sections are clipped to avoid them and
   * gateways whose anchor chunk is listed are skipped.
   */
  private Set<ChunkKey> occupiedChunks = Set.of();
  /**
   * Latest committed survey section found while resuming in gateway-outward mode; applied when the
   * gateway pass finishes, then cleared.
   */
  private ConstructionSectionDescriptor surveyResume;
  /**
   * Survey cursor: pair index, leg index, block offset of the next row along the leg, and the
   * ordinal the next offer receives.
   */
  private int pairIndex;
  private int legIndex;
  private int offset;
  private int ordinal;
  private List<Leg> legs = List.of();
  /**
   * Samples of the current run, in increasing offset.
   */
  private final List<Sample> run = new ArrayList<>();
  /**
   * Reason the previous run ended; it becomes the start reason of the next selection, so a section
   * beginning after a budget cut is marked BUDGET at its start.
   */
  private ConstructionSectionDescriptor.BoundaryReason previousBoundary =
      ConstructionSectionDescriptor.BoundaryReason.UNASSESSED;
  /**
   * Pending prepared-routing request kept across polls; while non-null, the same request is polled
   * again instead of a new one being issued.
   */
  private DtcV4TerrainView.PreparedRoutingRequest request;
  /**
   * Which of the three columns of the current row is sampled next: 0 centre, 1 and 2 the sides.
   */
  private int column;
  /**
   * Surface of the current row's centre column; its ground height becomes the sample height
   * outside gateway rules.
   */
  private DtcV4TerrainView.PlannedSurface centre;
  /**
   * Accumulated over a row's three columns: all dry, any surface water, and every column dry or
   * water; reset after each row.
   */
  private boolean rowDry = true;
  private boolean rowWater;
  private boolean rowOnlyDryOrWater = true;
  /**
   * Water bookkeeping for the current run: whether it holds water, the first and last water
   * offsets (-1 when none), and dry rows counted since the last water row.
   */
  private boolean runContainsWater;
  private int firstWaterOffset = -1;
  private int lastWaterOffset = -1;
  private int dryRowsAfterWater;
  /**
   * Gateway pairs whose gateway runs may no longer bridge water, after a wet run failed or a
   * gateway bridge offer was rejected.
   */
  private final Set<Integer> bridgeRetryDisabledPairs = new HashSet<>();
  /**
   * Water rows from rejected survey bridge offers; rows here are not bridge-eligible on later
   * passes.
   */
  private final Set<WaterCell> rejectedWaterCells = new HashSet<>();

  /**
   * Shortened gateway leg lengths per pair index, set by shortenAndRetryGateway; a capped pair
   * also loses the wet-landing extension.
   */
  private final Map<Integer, Integer> gatewayLengthCaps = new HashMap<>();
  private BridgeOffer lastBridgeOffer;

  /**
   * Pair of the last offer made during a gateway pass, or -1; retryFailedGatewayOffer works on it.
   */
  private int lastOfferedGatewayPair = -1;
  /**
   * Terrain root seen on the first poll; every later poll must pass the same root or it throws.
   */
  private String terrainRoot;
  private EndSelection endSelection;

  /**
   * Set when an end-pad cell ran the vertical probe; poll returns right after that step, so at
   * most one vertical assessment runs per poll.
   */
  private boolean verticalQueriedThisPoll;
  /**
   * These two counters only throttle log lines; they are reset when a gateway advances or a new
   * selection begins.
   */
  private int gatewayEndRejects;
  private int firstEdgeEndRejects;
  /**
   * Prepared cells fetched for the current run, keyed by packed column; end selection reuses them
   * before issuing requests. Cleared whenever the run or selection is dropped.
   */
  private final Map<Long, DtcV4TerrainView.PreparedRoutingCell> runHints = new HashMap<>();

  /**
   * Survey-only planner: gateway passes never run in this mode.
   */
  CurrentConstructionSectionPlanner(SparseRoadGraph graph,
                                    List<GatewayStub> stubs) {
    this(graph, stubs, false); }

  /**
   * Planner that begins with a gateway pass outward from the stubs before surveying pair legs.
   */
  static CurrentConstructionSectionPlanner gatewayOutward(
      SparseRoadGraph graph, List<GatewayStub> stubs) {
    return new CurrentConstructionSectionPlanner(graph, stubs, true); }

  private CurrentConstructionSectionPlanner(
      SparseRoadGraph graph,
      List<GatewayStub> stubs,
      boolean gatewayOutward) {
    this.sourceRoot = graph.deterministicDigest();
    this.gatewayOutward = gatewayOutward;
    this.gatewayPass = gatewayOutward;
    // Stubs are indexed by backbone anchor id; a later stub with the same anchor id replaces an
    // earlier one.
    Map<String, GatewayStub> byAnchor = new HashMap<>();
    stubs.forEach(stub -> byAnchor.put(stub.backboneAnchor().id(), stub));
    List<Pair> paired = new ArrayList<>();
    // Edges arrive in the backbone planner's evaluation order; edges lacking a stub at either
    // anchor, or joining two stubs of one city, are skipped.
    for (RoadEdge edge : GatewayBackbonePlanner.firstCapitalChainEvaluationOrder(
        graph, stubs)) {
      GatewayStub first = byAnchor.get(edge.firstNodeId());
      GatewayStub second = byAnchor.get(edge.secondNodeId());
      if (first == null || second == null || first.cityId().equals(second.cityId())) {
        continue;
      }
      // Orients each pair so first has the lower city order; cities missing from the chain list
      // both get Integer.MAX_VALUE and fall back to city id order.
      if (cityOrder(first) > cityOrder(second)
          || cityOrder(first) == cityOrder(second)
              && first.cityId().compareTo(second.cityId()) > 0) {
        var swap = first;
        first = second;
        second = swap;
      }
      paired.add(new Pair(edge, first, second));
    }
    this.surveyPairCount = paired.size();
    // The census check plus exact node and edge counts decide whether first-capital-chain
    // behaviour applies.
    boolean firstCapitalChain = GatewayBackbonePlanner.isFirstCapitalChainCensus(stubs)
        && graph.nodes().size() == 40
        && graph.edges().size() == 39;
    // Every stub must be first of some pair to get a gateway pass. Each stub not yet covered gets
    // one extra pair from an edge at its anchor whose other end is a stub anchor, preferring
    // another city, then canonical edge order.
    if (gatewayOutward && firstCapitalChain) {
      Set<String> represented = new HashSet<>();
      paired.forEach(pair -> represented.add(pair.first().gatewayNode().id()));
      for (GatewayStub stub : stubs.stream()
          .sorted(Comparator.comparingInt(CurrentConstructionSectionPlanner::cityOrder)
              .thenComparing(stub -> stub.outwardDirection().name())
              .thenComparing(GatewayStub::gatewayId))
          .toList()) {
        if (represented.contains(stub.gatewayNode().id())) {
          continue;
        }
        graph.edges().stream()
            .filter(edge -> edge.firstNodeId().equals(stub.backboneAnchor().id())
                || edge.secondNodeId().equals(stub.backboneAnchor().id()))
            .map(edge -> new Pair(
                edge, stub, byAnchor.get(edge.otherNode(stub.backboneAnchor().id()))))
            .filter(pair -> pair.second() != null)
            .sorted(Comparator.comparing(
                    (Pair pair) -> pair.second().cityId().equals(stub.cityId()))
                .thenComparing(Pair::edge, RoadEdge.CANONICAL_ORDER))
            .findFirst()
            .ifPresent(pair -> {
              paired.add(pair);
              represented.add(stub.gatewayNode().id());
            });
      }
      // Throws when some stub had no such edge.
      if (represented.size() != stubs.size()) {
        throw new IllegalStateException("CAPITAL_GATEWAY_OUTWARD_CENSUS_INCOMPLETE");
      }
    }
    this.pairs = List.copyOf(paired);

    this.firstCityPairPriority = gatewayOutward
        && firstCapitalChain
        && surveyPairCount > 0;
    this.secondGatewayIndices = firstCityPairPriority
        ? new int[surveyPairCount]
        : new int[0];
    // For each survey pair, finds the pair whose first gateway is its second gateway; a missing
    // one, or the pair itself, is a setup error.
    if (firstCityPairPriority) {
      for (int city = 0; city < surveyPairCount; city++) {
        String secondGatewayId = pairs.get(city).second().gatewayNode().id();
        int gatewayPair = -1;
        for (int index = 0; index < pairs.size(); index++) {
          if (pairs.get(index).first().gatewayNode().id().equals(secondGatewayId)) {
            gatewayPair = index;
            break;
          }
        }
        if (gatewayPair < 0 || gatewayPair == city) {
          throw new IllegalStateException("CITY_PAIR_SECOND_GATEWAY_MISSING");
        }
        secondGatewayIndices[city] = gatewayPair;
      }
    }
    // Initial legs for pair 0; in gateway mode this is its gateway leg, and the first poll skips
    // it if that gateway is unavailable.
    if (!pairs.isEmpty()) { legs = gatewayPass
        ? gatewayLeg(pairs.getFirst())
        : legs(pairs.getFirst()); }
  }

  /**
   * True when no gateway pass is running, every survey pair is passed, and in priority mode the
   * deferred gateway pass has finished.
   */
  boolean exhausted() {
    return !gatewayPass
        && pairIndex >= surveyPairCount
        && (!firstCityPairPriority || deferredGatewayPassDone);
  }

  /**
   * Stores a copy, so later changes to the caller's set are not seen until the next update.
   */
  void updateOccupiedChunks(Set<ChunkKey> occupied) {
    this.occupiedChunks = Set.copyOf(occupied);
  }

  /**
   * True when the descriptor came from this graph's digest and names the edge of a survey pair;
   * pairs appended for gateway coverage do not count.
   */
  boolean hasSurveySource(ConstructionSectionDescriptor descriptor) {
    return sourceRoot.equals(descriptor.fullTopologyRootSha256())
        && pairs.subList(0, surveyPairCount).stream()
            .anyMatch(pair -> pair.edge().id().equals(descriptor.sourceEdgeId()));
  }

  /**
   * Restores cursors from all committed sections before polling resumes.
   */
  void resumeAfter(List<ConstructionSectionDescriptor> committed,
                   Set<ChunkKey> occupied) {
    updateOccupiedChunks(occupied);
    // Survey-only mode just resumes after the section with the highest ordinal.
    if (!gatewayOutward) {
      committed.stream()
          .max(Comparator.comparingInt(
              ConstructionSectionDescriptor::sectionOrdinal))
          .ifPresent(this::resumeAfter);
      return;
    }
    // Next ordinal is one past the highest committed one, or 0 when nothing is committed.
    ordinal = committed.stream()
        .mapToInt(ConstructionSectionDescriptor::sectionOrdinal)
        .max()
        .orElse(-1) + 1;
    // Gateway sections are recognised by a GATEWAY_ATTACHMENT start reason; their gateway is the
    // first original gateway node id.
    for (ConstructionSectionDescriptor descriptor : committed) {
      if (!sourceRoot.equals(descriptor.fullTopologyRootSha256())) {
        throw new IllegalArgumentException("CONSTRUCTION_SOURCE_CHANGED"); }
      if (descriptor.boundaryReasons().getFirst()
          == ConstructionSectionDescriptor.BoundaryReason.GATEWAY_ATTACHMENT) {
        completedGateways.add(descriptor.originalGatewayNodeIds().getFirst());
      }
    }
    // The latest non-gateway section is held until the gateway pass ends, because
    // finishGatewayPass resets the survey cursor.
    Optional<ConstructionSectionDescriptor> latestSurvey = committed.stream()
        .filter(descriptor -> descriptor.boundaryReasons().getFirst()
            != ConstructionSectionDescriptor.BoundaryReason.GATEWAY_ATTACHMENT)
        .max(Comparator.comparingInt(
            ConstructionSectionDescriptor::sectionOrdinal));
    if (latestSurvey.isPresent()) {
      surveyResume = latestSurvey.orElseThrow();
      // In priority mode the pending gateway pass is pointed at that section's survey pair, so its
      // gateways are handled before the survey continues.
      if (firstCityPairPriority) {

        boolean sourceFound = false;
        for (int index = 0; index < surveyPairCount; index++) {
          if (!pairs.get(index).edge().id().equals(surveyResume.sourceEdgeId())) {
            continue;
          }
          activeSurveyPair = index;
          pairIndex = index;
          legs = gatewayLeg(pairs.get(index));
          sourceFound = true;
          break;
        }
        if (!sourceFound) {
          throw new IllegalArgumentException("CONSTRUCTION_SOURCE_EDGE_NOT_CURRENT");
        }
      }
    }
  }

  /**
   * Moves the survey cursor just past a committed section's last end. Its edge must belong to a
   * survey pair whose gateway ids, anchor ids and stub lengths still match; then the leg is found
   * whose direction equals the last outward direction and whose line contains the end.
   */
  void resumeAfter(ConstructionSectionDescriptor committed) {
    if (!sourceRoot.equals(committed.fullTopologyRootSha256())) {
      throw new IllegalArgumentException("CONSTRUCTION_SOURCE_CHANGED");
    }
    for (int pair = 0; pair < surveyPairCount; pair++) {
      Pair candidate = pairs.get(pair);
      if (!candidate.edge().id().equals(committed.sourceEdgeId())) {
        continue;
      }
      if (!committed.originalGatewayNodeIds().equals(List.of(
          candidate.first().gatewayNode().id(),
          candidate.second().gatewayNode().id()))
          || !committed.originalAnchorIds().equals(List.of(
              candidate.first().backboneAnchor().id(),
              candidate.second().backboneAnchor().id()))
          || !committed.originalStubLengths().equals(List.of(
              candidate.first().lengthBlocks(), candidate.second().lengthBlocks()))) {
        throw new IllegalArgumentException("CONSTRUCTION_SOURCE_ATTACHMENTS_CHANGED");
      }
      List<Leg> candidateLegs = legs(candidate);
      RoadPosition end = committed.endPositions().getLast();
      for (int leg = 0; leg < candidateLegs.size(); leg++) {
        Leg current = candidateLegs.get(leg);
        var direction = committed.outwardDirections().getLast();
        if (current.dx() != direction.x() || current.dz() != direction.z()) {
          continue;
        }
        // Signed distance from the leg start along its direction; e.g. a leg from x=0 with dx=1
        // and an end at x=40 gives along=40, and the next row is sampled at offset 48.
        long along = ((long) end.x() - current.start().x()) * current.dx()
            + ((long) end.z() - current.start().z()) * current.dz();
        // Ends before the leg, beyond it, or off its line do not match this leg.
        if (along < 0L || along > current.length()
            || current.start().x() + along * current.dx() != end.x()
            || current.start().z() + along * current.dz() != end.z()) {
          continue;
        }
        pairIndex = pair;
        legs = candidateLegs;
        legIndex = leg;
        offset = Math.addExact(Math.toIntExact(along), SAMPLE_SPACING);
        ordinal = Math.addExact(committed.sectionOrdinal(), 1);
        previousBoundary = committed.boundaryReasons().getLast();
        run.clear();
        endSelection = null;
        // Any partial run, cached cells and pending request are dropped so sampling starts fresh
        // at the new offset.
        runHints.clear();
        request = null;
        column = 0;
        centre = null;
        rowDry = true;
        // If the new offset runs past this leg the cursor moves on; landing on the next leg of the
        // same pair starts END_MARGIN blocks in rather than at 0.
        advanceLegIfNeeded();
        if (pairIndex == pair && legIndex != leg) { offset = END_MARGIN; }
        return;
      }
      // The edge matched but none of its legs holds the end.
      throw new IllegalArgumentException("CONSTRUCTION_END_NOT_ON_SOURCE_SURVEY");
    }
    throw new IllegalArgumentException("CONSTRUCTION_SOURCE_EDGE_NOT_CURRENT");
  }

  /**
   * Survey-only resume with a caller-chosen next ordinal, which must exceed the committed one and
   * not pass 0xFFFF. The chunk of the committed end, found by floor division by 16 (x=-1 gives
   * chunk -1), must be in the supplied set.
   */
  void resumeBeyondCommittedSection(
      ConstructionSectionDescriptor committed,
      Set<ChunkKey> occupied,
      int nextOrdinal) {
    Objects.requireNonNull(committed, "committed");
    if (gatewayOutward || nextOrdinal <= committed.sectionOrdinal()
        || nextOrdinal > 0xFFFF) {
      throw new IllegalArgumentException("INVALID_FOCUSED_CONSTRUCTION_RESUME");
    }
    Set<ChunkKey> supplied = Set.copyOf(occupied);
    RoadPosition end = committed.endPositions().getLast();
    ChunkKey tip = new ChunkKey(Math.floorDiv(end.x(), 16), Math.floorDiv(end.z(), 16));
    if (!supplied.contains(tip)) {
      throw new IllegalArgumentException("COMMITTED_SECTION_END_NOT_OWNED");
    }
    // resumeAfter sets ordinal to the committed ordinal plus one, so the requested ordinal is
    // applied after it.
    resumeAfter(committed);
    occupiedChunks = supplied;
    ordinal = nextOrdinal;
  }

  /**
   * Live entry point: uses the regional plan's root, prepared routing cells, the system nano
   * clock, bridge classification and the terrain's vertical columns.
   */
  Optional<Offer> poll(DtcV4TerrainView terrain) {
    Objects.requireNonNull(terrain, "terrain");
    return poll(
        terrain.regionalPlan().canonicalRootSha256(),
        terrain::requestPreparedRoutingCell,
        System::nanoTime,
        true,
        terrain::plannedVerticalColumn);
  }

  /**
   * Undoes the last offer that contained water. A gateway offer reopens its gateway and reruns it
   * with bridging off; a survey offer marks each water offset of its span, in steps of 8, as
   * rejected and resurveys from where its run began. Returns false when nothing can be retried.
   */
  boolean retryRejectedBridgeOffer() {
    BridgeOffer rejected = lastBridgeOffer;
    if (rejected == null || rejected.pair() < 0 || rejected.pair() >= pairs.size()) {
      return false;
    }
    if (rejected.gateway()) {
      if (!gatewayOutward) { return false; }
      bridgeRetryDisabledPairs.add(rejected.pair());
      completedGateways.remove(pairs.get(rejected.pair())
          .first().gatewayNode().id());
      gatewayPass = true;
      pairIndex = rejected.pair();
      legIndex = 0;
      legs = gatewayLeg(pairs.get(pairIndex));
      offset = 0;
    } else {
      if (rejected.pair() >= surveyPairCount || rejected.leg() < 0) {
        return false; }
      pairIndex = rejected.pair();
      legs = legs(pairs.get(pairIndex));
      if (rejected.leg() >= legs.size()) { return false; }
      legIndex = rejected.leg();
      offset = rejected.runStartOffset();

      for (int water = rejected.firstWaterOffset();
          water <= rejected.lastWaterOffset();
          water += SAMPLE_SPACING) {
        rejectedWaterCells.add(new WaterCell(pairIndex, legIndex, water));
      }
    }
    // The retried run starts without an inherited boundary reason.
    previousBoundary = ConstructionSectionDescriptor.BoundaryReason.UNASSESSED;
    clearSurvey();
    lastBridgeOffer = null;
    return true;
  }

  boolean retryFailedGatewayOffer() { return shortenAndRetryGateway(lastOfferedGatewayPair); }

  /**
   * Steps a gateway's cap down through 256, 128 and 64 blocks from its current cap or full reach.
   * Reach 400 gives 256, then 128, then 64, then false; reach 200 starts at 128; a cap of 64 or
   * less cannot shrink further.
   */
  private boolean shortenAndRetryGateway(int pair) {
    if (!gatewayOutward || pair < 0 || pair >= pairs.size()) return false;
    int reachable = GATEWAY_OUTWARD_TOTAL - pairs.get(pair).first().lengthBlocks();
    int currentCap = Math.min(reachable, gatewayLengthCaps.getOrDefault(pair, reachable));
    int nextCap = currentCap > 256 ? 256
        : currentCap > 128 ? 128 : currentCap > 64 ? 64 : 0;
    if (nextCap == 0 || nextCap >= currentCap) return false;
    // The cap is stored before gatewayLeg runs, which reads it through pairIndex.
    gatewayLengthCaps.put(pair, nextCap);
    completedGateways.remove(pairs.get(pair).first().gatewayNode().id());
    gatewayPass = true;
    pairIndex = pair;
    legIndex = 0;
    legs = gatewayLeg(pairs.get(pair));
    offset = 0;
    previousBoundary = ConstructionSectionDescriptor.BoundaryReason.UNASSESSED;
    clearSurvey();
    lastBridgeOffer = null;
    lastOfferedGatewayPair = -1;
    gatewayEndRejects = 0;
    LOGGER.info("DTC Road gateway city-exit retry pair={} length={} after bounded failure",
        pair, nextCap);
    return true;
  }

  /**
   * Bridging off and no vertical probe.
   */
  Optional<Offer> poll(String root,
                        BiFunction<Integer, Integer,
                            DtcV4TerrainView.PreparedRoutingRequest> prepare,
                        LongSupplier clock) {
    return poll(root, prepare, clock, false);
  }

  /**
   * No vertical probe, so end pads are checked without ConstructionEndTerrainProbe.
   */
  Optional<Offer> poll(String root,
                        BiFunction<Integer, Integer,
                            DtcV4TerrainView.PreparedRoutingRequest> prepare,
                        LongSupplier clock,
                        boolean classifyBridgeRuns) {
    return poll(root, prepare, clock, classifyBridgeRuns, null);
  }

  /**
   * Moves the survey forward by a bounded amount and returns an offer when a section is completed.
   * Each iteration either advances the end selection by one step or samples one column; a pending
   * terrain request ends the call, and the same request is polled on the next call.
   */
  Optional<Offer> poll(String root,
                        BiFunction<Integer, Integer,
                            DtcV4TerrainView.PreparedRoutingRequest> prepare,
                        LongSupplier clock,
                        boolean classifyBridgeRuns,
                        VerticalProbe verticalProbe) {
    Objects.requireNonNull(root, "currentRoot");
    Objects.requireNonNull(prepare, "prepare");
    Objects.requireNonNull(clock, "clock");
    if (terrainRoot == null) { terrainRoot = root; }
    if (!terrainRoot.equals(root)) {
      throw new IllegalStateException("CONSTRUCTION_TERRAIN_CHANGED"); }
    // A gateway already done, or whose anchor chunk is occupied, is skipped before any sampling.
    if (gatewayPass && pairIndex < pairs.size() && currentGatewayUnavailable()) {
      advanceGateway();
    }
    verticalQueriedThisPoll = false;
    // Start time of this poll; the time budget is measured from it.
    long deadline = clock.getAsLong();
    for (int sampled = 0; sampled < MAX_REQUESTS_PER_TICK && !exhausted(); sampled++) {
      if (sampled > 0 && clock.getAsLong() - deadline >= MAX_TICK_NANOS) {
        return Optional.empty(); }
      if (endSelection != null) {
        Optional<Offer> offer = pollEndSelection(prepare, verticalProbe);
        // Returns after a pending request, an offer or a vertical probe; cheaper steps, such as
        // skipping a cell where hasPropAt is false, let the loop continue.
        if (request != null || offer.isPresent() || verticalQueriedThisPoll) { return offer; }
        continue;
      }
      advanceLegIfNeeded();
      if (exhausted()) { return Optional.empty(); }
      var leg = legs.get(legIndex);
      // Each row samples the centre line and one column on either side of it.
      int lateral = switch (column) { case 0 -> 0; case 1 -> -6; default -> 6; };
      // The lateral offset is perpendicular to the leg: for dx=1, dz=0 and lateral -6 the column
      // lies at z-6.
      int x = leg.start().x() + offset * leg.dx() - lateral * leg.dz();
      int z = leg.start().z() + offset * leg.dz() + lateral * leg.dx();
      if (request == null) { request = prepare.apply(x, z); }
      var cell = request.poll();
      if (cell.status() == DtcV4TerrainView.PreparedRoutingStatus.PENDING) {
        return Optional.empty();
      }
      request = null;

      // Cells are cached for end-pad probing of this run.
      runHints.put(coordinate(x, z), cell);
      var surface = cell.surface().orElseThrow();
      if (column == 0) { centre = surface; }
      rowDry &= surface.kind() == DtcV4TerrainView.SurfaceKind.DRY_PASSABLE;
      rowWater |= surface.kind() == DtcV4TerrainView.SurfaceKind.SURFACE_WATER;
      rowOnlyDryOrWater &= surface.kind() == DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
          || surface.kind() == DtcV4TerrainView.SurfaceKind.SURFACE_WATER;
      // A row is judged only after its third column.
      if (++column < 3) { continue; }
      column = 0;
      boolean rowIsDry = rowDry;
      boolean rowHasWater = rowWater;
      boolean rowIsDryOrWater = rowOnlyDryOrWater;
      rowDry = true;
      rowWater = false;
      rowOnlyDryOrWater = true;
      int rowGroundY = centre.groundY();
      // Gateway rows: the first sits at the anchor's height, later rows follow the ground but stay
      // within 8 blocks of the previous sample, and wet rows keep the previous height. Since
      // samples are at least 8 apart, these rows always pass the slope test below.
      if (gatewayPass && run.isEmpty() && offset == 0) {

        rowGroundY = pairs.get(pairIndex).first().backboneAnchor().position().y();
      } else if (gatewayPass && !run.isEmpty()) {
        int previousY = run.getLast().position().y();
        if (rowHasWater) { rowGroundY = previousY; }
        rowGroundY = Math.max(
            previousY - SAMPLE_SPACING, Math.min(previousY + SAMPLE_SPACING, rowGroundY));
      }
      Sample sample = new Sample(offset, new RoadPosition(leg.start().dimension(),
          leg.start().x() + offset * leg.dx(), rowGroundY,
          leg.start().z() + offset * leg.dz()), leg.dx(), leg.dz(), rowHasWater);
      // Bridging needs classification on and, in a gateway pass, a pair not switched to dry retry,
      // or on a survey leg, a row not recorded as a rejected bridge cell.
      boolean bridgeEligible = classifyBridgeRuns
          && (gatewayPass
              ? !bridgeRetryDisabledPairs.contains(pairIndex)
              : !rejectedWaterCells.contains(new WaterCell(pairIndex, legIndex, offset)));
      // A row joins if all three columns are dry, or for a bridge if every column is dry or water
      // and the run already holds water or this wet row follows a sample; a wet row never starts a
      // run.
      boolean include = rowIsDry || (bridgeEligible
          && rowIsDryOrWater
          && (runContainsWater || rowHasWater && !run.isEmpty()));

      // Slope limit: height change may not exceed the horizontal gap, e.g. a sample 8 blocks after
      // the previous one may differ by at most 8 in y.
      if (include && !run.isEmpty()) {
        Sample previous = run.getLast();
        include = Math.abs((long) previous.position().y() - sample.position().y())
            <= offset - previous.offset();
      }
      if (include && rowHasWater) {
        runContainsWater = true;
        if (firstWaterOffset < 0) { firstWaterOffset = offset; }
        lastWaterOffset = offset;
        dryRowsAfterWater = 0;
      } else if (include && runContainsWater && rowIsDry) { dryRowsAfterWater++; }
      if (include) { run.add(sample); }
      // The run closes on an excluded row, a water span over 64 blocks, a bridge landing, the
      // survey budget or the leg's last row.
      boolean maxWaterSpan = runContainsWater
          && lastWaterOffset - firstWaterOffset > MAX_WATER_SAMPLE_SPAN;
      boolean bridgeLandingFound = bridgeEligible
          && runContainsWater
          && dryRowsAfterWater >= BRIDGE_DRY_LANDING_SAMPLES;
      // Example: a dry run starting at offset 16 reaches the budget at the row at offset 144.
      boolean budget = !gatewayPass
          && !run.isEmpty()
          && offset - run.getFirst().offset() >= MAX_SURVEY_RUN
          && (!runContainsWater || bridgeLandingFound || maxWaterSpan
          || offset - run.getFirst().offset() >= MAX_BRIDGE_SURVEY_RUN);
      int effectiveLegLength = leg.length();
      if (gatewayPass && bridgeEligible && runContainsWater
          && !gatewayLengthCaps.containsKey(pairIndex)) {
        effectiveLegLength = Math.addExact(
            effectiveLegLength, GATEWAY_WET_LANDING_EXTENSION); }
      // For a leg of length 100, the row at offset 96 is the last (96 + 8 > 100).
      boolean legEnd = offset + SAMPLE_SPACING > effectiveLegLength;
      // Offset advances before the decision, so an excluded row is not resampled and the next run
      // starts at the following row.
      offset += SAMPLE_SPACING;
      if (include && !maxWaterSpan && !bridgeLandingFound && !budget && !legEnd) {
        continue; }
      if (!gatewayPass && pairIndex == 0 && !run.isEmpty()) {
        LOGGER.info("DTC Road first-edge survey boundary pair={} leg={} first={}"
                + " last={} failedSample={} samples={} dry={} water={} dryOrWater={}"
                + " waterSpanExceeded={} bridgeEnd={} capped={} legEnd={}",
            pairIndex,
            legIndex,
            run.getFirst().position(),
            run.getLast().position(),
            sample.position(),
            run.size(),
            rowIsDry,
            rowHasWater,
            rowIsDryOrWater,
            maxWaterSpan,
            bridgeLandingFound,
            budget,
            legEnd);
      }
      // Only a pure budget cut is recorded as BUDGET; landings, leg ends and excluded rows leave
      // the boundary UNASSESSED.
      var boundary = include && budget && !bridgeLandingFound && !legEnd
          ? ConstructionSectionDescriptor.BoundaryReason.BUDGET
          : ConstructionSectionDescriptor.BoundaryReason.UNASSESSED;
      // The run is copied into the selection before it is cleared here.
      beginEndSelection(boundary);
      run.clear();
      runContainsWater = false;
      firstWaterOffset = -1;
      lastWaterOffset = -1;
      dryRowsAfterWater = 0;
      previousBoundary = boundary;
    }
    return Optional.empty();
  }

  /**
   * Turns the finished run into an EndSelection, or drops it when it has fewer than three samples
   * or the ordinal passed 0xFFFF.
   */
  private void beginEndSelection(ConstructionSectionDescriptor.BoundaryReason boundary) {
    if (gatewayPass) {
      LOGGER.info("DTC Road gateway candidate pair={} samples={} first={} last={} boundary={}",
          pairIndex, run.size(),
          run.isEmpty() ? null : run.getFirst().position(),
          run.isEmpty() ? null : run.getLast().position(), boundary);
    }
    if (run.size() < 3 || ordinal > 0xFFFF) {
      runHints.clear();
      if (gatewayPass) {
        // A failed wet gateway run is retried dry; a failed dry one moves to the next gateway.
        if (runContainsWater) { retryCurrentGatewayDry(); } else { advanceGateway(); }
      }
      return;
    }
    var pair = pairs.get(pairIndex);
    // A run is a gateway section only if it starts on the first leg at offset 0 exactly at the
    // first stub's anchor position, height included, and in outward mode that gateway is not done
    // yet.
    boolean gateway = legIndex == 0
        && run.getFirst().offset() == 0
        && run.getFirst().position().equals(pair.first().backboneAnchor().position())
        && (!gatewayOutward || !completedGateways.contains(
            pair.first().gatewayNode().id()));
    // A gateway pass accepts only runs starting at the anchor; any other run ends that gateway.
    if (gatewayPass && !gateway) {

      runHints.clear();
      advanceGateway();
      return;
    }
    endSelection = new EndSelection(run, gateway, runContainsWater, previousBoundary, boundary);
    firstEdgeEndRejects = 0;
  }

  /**
   * Does one step of end selection: checks the start end's approach and pad, then the other end's,
   * moving inward past failing candidates; when both hold and the section avoids occupied chunks
   * it builds the offer. Returns empty while probing, waiting, rejecting or clipping.
   */
  private Optional<Offer> pollEndSelection(
      BiFunction<Integer, Integer, DtcV4TerrainView.PreparedRoutingRequest> prepare,
      VerticalProbe verticalProbe) {
    var selection = endSelection;

    if (gatewayPass && !selection.gateway) {
      advanceGateway();
      return Optional.empty();
    }
    // Gives up when fewer than two candidates remain or their span is under MIN_SECTION, e.g.
    // offsets 16 and 40 span 24 < 32.
    if (selection.first >= selection.samples.size() - 1
        || selection.last <= selection.first
        || selection.samples.get(selection.last).offset()
            - selection.samples.get(selection.first).offset()
            < MIN_SECTION) {
      if (!gatewayPass && pairIndex == 0) {
        LOGGER.info("DTC Road first-edge survey end exhausted pair={} leg={}"
                + " first={} last={} samples={} startReason={} endReason={}",
            pairIndex, legIndex, selection.samples.getFirst().position(),
            selection.samples.getLast().position(), selection.samples.size(),
            selection.startReason, selection.endReason);
      }
      if (gatewayPass) {
        LOGGER.info("DTC Road gateway end exhausted pair={} rejects={}",
            pairIndex, gatewayEndRejects);
      }
      // A survey that clipped before an occupied chunk rewinds to that chunk's sample rather than
      // skipping the rest of the leg.
      if (!gatewayPass && selection.revisitOffset >= 0) {

        offset = Math.min(offset, selection.revisitOffset);
      }
      endSelection = null;
      runHints.clear();
      if (gatewayPass) {
        if (selection.includesWater) { retryCurrentGatewayDry(); } else { advanceGateway(); }
      }
      return Optional.empty();
    }
    int revisionIndex = selection.checkingStart ? selection.first : selection.last;
    var revisionSample = selection.samples.get(revisionIndex);
    // A start candidate needs level, same-direction neighbours on both sides unless it is a
    // gateway anchor; an end candidate needs a level previous sample.
    boolean flatApproach = selection.checkingStart
        ? selection.gateway
            || revisionIndex > 0
                && revisionIndex + 1 < selection.samples.size()
                && flat(selection.samples.get(revisionIndex - 1), revisionSample)
                && flat(revisionSample, selection.samples.get(revisionIndex + 1))
        : revisionIndex > 0
            && flat(selection.samples.get(revisionIndex - 1), revisionSample);
    // Except at a gateway start, the point three blocks out from the endpoint must stay in the
    // endpoint's chunk.
    if (flatApproach && (!selection.checkingStart || !selection.gateway)
        && !padFitsEndpointChunk(
        revisionSample.position(), revisionSample.dx(), revisionSample.dz(),
        selection.checkingStart ? -1 : 1)) {
      gatewayCandidateReject(
          selection, "END_PAD_CROSSES_AXIAL_CHUNK", revisionSample, null);
      rejectEndCandidate(selection);
      return Optional.empty();
    }
    if (!flatApproach) {
      gatewayCandidateReject(selection, "END_APPROACH_NOT_FLAT", revisionSample, null);
      rejectEndCandidate(selection);
      return Optional.empty();
    }
    final int PAD = 6;
    final int SPAN = 2 * PAD + 1;
    // The probe counter walks the end pad row by row: along the road, then across it.
    int along = selection.probe / SPAN - PAD;
    int cross = selection.probe % SPAN - PAD;
    var centreSample = revisionSample;
    int outward = selection.checkingStart ? -1 : 1;
    // outward flips the pad at the start, so at both ends along -6 lies six blocks inside the
    // section and positive along lies beyond the endpoint.
    int x = centreSample.position().x() + outward * (along * centreSample.dx() - cross * centreSample.dz());
    int z = centreSample.position().z() + outward
        * (along * centreSample.dz() + cross * centreSample.dx());

    // At a gateway start every pad cell is checked; elsewhere cells where hasPropAt is false are
    // skipped.
    boolean gatewayCentre = selection.checkingStart && selection.gateway;
    if (!gatewayCentre
        && !ConstructionSectionEndDescriptor.hasPropAt(along, cross)) {
      selection.probe++;
      return Optional.empty();
    }
    long key = coordinate(x, z);
    var cell = runHints.get(key);
    // A cell from the run survey is reused when present; otherwise it is requested and awaited
    // across polls.
    if (cell == null) {
      if (request == null) { request = prepare.apply(x, z); }
      cell = request.poll();
      if (cell.status() == DtcV4TerrainView.PreparedRoutingStatus.PENDING) {
        return Optional.empty();
      }
      request = null;
      runHints.put(key, cell);
    }
    var surface = cell.surface().orElseThrow();
    // Pad cells must be city-clear, except that a gateway start may sit on reserved city ground;
    // they must be dry and, away from a gateway start, between 2 below and 1 above the endpoint
    // height.
    boolean reserved = cell.cityReservation() == DtcV4TerrainView.CityReservation.CLEAR
        || (gatewayCentre
            && cell.cityReservation() == DtcV4TerrainView.CityReservation.RESERVED);
    if (!reserved
        || surface.kind() != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
        || (!gatewayCentre
            && (surface.groundY() < centreSample.position().y() - 2
                || surface.groundY() > centreSample.position().y() + 1))) {
      gatewayCandidateReject(selection, "APPROACH_SURFACE_OR_RESERVATION", centreSample,
          "x=" + x + " z=" + z + " groundY=" + surface.groundY()
              + " kind=" + surface.kind()
              + " city=" + cell.cityReservation());
      rejectEndCandidate(selection);
      return Optional.empty();
    }
    // With a vertical probe, each pad cell away from a gateway start is assessed over the column
    // from 2 below to 5 above the endpoint height.
    if (!gatewayCentre && verticalProbe != null) {

      int selectedGroundY = centreSample.position().y();
      verticalQueriedThisPoll = true;
      var verticalResult = ConstructionEndTerrainProbe.assess(
          surface,
          selectedGroundY,
          () -> verticalProbe.sample(x, z,
              selectedGroundY - 2,
              selectedGroundY + 5));
      if (!verticalResult.safe()) {
        gatewayCandidateReject(selection, "APPROACH_VERTICAL_" + verticalResult.failure(),
            centreSample, "x=" + x + " y=" + verticalResult.y() + " z=" + z);
        rejectEndCandidate(selection);
        return Optional.empty();
      }
    }
    // The pad is 13 cells across; along runs from -6 to 3 (130 cells), or only to 0 for a gateway
    // start (91 cells).
    int propCutoff = selection.checkingStart && selection.gateway ? 0 : 3;
    selection.probe++;
    if (selection.probe < SPAN * (PAD + propCutoff + 1)) { return Optional.empty(); }
    selection.probe = 0;
    // Start passed: the other end is checked next with a fresh probe counter.
    if (selection.checkingStart) {
      if (gatewayPass) {
        LOGGER.info("DTC Road gateway start hint complete pair={} endpoint={}",
            pairIndex, centreSample.position());
      }
      selection.checkingStart = false;
      return Optional.empty();
    }
    // Survey sections may not reach occupied chunks. The first sample whose footprint hits one is
    // found; if the part before it still spans MIN_SECTION, the end is pulled back before it and
    // rechecked, otherwise the start moves past the occupied samples and is rechecked.
    if (!gatewayPass && overlapsOccupiedChunk(selection)) {
      int firstAvailable = selection.first;
      while (firstAvailable < selection.last
          && !overlapsOccupiedChunk(selection.samples.get(firstAvailable))) {
        firstAvailable++;
      }
      int priorFirst = selection.first;
      int priorLast = selection.last;
      if (firstAvailable > selection.first) {

        selection.last = firstAvailable - 1;
        while (selection.last > selection.first
            && overlapsOccupiedChunk(selection)) {
          selection.last--;
        }
        if (selection.samples.get(selection.last).offset()
            - selection.samples.get(selection.first).offset()
            >= MIN_SECTION) {

          // Remembered so exhaustion can rewind the survey to the clipped part.
          selection.revisitOffset = selection.samples.get(firstAvailable).offset();
          selection.checkingStart = false;
          selection.probe = 0;
          if (pairIndex == 0) {
            LOGGER.info("DTC Road first-edge occupied suffix clipped pair={} leg={}"
                    + " first={} from={} to={} revisit={}",
                pairIndex,
                legIndex,
                selection.samples.get(selection.first).position(),
                selection.samples.get(priorLast).position(),
                selection.samples.get(selection.last).position(),
                selection.revisitOffset);
          }
          return Optional.empty();
        }
        // Too short: the end is restored and clipping happens from the front instead.
        selection.last = priorLast;
      }
      selection.first = firstAvailable;
      while (selection.first < selection.last &&
              overlapsOccupiedChunk(selection.samples.get(selection.first))) {
        selection.first++;
      }
      // A moved start is no longer the gateway anchor and no longer inherits the run's start
      // reason.
      selection.gateway = false;
      selection.startAdjusted = true;
      selection.checkingStart = true;
      selection.probe = 0;
      if (pairIndex == 0) {
        LOGGER.info("DTC Road first-edge occupied prefix clipped pair={} leg={}"
                + " from={} to={} last={} remainingSamples={}",
            pairIndex,
            legIndex,
            selection.samples.get(priorFirst).position(),
            selection.samples.get(selection.first).position(),
            selection.samples.get(selection.last).position(),
            selection.last - selection.first + 1);
      }
      return Optional.empty();
    }
    var offer = createOffer(selection);
    lastOfferedGatewayPair = gatewayPass ? pairIndex : -1;
    // Water span of the chosen samples, used to record a retryable bridge offer.
    int firstWater = -1;
    int lastWater = -1;
    for (int water = selection.first; water <= selection.last; water++) {
      var sample = selection.samples.get(water);
      if (sample.water()) {
        if (firstWater < 0) { firstWater = sample.offset(); }
        lastWater = sample.offset();
      }
    }
    // An offer overlapping occupied chunks still advances the cursor below but is not returned.
    boolean occupied = overlapsOccupiedChunk(offer);
    lastBridgeOffer = occupied || firstWater < 0
        ? null
        : new BridgeOffer(
            pairIndex,
            legIndex,
            selection.samples.getFirst().offset(),
            firstWater,
            lastWater,
            gatewayPass);
    if (occupied && !gatewayPass && pairIndex == 0) {
      LOGGER.info("DTC Road first-edge offer overlaps prior archive ordinal={} first={}"
              + " last={} boundaries={}; survey continues after this end",
          offer.descriptor().sectionOrdinal(),
          offer.descriptor().endPositions().getFirst(),
          offer.descriptor().endPositions().getLast(),
          offer.descriptor().boundaryReasons());
    }
    // A gateway offer marks its gateway done and moves on; a survey offer moves the cursor past
    // its own end, so surveying continues one sample later.
    if (gatewayPass) {
      completedGateways.add(pairs.get(pairIndex).first().gatewayNode().id());
      advanceGateway();
    } else {
      resumeAfter(offer.descriptor());
    }
    return occupied ? Optional.empty() : Optional.of(offer);
  }

  /**
   * A failed start moves one sample inward, and a failed gateway start drops gateway status and
   * jumps to index 2; a failed end moves one sample back. The pad probe restarts either way.
   */
  private static void rejectEndCandidate(EndSelection selection) {
    selection.probe = 0;
    if (selection.checkingStart) {
      selection.startAdjusted = true;
      selection.first = selection.gateway
          ? END_MARGIN / SAMPLE_SPACING
          : selection.first + 1;
      selection.gateway = false;
    } else { selection.last--; }
  }

  /**
   * True when the point reach=3 blocks from centre along inward times the direction lies in
   * centre's chunk on both axes; e.g. x=14, dx=1, inward=1 reaches 17, chunk 0 versus 1, so false.
   */
  static boolean padFitsEndpointChunk(RoadPosition centre, int dx, int dz,
                                      int inward) {

    int reach = 3;
    return Math.floorDiv(centre.x(), 16)
            == Math.floorDiv(centre.x() + inward * reach * dx, 16)
        && Math.floorDiv(centre.z(), 16)
            == Math.floorDiv(centre.z() + inward * reach * dz, 16);
  }

  /**
   * Logs a rejected end candidate with throttling: first-edge survey rejects log the first 6 then
   * every 12th, gateway end rejects the first 4 then every 5th, gateway start rejects every time.
   */
  private void gatewayCandidateReject(EndSelection selection, String reason,
      Sample sample, String detail) {
    if (!gatewayPass) {
      if (pairIndex == 0 && (++firstEdgeEndRejects <= 6 || firstEdgeEndRejects % 12 == 0)) {
        LOGGER.info("DTC Road first-edge construction end rejected pair={} leg={}"
                + " count={} side={} reason={} endpoint={} detail={}",
            pairIndex, legIndex, firstEdgeEndRejects,
            selection.checkingStart ? "START" : "END", reason, sample.position(), detail);
      }
      return;
    }
    if (selection.checkingStart) {
      LOGGER.info("DTC Road gateway start rejected pair={} reason={} endpoint={}"
              + " detail={}",
          pairIndex, reason, sample.position(), detail);
    } else if (++gatewayEndRejects <= 4 || gatewayEndRejects % 5 == 0) {
      LOGGER.info("DTC Road gateway end rejected pair={} count={}"
              + " reason={} endpoint={} detail={}",
          pairIndex, gatewayEndRejects, reason, sample.position(), detail);
    }
  }

  /**
   * Builds the descriptor and its graph from the selection's first and last samples, consuming one
   * ordinal.
   */
  private Offer createOffer(EndSelection selection) {
    var pair = pairs.get(pairIndex);
    var first = selection.samples.get(selection.first);
    var last = selection.samples.get(selection.last);
    boolean gateway = selection.gateway;
    // A moved start is UNASSESSED; an untouched one keeps the reason the previous run ended with.
    // The end keeps the run's reason only if the last sample was not pulled back.
    var startReason = gateway
        ? ConstructionSectionDescriptor.BoundaryReason.GATEWAY_ATTACHMENT
        : selection.startAdjusted
        ? ConstructionSectionDescriptor.BoundaryReason.UNASSESSED
        : selection.startReason;
    var endReason = selection.last == selection.samples.size() - 1
        ? selection.endReason
        : ConstructionSectionDescriptor.BoundaryReason.UNASSESSED;
    // The start direction is the leg direction negated, so both ends point away from the section.
    var descriptor = new ConstructionSectionDescriptor(
        pair.edge().id(),
        sourceRoot,
        List.of(pair.first().gatewayNode().id(), pair.second().gatewayNode().id()),
        List.of(pair.first().backboneAnchor().id(), pair.second().backboneAnchor().id()),
        List.of(pair.first().lengthBlocks(), pair.second().lengthBlocks()),
        ordinal++,
        List.of(first.position(), last.position()),
        List.of(new ConstructionSectionDescriptor.EndDirection(-first.dx(), -first.dz()),
            new ConstructionSectionDescriptor.EndDirection(last.dx(), last.dz())),
        List.of(startReason, endReason));
    var nodes = new ArrayList<>(descriptor.endNodes());
    ArrayList<RoadEdge> edges = new ArrayList<>();
    if (gateway) {
      nodes.add(pair.first().gatewayNode());
      nodes.add(pair.first().backboneAnchor());
      edges.add(pair.first().leafEdge());
    }
    // The section edge's length is the offset difference, e.g. samples at 16 and 144 give 128.
    edges.add(RoadEdge.create(pair.edge().dimension(),
        descriptor.endpointNodeId(0), descriptor.endpointNodeId(1),
        RoadClass.MAIN,
        last.offset() - first.offset(),
        false));
    var graph = new SparseRoadGraph(nodes, edges);
    // The graph must assess back to exactly this one descriptor.
    if (!ConstructionSectionDescriptor.assessGraph(graph).equals(List.of(descriptor))) {
      throw new IllegalStateException("CONSTRUCTION_OFFER_NOT_SELF_BOUND");
    }
    return new Offer(descriptor, graph, gateway ? List.of(pair.first()) : List.of());
  }

  // Packs a block column into one map key: x in the high half, z in the low half.
  private static long coordinate(int x, int z) {
    return (long) x << 32 ^ (z & 0xffff_ffffL);
  }

  /**
   * Same height and heading; used to test end approaches.
   */
  private static boolean flat(Sample first, Sample second) {
    return first.position().y() == second.position().y()
        && first.dx() == second.dx()
        && first.dz() == second.dz();
  }

  /**
   * Uses the descriptor's last outward direction for the whole span.
   */
  private boolean overlapsOccupiedChunk(Offer offer) {
    RoadPosition firstEnd = offer.descriptor().endPositions().getFirst();
    RoadPosition lastEnd = offer.descriptor().endPositions().getLast();
    var direction = offer.descriptor().outwardDirections().getLast();
    return overlapsOccupiedChunk(firstEnd, lastEnd, direction.x(), direction.z());
  }

  /**
   * Uses the last sample's direction for the whole span.
   */
  private boolean overlapsOccupiedChunk(EndSelection selection) {
    var first = selection.samples.get(selection.first);
    var last = selection.samples.get(selection.last);
    return overlapsOccupiedChunk(first.position(), last.position(), last.dx(), last.dz());
  }

  private boolean overlapsOccupiedChunk(Sample sample) {
    return overlapsOccupiedChunk(sample.position(), sample.position(), sample.dx(), sample.dz());
  }

  /**
   * Checks every block column of a 13-wide band from 3 blocks before first to 3 past the Manhattan
   * travel; a 64-block section checks 71 × 13 columns.
   */
  private boolean overlapsOccupiedChunk(
      RoadPosition first, RoadPosition last, int forwardX, int forwardZ) {
    if (occupiedChunks.isEmpty()) { return false; }
    int travel = Math.abs(last.x() - first.x()) + Math.abs(last.z() - first.z());
    int cap = 6;
    for (int along = -3; along <= travel + 3; along++) {
      for (int lateral = -cap; lateral <= cap; lateral++) {
        int x = first.x() + forwardX * along - forwardZ * lateral;
        int z = first.z() + forwardZ * along + forwardX * lateral;
        if (occupiedChunks.contains(
            new ChunkKey(Math.floorDiv(x, 16), Math.floorDiv(z, 16)))) { return true; }
      }
    }
    return false;
  }

  /**
   * Position in the first capital chain's city list; cities not in it sort last.
   */
  private static int cityOrder(GatewayStub stub) {
    int index =
        GatewayBackbonePlanner.firstCapitalChainCityIds().indexOf(stub.cityId());
    return index < 0 ? Integer.MAX_VALUE : index;
  }

  /**
   * Moves the survey cursor past finished legs and pairs, and starts gateway passes at the points
   * where priority mode needs them.
   */
  private void advanceLegIfNeeded() {
    if (gatewayPass) {
      if (pairIndex >= pairs.size()) { finishGatewayPass(); }
      return;
    }
    while (!exhausted() && offset > legs.get(legIndex).length()) {
      run.clear();
      runHints.clear();
      offset = 0;
      if (++legIndex < legs.size()) { continue; }
      legIndex = 0;
      if (++pairIndex < surveyPairCount) {

        // In priority mode each new survey pair first gets a gateway pass for its gateways.
        if (firstCityPairPriority) {
          startPriorityGatewayPass(pairIndex);
          return;
        }
        legs = legs(pairs.get(pairIndex));
      } else if (firstCityPairPriority && !deferredGatewayPassDone) {
        startDeferredGatewayPass();
        return;
      }
    }
  }

  /**
   * Leaves the current gateway and picks the next one, or ends the pass.
   */
  private void advanceGateway() {
    LOGGER.info("DTC Road gateway pass advance pair={} endRejects={}",
        pairIndex, gatewayEndRejects);
    gatewayEndRejects = 0;
    clearSurvey();
    previousBoundary = ConstructionSectionDescriptor.BoundaryReason.UNASSESSED;
    offset = 0;

    // Priority pass: after the survey pair's own gateway, the pair holding its second gateway is
    // visited if available, then the pass ends.
    if (firstCityPairPriority && !deferredGatewayPass) {
      if (pairIndex == activeSurveyPair) {
        pairIndex = secondGatewayIndices[activeSurveyPair];
        if (!currentGatewayUnavailable()) {
          legs = gatewayLeg(pairs.get(pairIndex));
          legIndex = 0;
          return;
        }
      }
      finishGatewayPass();
      return;
    }
    // Otherwise walk forward to the next pair whose gateway is available.
    while (++pairIndex < pairs.size()) {
      var candidate = pairs.get(pairIndex);
      if (currentGatewayUnavailable()) { continue; }
      legs = gatewayLeg(candidate);
      legIndex = 0;
      return;
    }
    finishGatewayPass();
  }

  /**
   * Reruns the current gateway from offset 0 with bridging turned off for that pair.
   */
  private void retryCurrentGatewayDry() {
    bridgeRetryDisabledPairs.add(pairIndex);
    legs = gatewayLeg(pairs.get(pairIndex));
    legIndex = 0;
    offset = 0;
    previousBoundary = ConstructionSectionDescriptor.BoundaryReason.UNASSESSED;
    clearSurvey();
  }

  /**
   * Resets the run, selection, pending request and row and water state; the cursor is left
   * unchanged.
   */
  private void clearSurvey() {
    run.clear();
    runHints.clear();
    endSelection = null;
    request = null;
    column = 0;
    centre = null;
    rowDry = true;
    rowWater = false;
    rowOnlyDryOrWater = true;
    runContainsWater = false;
    firstWaterOffset = -1;
    lastWaterOffset = -1;
    dryRowsAfterWater = 0;
  }

  /**
   * Ends a gateway pass: after the deferred pass the planner becomes exhausted, otherwise
   * surveying restarts at the active pair.
   */
  private void finishGatewayPass() {
    if (deferredGatewayPass) {
      deferredGatewayPassDone = true;
      gatewayPass = false;
      pairIndex = surveyPairCount;
      return;
    }
    gatewayPass = false;
    pairIndex = firstCityPairPriority ? activeSurveyPair : 0;
    legIndex = 0;
    offset = 0;
    if (!pairs.isEmpty()) { legs = legs(pairs.get(pairIndex)); }
    // A held survey resume is applied now, keeping the current ordinal because gateway offers may
    // have used ordinals past the committed section.
    if (surveyResume != null) {
      int next = ordinal;
      resumeAfter(surveyResume);
      ordinal = next;
      surveyResume = null;
    }
  }

  /**
   * Starts the gateway pass that precedes surveying the given pair, skipping straight ahead if its
   * first gateway is unavailable.
   */
  private void startPriorityGatewayPass(int firstGateway) {
    activeSurveyPair = firstGateway;
    gatewayPass = true;
    pairIndex = firstGateway;
    legIndex = 0;
    offset = 0;
    clearSurvey();
    previousBoundary = ConstructionSectionDescriptor.BoundaryReason.UNASSESSED;

    if (currentGatewayUnavailable()) { advanceGateway(); }
    else { legs = gatewayLeg(pairs.get(firstGateway)); }
  }

  /**
   * Starts the final gateway pass from pair 0, skipping ahead if that gateway is unavailable.
   */
  private void startDeferredGatewayPass() {
    deferredGatewayPass = true;
    gatewayPass = true;
    pairIndex = 0;
    legIndex = 0;
    offset = 0;
    clearSurvey();
    previousBoundary = ConstructionSectionDescriptor.BoundaryReason.UNASSESSED;

    if (currentGatewayUnavailable()) { advanceGateway(); }
    else { legs = gatewayLeg(pairs.getFirst()); }
  }

  /**
   * Shifting right by 4 is floor division by 16, matching chunk keys elsewhere.
   */
  private boolean currentGatewayUnavailable() {
    Pair pair = pairs.get(pairIndex);
    RoadPosition anchor = pair.first().backboneAnchor().position();
    return completedGateways.contains(pair.first().gatewayNode().id())
        || occupiedChunks.contains(
            new ChunkKey(anchor.x() >> 4, anchor.z() >> 4));
  }

  /**
   * One leg from the first stub's anchor straight out along its outward step, for the reachable
   * length or the stored cap. The cap is looked up by pairIndex, so callers set pairIndex first.
   */
  private List<Leg> gatewayLeg(Pair pair) {
    RoadPosition start = pair.first().backboneAnchor().position();
    GatewayDirection outward = pair.first().outwardDirection();
    int reachable = GATEWAY_OUTWARD_TOTAL - pair.first().lengthBlocks();
    int length = Math.min(
        reachable,
        gatewayLengthCaps.getOrDefault(pairIndex, reachable));
    RoadPosition end = new RoadPosition(start.dimension(),
        Math.addExact(start.x(), Math.multiplyExact(outward.stepX(), length)),
        start.y(),
        Math.addExact(start.z(), Math.multiplyExact(outward.stepZ(), length)));
    return List.of(new Leg(
        start, end, outward.stepX(), outward.stepZ(), length));
  }

  /**
   * Route from the first anchor, 32 blocks out, via a corner, to 32 blocks out from the second
   * anchor, then in to it. With first (0,0) stepping (0,1) and second (100,200) stepping (0,-1),
   * the legs are 168 along z, 100 along x, then 32 along z.
   */
  private static List<Leg> legs(Pair pair) {
    var first = pair.first().backboneAnchor().position();
    var second = pair.second().backboneAnchor().position();
    var firstDirection = pair.first().outwardDirection();
    var secondDirection = pair.second().outwardDirection();
    var firstApproach = new RoadPosition(first.dimension(),
        first.x() + firstDirection.stepX() * 32,
        first.y(),
        first.z() + firstDirection.stepZ() * 32);
    var secondApproach = new RoadPosition(second.dimension(),
        second.x() + secondDirection.stepX() * 32,
        second.y(),
        second.z() + secondDirection.stepZ() * 32);
    // When the first step has no x part the corner keeps the first approach's x and takes the
    // second approach's z; otherwise the reverse.
    var corner = firstDirection.stepX() == 0
        ? new RoadPosition(first.dimension(), firstApproach.x(), first.y(), secondApproach.z())
        : new RoadPosition(first.dimension(), secondApproach.x(), first.y(), firstApproach.z());
    var endpoints = List.of(first, firstApproach, corner, secondApproach, second);
    ArrayList<Leg> collapsed = new ArrayList<>();
    // Zero-length segments are dropped, and a segment heading the same way as the previous leg is
    // merged into it.
    for (int index = 1; index < endpoints.size(); index++) {
      var start = endpoints.get(index - 1);
      var end = endpoints.get(index);
      int dx = Integer.compare(end.x(), start.x());
      int dz = Integer.compare(end.z(), start.z());
      int length = Math.toIntExact(
          Math.abs((long) end.x() - start.x()) + Math.abs((long) end.z() - start.z()));
      if (length == 0) { continue; }
      if (!collapsed.isEmpty()
          && collapsed.getLast().dx() == dx
          && collapsed.getLast().dz() == dz) {
        var previous = collapsed.removeLast();
        collapsed.add(new Leg(previous.start(), end, dx, dz,
                               Math.addExact(previous.length(), length)));
      } else { collapsed.add(new Leg(start, end, dx, dz, length)); }
    }
    return List.copyOf(collapsed);
  }
}
