/*
 * Freezes an accepted road corridor plan into an immutable index of per-voxel writes and
 * protections, after regenerating the engineering geometry from the plan and limits and requiring
 * it to equal the supplied engineering result. freeze expands each declared column into voxels,
 * rejects conflicting writes and write/protection overlaps, and checks every engineering cell
 * against the expanded masks. It then builds an Index that groups entries into 16x16 chunks and
 * hashes them into a SHA-256 root. Validation failures travel as a private unchecked exception
 * carrying a code, which freeze catches and turns into a REJECTED result with no index.
 */
package com.ixnovik.cities.city.engineering;

import com.ixnovik.cities.city.corridor.CorridorLimits;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/** Replay-owned authority join: writes, protections, chunks, proof, and closed gates. */
public final class RoadInterventionChunkIndex {
   /**
    * Result enforces the pairing: PROVISIONAL comes with an index, REJECTED never does.
    */
   public enum Stage { PROVISIONAL, REJECTED }
   public enum OpenGate {
      MATERIAL_PALETTE, RUNTIME_WRITE_GUARD, PERSISTENCE, WORLD_ACCEPTANCE
   }
   /**
    * 2^24 = 16,777,216 voxels, the cap on writes and protections combined.
    */
   public static final long MAX_VOXELS = 1L << 24;
   private static final int MAX_COORDINATE = 30_000_000;

   public record Voxel(int x, int y, int z) implements Comparable<Voxel> {
      public Voxel {
         // The long cast matters because Math.abs(Integer.MIN_VALUE) stays negative and would slip
         // past the bound; y allows 8192 levels, -4096 to 4095 inclusive.
         if (Math.abs((long) x) > MAX_COORDINATE || Math.abs((long) z) > MAX_COORDINATE
            || y < -4096 || y > 4095) {
            throw new IllegalArgumentException("Road intervention voxel is out of bounds");
         }
      }

      /**
       * Orders by x, then z, then y, so one column's voxels sort together by height; the digest
       * hashes lists in this order, so changing it changes every root.
       */
      @Override public int compareTo(Voxel other) {
         int comparison = Integer.compare(x, other.x);
         if (comparison == 0) comparison = Integer.compare(z, other.z);
         return comparison == 0 ? Integer.compare(y, other.y) : comparison;
      }
   }

   public record Chunk(int x, int z) implements Comparable<Chunk> {
      @Override public int compareTo(Chunk other) {
         int comparison = Integer.compare(x, other.x);
         return comparison == 0 ? Integer.compare(z, other.z) : comparison;
      }
   }

   public record Write(Voxel voxel, RoadCorridorPlanner.Action action) implements Comparable<Write> {
      public Write {
         Objects.requireNonNull(voxel);
         Objects.requireNonNull(action);
      }

      /**
       * Ties on the same voxel fall back to the action's enum declaration order.
       */
      @Override public int compareTo(Write other) {
         int comparison = voxel.compareTo(other.voxel);
         return comparison == 0 ? action.compareTo(other.action) : comparison;
      }
   }

   public record Preserve(Voxel voxel, RoadCorridorPlanner.ProtectionKind kind)
      implements Comparable<Preserve> {
      public Preserve {
         Objects.requireNonNull(voxel);
         Objects.requireNonNull(kind);
      }

      @Override public int compareTo(Preserve other) {
         int comparison = voxel.compareTo(other.voxel);
         return comparison == 0 ? kind.compareTo(other.kind) : comparison;
      }
   }

   /**
    * List.copyOf makes the slice immutable and throws on null elements.
    */
   public record Slice(List<Write> writes, List<Preserve> preservations) {
      public Slice {
         writes = List.copyOf(writes);
         preservations = List.copyOf(preservations);
      }
   }

   public record Failure(String code, String subject) implements Comparable<Failure> {
      public Failure {
         // Codes are limited to uppercase letters, digits and underscores; a null subject becomes
         // "road".
         if (code == null || !code.matches("[A-Z0-9_]+")) {
            throw new IllegalArgumentException("Invalid road-index failure code");
         }
         subject = subject == null ? "road" : subject;
      }

      @Override public int compareTo(Failure other) {
         int comparison = code.compareTo(other.code);
         return comparison == 0 ? subject.compareTo(other.subject) : comparison;
      }
   }

   public static final class Index {
      private final String roadId;
      private final String validationRootSha256;
      private final String engineeringRootSha256;
      private final List<Write> writes;
      private final List<Preserve> preservations;
      private final Map<Chunk, Slice> chunks;
      private final Map<Voxel, RoadCorridorPlanner.Action> writeLookup;
      private final Set<Preserve> preservationLookup;
      private final String rootSha256;

