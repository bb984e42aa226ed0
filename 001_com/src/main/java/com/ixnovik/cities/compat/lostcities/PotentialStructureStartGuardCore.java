/*
 * Computes which requested chunks could conflict with a structure, and a stable hash of the policy
 * that decides which structures are avoided. scanBounds widens a requested footprint by the
 * reference radius plus a neighbor margin, and projectPotentialStarts keeps the candidate starts
 * inside that widened area and marks every requested chunk within reference distance of one.
 * projectExactEnvelopes does the same for placed chunk envelopes, widened only by the raw margin;
 * both use a 2D difference array and one prefix-sum sweep. The policy records sort and check their
 * lists when built, so policyRootHashSha256 gives the same digest for the same policy whatever the
 * input order.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.compat.PotentialStructureConflictProbe;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Planning transformation for potential structure starts and exact structure footprints.
 */
public final class PotentialStructureStartGuardCore {

    /**
     * Chunk distance in each axis around a start that is scanned and projected; it is added to the
     * neighbor margin and also written into the policy hash bytes.
     */
    public static final int VANILLA_STRUCTURE_REFERENCE_RADIUS = 8;
    /**
     * Upper limit on the chunks in one widened scan rectangle, on the candidate count of either
     * projection, and on the requested area of projectExactEnvelopes, which keeps the difference
     * arrays and sets bounded.
     */
    public static final long MAX_SCANNED_CHUNKS = 1_000_000L;

    /**
     * Written first into the hashed policy bytes, so a change in the encoding layout gives
     * different digests.
     */
    private static final int POLICY_FORMAT = 1;
    /**
     * Per-string limit in UTF-8 bytes, checked when identities are built and again when each
     * string is encoded for hashing.
     */
    private static final int MAX_TEXT_BYTES = 1024 * 1024;

    /**
     * Prefix fed to the digest before the policy bytes, so this hash cannot equal a SHA-256 of the
     * same bytes used for another purpose.
     */
    private static final byte[] POLICY_DOMAIN =
            "DTC-POTENTIAL-STRUCTURE-START-POLICY\0FORMAT-1\0"
            .getBytes(StandardCharsets.UTF_8);

    /**
     * Accepts lowercase "namespace:path" identifiers such as "minecraft:village"; only the path
     * may contain '/', and uppercase letters, spaces or a missing colon are rejected.
     */
    private static final Pattern IDENTIFIER =
            Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    private PotentialStructureStartGuardCore() {}

    /**
     * Closed set of placement types this code understands; each carries the exact identifier
     * string it is read from and hashed as.
     */
    public enum PlacementKind {
        RANDOM_SPREAD("minecraft:random_spread"),
        CONCENTRIC_RINGS("minecraft:concentric_rings");

        private final String id;

        PlacementKind(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * Matches by exact string equality; any unknown or null id throws, so an unsupported
         * placement stops planning instead of being ignored.
         */
        public static PlacementKind requireKnown(String id) {
            for (PlacementKind kind : values()) {
                if (kind.id.equals(id)) {
                    return kind;
                }
            }

            throw new IllegalArgumentException(
                    "Unsupported structure placement type (fail closed): " + id);
        }
    }

    /** Inclusive integer chunk footprint. */
    public record Footprint(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        public Footprint {
            // All chunk records here are inclusive, so min equal to max is a valid one-chunk
            // rectangle and only min greater than max is rejected.
            if (minChunkX > maxChunkX || minChunkZ > maxChunkZ) {
                throw new IllegalArgumentException("Inverted DTC chunk footprint");
            }
        }
    }

    /** Inclusive global chunk coordinates to inspect for potential source starts. */
    public record ScanBounds(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        public ScanBounds {
            if (minChunkX > maxChunkX || minChunkZ > maxChunkZ) {
                throw new IllegalArgumentException("Inverted structure-start scan bounds");
            }
        }

        public boolean contains(int chunkX, int chunkZ) {
            return chunkX >= minChunkX && chunkX <= maxChunkX
                    && chunkZ >= minChunkZ && chunkZ <= maxChunkZ;
        }

        /**
         * Width and depth are computed in long, so a span covering the whole int range stays
         * exact; multiplyExact throws instead of wrapping if the product overflows. Example: 0..9
         * by 0..4 gives 10 × 5 = 50.
         */
        public long chunkCount() {
            return Math.multiplyExact(
                    (long) maxChunkX - minChunkX + 1L,
                    (long) maxChunkZ - minChunkZ + 1L);
        }
    }

