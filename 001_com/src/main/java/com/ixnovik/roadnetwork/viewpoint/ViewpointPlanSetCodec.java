/*
 * Serializes a collection of viewpoint plans into one size-bounded binary artifact, and reads it
 * back only after proving every part of it again. encode sorts the plans by root through
 * canonical. It then writes a magic header, a version and six totals, followed by each plan
 * (policy, candidates with their access and platform geometry, selections, rejections) and a set
 * root hashed from the totals and plan roots. decode checks the hash of the whole artifact first,
 * then parses in the same order, resolving every access descriptor against the caller's trusted
 * authorizations, which are keyed by plan root. Each platform is replayed through
 * ViewpointPlatformPlanner and each plan through ViewpointPlanner, so persisted outcomes are
 * accepted only when recomputing them gives the same result. Finally the decoded plans are encoded
 * again and must equal the input bytes exactly.
 */
package com.ixnovik.roadnetwork.viewpoint;

import com.ixnovik.roadnetwork.access.AccessAuthorization;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

/** Canonical bounded binary artifact for accepted viewpoint plans and their capability-bound platform geometry. */
public final class ViewpointPlanSetCodec {
  /**
   * decode reads these eight ASCII bytes and the version int that follows, and rejects any
   * mismatch with VIEWPOINT_ARTIFACT_SCHEMA_MISMATCH.
   */
  private static final byte[] MAGIC = "DTCVIEW1".getBytes(StandardCharsets.US_ASCII);
  public static final int FORMAT_VERSION = 1;
  /**
   * Global ceilings enforced on both sides: canonical rejects inputs above them before writing,
   * and decode rejects header counts and running totals above them, so anything encode emits
   * passes decode's count checks.
   */
  public static final int MAX_PLANS = 1024;
  public static final int MAX_TOTAL_CANDIDATES = 32768;
  /**
   * 1 << 19 is 524288 platform cells and 1 << 17 is 131072 platform chunks, summed over every
   * candidate of every plan.
   */
  public static final int MAX_TOTAL_PLATFORM_CELLS = 1 << 19;
  public static final int MAX_TOTAL_PLATFORM_CHUNKS = 1 << 17;
  public static final int MAX_TOTAL_SELECTIONS = 32768;
  public static final int MAX_TOTAL_REJECTIONS = 32768;
  /**
   * 1 << 16 is 65536 entries; trustedAccessMap checks this before it looks at any entry.
   */
  public static final int MAX_TRUSTED_ACCESS_AUTHORIZATIONS = 1 << 16;
  /**
   * Measured in UTF-8 bytes, not characters, and applied both by writeText and by readText's
   * length prefix.
   */
  public static final int MAX_TEXT_UTF8_BYTES = 2048;
  /**
   * 64 * 1024 * 1024 is 67108864 bytes; encode enforces it while writing through
   * LimitedByteArrayOutputStream, and requireSize enforces it on input.
   */
  public static final int MAX_BYTES = 64 * 1024 * 1024;
  /**
   * Per-plan and per-viewpoint limits are checked only while decoding; selections and rejections
   * per plan are bounded by that plan's candidate count instead of a constant.
   */
  private static final int MAX_CANDIDATES_PER_PLAN = 8192;
  private static final int MAX_PLATFORM_CELLS_PER_VIEWPOINT = 16384;
  private static final int MAX_PLATFORM_CHUNKS_PER_VIEWPOINT = 16384;

  /**
   * Only static members are used, so the class is never instantiated.
   */
  private ViewpointPlanSetCodec() {
  }

  /** Encodes a canonical set of plans including their complete platform authorizations. */
  public static byte[] encode(Collection<ViewpointPlanner.Plan> plans) {
    // Validation of nulls, the plan count, duplicate roots and totals happens here, before any
    // byte is written.
    var canonical = canonical(plans);
    try {
      // Writing past MAX_BYTES throws the unchecked SizeLimitExceeded, which passes through
      // DataOutputStream and becomes VIEWPOINT_ARTIFACT_SIZE_LIMIT below.
      var bytes = new LimitedByteArrayOutputStream(MAX_BYTES);
      var output = new DataOutputStream(bytes);
      output.write(MAGIC);
      output.writeInt(FORMAT_VERSION);
      // The counts come before the bodies, so decode can bound them right away and compare them
      // with what it actually finds.
      output.writeInt(canonical.plans.size());
      output.writeInt(canonical.totalCandidates);
      output.writeInt(canonical.totalPlatformCells);
      output.writeInt(canonical.totalPlatformChunks);
      output.writeInt(canonical.totalSelections);
      output.writeInt(canonical.totalRejections);
      for (var plan : canonical.plans) {
        writePlan(output, plan);
      }
      // The set root comes last and covers the totals and the sorted plan roots; plan bodies enter
      // it only through their roots.
      writeRoot(output, setRoot(canonical));
      output.flush();
      return bytes.toByteArray();
    } catch (SizeLimitExceeded exceeded) {
      throw new IllegalArgumentException("VIEWPOINT_ARTIFACT_SIZE_LIMIT", exceeded);
    } catch (IOException impossible) {
      throw new AssertionError(impossible);
    }
  }

  /** Returns the viewpoint set root. */
  public static String setRootSha256(Collection<ViewpointPlanner.Plan> plans) {
    return setRoot(canonical(plans));
  }

  /**
   * Hash of the exact bytes; decode compares this value with expectedArtifactSha256 before it
   * parses anything.
   */
  public static String artifactSha256(byte[] encoded) {
    requireSize(encoded);
    return CanonicalSha256.bytes(encoded);
  }