      private Index(String roadId, String validationRootSha256,
         String engineeringRootSha256, List<Write> writes, List<Preserve> preservations) {
         this.roadId = roadId;
         this.validationRootSha256 = validationRootSha256;
         this.engineeringRootSha256 = engineeringRootSha256;
         // The constructor is only reached from freeze, whose writes come from a TreeMap, so each
         // voxel appears once and no lookup entry is overwritten.
         this.writes = List.copyOf(writes);
         this.preservations = List.copyOf(preservations);
         HashMap<Voxel, RoadCorridorPlanner.Action> lookup = new HashMap<>();
         writes.forEach(write -> lookup.put(write.voxel(), write.action()));
         this.writeLookup = Map.copyOf(lookup);
         this.preservationLookup = Set.copyOf(preservations);
         this.chunks = chunkSlices(writes, preservations);
         // Must run last, since digest reads the fields assigned above.
         this.rootSha256 = digest();
      }

      public String roadId() { return roadId; }
      public String validationRootSha256() { return validationRootSha256; }
      public String engineeringRootSha256() { return engineeringRootSha256; }
      public List<Write> writableVoxels() { return writes; }
      public List<Preserve> preservedVoxels() { return preservations; }
      public Map<Chunk, Slice> chunks() { return chunks; }
      public String rootSha256() { return rootSha256; }

      /** The proof object can join authority, but no guard or persistence claims it. */
      public Set<OpenGate> openGates() {
         // All four gates are reported open on every call.
         return Set.of(OpenGate.values());
      }

      public boolean runtimeEligible() { return false; }
      public boolean authorizesMaterialization() { return false; }

      public boolean matchesPlannedWrite(Voxel voxel, RoadCorridorPlanner.Action action) {
         // Enum identity comparison; a voxel with no planned write gives null from the lookup and
         // so returns false, because action is non-null.
         return Objects.requireNonNull(action) == writeLookup.get(Objects.requireNonNull(voxel));
      }

      public boolean requiresPreservation(Voxel voxel,
         RoadCorridorPlanner.ProtectionKind kind) {
         // The pair must match exactly: the same voxel protected under a different kind returns
         // false, and a null argument throws from the Preserve constructor.
         return preservationLookup.contains(new Preserve(voxel, kind));
      }