    /**
     * Inclusive integer block envelope for one exact placement template.
     *
     * <p>The bounds are interpreted in the template's local coordinates before the placement origin
     * is applied.
     */
    public record BlockEnvelope(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        public BlockEnvelope {
            if (minBlockX > maxBlockX || minBlockZ > maxBlockZ) {
                throw new IllegalArgumentException("Inverted exact structure envelope");
            }
        }

        /**
         * Returns the smallest integer block envelope containing both exact placement footprints.
         */
        public BlockEnvelope union(BlockEnvelope other) {
            BlockEnvelope checked = Objects.requireNonNull(other, "structure envelope");
            // Taking per-axis min and max of two valid envelopes can never produce an inverted
            // envelope, so the constructor check always passes here.
            return new BlockEnvelope(
                    Math.min(minBlockX, checked.minBlockX),
                    Math.min(minBlockZ, checked.minBlockZ),
                    Math.max(maxBlockX, checked.maxBlockX),
                    Math.max(maxBlockZ, checked.maxBlockZ));
        }
    }

    /** Inclusive projected chunk footprint for one placed structure. */
    public record ChunkEnvelope(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        public ChunkEnvelope {
            if (minChunkX > maxChunkX || minChunkZ > maxChunkZ) {
                throw new IllegalArgumentException("Inverted projected structure envelope");
            }
        }
    }

    /**
     * One weighted entry of a structure set; the identifier is checked against IDENTIFIER and a
     * zero or negative weight is rejected.
     */
    public record StructureMember(String structureId, int weight) {
        public StructureMember {
            structureId = requireIdentifier(structureId, "structure member ID");
            if (weight <= 0) {
                throw new IllegalArgumentException("Structure-set weight must be positive");
            }
        }
    }

    public record PlacementIdentity(
            String structureSetId,
            PlacementKind kind,
            String canonicalPlacementJson,
            List<StructureMember> members,
            List<String> avoidedMembers) {

        /**
         * Canonicalizes in place: members are sorted and duplicate IDs rejected, avoided IDs are
         * sorted and de-duplicated, so two identities built from differently ordered inputs
         * compare and hash the same.
         */
        public PlacementIdentity {
            structureSetId = requireIdentifier(structureSetId, "structure-set ID");
            kind = Objects.requireNonNull(kind, "placement kind");
            canonicalPlacementJson = requireBoundedText(
                    canonicalPlacementJson,
                    "canonical placement JSON");

            members = canonicalMembers(members);
            avoidedMembers = canonicalIdentifiers(avoidedMembers, "avoided member ID");

            Set<String> memberIds = new HashSet<>();
            for (StructureMember member : members) {
                memberIds.add(member.structureId());
            }

            // Runs after both lists are canonical, so the subset test compares the same validated
            // strings that are later hashed.
            if (!memberIds.containsAll(avoidedMembers)) {
                throw new IllegalArgumentException(
                        "Avoided structure-set members are not a subset of all members");
            }

            // A placement is only recorded when it contains something to avoid; an empty avoided
            // list means it should not have been selected.
            if (avoidedMembers.isEmpty()) {
                throw new IllegalArgumentException("Selected placement has no avoided structure member");
            }
        }
    }

