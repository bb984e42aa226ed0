/*
 * Checks a road-plan bundle (a manifest, seven serialized plan artifacts, a chunk archive file, a
 * material palette and gateway publications) and returns either a verified bundle or one failure
 * code with a detail string and a receipt of work counters. Every public overload funnels into
 * verifyInternal, which runs a fixed sequence: input budgets, a digest check against the manifest
 * before each artifact is decoded, cross-binding of the decoded graph, engineering network, names,
 * signs, structures, junctions and access plans, then gateway and city-ownership checks, and
 * finally archive file checks, a preflight pass and a cell-by-cell comparison of expected writes
 * with decoded archive slices. The first failing step returns at once, so each later stage may
 * assume that everything before it held. One mutable Counters object per call collects sizes,
 * decode counts and budgeted work; the budget checks read it, and every result, accepted or
 * rejected, carries a snapshot of it.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.access.AccessAuthorization;
import com.ixnovik.roadnetwork.access.AccessPlanSetCodec;
import com.ixnovik.roadnetwork.access.DecodedAccessPlanSet;
import com.ixnovik.roadnetwork.access.RampPlanner;
import com.ixnovik.roadnetwork.access.StairPlanner;
import com.ixnovik.roadnetwork.alignment.RouteAlignmentCompilationResult;
import com.ixnovik.roadnetwork.alignment.RouteAlignmentCompiler;
import com.ixnovik.roadnetwork.alignment.RouteAlignmentLimits;
import com.ixnovik.roadnetwork.alignment.RouteAlignmentVerificationResult;
import com.ixnovik.roadnetwork.alignment.RouteAlignmentVerifier;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.chunk.ChunkSliceArchive;
import com.ixnovik.roadnetwork.gateway.CityGatewayEndpoint;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.junction.DecodedJunctionPlanSet;
import com.ixnovik.roadnetwork.junction.JunctionLeg;
import com.ixnovik.roadnetwork.junction.JunctionPlan;
import com.ixnovik.roadnetwork.junction.JunctionPlanSetBinding;
import com.ixnovik.roadnetwork.junction.JunctionPlanSetCodec;
import com.ixnovik.roadnetwork.junction.JunctionProtectedVolume;
import com.ixnovik.roadnetwork.junction.JunctionWriteCell;
import com.ixnovik.roadnetwork.junction.JunctionWriteRole;
import com.ixnovik.roadnetwork.junction.PlannedJunction;
import com.ixnovik.roadnetwork.materialization.ChunkArchivePreflightFailure;
import com.ixnovik.roadnetwork.materialization.ChunkArchivePreflightReceipt;
import com.ixnovik.roadnetwork.materialization.ChunkArchivePreflightResult;
import com.ixnovik.roadnetwork.materialization.ChunkArchivePreflightVerifier;
import com.ixnovik.roadnetwork.materialization.LocalProtectionProducerInventory;
import com.ixnovik.roadnetwork.materialization.MaterialPaletteSnapshot;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.MaterialVariant;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkCodec;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceHeightProfileCompiler;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceHeightProfileResult;
import com.ixnovik.roadnetwork.materialization.VerifiedChunkArchivePreflight;
import com.ixnovik.roadnetwork.materialization.VerifiedRouteSurfaceHeightProfile;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleGeometryPolicy;
import com.ixnovik.roadnetwork.model.DeterministicDigest;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.naming.DeterministicNamePlanner;
import com.ixnovik.roadnetwork.naming.NamePlanCodec;
import com.ixnovik.roadnetwork.planning.BridgeRuinInterruption;
import com.ixnovik.roadnetwork.planning.ConstructionSectionDescriptor;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
import com.ixnovik.roadnetwork.signage.PlannedSign;
import com.ixnovik.roadnetwork.signage.SignMount;
import com.ixnovik.roadnetwork.signage.SignPlan;
import com.ixnovik.roadnetwork.signage.SignPlanCodec;
import com.ixnovik.roadnetwork.signage.SignTarget;
import com.ixnovik.roadnetwork.signage.TurnArrow;
import com.ixnovik.roadnetwork.structure.ConstructionSectionEndDescriptor;
import com.ixnovik.roadnetwork.structure.DecodedStructureManifestSet;
import com.ixnovik.roadnetwork.structure.StructureManifest;
import com.ixnovik.roadnetwork.structure.StructureManifestSetCodec;
import com.ixnovik.roadnetwork.structure.StructureRouteGeometryBinder;
import com.ixnovik.roadnetwork.structure.StructureRouteGeometryFailure;
import com.ixnovik.roadnetwork.structure.StructureRouteGeometryLimits;
import com.ixnovik.roadnetwork.structure.StructureRouteGeometryResult;
import com.ixnovik.roadnetwork.structure.VerifiedStructureRouteGeometry;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Independently validates and binds every authoritative road-plan artifact.
 */
public final class RoadPlanBundleVerifier {
  /**
   * Length of the fixed archive header that readArchiveRoot reads: 12 leading bytes followed by a
   * 64-character hex root at offset 12, so 76 bytes in all. A smaller file is rejected before any
   * read.
   */
  private static final int ARCHIVE_PREFIX_BYTES = 12 + 64;

  /**
   * Default entry point: no structure connection records, default limits, ordinary preflight. With
   * no records, validateStructureConnectionEvidence rejects any manifest that lists
   * foreign-structure connections.
   */
  public RoadPlanBundleVerificationResult verify(
      RoadPlanManifest manifest,
      byte[] engineeredGraphBytes,
      byte[] engineeringArtifactBytes,
      byte[] namePlanBytes,
      byte[] signPlanBytes,
      byte[] structureSetBytes,
      byte[] junctionSetBytes,
      byte[] accessPlanSetBytes,
      Path chunkArchivePath,
      MaterialPaletteSnapshot materialPalette,
      Collection<VerifiedGatewayPublication> gatewayCapabilities) {
    return verifyInternal(
        manifest,
        engineeredGraphBytes,
        engineeringArtifactBytes,
        namePlanBytes,
        signPlanBytes,
        structureSetBytes,
        junctionSetBytes,
        accessPlanSetBytes,
        chunkArchivePath,
        materialPalette,
        gatewayCapabilities,
        Optional.empty(),
        RoadPlanBundleVerificationLimits.defaults(),
        false);
  }

  /**
   * Same as the default entry point but with caller-supplied limits, which bound every size, count
   * and work budget checked in verifyInternal.
   */
  public RoadPlanBundleVerificationResult verify(
      RoadPlanManifest manifest,
      byte[] engineeredGraphBytes,
      byte[] engineeringArtifactBytes,
      byte[] namePlanBytes,
      byte[] signPlanBytes,
      byte[] structureSetBytes,
      byte[] junctionSetBytes,
      byte[] accessPlanSetBytes,
      Path chunkArchivePath,
      MaterialPaletteSnapshot materialPalette,
      Collection<VerifiedGatewayPublication> gatewayCapabilities,
      RoadPlanBundleVerificationLimits limits) {
    return verifyInternal(
        manifest,
        engineeredGraphBytes,
        engineeringArtifactBytes,
        namePlanBytes,
        signPlanBytes,
        structureSetBytes,
        junctionSetBytes,
        accessPlanSetBytes,
        chunkArchivePath,
        materialPalette,
        gatewayCapabilities,
        Optional.empty(),
        limits,
        false);
  }

  /**
   * Supplies verified structure connection records with default limits; a null record set fails
   * here with NullPointerException rather than being treated as absent.
   */
  public RoadPlanBundleVerificationResult verify(
      RoadPlanManifest manifest,
      byte[] engineeredGraphBytes,
      byte[] engineeringArtifactBytes,
      byte[] namePlanBytes,
      byte[] signPlanBytes,
      byte[] structureSetBytes,
      byte[] junctionSetBytes,
      byte[] accessPlanSetBytes,
      Path chunkArchivePath,
      MaterialPaletteSnapshot materialPalette,
      Collection<VerifiedGatewayPublication> gatewayCapabilities,
      VerifiedStructureConnectionRecords verifiedStructureConnections) {
    return verifyInternal(
        manifest,
        engineeredGraphBytes,
        engineeringArtifactBytes,
        namePlanBytes,
        signPlanBytes,
        structureSetBytes,
        junctionSetBytes,
        accessPlanSetBytes,
        chunkArchivePath,
        materialPalette,
        gatewayCapabilities,
        Optional.of(Objects.requireNonNull(verifiedStructureConnections, "verifiedStructureConnections")),
        RoadPlanBundleVerificationLimits.defaults(),
        false);
  }

  /**
   * Records plus explicit limits. The records are checked against the manifest's world, graph,
   * engineering and access roots and must equal its foreign-structure connection list exactly.
   */
  public RoadPlanBundleVerificationResult verify(
      RoadPlanManifest manifest,
      byte[] engineeredGraphBytes,
      byte[] engineeringArtifactBytes,
      byte[] namePlanBytes,
      byte[] signPlanBytes,
      byte[] structureSetBytes,
      byte[] junctionSetBytes,
      byte[] accessPlanSetBytes,
      Path chunkArchivePath,
      MaterialPaletteSnapshot materialPalette,
      Collection<VerifiedGatewayPublication> gatewayCapabilities,
      VerifiedStructureConnectionRecords verifiedStructureConnections,
      RoadPlanBundleVerificationLimits limits) {
    return verifyInternal(
        manifest,
        engineeredGraphBytes,
        engineeringArtifactBytes,
        namePlanBytes,
        signPlanBytes,
        structureSetBytes,
        junctionSetBytes,
        accessPlanSetBytes,
        chunkArchivePath,
        materialPalette,
        gatewayCapabilities,
        Optional.of(Objects.requireNonNull(verifiedStructureConnections, "verifiedStructureConnections")),
        limits,
        false);
  }

  /**
   * Runs the same checks as verify but selects the preflight verifier's native-evidence-assembly
   * method at the preflight step; every other step is identical.
   */
  public RoadPlanBundleVerificationResult verifyForNativeEvidenceAssembly(
      RoadPlanManifest manifest,
      byte[] engineeredGraphBytes,
      byte[] engineeringArtifactBytes,
      byte[] namePlanBytes,
      byte[] signPlanBytes,
      byte[] structureSetBytes,
      byte[] junctionSetBytes,
      byte[] accessPlanSetBytes,
      Path chunkArchivePath,
      MaterialPaletteSnapshot materialPalette,
      Collection<VerifiedGatewayPublication> gatewayCapabilities,
      RoadPlanBundleVerificationLimits limits) {
    return verifyInternal(
        manifest,
        engineeredGraphBytes,
        engineeringArtifactBytes,
        namePlanBytes,
        signPlanBytes,
        structureSetBytes,
        junctionSetBytes,
        accessPlanSetBytes,
        chunkArchivePath,
        materialPalette,
        gatewayCapabilities,
        Optional.empty(),
        limits,
        true);
  }

  /**
   * Native-evidence-assembly variant that also takes structure connection records; it is the only
   * entry point that combines both options.
   */
  public RoadPlanBundleVerificationResult verifyForNativeEvidenceAssembly(
      RoadPlanManifest manifest,
      byte[] engineeredGraphBytes,
      byte[] engineeringArtifactBytes,
      byte[] namePlanBytes,
      byte[] signPlanBytes,
      byte[] structureSetBytes,
      byte[] junctionSetBytes,
      byte[] accessPlanSetBytes,
      Path chunkArchivePath,
      MaterialPaletteSnapshot materialPalette,
      Collection<VerifiedGatewayPublication> gatewayCapabilities,
      VerifiedStructureConnectionRecords verifiedStructureConnections,
      RoadPlanBundleVerificationLimits limits) {
    return verifyInternal(
        manifest,
        engineeredGraphBytes,
        engineeringArtifactBytes,
        namePlanBytes,
        signPlanBytes,
        structureSetBytes,
        junctionSetBytes,
        accessPlanSetBytes,
        chunkArchivePath,
        materialPalette,
        gatewayCapabilities,
        Optional.of(Objects.requireNonNull(verifiedStructureConnections, "verifiedStructureConnections")),
        limits,
        true);
  }

