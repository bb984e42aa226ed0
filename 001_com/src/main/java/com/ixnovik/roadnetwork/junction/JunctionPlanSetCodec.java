/*
 * Serializes a collection of junction plans into a size-bounded byte artifact and reads such
 * artifacts back, accepting only the one byte sequence its own encoder would produce. Encoding
 * sorts plans by root and rebuilds each from its source encounter evidence through JunctionPlanner
 * to confirm its root. It then totals junctions, writes and chunks into a set binding, and writes
 * a fixed header followed by each plan's policy, limits, root and encounter evidence. Decoding
 * walks the same layout, checking every count against fixed caps and two running budgets and
 * requiring strict ascending order at each level. It replans each plan from the decoded evidence,
 * then re-encodes the result and compares bytes. Writer and reader helpers are paired, so any
 * change to a field's order or width must be made in both.
 */
package com.ixnovik.roadnetwork.junction;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.BoundedByteArrayOutputStream;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Bounded, self-rooted binary encoding for junction topology plans.
 * Each contained plan is reopened, recomputed, and byte-encoded in canonical
 * root order before returning.
 */
public final class JunctionPlanSetCodec {
  /**
   * Eight ASCII bytes that open every artifact; decode compares them before reading anything else.
   */
  private static final byte[] MAGIC = "DTCJSET1".getBytes(StandardCharsets.US_ASCII);
  public static final int FORMAT_VERSION = 1;
  /**
   * 128 × 1024 × 1024 = 134,217,728 bytes, the cap for decoding and the highest maximumBytes value
   * encode accepts.
   */
  public static final int MAX_BYTES = 128 * 1024 * 1024;
  /**
   * The caps below apply across the whole set, not per plan; encoding checks them in
   * canonicalAndRevalidated and enforceTotals, decoding in readCount and DecodeBudget.
   */
  public static final int MAX_PLANS = 4096;
  public static final int MAX_TOTAL_JUNCTIONS = 16_384;
  public static final int MAX_TOTAL_LEGS = 65_536;
  public static final int MAX_TOTAL_WRITES = 1_048_576;
  public static final int MAX_TOTAL_CHUNKS = 262_144;
  public static final int MAX_TOTAL_PROTECTED_VOLUMES = 65_536;
  /**
   * Counted in UTF-8 bytes after encoding, so a character such as é uses two of them.
   */
  public static final int MAX_TEXT_UTF8_BYTES = 2048;

  private JunctionPlanSetCodec() {}

  /**
   * Encodes with the largest allowed size cap.
   */
  public static byte[] encode(Collection<JunctionPlan> inputPlans) {
    return encode(inputPlans, MAX_BYTES);
  }

  /**
   * Output layout: magic, version int, 64-byte set root, four int totals (plans, junctions,
   * writes, chunks), then each plan in ascending root order. Bad limits, invalid or duplicate
   * plans and totals over the caps all throw IllegalArgumentException.
   */
  public static byte[] encode(
      Collection<JunctionPlan> inputPlans, int maximumBytes) {
    if (maximumBytes < 1 || maximumBytes > MAX_BYTES) {
      throw new IllegalArgumentException("INVALID_JUNCTION_ARTIFACT_BYTE_LIMIT");
    }
    // Sorting and replanning come first so the header totals and set root are computed over
    // exactly the plans that get written.
    final List<JunctionPlan> canonical =
        canonicalAndRevalidated(inputPlans);
    final JunctionPlanSetBinding binding = bindingForCanonical(canonical);
    enforceTotals(binding);
    try {
      final BoundedByteArrayOutputStream stream =
          new BoundedByteArrayOutputStream(
              maximumBytes, "JUNCTION_ARTIFACT_SIZE_LIMIT");
      // The header takes 8 + 4 + 64 + 16 = 92 bytes, the minimum size requireEncodedSize accepts
      // on decode.
      try (DataOutputStream out = new DataOutputStream(stream)) {
        out.write(MAGIC);
        out.writeInt(FORMAT_VERSION);
        writeRoot(out, binding.setRootSha256());
        out.writeInt(binding.planCount());
        out.writeInt(binding.junctionCount());
        out.writeInt(binding.writeCount());
        out.writeInt(binding.chunkCount());
        for (JunctionPlan plan : canonical) writePlan(out, plan);
      }
      // Read after try-with-resources has closed the DataOutputStream, so everything it wrote has
      // reached the bounded stream.
      return stream.toByteArray();
    } catch (IOException exception) {
      throw new IllegalStateException("in-memory junction encoding failed", exception);
    }
  }

  /**
   * Computes the binding encode would place in the header without producing bytes; it still runs
   * the full sort, duplicate check and replanning of every plan.
   */
  public static JunctionPlanSetBinding bindingOf(Collection<JunctionPlan> plans) {
    final List<JunctionPlan> canonical = canonicalAndRevalidated(plans);
    final JunctionPlanSetBinding binding = bindingForCanonical(canonical);
    enforceTotals(binding);
    return binding;
  }