    /** Complete effective policy identity. */
    public record PolicyIdentity(
            List<String> configuredAvoidedIds,
            List<String> inactiveConfiguredIds,
            boolean avoidVillages,
            boolean avoidStructuresAdjacent,
            boolean avoidVillagesAdjacent,
            List<String> effectiveAvoidedStructureIds,
            List<PlacementIdentity> placements) {

        /**
         * Normalizes the three ID lists to sorted, duplicate-free form before checking their
         * relations, then sorts placements by structure-set ID and rejects a set listed twice.
         */
        public PolicyIdentity {
            configuredAvoidedIds = canonicalIdentifiers(configuredAvoidedIds, "configured avoided ID");
            inactiveConfiguredIds = canonicalIdentifiers(inactiveConfiguredIds, "inactive configured ID");
            effectiveAvoidedStructureIds = canonicalIdentifiers(
                    effectiveAvoidedStructureIds,
                    "effective avoided structure ID");

            // containsAll on the canonical lists; duplicates were already removed, so this is a
            // pure set-inclusion check.
            if (!configuredAvoidedIds.containsAll(inactiveConfiguredIds)) {
                throw new IllegalArgumentException(
                        "Inactive configured IDs are not a subset of configured IDs");
            }

            placements = canonicalPlacements(placements);

            // Hash-set copy so each placement's containment check does not scan the list linearly.
            Set<String> effective = Set.copyOf(effectiveAvoidedStructureIds);

            for (PlacementIdentity placement : placements) {
                if (!effective.containsAll(placement.avoidedMembers())) {
                    throw new IllegalArgumentException(
                            "Placement contains an avoided member outside the effective policy");
                }
            }
        }

        /** One chunk of margin when either adjacency rule is active, otherwise none. */
        public int requiredNeighborMargin() {
            // The structure rule counts only when at least one avoided ID was configured, and the
            // village rule only when villages are avoided at all. Example: avoidStructuresAdjacent
            // true with an empty configured list and avoidVillages false returns 0.
            boolean rawStructure = avoidStructuresAdjacent && !configuredAvoidedIds.isEmpty();
            boolean villageOnly = avoidVillages && avoidVillagesAdjacent;

            if (!rawStructure && !villageOnly) {
                return 0;
            }

            return 1;
        }
    }

    /** Expands the exact requested view by the reference search radius plus the neighbor margin. */
    public static ScanBounds scanBounds(Footprint footprint, int neighborMargin) {
        Objects.requireNonNull(footprint, "footprint");

        if (neighborMargin < 0) {
            throw new IllegalArgumentException("Neighbor margin must be non-negative");
        }

        // Total padding per side; for example a margin of 1 gives 9, so footprint X 0..3 becomes
        // scan X -9..12.
        long radius = Math.addExact((long) neighborMargin, VANILLA_STRUCTURE_REFERENCE_RADIUS);

        // Expansion is done in long so a footprint near the int limits is detected below as out of
        // range instead of wrapping.
        long minX = (long) footprint.minChunkX() - radius;
        long minZ = (long) footprint.minChunkZ() - radius;
        long maxX = (long) footprint.maxChunkX() + radius;
        long maxZ = (long) footprint.maxChunkZ() + radius;

        if (minX < Integer.MIN_VALUE || minZ < Integer.MIN_VALUE
                || maxX > Integer.MAX_VALUE || maxZ > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "Expanded structure-start scan exceeds chunk-coordinate bounds");
        }

        ScanBounds bounds = new ScanBounds(
                (int) minX,
                (int) minZ,
                (int) maxX,
                (int) maxZ);

        // A valid int rectangle can still be huge; anything over MAX_SCANNED_CHUNKS is rejected
        // before callers enumerate it.
        if (bounds.chunkCount() > MAX_SCANNED_CHUNKS) {
            throw new IllegalArgumentException(
                    "Expanded structure-start scan exceeds bounded chunk count: "
                            + bounds.chunkCount());
        }

        return bounds;
    }