  /**
   * Shared pipeline. Each stage either returns reject(...) with its failure code or falls through.
   * The order matters because later stages use objects (graph, network, canonical structures,
   * artifact catalogue, reader) that exist only once earlier stages have accepted.
   * nativeEvidenceAssembly changes only which preflight method is called.
   */
  private RoadPlanBundleVerificationResult verifyInternal(
      RoadPlanManifest manifest,
      byte[] engineeredGraphBytes,
      byte[] engineeringArtifactBytes,
      byte[] namePlanBytes,
      byte[] signPlanBytes,
      byte[] structureSetBytes,
      byte[] junctionSetBytes,
      byte[] accessPlanSetBytes,
      Path chunkArchivePath,
      MaterialPaletteSnapshot materialPalette,
      Collection<VerifiedGatewayPublication> gatewayCapabilities,
      Optional<VerifiedStructureConnectionRecords> verifiedStructureConnections,
      RoadPlanBundleVerificationLimits limits,
      boolean nativeEvidenceAssembly) {
    // Only the manifest, archive path, palette, gateway collection, Optional and limits must be
    // non-null. Null artifact byte arrays are reported as BUDGET_EXCEEDED further down so that a
    // receipt can still be produced.
    Objects.requireNonNull(manifest, "manifest");
    Objects.requireNonNull(chunkArchivePath, "chunkArchivePath");
    Objects.requireNonNull(materialPalette, "materialPalette");
    Objects.requireNonNull(gatewayCapabilities, "verifiedGatewayPublications");
    Objects.requireNonNull(verifiedStructureConnections, "verifiedStructureConnections");
    Objects.requireNonNull(limits, "limits");
    // Null arrays are counted as zero bytes here so that Counters, and with it the rejection
    // receipt, can be built before the null test rejects them.
    Counters counters = new Counters(
        length(engineeredGraphBytes),
        length(engineeringArtifactBytes),
        length(namePlanBytes),
        length(signPlanBytes),
        length(structureSetBytes),
        length(junctionSetBytes),
        length(accessPlanSetBytes));
    // All size and count budgets are enforced before any hashing or decoding, so oversized input
    // costs only a length lookup. exceedsTotalBudget compares the receipt's totalBytes with the
    // limit and treats an arithmetic failure as over budget.
    if (engineeredGraphBytes == null
        || engineeringArtifactBytes == null
        || namePlanBytes == null
        || signPlanBytes == null
        || structureSetBytes == null
        || junctionSetBytes == null
        || accessPlanSetBytes == null
        || counters.engineeredGraphBytes > limits.maxEngineeredGraphBytes()
        || counters.engineeringArtifactBytes > limits.maxEngineeringArtifactBytes()
        || counters.namePlanBytes > limits.maxNamePlanBytes()
        || counters.signPlanBytes > limits.maxSignPlanBytes()
        || counters.structureArtifactBytes > limits.maxStructureArtifactBytes()
        || counters.junctionArtifactBytes > limits.maxJunctionArtifactBytes()
        || counters.accessArtifactBytes > limits.maxAccessArtifactBytes()
        || gatewayCapabilities.size() > limits.maxGatewayBatches()
        || exceedsTotalBudget(counters, limits.maxTotalBytes())) {
      return reject(
          RoadPlanBundleVerificationFailure.BUDGET_EXCEEDED,
          "BUNDLE_INPUT_LIMIT",
          counters);
    }
    // The manifest must name the same local protection producer inventory root that this process
    // carries; any other root rejects the bundle before any artifact is examined.
    if (!manifest.localProtectionProducerInventoryRootSha256()
        .equals(LocalProtectionProducerInventory.rootSha256())) {
      return reject(
          RoadPlanBundleVerificationFailure
              .LOCAL_PROTECTION_PRODUCER_INVENTORY_ROOT_MISMATCH,
          "LOCAL_PROTECTION_PRODUCER_INVENTORY_ROOT_MISMATCH",
          counters);
    }

    // Every artifact follows the same pattern: hash the raw bytes, compare with the manifest
    // digest, and decode only on equality, so decoders never see bytes the manifest does not name.
    if (!CanonicalSha256.bytes(engineeredGraphBytes).equals(
        manifest.engineeredGraphArtifactSha256())) {
      return reject(
          RoadPlanBundleVerificationFailure.ENGINEERED_GRAPH_ARTIFACT_DIGEST_MISMATCH,
          "ENGINEERED_GRAPH_ARTIFACT_DIGEST_MISMATCH",
          counters);
    }
    SparseRoadGraph graph;
    try {
      // Decode counters are raised before the call, so a decode that throws still shows in the
      // receipt.
      counters.engineeredGraphDecodes++;
      // The decoder also receives the manifest graph root, which binds the decoded content to that
      // root as well as to the byte digest.
      graph = SparseRoadGraphCodec.decode(
          engineeredGraphBytes,
          manifest.engineeredGraphRootSha256());
    } catch (IOException | IllegalArgumentException e) {
      return reject(
          RoadPlanBundleVerificationFailure.INVALID_ENGINEERED_GRAPH_ARTIFACT,
          "INVALID_ENGINEERED_GRAPH_ARTIFACT",
          counters);
    }

    // Every node and every edge must lie in the manifest's single dimension; one stray element
    // rejects the whole graph.
    boolean dimensionMismatch = graph.nodes().stream()
        .anyMatch(node -> !manifest.dimension().equals(node.dimension()))
        || graph.edges().stream()
        .anyMatch(edge -> !manifest.dimension().equals(edge.dimension()));
    if (dimensionMismatch) {
      return reject(
          RoadPlanBundleVerificationFailure.ENGINEERED_GRAPH_DIMENSION_MISMATCH,
          "ENGINEERED_GRAPH_DIMENSION_MISMATCH",
          counters);
    }
    // Structure connection evidence depends only on the manifest and the supplied records, not on
    // the decoded graph contents.
    RoadPlanBundleVerificationFailure evidenceFailure =
        validateStructureConnectionEvidence(manifest, verifiedStructureConnections);
    if (evidenceFailure != RoadPlanBundleVerificationFailure.NONE) {
      return reject(evidenceFailure, evidenceFailure.name(), counters);
    }
    // Covers node and edge uniqueness, connectivity, interruption state and each manifest
    // connection record; see validateGraphSemantics.
    RoadPlanBundleVerificationFailure graphFailure =
        validateGraphSemantics(graph, manifest);
    if (graphFailure != RoadPlanBundleVerificationFailure.NONE) {
      return reject(graphFailure, graphFailure.name(), counters);
    }

    if (!CanonicalSha256.bytes(engineeringArtifactBytes).equals(
        manifest.engineeringArtifactSha256())) {
      return reject(
          RoadPlanBundleVerificationFailure.ENGINEERING_ARTIFACT_DIGEST_MISMATCH,
          "ENGINEERING_ARTIFACT_DIGEST_MISMATCH",
          counters);
    }
    DecodedEngineeringArtifact engineeringArtifact;
    try {
      counters.engineeringArtifactDecodes++;
      // The engineering decoder receives both the artifact digest and the manifest's engineering
      // binding, so the decoded network is tied to both values.
      engineeringArtifact = EngineeredRoadNetworkCodec.decode(
          engineeringArtifactBytes,
          manifest.engineeringArtifactSha256(),
          manifest.engineeringArtifactBinding());
    } catch (IllegalArgumentException e) {
      return reject(
          RoadPlanBundleVerificationFailure.INVALID_ENGINEERING_ARTIFACT,
          "INVALID_ENGINEERING_ARTIFACT",
          counters);
    }
    EngineeredRoadNetwork network = engineeringArtifact.network();
    // Re-encoding the network's embedded graph must reproduce the graph artifact byte for byte.
    // This ties the engineering network to the graph checked above, so the sign and junction
    // stages can mix graph and network data.
    if (!Arrays.equals(
        engineeredGraphBytes,
        SparseRoadGraphCodec.encode(network.graph()))) {
      return reject(
          RoadPlanBundleVerificationFailure.ENGINEERING_GRAPH_MISMATCH,
          "ENGINEERING_GRAPH_MISMATCH",
          counters);
    }

    if (!CanonicalSha256.bytes(namePlanBytes).equals(manifest.namePlanArtifactSha256())) {
      return reject(
          RoadPlanBundleVerificationFailure.NAME_PLAN_ARTIFACT_DIGEST_MISMATCH,
          "NAME_PLAN_ARTIFACT_DIGEST_MISMATCH",
          counters);
    }
    DeterministicNamePlanner.Plan namePlan;
    try {
      counters.namePlanDecodes++;
      // Name plan decoding is seeded with the manifest world seed and checked against the name
      // plan root.
      namePlan = NamePlanCodec.decode(
          namePlanBytes,
          manifest.worldSeed(),
          manifest.namePlanRootSha256());
    } catch (IOException | IllegalArgumentException e) {
      return reject(
          RoadPlanBundleVerificationFailure.INVALID_NAME_PLAN_ARTIFACT,
          "INVALID_NAME_PLAN_ARTIFACT",
          counters);
    }

    if (!CanonicalSha256.bytes(signPlanBytes).equals(manifest.signArtifactSha256())) {
      return reject(
          RoadPlanBundleVerificationFailure.SIGN_ARTIFACT_DIGEST_MISMATCH,
          "SIGN_ARTIFACT_DIGEST_MISMATCH",
          counters);
    }
    SignPlan signPlan;
    try {
      counters.signPlanDecodes++;
      // The sign plan is decoded against the engineered graph root, and its own deterministic
      // digest must then equal the manifest sign plan root.
      signPlan = SignPlanCodec.decode(
          signPlanBytes,
          manifest.engineeredGraphRootSha256());
    } catch (IllegalArgumentException e) {
      return reject(
          RoadPlanBundleVerificationFailure.INVALID_SIGN_ARTIFACT,
          "INVALID_SIGN_ARTIFACT",
          counters);
    }
    if (!signPlan.deterministicDigest().equals(manifest.signPlanRootSha256())) {
      return reject(
          RoadPlanBundleVerificationFailure.SIGN_PLAN_ROOT_MISMATCH,
          "SIGN_PLAN_ROOT_MISMATCH",
          counters);
    }
    // Sign binding reroutes over the graph, so this stage spends the routing budgets in limits and
    // feeds the routing counters.
    RoadPlanBundleVerificationFailure signFailure = validateSignBindings(
        signPlan,
        graph,
        network,
        namePlan,
        manifest.dimension(),
        limits,
        counters);
    if (signFailure != RoadPlanBundleVerificationFailure.NONE) {
      return reject(signFailure, signFailure.name(), counters);
    }

    // The palette is checked by root and then by its own fully-verified flag. Both must hold
    // before structure geometry and preflight, which take the palette.
    if (!materialPalette.rootSha256().equals(manifest.materialPaletteRootSha256())) {
      return reject(
          RoadPlanBundleVerificationFailure.MATERIAL_PALETTE_ROOT_MISMATCH,
          "MATERIAL_PALETTE_ROOT_MISMATCH",
          counters);
    }
    if (!materialPalette.isFullyVerified()) {
      return reject(
          RoadPlanBundleVerificationFailure.UNVERIFIED_MATERIAL_PALETTE,
          "UNVERIFIED_MATERIAL_PALETTE",
          counters);
    }
    if (!CanonicalSha256.bytes(structureSetBytes).equals(
        manifest.structureArtifactSha256())) {
      return reject(
          RoadPlanBundleVerificationFailure.STRUCTURE_ARTIFACT_DIGEST_MISMATCH,
          "STRUCTURE_ARTIFACT_DIGEST_MISMATCH",
          counters);
    }
    DecodedStructureManifestSet decodedStructures;
    try {
      counters.structureArtifactDecodes++;
      decodedStructures = StructureManifestSetCodec.decode(
          structureSetBytes,
          manifest.structureArtifactSha256(),
          manifest.structureSetRootSha256());
    } catch (IllegalArgumentException e) {
      return reject(RoadPlanBundleVerificationFailure.INVALID_STRUCTURE_ARTIFACT,
          "INVALID_STRUCTURE_ARTIFACT", counters);
    }
    // The manifest count limit is applied to the decoded set before canonicalStructures copies and
    // sorts it.
    if (decodedStructures.manifests().size() > limits.maxStructureManifests()) {
      return reject(RoadPlanBundleVerificationFailure.BUDGET_EXCEEDED,
          "STRUCTURE_MANIFEST_LIMIT", counters);
    }
    final List<StructureManifest> canonicalStructures;
    try {
      // canonicalStructures signals its failure code by throwing StructureValidation, which is
      // caught here and turned into a rejection.
      canonicalStructures = canonicalStructures(
          decodedStructures.manifests(), manifest.dimension(), manifest.revision());
    } catch (StructureValidation validation) {
      return reject(validation.failure, validation.failure.name(), counters);
    }
    // Set only after canonicalisation succeeds, so a rejected set leaves this count at zero.
    counters.structureManifests = canonicalStructures.size();
    final List<ConstructionSectionEndDescriptor> constructionSections;
    try {
      // Construction section end descriptors come from the engineering network. An
      // IllegalArgumentException from that derivation is reported as the structure geometry input
      // failure with its own detail string.
      constructionSections = ConstructionSectionDescriptor.endDescriptors(network);
    } catch (IllegalArgumentException e) {
      return reject(
          RoadPlanBundleVerificationFailure.STRUCTURE_ROUTE_GEOMETRY_INVALID_INPUT,
          "CONSTRUCTION_ENDPOINT_BINDING_MISMATCH",
          counters);
    }
    // Stays null unless a height profile is needed; the binder call below picks its overload from
    // this value and from constructionSections.
    VerifiedRouteSurfaceHeightProfile routeHeightProfile = null;
    // Looks for any bridge run marked with a graded approach in any route's selected candidate.
    boolean supportedBridgeRuns = network.routes().stream()
        .flatMap(route -> route.decision().selectedCandidate().orElseThrow().bridgeRuns().stream())
        .anyMatch(run -> run.evidence().gradedApproach());
    // A height profile is compiled only when a graded bridge run or a construction section exists.
    // Alignments are compiled, verified again under default alignment limits, then turned into a
    // surface height profile. Each of the three stages can reject, and the detail string carries
    // the stage prefix plus that stage's own failure.
    if (supportedBridgeRuns || !constructionSections.isEmpty()) {
      RouteAlignmentCompilationResult alignmentCompilation =
          new RouteAlignmentCompiler().compile(network);
      if (!alignmentCompilation.accepted()) {
        return reject(
            RoadPlanBundleVerificationFailure.STRUCTURE_ROUTE_GEOMETRY_INVALID_INPUT,
            "GRADED_BRIDGE_ALIGNMENT:" + alignmentCompilation.failure(),
            counters);
      }
      RouteAlignmentVerificationResult alignmentVerification =
          new RouteAlignmentVerifier().verify(
              alignmentCompilation.alignments().orElseThrow(),
              network,
              RouteAlignmentLimits.defaults());
      if (!alignmentVerification.verified()) {
        return reject(
            RoadPlanBundleVerificationFailure.STRUCTURE_ROUTE_GEOMETRY_INVALID_INPUT,
            "GRADED_BRIDGE_ALIGNMENT:" + alignmentVerification.failure(),
            counters);
      }
      RouteSurfaceHeightProfileResult profileResult =
          new RouteSurfaceHeightProfileCompiler().compile(
              network,
              alignmentVerification.alignment().orElseThrow());
      if (!profileResult.accepted()) {
        return reject(
            RoadPlanBundleVerificationFailure.STRUCTURE_ROUTE_GEOMETRY_INVALID_INPUT,
            "GRADED_BRIDGE_HEIGHT:" + profileResult.failure(),
            counters);
      }
      routeHeightProfile = profileResult.profile().orElseThrow();
    }
    StructureRouteGeometryResult geometryResult;
    try {
      // Of these geometry limits only the structure manifest count comes from limits; the other
      // four are fixed here.
      StructureRouteGeometryLimits geometryLimits = new StructureRouteGeometryLimits(
          262_144,
          limits.maxStructureManifests(),
          2_097_152,
          2_097_152,
          2_097_152);
      StructureRouteGeometryBinder geometryBinder =
          new StructureRouteGeometryBinder();
      // Overload choice: with construction sections the profile is always non-null, because the
      // block above ran, and the full form with the conservative vehicle policy is used. Without
      // sections, a null profile selects the plain form and a non-null one selects the profile
      // form.
      geometryResult = !constructionSections.isEmpty()
          ? geometryBinder.bind(
              network.routes(), canonicalStructures, manifest.revision(), geometryLimits,
              routeHeightProfile, constructionSections,
              VehicleGeometryPolicy.conservativeRoadV1())
          : routeHeightProfile == null ? geometryBinder.bind(
              network.routes(), canonicalStructures, manifest.revision(), geometryLimits)
          : geometryBinder.bind(
              network.routes(), canonicalStructures, manifest.revision(), geometryLimits,
              routeHeightProfile);
    } catch (IllegalArgumentException | IllegalStateException e) {
      // Exceptions from the binder are folded into INVALID_INPUT with a fixed detail; a Rejected
      // result keeps its own failure name and detail.
      return reject(
          RoadPlanBundleVerificationFailure.STRUCTURE_ROUTE_GEOMETRY_INVALID_INPUT,
          "STRUCTURE_ROUTE_GEOMETRY:INVALID_INPUT",
          counters);
    }
    // A Rejected result is mapped to a bundle failure by mapStructureGeometryFailure, and the
    // detail keeps the binder's failure name and detail text.
    if (geometryResult instanceof StructureRouteGeometryResult.Rejected rejected) {
      return reject(
          mapStructureGeometryFailure(rejected.failure()),
          "STRUCTURE_ROUTE_GEOMETRY:" + rejected.failure().name() + ":"
              + rejected.detail(),
          counters);
    }
    // Any result that is not Rejected is cast to Accepted; its capability is stored in the
    // verified bundle.
    VerifiedStructureRouteGeometry structureGeometry =
        ((StructureRouteGeometryResult.Accepted) geometryResult).capability();

    // Only junction format version 1 is accepted. The version is tested before hashing, so other
    // versions are rejected without decoding.
    if (manifest.junctionFormatVersion() != 1) {
      return reject(
          RoadPlanBundleVerificationFailure.JUNCTION_FORMAT_VERSION_MISMATCH,
          "JUNCTION_FORMAT_VERSION_MISMATCH",
          counters);
    }
    if (!CanonicalSha256.bytes(junctionSetBytes).equals(manifest.junctionArtifactSha256())) {
      return reject(
          RoadPlanBundleVerificationFailure.JUNCTION_ARTIFACT_DIGEST_MISMATCH,
          "JUNCTION_ARTIFACT_DIGEST_MISMATCH",
          counters);
    }
    DecodedJunctionPlanSet junctionPlans;
    try {
      counters.junctionArtifactDecodes++;
      junctionPlans = JunctionPlanSetCodec.decode(
          junctionSetBytes,
          manifest.junctionArtifactSha256(),
          manifest.junctionSetRootSha256());
    } catch (IllegalArgumentException e) {
      return reject(
          RoadPlanBundleVerificationFailure.INVALID_JUNCTION_ARTIFACT,
          "INVALID_JUNCTION_ARTIFACT",
          counters);
    }
    JunctionPlanSetBinding junctionBinding = junctionPlans.binding();
    // The decoded binding's four counts must equal the manifest exactly. Only then are they
    // compared with the limits, and only after both checks are they copied into the counters.
    if (junctionBinding.planCount() != manifest.junctionPlanCount()
        || junctionBinding.junctionCount() != manifest.junctionCount()
        || junctionBinding.writeCount() != manifest.junctionWriteCount()
        || junctionBinding.chunkCount() != manifest.junctionChunkCount()) {
      return reject(
          RoadPlanBundleVerificationFailure.JUNCTION_COUNT_MISMATCH,
          "JUNCTION_COUNT_MISMATCH",
          counters);
    }
    if (junctionBinding.planCount() > limits.maxJunctionPlans()
        || junctionBinding.junctionCount() > limits.maxJunctions()
        || junctionBinding.writeCount() > limits.maxJunctionWrites()
        || junctionBinding.chunkCount() > limits.maxJunctionChunks()) {
      return reject(RoadPlanBundleVerificationFailure.BUDGET_EXCEEDED,
          "JUNCTION_BUNDLE_LIMIT", counters);
    }
    counters.junctionPlans = junctionBinding.planCount();
    counters.junctions = junctionBinding.junctionCount();
    counters.junctionWrites = junctionBinding.writeCount();
    counters.junctionChunks = junctionBinding.chunkCount();

    // Access artifacts repeat the junction sequence: version 1 only, digest, decode, counts
    // against the manifest, counts against limits, then counters.
    if (manifest.accessFormatVersion() != 1) {
      return reject(
          RoadPlanBundleVerificationFailure.ACCESS_FORMAT_VERSION_MISMATCH,
          "ACCESS_FORMAT_VERSION_MISMATCH",
          counters);
    }
    if (!CanonicalSha256.bytes(accessPlanSetBytes).equals(
        manifest.accessArtifactSha256())) {
      return reject(
          RoadPlanBundleVerificationFailure.ACCESS_ARTIFACT_DIGEST_MISMATCH,
          "ACCESS_ARTIFACT_DIGEST_MISMATCH",
          counters);
    }
    DecodedAccessPlanSet accessPlans;
    try {
      counters.accessArtifactDecodes++;
      accessPlans = AccessPlanSetCodec.decode(
          accessPlanSetBytes,
          manifest.accessArtifactSha256(),
          manifest.accessSetRootSha256());
    } catch (IllegalArgumentException e) {
      return reject(
          RoadPlanBundleVerificationFailure.INVALID_ACCESS_ARTIFACT,
          "INVALID_ACCESS_ARTIFACT",
          counters);
    }
    // Access counts are derived by accessCounts from the decoded plans; see that method for how
    // request stations are counted.
    AccessCounts accessCounts = accessCounts(accessPlans);
    if (accessCounts.plans != manifest.accessPlanCount()
        || accessCounts.cells != manifest.accessCellCount()
        || accessCounts.requestStations != manifest.accessRequestStationCount()
        || accessCounts.chunks != manifest.accessChunkCount()) {
      return reject(
          RoadPlanBundleVerificationFailure.ACCESS_COUNT_MISMATCH,
          "ACCESS_COUNT_MISMATCH",
          counters);
    }
    if (accessCounts.plans > limits.maxAccessPlans()
        || accessCounts.cells > limits.maxAccessCells()
        || accessCounts.requestStations > limits.maxAccessRequestStations()
        || accessCounts.chunks > limits.maxAccessChunks()) {
      return reject(RoadPlanBundleVerificationFailure.BUDGET_EXCEEDED,
          "ACCESS_BUNDLE_LIMIT", counters);
    }
    counters.accessPlans = accessCounts.plans;
    counters.accessCells = accessCounts.cells;
    counters.accessRequestStations = accessCounts.requestStations;
    counters.accessChunks = accessCounts.chunks;

    final ArtifactBindingCatalog artifactCatalog;
    try {
      // Builds the catalogue of expected junction and access writes, their chunks and the junction
      // protected volumes, failing through ArtifactValidation. The catalogue drives the ownership
      // and archive checks further down.
      artifactCatalog = bindJunctionAndAccessArtifacts(
          junctionPlans,
          accessPlans,
          network,
          manifest.dimension(),
          limits,
          counters);
    } catch (ArtifactValidation validation) {
      return reject(validation.failure, validation.failure.name(), counters);
    }

    final List<VerifiedGatewayPublication> publications;
    try {
      // Publications must match the manifest world seed, world identity root and dimension and
      // must name distinct cities. The list comes back sorted by city id and then by contract
      // root.
      publications = gatewayPublications(gatewayCapabilities, manifest, counters);
    } catch (IllegalArgumentException e) {
      // World-binding and duplicate-city failures both become INVALID_GATEWAY_EVIDENCE; the
      // exception message is not kept.
      return reject(
          RoadPlanBundleVerificationFailure.INVALID_GATEWAY_EVIDENCE,
          "INVALID_GATEWAY_EVIDENCE",
          counters);
    }
    // The binding of gateway endpoints to the graph is checked before the list comparison below.
    RoadPlanBundleVerificationFailure gatewayGraphFailure =
        gatewayEndpointsMatchGraph(publications, graph, manifest, limits, counters);
    if (gatewayGraphFailure != RoadPlanBundleVerificationFailure.NONE) {
      return reject(gatewayGraphFailure, gatewayGraphFailure.name(), counters);
    }
    // Each publication becomes a productive gateway reference. The two lists are compared with
    // equals, so order counts and the manifest's productive gateways must appear sorted by city
    // id. Example: publications for cities a and b with roots Ra and Rb must meet manifest
    // productive entries (a, Ra, true), (b, Rb, true) in that order; non-productive manifest
    // entries are ignored.
    List<GatewayPlanReference> expectedGateways = publications.stream()
        .map(publication -> new GatewayPlanReference(
            publication.cityId(),
            publication.contractRootSha256(),
            true))
        .toList();
    List<GatewayPlanReference> manifestProductiveGateways = manifest.gateways().stream()
        .filter(GatewayPlanReference::productivePublication)
        .toList();
    if (!expectedGateways.equals(manifestProductiveGateways)) {
      return reject(
          RoadPlanBundleVerificationFailure.GATEWAY_EVIDENCE_MISMATCH,
          "GATEWAY_EVIDENCE_MISMATCH",
          counters);
    }
    // Every expected junction or access write cell is tested against every gateway publication's
    // ownership guard, drawing on the shared cross-artifact protection budget.
    RoadPlanBundleVerificationFailure cityProtectionFailure =
        validateCitiesOwnership(
            artifactCatalog.writes().keySet(),
            publications,
            manifest.dimension(),
            limits,
            counters);
    if (cityProtectionFailure != RoadPlanBundleVerificationFailure.NONE) {
      return reject(
          cityProtectionFailure,
          cityProtectionFailure.name(),
          counters);
    }

    final ChunkSliceArchive.Reader reader;
    try {
      // Attributes are read without following links, and the separate isSymbolicLink test is a
      // second guard. Only a regular file whose size lies between the header length and
      // maxArchiveBytes goes on.
      BasicFileAttributes attributes = Files.readAttributes(
          chunkArchivePath,
          BasicFileAttributes.class,
          LinkOption.NOFOLLOW_LINKS);
      if (!attributes.isRegularFile()
          || Files.isSymbolicLink(chunkArchivePath)
          || attributes.size() < ARCHIVE_PREFIX_BYTES
          || attributes.size() > limits.maxArchiveBytes()) {
        return reject(RoadPlanBundleVerificationFailure.BUDGET_EXCEEDED,
            "CHUNK_ARCHIVE_LIMIT", counters);
      }
      // The archive size enters the counters only now, so the total byte budget is checked again
      // with the archive included.
      counters.archiveBytes = attributes.size();
      if (exceedsTotalBudget(counters, limits.maxTotalBytes())) {
        return reject(RoadPlanBundleVerificationFailure.BUDGET_EXCEEDED,
            "BUNDLE_TOTAL_BYTE_LIMIT", counters);
      }
      // The root in the archive header must equal the manifest chunk plan root before open is
      // attempted, and open is then given the manifest root.
      if (!readArchiveRoot(chunkArchivePath).equals(manifest.chunkPlanRootSha256())) {
        return reject(
            RoadPlanBundleVerificationFailure.CHUNK_PLAN_ROOT_MISMATCH,
            "CHUNK_PLAN_ROOT_MISMATCH",
            counters);
      }
      reader = ChunkSliceArchive.open(
          chunkArchivePath,
          manifest.chunkPlanRootSha256());
      counters.archiveOpens++;
      // The size seen by the reader is compared with the earlier attribute size; a difference
      // means the file changed between the attribute read and open.
      if (reader.archiveBytes() != attributes.size()) {
        return reject(RoadPlanBundleVerificationFailure.INVALID_CHUNK_ARCHIVE,
            "CHUNK_ARCHIVE_CHANGED_DURING_OPEN", counters);
      }
      // The whole file is then streamed through SHA-256 under the byte cap and must equal the
      // manifest archive digest.
      if (!sha256(chunkArchivePath, limits.maxArchiveBytes())
          .equals(manifest.chunkArchiveSha256())) {
        return reject(
            RoadPlanBundleVerificationFailure.CHUNK_ARCHIVE_DIGEST_MISMATCH,
            "CHUNK_ARCHIVE_DIGEST_MISMATCH",
            counters);
      }
    } catch (IOException | IllegalArgumentException e) {
      // Any IOException or IllegalArgumentException from the attribute read, header read, open or
      // hashing becomes INVALID_CHUNK_ARCHIVE.
      return reject(
          RoadPlanBundleVerificationFailure.INVALID_CHUNK_ARCHIVE,
          "INVALID_CHUNK_ARCHIVE",
          counters);
    }
    // The chunk count in the archive index must equal the manifest count.
    if (reader.chunkCount() != manifest.chunkCount()) {
      return reject(
          RoadPlanBundleVerificationFailure.CHUNK_COUNT_MISMATCH,
          "CHUNK_COUNT_MISMATCH",
          counters);
    }
    // Every chunk named by a canonical structure, a junction plan or an access plan must be
    // present in the archive; each kind has its own failure code.
    for (StructureManifest structure : canonicalStructures) {
      for (ChunkKey chunk : structure.chunkKeys()) {
        if (!reader.contains(chunk)) {
          return reject(
              RoadPlanBundleVerificationFailure.STRUCTURE_CHUNK_MISSING_FROM_ARCHIVE,
              "STRUCTURE_CHUNK_MISSING_FROM_ARCHIVE",
              counters);
        }
      }
    }
    for (ChunkKey chunk : artifactCatalog.junctionChunks()) {
      if (!reader.contains(chunk)) {
        return reject(
            RoadPlanBundleVerificationFailure.JUNCTION_CHUNK_MISSING_FROM_ARCHIVE,
            "JUNCTION_CHUNK_MISSING_FROM_ARCHIVE",
            counters);
      }
    }
    for (ChunkKey chunk : artifactCatalog.accessChunks()) {
      if (!reader.contains(chunk)) {
        return reject(
            RoadPlanBundleVerificationFailure.ACCESS_CHUNK_MISSING_FROM_ARCHIVE,
            "ACCESS_CHUNK_MISSING_FROM_ARCHIVE",
            counters);
      }
    }

    final ChunkArchivePreflightResult preflightResult;
    try {
      ChunkArchivePreflightVerifier preflightVerifier =
          new ChunkArchivePreflightVerifier();
      // Preflight receives the same manifest, reader and palette plus the sorted structures and
      // sorted publications; nativeEvidenceAssembly picks the method.
      preflightResult = nativeEvidenceAssembly
          ? preflightVerifier.verifyForNativeEvidenceAssembly(
              manifest,
              reader,
              materialPalette,
              canonicalStructures,
              publications,
              limits.preflightLimits())
          : preflightVerifier.verify(
              manifest,
              reader,
              materialPalette,
              canonicalStructures,
              publications,
              limits.preflightLimits());
    } catch (IllegalArgumentException | IllegalStateException e) {
      // An exception from preflight is reported as a chunk budget failure with detail
      // INVALID_PREFLIGHT_LIMIT_BINDING.
      return reject(
          RoadPlanBundleVerificationFailure.PREFLIGHT_CHUNK_BUDGET_EXCEEDED,
          "INVALID_PREFLIGHT_LIMIT_BINDING",
          counters);
    }
    // The preflight receipt is recorded before acceptance is checked, so a rejected preflight
    // still reports its work.
    counters.recordPreflight(preflightResult.receipt());
    if (!preflightResult.accepted()) {
      return reject(
          mapPreflightFailure(preflightResult.failure()),
          "PREFLIGHT:" + preflightResult.failure().name() + ":"
              + preflightResult.detail(),
          counters);
    }
    VerifiedChunkArchivePreflight preflight = preflightResult.verified().orElseThrow();
    // Last stage: decode the archive slices that hold expected writes or touch protected volumes,
    // and compare them cell by cell.
    RoadPlanBundleVerificationFailure artifactArchiveFailure =
        validateArtifactArchiveBindings(
            reader, manifest, artifactCatalog, limits, counters);
    if (artifactArchiveFailure != RoadPlanBundleVerificationFailure.NONE) {
      return reject(
          artifactArchiveFailure,
          artifactArchiveFailure.name(),
          counters);
    }
    // Reached only when every stage returned NONE. The verified bundle holds the decoded objects
    // and the open reader.
    VerifiedRoadPlanBundle verified = new VerifiedRoadPlanBundle(
        manifest,
        graph,
        network,
        namePlan,
        signPlan,
        junctionPlans,
        accessPlans,
        reader,
        materialPalette,
        preflight,
        structureGeometry,
        canonicalStructures,
        publications,
        verifiedStructureConnections);
    // An accepted result has the NONE failure code and an empty detail string.
    return new RoadPlanBundleVerificationResult(
        Optional.of(verified),
        RoadPlanBundleVerificationFailure.NONE,
        "",
        counters.receipt());
  }