  /** Decodes an artifact, accepting only access capabilities found in the trusted set. */
  public static DecodedViewpointPlanSet decode(byte[] encoded, String expectedArtifactSha256,
      String expectedSetRootSha256, Collection<AccessAuthorization> trustedAccessAuthorizations) {
    // Size, the form of both expected roots and the artifact hash are all checked before parsing,
    // so altered bytes fail with a hash mismatch rather than a parse error.
    requireSize(encoded);
    requireRoot(expectedArtifactSha256, "INVALID_EXPECTED_VIEWPOINT_ARTIFACT_SHA256");
    requireRoot(expectedSetRootSha256, "INVALID_EXPECTED_VIEWPOINT_SET_ROOT");
    var artifactSha256 = CanonicalSha256.bytes(encoded);
    if (!artifactSha256.equals(expectedArtifactSha256)) {
      throw new IllegalArgumentException("VIEWPOINT_ARTIFACT_SHA256_MISMATCH");
    }
    // Built before parsing: a null entry, an entry that is not fully authorized, or a repeated
    // plan root fails the whole call, even if the artifact never refers to that entry.
    var trusted = trustedAccessMap(trustedAccessAuthorizations);
    try (var input = new DataInputStream(new ByteArrayInputStream(encoded))) {
      // readNBytes returns a short array at end of stream instead of throwing, so a short read is
      // turned into EOFException and reported as TRUNCATED.
      var magic = input.readNBytes(MAGIC.length);
      if (magic.length != MAGIC.length) {
        throw new EOFException();
      }
      // Because of short-circuit evaluation, the version int is read only when the magic bytes
      // match.
      if (!Arrays.equals(magic, MAGIC) || input.readInt() != FORMAT_VERSION) {
        throw new IllegalArgumentException("VIEWPOINT_ARTIFACT_SCHEMA_MISMATCH");
      }
      // Each declared total is bounded here; only planCount, at most 1024, is used to size an
      // allocation.
      var planCount = readCount(input, MAX_PLANS, "VIEWPOINT_PLAN_COUNT_LIMIT");
      var declaredCandidates = readCount(input, MAX_TOTAL_CANDIDATES, "VIEWPOINT_TOTAL_CANDIDATE_COUNT_LIMIT");
      var declaredCells =
          readCount(input, MAX_TOTAL_PLATFORM_CELLS, "VIEWPOINT_TOTAL_PLATFORM_CELL_COUNT_LIMIT");
      var declaredChunks =
          readCount(input, MAX_TOTAL_PLATFORM_CHUNKS, "VIEWPOINT_TOTAL_PLATFORM_CHUNK_COUNT_LIMIT");
      var declaredSelections = readCount(input, MAX_TOTAL_SELECTIONS, "VIEWPOINT_TOTAL_SELECTION_COUNT_LIMIT");
      var declaredRejections = readCount(input, MAX_TOTAL_REJECTIONS, "VIEWPOINT_TOTAL_REJECTION_COUNT_LIMIT");
      var plans = new ArrayList<ViewpointPlanner.Plan>(planCount);
      var actualCandidates = 0;
      var actualCells = 0;
      var actualChunks = 0;
      var actualSelections = 0;
      var actualRejections = 0;
      // Plans must arrive in strictly increasing root order; compareTo >= 0 rejects both
      // out-of-order and repeated roots, which matches canonical's sort.
      String previousPlanRoot = null;
      for (var index = 0; index < planCount; index++) {
        var reopened = readPlan(input, trusted);
        var plan = reopened.plan;
        if (previousPlanRoot != null && previousPlanRoot.compareTo(plan.rootSha256()) >= 0) {
          throw new IllegalArgumentException("UNSORTED_OR_DUPLICATE_VIEWPOINT_PLANS");
        }
        // Totals are counted again from the decoded plans; boundedAdd throws as soon as a running
        // sum passes its ceiling, even when the declared header value was within limits.
        actualCandidates = boundedAdd(actualCandidates, plan.candidates().size(), MAX_TOTAL_CANDIDATES,
            "VIEWPOINT_TOTAL_CANDIDATE_COUNT_LIMIT");
        actualCells = boundedAdd(actualCells, reopened.platformCells, MAX_TOTAL_PLATFORM_CELLS,
            "VIEWPOINT_TOTAL_PLATFORM_CELL_COUNT_LIMIT");
        actualChunks = boundedAdd(actualChunks, reopened.platformChunks, MAX_TOTAL_PLATFORM_CHUNKS,
            "VIEWPOINT_TOTAL_PLATFORM_CHUNK_COUNT_LIMIT");
        actualSelections = boundedAdd(actualSelections, plan.selections().size(), MAX_TOTAL_SELECTIONS,
            "VIEWPOINT_TOTAL_SELECTION_COUNT_LIMIT");
        actualRejections = boundedAdd(actualRejections, plan.rejections().size(), MAX_TOTAL_REJECTIONS,
            "VIEWPOINT_TOTAL_REJECTION_COUNT_LIMIT");
        plans.add(plan);
        previousPlanRoot = plan.rootSha256();
      }
      // Declared and actual totals must match exactly; for example, a header claiming 3 candidates
      // over plans holding 2 fails here.
      if (actualCandidates != declaredCandidates || actualCells != declaredCells
          || actualChunks != declaredChunks || actualSelections != declaredSelections
          || actualRejections != declaredRejections) {
        throw new IllegalArgumentException("VIEWPOINT_DECLARED_TOTAL_MISMATCH");
      }
      // The set root follows the last plan, and one more read must then reach end of stream.
      var persistedSetRoot = readRoot(input);
      if (input.read() != -1) {
        throw new IllegalArgumentException("TRAILING_VIEWPOINT_ARTIFACT_BYTES");
      }
      // canonical recomputes the totals from the decoded plans, and the resulting root must equal
      // both the stored root and the root the caller expects.
      var reopened = canonical(plans);
      var actualSetRoot = setRoot(reopened);
      if (!actualSetRoot.equals(persistedSetRoot) || !actualSetRoot.equals(expectedSetRootSha256)) {
        throw new IllegalArgumentException("VIEWPOINT_SET_ROOT_MISMATCH");
      }
      // Encoding the decoded plans again must give the input exactly, so any byte sequence that
      // parses but is not what encode emits for these plans is rejected.
      if (!Arrays.equals(encoded, encode(plans))) {
        throw new IllegalArgumentException("NON_CANONICAL_VIEWPOINT_ARTIFACT_BYTES");
      }
      return new DecodedViewpointPlanSet(plans, actualCandidates, actualCells, actualChunks,
          actualSelections, actualRejections, actualSetRoot, artifactSha256);
    } catch (EOFException truncated) {
      throw new IllegalArgumentException("TRUNCATED_VIEWPOINT_ARTIFACT", truncated);
    } catch (IOException | ArithmeticException invalid) {
      throw new IllegalArgumentException("INVALID_VIEWPOINT_ARTIFACT", invalid);
    }
  }