    /**
     * Projects exact source-chunk starts into the exact requested chunks they can reference.
     *
     * <p>This is an O(requested chunks + source chunks) sparse projection. It avoids
     * scanning the requested rectangle once per source start.
     */
    public static Set<PotentialStructureConflictProbe.Chunk> projectPotentialStarts(
            PotentialStructureConflictProbe.Rectangle requestedChunks,
            List<PotentialStructureConflictProbe.Chunk> potentialStarts,
            int neighborMargin) {

        Objects.requireNonNull(requestedChunks, "requested chunks");
        Objects.requireNonNull(potentialStarts, "potential starts");

        // Called for its checks as well as its bounds: a negative margin, an out-of-range
        // expansion or an oversized area throws before any array is allocated. The requested
        // rectangle is never larger than these bounds, so its area is bounded too.
        ScanBounds scanBounds = scanBounds(new Footprint(
                        requestedChunks.minX(),
                        requestedChunks.minZ(),
                        requestedChunks.maxX(),
                        requestedChunks.maxZ()),
                neighborMargin);

        // Caps the input list size; candidates outside the scan bounds are filtered only
        // afterwards.
        if (potentialStarts.size() > MAX_SCANNED_CHUNKS) {
            throw new IllegalArgumentException(
                    "Potential-start projection exceeds bounded candidate count: "
                            + potentialStarts.size());
        }

        // Both extents fit in int because the scan-bound checks above already capped the area.
        int width = Math.toIntExact((long) requestedChunks.maxX() - requestedChunks.minX() + 1L);
        int depth = Math.toIntExact((long) requestedChunks.maxZ() - requestedChunks.minZ() + 1L);
        // One extra column and row hold the closing corners that addRectangle writes just past
        // each rectangle's max edge, so no write can leave the array.
        int differenceWidth = Math.addExact(width, 1);
        int[] difference = new int[Math.multiplyExact(
                differenceWidth,
                Math.addExact(depth, 1))];
        // Same per-side distance that scanBounds used, so every start kept below reaches at least
        // one requested chunk.
        int reference = Math.addExact(neighborMargin, VANILLA_STRUCTURE_REFERENCE_RADIUS);

        // The tree set drops duplicate starts and visits them in the Chunk type's natural order,
        // so the result does not depend on input order or repetitions.
        TreeSet<PotentialStructureConflictProbe.Chunk> scanned = new TreeSet<>();

        for (PotentialStructureConflictProbe.Chunk start : potentialStarts) {
            PotentialStructureConflictProbe.Chunk checked =
                    Objects.requireNonNull(start, "potential start");

            // Starts outside the scan bounds are farther than the reference distance from every
            // requested chunk and are skipped.
            if (scanBounds.contains(checked.x(), checked.z())) {
                scanned.add(checked);
            }
        }

        for (PotentialStructureConflictProbe.Chunk start : scanned) {
            // Clamps the start's reference square to the request. Because the start lies inside
            // the scan bounds, the clamped rectangle is never empty, so no empty check is needed;
            // the long arithmetic keeps start ± reference exact, and the clamped values always fit
            // back into int.
            int minX = (int) Math.max(
                    requestedChunks.minX(),
                    (long) start.x() - reference);
            int minZ = (int) Math.max(
                    requestedChunks.minZ(),
                    (long) start.z() - reference);
            int maxX = (int) Math.min(
                    requestedChunks.maxX(),
                    (long) start.x() + reference);
            int maxZ = (int) Math.min(
                    requestedChunks.maxZ(),
                    (long) start.z() + reference);

            // Coordinates are shifted to be relative to the request's min corner, giving array
            // indices from 0 to width-1 and 0 to depth-1.
            addRectangle(
                    difference,
                    differenceWidth,
                    minX - requestedChunks.minX(),
                    minZ - requestedChunks.minZ(),
                    maxX - requestedChunks.minX(),
                    maxZ - requestedChunks.minZ());
        }

        TreeSet<PotentialStructureConflictProbe.Chunk> result = new TreeSet<>();

        // Turns the difference marks into per-chunk counts with a 2D prefix sum, done in place.
        // Example: a 3 × 3 request with one rectangle X 1..2, Z 0..1 stores +1 at (1,0), -1 at
        // (3,0), -1 at (1,2), +1 at (3,2); rows 0 and 1 get coverage 0,1,1 and row 2 gets 0,0,0.
        for (int z = 0; z < depth; z++) {
            // Running sum along the current row of the raw marks; it restarts at zero on every
            // row.
            int carry = 0;

            for (int x = 0; x < width; x++) {
                int index = z * differenceWidth + x;
                carry = Math.addExact(carry, difference[index]);

                // Adds the previous row's final coverage, which is already stored at that index
                // because each row is overwritten before the next one is read.
                int coverage = z == 0
                        ? carry
                        : Math.addExact(carry, difference[(z - 1) * differenceWidth + x]);

                // Overwriting the cell is what lets the next row read coverage instead of raw
                // marks, so the order of row traversal matters.
                difference[index] = coverage;

                // The count is how many rectangles cover the chunk; any positive count marks it,
                // so overlaps add nothing extra.
                if (coverage > 0) {
                    result.add(new PotentialStructureConflictProbe.Chunk(
                            Math.addExact(requestedChunks.minX(), x),
                            Math.addExact(requestedChunks.minZ(), z)));
                }
            }
        }

        // The caller gets an unmodifiable copy of the collected chunks.
        return Set.copyOf(result);
    }