  /**
   * Computes a structure set root with the codec's setRootSha256, without running any bundle
   * checks.
   */
  public static String structureSetRoot(Collection<StructureManifest> manifests) {
    return StructureManifestSetCodec.setRootSha256(manifests);
  }

  /**
   * Rejects a graph whose shape disagrees with the manifest. No node may have class NONE, no two
   * nodes may share an x,z column within a dimension, and no dimension plus ordered node pair may
   * repeat among edges. Interruption state, connectivity and each manifest connection record are
   * then compared with the graph, returning ENGINEERED_GRAPH_SEMANTIC_MISMATCH or
   * CONNECTION_GRAPH_BINDING_MISMATCH on the first problem.
   */
  private static RoadPlanBundleVerificationFailure validateGraphSemantics(
      SparseRoadGraph graph,
      RoadPlanManifest manifest) {
    Set<String> nodeIdentities = new HashSet<>();
    Set<String> horizontalPositions = new HashSet<>();
    Set<String> sourceReferences = new HashSet<>();
    for (RoadNode node : graph.nodes()) {
      // The horizontal key leaves out y, so two nodes at the same x and z clash even when their
      // heights differ.
      String horizontal = node.dimension()
          + ":" + node.position().x()
          + ":" + node.position().z();
      String position = horizontal + ":" + node.position().y();
      if (node.roadClass() == RoadClass.NONE
          || !horizontalPositions.add(horizontal)
          || !nodeIdentities.add(position)) {
        return RoadPlanBundleVerificationFailure.ENGINEERED_GRAPH_SEMANTIC_MISMATCH;
      }
      // Source references of all nodes are kept for the later rule that records with other
      // outcomes may not name a graph node's source.
      sourceReferences.add(node.sourceReference());
    }
    Set<String> edgeIdentities = new HashSet<>();
    for (RoadEdge edge : graph.edges()) {
      // Edges are keyed by dimension and the two node ids in stored order; the edge id is not part
      // of the key.
      String identity = edge.dimension()
          + ":" + edge.firstNodeId()
          + ":" + edge.secondNodeId();
      if (!edgeIdentities.add(identity)) {
        return RoadPlanBundleVerificationFailure.ENGINEERED_GRAPH_SEMANTIC_MISMATCH;
      }
    }
    final List<ConstructionSectionDescriptor> sections;
    final Optional<BridgeRuinInterruption> interruption;
    try {
      // Construction sections and the bridge-ruin interruption are both derived from the graph; a
      // failure deriving either counts as a semantic mismatch.
      sections = ConstructionSectionDescriptor.assessGraph(graph);
      interruption = BridgeRuinInterruption.assessGraph(graph);
    } catch (IllegalArgumentException e) {
      return RoadPlanBundleVerificationFailure.ENGINEERED_GRAPH_SEMANTIC_MISMATCH;
    }
    boolean manifestHasInterruption = manifest.connections().stream()
        .anyMatch(connection -> connection.outcome() == ConnectionOutcome.INTERRUPTED);
    // The graph shows an interruption (a bridge ruin or any construction section) exactly when the
    // manifest has at least one INTERRUPTED connection; disagreement either way rejects.
    if ((interruption.isPresent() || !sections.isEmpty()) != manifestHasInterruption) {
      return RoadPlanBundleVerificationFailure.ENGINEERED_GRAPH_SEMANTIC_MISMATCH;
    }
    // Connectivity within each dimension is required only for graphs with more than one node and
    // neither an interruption nor a construction section; interrupted graphs are exempt.
    if (graph.nodes().size() > 1
        && (interruption.isEmpty() && sections.isEmpty())
        && !graph.isConnectedWithinEachDimension()) {
      return RoadPlanBundleVerificationFailure.ENGINEERED_GRAPH_SEMANTIC_MISMATCH;
    }
    // Whether or not the graph is interrupted, every node of a multi-node graph needs at least one
    // edge; a single-node graph passes with degree zero.
    if (graph.nodes().size() > 1
        && graph.nodes().stream().anyMatch(node -> graph.degree(node.id()) == 0)) {
      return RoadPlanBundleVerificationFailure.ENGINEERED_GRAPH_SEMANTIC_MISMATCH;
    }
    // When any record has reason PENDING_NETWORK_CONNECTION, every record whose source id equals a
    // gateway city id of the manifest is skipped. Example: a manifest with gateways for cities c1
    // and c2 plus one pending record skips every record with source c1 or c2.
    Set<String> pendingCityIds = manifest.gateways().stream()
        .map(GatewayPlanReference::cityId).collect(Collectors.toSet());
    boolean pendingEvidence = manifest.connections().stream()
        .anyMatch(connection -> "PENDING_NETWORK_CONNECTION".equals(
            connection.reasonCode().orElse(null)));
    for (ConnectionRecord record : manifest.connections()) {
      if (pendingEvidence && pendingCityIds.contains(record.sourceId())) {
        continue;
      }
      // A construction section record must equal, field for field, the record
      // ConnectionRecord.constructionSection builds from some section's source reference and its
      // first end node; nothing else about it is checked.
      if (record.sourceId().startsWith("b7_roads:construction_section/")) {
        boolean exact = sections.stream().anyMatch(section ->
            ConnectionRecord.constructionSection(
                section.sourceReference(), section.endNodes().getFirst().id())
                .equals(record));
        if (exact) {
          continue;
        }
        return RoadPlanBundleVerificationFailure.CONNECTION_GRAPH_BINDING_MISMATCH;
      }
      // CONNECTED and INTERRUPTED records must name an existing node with a matching road class
      // and source reference. An INTERRUPTED record must also be explained either by the
      // bridge-ruin interruption (its gateway nodes include the node and the reason is
      // BRIDGE_RUIN_INTERRUPTION) or by the first construction section (the same test with reason
      // CONSTRUCTION_SECTION); failing both rejects.
      if (record.outcome() == ConnectionOutcome.CONNECTED
          || record.outcome() == ConnectionOutcome.INTERRUPTED) {
        RoadNode node = graph.node(record.nodeId().orElseThrow());
        if (node == null || node.roadClass() != record.roadClass()
            || !record.sourceId().equals(node.sourceReference())
            || record.outcome() == ConnectionOutcome.INTERRUPTED
                && (interruption.isEmpty()
                    || !interruption.orElseThrow().originalGatewayNodeIds().contains(node.id())
                    || record.reasonCode().filter(
                        "BRIDGE_RUIN_INTERRUPTION"::equals).isEmpty())
                && (sections.isEmpty()
                    || !sections.getFirst().originalGatewayNodeIds().contains(node.id())
                    || record.reasonCode().filter(
                        "CONSTRUCTION_SECTION"::equals).isEmpty())) {
          return RoadPlanBundleVerificationFailure.CONNECTION_GRAPH_BINDING_MISMATCH;
        }
      } else if (sourceReferences.contains(record.sourceId())) {
        // A record with any other outcome must not name a source that appears on a graph node.
        return RoadPlanBundleVerificationFailure.CONNECTION_GRAPH_BINDING_MISMATCH;
      }
    }
    return RoadPlanBundleVerificationFailure.NONE;
  }