  /**
   * Layout per plan: plan root, policy, candidates, then selections as candidate id, score, two
   * publication flags and access plan root, then rejections as candidate id and reason code, each
   * list preceded by its size.
   */
  private static void writePlan(DataOutputStream output, ViewpointPlanner.Plan plan) throws IOException {
    writeRoot(output, plan.rootSha256());
    writePolicy(output, plan.policy());
    output.writeInt(plan.candidates().size());
    for (var candidate : plan.candidates()) {
      writeCandidate(output, candidate);
    }
    output.writeInt(plan.selections().size());
    for (var selection : plan.selections()) {
      writeText(output, selection.candidate().id());
      output.writeLong(selection.score());
      writeBoolean(output, selection.publicationAuthorization().nameReleased());
      writeBoolean(output, selection.publicationAuthorization().signageReleased());
      writeRoot(output, selection.publicationAuthorization().accessPlanSha256());
    }
    output.writeInt(plan.rejections().size());
    for (var rejection : plan.rejections()) {
      writeText(output, rejection.candidateId());
      writeText(output, rejection.reasonCode());
    }
  }

  /**
   * Parses the inputs and the outcome tables, then returns the plan produced by running
   * ViewpointPlanner.select again, not objects built from the persisted outcome rows.
   */
  private static PersistedPlan readPlan(
      DataInputStream input, Map<String, AccessAuthorization> trusted) throws IOException {
    var persistedRoot = readRoot(input);
    var policy = readPolicy(input);
    // At most 8192 candidates per plan.
    var candidateCount = readCount(input, MAX_CANDIDATES_PER_PLAN, "VIEWPOINT_CANDIDATE_COUNT_LIMIT");
    var candidates = new ArrayList<ViewpointPlanner.Candidate>(candidateCount);
    String previousCandidateId = null;
    var platformCells = 0;
    var platformChunks = 0;
    for (var index = 0; index < candidateCount; index++) {
      var candidate = readCandidate(input, trusted);
      // Candidate ids must strictly increase in String.compareTo order, which also rules out
      // repeated ids.
      if (previousCandidateId != null && previousCandidateId.compareTo(candidate.id()) >= 0) {
        throw new IllegalArgumentException("UNSORTED_OR_DUPLICATE_VIEWPOINT_CANDIDATES");
      }
      // Per-plan platform tallies use geometryCellCount and chunk count, the same sources
      // canonical sums, so decode's cross-plan totals match the header encode wrote.
      platformCells = boundedAdd(platformCells, candidate.platformAuthorization().geometryCellCount(),
          MAX_TOTAL_PLATFORM_CELLS, "VIEWPOINT_TOTAL_PLATFORM_CELL_COUNT_LIMIT");
      platformChunks = boundedAdd(platformChunks, candidate.platformAuthorization().chunks().size(),
          MAX_TOTAL_PLATFORM_CHUNKS, "VIEWPOINT_TOTAL_PLATFORM_CHUNK_COUNT_LIMIT");
      candidates.add(candidate);
      previousCandidateId = candidate.id();
    }
    // Bounded by candidateCount because each selection names one candidate.
    var selectionCount = readCount(input, candidateCount, "VIEWPOINT_SELECTION_COUNT_LIMIT");
    var selections = new ArrayList<SelectionDescriptor>(selectionCount);
    String previousSelectionId = null;
    for (var index = 0; index < selectionCount; index++) {
      // Java evaluates arguments left to right, so the fields are read in the written order: id,
      // score, name flag, signage flag, access root.
      var selection = new SelectionDescriptor(readText(input), input.readLong(), readBoolean(input),
          readBoolean(input), readRoot(input));
      if (previousSelectionId != null && previousSelectionId.compareTo(selection.candidateId) >= 0) {
        throw new IllegalArgumentException("NON_CANONICAL_VIEWPOINT_SELECTIONS");
      }
      selections.add(selection);
      previousSelectionId = selection.candidateId;
    }
    var rejectionCount = readCount(input, candidateCount, "VIEWPOINT_REJECTION_COUNT_LIMIT");
    // Every candidate needs an outcome by count; for example, 5 candidates with 3 selections need
    // exactly 2 rejections. Both counts are at most 8192, so the sum cannot overflow.
    if (selectionCount + rejectionCount != candidateCount) {
      throw new IllegalArgumentException("INCOMPLETE_VIEWPOINT_OUTCOMES");
    }
    var rejections = new ArrayList<RejectionDescriptor>(rejectionCount);
    String previousRejectionId = null;
    for (var index = 0; index < rejectionCount; index++) {
      var rejection = new RejectionDescriptor(readText(input), readText(input));
      if (previousRejectionId != null && previousRejectionId.compareTo(rejection.candidateId) >= 0) {
        throw new IllegalArgumentException("NON_CANONICAL_VIEWPOINT_REJECTIONS");
      }
      rejections.add(rejection);
      previousRejectionId = rejection.candidateId;
    }
    // Recompute every selection and rejection from the decoded inputs instead of
    // trusting the persisted outcome tables directly.
    var replanned = new ViewpointPlanner().select(candidates, policy);
    // Record equality compares every component, and list equality is order-sensitive, so each
    // persisted row must match the replanned row at the same index.
    if (!replanned.rootSha256().equals(persistedRoot)
        || !selectionDescriptors(replanned).equals(selections)
        || !rejectionDescriptors(replanned).equals(rejections)) {
      throw new IllegalArgumentException("PERSISTED_VIEWPOINT_PLAN_MISMATCH");
    }
    // The platform tallies are returned alongside the plan so decode can add them to the set
    // totals without walking the candidates again.
    return new PersistedPlan(replanned, platformCells, platformChunks);
  }

