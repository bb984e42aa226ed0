package com.ixnovik.roadnetwork.access.topology;

import com.ixnovik.roadnetwork.access.AccessAuthorization;
import com.ixnovik.roadnetwork.access.AccessPlanSetCodec;
import com.ixnovik.roadnetwork.access.DecodedAccessPlanSet;
import com.ixnovik.roadnetwork.access.RampPlanner;
import com.ixnovik.roadnetwork.access.StairPlanner;
import com.ixnovik.roadnetwork.alignment.VerifiedRouteAlignment;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Verifies every decoded pedestrian/vehicle access plan against mandatory
 * route attachments, exact authorization bindings, and a closed chunk root.
 */
public final class AccessTopologyVerifier {
  private static final BindingIssueProof BINDING_ISSUE_PROOF =
      new BindingIssueProof();
  private static final TopologyIssueProof TOPOLOGY_ISSUE_PROOF =
      new TopologyIssueProof();

  public AccessTopologyVerificationResult verifyEmpty(
      SparseRoadGraph graph,
      EngineeredRoadNetwork engineering,
      AccessTopologyLimits limits) {
    Objects.requireNonNull(graph, "graph");
    Objects.requireNonNull(engineering, "engineering");
    Objects.requireNonNull(limits, "limits");
    MutableReceipt receipt = new MutableReceipt();
    if (!engineering.graph().deterministicDigest().equals(graph.deterministicDigest())) {
      return reject(
          AccessTopologyFailure.ENGINEERING_GRAPH_MISMATCH,
          "engineering belongs to another sparse graph",
          receipt);
    }
    if (graph.nodes().size() > limits.maxGraphNodes()
        || graph.edges().size() > limits.maxGraphEdges()) {
      return reject(
          AccessTopologyFailure.GRAPH_BUDGET_EXCEEDED,
          "graph node or edge count exceeds the configured bound",
          receipt);
    }
    if (engineering.routes().size() > limits.maxEngineeredRoutes()) {
      return reject(
          AccessTopologyFailure.ENGINEERING_BUDGET_EXCEEDED,
          "engineered route count exceeds the configured bound",
          receipt);
    }
    if (!receipt.charge(
        (long) graph.nodes().size() + graph.edges().size() + engineering.routes().size(),
        limits)) {
      return reject(
          AccessTopologyFailure.WORK_BUDGET_EXCEEDED,
          "empty topology index exceeds the configured work bound",
          receipt);
    }
    receipt.graphNodesIndexed = graph.nodes().size();
    receipt.graphEdgesIndexed = graph.edges().size();
    receipt.engineeredRoutesIndexed = engineering.routes().size();
    byte[] emptyPlanSet = AccessPlanSetCodec.encode(List.of(), List.of());
    AccessTopologyArtifactRoots roots = new AccessTopologyArtifactRoots(
        AccessPlanSetCodec.setRootSha256(List.of(), List.of()),
        CanonicalSha256.bytes(emptyPlanSet));
    String routeAlignmentRoot = new CanonicalSha256(
        "dtc-road-network:empty-access-route-alignment:v1")
        .put(graph.deterministicDigest())
        .put(engineering.engineeringRoot()).finish();
    VerifiedAccessTopology topology = VerifiedAccessTopology.issue(
        TOPOLOGY_ISSUE_PROOF,
        roots,
        graph.deterministicDigest(),
        engineering.engineeringRoot(),
        routeAlignmentRoot,
        referenceSetRoot(List.of()),
        VerifiedAccessTopology.bindingSetRoot(List.of()),
        chunkSetRoot(new TreeMap<>()),
        List.of(),
        0,
        limits,
        receipt.freeze());
    return new AccessTopologyVerificationResult(
        Optional.of(topology),
        AccessTopologyFailure.NONE,
        "",
        receipt.freeze());
  }