  /**
   * Foreign-structure records in the manifest (source id prefix b7_roads:foreign_structure/) need
   * supplied evidence. Without supplied records, only a manifest with none of them passes. With
   * records, a non-empty foreign list also needs a bound resource snapshot pair with non-empty
   * catalogue and pair roots and a positive reload revision, then the world and network roots are
   * compared, and finally the supplied list must equal the foreign list.
   */
  private static RoadPlanBundleVerificationFailure validateStructureConnectionEvidence(
      RoadPlanManifest manifest,
      Optional<VerifiedStructureConnectionRecords> suppliedRecords) {
    List<ConnectionRecord> foreignRecords = manifest.connections().stream()
        .filter(record -> record.sourceId().startsWith("b7_roads:foreign_structure/"))
        .toList();
    if (suppliedRecords.isEmpty()) {
      return foreignRecords.isEmpty()
          ? RoadPlanBundleVerificationFailure.NONE
          : RoadPlanBundleVerificationFailure.STRUCTURE_CONNECTION_EVIDENCE_REQUIRED;
    }
    VerifiedStructureConnectionRecords records = suppliedRecords.orElseThrow();
    if (!foreignRecords.isEmpty()
        && (!records.resourceSnapshotPairBound()
            || records.resolvedCatalogRootSha256().isEmpty()
            || records.resourceReloadRevision() <= 0
            || records.resourceSnapshotPairRootSha256().isEmpty())) {
      return RoadPlanBundleVerificationFailure
          .STRUCTURE_CONNECTION_RESOURCE_SNAPSHOT_PAIR_REQUIRED;
    }
    // These world and network binding checks run whenever records are supplied, even if the
    // manifest has no foreign-structure records.
    if (records.worldSeed() != manifest.worldSeed()
        || !records.worldIdentityRootSha256().equals(manifest.worldIdentityRootSha256())
        || !records.graphRootSha256().equals(manifest.engineeredGraphRootSha256())
        || !records.engineeringRootSha256().equals(manifest.engineeringRootSha256())
        || !records.accessSetRootSha256().equals(manifest.accessSetRootSha256())) {
      return RoadPlanBundleVerificationFailure
          .STRUCTURE_CONNECTION_NETWORK_BINDING_MISMATCH;
    }
    // List equality also compares order and count, so the supplied records must list the foreign
    // records in manifest order.
    return foreignRecords.equals(records.records())
        ? RoadPlanBundleVerificationFailure.NONE
        : RoadPlanBundleVerificationFailure.STRUCTURE_CONNECTION_RECORD_SET_MISMATCH;
  }

  /**
   * Checks each planned sign against the graph, the engineering routes and the name plan. It then
   * routes from the sign's junction to all of its destinations and checks each target's distance,
   * first edge, turn arrow and path digest, returning the first failure found.
   */
  private static RoadPlanBundleVerificationFailure validateSignBindings(
      SignPlan signPlan,
      SparseRoadGraph graph,
      EngineeredRoadNetwork engineeredNetwork,
      DeterministicNamePlanner.Plan namePlan,
      String dimension,
      RoadPlanBundleVerificationLimits limits,
      Counters counters) {
    // Lookup indexes built once per call; when a key repeats, the later entry replaces the earlier
    // one.
    Map<String, RoadNode> nodesById = new HashMap<>();
    for (RoadNode node : graph.nodes()) {
      nodesById.put(node.id(), node);
    }
    Map<String, RoadEdge> edgesById = new HashMap<>();
    for (RoadEdge edge : graph.edges()) {
      edgesById.put(edge.id(), edge);
    }
    Map<String, EngineeredRoute> routesByEdge = new HashMap<>();
    for (EngineeredRoute route : engineeredNetwork.routes()) {
      routesByEdge.put(route.edgeId(), route);
    }
    // Names are keyed by stable id, which is matched below against a destination node's source
    // reference, not its node id.
    Map<String, DeterministicNamePlanner.Entry> namesByNodeId = new HashMap<>();
    for (DeterministicNamePlanner.Entry entry : namePlan.entries()) {
      namesByNodeId.put(entry.stableId(), entry);
      counters.nameEntriesIndexed++;
    }
    for (PlannedSign sign : signPlan.signs()) {
      RoadNode junction = nodesById.get(sign.junctionNodeId());
      RoadEdge approach = edgesById.get(sign.approachEdgeId());
      EngineeredRoute approachRoute = routesByEdge.get(sign.approachEdgeId());
      // A sign must be in the bundle dimension and name an existing junction node and approach
      // edge. The approach edge needs an engineered route, the edge class must equal the route's
      // requested class, the sign class must equal the route's effective class, and the edge must
      // touch the junction.
      if (!dimension.equals(sign.dimension())
          || junction == null
          || approach == null
          || approachRoute == null
          || approach.roadClass() != approachRoute.requestedRoadClass()
          || approachRoute.effectiveRoadClass() != sign.roadClass()
          || !incident(approach, junction.id())) {
        return RoadPlanBundleVerificationFailure.SIGN_GRAPH_REFERENCE_MISMATCH;
      }
      // The approach node is the far end of the approach edge; its position sets the incoming
      // direction for the turn arrow.
      RoadNode approachNode = nodesById.get(approach.otherNode(junction.id()));
      if (approachNode == null || !dimension.equals(approachNode.dimension())) {
        return RoadPlanBundleVerificationFailure.SIGN_GRAPH_REFERENCE_MISMATCH;
      }
      // Destination ids form a set, so targets that share a destination are routed once, and a
      // single route() call serves every target of the sign.
      Set<String> destinationIds = new HashSet<>();
      for (SignTarget target : sign.targets()) {
        counters.signTargetsValidated++;
        RoadNode destination = nodesById.get(target.destinationNodeId());
        RoadEdge nextEdge = edgesById.get(target.nextEdgeId());
        if (destination == null
            || nextEdge == null
            || !incident(nextEdge, junction.id())
            || !dimension.equals(destination.dimension())) {
          return RoadPlanBundleVerificationFailure.SIGN_GRAPH_REFERENCE_MISMATCH;
        }
        destinationIds.add(destination.id());
        DeterministicNamePlanner.Entry name =
            namesByNodeId.get(destination.sourceReference());
        if (name == null || !name.displayName().equals(target.destinationDisplayName())) {
          return RoadPlanBundleVerificationFailure.SIGN_NAME_BINDING_MISMATCH;
        }
        // Bridge-approach signs must carry exactly the name plan's biome display name; every other
        // mount must carry none.
        if (sign.mount() == SignMount.BRIDGE_APPROACH) {
          if (!target.biomeDisplayName().equals(Optional.of(name.biomeDisplayName()))) {
            return RoadPlanBundleVerificationFailure.SIGN_NAME_BINDING_MISMATCH;
          }
        } else if (target.biomeDisplayName().isPresent()) {
          return RoadPlanBundleVerificationFailure.SIGN_NAME_BINDING_MISMATCH;
        }
      }
      // Routing failures (budget, graph reference, overflow, unreachable destination) are returned
      // unchanged.
      RoutingResult routed = route(graph, junction.id(), destinationIds, limits, counters);
      if (routed.failure != RoadPlanBundleVerificationFailure.NONE) {
        return routed.failure;
      }
      counters.routedSigns++;
      for (SignTarget target : sign.targets()) {
        Long distance = routed.distances.get(target.destinationNodeId());
        // recoverPath uses the same hop cap as route, so any path that route recorded fits within
        // it.
        CanonicalPath path = recoverPath(
            junction.id(),
            target.destinationNodeId(),
            routed,
            limits.maxRoutingPathEdgesPerTarget());
        // If the junction itself is a destination, its path has no edges and is rejected here,
        // which also protects path.nodeIds.get(1) below.
        if (distance == null || path == null || path.edgeIds.isEmpty()) {
          return RoadPlanBundleVerificationFailure.SIGN_ROUTE_BINDING_MISMATCH;
        }
        // Path edges are totalled with addExact, so an overflow throws instead of wrapping.
        counters.routingPathEdgesValidated = Math.addExact(
            counters.routingPathEdgesValidated,
            path.edgeIds.size());
        RoadNode firstNode = nodesById.get(path.nodeIds.get(1));
        // The arrow uses the approach node, the junction and the path's second node. A missing
        // node gives null, which matches only a target whose arrow is null.
        TurnArrow arrow = firstNode == null
            ? null
            : arrow(approachNode.position(), junction.position(), firstNode.position());
        String pathDigest = pathDigest(
            graph.deterministicDigest(),
            sign.siteId(),
            target.destinationNodeId(),
            path.edgeIds);
        // All four values stored on the target must be reproduced exactly; together they bind the
        // sign to one canonical route.
        if (distance.longValue() != target.distanceBlocks()
            || !path.edgeIds.getFirst().equals(target.nextEdgeId())
            || arrow != target.arrow()
            || !pathDigest.equals(target.pathDigest())) {
          return RoadPlanBundleVerificationFailure.SIGN_ROUTE_BINDING_MISMATCH;
        }
      }
    }
    return RoadPlanBundleVerificationFailure.NONE;
  }