    /**
     * Projects one exact structure footprint at its placement origin.
     *
     * <p>The conversion uses floor division, so negative block coordinates map to the chunk
     * below them.
     */
    public static ChunkEnvelope placeBlockEnvelope(int originX, int originZ, BlockEnvelope envelope) {
        BlockEnvelope checked = Objects.requireNonNull(envelope, "structure envelope");
        // Origin plus local bounds are added in long, so an origin near the int limits cannot wrap
        // before the chunk conversion.
        long minBlockX = Math.addExact((long) originX, checked.minBlockX());
        long minBlockZ = Math.addExact((long) originZ, checked.minBlockZ());
        long maxBlockX = Math.addExact((long) originX, checked.maxBlockX());
        long maxBlockZ = Math.addExact((long) originZ, checked.maxBlockZ());
        // Example: origin X -5 with local X 0..20 gives blocks -5..15, and floorDiv by 16 gives
        // chunks -1..0; plain division would have given 0 for -5.
        long minChunkX = Math.floorDiv(minBlockX, 16L);
        long minChunkZ = Math.floorDiv(minBlockZ, 16L);
        long maxChunkX = Math.floorDiv(maxBlockX, 16L);
        long maxChunkZ = Math.floorDiv(maxBlockZ, 16L);
        // Dividing by 16 shrinks the range, so in practice this only guards the casts below.
        if (minChunkX < Integer.MIN_VALUE || minChunkZ < Integer.MIN_VALUE
                || maxChunkX > Integer.MAX_VALUE || maxChunkZ > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "Exact structure envelope exceeds chunk-coordinate bounds");
        }
        return new ChunkEnvelope(
                (int) minChunkX,
                (int) minChunkZ,
                (int) maxChunkX,
                (int) maxChunkZ);
    }

    /**
     * Structural precondition for an exact reservation: its circular block query reaches every
     * corner chunk of the template envelope placed at the origin.
     */
    static boolean reservationQueryReachesEveryEnvelopeChunk(
            BlockEnvelope envelope,
            int reservationQueryRadius,
            int ballClearanceBlocks) {

        Objects.requireNonNull(envelope, "structure envelope");

        if (reservationQueryRadius < 0 || ballClearanceBlocks < 0) {
            throw new IllegalArgumentException(
                    "Reservation radius and clearance must be non-negative");
        }

        // A block must be within the query radius plus clearance to count as reached, and the
        // square of this sum is compared with squared distances below.
        long requiredRadius = Math.addExact(
                (long) reservationQueryRadius,
                ballClearanceBlocks);
        // Places the template at origin (0,0), so corner distances are measured from block (0,0).
        ChunkEnvelope chunks = placeBlockEnvelope(0, 0, envelope);

        // Only the four corner chunks are tested; those are the chunks of the envelope farthest
        // from the origin.
        for (int chunkX : new int[] {chunks.minChunkX(), chunks.maxChunkX()}) {
            for (int chunkZ : new int[] {chunks.minChunkZ(), chunks.maxChunkZ()}) {
                long dx = distanceFromOriginToChunkRectangle(chunkX);
                long dz = distanceFromOriginToChunkRectangle(chunkZ);
                // Squared Euclidean distance from the origin to the nearest block of the corner
                // chunk. Example: local blocks 0..40 give chunks 0..2; the far corner (2,2) is 32
                // blocks away on each axis, so 2048 is compared with 35² = 1225 when radius 30 and
                // clearance 5, and the method returns false.
                if (Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz))
                        > Math.multiplyExact(requiredRadius, requiredRadius)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Distance along one axis from block 0 to the closest block of the chunk: chunk 3 gives 48,
     * chunk -1 gives 1 (block -1), and chunk 0 contains the origin and gives 0.
     */
    private static long distanceFromOriginToChunkRectangle(int chunkCoordinate) {
        long minBlock = Math.multiplyExact((long) chunkCoordinate, 16L);
        long maxBlock = Math.addExact(minBlock, 15L);

        if (minBlock > 0L) {
            return minBlock;
        }

        if (maxBlock < 0L) {
            return Math.negateExact(maxBlock);
        }

        return 0L;
    }

    /**
     * Projects exact occupied chunk footprints, widened by the raw neighbor margin, into the
     * requested chunks.
     *
     * <p>Unlike {@link #projectPotentialStarts(PotentialStructureConflictProbe.Rectangle, List, int)},
     * no vanilla reference radius is added.
     */
    public static Set<PotentialStructureConflictProbe.Chunk> projectExactEnvelopes(
            PotentialStructureConflictProbe.Rectangle requestedChunks,
            List<ChunkEnvelope> exactEnvelopes,
            int rawNeighborMargin) {

        Objects.requireNonNull(requestedChunks, "requested chunks");
        Objects.requireNonNull(exactEnvelopes, "exact structure footprints");
        if (rawNeighborMargin < 0) {
            throw new IllegalArgumentException("Neighbor margin must be non-negative");
        }
        // Checked on the raw list size, before duplicate envelopes are merged.
        if (exactEnvelopes.size() > MAX_SCANNED_CHUNKS) {
            throw new IllegalArgumentException(
                    "Exact-footprint projection exceeds bounded candidate count: "
                            + exactEnvelopes.size());
        }

        // Unlike projectPotentialStarts, no scanBounds call bounds the request here, so its area
        // is checked directly before the difference array is sized.
        long requestedWidth = (long) requestedChunks.maxX() - requestedChunks.minX() + 1L;
        long requestedDepth = (long) requestedChunks.maxZ() - requestedChunks.minZ() + 1L;
        long requestedArea = Math.multiplyExact(requestedWidth, requestedDepth);
        if (requestedArea > MAX_SCANNED_CHUNKS) {
            throw new IllegalArgumentException(
                    "Exact-footprint request exceeds bounded chunk count: " + requestedArea);
        }

        int width = Math.toIntExact(requestedWidth);
        int depth = Math.toIntExact(requestedDepth);
        int differenceWidth = Math.addExact(width, 1);
        int[] difference = new int[Math.multiplyExact(differenceWidth, Math.addExact(depth, 1))];

        // Sorting and de-duplicating makes the projection independent of the source order.
        TreeSet<ChunkEnvelope> orderedEnvelopes = new TreeSet<>(
                Comparator.comparingInt(ChunkEnvelope::minChunkX)
                        .thenComparingInt(ChunkEnvelope::minChunkZ)
                        .thenComparingInt(ChunkEnvelope::maxChunkX)
                        .thenComparingInt(ChunkEnvelope::maxChunkZ));

        for (ChunkEnvelope envelope : exactEnvelopes) {
            ChunkEnvelope checked = Objects.requireNonNull(envelope, "exact structure footprint");
            orderedEnvelopes.add(checked);
        }

        for (ChunkEnvelope envelope : orderedEnvelopes) {
            // Each envelope is widened by the raw margin in long; with margin 1, chunks 4..6
            // become 3..7.
            long reservedMinX = (long) envelope.minChunkX() - rawNeighborMargin;
            long reservedMinZ = (long) envelope.minChunkZ() - rawNeighborMargin;
            long reservedMaxX = (long) envelope.maxChunkX() + rawNeighborMargin;
            long reservedMaxZ = (long) envelope.maxChunkZ() + rawNeighborMargin;
            // Clamping to the request keeps the values inside the request's int range, so the
            // casts are exact.
            int minX = (int) Math.max(requestedChunks.minX(), reservedMinX);
            int minZ = (int) Math.max(requestedChunks.minZ(), reservedMinZ);
            int maxX = (int) Math.min(requestedChunks.maxX(), reservedMaxX);
            int maxZ = (int) Math.min(requestedChunks.maxZ(), reservedMaxZ);

            // Envelopes may lie entirely outside the request, and an inverted rectangle would
            // place marks in the wrong cells, so such envelopes are skipped.
            if (minX > maxX || minZ > maxZ) {
                continue;
            }

            addRectangle(
                    difference,
                    differenceWidth,
                    minX - requestedChunks.minX(),
                    minZ - requestedChunks.minZ(),
                    maxX - requestedChunks.minX(),
                    maxZ - requestedChunks.minZ());
        }

        // Same in-place prefix-sum sweep as in projectPotentialStarts; any chunk covered by at
        // least one widened envelope is returned.
        TreeSet<PotentialStructureConflictProbe.Chunk> result = new TreeSet<>();
        for (int z = 0; z < depth; z++) {
            int carry = 0;
            for (int x = 0; x < width; x++) {
                int index = z * differenceWidth + x;
                carry = Math.addExact(carry, difference[index]);
                int coverage = z == 0
                        ? carry
                        : Math.addExact(carry, difference[(z - 1) * differenceWidth + x]);
                difference[index] = coverage;
                if (coverage > 0) {
                    result.add(new PotentialStructureConflictProbe.Chunk(
                            Math.addExact(requestedChunks.minX(), x),
                            Math.addExact(requestedChunks.minZ(), z)));
                }
            }
        }

        return Set.copyOf(result);
    }

    /** Marks an inclusive rectangle in a 2D difference array. */
    private static void addRectangle(
            int[] difference,
            int width,
            int minX,
            int minZ,
            int maxX,
            int maxZ) {

        // Four corner marks: +1 at the top-left, -1 just right of the max X, -1 just below the max
        // Z, and +1 diagonally past both, which cancels the two negatives there. After the prefix
        // sum, exactly the inclusive rectangle gets +1. Callers must pass 0 ≤ min ≤ max within an
        // array that has one spare column and row.
        difference[minZ * width + minX] = Math.addExact(
                difference[minZ * width + minX],
                1);
        difference[minZ * width + maxX + 1] = Math.subtractExact(
                difference[minZ * width + maxX + 1],
                1);
        difference[(maxZ + 1) * width + minX] = Math.subtractExact(
                difference[(maxZ + 1) * width + minX],
                1);
        difference[(maxZ + 1) * width + maxX + 1] = Math.addExact(
                difference[(maxZ + 1) * width + maxX + 1],
                1);
    }

    /** Uses a bounded, length-delimited byte stream, never delimiter-joined text. */
    public static String policyRootHashSha256(PolicyIdentity policy) {
        Objects.requireNonNull(policy, "policy");

        try {
            // A new digest instance per call; the policy is fed as one byte array after the domain
            // prefix, and the result is lowercase hex of the 32-byte hash.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(POLICY_DOMAIN);
            digest.update(canonicalPolicyBytes(policy));

            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", e);
        }
    }

    private static byte[] canonicalPolicyBytes(PolicyIdentity policy) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(4096);

            try (DataOutputStream output = new DataOutputStream(bytes)) {
                // Every list is preceded by its element count and every string by its byte length,
                // so no two different policies can share the same byte stream, whatever characters
                // the IDs contain.
                output.writeInt(POLICY_FORMAT);
                output.writeInt(VANILLA_STRUCTURE_REFERENCE_RADIUS);

                // Fields are written in a fixed order; reordering or adding any write changes
                // every existing hash.
                writeStrings(output, policy.configuredAvoidedIds());
                writeStrings(output, policy.inactiveConfiguredIds());
                output.writeBoolean(policy.avoidVillages());
                output.writeBoolean(policy.avoidStructuresAdjacent());
                output.writeBoolean(policy.avoidVillagesAdjacent());
                writeStrings(output, policy.effectiveAvoidedStructureIds());

                // Placements and their lists are already sorted by the record constructors, so
                // this byte order is deterministic.
                output.writeInt(policy.placements().size());

                for (PlacementIdentity placement : policy.placements()) {
                    writeString(output, placement.structureSetId());
                    writeString(output, placement.kind().id());
                    writeString(output, placement.canonicalPlacementJson());

                    output.writeInt(placement.members().size());
                    for (StructureMember member : placement.members()) {
                        writeString(output, member.structureId());
                        output.writeInt(member.weight());
                    }

                    writeStrings(output, placement.avoidedMembers());
                }
            }

            // The bytes are taken only after the try-with-resources has closed, and so flushed,
            // the data stream.
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("In-memory policy encoding failed", e);
        }
    }

    private static void writeStrings(DataOutputStream output, List<String> values)
            throws IOException {

        // Count prefix; an empty list encodes as four zero bytes, which differs from a list
        // holding one empty string.
        output.writeInt(values.size());

        for (String value : values) {
            writeString(output, value);
        }
    }

    private static void writeString(DataOutputStream output, String value) throws IOException {
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);

        // Repeats the construction-time limit on the exact bytes that will be written.
        if (encoded.length > MAX_TEXT_BYTES) {
            throw new IllegalArgumentException("Canonical policy field is too large");
        }

        output.writeInt(encoded.length);
        output.write(encoded);
    }

    private static List<StructureMember> canonicalMembers(List<StructureMember> members) {
        Objects.requireNonNull(members, "structure members");

        // Copies the input before sorting, so the caller's list is not reordered; ties on ID are
        // ordered by weight only until the duplicate check rejects them.
        List<StructureMember> sorted = new ArrayList<>(members);
        sorted.sort(Comparator
                .comparing(StructureMember::structureId)
                .thenComparingInt(StructureMember::weight));

        Set<String> ids = new HashSet<>();

        for (StructureMember member : sorted) {
            Objects.requireNonNull(member, "structure member");

            // Two members with the same ID are rejected even when their weights differ, because
            // they would be ambiguous.
            if (!ids.add(member.structureId())) {
                throw new IllegalArgumentException(
                        "Duplicate structure-set member: " + member.structureId());
            }
        }

        return List.copyOf(sorted);
    }

    private static List<PlacementIdentity> canonicalPlacements(
            List<PlacementIdentity> placements) {

        Objects.requireNonNull(placements, "placement identities");

        List<PlacementIdentity> sorted = new ArrayList<>(placements);
        sorted.sort(Comparator.comparing(PlacementIdentity::structureSetId));

        Set<String> ids = new HashSet<>();

        for (PlacementIdentity placement : sorted) {
            Objects.requireNonNull(placement, "placement identity");

            if (!ids.add(placement.structureSetId())) {
                throw new IllegalArgumentException(
                        "Duplicate selected structure set: " + placement.structureSetId());
            }
        }

        return List.copyOf(sorted);
    }

    private static List<String> canonicalIdentifiers(List<String> values, String label) {
        Objects.requireNonNull(values, label + " list");

        // Unlike members and placements, duplicate identifiers here are silently merged instead of
        // rejected, and the result is in natural string order.
        TreeSet<String> sorted = new TreeSet<>();

        for (String value : values) {
            sorted.add(requireIdentifier(value, label));
        }

        return List.copyOf(sorted);
    }

    private static String requireIdentifier(String value, String label) {
        String checked = requireBoundedText(value, label);

        // Whole-string match, so partial matches such as a valid ID followed by a space fail.
        if (!IDENTIFIER.matcher(checked).matches()) {
            throw new IllegalArgumentException(label + " is not canonical: " + checked);
        }

        return checked;
    }

    private static String requireBoundedText(String value, String label) {
        String checked = Objects.requireNonNull(value, label);

        // Empty text is rejected here, so every canonical field has at least one byte; the size
        // test counts UTF-8 bytes, not chars.
        if (checked.isEmpty()
                || checked.getBytes(StandardCharsets.UTF_8).length > MAX_TEXT_BYTES) {
            throw new IllegalArgumentException(label + " is empty or too large");
        }

        return checked;
    }
}