  /**
   * The candidate root comes first, then the fields in constructor order; the optional requested
   * name is preceded by a presence flag because writeText rejects null.
   */
  private static void writeCandidate(
      DataOutputStream output, ViewpointPlanner.Candidate candidate) throws IOException {
    writeRoot(output, ViewpointPlanner.candidateRoot(candidate));
    writeText(output, candidate.id());
    writeText(output, candidate.regionId());
    writeText(output, candidate.roadId());
    writePosition(output, candidate.position());
    output.writeInt(candidate.heightAdvantage());
    output.writeInt(candidate.openDirectionCount());
    writeBoolean(output, candidate.coastal());
    writeBoolean(output, candidate.bridgeView());
    writeBoolean(output, candidate.namedTargetVisible());
    output.writeInt(candidate.accessLength());
    writeAccessProof(output, candidate.accessProof());
    writePlatform(output, candidate.platformAuthorization());
    output.writeInt(candidate.hazardDistances().tunnelPortal());
    output.writeInt(candidate.hazardDistances().bridgeEdge());
    output.writeInt(candidate.hazardDistances().blindCurve());
    var presentation = candidate.presentationRequest();
    writeBoolean(output, presentation.requestedName() != null);
    if (presentation.requestedName() != null) {
      writeText(output, presentation.requestedName());
    }
    output.writeInt(presentation.requestedSigns());
    output.writeInt(presentation.decorations());
    output.writeInt(presentation.nbtBytes());
  }

  /**
   * Reads in exactly the order writeCandidate wrote. The access proof is read before the platform
   * because rebuilding the platform request needs the pedestrian authorization.
   */
  private static ViewpointPlanner.Candidate readCandidate(
      DataInputStream input, Map<String, AccessAuthorization> trusted) throws IOException {
    var persistedRoot = readRoot(input);
    var id = readText(input);
    var regionId = readText(input);
    var roadId = readText(input);
    var position = readPosition(input);
    var heightAdvantage = input.readInt();
    var openDirectionCount = input.readInt();
    var coastal = readBoolean(input);
    var bridgeView = readBoolean(input);
    var namedTargetVisible = readBoolean(input);
    var accessLength = input.readInt();
    var accessProof = readAccessProof(input, trusted);
    var platform = readPlatform(input, accessProof.pedestrianAccess());
    // Left-to-right evaluation reads tunnelPortal, bridgeEdge and blindCurve in their written
    // order.
    var hazards = new ViewpointPlanner.HazardDistances(input.readInt(), input.readInt(), input.readInt());
    var requestedName = readBoolean(input) ? readText(input) : null;
    var presentation = new ViewpointPlanner.PresentationRequest(
        requestedName, input.readInt(), input.readInt(), input.readInt());
    var candidate = new ViewpointPlanner.Candidate(id, regionId, roadId, position,
        heightAdvantage, openDirectionCount, coastal, bridgeView, namedTargetVisible, accessLength,
        accessProof, platform, hazards, presentation);
    // The root is recomputed from the rebuilt record, so any field that differs from what was
    // hashed when encoding is rejected.
    if (!ViewpointPlanner.candidateRoot(candidate).equals(persistedRoot)) {
      throw new IllegalArgumentException("VIEWPOINT_CANDIDATE_ROOT_MISMATCH");
    }
    return candidate;
  }

  /**
   * Pedestrian access is always written; vehicle access is optional and carries a presence byte.
   */
  private static void writeAccessProof(
      DataOutputStream output, ViewpointPlanner.AccessProof proof) throws IOException {
    writeAuthorization(output, proof.pedestrianAccess());
    writeBoolean(output, proof.vehicleAccess() != null);
    if (proof.vehicleAccess() != null) {
      writeAuthorization(output, proof.vehicleAccess());
    }
    writeBoolean(output, proof.connectedToVehicleRoad());
    writeBoolean(output, proof.safeRoadJunction());
    writeBoolean(output, proof.pulloutOrParkingProvided());
    writeBoolean(output, proof.separateFootpathProvided());
    output.writeInt(proof.roadsideGeometryCells());
  }

  private static ViewpointPlanner.AccessProof readAccessProof(
      DataInputStream input, Map<String, AccessAuthorization> trusted) throws IOException {
    // Both authorizations resolve through the trusted map, so the returned proof holds the
    // caller's trusted instances rather than objects rebuilt from bytes.
    var pedestrian = readAuthorization(input, trusted);
    var vehicle = readBoolean(input) ? readAuthorization(input, trusted) : null;
    return new ViewpointPlanner.AccessProof(pedestrian, vehicle, readBoolean(input),
        readBoolean(input), readBoolean(input), readBoolean(input), input.readInt());
  }

  /**
   * The mode is stored as its ordinal byte, so the format depends on the declaration order of
   * AccessAuthorization.Mode.
   */
  private static void writeAuthorization(
      DataOutputStream output, AccessAuthorization authorization) throws IOException {
    writeText(output, authorization.accessId());
    output.writeByte(authorization.mode().ordinal());
    writeBlockPosition(output, authorization.sourceConnection());
    writeBlockPosition(output, authorization.destinationConnection());
    output.writeInt(authorization.geometryCellCount());
    writeRoot(output, authorization.planSha256());
  }