  /**
   * Dijkstra search from origin over edge length in blocks; QueueEntry.ORDER breaks ties by fewer
   * hops and then by node id, so the predecessor tree is deterministic. It stops once every
   * destination is settled or the queue is empty, and enforces per-sign and run-wide limits on
   * settled nodes and examined edges. Returns distances and predecessor maps on success, or empty
   * maps with a failure code.
   */
  private static RoutingResult route(
      SparseRoadGraph graph,
      String origin,
      Set<String> destinations,
      RoadPlanBundleVerificationLimits limits,
      Counters counters) {
    Map<String, Long> distances = new HashMap<>();
    Map<String, Integer> hops = new HashMap<>();
    Map<String, String> previousNode = new HashMap<>();
    Map<String, String> previousEdge = new HashMap<>();
    PriorityQueue<QueueEntry> queue = new PriorityQueue<>(QueueEntry.ORDER);
    Set<String> settled = new HashSet<>();
    // Destinations not yet settled; the loop ends as soon as this set is empty, so nodes beyond
    // the farthest destination are never expanded.
    Set<String> remaining = new HashSet<>(destinations);
    distances.put(origin, 0L);
    hops.put(origin, 0);
    queue.add(new QueueEntry(origin, 0L, 0));
    int visited = 0;
    long examined = 0L;
    while (!queue.isEmpty() && !remaining.isEmpty()) {
      QueueEntry current = queue.remove();
      // Lazy deletion: entries superseded by a better distance or hop count, and entries for nodes
      // already settled, are skipped.
      if (current.distance != distances.getOrDefault(current.nodeId, Long.MAX_VALUE)
          || current.hops != hops.getOrDefault(current.nodeId, Integer.MAX_VALUE)
          || !settled.add(current.nodeId)) {
        continue;
      }
      visited++;
      counters.routingVisitedNodes++;
      // Visited nodes count against a per-sign limit and against a total kept in counters across
      // all signs of the bundle.
      if (visited > limits.maxRoutingVisitedNodesPerSign()
          || counters.routingVisitedNodes > limits.maxRoutingVisitedNodesTotal()) {
        return RoutingResult.failure(
            RoadPlanBundleVerificationFailure.SIGN_ROUTING_BUDGET_EXCEEDED);
      }
      remaining.remove(current.nodeId);
      for (RoadEdge edge : graph.edgesAt(current.nodeId)) {
        examined++;
        counters.routingEdgesExamined++;
        if (examined > limits.maxRoutingEdgesExaminedPerSign()
            || counters.routingEdgesExamined
                > limits.maxRoutingEdgesExaminedTotal()) {
          return RoutingResult.failure(
              RoadPlanBundleVerificationFailure.SIGN_ROUTING_BUDGET_EXCEEDED);
        }
        String next;
        try {
          // An edge listed at a node it does not touch, or one that leads to an absent node, is a
          // broken graph reference.
          next = edge.otherNode(current.nodeId);
        } catch (IllegalArgumentException e) {
          return RoutingResult.failure(
              RoadPlanBundleVerificationFailure.SIGN_GRAPH_REFERENCE_MISMATCH);
        }
        if (graph.node(next) == null) {
          return RoutingResult.failure(
              RoadPlanBundleVerificationFailure.SIGN_GRAPH_REFERENCE_MISMATCH);
        }
        int nextHops = current.hops + 1;
        // Edges that would make a path longer than maxRoutingPathEdgesPerTarget are not relaxed,
        // so a destination reachable only by longer paths stays unsettled and routing fails.
        // Example: with a cap of 3, a node four hops away is never reached.
        if (nextHops > limits.maxRoutingPathEdgesPerTarget()) {
          continue;
        }
        long distance;
        try {
          // Distances use addExact; an overflow fails the sign instead of yielding a wrapped,
          // shorter distance.
          distance = Math.addExact(current.distance, edge.lengthBlocks());
        } catch (ArithmeticException e) {
          return RoutingResult.failure(
              RoadPlanBundleVerificationFailure.SIGN_ROUTE_BINDING_MISMATCH);
        }
        Long knownDistance = distances.get(next);
        int knownHops = hops.getOrDefault(next, Integer.MAX_VALUE);
        // Relaxes when the node is new, strictly closer, or equally far with fewer hops. Example:
        // two 10-block paths, one of 2 edges and one of 3, keep the 2-edge predecessor.
        if (knownDistance == null
            || distance < knownDistance
            || distance == knownDistance && nextHops < knownHops) {
          distances.put(next, distance);
          hops.put(next, nextHops);
          previousNode.put(next, current.nodeId);
          previousEdge.put(next, edge.id());
          queue.add(new QueueEntry(next, distance, nextHops));
        }
      }
    }
    // An unreachable destination, or one beyond the hop cap, leaves remaining non-empty.
    if (!remaining.isEmpty()) {
      return RoutingResult.failure(
          RoadPlanBundleVerificationFailure.SIGN_ROUTE_BINDING_MISMATCH);
    }
    return new RoutingResult(
        distances,
        previousNode,
        previousEdge,
        RoadPlanBundleVerificationFailure.NONE);
  }

  /**
   * Walks predecessor links back from destination to origin and reverses both lists, giving nodes
   * from origin to destination and one edge fewer. Returns null when a link is missing, a node
   * repeats or the walk exceeds maximumEdges. Example: predecessors C from B via e2 and B from A
   * via e1, with origin A, yield nodes [A, B, C] and edges [e1, e2].
   */
  private static CanonicalPath recoverPath(
      String origin,
      String destination,
      RoutingResult result,
      int maximumEdges) {
    List<String> reversedNodes = new ArrayList<>();
    List<String> reversedEdges = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    String current = destination;
    reversedNodes.add(current);
    // When destination equals origin the loop never runs, so the path has one node and no edges.
    while (!current.equals(origin)) {
      if (!seen.add(current) || reversedEdges.size() >= maximumEdges) {
        return null;
      }
      String previous = result.previousNode.get(current);
      String edge = result.previousEdge.get(current);
      if (previous == null || edge == null) {
        return null;
      }
      reversedEdges.add(edge);
      current = previous;
      reversedNodes.add(current);
    }
    Collections.reverse(reversedNodes);
    Collections.reverse(reversedEdges);
    return new CanonicalPath(
        List.copyOf(reversedNodes),
        List.copyOf(reversedEdges));
  }

  /**
   * Classifies the turn from the approach direction (approach to junction) to the exit direction
   * (junction to next) in the x,z plane using dot and cross products. Within 45 degrees of
   * straight ahead, inclusive, is STRAIGHT; within 45 degrees of straight back is U_TURN;
   * otherwise the sign of the cross product picks LEFT or RIGHT.
   */
  private static TurnArrow arrow(
      RoadPosition approach,
      RoadPosition junction,
      RoadPosition next) {
    // Differences are widened to long so that products of int coordinates cannot overflow.
    long ax = (long) junction.x() - approach.x();
    long az = (long) junction.z() - approach.z();
    long bx = (long) next.x() - junction.x();
    long bz = (long) next.z() - junction.z();
    // A zero-length leg has no direction, so no arrow is given.
    if (ax == 0L && az == 0L || bx == 0L && bz == 0L) {
      return null;
    }
    long dot = ax * bx + az * bz;
    long cross = ax * bz - az * bx;
    long magnitude = Math.abs(cross);
    // Example: a = (0,10) and b = (5,5) give dot 50 and cross 0·5 − 10·5 = −50; |−50| ≤ 50, so
    // STRAIGHT. With b = (10,0) the dot is 0 and the cross is −100, giving LEFT.
    if (dot > 0L && magnitude <= dot) {
      return TurnArrow.STRAIGHT;
    }
    // Example: a = (0,10) and b = (0,−10) give dot −100 and cross 0, so U_TURN.
    if (dot < 0L && magnitude <= -dot) {
      return TurnArrow.U_TURN;
    }
    return cross < 0L ? TurnArrow.LEFT : TurnArrow.RIGHT;
  }

  /**
   * The digest tokens are a fixed version tag, the graph digest, the sign site, the destination
   * node and the edge ids in path order, so any change to the route changes the digest.
   */
  private static String pathDigest(
      String graphDigest,
      String siteId,
      String destinationNodeId,
      List<String> edgeIds) {
    List<String> tokens = new ArrayList<>(4 + edgeIds.size());
    tokens.add("sign-route-v1");
    tokens.add(graphDigest);
    tokens.add(siteId);
    tokens.add(destinationNodeId);
    tokens.addAll(edgeIds);
    return DeterministicDigest.sha256Tokens(tokens);
  }

  /**
   * True when either end of the edge is the node; edge direction is ignored.
   */
  private static boolean incident(RoadEdge edge, String nodeId) {
    return edge.firstNodeId().equals(nodeId) || edge.secondNodeId().equals(nodeId);
  }

  /**
   * Rejects null or foreign-dimension manifests, a route revision other than the manifest
   * revision, and a repeated root, then returns an immutable list sorted by root digest. The sort
   * makes the order that the geometry binder, the archive chunk check and preflight receive
   * independent of the decoded set's order.
   */
  private static List<StructureManifest> canonicalStructures(
      Collection<StructureManifest> manifests,
      String dimension,
      long routeRevision) {
    List<StructureManifest> result = new ArrayList<>(manifests.size());
    Set<String> roots = new HashSet<>();
    for (StructureManifest manifest : manifests) {
      // A null entry reports STRUCTURE_DIMENSION_MISMATCH because the null test shares this
      // condition.
      if (manifest == null || !dimension.equals(manifest.dimension())) {
        throw new StructureValidation(
            RoadPlanBundleVerificationFailure.STRUCTURE_DIMENSION_MISMATCH);
      }
      if (manifest.routeRevision() != routeRevision) {
        throw new StructureValidation(
            RoadPlanBundleVerificationFailure.STRUCTURE_REVISION_MISMATCH);
      }
      if (!roots.add(manifest.rootSha256())) {
        throw new StructureValidation(
            RoadPlanBundleVerificationFailure.DUPLICATE_STRUCTURE_MANIFEST);
      }
      result.add(manifest);
    }
    result.sort(Comparator.comparing(StructureManifest::rootSha256));
    return List.copyOf(result);
  }

  /**
   * Turns a binder rejection into a bundle failure code; duplicate route and ambiguous geometry
   * both become AMBIGUOUS_STRUCTURE_ENGINEERING_BINDING. It is called only for Rejected results,
   * so NONE throws. The switch has no default, so a new binder constant must be mapped here before
   * the class compiles.
   */
  private static RoadPlanBundleVerificationFailure mapStructureGeometryFailure(
      StructureRouteGeometryFailure failure) {
    return switch (failure) {
      case NONE -> throw new IllegalArgumentException(
          "accepted structure geometry cannot be mapped as a failure");
      case INVALID_INPUT -> RoadPlanBundleVerificationFailure
          .STRUCTURE_ROUTE_GEOMETRY_INVALID_INPUT;
      case BUDGET_EXCEEDED -> RoadPlanBundleVerificationFailure
          .STRUCTURE_ROUTE_GEOMETRY_BUDGET_EXCEEDED;
      case DUPLICATE_ROUTE -> RoadPlanBundleVerificationFailure
          .AMBIGUOUS_STRUCTURE_ENGINEERING_BINDING;
      case DUPLICATE_MANIFEST -> RoadPlanBundleVerificationFailure
          .DUPLICATE_STRUCTURE_MANIFEST;
      case ROUTE_REVISION_MISMATCH -> RoadPlanBundleVerificationFailure
          .STRUCTURE_REVISION_MISMATCH;
      case ROUTE_DIMENSION_MISMATCH -> RoadPlanBundleVerificationFailure
          .STRUCTURE_DIMENSION_MISMATCH;
      case STRUCTURE_KIND_MISMATCH -> RoadPlanBundleVerificationFailure
          .STRUCTURE_ENGINEERING_BINDING_MISMATCH;
      case MISSING_STRUCTURE_MANIFEST -> RoadPlanBundleVerificationFailure
          .MISSING_STRUCTURE_MANIFEST;
      case ORPHAN_STRUCTURE_MANIFEST -> RoadPlanBundleVerificationFailure
          .ORPHAN_STRUCTURE_MANIFEST;
      case AMBIGUOUS_STRUCTURE_GEOMETRY -> RoadPlanBundleVerificationFailure
          .AMBIGUOUS_STRUCTURE_ENGINEERING_BINDING;
      case NONCONTIGUOUS_STRUCTURAL_RUN -> RoadPlanBundleVerificationFailure
          .NONCONTIGUOUS_STRUCTURE_ENGINEERING_RUN;
      case UNSUPPORTED_ROUTE_GEOMETRY -> RoadPlanBundleVerificationFailure
          .UNSUPPORTED_STRUCTURE_ROUTE_GEOMETRY;
      case STATION_RANGE_MISMATCH -> RoadPlanBundleVerificationFailure
          .STRUCTURE_STATION_RANGE_MISMATCH;
      case ALIGNMENT_POSITION_MISMATCH -> RoadPlanBundleVerificationFailure
          .STRUCTURE_ALIGNMENT_POSITION_MISMATCH;
      case INVALID_BRIDGE_SUPPORT -> RoadPlanBundleVerificationFailure
          .INVALID_BRIDGE_STRUCTURE_SUPPORT;
      case INVALID_TUNNEL_PORTAL -> RoadPlanBundleVerificationFailure
          .INVALID_TUNNEL_STRUCTURE_PORTAL;
      case INVALID_STRUCTURE_PART -> RoadPlanBundleVerificationFailure
          .INVALID_STRUCTURE_PART;
    };
  }