  public AccessTopologyVerificationResult verify(
      DecodedAccessPlanSet decoded,
      AccessTopologyArtifactRoots expectedArtifacts,
      Collection<AccessTopologyReference> inputReferences,
      SparseRoadGraph graph,
      EngineeredRoadNetwork engineering,
      VerifiedRouteAlignment routeAlignment,
      AccessTopologyLimits limits) {
    Objects.requireNonNull(decoded, "decoded");
    Objects.requireNonNull(expectedArtifacts, "expectedArtifacts");
    Objects.requireNonNull(inputReferences, "inputReferences");
    Objects.requireNonNull(graph, "graph");
    Objects.requireNonNull(engineering, "engineering");
    Objects.requireNonNull(routeAlignment, "routeAlignment");
    Objects.requireNonNull(limits, "limits");
    MutableReceipt receipt = new MutableReceipt();
    receipt.submittedPlans = decoded.planCount();
    receipt.alignmentStationsAvailable = routeAlignment.stationCount();
    try {
      if (!decoded.setRootSha256().equals(expectedArtifacts.accessSetRootSha256())) {
        return reject(AccessTopologyFailure.ACCESS_SET_ROOT_MISMATCH,
            "decoded access set does not match the pinned logical root", receipt);
      }
      if (!decoded.artifactSha256().equals(expectedArtifacts.accessArtifactSha256())) {
        return reject(AccessTopologyFailure.ACCESS_ARTIFACT_ROOT_MISMATCH,
            "decoded access set does not match the pinned byte root", receipt);
      }
      if (decoded.planCount() > limits.maxPlans()) {
        return reject(AccessTopologyFailure.PLAN_BUDGET_EXCEEDED,
            "access plan count exceeds the configured bound", receipt);
      }
      if (decoded.totalCellCount() > limits.maxCells()) {
        return reject(AccessTopologyFailure.CELL_BUDGET_EXCEEDED,
            "access cell count exceeds the configured bound", receipt);
      }
      if (graph.nodes().size() > limits.maxGraphNodes()
          || graph.edges().size() > limits.maxGraphEdges()) {
        return reject(AccessTopologyFailure.GRAPH_BUDGET_EXCEEDED,
            "graph node or edge count exceeds the configured bound", receipt);
      }
      if (engineering.routes().size() > limits.maxEngineeredRoutes()) {
        return reject(AccessTopologyFailure.ENGINEERING_BUDGET_EXCEEDED,
            "engineered route count exceeds the configured bound", receipt);
      }
      if (routeAlignment.stationCount() > limits.maxAlignmentStations()) {
        return reject(AccessTopologyFailure.ALIGNMENT_BUDGET_EXCEEDED,
            "alignment station count exceeds the configured bound", receipt);
      }
      if (!engineering.graph().deterministicDigest().equals(graph.deterministicDigest())) {
        return reject(AccessTopologyFailure.ENGINEERING_GRAPH_MISMATCH,
            "engineering belongs to another sparse graph", receipt);
      }
      if (!routeAlignment.graphRootSha256().equals(graph.deterministicDigest())
          || !routeAlignment.engineeringRootSha256().equals(engineering.engineeringRoot())) {
        return reject(
            AccessTopologyFailure.ROUTE_ALIGNMENT_MISMATCH,
            "route alignment belongs to another graph or engineering plan",
            receipt);
      }
      ReferenceSnapshot referenceSnapshot = boundedReferences(
          inputReferences, limits.maxReferences());
      receipt.submittedReferences = referenceSnapshot.references().size();
      if (referenceSnapshot.failure() != AccessTopologyFailure.NONE) {
        return reject(referenceSnapshot.failure(), referenceSnapshot.detail(), receipt);
      }
      List<AccessTopologyReference> references = referenceSnapshot.references();
      if (references.size() != decoded.planCount()) {
        return reject(AccessTopologyFailure.REFERENCE_SET_MISMATCH,
            "every decoded access plan requires exactly one reference", receipt);
      }
      TreeMap<String, AccessTopologyReference> referencesById = new TreeMap<>();
      int attachmentRows = 0;
      for (AccessTopologyReference reference : references) {
        if (!reference.routeAlignmentRootSha256().equals(routeAlignment.rootSha256())) {
          return reject(
              AccessTopologyFailure.REFERENCE_ALIGNMENT_ROOT_MISMATCH,
              reference.accessId(),
              receipt);
        }
        if (referencesById.putIfAbsent(reference.accessId(), reference) != null) {
          return reject(AccessTopologyFailure.DUPLICATE_REFERENCE, reference.accessId(), receipt);
        }
        attachmentRows = Math.addExact(attachmentRows, reference.routeAttachments().size());
        if (attachmentRows > limits.maxAttachments()) {
          return reject(AccessTopologyFailure.ATTACHMENT_BUDGET_EXCEEDED,
              "route attachment count exceeds the configured bound", receipt);
        }
      }
      TreeSet<String> decodedIds = new TreeSet<>();
      int decodedChunkMemberships = 0;
      for (StairPlanner.Plan plan : decoded.stairPlans()) {
        if (!decodedIds.add(plan.accessId())) {
          return reject(AccessTopologyFailure.DUPLICATE_ACCESS_ID, plan.accessId(), receipt);
        }
        decodedChunkMemberships = Math.addExact(
            decodedChunkMemberships, plan.chunks().size());
      }
      for (RampPlanner.Plan plan : decoded.rampPlans()) {
        if (!decodedIds.add(plan.accessId())) {
          return reject(AccessTopologyFailure.DUPLICATE_ACCESS_ID, plan.accessId(), receipt);
        }
        decodedChunkMemberships = Math.addExact(
            decodedChunkMemberships, plan.chunks().size());
      }
      if (!decodedIds.equals(referencesById.navigableKeySet())) {
        return reject(AccessTopologyFailure.REFERENCE_SET_MISMATCH,
            "reference identities differ from decoded access identities", receipt);
      }
      if (decodedChunkMemberships > limits.maxChunks()) {
        return reject(AccessTopologyFailure.CHUNK_BUDGET_EXCEEDED,
            "access chunk memberships exceed the configured bound", receipt);
      }
      long indexWork = (long) graph.nodes().size() + graph.edges().size()
          + engineering.routes().size() + decoded.planCount() + references.size();
      if (Math.addExact(
          Math.addExact(Math.addExact(indexWork,
              Math.multiplyExact(4L, decoded.totalCellCount())),
              attachmentRows), decodedChunkMemberships) > limits.maxWorkUnits()) {
        return reject(AccessTopologyFailure.WORK_BUDGET_EXCEEDED,
            "known topology work exceeds the configured bound", receipt);
      }
      if (!receipt.charge(indexWork, limits)) {
        return reject(AccessTopologyFailure.WORK_BUDGET_EXCEEDED,
            "index construction exceeds the configured work bound", receipt);
      }
      receipt.graphNodesIndexed = graph.nodes().size();
      receipt.graphEdgesIndexed = graph.edges().size();

      HashMap<String, RoadEdge> edgesById = new HashMap<>();
      graph.edges().forEach(edge -> edgesById.put(edge.id(), edge));
      HashMap<String, EngineeredRoute> routesById = new HashMap<>();
      for (EngineeredRoute route : engineering.routes()) {
        if (routesById.put(route.edgeId(), route) != null) {
          return reject(AccessTopologyFailure.INVALID_VERIFIED_CAPABILITY,
              "duplicate engineered route identity", receipt);
        }
      }
      receipt.engineeredRoutesIndexed = routesById.size();

      TreeMap<String, PlanEvidence> plans = collectPlans(decoded, limits, receipt);
      if (plans == null) {
        return reject(receipt.pendingFailure, receipt.pendingDetail, receipt);
      }
      if (!plans.keySet().equals(referencesById.keySet())) {
        return reject(AccessTopologyFailure.REFERENCE_SET_MISMATCH,
            "reference identities differ from decoded access identities", receipt);
      }
      String referenceSetRoot = referenceSetRoot(references);
      TreeMap<DimensionChunk, List<ChunkCellEvidence>> chunkEvidence = new TreeMap<>();
      List<VerifiedAccessBinding> bindings = new ArrayList<>(plans.size());
      for (PlanEvidence plan : plans.values()) {
        AccessTopologyReference reference = referencesById.get(plan.accessId());
        AccessTopologyVerificationResult rejected = verifyAttachments(
            plan, reference, edgesById, routesById, routeAlignment, limits, receipt);
        if (rejected != null) {
          return rejected;
        }
        String planChunkRoot = bindPlanChunks(
            plan, reference.dimension(), chunkEvidence, limits, receipt);
        if (planChunkRoot == null) {
          return reject(receipt.pendingFailure, receipt.pendingDetail, receipt);
        }
        bindings.add(VerifiedAccessBinding.issue(
            BINDING_ISSUE_PROOF,
            plan.accessId(),
            plan.kind(),
            plan.authorization().mode(),
            reference.dimension(),
            plan.authorization().sourceConnection(),
            plan.authorization().destinationConnection(),
            plan.cells().size(),
            plan.rootSha256(),
            reference,
            plan.chunks(),
            planChunkRoot));
        receipt.verifiedPlans++;
        receipt.verifiedReferences++;
      }
      receipt.chunksBound = chunkEvidence.size();
      if (receipt.chunksBound > limits.maxChunks()) {
        return reject(AccessTopologyFailure.CHUNK_BUDGET_EXCEEDED,
            "dimension-qualified chunk count exceeds the configured bound", receipt);
      }
      if (!receipt.charge((long) decoded.totalCellCount(), limits)) {
        return reject(AccessTopologyFailure.WORK_BUDGET_EXCEEDED,
            "chunk-root hashing exceeds the configured work bound", receipt);
      }
      String chunkSetRoot = chunkSetRoot(chunkEvidence);
      bindings.sort(VerifiedAccessBinding.CANONICAL_ORDER);
      String bindingSetRoot = VerifiedAccessTopology.bindingSetRoot(bindings);
      AccessTopologyReceipt issuedReceipt = receipt.freeze();
      VerifiedAccessTopology topology = VerifiedAccessTopology.issue(
          TOPOLOGY_ISSUE_PROOF,
          expectedArtifacts,
          graph.deterministicDigest(),
          engineering.engineeringRoot(),
          routeAlignment.rootSha256(),
          referenceSetRoot,
          bindingSetRoot,
          chunkSetRoot,
          bindings,
          decoded.totalCellCount(),
          limits,
          issuedReceipt);
      return new AccessTopologyVerificationResult(
          Optional.of(topology),
          AccessTopologyFailure.NONE,
          "",
          issuedReceipt);
    } catch (ArithmeticException ex) {
      return reject(AccessTopologyFailure.ARITHMETIC_OVERFLOW,
          "bounded access topology counter overflow", receipt);
    } catch (IllegalArgumentException ex) {
      // Keep the public result fail-closed on rejected internal construction.
      return reject(AccessTopologyFailure.INVALID_VERIFIED_CAPABILITY,
          ex.getClass().getSimpleName(), receipt);
    }
  }