  private static AccessAuthorization readAuthorization(
      DataInputStream input, Map<String, AccessAuthorization> trusted) throws IOException {
    var accessId = readText(input);
    // The persisted descriptors are accepted only if they match a fully authorized
    // capability from the caller's trusted set with the same plan root.
    var mode = readEnum(input, AccessAuthorization.Mode.class, "UNKNOWN_VIEWPOINT_ACCESS_MODE");
    var source = readBlockPosition(input);
    var destination = readBlockPosition(input);
    var geometryCellCount = input.readInt();
    var root = readRoot(input);
    // Lookup is by plan root, the key of the trusted map; every descriptor field read above must
    // then equal that authorization's own value.
    var authorization = trusted.get(root);
    if (authorization == null) {
      throw new IllegalArgumentException("UNTRUSTED_VIEWPOINT_ACCESS_CAPABILITY");
    }
    if (!authorization.accessId().equals(accessId) || authorization.mode() != mode
        || !authorization.sourceConnection().equals(source)
        || !authorization.destinationConnection().equals(destination)
        || authorization.geometryCellCount() != geometryCellCount
        || !authorization.planSha256().equals(root) || !authorization.fullyAuthorized()) {
      throw new IllegalArgumentException("VIEWPOINT_ACCESS_DESCRIPTOR_MISMATCH");
    }
    return authorization;
  }

  /**
   * Writes three roots, the request fields, only the plan root of the pedestrian access, the
   * platform policy, the cells as position plus role ordinal, and the chunks as x then z.
   */
  private static void writePlatform(
      DataOutputStream output, ViewpointPlatformAuthorization authorization) throws IOException {
    writeRoot(output, authorization.rootSha256());
    writeRoot(output, authorization.requestRootSha256());
    writeRoot(output, authorization.policyRootSha256());
    var request = authorization.request();
    writeText(output, request.platformId());
    writePlatformPosition(output, request.surfaceOrigin());
    output.writeInt(request.width());
    output.writeInt(request.length());
    writePlatformPosition(output, request.viewpointPosition());
    output.writeByte(request.accessEnd().ordinal());
    // The full authorization is not repeated here; readPlatform attaches the candidate's
    // pedestrian authorization and requires this root to match it.
    writeRoot(output, request.pedestrianAccess().planSha256());
    writePlatformPolicy(output, authorization.policy());
    output.writeInt(authorization.cells().size());
    for (var cell : authorization.cells()) {
      writePlatformPosition(output, cell.position());
      output.writeByte(cell.role().ordinal());
    }
    output.writeInt(authorization.chunks().size());
    for (var chunk : authorization.chunks()) {
      output.writeInt(chunk.x());
      output.writeInt(chunk.z());
    }
  }

  private static ViewpointPlatformAuthorization readPlatform(
      DataInputStream input, AccessAuthorization pedestrianAccess) throws IOException {
    var persistedRoot = readRoot(input);
    var persistedRequestRoot = readRoot(input);
    var persistedPolicyRoot = readRoot(input);
    var platformId = readText(input);
    var origin = readPlatformPosition(input);
    var width = input.readInt();
    var length = input.readInt();
    var viewpointPosition = readPlatformPosition(input);
    var accessEnd = readEnum(input, ViewpointPlatformPlanner.AccessEnd.class, "UNKNOWN_VIEWPOINT_ACCESS_END");
    var accessRoot = readRoot(input);
    // Ties the platform to the same pedestrian capability as the candidate's access proof.
    if (!accessRoot.equals(pedestrianAccess.planSha256())) {
      throw new IllegalArgumentException("VIEWPOINT_PLATFORM_ACCESS_ROOT_MISMATCH");
    }
    var policy = readPlatformPolicy(input);
    var request = new ViewpointPlatformPlanner.Request(
        platformId, origin, width, length, viewpointPosition, pedestrianAccess, accessEnd);
    // Request and policy roots are recomputed from the decoded values and checked before any
    // replay.
    if (!ViewpointPlatformPlanner.requestRoot(request).equals(persistedRequestRoot)
        || !ViewpointPlatformPlanner.policyRoot(policy).equals(persistedPolicyRoot)) {
      throw new IllegalArgumentException("VIEWPOINT_PLATFORM_INPUT_ROOT_MISMATCH");
    }
    // The platform is replayed through the planner from the decoded request and recorded
    // cell roles, and the result must match the persisted cells and chunks exactly.
    var cellCount = readPositiveCount(input, MAX_PLATFORM_CELLS_PER_VIEWPOINT,
        "VIEWPOINT_PLATFORM_CELL_COUNT_LIMIT");
    var cells = new ArrayList<ViewpointPlatformPlanner.Cell>(cellCount);
    ViewpointPlatformPlanner.Cell previousCell = null;
    for (var index = 0; index < cellCount; index++) {
      var cell = new ViewpointPlatformPlanner.Cell(readPlatformPosition(input),
          readEnum(input, ViewpointPlatformPlanner.Role.class, "UNKNOWN_VIEWPOINT_PLATFORM_ROLE"));
      // CELL_ORDER must strictly increase; replayFacts also rejects two cells sharing a position.
      if (previousCell != null && ViewpointPlatformPlanner.CELL_ORDER.compare(previousCell, cell) >= 0) {
        throw new IllegalArgumentException("NON_CANONICAL_VIEWPOINT_PLATFORM_CELLS");
      }
      cells.add(cell);
      previousCell = cell;
    }
    var chunkCount = readPositiveCount(input, MAX_PLATFORM_CHUNKS_PER_VIEWPOINT,
        "VIEWPOINT_PLATFORM_CHUNK_COUNT_LIMIT");
    // The strict compareTo check fixes ascending order in the bytes, and the failed add catches
    // duplicates; the TreeSet is compared with the replanned chunks below.
    var chunks = new TreeSet<ChunkKey>();
    ChunkKey previousChunk = null;
    for (var index = 0; index < chunkCount; index++) {
      var chunk = new ChunkKey(input.readInt(), input.readInt());
      if ((previousChunk != null && previousChunk.compareTo(chunk) >= 0) || !chunks.add(chunk)) {
        throw new IllegalArgumentException("NON_CANONICAL_VIEWPOINT_PLATFORM_CHUNKS");
      }
      previousChunk = chunk;
    }
    // The planner runs again with site facts derived only from the recorded cells.
    var result = new ViewpointPlatformPlanner().plan(request, policy, replayFacts(cells));
    // The planner's reason code is appended to the message, as in
    // INVALID_PERSISTED_VIEWPOINT_PLATFORM: followed by that code.
    if (result.status() != ViewpointPlatformPlanner.Status.AUTHORIZED) {
      throw new IllegalArgumentException("INVALID_PERSISTED_VIEWPOINT_PLATFORM:"
          + result.reasonCode());
    }
    var reopened = result.authorization();
    // The returned authorization is the planner's result, accepted only when its root, cells,
    // chunks, request and policy all equal the decoded values.
    if (!reopened.rootSha256().equals(persistedRoot) || !reopened.cells().equals(cells)
        || !reopened.chunks().equals(chunks) || !reopened.request().equals(request)
        || !reopened.policy().equals(policy)) {
      throw new IllegalArgumentException("PERSISTED_VIEWPOINT_PLATFORM_MISMATCH");
    }
    return reopened;
  }