  /**
   * Each stair plan adds run + 1 request stations and each ramp plan adds its number of centerline
   * points; chunks are summed per plan, so a chunk shared by two plans counts twice. Example:
   * stairs with runs 3 and 5 plus a ramp of 7 points give 4 + 6 + 7 = 17 stations. addExact makes
   * an int overflow throw.
   */
  private static AccessCounts accessCounts(DecodedAccessPlanSet access) {
    int requestStations = 0;
    int chunks = 0;
    for (StairPlanner.Plan plan : access.stairPlans()) {
      requestStations = Math.addExact(requestStations, plan.request().run() + 1);
      chunks = Math.addExact(chunks, plan.chunks().size());
    }
    for (RampPlanner.Plan plan : access.rampPlans()) {
      requestStations = Math.addExact(
          requestStations,
          plan.request().centerline().size());
      chunks = Math.addExact(chunks, plan.chunks().size());
    }
    return new AccessCounts(
        access.planCount(),
        access.totalCellCount(),
        requestStations,
        chunks);
  }

  /**
   * Indexes engineering routes by edge id, checks each junction leg against its route's class and
   * segment endpoints, and records junction, stair and ramp write cells with their expected
   * archive phase and materials. It also requires each access plan to touch the graph at exactly
   * one end and rejects any expected write inside a junction protected volume. Failures are thrown
   * as ArtifactValidation.
   */
  private static ArtifactBindingCatalog bindJunctionAndAccessArtifacts(
      DecodedJunctionPlanSet junctionPlans,
      DecodedAccessPlanSet accessPlans,
      EngineeredRoadNetwork network,
      String dimension,
      RoadPlanBundleVerificationLimits limits,
      Counters counters) {
    Map<String, RouteBinding> routes = new HashMap<>();
    for (EngineeredRoute route : network.routes()) {
      // A route's segment start and end points form the set of positions on which a junction leg
      // boundary may sit.
      Set<RoadPosition> endpoints = new HashSet<>();
      route.segments().forEach(segment -> {
        endpoints.add(segment.start());
        endpoints.add(segment.end());
      });
      // Two routes with the same edge id would make leg lookup ambiguous, so they reject.
      if (routes.put(route.edgeId(), new RouteBinding(
          route.effectiveRoadClass(),
          Set.copyOf(endpoints))) != null) {
        throw new ArtifactValidation(
            RoadPlanBundleVerificationFailure
                .JUNCTION_ENGINEERING_BINDING_MISMATCH);
      }
    }
    Map<ArtifactCell, ExpectedArtifactWrite> writes = new HashMap<>();
    TreeSet<ChunkKey> junctionChunks = new TreeSet<>();
    TreeSet<ChunkKey> accessChunks = new TreeSet<>();
    List<JunctionProtectedVolume> junctionVolumes = new ArrayList<>();
    for (JunctionPlan plan : junctionPlans.plans()) {
      junctionChunks.addAll(plan.chunkKeys());
      for (PlannedJunction junction : plan.junctions()) {
        if (!dimension.equals(junction.dimension())) {
          throw new ArtifactValidation(
              RoadPlanBundleVerificationFailure.JUNCTION_DIMENSION_MISMATCH);
        }
        // The primary route only has to exist; its class and endpoints are not compared.
        RouteBinding primary = routes.get(junction.primaryRouteId());
        if (primary == null) {
          throw new ArtifactValidation(
              RoadPlanBundleVerificationFailure
                  .JUNCTION_ENGINEERING_BINDING_MISMATCH);
        }
        for (JunctionLeg leg : junction.legs()) {
          RouteBinding binding = routes.get(leg.routeId());
          // The leg must meet its route in the junction centre column at the leg's own level, and
          // its boundary must also be a route segment endpoint. Example: centre (10, 64, 20) and
          // leg level 66 need (10, 66, 20) among the route's endpoints.
          RoadPosition expectedBoundary = new RoadPosition(
              dimension,
              junction.center().x(),
              leg.levelY(),
              junction.center().z());
          if (binding == null
              || binding.roadClass != leg.roadClass()
              || !dimension.equals(leg.boundary().dimension())
              || !binding.segmentEndpoints.contains(expectedBoundary)
              || !binding.segmentEndpoints.contains(leg.boundary())) {
            throw new ArtifactValidation(
                RoadPlanBundleVerificationFailure
                    .JUNCTION_ENGINEERING_BINDING_MISMATCH);
          }
        }
        // Protected volumes of all junctions are gathered for the overlap checks below and in the
        // archive stage.
        junctionVolumes.addAll(junction.protectedVolumes());
        for (JunctionWriteCell cell : junction.writes()) {
          if (!dimension.equals(cell.position().dimension())) {
            throw new ArtifactValidation(
                RoadPlanBundleVerificationFailure.JUNCTION_DIMENSION_MISMATCH);
          }
          // Cells drop the dimension; this cell was checked to be in the bundle dimension just
          // above.
          ArtifactCell artifactCell = ArtifactCell.from(cell.position());
          putArtifactWrite(
              writes,
              new ExpectedArtifactWrite(
                  artifactCell, junctionArchiveWrite(cell.role())));
        }
      }
    }
    // Graph nodes are indexed by coordinates; two nodes on one cell reject, which keeps the lookup
    // unambiguous.
    Map<ArtifactCell, RoadNode> graphNodesByCell = new HashMap<>();
    for (RoadNode node : network.graph().nodes()) {
      if (graphNodesByCell.put(ArtifactCell.from(node.position()), node) != null) {
        throw new ArtifactValidation(
            RoadPlanBundleVerificationFailure.ACCESS_GRAPH_BINDING_MISMATCH);
      }
    }
    // Stairs and ramps are handled alike; only a ramp's surface material depends on whether the
    // plan is a vehicle route.
    for (StairPlanner.Plan plan : accessPlans.stairPlans()) {
      validateOneGraphEndpoint(
          graphNodesByCell,
          ArtifactCell.from(plan.authorization().sourceConnection()),
          ArtifactCell.from(plan.authorization().destinationConnection()),
          plan.authorization().mode().vehicleCapable());
      // Chunk sets are TreeSets, so chunks repeated across plans collapse into one entry.
      accessChunks.addAll(plan.chunks());
      for (StairPlanner.Cell cell : plan.cells()) {
        putArtifactWrite(
            writes,
            new ExpectedArtifactWrite(
                ArtifactCell.from(cell.position()),
                stairArchiveWrite(cell.role())));
      }
    }
    for (RampPlanner.Plan plan : accessPlans.rampPlans()) {
      validateOneGraphEndpoint(
          graphNodesByCell,
          ArtifactCell.from(plan.authorization().sourceConnection()),
          ArtifactCell.from(plan.authorization().destinationConnection()),
          plan.authorization().mode().vehicleCapable());
      accessChunks.addAll(plan.chunks());
      for (RampPlanner.Cell cell : plan.cells()) {
        putArtifactWrite(
            writes,
            new ExpectedArtifactWrite(
                ArtifactCell.from(cell.position()),
                rampArchiveWrite(cell.role(), plan.vehicleRoute())));
      }
    }
    // Every expected write is tested against every protected volume, and each test is charged to
    // the shared protection budget, which throws BUDGET_EXCEEDED when used up. Example: 200 writes
    // and 5 volumes cost up to 1000 checks.
    for (ExpectedArtifactWrite write : writes.values()) {
      RoadPosition position = write.cell.position(dimension);
      for (JunctionProtectedVolume volume : junctionVolumes) {
        incrementProtectionChecks(limits, counters);
        if (volume.contains(position)) {
          throw new ArtifactValidation(
              RoadPlanBundleVerificationFailure.JUNCTION_PROTECTION_CONFLICT);
        }
      }
    }
    // Immutable copies are returned, so later stages cannot change the catalogue.
    return new ArtifactBindingCatalog(
        Map.copyOf(writes),
        Set.copyOf(junctionChunks),
        Set.copyOf(accessChunks),
        List.copyOf(junctionVolumes));
  }

  /**
   * An access plan must connect to the graph at exactly one of its two ends: if both connection
   * cells or neither hold a graph node, it is rejected. A vehicle-capable plan may not attach to a
   * TRAIL node.
   */
  private static void validateOneGraphEndpoint(
      Map<ArtifactCell, RoadNode> nodesByCell,
      ArtifactCell source,
      ArtifactCell destination,
      boolean vehicleMode) {
    RoadNode sourceNode = nodesByCell.get(source);
    RoadNode destinationNode = nodesByCell.get(destination);
    // Evaluates as (sourceNode == null) == (destinationNode == null), which is true when both
    // nodes are present or both are absent.
    if (sourceNode == null == (destinationNode == null)) {
      throw new ArtifactValidation(
          RoadPlanBundleVerificationFailure.ACCESS_GRAPH_BINDING_MISMATCH);
    }
    RoadNode node = sourceNode == null ? destinationNode : sourceNode;
    if (vehicleMode && node.roadClass() == RoadClass.TRAIL) {
      throw new ArtifactValidation(
          RoadPlanBundleVerificationFailure.ACCESS_GRAPH_BINDING_MISMATCH);
    }
  }

  /**
   * Each cell may be claimed once across all junction, stair and ramp writes; a second claim is a
   * write conflict even when its expectation is the same.
   */
  private static void putArtifactWrite(
      Map<ArtifactCell, ExpectedArtifactWrite> writes,
      ExpectedArtifactWrite write) {
    if (writes.putIfAbsent(write.cell, write) != null) {
      throw new ArtifactValidation(
          RoadPlanBundleVerificationFailure.JUNCTION_OR_ACCESS_WRITE_CONFLICT);
    }
  }

  /**
   * Maps a junction write role to the archive phase, the set of allowed material roles and the
   * block variant that the matching archive write must have. Every junction role expects a full
   * block.
   */
  private static ArchiveWriteExpectation junctionArchiveWrite(
      JunctionWriteRole role) {
    return switch (role) {
      case ROAD_SURFACE, MARKING -> new ArchiveWriteExpectation(
          WritePhase.SURFACE,
          EnumSet.of(MaterialRole.ROAD_SURFACE, MaterialRole.ROAD_MARKING),
          MaterialVariant.FULL_BLOCK);
      // A pedestrian surface accepts any of several paving roles rather than a single one.
      case PEDESTRIAN_SURFACE -> new ArchiveWriteExpectation(
          WritePhase.SURFACE,
          EnumSet.of(
              MaterialRole.TRAIL_SURFACE,
              MaterialRole.ROAD_SURFACE,
              MaterialRole.ROAD_MARKING,
              MaterialRole.GATEWAY_PAVING,
              MaterialRole.ROAD_FOOTPATH,
              MaterialRole.ROAD_FOOTPATH_CRACKED,
              MaterialRole.ROAD_FOOTPATH_PATCHED,
              MaterialRole.LANDING),
          MaterialVariant.FULL_BLOCK);
      case CLEARANCE_RESERVATION -> new ArchiveWriteExpectation(
          WritePhase.EXCAVATE,
          EnumSet.of(MaterialRole.EXCAVATED_AIR),
          MaterialVariant.FULL_BLOCK);
      case SUPPORT -> new ArchiveWriteExpectation(
          WritePhase.SUPPORT,
          EnumSet.of(
              MaterialRole.ROAD_SUBGRADE,
              MaterialRole.BRIDGE_ABUTMENT,
              MaterialRole.BRIDGE_PIER),
          MaterialVariant.FULL_BLOCK);
      case TUNNEL_SHELL -> new ArchiveWriteExpectation(
          WritePhase.SUPPORT,
          EnumSet.of(MaterialRole.TUNNEL_LINING, MaterialRole.TUNNEL_PORTAL),
          MaterialVariant.FULL_BLOCK);
    };
  }

  /**
   * Stair roles map the same way; both guard sides share one expectation.
   */
  private static ArchiveWriteExpectation stairArchiveWrite(
      StairPlanner.Role role) {
    return switch (role) {
      case TREAD -> new ArchiveWriteExpectation(
          WritePhase.SURFACE,
          EnumSet.of(MaterialRole.STAIR),
          MaterialVariant.FULL_BLOCK);
      case LANDING -> new ArchiveWriteExpectation(
          WritePhase.SURFACE,
          EnumSet.of(MaterialRole.LANDING),
          MaterialVariant.FULL_BLOCK);
      case SUPPORT -> new ArchiveWriteExpectation(
          WritePhase.SUPPORT,
          EnumSet.of(
              MaterialRole.ROAD_SUBGRADE,
              MaterialRole.BRIDGE_ABUTMENT,
              MaterialRole.BRIDGE_PIER),
          MaterialVariant.FULL_BLOCK);
      case CLEARANCE -> new ArchiveWriteExpectation(
          WritePhase.EXCAVATE,
          EnumSet.of(MaterialRole.EXCAVATED_AIR),
          MaterialVariant.FULL_BLOCK);
      case LEFT_GUARD, RIGHT_GUARD -> new ArchiveWriteExpectation(
          WritePhase.SAFETY,
          EnumSet.of(MaterialRole.PLATFORM_GUARD, MaterialRole.BRIDGE_RAIL),
          MaterialVariant.FULL_BLOCK);
    };
  }

  /**
   * Ramp surfaces expect road surface on a vehicle route and trail surface otherwise; the other
   * roles do not depend on vehicleRoute.
   */
  private static ArchiveWriteExpectation rampArchiveWrite(
      RampPlanner.CellRole role,
      boolean vehicleRoute) {
    return switch (role) {
      case SURFACE -> new ArchiveWriteExpectation(
          WritePhase.SURFACE,
          EnumSet.of(vehicleRoute
              ? MaterialRole.ROAD_SURFACE
              : MaterialRole.TRAIL_SURFACE),
          MaterialVariant.FULL_BLOCK);
      case TURNING_LANDING -> new ArchiveWriteExpectation(
          WritePhase.SURFACE,
          EnumSet.of(MaterialRole.LANDING),
          MaterialVariant.FULL_BLOCK);
      case SUPPORT -> new ArchiveWriteExpectation(
          WritePhase.SUPPORT,
          EnumSet.of(
              MaterialRole.ROAD_SUBGRADE,
              MaterialRole.BRIDGE_ABUTMENT,
              MaterialRole.BRIDGE_PIER),
          MaterialVariant.FULL_BLOCK);
      case CLEARANCE -> new ArchiveWriteExpectation(
          WritePhase.EXCAVATE,
          EnumSet.of(MaterialRole.EXCAVATED_AIR),
          MaterialVariant.FULL_BLOCK);
      case LEFT_GUARD, RIGHT_GUARD, TURNING_GUARD -> new ArchiveWriteExpectation(
          WritePhase.SAFETY,
          EnumSet.of(MaterialRole.PLATFORM_GUARD, MaterialRole.BRIDGE_RAIL),
          MaterialVariant.FULL_BLOCK);
    };
  }