  /**
   * Digest of the raw bytes under the same size bounds as decode; the contents are not parsed.
   */
  public static String artifactSha256(byte[] bytes) {
    requireEncodedSize(bytes);
    return CanonicalSha256.bytes(bytes);
  }

  /**
   * No external expectations: only the embedded set root and internal consistency are checked.
   */
  public static DecodedJunctionPlanSet decode(byte[] bytes) {
    return decodeInternal(bytes, null, null);
  }

  /**
   * Both expected digests must be well-formed before any decoding; they are then compared with the
   * computed artifact digest and the recomputed set root.
   */
  public static DecodedJunctionPlanSet decode(
      byte[] bytes,
      String expectedArtifactSha256,
      String expectedSetRootSha256) {
    if (!CanonicalSha256.isSha256(expectedArtifactSha256)
        || !CanonicalSha256.isSha256(expectedSetRootSha256)) {
      throw new IllegalArgumentException("invalid expected junction artifact binding");
    }
    return decodeInternal(bytes, expectedArtifactSha256, expectedSetRootSha256);
  }

  private static DecodedJunctionPlanSet decodeInternal(
      byte[] bytes,
      String expectedArtifactSha256,
      String expectedSetRootSha256) {
    // Size is checked first, so null, shorter than 92 bytes or oversized input is refused before
    // hashing.
    requireEncodedSize(bytes);
    final String artifactSha256 = CanonicalSha256.bytes(bytes);
    // The artifact digest is compared before parsing, so a mismatched artifact is refused without
    // replanning anything.
    if (expectedArtifactSha256 != null
        && !artifactSha256.equals(expectedArtifactSha256)) {
      throw new IllegalArgumentException("JUNCTION_ARTIFACT_DIGEST_MISMATCH");
    }
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
      if (!Arrays.equals(in.readNBytes(MAGIC.length), MAGIC)
          || in.readInt() != FORMAT_VERSION) {
        throw new IllegalArgumentException("JUNCTION_ARTIFACT_SCHEMA_MISMATCH");
      }
      // The embedded set root is only read here; it is verified after all plans have been rebuilt.
      final String setRoot = readRoot(in, "TRUNCATED_JUNCTION_SET_ROOT");
      // Each header count is capped on its own; the plan count, at most 4096, also sizes the list.
      final int declaredPlanCount =
          readCount(in, MAX_PLANS, "JUNCTION_PLAN_COUNT_LIMIT");
      final int declaredJunctionCount =
          readCount(in, MAX_TOTAL_JUNCTIONS, "JUNCTION_TOTAL_COUNT_LIMIT");
      final int declaredWriteCount =
          readCount(in, MAX_TOTAL_WRITES, "JUNCTION_WRITE_COUNT_LIMIT");
      final int declaredChunkCount =
          readCount(in, MAX_TOTAL_CHUNKS, "JUNCTION_CHUNK_COUNT_LIMIT");
      // The budget carries the declared totals so a plan that would exceed them fails while it is
      // being read rather than after everything is decoded.
      final DecodeBudget budget =
          new DecodeBudget(declaredJunctionCount,
              declaredWriteCount, declaredChunkCount);
      final List<JunctionPlan> plans = new ArrayList<>(declaredPlanCount);
      String previousRoot = null;
      for (int index = 0; index < declaredPlanCount; index++) {
        final JunctionPlan plan = readPlan(in, budget);
        // A plan's chunk count is known only after it is rebuilt, so chunks are charged once
        // readPlan returns.
        if (!budget.addChunks(plan.chunkCount())) {
          throw new IllegalArgumentException("JUNCTION_CHUNK_COUNT_LIMIT");
        }
        // Strict ascending root order refuses both reordering and repeats, since equal roots
        // compare as 0.
        if (previousRoot != null
            && previousRoot.compareTo(plan.rootSha256()) >= 0) {
          throw new IllegalArgumentException(
              "UNSORTED_OR_DUPLICATE_JUNCTION_PLANS");
        }
        plans.add(plan);
        previousRoot = plan.rootSha256();
      }
      // Any byte after the last plan makes the artifact invalid.
      if (in.read() != -1) {
        throw new IllegalArgumentException("TRAILING_JUNCTION_ARTIFACT_BYTES");
      }
      // Totals recomputed over the rebuilt plans must equal the declared header totals, and the
      // budget tallies must equal them as well.
      final JunctionPlanSetBinding binding = bindingForCanonical(plans);
      if (binding.junctionCount() != declaredJunctionCount
          || binding.writeCount() != declaredWriteCount
          || binding.chunkCount() != declaredChunkCount) {
        throw new IllegalArgumentException("JUNCTION_ARTIFACT_TOTAL_MISMATCH");
      }
      if (budget.junctions != declaredJunctionCount
          || budget.writes != declaredWriteCount
          || budget.chunks != declaredChunkCount) {
        throw new IllegalArgumentException("JUNCTION_DECODE_BUDGET_MISMATCH");
      }
      // && binds tighter than ||, so the embedded root must always match and the expected root is
      // compared only when one was supplied.
      if (!binding.setRootSha256().equals(setRoot)
          || expectedSetRootSha256 != null
          && !binding.setRootSha256().equals(expectedSetRootSha256)) {
        throw new IllegalArgumentException("JUNCTION_SET_ROOT_MISMATCH");
      }
      // Re-encoding the decoded plans, which replans each one again, must reproduce the input
      // exactly, so any alternate encoding that slipped past the field checks is still refused.
      if (!Arrays.equals(bytes, encode(plans))) {
        throw new IllegalArgumentException("NON_CANONICAL_JUNCTION_ARTIFACT_BYTES");
      }
      return new DecodedJunctionPlanSet(plans, binding, artifactSha256);
    } catch (EOFException exception) {
      throw new IllegalArgumentException("TRUNCATED_JUNCTION_ARTIFACT", exception);
    } catch (IOException | ArithmeticException exception) {
      throw new IllegalArgumentException("INVALID_JUNCTION_ARTIFACT", exception);
    }
  }

  private static List<JunctionPlan> canonicalAndRevalidated(
      Collection<JunctionPlan> inputPlans) {
    Objects.requireNonNull(inputPlans, "inputPlans");
    // Refuses oversized collections before copying; the check inside the loop also stops iteration
    // that yields more than 4096 elements whatever size() reported.
    if (inputPlans.size() > MAX_PLANS) {
      throw new IllegalArgumentException("JUNCTION_PLAN_COUNT_LIMIT");
    }
    final List<JunctionPlan> plans = new ArrayList<>(
        Math.min(inputPlans.size(), MAX_PLANS));
    for (JunctionPlan plan : inputPlans) {
      if (plans.size() == MAX_PLANS) {
        throw new IllegalArgumentException("JUNCTION_PLAN_COUNT_LIMIT");
      }
      plans.add(Objects.requireNonNull(plan, "plan"));
    }
    // Sorting by root string gives the canonical order used by the binding hash and the file
    // layout.
    plans.sort((first, second) ->
        first.rootSha256().compareTo(second.rootSha256()));
    final List<JunctionPlan> canonical = List.copyOf(plans);
    String previousRoot = null;
    int totalLegs = 0;
    int totalProtectedVolumes = 0;
    for (JunctionPlan plan : canonical) {
      // After sorting, equal roots sit next to each other, so comparing with the previous root
      // finds every duplicate.
      if (plan.rootSha256().equals(previousRoot)) {
        throw new IllegalArgumentException("DUPLICATE_JUNCTION_PLAN");
      }
      // The plan is rebuilt from its source evidence with its own policy and limits; it is refused
      // unless planning accepts and the root comes out unchanged.
      final List<PreparedJunctionEncounter> encounters = plan.junctions().stream()
          .map(PlannedJunction::sourceEvidence)
          .toList();
      final JunctionPlanningResult reanalyzed = new JunctionPlanner(
          plan.policy(), plan.limits()).plan(encounters);
      if (!reanalyzed.accepted()
          || !reanalyzed.plan().orElseThrow()
              .rootSha256().equals(plan.rootSha256())) {
        throw new IllegalArgumentException("INVALID_JUNCTION_PLAN_CAPABILITY");
      }
      // Leg and protected-volume totals run across all plans; addExact throws on int overflow
      // before the cap comparison can be fooled by wraparound.
      for (PreparedJunctionEncounter encounter : encounters) {
        totalLegs = Math.addExact(totalLegs, encounter.legs().size());
        totalProtectedVolumes = Math.addExact(
            totalProtectedVolumes, encounter.protectedVolumes().size());
        if (totalLegs > MAX_TOTAL_LEGS
            || totalProtectedVolumes > MAX_TOTAL_PROTECTED_VOLUMES) {
          throw new IllegalArgumentException("JUNCTION_ARTIFACT_EVIDENCE_LIMIT");
        }
      }
      previousRoot = plan.rootSha256();
    }
    return canonical;
  }

  /**
   * Hashes, in order, a domain string, the version as a long, the plan count, each plan root, then
   * the junction, write and chunk totals. The result depends on list order, so plans must already
   * be sorted by root; decode enforces that order before calling.
   */
  private static JunctionPlanSetBinding bindingForCanonical(
      List<JunctionPlan> plans) {
    int junctions = 0;
    int writes = 0;
    int chunks = 0;
    final CanonicalSha256 sha = new CanonicalSha256(
        "dtc-road-network:junction-plan-set:v1")
        .put((long) FORMAT_VERSION)
        .put(plans.size());
    for (JunctionPlan plan : plans) {
      // Writes are summed per planned junction; addExact throws rather than wrapping on overflow.
      junctions = Math.addExact(junctions, plan.junctions().size());
      for (PlannedJunction junction : plan.junctions()) {
        writes = Math.addExact(writes, junction.writes().size());
      }
      chunks = Math.addExact(chunks, plan.chunkCount());
      sha.put(plan.rootSha256());
    }
    sha.put(junctions).put(writes).put(chunks);
    return new JunctionPlanSetBinding(sha.finish(), plans.size(),
        junctions, writes, chunks);
  }

  /**
   * Plan count is already capped during canonicalization; on the encoding side the junction, write
   * and chunk totals are first checked here.
   */
  private static void enforceTotals(JunctionPlanSetBinding binding) {
    if (binding.planCount() > MAX_PLANS
        || binding.junctionCount() > MAX_TOTAL_JUNCTIONS
        || binding.writeCount() > MAX_TOTAL_WRITES
        || binding.chunkCount() > MAX_TOTAL_CHUNKS) {
      throw new IllegalArgumentException("JUNCTION_ARTIFACT_TOTAL_LIMIT");
    }
  }

  /**
   * Only inputs are written: policy, limits, declared root and each junction's source evidence;
   * planned outputs are not stored and readPlan rebuilds them.
   */
  private static void writePlan(DataOutputStream out, JunctionPlan plan)
      throws IOException {
    writePolicy(out, plan.policy());
    writeLimits(out, plan.limits());
    writeRoot(out, plan.rootSha256());
    out.writeInt(plan.junctions().size());
    for (PlannedJunction junction : plan.junctions()) {
      writeEncounter(out, junction.sourceEvidence());
    }
  }

  /**
   * Reads one plan's inputs, rebuilds it with JunctionPlanner and returns the rebuilt plan only if
   * its root equals the stored one.
   */
  private static JunctionPlan readPlan(DataInputStream in, DecodeBudget budget)
      throws IOException {
    final JunctionPolicy policy = readPolicy(in);
    final JunctionPlanningLimits limits = readLimits(in);
    final String declaredPlanRoot = readRoot(in, "TRUNCATED_JUNCTION_PLAN_ROOT");
    // The encounter count is bounded by both the plan's own maxEncounters and the set-wide
    // junction cap.
    final int encounterCount = readCount(
        in, Math.min(limits.maxEncounters(), MAX_TOTAL_JUNCTIONS),
        "JUNCTION_PLAN_ENCOUNTER_LIMIT");
    // Zero-encounter plans are refused. The second test is an overflow-free form of junctions +
    // encounterCount > declared: with 10 declared, 8 used and 3 incoming, 8 > 7 refuses.
    if (encounterCount == 0
        || budget.junctions > budget.declaredJunctions - encounterCount) {
      throw new IllegalArgumentException("JUNCTION_TOTAL_COUNT_LIMIT");
    }
    // Created fresh for each plan, so its legs, writes and volumes stay within that plan's limits
    // while the set budget tracks all plans.
    final PlanDecodeBudget planBudget = new PlanDecodeBudget(limits);
    final List<PreparedJunctionEncounter> encounters = new ArrayList<>(
        encounterCount);
    String previousKey = null;
    for (int index = 0; index < encounterCount; index++) {
      final PreparedJunctionEncounter encounter = readEncounter(
          in, budget, planBudget);
      // Encounters must be strictly ascending by dimension, id and root joined with NUL; readText
      // refuses control characters, so NUL cannot appear inside a decoded id.
      final String key = encounter.dimension() + '\0'
          + encounter.encounterId() + '\0' + encounter.rootSha256();
      if (previousKey != null && previousKey.compareTo(key) >= 0) {
        throw new IllegalArgumentException(
            "UNSORTED_OR_DUPLICATE_JUNCTION_ENCOUNTERS");
      }
      encounters.add(encounter);
      previousKey = key;
    }
    // Charged after the loop; the check above already guaranteed this stays within the declared
    // junction total.
    budget.junctions = Math.addExact(budget.junctions, encounterCount);
    final JunctionPlanningResult recomputed = new JunctionPlanner(
        policy, limits).plan(encounters);
    // The planner's failure reason is appended to the error code.
    if (!recomputed.accepted()) {
      throw new IllegalArgumentException(
          "INVALID_REOPENED_JUNCTION_PLAN:" + recomputed.failure());
    }
    final JunctionPlan plan = recomputed.plan().orElseThrow();
    if (!plan.rootSha256().equals(declaredPlanRoot)) {
      throw new IllegalArgumentException("JUNCTION_PLAN_ROOT_MISMATCH");
    }
    return plan;
  }

  /**
   * Nine ints in a fixed order, 36 bytes; readPolicy must pass them to the constructor in this
   * same order.
   */
  private static void writePolicy(DataOutputStream out, JunctionPolicy policy)
      throws IOException {
    out.writeInt(policy.minimumVehicleClearanceBlocks());
    out.writeInt(policy.minimumPedestrianClearanceBlocks());
    out.writeInt(policy.minimumVerticalClearanceBlocks());
    out.writeInt(policy.maximumVerticalSeparationBlocks());
    out.writeInt(policy.mainTurnRadiusBlocks());
    out.writeInt(policy.secondaryTurnRadiusBlocks());
    out.writeInt(policy.trailTurnRadiusBlocks());
    out.writeInt(policy.maximumApproachDistanceBlocks());
    out.writeInt(policy.maximumFootprintRadiusBlocks());
  }

  /**
   * Java evaluates constructor arguments left to right, so these reads follow writePolicy's field
   * order.
   */
  private static JunctionPolicy readPolicy(DataInputStream in) throws IOException {
    return new JunctionPolicy(in.readInt(), in.readInt(), in.readInt(),
        in.readInt(), in.readInt(), in.readInt(), in.readInt(),
        in.readInt(), in.readInt());
  }

  /**
   * Five ints then one long, 28 bytes; readLimits mirrors this order.
   */
  private static void writeLimits(
      DataOutputStream out, JunctionPlanningLimits limits) throws IOException {
    out.writeInt(limits.maxEncounters());
    out.writeInt(limits.maxLegs());
    out.writeInt(limits.maxWrites());
    out.writeInt(limits.maxChunks());
    out.writeInt(limits.maxProtectedVolumes());
    out.writeLong(limits.maxProtectionChecks());
  }

  private static JunctionPlanningLimits readLimits(DataInputStream in)
      throws IOException {
    return new JunctionPlanningLimits(in.readInt(), in.readInt(),
        in.readInt(), in.readInt(), in.readInt(), in.readLong());
  }

  /**
   * Field order here is the encounter layout and must match readEncounter exactly. Enums are
   * stored as one-byte ordinals, so reordering JunctionKind or JunctionWriteRole constants changes
   * the bytes and the meaning of stored artifacts.
   */
  private static void writeEncounter(
      DataOutputStream out, PreparedJunctionEncounter encounter)
      throws IOException {
    writeText(out, encounter.encounterId());
    out.writeByte(encounter.kind().ordinal());
    writePosition(out, encounter.center());
    writeText(out, encounter.primaryRouteId());
    out.writeInt(encounter.legs().size());
    for (JunctionLeg leg : encounter.legs()) writeLeg(out, leg);
    out.writeInt(encounter.vehicleClearanceBlocks());
    out.writeInt(encounter.pedestrianClearanceBlocks());
    out.writeInt(encounter.minimumTurnRadiusBlocks());
    out.writeInt(encounter.structuralDepthBlocks());
    out.writeInt(encounter.verticalClearanceBlocks());
    writeBoolean(out, encounter.explicitlyPlanned());
    writeBoolean(out, encounter.levelAssignmentUnambiguous());
    writeBoolean(out, encounter.protectionEvidenceComplete());
    writeBoolean(out, encounter.writeSetComplete());
    writeBoolean(out, encounter.supportConflictFree());
    writeBoolean(out, encounter.tunnelConflictFree());
    writeRoot(out, encounter.protectionSnapshotRootSha256());
    writeRoot(out, encounter.expectedWriteSetRootSha256());
    out.writeInt(encounter.protectedVolumes().size());
    // Each volume is six ints: the minimum corner, then the exclusive maximum corner.
    for (JunctionProtectedVolume volume : encounter.protectedVolumes()) {
      out.writeInt(volume.minimumX());
      out.writeInt(volume.minimumY());
      out.writeInt(volume.minimumZ());
      out.writeInt(volume.maximumXExclusive());
      out.writeInt(volume.maximumYExclusive());
      out.writeInt(volume.maximumZExclusive());
    }
    out.writeInt(encounter.writes().size());
    for (JunctionWriteCell write : encounter.writes()) {
      writePosition(out, write.position());
      out.writeByte(write.role().ordinal());
    }
    // The encounter root comes last so the reader can rebuild the encounter and compare.
    writeRoot(out, encounter.rootSha256());
  }

  /**
   * Reads fields in writeEncounter order, enforcing caps and strict ordering as it goes, then
   * rebuilds the encounter and requires its computed root to equal the stored one.
   */
  private static PreparedJunctionEncounter readEncounter(
      DataInputStream in, DecodeBudget budget, PlanDecodeBudget planBudget)
      throws IOException {
    final String id = readText(in);
    final JunctionKind kind = enumOrdinal(
        JunctionKind.class, in.readUnsignedByte(),
        "UNKNOWN_JUNCTION_KIND");
    final RoadPosition center = readPosition(in);
    final String primaryRouteId = readText(in);
    // Read against a cap of 4 and then required to be at least 3, so only 3 or 4 legs are
    // accepted.
    final int legCount = readCount(
        in, 4,
        "JUNCTION_LEG_COUNT_LIMIT");
    // The plan budget is charged before the set budget; a failure in either throws, so a partial
    // charge is discarded with the whole decode.
    if (legCount < 3 || !planBudget.addLegs(legCount)
        || !budget.addLegs(legCount)) {
      throw new IllegalArgumentException("JUNCTION_LEG_COUNT_LIMIT");
    }
    final List<JunctionLeg> declaredLegs = new ArrayList<>(legCount);
    JunctionLeg previousLeg = null;
    for (int index = 0; index < legCount; index++) {
      final JunctionLeg leg = readLeg(in);
      // Legs must be strictly ascending under CANONICAL_ORDER; a compare result of 0 is a
      // duplicate and is refused.
      if (previousLeg != null
          && JunctionLeg.CANONICAL_ORDER.compare(previousLeg, leg) >= 0) {
        throw new IllegalArgumentException("UNSORTED_OR_DUPLICATE_JUNCTION_LEGS");
      }
      declaredLegs.add(leg);
      previousLeg = leg;
    }
    final int vehicleClearance = in.readInt();
    final int pedestrianClearance = in.readInt();
    final int turnRadius = in.readInt();
    final int structuralDepth = in.readInt();
    final int verticalClearance = in.readInt();
    final boolean plannedEvidence = readBoolean(in);
    final boolean levelUnambiguous = readBoolean(in);
    final boolean protectionComplete = readBoolean(in);
    final boolean writeSetComplete = readBoolean(in);
    final boolean supportFree = readBoolean(in);
    final boolean tunnelFree = readBoolean(in);
    final String protectionRoot = readRoot(in, "TRUNCATED_JUNCTION_PROTECTION_ROOT");
    final String expectedWriteSetRoot = readRoot(
        in, "TRUNCATED_JUNCTION_WRITE_ROOT");
    // A per-encounter cap of 16,384 applies first; the plan and set budgets then bound the running
    // totals.
    final int volumeCount = readCount(
        in, 16_384,
        "JUNCTION_PROTECTED_VOLUME_LIMIT");
    if (!planBudget.addVolumes(volumeCount)
        || !budget.addVolumes(volumeCount)) {
      throw new IllegalArgumentException("JUNCTION_PROTECTED_VOLUME_LIMIT");
    }
    final List<JunctionProtectedVolume> volumes = new ArrayList<>(volumeCount);
    JunctionProtectedVolume previousVolume = null;
    for (int index = 0; index < volumeCount; index++) {
      final JunctionProtectedVolume volume = new JunctionProtectedVolume(
          in.readInt(), in.readInt(), in.readInt(),
          in.readInt(), in.readInt(), in.readInt());
      // Volumes and writes follow the same strict ordering rule through their own compareTo.
      if (previousVolume != null && previousVolume.compareTo(volume) >= 0) {
        throw new IllegalArgumentException(
            "UNSORTED_OR_DUPLICATE_JUNCTION_PROTECTED_VOLUMES");
      }
      volumes.add(volume);
      previousVolume = volume;
    }
    // Per-encounter cap of 262,144 writes, before the plan and set budgets are charged.
    final int writeCount = readCount(
        in, 262_144, "JUNCTION_WRITE_COUNT_LIMIT");
    if (!planBudget.addWrites(writeCount)
        || !budget.addWrites(writeCount)) {
      throw new IllegalArgumentException("JUNCTION_WRITE_COUNT_LIMIT");
    }
    final List<JunctionWriteCell> writes = new ArrayList<>(writeCount);
    JunctionWriteCell previousWrite = null;
    for (int index = 0; index < writeCount; index++) {
      // Each write is a position followed by a one-byte role ordinal.
      final JunctionWriteCell write = new JunctionWriteCell(
          readPosition(in), enumOrdinal(
              JunctionWriteRole.class, in.readUnsignedByte(),
              "UNKNOWN_JUNCTION_WRITE_ROLE"));
      if (previousWrite != null && previousWrite.compareTo(write) >= 0) {
        throw new IllegalArgumentException("UNSORTED_OR_DUPLICATE_JUNCTION_WRITES");
      }
      writes.add(write);
      previousWrite = write;
    }
    final String declaredRoot = readRoot(in, "TRUNCATED_JUNCTION_ENCOUNTER_ROOT");
    final PreparedJunctionEncounter encounter = new PreparedJunctionEncounter(
        id, kind, center, primaryRouteId, declaredLegs,
        vehicleClearance, pedestrianClearance, turnRadius, structuralDepth,
        verticalClearance, plannedEvidence, levelUnambiguous,
        protectionComplete, writeSetComplete, supportFree, tunnelFree,
        protectionRoot, expectedWriteSetRoot, volumes, writes);
    // The root is computed from the decoded fields, so any field that differs from what the stored
    // root covers is refused.
    if (!encounter.rootSha256().equals(declaredRoot)) {
      throw new IllegalArgumentException("JUNCTION_ENCOUNTER_ROOT_MISMATCH");
    }
    return encounter;
  }

  /**
   * Road class is stored as a one-byte ordinal; on read, out-of-range ordinals and NONE are
   * refused.
   */
  private static void writeLeg(DataOutputStream out, JunctionLeg leg)
      throws IOException {
    writeText(out, leg.routeId());
    out.writeByte(leg.roadClass().ordinal());
    writePosition(out, leg.boundary());
    out.writeInt(leg.levelY());
    writeBoolean(out, leg.geometryContinuous());
    writeBoolean(out, leg.vehicleClearanceVerified());
    writeBoolean(out, leg.pedestrianClearanceVerified());
  }

  /**
   * Arguments are evaluated left to right, matching writeLeg's field order.
   */
  private static JunctionLeg readLeg(DataInputStream in) throws IOException {
    return new JunctionLeg(readText(in), roadClass(in.readUnsignedByte()),
        readPosition(in), in.readInt(), readBoolean(in),
        readBoolean(in), readBoolean(in));
  }

  /**
   * Dimension text, then x, y and z ints; readPosition reads them in the same order.
   */
  private static void writePosition(
      DataOutputStream out, RoadPosition position) throws IOException {
    writeText(out, position.dimension());
    out.writeInt(position.x());
    out.writeInt(position.y());
    out.writeInt(position.z());
  }

  private static RoadPosition readPosition(DataInputStream in)
      throws IOException {
    return new RoadPosition(readText(in), in.readInt(),
        in.readInt(), in.readInt());
  }

  /**
   * The strict encoder reports unpaired surrogates instead of substituting a replacement. Empty
   * text, more than 2048 encoded bytes, or any ISO control character is refused; output is an int
   * byte length followed by the bytes.
   */
  private static void writeText(DataOutputStream out, String text)
      throws IOException {
    final byte[] bytes;
    try {
      final ByteBuffer encoded = StandardCharsets.UTF_8
          .newEncoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .encode(CharBuffer.wrap(text));
      bytes = new byte[encoded.remaining()];
      encoded.get(bytes);
    } catch (CharacterCodingException exception) {
      throw new IllegalArgumentException("MALFORMED_JUNCTION_TEXT", exception);
    }
    if (bytes.length < 1
        || bytes.length > MAX_TEXT_UTF8_BYTES
        || text.codePoints().anyMatch(Character::isISOControl)) {
      throw new IllegalArgumentException("JUNCTION_TEXT_LIMIT");
    }
    out.writeInt(bytes.length);
    out.write(bytes);
  }

  /**
   * Mirrors writeText: length 1 to 2048, then exactly that many bytes; a short read throws
   * EOFException, which decodeInternal maps to the truncation code.
   */
  private static String readText(DataInputStream in) throws IOException {
    final int length = readCount(in, MAX_TEXT_UTF8_BYTES, "JUNCTION_TEXT_LIMIT");
    if (length == 0) throw new IllegalArgumentException("JUNCTION_TEXT_LIMIT");
    final byte[] bytes = in.readNBytes(length);
    if (bytes.length != length) {
      throw new EOFException("TRUNCATED_JUNCTION_TEXT");
    }
    final String text;
    try {
      text = StandardCharsets.UTF_8
          .newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes))
          .toString();
    } catch (CharacterCodingException exception) {
      throw new IllegalArgumentException("MALFORMED_JUNCTION_UTF8", exception);
    }
    // Refuses blank or control-containing text, and requires re-encoding the decoded string to
    // yield the same bytes, so each text has one accepted byte form.
    if (text.isBlank()
        || text.codePoints().anyMatch(Character::isISOControl)
        || !Arrays.equals(bytes, text.getBytes(StandardCharsets.UTF_8))) {
      throw new IllegalArgumentException("NON_CANONICAL_JUNCTION_TEXT");
    }
    return text;
  }

  /**
   * Roots are written as raw ASCII with no length prefix; readRoot takes exactly 64 bytes, so a
   * round trip needs a 64-character root.
   */
  private static void writeRoot(DataOutputStream out, String root)
      throws IOException {
    if (!CanonicalSha256.isSha256(root)) {
      throw new IllegalArgumentException("INVALID_JUNCTION_ROOT");
    }
    out.write(root.getBytes(StandardCharsets.US_ASCII));
  }

  /**
   * truncatedCode becomes the EOFException message; the 64 bytes must form a string isSha256
   * accepts.
   */
  private static String readRoot(DataInputStream in, String truncatedCode)
      throws IOException {
    final byte[] bytes = in.readNBytes(64);
    if (bytes.length != 64) throw new EOFException(truncatedCode);
    final String root = new String(bytes, StandardCharsets.US_ASCII);
    if (!CanonicalSha256.isSha256(root)) {
      throw new IllegalArgumentException("INVALID_JUNCTION_ROOT");
    }
    return root;
  }

  /**
   * One byte per boolean.
   */
  private static void writeBoolean(DataOutputStream out, boolean value)
      throws IOException {
    out.writeByte(value ? 1 : 0);
  }

  /**
   * Only 0 and 1 are accepted, so each boolean has a single encoding.
   */
  private static boolean readBoolean(DataInputStream in) throws IOException {
    final int encoded = in.readUnsignedByte();
    if (encoded > 1) {
      throw new IllegalArgumentException("NON_CANONICAL_JUNCTION_BOOLEAN");
    }
    return encoded == 1;
  }

  /**
   * NONE is a valid ordinal but is refused for a leg's road class.
   */
  private static RoadClass roadClass(int ordinal) {
    final RoadClass roadClass = enumOrdinal(
        RoadClass.class, ordinal, "UNKNOWN_JUNCTION_ROAD_CLASS");
    if (roadClass == RoadClass.NONE) {
      throw new IllegalArgumentException("NONE_JUNCTION_ROAD_CLASS");
    }
    return roadClass;
  }

  /**
   * Callers pass readUnsignedByte values from 0 to 255; any ordinal past the last constant throws
   * with the given code.
   */
  private static <E extends Enum<E>> E enumOrdinal(
      Class<E> type, int ordinal, String errorCode) {
    final E[] values = type.getEnumConstants();
    if (ordinal < 0 || ordinal >= values.length) {
      throw new IllegalArgumentException(errorCode);
    }
    return values[ordinal];
  }

  /**
   * Reads a signed int and accepts only 0 through maximum inclusive, so a value with the high bit
   * set is refused as negative.
   */
  private static int readCount(
      DataInputStream in, int maximum, String errorCode) throws IOException {
    final int value = in.readInt();
    if (value < 0 || value > maximum) {
      throw new IllegalArgumentException(errorCode);
    }
    return value;
  }

  /**
   * The lower bound is the header alone: 8 + 4 + 64 + 16 = 92 bytes.
   */
  private static void requireEncodedSize(byte[] bytes) {
    if (bytes == null || bytes.length < MAGIC.length + 4 + 64
        + 16 || bytes.length > MAX_BYTES) {
      throw new IllegalArgumentException("JUNCTION_ARTIFACT_SIZE_LIMIT");
    }
  }

  /**
   * Running tallies for the whole artifact. Writes and chunks are bounded by both the declared
   * header totals and the global caps; legs and volumes only by the global caps, since the header
   * does not declare them. readPlan updates junctions directly.
   */
  private static final class DecodeBudget {
    private final int declaredJunctions;
    private final int declaredWrites;
    private final int declaredChunks;
    private int junctions;
    private int legs;
    private int writes;
    private int chunks;
    private int protectedVolumes;

    private DecodeBudget(
        int declaredJunctions,
        int declaredWrites,
        int declaredChunks) {
      this.declaredJunctions = declaredJunctions;
      this.declaredWrites = declaredWrites;
      this.declaredChunks = declaredChunks;
    }

    private boolean addLegs(int count) {
      // Overflow-free form of legs + count > MAX_TOTAL_LEGS.
      if (legs > MAX_TOTAL_LEGS - count) return false;
      legs += count;
      return true;
    }

    /**
     * With 1,000,000 writes counted and 60,000 incoming, 1,000,000 > 1,048,576 − 60,000 = 988,576,
     * so the add is refused.
     */
    private boolean addWrites(int count) {
      if (writes > declaredWrites - count
          || writes > MAX_TOTAL_WRITES - count) {
        return false;
      }
      writes += count;
      return true;
    }

    /**
     * Called once per plan with the rebuilt plan's chunk count.
     */
    private boolean addChunks(int count) {
      if (chunks > declaredChunks - count
          || chunks > MAX_TOTAL_CHUNKS - count) {
        return false;
      }
      chunks += count;
      return true;
    }

    private boolean addVolumes(int count) {
      if (protectedVolumes > MAX_TOTAL_PROTECTED_VOLUMES - count) {
        return false;
      }
      protectedVolumes += count;
      return true;
    }
  }

  /**
   * Per-plan tallies bounded by the limits the plan itself declares; readPlan makes a new one for
   * each plan, so counts never carry over.
   */
  private static final class PlanDecodeBudget {
    private final JunctionPlanningLimits limits;
    private int legs;
    private int writes;
    private int volumes;

    private PlanDecodeBudget(JunctionPlanningLimits limits) {
      this.limits = limits;
    }

    /**
     * Same subtraction form as DecodeBudget, here against the plan's own maxLegs.
     */
    private boolean addLegs(int count) {
      if (legs > limits.maxLegs() - count) return false;
      legs += count;
      return true;
    }

    private boolean addWrites(int count) {
      if (writes > limits.maxWrites() - count) return false;
      writes += count;
      return true;
    }

    private boolean addVolumes(int count) {
      if (volumes > limits.maxProtectedVolumes() - count) return false;
      volumes += count;
      return true;
    }
  }
}