  /**
   * Turns the recorded cells into site facts. A position is clear and writable only if it appears
   * among the cells, and protected only if it does not; it can support only when its recorded role
   * is SUPPORT. Repeated positions are rejected, since the map would keep only the last role.
   */
  private static ViewpointPlatformPlanner.SiteFacts replayFacts(
      List<ViewpointPlatformPlanner.Cell> cells) {
    var roles = new HashMap<ViewpointPlatformPlanner.Position, ViewpointPlatformPlanner.Role>();
    for (var cell : cells) {
      if (roles.put(cell.position(), cell.role()) != null) {
        throw new IllegalArgumentException("DUPLICATE_VIEWPOINT_PLATFORM_CELL");
      }
    }
    return new ViewpointPlatformPlanner.SiteFacts() {
      @Override
      public boolean canSupport(ViewpointPlatformPlanner.Position position) {
        return roles.get(position) == ViewpointPlatformPlanner.Role.SUPPORT;
      }

      @Override
      public boolean isClear(ViewpointPlatformPlanner.Position position) {
        return roles.containsKey(position);
      }

      @Override
      public boolean isProtected(ViewpointPlatformPlanner.Position position) {
        return !roles.containsKey(position);
      }

      @Override
      public boolean isWritable(ViewpointPlatformPlanner.Position position) {
        return roles.containsKey(position);
      }
    };
  }

  /**
   * Eleven ints in fixed order; readPolicy passes them to the constructor in the same order.
   */
  private static void writePolicy(DataOutputStream output, ViewpointPlanner.Policy policy)
      throws IOException {
    output.writeInt(policy.maximumPerRegion());
    output.writeInt(policy.maximumPerRoad());
    output.writeInt(policy.minimumSpacing());
    output.writeInt(policy.minimumScore());
    output.writeInt(policy.maximumSelected());
    output.writeInt(policy.minimumTunnelPortalDistance());
    output.writeInt(policy.minimumBridgeEdgeDistance());
    output.writeInt(policy.minimumBlindCurveDistance());
    output.writeInt(policy.maximumTotalGeometryCells());
    output.writeInt(policy.maximumTotalDecorations());
    output.writeInt(policy.maximumTotalNbtBytes());
  }

  /**
   * Left-to-right argument evaluation makes this read match writePolicy's order.
   */
  private static ViewpointPlanner.Policy readPolicy(DataInputStream input) throws IOException {
    return new ViewpointPlanner.Policy(input.readInt(), input.readInt(), input.readInt(),
        input.readInt(), input.readInt(), input.readInt(), input.readInt(), input.readInt(),
        input.readInt(), input.readInt(), input.readInt());
  }

  /**
   * Four ints: headroom, support depth, guard height and maximum cells.
   */
  private static void writePlatformPolicy(
      DataOutputStream output, ViewpointPlatformPlanner.Policy policy) throws IOException {
    output.writeInt(policy.headroom());
    output.writeInt(policy.supportDepth());
    output.writeInt(policy.guardHeight());
    output.writeInt(policy.maximumCells());
  }

  private static ViewpointPlatformPlanner.Policy readPlatformPolicy(DataInputStream input)
      throws IOException {
    return new ViewpointPlatformPlanner.Policy(
        input.readInt(), input.readInt(), input.readInt(), input.readInt());
  }

  /**
   * All three position writers use the same layout of three ints, x, y, z.
   */
  private static void writePosition(DataOutputStream output, ViewpointPlanner.Position position)
      throws IOException {
    output.writeInt(position.x());
    output.writeInt(position.y());
    output.writeInt(position.z());
  }

  private static ViewpointPlanner.Position readPosition(DataInputStream input) throws IOException {
    return new ViewpointPlanner.Position(input.readInt(), input.readInt(), input.readInt());
  }

  private static void writePlatformPosition(
      DataOutputStream output, ViewpointPlatformPlanner.Position position) throws IOException {
    output.writeInt(position.x());
    output.writeInt(position.y());
    output.writeInt(position.z());
  }

  private static ViewpointPlatformPlanner.Position readPlatformPosition(DataInputStream input)
      throws IOException {
    return new ViewpointPlatformPlanner.Position(input.readInt(), input.readInt(), input.readInt());
  }

  private static void writeBlockPosition(
      DataOutputStream output, AccessAuthorization.BlockPosition position) throws IOException {
    output.writeInt(position.x());
    output.writeInt(position.y());
    output.writeInt(position.z());
  }

  private static AccessAuthorization.BlockPosition readBlockPosition(DataInputStream input)
      throws IOException {
    return new AccessAuthorization.BlockPosition(input.readInt(), input.readInt(), input.readInt());
  }

  /**
   * Projects the planner's selections into the same record shape readPlan builds from bytes, so
   * list equality compares id, score, both flags and access root row by row.
   */
  private static List<SelectionDescriptor> selectionDescriptors(ViewpointPlanner.Plan plan) {
    return plan.selections().stream()
        .map(selection -> new SelectionDescriptor(selection.candidate().id(), selection.score(),
            selection.publicationAuthorization().nameReleased(),
            selection.publicationAuthorization().signageReleased(),
            selection.publicationAuthorization().accessPlanSha256()))
        .toList();
  }