  /**
   * Tests each expected write cell against each gateway publication's ownership guard and stops at
   * the first forbidden cell; only the failure code is returned, not the cell. Each test uses one
   * unit of the cross-artifact protection budget shared with the junction volume checks, and
   * BUDGET_EXCEEDED is returned once that budget runs out.
   */
  private static RoadPlanBundleVerificationFailure validateCitiesOwnership(
      Set<ArtifactCell> writeCells,
      List<VerifiedGatewayPublication> publications,
      String dimension,
      RoadPlanBundleVerificationLimits limits,
      Counters counters) {
    for (ArtifactCell cell : writeCells) {
      for (VerifiedGatewayPublication publication : publications) {
        if (!incrementProtectionChecksOrFalse(limits, counters)) {
          return RoadPlanBundleVerificationFailure.BUDGET_EXCEEDED;
        }
        if (publication.ownershipGuard().externalWriteForbidden(
            dimension, cell.x, cell.y, cell.z)) {
          return RoadPlanBundleVerificationFailure
              .ARTIFACT_CITIES_OWNERSHIP_CONFLICT;
        }
      }
    }
    return RoadPlanBundleVerificationFailure.NONE;
  }

  /**
   * Compares the catalogue with the archive. Decoded chunks are those holding an expected write
   * plus every archive chunk whose 16-by-16 column meets a protected volume. Each decoded slice
   * must match the manifest palette root and contain no write inside any protected volume, and it
   * must hold a write at the same cell with matching phase, material role and variant for every
   * expected write in that chunk.
   */
  private static RoadPlanBundleVerificationFailure validateArtifactArchiveBindings(
      ChunkSliceArchive.Reader reader,
      RoadPlanManifest manifest,
      ArtifactBindingCatalog artifacts,
      RoadPlanBundleVerificationLimits limits,
      Counters counters) {
    NavigableMap<ChunkKey, List<ExpectedArtifactWrite>> expectedWrites =
        new TreeMap<>();
    for (ExpectedArtifactWrite write : artifacts.writes().values()) {
      // ChunkKey.containing maps the cell's x and z to its chunk; grouping the expected writes
      // lets each slice be decoded once.
      expectedWrites.computeIfAbsent(write.cell.chunk(), ignored -> new ArrayList<>())
          .add(write);
    }
    TreeSet<ChunkKey> chunksNeedingSliceValidation = new TreeSet<>(expectedWrites.keySet());
    // A chunk needs decoding if it meets any volume; break stops at the first hit, so the budget
    // is charged only up to that volume.
    for (ChunkKey chunk : reader.chunks()) {
      for (JunctionProtectedVolume volume : artifacts.protectedVolumes()) {
        if (!incrementProtectionChecksOrFalse(limits, counters)) {
          return RoadPlanBundleVerificationFailure.BUDGET_EXCEEDED;
        }
        if (chunkIntersects(chunk, volume)) {
          chunksNeedingSliceValidation.add(chunk);
          break;
        }
      }
    }
    // The number of slice decodes is capped before any slice is read.
    if (chunksNeedingSliceValidation.size() > limits.maxArchiveSliceDecodes()) {
      return RoadPlanBundleVerificationFailure.BUDGET_EXCEEDED;
    }
    for (ChunkKey chunk : chunksNeedingSliceValidation) {
      final PreparedChunkWorkPackage work;
      try {
        byte[] sliceBytes = reader.readExact(chunk);
        // A chunk with no slice is reported as a missing write.
        if (sliceBytes == null) {
          return RoadPlanBundleVerificationFailure
              .ARTIFACT_WRITE_MISSING_FROM_ARCHIVE;
        }
        // Slice bytes read in this stage are totalled with addExact and capped by maxArchiveBytes;
        // an overflow is caught below as an invalid slice.
        counters.artifactArchiveSliceBytes = Math.addExact(
            counters.artifactArchiveSliceBytes,
            sliceBytes.length);
        if (counters.artifactArchiveSliceBytes > limits.maxArchiveBytes()) {
          return RoadPlanBundleVerificationFailure.BUDGET_EXCEEDED;
        }
        counters.artifactArchiveSliceDecodes++;
        // Decoding is bound to the chunk plan root, the dimension and the chunk key.
        work = PreparedChunkWorkCodec.decode(
            sliceBytes,
            manifest.chunkPlanRootSha256(),
            manifest.dimension(),
            chunk);
      } catch (IOException | ArithmeticException e) {
        return RoadPlanBundleVerificationFailure
            .INVALID_ARTIFACT_ARCHIVE_SLICE;
      }
      // A slice built against another palette root fails even if its writes match.
      if (!manifest.materialPaletteRootSha256().equals(
          work.slice().materialPaletteRootSha256())) {
        return RoadPlanBundleVerificationFailure
            .INVALID_ARTIFACT_ARCHIVE_SLICE;
      }
      Map<ArtifactCell, PreparedBlockWrite> archiveWrites = new HashMap<>();
      // Every archive write is indexed by cell and tested against every protected volume, so no
      // write in a decoded chunk may fall inside a junction protected volume. If a slice lists one
      // cell twice, the later write is kept.
      for (PreparedBlockWrite write : work.slice().writes()) {
        ArtifactCell cell =
            new ArtifactCell(write.x(), write.y(), write.z());
        archiveWrites.put(cell, write);
        for (JunctionProtectedVolume volume : artifacts.protectedVolumes()) {
          if (!incrementProtectionChecksOrFalse(limits, counters)) {
            return RoadPlanBundleVerificationFailure.BUDGET_EXCEEDED;
          }
          if (volume.contains(cell.position(manifest.dimension()))) {
            return RoadPlanBundleVerificationFailure
                .JUNCTION_PROTECTION_CONFLICT;
          }
        }
      }
      // Only this chunk's expected writes are compared; archive writes that are not in the
      // catalogue are allowed.
      for (ExpectedArtifactWrite expected : expectedWrites.getOrDefault(
          chunk, List.of())) {
        counters.artifactWriteCoordinatesValidated++;
        PreparedBlockWrite actual = archiveWrites.get(expected.cell);
        if (actual == null || !expected.expectation.matches(actual)) {
          return RoadPlanBundleVerificationFailure
              .ARTIFACT_WRITE_MISSING_FROM_ARCHIVE;
        }
      }
    }
    return RoadPlanBundleVerificationFailure.NONE;
  }

  /**
   * Maps preflight failures one to one onto bundle failure codes; unlike the structure mapping,
   * NONE maps to NONE. It is called only after a rejected preflight.
   */
  private static RoadPlanBundleVerificationFailure mapPreflightFailure(
      ChunkArchivePreflightFailure failure) {
    return switch (failure) {
      case NONE -> RoadPlanBundleVerificationFailure.NONE;
      case MISSING_PRODUCTIVE_GATEWAY -> RoadPlanBundleVerificationFailure
          .MISSING_PRODUCTIVE_GATEWAY_EVIDENCE;
      case INVALID_GATEWAY_BINDING -> RoadPlanBundleVerificationFailure
          .PREFLIGHT_INVALID_GATEWAY_BINDING;
      case ARCHIVE_PLAN_ROOT_MISMATCH -> RoadPlanBundleVerificationFailure
          .PREFLIGHT_ARCHIVE_PLAN_ROOT_MISMATCH;
      case CHUNK_COUNT_MISMATCH -> RoadPlanBundleVerificationFailure
          .PREFLIGHT_CHUNK_COUNT_MISMATCH;
      case CHUNK_BUDGET_EXCEEDED -> RoadPlanBundleVerificationFailure
          .PREFLIGHT_CHUNK_BUDGET_EXCEEDED;
      case SLICE_BYTE_BUDGET_EXCEEDED -> RoadPlanBundleVerificationFailure
          .PREFLIGHT_SLICE_BYTE_BUDGET_EXCEEDED;
      case WRITE_BUDGET_EXCEEDED -> RoadPlanBundleVerificationFailure
          .PREFLIGHT_WRITE_BUDGET_EXCEEDED;
      case STRUCTURE_BINDING_BUDGET_EXCEEDED -> RoadPlanBundleVerificationFailure
          .PREFLIGHT_STRUCTURE_BINDING_BUDGET_EXCEEDED;
      case OWNERSHIP_CHECK_BUDGET_EXCEEDED -> RoadPlanBundleVerificationFailure
          .PREFLIGHT_OWNERSHIP_CHECK_BUDGET_EXCEEDED;
      case SLICE_READ_FAILED -> RoadPlanBundleVerificationFailure
          .PREFLIGHT_SLICE_READ_FAILED;
      case INVALID_CHUNK_SLICE -> RoadPlanBundleVerificationFailure
          .PREFLIGHT_INVALID_CHUNK_SLICE;
      case MATERIAL_PALETTE_ROOT_MISMATCH -> RoadPlanBundleVerificationFailure
          .PREFLIGHT_MATERIAL_PALETTE_ROOT_MISMATCH;
      case UNVERIFIED_MATERIAL_PALETTE -> RoadPlanBundleVerificationFailure
          .PREFLIGHT_UNVERIFIED_MATERIAL_PALETTE;
      case VEHICLE_ENVELOPE_UNVERIFIED -> RoadPlanBundleVerificationFailure
          .PREFLIGHT_VEHICLE_ENVELOPE_UNVERIFIED;
      case MISSING_MATERIAL_ROLE -> RoadPlanBundleVerificationFailure
          .PREFLIGHT_MISSING_MATERIAL_ROLE;
      case MISSING_MATERIAL_SLOT -> RoadPlanBundleVerificationFailure
          .PREFLIGHT_MISSING_MATERIAL_SLOT;
      case PROTECTED_WRITE -> RoadPlanBundleVerificationFailure
          .PREFLIGHT_PROTECTED_WRITE;
      case CITIES_OWNERSHIP_VIOLATION -> RoadPlanBundleVerificationFailure
          .PREFLIGHT_CITIES_OWNERSHIP_VIOLATION;
      case UNVERIFIED_STRUCTURE_WRITE_COVERAGE -> RoadPlanBundleVerificationFailure
          .PREFLIGHT_UNVERIFIED_STRUCTURE_WRITE_COVERAGE;
      case STRUCTURE_BUNDLE_BINDING_MISMATCH -> RoadPlanBundleVerificationFailure
          .PREFLIGHT_STRUCTURE_BUNDLE_BINDING_MISMATCH;
    };
  }

  /**
   * Chunk coordinates times 16 give the chunk's minimum block x and z, and overlap is tested on
   * half-open ranges in x and z only, ignoring y. Example: chunk (2, −1) spans x 32..47 and z
   * −16..−1, so it meets a volume with minimum x 40 and exclusive maximum x 60 if z also overlaps.
   */
  private static boolean chunkIntersects(
      ChunkKey chunk,
      JunctionProtectedVolume volume) {
    long minX = (long) chunk.x() * 16L;
    long minZ = (long) chunk.z() * 16L;
    return minX < volume.maximumXExclusive()
        && minX + 16L > volume.minimumX()
        && minZ < volume.maximumZExclusive()
        && minZ + 16L > volume.minimumZ();
  }

  /**
   * Throwing form used inside bindJunctionAndAccessArtifacts, whose failures travel as
   * ArtifactValidation.
   */
  private static void incrementProtectionChecks(
      RoadPlanBundleVerificationLimits limits,
      Counters counters) {
    if (!incrementProtectionChecksOrFalse(limits, counters)) {
      throw new ArtifactValidation(RoadPlanBundleVerificationFailure.BUDGET_EXCEEDED);
    }
  }

  /**
   * Tests before incrementing, so the counter stops at the limit, and with a limit of zero every
   * call fails. One counter serves the junction volume, city ownership and archive volume checks,
   * so each earlier stage leaves less budget for the later ones.
   */
  private static boolean incrementProtectionChecksOrFalse(
      RoadPlanBundleVerificationLimits limits,
      Counters counters) {
    if (counters.crossArtifactProtectionChecks
        >= limits.maxCrossArtifactProtectionChecks()) {
      return false;
    }
    counters.crossArtifactProtectionChecks++;
    return true;
  }

  /**
   * Throws IllegalArgumentException for a null publication, for one bound to another world seed,
   * world identity root or dimension, and for a repeated city id. The publication count rises for
   * each publication that passes the world binding, before the duplicate test.
   */
  private static List<VerifiedGatewayPublication> gatewayPublications(
      Collection<VerifiedGatewayPublication> publications,
      RoadPlanManifest manifest,
      Counters counters) {
    List<VerifiedGatewayPublication> result = new ArrayList<>(publications.size());
    Set<String> cityIds = new HashSet<>();
    for (VerifiedGatewayPublication publication : publications) {
      if (publication == null
          || publication.worldSeed() != manifest.worldSeed()
          || !publication.worldIdentityRootSha256().equals(manifest.worldIdentityRootSha256())
          || !publication.dimension().equals(manifest.dimension())) {
        throw new IllegalArgumentException("GATEWAY_WORLD_BINDING_MISMATCH");
      }
      counters.gatewayPublications++;
      if (!cityIds.add(publication.cityId())) {
        throw new IllegalArgumentException("DUPLICATE_GATEWAY_CITY");
      }
      result.add(publication);
    }
    // Sorting by city id and then by contract root gives a canonical order independent of the
    // input collection; the manifest gateway comparison depends on this order.
    result.sort(Comparator
        .comparing(VerifiedGatewayPublication::cityId)
        .thenComparing(VerifiedGatewayPublication::contractRootSha256));
    return List.copyOf(result);
  }