  private static TreeMap<String, PlanEvidence> collectPlans(
      DecodedAccessPlanSet decoded,
      AccessTopologyLimits limits,
      MutableReceipt receipt) {
    TreeMap<String, PlanEvidence> evidence = new TreeMap<>();
    for (StairPlanner.Plan plan : decoded.stairPlans()) {
      if (!validAuthorization(plan)) {
        return receipt.fail(AccessTopologyFailure.PLAN_AUTHORIZATION_MISMATCH, plan.accessId());
      }
      List<CellEvidence> cells = new ArrayList<>(plan.cells().size());
      for (StairPlanner.Cell cell : plan.cells()) {
        if (!receipt.charge(1L, limits)) {
          return receipt.fail(AccessTopologyFailure.WORK_BUDGET_EXCEEDED,
              "stair cell verification exceeds the configured work bound");
        }
        if (!supported(cell.position().x(), cell.position().z())) {
          return receipt.fail(AccessTopologyFailure.CELL_POSITION_OUT_OF_RANGE, plan.accessId());
        }
        cells.add(new CellEvidence(cell.position().x(), cell.position().y(),
            cell.position().z(), "STAIR:" + cell.role().name() + ":"
                + cell.ascendingDirection().name()));
        receipt.cellsChecked++;
      }
      PlanEvidence previous = evidence.putIfAbsent(plan.accessId(), new PlanEvidence(
          plan.accessId(), AccessPlanKind.STAIR, plan.authorization(), plan.rootSha256(),
          plan.chunks().stream().sorted().toList(), cells));
      if (previous != null) {
        return receipt.fail(AccessTopologyFailure.DUPLICATE_ACCESS_ID, plan.accessId());
      }
    }
    for (RampPlanner.Plan plan : decoded.rampPlans()) {
      if (!validAuthorization(plan)) {
        return receipt.fail(AccessTopologyFailure.PLAN_AUTHORIZATION_MISMATCH, plan.accessId());
      }
      List<CellEvidence> cells = new ArrayList<>(plan.cells().size());
      for (RampPlanner.Cell cell : plan.cells()) {
        if (!receipt.charge(1L, limits)) {
          return receipt.fail(AccessTopologyFailure.WORK_BUDGET_EXCEEDED,
              "ramp cell verification exceeds the configured work bound");
        }
        if (!supported(cell.position().x(), cell.position().z())) {
          return receipt.fail(AccessTopologyFailure.CELL_POSITION_OUT_OF_RANGE, plan.accessId());
        }
        cells.add(new CellEvidence(cell.position().x(), cell.position().y(),
            cell.position().z(), "RAMP:" + cell.role().name()));
        receipt.cellsChecked++;
      }
      PlanEvidence previous = evidence.putIfAbsent(plan.accessId(), new PlanEvidence(
          plan.accessId(), AccessPlanKind.RAMP, plan.authorization(), plan.rootSha256(),
          plan.chunks().stream().sorted().toList(), cells));
      if (previous != null) {
        return receipt.fail(AccessTopologyFailure.DUPLICATE_ACCESS_ID, plan.accessId());
      }
    }
    if (receipt.cellsChecked != decoded.totalCellCount()) {
      return receipt.fail(AccessTopologyFailure.PLAN_AUTHORIZATION_MISMATCH,
          "decoded total cell count differs from the verified plans");
    }
    return evidence;
  }

