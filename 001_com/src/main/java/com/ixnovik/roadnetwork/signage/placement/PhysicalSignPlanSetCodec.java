/*
 * Serializes sets of physical-sign placement plans into a big-endian binary artifact and reads
 * them back, either in a plain form or in a form tied to one topology projection and one localized
 * layout plan. Encoding sorts the plans by root, reruns the placement planner on each plan's
 * source requests, derives a binding (set root, topology-reference root and totals), checks the
 * totals against the class caps, and then writes a header followed by each plan. Decoding first
 * checks the digest of the whole artifact and then reads the header. It charges every count it
 * reads to running budgets while rebuilding each plan through the planner, and compares each
 * recomputed root with the stored one. As a last step, the decoded plans are encoded again and
 * must reproduce the input bytes exactly, so each plan set has only one accepted byte form.
 */
package com.ixnovik.roadnetwork.signage.placement;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.signage.PlannedSign;
import com.ixnovik.roadnetwork.signage.SignMount;
import com.ixnovik.roadnetwork.signage.SignTarget;
import com.ixnovik.roadnetwork.signage.TurnArrow;
import com.ixnovik.roadnetwork.signage.junction.localized.LocalizedSignLayout;
import com.ixnovik.roadnetwork.signage.junction.localized.LocalizedSignLayoutPlan;
import com.ixnovik.roadnetwork.signage.junction.physical.TopologyBoundPhysicalSignProjection;
import com.ixnovik.roadnetwork.signage.junction.physical.TopologyBoundPhysicalSignProjectionEntry;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Self-revalidating canonical binary persistence for finite physical-sign plan sets. */
public final class PhysicalSignPlanSetCodec {
  /**
   * Eight-byte ASCII tag that opens every plain artifact; decode compares it with the first eight
   * bytes before reading anything else.
   */
  private static final byte[] MAGIC = "DTCPSGN1".getBytes(StandardCharsets.US_ASCII);
  /**
   * Tag for the topology-bound localized form; it has the same length as MAGIC, so both headers
   * begin with an eight-byte tag followed by a four-byte version.
   */
  private static final byte[] LOCALIZED_MAGIC = "DTCPSGN2".getBytes(StandardCharsets.US_ASCII);
  /**
   * Written after MAGIC and also absorbed into the plain set and topology hashes, so changing it
   * changes every plain root as well as the header.
   */
  public static final int FORMAT_VERSION = 1;
  /**
   * Localized counterpart of FORMAT_VERSION, written after LOCALIZED_MAGIC and absorbed into both
   * localized hashes.
   */
  public static final int LOCALIZED_FORMAT_VERSION = 2;
  /**
   * Upper bound on artifact size, 268,435,456 bytes, enforced by LimitedByteArrayOutputStream
   * while writing and by the size checks before reading.
   */
  public static final int MAX_BYTES = 256 * 1024 * 1024;
  /**
   * Cap on plans per set; it is checked on the input collection, on the declared header count, and
   * again through enforceTotals.
   */
  public static final int MAX_PLANS = 4096;
  /**
   * The MAX_TOTAL caps bound sums across the whole set, not per plan. Decoding range-checks each
   * declared total against its cap before allocating anything, and DecodeBudget keeps its running
   * sums under both the declared value and the cap.
   */
  public static final int MAX_TOTAL_REQUESTS = 16384;
  public static final int MAX_TOTAL_TARGETS = 131072;
  public static final int MAX_TOTAL_PANELS = 65536;
  public static final int MAX_TOTAL_LINES = 262144;
  public static final int MAX_TOTAL_TEXT_CODE_POINTS = 33554432;
  public static final int MAX_TOTAL_STRUCTURE_CELLS = 2097152;
  public static final int MAX_TOTAL_PROBE_CELLS = 4194304;
  public static final int MAX_TOTAL_CHUNKS = 524288;
  /**
   * Geometry references count structure cells plus vehicle, pedestrian and sight-line positions;
   * this total is not written in the header or the binding and is only checked while validating or
   * reading.
   */
  public static final int MAX_TOTAL_GEOMETRY_REFERENCES = 8388608;
  /**
   * Per-string limit on UTF-8 length, applied by writeText and used as the cap on the length
   * prefix in readText.
   */
  public static final int MAX_TEXT_UTF8_BYTES = 2048;

  /**
   * All members are static; the private constructor prevents instances.
   */
  private PhysicalSignPlanSetCodec() {}

  /**
   * Revalidation and sorting run first, then binding and the total caps, then writing, so no bytes
   * are produced for a set that fails any check. A caller who later wants to decode must keep two
   * values: the digest from artifactSha256 over the returned bytes, and the set root from the
   * binding.
   */
  public static byte[] encode(Collection<PhysicalSignPlacementPlan> inputPlans) {
    List<PhysicalSignPlacementPlan> plans = canonicalAndRevalidated(inputPlans);
    PhysicalSignPlanSetBinding binding = bindingForCanonical(plans);
    enforceTotals(binding);
    try {
      // The limited stream throws SizeLimitExceeded as soon as the next write would pass
      // MAX_BYTES, so an oversized set stops midway rather than after the whole buffer has been
      // filled.
      LimitedByteArrayOutputStream bytes = new LimitedByteArrayOutputStream(MAX_BYTES);
      try (DataOutputStream out = new DataOutputStream(bytes)) {
        // Header order must match decode: tag, version, set root, topology root, plan count, then
        // eight totals, each total as a four-byte int.
        out.write(MAGIC);
        out.writeInt(FORMAT_VERSION);
        writeRoot(out, binding.setRootSha256());
        writeRoot(out, binding.topologyReferenceSetRootSha256());
        out.writeInt(binding.planCount());
        out.writeInt(binding.requestCount());
        out.writeInt(binding.targetCount());
        out.writeInt(binding.panelCount());
        out.writeInt(binding.lineCount());
        out.writeInt(binding.textCodePoints());
        out.writeInt(binding.structureCellCount());
        out.writeInt(binding.probeCellCount());
        out.writeInt(binding.chunkCount());
        // Plans are written in the ascending root order produced by canonicalAndRevalidated, which
        // is the strictly increasing order that decode requires.
        for (PhysicalSignPlacementPlan plan : plans) {
          writePlan(out, plan);
        }
      }
      // toByteArray runs after the try-with-resources block has closed and flushed the data
      // stream.
      return bytes.toByteArray();
    } catch (SizeLimitExceeded exception) {
      throw new IllegalArgumentException("PHYSICAL_SIGN_ARTIFACT_SIZE_LIMIT", exception);
    } catch (IOException exception) {
      throw new IllegalStateException("in-memory physical sign encoding failed", exception);
    }
  }

  /**
   * Runs the same validation, binding and cap checks as encode without producing bytes, so the
   * returned roots and totals equal the ones encode would write for the same plans.
   */
  public static PhysicalSignPlanSetBinding bindingOf(
      Collection<PhysicalSignPlacementPlan> inputPlans) {
    PhysicalSignPlanSetBinding binding =
        bindingForCanonical(canonicalAndRevalidated(inputPlans));
    enforceTotals(binding);
    return binding;
  }

  /**
   * Encodes a physical-sign artifact bound to one topology projection and one localized layout
   * plan.
   *
   * <p>The plans are revalidated against the projection and layout plan before encoding. Both
   * source roots are part of the set root.
   */
  public static byte[] encodeTopologyBoundLocalized(
      Collection<PhysicalSignPlacementPlan> inputPlans,
      TopologyBoundPhysicalSignProjection projection,
      LocalizedSignLayoutPlan layoutPlan) {
    // Both sources are required: their roots go into the header ahead of the set root and are also
    // absorbed into both localized hashes.
    Objects.requireNonNull(projection, "projection");
    Objects.requireNonNull(layoutPlan, "layoutPlan");
    // This revalidation replays the topology-bound planner against this projection and layout
    // plan, and also requires the plans together to cover every projection site exactly once.
    List<PhysicalSignPlacementPlan> plans =
        canonicalAndRevalidatedLocalized(inputPlans, projection, layoutPlan);
    PhysicalSignPlanSetBinding binding =
        bindingForCanonicalLocalized(plans, projection, layoutPlan);
    enforceTotals(binding);
    try {
      LimitedByteArrayOutputStream bytes = new LimitedByteArrayOutputStream(MAX_BYTES);
      try (DataOutputStream out = new DataOutputStream(bytes)) {
        // Localized header order: tag, version, projection root, layout root, set root, topology
        // root, plan count, then eight totals; decodeTopologyBoundLocalized reads the fields in
        // this same order.
        out.write(LOCALIZED_MAGIC);
        out.writeInt(LOCALIZED_FORMAT_VERSION);
        writeRoot(out, projection.rootSha256());
        writeRoot(out, layoutPlan.rootSha256());
        writeRoot(out, binding.setRootSha256());
        writeRoot(out, binding.topologyReferenceSetRootSha256());
        out.writeInt(binding.planCount());
        out.writeInt(binding.requestCount());
        out.writeInt(binding.targetCount());
        out.writeInt(binding.panelCount());
        out.writeInt(binding.lineCount());
        out.writeInt(binding.textCodePoints());
        out.writeInt(binding.structureCellCount());
        out.writeInt(binding.probeCellCount());
        out.writeInt(binding.chunkCount());
        // Plan records share writePlan with the plain form; only the header and the hashes differ
        // between the two forms.
        for (PhysicalSignPlacementPlan plan : plans) {
          writePlan(out, plan);
        }
      }
      return bytes.toByteArray();
    } catch (SizeLimitExceeded exception) {
      throw new IllegalArgumentException("PHYSICAL_SIGN_ARTIFACT_SIZE_LIMIT", exception);
    } catch (IOException exception) {
      throw new IllegalStateException("in-memory localized physical sign encoding failed",
          exception);
    }
  }

  /**
   * Localized counterpart of bindingOf: it validates and binds against the given projection and
   * layout plan without encoding. For the same plans its roots differ from those of bindingOf,
   * because the localized hashes use other labels and include both source roots.
   */
  public static PhysicalSignPlanSetBinding bindingOfTopologyBoundLocalized(
      Collection<PhysicalSignPlacementPlan> inputPlans,
      TopologyBoundPhysicalSignProjection projection,
      LocalizedSignLayoutPlan layoutPlan) {
    Objects.requireNonNull(projection, "projection");
    Objects.requireNonNull(layoutPlan, "layoutPlan");
    PhysicalSignPlanSetBinding binding = bindingForCanonicalLocalized(
        canonicalAndRevalidatedLocalized(inputPlans, projection, layoutPlan), projection,
        layoutPlan);
    enforceTotals(binding);
    return binding;
  }