  /**
   * Checks that gateway publications agree with the graph. With no publications, the bundle passes
   * only if no connection is INTERRUPTED. Otherwise endpoints are counted against
   * maxGatewayEndpoints, CityConnectionStageBinding assesses the publications against the graph
   * and must match the manifest city records, and each endpoint node must be unique and consistent
   * with its graph node and publication.
   */
  private static RoadPlanBundleVerificationFailure gatewayEndpointsMatchGraph(
      List<VerifiedGatewayPublication> publications,
      SparseRoadGraph graph,
      RoadPlanManifest manifest,
      RoadPlanBundleVerificationLimits limits,
      Counters counters) {
    if (publications.isEmpty()) {
      boolean interruptedTruth = manifest.connections().stream().anyMatch(connection ->
          connection.outcome() == ConnectionOutcome.INTERRUPTED);
      return interruptedTruth
          ? RoadPlanBundleVerificationFailure.GATEWAY_GRAPH_BINDING_MISMATCH
          : RoadPlanBundleVerificationFailure.NONE;
    }
    // Endpoints are counted in a separate first pass, so the budget is enforced before the
    // assessment runs.
    for (VerifiedGatewayPublication publication : publications) {
      for (CityGatewayEndpoint endpoint : publication.endpoints()) {
        counters.gatewayEndpointsValidated++;
        if (counters.gatewayEndpointsValidated > limits.maxGatewayEndpoints()) {
          return RoadPlanBundleVerificationFailure.BUDGET_EXCEEDED;
        }
      }
    }
    final CityConnectionStageBinding.Assessment binding;
    try {
      // An IllegalArgumentException from the assessment becomes a gateway graph binding mismatch.
      binding = CityConnectionStageBinding.assess(publications, graph);
    } catch (IllegalArgumentException e) {
      return RoadPlanBundleVerificationFailure.GATEWAY_GRAPH_BINDING_MISMATCH;
    }
    if (!CityConnectionStageBinding.matchesManifestCityRecords(
        binding, manifest.connections())) {
      return RoadPlanBundleVerificationFailure.GATEWAY_GRAPH_BINDING_MISMATCH;
    }
    Set<String> nodeIds = new HashSet<>();
    for (VerifiedGatewayPublication publication : publications) {
      for (CityGatewayEndpoint endpoint : publication.endpoints()) {
        RoadNode endpointNode = endpoint.node();
        RoadNode graphNode = graph.node(endpointNode.id());
        // An endpoint missing from the graph is allowed only when the assessment is partial, and a
        // present one must equal its graph node. Its dimension, its road class, its gateway id as
        // the node's source reference and its publication's contract root as the node's source
        // snapshot must all match.
        if (!nodeIds.add(endpointNode.id())
            || graphNode == null && !binding.partial()
            || graphNode != null && !endpointNode.equals(graphNode)
            || !publication.dimension().equals(endpointNode.dimension())
            || endpoint.roadClass() != endpointNode.roadClass()
            || !endpoint.gatewayId().equals(endpointNode.sourceReference())
            || !publication.contractRootSha256().equals(endpointNode.sourceSnapshot())) {
          return RoadPlanBundleVerificationFailure.GATEWAY_GRAPH_BINDING_MISMATCH;
        }
      }
    }
    return RoadPlanBundleVerificationFailure.NONE;
  }

  private static long length(byte[] bytes) {
    return bytes == null ? 0L : bytes.length;
  }

  /**
   * Builds a receipt and compares its total with the limit; an ArithmeticException while computing
   * that total counts as exceeding the limit.
   */
  private static boolean exceedsTotalBudget(Counters counters, long limit) {
    try {
      return counters.receipt().totalBytes() > limit;
    } catch (ArithmeticException e) {
      return true;
    }
  }

  /**
   * Reads only the 76-byte header, takes bytes 12 through 75 as US-ASCII text and requires a
   * SHA-256 hex string; a short file or a malformed root throws IOException.
   */
  private static String readArchiveRoot(Path archivePath) throws IOException {
    try (InputStream input = Files.newInputStream(archivePath)) {
      byte[] prefix = input.readNBytes(ARCHIVE_PREFIX_BYTES);
      if (prefix.length != ARCHIVE_PREFIX_BYTES) {
        throw new IOException("TRUNCATED_ARCHIVE");
      }
      String root = new String(prefix, 12, 64, StandardCharsets.US_ASCII);
      if (!CanonicalSha256.isSha256(root)) {
        throw new IOException("INVALID_ARCHIVE_ROOT");
      }
      return root;
    }
  }

  /**
   * Streams the file in 8192-byte blocks and throws IOException once more than maximumBytes have
   * been read, so a file that grew after the size check cannot be hashed without bound. An
   * overflow of the running total also becomes IOException. Returns lowercase hex.
   */
  private static String sha256(Path archivePath, long maximumBytes) throws IOException {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so this branch is treated as impossible.
      throw new AssertionError(e);
    }
    long total = 0L;
    byte[] buffer = new byte[8192];
    try (InputStream input = Files.newInputStream(archivePath)) {
      int read;
      while ((read = input.read(buffer)) != -1) {
        total = Math.addExact(total, read);
        if (total > maximumBytes) {
          throw new IOException("ARCHIVE_BYTE_LIMIT");
        }
        digest.update(buffer, 0, read);
      }
    } catch (ArithmeticException e) {
      throw new IOException("ARCHIVE_BYTE_LIMIT", e);
    }
    return HexFormat.of().formatHex(digest.digest());
  }

  /**
   * Every rejection carries the failure code, a detail string and the receipt as it stood at that
   * moment.
   */
  private static RoadPlanBundleVerificationResult reject(
      RoadPlanBundleVerificationFailure failure,
      String detail,
      Counters counters) {
    return new RoadPlanBundleVerificationResult(
        Optional.empty(),
        failure,
        detail,
        counters.receipt());
  }

  /**
   * Priority queue entry; ORDER pops the smallest distance, then the fewest hops, then the
   * lexically smallest node id, so equal-cost choices repeat exactly.
   */
  private record QueueEntry(String nodeId, long distance, int hops) {
    private static final Comparator<QueueEntry> ORDER = Comparator
        .comparingLong(QueueEntry::distance)
        .thenComparingInt(QueueEntry::hops)
        .thenComparing(QueueEntry::nodeId);
  }

  /**
   * Routing output; on failure the maps are empty and only the failure code carries information.
   */
  private record RoutingResult(
      Map<String, Long> distances,
      Map<String, String> previousNode,
      Map<String, String> previousEdge,
      RoadPlanBundleVerificationFailure failure) {
    private static RoutingResult failure(
        RoadPlanBundleVerificationFailure failure) {
      return new RoutingResult(Map.of(), Map.of(), Map.of(), failure);
    }
  }

  /**
   * Node ids from origin to destination and the edge ids between them; nodeIds is always one entry
   * longer than edgeIds.
   */
  private record CanonicalPath(List<String> nodeIds, List<String> edgeIds) {
  }

  /**
   * Totals derived from the decoded access plans, compared with the manifest counts and the
   * limits.
   */
  private record AccessCounts(
      int plans,
      int cells,
      int requestStations,
      int chunks) {
  }

  /**
   * Effective road class and the set of segment endpoints of one engineered route.
   */
  private record RouteBinding(
      RoadClass roadClass,
      Set<RoadPosition> segmentEndpoints) {
  }

  /**
   * Block coordinates without dimension, used as map keys, so positions from graph, junction,
   * stair, ramp and archive types compare equal when x, y and z agree.
   */
  private record ArtifactCell(int x, int y, int z) {
    private static ArtifactCell from(RoadPosition position) {
      return new ArtifactCell(position.x(), position.y(), position.z());
    }

    private static ArtifactCell from(AccessAuthorization.BlockPosition position) {
      return new ArtifactCell(position.x(), position.y(), position.z());
    }

    private static ArtifactCell from(StairPlanner.Position position) {
      return new ArtifactCell(position.x(), position.y(), position.z());
    }

    private static ArtifactCell from(RampPlanner.Position position) {
      return new ArtifactCell(position.x(), position.y(), position.z());
    }

    /**
     * Chunk that holds this cell's x and z.
     */
    private ChunkKey chunk() {
      return ChunkKey.containing(x, z);
    }

    private RoadPosition position(String dimension) {
      return new RoadPosition(dimension, x, y, z);
    }
  }

  /**
   * Expected phase, allowed material roles and block variant for one archive write.
   */
  private record ArchiveWriteExpectation(
      WritePhase phase,
      EnumSet<MaterialRole> materialRoles,
      MaterialVariant materialVariant) {
    private ArchiveWriteExpectation {
      Objects.requireNonNull(phase, "phase");
      // The role set is copied so the expectation cannot change through the caller's set; a null
      // set fails inside copyOf.
      materialRoles = EnumSet.copyOf(materialRoles);
      Objects.requireNonNull(materialVariant, "materialVariant");
    }

    /**
     * An archive write matches when its phase is equal, its material role is one of the allowed
     * roles and its variant is equal.
     */
    private boolean matches(PreparedBlockWrite write) {
      return phase == write.phase()
          && materialRoles.contains(write.materialRole())
          && materialVariant == write.materialVariant();
    }
  }

  /**
   * One catalogue entry: a cell and the expectation for its archive write.
   */
  private record ExpectedArtifactWrite(
      ArtifactCell cell,
      ArchiveWriteExpectation expectation) {
  }

  /**
   * Output of bindJunctionAndAccessArtifacts: expected writes keyed by cell, the chunks the
   * archive must hold for junctions and for access plans, and all junction protected volumes.
   */
  private record ArtifactBindingCatalog(
      Map<ArtifactCell, ExpectedArtifactWrite> writes,
      Set<ChunkKey> junctionChunks,
      Set<ChunkKey> accessChunks,
      List<JunctionProtectedVolume> protectedVolumes) {
  }

  /**
   * Carries a failure code out of canonicalStructures; it extends IllegalArgumentException and is
   * caught by its own type in verifyInternal.
   */
  private static final class StructureValidation
      extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    private final RoadPlanBundleVerificationFailure failure;

    private StructureValidation(RoadPlanBundleVerificationFailure failure) {
      super(failure.name());
      this.failure = failure;
    }
  }

  /**
   * Carries a failure code out of the artifact binding helpers, including the throwing budget
   * check.
   */
  private static final class ArtifactValidation extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    private final RoadPlanBundleVerificationFailure failure;

    private ArtifactValidation(RoadPlanBundleVerificationFailure failure) {
      super(failure.name());
      this.failure = failure;
    }
  }

  /**
   * Per-call tally behind every receipt. The seven input sizes are fixed at construction and
   * everything else rises as stages run; receipt() can take a snapshot at any point, so a
   * rejection reports the work done up to the failing stage.
   */
  private static final class Counters {
    private final long engineeredGraphBytes;
    private final long engineeringArtifactBytes;
    private final long namePlanBytes;
    private final long signPlanBytes;
    private final long structureArtifactBytes;
    private final long junctionArtifactBytes;
    private final long accessArtifactBytes;
    /**
     * Zero until the archive attributes are read, so the earlier total budget checks cover only
     * the byte arrays.
     */
    private long archiveBytes;
    private int engineeredGraphDecodes;
    private int engineeringArtifactDecodes;
    private int namePlanDecodes;
    private int signPlanDecodes;
    private int structureArtifactDecodes;
    private int junctionArtifactDecodes;
    private int accessArtifactDecodes;
    private int archiveOpens;
    private int structureManifests;
    private int junctionPlans;
    private int junctions;
    private int junctionWrites;
    private int junctionChunks;
    private int accessPlans;
    private int accessCells;
    private int accessRequestStations;
    private int accessChunks;
    private int artifactArchiveSliceDecodes;
    private long artifactArchiveSliceBytes;
    private long artifactWriteCoordinatesValidated;
    /**
     * Shared counter for all cross-artifact protection and ownership checks, bounded by
     * maxCrossArtifactProtectionChecks.
     */
    private long crossArtifactProtectionChecks;
    private int preflightIndexedChunks;
    private int preflightSlicesRead;
    private long preflightSliceBytesRead;
    private int preflightSlicesDecoded;
    private long preflightWritesValidated;
    private long preflightStructureBindingsValidated;
    private long preflightMaterialBindingsValidated;
    private long preflightOwnershipChecks;
    private int gatewayPublications;
    private int gatewayEndpointsValidated;
    private int nameEntriesIndexed;
    private int signTargetsValidated;
    private int routedSigns;
    private long routingVisitedNodes;
    private long routingEdgesExamined;
    private long routingPathEdgesValidated;

    private Counters(
        long engineeredGraphBytes,
        long engineeringArtifactBytes,
        long namePlanBytes,
        long signPlanBytes,
        long structureArtifactBytes,
        long junctionArtifactBytes,
        long accessArtifactBytes) {
      this.engineeredGraphBytes = engineeredGraphBytes;
      this.engineeringArtifactBytes = engineeringArtifactBytes;
      this.namePlanBytes = namePlanBytes;
      this.signPlanBytes = signPlanBytes;
      this.structureArtifactBytes = structureArtifactBytes;
      this.junctionArtifactBytes = junctionArtifactBytes;
      this.accessArtifactBytes = accessArtifactBytes;
    }

    /**
     * The last three receipt fields are always zero from this class.
     */
    private RoadPlanBundleVerificationReceipt receipt() {
      return new RoadPlanBundleVerificationReceipt(
          engineeredGraphBytes,
          engineeringArtifactBytes,
          namePlanBytes,
          signPlanBytes,
          structureArtifactBytes,
          junctionArtifactBytes,
          accessArtifactBytes,
          archiveBytes,
          engineeredGraphDecodes,
          engineeringArtifactDecodes,
          namePlanDecodes,
          signPlanDecodes,
          structureArtifactDecodes,
          junctionArtifactDecodes,
          accessArtifactDecodes,
          archiveOpens,
          structureManifests,
          junctionPlans,
          junctions,
          junctionWrites,
          junctionChunks,
          accessPlans,
          accessCells,
          accessRequestStations,
          accessChunks,
          artifactArchiveSliceDecodes,
          artifactArchiveSliceBytes,
          artifactWriteCoordinatesValidated,
          crossArtifactProtectionChecks,
          preflightIndexedChunks,
          preflightSlicesRead,
          preflightSliceBytesRead,
          preflightSlicesDecoded,
          preflightWritesValidated,
          preflightStructureBindingsValidated,
          preflightMaterialBindingsValidated,
          preflightOwnershipChecks,
          gatewayPublications,
          gatewayEndpointsValidated,
          nameEntriesIndexed,
          signTargetsValidated,
          routedSigns,
          routingVisitedNodes,
          routingEdgesExamined,
          routingPathEdgesValidated,
          0,
          0,
          0);
    }

    /**
     * Overwrites the preflight fields rather than adding to them; preflight runs at most once per
     * call.
     */
    private void recordPreflight(
        ChunkArchivePreflightReceipt receipt) {
      preflightIndexedChunks = receipt.indexedChunks();
      preflightSlicesRead = receipt.slicesRead();
      preflightSliceBytesRead = receipt.sliceBytesRead();
      preflightSlicesDecoded = receipt.slicesDecoded();
      preflightWritesValidated = receipt.writesValidated();
      preflightStructureBindingsValidated =
          receipt.structureBindingsValidated();
      preflightMaterialBindingsValidated =
          receipt.materialBindingsValidated();
      preflightOwnershipChecks = receipt.ownershipChecks();
    }
  }
}