  /**
   * Same projection for rejections: candidate id and reason code, in the planner's order.
   */
  private static List<RejectionDescriptor> rejectionDescriptors(ViewpointPlanner.Plan plan) {
    return plan.rejections().stream()
        .map(rejection -> new RejectionDescriptor(rejection.candidateId(), rejection.reasonCode()))
        .toList();
  }

  /**
   * Keyed by planSha256, the root that readAuthorization looks up.
   */
  private static Map<String, AccessAuthorization> trustedAccessMap(
      Collection<AccessAuthorization> authorizations) {
    Objects.requireNonNull(authorizations, "trustedAccessAuthorizations");
    // The size is checked before iterating, so an oversized collection is rejected without
    // touching its entries.
    if (authorizations.size() > MAX_TRUSTED_ACCESS_AUTHORIZATIONS) {
      throw new IllegalArgumentException("VIEWPOINT_TRUSTED_ACCESS_COUNT_LIMIT");
    }
    var trusted = new HashMap<String, AccessAuthorization>();
    for (var authorization : authorizations) {
      // The null check comes first so fullyAuthorized is never called on null; put returns the
      // previous value, which detects a repeated plan root.
      if (authorization == null || !authorization.fullyAuthorized()
          || trusted.put(authorization.planSha256(), authorization) != null) {
        throw new IllegalArgumentException("INVALID_OR_DUPLICATE_VIEWPOINT_ACCESS_CAPABILITY");
      }
    }
    return Map.copyOf(trusted);
  }

  /**
   * Copies the plans, rejects nulls, sorts them by root, rejects duplicates and sums the totals
   * under the global ceilings.
   */
  private static CanonicalPlans canonical(Collection<ViewpointPlanner.Plan> input) {
    Objects.requireNonNull(input, "plans");
    if (input.size() > MAX_PLANS) {
      throw new IllegalArgumentException("VIEWPOINT_PLAN_COUNT_LIMIT");
    }
    var plans = new ArrayList<ViewpointPlanner.Plan>(input.size());
    for (var plan : input) {
      plans.add(Objects.requireNonNull(plan, "plan"));
    }
    // Natural String order, the same order decode's compareTo check requires.
    plans.sort(Comparator.comparing(ViewpointPlanner.Plan::rootSha256));
    var totalCandidates = 0;
    var totalCells = 0;
    var totalChunks = 0;
    var totalSelections = 0;
    var totalRejections = 0;
    String previousRoot = null;
    for (var plan : plans) {
      // After sorting, equal roots are adjacent, so comparing neighbours finds every duplicate.
      if (previousRoot != null && previousRoot.equals(plan.rootSha256())) {
        throw new IllegalArgumentException("DUPLICATE_VIEWPOINT_PLAN_ROOT");
      }
      totalCandidates = boundedAdd(totalCandidates, plan.candidates().size(),
          MAX_TOTAL_CANDIDATES, "VIEWPOINT_TOTAL_CANDIDATE_COUNT_LIMIT");
      totalSelections = boundedAdd(totalSelections, plan.selections().size(), MAX_TOTAL_SELECTIONS,
          "VIEWPOINT_TOTAL_SELECTION_COUNT_LIMIT");
      totalRejections = boundedAdd(totalRejections, plan.rejections().size(), MAX_TOTAL_REJECTIONS,
          "VIEWPOINT_TOTAL_REJECTION_COUNT_LIMIT");
      for (var candidate : plan.candidates()) {
        // Cells are counted by geometryCellCount, the same value readPlan sums, so the header
        // totals agree between encode and decode.
        totalCells = boundedAdd(totalCells, candidate.platformAuthorization().geometryCellCount(),
            MAX_TOTAL_PLATFORM_CELLS, "VIEWPOINT_TOTAL_PLATFORM_CELL_COUNT_LIMIT");
        totalChunks = boundedAdd(totalChunks, candidate.platformAuthorization().chunks().size(),
            MAX_TOTAL_PLATFORM_CHUNKS, "VIEWPOINT_TOTAL_PLATFORM_CHUNK_COUNT_LIMIT");
      }
      previousRoot = plan.rootSha256();
    }
    return new CanonicalPlans(List.copyOf(plans), totalCandidates, totalCells, totalChunks,
        totalSelections, totalRejections);
  }

  /**
   * The label keeps this hash apart from other uses of CanonicalSha256. The hash covers the plan
   * count, five totals and each plan root in sorted order, so the same plans passed in any order
   * give the same root.
   */
  private static String setRoot(CanonicalPlans canonical) {
    var hash = new CanonicalSha256("dtc-road-network:viewpoint-plan-set:v1")
        .put(canonical.plans.size()).put(canonical.totalCandidates)
        .put(canonical.totalPlatformCells).put(canonical.totalPlatformChunks)
        .put(canonical.totalSelections).put(canonical.totalRejections);
    for (var plan : canonical.plans) {
      hash.put(plan.rootSha256());
    }
    return hash.finish();
  }

  /**
   * The length prefix is a UTF-8 byte count; for example, "é" is one character but two bytes, so
   * it writes 2 and then those two bytes. A null value throws NullPointerException.
   */
  private static void writeText(DataOutputStream output, String value) throws IOException {
    Objects.requireNonNull(value, "text");
    var bytes = value.getBytes(StandardCharsets.UTF_8);
    if (bytes.length > MAX_TEXT_UTF8_BYTES) {
      throw new IllegalArgumentException("VIEWPOINT_TEXT_LENGTH_LIMIT");
    }
    output.writeInt(bytes.length);
    output.write(bytes);
  }