      /**
       * Each field is followed by a zero byte so adjacent strings cannot run together, and each
       * list is preceded by its size so the boundary between writes and preservations is fixed; a
       * write hashes as, say, "3,64,-2:BRIDGE_DECK".
       */
      private String digest() {
         try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            put(digest, "dtc-cities:road-intervention-chunk-index:v2");
            put(digest, roadId);
            put(digest, validationRootSha256);
            put(digest, engineeringRootSha256);
            put(digest, Integer.toString(writes.size()));
            writes.forEach(write -> put(digest, write.voxel().x() + ","
               + write.voxel().y() + "," + write.voxel().z() + ":" + write.action().name()));
            put(digest, Integer.toString(preservations.size()));
            preservations.forEach(preserve -> put(digest, preserve.voxel().x() + ","
               + preserve.voxel().y() + "," + preserve.voxel().z() + ":" + preserve.kind().name()));
            return HexFormat.of().formatHex(digest.digest());
         } catch (NoSuchAlgorithmException exception) {
            // SHA-256 is required of every Java platform, so this path is not expected in
            // practice.
            throw new IllegalStateException(exception);
         }
      }
   }

   public record Result(Stage stage, Optional<Index> index, List<Failure> failures) {
      public Result {
         Objects.requireNonNull(stage);
         Objects.requireNonNull(index);
         failures = List.copyOf(failures);
         if (stage == Stage.REJECTED && index.isPresent()) {
            throw new IllegalArgumentException("Rejected road index publishes partial authority");
         }
      }
   }

   /**
    * Bad road ids and null arguments throw before the try block, so they surface as exceptions
    * rather than REJECTED results.
    */
   public static Result freeze(String roadId, RoadCorridorPlanner.ValidatedPlan accepted,
      CorridorLimits limits, LocalRoadEngineeringGeometry.Result engineering) {
      requireRoadId(roadId);
      Objects.requireNonNull(accepted);
      Objects.requireNonNull(limits);
      Objects.requireNonNull(engineering);
      try {
         // The supplied engineering result is accepted only if it equals what derive returns for
         // the same plan and limits.
         LocalRoadEngineeringGeometry.Result regenerated =
            LocalRoadEngineeringGeometry.derive(accepted, limits);
         check(regenerated.stage() == LocalRoadEngineeringGeometry.Stage.PROVISIONAL,
            "INVALID_ENGINEERING_SOURCE");
         check(regenerated.equals(engineering), "ENGINEERING_RECEIPT_MISMATCH");
         check(accepted.validationRootSha256().matches("[0-9a-f]{64}"),
            "INVALID_VALIDATION_ROOT");

         // expandedCount also rejects null or foreign entries with INVALID_INTERVAL, so those fail
         // here before the INVALID_INTERVENTION check below can see them.
         long writeBudget = expandedCount(accepted.plan().interventions());
         long protectionBudget = expandedCount(accepted.plan().protections());
         // The subtraction form keeps the combined test from overflowing; with 10,000,000 writes
         // and 7,000,000 protections, 10,000,000 exceeds 16,777,216 - 7,000,000 = 9,777,216,
         // giving VOXEL_BUDGET.
         check(writeBudget <= MAX_VOXELS && protectionBudget <= MAX_VOXELS
            && writeBudget <= MAX_VOXELS - protectionBudget, "VOXEL_BUDGET");

         // putIfAbsent lets overlapping declarations with the same action merge silently; a
         // different action on an already-claimed voxel is AMBIGUOUS_WRITE.
         TreeMap<Voxel, RoadCorridorPlanner.Action> writeSet = new TreeMap<>();
         for (RoadCorridorPlanner.Intervention declared : accepted.plan().interventions()) {
            check(declared != null && declared.action() != null
               && declared.minY() <= declared.maxY(), "INVALID_INTERVENTION");
            for (int y = declared.minY(); y <= declared.maxY(); y++) {
               RoadCorridorPlanner.Action previous = writeSet.putIfAbsent(
                  new Voxel(declared.x(), y, declared.z()), declared.action());
               check(previous == null || previous == declared.action(), "AMBIGUOUS_WRITE");
            }
         }

         // A voxel may be protected under several kinds; repeated identical pairs collapse in the
         // set.
         Set<Preserve> preservations = new HashSet<>();
         for (RoadCorridorPlanner.Protection declared : accepted.plan().protections()) {
            check(declared != null && declared.kind() != null
               && declared.minY() <= declared.maxY(), "INVALID_PROTECTION");
            for (int y = declared.minY(); y <= declared.maxY(); y++) {
               Voxel voxel = new Voxel(declared.x(), y, declared.z());
               // Relies on the write set being complete, which is why all interventions are
               // expanded before any protection.
               check(!writeSet.containsKey(voxel), "WRITE_PROTECTION_OVERLAP");
               preservations.add(new Preserve(voxel, declared.kind()));
            }
         }
         // Runs only after both masks are fully built, so every cell is checked against the final
         // sets.
         validateEngineeringCells(engineering.cells(), writeSet, preservations);

         List<Write> writes = writeSet.entrySet().stream()
            .map(entry -> new Write(entry.getKey(), entry.getValue())).sorted().toList();
         List<Preserve> preserved = preservations.stream().sorted().toList();
         return new Result(Stage.PROVISIONAL, Optional.of(new Index(roadId,
            accepted.validationRootSha256(), engineering.rootSha256(), writes, preserved)), List.of());
      } catch (Rejected rejected) {
         return new Result(Stage.REJECTED, Optional.empty(), List.of(
            new Failure(rejected.getMessage(), roadId)));
      } catch (ArithmeticException arithmeticException) {
         return new Result(Stage.REJECTED, Optional.empty(), List.of(
            new Failure("VOXEL_BUDGET", roadId)));
      }
   }

   private static void validateEngineeringCells(
      List<LocalRoadEngineeringGeometry.CellRequirement> cells,
      Map<Voxel, RoadCorridorPlanner.Action> writes, Set<Preserve> preservations) {
      // Only PLACE and PRESERVE cells are checked; a cell with a role outside the listed mappings
      // fails. For example, a BRIDGE_SIDEWALK_DECK cell at voxel v passes only when the write
      // planned at v is BRIDGE_DECK.
      for (LocalRoadEngineeringGeometry.CellRequirement cell : cells) {
         Voxel voxel = new Voxel(cell.x(), cell.y(), cell.z());
         if (cell.disposition() == LocalRoadEngineeringGeometry.Disposition.PLACE) {
            RoadCorridorPlanner.Action expected = switch (cell.role()) {
               case BRIDGE_VEHICLE_DECK, BRIDGE_SIDEWALK_DECK -> RoadCorridorPlanner.Action.BRIDGE_DECK;
               case BRIDGE_ABUTMENT -> RoadCorridorPlanner.Action.ABUTMENT;
               case BRIDGE_EDGE_DECK -> RoadCorridorPlanner.Action.BRIDGE_EDGE_DECK;
               case BRIDGE_EDGE_ABUTMENT -> RoadCorridorPlanner.Action.BRIDGE_EDGE_ABUTMENT;
               case BRIDGE_EDGE_GUARD -> RoadCorridorPlanner.Action.BRIDGE_EDGE_GUARD;
               default -> null;
            };
            check(expected != null && writes.get(voxel) == expected, "ENGINEERING_WRITE_OUTSIDE_MASK");
         } else if (cell.disposition() == LocalRoadEngineeringGeometry.Disposition.PRESERVE) {
            RoadCorridorPlanner.ProtectionKind expected = switch (cell.role()) {
               case PRESERVED_TUNNEL_ROOF -> RoadCorridorPlanner.ProtectionKind.ROOF;
               case PRESERVED_TUNNEL_SIDE_MASS -> RoadCorridorPlanner.ProtectionKind.SIDE_MASS;
               case PRESERVED_BRIDGE_ABUTMENT_SUPPORT ->
                  RoadCorridorPlanner.ProtectionKind.ABUTMENT_SUPPORT;
               default -> null;
            };
            check(expected != null && preservations.contains(new Preserve(voxel, expected)),
               "ENGINEERING_PRESERVE_OUTSIDE_MASK");
         }
      }
   }

   /**
    * Counts expanded voxels across columns with inclusive ranges: minY 60 and maxY 63 add 4. The
    * long cast keeps maxY - minY from overflowing int, and the budget check after each entry stops
    * early on huge inputs.
    */
   private static long expandedCount(List<?> declarations) {
      long count = 0L;
      for (Object raw : declarations) {
         int minY;
         int maxY;
         if (raw instanceof RoadCorridorPlanner.Intervention intervention) {
            minY = intervention.minY();
            maxY = intervention.maxY();
         } else if (raw instanceof RoadCorridorPlanner.Protection protection) {
            minY = protection.minY();
            maxY = protection.maxY();
         } else {
            throw new Rejected("INVALID_INTERVAL");
         }
         check(minY <= maxY, "INVALID_INTERVAL");
         count = Math.addExact(count, Math.addExact(((long) maxY) - minY, 1L));
         check(count <= MAX_VOXELS, "VOXEL_BUDGET");
      }
      return count;
   }

   /**
    * Uses the union of chunk keys so a chunk holding only preservations still gets a slice with an
    * empty write list. Map.copyOf returns an unordered immutable map, so the chunk order from the
    * TreeMap is not kept, while each slice's lists stay sorted.
    */
   private static Map<Chunk, Slice> chunkSlices(List<Write> writes, List<Preserve> preservations) {
      TreeMap<Chunk, List<Write>> writesByChunk = new TreeMap<>();
      TreeMap<Chunk, List<Preserve>> preservationsByChunk = new TreeMap<>();
      writes.forEach(write -> writesByChunk.computeIfAbsent(
         chunk(write.voxel()), key -> new ArrayList<>()).add(write));
      preservations.forEach(protection -> preservationsByChunk.computeIfAbsent(
         chunk(protection.voxel()), key -> new ArrayList<>()).add(protection));
      TreeMap<Chunk, Slice> result = new TreeMap<>();
      Set<Chunk> keys = new HashSet<>(writesByChunk.keySet());
      keys.addAll(preservationsByChunk.keySet());
      keys.stream().sorted().forEach(key -> result.put(key, new Slice(
         writesByChunk.getOrDefault(key, List.of()).stream().sorted().toList(),
         preservationsByChunk.getOrDefault(key, List.of()).stream().sorted().toList())));
      return Map.copyOf(result);
   }

   private static Chunk chunk(Voxel voxel) {
      // floorDiv sends negative coordinates to the correct chunk: x = -1 maps to chunk -1 and x =
      // -17 to -2, where plain division would give 0 and -1.
      return new Chunk(Math.floorDiv(voxel.x(), 16), Math.floorDiv(voxel.z(), 16));
   }

   private static void requireRoadId(String roadId) {
      // At most 256 characters: the fixed prefix followed by lowercase letters, digits,
      // underscores, dots, slashes or hyphens.
      if (roadId == null || roadId.length() > 256 || !roadId.matches("b7_cities:[a-z0-9_./-]+")) {
         throw new IllegalArgumentException("Noncanonical local road identity");
      }
   }

   private static void put(MessageDigest digest, String value) {
      digest.update(value.getBytes(StandardCharsets.UTF_8));
      // A zero byte terminates every value fed to the digest.
      digest.update((byte) 0);
   }

   private static void check(boolean condition, String code) {
      if (!condition) throw new Rejected(code);
   }

   /**
    * Used purely for control flow: suppression and stack traces are disabled, so throwing it is
    * cheap. Its message is the failure code, which must satisfy Failure's pattern.
    */
   private static final class Rejected extends RuntimeException {
      private Rejected(String code) {
         super(code, null, false, false);
      }
   }

   /**
    * Static entry points only; no instances.
    */
   private RoadInterventionChunkIndex() { }
}
