/*
 * Holds an immutable, validated snapshot of block-space reservations and the planned operations
 * allowed inside them, and answers whether a requested footprint conflicts with them. The
 * constructor sorts both lists, rejects duplicates and over-budget input, and proves each planned
 * footprint lies inside its reservation by repeatedly subtracting boxes. It then builds a
 * chunk-column index of reservation boxes and a SHA-256 digest of the sorted content. A query
 * walks the chunks its boxes touch and finds the intersecting reservations. It passes only when
 * every one of those reservations has an identical planned operation on record.
 */
package com.ixnovik.cities.city.reservation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class CityReservations {

    public static final int MAX_BOXES = 4_096;
    public static final int MAX_RESERVATIONS = 4_096;
    public static final long MAX_BLOCKS_PER_FOOTPRINT = 256L * 1_024L * 1_024L;
    public static final long MAX_CHUNKS_PER_FOOTPRINT = 65_536L;
    public static final long MAX_INDEX_REFERENCES = 262_144L;
    public static final long MAX_QUERY_COMPARISONS = 1_000_000L;

    /**
     * Orders boxes lexicographically by min corner, then max corner; the TreeSet in Footprint uses
     * it, so two boxes with equal coordinates collapse into one.
     */
    private static final Comparator<Box> BOX_ORDER = Comparator
            .comparingInt(Box::minX).thenComparingInt(Box::minY).thenComparingInt(Box::minZ)
            .thenComparingInt(Box::maxX).thenComparingInt(Box::maxY).thenComparingInt(Box::maxZ);

    public enum Kind {
        BUILDING,
        TRADER,
        PATH,
        TERRACE,
        TUNNEL,
        BRIDGE
    }

    public enum Decision {
        NO_CONFLICT_OUTSIDE,
        MATCHES_PLANNED_OPERATION,
        CONFLICT,
        INVALID;

        /**
         * Only these two outcomes pass; CONFLICT and INVALID both fail, so a malformed or
         * over-budget query never passes.
         */
        public boolean passesReservationCheck() {
            return this == NO_CONFLICT_OUTSIDE || this == MATCHES_PLANNED_OPERATION;
        }
    }

    /** Inclusive block-space box. */
    public record Box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ)
            implements Comparable<Box> {
        /**
         * Both corners are inclusive, so a box with min equal to max on every axis is a single
         * block; a box is rejected if it is inverted or exceeds the block budget.
         */
        public Box {
            require(minX <= maxX && minY <= maxY && minZ <= maxZ, "Inverted reservation box");
            require(blocks(minX, minY, minZ, maxX, maxY, maxZ) <= MAX_BLOCKS_PER_FOOTPRINT,
                    "Reservation box exceeds block budget");
        }

        /**
         * Inclusive overlap test on all three axes; boxes that only share a face plane, such as
         * maxX 4 and minX 4, do intersect.
         */
        public boolean intersects(Box other) {
            return minX <= other.maxX && maxX >= other.minX &&
                    minY <= other.maxY && maxY >= other.minY &&
                    minZ <= other.maxZ && maxZ >= other.minZ;
        }

        public long blockCount() {
            return blocks(minX, minY, minZ, maxX, maxY, maxZ);
        }

        /**
         * Counts 16-wide chunk columns in X and Z, ignoring Y; floorDiv keeps negative coordinates
         * correct, e.g. X from -1 to 16 spans chunks -1, 0 and 1, giving 3.
         */
        public long chunkCount() {
            return ((long) Math.floorDiv(maxX, 16) - Math.floorDiv(minX, 16) + 1L) *
                    ((long) Math.floorDiv(maxZ, 16) - Math.floorDiv(minZ, 16) + 1L);
        }

        @Override
        public int compareTo(Box other) {
            return BOX_ORDER.compare(this, other);
        }
    }

    /** A sorted, deduplicated set of boxes.  Incomplete footprints fail closed. */
    public record Footprint(List<Box> boxes, boolean complete) implements Comparable<Footprint> {
        /**
         * Rejects a null, empty, oversized or null-holding list, then replaces boxes with a
         * sorted, duplicate-free immutable copy, so equal footprints compare and hash equal.
         */
        public Footprint {
            bounded(boxes, MAX_BOXES, false);
            List<Box> ordered = List.copyOf(new TreeSet<>(boxes));
            long blocks = 0L;
            long chunks = 0L;
            for (Box box : ordered) {
                blocks += box.blockCount();
                chunks += box.chunkCount();
            }
            // Block and chunk totals are summed over distinct boxes, so overlapping boxes are
            // counted once per box, not merged.
            require(blocks <= MAX_BLOCKS_PER_FOOTPRINT &&
                    chunks <= MAX_CHUNKS_PER_FOOTPRINT, "Footprint exceeds block/chunk budget");
            boxes = ordered;
        }

        @Override
        public int compareTo(Footprint other) {
            // Compares boxes pairwise in sorted order; if one list is a prefix of the other, the
            // shorter sorts first, and the complete flag breaks the last tie.
            for (int i = 0; i < Math.min(boxes.size(), other.boxes.size()); i++) {
                int order = boxes.get(i).compareTo(other.boxes.get(i));
                if (order != 0) {
                    return order;
                }
            }
            int order = Integer.compare(boxes.size(), other.boxes.size());
            return order != 0 ? order : Boolean.compare(complete, other.complete);
        }
    }

    public record Reservation(String id, Kind kind, Footprint footprint) {
        public Reservation {
            // The identifier must be lowercase namespace:path form of at most 256 characters; an
            // incomplete footprint cannot be reserved.
            id = identifier(id);
            require(kind != null, "Missing reservation kind");
            requireComplete(footprint);
        }
    }

    /** A planned operation whose exact footprint must lie inside its reservation. */
    public record PlannedOperation(String structureId, String reservationId, Footprint exactFootprint) {
        public PlannedOperation {
            structureId = identifier(structureId);
            reservationId = identifier(reservationId);
            // Besides the identifier format, the structure ID must begin with the b7_cities:
            // prefix, and the exact footprint must be complete.
            require(structureId.startsWith("b7_cities:"), "Only explicit DTC-owned operations can be planned");
            requireComplete(exactFootprint);
        }
    }

    public record Request(String structureId, Footprint footprint) {
        public Request {
            // The footprint is not checked here; comparePlannedOperation treats a null or
            // incomplete footprint as INVALID.
            structureId = identifier(structureId);
        }
    }

    /**
     * One reservation box, tagged with its owner's ID, stored once in every chunk column it
     * touches.
     */
    private record IndexedBox(String reservationId, Box box) { }

    private final List<Reservation> reservations;
    private final List<PlannedOperation> plannedOperations;
    /**
     * Immutable set used for exact-equality lookups, so a request matches only when structure ID,
     * reservation ID and the whole sorted footprint are all equal.
     */
    private final Set<PlannedOperation> exactMatches;
    /**
     * Key is chunkKey(chunkX, chunkZ); each list holds every reservation box overlapping that
     * chunk column.
     */
    private final Map<Long, List<IndexedBox>> chunkIndex;
    private final String canonicalRootSha256;

    /**
     * Both lists may be empty, but any null member throws; every failed check throws
     * IllegalArgumentException and no instance is built.
     */
    public CityReservations(List<Reservation> reservations, List<PlannedOperation> plannedOperations) {
        bounded(reservations, MAX_RESERVATIONS, true);
        bounded(plannedOperations, MAX_RESERVATIONS, true);
        this.reservations = reservations.stream()
                .sorted(Comparator.comparing(Reservation::id)).toList();
        this.plannedOperations = plannedOperations.stream()
                .sorted(Comparator.comparing(PlannedOperation::structureId)
                        .thenComparing(PlannedOperation::reservationId)
                        .thenComparing(PlannedOperation::exactFootprint)).toList();

        Map<String, Reservation> byId = new HashMap<>();
        long indexReferences = 0L;
        long plannedBoxes = 0L;
        for (Reservation reservation : this.reservations) {
            // Map.put returns the earlier value for a repeated ID, so a second reservation with
            // the same ID fails here.
            require(byId.put(reservation.id(), reservation) == null, "Duplicate reservation ID");
            for (Box box : reservation.footprint().boxes()) {
                indexReferences += box.chunkCount();
            }
        }
        // Budgets are checked before the containment proof and index build, so those loops are
        // bounded before any work is done.
        require(indexReferences <= MAX_INDEX_REFERENCES, "Reservation index exceeds reference budget");
        for (PlannedOperation operation : this.plannedOperations) {
            plannedBoxes += operation.exactFootprint().boxes().size();
        }
        require(plannedBoxes <= MAX_INDEX_REFERENCES, "Planned-operation snapshot exceeds box budget");
        Set<PlannedOperation> matches = new HashSet<>();
        long work = 0L;
        for (PlannedOperation operation : this.plannedOperations) {
            // Record equality covers all three fields, so only exact repeats are rejected; one
            // structure may hold plans in several reservations.
            require(matches.add(operation), "Duplicate planned operation");
            Reservation reservation = byId.get(operation.reservationId());
            require(reservation != null, "Planned operation references missing reservation");
            // The work counter carries across all operations, so MAX_QUERY_COMPARISONS caps the
            // whole snapshot, not each plan.
            work = covers(reservation.footprint(), operation.exactFootprint(), work);
        }
        this.exactMatches = Set.copyOf(matches);

        Map<Long, List<IndexedBox>> index = new HashMap<>();
        for (Reservation reservation : this.reservations) {
            for (Box box : reservation.footprint().boxes()) {
                IndexedBox indexed = new IndexedBox(reservation.id(), box);
                // A box spanning X from 0 to 31 and Z from 0 to 15 is added under two keys, (0,0)
                // and (1,0).
                for (int chunkX = Math.floorDiv(box.minX(), 16); chunkX <= Math.floorDiv(box.maxX(), 16); chunkX++) {
                    for (int chunkZ = Math.floorDiv(box.minZ(), 16); chunkZ <= Math.floorDiv(box.maxZ(), 16); chunkZ++) {
                        index.computeIfAbsent(chunkKey(chunkX, chunkZ), ignored -> new ArrayList<>()).add(indexed);
                    }
                }
            }
        }
        // Lists are frozen so the index cannot change after construction; the digest is computed
        // last because it reads the sorted fields.
        index.replaceAll((ignored, boxes) -> List.copyOf(boxes));
        this.chunkIndex = Map.copyOf(index);
        this.canonicalRootSha256 = digest();
    }

    public List<Reservation> reservations() {
        return reservations;
    }

    public List<PlannedOperation> plannedOperations() {
        return plannedOperations;
    }

    public String canonicalRootSha256() {
        return canonicalRootSha256;
    }

    /** Always false: reservations alone never authorize materialization. */
    public boolean authorizesMaterialization() {
        return false;
    }

    /**
     * Returns INVALID for a missing or incomplete footprint or when the comparison budget runs
     * out, CONFLICT on the first unplanned intersection, and otherwise reports whether any
     * reservation was touched.
     */
    public Decision comparePlannedOperation(Request request) {
        if (request == null || request.footprint() == null || !request.footprint().complete()) {
            return Decision.INVALID;
        }
        long comparisons = 0L;
        boolean conflict = false;
        boolean matchedPlan = false;
        Set<String> checkedReservations = new HashSet<>();
        for (Box box : request.footprint().boxes()) {
            for (int chunkX = Math.floorDiv(box.minX(), 16); chunkX <= Math.floorDiv(box.maxX(), 16); chunkX++) {
                for (int chunkZ = Math.floorDiv(box.minZ(), 16); chunkZ <= Math.floorDiv(box.maxZ(), 16); chunkZ++) {
                    // A box spanning several chunks shows up under each of them, so the same pair
                    // may be compared more than once; every candidate counts toward the budget.
                    for (IndexedBox indexed : chunkIndex.getOrDefault(chunkKey(chunkX, chunkZ), List.of())) {
                        comparisons++;
                        if (comparisons > MAX_QUERY_COMPARISONS) {
                            return Decision.INVALID;
                        }
                        if (!box.intersects(indexed.box())) {
                            continue;
                        }
                        // Each intersecting reservation is checked against the plan only once.
                        matchedPlan = true;
                        if (!checkedReservations.add(indexed.reservationId())) {
                            continue;
                        }
                        // The prefix test runs first, so the PlannedOperation constructor, which
                        // would throw for other prefixes, is built only for prefixed IDs.
                        if (!request.structureId().startsWith("b7_cities:") ||
                                !exactMatches.contains(new PlannedOperation(
                                        request.structureId(), indexed.reservationId(), request.footprint()))) {
                            conflict = true;
                            break;
                        }
                    }
                    if (conflict) {
                        break;
                    }
                }
                if (conflict) {
                    break;
                }
            }
            if (conflict) {
                break;
            }
        }
        // With no intersections at all the result is NO_CONFLICT_OUTSIDE, even for a structure ID
        // that has no plans.
        return conflict ? Decision.CONFLICT :
                matchedPlan ? Decision.MATCHES_PLANNED_OPERATION : Decision.NO_CONFLICT_OUTSIDE;
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        // X fills the high 32 bits and Z the low 32; masking stops a negative Z from
        // sign-extending over X, e.g. (1, -1) gives 0x00000001FFFFFFFF.
        return ((long) chunkX << 32) | (chunkZ & 0xffffffffL);
    }

    /**
     * Each required box is cut by every reserved box in turn, keeping the uncovered fragments;
     * e.g. X from 0 to 9 cut by 0 to 4 leaves 5 to 9, and a later 5 to 9 cut leaves nothing.
     */
    private static long covers(Footprint reserved, Footprint exact, long initialWork) {
        long work = initialWork;
        for (Box requiredBox : exact.boxes()) {
            List<Box> remaining = List.of(requiredBox);
            for (Box reservedBox : reserved.boxes()) {
                List<Box> next = new ArrayList<>();
                for (Box fragment : remaining) {
                    // Each fragment-subtraction step counts one unit of work, and the fragment
                    // list is capped, so heavy fragmentation throws rather than growing without
                    // bound.
                    require(++work <= MAX_QUERY_COMPARISONS, "Planned-operation containment exceeds work budget");
                    subtract(fragment, reservedBox, next);
                    require(next.size() <= MAX_BOXES, "Planned-operation containment exceeds fragment budget");
                }
                remaining = next;
                if (remaining.isEmpty()) {
                    break;
                }
            }
            // Any fragment left after every reserved box means part of the exact footprint lies
            // outside the reservation.
            if (!remaining.isEmpty()) {
                throw new IllegalArgumentException("Planned-operation footprint is outside its exact reservation union");
            }
        }
        return work;
    }

    /**
     * Writes source minus cut as up to six disjoint boxes, or source unchanged when they do not
     * meet.
     */
    private static void subtract(Box source, Box cut, List<Box> out) {
        if (!source.intersects(cut)) {
            out.add(source);
            return;
        }
        int minX = Math.max(source.minX(), cut.minX());
        int maxX = Math.min(source.maxX(), cut.maxX());
        int minY = Math.max(source.minY(), cut.minY());
        int maxY = Math.min(source.maxY(), cut.maxY());
        int minZ = Math.max(source.minZ(), cut.minZ());
        int maxZ = Math.min(source.maxZ(), cut.maxZ());
        // X slabs take the full Y and Z range, Y slabs only the clipped X range, and Z slabs the
        // clipped X and Y ranges, so no block is emitted twice; e.g. X from 0 to 9 cut by 3 to 5
        // gives 0 to 2 and 6 to 9.
        if (source.minX() < minX) {
            out.add(new Box(source.minX(), source.minY(), source.minZ(), minX - 1, source.maxY(), source.maxZ()));
        }
        if (maxX < source.maxX()) {
            out.add(new Box(maxX + 1, source.minY(), source.minZ(), source.maxX(), source.maxY(), source.maxZ()));
        }
        if (source.minY() < minY) {
            out.add(new Box(minX, source.minY(), source.minZ(), maxX, minY - 1, source.maxZ()));
        }
        if (maxY < source.maxY()) {
            out.add(new Box(minX, maxY + 1, source.minZ(), maxX, source.maxY(), source.maxZ()));
        }
        if (source.minZ() < minZ) {
            out.add(new Box(minX, minY, source.minZ(), maxX, maxY, minZ - 1));
        }
        if (maxZ < source.maxZ()) {
            out.add(new Box(minX, minY, maxZ + 1, maxX, maxY, source.maxZ()));
        }
    }

    /**
     * Hashes a fixed header string, then counts and fields in sorted order, so equal content gives
     * the same hex digest whatever order the input lists used.
     */
    private String digest() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            update(digest, "DTC-CITY-RESERVATIONS/FORMAT-2");
            update(digest, Integer.toString(reservations.size()));
            for (Reservation reservation : reservations) {
                update(digest, reservation.id());
                update(digest, reservation.kind().name());
                update(digest, reservation.footprint());
            }
            update(digest, Integer.toString(plannedOperations.size()));
            for (PlannedOperation operation : plannedOperations) {
                update(digest, operation.structureId());
                update(digest, operation.reservationId());
                update(digest, operation.exactFootprint());
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", exception);
        }
    }

    private static void update(MessageDigest digest, Footprint footprint) {
        // The box count comes first so that footprint boundaries in the stream are unambiguous.
        update(digest, Integer.toString(footprint.boxes().size()));
        for (Box box : footprint.boxes()) {
            update(digest, box.minX() + "," + box.minY() + "," + box.minZ() + "," +
                    box.maxX() + "," + box.maxY() + "," + box.maxZ());
        }
    }

    private static void update(MessageDigest digest, String value) {
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        // A zero byte ends each string; identifiers cannot contain it, so "ab","c" and "a","bc"
        // hash differently.
        digest.update((byte) 0);
    }

    /**
     * Widening to long before subtracting avoids int overflow; a span from Integer.MIN_VALUE to
     * MAX_VALUE is 2^32, and multiplyExact throws on long overflow.
     */
    private static long blocks(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        try {
            return Math.multiplyExact(
                    Math.multiplyExact((long) maxX - minX + 1L, (long) maxY - minY + 1L),
                    (long) maxZ - minZ + 1L);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("Box block count overflows", exception);
        }
    }

    private static String identifier(String value) {
        require(value != null && value.length() <= 256 && value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"),
                "Noncanonical bounded identifier");
        return value;
    }

    private static void requireComplete(Footprint footprint) {
        require(footprint != null && footprint.complete(), "Missing or incomplete footprint");
    }

    /**
     * If the list is null, the first check throws, so the stream is never built on null.
     */
    private static void bounded(List<?> values, int maximum, boolean allowEmpty) {
        require(values != null && values.size() <= maximum && (allowEmpty || !values.isEmpty()),
                "Missing, empty or excessive list");
        require(values.stream().noneMatch(java.util.Objects::isNull), "Null list member");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