  private static boolean validAuthorization(StairPlanner.Plan plan) {
    AccessAuthorization authorization = plan.authorization();
    return plan.accessId().equals(plan.request().accessId())
        && authorization.accessId().equals(plan.accessId())
        && authorization.mode() == AccessAuthorization.Mode.PEDESTRIAN_STAIRS
        && authorization.geometryCellCount() == plan.cells().size()
        && authorization.planSha256().equals(plan.rootSha256())
        && authorization.sourceConnection().equals(block(plan.endpointConnections().lowerExternalCell()))
        && authorization.destinationConnection().equals(block(plan.endpointConnections().upperExternalCell()));
  }

  private static boolean validAuthorization(RampPlanner.Plan plan) {
    AccessAuthorization authorization = plan.authorization();
    AccessAuthorization.Mode expectedMode;
    if (!plan.vehicleRoute()) {
      expectedMode = AccessAuthorization.Mode.PEDESTRIAN_RAMP;
    } else if (plan.routeKind() == RampPlanner.RouteKind.SWITCHBACK) {
      expectedMode = AccessAuthorization.Mode.VEHICLE_SWITCHBACK;
    } else {
      expectedMode = AccessAuthorization.Mode.VEHICLE_RAMP;
    }
    return plan.accessId().equals(plan.request().accessId())
        && authorization.accessId().equals(plan.accessId())
        && authorization.mode() == expectedMode
        && authorization.geometryCellCount() == plan.cells().size()
        && authorization.planSha256().equals(plan.rootSha256())
        && authorization.sourceConnection().equals(block(plan.endpointConnections().sourceCell()))
        && authorization.destinationConnection().equals(block(plan.endpointConnections().destinationCell()));
  }