  /**
   * Checks size before hashing, so null, input shorter than the 176-byte plain header, or input
   * over MAX_BYTES is rejected before any digest is computed.
   */
  public static String artifactSha256(byte[] bytes) {
    requireEncodedSize(bytes);
    return CanonicalSha256.bytes(bytes);
  }

  /**
   * The caller supplies the expected artifact digest and set root, plus the vehicle-envelope
   * authorizations that stored requests may reference; any other envelope is refused. On success
   * the plans come back in stored root order, together with a binding recomputed from them.
   */
  public static DecodedPhysicalSignPlanSet decode(
      byte[] bytes,
      String expectedArtifactSha256,
      String expectedSetRootSha256,
      Collection<VerifiedVehicleEnvelope> trustedVehicleEnvelopes) {
    // Both expectations must be well-formed roots before any work starts, so a malformed
    // expectation is reported as a caller error rather than an artifact error.
    if (!CanonicalSha256.isSha256(expectedArtifactSha256)
        || !CanonicalSha256.isSha256(expectedSetRootSha256)) {
      throw new IllegalArgumentException("invalid expected physical sign artifact binding");
    }
    requireEncodedSize(bytes);
    // The digest covers every byte, so a caller who holds the digest from encode time detects any
    // change before parsing begins.
    String actualArtifactSha256 = CanonicalSha256.bytes(bytes);
    if (!actualArtifactSha256.equals(expectedArtifactSha256)) {
      throw new IllegalArgumentException("PHYSICAL_SIGN_ARTIFACT_DIGEST_MISMATCH");
    }
    Map<String, VerifiedVehicleEnvelope> envelopesByRoot =
        trustedVehicleEnvelopeMap(trustedVehicleEnvelopes);

    // IllegalArgumentExceptions thrown inside this block reach the caller unchanged; only
    // IOException and ArithmeticException are wrapped below.
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
      byte[] magic = in.readNBytes(MAGIC.length);
      // Tag and version are checked together, and a mismatch in either gives the same schema
      // error.
      if (!Arrays.equals(magic, MAGIC) || in.readInt() != FORMAT_VERSION) {
        throw new IllegalArgumentException("PHYSICAL_SIGN_ARTIFACT_SCHEMA_MISMATCH");
      }
      // The declared roots are only kept at this point; they are compared after every plan has
      // been rebuilt.
      String declaredSetRoot = readRoot(in, "TRUNCATED_PHYSICAL_SIGN_SET_ROOT");
      String declaredTopologyRoot =
          readRoot(in, "TRUNCATED_PHYSICAL_SIGN_TOPOLOGY_REFERENCE_ROOT");
      // Each count is range-checked before use, so the list capacity below never exceeds
      // MAX_PLANS.
      int planCount = readCount(in, MAX_PLANS, "PHYSICAL_SIGN_PLAN_COUNT_LIMIT");
      // Totals are read in encode's write order: requests, targets, panels, lines, text code
      // points, structure cells, probe cells, chunks.
      DecodeBudget totals = new DecodeBudget(
          readCount(in, MAX_TOTAL_REQUESTS, "PHYSICAL_SIGN_REQUEST_COUNT_LIMIT"),
          readCount(in, MAX_TOTAL_TARGETS, "PHYSICAL_SIGN_TARGET_COUNT_LIMIT"),
          readCount(in, MAX_TOTAL_PANELS, "PHYSICAL_SIGN_PANEL_COUNT_LIMIT"),
          readCount(in, MAX_TOTAL_LINES, "PHYSICAL_SIGN_LINE_COUNT_LIMIT"),
          readCount(in, MAX_TOTAL_TEXT_CODE_POINTS, "PHYSICAL_SIGN_TEXT_COUNT_LIMIT"),
          readCount(in, MAX_TOTAL_STRUCTURE_CELLS, "PHYSICAL_SIGN_STRUCTURE_COUNT_LIMIT"),
          readCount(in, MAX_TOTAL_PROBE_CELLS, "PHYSICAL_SIGN_PROBE_COUNT_LIMIT"),
          readCount(in, MAX_TOTAL_CHUNKS, "PHYSICAL_SIGN_CHUNK_COUNT_LIMIT"));
      List<PhysicalSignPlacementPlan> plans = new ArrayList<>(planCount);
      String previousRoot = null;
      for (int index = 0; index < planCount; index++) {
        // readPlan reruns the planner and checks every stored root, so the plan returned here is a
        // freshly built object, not a view of the stored bytes.
        PhysicalSignPlacementPlan plan = readPlan(in, totals, envelopesByRoot);
        // Chunk counts are not stored per plan; they come from the rebuilt plan and are charged
        // here against the declared chunk total.
        if (!totals.addChunks(plan.chunkCount())) {
          throw new IllegalArgumentException("PHYSICAL_SIGN_CHUNK_COUNT_LIMIT");
        }
        // A strict comparison rejects both out-of-order and repeated plans: with roots A < B < C,
        // only the order A, B, C passes.
        if (previousRoot != null && previousRoot.compareTo(plan.rootSha256()) >= 0) {
          throw new IllegalArgumentException("UNSORTED_OR_DUPLICATE_PHYSICAL_SIGN_PLANS");
        }
        plans.add(plan);
        previousRoot = plan.rootSha256();
      }
      // Any byte after the last plan is rejected, even when everything before it checked out.
      if (in.read() != -1) {
        throw new IllegalArgumentException("TRAILING_PHYSICAL_SIGN_ARTIFACT_BYTES");
      }
      PhysicalSignPlanSetBinding binding = bindingForCanonical(plans);
      // The running sums must equal both the header totals and the totals the binding derives from
      // the rebuilt authorizations. This catches a count that was charged during reading but
      // differs from the authorization's own count.
      if (!totals.exact(binding)) {
        throw new IllegalArgumentException("PHYSICAL_SIGN_ARTIFACT_TOTAL_MISMATCH");
      }
      // The recomputed set root must agree with both the header and the caller's expectation.
      if (!binding.setRootSha256().equals(declaredSetRoot)
          || !binding.setRootSha256().equals(expectedSetRootSha256)) {
        throw new IllegalArgumentException("PHYSICAL_SIGN_SET_ROOT_MISMATCH");
      }
      if (!binding.topologyReferenceSetRootSha256().equals(declaredTopologyRoot)) {
        throw new IllegalArgumentException("PHYSICAL_SIGN_TOPOLOGY_REFERENCE_ROOT_MISMATCH");
      }
      // Re-encoding runs full revalidation and writing again, so any other byte form that still
      // parsed (for example a different field encoding of the same values) fails this comparison.
      if (!Arrays.equals(bytes, encode(plans))) {
        throw new IllegalArgumentException("NON_CANONICAL_PHYSICAL_SIGN_ARTIFACT_BYTES");
      }
      return new DecodedPhysicalSignPlanSet(plans, binding, actualArtifactSha256);
    } catch (EOFException truncated) {
      throw new IllegalArgumentException("TRUNCATED_PHYSICAL_SIGN_ARTIFACT", truncated);
    } catch (IOException | ArithmeticException invalid) {
      throw new IllegalArgumentException("INVALID_PHYSICAL_SIGN_ARTIFACT", invalid);
    }
  }

  /**
   * Performs the same checks as decode, with three additions. The artifact's source roots must
   * equal the given projection and layout plan. Every plan is replanned in topology-bound form.
   * Text counts come from the localized layouts rather than from the sign's targets.
   */
  public static DecodedTopologyBoundPhysicalSignPlanSet decodeTopologyBoundLocalized(
      byte[] bytes,
      String expectedArtifactSha256,
      String expectedSetRootSha256,
      Collection<VerifiedVehicleEnvelope> trustedVehicleEnvelopes,
      TopologyBoundPhysicalSignProjection projection,
      LocalizedSignLayoutPlan layoutPlan) {
    Objects.requireNonNull(projection, "projection");
    Objects.requireNonNull(layoutPlan, "layoutPlan");
    if (!CanonicalSha256.isSha256(expectedArtifactSha256)
        || !CanonicalSha256.isSha256(expectedSetRootSha256)) {
      throw new IllegalArgumentException("invalid expected localized physical sign binding");
    }
    // The localized header holds four roots, so its minimum length is 304 bytes instead of the
    // plain form's 176.
    requireLocalizedEncodedSize(bytes);
    String actualArtifactSha256 = CanonicalSha256.bytes(bytes);
    if (!actualArtifactSha256.equals(expectedArtifactSha256)) {
      throw new IllegalArgumentException("PHYSICAL_SIGN_ARTIFACT_DIGEST_MISMATCH");
    }
    Map<String, VerifiedVehicleEnvelope> envelopesByRoot =
        trustedVehicleEnvelopeMap(trustedVehicleEnvelopes);
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
      byte[] magic = in.readNBytes(LOCALIZED_MAGIC.length);
      if (!Arrays.equals(magic, LOCALIZED_MAGIC)
          || in.readInt() != LOCALIZED_FORMAT_VERSION) {
        throw new IllegalArgumentException("LOCALIZED_PHYSICAL_SIGN_ARTIFACT_SCHEMA_MISMATCH");
      }
      // The source roots come before the set root, so a mismatch with the given sources stops
      // decoding before any plan is read.
      String projectionRoot = readRoot(in, "TRUNCATED_PHYSICAL_SIGN_PROJECTION_ROOT");
      String declaredLayoutRoot = readRoot(in, "TRUNCATED_PHYSICAL_SIGN_LAYOUT_ROOT");
      if (!projectionRoot.equals(projection.rootSha256())
          || !declaredLayoutRoot.equals(layoutPlan.rootSha256())) {
        throw new IllegalArgumentException("LOCALIZED_PHYSICAL_SIGN_SOURCE_ROOT_MISMATCH");
      }
      String declaredSetRoot = readRoot(in, "TRUNCATED_PHYSICAL_SIGN_SET_ROOT");
      String declaredTopologyRoot =
          readRoot(in, "TRUNCATED_PHYSICAL_SIGN_TOPOLOGY_REFERENCE_ROOT");
      int planCount = readCount(in, MAX_PLANS, "PHYSICAL_SIGN_PLAN_COUNT_LIMIT");
      // readDecodeBudget reads the same eight totals, in the same order, as the inline reads in
      // decode.
      DecodeBudget totals = readDecodeBudget(in);
      List<PhysicalSignPlacementPlan> plans = new ArrayList<>(planCount);
      String previousRoot = null;
      for (int index = 0; index < planCount; index++) {
        // readLocalizedPlan also checks each plan's policy root against the layout plan and
        // charges text counts taken from the layouts.
        PhysicalSignPlacementPlan plan = readLocalizedPlan(
            in, totals, envelopesByRoot, projection, layoutPlan);
        if (!totals.addChunks(plan.chunkCount())) {
          throw new IllegalArgumentException("PHYSICAL_SIGN_CHUNK_COUNT_LIMIT");
        }
        if (previousRoot != null && previousRoot.compareTo(plan.rootSha256()) >= 0) {
          throw new IllegalArgumentException("UNSORTED_OR_DUPLICATE_PHYSICAL_SIGN_PLANS");
        }
        plans.add(plan);
        previousRoot = plan.rootSha256();
      }
      if (in.read() != -1) {
        throw new IllegalArgumentException("TRAILING_PHYSICAL_SIGN_ARTIFACT_BYTES");
      }
      // The binding uses the localized hashes, so the set root of a plain artifact made from the
      // same plans cannot pass the check below.
      PhysicalSignPlanSetBinding binding =
          bindingForCanonicalLocalized(plans, projection, layoutPlan);
      if (!totals.exact(binding)) {
        throw new IllegalArgumentException("PHYSICAL_SIGN_ARTIFACT_TOTAL_MISMATCH");
      }
      if (!binding.setRootSha256().equals(declaredSetRoot)
          || !binding.setRootSha256().equals(expectedSetRootSha256)) {
        throw new IllegalArgumentException("PHYSICAL_SIGN_SET_ROOT_MISMATCH");
      }
      if (!binding.topologyReferenceSetRootSha256().equals(declaredTopologyRoot)) {
        throw new IllegalArgumentException("PHYSICAL_SIGN_TOPOLOGY_REFERENCE_ROOT_MISMATCH");
      }
      // Re-encoding in localized form reruns the completeness check, so a set that leaves out any
      // projection site fails here even when every plan decoded on its own.
      if (!Arrays.equals(bytes, encodeTopologyBoundLocalized(plans, projection, layoutPlan))) {
        throw new IllegalArgumentException("NON_CANONICAL_PHYSICAL_SIGN_ARTIFACT_BYTES");
      }
      // The returned source roots are the ones read from the header, which the earlier check has
      // already matched to the given projection and layout plan.
      return new DecodedTopologyBoundPhysicalSignPlanSet(
          plans, binding, actualArtifactSha256, projectionRoot, declaredLayoutRoot);
    } catch (EOFException truncated) {
      throw new IllegalArgumentException("TRUNCATED_PHYSICAL_SIGN_ARTIFACT", truncated);
    } catch (IOException | ArithmeticException invalid) {
      throw new IllegalArgumentException("INVALID_PHYSICAL_SIGN_ARTIFACT", invalid);
    }
  }

  /**
   * Copies, sorts and replays the input and returns an immutable list in ascending root order; an
   * empty collection passes and yields an empty list.
   */
  private static List<PhysicalSignPlacementPlan> canonicalAndRevalidated(
      Collection<PhysicalSignPlacementPlan> inputPlans) {
    Objects.requireNonNull(inputPlans, "inputPlans");
    // The size check runs first. The counter check inside the loop also stops a collection whose
    // iteration yields more elements than size() reported.
    if (inputPlans.size() > MAX_PLANS) {
      throw new IllegalArgumentException("PHYSICAL_SIGN_PLAN_COUNT_LIMIT");
    }
    List<PhysicalSignPlacementPlan> plans = new ArrayList<>(Math.min(inputPlans.size(), MAX_PLANS));
    for (PhysicalSignPlacementPlan plan : inputPlans) {
      if (plans.size() == MAX_PLANS) {
        throw new IllegalArgumentException("PHYSICAL_SIGN_PLAN_COUNT_LIMIT");
      }
      plans.add(Objects.requireNonNull(plan, "plan"));
    }
    // Sorting by root gives the canonical order used for both writing and hashing, and it places
    // duplicates next to each other, which the loop below depends on.
    plans.sort(Comparator.comparing(PhysicalSignPlacementPlan::rootSha256));
    List<PhysicalSignPlacementPlan> canonical = List.copyOf(plans);
    String previous = null;
    long geometryReferences = 0L;
    for (PhysicalSignPlacementPlan plan : canonical) {
      if (plan.rootSha256().equals(previous)) {
        throw new IllegalArgumentException("DUPLICATE_PHYSICAL_SIGN_PLAN");
      }
      // The planner is replayed with the plan's own policy and limits over the source requests of
      // its authorizations. The plan is kept only if the planner accepts it and reproduces the
      // same root, so a plan object that disagrees with its own requests is refused.
      PhysicalSignPlacementResult planned =
          new PhysicalSignPlacementPlanner(plan.policy(), plan.limits()).plan(plan.authorizations()
              .stream()
              .map(PhysicalSignPlacementAuthorization::sourceRequest)
              .toList());
      if (!planned.accepted()
          || !planned.plan().orElseThrow().rootSha256().equals(plan.rootSha256())) {
        throw new IllegalArgumentException("INVALID_PHYSICAL_SIGN_PLAN_CAPABILITY");
      }
      for (PhysicalSignPlacementAuthorization authorization : plan.authorizations()) {
        PhysicalSignGeometry geometry = authorization.geometry();
        // Sums structure, vehicle, pedestrian and sight-line cells over all authorizations in a
        // long, using addExact; for example, 10 structure, 200 vehicle, 50 pedestrian and 40
        // sight-line cells add 300.
        geometryReferences = Math.addExact(geometryReferences,
            geometry.structureCells().size() + (long) geometry.vehicleEnvelopeCells().size()
                + geometry.pedestrianEnvelopeCells().size() + geometry.sightLineCells().size());
        if (geometryReferences > MAX_TOTAL_GEOMETRY_REFERENCES) {
          throw new IllegalArgumentException("PHYSICAL_SIGN_GEOMETRY_REFERENCE_LIMIT");
        }
      }
      previous = plan.rootSha256();
    }
    return canonical;
  }

  /**
   * Unlike the plain form, this rejects an empty collection, and it also requires that the
   * collection's size stays the same while it is copied.
   */
  private static List<PhysicalSignPlacementPlan> canonicalAndRevalidatedLocalized(
      Collection<PhysicalSignPlacementPlan> inputPlans,
      TopologyBoundPhysicalSignProjection projection,
      LocalizedSignLayoutPlan layoutPlan) {
    Objects.requireNonNull(inputPlans, "inputPlans");
    int inputSize = inputPlans.size();
    if (inputSize <= 0 || inputSize > MAX_PLANS) {
      throw new IllegalArgumentException("PHYSICAL_SIGN_PLAN_COUNT_LIMIT");
    }
    List<PhysicalSignPlacementPlan> plans = new ArrayList<>(inputSize);
    for (PhysicalSignPlacementPlan plan : inputPlans) {
      // Yielding more elements than the size read at entry means the collection changed during
      // iteration, and it is rejected as unstable.
      if (plans.size() >= inputSize || plans.size() >= MAX_PLANS) {
        throw new IllegalArgumentException("UNSTABLE_PHYSICAL_SIGN_PLAN_COLLECTION");
      }
      plans.add(Objects.requireNonNull(plan, "plan"));
    }
    // Both the copied count and a fresh size() must still equal the size read at entry.
    if (plans.size() != inputSize || inputPlans.size() != inputSize) {
      throw new IllegalArgumentException("UNSTABLE_PHYSICAL_SIGN_PLAN_COLLECTION");
    }
    plans.sort(Comparator.comparing(PhysicalSignPlacementPlan::rootSha256));
    List<PhysicalSignPlacementPlan> canonical = List.copyOf(plans);
    String previous = null;
    long geometryReferences = 0L;
    HashSet<String> replayedSiteIds = new HashSet<>();
    for (PhysicalSignPlacementPlan plan : canonical) {
      if (plan.rootSha256().equals(previous)) {
        throw new IllegalArgumentException("DUPLICATE_PHYSICAL_SIGN_PLAN");
      }
      // Each plan must carry both optional source roots, and they must equal this projection's and
      // this layout plan's roots; an absent root fails in the same way as a different one.
      if (plan.topologyProjectionRootSha256()
              .filter(projection.rootSha256()::equals)
              .isEmpty()
          || plan.localizedLayoutPlanRootSha256()
              .filter(layoutPlan.rootSha256()::equals)
              .isEmpty()) {
        throw new IllegalArgumentException("LOCALIZED_PHYSICAL_SIGN_PLAN_BINDING_MISMATCH");
      }
      List<PhysicalSignPlacementRequest> sourceRequests = plan.authorizations().stream()
          .map(PhysicalSignPlacementAuthorization::sourceRequest)
          .toList();
      PhysicalSignPlacementResult planned =
          new PhysicalSignPlacementPlanner(plan.policy(), plan.limits())
              .planTopologyBoundLocalized(sourceRequests, projection, layoutPlan);
      if (!planned.accepted()
          || !planned.plan().orElseThrow().rootSha256().equals(plan.rootSha256())) {
        throw new IllegalArgumentException("INVALID_LOCALIZED_PHYSICAL_SIGN_PLAN_CAPABILITY");
      }
      for (PhysicalSignPlacementAuthorization authorization : plan.authorizations()) {
        // Site ids must be unique across every plan of the set, not only within one plan.
        if (!replayedSiteIds.add(authorization.sign().siteId())) {
          throw new IllegalArgumentException("DUPLICATE_LOCALIZED_PHYSICAL_SIGN_SITE");
        }
        PhysicalSignGeometry geometry = authorization.geometry();
        geometryReferences = Math.addExact(geometryReferences,
            geometry.structureCells().size() + (long) geometry.vehicleEnvelopeCells().size()
                + geometry.pedestrianEnvelopeCells().size() + geometry.sightLineCells().size());
        if (geometryReferences > MAX_TOTAL_GEOMETRY_REFERENCES) {
          throw new IllegalArgumentException("PHYSICAL_SIGN_GEOMETRY_REFERENCE_LIMIT");
        }
      }
      previous = plan.rootSha256();
    }
    // After replay, the sites must match the projection exactly: the same count as the projection
    // entries and as the layouts, with every entry's site present. For example, 3 entries, 3
    // layouts and sites {a, b, c} pass, while sites {a, b} fail.
    if (replayedSiteIds.size() != projection.entries().size()
        || replayedSiteIds.size() != layoutPlan.layouts().size()
        || projection.entries().stream().anyMatch(
            entry -> !replayedSiteIds.contains(entry.siteId()))) {
      throw new IllegalArgumentException("INCOMPLETE_LOCALIZED_PHYSICAL_SIGN_SET");
    }
    return canonical;
  }

  /**
   * Expects the list to be in canonical order already: the set hash depends on the order of the
   * plan roots, and the topology hash on the order of the authorizations. Totals are summed with
   * addExact, so an overflow throws ArithmeticException.
   */
  private static PhysicalSignPlanSetBinding bindingForCanonical(
      List<PhysicalSignPlacementPlan> plans) {
    int requests = 0;
    int targets = 0;
    int panels = 0;
    int lines = 0;
    int text = 0;
    int structure = 0;
    int probes = 0;
    int chunks = 0;
    // The topology hash begins with a label and the version, absorbs each authorization's
    // cross-binding root, and ends with the request count.
    CanonicalSha256 topology = new CanonicalSha256(
        "dtc-road-network:physical-sign-topology-reference-set:v1").put((long) FORMAT_VERSION);
    // The set hash begins with a label, the version and the plan count, then absorbs each plan
    // root; the totals and the topology root are added after the loop.
    CanonicalSha256 set = new CanonicalSha256("dtc-road-network:physical-sign-plan-set:v1")
        .put((long) FORMAT_VERSION)
        .put(plans.size());
    for (PhysicalSignPlacementPlan plan : plans) {
      set.put(plan.rootSha256());
      requests = Math.addExact(requests, plan.authorizations().size());
      // Chunk counts come from the plan itself rather than from its authorizations.
      chunks = Math.addExact(chunks, plan.chunkCount());
      for (PhysicalSignPlacementAuthorization authorization : plan.authorizations()) {
        topology.put(authorization.requiredTopologyCrossBindingRootSha256());
        targets = Math.addExact(targets, authorization.sign().targets().size());
        panels = Math.addExact(panels, authorization.panelCount());
        lines = Math.addExact(lines, authorization.lineCount());
        text = Math.addExact(text, authorization.textCodePoints());
        structure = Math.addExact(structure, authorization.geometry().structureCells().size());
        // Probe cells are counted from each source request's probe snapshot.
        probes = Math.addExact(probes, authorization.sourceRequest().probeSnapshot().cells().size());
      }
    }
    // The topology root is finished first because the set hash absorbs it last, so a change in any
    // cross-binding root changes both roots.
    String topologyRoot = topology.put(requests).finish();
    set.put(requests)
        .put(targets)
        .put(panels)
        .put(lines)
        .put(text)
        .put(structure)
        .put(probes)
        .put(chunks)
        .put(topologyRoot);
    return new PhysicalSignPlanSetBinding(
        set.finish(), topologyRoot, plans.size(), requests, targets, panels, lines, text,
        structure, probes, chunks);
  }

  /**
   * Computed the same way as bindingForCanonical, but with other labels, the localized version,
   * and the projection and layout roots absorbed into both hashes, so the same plans give
   * different roots in the two forms.
   */
  private static PhysicalSignPlanSetBinding bindingForCanonicalLocalized(
      List<PhysicalSignPlacementPlan> plans,
      TopologyBoundPhysicalSignProjection projection,
      LocalizedSignLayoutPlan layoutPlan) {
    int requests = 0;
    int targets = 0;
    int panels = 0;
    int lines = 0;
    int text = 0;
    int structure = 0;
    int probes = 0;
    int chunks = 0;
    CanonicalSha256 topology = new CanonicalSha256(
        "dtc-road-network:physical-sign-topology-reference-set:v2-localized")
        .put((long) LOCALIZED_FORMAT_VERSION)
        .put(projection.rootSha256())
        .put(layoutPlan.rootSha256());
    CanonicalSha256 set = new CanonicalSha256("dtc-road-network:physical-sign-plan-set:v2-localized")
        .put((long) LOCALIZED_FORMAT_VERSION)
        .put(projection.rootSha256())
        .put(layoutPlan.rootSha256())
        .put(plans.size());
    for (PhysicalSignPlacementPlan plan : plans) {
      set.put(plan.rootSha256());
      requests = Math.addExact(requests, plan.authorizations().size());
      chunks = Math.addExact(chunks, plan.chunkCount());
      for (PhysicalSignPlacementAuthorization authorization : plan.authorizations()) {
        topology.put(authorization.requiredTopologyCrossBindingRootSha256());
        targets = Math.addExact(targets, authorization.sign().targets().size());
        panels = Math.addExact(panels, authorization.panelCount());
        lines = Math.addExact(lines, authorization.lineCount());
        text = Math.addExact(text, authorization.textCodePoints());
        structure = Math.addExact(structure, authorization.geometry().structureCells().size());
        probes = Math.addExact(probes,
            authorization.sourceRequest().probeSnapshot().cells().size());
      }
    }
    String topologyRoot = topology.put(requests).finish();
    set.put(requests)
        .put(targets)
        .put(panels)
        .put(lines)
        .put(text)
        .put(structure)
        .put(probes)
        .put(chunks)
        .put(topologyRoot);
    return new PhysicalSignPlanSetBinding(
        set.finish(), topologyRoot, plans.size(), requests, targets, panels, lines, text,
        structure, probes, chunks);
  }

  /**
   * Runs after the binding is computed, so encoding never writes a header total that decode's
   * readCount caps would reject.
   */
  private static void enforceTotals(PhysicalSignPlanSetBinding binding) {
    if (binding.planCount() > MAX_PLANS
        || binding.requestCount() > MAX_TOTAL_REQUESTS
        || binding.targetCount() > MAX_TOTAL_TARGETS
        || binding.panelCount() > MAX_TOTAL_PANELS
        || binding.lineCount() > MAX_TOTAL_LINES
        || binding.textCodePoints() > MAX_TOTAL_TEXT_CODE_POINTS
        || binding.structureCellCount() > MAX_TOTAL_STRUCTURE_CELLS
        || binding.probeCellCount() > MAX_TOTAL_PROBE_CELLS
        || binding.chunkCount() > MAX_TOTAL_CHUNKS) {
      throw new IllegalArgumentException("PHYSICAL_SIGN_ARTIFACT_TOTAL_LIMIT");
    }
  }

  /**
   * A plan record holds the policy, the limits, the plan root and the request count, followed by
   * each request and its authorization root, interleaved in the order readPlan's loop expects.
   */
  private static void writePlan(DataOutputStream out, PhysicalSignPlacementPlan plan)
      throws IOException {
    writePolicy(out, plan.policy());
    writeLimits(out, plan.limits());
    writeRoot(out, plan.rootSha256());
    out.writeInt(plan.authorizations().size());
    for (PhysicalSignPlacementAuthorization authorization : plan.authorizations()) {
      writeRequest(out, authorization.sourceRequest());
      writeRoot(out, authorization.rootSha256());
    }
  }

  /**
   * Reads one plan record and charges its counts both to the set-wide totals and to a per-plan
   * budget built from the plan's own limits. It then rebuilds the plan with the planner and checks
   * the plan root, and each authorization root by position.
   */
  private static PhysicalSignPlacementPlan readPlan(
      DataInputStream in,
      DecodeBudget totals,
      Map<String, VerifiedVehicleEnvelope> envelopesByRoot)
      throws IOException {
    PhysicalSignPlacementPolicy policy = readPolicy(in);
    PhysicalSignPlacementLimits limits = readLimits(in);
    String declaredPlanRoot = readRoot(in, "TRUNCATED_PHYSICAL_SIGN_PLAN_ROOT");
    // The per-plan request cap is the smaller of the stored limit and the set cap; a negative
    // stored maxRequests makes every count fail.
    int requestCount = readCount(in, Math.min(limits.maxRequests(), MAX_TOTAL_REQUESTS),
        "PHYSICAL_SIGN_PLAN_REQUEST_LIMIT");
    // Zero requests are rejected, as is a count that would push past the declared or the global
    // request total.
    if (requestCount == 0 || !totals.addRequests(requestCount)) {
      throw new IllegalArgumentException("PHYSICAL_SIGN_REQUEST_COUNT_LIMIT");
    }
    PlanBudget planBudget = new PlanBudget(limits);
    List<PhysicalSignPlacementRequest> requests = new ArrayList<>(requestCount);
    List<String> authorizationRoots = new ArrayList<>(requestCount);
    PhysicalSignPlacementRequest previous = null;
    for (int index = 0; index < requestCount; index++) {
      PhysicalSignPlacementRequest request =
          readRequest(in, policy, totals, planBudget, envelopesByRoot);
      // Requests must be strictly increasing under CANONICAL_ORDER, which also rules out
      // duplicates.
      if (previous != null
          && PhysicalSignPlacementRequest.CANONICAL_ORDER.compare(previous, request) >= 0) {
        throw new IllegalArgumentException("UNSORTED_OR_DUPLICATE_PHYSICAL_SIGN_REQUESTS");
      }
      requests.add(request);
      // Each authorization root follows its request in the stream and is kept by index for the
      // comparison after replanning.
      authorizationRoots.add(readRoot(in, "TRUNCATED_PHYSICAL_SIGN_AUTHORIZATION_ROOT"));
      previous = request;
    }
    // The plan is rebuilt only from the decoded requests; the planner's failure text is appended
    // to the error.
    PhysicalSignPlacementResult planned =
        new PhysicalSignPlacementPlanner(policy, limits).plan(requests);
    if (!planned.accepted()) {
      throw new IllegalArgumentException("INVALID_REOPENED_PHYSICAL_SIGN_PLAN:"
          + planned.failure());
    }
    PhysicalSignPlacementPlan plan = planned.plan().orElseThrow();
    if (!plan.rootSha256().equals(declaredPlanRoot)) {
      throw new IllegalArgumentException("PHYSICAL_SIGN_PLAN_ROOT_MISMATCH");
    }
    for (int index = 0; index < plan.authorizations().size(); index++) {
      if (!plan.authorizations().get(index).rootSha256().equals(authorizationRoots.get(index))) {
        throw new IllegalArgumentException("PHYSICAL_SIGN_AUTHORIZATION_ROOT_MISMATCH");
      }
    }
    return plan;
  }

  /**
   * Uses the same record layout as readPlan, with three differences: the policy root must equal
   * the layout plan's physical-sign policy root, requests are read with the projection and layout
   * for their text counts, and the plan is rebuilt with planTopologyBoundLocalized.
   */
  private static PhysicalSignPlacementPlan readLocalizedPlan(
      DataInputStream in,
      DecodeBudget totals,
      Map<String, VerifiedVehicleEnvelope> envelopesByRoot,
      TopologyBoundPhysicalSignProjection projection,
      LocalizedSignLayoutPlan layoutPlan) throws IOException {
    PhysicalSignPlacementPolicy policy = readPolicy(in);
    PhysicalSignPlacementLimits limits = readLimits(in);
    // The policy check comes right after the policy and limits are read, before any request is
    // decoded.
    if (!policy.rootSha256().equals(layoutPlan.physicalSignPolicyRootSha256())) {
      throw new IllegalArgumentException("LOCALIZED_PHYSICAL_SIGN_POLICY_MISMATCH");
    }
    String declaredPlanRoot = readRoot(in, "TRUNCATED_PHYSICAL_SIGN_PLAN_ROOT");
    int requestCount = readCount(in, Math.min(limits.maxRequests(), MAX_TOTAL_REQUESTS),
        "PHYSICAL_SIGN_PLAN_REQUEST_LIMIT");
    if (requestCount == 0 || !totals.addRequests(requestCount)) {
      throw new IllegalArgumentException("PHYSICAL_SIGN_REQUEST_COUNT_LIMIT");
    }
    PlanBudget planBudget = new PlanBudget(limits);
    List<PhysicalSignPlacementRequest> requests = new ArrayList<>(requestCount);
    List<String> authorizationRoots = new ArrayList<>(requestCount);
    PhysicalSignPlacementRequest previous = null;
    for (int index = 0; index < requestCount; index++) {
      PhysicalSignPlacementRequest request = readRequest(
          in, policy, totals, planBudget, envelopesByRoot, projection, layoutPlan);
      if (previous != null
          && PhysicalSignPlacementRequest.CANONICAL_ORDER.compare(previous, request) >= 0) {
        throw new IllegalArgumentException("UNSORTED_OR_DUPLICATE_PHYSICAL_SIGN_REQUESTS");
      }
      requests.add(request);
      authorizationRoots.add(readRoot(in, "TRUNCATED_PHYSICAL_SIGN_AUTHORIZATION_ROOT"));
      previous = request;
    }
    PhysicalSignPlacementResult planned =
        new PhysicalSignPlacementPlanner(policy, limits)
            .planTopologyBoundLocalized(requests, projection, layoutPlan);
    if (!planned.accepted()) {
      throw new IllegalArgumentException("INVALID_REOPENED_LOCALIZED_PHYSICAL_SIGN_PLAN:"
          + planned.failure());
    }
    PhysicalSignPlacementPlan plan = planned.plan().orElseThrow();
    if (!plan.rootSha256().equals(declaredPlanRoot)) {
      throw new IllegalArgumentException("PHYSICAL_SIGN_PLAN_ROOT_MISMATCH");
    }
    for (int index = 0; index < plan.authorizations().size(); index++) {
      if (!plan.authorizations().get(index).rootSha256().equals(authorizationRoots.get(index))) {
        throw new IllegalArgumentException("PHYSICAL_SIGN_AUTHORIZATION_ROOT_MISMATCH");
      }
    }
    return plan;
  }

  /**
   * Writes fourteen ints in a fixed order; readPolicy passes them to the constructor by position,
   * so the constructor's parameter order must match this write order.
   */
  private static void writePolicy(DataOutputStream out, PhysicalSignPlacementPolicy policy)
      throws IOException {
    out.writeInt(policy.maxLineCodePoints());
    out.writeInt(policy.maxLinesPerPanel());
    out.writeInt(policy.maxPanelsPerSign());
    out.writeInt(policy.maxTextCodePointsPerSign());
    out.writeInt(policy.vehicleHalfWidthBlocks());
    out.writeInt(policy.vehicleClearanceBlocks());
    out.writeInt(policy.pedestrianLateralOffsetBlocks());
    out.writeInt(policy.pedestrianClearanceBlocks());
    out.writeInt(policy.roadsideLateralOffsetBlocks());
    out.writeInt(policy.gantryHalfSpanBlocks());
    out.writeInt(policy.sightDistanceBlocks());
    out.writeInt(policy.longitudinalEnvelopeHalfLengthBlocks());
    out.writeInt(policy.panelWidthBlocks());
    out.writeInt(policy.panelHeightBlocks());
  }

  /**
   * Reads the fourteen ints in writePolicy order; no range checks are made in this method.
   */
  private static PhysicalSignPlacementPolicy readPolicy(DataInputStream in) throws IOException {
    return new PhysicalSignPlacementPolicy(
        in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(),
        in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(),
        in.readInt(), in.readInt());
  }

  /**
   * Writes eight ints and then one long, 40 bytes in all; readLimits reads the same sequence and
   * passes it to the constructor by position.
   */
  private static void writeLimits(DataOutputStream out, PhysicalSignPlacementLimits limits)
      throws IOException {
    out.writeInt(limits.maxRequests());
    out.writeInt(limits.maxTargets());
    out.writeInt(limits.maxPanels());
    out.writeInt(limits.maxLines());
    out.writeInt(limits.maxTextCodePoints());
    out.writeInt(limits.maxStructureCells());
    out.writeInt(limits.maxProbeCells());
    out.writeInt(limits.maxChunks());
    out.writeLong(limits.maxProbeChecks());
  }

  private static PhysicalSignPlacementLimits readLimits(DataInputStream in) throws IOException {
    return new PhysicalSignPlacementLimits(
        in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(),
        in.readInt(), in.readInt(), in.readLong());
  }

  /**
   * Write order: sign, purpose, anchor, decision point, travel, facing and road-side ordinals,
   * geometry, probe snapshot, envelope flag with descriptor, and finally the request root. Each
   * enum is stored as one byte holding its ordinal.
   */
  private static void writeRequest(
      DataOutputStream out, PhysicalSignPlacementRequest request) throws IOException {
    writeSign(out, request.sign());
    out.writeByte(request.purpose().ordinal());
    writePosition(out, request.anchor());
    writePosition(out, request.decisionPoint());
    out.writeByte(request.travelDirection().ordinal());
    out.writeByte(request.facingDirection().ordinal());
    out.writeByte(request.roadSide().ordinal());
    writeGeometry(out, request.geometry());
    writeSnapshot(out, request.probeSnapshot());
    // The presence byte is 0 or 1; when it is 1, the sign id and four roots follow.
    writeBoolean(out, request.verifiedVehicleEnvelope().isPresent());
    if (request.verifiedVehicleEnvelope().isPresent()) {
      VerifiedVehicleEnvelope envelope = request.verifiedVehicleEnvelope().orElseThrow();
      writeText(out, envelope.signId());
      writeRoot(out, envelope.geometryRootSha256());
      writeRoot(out, envelope.vehicleEnvelopeRootSha256());
      writeRoot(out, envelope.issuerRootSha256());
      writeRoot(out, envelope.rootSha256());
    }
    writeRoot(out, request.rootSha256());
  }

  /**
   * Plain overload: the null projection and layout plan select the target-derived text counts in
   * the full overload.
   */
  private static PhysicalSignPlacementRequest readRequest(
      DataInputStream in,
      PhysicalSignPlacementPolicy policy,
      DecodeBudget totals,
      PlanBudget planBudget,
      Map<String, VerifiedVehicleEnvelope> envelopesByRoot)
      throws IOException {
    return readRequest(
        in, policy, totals, planBudget, envelopesByRoot, null, null);
  }

  /**
   * Fields are read in writeRequest order. The vehicle envelope is never built from stored bytes:
   * it is looked up in the caller's envelope map by its authorization root, must match every
   * stored descriptor field, and that map's instance is the one placed in the request.
   */
  private static PhysicalSignPlacementRequest readRequest(
      DataInputStream in,
      PhysicalSignPlacementPolicy policy,
      DecodeBudget totals,
      PlanBudget planBudget,
      Map<String, VerifiedVehicleEnvelope> envelopesByRoot,
      TopologyBoundPhysicalSignProjection projection,
      LocalizedSignLayoutPlan layoutPlan) throws IOException {
    PlannedSign sign = readSign(in, totals, planBudget);
    PhysicalSignPurpose purpose = enumValue(PhysicalSignPurpose.class, in.readUnsignedByte(),
        "UNKNOWN_PHYSICAL_SIGN_PURPOSE");
    RoadPosition anchor = readPosition(in);
    RoadPosition decision = readPosition(in);
    CardinalDirection travel = enumValue(CardinalDirection.class, in.readUnsignedByte(),
        "UNKNOWN_PHYSICAL_SIGN_DIRECTION");
    CardinalDirection facing = enumValue(CardinalDirection.class, in.readUnsignedByte(),
        "UNKNOWN_PHYSICAL_SIGN_FACING");
    PhysicalSignRoadSide roadSide = enumValue(PhysicalSignRoadSide.class, in.readUnsignedByte(),
        "UNKNOWN_PHYSICAL_SIGN_ROAD_SIDE");
    PhysicalSignGeometry geometry = readGeometry(in, totals, planBudget);
    PhysicalSignProbeSnapshot probe = readSnapshot(in, totals, planBudget);
    VerifiedVehicleEnvelope verifiedVehicleEnvelope = null;
    if (readBoolean(in)) {
      String signId = readText(in);
      String geometryRoot = readRoot(in, "TRUNCATED_VEHICLE_GEOMETRY_ROOT");
      String envelopeRoot = readRoot(in, "TRUNCATED_VEHICLE_ENVELOPE_ROOT");
      String issuerRoot = readRoot(in, "TRUNCATED_VEHICLE_ISSUER_ROOT");
      String authorizationRoot = readRoot(in, "TRUNCATED_VEHICLE_AUTHORIZATION_ROOT");
      verifiedVehicleEnvelope = envelopesByRoot.get(authorizationRoot);
      if (verifiedVehicleEnvelope == null
          || !verifiedVehicleEnvelope.matchesDescriptor(
              signId, geometryRoot, envelopeRoot, issuerRoot, authorizationRoot)) {
        throw new IllegalArgumentException("UNTRUSTED_VEHICLE_ENVELOPE_AUTHORIZATION");
      }
    }
    // The request is rebuilt from its decoded parts, and its root must equal the stored one.
    String declaredRequestRoot = readRoot(in, "TRUNCATED_PHYSICAL_SIGN_REQUEST_ROOT");
    PhysicalSignPlacementRequest request = new PhysicalSignPlacementRequest(
        sign, purpose, anchor, decision, travel, facing, roadSide, geometry, probe,
        verifiedVehicleEnvelope);
    if (!request.rootSha256().equals(declaredRequestRoot)) {
      throw new IllegalArgumentException("PHYSICAL_SIGN_REQUEST_ROOT_MISMATCH");
    }
    // Text counts are charged only after the request root matches, first to the set totals and
    // then to the plan budget; a refusal from either stops decoding.
    TextCounts text;
    if (projection == null) {
      text = textCounts(sign, policy);
    } else {
      text = localizedTextCounts(
          sign, policy, projection, Objects.requireNonNull(layoutPlan, "layoutPlan"));
    }
    if (!totals.addText(text) || !planBudget.addText(text)) {
      throw new IllegalArgumentException("PHYSICAL_SIGN_TEXT_COUNT_LIMIT");
    }
    return request;
  }

  /**
   * Keys the caller's envelopes by root, with at most MAX_TOTAL_REQUESTS entries. The size check
   * and the iteration counter both enforce that cap; the counter also covers a collection that
   * yields more elements than size() reported. Null entries and repeated roots are rejected, and
   * the returned map is immutable.
   */
  private static Map<String, VerifiedVehicleEnvelope> trustedVehicleEnvelopeMap(
      Collection<VerifiedVehicleEnvelope> envelopes) {
    Objects.requireNonNull(envelopes, "trustedVehicleEnvelopes");
    if (envelopes.size() > MAX_TOTAL_REQUESTS) {
      throw new IllegalArgumentException("TRUSTED_VEHICLE_ENVELOPE_COUNT_LIMIT");
    }
    Map<String, VerifiedVehicleEnvelope> result = new HashMap<>();
    int inspected = 0;
    for (VerifiedVehicleEnvelope envelope : envelopes) {
      inspected++;
      if (inspected > MAX_TOTAL_REQUESTS) {
        throw new IllegalArgumentException("TRUSTED_VEHICLE_ENVELOPE_COUNT_LIMIT");
      }
      Objects.requireNonNull(envelope, "trustedVehicleEnvelope");
      if (result.put(envelope.rootSha256(), envelope) != null) {
        throw new IllegalArgumentException("DUPLICATE_TRUSTED_VEHICLE_ENVELOPE");
      }
    }
    return Map.copyOf(result);
  }

  /**
   * Writes five text fields, two enum bytes, the target count, and then the targets in list order;
   * decode requires that order to be strictly increasing under SignTarget.CANONICAL_ORDER.
   */
  private static void writeSign(DataOutputStream out, PlannedSign sign) throws IOException {
    writeText(out, sign.id());
    writeText(out, sign.siteId());
    writeText(out, sign.dimension());
    writeText(out, sign.junctionNodeId());
    writeText(out, sign.approachEdgeId());
    out.writeByte(sign.roadClass().ordinal());
    out.writeByte(sign.mount().ordinal());
    out.writeInt(sign.targets().size());
    for (SignTarget target : sign.targets()) {
      writeTarget(out, target);
    }
  }

  private static PlannedSign readSign(
      DataInputStream in, DecodeBudget totals, PlanBudget planBudget) throws IOException {
    String id = readText(in);
    String siteId = readText(in);
    String dimension = readText(in);
    String junctionNodeId = readText(in);
    String approachEdgeId = readText(in);
    RoadClass roadClass = enumValue(RoadClass.class, in.readUnsignedByte(),
        "UNKNOWN_PHYSICAL_SIGN_ROAD_CLASS");
    SignMount mount = enumValue(SignMount.class, in.readUnsignedByte(),
        "UNKNOWN_PHYSICAL_SIGN_MOUNT");
    // The per-sign cap is 32768, the smaller of 32768 and 131072. Zero targets are rejected, and
    // the count is charged to both budgets before any target is read.
    int targetCount = readCount(in,
        Math.min(32768, MAX_TOTAL_TARGETS), "PHYSICAL_SIGN_TARGET_COUNT_LIMIT");
    if (targetCount == 0 || !totals.addTargets(targetCount) || !planBudget.addTargets(targetCount)) {
      throw new IllegalArgumentException("PHYSICAL_SIGN_TARGET_COUNT_LIMIT");
    }
    List<SignTarget> targets = new ArrayList<>(targetCount);
    SignTarget previous = null;
    for (int index = 0; index < targetCount; index++) {
      SignTarget target = readTarget(in);
      // Strict ordering rejects targets that are out of order or repeated.
      if (previous != null && SignTarget.CANONICAL_ORDER.compare(previous, target) >= 0) {
        throw new IllegalArgumentException("UNSORTED_OR_DUPLICATE_PHYSICAL_SIGN_TARGETS");
      }
      targets.add(target);
      previous = target;
    }
    return new PlannedSign(
        id, siteId, dimension, junctionNodeId, approachEdgeId, roadClass, mount, targets);
  }

  /**
   * Writes the destination id, the display name, an optional biome name after a presence byte, the
   * distance as a long, the arrow ordinal, the next edge id and the path digest as a root.
   */
  private static void writeTarget(DataOutputStream out, SignTarget target) throws IOException {
    writeText(out, target.destinationNodeId());
    writeText(out, target.destinationDisplayName());
    writeBoolean(out, target.biomeDisplayName().isPresent());
    if (target.biomeDisplayName().isPresent()) {
      writeText(out, target.biomeDisplayName().orElseThrow());
    }
    out.writeLong(target.distanceBlocks());
    out.writeByte(target.arrow().ordinal());
    writeText(out, target.nextEdgeId());
    writeRoot(out, target.pathDigest());
  }

  private static SignTarget readTarget(DataInputStream in) throws IOException {
    String destinationNodeId = readText(in);
    String displayName = readText(in);
    Optional<String> biomeName = readBoolean(in) ? Optional.of(readText(in)) : Optional.empty();
    long distance = in.readLong();
    TurnArrow arrow = enumValue(TurnArrow.class, in.readUnsignedByte(),
        "UNKNOWN_PHYSICAL_SIGN_ARROW");
    String nextEdgeId = readText(in);
    String pathDigest = readRoot(in, "TRUNCATED_PHYSICAL_SIGN_PATH_ROOT");
    SignTarget target = new SignTarget(destinationNodeId, displayName, biomeName, distance, arrow,
        nextEdgeId, pathDigest);
    // The target must keep exactly the display strings that were read; if the SignTarget
    // constructor stores a different display name or biome, the bytes are rejected as
    // non-canonical.
    if (!target.destinationDisplayName().equals(displayName)
        || !target.biomeDisplayName().equals(biomeName)) {
      throw new IllegalArgumentException("NON_CANONICAL_PHYSICAL_SIGN_DISPLAY_TEXT");
    }
    return target;
  }

  /**
   * Writes the geometry root first, then each structure cell's position and role byte, then three
   * count-prefixed position lists: vehicle, pedestrian and sight line.
   */
  private static void writeGeometry(DataOutputStream out, PhysicalSignGeometry geometry)
      throws IOException {
    writeRoot(out, geometry.rootSha256());
    out.writeInt(geometry.structureCells().size());
    for (SignStructureCell cell : geometry.structureCells()) {
      writePosition(out, cell.position());
      out.writeByte(cell.role().ordinal());
    }
    writePositions(out, geometry.vehicleEnvelopeCells());
    writePositions(out, geometry.pedestrianEnvelopeCells());
    writePositions(out, geometry.sightLineCells());
  }

  private static PhysicalSignGeometry readGeometry(
      DataInputStream in, DecodeBudget totals, PlanBudget planBudget) throws IOException {
    String declaredRoot = readRoot(in, "TRUNCATED_PHYSICAL_SIGN_GEOMETRY_ROOT");
    // The cap is 1048576 structure cells per geometry, and zero is rejected. The count is charged
    // to the set structure total, to the plan structure budget and to the set-wide
    // geometry-reference count.
    int structureCount = readCount(in, 1048576,
        "PHYSICAL_SIGN_STRUCTURE_COUNT_LIMIT");
    if (structureCount == 0 || !totals.addStructure(structureCount)
        || !planBudget.addStructure(structureCount)
        || !totals.addGeometryReferences(structureCount)) {
      throw new IllegalArgumentException("PHYSICAL_SIGN_STRUCTURE_COUNT_LIMIT");
    }
    List<SignStructureCell> structure = new ArrayList<>(structureCount);
    SignStructureCell previous = null;
    for (int index = 0; index < structureCount; index++) {
      SignStructureCell cell = new SignStructureCell(
          readPosition(in),
          enumValue(SignStructureRole.class, in.readUnsignedByte(),
              "UNKNOWN_PHYSICAL_SIGN_STRUCTURE_ROLE"));
      // Structure cells must be strictly increasing by their natural order.
      if (previous != null && previous.compareTo(cell) >= 0) {
        throw new IllegalArgumentException("UNSORTED_OR_DUPLICATE_PHYSICAL_SIGN_STRUCTURE");
      }
      structure.add(cell);
      previous = cell;
    }
    // The three position lists may be empty, unlike structure cells, and each one is charged
    // separately to the geometry-reference budgets.
    List<RoadPosition> vehicle = readPositions(in, totals, planBudget);
    List<RoadPosition> pedestrian = readPositions(in, totals, planBudget);
    List<RoadPosition> sight = readPositions(in, totals, planBudget);
    PhysicalSignGeometry geometry = new PhysicalSignGeometry(
        structure, vehicle, pedestrian, sight);
    // The geometry root is recomputed from the decoded cells and lists and compared with the
    // stored root.
    if (!geometry.rootSha256().equals(declaredRoot)) {
      throw new IllegalArgumentException("PHYSICAL_SIGN_GEOMETRY_ROOT_MISMATCH");
    }
    return geometry;
  }

  /**
   * Nothing is sorted here: lists are written in the order the geometry holds them, and
   * readPositions requires that order to be strictly increasing.
   */
  private static void writePositions(DataOutputStream out, List<RoadPosition> positions)
      throws IOException {
    out.writeInt(positions.size());
    for (RoadPosition position : positions) {
      writePosition(out, position);
    }
  }

  /**
   * Each list is capped at 2097152 positions and charged to the set-wide and per-plan geometry
   * counts before any position is read; a count of zero is allowed.
   */
  private static List<RoadPosition> readPositions(
      DataInputStream in, DecodeBudget totals, PlanBudget planBudget) throws IOException {
    int count = readCount(in, 2097152,
        "PHYSICAL_SIGN_GEOMETRY_REFERENCE_LIMIT");
    if (!totals.addGeometryReferences(count) || !planBudget.addGeometryReferences(count)) {
      throw new IllegalArgumentException("PHYSICAL_SIGN_GEOMETRY_REFERENCE_LIMIT");
    }
    List<RoadPosition> result = new ArrayList<>(count);
    RoadPosition previous = null;
    for (int index = 0; index < count; index++) {
      RoadPosition position = readPosition(in);
      if (previous != null
          && RoadPosition.CANONICAL_ORDER.compare(previous, position) >= 0) {
        throw new IllegalArgumentException("UNSORTED_OR_DUPLICATE_PHYSICAL_SIGN_POSITIONS");
      }
      result.add(position);
      previous = position;
    }
    return result;
  }

  /**
   * Writes the dimension, the snapshot root and the cell count, followed by each cell's position
   * and state ordinal.
   */
  private static void writeSnapshot(
      DataOutputStream out, PhysicalSignProbeSnapshot snapshot) throws IOException {
    writeText(out, snapshot.dimension());
    writeRoot(out, snapshot.rootSha256());
    out.writeInt(snapshot.cells().size());
    for (SignProbeCell cell : snapshot.cells()) {
      writePosition(out, cell.position());
      out.writeByte(cell.state().ordinal());
    }
  }

  private static PhysicalSignProbeSnapshot readSnapshot(
      DataInputStream in, DecodeBudget totals, PlanBudget planBudget) throws IOException {
    String dimension = readText(in);
    String declaredRoot = readRoot(in, "TRUNCATED_PHYSICAL_SIGN_SNAPSHOT_ROOT");
    int probeCount = readCount(in, 2097152,
        "PHYSICAL_SIGN_PROBE_COUNT_LIMIT");
    // The cap is 2097152 probe cells per snapshot; zero is rejected, and the count is charged to
    // both budgets before reading.
    if (probeCount == 0 || !totals.addProbes(probeCount) || !planBudget.addProbes(probeCount)) {
      throw new IllegalArgumentException("PHYSICAL_SIGN_PROBE_COUNT_LIMIT");
    }
    List<SignProbeCell> cells = new ArrayList<>(probeCount);
    SignProbeCell previous = null;
    for (int index = 0; index < probeCount; index++) {
      SignProbeCell cell = new SignProbeCell(
          readPosition(in),
          enumValue(SignProbeState.class, in.readUnsignedByte(),
              "UNKNOWN_PHYSICAL_SIGN_PROBE_STATE"));
      if (previous != null && previous.compareTo(cell) >= 0) {
        throw new IllegalArgumentException("UNSORTED_OR_DUPLICATE_PHYSICAL_SIGN_PROBES");
      }
      cells.add(cell);
      previous = cell;
    }
    // The snapshot is rebuilt from the dimension and cells, and its root must equal the stored
    // one.
    PhysicalSignProbeSnapshot snapshot = new PhysicalSignProbeSnapshot(dimension, cells);
    if (!snapshot.rootSha256().equals(declaredRoot)) {
      throw new IllegalArgumentException("PHYSICAL_SIGN_SNAPSHOT_ROOT_MISMATCH");
    }
    return snapshot;
  }

  /**
   * Derives counts from the targets. Each target takes two lines, plus one for a biome name. Code
   * points add up the display name, the biome name and the distance text "<n> blocks". Panels are
   * lines divided by maxLinesPerPanel, rounded up.
   */
  private static TextCounts textCounts(PlannedSign sign, PhysicalSignPlacementPolicy policy) {
    int lines = 0;
    int codePoints = 0;
    for (SignTarget target : sign.targets()) {
      // Example: a target named "Oakvale" (7 code points) with biome "Plains" (6) at distance 120
      // takes 3 lines; "120 blocks" adds 10, giving 23 code points.
      lines = Math.addExact(lines, 2 + (target.biomeDisplayName().isPresent() ? 1 : 0));
      int targetCodePoints = Math.addExact(codePoints,
          target.destinationDisplayName().codePointCount(0, target.destinationDisplayName().length()));
      if (target.biomeDisplayName().isPresent()) {
        String biome = target.biomeDisplayName().orElseThrow();
        targetCodePoints = Math.addExact(targetCodePoints, biome.codePointCount(0, biome.length()));
      }
      // The distance is counted as the decimal number followed by " blocks", so a negative
      // distance also counts its minus sign.
      String distance = target.distanceBlocks() + " blocks";
      codePoints = Math.addExact(targetCodePoints, distance.codePointCount(0, distance.length()));
    }
    // Ceiling division: 5 lines with 4 per panel give floorDiv(5 + 3, 4) = 2 panels, while 4 lines
    // give floorDiv(7, 4) = 1.
    int panelCount = Math.floorDiv(Math.addExact(lines, policy.maxLinesPerPanel() - 1),
        policy.maxLinesPerPanel());
    return new TextCounts(sign.targets().size(), panelCount, lines, codePoints);
  }

  private static TextCounts localizedTextCounts(
      PlannedSign inspectSign,
      PhysicalSignPlacementPolicy policy,
      TopologyBoundPhysicalSignProjection projection,
      LocalizedSignLayoutPlan layoutPlan) {
    // The projection entry and the layout are both found by the sign's site id; if either is
    // absent, the sign is rejected.
    TopologyBoundPhysicalSignProjectionEntry entry =
        projection.entry(inspectSign.siteId()).orElse(null);
    LocalizedSignLayout layout = layoutPlan.layout(inspectSign.siteId()).orElse(null);
    // The entry's geometry sign must equal the decoded sign, the layout must belong to the entry's
    // topology sign, and the layout plan's policy root must equal this policy's root.
    if (entry == null
        || !entry.geometrySign().equals(inspectSign)
        || layout == null
        || !layout.logicalSignRootSha256().equals(entry.topologySign().rootSha256())
        || !layoutPlan.physicalSignPolicyRootSha256().equals(policy.rootSha256())) {
      throw new IllegalArgumentException("LOCALIZED_PHYSICAL_SIGN_LAYOUT_MISMATCH");
    }
    // Panels and lines are taken directly from the layout, and code points are the larger of its
    // two language counts; for example, 40 and 52 give 52.
    return new TextCounts(
        inspectSign.targets().size(),
        layout.panelCount(),
        layout.lineCount(),
        Math.max(layout.germanCodePoints(), layout.englishCodePoints()));
  }

  /**
   * Reads the eight header totals in encode's write order, each capped by its global limit.
   */
  private static DecodeBudget readDecodeBudget(DataInputStream in) throws IOException {
    return new DecodeBudget(
        readCount(in, MAX_TOTAL_REQUESTS, "PHYSICAL_SIGN_REQUEST_COUNT_LIMIT"),
        readCount(in, MAX_TOTAL_TARGETS, "PHYSICAL_SIGN_TARGET_COUNT_LIMIT"),
        readCount(in, MAX_TOTAL_PANELS, "PHYSICAL_SIGN_PANEL_COUNT_LIMIT"),
        readCount(in, MAX_TOTAL_LINES, "PHYSICAL_SIGN_LINE_COUNT_LIMIT"),
        readCount(in, MAX_TOTAL_TEXT_CODE_POINTS, "PHYSICAL_SIGN_TEXT_COUNT_LIMIT"),
        readCount(in, MAX_TOTAL_STRUCTURE_CELLS, "PHYSICAL_SIGN_STRUCTURE_COUNT_LIMIT"),
        readCount(in, MAX_TOTAL_PROBE_CELLS, "PHYSICAL_SIGN_PROBE_COUNT_LIMIT"),
        readCount(in, MAX_TOTAL_CHUNKS, "PHYSICAL_SIGN_CHUNK_COUNT_LIMIT"));
  }

  /**
   * Writes the dimension text and then x, y and z as ints, so one position takes 4 + UTF-8 length
   * + 12 bytes; a 5-byte dimension name gives 21.
   */
  private static void writePosition(DataOutputStream out, RoadPosition position)
      throws IOException {
    writeText(out, position.dimension());
    out.writeInt(position.x());
    out.writeInt(position.y());
    out.writeInt(position.z());
  }

  private static RoadPosition readPosition(DataInputStream in) throws IOException {
    return new RoadPosition(readText(in), in.readInt(), in.readInt(), in.readInt());
  }

  private static void writeText(DataOutputStream out, String text) throws IOException {
    byte[] bytes;
    try {
      // The strict encoder throws on an unpaired surrogate instead of substituting a replacement.
      ByteBuffer buffer = StandardCharsets.UTF_8.newEncoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .encode(CharBuffer.wrap(text));
      bytes = new byte[buffer.remaining()];
      buffer.get(bytes);
    } catch (CharacterCodingException exception) {
      throw new IllegalArgumentException("MALFORMED_PHYSICAL_SIGN_TEXT", exception);
    }
    // Text must be 1 to 2048 UTF-8 bytes long, contain no ISO control characters and already be in
    // NFKC form, so encode refuses any string that readText would reject on those grounds.
    if (bytes.length < 1 || bytes.length > MAX_TEXT_UTF8_BYTES
        || text.codePoints().anyMatch(Character::isISOControl)
        || !Normalizer.isNormalized(text, Normalizer.Form.NFKC)) {
      throw new IllegalArgumentException("PHYSICAL_SIGN_TEXT_LIMIT");
    }
    // The length prefix counts bytes, not characters or code points.
    out.writeInt(bytes.length);
    out.write(bytes);
  }

  private static String readText(DataInputStream in) throws IOException {
    int byteCount = readCount(in, MAX_TEXT_UTF8_BYTES, "PHYSICAL_SIGN_TEXT_LIMIT");
    // A zero length is rejected separately, so empty text never reaches the decoder.
    if (byteCount == 0) {
      throw new IllegalArgumentException("PHYSICAL_SIGN_TEXT_LIMIT");
    }
    byte[] bytes = in.readNBytes(byteCount);
    // readNBytes returns fewer bytes at end of stream instead of throwing, so the shortfall is
    // turned into an EOFException here.
    if (bytes.length != byteCount) {
      throw new EOFException("TRUNCATED_PHYSICAL_SIGN_TEXT");
    }
    String text;
    try {
      text = StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes))
          .toString();
    } catch (CharacterCodingException exception) {
      throw new IllegalArgumentException("MALFORMED_PHYSICAL_SIGN_UTF8", exception);
    }
    // Besides the rules in writeText, readText also rejects blank text, and bytes that differ from
    // the UTF-8 re-encoding of the decoded string.
    if (text.isBlank() || text.codePoints().anyMatch(Character::isISOControl)
        || !Arrays.equals(bytes, text.getBytes(StandardCharsets.UTF_8))
        || !Normalizer.isNormalized(text, Normalizer.Form.NFKC)) {
      throw new IllegalArgumentException("NON_CANONICAL_PHYSICAL_SIGN_TEXT");
    }
    return text;
  }

  /**
   * The root is written as its 64 ASCII characters without a length prefix; readRoot relies on
   * that fixed width.
   */
  private static void writeRoot(DataOutputStream out, String root) throws IOException {
    if (!CanonicalSha256.isSha256(root)) {
      throw new IllegalArgumentException("INVALID_PHYSICAL_SIGN_ROOT");
    }
    out.write(root.getBytes(StandardCharsets.US_ASCII));
  }

  /**
   * Reads exactly 64 bytes. A short read throws EOFException with the caller's message, which
   * decode then reports as truncation with this message as the cause.
   */
  private static String readRoot(DataInputStream in, String truncated) throws IOException {
    byte[] bytes = in.readNBytes(64);
    if (bytes.length != 64) {
      throw new EOFException(truncated);
    }
    String root = new String(bytes, StandardCharsets.US_ASCII);
    if (!CanonicalSha256.isSha256(root)) {
      throw new IllegalArgumentException("INVALID_PHYSICAL_SIGN_ROOT");
    }
    return root;
  }

  private static void writeBoolean(DataOutputStream out, boolean value) throws IOException {
    // A boolean takes one byte, 1 for true and 0 for false.
    out.writeByte(value ? 1 : 0);
  }

  private static boolean readBoolean(DataInputStream in) throws IOException {
    int value = in.readUnsignedByte();
    // Only 0 and 1 are accepted, so each boolean has a single byte form.
    if (value > 1) {
      throw new IllegalArgumentException("NON_CANONICAL_PHYSICAL_SIGN_BOOLEAN");
    }
    return value == 1;
  }

  /**
   * getEnumConstants returns the constants in declaration order, which is ordinal order, so the
   * index maps back to the ordinal that was written; an index out of range throws with the given
   * message.
   */
  private static <E extends Enum<E>> E enumValue(Class<E> type, int ordinal, String message) {
    E[] constants = type.getEnumConstants();
    if (ordinal < 0 || ordinal >= constants.length) {
      throw new IllegalArgumentException(message);
    }
    return constants[ordinal];
  }

  private static int readCount(DataInputStream in, int maximum, String message) throws IOException {
    int count = in.readInt();
    // Negative counts are rejected along with counts above the cap, so callers can use the result
    // directly as a list capacity.
    if (count < 0 || count > maximum) {
      throw new IllegalArgumentException(message);
    }
    return count;
  }

  /**
   * The minimum works out to 8 + 4 + 128 + 36 = 176 bytes; null input is reported as the same size
   * error.
   */
  private static void requireEncodedSize(byte[] bytes) {
    // Header: magic, version, two 64-character roots and nine counts.
    int minimum = MAGIC.length + Integer.BYTES + 128 + 36;
    if (bytes == null || bytes.length < minimum || bytes.length > MAX_BYTES) {
      throw new IllegalArgumentException("PHYSICAL_SIGN_ARTIFACT_SIZE_LIMIT");
    }
  }

  /**
   * The minimum works out to 8 + 4 + 256 + 36 = 304 bytes; null input is reported as the same size
   * error.
   */
  private static void requireLocalizedEncodedSize(byte[] bytes) {
    // Header: magic, version, four 64-character roots and nine counts.
    int minimum = LOCALIZED_MAGIC.length + Integer.BYTES + 256 + 36;
    if (bytes == null || bytes.length < minimum || bytes.length > MAX_BYTES) {
      throw new IllegalArgumentException("PHYSICAL_SIGN_ARTIFACT_SIZE_LIMIT");
    }
  }

  /**
   * Per-sign text charge computed by textCounts or localizedTextCounts and passed to the addText
   * method of both budgets.
   */
  private record TextCounts(int targets, int panels, int lines, int codePoints) {}

  /**
   * Holds the header's declared totals next to running sums built up while reading. Each add is
   * all-or-nothing: when the amount would pass the declared value or the global cap, it returns
   * false and leaves the sum unchanged.
   */
  private static final class DecodeBudget {
    private final int declaredRequests;
    private final int declaredTargets;
    private final int declaredPanels;
    private final int declaredLines;
    private final int declaredText;
    private final int declaredStructure;
    private final int declaredProbes;
    private final int declaredChunks;
    private int requests;
    private int targets;
    private int panels;
    private int lines;
    private int text;
    private int structure;
    private int probes;
    private int chunks;
    /**
     * This sum has no declared counterpart in the header; only MAX_TOTAL_GEOMETRY_REFERENCES
     * applies to it.
     */
    private int geometryReferences;

    /**
     * Parameter order matches the header's total order, which both decode paths follow when
     * constructing this object.
     */
    private DecodeBudget(int requests, int targets, int panels, int lines, int text,
        int structure, int probes, int chunks) {
      this.declaredRequests = requests;
      this.declaredTargets = targets;
      this.declaredPanels = panels;
      this.declaredLines = lines;
      this.declaredText = text;
      this.declaredStructure = structure;
      this.declaredProbes = probes;
      this.declaredChunks = chunks;
    }

    private boolean addRequests(int count) {
      if (!PhysicalSignPlanSetCodec.within(requests, count, declaredRequests, MAX_TOTAL_REQUESTS)) {
        return false;
      }
      requests += count;
      return true;
    }

    private boolean addTargets(int count) {
      if (!PhysicalSignPlanSetCodec.within(targets, count, declaredTargets, MAX_TOTAL_TARGETS)) {
        return false;
      }
      targets += count;
      return true;
    }

    /**
     * All three checks must pass before any of the three sums changes, so a refused charge leaves
     * the budget as it was.
     */
    private boolean addText(TextCounts count) {
      if (!PhysicalSignPlanSetCodec.within(panels, count.panels(), declaredPanels, MAX_TOTAL_PANELS)
          || !PhysicalSignPlanSetCodec.within(lines, count.lines(), declaredLines, MAX_TOTAL_LINES)
          || !PhysicalSignPlanSetCodec.within(text, count.codePoints(), declaredText, MAX_TOTAL_TEXT_CODE_POINTS)) {
        return false;
      }
      panels += count.panels();
      lines += count.lines();
      text += count.codePoints();
      return true;
    }

    private boolean addStructure(int count) {
      if (!PhysicalSignPlanSetCodec.within(structure, count, declaredStructure, MAX_TOTAL_STRUCTURE_CELLS)) {
        return false;
      }
      structure += count;
      return true;
    }

    private boolean addProbes(int count) {
      if (!PhysicalSignPlanSetCodec.within(probes, count, declaredProbes, MAX_TOTAL_PROBE_CELLS)) {
        return false;
      }
      probes += count;
      return true;
    }

    private boolean addChunks(int count) {
      if (!PhysicalSignPlanSetCodec.within(chunks, count, declaredChunks, MAX_TOTAL_CHUNKS)) {
        return false;
      }
      chunks += count;
      return true;
    }

    private boolean addGeometryReferences(int count) {
      // Subtracting from the cap instead of adding to the sum keeps the comparison from
      // overflowing; counts reaching this method come from readCount and are never negative.
      if (geometryReferences > MAX_TOTAL_GEOMETRY_REFERENCES - count) {
        return false;
      }
      geometryReferences += count;
      return true;
    }

    /**
     * Each running sum must equal both its declared total and the matching total in the recomputed
     * binding.
     */
    private boolean exact(PhysicalSignPlanSetBinding binding) {
      return requests == declaredRequests && requests == binding.requestCount()
          && targets == declaredTargets && targets == binding.targetCount()
          && panels == declaredPanels && panels == binding.panelCount()
          && lines == declaredLines && lines == binding.lineCount()
          && text == declaredText && text == binding.textCodePoints()
          && structure == declaredStructure && structure == binding.structureCellCount()
          && probes == declaredProbes && probes == binding.probeCellCount()
          && chunks == declaredChunks && chunks == binding.chunkCount();
    }
  }

  /**
   * Per-plan counters checked against the limits stored with that plan; each plan read gets a new
   * instance, so sums do not carry across plans.
   */
  private static final class PlanBudget {
    private final PhysicalSignPlacementLimits limits;
    private int targets;
    private int panels;
    private int lines;
    private int text;
    private int structure;
    private int probes;
    private int geometryReferences;

    private PlanBudget(PhysicalSignPlacementLimits limits) {
      this.limits = limits;
    }

    private boolean addTargets(int count) {
      // A stored limit below count makes the right side smaller than any non-negative sum, so the
      // charge is refused.
      if (targets > limits.maxTargets() - count) {
        return false;
      }
      targets += count;
      return true;
    }

    private boolean addText(TextCounts count) {
      if (panels > limits.maxPanels() - count.panels()
          || lines > limits.maxLines() - count.lines()
          || text > limits.maxTextCodePoints() - count.codePoints()) {
        return false;
      }
      panels += count.panels();
      lines += count.lines();
      text += count.codePoints();
      return true;
    }

    private boolean addStructure(int count) {
      if (structure > limits.maxStructureCells() - count) {
        return false;
      }
      structure += count;
      return true;
    }

    private boolean addProbes(int count) {
      if (probes > limits.maxProbeCells() - count) {
        return false;
      }
      probes += count;
      return true;
    }

    private boolean addGeometryReferences(int count) {
      // Geometry references within a plan are capped by the set-wide constant, since the stored
      // limits carry no field for them.
      if (geometryReferences > MAX_TOTAL_GEOMETRY_REFERENCES - count) {
        return false;
      }
      geometryReferences += count;
      return true;
    }
  }

  /**
   * Example: current 10, amount 5 and declared 12 give 10 <= 7, which is false, so the charge is
   * refused; with current 7 it passes and the sum reaches exactly 12.
   */
  private static boolean within(int current, int amount, int declared, int totalLimit) {
    return amount >= 0 && current <= declared - amount && current <= totalLimit - amount;
  }

  /**
   * ByteArrayOutputStream that refuses any write which would take its size past the given maximum,
   * throwing SizeLimitExceeded before any byte of that write is stored.
   */
  private static final class LimitedByteArrayOutputStream extends ByteArrayOutputStream {
    private final int maximum;

    private LimitedByteArrayOutputStream(int maximum) {
      this.maximum = maximum;
    }

    /**
     * Kept synchronized to match the superclass method it overrides.
     */
    @Override
    public synchronized void write(int value) {
      ensureWithinLimit(1);
      super.write(value);
    }

    @Override
    public synchronized void write(byte[] source, int offset, int length) {
      // Bounds are checked before the limit, so invalid arguments raise the usual index error
      // rather than a size error.
      Objects.checkFromIndexSize(offset, length, source.length);
      ensureWithinLimit(length);
      super.write(source, offset, length);
    }

    private void ensureWithinLimit(int additionalBytes) {
      // Comparing against maximum - size() avoids overflow in size() + additionalBytes: with
      // maximum 100, size 98 and 3 more bytes, 3 > 2 throws.
      if (additionalBytes > maximum - size()) {
        throw new SizeLimitExceeded();
      }
    }
  }

  /**
   * Unchecked and without a message; encode catches it and rethrows it as
   * PHYSICAL_SIGN_ARTIFACT_SIZE_LIMIT.
   */
  private static final class SizeLimitExceeded extends RuntimeException {
    private static final long serialVersionUID = 1L;
  }
}