  /**
   * The strict decoder rejects malformed input, and the round-trip check accepts only bytes
   * identical to what writeText would produce for the decoded string.
   */
  private static String readText(DataInputStream input) throws IOException {
    var length = readCount(input, MAX_TEXT_UTF8_BYTES, "VIEWPOINT_TEXT_LENGTH_LIMIT");
    var bytes = input.readNBytes(length);
    if (bytes.length != length) {
      throw new EOFException();
    }
    try {
      var decoded = StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes));
      var value = decoded.toString();
      if (!Arrays.equals(bytes, value.getBytes(StandardCharsets.UTF_8))) {
        throw new IllegalArgumentException("NON_CANONICAL_VIEWPOINT_UTF8");
      }
      return value;
    } catch (CharacterCodingException invalid) {
      throw new IllegalArgumentException("INVALID_VIEWPOINT_UTF8", invalid);
    }
  }

  /**
   * No length prefix: readRoot reads back a fixed 64 ASCII bytes.
   */
  private static void writeRoot(DataOutputStream output, String root) throws IOException {
    requireRoot(root, "INVALID_VIEWPOINT_ROOT");
    output.write(root.getBytes(StandardCharsets.US_ASCII));
  }

  private static String readRoot(DataInputStream input) throws IOException {
    var bytes = input.readNBytes(64);
    if (bytes.length != 64) {
      throw new EOFException();
    }
    // The bytes are validated with isSha256 after conversion to a string.
    var root = new String(bytes, StandardCharsets.US_ASCII);
    requireRoot(root, "INVALID_VIEWPOINT_ROOT");
    return root;
  }

  private static void requireRoot(String root, String reason) {
    if (!CanonicalSha256.isSha256(root)) {
      throw new IllegalArgumentException(reason);
    }
  }

  /**
   * One byte per boolean, 1 or 0; readBoolean rejects any other value, so each boolean has exactly
   * one encoding.
   */
  private static void writeBoolean(DataOutputStream output, boolean value) throws IOException {
    output.writeByte(value ? 1 : 0);
  }

  private static boolean readBoolean(DataInputStream input) throws IOException {
    var value = input.readUnsignedByte();
    if (value != 0 && value != 1) {
      throw new IllegalArgumentException("NON_CANONICAL_VIEWPOINT_BOOLEAN");
    }
    return value == 1;
  }

  /**
   * Reads an unsigned byte from 0 to 255 and rejects any ordinal at or beyond the number of
   * constants, so the format depends on the declaration order of each enum read this way.
   */
  private static <E extends Enum<E>> E readEnum(
      DataInputStream input, Class<E> type, String reason) throws IOException {
    var ordinal = input.readUnsignedByte();
    var values = type.getEnumConstants();
    if (ordinal >= values.length) {
      throw new IllegalArgumentException(reason);
    }
    return values[ordinal];
  }

  /**
   * Negative ints, such as the value -1 that four all-ones bytes read as, are rejected along with
   * anything above the maximum.
   */
  private static int readCount(DataInputStream input, int maximum, String reason)
      throws IOException {
    var value = input.readInt();
    if (value < 0 || value > maximum) {
      throw new IllegalArgumentException(reason);
    }
    return value;
  }

  /**
   * Same as readCount, but zero is also rejected.
   */
  private static int readPositiveCount(DataInputStream input, int maximum, String reason)
      throws IOException {
    var value = readCount(input, maximum, reason);
    if (value == 0) {
      throw new IllegalArgumentException(reason);
    }
    return value;
  }

  /**
   * Tests left > maximum - right instead of left + right > maximum so the check itself cannot
   * overflow; for example, 32000 plus 800 against 32768 fails because 32000 > 31968. A negative
   * right is rejected.
   */
  private static int boundedAdd(int left, int right, int maximum, String reason) {
    if (right < 0 || left > maximum - right) {
      throw new IllegalArgumentException(reason);
    }
    return left + right;
  }

  /**
   * Shared by artifactSha256 and decode: rejects null with NullPointerException, and oversized
   * arrays, before any hashing.
   */
  private static void requireSize(byte[] encoded) {
    Objects.requireNonNull(encoded, "encoded");
    if (encoded.length > MAX_BYTES) {
      throw new IllegalArgumentException("VIEWPOINT_ARTIFACT_SIZE_LIMIT");
    }
  }

  /**
   * Sorted immutable plans plus totals; both encode's header and setRoot read from this one value.
   */
  private record CanonicalPlans(List<ViewpointPlanner.Plan> plans, int totalCandidates,
      int totalPlatformCells, int totalPlatformChunks, int totalSelections, int totalRejections) {
  }

  private record PersistedPlan(ViewpointPlanner.Plan plan, int platformCells, int platformChunks) {
  }

  /**
   * Flat form of a selection whose record equality lets persisted rows be compared directly with
   * replanned ones.
   */
  private record SelectionDescriptor(String candidateId, long score, boolean nameReleased,
      boolean signageReleased, String accessRoot) {
  }

  private record RejectionDescriptor(String candidateId, String reasonCode) {
  }

  /**
   * count is the inherited number of bytes written; checking it before super.write keeps the
   * buffer from ever holding more than maximum bytes.
   */
  private static final class LimitedByteArrayOutputStream extends ByteArrayOutputStream {
    private final int maximum;

    private LimitedByteArrayOutputStream(int maximum) {
      this.maximum = maximum;
    }

    @Override
    public synchronized void write(int value) {
      ensureCapacityFor(1);
      super.write(value);
    }

    @Override
    public synchronized void write(byte[] value, int offset, int length) {
      // Range arguments are checked before the limit, so a bad range gets an index error rather
      // than a size error.
      Objects.checkFromIndexSize(offset, length, value.length);
      ensureCapacityFor(length);
      super.write(value, offset, length);
    }

    private void ensureCapacityFor(int additional) {
      // Written as count > maximum - additional so that a large additional cannot overflow the
      // comparison.
      if (additional < 0 || count > maximum - additional) {
        throw new SizeLimitExceeded();
      }
    }
  }

  /**
   * Unchecked so it can leave write methods that declare no checked exceptions; encode turns it
   * into VIEWPOINT_ARTIFACT_SIZE_LIMIT.
   */
  private static final class SizeLimitExceeded extends RuntimeException {
    private static final long serialVersionUID = 1L;
  }
}