  private static AccessTopologyVerificationResult verifyAttachments(
      PlanEvidence plan,
      AccessTopologyReference reference,
      Map<String, RoadEdge> edgesById,
      Map<String, EngineeredRoute> routesById,
      VerifiedRouteAlignment alignment,
      AccessTopologyLimits limits,
      MutableReceipt receipt) {
    for (AccessRouteAttachment attachment : reference.routeAttachments()) {
      if (!receipt.charge(1L, limits)) {
        return reject(AccessTopologyFailure.WORK_BUDGET_EXCEEDED,
            "route attachment verification exceeds the configured work bound", receipt);
      }
      EngineeredRoute route = routesById.get(attachment.routeId());
      RoadEdge edge = edgesById.get(attachment.routeId());
      if (route == null || edge == null) {
        return reject(AccessTopologyFailure.ENGINEERED_ROUTE_MISSING,
            attachment.routeId(), receipt);
      }
      if (plan.authorization().mode().vehicleCapable()
          && route.effectiveRoadClass() == RoadClass.TRAIL) {
        return reject(AccessTopologyFailure.ACCESS_MODE_ROAD_CLASS_MISMATCH,
            plan.accessId() + ":" + attachment.routeId(), receipt);
      }
      if (!edge.dimension().equals(reference.dimension())) {
        return reject(AccessTopologyFailure.ROUTE_DIMENSION_MISMATCH,
            attachment.routeId(), receipt);
      }
      Optional<VerifiedRouteAlignment.AlignedStation> stationValue = alignment.station(
          attachment.routeId(), attachment.stationOrdinal());
      if (stationValue.isEmpty()) {
        return reject(AccessTopologyFailure.ALIGNMENT_STATION_MISSING,
            attachment.routeId() + ":" + attachment.stationOrdinal(), receipt);
      }
      AccessAuthorization.BlockPosition endpoint = attachment.endpoint() == AccessEndpoint.SOURCE
          ? plan.authorization().sourceConnection()
          : plan.authorization().destinationConnection();
      RoadPosition accessPosition;
      try {
        accessPosition = new RoadPosition(
            reference.dimension(), endpoint.x(), endpoint.y(), endpoint.z());
      } catch (IllegalArgumentException ex) {
        return reject(AccessTopologyFailure.ENDPOINT_POSITION_MISMATCH,
            plan.accessId(), receipt);
      }
      if (!stationValue.get().position().equals(accessPosition)) {
        return reject(AccessTopologyFailure.ENDPOINT_POSITION_MISMATCH,
            plan.accessId() + ":" + attachment.endpoint().name(), receipt);
      }
      receipt.attachmentsChecked++;
    }
    return null;
  }

  private static String bindPlanChunks(
      PlanEvidence plan,
      String dimension,
      TreeMap<DimensionChunk, List<ChunkCellEvidence>> globalChunks,
      AccessTopologyLimits limits,
      MutableReceipt receipt) {
    if (!receipt.charge(Math.multiplyExact(2L, plan.cells().size()), limits)) {
      return receipt.failString(AccessTopologyFailure.WORK_BUDGET_EXCEEDED,
          "access cell chunk binding exceeds the configured work bound");
    }
    TreeMap<ChunkKey, List<CellEvidence>> byChunk = new TreeMap<>();
    for (CellEvidence cell : plan.cells()) {
      byChunk.computeIfAbsent(cell.chunk(), ignored -> new ArrayList<>()).add(cell);
    }
    // The declared chunks must be exactly the chunks occupied by the plan's cells.
    TreeSet<ChunkKey> actual = new TreeSet<>(plan.chunks());
    if (!actual.equals(byChunk.navigableKeySet())) {
      return receipt.failString(AccessTopologyFailure.CHUNK_BINDING_MISMATCH, plan.accessId());
    }
    if (receipt.chunkMembershipsChecked > limits.maxChunks() - plan.chunks().size()) {
      return receipt.failString(AccessTopologyFailure.CHUNK_BUDGET_EXCEEDED,
          "access chunk memberships exceed the configured bound");
    }
    receipt.chunkMembershipsChecked += plan.chunks().size();
    if (!receipt.charge((long) plan.chunks().size(), limits)) {
      return receipt.failString(AccessTopologyFailure.WORK_BUDGET_EXCEEDED,
          "chunk binding exceeds the configured work bound");
    }
    CanonicalSha256 hash = new CanonicalSha256(
        "dtc-road-network:access-plan-chunk-content:v1")
        .put(plan.accessId())
        .put(dimension)
        .put(plan.rootSha256())
        .put(byChunk.size());
    for (Map.Entry<ChunkKey, List<CellEvidence>> entry : byChunk.entrySet()) {
      List<CellEvidence> cells = entry.getValue().stream().sorted().toList();
      hash.put(entry.getKey().x()).put(entry.getKey().z()).put(cells.size());
      for (CellEvidence cell : cells) {
        hash.put(cell.token());
        globalChunks.computeIfAbsent(
                new DimensionChunk(dimension, entry.getKey()),
                ignored -> new ArrayList<>())
            .add(new ChunkCellEvidence(plan.accessId(), plan.kind(), cell));
      }
    }
    return hash.finish();
  }

  private static String referenceSetRoot(List<AccessTopologyReference> canonical) {
    CanonicalSha256 hash = new CanonicalSha256(
        "dtc-road-network:access-topology-reference-set:v1").put(canonical.size());
    canonical.forEach(reference -> hash.put(reference.rootSha256()));
    return hash.finish();
  }

  private static String chunkSetRoot(
      TreeMap<DimensionChunk, List<ChunkCellEvidence>> globalChunks) {
    CanonicalSha256 hash = new CanonicalSha256(
        "dtc-road-network:access-topology-chunk-set:v1").put(globalChunks.size());
    for (Map.Entry<DimensionChunk, List<ChunkCellEvidence>> chunk : globalChunks.entrySet()) {
      List<ChunkCellEvidence> cells = chunk.getValue().stream().sorted().toList();
      hash.put(chunk.getKey().dimension())
          .put(chunk.getKey().chunk().x())
          .put(chunk.getKey().chunk().z())
          .put(cells.size());
      cells.forEach(cell -> hash.put(cell.token()));
    }
    return hash.finish();
  }

  private static ReferenceSnapshot boundedReferences(
      Collection<AccessTopologyReference> source, int maxReferences) {
    // Copy at most maxReferences elements and reject collections whose iteration
    // disagrees with their declared size.
    int declaredSize = source.size();
    if (declaredSize > maxReferences) {
      return ReferenceSnapshot.failure(AccessTopologyFailure.REFERENCE_BUDGET_EXCEEDED,
          "reference collection exceeds the configured bound");
    }
    List<AccessTopologyReference> copy = new ArrayList<>(Math.min(declaredSize, maxReferences));
    for (AccessTopologyReference reference : source) {
      if (copy.size() >= maxReferences) {
        return ReferenceSnapshot.failure(AccessTopologyFailure.REFERENCE_BUDGET_EXCEEDED,
            "reference iterator exceeds the configured bound");
      }
      if (reference == null) {
        return ReferenceSnapshot.failure(AccessTopologyFailure.REFERENCE_SET_MISMATCH,
            "null access topology reference");
      }
      copy.add(reference);
    }
    if (copy.size() != declaredSize) {
      return ReferenceSnapshot.failure(AccessTopologyFailure.UNSTABLE_REFERENCE_COLLECTION,
          "reference collection size changed while bounded copying");
    }
    copy.sort(AccessTopologyReference.CANONICAL_ORDER);
    return new ReferenceSnapshot(List.copyOf(copy), AccessTopologyFailure.NONE, "");
  }

  private static boolean supported(int x, int z) {
    return Math.abs((long) x) <= 60000000L
        && Math.abs((long) z) <= 60000000L;
  }

  private static AccessAuthorization.BlockPosition block(
      StairPlanner.Position position) {
    return new AccessAuthorization.BlockPosition(position.x(), position.y(), position.z());
  }

  private static AccessAuthorization.BlockPosition block(
      RampPlanner.Position position) {
    return new AccessAuthorization.BlockPosition(position.x(), position.y(), position.z());
  }

  private static AccessTopologyVerificationResult reject(
      AccessTopologyFailure failure, String detail, MutableReceipt receipt) {
    receipt.pendingFailure = failure;
    receipt.pendingDetail = detail;
    return new AccessTopologyVerificationResult(
        Optional.empty(), failure, detail, receipt.freeze());
  }

  private record ReferenceSnapshot(
      List<AccessTopologyReference> references,
      AccessTopologyFailure failure,
      String detail) {
    static ReferenceSnapshot failure(AccessTopologyFailure failure, String detail) {
      return new ReferenceSnapshot(List.of(), failure, detail);
    }
  }

  private record PlanEvidence(
      String accessId,
      AccessPlanKind kind,
      AccessAuthorization authorization,
      String rootSha256,
      List<ChunkKey> chunks,
      List<CellEvidence> cells) {
  }

  private record CellEvidence(int x, int y, int z, String roleToken)
      implements Comparable<CellEvidence> {
    private static final Comparator<CellEvidence> ORDER =
        Comparator.comparingInt(CellEvidence::x)
            .thenComparingInt(CellEvidence::z)
            .thenComparingInt(CellEvidence::y)
            .thenComparing(CellEvidence::roleToken);

    ChunkKey chunk() {
      return ChunkKey.containing(x, z);
    }

    String token() {
      return x + "\u0000" + y + "\u0000" + z + "\u0000" + roleToken;
    }

    @Override
    public int compareTo(CellEvidence other) {
      return ORDER.compare(this, other);
    }
  }

  private record DimensionChunk(String dimension, ChunkKey chunk)
      implements Comparable<DimensionChunk> {
    private DimensionChunk {
      Objects.requireNonNull(dimension, "dimension");
      Objects.requireNonNull(chunk, "chunk");
    }

    @Override
    public int compareTo(DimensionChunk other) {
      int result = dimension.compareTo(other.dimension);
      return result != 0 ? result : chunk.compareTo(other.chunk);
    }
  }

  private record ChunkCellEvidence(
      String accessId, AccessPlanKind kind, CellEvidence cell)
      implements Comparable<ChunkCellEvidence> {
    private static final Comparator<ChunkCellEvidence> ORDER =
        Comparator.comparing(ChunkCellEvidence::accessId)
            .thenComparing(evidence -> evidence.kind().name())
            .thenComparing(ChunkCellEvidence::cell);

    String token() {
      return accessId + "\u0000" + kind.name() + "\u0000" + cell.token();
    }

    @Override
    public int compareTo(ChunkCellEvidence other) {
      return ORDER.compare(this, other);
    }
  }

  private static final class MutableReceipt {
    int submittedPlans;
    int verifiedPlans;
    int submittedReferences;
    int verifiedReferences;
    int attachmentsChecked;
    int cellsChecked;
    int chunkMembershipsChecked;
    int chunksBound;
    int graphNodesIndexed;
    int graphEdgesIndexed;
    int engineeredRoutesIndexed;
    int alignmentStationsAvailable;
    long workUnits;
    AccessTopologyFailure pendingFailure = AccessTopologyFailure.NONE;
    String pendingDetail = "";

    boolean charge(long amount, AccessTopologyLimits limits) {
      if (amount < 0L || workUnits > limits.maxWorkUnits() - amount) {
        return false;
      }
      workUnits += amount;
      return true;
    }

    <T> TreeMap<String, T> fail(AccessTopologyFailure failure, String detail) {
      pendingFailure = failure;
      pendingDetail = detail;
      return null;
    }

    String failString(AccessTopologyFailure failure, String detail) {
      pendingFailure = failure;
      pendingDetail = detail;
      return null;
    }

    AccessTopologyReceipt freeze() {
      return new AccessTopologyReceipt(
          submittedPlans, verifiedPlans, submittedReferences, verifiedReferences,
          attachmentsChecked, cellsChecked, chunkMembershipsChecked, chunksBound,
          graphNodesIndexed, graphEdgesIndexed, engineeredRoutesIndexed,
          alignmentStationsAvailable, workUnits);
    }
  }

  static final class BindingIssueProof implements VerifiedAccessBinding.IssueProof {
    private BindingIssueProof() {}
  }

  static final class TopologyIssueProof implements VerifiedAccessTopology.IssueProof {
    private TopologyIssueProof() {}
  }
}
